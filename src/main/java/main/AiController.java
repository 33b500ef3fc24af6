/*
 * Decides each tick what a computer-controlled unit does, and also provides two static text
 * helpers for MIDP drawing. updateAi reads the unit's team, category, kind and phase, and looks
 * for targets in BattleData.units or BattleData.foes. It usually ends in one of the unit's
 * setState, startStrike, startLeap or startSkill calls; for category 6 on team 0 it ends in
 * BattleScreen's startHeroSkill or showNextScreen instead. Candidate lists are built with
 * Collision.append, and a single bubble pass leaves the wanted target in the last slot. Category 6
 * units on the other team keep a plan across ticks in phase, startX/startY and endX/endY: approach
 * a foe, strike, pause one tick, then walk back. measureWidth and drawWrappedText use no instance
 * state.
 */
package main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import unnamed.Collision;

/**
 * Chooses each tick what one unit does: idle (state 0), move (state 1 with heading), jump-attack,
 * attack, or skill.
 */
public class AiController {
    private BattleScreen game;
    /**
     * The unit this controller drives; every decision is written into its state, heading or action
     * calls.
     */
    private GameCharacter player;
    /**
     * Shared by all controllers: the posX/posY of the foe picked for a skill of action 2 or
     * higher, written just before that startSkill call.
     */
    static int targetX;
    static int targetY;
    /**
     * Plan step. Category 6 on team 0 uses 0 (ready to cast) and 2 (one-tick pause); category 6 on
     * the other team cycles 0 (choose), 1 (approach), 2 (pause), 3 (walk back).
     */
    byte phase;
    /**
     * startX/startY hold the point phase 3 walks back to; endX/endY hold the point phase 1 walks
     * toward. All four are set together when action 0 is chosen.
     */
    int startX;
    int startY;
    int endX;
    int endY;
    /**
     * 0 until a category 6 unit of kinds 29 to 33 has fired its opening skill, then 1; nothing in
     * this class sets it back to 0.
     */
    private byte actionDone;
    /**
     * First index into actionWeights. Kind 33's opening skill rewrites row 0 for type 0 or 1,
     * while kinds 29 to 32 rewrite it only for type 1.
     */
    byte type;
    /**
     * Indexed as [type][row]. Row 0 holds the move/act weights, row 1 holds (weight, heading)
     * pairs, and row 2 holds per-action weights. Both this and type must be assigned before a kind
     * 6 unit of the other team updates.
     */
    protected byte[][][] actionWeights;

    /**
     * Binds the driven unit and the screen, which is used for layer checks, hero skills and moving
     * to the next screen.
     */
    AiController(GameCharacter player, BattleScreen game) {
        this.game = game;
        this.player = player;
        this.phase = 0;
    }

