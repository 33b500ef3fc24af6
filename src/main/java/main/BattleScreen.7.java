package main;

import unnamed.Buffer;
import unnamed.Collision;

public final class BattleScreen {
  
  protected GameView display;
  
  protected Buffer buffer = new Buffer();
  
  protected byte state;
  
  protected short timer;
  
  public static byte mode2;
  
  protected BattleData activeSlot;
  
  private byte[] bitBuffer;
  
  protected byte[] extraBytes;
  
  protected byte selectedIndex = -1;
  
  protected boolean canMove;
  
  protected boolean canJump;
  
  private boolean dirty;
  
  protected static boolean enabled;
  
  private byte bonusA;
  
  private byte bonusB;
  
  /**
   * Inclusive cell ranges covering 0 to 28 without gaps, matching the 29 entries of cellMarks.
   */
  protected final byte[][] bandRanges = { { 0, 7 }, { 8, 14 }, { 15, 22 }, { 23, 28 } };
  
  /**
   * One status byte per band.
   */
  protected byte[] enemyStatus = new byte[this.bandRanges.length];
  
  protected byte[] cellMarks = new byte[29];
  
  protected byte[] cellTypes = new byte[17];
  
  protected byte[] enemyData = new byte[24];
  
  protected static byte[] flagsA = new byte[4];
  
  protected static byte[] armorIds = new byte[4];
  
  protected static byte[] coinCounts = new byte[4];
  
  protected static byte flagA = -1;
  
  protected static byte armorCode = -1;
  
  protected static byte flagC = -1;
  
  /**
   * One highlight per cell type; reset resizes it from cellTypes.
   */
  protected byte[] cellHighlights = new byte[this.cellTypes.length];
  
  /**
   * Sized from the static arrays when the screen is built; reset sizes them again.
   */
  protected byte[] aLevels = new byte[flagsA.length];
  
  protected byte[] bLevels = new byte[armorIds.length];
  
  protected byte[] cLevels = new byte[coinCounts.length];
  
  protected int countdownMax = 20;
  
  protected byte comboCount;
  
  protected byte armor;
  
  protected byte[][] deployGrid = new byte[4][2];
  
  protected byte dragState;
  
  protected byte[][] gridA = new byte[3][3];
  
  protected byte[][] drawPile = new byte[3][2];
  
  protected byte[] countsA = new byte[2];
  
  protected byte[] countsB = new byte[2];
  
  protected byte counterD;
  
  private byte[][] groupedCodes;
  
  protected static byte campaignStage;
  
  protected static byte campaignSub;
  
  protected int[][][] candidateMoves;
  
  protected byte fallbackFlag;
  
  protected byte[] activeBuffs = new byte[7];
  
