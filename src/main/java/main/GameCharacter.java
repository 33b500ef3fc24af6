/*
 * Runs one battle unit: tick() is called once per frame and drives everything else. It advances
 * the teleport fade, then updateMovement plays the current animation, moves the unit and runs
 * arcs. When an animation's last frame passes, updateMovement chooses what comes next and can let
 * the AI pick a new action. At set frame indices it fires shots from the unit's own pool or spawns
 * other units, and afterwards tick counts down busy, cooldown and status timers. Callers change
 * behaviour through setState and the start methods (strike, skill, leap, recoil). Each of these
 * resets the animation, so setFrames must come first, and createShots must come before any shot
 * can fire.
 */
package main;

import unnamed.Actor;
import unnamed.Collision;
import unnamed.Viewport;

public final class GameCharacter extends Actor
{
  /**
   * When set, updateAi runs each time an animation finishes during battleState 1, and its phase 1
   * or 3 speeds up and clamps movement in updateMovement.
   */
  AiController        ai;
  protected byte      team;
  protected byte      attackType;
  protected byte      variant;
  private byte        skillType;
  protected boolean   summoned;
  /**
   * Indexed [animation][frameIndex]; element 0 is the sprite frame, and when an entry has three or
   * more values, elements 1 and 2 shift posX (mirrored by facing) and posY on that frame.
   */
  protected byte[][][] animations;
  private byte        animation;
  protected boolean   frozen;
  protected boolean   attackHit;
  protected Shot[]    shots;
  /**
   * Values 4, 5 and 6 change behaviour here: 4 is never collidable and draws one row early, 5
   * hovers while walking, and 6 (on team 1) gets dialogs, off-stage speed-up and status shedding.
   */
  protected int       category;
  protected int       life;
  protected int       maxLife;
  protected int       bonusLife;
  protected int       attackPower;
  protected int       defensePower;
  /**
   * Base for busyTimer; startStrike adds a random 0 to 2 to it.
   */
  protected int       attackCooldown;
  /**
   * Zero lets setState choose a death mode by team; any other value gives deathMode 1.
   */
  protected int       deathType;
  /**
   * Reset values for cooldowns: startLeap reloads slot 0 and startSkill reloads the slot of its
   * skill type.
   */
  protected int[]     cooldownMax;
  protected int[]     skillLevels = new int[3];
  /**
   * For kinds 8 and 11 this counts 0 up to cycleLength and wraps, so one cycle lasts cycleLength +
   * 1 ticks, paused while dead.
   */
  protected int       cycleTick;
  protected int       cycleLength;
  /**
   * tick counts this down except while the unit is in state 2.
   */
  protected int       busyTimer;
  protected int[]     cooldowns;
  protected int       attacksLeft;
  /**
   * 0 and 1 deactivate the unit when the death animation ends; 2 flies it off in an arc; 3 makes
   * it flee sideways with a wobble.
   */
  private byte        deathMode;
  private byte        wobbleIndex;
  private byte        fleeSpeed = 5;
  /**
   * The entries sum to zero, so after one full cycle the flee wobble leaves posZ where it started.
   */
  private byte[]      wobbleOffsets = {0, 5, 3, 2, 1, 0, -1, -2, -3, -5};
  private byte        hoverIndex;
  /**
   * Also sums to zero (-3-2-1+1+2+3), so a hovering unit's posZ returns to its start every eight
   * moving frames.
   */
  private byte[]      hoverOffsets = {0, -3, -2, -1, 0, 1, 2, 3};
  protected int       reward;
  protected int       experience;
  protected int       phase2SpeedX;
  protected int       phase2SpeedY;
  protected int       gold;
  protected int       dropChance;
  /**
   * Flat (key, chance) pairs read by checkChance.
   */
  protected int[]     chanceTable;
  /**
   * Either one row, or two rows chosen by phase (see hasRole).
   */
  protected int[][]   abilityTable;
  /**
   * While positive, updateMovement does nothing but count it down, which freezes animation and
   * movement.
   */
  private int         stunTicks;
  /**
   * Frames a strike holds on frame 0 before its animation advances; kind 25 waits 30.
   */
  private int         attackDelay;
  /**
   * The value this unit writes into BattleScreen.blockGrid; setState(9) resets matching cells to
   * -1.
   */
  protected byte      gridId;
  protected boolean   canMove = true;
  protected boolean   targeted;
  protected boolean   appearing;
  protected boolean   vanishing;
  protected int       bonus;
  protected boolean   invincible;
  /**
   * Makes each frame-triggered shot or spawn fire once per strike or skill; startStrike and
   * startSkill reset it.
   */
  private boolean     actionFired;
  private boolean     approachDialogShown;
  private boolean     deathDialogShown;
  protected boolean   charging;
  private boolean     speaking;
  /**
   * Counts down to 0 before a speech starts, is -1 on the tick a speech begins, then counts up
   * while speaking; it ends above 100 and restarts the countdown from 5.
   */
  private int         speechTimer = 20;
  /**
   * 0 picks GameView.idleSpeech and 1 picks hurtSpeech, and speechIndex indexes that list.
   */
  private byte        speechSet;
  private byte        speechIndex;
  /**
   * 0 idle, 1 walk, 2 strike, 3 to 6 skill types 0 to 3, 7 recoil, 9 dying, 10 leap;
   * updateMovement, updateCollision and tick branch on these values.
   */
  byte                state;
  private byte        effectFrame;
  /**
   * Picks the aura frame set; values past the last set use the last one.
   */
  protected byte      tier;
  protected byte      teleportFrame;
  /**
   * True between startArc and landing; while set, the arc alone fixes posX and posZ.
   */
  private boolean     inArc;
  protected byte      lineLevel;
  protected byte      areaLevel;
  protected byte      armorId;
  protected int       maxBonusLife;
  protected int       displayedHp;
  protected boolean   hasStarted;
  
