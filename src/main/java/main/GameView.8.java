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
     * The MIDP constants select a proportional, plain, small font.
     */
    private Font font = Font.getFont(32, 0, 8);
    protected boolean paused;
    private boolean active2;
    private int charWidth;
    protected int lineHeight;
    private Image hintIcon;
    protected int itemHeight = 50;
    private Image[] images;
    private Image[] soldierImages;
    byte screenMode;
    private Image[] effectImages;
    protected byte menuIndex;
    protected byte[] menuOrder = {0, 2, 3, 4};
    protected int frameOffset;
    protected Image spriteSheet;
    protected static Image[] frameImages;
    protected byte[][][] mapData;
    protected Image[] actorImages;
    protected int gridX = 90;
    protected int listGapX = 1;
    protected TileMap battle;
    protected byte cursorX;
    protected byte cursorY;
    protected byte[][] directions = {{-1, 5, 6, 7}, {7, 6, 5, -1}};
    protected int lineY;
    protected byte confirmMode = 0;
    private Image[] bossHeadImages;
    private Image[] challengeImages;
    private short[][] challengeSlots;
    private short[][][] challengeTiles;
    protected byte[] challengeSequence = {0, 1, 1, 1, 1, 1, 0, 2, 3, 3, 3, 3, 3, 2, 4, 5, 5, 5, 5, 5, 4};
    private Image[] battleImages;
    private short[][] battleSlots;
    private short[][][] battleTiles;
    protected byte[] battleSequence = {0, 1, 1, 1, 1, 1, 1, 1, 0};
    private static short[][] frameRects;
    private short[][] iconRects = {{0, 0, 30, 30}, {31, 0, 9, 9}, {32, 16, 16, 14}, {49, 0, 30, 30}, {80, 0, 29, 30}};
    private short[][] iconOffsets = {{1, -13, -12}, {0, -17, -16}};
    private Image[] enemyHeadImages;
    /**
     * Indexed by tick, this gives two ticks of frame 0 and two of frame 1.
     */
    private byte[] blinkFrames = {0, 0, 1, 1};
    private Image panelImage;
    private Image[] bannerImages;
    private Image arrowIcon;
    private Image[] arrowImages;
    private int boxHeight;
    private int boxWidth;
    private static int counter;
    private static int lastLineCount;
    private static String dialogText;
    protected static String[][] dialogLines;
    protected static boolean active;
    protected static byte dialogIndex;
    protected static byte choice;
    protected static byte menuState;

    private void drawSelectionPanels() {
        drawOrnament((byte) 3, 0, 0);
        drawOrnament((byte) 10, 5 - BattleScreen.tick / 2 % 2, 70);
        drawShadowText(storyTexts[BattleScreen.chapter][BattleScreen.section][0], 110, 70, 68, 0xffffff, 0);
        // Columns start just past the two-character label and are three characters plus 5 px wide.
        int baseX = 15 + 2 * charWidth + 2;
        int spacingX = 3 * charWidth + 5;
        int spacingY = lineHeight + 3;
        drawShadowText("兵:", 15, 100, 20, 0x000000, 0xffffff);
        for (byte r = 0; r < game.gridA.length; r++) {
            for (byte c = 0; c < game.gridA[r].length; c++) {
                // Negative entries are shown as ???.
                if (game.gridA[r][c] >= 0) {
                    drawShadowText(unitData[game.gridA[r][c]][0], baseX + r * spacingX, 100 + c * spacingY, 20, 0x000000, 0xffffff);
                } else {
                    drawShadowText("???", baseX + r * spacingX, 100 + c * spacingY, 20, 0x000000, 0xffffff);
                }
            }
        }
        drawShadowText("将:", 15, 165, 20, 0x000000, 0xffffff);
        for (byte r = 0; r < game.drawPile.length; r++) {
            for (byte c = 0; c < game.drawPile[r].length; c++) {
                if (game.drawPile[r][c] >= 0) {
                    drawShadowText(unitData[game.drawPile[r][c]][0], baseX + r * spacingX, 165 + c * spacingY, 20, 0x000000, 0xffffff);
                } else {
                    drawShadowText("???", baseX + r * spacingX, 165 + c * spacingY, 20, 0x000000, 0xffffff);
                }
            }
        }
        byte selectedId = -1;
        if (game.counterD == 0) {
            // counterD picks the grid holding the cursor: 0 for the soldier grid, anything else
            // for the generals grid. The box reaches 4 px past a three-character cell on each
            // side.
            paintBorderBox(blinkFrames[BattleScreen.tick % blinkFrames.length], baseX + game.countsA[0] * spacingX - 4, 100 + game.countsA[1] * spacingY - 4, 3 * charWidth + 8, lineHeight + 8);
            if (game.gridA[game.countsA[0]][game.countsA[1]] >= 0) {
                selectedId = game.gridA[game.countsA[0]][game.countsA[1]];
            }
        } else {
            paintBorderBox(blinkFrames[BattleScreen.tick % blinkFrames.length], baseX + game.countsB[0] * spacingX - 4, 165 + game.countsB[1] * spacingY - 4, 3 * charWidth + 8, lineHeight + 8);
            if (game.drawPile[game.countsB[0]][game.countsB[1]] >= 0) {
                selectedId = game.drawPile[game.countsB[0]][game.countsB[1]];
            }
        }
        if (selectedId >= 0) {
            byte id = selectedId;
            // Ids from 34 borrow a portrait through aliasIds. Portrait images begin at id 18.
            if (selectedId >= 34) {
                id = BattleData.aliasIds[selectedId - 34];
            }
            graphics.drawImage(enemyHeadImages[id - 18], 235, 276, 40);
            // The text gets the width left of the portrait, which is right-aligned at x 235: 220
            // minus the portrait's width.
            int maxW = 210 - enemyHeadImages[id - 18].getWidth();
            maxW += 10;
            graphics.setClip(15, 213, maxW, 63);
            String cardText = "&" + unitData[selectedId][0] + "#：" + unitData[selectedId][1];
            // If the whole text fits in the 63 px window, holding the offset at 63 keeps it still
            // at the top of the window. Otherwise it scrolls.
            if (measureText(cardText, maxW)[0] < 63 / (lineHeight + 2)) {
                game.holdTimer2 = 63;
            }
            // The text starts holdTimer2 pixels above the window's bottom edge at 276.
            int textLines = drawMarkedText(cardText, 15, 276 - game.holdTimer2, maxW, 0, 0xffffff);
            // scroll the description upwards, restarting once it has passed
            if (game.holdTimer2 < textLines * lineHeight + 63) {
                game.holdTimer2 += 2;
            } else {
                // Restarting at lineHeight brings the first line just into view at the bottom.
                game.holdTimer2 = lineHeight;
            }
            // The clip is reset to the full 240 by 320 screen.
            graphics.setClip(0, 0, 240, 320);
        }
        drawShadowText("* 键翻页", 120, 302, 33, 0xffffff, 0xff0000);
    }

    protected final void openPopup(byte id) {
        battle = new TileMap();
        battle.loadMap(id, game);
    }

    /**
     * This does nothing when no map is loaded, so repeated calls are harmless. Collision data is
     * cleared together with the map.
     */
    protected final void closePopup() {
        if (battle != null) {
            battle.unloadMap();
            battle = null;
            Collision.clear();
        }
    }

    private void paintScene() {
        // background layer scrolls at half speed
        int sec_pos_t = gameState.offsetX;
        // The background layer uses half the camera offset, so 100 becomes 50; the arithmetic
        // shift rounds negative offsets down. The offset is restored right away because layer 1
        // needs the real value.
        gameState.offsetX -= gameState.offsetX >> 1;
        battle.drawLayer((byte) 0, true);
        gameState.offsetX = sec_pos_t;
        battle.drawLayer((byte) 1, false);
        if (BattleScreen.state == 6 && BattleScreen.subState == 1) {
            drawTiled((byte) 0, 0, 0, 240, 320);
        } else if (BattleScreen.state == 6 && BattleScreen.subState == 2 && BattleScreen.animStep < 4) {
            // Steps 0 to 2 flash white and step 3 flashes red. From step 4 there is no flash.
            if (BattleScreen.animStep < 3) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(0xff0000);
            }
            graphics.fillRect(0, 0, 240, 320);
        } else if (BattleScreen.sceneType != 0 && BattleData.effectLayer != null && BattleData.effectLayer.effects != null) {
            int fifth_two = 0;
            for (byte i = 0; i < BattleData.effectLayer.effects.length; i++) {
                // The tint is drawn only while some effect is running or still waiting out its
                // delay.
                if (BattleData.effectLayer.effects[i].running || BattleData.effectLayer.effects[i].delay > 0) {
                    fifth_two = 1;
                    break;
                }
            }
            if (fifth_two != 0) {
                if (BattleScreen.sceneType == 1) {
                    drawTiled((byte) 2, 0, 0, 240, 320);
                } else {
                    drawTiled((byte) 1, 0, 0, 240, 320);
                }
            }
        }
        // In state 5, and in state 10 over menu 5, paintStage refreshes the slot itself after its
        // own backdrop. So the refresh is not repeated here.
        if (BattleScreen.state != 5 && (BattleScreen.state != 10 || menuState != 5)) {
            game.activeSlot.refresh();
        }
        // foreground layer scrolls at one and a half speed
        sec_pos_t = gameState.offsetX;
        // At one and a half speed, 100 becomes 150. It is restored before paintState and the cell
        // sprites, which read offsetX.
        gameState.offsetX += gameState.offsetX >> 1;
        battle.drawLayer((byte) 2, false);
        gameState.offsetX = sec_pos_t;
        // States 3 and 5 get paintState from paintStage, drawn between their backdrop bands.
        if (BattleScreen.state != 3 && BattleScreen.state != 5) {
            paintState(BattleScreen.state);
        }
        // As with the refresh above, state 5 draws these markers inside paintStage.
        if (BattleScreen.state != 5 && (BattleScreen.state != 10 || menuState != 5) && game.eventFlags != null) {
            for (byte i = 0; i < game.eventFlags.length; i++) {
                if (game.eventFlags[i] > 0) {
                    // One marker per flagged row, with rows 32 px apart starting at y 79.
                    drawBottomSprite((byte) 8, 240 - 20, 57 + (i << 5) + 16 - 2 + 8, game.eventState);
                }
            }
        }
        drawTurnBanner(170, 22, true);
        if (BattleData.enemyIndices != null) {
            for (byte n = 0; n < BattleData.enemyIndices.length; n++) {
                if (BattleData.enemyIndices[n] >= 0) {
                    if (BattleData.enemies[BattleData.enemyIndices[n]] != null && BattleData.enemies[BattleData.enemyIndices[n]].kind == 6) {
                        // boss portrait and health bar
                        byte impl = (byte) 5;
                        // Unit ids 29 to 33 have their own portraits 0 to 4. Every other boss uses
                        // portrait 5.
                        if (BattleData.enemies[BattleData.enemyIndices[n]].unitId >= 29 && BattleData.enemies[BattleData.enemyIndices[n]].unitId <= 33) {
                            impl = (byte) (BattleData.enemies[BattleData.enemyIndices[n]].unitId - 29);
                        }
                        graphics.drawImage(bossHeadImages[impl], 2, 60, 36);
                        int[] colors = {0xba8c56, 0x000000, 0xffeebc, 0x8b0034};
                        int sz = 2 + bossHeadImages[impl].getWidth();
                        int dim = 30;
                        // The four rectangles each step one pixel inward. Width goes from 182 to
                        // 175 and height from 17 to 9. This leaves sz and dim at the inner corner,
                        // with v4 at 175 as the bar width.
                        int v4 = 175 + 2 * colors.length - 1;
                        int ht = 9 + 2 * colors.length;
                        for (byte i = 0; i < colors.length; i++) {
                            graphics.setColor(colors[i]);
                            graphics.drawRect(sz, dim, v4, ht);
                            sz++;
                            dim++;
                            if (i == colors.length - 1) {
                                v4--;
                            } else {
                                v4 -= 2;
                            }
                            ht -= 2;
                        }
                        graphics.setClip(sz, dim, v4, 10);
                        for (byte i = 0; i < 6; i++) {
                            drawTiled((byte) 4, sz + (i * 32), dim - 5, 32, 33);
                        }
                        graphics.setClip(0, 0, 240, 320);
                        // These are pairs of colour and stripe height. The heights add up to 10,
                        // the bar height clipped above.
                        int[] bcolors = {0xeb0308, 2, 0xfd606b, 1, 0xeb0308, 4, 0xd11471, 2, 0xa0004f, 1};
                        int br = dim;
                        if (BattleData.enemies[BattleData.enemyIndices[n]].hp > 0) {
                            int pc = BattleData.enemies[BattleData.enemyIndices[n]].hp + BattleData.enemies[BattleData.enemyIndices[n]].extraHp;
                            int fc = BattleData.enemies[BattleData.enemyIndices[n]].maxHp + BattleData.enemies[BattleData.enemyIndices[n]].extraMaxHp;
                            // Health is shown in bars of 10000 points. bx is the bar count: at
                            // least 1, and rounded up, so fc 25000 gives bx 3.
                            int bx = fc / 10000 == 0 ? 1 : fc / 10000;
                            if (bx * 10000 < fc) {
                                bx++;
                            }
                            // On the last, partial bar, pc is scaled against that bar's own size.
                            // With fc 25000 and pc 22500, 2500 of 5000 fills half of v4.
                            if (pc > (bx - 1) * 10000) {
                                pc = v4 * (pc - ((bx - 1) * 10000)) / (fc - ((bx - 1) * 10000));
                            } else {
                                // Below the last bar, only the remainder within the current bar
                                // counts. An exact multiple such as 20000 shows a full bar rather
                                // than an empty one, and 15000 shows half.
                                byte r = (byte) (pc / 10000);
                                if (r > 0) {
                                    pc = pc % 10000 == 0 ? 10000 : pc - (r * 10000);
                                }
                                pc = v4 * pc / 10000;
                            }
                            // displayedHp is the trailing strip under the live bar. It drops one
                            // pixel per frame toward pc and jumps straight up when health rises.
                            // It is capped at 175, the inner width of the frame.
                            if (BattleData.enemies[BattleData.enemyIndices[n]].displayedHp > 175) {
                                BattleData.enemies[BattleData.enemyIndices[n]].displayedHp = 175;
                            }
                            if (BattleData.enemies[BattleData.enemyIndices[n]].displayedHp > pc) {
                                BattleData.enemies[BattleData.enemyIndices[n]].displayedHp--;
                            } else {
                                BattleData.enemies[BattleData.enemyIndices[n]].displayedHp = pc;
                            }
                            graphics.setColor(0x845757);
                            graphics.fillRect(sz, br, BattleData.enemies[BattleData.enemyIndices[n]].displayedHp, 10);
                            for (byte i = 0; i < bcolors.length; i += 2) {
                                graphics.setColor(bcolors[i]);
                                graphics.fillRect(sz, br, pc, bcolors[i + 1]);
                                br += bcolors[i + 1];
                            }
                        }
                        if (BattleData.enemies[BattleData.enemyIndices[n]].hp > 0) {
                            // One arrow is drawn for each full bar held beyond the current one.
                            // 25000 health shows 2 arrows, and exactly 20000 shows 1.
                            byte icc = (byte) ((BattleData.enemies[BattleData.enemyIndices[n]].hp + BattleData.enemies[BattleData.enemyIndices[n]].extraHp - 1) / 10000);
                            if (icc > 0) {
                                for (byte a7_v = 0; a7_v < icc; a7_v++) {
                                    graphics.drawImage(arrowIcon, sz + (a7_v * 14), dim + colors.length + 12, 20);
                                }
                            }
                        }
                        // Only the first boss found in enemyIndices gets a portrait and bar.
                        break;
                    }
                }
            }
        }
        if (game.blocked) {
            // The box grows by one text line per wrapped line. A single line is centred instead of
            // wrapped.
            int sprite = countLines(game.dialogText, 240);
            drawTiled((byte) 0, 0, 80, 240, (sprite * (lineHeight + 2)) + 10);
            if (sprite == 1) {
                drawShadowText(game.dialogText, 120, 85, 17, 0, 0xffffff);
            } else {
                drawWrappedText(game.dialogText, 0, 85, 240, 0, 0xffffff);
            }
        }
        if (BattleScreen.state == 6 && BattleScreen.subState == 1) {
            if (BattleScreen.sceneType == 3) {
                // stageStep 5, 6 and 7 slide the image through x -210, -180 and 10. It rests at 0
                // from step 8, when the poem lines appear.
                if (game.stageStep >= 5) {
                    int sh = 240;
                    if (game.stageStep == 5) {
                        sh = 30;
                    } else if (game.stageStep == 6) {
                        sh = 60;
                    } else if (game.stageStep == 7) {
                        sh += 10;
                    }
                    graphics.drawImage(BattleData.iconImages[2], sh - 240, 106, 36);
                    drawFrameBorder(sh - 240, 106, 110);
                    if (game.stageStep >= 8) {
                        for (byte i = 0; i < poemLines[BattleScreen.battleIndex].length; i++) {
                            drawShadowText(poemLines[BattleScreen.battleIndex][i], 120, 106 + 10 + (i * (lineHeight + 2)), 17, 0x8e9981, 0x061928);
                        }
                    }
                }
            } else if (BattleScreen.animStep < BattleData.frameSets[0].length) {
                if (BattleScreen.animStep <= 6) {
                    if (BattleScreen.sceneType != 0) {
                        drawSprites(BattleData.unitImages, BattleData.unitSlots, BattleData.unitTiles, 120, 55, BattleData.frameIndex[BattleScreen.sceneType][BattleScreen.animStep], true, false, true);
                    }
                } else if (BattleScreen.animStep >= 14) {
                    // The icon is right-anchored. It moves to 30, then 60, overshoots to 250 and
                    // rests at 248.
                    int sh = 240 + 8;
                    if (BattleScreen.animStep == 14) {
                        sh = 30;
                    } else if (BattleScreen.animStep == 15) {
                        sh = 60;
                    } else if (BattleScreen.animStep == 16) {
                        sh = 250;
                    }
                    if (BattleScreen.sceneType == 1) {
                        graphics.drawImage(BattleData.iconImages[0], sh, 106, 10);
                    } else {
                        graphics.drawImage(BattleData.iconImages[1], sh, 106, 10);
                    }
                }
            }
        }
        paintStage(BattleScreen.state);
        if (BattleScreen.state == 6 && BattleScreen.subState == 1) {
            if (BattleScreen.animStep < BattleData.frameSets[0].length) {
                drawSprites(BattleData.cellImages, BattleData.cellSlots, BattleData.cellTiles, gameState.offsetX + 120, gameState.offsetY + 160, BattleData.frameSets[1][BattleScreen.animStep % 2], true, false, false);
            }
        }
        if (BattleScreen.state == 0) {
            // From step 16 (2 + 4 + 10) the yes/no prompt replaces the transition. Steps 0 to 3
            // draw the directions frames, and the steps in between draw none.
            if (game.commandStep >= 2 + directions[0].length + 10) {
                drawTiled((byte) 3, 0, 0, 240, 320);
                drawFrameBorder(0, 95, 70);
                drawShadowText("是否迎敌？", 120, 105 - 5, 17, 0x8e9981, 0x061928);
                drawShadowText("是", 10, 160, 36, 0x8e9981, 0x061928);
                drawShadowText("否", 240 - 10, 160, 40, 0x8e9981, 0x061928);
            } else {
                drawCell((byte) 0, (byte) game.commandStep);
            }
        } else if (BattleScreen.state == 11) {
            drawTiled((byte) 3, 0, 0, 240, 320);
            byte j = ((byte) game.commandStep);
            // Steps outside the sequence draw only the backdrop.
            if ((j >= 0) && (j < challengeSequence.length)) {
                drawSprites(challengeImages, challengeSlots, challengeTiles, 120, 106, challengeSequence[j], true, true, true);
            }
        } else if (BattleScreen.state == 6 && BattleScreen.subState == 4 && BattleScreen.sceneType == 3) {
            drawCell((byte) 0, (byte) BattleScreen.animStep);
        }
    }

    private void paintStage(byte id) {
        switch (id) {
            case 2:
                drawTiled((byte) 3, 0, 0, 240, 320);
                if (BattleScreen.state == id) {
                    if (game.resultCode == 1) {
                        drawTextBox("恢复中...可到&商店#购买。", 106, 0x8e9981, 0x061928);
                    } else if (game.resultCode == 2) {
                        drawTextBox("粮食不足！可到&商店#购买。", 106, 0x8e9981, 0x061928);
                    } else if (game.resultCode == 3) {
                        drawTextBox("请选择建造&" + unitData[game.buildChoice][0] + "#！", 106, 0x8e9981, 0x061928);
                    }
                    drawPanel(lineY);
                    if (BattleScreen.state == id) {
                        if (confirmMode == 1) {
                            byte txt_m = game.bonusGrid[game.anchorX][game.anchorY];
                            if (txt_m >= 0) {
                                drawShadowText(unitData[txt_m][0], 120, lineY + 87 + ((32 - lineHeight) >> 1), 17, 0, 0xffffff);
                            }
                            return;
                        }
                    }
                }
                break;
            case 3:
                // The backdrop is split at y 201 so paintState and the panel are drawn between the
                // two bands.
                drawTiled((byte) 3, 0, 0, 240, 122 + 79);
                paintState(id);
                if (BattleScreen.state == id) {
                    drawPanel(lineY);
                }
                drawTiled((byte) 3, 0, 122 + 79, 240, 320 - 122 - 79);
                break;
            case 4:
                if (BattleScreen.state == id) {
                    drawPanel(lineY);
                }
                drawTiled((byte) 3, 0, 0, 240, 320);
                drawTextBox("是否撤换？", 106, 0x8e9981, 0x061928);
                break;
            case 5:
                drawTiled((byte) 3, 0, 0, 240, 320);
                game.activeSlot.refresh();
                paintState(id);
                if (game.eventFlags != null) {
                    for (byte i = 0; i < game.eventFlags.length; i++) {
                        if (game.eventFlags[i] > 0) {
                            drawBottomSprite((byte) 8, 240 - 20, 57 + (i << 5) + 16 - 2 + 8, game.eventState);
                        }
                    }
                }
                if (BattleScreen.state == id) {
                    drawPanel(lineY);
                }
                // These mask a 172 px gap between x 34 and 206 on rows 209 to 232, and then
                // everything below.
                drawTiled((byte) 3, 0, 209, 34, 24);
                drawTiled((byte) 3, 240 - 34, 209, 240 - (240 - 34), 24);
                drawTiled((byte) 3, 0, 242 - 9, 240, 320 - 242 + 9);
                break;
            case 7:
                if (BattleScreen.state == id) {
                    drawPanel(lineY);
                }
                drawTiled((byte) 3, 0, 0, 240, 320);
                drawTextBox("获得新装备&" + equipmentData[cursorX][cursorY][0] + "#过关后进入大营装备吧！", 106, 0x8e9981, 0x061928);
                break;
            case 8: {
                drawTiled((byte) 3, 0, 0, 240, 320);
                // Black bands above y 57 and below y 230 frame the scene.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 57);
                graphics.fillRect(0, 230, 240, 90);
                byte step = (byte) game.commandStep;
                if (step >= 0 && step < battleSequence.length) {
                    drawSprites(battleImages, battleSlots, battleTiles, 120, 130, battleSequence[step], true, true, true);
                }
                // The prompt blinks three ticks on and three off.
                if (BattleScreen.tick / 3 % 2 == 0) {
                    drawShadowText("按5键继续！", 120, 315, 33, 0, 0xffffff);
                    return;
                }
                break;
            }
            case 9:
                if (BattleScreen.state == id) {
                    drawPanel(lineY);
                }
                drawTiled((byte) 3, 0, 0, 240, 320);
                if (game.idleTimer == 0) {
                    drawTextBox("很遗憾，您失败了！", 106, 0x8e9981, 0x061928);
                } else if (game.idleTimer == 1) {
                    drawTextBox("敌人突破我军防线，是否启动&全屏秒杀#挽回败局？", 106, 0x8e9981, 0x061928);
                }
                break;
            case 10:
                // State 10 first paints the stage underneath it, but never itself, which avoids
                // endless recursion.
                if (menuState != 10) {
                    paintStage(menuState);
                }
                if (choice == 0) {
                    // A null text ends the dialog and leaves only the panel.
                    if (dialogText == null) {
                        active = false;
                        drawPanel(lineY);
                        return;
                    }
                    // Once the current message has finished, the next line is shown. This stops at
                    // the last line.
                    if (!active) {
                        if (dialogIndex < dialogLines.length - 1) {
                            dialogIndex++;
                            showCurrentMessage();
                        }
                    }
                    if (choice == 0) {
                        lastLineCount = drawRevealText(dialogText, counter, 10, 260, 220, 0x061928);
                        if (active) {
                            // The first field of every dialog line must parse as a byte. Type 17
                            // also shows the slot image, drawn through the renderer during guide
                            // step 1 of chapter 0, section 0.
                            if (Byte.parseByte(dialogLines[dialogIndex][0]) == 17) {
                                if (BattleScreen.chapter == 0 && BattleScreen.section == 0 && game.guideEnabled && game.guideStep == 1) {
                                    renderer.drawRegion(game.activeSlot.slotImage, 240, 240 + 15, 2, 40);
                                } else {
                                    graphics.drawImage(game.activeSlot.slotImage, 0, 240 + 15, 36);
                                }
                            }
                        }
                        if (!active) {
                            drawPanel(lineY);
                        }
                        break;
                    }
                    drawPanel(lineY);
                } else {
                    drawPanel(lineY);
                }
                break;
            case 12:
                if (BattleScreen.state == id) {
                    drawPanel(lineY);
                }
                // battleIndex must be 0 to 3.
                drawTextBox(new String[]{"烧得好，莫要放走敌人的残兵，继续安置粮仓，排兵布阵。", "烧得好，莫要放走敌人的残兵，继续安置粮仓，排兵布阵。", "烧得好，莫要放走敌人的残兵，继续安置粮仓，排兵布阵。", "烧得好，莫要放走敌人的残兵!"}[BattleScreen.battleIndex], 66, 0x8e9981, 0x061928);
                break;
            default:
                if (BattleScreen.state == id) {
                    drawPanel(lineY);
                }
                break;
        }
    }

    private void drawCell(byte group, byte step) {
        if (step >= 0 && step < directions[group].length) {
            // A negative entry stands for a plain white frame.
            if (directions[group][step] < 0) {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 240, 320);
            } else {
                drawTiled(directions[group][step], 0, 0, 240, 320);
            }
        }
    }
}
