import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] palette;
    public static final boolean[] activeFlags;
    public static boolean exitRequested;
    public static boolean fadingOut;
    public static boolean busy;
    public static Image background;
    public static Graphics screenGraphics;
    public static int[] cellTimers;
    public static int[] cellPositions;
    public static int[] aboutMenu;
    public static int[] cellCounts;
    public static int[] menuItems;
    public static byte[] menuOffsets;
    public static byte difficulty;
    public static int cursorRow2;
    public static int collected;
    public static Sprite2 bonusSprite;
    public static int boardOffsetY;
    public static byte[] cellFilled;
    public static int cellIndex;
    public static boolean hasTitle;
    public static int bestScore;
    public static int buttonAction;
    public static int moveCount;
    public static int boardLeft;
    public static int animY;
    public static int autoSpinTimer;
    public static int dragY;
    public static int actionCooldown;
    public static int fadeAlpha;
    public static int[] columnX;
    public static int[] rowY;
    public static int boardCols;
    public static int boardRows;
    public static int boardBase;
    public static int[] cellTypes;
    public static int[] cardValues;
    public static int[] cellReach;
    public static int[] cellMarks;
    public static int[] boardCells;
    public static byte[] cardHidden;
    public static byte[] cellDistance;
    public static byte[] cellFlashTimers;
    public static byte[] cellAlpha;
    public static int[] cellAges;
    public static int bestAge;
    public static int[] animOffsets;
    public static int[] cellStates;
    public static int[] cardHomeX;
    public static int[] cardHomeY;
    public static int[] cardCurX;
    public static int[] cardCurY;
    public static int cursorCol2;
    public static int[] coordsA;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int colorCount;
    public static int gameState;
    public static int bonusDelay;
    public static int phase;
    public static int activeSlot;
    public static int bonusStep;
    public static int levelIndex;
    public static int cameraX;
    public static int cameraY;
    public static int bufferPos;
    public static boolean isAnimating;
    public static int hudWidth;
    public static int countA;
    public static int cellsRemaining;
    public static int targetKind;
    public static int iconIndex;
    public static boolean showHelp;
    public static boolean autoPlay;
    public static int hintCooldown;
    public static int[] buttonStates;
    public static int buttonCount;
    public static int buttonHover;
    public static int buttonPressed;
    public static int buttonReleased;
    public static int buttonWidth;
    public static int buttonHeight;
    public static byte bgColor;
    public static int menuWidth;
    public static int bonusIndex3;
    public static int bossIndex;
    public static int killIndex;
    public static byte[] levelFlagsD;
    public static int levelIndexD;
    public static int currentLevel;
    public static int levelIndexE;
    public static boolean animating;
    public static int[] typeCounts;
    public static int[] channelPans;
    public static int[] channelPitches;
    public static int[] channelDurations;
    public static int soundTickA;
    public static int hitTotal;
    public static int[] channelStarts;
    public static int headerB;
    public static int counterA;
    public static int counterB;
    public static int counterF;
    public static int currentSlot;
    public static int keyState;
    public static int redrawFlag;
    public static int drawPhase;
    public static Sprite smallFont;
    public static Sprite buttonFont;
    public static Sprite creditsLayer;
    public static Sprite[] sprites;
    public static Sprite bgSprite;

    private static void resetTypeCounts() {
        for (int i = 0; i < 6; i++) {
            typeCounts[i] = 0;
            channelPans[i] = 0;
            channelPitches[i] = 0;
            channelDurations[i] = 0;
        }
        for (int i = 0; i < 49; i++) {
            // Only the low byte holds the type, and types 6 and above are not counted.
            if ((cellTypes[i] & 255) < 6) {
                typeCounts[cellTypes[i] & 255]++;
            }
        }
        soundTickA = 0;
    }

    // Refills the board until no matches remain and at least one move is possible.
    private static void rebuildBoard() {
        do {
            for (int i = 0; i < 6; i++) typeCounts[i] = 0;
            bestAge = 0;
            int bt = 0;
            for (int r = 0; r < 7; r++) {
                for (int ct = 0; ct < 7; ct++, bt++) {
                    // Cells outside boardCols by boardRows are marked 26, the same value
                    // boardCells uses for holes.
                    if (ct >= boardCols || r >= boardRows) { cellTypes[bt] = 26; continue; }
                    if (boardCells[bt] == 26) cellTypes[bt] = 26;
                    else {
                        // Values from buttonStates index typeCounts directly, so each one must be
                        // a valid type index.
                        cellTypes[bt] = buttonStates[randomInt(colorCount)];
                        typeCounts[cellTypes[bt]]++;
                    }
                }
            }
            // Repeats until a pass finds no match. hudWidth only acts as the found flag here, so
            // it stays zero when bonusStep is zero.
            do {
                for (int i = 0; i < 49; i++) cellReach[i] = 0;
                hudWidth = 0;
                for (int br = 0; br < boardRows; br++)
                    for (int bc = 0; bc < boardCols; bc++)
                        if (cellReach[bc + br * 7] == 0 && hasMatchAt(bc, br)) {
                            hudWidth += bonusStep;
                            for (int i = 0; i < 49; i++) cellReach[i] += cardValues[i];
                        }
                for (int i = 0; i < 49; i++)
                    if (cellReach[i] != 0) { typeCounts[cellTypes[i]]--; cellTypes[i] = 25; }
                initTiles();
            } while (hudWidth != 0);
            scanHints();
        } while (hintCooldown == 0);
        for (int r = 0; r < 7; r++) for (int ct = 0; ct < 7; ct++) {
            int idx = ct + r * 7; cardHomeX[idx] = columnX[ct]; cardHomeY[idx] = rowY[r];
            cardCurX[idx] = columnX[ct]; cardCurY[idx] = rowY[r];
        }
        for (int i = 0; i < 49; i++) {
            animOffsets[i] = cellTypes[i]; cellStates[i] = 2; cellMarks[i] = 0;
            // In state 17, cardHidden and cellAges keep their values.
            if (gameState != 17) { cardHidden[i] = 1; cellAges[i] = 0; }
        }
        // cellsRemaining is kept only for slot 2 in state 17.
        if (activeSlot != 2 || gameState != 17) cellsRemaining = 0;
        autoPlay = false; hintCooldown = 0;
    }

    private static void updatePhase() {
        // On the first tick phase goes from 0 to 30: it is set to 29 here and then incremented by
        // the else branch below.
        if (phase == 0) { phase = 29; playSound(33); }
        if (activeSlot == 8 && phase == 29) { stopSound(); playSound(33); }
        if (phase == 30) {
            // Levels up to 4 move cards in fixed steps and later levels ease them. Either way the
            // phase waits until movement ends.
            if (levelIndex <= 4) { if (!stepPositions(28)) phase++; }
            else { if (!smoothPositions(2)) phase++; }
        } else { phase++; if (phase >= 37) { setFocusIndex(45); phase = 0; } }
    }

    private static void advanceTransition() {
        if (keyState != 0) {
            phase++; redrawFlag = -1; for (int i = 0; i < 49; i++) cellStates[i] = 2;
            // Two key presses close the dialog and return to the focus saved in bonusDelay.
            if (phase == 2) { setFocusIndex(bonusDelay); phase = 0; drawPhase = -1; for (int i = 0; i < 49; i++) cellStates[i] = 2; if (activeSlot == 8 && cursorRow2 == 0) playSound(0); }
        }
    }

    private static void paintDialog(Graphics gFrm) {
        String wsHint = null, wsMsg = null, wsHdr = null;
        if (redrawFlag != 0) {
            for (int i = 0; i < 49; i++) cellStates[i] = 2;
            drawCellSprites(screenGraphics); drawHud(); redrawFlag = 0; drawPhase = 0;
            if (phase == 0) {
                switch (activeSlot) {
                // Slot n tests bit 1 << n of collected, so slot 0 uses 0x1 and slot 6 uses 0x40.
                case 0: wsHdr = getString(8); if ((collected & 0x1) != 0) wsMsg = getString(115); else if (bonusIndex3 == 0) wsMsg = getString(194); break;
                case 1: wsHdr = getString(9); if ((collected & 0x2) != 0) wsMsg = getString(116); else if (bossIndex == 0) wsMsg = getString(195); break;
                case 2: wsHdr = getString(10); if ((collected & 0x4) != 0) wsMsg = getString(117); else if (killIndex == 0) wsMsg = getString(196); break;
                case 3: wsHdr = getString(11); if ((collected & 0x8) != 0) wsMsg = getString(118); else if (levelIndexD == 0) wsMsg = getString(197); break;
                case 4: wsHdr = getString(12); if ((collected & 0x10) != 0) wsMsg = getString(119); else if (currentLevel == 0) wsMsg = getString(198); break;
                case 5: wsHdr = getString(13); if ((collected & 0x20) != 0) wsMsg = getString(120); else if (currentSlot == 0) wsMsg = getString(199); break;
                case 6: wsHdr = getString(14); if ((collected & 0x40) != 0) wsMsg = getString(114); else if (levelIndexE == 0) wsMsg = getString(108); break;
                case 8: if (cellIndex == bestScore && cellFilled[cellIndex] == 1) { wsHdr = getString(3); wsMsg = getString(113); } break;
                }
                // With no message this page is skipped, and page 1 is built in the same paint.
                if (wsMsg == null) { wsHdr = null; phase++; }
            }
            if (phase == 1) {
                // Levels are shown 1-based, so levelIndex 0 reads as 1.
                if (activeSlot != 7) wsHint = getString(73) + " " + Integer.toString(levelIndex + 1);
                switch (activeSlot) {
                case 0: wsMsg = getString(101); break;
                // The format string must contain '*'. If it doesn't, indexOf returns -1 and
                // substring throws.
                case 1: { String wsFmt = getString(102); int nO = wsFmt.indexOf('*'); wsMsg = wsFmt.substring(0, nO) + countA + wsFmt.substring(nO + 1); break; }
                case 2: wsMsg = getString(111); break;
                case 3: { String wsFmt = getString(110); int nO = wsFmt.indexOf('*'); wsMsg = wsFmt.substring(0, nO) + iconIndex + wsFmt.substring(nO + 1); break; }
                case 4: wsMsg = getString(105); break;
                case 5: wsMsg = getString(112); break;
                case 6: { String wsFmt = getString(106);
                    // These constants are bitmasks tested at bit levelIndexE.
                    if (cursorRow2 == 4 && (1482 & 1 << levelIndexE) != 0) wsFmt = getString(107);
                    else if ((cursorRow2 == 6 || cursorRow2 == 5) && (4046 & 1 << levelIndexE) != 0) wsFmt = getString(107);
                    // The difficulty string must contain ':'. Only the text before it is shown.
                    int nO = wsFmt.indexOf('*'); String wsDiff = getString(201 + levelIndexE); String wsDiffTxt = wsDiff.substring(0, wsDiff.indexOf(':'));
                    wsMsg = wsFmt.substring(0, nO) + wsDiffTxt + wsFmt.substring(nO + 1); break; }
                case 7: wsHdr = getString(15); wsMsg = getString(104); break;
                case 8: wsMsg = getString(465) + " " + formatUnit(coordsA[cellIndex + 1]); break;
                }
            }
            // lineHeight is forced to 1 while measuring and drawing, then restored from nPI.
            int nPI = smallFont.lineHeight; smallFont.lineHeight = 1; int nY = 0, nYPrev = 0;
            nY += 24;
            // Sprite.charsPerLine is shared static state that each layout call overwrites, so
            // layout must run just before it is read. Height is lines * glyphWidth plus (lines -
            // 1) * lineHeight.
            if (wsHint != null) { creditsLayer.layout(wsHint, 157); nY = 24 + (Sprite.charsPerLine[0] * Sprite.glyphWidth + (Sprite.charsPerLine[0] - 1) * creditsLayer.lineHeight); }
            if (wsMsg != null) { if (wsHint != null) nY += 16; nYPrev = nY;
                if (hasTitle && wsHint != null) { buttonFont.layout(wsMsg, 157); nY += Sprite.charsPerLine[0] * Sprite.glyphWidth + (Sprite.charsPerLine[0] - 1) * buttonFont.lineHeight; }
                else { smallFont.layout(wsMsg, 157); nY += Sprite.charsPerLine[0] * Sprite.glyphWidth + (Sprite.charsPerLine[0] - 1) * smallFont.lineHeight; } }
            // 24 pixels of padding go above and below the text. The panel is centred on y 134, so
            // with nY 100 its top is at 84.
            nY += 24; int nHgt = nY >> 1;
            if (wsHdr == null) drawPanelWithFlags(screenGraphics, 134 - (nHgt + 0), nY + 0, false, (Sprite) null, (String) null, false, true);
            else drawPanelWithFlags(screenGraphics, 134 - nHgt, nY, true, smallFont, wsHdr, false, true);
            if (wsHint != null) { short[] lu = creditsLayer.layout(wsHint, 157); creditsLayer.draw(screenGraphics, wsHint, lu, 120, boardOffsetY + 15, 0, -1, 17); }
            // Layout is redone before each draw because the measuring pass above overwrote
            // charsPerLine with another text's line count.
            if (wsMsg != null) { if (hasTitle && wsHint != null) { short[] lu; buttonFont.draw(screenGraphics, wsMsg, (lu = buttonFont.layout(wsMsg, 157)), 120, boardOffsetY + nYPrev, 0, -1, 17); }
                else { short[] lu; smallFont.draw(screenGraphics, wsMsg, (lu = smallFont.layout(wsMsg, 157)), 120, boardOffsetY + nYPrev, 0, -1, 17); } }
            smallFont.lineHeight = nPI;
        }
        gFrm.drawImage(background, 0, 0, 0); drawCaption(gFrm, smallFont, getString(71), 1); drawSparkles(gFrm);
    }

    private static void finishTransition() {
        if (keyState != 0) {
            phase++; redrawFlag = -1; drawPhase = -1;
            if (hasTitle) { redrawFlag = -1; drawPhase = -1; phase = 0; showMainMenu(); }
            else { redrawFlag = -1; drawPhase = -1; phase = 0; if (activeSlot >= 0 && activeSlot <= 4 || activeSlot == 6) { showMainMenu(); }
                else if (activeSlot == 5) setFocusIndex(36); }
        }
    }

    private static void paintSplash(Graphics gFrm) {
        String wsHdr = null;
        if (redrawFlag != 0) {
            screenGraphics.setClip(0, 0, 240, 260); redrawFlag = 0;
            if (phase == 0) wsHdr = getString(471);
            creditsLayer.layout(wsHdr, 157); int nY = 0;
            nY += 24; nY += Sprite.charsPerLine[0] * Sprite.glyphWidth + (Sprite.charsPerLine[0] - 1) * creditsLayer.lineHeight;
            nY += 24; int nHgt = nY >> 1;
            drawPanelWithFlags(screenGraphics, 134 - nHgt, nY, false, (Sprite) null, (String) null, false, true);
            short[] lu; creditsLayer.draw(screenGraphics, wsHdr, (lu = creditsLayer.layout(wsHdr, 157)), 120, 129, 0, -1, 3);
        }
        gFrm.drawImage(background, 0, 0, 0); drawCaption(gFrm, smallFont, getString(71), 1); drawSparkles(gFrm);
    }

    private static void handleStage() {
        switch (gameState) {
        // Saves 35 in bonusDelay so advanceTransition returns to this stage.
        case 35: resetBoard(); bonusDelay = gameState; setFocusIndex(19); break;
        default: newGame(); break;
        }
    }

    private static void tickSpread() {
        if (animating == false) return;
        // bgColor is a byte, so it wraps to -128 after 127. It only advances while animating.
        bgColor++;
    }

    // Counts a cleared cell towards the per-type totals and the collect goal.
    private static void tallyCell(int nP) {
        int nType = (cellTypes[nP] & 255);
        if (activeSlot == 3 && nType == targetKind) {
            int x = boardOriginX + cardHomeX[nP] + 15, y = boardOriginY + cardHomeY[nP] + 14;
            addSprite(new Sprite2(1, bgSprite, new int[] { 0, nType }, x, y, 30, 14));
        }
        // Types 6 and above get the sprite above but are not counted.
        if (nType >= 6) return; counterF++;
        hitTotal++; headerB++; channelPitches[nType]++; channelStarts[nType]++;
        // The collect goal is met once the target type's count reaches iconIndex.
        if (activeSlot == 3 && nType == targetKind && channelPitches[targetKind] >= iconIndex) {
            showHelp = true; levelFlagsD[levelIndexD] = 1;
        }
    }

    // Clears a whole row (arg2 true) or column, chaining into special cells.
    private static void spreadFill(int arg0, int arg1, boolean arg2, int arg3) {
        counterA++; buttonHover += buttonCount * 5;
        if (arg2) {
            buttonPressed = 0; buttonReleased = boardCols - 1;
            for (int i = 0; i < boardCols; i++) {
                int cell = i + arg1 * 7;
                if (cellTypes[cell] != 25 && !isWall(cellTypes[cell])) {
                    // A zero distance means the cell has not been reached yet, so it is tallied
                    // only once.
                    if (cellDistance[cell] == 0) tallyCell(cell);
                    // Keeps the shortest non-zero flash delay when several chains reach the same
                    // cell.
                    if (cellFlashTimers[cell] == 0 || cellFlashTimers[cell] > arg3) cellFlashTimers[cell] = (byte) arg3;
                    // The chain only fires when this cell gets a new or lower non-zero stamp. This
                    // keeps a cell from re-triggering at the stamp it already holds.
                    if (cellDistance[cell] == 0 || cellDistance[cell] > bgColor) {
                        cellDistance[cell] = bgColor; tickSpread();
                        cardValues[cell] = 2;
                        // Chained specials start 5 ticks later than the cell that set them off.
                        if ((cellTypes[cell] & 0xF00) != 0) spreadNeighbors(i, arg1, arg3 + 5);
                        else if ((cellTypes[cell] & 4096) != 0) spreadFill(i, arg1, false, arg3 + 5);
                    }
                }
            }
        } else {
            buttonWidth = 0; buttonHeight = boardRows - 1;
            for (int i = 0; i < boardRows; i++) {
                int cell = arg0 + i * 7;
                if (cellTypes[cell] != 25 && !isWall(cellTypes[cell])) {
                    if (cellDistance[cell] == 0) tallyCell(cell);
                    if (cellFlashTimers[cell] == 0 || cellFlashTimers[cell] > arg3) cellFlashTimers[cell] = (byte) arg3;
                    if (cellDistance[cell] == 0 || cellDistance[cell] > bgColor) {
                        cellDistance[cell] = bgColor; tickSpread();
                        cardValues[cell] = 1;
                        if ((cellTypes[cell] & 0xF00) != 0) spreadNeighbors(arg0, i, arg3 + 5);
                        else if ((cellTypes[cell] & 4096) != 0) spreadFill(arg0, i, true, arg3 + 5);
                    }
                }
            }
        }
    }

    // Clears the 3x3 area around a cell, chaining into special cells.
    private static void spreadNeighbors(int arg0, int arg1, int arg2) {
        counterB++; buttonHover += buttonCount * 5;
        // Clamps to the board edges. The max test uses ==, so arg0 and arg1 must already lie
        // inside the board.
        int nMinCol = arg0 > 0 ? arg0 - 1 : 0; int nMaxCol = arg0 == boardCols - 1 ? arg0 : arg0 + 1;
        int nMinRow = arg1 > 0 ? arg1 - 1 : 0; int nMaxRow = arg1 == boardRows - 1 ? arg1 : arg1 + 1;
        for (int nC = nMinCol; nC <= nMaxCol; nC++) for (int nR = nMinRow; nR <= nMaxRow; nR++) {
            int cell = nC + nR * 7;
            if (cellTypes[cell] != 25 && !isWall(cellTypes[cell])) {
                if (cellDistance[cell] == 0) tallyCell(cell);
                if (cellFlashTimers[cell] == 0 || cellFlashTimers[cell] > arg2) cellFlashTimers[cell] = (byte) arg2;
                if (cellDistance[cell] == 0 || cellDistance[cell] > bgColor) {
                    cellDistance[cell] = bgColor; tickSpread();
                    cardValues[cell] = 2;
                    if ((cellTypes[cell] & 0xF00) != 0) spreadNeighbors(nC, nR, arg2 + 5);
                    else if ((cellTypes[cell] & 4096) != 0) spreadFill(nC, nR, randomInt(2) != 0, arg2 + 5);
                }
            }
        }
    }

    private static void spreadCell(int nP) {
        // Only cells marked in cardValues, not yet stamped, and not walls are spread.
        if (cardValues[nP] == 0 || cellDistance[nP] != 0 || isWall(cellTypes[nP])) return;
        int nCol = nP % 7, nRow = nP / 7;
        // The flash delay is forced to at least 1 so it is never left at zero, which means unset.
        if (cellFlashTimers[nP] == 0) cellFlashTimers[nP] = 1;
        cellDistance[nP] = bgColor; tickSpread();
        if ((cellTypes[nP] & 0xF00) != 0) { spreadNeighbors(nCol, nRow, 5); cellAlpha[nP] = 127; }
        else if ((cellTypes[nP] & 4096) != 0) { spreadFill(nCol, nRow, true, 5); cellAlpha[nP] = 127; }
        tallyCell(nP);
        // Widens the column and row range to cover this cell. The upper bounds are exclusive,
        // hence nCol + 1 and nRow + 1.
        if (nCol < buttonPressed) buttonPressed = nCol; if (nCol + 1 > buttonReleased) buttonReleased = nCol + 1;
        if (nRow < buttonWidth) buttonWidth = nRow; if (nRow + 1 > buttonHeight) buttonHeight = nRow + 1;
    }

    private static void showPairDialog(int arg0, int arg1, int arg2) {
        playSound(8); menuWidth *= arg0;
        Sprite2 spr; addSprite(spr = new Sprite2(1, new int[] { arg0 - 2 }, sprites[37], arg1, arg2));
        // These offsets undo the +15 and +14 that tallyCell adds to reach a cell's centre.
        arg1 -= 15; arg2 -= 14;
        addSprite(spr = new Sprite2(1, new int[] { 1 }, sprites[38], arg1, arg2));
    }

    private static void showScorePopup(int arg0, int arg1, int arg2) {
        // Zero or negative amounts show no popup and add no score.
        if (arg0 <= 0) return;
        // Draw mode 1 applies only while the popup sprite is created and is then reset to 0.
        buttonFont.setDrawMode(1);
        if (activeSlot == 1) { Sprite2 spr; insertSprite(spr = new Sprite2(4, new int[] { arg0, 0, 10, 208, 244 }, buttonFont, arg1, arg2), 100); }
        else {
            Sprite2 spr; insertSprite(spr = new Sprite2(2, new int[] { arg0, 0, 0 }, buttonFont, arg1, arg2), 100);
            // While animating, bufferPos restarts at this amount. Otherwise it accumulates.
            cameraY += arg0; if (isAnimating) bufferPos = arg0; else bufferPos += arg0;
        }
        buttonFont.setDrawMode(0);
    }

}
