package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Collision;
import unnamed.Renderer;

public final class GameView extends Canvas implements Runnable {
   GameMIDlet midlet;
   Game game;
   /**
    * This is shared by all drawing code here, including the static effect methods, and must be set
    * before any draw call.
    */
   static Graphics graphics;
   Renderer renderer = new Renderer();
   /**
    * The constants are FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL.
    */
   private Font font = Font.getFont(32, 0, 8);
   private boolean active2;
   private int charWidth;
   private Image[] images;
   private short[][] buttonRects = new short[][]{{(short)0, (short)0, (short)102, (short)17}, {(short)102, (short)0, (short)103, (short)17}, {(short)205, (short)0, (short)102, (short)17}, {(short)307, (short)0, (short)101, (short)17}, {(short)408, (short)0, (short)102, (short)17}, {(short)510, (short)0, (short)103, (short)17}, {(short)614, (short)0, (short)144, (short)17}};
   private short[][] itemPositions = new short[][]{{(short)155, (short)55, (short)105, (short)135}, {(short)145, (short)140, (short)85, (short)80}, {(short)250, (short)230, (short)150, (short)90}};
   protected byte[] mainMenuIds = new byte[]{7, 5};
   protected int frameOffset;
   protected Image background;
   protected static Image[] heroImages;
   protected int cellGapX = 1;
   protected int difficulty2 = 3;
   int count = 0;
   protected byte cursorY;
   protected int lineY;
   protected byte confirmMode = 0;
   private Image[] fightImages;
   private Image[] bossHeadImages;
   protected Image[] bossNameImages;
   private int[] fightImageIds = new int[]{3687, 1445, 1428, 1157, 429, 225, 185, 329, 527, 514, 489, 545, 284, 480};
   private Image[] challengeImages;
   private short[][] challengeSlots;
   private short[][][] challengeTiles;
   private Image[] bannerImages2;
   private short[][] battleSlots;
   private short[][][] battleTiles;
   private static short[][] effectMou;
   private static short[][][] effectFrames;
   private static Image[] effectImages2;
   protected static int[][] effectSlots;
   protected static int[][][] effectTracks;
   private static byte[][] effectSequences = new byte[][]{{0, 1, 2, 3, 4}, {6, 7, 8, 9}, {10, 11, 12, 13, 14, 15}, {16, 17, 18, 19, 20}};
   protected byte[] levelIndices = new byte[]{0, 0, 0, 1, 2};
   private short[][] buttonRects2 = new short[][]{{(short)0, (short)0, (short)30, (short)30}, {(short)31, (short)0, (short)9, (short)9}, {(short)32, (short)16, (short)16, (short)14}, {(short)49, (short)0, (short)30, (short)30}, {(short)80, (short)0, (short)29, (short)30}};
   private short[][] iconPlacement = new short[][]{{(short)2, (short)15, (short)17}, {(short)3, (short)1, (short)1}, {(short)4, (short)1, (short)0}, {(short)1, (short)1, (short)1}, {(short)0, (short)1, (short)1}};
   protected byte[] iconOrder = new byte[]{0, 1, 2, 3, 4};
   private short[][] bottomRects = new short[][]{{(short)0, (short)0, (short)37, (short)32}, {(short)0, (short)32, (short)31, (short)24}};
   private short[][] bottomOffsets = new short[][]{{(short)1, (short)-13, (short)-12}, {(short)0, (short)-17, (short)-16}};
   protected byte[] blinkFrames = new byte[]{0, 0, 1, 1};
   private Image[] cannonImages;
   private static Image[] argbImages;
   private byte[] blinkFrames2 = new byte[]{0, 0, 1, 1};
   private Image background3;
   private Image[] backImages;
   private Image[] arrowImages;
   private Image heroImage;
   private Image bottomBar;
   private Image[] buttonImages2;
   private short[][] mapLayerB;
   private int boxHeight;
   private int score;
   private static int counter;