    /**
     * Per-tick AI update: picks this unit's next action from its side, kind and current phase.
     */
    protected final void updateAi() {
        // Only states 0 and 1 are decided here. A unit in any other state, an inactive unit or a
        // dead one (state 9) is left as it is.
        if (this.player.active && this.player.state != 9) {
            switch (this.player.state) {
                case 0:
                case 1:
                    // A nonzero fifth status entry holds the unit idle for this tick on either
                    // team. A null statusActive skips the check.
                    if (this.player.statusActive != null && this.player.statusActive[4] != 0) {
                        this.player.setState((byte) 0);
                        return;
                    }

                    byte[] candidates;
                    // Team 0 is handled entirely inside this switch, and every branch returns, so
                    // only units of other teams reach the labelled block below.
                    if (this.player.team == 0) {
                        switch (this.player.category) {
                            case 0:
                            case 3:
                            case 4:
                                // Categories 0, 3 and 4 scan BattleData.units, not the foes array,
                                // and skip category 5 and dead units. They idle for the tick while
                                // busyTimer is still running.
                                if (this.player.busyTimer > 0) {
                                    this.player.setState((byte) 0);
                                    return;
                                }

                                candidates = new byte[0];

                                for (byte i = 0; i < BattleData.units.length; ++i) {
                                    if (BattleData.units[i] != null && BattleData.units[i].active && BattleData.units[i].state != 9 && BattleData.units[i].category != 5) {
                                        // Category 4 takes only units whose posY is 0 to 31
                                        // smaller than its own and whose box overlaps its own.
                                        // Both sides also need hittable and collidable.
                                        if (this.player.category == 4) {
                                            if (BattleData.units[i].category != 5 && this.player.hittable && BattleData.units[i].collidable && this.player.posY - BattleData.units[i].posY >= 0 && this.player.posY - BattleData.units[i].posY < 32 && Collision.overlaps(BattleData.units[i].left, BattleData.units[i].top, BattleData.units[i].right, BattleData.units[i].bottom, this.player.left, this.player.top, this.player.right, this.player.bottom)) {
                                                candidates = Collision.append(i, candidates);
                                            }
                                        } else {
                                            int distance;
                                            // The other two categories take units to their right
                                            // that isUnitInLayer accepts, with an edge gap inside
                                            // the range. For example, own right 100 and unit left
                                            // 130 give distance 30, which is taken if minRange <=
                                            // 30 <= maxRange. The gap is an absolute value, so a
                                            // unit whose left lies behind this unit's right edge
                                            // can qualify too.
                                            if (this.player.hittable && BattleData.units[i].collidable && this.player.posX < BattleData.units[i].posX && this.game.isUnitInLayer(BattleData.units[i], BattleData.units[i].layer, this.player.layer) && (distance = Math.abs(this.player.right - BattleData.units[i].left)) >= this.player.minRange && distance <= this.player.maxRange) {
                                                candidates = Collision.append(i, candidates);
                                            }
                                        }
                                    }
                                }

                                if (candidates.length > 0) {
                                    // One bubble pass that swaps when left increases moves the
                                    // smallest left into the last slot, which is the only slot
                                    // read afterwards. For example, lefts 50, 20, 40 become 50,
                                    // 40, 20, so the unit with left 20 is attacked.
                                    for (byte i = 0; i < candidates.length - 1; ++i) {
                                        if (BattleData.units[candidates[i]].left < BattleData.units[candidates[i + 1]].left) {
                                            byte swap;
                                            swap = candidates[i];
                                            candidates[i] = candidates[i + 1];
                                            candidates[i + 1] = swap;
                                        }
                                    }

                                    // The strike gets the absolute X gap and the absolute gap
                                    // between the two posY values, each reduced by its own
                                    // hitOffset.
                                    this.player.startStrike((byte) 0, Math.abs(BattleData.units[candidates[candidates.length - 1]].posX - this.player.posX), Math.abs(BattleData.units[candidates[candidates.length - 1]].posY - BattleData.units[candidates[candidates.length - 1]].hitOffset - (this.player.posY - this.player.hitOffset)));
                                    return;
                                }

                                this.player.setState((byte) 0);
                                return;
                            // Category 2 on team 0 never acts; it idles every tick.
                            case 2:
                                this.player.setState((byte) 0);
                                return;
                            case 6:
                                // Apart from the cooldown idle, this branch never changes the
                                // unit's state. Phase 0 tries to cast, phase 2 turns back into
                                // phase 0 on the next tick, and any other phase does nothing.
                                switch (this.phase) {
                                    case 0:
                                        if (BattleScreen.skillCooldowns[0] > 0) {
                                            this.player.setState((byte) 0);
                                            return;
                                        }

                                        candidates = new byte[0];

                                        for (byte i = 0; i < BattleData.units.length; ++i) {
                                            // Only live units right of this one whose left edge is
                                            // below 171 count. With none found, nothing happens
                                            // this tick and the phase stays 0.
                                            if (BattleData.units[i] != null && BattleData.units[i].category != 5 && BattleData.units[i].active && BattleData.units[i].state != 9 && this.player.posX < BattleData.units[i].posX && BattleData.units[i].left < 171) {
                                                candidates = Collision.append(i, candidates);
                                            }
                                        }

                                        if (candidates.length > 0) {
                                            for (byte i = 0; i < candidates.length - 1; ++i) {
                                                if (BattleData.units[candidates[i]].left < BattleData.units[candidates[i + 1]].left) {
                                                    byte swap;
                                                    swap = candidates[i];
                                                    candidates[i] = candidates[i + 1];
                                                    candidates[i + 1] = swap;
                                                }
                                            }

                                            // grid row (32 px high, starting at y = 57) of the chosen unit
                                            byte row = 0;

                                            // A posY in (57 + 32r, 57 + 32(r + 1)] gives row r;
                                            // for example, posY 100 lies in (89, 121] and gives
                                            // row 1. A posY at or above 57, or beyond the last
                                            // grid row, leaves row 0. The expression r + 1 << 5 is
                                            // (r + 1) * 32, because + binds tighter than <<.
                                            for (byte r = 0; r < BattleScreen.blockGrid[0].length; ++r) {
                                                if (BattleData.units[candidates[candidates.length - 1]].posY > 57 + (r << 5) && BattleData.units[candidates[candidates.length - 1]].posY <= 57 + (r + 1 << 5)) {
                                                    row = r;
                                                    break;
                                                }
                                            }

                                            // With activeBuffs[0] at 0 and this unit's life at 500
                                            // or less, the screen moves on instead of casting, and
                                            // phase stays 0.
                                            if (this.game.activeBuffs[0] == 0 && this.player.life <= 500) {
                                                this.game.showNextScreen();
                                                return;
                                            }

                                            // The skill aims at column 0 of the target's row in
                                            // mode 0. Because phase 2 only resets to 0 on the next
                                            // tick, two casts are at least two ticks apart.
                                            BattleScreen.cursorCell[0] = 0;
                                            BattleScreen.cursorCell[1] = row;
                                            BattleScreen.mode = 0;
                                            this.game.startHeroSkill(BattleScreen.mode);
                                            this.phase = 2;
                                        }
                                        break;
                                    case 2:
                                        this.phase = 0;
                                        break;
                                }
                                return;
                            default:
                                this.player.setState((byte) 0);
                                return;
                        }
                    }

                    // Only units of teams other than 0 get here. Leaving this block by break, or
                    // by running off its end, lands on setState(1), so the unit walks on its
                    // current heading.
                    decision:
                    {
                        // Scripted stage: other units stay in state 0 until retreatStep becomes 2.
                        // Kind 6 keeps walking with heading 3 while retreatStep is nonzero.
                        if (BattleScreen.campaignStage == 0 && BattleScreen.campaignSub == 2) {
                            if (this.player.category == 6) {
                                if (BattleScreen.retreatStep != 0) {
                                    this.player.setState((byte) 1);
                                    this.player.heading = 3;
                                    // Past left 496 the kind 6 unit is removed, and retreatStep 2
                                    // releases the units held at the check below.
                                    if (this.player.left > 496) {
                                        this.player.life = 0;
                                        this.player.bonusLife = 0;
                                        this.player.active = false;
                                        this.player.state = 9;
                                        BattleScreen.retreatStep = 2;
                                    }

                                    return;
                                }
                                // With retreatStep still 0, the category 6 unit skips every other
                                // rule and walks on its current heading.
                                break decision;
                            }
                            if (BattleScreen.retreatStep != 2) {
                                this.player.setState((byte) 0);
                                return;
                            }
                        }

                        // A unit goes straight to walking when it is past the right band: a
                        // category 6 unit, or a charging kind 21 unit, whose right edge is beyond
                        // 496, or any unit whose left edge is 448 or more.
                        if ((this.player.category != 6 || this.player.right <= 496) && (this.player.kind != 21 || !this.player.charging || this.player.right <= 496) && this.player.left < 448) {
                            switch (this.player.category) {
                                case 0:
                                case 1:
                                    // Inside this branch left is already below 448, so the left
                                    // test always holds. A charging kind 21 unit therefore stops,
                                    // clears charging and starts vanishing at frame 0 instead of
                                    // attacking.
                                    if (this.player.kind == 21 && this.player.charging && this.player.left <= 448) {
                                        this.player.setState((byte) 0);
                                        this.player.active = true;
                                        this.player.appearing = false;
                                        this.player.vanishing = true;
                                        this.player.teleportFrame = 0;
                                        this.player.charging = false;
                                        return;
                                    }
                                    this.seekTarget();
                                    return;
                                case 3:
                                    // Category 3 seeks a target only once its left edge is at 400
                                    // or less and attacksLeft is positive; otherwise it walks.
                                    // Kind 28 breaks out to the final walk, so it never attacks in
                                    // this branch.
                                    if (this.player.kind != 28) {
                                        if (this.player.left <= 400) {
                                            if (this.player.attacksLeft > 0) {
                                                this.seekTarget();
                                                return;
                                            }

                                            this.player.setState((byte) 1);
                                            return;
                                        }

                                        this.player.setState((byte) 1);
                                        return;
                                    }
                                    break;
                                case 5:
                                    this.player.setState((byte) 1);
                                    return;
                                case 6:
                                    // The opening skill is checked only in phase 0, and only when
                                    // some foe stands to the left. With none, the unit walks on
                                    // its current heading and no action is rolled.
                                    if (this.phase == 0) {
                                        if ((candidates = this.findCandidates()).length <= 0) {
                                            this.player.setState((byte) 1);
                                            return;
                                        }

                                        // Saved so that a tick whose opening skill fires ends
                                        // right there, without also rolling a normal action.
                                        byte previousActionDone = this.actionDone;
                                        // the opening skill is used only once
                                        if (this.actionDone == 0) {
                                            switch (this.player.kind) {
                                                case 29:
                                                    // Integer division sets the threshold. For example,
                                                    // maxLife 900 gives 300, so the skill fires once
                                                    // life is 300 or less and cooldowns[0] has run out.
                                                    if (this.player.cooldowns[0] <= 0 && this.player.life <= this.player.maxLife / 3) {
                                                        this.player.startSkill((byte) 0);
                                                        this.actionDone = 1;
                                                        if (this.type == 1) {
                                                            this.actionWeights[this.type][0][0] = 30;
                                                            this.actionWeights[this.type][0][1] = 70;
                                                        }
                                                    }
                                                    break;
                                                case 30:
                                                    if (this.player.cooldowns[0] <= 0 && this.player.life <= this.player.maxLife / 3) {
                                                        this.player.startSkill((byte) 0);
                                                        this.actionDone = 1;
                                                        if (this.type == 1) {
                                                            this.actionWeights[this.type][0][0] = 30;
                                                            this.actionWeights[this.type][0][1] = 70;
                                                        }
                                                    }
                                                    break;
                                                case 31:
                                                    // Kind 31 waits for bonusLife to be used up instead
                                                    // of checking a life threshold.
                                                    if (this.player.cooldowns[0] <= 0 && this.player.bonusLife <= 0) {
                                                        this.player.startSkill((byte) 0);
                                                        this.actionDone = 1;
                                                        if (this.type == 1) {
                                                            this.actionWeights[this.type][0][0] = 30;
                                                            this.actionWeights[this.type][0][1] = 70;
                                                        }
                                                    }
                                                    break;
                                                case 32:
                                                    // Kind 32 also needs posX past 336, the same bound
                                                    // that its regular skill 0 uses further down.
                                                    if (this.player.cooldowns[0] <= 0 && this.player.life <= this.player.maxLife / 2 && this.player.posX > 336) {
                                                        this.player.startSkill((byte) 0);
                                                        this.actionDone = 1;
                                                        if (this.type == 1) {
                                                            this.actionWeights[this.type][0][0] = 30;
                                                            this.actionWeights[this.type][0][1] = 70;
                                                        }
                                                    }
                                                    break;
                                                case 33:
                                                    if (this.player.cooldowns[0] <= 0 && this.player.life <= this.player.maxLife / 3) {
                                                        this.player.startSkill((byte) 0);
                                                        // After the opening skill, row 0 becomes 30 for
                                                        // moving and 70 for acting; for type 0 on kind 33 it
                                                        // becomes 40 and 60.
                                                        if (this.type == 0) {
                                                            this.actionWeights[this.type][0][0] = 40;
                                                            this.actionWeights[this.type][0][1] = 60;
                                                        } else if (this.type == 1) {
                                                            this.actionWeights[this.type][0][0] = 30;
                                                            this.actionWeights[this.type][0][1] = 70;
                                                        }

                                                        this.actionDone = 1;
                                                    }
                                                    break;
                                            }
                                        }

                                        if (previousActionDone != this.actionDone) {
                                            return;
                                        }
                                    }

                                    switch (this.phase) {
                                        case 0: {
                                            // weighted roll: move (1) or act
                                            int roll = Collision.random(100);
                                            byte choice = 0;
                                            byte total = 0;

                                            // Running totals pick the first weight that the roll
                                            // stays under. With row 0 = {30, 70}, roll 12 stops at
                                            // total 30 and gives choice 1 (move), while roll 45
                                            // stops at total 100 and gives choice 2. Any choice
                                            // other than 1, including 0 when no total exceeds the
                                            // roll, goes on to the action roll.
                                            for (byte i = 0; i < this.actionWeights[this.type][0].length; ++i) {
                                                total += this.actionWeights[this.type][0][i];
                                                if (roll < total) {
                                                    choice = (byte) (i + 1);
                                                    break;
                                                }
                                            }

                                            if (choice == 1) {
                                                // weight/direction pairs
                                                roll = Collision.random(100);
                                                total = 0;

                                                // Row 1 holds (weight, heading) pairs, so its length
                                                // must be even or i + 1 runs past the end. A roll
                                                // that matches no pair leaves the unit in state 0.
                                                for (byte i = 0; i < this.actionWeights[this.type][1].length; i += 2) {
                                                    // Example: with row 1 = {50, 2, 50, 3}, roll 60
                                                    // passes the first total of 50 and walks with
                                                    // heading 3 at total 100.
                                                    total += this.actionWeights[this.type][1][i];
                                                    if (roll < total) {
                                                        this.player.setState((byte) 1);
                                                        this.player.heading = this.actionWeights[this.type][1][i + 1];
                                                        return;
                                                    }
                                                }

                                                this.player.setState((byte) 0);
                                                return;
                                            }

                                            roll = Collision.random(100);
                                            total = 0;

                                            // The index found in row 2 is the action. 0 starts the
                                            // approach plan, 1 uses skill 0, and each higher index
                                            // uses skill index - 1 on a random foe.
                                            for (byte action = 0; action < this.actionWeights[this.type][2].length; ++action) {
                                                total += this.actionWeights[this.type][2][action];
                                                if (roll < total) {
                                                    if (action == 0) {
                                                        // Action 0 ends in a strike, so it is only started
                                                        // once busyTimer has run out.
                                                        if (this.player.busyTimer > 0) {
                                                            this.player.setState((byte) 0);
                                                            return;
                                                        }

                                                        if ((candidates = this.findCandidates()).length > 0) {
                                                            // Swapping when right decreases leaves the foe with
                                                            // the largest right edge in the last slot. For
                                                            // example, rights 80, 120, 100 become 80, 100, 120.
                                                            for (byte i = 0; i < candidates.length - 1; ++i) {
                                                                if (BattleData.foes[candidates[i]].right > BattleData.foes[candidates[i + 1]].right) {
                                                                    byte swap;
                                                                    swap = candidates[i];
                                                                    candidates[i] = candidates[i + 1];
                                                                    candidates[i + 1] = swap;
                                                                }
                                                            }

                                                            this.startX = this.player.posX;
                                                            this.startY = this.player.posY;
                                                            // endX is the posX at which this unit's left edge
                                                            // meets the target's right edge. For example, target
                                                            // right 120, posX 200 and left 184 give 120 + 200 -
                                                            // 184 = 136.
                                                            this.endX = BattleData.foes[candidates[candidates.length - 1]].right + this.player.posX - this.player.left;
                                                            this.endY = BattleData.foes[candidates[candidates.length - 1]].posY;
                                                            // The unit idles this tick and starts moving in
                                                            // phase 1 on the next one; startX/startY were just
                                                            // recorded for the walk back in phase 3.
                                                            this.player.setState((byte) 0);
                                                            this.phase = 1;
                                                            return;
                                                        }

                                                        this.player.setState((byte) 1);
                                                        return;
                                                    }

                                                    if (action == 1) {
                                                        // Action 1 checks cooldowns[0] and starts skill 0.
                                                        // Kind 32 again needs posX past 336, and otherwise
                                                        // idles.
                                                        if (this.player.cooldowns[action - 1] <= 0) {
                                                            if (this.player.kind == 32) {
                                                                if (this.player.posX > 336) {
                                                                    this.player.startSkill((byte) (action - 1));
                                                                } else {
                                                                    this.player.setState((byte) 0);
                                                                }
                                                            } else {
                                                                this.player.startSkill((byte) (action - 1));
                                                            }
                                                        } else {
                                                            this.player.setState((byte) 0);
                                                        }
                                                        return;
                                                    }

                                                    // Actions 2 and up check cooldowns[action - 1] and
                                                    // start skill action - 1; for example, action 3 uses
                                                    // skill 2. Only live foes to the left count, leaving
                                                    // out kind 17 foes in state 1.
                                                    if (this.player.cooldowns[action - 1] <= 0) {
                                                        candidates = new byte[0];

                                                        for (byte i = 0; i < BattleData.foes.length; ++i) {
                                                            if (BattleData.foes[i] != null && BattleData.foes[i].active && BattleData.foes[i].state != 9 && BattleData.foes[i].posX < this.player.posX && (BattleData.foes[i].kind != 17 || BattleData.foes[i].state != 1)) {
                                                                candidates = Collision.append(i, candidates);
                                                            }
                                                        }

                                                        if (candidates.length > 0) {
                                                            // One candidate is chosen at random, and its
                                                            // position is stored in the static targetX/targetY
                                                            // before the skill starts.
                                                            byte pick = (byte) Collision.random(candidates.length);
                                                            targetX = BattleData.foes[candidates[pick]].posX;
                                                            targetY = BattleData.foes[candidates[pick]].posY;
                                                            this.player.startSkill((byte) (action - 1));
                                                            return;
                                                        }

                                                        this.player.setState((byte) 0);
                                                        return;
                                                    }

                                                    this.player.setState((byte) 0);
                                                    return;
                                                }
                                            }

                                            // Reached when the roll is not below any running total
                                            // of row 2.
                                            this.player.setState((byte) 0);
                                            return;
                                        }
                                        case 1: {
                                            // Phase 1 strikes the first foe in reach, in array
                                            // order, using the same reach test as seekTarget. A
                                            // foe in reach while busyTimer is still running is
                                            // passed over, and the scan goes on.
                                            boolean attacked = false;

                                            for (byte i = 0; i < BattleData.foes.length; ++i) {
                                                if (BattleData.foes[i] != null && BattleData.foes[i].active && BattleData.foes[i].state != 9 && this.player.hittable && BattleData.foes[i].collidable && this.player.posX > BattleData.foes[i].posX && BattleData.foes[i].posY - this.player.posY >= 0 && BattleData.foes[i].posY - this.player.posY < 32) {
                                                    int distance;
                                                    if ((distance = Math.abs(this.player.left - BattleData.foes[i].right)) >= this.player.minRange && distance <= this.player.maxRange) {
                                                        if (this.player.busyTimer <= 0) {
                                                            this.player.startStrike((byte) 0, 0, 0);
                                                            attacked = true;
                                                            break;
                                                        }
                                                    } else if (this.player.minRange == 0 && Collision.overlaps(this.player.left, this.player.top - this.player.hitOffset, this.player.right, this.player.bottom - this.player.hitOffset, BattleData.foes[i].left, BattleData.foes[i].top - BattleData.foes[i].hitOffset, BattleData.foes[i].right, BattleData.foes[i].bottom - BattleData.foes[i].hitOffset) && this.player.busyTimer <= 0) {
                                                        this.player.startStrike((byte) 0, 0, 0);
                                                        attacked = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (attacked) {
                                                this.phase = 2;
                                                return;
                                            }

                                            // Arriving exactly on the end point forces a strike
                                            // even with no foe in reach. A busy unit idles there
                                            // and tries again on the next tick.
                                            if (this.player.posX == this.endX && this.player.posY == this.endY) {
                                                if (this.player.busyTimer <= 0) {
                                                    this.player.startStrike((byte) 0, 0, 0);
                                                    this.phase = 2;
                                                } else {
                                                    this.player.setState((byte) 0);
                                                }

                                                return;
                                            }

                                            // Closes the Y gap before the X gap. heading 0 or 1 is
                                            // picked when posY is above or below the target, and 2
                                            // or 3 when posX is above or below it.
                                            if (this.player.posY > this.endY) {
                                                this.player.setState((byte) 1);
                                                this.player.heading = 0;
                                                return;
                                            }

                                            if (this.player.posY < this.endY) {
                                                this.player.setState((byte) 1);
                                                this.player.heading = 1;
                                                return;
                                            }

                                            if (this.player.posX > this.endX) {
                                                this.player.setState((byte) 1);
                                                this.player.heading = 2;
                                                return;
                                            }

                                            this.player.setState((byte) 1);
                                            this.player.heading = 3;
                                            return;
                                        }
                                        // Phase 2 only waits one tick after the strike before the
                                        // walk back starts.
                                        case 2:
                                            this.phase = 3;
                                            return;
                                        case 3:
                                            // Walks back to the start point, Y first. Reaching it
                                            // exactly returns the unit to phase 0 facing heading
                                            // 2.
                                            if (this.player.posX == this.startX && this.player.posY == this.startY) {
                                                this.player.setState((byte) 0);
                                                this.player.heading = 2;
                                                this.phase = 0;
                                            } else if (this.player.posY > this.startY) {
                                                this.player.setState((byte) 1);
                                                this.player.heading = 0;
                                            } else if (this.player.posY < this.startY) {
                                                this.player.setState((byte) 1);
                                                this.player.heading = 1;
                                            } else if (this.player.posX > this.startX) {
                                                // On the start row but right of startX, the walk
                                                // back ends here without closing the X gap, and the
                                                // plan restarts at phase 0.
                                                this.player.setState((byte) 0);
                                                this.player.heading = 2;
                                                this.phase = 0;
                                            } else {
                                                // Left of startX on the start row, it walks with
                                                // heading 3 until posX equals startX.
                                                this.player.setState((byte) 1);
                                                this.player.heading = 3;
                                            }
                                    }

                                    return;
                                default:
                                    this.player.setState((byte) 1);
                                    return;
                            }
                        }
                    }

                    // Shared end of the decision block for teams other than 0: walk on the current
                    // heading.
                    this.player.setState((byte) 1);
            }
        }

    }

    /**
     * Picks a foe within reach and starts an attack on it; with none in reach the unit switches to state 1.
     */
    private void seekTarget() {
        byte[] candidates = new byte[0];

        byte i;
        for (i = 0; i < BattleData.foes.length; ++i) {
            // A foe qualifies when it is live and collidable, left of this unit by posX, and has a
            // posY 0 to 31 greater than this unit's. It must also lie within minRange..maxRange of
            // this unit's left edge, or overlap its box when minRange is 0. Kind 27 never takes
            // kind 17 foes.
            if (BattleData.foes[i] != null && BattleData.foes[i].active && BattleData.foes[i].state != 9 && this.player.hittable && BattleData.foes[i].collidable && this.player.posX > BattleData.foes[i].posX && BattleData.foes[i].posY - this.player.posY >= 0 && BattleData.foes[i].posY - this.player.posY < 32) {
                int distance;
                if ((distance = Math.abs(this.player.left - BattleData.foes[i].right)) >= this.player.minRange && distance <= this.player.maxRange) {
                    if (this.player.kind != 27) {
                        candidates = Collision.append(i, candidates);
                    } else if (BattleData.foes[i].kind != 17) {
                        candidates = Collision.append(i, candidates);
                    }
                } else if (this.player.minRange == 0 && Collision.overlaps(this.player.left, this.player.top - this.player.hitOffset, this.player.right, this.player.bottom - this.player.hitOffset, BattleData.foes[i].left, BattleData.foes[i].top - BattleData.foes[i].hitOffset, BattleData.foes[i].right, BattleData.foes[i].bottom - BattleData.foes[i].hitOffset)) {
                    if (this.player.kind != 27) {
                        candidates = Collision.append(i, candidates);
                    } else if (BattleData.foes[i].kind != 17) {
                        candidates = Collision.append(i, candidates);
                    }
                }
            }
        }

        if (candidates.length > 0) {
            byte swap;
            // Kind 27 leaves the foe with the smallest right edge in the last slot; every other
            // kind leaves the largest right edge there. For example, rights 80, 120, 100 end with
            // 120 last for most kinds.
            if (this.player.kind == 27) {
                for (i = 0; i < candidates.length - 1; ++i) {
                    if (BattleData.foes[candidates[i]].right < BattleData.foes[candidates[i + 1]].right) {
                        swap = candidates[i];
                        candidates[i] = candidates[i + 1];
                        candidates[i + 1] = swap;
                    }
                }
            } else {
                for (i = 0; i < candidates.length - 1; ++i) {
                    if (BattleData.foes[candidates[i]].right > BattleData.foes[candidates[i + 1]].right) {
                        swap = candidates[i];
                        candidates[i] = candidates[i + 1];
                        candidates[i + 1] = swap;
                    }
                }
            }

            // Type 21 uses startLeap while cooldowns[0] is spent down to zero. Otherwise it
            // jumps only when busyTimer has run out.
            if (this.player.kind == 21) {
                if (this.player.cooldowns[0] <= 0) {
                    // Against a kind 10 foe the leap distance is 0; otherwise it is the X gap plus
                    // 16, so foe posX 100 and own posX 160 give 76. The second argument is 90 in
                    // both cases.
                    if (BattleData.foes[candidates[candidates.length - 1]].kind == 10) {
                        this.player.startLeap(0, 90);
                    } else {
                        this.player.startLeap(Math.abs(BattleData.foes[candidates[candidates.length - 1]].posX - this.player.posX) + 16, 90);
                    }
                } else if (this.player.busyTimer <= 0) {
                    this.player.startStrike((byte) 0, Math.abs(BattleData.foes[candidates[candidates.length - 1]].posX - this.player.posX), Math.abs(BattleData.foes[candidates[candidates.length - 1]].posY - BattleData.foes[candidates[candidates.length - 1]].hitOffset - (this.player.posY - this.player.hitOffset)));
                } else {
                    this.player.setState((byte) 0);
                }
            } else if (this.player.busyTimer > 0) {
                this.player.setState((byte) 0);
            } else {
                this.player.startStrike((byte) 0, Math.abs(BattleData.foes[candidates[candidates.length - 1]].posX - this.player.posX), Math.abs(BattleData.foes[candidates[candidates.length - 1]].posY - BattleData.foes[candidates[candidates.length - 1]].hitOffset - (this.player.posY - this.player.hitOffset)));
            }
        } else {
            this.player.setState((byte) 1);
        }
    }

    /**
     * Returns indexes of live, collidable foes left of this unit by posX, in BattleData.foes
     * order, with no Y or range limit. It is empty whenever this unit is not hittable.
     */
    private byte[] findCandidates() {
        byte[] candidates = new byte[0];

        for (byte i = 0; i < BattleData.foes.length; ++i) {
            if (BattleData.foes[i] != null && BattleData.foes[i].active && BattleData.foes[i].state != 9 && this.player.hittable && BattleData.foes[i].collidable && this.player.posX > BattleData.foes[i].posX) {
                candidates = Collision.append(i, candidates);
            }
        }

        return candidates;
    }

    /**
     * Leaves player and game null, so only the static helpers work on such an instance.
     */
    public AiController() {
    }

    /**
     * Sum of per-char widths; an empty string gives 0.
     */
    public static int measureWidth(String text, Font font) {
        int width = 0;

        for (int i = 0; i < text.length(); ++i) {
            // Each char's width is looked up separately and summed; a null text or font throws
            // NullPointerException.
            width += font.charWidth(text.charAt(i));
        }

        return width;
    }

    /**
     * Draws text at x 5 one line at a time, breaking at '\n' or before the char that would pass
     * maxWidth, and returns {y, hiddenLines}. Lines before firstLine are skipped without moving y,
     * and each drawn line moves y down by font height plus 5. The returned y is where the final
     * line was drawn or would have been, because that line does not advance it.
     */
    public static int[] drawWrappedText(Graphics graphics, String text, Font font, int maxWidth, int maxY, int firstLine, int top, int y, int anchor) {
        int line = 0;
        int hiddenLines = 0;

        while (true) {
            // length of the next line including its line break; 0 when the rest fits on one line
            int width = 0;
            int index = 0;
            int breakAt;
            while (true) {
                if (index >= text.length()) {
                    breakAt = 0;
                    break;
                }
                char ch;
                if ((ch = text.charAt(index)) == '\n') {
                    breakAt = index + 1;
                    break;
                }
                // Breaks before the char that would overflow, with no word boundaries. For
                // example, with maxWidth 20 and 6 px characters the sums go 6, 12, 18, 24, so the
                // line holds 3 characters.
                if ((width += font.charWidth(ch)) > maxWidth) {
                    breakAt = index;
                    break;
                }
                ++index;
            }

            // A first char wider than maxWidth also gives breakAt 0, so the whole remainder
            // is the last line, drawn and counted like the others. Empty text is one empty line.
            if (breakAt == 0) {
                // The final line is drawn with anchor 0, which MIDP treats as TOP | LEFT.
                if (line >= firstLine && y < maxY) {
                    graphics.drawString(text, 5, y, 0);
                }
                if (y >= maxY) {
                    ++hiddenLines;
                }
                return new int[]{y, hiddenLines};
            }

            String lineText;
            // A newline break drops the '\n' from the drawn text, and an overflow break keeps
            // every char before the one that overflowed. A '\n' as the first char gives an empty
            // line.
            if (text.charAt(breakAt - 1) == '\n') {
                lineText = text.substring(0, breakAt - 1);
            } else {
                lineText = text.substring(0, breakAt);
            }

            // y advances only for lines that are drawn. Once y reaches maxY, nothing more is drawn
            // and y stops changing.
            if (line >= firstLine && y < maxY) {
                graphics.drawString(lineText, 5, y, 0);
                y = y + font.getHeight() + 5;
            }

            // Counts every line handled while y is at or past maxY, including the line whose
            // drawing pushed y there. For example, with maxY 100, y 90 and font height 12, the
            // line at 90 is drawn, y becomes 107 and the count becomes 1.
            if (y >= maxY) {
                ++hiddenLines;
            }

            ++line;
            // The text after the break is wrapped on the next pass; the loop ends only through the
            // breakAt 0 return. A trailing '\n' leaves an empty remainder, which is then handled
            // as one empty final line.
            text = text.substring(breakAt, text.length());
        }
    }
}