  private void loadRule(byte group, byte index) {
    // Picks one rule by group (0 to 3) and by index within that group; an index past the group's
    // length throws. Each rule is a list of entries. In each entry, row 0 holds four numbers that
    // buildTables never reads, and every later row is a run of value/code pairs, so {80, 18, 20,
    // 19} names codes 18 and 19.
    this.candidateMoves = (new int[][][][][] { { { { { 3, 1, 100, 50 }, { 100, 18 } }, { { 3, 3, 100, 20 }, { 100, 18 } } }, { { { 1, 1, 350, 10 }, { 100, 18 } }, { { 3, 3, 200, 10 }, { 100, 18 } }, { { 5, 5, 200, 20 }, { 100, 18 } } }, { { { 8, 8, 200, 50 }, { 100, 18 }, { 1, 30 } }, { { 8, 2, 150, 100 }, { 100, 18 } }, { { 9, 3, 100, 100 }, { 100, 18 }, { 9, 19 } } }, { { { 7, 7, 200, 150 }, { 100, 18 } }, { { 3, 1, 100, 100 }, { 100, 18 } }, { { 12, 3, 100, 100 }, { 80, 18, 20, 19 } } }, { { { 5, 1, 150, 150 }, { 100, 18 } }, { { 6, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 20, 5, 150, 50 }, { 20, 18, 80, 19 } }, { { 30, 6, 150, 50 }, { 30, 18, 40, 19, 30, 20 }, { 5, 34 } } }, { { { 15, 15, 100, 100 }, { 100, 18 } }, { { 2, 1, 200, 50 }, { 80, 18, 20, 19 } }, { { 6, 2, 100, 50 }, { 80, 18, 20, 19 } }, { { 9, 3, 100, 50 }, { 20, 18, 80, 19 } }, { { 20, 5, 100, 50 }, { 20, 18, 80, 19 } } }, { { { 4, 1, 200, 150 }, { 100, 18 } }, { { 4, 2, 200, 50 }, { 80, 18, 20, 19 } }, { { 9, 3, 100, 50 }, { 50, 18, 50, 19 } }, { { 20, 5, 100, 50 }, { 20, 18, 70, 19, 10, 20 } }, { { 40, 6, 100, 60 }, { 40, 18, 40, 19, 20, 20 }, { 20, 35, 30, 36 } } }, { { { 60, 60, 200, 50 }, { 5, 24, 30, 28, 5, 23, 60, 22 } }, { { 10, 2, 200, 200 }, { 80, 18, 20, 19 } }, { { 15, 3, 150, 100 }, { 60, 18, 40, 19 } }, { { 28, 4, 150, 100 }, { 40, 18, 40, 19, 20, 20 } }, { { 50, 15, 200, 100 }, { 45, 18, 35, 19, 15, 20, 5, 22 }, { 20, 30 } } } }, { { { { 10, 10, 50, 50 }, { 90, 18, 10, 20 } }, { { 15, 15, 60, 50 }, { 10, 19, 90, 21 } }, { { 30, 30, 60, 50 }, { 20, 19, 20, 20, 60, 21 } } }, { { { 5, 1, 300, 150 }, { 100, 18 } }, { { 10, 2, 200, 100 }, { 80, 18, 20, 19 } }, { { 15, 3, 200, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 4, 200, 50 }, { 30, 18, 40, 20, 10, 22, 20, 21 } }, { { 30, 7, 200, 50 }, { 20, 19, 20, 20, 40, 22, 20, 21 } }, { { 20, 10, 200, 50 }, { 100, 21 }, { 15, 40 } } }, { { { 5, 5, 300, 350 }, { 100, 28 } }, { { 6, 1, 200, 300 }, { 80, 18, 20, 19 } }, { { 15, 3, 200, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 4, 200, 50 }, { 30, 18, 20, 19, 40, 20, 20, 21 } }, { { 30, 7, 200, 50 }, { 20, 19, 20, 20, 40, 19, 20, 21 } }, { { 20, 10, 200, 50 }, { 80, 21, 20, 22 } } }, { { { 40, 40, 200, 50 }, { 60, 22, 20, 28, 20, 24 } }, { { 10, 2, 200, 300 }, { 80, 18, 20, 19 } }, { { 15, 3, 200, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 4, 200, 50 }, { 30, 18, 40, 20, 10, 19, 20, 21 } }, { { 25, 7, 200, 50 }, { 20, 19, 20, 20, 20, 22, 30, 21 } }, { { 60, 15, 250, 300 }, { 90, 21, 10, 22 }, { 10, 40, 30, 32 } } }, { { { 5, 1, 400, 350 }, { 100, 18 } }, { { 10, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 15, 3, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 5, 150, 50 }, { 45, 20, 30, 22, 5, 28, 20, 21 } }, { { 30, 7, 200, 50 }, { 45, 20, 30, 22, 5, 28, 20, 21 } }, { { 40, 10, 150, 50 }, { 30, 20, 60, 22, 10, 21 } } }, { { { 12, 3, 300, 350 }, { 100, 25 } }, { { 10, 2, 200, 250 }, { 80, 18, 20, 19 } }, { { 20, 3, 150, 50 }, { 30, 18, 40, 19, 30, 25 } }, { { 20, 5, 150, 50 }, { 30, 18, 50, 25, 20, 21 } }, { { 20, 8, 150, 50 }, { 20, 19, 70, 25, 20, 21 } }, { { 60, 10, 200, 50 }, { 50, 21, 50, 25 }, { 15, 41 } } }, { { { 5, 1, 400, 350 }, { 100, 18 } }, { { 10, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 20, 4, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 6, 150, 50 }, { 30, 20, 30, 22, 10, 28, 30, 21 } }, { { 30, 8, 150, 50 }, { 20, 20, 30, 22, 30, 21, 10, 28, 10, 25 } }, { { 60, 10, 150, 50 }, { 20, 20, 30, 22, 30, 21, 10, 28, 10, 25 }, { 1, 31 } } } }, { { { { 15, 5, 80, 50 }, { 30, 18, 30, 25, 40, 20 } }, { { 25, 5, 80, 50 }, { 30, 18, 40, 20, 30, 25 } }, { { 30, 5, 80, 50 }, { 50, 20, 10, 22, 30, 18 }, { 30, 40 } } }, { { { 12, 3, 400, 300 }, { 100, 27 } }, { { 10, 2, 250, 50 }, { 80, 18, 20, 19 } }, { { 15, 3, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 30, 7, 150, 50 }, { 30, 18, 40, 20, 10, 27, 20, 21 } }, { { 50, 10, 150, 50 }, { 10, 18, 10, 20, 20, 22, 30, 21, 30, 27 } } }, { { { 5, 1, 400, 300 }, { 100, 18 } }, { { 10, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 15, 3, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 5, 150, 50 }, { 20, 19, 40, 20, 10, 22, 30, 21 } }, { { 30, 8, 150, 50 }, { 20, 19, 30, 20, 15, 22, 5, 27, 30, 21 } }, { { 50, 10, 200, 50 }, { 20, 19, 30, 20, 10, 22, 5, 27, 15, 21, 20, 25 }, { 10, 38 } } }, { { { 15, 2, 400, 100 }, { 100, 18 } }, { { 12, 3, 150, 50 }, { 80, 18, 20, 19 } }, { { 15, 3, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 5, 150, 50 }, { 25, 18, 45, 20, 10, 22, 10, 28, 10, 23 } }, { { 50, 10, 150, 50 }, { 25, 19, 45, 20, 10, 22, 10, 28, 10, 23 } } }, { { { 5, 1, 400, 150 }, { 100, 18 } }, { { 10, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 15, 4, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 5, 150, 50 }, { 40, 19, 30, 20, 10, 22, 20, 21 } }, { { 30, 7, 200, 50 }, { 30, 19, 20, 20, 10, 22, 5, 23, 5, 27, 20, 25 } }, { { 30, 10, 150, 50 }, { 20, 19, 20, 20, 5, 23, 20, 21, 5, 27, 30, 25 } }, { { 50, 15, 150, 50 }, { 20, 19, 20, 20, 10, 23, 20, 21, 10, 27, 20, 25 }, { 5, 37, 30, 30 } } }, { { { 5, 1, 400, 150 }, { 100, 18 } }, { { 10, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 20, 4, 150, 50 }, { 30, 20, 40, 19, 30, 25 } }, { { 20, 6, 150, 50 }, { 30, 18, 30, 20, 10, 27, 30, 25 } }, { { 30, 8, 150, 50 }, { 30, 19, 30, 20, 10, 28, 30, 25 } }, { { 30, 10, 200, 50 }, { 20, 19, 30, 20, 10, 27, 10, 28, 30, 25 } } }, { { { 5, 1, 200, 150 }, { 100, 18 } }, { { 10, 5, 150, 50 }, { 80, 18, 20, 19 } }, { { 20, 5, 150, 50 }, { 50, 18, 30, 20, 5, 22, 5, 28, 10, 21 } }, { { 20, 6, 150, 50 }, { 35, 18, 15, 22, 45, 21, 5, 28 } }, { { 30, 8, 150, 50 }, { 35, 19, 15, 22, 45, 21, 5, 23 } }, { { 60, 10, 200, 50 }, { 20, 22, 20, 19, 10, 20, 5, 27, 20, 21, 5, 28, 15, 25, 5, 23 }, { 30, 39 } } }, { { { 5, 1, 400, 150 }, { 100, 18 } }, { { 10, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 20, 4, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 5, 150, 50 }, { 30, 18, 40, 20, 5, 22, 25, 21 } }, { { 30, 5, 150, 50 }, { 25, 19, 30, 20, 10, 22, 30, 21, 5, 24 } }, { { 30, 5, 150, 50 }, { 20, 19, 10, 20, 25, 22, 40, 21, 5, 28 } }, { { 60, 5, 150, 50 }, { 30, 20, 20, 19, 25, 22, 5, 24, 20, 21 }, { 5, 29 } } } }, { { { { 5, 2, 200, 100 }, { 100, 18 } }, { { 10, 3, 150, 50 }, { 80, 18, 20, 19 } }, { { 30, 30, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 4, 150, 50 }, { 20, 19, 30, 20, 20, 22, 30, 21 } }, { { 30, 5, 150, 50 }, { 20, 19, 30, 20, 10, 23, 20, 21, 20, 25 } }, { { 30, 8, 150, 50 }, { 20, 19, 30, 20, 20, 21, 20, 27, 10, 25 } }, { { 80, 10, 150, 50 }, { 10, 19, 10, 20, 15, 23, 20, 21, 15, 27, 30, 25 }, { 40, 34, 10, 30 } } }, { { { 40, 40, 150, 50 }, { 60, 22, 20, 28, 20, 24 } }, { { 10, 2, 150, 150 }, { 80, 18, 20, 19 } }, { { 20, 3, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 40, 40, 150, 50 }, { 60, 22, 20, 28, 20, 24 } }, { { 20, 6, 150, 50 }, { 20, 18, 20, 20, 20, 27, 20, 25 } }, { { 30, 8, 150, 50 }, { 40, 19, 30, 20, 20, 28, 30, 25 } }, { { 80, 30, 150, 50 }, { 40, 19, 20, 20, 10, 22, 5, 27, 5, 28, 20, 25 }, { 40, 38, 10, 32 } } }, { { { 20, 20, 150, 50 }, { 30, 18, 40, 20, 20, 22, 10, 28 } }, { { 10, 5, 150, 50 }, { 80, 18, 20, 19 } }, { { 20, 6, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 7, 150, 50 }, { 30, 18, 40, 19, 30, 25 } }, { { 20, 20, 150, 50 }, { 30, 20, 20, 22, 10, 27, 40, 21 } }, { { 30, 30, 150, 50 }, { 25, 22, 45, 21, 10, 28, 20, 25 } }, { { 90, 30, 150, 50 }, { 10, 18, 10, 19, 10, 20, 15, 27, 15, 21, 15, 28, 15, 25, 10, 23 }, { 50, 35, 55, 36, 10, 32 } } }, { { { 5, 1, 400, 300 }, { 100, 18 } }, { { 10, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 15, 3, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 4, 150, 50 }, { 20, 18, 20, 19, 30, 20, 30, 21 } }, { { 20, 5, 150, 50 }, { 40, 22, 40, 21, 10, 28, 10, 25 } }, { { 100, 30, 150, 50 }, { 30, 18, 15, 22, 5, 27, 15, 21, 10, 28, 20, 25, 5, 23 }, { 50, 39, 10, 31 } } }, { { { 5, 1, 400, 350 }, { 100, 18 } }, { { 10, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 20, 3, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 4, 150, 50 }, { 20, 18, 25, 19, 30, 20, 5, 28, 30, 21 } }, { { 30, 6, 150, 50 }, { 20, 20, 30, 22, 40, 21, 5, 28, 5, 24 } }, { { 80, 30, 150, 50 }, { 20, 20, 20, 22, 20, 19, 20, 24, 20, 21 }, { 20, 41, 50, 29 } } }, { { { 40, 20, 150, 150 }, { 60, 20, 40, 22 }, { 1, 34, 30, 30 } }, { { 60, 30, 150, 250 }, { 20, 20, 40, 22, 40, 21 }, { 1, 38, 20, 32 } }, { { 70, 30, 150, 250 }, { 20, 22, 40, 25, 20, 28, 20, 23 }, { 1, 39, 20, 31 } }, { { 80, 30, 150, 250 }, { 30, 22, 30, 21, 20, 27, 20, 24 }, { 1, 41, 30, 29 } }, { { 150, 40, 150, 250 }, { 20, 22, 20, 23, 20, 27, 20, 28, 20, 24 }, { 1, 40, 20, 37, 60, 33 } } } } })[group][index];
    // The grids are derived from candidateMoves, so they must be rebuilt after every rule change.
    buildTables();
  }
  