  /**
   * Only the first pair whose key is 1 counts: a chance of 30 returns true when
   * Collision.random(100) rolls under 30. The result is false when the table is null or has no key
   * 1.
   */
  protected final boolean checkChance(byte percent)
  {
    // chanceTable holds (key, chance) pairs; key 1 is rolled against a percentage
    if (chanceTable != null)
      for (byte i = 0; i < chanceTable.length; i += 2) {
        if (chanceTable[i] == 1) {
          if (Collision.random(100) < chanceTable[(i + 1)])
            return true;
          return false;
        }
      }
    return false;
  }
  
  protected final boolean hasRole(byte role)
  {
    byte i;
    if (abilityTable != null) {
      i = 0;
      // With two rows, phase 0 or 1 reads row 0 and phase 2 reads row 1; the result is true if any
      // entry in that row is 1.
      if (abilityTable.length == 2) i = (byte)(phase / 2);
      for (byte j = 0; j < abilityTable[i].length; j++)
        if (abilityTable[i][j] == 1) return true;
    }
    return false;
  }
  
  protected final void setFrames(byte[][][] data)
  {
    animations = data;
  }
  
  /**
   * Any state outside 0, 1 and 9 is only stored here; the start methods handle the others and pick
   * their own animations.
   */
  final void setState(byte state) {
    this.state = state;
    switch (this.state) {
    case 0: 
      // Kind 17 switches to its second idle animation once life is 500 or less.
      if (kind == 17) {
        if (life <= 500) {
          animations[0] = BattleData.idleAnimations[1];
        } else
          animations[0] = BattleData.idleAnimations[0];
      }
      playAnimation((byte)0);
      break;
    case 1: 
      if ((kind == 25) && (phase == 2))
        playAnimation((byte)4);
      else
        playAnimation((byte)1);
      attackType = 0;
      attackHit = false;
      // Walking always begins with heading 2, which updateMovement treats as forward along
      // facingRight.
      heading = 2;
      break;
    case 9: 
      playAnimation((byte)2);
      if (deathType == 0) {
        if (team == 1) {
          // Team-1 summons vanish at once and leave remains. Other team-1 units either arc away
          // off the stage (mode 2) or, for category 6, flee sideways (mode 3), and then try to
          // spawn an effect.
          if (summoned) {
            active = false;
            stunTicks = 0;
            BattleData.spawnRemains(id, tier, posX, posY);
          } else {
            if (category != 6) {
              deathMode = 2;
              stunTicks = 0;
              startArc(496, 100, 25, 0, false);
            } else {
              deathMode = 3;
            }
            EffectManager.trySpawn(id, posX, posY);
          }
        } else
          deathMode = 0;
      } else {
        deathMode = 1;
      }
      
      // Defeat dialog for a category-6 enemy, shown once and only while the hero is alive and no
      // dialog mode (10) is active; the previous battleState is saved so it can be restored
      // afterwards.
      if ((team == 1) && (category == 6) && (!deathDialogShown) && (this.state == 9) && (BattleScreen.battleState != 10) && (BattleData.hero != null) && (BattleData.hero.state != 9))
      {
        byte dialogueIndex = GameView.findDialog(id);
        if (dialogueIndex >= 0) {
          deathDialogShown = true;
          GameView.savedMode = BattleScreen.battleState;
          BattleScreen.battleState = 10;
          // If either edge of the unit lies off the 0 to 240 screen, the camera pans to right -
          // 240; otherwise it stays where it is.
          if ((GameView.sharedViewport.toScreenX(left) < 0) || (GameView.sharedViewport.toScreenX(left) > 240) || (GameView.sharedViewport.toScreenX(right) < 0) || (GameView.sharedViewport.toScreenX(right) > 240))
            GameView.panTargetX = Math.abs(right - 240);
          else
            GameView.panTargetX = GameView.sharedViewport.x;
          // Dialog tables are indexed by id - 29, so only ids of 29 and above get here with a
          // valid index.
          GameView.showDialog(GameView.defeatLines[(id - 29)], true);
        }
      }
      // characters of the player's side free the grid cells they occupied
      if ((team == 0) && (kind != 17))
        for (byte i = 0; i < BattleScreen.blockGrid.length; i++)
          for (byte j = 0; j < BattleScreen.blockGrid[i].length; j++)
            if (BattleScreen.blockGrid[i][j] == gridId) BattleScreen.blockGrid[i][j] = -1;
      break;
    }
  }
  
  /**
   * The direction argument is not read; heading is always reset to 2.
   */
  protected final void setVelocity(int direction, int vx, int vy) {
    heading = 2;
    speedX = vx;
    speedY = vy;
  }
  
  protected final void startStrike(byte strikeType, int vx, int vy)
  {
    // The two values are kept as arc distance and height, which fireShot copies into every shot
    // fired by this strike.
    arcDistance = vx;
    arcHeight = vy;
    state = 2;
    // Strike types use animations 3 upward, so strike type 0 plays animation 3.
    playAnimation((byte)(strikeType + 3));
    attackType = strikeType;
    attackHit = false;
    if (kind == 25) {
      attackDelay = 30;
    } else
      attackDelay = 0;
    // this does not count down while the unit stays in state 2.
    busyTimer = (attackCooldown + Collision.randomRange(0, 2));
    // The count stops at zero and never goes negative.
    if (attacksLeft > 0) attacksLeft -= 1;
    actionFired = false;
  }
  
  /**
   * The recoil type becomes the state itself; state 7 uses animation 5 and any other type uses 4.
   * When a state-7 animation finishes in phase 1, updateMovement moves the unit to phase 2.
   */
  protected final void startRecoil(byte recoilType) {
    state = recoilType;
    if (recoilType == 7) {
      playAnimation((byte)5);
    } else {
      playAnimation((byte)4);
    }
  }
  
