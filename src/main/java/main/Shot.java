/*
 * A projectile or effect sprite whose behaviour depends on its kind. setup chooses the frame table
 * for the kind. reset places the shot and picks its animation and movement mode: still, straight,
 * parabolic arc or accelerating. tick calls step and then refreshes frame and bounds. step can
 * hold the shot in a countdown, plays per-frame offsets, applies the movement mode and loops the
 * animation while the shot moves; kinds 12 to 14 and 27 re-enter reset when their arc lands, and
 * kind 17 clamps the shared viewport.
 */
package main;

import javax.microedition.lcdui.Image;
import unnamed.Sprite;

public final class Shot extends Sprite {
   /**
    * Indexed by animation, then frame; each entry holds the frame number and, when it has at least
    * 3 values, x and y offsets added on that tick.
    */
   byte[][][] frames;
   private byte currentAnim;
   boolean finished;
   /**
    * Set to 1 by step when an arc of kind 12 to 14 or 27 lands; reset reads it to switch to the
    * landing animation, then clears it.
    */
   byte landed;
   /**
    * Selects the behaviour of kinds 17 and 33 in reset and, for kind 17, in straight movement.
    */
   byte phase;
   boolean moved;
   /**
    * Set together with animating when timer runs out, so a shot that later stops does not enter
    * the countdown again.
    */
   boolean done;
   /**
    * Countdown in ticks before a shot that is neither animating nor finished starts animating.
    */
   byte timer;
   byte slotIndex;
   /**
    * 0 still, 1 straight, 2 parabolic arc, 3 accelerating.
    */
   private byte moveMode;

   protected final void setup(Image[] images, short[][][] spriteFrames, short[][] spriteShapes) {
      this.spriteShapes = spriteShapes;
      this.spriteFrames = spriteFrames;
      this.images = images;
      // Kinds without a case keep whatever frames already holds; kinds 12 to 14 share table 0.
      switch(this.kind) {
      case 0:
         this.frames = BattleData.loadFrames((byte)1);
         break;
      case 1:
         this.frames = BattleData.loadFrames((byte)3);
         break;
      case 2:
         this.frames = BattleData.loadFrames((byte)4);
         break;
      case 4:
         this.frames = BattleData.loadFrames((byte)5);
         break;
      case 5:
         this.frames = BattleData.loadFrames((byte)6);
         break;
      case 6:
         this.frames = BattleData.loadFrames((byte)2);
         break;
      case 7:
         this.frames = BattleData.loadFrames((byte)7);
         break;
      case 12:
      case 13:
      case 14:
         this.frames = BattleData.loadFrames((byte)0);
         break;
      case 17:
         this.frames = BattleData.loadFrames((byte)10);
         break;
      case 25:
         this.frames = BattleData.loadFrames((byte)9);
         break;
      case 27:
         this.frames = BattleData.loadFrames((byte)8);
         break;
      case 33:
         this.frames = BattleData.loadFrames((byte)11);
         break;
      default:
         break;
      }

   }

