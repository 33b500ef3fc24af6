/*
 * Drives and draws the whole game on a 240x320 MIDP canvas. A thread started in the constructor
 * loops over BattleScreen update and tick, then repaint and serviceRepaints, and sleeps so that a
 * frame lasts at least 100 ms. Each paint stores its Graphics in the static graphics field, links
 * the shared Renderer and Viewport, and passes game.state to drawState, which picks the screen:
 * logos and menus, camp, equipment, recruit and deploy panels, or the battle scene built by
 * paintScene, drawBattleOverlay, drawPanel and drawCursorOverlay. Image groups are loaded and
 * dropped by paired methods guarded by null tests. Dialog text lives in static fields: showDialog
 * and advanceMessage step through lines and pages, while drawRevealText draws the page and sets
 * the phase they act on.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Collision;
import unnamed.Input;
import unnamed.Renderer;
import unnamed.Viewport;

/**
 * 游戏视图
 */
/**
 * 游戏界面.
 */
/**
 * Battle view that draws the board, overlays, digits and interface pieces through the shared
 * static graphics and viewport.
 */
/**
 * The tables bossEncounters, dialogues and defeatLines each hold 13 entries, levels 0 to 12, and
 * share that level index. A level added to one must be added to all of them. String.valueOf keeps
 * each speaker number as text so that number and content fit in one String[].
 */
public final class GameView extends Canvas implements Runnable {
	/** 游戏主 MIDlet引用 */
	/**
	 * 父类MIDlet的引用.
	 */
	GameMIDlet midlet;

	/** 游戏引用 */
	/**
	 * 游戏进程处理模块的引用.
	 */
	BattleScreen game;

	/** 画笔 */
	/**
	 * 画笔.
	 */
	static Graphics graphics;

	/** 游戏数据 */
	/**
	 * 屏幕状态.
	 */
	static Viewport sharedViewport = new Viewport();

	/** 渲染器 */
	Renderer renderer = new Renderer();

	/**
	 * Monospace face, plain style, small size.
	 */
    /**
     * The MIDP constants select a monospace, plain, small font.
     */
    /**
     * Monospace small font. Layout math uses the charWidth field, while drawRevealText measures
     * each glyph with this font.
     */
    private Font font = Font.getFont(32, 0, 8);

	/**
	 * Set by hideNotify and read by run and paint. While it is true, run still calls game.update
	 * each frame but skips tick and advanceTickCounter, and paint draws the pause box over the
	 * state. No code in this class sets it back to false.
	 */
	protected boolean paused;

	/**
	 * Written only by stop. The loop tests it once per pass, so the frame in progress finishes
	 * before the sound is cleared and the MIDlet is destroyed.
	 */
	private boolean stopRequested;

	/**
	 * Runs this object's run method; it is created in the constructor and started at the
	 * constructor's end.
	 */
	private Thread thread;

    /**
     * Holds the time a frame began, then is overwritten with how long the frame took, which
     * decides how long run sleeps.
     */
    private long frameStartTime;

	/**
	 * Width of one CJK glyph, measured on the first paint. The layout helpers treat every
	 * character as this wide when they work out how many characters fit on a line.
	 */
	private int charWidth;

	/**
	 * Font height. Most text helpers space lines by lineHeight + 2, drawRevealText by lineHeight +
	 * 4, and drawWrappedText and drawAbout by lineHeight alone.
	 */
	protected int lineHeight;

	/**
	 * Background for states 23 and 25. loadStoryImages loads it and releaseStoryBackgrounds drops
	 * it.
	 */
	private Image storyBackground;

	/**
	 * Background of the chapter intro drawn by drawStory, loaded by loadInfoBackground1.
	 */
	private Image chapterBackground;

	/**
	 * Pixel height of the state 25 text, lines * (lineHeight + 2). The 50 is only the value seen
	 * before state 25 first draws.
	 */
	protected int storyTextHeight = 50;

	/**
	 * Four centred lines that drawStory shows in place of a chapter text once game.selectedIndex
	 * is past the last stage.
	 */
	private String[] slogans = new String[] { "一马能将万骑冲", "西除东当剿群雄",
			"鏖兵恶战全终者", "惟有常山赵子龙"

	};

	/**
	 * Pixel height of the text drawStory shows, recomputed each frame for a stage text or for the
	 * slogans. It is 50 until the first draw.
	 */
	protected int chapterTextHeight = 50;

	/**
	 * Index 0 is the full-screen menu background used by states 4 to 6. Index 1 is the strip of
	 * button labels cut up by buttonRects.
	 */
	private Image[] menuImages;

	// === 图片 === //
	private Image[] images;

    /**
     * Each row is {x, y, width, height} of one label inside menuImages[1]. It is used to clip a
     * single label out of that strip.
     */
	private short[][] buttonRects = { { 0, 0, 102, 17 }, { 102, 0, 103, 17 },
			{ 205, 0, 102, 17 }, { 307, 0, 101, 17 }, { 408, 0, 102, 17 },
			{ 510, 0, 103, 17 }, { 614, 0, 144, 17 } };

	/**
	 * When 1, states 5 and 6 also draw the box asking whether to start a new game, with yes at the
	 * lower left and no at the lower right.
	 */
	protected byte newGamePrompt;

	/**
	 * One help page per row, shown one at a time by state 7 through drawMarkedText. A '|' starts a
	 * new line, so a lone ' ' between two '|' gives a blank line. The page count drawn at the
	 * bottom is helpTexts.length.
	 */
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

	/**
	 * Row of helpTexts shown by state 7. It must stay within 0 to helpTexts.length - 1.
	 */
	byte helpPage;

	/**
	 * drawAbout draws these one entry per line, starting at y 32.
	 */
	private String[] aboutTexts = { "游戏名称：三国塔防2", "产品开发商:",
			"青石互动（示例）", "工作室", "客服电话：", "000-00000000", "客服邮箱:",
			"support@mail.example" };

	/**
	 * Two logos: index 0 for state 0 and index 1 for state 1, each centred on a white screen.
	 */
	private Image[] logoImages;

	/**
	 * Index 0 is the camp background drawn at the origin. Index 1 is the marker drawn under the
	 * selected spot, with a small bob.
	 */
	private Image[] campImages;

	/**
	 * Frames cycled at camp spot 3, advancing every two ticks through frameCount / 2 % length.
	 */
	private Image[] juqingImages;

	/**
	 * Three spot icons. drawCamp uses 0 for cityTypes value 8, 1 for value 9 and 2 for any other
	 * value.
	 */
	private Image[] campSpotIcons;

	/**
	 * Read as [coordinate][spot], not [spot][coordinate]. Row 0 holds each spot's x, row 1 the y
	 * that the selected label and badges hang from, and row 2 the y of the spot's icon. Each row
	 * has four columns, so spots run 0 to 3 and game.cityTypes must not be longer than four.
	 */
	private short[][] campSpotPositions = { { 155, 55, 105, 135 },
			{ 145, 140, 85, 80 }, { 250, 230, 150, 90 } };

	protected String[] campSpotHints = new String[] { "赵云的装备和技能",
			"我军兵种的购买和介绍", "敌军兵种和将领介绍", "我军由此处出战迎敌" };

	/**
	 * While true, the screens that support it draw drawTransition with transitionFrame in place of
	 * their key prompts.
	 */
	protected boolean transitioning;

	/**
	 * Step passed to drawTransition. A step outside the chosen transitionTiles row draws nothing.
	 */
	protected byte transitionFrame;

	/**
	 * These are the first two entries of battleMenuIds.
	 */
	protected byte[] campMenuIds = new byte[] { 7, 5 };

	/**
	 * Word sprite ids painted by drawBattleMenu, one row every 40 px from y 70.
	 * game.battleMenuIndex picks the row that uses the highlighted frame and word.
	 */
	protected byte[] battleMenuIds = new byte[] { 7, 5, 6, 1 };

	/**
	 * Word sprite ids for the system menu, laid out like battleMenuIds and selected by
	 * game.systemMenuIndex.
	 */
	protected byte[] systemMenuIds = new byte[] { 0, 2, 3, 4 };

	/**
	 * Scroll offset of the text box under the hero card, shared by state 19 and drawEquipment. The
	 * text is drawn at y 276 - characterScroll.
	 */
	protected int characterScroll;

	/**
	 * Row [0] holds the ice skill texts and row [1] the fire skill texts. drawEquipment indexes
	 * them by the equipped sword or gun id + 1, so id -1 (nothing equipped) reads the first,
	 * weaponless entry and ids 0 to 3 read the four tiers.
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

	protected static Image[] speechBubbles;

	protected static Image[] idleSpeech;

	protected static Image[] hurtSpeech;

	/**
	 * Four spear images. loadHeroActor copies one of them into actorImages[1], chosen by the
	 * equipped gun id.
	 */
	private Image[] spearImages;

	/**
	 * Actions of the hero actor; [action][step][0] is a frame index into actorFrames.
	 * drawCharacter plays action 0 at actorStep.
	 */
	protected byte[][][] actorActions;

	protected short[][] actorModules;

	/**
	 * Frame parts of the hero actor. drawCharacter reads part 1 for the shadow width. drawSprites
	 * with useOffset true starts at part 2, so parts 0 and 1 are never drawn as pieces.
	 */
	protected short[][][] actorFrames;

	/**
	 * 人物图片数据.
	 */
	protected Image[] actorImages;

	/**
	 * Step into actorActions[0] shown by drawCharacter. It is not advanced in this class.
	 */
	protected int actorStep;

	// "装备"所需要的图片数据
	private Image[] equipImages;

	/**
	 * Scroll offset of the enemy book text in state 22, used like characterScroll but for a 95 px
	 * box.
	 */
	protected int panelScrollY;

	/**
	 * These word ids title the four stages. Their count sets how many stages are drawn, so
	 * bandStatus needs at least that many entries.
	 */
	private byte[] chapterWordIds = new byte[] { 12, 13, 14, 15 };

	/**
	 * Each row is {title, opening text} for one stage. drawStory shows the text and names the
	 * title in its unlock box, and drawChapterPanel shows the text of BattleScreen.campaignStage.
	 * There are four rows, one per chapterWordIds entry.
	 */
	private String[][] chapterTexts = {
			{ "火烧博望坡",
					"公元208年，夏侯惇引兵10万，杀奔新野，途经博望坡，赵云奉命阻截。" },

			{
					"新野之战",
					"火烧博望坡之后，夏侯惇仓惶逃回许昌，曹操大怒，起兵五十万，讨伐新野，继而意欲踏平江南，统一天下。" },
			{ "死斗长坂坡", "赵云掩护刘备大军带着百姓撤走，不光要挡住敌军，还要伺机寻找寻找糜夫人和幼主阿斗。" },
			{
					"火烧赤壁",
					"面对曹操百万大军，诸葛亮过江联合东吴共同对抗曹操，庞统献连环计，黄盖诈降，周瑜用火攻，一场旷世大战拉开帷幕。" } };
   /**
    * Indexed [stage][level] = {level name, level description}, with 8, 7, 8 and 6 levels per
    * stage. drawStageListPanel lists the names and scrolls the description, and drawEnemyList
    * titles its page with the current level's name.
    */
   private String[][][] storyTexts = new String[][][]{{{"安林遇敌一", "赵云在博望坡左侧的安林埋伏，截击夏侯惇的侦查部队。"}, {"安林遇敌二", "赵云在博望坡左侧的安林埋伏，截击夏侯惇的侦查部队。"}, {"安林遇敌三", "赵云在博望坡左侧的安林埋伏，截击夏侯惇的侦查部队。"}, {"豫山伏击一", "赵云奉命在博望坡右侧的豫山伏击夏侯惇，消灭他们，尽量多造粮仓，十个左右，才能保证足够兵力。"}, {"豫山伏击二", "荆州大将文聘，暗通曹操，助阵夏侯惇，他一身藤甲不惧刀剑冰冻，但火是其致命弱点。"}, {"博望坡一", "夏侯惇的一队人马杀进博望坡，消灭他们别让他们回去报信。"}, {"博望坡二", "夏侯惇先锋吕旷、吕翔杀到博望坡，二人乃袁绍降将，立功心切。"}, {"火烧博望坡", "赵云将夏侯惇大军引入伏击圈，准备用火攻重创曹军，并在后路堵截撤退的夏侯惇大军。"}}, {{"城外诱敌", "此关无粮仓，目的是诱敌，现有的粮食多，要充分用好。用赵云的技能消灭敌人，虽是一场硬仗，但不要着急，等敌人距离近了再用武将技。"}, {"城下阻击", "曹操大军探路的是李典，智勇双全，又有青州兵护卫，诱敌进入新野，军师自有妙计。"}, {"新野巷战", "赵云已经成功将李典和万夫不当的虎痴许褚诱入新野，消灭他们的先头部队，就会有更多的敌兵杀进来，到时候就可以发动火攻了。"}, {"火烧新野", "先锋许褚引兵杀进新野，没想到竟然满城都是干柴，正在疑惑中，遭遇赵云的部队。"}, {"水淹白河", "关羽在白河上游用布袋遏住河水，见新野火起，下游人喊马嘶，正是曹仁前来接应许褚，下令擎起布袋，水淹曹军。剩下的事就交给赵云了。"}, {"小心炸弹", "听说许褚战败被围，曹仁派于禁带领爆破兵支援，别让他们炸开缺口。"}, {"新野决战", "曹仁与许褚残部合并一处，与赵云在新野展开决战，曹仁实力不可小觑。"}}, {{"初战长坂", "赵云单枪匹马杀入敌阵，一边收集失散的部队，一边寻找幼主阿斗。"}, {"晴空霹雳", "曹操派出了霹雳车，破坏力惊人，小心应对才是上策。"}, {"穷追不舍", "赵云在长坂坡首次遭遇武将猛烈追击，敌将到底何方神圣？"}, {"炸弹兵来袭", "听说许褚战败被围，曹仁派来爆破兵支援，别让他们炸开缺口。"}, {"绝世好剑", "前方曹操小将截击，身背后明光闪闪不知背了何种宝物。"}, {"车阵", "遭遇曹操的攻城机械部队，多用竹刺、钢刺防守吧！"}, {"痛快杀敌", "一大队乌合之众来袭，为首的是曹仁之弟曹洪，痛快地解决他们！"}, {"扼守当阳桥", "在当阳桥畔，张飞已然撤走，赵云需要利用有限的兵力再阻挡一下张辽大军和传说中的虎豹骑。"}}, {{"三江口头阵", "孙刘联军与曹操百万大军会兵于三江口，赵云身先士卒，来打头阵。"}, {"火烧赤壁", "诸葛亮借东风，周瑜要用火攻之计，火烧曹操战船。曹操想不到，诸葛亮也准备了一把大火。"}, {"赤壁截击", "曹操大军被火攻击溃，但残军败将仍然人数众多，不可小觑。"}, {"江陵劫杀", "关羽率军围困江陵，曹仁被迫败走，赵云奉令劫杀。"}, {"乌林恶战", "曹操屯兵乌林的部队，赤壁之战后，从乌林败走。"}, {"华容道", "诸葛亮神机妙算，料定战败后的曹操必走华容道，而排出关羽截击，关羽不愿面对有恩于自己的曹操，因此赵云悄悄赶在关羽之前，设伏于华容道，一带奸雄曹操是否会殒命于此？历史就交在你的手中了，赵云！"}}};
	// 关卡说明文字的滚动偏移
	int levelListScroll;
	// 上方格子的X坐标
   protected int gridX = 90;
	// 上方格子的Y坐标
   protected int gridY = 25;
	// 上方格子之间的间隔
   protected int cellGapX = 1;
   protected int cellGapY = 1;
	// 下方列表的X坐标
   protected int listX = 21;
	// 下方列表的Y坐标
   protected int listY = 100;
	// 下方列表格子之间的横向间隔
   protected int listGapX = 1;
	// 下方列表格子之间的纵向间隔
   protected int listGapY = 3;
	/**
	 * 单位提示文字的滚动偏移.
	 */
   int count = 0;
   /**
    * Tile map of the battle being played. openMap creates it, paintScene draws its layers 0 to 2,
    * and releaseMapImages unloads and drops it.
    */
   protected TileMap battle;
   /** The map id of the level being loaded; BattleData.loadMap opens it. */
   protected byte layout;
   /**
    * newEquipKind and newEquipTier pick the equipmentData entry named in battle overlay 7: kind 0
    * gun, 1 sword, 2 armour, and tier 0 to 3.
    */
   protected byte newEquipKind;
   protected byte newEquipTier;
   /**
    * Two step sequences for drawTransition. Each entry is a drawTiled kind, or -1 for a plain
    * white fill, and row 1 is row 0 reversed. Battle state 0 also uses the row length to time its
    * prompt.
    */
   protected byte[][] transitionTiles = new byte[][]{{-1, 5, 6, 7}, {7, 6, 5, -1}};
   /**
    * Four lines per entry, chosen by BattleScreen.fireAttackIndex and shown under the slide-in
    * image once game.waitTicks reaches 8.
    */
   private String[][] poemLines = new String[][]{{"书生博望用火攻，", "杀敌还仗赵子龙，", "烈炎惊破夏侯胆，", "将军一战威名成！"}, {"风伯怒临新野城，", "焰摩天中显祝融，", "将军龙胆筑铁壁，", "擒杀虎痴冠勇名！"}, {"七星坛上卧龙登，", "东风助焰江水红，", "常胜将军持特勇，", "莫让周郎抢头功！"}, {"山人妙计安天下，", "妙算神机抚太平，", "天火罡风荡敌寇，", "将士勇武冠苍穹！"}};
   /**
    * Top y of the battle panel drawn by drawPanel. Every part of the panel is placed relative to
    * it.
    */
   protected int panelY;
   /**
    * 0 draws heroImage and bottomBar at the panel's lower corners. Any other value draws
    * fightImages[13] instead, and in battle state 2 the value 1 adds the name of the unit under
    * the bar cursor.
    */
   protected byte panelState = 0;
   /**
    * Battle interface images loaded by loadFightImages. As used here: 0 is the panel back, 1 and 2
    * the unit icon strips, 3 and 4 the skill strips, 5 and 6 the empty and locked cells, 7 the
    * sheet cut by panelIconRects, 8 and 9 the sheets of drawBottomSprite, 10 and 11 the hero blink
    * frames, 12 the drawTurnBanner image, and 13 the image shown when panelState is not 0.
    */
   private Image[] fightImages;
   /**
    * Six heads. Entries 0 to 4 belong to unit kinds 29 to 33, and entry 5 is used for any other
    * boss kind.
    */
   private Image[] bossHeadImages;
   protected Image[] bossNameImages;
   /**
    * One entry per battle interface image. Its length sets how many images loadFightImages asks
    * Collision.loadImages for.
    */
   private int[] fightImageSizes = new int[]{3687, 1445, 1428, 1157, 429, 225, 185, 329, 527, 514, 489, 545, 284, 480};
   /**
    * challengeImages, challengeSlots and challengeTiles form the sprite set shown in battle state
    * 11, stepped by challengeSequence. They load and release together.
    */
   private Image[] challengeImages;
   private short[][] challengeSlots;
   private short[][][] challengeTiles;
   /**
    * Sprite set for battle overlay 8, stepped by winSequence.
    */
   private Image[] winImages;
   private short[][] winModules;
   private short[][][] winFrames;
   /**
    * effectMou, effectFrames and battleEffectImages form the shared sprite set of battle effects.
    * loadEffectImages loads them and drawEffects draws with them.
    */
   private static short[][] effectMou;
   private static short[][][] effectFrames;
   private static Image[] battleEffectImages;
   /**
    * One row per effect slot, laid out as described at addEffectSlot; column 0 is 1 while the slot
    * is in use. drawEffects skips the array while it is null, but addEffectSlot and updateEffects
    * read it without a test, so it must be set first.
    */
   protected static int[][] effectSlots;
   /**
    * Indexed [track][part][field], with two parts per track and the fields [active, x, y, depth,
    * unit, frame]. The same null rule as effectSlots holds.
    */
   protected static int[][][] effectTracks;
   /**
    * Frame lists for effects. A slot's sequence value picks a row, and tracks always play row 3.
    * Each value is a frame index into effectFrames.
    */
   private static byte[][] effectSequences = new byte[][]{{0, 1, 2, 3, 4}, {6, 7, 8, 9}, {10, 11, 12, 13, 14, 15}, {16, 17, 18, 19, 20}};
   /**
    * Source rectangles {x, y, w, h} inside fightImages[7], chosen through iconPlacement when a bar
    * unit becomes ready.
    */
   private short[][] panelIconRects = new short[][]{{0, 0, 30, 30}, {31, 0, 9, 9}, {32, 16, 16, 14}, {49, 0, 30, 30}, {80, 0, 29, 30}};
   /**
    * The first column uses each of 0 to 4 exactly once, one per row of panelIconRects.
    */
   private short[][] iconPlacement = new short[][]{{2, 15, 17}, {3, 1, 1}, {4, 1, 0}, {1, 1, 1}, {0, 1, 1}};
   /**
    * Maps a barReadyFrames step (0 to 4) to a row of iconPlacement. The identity order here plays
    * rows 0 to 4 in turn.
    */
   protected byte[] iconOrder = new byte[]{0, 1, 2, 3, 4};
   /**
    * Two source rectangles {x, y, w, h} in the sheets drawn by drawBottomSprite.
    */
   private short[][] bottomRects = new short[][]{{0, 0, 37, 32}, {0, 32, 31, 24}};
   /**
    * Rows of {bottomRects index, dx, dy}, picked by the 0 or 1 that blinkFrames yields. The badge
    * therefore swaps between a 31x24 cut offset by -13, -12 and a 37x32 cut offset by -17, -16.
    */
   private short[][] bottomOffsets = new short[][]{{1, -13, -12}, {0, -17, -16}};
	/**
	 * "菜单"中的图片闪烁的时候所依次经历的变化情况.
	 */
   protected byte[] blinkFrames = new byte[]{0, 0, 1, 1};
	// 单位提示中显示的图片
   private Image[] unitHeadImages;
   /**
    * Seventeen entries, the same count as enemyHeadSizes.
    */
	private int[] unitHeadSizes = { 1699, 1927, 1870, 1772, 1810, 2048, 2123,
			1905, 1035, 1197, 1028, 1206, 2743, 2813, 2661, 476, 338 };
   /**
    * Head images for unit ids 18 to 33 at indices 0 to 15, plus a last entry drawn for an enemy
    * not yet seen. Ids from 34 up borrow a head through BattleData.aliasTypes.
    */
   private Image[] enemyHeadImages;
	/**
	 * Seventeen entries, one per image in enemyHeadImages.
	 */
	private int[] enemyHeadSizes = { 1869, 1996, 1758, 1421, 1936, 3710, 2717,
			1622, 2328, 2730, 1976, 4638, 4409, 4997, 4019, 4133, 246 };
   /**
    * Digit strip for drawNumber. Each digit is a 6 px column and each style a 60 px block of ten
    * digits.
    */
   private Image smallDigitsImage;
   /**
    * Digit strip for drawDigit, 7 px per digit.
    */
   private Image largeDigitsImage;
   /**
    * Eight tiles drawn by drawTiled. Kind 4 is 32x33 and the others are 20x20.
    */
   private static Image[] argbImages;
   /**
    * Cursor cell images. drawCursorOverlay uses 0 for a cell that can be used, and 1 for one that
    * cannot or for blinking hints.
    */
   protected Image[] cursorImages;
   /**
    * Blink step 0 to 3 for drawCursorOverlay borders, read through cursorBlinkFrames.
    */
   protected byte animFrame;
   private byte[] cursorBlinkFrames = new byte[]{0, 0, 1, 1};
   protected String[] tips = new String[]{"路障城墙在前方，最前面摆竹刺、钢刺。", "粮仓尽量摆在后方，尽可能多放一些。", "长枪兵藏在路障、城墙后面，可以保障安全。", "每一排有一个冰弩手最好，多了浪费。", "有了武器、装备，一定要装备上，别浪费了。", "赵云体力为零，这一关就不能做任何事情了。", "敌人突破防线了，赵云只要有体力，就会自动出击。", "投石车打不到近处的敌人，要尽量放在后方。", "如果招募新兵种的钱不够，可以反复打之前的关攒钱。", "有些新兵种暂时不招募，也可以过关。", "打败敌人武将，可以得到很多钱，或者装备。", "对付敌人投石车、攻城车最好用钢刺、竹刺。", "敌人武将的大招可以用赵云武将技打断。", "飞行兵要用武将技对付。"};
	/**
	 * Tip text shown under the heading of loading state 3.
	 */
	protected String loadingTip;
	/**
	 * Frame of the loading bar in state 3. It is loaded in the constructor, so it exists before
	 * the first paint.
	 */
	private Image loadingBarImage;
	
	/**
	 * Indexed [kind][tier] = {name, description}, with kind 0 gun, 1 sword, 2 armour and tiers 0
	 * to 3, the same ids as BattleScreen's equipped and owned arrays. Descriptions use the & and #
	 * markup of drawMarkedText.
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
	protected static String[][] unitData = {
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
	/**
	 * backImages, backModules and backSprites form the interface sprite set drawn by
	 * paintInterface. loadInterfaceBack loads all of them together.
	 */
	private Image[] backImages;
	private short[][] backModules;
	private short[][][] backSprites;

	/**
	 * Image that drawSelectorPanel cuts into two regions, one per selector kind.
	 */
	private Image backPanel;
	/**
	 * Three hand images. 0 is drawn above units, the food counter and bar slots, 1 above tutorial
	 * marks, and 2 beside marks whose fourth value is 1.
	 */
	private Image[] arrowImages;

	/**
	 * heroImage and bottomBar are drawn at the lower left and right corners of the camp screen,
	 * and of the battle panel when panelState is 0.
	 */
	private Image heroImage;

	private Image bottomBar;

	/**
	 * Drives the tutorial arrow bob: battleTicks / 3 % 2 raises arrows by 1 px for three ticks out
	 * of six. It is not advanced in this class.
	 */
	protected byte battleTicks;
	/**
	 * Star drawn once for each full 10000 points of boss health above the current bar.
	 */
	private Image extraBarIcon;
	/**
	 * wordImages, wordModules and wordFrames hold the word sprites drawn by paintWord: 32 frames,
	 * 16 word ids times 2 states.
	 */
	private Image[] wordImages;
	private short[][] wordModules;

	private short[][][] wordFrames;
	/**
	 * Camp marquee text. null hides the marquee and stops advanceMarquee.
	 */
	private String message;
	/**
	 * marqueeTick counts ticks since the text last started at the right edge. marqueeStep is the
	 * number of pixels moved per tick.
	 */
	private int marqueeTick;
	private int marqueeStep;
	private int marqueeX;
	private int marqueeY;
	private int marqueeWidth;
	/**
	 * Extra ticks added to the wrap length in advanceMarquee. startMarquee resets it to 0.
	 */
	private int score;

