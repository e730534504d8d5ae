import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] ghostSpeed;
    public static final boolean[] tileFlags;
    public static int charsPerLine;
    public static Image background;
    public static Graphics screenGraphics;
    public static int animPhase2;
    public static int[] cellAlive;
    public static int[] cellFlags;
    public static int[] cellFlags2;
    public static int[] aboutMenu;
    public static int[] cellCounts;
    public static int[] menuItems;
    public static int[] currentMenu;
    public static int cursorPos;
    public static byte difficulty;
    public static int[] cellRow;
    public static int[] cellCol;
    public static short levelSeed;
    public static int cursorRow2;
    public static int cursorCol;
    public static int lastTime;
    public static Sprite animator;
    public static int animTimer;
    public static int collected;
    public static Sprite2 bonusSprite;
    public static int bonusTimer;
    public static int boardOffsetY;
    public static int activeLines;
    public static int cursor;
    public static int betPerLine;
    public static int textIndex;
    public static int dragStart;
    public static int checksum;
    public static boolean hasTitle;
    public static int comboCount;
    public static int buttonAction;
    public static int boardLeft;
    public static int boardTop;
    public static int bonusTotal;
    public static int hintY;
    public static boolean isBonusStage;
    public static int autoSpinTimer;
    public static int boardCols;
    public static int boardRows;
    public static int boardBase;
    public static int animPhase;
    public static int boardMaxX;
    public static int boardMaxY;
    public static int[] cellTypes;
    public static int[] cardValues;
    public static int[] cellMarks;
    public static int[] boardCells;
    public static byte[] cardHidden;
    public static int[] cellAges;
    public static int bestAge;
    public static int[] animOffsets;
    public static int[] cellStates;
    public static int[] cardHomeX;
    public static int[] cardHomeY;
    public static int[] cardCurX;
    public static int[] cardCurY;
    public static int cursorCol2;
    public static int cursorRow;
    public static int cursorX;
    public static int animCounter;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int colorCount;
    public static int gameState;
    public static int phase;
    public static int activeSlot;
    public static int firstPick;
    public static int hintCellB;
    public static int bonusCount;
    public static int levelIndex;
    public static int cameraX;
    public static int cameraY;
    public static int animTick2;
    public static boolean showHelp;
    public static boolean autoPlay;
    public static int hintCooldown;
    public static int comboCount2;
    public static int comboCount3;
    public static int levelDelay;
    public static byte[] levelUnlocked;
    public static int currentLevel;
    public static byte[] levelFlagsE;
    public static int[] channelPitches;
    public static int hitTotal;
    public static int comboEvents;
    public static int maxGroupSize;
    public static int maxScore;
    public static int[] channelStarts;
    public static int elapsedSeconds;
    public static int headerB;
    public static int counterA;
    public static int counterC;
    public static int creditsShown;
    public static int bestStage;
    public static int counterE;
    public static int counterF;
    public static int counterG;
    public static int counterH;
    public static int counterI;
    public static boolean isLevelDone;
    public static int errorCode;
    public static int[] errorArgs;
    public static int menuLineY;
    public static int retryLimit;
    public static int[][] gridSymbolHistory;
    public static int[][] paylineHistory;
    public static int gridAnimTimer;
    public static int gridAnimStep;
    public static boolean bannerShown;
    public static int bestScore3;
    public static int cardTotal;
    public static int gridMinX;
    public static int gridPickIndex;
    public static Sprite backgroundSprite;
    public static byte[] hudBuffer;
    public static int currentSlot;
    public static boolean isBoardCleared;
    public static int keyState;
    public static byte[] byteBuffer;
    public static int redrawFlag;
    public static int drawPhase;
    public static Sprite smallFont;
    public static Sprite buttonFont;
    public static Sprite[] sprites;
    public static Sprite bgSprite;
    public static boolean confirmPending;
    public static int dragOffset;

    private static void boca() {
        phase++;
        // Phase 1 is the first tick after a reset, so the setup below runs once per sequence.
        if (phase == 1) {
            firstPick = -1;
        }

        if (phase == 1) {
            playSound(14);
        }

        // Only with hasTitle is cameraY added to dragStart and the rating and type counts
        // refreshed. Otherwise it goes to checksum.
        if (phase == 1 && showHelp && hasTitle) {
            dragStart += cameraY;
            updateRating();
            isBonusStage = fillCell();
            resetTypeCounts(true);
        } else if (phase == 1 && showHelp && !hasTitle) {
            checksum += cameraY;
        }

        if (phase < 2) {
            return;
        }

        if (phase < 100) {
            // reveal cells pairwise from both ends of the board
            int n = phase - 2;
            // Cells use a fixed stride of 7 whatever boardCols is, and c2 is the point mirror of
            // c1. Example on a 6x6 board: n=0 gives cells 0 and 40, and n=1 gives 1 and 39.
            // Revealing stops once the pair crosses (c1 > c2).
            int x1 = n % boardCols;
            int y1 = n / boardCols;
            int x2 = boardCols - x1 - 1;
            int y2 = boardRows - y1 - 1;
            int c1 = x1 + y1 * 7;
            int c2 = x2 + y2 * 7;
            if (c1 <= c2) {
                revealCell(c1);
                revealCell(c2);
                showCellHint(c1);
                showCellHint(c2);
            }

            // This second sweep trails the first by 18 ticks and hides the cells the first one
            // revealed.
            n = phase - 2 - 18;
            if (n >= 0) {
                x1 = n % boardCols;
                y1 = n / boardCols;
                x2 = boardCols - x1 - 1;
                y2 = boardRows - y1 - 1;
                c1 = x1 + y1 * 7;
                c2 = x2 + y2 * 7;
                // The sequence ends when the trailing sweep crosses the middle. The jump to 203
                // leaves a 12-tick wait before phase 215, while the jump to 214 reaches 215 on the
                // next tick. Phases 100 to 214 otherwise do nothing.
                if (c2 < c1) {
                    if (activeSlot != 8) {
                        phase = 203;
                    } else {
                        phase = 214;
                    }
                    return;
                }
                cardHidden[c1] = 0;
                cardHidden[c2] = 0;
                animOffsets[c1] = -1;
                animOffsets[c2] = -1;
            }
        } else if (phase == 215) {
            if (showHelp) {
                clearSprites();
                return;
            }
        } else if (phase == 216) {
            // Resetting phase to 0 makes the next call start the sequence again from phase 1.
            setFocusIndex(46);
            phase = 0;
            if (cursorRow2 == 0) {
                if (isPlayerReady()) {
                    stopSound();
                }
                playSound(1);
            }
        }
    }

    private static void anise() {
        phase++;
        if (phase == 1) {
            isBonusStage = false;
            if (activeSlot == 0) {
                for (int i = 0; i < 49; ++i) {
                    // Only cells whose boardCells value is below 5 and not -1 are affected.
                    if (boardCells[i] == -1 || boardCells[i] >= 5) {
                        continue;
                    }
                    cellTypes[i] = 26;
                    // Cells are 30 by 28 pixels on a 7-wide grid, so cell 10 sits at x 90, y 28.
                    int x = 30 * (i % 7);
                    int y = 28 * (i / 7);
                    attractParticles(x, y, 200);
                    int x2 = x + boardOriginX;
                    int y2 = y + boardOriginY;
                    Sprite2 currTile = new Sprite2(1, new int[]{0}, sprites[34], x2, y2);
                    addSprite(currTile);
                }
                drawBoard();
            }
        }
        if (activeSlot == 0) {
            if (phase == 4) {
                for (int i = 0; i < 49; ++i) {
                    if (boardCells[i] == -1 || boardCells[i] >= 5) {
                        continue;
                    }
                    int element = boardCells[i];
                    int x = 30 * (i % 7);
                    int y = 28 * (i / 7);
                    // Half a cell (15, 14) centres the sprite in its cell.
                    x += boardOriginX + 15;
                    y += boardOriginY + 14;
                    Sprite2 currTile = new Sprite2(5, new int[]{x, y, element, 100, 0}, sprites[33], x, y);
                    insertSprite(currTile, 90);
                }
            }
        } else if (phase >= 2 && phase < 30) {
            int n = phase - 2;
            int x1 = n % boardCols;
            int y1 = n / boardCols;
            int x2 = boardCols - x1 - 1;
            int y2 = boardRows - y1 - 1;
            int c1 = x1 + y1 * 7;
            int c2 = x2 + y2 * 7;
            if (c1 <= c2) {
                flagCell(c1);
                flagCell(c2);
            }

            // Unlike the sweep in boca, this hiding sweep runs in the same tick as the flagging
            // sweep, with no lag.
            n = phase - 2;
            if (n >= 0) {
                x1 = n % boardCols;
                y1 = n / boardCols;
                x2 = boardCols - x1 - 1;
                y2 = boardRows - y1 - 1;
                c1 = x1 + y1 * 7;
                c2 = x2 + y2 * 7;
                if (c2 < c1) {
                    return;
                }
                cardHidden[c1] = 0;
                cardHidden[c2] = 0;
                animOffsets[c1] = -1;
                animOffsets[c2] = -1;
            }
        }
        // Phase 30 ends the sequence for every slot and hands control to the menu with cursorPos
        // 1.
        if (phase == 30) {
            if (cursorRow2 == 0) {
                if (isPlayerReady()) {
                    stopSound();
                }
                playSound(3);
            }
            cursorPos = 1;
            setState(2);
            setMenu(menuItems);
        }
    }

    private static void anted() {
        if (hasTitle) {
            stopSound();
            checkProgress();
            return;
        }
        showMenu();
    }

    private static void amyl() {
        playSound(34);
        setFocusIndex(8);
        resetTypeCounts(true);
    }

    private static void testa2() {
        phase++;
        // Forces a repaint on every tick.
        redrawFlag = -1;
        if (hasTitle && phase == 1 && boardTop > 0) {
            playSound(23);
        }

        // Input is ignored until phase reaches 10, that is, for the first nine ticks.
        if (phase >= 10 && keyState != 0) {
            stopSound();
            stopEffects();
            if (!hasTitle) {
                redrawFlag = -1;
                drawPhase = -1;
                phase = 0;
                resetScreen();
                if (activeLines == 0 || activeLines == 64) {
                    anted();
                } else {
                    isLevelDone = true;
                }
            } else {
                // With hintY at -1, phase and redraw state are left unchanged before anted runs.
                if (hintY == -1) {
                    anted();
                    return;
                }
                redrawFlag = -1;
                drawPhase = -1;
                phase = 0;
                resetScreen();
                if (activeLines >= 65 && bonusTimer == 0) {
                    enterMode(1);
                }
            }
        } else if (isLevelDone) {
            isLevelDone = false;
            redrawFlag = -1;
            drawPhase = -1;
            phase = 0;
            setFocusIndex(21);
        }
    }

    private static void curvet(Graphics g) {
        // The drawPhase pass builds the panel through screenGraphics once. The redrawFlag pass
        // repaints background and the tiles onto g. Each flag is cleared so its pass runs only
        // when requested.
        if (drawPhase != 0) {
            drawPhase = 0;
            int n;
            for (n = 0; n < 6; ++n) {
                errorArgs[n] = n;
            }
            // sort indices by descending value
            boolean swapped;
            // Bubble sort of six indices by channelPitches, largest first. The flag is true when a
            // pass made no swap, so the loop repeats until one pass changes nothing. The strict
            // comparison keeps equal values in index order.
            do {
                swapped = true;
                for (n = 0; n < 5; ++n) {
                    if (channelPitches[errorArgs[n]] < channelPitches[errorArgs[n + 1]]) {
                        swapped = false;
                        int t = errorArgs[n];
                        errorArgs[n] = errorArgs[n + 1];
                        errorArgs[n + 1] = t;
                    }
                }
            } while (!swapped);
            // Drops trailing zero values from the sorted order, so only non-zero entries are
            // drawn. Example: pitches {0,5,0,3,0,0} sort to indices {1,3,0,2,4,5}, and the count
            // becomes 2.
            retryLimit = 6;
            while (retryLimit > 0 && channelPitches[errorArgs[retryLimit - 1]] == 0) {
                retryLimit--;
            }
            drawBackdrop();
            drawPanel(screenGraphics, 56, 148, true, smallFont, getString(79), true);
            menuLineY = boardOffsetY + 11;
            // errorCode serves as the row counter here. Each row sits 14 pixels below the previous
            // one, starting at menuLineY.
            errorCode = 0;
            int factor = boardTop > 0 ? 32 : 0;
            if (hasTitle) {
                drawOffsetRow(factor, menuLineY + errorCode * 14, 98, formatUnit(cameraY));
                errorCode++;
            } else if (activeSlot != 4) {
                drawOffsetRow(factor, menuLineY + errorCode * 14, 98, formatUnit(cameraY));
                errorCode++;
            }
            if (hasTitle) {
                smallFont.drawString(screenGraphics, getString(99), 12, menuLineY + errorCode * 14, 20);
                smallFont.drawString(screenGraphics, formatUnit(dragStart), 228, menuLineY + errorCode * 14, 24);
            } else {
                smallFont.drawString(screenGraphics, getString(99), 12, menuLineY + errorCode * 14, 20);
                smallFont.drawString(screenGraphics, formatUnit(checksum), 228, menuLineY + errorCode * 14, 24);
            }
            errorCode++;
            drawValueRow(menuLineY + errorCode * 14, 97, new String(byteBuffer, 0, writeNumber(hitTotal, 10, -1)));
            errorCode++;
            drawValueRow(menuLineY + errorCode * 14, 100, new String(byteBuffer, 0, writeNumber(comboEvents, 10, -1)));
            errorCode++;
            drawValueRow(menuLineY + errorCode * 14, 81, new String(byteBuffer, 0, writeNumber(maxGroupSize, 10, -1)));
            errorCode++;
            drawValueRow(menuLineY + errorCode * 14, 82, new String(byteBuffer, 0, writeNumber(maxScore, 10, -1)));
            errorCode++;
            for (n = 0; n < retryLimit; ++n) {
                // Spreads the entries evenly across 240 pixels. With 2 entries, x is 80 and 160.
                int x = (n + 1) * 240 / (retryLimit + 1);
                int value = channelPitches[errorArgs[n]];
                smallFont.drawString(screenGraphics, Integer.toString(value), x, menuLineY + 11 + 112 + 0, 17);
            }
        }
        if (redrawFlag != 0) {
            redrawFlag = 0;
            g.drawImage(background, 0, 0, 0);
            drawCaption(g, smallFont, getString(71), 1);
            for (int n = 0; n < retryLimit; ++n) {
                int x = (n + 1) * 240 / (retryLimit + 1);
                drawTile(g, errorArgs[n], x, menuLineY + 11 + 98 + 0, true);
            }
        }
    }

    private static void propound() {
        String prize = getString(200);
        // Entry text is shown when its flag is 1 or bit 64 of collected is set. Otherwise the text
        // with id 200 is used.
        if (levelFlagsE[cursor] == 1 || (collected & 64) != 0) {
            prize = getString(201 + cursor);
        }
        drawDialog(screenGraphics, 65 + 65, 197, smallFont, getString(textIndex), smallFont, prize, 157, 1, sprites[36], 15,
                false, 11, cursor + 1, betPerLine);
        int y = boardOffsetY + 11;
        for (int n = 0; n < 15; ++n) {
            if (levelFlagsE[n] == 1 || (collected & 64) != 0) {
                sprites[36].drawFrame(screenGraphics, 16 + n, 120, y, 0, 0, 0);
            }
        }
        // The frame at 31 + cursor marks the selected entry on top of the shown ones.
        sprites[36].drawFrame(screenGraphics, 31 + cursor, 120, y, 0, 0, 0);
    }

    private static void denote() {
        currentLevel = -1;
        // Slot 14 is cleared first, so the search stops at the first locked level among 0-13, or
        // at 14 when all of them are set.
        if (levelUnlocked[14] == 1) {
            levelUnlocked[14] = 0;
        }
        do {
            currentLevel++;
        } while (currentLevel < 14 && levelUnlocked[currentLevel] == 1);
        openResource("/d7", true);
        int n = 0;
        byte[] levelData = readResource(currentLevel, false);
        closeResource();
        // The level record is the column count, the row count, then one byte per cell, row by row,
        // over the clamped board size only.
        boardCols = levelData[n++];
        boardRows = levelData[n++];
        // Clamped to 7 because every per-cell array uses a fixed 7x7 layout of 49 entries.
        if (boardCols > 7) {
            boardCols = 7;
        }
        if (boardRows > 7) {
            boardRows = 7;
        }
        colorCount = 6;
        int cell = 0;
        bestAge = 0;
        for (int y = 0; y < 7; ++y) {
            for (int x = 0; x < 7; ++x, ++cell) {
                cellMarks[cell] = 0;
                cardHidden[cell] = 1;
                cellAges[cell] = 0;
                if (x < boardCols && y < boardRows) {
                    // Masked so the byte reads as 0-255.
                    cellTypes[cell] = levelData[n++] & 0xFF;
                    // Bit 64 keeps the low six bits and adds 4096, so byte 69 becomes 4101. This
                    // also clears bit 128, so when both bits are set the 128 case below never
                    // applies.
                    if ((cellTypes[cell] & 64) != 0) {
                        cellTypes[cell] = (cellTypes[cell] & 63) | 4096;
                    }
                    // Reached with bit 128 still set only when bit 64 was clear.
                    if ((cellTypes[cell] & 128) != 0) {
                        cellTypes[cell] = (cellTypes[cell] & 63) | 128;
                    }
                } else {
                    // Cells outside the level's board get type 26.
                    cellTypes[cell] = 26;
                }
                cardHomeX[cell] = x * 30;
                cardHomeY[cell] = y * 28;
                cardCurX[cell] = x * 30;
                cardCurY[cell] = y * 28;
                animOffsets[cell] = cellTypes[cell];
                cellStates[cell] = 2;
            }
        }
        // -1 means the history is empty, so the first saved snapshot goes to index 0.
        gridAnimTimer = -1;
        gridAnimStep = -1;
        bannerShown = true;
        autoPlay = false;
        hintCooldown = 0;
        cameraY = 0;
        levelIndex = currentLevel;
        boardBase = boardCols;
        animPhase = boardRows;
        // Last pixel of the board: with 6 columns boardMaxX is 179.
        boardMaxX = 30 * boardBase - 1;
        boardMaxY = 28 * animPhase - 1;
    }

    /**
     * Steps through the saved history, in activeSlot 4 only. Key bit 2 goes back and bit 8 goes
     * forward.
     */
    private static void annihilated() {
        if (activeSlot != 4) {
            return;
        }
        if ((keyState & 2) != 0) {
            // Index 0 is the oldest snapshot, and stepping back stops there.
            if (gridAnimTimer <= 0) {
                return;
            }
            cameraX--;
            gridAnimTimer--;
        } else {
            if ((keyState & 8) == 0) {
                return;
            }
            // Stepping forward stops at the newest snapshot, gridAnimStep.
            if (gridAnimTimer == gridAnimStep) {
                return;
            }
            cameraX++;
            gridAnimTimer++;
        }
        for (int cell = 0; cell < 49; ++cell) {
            cellTypes[cell] = gridSymbolHistory[gridAnimTimer][cell];
        }
        headerB = paylineHistory[gridAnimTimer][0];
        creditsShown = paylineHistory[gridAnimTimer][1];
        bestStage = paylineHistory[gridAnimTimer][2];
        counterA = paylineHistory[gridAnimTimer][3];
        counterC = paylineHistory[gridAnimTimer][4];
        counterE = paylineHistory[gridAnimTimer][5];
        counterG = paylineHistory[gridAnimTimer][6];
        counterH = paylineHistory[gridAnimTimer][7];
        counterI = paylineHistory[gridAnimTimer][8];
        hitTotal = paylineHistory[gridAnimTimer][9];
        counterF = paylineHistory[gridAnimTimer][10];
        comboEvents = paylineHistory[gridAnimTimer][11];
        maxGroupSize = paylineHistory[gridAnimTimer][12];
        maxScore = paylineHistory[gridAnimTimer][13];
        for (int row = 0; row < 6; ++row) {
            channelStarts[row] = paylineHistory[gridAnimTimer][14 + row];
            channelPitches[row] = paylineHistory[gridAnimTimer][20 + row];
        }
        // Restoring resets phase and gameState to 0 before hints are rescanned and buttons
        // repainted.
        phase = 0;
        gameState = 0;
        scanHints();
        paintButtons(screenGraphics);
    }

    /**
     * Writes a snapshot of the board and counters just above the current history position and
     * makes it the newest entry. Any states that could have been stepped forward to are dropped.
     */
    private static void calvinistic() {
        // The history arrays must have a row for every index this can reach.
        gridAnimTimer++;
        for (int cell = 0; cell < 49; ++cell) {
            gridSymbolHistory[gridAnimTimer][cell] = cellTypes[cell];
        }
        // Slots 0-13 hold the scalar counters, 14-19 channelStarts and 20-25 channelPitches.
        // annihilated reads them back by the same indices, so both lists must change together.
        paylineHistory[gridAnimTimer][0] = headerB;
        paylineHistory[gridAnimTimer][1] = creditsShown;
        paylineHistory[gridAnimTimer][2] = bestStage;
        paylineHistory[gridAnimTimer][3] = counterA;
        paylineHistory[gridAnimTimer][4] = counterC;
        paylineHistory[gridAnimTimer][5] = counterE;
        paylineHistory[gridAnimTimer][6] = counterG;
        paylineHistory[gridAnimTimer][7] = counterH;
        paylineHistory[gridAnimTimer][8] = counterI;
        paylineHistory[gridAnimTimer][9] = hitTotal;
        paylineHistory[gridAnimTimer][10] = counterF;
        paylineHistory[gridAnimTimer][11] = comboEvents;
        paylineHistory[gridAnimTimer][12] = maxGroupSize;
        paylineHistory[gridAnimTimer][13] = maxScore;
        for (int row = 0; row < 6; ++row) {
            paylineHistory[gridAnimTimer][14 + row] = channelStarts[row];
            paylineHistory[gridAnimTimer][20 + row] = channelPitches[row];
        }
        gridAnimStep = gridAnimTimer;
        bannerShown = false;
    }

    private static void paintButtons(Graphics g) {
        // Nothing is drawn in gameState 6 or 7.
        if (gameState != 7 && gameState != 6) {
            buttonFont.setStyle(1);
            buttonFont.drawString(g, getString(75), 19, 257, 36);
            buttonFont.drawString(g, getString(76), 236, 257, 40);
            // Style goes back to 0 so later buttonFont text uses the default style.
            buttonFont.setStyle(0);
            return;
        }
    }

    private static void lower(Graphics g) {
        drawHud();
        g.drawImage(background, 0, 0, 0);
        // -1 means no pick. Each picked card is drawn centred in its cell over the background.
        if (firstPick != -1) {
            drawTile(g, cellTypes[firstPick], boardOriginX + cardHomeX[firstPick] + 15,
                    boardOriginY + cardHomeY[firstPick] + 14, false);
        }
        if (hintCellB != -1) {
            drawTile(g, cellTypes[hintCellB], boardOriginX + cardHomeX[hintCellB] + 15,
                    boardOriginY + cardHomeY[hintCellB] + 14, false);
        }
        // isBoardCleared is true exactly when cardTotal is non-zero.
        if (cardTotal == 0) {
            isBoardCleared = false;
        } else {
            isBoardCleared = true;
        }
        drawSprites(g);
        drawSparkles(g);
        drawPhase = 0;
    }

    private static void inserted() {
        if (!showHelp) {
            // Twelve ticks make one elapsed second, and levelDelay counts down at the same rate.
            comboCount3++;
            if (comboCount3 >= 12) {
                comboCount3 = 0;
                elapsedSeconds++;
                levelDelay--;
            }
            phase++;
            processInputQueue();
            // Bits 32 and 16384 of keyState pick the cell under the cursor.
            if ((keyState & 16416) != 0) {
                if (firstPick == -1 || hintCellB == -1) {
                    int cell = cursorCol2 + cursorRow * 7;
                    // Only cells of type 25 can be picked, and never one already picked.
                    if (cellTypes[cell] == 25) {
                        if (cell != firstPick && cell != hintCellB) {
                            playSound(7);
                            // phase restarts at 0 on each pick, so the reveal at phase 2 and the
                            // comparison at phase 6 count from the latest pick.
                            phase = 0;
                            Sprite2 tile = new Sprite2(1, new int[]{3}, sprites[34],
                                    boardOriginX + cardHomeX[cell], boardOriginY + cardHomeY[cell]);
                            addSprite(tile);
                            if (firstPick == -1) {
                                firstPick = cell;
                            } else {
                                hintCellB = cell;
                            }
                            if (firstPick == hintCellB) {
                                firstPick = -1;
                                hintCellB = -1;
                            }
                        }
                    }
                }
                if (firstPick != -1 && hintCellB != -1) {
                    gridPickIndex++;
                }
            }
            // Ends the round at once. Phase 10 with cardTotal 0 takes the finish branch below, and
            // setting gridPickIndex to the pair count makes the accuracy 100.
            if (confirmPending) {
                dragOffset = 0;
                phase = 10;
                cardTotal = 0;
                gridMinX = boardCols * boardRows;
                gridPickIndex = boardCols * boardRows / 2;
                hudBuffer[currentSlot] = 1;
            }
        } else {
            // While showHelp is set, no input is read and phase only advances.
            phase++;
        }
        if (phase == 2) {
            if (firstPick != -1) {
                // Phase 2 turns the picked cells face up by copying their stored values.
                cellTypes[firstPick] = cardValues[firstPick];
            }
            if (hintCellB != -1) {
                cellTypes[hintCellB] = cardValues[hintCellB];
            }
        }
        if (phase == 6 && firstPick != -1 && hintCellB != -1) {
            if (cardValues[firstPick] == cardValues[hintCellB]) {
                playSound(11);
                Sprite2 tile = new Sprite2(1, new int[]{0}, sprites[39 + cardValues[firstPick]],
                        boardOriginX + cardHomeX[firstPick] + 15,
                        boardOriginY + cardHomeY[firstPick] + 14);
                addSprite(tile);
                Sprite2 effect = new Sprite2(1, new int[]{0, cardValues[firstPick]}, bgSprite,
                        boardOriginX + cardHomeX[firstPick] + 15,
                        boardOriginY + cardHomeY[firstPick] + 14);
                insertSprite(effect, 1);
                tile = new Sprite2(1, new int[]{0}, sprites[39 + cardValues[hintCellB]],
                        boardOriginX + cardHomeX[hintCellB] + 15,
                        boardOriginY + cardHomeY[hintCellB] + 14);
                addSprite(tile);
                effect = new Sprite2(1, new int[]{0, cardValues[hintCellB]}, bgSprite,
                        boardOriginX + cardHomeX[hintCellB] + 15,
                        boardOriginY + cardHomeY[hintCellB] + 14);
                addSprite(effect);
                // Bit 32768 marks a matched cell.
                cellTypes[firstPick] |= 32768;
                cellTypes[hintCellB] |= 32768;
                sprites[34].drawFrame(screenGraphics, 9, boardOriginX + cardHomeX[firstPick],
                        boardOriginY + cardHomeY[firstPick], 0, 0, 0);
                sprites[34].drawFrame(screenGraphics, 9, boardOriginX + cardHomeX[hintCellB],
                        boardOriginY + cardHomeY[hintCellB], 0, 0, 0);
                if (backgroundSprite != null) {
                    // frame index is the cell's position within the level's own board size
                    int cx = firstPick % 7;
                    int cy = firstPick / 7;
                    // Example: cell 15 on a 6-column board has cx 1, cy 2 and frame 13.
                    int frameIdx = cx + cy * boardCols;
                    backgroundSprite.drawPiece(screenGraphics, frameIdx,
                            boardOriginX + cardHomeX[firstPick], boardOriginY + cardHomeY[firstPick], 0);
                    cx = hintCellB % 7;
                    cy = hintCellB / 7;
                    frameIdx = cx + cy * boardCols;
                    backgroundSprite.drawPiece(screenGraphics, frameIdx,
                            boardOriginX + cardHomeX[hintCellB], boardOriginY + cardHomeY[hintCellB], 0);
                }
                // A match removes two cards from cardTotal. When it reaches 0, the round ends at
                // phase 10.
                cardTotal -= 2;
                gridMinX += 2;
                firstPick = -1;
                hintCellB = -1;
            } else {
                playSound(10);
            }
        }
        if (phase == 10) {
            if (cardTotal == 0) {
                playSound(14);
                showHelp = true;
                hudBuffer[currentSlot] = 1;
                int accuracy;
                if (gridPickIndex == 0) {
                    accuracy = 0;
                } else {
                    // Pairs times 100, divided by attempts, in integer arithmetic. A 6x6 board
                    // solved in 24 attempts gives 18*100/24 = 75. A zero attempt count gives 0
                    // instead of dividing by zero.
                    accuracy = boardCols * boardRows / 2 * 100 / gridPickIndex;
                }
                // The best accuracy is kept only when hasTitle is false.
                if (!hasTitle && accuracy > bestScore3) {
                    bestScore3 = accuracy;
                }
                int zeroValue = 0;
                return;
            }
            // A mismatched pair stays face up until phase 10, then both cells go back to type 25.
            if (firstPick != -1 && hintCellB != -1) {
                if (cardValues[firstPick] != cardValues[hintCellB]) {
                    cellTypes[firstPick] = 25;
                    cellTypes[hintCellB] = 25;
                    animOffsets[firstPick] = -1;
                    animOffsets[hintCellB] = -1;
                    firstPick = -1;
                    hintCellB = -1;
                }
            }
        }
        // Two ticks after the finish, the board is torn down and focus moves on.
        if (cardTotal == 0 && phase == 12) {
            if (backgroundSprite != null) {
                backgroundSprite = null;
            }
            resetTypeCounts(true);
            phase = 0;
            comboCount2 = 0;
            clearSprites();
            setFocusIndex(6);
            clearRegion(3, 245, 11, 13);
        }
    }
}
