package main;

import javax.microedition.lcdui.Image;
import unnamed.Collision;

/**
 * The battle: the hero, the player's units (foes, team 0), the enemies (units, team 1) and their
 * shots; the battle map, the unit images and animation tables; spawning, ticking, hits and drawing
 * between the map layers. One instance is made while loading; the lists are static.
 */
public class BattleData {
	private static BattleScreen game;
	private static EffectManager effects;

	/** Enemies (team 1); a slot goes null once its unit is gone. */
	static GameCharacter[] units = new GameCharacter[46];
	/** The player's side (team 0, the hero too); the index is the id written in blockGrid. */
	static GameCharacter[] foes = new GameCharacter[50];
	static GameCharacter hero;
	/** Indices into units of the generals on the field, -1 for none. */
	static byte[] enemyIndices = { -1, -1 };
	/** Player unit kinds of this battle; always ends with 17. */
	static byte[] playerKinds;
	static Object[] entries = new Object[45];
	static int[][] packets_out;
	static int hintDelay;

	/** Kinds 34 to 41 are named generals drawn and played as one of the generals 29 to 32. */
	static byte[] aliasTypes = { 29, 30, 31, 32, 29, 30, 31, 32 };

	/**
	 * Per kind: health, power, min reach, max reach, speed, reward, category, attack pause, sprite
	 * width, sprite height. Categories: 0 shooters and foot soldiers, 1 jumpers, 2 idle buildings,
	 * 3 melee or siege, 4 spikes, 5 flyers, 6 the hero and the generals.
	 */
	private static short[][] unitTable = {
			{ 300, 40, 0, 224, 0, 0, 0, 20, 32, 40 }, // 0 弩手
			{ 300, 30, 0, 224, 0, 0, 0, 20, 32, 40 }, // 1 冰弩手
			{ 300, 50, 0, 224, 0, 0, 0, 20, 32, 40 }, // 2 火弩手
			{ 500, 120, 0, 40, 0, 0, 3, 40, 32, 40 }, // 3 长枪兵
			{ 300, 40, 0, 224, 0, 0, 0, 20, 32, 40 }, // 4 诸葛弩
			{ 300, 50, 0, 224, 0, 0, 0, 20, 32, 40 }, // 5 诸葛火弩
			{ 500, 60, 0, 128, 0, 0, 3, 30, 32, 40 }, // 6 飞锤兵
			{ 400, 40, 0, 224, 0, 0, 0, 20, 32, 40 }, // 7 诸葛连弩
			{ 300, 0, 0, 0, 0, 25, 2, 0, 32, 40 }, // 8 粮仓: reward is the food of each harvest
			{ 800, 0, 0, 0, 0, 0, 2, 0, 32, 40 }, // 9 路障
			{ 2000, 0, 0, 0, 0, 0, 2, 0, 32, 40 }, // 10 城墙
			{ 500, 0, 0, 0, 0, 50, 2, 0, 32, 40 }, // 11 双层粮仓
			{ 400, 80, 64, 320, 0, 0, 0, 40, 64, 48 }, // 12 投石车
			{ 400, 60, 64, 320, 0, 0, 0, 40, 64, 48 }, // 13 冰投石车
			{ 400, 100, 64, 320, 0, 0, 0, 40, 64, 48 }, // 14 火投石车
			{ 1, 1000, 0, 0, 0, 0, 4, 10, 32, 16 }, // 15 竹刺: breaks on its first strike
			{ 4, 1000, 0, 0, 0, 0, 4, 10, 32, 16 }, // 16 钢刺: four strikes
			{ 2000, 1000, 0, 0, 0, 0, 6, 0, 40, 56 }, // 17 赵云: health set by the armor
			{ 200, 20, 0, 8, 2, 5, 0, 10, 32, 40 }, // 18 刀兵
			{ 240, 25, 0, 8, 3, 8, 0, 10, 32, 40 }, // 19 旗帜兵
			{ 400, 25, 0, 8, 2, 10, 0, 10, 32, 40 }, // 20 木盾兵
			{ 300, 30, 0, 8, 2, 10, 1, 10, 32, 40 }, // 21 青州兵
			{ 600, 30, 0, 8, 2, 15, 0, 10, 32, 40 }, // 22 铁盾兵
			{ 600, 30, 0, 8, 2, 15, 0, 10, 32, 40 }, // 23 藤甲兵
			{ 1000, 50, 0, 16, 4, 25, 0, 10, 48, 48 }, // 24 虎豹骑
			{ 160, 300, 0, 8, 3, 10, 0, 0, 32, 40 }, // 25 爆破兵
			{ 200, 25, 0, 8, 2, 10, 5, 10, 32, 48 }, // 26 风筝兵
			{ 800, 100, 64, 224, 1, 30, 3, 40, 64, 48 }, // 27 霹雳车
			{ 1200, 200, 0, 8, 1, 30, 3, 20, 64, 48 }, // 28 冲撞车
			{ 15000, 150, 0, 16, 2, 100, 6, 20, 48, 64 }, // 29 张辽
			{ 15000, 150, 0, 16, 2, 100, 6, 20, 48, 64 }, // 30 夏侯惇
			{ 20000, 120, 0, 16, 2, 100, 6, 20, 48, 64 }, // 31 曹仁
			{ 20000, 180, 0, 16, 2, 100, 6, 20, 48, 64 }, // 32 许褚
			{ 30000, 200, 0, 16, 2, 200, 6, 20, 48, 64 }, // 33 曹操
	};