	/**
	 * Reveal state of the dialog box, reset by setMessage. A value of 2 in slot 0 means both lines
	 * are shown in full.
	 */
	private static int[] revealProgress = new int[2];

	/**
	 * Index in dialogText where the page being shown begins.
	 */
	private static int counter;
	/**
	 * Index returned by drawRevealText where the next page would begin, or 0 when the text ends on
	 * this page.
	 */
	private static int nextPageStart;
	/**
	 * Page state set by drawRevealText and read by advanceMessage: 0 still revealing, 1 page full
	 * with more text after it, 2 last page fully shown.
	 */
	private static byte phase;

	/**
	 * 显示在对话框中的文本内容.
	 */
	private static String dialogText;
	/**
	 * 对话数据行.
	 */
	protected static String[][] dialogLines;
	
	/**
	 * True while a message is on screen. advanceMessage clears it after the last page; the draw
	 * code then moves to the next dialog line, or leaves the box hidden when no line is left.
	 */
	protected static boolean active;
	/**
	 * 当前对话数据行的下标.
	 */
	protected static byte dialogIndex;
	/**
	 * showCurrentMessage sets this to 1 for a hero line when running is true, and to 2 otherwise.
	 * Battle overlay 10 draws the reveal box only while it is 0, so other code must set it back to
	 * 0 before the line can show.
	 */
	protected static byte scrollMode;
	/**
	 * Viewport x recorded when showDialog starts a dialog.
	 */
	protected static int homeX;
	
	protected static int panTargetX;
	/**
	 * Battle overlay drawn beneath dialog overlay 10. When it is 5, paintScene leaves the
	 * battlefield and lane markers to drawBattleOverlay.
	 */
	protected static byte savedMode;
	/**
	 * The panLeftForHeroLines flag of the current dialog. It decides whether hero lines set
	 * scrollMode to 1.
	 */
	private static boolean running;

	/**
	 * 每一关的部队安排, 第一维表示关卡
	 */
	private static byte[][][] bossEncounters = {
			// 第0关
			{ { 2, 7, 0 }, { 3, 4, 1 } },
			// 第1关
			{ { 0, 2, 0 }, { 0, 7, 1 }, { 2, 4, 2 }, { 3, 0, 3 } },
			// 第2关
			{ { 1, 6, 0 }, { 3, 3, 1 } },
			// 第3关
			{ { 1, 3, 0 }, { 3, 1, 1 }, { 3, 2, 2 } },
			// 第4关
			{ { 3, 5, 0 } },
			// 第5关
			{ { 0, 4, 0 } },
			// 第6关
			{ { 0, 6, 0 } },
			// 第7关
			{ { 0, 6, 0 } },
			// 第8关
			{ { 2, 4, 0 } },
			// 第9关
			{ { 2, 2, 0 } },
			// 第10关
			{ { 2, 6, 0 } },
			// 第11关
			{ { 1, 1, 0 } },
			// 第12关
			{ { 1, 5, 0 } }
		};

	/**
	 * 每一关的对话, 第一维表示关卡, 第二维表示对话段, 第三维表示句子, 每句为 {说话人编号, 内容}
	 */
	protected static String[][][][] dialogues = {
			// 第0关
			{ { { String.valueOf(29), "我张辽张文远在此，小将快快下马，缴枪不杀！" },
					{ String.valueOf(17), "赵子龙的亮银枪岂是你能缴得了的。" },
					{ String.valueOf(29),
							"当初关云长归降，丞相送了他赤兔马，你若归降，倚天剑送你。" },
					{ String.valueOf(17), "什么倚天剑、屠龙刀的，小爷我自己会去夺。" }, },
					{ { String.valueOf(29), "子龙让开，否则休怪我银戟无情！" },
							{ String.valueOf(17), "文远兄，恐怕你要折戟沉沙在此。" } }, },
			// 第1关
			{ { { String.valueOf(30),
					"哈哈哈，俺的十万大军，将一举踏平大耳贼刘备的老弱残兵。孩儿们，给我杀！" },
					{ String.valueOf(17), "敌将休走。" }, },
					{ { String.valueOf(30),
							"我当是谁挡我去路，原来是个娃娃，叔叔给你个棒棒糖，快回家玩去。" },
							{ String.valueOf(17), "独眼大叔，想必就是“拔矢啖睛”吃自己眼珠的夏侯惇了。" },
							{ String.valueOf(30), "哈哈哈，知道你家夏侯爷爷的利害吧！" },
							{ String.valueOf(17),
									"我赵子龙在此，你那些自残的刚烈招数对我没用。" },
							{ String.valueOf(30),
									"……。哇呀呀，弟兄们踏平敌阵，活捉赵云。" },
							{ String.valueOf(17), "别看现在叫得欢，一会就给你拉清单。" }, },
					{ { String.valueOf(30), "恩弟，看好宝剑，哥哥来祝你一臂之力。" } },
					{ { String.valueOf(30), "我军雄兵百万，战舰千艘，看你赵云如何应对。" },
							{ String.valueOf(17), "谈笑间，樯橹灰飞烟灭，我们PK吧！" } }, },
			// 第2关
			{ { { String.valueOf(31), "曹仁曹子孝在此，赵云小儿休得猖狂。" },
					{ String.valueOf(17),
							"曹子孝，我看你是软趴趴的“槽子糕”，怪不得用个乌龟壳护着。" },
					{ String.valueOf(31), "……" },
					{ String.valueOf(17), "今天小爷就碎了你的乌龟壳。" },
					{ String.valueOf(31), "将士们，给我冲，将赵云剁成年糕。" }, },
					{ { String.valueOf(31), "我要报新野之仇。" },
							{ String.valueOf(17),
									"“槽子糕”又来了，还是两块。" } } },

			// 第3关
			{ { { String.valueOf(32), "俺……俺……俺乃……乃是……" },
					{ String.valueOf(17), "口吃许褚。" },
					{ String.valueOf(32), "虎……虎痴，不是口……口吃。" },
					{ String.valueOf(17), "你个傻儿，看来有把子力气，放马过来。" } },
					{ { String.valueOf(32), "又……又烧我。" },
							{ String.valueOf(17), "擒住虎痴，有肉吃。" } },
					{ { String.valueOf(32), "冲……冲锋！" },
							{ String.valueOf(17), "拦……拦住！噫？口吃传染？" } }, },
			// 第4关
			{ { { String.valueOf(33),
					"前面守华容道的可是云长？曹孟德在此有礼了。" },
					{ String.valueOf(17),
							"我二哥不想见你，我替他在此劫杀。" },
					{ String.valueOf(33), "看你身后不就是云长吗。" },
					{ String.valueOf(17), "噫？在哪儿？" },
					{ String.valueOf(33), "全军突袭！" },
					{ String.valueOf(17),
							"果然“是只奸熊”，全力防御！" }, } },
			// 第5关
			{ { { String.valueOf(34),
					"哪里来的小将，让我文聘来会会你！" },
					{ String.valueOf(17),
							"荆州降将，还敢猖狂，我赵子龙来取你狗命！" } } },
			// 第6关
			{ { { String.valueOf(35), "我乃吕旷，定要杀你个落花流水！" },
					{ String.valueOf(17), "别说吕旷了，吕布来了我也不惧！" } } },
			// 第7关
			{ { { String.valueOf(36), "哥哥，吕翔来了，我们一起上！" },
					{ String.valueOf(17),
							"哥儿俩很像呀，是双胞胎？一起来吧！" }, } },
			// 第8关
			{ { { String.valueOf(37), "前面小将，可别怪哥哥欺负你，曹丞相架前背剑官夏侯恩要斩你邀功。" },
					{ String.valueOf(17),
							"卑贱官？无名鼠辈，不知道你的武艺比夏侯惇如何，背后的宝剑还不错，我先预定了。" } } },
			// 第9关
			{ { { String.valueOf(38), "晏明在此，刀下不死无名之鬼，来将通名。" },
					{ String.valueOf(17),
							"常山赵子龙，算命的贯中先生说，你必死于我的枪下。" } } },
			// 第10关
			{ { { String.valueOf(39), "我乃曹丞相从弟，曹洪曹子廉，曹仁是我亲哥，怕了吧！" },
					{ String.valueOf(17),
							"原来是裙带将军，恐怕没什么真本事！过来送死吧！" } } },
			// 第11关
			{ { { String.valueOf(40), "赵云智勇双全，大家小心。" },
					{ String.valueOf(17), "李典倒是很聪明，看来我军得好好表现。" },
					{ String.valueOf(40), "擒杀赵云，重重有赏。" },
					{ String.valueOf(17), "开始布防，击退曹军。" } } },
			// 第12关
			{ { { String.valueOf(41), "赵云，于禁前来会你！" },
					{ String.valueOf(17),
							"不好，于禁带来大量爆破兵，一旦引爆我军会损失惨重！" },
					{ String.valueOf(41), "爆破兵，出击！！！" } } } };

	/**
	 * Entry i is spoken by unit 29 + i, the same index shift that findDialog applies to
	 * bossEncounters. Each entry is a String[][] that showDialog can take.
	 */
	protected static String[][][] defeatLines = {
			// 第0关
			{ { String.valueOf(29), "曹丞相，对不起，我战败了！！！" }, },
			// 第1关
			{ { String.valueOf(30), "好厉害的赵子龙，咿呀！！！" }, },
			// 第2关
			{ { String.valueOf(31), "铁盾也挡不住赵子龙，呀呀！！！" }, },

			// 第3关
			{ { String.valueOf(32), "俺……败了……啊！！！" }, },
			// 第4关
			{ { String.valueOf(33),
					"吾命休矣！！！赵云真是虎将，可惜不能收服你！！！" }, },
			// 第5关
			{ { String.valueOf(34),
					"你厉害！好汉不吃眼前的黄连哑巴亏，扯呼！" }, },
			// 第6关
			{ { String.valueOf(35),
					"翔弟，我打不过赵子龙，快逃！" }, },
			// 第7关
			{ { String.valueOf(36),
					"没想到堂堂河北名将命丧博望坡！" }, },
			// 第8关
			{ { String.valueOf(37),
					"曹丞相，宝剑丢了，我愧对夏侯这个姓氏呀！" }, },
			// 第9关
			{ { String.valueOf(38),
					"好厉害的小将，晏明完全不是赵云的对手！" }, },
			// 第10关
			{ { String.valueOf(39),
					"糟糕，敌将骁勇，我先跑了，拜拜！" }, },
			// 第11关
			{ { String.valueOf(40),
					"留得青山在，不怕没柴烧。撤！" }, },
			// 第12关
			{ { String.valueOf(41),
					"炸弹兵继续进攻！炸炸炸！哈哈哈！" }, } };

	/**
	 * Four one-line hero dialogs, each a String[][] ready for showDialog.
	 */
	protected static String[][][] fireAttackLines = {
			{ { String.valueOf(17),
					"军师，夏侯惇的部队已经进入伏击圈，快用火攻！" } },
			{ { String.valueOf(17),
					"许褚大军已经被我诱入城中，军师火计，烧烧烧！" } },
			{ { String.valueOf(17), "东风大作，正好用火，军师下命令吧，火烧战船！" } },
			{ { String.valueOf(17),
					"哈哈！太好了，军师发动了无敌火计助我，敌人将如枯叶，被一扫而光。" } } };

	/**
	 * A single hero line in the form showDialog takes.
	 */
	protected String[][] victoryLines = {
			{ String.valueOf(17), "很好，敌军已经被全部消灭！" } };

	/**
	 * Tutorial hints of the first chapter, indexed [level][hint]; each hint is a dialog of
	 * {speaker, text} sentences like dialogues.
	 */
	protected static String[][][][] tutorialTexts = {
			// 第0关: 弩手
			{ { { String.valueOf(17), "敌人的侦查部队来了！在阵地上布置兵种，挡住他们。" } },
					{ { String.valueOf(17), "建造兵种要消耗&粮食#，粮食会随时间慢慢增加。" } },
					{ { String.valueOf(17), "箭头所指的位置可以建造&弩手#。" } },
					{ { String.valueOf(17), "粮食够了，用&2#、&4#、&6#、&8#键把光标移到箭头位置。" } },
					{ { String.valueOf(17), "按&5#键在这里建造&弩手#。" } },
					{ { String.valueOf(17), "&弩手#建好了！继续在其他箭头位置建造。" } },
					{ { String.valueOf(17), "阵地布置好了，这些金币奖励给你！" } } },
			// 第1关: 粮仓
			{ { { String.valueOf(17), "粮食不够用？建造&粮仓#可以增加粮食。" } },
					{ { String.valueOf(17), "粮食够了，在箭头位置建造&粮仓#。" } },
					{ { String.valueOf(17), "按&5#键在这里建造&粮仓#。" } },
					{ { String.valueOf(17), "&粮仓#建好了！继续在其他箭头位置建造。" } },
					{ { String.valueOf(17), "粮仓尽量摆在后方，尽可能多放一些。" } } },
			// 第2关: 子龙出击, 路障
			{ { { String.valueOf(17), "敌人冲过来了！按&*#键让赵云出击，消灭一条线上所有敌人。" } },
					{ { String.valueOf(17), "用&2#、&8#键选择一行，按&5#键出击。" } },
					{ { String.valueOf(17), "干得好！出击要消耗&体力#，体力为零就不能行动了。" } },
					{ { String.valueOf(17), "&路障#可以有效阻止敌兵行动。" } },
					{ { String.valueOf(17), "粮食够了，在箭头位置建造&路障#。" } },
					{ { String.valueOf(17), "按&5#键在这里建造&路障#。" } },
					{ { String.valueOf(17), "&路障#建好了！继续在其他箭头位置建造。" } },
					{ { String.valueOf(17), "路障在前方，长枪兵藏在路障后面，可以保障安全。" } } },
			// 第3关: 玄冰斩
			{ { { String.valueOf(17), "武将技&玄冰斩#可以对任意一片敌人造成冰伤害。" } },
					{ { String.valueOf(17), "敌人靠近了！按&7#键使用&玄冰斩#。" } },
					{ { String.valueOf(17), "用&2#、&4#、&6#、&8#键移动光标，按&5#键发动&玄冰斩#。" } },
					{ { String.valueOf(17), "好一招&玄冰斩#！敌人被冻住了。" } } },
			// 第4关
			{ { { String.valueOf(17), "&藤甲兵#不惧刀剑冰冻，但火是其致命弱点。" } } },
			// 第5关: 火龙击
			{ { { String.valueOf(17), "敌人靠近了！按&9#键使用&火龙击#，对一行所有敌人造成伤害。" } },
					{ { String.valueOf(17), "用&2#、&8#键选择一行，按&5#键发动&火龙击#。" } },
					{ { String.valueOf(17), "好一招&火龙击#！" } } },
			// 第6关
			{ { { String.valueOf(17), "吕旷、吕翔杀来了，敌将的大招可以用武将技打断。" } } },
			// 第7关
			{ { { String.valueOf(17), "夏侯惇大军就要进入伏击圈了，坚持住，等军师火攻！" } } } };

	/**
	 * Opening hint of every level of chapters 1 to 3, indexed [chapter][level]; chapter 0 uses
	 * tutorialTexts instead.
	 */
	protected static String[][][][] stageTexts = {
			{},
			{ { { String.valueOf(17), "此关没有粮仓，要用好现有的粮食，等敌人靠近了再用武将技。" } },
					{ { String.valueOf(17), "李典来了，诱敌进入新野，做得逼真些再撤。" } },
					{ { String.valueOf(17), "消灭敌人的先头部队，把许褚诱进城来。" } },
					{ { String.valueOf(17), "许褚已经进城，满城都是干柴，准备火攻！" } },
					{ { String.valueOf(17), "曹仁前来接应许褚，坚持住，等关将军放水！" } },
					{ { String.valueOf(17), "于禁带来了&爆破兵#，别让他们炸开缺口。" } },
					{ { String.valueOf(17), "新野决战，曹仁实力不可小觑，小心应对。" } } },
			{ { { String.valueOf(17), "一边收集失散的部队，一边寻找幼主阿斗。" } },
					{ { String.valueOf(17), "敌人的&霹雳车#破坏力惊人，多用&竹刺#、&钢刺#防守。" } },
					{ { String.valueOf(17), "敌将追上来了，敌将的大招可以用武将技打断。" } },
					{ { String.valueOf(17), "&爆破兵#一接触到我军就会自爆，别让他们靠近。" } },
					{ { String.valueOf(17), "前方小将背后明光闪闪，打败他，夺下宝物！" } },
					{ { String.valueOf(17), "敌人的攻城机械来了，多用&竹刺#、&钢刺#防守！" } },
					{ { String.valueOf(17), "曹洪带着一大队乌合之众来了，痛快地解决他们！" } },
					{ { String.valueOf(17), "守住当阳桥！张辽必杀凶猛，要用武将技打断他。" } } },
			{ { { String.valueOf(17), "孙刘联军会兵三江口，我赵子龙来打头阵！" } },
					{ { String.valueOf(17), "东风大作，守住阵地，等待火烧曹操战船！" } },
					{ { String.valueOf(17), "曹军虽被击溃，残军人数仍然众多，不可小觑。" } },
					{ { String.valueOf(17), "曹仁从江陵败走，奉令劫杀！" } },
					{ { String.valueOf(17), "曹操的部队从乌林败走，别放过他们！" } },
					{ { String.valueOf(17), "曹操必走华容道，在此设伏，决战就在眼前！" } } } };
    /**
     * {colour, height} pairs stacked into the 5 px loading bar. Entries 0 and 6 also colour the
     * end caps.
     */
    private int[] loadingBarStripes = {8016714, 1, 12689553, 1, 8016714, 2, 6977623, 1};
    /**
     * Shop item ids listed in state 26, one row each, 30 px apart from y 60. Id 0 is not listed.
     */
    protected byte[] menuItems = {1, 2, 3, 4, 5, 6};
    /**
     * Seven descriptions, one per shop item id 0 to 6.
     */
    protected String[] purchaseDescriptions = {"\u521d\u6218\u544a\u6377\u8bc1\u660e\u4e86\u4f60\u7684\u5b9e\u529b\uff0c\u7136\u800c\u4e00\u573a\u65f7\u4e16\u5927\u6218\u521a\u521a\u5f00\u59cb\uff0c\u80fd\u5426\u6253\u8d25BOSS\u8fd8\u672a\u53ef\u77e5\uff0c\u5f00\u542f\u6b63\u7248\u9a8c\u8bc1\uff0c\u7ee7\u7eed\u6311\u6218\u66f4\u5389\u5bb3\u7684\u66f9\u519b\u6b66\u5c06\u4eec\u5427\uff01\u7edd\u4e16\u795e\u5175\u706b\u9f99\u67aa\u3001\u9f99\u9cde\u94e0\u4ee5\u53ca\u66f9\u64cd\u7684\u501a\u5929\u5251\u4e5f\u5728\u7b49\u7740\u4f60!",
            "\u53ec\u5524\u4e94\u6761\u706b\u9f99\u7a81\u88ad\uff0c\u79d2\u6740\u5168\u5c4f\u6240\u6709\u654c\u4eba\uff0c\u8d75\u4e91\u6062\u590d\u6ee1\u8840\uff0c\u5e76\u4e14\u83b7\u8d602000\u91d1\u5e01\uff01",
            "\u7acb\u5373\u83b7\u5f9710000\u7cae\u98df\uff0c\u5e76\u4e14\u83b7\u8d601000\u91d1\u5e01\uff01",
            "\u60a8\u7684\u91d1\u94b1\u4e0d\u8db3\uff1f\u53d1\u9001\u77ed\u4fe1\u7acb\u523b\u5f97\u523010000\u91d1\u5e01\uff0c\u8d2d\u4e70\u5f3a\u529b\u7684\u5175\u79cd\uff0c\u5bf9\u987a\u5229\u901a\u5173\u5927\u6709\u5e2e\u52a9\u3002",
            "\u6240\u6709\u5175\u79cd\u5efa\u9020\u548c\u4f7f\u7528\u6b66\u5c06\u6280\u4e0d\u518d\u6709\u6062\u590d\u65f6\u95f4\u3002",
            "\u6240\u6709\u5175\u79cd\u5efa\u9020\u548c\u8d75\u4e91\u53d1\u52a8\u6b66\u5c06\u6280\u6240\u9700\u7cae\u98df\u51cf\u534a\uff0c\u7ec4\u5efa\u5f3a\u529b\u9632\u5fa1\u9635\u5f62\u66f4\u5bb9\u6613\u3002",
            "\u83b7\u5f97\u672c\u6e38\u620f\u4e2d\u6700\u5f3a\u88c5\u5907\u4e00\u5957\u3002\u5305\u62ec\u501a\u5929\u5251\uff08\u5927\u9762\u79ef\u7384\u51b0\u65a9\uff09\uff0c\u706b\u9f99\u67aa\uff08\u4e09\u6761\u9f99\u7684\u706b\u9f99\u51fb\uff09\uff0c\u548c\u9f99\u9cde\u94e0\uff08\u8d75\u4e91\u7a81\u51fb\u66f4\u5b89\u5168\uff09\uff0c\u5a01\u98ce\u65e0\u6bd4\uff01"};
    /**
     * Short shop label of each item id 0..6, the same ids as purchaseDescriptions.
     */
    protected String[] menuLabels = {"开启正版", "全屏秒杀", "一万粮食", "一万金币", "无需冷却", "粮食减半", "最强装备"};

	/**
	 * Scroll offset of the stage description in drawChapterPanel, reset by the same fit test as
	 * the other text boxes.
	 */
	protected int chapterScroll;
    /**
     * Frame of the state 11 sprite set for each game.stateTimer step. Steps past the end draw
     * nothing.
     */
    protected byte[] challengeSequence = {0, 1, 1, 1, 1, 1, 0, 2, 3, 3, 3, 3, 3, 2, 4, 5, 5, 5, 5, 5, 4};
    /**
     * Frame of the win sprite set for each game.stateTimer step in battle overlay 8.
     */
    protected byte[] winSequence = {0, 1, 1, 1, 1, 1, 1, 1, 0};
   /**
    * Column in the skill strip for each skillReadyFrames step 0 to 4. drawLevelBadge adds 3 for
    * side 2.
    */
   protected byte[] levelIndices = new byte[]{0, 0, 0, 1, 2};

    /**
     * Builds the view, its BattleScreen and the loading-bar image, then starts the frame loop.
     */
    GameView(GameMIDlet midlet) {
        this.midlet = midlet;
        // The thread is created here but started only after game and loadingBarImage are set, because
        // run() uses both from its first pass.
        this.thread = new Thread(this);
        // BattleScreen gets this view and the same static viewport that paint later links to the
        // renderer.
        this.game = new BattleScreen(this, sharedViewport);
        this.loadingBarImage = Collision.loadImage("/load.png", 1094);
        this.thread.start();
    }

