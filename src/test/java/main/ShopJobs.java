package main;

import unnamed.SlotListener;
import unnamed.World;

/** Job 14: the shop list, its notices, and the billing screen answering unpaid (or, by test code, paid). */
public final class ShopJobs {
	private ShopJobs() {
	}

	static int savedGold() {
		int gold = World.readInt("TBSGS_SMS_N73_DL", 12);
		World.commit();
		return gold;
	}

	/** Job 14: from the camp menu: move, refuse, bill unpaid, back. */
	public static void shopList() throws Exception {
		Jobs.toCamp();
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 26 && Jobs.game.levelEnemies == 0, "shop from the camp menu");
		Jobs.press(DeployJobs.UP);
		Jobs.check(Jobs.game.levelEnemies == 5, "up wraps to the last item");
		Jobs.press(DeployJobs.DOWN);
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 26 && Jobs.game.levelCoins == 2, "全屏秒杀 only in battle");
		Jobs.saveScreen("target/shop-battle-only.png");
		Jobs.press(Jobs.FIRE);
		Jobs.press(DeployJobs.DOWN);
		Jobs.press(DeployJobs.DOWN);
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 27 && DeployJobs.billingScreen() != null, "一万金币 opens the billing screen");
		DeployJobs.pressOnBilling();
		Jobs.check(Jobs.game.state == 26 && Jobs.game.funds == 20 && Jobs.game.activeBuffs[3] == 0, "unpaid: nothing granted");
		Jobs.check(savedGold() == 20, "unpaid: nothing saved");
		Jobs.game.activeBuffs[4] = 1;
		Jobs.press(DeployJobs.DOWN);
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 26 && Jobs.game.levelCoins == 1, "无需冷却 already bought");
		Jobs.press(Jobs.FIRE);
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.check(Jobs.game.state == 13, "right soft returns to the camp menu");
	}

	/** A paid answer (given here by test code only) grants 10000 gold and saves it. */
	public static void paidItemIsGrantedAndSaved() throws Exception {
		Jobs.press(Jobs.FIRE);
		Jobs.press(DeployJobs.DOWN);
		Jobs.press(DeployJobs.DOWN);
		Jobs.press(Jobs.FIRE);
		((SlotListener) Jobs.field(Jobs.game, "renderer").get(Jobs.game)).closeSlot(true);
		Jobs.frame();
		Jobs.check(Jobs.game.state == 26 && Jobs.game.funds == 10020, "10000 gold granted");
		Jobs.check(savedGold() == 10020, "the purchase is saved");
	}

	/** In battle (band 0, level 0) the battle-only 全屏秒杀 goes to billing; back to the battle menu. */
	public static void battleOnlyItemInBattle() throws Exception {
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.press(Jobs.FIRE);
		Jobs.press(Jobs.FIRE);
		Jobs.press(Jobs.FIRE);
		Jobs.runUntilState(10, 30);
		Jobs.frames(150);
		Jobs.press(Jobs.LEFT_SOFT);
		for (int i = 0; i < 10 && Jobs.game.blocked; i++) {
			Jobs.frames(10);
			Jobs.press(Jobs.FIRE);
		}
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.press(Jobs.FIRE);
		Jobs.press(Jobs.FIRE);
		Jobs.check(Jobs.game.state == 27, "全屏秒杀 offered in battle");
		DeployJobs.pressOnBilling();
		Jobs.check(Jobs.game.state == 26 && Jobs.game.funds == 10020, "unpaid: back to the list");
		Jobs.press(Jobs.RIGHT_SOFT);
		Jobs.check(Jobs.game.state == 14, "right soft returns to the battle menu");
	}
}
