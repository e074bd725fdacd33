package legend;

import app.sms.SmsListener;
import app.sms.SmsSender;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class World extends Canvas implements Runnable, TrapConstants, SmsListener{

	/**
	 * These are negative handset codes for soft, call, end and navigation keys. They cannot
	 * collide with the positive digit, star and pound codes that Canvas reports.
	 */
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_SEND = -10;
	public static final int KEY_END = -11;
	public static final int KEY_FIRE = -5;
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	int keyCode;

	Thread gameThread;

	  /**
	   * MIDP arguments are face, style and size. This is the system face, plain, small size.
	   */
	  static final Font smallFont = Font.getFont(0, 0, 8);
	  /**
	   * This is the proportional face, bold, large size.
	   */
	  static final Font largeFont = Font.getFont(64, 1, 16);
	  /**
	   * Each text row is the small font height plus 2 pixels of spacing.
	   */
	  static int lineHeight = smallFont.getHeight() + 2;
	  static int frameCount;

	  static final byte PHASE_0 = 0;
	  static final byte PHASE_1 = 1;
	  static final byte PHASE_2 = 2;
	  static final byte PHASE_3 = 3;
	  static final byte PHASE_4 = 4;
	  static final byte PHASE_5 = 5;
	  static final byte PHASE_6 = 6;
	  static final byte PHASE_7 = 7;
	  static final byte PHASE_8 = 8;
	  static final byte PHASE_9 = 9;
	  static final byte PHASE_10 = 10;
	  static final byte PHASE_11 = 11;
	  static int phase;
	  static int phaseTimer;
	  static int previousPhase;

	  static final byte ITEM_0 = 0;
	  static final byte ITEM_1 = 1;
	  static final byte ITEM_2 = 2;
	  static final byte ITEM_3 = 3;
	  static final byte ITEM_4 = 4;
	  static final byte ITEM_5 = 5;
	  static int itemState;

	  static final byte ACT_0 = 0;
	  static final byte ACT_1 = 1;
	  static final byte ACT_2 = 2;
	  static final byte ACT_3 = 3;
	  static final byte ACT_4 = 4;
	  static final byte ACT_5 = 5;
	  static final byte ACT_6 = 6;
	  static final byte ACT_7 = 7;
	  static final byte ACT_9 = 9;
	  static final byte ACT_10 = 10;
	  static final byte ACT_11 = 11;
	  static final byte ACT_12 = 12;
	  static final byte ACT_13 = 13;
	  static final byte ACT_15 = 15;
	  static final byte ACT_16 = 16;
	  static final byte ACT_17 = 17;
	  static final byte ACT_18 = 18;
	  static final byte ACT_19 = 19;
	  static int actState;

	  static final byte STEP_0 = 0;
	  static final byte STEP_1 = 1;
	  static final byte STEP_2 = 2;
	  static final byte STEP_3 = 3;
	  static final byte STEP_4 = 4;
	  static final byte STEP_5 = 5;
	  static final byte STEP_6 = 6;
	  static final byte STEP_7 = 7;
	  static final byte STEP_8 = 8;
	  static final byte STEP_9 = 9;
	  static final byte STEP_10 = 10;
	  static final byte STEP_11 = 11;
	  static final byte STEP_12 = 12;
	  static int step;

	  static final byte MODE_0 = 0;
	  static final byte MODE_1 = 1;
	  static final byte MODE_2 = 2;
	  static int mode;
	  static final byte DIR_0 = 0;
	  static final byte DIR_1 = 1;
	  static int direction;
	  static int cursorX;
	  static int cursorY;

	  static String HELP_FORMAT = "\u9b54\u5973\u6676\u4e66\u7684\u964d\u4e34\u4f7f\u5f97\u4e09\u754c\u77ac\u95f4\u4e00\u7247\u6df7\u4e71\uff0c\u5510\u50e7\u5728\u89c2\u97f3\u7684\u6307\u70b9\u4e0b\u524d\u5f80\u897f\u5929\u7528\u771f\u7231\u611f\u5316\u6676\u4e66\uff0c\u897f\u5929\u5a36\u6676\u7684\u6545\u4e8b\u7531\u6b64\u4e0a\u6f14\u3002\u98a0\u8986\u5f0f\u7684\u5267\u60c5\u8bbe\u7f6e\uff0c\u8f7b\u677e\u4f11\u95f2\u7684\u6e38\u620f\u6a21\u5f0f\uff0c\u4ee4\u4eba\u55b7\u996d\u7684\u7206\u7b11\u5bf9\u767d\uff0c\u552f\u7f8e\u6d6a\u6f2b\u7684\u6545\u4e8b\u7ed3\u5c40\uff0c\u76f8\u4fe1\u672c\u4f5c\u5c06\u5e26\u7ed9\u60a8\u5b8c\u7f8e\u7684\u6e38\u620f\u4f53\u9a8c\u3002@\u64cd\u4f5c\u8bf4\u660e\uff1a@\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u5f39\u51fa\u83dc\u5355\uff1b\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u5173\u95ed\u83dc\u5355\uff1b\u65b9\u5411\u952e\u548c\u6570\u5b572468\u952e\uff1a\u63a7\u5236\u65b9\u5411\u79fb\u52a8\uff1b\u6570\u5b575\u952e/\u4e2d\u5fc3\u952e\uff1a\u786e\u5b9a\uff0c\u4e0e\u4eba\u7269\u5bf9\u8bdd\uff0c\u5f00\u5b9d\u7bb1\u3002\u6570\u5b573\u952e\uff1a\u5207\u6362\u961f\u4f0d\u9886\u961f\uff1b*\u952e\uff1a\u4e03\u5341\u4e8c\u53d8\uff1b\u6570\u5b570\u952e\uff1a\u56de\u57ce\u672f\uff1b#\u952e\uff1a\u96f7\u795e\u4e4b\u6012";
	  static int scrollSpeed = 5;
	  static int scrollOffset;
	  static int scrollLine;
	  static int textWidth = 146;
	  static String[] helpLines;
	  String serviceText = "\u5ba2\u670d\u7535\u8bdd\uff1a12345678900";
	  static String promptTitle = "\u63d0\u793a\u4fe1\u606f";
	  static int messageTimer;
	  static int messageIndex;
	  static boolean messageShown;
	  static int[] touchRect = new int[4];
	  static int touchIndex;

	/**
	 * The array holds a single slot.
	 */
	static Chaser[] players = new Chaser[1];
	static ResourceLoader resourceLoader;
	static BattleUnit[] heroes = new BattleUnit[3];
	static Chaser chaser = new Chaser();
	/**
	 * There are two rows of 15 walkers.
	 */
	static NpcWalker[][] npcGrid = new NpcWalker[2][15];
	static NpcWalker activeEntity;
	static BattleActor[] enemies = new BattleActor[3];
	/**
	 * Six hit-effect slots are available.
	 */
	static ActionSprite[] hitEffects = new ActionSprite[6];
	static ActionSprite dialog = new ActionSprite();
	static ActionSprite sprite = new ActionSprite();
	static ActionSprite[] dialogs = new ActionSprite[6];
	static ActionSprite[] bubbles = new ActionSprite[3];
	static Element[] elements;
	/**
	 * There is room for 50 events of three ints each. eventCount tracks how many are used.
	 */
	static int[][] eventTable = new int[50][3];
	static int eventCount;
	  static final int VIEW_WIDTH = 132;
	static boolean paused;
	static int pauseTimer;
	static int dialogState;
	static int dialogIndex;
	static int lineIndex;
	static boolean dialogOpen;
	static int charStep;
	static byte[] saveSlots = new byte[3];
	static int saveIndex;
	static int saveTotal;
	static int currentProfile;
	/**
	 * The speed multiplier starts at 1.
	 */
	static int gameSpeed = 1;
	static long startTime;
	static long timerInterval;
	static int tempX;
	static int tempY;
	static int menuState;
	static int selectedMenu;
	static int defaultSub;
	static int battleState;
	static int[] directionKeys = {2, 4, 6, 8};
	static int frame = 0;
	static int frameTick;
	static int result = 0;
	static int targetScene;
	static byte fadeStep;
	static boolean victoryFlag;
	/**
	 * There are 15 values in three groups of five, and each group starts again at 30.
	 */
	static int[] levelValues = {30, 50, 60, 80, 100, 30, 50, 60, 90, 120, 30, 50, 60, 100, 150};
	static int fadeSum = 0;
	static int fadeDelay;
	static int[] valueBuffer = new int[20];
	static int lineCount = 0;
	static int page = 0;
	static int bossId;
	static int currentBoss;
	static int currentBossHP;
	  /**
	   * There are 14 entries, symmetric about the middle. The ramp rises from black through two
	   * greys to white, holds white, then falls back through the same greys to black.
	   */
	  static final int[] palette = {0, 5066061, 10066329, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215,
	            16777215, 10066329, 5066061, 0};
	static int fadeAlpha;
	static int fadeTarget;
	static boolean fadeOut = false;
	static int timeLimit = 480;
	static boolean failFlag;
	static int blinkCount;
	static int[] scrData;
	static int scrollPos = 0;
	static boolean redrawAll;
	static boolean showHud;
	static int frameCounter = 0;
	static int scrWidth;
	static int scrHeight;
	static int scrByteMax;
	static int animT;
	static int animTimer1;
	static int scene;
	static int nextScene;
	static int[] sceneData;
	/**
	 * The speed is negative, so each step moves the fade value downward.
	 */
	static int fadeSpeed = -5;
	SmsSender smsSender;
	static boolean smsPending;
	static int smsCode;
	static int smsState;
	static int smsSentCount;
	static int smsRequired;
	static boolean featureUnlocked;
	static boolean levelUnlocked;
	static boolean itemsUnlocked;
	static boolean skillUnlocked;
	static boolean saveUnlocked;
	static boolean cityUnlocked;
	static boolean bonusUnlocked;
	private static final int CHARGE_0 = 0;
	private static final int CHARGE_1 = 1;
	private static final int CHARGE_2 = 2;
	private static final int CHARGE_3 = 3;
	private static final int CHARGE_4 = 4;
	static int[] chargeCodes = new int[6];
	static int[] chargeCounts = new int[6];
	/**
	 * Rows have different lengths, with inner entries of three, four or five shorts. Code reading
	 * an entry must use its own length.
	 */
	private static short[][][] scriptTable = {{{1, 3, 24}, {2, 3, 2, 0, 73}, {3, 1, 30, 0}, {1, 1, 30}, {3, 1, 20, 1},
	            {1, 1, 10}, {3, 1, 5, 2}, {1, 1, 10}, {4, 2, -4, 0, 70}, {2, 2, -4, 0, 40}, {0, 2, 30}, {0, 2, 50}},
	            {{1, 3, 18}, {2, 3, 4, 0, 500}, {1, 3, 500}}, {{1, 3, 6}, {2, 3, 4, 0, 500}, {1, 3, 500}},
	            {{1, 3, 12}, {2, 3, 4, 0, 500}, {1, 3, 500}}, {{0, 1, 170}, {1, 3, 100}},
	            {{2, 3, 4, 0, 350}, {2, 2, -4, 0, 103}, {1, 2, 20}, {0, 2, 500}}};

	  static Graphics screenGraphics;

	  static final byte CELL_0 = 0;
	  static final byte CELL_1 = 1;
	  static final byte CELL_2 = 2;
	  static final byte FADE_DONE = 3;
	  static final byte CELL_4 = 4;
	  static final byte CELL_5 = 5;
	  static final byte FADE_HALF = 6;
	  static final byte FADE_NONE = 7;
	  static final byte CELL_8 = 8;
	  static final byte CELL_9 = 9;
	  static final byte CELL_10 = 10;
	  static final byte CELL_11 = 11;
	  static final byte CELL_12 = 12;
	  static String[] menuItems;
	  static String[] menuHints;
	  static int menuCount;
	  int offsetX;
	  int optionIndex;
	  private static int energy;
	  static int messageDelay = 2000;
	  static int heldKey;
	  static int keyRepeat;
	  int animX3;
	  int cursorIndex;
	  int rowCount = 4;
	  int effectProgress;
	  int effectStep;
	  static boolean keyPressed;
	  static boolean keyReleased;
	  static int pointerX;
	  static int pointerY;
	  static int pointerState;
	  static boolean pointerDown;
	  static int shakeX;
	  static int shakeY;
	  static int shakeTimer;
	  static int shakeLevel;
	  static int shakeRange = 5;
	  static int dataLength;
	  static byte[] dataBytes;
	  static int[] panelWidths = {145, 146, 152, 115, 152, 177};
	  static int[] scores = new int[10];
	  static String[][] textTable = null;

	  static final int KIND_0 = 0;
	  static final int KIND_1 = 1;
	  static final int KIND_2 = 2;
	  public static String[][] messageTable = null;
	  public static int messageCount;

	  static final int SLOT_0 = 0;
	  static final int SLOT_1 = 1;
	  static final int SLOT_2 = 2;
	  static String title;
	  static String subtitle;
	  static int textX;
	  static int textY;
	  static int textOffset = 0;
	  static int textLength = 0;
	  static boolean textDone;
	  static int textLines;
	  static String[] textBuffer = new String[20];
	  static boolean inputLocked;
	  static int selectedIndex = -1;
	  static int selectionCount;
	  static boolean confirmed;
	  static boolean cancelled;
	  static long lastInputTime;
	  static int randomSeed = 1193046;

	// One message of the request went out: finish once all are sent, otherwise send the next one.
	public void onSendSuccess(int code) {
		// Each success counts one message. With requestSms(code, 3), the first two successes send
		// again and set state 3, and the third sets state 1. A count of 0 or 1 finishes on the
		// first success.
		smsSentCount++;
		if (smsSentCount >= smsRequired) {
			// State 1 means every required message has gone out.
			smsState = 1;
		} else {
			// The next message reuses the code stored by requestSms. The code passed to this
			// callback is not used.
			smsSender.send(smsCode);
			// State 3 means another message of the same request is in flight.
			smsState = 3;
		}
	}

	public void onSendFailure(int code) {
		// Any failure sets state 2 and sends nothing more, so a multi-message request stops at the
		// first failed message.
		smsState = 2;
	}

	public World() {
	
		this.gameThread = new Thread(this);

		// This is assigned before gameThread.start(), so the value is already visible to the new
		// thread when run() begins.
		Sprite.sets = this;
		this.setFullScreenMode(true);
		switchScene(0);
		// From here on the game thread runs at the same time as the setup below. Object init,
		// message tables, rain and smsSender are not yet in place when run() starts.
		this.gameThread.start();
		initGameObjects();
		this.setFullScreenMode(true);
        Portrait.loadHeadData();
        loadMessageTable();
    	WeatherEffects.initRain(60);
		// smsSender must exist before onSendSuccess runs, because that callback sends through it.
		smsSender = new SmsSender(this);
		ResourceLoader.loadFlags("xiyou");
	}

	// Marks an SMS request as pending: which code to send and how many messages are needed.
	static void requestSms(int code, int count) {
		smsPending = true;
		smsCode = code;
		smsRequired = count;
	}
}
