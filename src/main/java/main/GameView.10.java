package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Collision;
import unnamed.KeyInput;
import unnamed.Viewport;

/**
 * Battle canvas that draws the board, overlays, digits and interface pieces through the shared
 * static graphics and viewport.
 */
public final class GameView extends Canvas implements Runnable {
	GameMIDlet midlet;

	BattleScreen game;

	static Graphics graphics;

	static Viewport gameState = new Viewport();

	protected boolean paused;

	private boolean active2;

	private Image background2;

	private Image[] soldierImages;

	private Image[] images;

	private Image[] effectImages;

	protected int frameOffset;

	private Image[] cannonImages;

	private int[] cannonOffsetsX = { 1699, 1927, 1870, 1772, 1810, 2048, 2123,
			1905, 1035, 1197, 1028, 1206, 2743, 2813, 2661, 476, 338 };

	private Image[] enemyHeadImages;

	private int[] enemyHeadIds = { 1869, 1996, 1758, 1421, 1936, 3710, 2717,
			1622, 2328, 2730, 1976, 4638, 4409, 4997, 4019, 4133, 246 };

	private Image cursorImage;

	private Image backgroundImage;

	private static Image[] argbImages;

	protected Image[] cursorImages;

	private byte animFrame;

	private byte[] blinkFrames2 = { 0, 0, 1, 1 };

	private Image[] backImages;

	private short[][] backMap;

	private short[][][] backSprites;

	private Image backPanel;

	private Image[] arrowImages;

	private Image heroImage;

	private Image bottomBar;

	protected byte gameState2;

	private Image arrowIcon;

	private Image[] buttonImages2;

	private short[][] mapLayerB;

	private short[][][] mapObjects;

	private int score;

	private static int counter;

	private static int lastLineCount;

	/**
	 * Loads once; a repeat call while loaded does nothing. cannonOffsetsX must keep 17 entries to
	 * match the count.
	 */
	protected final void loadPlayerHead() {
		if (cannonImages == null) {
			cannonImages = Collision.loadImages("/playerHead",
					17, cannonOffsetsX);
		}
	}

	/**
	 * Clears each element and the array before Collision.releaseMemory. Does nothing if not
	 * loaded.
	 */
	protected final void unloadPlayerHead() {
		if (cannonImages != null) {
			for (byte index = 0; index < cannonImages.length; index++) {
				cannonImages[index] = null;
			}
			cannonImages = null;
			Collision.releaseMemory();
		}
	}

	/**
	 * enemyHeadIds must keep 17 entries to match the count.
	 */
	protected final void loadEnemyHead() {
		if (enemyHeadImages == null) {
			enemyHeadImages = Collision.loadImages("/enemyHead", 17,
					enemyHeadIds);
		}
	}

	protected final void unloadEnemyHead() {
		if (enemyHeadImages != null) {
			for (byte index = 0; index < enemyHeadImages.length; index++) {
				enemyHeadImages[index] = null;
			}
			enemyHeadImages = null;
			Collision.releaseMemory();
		}
	}

	protected final void loadNumberImages() {
		if (cursorImage == null) {
			cursorImage = Collision.loadImage("/num.png", 319);
		}
		if (backgroundImage == null) {
			backgroundImage = Collision.loadImage("/num2.png",
					320);
		}
	}

	private void drawNumber(int value, int x, int y, byte digitIndex,
			byte extra) {
		// Value must be non-negative; a '-' character would make Integer.valueOf throw
		// NumberFormatException.
		String text = String.valueOf(value);
		int offset = 0;

		// Centres the text on x at 7 px per digit; e.g. "42" at x 100 starts at 93.
		int startX = x - (text.length() * 7 >> 1);

		for (byte i = 0; i < text.length(); i++) {
			int intValue = Integer.valueOf(String.valueOf(text.charAt(i)))
					.intValue();
			byte digitIndexCopy = digitIndex;
			int y2 = y;
			int x2 = startX + i * 7;
			int digit = intValue;
			GameView self = this;
			// Clip to one 6x8 glyph, then shift the strip left so the wanted glyph lands in the
			// clip: 6 px per digit, 60 px per style. E.g. digit 4, style 1 puts the image at x2 -
			// 84.
			graphics.setClip(x2, y2, 6, 8);
			graphics.drawImage(self.cursorImage, x2 - digit * 6 - digitIndexCopy
					* 60, y2, 20);
			// Restores the full 240x320 clip, which later drawing relies on.
			graphics.setClip(0, 0, 240, 320);
		}
	}

