/*
 * Runs DeployJobs' three scenarios in name order on one game. job09a starts in the level list that
 * job08 leaves, and job09b goes on from the list that job09a returns to.
 */
package main;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8 and 9 (shared/jobs.md), played in order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeployTest {
	@Test
	public void job08BandAndLevelChoice() throws Throwable {
		Emulator.play("DeployJobs", "bandAndLevelChoice");
	}

	@Test
	public void job09aDeployment() throws Throwable {
		Emulator.play("DeployJobs", "deployment");
	}

	@Test
	public void job09bIntoBattle() throws Throwable {
		Emulator.play("DeployJobs", "intoBattle");
	}
}
