import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布类
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] levelSteps = {15, 31, 48, 64, 80};
    public static final int[] palette;
    public static final boolean[] effectLevels;
    public static boolean paused2;
    public static int hintTimer2;
    public static boolean exitRequested;
    public static boolean fadingOut;
    public static boolean busy;

    public static Image background;

    public static Graphics screenGraphics;                                        // 屏幕 Graphics

    public static int frameCounter;                                               // 帧计数

    public static int[]
            cellTypes2,
            cellTimers,
            cellFlags2,
            cellAnchorX,
            cellAnchorY;

    public static int[] aboutMenu;

    public static int[] cellSeeds;

    public static int[] cellPhases;
    public static byte[] menuOffsets;
    public static byte difficulty;

    public static Sprite2 bonusSprite;
    public static int cellIndex;
    public static int cursorY2;
    public static int maxMoves;
    public static int scrollY;

    public static int moveCount;

    public static int[] columnX, rowY;

    public static int boardCols;
    public static int boardRows;

    public static int[] cellTypes;                                                // 单元格类型数组
    public static int[] cardValues;
    public static int[] cellReach;
    public static int[] cellMarks;

    public static int[] boardCells;
    public static int[] animOffsets;
    public static int[] cellStates;                                  // 单元格状态数组
    public static int[] cardHomeX, cardHomeY;
    public static int[] cardCurX, cardCurY;
    public static int cursorCol2;
    public static int cursorRow;                                                 // 光标当前位置X、Y
    public static int[] buttonState;
    public static int[] hitTargets;

    public static int[] coordsA;
    public static int boardOriginX;
    public static int boardOriginY;                                          // Board的起点X、Y坐标

    public static int gameState;                            // 游戏状态标志
    public static int bonusIndex;
    public static int activeSlot;

    public static int bonusCount;
    public static int bonusStep;
    public static int lockCount;

    public static int levelIndex;                                                         // 当前的关卡等级

    public static int cameraY;

    public static int animTick2;
    public static String levelLabel;
    public static int groupCount;
    public static int hudWidth;
    public static String labelText;

    public static String countText;

    public static boolean showHelp;
    public static int comboCount2;
    public static int cameraX2;
    public static int cameraY2;
    public static boolean cameraFollow;
    public static int levelDelay;
    public static Sprite2[] animators;
    public static Sprite2[] bonusItems;
    public static int barX;
    public static int lastTouchY;

    public static int dragStartX;
    public static int dragStartY;
    public static int dragDeltaX;
    public static int bonusCount2, swipeDistance, lineStart, lineEnd, lineTicks;

    public static int doubleTapTimer;

    public static boolean demoMode;

    public static int animX2;
    public static int animY2;
    public static int animSteps;

    public static int barValue;
    public static int barTarget;
    public static int[] typeCounts;
    public static int cardTotal;
    public static int gridMinX;
    public static int bonusIndex2;
    public static Sprite textFont;
    public static Sprite[] sprites;

    private static void drawBoard(Graphics g) {

        if (demoMode) {
            return;
        }
        // Cells are stored with a fixed row stride of 7 whatever boardCols is, so cell = col + row
        // * 7 and the arrays hold 7 * 7 = 49 entries. A cell is 30 by 28 pixels.
        g.setClip(boardOriginX, boardOriginY, boardCols * 30, boardRows * 28);
        int cursorCell = cursorCol2 + cursorRow * 7;
        // Draw all cells
        for (int row = 0, rowStart = 0; row < boardRows; row++, rowStart += 7) {
            for (int col = 0, cell = rowStart; col < boardCols; col++, cell++) {
                // Adding 15 and 14 moves to the cell centre. cardHomeX and cardHomeY hold the
                // tile's animated offset inside the board.
                int x = boardOriginX + cardHomeX[cell] + 15;
                int y = boardOriginY + cardHomeY[cell] + 14;
                boolean redraw = false;
                if (cellTypes[cell] == 21) {
                    animOffsets[cell] = -1;
                }
                // In state 14, tiles whose low byte equals doubleTapTimer blink: they are on for 2
                // frames out of every 4.
                if (gameState == 14 && (cellTypes[cell] & 0xff) == doubleTapTimer && frameCounter % 4 < 2) {
                    animOffsets[cell] = -1;
                    redraw = true;
                }
                boolean draw = (cell == cursorCell && gameState == 1);
                if (cellStates[cell] == 2 || draw) {
                    redraw = true;
                }
                if (redraw) {
                    drawTile(g, cellTypes[cell], x, y, draw);
                    // animOffsets records the type last drawn in this cell. Setting it to -1
                    // clears that record.
                    animOffsets[cell] = cellTypes[cell];
                }
                drawTileOverlay(g, cellTypes[cell], x, y);
            }
        }
        // Two cells being swapped
        if (comboCount2 > 0) {
            // This gives a triangle wave over 8 ticks. The values 0,2,...,14 fold above 8 into
            // 0,2,4,6,8,6,4,2; for example, comboCount2 = 5 gives 10, which becomes 6.
            int offset = (comboCount2 & 0x07) << 1;
            if (offset > 8) {
                offset = 16 - offset;
            }
            int x1 = boardOriginX + cardHomeX[cameraX2];
            int y1 = boardOriginY + cardHomeY[cameraX2];
            int x2 = boardOriginX + cardHomeX[cameraY2];
            int y2 = boardOriginY + cardHomeY[cameraY2];
            // Both base cells are drawn first, so the tiles drawn next at their shifted positions
            // are not overwritten.
            drawCell(g, cameraX2, x1, y1);
            drawCell(g, cameraY2, x2, y2);
            // When cameraFollow is true the two tiles slide towards each other horizontally,
            // otherwise vertically.
            if (cameraFollow) {
                x1 += offset;
                x2 -= offset;
            } else {
                y1 += offset;
                y2 -= offset;
            }
            x1 += 15;
            x2 += 15;
            y1 += 14;
            y2 += 14;
            drawTile(g, cellTypes[cameraX2], x1, y1, false);
            drawTileOverlay(g, cellTypes[cameraX2], x1, y1);
            drawTile(g, cellTypes[cameraY2], x2, y2, false);
            drawTileOverlay(g, cellTypes[cameraY2], x2, y2);
        }
        // Revert clip region
        g.setClip(0, 0, 240, 260);
    }

    private static void drawLevelButtons(Graphics g) {

        int frame;

        for (int button = 0; button < 5; button++) {
            if (showHelp) {
                // While help is shown, each button is highlighted for 2 frames out of 5. Because
                // frameCounter - button is used, the highlight runs across the buttons one after
                // another.
                if (((frameCounter - button) % 5 == 0) || ((frameCounter - button) % 5 == 1)) {
                    frame = button + 5;
                } else {
                    frame = button;
                }
            } else {
                if (buttonState[button] == 1) {
                    frame = button;
                } else {
                    frame = button + 5;
                }
            }
            // hitTargets holds the frame last drawn for each button, so a button is only repainted
            // when its frame changes. levelSteps supplies the x of each button.
            if (frame != hitTargets[button]) {
                hitTargets[button] = frame;
                sprites[33].draw(g, frame, levelSteps[button], 10, 0, 0, 0);
            }
        }
    }

    private static void setCursor(int col, int row) {
        cursorCol2 = col;
        cursorRow = row;
        // The eased position is snapped onto the target and animSteps is cleared, so the cursor
        // jumps without easing.
        animX2 = columnX[cursorCol2] + 15;
        animY2 = rowY[cursorRow] + 14;
        animSteps = 0;
    }

    private static void drawCursor(Graphics g) {
        int targetX = columnX[cursorCol2] + 15;
        int targetY = rowY[cursorRow] + 14;
        int dx = targetX - animX2;
        int dy = targetY - animY2;
        // Ease the cursor towards its target cell
        if (animSteps > 1) {
            dx /= animSteps;
            dy /= animSteps;
        }
        animX2 += dx;
        animY2 += dy;
        if (animSteps > 0) {
            animSteps--;
        }
        int x = boardOriginX + animX2;
        int y = boardOriginY + animY2;
        int cell = cursorCol2 + cursorRow * 7;
        if (activeSlot == 5) {
            sprites[12].drawAnimFrame(g, 0, frameCounter / 2 % 4, x, y, 0, 0, 0);
        } else if (gameState == 0) {
            int type = cellTypes[cell] & 0xff;
            // The tile highlight is drawn only once the cursor has settled exactly on col*30+15,
            // row*28+14. It is not drawn while this cell is part of a running swap, or when bit
            // 0x1000 is set. The low byte of cellTypes is the type.
            if (type >= 0 && type < 6 && !demoMode && animX2 == cursorCol2 * 30 + 15 && animY2 == cursorRow * 28 + 14
                    && (comboCount2 <= 0 || cameraX2 != cell && cameraY2 != cell) && (cellTypes[cell] & 0x1000) == 0) {
                sprites[39 + type].drawAnimFrame(g, 2, frameCounter / 2 % 4, x, y, 0, 0, 0);
            }
            sprites[12].drawAnimFrame(g, 0, frameCounter / 2 % 4, x, y, 0, 0, 0);
        } else if (gameState == 1) {
            sprites[12].drawAnimFrame(g, 1, frameCounter % 4, x - 15, y - 14, 0, 0, 0);
        } else {
            sprites[12].draw(g, 10, x, y, 0, 0, 0);
        }
        drawTileOverlay(g, cellTypes[cell], boardOriginX + targetX, boardOriginY + targetY);
    }

    private static void drawProgressBar(Graphics g, byte style) {

        int progressX, ls;

        progressX = 119;

        if (style == 1) {
            progressX = 119;
        } else if (style == 2) {
            progressX = 168;
        }

        // The bar is measured in thousandths. barValue moves at most 10 per frame towards the
        // target and never passes it.
        if (barTarget > 1000) {
            barTarget = 1000;
        }
        if (barValue < barTarget) {
            barValue += 10;
            if (barValue > barTarget) {
                barValue = barTarget;
            }
        }
        if (barValue > barTarget) {
            barValue -= 10;
            if (barValue < barTarget) {
                barValue = barTarget;
            }
        }
        // Pixel length of the bar, for example 500 * 119 / 1000 = 59. The largest product is 1000
        // * 168, which fits easily in an int.
        ls = barValue * progressX / 1000;
        // barX is the right end of the bar (23 + ls). drawSparkles places its effect there.
        barX = 21 + ls - 1 + 3;
        if (style == 0) {
            sprites[6].draw(screenGraphics, 35, 120, 130, 0, 0, 0);
        } else if (style == 1) {
            sprites[6].draw(screenGraphics, 20, 120, 130, 0, 0, 0);
        } else if (style == 2) {
            sprites[6].draw(screenGraphics, 37, 120, 130, 0, 0, 0);
        }

        if (ls > 0) {
            // Up to 7 pixels are drawn with a single frame. Longer bars are built from a left cap,
            // a middle fill clipped to ls - 7 pixels from x = 28, and an end cap at 21 + ls - 1.
            if (ls <= 7) {
                sprites[6].draw(g, 24 + ls - 1, 21, 248, 0, 0, 0);
            } else {
                sprites[6].draw(g, 22, 21, 248, 0, 0, 0);
                g.setClip(28, 248, ls - 7, 9);
                if (style == 0) {
                    sprites[6].draw(g, 36, 21, 248, 0, 0, 0);
                } else if (style == 1) {
                    sprites[6].draw(g, 21, 21, 248, 0, 0, 0);
                } else if (style == 2) {
                    sprites[6].draw(g, 38, 21, 248, 0, 0, 0);
                }
                g.setClip(0, 0, 240, 260);
                sprites[6].draw(g, 23, 21 + ls - 1, 248, 0, 0, 0);
            }
        }
    }

    private static void drawSparkles(Graphics g) {

        if ((effectLevels[activeSlot] && levelDelay > 0) || activeSlot == 8) {
            if (gameState != 8 && gameState != 7) {
                if (bonusItems[0].isFinished()) {
                    bonusItems[0].setFrame(0);
                } else {
                    bonusItems[0].advance();
                }
                // Positions are fixed point with 8 fraction bits: 64512 is 252 << 8, and barX << 8
                // is barX.
                bonusItems[0].posY = 64512;
                bonusItems[0].posX = barX << 8;
                bonusItems[0].paint(g);
            }
        }
    }

    private static void drawEffects(Graphics g, int x1, int y1, int x2, int y2) {
        Sprite2 s;
        for (int i = 0; i < 2; i++) {
            s = animators[i];
            // A running effect keeps its place. Only a finished animator is moved to its new point
            // and restarted. Even slots use the first point, odd slots the second.
            if (s.isFinished()) {
                if (i % 2 == 0) {
                    s.posX = x1 << 8;
                    s.posY = y1 << 8;
                } else {
                    s.posX = x2 << 8;
                    s.posY = y2 << 8;
                }
                s.setFrame(0);
            } else {
                s.advance();
            }
            s.paint(g);
        }
    }

    private static void animateWaves(Graphics g) {

        // dragStartX counts frames spent in state 0. Once it passes lastTouchY, one diagonal of
        // effects is spawned per frame, starting from the bottom-right cell and moving towards the
        // top-left.
        if (dragStartX > lastTouchY) {

            if (dragStartY == -1) {
                dragStartY = boardCols - 1;
                dragDeltaX = boardRows - 1;
                spawnEffectAt(dragStartY, dragDeltaX);
            } else if (dragStartY > 0) {
                // Diagonal starting on the bottom row
                for (int col = dragStartY; col < boardCols; col++) {
                    spawnEffectAt(col, dragDeltaX);
                    dragDeltaX--;
                }
                dragStartY--;
                dragDeltaX = boardRows - 1;
            } else {
                // Diagonal starting on the left column
                for (int row = dragDeltaX; row >= 0; row--) {
                    spawnEffectAt(dragStartY, row);
                    dragStartY++;
                }

                dragStartY = 0;
                if (dragDeltaX > 0) {
                    dragDeltaX--;
                } else {
                    dragStartX = 0;
                    // The next sweep waits 196 frames, plus 14 for each unit returned by
                    // randomInt(3).
                    lastTouchY = 14 * 14 + randomInt(3) * 14;
                    dragStartY = -1;
                }
            }
        }
        if (gameState == 0) {
            dragStartX++;
        }
    }

    private static void spawnEffectAt(int col, int row) {
        int type = cellTypes[col + row * 7] & 0xFF;
        if (type >= 0 && type < 6 && !demoMode) {
            int originX = boardOriginX + columnX[col] + 15;
            int originY = boardOriginY + rowY[row] + 14;
            addSprite(new Sprite2(1, new int[]{4}, sprites[39 + type], originX, originY));
        }
    }


    private static void animateSparkles(Graphics g) {

        // More than 42 frames must pass in state 0. Then one cell whose boardCells value is 256,
        // 512 or 768 is picked at random, by counting them first and then finding the chosen one.
        if (bonusCount2 > 42) {
            int matchCount = 0;
            int selectedCellIndex = 0;
            int matchIndex = -1;
            for (int row = 0, rowStart = 0; row < boardRows; row++, rowStart += 7) {
                for (int col = 0, cell = rowStart; col < boardCols; col++, cell++) {
                    if (boardCells[cell] == 256
                            || boardCells[cell] == 512
                            || boardCells[cell] == 768) {
                        matchCount++;
                    }
                }
            }
            if (matchCount > 0) {
                selectedCellIndex = randomInt(matchCount);
                // Pick a random one of the counted cells
                for (int row = 0, rowStart = 0; row < boardRows; row++, rowStart += 7) {
                    for (int col = 0, cell = rowStart; col < boardCols; col++, cell++) {
                        if ((boardCells[cell] == 256 || boardCells[cell] == 512 || boardCells[cell] == 768) && (selectedCellIndex == ++matchIndex)) {
                            spawnTileEffect(cell);
                            bonusCount2 = 0;
                            // This break leaves only the inner loop. No second cell can match,
                            // because matchIndex is already past selectedCellIndex. If no cell
                            // qualifies, the counter is not reset and the choice is tried again
                            // every frame.
                            break;
                        }
                    }
                }
            }
        }
        if (gameState == 0) {
            bonusCount2++;
        }
    }

    private static void spawnTileEffect(int index) {
        int originX = boardOriginX + columnX[index % 7];
        int originY = boardOriginY + rowY[index / 7];
        addSprite(new Sprite2(1, new int[]{0}, sprites[38], originX, originY));
    }

    private static void drawLevelLabel(Sprite sprite) {

        // Text is redrawn only when cameraY changes. animTick2 == -1 means nothing has been drawn
        // yet, so there is no old text to clear.
        if (animTick2 != cameraY) {
            if (animTick2 != -1) {
                // The old label is set before clearRegion reads Sprite.width and Sprite.height.
                // Keep this order.
                sprite.setLabel(levelLabel);
                clearRegion(237 - Sprite.width, 3, Sprite.width, Sprite.height);
            }
            int align = sprite.align;
            levelLabel = formatUnit(cameraY);
            sprite.drawText(screenGraphics, levelLabel, 237, 3, Graphics.TOP | Graphics.RIGHT);
            String title = new StringBuffer().append(getString(72)).append(" ").append(Integer.toString(levelIndex + 1)).toString();
            if (!title.equals(labelText)) {
                if (animTick2 != -1) {
                    sprite.setLabel(labelText);
                    clearRegion(3, 0, Sprite.width, Sprite.height);
                }
                labelText = title;
                sprite.drawText(screenGraphics, labelText, 3, 3, Graphics.TOP | Graphics.LEFT);
                sprite.setAlign(0);
                sprite.drawText(screenGraphics, formatUnit(coordsA[cellIndex + 1]), 237, 260, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (animTick2 == -1) {
                sprite.drawText(screenGraphics, labelText, 3, 3, Graphics.TOP | Graphics.LEFT);
                sprite.setAlign(0);
                sprite.drawText(screenGraphics, formatUnit(coordsA[cellIndex + 1]), 237, 260, Graphics.BOTTOM | Graphics.RIGHT);
            }
            animTick2 = cameraY;
            // Restores the alignment that was changed by setAlign(0).
            sprite.setAlign(align);
        }
    }

    private static void drawCount() {
        if (bonusIndex2 != gridMinX) {
            // The text reads done/total, for example "3/10" when gridMinX is 3 and cardTotal is 7.
            String text = new StringBuffer().append(gridMinX).append("/").append(cardTotal + gridMinX).toString();
            if (bonusIndex2 != -1) {
                textFont.setLabel(countText);
                sprites[7].draw(screenGraphics, 7, 120, 130, 0, 0, 0);
            }
            countText = text;
            textFont.drawText(screenGraphics, countText, 4, 3, Graphics.TOP | Graphics.LEFT);
            bonusIndex2 = gridMinX;
        }
    }

    private static void clearRegion(int x, int y, int w, int h) {
        // The caller's clip is saved and restored, so only the given box is repainted with the
        // background and menu.
        int x1 = screenGraphics.getClipX();
        int y1 = screenGraphics.getClipY();
        int w1 = screenGraphics.getClipWidth();
        int h1 = screenGraphics.getClipHeight();
        screenGraphics.setClip(x, y, w, h);
        sprites[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
        drawMainMenu();
        screenGraphics.setClip(x1, y1, w1, h1);
    }


    private static void drawStatusLabel() {
        if (cameraY != animTick2) {
            if (animTick2 != -1) {
                textFont.setLabel(levelLabel);
                if (activeSlot == 8) {
                    clearRegion(3, 0, Sprite.width, Sprite.height);
                } else {
                    clearRegion(236 - Sprite.width, 257 - Sprite.height, Sprite.width, Sprite.height + 1);
                }
            }
            levelLabel = formatUnit(cameraY);
            if (activeSlot == 8) {
                textFont.drawText(screenGraphics, levelLabel, 3, 3, Graphics.TOP | Graphics.LEFT);
            } else {
                textFont.drawText(screenGraphics, levelLabel, 236, 260, Graphics.BOTTOM | Graphics.RIGHT);
            }
            animTick2 = cameraY;
        }
    }

    public static void resetTextState() {
        swipeDistance = 0;
        lineStart = -1;
        lineEnd = -1;
        lineTicks = 0;
    }

    public static void drawWrappedText(Graphics g, Sprite font, String text, int x, int y, int width, boolean blink) {
        if (swipeDistance < width && lineEnd != text.length()) {
            lineStart = 0;
            lineEnd = advanceLineIndex(text, lineStart, width);
            swipeDistance = width;
        } else {
            if (lineEnd < text.length()) {
                lineStart = lineEnd;
                lineEnd = advanceLineIndex(text, lineStart, width);
            } else {
                lineStart = lineEnd;
                swipeDistance = 0;
            }
        }
        font.setLabel(text);
        x = x - (Sprite.width >> 1);
        // With blink set, the full text is shown only for the first 30 calls after resetTextState,
        // because lineTicks is reset nowhere else.
        if (!blink || lineTicks < 30) {
            font.drawText(g, text, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (lineEnd - lineStart != 0) {
            String sub = text.substring(lineStart, lineEnd);
            String sub2 = text.substring(0, lineStart);
            if (!sub2.equals("")) {
                font.setLabel(sub2);
                x = x + Sprite.width - 1;
            }
            font.drawText(g, sub, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (!blink) {
            swipeDistance = 0;
            lineStart = -1;
            lineEnd = -1;
        }
        lineTicks++;
    }

    /**
     * Returns lineStart + width, capped at the text length. For example, start 4, width 3 and
     * length 10 give 7.
     */
    private static int advanceLineIndex(String text, int lineStart, int width) {
        int lineEnd;
        for (lineEnd = lineStart; lineEnd < text.length() && width > 0; lineEnd++, width--) {
        }
        return lineEnd;
    }

    /**
     * 统计棋盘上所有可组成的组合，累计其数值
     */
    private static void recomputeTotals() {

        // All 49 entries are cleared, including cells outside the current board size.
        for (int i = 0; i < 7 * 7; i++) {
            cellReach[i] = 0;
        }
        groupCount = 0;
        hudWidth = 0;
        lockCount = 0;

        for (int row = 0, rowStart = 0; row < boardRows; row++, rowStart += 7) {
            for (int col = 0, cell = rowStart; col < boardCols; col++, cell++) {
                // Cells already covered by a counted group are skipped, so each group adds
                // bonusCount and bonusStep once. cardValues, as left by hasMatchAt, marks the
                // cells of that group.
                if (cellReach[cell] == 0 && hasMatchAt(col, row)) {
                    groupCount += bonusCount;
                    hudWidth += bonusStep;
                    for (int i = 0; i < 49; i++) {
                        cellReach[i] += cardValues[i];
                    }
                }
            }
        }
        lockCount = -1;
    }

    private static boolean stepPositions(int dist) {
        boolean uh = false;
        for (int row = 0, rowStart = 0; row < boardRows; row++, rowStart += 7) {
            for (int col = 0, cell = rowStart; col < boardCols; col++, cell++) {
                // A positive cellMarks value holds the tile in place for that many more frames. It
                // still counts as moving.
                if (cellMarks[cell] > 0) {
                    cellMarks[cell]--;
                    uh = true;
                    continue;
                }
                // Move in X
                int x = cardHomeX[cell];
                int targetX = cardCurX[cell];
                if (x != targetX) {
                    // The tile moves dist pixels per call and snaps once it is closer than dist.
                    // It returns true while any tile is still moving or waiting.
                    if (Math.abs(x - targetX) < dist) {
                        cardHomeX[cell] = targetX;
                    } else {
                        uh = true;
                        if (x < targetX) {
                            cardHomeX[cell] += dist;
                        } else {
                            cardHomeX[cell] -= dist;
                        }
                    }
                }
                // Move in Y
                int y = cardHomeY[cell];
                int targetY = cardCurY[cell];
                if (y != targetY) {
                    if (Math.abs(y - targetY) < dist) {
                        cardHomeY[cell] = targetY;
                    } else {
                        uh = true;
                        if (y < targetY) {
                            cardHomeY[cell] += dist;
                        } else {
                            cardHomeY[cell] -= dist;
                        }
                    }
                }
            }
        }
        return uh;
    }

    private static boolean smoothPositions(int dist) {
        boolean uh = false;
        for (int row = 0, rowStart = 0; row < boardRows; row++, rowStart += 7) {
            for (int col = 0, cell = rowStart; col < boardCols; col++, cell++) {
                if (cellMarks[cell] > 0) {
                    cellMarks[cell]--;
                    uh = true;
                    continue;
                }
                // Move in X
                int x = cardHomeX[cell];
                int targetX = cardCurX[cell];
                if (x != targetX) {
                    if (Math.abs(x - targetX) < dist) {
                        x = targetX;
                    } else {
                        uh = true;
                    }
                    // Each call halves the gap, for example 0 to 60 gives 30, 45, 52. Once the gap
                    // is under dist the tile snaps, since x already equals targetX.
                    cardHomeX[cell] = (x + targetX) / 2;
                }
                // Move in Y
                int y = cardHomeY[cell];
                int targetY = cardCurY[cell];
                if (y != targetY) {
                    if (Math.abs(y - targetY) < dist) {
                        y = targetY;
                    } else {
                        uh = true;
                    }
                    cardHomeY[cell] = (y + targetY) / 2;
                }
            }
        }
        return uh;
    }

    private static void initTiles() {
        bonusIndex = 4;
        for (int col = 0; col < 7; col++) {
            collapseMatches(bonusIndex, col, 6, true);
        }
    }

    // moveDir, column, row。
    // 1 = left, 2 = right, 3 = up, 4 = down
    private static boolean moveTile(int dir, int col, int row, boolean animate) {
        // Swaps with the neighbour unless this cell is on the board edge or the neighbour's low
        // byte is 26. An unknown dir changes nothing but still returns true.
        int c = col + row * 7;
        int type = cellTypes[c];
        switch (dir) {
            case 1: // left
                if (col == 0) {
                    return false;
                }
                if (!isFree(cellTypes[c - 1])) {
                    return false;
                }
                cellTypes[c] = cellTypes[c - 1];
                cellTypes[c - 1] = type;
                if (animate) {
                    // Each swapped tile is offset back to where it was drawn before the swap, so
                    // the position step slides it into its new cell.
                    cardHomeX[c] -= 30;
                    cardHomeX[c - 1] += 30;
                }
                break;
            case 2: // right
                if (col == boardCols - 1) {
                    return false;
                }
                if (!isFree(cellTypes[c + 1])) {
                    return false;
                }
                cellTypes[c] = cellTypes[c + 1];
                cellTypes[c + 1] = type;
                if (animate) {
                    cardHomeX[c] += 30;
                    cardHomeX[c + 1] -= 30;
                }
                break;
            case 3: // up
                if (row == 0) {
                    return false;
                }
                if (!isFree(cellTypes[c - 7])) {
                    return false;
                }
                cellTypes[c] = cellTypes[c - 7];
                cellTypes[c - 7] = type;
                if (animate) {
                    cardHomeY[c] -= 28;
                    cardHomeY[c - 7] += 28;
                }
                break;
            case 4: // down
                if (row == boardRows - 1) {
                    return false;
                }
                if (!isFree(cellTypes[c + 7])) {
                    return false;
                }
                cellTypes[c] = cellTypes[c + 7];
                cellTypes[c + 7] = type;
                if (animate) {
                    cardHomeY[c] += 28;
                    cardHomeY[c + 7] -= 28;
                }
                break;
            default:
                break;
        }
        return true;
    }

    private static boolean isWall(int type) {
        return type == 26;
    }

    private static boolean isFree(int type) {
        return (type & 0xff) != 26;
    }

    private static void setTile(int index, int value) {
        int type;
        // typeCounts stays in step with the board for types 0 to 5: the old type is removed before
        // the new one is counted.
        if ((type = cellTypes[index] & 0xFF) < 6) {
            typeCounts[type]--;
        }
        cellTypes[index] = value;
        if ((type = cellTypes[index] & 0xFF) < 6) {
            typeCounts[type]++;
        }
    }
}