  private void buildTables() {
    // Fresh empty groups each time, so codes from an earlier rule never carry over.
    this.groupedCodes = new byte[2][0];
    byte[] codes = new byte[0];
    byte i;
    for (i = 0; i < this.candidateMoves.length; i++) {
      for (byte j = 1; j < this.candidateMoves[i].length; j++) {
        // Steps by two and reads only k + 1, so the value half of each pair never matters here; a
        // row of odd length would read past its end.
        for (byte k = 0; k < this.candidateMoves[i][j].length; k += 2) {
          // Keeps codes free of duplicates, so each code gets at most one grid cell below.
          if (!containsByte(codes, (byte)this.candidateMoves[i][j][k + 1]))
            codes = Collision.addByte((byte)this.candidateMoves[i][j][k + 1], codes); 
          // codes from 34 upwards stand for one of the base codes
          byte code;
          // The alias is used only to pick extra codes. The raw code of 34 or more is what was
          // stored above, so it lands in the second group.
          if ((code = (byte)this.candidateMoves[i][j][k + 1]) >= 34)
            code = BattleData.codeAliases[code - 34]; 
          // Codes 29 to 33 bring one base code along; for example, a row naming 30 also adds 19 to
          // the list. Other codes add nothing.
          byte[] extraCodes = null;
          switch (code) {
            case 29:
              extraCodes = new byte[] { 24 };
              break;
            case 30:
              extraCodes = new byte[] { 19 };
              break;
            case 31:
              extraCodes = new byte[] { 25 };
              break;
            case 32:
              extraCodes = new byte[] { 21 };
              break;
            case 33:
              extraCodes = new byte[] { 24 };
              break;
          } 
          if (extraCodes != null)
            for (byte m = 0; m < extraCodes.length; m++) {
              if (!containsByte(codes, extraCodes[m]))
                codes = Collision.addByte(extraCodes[m], codes); 
            }  
        } 
      } 
    } 
    // codes below 29 go into the first group, the rest into the second
    for (i = 0; i < codes.length; i++) {
      // Codes under 29 fill the 3x3 gridA; codes of 29 and up, raw aliases included, fill the 3x2
      // drawPile.
      if (codes[i] < 29) {
        this.groupedCodes[0] = Collision.addByte(codes[i], this.groupedCodes[0]);
      } else {
        this.groupedCodes[1] = Collision.addByte(codes[i], this.groupedCodes[1]);
      } 
    } 
    this.counterD = 0;
    this.countsA[0] = 0;
    this.countsA[1] = 0;
    this.countsB[0] = 0;
    this.countsB[1] = 0;
    // gridA and drawPile are reused, not reallocated, so every cell is set back to -1, the empty
    // mark the fill loops look for.
    for (i = 0; i < this.gridA.length; i++) {
      for (byte j = 0; j < this.gridA[i].length; j++)
        this.gridA[i][j] = -1; 
    } 
    for (i = 0; i < this.drawPile.length; i++) {
      for (byte j = 0; j < this.drawPile[i].length; j++)
        this.drawPile[i][j] = -1; 
    } 
    // each code takes the first free cell, column by column
    for (i = 0; i < this.groupedCodes[0].length; i++) {
      boolean searching = true;
      for (byte j = 0; j < this.gridA[0].length; j++) {
        for (byte k = 0; k < this.gridA.length; k++) {
          if (this.gridA[k][j] == -1) {
            this.gridA[k][j] = this.groupedCodes[0][i];
            searching = false;
            break;
          } 
        } 
        if (!searching)
          break; 
      } 
    } 
    // Same fill for the second group; drawPile holds six codes, and any beyond that are left out.
    for (i = 0; i < this.groupedCodes[1].length; i++) {
      boolean searching = true;
      for (byte j = 0; j < this.drawPile[0].length; j++) {
        for (byte k = 0; k < this.drawPile.length; k++) {
          if (this.drawPile[k][j] == -1) {
            this.drawPile[k][j] = this.groupedCodes[1][i];
            searching = false;
            break;
          } 
        } 
        if (!searching)
          break; 
      } 
    } 
  }
  