   private void drawPanel(int top) {
      graphics.drawImage(this.fightImages[0], 0, top, 20);
      if(Battle.level == null || Battle.level != null && Battle.level.kind == 9) {
         this.drawTiled((byte)4, 2, top + 6, 66, 53);
      } else if(this.game.confirmed) {
         if(this.game.fadeLevel == 0) {
            graphics.drawImage(this.fightImages[10], 26, top + 23, 20);
         } else if(this.game.fadeLevel == 1) {
            graphics.drawImage(this.fightImages[11], 26, top + 23, 20);
         }
      }

      if(Battle.level != null && Battle.level.hp > 0) {
         int barY = top + 63;
         // pairs of (colour, stripe height)
         int[] stripes = new int[]{13500305, 1, 15597505, 1, 13500305, 4, 8248644, 1};
         // Width scales to a 49 px bar. For example, hp 30, bonusHp 0, maxHp 60 and bonusMaxHp 0
         // give 30 * 49 / 60 = 24 px.
         int barWidth = (Battle.level.hp + Battle.level.bonusHp) * 49 / (Battle.level.maxHp + Battle.level.bonusMaxHp);
         int stripeY = barY;

         // The stripes are stacked downward, 1 + 1 + 4 + 1 = 7 px in all, each the same width.
         for(byte stripe = 0; stripe < stripes.length; stripe += 2) {
            graphics.setColor(stripes[stripe]);
            graphics.fillRect(16, stripeY, barWidth, stripes[stripe + 1]);
            stripeY += stripes[stripe + 1];
         }
      }

      // A negative elapsed2 hides the counter.
      if(this.game.elapsed2 >= 0) {
         this.drawNumberWithOffset(this.game.elapsed2, 16, top + 75, (byte)-1);
      }

      int slotY = top + 11;
      // With no level, or a level of kind 9, both side slots are drawn empty and covered.
      if(Battle.level == null || Battle.level.kind == 9) {
         this.drawSideMarker((byte)2, 70, slotY, (byte)1);
         this.drawTiled((byte)4, 70, slotY, 32, 33);
         this.drawSideMarker((byte)1, 70, slotY + 3 + 33, (byte)1);
         this.drawTiled((byte)4, 70, slotY + 3 + 33, 32, 33);
      } else {
         if(Battle.level.unitIndexA >= 0) {
            // The slot counts as ready when its command counter has run out and elapsed2 has
            // reached the bonus base. The badge is then drawn only for hitTimes 0 to 4, the range
            // of levelIndices.
            if(this.game.commandIds[2] <= 0 && this.game.elapsed2 >= this.game.getBonusBase((byte)2)) {
               if(this.game.hitTimes[2] >= 0 && this.game.hitTimes[2] < this.levelIndices.length) {
                  this.drawLevelBadge((byte)2, 70, slotY, this.game.hitTimes[2]);
               }
            } else {
               this.drawSideMarker((byte)2, 70, slotY, (byte)1);
               if(this.game.commandIds[2] > 0 && this.game.getSpecialValue((byte)2, Battle.level.unitIndexA) > 0) {
                  // The clip height shows the part still charging. For example, commandIds 10
                  // against a special value of 30 covers 10 * 33 / 30 = 11 px of the 33 px cell.
                  // The > 0 test above keeps the divisor non-zero.
                  int fill = this.game.commandIds[2] * 33 / this.game.getSpecialValue((byte)2, Battle.level.unitIndexA);
                  graphics.setClip(70, slotY, 32, fill);
                  this.drawTiled((byte)4, 70, slotY, 32, 33);
                  // Every clipped draw in this class restores the full 240x320 screen clip
                  // afterwards. Later draws rely on it.
                  graphics.setClip(0, 0, 240, 320);
               }
            }
         } else {
            this.drawSideMarker((byte)2, 70, slotY, (byte)1);
            this.drawTiled((byte)4, 70, slotY, 32, 33);
         }

         if(Battle.level.unitIndexB >= 0) {
            if(this.game.commandIds[1] <= 0 && this.game.elapsed2 >= this.game.getBonusBase((byte)1)) {
               if(this.game.hitTimes[1] >= 0 && this.game.hitTimes[1] < this.levelIndices.length) {
                  this.drawLevelBadge((byte)1, 70, slotY + 3 + 33, this.game.hitTimes[1]);
               }
            } else {
               this.drawSideMarker((byte)1, 70, slotY + 3 + 33, (byte)1);
               if(this.game.commandIds[1] > 0 && this.game.getSpecialValue((byte)1, Battle.level.unitIndexB) > 0) {
                  int fill = this.game.commandIds[1] * 33 / this.game.getSpecialValue((byte)1, Battle.level.unitIndexB);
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

      for(byte column = 0; column < this.game.bonusGrid.length; ++column) {
         for(byte row = 0; row < this.game.bonusGrid[column].length; ++row) {
            if(this.game.bonusGrid[column][row] >= 0) {
               // State 1 draws the unready strip. A unit becomes ready (state 0) only when its
               // cooldown is over and elapsed2 has reached its defense value.
               byte state = 1;
               if(this.game.cooldowns[column][row] <= 0 && this.game.elapsed2 >= this.game.getUnitDefense(this.game.bonusGrid[column][row])) {
                  state = 0;
               }

               this.drawIconAt(this.game.bonusGrid[column][row], 106 + column * 33, slotY + row * 36, state);
               this.drawNumber(this.game.getUnitDefense(this.game.bonusGrid[column][row]), 106 + column * 33 + 16, slotY + row * 36 + 22, state, (byte)2);
               // While another action is selected, every other filled cell is fully covered.
               if(this.game.lastAction >= 0 && this.game.lastAction != this.game.bonusGrid[column][row]) {
                  this.drawTiled((byte)4, 106 + column * 33, slotY + row * 36, 32, 33);
               } else {
                  if(this.game.cooldowns[column][row] > 0 && this.game.getUnitPower(this.game.bonusGrid[column][row]) > 0) {
                     // Same proportional cover as the side slots, using unit power as the divisor.
                     // For example, cooldown 5 of power 20 covers 8 px.
                     int fill = this.game.cooldowns[column][row] * 33 / this.game.getUnitPower(this.game.bonusGrid[column][row]);
                     graphics.setClip(106 + column * 33, slotY + row * 36, 32, fill);
                     this.drawTiled((byte)4, 106 + column * 33, slotY + row * 36, 32, 33);
                     graphics.setClip(0, 0, 240, 320);
                  } else if(this.game.cooldowns[column][row] <= 0 && this.game.elapsed2 >= this.game.getUnitDefense(this.game.bonusGrid[column][row]) && this.game.frameLayouts[column][row] >= 0 && this.game.frameLayouts[column][row] <= this.iconOrder.length) {
                     int layout = this.game.frameLayouts[column][row];
                     int cellY = slotY + row * 36;
                     int cellX = 106 + column * 33;
                     // The lookup chain is layout to iconOrder to an iconPlacement row {rect
                     // index, dx, dy}, then to a buttonRects2 source rect {x, y, w, h} inside
                     // fightImages[7].
                     if(layout >= 0 && layout < this.iconOrder.length) {
                        graphics.setClip(this.iconPlacement[this.iconOrder[layout]][1] + cellX, this.iconPlacement[this.iconOrder[layout]][2] + cellY, this.buttonRects2[this.iconPlacement[this.iconOrder[layout]][0]][2], this.buttonRects2[this.iconPlacement[this.iconOrder[layout]][0]][3]);
                        this.renderer.drawRegion(this.fightImages[7], this.buttonRects2[this.iconPlacement[this.iconOrder[layout]][0]][0], this.buttonRects2[this.iconPlacement[this.iconOrder[layout]][0]][1], this.buttonRects2[this.iconPlacement[this.iconOrder[layout]][0]][2], this.buttonRects2[this.iconPlacement[this.iconOrder[layout]][0]][3], 0, this.iconPlacement[this.iconOrder[layout]][1] + cellX, this.iconPlacement[this.iconOrder[layout]][2] + cellY);
                        graphics.setClip(0, 0, 240, 320);
                     }
                  }

                  if(this.game.nextState == 2 && this.game.lastAction >= 0) {
                     // mode2 / 3 % 2 moves the arrow up 1 px for three ticks out of every six.
                     // Anchor 33 is HCENTER | BOTTOM.
                     graphics.drawImage(this.arrowImages[0], 106 + column * 33 + 16, slotY + row * 36 - this.game.mode2 / 3 % 2, 33);
                  }
               }
            } else {
               this.drawIconAt(this.game.bonusGrid[column][row], 106 + column * 33, slotY + row * 36, (byte)2);
            }
         }
      }

      if(this.game.nextState == 2) {
         // blinkFrames2 reads 0, 0, 1, 1, so the border frame switches every two ticks.
         this.paintBorderBox(this.blinkFrames2[this.game.mode2 % this.blinkFrames2.length], 106 + 33 * this.game.anchorX, slotY + 36 * this.game.anchorY, 32, 33);
      }

      if(this.confirmMode == 0) {
         // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, so these images hang above the
         // panel top at the screen edges.
         graphics.drawImage(this.heroImage, -1, top, 36);
         graphics.drawImage(this.bottomBar, 241, top, 40);
      } else {
         graphics.drawImage(this.fightImages[13], 120, top + 87, 17);
      }

      // tutorial hint arrow pointing at the elapsed counter
      if(this.game.campaignStage == 0 && this.game.campaignSub == 0) {
         if(this.game.hitCount == 3 && !this.game.bonusGiven) {
            String elapsedText = String.valueOf(this.game.elapsed2);
            // This centres the arrow over the counter assuming 7 px per digit. For example, "120"
            // gives x = 16 + 21 / 2 = 26.
            graphics.drawImage(this.arrowImages[0], 16 + elapsedText.length() * 7 / 2, top + 74 - this.game.mode2 / 3 % 2, 33);
         }
      } else if(this.game.campaignStage == 0 && this.game.campaignSub == 1 && this.game.hitCount == 4 && !this.game.bonusGiven) {
         String elapsedText = String.valueOf(this.game.elapsed2);
         graphics.drawImage(this.arrowImages[0], 16 + elapsedText.length() * 7 / 2, top + 74 - this.game.mode2 / 3 % 2, 33);
      }

   }

   private void drawTurnBanner(int x, int y, boolean withBanner) {
      if(withBanner) {
         graphics.drawImage(this.fightImages[12], 240, 0 - this.game.keyDelay, 24);
      }

      if(this.game.cursorFlagA == 0) {
         // cursorFlagA 0 selects action row 1, any other value selects row 0. cursorFlagB picks
         // the entry in that row.
         drawSprites(this.game.actor.animation.images, this.game.actor.animation.modules, this.game.actor.animation.frames, x, y - this.game.keyDelay, this.game.actor.animation.actions[1][this.game.cursorFlagB], true, true, true);
      } else {
         drawSprites(this.game.actor.animation.images, this.game.actor.animation.modules, this.game.actor.animation.frames, x, y - this.game.keyDelay, this.game.actor.animation.actions[0][this.game.cursorFlagB], true, true, true);
      }

      if(withBanner) {
         String levelText = String.valueOf(this.game.levelFlags);
         // This centres the number between x + 12 and the right screen edge at 7 px per digit. For
         // example, x 100 with two digits gives (240 - 112 - 14) >> 1 = 57, drawn at 169.
         this.drawNumberWithOffset(this.game.levelFlags, x + 12 + (240 - (x + 12) - levelText.length() * 7 >> 1), y - this.game.keyDelay - 15, this.game.keyLatch);
      } else {
         this.drawNumberWithOffset(this.game.levelFlags, x + 15, y - this.game.keyDelay - 15, this.game.keyLatch);
      }

   }

   protected final void loadFightImages() {
      // The load is skipped while the images are held, so repeated calls are cheap. The count 14
      // matches the 14 entries of fightImageIds.
      if(this.fightImages == null) {
         this.fightImages = Collision.loadImages("/fightInterface", 14, this.fightImageIds);
      }

   }

   protected final void unloadFightImages() {
      if(this.fightImages != null) {
         // Each entry is cleared before the array is dropped and Collision.releaseImages runs.
         for(byte i = 0; i < this.fightImages.length; ++i) {
            this.fightImages[i] = null;
         }

         this.fightImages = null;
         Collision.releaseImages();
      }

   }

   protected final void loadReadyImages() {
      if(this.challengeImages == null) {
         this.challengeSlots = Collision.loadTable(8, 5, "/fightReady/0.mou");
         this.challengeTiles = Collision.loadFrameTable(6, 4, "/fightReady/0.fl", "/fightReady/0.frm");
         this.challengeImages = Collision.loadImages("/fightReady", 1, new int[]{12674});
      }

   }

   protected final void unloadReadyImages() {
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

   protected final void loadBossImages() {
      if(this.bossHeadImages == null) {
         this.bossHeadImages = Collision.loadImages("/bossHead", 6, new int[]{810, 760, 836, 705, 711, 427});
      }

      if(this.bossNameImages == null) {
         this.bossNameImages = Collision.loadImages("/bossName", 5, new int[]{631, 741, 523, 620, 565});
      }

   }

   protected final void unloadBossImages() {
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
      if(this.bannerImages2 == null) {
         this.battleSlots = Collision.loadTable(2, 5, "/win/0.mou");
         this.battleTiles = Collision.loadFrameTable(2, 4, "/win/0.fl", "/win/0.frm");
         this.bannerImages2 = Collision.loadImages("/win", 1, new int[]{8612});
      }

   }

   protected final void unloadWinImages() {
      if(this.bannerImages2 != null) {
         for(byte i = 0; i < this.bannerImages2.length; ++i) {
            this.bannerImages2[i] = null;
         }

         this.bannerImages2 = null;
         this.battleSlots = null;
         this.battleTiles = null;
      }

   }

   // slot layout: [active, sequence, mirrored flag, x, y, depth, frame]
   protected static void addEffectSlot(int sequence, int mirrored, int x, int y, int depth) {
      for(int i = 0; i < effectSlots.length; ++i) {
         if(effectSlots[i][0] == 0) {
            effectSlots[i][0] = 1;
            effectSlots[i][1] = sequence;
            effectSlots[i][2] = mirrored;
            effectSlots[i][3] = x;
            effectSlots[i][4] = y;
            effectSlots[i][5] = depth;
            // Frame starts at -1 so nothing is drawn until updateEffects advances it to 0. If
            // every slot is busy the loop ends without storing anything and the effect is silently
            // dropped.
            effectSlots[i][6] = -1;
            return;
         }
      }

   }

   protected static void updateEffects() {
      for(int i = 0; i < effectSlots.length; ++i) {
         if(effectSlots[i][0] != 0) {
            // A slot is freed on the tick after it reaches the last index of its sequence, so each
            // frame of the sequence, last one included, is shown once. For example, sequence 0 has
            // 5 entries: frame goes -1, 0, 1, 2, 3, 4, and the slot is cleared on the next call.
            if(effectSlots[i][6] >= effectSequences[effectSlots[i][1]].length - 1) {
               effectSlots[i][0] = 0;
            } else {
               ++effectSlots[i][6];
            }
         }
      }

      for(int i = 0; i < effectTracks.length; ++i) {
         if(effectTracks[i][0][0] == 1) {
            ++effectTracks[i][0][5];
            ++effectTracks[i][1][5];
            // Only part 0's frame decides when the track ends. A looping unit restarts at 0 and 1
            // so the one-frame lead of part 1 is kept.
            if(effectTracks[i][0][5] >= effectSequences[3].length) {
               if(Battle.level != null && Battle.level.units[effectTracks[i][0][4]].looping) {
                  effectTracks[i][0][5] = 0;
                  effectTracks[i][1][5] = 1;
               } else {
                  effectTracks[i][0][0] = 0;
               }
            }

            // keep a looping track attached to its unit
            if(effectTracks[i][0][0] == 1 && Battle.level != null && Battle.level.units[effectTracks[i][0][4]].looping) {
               effectTracks[i][0][1] = Battle.level.units[effectTracks[i][0][4]].posX;
               effectTracks[i][0][2] = Battle.level.units[effectTracks[i][0][4]].posY - Battle.level.units[effectTracks[i][0][4]].height;
               effectTracks[i][1][1] = Battle.level.units[effectTracks[i][1][4]].posX - 30;
               effectTracks[i][1][2] = Battle.level.units[effectTracks[i][1][4]].posY - Battle.level.units[effectTracks[i][1][4]].height;
            }
         }
      }

   }

   protected static void drawEffects(byte layer) {
      if(effectSlots != null) {
         for(int i = 0; i < effectSlots.length; ++i) {
            // A mirrored value of 0 passes true to drawSprites. Slots are drawn only on the layer
            // that Battle.isVisibleAt accepts for their depth.
            if(effectSlots[i][0] == 1 && effectSlots[i][6] >= 0 && Battle.isVisibleAt(effectSlots[i][5], layer)) {
               drawSprites(effectImages2, effectMou, effectFrames, effectSlots[i][3], effectSlots[i][4], effectSequences[effectSlots[i][1]][effectSlots[i][6]], effectSlots[i][2] == 0, true, false);
            }
         }
      }

      if(effectTracks != null) {
         for(int i = 0; i < effectTracks.length; ++i) {
            if(effectTracks[i][0][0] == 1 && Battle.isVisibleAt(effectTracks[i][0][3], layer)) {
               for(byte part = 0; part < effectTracks[i].length; ++part) {
                  if(effectTracks[i][part][5] >= 0 && effectTracks[i][part][5] <= effectSequences[3].length - 1) {
                     drawSprites(effectImages2, effectMou, effectFrames, effectTracks[i][part][1], effectTracks[i][part][2], effectSequences[3][effectTracks[i][part][5]], true, true, false);
                  }
               }
            }
         }
      }

   }

   /**
    * Track layout per part is [active, x, y, depth, unit, frame]. Part 1 sits 30 px left of part
    * 0. This needs Battle.level to be non-null, and if no track is free nothing is added.
    */
   protected static void addEffectTrack(int unit) {
      for(int i = 0; i < effectTracks.length; ++i) {
         if(effectTracks[i][0][0] == 0) {
            effectTracks[i][0][0] = 1;
            effectTracks[i][0][1] = Battle.level.units[unit].posX;
            effectTracks[i][0][2] = Battle.level.units[unit].posY - Battle.level.units[unit].height;
            // Index 3 holds the unit's base y, used as the depth for layer tests; index 2 is the
            // drawn y, raised by the unit height.
            effectTracks[i][0][3] = Battle.level.units[unit].posY;
            effectTracks[i][0][4] = unit;
            // Part 0 starts at -1 and part 1 at 0, so part 1 always runs one frame ahead.
            // drawEffects therefore range-checks each part's frame, because part 1 reaches the
            // sequence length one tick before part 0 ends the track.
            effectTracks[i][0][5] = -1;
            effectTracks[i][1][0] = 1;
            effectTracks[i][1][1] = Battle.level.units[unit].posX - 30;
            effectTracks[i][1][2] = Battle.level.units[unit].posY - Battle.level.units[unit].height;
            effectTracks[i][1][3] = Battle.level.units[unit].posY;
            effectTracks[i][1][4] = unit;
            effectTracks[i][1][5] = 0;
            break;
         }
      }

   }

   protected static void loadEffectImages() {
      if(effectImages2 == null) {
         effectMou = Collision.loadTable(23, 5, "/effect/0.mou");
         effectFrames = Collision.loadFrameTable(21, 4, "/effect/0.fl", "/effect/0.frm");
         effectImages2 = Collision.loadImages("/effect", 4, new int[]{7095, 242, 5398, 5169});
      }

   }

   protected static void unloadEffectImages() {
      if(effectImages2 != null) {
         for(byte i = 0; i < effectImages2.length; ++i) {
            effectImages2[i] = null;
         }

         effectImages2 = null;
         effectMou = null;
         effectFrames = null;
         Collision.releaseImages();
      }

   }

   // uses the two middle values of each sorted coordinate set
   protected static int[] computeAnchors(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      // Sorting drops the smallest and largest of each axis. For example, x values 5, 1, 9, 3 sort
      // to 1, 3, 5, 9, and xs[1] and xs[2] pass 3 and 5.
      int[] xs = sortAscending(new int[]{x1, x2, x3, x4});
      int[] ys = sortAscending(new int[]{y1, y2, y3, y4});
      int anchorX = Collision.clampSpan(xs[1], xs[2]);
      int anchorY = Collision.clampSpan(ys[1], ys[2]);
      return new int[]{anchorX, anchorY};
   }

   /**
    * This is a bubble sort done in place: the array passed in is reordered and returned. The j + 1
    * bound stops the first pass from reading past the end.
    */
   private static int[] sortAscending(int[] values) {
      for(int pass = 0; pass < values.length; ++pass) {
         for(byte j = 0; j < values.length - pass; ++j) {
            if(j + 1 < values.length && values[j + 1] < values[j]) {
               int swap = values[j + 1];
               values[j + 1] = values[j];
               values[j] = swap;
            }
         }
      }

      return values;
   }

   private void drawSideMarker(byte side, int x, int y, byte state) {
      if(state == 0) {
         graphics.setClip(x, y, 32, 33);
         if(side == 1) {
            graphics.drawImage(this.fightImages[3], x, y, 20);
         } else {
            // Image 3 is a strip of 32 px cells. Side 1 shows the cell at offset 0 and side 2 the
            // cell 96 px (three cells) in.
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

   private void drawLevelBadge(byte side, int x, int y, int level) {
      graphics.setClip(70, y, 32, 33);
      if(level >= 0 && level < this.levelIndices.length) {
         if(side == 1) {
            // Shifting by 5 multiplies by 32, the cell width. Side 2 uses the cells three columns
            // further on. For example, level 4 maps to index 2, so side 2 shifts by (2 + 3) * 32 =
            // 160.
            graphics.drawImage(this.fightImages[3], 70 - (this.levelIndices[level] << 5), y, 20);
         } else {
            graphics.drawImage(this.fightImages[3], 70 - (this.levelIndices[level] + 3 << 5), y, 20);
         }
      }

      graphics.setClip(0, 0, 240, 320);
   }

   private void drawIconAt(byte icon, int x, int y, byte state) {
      if(state == 2) {
         graphics.drawImage(this.fightImages[5], x, y, 20);
      } else if(state == 3) {
         graphics.drawImage(this.fightImages[6], x, y, 20);
      } else {
         graphics.setClip(x, y, 32, 33);
         // States 0 and 1 pick image 1 or 2. The icon number picks the 32 px column.
         graphics.drawImage(this.fightImages[state + 1], x - (icon << 5), y, 20);
         graphics.setClip(0, 0, 240, 320);
      }

   }

   private void drawBottomSprite(byte imageIndex, int x, int y, int frame) {
      // frame indexes blinkFrames, which has 4 entries, so it must be 0 to 3. It selects a
      // bottomOffsets row {rect index, dx, dy} into bottomRects.
      graphics.setClip(this.bottomOffsets[this.blinkFrames[frame]][1] + x, this.bottomOffsets[this.blinkFrames[frame]][2] + y, this.bottomRects[this.bottomOffsets[this.blinkFrames[frame]][0]][2], this.bottomRects[this.bottomOffsets[this.blinkFrames[frame]][0]][3]);
      this.renderer.drawRegion(this.fightImages[imageIndex], this.bottomRects[this.bottomOffsets[this.blinkFrames[frame]][0]][0], this.bottomRects[this.bottomOffsets[this.blinkFrames[frame]][0]][1], this.bottomRects[this.bottomOffsets[this.blinkFrames[frame]][0]][2], this.bottomRects[this.bottomOffsets[this.blinkFrames[frame]][0]][3], 0, this.bottomOffsets[this.blinkFrames[frame]][1] + x, this.bottomOffsets[this.blinkFrames[frame]][2] + y);
      graphics.setClip(0, 0, 240, 320);
   }
}