	/**
	 * Unlike drawNumber, x is the left edge. The digit at position selected is raised 1 px, and
	 * value must be non-negative.
	 */
	private void drawNumberWithOffset(int value, int x, int y, byte selected) {
		String text = String.valueOf(value);
		for (byte i = 0; i < text.length(); i++) {
			if (i == selected) {
				drawDigit(Integer.valueOf(String.valueOf(text.charAt(i)))
						.intValue(), x + i * 7, y - 1);
			} else {
				drawDigit(Integer.valueOf(String.valueOf(text.charAt(i)))
						.intValue(), x + i * 7, y);
			}
		}
	}

	private void drawDigit(int digit, int x, int y) {
		graphics.setClip(x, y, 7, 10);
		graphics.drawImage(backgroundImage, x - digit * 7, y, 20);
		graphics.setClip(0, 0, 240, 320);
	}

	protected static void loadArgbImages() {
		if (argbImages == null) {
			argbImages = Collision.loadImageSequence("/argb", 8);
		}
	}

	/**
	 * Kind 4 uses 32x33 tiles, others 20x20. An exact tile-sized area is drawn once without a
	 * clip. Otherwise width/tileW+1 columns and rows are drawn under a clip; e.g. width 50 draws 3
	 * columns covering 60 px. Counters are bytes, so each axis must need fewer than 127 tiles.
	 */
	private static void drawTiled(byte kind, int x, int y, int width, int height) {
		int tileW = 20;
		int tileH = 20;
		if (kind == 4) {
			tileW = 32;
			tileH = 33;
		}
		if (width == tileW && height == tileH) {
			graphics.drawImage(argbImages[kind], x, y, 20);
			return;
		}
		graphics.setClip(x, y, width, height);
		for (byte col = 0; col < width / tileW + 1; col++) {
			for (byte row = 0; row < height / tileH + 1; row++) {
				graphics.drawImage(argbImages[kind], x + col * tileW, y + row
						* tileH, 20);
			}
		}
		graphics.setClip(0, 0, 240, 320);
	}

	protected final void loadCursor() {
		if (cursorImages == null) {
			cursorImages = Collision.loadImageSequence("/cursor", 4);
		}
	}

	protected final void unloadCursor() {
		if (cursorImages != null) {
			for (byte index = 0; index < cursorImages.length; index++) {
				cursorImages[index] = null;
			}
			cursorImages = null;
			Collision.releaseMemory();
		}
	}

