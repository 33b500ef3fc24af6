package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The tables unitPlacements, dialogues and defeatLines each hold 13 entries, levels 0 to 12, and
 * share that level index. A level added to one must be added to all of them. String.valueOf keeps
 * each speaker number as text so that number and content fit in one String[].
 */
public final class GameView extends Canvas implements Runnable {
	private Image[] images;

	/**
	 * 每一关的部队安排, 第一维表示关卡
	 */
	private static byte[][][] unitPlacements = {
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
	 * Indexed by level like dialogues, with one {speaker, text} sentence per level. The speaker is
	 * 29 plus the level and matches the opponent in that level's dialogue, e.g. level 4 uses 33.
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
	 * Not indexed by level: there are four entries against thirteen levels, so the index has to
	 * come from somewhere else. Every sentence is spoken by 17, the speaker who appears in every
	 * level's dialogue.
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
	 * Unlike the other tables this is an instance field and has one dimension fewer. It is a
	 * single {speaker, text} sentence shared by all levels, with no grouping per level.
	 */
	protected String[][] victoryLines = {
			{ String.valueOf(17), "很好，敌军已经被全部消灭！" } };

}
