package legend;

import app.sms.SmsListener;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class World extends Canvas 
implements Runnable, GameListener, SmsListener
{

    /* 玩家变量 */
    static int dialogResult;
    static Chaser[] players		= new Chaser[1];
    static NpcWalker[][] cartoons	= new NpcWalker[2][15];
    static NpcWalker activeEntity;

    final static Font smallFont			= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static byte fadeState;
    static int frame					= 0;
    static int timeLeft = 240 * 2;
    static boolean dataLoaded; 
    static int speakerIndex;
    static boolean fadingIn;
    static int frameCounter				= 0;
    static int shakeX;
    static int shakeY;
    static int shakeXCount;
    static int shakeYCount;
    static int prevScreen;
    final static byte FADE_DONE			= 3;
    final static byte FADE_HALF  		= 6;

    /* 文本变量 */
    static String[][] helpTexts			= null;
    public static String[][] dataTable	= null;
    public static int messageId;
    static String currentText;
    static String currentLine;
    static int pageSize2;
    static int pageIndex;
    static int idleTimer				= 0;
    static int charCount				= 0;
    static boolean pageEnd;
    static int lineCount;
    static String[] lines2				= new String[20];
    static boolean dialogueActive;
    static int alpha;
    static boolean busy;

    /**
     * 绘制倒计时（画布上方）
     */
    static void drawTimer(Graphics g)
    {
        if (dataLoaded)
        {
            int len = 0;
            StringBuffer timerNumber = new StringBuffer();
            // timeLeft is in seconds: 125 shows "2:05", and the start value 480 shows "8:00".
            timerNumber.append(timeLeft / 60);
            timerNumber.append(":");
            if (timeLeft % 60 < 10) timerNumber.append("0");
            timerNumber.append(timeLeft % 60);
            g.setClip(0, 0, 176, 208);
            g.setColor(0x0);
            g.fillRect(126, 20, 30, 20);
            g.setColor(0xFFF000);
            g.drawRect(126, 20, 30, 20);
            // Under one minute the digits blink red on even frames.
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
        int x0 = players[0].x - (players[0].width >> 1);
        int x1 = activeEntity.x - (activeEntity.width >> 1);
        // frameOffset is the player's facing. On a hit with commit set, the NPC is turned the
        // opposite way (0↔1, 2↔3). x0 and x1 are left edges worked out from centre x.
        switch (players[0].frameOffset)
        {
        case 0:
            if ((players[0].y > activeEntity.y) && (x0 <= x1 + activeEntity.width &&
                x0 + players[0].width >= x1))
            {
                if (commit)
                {
                    activeEntity.auxCount = 1;
                    activeEntity.frameOffset = 1;
                }
                return true;
            }
            break;
        case 1:
            if ((players[0].y < activeEntity.y - activeEntity.height) && (x0 <= x1 + activeEntity.width &&
                x0 + players[0].width >= x1))
            {
                if (commit)
                {
                    activeEntity.auxCount = 0;
                    activeEntity.frameOffset = 0;
                }
                return true;
            }
            break;
        case 2:
            if ((x0 >= x1 + activeEntity.width) && (players[0].y >= activeEntity.y - activeEntity.height) &&
                players[0].y - players[0].height <= activeEntity.y)
            {
                if (commit)
                {
                    activeEntity.auxCount = 3;
                    activeEntity.frameOffset = 3;
                }
                return true;
            }
            break;
        case 3:
            if ((x0 <= x1) && (players[0].y >= activeEntity.y - activeEntity.height) &&
                players[0].y - players[0].height <= activeEntity.y)
            {
                if (commit)
                {
                    activeEntity.auxCount = 2;
                    activeEntity.frameOffset = 2;
                }
                return true;
            }
            break;
        }
        // Any miss, even with commit false, clears the saved facing, so resetDialogue leaves the
        // NPC as it is.
        activeEntity.setSpawnId(-1);
        return false;
    }

    /*
     * 启动对话.
     */
    public static void startDialogue(int i, int j)
    {
        dialogueActive = true;
        messageId = j;
        currentText = dataTable[i][messageId];
        currentLine = nextLine();
        ResourceLoader.loadTransImages();
    }

    /*
     * 处理操作指令.
     */
    static void handleAction(int pressed)
    {
        if (pressed == 5 && dialogueActive)
        {
            if (!pageEnd)
            {
                // The first press while a page is still typing jumps to the end of that page.
                // Example: pageSize2 2, pageIndex 1, lineCount 3 gives idleTimer 2.
                if (lineCount <= pageSize2 * (pageIndex + 1))
                    idleTimer = lineCount - 1;
                else 
                    idleTimer = (pageIndex + 1) * pageSize2 - 1;
                charCount = lines2[idleTimer].length();
                return;
            }
            // With pageSize2 2 and lineCount 5, pages 0, 1 and 2 exist (5 / 2 = 2).
            if (lineCount != -1 && pageIndex < lineCount / pageSize2)
            {
                pageIndex += 1;
                pageEnd = false;
            }
            if (idleTimer == lineCount - 1)
            {
                if (isDialogueEnd())
                {
					// Result 11 switches to screen 10 and leaves dialogueActive set.
					if (dialogResult == 11)
					{
						setScreen(10);
					}
					else
					{
						dialogueActive = false;
						if (cartoons[0][QuestManager.getCurrentSlot()]
							                  .getDangerLevel() == 1)
						{
							// An NPC with danger level 1 is removed and quest progress advances,
							// but not when coming from screen 9.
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

						// This runs after the danger-level branch, so a shop or other screen
						// picked here is the last one set.
						if (activeEntity != null)
						{
							if (activeEntity.auxValue == 4)
	                    {
	                        Effects.setMode(0);
	                        Effects.refreshShop();
	                        setScreen(3);
	                    }
	                    else if (activeEntity.auxValue == 5)
	                    {
	                        Effects.setMode(1);
	                        Effects.refreshShop();
	                        setScreen(3);
	                    }
	
	                    else if (activeEntity.auxValue == 3)
	                    {
	                        setScreen(7);
	                    }
	                    else if (activeEntity.auxValue == 7)
	                    {
	                        setScreen(17);
	                    }
	                    else if (activeEntity.auxValue == 6)
	                    {
	                        setScreen(18);
	                    }
						}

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
                 // Clears the wrapped lines so that the next paint wraps the new currentLine from
                 // scratch.
                 resetDialogue();
              }
        }
    }

    /*
     * 绘制文本.
     */
    public static void paintDialogue(Graphics g)
    {
        if (dialogueActive)
        {
        	paintBackground(g);
            World.drawTypedText(g, currentLine, 10, 170, 2, 166, 0, 0,  0xFFF000);
        }
    }

    /*
     * 绘制背景和标题.
     */
    public static void paintBackground(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        g.drawImage(ResourceLoader.transImages[1], 0, 208 - ResourceLoader.transImages[1].getHeight(),
            Graphics.TOP | Graphics.LEFT);
        g.drawImage(ResourceLoader.transImages[0], 0, 208 - ResourceLoader.transImages[1].getHeight() -
            20, Graphics.TOP | Graphics.LEFT);
        Portrait.drawPortrait(g, 176, 208 - ResourceLoader.transImages[1].getHeight());
        drawWrappedText(g, helpTexts[3][speakerIndex], 45, 148, 11, 17);
    }

    /**
     * 获取下一行文本.
     */
    public static String nextLine()
    {
        String s = null;
        // Each text line starts with two header characters: a digit for the portrait frame, then a
        // speaker letter. 'a'–'z' gives speakers 0–25 and sets the portrait; 'A'–'H' gives 26–33
        // and leaves the portrait unchanged. A text of exactly one character makes charAt(1)
        // throw.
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
            if (currentText.charAt(i) == '\n')
            {
                // Drops the two header characters. The remaining text starts after the newline.
                s = currentText.substring(2, i);
                currentText = currentText.substring(i + 1);
                return s;
            }
            if (i == currentText.length() - 1)
            {
                s = currentText.substring(0);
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
        pageSize2 = linespp;
        // Wrapping happens only once per line. resetDialogue sets lineCount to 0 to force a new
        // wrap.
        if (lineCount == 0)
            wrapText(text, smallFont, lineWidth);
        // Style 1 shows the whole current line at once and style 2 the whole page. Any other style
        // types one more character per call.
        if (style == 1)
            charCount = lines2[idleTimer].length();
        else if (style == 2)
        {
            idleTimer = pageSize2 - 1 + pageIndex * pageSize2;
            if (idleTimer >= lineCount)
            {
                idleTimer = lineCount - 1;
                charCount = lines2[idleTimer].length();
            }
            else
            {
                charCount = lines2[idleTimer].length();
            }
        }
        if (charCount >= lines2[idleTimer].length())
        {
            if (idleTimer < pageSize2 - 1 + pageIndex * pageSize2)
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
                charCount = lines2[idleTimer].length();
                pageEnd = true;
            }
        }
        else
            charCount++;
        String line = lines2[idleTimer].substring(0, charCount);
        // p is the row on the page. Example: pageSize2 2, idleTimer 3 gives row 1, drawn below the
        // full line 2.
        int p = idleTimer % pageSize2;
        for (int i = 0; i < p; i++)
        {
            // Every line is drawn twice: first in black, one pixel down and right, as a shadow,
            // then in the real colour.
            drawColoredText(g, lines2[i + pageIndex * pageSize2], x + 1, y + i * (smallFont.getHeight() + space) + 1, 0);
            drawColoredText(g, lines2[i + pageIndex * pageSize2], x, y + i * (smallFont.getHeight() + space), color);
        }
        drawColoredText(g, line, x + 1, y + p * (smallFont.getHeight() + space) + 1, 0);
        drawColoredText(g, line, x, y + p * (smallFont.getHeight() + space), color);
    }
    
    /**
     * 按颜色标记逐字绘制一行文字，标记字符本身不绘制.
     */
    public static void drawColoredText(Graphics g, String line, int x, int y, int color)
    {
    	g.setColor(color);
        for (int i = 0; i < line.length(); i++)
        {
            char c;
            // Markers are not drawn and take no width. <, {, [ and ( switch to red, magenta, cyan
            // and green; any closing marker goes back to the base colour. In the black shadow pass
            // (colour 0) markers keep black.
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
        // Skips the same marker characters that drawColoredText does not draw, so measured width
        // matches the drawn width.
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
        int BlankPos = 0;
        int lastPos = 1;
        String s = line;
        // Appends wrapped lines to lines2 after any lines already there. lines2 holds 20, so
        // longer text overflows the array.
        while (!s.equals(""))
        {
            BlankPos = s.indexOf("\n");
            if ((BlankPos > 0) && (measureText(s.substring(0, BlankPos - 1)) >= width))
            {
                BlankPos = -1;
            }
            if (BlankPos == -1)
            {
                if (lastPos > s.length())
                {
                    BlankPos = s.length();
                }
                else
                {
                    // Steps one character at a time, forward or backward, until the prefix fits
                    // but one more character would not.
                    BlankPos = lastPos;
                    int flag = 1;
                    if (measureText(s.substring(0, BlankPos)) > width)
                        flag = -1;
                    if (BlankPos < s.length())
                    {
                        while (true)
                        {
                            if (measureText(s.substring(0, BlankPos)) <= width)
                            {
                                if (measureText(s.substring(0, BlankPos + 1)) > width)
                                    break;
                            }
                            BlankPos += flag;
                            if (BlankPos == s.length())
                                break;
                        }
                    }
                }
            }
            lastPos = BlankPos;
            lineCount++;
            lines2[lineCount - 1] = s.substring(0, BlankPos);
            boolean bln2 = false;
            boolean bln3 = false;// change color
            boolean bln4 = false;
            // A colour span still open at the break is re-opened at the start of the next line.
            // Markers at index 0 are ignored.
            for (int i = 0; i < lines2[lineCount - 1].length(); i++)
            {
                if (lines2[lineCount - 1].charAt(i) == '<' && i != 0)
                    bln2 = true;
                if (lines2[lineCount - 1].charAt(i) == '>' && bln2)
                    bln2 = false;
                if (lines2[lineCount - 1].charAt(i) == '[' && i != 0)
                    bln3 = true;
                if (lines2[lineCount - 1].charAt(i) == ']' && bln3)
                    bln3 = false;
                if (lines2[lineCount - 1].charAt(i) == '(' && i != 0)
                    bln4 = true;
                if (lines2[lineCount - 1].charAt(i) == ')' && bln4)
                    bln4 = false;
            }
            if (BlankPos == s.length())
            {
                s = "";
            }
            else
            {
                s = s.substring(BlankPos);
                lastPos = 1;
                if (bln2)
                    s = "<" + s;
                if (bln3)
                    s = "[" + s;
                if (bln4)
                    s = "(" + s;
                // A newline left at the break is dropped so the next line does not start empty.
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
        if (currentText.equals(""))
            return true;
        return false;
    }

    /**
     * 将对话的一些记录值重置.
     */
    static void resetDialogue()
    {
        pageSize2 = 0;
        pageIndex = 0;
        idleTimer = 0;
        charCount = 0;
        pageEnd = false;
        lineCount = 0;
        lines2 = null;
        // Restores the facing saved in updateEntity unless checkCollision cleared it to -1.
        if (activeEntity != null && activeEntity.getSpawnId() != -1)
            activeEntity.frameOffset = activeEntity.auxCount = activeEntity.getSpawnId();
        lines2 = new String[20];
        activeEntity = null;
        System.gc();
    }

    /**
     * 查找处于就绪状态的盟友或NPC.
     */
    public static NpcWalker findReadyEntity()
    {
        for (int i = 0; i < cartoons[0].length; i++)
        {
            if (cartoons[0][i].alive &&
                players[0].isWithinRadius(cartoons[0][i].x, cartoons[0][i].y,
                    cartoons[0][i].height, cartoons[0][i].getViewRange()))
            {
                // Records the slot, which handleAction later uses to check danger level and remove
                // the NPC. Returns null when no living NPC is in range.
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
        if (entity != null)
        {
            // Saves the current facing before checkCollision may turn the NPC toward the player,
            // so resetDialogue can restore it afterwards.
            entity.setSpawnId(entity.frameOffset);
            if (entity.getDangerLevel() != 2 && entity.auxValue < 40)
            {
                int k = -1;
                // auxValue is 1-based here: value 1 reads dialogIndex[0]. Only values below 40
                // reach this line.
                short[] l = ResourceLoader.dialogIndex[entity.auxValue - 1];
                // Dialogue choice follows quest progress: quest 0 if it has not started, else the
                // first active quest (state 1), else the quest right after a finished one (state
                // 2) that has not started (state 0).
                for (int i = 0; i < QuestManager.questTable.length; i++)
                {
                    if (QuestManager.questStates[0] == 0)
                    {
                        k = 0;
                        break;
                    }
                    if (QuestManager.questStates[i] == 1)
                    {
                        k = i;
                        break;
                    }
                    if (QuestManager.getCurrentQuest() !=
                        QuestManager.questTable.length - 1)
                        if (QuestManager.questStates[i] == 2 &&
                            QuestManager.questStates[i + 1] == 0)
                        {
                            k = i + 1;
                            break;
                        }
                }

                // Relies on the loop having found a quest; k is still -1 otherwise and the lookup
                // goes out of range.
                entity.spawnParam = l[k];
            }
            if (checkCollision(true))
                QuestManager.onAction(entity.auxValue);
        }
    }

    /**
     * 动态创建图像数组.
     */
    static int[] createPixelBuffer(int w, int h, int value)
    {
        int[] a = new int[w * h];
        for (int i = 0; i < w * h; i++)
            a[i] = (value << 24 | 0x000000);
        return a;
    }

    /**
     * 获取图像像素.
     */
    static int[] getImagePixels(Image image)
    {
        int a[] = new int[image.getWidth() * image.getHeight()];
        image.getRGB(a, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < a.length; i++)
            a[i] = (alpha << 24 | a[i] & 0x00FFFFFF);
        return a;
    }
  
    /**
     * 显示计数.
     */
    static void drawCounter(Graphics g)
    {
        String s = "";
        if (dialogResult == 0 || dialogResult == 1)
        {
            if (Mapview.getSelectedCell() < 55)
            {
                for (int i = 0; i < CapitalAssets.LEVEL_IDS.length; i++)
                    if (Mapview.getSelectedCell() == CapitalAssets.LEVEL_IDS[i])
                    {
						s = helpTexts[4][i];
                        break;
                    }
                    else
                    {
						// Cells that match no level id show a group name plus an index. Cell 14
						// gives group 2, index 1. On a match the loop stops, so the plain level
						// name is kept.
						s = helpTexts[4][(Mapview.getSelectedCell() - 1) / 6] + "\u2014" + 
								(Mapview.getSelectedCell() - 1) % 6;
                    }
            }
            else if (Mapview.getSelectedCell() == 55)
			{
				s = helpTexts[4][9];
			}
			else 
			{
				s = helpTexts[4][10];
			}
            
            g.setClip(0, 0, 176, 208);
            if (!busy)
            {
                // The banner shows for about 21 frames. After that busy stays set and only the
                // gold counter is drawn.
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

    static void setShake(int count0, int count1, int x, int y)
    {
        // count0 and count1 are the offsets per step; x and y are how many steps remain.
        shakeX = count0;
        shakeY = count1;
        shakeXCount = x;
        shakeYCount = y;
    }

    /**
     * 屏幕震动：每次调用把镜头来回偏移，直到次数用完.
     */
    static void updateShake()
    {
        if (shakeYCount > 0)
        {
            Mapview.cameraY += shakeY;
            // The sign flips each call. Offset 3 with count 4 moves +3, −3, +3, −3 and ends where
            // it started, while an odd count leaves the camera moved.
            shakeY = -shakeY;
            shakeYCount--;
        }
        if (shakeXCount > 0)
        {
            Mapview.cameraX += shakeX;
            shakeX = -shakeX;
            shakeXCount--;
        }
    }

}
