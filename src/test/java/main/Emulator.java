package main;

import java.lang.reflect.InvocationTargetException;

/**
 * Starts the game once in MicroEmulator (headless, record stores in memory) and runs the
 * scenarios of {@code Jobs} inside the emulator's class loader, where the game's classes live.
 */
final class Emulator {
	private static Class jobs;

	private Emulator() {
	}

	static synchronized void play(String scenario) throws Throwable {
		if (jobs == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "main.GameMIDlet"});
			Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
			Class loaded = Class.forName("main.Jobs", true, midlet.getClass().getClassLoader());
			loaded.getMethod("attach", new Class[] {Object.class}).invoke(null, new Object[] {midlet});
			jobs = loaded;
		}
		try {
			jobs.getMethod(scenario, new Class[0]).invoke(null, new Object[0]);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