  protected final void startLeap(int vx, int vy) {
    arcDistance = vx;
    arcHeight = vy;
    state = 10;
    playAnimation((byte)4);
    // An 8-tick arc in the facing direction; while state 10 is active, cooldowns are frozen and
    // kind 21 cannot be hit.
    startArc(arcDistance, arcHeight, 8, 0, true);
    cooldowns[0] = cooldownMax[0];
    if (kind == 21) {
      // Kind 21 switches to its phase-2 speeds as soon as it leaps.
      phase = 2;
      speedX = phase2SpeedX;
      speedY = phase2SpeedY;
    }
  }
  
  protected final void startSkill(byte type) {
    attackType = 5;
    skillType = type;
    // Skill types 0 to 3 map to states 3 to 6 and to animations 6 to 9.
    state = ((byte)(3 + skillType));
    // Kind 17's skill 3 plays the idle animation and leaves its cooldown untouched.
    if ((kind == 17) && (skillType == 3)) {
      playAnimation((byte)0);
    } else {
      playAnimation((byte)(6 + skillType));
      cooldowns[skillType] = cooldownMax[skillType];
    }
    actionFired = false;
  }
  
  /**
   * Resets to frame 0 and refreshes frame, bounds and collision right away, so the new pose
   * applies on this same tick.
   */
  private void playAnimation(byte index) {
    frameIndex = 0;
    animation = index;
    // Kinds 9 and 10 in phase 2 always show sprite frame 1, whatever the animation.
    if ((phase == 2) && ((kind == 9) || (kind == 10))) {
      frame = 1;
    } else
      frame = animations[Math.abs(animation)][frameIndex][0];
    updateFrame();
    updateBounds();
    updateCollision();
  }
  
  protected final void createShots() {
    shots = null;
    // Kind 17 gets a pool of 10 shots and every other kind a pool of 5; each slot copies the
    // owner's id and kind and shares its sprite data.
    if (kind == 17)
      shots = new Shot[10];
    else {
      shots = new Shot[5];
    }
    for (byte i = 0; i < shots.length; i++) {
      shots[i] = new Shot();
      shots[i].id = id;
      shots[i].kind = kind;
      shots[i].setup(images, spriteFrames, spriteShapes);
    }
  }
  
  /**
   * Uses the first slot that is neither animating nor waiting on a timer. If every slot is busy,
   * the shot is dropped silently.
   */
  protected final void fireShot(int x, int y, int z, boolean movingRight, byte delay) { if (shots != null)
      for (byte i = 0; i < shots.length; i++) {
        if ((!shots[i].animating) && (shots[i].timer <= 0)) {
          shots[i].slotIndex = i;
          shots[i].timer = delay;
          shots[i].attackType = attackType;
          shots[i].skillType = skillType;
          // the skill picks the shot's motion: 0 charge, 1 in place, 2 and 3 the fire dragons
          shots[i].phase = skillType;
          shots[i].arcDistance = arcDistance;
          // a thrown shot's arc (Shot.setParams) spans the distance to the target
          shots[i].arcSpan = arcDistance;
          shots[i].arcHeight = arcHeight;
          shots[i].level = level;
          shots[i].power = power;
          shots[i].guard = guard;
          shots[i].reset(x, y, z, movingRight);
          shots[i].done = false;
          // A delay of 0 starts the shot at once; a positive delay leaves the slot reserved by its
          // timer but not yet animating.
          if (shots[i].timer <= 0) {
            shots[i].animating = true;
            shots[i].done = true;
            return;
          }
          return;
        }
      } }
  
  /**
   * Only shots whose layer matches the row are drawn, so each shot appears once per pass over the
   * rows.
   */
  protected final void drawShots(Viewport viewport, int row) { if (shots != null)
      for (byte i = 0; i < shots.length; i++)
        if ((shots[i].animating) && (shots[i].layer == row))
          shots[i].draw(viewport); }
  
