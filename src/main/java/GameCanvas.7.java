import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static. Boards are stored row-major in 49-entry arrays with a fixed stride of 7
 * (index = col + row * 7), whatever boardCols and boardRows are.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static final int[] palette;

   public static final int[] fontWidths;

   public static final int[] cellLayouts;

   public static boolean paused2;

   public static boolean busy;

   public static long lastTickTime;

   public static Image background;

   public static Graphics screenGraphics;

   public static int frameCounter;

   public static int animPhase2;

   public static int gameMode;

   public static int[] activeMenu;

   public static int[] cellTypes2;

   public static int[] cellFlags2;

   public static int[] cellPhases;

   public static int[] cellTypes3;

   public static int[] menuItems;

   public static byte[] menuOffsets;

   public static byte difficulty;

   public static boolean[] cellLocked;

   public static short levelSeed;

   public static int blinkCounter;

   public static int boardOffsetY;

   public static int cursor;

   public static int betPerLine;

   public static int textIndex;

   public static int cellIndex;

   public static boolean hasTitle;

   public static int animStep;

   public static int boardLeft;

   public static int boardTop;

   public static int bonusMultiplier;

   public static int bonusTotal;

   public static int hintX;

   public static int hintY;

   public static int animX;

   public static int animY;

   public static int autoSpinTimer;

   public static int dragY;

   public static int boardCols;

   public static int boardRows;

   public static int boardBase;

   public static int animPhase;

   public static int boardMaxX;

   public static int boardMaxY;

   /**
    * 25 marks an empty cell. Kinds with bit 128 set, kind 21 and walls never take part in a match.
    */
   public static int[] cellTypes;

   /**
    * Bit 1 marks cells already counted in a run by markRuns.
    */
   public static int[] cardValues;

   public static int[] cellMarks;

   public static int[] boardCells;

   public static int[] cardHomeX;

   public static int[] cardHomeY;

   public static int[] cardCurX;

   public static int[] cardCurY;

   public static int[] buttonState;

   public static int[] hitTargets;

   public static int animCounter;

   public static int[] coordsB;

   public static int colorCount;

   public static int gameState;

   public static int bonusDelay;

   public static int phase;

   public static int activeSlot;

   public static int firstPick;

   public static int hintCellB;

   public static int bonusCount;

   public static int bonusStep;

   public static int[] groupSizes;

   /**
    * groupStarts, groupSizes and groupOrientations are parallel arrays, filled at lockCount.
    */
   public static int[] groupStarts;

   public static byte[] groupOrientations;

   public static int lockCount;

   public static int levelIndex;

   public static int cameraX;

   public static int cameraY;

   public static int animTick2;

   public static int bufferPos;

   public static boolean isAnimating;

   public static int countA;

   public static int cellsRemaining;

   public static int cellsCleared;

   public static int cellsTotal;

   public static int targetKind;

   public static int iconIndex;

   public static int animItems;

   public static int iconCount;

   public static boolean showHelp;

   public static boolean bonusRound;

   /**
    * Per-cell bits giving the swap directions found by scanHints.
    */
   public static int[] gridNeighbors;

   public static boolean scanHintsDone;

   public static int hintCooldown;

   public static int comboCount3;

   public static int comboTimer;

   public static int rotationSpeed;

   public static int levelDelay;

   public static int prevLevelDelay;

   public static boolean hasFocus;

   public static int elapsedTicks;

   public static int lastTouchY;

   public static int dragStartX;

   public static int dragStartY;

   public static int dragDeltaX;

   public static int bonusCount2;

   public static boolean demoMode;

   public static int barValue;

   public static int barTarget;

   public static boolean fullscreenMode;

   public static int orientation;

   /**
    * Animation records, each a count byte followed by sprite id, frame, x and y for each sprite.
    */
   public static byte[] dataBlock;

   public static boolean finishing;

   public static final int[] betLevels;

   public static final int[] creditLevels;

   public static int levelSeedStart;

   public static int[] buttonStates;

   public static int buttonCount;

   public static byte[] bonusFlags;

   public static int bonusIndex3;

   public static byte[] bossFlags;

   public static int bossIndex;

   public static byte[] killFlags;

   public static int killIndex;

   public static byte[] levelFlagsD;

   public static int levelIndexD;

   public static byte[] levelFlagsE;

   public static int levelIndexE;

   public static boolean animating;

   public static int hitTotal;

   public static int comboEvents;

   public static int maxGroupSize;

   public static int maxScore;

   public static int elapsedSeconds;

   public static boolean bannerShown;

   public static int bonusIndex2;

   public static Sprite backgroundSprite;

   public static int animTick3;

   public static int animTickAlt;

   public static int keyState;

   public static int redrawFlag;

   public static int drawPhase;

   public static Sprite smallFont;

   public static Sprite[] sprites;

   // Lets tiles in a column fall into empty cells (25), skipping walls, and optionally refills from the top.
   private static void collapseMatches(int kind, int col, int maxRow, boolean fill) {
      // In slots 4 and 9 the column is not refilled, and the topmost waiting cell is set to 25
      // instead.
      boolean canSpawn = true;
      if (activeSlot == 4 || activeSlot == 9) {
         canSpawn = false;
      }

      // target is the lowest non-wall cell still waiting for a tile, or -1 while none has been
      // found. Only kind 4 moves anything.
      int target = -1;
      switch (kind) {
         case 4: {
            // The scan runs upward from maxRow. Each tile found above a waiting target drops into
            // it and leaves 25 behind.
            for (int row = maxRow; row >= 0; row--) {
               int k;
               int value;
               if (!isWall(value = cellTypes[col + row * 7])) {
                  if (value == 25) {
                     target = row;
                     while (row >= 0 && ((k = cellTypes[col + row * 7]) == 25 || isWall(k))) {
                        row--;
                     }
                     row++;
                  } else {
                     if (target != -1) {
                        cellTypes[col + target * 7] = cellTypes[col + row * 7];
                        cellTypes[col + row * 7] = 25;
                        if (fill) {
                           cardHomeY[col + target * 7] += 28 * (row - target);
                           cardHomeY[col + row * 7] = row * 28;
                        }
                        // The next target is the first non-wall cell above the one just filled, so
                        // tiles fall past walls.
                        for (target--; target >= 0 && isWall(cellTypes[col + target * 7]); target--)
                           ;
                        // This skips empties and walls above, then steps back one so the loop's
                        // decrement lands on the next tile.
                        while (row >= 0 && ((k = cellTypes[col + row * 7]) == 25 || isWall(k))) {
                           row--;
                        }
                        row++;
                     }
                  }
               }
            }

            if (fill && target != -1) {
               if (canSpawn) {
                  for (int row = target; row >= 0; row--) {
                     int idx = col + row * 7;
                     if (!isWall(cellTypes[idx])) {
                        int newTile = pickSlot(col, row);
                        setTile(idx, newTile);
                        // Cells are 30 px wide and 28 px tall throughout.
                        cardHomeX[idx] = col * 30;
                        // New tiles stack above the board in order. With target 2, rows 2, 1 and 0
                        // start at y -28, -56 and -84.
                        cardHomeY[idx] = (-1 - target + row) * 28;
                     }
                  }

                  // Cells whose home and current y differ get cellMarks raised by 0, 1, 2 and so
                  // on, counting from the bottom row upward.
                  int shift = 0;
                  for (int r = boardRows - 1; r >= 0; r--) {
                     int idx = col + r * 7;
                     if (cardHomeY[idx] != cardCurY[idx]) {
                        cellMarks[idx] += shift;
                        shift++;
                     }
                  }
                  break;
               }
               cellTypes[col + target * 7] = 25;
            }
            break;
         }
         default:
            break;
      }
   }

   /**
    * True when the tile lies in a line of at least three equal tiles across or down. Empty cells
    * (25), tiles with bit 128, kind 21 and walls never match. Bounds are the fixed 7-cell stride,
    * not boardCols.
    */
   private static boolean isPartOfMatch(int col, int row) {
      int index = col + row * 7;

      int value;

      int run = 1;
      if ((value = cellTypes[index] & 255) == 25 || (value & 128) != 0 || value == 21 || isWall(value)) {
         return false;
      }

      int x, y, i;

      for (x = col - 1, i = index - 1; x >= 0; i--, x--) {
         if ((cellTypes[i] & 255) != value) {
            break;
         }
         run++;
      }

      for (x = col + 1, i = index + 1; x < 7; i++, x++) {
         if ((cellTypes[i] & 255) != value) {
            break;
         }
         run++;
      }
      if (run >= 3) {
         return true;
      }

      run = 1;

      for (y = row - 1, i = index - 7; y >= 0; i -= 7, y--) {
         if ((cellTypes[i] & 255) != value) {
            break;
         }
         run++;
      }

      for (y = row + 1, i = index + 7; y < 7; i += 7, y++) {
         if ((cellTypes[i] & 255) != value) {
            break;
         }
         run++;
      }
      if (run >= 3) {
         return true;
      }

      return false;
   }

   /**
    * True when markRuns records at least one run through the cell.
    */
   private static boolean hasMatchAt(int col, int row) {
      int value;
      if ((value = cellTypes[col + row * 7] & 255) == 25 || (value & 128) != 0 || value == 21 || isWall(value)) {
         return false;
      }

      // Clearing the marks and counters first makes bonusCount count only the runs through this
      // cell. Groups are still appended while lockCount is not negative.
      for (int k = 0; k < 49; k++) {
         cardValues[k] = 0;
      }
      bonusStep = 0;
      bonusCount = 0;

      markRuns(col, row);

      if (bonusCount > 0) {
         return true;
      }

      return false;
   }

   // Marks runs of more than three equal tiles through the cell and records them as groups.
   private static void markRuns(int col, int row) {
      if (col < 0 || col >= 7) {
         return;
      }
      if (row < 0 || row >= 7) {
         return;
      }
      int index = col + row * 7;
      int kind = cellTypes[index] & 255;
      // Bit 1 marks cells already counted in a horizontal run, so a row run is recorded once
      // however many of its cells are scanned.
      if ((cardValues[index] & 1) == 0) {
         int left;
         for (left = col; left >= 0; left--) {
            if (kind != (cellTypes[left + row * 7] & 255)) {
               break;
            }
         }
         int right;
         for (right = col; right < 7; right++) {
            if (kind != (cellTypes[right + row * 7] & 255)) {
               break;
            }
         }
         // left and right stop one cell past each end of the run, so its length is right - left -
         // 1. Equal tiles in columns 2 to 4 give left 1 and right 5, length 3, which passes this
         // test.
         if (right - left > 3) {
            for (int k = left + 1; k < right; k++) {
               cardValues[k + row * 7] |= 1;
            }
            bonusStep = bonusStep + (right - left - 1);
            bonusCount = bonusCount + 1;
            // A negative lockCount turns off group recording. Otherwise each run appends its first
            // cell, orientation (2 across, 4 down) and length at lockCount.
            if (lockCount >= 0) {
               groupStarts[lockCount] = left + row * 7 + 1;
               groupOrientations[lockCount] = 2;
               groupSizes[lockCount++] = right - left - 1;
            }
         }
      }
      // This mask also tests bit 1, which the horizontal pass has just set on this cell if it
      // found a run. So each call records this cell in one direction at most.
      if ((cardValues[index] & 3) == 0) {
         int top;
         for (top = row; top >= 0; top--) {
            if (kind != (cellTypes[col + top * 7] & 255)) {
               break;
            }
         }
         int bottom;
         for (bottom = row; bottom < 7; bottom++) {
            if (kind != (cellTypes[col + bottom * 7] & 255)) {
               break;
            }
         }
         if (bottom - top > 3) {
            for (int k = top + 1; k < bottom; k++) {
               cardValues[col + k * 7] |= 1;
            }
            bonusStep = bonusStep + (bottom - top - 1);
            bonusCount = bonusCount + 1;
            if (lockCount >= 0) {
               groupStarts[lockCount] = col + (top + 1) * 7;
               groupOrientations[lockCount] = 4;
               groupSizes[lockCount++] = bottom - top - 1;
            }
         }
      }
   }

   private static boolean isMatchableTile(int kind, int index) {
      if (cellTypes[index] >= 0 && cellTypes[index] < 6 && cellTypes[index] != (kind - 128)) {
         return true;
      }
      return false;
   }

   // Counts the available moves by trying every neighbouring swap.
   private static void scanHints() {
      hintCooldown = 0;
      for (int k = 0; k < 49; k++) {
         gridNeighbors[k] = 0;
      }
      int index = -1;
      for (int row = 0; row < 7; row++) {
         for (int col = 0; col < 7; col++) {
            index++;
            // A tile with bit 128 set counts one move for each neighbour holding a plain kind 0 to
            // 5 that differs from its own kind - 128.
            if ((cellTypes[index] & 128) != 0) {
               if (col > 0) {
                  if (isMatchableTile(cellTypes[index], index - 1)) {
                     hintCooldown++;
                  }
               }
               if (col < boardCols - 1) {
                  if (isMatchableTile(cellTypes[index], index + 1)) {
                     hintCooldown++;
                  }
               }
               if (row > 0) {
                  if (isMatchableTile(cellTypes[index], index - 7)) {
                     hintCooldown++;
                  }
               }
               if (row < boardRows - 1) {
                  if (isMatchableTile(cellTypes[index], index + 7)) {
                     hintCooldown++;
                  }
               }
            }
            // Kind 21 always counts as one move.
            if (cellTypes[index] == 21) {
               hintCooldown++;
            }
            // Column 6 has no right neighbour. index walks all 49 cells whatever the board size.
            if (col != 6 && isFree(cellTypes[index])) {
               if (isFree(cellTypes[index + 1])) {
                  int tmp = cellTypes[index];
                  cellTypes[index] = cellTypes[index + 1];
                  cellTypes[index + 1] = tmp;
                  if (isPartOfMatch(col, row) || isPartOfMatch(col + 1, row)) {
                     // The bits record the swap direction: 2 with the right neighbour, 1 with the
                     // left, 8 with the cell below, 4 with the one above. Each workable swap adds
                     // 2 to hintCooldown.
                     gridNeighbors[index] |= 2;
                     gridNeighbors[index + 1] |= 1;
                     hintCooldown += 2;
                  }
                  // This undoes the trial swap, leaving the board as it was. After the swap,
                  // cellTypes[index] holds the old right-hand tile.
                  cellTypes[index + 1] = cellTypes[index];
                  cellTypes[index] = tmp;
               }
            }
         }
      }
      int index2 = -1;
      // Rows stop at 5 so index2 + 7 stays inside the 49 cells.
      for (int row = 0; row < 6; row++) {
         for (int col = 0; col < 7; col++) {
            index2++;
            if (isFree(cellTypes[index2])) {
               if (isFree(cellTypes[index2 + 7])) {
                  int tmp = cellTypes[index2];
                  cellTypes[index2] = cellTypes[index2 + 7];
                  cellTypes[index2 + 7] = tmp;
                  if (isPartOfMatch(col, row) || isPartOfMatch(col, row + 1)) {
                     gridNeighbors[index2] |= 8;
                     gridNeighbors[index2 + 7] |= 4;
                     hintCooldown += 2;
                  }
                  cellTypes[index2 + 7] = cellTypes[index2];
                  cellTypes[index2] = tmp;
               }
            }
         }
      }
      scanHintsDone = true;
   }

   private static void resetBoard2() {
      fullscreenMode = true;
      pushState();
      setState(7);
      phase = 0;
      redrawFlag = -1;
      drawPhase = -1;
   }

   private static void resumeGame() {
      // Any key in the mask ends the pause. finishing is true only while these teardown calls run.
      if ((keyState & 0x14020) != 0) {
         finishing = true;
         popState();
         redrawFlag = -1;
         drawPhase = -1;
         resetInput(0);
         animPhase2 = -2;
         stopSound();
         syncRecordStore(true);
         startStage();
         finishing = false;
         return;
      }
      // With no matching key the frame is only marked for redraw.
      redrawFlag = -1;
   }

   /**
    * A nonzero drawPhase rebuilds the backdrop through screenGraphics. A nonzero redrawFlag copies
    * it to the screen and overlays the animated sprites. Setting both to -1 forces both, backdrop
    * first.
    */
   private static void paintFrame(Graphics graphics) {
      if (drawPhase != 0) {
         drawPhase = 0;
         drawBackdrop();
         drawPieces(screenGraphics, true);
         drawStatusBar();
         drawSoftKeys(screenGraphics, 65, 60);
      }
      if (redrawFlag != 0) {
         redrawFlag = 0;
         graphics.drawImage(background, 0, 0, 0);
         drawPieces(graphics, false);
      }
   }

   private static void drawPieces(Graphics graphics, boolean skipPlayer) {
      if (skipPlayer) {
         // Drawing the dialog into the backdrop resets the animation to its first record.
         orientation = 0;
         String title = getString(121);
         String controls = gameMode == 7 ? getString(56) : getString(textIndex);
         int pos = 0;
         layoutDialog(130, 197, smallFont, controls, smallFont, title, 216, 1,
               null, -1, false, 90, 11, gameMode != 7, (gameMode != 7) ? (cursor + 1) : (-1),
               (gameMode != 7) ? (betPerLine) : (-1), true);

         return;
      }
      int pos = 0;
      // Skip the records of the frames already shown; each is a count followed by four bytes per sprite.
      for (int k = 0; k < orientation; k++) {
         // A frame with 2 sprites occupies 1 + 4 * 2 = 9 bytes.
         pos += 1 + 4 * dataBlock[pos];
      }

      byte count = dataBlock[pos++];
      for (int k = 0; k < count; k++) {
         byte spriteId = dataBlock[pos++];
         byte frame = dataBlock[pos++];
         // Offsets are signed bytes in hundredths of a cell: 50 gives 15 px across, -128 gives
         // -38.
         int x = dataBlock[pos++] * 30 / 100;
         int y = dataBlock[pos++] * 28 / 100;
         sprites[39 + spriteId].drawFrame(graphics, frame, 120 + x, boardOffsetY + 11 + 45 + y, 0, 0, 0);
      }

      // The animation advances one record every second frame and restarts at record 0 after the
      // last.
      if (frameCounter % 2 == 0) {
         if (pos >= dataBlock.length) {
            orientation = 0;
         } else {
            orientation++;
         }
      }
   }

   private static void showMenu() {
      setSubState(4);
      setState(21);
   }

   private static void loadSavedLevel() {
      bonusIndex3 = -1;
      if (bonusFlags[14] == 1) {
         bonusFlags[14] = 0;
      }
      // The result is the first of slots 0 to 13 whose flag is not 1, or 14 when all are set. Flag
      // 14 is cleared beforehand.
      do {
         bonusIndex3++;
      } while (bonusIndex3 < 14 && bonusFlags[bonusIndex3] == 1);
      levelIndex = bonusIndex3;
      levelDelay = 120;
      int level = bonusIndex3;
      openResource("/d8", true);
      byte[] levelData = readResource(level, false);
      closeResource();
      // Level data is byte 0 columns, byte 1 rows, byte 2 colour count, then one byte per cell in
      // row order. Cells are stored at stride 7, so the column count must not exceed 7.
      boardCols = levelData[0];
      boardRows = levelData[1];
      setPlayerCell(boardCols / 2, boardRows / 2);
      colorCount = levelData[2];
      int pos = 3;
      for (int row = 0; row < boardRows; row++) {
         for (int col = 0; col < boardCols; col++) {
            int cell = col + row * 7;
            // & 255 reads the byte unsigned, so the empty code is seen as 255 rather than -1.
            boardCells[cell] = levelData[pos] & 255;
            pos++;
            // Stored codes 5, 6 and 7 are the special tiles, 255 an empty cell.
            if (boardCells[cell] == 5) {
               boardCells[cell] = 256;
            }
            if (boardCells[cell] == 6) {
               boardCells[cell] = 512;
            }
            if (boardCells[cell] == 7) {
               boardCells[cell] = 768;
            }
            if (boardCells[cell] == 255) {
               boardCells[cell] = -1;
            }
         }
      }
      for (int k = 0; k < 5; k++) {
         buttonState[k] = 0;
         hitTargets[k] = -1;
      }
      rebuildBoard();
   }

   /**
    * Same format as loadSavedLevel, read from "/d9" at index cellIndex.
    */
   private static void loadLevelResource() {
      int level = cellIndex;
      openResource("/d9", true);
      byte[] levelData = readResource(level, false);
      closeResource();
      boardCols = levelData[0];
      boardRows = levelData[1];
      setPlayerCell(boardCols / 2, boardRows / 2);
      colorCount = levelData[2];
      int pos = 3;
      for (int row = 0; row < boardRows; row++) {
         for (int col = 0; col < boardCols; col++) {
            int cell = col + row * 7;
            boardCells[cell] = levelData[pos] & 255;
            pos++;
            if (boardCells[cell] == 5) {
               boardCells[cell] = 256;
            }
            if (boardCells[cell] == 6) {
               boardCells[cell] = 512;
            }
            if (boardCells[cell] == 7) {
               boardCells[cell] = 768;
            }
            if (boardCells[cell] == 255) {
               boardCells[cell] = -1;
            }
         }
      }
      rebuildBoard();
   }

   /**
    * Tries to place one each of the special tiles 256, 512 and 768 on random cells. A pick landing
    * on a filled cell, including one filled by an earlier pick, is dropped, so fewer than three
    * may appear.
    */
   private static void placeSpecialTiles() {
      int cellA = randomInt(boardCols) + randomInt(boardRows) * 7;
      if (boardCells[cellA] == -1) {
         boardCells[cellA] = 256;
      }
      int cellB = randomInt(boardCols) + randomInt(boardRows) * 7;
      if (boardCells[cellB] == -1) {
         boardCells[cellB] = 512;
      }
      int cellC = randomInt(boardCols) + randomInt(boardRows) * 7;
      if (boardCells[cellC] == -1) {
         boardCells[cellC] = 768;
      }
   }

   private static void newGame() {
      for (int k = 0; k < 6; k++) {
         buttonStates[k] = k;
      }
      // Swaps keep buttonStates a permutation of 0 to 5. Slot 3 picks its target kind from the
      // first colorCount entries, so colorCount must stay at most 6.
      for (int k = 0; k < 100; k++) {
         int pickA = randomInt(6);
         int pickB = randomInt(6);
         int tmp = buttonStates[pickA];
         buttonStates[pickA] = buttonStates[pickB];
         buttonStates[pickB] = tmp;
      }
      stopSound();
      System.gc();
      if (activeSlot != 5 && backgroundSprite != null) {
         backgroundSprite = null;
      }
      animTick3 = 0;
      animTickAlt = 0;
      firstPick = -1;
      hintCellB = -1;
      syncRecordStore(true);
      redrawFlag = -1;
      drawPhase = -1;
      animTick2 = -1;
      bonusIndex2 = -1;
      cameraY = 0;
      dragStartY = -1;
      dragDeltaX = -1;
      dragStartX = 0;
      lastTouchY = 196 + randomInt(3) * 14;
      bonusCount2 = 0;
      bufferPos = 0;
      isAnimating = false;
      resetTypeCounts();
      showHelp = false;
      bonusRound = false;
      boardCols = 7;
      boardRows = 7;
      setPlayerCell(boardCols / 2, boardRows / 2);
      animating = true;
      elapsedTicks = 0;
      comboCount3 = 0;
      comboTimer = 0;
      hasFocus = true;
      rotationSpeed = 12;
      cameraX = 0;
      levelSeedStart = elapsedSeconds;
      blinkCounter = 0;
      hintY = -1;
      bonusMultiplier = -1;
      bonusTotal = -1;
      hintX = -1;
      demoMode = false;
      bannerShown = false;
      barValue = 1000;
      barTarget = 1000;
      elapsedTicks = 0;
      colorCount = 6;
      phase = 0;
      setFocusIndex(0);
      clearSprites();
      for (int k = 0; k < 49; k++) {
         boardCells[k] = -1;
      }
      switch (activeSlot) {
         case 0: {
            loadSavedLevel();
            break;
         }
         case 1: {
            levelDelay = 120;
            bossIndex = -1;
            if (bossFlags[14] == 1) {
               bossFlags[14] = 0;
            }
            do {
               bossIndex++;
            } while (bossIndex < 14 && bossFlags[bossIndex] == 1);
            levelIndex = bossIndex;
            countA = betLevels[bossIndex];
            barValue = 1000;
            barTarget = 1000;
            rebuildBoard();
            placeSpecialTiles();
            break;
         }
         case 2: {
            killIndex = -1;
            if (killFlags[14] == 1) {
               killFlags[14] = 0;
            }
            do {
               killIndex++;
            } while (killIndex < 14 && killFlags[killIndex] == 1);
            levelIndex = killIndex;
            levelDelay = 120;
            colorCount = 4;
            boardCols = 7;
            boardRows = 7;
            switch (killIndex) {
               case 0: {
                  boardCols = 4;
                  boardRows = 4;
                  break;
               }
               case 1: {
                  boardCols = 5;
                  boardRows = 4;
                  break;
               }
               case 2: {
                  boardCols = 5;
                  boardRows = 5;
                  break;
               }
               case 3: {
                  boardCols = 6;
                  boardRows = 5;
                  break;
               }
               case 4: {
                  boardCols = 5;
                  boardRows = 6;
                  break;
               }
               case 5: {
                  boardCols = 6;
                  boardRows = 6;
                  break;
               }
               case 6: {
                  boardCols = 6;
                  boardRows = 5;
                  colorCount = 5;
                  break;
               }
               case 7: {
                  boardCols = 5;
                  boardRows = 6;
                  colorCount = 5;
                  break;
               }
               case 8: {
                  boardCols = 6;
                  boardRows = 6;
                  colorCount = 5;
                  break;
               }
               case 9: {
                  boardCols = 7;
                  boardRows = 6;
                  colorCount = 5;
                  break;
               }
               case 10: {
                  boardCols = 6;
                  boardRows = 7;
                  colorCount = 5;
                  break;
               }
               case 11: {
                  boardCols = 7;
                  boardRows = 6;
                  colorCount = 5;
                  break;
               }
               case 12: {
                  boardCols = 6;
                  boardRows = 7;
                  colorCount = 5;
                  break;
               }
               case 13: {
                  boardCols = 7;
                  boardRows = 7;
                  colorCount = 5;
                  break;
               }
               case 14: {
                  boardCols = 7;
                  boardRows = 7;
                  colorCount = 5;
                  break;
               }
               default:
                  break;
            }
            setPlayerCell(boardCols / 2, boardRows / 2);
            // For example, killIndex 1 gives a 5 by 4 board, 20 cells.
            cellsTotal = boardCols * boardRows;
            cellsRemaining = 0;
            cellsCleared = 0;
            rebuildBoard();
            placeSpecialTiles();
            animating = true;
            iconCount = 0;
            break;
         }
         case 3: {
            levelIndexD = -1;
            if (levelFlagsD[14] == 1) {
               levelFlagsD[14] = 0;
            }
            do {
               levelIndexD++;
            } while (levelIndexD < 14 && levelFlagsD[levelIndexD] == 1);
            levelIndex = levelIndexD;
            levelDelay = 120;
            rebuildBoard();
            placeSpecialTiles();
            animating = true;
            targetKind = buttonStates[randomInt(colorCount)];
            iconIndex = creditLevels[levelIndexD];
            animItems = 0;
            iconCount = 0;
            break;
         }
         case 4: {
            loadLevel();
            setPlayerCell(boardCols / 2, boardRows / 2);
            animating = false;
            break;
         }
         case 5: {
            setFocusIndex(35);
            startNewGame();
            hasFocus = false;
            break;
         }
         case 6: {
            levelDelay = 120;
            rebuildBoard();
            int x = 1 + randomInt(boardCols - 2);
            int y = 1 + randomInt(boardRows - 2);
            boardCells[x + y * 7] = 30;
            levelIndexE = -1;
            if (levelFlagsE[14] == 1) {
               levelFlagsE[14] = 0;
            }
            do {
               levelIndexE++;
            } while (levelIndexE < 14 && levelFlagsE[levelIndexE] == 1);
            levelIndex = levelIndexE;
            break;
         }
         case 7: {
            rebuildBoard();
            placeSpecialTiles();
            break;
         }
         case 8: {
            cameraY = 0;
            levelDelay = coordsB[cellIndex + 1];
            loadLevelResource();
            animating = true;
            break;
         }
         default:
            break;
      }
      hitTotal = 0;
      comboEvents = 0;
      maxScore = 0;
      maxGroupSize = 0;
      resetInput(0);
      // State 35 skips the entry animation.
      if (gameState != 35) {
         // Early levels drop the pieces in from above the board; later ones fly them in from a layout.
         if (levelIndex <= 4) {
            int idx = 0;
            for (int row = 0; row < boardRows; row++) {
               // Every cell starts one row above the board. Delays run from 2 * boardRows on the
               // top row down to 2 on the bottom, so 7 rows give 14, 12 ... 2. All 7 storage
               // columns are filled.
               int baseY = 2 * (boardRows - row);
               int col = 0;
               while (col < 7) {
                  cardHomeY[idx] = -28;
                  cellMarks[idx] = baseY;
                  col++;
                  idx++;
               }
            }
            // Each column then gets its own random extra lift, applied to all its rows.
            for (int col = 0; col < 7; col++) {
               int shift = randomInt(28);
               for (int row = 0; row < boardRows; row++) {
                  cardHomeY[col + row * 7] -= shift;
               }
            }
         } else {
            layoutPieces(2 * randomInt(12));
            // Exchanges home and current coordinates for all 49 cells, so the positions
            // layoutPieces left in the home arrays become the starting ones.
            for (int k = 0; k < 49; k++) {
               int tmp = cardHomeX[k];
               cardHomeX[k] = cardCurX[k];
               cardCurX[k] = tmp;
               int tmp2 = cardHomeY[k];
               cardHomeY[k] = cardCurY[k];
               cardCurY[k] = tmp2;
            }
         }
      }
      prevLevelDelay = levelDelay;
      bonusDelay = gameState;
      boardBase = boardCols;
      animPhase = boardRows;
      // For example, a 7 by 7 board spans 210 by 196 px.
      boardMaxX = 30 * boardBase;
      boardMaxY = 28 * animPhase;
      if (hasTitle) {
         // For example, animStep 5 gives 30. Below, levelIndex 7 gives 10 * (2 + 1) = 30.
         buttonCount = 10 * (animStep / 2 + 1);
      } else {
         if (activeSlot == 7) {
            buttonCount = 50;
         } else {
            buttonCount = 10 * (levelIndex / 3 + 1);
         }
      }
      setFocusIndex(19);
   }
}
