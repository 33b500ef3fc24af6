package main;

/** Jobs 3 to 7 (shared/jobs.md): the opening story, the camp, equipment, recruiting, the enemy book. */
public final class CampJobs {
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;

	private CampJobs() {
	}

	/** A key pressed and released as a person would, with a frame to spare after it. */
	static void key(int keyCode) {
		Jobs.press(keyCode);
		Jobs.frame();
	}

	/** Presses 5 until the camp's message box is closed. */
	static void pageMessages() {
		Jobs.frames(20);
		for (int i = 0; i < 20 && Jobs.game.cityMode != 0; i++) {
			Jobs.frames(5);
			Jobs.press(Jobs.FIRE);
		}
		Jobs.check(Jobs.game.cityMode == 0, "camp messages closed");
	}

	/**
	 * Job 3: new game, the story scrolls and 5 waits for its end, then continues into the camp (saved
	 * on the way); again from the system menu's main menu, where right soft skips the story.
	 */
	public static void openingStory() throws Exception {
		Jobs.runUntilState(2, 60);
		key(Jobs.LEFT_SOFT);
		Jobs.runUntilState(5, 60);
		key(Jobs.FIRE);
		key(Jobs.FIRE);
		Jobs.runUntilState(23, 60);
		int start = Jobs.game.storyY;
		Jobs.frames(10);
		Jobs.check(Jobs.game.storyY < start, "the story scrolls");
		key(Jobs.FIRE);
		Jobs.frames(120);
		Jobs.check(Jobs.game.state == 23 && Jobs.game.storyScrolled, "the story waits at its end");
		key(Jobs.FIRE);
		Jobs.runUntilState(12, 40);
		Jobs.check(Jobs.field(Jobs.game, "savedFlag").getByte(Jobs.game) == 1, "progress saved on the way into the camp");
		pageMessages();
		key(Jobs.LEFT_SOFT);
		key(UP);
		key(Jobs.FIRE);
		Jobs.runUntilState(6, 60);
		key(LEFT);
		key(Jobs.FIRE);
		Jobs.check(Jobs.view.newGamePrompt == 1, "a new game over the save asks first");
		key(Jobs.LEFT_SOFT);
		Jobs.runUntilState(23, 60);
		Jobs.frames(10);
		key(Jobs.RIGHT_SOFT);
		Jobs.runUntilState(12, 40);
	}

	/** The text of the camp's message box. */
	static String message() throws Exception {
		return (String) Jobs.field(Jobs.view, "dialogText").get(null);
	}

	/** Presses 5 as a player reads the message box: page after page, until it closes or the next message is up. */
	static void readMessage() throws Exception {
		String text = message();
		for (int i = 0; i < 20 && GameView.active && message() == text; i++) {
			key(Jobs.FIRE);
		}
	}

	static void set(String name, Object value) throws Exception {
		Jobs.field(Jobs.game, name).set(Jobs.game, value);
	}

	/**
	 * Job 4: the one-time messages through the message box, the four spots with the arrows, the
	 * system menu (left soft) and the camp menu (right soft) with the hero's info.
	 */
	public static void camp() throws Exception {
		Jobs.toCamp();
		set("completionNotice", Boolean.TRUE);
		set("unlockedUnits", new byte[] {1});
		Jobs.game.newEquipment = new byte[] {1, 0};
		set("invasionHintPending", Boolean.TRUE);
		Jobs.frame();
		Jobs.check(Jobs.game.cityMode == 2, "game complete text");
		key(Jobs.FIRE);
		Jobs.frames(30);
		Jobs.check(Jobs.game.cityMode == 1 && message().indexOf("征兵处") > 0, "new units message");
		readMessage();
		Jobs.frames(30);
		Jobs.check(BattleScreen.equippedSword == 0 && message().indexOf("获得新装备") > 0, "new sword equipped");
		readMessage();
		Jobs.frames(30);
		Jobs.check(message().indexOf("敌兵来犯") > 0, "enemy warning");
		pageMessages();
		Jobs.check(Jobs.game.cityIndex == 3, "the cursor on the way out");
		key(LEFT);
		key(LEFT);
		key(DOWN);
		Jobs.check(Jobs.game.cityIndex == 0 && Jobs.field(Jobs.view, "message").get(Jobs.view) == Jobs.view.campSpotHints[0], "equipment spot");
		key(RIGHT);
		key(UP);
		Jobs.check(Jobs.game.cityIndex == 1, "recruiting spot");
		key(Jobs.LEFT_SOFT);
		Jobs.check(Jobs.game.state == 11, "system menu");
		key(DOWN);
		key(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 9, "sound page");
		key(Jobs.RIGHT_SOFT);
		key(DOWN);
		key(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 7, "help pages");
		key(Jobs.RIGHT_SOFT);
		Jobs.check(Jobs.game.state == 11, "back in the system menu");
		key(UP);
		key(UP);
		key(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 12, "back in the camp");
		key(Jobs.RIGHT_SOFT);
		Jobs.check(Jobs.game.state == 13, "camp menu");
		key(DOWN);
		key(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 19, "hero info");
		key(Jobs.RIGHT_SOFT);
		Jobs.check(Jobs.game.state == 13, "hero info returns to the camp menu");
		key(UP);
		key(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 26, "shop");
		key(Jobs.RIGHT_SOFT);
		key(Jobs.RIGHT_SOFT);
		Jobs.check(Jobs.game.state == 12, "camp");
	}