	/** [kind] = {mou rows, frame count, image count} of /actors/<kind>/. */
	static short[][] actorSizes;
	/** [kind][i] = byte size of /actors/<kind>/<i>.png (a hint for the loader only). */
	static int[][] imageSizes = new int[34][2];

	private static Image[][] kindImages = new Image[34][];
	private static short[][][] kindShapes = new short[34][][];
	private static short[][][][] kindFrames = new short[34][][][];

	static byte[][][] idleAnimations;
	static Image[] teleportImages;
	static short[][] teleportModules;
	static short[][][] teleportFrameData;
	static byte[] teleportFrames = { 0, 1, 2, 3, 2, 1 };
	static Image[] auraImages;
	static short[][] auraModules;
	static short[][][] auraFrameData;
	static byte[][] auraFrames = { { 0, 1 }, { 2, 3 } };
	static Image[] cutsceneImages;
	static short[][] cutsceneModules;
	static short[][][] cutsceneFrameData;
	static byte[][] cutsceneFrames = { { 0, 1, 2, 3, 0, 1, 2, 3 } };

	/** The skill cut-in: [0] played once, [1] looped (fire attack). */
	static byte[][] skillFrames = { { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 0, 0, 0, 1, 1, 1, 2, 2 }, { 0, 1 } };
	/** [mode][step] = frame of the cut-in sprite. */
	static byte[][] sceneFrames = { { 0, 0, 1, 1, 2, 2, 3 }, { 0, 0, 1, 1, 2, 2, 3 }, { 0, 0, 1, 1, 2, 2, 3 }, { 0, 0, 1, 1, 2, 2, 3 } };
	static Image[] skillImages;
	static short[][] skillModules;
	static short[][][] skillFrameData;
	static Image[] cellImages;
	static short[][] cellModules;
	static short[][][] cellFrameData;
	static Image[] iconImages;

	CounterView counterView = new CounterView();
	int frameIndex;
	byte[] frameCycle = { 0, 1, 2, 3 };
	int slot;
	int[][] positions;
	int[][] stats;
	Image battlePortrait;
	Image deployPortrait;
	Image portrait;

	BattleData(BattleScreen game) {
		BattleData.game = game;
		effects = new EffectManager(game);
		actorSizes = new short[34][];
		for (byte k = 0; k < actorSizes.length; k++) {
			actorSizes[k] = new short[] { 2, 5, 1 };
		}
		// image 1 of the hero is the spear, taken from /weaponQiang
		actorSizes[17][2] = 2;
	}

