package main;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Input;

/**
 * The player's jobs, run inside the emulator's class loader. attach() takes the running game
 * over from its own thread, so that each frame (update, tick, paint, as GameView.run does it)
 * is stepped here and an exception fails the test.
 */
public final class Jobs {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int FIRE = -5;

	static GameMIDlet midlet;
	static GameView view;
	static BattleScreen game;
	static Image shown = Image.createImage(240, 320);
	static Graphics screen = shown.getGraphics();

	private Jobs() {
	}

	public static void attach(Object running) throws Exception {
		midlet = (GameMIDlet) running;
		view = (GameView) Display.getDisplay(midlet).getCurrent();
		game = view.game;
		field(view, "stopRequested").setBoolean(view, true);
		((Thread) field(view, "thread").get(view)).join(5000);
		view.paused = false;
	}

	static Field field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static void check(boolean condition, String what) {
		if (!condition) {
			throw new AssertionError(what + " (state " + game.state + ", battleState " + BattleScreen.battleState + ")");
		}
	}

	/** One pass of the game loop. */
	static void frame() {
		game.update();
		if (!view.paused) {
			game.tick();
			BattleScreen.advanceTickCounter();
		}
		view.paint(screen);
	}

	/** Writes the last painted frame to a PNG file, for a person to look at while debugging. */
	static void saveScreen(String path) throws Exception {
		int[] rgb = new int[240 * 320];
		shown.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
		out.setRGB(0, 0, 240, 320, rgb, 0, 240);
		javax.imageio.ImageIO.write(out, "png", new java.io.File(path));
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	static void press(int keyCode) {
		view.keyPressed(keyCode);
		frame();
		view.keyReleased(keyCode);
	}

	/** From the start, the main menu or the story: a new game into the camp, its messages read. */
	static void toCamp() {
		if (game.state < 6) {
			runUntilState(2, 60);
			press(RIGHT_SOFT);
			runUntilState(5, 100);
			press(FIRE);
		}
		if (game.state == 6) {
			press(FIRE);
		}
		for (int i = 0; i < 400 && game.state != 12; i++) {
			if (game.state == 23) {
				press(RIGHT_SOFT);
				press(FIRE);
			} else {
				frame();
			}
		}
		campReady();
	}

	/** Waits in the camp until it takes keys, paging its one-time messages with 5. */
	static void campReady() {
		runUntilState(12, 300);
		for (int i = 0; i < 100 && view.transitioning; i++) {
			frame();
		}
		for (int i = 0; i < 100; i++) {
			frame();
			if (game.cityMode == 0) {
				break;
			}
			press(FIRE);
		}
		check(game.cityMode == 0 && !view.transitioning, "camp takes keys");
	}

	static void runUntilState(int state, int maxFrames) {
		for (int i = 0; i < maxFrames && game.state != state; i++) {
			frame();
		}
		check(game.state == state, "state " + state + " reached");
	}

	/** Job 1: logos, the sound question, loading with a tip, the title, the main menu. */
	public static void startReachesMainMenu() throws Exception {
		runUntilState(2, 60);
		press(LEFT_SOFT);
		check(game.soundManager.musicLevel == 4, "sound on");
		check(game.state == 3 && view.loadingTip != null, "loading screen with a tip");
		runUntilState(5, 60);
		press(FIRE);
		check(game.state == 6, "main menu");
		saveScreen("target/main-menu.png");
	}
}
