package main;

/**
 * Job 10, the battle: band 0 level 0 reached through the real code (new game, camp, 出战, band,
 * level, load script 2), then played with keys and frames. The scenarios run in order on one game.
 */
public final class BattleJobs {
	private BattleJobs() {
	}

	/** From the title or the camp into band 0, level sub: its battle (10) or its story (25). */
	static void enterBattle(int sub) throws Exception {
		BattleScreen g = Jobs.game;
		Jobs.toCamp();
		for (int i = 0; i < 300 && g.state == 12; i++) {
			if (Jobs.view.transitioning) {
				Jobs.frame();
			} else {
				Jobs.press(g.cityMode == 0 && g.cityIndex != 3 ? -1 : Jobs.FIRE);
			}
		}
		Jobs.press(Jobs.FIRE);
		for (int i = 0; i < 8 && BattleScreen.campaignSub != sub; i++) {
			Jobs.press(BattleScreen.campaignSub < sub ? -2 : -1);
		}
		Jobs.press(Jobs.FIRE);
		for (int i = 0; i < 30 && g.state == 17; i++) {
			// the deployment as it stands: 出战, 是
			Jobs.press(g.dragState == 0 ? Jobs.LEFT_SOFT : Jobs.FIRE);
		}
		for (int i = 0; i < 100 && g.state == 3; i++) {
			Jobs.frame();
		}
	}

	/** The opening pan up to "是否迎敌？"; true when the camera reached the enemy's end. */
	static boolean untilPrompt() {
		boolean panned = false;
		for (int i = 0; i < 200 && Jobs.game.stateTimer < Jobs.view.transitionTiles[0].length + 12; i++) {
			Jobs.frame();
			panned |= Jobs.game.cameraView.x == 256;
		}
		Jobs.check(BattleScreen.battleState == 0 && Jobs.game.cameraView.x == 64, "是否迎敌？");
		return panned;
	}

	static boolean scrolling() throws Exception {
		return Jobs.field(Jobs.game, "cameraPanning").getBoolean(Jobs.game);
	}

	/** Set once a wave's dialog held the battle. */
	static boolean waveDialog;

	/** One frame; a dialog page is turned with 5 as a player reads it. */
	static void frame() {
		waveDialog |= Jobs.game.blocked;
		if (BattleScreen.battleState == 10 && GameView.scrollMode == 0) {
			Jobs.press(Jobs.FIRE);
		} else {
			Jobs.frame();
		}
	}

	/** A battle key, once dialogs, blocks and the camera scroll that ignore keys are over. */
	static void key(int keyCode) throws Exception {
		for (int i = 0; i < 100 && (BattleScreen.battleState == 10 || Jobs.game.blocked || scrolling()); i++) {
			frame();
		}
		Jobs.press(keyCode);
	}

	/** Moves the battle cursor onto a grid cell with the arrows. */
	static void moveTo(int col, int row) throws Exception {
		for (int i = 0; i < 9 && BattleScreen.cursor[0] != col; i++) {
			key(BattleScreen.cursor[0] < col ? -4 : -3);
		}
		for (int i = 0; i < 5 && BattleScreen.cursor[1] != row; i++) {
			key(BattleScreen.cursor[1] < row ? -2 : -1);
		}
	}

	/** 5 on an empty cell, 5 on the crossbowman in the unit choice, 5 to build it there. */
	static void build(int col, int row) throws Exception {
		moveTo(col, row);
		key(Jobs.FIRE);
		Jobs.check(BattleScreen.battleState == 2, "unit choice");
		Jobs.press(Jobs.FIRE);
		Jobs.check(BattleScreen.battleState == 3, "place the unit");
		Jobs.press(Jobs.FIRE);
	}

	static GameCharacter enemy(int lane) {
		for (int i = 0; i < BattleData.units.length; i++) {
			GameCharacter u = BattleData.units[i];
			if (u != null && u.state != 9 && u.layer == lane) {
				return u;
			}
		}
		return null;
	}

	/** Opening: the camera pans over the enemy and back, 否 returns to the camp, 是 starts. */
	public static void opening() throws Exception {
		enterBattle(0);
		Jobs.check(Jobs.game.state == 10 && untilPrompt(), "the camera pans over the enemy");
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.runUntilState(12, 100);
		enterBattle(0);
		untilPrompt();
		Jobs.saveScreen("target/battle-prompt.png");
		Jobs.press(Jobs.LEFT_SOFT);
		Jobs.check(BattleScreen.battleState == 1, "the battle runs");
	}

