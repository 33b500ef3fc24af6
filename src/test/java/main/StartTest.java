package main;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2 and 15 (shared/jobs.md) in one game: the pause test goes on from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@Test
	public void job02MainMenu() throws Throwable {
		Emulator.play("StartJobs", "mainMenu");
	}

	@Test
	public void job15PauseAndExit() throws Throwable {
		Emulator.play("StartJobs", "pauseAndExit");
	}
}
