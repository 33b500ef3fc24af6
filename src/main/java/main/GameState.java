package main;

import unnamed.Buffer;
import unnamed.Collision;
import unnamed.Keys;
import unnamed.Viewport;

public final class GameState {
  protected GameView display;
  protected Viewport canvas;
  protected Buffer buffer = new Buffer();
  protected byte state;
  protected byte actionDelay;
  public static byte mode2;
  private byte pendingSoundId;
  protected BattleData activeSlot;
  private boolean active;
  private byte[] bitBuffer;
  protected byte[] extraBytes;
  protected byte selectedIndex = -1;
  protected boolean canMove;
  protected boolean canJump;
  private boolean dirty;
  protected static boolean enabled;
  protected byte[] enemyStatus = new byte[bandRanges.length];
  protected byte[] cellMarks = new byte[29];
  protected byte[] cellTypes = new byte[17];
  protected static byte[] armorIds = new byte[4];
  protected static byte flagA = -1;
  protected static byte armorCode = -1;
  protected static byte flagC = -1;
  protected byte[] cellHighlights = new byte[cellTypes.length];
  protected byte[] bLevels = new byte[GameState.armorIds.length];
  protected byte[] cLevels = new byte[GameState.coinCounts.length];
  protected int countdownMax = 20;
  protected byte hitPoints;
  private int cameraX;
  protected int cameraY;
  protected byte colIndex;
  protected byte cellOffsetX;
  protected byte cellOffsetY;
  protected byte focus;
  byte[] fixedIndices = {8, 9, 10, 11};
  protected byte animStep;
  protected byte bodyState;
  protected byte bulletCount;
  protected byte bulletSpeed;
  protected byte blinkTimer2;
  protected byte armor;
  protected byte[][] cellFlags = new byte[6][3]; // 格子状态 1：可移入队列 2：已移入队列
  protected byte[][] deployGrid = new byte[4][2];
  protected byte[] leftCells = new byte[2];
  protected byte[] reserveCursor = new byte[2];
  protected byte dragState; // 0 网格区域 1 队列区域 2 退出确认 3 移动中 4 提示
  protected byte dropState; // 之前的状态 用来返回之前的区域
  protected int dragX;
  protected int dragY;
  private int destX;
  private int destY;
  private int moveStepsX;
  private int moveStepsY;
  private byte moveDirX;
  private byte moveDirY;
  private int moveSpeed = 3;
  protected byte[] dropTarget; // 0项：队列的列 1项：队列的行 2项：网格的序号
  protected byte[] countsA = new byte[2];
  protected byte[] countsB = new byte[2];
  protected byte counterD;
  int holdTimer2 = 0;
  private boolean animating2;
  private boolean dialogFlag;
  private byte dialogChoice = 0;
  protected byte lastAction = -1;
  protected byte anchorX;
  protected byte anchorY;
  protected byte blinkTimer;
  protected static byte skillIndex;
  private byte endFlag;
  byte cursorFlagB;
  public static byte nextState;
  protected byte[][] bonusGrid;
  protected int[][] cooldowns;
  protected int[][] frameLayouts;
  protected static int[] commandIds;
  protected static short[][] blockGrid = new short[9][5];
  protected static byte[] cursor = new byte[2];
  protected byte selectedSlot;
  protected static int elapsed2;
  protected static byte campaignStage;
  protected static byte campaignSub;
  protected static byte campaignFlag;
  protected int lastPlacedId;
  protected byte[][] activeBonus;
  protected byte levelSpeed;
  protected boolean bonusGiven;
  protected byte hitCount;
  protected byte[] activeBuffs = new byte[7];


  /**
   * Three presses move hitPoints from 0 to 3. The first press records the display timer, and the
   * third ends the display.
   */
  private void advanceTutorial() {
    if (this.hitPoints == 0) {
      if (Keys.pressed(262176)) {
        this.hitPoints = 1;
        this.cameraY = this.display.timer;
        this.cameraX = 0;
      }
    } else if (this.hitPoints == 1) {
      if (Keys.pressed(262176))
        this.hitPoints = 2;
    } else if ((this.hitPoints == 2) && Keys.pressed(262176)) {
      this.hitPoints = 3;
      this.display.done = true;
      this.display.endCounter = 0;
    }
  }