	/** The first enemy comes down the middle lane; a crossbowman built in its way kills it. */
	public static void placedUnitKillsEnemy() throws Exception {
		BattleScreen g = Jobs.game;
		for (int i = 0; i < 400 && (enemy(2) == null || g.tutorialStep < 3); i++) {
			frame();
		}
		GameCharacter target = enemy(2);
		BattleScreen.foodStock = g.getUnitFoodCost((byte) 0);
		build(3, 2);
		Jobs.check(BattleScreen.battleState == 1 && BattleData.foes[BattleScreen.blockGrid[3][2]].kind == 0, "crossbowman built");
		Jobs.check(BattleScreen.foodStock < g.getUnitFoodCost((byte) 0) && g.cooldowns[0][0] > 0, "food paid, cooldown started");
		for (int i = 0; i < 600 && target.state != 9; i++) {
			frame();
		}
		Jobs.check(target.state == 9 && BattleData.hero.life == BattleData.hero.maxLife, "the crossbowman killed it");
	}

	/** Frames (dialogs paged) until battleState is state again; checks it got there. */
	static void until(int state, int maxFrames, String what) {
		for (int i = 0; i < maxFrames && BattleScreen.battleState != state; i++) {
			frame();
		}
		Jobs.check(BattleScreen.battleState == state, what);
	}

	/** Refusals in the unit choice (still recovering, too little food); removing a unit, or a fallen one. */
	public static void placementRules() throws Exception {
		BattleScreen g = Jobs.game;
		BattleScreen.foodStock = 1000;
		build(4, 1);
		moveTo(4, 3);
		key(Jobs.FIRE);
		Jobs.press(Jobs.FIRE);
		Jobs.check(g.barNotice == 1, "恢复中...");
		until(1, 30, "the message closes");
		g.cooldowns[0][0] = 0;
		BattleScreen.foodStock = 0;
		key(Jobs.FIRE);
		Jobs.press(Jobs.FIRE);
		Jobs.check(g.barNotice == 2, "粮食不足！");
		until(1, 30, "the message closes");
		// removing is offered from the second band on
		BattleScreen.campaignStage = 1;
		moveTo(3, 2);
		GameCharacter unit = BattleData.foes[BattleScreen.blockGrid[3][2]];
		key(Jobs.FIRE);
		Jobs.check(BattleScreen.battleState == 4, "是否撤换？");
		Jobs.press(Jobs.FIRE);
		Jobs.check(BattleScreen.blockGrid[3][2] < 0 && unit.state == 9, "the unit is removed");
		// a unit that falls while 是否撤换？ is open leaves nothing to remove
		moveTo(4, 1);
		unit = BattleData.foes[BattleScreen.blockGrid[4][1]];
		key(Jobs.FIRE);
		unit.setState((byte) 9);
		Jobs.press(Jobs.FIRE);
		BattleScreen.campaignStage = 0;
		Jobs.check(BattleScreen.battleState == 1, "back to the battle");
		BattleScreen.foodStock = 1000;
		g.cooldowns[0][0] = 0;
		build(4, 1);
	}

	/** The last reserved spot built, the tutorial's money reward is picked up into the gold. */
	public static void dropAddsGold() throws Exception {
		BattleScreen g = Jobs.game;
		BattleScreen.foodStock = 1000;
		g.cooldowns[0][0] = 0;
		int gold = g.funds;
		build(4, 3);
		for (int i = 0; i < 300 && g.funds == gold; i++) {
			frame();
		}
		Jobs.check(g.funds == gold + 10 && g.counterFlash == 1, "gold +10, the counter flashes");
	}

	/** Targets a skill on the cell of the unit u; the area's corner follows the cursor keys. */
	static void target(int keyCode, GameCharacter u) throws Exception {
		key(keyCode);
		Jobs.check(BattleScreen.battleState == 5, "targeting");
		int col = BattleScreen.mode == 1 ? (u.posX - 160) >> 5 : BattleScreen.cursorCell[0];
		for (int i = 0; i < 9 && BattleScreen.cursorCell[0] != col; i++) {
			Jobs.press(BattleScreen.cursorCell[0] < col ? -4 : -3);
		}
		for (int i = 0; i < 5 && BattleScreen.cursorCell[1] != u.layer; i++) {
			Jobs.press(BattleScreen.cursorCell[1] < u.layer ? -2 : -1);
		}
		Jobs.press(Jobs.FIRE);
		Jobs.check(BattleScreen.battleState == 6, "the skill starts");
		until(1, 300, "the skill ends");
	}

