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
	GameState game;
	static Graphics graphics;
	static Viewport gameState = new Viewport();
	Renderer renderer = new Renderer();
	/**
	 * Proportional face, plain style, small size.
	 */
	private Font font = Font.getFont(32, 0, 8);
	protected boolean paused;
	private boolean active2;
	private Thread thread;
	private int charWidth;
	protected int lineHeight;
	private Image background2;
	protected int lineSpacing = 50;
	private Image[] soldierImages;
	private Image[] images;
	private short[][] wordRects = {{0, 0, 102, 17}, {102, 0, 103, 17}, {205, 0, 102, 17}, {307, 0, 101, 17}, {408, 0, 102, 17}, {510, 0, 103, 17}, {614, 0, 144, 17}};
	private Image[] buttonImages;
	private Image[] effectImages;
	private Image[] juqingImages;
	private Image[] mapImages;
	/**
	 * Rows are per axis and columns per city: row 0 is x, row 1 the y of the label stack, row 2
	 * the y of the city icon. cityIndex selects the column.
	 */
	private short[][] itemPositions = {{155, 55, 105, 135}, {145, 140, 85, 80}, {250, 230, 150, 90}};
	protected boolean skipRequested;
	protected byte difficulty;
	protected byte[] mainMenuIds = {7, 5};
	protected byte[] stageTable = {7, 5, 6, 1};
	protected byte[] armorMenuIds = {0, 2, 3, 4};
	protected int frameOffset;
	private Image[] bannerImages;
	protected byte[][][] mapData;
	protected short[][] actorMouth;
	protected short[][][] actorFlames;
	protected Image[] actorImages;
	protected int enemyCount;
	protected int selectedCity = 1;
	protected int goldAmount = 21;
	protected byte[] blinkFrames = {0, 0, 1, 1};
	private byte[] blinkFrames2 = {0, 0, 1, 1};
	private Image heroImage;
	private Image bottomBar;
	private String message;
	private int mapOffsetX;
	private int mapOffsetY;
	private int boxX;
	private int boxY;
	private int boxHeight;
	private static int counter;
	private static int lastLineCount;
	private static String dialogText;
	protected static String[][] dialogLines;
	protected static boolean active;
	protected static byte dialogIndex;
	
	
	private void drawStory() {
		graphics.setColor(855062);
		graphics.fillRect(0, 0, 240, 320);
		renderer.graphics.drawImage(this.background2, 0, 0, 20);
		// A stageIndex past the last stage means the story is finished, so the slogans are shown
		// instead.
		if (game.stageIndex < game.stages.length) {
			String text = this.storyTexts2[game.stageIndex][1];
			// Height of the story text block, e.g. 4 lines with lineHeight 16 gives 72.
			this.lineSpacing = countLines(text, 210) * (this.lineHeight + 2);
			// Text is clipped to a band starting at y 146 with height game.textClipHeight. The
			// full 240x320 clip is restored right after so later drawing is not cut.
			graphics.setClip(0, 146, 240, game.textClipHeight);
			drawWrappedText(text, 15, 146, 210, 9345409, 15978394);
			graphics.setClip(0, 0, 240, 320);
			if (game.storyState == 2) {
				drawTextBox(new StringBuffer().append("&").append(this.storyTexts2[game.stageIndex][0]).append("#大关开启!").toString(), 145, 9345409, 399656);
			}
		} else {
			lineSpacing = this.slogans.length * (this.lineHeight + 2);
			graphics.setClip(0, 146, 240, game.textClipHeight);
			for (byte i = 0; i < this.slogans.length; i++) {
				drawShadowText(this.slogans[i], 120, 146 + i * (this.lineHeight + 2), 17, 9345409, 15978394);
			}
			graphics.setClip(0, 0, 240, 320);
			if (game.storyState == 2) {
				this.drawTextBox("恭喜您，打通剧情模式。继续游戏，可随意挑战任意关卡，将各种神兵利器收集齐全。", 145, 9345409, 399656);
			}
		}
		if (skipRequested) {
			drawCell((byte) 1, difficulty);
		} else if (GameState.frameCount % 6 == 0) {
			drawShadowText("按5键继续", 120, 315, 33, 0, 16777215);
		}
	}

	/**
	 * Lazy load: repeated calls keep the first array.
	 */
	protected final void loadPointImages() {
		if (this.images == null) {
			this.images = Collision.loadImages("/point", 3);
		}
	}

	protected final void loadMenuImages() {
		if (soldierImages == null) {
			soldierImages = Collision.loadImages("/menu", 2, new int[]{28965, 1872});
		}
	}

	/**
	 * Does nothing when the menu images were never loaded. Slots are nulled before the array is
	 * dropped.
	 */
	protected final void unloadMenuImages() {
		if (soldierImages != null) {
			for (byte i = 0; i < soldierImages.length; i++) {
				soldierImages[i] = null;
			}
			soldierImages = null;
			Collision.freeMemory();
		}
	}

	private void drawMainMenu() {
		paintInterface((byte) 0, 0, 0);
		for (byte i = 0; i < this.aboutTexts.length; i++) {
			drawShadowText(this.aboutTexts[i], 15, 32 + this.lineHeight * i, 20, 0, 16777215);
		}
	}

	protected final void loadLogoImages() {
		if (this.buttonImages == null) {
			buttonImages = Collision.loadImages("/logo", 2);
		}
	}

	protected final void unloadLogoImages() {
		if (this.buttonImages != null) {
			for (byte i = 0; i < this.buttonImages.length; i++) {
				buttonImages[i] = null;
			}
			buttonImages = null;
			Collision.freeMemory();
		}
	}

	/**
	 * All three city sets load together, guarded only by effectImages. Loading twice is a no-op.
	 */
	protected final void loadCityImages() {
		if (effectImages == null) {
			effectImages = Collision.loadImages("/city", 2, new int[]{26950, 266});
			juqingImages = Collision.loadImages("/city/juqing", 2, new int[]{481, 436});
			mapImages = Collision.loadImages("/city/tishi", 3, new int[]{219, 212, 208});
		}

	}

	/**
	 * Each set is freed independently, and freeMemory runs even when nothing was loaded.
	 */
	protected final void unloadCityImages() {
		if (this.effectImages != null) {
			for (byte i = 0; i < this.effectImages.length; i++) {
				effectImages[i] = null;
			}
			effectImages = null;
		}

		if (this.juqingImages != null) {
			for (byte i = 0; i < this.juqingImages.length; i++) {
				juqingImages[i] = null;
			}
			juqingImages = null;
		}
		if (this.mapImages != null) {
			for (byte i = 0; i < this.mapImages.length; i++) {
				mapImages[i] = null;
			}
			mapImages = null;
		}
		Collision.freeMemory();

	}


	private void drawBattleScene() {
		graphics.drawImage(this.effectImages[0], 0, 0, 20);
		drawTurnBanner(170, 22, true);
		for (byte i = 0; i < game.cityTypes.length; i++) {
			// The current city is skipped here because it gets the highlighted stack below.
			if (i != game.cityIndex) {
				int c = 0;
				// City type 8 uses icon 0 and type 9 uses icon 1. Every other type shares icon 2.
				if (game.cityTypes[i] == 8) {
					c = 0;
				} else if (game.cityTypes[i] == 9) {
					c = 1;
				} else {
					c = 2;
				}
				// Anchor 17 is TOP|HCENTER, centring the icon on the city x.
				graphics.drawImage(this.mapImages[c], this.itemPositions[0][i], this.itemPositions[2][i], 17);
			}

		}
		// frameCount / 2 % 3 gives a 0..2 bob that changes every second frame. E.g. frame 10 gives
		// 5 % 3 = 2, so the whole highlight stack moves up 2 px.
		paintInterface((byte) 17, this.itemPositions[0][game.cityIndex], this.itemPositions[1][game.cityIndex] - 36 - GameState.frameCount / 2 % 3);
		paintWord(game.cityTypes[game.cityIndex], (byte) 0, this.itemPositions[0][game.cityIndex], this.itemPositions[1][game.cityIndex] - 28 - GameState.frameCount / 2 % 3);

		paintInterface((byte) 19, this.itemPositions[0][game.cityIndex], this.itemPositions[1][game.cityIndex] - 8 - GameState.frameCount / 2 % 3);
		graphics.drawImage(this.effectImages[1], this.itemPositions[0][game.cityIndex], this.itemPositions[2][game.cityIndex] + GameState.frameCount / 2 % 3, 17);
		// Anchor 3 centres the frame both ways.
		graphics.drawImage(this.juqingImages[GameState.frameCount / 2 % this.juqingImages.length], this.itemPositions[0][3], this.itemPositions[2][3] - 60, 3);
		if (game.alertAtCity1) {
			drawBottomSprite((byte) 9, this.itemPositions[0][1] - 10, itemPositions[1][1] - 5, GameState.frameCount % blinkFrames.length);
		}
		if(game.alertAtCity0) {
			drawBottomSprite((byte) 9, this.itemPositions[0][0] + 5, itemPositions[1][0] - 5, GameState.frameCount % blinkFrames.length);
		}
		if (game.cityMode == 0) {
			int color = 16777215;
			int offset = 0;
			GameView view = this;
			if (message != null) {
				drawTiled((byte) 0, view.boxX, view.boxY - 2, view.boxHeight, view.lineHeight + 4);
				// The message slides left: its x is boxX + boxHeight - mapOffsetX * mapOffsetY. It
				// is drawn only while its right end (x + length * charWidth) is still right of
				// boxX. E.g. boxX 10, boxHeight 200, product 100 and 5 chars of width 12 give x
				// 110 and end 170, so it is drawn.
				if (view.boxX + view.boxHeight - view.mapOffsetX * view.mapOffsetY + view.message.length() * view.charWidth > view.boxX) {
					drawShadowText(view.message, view.boxX + view.boxHeight - view.mapOffsetX * view.mapOffsetY, view.boxY, 20, 0, 16777215);
				}
			}
			// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning both bars to the screen's
			// bottom corners.
			graphics.drawImage(heroImage, 0, 320, 36);
			graphics.drawImage(bottomBar, 240, 320, 40);

		}

		if (skipRequested) {
			drawCell((byte) 0, difficulty);
		} else if (game.cityMode != 0) {
			if (game.cityMode == 1) {
				if (dialogText == null) {
					active = false;
				} else {
					// Once the current line has finished (active false), step to the next dialog
					// entry. The index stops at the last entry, so it never runs past dialogLines.
					if (!active && dialogIndex < dialogLines.length - 1) {
						dialogIndex++;
						showCurrentMessage();
					}
					lastLineCount = drawRevealText(dialogText, counter, 10, 260, 220, 399656);
					// Column 0 of each dialog entry must parse as a byte, or parseByte throws.
					// Speaker 17 adds the player portrait.
					if (active && Byte.parseByte(dialogLines[dialogIndex][0]) == 17) {
						graphics.drawImage(game.player.portrait, 0, 255, 36);
					}
				}
			} else if (game.cityMode == 2) {
				String[] texts = {"恭喜将军打败&曹操#，您可以再次挑战所有关卡，但敌人能力大幅提升，你还有本事再次打败他们吗？", "将军虽然打败了&曹操#，但是&倚天剑#还没到手，不觉得遗憾吗？反复挑战&曹操#，就有机会得到这把旷世神剑。"};
				String text;
				// Any reward, or owning sword 3, selects the congratulation text. Otherwise the
				// hint text is shown.
				if (game.rewards != null && game.rewards.length > 0) {
					text = texts[0];
				} else if (GameState.ownedSwords[3] == 1) {
					text = texts[0];
				} else {
					text = texts[1];
				}
				drawTextBox(text, 106, 9345409, 399656);
			}
		}
	}

	private void drawMainOptions() {
		paintInterface((byte) 0, 0, 0);
		for (byte i = 0; i < this.mainMenuIds.length; i++) {
			if (game.mainMenuIndex == i) {
				// The selected row uses sprite 18 and word style 1. Rows are 50 px apart, with the
				// word 8 px below the button top.
				paintInterface((byte) 18, 120, 80 + i * 50);
				paintWord(this.mainMenuIds[i], (byte) 1, 120, 80 + i * 50 + 8);
			} else {
				paintInterface((byte) 17, 120, 80 + i * 50);
				paintWord(this.mainMenuIds[i], (byte) 0, 120, 80 + i * 50 + 8);
			}

		}
	}

	private void drawStageMenu() {
		paintInterface((byte) 0, 0, 0);
		for (byte i = 0; i < this.stageTable.length; i++) {
			if (game.stageMenuIndex == i) {
				paintInterface((byte) 18, 120, 70 + i * 40);
				paintWord(this.stageTable[i], (byte) 1, 120, 70 + i * 40 + 8);
			} else {
				paintInterface((byte) 17, 120, 70 + i * 40);
				paintWord(this.stageTable[i], (byte) 0, 120, 70 + i * 40 + 8);
			}
		}
	}

	private void drawArmorMenu() {
		paintInterface((byte) 0, 0, 0);
		for (byte i = 0; i < this.armorMenuIds.length; i++) {
			if (game.armorMenuIndex == i) {
				paintInterface((byte) 18, 120, 70 + i * 40);
				paintWord(this.armorMenuIds[i], (byte) 1, 120, 70 + i * 40 + 8);
			} else {
				paintInterface((byte) 17, 120, 70 + i * 40);
				paintWord(this.armorMenuIds[i], (byte) 0, 120, 70 + i * 40 + 8);
			}
		}
	}

	private void drawEquipment() {
		paintInterface((byte) 4, 0, 0);
		paintInterface((byte) 20, 120, 32);
		drawCharacter(70, 130);
		String text = "";
		switch (game.equipScreenState) {
			case 0:
				if (game.equipRow == 0) {
					// blinkFrames2 {0, 0, 1, 1} indexed by frameCount switches the border frame
					// every 2 frames, with a period of 4.
					paintBorderBox(this.blinkFrames2[GameState.frameCount % this.blinkFrames2.length], 110 + 34 * game.equipColumn, 60, 32, 41);
					if (game.equipColumn == 0) {
						if (GameState.gunId >= 0) {
							// The & and # markers bracket the item name, as in the story and
							// ending texts.
							text = new StringBuffer().append("&").append(this.equipmentData[0][GameState.gunId][0]).append("#，").append(this.equipmentData[0][GameState.gunId][1]).toString();
						} else {
							text = "未装备枪！";
						}
					} else if (game.equipColumn == 1) {
						if (GameState.swordId >= 0) {
							text = new StringBuffer().append("&").append(this.equipmentData[1][GameState.swordId][0]).append("#，").append(this.equipmentData[1][GameState.swordId][1]).toString();
						} else {
							text = "未装备剑！";
						}
					} else if (game.equipColumn == 2) {
						if (GameState.armorId >= 0) {
							text = new StringBuffer().append("&").append(this.equipmentData[2][GameState.armorId][0]).append("#，").append(this.equipmentData[2][GameState.armorId][1]).toString();
						} else {
							text = "未装备护甲！";
						}
					}
				} else if (game.equipRow == 1) {
					paintBorderBox(this.blinkFrames2[GameState.frameCount % this.blinkFrames2.length], 110, 107, 32, 33);
					// Indexed by id + 1, so id -1 (nothing equipped) maps to entry 0.
					text = this.skillTexts[0][GameState.swordId + 1];
				} else if (game.equipRow == 2) {
					paintBorderBox(this.blinkFrames2[GameState.frameCount % this.blinkFrames2.length], 110, 146, 32, 33);
					text = this.skillTexts[1][GameState.gunId + 1];
				}
				break;
			case 1:
			case 2:
			case 3:
				drawFrameBorder(0, 135, 61);
				if (game.equipScreenState == 1) {
					for (byte i = 0; i < GameState.ownedGuns.length; i++) {
						if (GameState.ownedGuns[i] == 0) {
							drawEquipIcon((byte) 3, i, 36 + i * 44, 145);
						} else {
							drawEquipIcon((byte) 0, i, 36 + i * 44, 145);
							// The new-item marks array is bounds-checked because it may be shorter
							// than the owned array.
							if (i < game.newGunMarks.length && game.newGunMarks[i] > 0) {
								drawBottomSprite((byte) 9, 36 + i * 44 + 16, 145, GameState.frameCount % blinkFrames.length);
							}

						}
					}
					// equipColumn indexes the owned array directly, so it must stay below its
					// length.
					if (GameState.ownedGuns[game.equipColumn] == 0) {
						text = "此枪未获得！";
					} else {
						text = new StringBuffer().append("&").append(this.equipmentData[0][game.equipColumn][0]).append("#，").append(this.equipmentData[0][game.equipColumn][1]).toString();
					}
				} else if (game.equipScreenState == 2) {
					for (byte i = 0; i < GameState.ownedSwords.length; i++) {
						if (GameState.ownedSwords[i] == 0) {
							drawEquipIcon((byte) 3, i, 36 + i * 44, 145);
						} else {
							drawEquipIcon((byte) 1, i, 36 + i * 44, 145);
							if (i < game.newSwordMarks.length && game.newSwordMarks[i] > 0) {
								drawBottomSprite((byte) 9, 36 + i * 44 + 16, 145, GameState.frameCount % blinkFrames.length);
							}

						}
					}
					if (GameState.ownedSwords[game.equipColumn] == 0) {
						text = "此剑未获得！";
					} else {
						text = new StringBuffer().append("&").append(this.equipmentData[1][game.equipColumn][0]).append("#，").append(this.equipmentData[1][game.equipColumn][1]).toString();
					}
				} else if (game.equipScreenState == 3) {
					for (byte i = 0; i < GameState.ownedArmors.length; i++) {
						if (GameState.ownedArmors[i] == 0) {
							drawEquipIcon((byte) 3, i, 36 + i * 44, 145);
						} else {
							drawEquipIcon((byte) 2, i, 36 + i * 44, 145);
							if (i < game.newArmorMarks.length && game.newArmorMarks[i] > 0) {
								drawBottomSprite((byte) 9, 36 + i * 44 + 16, 145, GameState.frameCount % blinkFrames.length);
							}
						}
					}
					if (GameState.ownedArmors[game.equipColumn] == 0) {
						text = "此盔甲未获得！";
					} else {
						text = new StringBuffer().append("&").append(this.equipmentData[2][game.equipColumn][0]).append("#，").append(this.equipmentData[2][game.equipColumn][1]).toString();
					}
				}
				paintBorderBox(this.blinkFrames2[GameState.frameCount % this.blinkFrames2.length], 36 + 44 * game.equipColumn, 145, 32, 41);
				break;
			case 4:
			case 5:
			case 6:
				String label = "";
				if (game.equipScreenState == 4) {
					label = "已装备";
				} else if (game.equipScreenState == 5) {
					label = "未获得";
				} else if (game.equipScreenState == 6) {
					label = "弱也要装备？";
				}
				this.drawTextBox(label, 135, 9345409, 399656);
				if (game.equipCategory == 1) {
					if (GameState.ownedGuns[game.equipColumn] == 0) {
						text = "此枪未获得！";
					} else {
						text = new StringBuffer().append("&").append(this.equipmentData[0][game.equipColumn][0]).append("#，").append(this.equipmentData[0][game.equipColumn][1]).toString();
					}
				} else if (game.equipCategory == 2) {
					if (GameState.ownedSwords[game.equipColumn] == 0) {
						text = "此剑未获得！";
					} else {
						text = new StringBuffer().append("&").append(this.equipmentData[1][game.equipColumn][0]).append("#，").append(this.equipmentData[1][game.equipColumn][1]).toString();
					}
				} else if (game.equipCategory == 3) {
					if (GameState.ownedArmors[game.equipColumn] == 0) {
						text = "此盔甲未获得！";
					} else {
						text = new StringBuffer().append("&").append(this.equipmentData[2][game.equipColumn][0]).append("#，").append(this.equipmentData[2][game.equipColumn][1]).toString();
					}
				}
				break;
		}

		// scroll the description text upward inside the clip area
		graphics.setClip(15, 206, 210, 70);
		// Scroll rule, e.g. with lineHeight 16: 70 / 18 = 3, so text of at most 2 lines pins
		// frameOffset at 70 and sits still at y 206. Longer text rises 2 px per frame from y 276 -
		// offset and restarts once the offset passes lineCount * lineHeight + 70.
		if (measureText(text, 210)[0] < 70 / (this.lineHeight + 2)) {
			this.frameOffset = 70;
		}
		int lineCount = drawMarkedText(text, 15, 276 - this.frameOffset, 210, 0, 16777215);
		if (frameOffset < lineCount * this.lineHeight + 70) {
			frameOffset += 2;
		} else {
			frameOffset = this.lineHeight;
		}
		graphics.setClip(0, 0, 240, 320);
	}
	
	private void drawCharacter(int x, int y) {
		byte gunId = GameState.gunId;
		byte swordId = GameState.swordId;
		byte armorId = GameState.armorId;
		// Health defaults to the armor's value. In mode 10 all four values come from the active
		// fighter instead.
		int health = World.healthForArmor(armorId);
		if (game.gameMode == 10 && World.activeFighter != null) {
			gunId = World.activeFighter.gunId;
			swordId = World.activeFighter.swordId;
			armorId = World.activeFighter.armorId;
			health = World.activeFighter.health;
		}
		graphics.setColor(3348751);
		// The shadow ellipse width comes from the spread of two actorFlames values. E.g. -20 and
		// 20 give leftX 50, rightX 90, radius 20 and a 40x6 ellipse centred on x 70.
		int leftX = 70 + this.actorFlames[mapData[0][enemyCount][0]][1][0];
		int rightX;
		int radius = Math.abs((rightX = 70 + this.actorFlames[mapData[0][enemyCount][0]][1][2]) - leftX) / 2;
		graphics.fillArc(70 - radius, 127, radius << 1, 6, 0, 360);
		this.drawSprites(this.actorImages, this.actorMouth, this.actorFlames, 70, 130, mapData[0][enemyCount][0], true, true, true);
		drawShadowText(new StringBuffer().append("体力:").append(health).toString(), 15, 145, 20, 0, 16777215);
		if (gunId >= 0) {
			drawEquipIcon((byte) 0, gunId, 110, 60);
		} else {
			// A negative id is passed with icon type 3, the same type the equipment lists use for
			// unowned slots.
			drawEquipIcon((byte) 3, gunId, 110, 60);
		}
		if (swordId >= 0) {
			drawEquipIcon((byte) 1, swordId, 144, 60);
		} else {
			drawEquipIcon((byte) 3, swordId, 144, 60);
		}
		if (armorId >= 0) {
			drawEquipIcon((byte) 2, armorId, 178, 60);
		} else {
			drawEquipIcon((byte) 3, armorId, 178, 60);
		}
		drawSideMarker((byte) 1, 110, 107, (byte) 0);
		// In mode 10 the skill slot is covered when there is no fighter or its state is 9.
		if ((game.gameMode == 10) && (World.activeFighter == null || World.activeFighter != null && World.activeFighter.state == 9)) {
			drawTiled((byte) 4, 110, 107, 32, 33);
		}
		drawShadowText("玄冰斩", 144, 107, 20, 0, 14482636);

		// One pip per level, spaced 11 px: swordId -1 draws none, and swordId 2 draws three.
		for (byte i = 0; i < swordId + 1; i++) {
			paintInterface((byte) 11, 144 + i * 11, 126);
		}

		drawSideMarker((byte) 2, 110, 146, (byte) 0);
		if ((game.gameMode == 10) && (World.activeFighter == null || World.activeFighter != null && World.activeFighter.state == 9)) {
			drawTiled((byte) 4, 110, 146, 32, 33);
		}
		drawShadowText("火龙击", 144, 146, 20, 0, 14482636);
		for (byte i = 0; i < gunId + 1; i++) {
			paintInterface((byte) 12, 144 + i * 11, 165);
		}
	}
}