  private void updateFallback() {
    // Set to 1 only when no deployGrid cell holds 8 or 11, or when deployGrid is null.
    this.fallbackFlag = 0;
    boolean found = false;
    if (this.deployGrid != null)
      for (byte i = 0; i < this.deployGrid.length; i++) {
        for (byte j = 0; j < this.deployGrid[i].length; j++) {
          if (this.deployGrid[i][j] == 8 || this.deployGrid[i][j] == 11) {
            found = true;
            break;
          } 
        } 
        if (found)
          break; 
      }  
    if (!found)
      this.fallbackFlag = 1; 
  }
  
  protected final boolean containsCode(byte code) {
    // Codes 0, 8 and 9 always count as present; reset also gives cells 0, 8 and 9 type 2.
    if (code == 0 || code == 8 || code == 9)
      return true; 
    for (byte i = 0; i < this.spawnTable[0].length; i++) {
      // Entries of two numbers or fewer carry no codes; codes start at position 2.
      if (this.spawnTable[0][i].length > 2)
        for (byte j = 2; j < this.spawnTable[0][i].length; j++) {
          if (this.spawnTable[0][i][j] == code)
            return true; 
        }  
    } 
    return false;
  }
  
  /**
   * Linear scan; an empty array gives false.
   */
  private static boolean containsByte(byte[] values, byte value) {
    for (byte i = 0; i < values.length; i++) {
      if (values[i] == value)
        return true; 
    } 
    return false;
  }
  