    /**
     * Frame loop that runs until stop is called or an exception is thrown.
     */
    public final void run() {
        try {
            while (!this.stopRequested) {
                this.frameStartTime = System.currentTimeMillis();
                // update runs on every pass, paused or not. Only tick and advanceTickCounter below
                // are skipped while paused, so the game clock stops but input handling in update
                // can still run.
                this.game.update();
                if (!this.paused) {
                    this.game.tick();
                    BattleScreen.advanceTickCounter();
                }

                // serviceRepaints waits for the queued paint to finish. Drawing is therefore part
                // of the measured frame time, and paint never overlaps the next update.
                this.repaint();
                this.serviceRepaints();
                // keep each frame at least 100 ms long
                this.frameStartTime = System.currentTimeMillis() - this.frameStartTime;
                // A frame that took 30 ms sleeps 70 ms. A frame that took 100 ms or more skips the
                // sleep and only yields.
                if (this.frameStartTime < 100L) {
                    Thread.sleep(100L - this.frameStartTime);
                    continue;
                }

                Thread.yield();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached both when stopRequested ends the loop and after any exception, so the soundManager is
        // always released before the MIDlet is destroyed.
        this.game.soundManager.clear();
        this.midlet.destroyApp(true);
    }

    /**
     * Loads the state 23 and 25 background once; later calls keep the loaded image.
     */
    protected final void loadStoryImages() {
        if (this.storyBackground == null) {
            this.storyBackground = Collision.loadImage("/infoBack/0.png", 9937);
        }
    }

    protected final void loadInfoBackground1() {
        if (this.chapterBackground == null) {
            this.chapterBackground = Collision.loadImage("/infoBack/1.png", 12081);
        }
    }

    /**
     * Drops whichever backgrounds are loaded, calling Collision.releaseImages after each. With
     * both loaded it is called twice; with neither loaded nothing happens.
     */
    protected final void releaseStoryBackgrounds() {
        if (this.storyBackground != null) {
            this.storyBackground = null;
            Collision.releaseImages();
        }

        if (this.chapterBackground != null) {
            this.chapterBackground = null;
            Collision.releaseImages();
        }
    }

    /**
     * Draws one frame. It publishes g through the static graphics field for every helper, clears
     * the 240x320 screen to black, draws the current state and, while paused, the pause box on
     * top.
     */
    public final void paint(Graphics g) {
        graphics = g;
        // Runs only while charWidth is still 0, that is, on the first paint. countLines,
        // measureText and the other text helpers divide by charWidth, so this must come before
        // drawState.
        if (this.charWidth == 0) {
            this.charWidth = this.font.stringWidth("\u6211");
            this.lineHeight = this.font.getHeight();
        }

        graphics.setFont(this.font);
        // drawSprites draws through sharedViewport.sprite, so the renderer must hold this frame's
        // Graphics and be linked to the viewport before any state is drawn.
        this.renderer.graphics = graphics;
        sharedViewport.sprite = this.renderer;
        this.renderer.viewport = sharedViewport;
        // Full clip and a black fill. States that draw nothing, such as 27, leave the screen
        // black.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        this.drawState(this.game.state);
        // The pause box is drawn last so it sits over whatever state is shown. Anchor 17
        // (HCENTER|TOP) centres 暂停 at y 140. Anchor 40 (RIGHT|BOTTOM) puts the lower right corner
        // of 返回 at 233, 183, inside the box that spans y 130 to 190.
        if (this.paused) {
            String text;
            graphics.setClip(0, 0, 240, 320);
            drawFrameBorder(0, 130, 60);
            text = "暂停";
            drawShadowText(text, 120, 60 + 80, 17, 9345409, 399656);
            text = "返回";
            drawShadowText(text, 233, 255 - 72, 40, 9345409, 399656);
        }

    }

    /**
     * Draws the screen for one state id. paintInterface calls back into this method with
     * game.menuReturnState to draw a backdrop. menuReturnState must therefore name a state whose
     * drawing does not itself call paintInterface with a kind of 5 or less, or the two would
     * recurse without end.
     */
    private void drawState(byte stateId) {
        switch(stateId) {
            // Logo states 0 and 1 centre their image on a white screen with anchor 3
            // (HCENTER|VCENTER).
            case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.logoImages[0], 120, 160, 3);
                return;
            case 1:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.logoImages[1], 120, 160, 3);
                return;
            // Sound prompt. Anchor 33 (HCENTER|BOTTOM) centres the question; anchors 36
            // (LEFT|BOTTOM) and 40 (RIGHT|BOTTOM) put 是 and 否 at the lower left and right corners.
            case 2:
                drawShadowText("是否开启声音？", 120, 160, 33, 7706795, 16777215);
                drawShadowText("是", 10, 315, 36, 7706795, 16777215);
                drawShadowText("否", 230, 315, 40, 7706795, 16777215);
                return;
            // Loading screen: a tip and a bar whose fill follows game.timer.
            case 3: {
                graphics.setColor(12507309);
                graphics.fillRect(0, 0, 240, 320);
                drawShadowText("小贴士：", 10, 20, 20, 9345409, 399656);
                this.drawWrappedText(this.loadingTip, 10, 20 + this.lineHeight + 2, 220, 9345409, 399656);

                // loading bar: frame image, left cap, striped fill, right cap
                graphics.drawImage(this.loadingBarImage, 120, 260, 33);
                // Left end cap at x 39: two rows in the first stripe colour and one row in the
                // fourth.
                graphics.setColor(this.loadingBarStripes[0]);
                graphics.fillRect(39, 271, 1, 2);
                graphics.setColor(this.loadingBarStripes[6]);
                graphics.fillRect(39, 273, 1, 1);
                int y = 270;
                // loadingBarStripes holds {colour, height} pairs, so the loop steps by 2 and stacks rows
                // of 1, 1, 2 and 1 px, filling y 270 to 274.
                for (byte i = 0; i < this.loadingBarStripes.length; i += 2) {
                    graphics.setColor(this.loadingBarStripes[i]);
                    // Fill width is timer * 160 / 20. Timer 0 draws nothing, 10 draws 80 px, and
                    // 20 fills all 160 px from x 40.
                    graphics.fillRect(40, y, this.game.timer * 160 / 20, this.loadingBarStripes[i + 1]);
                    y += this.loadingBarStripes[i + 1];
                }

                // The right end cap follows the fill's end and uses the same two colours as the
                // left cap.
                graphics.setColor(this.loadingBarStripes[0]);
                graphics.fillRect(40 + this.game.timer * 160 / 20, 271, 1, 2);
                graphics.setColor(this.loadingBarStripes[6]);
                graphics.fillRect(40 + this.game.timer * 160 / 20, 273, 1, 1);
                return;
            }
            // State 4 shows only the menu background.
            case 4:
                graphics.drawImage(this.menuImages[0], 0, 0, 20);
                return;
            case 5:
            case 6: {
                graphics.drawImage(this.menuImages[0], 0, 0, 20);
                // frameCount % 4 < 2 shows the prompt for two frames out of four.
                if (this.game.state == 5) {
                    if (BattleScreen.frameCount % 4 < 2) {
                        drawShadowText("按5键开始", 110, 288, 17, 0, 16777215);
                    }
                } else {
                    // The current label id is both the buttonRects row used for the cut and the
                    // row whose width places the arrows.
                    byte label = this.game.startMenuCodes[this.game.startMenuRow][this.game.startMenuIndex];
                    // Centres the label on x 110; a 102 px label starts at x 59.
                    int x = 110 - (this.buttonRects[label][2] >> 1);
                    // The clip is the label's size, and the strip is shifted left by the label's x
                    // within it, so only that label shows. Label 2, at strip x 205, puts the strip
                    // at 59 - 205 = -146.
                    graphics.setClip(x, 290, this.buttonRects[label][2], this.buttonRects[label][3]);
                    graphics.drawImage(this.menuImages[1], x - this.buttonRects[label][0], 290 - this.buttonRects[label][1], 20);
                    graphics.setClip(0, 0, 240, 320);
                    // frameCount / 2 % 2 shifts the arrows by 1 px every two ticks, so they bob outward
                    // from the label.
                    graphics.drawImage(this.images[0], 110 - (this.buttonRects[this.game.startMenuCodes[this.game.startMenuRow][this.game.startMenuIndex]][2] >> 1) - BattleScreen.frameCount / 2 % 2 - 5, 292, 24);
                    // The right arrow is placed by the same sum on the other side of the label,
                    // drawn through renderer.drawRegion.
                    this.renderer.drawRegion(this.images[0], 110 + (this.buttonRects[this.game.startMenuCodes[this.game.startMenuRow][this.game.startMenuIndex]][2] >> 1) + BattleScreen.frameCount / 2 % 2 + 5, 292, 2, 20);
                }

                // The new-game box overlays states 5 and 6 alike.
                if (this.newGamePrompt == 1) {
                    drawFrameBorder(0, 110, 100);
                    this.drawWrappedText("当前的游戏进度将不会被保存，你确定要开始新的游戏吗？", 15, 115, 210, 9345409, 399656);
                    drawShadowText("是", 10, 205, 36, 9345409, 399656);
                    drawShadowText("否", 230, 205, 40, 9345409, 399656);
                }
                return;
            }
            case 7:
                this.paintInterface((byte)0, 0, 0);
                this.drawMarkedText(this.helpTexts[this.helpPage][0], 15, 32, 210, 0, 16777215);
                // images[1] is anchored LEFT|BOTTOM at x 85 and images[2] RIGHT|BOTTOM at x 155.
                // Both move 1 px outward on alternate pairs of frames.
                graphics.drawImage(this.images[1], 85 - BattleScreen.frameCount / 2 % 2, 300, 36);
                graphics.drawImage(this.images[2], 155 + BattleScreen.frameCount / 2 % 2, 300, 40);
                // Page label such as 1 / 8, counting pages from 1.
                drawShadowText("" + (this.helpPage + 1) + " / " + this.helpTexts.length, 120, 302, 33, 16777215, 16711680);
                return;
            case 8:
                this.drawAbout();
                return;
            case 9:
                this.paintInterface((byte)0, 0, 0);
                // A musicLevel of 0 or less shows music off.
                drawShadowText(this.game.soundManager.musicLevel <= 0 ? "音乐关" : "音乐开", 120, 160, 33, 0, 16777215);
                return;
            case 10:
                this.paintScene();
                return;
            case 11:
                this.drawSystemMenu();
                return;
            case 12:
                this.drawCamp();
                return;
            case 13:
                this.drawCampMenu();
                return;
            case 14:
                this.drawBattleMenu();
                return;
            case 15:
                this.drawChapterPanel();
                return;
            case 16:
                this.drawStageListPanel();
                return;
            case 17:
                this.drawDeployPanel();
                return;
            case 18:
                this.drawEnemyList();
                return;
            case 19: {
                this.paintInterface((byte)4, 0, 0);
                this.paintInterface((byte)20, 120, 32);
                this.drawCharacter(70, 130);
                // Row 17 of unitData holds the hero's name and description. The & and # around the
                // name give it drawMarkedText's highlight colour.
                String text = "&" + unitData[17][0] + "#，" + unitData[17][1];
                graphics.setClip(15, 206, 210, 70);
                // measureText returns {lines, visible characters}. Text that fits in the 70 px box
                // pins the offset at 70, which places the text at the box top, y 206, with no
                // scrolling.
                if (this.measureText(text, 210)[0] < 70 / (this.lineHeight + 2)) {
                    this.characterScroll = 70;
                }

                int lines = this.drawMarkedText(text, 15, 276 - this.characterScroll, 210, 0, 16777215);
                // Longer text rises 2 px per frame. Once the offset passes the text's full height
                // plus the box height, it restarts from lineHeight, with the first line at the
                // box's bottom edge.
                if (this.characterScroll < lines * this.lineHeight + 70) {
                    ++this.characterScroll;
                    ++this.characterScroll;
                } else {
                    this.characterScroll = this.lineHeight;
                }

                graphics.setClip(0, 0, 240, 320);
                return;
            }
            case 20:
                this.drawEquipment();
                return;
            case 21:
                this.drawRecruitPanel();
                return;
            case 22: {
                this.paintInterface((byte)1, 0, 0);
                // Left and right browse arrows, kinds 6 and 7, moving outward by 0 to 2 px.
                this.paintInterface((byte)6, 60 - BattleScreen.frameCount / 2 % 3, 90);
                this.paintInterface((byte)7, 180 + BattleScreen.frameCount / 2 % 3, 90);
                String text;
                // enemyBookIndex counts from the first enemy, which is unit id 18 in unitData. A
                // seen entry shows its name and description.
                if (this.game.enemiesSeen[this.game.enemyBookIndex] != 0) {
                    text = "&" + unitData[this.game.enemyBookIndex + 18][0] + "#：" + unitData[this.game.enemyBookIndex + 18][1];
                    byte headId = (byte)(this.game.enemyBookIndex + 18);
                    // enemyHeadImages holds heads for ids 18 to 33 only. Ids from 34 take the id
                    // that BattleData.aliasTypes gives, which must lie in 18 to 33 to index a
                    // head.
                    if (headId >= 34) {
                        headId = BattleData.aliasTypes[headId - 34];
                    }

                    graphics.drawImage(this.enemyHeadImages[headId - 18], 120, 98, 3);
                } else {
                    // The last head image stands for an enemy whose enemiesSeen entry is 0.
                    graphics.drawImage(this.enemyHeadImages[this.enemyHeadImages.length - 1], 120, 98, 3);
                    text = "未出现！";
                }

                graphics.setClip(15, 180, 210, 95);
                // Same fit test and scroll as the hero panel, but with a 95 px box whose top
                // is y = 180.
                if (this.measureText(text, 210)[0] < 95 / (this.lineHeight + 2)) {
                    this.panelScrollY = 95;
                }

                int lines = this.drawMarkedText(text, 15, 275 - this.panelScrollY, 210, 0, 16777215);
                if (this.panelScrollY < lines * this.lineHeight + 95) {
                    ++this.panelScrollY;
                    ++this.panelScrollY;
                } else {
                    this.panelScrollY = this.lineHeight;
                }

                graphics.setClip(0, 0, 240, 320);
                return;
            }
            // Prologue: the long story scrolls through the band y 146 to 289, starting at
            // game.storyY.
            case 23: {
                graphics.setColor(855062);
                graphics.fillRect(0, 0, 240, 320);
                this.renderer.graphics.drawImage(this.storyBackground, 0, 0, 20);
                String story = "东汉末年，天下大乱，先有黄巾之乱，后有董卓篡权。一代奸雄曹操，挟天子以令诸侯，平定北方，实力日益强大。而曹操的野心并没有停止，一心想要踏平江东，一统天下。而此时，屯兵新野，又有诸葛亮相助的刘备，就成了曹操的眼中钉，一场大战在所难免。这一场旷世大战，正是大将建功立业的机会！此前一直默默无闻的赵云赵子龙，终于到了大显神威的时刻！";
                graphics.setClip(0, 146, 240, 144);
                // The clip limits the story to the band y 146..289. The line count drawn is stored
                // in storyLines.
                this.game.storyLines = this.drawWrappedText(story, 5, this.game.storyY, 230, 9345409, 15978394);
                graphics.setClip(0, 0, 240, 320);
                // Only one of the transition, the continue prompt and the skip label is drawn;
                // game.storyScrolled switches from skip to continue.
                if (this.transitioning) {
                    this.drawTransition((byte)1, this.transitionFrame);
                } else if (this.game.storyScrolled) {
                    // frameCount % 6 == 0 shows the prompt one frame in six.
                    if (BattleScreen.frameCount % 6 == 0) {
                        drawShadowText("按5键继续", 120, 315, 33, 0, 16777215);
                    }
                } else {
                    drawShadowText("跳过", 237, 318, 40, 0, 16777215);
                }

                return;
            }
            case 24:
                this.drawStory();
                break;
            // Second story page, with its text revealed downward by game.introReveal.
            case 25: {
                graphics.setColor(855062);
                graphics.fillRect(0, 0, 240, 320);
                this.renderer.graphics.drawImage(this.storyBackground, 0, 0, 20);
                String text = "经过侦查兵的试探，夏侯惇的十万大军，气势汹汹，杀奔博望坡。打头阵的是荆州降将文聘，一场大战拉开序幕。";
                // storyTextHeight is recomputed every frame as lines * (lineHeight + 2).
                this.storyTextHeight = this.countLines(text, 210) * (this.lineHeight + 2);
                // The clip height introReveal reveals the text from the top as it grows.
                graphics.setClip(0, 146, 240, this.game.introReveal);
                this.drawWrappedText(text, 15, 146, 210, 9345409, 15978394);
                graphics.setClip(0, 0, 240, 320);
                if (this.transitioning) {
                    this.drawTransition((byte)1, this.transitionFrame);
                } else if (BattleScreen.frameCount % 6 == 0) {
                    drawShadowText("按5键继续", 120, 315, 33, 0, 16777215);
                }

                return;
            }
            case 26: {
                this.paintInterface((byte)0, 0, 0);

                // Each shop row draws the menuLabels entry for its item id.
                for (byte i = 0; i < this.menuItems.length; ++i) {
                    boolean active = false;
                    // Items 4, 5 and 6 show in green while activeBuffs[id] > 0, so activeBuffs
                    // needs at least seven entries.
                    if ((this.menuItems[i] == 4 || this.menuItems[i] == 5 || this.menuItems[i] == 6) && this.game.activeBuffs[this.menuItems[i]] > 0) {
                        active = true;
                    }

                    if (active) {
                        drawShadowText(this.menuLabels[this.menuItems[i]], 120, 60 + 30 * i, 17, 0, 65280);
                    } else {
                        drawShadowText(this.menuLabels[this.menuItems[i]], 120, 60 + 30 * i, 17, 0, 16777215);
                    }
                }

                // The pointer sits two characters plus 15 px left of centre and bobs by 1 px.
                // game.levelEnemies serves as the selected row index here.
                this.paintInterface((byte)9, 120 - 2 * this.charWidth - 15 + BattleScreen.frameCount / 2 % 2, 60 + this.game.levelEnemies * 30);
                // game.levelCoins selects a notice here: 1 for already bought, 2 for usable only
                // in battle. Any other non-zero value draws the empty frame.
                if (this.game.levelCoins != 0) {
                    drawFrameBorder(0, 130, 60);
                    if (this.game.levelCoins == 1) {
                        drawShadowText("已购买", 120, 140, 17, 9345409, 399656);
                    } else if (this.game.levelCoins == 2) {
                        drawShadowText("战斗场景才能使用", 120, 140, 17, 9345409, 399656);
                    }
                }
                return;
            }
            // State 27 draws nothing over the black fill, and hideNotify also leaves the game
            // running in this state.
            case 27:
                return;
            default:
                break;
        }
    }
	
	
	/**
	 * Chapter intro for state 24. While game.selectedIndex names a stage (below
	 * bandStatus.length), it shows that stage's opening text. Past the last stage it shows the
	 * four slogans instead. Both are revealed downward by game.textClipHeight.
	 */
	private void drawStory() {
		graphics.setColor(855062);
		graphics.fillRect(0, 0, 240, 320);
		renderer.graphics.drawImage(this.chapterBackground, 0, 0, 20);
		if (game.selectedIndex < game.bandStatus.length) {
			String text = this.chapterTexts[game.selectedIndex][1];
			this.chapterTextHeight = countLines(text, 210) * (this.lineHeight + 2);
			graphics.setClip(0, 146, 240, game.textClipHeight);
			drawWrappedText(text, 15, 146, 210, 9345409, 15978394);
			graphics.setClip(0, 0, 240, 320);
			// storyState 2 adds the box announcing the stage's title, wrapped in & and # so the
			// title is highlighted.
			if (game.storyState == 2) {
				drawTextBox(new StringBuffer().append("&").append(this.chapterTexts[game.selectedIndex][0]).append("#大关开启!").toString(), 145, 9345409, 399656);
			}
		} else {
			// The slogans are drawn centred, one per line, with the same line pitch used for the
			// height.
			chapterTextHeight = this.slogans.length * (this.lineHeight + 2);
			graphics.setClip(0, 146, 240, game.textClipHeight);
			for (byte i = 0; i < this.slogans.length; i++) {
				drawShadowText(this.slogans[i], 120, 146 + i * (this.lineHeight + 2), 17, 9345409, 15978394);
			}
			graphics.setClip(0, 0, 240, 320);
			if (game.storyState == 2) {
				this.drawTextBox("恭喜您，打通剧情模式。继续游戏，可随意挑战任意关卡，将各种神兵利器收集齐全。", 145, 9345409, 399656);
			}
		}
		// The transition replaces the continue prompt while it runs.
		if (transitioning) {
			drawTransition((byte) 1, transitionFrame);
		} else if (BattleScreen.frameCount % 6 == 0) {
			drawShadowText("按5键继续", 120, 315, 33, 0, 16777215);
		}
	}

	/**
	 * Loads the three point images once. images[0] is the menu arrow; images[1] and images[2] are
	 * the help page arrows.
	 */
	protected final void loadPointImages() {
		if (this.images == null) {
			this.images = Collision.loadImages("/point", 3);
		}
	}

	protected final void loadMenuImages() {
		if (menuImages == null) {
			menuImages = Collision.loadImages("/menu", 2, new int[]{28965, 1872});
		}
	}

	/**
	 * Clears every slot and then the array, and lets Collision release images. A second call finds
	 * null and does nothing. Most other release methods follow the same pattern.
	 */
	protected final void releaseMenuImages() {
		if (menuImages != null) {
			for (byte i = 0; i < menuImages.length; i++) {
				menuImages[i] = null;
			}
			menuImages = null;
			Collision.releaseImages();
		}
	}

	/**
	 * About screen: lines are lineHeight apart with no extra gap, starting at y 32 over backdrop
	 * kind 0.
	 */
	private void drawAbout() {
		paintInterface((byte) 0, 0, 0);
		for (byte i = 0; i < this.aboutTexts.length; i++) {
			drawShadowText(this.aboutTexts[i], 15, 32 + this.lineHeight * i, 20, 0, 16777215);
		}
	}

	protected final void loadLogoImages() {
		if (this.logoImages == null) {
			logoImages = Collision.loadImages("/logo", 2);
		}
	}

	protected final void unloadLogoImages() {
		if (this.logoImages != null) {
			for (byte i = 0; i < this.logoImages.length; i++) {
				logoImages[i] = null;
			}
			logoImages = null;
			Collision.releaseImages();
		}
	}

	/**
	 * All three city sets load together, guarded only by campImages. Loading twice is a no-op.
	 */
	protected final void loadCampImages() {
		if (campImages == null) {
			campImages = Collision.loadImages("/city", 2, new int[]{26950, 266});
			juqingImages = Collision.loadImages("/city/juqing", 2, new int[]{481, 436});
			campSpotIcons = Collision.loadImages("/city/tishi", 3, new int[]{219, 212, 208});
		}

	}

	/**
	 * Unlike releaseMenuImages, this calls Collision.releaseImages even when nothing was loaded.
	 */
	protected final void releaseCampImages() {
		if (this.campImages != null) {
			for (byte i = 0; i < this.campImages.length; i++) {
				campImages[i] = null;
			}
			campImages = null;
		}

		if (this.juqingImages != null) {
			for (byte i = 0; i < this.juqingImages.length; i++) {
				juqingImages[i] = null;
			}
			juqingImages = null;
		}
		if (this.campSpotIcons != null) {
			for (byte i = 0; i < this.campSpotIcons.length; i++) {
				campSpotIcons[i] = null;
			}
			campSpotIcons = null;
		}
		Collision.releaseImages();

	}


	/**
	 * Camp screen, drawn in this order: background, counter banner, spot icons, the selected
	 * spot's stack, badges, then the marquee, the dialog or the ending box.
	 */
	private void drawCamp() {
		graphics.drawImage(this.campImages[0], 0, 0, 20);
		drawTurnBanner(170, 22, true);
		// Every spot except the selected one gets an icon, with its x from row 0 and its y from
		// row 2 of campSpotPositions, anchored HCENTER|TOP.
		for (byte i = 0; i < game.cityTypes.length; i++) {
			if (i != game.cityIndex) {
				int c = 0;
				if (game.cityTypes[i] == 8) {
					c = 0;
				} else if (game.cityTypes[i] == 9) {
					c = 1;
				} else {
					c = 2;
				}
				graphics.drawImage(this.campSpotIcons[c], this.campSpotPositions[0][i], this.campSpotPositions[2][i], 17);
			}

		}
		// The selected spot stacks panel kind 17, its word and panel kind 19 upward from the row 1
		// y. All three bob together by frameCount / 2 % 3.
		paintInterface((byte) 17, this.campSpotPositions[0][game.cityIndex], this.campSpotPositions[1][game.cityIndex] - 36 - BattleScreen.frameCount / 2 % 3);
		// The cityTypes value doubles as the word sprite id.
		paintWord(game.cityTypes[game.cityIndex], (byte) 0, this.campSpotPositions[0][game.cityIndex], this.campSpotPositions[1][game.cityIndex] - 28 - BattleScreen.frameCount / 2 % 3);

		paintInterface((byte) 19, this.campSpotPositions[0][game.cityIndex], this.campSpotPositions[1][game.cityIndex] - 8 - BattleScreen.frameCount / 2 % 3);
		graphics.drawImage(this.campImages[1], this.campSpotPositions[0][game.cityIndex], this.campSpotPositions[2][game.cityIndex] + BattleScreen.frameCount / 2 % 3, 17);
		// The juqing animation sits at spot 3, 60 px above that spot's row 2 y, centred.
		graphics.drawImage(this.juqingImages[BattleScreen.frameCount / 2 % this.juqingImages.length], this.campSpotPositions[0][3], this.campSpotPositions[2][3] - 60, 3);
		// recruitBadge marks spot 1 and alertAtCity0 marks spot 0 with the blinking badge from
		// sheet 9.
		if (game.recruitBadge) {
			drawBottomSprite((byte) 9, this.campSpotPositions[0][1] - 10, campSpotPositions[1][1] - 5, BattleScreen.frameCount % blinkFrames.length);
		}
		if(game.alertAtCity0) {
			drawBottomSprite((byte) 9, this.campSpotPositions[0][0] + 5, campSpotPositions[1][0] - 5, BattleScreen.frameCount % blinkFrames.length);
		}
		// Only cityMode 0 shows the marquee and the two corner images.
		if (game.cityMode == 0) {
			if (message != null) {
				drawTiled((byte) 0, marqueeX, marqueeY - 2, marqueeWidth, lineHeight + 4);
				// The message slides left: its x is marqueeX + marqueeWidth - marqueeTick * marqueeStep. It
				// is drawn only while its right end (x + length * charWidth) is still right of
				// marqueeX. E.g. marqueeX 10, marqueeWidth 200, product 100 and 5 chars of width 12 give x
				// 110 and end 170, so it is drawn.
				if (marqueeX + marqueeWidth - marqueeTick * marqueeStep + message.length() * charWidth > marqueeX) {
					drawShadowText(message, marqueeX + marqueeWidth - marqueeTick * marqueeStep, marqueeY, 20, 0, 16777215);
				}
			}
			// Anchors 36 (LEFT|BOTTOM) and 40 (RIGHT|BOTTOM) pin the two images to the lower
			// screen corners.
			graphics.drawImage(heroImage, 0, 320, 36);
			graphics.drawImage(bottomBar, 240, 320, 40);

		}

		if (transitioning) {
			drawTransition((byte) 0, transitionFrame);
		} else if (game.cityMode != 0) {
			// cityMode 1 is a dialog. When a line has finished (active is false) and more lines
			// remain, the next line is loaded before drawing, so lines follow one another without
			// a separate call. After the last line the box stays hidden.
			if (game.cityMode == 1) {
				if (dialogText == null) {
					active = false;
				} else {
					if (!active && dialogIndex < dialogLines.length - 1) {
						dialogIndex++;
						showCurrentMessage();
					}
					nextPageStart = drawRevealText(dialogText, counter, 10, 260, 220, 399656);
					// The portrait is drawn only for lines spoken by unit 17.
					if (active && Byte.parseByte(dialogLines[dialogIndex][0]) == 17) {
						graphics.drawImage(game.battleData.portrait, 0, 255, 36);
					}
				}
			} else if (game.cityMode == 2) {
				String[] texts = {"恭喜将军打败&曹操#，您可以再次挑战所有关卡，但敌人能力大幅提升，你还有本事再次打败他们吗？", "将军虽然打败了&曹操#，但是&倚天剑#还没到手，不觉得遗憾吗？反复挑战&曹操#，就有机会得到这把旷世神剑。"};
				String text;
				if (game.newEquipment != null && game.newEquipment.length > 0) {
					text = texts[0];
				} else if (BattleScreen.ownedSwords[3] == 1) {
					text = texts[0];
				} else {
					text = texts[1];
				}
				drawTextBox(text, 106, 9345409, 399656);
			}
		}
	}

	/**
	 * Camp menu: entries 50 px apart from y 80. The selected entry uses panel kind 18 and word
	 * state 1; the others use kind 17 and state 0.
	 */
	private void drawCampMenu() {
		paintInterface((byte) 0, 0, 0);
		for (byte i = 0; i < this.campMenuIds.length; i++) {
			if (game.campMenuIndex == i) {
				paintInterface((byte) 18, 120, 80 + i * 50);
				paintWord(this.campMenuIds[i], (byte) 1, 120, 80 + i * 50 + 8);
			} else {
				paintInterface((byte) 17, 120, 80 + i * 50);
				paintWord(this.campMenuIds[i], (byte) 0, 120, 80 + i * 50 + 8);
			}

		}
	}

	/**
	 * Same layout as drawCampMenu, but with four entries 40 px apart from y 70.
	 */
	private void drawBattleMenu() {
		paintInterface((byte) 0, 0, 0);
		for (byte i = 0; i < this.battleMenuIds.length; i++) {
			if (game.battleMenuIndex == i) {
				paintInterface((byte) 18, 120, 70 + i * 40);
				paintWord(this.battleMenuIds[i], (byte) 1, 120, 70 + i * 40 + 8);
			} else {
				paintInterface((byte) 17, 120, 70 + i * 40);
				paintWord(this.battleMenuIds[i], (byte) 0, 120, 70 + i * 40 + 8);
			}
		}
	}