	/** The shared battle images and tables, once at startup. */
	final void loadData() {
		idleAnimations = new byte[][][] { loadActorData((byte) 17)[0], { { 3 }, { 3 }, { 0 }, { 0 }, { 0 }, { 0 } } };
		skillModules = Collision.loadTable(1, 5, "/skill/0.mou");
		skillFrameData = Collision.loadFrameTable(4, 4, "/skill/0.fl", "/skill/0.frm");
		skillImages = Collision.loadImages("/skill", 1);
		cellModules = Collision.loadTable(1, 5, "/skill/cell/0.mou");
		cellFrameData = Collision.loadFrameTable(4, 4, "/skill/cell/0.fl", "/skill/cell/0.frm");
		cellImages = Collision.loadImages("/skill/cell", 1);
		iconImages = Collision.loadImages("/skill/icon", 3);
		portrait = Collision.loadSingleImage("/portrait/0.png");
		battlePortrait = portrait;
		deployPortrait = portrait;
	}

	/** Opens the map of this battle's level, the one the display was set to (load script 2). */
	final void loadMap() {
		game.display.openMap(game.display.layout);
	}

	final void releaseMap() {
		game.display.releaseMapImages();
	}

	/** Images of the player's buildings of this battle. */
	final void loadTowers() {
		for (byte i = 0; i < playerKinds.length; i++) {
			if (playerKinds[i] != 17) {
				loadKind(playerKinds[i]);
			}
		}
	}

	final void releaseTowers() {
		for (byte k = 0; k < 17; k++) {
			releaseKind(k);
		}
	}

	static void loadHeroImages() {
		loadKind((byte) 17);
	}

	static void releaseHeroImages() {
		releaseKind((byte) 17);
	}

	/** Images of every enemy kind the waves of this battle bring (summons included). */
	static void loadEnemyImages() {
		for (byte wave = 0; wave < BattleScreen.waveEnemyKinds.length; wave++) {
			for (byte i = 0; i < BattleScreen.waveEnemyKinds[wave].length; i++) {
				loadKind(BattleScreen.waveEnemyKinds[wave][i]);
			}
		}
	}

	static void releaseEnemyImages() {
		for (byte k = 18; k < 34; k++) {
			releaseKind(k);
		}
	}

	/** Shots are drawn from their owners' images; these are the sets drawn over the units. */
	static void loadOverlayImages() {
		teleportModules = Collision.loadTable(1, 5, "/teleport/0.mou");
		teleportFrameData = Collision.loadFrameTable(4, 4, "/teleport/0.fl", "/teleport/0.frm");
		teleportImages = Collision.loadImages("/teleport", 1);
		auraModules = Collision.loadTable(1, 5, "/aura/0.mou");
		auraFrameData = Collision.loadFrameTable(4, 4, "/aura/0.fl", "/aura/0.frm");
		auraImages = Collision.loadImages("/aura", 1);
		cutsceneModules = Collision.loadTable(1, 5, "/cutscene/0.mou");
		cutsceneFrameData = Collision.loadFrameTable(4, 4, "/cutscene/0.fl", "/cutscene/0.frm");
		cutsceneImages = Collision.loadImages("/cutscene", 1);
	}

	static void releaseOverlayImages() {
		teleportImages = null;
		teleportModules = null;
		teleportFrameData = null;
		auraImages = null;
		auraModules = null;
		auraFrameData = null;
		cutsceneImages = null;
		cutsceneModules = null;
		cutsceneFrameData = null;
	}

	static void loadEffectImages() {
		effects.init();
	}

	static void releaseEffectImages() {
		effects.release();
	}

	private static void loadKind(byte kind) {
		if (kind >= 34) {
			kind = aliasTypes[kind - 34];
		}
		if (kindImages[kind] != null) {
			return;
		}
		String path = new StringBuffer().append("/actors/").append(kind).toString();
		kindShapes[kind] = Collision.loadTable(actorSizes[kind][0], 5, path + "/0.mou");
		kindFrames[kind] = Collision.loadFrameTable(actorSizes[kind][1], 4, path + "/0.fl", path + "/0.frm");
		kindImages[kind] = new Image[actorSizes[kind][2]];
		kindImages[kind][0] = Collision.loadImage(path + "/0.png", imageSizes[kind][0]);
		if (kind == 17) {
			byte gun = 0;
			if (BattleScreen.equippedGun >= 0) {
				gun = BattleScreen.equippedGun;
			}
			kindImages[kind][1] = Collision.loadSingleImage("/weaponQiang/" + gun + ".png");
		}
	}

	private static void releaseKind(byte kind) {
		kindImages[kind] = null;
		kindShapes[kind] = null;
		kindFrames[kind] = null;
	}