	/** 7 玄冰斩, 9 火龙击 and * charge hit the enemies in their area only, with their costs. */
	public static void skillsDamageTheirArea() throws Exception {
		BattleScreen g = Jobs.game;
		GameCharacter hero = BattleData.hero;
		hero.areaLevel = 0;
		hero.lineLevel = 0;
		GameCharacter other = BattleData.units[BattleData.spawn((byte) 18, 420, 217, false)];
		GameCharacter u = BattleData.units[BattleData.spawn((byte) 18, 420, 89, false)];
		BattleScreen.foodStock = g.getMagicCost((byte) 1);
		target(55, u);
		Jobs.check(u.state == 9 && other.life == other.maxLife, "玄冰斩 hits its area");
		Jobs.check(BattleScreen.foodStock < g.getMagicCost((byte) 1) && BattleScreen.skillCooldowns[1] > 0, "food paid, cooldown");
		u = BattleData.units[BattleData.spawn((byte) 18, 420, 89, false)];
		BattleScreen.foodStock = g.getMagicCost((byte) 2);
		target(57, u);
		Jobs.check(u.state == 9 && other.life == other.maxLife, "火龙击 hits its lane");
		Jobs.check(BattleScreen.skillCooldowns[2] > 0, "cooldown");
		int health = hero.life;
		target(42, other);
		Jobs.check(other.state == 9 && hero.life == health - 500, "the charge hits its lane and costs health");
	}

	/** A charge at 500 health or less leaves the hero at zero: he withdraws, no more skills. */
	public static void heroWithdraws() throws Exception {
		GameCharacter hero = BattleData.hero;
		hero.life = 500;
		GameCharacter u = BattleData.units[BattleData.spawn((byte) 18, 420, 153, false)];
		target(42, u);
		Jobs.check(hero.state == 9 && !BattleData.isReady(), "我体力为零，暂时撤回大营");
		key(42);
		Jobs.check(BattleScreen.battleState == 1, "no charge");
	}

	/** Each wave opens with its dialog; the last enemy's death wins, 5 goes back to the camp. */
	public static void lastEnemyWins() throws Exception {
		BattleScreen.foodStock = 1000;
		for (int col = 3; col >= 2; col--) {
			for (int i = 0; i < 100 && Jobs.game.cooldowns[0][0] > 0; i++) {
				frame();
			}
			build(col, 3);
		}
		for (int i = 0; i < 3000 && BattleScreen.battleState != 8; i++) {
			frame();
		}
		Jobs.check(BattleScreen.battleState == 8 && waveDialog, "按5键继续！");
		Jobs.press(Jobs.FIRE);
		Jobs.runUntilState(12, 100);
	}

	/** The hero at 500 health or less near an enemy calls the fire attack: "烧得好…", health back. */
	public static void fireAttack() throws Exception {
		enterBattle(0);
		untilPrompt();
		Jobs.press(Jobs.LEFT_SOFT);
		BattleData.hero.life = 500;
		GameCharacter u = BattleData.units[BattleData.spawn((byte) 18, 180, 121, false)];
		until(12, 300, "烧得好");
		Jobs.check(u.state == 9 && BattleData.hero.life == BattleData.hero.maxLife, "burnt, the hero restored");
		Jobs.press(Jobs.FIRE);
		Jobs.check(BattleScreen.battleState == 1, "the battle goes on");
		toCamp();
	}

	/** Back to the camp through the battle menu (右软键, 返回大营). */
	static void toCamp() {
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.press(-1);
		Jobs.press(Jobs.FIRE);
		Jobs.runUntilState(12, 100);
	}

	/** Band 0 level 2: a killed 旗帜兵 drops armour, picking it up shows "获得新装备…". */
	public static void equipmentDrop() throws Exception {
		Jobs.game.levelStatus[2] = 1;
		enterBattle(2);
		untilPrompt();
		Jobs.press(Jobs.LEFT_SOFT);
		BattleData.hero.areaLevel = 0;
		BattleScreen.foodStock = 200;
		target(55, BattleData.units[BattleData.spawn((byte) 19, 280, 89, false)]);
		until(7, 300, "获得新装备");
		Jobs.check(Jobs.view.newEquipKind == 1 && BattleScreen.ownedSwords[0] == 1, "the armour");
		Jobs.press(Jobs.FIRE);
		Jobs.check(BattleScreen.battleState == 1 && Jobs.game.newEquipment[0] == 1, "shown in the camp later");
	}

	/**
	 * Band 0 level 3 the first time: the pre-battle story, 5 shows it all, 5 goes on to the battle,
	 * which draws the level's own map (13) and releases it on the way back to the camp.
	 */
	public static void preBattleStory() throws Exception {
		toCamp();
		Jobs.game.levelStatus[3] = 1;
		enterBattle(3);
		Jobs.check(Jobs.game.state == 25, "经过侦查兵的试探…");
		Jobs.press(Jobs.FIRE);
		Jobs.press(Jobs.FIRE);
		Jobs.runUntilState(10, 100);
		Jobs.check(BattleScreen.battleState == 0, "the opening follows");
		Jobs.check(Jobs.field(Jobs.view.battle, "currentMap").getByte(Jobs.view.battle) == 13, "level 3 is fought on its own map");
		untilPrompt();
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.runUntilState(12, 100);
		Jobs.check(Jobs.view.battle == null, "its map released on the way out");
	}
}
