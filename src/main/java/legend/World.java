/*
 * Runs the whole game as one full-screen canvas: run loops every 50 ms or so through processInput,
 * updateLogic, then repaint and serviceRepaints, until currentScene becomes -1. currentScene picks
 * the top-level state (logos, sound prompt, menus, map, fight, loading, pause, intro cartoon,
 * prologue, story), screenId picks the sub-screen inside the map scene, and battleState the step
 * inside a fight. keyPressed turns raw keys into small action codes in keys[], and each frame
 * hands the new press to exactly one handler. Nearly all state is static and shared with
 * ResourceLoader, MapView, Chaser, Effects, QuestManager and Achievements. An SMS purchase is
 * raised with requestSms, which sets choiceMade so that input, logic and paint all divert to the
 * payment dialog until onSoftKey closes it.
 */
package legend;

import app.sms.SmsListener;
import app.sms.SmsSender;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SmsListener lets the sender report each message back through onSendSuccess and onSendFailure.
 * SCREEN_WIDTH and SCREEN_HEIGHT are not declared in this class. Many draw calls use 88 and 104 as
 * the centre of the 176 by 208 area that drawPaymentDialog clears.
 */
public class World extends Canvas implements Runnable, TrapConstants, SmsListener {

	/**
	 * Raw device key codes as keyPressed receives them. keyToAction maps these, together with
	 * Canvas's KEY_NUM and KEY_STAR/KEY_POUND codes, to the small action codes that every handler
	 * below reads.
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
	/**
	 * Raw code of the last key press. Several keys share action 5, so onKey(int, int) compares
	 * this against KEY_SOFT_LEFT to open the game menu only from the left soft key.
	 */
	int keyCode;

	/**
	 * Started as the constructor's last step. When run leaves its loop because currentScene is -1,
	 * it quits the MIDlet.
	 */
	Thread gameThread;

	  static final Font smallFont = Font.getFont(0, 0, 8);
	  static final Font largeFont = Font.getFont(64, 1, 16);
	  static int lineHeight = smallFont.getHeight() + 2;
	  /**
	   * Paces the band and column wipes in drawTransition. onKey adds 2 per title-menu input
	   * frame, updateGame adds 2 or 10, and updateFight adds 1, 2 or 4. Every transition start
	   * resets it to 0 so that the effect begins fresh.
	   */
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

	  static final byte MODE_0 = 0;
	  static final byte MODE_1 = 1;
	  static final byte MODE_2 = 2;
	  static int mode;
	  static final byte DIR_0 = 0;
	  static final byte DIR_1 = 1;
	  static int direction;
	  static int cursorX;
	  static int cursorY;

	  /**
	   * Help text for title-menu page 4. '@' forces a line break when onKey splits it to
	   * textWidth. drawHelpPage then shows it linesPerPage lines at a time.
	   */
	  static String HELP_FORMAT = "\u9b54\u5973\u6676\u4e66\u7684\u964d\u4e34\u4f7f\u5f97\u4e09\u754c\u77ac\u95f4\u4e00\u7247\u6df7\u4e71\uff0c\u5510\u50e7\u5728\u89c2\u97f3\u7684\u6307\u70b9\u4e0b\u524d\u5f80\u897f\u5929\u7528\u771f\u7231\u611f\u5316\u6676\u4e66\uff0c\u897f\u5929\u5a36\u6676\u7684\u6545\u4e8b\u7531\u6b64\u4e0a\u6f14\u3002\u98a0\u8986\u5f0f\u7684\u5267\u60c5\u8bbe\u7f6e\uff0c\u8f7b\u677e\u4f11\u95f2\u7684\u6e38\u620f\u6a21\u5f0f\uff0c\u4ee4\u4eba\u55b7\u996d\u7684\u7206\u7b11\u5bf9\u767d\uff0c\u552f\u7f8e\u6d6a\u6f2b\u7684\u6545\u4e8b\u7ed3\u5c40\uff0c\u76f8\u4fe1\u672c\u4f5c\u5c06\u5e26\u7ed9\u60a8\u5b8c\u7f8e\u7684\u6e38\u620f\u4f53\u9a8c\u3002@\u64cd\u4f5c\u8bf4\u660e\uff1a@\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u5f39\u51fa\u83dc\u5355\uff1b\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u5173\u95ed\u83dc\u5355\uff1b\u65b9\u5411\u952e\u548c\u6570\u5b572468\u952e\uff1a\u63a7\u5236\u65b9\u5411\u79fb\u52a8\uff1b\u6570\u5b575\u952e/\u4e2d\u5fc3\u952e\uff1a\u786e\u5b9a\uff0c\u4e0e\u4eba\u7269\u5bf9\u8bdd\uff0c\u5f00\u5b9d\u7bb1\u3002\u6570\u5b573\u952e\uff1a\u5207\u6362\u961f\u4f0d\u9886\u961f\uff1b*\u952e\uff1a\u4e03\u5341\u4e8c\u53d8\uff1b\u6570\u5b570\u952e\uff1a\u56de\u57ce\u672f\uff1b#\u952e\uff1a\u96f7\u795e\u4e4b\u6012";
	  static int scrollSpeed = 5;
	  static int scrollOffset;
	  static int scrollLine;
	  /**
	   * Wrap width in pixels for splitText on the help, hotline and payment texts. Several other
	   * calls pass the same 146 as a literal.
	   */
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
	 * Map party members. setPartySize replaces this array, so afterwards its length equals
	 * unitCount. players[0] is the walker that collision, triggers and the talk indicator test.
	 */
	static Chaser[] players = new Chaser[1];
	/**
	 * The three fight units. The fight code only ever uses the first unitCount - 1 entries, and it
	 * marks the rest not alive when a fight or the game menu is set up.
	 */
	static BattleUnit[] heroes = new BattleUnit[3];
	static Chaser chaser = new Chaser();
	static NpcWalker[][] npcGrid = new NpcWalker[2][15];
	/**
	 * NPC found in range by findReadyEntity, which drawIndicator calls every map frame. Command 5
	 * talks to it through updateEntity, and resetDialogue sets it back to null.
	 */
	static NpcWalker activeEntity;
	static BattleActor[] enemies = new BattleActor[3];
	/**
	 * Pool of six hit and status effects. An effect may be tied to an enemy through its owner
	 * slot, and updateEffects frees it once that enemy dies.
	 */
	static ActionSprite[] hitEffects = new ActionSprite[6];
	static ActionSprite dialog = new ActionSprite();
	static ActionSprite sprite = new ActionSprite();
	/**
	 * Six popup effects in two halves. Entries 0-2 are reward and general popups found by
	 * findFreeDialogSlot. Entries 3-5 are the number popups that addDialog places through
	 * findFreeSpecialDialog.
	 */
	static ActionSprite[] dialogs = new ActionSprite[6];
	/**
	 * Three speech bubbles. updateBubbles advances them and drawDialogs draws bubble i next to
	 * popup i.
	 */
	static ActionSprite[] bubbles = new ActionSprite[3];
	static Trap[] elements;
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
	static int gameSpeed = 1;
	static long startTime;
	static long timerInterval;
	static int tempX;
	static int tempY;
	static int menuState;
	static int selectedMenu;
	static int nextMenuPage;
	static int battleState;
	static int[] directionKeys = {2, 4, 6, 8};
	static int frame = 0;
	static int frameTick;
	static int result = 0;
	static int targetScene;
	static byte fadeStep;
	static boolean victoryFlag;
	static int[] levelValues = {30, 50, 60, 80, 100, 30, 50, 60, 90, 120, 30, 50, 60, 100, 150};
	static int fadeSum = 0;
	static int fadeDelay;
	static int[] valueBuffer = new int[20];
	static int lineCount = 0;
	static int page = 0;
	static int bossId;
	static int currentBoss;
	static int currentBossHP;
	  static final int[] palette = {0, 5066061, 10066329, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215,
	            16777215, 10066329, 5066061, 0};
	static int fadeAlpha;
	static int fadeTarget;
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
	static int fadeSpeed = -5;
	/**
	 * Created in the constructor. onSoftKey starts a payment with startPay, and onSendSuccess
	 * sends any further message with send, using the same selection code.
	 */
	SmsSender smsSender;
	/**
	 * Successful messages in the current request. requestSms resets it to 0, and the retry path in
	 * onSoftKey keeps it.
	 */
	static int smsSentCount;
	/**
	 * Number of messages the current request needs, as given to requestSms; for example, 2 makes
	 * onSendSuccess send once more after the first success.
	 */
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
	 * Opening-cartoon script with one row per actor, in the order of animSets in runAction (0, 1,
	 * 2, 3, 5, 50). Actions 0 (hide), 1 (show) and 3 (show with indicator) use [1] for facing and
	 * [2] for frames to wait, and action 3 also uses [3] for the indicator frame. Actions 2 and 4
	 * walk with facing [1] and velocity [2], [3] until x passes [4]. updateLogic ends the cartoon
	 * when actor 0 reaches its last entry.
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
	  /**
	   * fadeState values: 0 means no fade, 1 fading in, 2 held at full, and FADE_DONE means a fade
	   * that reverses by itself. In updateFade, a fade started with 1 stops at full in state 2,
	   * while FADE_DONE turns at full into a fade-out that ends in state 0.
	   */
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
	  static int selectionCount;
	  static boolean confirmed;
	  static boolean cancelled;
	  static long lastInputTime;
	  static int randomSeed = 1193046;

	// One message of the request went out: finish once all are sent, otherwise send the next one.
	public void onSendSuccess(int code) {
		// Counts this success against smsRequired. For example, with a request of 2 the first
		// success sends the second message and the second success finishes in state 1.
		smsSentCount++;
		if (smsSentCount >= smsRequired) {
			dialogState = 1;
		} else {
			// State 3 means another message of the same request is in flight.
			// It is set before the send: a sender that answers at once has already set 1 or 2 by
			// the time send returns.
			dialogState = 3;
			// selection still holds the code given to requestSms, so each follow-up message
			// belongs to the same purchase.
			smsSender.send(selection);
		}
	}

	/**
	 * Shows the retry screen. A confirm from state 2 calls startPay again, and messages already
	 * sent stay counted because smsSentCount is not reset there.
	 */
	public void onSendFailure(int code) {
		dialogState = 2;
	}

	public World() {
	
		this.gameThread = new Thread(this);

		// The canvas is registered for sprites before anything else is set up.
		Sprite.world = this;
		this.setFullScreenMode(true);
		// Scene 0 only goes through setState and enterState(0), which load logos, music and a few
		// images. It never touches engine, which initGameObjects only creates on the next line;
		// scenes 4 and 5 would call engine.startLoad.
		switchScene(0);
		initGameObjects();
		this.setFullScreenMode(true);
        Portrait.loadHeadData();
        loadMagicImages();
    	WeatherEffects.initRain(60);
    	WeatherEffects.initSparks();
		// The sender gets this listener before the purchase flags are restored, and both exist
		// before the game thread can show a payment dialog.
		smsSender = new SmsSender(this);
		// Restores the purchase flags under the same record name that onSoftKey saves to after a
		// successful payment.
		ResourceLoader.loadFlags("xiyou");
		// The game thread starts once everything its first frames use is in place.
		this.gameThread.start();
	}

	// Marks an SMS request as pending: which code to send and how many messages are needed.
	static void requestSms(int code, int count) {
		// choiceMade makes processInput, updateLogic and paint hand over to the payment dialog on
		// the next frame. dialogState 0 shows the offer, and selection chooses both the offer text
		// and what a success grants.
		choiceMade = true;
		selection = code;
		smsRequired = count;
		smsSentCount = 0;
		dialogState = 0;
	}
    //常量
    public static final int KEY_NONE   = -5;

    static int currentScene, prevScene;//切换场景及上个场景
    //静态字段
    static int screenId;//current screen ID  当前的屏幕ID
    /**
     * The single ResourceLoader instance, created in initGameObjects. Scene loading, new games and
     * fight setup call its read methods.
     */
    static ResourceLoader engine;

    /**
     * A second walker that is alive only while the leader is transformed with key 12. players[0]
     * then waits at (-10, -10), while map drawing, movement, clamping and triggers use this one.
     * endTransformation moves the leader back to its position.
     */
    static Chaser player = new Chaser();

    /**
     * One-shot panel animation. drawPanelA blocks map input through panelAOpen while it plays, and
     * its end starts a fight (scene 5).
     */
    static ActionSprite panelA = new ActionSprite();
    /**
     * Puff played when the transformation starts or ends. setScreen hides it on every screen
     * change, and key 12 is refused while it is alive.
     */
    static ActionSprite effectPool = new ActionSprite();

    static byte[] action = new byte[3];//顺序
    static int helpIndex;
    static int loadProgress;//过场进度
    static int step = 1;//过场步长

    static byte fadeState;//fade状态
    static boolean fadingIn;//文字宽度
    static int prevScreen;//screen id

    /**
     * Purchase flags that onSoftKey sets on success, indexed by selection: 0 toAddress, 1 coinCap,
     * 2 bomb (key 12 transformation), 3 pay2Q (key 7 return to the capital), 4 payTag (key 11
     * lightning), 6 payFlag. Selections 5 and 7 grant gold and a revive instead. All are written
     * with saveFlags.
     */
    static boolean toAddress;
    static boolean coinCap;
    static boolean bomb;
    static boolean pay2Q;
    static boolean payTag;
    static boolean payFlag;


    static int selection;//选择当前选择了哪条短信


    /*******************付费书相关******************/
    static boolean choiceMade;//弹出短信后按键状态
    static int pressCount;
    static int holdCount;



    /**
     * Paints the whole 176 by 208 area for dialogState. State 0 shows the offer text for offer 0-7
     * with confirm and cancel labels, 3 a sending notice, 1 success with an OK label, and 2
     * failure with retry and cancel. The labels sit in the bottom corners over the soft keys,
     * which onSoftKey reads as actions 5 and 6.
     */
    static void drawPaymentDialog(Graphics g,int offer) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);//清除背景

        g.setColor(0xffffff);
        if (dialogState == 0) {

            String tel = "客服电话4000000000";
            String offerText="";
            // An offer outside 0-7 leaves offerText empty, so only the two labels are drawn.
            switch (offer){

                case 0:offerText = "支付信息@激活后续精彩剧情。@需支付4元，共发送2条扣费短信，请点击确定发送第1条。@您将选择使用由示例科技提供的全能助理业务，信息费2元/条，不含通信费，继续点播开始享受服务，返回则不扣费。"+tel;
                    break;

                case 1:offerText = "支付信息@最终的决战在即，能否收服美女晶书并拯救三界在此一战。@需支付2元，共发送1条扣费短信，请点击确定发送第1条。@您将选择使用由示例科技提供的全能助理业务，信息费2元/条，不含通信费，继续点播开始享受服务，返回则不扣费。"+tel;
                    break;

                case 2:offerText = "支付信息@宇宙无敌七十二变，横冲直撞无人可挡。是否开启？@需支付2元，共发送1条扣费短信，请点击确定发送第1条。@您将选择使用由示例科技提供的全能助理业务，信息费2元/条，不含通信费，继续点播开始享受服务，返回则不扣费。"+tel;
                    break;

                case 3:offerText = "支付信息@穿越时空的回城术，瞬间回到当前主城。是否开启？@需支付2元，共发送1条扣费短信，请点击确定发送第1条。@您将选择使用由示例科技提供的全能助理业务，信息费2元/条，不含通信费，继续点播开始享受服务，返回则不扣费。"+tel;
                    break;

                case 4:offerText = "支付信息@召唤雷神，将全部角色怒气补满。是否开启？@需支付2元，共发送1条扣费短信，请点击确定发送第1条。@您将选择使用由示例科技提供的全能助理业务，信息费2元/条，不含通信费，继续点播开始享受服务，返回则不扣费。"+tel;
                    break;

                case 5:offerText = "支付信息@有钱能使鬼推磨！立即拥有10万元现金成为大富豪。@需支付2元，共发送1条扣费短信，请点击确定发送第1条。@您将选择使用由示例科技提供的全能助理业务，信息费2元/条，不含通信费，继续点播开始享受服务，返回则不扣费。"+tel;
                    break;

                case 6:offerText ="支付信息@宝箱锁住了，是否成为夺宝奇兵，领悟开宝箱技能？@需支付2元，共发送1条扣费短信，请点击确定发送第1条。@您将选择使用由示例科技提供的全能助理业务，信息费2元/条，不含通信费，继续点播开始享受服务，返回则不扣费。"+tel;
                    break;
                case 7:offerText = "支付信息@站起来继续战斗吧！复活全部队友，补充全部血魔怒气。@需支付2元，共发送1条扣费短信，请点击确定发送第1条。@您将选择使用由示例科技提供的全能助理业务，信息费2元/条，不含通信费，继续点播开始享受服务，返回则不扣费。"+tel;
                    break;

            }

            // '@' in the offer texts forces a line break. The lines are centred at x 88 and
            // stacked one font height apart from y 10.
            String[] offerLines = ResourceLoader.splitText(offerText, smallFont, textWidth, '@');
            for (int i = 0; i < offerLines.length; i++) {

                g.drawString(offerLines[i], 88, 10 + (smallFont.getHeight()) * i, Graphics.HCENTER
                        | Graphics.TOP);
            }
            g.drawString("确定", 1,
                    208 - smallFont.getHeight() - 1, Graphics.LEFT | Graphics.TOP);
            g.drawString("取消", 176 - smallFont.stringWidth("取消") - 1,
                    208 - smallFont.getHeight() - 1, Graphics.LEFT | Graphics.TOP);

        } else if (dialogState == 3) {
            g.drawString("发送中...", 88, 104, Graphics.HCENTER
                    | Graphics.TOP);

        }

        if (dialogState == 1) {
            g.drawString("发送成功!", 88, 104, Graphics.HCENTER
                    | Graphics.TOP);
            g.drawString("感谢您对本游戏的支持", 88, 104+20, Graphics.HCENTER
                    | Graphics.TOP);
            g.drawString("确定", 1, 208 - smallFont.getHeight() - 1, Graphics.LEFT
                    | Graphics.TOP);
        }
        if (dialogState == 2) {
            g.drawString("发送失败，是否重试？", 88, 104, Graphics.HCENTER
                    | Graphics.TOP);
            g.drawString("重试", 1, 208 - smallFont.getHeight() - 1, Graphics.LEFT
                    | Graphics.TOP);
            g.drawString("取消", 176 - smallFont.stringWidth("取消") - 1,
                    208 - smallFont.getHeight() - 1, Graphics.LEFT | Graphics.TOP);
        }
    }