	/**
	 * System menu, laid out like drawBattleMenu.
	 */
	private void drawSystemMenu() {
		paintInterface((byte) 0, 0, 0);
		for (byte i = 0; i < this.systemMenuIds.length; i++) {
			if (game.systemMenuIndex == i) {
				paintInterface((byte) 18, 120, 70 + i * 40);
				paintWord(this.systemMenuIds[i], (byte) 1, 120, 70 + i * 40 + 8);
			} else {
				paintInterface((byte) 17, 120, 70 + i * 40);
				paintWord(this.systemMenuIds[i], (byte) 0, 120, 70 + i * 40 + 8);
			}
		}
	}

	/**
	 * Equipment screen. equipScreenState 0 browses the hero card; 1 to 3 pick from the gun, sword
	 * or armour row; 4 to 6 show a notice over the row that game.savedSubState names. Each branch
	 * only builds the text, and the scroll box at the end draws it.
	 */
	private void drawEquipment() {
		paintInterface((byte) 4, 0, 0);
		paintInterface((byte) 20, 120, 32);
		drawCharacter(70, 130);
		String text = "";
		switch (game.equipScreenState) {
			case 0:
				// Row 0 holds the three equipped slots at x 110 + 34 * blinkTimer2, where
				// blinkTimer2 is 0 for gun, 1 for sword and 2 for armour.
				if (game.equipRow == 0) {
					// cursorBlinkFrames {0, 0, 1, 1} indexed by frameCount switches the border frame
					// every 2 frames, with a period of 4.
					paintBorderBox(this.cursorBlinkFrames[BattleScreen.frameCount % this.cursorBlinkFrames.length], 110 + 34 * game.blinkTimer2, 60, 32, 41);
					if (game.blinkTimer2 == 0) {
						// A negative equipped id means the slot is empty.
						if (BattleScreen.equippedGun >= 0) {
							text = new StringBuffer().append("&").append(this.equipmentData[0][BattleScreen.equippedGun][0]).append("#，").append(this.equipmentData[0][BattleScreen.equippedGun][1]).toString();
						} else {
							text = "未装备枪！";
						}
					} else if (game.blinkTimer2 == 1) {
						if (BattleScreen.equippedSword >= 0) {
							text = new StringBuffer().append("&").append(this.equipmentData[1][BattleScreen.equippedSword][0]).append("#，").append(this.equipmentData[1][BattleScreen.equippedSword][1]).toString();
						} else {
							text = "未装备剑！";
						}
					} else if (game.blinkTimer2 == 2) {
						if (BattleScreen.equippedArmor >= 0) {
							text = new StringBuffer().append("&").append(this.equipmentData[2][BattleScreen.equippedArmor][0]).append("#，").append(this.equipmentData[2][BattleScreen.equippedArmor][1]).toString();
						} else {
							text = "未装备护甲！";
						}
					}
				} else if (game.equipRow == 1) {
					paintBorderBox(this.cursorBlinkFrames[BattleScreen.frameCount % this.cursorBlinkFrames.length], 110, 107, 32, 33);
					text = this.skillTexts[0][BattleScreen.equippedSword + 1];
				} else if (game.equipRow == 2) {
					paintBorderBox(this.cursorBlinkFrames[BattleScreen.frameCount % this.cursorBlinkFrames.length], 110, 146, 32, 33);
					text = this.skillTexts[1][BattleScreen.equippedGun + 1];
				}
				break;
			// States 1 to 3 open a row of four icons 44 px apart at y 145, inside a frame that
			// starts at y 135.
			case 1:
			case 2:
			case 3:
				drawFrameBorder(0, 135, 61);
				if (game.equipScreenState == 1) {
					for (byte i = 0; i < BattleScreen.ownedGuns.length; i++) {
						// Unowned items show the empty icon. Owned items show their tier, plus a
						// blinking badge while their new mark is set.
						if (BattleScreen.ownedGuns[i] == 0) {
							drawEquipIcon((byte) 3, i, 36 + i * 44, 145);
						} else {
							drawEquipIcon((byte) 0, i, 36 + i * 44, 145);
							if (i < game.newGunMarks.length && game.newGunMarks[i] > 0) {
								drawBottomSprite((byte) 9, 36 + i * 44 + 16, 145, BattleScreen.frameCount % blinkFrames.length);
							}

						}
					}
					// blinkTimer2 indexes the owned array directly, so it must stay below its
					// length.
					if (BattleScreen.ownedGuns[game.blinkTimer2] == 0) {
						text = "此枪未获得！";
					} else {
						text = new StringBuffer().append("&").append(this.equipmentData[0][game.blinkTimer2][0]).append("#，").append(this.equipmentData[0][game.blinkTimer2][1]).toString();
					}
				} else if (game.equipScreenState == 2) {
					for (byte i = 0; i < BattleScreen.ownedSwords.length; i++) {
						if (BattleScreen.ownedSwords[i] == 0) {
							drawEquipIcon((byte) 3, i, 36 + i * 44, 145);
						} else {
							drawEquipIcon((byte) 1, i, 36 + i * 44, 145);
							if (i < game.newSwordMarks.length && game.newSwordMarks[i] > 0) {
								drawBottomSprite((byte) 9, 36 + i * 44 + 16, 145, BattleScreen.frameCount % blinkFrames.length);
							}

						}
					}
					if (BattleScreen.ownedSwords[game.blinkTimer2] == 0) {
						text = "此剑未获得！";
					} else {
						text = new StringBuffer().append("&").append(this.equipmentData[1][game.blinkTimer2][0]).append("#，").append(this.equipmentData[1][game.blinkTimer2][1]).toString();
					}
				} else if (game.equipScreenState == 3) {
					for (byte i = 0; i < BattleScreen.ownedArmors.length; i++) {
						if (BattleScreen.ownedArmors[i] == 0) {
							drawEquipIcon((byte) 3, i, 36 + i * 44, 145);
						} else {
							drawEquipIcon((byte) 2, i, 36 + i * 44, 145);
							if (i < game.newArmorMarks.length && game.newArmorMarks[i] > 0) {
								drawBottomSprite((byte) 9, 36 + i * 44 + 16, 145, BattleScreen.frameCount % blinkFrames.length);
							}
						}
					}
					if (BattleScreen.ownedArmors[game.blinkTimer2] == 0) {
						text = "此盔甲未获得！";
					} else {
						text = new StringBuffer().append("&").append(this.equipmentData[2][game.blinkTimer2][0]).append("#，").append(this.equipmentData[2][game.blinkTimer2][1]).toString();
					}
				}
				// The cursor frames the item at blinkTimer2 in the open row.
				paintBorderBox(this.cursorBlinkFrames[BattleScreen.frameCount % this.cursorBlinkFrames.length], 36 + 44 * game.blinkTimer2, 145, 32, 41);
				break;
			// States 4 to 6 are notices. savedSubState says which row was open, so the description
			// of the item at blinkTimer2 stays under the notice.
			case 4:
			case 5:
			case 6:
				String label = "";
				if (game.equipScreenState == 4) {
					label = "已装备";
				} else if (game.equipScreenState == 5) {
					label = "未获得";
				} else if (game.equipScreenState == 6) {
					label = "弱也要装备？";
				}
				this.drawTextBox(label, 135, 9345409, 399656);
				if (game.savedSubState == 1) {
					if (BattleScreen.ownedGuns[game.blinkTimer2] == 0) {
						text = "此枪未获得！";
					} else {
						text = new StringBuffer().append("&").append(this.equipmentData[0][game.blinkTimer2][0]).append("#，").append(this.equipmentData[0][game.blinkTimer2][1]).toString();
					}
				} else if (game.savedSubState == 2) {
					if (BattleScreen.ownedSwords[game.blinkTimer2] == 0) {
						text = "此剑未获得！";
					} else {
						text = new StringBuffer().append("&").append(this.equipmentData[1][game.blinkTimer2][0]).append("#，").append(this.equipmentData[1][game.blinkTimer2][1]).toString();
					}
				} else if (game.savedSubState == 3) {
					if (BattleScreen.ownedArmors[game.blinkTimer2] == 0) {
						text = "此盔甲未获得！";
					} else {
						text = new StringBuffer().append("&").append(this.equipmentData[2][game.blinkTimer2][0]).append("#，").append(this.equipmentData[2][game.blinkTimer2][1]).toString();
					}
				}
				break;
		}

		// scroll the description text upward inside the clip area
		graphics.setClip(15, 206, 210, 70);
		// Scroll rule, e.g. with lineHeight 16: 70 / 18 = 3, so text of at most 2 lines pins
		// characterScroll at 70 and sits still at y 206. Longer text rises 2 px per frame from y 276 -
		// offset and restarts once the offset passes lineCount * lineHeight + 70.
		if (measureText(text, 210)[0] < 70 / (this.lineHeight + 2)) {
			this.characterScroll = 70;
		}
		int lineCount = drawMarkedText(text, 15, 276 - this.characterScroll, 210, 0, 16777215);
		if (characterScroll < lineCount * this.lineHeight + 70) {
			characterScroll += 2;
		} else {
			characterScroll = this.lineHeight;
		}
		graphics.setClip(0, 0, 240, 320);
	}
	
	/**
	 * Hero card at a fixed position: body with shadow, health, three equipment icons, and two
	 * skill slots with tier stars. Outside battle it reads BattleScreen's equipped ids. When
	 * game.menuReturnState is 10 and a hero exists, it shows the live hero's levels and life
	 * instead.
	 */
	private void drawCharacter(int x, int y) {
		byte gunId = BattleScreen.equippedGun;
		byte swordId = BattleScreen.equippedSword;
		byte armorId = BattleScreen.equippedArmor;
		// Outside battle, health comes from the table value for the equipped armour.
		int health = BattleData.healthForArmor(armorId);
		if (game.menuReturnState == 10 && BattleData.hero != null) {
			gunId = BattleData.hero.lineLevel;
			swordId = BattleData.hero.areaLevel;
			armorId = BattleData.hero.armorId;
			health = BattleData.hero.life;
		}
		graphics.setColor(3348751);
		// The shadow ellipse width comes from the spread of two actorFrames values. E.g. -20 and
		// 20 give leftX 50, rightX 90, radius 20 and a 40x6 ellipse centred on x 70.
		int leftX = 70 + this.actorFrames[actorActions[0][actorStep][0]][1][0];
		int radius = Math.abs(70 + this.actorFrames[actorActions[0][actorStep][0]][1][2] - leftX) / 2;
		graphics.fillArc(70 - radius, 127, radius << 1, 6, 0, 360);
		// direct true draws the parts at screen coordinates around 70, 130, without viewport
		// culling.
		this.drawSprites(this.actorImages, this.actorModules, this.actorFrames, 70, 130, actorActions[0][actorStep][0], true, true, true);
		drawShadowText(new StringBuffer().append("体力:").append(health).toString(), 15, 145, 20, 0, 16777215);
		// Each slot shows its tier from the matching strip, or the empty icon for a negative id.
		if (gunId >= 0) {
			drawEquipIcon((byte) 0, gunId, 110, 60);
		} else {
			drawEquipIcon((byte) 3, gunId, 110, 60);
		}
		if (swordId >= 0) {
			drawEquipIcon((byte) 1, swordId, 144, 60);
		} else {
			drawEquipIcon((byte) 3, swordId, 144, 60);
		}
		if (armorId >= 0) {
			drawEquipIcon((byte) 2, armorId, 178, 60);
		} else {
			drawEquipIcon((byte) 3, armorId, 178, 60);
		}
		// Skill slot icons: side 1 at y 107 for the ice skill and side 2 at y 146 for the fire
		// skill.
		drawSideMarker((byte) 1, 110, 107, (byte) 0);
		// In battle with no hero, or with a hero in state 9, both slots are covered by tile kind
		// 4.
		if ((game.menuReturnState == 10) && (BattleData.hero == null || BattleData.hero != null && BattleData.hero.state == 9)) {
			drawTiled((byte) 4, 110, 107, 32, 33);
		}
		drawShadowText("玄冰斩", 144, 107, 20, 0, 14482636);

		// One star per tier, id + 1 stars, 11 px apart: -1 draws none and 3 draws four.
		for (byte i = 0; i < swordId + 1; i++) {
			paintInterface((byte) 11, 144 + i * 11, 126);
		}

		drawSideMarker((byte) 2, 110, 146, (byte) 0);
		if ((game.menuReturnState == 10) && (BattleData.hero == null || BattleData.hero != null && BattleData.hero.state == 9)) {
			drawTiled((byte) 4, 110, 146, 32, 33);
		}
		drawShadowText("火龙击", 144, 146, 20, 0, 14482636);
		for (byte i = 0; i < gunId + 1; i++) {
			paintInterface((byte) 12, 144 + i * 11, 165);
		}
	}

	/**
	 * Loads unit 17's actor tables and images, the speech images and the spear images. Each part
	 * has its own null test, so a call after a partial release reloads only what is missing.
	 */
	protected final void loadHeroActor() {
		if (actorActions == null) {
			actorActions = BattleData.loadActorData((byte) 17);
			// The counts come from BattleData.actorSizes[17]: entry 0 for the .mou table, entry 1
			// for the frame table, and entry 2 sets the length of actorImages.
			actorModules = Collision.loadTable(BattleData.actorSizes[17][0], 5, "/actors/" + 17 + "/0.mou");
			actorFrames = Collision.loadFrameTable(
					BattleData.actorSizes[17][1], 4, "/actors/" + 17 + "/0.fl",
					"/actors/" + 17 + "/0.frm");
		}
		if (speechBubbles == null) {
			speechBubbles = Collision.loadImages("/playerHeadTiShi", 2, new int[] {481, 549});
		}
		if (idleSpeech == null) {
			idleSpeech = Collision.loadImages("/playerHeadTiShiStr/0", 5, new int[] {469, 512, 513, 497, 500});
		}
		if (hurtSpeech == null) {
			hurtSpeech = Collision.loadImages("/playerHeadTiShiStr/1", 3, new int[] {465, 398, 489});
		}
		if (spearImages == null) {
			spearImages = Collision.loadImages("/weaponQiang", 4, new int[] {527, 605, 619, 795});
		}
		if (actorImages == null) {
			actorImages = new Image[BattleData.actorSizes[17][2]];
		}
		// Only empty slots are filled, so images already loaded are kept.
		for (byte i = 0; i < actorImages.length; i++) {
			if (actorImages[i] != null) continue;
			// Slot 1 is not read from disk. It is taken from spearImages by BattleScreen.equippedGun,
			// and a negative flag falls back to 0.
			if (i == 1) {
				byte index = 0;
				if (BattleScreen.equippedGun >= 0) {
					index = BattleScreen.equippedGun;
				}
				actorImages[i] = spearImages[index];
			} else {
				actorImages[i] = Collision.loadImage(
						new StringBuffer().append("/actors/").append(17).append("/").append(i).append(".png").toString(),
						BattleData.imageSizes[17][i]);
			}
		}
	}

	/**
	 * Keeps the spear at frame (0 when frame is negative) and drops the rest. After this call,
	 * setSpearImage may only be given the kept index, because the others are null.
	 */
	protected final void keepOnlySpearImage(byte frame) {
		byte keep = 0;
		if (frame >= 0) {
			keep = frame;
		}
		for (byte i = 0; i < spearImages.length; i++) {
			if (i != keep) {
				spearImages[i] = null;
			}
		}
		Collision.releaseImages();
	}

	/**
	 * Drops every hero asset. The spear shared into actorImages[1] is cleared through both arrays.
	 */
	protected final void releaseHeroActor() {
		if (spearImages != null) {
			for (byte i = 0; i < spearImages.length; i++) {
				spearImages[i] = null;
			}
		}
		spearImages = null;
		actorActions = null;
		actorModules = null;
		actorFrames = null;
		if (actorImages != null) {
			for (byte i = 0; i < actorImages.length; i++) {
				actorImages[i] = null;
			}
			actorImages = null;
		}
		if (speechBubbles != null) {
			for (byte i = 0; i < speechBubbles.length; i++) {
				speechBubbles[i] = null;
			}
			speechBubbles = null;
		}
		if (idleSpeech != null) {
			for (byte i = 0; i < idleSpeech.length; i++) {
				idleSpeech[i] = null;
			}
			idleSpeech = null;
		}
		if (hurtSpeech != null) {
			for (byte i = 0; i < hurtSpeech.length; i++) {
				hurtSpeech[i] = null;
			}
			hurtSpeech = null;
		}
		Collision.releaseImages();
	}

	/**
	 * Swaps the weapon piece: actorImages[1] becomes the spear at frame, which must be loaded.
	 */
	protected final void setSpearImage(byte frame) {
		actorImages[1] = spearImages[frame];
	}

	protected final void loadEquipImages() {
		if (equipImages == null) {
			equipImages = Collision.loadImages("/equip", 4, new int[] {4133, 3518, 3611, 229});
		}
	}

	protected final void releaseEquipFrames() {
		if (equipImages != null) {
			for (byte i = 0; i < equipImages.length; i++) {
				equipImages[i] = null;
			}
			equipImages = null;
			Collision.releaseImages();
		}
	}