	/**
	 * Draws the selection overlay. Cell (c, r) maps to world 144+32c, 57+32r, plus 8 px after
	 * toScreenY; e.g. cell (2, 1) is world (208, 89).
	 */
	private void paintState(byte kind) {
		switch (kind) {
			case 3: {
				byte count = game.unitWidth(game.selectedUnit);
				// Clamps the highlighted width at the grid edge so no cell past the last column is
				// drawn.
				if (BattleScreen.cursorCell[0] + count > BattleScreen.grid.length) {
					count = (byte) (BattleScreen.grid.length - BattleScreen.cursorCell[0]);
				}
				int allFree = 1;
				// Free only if the whole unit width fits and every covered cell is negative. Frame
				// 0 marks free, frame 1 blocked.
				if (BattleScreen.cursorCell[0] + game.unitWidth(game.selectedUnit) <= BattleScreen.grid.length) {
					for (byte index = 0; index < game.unitWidth(game.selectedUnit); index++) {
						if (BattleScreen.grid[BattleScreen.cursorCell[0] + index][BattleScreen.cursorCell[1]] >= 0) {
							allFree = 0;
							break;
						}
					}
				} else {
					allFree = 0;
				}
				int frameIndex;
				if (allFree != 0) {
					frameIndex = 0;
				} else {
					frameIndex = 1;
				}
				for (byte index = 0; index < count; index++) {
					graphics.drawImage(cursorImages[frameIndex], gameState
							.toScreenX(144 + 32 * BattleScreen.cursorCell[0]
									+ (index << 5)), gameState.toScreenY(57 + 32
							* BattleScreen.cursorCell[1])
							+ 8, 20);
				}
				paintBorderBox(blinkFrames2[animFrame], gameState
						.toScreenX(144 + 32 * BattleScreen.cursorCell[0]),
						gameState.toScreenY(57 + 32 * BattleScreen.cursorCell[1]) + 8,
						count << 5, 32);
				break;
			}
			case 5:
				switch (BattleScreen.selectionShape) {
					case 0:
						// Shape 0 always starts at column 0, ignoring shapeOrigin[0]; rows outside
						// rowRange are left undrawn.
						for (byte index = 0; index < BattleScreen.shapeSizes[BattleScreen.selectionShape][0][0]; index++) {
							for (byte row = 0; row < BattleScreen.shapeSizes[BattleScreen.selectionShape][0][1]; row++) {
								if (row + BattleScreen.shapeOrigin[1] >= BattleScreen.rowRange[0]
										&& row + BattleScreen.shapeOrigin[1] <= BattleScreen.rowRange[1]) {
									graphics.drawImage(
											cursorImages[0],
											gameState.toScreenX(144 + index * 32),
											gameState.toScreenY(57 + (row + BattleScreen.shapeOrigin[1] << 5)) + 8,
											20);
								}
							}
						}

						paintBorderBox(blinkFrames2[animFrame], gameState.toScreenX(144),
								gameState.toScreenY(57 + 32 * BattleScreen.shapeOrigin[1]) + 8,
								BattleScreen.shapeSizes[BattleScreen.selectionShape][0][0] << 5,
								BattleScreen.shapeSizes[BattleScreen.selectionShape][0][1] << 5);
						break;

					case 1:
						byte layer;
						// A negative areaIndex falls back to size entry 0.
						if ((layer = BattleData.activeUnit.areaIndex) < 0) {
							layer = 0;
						}

						for (byte index = 0; index < BattleScreen.shapeSizes[BattleScreen.selectionShape][layer][0]; index++) {
							for (byte row = 0; row < BattleScreen.shapeSizes[BattleScreen.selectionShape][layer][1]; row++) {
								if (row + BattleScreen.shapeOrigin[1] >= BattleScreen.rowRange[0]
										&& row + BattleScreen.shapeOrigin[1] <= BattleScreen.rowRange[1]) {
									graphics.drawImage(cursorImages[0], gameState.toScreenX(144
											+ 32 * (index + BattleScreen.shapeOrigin[0])),
											gameState.toScreenY(57
													+ (row + BattleScreen.shapeOrigin[1] << 5))
													+ 8, 20);
								} else {
									// Rows outside rowRange are shown with frame 1 rather than
									// hidden.
									graphics.drawImage(cursorImages[1], gameState.toScreenX(144
											+ 32 * (index + BattleScreen.shapeOrigin[0])),
											gameState.toScreenY(57
													+ (row + BattleScreen.shapeOrigin[1] << 5))
													+ 8, 20);
								}
							}
						}

						paintBorderBox(
								blinkFrames2[animFrame],
								gameState.toScreenX(144 + 32
										* BattleScreen.shapeOrigin[0]),
								gameState.toScreenY(57 + 32
										* BattleScreen.shapeOrigin[1]) + 8,
								BattleScreen.shapeSizes[BattleScreen.selectionShape][layer][0] << 5,
								BattleScreen.shapeSizes[BattleScreen.selectionShape][layer][1] << 5);
						break;

					case 2:
						byte layer2;
						if ((layer2 = BattleData.activeUnit.lineIndex) < 0) {
							layer2 = 0;
						}
						byte rows;
						// Only even rows are marked, so height h spans 2h-1 rows; e.g. h 3 marks
						// rows 0, 2 and 4. At least one row is kept.
						if ((rows = (byte) (2 * BattleScreen.shapeSizes[BattleScreen.selectionShape][layer2][1] - 1)) <= 0) {
							rows = 1;
						}

						for (byte row = 0; row < rows; row++) {
							for (byte col = 0; col < BattleScreen.shapeSizes[BattleScreen.selectionShape][layer2][0]; col++) {
								if (row % 2 == 0
										&& row + BattleScreen.shapeOrigin[1] >= BattleScreen.rowRange[0]
										&& row + BattleScreen.shapeOrigin[1] <= BattleScreen.rowRange[1]) {
									graphics.drawImage(cursorImages[0],
											gameState.toScreenX(144 + col * 32),
											gameState.toScreenY(57 + (row + BattleScreen.shapeOrigin[1] << 5)) + 8,
											20);
								} else if (row % 2 == 0) {
									graphics.drawImage(
											cursorImages[1],
											gameState.toScreenX(144 + col * 32),
											gameState.toScreenY(57 + (row + BattleScreen.shapeOrigin[1] << 5)) + 8,
											20);
								}
							}

							if (row % 2 == 0) {
								paintBorderBox(blinkFrames2[animFrame],
										gameState.toScreenX(144),
										gameState.toScreenY(57 + (row + BattleScreen.shapeOrigin[1] << 5)) + 8,
										BattleScreen.shapeSizes[BattleScreen.selectionShape][layer2][0] << 5, 32);
							}
						}
						break;
				}
				break;
			case 6:
			case 8:
			case 9:
			case 10:
				break;

			default:
				paintBorderBox(blinkFrames2[animFrame], gameState
						.toScreenX(144 + 32 * BattleScreen.cursorCell[0]), gameState
						.toScreenY(57 + 32 * BattleScreen.cursorCell[1])
						+ 8, 32, 32);
				break;
		}
		// The blink freezes during phases 2 and 4.
		if (!(BattleScreen.phase == 2 || BattleScreen.phase == 4)) {
			animFrame++;
		}
		// Keeps animFrame within 0..3. blinkFrames2 then yields 0,0,1,1, so the border inset
		// changes every two paints.
		animFrame = (byte) ((animFrame + blinkFrames2.length) % blinkFrames2.length);
		if (BattleScreen.chapter == 0
				&& BattleScreen.level == 0) {
			if (game.tutorialStep == 0 && game.tutorialShown) {
				for (byte index = 0; index < BattleData.units.length; index++) {
					if (BattleData.units[index] != null
							&& BattleData.units[index].kind != 9
							&& BattleData.units[index].visible) {
						// Anchor 33 is HCENTER|BOTTOM, putting the arrow tip above the unit.
						// gameState2 / 3 % 2 is (gameState2 / 3) % 2, a 0/1 bob.
						graphics.drawImage(
								arrowImages[0],
								gameState.toScreenX(BattleData.units[index].x),
								gameState.toScreenY(BattleData.units[index].y
										- Math
												.abs(BattleData.units[index].bounce
														- BattleData.units[index].bounceBase)
										- BattleData.units[index].lift - gameState2 / 3
										% 2), 33);
					}
				}
				return;
			} else if (game.tutorialStep == 1 && game.tutorialShown) {
				// Columns at world x 48 and 80 blink, shown for 3 counts and hidden for 3.
				if (BattleScreen.frameCounter / 3 % 2 == 0) {
					for (byte index = 0; index < 5; index++) {
						graphics.drawImage(cursorImages[1], gameState.toScreenX(48),
								gameState.toScreenY(57 + (index << 5)) + 8, 20);
					}

					for (byte index = 0; index < 5; index++) {
						graphics.drawImage(cursorImages[1], gameState.toScreenX(80),
								gameState.toScreenY(57 + (index << 5)) + 8, 20);
					}
				}
				return;
			} else if (game.tutorialStep == 2 && game.tutorialShown) {
				if (game.tutorialMarks != null) {
					for (byte index = 0; index < game.tutorialMarks.length; index++) {
						// Entry [0] selects which marks apply here; [1] and [2] are the mark's
						// cell.
						if (game.tutorialMarks[index].length > 0
								&& game.tutorialMarks[index][0] == 0) {
							graphics.drawImage(arrowImages[0], gameState
									.toScreenX(144 + (game.tutorialMarks[index][1] << 5) + 16),
									gameState
											.toScreenY(57
													+ (game.tutorialMarks[index][2] << 5)
													- gameState2 / 3 % 2 - 15), 33);
						}
					}
					return;
				}
			} else if (game.tutorialStep == 3 && game.tutorialShown || game.tutorialStep > 3) {
				if (game.tutorialMarks != null) {
					for (byte index = 0; index < game.tutorialMarks.length; index++) {
						if (game.tutorialMarks[index].length > 0
								&& game.tutorialMarks[index][0] == 0) {
							graphics.drawImage(arrowImages[1], gameState
									.toScreenX(144 + (game.tutorialMarks[index][1] << 5) + 16),
									gameState
											.toScreenY(57
													+ (game.tutorialMarks[index][2] << 5)
													- gameState2 / 3 % 2 - 15), 33);
							if (game.tutorialMarks[index][3] == 1) {
								// Flag [3] == 1 adds a side arrow; anchor 10 is VCENTER|RIGHT, so
								// it ends left of the cell.
								graphics.drawImage(arrowImages[2], gameState
										.toScreenX(144 + (game.tutorialMarks[index][1] << 5))
										+ 7 - gameState2 / 3 % 2, gameState
										.toScreenY(57 + (game.tutorialMarks[index][2] << 5)) + 4,
										10);
							}
						}
					}
					return;
				}
			}
		} else if (BattleScreen.chapter == 0
				&& BattleScreen.level == 1) {
			if (game.tutorialStep == 0) {
				for (byte index = 0; index < 5; index++) {
					if (index % 2 == 0) {
						graphics.drawImage(arrowImages[0], gameState.toScreenX(192),
								gameState
										.toScreenY(57 + (index << 5) - gameState2 / 3
												% 2), 33);
					}
				}
				return;
			} else if (game.tutorialStep == 1 && game.tutorialShown || game.tutorialStep > 1) {
				if (game.tutorialMarks != null) {
					for (byte index = 0; index < game.tutorialMarks.length; index++) {
						if (game.tutorialMarks[index].length > 0
								&& game.tutorialMarks[index][0] == 8) {
							graphics.drawImage(arrowImages[1], gameState
									.toScreenX(144 + (game.tutorialMarks[index][1] << 5) + 16),
									gameState.toScreenY(57 + (game.tutorialMarks[index][2] << 5)
											- gameState2 / 3 % 2), 33);
							if (game.tutorialMarks[index][3] == 1) {
								graphics.drawImage(arrowImages[2], gameState
										.toScreenX(144 + (game.tutorialMarks[index][1] << 5))
										+ 7 - gameState2 / 3 % 2, gameState
										.toScreenY(57 + (game.tutorialMarks[index][2] << 5)) + 4,
										10);
							}
						}
					}
					return;
				}
			}
		} else if (BattleScreen.chapter == 0
				&& BattleScreen.level == 2) {
			if (game.tutorialStep == 3 && game.tutorialShown || game.tutorialStep > 3) {
				if (game.tutorialMarks != null) {
					for (byte index = 0; index < game.tutorialMarks.length; index++) {
						if (game.tutorialMarks[index].length > 0
								&& game.tutorialMarks[index][0] == 9) {
							graphics.drawImage(arrowImages[1], gameState
									.toScreenX(144 + (game.tutorialMarks[index][1] << 5) + 16),
									gameState.toScreenY(57 + (game.tutorialMarks[index][2] << 5)
											- gameState2 / 3 % 2), 33);
							if (game.tutorialMarks[index][3] == 1) {
								graphics.drawImage(arrowImages[2], gameState
										.toScreenX(144 + (game.tutorialMarks[index][1] << 5))
										+ 7 - gameState2 / 3 % 2, gameState
										.toScreenY(57 + (game.tutorialMarks[index][2] << 5)) + 4,
										10);
							}
						}
					}
					return;
				}
			}
		} else if (BattleScreen.chapter == 0
				&& BattleScreen.level == 7
				|| BattleScreen.chapter == 1 && BattleScreen.level == 3
				|| BattleScreen.chapter == 3 && BattleScreen.level == 1) {
			if (game.tutorialStep == 0 && game.tutorialShown) {
				if (BattleScreen.frameCounter / 3 % 2 == 0) {
					for (byte index = 0; index < 5; index++) {
						graphics.drawImage(cursorImages[1], gameState.toScreenX(176),
								gameState.toScreenY(57 + (index << 5)) + 8, 20);
					}
				}
				return;
			}
		}
	}