  private void checkEnemiesAlive() {
    // This stays false when enemyStatus is null or empty. It becomes true as soon as any entry is
    // not 2.
    this.active = false;
    if (this.enemyStatus != null)
      for (byte b = 0; b < this.enemyStatus.length; b++)
        if (this.enemyStatus[b] != 2) {
          this.active = true;
          return;
        }
  }

  /**
   * Only one thing is handled per call, in this order: dirty, then unit unlocks, then equipment,
   * then the enemy warning. Each buffer is set to null after its message, so every message is
   * shown once.
   */
  private void handleEvents() {
    if (this.dirty) {
      this.focus = 2;
      return;
    }
    if ((this.bitBuffer != null) && (this.bitBuffer.length > 0))
    {
      // Only the first code is checked. If it passes, every unit in the list is marked as 2,
      // recruited.
      if (containsCode(this.bitBuffer[0]))
        for (byte b = 0; b < this.bitBuffer.length; b++)
          this.cellTypes[this.bitBuffer[b]] = 2;
      String names = "";
      for (byte b = 0; b < this.bitBuffer.length; b++) {
        names =
          new StringBuffer().append(names).append("&").append(GameView.unitNames[this.bitBuffer[b]][0]).toString();
        // The separator goes between names and never after the last one.
        if (b != this.bitBuffer.length - 1) {
          names = new StringBuffer().append(names).append("#、").toString();
        }
      }
      // The message is picked from the state of the first listed unit only.
      String message = (this.cellTypes[this.bitBuffer[0]] == 2) ?
        new StringBuffer().append(names).append("#已招募，快去&征兵处#查看。").toString() :
        new StringBuffer().append(names).append("#开启，快去&征兵处#招募。").toString();
      GameView.showMessages(new String[][] { { String.valueOf(17), message } }, false);
      this.bitBuffer = null;
      this.focus = 1;
      return;
    }
    if ((this.extraBytes != null) && (this.extraBytes.length > 0)) {
      String str = "";
      switch (this.extraBytes[0]) {
        case 0:
          // The level only goes up. The flags start at -1, so any level from 0 counts as new. When
          // it is not higher, the message is still shown, without the equipped suffix.
          if (flagA < this.extraBytes[1]) {
            flagA = this.extraBytes[1];
            str = "#已装备";
          }
          break;
        case 1:
          if (armorCode < this.extraBytes[1]) {
            armorCode = this.extraBytes[1];
            str = "#已装备";
          }
          break;
        case 2:
          if (flagC < this.extraBytes[1]) {
            flagC = this.extraBytes[1];
            str = "#已装备";
          }
          break;
      }

      GameView.showMessages(
        new String[][] { {
          String.valueOf(17), new StringBuffer().append("获得新装备&").append(this.display.equipmentNames[this.extraBytes[0]][this.extraBytes[1]][0]).append(str).toString()
        }
        }, false);
      this.extraBytes = null;
      this.focus = 1;
      return;
    }
    // The warning appears only while the unit is neither moving nor jumping. active is cleared so
    // it shows once until checkEnemiesAlive sets it again.
    if ((this.active) && (!this.canMove) && (!this.canJump) && (this.cellMarks[0] != 2)) {
      GameView.showMessages(new String[][] { { String.valueOf(17), "敌兵来犯，在&大营出口#，按&5#键出城迎战。" }, { String.valueOf(17), "在出战前，可以移动&2#、&4#、&6#、&8#键来控制箭头在军营里面探索一下。" } }, false);

      this.active = false;
      this.focus = 1;
      return;
    }

    this.focus = 0;
  }

