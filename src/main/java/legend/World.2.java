package legend;

import app.sms.SmsListener;
import app.sms.SmsSender;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//游戏画布
public class World extends Canvas implements Runnable, GameListener, SmsListener
{
    //常量
    public static final int KEY_NONE   = -5;

    //过场效果
    static final byte
            FADE_DONE   = 3,    //完成（不变）
            FADE_HALF = 6;

    static final Font smallFont = Font.getFont(0,0, Font.SIZE_SMALL);

    static int nextScene2, nextScene, prevScene;//切换场景及上个场景
    //静态字段
    static int dialogResult,//current screen ID  当前的屏幕ID
            battleState;   // current battle ID  当前的战斗ID

    static Chaser[] players = new Chaser[1];//玩家数组
    static ResourceLoader engine;

    static Ally[] heroes = new Ally[3];
    static int heroCount;

    static Chaser player = new Chaser();

    static ActionSprite panelA = new ActionSprite();
    static ActionSprite effectPool = new ActionSprite();
    static boolean panelPlaying;//panelA播放中

    static byte[] action = new byte[3];//顺序
    static int helpIndex;
    static int pendingCode;//过场进度
    static int step = 1;//过场步长

    static byte fadeState;//fade状态
    static boolean fadingIn;//true for fading in, false for fading out切换中

    static int textWidth = 146;//文字宽度
    static int prevScreen;//screen id

    static boolean toAddress;
    static boolean coinCap;
    static boolean bomb;
    static boolean pay2Q;
    static boolean payTag;
    static boolean payFlag;

    SmsSender cacheHandler;

    static int selection;//选择当前选择了哪条短信


    /*******************付费书相关******************/
    static boolean choiceMade;
    static int dialogState;//弹出短信后按键状态
    static int pressCount;
    static int holdCount;



