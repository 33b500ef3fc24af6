package main;

import java.lang.reflect.InvocationTargetException;

/**
 * Starts the game once per test JVM in MicroEmulator (headless, record stores in memory) and runs
 * scenarios inside the emulator's class loader, where the game's classes live. Each test class
 * gets a JVM of its own (surefire reuseForks false), so each starts from a fresh game.
 */
final class Emulator {
	private static ClassLoader loader;

	private Emulator() {
	}

	/** Runs the public static method scenario of class main.<scenarios> in the game's loader. */
	static synchronized void play(String scenarios, String scenario) throws Throwable {
		if (loader == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "main.GameMIDlet"});
			Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
			ClassLoader midletLoader = midlet.getClass().getClassLoader();
			Class.forName("main.Jobs", true, midletLoader).getMethod("attach", new Class[] {Object.class}).invoke(null, new Object[] {midlet});
			loader = midletLoader;
		}
		try {
			Class.forName("main." + scenarios, true, loader).getMethod(scenario, new Class[0]).invoke(null, new Object[0]);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
