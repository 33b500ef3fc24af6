package main;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 13 (shared/jobs.md) in one game: the new-game test goes on from the continued camp. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	@Test
	public void job13aSaveAndContinue() throws Throwable {
		Emulator.play("SaveJobs", "saveAndContinue");
	}

	@Test
	public void job13bNewGameOverSave() throws Throwable {
		Emulator.play("SaveJobs", "newGameOverSave");
	}

	@Test
	public void job13cBillingRecord() throws Throwable {
		Emulator.play("SaveJobs", "billingRecord");
	}
}
