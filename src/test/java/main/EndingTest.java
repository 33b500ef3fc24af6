/*
 * Runs EndingJobs' four scenarios in name order on one game. job11 ends at the main menu and
 * job12a leaves the game in the camp. bandEnds and defeat each start from the camp that the
 * previous test left.
 */
package main;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 11 and 12 (shared/jobs.md), played in order in one game in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {
	@Test
	public void job11BattleMenus() throws Throwable {
		Emulator.play("EndingJobs", "battleMenus");
	}

	@Test
	public void job12aVictory() throws Throwable {
		Emulator.play("EndingJobs", "victory");
	}

	@Test
	public void job12bBandEnds() throws Throwable {
		Emulator.play("EndingJobs", "bandEnds");
	}

	@Test
	public void job12cDefeat() throws Throwable {
		Emulator.play("EndingJobs", "defeat");
	}
}
