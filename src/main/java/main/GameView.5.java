package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Collision;
import unnamed.Renderer;
import unnamed.Viewport;

public final class GameView extends Canvas implements Runnable {
    GameMIDlet midlet;
    BattleScreen game;
    static Graphics graphics;
    static Viewport gameState = new Viewport();
    Renderer renderer = new Renderer();
    /**
     * Face 32, style 0 and size 8 are the MIDP constants for a monospace, plain, small font.
     */
    private Font font = Font.getFont(32, 0, 8);
    protected boolean paused;
    private boolean stopRequested;
    private Thread thread;
    private long fpsStartTime3;
    private int charWidth;
    protected int lineHeight;
    private Image hintIcon;
    private Image background2;
    protected int itemHeight = 50;
    protected int boxHeight = 50;
    private Image[] soldierImages;
    private Image[] images;
    /**
     * Each row is {x, y, width, height} of one label inside soldierImages[1]. It is used to clip a
     * single label out of that strip.
     */
    private short[][] buttonRects = {{0, 0, 102, 17}, {102, 0, 103, 17}, {205, 0, 102, 17}, {307, 0, 101, 17},
            {408, 0, 102, 17}, {510, 0, 103, 17}, {614, 0, 144, 17}};
    protected byte dialogState;
    byte helpPage;
    private Image[] buttonImages;
    private Image[] panelImages;
    protected boolean skipRequested;
    protected byte difficulty;
    protected byte[] optionOrder = {7, 5, 6, 1};
    protected int frameOffset;
    protected Image[] extraImages;
    protected int panelScrollY;
    protected int stepLimit = 25;
    protected int stepSize = 1;
    private Image[] enemyHeadImages;
    protected String statusText;
    private Image background3;
    private int[] itemColors = {8016714, 1, 12689553, 1, 8016714, 2, 6977623, 1};
    private int counter;
    protected byte[] menuItems = {1, 2, 3, 4, 5, 6};
    protected String[] purchaseDescriptions = {"\u521d\u6218\u544a\u6377\u8bc1\u660e\u4e86\u4f60\u7684\u5b9e\u529b\uff0c\u7136\u800c\u4e00\u573a\u65f7\u4e16\u5927\u6218\u521a\u521a\u5f00\u59cb\uff0c\u80fd\u5426\u6253\u8d25BOSS\u8fd8\u672a\u53ef\u77e5\uff0c\u5f00\u542f\u6b63\u7248\u9a8c\u8bc1\uff0c\u7ee7\u7eed\u6311\u6218\u66f4\u5389\u5bb3\u7684\u66f9\u519b\u6b66\u5c06\u4eec\u5427\uff01\u7edd\u4e16\u795e\u5175\u706b\u9f99\u67aa\u3001\u9f99\u9cde\u94e0\u4ee5\u53ca\u66f9\u64cd\u7684\u501a\u5929\u5251\u4e5f\u5728\u7b49\u7740\u4f60!",
            "\u53ec\u5524\u4e94\u6761\u706b\u9f99\u7a81\u88ad\uff0c\u79d2\u6740\u5168\u5c4f\u6240\u6709\u654c\u4eba\uff0c\u8d75\u4e91\u6062\u590d\u6ee1\u8840\uff0c\u5e76\u4e14\u83b7\u8d602000\u91d1\u5e01\uff01",
            "\u7acb\u5373\u83b7\u5f9710000\u7cae\u98df\uff0c\u5e76\u4e14\u83b7\u8d601000\u91d1\u5e01\uff01",
            "\u60a8\u7684\u91d1\u94b1\u4e0d\u8db3\uff1f\u53d1\u9001\u77ed\u4fe1\u7acb\u523b\u5f97\u523010000\u91d1\u5e01\uff0c\u8d2d\u4e70\u5f3a\u529b\u7684\u5175\u79cd\uff0c\u5bf9\u987a\u5229\u901a\u5173\u5927\u6709\u5e2e\u52a9\u3002",
            "\u6240\u6709\u5175\u79cd\u5efa\u9020\u548c\u4f7f\u7528\u6b66\u5c06\u6280\u4e0d\u518d\u6709\u6062\u590d\u65f6\u95f4\u3002",
            "\u6240\u6709\u5175\u79cd\u5efa\u9020\u548c\u8d75\u4e91\u53d1\u52a8\u6b66\u5c06\u6280\u6240\u9700\u7cae\u98df\u51cf\u534a\uff0c\u7ec4\u5efa\u5f3a\u529b\u9632\u5fa1\u9635\u5f62\u66f4\u5bb9\u6613\u3002",
            "\u83b7\u5f97\u672c\u6e38\u620f\u4e2d\u6700\u5f3a\u88c5\u5907\u4e00\u5957\u3002\u5305\u62ec\u501a\u5929\u5251\uff08\u5927\u9762\u79ef\u7384\u51b0\u65a9\uff09\uff0c\u706b\u9f99\u67aa\uff08\u4e09\u6761\u9f99\u7684\u706b\u9f99\u51fb\uff09\uff0c\u548c\u9f99\u9cde\u94e0\uff08\u8d75\u4e91\u7a81\u51fb\u66f4\u5b89\u5168\uff09\uff0c\u5a01\u98ce\u65e0\u6bd4\uff01"};