   protected final void reset(int x, int y, int height, boolean movesRight) {
      this.x = x;
      this.y = y;
      this.height = height;
      this.movesRight = movesRight;
      // Set to still first, so kinds and phases without their own movement stay in place.
      this.setMove((byte)0, 0, 0);
      switch(this.kind) {
      case 0:
      case 1:
      case 2:
      case 4:
      case 5:
      case 7:
         this.setAnim((byte)0);
         // Straight kinds fly 18 above the given height and move 15 per tick on top of the frame
         // offsets.
         this.height += 18;
         this.setMove((byte)1, 15, 0);
         break;
      case 6:
         this.setAnim((byte)0);
         this.setMove((byte)2, 0, 0);
         // Reads arcSpan before setParams replaces it with length + 20: kind 6 grows arcSpan by
         // 10 on each reset, kinds 12 to 14 and 27 keep it.
         this.setParams(this.arcSpan - 10, 80, 10, 20, 50);
         break;
      case 12:
      case 13:
      case 14:
      case 27:
         // Arcs first. When the arc lands, step sets landed and calls reset again, which plays
         // animation 1 in place.
         if (this.landed == 0) {
            this.setAnim((byte)0);
            this.setMove((byte)2, 0, 0);
            // Starts at height 52 with a peak 100 above it; with arcSpan 100 the arc lands on tick
            // 12, as traced in step.
            this.setParams(this.arcSpan - 20, 100, 10, 20, 52);
            break;
         }

         this.landed = 0;
         this.setAnim((byte)1);
         this.setMove((byte)0, 0, 0);
         break;
      case 17:
         // Phase 0 and the moving phases 2 and 3 register the slot with GameView.addEffectTrack;
         // phase 2 with negative direction plays animation 3 instead of 2.
         if (this.phase == 0) {
            this.setAnim((byte)0);
            this.setMove((byte)1, 40, 0);
            GameView.addEffectTrack(this.slotIndex);
         } else if (this.phase == 1) {
            this.setAnim((byte)1);
            this.setMove((byte)0, 0, 0);
         } else if (this.phase == 2 || this.phase == 3) {
            if (this.phase == 2 && this.direction < 0) {
               this.setAnim((byte)3);
            } else {
               this.setAnim((byte)2);
            }

            this.setMove((byte)1, 50, 0);
            GameView.addEffectTrack(this.slotIndex);
         }
         break;
      case 25:
         this.setAnim((byte)0);
         this.setMove((byte)0, 0, 0);
         break;
      case 33:
         // Phase 0 keeps the current animation and only gets the still movement set above.
         if (this.phase == 1) {
            this.setAnim((byte)0);
            this.setMove((byte)0, 0, 0);
         } else if (this.phase == 2) {
            this.setAnim((byte)1);
            this.setMove((byte)1, 10, 0);
         }
         break;
      default:
         break;
      }

      this.moved = false;
   }

   private void setAnim(byte anim) {
      // Restarts at frame 0 and shows it at once, refreshing frame and bounds without waiting for
      // tick.
      this.frameIndex = 0;
      this.currentAnim = anim;
      this.frame = this.frames[Math.abs(this.currentAnim)][this.frameIndex][0];
      this.refreshFrame();
      this.refreshBounds();
   }