//短信发送等处理信息
    void onSoftKey(int key) {
        // Keys only count in states 0 (offer) and 2 (retry) on one side and state 1 (success) on
        // the other. In state 3, while a message is in flight, every key is ignored.
        if (dialogState == 0 || dialogState == 2) {
            if (key == 5) {
                // repaint with serviceRepaints paints the sending notice now on this thread,
                // before startPay runs. If the sender answers at once, its callbacks overwrite
                // state 3 before this method returns.
                dialogState = 3;
                repaint();
                serviceRepaints();
                smsSender.startPay(selection);
            }
            if (key == 6) {
                dialogState = 0;
                choiceMade = false;
                pressCount = 0;
                holdCount = 0;
                // On cancel, offer 0 moves the active walker 10 px down and offer 1 moves it 10 px
                // up. The active walker is player while transformed and players[0] otherwise.
                // Offer 7 (revive) instead reports fight result 7 and starts a fade in. Every
                // cancel clears choiceMade and both press counters, so normal input resumes next
                // frame.
                switch (selection) {//返回时后续处理
                    case 0:
                        if (player.alive) {
                            player.y += 10;
                        }
                        else{
                            players[0].y += 10;
                        }
                        break;
                    case 1:
                        if (player.alive) {
                            player.y -= 10;
                        }
                        else{
                            players[0].y -= 10;
                        }
                        break;
                    case 7:
                        setMenu(7);
                        fadingIn = true;
                        fadeState = 1;
                        break;

                }

            }
        } else if (dialogState == 1) {
            // Only the OK key closes the success screen. Before returning, it grants the purchase
            // for selection and saves all flags.
            if (key == 5) {
                dialogState = 0;
                choiceMade = false;
                pressCount = 0;
                holdCount = 0;
                switch (selection) {
                    case 0:
                        toAddress = true;
                        break;
                    case 1:
                        coinCap = true;
                        break;
                    case 2:
                        bomb = true;
                        break;
                    case 3:
                        pay2Q = true;
                        break;
                    case 4:
                        payTag = true;
                        break;
                    case 5:
                        // stepTotal is the gold total that the shop, drink and rest checks compare
                        // against, so this offer adds 100000 gold.
                        Chaser.stepTotal+=100000;
                        break;
                    case 6:
                        payFlag = true;
                        break;
                    case 7:
                        // Every hero of the fight party, heroes[0] to heroes[unitCount - 2], goes
                        // back to state 0 with life, magic and rage at their maxima.
                        for (int i = 0; i < unitCount -1; i++) {//活着的死了的都要处理
                            heroes[i].setState((byte) 0);
                            heroes[i].life = heroes[i].maxLife;
                            heroes[i].magic = heroes[i].maxMagic;
                            heroes[i].rage = heroes[i].maxRage;
                        }
                        // heroLinks goes back to the identity mapping that loadFight also sets at
                        // the start of every fight.
                        for(int i =0;i<action.length;i++){
                            heroLinks[i] = (byte)i;
                        }
                        break;

                }
                // Flags are saved only on this path, so a cancel never changes a saved flag.
                ResourceLoader.saveFlags("xiyou");
            }
        }
    }

    static void idle(final int value) {
        switch (value) {
            default:
                return;
        }
    }

    /**
     * Loads two effect images at start-up into fixed slots of magicImages; enterState(0) adds slot
     * 3.
     */
    static void loadMagicImages() {
        ResourceLoader.magicImages[25] = ResourceLoader
                .loadCategoryImage(12,"mg25");
        ResourceLoader.magicImages[16] = ResourceLoader.loadCategoryImage(12,
                "mg16");
    }

    /**
     * Plays panelA one frame per paint and keeps panelAOpen set while it runs. On the frame it
     * ends, the trail is cleared, the fight scene 5 starts through the loading transition, and the
     * coin display is hidden.
     */
    static void drawPanelA(Graphics g) {

        if (panelA.alive) {

            panelAOpen = true;
            panelA.loopFrame();
            panelA.render(g);

            if(!panelA.alive){

                panelAOpen = false;
                Chaser.resetTrail();
                switchScene(5);
                Trap.showCoins = false;

            }
        }
    }

    /**
     * Advances and draws the transformation puff; its end needs no follow-up.
     */
    static void drawPanelB(Graphics g) {

        if (effectPool.alive) {

            effectPool.loopFrame();
            effectPool.render(g);

            if(!effectPool.alive){
            }
        }
    }

    /**
     * Routes a scene change. Scenes 0-3, 6, 8 and 10 enter directly through setState, and 9 and 11
     * also start their music. Scenes 4 (map) and 5 (fight) first go to the loading scene 7, which
     * advanceTransition leaves for nextScene once the loader is idle. While scene 7 is current,
     * any request is applied at once with its music; that is how advanceTransition's own
     * switchScene(nextScene) gets out, and prevScene is not updated on that path.
     */
    public static void switchScene(final int index) {
        if (currentScene == 7) {
            MusicPlayer.playTrack(index);
            setState(index);
            return;
        }

        prevScene = currentScene;
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 8:
            case 10:
                setState(index);
                break;

            case 5:
            case 4:
                //先进入场景7，加载完成后再切换到目标场景
                nextScene = index;

                currentScene = 7;
                MusicPlayer.stopTrack();

                // -1 makes paintHelp pick a new random tip for this loading screen.
                helpIndex = -1;
                // If a load is already running, no second one starts, and the scene still waits in
                // state 7 until loading is false.
                if (!ResourceLoader.loading) {
                    engine.startLoad(index);
                }
                break;

            case 9:
            case 11:
                MusicPlayer.playTrack(index);
                setState(index);
                break;
        }
    }

    public static void setScreen(final int index) {
        // The old screen id is kept before screenId is overwritten.
        prevScreen = screenId;
        screenId = index;
        // prepareStage receives the new screen id. The transformation puff and the walking flag
        // are reset on every screen change.
        ResourceLoader.prepareStage(index);
        effectPool.alive = false;//设置地图后隐藏该动画

        Chaser.walking = false;
    }

    /**
     * battleState is set before ResourceLoader.handleFightResult runs with the same value.
     */
    public static void setMenu(int fightResult) {
        battleState = fightResult;
        ResourceLoader.handleFightResult(fightResult);
    }


    /**
     * Sets screen 12 and scene 4 directly, without switchScene, so neither the loading transition
     * nor enterState runs.
     */
    static void gotoMap(int lastMap, int x, int y, int dir) {
        Achievements.openMap(lastMap, x, y, dir);
        screenId = 12;
        currentScene = 4;
    }


    /**
     * Drives the loading bar of scene 7. Each frame loadProgress grows by step, and step grows by
     * one per frame once the loader is idle, so the bar speeds up after loading ends. For example,
     * if loading ends at 100, the increments 1, 2, 3, ... reach 176 within 12 frames. While still
     * loading, the bar is held just short of 176 by taking the step back off.
     */
    void advanceTransition() {
        loadProgress += step;
        if (!ResourceLoader.loading) {
            step++;
        }
        if (loadProgress >= 176) {//过场结束
            loadProgress = 176;
            if (!ResourceLoader.loading) {
                repaint();
                serviceRepaints();
                try {
                    // Holds the full bar on screen for half a second. This blocks the game thread,
                    // so no logic runs meanwhile.
                    Thread.sleep(500);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
                switchScene(nextScene);
                // A fade held at full (state 2) becomes FADE_DONE, so updateFade reverses it and
                // the new scene fades back in.
                if (fadeState == 2) {
                    fadeState = FADE_DONE;
                }
                loadProgress = 0;
                step = 1;

                // The scene event marker is cleared for every destination except screen 10.
                if (screenId != 10) {
                    Achievements.sceneEvent=-1;
                }
            } else {
                loadProgress -= step;
            }

        }
    }



    //切换到指定场景
    static void setState(final int index) {
        // currentScene is set before enterState so that enterState sees the new scene.
        currentScene = (byte) index;
        enterState(index);
    }
    static int resumeState;   // 暂停前的状态
    // [0] 当前按住的键, [1] 本帧按下的键, [2] 新按下的键, [3] 按住的键
    static int[] keys = new int[4];
    static int splashTimer;
    static ActionSprite appearEffect = new ActionSprite();
    static int tickCount = 0;
    static int stepCount = 0;
    static int cursor = 0;
    static int[] actorSteps = new int[6];   // 开场动画中每个角色的脚本位置
    /**
     * Frames already waited at each actor's current script entry; runAction resets it to 0
     * whenever the actor moves on.
     */
    static int[] actorWaits = new int[6];
    static String[] storyLines;

    /**
     * Loads and resets what a scene needs on entry. Scenes 1, 2, 6 and 7 have no case and need
     * nothing here.
     */
    protected static void enterState (int state)
   {
      switch (state)
      { case 0:
           ResourceLoader.loadLogoImages();
           MusicPlayer.loadTrack(3);
           Effects.reset();
           ResourceLoader.statusImage = ResourceLoader.loadCategoryImage (3, "openBack");
           ResourceLoader.titleImage = ResourceLoader.loadCategoryImage (3, "phiz");
           ResourceLoader.magicImages[3] = ResourceLoader.loadCategoryImage (12, "mg3");

        break;
        case 3:
           // The title menu opens with cell 0 selected.
           MapView.setSelectedCell (0);
           if (ResourceLoader.backImage == null)
           { ResourceLoader.backImage = ResourceLoader.loadCategoryImage (3, "back");
           }
           // Drops the intro panels that scene 8 loaded; the title menu loads its own images
           // through loadMenuImages.
           for (int j = 0; j < ResourceLoader.menuPanels.length; j++)
           { ResourceLoader.menuPanels[j] = null;
           }
           ResourceLoader.resetLevelData();    // 重置关卡
           ResourceLoader.loadMenuImages();    // 加载菜单图片
           // A fade still held at full when the title appears is set to fade back out.
           if (fadeState == 2)
           { fadeState = FADE_DONE;
           }
           // Every achievement entry goes back to -1 (not yet reached) whenever the title is
           // entered.
           for (int j = 0; j < Achievements.unlocked.length; j++)
           { Achievements.unlocked[j] = -1;
           }

        break;
        case 4:
           // Title-screen images are released before the map starts.
           ResourceLoader.backImage = null;
           ResourceLoader.logoImages[0] = null;
           ResourceLoader.logoImages[1] = null;
           ResourceLoader.statusImage = null;
           ResourceLoader.titleImage = null;
           ResourceLoader.clearMenuRes();
           // The camera is centred on the leader, 88 and 104 being half the screen. On cell 1
           // before achievement 0 it starts at the fixed (166, 174) instead, and a transformed
           // player overrides both and has its image loaded if missing.
           MapView.cameraX = players[0].x - 88;
           MapView.cameraY = players[0].y - 104;
           if (Achievements.unlocked[0] == -1 && MapView.getSelectedCell() == 1)
           { MapView.cameraX = 166;
             MapView.cameraY = 174;
           }
           if (player.alive)
           { if (ResourceLoader.actorImages[player.animSet] == null)
             { ResourceLoader.actorImages[player.animSet] = ResourceLoader.loadCategoryImage (0, "p" + player.animSet);
             }
             MapView.cameraX = player.x - 88;
             MapView.cameraY = player.y - 104;
           }
           MapView.initMapView();

        break;
        case 5:
           ResourceLoader.selectIndex = 0;

        break;
        case 8:
           for (int j = 0; j < ResourceLoader.menuPanels.length; j++)
           { ResourceLoader.menuPanels[j] = ResourceLoader.loadCategoryImage (3, "anykey" + j);
           }

        break;
        case 9:
           // updateScroll moves these lines up one pixel per frame, starting from scrollOffset 0.
           storyLines = ResourceLoader.splitText ("千百年来，三界一直处于相对的和平与安宁之中。直到有一天，魔女晶书从天而降，奇异的魔法使佛祖如来也被魅惑，一时间天地大乱，三界风雨飘摇，没有人知道这一切的原因。在这危难时刻，观音来到凡间寻找一个特殊的人……", smallFont, 146, '@');
           ResourceLoader.logoImages[0] = ResourceLoader.loadCategoryImage (3, "introduce");
           ResourceLoader.logoImages[1] = ResourceLoader.loadCategoryImage (3, "introduce1");
           scrollOffset = 0;

        break;
        case 10:
        { ResourceLoader.clearFightData();
            engine.readActorFrames();
            engine.readRoleFile();
            engine.readEffectFile();
            // Loads the actor images for the opening cartoon: sets 0-3 and 5 (4 is skipped), and
            // set 50 just after, matching animSets in runAction.
            for (int j = 0; j < 6; j++)
            { if (j != 4)
              { ResourceLoader.loadActorImage (j);
              }
            }
            ResourceLoader.loadActorImage (50);
            int startY = 158;
            int[] animSets = new int[] { 0, 1, 2, 3, 5, 50 };
            // Every actor starts off-screen at x -20 on the line y 158, in mode 1 and facing 3;
            // actor 4 is then moved to x 103.
            for (int j = 0; j < 6; j++)
            { cartoons[0][j].x = -20;
              cartoons[0][j].y = startY;
              cartoons[0][j].mode = 1;
              cartoons[0][j].setFrameOffset (3);
              cartoons[0][j].nextFacing = 3;
              cartoons[0][j].animSet = animSets[j];
            }
            cartoons[0][4].x = 103;
        }

        break;
        case 11:
        { String storyText;
            // bossPhase 0 shows the opening text before the scripted fight, and 1 shows the short
            // text after it. updateBossPhase flips the phase.
            if (bossPhase == 0)
            { storyText = "当前所未有的大灾难毫无预兆的降临之时，天地瞬间便处于毁灭的边缘。危机时刻，在如来佛祖的大雄宝殿之上，一场惊天动地的战斗也正在上演......";
            }
            else
            { storyText = "而在这之前.....";
            }
            storyLines = ResourceLoader.splitText (storyText, smallFont, 146, '@');
           // Three starting inventory rows. The goods menu and item use read column 0 as the item
           // id and name index, 1 as the effect kind, 3 as the description index and 4 as the
           // count.
           Chaser.shortSlots[0][0] = 3;
           Chaser.shortSlots[0][1] = 1;
           Chaser.shortSlots[0][2] = 0;
           Chaser.shortSlots[0][3] = 148;
           Chaser.shortSlots[0][4] = 3;
           Chaser.shortSlots[1][0] = 7;
           Chaser.shortSlots[1][1] = 2;
           Chaser.shortSlots[1][2] = 0;
           Chaser.shortSlots[1][3] = 152;
           Chaser.shortSlots[1][4] = 3;
           Chaser.shortSlots[2][0] = 9;
           Chaser.shortSlots[2][1] = 3;
           Chaser.shortSlots[2][2] = 0;
           Chaser.shortSlots[2][3] = 154;
           Chaser.shortSlots[2][4] = 3;
           engine.readShopFile();
        }

        break;
        default:
        break;
      }
   }

    /**
     * Takes the key state that keyPressed captured: keys[1] receives this frame's new press and
     * keys[0] the held key, and keys[2] is cleared so that each press is handled only once. While
     * the payment dialog is open, it receives the press instead of the scene handler. Exceptions
     * are printed so that one bad frame does not stop the loop.
     */
    protected void processInput()
    {
        keys[1] = keys[2];
        keys[0] = keys[3];
        keys[2] = 0;

        try
        {
           if (choiceMade == true)
            { onSoftKey (keys[1]);
            }
            else
            {   switch (currentScene)
                { case 1:
                    toggleSound(keys[1]);
                    break;
                    case 2:
                    handleMenuChoice(keys[1]);
                    break;
                    case 3:
                    onKey(keys[1]);
                    break;
                    case 4:
                    handleKeyPress(keys[1], keys[0]);
                    break;
                    case 5:
                    onMenuSelect(keys[1]);
                    break;
                    case 6:
                    if (keys[1] != 0)
                    {
                        // Pause ends on any key. The scene number is restored without enterState,
                        // so the paused scene continues as it was, and its music restarts by scene
                        // number.
                        currentScene = resumeState;

                        MusicPlayer.playTrack(resumeState);
                    }
                    break;
                    case 8:
                    if (keys[1] != 0)
                    {
                        switchScene(3);
                    }
                    break;
                    case 9:
                    // Only the right soft key (action 6) skips the prologue; otherwise
                    // updateScroll starts the game when the text has passed.
                    if (keys[1] == 6)
                    {
                        startGame();
                    }
                    break;
                    case 11:
                    updateBossPhase(keys[1]);
                    break;
                    default:
                    break;
                }
            }

        }
        catch (Exception exception)
        { System.out.println ("input error , ex = " + exception);
        }
    }

    /**
     * Advances one frame of the current scene. Nothing moves while the payment dialog is open.
     * updateFade runs before the scene's own step for every scene.
     */
    protected void updateLogic()
        { try
            { if (choiceMade == true)
                { return;
                }
                updateFade();  // 淡入淡出

                switch (currentScene)
                    { case 0:
                              advanceTimer();
                        break;
                        case 1:
                             onShow();
                            break;
                        case 3:
                           onIdle();
                            break;
                        case 4:
                          updateGame();
                            break;
                        case 5:
                           updateFight();
                            break;
                        case 7:
                            advanceTransition();
                            break;
                        case 9:
                            updateScroll();
                            break;
                        // Each actor runs one script step per frame. Once actor 0 sits on its last
                        // entry, the cartoon ends with scene 8 before any actor moves that frame,
                        // and only after all steps do the animations advance.
                        case 10:
                        { for (int j = 0; j < 6; j++)
                        { if (j == 0 && actorSteps[0] >= scriptTable[0].length - 1)
                            { switchScene(8);
                                return;
                            }
                            runAction(j, actorSteps[j]);
                        }
                        for (int j = 0; j < 6; j++)
                        { cartoons[0][j].tickFrame();
                        }
                        }

                        break;
                        case 11:
                            bossTimer++;
                            break;

                        default:
                        break;
                    }
            }
            catch (Exception exception)
            {
                System.out.println ("update error , ex = " + exception);
            }
        }

    /**
     * Draws the opening cartoon: background, each visible actor with its indicator if set, the
     * puff and the hit effects. updateEffects also runs here during paint.
     */
    private void paintCartoons (Graphics g)
    { g.drawImage (ResourceLoader.statusImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        for (int j = 0; j < 6; j++)
        { if (cartoons[0][j].hidden == false)
          { cartoons[0][j].paint (g);
            // -1 means no indicator. Otherwise it sits above the head: 34 px plus the strip's
            // height above the feet, left-aligned at x minus half the actor's width.
            if (cartoons[0][j].indicatorFrame != -1)
            { drawPhiz (g, cartoons[0][j].indicatorFrame, cartoons[0][j].x - cartoons[0][j].width / 2, cartoons[0][j].y - 34 - ResourceLoader.titleImage.getHeight());
            }
          }
        }
        drawPanelB (g);
        drawEffects (g);
        updateEffects();
    }

    // 在角色头顶绘制表情，随机上下抖动
    private static void drawPhiz (Graphics g, int indicator, int x, int y)
   { Effects.frameCounter++;
      // framePhase(10) below 5 draws at y and otherwise 2 px lower, so the indicator bobs. The
      // strip holds three indicators side by side, each a third of its width.
      int drawY = Effects.framePhase (10);
      if (drawY < 5)
      { drawY = y;
      }
      else
      { drawY = y + 2;
      }
      ResourceLoader.drawImageClipped (g, ResourceLoader.titleImage.getWidth() / 3 * indicator, 0, ResourceLoader.titleImage.getWidth() / 3, ResourceLoader.titleImage.getHeight(), x, drawY, ResourceLoader.titleImage);
   }

    // 执行开场动画中某个角色的一步脚本
    private void runAction(int actorIdx, int scriptStep)
    { int[] animSets = new int[] { 0, 1, 2, 3, 5, 50 };
        // action gives the meaning of the entry (see scriptTable). An actor whose animSet has no
        // walker slot skips every action this frame.
        short action = scriptTable[actorIdx][scriptStep][0];
        int slot = -1;
        try
        { switch (action)
            { case 0:
               case 1:
                    slot = findActorSlot (animSets[actorIdx]);
                    if (slot == -1)
                    { break;
                    }

                    // The hidden flag changes only here and in actions 2-4; action 0 keeps the
                    // actor hidden while it waits.
                    if (action == 0)
                    { cartoons[0][slot].hidden = true;
                    }
                    else
                    { if (cartoons[0][slot].hidden == true)
                      { appearEffect.frame = 0;
                        // Appearing from hidden plays the appear effect 10 px above the actor's
                        // feet.
                        ActionSprite.restartAt (appearEffect, 16, cartoons[0][slot].x, cartoons[0][slot].y - 10);
                      }
                      cartoons[0][slot].hidden = false;
                    }
                    cartoons[0][slot].state = 1;
                    cartoons[0][slot].nextFacing = scriptTable[actorIdx][scriptStep][1];
                    cartoons[0][slot].setFrameOffset (scriptTable[actorIdx][scriptStep][1]);
                    cartoons[0][slot].indicatorFrame = -1;
                    // Waits [2] frames before moving on. For example, {1, 3, 24} keeps the actor
                    // at this entry for 25 calls: 24 that count up and one that advances.
                    if (scriptTable[actorIdx][scriptStep][2] > actorWaits[actorIdx])
                    { actorWaits[actorIdx]++;
                      break;
                    }


                    actorSteps[actorIdx]++;
                    actorWaits[actorIdx] = 0;
                    break;
                 case 2:
               case 4:
                    slot = findActorSlot (animSets[actorIdx]);
                    if (slot == -1)
                    { break;
                    }

                    // Action 4 spawns an extra effect on every frame once the actor's x is at or
                    // left of 70.
                    if (action == 4 && cartoons[0][slot].x <= 70)
                    { ActionSprite.spawn (50, 0, 3, 0, -1, 0, 4, -1, 3);
                    }
                    cartoons[0][slot].hidden = false;
                    cartoons[0][slot].nextFacing = scriptTable[actorIdx][scriptStep][1];
                    cartoons[0][slot].setFrameOffset (scriptTable[actorIdx][scriptStep][1]);
                    cartoons[0][slot].velX = scriptTable[actorIdx][scriptStep][2];
                    cartoons[0][slot].velY = scriptTable[actorIdx][scriptStep][3];
                    cartoons[0][slot].indicatorFrame = -1;
                    cartoons[0][slot].state = 3;
                    // Facing 2 walks left while x is greater than [4], and facing 3 walks right
                    // while x is less. On the frame the target is passed, the step advances
                    // without moving.
                    switch (scriptTable[actorIdx][scriptStep][1])
                    { case 2:
                            if (cartoons[0][slot].x > scriptTable[actorIdx][scriptStep][4])
                            { cartoons[0][slot].move();
                            }
                            else
                            { actorSteps[actorIdx]++;
                            }
                        break;
                        case 3:
                            if (cartoons[0][slot].x < scriptTable[actorIdx][scriptStep][4])
                            { cartoons[0][slot].move();
                            }
                            else
                            { actorSteps[actorIdx]++;
                            }
                        break;
                        default:
                        break;
                    }
                break;
               case 3:
                    slot = findActorSlot (animSets[actorIdx]);
                    if (slot == -1)
                    {           break;
                    }

                    cartoons[0][slot].hidden = false;

                    cartoons[0][slot].state = 1;
                    cartoons[0][slot].nextFacing = scriptTable[actorIdx][scriptStep][1];
                    cartoons[0][slot].setFrameOffset (scriptTable[actorIdx][scriptStep][1]);
                    cartoons[0][slot].indicatorFrame = scriptTable[actorIdx][scriptStep][3];
                    if (scriptTable[actorIdx][scriptStep][2] > actorWaits[actorIdx])
                    { actorWaits[actorIdx]++;
                      break;
                    }


                    actorSteps[actorIdx]++;
                    actorWaits[actorIdx] = 0;
                    break;
               default:
                    break;
               }

        }
        catch (Exception exception)
        { System.out.println ("updateOpenCartoon error = " + exception + " actionStatus = " + action);
        }
    }

    /**
     * Returns the first layer-0 walker slot with this animSet, or -1.
     */
    private static int findActorSlot (int animSet)
    {
        for (int i = 0; i < cartoons[0].length; i++)
        { if (cartoons[0][i].animSet == animSet)
          { return i;
          }
        }
        return -1;
    }

    /**
     * While choiceMade is set, the payment dialog replaces the whole scene. Exceptions are caught,
     * so one failing paint only prints a message.
     */
    public void paint (Graphics g)
        { try
            { g.setFont(smallFont);
                if (choiceMade == true)
                { drawPaymentDialog(g, selection);
                }
                else
                {   switch (currentScene)
                        { case 0:
                            paintLogos(g);
                            break;
                        case 1:
                            drawSoundPrompt(g);
                            break;
                        case 2:
                            drawMainMenu(g);
                            break;
                        case 3:
                            paintTitleMenu(g);
                           break;
                        case 4:
                            drawScene(g);
                            break;
                        case 5:
                            drawGameFight(g);
                            break;
                        case 6:
                            paintPause(g);
                            break;
                        case 7:
                            paintHelp(g);
                            break;
                        case 8:
                            drawIntro(g);
                            break;
                        case 9:
                       paintPrologue(g);
                      break;
                        case 10:
                        paintCartoons(g);
                        break;
                        case 11:
                            paintStory(g);
                            break;
                        default:
                        break;
                    }
            }
            }
            catch (Exception exception)
            { System.out.println ("paint error , ex = " + exception);
            }
        }

    /**
     * Full black screen with a centred notice; any key in processInput leaves it.
     */
    static void paintPause (Graphics g)
    { g.setClip (0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor (0);
        g.fillRect (0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor (0xfff000);
        g.drawString ("暂停中，按任意键继续", 88, 104, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws the fade buffer that updateFade builds, but only in scenes other than the loading
     * scene 7, and only while fading in or out.
     */
    private void paintFade (Graphics g)
    
      { if (currentScene != 7 && fadeState > 0)
        { g.setClip (0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
          if (fadingIn == true || fadingOut == true)
          { if (fadeColors != null)
            { g.drawRGB (fadeColors, 0, SCREEN_WIDTH, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true);
            }
          }
        }
   }

    void onBegin()
    { }

    /**
     * Aims for 50 ms per frame. If input, logic and painting took 30 ms, the thread sleeps 20 ms;
     * slower frames sleep 1 ms. An interruption is printed and the loop goes on.
     */
    public void run()
            { while (currentScene != -1)
            { try
                {
                    // serviceRepaints makes the paint finish inside this measurement, so the sleep
                    // covers the whole frame.
                    long frameTime = System.currentTimeMillis();

                    processInput(); // 处理用户输入
                    updateLogic();  // 更新游戏逻辑

                    repaint();
                    serviceRepaints();

                    frameTime = System.currentTimeMillis() - frameTime;
                    if (frameTime < 50L)
                    { Thread.yield();
                        Thread.sleep(50L - frameTime);
                    }
                    else
                    { Thread.sleep(1L);
                    }

                }
               catch (InterruptedException interruptedexception)
                    {
                    System.out.println ("run thread exception: " + interruptedexception);}
                           }
            MyMIDlet.quit();
            }

    // 被系统打断时进入暂停
    public void hideNotify()
    { if (currentScene != 6)
    
        { MusicPlayer.stopTrack();
         // resumeState keeps the scene to return to. Hiding again while paused does not overwrite
         // it, because scene 6 is skipped.
         resumeState = currentScene;
            switchScene(6);
        }
    }

    public void showNotify()
    {
    }

            // 监听按下按键并将其转化为键盘输入事件
    public void keyPressed(int k)
    { keyCode = k; 

        // The new-press slot keys[2] and the held slot keys[3] get the same action. keyReleased
        // clears only the held slot, so a quick tap is still seen once by processInput.
        keys[2] = keys[3] = keyToAction (k);
    }

    /**
     * Action codes: 1 up, 2 down, 3 left, 4 right (arrows or 2, 8, 4, 6), 5 confirm (left soft,
     * fire or 5), 6 right soft, 7 key 0, 9 key 3, 11 '#', 12 '*'. Every other key gives 0, which
     * the handlers treat as no key.
     */
    protected byte keyToAction (int k)
    { byte actionCode = 0;
        switch (k)
        { case KEY_SOFT_RIGHT:
                    actionCode = 6;
                    break;
               case KEY_SOFT_LEFT:
               case KEY_FIRE:
               case KEY_NUM5:
                    actionCode = 5;
                    break;
               case KEY_RIGHT:
               case KEY_NUM6:
                    actionCode = 4;
                    break;
               case KEY_LEFT:
               case KEY_NUM4:
                    actionCode = 3;
                    break;
               case KEY_DOWN:
               case KEY_NUM8:
                    actionCode = 2;
                    break;
               case KEY_UP:
               case KEY_NUM2:
                    actionCode = 1;
                    break;
               case KEY_POUND:
                    actionCode = 11;
                    break;
               case KEY_STAR:
                    actionCode = 12;
                    break;
               case KEY_NUM0:
                    actionCode = 7;
                    break;
               case KEY_NUM3:
                    actionCode = 9;
                    break;
               default:
                    break;
            }
        return actionCode;
    }

    public void keyRepeated(int k)
    { }

    // 松开按键
    public void keyReleased(int k)
    { keys[3] = 0;
    }

    /**
     * Loading screen of scene 7. It picks a tip from helpTexts[8] once per load, since switchScene
     * sets helpIndex to -1, splits it at 146 px and draws it over the progress bar.
     */
    public void paintHelp(Graphics g)
    
         
        { if (helpIndex == -1)
        
        { helpIndex = ResourceLoader.randomBetween (0, helpTexts[8].length);
           helpLines = ResourceLoader.splitText (helpTexts[8][helpIndex], smallFont, 146, '@');
        }
        paintLoadingBar(g);
       
        g.setColor (0x7934b0);
        g.drawString ("游戏提示", 88, 20, Graphics.TOP | Graphics.HCENTER);
        g.setColor (-1);
        if (helpIndex != -1)
        { for (int i = 0; i < helpLines.length; i++)
          { g.drawString (helpLines[i], 20, 58 + i * smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
          }

        return;
       }
    }

    /**
     * Scales loadProgress 0-176 to a 0-100 px bar; for example, 88 gives 1000 * 88 / 176 / 10 =
     * 50.
     */
    void paintProgress (Graphics g)
    { int barWidth = 1000 * loadProgress / 176 / 10;
        g.setColor (0);
        g.setClip (0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.fillRect (0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor (0x95750d);
        g.fillRect (38, 178, 104, 10);
        g.setColor (0);
        g.fillRect (39, 179, 102, 8);
        g.setColor (0x282828);
        g.fillRect (40, 180, barWidth, 6);
        g.setColor (0x666666);
        g.fillRect (40, 181, barWidth, 4);
        g.setColor (0x999999);
        g.fillRect (40, 182, barWidth, 2);
    }

            // 黑色背景与底部进度条
    void paintLoadingBar(Graphics g)
        {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(0x000400);

            g.fillRect(0, 178, SCREEN_WIDTH, 14);
            g.setColor(0x272729);
            g.fillRect(0, 180, SCREEN_WIDTH, 10);
            g.setColor(0xff8812);
            // The orange fill is loadProgress pixels wide, so the 176 at which advanceTransition
            // stops fills the bar across the screen.
            g.fillRect(0, 180, loadProgress, 10);



    }

    public void advanceTimer(){

        splashTimer += 1;

        // Each logo shows for 30 frames (see paintLogos); after both, state 0 is left.
        if (splashTimer > 60)

        {

           // The sound prompt takes over and the two logo images are released.
           switchScene(1);

            splashTimer = 0;

            ResourceLoader.logoImages[0] = null;

            ResourceLoader.logoImages[1] = null;

            return;

        }

    }

            // 绘制闪屏
    public void paintLogos (Graphics g)
        { g.setClip (0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor (0xffffff);
            g.fillRect (0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // Logo 0 shows while splashTimer is 0-30 and logo 1 for 31-60, each centred on (88,
            // 104) over white.
            if (splashTimer <= 30)
            { g.drawImage (ResourceLoader.logoImages[0], 88, 104 - (ResourceLoader.logoImages[0].getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            }
            else
            if (splashTimer > 30 && splashTimer <= 60)
            { g.drawImage (ResourceLoader.logoImages[1], 88, 104 - (ResourceLoader.logoImages[1].getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            }
        }

    void onIdle() {
    }

    /**
     * New game from the prologue. It loads the text tables, makes a one-member party with starting
     * heroes, and enters the map through the loading scene onto screen 1 with a fade.
     */
    void startGame()
    {
        dataTable = ResourceLoader.readDialogArray();
        ResourceLoader.equipNames = ResourceLoader.readEquipNames (1);
        ResourceLoader.readStringArray (2);
        // currentScene is 4 before switchScene(4), so that call takes the loading path rather than
        // the scene-7 shortcut.
        currentScene = 4;
        setPartySize (1);
        startNewGame();
        MapView.setSelectedCell (1);
        ResourceLoader.loadActorImage (0);
        players[0].spawn (100, 120, 2, 5000);
        switchScene (4);
        setScreen (1);
        fadeState = FADE_DONE;
        fadingOut = true;
        fadeAlpha = 0xff;
        tickCount = 0;
        stepCount = 0;
        scrollOffset = 0;
    }

    private void updateScroll()
       {
      // Starts the game once the text has passed: the font height times the line count plus 220
      // frames. For example, 10 lines of a 16 px font take 380 frames.
      scrollOffset += 1;
      if (scrollOffset >= storyLines.length * smallFont.getHeight() + 220)
      { startGame();
      }
   }

    private void paintPrologue (Graphics g)
    { g.setClip (0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage (ResourceLoader.logoImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage (ResourceLoader.logoImages[1], SCREEN_WIDTH - ResourceLoader.logoImages[1].getWidth() - 1, SCREEN_HEIGHT - ResourceLoader.logoImages[1].getHeight() - 1, Graphics.LEFT | Graphics.TOP);
        g.setClip (0, 20, SCREEN_WIDTH, 168);
        // Lines start at the bottom edge and rise with scrollOffset. The clip keeps them between y
        // 20 and 188, over the two background images.
        for (int i = 0; i < storyLines.length; i++)
        { drawShadowText (g, storyLines[i], 88, SCREEN_HEIGHT - scrollOffset + i * smallFont.getHeight(), 0xffffff, Graphics.HCENTER | Graphics.TOP);
        }
    }

    static void paintStory (Graphics g)
       { g.setClip (0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setColor (0);
      g.fillRect (0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setColor (0xffffff);
      for (int j = 0; j < storyLines.length; j++)
      { g.drawString (storyLines[j], 88, 20 + j * smallFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
      }
   }

    /**
     * State 0 draws both soft-key labels in the bottom corners, and 1 only the right-hand one.
     */
    static void paintCornerButtons (Graphics g, int state)
    { g.setClip (0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (state == 0)
        { g.drawImage (ResourceLoader.buttonImages[0], 0, SCREEN_HEIGHT - ResourceLoader.buttonImages[0].getHeight() - 1, Graphics.LEFT | Graphics.TOP);
            g.drawImage (ResourceLoader.buttonImages[1], SCREEN_WIDTH - ResourceLoader.buttonImages[1].getWidth(), SCREEN_HEIGHT - ResourceLoader.buttonImages[1].getHeight() - 1, Graphics.LEFT | Graphics.TOP);
        }
        if (state == 1)
        { g.drawImage (ResourceLoader.buttonImages[1], SCREEN_WIDTH - ResourceLoader.buttonImages[1].getWidth(), SCREEN_HEIGHT - ResourceLoader.buttonImages[1].getHeight() - 1, Graphics.LEFT | Graphics.TOP);
        }
    }
  /**
   * Set to 1 by enterStage when loading a save fails. Menu page 2 then spends the next key press
   * clearing it.
   */
  static int keyHeld = 0;
  static int drinkState = 0;
  static int restState;
  static int linesPerPage = 5;
  static int maxPage = 0;
  static String[] lines;
  String hotline = "客服电话：12300000000";
  static String message = "提示信息";
  static long timerStartTime;
  static long endTime;
  /**
   * Current effect of drawTransition, 0 when none is running. While it is non-zero, title-menu
   * keys and map keys are ignored.
   */
  static int busyState = 0;
  int selectedSaveSlot;
  private static int drinkChoice = 0;
  static int restCost = 2000;
  static int restTimer;
  static int restChoice = 0;
  int menuEntry;
  /**
   * Size of the map party, set by setPartySize. Fights use heroes 0 to unitCount - 2, so with 4
   * all three heroes fight.
   */
  static int unitCount = 0;
  /**
   * Dialogue tables from readDialogArray. Row 0 supplies tips for showTip and row 1 the dialogue
   * started from updateMap.
   */
  public static String[][] dataTable = null;
  public static int messageId;

  /**
   * Draws the title screens over backImage and ends with drawTransition, which also performs the
   * page change that onKey requested when its closing effect completes.
   */
  public void paintTitleMenu(Graphics g) {
    Effects.frameCounter++;
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    g.drawImage(ResourceLoader.backImage, 88, 104, 3);
    // menuPage selects the screen: 0 main menu, 1 slot options, 2 slot list, 3 sound, 4 help, 5
    // contact text.
    switch (menuPage) {
      case 0:
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Rows are 41 px apart from y 35. The upper half of digitImages[1] frames a normal row and
        // the lower half the highlighted row.
        int spacing = 41;
        int i = 0;
        for (; i < rowCount; i++) {
          // The highlighted row uses the lower half of the frame and a blinking label.
          if (i == cursorIndex) {
            ResourceLoader.drawImageClipped(g, 0, ResourceLoader.digitImages[1].getHeight() / 2, ResourceLoader.digitImages[1].getWidth(), ResourceLoader.digitImages[1].getHeight() / 2, (SCREEN_WIDTH - ResourceLoader.digitImages[1].getWidth()) / 2, 35 + i * spacing, ResourceLoader.digitImages[1]);
            if (Effects.framePhase(10) < 5) {
              // The label strip holds 10 rows, two per menu entry: an even row and an odd blink
              // frame. menuEntry - cursorIndex is the scroll offset. For example, with menuEntry
              // 4 and cursorIndex 3, screen row 0 shows entry 1 from strip row 2.
              ResourceLoader.drawImageClipped(g, 0, (menuEntry - cursorIndex + i) * 2 * ResourceLoader.digitImages[0].getHeight() / 10, ResourceLoader.digitImages[0].getWidth(), ResourceLoader.digitImages[0].getHeight() / 10, (SCREEN_WIDTH - ResourceLoader.digitImages[0].getWidth()) / 2, 35 + i * spacing, ResourceLoader.digitImages[0]);
            } else {
              ResourceLoader.drawImageClipped(g, 0, ((menuEntry - cursorIndex + i) * 2 + 1) * ResourceLoader.digitImages[0].getHeight() / 10, ResourceLoader.digitImages[0].getWidth(), ResourceLoader.digitImages[0].getHeight() / 10, (SCREEN_WIDTH - ResourceLoader.digitImages[0].getWidth()) / 2, 35 + i * spacing, ResourceLoader.digitImages[0]);
            }
          } else {
            ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.digitImages[1].getWidth(), ResourceLoader.digitImages[1].getHeight() / 2, (SCREEN_WIDTH - ResourceLoader.digitImages[1].getWidth()) / 2, 35 + i * spacing, ResourceLoader.digitImages[1]);
            ResourceLoader.drawImageClipped(g, 0, (menuEntry - cursorIndex + i) * 2 * ResourceLoader.digitImages[0].getHeight() / 10, ResourceLoader.digitImages[0].getWidth(), ResourceLoader.digitImages[0].getHeight() / 10, (SCREEN_WIDTH - ResourceLoader.digitImages[0].getWidth()) / 2, 35 + i * spacing, ResourceLoader.digitImages[0]);
          }
          // A 59 px tile of digitImages[2] is drawn per row along the top edge; together they
          // scroll left one pixel per frame.
          g.drawImage(ResourceLoader.digitImages[2], i * 59 - Effects.frameCounter % 59, -14, 20);
        }
        break;
      case 1:
        drawSaveSlots(g, 10, 37, 30);
        drawSelectionMarker(g);
        paintCornerButtons(g, 0);
        break;
      case 2:
        drawSaveSlots(g, 10, 37, 30);
        paintCornerButtons(g, 0);
        break;
      case 3:
        ResourceLoader.drawImageClipped(g, 0, ResourceLoader.digitImages[1].getHeight() / 2, ResourceLoader.digitImages[1].getWidth(), ResourceLoader.digitImages[1].getHeight() / 2, (SCREEN_WIDTH - ResourceLoader.digitImages[1].getWidth()) / 2, 1, ResourceLoader.digitImages[1]);
        ResourceLoader.drawImageClipped(g, 0, ResourceLoader.digitImages[0].getHeight() / 10 * 2, ResourceLoader.digitImages[0].getWidth(), ResourceLoader.digitImages[0].getHeight() / 10, (SCREEN_WIDTH - ResourceLoader.digitImages[0].getWidth()) / 2, 0, ResourceLoader.digitImages[0]);
        g.drawImage(ResourceLoader.musicSetImage, 88, 40, 17);
        // Cover the unfilled part of the volume bar.
        g.setColor(1250061);
        g.fillRect(35 + 107 * MusicPlayer.volume / 100, 99, 107 - 107 * MusicPlayer.volume / 100, 8);
        paintCornerButtons(g, 1);
        break;
      case 4:
        drawHelpPage(g);
        break;
      case 5:
        ResourceLoader.drawImageClipped(g, 0, ResourceLoader.digitImages[1].getHeight() / 2, ResourceLoader.digitImages[1].getWidth(), ResourceLoader.digitImages[1].getHeight() / 2, (SCREEN_WIDTH - ResourceLoader.digitImages[1].getWidth()) / 2, 0, ResourceLoader.digitImages[1]);
        ResourceLoader.drawImageClipped(g, 0, (ResourceLoader.digitImages[0].getHeight() / 10) * 4, ResourceLoader.digitImages[0].getWidth(), ResourceLoader.digitImages[0].getHeight() / 10, (SCREEN_WIDTH - ResourceLoader.digitImages[0].getWidth()) / 2, 1, ResourceLoader.digitImages[0]);
        String[] hotlineLines = ResourceLoader.splitText(hotline, smallFont, textWidth, '@');
        g.setColor(3613786);
        for (int j = 0; j < hotlineLines.length; j++) {
          g.drawString(hotlineLines[j], 88, 83 + j * smallFont.getHeight(), 17);
        }
        paintCornerButtons(g, 1);
        break;
    }
    drawTransition(g);
  }

  /**
   * Four save rows. Each has an icon band, a frame, a blinking highlight on selectedSaveSlot and
   * the play time. timeRecords[2i] is 1 for a used slot and timeRecords[2i + 1] holds its seconds.
   */
  private void drawSaveSlots(Graphics g, int x, int y, int rowSpacing) {
    int[] playTime = new int[3];
    int i = 0;
    for (; i < 4; i++) {
      ResourceLoader.drawImageClipped(g, 0, i * ResourceLoader.menuIconImages[0].getHeight() / 4, ResourceLoader.menuIconImages[0].getWidth(), ResourceLoader.menuIconImages[0].getHeight() / 4, x + 5, y + 6 + i * rowSpacing, ResourceLoader.menuIconImages[0]);
    }
    Effects.frameCounter++;
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    g.setColor(16706746);
    i = 0;
    for (; i < 4; i++) {
      g.drawImage(ResourceLoader.menuIconImages[1], x + 16 + ResourceLoader.menuIconImages[0].getWidth(), y + i * rowSpacing, 20);
      if (i == selectedSaveSlot && Effects.framePhase(10) <= 5) {
        g.drawImage(ResourceLoader.menuIconImages[2], x + 16 + ResourceLoader.menuIconImages[0].getWidth(), y + i * rowSpacing - 3, 20);
      }
      // Stored seconds split into hours, minutes and seconds.
      playTime[0] = ResourceLoader.timeRecords[i * 2 + 1] / 3600;
      playTime[1] = (ResourceLoader.timeRecords[i * 2 + 1] - playTime[0] * 3600) / 60;
      playTime[2] = ResourceLoader.timeRecords[i * 2 + 1] - playTime[0] * 3600 - playTime[1] * 60;
      // A used slot shows each field padded to two digits, so 3725 s appears as 01：02：05; an empty
      // slot shows a single label.
      if (ResourceLoader.timeRecords[i * 2] == 1) {
        drawOutlinedText(g, (playTime[0] < 10 ? "0" : "") + playTime[0] + "：" + (playTime[1] < 10 ? "0" : "") + playTime[1] + "：" + (playTime[2] < 10 ? "0" : "") + playTime[2], x + 18 + ResourceLoader.menuIconImages[0].getWidth() + ResourceLoader.menuIconImages[1].getWidth() / 2, y + 4 + i * rowSpacing, 5446940, 16773377, 17);
      } else {
        drawOutlinedText(g, "空", x + 16 + ResourceLoader.menuIconImages[0].getWidth() + ResourceLoader.menuIconImages[1].getWidth() / 2, y + 4 + i * rowSpacing, 5446940, 16773377, 17);
      }
    }
  }

  /**
   * Marker for page 1: optionIndex 0 (load) marks the upper option and 1 (clear) the lower one.
   */
  private void drawSelectionMarker(Graphics g) {
    int x = 92;
    int y = SCREEN_HEIGHT - ResourceLoader.menuIconImages[3].getHeight();
    g.drawImage(ResourceLoader.menuIconImages[3], x, y, 20);
    switch (optionIndex) {
      case 0:
        g.drawImage(ResourceLoader.menuIconImages[4], x - 2, y - 4, 20);
        break;
      case 1:
        g.drawImage(ResourceLoader.menuIconImages[5], x + 2, y + 32, 20);
        break;
    }
  }

  static void drawHelpPage(Graphics g) {
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    g.drawImage(ResourceLoader.backImage, 0, 0, 20);
    ResourceLoader.drawImageClipped(g, 0, ResourceLoader.digitImages[1].getHeight() / 2, ResourceLoader.digitImages[1].getWidth(), ResourceLoader.digitImages[1].getHeight() / 2, (SCREEN_WIDTH - ResourceLoader.digitImages[1].getWidth()) / 2, 0, ResourceLoader.digitImages[1]);
    ResourceLoader.drawImageClipped(g, 0, (ResourceLoader.digitImages[0].getHeight() / 10) * 6, ResourceLoader.digitImages[0].getWidth(), ResourceLoader.digitImages[0].getHeight() / 10, (SCREEN_WIDTH - ResourceLoader.digitImages[0].getWidth()) / 2, 1, ResourceLoader.digitImages[0]);
    g.setColor(3613786);
    int j = 0;
    while (j < linesPerPage && (j + page * linesPerPage <= (lines.length - 1))) {
      g.drawString(lines[j + page * linesPerPage], (SCREEN_WIDTH - textWidth) / 2 + 3, 53 + j * smallFont.getHeight(), 20);
      j = j + 1;
    }
    Effects.frameCounter++;
    // Blinking arrow while more pages follow.
    if (page != maxPage && page != maxPage && Effects.framePhase(20) < 10) {
      drawArrow(g, 88, 198, 1, 460590, 4);
    }
    paintCornerButtons(g, 1);
  }

  /**
   * Fills a triangle line by line with its apex at (x, y), size lines long. Type 0 widens
   * downward, 1 upward, 2 to the right and 3 to the left.
   */
  static void drawArrow(Graphics g, int x, int y, int type, int color, int size) {
    g.setColor(color);
    switch (type) {
      case 0:
        int i = 0;
        while (i < size) {
          g.drawLine(x - i, y + i, x + i, y + i);
          i = i + 1;
        }
        break;
      case 1:
        i = 0;
        while (i < size) {
          g.drawLine(x - i, y - i, x + i, y - i);
          i = i + 1;
        }
        break;
      case 2:
        g.setColor(color);
        i = 0;
        while (i < size) {
          g.drawLine(x + i, y - i, x + i, y + i);
          i = i + 1;
        }
        break;
      case 3:
        g.setColor(color);
        i = 0;
        while (i < size) {
          g.drawLine(x - i, y - i, x - i, y + i);
          i = i + 1;
        }
        break;
    }
  }

  /**
   * messageId picks the tip from row 0 of dataTable, and drawPromptBox shows it.
   */
  static void showTip(Graphics g) {
    message = dataTable[0][messageId];
    drawPromptBox(g);
  }

  /**
   * Drink prompt (screen 18). State 0 offers a 1000-gold drink or leaving, and state 1 shows the
   * result message. Any key then returns to screen 0, and a shortage also opens the gold offer 5.
   */
  private static void handleDrinkKey(int keyCode) {
    switch (drinkState) {
      case 0:
        switch (keyCode) {
          case 5:
          case 10:
            switch (drinkChoice) {
              case 0:
                if (Chaser.stepTotal >= 1000) {
                  // unitCount 1 means the leader alone with no hero to raise, so nothing is
                  // charged.
                  if (unitCount > 1) {
                    Chaser.spendGold(1000);
                    message = "全体生命上限增加10点";
                    int i = 1;
                    // The same offset indexing as in the rest applies here. Each party member's maxLife
                    // rises by 10, and the 1000 is deducted only when there is at least one
                    // member.
                    for (; i < unitCount; i++) {
                      heroes[i - 1].maxLife = heroes[i - 1].maxLife + 10;
                    }
                  } else {
                    message = "您不会武功喝不了酒。";
                  }
                } else {
                  message = "金币不足";
                }
                drinkState = 1;
                break;
              case 1:
                screenId = 0;
                break;
            }
            break;
          case 1:
            drinkChoice = ResourceLoader.cycleDownFrom(0, 1, drinkChoice);
            break;
          case 2:
            drinkChoice = ResourceLoader.cycleUpFrom(0, 1, drinkChoice);
            break;
          case 6:
            screenId = 0;
            break;
        }
        break;
      case 1:
        if (keyCode != 0) {
          // The result text itself records whether gold was short.
          if (message.indexOf("金币不足") != -1) {
            requestSms(5, 1);
          }
          screenId = 0;
        }
        break;
    }
  }

  private static void drawDrinkPrompt(Graphics g) {
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    switch (drinkState) {
      case 0:
        // SCREEN_HEIGHT - h >> 1 is (SCREEN_HEIGHT - h) >> 1, which centres the panel. The cursor
        // moves 30 px per option.
        int y = SCREEN_HEIGHT - ResourceLoader.menuImages[33].getHeight() >> 1;
        g.drawImage(ResourceLoader.menuImages[33], 88, y, 17);
        g.setColor(16711935);
        g.drawString("客官喝酒不  ？", 88, y + 10, 17);
        g.setColor(41915);
        g.drawString("给我来一坛子", 38, y + 45, 20);
        g.setColor(41915);
        g.drawString("出家人不喝酒", 38, y + 75, 20);
        g.drawImage(ResourceLoader.menuImages[4], 23, y + 50 + drinkChoice * 30, 20);
        break;

      case 1:
        drawPromptBox(g);
        break;
    }
  }

  /**
   * Rest prompt. State 0 asks yes or no, 1 is a black resting screen while updateStats counts, and
   * 2 shows the message.
   */
  private static void drawRestPrompt(Graphics g) {
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    switch (restState) {
      case 0:
        int y = SCREEN_HEIGHT - ResourceLoader.menuImages[33].getHeight() >> 1;
        g.drawImage(ResourceLoader.menuImages[33], 88, y, 17);
        g.setColor(41915);
        g.drawString("是否休息  ？", 88, y + 10, 17);
        g.setColor(41915);
        g.drawString("是", 88, y + 40, 17);
        g.setColor(41915);
        g.drawString("否", 88, y + 70, 17);
        g.drawImage(ResourceLoader.menuImages[4], 68, y + 45 + restChoice * 30, 17);
        break;

      case 1:
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(16777215);
        g.drawString("休息中...", 88, SCREEN_HEIGHT - smallFont.getHeight() >> 1, 17);
        break;

      case 2:
        drawPromptBox(g);
        break;
    }
  }

  /**
   * Rest prompt keys (screen 17). Choosing yes with enough gold pays and starts the timed state 1.
   * In state 2 any key leaves, offers gold on a shortage, and on cell 13 reaches achievement 8 if
   * it is still -1.
   */
  private static void handleRestKey(int key) {
    switch (restState) {
      case 0:
        switch (key) {
          case 1:
            restChoice = ResourceLoader.cycleDownFrom(0, 1, restChoice);
            break;
          case 2:
            restChoice = ResourceLoader.cycleUpFrom(0, 1, restChoice);
            break;
          case 5:
          case 10:
            switch (restChoice) {
              case 0:
                // Resting is charged restCost (2000), not the 1000 the drink costs. With enough
                // funds it goes to the timed state 1, and otherwise straight to the message in
                // state 2.
                if (Chaser.stepTotal >= restCost) {
                  restState = 1;
                  Chaser.spendGold(restCost);
                  message = "第二天";
                } else {
                  message = "金币不足";
                  restState = 2;
                }
                break;
              case 1:
                screenId = 0;
                break;
            }
            break;
          case 6:
            screenId = 0;
            break;
        }
        break;
      case 2:
        if (key != 0) {
          if (message.indexOf("金币不足") != -1) {
            requestSms(5, 1);
          }
          screenId = 0;
          if (MapView.getSelectedCell() == 13 && Achievements.unlocked[8] == -1) {
            Achievements.unlock(8);
          }
        }
        break;
    }
  }

  private static void updateStats() {
    switch (restState) {
      case 1:
        // After the rest delay, restore every party member to full.
        int i = restTimer;
        restTimer = i + 1;
        // The party is restored on the 102nd frame of state 1, once the restTimer value read is
        // above 100.
        if (i > 100) {
          // Index i - 1 means heroes[0] to heroes[unitCount - 2] are affected, so unitCount runs
          // one above the party size. Copying the maxima into current HP and MP is what restores
          // them.
          for (i = 1; i < unitCount; i++) {
            heroes[i - 1].life = heroes[i - 1].maxLife;
            heroes[i - 1].magic = heroes[i - 1].maxMagic;
          }
          restTimer = 0;
          restState = 2;
        }
        break;
    }
  }
  static int menuPage = 0;

  /**
   * Small right-pointing triangle 4 px wide and 8 px tall.
   */
  static void drawCornerMark(Graphics g, int x, int y) {
    g.setColor(12640373);
    g.drawLine(x, y, x, y + 7);
    g.drawLine(x + 1, y + 1, x + 1, y + 6);
    g.drawLine(x + 2, y + 2, x + 2, y + 5);
    g.drawLine(x + 3, y + 3, x + 3, y + 4);
  }

  /**
   * Paired with stopTimer, which adds the whole seconds since this call to
   * ResourceLoader.saveSlot, the play time that enterStage loads from the slot.
   */
  static void startTimer() {
    timerStartTime = System.currentTimeMillis();
  }

  static void stopTimer() {
    endTime = System.currentTimeMillis();
    ResourceLoader.saveSlot += (int) ((endTime - timerStartTime) / 1000L);
  }

  /**
   * Closing effects that begin a transition in drawTransition: 2, 4, 6 and 8 hand over to the
   * opening effects 1, 3, 5 and 7.
   */
  static int[] delays = {2, 4, 6, 8};

  public void onKey(int keyCode) {
    // While busyState is non-zero, all input is ignored. The delay is picked at random from
    // delays, and nextMenuPage names the screen to open next.
    if (busyState == 0) {
      switch (menuPage) {
        default:
          break;
        // Page 0 entries and their targets: 0 the save list (page 2), 1 sound (page 3), 2 contact
        // text (page 5), 3 help (page 4) and 4 exit.
        case 0:
          switch (keyCode) {
            case 1:
              // menuEntry is the selected entry (0 to 4) and cursorIndex the on-screen row (0 to
              // rowCount - 1). The list scrolls only when the cursor row is already pinned at an
              // edge.
              if (menuEntry > 0) {
                menuEntry--;
                if (cursorIndex > 0) {
                  cursorIndex--;
                }
              }
              break;
            case 2:
              if (menuEntry < 4) {
                menuEntry++;
                if (cursorIndex < rowCount - 1) {
                  cursorIndex++;
                }
              }
              break;
            case 5:
              switch (menuEntry) {
                case 0:
                  if (busyState == 0) {
                    // The save list needs the time records before page 2 draws them.
                    ResourceLoader.loadTimeRecord();
                    busyState = delays[ResourceLoader.randomInclusive(0, delays.length - 1)];
                    frameCount = 0;
                    nextMenuPage = 2;
                    selectedSaveSlot = 0;
                    keyHeld = 0;
                  }
                  break;
                case 1:
                  if (busyState == 0) {
                    busyState = delays[ResourceLoader.randomInclusive(0, delays.length - 1)];
                    frameCount = 0;
                    nextMenuPage = 3;
                  }
                  break;
                case 2:
                  if (busyState == 0) {
                    busyState = delays[ResourceLoader.randomInclusive(0, delays.length - 1)];
                    frameCount = 0;
                    nextMenuPage = 5;
                  }
                  break;
                case 3:
                  if (busyState == 0) {
                    busyState = delays[ResourceLoader.randomInclusive(0, delays.length - 1)];
                    frameCount = 0;
                    nextMenuPage = 4;
                    lines = ResourceLoader.splitText(HELP_FORMAT, smallFont, textWidth, '@');
                    // maxPage is the last page index. For example, 12 lines at 5 per page give
                    // pages 0-2, and exactly 10 lines give 0-1.
                    if (lines.length % linesPerPage == 0) {
                      maxPage = lines.length / linesPerPage - 1;
                    } else {
                      maxPage = lines.length / linesPerPage;
                    }
                  }
                  break;
                case 4:
                  MusicPlayer.stopTrack();
                  // -1 ends run's loop, which then quits the MIDlet.
                  currentScene = -1;
                  break;
              }
              break;
          }
          break;
        case 1:
          switch (keyCode) {
            case 5:
              switch (optionIndex) {
                case 0:
                  // Loads the chosen slot; on failure enterStage stays here with keyHeld set.
                  enterStage(selectedSaveSlot);
                  frameTick = 0;
                  break;

                case 1:
                  ResourceLoader.clearTimeRecord(selectedSaveSlot);
                  menuPage = 2;
              }
              break;

            case 1:
              optionIndex = ResourceLoader.cycleDownFrom(0, 1, optionIndex);
              break;

            case 2:
              optionIndex = ResourceLoader.cycleUpFrom(0, 1, optionIndex);
              break;

            case 6:
              menuPage = 2;
              break;
          }
          break;
        case 2:
          if (keyHeld == 0) {
            switch (keyCode) {
              case 5:
                // A used slot opens the load and clear options. An empty slot starts a fade that
                // updateFade, seeing scene 3 and page 2 at full, turns into the story scene 11.
                if (ResourceLoader.timeRecords[selectedSaveSlot * 2] == 1) {
                  menuPage = 1;
                  optionIndex = 0;
                } else {
                  fadeState = FADE_DONE;
                  fadingIn = true;
                }
                break;

              case 1:
                selectedSaveSlot = ResourceLoader.cycleDownFrom(0, 3, selectedSaveSlot);
                break;

              case 2:
                selectedSaveSlot = ResourceLoader.cycleUpFrom(0, 3, selectedSaveSlot);
                break;

              case 6:
                if (busyState == 0) {
                  busyState = delays[ResourceLoader.randomInclusive(0, delays.length - 1)];
                  frameCount = 0;
                  nextMenuPage = 0;
                }
                break;
            }
          } else {
            // After a failed load, keyHeld is 1, so the next key only clears it.
            if (keyCode != 0) {
              keyHeld = 0;
            }
          }
          break;
        case 3:
          switch (keyCode) {
            case 3:
              // Lowering the volume to 0 also turns music off and stops the track.
              MusicPlayer.adjustVolume(-20);
              if (MusicPlayer.volume == 0) {
                MusicPlayer.musicEnabled = false;
                MusicPlayer.stopTrack();
              }
              break;

            case 6:
              if (busyState == 0) {
                busyState = delays[ResourceLoader.randomInclusive(0, delays.length - 1)];
                frameCount = 0;
                nextMenuPage = 0;
              }
              ResourceLoader.selectIndex = 0;
              break;

            case 4:
              // Raising from 0 turns music on and restarts the track at level 0 before the 20 is
              // added.
              if (MusicPlayer.volume == 0) {
                MusicPlayer.musicEnabled = true;
                MusicPlayer.playTrack(-1);
                MusicPlayer.volumeControl.setLevel(0);
                MusicPlayer.volume = 0;
              }
              MusicPlayer.adjustVolume(20);
              break;
          }
          break;
        case 4:
          switch (keyCode) {
            case 6:
              if (busyState == 0) {
                busyState = delays[ResourceLoader.randomInclusive(0, delays.length - 1)];
                frameCount = 0;
                nextMenuPage = 0;
              }
              ResourceLoader.selectIndex = 0;
              break;
            case 1:
            case 3:
              page--;
              if (page < 0) {
                page = 0;
              }
              break;

            case 2:
            case 4:
              page++;
              if (page > maxPage) {
                page = maxPage;
              }
              break;
          }
          break;
        case 5:
          switch (keyCode) {
            case 6:
              busyState = delays[ResourceLoader.randomInclusive(0, delays.length - 1)];
              frameCount = 0;
              nextMenuPage = 0;
              ResourceLoader.selectIndex = 0;
              break;
          }
          break;
      }
    }
    // Counts title-menu frames for the wipe pacing, including frames in which busyState blocks
    // input.
    frameCount += 2;
  }
    final static byte FADE_SLIDE_RIGHT = 7;
    static int menuCursor;
    static int cursorRow;
    static int timer;
    /**
     * Two layers of 15 walkers. Layer 0 holds the map NPCs, which the opening cartoon also uses as
     * actors. Layer 1 holds NPCs whose record id is above 50, which createNpcs loads only when the
     * party has two or more members.
     */
    static NpcWalker[][] cartoons = new NpcWalker[2][15];
    static boolean battleOver;
    static int battleMode;
    static int stageId;
    static int selectedIndex;
    
    static int mapUpdateCount;

    /**
     * 0 before the scripted story fight and 1 after it. updateBossPhase flips it, and
     * enterState(11) picks the text by it.
     */
    static int bossPhase;
    static boolean bossReady;
    static int bossTimer;

    /**
     * Fight positions as x, y pairs, indexed 2i and 2i + 1 by hero; loadFight, the game menu and
     * drawTargetMarker read the same pairs.
     */
    static int[] heroPositions = {
        145, 146, 152, 115, 152, 177
    };
    
    /**
     * Index of the dialogue line being typed by drawTypedText; handleAction also moves it to the
     * page's last line.
     */
    static int idleTimer = 0;

    static int markerValue = 1193046;

  /**
   * Loads a save slot and enters the map. If loadGame fails, keyHeld is set and the title menu
   * stays.
   */
  public static void enterStage(int slot) {
	    if (!ResourceLoader.loadGame(slot)) {
	        keyHeld = 1;
	        return;
	    }
	    for (int i = 0; i < 2; i++) {
	        ResourceLoader.actorImages[i] = null;
	    }
	    // The countdown stays off until dialogue 252 sets dataLoaded again.
	    dataLoaded = false;
	    dataTable = ResourceLoader.readDialogArray();
	    ResourceLoader.equipNames = ResourceLoader.readEquipNames(1);
	    ResourceLoader.readStringArray(2);
	    // Play time continues from the slot's stored seconds.
	    ResourceLoader.saveSlot = ResourceLoader.timeRecords[slot * 2 + 1];
	    menuCursor = 0;
	    cursorRow = 0;
	    pauseTimer = 0;
	    ResourceLoader.loadActorImage(0);
	    players[0].clearState();
	    // Keeps each layer-0 walker's x, y, frame offset and waypoint index, four ints per slot,
	    // so that createNpcs can restore them when pendingRefresh is set.
	    NpcWalker.savedPositions = new int[cartoons[0].length * 4];
	    for (int i = 0; i < cartoons[0].length; i++) {
	        NpcWalker.savedPositions[i * 4] = cartoons[0][i].x;
	        NpcWalker.savedPositions[i * 4 + 1] = cartoons[0][i].y;
	        NpcWalker.savedPositions[i * 4 + 2] = cartoons[0][i].frameOffset;
	        NpcWalker.savedPositions[i * 4 + 3] = cartoons[0][i].waypointIndex;
	    }
	    // Levels 1, 7, 13, ... start with screenId 0 and all others with 1. This class draws
	    // and updates both values alike.
	    if ((MapView.getSelectedCell() - 1) % 6 == 0) {
	        screenId = 0;
	    } else {
	        screenId = 1;
	    }
	    switchScene(4);
	}

    /**
     * Paints the map scene by screenId. Most screens draw the map through renderFrame and lay
     * their panel over it; 4 (credits), 5 (failure image) and 7 (cutscene) replace the map.
     * drawTransition goes last, over everything.
     */
    public void drawScene(Graphics g) {
    	switch (screenId) {
		case 5:
			paintBlank(g);
			break;
		case 17:
			renderFrame(g);
			drawRestPrompt(g);
			break;
		case 9:
			renderFrame(g);
			break;
		case 2:
			renderFrame(g);
			Effects.drawGameMenu(g);
			break;
		case 13:
			renderFrame(g);
			break;
		case 0:
		case 1:
		case 10:
		case 12:
			renderFrame(g);
			break;
		case 16:
			renderFrame(g);
			QuestManager.drawTaskBanner(g);
			break;
		case 3:
			renderFrame(g);
			Effects.drawShop(g);
			break;
		case 7:
			Cutscene.drawCutscene(g);
			break;
		case 18:
			renderFrame(g);
			drawDrinkPrompt(g);
			break;
		case 19:
			renderFrame(g);
			drawPromptBox(g);
			break;
		case 6:
		case 11:
			renderFrame(g);
			paintDialogue(g);
			break;
		case 4:
			drawCredits(g);
			break;
		case 15:
			renderFrame(g);
			showTip(g);
		}
        drawTransition(g);
    }

    /**
     * Builds the box from the top and bottom 15 px of transImages[1], meeting at y 104, and
     * centres message inside it.
     */
    private static void drawPromptBox(Graphics g) {
        int[] box = new int[4];
        box[0] = 0;
        box[1] = 0;
        box[2] = ResourceLoader.transImages[1].getWidth();
        box[3] = 15;

        ResourceLoader.drawImageClipped(g, box[0], box[1], box[2], box[3],
            (SCREEN_WIDTH - box[2]) >> 1, 104 - box[3],
            ResourceLoader.transImages[1]);

        ResourceLoader.drawImageClipped(g, box[0],
            ResourceLoader.transImages[1].getHeight() - box[3],
            box[2], box[3], (SCREEN_WIDTH - box[2]) >> 1, 104,
            ResourceLoader.transImages[1]);

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        g.setColor(16773120);
        g.drawString(message, 88,
            (SCREEN_HEIGHT - smallFont.getHeight() + 4) >> 1,
            Graphics.HCENTER | Graphics.TOP);
    }

    static String[] creditLines;
    static int scrollY;

    /**
     * creditLines rise with scrollY, which updateCreditScroll advances, and the clip keeps them
     * between y 50 and 178.
     */
    private void drawCredits(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        g.drawImage(ResourceLoader.winImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 50, SCREEN_WIDTH, 128);

        for (int i = 0; i < creditLines.length; i++) {
            drawShadowText(g, creditLines[i], 10, SCREEN_HEIGHT - scrollY + i * smallFont.getHeight(), 16777215, 20);
        }
    }
    
    
    /**
     * Full-screen ARGB buffer of black at alpha fadeAlpha. Fade states 9 and 10 rebuild it on
     * every paint.
     */
    static int[] buildFadeBuffer() {
        int[] pixels = new int[(SCREEN_WIDTH * SCREEN_HEIGHT)];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = fadeAlpha << 24 | 0;
        }
        return pixels;
    }

    // Draws the running screen transition; when a closing effect completes it applies
    // the pending result and switches to the matching opening effect.
    private final void drawTransition(Graphics g) {
        // frameCount advances in updateGame only while fadeState is 0: by 2 per update, or by 10
        // while screenId is 2. It alone paces the band and column effects, and it is reset to
        // 0 whenever a closing effect hands over to its opening one.
        int wipeProgress = frameCount;
        int singleStep = 1;
        int bandCount = 9;
        int columnCount = 8;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        // Even states 2, 4, 6, 8 and 10 close the screen. When they complete, they apply the
        // pending change (victory rewards, a stage retry, or menuPage = nextMenuPage) and switch
        // to the odd state below, which opens the screen again and ends at 0. States 66 and 88
        // mark a defeat or a victory and pick a random closing state.
        switch (busyState) {
            case 1: {
                // Opening wipe: nine bands 24 px apart, each shrinking as wipeProgress grows. Within
                // one frame the step alternates 1, 2, 1, ... so the bands clear in a ripple. The
                // nine steps add 13, so the effect ends once frameCount reaches 37 (37 + 13 = 50).
                int bandY = (bandCount - 1) * 24;
                for (int row = 0; row < bandCount; row++) {
                    g.fillRect(0, bandY + wipeProgress - 20, SCREEN_WIDTH, 38 - wipeProgress);
                    wipeProgress += (singleStep != 0) ? 1 : 2;
                    singleStep = (singleStep == 0) ? 1 : 0;
                    if (wipeProgress < 0) {
                        wipeProgress = 0;
                    }
                    bandY -= 24;
                }
                if (wipeProgress >= 50) {
                    busyState = 0;
                }
                break;
            }
            case 2: {
                // Closing bands, 24 px apart from the top. Each band is as tall as frameCount
                // minus the steps used so far, so the top band leads. The value after nine bands
                // is frameCount - 13, and its reaching 24 (frameCount 37) counts as covered.
                int bandY = 0;
                for (int row = 0; row < bandCount; row++) {
                    g.fillRect(0, bandY, SCREEN_WIDTH, wipeProgress);
                    wipeProgress -= (singleStep != 0) ? 1 : 2;
                    singleStep = (singleStep == 0) ? 1 : 0;
                    if (wipeProgress < 0) {
                        wipeProgress = 0;
                    }
                    bandY += 24;
                }
                if (wipeProgress >= 24) {
                    if (victoryFlag) {
                        applyStageRewards();
                    } else if (failFlag) {
                        retryStage();
                    } else {
                        menuPage = nextMenuPage;
                    }
                    busyState = 1;
                    frameCount = 0;
                    ResourceLoader.selectIndex = 0;
                }
                break;
            }
            case 3: {
                // Opening columns, 22 px apart from the right. Eight steps add 1+2+1+2+1+2+1+2 =
                // 12, so the effect ends once frameCount reaches 38.
                int columnX = (columnCount - 1) * 22;
                for (int col = 0; col < columnCount; col++) {
                    g.fillRect(columnX + wipeProgress - 10, 0, 30 - wipeProgress, SCREEN_HEIGHT);
                    wipeProgress += (singleStep != 0) ? 1 : 2;
                    singleStep = (singleStep == 0) ? 1 : 0;
                    if (wipeProgress < 0) {
                        wipeProgress = 0;
                    }
                    columnX -= 22;
                }
                if (wipeProgress >= 50) {
                    busyState = 0;
                }
                break;
            }
            case 4: {
                // Closing columns from the left. The value after eight columns is frameCount - 12,
                // so the screen counts as covered at frameCount 34, when it reaches 22.
                int columnX = 0;
                for (int col = 0; col < columnCount; col++) {
                    g.fillRect(columnX, 0, wipeProgress, SCREEN_HEIGHT);
                    wipeProgress -= (singleStep != 0) ? 1 : 2;
                    singleStep = (singleStep == 0) ? 1 : 0;
                    if (wipeProgress < 0) {
                        wipeProgress = 0;
                    }
                    columnX += 22;
                }
                if (wipeProgress >= 22) {
                    if (victoryFlag) {
                        applyStageRewards();
                    } else if (failFlag) {
                        retryStage();
                    } else {
                        menuPage = nextMenuPage;
                    }
                    busyState = 3;
                    frameCount = 0;
                    ResourceLoader.selectIndex = 0;
                }
                break;
            }
            case 5:
                // A grid of 12 by 14 cells 16 px apart covers the screen. Each cell holds a square
                // effectProgress px wide, centred in the cell, that shrinks by 2 per paint here to
                // 0.
                effectProgress -= 2;
                if (effectProgress <= 0) {
                    effectProgress = 0;
                    busyState = 0;
                }
                for (int col = 0; col <= 11; col++) {
                    for (int row = 0; row <= 13; row++) {
                        g.fillRect(16 * col + (8 - (effectProgress >> 1)),
                            16 * row + (8 - (effectProgress >> 1)),
                            effectProgress, effectProgress);
                    }
                }
                break;
            case 6:
                // Closing squares grow by 2 per paint up to 20, wider than a 16 px cell, so
                // neighbours overlap and the screen is covered after 11 paints.
                effectProgress += 2;
                if (effectProgress > 20) {
                    effectProgress = 20;
                    if (victoryFlag) {
                        applyStageRewards();
                    } else if (failFlag) {
                        retryStage();
                    } else {
                        menuPage = nextMenuPage;
                    }
                    busyState = 5;
                    ResourceLoader.selectIndex = 0;
                }
                for (int col = 0; col <= 11; col++) {
                    for (int row = 0; row <= 13; row++) {
                        g.fillRect(16 * col + (8 - (effectProgress >> 1)),
                            16 * row + (8 - (effectProgress >> 1)),
                            effectProgress, effectProgress);
                    }
                }
                break;
            case 7: {
                // Opening circle: diameter 352, centred and larger than the screen diagonal, whose
                // arc shrinks by 18 degrees per paint from 360 to 0.
                int size = 352;
                effectProgress -= 18;
                g.fillArc(SCREEN_WIDTH - size >> 1, SCREEN_HEIGHT - size >> 1, size, size, 0,
                    effectProgress);
                if (effectProgress <= 0) {
                    effectProgress = 0;
                    busyState = 0;
                }
                break;
            }
            case 8: {
                // Closing circle: the arc grows clockwise (negative angle) by 18 degrees per paint
                // and passes 360 on the 21st paint.
                int size = 352;
                effectProgress += 18;
                g.fillArc(SCREEN_WIDTH - size >> 1, SCREEN_HEIGHT - size >> 1, size, size, 0,
                    -effectProgress);
                if (effectProgress > 360) {
                    effectProgress = 360;
                    if (victoryFlag) {
                        applyStageRewards();
                    } else if (failFlag) {
                        retryStage();
                    } else {
                        menuPage = nextMenuPage;
                    }
                    busyState = 7;
                    ResourceLoader.selectIndex = 0;
                }
                break;
            }
            case 9:
                // Opening fade: alpha falls by 25 per paint from 255 and reaches 0 after 11
                // paints.
                fadeAlpha -= 25;
                if (fadeAlpha <= 0) {
                    fadeAlpha = 0;
                    busyState = 0;
                }
                g.drawRGB(buildFadeBuffer(), 0, SCREEN_WIDTH, 0,
                    0, SCREEN_WIDTH, SCREEN_HEIGHT, true);
                break;
            case 10:
                // Closing fade: alpha rises by 25 per paint. Above 255 it is clamped, the change
                // is applied and the opening fade begins.
                fadeAlpha += 25;
                if (fadeAlpha > 255) {
                    fadeAlpha = 255;
                    if (victoryFlag) {
                        applyStageRewards();
                    } else if (failFlag) {
                        retryStage();
                    } else {
                        menuPage = nextMenuPage;
                    }
                    busyState = 9;
                    ResourceLoader.selectIndex = 0;
                }
                if (fadeAlpha == 255) {
                    g.setColor(0);
                    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }
                g.drawRGB(buildFadeBuffer(), 0, SCREEN_WIDTH, 0,
                    0, SCREEN_WIDTH, SCREEN_HEIGHT, true);
                break;
            case 66:
                // failFlag makes the completion of the closing effect call retryStage; state 88
                // does the same with victoryFlag and applyStageRewards.
                failFlag = true;
                // start a random closing effect
                busyState = delays[ResourceLoader.randomInclusive(0,
                    delays.length - 1)];
                break;
            case 88:
                victoryFlag = true;
                busyState = delays[ResourceLoader.randomInclusive(0,
                    delays.length - 1)];
                break;
        }
    }

    /**
     * Whether the countdown runs and is drawn. Dialogue 252 sets it and enterStage clears it.
     */
    static boolean dataLoaded;

    /**
     * Runs when a closing transition completes after a victory. It drops the fight images, reloads
     * the NPC images, and returns to map screen 1 with track 4 and fresh counters.
     */
    static void applyStageRewards() {
        battleOver = false;
        ResourceLoader.clearFightImages();
        ResourceLoader.loadNpcImages();

        screenId = 1;
        currentScene = 4;
        MusicPlayer.playTrack(4);
        frameCount = 0;
        timer = 0;
        victoryFlag = false;
        // Each bonus needs its exact stage and level pair and fires only while its
        // Achievements.unlocks entry is still -1. Some bonuses also move the party to fixed world
        // positions.
        // Members a smaller party doesn't have are skipped.
        if (stageId == 25 && MapView.getSelectedCell() == 12 && Achievements.unlocked[5] == -1) {
            Achievements.unlock(5);
        }
        if (stageId == 21 && MapView.getSelectedCell() == 18 &&
            Achievements.unlocked[10] == -1) {
            Achievements.unlock(10);

            players[0].x = 224;
            players[0].y = 154;
            players[1].x = 184;
            players[1].y = 144;

            if (players.length > 2) {
                players[2].x = 264;
                players[2].y = 144;
            }

        }
        
        if (stageId == 26 && MapView.getSelectedCell() == 24 &&
            Achievements.unlocked[13] == -1) {
            Achievements.unlock(13);
        }
        if (stageId == 23 && MapView.getSelectedCell() == 30 &&
            Achievements.unlocked[17] == -1) {
            Achievements.unlock(17);
        }

        if (stageId == 24 && MapView.getSelectedCell() == 36 &&
            Achievements.unlocked[20] == -1) {
            Achievements.unlock(20);
            players[0].x = 235;
            players[0].y = 270;
            players[1].x = 235;
            players[1].y = 230;
            if (players.length > 2) {
                players[2].x = 195;
                players[2].y = 250;
            }
            if (players.length > 3) {
                players[3].x = 275;
                players[3].y = 250;
            }

        }
        if (stageId == 22 && MapView.getSelectedCell() == 41 &&
            Achievements.unlocked[23] == -1) {
            Achievements.unlock(23);
            players[0].x = 197;
            players[0].y = 195;
            players[1].x = 197;
            players[1].y = 155;
            if (players.length > 2) {
                players[2].x = 157;
                players[2].y = 175;
            }
            if (players.length > 3) {
                players[3].x = 237;
                players[3].y = 175;
            }
        }

        if (stageId == 20 && MapView.getSelectedCell() == 48 &&
            Achievements.unlocked[26] == -1) {
            Achievements.unlock(26);
        }

        if (stageId == 27 && MapView.getSelectedCell() == 56 &&
            Achievements.unlocked[29] == -1) {
            Achievements.unlock(29);
            players[0].x = 122;
            players[0].y = 193;
            players[1].x = 122;
            players[1].y = 153;
            if (players.length > 2) {
                players[2].x = 82;
                players[2].y = 173;
            }
            if (players.length > 3) {
                players[3].x = 162;
                players[3].y = 173;
            }
            // The camera follows the leader's new spot and the map view is rebuilt for it.
            MapView.cameraX = players[0].x - 88;

            MapView.cameraY = players[0].y - 104;
            MapView.initMapView();
        }
        
    }

    /**
     * Runs when a closing transition completes after a defeat. Heroes in state 8 come back with 1
     * life, and the layer-1 walker at selectedIndex is made alive again in state 2 before map
     * screen 1 returns.
     */
    static void retryStage() {
        reviveDeadHeroes();

        ResourceLoader.clearFightImages();
        ResourceLoader.loadNpcImages();
        battleOver = false;
        cartoons[1][selectedIndex].alive = true;
        cartoons[1][selectedIndex].setState( (byte) 2);
        setScreen(1);
        currentScene = 4;
        // currentScene is 4 at this point, so track 4 plays, as in applyStageRewards.
        MusicPlayer.playTrack(currentScene);
        frameCount = 0;
        failFlag = false;
    }

    /**
     * Per-frame map logic by screenId. Screens with no case here, such as the shop, the game menu
     * and the prompts, only run their key handlers.
     */
    public void updateGame() {
        switch (screenId) {
            case 0:
            case 1:
            case 10:
            case 12:
            case 13:
            case 16:
                updateMap();
                break;
            case 17:
                updateStats();
                break;
            case 4:
                updateCreditScroll();
                break;
            // The failure screen waits for the fade that a key starts to reach full (state 2),
            // then returns to the title with cell 0 and track 3.
            case 5:
                if (fadeState == 2) {
                    switchScene(3);
                    menuPage = 0;
                    ResourceLoader.cachedResource = null;
                    
                    MapView.setSelectedCell(0);
                    System.gc();
                    MusicPlayer.playTrack(3);
                }
                break;
            case 6:
            case 11:
                updateSlots();
                break;
            case 7:
                Cutscene.updateCutscene();
                break;
        }
        if (fadeState == 0) {
            if (screenId == 2) {
                frameCount += 10;
            } else {
                frameCount += 2;
            }
        }
        mapUpdateCount++;
    }

    /**
     * On dialogue screens 6 and 11, NPCs keep animating in place without walking.
     */
    void updateSlots() {
        for (int i = 0; i < cartoons[0].length; i++) {
            if (cartoons[0][i].alive) {
                if (screenId == 10) {
                    cartoons[0][i].tickFrame();
                } else {
                    cartoons[0][i].tickFrame();
                }
            }
            if (cartoons[1][i].alive) {
                cartoons[1][i].tickFrame();
            }
        }
    }

    /**
     * Returns to the title once the credits have passed: the font height times the line count plus
     * 220 frames at one pixel per frame.
     */
    private void updateCreditScroll() {
        scrollY++;
        if (scrollY >= creditLines.length * smallFont.getHeight() + 220) {
            switchScene(3);
            menuPage = 0;
            MusicPlayer.playTrack(3);
        }
    }
    
    /**
     * Map-scene input by screenId; code is the held key, passed on to onKey(int, int). Several
     * cases call keyReleased, which clears the held slot so the key does not stay held into the
     * next screen.
     */
    public void handleKeyPress(int key, int code) {
        switch (screenId) {
            case 2:
                Effects.handleKey(key);
                break;
            case 3:
                Effects.handleShopKey(key);
                keyReleased(key);
                break;
            case 5:
                if (key != 0 && fadeState == 0) {
                    fadeState = 1;
                    fadingIn = true;
                }
                break;
            case 13:
                // A key first dismisses the coin display. Otherwise a pending quest change opens
                // screen 10.
                if (key != 0) {
                    if (Trap.showCoins) {
                        screenId = 1;
                        currentScene = 4;
                        Trap.showCoins = false;
                        break;
                    }
                    if (QuestManager.getDirty()) {
                        QuestManager.setDirty(false);
                        setScreen(10);
                    }
                }
                break;
            case 19:
                switch (key) {
                    case 0:
                        break;
                    default:
                        screenId = 1;
                        break;
                }
                keyReleased(key);
                break;
            case 0:
            case 1:
                // On cell 1 before achievement 0, map keys are ignored; checkStageUnlocks sets it
                // once loading is done.
                if (MapView.getSelectedCell() == 1 && Achievements.unlocked[0] ==
                    -1) {
                    return;
                }
                onKey(key, code);
                break;
            case 6:
            case 11:
                handleAction(key);
                keyReleased(key);
                break;
            case 7:
                Cutscene.handleCutsceneKey(key);
                keyReleased(key);
                break;
            case 16:
                if (key == 5) {
                    setScreen(0);
                }
                keyReleased(key);
                break;
            case 17:
                handleRestKey(key);
                keyReleased(key);
                break;
            case 18:
                handleDrinkKey(key);
                keyReleased(key);
                break;
            case 15:
                if (key != 0) {
                    setScreen(10);
                }
                keyReleased(key);
                break;
            case 9:
                if (key == 7) {
                    setScreen(1);
                }
                break;
        }
    }

    public void onIdle2() {
    }

    /**
     * Resets saved progress and spawns the leader. It creates the three heroes with starting
     * stats, starting play time and the quest tables, and reads the fight data.
     */
    void startNewGame() {
        resetGameData();
        players[0].spawn(35, 100, 2, 100);
        // Arguments follow the order of onKey's call: id, slot, x, y, level, turnTimer, life,
        // maxLife, magic, maxMagic, rage, attack, defense, gaugeStep, evasion, critRate, accuracy.
        // For example, hero 0 starts at level 1 with 150 life and 100 magic.
        heroes[0].init(31, 0,
            heroPositions[0], heroPositions[1],
            1, 0, 150, 150, 100, 100,
            0, 10, 0, 8, 20, 2, 20);

        heroes[1].init(32, 0,
            heroPositions[2], heroPositions[3],
            5, 0, 250, 250, 120, 120,
            0, 15, 0, 5, 10, 1, 10);

        heroes[2].init(33, 0,
            heroPositions[4], heroPositions[5],
            10, 0, 300, 300, 200, 200,
            0, 20, 0, 6, 10, 1, 10);
        Chaser.initState();
        ResourceLoader.waypointActive[0] = 1;
        engine.readSkipFile();
        engine.readRoleFile();
        engine.readActorFrames();
        engine.readEffectFile();
        // battleMode is the number of enemies in a fight, and the fight loops run i < battleMode.
        battleMode = 1;
        stageId = 50;
        MapView.level = 6;

    }

    /**
     * Starts play time from zero and replaces the trap, save, item and quest tables with empty
     * ones of fixed sizes; quest 0 becomes current with progress 0.
     */
    static void resetGameData() {
        startTimer();
        ResourceLoader.saveSlot = 0;
        Trap.TRAP_TABLE = new int[7][5];
        Trap.SAVE_TABLE = new short[26][6];
        Trap.saveCount = 0;
        Trap.ITEM_STATE = new short[104];
        QuestManager.questStates = null;
        QuestManager.questStates = new byte[19];
        QuestManager.setCurrentQuest(0);
        QuestManager.setProgress(0);

        for (int index = 0; index < 2; index++)
            ResourceLoader.actorImages[index] = null;

    }

    /**
     * Resets achievements, frees fight and menu images, and reloads the map scene on screen 0
     * through the loading transition.
     */
    static void returnToTitle() {
        Achievements.reset();
        ResourceLoader.clearFightImages();
        ResourceLoader.clearMenuImages();

        screenId = 0;
        switchScene(4);
    }

    void drawIntro(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        Effects.frameCounter++;

        g.drawImage(ResourceLoader.menuPanels[0], 0, 0, 20);

        // The second panel shows for 8 frames out of every 16.
        if (Effects.framePhase(16) < 8) {
            g.drawImage(ResourceLoader.menuPanels[1], 88, 178, 17);
        }

    }
    
    
    /**
     * Sound question screen: a centred image, with the two halves of musicImages[1] as the left
     * and right soft-key labels. toggleSound reads the answer.
     */
    public void drawSoundPrompt(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // SCREEN_HEIGHT - h >> 1 parses as (SCREEN_HEIGHT - h) >> 1, centring the image vertically.
        g.drawImage(ResourceLoader.musicImages[0], SCREEN_WIDTH >> 1,
            SCREEN_HEIGHT - ResourceLoader.musicImages[0].getHeight() >> 1,
            Graphics.HCENTER | Graphics.TOP);
        ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.musicImages[1].getWidth() / 2,
            ResourceLoader.musicImages[1].getHeight(), 2,
            SCREEN_HEIGHT - ResourceLoader.musicImages[1].getHeight() - 2,
            ResourceLoader.musicImages[1]);
        ResourceLoader.drawImageClipped(g, ResourceLoader.musicImages[1].getWidth() / 2, 0,
            ResourceLoader.musicImages[1].getWidth() / 2,
            ResourceLoader.musicImages[1].getHeight(),
            SCREEN_WIDTH - ResourceLoader.musicImages[1].getWidth() / 2 - 2,
            SCREEN_HEIGHT - ResourceLoader.musicImages[1].getHeight() - 2,
            ResourceLoader.musicImages[1]);
    }
    

    static int menuSelection;
    /**
     * Three fixed items 40 px apart from y 50 under a title. handleMenuChoice moves menuSelection.
     */
    void drawMainMenu(Graphics g) {
        int itemSpacing = 40;
        int menuTop = 50;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        Effects.frameCounter++;
        g.drawImage(ResourceLoader.backImage, SCREEN_WIDTH >> 1,
            SCREEN_HEIGHT >> 1,
            Graphics.HCENTER | Graphics.VCENTER);

        ResourceLoader.drawImageClipped(g, 0,
            ResourceLoader.digitImages[1].getHeight() / 2,
            ResourceLoader.digitImages[1].getWidth(),
            ResourceLoader.digitImages[1].getHeight() / 2,
            (SCREEN_WIDTH - ResourceLoader.digitImages[1].getWidth()) / 2, 0,
            ResourceLoader.digitImages[1]);
        g.drawImage(ResourceLoader.levelImages[1], 88, 3, Graphics.HCENTER | Graphics.TOP);

        for (int index = 0; index < 3; index++) {
            g.drawImage(ResourceLoader.levelImages[0], SCREEN_WIDTH >> 1,
                menuTop + index * itemSpacing,
                Graphics.HCENTER | Graphics.TOP);

            // levelImages[2] is cut into six equal rows. Rows 0-2 are the item labels; rows 3-5
            // are drawn over the selected item when framePhase(10) is below 5, which makes it
            // flash.
            ResourceLoader.drawImageClipped(g, 0,
                index * ResourceLoader.levelImages[2].getHeight() / 6,
                ResourceLoader.levelImages[2].getWidth(),
                ResourceLoader.levelImages[2].getHeight() / 6,
                (SCREEN_WIDTH - ResourceLoader.levelImages[2].getWidth()) >> 1,
                menuTop + 4 + index * itemSpacing,
                ResourceLoader.levelImages[2]);

            if (menuSelection == index && Effects.framePhase(10) < 5) {
                ResourceLoader.drawImageClipped(g, 0,
                    (3 + menuSelection) * ResourceLoader.levelImages[2].getHeight() /
                    6,
                    ResourceLoader.levelImages[2].getWidth(),
                    ResourceLoader.levelImages[2].getHeight() / 6,
                    (SCREEN_WIDTH - ResourceLoader.levelImages[2].getWidth()) >> 1,
                    menuTop + 4 + menuSelection * itemSpacing,
                    ResourceLoader.levelImages[2]);
            }
        }

        paintCornerButtons(g, 0);
    }

    public void onShow() {
    }

    /**
     * Either answer goes on to the opening cartoon (scene 10). Yes also turns music on at volume
     * 60.
     */
    public void toggleSound(int key) {
        switch (key) {
            case 5:
                MusicPlayer.musicEnabled = true;
                MusicPlayer.volume = 60;

                MusicPlayer.playTrack(-1);
                switchScene(10);
                break;
            case 6:
                MusicPlayer.musicEnabled = false;
                MusicPlayer.volume = 0;

                switchScene(10);
                break;
        }
    }

    /**
     * Up and down cycle menuSelection through 0-2. Confirm goes to the story scene 11 whatever the
     * selection, and the right soft key returns to the title.
     */
    void handleMenuChoice(int key) {
        switch (key) {
            case 1:
                menuSelection = ResourceLoader.cycleDownFrom(0, 2, menuSelection);
                break;
            case 2:
                menuSelection = ResourceLoader.cycleUpFrom(0, 2, menuSelection);
                break;
            case 5:
                switchScene(11);
                break;
            case 6:
                menuSelection = 0;
                switchScene(3);
                break;
        }
    }

    /**
     * Called with each key of scene 11 but never reads it. After 60 frames, counted by updateLogic
     * in bossTimer, phase 0 sets up the scripted fight and enters it, and phase 1 goes to the
     * prologue scene 9.
     */
    void updateBossPhase(int mode) {
        if (bossTimer >= 60) {
            bossReady = true;
            bossTimer = 0;
            int loadStep = 0;
            // loadStep rises after each load step, so the printed value names the last step that
            // finished before an exception.
            try {
                if (bossReady && bossPhase == 0) {
                    bossReady = false;
                    bossPhase = 1;

                    battleMode = 1;
                    stageId = 27;
                    MapView.level = 10;
                    ResourceLoader.readIndexArrays(1);
                    loadStep = 1;
                    ResourceLoader.readStringArray(2);
                    loadStep = 2;
                    ResourceLoader.equipNames = ResourceLoader.readEquipNames(1);
                    loadStep = 3;
                    engine.readActorFrames();
                    loadStep = 4;
                    engine.readRoleFile();
                    loadStep = 5;
                    engine.readEffectFile();
                    loadStep = 6;
                    // A party size of 4 gives the fight all three heroes (unitCount - 1), each
                    // with 9999 life and 1000 magic.
                    unitCount = 4;
                    heroes[0].init(31, 0, heroPositions[0],
                        heroPositions[1], 60, 0, 9999, 9999, 1000, 1000,
                        100, 200, 0, 10, 300, 45, 150);
                    loadStep = 7;
                    heroes[1].init(32, 1, heroPositions[2],
                        heroPositions[3], 60, 0, 9999, 9999, 1000, 1000,
                        100, 250, 0, 7, 3, 40, 100);

                    heroes[2].init(33, 2, heroPositions[4],
                        heroPositions[5], 100, 0, 9999, 9999, 1000, 1000,
                        100, 150, 0, 8, 8, 35, 180);
                    loadStep = 8;

                    switchScene(5);
                    System.gc();

                } else if (bossReady && bossPhase == 1) {
                    bossPhase = 0;
                    bossReady = false;

                    switchScene(9);
                    System.gc();
                }
            } catch (Exception e) {
                System.out.println("open FIght error " + e + "   bug   === " +
                    loadStep);
            }
        }
    }
    // 战斗结局
    static int outcome;
    //剩余奖励？
    static int rewardTimer;
    //奖励为准状态
    static boolean rewardPending;
    //队友链接
    static byte[] heroLinks = new byte[3];
    /**
     * 特殊状态
     */
    static boolean specialFlag;
    /**
     * 商品数量
     */
    static int goodsCount;
    /**
     * 商品数组
     */
    static int[] goodsSlots = new int[20];
    /**
     * 渐影颜色数组
     */
    static int[] fadeColors;
    /**
     * 渐影层次
     */
    static int fadeLevel = 0; // 默认无隐现
    /**
     * 渐暗
     */
    static boolean fadingOut; // 不需要渐影
    /**
     * 菜单数
     */
    static int menuSize = 5;

    /**
     * Paints the fight by battleState. bug records the last step reached, for the error message.
     * Popups and the transition are drawn on top in every state.
     */
    void drawGameFight(Graphics g) {
        int bug = 0;
        try {
            switch (battleState) {
                case 0: //战斗循环状态
                case 10:
                    drawBattle(g);
                    drawEffects(g);
                    break;
                case 1://地图显示状态
                case 7://转到关卡状态
                    if (!ResourceLoader.loading) {
                        bug = 1;
                        drawField(g);
                        bug = 2;
                        drawEffects(g);
                        paintFade(g);
                    }

                    bug = 3;
                    break;
                case 3:  //战斗菜单状态
                case 11:
                    bug = 4;
                    drawMenu(g); // 菜单显示状态
                    break;
                case 4:
                    bug = 5;
                    drawSelection(g);
                    drawEffects(g);
                    break;
                case 5: //战斗物品选择
                    drawGoodsMenu(g);
                    break;
                case 6: //战斗奖励显示状态
                    drawField(g);
                    drawEffects(g);
                    paintVictory(g);
                    break;
                case 8: //脱逃返回的状态
                    drawEscapeResult(g);
                    break;
                case 9://游戏玩家选择
                    drawTargetMarker(g);
                    break;
                case 12://物品目标选择
                    drawTargetMarker(g);
                    break;
                default:
                    break;
            }
            //绘制弹出信息效果
            drawDialogs(g);
            //绘制渐淡效果
            drawTransition(g);
        } catch (Exception e) {
            System.out.println(" drawGameFight er : " + e + " bug :" + bug);
        }

    }


    /**
     * outcome 0 means the escape worked; anything else means it failed.
     */
    public void drawEscapeResult(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(ResourceLoader.menuImages[14], 88, 104, 3);
        g.setColor(0xff0000);
        if (outcome == 0) {
            g.drawString("\u8131\u8eab\u6210\u529f", 88, 95, 17);
        } else {
            g.drawString("\u9003\u8dd1\u5931\u8d25", 88, 95, 17);
        }
    }

    /**
     * Reward lines appear as rewardTimer passes 6, 12 and 18, 37 px apart. With outcome 1 it
     * instead lists the heroes still alive whose level rose during the fight.
     */
    void paintVictory(Graphics g) {
        int start_y = (SCREEN_HEIGHT - ResourceLoader.fightMenuImages[8].getHeight()) >> 1;
        int dy = 37;

        drawEntities(g);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(ResourceLoader.fightMenuImages[8], 88, start_y, 17);
        g.setColor(0xFED975);
        g.drawString("\u6218\u6597\u80dc\u5229", 88, 4, 17);
        g.setColor(0x71AE);
        if (outcome == 0) {
            if (rewardTimer > 6) {
                g.drawString("\u7ecf\u9a8c+" + ResourceLoader.expPool, 88, start_y + 12, 17);
            }
            if (rewardTimer > 12) {
                g.drawString("\u91d1\u5e01+" + ResourceLoader.goldPool, 88, start_y + 12 + dy, 17);
            }
            if (rewardTimer > 18) {
                if (ResourceLoader.rewardItem != -1) {
                    g.drawString(ResourceLoader.equipNames[ResourceLoader.rewardItem], 88, start_y + 12 + (2 * dy), 17);
                } else {
                    g.drawString("\u7269\u54c1\u65e0", 88, start_y + 12 + (2 * dy), 17);
                }
            }
        } else if (outcome == 1) {
            if (heroes[0].getStartLevel() < heroes[0].level && heroes[0].alive) {
                g.drawString("\u5b59\u609f\u7a7a\u5347\u81f3" + (heroes[0].level) + "\u7ea7", 88, start_y + 12, 17);
            }
            if (heroes[1].getStartLevel() < heroes[1].level && heroes[1].alive) {
                g.drawString("\u732a\u516b\u6212\u5347\u81f3" + (heroes[1].level) + "\u7ea7", 88, start_y + 12 + dy, 17);
            }
            if (heroes[2].getStartLevel() < heroes[2].level && heroes[2].alive) {
                g.drawString("\u6c99\u548c\u5c1a\u5347\u81f3" + (heroes[2].level) + "\u7ea7", 88, start_y + 12 + 2 * dy, 17);
            }
        }
    }

    void paintBlank(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(ResourceLoader.failImage, 81, 88, 3);
    }

    /**
     * Moves fadeLevel by 15 per frame between 0 and 255, so a full fade takes 17 frames. When a
     * fade-out ends, timer is reset and the current quest's condition is checked, if a quest
     * remains.
     */
    void updateFade() {
        if (fadeState > 0) {
            if (fadingIn) {
                fadeLevel += 15;
                if (fadeLevel >= 255) {
                    fadeLevel = 255;
                    if (fadeState != FADE_DONE) {
                        fadeState = 2;
                    }
                    if (fadeState == FADE_DONE) {
                        fadingIn = false;
                        fadingOut = true;
                        // The fade from an empty save slot and the fade after the stage 27 fight
                        // on cell 0 both lead to the story scene 11.
                        if (currentScene == 3 &&
                                menuPage == 2) {
                            System.gc();
                            switchScene(11);
                        }
                        if (stageId == 27 && MapView.getSelectedCell() == 0) {
                            System.gc();
                            switchScene(11);
                        }
                    }
                }
            }
            if (fadingOut) {
                fadeLevel -= 15;
                if (fadeLevel <= 0) {
                    fadeLevel = 0;
                    fadingOut = false;
                    timer = 0;
                    fadeState = 0;
                    if (QuestManager.getCurrentQuest() < QuestManager.questStates.length) {
                        QuestManager.checkCondition(QuestManager.getCurrentQuest(), -1);
                    }
                }
            }

            // Rebuilt on every frame of any fade, one int per screen pixel.
            fadeColors = createPixelBuffer(SCREEN_WIDTH, SCREEN_HEIGHT, fadeLevel); // 填充池
        }
    }

    /**
     * Per-frame fight logic by battleState. Afterwards frameCount advances by 4 in state 0, 2 in
     * state 6 and 1 otherwise, and the bubbles and popups advance.
     */
    static void updateFight() {
        switch (battleState) {
            case 0: // 战斗循环菜单状态
                updateAll();
                break;
            case 1: // 关卡探索状态
                // State 1 is the running timeline. Each idle hero's gauge advances, and the first
                // hero for which advanceGauge(132) returns true becomes skillSlot and opens the
                // command state 0. 132 matches the gauge track in drawUnits.
                try {
                    updateEffects();
                    for (int i = 0; i < heroes.length; i++) {
                        if (heroes[i].alive) {
                            if (heroes[i].state == 0) {
                                if (Combatant.defeatedCount != battleMode) {
                                    // While any hit effect is alive, gauges stop: only enemies and
                                    // heroes animate, and the frame ends early.
                                    for (int k = 0; k < hitEffects.length; k++) {
                                        if (hitEffects[k].alive) {
                                            updateBubbles();
                                            for (int j = 0; j < battleMode; j++) {
                                                if (enemies[j].alive) {
                                                    enemies[j].runState(j);
                                                }
                                            }
                                            for (int j = 0; j < heroes.length; j++) {
                                                if (heroes[j].alive) {
                                                    heroes[j].tick();
                                                }
                                            }
                                            return;
                                        }
                                    }
                                    // busyState is forced to 0, so the command menu opens without
                                    // a transition.
                                    if (heroes[i].advanceGauge(132)) {
                                        battleOver = true;
                                        BattleUnit.skillSlot = i;
                                        busyState = 0;
                                        setMenu(0);
                                    }
                                }
                            }
                            heroes[i].tick();
                        }
                    }
                    // defeatedCount equal to battleMode means no targets remain (isValidTarget then
                    // searches zero entries). The menu waits until the acting hero is back in
                    // state 0 and every dialog is closed; stage 27 with cell 0 switches straight
                    // to scene 11 instead of the reward state 6.
                    if (Combatant.defeatedCount == battleMode && heroes[BattleUnit.skillSlot].state == 0 && allDialogsClosed()) {
                        if (stageId != 27 || MapView.getSelectedCell() != 0) {
                            setMenu(6);
                        } else {
                            switchScene(11);
                        }
                    }
                    for (int i = 0; i < battleMode; i++) {
                        if (enemies[i].alive) {
                            enemies[i].runState(i); // 各敌状态进行运转
                        }
                    }
                } catch (Exception e) {
                    System.out.println(" updateGameFight er : " + e);
                }
                break;
            case 4: // 进攻菜单选择状态
            case 9:
            case 12:
                updateAll();
                updateEffects();
                break;
            case 6: // 胜利奖励状态
                for (int i = 0; i < heroes.length; i++) {
                    if (heroes[i].alive) {
                        heroes[i].tick();
                    }
                }
                showRewards();
                break;
            case 7: // 进入关卡状态
                // Waits for the fade to reach full, then shows screen 5 in the map scene.
                if (fadeState == 2) {
                    setScreen(5);
                    currentScene = 4;
                }
                break;
            case 8: // 逃跑判断状态
                // Twenty frames after an escape attempt, a success starts defeat state 66, which
                // leads to retryStage. A failure costs the hero its turn: gauge 0, back to state
                // 0, timeline resumes.
                if (timer == 20) {
                    if (outcome == 0) {
                        frameCount = 0;
                        busyState = 66;
                    } else {
                        heroes[BattleUnit.skillSlot].gauge = 0;
                        heroes[BattleUnit.skillSlot].onStart(); // 调用英雄的出手动作
                        heroes[BattleUnit.skillSlot].setState((byte) 0); //设置等待状态
                        battleOver = false; // 不等待战斗
                        setMenu(1);
                    }
                }
                timer++;
                break;
            default:
                break;
        }
        if (battleState == 0) { //如果是步进状态，那增量大一点
            frameCount += 4;
        } else if (battleState == 6) {
            frameCount += 2;//帧数累加
        } else {
            frameCount++;//帧数累加
        }
        updateBubbles();
        updateDialogs();
    }

    /**
     * Advances the fight party heroes and the living enemies one frame, without the gauge logic of
     * state 1.
     */
    static void updateAll() {

        for (
                int i = 0; i < unitCount - 1; i++)
        {
            if (heroes[i].alive) {
                heroes[i].tick();
            }
        }
        for (int i = 0; i < battleMode; i++) {
            if (enemies[i].alive) {
                enemies[i].runState(i); // 每个敌人运转状态
            }
        }
    }

    /**
     * State 8 is the downed state; this is the same revival retryStage uses, with 1 life.
     */
    static void reviveDeadHeroes() {
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].state == 8) {
                heroes[i].setState((byte) 0); //角色状态设置成等待状态
                heroes[i].life = 1;
            }
        }
    }

    static void skipHeroes() {
        // 只遍历英雄，不做任何处理
        int i = 0;
        while (i < heroes.length) {
            i++;
        }
    }

    /**
     * Runs each frame of state 6. At rewardTimer 1, 7 and 13 it places a popup on each reward row
     * in world coordinates, hence the camera offset; this matches paintVictory revealing the rows
     * at 6, 12 and 18. At 80 it starts the victory transition if no hero levelled up, or else
     * switches outcome to 1 so that the level-ups are shown.
     */
    static void showRewards() {
        int start_y = (SCREEN_HEIGHT - ResourceLoader.fightMenuImages[8].getHeight()) >> 1;
        int dy = 37;
        rewardTimer++;
        if (rewardTimer == 1) {
            int slot = findFreeDialogSlot();
            if (slot != -1) {
                dialogs[slot]
                        .resetAt(88 + MapView.cameraX, (start_y + 14) + MapView.cameraY, 16);
            }
        } else if (rewardTimer == 7) {
            int slot = findFreeDialogSlot();
            if (slot != -1) {
                dialogs[slot]
                        .resetAt(88 + MapView.cameraX, (start_y + 14 + dy) + MapView.cameraY, 16);
            }
        } else if (rewardTimer == 13) {
            int slot = findFreeDialogSlot();
            if (slot != -1) {
                dialogs[slot]
                        .resetAt(88 + MapView.cameraX, (start_y + 14 + (2 * dy)) + MapView.cameraY, 16);

            }
        }

        // busyState 88 is set only when no transition is running, so a running effect is not cut
        // short.
        if (rewardTimer == 80) {
            if (heroes[0].level <= heroes[0].getStartLevel() && heroes[1].level <= heroes[1].getStartLevel() && heroes[2].level <= heroes[2].getStartLevel()) {
                if (busyState == 0) {
                    rewardPending = false;
                    busyState = 88;
                    frameCount = 0;
                    timer = 0;
                }
            } else if (outcome == 0) {
                outcome = 1;
            }
        }

        if (rewardPending && rewardTimer == 130) {
            rewardPending = false;
            busyState = 88; // 回到主流程等待状态
            frameCount = 0;
            timer = 0;
        }
    }

    /**
     * True while any enemy is out of state 0, any popup is alive, or any living hero is in a state
     * other than 0 and 8.
     */
    static boolean anyUnitActive() {
        for (int i = 0; i < battleMode; i++) {
            if (enemies[i].alive) {
                if (enemies[i].state != 0) {
                    return true;
                }
            }
        }
        for (int i = 0; i < dialogs.length; i++) {
            if (dialogs[i].alive) {
                return true;
            }
        }
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].alive) {
                if (!(heroes[i].state == 0 || heroes[i].state ==
                        8)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Remaining targets are the first battleMode - defeatedCount entries of moveQueue, e.g.
     * battleMode 3 and defeatedCount 1 searches moveQueue[0..1].
     */
    static boolean isValidTarget(int target) {
        int length = battleMode - Combatant.defeatedCount;
        for (int i = 0; i < length; i++) { // 在剩余目标队列中查找
            if (target == ResourceLoader.moveQueue[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fixes the chosen enemy as the attack target, sets the hero's action state and resumes the
     * timeline.
     */
    static void confirmTarget() {
        Combatant.enemyIndex = ResourceLoader.activeSlot;
        setHeroAction(BattleUnit.skillSlot); // 设置英雄动作
        setMenu(1);
    }

    /**
     * moveMode from the command menu picks the hero state: 11 for a skill, 9 for support, and 13
     * otherwise. Support also makes the acting hero the cursor target.
     */
    private static void setHeroAction(int heroIndex) {
        ResourceLoader.dirty = false;
        heroes[heroIndex].targetSlot = ResourceLoader.activeSlot;
        if (Combatant.moveMode == 11) {
            heroes[heroIndex].setState((byte) 11); // 技能状态
        } else if (Combatant.moveMode == 9) {
            ResourceLoader.cursorIndex = heroIndex;
            ResourceLoader.dirty = true;
            heroes[heroIndex].setState((byte) 9);// 治疗状态
        } else {
            heroes[heroIndex].setState((byte) 13); // 普通攻击状态
        }
    }

    /**
     * Fight input by battleState. Every case returns; 0 is the command bar, 3 the skill list, 4
     * enemy choice, 5 the goods list, 6 rewards, 9 and 12 ally choice, and 10 and 11 notices.
     */
    static void onMenuSelect(int key) {
        switch (battleState) {
            case 0: // 游戏主流程状态
                switch (key) {
                    case 3: // 选项向下
                        ResourceLoader.stepSelectDownBounded(0, 5);
                        return;
                    case 4: // 选项向上
                        ResourceLoader.stepSelectUpBounded(5, 0);
                        return;
                    case 5:
                        int heroIndex = BattleUnit.skillSlot;
                        int targetSlot = heroes[heroIndex].targetSlot;
                        // Commands 0-2 preselect the enemy: the hero's last target if it is still
                        // among the remaining ones, otherwise the first entry of moveQueue.
                        switch (ResourceLoader.selectIndex) {
                            case 0: //正常攻击
                                Combatant.moveMode = 2;
                                setMenu(4);
                                if (targetSlot == -1) {
                                    ResourceLoader.activeSlot = ResourceLoader.moveQueue[0];
                                } else if (!isValidTarget(targetSlot)) {
                                    ResourceLoader.activeSlot = ResourceLoader.moveQueue[0];
                                } else {
                                    ResourceLoader.activeSlot = targetSlot;
                                }
                                return;
                            case 1: // 技能
                                Combatant.moveMode = 11;
                                setMenu(3);
                                if (targetSlot == -1) {
                                    ResourceLoader.activeSlot = ResourceLoader.moveQueue[0];
                                } else if (!isValidTarget(targetSlot)) {
                                    ResourceLoader.activeSlot = ResourceLoader.moveQueue[0];
                                } else {
                                    ResourceLoader.activeSlot = targetSlot;
                                }
                                return;
                            case 2: // 辅助菜单
                                Combatant.moveMode = 9;
                                if (targetSlot == -1) {
                                    ResourceLoader.activeSlot = ResourceLoader.moveQueue[0];
                                } else if (!isValidTarget(targetSlot)) {
                                    ResourceLoader.activeSlot = ResourceLoader.moveQueue[0];
                                } else {
                                    ResourceLoader.activeSlot = targetSlot;
                                }
                                ResourceLoader.dirty = true;
                                // With rage already at its maximum, the hero enters state 9 at
                                // once and the menu closes; otherwise state 10 is entered.
                                if (heroes[heroIndex].rage == heroes[heroIndex].maxRage) {
                                    heroes[heroIndex].setState((byte) 9);
                                    setMenu(1);
                                    return;
                                }
                                battleState = 10;
                                return;
                            case 3:
                                setMenu(5);
                                return;
                            case 4: //防御
                                ActionSprite.spawn(heroes[heroIndex].x, heroes[heroIndex].y - 12, 27, 0, -1, 0, 0, -1, 29);
                                setMenu(1);
                                return;
                            case 5: //逃跑
                                // An escape succeeds only when randomInclusive(0, 3) returns 3,
                                // and never in stages 20-27.
                                if (ResourceLoader.randomInclusive(0, 3) == 3 && (stageId >= 28 || stageId < 20)) {
                                    outcome = 0;
                                } else {
                                    outcome = 1;
                                }
                                timer = 0;
                                setMenu(8);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            // Skill list: menuCursor is the skill (0 to menuSize - 1) and cursorRow is the visible
            // row 0-2; both move together.
            case 3: // 战斗主菜单选择状态
                switch (key) {
                    case 1:
                    case 3: //向下方向
                        menuCursor = ResourceLoader.cycleDown(0, menuSize - 1, menuCursor);
                        cursorRow = ResourceLoader.cycleDown(0, 2, cursorRow);
                        return;
                    case 2: // 向上
                    case 4:
                        menuCursor = ResourceLoader.cycleUp(0, menuSize - 1, menuCursor);
                        cursorRow = ResourceLoader.cycleUp(0, 2, cursorRow);
                        return;
                    case 5: //选中
                        ResourceLoader.tickCount = menuCursor;
                        menuCursor = 0;
                        cursorRow = 0;
                        updateBattleState(); //战斗流程控制
                        return;
                    case 6: //返回键
                        battleState = 0;// 回到主流程
                        menuCursor = 0;
                        cursorRow = 0;
                    default:
                        return;
                }
            case 4: // 攻击目标选择状态
                // maxIndex is the last index of the remaining targets in moveQueue. For example,
                // three enemies with one defeated give 1.
                int maxIndex = (battleMode - Combatant.defeatedCount) - 1;//最大索引
                switch (key) {
                    case 1: // 向下
                        ResourceLoader.advanceSlot(maxIndex, 0);
                        return;
                    case 2: // 向上
                        ResourceLoader.retreatSlot(maxIndex, 0);
                        return;
                    case 5: //确定
                        confirmTarget();
                        return;
                    case 6: //返回键
                        setMenu(0);
                        return;
                    default:
                        return;
                }
            case 5: //选择物品状态
                switch (key) {
                    case 1:
                        if (goodsCount > 0) {
                            menuCursor = ResourceLoader.cycleDown(0, goodsCount - 1, menuCursor);
                            // The row is bounded by the three visible rows, or fewer when the list
                            // is shorter; for example, two goods give rows 0-1.
                            cursorRow = ResourceLoader.cycleDown(0, goodsCount > 2 ? 2 : goodsCount - 1, cursorRow);
                        }
                        return;
                    case 2:
                        if (goodsCount > 0) {
                            menuCursor = ResourceLoader.cycleUp(0, goodsCount - 1, menuCursor);
                            cursorRow = ResourceLoader.cycleUp(0, goodsCount > 2 ? 2 : goodsCount - 1, cursorRow);
                        }
                        return;
                    case 5: //选中
                        // The choice needs a non-empty list and a filled row. Item id 10 sets
                        // specialFlag, and ally choice in state 12 starts at the acting hero.
                        if (goodsCount > 0 && goodsSlots[menuCursor] != -1) {
                            ResourceLoader.cursorIndex = BattleUnit.skillSlot;
                            if (Chaser.shortSlots[goodsSlots[menuCursor]][0] == 10) {
                                specialFlag = true;
                            } else {
                                specialFlag = false;
                            }
                            setMenu(12);
                            return;
                        }
                        return;
                    case 6: //返回键
                        setMenu(0);
                        return;
                    default:
                        return;
                }
            case 6: // 行动结束状态
                if (key != 5) {
                    return;
                }
                // Confirm after 30 reward frames. It first switches to the level-up page if any
                // hero rose, then waits for every popup to close, then starts the victory
                // transition.
                if (rewardPending && rewardTimer > 30) {
                    if (outcome == 0 && (heroes[0].level > heroes[0].getStartLevel() || heroes[1].level > heroes[1].getStartLevel() || heroes[2].level > heroes[2].getStartLevel())) {
                        outcome = 1;
                        return;
                    } else if (!allDialogsClosed()) {
                        return;
                    } else {
                        rewardPending = false;
                        frameCount = 0;
                        timer = 0;
                        busyState = 88;
                        return;
                    }
                }
                return;
            case 9: //治疗选择状态
                switch (key) {
                    case 1: //向右
                        ResourceLoader.moveCursorRight(0, unitCount - 2);
                        return;
                    case 2: //向左
                        ResourceLoader.moveCursorLeft(0, unitCount - 2);
                        return;
                    case 5: //选中
                        heroes[BattleUnit.skillSlot].setState((byte) 11);
                        setMenu(1);
                        return;
                    case 6: //返回键
                        setMenu(3);
                        return;
                    default:
                        return;
                }
            case 10: //帮助状态
                if (key != 0) {
                    battleState = 0;// 回到主流程
                    return;
                }
                return;
            case 11: //等待状态
                if (key != 0) { //按键事件
                    battleState = 3;// 回到战斗菜单状态
                    return;
                }
                return;
            case 12: // 物品使用状态
                switch (key) {
                    case 1: // 向右
                        ResourceLoader.moveCursorRight(0, unitCount - 2);
                        return;
                    case 2: //向左
                        ResourceLoader.moveCursorLeft(0, unitCount - 2);
                        return;
                    case 5: //确认
                        // slot[1] picks the effect. Life, rage and the revive use column 4 of the
                        // shopItems row slot[0]; magic uses column 5. Each stat is clamped to its
                        // maximum after the addition.
                        int[] slot = Chaser.shortSlots[goodsSlots[menuCursor]];
                        // The number popup shows the amount added, not the clamped result, with
                        // kind 2 for life, 3 for magic and 4 for rage.
                        switch (slot[1]) {
                            case 1: //加血
                                heroes[ResourceLoader.cursorIndex].life +=
                                        ResourceLoader.shopItems[slot[0]][4];
                                ActionSprite.spawn(heroes[ResourceLoader.cursorIndex].x, heroes[ResourceLoader.cursorIndex].y - 5, 28, 0, -1, 0, 0, -1, 30);
                                if (heroes[ResourceLoader.cursorIndex].life > heroes[ResourceLoader.cursorIndex].maxLife) {
                                    heroes[ResourceLoader.cursorIndex].life = heroes[ResourceLoader.cursorIndex].maxLife;
                                }
                                addDialog(heroes[ResourceLoader.cursorIndex].x - 5,
                                        heroes[ResourceLoader.cursorIndex].y - 45,
                                        ResourceLoader.shopItems[slot[0]][4], 2);
                                break;
                            case 2: //增长攻击力
                                heroes[ResourceLoader.cursorIndex].magic +=
                                        ResourceLoader.shopItems[slot[0]][5];
                                ActionSprite.spawn(heroes[ResourceLoader.cursorIndex].x, heroes[ResourceLoader.cursorIndex].y - 5, 28, 0, -1, 0, 0, -1, 30);
                                if (heroes[ResourceLoader.cursorIndex].magic > heroes[ResourceLoader.cursorIndex].maxMagic) {
                                    heroes[ResourceLoader.cursorIndex].magic = heroes[ResourceLoader.cursorIndex].maxMagic;
                                }
                                addDialog(heroes[ResourceLoader.cursorIndex].x - 5,
                                        heroes[ResourceLoader.cursorIndex].y - 45,
                                        ResourceLoader.shopItems[slot[0]][5], 3);
                                break;
                            case 3: //增长防御力
                                heroes[ResourceLoader.cursorIndex].rage +=
                                        ResourceLoader.shopItems[slot[0]][4];
                                ActionSprite.spawn(heroes[ResourceLoader.cursorIndex].x, heroes[ResourceLoader.cursorIndex].y - 5, 28, 0, -1, 0, 0, -1, 30);
                                if (heroes[ResourceLoader.cursorIndex].rage > heroes[ResourceLoader.cursorIndex].maxRage) {
                                    heroes[ResourceLoader.cursorIndex].rage = heroes[ResourceLoader.cursorIndex].maxRage;
                                }
                                addDialog(heroes[ResourceLoader.cursorIndex].x - 5,
                                        heroes[ResourceLoader.cursorIndex].y - 45,
                                        ResourceLoader.shopItems[slot[0]][4], 4);
                                break;
                            case 10: //复活并加血
                                if (heroes[ResourceLoader.cursorIndex].state == 8) {
                                    heroes[ResourceLoader.cursorIndex].setState((byte) 0); // 恢复为等待状态
                                    heroLinks[ResourceLoader.cursorIndex] =
                                            (byte) ResourceLoader.cursorIndex;
                                }
                                heroes[ResourceLoader.cursorIndex].life +=
                                        ResourceLoader.shopItems[slot[0]][4];
                                ActionSprite.spawn(heroes[ResourceLoader.cursorIndex].x, heroes[ResourceLoader.cursorIndex].y - 5, 28, 0, -1, 0, 0, -1, 30);
                                if (heroes[ResourceLoader.cursorIndex].life > heroes[ResourceLoader.cursorIndex].maxLife) {
                                    heroes[ResourceLoader.cursorIndex].life = heroes[ResourceLoader.cursorIndex].maxLife;
                                }
                                addDialog(heroes[ResourceLoader.cursorIndex].x - 5,
                                        heroes[ResourceLoader.cursorIndex].y - 45,
                                        ResourceLoader.shopItems[slot[0]][4], 2);
                                break;
                            default:
                                break;
                        }
                        Chaser.releaseSlot(
                                goodsSlots[menuCursor], slot[1]);
                        // A row whose count reads -1 after releaseSlot is removed from the goods
                        // list.
                        if (slot[4] == -1) {
                            goodsSlots[menuCursor] = -1;
                        }
                        // Using an item takes the hero's turn: the gauge goes back to 0 and the
                        // timeline resumes.
                        heroes[BattleUnit.skillSlot].gauge = 0;
                        battleOver = false;// 不等待战斗
                        setMenu(1);
                        return;
                    case 6: //返回键
                        setMenu(5);
                        return;
                    default:
                        return;
                }
            default:
        }
    }

    /**
     * Returns an x offset based on half the target enemy's width, chosen by enemy count, target
     * slot and enemy animSet. For example, with three enemies and width 40, slots 0 and 1 give -20
     * and slot 2 gives 3 × 20 = 60.
     */
    static int getMoveOffset() {
        int move = enemies[ResourceLoader.activeSlot].width / 2; // 半个宽度
        switch (battleMode) {
            case 1: // 单敌
                if (enemies[ResourceLoader.activeSlot].animSet == 19) {
                    move = -move;
                } else {
                    move = 0;
                }
                break;
            case 2: //双敌模式
                if (ResourceLoader.activeSlot == 0) {
                    switch (enemies[ResourceLoader.activeSlot].animSet) {
                        case 14:
                        case 15:
                            move = -move;
                            break;
                        case 28:
                            // (-2 × half) + 10; for example, width 40 gives -30.
                            move = (-2 * move) + (2 * 5);
                            break;
                    }
                }
                break;
            case 3:
                if (ResourceLoader.activeSlot == 0) {
                    move = -move;
                } else if (ResourceLoader.activeSlot == 1) {
                    move = -move;
                } else {
                    move = (2 * move) + move;
                }

                break;
        }
        return move;
    }

    /**
     * The target's width, doubled for animSets 11 and 18.
     */
    static int getHitRange() {
        int range = enemies[ResourceLoader.activeSlot].width;
        switch (enemies[ResourceLoader.activeSlot].animSet) {
            case 11:
            case 18:
                range <<= 1;
                break;
        }
        return range;
    }

    /**
     * Returns the width of hero Combatant.playerIndex; both branches give the same value.
     */
    static int getHeroAttack(int heroIndex) {
        int range = heroes[Combatant.playerIndex].width;
        switch (Combatant.playerIndex) {//修正范围
            case 0:
                return range;
            default:
                return range;
        }
    }
  /**
   * Rows of [group, index, sort key], filled by buildDrawQueue for fights and buildEventList for
   * the map; up to 50 entries.
   */
  static int[][] drawQueue = new int[50][3];
  static int drawCount;
  /**
   * Magic cost of each skill, five per hero: 0-4 for hero 0, 5-9 for hero 1 and 10-14 for hero 2.
   * drawMenu prints these and updateBattleState checks them.
   */
  static int[] costTable = {30, 50, 60, 80, 100, 30, 50, 60, 90, 120, 30, 50, 60, 100, 150};
  static int blinkPhase = 0;

  static int hudOffsetY;
  static int animFrame;

  static int scrollX;

  static String[][] helpTexts = null;

  /**
   * Returns a pixel offset (0, 3, 5, 15 or 20) for the acting hero, Combatant.playerIndex, against
   * a target kind and slot, chosen first by the enemy count. For example, two enemies, slot 0 and
   * hero 0 give 20.
   */
  static int getTargetOffset(final int targetKind, final int slot) {
    int offset = 0;
    if (battleMode == 1) {
      if (Combatant.playerIndex != 2)
        return offset;
      switch (targetKind) {
        case 11: case 12: case 13: case 14: case 16: case 18: case 19: case 25: case 26: case 28:
          return 20;
        default:
          return offset;
      }
    }
    if (battleMode == 2) {
      if (slot == 0) {
        switch (Combatant.playerIndex) {
          case 0: return 20;
          case 1: return 0;
          default: return 20;
        }
      }
      switch (Combatant.playerIndex) {
        case 0: return 3;
        case 1: return 0;
        default: return 5;
      }
    }
    switch (slot) {
      case 0:
        if (Combatant.playerIndex != 2 || targetKind == 15)
          return 0;
        return 15;
      case 1:
        switch (Combatant.playerIndex) {
          case 0: return targetKind == 15 ? 0 : 20;
          case 2: return (targetKind == 15) ? 0 : 20;
          default: return 0;
        }
      default:
        return 0;
    }
  }

  /**
   * Applies the chosen skill (ResourceLoader.tickCount, 0-4) for the acting hero. If magic is
   * below costTable[hero × 5 + skill], for example hero 1's skill 2 needing costTable[7] = 60,
   * state 11 shows the shortage. Otherwise the skill goes to enemy choice (4), ally choice (9), or
   * straight to hero state 11 with the timeline resumed.
   */
  static void updateBattleState() {
    ResourceLoader.cursorIndex = BattleUnit.skillSlot;
    specialFlag = false;
    switch (BattleUnit.skillSlot) {
      case 0:
        if (heroes[BattleUnit.skillSlot].magic < costTable[ResourceLoader.tickCount]) {
          battleState = 11;
          break;
        } else {
          switch (ResourceLoader.tickCount) {
            case 2:
              ResourceLoader.dirty = true;
              heroes[0].setState((byte) 11);
              setMenu(1);
              break;
            case 3:
              setMenu(9);
              break;
            case 4:
              heroes[0].setState((byte) 11);
              setMenu(1);
              break;
            default:
              setMenu(4);
              break;
          }
          break;
        }
      case 1:
        if (heroes[1].magic < costTable[ResourceLoader.tickCount + 5]) {
          battleState = 11;
          break;
        } else {
          switch (ResourceLoader.tickCount) {
            case 2:
              ResourceLoader.dirty = true;
              heroes[1].setState((byte) 11);
              setMenu(1);
              break;
            case 4:
              heroes[1].setState((byte) 11);
              setMenu(1);
              break;
            default:
              setMenu(4);
              break;
          }
          break;
        }
      case 2:
        if (heroes[2].magic < costTable[ResourceLoader.tickCount + 10]) {
          battleState = 11;
          break;
        } else {
          if (ResourceLoader.tickCount == 4) {
            specialFlag = true;
          }
          switch (ResourceLoader.tickCount) {
            case 0:
            case 1:
              setMenu(4);
              break;
            case 2:
              ResourceLoader.dirty = true;
              heroes[2].setState((byte) 11);
              setMenu(1);
              break;
            case 3:
              heroes[2].setState((byte) 11);
              setMenu(1);
              break;
            case 4:
              setMenu(9);
              break;
          }
          break;
        }
    }
  }

  /**
   * Fight background, then the charge animation while BattleActor.holdDone is set. The three
   * skillImages take turns one per frame, and on frame 24 the charge ends: nextMode becomes 9 and
   * every fight hero not in state 8 goes to state 3.
   */
  void drawFrame(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

    graphics.drawImage(ResourceLoader.logoImages[3], 0, SCREEN_HEIGHT - ResourceLoader.fightMenuImages[0].getHeight(), 4 | 32);

    int state = heroes[BattleUnit.skillSlot].state;

    if (state == 9) {
      if (battleState == 1) {
        drawScrollBackground(graphics);
      }
    }

    // animFrame counts up only during the charge and restarts at 0 for the next one.
    if (BattleActor.holdDone) {
      animFrame++;
      if ((animFrame % 3) == 1) {
        graphics.drawImage(ResourceLoader.skillImages[0], 0, ResourceLoader.fightMenuImages[1].getHeight(), 20);
      }

      if ((animFrame % 3) == 2) {
        graphics.drawImage(ResourceLoader.skillImages[1], 0, ResourceLoader.fightMenuImages[1].getHeight(), 20);
      }

      if ((animFrame % 3) == 0) {
        graphics.drawImage(ResourceLoader.skillImages[2], 0, ResourceLoader.fightMenuImages[1].getHeight(), 20);
      }

      if (animFrame == 24) {
        animFrame = 0;
        BattleActor.holdDone = false;
        BattleActor.nextMode = 9;
        for (int i = 0; i < unitCount - 1; i++) {
          if (heroes[i].state != 8) {
            heroes[i].setState((byte) 3);
          }
        }
      }
    }

    drawEntities(graphics);
    drawHudBars(graphics);
  }

  /**
   * Tiles hudImage 2 across and 5 down, shifting it 16 px left per frame and wrapping at its
   * width.
   */
  static void drawScrollBackground(final Graphics graphics) {
    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    scrollX += 0x10;
    if (scrollX >= ResourceLoader.hudImage.getWidth()) {
      scrollX = 0;
    }
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < 5; j++) {
        graphics.drawImage(ResourceLoader.hudImage, (ResourceLoader.hudImage.getWidth() * i) - scrollX,
            ResourceLoader.hudImage.getHeight() * j,
            20);
      }
    }
  }

  /**
   * Three bars per hero (life, magic, rage) in columns 58 px apart, rows 8 px apart from y 184,
   * over the bottom HUD image. blinkPhase flips on every call.
   */
  static void drawHudBars(final Graphics graphics) {
    final int barWidth = 28;
    final int barXStart = 29;
    final int barTop = 184;
    final int slotColumnWidth = 58;
    final int barSpacing = 8;
    final int barSlotStride = 58;

    blinkPhase = blinkPhase > 0 ? 0 : 1;

    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    graphics.drawImage(ResourceLoader.fightMenuImages[0], 0, SCREEN_HEIGHT - ResourceLoader.fightMenuImages[0].getHeight(), 20);

    for (int i = 0; i < unitCount - 1; i++) {
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

      int life = heroes[i].life;
      int maxLife = heroes[i].maxLife;
      // Each bar is drawn as a black mask over its empty right-hand part. For example, with a
      // current value of 30 and a maximum of 120 the mask is 28 - 7 = 21 px wide, which leaves 7
      // px of the bar showing. The divisors maxLife, maxMagic and maxRage must be non-zero.
      int lifeBarDrawWidth = barWidth - ((barWidth * life) / maxLife);
      int magic = heroes[i].magic;
      int maxMagic = heroes[i].maxMagic;
      int magicBarDrawWidth = barWidth - ((barWidth * magic) / maxMagic);
      int rage = heroes[i].rage;
      int maxRage = heroes[i].maxRage;
      int rageBarDrawWidth = barWidth - ((barWidth * rage) / maxRage);

      graphics.setColor(0);

      graphics.fillRect((barXStart + (i * barSlotStride)) + (barWidth - lifeBarDrawWidth),
          barTop + hudOffsetY, lifeBarDrawWidth, 5);

      graphics.fillRect((barXStart + (i * barSlotStride))
          + (barWidth - magicBarDrawWidth),
          barSpacing + barTop + hudOffsetY, magicBarDrawWidth, 5);

      if (heroes[i].rage != heroes[i].maxRage) {
        graphics.fillRect(
            (barXStart + (i * barSlotStride))
                + (barWidth
                    - rageBarDrawWidth),
            (barSpacing * 2) + barTop + hudOffsetY, rageBarDrawWidth, 5);
      } else {
        // full bar blinks between two colours
        graphics.setColor(blinkPhase == 0 ? 0x018727 : 0xFFFFFF);
        // On this path rage equals maxRage, so rageBarDrawWidth is 0 and the whole 28 px bar
        // is repainted. Because blinkPhase flips on every call, the colour alternates each frame.
        graphics.fillRect(
            barXStart + (i * barSlotStride) - rageBarDrawWidth,
            (barSpacing * 2) + barTop + hudOffsetY, barWidth, 5);
      }

      // The first four values are capped at 999 so they fit the three-digit columns, but rage
      // and maxRage are drawn uncapped.
      int shownLife = (heroes[i].life <= 999) ? heroes[i].life : 999;
      int shownMaxLife = (heroes[i].maxLife <= 999) ? heroes[i].maxLife : 999;
      int shownMagic = (heroes[i].magic <= 999) ? heroes[i].magic : 999;
      int shownMaxMagic = (heroes[i].maxMagic <= 999) ? heroes[i].maxMagic : 999;

      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      // Current values are right-aligned to x 41, at 4 px per digit (length << 2), so 150 starts
      // at 29. The maxima start at 46.
      ResourceLoader.drawNumber(graphics, shownLife,
          (41 - ((String.valueOf(shownLife).length() << 2))) + (slotColumnWidth * i), barTop + hudOffsetY,
          4, 5, ResourceLoader.valueNumImage);
      ResourceLoader.drawNumber(graphics, shownMaxLife, 46 + (slotColumnWidth * i), barTop + hudOffsetY, 4, 5,
          ResourceLoader.valueNumImage);
      ResourceLoader.drawNumber(graphics, shownMagic,
          (41 - ((String.valueOf(shownMagic).length() << 2))) + (slotColumnWidth * i),
          barSpacing + barTop + hudOffsetY, 4, 5,
          ResourceLoader.valueNumImage);
      ResourceLoader.drawNumber(graphics, shownMaxMagic, 46 + (slotColumnWidth * i), barSpacing + barTop + hudOffsetY, 4,
          5, ResourceLoader.valueNumImage);
      ResourceLoader.drawNumber(graphics, heroes[i].rage,
          (41 - ((String.valueOf(heroes[i].rage).length() << 2))) + (slotColumnWidth * i),
          (barSpacing * 2) + barTop + hudOffsetY, 4, 5,
          ResourceLoader.valueNumImage);
      ResourceLoader.drawNumber(graphics, heroes[i].maxRage, 46 + (slotColumnWidth * i),
          (barSpacing * 2) + barTop + hudOffsetY, 4, 5,
          ResourceLoader.valueNumImage);

      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      for (int row = 0; row < 3; row++) {
        graphics.drawImage(ResourceLoader.fightMenuImages[10], (i * slotColumnWidth) + 41, barTop + (row * barSpacing), 20);
      }
    }

    // Columns of missing heroes are covered. For example, unitCount 3 (two heroes) fills from x
    // 118 with a width of 58.
    graphics.setColor(0x557D);
    graphics.fillRect(2 + ((unitCount - 1) * slotColumnWidth), 183, (4 - unitCount) * slotColumnWidth,
        27);
  }

  /**
   * Gauge icons on the top track at x = 12 + (132 - gauge), so a full gauge of 132 sits at 12 and
   * an empty one at 144. Nothing is drawn in the reward state 6, and downed heroes are hidden.
   */
  void drawUnits(final Graphics graphics) {
    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    graphics.drawImage(ResourceLoader.fightMenuImages[1], 0, 0, 20);
    if (battleState != 6) {
      for (int i = 0; i < battleMode; i++) {
        if (enemies[i].alive) {
          enemies[i].drawIcon(graphics, 12 + (132 - enemies[i].gauge), 2, 3,
              ResourceLoader.fightMenuImages[2]);
        }
      }
      for (int i = 0; i < unitCount - 1; i++) {
        if (heroes[i].alive) {
          if (heroes[i].state != 8) {
            heroes[i].drawIcon(graphics, 12 + (132 - heroes[i].gauge), 2, heroes[i].slotIndex,
                ResourceLoader.fightMenuImages[2]);
          }
        }
      }
    }
  }

  /**
   * Fight screen with the command bar. fightMenuImages[3] splits into six equal cells; the
   * highlight and icon frame follow selectIndex, and a pointer next to the acting hero bobs 1 px.
   */
  void drawBattle(final Graphics graphics) {
    drawFrame(graphics);
    drawUnits(graphics);
    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    graphics.drawImage(ResourceLoader.fightMenuImages[3], 0,
        SCREEN_HEIGHT - ResourceLoader.fightMenuImages[3].getHeight() - ResourceLoader.fightMenuImages[0].getHeight(), 20);
    int jitterX = 0;
    int jitterY = 0;
    Effects.frameCounter++;
    if (Effects.framePhase(10) < 5) {
      jitterY = 1;
      jitterX = 1;
    }
    // jitterY lifts the highlight 1 px on half of each 10-frame cycle.
    graphics.drawImage(ResourceLoader.fightMenuImages[5],
        ResourceLoader.selectIndex * (ResourceLoader.fightMenuImages[3].getWidth() / 6),
        (SCREEN_HEIGHT - ResourceLoader.fightMenuImages[3].getHeight()) - ResourceLoader.fightMenuImages[0].getHeight()
            - jitterY,
        20);
    MapView.drawImageFrame(graphics,
        (ResourceLoader.selectIndex * (ResourceLoader.fightMenuImages[3].getWidth() / 6)) + 4,
        (SCREEN_HEIGHT - ResourceLoader.fightMenuImages[3].getHeight()) - ResourceLoader.fightMenuImages[0].getHeight()
            + 5 - jitterY,
        ResourceLoader.fightMenuImages[4].getWidth() / 6, ResourceLoader.fightMenuImages[4].getHeight(),
        ResourceLoader.selectIndex, ResourceLoader.fightMenuImages[4]);

    MapView.drawMirroredFrame(graphics,
        ((heroes[BattleUnit.skillSlot].x - (heroes[BattleUnit.skillSlot].width >> 1)) - 6)
            - ResourceLoader.fightMenuImages[9].getWidth() - MapView.cameraX + jitterX,
        (heroes[BattleUnit.skillSlot].y - (heroes[ResourceLoader.cursorIndex].height >> 1))
            - 5 - MapView.cameraY,
        ResourceLoader.fightMenuImages[9].getWidth(), ResourceLoader.fightMenuImages[9].getHeight(), 0,
        ResourceLoader.fightMenuImages[9]);

    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    // State 10 is the rage shortage notice from command 2; any key returns to state 0.
    if (battleState == 10) {
      graphics.drawImage(ResourceLoader.menuImages[14], 88, 104, 3);
      graphics.setColor(0xFF0000);
      graphics.drawString("怒气不足", 88, 60 + ((SCREEN_HEIGHT - ResourceLoader.menuImages[11].getHeight()) >> 1), 17);
    }
  }

  void drawField(final Graphics graphics) {
    drawFrame(graphics);
    drawUnits(graphics);
  }

  /**
   * Skill list of the acting hero. It shows rows i + (menuCursor - cursorRow) of the hero's
   * five-entry block, starting at skillSlot × menuSize in helpTexts[5] and costTable, with the
   * description of menuCursor underneath. State 11 shows only the magic shortage notice.
   */
  void drawMenu(final Graphics graphics) {
    drawBattle(graphics);
    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    // translate centres the panel, so the coordinates that follow are relative to its top-left
    // corner.
    graphics.translate((SCREEN_WIDTH - ResourceLoader.menuImages[11].getWidth()) >> 1,
        (SCREEN_HEIGHT - ResourceLoader.menuImages[11].getHeight()) >> 1);

    if (battleState == 11) {
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      graphics.drawImage(ResourceLoader.menuImages[14], (ResourceLoader.menuImages[11].getWidth() >> 1),
          (ResourceLoader.menuImages[11].getHeight() >> 1), 3);
      graphics.setColor(0xFF0000);
      graphics.drawString("法力不足", (ResourceLoader.menuImages[11].getWidth() >> 1), 60, 17);
      return;
    }

    final int rightHeaderX = 131;
    final int selectedColor = 16701813;
    final int rowColor = 1588824;

    graphics.drawImage(ResourceLoader.menuImages[11], 0, 0, 20);
    final Image leftHeaderImage = ResourceLoader.fightMenuImages[6];
    ResourceLoader.drawImageClipped(graphics, 0, leftHeaderImage.getHeight() >> 1, leftHeaderImage.getWidth(),
        leftHeaderImage.getHeight() >> 1, 44, 5, leftHeaderImage);

    final Image rightHeaderImage = ResourceLoader.fightMenuImages[7];
    ResourceLoader.drawImageClipped(graphics, 0, rightHeaderImage.getHeight() >> 1, rightHeaderImage.getWidth(),
        rightHeaderImage.getHeight() >> 1, rightHeaderX, 6, rightHeaderImage);

    switch (BattleUnit.skillSlot) {
      case 0:
        for (int i = 0; i < 3; i++) {
          if (i != cursorRow) {
            graphics.setColor(rowColor);
          } else {
            graphics.setColor(selectedColor);
          }
          // For example, menuCursor 4 with cursorRow 2 shows entries 2-4 with the third row
          // highlighted.
          graphics.drawString(helpTexts[5][i + (menuCursor - cursorRow)], 54, 27 + (i * 23), 17);
          ResourceLoader.drawNumber(graphics, costTable[i + (menuCursor - cursorRow)], 134, 35 - 4 + (i * 23),
              6, 7, ResourceLoader.menuImages[17]);
          graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }

        graphics.drawImage(ResourceLoader.menuImages[30], 0, 23 + (cursorRow * 23), 20);
        drawScrollBar(graphics, menuCursor, menuSize);
        break;

      case 1:
        for (int i = menuSize; i < menuSize + 3; i++) {
          if (i - menuSize != cursorRow) {
            graphics.setColor(rowColor);
          } else {
            graphics.setColor(selectedColor);
          }
          graphics.drawString(helpTexts[5][i + (menuCursor - cursorRow)], 54, 27 + ((i - menuSize) * 23),
              17);
          ResourceLoader.drawNumber(graphics, costTable[i + (menuCursor - cursorRow)], 134,
              35 - 4 + ((i - menuSize) * 23), 6, 7, ResourceLoader.menuImages[17]);
          graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        graphics.drawImage(ResourceLoader.menuImages[30], 0, 23 + (cursorRow * 23), 20);
        drawScrollBar(graphics, menuCursor, menuSize);
        break;

      case 2:

        for (int i = menuSize * 2; i < (menuSize * 2) + 3; i++) {
          if (i - (menuSize * 2) != cursorRow) {
            graphics.setColor(rowColor);
          } else {
            graphics.setColor(selectedColor);
          }
          graphics.drawString(helpTexts[5][i + (menuCursor - cursorRow)], 54,
              27 + ((i - (menuSize * 2)) * 23), 17);
          ResourceLoader.drawNumber(graphics, costTable[i + (menuCursor - cursorRow)], 134,
              35 - 4 + ((i - (menuSize * 2)) * 23), 6, 7, ResourceLoader.menuImages[17]);
          graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        graphics.drawImage(ResourceLoader.menuImages[30], 0, 23 + (cursorRow * 23), 20);
        drawScrollBar(graphics, menuCursor, menuSize);
        break;
    }

    final String[] strs = ResourceLoader.splitText(
        helpTexts[6][menuCursor + (BattleUnit.skillSlot * menuSize)], smallFont, 146, '&');

    for (int strsI = 0; strsI < strs.length; strsI++) {
      drawShadowText(graphics, strs[strsI], 5, (96 + (strsI * 19)), 0xFFFFFF, 20);
    }
  }

  /**
   * Draws the scroll bar of a list.
   */
  private static void drawScrollBar(final Graphics graphics, final int cursorPos,
      final int listSize) {
    // The bar splits a 64 px track into listSize equal segments, and the remainder shifts every
    // segment after the first. With listSize 5, segmentHeight is 12 and remainder is 4, so cursor 4 draws at
    // 25+48+4 = 77 and ends at 89, the bottom of the track.
    graphics.setColor(0xFFE484);

    int segmentHeight = 0;
    int remainder = 0;

    if (menuSize != 0) {
      segmentHeight = 64 / listSize;
      remainder = 64 % listSize;
    }

    if (cursorPos == 0) {
      graphics.fillRect(159, 25 + (segmentHeight * cursorPos), 3, segmentHeight);
    } else {
      graphics.fillRect(159, 25 + (segmentHeight * cursorPos) + remainder, 3, segmentHeight);
    }
  }

  /**
   * Marks the selected enemy with a shaking icon. It uses the enemy's fightPositions pair, indexed
   * as in loadFight, moved right by half the enemy's width and raised by half its height plus the
   * pointer image.
   */
  void drawSelection(final Graphics graphics) {
    drawFrame(graphics);
    drawUnits(graphics);
    ResourceLoader.drawShakeIcon(graphics,
        (6 + ResourceLoader.fightPositions[(((battleMode - 1) * battleMode) + (ResourceLoader.activeSlot * 2))]
            + (enemies[ResourceLoader.activeSlot].width >> 1)),
        ResourceLoader.fightPositions[(((battleMode - 1) * battleMode) + ((ResourceLoader.activeSlot * 2) + 1))]
            - ((enemies[ResourceLoader.activeSlot].height + ResourceLoader.fightMenuImages[9].getHeight()) >> 1));
  }

  /**
   * Pointer for ally choice (states 9 and 12), placed beside the hero at cursorIndex from
   * heroPositions and bobbing 1 px.
   */
  void drawTargetMarker(final Graphics graphics) {
    drawFrame(graphics);
    drawUnits(graphics);
    int jitterX = 0;
    Effects.frameCounter++;
    if (Effects.framePhase(10) < 5) {
      jitterX = 1;
    }

    MapView.drawMirroredFrame(graphics,
        (heroPositions[ResourceLoader.cursorIndex * 2] - (heroes[ResourceLoader.cursorIndex].width >> 1)) - 6
            - ResourceLoader.fightMenuImages[9].getWidth() + jitterX,
        heroPositions[(ResourceLoader.cursorIndex * 2) + 1] - (heroes[ResourceLoader.cursorIndex].height >> 1) - 5,
        ResourceLoader.fightMenuImages[9].getWidth(), ResourceLoader.fightMenuImages[9].getHeight(), 0,
        ResourceLoader.fightMenuImages[9]);
  }

  /**
   * Item list in the same panel as drawMenu. goodsSlots maps list rows to shortSlots rows, rows
   * past goodsCount are skipped, and the selected item's description is drawn underneath.
   */
  void drawGoodsMenu(final Graphics graphics) {
    try {
      drawBattle(graphics);
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      graphics.translate((SCREEN_WIDTH - ResourceLoader.menuImages[11].getWidth()) >> 1,
          (SCREEN_HEIGHT - ResourceLoader.menuImages[11].getHeight()) >> 1);
      graphics.drawImage(ResourceLoader.menuImages[11], 0, 0, 20);

      Image headerImage = ResourceLoader.fightMenuImages[6];
      ResourceLoader.drawImageClipped(graphics, 0, 0, headerImage.getWidth(),
          headerImage.getHeight() >> 1, 44, 5, headerImage);
      headerImage = ResourceLoader.fightMenuImages[7];

      ResourceLoader.drawImageClipped(graphics, 0, 0, headerImage.getWidth(),
          headerImage.getHeight() >> 1, 131, 6, headerImage);

      // With no goods, only the empty panel and headers appear.
      if (goodsCount > 0) {
        for (int i = 0; i < 3; i++) {
          if (i + (menuCursor - cursorRow) >= goodsCount) {
            break;
          }
          if (i != cursorRow) {
            graphics.setColor(1588824);
          } else {
            graphics.setColor(16701813);
          }
          graphics.drawString(
              ResourceLoader.equipNames[Chaser.shortSlots[goodsSlots[i + (menuCursor - cursorRow)]][0]],
              52, 27 + (i * 23), 17);

          ResourceLoader.drawNumber(graphics, Chaser.shortSlots[goodsSlots[i + (menuCursor - cursorRow)]][4], 134,
              31 + (i * 23), 6, 7, ResourceLoader.menuImages[17]);

          graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        graphics.drawImage(ResourceLoader.menuImages[30], 0, 23 + (cursorRow * 23), 20);
        drawScrollBar(graphics, menuCursor, goodsCount);

        final String[] strs = ResourceLoader.splitText(
            ResourceLoader.equipNames[Chaser.shortSlots[goodsSlots[menuCursor]][3]],
            smallFont, 146, '&');

        for (int strsI = 0; strsI < strs.length; strsI++) {
          drawShadowText(graphics, strs[strsI], 5, (21 + 74 + (strsI * 20)), 0xFFFFFF, 20);
        }

      }
    } catch (final Exception e) {
      System.out.println(" drawFightGoods er : " + e);
    }
  }

  /** Returns the first free goods slot, or -1 if there is none. */
  static int findEmptyGoodsSlot() {

    for (int i = 0; i < goodsSlots.length; i++) {
      if (goodsSlots[i] == -1) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Empties the list, then rebuilds it from the inventory, leaving out rows whose effect column is
   * 9.
   */
  static void clearGoods() {
    for (int i = 0; i < goodsSlots.length; i++) {
      goodsSlots[i] = -1;
    }
    goodsCount = 0;

    if (Chaser.shortSlots != null) {
      buildSlotMap(9);
    } else {
      System.out.println(" shop null or goods null");
    }
  }

  /** Draw list (Z axis order) */
  void buildDrawQueue() {
    // Heroes standing still (states 0, 3, 5, 6, 8) get y - 1000 and acting heroes y + 1000. After
    // sorting, idle heroes are drawn before every enemy and acting heroes after, with enemies in
    // between by y.
    int count = 0;
    for (int i = 0; i < unitCount - 1; i++) {
      if (heroes[i].alive) {
        if (heroes[i].state == 0 || heroes[i].state == 6 || heroes[i].state == 8
            || heroes[i].state == 3
            || heroes[i].state == 5) {
          setDrawEntry(count, 1, i, heroes[i].y - 1000);
        } else {
          setDrawEntry(count, 1, i, heroes[i].y + 1000);
        }
        count++;
      }
    }
    for (int i = 0; i < battleMode; i++) {
      if (enemies[i].alive) {
        setDrawEntry(count, 2, i, enemies[i].y);
        count++;
      }
    }
    sortEvents(count);
  }

  /** Draw entity and highlight effects according to list */
  void drawEntities(final Graphics graphics) {
    // Status icons come from 12 px cells of bufImage: 0 sealed, 12 weakened, 24 frozen, 36
    // empowered. Each sits 6 px above the sprite's top.
    buildDrawQueue();
    for (int idx = 0; idx < drawCount; idx++) {
      switch (drawQueue[idx][0]) {
        case 1:
          heroes[drawQueue[idx][1]].paint(graphics);
          if (heroes[drawQueue[idx][1]].empowered) {
            ResourceLoader.drawImageClipped(graphics, 36, 0, 12, 12,
                MapView.toScreenX(heroes[drawQueue[idx][1]].x) - 6,
                (MapView.toScreenY(heroes[drawQueue[idx][1]].y)
                    - heroes[drawQueue[idx][1]].height)
                    - 6,
                ResourceLoader.bufImage);
          }
          break;
        case 2:
          enemies[drawQueue[idx][1]].paint(graphics);
          if (enemies[drawQueue[idx][1]].sealed) {
            ResourceLoader.drawImageClipped(graphics, 0, 0, 12, 12,
                MapView.toScreenX(enemies[drawQueue[idx][1]].x) - 18,
                (MapView.toScreenY(enemies[drawQueue[idx][1]].y)
                    - enemies[drawQueue[idx][1]].height)
                    - 6,
                ResourceLoader.bufImage);
          }
          if (enemies[drawQueue[idx][1]].weakened) {
            ResourceLoader.drawImageClipped(graphics, 12, 0, 12, 12,
                MapView.toScreenX(enemies[drawQueue[idx][1]].x) - 6,
                (MapView.toScreenY(enemies[drawQueue[idx][1]].y)
                    - enemies[drawQueue[idx][1]].height)
                    - 6,
                ResourceLoader.bufImage);
          }
          if (enemies[drawQueue[idx][1]].frozen) {
            ResourceLoader.drawImageClipped(graphics, 24, 0, 12, 12,
                MapView.toScreenX(enemies[drawQueue[idx][1]].x) + 6,
                (MapView.toScreenY(enemies[drawQueue[idx][1]].y)
                    - enemies[drawQueue[idx][1]].height)
                    - 6,
                ResourceLoader.bufImage);
          }
          break;
      }
    }
  }

  /**
   * One row of drawQueue: group (1 hero or party member, 2-4 other kinds), index within that
   * group, and the y used for sorting.
   */
  void setDrawEntry(final int idx, final int groupID, final int modelIndex, final int sortKey) {
    drawQueue[idx][0] = groupID;
    drawQueue[idx][1] = modelIndex;
    drawQueue[idx][2] = sortKey;
  }
    /**
     * Map objects built from trap and door records; createMonsters rebuilds them on every map
     * load. Null until the first map load.
     */
    static Trap[] monsters;
    static int blinkFrame = 0;
    static int[] partyOrder;
    static int spacing = -5;
    static boolean panelAOpen;
    /**
     * Dialogue id waiting for the running transition to end; updateMap then starts it on screen 6
     * and sets this back to -1.
     */
    static int pendingAction = -1;

    // Sorts the draw queue by its y column so that lower sprites are drawn later.
    void sortEvents(int count) {
        // A bubble sort over count entries. Equal keys keep their order, and a row is only moved
        // when the row before it has a non-zero group.
        drawCount = count;
        for (int i = count; --i >= 0;) {
            for (int j = 0; j < i; j++) {
                if (drawQueue[j][0] != 0 && drawQueue[j][2] > drawQueue[j + 1][2]) {
                    int[] saved = new int[3];
                    saved[0] = drawQueue[j][0];
                    saved[1] = drawQueue[j][1];
                    saved[2] = drawQueue[j][2];
                    drawQueue[j][0] = drawQueue[j + 1][0];
                    drawQueue[j + 1][0] = saved[0];
                    drawQueue[j][1] = drawQueue[j + 1][1];
                    drawQueue[j + 1][1] = saved[1];
                    drawQueue[j][2] = drawQueue[j + 1][2];
                    drawQueue[j + 1][2] = saved[2];
                }
            }
        }
    }

    /**
     * Map draw list: group 1 for party members, 2 for layer-0 NPCs, 3 for layer-1 NPCs and 4 for
     * live monsters, each keyed by y. Monsters are keyed by y - height.
     */
    void buildEventList() {
        int i = 0;
        for (int j = 0; j < unitCount; j++) {
            setDrawEntry(i, 1, j, players[j].y);
            i++;
        }
        for (int j = 0; j < cartoons[0].length; j++) {
            if (cartoons[0][j].alive) {
                setDrawEntry(i, 2, j, cartoons[0][j].y);
                i++;
            }
            if (cartoons[1][j].alive) {
                setDrawEntry(i, 3, j, cartoons[1][j].y);
                i++;
            }
        }
        if (monsters != null) {
            for (int j = 0; j < monsters.length; j++) {
                if (monsters[j] != null && monsters[j].alive) {
                    setDrawEntry(i, 4, j, monsters[j].y - monsters[j].height);
                    i++;
                }
            }
        }
        sortEvents(i);
    }

    /**
     * Builds the party: players[i] uses partyOrder[i] and an offset of spacing × i (0, -5, -10,
     * ...). unitCount is set to count, and the saved walker states are replaced with 20 empty
     * entries.
     */
    static void setPartySize(int count) {
        switch (count) {
            case 1:
                partyOrder = new int[]{0};
                break;
            case 2:
                partyOrder = new int[]{1, 0};
                break;
            case 3:
                partyOrder = new int[]{1, 2, 0};
                break;
            case 4:
                partyOrder = new int[]{1, 2, 3, 0};
                break;
        }
        unitCount = count;
        players = new Chaser[count];
        Chaser.savedStates = new int[20][4];
        for (int i = 0; i < players.length; i++) {
            players[i] = new Chaser(partyOrder[i], spacing * i);
        }
    }

    /**
     * While the leader is transformed, party members are skipped here and renderFrame draws player
     * instead. On screens 10, 11 and 15, members 1-3 also act as they are drawn.
     */
    void drawEvents(Graphics g) {
        buildEventList();
        for (int i = 0; i < drawCount; i++) {
            switch (drawQueue[i][0]) {
                case 1:
                    if (!player.alive) {
                        if (screenId == 10 || screenId == 11 || screenId == 15) {
                            if (drawQueue[i][1] == 1 || drawQueue[i][1] == 2 || drawQueue[i][1] == 3) {
                                players[drawQueue[i][1]].paint(g);
                                players[drawQueue[i][1]].act();
                            }
                            players[0].paint(g);
                        } else {
                            players[drawQueue[i][1]].renderFrame(g);
                        }
                    }
                    break;
                case 2:
                    cartoons[0][drawQueue[i][1]].paint(g);
                    // The NPC blinks while it is the current quest step's target. Step type 0
                    // matches column 3 of the current step, and type 1 matches column 4 and also
                    // needs conditionMet(). Type 2 matches column 3 of the next step, which the
                    // last step does not have.
                    if (QuestManager.getCurrentQuest() < QuestManager.questStates.length && ((QuestManager.questStates[QuestManager.getCurrentQuest()] == 0 && cartoons[0][drawQueue[i][1]].npcId == QuestManager.questTable[QuestManager.getCurrentQuest()][3]) || (QuestManager.questStates[QuestManager.getCurrentQuest()] == 1 && cartoons[0][drawQueue[i][1]].npcId == QuestManager.questTable[QuestManager.getCurrentQuest()][4] && QuestManager.checkCurrentCondition()) || (QuestManager.getCurrentQuest() < QuestManager.questStates.length - 1 && QuestManager.questStates[QuestManager.getCurrentQuest()] == 2 && cartoons[0][drawQueue[i][1]].npcId == QuestManager.questTable[QuestManager.getCurrentQuest() + 1][3]))) {
                        // blinkFrame turns 1 on the fifth counted frame and 0 on the tenth, when
                        // the count restarts.
                        frame++;
                        if (frame == 5) {
                            blinkFrame = 1;
                        } else if (frame == 10) {
                            blinkFrame = 0;
                            frame = 0;
                        }
                    }
                    break;
                case 3:
                    cartoons[1][drawQueue[i][1]].paint(g);
                    break;
                case 4:
                    monsters[drawQueue[i][1]].drawTrap(g);
                    break;
            }
        }
    }

    /**
     * Whole map frame, in order: tiles, capital border, overlay tiles, the sorted sprites,
     * animated overlay, bars, coin bag, talk indicator and countdown. Then the transformed player
     * with its shadow, the two panels, sparks, lightning, rain on cells 26-30 and 43-48, and the
     * name or gold label.
     */
    public void renderFrame(Graphics g) {
        try {
            MapView.renderMap(g);
            if (CapitalAssets.isCapitalLevel(MapView.getSelectedCell())) {
                CapitalAssets.drawBorderTiles(g);
            }
            MapView.drawOverlayTiles(g);
            drawEvents(g);
            MapView.drawAnimatedOverlay(g);
            MapView.animationTick++;
            frameCounter++;
            Achievements.drawTopBar(g);
            Trap.drawCoinBag(g);
            drawIndicator(g);
            drawTimer(g);
            if (player.alive) {
                // Shadow under the transformed player
                g.setColor(0);
                // animSet 8 gets an elliptic shadow, sets 10, 28, 29, 40 and 47 none, and every
                // other set a 15 px wide lens of five lines.
                if (player.animSet == 8) {
                    g.fillArc(MapView.toScreenX(player.x - 12), MapView.toScreenY(player.y - 6), 24, 12, 0, 360);
                } else if (player.animSet != 40 && player.animSet != 28 && player.animSet != 29 && player.animSet != 10 && player.animSet != 47) {
                    g.drawLine(MapView.toScreenX(player.x - 4), MapView.toScreenY(player.y - 2), MapView.toScreenX(player.x + 4), MapView.toScreenY(player.y - 2));
                    g.drawLine(MapView.toScreenX(player.x - 6), MapView.toScreenY(player.y - 1), MapView.toScreenX(player.x + 6), MapView.toScreenY(player.y - 1));
                    g.drawLine(MapView.toScreenX(player.x - 7), MapView.toScreenY(player.y), MapView.toScreenX(player.x + 7), MapView.toScreenY(player.y));
                    g.drawLine(MapView.toScreenX(player.x - 6), MapView.toScreenY(player.y + 1), MapView.toScreenX(player.x + 6), MapView.toScreenY(player.y + 1));
                    g.drawLine(MapView.toScreenX(player.x - 4), MapView.toScreenY(player.y + 2), MapView.toScreenX(player.x + 4), MapView.toScreenY(player.y + 2));
                }
                player.paint(g);
            }
            drawPanelA(g);
            drawPanelB(g);
            Achievements.drawBottomBar(g);
            WeatherEffects.drawSparks(g);
            WeatherEffects.drawLightning(g);
            if ((MapView.getSelectedCell() >= 26 && MapView.getSelectedCell() <= 30) || (MapView.getSelectedCell() >= 43 && MapView.getSelectedCell() <= 48)) {
                WeatherEffects.drawRain(g, 16777215);
            }
            drawCounter(g);
        } catch (Exception er) {
            System.out.println(" game world draw err: " + er);
        }
    }

    /**
     * Shows the blinking mark above the leader when a triggered object is nearby, or when an NPC
     * is in range, is faced, and screen 10 is not showing. The findReadyEntity call also refreshes
     * activeEntity every frame.
     */
    static void drawIndicator(Graphics g) {
        if (((activeEntity = findReadyEntity()) == null || !checkCollision(false) || screenId == 10) && !isMonsterNearby()) {
            return;
        }
        blinkCount++;
        if (blinkCount == 5) {
            blinkFrame = 1;
        } else if (blinkCount == 10) {
            blinkFrame = 0;
            blinkCount = 0;
        }
        MapView.drawImageFrame(g, (players[0].x - MapView.cameraX) - 6, (players[0].y - MapView.cameraY) - 40, 15, 14, blinkFrame, ResourceLoader.pressImage);
    }

    /**
     * True when a triggered object of set 0, 5 or 13, or of set 17 in state 0, exists outside
     * kinds 4 and 5. checkMonsterHits sets the triggered flags.
     */
    static boolean isMonsterNearby() {
        if (monsters != null) {
            for (int i = 0; i < monsters.length; i++) {
                if ((monsters[i].animSet == 0 || monsters[i].animSet == 5 || monsters[i].animSet == 13 || (monsters[i].animSet == 17 && monsters[i].state == 0)) && monsters[i].kind != 4 && monsters[i].kind != 5 && monsters[i].triggered) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * One map frame. Movement, objects and NPC walks run only when no transition is running. Then
     * come scene scripts, any dialogue queued in pendingAction, the ending on cell 62 at full
     * fade, the countdown, regeneration and achievements. Exceptions are printed so the loop goes
     * on.
     */
    static void updateMap() {
        try {
            if (busyState == 0) {
                if (!player.alive) {
                    if (players[0] != null) {
                        players[0].act();
                    }
                } else {
                    updateTransformedPlayer();
                }
                updateMonsters();
                // NPCs stay frozen while screenId is 12 or 13.
                if (screenId != 13 && screenId != 12) {
                    for (int i = 0; i < cartoons[0].length; i++) {
                        if (cartoons[0][i].alive) {
                            cartoons[0][i].updateWalker();
                        }
                        if (cartoons[1][i].alive) {
                            cartoons[1][i].updateWalker();
                        }
                    }
                }
            }
            // Screens 10 and 11 step the scene script, and 12 ends it.
            if (screenId == 10 || screenId == 11) {
                Achievements.advanceScene();
            }
            if (screenId == 12) {
                Achievements.endScene();
            }
            if (busyState == 0 && pendingAction != -1) {
                startDialogue(1, pendingAction);
                setScreen(6);
                pendingAction = -1;
            }
            // Cell 62 switches to the credits when its fade is at full.
            if (fadeState == 2 && MapView.getSelectedCell() == 62) {
                setScreen(4);
                fadeState = 3;
            }
            updateTimer();
            regenAllies();
            checkStageUnlocks();
        } catch (Exception er) {
            System.out.println(" game word update er : " + er);
        }
    }

    /**
     * Keeps the transformed player inside the map of 16 px tiles: x from its width to columns ×
     * 16, y from its height to rows × 16. For example, a 40-column map allows x up to 640.
     */
    private static void updateTransformedPlayer() {
        player.tickFrame();
        checkTriggers();
        if (player.x < player.width) {
            player.x = player.width;
        }
        if (player.x > MapView.map[0].length * 16) {
            player.x = MapView.map[0].length * 16;
        }
        if (player.y < player.height) {
            player.y = player.height;
        }
        if (player.y > MapView.map.length * 16) {
            player.y = MapView.map.length * 16;
        }
    }

    /**
     * cmd follows keyToAction's directions (1 up, 2 down, 3 left, 4 right), and 5 talks to
     * activeEntity. The frame offsets 0-3 set here are the facings that checkCollision reads.
     */
    private void handleCommand(int cmd, int step) {
        switch (cmd) {
            case 1:
                player.tryTriggers();
                // When screenId is 6 after the trigger check, the player is pushed back by
                // step, opposite to the requested direction, and does not move forward.
                if (screenId != 6) {
                    player.moveBy(0, -step, 0);
                    player.frameOffset = 0;
                    return;
                } else {
                    player.y += step;
                    return;
                }
            case 2:
                player.tryTriggers();
                if (screenId != 6) {
                    player.moveBy(0, step, 1);
                    player.frameOffset = 1;
                    return;
                } else {
                    player.y -= step;
                    return;
                }
            case 3:
                player.tryTriggers();
                if (screenId != 6) {
                    player.moveBy(-step, 0, 2);
                    player.frameOffset = 2;
                    return;
                } else {
                    player.x += step;
                    return;
                }
            case 4:
                player.tryTriggers();
                if (screenId != 6) {
                    player.moveBy(step, 0, 3);
                    player.frameOffset = 3;
                    return;
                } else {
                    player.x -= step;
                    return;
                }
            case 5:
                updateEntity(activeEntity);
                return;
            default:
                return;
        }
    }

    // Box test of the player against an object anchored at its bottom centre.
    static boolean collides(int ox, int oy, int ow, int oh, boolean usePrediction) {
        // ml and mt are the player's left and top edges from its bottom-centre anchor; ol is the
        // object's left edge.
        int ml = player.x - (player.width >> 1);
        int mt = player.y - player.height;
        int mw = player.width;
        int mh = player.height;
        int ol = ox - (ow >> 1);
        int ob = oy;
        return ml + (usePrediction ? player.velX : 0) <= ol + ow && ml + mw + (usePrediction ? player.velX : 0) >= ol && mt + (usePrediction ? player.velY : 0) <= ob && mt + mh + (usePrediction ? player.velY : 0) >= ob - oh;
    }

    /**
     * Touching any object of animSet 16 while transformed ends the transformation.
     */
    static void checkTriggers() {
        if (monsters == null) {
            return;
        }
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i] != null && collides(monsters[i].x, monsters[i].y, monsters[i].width, monsters[i].height, true) && monsters[i].animSet == 16) {
                endTransformation();
            }
        }
    }

    /**
     * Marks per-cell achievements each frame once loading has finished. Most also need the party
     * to have left its start spot or to be inside a region; they test players[0] normally and
     * player while transformed. Each fires only while its entry is still -1.
     */
    private static void checkStageUnlocks() {
        if (ResourceLoader.loading) {
            return;
        }
        if (MapView.getSelectedCell() == 1) {
            if (Achievements.unlocked[0] == -1) {
                Achievements.unlock(0);
            }
            if (((players[0].x != 478 || players[0].y != 278) && !player.alive) && Achievements.unlocked[1] == -1) {
                Achievements.unlock(1);
            }
        }
        if (MapView.getSelectedCell() == 5 && ((players[0].x != 365 || players[0].y != 243) && !player.alive) && Achievements.unlocked[2] == -1) {
            Achievements.unlock(2);
        }
        if (MapView.getSelectedCell() == 7) {
            if (((players[0].x != 533 || players[0].y != 330) && !player.alive) && Achievements.unlocked[3] == -1) {
                Achievements.unlock(3);
            }
            if (player.x != 533 && player.y != 330 && player.alive && Achievements.unlocked[3] == -1) {
                Achievements.unlock(3);
            }
        }
        if (MapView.getSelectedCell() == 12) {
            if (players[0].x >= 212 && players[0].y >= 76 && players[0].y <= 264 && !player.alive && Achievements.unlocked[4] == -1) {
                Achievements.unlock(4);
            }
            if (player.x > 212 && player.y > 76 && player.y <= 264 && player.alive && Achievements.unlocked[4] == -1) {
                Achievements.unlock(4);
            }
        }
        if (MapView.getSelectedCell() == 7 && unitCount == 3 && Achievements.unlocked[6] == -1) {
            Achievements.unlock(6);
        }
        if (MapView.getSelectedCell() == 13 && ((players[0].x != 533 || players[0].y != 330) && !player.alive) && Achievements.unlocked[7] == -1) {
            Chaser.resetTrail();
            Achievements.unlock(7);
        }
        if (MapView.getSelectedCell() == 18 && Achievements.unlocked[9] == -1) {
            Achievements.unlock(9);
        }
        if (MapView.getSelectedCell() == 19 && Achievements.unlocked[11] == -1) {
            Achievements.unlock(11);
        }
        if (MapView.getSelectedCell() == 24) {
            if (players[0].x <= 236 && players[0].y >= 170 && !player.alive && Achievements.unlocked[12] == -1) {
                Chaser.resetTrail();
                Achievements.unlock(12);
            }
            if (player.x < 236 && player.y > 170 && player.alive && Achievements.unlocked[12] == -1) {
                Achievements.unlock(12);
            }
        }
        if (MapView.getSelectedCell() == 19 && unitCount == 4 && Achievements.unlocked[14] == -1) {
            Achievements.unlock(14);
        }
        if (MapView.getSelectedCell() == 25 && Achievements.unlocked[15] == -1) {
            Achievements.unlock(15);
        }
        if (MapView.getSelectedCell() == 30 && Achievements.unlocked[16] == -1) {
            Achievements.unlock(16);
        }
        if (MapView.getSelectedCell() == 31 && Achievements.unlocked[18] == -1) {
            Achievements.unlock(18);
        }
        if (MapView.getSelectedCell() == 36) {
            if (players[0].x >= 228 && players[0].y > 87 && players[0].y < 252 && !player.alive && Achievements.unlocked[19] == -1) {
                Achievements.unlock(19);
            }
            if (player.x >= 228 && player.y >= 87 && player.y < 252 && player.alive && Achievements.unlocked[19] == -1) {
                Achievements.unlock(19);
            }
        }
        if (MapView.getSelectedCell() == 37 && Achievements.unlocked[21] == -1) {
            Achievements.unlock(21);
        }
        if (MapView.getSelectedCell() == 41 && Achievements.unlocked[22] == -1) {
            Achievements.unlock(22);
        }
        if (MapView.getSelectedCell() == 43 && Achievements.unlocked[24] == -1) {
            Achievements.unlock(24);
        }
        if (MapView.getSelectedCell() == 48 && (((player.x < 240 && player.alive) || (players[0].x < 240 && !player.alive)) && Achievements.unlocked[25] == -1)) {
            Achievements.unlock(25);
        }
        if (MapView.getSelectedCell() == 49 && Achievements.unlocked[27] == -1) {
            Achievements.unlock(27);
        }
        if (MapView.getSelectedCell() == 56 && Achievements.unlocked[28] == -1) {
            Achievements.unlock(28);
        }
    }

    /**
     * Puts the leader where the transformed player stood and clears the trail. It does nothing
     * when no transformation is active.
     */
    static void endTransformation() {
        if (player.alive) {
            players[0].x = player.x;
            players[0].y = player.y;
            player.alive = false;
            Chaser.resetTrail();
        }
    }

    // Every 50 frames, each ally regains a tenth of its maximum, capped at the maximum.
    static void regenAllies() {
        // Only runs in screenId 0, on frame counts divisible by 50, including 0.
        if (screenId != 0 || frameCount % 50 != 0) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            // For example, life 130 of 150: the gap of 20 is more than 15 (a tenth), so life
            // becomes 145. Next time the gap of 5 is not, so life becomes 150.
            heroes[i].life = heroes[i].life < heroes[i].maxLife ? heroes[i].maxLife - heroes[i].life > heroes[i].maxLife / 10 ? heroes[i].life + (heroes[i].maxLife / 10) : heroes[i].maxLife : heroes[i].maxLife;
            heroes[i].magic = heroes[i].magic < heroes[i].maxMagic ? heroes[i].maxMagic - heroes[i].magic > heroes[i].maxMagic / 10 ? heroes[i].magic + (heroes[i].maxMagic / 10) : heroes[i].maxMagic : heroes[i].maxMagic;
        }
    }

    /**
     * Map-screen keys. Nothing happens while panelA plays or while any fade or transition runs.
     * Action 5 (left soft key only) opens the game menu, 7 returns to the capital, 9 rotates the
     * party, 11 calls the lightning and 12 toggles the transformation. 7, 11 and 12 open their
     * purchase offer until bought, and every other action moves.
     */
    public void onKey(int key, int command) {
        if (panelAOpen) {
            return;
        }
        // The fade and transition checks come after the panel check, so these keys are dropped
        // rather than queued.
        if (fadeState != 0 || busyState != 0) {
            return;
        }
        switch (key) {
            case 5:
                // The menu opens only when keyCode is KEY_SOFT_LEFT.
                if (keyCode != KEY_SOFT_LEFT) {
                    return;
                }
                ResourceLoader.selectIndex = 0;
                menuCursor = 0;
                frameCount = 0;
                timer = 1;
                WeatherEffects.lightningActive = false;
                // If the current quest's condition is of type 1 on an item held in the inventory,
                // its progress is synced to that item's count.
                if (QuestManager.getCurrentQuest() < QuestManager.questTable.length) {
                    for (int i = 0; i < Chaser.shortSlots.length; i++) {
                        if (QuestManager.conditionTable[QuestManager.getCurrentQuest()][0] == 1 && Chaser.shortSlots[i][0] == QuestManager.conditionTable[QuestManager.getCurrentQuest()][1]) {
                            QuestManager.setProgress(Chaser.shortSlots[i][4]);
                        }
                    }
                }
                if (unitCount > 1) {
                    Effects.setMenuCursor(0);
                    for (int i = 0; i < heroes.length; i++) {
                        // The first unitCount - 1 heroes are placed at x, y pairs from
                        // heroPositions; e.g. hero 1 goes to (152, 115). The rest are disabled.
                        if (i < unitCount - 1) {
                            heroes[i].init(31 + i, i, heroPositions[i * 2], heroPositions[(i * 2) + 1], heroes[i].level, heroes[i].turnTimer, heroes[i].life, heroes[i].maxLife, heroes[i].magic, heroes[i].maxMagic, heroes[i].rage, heroes[i].attack, heroes[i].defense, heroes[i].gaugeStep, heroes[i].evasion, heroes[i].critRate, heroes[i].accuracy);
                        } else {
                            heroes[i].alive = false;
                        }
                    }
                } else {
                    Effects.setMenuCursor(3);
                }
                setScreen(2);
                return;
            case 7:
                if (unitCount >= 3) {
                    if (pay2Q) {
                        // Not available from cell 55 on. Costs 60 of hero 1's magic and sends the
                        // leader to (284, 240).
                        if (MapView.getSelectedCell() >= 55) {
                            return;
                        }
                        if (heroes[1].magic >= 60) {
                            heroes[1].spendMagic(60);
                            for (int i = 0; i < CapitalAssets.CAPITAL_CELLS.length; i++) {
                                // Selects the capital that the current cell lies 1-5 cells past;
                                // for example, a cell 3 past a capital selects that capital.
                                if (MapView.getSelectedCell() - CapitalAssets.CAPITAL_CELLS[i] < 6 && MapView.getSelectedCell() > CapitalAssets.CAPITAL_CELLS[i]) {
                                    MapView.setSelectedCell(CapitalAssets.CAPITAL_CELLS[i]);
                                }
                            }
                            switchScene(4);
                            // A transformation ends first, so it can't put the leader back on
                            // its spot on the old map.
                            endTransformation();
                            players[0].x = 284;
                            players[0].y = 240;
                            Chaser.resetTrail();
                            return;
                        }
                        message = "\u9b54\u6cd5\u4e0d\u8db3";
                        setScreen(19);
                        return;
                    }
                    // Without the purchase, the key opens offer 3.
                    requestSms(3, 1);
                    return;
                }
                return;
            case 9:
                // Rotate the party order by one
                int temp = partyOrder[0];
                // Shifts the order left by one. For example, {1, 2, 0} becomes {2, 0, 1}, and each
                // member's animSet follows.
                for (int i = 0; i < partyOrder.length && i != partyOrder.length - 1; i++) {
                    partyOrder[i] = partyOrder[i + 1];
                }
                partyOrder[partyOrder.length - 1] = temp;
                for (int i = 0; i < players.length; i++) {
                    players[i].animSet = partyOrder[i];
                }
                return;
            case 11:
                // Needs four members and no running effect. Costs 100 of hero 2's magic and sets
                // every hero's rage to 100.
                if (unitCount == 4 && !WeatherEffects.lightningActive) {
                    if (payTag) {
                        if (heroes[2].magic >= 100) {
                            heroes[2].spendMagic(100);
                            WeatherEffects.triggerLightning();
                            for (int i = 0; i < heroes.length; i++) {
                                heroes[i].rage = 100;
                            }
                            return;
                        }
                        message = "\u9b54\u6cd5\u4e0d\u8db3";
                        setScreen(19);
                        return;
                    }
                    requestSms(4, 1);
                    return;
                }
                return;
            case 12:
                if (!effectPool.alive && unitCount >= 2) {
                    if (!bomb) {
                        requestSms(2, 1);
                        return;
                    }
                    if (!player.alive) {
                        if (heroes[0].magic < 50) {
                            message = "\u9b54\u6cd5\u4e0d\u8db3";
                            setScreen(19);
                            return;
                        }
                        // Clears every object's triggered flag and picks one of ten forms at
                        // random. The leader is parked at (-10, -10), and player takes its place
                        // with a 10 by 10 box in state 1.
                        for (int i = 0; i < monsters.length; i++) {
                            monsters[i].triggered = false;
                        }
                        int[] skills = new int[]{4, 5, 8, 9, 10, 25, 28, 29, 36, 40};
                        int skill = skills[ResourceLoader.randomBetween(0, skills.length)];
                        player.alive = true;
                        player.animSet = skill;
                        heroes[0].spendMagic(50);
                        ResourceLoader.loadActorImage(skill);
                        player.x = players[0].x;
                        player.y = players[0].y;
                        player.frame = 0;
                        players[0].x = -10;
                        players[0].y = -10;
                        player.state = 1;
                        player.width = 10;
                        player.height = 10;
                        if (activeEntity != null) {
                            activeEntity.setBusy(false);
                        }
                        ActionSprite.restartAt(effectPool, 16, player.x, player.y - 10);
                        return;
                    }
                    // Turning back happens only where the transformed player's box is walkable, so
                    // the leader never reappears inside a wall.
                    if (!ResourceLoader.isAreaWalkable(player.getBounds(true))) {
                        return;
                    }
                    endTransformation();
                    ActionSprite.restartAt(effectPool, 16, player.x, player.y - 10);
                    return;
                }
                return;
            default:
                int step = 8;
                if (player.alive) {
                    handleCommand(command, step);
                    return;
                } else {
                    // Without a transformation, the leader itself handles the move.
                    players[0].applyCommand(command);
                    return;
                }
        }
    }
    static int recordIndex;
    static boolean collided = false;
    /**
     * Countdown in seconds for the timed section; drawTimer shows it and updateTimer lowers it.
     */
    static int timeLeft = 480;
    static int frameCounte = 0;
    static final byte FADE_STEP = 3;
    static int fightTurn;
    static byte[] enemyTypes;
    /**
     * One flag per NPC id 41-50, at index id - 41. 0 lets createNpcs place that NPC.
     */
    static int[] flags = new int[10];
    static boolean imageLoading;
    static boolean loadFinished;
    static long sceneStartTime;

    /**
     * Marks the screen area around each queued sprite as dirty. Party members get a box 48 px wide
     * and 48 tall above their feet, and NPCs get 16 by 16.
     */
    static void markQueuedRegions() {
        for (int i = 0; i < World.drawCount; ++i) {
            switch (World.drawQueue[i][0]) {
                case 1: {
                    MapView.markRegionDirty(World.players[World.drawQueue[i][1]].x - 8 - 16, World.players[World.drawQueue[i][1]].y - 48, World.players[World.drawQueue[i][1]].x + 8 + 16, World.players[World.drawQueue[i][1]].y);
                    break;
                }
                case 2: {
                    MapView.markRegionDirty(World.cartoons[0][World.drawQueue[i][1]].x - 8, World.cartoons[0][World.drawQueue[i][1]].y - 16, World.cartoons[0][World.drawQueue[i][1]].x + 8, World.cartoons[0][World.drawQueue[i][1]].y);
                    break;
                }
                case 3: {
                    MapView.markRegionDirty(World.cartoons[1][World.drawQueue[i][1]].x - 8, World.cartoons[1][World.drawQueue[i][1]].y - 16, World.cartoons[1][World.drawQueue[i][1]].x + 8, World.cartoons[1][World.drawQueue[i][1]].y);
                    break;
                }
                default:
                    break;
            }
        }
    }
    /**
     * A black copy 1 px down and right, then the text in color on top.
     */
    static void drawShadowText(final Graphics g, final String text, final int x, final int y, final int color, final int anchor) {
        g.setFont(smallFont);
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
    /**
     * Four copies in outlineColor, shifted 1 px left, right, up and down, then the text in color.
     */
    static void drawOutlinedText(final Graphics g, final String text, final int x, final int y, final int outlineColor, final int color, final int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
    // '&' starts a new line; a line also breaks after lineLength characters
    static void drawWrappedText(final Graphics g, final String text, final int x, final int y, final int lineLength, final int anchor) {
        // For example, lineLength 11 with 15 characters and no '&' gives lines of 11 and 4. Lines
        // are 18 px apart in one fixed colour with a black shadow, and the array holds 50 lines.
        final int length = text.length();
        final String[] lines = new String[50];
        int lineChars = 0;
        int lineCount = 0;
        for (int pos = 0; pos < length; ++pos) {
            if (text.charAt(pos) == '&' || lineChars == lineLength) {
                lineChars = 0;
                ++lineCount;
            }
            if (text.charAt(pos) != '&') {
                if (lines[lineCount] == null) {
                    lines[lineCount] = text.substring(pos, pos + 1);
                }
                else {
                    lines[lineCount] = String.valueOf(lines[lineCount]) + text.charAt(pos);
                }
                ++lineChars;
            }
        }
        if (lineChars > 0 && lineChars <= lineLength) {
            ++lineCount;
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        for (int line = 0; line < lineCount; ++line) {
            g.setColor(0);
            g.drawString(lines[line], x + 1, y + line * 18 + 1, anchor);
            g.setColor(16314520);
            g.drawString(lines[line], x, y + line * 18, anchor);
        }
    }
    /**
     * Splits the same way as drawWrappedText, but in a single colour, without a shadow, with lines
     * spaced by the font height.
     */
    static void drawWrappedLines(final Graphics g, final String text, final int x, final int y, final int lineLength, final int color, final int anchor) {
        final int length = text.length();
        final String[] lines = new String[50];
        int lineChars = 0;
        int lineCount = 0;
        for (int pos = 0; pos < length; ++pos) {
            if (text.charAt(pos) == '&' || lineChars == lineLength) {
                lineChars = 0;
                ++lineCount;
            }
            if (text.charAt(pos) != '&') {
                if (lines[lineCount] == null) {
                    lines[lineCount] = text.substring(pos, pos + 1);
                }
                else {
                    lines[lineCount] = String.valueOf(lines[lineCount]) + text.charAt(pos);
                }
                ++lineChars;
            }
        }
        if (lineChars > 0 && lineChars <= lineLength) {
            ++lineCount;
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        for (int line = 0; line < lineCount; ++line) {
            g.setColor(color);
            g.drawString(lines[line], x, y + line * smallFont.getHeight(), anchor);
        }
    }
    /**
     * Loads everything for the selected map cell. createMonsters needs the trap and door data read
     * just before it, and createNpcs needs the NPC data from loadNpcData. Exceptions are printed
     * and the scene goes on.
     */
    static void loadScene() {
        ResourceLoader.clearFightImages();
        try {
            for (int i = 0; i < World.unitCount; ++i) {
                ResourceLoader.loadActorImage(i);
            }
            World.engine.readSkipFile();
            MapView.locateSelectedCell();
            if (CapitalAssets.isCapitalLevel(MapView.getSelectedCell())) {
                CapitalAssets.loadCapitalImages();
            }
            else {
                MapView.loadMap();
            }
            World.engine.readRoleFile();
            World.engine.readActorFrames();
            World.engine.readEffectFile();
            ResourceLoader.readIndexArrays(0);
            ResourceLoader.readIndexArrays(2);
            NpcWalker.loadNpcData();
            World.engine.readTrapFile();
            World.engine.readDoorFile();
            // Objects are created before the cutscene arrival step and the NPCs.
            createMonsters();
            Cutscene.arrive();
            createNpcs();
            World.engine.readShopFile();
            ResourceLoader.readIndexArrays(3);
            // Entering cell 5, 12, 24, 36 or 48 for the first time marks its achievement
            // (saved with the game record). A state of -1 means not yet achieved.
            if (Achievements.unlocked[2] == -1 && MapView.getSelectedCell() == 5) {
                Achievements.unlock(2);
            }
            if (Achievements.unlocked[4] == -1 && MapView.getSelectedCell() == 12) {
                Achievements.unlock(4);
            }
            if (Achievements.unlocked[12] == -1 && MapView.getSelectedCell() == 24) {
                Achievements.unlock(12);
            }
            if (Achievements.unlocked[19] == -1 && MapView.getSelectedCell() == 36) {
                Achievements.unlock(19);
            }
            if (Achievements.unlocked[25] == -1 && MapView.getSelectedCell() == 48) {
                Achievements.unlock(25);
            }
            Achievements.placeBoss();
            Portrait.loadPortraits();
            ResourceLoader.loadStatusImages();
            // The location banner shows again on every map entered.
            World.frameCounter = 0;
            // busy false lets drawCounter show the location name for about 20 frames before it
            // switches to the gold total.
            World.busy = false;
            World.sceneStartTime = System.currentTimeMillis();
            World.loadFinished = false;
            World.imageLoading = false;
            ResourceLoader.loadTransImages();

            System.gc();
        }
        catch (Exception ex) {
            System.out.println(" load scene res : " + ex);
        }
    }
    /**
     * Copies count consecutive door records, each doorRecordSize shorts long, starting at record, into
     * free monster slots. When count is 0, the -1 start is never read.
     */
    static void loadRecords(int record, final int count) {
        final short[] values = new short[ResourceLoader.doorRecordSize];
        for (int i = 0; i < count; ++i) {
            for (int j = 0; j < ResourceLoader.doorRecordSize; ++j) {
                values[j] = ResourceLoader.doorData[record * ResourceLoader.doorRecordSize + j];
            }
            spawnFromRecord(values);
            ResourceLoader.loadTrapImage(16);
            ++record;
        }
    }
    /**
     * Counts door records whose field 9 equals the current cell and remembers the first one.
     * loadRecords copies recordCount records from there, so the matching records must be
     * consecutive.
     */
    static void createMonsters() {
        int recordCount = 0;
        int firstRecord = -1;
        final int trapCount = ResourceLoader.trapData.length / ResourceLoader.trapRecordSize;
        for (int i = 0; i < ResourceLoader.doorData.length / ResourceLoader.doorRecordSize; ++i) {
            if (MapView.getSelectedCell() == ResourceLoader.doorData[9 + i * ResourceLoader.doorRecordSize]) {
                ++recordCount;
                if (firstRecord == -1) {
                    firstRecord = i;
                }
            }
        }
        // One object per trap record plus the matching doors; for example, 10 traps and 2 doors
        // give 12.
        World.monsters = new Trap[trapCount + recordCount];
        for (int j = 0; j < World.monsters.length; ++j) {
            World.monsters[j] = new Trap();
        }
        if (World.monsters == null) {
            return;
        }
        loadMonsters(trapCount);
        loadRecords(firstRecord, recordCount);
        System.gc();
    }
    /**
     * Fills the first count slots from consecutive trap records of trapRecordSize shorts each. Capital
     * levels load trap images in bulk instead of per trap.
     */
    private static void loadMonsters(final int count) {
        if (CapitalAssets.isCapitalLevel(MapView.getSelectedCell())) {
            CapitalAssets.loadCapitalTrapImages();
            World.recordIndex = 0;
            final short[] values = new short[ResourceLoader.trapRecordSize];
            for (int i = 0; i < count; ++i) {
                for (int j = 0; j < ResourceLoader.trapRecordSize; ++j) {
                    if (!World.monsters[i].alive) {
                        values[j] = ResourceLoader.trapData[World.recordIndex * ResourceLoader.trapRecordSize + j];
                    }
                }
                World.monsters[i] = new Trap(values);
                ++World.recordIndex;
            }
            return;
        }
        World.recordIndex = 0;
        final short[] values = new short[ResourceLoader.trapRecordSize];
        for (int i = 0; i < count; ++i) {
            for (int j = 0; j < ResourceLoader.trapRecordSize; ++j) {
                if (!World.monsters[i].alive) {
                    values[j] = ResourceLoader.trapData[World.recordIndex * ResourceLoader.trapRecordSize + j];
                }
            }
            World.monsters[i] = new Trap(values);
            ResourceLoader.loadTrapImage(values[1]);
            ++World.recordIndex;
        }
    }
    /**
     * Resets the first object that is not alive from the record, giving it its slot index.
     */
    static void spawnFromRecord(final short[] values) {
        for (int i = 0; i < World.monsters.length; ++i) {
            if (!World.monsters[i].alive) {
                World.monsters[i].reset(values, i);
                break;
            }
        }
    }
    /**
     * Number of heroes in the downed state 8.
     */
    static int countDownedHeroes() {
        int count = 0;
        for (int i = 0; i < World.heroes.length; ++i) {
            if (World.heroes[i].state == 8) {
                ++count;
            }
        }
        return count;
    }
    /**
     * Creates the fixed pools once, from the constructor: the leader, the loader, three heroes
     * (not alive), six hit effects, six popups, three bubbles and three enemies.
     */
    public static void initGameObjects() {
        World.players[0] = new Chaser();
        World.engine = new ResourceLoader();
        for (int i = 0; i < World.heroes.length; ++i) {
            World.heroes[i] = new BattleUnit();
            World.heroes[i].alive = false;
        }
        for (int i = 0; i < World.hitEffects.length; ++i) {
            World.hitEffects[i] = new ActionSprite();
        }
        for (int i = 0; i < World.dialogs.length; ++i) {
            World.dialogs[i] = new ActionSprite();
        }
        for (int i = 0; i < World.bubbles.length; ++i) {
            World.bubbles[i] = new ActionSprite();
        }
        for (int i = 0; i < World.enemies.length; ++i) {
            World.enemies[i] = new BattleActor();
        }
        Chaser.initState();
        ResourceLoader.selectIndex = 0;
    }
    /**
     * Prepares a fight. It resets rewards, popups and the target queue, places the fight party,
     * and chooses enemies. Outside stages 20-27, enemies are drawn at random from the list for
     * MapView.level. Stage 20 fights its own set plus set 9, and stages 21-27 fight one enemy of
     * the stage's own id.
     */
    static void loadFight() {
        for (int i = 0; i < World.heroLinks.length; ++i) {
            World.heroLinks[i] = (byte)i;
        }
        WeatherEffects.lightningActive = false;
        World.frame = 0;
        World.cursor = 0;
        ResourceLoader.selectIndex = 0;
        ResourceLoader.expPool = 0;
        ResourceLoader.goldPool = 0;
        ResourceLoader.pendingCount = Chaser.slots[0][7];
        World.enemyTypes = new byte[World.battleMode];
        final byte[] fallbackTypes = { 14, 18, 20 };
        try {
            for (int j = 0; j < World.heroes.length; ++j) {
                // Only the first unitCount-1 heroes take part, at coordinate pairs from
                // heroPositions: (145,146), (152,115) and (152,177). The rest are marked not
                // alive.
                if (j < World.unitCount - 1) {
                    World.heroes[j].init(31 + j, j, World.heroPositions[j * 2], World.heroPositions[j * 2 + 1], World.heroes[j].level, World.heroes[j].turnTimer, World.heroes[j].life, World.heroes[j].maxLife, World.heroes[j].magic, World.heroes[j].maxMagic, World.heroes[j].rage, World.heroes[j].attack, World.heroes[j].defense, World.heroes[j].gaugeStep, World.heroes[j].evasion, World.heroes[j].critRate, World.heroes[j].accuracy);
                }
                else {
                    World.heroes[j].alive = false;
                }
            }
            // moveQueue starts as 0-3; isValidTarget searches this list of remaining targets.
            for (int k = 0; k < 4; ++k) {
                ResourceLoader.moveQueue[k] = (byte)k;
            }
            if (World.stageId >= 28 || World.stageId < 20) {
                for (int l = 0; l < World.battleMode; ++l) {
                    byte enemyType = ResourceLoader.otherBytes[MapView.level - 1][ResourceLoader.randomBetween(0, ResourceLoader.otherBytes[MapView.level - 1].length)];
                    World.enemyTypes[l] = enemyType;
                    // With three enemies, when the first two match, the third is given the same
                    // set, and when they differ, a third equal to the first becomes the second.
                    if (World.battleMode == 3) {
                        if (World.enemyTypes[1] != 25 && World.enemyTypes[1] != 26 && World.enemyTypes[2] != 25 && World.enemyTypes[2] != 26) {
                            if (l == 2) {
                                if (World.enemyTypes[0] != World.enemyTypes[1]) {
                                    if (enemyType == World.enemyTypes[0] && enemyType != World.enemyTypes[1]) {
                                        enemyType = World.enemyTypes[1];
                                    }
                                }
                                else if (enemyType != World.enemyTypes[1]) {
                                    enemyType = World.enemyTypes[1];
                                }
                            }
                        }
                        else {
                            if (l == 1) {
                                // A 25 or 26 rolled for slot 1 or 2 is replaced. In slot 1, 25
                                // becomes 14 or 18 at random and 26 becomes 20. In slot 2, 25
                                // copies slot 1 and 26 becomes 20.
                                if (World.enemyTypes[l] == 25) {
                                    enemyType = ((ResourceLoader.randomBetween(1, 11) % 2 == 0) ? fallbackTypes[0] : fallbackTypes[1]);
                                }
                                else {
                                    enemyType = fallbackTypes[2];
                                }
                            }
                            else if (l == 2) {
                                if (World.enemyTypes[l] == 25) {
                                    enemyType = World.enemyTypes[1];
                                }
                                else {
                                    enemyType = fallbackTypes[2];
                                }
                            }
                            World.enemyTypes[l] = enemyType;
                        }
                    }
                    // Each enemy's spawn pair starts at (battleMode-1)*battleMode plus 2*l. For
                    // example, battleMode 3 puts enemy 1 at fightPositions[8] and [9], while
                    // battleMode 1 uses [0] and [1].
                    World.enemies[l].init(l, enemyType, ResourceLoader.fightPositions[(World.battleMode - 1) * World.battleMode + l * 2], ResourceLoader.fightPositions[(World.battleMode - 1) * World.battleMode + (l * 2 + 1)], false);
                    ResourceLoader.loadEnemyImage(enemyType);
                }
            }
            else if (World.stageId == 20) {
                World.enemies[0].init(0, World.stageId, ResourceLoader.fightPositions[(World.battleMode - 1) * World.battleMode + 0], ResourceLoader.fightPositions[(World.battleMode - 1) * World.battleMode + 1], false);
                ResourceLoader.loadEnemyImage(World.stageId);
                World.enemies[1].init(1, 9, ResourceLoader.fightPositions[(World.battleMode - 1) * World.battleMode + 2], ResourceLoader.fightPositions[(World.battleMode - 1) * World.battleMode + 3], false);
                ResourceLoader.loadEnemyImage(9);
            }
            else {
                World.enemies[0].init(0, World.stageId, ResourceLoader.fightPositions[0], ResourceLoader.fightPositions[1], false);
                ResourceLoader.loadEnemyImage(World.stageId);
            }
            World.fightTurn = 0;
            skipHeroes();
            ResourceLoader.loadFightImages();
        }
        catch (Exception ex) {
            System.out.println(" load fight res err : " + ex);
        }
    }
    /**
     * Lists, in order, the inventory rows that hold an item (column 0 not -1) and whose column 1
     * is not excludedOwner, into the first free goodsSlots entries. goodsCount counts those rows.
     */
    static void buildSlotMap(final int excludedOwner) {
        for (int i = 0; i < World.goodsSlots.length; ++i) {
            World.goodsSlots[i] = -1;
        }
        World.goodsCount = 0;
        for (int j = 0; j < Chaser.shortSlots.length; ++j) {
            if (Chaser.shortSlots[j][0] != -1) {
                final int emptyGoodsSlot = findEmptyGoodsSlot();
                if (Chaser.shortSlots[j][1] != excludedOwner) {
                    if (emptyGoodsSlot != -1) {
                        World.goodsSlots[emptyGoodsSlot] = j;
                    }
                    ++World.goodsCount;
                }
            }
        }
    }
    /**
     * Creates the NPCs of the current cell from their records. A record id above 50 goes to layer
     * 1 and ends the scan for a one-member party. Exceptions are printed.
     */
    static void createNpcs() {
        try {
            if (World.screenId == 1) {
                ResourceLoader.pendingRefresh = false;
            }
            World.recordIndex = 0;
            for (int i = 0; i < NpcWalker.npcData.length / NpcWalker.NPC_RECORD_LENGTH; ++i) {
                int layer = 0;
                final short[] values = new short[NpcWalker.NPC_RECORD_LENGTH];
                // The layer is chosen by the record id in field 0.
                if (NpcWalker.npcData[0 + i * NpcWalker.NPC_RECORD_LENGTH] > 50) {
                    layer = 1;
                    if (World.unitCount < 2) {
                        break;
                    }
                }
                final int freeNpcSlot = findFreeNpcSlot(layer);
                if (freeNpcSlot > -1) {
                    // NPCs 41 to 50 only appear while their flag is still 0
                    if (NpcWalker.npcData[0 + i * NpcWalker.NPC_RECORD_LENGTH] <= 40 || NpcWalker.npcData[0 + i * NpcWalker.NPC_RECORD_LENGTH] > 50 || NpcWalker.npcData[0 + i * NpcWalker.NPC_RECORD_LENGTH] > 40 && NpcWalker.npcData[0 + i * NpcWalker.NPC_RECORD_LENGTH] <= 50 && World.flags[NpcWalker.npcData[0 + i * NpcWalker.NPC_RECORD_LENGTH] - 41] == 0) {
                        for (int j = 0; j < NpcWalker.NPC_RECORD_LENGTH; ++j) {
                            values[j] = NpcWalker.npcData[World.recordIndex * NpcWalker.NPC_RECORD_LENGTH + j];
                        }
                        // Saved layer-0 positions are restored from savedPositions, which holds four
                        // entries per NPC: three fields and the waypoint index. The table is
                        // dropped after the last record.
                        if (ResourceLoader.pendingRefresh && World.screenId == 0 && layer == 0) {
                            values[2] = (short)NpcWalker.savedPositions[freeNpcSlot * 4];
                            values[3] = (short)NpcWalker.savedPositions[freeNpcSlot * 4 + 1];
                            values[4] = (short)NpcWalker.savedPositions[freeNpcSlot * 4 + 2];
                            World.cartoons[0][freeNpcSlot].waypointIndex = NpcWalker.savedPositions[freeNpcSlot * 4 + 3];
                            if (i == NpcWalker.npcData.length / NpcWalker.NPC_RECORD_LENGTH - 1) {
                                ResourceLoader.pendingRefresh = false;
                                NpcWalker.savedPositions = null;
                            }
                        }
                        World.cartoons[layer][freeNpcSlot].initNpc(values, freeNpcSlot);
                        ResourceLoader.readColorArrays(3);
                        // Actor 43 is recoloured past cell 6 with colour row (cell - 1) / 6 - 1;
                        // for example, cell 13 uses row 1.
                        if (values[1] == 43 && MapView.getSelectedCell() > 6) {
                            ResourceLoader.actorImages[values[1]] = ResourceLoader.loadRecoloredImage("/res/actor/p" + values[1] + ".png", ResourceLoader.npcColors[(MapView.getSelectedCell() - 1) / 6 - 1], ResourceLoader.npcColorsAlt[(MapView.getSelectedCell() - 1) / 6 - 1], false);
                        }
                        else {
                            ResourceLoader.loadActorImage(values[1]);
                        }
                        ++World.recordIndex;
                    }
                    else {
                        ++World.recordIndex;
                    }
                }
            }
        }
        catch (Exception ex) {
            System.out.println("create NPC error ,ex = " + ex);
        }
    }
    /**
     * First walker in the layer that is not alive, or -1 when the layer is full.
     */
    static int findFreeNpcSlot(final int layer) {
        for (int i = 0; i < World.cartoons[layer].length; ++i) {
            if (!World.cartoons[layer][i].alive) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Returns the first sprite that is not alive, searching every entry but the last, or null.
     */
    static Sprite findFreeEntity(final Sprite[] sprites) {
        for (int i = 0; i < sprites.length - 1; ++i) {
            if (!sprites[i].alive) {
                return sprites[i];
            }
        }
        return null;
    }
    static int findFreeEffect() {
        for (int i = 0; i < World.hitEffects.length; ++i) {
            if (!World.hitEffects[i].alive) {
                return i;
            }
        }
        return -1;
    }
    /**
     * An effect tied to an enemy (owner slot not -1) is released together with that enemy's
     * statusEffect when the enemy dies or the effect ends.
     */
    static void updateEffects() {
        if (World.hitEffects != null) {
            for (int i = 0; i < World.hitEffects.length; ++i) {
                if (World.hitEffects[i] != null) {
                    if (World.hitEffects[i].alive) {
                        World.hitEffects[i].loopFrame();
                        if (World.hitEffects[i].getOwnerSlot() != -1 && !World.enemies[World.hitEffects[i].getOwnerSlot()].alive) {
                            World.hitEffects[i].alive = false;
                            World.enemies[World.hitEffects[i].getOwnerSlot()].statusEffect = 0;
                            World.hitEffects[i].setOwnerSlot(-1);
                        }
                    }
                    else if (World.hitEffects[i].getOwnerSlot() != -1) {
                        World.enemies[World.hitEffects[i].getOwnerSlot()].statusEffect = 0;
                        World.hitEffects[i].setOwnerSlot(-1);
                    }
                }
            }
        }
    }
    /**
     * Only popups 0-2 play here; the number popups 3-5 are driven through drawFrame in
     * drawDialogs.
     */
    static void updateDialogs() {
        for (int i = 0; i < World.dialogs.length - 3; ++i) {
            if (World.dialogs[i].alive) {
                World.dialogs[i].playOnce();
            }
        }
    }
    static void updateBubbles() {
        for (int i = 0; i < World.bubbles.length; ++i) {
            if (World.bubbles[i].alive) {
                World.bubbles[i].playOnce();
            }
        }
    }
    static void drawEffects(final Graphics graphics) {
        for (int i = 0; i < World.hitEffects.length; ++i) {
            if (World.hitEffects[i].alive) {
                World.hitEffects[i].render(graphics);
            }
        }
    }
    /**
     * Free slot among popups 0-2, or -1.
     */
    static int findFreeDialogSlot() {
        for (int i = 0; i < World.dialogs.length - 3; ++i) {
            if (!World.dialogs[i].alive) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Free slot among the number popups 3-5, or -1.
     */
    static int findFreeSpecialDialog() {
        for (int i = 3; i < World.dialogs.length; ++i) {
            if (!World.dialogs[i].alive) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Pass i draws popup i, bubble i and number popup 3 + i, so three passes cover all six popups
     * and the three bubbles.
     */
    static void drawDialogs(final Graphics graphics) {
        for (int i = 0; i < World.dialogs.length - 3; ++i) {
            if (World.dialogs[i].alive) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                World.dialogs[i].render(graphics);
            }
            if (World.bubbles[i].alive) {
                World.bubbles[i].render(graphics);
            }
            World.dialogs[3 + i].drawFrame(graphics);
        }
    }
    /**
     * Shows a number popup at (x, y); when all three are busy, nothing is shown.
     */
    static void addDialog(final int x, final int y, final int type, final int duration) {
        final int freeSpecialDialog = findFreeSpecialDialog();
        if (freeSpecialDialog != -1) {
            World.dialogs[freeSpecialDialog].activate(x, y, type, duration);
        }
    }
    /**
     * True only when all six popups are closed; the reward and battle-end steps wait for this.
     */
    static boolean allDialogsClosed() {
        for (int i = 0; i < World.dialogs.length; ++i) {
            if (World.dialogs[i].alive) {
                return false;
            }
        }
        return true;
    }
    /**
     * Monsters stay frozen while screenId is 10, 11 or 15.
     */
    static void updateMonsters() {
        if (World.screenId == 10 || World.screenId == 11 || World.screenId == 15) {
            return;
        }
        if (World.monsters != null) {
            for (int i = 0; i < World.monsters.length; ++i) {
                if (World.monsters[i] != null && World.monsters[i].alive) {
                    World.monsters[i].update();
                }
            }
        }
    }
    /**
     * Returns the first live walker of the layer, not in state 2, whose box overlaps rect. Walkers
     * checked before it that do not overlap get setBusy(false).
     */
    static int findCollidingNpc(final int[] rect, final int layer) {
        for (int i = 0; i < World.cartoons[layer].length; ++i) {
            if (World.cartoons[layer][i].alive) {
                if (World.cartoons[layer][i].state == 2) {
                    continue;
                }
                if (World.cartoons[layer][i].overlaps(rect)) {
                    return i;
                }
                World.cartoons[layer][i].setBusy(false);
            }
        }
        return -1;
    }
    /**
     * Strict overlap of x, y, w, h boxes: boxes that only touch do not count, so (0, 0, 10, 10)
     * and (10, 0, 5, 5) do not overlap.
     */
    static boolean rectsOverlap(final int[] first, final int[] second) {
        if (first != null && second != null) {
            final int x = 0;
            final int y = 1;
            final int w = 2;
            final int h = 3;
            return first[x] < second[x] + second[w] && first[x] + first[w] > second[x] && first[y] < second[y] + second[h] && first[y] + first[h] > second[y];
        }
        return false;
    }
    /**
     * Refreshes every object's triggered flag against the leader, using the predicted position for
     * some kinds. Touching an animSet 16 object turns the leader to its dirFlag and sets collided.
     */
    static void checkMonsterHits() {
        int missCount = 0;
        if (World.monsters == null) {
            return;
        }
        for (int i = 0; i < World.monsters.length; ++i) {
            if (World.monsters[i] != null) {
                if (World.monsters[i].consumed || World.monsters[i].switchOn || World.monsters[i].animSet == 14 || World.monsters[i].animSet == 15 || World.monsters[i].animSet == 17) {
                    World.monsters[i].triggered = playerCollides(World.monsters[i].x, World.monsters[i].y, World.monsters[i].width, World.monsters[i].height, true);
                }
                else {
                    World.monsters[i].triggered = playerCollides(World.monsters[i].x, World.monsters[i].y, World.monsters[i].width, World.monsters[i].height, false);
                }
                // collided is cleared only when every object misses this test.
                if (World.monsters[i].triggered && World.monsters[i].animSet == 16) {
                    World.players[0].setFrameOffset(World.monsters[i].dirFlag);
                    World.players[0].nextFacing = World.monsters[i].dirFlag;
                    World.collided = true;
                }
                else {
                    ++missCount;
                    if (missCount != World.monsters.length) {
                        continue;
                    }
                    World.collided = false;
                }
            }
        }
    }
    // x is the horizontal centre and y the bottom edge of the tested box
    static boolean playerCollides(final int x, final int y, final int boxWidth, final int boxHeight, final boolean withVelocity) {
        // The same box test as collides, but for players[0] instead of the transformed player.
        final int left = World.players[0].x - (World.players[0].width >> 1);
        final int top = World.players[0].y - World.players[0].height;
        final int width = World.players[0].width;
        final int height = World.players[0].height;
        final int boxLeft = x - (boxWidth >> 1);
        return left + (withVelocity ? World.players[0].velX : 0) <= boxLeft + boxWidth && left + width + (withVelocity ? World.players[0].velX : 0) >= boxLeft && top + (withVelocity ? World.players[0].velY : 0) <= y && top + height + (withVelocity ? World.players[0].velY : 0) >= y - boxHeight;
    }
    /**
     * Places the popup 10 px left of and 45 px above the given point.
     */
    static void addDialogAt(final int x, final int y, final int type, final int duration) {
        addDialog(x - 10, y - 45, type, duration);
    }
    /**
     * While dataLoaded, one second passes every 17 calls (frame 0 to 16), so 480 lasts 8160
     * frames. At zero, the failure screen 5 appears.
     */
    static void updateTimer() {
        if (World.dataLoaded && World.frame++ >= 16) {
            World.frame = 0;
            --World.timeLeft;
        }
        if (World.timeLeft <= 0) {
            setScreen(5);
            World.currentScene = 4;
        }
    }
    static int speakerIndex;
    static int shakeXCount;
    static int shakeYCount;
    static String currentText;
    static String currentLine;
    static int dialoguePageSize;
    static int pageIndex;
    /**
     * Characters of the current dialogue line already shown.
     */
    static int charCount				= 0;
    static boolean pageEnd;
    /**
     * Wrapped lines of the current text line; resetDialogue replaces this with a fresh 20-entry
     * array.
     */
    static String[] dialogueLines				= new String[20];
    static boolean dialogueActive;
    static int alpha;
    static boolean busy;

    /**
     * 绘制倒计时（画布上方）
     */
    static void drawTimer(Graphics g)
    {
        // Shown as m:ss, so 125 appears as 2:05, in a framed box at the top right.
        if (dataLoaded)
        {
            StringBuffer timerNumber = new StringBuffer();
            timerNumber.append(timeLeft / 60);
            timerNumber.append(":");
            if (timeLeft % 60 < 10) timerNumber.append("0");
            timerNumber.append(timeLeft % 60);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(0x0);
            g.fillRect(126, 20, 30, 20);
            g.setColor(0xFFF000);
            g.drawRect(126, 20, 30, 20);
            // Below a minute, the text turns red on even frame values.
            if (timeLeft < 60 && (frame & 0x1) == 0)
                g.setColor(0xff0000);
            else
                g.setColor(0xffffff);
            g.drawString(timerNumber.toString(), 131, 25, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** 检测玩家与NPC之间的碰撞. */
    public static boolean checkCollision(boolean commit)
    {
        // activeEntity must be set before the call; drawIndicator and updateEntity only call this
        // once they have an NPC. Facing 0 (up) hits an NPC above within horizontal overlap, 1
        // (down) one below, 2 (left) one to the left within vertical overlap, and 3 (right) one to
        // the right.
        int playerLeft = players[0].x - (players[0].width >> 1);
        int entityLeft = activeEntity.x - (activeEntity.width >> 1);
        // frameOffset is the player's facing. On a hit with commit set, the NPC is turned the
        // opposite way (0↔1, 2↔3). playerLeft and entityLeft are left edges worked out from centre x.
        switch (players[0].frameOffset)
        {
        case 0:
            if ((players[0].y > activeEntity.y) && (playerLeft <= entityLeft + activeEntity.width &&
                playerLeft + players[0].width >= entityLeft))
            {
                if (commit)
                {
                    activeEntity.nextFacing = 1;
                    activeEntity.frameOffset = 1;
                }
                return true;
            }
            break;
        case 1:
            if ((players[0].y < activeEntity.y - activeEntity.height) && (playerLeft <= entityLeft + activeEntity.width &&
                playerLeft + players[0].width >= entityLeft))
            {
                if (commit)
                {
                    activeEntity.nextFacing = 0;
                    activeEntity.frameOffset = 0;
                }
                return true;
            }
            break;
        case 2:
            if ((playerLeft >= entityLeft + activeEntity.width) && (players[0].y >= activeEntity.y - activeEntity.height) &&
                players[0].y - players[0].height <= activeEntity.y)
            {
                if (commit)
                {
                    activeEntity.nextFacing = 3;
                    activeEntity.frameOffset = 3;
                }
                return true;
            }
            break;
        case 3:
            if ((playerLeft <= entityLeft) && (players[0].y >= activeEntity.y - activeEntity.height) &&
                players[0].y - players[0].height <= activeEntity.y)
            {
                if (commit)
                {
                    activeEntity.nextFacing = 2;
                    activeEntity.frameOffset = 2;
                }
                return true;
            }
            break;
        }
        // A miss clears the saved facing, so resetDialogue leaves the NPC's direction alone.
        activeEntity.setSavedFacing(-1);
        return false;
    }

    /*
     * 启动对话.
     */
    public static void startDialogue(int tableIndex, int textId)
    {
        // Reads text textId of table tableIndex and takes its first line. Lines are separated by
        // '\n', and each starts with two control characters that nextLine strips.
        dialogueActive = true;
        messageId = textId;
        currentText = dataTable[tableIndex][messageId];
        currentLine = nextLine();
        ResourceLoader.loadTransImages();
    }

    /*
     * 处理操作指令.
     */
    static void handleAction(int pressed)
    {
        // Dialogue input, action 5 only. A press while typing completes the page, the next press
        // turns the page, and on the last line it either takes the next text line or ends the
        // dialogue.
        if (pressed == 5 && dialogueActive)
        {
            if (!pageEnd)
            {
                // The first press while a page is still typing jumps to the end of that page.
                // Example: dialoguePageSize 2, pageIndex 1, lineCount 3 gives idleTimer 2.
                if (lineCount <= dialoguePageSize * (pageIndex + 1))
                    idleTimer = lineCount - 1;
                else 
                    idleTimer = (pageIndex + 1) * dialoguePageSize - 1;
                charCount = dialogueLines[idleTimer].length();
                return;
            }
            // With dialoguePageSize 2 and lineCount 5, pages 0, 1 and 2 exist (5 / 2 = 2).
            if (lineCount != -1 && pageIndex < lineCount / dialoguePageSize)
            {
                pageIndex += 1;
                pageEnd = false;
            }
            // Only a press on the last wrapped line reaches the end handling.
            if (idleTimer == lineCount - 1)
            {
                if (isDialogueEnd())
                {
					// On screen 11 the dialogue hands over to screen 10. Otherwise an NPC of
					// danger level 1 is removed and the quest advances, unless the dialogue came
					// from screen 9; other NPCs return to screen 0. Shop (npcId 4 and 5), cutscene
					// (3), rest (7) and drink (6) NPCs then open their screens.
					if (screenId == 11)
					{
						setScreen(10);
					}
					else
					{
						dialogueActive = false;
						if (cartoons[0][QuestManager.getCurrentSlot()]
							                  .getDangerLevel() == 1)
						{
							if (prevScreen != 9)
							{
								cartoons[0][QuestManager.getCurrentSlot()].alive = false;
								QuestManager.advanceProgress();
								setScreen(1);
							}
						}
						else
						{
							setScreen(0);
						}

						if (activeEntity != null)
						{
							if (activeEntity.npcId == 4)
	                    {
	                        Effects.setMode(0);
	                        Effects.refreshShop();
	                        setScreen(3);
	                    }
	                    else if (activeEntity.npcId == 5)
	                    {
	                        Effects.setMode(1);
	                        Effects.refreshShop();
	                        setScreen(3);
	                    }
	
	                    else if (activeEntity.npcId == 3)
	                    {
	                        setScreen(7);
	                    }
	                    else if (activeEntity.npcId == 7)
	                    {
	                        setScreen(17);
	                    }
	                    else if (activeEntity.npcId == 6)
	                    {
	                        setScreen(18);
	                    }
						}

						// Some dialogue ids trigger more: 25 and 37 start a self-reversing fade,
						// 26 gives quest 8's reward and finishes it, 229 opens screen 9 and 252
						// starts the countdown.
						if (messageId == 25 || messageId == 37)
						{
							fadeState = FADE_DONE;
							fadingIn = true;
						}
						else if (messageId == 26)
						{
							QuestManager.giveReward(8);
							QuestManager.questStates[8] = 2;
							QuestManager.setDirty(true);
						}
						else if (messageId == 229)
						{
							setScreen(9);
						}
						else if (messageId == 252)
						{
							dataLoaded = true;
						}
					}
				 }
                 else 
                 {
                     currentLine = nextLine();
                 }
                 // The wrap state is cleared after the last line whether the text continues or
                 // ends. This also forgets activeEntity, which the NPC checks above have already
                 // used.
                 resetDialogue();
              }
        }
    }

    /*
     * 绘制文本.
     */
    public static void paintDialogue(Graphics g)
    {
        // Draws the panel, then types currentLine two lines per page in style 0, one character per
        // call.
        if (dialogueActive)
        {
        	paintCornerButtons(g);
            World.drawTypedText(g, currentLine, 10, 170, 2, 166, 0, 0,  0xFFF000);
        }
    }

    /*
     * 绘制背景和标题.
     */
    public static void paintCornerButtons(Graphics g)
    {
        // Dialogue panel: the box at the bottom, a name tab 20 px above it, the speaker's
        // portrait, and the speaker's name from helpTexts[3].
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(ResourceLoader.transImages[1], 0, SCREEN_HEIGHT - ResourceLoader.transImages[1].getHeight(),
            Graphics.TOP | Graphics.LEFT);
        g.drawImage(ResourceLoader.transImages[0], 0, SCREEN_HEIGHT - ResourceLoader.transImages[1].getHeight() -
            20, Graphics.TOP | Graphics.LEFT);
        Portrait.drawPortrait(g, SCREEN_WIDTH, SCREEN_HEIGHT - ResourceLoader.transImages[1].getHeight());
        // speakerIndex comes from the second control character that nextLine read.
        drawWrappedText(g, helpTexts[3][speakerIndex], 45, 148, 11, 17);
    }

    /**
     * 获取下一行文本.
     */
    public static String nextLine()
    {
        // Each line starts with a digit for the portrait frame and a letter for the speaker (a-z
        // gives 0-25 with a portrait, A-H gives 26-33). Those two characters are cut off, and
        // currentText keeps what follows the '\n', or becomes empty after the last line.
        String s = null;
        for (int i = 0; i < currentText.length(); i++)
        {
            if (currentText.charAt(0) <= '9')
                Portrait.setFrameIndex(currentText.charAt(0) - 48);
            if (currentText.charAt(1) >= 'a' && currentText.charAt(1) <= 'z')
    		{
    			speakerIndex = currentText.charAt(1) - 'a';                
    			Portrait.setPortraitIndex(speakerIndex);
    		}
    		else if (currentText.charAt(1) >= 'A' && currentText.charAt(1) <= 'H')
    		{
    			speakerIndex = currentText.charAt(1) - 'A' + 26;
    		}
            // The first '\n' ends this line; without one, the rest of the text is the final line.
            if (currentText.charAt(i) == '\n')
            {
                s = currentText.substring(2, i);
                currentText = currentText.substring(i + 1);
                return s;
            }
            if (i == currentText.length() - 1)
            {
                s = currentText.substring(2);
                currentText = "";
                return s;
            }
        }
        return currentText;
    }

    /**
     * 通过对字符串解析得到需要绘制的文字
     */
    public static final void drawTypedText(Graphics g, String text, int x, int y, int linespp, int lineWidth, int space, int style, int color)
    {
        // Wraps the line into dialogueLines on the first call, while lineCount is 0. Style 1 shows
        // the current line whole, style 2 the whole page, and 0 types one character per call.
        // pageEnd is set once the page's last line is complete, and handleAction waits for it.
        dialoguePageSize = linespp;
        if (lineCount == 0)
            wrapText(text, smallFont, lineWidth);
        if (style == 1)
            charCount = dialogueLines[idleTimer].length();
        else if (style == 2)
        {
            idleTimer = dialoguePageSize - 1 + pageIndex * dialoguePageSize;
            if (idleTimer >= lineCount)
            {
                idleTimer = lineCount - 1;
                charCount = dialogueLines[idleTimer].length();
            }
            else
            {
                charCount = dialogueLines[idleTimer].length();
            }
        }
        // A finished line moves typing to the next line of the same page, or else marks the page
        // end. Running past the text keeps the last line, complete.
        if (charCount >= dialogueLines[idleTimer].length())
        {
            if (idleTimer < dialoguePageSize - 1 + pageIndex * dialoguePageSize)
            {
                idleTimer++;
                charCount = 0;
            }
            else
            {
                pageEnd = true;
            }
            if (idleTimer >= lineCount)
            {
                idleTimer = lineCount - 1;
                charCount = dialogueLines[idleTimer].length();
                pageEnd = true;
            }
        }
        else
            charCount++;
        String line = dialogueLines[idleTimer].substring(0, charCount);
        // pageRow is the row on the page. Example: dialoguePageSize 2, idleTimer 3 gives row 1, drawn below the
        // full line 2.
        int pageRow = idleTimer % dialoguePageSize;
        for (int i = 0; i < pageRow; i++)
        {
            drawColoredText(g, dialogueLines[i + pageIndex * dialoguePageSize], x + 1, y + i * (smallFont.getHeight() + space) + 1, 0);
            drawColoredText(g, dialogueLines[i + pageIndex * dialoguePageSize], x, y + i * (smallFont.getHeight() + space), color);
        }
        drawColoredText(g, line, x + 1, y + pageRow * (smallFont.getHeight() + space) + 1, 0);
        drawColoredText(g, line, x, y + pageRow * (smallFont.getHeight() + space), color);
    }
    
    /**
     * 按颜色标记逐字绘制一行文字，标记字符本身不绘制.
     */
    public static void drawColoredText(Graphics g, String line, int x, int y, int color)
    {
    	// Markup colours: '<' red, '{' magenta, '[' cyan and '(' green, each back to color at its
    	// closing bracket. The black shadow pass (color 0) ignores them. Markers are never drawn
    	// and take no width.
    	g.setColor(color);
        for (int i = 0; i < line.length(); i++)
        {
            char c;
            if ((c = line.charAt(i)) == '<')
            {
            	if (color == 0)
            	{
            		g.setColor(color);
            	}
            	else
            	{
                    g.setColor(0xff0000);
            	}
            }
            else if ((c = line.charAt(i)) == '{')
            {
            	if (color == 0)
            	{
            		g.setColor(color);
            	}
            	else
            	{
                    g.setColor(0xff00ff);
            	}
            }
            else if ((c = line.charAt(i)) == '[')
            {
            	if (color == 0)
            	{
            		g.setColor(color);
            	}
            	else
            	{
                    g.setColor(0x18e8f8);
            	}
            }
            else if ((c = line.charAt(i)) == '(')
            {
            	if (color == 0)
            	{
            		g.setColor(color);
            	}
            	else
            	{
                    g.setColor(0x0cff00);
            	}
            }
            else if (line.charAt(i) == ']')
            {
                g.setColor(color);
            }
            else if (line.charAt(i) == ')')
            {
                g.setColor(color);
            }
            else if (line.charAt(i) == '>')
            {
                g.setColor(color);
            }
            else if (line.charAt(i) == '}')
            {
                g.setColor(color);
            }
            else
            {            	
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                x += smallFont.charWidth(c);
            }
        }
    }

    /**
     * 计算字符在游戏字体下的宽度.
     */
    static int measureText(String line)
    {
        // Width of the visible characters only, matching how far drawColoredText moves x.
        int len = 0;
        char c[] = line.toCharArray();
        for (int k = 0; k < c.length; k++)
            if (c[k] != '{' && c[k] != '}' && c[k] != '<' &&
                c[k] != '>' && c[k] != '[' && c[k] != ']' &&
                c[k] != '(' && c[k] != ')')
                len += smallFont.charWidth(c[k]);
        return len;
    }

    /**
     * 对一行字符串进行处理,解析多出来的字符
     */
    public static void wrapText(String line, Font font, int width)
    {
        // Breaks each line at '\n' when the text before it fits, otherwise at the longest prefix
        // that fits width. An opening marker after the first character that is still open at a
        // break is repeated at the start of the rest, so the colour carries on.
        int breakPos = 0;
        int lastPos = 1;
        String s = line;
        // Appends wrapped lines to dialogueLines after any lines already there. dialogueLines holds 20, so
        // longer text overflows the array.
        while (!s.equals(""))
        {
            breakPos = s.indexOf("\n");
            // The '\n' is taken only when the part before it, minus its last character, is
            // narrower than width; otherwise the width search decides.
            if ((breakPos > 0) && (measureText(s.substring(0, breakPos - 1)) >= width))
            {
                breakPos = -1;
            }
            if (breakPos == -1)
            {
                if (lastPos > s.length())
                {
                    breakPos = s.length();
                }
                else
                {
                    breakPos = lastPos;
                    int direction = 1;
                    if (measureText(s.substring(0, breakPos)) > width)
                        direction = -1;
                    if (breakPos < s.length())
                    {
                        while (true)
                        {
                            if (measureText(s.substring(0, breakPos)) <= width)
                            {
                                if (measureText(s.substring(0, breakPos + 1)) > width)
                                    break;
                            }
                            breakPos += direction;
                            if (breakPos == s.length())
                                break;
                        }
                    }
                }
            }
            lastPos = breakPos;
            lineCount++;
            dialogueLines[lineCount - 1] = s.substring(0, breakPos);
            boolean redOpen = false;
            boolean cyanOpen = false;// change color
            boolean greenOpen = false;
            // Tracks which markers are still open at the end of this line.
            for (int i = 0; i < dialogueLines[lineCount - 1].length(); i++)
            {
                if (dialogueLines[lineCount - 1].charAt(i) == '<' && i != 0)
                    redOpen = true;
                if (dialogueLines[lineCount - 1].charAt(i) == '>' && redOpen)
                    redOpen = false;
                if (dialogueLines[lineCount - 1].charAt(i) == '[' && i != 0)
                    cyanOpen = true;
                if (dialogueLines[lineCount - 1].charAt(i) == ']' && cyanOpen)
                    cyanOpen = false;
                if (dialogueLines[lineCount - 1].charAt(i) == '(' && i != 0)
                    greenOpen = true;
                if (dialogueLines[lineCount - 1].charAt(i) == ')' && greenOpen)
                    greenOpen = false;
            }
            if (breakPos == s.length())
            {
                s = "";
            }
            else
            {
                s = s.substring(breakPos);
                lastPos = 1;
                if (redOpen)
                    s = "<" + s;
                if (cyanOpen)
                    s = "[" + s;
                if (greenOpen)
                    s = "(" + s;
                // A break at '\n' leaves it at the start of the rest, and it is dropped so the
                // next line does not start empty.
                if (s.substring(0, 1).equals("\n"))
                    s = s.substring(1);
            }
        }
    }

    /**
     * 判断对话是否结束.
     */
    static boolean isDialogueEnd()
    {
        // True once nextLine has used the last line.
        if (currentText.equals(""))
            return true;
        return false;
    }

    /**
     * 将对话的一些记录值重置.
     */
    static void resetDialogue()
    {
        // Clears paging and wrap state. It restores the facing that updateEntity saved, unless
        // checkCollision cleared it to -1, and forgets activeEntity.
        dialoguePageSize = 0;
        pageIndex = 0;
        idleTimer = 0;
        charCount = 0;
        pageEnd = false;
        lineCount = 0;
        dialogueLines = null;
        if (activeEntity != null && activeEntity.getSavedFacing() != -1)
            activeEntity.frameOffset = activeEntity.nextFacing = activeEntity.getSavedFacing();
        dialogueLines = new String[20];
        activeEntity = null;
        System.gc();
    }

    /**
     * 查找处于就绪状态的盟友或NPC.
     */
    public static NpcWalker findReadyEntity()
    {
        // First live layer-0 NPC within its own view range of the leader. Its slot becomes
        // QuestManager's current slot, which handleAction reads when a talk ends.
        for (int i = 0; i < cartoons[0].length; i++)
        {
            if (cartoons[0][i].alive &&
                players[0].isWithinRadius(cartoons[0][i].x, cartoons[0][i].y,
                    cartoons[0][i].height, cartoons[0][i].getViewRange()))
            {
                QuestManager.setCurrentSlot(i);
                return cartoons[0][i];
            }
        }
        return null;
    }

    /**
     * 保存人物的方向，按任务进度选取对话，玩家面对人物时触发任务事件.
     */
    public static void updateEntity(NpcWalker entity)
    {
        // Before talking, saves the NPC's facing. For npcId below 40 and not of danger level 2, it
        // picks the dialogueId from the NPC's dialogIndex row by quest progress. The quest action
        // fires only if the player really faces the NPC.
        if (entity != null)
        {
            entity.setSavedFacing(entity.frameOffset);
            if (entity.getDangerLevel() != 2 && entity.npcId < 40)
            {
                int quest = QuestManager.questTable.length - 1;
                // npcId is 1-based here: value 1 reads dialogIndex[0]. Only values below 40
                // reach this line.
                short[] dialogRow = ResourceLoader.dialogIndex[entity.npcId - 1];
                // Quest 0 is used while the first quest is untouched; otherwise the first quest in
                // state 1, or, unless the current quest is the last, the first unstarted quest
                // after a finished one. For example, states {2, 2, 0, ...} pick quest 2.
                for (int i = 0; i < QuestManager.questTable.length; i++)
                {
                    if (QuestManager.questStates[0] == 0)
                    {
                        quest = 0;
                        break;
                    }
                    if (QuestManager.questStates[i] == 1)
                    {
                        quest = i;
                        break;
                    }
                    if (QuestManager.getCurrentQuest() !=
                        QuestManager.questTable.length - 1)
                        if (QuestManager.questStates[i] == 2 &&
                            QuestManager.questStates[i + 1] == 0)
                        {
                            quest = i + 1;
                            break;
                        }
                }

                // When the loop finds none (every quest finished), the last quest's line is used.
                entity.dialogueId = dialogRow[quest];
            }
            if (checkCollision(true))
                QuestManager.onAction(entity.npcId);
        }
    }

    /**
     * 动态创建图像数组.
     */
    static int[] createPixelBuffer(int w, int h, int value)
    {
        // w × h pixels of black with alpha value (0-255); for example, 176 by 208 gives 36608
        // ints.
        int[] pixels = new int[w * h];
        for (int i = 0; i < w * h; i++)
            pixels[i] = (value << 24 | 0x000000);
        return pixels;
    }

    /**
     * 获取图像像素.
     */
    static int[] getImagePixels(Image image)
    {
        // Copies the image's pixels and sets every pixel's alpha to the static alpha field,
        // keeping the colour.
        int pixels[] = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (alpha << 24 | pixels[i] & 0x00FFFFFF);
        return pixels;
    }
  
    /**
     * 显示计数.
     */
    static void drawCounter(Graphics g)
    {
        // Only on screens 0 and 1. For about 20 frames after a map is entered, the location name
        // shows: a capital's name, otherwise an area name, a dash and the index within the area,
        // or fixed names for cell 55 and beyond. After that the gold total shows.
        String s = "";
        if (screenId == 0 || screenId == 1)
        {
            if (MapView.getSelectedCell() < 55)
            {
                for (int i = 0; i < CapitalAssets.CAPITAL_CELLS.length; i++)
                    if (MapView.getSelectedCell() == CapitalAssets.CAPITAL_CELLS[i])
                    {
						s = helpTexts[4][i];
                        break;
                    }
                    else
                    {
						// For example, cell 9 shows helpTexts[4][1], a dash and 2. A later match
						// with a capital cell replaces this and stops the loop.
						s = helpTexts[4][(MapView.getSelectedCell() - 1) / 6] + "\u2014" + 
								(MapView.getSelectedCell() - 1) % 6;
                    }
            }
            else if (MapView.getSelectedCell() == 55)
			{
				s = helpTexts[4][9];
			}
			else 
			{
				s = helpTexts[4][10];
			}
            
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // busy is set once frameCounter passes 20; loadScene clears it.
            if (!busy)
            {
                if (frameCounter++ > 20)
                    busy = true;
                g.drawImage(ResourceLoader.transImages[0], 88, 10,
                    Graphics.TOP | Graphics.HCENTER);
                g.setColor(-1);
                g.drawString(s, 88, 14, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                g.drawImage(ResourceLoader.goldImage, 116, 2, Graphics.TOP | Graphics.LEFT);
				g.setColor(0x0);
				g.drawString("" + Chaser.stepTotal, 132, 2, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xFFF000);
				g.drawString("" + Chaser.stepTotal, 131, 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Starts the map object standing at x, y with this animSet and subtype (a switch or lever
    // setting a platform, block or gate going).
    static void spawnAt(int x, int y, int animSet, int subtype) {
        // Every object that matches all four values is started, not only the first.
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].x == x && monsters[i].y == y && monsters[i].animSet == animSet && monsters[i].subtype == subtype) {
                monsters[i].state = 1;
            }
        }
    }

    static void setShake(int dx, int dy, int countX, int countY)
    {
        // dx and dy are the offsets per step; countX and countY are how many steps remain.
        shakeX = dx;
        shakeY = dy;
        shakeXCount = countX;
        shakeYCount = countY;
    }

    /**
     * 屏幕震动：每次调用把镜头来回偏移，直到次数用完.
     */
    static void updateShake()
    {
        // Each call moves the camera by the offset and flips its sign, so dy 3 with count 4 moves
        // +3, -3, +3, -3 and ends where it began.
        if (shakeYCount > 0)
        {
            MapView.cameraY += shakeY;
            shakeY = -shakeY;
            shakeYCount--;
        }
        if (shakeXCount > 0)
        {
            MapView.cameraX += shakeX;
            shakeX = -shakeX;
            shakeXCount--;
        }
    }
}
