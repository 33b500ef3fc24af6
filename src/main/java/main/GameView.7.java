package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Collision;
import unnamed.Viewport;

/**
 * 游戏界面.
 */
public final class GameView extends Canvas implements Runnable {
	/**
	 * 屏幕状态.
	 */
	static Viewport gameState = new Viewport();

	/**
	 * 父类MIDlet的引用.
	 */
	GameMIDlet midlet;
	/**
	 * 游戏进程处理模块的引用.
	 */
	BattleScreen game;

	/**
	 * 画笔.
	 */
	static Graphics graphics;

	private long frameStartTime;
	protected int lineHeight;

	private Image[] images;

	private Image[] juqingImages;

	private Image[] mapImages;

	protected byte nandu;

	protected static Image[] battleImages;
	protected static Image[] heroImages;
	protected static Image[] frameImages;
	private Image[] bannerImages;

	protected byte[][][] mapData;
	protected short[][] actorMouth;
	protected short[][][] actorFlames;
	/**
	 * 人物图片数据.
	 */
	protected Image[] actorImages;

	// "装备"所需要的图片数据
	private Image[] equipImages;
	/**
	 * These word ids title the four stages. Their count sets how many stages are drawn, so
	 * enemyStatus needs at least that many entries.
	 */
	private byte[] equipRows = {12, 13, 14, 15};

	protected int recruitScroll;

	// 关卡说明文字的滚动偏移
	int menuIndex;

	// 上方格子的X坐标
	protected int gridX = 90;
	// 上方格子的Y坐标
	protected int gridY = 25;
	// 上方格子之间的间隔
	protected int cellGapX = 1;
	protected int cellGapY = 1;
	// 下方列表的X坐标
	protected int goldAmount = 21;
	// 下方列表的Y坐标
	protected int listY = 100;
	// 下方列表格子之间的横向间隔
	protected int listGapX = 1;
	// 下方列表格子之间的纵向间隔
	protected int difficulty2 = 3;

	/**
	 * 单位提示文字的滚动偏移.
	 */
	int count = 0;

	/**
	 * "菜单"中的图片闪烁的时候所依次经历的变化情况.
	 */
	protected byte[] blinkFrames = {0, 0, 1, 1};
	// 单位提示中显示的图片
	private Image[] cannonImages;
	private byte[] blinkFrames2 = {0, 0, 1, 1};
	private int boxHeight;
	private int score;
	private static int counter;
	private static int lastLineCount;
	/**
	 * 显示在对话框中的文本内容.
	 */
	private static String dialogText;
	/**
	 * 对话数据行.
	 */
	protected static String[][] dialogLines;
	protected static boolean active;

	/**
	 * 当前对话数据行的下标.
	 */
	protected static byte dialogIndex;

	protected final void loadActorFrames() {
		if (mapData == null) {
			mapData = World.loadActorData((byte) 17);
			actorMouth = Collision.loadTable(World.actorSizes[17][0], 5, "/actors/" + 17 + "/0.mou");
			actorFlames = Collision.loadFlameTable(
					World.actorSizes[17][1], 4, "/actors/" + 17 + "/0.fl",
					"/actors/" + 17 + "/0.frm");
		}
		if (battleImages == null) {
			battleImages = Collision.loadImages("/playerHeadTiShi", 2, new int[] {481, 549});
		}
		if (heroImages == null) {
			heroImages = Collision.loadImages("/playerHeadTiShiStr/0", 5, new int[] {469, 512, 513, 497, 500});
		}
		if (frameImages == null) {
			frameImages = Collision.loadImages("/playerHeadTiShiStr/1", 3, new int[] {465, 398, 489});
		}
		if (bannerImages == null) {
			bannerImages = Collision.loadImages("/weaponQiang", 4, new int[] {527, 605, 619, 795});
		}
		if (actorImages == null) {
			actorImages = new Image[World.actorSizes[17][2]];
		}
		// Only empty slots are filled, so calling this again costs nothing once everything is
		// loaded.
		for (byte i = 0; i < actorImages.length; i++) {
			if (actorImages[i] != null) continue;
			// Slot 1 is not read from disk. It is taken from bannerImages by BattleScreen.flagA,
			// and a negative flag falls back to 0.
			if (i == 1) {
				byte index = 0;
				if (BattleScreen.flagA >= 0) {
					index = BattleScreen.flagA;
				}
				actorImages[i] = bannerImages[index];
			} else {
				actorImages[i] = Collision.loadImage(
						new StringBuffer().append("/actors/").append(17).append("/").append(i).append(".png").toString(),
						game.activeSlot.dialogText[17][i]);
			}
		}
	}