  private void updateMovement() {
    if ((frozen) || (!active)) {
      return;
    }
    if (stunTicks <= 0)
    {
      // The first branch runs while the animation still has frames left. Once frameIndex reaches
      // its length, the else branch below decides what plays next.
      if (frameIndex < animations[animation].length)
      {
        if ((phase == 2) && ((kind == 9) || (kind == 10)))
          frame = 1;
        else {
          frame = animations[Math.abs(animation)][frameIndex][0];
        }
        if (animations[animation][frameIndex].length >= 3)
        {
          if (facingRight)
            posX += animations[animation][frameIndex][1];
          else {
            posX -= animations[animation][frameIndex][1];
          }
          posY += animations[animation][frameIndex][2];
        }
        
        if (state == 1)
        {
          if (canMove)
          {
            int dx = speedX;
            int dy = speedY;
            // moves only on every step-th frame unless sped up
            byte step = 2;
            if (kind == 19) step = 1;
            if (phase == 2) {
              if ((kind == 31) || (kind == 25)) {
                step = 1;
              } else if (kind == 21)
                step = 2;
            } else if (kind == 21)
              step = 1;
            if ((statusActive != null) && (statusActive[3] != 0)) {
              // status 3 doubles the step, halving how often the unit moves.
              step <<= 1;
            }
            // A category-6 enemy still right of x 496 walks in ten times faster until it is on
            // stage.
            if ((team == 1) && (category == 6) && (right > 496)) {
              dx *= 10;
              dy *= 10;
            }
            else if ((team == 1) && (kind == 21) && (charging) && (right > 496)) {
              dx *= 10;
              dy *= 10;
            }
            else {
              // ai modes 1 and 3 move five times as far on every frame, ignoring the step,
              // and are clamped against their target below.
              if ((ai != null) && ((ai.phase == 3) || (ai.phase == 1))) {
                dx *= 5;
                dy *= 5;
              } else if ((frameIndex + 1) % step != 0) {
                dx = 0;
                dy = 0;
              }
            }
            
            if (category == 5)
            {
              posZ += hoverOffsets[hoverIndex];
              hoverIndex += 1;
              hoverIndex = ((byte)((hoverIndex + hoverOffsets.length) % hoverOffsets.length));
            }
            
            // Heading 0 is up, 1 down, 2 forward, 3 back, and 4 to 7 combine up or down with
            // forward or back. Forward is +x when facingRight and -x otherwise.
            if (facingRight) {
              if (heading == 0) {
                posY -= dy;
              } else if (heading == 1) {
                posY += dy;
              } else if (heading == 2) {
                posX += dx;
              } else if (heading == 3) {
                posX -= dx;
              } else if (heading == 4) {
                posY -= dy;
                posX += dx;
              } else if (heading == 5) {
                posY += dy;
                posX += dx;
              } else if (heading == 6) {
                posY -= dy;
                posX -= dx;
              } else if (heading == 7) {
                posY += dy;
                posX -= dx;
              }
            }
            else if (heading == 0) {
              posY -= dy;
            } else if (heading == 1) {
              posY += dy;
            } else if (heading == 2) {
              posX -= dx;
            } else if (heading == 3) {
              posX += dx;
            } else if (heading == 4) {
              posY -= dy;
              posX -= dx;
            } else if (heading == 5) {
              posY += dy;
              posX -= dx;
            } else if (heading == 6) {
              posY -= dy;
              posX += dx;
            } else if (heading == 7) {
              posY += dy;
              posX += dx;
            }
            
            // Only headings 0 to 3 are clamped to the AI's end point (phase 1) or start point
            // (phase 3); diagonal headings are not.
            if (ai != null) {
              if (ai.phase == 1) {
                switch (heading) {
                case 0: 
                  if (posY < ai.endY) posY = ai.endY;
                  break;
                case 1: 
                  if (posY > ai.endY) posY = ai.endY;
                  break;
                case 2: 
                  if (posX < ai.endX) posX = ai.endX;
                  break;
                case 3: 
                  if (posX > ai.endX) { posX = ai.endX;
                  }
                }
              }
              else if (ai.phase == 3) {
                switch (heading) {
                case 0: 
                  if (posY < ai.startY) posY = ai.startY;
                  break;
                case 1: 
                  if (posY > ai.startY) posY = ai.startY;
                  break;
                case 2: 
                  if (posX < ai.startX) posX = ai.startX;
                  break;
                case 3: 
                  if (posX > ai.startX) { posX = ai.startX;
                  }
                }
              }
            }
            
            // keep the unit inside the playable lanes
            if (posY > 57 + 32 * (BattleScreen.cursorLimits[1] + 1)) {
              // with cursorLimits[1] = 4 this bottom limit is 57 + 32 * 5 = 217; with cursorLimits[0] =
              // 0 the top limit below is 73.
              posY = (57 + 32 * (BattleScreen.cursorLimits[1] + 1));
            }
            else if (posY < 57 + (BattleScreen.cursorLimits[0] << 5) + 16) {
              posY = (57 + (BattleScreen.cursorLimits[0] << 5) + 16);
            }
            
            // shown at most once per unit, the first time it is within x 496; it puts the
            // unit back to state 0 and switches BattleScreen.battleState to 10 after saving the
            // previous one.
            if ((team == 1) && (category == 6) && (!approachDialogShown) && (right <= 496) && (state != 9) && (BattleScreen.battleState != 10) && (BattleData.hero != null) && (BattleData.hero.state != 9))
            {
              byte dialogueIndex = GameView.findDialog(id);
              if (dialogueIndex >= 0) {
                approachDialogShown = true;
                GameView.savedMode = BattleScreen.battleState;
                BattleScreen.battleState = 10;
                if ((GameView.sharedViewport.toScreenX(left) < 0) || (GameView.sharedViewport.toScreenX(left) > 240) || (GameView.sharedViewport.toScreenX(right) < 0) || (GameView.sharedViewport.toScreenX(right) > 240))
                  GameView.panTargetX = Math.abs(right - 240);
                else
                  GameView.panTargetX = GameView.sharedViewport.x;
                setState((byte)0);
                GameView.showDialog(GameView.dialogues[(id - 29)][dialogueIndex], true);
                // Sets BattleScreen.retreatCue for unit id 30 only in campaign stage 0, sub 2.
                if ((BattleScreen.campaignStage == 0) && (BattleScreen.campaignSub == 2) && (id == 30))
                  BattleScreen.retreatCue = true;
              }
            }
          } } else if ((state == 9) && (deathMode == 3))
        {
          if ((posX < 0) || (posX > 496)) {
            active = false;
            return;
          }
          
          if (facingRight) posX -= fleeSpeed; else
            posX += fleeSpeed;
          posZ += wobbleOffsets[wobbleIndex];
          wobbleIndex = ((byte)(wobbleIndex + 1));
          wobbleIndex = ((byte)((wobbleIndex + wobbleOffsets.length) % wobbleOffsets.length));
        }
        
        if (inArc)
        {
          arcStep += 1;
          // Integer step per tick. Startup's death arc of 496 over 25 ticks advances 496 / 25 = 19
          // per tick, so 475 in all.
          int offset = arcStep * (arcDistance / arcDuration);
          
          // A reversed arc (a leap) moves in the facing direction; a normal arc (a death fling)
          // moves against it.
          if (arcReversed) {
            if (!facingRight) {
              posX = (arcStartX - offset);
            } else
              posX = (arcStartX + offset);
          } else if (facingRight) {
            posX = (arcStartX - offset);
          } else {
            posX = (arcStartX + offset);
          }
          
          // vertical jump without distance rises and falls linearly, otherwise a parabola
          if (arcDistance == 0) {
            if (arcStep < arcDuration >> 1)
            {
              // The shift binds looser than the division, so the base is (height / ticks) * 2. For
              // height 60 over 8 ticks that is 14: steps 1 to 3 add 17, 16 and 15, step 4 adds
              // nothing, and steps 5 to 7 subtract 15, 16 and 17. posZ reaches 0 on step 7 and the
              // unit lands.
              posZ += (arcHeight / arcDuration << 1) + (arcDuration >> 1) - arcStep;
            }
            else if (arcStep > arcDuration >> 1) {
              posZ -= (arcHeight / arcDuration << 1) + arcStep - (arcDuration >> 1);
            }
          }
          else
            posZ = (arcBaseZ + 4 * arcHeight * offset / arcDistance - 4 * arcHeight * offset * offset / (arcDistance * arcDistance));
          // Landing ends a death arc by deactivating the unit; a kind-21 leap lands on a lane line
          // and returns to idle.
          if (posZ <= 0) {
            inArc = false;
            posZ = 0;
            if (state == 9)
              active = false;
            else if ((kind == 21) && (state == 10)) {
              // snap onto the nearest lane
              for (int lane = 0; lane < 5; lane++) {
                // lane k covers y in (57 + 32k, 57 + 32(k + 1)]; the unit lands on the nearer
                // of the two lane lines, e.g. y 130 is in lane 2 and goes to 121 rather than 153.
                // Lane 0 always goes to 89, and a y outside all five lanes is left as it is.
                if ((posY > 57 + (lane << 5)) && (posY <= 57 + (lane + 1 << 5))) {
                  int target = 0;
                  if (lane > 0)
                  {
                    if (Math.abs(posY - (57 + (lane + 1 << 5))) > Math.abs(posY - (57 + (lane << 5)))) {
                      target = (byte)(lane - 1);
                    } else
                      target = (byte)lane;
                  }
                  posY = (57 + (target + 1 << 5));
                  break;
                }
              }
              setState((byte)0);
            }
          }
          // a death arc also ends once the unit is off the 0 to 496 stage.
          if ((state == 9) && ((posX > 496) || (posX < 0))) {
            active = false;
          }
        }
        if (state == 2)
        {
          // While attackDelay runs, frameIndex stays at 0, which also delays the frame-triggered
          // shots below.
          if (attackDelay <= 0) {
            frameIndex += 1;
          } else
            attackDelay -= 1;
          if (state == 2) {
            // Bosses 29 to 33 each add the same effect slot at their own strike frame.
            switch (kind) {
            case 29: 
              if (frameIndex == 4) {
                GameView.addEffectSlot(3, 1, right, posY - posZ, posY);
              }
              break;
            case 30: 
              if (frameIndex == 6) {
                GameView.addEffectSlot(3, 1, right, posY - posZ, posY);
              }
              break;
            case 31: 
              if (frameIndex == 3) {
                GameView.addEffectSlot(3, 1, right, posY - posZ, posY);
              }
              break;
            case 32: 
              if (frameIndex == 6) {
                GameView.addEffectSlot(3, 1, right, posY - posZ, posY);
              }
              break;
            case 33: 
              if (frameIndex == 2) {
                GameView.addEffectSlot(3, 1, right, posY - posZ, posY);
              }
              break;
            }
          }
        } else if ((frameIndex != 0) || (kind != 17) || (BattleScreen.battleState != 6) || (BattleScreen.phase != 1))
        {
          frameIndex += 1;
        }
      }
      else
      {
        if (!inArc)
        {
          // Kind 17's skill 0 ends with the unit deactivated, one tick after its shot fires on the
          // final frame count.
          if ((kind == 17) && ((state == 3) || (state == 4) || (state == 5) || (state == 6)) && (skillType == 0))
          {
            active = false;
            return;
          }
          
          // Death modes 0 and 1 finish with the death animation; modes 2 and 3 replay it until the
          // arc or the flee deactivates the unit.
          if ((state == 9) && ((deathMode == 1) || (deathMode == 0))) {
            active = false;
            if (team == 1)
              EffectManager.trySpawn(id, posX, posY);
            return;
          }
          
          if (state != 9)
          {
            // a state 7 recoil in phase 1 moves the unit to phase 2 with its speeds.
            if ((state == 7) && (phase == 1)) {
              phase = 2;
              speedX = phase2SpeedX;
              speedY = phase2SpeedY;
            } else if ((kind == 3) && (statusActive[4] == 0) && (statusTimers[4] != 0)) {
              statusActive[4] = 1;
            }
            setState((byte)0);
          }
          else {
            playAnimation(animation); }
        }
        else {
          // While an arc is still running, the current animation loops until landing.
          playAnimation(animation); }
        if ((ai != null) && (BattleScreen.battleState == 1)) {
          ai.updateAi();
        }
        // Runs the first frame of whichever animation now applies in this same tick, so no frame
        // is lost between animations.
        updateMovement();
      }
      
      // Frame 1 fires once, guarded by actionFired. Kinds 4 and 5 fire again on frame 3, and kind
      // 7 on frames 3 and 5, giving two and three shots per strike.
      if (shots != null) {
        if (state == 2) {
          switch (kind) {
          case 0: 
            if ((frameIndex == 1) && (!actionFired)) {
              fireShot(posX, posY, posZ, facingRight, (byte)0);
              actionFired = true;
            }
            break;
          case 1: 
            if ((frameIndex == 1) && (!actionFired)) {
              fireShot(posX, posY, posZ, facingRight, (byte)0);
              actionFired = true;
            }
            break;
          case 2: 
            if ((frameIndex == 1) && (!actionFired)) {
              fireShot(posX, posY, posZ, facingRight, (byte)0);
              actionFired = true;
            }
            break;
          case 4: 
          case 5: 
            if ((frameIndex == 1) && (!actionFired)) {
              fireShot(posX, posY, posZ, facingRight, (byte)0);
              actionFired = true;
            }
            if (frameIndex == 3) {
              fireShot(posX, posY, posZ, facingRight, (byte)0);
            }
            break;
          case 6: 
            if ((frameIndex == 1) && (!actionFired)) {
              fireShot(posX, posY, posZ, facingRight, (byte)0);
              actionFired = true;
            }
            break;
          case 7: 
            if ((frameIndex == 1) && (!actionFired)) {
              fireShot(posX, posY, posZ, facingRight, (byte)0);
              actionFired = true;
            }
            else if ((frameIndex == 3) || (frameIndex == 5)) {
              fireShot(posX, posY, posZ, facingRight, (byte)0);
            }
            break;
          // Kind 25 self-destructs. It zeroes its life, enters state 9 and deactivates itself
          // while firing its shot; with attackDelay 30 this happens on the 31st tick after
          // startStrike.
          case 25: 
            if ((frameIndex == 1) && (!actionFired)) {
              active = false;
              bonusLife = 0;
              life = 0;
              state = 9;
              fireShot(posX, posY, posZ, facingRight, (byte)0);
              actionFired = true;
            }
            break;
          case 12: 
          case 13: 
          case 14: 
          case 27: 
            if ((frameIndex == 1) && (!actionFired)) {
              fireShot(posX, posY, posZ, facingRight, (byte)0);
              actionFired = true;
            }
            break;
          }
        }
      }
      if ((state == 3) || (state == 4) || (state == 5) || (state == 6)) {
        switch (kind) {
        case 29: 
          if ((skillType == 0) && (frameIndex == 32) && (!actionFired)) {
            for (byte i = 0; i < BattleScreen.blockGrid[0].length; i++) {
              BattleData.spawn((byte)24, posX - 32, 57 + (i + 1 << 5), true);
            }
            actionFired = true;
          }
          break;
        case 30: 
          if ((skillType == 0) && (frameIndex == 15) && (!actionFired)) {
            for (byte i = 0; i < BattleScreen.blockGrid[0].length; i++) {
              BattleData.spawn((byte)19, posX - 32, 57 + (i + 1 << 5), true);
            }
            actionFired = true;
          }
          break;
        case 31: 
          if ((skillType == 0) && (frameIndex == 6) && (!actionFired)) {
            for (byte i = 0; i < BattleScreen.blockGrid[0].length; i++) {
              BattleData.spawn((byte)25, posX - 32, 57 + (i + 1 << 5), true);
            }
            actionFired = true;
          }
          break;
        case 32: 
          if ((skillType == 0) && (frameIndex == 15) && (!actionFired)) {
            // A negative index means nothing was spawned.
            byte i = BattleData.spawn((byte)21, posX, posY, false);
            if (i >= 0) {
              BattleData.units[i].startLeap(Collision.randomRange(64, 96), 60);
              // set after startLeap because startArc inside it resets arcBaseZ to 0; the spawned
              // unit's arc then starts 80 above the ground.
              BattleData.units[i].arcBaseZ = 80;
            }
            actionFired = true;
          }
          break;
        case 33: 
          if ((skillType == 0) && (frameIndex == 31) && (!actionFired)) {
            for (byte i = 0; i < 3; i++) {
              for (byte j = 0; j < BattleScreen.blockGrid[0].length; j++) {
                BattleData.spawn((byte)24, posX - 32 + i * 32, 57 + (j + 1 << 5), true);
              }
            }
            actionFired = true;
          } else if ((skillType == 1) && (frameIndex == 31) && (!actionFired))
          {
            int offsetX = AiController.targetX;
            // The target block never starts left of x 192.
            if (offsetX < 192) { offsetX = 192;
            }
            for (byte i = 0; i < 2; i++) {
              for (byte j = 0; j < 2; j++) {
                // Rows below the last lane line are skipped; with five lanes that limit is 57 +
                // 160 = 217.
                if (AiController.targetY + (j << 5) <= 57 + (BattleScreen.blockGrid[0].length << 5)) {
                  fireShot(offsetX + (i << 5), AiController.targetY + (j << 5), 0, facingRight, (byte)Collision.random(3));
                }
              }
            }
            actionFired = true;
          } else if ((skillType == 2) && (frameIndex == 31) && (!actionFired))
          {
            fireShot(posX, AiController.targetY, 0, facingRight, (byte)0);
            actionFired = true;
          }
          break;
        case 17: 
          // Fires when frameIndex equals the animation length, which only happens on the tick its
          // last frame was just passed.
          if ((skillType == 0) && (frameIndex == animations[Math.abs(animation)].length) && (!actionFired)) {
            fireShot(posX, posY, posZ, facingRight, (byte)0);
            BattleData.startSkillEffect();
            // Each kind-17 skill switches BattleScreen to phase 3 and restarts its skill and
            // animation steps.
            BattleScreen.skillStep = 0;
            BattleScreen.phase = 3;
            BattleScreen.animStep = 0;
            actionFired = true;
          }
          else if ((skillType == 1) && (frameIndex == 7) && (!actionFired)) {
            BattleScreen.skillStep = 0;
            BattleScreen.phase = 3;
            BattleScreen.animStep = 0;
            actionFired = true;
          }
          else if ((skillType == 2) && (frameIndex == 7) && (!actionFired)) {
            // A negative level reads row 0 of the grid-size table.
            byte levelIndex = level;
            if (levelIndex < 0) { levelIndex = 0;
            }
            // a table value of 3 gives 5 iterations; the even ones hit cursorCell[1], +2 and +4,
            // skipping any lane outside cursorLimits.
            byte number = (byte)(2 * BattleScreen.gridSizes[BattleScreen.mode][levelIndex][1] - 1);
            
            if (number <= 0) { number = 1;
            }
            int r = 0;
            // fires on every second lane, alternating the shot delay
            for (byte i = 0; i < number; i++) {
              if ((i % 2 == 0) && (i + BattleScreen.cursorCell[1] >= BattleScreen.cursorLimits[0]) && (i + BattleScreen.cursorCell[1] <= BattleScreen.cursorLimits[1]))
              {
                // Lane shots for kind 17 start at x -120, on the lane line of each selected row.
                fireShot(-120, 57 + (i + BattleScreen.cursorCell[1] + 1 << 5), posZ, facingRight, (byte)r);
                
                if (r == 0) r = 1; else {
                  r = 0;
                }
              }
            }
            BattleData.startSkillEffect();
            BattleScreen.skillStep = 0;
            BattleScreen.phase = 3;
            BattleScreen.animStep = 0;
            actionFired = true;
          }
          else if ((skillType == 3) && (frameIndex == 4) && (!actionFired))
          {
            int r = 0;
            // one shot per lane in cursorLimits, e.g. {1, 3} fires three, with delay 0, 1 and 0.
            for (byte i = 0; i < BattleScreen.cursorLimits[1] - BattleScreen.cursorLimits[0] + 1; i++) {
              fireShot(-120, 57 + (BattleScreen.cursorLimits[0] + i + 1 << 5), posZ, facingRight, (byte)r);
              
              if (r == 0) r = 1; else
                r = 0;
            }
            BattleData.startSkillEffect();
            BattleScreen.skillStep = 0;
            BattleScreen.phase = 3;
            BattleScreen.animStep = 0;
            actionFired = true;
          }
          break;
        } }
      // Kinds 8 and 11 keep a looping counter that stops while dying.
      if ((kind == 8) || (kind == 11))
      {
        if (state != 9)
        {
          cycleTick += 1;
          if (cycleTick > cycleLength) cycleTick = 0;
        }
      }
    }
    else
    {
      // A stunned unit skips everything else, including animation, until the count reaches zero.
      stunTicks -= 1;
      if (stunTicks < 0) stunTicks = 0;
    }
    // The aura keeps animating even while the unit is stunned.
    if ((statusActive != null) && (statusActive[4] != 0))
    {
      effectFrame = ((byte)(effectFrame + 1));
      
      byte tierIndex = tier;
      if (tierIndex >= BattleData.auraFrames.length) {
        tierIndex = (byte)(BattleData.auraFrames.length - 1);
      }
      // Wraps into the chosen set; with four frames, frame 3 goes to 4 and then back to 0.
      effectFrame = ((byte)((effectFrame + BattleData.auraFrames[tierIndex].length) % BattleData.auraFrames[tierIndex].length));
    }
  }
  