  protected final byte getUnitType(byte unit) {
    return (byte)this.levelConfig[unit][2];
  }
  
  protected final int getUnitRange(byte unit) {
    return this.levelConfig[unit][3];
  }
  
  protected final int getUnitPower(byte unit) {
    int value = this.levelConfig[unit][0];
    // Unit 9 is cut to a quarter in campaign stage 0 while campaignSub is below 3. This is integer
    // division, so 250 becomes 62.
    if (unit == 9 && campaignStage == 0 && campaignSub < 3)
      value /= 4; 
    // Clamping runs after the cut, so a negative base comes out as 0 either way.
    if (value < 0)
      value = 0; 
    // activeBuffs[4] overrides everything above and zeroes power.
    if (this.activeBuffs[4] > 0)
      value = 0; 
    return value;
  }
  
  protected final int getUnitDefense(byte unit) {
    int value = this.levelConfig[unit][1];
    // Halving by shift rounds toward negative infinity: 150 becomes 75, and -5 becomes -3.
    if (this.activeBuffs[5] > 0)
      value >>= 1; 
    return value;
  }
  
  protected final int getSpecialValue(byte column, byte boost) {
    int value = this.levelConfig[17][column];
    // boost doubles the value, so 40 becomes 80, but activeBuffs[4] below still zeroes the result.
    if (boost > 0)
      value <<= 1; 
    if (this.activeBuffs[4] > 0)
      value = 0; 
    return value;
  }
  