	/**
	 * Every piece loads together, guarded only by backImages. The other fields are assumed present
	 * whenever backImages is set.
	 */
	protected final void loadInterfaceBack() {
		if (backImages == null) {
			backMap = Collision.loadModules(26, 5,
					"/interface/back/0.mou");
			backSprites = Collision.loadFrames(23, 4,
					"/interface/back/0.fl",
					"/interface/back/0.frm");
			backImages = Collision.loadImages("/interface/back", 2,
					new int[] { 3261, 892 });
			backPanel = Collision
					.loadImage("/interface/0.png", 365);
			arrowImages = Collision.loadImages("/hand", 3, new int[] {
					225, 262, 384 });
			heroImage = Collision
					.loadImage("/interface/1.png", 301);
			bottomBar = Collision
					.loadImage("/interface/2.png", 303);
			arrowIcon = Collision.loadSingleImage("/star.png");
		}
	}

	/**
	 * x is unused; the panel is centred on 120, half the 240 px width. Bounds rows are {srcX,
	 * srcY, width, height}; e.g. kind 1 clips 72..168 and shifts the image up 35.
	 */
	private void drawSelectorPanel(byte kind, int x, int y) {
		byte[][] bounds = { { 0, 0, 96, 19 }, { 0, 35, 96, 61 } };

		graphics.setClip(120 - bounds[kind][2] / 2, y, bounds[kind][2],
				bounds[kind][3]);

		graphics.drawImage(backPanel, 120 - bounds[kind][2] / 2
				- bounds[kind][0], y - bounds[kind][1], 20);

		graphics.setClip(0, 0, 240, 320);
	}