  protected final void tick()
  {
    // teleport: fade out, move to a random cell, fade back in
    if (!frozen)
      if (appearing) {
        // Appearing plays every teleport frame and then clears; the unit is already active from
        // frame 2 on.
        if (teleportFrame < BattleData.teleportFrames.length) {
          teleportFrame += 1;
          // the unit becomes active on frame 2 of appearing and inactive on frame 2 of
          // vanishing.
          if (teleportFrame == 2) active = true;
        }
        else {
          teleportFrame = 0;
          appearing = false;
        }
      }
      else if (vanishing) {
        teleportFrame += 1;
        if (teleportFrame < BattleData.teleportFrames.length)
        {
          if (teleportFrame == 2) active = false;
        } else {
          teleportFrame = 0;
          appearing = true;
          active = false;
          vanishing = false;
          // Precedence gives (r - 1) << 5, so r = 3 puts x at 144 + 64 + 16 = 224; y of 57 + 32r
          // puts r = 1 on 89 and r = 5 on 217.
          posX = (144 + (Collision.randomRange(3, 6) - 1 << 5) + 16);
          posY = (57 + (Collision.randomRange(1, 5) << 5));
        }
      }
    if (active) {
      updateMovement();
      updateFrame();
      updateBounds();
      updateCollision();
      
      // The busy timer is held while striking, so the wait only runs once the strike is over.
      if ((state != 2) && (busyTimer > 0)) busyTimer -= 1;
      // Cooldowns pause during skills and leaps and count down in every other state.
      if ((state != 3) && (state != 4) && (state != 5) && (state != 6) && (state != 10) && (cooldowns != null)) {
        for (byte i = 0; i < cooldowns.length; i++) {
          if (cooldowns[i] > 0) cooldowns[i] -= 1;
        }
      }
      // Kind 17 chats while idle in battleState 1, but only when within 50 pixels of the 240-wide
      // screen.
      if ((!frozen) && (kind == 17) && (state == 0) && (BattleScreen.battleState == 1)) {
        int screenX = GameView.sharedViewport.toScreenX(posX);
        if ((screenX + 50 >= 0) && (screenX - 50 <= 240)) {
          if (speaking) {
            speechTimer += 1;
            if (speechTimer > 100) {
              speaking = false;
              speechTimer = 5;
            }
          } else if (speechTimer == 0) {
            speaking = true;
            speechTimer = -1;
            
            if (life <= 500) {
              speechSet = 1;
              speechIndex = ((byte)Collision.random(GameView.hurtSpeech.length));
            } else {
              speechSet = 0;
              speechIndex = ((byte)Collision.random(GameView.idleSpeech.length));
            }
          }
          else {
            speechTimer -= 1;
            if (speechTimer < 0) speechTimer = 0;
          }
        }
      }
    }
    // Shots keep ticking after the unit is inactive, so a dead or self-destructed unit's shots
    // finish their flight.
    if (shots != null) {
      for (byte i = 0; i < shots.length; i++) {
        shots[i].tick();
      }
    }
    // Status timers run only for an active, unfrozen unit; when a timer drops to 0 or below, the
    // status clears.
    if ((active) && (!frozen) && (statusActive != null)) {
      for (byte i = 0; i < statusActive.length; i++) {
        if (statusActive[i] > 0) {
          statusTimers[i] -= 1;
          if (statusTimers[i] <= 0) {
            statusTimers[i] = 0;statusActive[i] = 0;
          }
        }
      }
    }
  }
  
