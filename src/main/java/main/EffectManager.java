/*
 * Manages up to 50 dropped pickups, each equipment or money, stored as rows of one shared static
 * int table. trySpawn picks a drop from spawnRules or spawnTable, and spawn writes it into the
 * first free row. update then moves each row through states 0 to 4: bounce, wait until on screen,
 * step to the cursor cell, fly to a fixed screen point (money only), then collect. Collecting sets
 * an owned equipment flag or adds the value to funds. drawShadows and drawItems render the rows;
 * init must run before any of these, and release frees the table and images.
 */
package main;

import javax.microedition.lcdui.Image;
import unnamed.Collision;

public final class EffectManager {
   private BattleScreen game;
   /**
    * Each row holds: [0] active flag, [1] type (0 gun, 1 sword, 2 armor, 3 money), [2] id, [3]
    * money value, [4] state, [5] lifetime, [6] and [7] x and y, [8] bounce height, [9] to [12]
    * left, top, right and bottom bounds, [13] animation sequence, [14] frame within it, [15]
    * bounce step, [16] and [17] per-tick steps, and [18] and [19] the target for state 3.
    */
   private static int[][] items;
   // stage, sub-stage, source type, drop kind, drop id, min value, max value
   private static int[][] spawnRules = new int[][]{{0, 4, 34, 0, 0, 150, 150}, {1, 6, 31, 0, 1, 300, 300}, {2, 7, 29, 0, 2, 500, 500}, {3, 2, 32, 0, 3, 100, 100}, {0, 2, 19, 1, 0, 50, 50}, {1, 3, 32, 1, 1, 200, 200}, {2, 4, 37, 1, 2, 100, 300}, {3, 5, 33, 1, 3, 800, 800}, {1, 1, 40, 2, 0, 200, 200}, {2, 2, 38, 2, 1, 300, 300}, {3, 0, 30, 2, 2, 300, 300}, {3, 4, 29, 2, 3, 600, 600}};
   /**
    * Built by init and nulled by release; trySpawn reads it only when no spawnRules row matches.
    */
   private static short[][] spawnTable;
   /**
    * Added one per tick to the bounce height [8]; the 12 values sum to 0, so the item is back at
    * height 0 when the list runs out.
    */
   private byte[] bounceOffsets;
   /**
    * Three 8-entry sequences of indices into moneyFrames; spawn selects sequence 2 for money, and
    * update loops [14] through it.
    */
   protected byte[][] animSequences;
   /**
    * Loaded from files 2.png to 4.png; drawItems picks one by the money row's id.
    */
   private Image[] secondaryImages;
   /**
    * Its last entry stays null after loading and is overwritten with a secondaryImages entry just
    * before each money draw.
    */
   protected Image[] moneyImages;
   protected short[][] moneyMou;
   protected short[][][] moneyFrames;
   /**
    * Passed to Collision.loadImage alongside each path, indexed by file number 0 to 4.
    */
   private int[] imageSizes;