	/**
	 * Animation table of a unit kind: [anim][step] = {frame}. Frames: 0 stand, 1 step, 2 strike, 3
	 * down, 4 the shot. Anims: 0 idle, 1 walk, 2 death, 3 attack, 4 second attack, 5 recoil, 6 to 9
	 * skills (long enough for the generals' skill frames up to 32).
	 */
	static byte[][][] loadActorData(byte kind) {
		byte[][][] data = new byte[10][][];
		data[0] = steps((byte) 0, 6);
		data[1] = new byte[][] { { 1 }, { 1 }, { 0 }, { 0 } };
		data[2] = steps((byte) 3, 8);
		data[3] = new byte[][] { { 2 }, { 2 }, { 2 }, { 2 }, { 2 }, { 2 }, { 0 }, { 0 } };
		data[4] = data[3];
		data[5] = new byte[][] { { 3 }, { 3 }, { 0 }, { 0 } };
		for (byte a = 6; a < 10; a++) {
			data[a] = steps((byte) 2, kind == 17 ? 12 : 34);
		}
		return data;
	}

	private static byte[][] steps(byte frame, int count) {
		byte[][] s = new byte[count][];
		for (int i = 0; i < count; i++) {
			s[i] = new byte[] { frame };
		}
		return s;
	}

	/** Animation table of a shot type 0 to 11, drawn with frame 4 of its owner's images. */
	static byte[][][] loadFrames(byte type) {
		byte[][][] data = new byte[4][][];
		for (byte a = 0; a < data.length; a++) {
			data[a] = steps((byte) 4, 3);
		}
		return data;
	}

	static int healthForArmor(byte armorId) {
		return 2000 + 500 * (armorId + 1);
	}

	/** Lane k covers y in (57 + 32k, 57 + 32(k + 1)], as Actor.updateBounds. */
	static boolean isInLane(int y, byte layer) {
		return (y - 58) >> 5 == layer;
	}

	static boolean isReady() {
		return hero != null && hero.state != 9;
	}

	static boolean isIdle() {
		return hero != null && hero.state == 0;
	}

	static int remainingCapacity() {
		int free = 0;
		for (byte i = 0; i < units.length; i++) {
			if (units[i] == null) {
				free++;
			}
		}
		return free;
	}

	static void finishScript() {
	}

	/** Lets the hero's queued shots count down their delay and start. */
	static void releaseShots() {
		if (hero != null && hero.shots != null) {
			for (byte i = 0; i < hero.shots.length; i++) {
				if (!hero.shots[i].animating) {
					hero.shots[i].done = false;
				}
			}
		}
	}

	static void startSkillEffect() {
		releaseShots();
	}

	static void spawnRemains(byte id, byte tier, int x, int y) {
		GameView.addEffectSlot(0, 0, x, y, y);
	}

	/**
	 * Enemy summon of a kind 18 to 41 (team 1) at x, y. Summoned ones appear through the teleport
	 * effect and leave remains; the others (thrown by the caller) die as usual.
	 */
	static byte spawn(byte kind, int x, int y, boolean summoned) {
		byte i = addEnemy(kind, x, y);
		if (i >= 0) {
			units[i].summoned = summoned;
			units[i].appearing = summoned;
		}
		return i;
	}

	/** code 2 << 8: the next batch of the current wave. */
	final void spawn(int code) {
		if (code >> 8 != 2 || BattleScreen.waveIndex >= game.waveRules.length) {
			return;
		}
		int[][] wave = game.waveRules[BattleScreen.waveIndex];
		int count = wave[0][1];
		if (game.waveSpawned + count > wave[0][0]) {
			count = wave[0][0] - game.waveSpawned;
		}
		for (int n = 0; n < count; n++) {
			game.waveSpawned++;
			byte kind = -1;
			// group 2 holds (spawn number, kind) pairs for the named units of the wave
			if (wave.length > 2) {
				for (byte k = 0; k < wave[2].length; k += 2) {
					if (wave[2][k] == game.waveSpawned) {
						kind = (byte) wave[2][k + 1];
					}
				}
			}
			// group 1 holds (percent, kind) pairs
			if (kind < 0) {
				int roll = Collision.random(100);
				int total = 0;
				for (byte k = 0; k < wave[1].length; k += 2) {
					total += wave[1][k];
					kind = (byte) wave[1][k + 1];
					if (roll < total) {
						break;
					}
				}
			}
			byte lane = (byte) Collision.randomRange(BattleScreen.cursorLimits[0], BattleScreen.cursorLimits[1]);
			if (BattleScreen.campaignStage == 0 && BattleScreen.campaignSub == 0) {
				lane = game.tutorialLane;
			}
			addEnemy(kind, 496 + Collision.random(32), 57 + (lane + 1 << 5));
		}
	}

