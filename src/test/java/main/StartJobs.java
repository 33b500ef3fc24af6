/*
 * Plays the main menu's sound, help, about and exit rows, then the pause paths, on one game
 * through key presses and frames only. pauseAndExit starts where mainMenu leaves off: in the main
 * menu with stopRequested set, which it clears first.
 */
package main;

/** Jobs 2 and 15: the main menu, pause and exit, played through keys and frames. */
public final class StartJobs {
	/**
	 * Key codes for left and right as the view's keyPressed takes them; SaveJobs uses LEFT as
	 * well.
	 */
	static final int LEFT = -3;
	static final int RIGHT = -4;

	private StartJobs() {
	}

	/** Job 2 without a save: sound on/off, help's 8 pages, about, exit ends the loop. */
	public static void mainMenu() throws Exception {
		Jobs.startReachesMainMenu();
		BattleScreen game = Jobs.game;
		Jobs.check(game.startMenuRow == 0, "no continue without a save");
		Jobs.press(RIGHT);
		Jobs.press(Jobs.FIRE);
		Jobs.check(game.state == 9, "sound page");
		Jobs.press(Jobs.FIRE);
		Jobs.check(game.soundManager.musicLevel == 0 && game.soundManager.player == null, "sound off");
		Jobs.press(Jobs.FIRE);
		Jobs.check(game.soundManager.musicLevel == 4, "sound on");
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.press(RIGHT);
		Jobs.press(Jobs.FIRE);
		Jobs.check(game.state == 7 && Jobs.view.helpPage == 0, "help");
		// Left from page 1 wraps around to the last page, index 7.
		Jobs.press(LEFT);
		Jobs.check(Jobs.view.helpPage == 7, "help page 8 of 8");
		Jobs.saveScreen("target/help-8.png");
		Jobs.press(RIGHT);
		Jobs.check(Jobs.view.helpPage == 0, "back to page 1");
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.press(RIGHT);
		Jobs.press(Jobs.FIRE);
		Jobs.check(game.state == 8, "about");
		Jobs.saveScreen("target/about.png");
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.check(game.state == 6, "back in the main menu");
		Jobs.press(RIGHT);
		Jobs.press(Jobs.FIRE);
		// The test steps the loop itself, so the exit row is shown to work by the stopRequested
		// flag it sets.
		Jobs.check(Jobs.field(Jobs.view, "stopRequested").getBoolean(Jobs.view), "exit stops the loop");
		Jobs.view.run();
	}

	/** Job 15, from the main menu: pauseApp and hideNotify pause the game, show 暂停; right soft resumes. */
	public static void pauseAndExit() throws Exception {
		// Clearing the flag left by mainMenu makes the final check prove that destroyApp sets it
		// again.
		Jobs.field(Jobs.view, "stopRequested").setBoolean(Jobs.view, false);
		Jobs.check(Jobs.game.state == 6, "main menu");
		Jobs.midlet.pauseApp();
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.view.paused && Jobs.game.state == 6, "paused: keys do not reach the menu");
		Jobs.saveScreen("target/paused.png");
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.check(!Jobs.view.paused, "right soft resumes");
		Jobs.view.hideNotify();
		Jobs.frame();
		Jobs.check(Jobs.view.paused, "hidden: paused");
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.check(!Jobs.view.paused, "resumed");
		Jobs.midlet.destroyApp(true);
		Jobs.check(Jobs.field(Jobs.view, "stopRequested").getBoolean(Jobs.view), "destroyApp stops the loop");
	}
}
