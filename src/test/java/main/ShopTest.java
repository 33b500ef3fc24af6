/*
 * Runs ShopJobs' three scenarios in name order on one game. The paid purchase starts from the camp
 * menu where shopList ends, and the battle item goes on from there.
 */
package main;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 14 (shared/jobs.md), played in order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	@Test
	public void job14aShopList() throws Throwable {
		Emulator.play("ShopJobs", "shopList");
	}

	@Test
	public void job14bPaidItemIsGrantedAndSaved() throws Throwable {
		Emulator.play("ShopJobs", "paidItemIsGrantedAndSaved");
	}

	@Test
	public void job14cBattleOnlyItemInBattle() throws Throwable {
		Emulator.play("ShopJobs", "battleOnlyItemInBattle");
	}
}