	private static byte addEnemy(byte kind, int x, int y) {
		for (byte i = 0; i < units.length; i++) {
			if (units[i] == null) {
				byte id = kind;
				if (kind >= 34) {
					kind = aliasTypes[kind - 34];
				}
				loadKind(kind);
				units[i] = create(kind, id, (byte) 1, x, y);
				if (units[i].category == 6) {
					for (byte n = 0; n < enemyIndices.length; n++) {
						if (enemyIndices[n] < 0) {
							enemyIndices[n] = i;
							break;
						}
					}
				}
				return i;
			}
		}
		return -1;
	}

	/** A unit of the player's side; col and row -1 for the hero. Returns its index in foes. */
	final byte spawn(byte kind, int x, int y, byte col, byte row) {
		for (byte i = 0; i < foes.length; i++) {
			if (foes[i] == null) {
				loadKind(kind);
				foes[i] = create(kind, kind, (byte) 0, x, y);
				foes[i].gridId = i;
				if (kind == 17) {
					hero = foes[i];
				} else {
					for (byte c = 0; c < game.getUnitWidth(kind); c++) {
						BattleScreen.blockGrid[col + c][row] = i;
					}
				}
				return i;
			}
		}
		return -1;
	}

	/** The player places a unit; a reserved spot of the tutorial it takes counts as used (-1). */
	final void placeUnit(byte kind, int x, int y, byte col, byte row) {
		spawn(kind, x, y, col, row);
		for (byte i = 0; game.tutorialMarks != null && i < game.tutorialMarks.length; i++) {
			if (game.tutorialMarks[i].length > 0 && game.tutorialMarks[i][1] == col && game.tutorialMarks[i][2] == row) {
				game.tutorialMarks[i][0] = -1;
			}
		}
	}

	final void spawnEffect(int x, int y) {
		GameView.addEffectSlot(0, 0, x, y, y);
	}

	final void spawnBatch(int code) {
		spawn(code);
	}

	/** Wave intro step: the enemy kind shown is marked as seen for the enemy list. */
	final void markEnemySeen(byte step) {
		byte kind = BattleScreen.waveEnemyKinds[BattleScreen.waveIndex][step];
		if (kind >= 18 && kind - 18 < game.enemiesSeen.length) {
			game.enemiesSeen[kind - 18] = 1;
		}
	}

	/** Kinds whose attack fires shots (GameCharacter fires them in state 2). */
	private static boolean shoots(byte kind) {
		return kind <= 2 || kind == 4 || kind == 5 || kind == 6 || kind == 7 || (kind >= 12 && kind <= 14) || kind == 25 || kind == 27;
	}

	private static GameCharacter create(byte kind, byte id, byte team, int x, int y) {
		short[] t = unitTable[kind];
		GameCharacter u = new GameCharacter();
		u.kind = kind;
		u.id = id;
		u.team = team;
		u.category = t[6];
		u.life = t[0];
		u.power = t[1];
		u.minRange = t[2];
		u.maxRange = t[3];
		u.speedX = t[4];
		u.speedY = t[4];
		u.phase2SpeedX = t[4] * 2;
		u.phase2SpeedY = t[4] * 2;
		u.reward = t[5];
		u.attackCooldown = t[7];
		u.cycleLength = 100;
		u.cooldownMax = new int[] { 300, 400, 400, 400 };
		u.cooldowns = new int[4];
		u.statusActive = new byte[5];
		u.statusTimers = new int[5];
		u.images = kindImages[kind];
		u.spriteShapes = kindShapes[kind];
		u.spriteFrames = kindFrames[kind];
		u.setFrames(loadActorData(kind));
		u.facingRight = team == 0;
		u.posX = x;
		u.posY = y;
		if (kind == 17) {
			u.life = healthForArmor(BattleScreen.equippedArmor);
			u.level = BattleScreen.equippedGun;
			u.lineLevel = BattleScreen.equippedGun;
			u.areaLevel = BattleScreen.equippedSword;
			u.armorId = BattleScreen.equippedArmor;
			u.cooldownMax = new int[4];
		}
		u.maxLife = u.life;
		// the siege cart throws a few stones, then only walks on
		if (kind == 27) {
			u.attacksLeft = 5;
		}
		if (shoots(kind) || kind == 17 || kind == 33) {
			u.createShots();
		}
		u.ai = new AiController(u, game);
		if (u.category == 6 && team == 1) {
			u.ai.type = 0;
			u.ai.actionWeights = new byte[][][] { { { 50, 50 }, { 60, 2, 20, 0, 20, 1 }, { 70, 10, 10, 10 } } };
		}
		u.active = true;
		u.setState((byte) 0);
		return u;
	}