  private void handleUiInput() {
    switch (this.dragState)
    {
      case 0:
        if (Keys.pressed(4100)) {
          // This may drop to -1 for one moment. It is clamped to 0 below, and the cursor moves up
          // into the queue.
          this.leftCells[1] = ((byte)(this.leftCells[1] - 1));
          if (this.leftCells[1] < 0) {
            this.leftCells[1] = 0;
            this.dragState = 1;
            // Grid columns 0 to 2 all go to queue column 0, and columns 3 to 5 go to column minus
            // 2. Line 298 adds 2 on the way back. So grid column 4 goes to queue column 2 and back
            // to 4, but grid column 0 goes to queue column 0 and comes back as column 2.
            if (this.leftCells[0] < 3) this.reserveCursor[0] = 0; else
              this.reserveCursor[0] = ((byte)(this.leftCells[0] - 2));
            // When entering the queue from the grid, the cursor lands on the bottom queue row.
            this.reserveCursor[1] = ((byte)(this.deployGrid[this.reserveCursor[0]].length - 1));
          }
          this.display.repeatDelay = this.display.repeatDelayMax;
        } else if (Keys.pressed(8448)) {
          if (this.leftCells[1] < this.cellFlags[this.leftCells[0]].length - 1) {
            this.leftCells[1] = ((byte)(this.leftCells[1] + 1));
            this.display.repeatDelay = this.display.repeatDelayMax;
          }
        } else if (Keys.pressed(16400)) {
          if (this.leftCells[0] > 0) {
            this.leftCells[0] = ((byte)(this.leftCells[0] - 1));
            this.display.repeatDelay = this.display.repeatDelayMax;
          }
        } else if (Keys.pressed(32832)) {
          if (this.leftCells[0] < this.cellFlags.length - 1) {
            this.leftCells[0] = ((byte)(this.leftCells[0] + 1));
            this.display.repeatDelay = this.display.repeatDelayMax;
          }
        } else if (Keys.pressed(262176))
        {
          // 找出队列中第一个空位
          byte[] freeSlot = null;
          // The row loop is on the outside, so the first free queue slot is found left to right
          // along row 0 before row 1 is checked. A negative entry means the slot is empty.
          search:for (byte row = 0; row < this.deployGrid[0].length; row = (byte)(row + 1))
            for (byte col = 0; col < this.deployGrid.length; col = (byte)(col + 1)) {
              if (this.deployGrid[col][row] < 0) {
                freeSlot = new byte[2];
                freeSlot[0] = col;
                freeSlot[1] = row;
                break search;
              }
            }
          // The full-queue check comes before the movability check, so a full queue opens the
          // prompt even when the selected cell could not be moved.
          if (freeSlot == null) {
            this.dropState = this.dragState;
            this.dragState = 2;
            updateFallback();
            return;
          }
          if (this.cellFlags[this.leftCells[0]][this.leftCells[1]] != 1) {
            return;
          }

          this.dropTarget = new byte[3];
          this.dropTarget[0] = freeSlot[0];
          this.dropTarget[1] = freeSlot[1];
          // Grid cells are numbered row by row, with the row width taken from cellFlags.length
          // (6). For example, column 4, row 2 gives 2*6+4 = 16. Lines 319-320 turn the number back
          // into a column and a row.
          this.dropTarget[2] = ((byte)(this.leftCells[1] * this.cellFlags.length + this.leftCells[0]));
          // Each cell is 32 pixels wide and 33 pixels tall, plus the gap set on the display.
          this.dragX = (this.display.gridLeft + (32 + this.display.gridGapX) * this.leftCells[0]);
          this.dragY = (this.display.gridTop + (33 + this.display.gridGapY) * this.leftCells[1]);
          this.destX = (this.display.queueLeft + (32 + this.display.queueGapX) * this.dropTarget[0]);
          this.destY = (this.display.queueTop + (33 + this.display.queueGapY) * this.dropTarget[1]);
          // Adding 1 gives at least one step even when the distance is zero or shorter than
          // moveSpeed. For example, a distance of 70 at speed 3 gives 70/3+1 = 24 steps.
          this.moveStepsX = ((Math.abs(this.dragX - this.destX) / this.moveSpeed + 1));
          this.moveStepsY = ((Math.abs(this.dragY - this.destY) / this.moveSpeed + 1));

          computeMoveDirection();
          // The grid cell is marked as moved into the queue before the animation starts. dropState
          // keeps the area to go back to.
          this.cellFlags[this.leftCells[0]][this.leftCells[1]] = 2;
          this.dropState = this.dragState;
          this.dragState = 3;
        } else {
          if (Keys.pressed(65536)) {
            this.dropState = this.dragState;
            this.dragState = 2;
            updateFallback();
          } else if (Keys.pressed(2048))
          {
            this.counterD = 0;
            this.countsA[0] = 0;
            this.countsA[1] = 0;
            this.countsB[0] = 0;
            this.countsB[1] = 0;
            this.holdTimer2 = this.display.repeatDelayMax;
            setState((byte)18);
          }
          else if (Keys.pressed(131072))
          {
            setState((byte)16);
          }
        }
        break;
      case 1:
        if (Keys.pressed(4100)) {
          if (this.reserveCursor[1] > 0) {
            this.reserveCursor[1] = ((byte)(this.reserveCursor[1] - 1));
            this.display.repeatDelay = this.display.repeatDelayMax;
          }
        } else if (Keys.pressed(8448))
        {
          this.reserveCursor[1] = ((byte)(this.reserveCursor[1] + 1));
          // Moving down past the last queue row moves the cursor back to the top row of the grid.
          if (this.reserveCursor[1] >= this.deployGrid[this.reserveCursor[0]].length) {
            this.reserveCursor[1] = ((byte)(this.deployGrid[this.reserveCursor[0]].length - 1));
            this.dragState = 0;
            this.leftCells[1] = 0;
            this.leftCells[0] = ((byte)(this.reserveCursor[0] + 2));
          }
          this.display.repeatDelay = this.display.repeatDelayMax;
        } else if (Keys.pressed(16400)) {
          if (this.reserveCursor[0] > 0) {
            this.reserveCursor[0] = ((byte)(this.reserveCursor[0] - 1));
            this.display.repeatDelay = this.display.repeatDelayMax;
          }
        } else if (Keys.pressed(32832)) {
          if (this.reserveCursor[0] < this.deployGrid.length - 1) {
            this.reserveCursor[0] = ((byte)(this.reserveCursor[0] + 1));
            this.display.repeatDelay = this.display.repeatDelayMax;
          }
        } else if (Keys.pressed(262176))
        {
          // Choosing an empty queue slot does nothing.
          if (this.deployGrid[this.reserveCursor[0]][this.reserveCursor[1]] < 0) {
            return;
          }

          this.dropTarget = new byte[3];
          this.dropTarget[2] = this.deployGrid[this.reserveCursor[0]][this.reserveCursor[1]];
          // This reverses the numbering from line 252. For example, 16/6 gives row 2, and 16 - 2*6
          // gives column 4.
          this.dropTarget[1] = ((byte)(this.dropTarget[2] / this.cellFlags.length));
          this.dropTarget[0] = ((byte)(this.dropTarget[2] - this.dropTarget[1] * this.cellFlags.length));
          this.dragX = (this.display.queueLeft + (32 + this.display.queueGapX) * this.reserveCursor[0]);
          this.dragY = (this.display.queueTop + (33 + this.display.queueGapY) * this.reserveCursor[1]);
          this.destX = (this.display.gridLeft + (32 + this.display.gridGapX) * this.dropTarget[0]);
          this.destY = (this.display.gridTop + (33 + this.display.gridGapY) * this.dropTarget[1]);
          this.moveStepsX = ((Math.abs(this.dragX - this.destX) / this.moveSpeed + 1));
          this.moveStepsY = ((Math.abs(this.dragY - this.destY) / this.moveSpeed + 1));

          computeMoveDirection();
          // The queue slot is emptied before the unit starts moving back to the grid.
          this.deployGrid[this.reserveCursor[0]][this.reserveCursor[1]] = -1;
          this.dropState = this.dragState;
          this.dragState = 3;
        } else if (Keys.pressed(65536)) {
          this.dropState = this.dragState;
          this.dragState = 2;
          updateFallback();
        } else if (Keys.pressed(2048))
        {
          this.counterD = 0;
          this.countsA[0] = 0;
          this.countsA[1] = 0;
          this.countsB[0] = 0;
          this.countsB[1] = 0;
          this.holdTimer2 = this.display.repeatDelayMax;
          setState((byte)18);
        }
        else if (Keys.pressed(131072))
        {
          setState((byte)16);
        }
        break;
      case 2:
        // 327712 is 262176 with the 65536 bit added.
        if (Keys.pressed(327712)) {
          this.endFlag = 2;
          setState((byte)3);
        } else if (Keys.pressed(131072))
        {
          this.dragState = this.dropState;
        }
        break;
      case 4:
        if (Keys.pressed(262176)) {
          GameView.nextMessage();
          // The tip state is left only after the last message has been shown completely.
          if ((!GameView.paging) && (GameView.messageIndex == GameView.messages.length - 1)) {
            this.dragState = 0;
          }
        }
        break;
      default:
        break;
    }
  }

