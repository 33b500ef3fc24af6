package main;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job (shared/jobs.md), each a scenario of Jobs played in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	@Test
	public void job01StartReachesMainMenu() throws Throwable {
		Emulator.play("Jobs", "startReachesMainMenu");
	}
}