  protected final int getBonusBase(byte level) {
    int value = 0;
    // Levels other than 1 and 2 give 0; with activeBuffs[5] set, 300 becomes 150.
    if (level == 1) {
      value = 200;
    } else if (level == 2) {
      value = 300;
    } 
    if (this.activeBuffs[5] > 0)
      value >>= 1; 
    return value;
  }
  
  private void reset() {
    this.bitBuffer = null;
    this.extraBytes = null;
    this.selectedIndex = -1;
    this.canMove = false;
    this.canJump = false;
    this.dirty = false;
    this.enemyStatus = new byte[this.bandRanges.length];
    this.cellMarks = new byte[29];
    this.cellTypes = new byte[17];
    this.enemyData = new byte[24];
    // The static arrays and indexes are shared by every BattleScreen, so this resets them for all
    // instances. When activeBuffs[6] equals 1, all four slots start at 1 and each index at 3, the
    // last slot; otherwise slots start at 0 and indexes at -1.
    if (this.activeBuffs[6] == 1) {
      flagsA = new byte[] { 1, 1, 1, 1 };
      armorIds = new byte[] { 1, 1, 1, 1 };
      coinCounts = new byte[] { 1, 1, 1, 1 };
      flagA = 3;
      armorCode = 3;
      flagC = 3;
    } else {
      flagsA = new byte[4];
      armorIds = new byte[4];
      coinCounts = new byte[4];
      flagA = -1;
      armorCode = -1;
      flagC = -1;
    } 
    // These lengths come from the arrays just replaced, so these lines must stay after them.
    this.cellHighlights = new byte[this.cellTypes.length];
    this.aLevels = new byte[flagsA.length];
    this.bLevels = new byte[armorIds.length];
    this.cLevels = new byte[coinCounts.length];
    // Only band 0 (cells 0 to 7) and cell 0 start marked.
    this.enemyStatus[0] = 1;
    this.cellMarks[0] = 1;
    this.cellTypes[0] = 2;
    this.cellTypes[8] = 2;
    this.cellTypes[9] = 2;
    this.countdownMax = 20;
    this.bonusA = 0;
    this.bonusB = 0;
  }
}