  // 根据当前坐标和目标坐标，决定初始的移动方向
  private void computeMoveDirection() {
    // A direction is 1 only when the target is further along. It is 0 when the target is behind or
    // at the same place.
    if (this.dragX < this.destX) {
      this.moveDirX = 1;
    } else {
      this.moveDirX = 0;
    }
    if (this.dragY < this.destY) {
      this.moveDirY = 1;
    } else {
      this.moveDirY = 0;
    }
  }

  private void startDialog(boolean flag)
  {
    this.animating2 = true;
    this.dialogFlag = flag;
    this.dialogChoice = 0;
  }


  private void handleBattleInput() {
    moveCursor();
    if (Keys.pressed(262176))
    {
      // A negative block cell means the cell is empty.
      if (blockGrid[cursor[0]][cursor[1]] < 0) {
        this.blinkTimer = 0;
        nextState = 2;
        return;
      }
      if (campaignStage != 0) {
        nextState = 4;
        return;
      }
    } else if (Keys.pressed(2048))
    {
      if ((!BattleData.isReady()) || (commandIds[0] > 0))
        return;
      if ((campaignStage == 0) && (campaignSub == 2)) {
        if (this.hitCount > 0) {
          nextState = 5;
          skillIndex = 0;
          fitCursorToBounds();
        } else {
          return;
        }
        // The tutorial text is shown only the first time, with hitCount exactly 1. returnState
        // keeps state 5 so the flow can continue after the message.
        if ((!this.bonusGiven) && (this.hitCount == 1)) {
          this.hitCount = 0;
          this.bonusGiven = true;
          GameView.returnState = nextState;
          nextState = 10;
          GameView.startTime = this.canvas.time;
          GameView.showMessages(GameView.tutorialTexts[2][1], false);
          return;
        }
      } else {
        nextState = 5;
        skillIndex = 0;
        fitCursorToBounds();
      }
    } else if (Keys.pressed(128)) {
      // A negative skill1 means the slot has no skill. elapsed2 must also reach the bonus base for
      // slot 1.
      if ((!BattleData.isReady()) || (commandIds[1] > 0) || (BattleData.player.skill1 < 0) ||
        (elapsed2 < getBonusBase((byte)1))) return;
      nextState = 5;
      skillIndex = 1;
      fitCursorToBounds();
      if ((campaignStage == 0) && (campaignSub == 3))
      {
        if (!this.bonusGiven)
          if (this.hitCount == 2) {
            this.bonusGiven = true;
            GameView.returnState = nextState;
            nextState = 10;
            GameView.startTime = this.canvas.time;
            GameView.showMessages(GameView.tutorialTexts[3][2], false);
          }
      }
    }
    else if (Keys.pressed(512)) {
      if ((BattleData.isReady()) && (commandIds[2] <= 0) && (BattleData.player.skill2 >= 0) &&
        (elapsed2 >= getBonusBase((byte)2))) {
        nextState = 5;
        skillIndex = 2;
        fitCursorToBounds();
      }
      if ((campaignStage == 0) && (campaignSub == 5)) {
        if (!this.bonusGiven)
          if (this.hitCount == 1) {
            this.bonusGiven = true;
            GameView.returnState = nextState;
            nextState = 10;
            GameView.startTime = this.canvas.time;
            GameView.showMessages(GameView.tutorialTexts[5][1], false);
          }
      }
    }
    else if (Keys.pressed(65536))
    {
      this.actionDelay = 10;
      this.bulletCount = 0;
      setState((byte)11);
    } else if (Keys.pressed(131072)) {
      this.actionDelay = 10;
      this.bodyState = 0;
      setState((byte)14);
    }
  }

