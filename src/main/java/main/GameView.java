package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Renderer;
import unnamed.Viewport;

/**
 * 游戏视图
 */
public final class GameView extends Canvas implements Runnable {
	/** 游戏主 MIDlet引用 */
	GameMIDlet midlet;

	/** 游戏引用 */
	GameState game;

	/** 画笔 */
	static Graphics graphics;

	/** 游戏数据 */
	static Viewport gameState = new Viewport();

	/** 渲染器 */
	Renderer renderer = new Renderer();

	/**
	 * Style 0 is Font.STYLE_PLAIN in MIDP.
	 */
	private Font font = Font.getFont(Font.FACE_MONOSPACE, 0,
			Font.SIZE_SMALL);

	protected boolean paused;

	private boolean active2;

	private Thread thread;

	private long frameStartTime;

	private int charWidth;

	protected int lineHeight;

	private Image hintIcon;

	private Image background2;

	protected int itemHeight = 50;

	/**
	 * Four lines of one verse, kept in this order.
	 */
	private String[] slogans = new String[] { "一马能将万骑冲", "西除东当剿群雄",
			"鏖兵恶战全终者", "惟有常山赵子龙"

	};

	protected int lineSpacing = 50;

	private Image[] soldierImages;

	private Image[] images;

	/**
	 * Rows of four shorts. In the first six rows, each first value is the previous first value
	 * plus the previous third, e.g. 102 + 103 = 205, so the strips sit side by side in one band 17
	 * high.
	 */
	private short[][] buttonRects = { { 0, 0, 102, 17 }, { 102, 0, 103, 17 },
			{ 205, 0, 102, 17 }, { 307, 0, 101, 17 }, { 408, 0, 102, 17 },
			{ 510, 0, 103, 17 }, { 614, 0, 144, 17 } };

	protected byte dialogState;

	String[][] helpTexts = {
			{ "概况:|《三国塔防2》是青石互动开发的新作，玩家操作赵云抵抗曹操大军的进攻。|"
					+ " |场景：从博望坡开始，场景包括新野、长坂坡、赤壁、华容道等耳熟能详的古战场。" },
			{ "| |兵种：随着游戏进程，玩家可以控制多达16种兵种。敌方兵种也多达十几种。| |敌将：BOSS设计体现三国特点，敌将出场多达十几个。" },
			{ "| |玩法：游戏中既有经典的塔防排兵布阵的玩法，也有赵云一骑当千的新奇玩法。| |武器：赵云的左剑、右枪都有必杀技，获得强力武器，可以让必杀技威力大增。" },
			{ "操作方法:|4向左，6向右，2向上，8向下，5键确认。|*键可以使用费体力的子龙出击，消灭一条线上所有敌人。|7键、9键使用玄冰斩和火龙击。|左软键：系统菜单。|右软键：功能菜单。" },
			{ "游戏失败：|每一关，敌兵冲过赵云后方，则失败，失败后进入大营，准备再次挑战。| |游戏胜利：|每一关，消灭所有敌兵和武将，即取得胜利，胜利后会开启下一个关卡。" },
			{ "| |游戏保存: |每过一关，自动保存，即使关机了，下次也可以接着玩。" },
			{ "通关提示:|粮仓建在后方，尽可能多。|赵云体力为零，这一关就不能行动了。|招募新兵种的钱不够，可以反复打之前的关攒钱。|对付敌人投石车、攻城车最好用钢刺、竹刺。" },
			{ "| |敌武将技可以用赵云武将技打断。" } };

	byte helpPage;

	private String[] aboutTexts = { "游戏名称：三国塔防2", "产品开发商:",
			"青石互动（示例）", "工作室", "客服电话：", "000-00000000", "客服邮箱:",
			"support@mail.example" };

	private Image[] buttonImages;

	private Image[] effectImages;

	private Image[] juqingImages;

	private Image[] mapImages;

	private short[][] itemPositions = { { 155, 55, 105, 135 },
			{ 145, 140, 85, 80 }, { 250, 230, 150, 90 } };

	protected String[] menuTitles = new String[] { "赵云的装备和技能",
			"我军兵种的购买和介绍", "敌军兵种和将领介绍", "我军由此处出战迎敌" };

	protected boolean skipRequested;

	protected byte difficulty;

	/**
	 * These are the first two entries of stageTable.
	 */
	protected byte[] mainMenuIds = new byte[] { 7, 5 };

	protected byte[] stageTable = new byte[] { 7, 5, 6, 1 };

	protected byte[] armorMenuIds = new byte[] { 0, 2, 3, 4 };

	protected int frameOffset;

	/**
	 * One row per skill, five entries each. Entry 0 names no weapon, and entries 1 to 4 state
	 * levels one to four in their text.
	 */
	private String[][] skillTexts = {
			{
					"武将技，对任意一片敌人造成冰伤害。",
					"武将技，用&青锋剑#对任意一片敌人造成冰伤害。|一级&玄冰斩#。",
					"武将技，用&孟德剑#对任意一片敌人造成较大冰伤害。|二级&玄冰斩#。",
					"武将技，用&青缸剑#对任意一片敌人造成巨大冰伤害。|三级&玄冰斩#。",
					"武将技，用&倚天剑#对任意一大片敌人造成毁灭冰伤害。|四级&玄冰斩#。" },
			{
					"武将技，对一行所有敌人造成伤害。",
					"武将技，用&亮银枪#发出火龙，对一行所有敌人造成伤害。|一级&火龙击#。",
					"武将技，用&沥泉枪#发出火龙，对一行所有敌人造成较大伤害。|二级&火龙击#。",
					"武将技，用&霸王枪#发出火龙，对两行所有敌人造成巨大伤害。|三级&火龙击#。",
					"武将技，用&火龙枪#发出火龙，对三行所有敌人造成毁灭伤害。|四级&火龙击#。" } };

	protected Image titleImage;

	protected Image background;

	protected Image spriteSheet;

	protected static Image[] battleImages;

	protected static Image[] heroImages;

	protected static Image[] frameImages;

	private Image[] bannerImages;

	protected byte[][][] mapData;

	protected short[][] actorMouth;

	protected short[][][] actorFlames;

	protected Image[] actorImages;

	protected int enemyCount;

	private Image[] equipImages;

	protected int panelScrollY;

	private byte[] equipRows = new byte[] { 12, 13, 14, 15 };

	/**
	 * Each row holds a stage title followed by its story text.
	 */
	private String[][] storyTexts2 = {
			{ "火烧博望坡",
					"公元208年，夏侯惇引兵10万，杀奔新野，途经博望坡，赵云奉命阻截。" },

			{
					"新野之战",
					"火烧博望坡之后，夏侯惇仓惶逃回许昌，曹操大怒，起兵五十万，讨伐新野，继而意欲踏平江南，统一天下。" },
			{ "死斗长坂坡", "赵云掩护刘备大军带着百姓撤走，不光要挡住敌军，还要伺机寻找寻找糜夫人和幼主阿斗。" },
			{
					"火烧赤壁",
					"面对曹操百万大军，诸葛亮过江联合东吴共同对抗曹操，庞统献连环计，黄盖诈降，周瑜用火攻，一场旷世大战拉开帷幕。" } };

	protected int armorCode;

}