	private void paintInterface(byte kind, int x, int y) {
		// Kinds up to 5 draw the state first, then centre at (120, 160); other kinds go at x, y.
		if (kind <= 5) {
			drawState(game.screenMode);

			drawSprites(backImages, backMap, backSprites, 120,
					160, kind, true, true, true);
		} else {
			drawSprites(backImages, backMap, backSprites, x, y,
					kind, true, true, true);
		}
	}

	protected final void loadInterfaceWord() {
		if (buttonImages2 == null) {
			mapLayerB = Collision.loadModules(32, 5,
					"/interface/word/0.mou");
			mapObjects = Collision.loadFrames(32, 4,
					"/interface/word/0.fl",
					"/interface/word/0.frm");
			buttonImages2 = Collision.loadImages("/interface/word", 1,
					new int[] { 6017 });
		}
	}

	private void paintWord(byte kind, byte state, int x, int y) {
		// Frame index is kind + state*16, so kind must stay below 16; e.g. kind 3, state 1 gives
		// 19.
		drawSprites(buttonImages2, mapLayerB, mapObjects, x, y,
				kind + (state << 4), true, true, true);
	}

	/**
	 * Three black rects with stepped insets give a border with cut corners, then lighter layers
	 * inside. Height must be at least 12 or the innermost rect gets a negative height.
	 */
	private static void drawFrameBorder(int x, int y, int height) {
		graphics.setColor(0);
		graphics.fillRect(x + 2, y, 236, height);

		graphics.setColor(0);
		graphics.fillRect(x + 1, y + 1, 238, height - 2);

		graphics.setColor(0);
		graphics.fillRect(x, y + 2, 240, height - 4);

		graphics.setColor(15065020);
		graphics.fillRect(x + 4, y + 2, 232, height - 4);

		graphics.setColor(15065020);
		graphics.fillRect(x + 3, y + 3, 234, height - 6);

		graphics.setColor(15065020);
		graphics.fillRect(x + 2, y + 4, 236, height - 8);

		graphics.setColor(11779494);
		graphics.fillRect(x + 6, y + 5, 228, height - 10);

		graphics.setColor(11779494);
		graphics.fillRect(x + 5, y + 6, 230, height - 12);
	}