	/** Removes every unit (leaving or restarting a battle). */
	final void clearUnits() {
		for (byte i = 0; i < units.length; i++) {
			units[i] = null;
		}
		for (byte i = 0; i < foes.length; i++) {
			foes[i] = null;
		}
		hero = null;
		enemyIndices[0] = -1;
		enemyIndices[1] = -1;
	}

	/**
	 * Battle start: no generals, the frame cycle from its start. The first band's first battle
	 * sends its enemies down the middle lane until a reserved spot of another row is built.
	 */
	final void prepareBattle() {
		game.tutorialLane = 2;
		enemyIndices[0] = -1;
		enemyIndices[1] = -1;
		frameIndex = 0;
		hintDelay = 0;
	}

	final void handleInput() {
	}

	/** Each battle tick: the drops and the hit effects. */
	final void update() {
		effects.update();
		GameView.updateEffects();
	}

	/** Each battle tick: every unit and shot moves, hits land, the dead leave. */
	static void updateUnits() {
		tickAll(foes);
		tickAll(units);
		hitAll(foes, units);
		hitAll(units, foes);
		sweep(foes);
		sweep(units);
	}

	private static void tickAll(GameCharacter[] list) {
		for (byte i = 0; i < list.length; i++) {
			GameCharacter u = list[i];
			if (u == null) {
				continue;
			}
			// the skill freeze ends once the battle runs again
			if (u.frozen && BattleScreen.battleState == 1) {
				u.frozen = false;
				u.canMove = true;
				if (u.shots != null) {
					for (byte j = 0; j < u.shots.length; j++) {
						u.shots[j].finished = false;
					}
				}
			}
			u.tick();
			// granaries bring in food once per cycle
			if ((u.kind == 8 || u.kind == 11) && u.state != 9 && !u.frozen && u.cycleTick == u.cycleLength) {
				BattleScreen.foodStock += u.reward;
			}
		}
	}

	/** Shots of one side against the other, then the strikes of units without shots. */
	private static void hitAll(GameCharacter[] side, GameCharacter[] other) {
		for (byte i = 0; i < side.length; i++) {
			GameCharacter a = side[i];
			if (a == null) {
				continue;
			}
			if (a.shots != null) {
				for (byte j = 0; j < a.shots.length; j++) {
					Shot s = a.shots[j];
					if (!s.animating || s.height >= 64) {
						continue;
					}
					// the hero's moving shots strike each unit whose centre they crossed this tick, those
					// in place strike on their first frame
					boolean sweeps = a.kind == 17 && s.speedX > 0;
					if (a.kind == 17 && !sweeps && s.frameIndex != 1) {
						continue;
					}
					for (byte k = 0; k < other.length; k++) {
						GameCharacter t = other[k];
						if (t != null && t.active && t.hittable && t.layer == s.layer
								&& (sweeps ? t.posX > s.x - s.speedX && t.posX <= s.x : s.x >= t.left && s.x <= t.right)) {
							hit(a, s.skillType, t);
							// the hero's shots run through, others stop at the first unit
							if (a.kind != 17) {
								s.animating = false;
								break;
							}
						}
					}
				}
			}
			if (!shoots(a.kind) && a.active && a.state == 2 && a.frameIndex == 1 && a.power > 0) {
				GameCharacter target = null;
				int best = 0;
				for (byte k = 0; k < other.length; k++) {
					GameCharacter t = other[k];
					if (t != null && t.active && t.hittable && t.layer == a.layer) {
						int gap = a.facingRight ? t.left - a.right : a.left - t.right;
						if (gap <= a.maxRange && gap + (t.right - t.left) + (a.right - a.left) >= 0
								&& (target == null || gap < best)) {
							target = t;
							best = gap;
						}
					}
				}
				if (target != null) {
					hit(a, (byte) -1, target);
					// spikes wear out with each strike
					if (a.category == 4) {
						a.life--;
						if (a.life <= 0) {
							a.life = 0;
							a.setState((byte) 9);
						}
					}
				}
			}
		}
	}