	/**
	 * Draws one equipment icon. equip 3 draws the empty icon and ignores shift. Kinds 0 to 2 cut a
	 * 32x41 cell from that kind's strip, shifted left by shift * 32, so sword tier 2 at x 144
	 * draws the strip at 144 - 64.
	 */
	protected final void drawEquipIcon(byte equip, byte shift, int x, int y) {
		if (equip == 3) {
			graphics.drawImage(equipImages[3], x, y, 20);
			return;
		}
		graphics.setClip(x, y, 32, 41);
		graphics.drawImage(equipImages[equip], x - (shift << 5), y, 20);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * 绘制"招募界面".
	 */
	private void drawRecruitPanel() {
		// Recruit screen: backdrop kind 5, a title word and the counter, then the unit grid, the
		// cursor, the tip and any notice.
		paintInterface((byte) 5, 0, 0);
		paintInterface((byte) 17, 80, 27);
		paintWord((byte) 9, (byte) 0, 80, 35);
		drawTurnBanner(160, 58, false);
		// 绘制人物列表窗口
		for (byte col = 0; col < game.cellFlags.length; col++) {
			for(byte row = 0; row < game.cellFlags[col].length; row++) {
				int state = 0;
				// Cells are numbered row-major with cellFlags.length as the column count, so with
				// 6 columns row 1, col 2 is cell 8. Indices past the end of unitStatus are drawn as
				// state 2, with no price shown.
				if (row * game.cellFlags.length + col >= game.unitStatus.length
						|| game.unitStatus[row * game.cellFlags.length + col] == 0) {
					state = 2;
				} else if (game.unitStatus[row * game.cellFlags.length + col] == 2) {
					state = 1;
				} else if (game.unitStatus[row * game.cellFlags.length + col] == 1) {
					state = 0;
				}
				drawIconAt((byte) (row * game.cellFlags.length + col),
						21 + col * 33, 72 + row * 45, (byte) state);
				// Locked cells show no price, and neither do units that game.isFreeUnit reports as
				// free.
				if (state != 2) {
					if (!game.isFreeUnit((byte) (row * game.cellFlags.length + col))) {
						drawNumber(game.getUnitPrice((byte) (row * game.cellFlags.length + col)),
								21 + col * 33 + 16, 72 + row * 45 + 33 + 2, (byte) state, (byte) 2);
					}
				}
				// A blinking badge marks cells whose cellHighlights value is positive; cells past
				// the end of cellHighlights get none.
				if (row * game.cellFlags.length + col < game.cellHighlights.length) {
					if (game.cellHighlights[row * game.cellFlags.length + col] > 0) {
						drawBottomSprite((byte) 9, 21 + col * 33 + 16, 72 + row * 45 - 5,
								BattleScreen.frameCount % blinkFrames.length);
					}
				}
			}
		}
		// frameCount % 4 indexes {0, 0, 1, 1}, so the border toggles every two frames.
		paintBorderBox(cursorBlinkFrames[BattleScreen.frameCount % cursorBlinkFrames.length],
				21 + 33 * game.recruitColumn, 72 + 45 * game.gridRow, 32, 33);
		// Status 1 shows the tip with the price, status 2 the tip marked as owned, and status 0 or
		// a cell past unitStatus the locked tip.
		if (game.gridRow * game.cellFlags.length + game.recruitColumn < game.unitStatus.length
				&& game.unitStatus[game.gridRow * game.cellFlags.length + game.recruitColumn] != 0) {
			if (game.unitStatus[game.gridRow * game.cellFlags.length + game.recruitColumn] == 1) {
				drawUnitTip((byte) (game.gridRow * game.cellFlags.length + game.recruitColumn),
						(byte) 4);
			} else {
				drawUnitTip((byte) (game.gridRow * game.cellFlags.length + game.recruitColumn),
						(byte) 5);
			}
		} else {
			drawUnitTip((byte) -1, (byte) 3);
		}
		// gridSubState picks a notice: 1 confirm, 2 not enough money, 3 already owned, 4 locked, 5
		// recruited, naming the unit.
		if (game.gridSubState != 0) {
			String message = "";
			switch (game.gridSubState) {
			case 0x01:
				message = "是否招募？";
				break;
			case 0x02:
				message += "金钱不足，无法招募！可到&商店#购买。";
				break;
			case 0x03:
				message = "此兵种已拥有！";
				break;
			case 0x04:
				message = "此兵种未开启！";
				break;
			case 0x05:
				message = "招募&"
						+ unitData[(game.gridRow * game.cellFlags.length + game.recruitColumn)][0x00]
								+ "#成功！";
				break;
			default:
				break;
			}
			drawTextBox(message, 106, 9345409, 399656);
		}
	}

	/**
	 * 绘制"剧情界面"(战役选择界面).
	 */
	private void drawChapterPanel() {
		// Stage list of four rows 35 px apart from y 38. The current stage uses panel kind 16 and
		// word state 1; the others use kind 15 and state 0.
		paintInterface((byte) 4, 0, 0);
		for (byte i = 0; i < chapterWordIds.length; i++) {
			// Stages with bandStatus <= 0 are locked and show the selector panel instead of their
			// name.
			int state = game.bandStatus[i] > 0x00 ? 0x01 : 0x00;
			if (i == BattleScreen.campaignStage) {
				paintInterface((byte) 16, 120, 38 + i * 35);
				if (state != 0) {
					paintWord(chapterWordIds[i], (byte) 1, 120, 38 + i * 35 + 8);
				} else {
					drawSelectorPanel((byte) 1, 120, 38 + i * 35 + 8);
				}
			} else {
				paintInterface((byte) 15, 120, 38 + i * 35);
				if (state != 0) {
					paintWord(chapterWordIds[i], (byte) 0, 120, 38 + i * 35 + 8);
				} else {
					drawSelectorPanel((byte) 0, 120, 38 + i * 35 + 8);
				}
			}
		}
		int lines;
		// Description of the current stage, or the locked text. It scrolls in a 68 px box from y
		// 206 by the same rule as drawEquipment.
		String text = chapterTexts[BattleScreen.campaignStage][1];
		if (game.bandStatus[BattleScreen.campaignStage] <= 0x00) {
			text = "此关卡未开启！";
		}
		graphics.setClip(15, 206, 210, 68);
		if (measureText(text, 210)[0] < 68 / (lineHeight + 2)) {
			chapterScroll = 68;
		}
		lines = drawMarkedText(text, 15, 274 - chapterScroll, 210, 0, 16777215);
		if (chapterScroll < lines * lineHeight + 68) {
			chapterScroll += 2;
		} else {
			chapterScroll = lineHeight;
		}
		graphics.setClip(0, 0, 240, 320);
		// bandSubState shows the notice that the previous stage must be finished first.
		if (game.bandSubState != 0) {
			drawTextBox("您需要完成前一关卡才能开启！", 106, 9345409, 399656);
		}
	}

	/**
	 * 绘制关卡列表界面.
	 */
	private void drawStageListPanel() {
		// Level list of the current stage, with the selected level's description below it.
		paintInterface((byte) 5, 0, 0);
		paintInterface((byte) 16, 120, 25);
		paintWord(chapterWordIds[BattleScreen.campaignStage], (byte) 1, 120, 33);
		byte first;
		// The list shows at most 5 entries. The first one is placed so the selected entry lands on
		// display row game.levelListRow, and it is clamped at 0.
		if ((first = (byte) (BattleScreen.campaignSub - game.levelListRow)) < 0x00) {
			first = 0x00;
		}
		byte last;
		// last is one past the final entry shown, at most five after first. For campaignSub 6 on
		// display row 2, first is 4; stage 0 has 8 levels, so last is 8 and levels 4 to 7 are
		// shown. A stage with no levels gets last 1, and the length test below then draws nothing.
		if ((last = (byte) storyTexts[BattleScreen.campaignStage].length) - first > 5) {
			last = (byte) (first + 5);
		} else if (last == 0x00) {
			last = 0x01;
		}
		// 绘制highLight
		int top = 75 + 25 * game.levelListRow;
		// The highlight sits on display row levelListRow, so the list moves under it while the
		// selection stays in place on screen.
		graphics.setColor(8151386);
		graphics.fillRect(70, top - 2, 100, lineHeight + 4);
		graphics.fillRect(69, top - 2 + 1, 102, lineHeight + 4 - 2);
		byte status;
		for (byte i = first; i < last; i++) {
			if (i < storyTexts[BattleScreen.campaignStage].length) {
				// levelStatus is indexed across all stages: the entry's position within the stage
				// plus that stage's starting offset in bandRanges. Status 0 shows "???", 1 plain
				// text, and any other value highlighted text.
				if ((status = game.levelStatus[i + game.bandRanges[BattleScreen.campaignStage][0x00]]) == 0) {
					drawShadowText("???", 120, 75 + 25 * (i - first),
							17, 0, 16777215);
				} else if (status == 1) {
					graphics.setColor(0);
					graphics.drawString(storyTexts[BattleScreen.campaignStage][i][0],
							120, 75 + 25 * (i - first), 17);
				} else {
					drawShadowText(storyTexts[BattleScreen.campaignStage][i][0],
							120, 75 + 25 * (i - first),
							17, 0, 65280);
				}
			}
		}
		// Up arrow while an earlier level exists; down arrow while a later one does.
		if (BattleScreen.campaignSub > 0x00) {
			// frameCount / 2 % 3 bobs the arrows through offsets 0, 1, 2, each held for two frames.
			paintInterface((byte) 21, 120, 70 - BattleScreen.frameCount / 2 % 3);
		}
		if (BattleScreen.campaignSub < storyTexts[BattleScreen.campaignStage].length - 1) {
			paintInterface((byte) 22, 120, 200 + BattleScreen.frameCount / 2 % 3);
		}
		String text = storyTexts[BattleScreen.campaignStage][BattleScreen.campaignSub][1];
		// A levelStatus of 0 or less shows the locked text instead of the description.
		if (game.levelStatus[BattleScreen.campaignSub
		                   + game.bandRanges[BattleScreen.campaignStage][0x00]] <= 0x00) {
			text = "此关卡未开启！";
		}
		int lines;
		// 63 px description box from y 213, scrolled like the other boxes.
		graphics.setClip(15, 213, 210, 63);
		if (measureText(text, 210)[0] < 63 / (lineHeight + 2)) {
			levelListScroll = 63;
		}
		lines = drawMarkedText(text, 15, 276 - levelListScroll, 210, 0, 16777215);
		if (levelListScroll < lines * lineHeight + 63) {
			levelListScroll += 2;
		} else {
			levelListScroll = lineHeight;
		}
		graphics.setClip(0, 0, 240, 320);
		if (game.slotSubState != 0) {
			drawTextBox("您需要完成前一关卡才能开启！", 106, 9345409, 399656);
		}
	}

	/**
	 * 绘制"出战界面".
	 */
	private void drawDeployPanel() {
		// Deploy screen: the upper grid of chosen units, the lower list of owned units, a cursor
		// in one of them, and the tip or prompt.
		paintInterface((byte) 2, 0, 0);
		paintInterface((byte) 10, 5 - BattleScreen.frameCount / 2 % 2, 70);
		// 绘制人物列表窗口
		for (byte col = 0; col < game.deployGrid.length; col++) {
			for(byte row = 0; row < game.deployGrid[col].length; row++) {
				// A grid entry of 0 or more is a unit id, drawn with its food cost. A negative
				// entry draws the empty cell.
				if (game.deployGrid[col][row] >= 0) {
					drawIconAt(game.deployGrid[col][row],
							gridX + (32 + cellGapX) * col,
							gridY + (33 + cellGapY) * row, (byte) 0);
					drawNumber(game.getUnitFoodCost(game.deployGrid[col][row]),
							gridX + (32 + cellGapX) * col + 16,
							gridY + (33 + cellGapY) * row + 22, (byte) 0, (byte) 2);
				} else {
					drawIconAt((byte) 0, gridX + (32 + cellGapX) * col,
							gridY + (33 + cellGapY) * row, (byte) 3);
				}
			}
		}
		for (byte col = 0; col < game.cellFlags.length; col++) {
			for(byte row = 0; row < game.cellFlags[col].length; row++) {
				int state = 0;
				// cellFlags 0 is locked and shows no cost; 1 uses the normal icon strip and 2 the
				// second strip.
				if (game.cellFlags[col][row] == 0) {
					state = 2;
				} else if (game.cellFlags[col][row] == 1) {
					state = 0;
				} else if (game.cellFlags[col][row] == 2) {
					state = 1;
				}
				// The unit id is row * column count + col, the same numbering as the recruit
				// panel.
				drawIconAt((byte) (row * game.cellFlags.length + col),
						listX + (32 + listGapX) * col, listY + (33 + listGapY) * row, (byte) state);
				if (state != 2) {
					drawNumber(game.getUnitFoodCost((byte) (row * game.cellFlags.length + col)),
							listX + (32 + listGapX) * col + 16,
							listY + (33 + listGapY) * row + 22, (byte) state, (byte) 2);
				}
			}
		}
		// State 0 puts the cursor in the lower list (ownedCursor), 1 in the upper deploy grid
		// (reserveCursor), 2 shows the confirm box, and 3 draws the carried unit at dragX, dragY.
		if (game.dragState == 0) {
			paintBorderBox(cursorBlinkFrames[BattleScreen.frameCount % cursorBlinkFrames.length],
					listX + (32 + listGapX) * game.ownedCursor[0x00],
					listY + (33 + listGapY) * game.ownedCursor[0x01], 32, 33);
			if (game.cellFlags[game.ownedCursor[0]][game.ownedCursor[1]] != 0) {
				drawUnitTip((byte) (game.ownedCursor[1] * game.cellFlags.length + game.ownedCursor[0]), (byte) 0);
			} else {
				drawUnitTip((byte) -1, (byte) 1);
			}
		} else if (game.dragState == 1) {
			paintBorderBox(cursorBlinkFrames[BattleScreen.frameCount % cursorBlinkFrames.length],
					gridX + (32 + cellGapX) * game.reserveCursor[0],
					gridY + (33 + cellGapY) * game.reserveCursor[1], 32, 33);
			if (game.deployGrid[game.reserveCursor[0]][game.reserveCursor[1]] >= 0) {
				drawUnitTip(game.deployGrid[game.reserveCursor[0]][game.reserveCursor[1]], (byte) 0);
			} else {
				drawUnitTip((byte) -1, (byte) 2);
			}
		} else if (game.dragState == 2) {
			String [] textLabel = {"是否出战？", "没有粮仓也开始战斗吗？"};
			// noGranary picks the prompt, so it must be 0 or 1.
			drawTextBox(textLabel[game.noGranary], 106, 9345409, 399656);
			// dropState says which cursor's unit tip stays visible under the prompt: 0 for the
			// lower list, 1 for the upper grid.
			if (game.dropState == 0) {
				if (game.cellFlags[game.ownedCursor[0]][game.ownedCursor[1]] != 0) {
					drawUnitTip((byte) (game.ownedCursor[1] * game.cellFlags.length + game.ownedCursor[0]), (byte) 0);
				} else {
					drawUnitTip((byte) -1, (byte) 1);
				}
			} else if (game.dropState == 1) {
				if (game.deployGrid[game.reserveCursor[0]][game.reserveCursor[1]] >= 0) {
					drawUnitTip(game.deployGrid[game.reserveCursor[0]][game.reserveCursor[1]], (byte) 0);
				} else {
					drawUnitTip((byte) -1, (byte) 2);
				}
			}
		} else if (game.dragState == 3) {
			// The carried unit, its cost and its tip follow dragX, dragY.
			drawIconAt(game.dropTarget[2], game.dragX, game.dragY,
					(byte) 0);
			drawNumber(game.getUnitFoodCost(game.dropTarget[2]), game.dragX + 16,
					game.dragY + 22, (byte) 0, (byte) 2);
			drawUnitTip(game.dropTarget[2], (byte) 0);
		}
		drawShadowText("* 键翻页", 120, 302, 33, 16777215, 16711680);
		// dragState 4 runs a dialog with the same automatic line advance as the camp, using the
		// deploy portrait for unit 17.
		if (game.dragState == 4) {
			if (dialogText == null) {
				active = false;
			} else {
				if (!active && dialogIndex < dialogLines.length - 0x01) {
					dialogIndex++;
					showCurrentMessage();
				}
				nextPageStart = drawRevealText(dialogText, counter,
						10, 260, 220, 399656);
				if (active) {
					if(Byte.parseByte(dialogLines[dialogIndex][0]) == 17) {
						// 绘制对话框的背景图片
						graphics.drawImage(game.battleData.deployPortrait, 0, 255, 36);
					}
				}
			}
		}
	}

	/**
	 * 绘制单位提示窗口.
	 * @param cell 单位编号，小于0时不绘制图片
	 * @param option 提示文字的类型
	 */
	private void drawUnitTip(byte cell, byte option) {
		int textX = 15;
		int boxWidth = 210;
		// With a head image, the text starts after the image and narrows by its width: a 50 px
		// head gives textX 65 and boxWidth 160.
		if (cell >= 0x00) {
			// Anchor 36 (LEFT|BOTTOM) lines the head's bottom up with the box bottom at y 276.
			graphics.drawImage(unitHeadImages[cell], 15, 276, 36);
			int width = unitHeadImages[cell].getWidth();
			textX = width + 15;
			boxWidth = 210 - width;
		}
		String text = "";
		switch (option) {
		case 0:
			text = "&" + unitData[cell][0] + "#，" + unitData[cell][1];
			break;
		case 1:
			text = "未开启！";
			break;
		case 2:
			text = "";
			break;
		case 3:
			text = "未开启！";
			break;
		// The price is looked up for the recruit cursor's cell, not for cell, so option 4 belongs
		// to the recruit panel.
		case 4:
			text = "&" + unitData[cell][0] + "#，" + unitData[cell][1]
					+ "&购买价格#："
					+ game.getUnitPrice((byte) (game.gridRow * game.cellFlags.length + game.recruitColumn)) + "。";
			break;
		case 5:
			text = "&" + unitData[cell][0] + "#，" + unitData[cell][1] + "&已拥有#！";
			break;
		default:
			break;
		}
		int lines;
		// The count field is the scroll offset shared by every tip. The fit test pins it at 63
		// when the text fits.
		graphics.setClip(textX, 213, boxWidth, 63);
		if (this.measureText(text, boxWidth)[0x00] < 63 / (lineHeight + 2)) {
			this.count = 63;
		}
		lines = this.drawMarkedText(text, textX, 276 - this.count,
				boxWidth, 0, 16777215);
		if (this.count < lines * lineHeight + 63) {
			this.count += 2;
		} else {
			this.count = lineHeight;
		}
		graphics.setClip(0, 0, 240, 320);
	}

    /**
     * Enemy list page: the level title, the soldier and general grids by name, a cursor in one
     * grid, and the selected enemy's head and scrolling text.
     */
    private void drawEnemyList() {
        paintInterface((byte) 3, 0, 0);
        paintInterface((byte) 10, 5 - BattleScreen.frameCount / 2 % 2, 70);
        // Anchor 68 (BASELINE|LEFT) puts the title's baseline at y 70.
        drawShadowText(storyTexts[BattleScreen.campaignStage][BattleScreen.campaignSub][0], 110, 70, 68, 0xffffff, 0);
        // Columns start just past the two-char label and are three characters plus 5 px wide.
        int baseX = 15 + 2 * charWidth + 2;
        int spacingX = 3 * charWidth + 5;
        int spacingY = lineHeight + 3;
        drawShadowText("兵:", 15, 100, 20, 0x000000, 0xffffff);
        for (byte r = 0; r < game.enemySoldiers.length; r++) {
            for (byte c = 0; c < game.enemySoldiers[r].length; c++) {
                // The grids are read as [column][row]; a negative id shows ???.
                if (game.enemySoldiers[r][c] >= 0) {
                    drawShadowText(unitData[game.enemySoldiers[r][c]][0], baseX + r * spacingX, 100 + c * spacingY, 20, 0x000000, 0xffffff);
                } else {
                    drawShadowText("???", baseX + r * spacingX, 100 + c * spacingY, 20, 0x000000, 0xffffff);
                }
            }
        }
        drawShadowText("将:", 15, 165, 20, 0x000000, 0xffffff);
        for (byte r = 0; r < game.enemyGenerals.length; r++) {
            for (byte c = 0; c < game.enemyGenerals[r].length; c++) {
                if (game.enemyGenerals[r][c] >= 0) {
                    drawShadowText(unitData[game.enemyGenerals[r][c]][0], baseX + r * spacingX, 165 + c * spacingY, 20, 0x000000, 0xffffff);
                } else {
                    drawShadowText("???", baseX + r * spacingX, 165 + c * spacingY, 20, 0x000000, 0xffffff);
                }
            }
        }
        byte selectedId = -1;
        if (game.enemyInfoPanel == 0) {
            // enemyInfoPanel picks the grid holding the cursor: 0 for the soldier grid, anything else
            // for the generals grid. The box reaches 4 px past a three-char cell on each
            // side.
            paintBorderBox(cursorBlinkFrames[BattleScreen.frameCount % cursorBlinkFrames.length], baseX + game.soldierCursor[0] * spacingX - 4, 100 + game.soldierCursor[1] * spacingY - 4, 3 * charWidth + 8, lineHeight + 8);
            if (game.enemySoldiers[game.soldierCursor[0]][game.soldierCursor[1]] >= 0) {
                selectedId = game.enemySoldiers[game.soldierCursor[0]][game.soldierCursor[1]];
            }
        } else {
            paintBorderBox(cursorBlinkFrames[BattleScreen.frameCount % cursorBlinkFrames.length], baseX + game.generalCursor[0] * spacingX - 4, 165 + game.generalCursor[1] * spacingY - 4, 3 * charWidth + 8, lineHeight + 8);
            if (game.enemyGenerals[game.generalCursor[0]][game.generalCursor[1]] >= 0) {
                selectedId = game.enemyGenerals[game.generalCursor[0]][game.generalCursor[1]];
            }
        }
        if (selectedId >= 0) {
            byte id = selectedId;
            // The head comes from the aliased id, while the text keeps the real id's entry.
            if (selectedId >= 34) {
                id = BattleData.aliasTypes[selectedId - 34];
            }
            // Anchor 40 (RIGHT|BOTTOM) puts the head at the right of the box. The text width is
            // 210 minus the head width, plus 10.
            graphics.drawImage(enemyHeadImages[id - 18], 235, 276, 40);
            int maxW = 210 - enemyHeadImages[id - 18].getWidth();
            maxW += 10;
            graphics.setClip(15, 213, maxW, 63);
            String cardText = "&" + unitData[selectedId][0] + "#：" + unitData[selectedId][1];
            if (measureText(cardText, maxW)[0] < 63 / (lineHeight + 2)) {
                game.enemyInfoScroll = 63;
            }
            // The text starts enemyInfoScroll pixels above the window's bottom edge at 276.
            int textLines = drawMarkedText(cardText, 15, 276 - game.enemyInfoScroll, maxW, 0, 0xffffff);
            // scroll the description upwards, restarting once it has passed
            if (game.enemyInfoScroll < textLines * lineHeight + 63) {
                game.enemyInfoScroll += 2;
            } else {
                game.enemyInfoScroll = lineHeight;
            }
            graphics.setClip(0, 0, 240, 320);
        }
        drawShadowText("* 键翻页", 120, 302, 33, 0xffffff, 0xff0000);
    }

    protected final void setLayout(byte id) {
        layout = id;
    }

    /**
     * Creates a new TileMap on each call and loads map id into it. The previous map is dropped
     * without unloadMap, so releaseMapImages should come first when a map is loaded.
     */
    protected final void openMap(byte id) {
        battle = new TileMap();
        battle.loadMap(id, game);
    }

    /**
     * Unloads the map before dropping it, then lets Collision release images.
     */
    protected final void releaseMapImages() {
        if (battle != null) {
            battle.unloadMap();
            battle = null;
            Collision.releaseImages();
        }
    }

    /**
     * Battle scene in draw order: parallax layer 0, layer 1, skill screen tints, the battlefield,
     * parallax layer 2, the cursor, lane alerts, the counter banner, one boss bar, the blocked
     * message, fire-attack art, the overlay for the battle state, the skill cell sprite, and the
     * state's prompt or animation.
     */
    private void paintScene() {
        // background layer scrolls at half speed
        int savedOffsetX = sharedViewport.offsetX;
        // offsetX - offsetX >> 1 halves the offset: 100 becomes 50 and 101 becomes 51.
        sharedViewport.offsetX -= sharedViewport.offsetX >> 1;
        battle.drawLayer((byte) 0, true);
        sharedViewport.offsetX = savedOffsetX;
        battle.drawLayer((byte) 1, false);
        // Phase 1 of state 6 covers the scene with tile 0. Phase 2 flashes white for animStep 0 to
        // 2 and red at step 3.
        if (BattleScreen.battleState == 6 && BattleScreen.phase == 1) {
            drawTiled((byte) 0, 0, 0, 240, 320);
        } else if (BattleScreen.battleState == 6 && BattleScreen.phase == 2 && BattleScreen.animStep < 4) {
            if (BattleScreen.animStep < 3) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(0xff0000);
            }
            graphics.fillRect(0, 0, 240, 320);
        } else if (BattleScreen.mode != 0 && BattleData.hero != null && BattleData.hero.shots != null) {
            int effectsRunning = 0;
            for (byte i = 0; i < BattleData.hero.shots.length; i++) {
                if (BattleData.hero.shots[i].animating || BattleData.hero.shots[i].timer > 0) {
                    effectsRunning = 1;
                    break;
                }
            }
            if (effectsRunning != 0) {
                if (BattleScreen.mode == 1) {
                    drawTiled((byte) 2, 0, 0, 240, 320);
                } else {
                    drawTiled((byte) 1, 0, 0, 240, 320);
                }
            }
        }
        // In state 5, and in state 10 over menu 5, drawBattleOverlay refreshes the slot itself after its
        // own backdrop. So the battlefield is not drawn again here.
        if (BattleScreen.battleState != 5 && (BattleScreen.battleState != 10 || savedMode != 5)) {
            game.battleData.drawBattlefield();
        }
        // foreground layer scrolls at one and a half speed
        savedOffsetX = sharedViewport.offsetX;
        // At one and a half speed, 100 becomes 150. It is restored before drawCursorOverlay and the cell
        // sprites, which read offsetX.
        sharedViewport.offsetX += sharedViewport.offsetX >> 1;
        battle.drawLayer((byte) 2, false);
        sharedViewport.offsetX = savedOffsetX;
        // States 3 and 5 get drawCursorOverlay from drawBattleOverlay, drawn between their backdrop bands.
        if (BattleScreen.battleState != 3 && BattleScreen.battleState != 5) {
            drawCursorOverlay(BattleScreen.battleState);
        }
        // As with the battlefield above, state 5 draws these markers inside drawBattleOverlay.
        if (BattleScreen.battleState != 5 && (BattleScreen.battleState != 10 || savedMode != 5) && game.laneAlerts != null) {
            for (byte i = 0; i < game.laneAlerts.length; i++) {
                if (game.laneAlerts[i] > 0) {
                    // Alert badges sit at x 220 and y 57 + 32 * lane + 22; lane 2 puts one at y
                    // 143.
                    drawBottomSprite((byte) 8, 240 - 20, 57 + (i << 5) + 16 - 2 + 8, game.laneAlertFrame);
                }
            }
        }
        drawTurnBanner(170, 22, true);
        // Draws the portrait and health bar of the first category 6 unit found, then breaks, so
        // only one boss bar shows.
        if (BattleData.enemyIndices != null) {
            for (byte n = 0; n < BattleData.enemyIndices.length; n++) {
                if (BattleData.enemyIndices[n] >= 0) {
                    if (BattleData.units[BattleData.enemyIndices[n]] != null && BattleData.units[BattleData.enemyIndices[n]].category == 6) {
                        // boss portrait and health bar
                        byte bossHeadIndex = 5;
                        // Kinds 29 to 33 have their own head at index kind - 29; other bosses use
                        // head 5.
                        if (BattleData.units[BattleData.enemyIndices[n]].kind >= 29 && BattleData.units[BattleData.enemyIndices[n]].kind <= 33) {
                            bossHeadIndex = (byte) (BattleData.units[BattleData.enemyIndices[n]].kind - 29);
                        }
                        graphics.drawImage(bossHeadImages[bossHeadIndex], 2, 60, 36);
                        int[] colors = {0xba8c56, 0x000000, 0xffeebc, 0x8b0034};
                        int hpBarX = 2 + bossHeadImages[bossHeadIndex].getWidth();
                        int hpBarY = 30;
                        // The four rectangles each step one pixel inward. Width goes from 182 to
                        // 175 and height from 17 to 9. This leaves hpBarX and hpBarY at the inner corner,
                        // with hpBarWidth at 175 as the bar width.
                        int hpBarWidth = 175 + 2 * colors.length - 1;
                        int hpFrameHeight = 9 + 2 * colors.length;
                        for (byte i = 0; i < colors.length; i++) {
                            graphics.setColor(colors[i]);
                            graphics.drawRect(hpBarX, hpBarY, hpBarWidth, hpFrameHeight);
                            hpBarX++;
                            hpBarY++;
                            if (i == colors.length - 1) {
                                hpBarWidth--;
                            } else {
                                hpBarWidth -= 2;
                            }
                            hpFrameHeight -= 2;
                        }
                        // Clips to the 175x10 interior and tiles kind 4 six times, 192 px, which
                        // covers the whole width.
                        graphics.setClip(hpBarX, hpBarY, hpBarWidth, 10);
                        for (byte i = 0; i < 6; i++) {
                            drawTiled((byte) 4, hpBarX + (i * 32), hpBarY - 5, 32, 33);
                        }
                        graphics.setClip(0, 0, 240, 320);
                        // {colour, height} pairs whose heights sum to 10, the inner height of the
                        // frame.
                        int[] hpStripes = {0xeb0308, 2, 0xfd606b, 1, 0xeb0308, 4, 0xd11471, 2, 0xa0004f, 1};
                        int hpStripeY = hpBarY;
                        if (BattleData.units[BattleData.enemyIndices[n]].life > 0) {
                            int hpFill = BattleData.units[BattleData.enemyIndices[n]].life + BattleData.units[BattleData.enemyIndices[n]].bonusLife;
                            int hpTotal = BattleData.units[BattleData.enemyIndices[n]].maxLife + BattleData.units[BattleData.enemyIndices[n]].maxBonusLife;
                            // Health is shown in bars of 10000 points. hpBars is the bar count: at
                            // least 1, and rounded up, so hpTotal 25000 gives hpBars 3.
                            int hpBars = hpTotal / 10000 == 0 ? 1 : hpTotal / 10000;
                            if (hpBars * 10000 < hpTotal) {
                                hpBars++;
                            }
                            // On the last, partial bar, hpFill is scaled against that bar's own size.
                            // With hpTotal 25000 and hpFill 22500, 2500 of 5000 fills half of hpBarWidth.
                            if (hpFill > (hpBars - 1) * 10000) {
                                hpFill = hpBarWidth * (hpFill - ((hpBars - 1) * 10000)) / (hpTotal - ((hpBars - 1) * 10000));
                            } else {
                                byte r = (byte) (hpFill / 10000);
                                if (r > 0) {
                                    hpFill = hpFill % 10000 == 0 ? 10000 : hpFill - (r * 10000);
                                }
                                hpFill = hpBarWidth * hpFill / 10000;
                            }
                            // displayedHp is the trailing strip under the live bar. It drops one
                            // pixel per frame toward hpFill and jumps straight up when health rises.
                            // It is capped at 175, the inner width of the frame.
                            if (BattleData.units[BattleData.enemyIndices[n]].displayedHp > 175) {
                                BattleData.units[BattleData.enemyIndices[n]].displayedHp = 175;
                            }
                            if (BattleData.units[BattleData.enemyIndices[n]].displayedHp > hpFill) {
                                BattleData.units[BattleData.enemyIndices[n]].displayedHp--;
                            } else {
                                BattleData.units[BattleData.enemyIndices[n]].displayedHp = hpFill;
                            }
                            graphics.setColor(0x845757);
                            graphics.fillRect(hpBarX, hpStripeY, BattleData.units[BattleData.enemyIndices[n]].displayedHp, 10);
                            for (byte i = 0; i < hpStripes.length; i += 2) {
                                graphics.setColor(hpStripes[i]);
                                graphics.fillRect(hpBarX, hpStripeY, hpFill, hpStripes[i + 1]);
                                hpStripeY += hpStripes[i + 1];
                            }
                        }
                        // The stars count the whole bars beyond the current one, (life + bonus -
                        // 1) / 10000: 25000 gives 2, 20000 gives 1 and 10000 gives 0.
                        if (BattleData.units[BattleData.enemyIndices[n]].life > 0) {
                            byte extraBars = (byte) ((BattleData.units[BattleData.enemyIndices[n]].life + BattleData.units[BattleData.enemyIndices[n]].bonusLife - 1) / 10000);
                            if (extraBars > 0) {
                                for (byte barMark = 0; barMark < extraBars; barMark++) {
                                    graphics.drawImage(extraBarIcon, hpBarX + (barMark * 14), hpBarY + colors.length + 12, 20);
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
        // game.blocked shows dialogText in a box at y 80, sized by its line count. One line is
        // centred; more lines wrap across the full width.
        if (game.blocked) {
            int sprite = countLines(game.dialogText, 240);
            drawTiled((byte) 0, 0, 80, 240, (sprite * (lineHeight + 2)) + 10);
            if (sprite == 1) {
                drawShadowText(game.dialogText, 120, 85, 17, 0, 0xffffff);
            } else {
                drawWrappedText(game.dialogText, 0, 85, 240, 0, 0xffffff);
            }
        }
        if (BattleScreen.battleState == 6 && BattleScreen.phase == 1) {
            // Mode 3 slides in iconImages[2] and its frame. waitTicks 5 places them at x -210, 6
            // at -180, 7 at +10, and from 8 on at 0, where the poem lines appear.
            if (BattleScreen.mode == 3) {
                if (game.waitTicks >= 5) {
                    int slideX = 240;
                    if (game.waitTicks == 5) {
                        slideX = 30;
                    } else if (game.waitTicks == 6) {
                        slideX = 60;
                    } else if (game.waitTicks == 7) {
                        slideX += 10;
                    }
                    graphics.drawImage(BattleData.iconImages[2], slideX - 240, 106, 36);
                    drawFrameBorder(slideX - 240, 106, 110);
                    if (game.waitTicks >= 8) {
                        for (byte i = 0; i < poemLines[BattleScreen.fireAttackIndex].length; i++) {
                            drawShadowText(poemLines[BattleScreen.fireAttackIndex][i], 120, 106 + 10 + (i * (lineHeight + 2)), 17, 0x8e9981, 0x061928);
                        }
                    }
                }
            } else if (BattleScreen.animStep < BattleData.skillFrames[0].length) {
                if (BattleScreen.animStep <= 6) {
                    if (BattleScreen.mode != 0) {
                        drawSprites(BattleData.skillImages, BattleData.skillModules, BattleData.skillFrameData, 120, 55, BattleData.sceneFrames[BattleScreen.mode][BattleScreen.animStep], true, false, true);
                    }
                } else if (BattleScreen.animStep >= 14) {
                    int slideX = 240 + 8;
                    if (BattleScreen.animStep == 14) {
                        slideX = 30;
                    } else if (BattleScreen.animStep == 15) {
                        slideX = 60;
                    } else if (BattleScreen.animStep == 16) {
                        slideX = 250;
                    }
                    if (BattleScreen.mode == 1) {
                        graphics.drawImage(BattleData.iconImages[0], slideX, 106, 10);
                    } else {
                        graphics.drawImage(BattleData.iconImages[1], slideX, 106, 10);
                    }
                }
            }
        }
        // Drawn after the scene, so the overlay's backdrop and panel cover the battlefield.
        drawBattleOverlay(BattleScreen.battleState);
        if (BattleScreen.battleState == 6 && BattleScreen.phase == 1) {
            // The cell sprite alternates between skillFrames[1][0] and [1][1] on even and odd
            // steps. Its position is the viewport offset plus the screen centre, and flipX false
            // takes the mirroring branch of drawSprites.
            if (BattleScreen.animStep < BattleData.skillFrames[0].length) {
                drawSprites(BattleData.cellImages, BattleData.cellModules, BattleData.cellFrameData, sharedViewport.offsetX + 120, sharedViewport.offsetY + 160, BattleData.skillFrames[1][BattleScreen.animStep % 2], true, false, false);
            }
        }
        if (BattleScreen.battleState == 0) {
            // The prompt appears once stateTimer reaches 2 + 4 + 10 = 16. Before that,
            // drawTransition gets stateTimer as its step, so it draws steps 0 to 3 and nothing
            // from 4 to 15.
            if (game.stateTimer >= 2 + transitionTiles[0].length + 10) {
                drawTiled((byte) 3, 0, 0, 240, 320);
                drawFrameBorder(0, 95, 70);
                drawShadowText("是否迎敌？", 120, 105 - 5, 17, 0x8e9981, 0x061928);
                drawShadowText("是", 10, 160, 36, 0x8e9981, 0x061928);
                drawShadowText("否", 240 - 10, 160, 40, 0x8e9981, 0x061928);
            } else {
                drawTransition((byte) 0, (byte) game.stateTimer);
            }
        } else if (BattleScreen.battleState == 11) {
            drawTiled((byte) 3, 0, 0, 240, 320);
            byte j = ((byte) game.stateTimer);
            if ((j >= 0) && (j < challengeSequence.length)) {
                drawSprites(challengeImages, challengeSlots, challengeTiles, 120, 106, challengeSequence[j], true, true, true);
            }
        } else if (BattleScreen.battleState == 6 && BattleScreen.phase == 4 && BattleScreen.mode == 3) {
            drawTransition((byte) 0, (byte) BattleScreen.animStep);
        }
    }

    /**
     * Draws the overlay of one battle state. State 10 calls this again with savedMode, so id can
     * differ from the live state; the battleState == id tests then keep the panel to the live
     * state's call.
     */
    private void drawBattleOverlay(byte id) {
        switch (id) {
            case 2:
                drawTiled((byte) 3, 0, 0, 240, 320);
                if (BattleScreen.battleState == id) {
                    // barNotice 1 says a unit is recovering, 2 says food is short, and 3 asks for
                    // the unit in requiredUnit.
                    if (game.barNotice == 1) {
                        drawTextBox("恢复中...可到&商店#购买。", 106, 0x8e9981, 0x061928);
                    } else if (game.barNotice == 2) {
                        drawTextBox("粮食不足！可到&商店#购买。", 106, 0x8e9981, 0x061928);
                    } else if (game.barNotice == 3) {
                        drawTextBox("请选择建造&" + unitData[game.requiredUnit][0] + "#！", 106, 0x8e9981, 0x061928);
                    }
                    drawPanel(panelY);
                    if (BattleScreen.battleState == id) {
                        // panelState 1 also writes the bar unit's name, centred in the 32 px plate
                        // at panelY + 87, and then returns.
                        if (panelState == 1) {
                            byte panelUnit = game.unitBar[game.barColumn][game.barRow];
                            if (panelUnit >= 0) {
                                drawShadowText(unitData[panelUnit][0], 120, panelY + 87 + ((32 - lineHeight) >> 1), 17, 0, 0xffffff);
                            }
                            return;
                        }
                    }
                }
                break;
            case 3:
                // The backdrop is split at y 201 so drawCursorOverlay and the panel are drawn between the
                // two bands.
                drawTiled((byte) 3, 0, 0, 240, 122 + 79);
                drawCursorOverlay(id);
                if (BattleScreen.battleState == id) {
                    drawPanel(panelY);
                }
                drawTiled((byte) 3, 0, 122 + 79, 240, 320 - 122 - 79);
                break;
            // The panel is drawn before the backdrop tile, so the tile covers it too; the question
            // box goes on top.
            case 4:
                if (BattleScreen.battleState == id) {
                    drawPanel(panelY);
                }
                drawTiled((byte) 3, 0, 0, 240, 320);
                drawTextBox("是否撤换？", 106, 0x8e9981, 0x061928);
                break;
            // State 5 covers everything with tile 3, then redraws the battlefield, cursor, alerts
            // and panel over it. It then covers the bottom again, leaving a window from x 34 to
            // 206 and y 209 to 233.
            case 5:
                drawTiled((byte) 3, 0, 0, 240, 320);
                game.battleData.drawBattlefield();
                drawCursorOverlay(id);
                if (game.laneAlerts != null) {
                    for (byte i = 0; i < game.laneAlerts.length; i++) {
                        if (game.laneAlerts[i] > 0) {
                            drawBottomSprite((byte) 8, 240 - 20, 57 + (i << 5) + 16 - 2 + 8, game.laneAlertFrame);
                        }
                    }
                }
                if (BattleScreen.battleState == id) {
                    drawPanel(panelY);
                }
                drawTiled((byte) 3, 0, 209, 34, 24);
                drawTiled((byte) 3, 240 - 34, 209, 240 - (240 - 34), 24);
                drawTiled((byte) 3, 0, 242 - 9, 240, 320 - 242 + 9);
                break;
            case 7:
                if (BattleScreen.battleState == id) {
                    drawPanel(panelY);
                }
                drawTiled((byte) 3, 0, 0, 240, 320);
                // Names the new equipment picked by newEquipKind and newEquipTier.
                drawTextBox("获得新装备&" + equipmentData[newEquipKind][newEquipTier][0] + "#过关后进入大营装备吧！", 106, 0x8e9981, 0x061928);
                break;
            case 8: {
                drawTiled((byte) 3, 0, 0, 240, 320);
                // Black bands over y 0 to 57 and y 230 to 320 frame the win animation.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 57);
                graphics.fillRect(0, 230, 240, 90);
                byte step = (byte) game.stateTimer;
                if (step >= 0 && step < winSequence.length) {
                    drawSprites(winImages, winModules, winFrames, 120, 130, winSequence[step], true, true, true);
                }
                // frameCount / 3 % 2 shows the prompt for three frames out of six.
                if (BattleScreen.frameCount / 3 % 2 == 0) {
                    drawShadowText("按5键继续！", 120, 315, 33, 0, 0xffffff);
                    return;
                }
                break;
            }
            case 9:
                if (BattleScreen.battleState == id) {
                    drawPanel(panelY);
                }
                drawTiled((byte) 3, 0, 0, 240, 320);
                // idleTimer picks the message: 0 for defeat, 1 for the offer to clear the screen.
                if (game.idleTimer == 0) {
                    drawTextBox("很遗憾，您失败了！", 106, 0x8e9981, 0x061928);
                } else if (game.idleTimer == 1) {
                    drawTextBox("敌人突破我军防线，是否启动&全屏秒杀#挽回败局？", 106, 0x8e9981, 0x061928);
                }
                break;
            // Dialog overlay. The saved state's overlay is drawn first, skipped when savedMode is
            // 10 since that would recurse. Then the reveal box is drawn while scrollMode is 0;
            // otherwise only the panel is drawn.
            case 10:
                if (savedMode != 10) {
                    drawBattleOverlay(savedMode);
                }
                if (scrollMode == 0) {
                    if (dialogText == null) {
                        active = false;
                        drawPanel(panelY);
                        return;
                    }
                    // Same automatic advance to the next line as the camp and deploy dialogs.
                    if (!active) {
                        if (dialogIndex < dialogLines.length - 1) {
                            dialogIndex++;
                            showCurrentMessage();
                        }
                    }
                    if (scrollMode == 0) {
                        nextPageStart = drawRevealText(dialogText, counter, 10, 260, 220, 0x061928);
                        if (active) {
                            if (Byte.parseByte(dialogLines[dialogIndex][0]) == 17) {
                                // During step 1 of the first tutorial level the portrait is drawn
                                // at x 240 through renderer.drawRegion. Otherwise it is drawn at
                                // the left, anchored LEFT|BOTTOM.
                                if (BattleScreen.campaignStage == 0 && BattleScreen.campaignSub == 0 && game.dialogActive && game.tutorialStep == 1) {
                                    renderer.drawRegion(game.battleData.battlePortrait, 240, 240 + 15, 2, 40);
                                } else {
                                    graphics.drawImage(game.battleData.battlePortrait, 0, 240 + 15, 36);
                                }
                            }
                        }
                        // The panel comes back once the last line has ended.
                        if (!active) {
                            drawPanel(panelY);
                        }
                        break;
                    }
                    drawPanel(panelY);
                } else {
                    drawPanel(panelY);
                }
                break;
            case 12:
                if (BattleScreen.battleState == id) {
                    drawPanel(panelY);
                }
                // fireAttackIndex picks one of four texts and must be 0 to 3.
                drawTextBox(new String[]{"烧得好，莫要放走敌人的残兵，继续安置粮仓，排兵布阵。", "烧得好，莫要放走敌人的残兵，继续安置粮仓，排兵布阵。", "烧得好，莫要放走敌人的残兵，继续安置粮仓，排兵布阵。", "烧得好，莫要放走敌人的残兵!"}[BattleScreen.fireAttackIndex], 66, 0x8e9981, 0x061928);
                break;
            default:
                if (BattleScreen.battleState == id) {
                    drawPanel(panelY);
                }
                break;
        }
    }

    /**
     * Draws one transition step: -1 gives a white fill and any other entry a full-screen tile
     * kind. A step outside the row draws nothing.
     */
    private void drawTransition(byte group, byte step) {
        if (step >= 0 && step < transitionTiles[group].length) {
            if (transitionTiles[group][step] < 0) {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 240, 320);
            } else {
                drawTiled(transitionTiles[group][step], 0, 0, 240, 320);
            }
        }
    }

   /**
    * Battle panel at top: hero portrait and health, food counter, two skill slots, the unit bar
    * with costs, cooldowns and ready art, the bar cursor, the corner images and the tutorial
    * arrows.
    */
   private void drawPanel(int top) {
      graphics.drawImage(this.fightImages[0], 0, top, 20);
      // A missing hero, or one in state 9, greys the portrait area. A blinking hero shows image 10
      // or 11.
      if(BattleData.hero == null || BattleData.hero != null && BattleData.hero.state == 9) {
         this.drawTiled((byte)4, 2, top + 6, 66, 53);
      } else if(this.game.heroBlinking) {
         if(this.game.heroBlinkFrame == 0) {
            graphics.drawImage(this.fightImages[10], 26, top + 23, 20);
         } else if(this.game.heroBlinkFrame == 1) {
            graphics.drawImage(this.fightImages[11], 26, top + 23, 20);
         }
      }

      if(BattleData.hero != null && BattleData.hero.life > 0) {
         // pairs of (colour, stripe height)
         int[] stripes = new int[]{13500305, 1, 15597505, 1, 13500305, 4, 8248644, 1};
         // The bar width scales total life to 49 px, so 500 of 1000 gives 24 px. The stripe
         // heights sum to 7.
         int barWidth = (BattleData.hero.life + BattleData.hero.bonusLife) * 49 / (BattleData.hero.maxLife + BattleData.hero.maxBonusLife);
         int stripeY = top + 63;

         for(byte stripe = 0; stripe < stripes.length; stripe += 2) {
            graphics.setColor(stripes[stripe]);
            graphics.fillRect(16, stripeY, barWidth, stripes[stripe + 1]);
            stripeY += stripes[stripe + 1];
         }
      }

      // A negative foodStock hides the counter.
      if(this.game.foodStock >= 0) {
         this.drawNumberWithOffset(this.game.foodStock, 16, top + 75, (byte)-1);
      }

      // The skill slots are stacked at x 70, y slotY and slotY + 36. The unit bar starts at x 106,
      // with 33 px per column and 36 px per row.
      int slotY = top + 11;
      // Without a usable hero, both skill slots show the locked strip under tile kind 4.
      if(BattleData.hero == null || BattleData.hero.state == 9) {
         this.drawSideMarker((byte)2, 70, slotY, (byte)1);
         this.drawTiled((byte)4, 70, slotY, 32, 33);
         this.drawSideMarker((byte)1, 70, slotY + 3 + 33, (byte)1);
         this.drawTiled((byte)4, 70, slotY + 3 + 33, 32, 33);
      } else {
         // A lineLevel of 0 or more means the fire skill is available; it is drawn on side 2 in
         // the top slot.
         if(BattleData.hero.lineLevel >= 0) {
            // The slot counts as ready when its command counter has run out and foodStock has
            // reached the bonus base. The badge is then drawn only for skillReadyFrames 0 to 4, the range
            // of levelIndices.
            if(this.game.skillCooldowns[2] <= 0 && this.game.foodStock >= this.game.getMagicCost((byte)2)) {
               if(this.game.skillReadyFrames[2] >= 0 && this.game.skillReadyFrames[2] < this.levelIndices.length) {
                  this.drawLevelBadge((byte)2, 70, slotY, this.game.skillReadyFrames[2]);
               }
            } else {
               this.drawSideMarker((byte)2, 70, slotY, (byte)1);
               if(this.game.skillCooldowns[2] > 0 && this.game.getSkillCooldown((byte)2, BattleData.hero.lineLevel) > 0) {
                  // The clip height shows the part still charging. For example, skillCooldowns 10
                  // against a special value of 30 covers 10 * 33 / 30 = 11 px of the 33 px cell.
                  // The > 0 test above keeps the divisor non-zero.
                  int fill = this.game.skillCooldowns[2] * 33 / this.game.getSkillCooldown((byte)2, BattleData.hero.lineLevel);
                  graphics.setClip(70, slotY, 32, fill);
                  this.drawTiled((byte)4, 70, slotY, 32, 33);
                  graphics.setClip(0, 0, 240, 320);
               }
            }
         } else {
            this.drawSideMarker((byte)2, 70, slotY, (byte)1);
            this.drawTiled((byte)4, 70, slotY, 32, 33);
         }

         // The area skill follows the same rules in the lower slot, on side 1, using areaLevel.
         if(BattleData.hero.areaLevel >= 0) {
            if(this.game.skillCooldowns[1] <= 0 && this.game.foodStock >= this.game.getMagicCost((byte)1)) {
               if(this.game.skillReadyFrames[1] >= 0 && this.game.skillReadyFrames[1] < this.levelIndices.length) {
                  this.drawLevelBadge((byte)1, 70, slotY + 3 + 33, this.game.skillReadyFrames[1]);
               }
            } else {
               this.drawSideMarker((byte)1, 70, slotY + 3 + 33, (byte)1);
               if(this.game.skillCooldowns[1] > 0 && this.game.getSkillCooldown((byte)1, BattleData.hero.areaLevel) > 0) {
                  int fill = this.game.skillCooldowns[1] * 33 / this.game.getSkillCooldown((byte)1, BattleData.hero.areaLevel);
                  graphics.setClip(70, slotY + 3 + 33, 32, fill);
                  this.drawTiled((byte)4, 70, slotY + 3 + 33, 32, 33);
                  graphics.setClip(0, 0, 240, 320);
               }
            }
         } else {
            this.drawSideMarker((byte)1, 70, slotY + 3 + 33, (byte)1);
            this.drawTiled((byte)4, 70, slotY + 3 + 33, 32, 33);
         }
      }

      for(byte column = 0; column < this.game.unitBar.length; ++column) {
         for(byte row = 0; row < this.game.unitBar[column].length; ++row) {
            if(this.game.unitBar[column][row] >= 0) {
               // State 1 draws the unready strip. A unit becomes ready (state 0) only when its
               // cooldown is over and foodStock has reached its defense value.
               byte state = 1;
               if(this.game.cooldowns[column][row] <= 0 && this.game.foodStock >= this.game.getUnitFoodCost(this.game.unitBar[column][row])) {
                  state = 0;
               }

               this.drawIconAt(this.game.unitBar[column][row], 106 + column * 33, slotY + row * 36, state);
               // The cost is drawn in the icon's state, centred 22 px below the cell top.
               this.drawNumber(this.game.getUnitFoodCost(this.game.unitBar[column][row]), 106 + column * 33 + 16, slotY + row * 36 + 22, state, (byte)2);
               // While a unit is required, every other bar unit is covered by tile kind 4.
               if(this.game.requiredUnit >= 0 && this.game.requiredUnit != this.game.unitBar[column][row]) {
                  this.drawTiled((byte)4, 106 + column * 33, slotY + row * 36, 32, 33);
               } else {
                  if(this.game.cooldowns[column][row] > 0 && this.game.getUnitCooldown(this.game.unitBar[column][row]) > 0) {
                     int fill = this.game.cooldowns[column][row] * 33 / this.game.getUnitCooldown(this.game.unitBar[column][row]);
                     graphics.setClip(106 + column * 33, slotY + row * 36, 32, fill);
                     this.drawTiled((byte)4, 106 + column * 33, slotY + row * 36, 32, 33);
                     graphics.setClip(0, 0, 240, 320);
                  } else if(this.game.cooldowns[column][row] <= 0 && this.game.foodStock >= this.game.getUnitFoodCost(this.game.unitBar[column][row]) && this.game.barReadyFrames[column][row] >= 0 && this.game.barReadyFrames[column][row] <= this.iconOrder.length) {
                     int layout = this.game.barReadyFrames[column][row];
                     int cellY = slotY + row * 36;
                     int cellX = 106 + column * 33;
                     // The lookup chain is layout to iconOrder to an iconPlacement row {rect
                     // index, dx, dy}, then to a panelIconRects source rect {x, y, w, h} inside
                     // fightImages[7].
                     if(layout >= 0 && layout < this.iconOrder.length) {
                        graphics.setClip(this.iconPlacement[this.iconOrder[layout]][1] + cellX, this.iconPlacement[this.iconOrder[layout]][2] + cellY, this.panelIconRects[this.iconPlacement[this.iconOrder[layout]][0]][2], this.panelIconRects[this.iconPlacement[this.iconOrder[layout]][0]][3]);
                        this.renderer.drawRegion(this.fightImages[7], this.panelIconRects[this.iconPlacement[this.iconOrder[layout]][0]][0], this.panelIconRects[this.iconPlacement[this.iconOrder[layout]][0]][1], this.panelIconRects[this.iconPlacement[this.iconOrder[layout]][0]][2], this.panelIconRects[this.iconPlacement[this.iconOrder[layout]][0]][3], 0, this.iconPlacement[this.iconOrder[layout]][1] + cellX, this.iconPlacement[this.iconOrder[layout]][2] + cellY);
                        graphics.setClip(0, 0, 240, 320);
                     }
                  }

                  if(this.game.battleState == 2 && this.game.requiredUnit >= 0) {
                     // frameCount / 3 % 2 moves the arrow up 1 px for three ticks out of every six.
                     // Anchor 33 is HCENTER | BOTTOM.
                     graphics.drawImage(this.arrowImages[0], 106 + column * 33 + 16, slotY + row * 36 - this.game.frameCount / 3 % 2, 33);
                  }
               }
            } else {
               // An empty bar slot draws the empty cell; state 2 does not use the icon id.
               this.drawIconAt(this.game.unitBar[column][row], 106 + column * 33, slotY + row * 36, (byte)2);
            }
         }
      }

      if(this.game.battleState == 2) {
         // cursorBlinkFrames reads 0, 0, 1, 1, so the border frame switches every two ticks.
         this.paintBorderBox(this.cursorBlinkFrames[this.game.frameCount % this.cursorBlinkFrames.length], 106 + 33 * this.game.barColumn, slotY + 36 * this.game.barRow, 32, 33);
      }

      if(this.panelState == 0) {
         graphics.drawImage(this.heroImage, -1, top, 36);
         graphics.drawImage(this.bottomBar, 241, top, 40);
      } else {
         graphics.drawImage(this.fightImages[13], 120, top + 87, 17);
      }

      // tutorial hint arrow pointing at the food counter
      if(this.game.campaignStage == 0 && this.game.campaignSub == 0) {
         if(this.game.tutorialStep == 3 && !this.game.dialogActive) {
            // The x is the counter's centre, 16 + digits * 7 / 2, so 150 gives x 26.
            String foodText = String.valueOf(this.game.foodStock);
            graphics.drawImage(this.arrowImages[0], 16 + foodText.length() * 7 / 2, top + 74 - this.game.frameCount / 3 % 2, 33);
         }
      } else if(this.game.campaignStage == 0 && this.game.campaignSub == 1 && this.game.tutorialStep == 4 && !this.game.dialogActive) {
         String foodText = String.valueOf(this.game.foodStock);
         graphics.drawImage(this.arrowImages[0], 16 + foodText.length() * 7 / 2, top + 74 - this.game.frameCount / 3 % 2, 33);
      }

   }

   /**
    * Draws the counter sprite and the levelFlags number, both raised by game.counterLift.
    * withBanner adds fightImages[12] at the top right and centres the number between x + 12 and
    * the screen edge.
    */
   private void drawTurnBanner(int x, int y, boolean withBanner) {
      if(withBanner) {
         graphics.drawImage(this.fightImages[12], 240, 0 - this.game.counterLift, 24);
      }

      if(this.game.counterFlash == 0) {
         // counterFlash 0 selects action row 1, any other value selects row 0. counterFrame picks
         // the entry in that row.
         drawSprites(this.game.battleData.counterView.images, this.game.battleData.counterView.modules, this.game.battleData.counterView.frames, x, y - this.game.counterLift, this.game.battleData.counterView.actions[1][this.game.counterFrame], true, true, true);
      } else {
         drawSprites(this.game.battleData.counterView.images, this.game.battleData.counterView.modules, this.game.battleData.counterView.frames, x, y - this.game.counterLift, this.game.battleData.counterView.actions[0][this.game.counterFrame], true, true, true);
      }

      if(withBanner) {
         String levelText = String.valueOf(this.game.levelFlags);
         // With x 170 and three digits this is 182 + (240 - 182 - 21 >> 1) = 200. changedDigit
         // raises one digit by 1 px.
         this.drawNumberWithOffset(this.game.levelFlags, x + 12 + (240 - (x + 12) - levelText.length() * 7 >> 1), y - this.game.counterLift - 15, this.game.changedDigit);
      } else {
         this.drawNumberWithOffset(this.game.levelFlags, x + 15, y - this.game.counterLift - 15, this.game.changedDigit);
      }

   }

   protected final void loadFightImages() {
      // The load is skipped while the images are held, so repeated calls are cheap. The count 14
      // matches the 14 entries of fightImageSizes.
      if(this.fightImages == null) {
         this.fightImages = Collision.loadImages("/fightInterface", this.fightImageSizes.length, this.fightImageSizes);
      }

   }

   protected final void unloadFightImages() {
      if(this.fightImages != null) {
         for(byte i = 0; i < this.fightImages.length; ++i) {
            this.fightImages[i] = null;
         }

         this.fightImages = null;
         Collision.releaseImages();
      }

   }

   /**
    * The tables are loaded before the images, all guarded by challengeImages alone.
    */
   protected final void loadChallengeImages() {
      if(this.challengeImages == null) {
         this.challengeSlots = Collision.loadTable(8, 5, "/fightReady/0.mou");
         this.challengeTiles = Collision.loadFrameTable(6, 4, "/fightReady/0.fl", "/fightReady/0.frm");
         this.challengeImages = Collision.loadImages("/fightReady", 1, new int[]{12674});
      }

   }

   protected final void releaseChallengeImages() {
      if(this.challengeImages != null) {
         for(byte i = 0; i < this.challengeImages.length; ++i) {
            this.challengeImages[i] = null;
         }

         this.challengeSlots = null;
         this.challengeTiles = null;
         this.challengeImages = null;
         Collision.releaseImages();
      }

   }

   /**
    * Loads six heads and five names, each group guarded on its own.
    */
   protected final void loadBossImages() {
      if(this.bossHeadImages == null) {
         this.bossHeadImages = Collision.loadImages("/bossHead", 6, new int[]{810, 760, 836, 705, 711, 427});
      }

      if(this.bossNameImages == null) {
         this.bossNameImages = Collision.loadImages("/bossName", 5, new int[]{631, 741, 523, 620, 565});
      }

   }

   protected final void releaseBossImages() {
      if(this.bossHeadImages != null) {
         for(byte i = 0; i < this.bossHeadImages.length; ++i) {
            this.bossHeadImages[i] = null;
         }

         this.bossHeadImages = null;
         Collision.releaseImages();
      }

      if(this.bossNameImages != null) {
         for(byte i = 0; i < this.bossNameImages.length; ++i) {
            this.bossNameImages[i] = null;
         }

         this.bossNameImages = null;
         Collision.releaseImages();
      }

   }

   protected final void loadWinImages() {
      if(this.winImages == null) {
         this.winModules = Collision.loadTable(2, 5, "/win/0.mou");
         this.winFrames = Collision.loadFrameTable(2, 4, "/win/0.fl", "/win/0.frm");
         this.winImages = Collision.loadImages("/win", 1, new int[]{8612});
      }

   }

   protected final void releaseWinImages() {
      if(this.winImages != null) {
         for(byte i = 0; i < this.winImages.length; ++i) {
            this.winImages[i] = null;
         }

         this.winImages = null;
         this.winModules = null;
         this.winFrames = null;
      }

   }

   // slot layout: [active, sequence, mirrored flag, x, y, depth, frame]
   protected static void addEffectSlot(int sequence, int mirrored, int x, int y, int depth) {
      // Takes the first free slot. When every slot is busy, the effect is not added.
      for(int i = 0; i < effectSlots.length; ++i) {
         if(effectSlots[i][0] == 0) {
            effectSlots[i][0] = 1;
            effectSlots[i][1] = sequence;
            effectSlots[i][2] = mirrored;
            effectSlots[i][3] = x;
            effectSlots[i][4] = y;
            effectSlots[i][5] = depth;
            // Frame -1 keeps the slot hidden until updateEffects advances it to 0.
            effectSlots[i][6] = -1;
            return;
         }
      }

   }

   /**
    * Advances every slot by one frame and frees it after its last frame, then steps each active
    * track.
    */
   protected static void updateEffects() {
      for(int i = 0; i < effectSlots.length; ++i) {
         if(effectSlots[i][0] != 0) {
            // A slot playing sequence 1 (four frames) goes -1, 0, 1, 2, 3 and is freed on the next
            // call.
            if(effectSlots[i][6] >= effectSequences[effectSlots[i][1]].length - 1) {
               effectSlots[i][0] = 0;
            } else {
               ++effectSlots[i][6];
            }
         }
      }

      // Both parts of a track advance together; part 1 starts one frame ahead.
      for(int i = 0; i < effectTracks.length; ++i) {
         if(effectTracks[i][0][0] == 1) {
            ++effectTracks[i][0][5];
            ++effectTracks[i][1][5];
            // When part 0 passes the last of sequence 3's five frames, the track loops while its
            // hero shot is still animating and ends otherwise. Looping resets part 0 to 0 and part
            // 1 to 1.
            if(effectTracks[i][0][5] >= effectSequences[3].length) {
               if(BattleData.hero != null && BattleData.hero.shots[effectTracks[i][0][4]].animating) {
                  effectTracks[i][0][5] = 0;
                  effectTracks[i][1][5] = 1;
               } else {
                  effectTracks[i][0][0] = 0;
               }
            }

            // keep a looping track attached to its unit
            if(effectTracks[i][0][0] == 1 && BattleData.hero != null && BattleData.hero.shots[effectTracks[i][0][4]].animating) {
               effectTracks[i][0][1] = BattleData.hero.shots[effectTracks[i][0][4]].x;
               effectTracks[i][0][2] = BattleData.hero.shots[effectTracks[i][0][4]].y - BattleData.hero.shots[effectTracks[i][0][4]].height;
               effectTracks[i][1][1] = BattleData.hero.shots[effectTracks[i][1][4]].x - 30;
               effectTracks[i][1][2] = BattleData.hero.shots[effectTracks[i][1][4]].y - BattleData.hero.shots[effectTracks[i][1][4]].height;
            }
         }
      }

   }

   /**
    * Draws the slots and tracks whose depth BattleData.isInLane accepts for layer, so it is called
    * once per layer.
    */
   protected static void drawEffects(byte layer) {
      if(effectSlots != null) {
         for(int i = 0; i < effectSlots.length; ++i) {
            // A mirrored value of 0 passes true to drawSprites. Slots are drawn only on the layer
            // that BattleData.isInLane accepts for their depth.
            if(effectSlots[i][0] == 1 && effectSlots[i][6] >= 0 && BattleData.isInLane(effectSlots[i][5], layer)) {
               drawSprites(battleEffectImages, effectMou, effectFrames, effectSlots[i][3], effectSlots[i][4], effectSequences[effectSlots[i][1]][effectSlots[i][6]], effectSlots[i][2] == 0, true, false);
            }
         }
      }

      if(effectTracks != null) {
         for(int i = 0; i < effectTracks.length; ++i) {
            if(effectTracks[i][0][0] == 1 && BattleData.isInLane(effectTracks[i][0][3], layer)) {
               for(byte part = 0; part < effectTracks[i].length; ++part) {
                  // Each part is drawn only while its frame is within sequence 3, so part 0 at -1
                  // and part 1 one frame past the end are skipped.
                  if(effectTracks[i][part][5] >= 0 && effectTracks[i][part][5] <= effectSequences[3].length - 1) {
                     drawSprites(battleEffectImages, effectMou, effectFrames, effectTracks[i][part][1], effectTracks[i][part][2], effectSequences[3][effectTracks[i][part][5]], true, true, false);
                  }
               }
            }
         }
      }

   }

   /**
    * Track layout per part is [active, x, y, depth, unit, frame]. Part 1 sits 30 px left of part
    * 0. This needs BattleData.hero to be non-null, and if no track is free nothing is added.
    */
   protected static void addEffectTrack(int unit) {
      // Takes the first track whose part 0 is inactive. Depth is the shot's y, while the drawing y
      // is raised by the shot's height.
      for(int i = 0; i < effectTracks.length; ++i) {
         if(effectTracks[i][0][0] == 0) {
            effectTracks[i][0][0] = 1;
            effectTracks[i][0][1] = BattleData.hero.shots[unit].x;
            effectTracks[i][0][2] = BattleData.hero.shots[unit].y - BattleData.hero.shots[unit].height;
            effectTracks[i][0][3] = BattleData.hero.shots[unit].y;
            effectTracks[i][0][4] = unit;
            effectTracks[i][0][5] = -1;
            effectTracks[i][1][0] = 1;
            effectTracks[i][1][1] = BattleData.hero.shots[unit].x - 30;
            effectTracks[i][1][2] = BattleData.hero.shots[unit].y - BattleData.hero.shots[unit].height;
            effectTracks[i][1][3] = BattleData.hero.shots[unit].y;
            effectTracks[i][1][4] = unit;
            effectTracks[i][1][5] = 0;
            break;
         }
      }

   }

   /**
    * Loads the tables and images together, guarded by battleEffectImages.
    */
   protected static void loadEffectImages() {
      if(battleEffectImages == null) {
         effectMou = Collision.loadTable(23, 5, "/effect/0.mou");
         effectFrames = Collision.loadFrameTable(21, 4, "/effect/0.fl", "/effect/0.frm");
         battleEffectImages = Collision.loadImages("/effect", 4, new int[]{7095, 242, 5398, 5169});
      }

   }

   protected static void unloadEffectImages() {
      if(battleEffectImages != null) {
         for(byte i = 0; i < battleEffectImages.length; ++i) {
            battleEffectImages[i] = null;
         }

         battleEffectImages = null;
         effectMou = null;
         effectFrames = null;
         Collision.releaseImages();
      }

   }

   // uses the two middle values of each sorted coordinate set
   protected static int[] computeAnchors(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      // Sorting both coordinate sets hands the second and third smallest values to
      // Collision.midpoint; for x values 0, 100, 20, 10 these are 10 and 20.
      int[] xs = sortAscending(new int[]{x1, x2, x3, x4});
      int[] ys = sortAscending(new int[]{y1, y2, y3, y4});
      int centerX = Collision.midpoint(xs[1], xs[2]);
      int centerY = Collision.midpoint(ys[1], ys[2]);
      return new int[]{centerX, centerY};
   }

   /**
    * Bubble sort in place; the same array is returned.
    */
   private static int[] sortAscending(int[] values) {
      for(int pass = 0; pass < values.length; ++pass) {
         for(byte j = 0; j < values.length - pass; ++j) {
            // The j + 1 < length test stops the first pass, where j reaches the last index, from
            // reading past the end.
            if(j + 1 < values.length && values[j + 1] < values[j]) {
               int swap = values[j + 1];
               values[j + 1] = values[j];
               values[j] = swap;
            }
         }
      }

      return values;
   }

   /**
    * Draws a skill slot icon. State 0 cuts a 32x33 cell from fightImages[3], column 0 for side 1
    * and column 3 for side 2. State 1 cuts from fightImages[4], column 0 or 1. State 2 draws
    * fightImages[5] whole.
    */
   private void drawSideMarker(byte side, int x, int y, byte state) {
      if(state == 0) {
         graphics.setClip(x, y, 32, 33);
         if(side == 1) {
            graphics.drawImage(this.fightImages[3], x, y, 20);
         } else {
            graphics.drawImage(this.fightImages[3], x - 96, y, 20);
         }

         graphics.setClip(0, 0, 240, 320);
      } else if(state == 1) {
         graphics.setClip(x, y, 32, 33);
         if(side == 1) {
            graphics.drawImage(this.fightImages[4], x, y, 20);
         } else {
            graphics.drawImage(this.fightImages[4], x - 32, y, 20);
         }

         graphics.setClip(0, 0, 240, 320);
      } else if(state == 2) {
         graphics.drawImage(this.fightImages[5], x, y, 20);
      }

   }

   /**
    * Draws the ready art of a skill slot. levelIndices gives the column, plus 3 for side 2: step 3
    * on side 2 reads 1 + 3 = 4 and shifts the strip 128 px left.
    */
   private void drawLevelBadge(byte side, int x, int y, int level) {
      graphics.setClip(70, y, 32, 33);
      if(level >= 0 && level < this.levelIndices.length) {
         if(side == 1) {
            graphics.drawImage(this.fightImages[3], 70 - (this.levelIndices[level] << 5), y, 20);
         } else {
            graphics.drawImage(this.fightImages[3], 70 - (this.levelIndices[level] + 3 << 5), y, 20);
         }
      }

      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Draws a 32x33 cell. States 0 and 1 cut icon from strip 1 or 2, shifted left by icon * 32, so
    * icon 5 at x 106 puts the strip at x -54. State 2 draws the empty image and state 3 the locked
    * one; both ignore icon.
    */
   private void drawIconAt(byte icon, int x, int y, byte state) {
      if(state == 2) {
         graphics.drawImage(this.fightImages[5], x, y, 20);
      } else if(state == 3) {
         graphics.drawImage(this.fightImages[6], x, y, 20);
      } else {
         graphics.setClip(x, y, 32, 33);
         graphics.drawImage(this.fightImages[state + 1], x - (icon << 5), y, 20);
         graphics.setClip(0, 0, 240, 320);
      }

   }

   /**
    * Blinking badge. frame indexes blinkFrames, whose value picks a bottomOffsets row. Frame 2
    * reads row 1, the 37x32 cut at x - 17, y - 16; frame 0 reads the 31x24 cut at x - 13, y - 12.
    */
   private void drawBottomSprite(byte imageIndex, int x, int y, int frame) {
      graphics.setClip(this.bottomOffsets[this.blinkFrames[frame]][1] + x, this.bottomOffsets[this.blinkFrames[frame]][2] + y, this.bottomRects[this.bottomOffsets[this.blinkFrames[frame]][0]][2], this.bottomRects[this.bottomOffsets[this.blinkFrames[frame]][0]][3]);
      this.renderer.drawRegion(this.fightImages[imageIndex], this.bottomRects[this.bottomOffsets[this.blinkFrames[frame]][0]][0], this.bottomRects[this.bottomOffsets[this.blinkFrames[frame]][0]][1], this.bottomRects[this.bottomOffsets[this.blinkFrames[frame]][0]][2], this.bottomRects[this.bottomOffsets[this.blinkFrames[frame]][0]][3], 0, this.bottomOffsets[this.blinkFrames[frame]][1] + x, this.bottomOffsets[this.blinkFrames[frame]][2] + y);
      graphics.setClip(0, 0, 240, 320);
   }

	/**
	 * Loads once; a repeat call while loaded does nothing. unitHeadSizes must keep 17 entries to
	 * match the count.
	 */
	protected final void loadUnitHeads() {
		if (unitHeadImages == null) {
			unitHeadImages = Collision.loadImages("/playerHead",
					unitHeadSizes.length, unitHeadSizes);
		}
	}

	/**
	 * Clears each element and the array before Collision.releaseImages. Does nothing if not
	 * loaded.
	 */
	protected final void releaseUnitHeads() {
		if (unitHeadImages != null) {
			for (byte index = 0; index < unitHeadImages.length; index++) {
				unitHeadImages[index] = null;
			}
			unitHeadImages = null;
			Collision.releaseImages();
		}
	}

	/**
	 * enemyHeadSizes must keep 17 entries to match the count.
	 */
	protected final void loadEnemyHeads() {
		if (enemyHeadImages == null) {
			enemyHeadImages = Collision.loadImages("/enemyHead", enemyHeadSizes.length,
					enemyHeadSizes);
		}
	}

	protected final void releaseEnemyHeads() {
		if (enemyHeadImages != null) {
			for (byte index = 0; index < enemyHeadImages.length; index++) {
				enemyHeadImages[index] = null;
			}
			enemyHeadImages = null;
			Collision.releaseImages();
		}
	}

	protected final void loadNumberImages() {
		if (smallDigitsImage == null) {
			smallDigitsImage = Collision.loadImage("/num.png", 319);
		}
		if (largeDigitsImage == null) {
			largeDigitsImage = Collision.loadImage("/num2.png",
					320);
		}
	}

	/**
	 * Draws value centred on x with the small digits, 7 px apart in a 6x8 clip. For 25 at x 100
	 * the first digit starts at x 93.
	 */
	private void drawNumber(int value, int x, int y, byte digitStyle,
			byte extra) {
		// Value must be non-negative; a '-' sign would make Integer.valueOf throw
		// NumberFormatException.
		String text = String.valueOf(value);

		int startX = x - (text.length() * 7 >> 1);

		for (byte i = 0; i < text.length(); i++) {
			int digit = Integer.valueOf(String.valueOf(text.charAt(i)))
					.intValue();
			int x2 = startX + i * 7;
			graphics.setClip(x2, y, 6, 8);
			// Digit d in style s sits at 6 * d + 60 * s in the strip.
			graphics.drawImage(smallDigitsImage, x2 - digit * 6 - digitStyle
					* 60, y, 20);
			graphics.setClip(0, 0, 240, 320);
		}
	}

	/**
	 * Draws value left-aligned with the large digits, 7 px apart. The digit at index selected is
	 * raised 1 px, and -1 raises none.
	 */
	private void drawNumberWithOffset(int value, int x, int y, byte selected) {
		String text = String.valueOf(value);
		for (byte i = 0; i < text.length(); i++) {
			if (i == selected) {
				drawDigit(Integer.valueOf(String.valueOf(text.charAt(i)))
						.intValue(), x + i * 7, y - 1);
			} else {
				drawDigit(Integer.valueOf(String.valueOf(text.charAt(i)))
						.intValue(), x + i * 7, y);
			}
		}
	}

	/**
	 * Cuts digit from the large strip within a 7x10 clip.
	 */
	private void drawDigit(int digit, int x, int y) {
		graphics.setClip(x, y, 7, 10);
		graphics.drawImage(largeDigitsImage, x - digit * 7, y, 20);
		graphics.setClip(0, 0, 240, 320);
	}

	protected static void loadArgbImages() {
		if (argbImages == null) {
			argbImages = Collision.loadImages("/argb", 8);
		}
	}

	/**
	 * Fills a rectangle with one argb tile. A request of exactly one tile's size draws once with
	 * no clip. Otherwise the area is clipped and covered with width / tile + 1 columns and height
	 * / tile + 1 rows, so 240x320 with 20 px tiles draws 13 by 17.
	 */
	private static void drawTiled(byte kind, int x, int y, int width, int height) {
		int tileW = 20;
		int tileH = 20;
		if (kind == 4) {
			tileW = 32;
			tileH = 33;
		}
		if (width == tileW && height == tileH) {
			graphics.drawImage(argbImages[kind], x, y, 20);
			return;
		}
		graphics.setClip(x, y, width, height);
		for (byte col = 0; col < width / tileW + 1; col++) {
			for (byte row = 0; row < height / tileH + 1; row++) {
				graphics.drawImage(argbImages[kind], x + col * tileW, y + row
						* tileH, 20);
			}
		}
		graphics.setClip(0, 0, 240, 320);
	}

	protected final void loadCursor() {
		if (cursorImages == null) {
			cursorImages = Collision.loadImages("/cursor", 4);
		}
	}

	protected final void releaseCursor() {
		if (cursorImages != null) {
			for (byte index = 0; index < cursorImages.length; index++) {
				cursorImages[index] = null;
			}
			cursorImages = null;
			Collision.releaseImages();
		}
	}

	/**
	 * Draws the cursor for a battle state, advances the blink, then adds tutorial arrows on the
	 * tutorial levels.
	 */
	private void drawCursorOverlay(byte kind) {
		switch (kind) {
			case 3: {
				// Placement cursor: count is the unit's width, cut at the grid edge. The cells use
				// image 0 only when the full width fits and every covered blockGrid entry is
				// negative; a width 2 unit at the last column gets one cell in image 1.
				byte count = game.getUnitWidth(game.selectedSlot);
				if (BattleScreen.cursor[0] + count > BattleScreen.blockGrid.length) {
					count = (byte) (BattleScreen.blockGrid.length - BattleScreen.cursor[0]);
				}
				int allFree = 1;
				if (BattleScreen.cursor[0] + game.getUnitWidth(game.selectedSlot) <= BattleScreen.blockGrid.length) {
					for (byte index = 0; index < game.getUnitWidth(game.selectedSlot); index++) {
						if (BattleScreen.blockGrid[BattleScreen.cursor[0] + index][BattleScreen.cursor[1]] >= 0) {
							allFree = 0;
							break;
						}
					}
				} else {
					allFree = 0;
				}
				int frameIndex;
				if (allFree != 0) {
					frameIndex = 0;
				} else {
					frameIndex = 1;
				}
				for (byte index = 0; index < count; index++) {
					// Cells lie at world x 144 + 32 * column and y 57 + 32 * row, converted by the
					// viewport, then moved 8 px down.
					graphics.drawImage(cursorImages[frameIndex], sharedViewport
							.toScreenX(144 + 32 * BattleScreen.cursor[0]
									+ (index << 5)), sharedViewport.toScreenY(57 + 32
							* BattleScreen.cursor[1])
							+ 8, 20);
				}
				paintBorderBox(cursorBlinkFrames[animFrame], sharedViewport
						.toScreenX(144 + 32 * BattleScreen.cursor[0]),
						sharedViewport.toScreenY(57 + 32 * BattleScreen.cursor[1]) + 8,
						count << 5, 32);
				break;
			}
			// Skill aiming uses the shape gridSizes[mode][level] = {columns, rows}.
			case 5:
				switch (BattleScreen.mode) {
					case 0:
						// Shape 0 always starts at column 0, ignoring cursorCell[0]; rows outside
						// cursorLimits are left undrawn.
						for (byte index = 0; index < BattleScreen.gridSizes[BattleScreen.mode][0][0]; index++) {
							for (byte row = 0; row < BattleScreen.gridSizes[BattleScreen.mode][0][1]; row++) {
								if (row + BattleScreen.cursorCell[1] >= BattleScreen.cursorLimits[0]
										&& row + BattleScreen.cursorCell[1] <= BattleScreen.cursorLimits[1]) {
									graphics.drawImage(
											cursorImages[0],
											sharedViewport.toScreenX(144 + index * 32),
											sharedViewport.toScreenY(57 + (row + BattleScreen.cursorCell[1] << 5)) + 8,
											20);
								}
							}
						}

						paintBorderBox(cursorBlinkFrames[animFrame], sharedViewport.toScreenX(144),
								sharedViewport.toScreenY(57 + 32 * BattleScreen.cursorCell[1]) + 8,
								BattleScreen.gridSizes[BattleScreen.mode][0][0] << 5,
								BattleScreen.gridSizes[BattleScreen.mode][0][1] << 5);
						break;

					// The area skill's shape follows areaLevel, with a negative value treated as
					// 0, and moves with cursorCell.
					case 1:
						byte layer;
						if ((layer = BattleData.hero.areaLevel) < 0) {
							layer = 0;
						}

						for (byte index = 0; index < BattleScreen.gridSizes[BattleScreen.mode][layer][0]; index++) {
							for (byte row = 0; row < BattleScreen.gridSizes[BattleScreen.mode][layer][1]; row++) {
								if (row + BattleScreen.cursorCell[1] >= BattleScreen.cursorLimits[0]
										&& row + BattleScreen.cursorCell[1] <= BattleScreen.cursorLimits[1]) {
									graphics.drawImage(cursorImages[0], sharedViewport.toScreenX(144
											+ 32 * (index + BattleScreen.cursorCell[0])),
											sharedViewport.toScreenY(57
													+ (row + BattleScreen.cursorCell[1] << 5))
													+ 8, 20);
								} else {
									// Rows outside cursorLimits are shown with frame 1 rather than
									// hidden.
									graphics.drawImage(cursorImages[1], sharedViewport.toScreenX(144
											+ 32 * (index + BattleScreen.cursorCell[0])),
											sharedViewport.toScreenY(57
													+ (row + BattleScreen.cursorCell[1] << 5))
													+ 8, 20);
								}
							}
						}

						paintBorderBox(
								cursorBlinkFrames[animFrame],
								sharedViewport.toScreenX(144 + 32
										* BattleScreen.cursorCell[0]),
								sharedViewport.toScreenY(57 + 32
										* BattleScreen.cursorCell[1]) + 8,
								BattleScreen.gridSizes[BattleScreen.mode][layer][0] << 5,
								BattleScreen.gridSizes[BattleScreen.mode][layer][1] << 5);
						break;

					// The line skill draws 2 * rows - 1 rows and fills only the even ones, so two
					// lines leave one row between them; rows is at least 1.
					case 2:
						byte layer2;
						if ((layer2 = BattleData.hero.lineLevel) < 0) {
							layer2 = 0;
						}
						byte rows;
						if ((rows = (byte) (2 * BattleScreen.gridSizes[BattleScreen.mode][layer2][1] - 1)) <= 0) {
							rows = 1;
						}

						for (byte row = 0; row < rows; row++) {
							for (byte col = 0; col < BattleScreen.gridSizes[BattleScreen.mode][layer2][0]; col++) {
								if (row % 2 == 0
										&& row + BattleScreen.cursorCell[1] >= BattleScreen.cursorLimits[0]
										&& row + BattleScreen.cursorCell[1] <= BattleScreen.cursorLimits[1]) {
									graphics.drawImage(cursorImages[0],
											sharedViewport.toScreenX(144 + col * 32),
											sharedViewport.toScreenY(57 + (row + BattleScreen.cursorCell[1] << 5)) + 8,
											20);
								} else if (row % 2 == 0) {
									graphics.drawImage(
											cursorImages[1],
											sharedViewport.toScreenX(144 + col * 32),
											sharedViewport.toScreenY(57 + (row + BattleScreen.cursorCell[1] << 5)) + 8,
											20);
								}
							}

							if (row % 2 == 0) {
								paintBorderBox(cursorBlinkFrames[animFrame],
										sharedViewport.toScreenX(144),
										sharedViewport.toScreenY(57 + (row + BattleScreen.cursorCell[1] << 5)) + 8,
										BattleScreen.gridSizes[BattleScreen.mode][layer2][0] << 5, 32);
							}
						}
						break;
				}
				break;
			// No cursor is drawn in these states.
			case 6:
			case 8:
			case 9:
			case 10:
				break;

			// Other states frame the single cell at BattleScreen.cursor.
			default:
				paintBorderBox(cursorBlinkFrames[animFrame], sharedViewport
						.toScreenX(144 + 32 * BattleScreen.cursor[0]), sharedViewport
						.toScreenY(57 + 32 * BattleScreen.cursor[1])
						+ 8, 32, 32);
				break;
		}
		// The blink stops during phases 2 and 4.
		if (!(BattleScreen.phase == 2 || BattleScreen.phase == 4)) {
			animFrame++;
		}
		// Keeps animFrame within 0..3. cursorBlinkFrames then yields 0,0,1,1, so the border inset
		// changes every two paints.
		animFrame = (byte) ((animFrame + cursorBlinkFrames.length) % cursorBlinkFrames.length);
		// Tutorial arrows for the first levels. Each branch that draws something returns
		// afterwards.
		if (BattleScreen.campaignStage == 0
				&& BattleScreen.campaignSub == 0) {
			if (game.tutorialStep == 0 && game.dialogActive) {
				// A hand above each active unit that is not in state 9, at its posY minus
				// hitOffset.
				for (byte index = 0; index < BattleData.units.length; index++) {
					if (BattleData.units[index] != null
							&& BattleData.units[index].state != 9
							&& BattleData.units[index].active) {
						// Anchor 33 is HCENTER|BOTTOM, putting the arrow tip above the unit.
						// battleTicks / 3 % 2 is (battleTicks / 3) % 2, a 0/1 bob.
						graphics.drawImage(
								arrowImages[0],
								sharedViewport.toScreenX(BattleData.units[index].posX),
								sharedViewport.toScreenY(BattleData.units[index].posY
										- BattleData.units[index].hitOffset - battleTicks / 3
										% 2), 33);
					}
				}
				return;
			} else if (game.tutorialStep == 1 && game.dialogActive) {
				// Step 1 blinks the five cells of the columns at x 48 and 80, three frames in six.
				if (BattleScreen.frameCount / 3 % 2 == 0) {
					for (byte index = 0; index < 5; index++) {
						graphics.drawImage(cursorImages[1], sharedViewport.toScreenX(48),
								sharedViewport.toScreenY(57 + (index << 5)) + 8, 20);
					}

					for (byte index = 0; index < 5; index++) {
						graphics.drawImage(cursorImages[1], sharedViewport.toScreenX(80),
								sharedViewport.toScreenY(57 + (index << 5)) + 8, 20);
					}
				}
				return;
			} else if (game.tutorialStep == 2 && game.dialogActive) {
				// tutorialMarks rows are {unit id, column, row, flag}. Levels 0, 1 and 2 test ids
				// 0, 8 and 9, the units their tutorialTexts ask the player to build. The hand sits
				// over the cell's centre, 15 px above its top.
				if (game.tutorialMarks != null) {
					for (byte index = 0; index < game.tutorialMarks.length; index++) {
						if (game.tutorialMarks[index].length > 0
								&& game.tutorialMarks[index][0] == 0) {
							graphics.drawImage(arrowImages[0], sharedViewport
									.toScreenX(144 + (game.tutorialMarks[index][1] << 5) + 16),
									sharedViewport
											.toScreenY(57
													+ (game.tutorialMarks[index][2] << 5)
													- battleTicks / 3 % 2 - 15), 33);
						}
					}
					return;
				}
			} else if (game.tutorialStep == 3 && game.dialogActive || game.tutorialStep > 3) {
				if (game.tutorialMarks != null) {
					for (byte index = 0; index < game.tutorialMarks.length; index++) {
						if (game.tutorialMarks[index].length > 0
								&& game.tutorialMarks[index][0] == 0) {
							graphics.drawImage(arrowImages[1], sharedViewport
									.toScreenX(144 + (game.tutorialMarks[index][1] << 5) + 16),
									sharedViewport
											.toScreenY(57
													+ (game.tutorialMarks[index][2] << 5)
													- battleTicks / 3 % 2 - 15), 33);
							// Flag 1 adds the second hand at the cell's left, anchored
							// VCENTER|RIGHT and moving sideways.
							if (game.tutorialMarks[index][3] == 1) {
								graphics.drawImage(arrowImages[2], sharedViewport
										.toScreenX(144 + (game.tutorialMarks[index][1] << 5))
										+ 7 - battleTicks / 3 % 2, sharedViewport
										.toScreenY(57 + (game.tutorialMarks[index][2] << 5)) + 4,
										10);
							}
						}
					}
					return;
				}
			}
		} else if (BattleScreen.campaignStage == 0
				&& BattleScreen.campaignSub == 1) {
			// On level 1, step 0 points at column x 192 on lanes 0, 2 and 4.
			if (game.tutorialStep == 0) {
				for (byte index = 0; index < 5; index++) {
					if (index % 2 == 0) {
						graphics.drawImage(arrowImages[0], sharedViewport.toScreenX(192),
								sharedViewport
										.toScreenY(57 + (index << 5) - battleTicks / 3
												% 2), 33);
					}
				}
				return;
			} else if (game.tutorialStep == 1 && game.dialogActive || game.tutorialStep > 1) {
				if (game.tutorialMarks != null) {
					for (byte index = 0; index < game.tutorialMarks.length; index++) {
						if (game.tutorialMarks[index].length > 0
								&& game.tutorialMarks[index][0] == 8) {
							graphics.drawImage(arrowImages[1], sharedViewport
									.toScreenX(144 + (game.tutorialMarks[index][1] << 5) + 16),
									sharedViewport.toScreenY(57 + (game.tutorialMarks[index][2] << 5)
											- battleTicks / 3 % 2), 33);
							if (game.tutorialMarks[index][3] == 1) {
								graphics.drawImage(arrowImages[2], sharedViewport
										.toScreenX(144 + (game.tutorialMarks[index][1] << 5))
										+ 7 - battleTicks / 3 % 2, sharedViewport
										.toScreenY(57 + (game.tutorialMarks[index][2] << 5)) + 4,
										10);
							}
						}
					}
					return;
				}
			}
		} else if (BattleScreen.campaignStage == 0
				&& BattleScreen.campaignSub == 2) {
			if (game.tutorialStep == 3 && game.dialogActive || game.tutorialStep > 3) {
				if (game.tutorialMarks != null) {
					for (byte index = 0; index < game.tutorialMarks.length; index++) {
						if (game.tutorialMarks[index].length > 0
								&& game.tutorialMarks[index][0] == 9) {
							graphics.drawImage(arrowImages[1], sharedViewport
									.toScreenX(144 + (game.tutorialMarks[index][1] << 5) + 16),
									sharedViewport.toScreenY(57 + (game.tutorialMarks[index][2] << 5)
											- battleTicks / 3 % 2), 33);
							if (game.tutorialMarks[index][3] == 1) {
								graphics.drawImage(arrowImages[2], sharedViewport
										.toScreenX(144 + (game.tutorialMarks[index][1] << 5))
										+ 7 - battleTicks / 3 % 2, sharedViewport
										.toScreenY(57 + (game.tutorialMarks[index][2] << 5)) + 4,
										10);
							}
						}
					}
					return;
				}
			}
		} else if (BattleScreen.campaignStage == 0
				&& BattleScreen.campaignSub == 7
				|| BattleScreen.campaignStage == 1 && BattleScreen.campaignSub == 3
				|| BattleScreen.campaignStage == 3 && BattleScreen.campaignSub == 1) {
			if (game.tutorialStep == 0 && game.dialogActive) {
				if (BattleScreen.frameCount / 3 % 2 == 0) {
					for (byte index = 0; index < 5; index++) {
						graphics.drawImage(cursorImages[1], sharedViewport.toScreenX(176),
								sharedViewport.toScreenY(57 + (index << 5)) + 8, 20);
					}
				}
				return;
			}
		}
	}

	/**
	 * Loads every interface asset at once; the guard checks backImages only.
	 */
	protected final void loadInterfaceBack() {
		if (backImages == null) {
			backModules = Collision.loadTable(26, 5,
					"/interface/back/0.mou");
			backSprites = Collision.loadFrameTable(23, 4,
					"/interface/back/0.fl",
					"/interface/back/0.frm");
			backImages = Collision.loadImages("/interface/back", 2,
					new int[] { 3261, 892 });
			backPanel = Collision
					.loadImage("/interface/0.png", 365);
			arrowImages = Collision.loadImages("/hand", 3, new int[] {
					225, 262, 384 });
			heroImage = Collision
					.loadImage("/interface/1.png", 301);
			bottomBar = Collision
					.loadImage("/interface/2.png", 303);
			extraBarIcon = Collision.loadSingleImage("/star.png");
		}
	}

	/**
	 * Cuts one of two regions of backPanel, centred on x 120. The bounds rows are {x, y, w, h} in
	 * the image.
	 */
	private void drawSelectorPanel(byte kind, int x, int y) {
		byte[][] bounds = { { 0, 0, 96, 19 }, { 0, 35, 96, 61 } };

		graphics.setClip(120 - bounds[kind][2] / 2, y, bounds[kind][2],
				bounds[kind][3]);

		graphics.drawImage(backPanel, 120 - bounds[kind][2] / 2
				- bounds[kind][0], y - bounds[kind][1], 20);

		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Kinds 0 to 5 are full backdrops: the screen in game.menuReturnState is drawn first, then the
	 * frame at the screen centre. Other kinds are drawn at x, y.
	 */
	private void paintInterface(byte kind, int x, int y) {
		if (kind <= 5) {
			drawState(game.menuReturnState);

			drawSprites(backImages, backModules, backSprites, 120,
					160, kind, true, true, true);
		} else {
			drawSprites(backImages, backModules, backSprites, x, y,
					kind, true, true, true);
		}
	}

	protected final void loadInterfaceWord() {
		if (wordImages == null) {
			wordModules = Collision.loadTable(32, 5,
					"/interface/word/0.mou");
			wordFrames = Collision.loadFrameTable(32, 4,
					"/interface/word/0.fl",
					"/interface/word/0.frm");
			wordImages = Collision.loadImages("/interface/word", 1,
					new int[] { 6017 });
		}
	}

	/**
	 * Frame index is kind + state * 16, so word 7 in state 1 is frame 23.
	 */
	private void paintWord(byte kind, byte state, int x, int y) {
		drawSprites(wordImages, wordModules, wordFrames, x, y,
				kind + (state << 4), true, true, true);
	}

	/**
	 * A full-width box whose corners are cut by stepping three black rectangles one pixel inward,
	 * then two bands and an inner fill inset further. height should be at least 12 so the inner
	 * fill has some height.
	 */
	private static void drawFrameBorder(int x, int y, int height) {
		graphics.setColor(0);
		graphics.fillRect(x + 2, y, 236, height);

		graphics.setColor(0);
		graphics.fillRect(x + 1, y + 1, 238, height - 2);

		graphics.setColor(0);
		graphics.fillRect(x, y + 2, 240, height - 4);

		graphics.setColor(15065020);
		graphics.fillRect(x + 4, y + 2, 232, height - 4);

		graphics.setColor(15065020);
		graphics.fillRect(x + 3, y + 3, 234, height - 6);

		graphics.setColor(15065020);
		graphics.fillRect(x + 2, y + 4, 236, height - 8);

		graphics.setColor(11779494);
		graphics.fillRect(x + 6, y + 5, 228, height - 10);

		graphics.setColor(11779494);
		graphics.fillRect(x + 5, y + 6, 230, height - 12);
	}

	/**
	 * Ends the loop after the current frame.
	 */
	public final void stop() {
		stopRequested = true;
	}

	protected final boolean isPaused() {
		return paused;
	}

	/**
	 * Pauses the game and its soundManager when hidden, except in state 27; showNotify does not clear
	 * paused.
	 */
	public final void hideNotify() {
		if (game.state != 27) {
			paused = true;
			game.soundManager.pause();
		}
	}

	/**
	 * Does nothing; paused stays set until other code clears it.
	 */
	public final void showNotify() {
	}

	/**
	 * Key events go straight to the static Input handler.
	 */
	protected final void keyPressed(int keyCode) {
		Input.handleKeyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		Input.handleKeyReleased(keyCode);
	}

	/**
	 * Draws frame index from frames, where each part is {piece, transform, dx, dy}. With direct,
	 * parts are drawn at x + dx, y + dy as screen points; otherwise the point is a world position,
	 * culled by isVisible and converted by the viewport. flipX true draws the parts as stored, and
	 * false mirrors them about x.
	 */
	protected static void drawSprites(Image[] images, short[][] shapes,
			short[][][] frames, int x, int y, int index, boolean flipX,
			boolean useOffset, boolean direct) {
		int startIndex = 0;
		// useOffset skips parts 0 and 1 of the frame.
		if (useOffset) {
			startIndex = 2;
		}

		for (short part = (short) startIndex; part < frames[index].length; part++) {
			short pieceIndex = frames[index][part][0];

			short transform = frames[index][part][1];

			short dx = frames[index][part][2];
			int py = y + frames[index][part][3];

			short imageIndex;

			short srcX;
			short srcY;
			short width;
			short height;
			// shape entries hold either {image, x, y, w, h} or {x, y, w, h}
			if (shapes[pieceIndex].length == 5) {
				imageIndex = shapes[pieceIndex][0];
				srcX = shapes[pieceIndex][1];
				srcY = shapes[pieceIndex][2];
				width = shapes[pieceIndex][3];
				height = shapes[pieceIndex][4];
			} else {
				imageIndex = 0;
				srcX = shapes[pieceIndex][0];
				srcY = shapes[pieceIndex][1];
				width = shapes[pieceIndex][2];
				height = shapes[pieceIndex][3];
			}

			if (direct) {
				sharedViewport.sprite.drawRegion(images[imageIndex], srcX, srcY,
						width, height, transform, x + dx, py);
			} else if (flipX) {
				if (sharedViewport.isVisible(x + dx, py, width, height,
						transform)) {
					sharedViewport.sprite.drawRegion(images[imageIndex], srcX, srcY,
							width, height, transform, sharedViewport.toScreenX(x + dx),
							sharedViewport.toScreenY(py));
				}
			} else if (transform < 4) {
				if (sharedViewport.isVisible(x - dx, py, width, height, transform ^ 2)) {
					sharedViewport.sprite.drawRegion(images[imageIndex], srcX, srcY,
							width, height, transform ^ 2,
							sharedViewport.toScreenX(x - dx), sharedViewport.toScreenY(py));
				}
			} else if (sharedViewport.isVisible(x - dx, py, width, height, transform ^ 1)) {
				sharedViewport.sprite.drawRegion(images[imageIndex], srcX, srcY,
						width, height, transform ^ 1, sharedViewport.toScreenX(x - dx),
						sharedViewport.toScreenY(py));
			}
		}
	}

	/**
	 * Draws corner brackets 4 px outside the box; kind moves them in by 0 or 1 px for the blink.
	 * Each corner is four nested layers, one pixel apart, shrinking from 14 px to 8 px.
	 */
	private void paintBorderBox(byte kind, int x, int y, int width, int height) {
		x -= 4;

		y -= 4;

		width += 8;

		height += 8;

		// edges holds the four corners' x values in row 0 and y values in row 1, in the order
		// top-left, top-right, bottom-left, bottom-right that drawCorner's side uses.
		int[][] edges = { { x + kind, x + width - 14 - kind, x + kind,
				x + width - 14 - kind },
				{ y + kind, y + kind, y + height - 14 - kind,
						y + height - 14 - kind } };

		for (byte index = 0; index < 4; index++) {
			drawCorner(index, edges[0][index], edges[1][index], 14, 1, 8, 0);
			drawCorner(index, edges[0][index] + 1, edges[1][index] + 1, 12, 0, 6,
					16777215);
			drawCorner(index, edges[0][index] + 2, edges[1][index] + 2, 10, 0, 4, 0);
			drawCorner(index, edges[0][index] + 3, edges[1][index] + 3, 8, 0, 2, 65280);
		}
	}

    /**
     * Draws an L with arm length len and thickness thick: side 0 top-left, 1 top-right, 2
     * bottom-left, 3 bottom-right. gap lengthens the vertical arm and thickens the bottom arm.
     */
    private static void drawCorner(byte side, int x, int y, int len, int gap, int thick, int color) {
        GameView.graphics.setColor(color);
        switch (side) {
            case 0: {
                GameView.graphics.fillRect(x, y, len, thick);
                GameView.graphics.fillRect(x, y, thick, len + gap);
                break;
            }
            case 1: {
                GameView.graphics.fillRect(x, y, len, thick);
                GameView.graphics.fillRect(x + len - thick, y, thick, len + gap);
                break;
            }
            case 2: {
                GameView.graphics.fillRect(x, y, thick, len + gap);
                GameView.graphics.fillRect(x, y + len - thick, len, thick + gap);
                break;
            }
            case 3: {
                GameView.graphics.fillRect(x, y + len - thick, len, thick + gap);
                GameView.graphics.fillRect(x + len - thick, y, thick, len + gap);
            }
        }
    }

    /**
     * Counts length / chars-per-line + 1 lines, with markup characters included, so a text exactly
     * one line long counts as two; 36 characters at 17 per line give 3.
     */
    private int countLines(String text, int width) {
        int charsPerLine = width / this.charWidth;
        return text.length() / charsPerLine + 1;
    }

    /**
     * Breaks text every width / charWidth characters with no markup handling, centres the leftover
     * pixels, and draws a shadow 1 px lower. Lines are lineHeight apart from y + 2. It returns the
     * break count + 1, even when the last line is empty.
     */
    private int drawWrappedText(String text, int x, int y, int width, int shadowColor, int textColor) {
        GameView.graphics.setColor(textColor);
        int charsPerLine = width / this.charWidth;
        int lineCount = text.length() / charsPerLine;
        for (int line = 0; line <= lineCount; ++line) {
            int len;
            // When the length divides evenly, the zero-length last line is skipped.
            if ((len = line == lineCount ? text.length() % charsPerLine : charsPerLine) == 0) continue;
            int oldColor = GameView.graphics.getColor();
            GameView.graphics.setColor(shadowColor);
            GameView.graphics.drawSubstring(text, line * charsPerLine, len, x + width % this.charWidth / 2, y + line * this.lineHeight + 2 + 1, 20);
            GameView.graphics.setColor(oldColor);
            GameView.graphics.drawSubstring(text, line * charsPerLine, len, x + width % this.charWidth / 2, y + line * this.lineHeight + 2, 20);
        }
        return lineCount + 1;
    }

    /**
     * A one-line text is centred in a box with room for two lines; longer text is drawn from x 15
     * in 210 px. The colour arguments are not used; fixed colours are drawn instead.
     */
    private void drawTextBox(String text, int y, int ignoredShadowColor, int ignoredTextColor) {
        int[] lines;
        if ((lines = this.measureText(text, 210))[0] == 1) {
            int textWidth = this.charWidth * lines[1];
            int textX = 240 - textWidth >> 1;
            drawFrameBorder(0, y, (lines[0] + 1) * (this.lineHeight + 2) + 10);
            this.drawMarkedText(text, textX, y + 5, textWidth, 9345409, 399656);
        } else {
            drawFrameBorder(0, y, lines[0] * (this.lineHeight + 2) + 10);
            this.drawMarkedText(text, 15, y + 5, 210, 9345409, 399656);
        }
    }

    /**
     * Returns {lines, visible characters}, skipping &, | and #. Line breaks from '|' are not
     * counted, so 40 visible characters at 17 per line give {3, 40}.
     */
    private int[] measureText(String text, int width) {
        int count = 0;
        for (int index = 0; index < text.length(); ++index) {
            if (text.charAt(index) == '&' || text.charAt(index) == '|' || text.charAt(index) == '#') continue;
            ++count;
        }
        int charsPerLine = width / this.charWidth;
        return new int[]{count / charsPerLine + 1, count};
    }

    // '&' switches to red, '#' back to the base color, '|' breaks the line
    private int drawMarkedText(String text, int x, int y, int width, int shadowColor, int baseColor) {
        // col shifts positions relative to idx. Markup characters subtract 1 so they take no
        // space, and '|' adds enough to reach the start of the next line.
        int charsPerLine = width / this.charWidth;
        int colOffset = width % this.charWidth / 2;
        StringBuffer buffer = new StringBuffer(text);
        int lastLine = 0;
        try {
            int col = 0;
            GameView.graphics.setColor(baseColor);
            for (int idx = 0; idx < buffer.length(); ++idx) {
                char ch;
                if ((ch = buffer.charAt(idx)) == '&') {
                    GameView.graphics.setColor(16711680);
                    --col;
                    continue;
                }
                if (ch == '#') {
                    GameView.graphics.setColor(baseColor);
                    --col;
                    continue;
                }
                if (ch == '|') {
                    if ((idx + col) % charsPerLine != 0) {
                        col += charsPerLine - (idx + col) % charsPerLine - 1;
                        continue;
                    }
                    --col;
                    continue;
                }
                int oldColor = GameView.graphics.getColor();
                // lastLine tracks the line of the last drawn character for the return value.
                lastLine = (col + idx) / charsPerLine;
                GameView.graphics.setColor(shadowColor);
                GameView.graphics.drawChar(ch, x + colOffset + (col + idx) % charsPerLine * this.charWidth, y + (this.lineHeight + 2) * ((col + idx) / charsPerLine) + 1, 20);
                GameView.graphics.setColor(oldColor);
                GameView.graphics.drawChar(ch, x + colOffset + (col + idx) % charsPerLine * this.charWidth, y + (this.lineHeight + 2) * ((col + idx) / charsPerLine), 20);
            }
        }
        catch (Exception e) {
        }
        // Returns the number of lines drawn, 1 for empty text. An exception inside the loop stops
        // drawing and still returns the count reached so far.
        return lastLine + 1;
    }

    /**
     * Starts the marquee in a 172 px strip from x 34, one line above the screen bottom, moving 4
     * px per tick.
     */
    protected final void startMarquee(String text) {
        this.message = text;
        this.marqueeX = 34;
        this.marqueeY = 320 - this.lineHeight - 2;
        this.marqueeWidth = 172;
        this.marqueeStep = 4;
        this.score = 0;
        this.marqueeTick = 0;
    }

    protected final void advanceMarquee() {
        if (this.message != null) {
            ++this.marqueeTick;
            // Wraps once marqueeTick reaches (marqueeWidth + text pixels) / marqueeStep + score. For
            // example, (172 + 10*12) / 4 + 0 = 73 ticks.
            if (this.marqueeTick >= (this.marqueeWidth + this.message.length() * this.charWidth) / this.marqueeStep + this.score) {
                this.marqueeTick = 0;
            }
        }
    }

    protected static void showDialog(String[][] lines, boolean panLeftForHeroLines) {
        dialogIndex = 0;
        dialogLines = lines;
        running = panLeftForHeroLines;
        GameView.showCurrentMessage();
        // homeX is taken after the first line has been set up.
        homeX = sharedViewport.x;
    }

    /**
     * Loads line dialogIndex into the message box. A speaker code of 0 or more prefixes the name
     * from unitData, wrapped in & and # and followed by a full-width colon; a negative code shows
     * only the text.
     */
    private static void showCurrentMessage() {
        byte code;
        if ((code = Byte.parseByte(dialogLines[dialogIndex][0])) >= 0) {
            GameView.setMessage(new StringBuffer().append("&").append(unitData[code][0]).append("#\uff1a").append(dialogLines[dialogIndex][1]).toString());
        } else {
            GameView.setMessage(dialogLines[dialogIndex][1]);
        }
        if (code == 17) {
            if (running) {
                scrollMode = 1;
            } else {
                scrollMode = 2;
            }
        } else {
            scrollMode = 2;
        }
    }

    /**
     * Resets the reveal, page and phase for a new text and marks the box active.
     */
    private static void setMessage(String text) {
        dialogText = text;
        // revealProgress[0] is the line being revealed and revealProgress[1] is its revealed pixel width.
        revealProgress[0] = 0;
        revealProgress[1] = 0;
        counter = 0;
        nextPageStart = 0;
        phase = 0;
        active = true;
    }

    /**
     * Acts on the phase drawRevealText last set: phase 0 shows the page at once, 1 moves to the
     * next page, and 2 closes the box.
     */
    protected static void advanceMessage() {
        if (!active) {
            return;
        }
        // Phase 0 means the reveal is still running; setting revealProgress[0] to 2 shows every line on
        // the next draw.
        if (phase == 0) {
            revealProgress[0] = 2;
        } else if (phase == 1) {
            counter = nextPageStart;
            revealProgress[0] = 0;
            revealProgress[1] = 0;
            phase = 0;
        } else if (phase == 2) {
            active = false;
            counter = 0;
            nextPageStart = 0;
            revealProgress[0] = 0;
            revealProgress[1] = 0;
        }
    }

    /**
     * Draws up to two lines of dialogText from start in a box at y 253. It wraps by real glyph
     * width at 220 px and at '|', and reveals the lines by clip width. It returns the index where
     * the next page starts, or 0 when the text ends on this page. The position and colour
     * arguments are not used.
     */
    private int drawRevealText(String text, int start, int ignoredX, int ignoredY, int ignoredWidth, int ignoredColor) {
        if (!active) {
            return 0;
        }
        drawFrameBorder(0, 253, 67);
        StringBuffer buffer = new StringBuffer(text);
        int xOff = 0;
        int lineIdx = 0;
        int endIdx = 0;
        GameView.graphics.setColor(399656);
        // A later page starts in the colour of the nearest & or # before start, scanning back down
        // to index 1.
        if (start != 0) {
            // restore the color in effect at the start position
            for (int idx = start; idx > 0; --idx) {
                char ch;
                if ((ch = buffer.charAt(idx)) == '#') {
                    GameView.graphics.setColor(399656);
                    break;
                }
                if (ch == '&') {
                    GameView.graphics.setColor(16711680);
                    break;
                }
            }
        }
        for (int idx = start; idx < buffer.length(); ++idx) {
            char ch;
            if ((ch = buffer.charAt(idx)) == '#') {
                GameView.graphics.setColor(399656);
                continue;
            }
            if (ch == '&') {
                GameView.graphics.setColor(16711680);
                continue;
            }
            // A '|' starts a new line, and the second break ends the page there.
            if (ch == '|') {
                xOff = 0;
                if (++lineIdx < 2) continue;
                endIdx = idx + 1;
                break;
            }
            int oldColor = GameView.graphics.getColor();
            revealBlock: {
                // Reveal state 0 clips to the first line, revealProgress[1] px wide, so
                // second-line characters are cut off. State 1 draws first-line characters in full
                // and second-line ones up to revealProgress[1]. State 2 falls through with the
                // full clip.
                if (GameView.revealProgress[0] == 0) {
                    GameView.graphics.setClip(10, 260, GameView.revealProgress[1], this.lineHeight + 4);
                } else if (GameView.revealProgress[0] == 1) {
                    GameView.graphics.setColor(9345409);
                    GameView.graphics.setClip(10, 260 + 1, 220, this.lineHeight + 4);
                    GameView.graphics.drawChar(ch, xOff + 10, 260 + lineIdx * (this.lineHeight + 4) + 1, 20);
                    GameView.graphics.setClip(10, 260 + lineIdx * (this.lineHeight + 4) + 1, GameView.revealProgress[1], this.lineHeight + 4);
                    GameView.graphics.drawChar(ch, xOff + 10, 260 + lineIdx * (this.lineHeight + 4) + 1, 20);
                    GameView.graphics.setColor(oldColor);
                    GameView.graphics.setClip(10, 260, 220, this.lineHeight + 4);
                    GameView.graphics.drawChar(ch, xOff + 10, 260 + lineIdx * (this.lineHeight + 4), 20);
                    GameView.graphics.setClip(10, 260 + lineIdx * (this.lineHeight + 4), GameView.revealProgress[1], this.lineHeight + 4);
                    GameView.graphics.drawChar(ch, xOff + 10, 260 + lineIdx * (this.lineHeight + 4), 20);
                    break revealBlock;
                }
                GameView.graphics.setColor(9345409);
                GameView.graphics.drawChar(ch, xOff + 10, 260 + lineIdx * (this.lineHeight + 4) + 1, 20);
                GameView.graphics.setColor(oldColor);
                GameView.graphics.drawChar(ch, xOff + 10, 260 + lineIdx * (this.lineHeight + 4), 20);
            }
            // The width advance uses the font's own glyph width; after a marker it looks past the
            // marker to the character that follows.
            if (idx >= buffer.length() - 1) continue;
            xOff += this.font.charWidth(ch);
            char next = buffer.charAt(idx + 1);
            int nextWidth = 0;
            if (next == '&' || next == '#') {
                if (idx + 2 >= buffer.length()) {
                    nextWidth = this.font.charWidth(buffer.charAt(idx + 1));
                } else {
                    nextWidth = this.font.charWidth(buffer.charAt(idx + 2));
                }
            } else if (next != '|') {
                nextWidth = this.font.charWidth(next);
            }
            // The line wraps when the next glyph would end past 220 px, and the second wrap ends
            // the page.
            if (xOff + nextWidth <= 220) continue;
            xOff = 0;
            if (++lineIdx < 2) continue;
            endIdx = idx + 1;
            break;
        }
        int lineCount = lineIdx > 0 ? 2 : 1;
        // Grows the current line's reveal by charWidth each frame and moves to the next line at
        // 220. With charWidth 12, a line takes 19 frames to reach 228, then one more frame to move
        // on.
        for (byte slot = 0; slot < lineCount; ++slot) {
            if (slot != GameView.revealProgress[0]) continue;
            if (GameView.revealProgress[1] >= 220) {
                GameView.revealProgress[0]++;
                GameView.revealProgress[1] = 0;
                continue;
            }
            GameView.revealProgress[1] = GameView.revealProgress[1] + this.charWidth;
        }
        // A page that was cut becomes phase 1 once all its lines are shown, and stays 0 until
        // then. The final page becomes 2 once it is shown.
        if (endIdx != 0) {
            if (GameView.revealProgress[0] != 2 && lineCount != GameView.revealProgress[0]) {
                phase = 0;
            } else {
                phase = 1;
            }
        } else if (GameView.revealProgress[0] == 2 || lineCount == GameView.revealProgress[0]) {
            phase = 2;
        }
        GameView.graphics.setClip(0, 0, 240, 320);
        return endIdx;
    }

    /**
     * Draws the shadow 1 px down and right, then the text, both with the given anchor.
     */
    protected static void drawShadowText(String text, int x, int y, int anchor, int shadowColor, int textColor) {
        GameView.graphics.setColor(shadowColor);
        GameView.graphics.drawString(text, x + 1, y + 1, anchor);
        GameView.graphics.setColor(textColor);
        GameView.graphics.drawString(text, x, y, anchor);
    }

    /**
     * Finds the dialog number for a boss code at the current level. Row code - 29 of
     * bossEncounters lists {stage, sub, dialog}: code 30 at stage 0, sub 7 gives 1. No match, or a
     * code outside the rows, gives -1.
     */
    protected static byte findDialog(byte code) {
        byte index;
        if ((index = (byte)(code - 29)) >= 0 && index < bossEncounters.length) {
            for (byte entry = 0; entry < bossEncounters[index].length; ++entry) {
                if (BattleScreen.campaignStage != bossEncounters[index][entry][0] || BattleScreen.campaignSub != bossEncounters[index][entry][1]) continue;
                return bossEncounters[index][entry][2];
            }
        }
        return -1;
    }

    /**
     * Builds a one-line dialog spoken by unit 17 that names firstUnit and secondUnit, each wrapped
     * in & and #, in the form showDialog takes.
     */
    protected static String[][] buildPrompt(byte firstUnit, byte secondUnit) {
        return new String[][]{{String.valueOf(17), new StringBuffer().append("\u8fd9\u4e2a\u4f4d\u7f6e\u53ea\u80fd\u6446\u653e&").append(unitData[firstUnit][0]).append("#\uff0c\u4f60\u53ef\u4ee5\u5230\u5176\u4ed6\u5730\u65b9\u5efa\u9020&").append(unitData[secondUnit][0]).append("#\u3002").toString()}};
    }
}
