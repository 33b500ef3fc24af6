package main;

import unnamed.SaveData;
import unnamed.World;

/** Job 13: saving on the way into the camp, continue, and a new game over a save. */
public final class SaveJobs {
	private SaveJobs() {
	}

	/** The game started again: a new BattleScreen runs the start-up up to the main menu. */
	static void restart() throws Exception {
		Jobs.view.game = new BattleScreen(Jobs.view, GameView.sharedViewport);
		Jobs.game = Jobs.view.game;
		Jobs.startReachesMainMenu();
	}

	/** New game, story, camp; gold changed; a battle declined saves on the way back; continue. */
	public static void saveAndContinue() throws Exception {
		Jobs.startReachesMainMenu();
		Jobs.check(Jobs.game.startMenuRow == 0, "a fresh store is no save");
		Jobs.press(Jobs.FIRE);
		Jobs.runUntilState(23, 60);
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.campReady();
		Jobs.game.funds = 4321;
		Jobs.game.levelStatus[1] = 1;
		Jobs.press(Jobs.FIRE); // 出战
		Jobs.press(Jobs.FIRE); // band 1
		Jobs.press(Jobs.FIRE); // level 1
		Jobs.runUntilState(10, 100);
		Jobs.frames(100);
		Jobs.press(Jobs.RIGHT_SOFT); // 是否迎敌？ no: back to the camp
		Jobs.campReady();
		restart();
		Jobs.check(Jobs.game.startMenuRow == 1 && Jobs.game.startMenuIndex == 1, "continue shown");
		Jobs.check(Jobs.game.funds == 4321 && Jobs.game.levelStatus[1] == 1, "progress read back");
		Jobs.press(Jobs.FIRE);
		Jobs.campReady();
		Jobs.check(Jobs.game.funds == 4321, "continue brings the camp back");
	}

	/** From the camp to the main menu; new game asks, then starts from nothing and saves that. */
	public static void newGameOverSave() throws Exception {
		Jobs.press(Jobs.LEFT_SOFT);
		Jobs.press(-1); // up: the system menu's last row, main menu
		Jobs.press(Jobs.FIRE);
		Jobs.runUntilState(6, 100);
		Jobs.press(StartJobs.LEFT); // from continue to new game
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.view.newGamePrompt == 1 && Jobs.game.state == 6, "asks first");
		Jobs.saveScreen("target/new-game-asks.png");
		Jobs.press(Jobs.LEFT_SOFT);
		Jobs.runUntilState(23, 60);
		Jobs.check(Jobs.game.funds == 20 && Jobs.game.levelStatus[1] == 0, "progress cleared");
		Jobs.check(World.readInt("TBSGS_SMS_N73_DL", 12) == 20 && World.readBytes(3)[1] == 0, "the cleared progress saved");
		World.commit();
	}

	/** SaveManager's billing record: an empty store gives null; a saved record reads back the same. */
	public static void billingRecord() {
		Jobs.check(SaveManager.loadRecord("198", "001", "010", "108", 7) == null, "empty store gives null");
		SaveData data = new SaveData();
		data.setCode(3);
		data.setScore(5);
		data.setName("n");
		data.setDate("d");
		data.setNote("o");
		data.setLevel(6);
		data.setTitle("t");
		data.setSubtitle("s");
		data.setCleared(true);
		data.setTime(8);
		data.setTimestamp(9L);
		SaveManager.saveRecord(data, "198", "001", "010", "108", 7);
		SaveData read = SaveManager.loadRecord("198", "001", "010", "108", 7);
		Jobs.check(read.getCode() == 3 && read.getScore() == 5 && "n".equals(read.getName()) && "d".equals(read.getDate())
				&& "o".equals(read.getNote()) && read.getLevel() == 6 && "t".equals(read.getTitle())
				&& "s".equals(read.getSubtitle()) && read.isCleared() && read.getTime() == 8 && read.getTimestamp() == 9L,
				"the same record read back");
	}
}