    /**
     * Dialog states: 0 shows the offer, 3 means sending, 1 means success, 2 means failure. The
     * full 176x208 screen is cleared first.
     */
    static void drawPaymentDialog(Graphics g,int selection2) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);//清除背景

        g.setColor(0xffffff);
        if (dialogState == 0) {

            String tel = "客服电话4000000000";
            String str="";
            switch (selection2){

                case 0:str = "支付信息@激活后续精彩剧情。@需支付4元，共发送2条扣费短信，请点击确定发送第1条。@您将选择使用由示例科技提供的全能助理业务，信息费2元/条，不含通信费，继续点播开始享受服务，返回则不扣费。"+tel;
                    break;

                case 1:str = "支付信息@最终的决战在即，能否收服美女晶书并拯救三界在此一战。@需支付2元，共发送1条扣费短信，请点击确定发送第1条。@您将选择使用由示例科技提供的全能助理业务，信息费2元/条，不含通信费，继续点播开始享受服务，返回则不扣费。"+tel;
                    break;

                case 2:str = "支付信息@宇宙无敌七十二变，横冲直撞无人可挡。是否开启？@需支付2元，共发送1条扣费短信，请点击确定发送第1条。@您将选择使用由示例科技提供的全能助理业务，信息费2元/条，不含通信费，继续点播开始享受服务，返回则不扣费。"+tel;
                    break;

                case 3:str = "支付信息@穿越时空的回城术，瞬间回到当前主城。是否开启？@需支付2元，共发送1条扣费短信，请点击确定发送第1条。@您将选择使用由示例科技提供的全能助理业务，信息费2元/条，不含通信费，继续点播开始享受服务，返回则不扣费。"+tel;
                    break;

                case 4:str = "支付信息@召唤雷神，将全部角色怒气补满。是否开启？@需支付2元，共发送1条扣费短信，请点击确定发送第1条。@您将选择使用由示例科技提供的全能助理业务，信息费2元/条，不含通信费，继续点播开始享受服务，返回则不扣费。"+tel;
                    break;

                case 5:str = "支付信息@有钱能使鬼推磨！立即拥有10万元现金成为大富豪。@需支付2元，共发送1条扣费短信，请点击确定发送第1条。@您将选择使用由示例科技提供的全能助理业务，信息费2元/条，不含通信费，继续点播开始享受服务，返回则不扣费。"+tel;
                    break;

                case 6:str ="支付信息@宝箱锁住了，是否成为夺宝奇兵，领悟开宝箱技能？@需支付2元，共发送1条扣费短信，请点击确定发送第1条。@您将选择使用由示例科技提供的全能助理业务，信息费2元/条，不含通信费，继续点播开始享受服务，返回则不扣费。"+tel;
                    break;
                case 7:str = "支付信息@站起来继续战斗吧！复活全部队友，补充全部血魔怒气。@需支付2元，共发送1条扣费短信，请点击确定发送第1条。@您将选择使用由示例科技提供的全能助理业务，信息费2元/条，不含通信费，继续点播开始享受服务，返回则不扣费。"+tel;
                    break;

            }

            // '@' in the offer text forces a line break, and longer parts wrap to textWidth (146).
            String[] temp = ResourceLoader.splitText(str, smallFont, textWidth, '@');
            for (int i = 0; i < temp.length; i++) {

                // Lines are centred on x=88, half the screen width, starting at y=10 and one font
                // height apart.
                g.drawString(temp[i], 88, 10 + (smallFont.getHeight()) * i, Graphics.HCENTER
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
        // Keys 5 and 6 match the 确定/取消 (or 重试/取消) labels drawn at the bottom left and right. A
        // retry from state 2 takes the same path as a first send.
        if (dialogState == 0 || dialogState == 2) {
            if (key == 5) {
                // State 3 is painted and flushed by serviceRepaints before startPay runs, so
                // "发送中..." is on screen while the send is in progress.
                dialogState = 3;
                repaint();
                serviceRepaints();
                cacheHandler.startPay(selection);
            }
            if (key == 6) {
                dialogState = 0;
                choiceMade = false;
                pressCount = 0;
                holdCount = 0;
                // Cancelling moves the active character 10 pixels back for offers 0 and 1, using
                // players[0] when player is not alive.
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
                        // Cancelling offer 7 still goes through setMenu(7) and starts a fade.
                        setMenu(7);
                        fadingIn = true;
                        fadeState = 1;
                        break;

                }

            }
        } else if (dialogState == 1) {
            // Rewards are granted only when the success screen (state 1) is confirmed, not when
            // the send itself returns.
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
                        // Adds the 100000 that offer 5 describes as 10万元.
                        Chaser.stepTotal+=100000;
                        break;
                    case 6:
                        payFlag = true;
                        break;
                    case 7:
                        for (int i = 0; i < heroCount -1; i++) {//活着的死了的都要处理
                            heroes[i].setState((byte) 0);
                            heroes[i].hp = heroes[i].maxHp;
                            heroes[i].mp = heroes[i].maxMp;
                            heroes[i].rage = heroes[i].maxRage;
                        }
                        // Resets the order to 0,1,2.
                        for(int i =0;i<action.length;i++){
                            action[i] = (byte)i;
                        }
                        break;

                }
                // The flags are saved right after the reward is set, so the purchase persists
                // across restarts.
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

    static void loadMessageTable() {
        ResourceLoader.magicImages[25] = ResourceLoader
                .loadCategoryImage(12,"mg25");
        ResourceLoader.magicImages[16] = ResourceLoader.loadCategoryImage(12,
                "mg16");
    }

    /**
     * The scene change runs once, on the frame where loopFrame ends the animation, because later
     * frames fail the alive check.
     */
    static void drawPanelA(Graphics g) {

        if (panelA.alive) {

            panelPlaying = true;
            panelA.loopFrame();
            panelA.render(g);

            if(!panelA.alive){

                panelPlaying = false;
                Chaser.resetPositions();
                switchScene(5);
                Trap.showCoins = false;

            }
        }
    }

    static void drawPanelB(Graphics g) {

        if (effectPool.alive) {

            effectPool.loopFrame();
            effectPool.render(g);

            if(!effectPool.alive){
            }
        }
    }

    /**
     * While the loading scene 7 is active, a request goes straight to setState. This is how the
     * target scene is entered once loading ends without being sent back through loading.
     */
    public static void switchScene(final int index) {
        if (nextScene2 == 7) {
            MusicPlayer.playTrack(index);
            setState(index);
            return;
        }

        // prevScene is not updated on the early return above.
        prevScene = nextScene2;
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

            // Scenes 4 and 5 show scene 7 first, with the target held in nextScene. A load is
            // started only if none is already running.
            case 5:
            case 4:
                //先进入场景7，加载完成后再切换到目标场景
                nextScene = index;

                nextScene2 = 7;
                MusicPlayer.stopTrack();

                helpIndex = -1;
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
        // The old screen id is kept before dialogResult is overwritten.
        prevScreen = dialogResult;
        dialogResult = index;
        ResourceLoader.prepareStage(index);
        effectPool.alive = false;//设置地图后隐藏该动画

        Chaser.backtracking = false;
    }

    public static void setMenu(int meu) {
        battleState = meu;
        ResourceLoader.handleFightResult(meu);
    }


    /**
     * Sets the screen and scene ids directly, without setState or loading.
     */
    static void gotoMap(int lastMap, int x, int y, int dir) {
        Settings.openMap(lastMap, x, y, dir);
        dialogResult = 12;
        nextScene2 = 4;
    }


    void advanceTransition() {
        // The step grows only once loading is done, so the transition speeds up. From step 1 the
        // progress runs 1, 3, 6, 10…, and reaching 176 takes 19 calls (sum of 1..19 = 190,
        // clamped).
        pendingCode += step;
        if (!ResourceLoader.loading) {
            step++;
        }
        if (pendingCode >= 176) {//过场结束
            pendingCode = 176;
            if (!ResourceLoader.loading) {
                repaint();
                serviceRepaints();
                try {
                    // The final full-width frame stays on screen for 500 ms before the scene
                    // changes.
                    Thread.sleep(500);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
                switchScene(nextScene);
                if (fadeState == 2) {
                    fadeState = FADE_DONE;
                }
                pendingCode = 0;
                step = 1;

                if (dialogResult != 10) {
                    Settings.resultIndex=-1;
                }
            } else {
                // While still loading, progress stays just under 176 and returns there on every
                // call until loading ends.
                pendingCode -= step;
            }

        }
    }



    //切换到指定场景
    static void setState(final int index) {
        // nextScene2 is set before enterState so that enterState sees the new scene.
        nextScene2 = (byte) index;
        enterState(index);
    }
}
