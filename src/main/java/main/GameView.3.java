package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameView extends Canvas implements Runnable {

	// === 图片 === //
	private Image[] images;
	protected String statusText;
	private Image background3;
	
	private int[] COLORS = {
			8016714, 1, 12689553, 1, 8016714, 2, 6977623, 1
	};
	
	/**
	 * Indexed as [category][tier][field]: category 0 is spear, 1 sword and 2 armor, each with four
	 * tiers from basic to top, and field 0 is the name and 1 the description. Every description
	 * puts '|' between the lore and the stats, and each '&' opens a span that a later '#' closes,
	 * so new entries should keep that shape.
	 */
	protected String[][][] equipmentData = {
			{ // 枪
					{ "亮银枪",
							"亮银打造的名枪，光闪闪夺人二目，赵云惯用的武器。|初级武器。一级&火龙击#。" },
					{ "沥泉枪",
							"枪长九尺，金杆金龙头，前端为银舌枪头，后来被岳飞得到。|中级武器。二级&火龙击#。" },
					{ "霸王枪",
							"西楚霸王项羽，精钢黄金混铸而成，金光闪闪，霸气十足。|高级武器。三级&火龙击#。" },
					{ "火龙枪",
							"长约一丈，炼铁红铜所制，枪头为火龙头，枪尖为龙舌。|顶级武器。四级&火龙击#。" }, },
			{ // 剑
					{ "青锋剑",
							"剑身隐隐泛着青光，赵云惯用的宝剑，曾斩杀过无数敌将。|初级武器。一级&玄冰斩#。" },
					{ "孟德剑", "上有金字，铭曰孟德，三尺六寸，曹操于幽谷所得。|中级武器。二级&玄冰斩#。" },
					{ "青釭剑", "曹操的收藏的名剑之一，由背剑官夏侯恩保管。|高级武器。三级&玄冰斩#。" },
					{ "倚天剑", "曹操的收藏的名剑之一，天下至宝，曹操甚爱。|终极武器，四级&玄冰斩#。" } },
			{ // 盔甲
					{ "亮银甲", "赵云贯穿的银色铠甲，配上白袍，冷峻帅气。|初级铠甲。&生命值#增加&500#。" },
					{ "山文字铠",
							"“倒丫”甲片中间凸两边凹，由多片甲片相互扣合成整片甲。|中级铠甲。&生命值#增加&1000#。" },
					{ "玄德铠",
							"刘备斩黄巾英雄首立功时所穿的铠甲。|高级铠甲。&生命值#增加&1500#。" },
					{ "龙鳞铠",
							"传说中用神龙鳞片打造而成的无双之铠。|终级铠甲。&生命值#增加&2000#。" }, }, };
	// 建筑、赵云与敌军的名称和介绍
	protected static String[][] UNITS = {
			// 建筑
			{ "弩手", "攻击力虽普通，但大量配置，仍可以对敌人造成重创。" },
			{ "冰弩手", "箭头带冰的弩，可以对敌人造成冰冻减速。" },
			{ "火弩手", "箭头带火的弩，可以对敌人造成火焰伤害。" },
			{ "长枪兵", "可以一枪挑飞敌兵，但需要较长时间才能再次出招。" },
			{ "诸葛弩", "诸葛亮发明的弩，可以连续发射两支弩箭。" },
			{ "诸葛火弩", "一次发射两支火弩，可对敌人造成火焰伤害。" },
			{ "飞锤兵", "张飞训练的大力士，可以抛射铁锤，砸晕对手。" },
			{ "诸葛连弩", "诸葛亮改进的连弩，可以连发射三支弩箭，威力强大。" },
			{ "粮仓", "兵马未动粮草先行，粮仓可以供给粮食，保证战斗力。" },
			{ "路障", "鹿角丫叉，可以有效阻止敌兵行动。" },
			{ "城墙", "用石头砌成的矮墙，比路障结实很多。" },
			{ "双层粮仓", "可以大量囤积粮食，供养更多士兵。" },
			{ "投石车", "可以投出石块，对成片敌人造成伤害。" },
			{ "冰投石车", "加入冰冻效果的投石车，可以把成片敌人冻住。" },
			{ "火投石车", "投掷火球的投石车，有力利用火焰打击成片敌人。" },

			{ "竹刺", "可以一下破坏敌人车辆，但自己也会损坏。" },
			{ "钢刺", "可以一下破坏敌人车辆，破坏三四辆都没问题。" },
			{ "赵云", "字子龙，常山真定人，初仕公孙瓒，后终生追随刘备。智勇无双，百战百胜，号称“常胜将军”。"
					+ "刘备赞曰：“一身都是胆！”。" },
			{ "刀兵", "曹操手下最普通的士兵。" }, { "旗帜兵", "刀兵小队长，跑得比刀兵快。" },
			{ "木盾兵", "手持木盾，不怕冰冻攻击，但怕火。" }, { "青州兵", "曹操收服的黄巾军，可以跳过路障城墙。" },
			{ "铁盾兵", "手持铁盾，防御力高，不怕火。" },
			{ "藤甲兵", "不惧刀剑冰冻，但火是其致命弱点。" }, { "虎豹骑", "曹操最精锐的部队，很难消灭。" },
			{ "爆破兵", "失意的酒鬼，只要和敌人接触到，就自曝。" },
			{ "风筝兵", "利用风筝偷袭敌人后方的青州兵。" }, { "霹雳车", "刘烨发明的投石车，具有非常大的破坏力。" },
			{ "冲撞车", "郭嘉发明的冲撞车，对敌人城墙是巨大的威胁。" },

			{ "张辽", "原是吕布部将，精通兵法，归降曹操后，履立战功，堪称文武双全。" },
			{ "夏侯惇", "曹操手下的独眼猛将，曾有拔矢啖睛的典故，勇猛异常。" },
			{ "曹仁", "不仅精通阵法，而且武艺高强，随身的护盾让他变得非常难对付。" },
			{ "许褚", "绰号虎痴，力大无穷，任何人都别想单挑胜他，绝技是将青州兵投掷出去。" },
			{ "曹操", "文武双全的奸雄，胯下爪黄飞电，倚天剑在手，问世人谁敢于其争锋。" },
			{ "文聘", "原本为荆州刘表的大将，刘表死后，归顺曹操，奉命带兵在荆州一带攻击刘备。后来做了江夏太守。" },
			{ "吕旷", "与吕翔同是袁绍属下，袁绍去世后，为袁尚守东平，后来投降曹操，并被封为列侯。博望坡一战被赵云一枪刺死。" },
			{ "吕翔", "吕旷的兄弟，初为袁绍部将，袁绍死后追随袁尚，后投降曹操，封列侯。博望坡一战被张飞一矛挑翻。" },
			{ "夏侯恩", "曹操武将，负责保管青钢宝剑，想背着曹操捞点功劳，不想遇到赵云，不仅被夺了宝剑，还被赵云用青钢剑斩了。" },
			{ "晏明", "曹操部将，于长坂坡追刘备军。当时，赵云寻得阿斗，晏明持三尖两刃刀杀来，被赵云一枪挑飞。" },
			{ "曹洪", "字子廉，曹操从弟。荆州之战时，随曹仁出战。赤壁之战逃过一劫，后来屡立战功，被封为骠骑将军。" },
			{ "李典", "字曼成，曹操手下将领。头脑冷静，有长者之风，官至破虏将军，曾经多次献计，三十六岁去世。" },
			{ "于禁", "字文则，曹操称赞他可与古代名将相比。然而在襄樊之战中，于禁在败给关羽后投降，晚节不保。" }, };
	private Image[] backImages;
	private short[][] backMap;
	private short[][][] backSprites;

	private Image backPanel;
	private Image[] arrowImages;

	private Image heroImage;

	private Image bottomBar;

	protected byte gameState2;
	private Image arrowIcon;
	private Image[] buttonImages2;
	private short[][] mapLayerB;

	private short[][][] mapObjects;
	private String message;
	private int mapOffsetX;
	private int mapOffsetY;
	private int boxX;
	private int boxY;
	private int boxHeight;
	private int score;

	/**
	 * Static, so the two key slots are shared by every GameView instance rather than held per
	 * view.
	 */
	private static int[] keyStates = new int[2];

	/**
	 * These and the other static fields below belong to the class, not to one view. A second
	 * GameView would read and overwrite the same counter, phase, dialog state and map size.
	 */
	private static int counter;
	private static int lastLineCount;
	private static byte phase;

	private static String dialogText;
	protected static String[][] dialogLines;
	
	protected static boolean active;
	protected static byte dialogIndex;
	protected static byte choice;
	protected static int mapWidth;
	
	protected static int mapHeight;
	protected static byte menuState;
	private static boolean running;
}