   protected EffectManager(BattleScreen game) {
      this.bounceOffsets = new byte[]{25, 15, 5, 3, 0, -3, -5, -15, -25, 3, 2, -5};
      this.animSequences = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 5, 6, 7}, {13, 14, 15, 16, 17, 18, 19, 20}};
      this.imageSizes = new int[]{1261, 355, 648, 648, 648};
      this.game = game;
   }

   /**
    * Must run before spawn, trySpawn, update or drawShadows; reallocating items drops every active
    * pickup.
    */
   protected final void init() {
      items = new int[50][20];
      this.loadImages();
      // chance, drop id, min value, max value per source type (offset by 18)
      spawnTable = new short[][]{{10, 2, 1, 1}, {10, 2, 1, 1}, {10, 2, 2, 2}, {10, 2, 5, 5}, {10, 2, 5, 5}, {10, 1, 15, 15}, {10, 1, 20, 20}, {10, 2, 10, 10}, {10, 2, 5, 5}, {0, 2, 1, 1}, {0, 2, 1, 1}, {100, 0, 100, 100}, {100, 0, 100, 100}, {100, 0, 100, 100}, {100, 0, 100, 100}, {100, 0, 100, 100}, {100, 0, 100, 100}, {100, 0, 100, 100}, {100, 0, 100, 100}, {100, 0, 100, 100}, {100, 0, 100, 100}, {100, 0, 100, 100}, {100, 0, 100, 100}, {100, 0, 100, 100}};
   }

   /**
    * Also true while items is null, before init or after release.
    */
   protected static boolean allSlotsFree() {
      if (items != null) {
         for(int i = 0; i < items.length; ++i) {
            if (items[i][0] != 0) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * The first rule matching stage, sub-stage and source decides the drop and returns. spawnTable
    * is used only when no rule matches. Kinds 0, 1 and 2 check ownedGuns, ownedSwords and ownedArmors; an
    * id already set to 1 yields money between min and max instead.
    */
   protected static void trySpawn(byte sourceType, int x, int y) {
      // Example: stage 1, sub-stage 6, source 31 matches the second rule and gives gun 1, or money
      // of 300 if that gun is already owned.
      for(byte rule = 0; rule < spawnRules.length; ++rule) {
         if (BattleScreen.campaignStage == spawnRules[rule][0] && BattleScreen.campaignSub == spawnRules[rule][1] && sourceType == spawnRules[rule][2]) {
            switch(spawnRules[rule][3]) {
            case 0:
               if (BattleScreen.ownedGuns[spawnRules[rule][4]] == 1) {
                  spawn((byte)3, (byte)0, Collision.randomRange(spawnRules[rule][5], spawnRules[rule][6]), x, y);
                  return;
               }

               // Only drop id 3 gets this extra check: unless Collision.random(100) returns 0 or
               // less, money drops instead of the item.
               if (spawnRules[rule][4] == 3) {
                  if (Collision.random(100) > 0) {
                     spawn((byte)3, (byte)0, Collision.randomRange(spawnRules[rule][5], spawnRules[rule][6]), x, y);
                     return;
                  }

                  spawn((byte)0, (byte)spawnRules[rule][4], 0, x, y);
                  return;
               }

               spawn((byte)0, (byte)spawnRules[rule][4], 0, x, y);
               return;
            case 1:
               if (BattleScreen.ownedSwords[spawnRules[rule][4]] == 1) {
                  // An owned sword in stage 0 before sub-stage 3 drops nothing, the same
                  // early-stage cutoff the fallback below uses.
                  if (BattleScreen.campaignStage == 0 && BattleScreen.campaignSub < 3) {
                     return;
                  }

                  spawn((byte)3, (byte)0, Collision.randomRange(spawnRules[rule][5], spawnRules[rule][6]), x, y);
                  return;
               }

               // Same id 3 check as for guns.
               if (spawnRules[rule][4] == 3) {
                  if (Collision.random(100) > 0) {
                     spawn((byte)3, (byte)0, Collision.randomRange(spawnRules[rule][5], spawnRules[rule][6]), x, y);
                     return;
                  }

                  spawn((byte)1, (byte)spawnRules[rule][4], 0, x, y);
                  return;
               }

               spawn((byte)1, (byte)spawnRules[rule][4], 0, x, y);
               return;
            case 2:
               if (BattleScreen.ownedArmors[spawnRules[rule][4]] == 1) {
                  spawn((byte)3, (byte)0, Collision.randomRange(spawnRules[rule][5], spawnRules[rule][6]), x, y);
                  return;
               }

               // Same id 3 check as for guns; a kind 2 rule ends through the default return.
               if (spawnRules[rule][4] == 3 && Collision.random(100) > 0) {
                  spawn((byte)3, (byte)0, Collision.randomRange(spawnRules[rule][5], spawnRules[rule][6]), x, y);
                  return;
               }

               spawn((byte)2, (byte)spawnRules[rule][4], 0, x, y);
            default:
               return;
            }
         }
      }

      // No fallback drop in stage 0 before sub-stage 3. Otherwise, money with the row's id and a
      // value between min and max drops when Collision.random(100) is below the row's chance.
      // sourceType must then lie in 18 to 41, or the lookup leaves the table.
      if ((BattleScreen.campaignStage != 0 || BattleScreen.campaignSub >= 3) && Collision.random(100) < spawnTable[sourceType - 18][0]) {
         spawn((byte)3, (byte)spawnTable[sourceType - 18][1], Collision.randomRange(spawnTable[sourceType - 18][2], spawnTable[sourceType - 18][3]), x, y);
      }
   }

   protected static void spawn(byte type, byte id, int value, int x, int y) {
      // Takes the first free row; with all 50 rows in use the drop is lost.
      for(int slot = 0; slot < items.length; ++slot) {
         if (items[slot][0] == 0) {
            items[slot][0] = 1;
            items[slot][1] = type;
            items[slot][2] = id;
            items[slot][3] = value;
            items[slot][4] = 0;
            // Lifetime: money loses 1 per tick in state 1 and is removed at 0.
            items[slot][5] = 100;
            items[slot][6] = x;
            // A drop at x 40 lands at 96, and one at 600 lands at 491.
            if (items[slot][6] > 491) {
               items[slot][6] = 491;
            } else if (items[slot][6] < 96) {
               items[slot][6] = 96;
            }

            items[slot][7] = y;
            items[slot][8] = 0;
            items[slot][9] = 0;
            items[slot][10] = 0;
            items[slot][11] = 0;
            items[slot][12] = 0;
            // Only money sets [13]; update and drawItems read it only for money.
            if (items[slot][1] == 3) {
               items[slot][13] = 2;
            }

            // Both counters start at -1 because update increments them before use, so the first
            // tick uses frame 0 and bounce step 0.
            items[slot][14] = -1;
            items[slot][15] = -1;
            items[slot][16] = 0;
            items[slot][17] = 0;
            items[slot][18] = 0;
            items[slot][19] = 0;
            return;
         }
      }

   }

   /**
    * Advances every active row by one step of its state machine; an equipment pickup finishing
    * state 4 returns early, so rows after it wait until the next call.
    */
   protected final void update() {
      for(int i = 0; i < items.length; ++i) {
         if (items[i][0] != 0) {
            // Money bounds are recomputed each tick from the current frame's box in moneyFrames,
            // offset by the item position; [14] wraps to 0 after the eighth frame.
            if (items[i][1] == 3) {
               ++items[i][14];
               if (items[i][14] >= this.animSequences[items[i][13]].length) {
                  items[i][14] = 0;
               }

               items[i][9] = items[i][6] + this.moneyFrames[this.animSequences[items[i][13]][items[i][14]]][1][0];
               items[i][11] = items[i][6] + this.moneyFrames[this.animSequences[items[i][13]][items[i][14]]][1][2];
               items[i][10] = items[i][7] + this.moneyFrames[this.animSequences[items[i][13]][items[i][14]]][1][1];
               items[i][12] = items[i][7] + this.moneyFrames[this.animSequences[items[i][13]][items[i][14]]][1][3];
            } else {
               // Equipment uses a fixed 32 by 41 box standing on (x, y), matching the icon drawn
               // in drawItems.
               items[i][9] = items[i][6] - 16;
               items[i][11] = items[i][6] + 16;
               items[i][10] = items[i][7] - 41;
               items[i][12] = items[i][7];
            }

            // Bouncing always runs; states 1 to 4 advance only while battleState is 1.
            if (items[i][4] == 0 || BattleScreen.battleState == 1) {
               switch(items[i][4]) {
               case 0:
                  // bounce after dropping
                  ++items[i][15];
                  // Steps 0 to 11 apply the offsets, steps 12 to 16 hold height 0, and step 17
                  // moves to state 1, so bouncing takes 18 ticks.
                  if (items[i][15] < this.bounceOffsets.length) {
                     items[i][8] += this.bounceOffsets[items[i][15]];
                  } else if (items[i][15] == this.bounceOffsets.length + 5) {
                     items[i][8] = 0;
                     items[i][4] = 1;
                  } else {
                     items[i][8] = 0;
                  }
                  break;
               case 1:
                  if (items[i][1] == 3) {
                     --items[i][5];
                  }

                  // Lifetime is checked before visibility, so money that stays outside the 240 by
                  // 320 screen for 100 ticks is removed, while equipment waits off screen with no
                  // limit.
                  if (items[i][5] <= 0) {
                     items[i][0] = 0;
                  } else {
                     int slot = i;
                     int screenX = GameView.sharedViewport.toScreenX(items[slot][6]);
                     int screenY = GameView.sharedViewport.toScreenY(items[slot][7] - items[slot][8]);
                     int visible;
                     if (screenX < 0 || screenX > 240 || screenY < 0 || screenY > 320) {
                        visible = 0;
                     } else {
                        visible = 1;
                     }

                     if (visible != 0) {
                        items[i][4] = 2;
                     }
                  }
                  break;
               case 2:
                  // move towards the cursor cell
                  if (items[i][7] > 57 + 32 * (BattleScreen.cursor[1] + 1)) {
                     items[i][7] -= 32;
                     if (items[i][7] < 57 + 32 * (BattleScreen.cursor[1] + 1)) {
                        items[i][7] = 57 + 32 * (BattleScreen.cursor[1] + 1);
                     }
                  } else if (items[i][7] < 57 + 32 * (BattleScreen.cursor[1] + 1)) {
                     items[i][7] += 32;
                     if (items[i][7] > 57 + 32 * (BattleScreen.cursor[1] + 1)) {
                        items[i][7] = 57 + 32 * (BattleScreen.cursor[1] + 1);
                     }
                  }

                  if (items[i][6] > 144 + 32 * BattleScreen.cursor[0] + 16) {
                     items[i][6] -= 32;
                     if (items[i][6] < 144 + 32 * BattleScreen.cursor[0] + 16) {
                        items[i][6] = 144 + 32 * BattleScreen.cursor[0] + 16;
                     }
                  } else if (items[i][6] < 144 + 32 * BattleScreen.cursor[0] + 16) {
                     items[i][6] += 32;
                     if (items[i][6] > 144 + 32 * BattleScreen.cursor[0] + 16) {
                        items[i][6] = 144 + 32 * BattleScreen.cursor[0] + 16;
                     }
                  }

                  // On arrival, the target is the point (170, 22) plus the viewport position minus
                  // its offset. Each per-tick step is a third of the distance plus 1, so a 54 gap
                  // moves 19, 38, then clamps at 54. Equipment skips state 3 and is collected on
                  // the next tick.
                  if (items[i][7] == 57 + 32 * (BattleScreen.cursor[1] + 1) && items[i][6] == 144 + 32 * BattleScreen.cursor[0] + 16) {
                     items[i][4] = 3;
                     int[] row = items[i];
                     row[18] = 170 + GameView.sharedViewport.x - GameView.sharedViewport.offsetX;
                     row = items[i];
                     row[19] = 22 + GameView.sharedViewport.y - GameView.sharedViewport.offsetY;
                     items[i][16] = Math.abs(items[i][6] - items[i][18]) / 3 + 1;
                     items[i][17] = Math.abs(items[i][7] - items[i][19]) / 3 + 1;
                     if (items[i][1] != 3) {
                        items[i][4] = 4;
                     }
                  }
                  break;
               case 3:
                  // y only decreases here and clamps at the target, so a row already above the
                  // target snaps to it at once; x moves either way.
                  items[i][7] -= items[i][17];
                  if (items[i][7] < items[i][19]) {
                     items[i][7] = items[i][19];
                  }

                  if (items[i][6] < items[i][18]) {
                     items[i][6] += items[i][16];
                     if (items[i][6] > items[i][18]) {
                        items[i][6] = items[i][18];
                     }
                  } else if (items[i][6] > items[i][18]) {
                     items[i][6] -= items[i][16];
                     if (items[i][6] < items[i][18]) {
                        items[i][6] = items[i][18];
                     }
                  }

                  // Both coordinates must equal the target exactly, which the clamps above reach
                  // within a few ticks.
                  if (items[i][6] == items[i][18] && items[i][7] == items[i][19]) {
                     items[i][4] = 4;
                  }
                  break;
               case 4:
                  // The row is freed first. Equipment then sets its owned flag and new mark,
                  // passes kind and id to the display and sets battleState 7. Since states 1 to 4
                  // run only while battleState is 1, the other pickups pause after this.
                  items[i][0] = 0;
                  if (items[i][1] == 0) {
                     BattleScreen.battleState = 7;
                     BattleScreen.ownedGuns[items[i][2]] = 1;
                     this.game.newGunMarks[items[i][2]] = 1;
                     this.game.display.newEquipKind = 0;
                     this.game.display.newEquipTier = (byte)items[i][2];
                     return;
                  }

                  if (items[i][1] == 1) {
                     BattleScreen.battleState = 7;
                     BattleScreen.ownedSwords[items[i][2]] = 1;
                     this.game.newSwordMarks[items[i][2]] = 1;
                     this.game.display.newEquipKind = 1;
                     this.game.display.newEquipTier = (byte)items[i][2];
                     return;
                  }

                  if (items[i][1] == 2) {
                     BattleScreen.battleState = 7;
                     BattleScreen.ownedArmors[items[i][2]] = 1;
                     this.game.newArmorMarks[items[i][2]] = 1;
                     this.game.display.newEquipKind = 2;
                     this.game.display.newEquipTier = (byte)items[i][2];
                     return;
                  }

                  // Money adds its value [3] to funds.
                  this.game.flashCounter();
                  this.game.funds += items[i][3];
               }
            }
         }
      }

   }

   // draws the shadow under each active item
   protected static void drawShadows() {
      for(int i = 0; i < items.length; ++i) {
         if (items[i][0] != 0) {
            // Radius is half the bounds width, shrunk by a sixth of the bounce height: width 32 at
            // height 30 gives 16 - 5 = 11, a 22 by 6 ellipse centred on y.
            int radius = Math.abs(items[i][11] - items[i][9]) / 2 - items[i][8] / 6;
            // Drawn only when the ellipse overlaps the 0 to 240 screen width, filled with a fixed
            // colour.
            if (GameView.sharedViewport.toScreenX(items[i][6] - radius) + (radius << 1) >= 0 && GameView.sharedViewport.toScreenX(items[i][6] - radius) <= 240) {
               GameView.graphics.setColor(3348751);
               GameView.graphics.fillArc(GameView.sharedViewport.toScreenX(items[i][6] - radius), GameView.sharedViewport.toScreenY(items[i][7] - 3), radius << 1, 6, 0, 360);
            }
         }
      }

   }

   /**
    * Draws only rows whose ground y lies in the given lane, so each lane is drawn in its own pass.
    */
   protected final void drawItems(byte layer) {
      if (items != null) {
         for(int i = 0; i < items.length; ++i) {
            if (items[i][0] != 0 && BattleData.isInLane(items[i][7], layer)) {
               if (items[i][1] == 3) {
                  // Skips a row whose [14] is still -1, before its first update.
                  if (items[i][14] >= 0 && items[i][14] < this.animSequences[items[i][13]].length) {
                     // The money's id chooses which secondaryImages entry fills the spare last
                     // slot of moneyImages for this draw, which is placed at y minus the bounce
                     // height.
                     this.moneyImages[this.moneyImages.length - 1] = this.secondaryImages[items[i][2]];
                     GameView.drawSprites(this.moneyImages, this.moneyMou, this.moneyFrames, items[i][6], items[i][7] - items[i][8], this.animSequences[items[i][13]][items[i][14]], true, true, false);
                  }
               } else {
                  this.game.display.drawEquipIcon((byte)items[i][1], (byte)items[i][2], GameView.sharedViewport.toScreenX(items[i][6] - 16), GameView.sharedViewport.toScreenY(items[i][7] - items[i][8] - 41));
               }
            }
         }
      }

   }

   protected final void loadImages() {
      // Guarded by moneyImages, so a second init keeps the images already loaded.
      if (this.moneyImages == null) {
         this.moneyMou = Collision.loadTable(18, 5, "/fallItem/money/0.mou");
         this.moneyFrames = Collision.loadFrameTable(21, 4, "/fallItem/money/0.fl", "/fallItem/money/0.frm");
         this.moneyImages = new Image[3];

         byte n;
         for(n = 0; n < this.moneyImages.length; ++n) {
            // The last slot is left null for drawItems to fill.
            if (n == this.moneyImages.length - 1) {
               this.moneyImages[n] = null;
            } else {
               this.moneyImages[n] = Collision.loadImage("/fallItem/money/" + n + ".png", this.imageSizes[n]);
            }
         }

         this.secondaryImages = new Image[3];

         for(n = 0; n < this.secondaryImages.length; ++n) {
            // Files 2 to 4 use imageSizes entries 2 to 4.
            this.secondaryImages[n] = Collision.loadImage("/fallItem/money/" + (n + 2) + ".png", this.imageSizes[n + 2]);
         }
      }

   }

   /**
    * Afterwards init must run again, since update, spawn, trySpawn and drawShadows index items and
    * spawnTable without a null check.
    */
   protected final void release() {
      items = null;
      spawnTable = null;
      if (this.moneyImages != null) {
         byte n;
         for(n = 0; n < this.moneyImages.length; ++n) {
            this.moneyImages[n] = null;
         }

         for(n = 0; n < this.secondaryImages.length; ++n) {
            this.secondaryImages[n] = null;
         }

         this.secondaryImages = null;
         this.moneyImages = null;
         this.moneyMou = null;
         this.moneyFrames = null;
      }

      Collision.releaseImages();
   }
}