  /**
   * Only ever clears hittable and collidable; nothing here sets them back to true.
   */
  private void updateCollision() {
    if (category == 4) {
      collidable = false;
    }
    else if ((kind == 17) && (BattleScreen.battleState == 6)) {
      hittable = false;
      collidable = false;
    }
    else if ((category == 6) && (team == 1) && ((state == 3) || (state == 4) || (state == 5) || (state == 6)))
    {
      hittable = false;
    } else if ((state == 9) || (state == 7)) {
      hittable = false;
      collidable = false;
    } else if ((kind == 21) && (state == 10)) {
      hittable = false;
      collidable = false;
    }
    // A category-6 enemy still off stage to the right never collides.
    if ((category == 6) && (team == 1) && (right > 496))
    {
      collidable = false;
    }
  }
  
  protected final void draw(Viewport viewport, int row) {
    if (active)
    {
      // Category 4 draws in row layer - 1 when its layer is positive. Category 6 draws in row
      // layer + 1, or in its own row when layer is 4 or more. All others draw in their own row.
      if (category == 4) {
        if (((layer > 0) && (layer - 1 == row)) || ((layer <= 0) && (layer == row)))
        {
          drawWithOverlays(viewport); }
      } else if (category == 6) {
        if ((layer + 1 == row) || ((layer >= 4) && (layer == row))) {
          drawWithOverlays(viewport);
        }
      } else if (layer == row) {
        drawWithOverlays(viewport);
      }
    }
    
    // the teleport effect draws even while the unit is inactive.
    if ((layer == row) && ((appearing) || (vanishing)) && (teleportFrame < BattleData.teleportFrames.length))
    {
      GameView.drawSprites(BattleData.teleportImages, BattleData.teleportModules, BattleData.teleportFrameData, posX, posY - posZ, 
        BattleData.teleportFrames[teleportFrame], true, false, false);
    }
  }
  