	/**
	 * Every banner frame except the kept one is dropped, and a negative frame keeps 0. After this,
	 * setHeadFrame with any other index stores null.
	 */
	protected final void keepOnlyFrame(byte frame) {
		byte keep = 0;
		if (frame >= 0) {
			keep = frame;
		}
		for (byte i = 0; i < bannerImages.length; i++) {
			if (i != keep) {
				bannerImages[i] = null;
			}
		}
		Collision.clearCache();
	}

	/**
	 * Array elements are nulled before the fields are dropped. The battle, hero and frame arrays
	 * are static, so this clears them for every instance. loadActorFrames reloads whatever is null
	 * afterwards.
	 */
	protected final void releaseFrames() {
		if (bannerImages != null) {
			for (byte i = 0; i < bannerImages.length; i++) {
				bannerImages[i] = null;
			}
		}
		bannerImages = null;
		mapData = null;
		actorMouth = null;
		actorFlames = null;
		if (actorImages != null) {
			for (byte i = 0; i < actorImages.length; i++) {
				actorImages[i] = null;
			}
			actorImages = null;
		}
		if (battleImages != null) {
			for (byte i = 0; i < battleImages.length; i++) {
				battleImages[i] = null;
			}
			battleImages = null;
		}
		if (heroImages != null) {
			for (byte i = 0; i < heroImages.length; i++) {
				heroImages[i] = null;
			}
			heroImages = null;
		}
		if (frameImages != null) {
			for (byte i = 0; i < frameImages.length; i++) {
				frameImages[i] = null;
			}
			frameImages = null;
		}
		Collision.clearCache();
	}

	/**
	 * Frame is used as-is; it must be in range and must not have been dropped by keepOnlyFrame.
	 */
	protected final void setHeadFrame(byte frame) {
		actorImages[1] = bannerImages[frame];
	}

	protected final void loadEquipFrames() {
		if (equipImages == null) {
			equipImages = Collision.loadImages("/equip", 4, new int[] {4133, 3518, 3611, 229});
		}
	}

	protected final void releaseEquipFrames() {
		if (equipImages != null) {
			for (byte i = 0; i < equipImages.length; i++) {
				equipImages[i] = null;
			}
			equipImages = null;
			// The cache is cleared only when equipment images were actually loaded.
			Collision.clearCache();
		}
	}

