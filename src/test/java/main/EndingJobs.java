package main;

import java.lang.reflect.Method;

import unnamed.World;

/**
 * Jobs 11 and 12: the battle menus, victory and defeat, in the battle of band 0 level 0 reached
 * from the camp. The scenarios run in order in one game: each starts from the camp or the main menu.
 */
public final class EndingJobs {
	static final int UP = -1;
	static final int DOWN = -2;

	private EndingJobs() {
	}

	static Object field(Object owner, String name) throws Exception {
		return Jobs.field(owner, name).get(owner);
	}

	/** Camp → 出战 → band 0 → level 0 → "是否迎敌？" answered yes. */
	static void fight() {
		Jobs.press(Jobs.FIRE);
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 16, "level list");
		while (BattleScreen.campaignSub > 0) {
			Jobs.press(UP);
		}
		Jobs.press(Jobs.FIRE);
		Jobs.runUntilState(10, 200);
		answer();
		Jobs.check(BattleScreen.campaignStage == 0 && BattleScreen.campaignSub == 0 && BattleScreen.battleState == 1, "battle 0/0 runs");
	}

	/** Answers "是否迎敌？" once the opening pan is over. */
	static void answer() {
		for (int i = 0; i < 100 && BattleScreen.battleState == 0; i++) {
			Jobs.press(Jobs.FIRE);
		}
	}

	/** Presses a key in the running battle once no wave dialog blocks the input. */
	static void battleKey(int key) throws Exception {
		for (int i = 0; i < 100 && ((Boolean) field(Jobs.game, "blocked")).booleanValue(); i++) {
			Jobs.frame();
		}
		Jobs.press(key);
	}

	/**
	 * Fights until the victory's "按5键继续！": every enemy goes down through its own death path as
	 * it comes. The tutorial of level 0 brings the rest of its first wave as the player builds; here
	 * that wave counts as spawned. lastLevel runs as the waves end (which band and level was won).
	 */
	static void win(Runnable lastLevel) throws Exception {
		int[][][] waves = (int[][][]) field(Jobs.game, "waveRules");
		for (int i = 0; i < 3000 && BattleScreen.battleState != 8; i++) {
			if (BattleScreen.waveIndex == 0 && Jobs.game.waveSpawned > 0) {
				Jobs.game.waveSpawned = waves[0][0][0];
			}
			if (BattleScreen.waveIndex >= waves.length && lastLevel != null) {
				lastLevel.run();
				lastLevel = null;
			}
			for (int k = 0; k < BattleData.units.length; k++) {
				GameCharacter u = BattleData.units[k];
				if (u != null && u.active && u.state != 9) {
					u.life = 0;
					u.setState((byte) 9);
				}
			}
			if (BattleScreen.battleState == 10) {
				Jobs.press(Jobs.FIRE);
			} else {
				Jobs.frame();
			}
		}
		Jobs.check(BattleScreen.battleState == 8, "victory: 按5键继续");
	}

	/** Job 11: the battle menu (14) and the system menu (11) from the battle. */
	public static void battleMenus() throws Exception {
		Jobs.toCamp();
		fight();
		battleKey(Jobs.RIGHT_SOFT);
		Jobs.check(Jobs.game.state == 14, "right soft opens the battle menu");
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.check(Jobs.game.state == 10 && BattleScreen.battleState == 1, "right soft resumes the battle");
		battleKey(Jobs.RIGHT_SOFT);
		Jobs.press(DOWN);
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 19, "hero info");
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.press(UP);
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 26, "shop");
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.check(Jobs.game.state == 14, "back in the battle menu");
		Jobs.press(DOWN);
		Jobs.press(DOWN);
		Jobs.press(Jobs.FIRE);
		Jobs.runUntilState(10, 100);
		Jobs.check(BattleScreen.battleState == 0 && BattleScreen.waveIndex == 0 && Jobs.game.waveSpawned == 0
				&& BattleScreen.campaignSub == 0, "restart: the same level from its start");
		answer();
		battleKey(Jobs.RIGHT_SOFT);
		Jobs.press(UP);
		Jobs.press(Jobs.FIRE);
		Jobs.campReady();
		Jobs.check(Jobs.game.levelStatus[0] == 1, "back in the camp, level 0 not won");
		fight();
		battleKey(Jobs.LEFT_SOFT);
		Jobs.check(Jobs.game.state == 11, "left soft opens the system menu");
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 10, "back to the battle");
		battleKey(Jobs.LEFT_SOFT);
		Jobs.press(DOWN);
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 9, "sound");
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.press(DOWN);
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 7, "help");
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.press(DOWN);
		Jobs.press(Jobs.FIRE);
		Jobs.runUntilState(6, 100);
	}

	/** Job 12, victory: the next level opens, the camp saves it. */
	public static void victory() throws Exception {
		Jobs.toCamp();
		fight();
		win(null);
		Jobs.press(Jobs.FIRE);
		Jobs.campReady();
		Jobs.check(Jobs.game.levelStatus[0] == 2 && Jobs.game.levelStatus[1] == 1, "level 1 opened");
		World.readInt(javax.microedition.rms.RecordStore.listRecordStores()[0], 1);
		byte[] saved = World.readBytes(3);
		World.commit();
		Jobs.check(saved[1] == 1, "saved on the way into the camp");
	}

	/** As the waves end: the level being won is this one, opening unit 1. */
	static final class Won implements Runnable {
		private final byte stage;
		private final byte sub;

		Won(int stage, int sub) {
			this.stage = (byte) stage;
			this.sub = (byte) sub;
		}

		public void run() {
			BattleScreen.campaignStage = stage;
			BattleScreen.campaignSub = sub;
			Jobs.game.tutorialStep = 2;
			Jobs.game.bandStatus[stage] = 1;
			try {
				Jobs.field(Jobs.game, "levelUnlocks").set(Jobs.game, new byte[] {1});
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
		}
	}

	/** Presses 5 after the victory: the title (24) comes, three presses of 5 lead into the camp. */
	static void title() throws Exception {
		Jobs.press(Jobs.FIRE);
		Jobs.runUntilState(24, 100);
		for (int i = 1; i <= 3; i++) {
			Jobs.press(Jobs.FIRE);
			Jobs.check(Jobs.game.storyState == i, "title press " + i);
		}
		Jobs.runUntilState(12, 100);
		Jobs.frames(30);
	}

	/**
	 * Job 12, a band's last level won: the next band's title, the unit the level opens and the
	 * equipment found (picked up as a drop) are told in the camp; after the last band the
	 * game-complete text.
	 */
	public static void bandEnds() throws Exception {
		fight();
		// a sword picked up as a drop (EffectManager leaves it so)
		BattleScreen.ownedSwords[1] = 1;
		Jobs.view.newEquipKind = 1;
		Jobs.view.newEquipTier = 1;
		BattleScreen.battleState = 7;
		battleKey(Jobs.FIRE);
		win(new Won(0, 7));
		title();
		Jobs.check(Jobs.game.bandStatus[1] == 1 && Jobs.game.cityMode == 1 && Jobs.game.unitStatus[1] != 0, "band 1 opened, unit told");
		Jobs.campReady();
		Jobs.check(BattleScreen.equippedSword == 1, "equipment told and worn");
		fight();
		win(new Won(3, 5));
		title();
		Jobs.check(Jobs.game.cityMode == 2, "game-complete text");
		Jobs.press(Jobs.FIRE);
		Jobs.campReady();
	}

	/** Job 12, defeat: the 全屏秒杀 offer goes to billing, unpaid, then "很遗憾"; or straight there. */
	public static void defeat() throws Exception {
		fight();
		byte[] marks = (byte[]) Jobs.game.levelStatus.clone();
		for (int round = 0; round < 2; round++) {
			if (round == 1) {
				fight();
			}
			for (int i = 0; i < 300 && BattleScreen.battleState != 9; i++) {
				// the first enemy has got past the defence
				if (BattleData.units[0] != null && BattleData.units[0].posX > 80) {
					BattleData.units[0].posX = 80;
				}
				if (BattleScreen.battleState == 10) {
					Jobs.press(Jobs.FIRE);
				} else {
					Jobs.frame();
				}
			}
			Jobs.check(Jobs.game.idleTimer == 1, "enemy through the line: 全屏秒杀?");
			if (round == 0) {
				int gold = Jobs.game.funds;
				Jobs.press(Jobs.FIRE);
				Jobs.check(Jobs.game.state == 27, "billing");
				Object billing = field(field(Jobs.game, "renderer"), "slotForm");
				Method key = billing.getClass().getDeclaredMethod("keyPressed", new Class[] {int.class});
				key.setAccessible(true);
				key.invoke(billing, new Object[] {new Integer(53)});
				Jobs.check(Jobs.game.funds == gold && Jobs.game.activeBuffs[1] == 0, "unpaid");
			} else {
				Jobs.press(Jobs.RIGHT_SOFT);
			}
			Jobs.check(Jobs.game.state == 10 && BattleScreen.battleState == 9 && Jobs.game.idleTimer == 0, "很遗憾，您失败了！");
			Jobs.press(Jobs.FIRE);
			Jobs.campReady();
			Jobs.check(java.util.Arrays.equals(marks, Jobs.game.levelStatus), "no progress");
		}
	}
}