  private void drawWithOverlays(Viewport viewport) {
    // The speech and cutscene overlays are drawn before the sprite and the aura after it, which
    // sets their stacking.
    if ((kind == 17) && (state == 0) && (BattleScreen.battleState == 1))
    {
      if (speaking) {
        int posX = GameView.sharedViewport.toScreenX(this.posX);
        // The bubble sits 10 pixels above the sprite's top, using the height of frame 0's second
        // module rectangle.
        int posY = GameView.sharedViewport.toScreenY(this.posY - posZ - Math.abs(spriteFrames[0][1][3] - spriteFrames[0][1][1]) - 10);
        
        if ((posX + 50 >= 0) && (posX - 50 <= 240)) {
          // The text bubble shows from timer 0 to 99; on the starting tick (-1) and at 100, only
          // the empty bubble is drawn.
          if ((speechTimer != -1) && (speechTimer < 100)) {
            GameView.graphics.drawImage(GameView.speechBubbles[1], posX, posY, 33);
            if (speechSet == 0)
              GameView.graphics.drawImage(GameView.idleSpeech[speechIndex], posX, posY - 35, 3);
            else if (speechSet == 1) {
              GameView.graphics.drawImage(GameView.hurtSpeech[speechIndex], posX, posY - 35, 3);
            }
          }
          else {
            GameView.graphics.drawImage(GameView.speechBubbles[0], posX, posY, 33);
          }
        }
      }
    }
    // During battleState 6 phase 1, kind 17 shows the cutscene frame for animStep at its vertical
    // centre, except in mode 3.
    if ((kind == 17) && (BattleScreen.battleState == 6) && (BattleScreen.phase == 1))
    {
      if (BattleScreen.mode != 3) {
        if (BattleScreen.animStep < BattleData.cutsceneFrames[0].length) {
          GameView.drawSprites(BattleData.cutsceneImages, BattleData.cutsceneModules, BattleData.cutsceneFrameData, posX, top - posZ + (bottom - top >> 1), 
            BattleData.cutsceneFrames[0][BattleScreen.animStep], true, false, false);
        }
      }
    }
    
    draw(viewport);
    
    if ((statusActive != null) && (statusActive[4] != 0))
    {
      byte tierIndex = tier;
      if (tierIndex >= BattleData.auraFrames.length) {
        tierIndex = (byte)(BattleData.auraFrames.length - 1);
      }
      GameView.drawSprites(BattleData.auraImages, BattleData.auraModules, BattleData.auraFrameData, posX, top - posZ, 
        BattleData.auraFrames[tierIndex][effectFrame], true, false, false);
    }
  }
  