    GameView(GameMIDlet midlet) {
        this.midlet = midlet;
        // The thread is created here but started only after game and background3 are set, because
        // run() uses both from its first pass.
        this.thread = new Thread(this);
        this.game = new BattleScreen(this, gameState);
        this.background3 = Collision.loadImage("/load.png", 1094);
        this.thread.start();
    }

    public final void run() {
        try {
            while (!this.stopRequested) {
                this.fpsStartTime3 = System.currentTimeMillis();
                this.game.update();
                // update() runs even while paused, so input still works. Only tick() and the
                // shared tick counter stop.
                if (!this.paused) {
                    this.game.tick();
                    BattleScreen.advanceTickCounter();
                }

                this.repaint();
                // serviceRepaints() blocks until paint has finished, so the measured frame time
                // includes drawing.
                this.serviceRepaints();
                // keep each frame at least 100 ms long
                this.fpsStartTime3 = System.currentTimeMillis() - this.fpsStartTime3;
                if (this.fpsStartTime3 < 100L) {
                    Thread.sleep(100L - this.fpsStartTime3);
                    continue;
                }

                // A frame that already took 100 ms or more only yields, so the next frame starts
                // at once.
                Thread.yield();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached both when stopRequested ends the loop and after any exception, so the buffer is
        // always released before the MIDlet is destroyed.
        this.game.buffer.release();
        this.midlet.destroyApp(true);
    }

    protected final void loadInfoBackground0() {
        // Loaded lazily. Later calls reuse the image until releaseInfoBackgrounds() clears it.
        if (this.hintIcon == null) {
            this.hintIcon = Collision.loadImage("/infoBack/0.png", 9937);
        }
    }

    protected final void loadInfoBackground1() {
        if (this.background2 == null) {
            this.background2 = Collision.loadImage("/infoBack/1.png", 12081);
        }
    }

    protected final void releaseInfoBackgrounds() {
        // releaseImages() is called once per image that was loaded, so up to twice. Nothing is
        // called when neither image is loaded.
        if (this.hintIcon != null) {
            this.hintIcon = null;
            Collision.releaseImages();
        }

        if (this.background2 != null) {
            this.background2 = null;
            Collision.releaseImages();
        }
    }

    public final void paint(Graphics g) {
        graphics = g;
        // A charWidth of 0 means the font has not been measured yet. It is measured once, from one
        // CJK glyph, and the menu cursor offset is based on it.
        if (this.charWidth == 0) {
            this.charWidth = this.font.stringWidth("\u6211");
            this.lineHeight = this.font.getHeight();
        }

        graphics.setFont(this.font);
        // The Graphics passed to paint may differ between calls, so the renderer and viewport are
        // rewired on every paint.
        this.renderer.graphics = graphics;
        gameState.sprite = this.renderer;
        this.renderer.viewport = gameState;
        // State drawers narrow the clip, so it is reset to the full 240x320 screen before
        // clearing.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        this.drawState(this.game.state);
        // The pause box is drawn after the state so it sits on top.
        if (this.paused) {
            String text;
            graphics.setClip(0, 0, 240, 320);
            this.paintInterface((byte)0, 130, 60);
            text = "暂停";
            drawShadowText(text, 120, 60 + 80, 17, 9345409, 399656);
            text = "返回";
            drawShadowText(text, 233, 255 - 72, 40, 9345409, 399656);
        }

    }

    private void drawState(byte stateId) {
        switch(stateId) {
            case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
                graphics.drawImage(this.buttonImages[0], 120, 160, 3);
                return;
            case 1:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.buttonImages[1], 120, 160, 3);
                return;
            case 2:
                drawShadowText("是否开启声音？", 120, 160, 33, 7706795, 16777215);
                // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, placing the two answers in
                // the bottom corners.
                drawShadowText("是", 10, 315, 36, 7706795, 16777215);
                drawShadowText("否", 230, 315, 40, 7706795, 16777215);
                return;
            case 3: {
                graphics.setColor(12507309);
                graphics.fillRect(0, 0, 240, 320);
                drawShadowText("小贴士：", 10, 20, 20, 9345409, 399656);
                this.drawWrappedText(this.statusText, 10, 20 + this.lineHeight + 2, 220, 9345409, 399656);

                // loading bar: frame image, left cap, striped fill, right cap
                graphics.drawImage(this.background3, 120, 260, 33);
                // The left cap is one column at x = 39, with rows 271 and 272 in the first colour
                // and row 273 in the fourth.
                graphics.setColor(this.itemColors[0]);
                graphics.fillRect(39, 271, 1, 2);
                graphics.setColor(this.itemColors[6]);
                graphics.fillRect(39, 273, 1, 1);
                int y = 270;
                // itemColors holds {colour, height} pairs, so the loop steps by 2 and stacks rows
                // of 1, 1, 2 and 1 px, filling y 270 to 274.
                for (byte i = 0; i < this.itemColors.length; i += 2) {
                    graphics.setColor(this.itemColors[i]);
                    // timer * 160 / 20 maps a timer of 0..20 onto a 0..160 px fill, so 10 gives 80
                    // px ending at x = 120. Multiplying before dividing keeps the steps whole:
                    // timer 1 gives 8 px, not 0.
                    graphics.fillRect(40, y, this.game.timer * 160 / 20, this.itemColors[i + 1]);
                    y += this.itemColors[i + 1];
                }

                graphics.setColor(this.itemColors[0]);
                // The right cap repeats the left cap one pixel past the current fill end.
                graphics.fillRect(40 + this.game.timer * 160 / 20, 271, 1, 2);
                graphics.setColor(this.itemColors[6]);
                graphics.fillRect(40 + this.game.timer * 160 / 20, 273, 1, 1);
                return;
            }
            case 4:
                graphics.drawImage(this.soldierImages[0], 0, 0, 20);
                return;
            case 5:
            case 6: {
                graphics.drawImage(this.soldierImages[0], 0, 0, 20);
                if (this.game.state == 5) {
                    if (BattleScreen.mode2 % 4 < 2) {
                        drawShadowText("按5键开始", 110, 288, 17, 0, 16777215);
                    }
                } else {
                    byte label = this.game.gridLayout[this.game.cellOffsetX][this.game.colIndex];
                    // Centres the label on x = 110 from its width in buttonRects; a 102 px label
                    // starts at x = 59. The label byte must be 0..6, the row range of buttonRects.
                    int x = 110 - (this.buttonRects[label][2] >> 1);
                    graphics.setClip(x, 290, this.buttonRects[label][2], this.buttonRects[label][3]);
                    graphics.drawImage(this.soldierImages[1], x - this.buttonRects[label][0], 290 - this.buttonRects[label][1], 20);
                    graphics.setClip(0, 0, 240, 320);
                    // mode2 / 2 % 2 shifts the arrows by 1 px every two ticks, so they bob outward
                    // from the label.
                    graphics.drawImage(this.images[0], 110 - (this.buttonRects[this.game.gridLayout[this.game.cellOffsetX][this.game.colIndex]][2] >> 1) - BattleScreen.mode2 / 2 % 2 - 5, 292, 24);
                    this.renderer.drawStrip(this.images[0], 110 + (this.buttonRects[this.game.gridLayout[this.game.cellOffsetX][this.game.colIndex]][2] >> 1) + BattleScreen.mode2 / 2 % 2 + 5, 292, (byte)2, 20);
                }

                if (this.dialogState == 1) {
                    this.paintInterface((byte)0, 110, 100);
                    this.drawWrappedText("当前的游戏进度将不会被保存，你确定要开始新的游戏吗？", 15, 115, 210, 9345409, 399656);
                    drawShadowText("是", 10, 205, 36, 9345409, 399656);
                    drawShadowText("否", 230, 205, 40, 9345409, 399656);
                }
                return;
            }
            case 7:
                this.paintInterface((byte)0, 0, 0);
                this.drawMarkedText(this.helpTexts[this.helpPage][0], 15, 32, 210, 0, 16777215);
                graphics.drawImage(this.images[1], 85 - BattleScreen.mode2 / 2 % 2, 300, 36);
                graphics.drawImage(this.images[2], 155 + BattleScreen.mode2 / 2 % 2, 300, 40);
                drawShadowText("" + (this.helpPage + 1) + " / " + this.helpTexts.length, 120, 302, 33, 16777215, 16711680);
                return;
            case 8:
                this.drawMainMenu();
                return;
            case 9:
                this.paintInterface((byte)0, 0, 0);
                drawShadowText(this.game.buffer.musicLevel <= 0 ? "音乐关" : "音乐开", 120, 160, 33, 0, 16777215);
                return;
            case 10:
                this.paintScene();
                return;
            case 11:
                this.drawArmorMenu();
                return;
            case 12:
                this.drawBattleScene();
                return;
            case 13:
                this.drawMainOptions();
                return;
            case 14:
                this.drawSaveMenu();
                return;
            case 15:
                this.drawLevelPanel();
                return;
            case 16:
                this.drawStageListPanel();
                return;
            case 17:
                this.drawMapPanel();
                return;
            case 18:
                this.drawSelectionPanels();
                return;
            case 19: {
                this.paintInterface((byte)4, 0, 0);
                this.paintInterface((byte)20, 120, 32);
                this.drawCharacter(70, 130);
                String text = "&" + unitData[17][0] + "#，" + unitData[17][1];
                graphics.setClip(15, 206, 210, 70);
                // measureText()[0] is compared as a line count. If the text fits the 70 px box (5
                // lines when lineHeight is 12), the offset is pinned at 70 so the text rests at
                // the box top, y = 206, and does not scroll.
                if (this.measureText(text, 210)[0] < 70 / (this.lineHeight + 2)) {
                    this.frameOffset = 70;
                }

                int lines = this.drawMarkedText(text, 15, 276 - this.frameOffset, 210, 0, 16777215);
                // Longer text scrolls up 2 px per frame. Once it has moved past its full height
                // plus the box height, it restarts from lineHeight.
                if (this.frameOffset < lines * this.lineHeight + 70) {
                    ++this.frameOffset;
                    ++this.frameOffset;
                } else {
                    this.frameOffset = this.lineHeight;
                }

                graphics.setClip(0, 0, 240, 320);
                return;
            }
            case 20:
                this.drawEquipment();
                return;
            case 21:
                this.drawRecruitPanel();
                return;
            case 22: {
                this.paintInterface((byte)1, 0, 0);
                this.paintInterface((byte)6, 60 - BattleScreen.mode2 / 2 % 3, 90);
                this.paintInterface((byte)7, 180 + BattleScreen.mode2 / 2 % 3, 90);
                String text;
                if (this.game.enemyData[this.game.deathTimer] != 0) {
                    text = "&" + unitData[this.game.deathTimer + 18][0] + "#：" + unitData[this.game.deathTimer + 18][1];
                    byte headId = (byte)(this.game.deathTimer + 18);
                    // Ids of 34 and above are remapped through BattleData.remapIds. The result
                    // must still be at least 18, or enemyHeadImages[headId - 18] gets a negative
                    // index.
                    if (headId >= 34) {
                        headId = BattleData.remapIds[headId - 34];
                    }

                    graphics.drawImage(this.enemyHeadImages[headId - 18], 120, 98, 3);
                } else {
                    // The last head image stands for an enemy whose enemyData entry is 0.
                    graphics.drawImage(this.enemyHeadImages[this.enemyHeadImages.length - 1], 120, 98, 3);
                    text = "未出现！";
                }

                graphics.setClip(15, 180, 210, 95);
                // Same fit test and scroll as the character panel, but with a 95 px box whose top
                // is y = 180.
                if (this.measureText(text, 210)[0] < 95 / (this.lineHeight + 2)) {
                    this.panelScrollY = 95;
                }

                int lines = this.drawMarkedText(text, 15, 275 - this.panelScrollY, 210, 0, 16777215);
                if (this.panelScrollY < lines * this.lineHeight + 95) {
                    ++this.panelScrollY;
                    ++this.panelScrollY;
                } else {
                    this.panelScrollY = this.lineHeight;
                }

                graphics.setClip(0, 0, 240, 320);
                return;
            }
            case 23: {
                graphics.setColor(855062);
                graphics.fillRect(0, 0, 240, 320);
                this.renderer.graphics.drawImage(this.hintIcon, 0, 0, 20);
                String story = "东汉末年，天下大乱，先有黄巾之乱，后有董卓篡权。一代奸雄曹操，挟天子以令诸侯，平定北方，实力日益强大。而曹操的野心并没有停止，一心想要踏平江东，一统天下。而此时，屯兵新野，又有诸葛亮相助的刘备，就成了曹操的眼中钉，一场大战在所难免。这一场旷世大战，正是大将建功立业的机会！此前一直默默无闻的赵云赵子龙，终于到了大显神威的时刻！";
                graphics.setClip(0, 146, 240, 144);
                // The clip limits the story to the band y 146..289. The line count drawn is stored
                // in cursorStep.
                this.game.cursorStep = this.drawWrappedText(story, 5, this.game.cursorX, 230, 9345409, 15978394);
                graphics.setClip(0, 0, 240, 320);
                if (this.skipRequested) {
                    this.drawCell((byte)1, this.difficulty);
                } else if (this.game.animating) {
                    if (BattleScreen.mode2 % 6 == 0) {
                        drawShadowText("按5键继续", 120, 315, 33, 0, 16777215);
                    }
                } else {
                    drawShadowText("跳过", 237, 318, 40, 0, 16777215);
                }

                return;
            }
            case 24:
                this.drawStory();
                break;
            case 25: {
                graphics.setColor(855062);
                graphics.fillRect(0, 0, 240, 320);
                this.renderer.graphics.drawImage(this.hintIcon, 0, 0, 20);
                String text = "经过侦查兵的试探，夏侯惇的十万大军，气势汹汹，杀奔博望坡。打头阵的是荆州降将文聘，一场大战拉开序幕。";
                // itemHeight is recomputed every frame as lines * (lineHeight + 2).
                this.itemHeight = this.countLines(text, 210) * (this.lineHeight + 2);
                // The clip height bonusTimer reveals the text from the top as it grows.
                graphics.setClip(0, 146, 240, this.game.bonusTimer);
                this.drawWrappedText(text, 15, 146, 210, 9345409, 15978394);
                graphics.setClip(0, 0, 240, 320);
                if (this.skipRequested) {
                    this.drawCell((byte)1, this.difficulty);
                } else if (BattleScreen.mode2 % 6 == 0) {
                    drawShadowText("按5键继续", 120, 315, 33, 0, 16777215);
                }

                return;
            }
            case 26: {
                this.paintInterface((byte)0, 0, 0);

                for (byte i = 0; i < this.menuItems.length; ++i) {
                    boolean active = false;
                    // Only items 4, 5 and 6 can show as active, in green, and only while their
                    // activeBuffs count is above 0.
                    if ((this.menuItems[i] == 4 || this.menuItems[i] == 5 || this.menuItems[i] == 6) && this.game.activeBuffs[this.menuItems[i]] > 0) {
                        active = true;
                    }

                    if (active) {
                        drawShadowText(this.menuLabels[this.menuItems[i]], 120, 60 + 30 * i, 17, 0, 65280);
                    } else {
                        drawShadowText(this.menuLabels[this.menuItems[i]], 120, 60 + 30 * i, 17, 0, 16777215);
                    }
                }

                // The cursor y follows the 30 px row spacing of the list above, indexed by
                // levelEnemies.
                this.paintInterface((byte)9, 120 - 2 * this.charWidth - 15 + BattleScreen.mode2 / 2 % 2, 60 + this.game.levelEnemies * 30);
                // levelCoins 0 shows no popup, and 1 and 2 select which message is shown.
                if (this.game.levelCoins != 0) {
                    this.paintInterface((byte)0, 130, 60);
                    if (this.game.levelCoins == 1) {
                        drawShadowText("已购买", 120, 140, 17, 9345409, 399656);
                    } else if (this.game.levelCoins == 2) {
                        drawShadowText("战斗场景才能使用", 120, 140, 17, 9345409, 399656);
                    }
                }
                return;
            }
            // Nothing is drawn for this state beyond the black clear done in paint.
            case 27:
                return;
            default:
                break;
        }
    }

}