	public final void stop() {
		active2 = true;
	}

	protected final boolean isPaused() {
		return paused;
	}

	/**
	 * Pauses the game and its buffer when hidden, except in state 27; showNotify does not clear
	 * paused.
	 */
	public final void hideNotify() {
		if (game.state != 27) {
			paused = true;
			game.buffer.pause();
		}
	}

	public final void showNotify() {
	}

	protected final void keyPressed(int keyCode) {
		KeyInput.handleKeyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		KeyInput.handleKeyReleased(keyCode);
	}

	/**
	 * Draws every piece of frame index from the shape table at (x, y), culled and converted by the
	 * shared viewport.
	 */
	protected static void drawSprites(Image[] images, short[][] shapes,
			short[][][] frames, int x, int y, int index, boolean flipX,
			boolean useOffset, boolean direct) {
		int startIndex = 0;
		if (useOffset) {
			startIndex = 2;
		}

		// With useOffset the first two entries of each frame are skipped and never drawn as
		// pieces.
		for (short part = (short) startIndex; part < frames[index].length; part++) {
			Viewport viewport = gameState;

			short pieceIndex = frames[index][part][0];

			short flags = frames[index][part][1];

			short dx = frames[index][part][2];
			int py = y + frames[index][part][3];

			boolean directCopy = direct;

			short[][] shapeTable = shapes;

			Image[] imageArray = images;

			boolean flipCopy = flipX;

			int yCopy = py;

			short dxCopy = dx;

			int xCopy = x;

			short transform = flags;

			short pieceCopy = pieceIndex;

			short imageIndex;

			short srcX;
			short srcY;
			short width;
			short height;
			Viewport view = viewport;
			// shape entries hold either {image, x, y, w, h} or {x, y, w, h}
			if (shapeTable[pieceCopy].length == 5) {
				imageIndex = shapeTable[pieceCopy][0];
				srcX = shapeTable[pieceCopy][1];
				srcY = shapeTable[pieceCopy][2];
				width = shapeTable[pieceCopy][3];
				height = shapeTable[pieceCopy][4];
			} else {
				imageIndex = 0;
				srcX = shapeTable[pieceCopy][0];
				srcY = shapeTable[pieceCopy][1];
				width = shapeTable[pieceCopy][2];
				height = shapeTable[pieceCopy][3];
			}

			// Direct drawing uses raw x, y with no visibility test and no toScreen conversion.
			if (directCopy) {
				view.sprite.drawRegion(imageArray[imageIndex], srcX, srcY,
						width, height, transform, xCopy + dxCopy, yCopy);
			} else if (flipCopy) {
				if (view.isVisible(xCopy + dxCopy, yCopy, width, height,
						transform)) {
					view.sprite.drawRegion(imageArray[imageIndex], srcX, srcY,
							width, height, transform, view.toScreenX(xCopy + dxCopy),
							view.toScreenY(yCopy));
				}
			} else if (transform < 4) {
				// Otherwise the piece is mirrored about x. Its offset is subtracted, and the
				// transform has bit 1 toggled when below 4, bit 0 otherwise. The visibility test
				// uses the same mirrored position and transform, so culling matches what is drawn.
				if (view.isVisible(xCopy - dxCopy, yCopy, width, height, transform ^ 2)) {
					view.sprite.drawRegion(imageArray[imageIndex], srcX, srcY,
							width, height, transform ^ 2,
							view.toScreenX(xCopy - dxCopy), view.toScreenY(yCopy));
				}
			} else if (view.isVisible(xCopy - dxCopy, yCopy, width, height, transform ^ 1)) {
				view.sprite.drawRegion(imageArray[imageIndex], srcX, srcY,
						width, height, transform ^ 1, view.toScreenX(xCopy - dxCopy),
						view.toScreenY(yCopy));
			}
		}
	}