  /**
   * Resets arcBaseZ to 0, so a caller wanting a raised start must set it after this call, as the
   * kind-32 spawn does; the lift argument is not read.
   */
  private void startArc(int distance, int height, int arcTicks, int lift, boolean reversed)
  {
    inArc = true;
    arcReversed = reversed;
    arcStartX = posX;
    arcStep = 0;
    arcDuration = arcTicks;
    arcDistance = distance;
    arcHeight = height;
    arcBaseZ = 0;
  }
  
  /**
   * statusActive and statusTimers must already exist. Re-adding status 4 while it is active does
   * not restart its timer.
   */
  protected final void addStatus(byte status)
  {
    if ((status == 4) && (statusActive[4] == 0)) {
      effectFrame = 0;
      // Kind 3 gets 300 ticks but its flag stays clear; updateMovement sets it when an animation
      // ends, and only then does the timer count.
      if (kind == 3) statusTimers[status] = 300; else
        statusTimers[status] = 80;
    }
    if ((status != 4) || (kind != 3)) {
      statusActive[status] = 1;
    }
    // Status 0 is a 3-tick stun. Status 3 lasts 100 ticks and halves how often the unit moves. Any
    // other status except 4 gets timer 0, so tick clears it on the next active frame.
    if (status == 0) {
      statusTimers[status] = 3;
      
      stunTicks = 3;
    } else if (status == 3) {
      statusTimers[status] = 100;
    } else if (status != 4) {
      statusTimers[status] = 0;
    }
    
    // category 6 enemies of team 1 with a nonzero ai mode shed statuses 3 and 4 at once.
    if ((team == 1) && (category == 6) && (state != 9) && (ai != null) && (ai.phase != 0))
    {
      statusActive[4] = 0;
      statusTimers[4] = 0;
      statusActive[3] = 0;
      statusTimers[3] = 0;
    }
  }
}