  private void handleGridCursor() {
    if (this.blinkTimer == 0) {
      if (Keys.pressed(4100)) {
        if (this.anchorY > 0) {
          this.anchorY = ((byte)(this.anchorY - 1));
        } else {
          // At the top, up wraps to the lowest non-negative entry in the column. If there is none,
          // the cursor stays.
          for (byte b9 = (byte)(this.bonusGrid[this.anchorX].length - 1); b9 > this.anchorY; b9 = (byte)(b9 - 1))
            if (this.bonusGrid[this.anchorX][b9] >= 0) {
              this.anchorY = b9;
              break;
            }
        }
      }
      else if (Keys.pressed(8448)) {
        // Down only moves onto an occupied entry. Otherwise it wraps to row 0. Left and right
        // below follow the same rules.
        if ((this.anchorY < this.bonusGrid[this.anchorX].length - 1) && (this.bonusGrid[this.anchorX][(this.anchorY + 1)] >= 0)) {
          this.anchorY = ((byte)(this.anchorY + 1));
        }
        else {
          this.anchorY = 0; }
      }
      else if (Keys.pressed(16400)) {
        if (this.anchorX > 0) {
          this.anchorX = ((byte)(this.anchorX - 1));
        } else {
          for (byte b10 = (byte)(this.bonusGrid.length - 1); b10 > this.anchorX; b10 = (byte)(b10 - 1))
            if (this.bonusGrid[b10][this.anchorY] >= 0) {
              this.anchorX = b10;
              break;
            }
        }
      }
      else if (Keys.pressed(32832)) {
        if ((this.anchorX < this.bonusGrid.length - 1) && (this.bonusGrid[(this.anchorX + 1)][this.anchorY] >= 0)) {
          this.anchorX = ((byte)(this.anchorX + 1));
        }
        else {
          this.anchorX = 0; }
      }
      else if (Keys.pressed(327712)) {
        if (this.bonusGrid[this.anchorX][this.anchorY] >= 0) {
          // A set lastAction limits the choice to that one unit id. Each reason for refusal gets
          // its own blinkTimer value: 3 for a wrong unit, 1 for a cooldown, 2 for not enough
          // elapsed2.
          if ((this.lastAction >= 0) && (this.lastAction != this.bonusGrid[this.anchorX][this.anchorY])) {
            this.blinkTimer = 3;
            this.pendingSoundId = 0;
          } else if (this.cooldowns[this.anchorX][this.anchorY] > 0) {
            this.blinkTimer = 1;
            this.pendingSoundId = 0;
          } else if (elapsed2 >= getUnitDefense(this.bonusGrid[this.anchorX][this.anchorY])) {
            this.selectedSlot = this.bonusGrid[this.anchorX][this.anchorY];
            nextState = 3;
          } else {
            this.blinkTimer = 2;
            this.pendingSoundId = 0;
          }
        }
      } else if (Keys.pressed(131072)) {
        this.selectedSlot = -1;
        this.anchorX = (this.anchorY = 0);
        nextState = 1;
      }
    }
    else if (this.blinkTimer == 1) {
      // In the blink states pendingSoundId counts frames. Any key closes the blink after 5 frames,
      // and it closes by itself after 20.
      if ((this.pendingSoundId > 5) &&
        (Keys.pressed(-1))) {
        this.blinkTimer = 0;
        this.pendingSoundId = 0;
        if (this.activeBuffs[0] == 0) {
          this.selectedSlot = -1;
          this.anchorX = (this.anchorY = 0);
          nextState = 1;
        }
      }
      // This is checked again so the counter does not move on in the same frame that a key press
      // closed the blink.
      if (this.blinkTimer != 0) {
        if (this.pendingSoundId < 20) this.pendingSoundId = ((byte)(this.pendingSoundId + 1));
        else {
          this.pendingSoundId = 0;
          this.blinkTimer = 0;
          if (this.activeBuffs[0] == 0) {
            this.selectedSlot = -1;
            this.anchorX = (this.anchorY = 0);
            nextState = 1;
          }
        }
      }
    } else if (this.blinkTimer == 2) {
      if ((this.pendingSoundId > 5) &&
        (Keys.pressed(-1))) {
        this.blinkTimer = 0;
        this.pendingSoundId = 0;
        if (this.activeBuffs[0] == 0) {
          this.selectedSlot = -1;
          this.anchorX = (this.anchorY = 0);
          nextState = 1;
        }
      }
      if (this.blinkTimer != 0) {
        if (this.pendingSoundId < 20) this.pendingSoundId = ((byte)(this.pendingSoundId + 1));
        else {
          this.pendingSoundId = 0;
          this.blinkTimer = 0;
          if (this.activeBuffs[0] == 0) {
            this.selectedSlot = -1;
            this.anchorX = (this.anchorY = 0);
            nextState = 1;
          }
        }
      }
    } else if (this.blinkTimer == 3) {
      // Unlike states 1 and 2, a wrong-unit blink keeps the grid selection open.
      if ((this.pendingSoundId > 5) &&
        (Keys.pressed(-1))) {
        this.blinkTimer = 0;
        this.pendingSoundId = 0;
      }
      if (this.blinkTimer != 0) {
        if (this.pendingSoundId < 20) this.pendingSoundId = ((byte)(this.pendingSoundId + 1));
        else {
          this.pendingSoundId = 0;
          this.blinkTimer = 0;
        }
      }
    }
  }

