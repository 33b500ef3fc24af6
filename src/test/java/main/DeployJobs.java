/*
 * Walks the band and level menus, the deployment screen and the way into battle by key presses and
 * frames, checking the game's state numbers after each step. The three scenarios share one game
 * and hand it on. bandAndLevelChoice ends in the level list (state 16) with level 4 selected,
 * deployment enters level 3 and returns to that list, and intoBattle presses FIRE there. Levels
 * are opened by writing levelStatus directly rather than by winning them.
 */
package main;

/**
 * Jobs 8 and 9: the band and level choice with the full-version gate, the deployment screen and
 * the way into battle (load script 2, the pre-battle story). Run in order on one game.
 */
public final class DeployJobs {
	/**
	 * Key codes for up and down as the view's keyPressed takes them; ShopJobs uses these too.
	 */
	static final int UP = -1;
	static final int DOWN = -2;

	private DeployJobs() {
	}

	/** The billing screen the game opened (SaveManager.slotForm). */
	static Object billingScreen() throws Exception {
		// The billing form sits in private fields, the game's renderer and then its slotForm, so
		// both are read by reflection.
		Object manager = Jobs.field(Jobs.game, "renderer").get(Jobs.game);
		return Jobs.field(manager, "slotForm").get(manager);
	}

	/** A key on the billing stand-in, which answers unpaid; then one frame. */
	static void pressOnBilling() throws Exception {
		Object screen = billingScreen();
		// keyPressed is looked up on the form's own class and made accessible; 53 is
		// Canvas.KEY_NUM5, the 5 key.
		java.lang.reflect.Method key = screen.getClass().getDeclaredMethod("keyPressed", new Class[] {int.class});
		key.setAccessible(true);
		key.invoke(screen, new Object[] {new Integer(53)});
		Jobs.frame();
	}

	/** Job 8: bands, levels, the locked notices, and the full-version gate staying shut. */
	public static void bandAndLevelChoice() throws Exception {
		Jobs.toCamp();
		Jobs.check(Jobs.game.cityTypes[Jobs.game.cityIndex] == 11, "camp cursor on the exit");
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 15 && BattleScreen.campaignStage == 0, "band choice on band 0");
		Jobs.press(DOWN);
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 15 && Jobs.game.bandSubState == 1, "band 1 locked notice");
		Jobs.saveScreen("target/deploy-band-locked.png");
		Jobs.press(Jobs.FIRE);
		Jobs.press(UP);
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 16 && BattleScreen.campaignSub == 0, "level list of band 0");
		Jobs.press(DOWN);
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.slotSubState == 1, "level 1 locked notice");
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.check(Jobs.game.slotSubState == 0, "notice closed");
		// With level 4 open, FIRE on it goes to the full-version gate instead of a locked notice.
		// From level 1 the three DOWN presses reach it: 1, 2, 3, 4.
		Jobs.game.levelStatus[4] = 1;
		Jobs.press(DOWN);
		Jobs.press(DOWN);
		Jobs.press(DOWN);
		Jobs.frames(3);
		Jobs.saveScreen("target/deploy-level-4.png");
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 27 && billingScreen() != null, "level 4 asks for the full version");
		pressOnBilling();
		Jobs.check(Jobs.game.state == 16 && Jobs.game.activeBuffs[0] == 0, "unpaid: back to the list, still locked");
		// A second FIRE on level 4 shows that the unpaid answer left it gated.
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 27, "the gate stays in force");
		pressOnBilling();
		Jobs.check(Jobs.game.state == 16, "back to the level list");
	}

	/** Job 9: the deployment screen of level 3 (band 0), its moves, enemies and questions. */
	public static void deployment() throws Exception {
		// Level 3 is opened the same way, and UP from level 4 selects it.
		Jobs.game.levelStatus[3] = 1;
		Jobs.press(UP);
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 17 && Jobs.game.deployGrid[0][0] == 8 && Jobs.game.deployGrid[2][0] == 0, "units placed in menu order");
		// Presses FIRE, with three frames between, while dragState is 4. It stops after at most 10
		// rounds so it cannot hang, and the check below fails if the state never changes.
		for (int i = 0; i < 10 && Jobs.game.dragState == 4; i++) {
			Jobs.press(Jobs.FIRE);
			Jobs.frames(3);
		}
		Jobs.press(UP);
		Jobs.press(UP);
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.dragState == 3 && Jobs.game.deployGrid[0][0] == -1, "granary slides back to the list");
		Jobs.frames(2);
		Jobs.saveScreen("target/deploy-slide.png");
		// Allows at most 40 frames for the slide to leave dragState 3.
		for (int i = 0; i < 40 && Jobs.game.dragState == 3; i++) {
			Jobs.frame();
		}
		Jobs.check(Jobs.game.dragState == 1 && Jobs.game.cellFlags[2][1] == 1, "granary back in the list");
		// The star key, given as its character code, opens the enemy view.
		Jobs.press('*');
		Jobs.check(Jobs.game.state == 18 && Jobs.game.enemySoldiers[0][0] == 18, "the level's enemies");
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.press(Jobs.LEFT_SOFT);
		Jobs.frames(3);
		Jobs.saveScreen("target/deploy-no-granary.png");
		Jobs.check(Jobs.game.dragState == 2 && Jobs.game.noGranary == 1, "asks to fight without a granary");
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.check(Jobs.game.dragState == 1, "question cancelled");
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.check(Jobs.game.state == 16, "right soft goes back to the levels");
	}

	/** Into battle: level 3 with the pre-battle story, then back, then level 0's fixed line-up. */
	public static void intoBattle() throws Exception {
		Jobs.press(Jobs.FIRE);
		for (int i = 0; i < 10 && Jobs.game.dragState == 4; i++) {
			Jobs.press(Jobs.FIRE);
			Jobs.frames(3);
		}
		Jobs.press(Jobs.LEFT_SOFT);
		Jobs.check(Jobs.game.noGranary == 0, "asks 是否出战");
		Jobs.press(Jobs.LEFT_SOFT);
		// loadScript is a private byte field, so it is read by reflection.
		Jobs.check(Jobs.game.state == 3 && Jobs.field(Jobs.game, "loadScript").getByte(Jobs.game) == 2, "battle loads");
		Jobs.runUntilState(25, 30);
		Jobs.frames(20);
		Jobs.press(Jobs.FIRE);
		Jobs.frames(3);
		Jobs.press(Jobs.FIRE);
		Jobs.runUntilState(10, 200);
		Jobs.check(BattleScreen.battleState == 0, "battle opens with the intro");
		Jobs.frames(150);
		// Right soft after the intro returns to the camp (state 12).
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.runUntilState(12, 60);
		Jobs.campReady();
		Jobs.press(UP);
		Jobs.press(UP);
		Jobs.press(UP);
		Jobs.press(Jobs.FIRE);
		Jobs.press(Jobs.FIRE);
		for (int i = 0; i < 5; i++) {
			Jobs.press(UP);
		}
		Jobs.press(Jobs.FIRE);
		// Level 0 goes straight to loading with a fixed grid: the first cell is 0 and the second
		// row is empty.
		Jobs.check(Jobs.game.state == 3 && Jobs.game.deployGrid[0][0] == 0 && Jobs.game.deployGrid[1][0] == -1, "level 0 skips the deployment");
		Jobs.runUntilState(10, 30);
		Jobs.check(BattleScreen.battleState == 0, "fixed line-up battle opens");
	}
}