	private void paintBorderBox(byte kind, int x, int y, int width, int height) {
		// The box grows 4 px on every side so the frame sits outside the cells; e.g. x 144, width
		// 32 becomes x 140, width 40.
		x -= 4;

		y -= 4;

		width += 8;

		height += 8;

		// Corner origins in order top-left, top-right, bottom-left, bottom-right, each 14 px
		// square. Kind pulls all four 1 px inward, which makes the blink. For x 140, width 40,
		// kind 1: left 141, right 140+40-14-1 = 165.
		int[][] edges = { { x + kind, x + width - 14 - kind, x + kind,
				x + width - 14 - kind },
				{ y + kind, y + kind, y + height - 14 - kind,
						y + height - 14 - kind } };

		for (byte index = 0; index < 4; index++) {
			// Four nested layers per corner, each 1 px further in and 2 px smaller: 14, 12, 10, 8.
			drawFrame(index, edges[0][index], edges[1][index], 14, 1, 8, 0);
			drawFrame(index, edges[0][index] + 1, edges[1][index] + 1, 12, 0, 6,
					16777215);
			drawFrame(index, edges[0][index] + 2, edges[1][index] + 2, 10, 0, 4, 0);
			drawFrame(index, edges[0][index] + 3, edges[1][index] + 3, 8, 0, 2, 65280);
		}
	}
}
