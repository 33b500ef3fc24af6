/*
 * Each test hands a job class and method name to Emulator.play. NAME_ASCENDING sorting makes JUnit
 * run the tests in the order of their method names, so each scenario starts from the game state
 * the one before it left.
 */
package main;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 10, the battle: the scenarios of BattleJobs, in order on one game in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	@Test
	public void battle01Opening() throws Throwable {
		Emulator.play("BattleJobs", "opening");
	}

	@Test
	public void battle02PlacedUnitKillsEnemy() throws Throwable {
		Emulator.play("BattleJobs", "placedUnitKillsEnemy");
	}

	@Test
	public void battle03PlacementRules() throws Throwable {
		Emulator.play("BattleJobs", "placementRules");
	}

	@Test
	public void battle04DropAddsGold() throws Throwable {
		Emulator.play("BattleJobs", "dropAddsGold");
	}

	@Test
	public void battle05SkillsDamageTheirArea() throws Throwable {
		Emulator.play("BattleJobs", "skillsDamageTheirArea");
	}

	@Test
	public void battle06HeroWithdraws() throws Throwable {
		Emulator.play("BattleJobs", "heroWithdraws");
	}

	@Test
	public void battle07LastEnemyWins() throws Throwable {
		Emulator.play("BattleJobs", "lastEnemyWins");
	}

	/**
	 * No battle08 exists, so the string sort goes straight from battle07 to battle09.
	 */
	@Test
	public void battle09FireAttack() throws Throwable {
		Emulator.play("BattleJobs", "fireAttack");
	}

	/**
	 * The two-digit numbers keep string order equal to numeric order: battle10 follows battle09
	 * because '0' sorts before '1'.
	 */
	@Test
	public void battle10EquipmentDrop() throws Throwable {
		Emulator.play("BattleJobs", "equipmentDrop");
	}

	@Test
	public void battle11PreBattleStory() throws Throwable {
		Emulator.play("BattleJobs", "preBattleStory");
	}
}
