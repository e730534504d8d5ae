import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static state and logic for a 7 by 7 board. Cells are indexed row * 7 + column, and each cell is
 * 30 by 28 pixels.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Indexed by pickup kind 0 to 4; the value becomes the first parameter of the pickup sprite.
     */
    public static final int[] levelSteps = {15, 31, 48, 64, 80};
    public static final int[] lookupTable;
    public static final boolean[] effectLevels;
    public static final int[] auxTable;
    public static final int[] dataTable;
    public static boolean fadingOut;
    public static Image screenImage;
    public static Graphics screenGraphics;
    public static int[] cellPositions;
    public static int[] cellAlive;
    public static int[] cellFlags;
    public static int[] cellFlags2;
    public static int[] cellAnchorY;
    public static int[] cellSeeds;
    public static int[] cellCounts;
    public static byte difficulty;
    public static int cellIndex;
    public static int bonusTotal;
    public static int boardCols;
    public static int boardRows;
    public static int animPhase;
    public static int[] cellTypes;
    public static int[] cardValues;
    public static int[] boardCells;
    public static byte[] cardHidden;
    public static byte[] cellDistance;
    public static byte[] cellFlashTimers;
    public static byte[] cellAlpha;
    public static int[] cellAges;
    public static int bestAge;
    public static int[] cellStates;
    public static int[] cardHomeX;
    public static int[] cardHomeY;
    public static int[] buttonState;
    public static int[] coordsA;
    public static int boardOriginY;
    public static int boardOriginX;
    public static int gameState;
    public static int phase;
    public static int bonusSpeed;
    public static int activeSlot;
    public static int firstPick;
    public static int hintCellB;
    public static int bonusCount;
    public static int[] groupSizes;
    public static int[] groupStarts;
    public static byte[] groupOrientations;
    public static int cameraY;
    public static int bufferTimer;
    public static int groupCount;
    public static int countA;
    public static int cellsRemaining;
    public static int cellsTotal;
    public static boolean showHelp;
    public static boolean bonusRound;
    public static boolean levelWon;
    public static int comboCount2;
    public static int levelDelay;
    public static int prevLevelDelay;
    public static int buttonCount;
    public static int buttonHover;
    public static int buttonPressed;
    public static int buttonReleased;
    public static int buttonWidth;
    public static int buttonHeight;
    public static byte bgColor;
    public static int menuWidth;
    public static byte[] bonusFlags;
    public static int bonusIndex3;
    public static byte[] bossFlags;
    public static int bossIndex;
    public static byte[] killFlags;
    public static int killIndex;
    public static byte[] levelFlagsE;
    public static int levelIndexE;
    public static boolean animating;
    public static boolean fullBoardMode;
    public static int cooldown;

    public static int[] typeCounts;

    public static int[] channelDurations;

    public static int soundTickA;
    public static int comboEvents;
    public static int maxGroupSize;
    public static int creditsShown;

    public static int counterE;
    public static int counterF;
    public static int counterG;
    public static int counterH;
    public static int counterI;
    public static int headerG;

    public static int activeSpriteCount;

    public static int inputMask;
    public static Sprite smallFont;
    public static Sprite[] sprites;
    public static Sprite bgSprite;

    /**
     * Runs one step of a resolve pass. After the ++ below, phase goes 0 to 1 (setup, set straight
     * to 2), stays at 2 while any flash timer counts down, stays at 3 while any cellDistance
     * counts down, and finalises once no countdown ran this call and activeSpriteCount is 0. Each
     * countdown loop sets phase one below its own stage, so the next call's ++phase returns to
     * that same stage.
     */
    private static void tick2() {
        // These two are assigned only in the setup block and stay -1 on every later call. The link
        // sprite in phase 2 can therefore appear only for a cell whose flash timer hits zero on
        // the setup call itself. markCell keeps only the last group's value.
        int linkCell = -1;
        int markCell = -1;
        processInputQueue();
        // A cooldown stops everything after input handling, including the phase counter. Pickups
        // set it to 5, 20 or 50.
        if (cooldown > 0) {
            --cooldown;
            return;
        }
        ++phase;
        if (phase == 1) {
            phase = 2;
            for (int cell = 0; cell < 49; ++cell) {
                cellDistance[cell] = 0;
                cellFlashTimers[cell] = 0;
                if (groupCount != 0) {
                    cellAlpha[cell] = 0;
                }
            }
            buttonPressed = boardCols;
            buttonReleased = 0;
            buttonWidth = boardRows;
            buttonHeight = 0;
            bgColor = 7;
            buttonHover = 0;
            menuWidth = 1;
            for (int g = 0; g < groupCount; ++g) {
                // Groups of 3, 4 and 5 are tallied separately; longer groups are not counted here.
                switch (groupSizes[g]) {
                    case 3 -> ++counterG;
                    case 4 -> ++counterH;
                    case 5 -> ++counterI;
                    default -> {
                    }
                }
            }
            // comboEvents counts passes with more than one group. maxGroupSize and creditsShown
            // keep the highest number of groups in one pass, not the longest group.
            if (groupCount > 1) {
                ++comboEvents;
                if (maxGroupSize < groupCount) {
                    maxGroupSize = groupCount;
                }
                if (creditsShown < groupCount) {
                    creditsShown = groupCount;
                }
            }
            // The score is only computed for these slots; any other slot keeps buttonHover at 0.
            if (activeSlot == 0 || activeSlot == 1 || activeSlot == 2 || activeSlot == 3 || activeSlot == 7 || activeSlot == 6 || activeSlot == 8) {
                if (groupCount == 0) {
                    buttonHover = 4 * buttonCount;
                    for (int cell = 0; cell < 49; ++cell) {
                        if (cardValues[cell] != 0) {
                            buttonHover += buttonCount;
                        }
                    }
                } else if (fullBoardMode) {
                    int count = 0;
                    for (int cell = 0; cell < 49; ++cell) {
                        if (cardValues[cell] != 0) {
                            ++count;
                        }
                    }
                    buttonHover = count * buttonCount;
                } else {
                    int count;
                    int groupTotal;
                    int g;
                    // each group scores 4^(size - 3)
                    for (count = 0, g = 0; g < groupCount; count += groupTotal) {
                        int mult;
                        mult = 1;
                        for (int k = groupSizes[g] - 3; k > 0; --k) {
                            mult *= 4;
                        }
                        groupTotal = mult;
                        ++g;
                    }
                    // For two groups of 3 and 4 with bufferTimer 1, count is 1 + 4 = 5, so
                    // buttonHover is (2 * 5 + 0) * buttonCount = 10 * buttonCount.
                    buttonHover = (groupCount * count + bufferTimer - 1) * buttonCount;
                }
            }
            int g;
            linkCell = -1;
            for (g = 0; g < groupCount; ++g) {
                int size = groupSizes[g];
                int flagged = 0;
                markCell = -1;
                int j;
                // Orientation 2 runs along a row with step 1; any other value steps by 7, down a
                // column. groupStarts plus size-1 steps must stay within the 49 cells.
                if (groupOrientations[g] == 2) {
                    for (j = 0; j < size; ++j) {
                        spreadCell(groupStarts[g] + j);
                        // Per group, only the first cell equal to hintCellB or firstPick gets
                        // cellAlpha = size. Otherwise a fixed cell near the middle gets 4 or 7
                        // after the loop. Values 4 to 7 stop phase 2 from drawing the bgSprite
                        // overlay.
                        if (size > 3 && bufferTimer == 1 && flagged == 0 && (groupStarts[g] + j == hintCellB || groupStarts[g] + j == firstPick)) {
                            cellAlpha[groupStarts[g] + j] = (byte) size;
                            flagged = 1;
                        }
                        if (bufferTimer == 1 && !fullBoardMode && activeSlot != 4 && groupCount > 1 && (groupStarts[g] + j == hintCellB || groupStarts[g] + j == firstPick)
                                && linkCell == -1) {
                            linkCell = groupStarts[g] + j;
                        }
                    }
                    if (size > 3 && flagged == 0) {
                        switch (size) {
                            case 4 -> cellAlpha[groupStarts[g] + 1] = 4;
                            case 5 -> cellAlpha[groupStarts[g] + 2] = 7;
                            case 6 -> cellAlpha[groupStarts[g] + 2] = 7;
                            default -> cellAlpha[groupStarts[g] + 3] = 7;
                        }
                    }
                    if (bufferTimer == 3) {
                        switch (size) {
                            case 3 -> markCell = groupStarts[g] + 1;
                            case 4 -> markCell = groupStarts[g] + 1;
                            case 5 -> markCell = groupStarts[g] + 2;
                            case 6 -> markCell = groupStarts[g] + 2;
                            default -> markCell = groupStarts[g] + 3;
                        }
                    }
                } else {
                    for (j = 0; j < size; ++j) {
                        spreadCell(groupStarts[g] + j * 7);
                        if (size > 3 && bufferTimer == 1 && flagged == 0 && (groupStarts[g] + j * 7 == hintCellB || groupStarts[g] + j * 7 == firstPick)) {
                            cellAlpha[groupStarts[g] + j * 7] = (byte) size;
                            flagged = 1;
                        }
                        if (bufferTimer == 1 && !fullBoardMode && activeSlot != 4 && groupCount > 1 && (groupStarts[g] + j * 7 == hintCellB || groupStarts[g] + j * 7 == firstPick)
                                && linkCell == -1) {
                            linkCell = groupStarts[g] + j * 7;
                        }
                    }
                    if (size > 3 && flagged == 0) {
                        switch (size) {
                            case 4 -> cellAlpha[groupStarts[g] + 7] = 4;
                            case 5 -> cellAlpha[groupStarts[g] + 14] = 7;
                            case 6 -> cellAlpha[groupStarts[g] + 14] = 7;
                            default -> cellAlpha[groupStarts[g] + 21] = 7;
                        }
                    }
                    if (bufferTimer == 3) {
                        switch (size) {
                            case 3 -> markCell = groupStarts[g] + 7;
                            case 4 -> markCell = groupStarts[g] + 7;
                            case 5 -> markCell = groupStarts[g] + 14;
                            case 6 -> markCell = groupStarts[g] + 14;
                            default -> markCell = groupStarts[g] + 21;
                        }
                    }
                }
                if (markCell != -1) {
                    int col = markCell % 7;
                    int row = markCell / 7;
                    int x = boardOriginX + col * 30 + 15;
                    int y = boardOriginY + row * 28 + 14;
                    Sprite2 sprite;
                    insertSprite(sprite = new Sprite2(2, new int[]{468, 7, 1}, smallFont, x, y), 51);
                }
            }
            for (g = 0; g < 49; ++g) {
                spreadCell(g);
            }
            if (counterF > counterE) {
                counterE = counterF;
            }
            soundTickA += groupCount;
            for (g = 0; g < groupCount; ++g) {
                int type;
                // Each group is counted under the type of its first cell, and only types 0 to 5
                // have a slot.
                if ((type = cellTypes[groupStarts[g]]) < 6) {
                    channelDurations[type]++;
                }
            }
            if (groupCount >= 1) {
                int soundId = 11;
                int largest = 0;
                for (g = 0; g < groupCount; ++g) {
                    if (groupSizes[g] > largest) {
                        largest = groupSizes[g];
                    }
                }
                // Sound 12 plays when any group is longer than 3; otherwise sound 11 plays.
                if (largest > 3) {
                    soundId = 12;
                }
                playSound(soundId);
            }
        }
        // While slot 6 has showHelp set, every call returns here and the countdown stages never
        // run. The call after setup, at phase 3, posts the score and closes the round.
        if (activeSlot == 6 && showHelp) {
            if (phase == 3) {
                buttonHover *= menuWidth;
                showScorePopup(buttonHover, boardOriginX + (buttonPressed + buttonReleased) * 30 / 2, boardOriginY + (buttonWidth + buttonHeight) * 28 / 2);
                levelWon = false;
                if (levelIndexE >= 0) {
                    levelFlagsE[levelIndexE] = 1;
                }
                syncRecordStore(true);
                phase = 0;
                comboCount2 = 0;
                clearSprites();
                setFocusIndex(6);
                clearRegion(3, 245, 11, 13);
            }
            return;
        }
        if (activeSlot == 6 && levelWon) {
            if (phase == 1) {
                int textId;
                setCurrentText(getString(textId = (370 + levelIndexE)));
                initAutoScreen(1);
                setCurrentText(getString(textId));
                setSubText(getString(68));
                setFooterText(getString(462));
                computeContentWidth();
                startPanelSlide(5, 5);
            } else {
                levelWon = false;
                showMenu();
            }
        }
        if (phase == 2) {
            for (int cell = 0; cell < 49; ++cell) {
                if (cellDistance[cell] != 0) {
                    if (cellFlashTimers[cell] > 0) {
                        --cellFlashTimers[cell];
                        phase = 1;
                        if (cellFlashTimers[cell] == 0) {
                            int col = cell % 7;
                            int row = cell / 7;
                            int x = boardOriginX + col * 30 + 15;
                            int y = boardOriginY + row * 28 + 14;
                            int type;
                            // The low 8 bits hold the piece type, and below 6 it is a plain piece.
                            // Flagged special pieces therefore still get their piece sprite.
                            if ((type = cellTypes[cell] & 255) < 6) {
                                Sprite2 sprite;
                                insertSprite(sprite = new Sprite2(1, new int[]{0}, sprites[(39 + type)], x, y), 1);
                                if (cellAlpha[cell] <= 3 || cellAlpha[cell] > 7) {
                                    insertSprite(sprite = new Sprite2(1, new int[]{0, type}, bgSprite, x, y), 1);
                                }
                                if (linkCell == cell && markCell == -1) {
                                    insertSprite(sprite = new Sprite2(2, new int[]{467, 7, 1}, smallFont, x, y), 51);
                                }
                            }
                            // Flag 3840 (the bufferTimer 3 pieces) plays sound 19. Flag 4096
                            // (size-4 pieces) also adds two frames from sprites[30]: 0 and 1 when
                            // the card value is 1, otherwise 2 and 3.
                            if (cardValues[cell] != 0) {
                                if ((cellTypes[cell] & 3840) != 0) {
                                    playSound(19);
                                } else if ((cellTypes[cell] & 4096) != 0) {
                                    int val;
                                    val = cardValues[cell] == 1 ? 0 : 2;
                                    addSprite(new Sprite2(1, new int[]{val}, sprites[30], x, y));
                                    addSprite(new Sprite2(1, new int[]{val + 1}, sprites[30], x, y));
                                    playSound(19);
                                }
                                if (type < 6) {
                                    --typeCounts[type];
                                }
                                // marks the cell as already handled in this pass
                                cellTypes[cell] |= 32768;
                            }
                        }
                    }
                }
            }
        }
        if (phase == 3) {
            // When any bit of 16416 is set in inputMask, every running distance drops to 1, so the
            // loop below finishes them all this call.
            if ((inputMask & 16416) != 0) {
                for (int cell = 0; cell < 49; ++cell) {
                    if (cellDistance[cell] > 0) {
                        cellDistance[cell] = 1;
                    }
                }
            }
            for (int cell = 0; cell < 49; ++cell) {
                if (cellDistance[cell] > 0) {
                    int x;
                    phase = 2;
                    --cellDistance[cell];
                    if (animating && cellDistance[cell] == 0) {
                        // Cell c sits at column c % 7 and row c / 7 on a 30 by 28 pixel grid. For
                        // example, cell 17 is column 3, row 2, with its corner at the origin plus
                        // (90, 56). sprites[34] is drawn at that corner; other sprites add (15,
                        // 14) to reach the centre.
                        int col = cell % 7;
                        int row = cell / 7;
                        x = boardOriginX + col * 30;
                        int y = boardOriginY + row * 28;
                        ++cellAges[cell];
                        if (cellAges[cell] > bestAge) {
                            bestAge = cellAges[cell];
                        }
                        if (cardHidden[cell] > 0) {
                            Sprite2 sprite;
                            addSprite(sprite = new Sprite2(1, new int[]{0}, sprites[34], x, y));
                            markActive(sprite);
                            --cardHidden[cell];
                            if (cardHidden[cell] == 0) {
                                // A newly uncovered cell with no pickup can become a kind-20
                                // bonus. That needs three things: the slot's effectLevels entry is
                                // set, levelDelay is under half of prevLevelDelay, and
                                // randomInt(100) comes out below 5.
                                if (boardCells[cell] == -1 && effectLevels[activeSlot] && levelDelay < prevLevelDelay / 2 && randomInt(100) < 5) {
                                    boardCells[cell] = 20;
                                }
                                // Slot 2 counts fully uncovered cells and is won when
                                // cellsRemaining reaches cellsTotal.
                                if (activeSlot == 2) {
                                    ++cellsRemaining;
                                    if (cellsRemaining == cellsTotal) {
                                        showHelp = true;
                                        killFlags[killIndex] = 1;
                                    }
                                }
                                sprites[34].drawFrame(screenGraphics, 3, x, y, 0, 0, 0);
                            }
                        } else {
                            Sprite2 sprite;
                            addSprite(sprite = new Sprite2(1, new int[]{1}, sprites[34], x, y));
                            markActive(sprite);
                        }
                        playSound(9);
                        if (boardCells[cell] >= 0) {
                            int x2;
                            int y2;
                            int allCollected;
                            int bonusKind = boardCells[cell];
                            x += 15;
                            y += 14;
                            if (bonusKind == 20) {
                                // This adds a quarter of prevLevelDelay, capped at prevLevelDelay.
                                // With prevLevelDelay 400 and levelDelay 350, the sum 450 is
                                // clamped to 400.
                                levelDelay += prevLevelDelay / 4;
                                if (levelDelay > prevLevelDelay) {
                                    levelDelay = prevLevelDelay;
                                }
                                playSound(16);
                                Sprite2 sprite;
                                (sprite = new Sprite2(1, new int[]{0}, sprites[35], x, y)).delay = 3;
                                addSprite(sprite);
                                markActive(sprite);
                                cooldown = 5;
                                boardCells[cell] = -1;
                            } else if (bonusKind == 768) {
                                showPairDialog(4, x, y);
                                cooldown = 5;
                                boardCells[cell] = -1;
                            } else if (bonusKind == 512) {
                                showPairDialog(3, x, y);
                                cooldown = 5;
                                boardCells[cell] = -1;
                            } else if (bonusKind == 256) {
                                showPairDialog(2, x, y);
                                cooldown = 5;
                                boardCells[cell] = -1;
                            } else if (bonusKind == 30) {
                                playSound(17);
                                Sprite2 sprite;
                                (sprite = new Sprite2(1, new int[]{levelIndexE}, sprites[36], x, y)).scale = 65536;
                                sprite.delay = 3;
                                addSprite(sprite);
                                addSprite(new Sprite2(0, 20, sprites[29], 0, x, y, -1));
                                cooldown = 20;
                                boardCells[cell] = -1;
                                showHelp = true;
                                clearRegion(3, 245, 11, 13);
                            } else {
                                playSound(17);
                                // Any kind other than 20, 256, 512, 768 and 30 indexes levelSteps
                                // and buttonState, so it must be 0 to 4. revealCell accepts the
                                // same range.
                                x2 = levelSteps[bonusKind];
                                y2 = -1;
                                // Only the first pickup of each kind sets buttonState to 30 and
                                // passes 10 instead of -1 to the sprite.
                                if (buttonState[bonusKind] == 0) {
                                    buttonState[bonusKind] = 30;
                                    y2 = 10;
                                }
                                Sprite2 sprite;
                                (sprite = new Sprite2(5, new int[]{x2, 10, bonusKind, 9, y2}, sprites[33], x, y)).delay = 3;
                                insertSprite(sprite, 90);
                                markActive(sprite);
                                addSprite(new Sprite2(0, 10, sprites[29], 0, x, y, -1));
                                // The bonus round starts only once all five buttonState entries
                                // are nonzero. It holds the loop with a cooldown of 50 while six
                                // piece sprites appear at random points.
                                allCollected = 1;
                                for (int t = 0; t < 5; ++t) {
                                    if (buttonState[t] == 0) {
                                        allCollected = 0;
                                    }
                                }
                                // The collected cell becomes type 26 with no card value. The
                                // end-of-pass sweep leaves it alone, and flagCell and showCellHint
                                // skip it.
                                cellTypes[cell] = 26;
                                cardValues[cell] = 0;
                                cellStates[cell] = 2;
                                drawCell(screenGraphics, cell, boardOriginX + cardHomeX[cell], boardOriginY + cardHomeY[cell]);
                                if (allCollected != 0) {
                                    cooldown = 50;
                                    bonusRound = true;
                                    showHelp = true;
                                    clearRegion(3, 245, 11, 13);
                                    bonusFlags[bonusIndex3] = 1;
                                    for (int t = 0; t < 6; ++t) {
                                        int rx = 20 + randomInt(200);
                                        int ry = 40 + randomInt(180);
                                        Sprite2 sprite1;
                                        (sprite1 = new Sprite2(0, 5, sprites[(39 + t)], 0, rx, ry, -1)).delay = 10 + t * 5;
                                        addSprite(sprite1);
                                    }
                                    playSound(17);
                                } else {
                                    cooldown = 5;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (phase >= 3 && activeSpriteCount == 0) {
            buttonHover *= menuWidth;
            // This averages the two column values and the two row values in pixels. For example,
            // columns 2 and 4 give boardOriginX + 6 * 30 / 2 = boardOriginX + 90.
            showScorePopup(buttonHover, boardOriginX + (buttonPressed + buttonReleased) * 30 / 2, boardOriginY + (buttonWidth + buttonHeight) * 28 / 2);
            // Slot 1 is won once cameraY plus this pass's score reaches countA. Slot 8 ends once
            // cameraY reaches the next coordsA entry, and it returns before the rest of the pass
            // is finalised.
            if (activeSlot == 1 && cameraY + buttonHover >= countA) {
                showHelp = true;
                bossFlags[bossIndex] = 1;
            }
            if (activeSlot == 8) {
                headerG = cameraY;
                if (cameraY >= coordsA[cellIndex + 1]) {
                    showHelp = true;
                    phase = 0;
                    comboCount2 = 0;
                    setFocusIndex(6);
                    clearRegion(3, 245, 11, 13);
                    return;
                }
            }
            int g;
            // This clears the bit set in phase 2, so the next pass sees plain type values.
            for (g = 0; g < 49; ++g) {
                cellTypes[g] &= ~32768;
            }
            // On bufferTimer 1, a size-4 group gets flag 4096 and sound 18, and a group of 5 or
            // more gets flag 128 and sound 20. The flag goes on the plain piece nearest the
            // group's middle.
            if (bufferTimer == 1 && !fullBoardMode) {
                for (g = 0; g < groupCount; ++g) {
                    int size;
                    if ((size = groupSizes[g]) >= 4) {
                        // search outward from the middle of the group for a plain piece
                        int half = size / 2;
                        int found = -1;
                        int step = -1;
                        // Offsets tried are half, half-1, half+1, half-2, half+2 and so on,
                        // because step alternates -1, 2, -3, 4. For size 5 that is 2, 1, 3, 0, 4.
                        // The loop ends with found at -1 once the next offset leaves 0 to size-1.
                        do {
                            if (groupOrientations[g] == 2) {
                                found = (groupStarts[g] + half);
                            } else {
                                found = (groupStarts[g] + half * 7);
                            }
                            if (cellTypes[found] < 0 || cellTypes[found] >= 6) {
                                found = -1;
                                half += step;
                                if (step < 0) {
                                    step = 1 - step;
                                } else {
                                    step = -1 - step;
                                }
                            }
                        } while (half >= 0 && half < size && found == -1);
                        if (found != -1) {
                            int flagBits;
                            flagBits = 4096;
                            if (size >= 5) {
                                flagBits = 128;
                            }
                            if (flagBits == 4096) {
                                playSound(18);
                            } else {
                                playSound(20);
                            }
                            int baseType = cellTypes[found] & 255;
                            cellTypes[found] = (baseType | flagBits);
                            cardValues[found] = 0;
                            addUnlockOption(cellTypes[found]);
                        }
                    }
                }
                if (activeSlot != 4 && groupCount > 1) {
                    // start at a random matched cell and walk on until a plain piece is found
                    int groupA = randomInt(groupCount);
                    int offsetA = randomInt(groupSizes[groupA]);
                    int startG = groupA;
                    int startO = offsetA;
                    // Offsets wrap to the next group and groups wrap back to 0. After one full lap
                    // back to the starting cell without a plain piece, the loop ends with no
                    // change. At most one piece becomes type 21.
                    while (true) {
                        int cellPos;
                        if (groupOrientations[groupA] == 2) {
                            cellPos = groupStarts[groupA] + offsetA;
                        } else {
                            cellPos = groupStarts[groupA] + offsetA * 7;
                        }
                        int ok;
                        ok = cellTypes[cellPos] >= 0 && cellTypes[cellPos] < 6 ? 1 : 0;
                        if (ok == 0) {
                            ++offsetA;
                            if (offsetA >= groupSizes[groupA]) {
                                offsetA = 0;
                                ++groupA;
                                if (groupA >= groupCount) {
                                    groupA = 0;
                                }
                            }
                            if (offsetA != startO || groupA != startG) {
                                continue;
                            }
                        }
                        if (ok != 0) {
                            cellTypes[cellPos] = 21;
                            playSound(18);
                            cardValues[cellPos] = 0;
                            addUnlockOption(cellTypes[cellPos]);
                        }
                        break;
                    }
                }
            } else if (activeSlot != 4 && bufferTimer == 3 && !fullBoardMode) {
                for (g = 0; g < groupCount; ++g) {
                    int size;
                    int half = (size = groupSizes[g]) / 2;
                    int found = -1;
                    int step = -1;
                    // This is the same middle-out search as above, run for every group whatever
                    // its size. The chosen piece gets flag bits 3840, which phase 2 answers with
                    // sound 19.
                    do {
                        if (groupOrientations[g] == 2) {
                            found = (groupStarts[g] + half);
                        } else {
                            found = (groupStarts[g] + half * 7);
                        }
                        if (cellTypes[found] < 0 || cellTypes[found] >= 6) {
                            found = -1;
                            half += step;
                            if (step < 0) {
                                step = 1 - step;
                            } else {
                                step = -1 - step;
                            }
                        }
                    } while (half >= 0 && half < size && found == -1);
                    if (found != -1) {
                        playSound(18);
                        int baseType = cellTypes[found] & 255;
                        cellTypes[found] = (baseType | 3840);
                        cardValues[found] = 0;
                        addUnlockOption(cellTypes[found]);
                    }
                }
            }
            // Every cell still holding a card value becomes type 25 here. The special pieces and
            // the type-21 piece made above had cardValues zeroed first, and that is what keeps
            // them from being swept.
            for (int cell = 0; cell < 49; ++cell) {
                if (cardValues[cell] != 0) {
                    cellTypes[cell] = 25;
                }
            }
            fullBoardMode = false;
            phase = 0;
            gameState = 4;
        }
        smoothPositions(2);
    }

    private static void revealCell(int cell) {
        // A type-26 cell is revealed again only when its boardCells value is a pickup kind from 0
        // to 4, and it is then drawn as piece type 0. Any other type-26 cell is left untouched.
        if (cellTypes[cell] == 26) {
            if (boardCells[cell] >= 0 && boardCells[cell] < 5) {
                cellTypes[cell] = 0;
            } else {
                return;
            }
        }

        int type;
        int x;
        int y;
        if ((type = cellTypes[cell] & 255) < 6 ) {
            x = boardOriginX + cardHomeX[cell] + 15;
            y = boardOriginY + cardHomeY[cell] + 14;
            Sprite2 sprite;
            addSprite(sprite = new Sprite2(1, new int[]{0}, sprites[(39 + type)], x, y));
            addSprite(sprite = new Sprite2(1, new int[]{0, type}, bgSprite, x, y));
        }
        // The revealed cell becomes type 25, the same value the pass sweep gives to cleared cards.
        cellTypes[cell] = 25;
    }

    /**
     * Draws frame 2 of sprites[34] at the cell corner and sets the type to 25. Type-26 cells are
     * skipped.
     */
    private static void flagCell(int cell) {
        if (cellTypes[cell] == 26) {
            return;
        }
        int x;
        int y;
        x = boardOriginX + cardHomeX[cell];
        y = boardOriginY + cardHomeY[cell];
        Sprite2 sprite2;
        addSprite(sprite2 = new Sprite2(1, new int[]{2}, sprites[34], x, y));
        cellTypes[cell] = 25;
    }

    /**
     * Works like flagCell, but the frame-2 sprite waits a delay of 10 and the cell type is not
     * changed.
     */
    private static void showCellHint(int cell) {
        Sprite2 sprite2;

        if (cellTypes[cell] == 26) {
            return;
        }
        int x = boardOriginX + cardHomeX[cell];
        int y = boardOriginY + cardHomeY[cell];
        (sprite2 = new Sprite2(1, new int[]{2}, sprites[34], x, y)).delay = 10;
        addSprite(sprite2);
    }
}