  private void handlePlacement() {
    moveCursor();
    if (Keys.pressed(327712))
    {
      // A unit covers getUnitType columns starting at cursor[0], and they must fit inside the 9
      // columns. For example, type 2 at column 8 needs 10 and is refused, while type 2 at column 7
      // fits.
      if (cursor[0] + getUnitType(this.selectedSlot) <= blockGrid.length) {
        boolean bool = true;
        for (byte b13 = 0; b13 < getUnitType(this.selectedSlot); b13 = (byte)(b13 + 1)) {
          // Every covered cell must be empty, meaning negative.
          if (blockGrid[(cursor[0] + b13)][cursor[1]] >= 0) {
            bool = false;
            break;
          }
        }

        if (bool) {
          if (this.activeBonus != null) {
            for (byte b14 = 0; b14 < this.activeBonus.length; b14 = (byte)(b14 + 1)) {
              // Entries are id, column, row. If the spot is reserved for a different unit, a
              // conflict message is shown and the flow goes back to state 2.
              if ((this.activeBonus[b14].length > 0) && (this.activeBonus[b14][0] >= 0) &&
                (cursor[0] == this.activeBonus[b14][1]) && (cursor[1] == this.activeBonus[b14][2]) &&
                (this.activeBonus[b14][0] != this.selectedSlot)) {
                GameView.returnState = 2;
                nextState = 10;
                GameView.startTime = this.canvas.time;
                GameView.showMessages(
                  GameView.conflictMessage(this.activeBonus[b14][0], this.selectedSlot),
                  false);
                bool = false;
                break;
              }
            }

          }

          if (bool) {
            if ((campaignStage == 0) && (campaignSub == 0) && (campaignFlag == 0) &&
              (this.activeBonus != null)) {
              for (byte b15 = 0; b15 < this.activeBonus.length; b15 = (byte)(b15 + 1)) {
                if ((this.activeBonus[b15].length > 0) && (this.activeBonus[b15][0] >= 0) &&
                  (cursor[0] == this.activeBonus[b15][1]) && (cursor[1] == this.activeBonus[b15][2]) &&
                  (this.activeBonus[b15][0] == this.selectedSlot)) {
                  // The reserved row becomes levelSpeed, except when the row is 2.
                  if (this.activeBonus[b15][2] != 2) {
                    this.levelSpeed = this.activeBonus[b15][2];
                    this.activeSlot.addFlag(512);
                    this.lastPlacedId = 0;
                  }
                  break;
                }
              }
            }

            // The x position is the middle of the covered span. For example, column 3 with type 2
            // gives 144+96+32 = 272. The y position is the edge one row below, so row 0 gives 89.
            this.activeSlot.placeUnit(this.selectedSlot,
              144 + cursor[0] * 32 + getUnitType(this.selectedSlot) * 16,
              57 + (cursor[1] + 1) * 32,
              cursor[0], cursor[1]);
            this.activeSlot.spawnEffect(144 + cursor[0] * 32 + getUnitType(this.selectedSlot) * 16, 57 + (cursor[1] + 1) * 32);
            // The cost is the same value that line 528 compared against elapsed2.
            elapsed2 -= getUnitDefense(this.selectedSlot);
            byte slot = this.selectedSlot;
            // 重置所用兵种的冷却
            for (byte i = 0; i < bonusGrid.length; i = (byte)(i + 1)) {
              for (byte j = 0; j < bonusGrid[i].length; j = (byte)(j + 1)) {
                if (slot != this.bonusGrid[i][j]) continue;
                this.cooldowns[i][j] = getUnitPower(this.selectedSlot);
                this.frameLayouts[i][j] = -2;
                break;
              }
            }
            nextState = 1;
          }
        }
      }
    }
    else if (Keys.pressed(131072)) nextState = 2;
  }

  private static boolean isCavalryUnit(GameCharacter unit) {
    return (unit.team == 1) && (unit.kind == 6);
  }


  protected final boolean canUnitReachTile(GameCharacter unit, byte tile, byte target)
  {
    byte[] tiles = { tile };
    // Cavalry also counts the tile one below as reachable, but only when tile is above 0. For
    // example, tile 3 reaches target 2.
    if ((isCavalryUnit(unit)) && (tile > 0)) {
      byte b = (byte)(tile - 1);
      tiles = Collision.append(b, tiles);
    }
    for (byte b1 = 0; b1 < tiles.length; b1++)
      if (tiles[b1] == target)
        return true;
    return false;
  }


}
