package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameView extends Canvas implements Runnable {
   GameMIDlet game;
   private Image[] images;
   /**
    * Indexed as [chapter][level][0 title, 1 briefing]. The chapters hold 8, 7, 8 and 6 levels, so
    * any loop must use each chapter's own length.
    */
   private String[][][] storyText = new String[][][]{{{"安林遇敌一", "赵云在博望坡左侧的安林埋伏，截击夏侯惇的侦查部队。"}, {"安林遇敌二", "赵云在博望坡左侧的安林埋伏，截击夏侯惇的侦查部队。"}, {"安林遇敌三", "赵云在博望坡左侧的安林埋伏，截击夏侯惇的侦查部队。"}, {"豫山伏击一", "赵云奉命在博望坡右侧的豫山伏击夏侯惇，消灭他们，尽量多造粮仓，十个左右，才能保证足够兵力。"}, {"豫山伏击二", "荆州大将文聘，暗通曹操，助阵夏侯惇，他一身藤甲不惧刀剑冰冻，但火是其致命弱点。"}, {"博望坡一", "夏侯惇的一队人马杀进博望坡，消灭他们别让他们回去报信。"}, {"博望坡二", "夏侯惇先锋吕旷、吕翔杀到博望坡，二人乃袁绍降将，立功心切。"}, {"火烧博望坡", "赵云将夏侯惇大军引入伏击圈，准备用火攻重创曹军，并在后路堵截撤退的夏侯惇大军。"}}, {{"城外诱敌", "此关无粮仓，目的是诱敌，现有的粮食多，要充分用好。用赵云的技能消灭敌人，虽是一场硬仗，但不要着急，等敌人距离近了再用武将技。"}, {"城下阻击", "曹操大军探路的是李典，智勇双全，又有青州兵护卫，诱敌进入新野，军师自有妙计。"}, {"新野巷战", "赵云已经成功将李典和万夫不当的虎痴许褚诱入新野，消灭他们的先头部队，就会有更多的敌兵杀进来，到时候就可以发动火攻了。"}, {"火烧新野", "先锋许褚引兵杀进新野，没想到竟然满城都是干柴，正在疑惑中，遭遇赵云的部队。"}, {"水淹白河", "关羽在白河上游用布袋遏住河水，见新野火起，下游人喊马嘶，正是曹仁前来接应许褚，下令擎起布袋，水淹曹军。剩下的事就交给赵云了。"}, {"小心炸弹", "听说许褚战败被围，曹仁派于禁带领爆破兵支援，别让他们炸开缺口。"}, {"新野决战", "曹仁与许褚残部合并一处，与赵云在新野展开决战，曹仁实力不可小觑。"}}, {{"初战长坂", "赵云单枪匹马杀入敌阵，一边收集失散的部队，一边寻找幼主阿斗。"}, {"晴空霹雳", "曹操派出了霹雳车，破坏力惊人，小心应对才是上策。"}, {"穷追不舍", "赵云在长坂坡首次遭遇武将猛烈追击，敌将到底何方神圣？"}, {"炸弹兵来袭", "听说许褚战败被围，曹仁派来爆破兵支援，别让他们炸开缺口。"}, {"绝世好剑", "前方曹操小将截击，身背后明光闪闪不知背了何种宝物。"}, {"车阵", "遭遇曹操的攻城机械部队，多用竹刺、钢刺防守吧！"}, {"痛快杀敌", "一大队乌合之众来袭，为首的是曹仁之弟曹洪，痛快地解决他们！"}, {"扼守当阳桥", "在当阳桥畔，张飞已然撤走，赵云需要利用有限的兵力再阻挡一下张辽大军和传说中的虎豹骑。"}}, {{"三江口头阵", "孙刘联军与曹操百万大军会兵于三江口，赵云身先士卒，来打头阵。"}, {"火烧赤壁", "诸葛亮借东风，周瑜要用火攻之计，火烧曹操战船。曹操想不到，诸葛亮也准备了一把大火。"}, {"赤壁截击", "曹操大军被火攻击溃，但残军败将仍然人数众多，不可小觑。"}, {"江陵劫杀", "关羽率军围困江陵，曹仁被迫败走，赵云奉令劫杀。"}, {"乌林恶战", "曹操屯兵乌林的部队，赤壁之战后，从乌林败走。"}, {"华容道", "诸葛亮神机妙算，料定战败后的曹操必走华容道，而排出关羽截击，关羽不愿面对有恩于自己的曹操，因此赵云悄悄赶在关羽之前，设伏于华容道，一带奸雄曹操是否会殒命于此？历史就交在你的手中了，赵云！"}}};
   int index;
   protected int gridX = 90;
   protected int gridY = 25;
   protected int cellGapX = 1;
   protected int cellGapY = 1;
   protected int goldAmount = 21;
   protected int listY = 100;
   protected int listGapX = 1;
   protected int difficulty2 = 3;
   int count = 0;
   protected TileMap battle;
   protected byte cursorX;
   protected byte cursorY;
   /**
    * The second row is the first reversed, so the -1 sits at opposite ends of the two rows.
    */
   protected byte[][] directions = new byte[][]{{-1, 5, 6, 7}, {7, 6, 5, -1}};
   /**
    * Four poems of four lines each, matching the four chapters of storyText.
    */
   private String[][] poemLines = new String[][]{{"书生博望用火攻，", "杀敌还仗赵子龙，", "烈炎惊破夏侯胆，", "将军一战威名成！"}, {"风伯怒临新野城，", "焰摩天中显祝融，", "将军龙胆筑铁壁，", "擒杀虎痴冠勇名！"}, {"七星坛上卧龙登，", "东风助焰江水红，", "常胜将军持特勇，", "莫让周郎抢头功！"}, {"山人妙计安天下，", "妙算神机抚太平，", "天火罡风荡敌寇，", "将士勇武冠苍穹！"}};
   protected int lineY;
   protected byte confirmMode = 0;
   private Image[] fightImages;
   private Image[] bossHeadImages;
   protected Image[] bossNameImages;
   private int[] fightImageIds = new int[]{3687, 1445, 1428, 1157, 429, 225, 185, 329, 527, 514, 489, 545, 284, 480};
   private Image[] challengeImages;
   private short[][] challengeSlots;
   private short[][][] challengeTiles;
   /**
    * Three groups of seven: an end piece, five repeats of a middle piece, and the end piece again.
    * Values reach 5, so each slot table needs at least six rows.
    */
   protected byte[] challengeOrder = new byte[]{0, 1, 1, 1, 1, 1, 0, 2, 3, 3, 3, 3, 3, 2, 4, 5, 5, 5, 5, 5, 4};
   private Image[] bannerImages2;
   private short[][] battleSlots;
   private short[][][] battleTiles;
   /**
    * One end piece, seven middle pieces, then the end piece again.
    */
   protected byte[] battleOrder = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 0};
   private static short[][] effectMou;
   private static short[][][] effectFrames;
   private static Image[] effectImages2;
   protected static int[][] effectSlots;
   protected static int[][][] effectTracks;
   /**
    * Frame 5 appears in no sequence. Rows run 0-4, 6-9, 10-15 and 16-20.
    */
   private static byte[][] effectSequences = new byte[][]{{0, 1, 2, 3, 4}, {6, 7, 8, 9}, {10, 11, 12, 13, 14, 15}, {16, 17, 18, 19, 20}};
   protected byte[] effectTypes = new byte[]{0, 0, 0, 1, 2};
   private short[][] buttonRects2 = new short[][]{{0, 0, 30, 30}, {31, 0, 9, 9}, {32, 16, 16, 14}, {49, 0, 30, 30}, {80, 0, 29, 30}};
   /**
    * The first column uses each of 0 to 4 exactly once, one per row of buttonRects2.
    */
   private short[][] iconPlacement = new short[][]{{2, 15, 17}, {3, 1, 1}, {4, 1, 0}, {1, 1, 1}, {0, 1, 1}};
   protected byte[] iconOrder = new byte[]{0, 1, 2, 3, 4};
   private short[][] bottomRects = new short[][]{{0, 0, 37, 32}, {0, 32, 31, 24}};
   private short[][] bottomOffsets = new short[][]{{1, -13, -12}, {0, -17, -16}};
   /**
    * Each value appears twice, so stepping one entry per tick holds each state for two ticks.
    */
   protected byte[] blinkFrames = new byte[]{0, 0, 1, 1};
   private Image[] cannonImages;
   /**
    * Seventeen entries, the same count as enemyHeadIds.
    */
   private int[] cannonOffsetsX = new int[]{1699, 1927, 1870, 1772, 1810, 2048, 2123, 1905, 1035, 1197, 1028, 1206, 2743, 2813, 2661, 476, 338};
   private Image[] enemyHeadImages;
   private int[] enemyHeadIds = new int[]{1869, 1996, 1758, 1421, 1936, 3710, 2717, 1622, 2328, 2730, 1976, 4638, 4409, 4997, 4019, 4133, 246};
   private Image cursorImage;
   private Image backgroundImage;
   private static Image[] argbImages;
   protected Image[] cursorImages;
   private byte animFrame;
   private byte[] blinkFrames2 = new byte[]{0, 0, 1, 1};
   protected String[] tips = new String[]{"路障城墙在前方，最前面摆竹刺、钢刺。", "粮仓尽量摆在后方，尽可能多放一些。", "长枪兵藏在路障、城墙后面，可以保障安全。", "每一排有一个冰弩手最好，多了浪费。", "有了武器、装备，一定要装备上，别浪费了。", "赵云体力为零，这一关就不能做任何事情了。", "敌人突破防线了，赵云只要有体力，就会自动出击。", "投石车打不到近处的敌人，要尽量放在后方。", "如果招募新兵种的钱不够，可以反复打之前的关攒钱。", "有些新兵种暂时不招募，也可以过关。", "打败敌人武将，可以得到很多钱，或者装备。", "对付敌人投石车、攻城车最好用钢刺、竹刺。", "敌人武将的大招可以用赵云武将技打断。", "飞行兵要用武将技对付。"};
}