	/**
	 * Damage by the unit texts: ice freezes (not wooden shields or rattan armor), fire doubles on
	 * wooden shields and rattan armor and halves on iron shields, rattan armor halves all else,
	 * spikes break carts at once, the hero's fire attack (skill 3) kills outright.
	 */
	private static void hit(GameCharacter a, byte skillType, GameCharacter t) {
		int damage = a.power;
		boolean ice = a.kind == 1 || a.kind == 13 || (a.kind == 17 && skillType == 1);
		boolean fire = a.kind == 2 || a.kind == 5 || a.kind == 14 || (a.kind == 17 && skillType >= 2);
		if (fire) {
			if (t.kind == 20 || t.kind == 23) {
				damage <<= 1;
			} else if (t.kind == 22) {
				damage >>= 1;
			}
		} else if (t.kind == 23) {
			damage >>= 1;
		}
		if (a.category == 4 && (t.kind == 27 || t.kind == 28)) {
			damage = t.life;
		}
		if (a.kind == 17 && skillType == 3) {
			damage = t.life;
		}
		if (ice && t.kind != 20 && t.kind != 23) {
			t.addStatus((byte) 4);
		}
		if (a.kind == 6) {
			t.addStatus((byte) 0);
		}
		t.life -= damage;
		if (t.life <= 0) {
			t.life = 0;
			t.setState((byte) 9);
			if (t.team == 1) {
				BattleScreen.foodStock += t.reward;
			}
		}
	}

	/** A unit leaves its list once it is down and none of its shots is still in flight. */
	private static void sweep(GameCharacter[] list) {
		for (byte i = 0; i < list.length; i++) {
			GameCharacter u = list[i];
			if (u == null || u.active || u.state != 9 || u.appearing || u.vanishing) {
				continue;
			}
			if (u.shots != null) {
				boolean flying = false;
				for (byte j = 0; j < u.shots.length; j++) {
					if (u.shots[j].animating) {
						flying = true;
					}
				}
				if (flying) {
					continue;
				}
			}
			if (u == hero) {
				continue;
			}
			list[i] = null;
			if (list == units) {
				for (byte n = 0; n < enemyIndices.length; n++) {
					if (enemyIndices[n] == i) {
						enemyIndices[n] = -1;
					}
				}
			}
		}
	}

	/** Draws the units, shots, drops and effects lane by lane, between the map layers. */
	final void drawBattlefield() {
		EffectManager.drawShadows();
		for (byte row = -1; row <= 8; row++) {
			drawAll(foes, row);
			drawAll(units, row);
			effects.drawItems(row);
			GameView.drawEffects(row);
		}
	}

	private static void drawAll(GameCharacter[] list, byte row) {
		for (byte i = 0; i < list.length; i++) {
			if (list[i] != null) {
				list[i].draw(GameView.sharedViewport, row);
				list[i].drawShots(GameView.sharedViewport, row);
			}
		}
	}

	/** The gold counter's sprite: [0] at rest, [1] while the count rolls. */
	static final class CounterView {
		Image[] images;
		short[][] modules;
		short[][][] frames;
		byte[][] actions = { { 0 }, { 1, 1, 0, 0 } };

		void load() {
			modules = Collision.loadTable(1, 5, "/counter/0.mou");
			frames = Collision.loadFrameTable(2, 4, "/counter/0.fl", "/counter/0.frm");
			images = Collision.loadImages("/counter", 1);
		}

		void reset() {
			load();
		}

		void release() {
			images = null;
			modules = null;
			frames = null;
		}

		void update() {
		}
	}
}