	protected final void drawEquipIcon(byte equip, byte shift, int x, int y) {
		// Icon 3 is drawn whole with no clip, so its shift argument is ignored.
		if (equip == 3) {
			graphics.drawImage(equipImages[3], x, y, 20);
			return;
		}
		graphics.setClip(x, y, 32, 41);
		// The clip is one 32x41 cell and the image is moved left by shift*32 pixels (shift << 5),
		// so shift 2 draws from x - 64 and only the third frame shows. The clip is then reset to
		// the full 240x320 screen.
		graphics.drawImage(equipImages[equip], x - (shift << 5), y, 20);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * 绘制"招募界面".
	 */
	private void drawRecruitPanel() {
		paintInterface((byte) 5, 0, 0);
		paintInterface((byte) 17, 80, 27);
		paintWord((byte) 9, (byte) 0, 80, 35);
		drawTurnBanner(160, 58, false);
		// 绘制人物列表窗口
		for (byte col = 0; col < game.cellFlags.length; col++) {
			for(byte row = 0; row < game.cellFlags[col].length; row++) {
				int state = 0;
				// Cells are numbered row-major with cellFlags.length as the column count, so with
				// 6 columns row 1, col 2 is cell 8. Indices past the end of cellTypes are drawn as
				// state 2, with no price shown.
				if (row * game.cellFlags.length + col >= game.cellTypes.length
						|| game.cellTypes[row * game.cellFlags.length + col] == 0) {
					state = 2;
				} else if (game.cellTypes[row * game.cellFlags.length + col] == 2) {
					state = 1;
				} else if (game.cellTypes[row * game.cellFlags.length + col] == 1) {
					state = 0;
				}
				drawIconAt((byte) (row * game.cellFlags.length + col),
						21 + col * 33, 72 + row * 45, (byte) state);
				if (state != 2) {
					if (!game.containsCode((byte) (row * game.cellFlags.length + col))) {
						drawNumber(game.getUnitRange((byte) (row * game.cellFlags.length + col)),
								21 + col * 33 + 16, 72 + row * 45 + 33 + 2, (byte) state, (byte) 2);
					}
				}
				if (row * game.cellFlags.length + col < game.cellHighlights.length) {
					if (game.cellHighlights[row * game.cellFlags.length + col] > 0) {
						drawBottomSprite((byte) 9, 21 + col * 33 + 16, 72 + row * 45 - 5,
								BattleScreen.mode2 % blinkFrames.length);
					}
				}
			}
		}
		// mode2 % 4 indexes {0, 0, 1, 1}, so the border toggles every two frames.
		paintBorderBox(blinkFrames2[BattleScreen.mode2 % blinkFrames2.length],
				21 + 33 * game.fireCooldown, 72 + 45 * game.gridRow, 32, 33);
		if (game.gridRow * game.cellFlags.length + game.fireCooldown < game.cellTypes.length
				&& game.cellTypes[game.gridRow * game.cellFlags.length + game.fireCooldown] != 0) {
			if (game.cellTypes[game.gridRow * game.cellFlags.length + game.fireCooldown] == 1) {
				drawUnitTip((byte) (game.gridRow * game.cellFlags.length + game.fireCooldown),
						(byte) 4);
			} else {
				drawUnitTip((byte) (game.gridRow * game.cellFlags.length + game.fireCooldown),
						(byte) 5);
			}
		} else {
			drawUnitTip((byte) -1, (byte) 3);
		}
		// A gridSubState of 0 means no message box. Case 5 names the unit under the recruit
		// cursor.
		if (game.gridSubState != 0) {
			String message = "";
			switch (game.gridSubState) {
			case 0x01:
				message = "是否招募？";
				break;
			case 0x02:
				message += "金钱不足，无法招募！可到&商店#购买。";
				break;
			case 0x03:
				message = "此兵种已拥有！";
				break;
			case 0x04:
				message = "此兵种未开启！";
				break;
			case 0x05:
				message = "招募&"
						+ unitData[(game.gridRow * game.cellFlags.length + game.fireCooldown)][0x00]
								+ "#成功！";
				break;
			default:
				break;
			}
			drawTextBox(message, 106, 9345409, 399656);
		}
	}

	/**
	 * 绘制"剧情界面"(战役选择界面).
	 */
	private void drawLevelPanel() {
		paintInterface((byte) 4, 0, 0);
		for (byte i = 0; i < equipRows.length; i++) {
			// Stages with enemyStatus <= 0 are locked and show the selector panel instead of their
			// name.
			int state = game.enemyStatus[i] > 0x00 ? 0x01 : 0x00;
			if (i == BattleScreen.campaignStage) {
				paintInterface((byte) 16, 120, 38 + i * 35);
				if (state != 0) {
					paintWord(equipRows[i], (byte) 1, 120, 38 + i * 35 + 8);
				} else {
					drawSelectorPanel((byte) 1, 120, 38 + i * 35 + 8);
				}
			} else {
				paintInterface((byte) 15, 120, 38 + i * 35);
				if (state != 0) {
					paintWord(equipRows[i], (byte) 0, 120, 38 + i * 35 + 8);
				} else {
					drawSelectorPanel((byte) 0, 120, 38 + i * 35 + 8);
				}
			}
		}
		int lines;
		String text = storyTexts2[BattleScreen.campaignStage][1];
		if (game.enemyStatus[BattleScreen.campaignStage] <= 0x00) {
			text = "此关卡未开启！";
		}
		graphics.setClip(15, 206, 210, 68);
		// If the text needs fewer lines than fit in the 68-pixel box (68 / (lineHeight + 2), which
		// is 3 lines when lineHeight is 16), the offset is pinned at 68 so the text sits still at
		// the box top, 274 - 68 = 206.
		if (measureText(text, 210)[0] < 68 / (lineHeight + 2)) {
			recruitScroll = 68;
		}
		lines = drawMarkedText(text, 15, 274 - recruitScroll, 210, 0, 16777215);
		// Longer text scrolls up 2 pixels per frame. Once it has fully passed, it restarts from
		// lineHeight.
		if (recruitScroll < lines * lineHeight + 68) {
			recruitScroll += 2;
		} else {
			recruitScroll = lineHeight;
		}
		graphics.setClip(0, 0, 240, 320);
		if (game.columnSpan != 0) {
			drawTextBox("您需要完成前一关卡才能开启！", 106, 9345409, 399656);
		}
	}

	/**
	 * 绘制关卡列表界面.
	 */
	private void drawStageListPanel() {
		paintInterface((byte) 5, 0, 0);
		paintInterface((byte) 16, 120, 25);
		paintWord(equipRows[BattleScreen.campaignStage], (byte) 1, 120, 33);
		byte first;
		// The list shows at most 5 entries. The first one is placed so the selected entry lands on
		// display row game.armor, and it is clamped at 0.
		if ((first = (byte) (BattleScreen.campaignSub - game.armor)) < 0x00) {
			first = 0x00;
		}
		byte last;
		if ((last = (byte) storyTexts[BattleScreen.campaignStage].length) - first > 5) {
			last = (byte) (first + 5);
		} else if (last == 0x00) {
			last = 0x01;
		}
		// 绘制highLight
		int top = 75 + 25 * game.armor;
		GameView view = this;
		graphics.setColor(8151386);
		graphics.fillRect(70, top - 2, 100, view.lineHeight + 4);
		graphics.fillRect(69, top - 2 + 1, 102, view.lineHeight + 4 - 2);
		byte status;
		// When the list is empty, last is forced to 1, but the length check below still draws
		// nothing.
		for (byte i = first; i < last; i++) {
			if (i < storyTexts[BattleScreen.campaignStage].length) {
				// cellMarks is indexed across all stages: the entry's position within the stage
				// plus that stage's starting offset in bandRanges. Status 0 shows "???", 1 plain
				// text, and any other value highlighted text.
				if ((status = game.cellMarks[i + game.bandRanges[BattleScreen.campaignStage][0x00]]) == 0) {
					drawShadowText("???", 120, 75 + 25 * (i - first),
							17, 0, 16777215);
				} else if (status == 1) {
					graphics.setColor(0);
					graphics.drawString(storyTexts[BattleScreen.campaignStage][i][0],
							120, 75 + 25 * (i - first), 17);
				} else {
					drawShadowText(storyTexts[BattleScreen.campaignStage][i][0],
							120, 75 + 25 * (i - first),
							17, 0, 65280);
				}
			}
		}
		if (BattleScreen.campaignSub > 0x00) {
			// mode2 / 2 % 3 bobs the arrows through offsets 0, 1, 2, each held for two frames.
			paintInterface((byte) 21, 120, 70 - BattleScreen.mode2 / 2 % 3);
		}
		if (BattleScreen.campaignSub < storyTexts[BattleScreen.campaignStage].length - 1) {
			paintInterface((byte) 22, 120, 200 + BattleScreen.mode2 / 2 % 3);
		}
		String text = storyTexts[BattleScreen.campaignStage][BattleScreen.campaignSub][1];
		if (game.cellMarks[BattleScreen.campaignSub
		                   + game.bandRanges[BattleScreen.campaignStage][0x00]] <= 0x00) {
			text = "此关卡未开启！";
		}
		int lines;
		graphics.setClip(15, 213, 210, 63);
		if (measureText(text, 210)[0] < 63 / (lineHeight + 2)) {
			menuIndex = 63;
		}
		lines = drawMarkedText(text, 15, 276 - menuIndex, 210, 0, 16777215);
		if (menuIndex < lines * lineHeight + 63) {
			menuIndex += 2;
		} else {
			menuIndex = lineHeight;
		}
		graphics.setClip(0, 0, 240, 320);
		if (game.comboCount != 0) {
			drawTextBox("您需要完成前一关卡才能开启！", 106, 9345409, 399656);
		}
	}

	/**
	 * 绘制"出战界面".
	 */
	private void drawMapPanel() {
		paintInterface((byte) 2, 0, 0);
		paintInterface((byte) 10, 5 - BattleScreen.mode2 / 2 % 2, 70);
		// 绘制人物列表窗口
		for (byte col = 0; col < game.deployGrid.length; col++) {
			for(byte row = 0; row < game.deployGrid[col].length; row++) {
				// A negative deploy slot is empty and is drawn with state 3 and no number.
				if (game.deployGrid[col][row] >= 0) {
					drawIconAt(game.deployGrid[col][row],
							gridX + (32 + cellGapX) * col,
							gridY + (33 + cellGapY) * row, (byte) 0);
					drawNumber(game.getUnitDefense(game.deployGrid[col][row]),
							gridX + (32 + cellGapX) * col + 16,
							gridY + (33 + cellGapY) * row + 22, (byte) 0, (byte) 2);
				} else {
					drawIconAt((byte) 0, gridX + (32 + cellGapX) * col,
							gridY + (33 + cellGapY) * row, (byte) 3);
				}
			}
		}
		for (byte col = 0; col < game.cellFlags.length; col++) {
			for(byte row = 0; row < game.cellFlags[col].length; row++) {
				int state = 0;
				if (game.cellFlags[col][row] == 0) {
					state = 2;
				} else if (game.cellFlags[col][row] == 1) {
					state = 0;
				} else if (game.cellFlags[col][row] == 2) {
					state = 1;
				}
				drawIconAt((byte) (row * game.cellFlags.length + col),
						goldAmount + (32 + listGapX) * col, listY + (33 + difficulty2) * row, (byte) state);
				if (state != 2) {
					drawNumber(game.getUnitDefense((byte) (row * game.cellFlags.length + col)),
							goldAmount + (32 + listGapX) * col + 16,
							listY + (33 + difficulty2) * row + 22, (byte) state, (byte) 2);
				}
			}
		}
		// State 0 puts the cursor in the lower list (leftCells), 1 in the upper deploy grid
		// (reserveCursor), 2 shows the confirm box, and 3 draws the carried unit at dragX, dragY.
		if (game.dragState == 0) {
			paintBorderBox(blinkFrames2[BattleScreen.mode2 % blinkFrames2.length],
					goldAmount + (32 + listGapX) * game.leftCells[0x00],
					listY + (33 + difficulty2) * game.leftCells[0x01], 32, 33);
			if (game.cellFlags[game.leftCells[0]][game.leftCells[1]] != 0) {
				drawUnitTip((byte) (game.leftCells[1] * game.cellFlags.length + game.leftCells[0]), (byte) 0);
			} else {
				drawUnitTip((byte) -1, (byte) 1);
			}
		} else if (game.dragState == 1) {
			paintBorderBox(blinkFrames2[BattleScreen.mode2 % blinkFrames2.length],
					gridX + (32 + cellGapX) * game.reserveCursor[0],
					gridY + (33 + cellGapY) * game.reserveCursor[1], 32, 33);
			if (game.deployGrid[game.reserveCursor[0]][game.reserveCursor[1]] >= 0) {
				drawUnitTip(game.deployGrid[game.reserveCursor[0]][game.reserveCursor[1]], (byte) 0);
			} else {
				drawUnitTip((byte) -1, (byte) 2);
			}
		} else if (game.dragState == 2) {
			String [] textLabel = {"是否出战？", "没有粮仓也开始战斗吗？"};
			// fallbackFlag picks the prompt, so it must be 0 or 1.
			drawTextBox(textLabel[game.fallbackFlag], 106, 9345409, 399656);
			if (game.dropState == 0) {
				if (game.cellFlags[game.leftCells[0]][game.leftCells[1]] != 0) {
					drawUnitTip((byte) (game.leftCells[1] * game.cellFlags.length + game.leftCells[0]), (byte) 0);
				} else {
					drawUnitTip((byte) -1, (byte) 1);
				}
			} else if (game.dropState == 1) {
				if (game.deployGrid[game.reserveCursor[0]][game.reserveCursor[1]] >= 0) {
					drawUnitTip(game.deployGrid[game.reserveCursor[0]][game.reserveCursor[1]], (byte) 0);
				} else {
					drawUnitTip((byte) -1, (byte) 2);
				}
			}
		} else if (game.dragState == 3) {
			drawIconAt(game.dropTarget[2], game.dragX, game.dragY,
					(byte) 0);
			drawNumber(game.getUnitDefense(game.dropTarget[2]), game.dragX + 16,
					game.dragY + 22, (byte) 0, (byte) 2);
			drawUnitTip(game.dropTarget[2], (byte) 0);
		}
		drawShadowText("* 键翻页", 120, 302, 33, 16777215, 16711680);
		if (game.dragState == 4) {
			if (dialogText == null) {
				active = false;
			} else {
				// While the current line is inactive and more lines remain, the next line is
				// loaded. The last line is never passed.
				if (!active && dialogIndex < dialogLines.length - 0x01) {
					dialogIndex++;
					showCurrentMessage();
				}
				lastLineCount = drawRevealText(dialogText, counter,
						10, 260, 220, 399656);
				if (active) {
					// Only lines whose first field parses to 17 draw the dialog background.
					if(Byte.parseByte(dialogLines[dialogIndex][0]) == 17) {
						// 绘制对话框的背景图片
						graphics.drawImage(game.activeSlot.scriptText, 0, 255, 36);
					}
				}
			}
		}
	}

	/**
	 * 绘制单位提示窗口.
	 * @param cell 单位编号，小于0时不绘制图片
	 * @param option 提示文字的类型
	 */
	private void drawUnitTip(byte cell, byte option) {
		int textX = 15;
		int boxWidth = 210;
		// A unit image narrows the text box by its own width; a negative cell keeps the full
		// 210-pixel box. Options 0, 4 and 5 index unitData by cell, so they need cell >= 0.
		if (cell >= 0x00) {
			graphics.drawImage(cannonImages[cell], 15, 276, 36);
			int width = cannonImages[cell].getWidth();
			textX = width + 15;
			boxWidth = 210 - width;
		}
		String text = "";
		switch (option) {
		case 0:
			text = "&" + unitData[cell][0] + "#，" + unitData[cell][1];
			break;
		case 1:
			text = "未开启！";
			break;
		case 2:
			text = "";
			break;
		case 3:
			text = "未开启！";
			break;
		case 4:
			// The price comes from the recruit cursor cell, not from the cell argument.
			text = "&" + unitData[cell][0] + "#，" + unitData[cell][1]
					+ "&购买价格#："
					+ game.getUnitRange((byte) (game.gridRow * game.cellFlags.length + game.fireCooldown)) + "。";
			break;
		case 5:
			text = "&" + unitData[cell][0] + "#，" + unitData[cell][1] + "&已拥有#！";
			break;
		default:
			break;
		}
		int lines;
		graphics.setClip(textX, 213, boxWidth, 63);
		// Same scroll rule as the stage texts, using count as the offset and a 63-pixel box.
		if (this.measureText(text, boxWidth)[0x00] < 63 / (lineHeight + 2)) {
			this.count = 63;
		}
		lines = this.drawMarkedText(text, textX, 276 - this.count,
				boxWidth, 0, 16777215);
		if (this.count < lines * lineHeight + 63) {
			this.count += 2;
		} else {
			this.count = lineHeight;
		}
		graphics.setClip(0, 0, 240, 320);
	}

}
