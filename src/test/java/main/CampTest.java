/*
 * Runs five CampJobs scenarios through Emulator.play, one per test. They run in name order, job03
 * first, on the one game that Emulator starts for this class. An exception thrown inside a
 * scenario is rethrown as that test's failure.
 */
package main;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 to 7 (shared/jobs.md), each a scenario of CampJobs played in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampTest {
	@Test
	public void job03OpeningStory() throws Throwable {
		Emulator.play("CampJobs", "openingStory");
	}

	@Test
	public void job04Camp() throws Throwable {
		Emulator.play("CampJobs", "camp");
	}

	@Test
	public void job05Equipment() throws Throwable {
		Emulator.play("CampJobs", "equipment");
	}

	@Test
	public void job06Recruiting() throws Throwable {
		Emulator.play("CampJobs", "recruiting");
	}

	@Test
	public void job07EnemyBook() throws Throwable {
		Emulator.play("CampJobs", "enemyBook");
	}
}