	/** Opens the camp spot with this cityTypes code. */
	static void openSpot(int code) {
		Jobs.toCamp();
		for (int i = 0; i < 4 && Jobs.game.cityTypes[Jobs.game.cityIndex] != code; i++) {
			key(Jobs.game.cityTypes[Jobs.game.cityIndex] < code ? UP : DOWN);
		}
		key(Jobs.FIRE);
	}

	/**
	 * Job 5: equipment. 5 on an owned spear equips it, on the equipped one says "已装备", on one not
	 * owned "未获得", on a weaker one asks first; the skill rows follow the weapons.
	 */
	public static void equipment() throws Exception {
		BattleScreen.ownedGuns = new byte[] {1, 0, 1, 0};
		openSpot(8);
		Jobs.check(Jobs.game.state == 20, "equipment");
		key(Jobs.FIRE);
		key(Jobs.FIRE);
		Jobs.check(BattleScreen.equippedGun == 0 && Jobs.game.equipScreenState == 0, "spear 0 equipped");
		key(Jobs.FIRE);
		key(Jobs.FIRE);
		Jobs.check(Jobs.game.equipScreenState == 4, "已装备");
		key(Jobs.FIRE);
		key(RIGHT);
		key(Jobs.FIRE);
		Jobs.check(Jobs.game.equipScreenState == 5, "未获得");
		key(Jobs.FIRE);
		key(RIGHT);
		key(Jobs.FIRE);
		Jobs.check(BattleScreen.equippedGun == 2, "spear 2 equipped");
		key(UP);
		key(DOWN);
		key(Jobs.FIRE);
		key(LEFT);
		key(LEFT);
		key(Jobs.FIRE);
		Jobs.check(Jobs.game.equipScreenState == 6 && BattleScreen.equippedGun == 2, "弱也要装备？");
		key(Jobs.FIRE);
		Jobs.check(BattleScreen.equippedGun == 0 && Jobs.game.equipScreenState == 0, "weaker spear equipped");
		key(Jobs.RIGHT_SOFT);
		Jobs.check(Jobs.game.state == 12, "back in the camp");
	}

	/**
	 * Job 6: recruiting. An opened unit asks "是否招募？", is paid from the gold and owned; too little
	 * gold, already owned and not yet opened give their messages.
	 */
	public static void recruiting() throws Exception {
		openSpot(9);
		Jobs.check(Jobs.game.state == 21, "recruiting");
		Jobs.game.unitStatus[1] = 1;
		Jobs.game.unitStatus[2] = 1;
		Jobs.game.funds = 20;
		key(RIGHT);
		key(Jobs.FIRE);
		Jobs.check(Jobs.game.gridSubState == 1, "是否招募？");
		key(Jobs.FIRE);
		Jobs.check(Jobs.game.gridSubState == 5 && Jobs.game.unitStatus[1] == 2 && Jobs.game.funds == 0, "recruited for 20 gold");
		Jobs.check(Jobs.game.levelFlags == 0, "the counter shows the gold left");
		key(Jobs.FIRE);
		key(Jobs.FIRE);
		Jobs.check(Jobs.game.gridSubState == 3, "此兵种已拥有！");
		key(Jobs.FIRE);
		key(RIGHT);
		key(Jobs.FIRE);
		key(Jobs.FIRE);
		Jobs.check(Jobs.game.gridSubState == 2 && Jobs.game.unitStatus[2] == 1, "金钱不足");
		key(Jobs.FIRE);
		key(UP);
		key(Jobs.FIRE);
		Jobs.check(Jobs.game.gridSubState == 4, "此兵种未开启！");
		key(Jobs.FIRE);
		key(Jobs.RIGHT_SOFT);
		Jobs.check(Jobs.game.state == 12, "back in the camp");
	}

	/** Job 7: the enemy book, left and right through soldiers and generals; unmet ones "未出现！". */
	public static void enemyBook() throws Exception {
		openSpot(10);
		Jobs.check(Jobs.game.state == 22, "enemy book");
		Jobs.game.enemiesSeen[0] = 1;
		key(RIGHT);
		key(LEFT);
		key(LEFT);
		Jobs.check(Jobs.game.enemyBookIndex == 23, "the book wraps to the last general");
		Jobs.game.enemiesSeen[23] = 1;
		key(Jobs.RIGHT_SOFT);
		Jobs.check(Jobs.game.state == 12, "back in the camp");
	}
}