   private void step() {
      // The loop repeats only when an animation has run out while the shot moves: setAnim restarts
      // it and the same call plays its first frame, so looping never skips a tick.
      while(true) {
         if (!this.finished && !this.animating && !this.done) {
            // waiting to start
            if (this.timer > 0) {
               // With timer 3, the third call sets animating and frames play from the fourth; a
               // timer of 0 leaves the shot waiting.
               --this.timer;
               if (this.timer <= 0) {
                  this.timer = 0;
                  this.animating = true;
                  this.done = true;
               }
            }

            return;
         }

         if (this.finished || !this.animating) {
            return;
         }

         if (this.frameIndex < this.frames[this.currentAnim].length) {
            this.frame = this.frames[this.currentAnim][this.frameIndex][0];
            if (this.frames[this.currentAnim][this.frameIndex].length >= 3) {
               // Frame offsets mirror x by movesRight; y is added as is.
               if (this.movesRight) {
                  this.x += this.frames[this.currentAnim][this.frameIndex][1];
               } else {
                  this.x -= this.frames[this.currentAnim][this.frameIndex][1];
               }

               this.y += this.frames[this.currentAnim][this.frameIndex][2];
            }

            switch(this.moveMode) {
            case 1:
               // straight movement
               if (this.movesRight) {
                  this.x += this.speedX;
               } else {
                  this.x -= this.speedX;
               }

               this.y += this.speedY;
               // Phase 0 tests its own x, and phases 2 and 3 test backX; once that point is at or
               // past the middle of the viewport, clampToBounds is called with speedX on each
               // tick.
               if (this.kind == 17 && (this.phase == 0 || this.phase == 2 || this.phase == 3)) {
                  if (this.phase == 0) {
                     if (GameView.sharedViewport.toScreenX(this.x) >= GameView.sharedViewport.width >> 1) {
                        GameView.sharedViewport.clampToBounds(this.speedX, 0);
                     }
                  } else if (GameView.sharedViewport.toScreenX(this.backX) >= GameView.sharedViewport.width >> 1) {
                     GameView.sharedViewport.clampToBounds(this.speedX, 0);
                  }
               }

               // With stopAtEdge, kind 17 stops only when frontX reaches 496, ignoring its own
               // position.
               if (this.kind == 17 && this.stopAtEdge && (this.phase == 0 || this.phase == 2 || this.phase == 3)) {
                  if (this.frontX >= 496) {
                     this.animating = false;
                  }
               } else if (this.x < 0 || this.x > 496 || this.y < 0 || this.y > 320) {
                  this.animating = false;
               }
               break;
            case 2:
               {
                  // parabolic arc from startX
                  ++this.flightStep;
                  // Integer steps of arcSpan / stepCount. Height follows a parabola back to
                  // startHeight at offset = arcSpan, peaking at startHeight + arcHeight halfway;
                  // arcSpan 100 gives 10 per tick.
                  int offset = this.flightStep * (this.arcSpan / this.stepCount);
                  if (this.movesRight) {
                     this.x = this.startX + offset;
                  } else {
                     this.x = this.startX - offset;
                  }

                  this.height = this.startHeight + 4 * this.arcHeight * offset / this.arcSpan - 4 * this.arcHeight * offset * offset / (this.arcSpan * this.arcSpan);
                  // Example with arcSpan 100, arcHeight 100, startHeight 52: offset 110 gives 52 +
                  // 440 - 484 = 8, and offset 120 gives -44, so the shot lands on tick 12 and
                  // height is set to 0.
                  if (this.height <= 0) {
                     if (this.kind != 12 && this.kind != 27 && this.kind != 13 && this.kind != 14) {
                        this.animating = false;
                     } else {
                        this.landed = 1;
                        // The landing kinds switch to still animation 1 through reset inside this
                        // step; frameIndex then advances to 1, so that animation's first frame
                        // shows for one tick.
                        this.reset(this.x, this.y, this.height, this.movesRight);
                     }

                     this.height = 0;
                  }
                  break;
               }
            case 3:
               {
                  // accelerating movement
                  if (this.arcSpan <= 0) {
                     this.arcSpan = 1;
                  }

                  ++this.flightStep;
                  // The offset grows with flightStep, so x moves speedX, then 2 * speedX, then 3 *
                  // speedX; direction comes from the sign of speedX, not movesRight.
                  int offset = this.flightStep * this.speedX;
                  this.x += offset;
                  this.height += this.arcHeight * offset / this.arcSpan;
                  // The test uses y - height, so rising above the top edge also stops the shot.
                  if (this.x < 0 || this.x > 496 || this.y - this.height < 0 || this.y > 320) {
                     this.animating = false;
                  }
                  break;
               }
            default:
               break;
            }

            ++this.frameIndex;
            return;
         }

         // A still shot stops at the end of its animation; moving shots restart it.
         if (this.moveMode == 0) {
            this.animating = false;
            return;
         }

         this.setAnim(this.currentAnim);
      }
   }

   /**
    * speedY is always reset to 0, and the third argument is ignored.
    */
   private void setMove(byte mode, int speed, int unused) {
      this.moveMode = mode;
      this.speedX = speed;
      this.speedY = 0;
   }

   /**
    * The arc starts 20 behind x against the travel direction and arcSpan gets that 20 back, so
    * height returns to startHeight at length past the current x, in steps of arcSpan / 10.
    */
   private void setParams(int length, int arc, int unusedA, int unusedB, int startHeight) {
      if (this.movesRight) {
         this.startX = this.x - 20;
      } else {
         this.startX = this.x + 20;
      }

      this.startHeight = startHeight;
      this.flightStep = 0;
      this.stepCount = 10;
      this.arcSpan = length + 20;
      this.arcHeight = arc;
   }

   protected final void tick() {
      this.step();
      // Frame and bounds are updated only while animating, so the last frame stays after the shot
      // stops.
      if (this.animating) {
         this.refreshFrame();
         this.refreshBounds();
      }

   }
}
