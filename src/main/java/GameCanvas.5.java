import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board state lives in static arrays of 49 entries. They form a 7x7 grid indexed col + row * 7,
 * and that stride of 7 holds even when boardCols or boardRows is smaller. Cells are 30 pixels wide
 * and 28 high.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Frame of sprites[34] used for a cell that shows no card. drawLevelFrame also uses it to mark
     * blocked cells.
     */
    static final int kHiddenValue = 9;
    static final int kTypeCount = 6;
    /**
     * Sentinel cell type for an empty cell. Tile drawing returns early for it. Its boardCells
     * entry may then hold a marker from 0 to 4.
     */
    static final int kNoType = 26;

    public static final int[] palette;
    public static final boolean[] effectLevels;
    public static boolean exitRequested;
    public static boolean fadingOut;
    public static Image background;
    public static Graphics screenGraphics;
    public static int frameCounter;
    public static int animPhase2;
    public static int[] pieceSeeds;
    public static int[] cellPositions;
    public static int[] cellAlive;
    public static int[] cellFlags;
    public static int[] cellFlags2;
    public static int[] cellAnchorX;
    public static int[] aboutMenu;
    public static int[] cellSeeds;
    public static int[] cellPhases;
    public static int[] cellCounts;
    public static int[] menuItems;
    public static int[] currentMenu;
    public static byte difficulty;
    public static int[] cellRow;
    public static int[] cellCol;
    public static int cursorRow2;
    public static int cursorCol;
    public static Sprite2 bonusSprite;
    public static int animStep;
    public static int bestScore;
    public static int lastBetAmount;
    public static int fromLevel;
    public static int bonusRounds;
    public static int comboCount;
    public static int hintTimer;
    public static int buttonAction;
    public static int cursorX2;
    public static int cursorY2;
    public static int maxMoves;
    public static int scrollY;
    public static int moveCount;
    public static int[] columnX;
    public static int[] rowY;
    public static int boardCols;
    public static int boardRows;
    public static int animPhase;
    public static int[] cellTypes;
    public static int[] cardValues;
    public static int[] cellReach;
    public static int[] boardCells;
    public static byte[] cardHidden;
    public static int[] animOffsets;
    public static int[] cellStates;
    public static int[] cardHomeX;
    public static int[] cardHomeY;
    public static int[] cardCurX;
    public static int[] cardCurY;
    public static int[] hitTimers;
    public static int[] hitTargets;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int colorCount;
    public static int gameState;
    public static int bonusDelay;
    public static int phase;
    public static int activeSlot;
    public static int firstPick;
    public static int animTick2;
    public static int bufferTimer;
    public static int hudWidth;
    public static int countA;
    public static int cellsRemaining;
    public static int cellsCleared;
    public static int cellsTotal;
    public static int targetKind;
    public static int iconIndex;
    public static int animItems;
    public static int iconCount;
    public static boolean showHelp;
    public static boolean autoPlay;
    public static int levelDelay;
    public static int prevLevelDelay;
    public static int doubleTapTimer;
    public static int flashReplacement;
    public static int demoIndex;
    public static int barTarget;
    public static int[] buttonStates;
    public static int cooldown;
    public static int[] channelPitches;
    public static int maxScore;
    public static int bestStage;
    public static int bestLineScore;
    public static int bonusIndex2;
    public static Sprite backgroundSprite;
    public static boolean isBoardCleared;
    public static Sprite[] dialogs;
    public static int inputMask;
    public static int redrawFlag;
    public static int drawPhase;
    public static Sprite smallFont;
    public static Sprite buttonFont;
    public static Sprite[] sprites;

    /**
     * Runs when a stage ends. With hudWidth of at least 3 it saves cellReach into cardValues,
     * raises maxScore and bestStage to the finished stage, advances bufferTimer and enters state
     * 2. Otherwise it leaves auto play and returns to state 0.
     */
    private static void nextStage() {
        GameCanvas.smoothPositions(2);
        GameCanvas.processInputQueue();
        GameCanvas.recomputeTotals();
        if (hudWidth >= 3) {
            for (int i = 0; i < 49; i++) {
                cardValues[i] = cellReach[i];
            }
            if (maxScore < bufferTimer) {
                maxScore = bufferTimer;
            }
            if (bestStage < bufferTimer) {
                bestStage = bufferTimer;
            }
            bufferTimer++;
            phase = 0;
            cooldown = 0;
            gameState = 2;
            GameCanvas.tick2();
            return;
        }
        autoPlay = false;
        phase = 0;
        gameState = 0;
    }

    /**
     * The first tick sets up tiles and starts sound 13. Later ticks only move cards. The step
     * grows with the stage: bufferTimer 3 gives 16 + 6 = 22. State 3 starts once stepPositions
     * reports nothing left to move.
     */
    private static void tickIntro() {
        GameCanvas.processInputQueue();
        phase++;
        if (phase == 1) {
            GameCanvas.initTiles();
            GameCanvas.playSound(13);
        }
        if (GameCanvas.stepPositions(16 + 2 * bufferTimer)) {
            return;
        }
        gameState = 3;
    }

    /**
     * Shifts each card along the line from (x, y) to its home by strength / distance. With
     * strength 1000 and a home 10 pixels to the right, dx = 10 and distSq = 100, so the card moves
     * 100 pixels right. A negative strength pulls the other way. Division truncates toward zero,
     * so distant cards may not move at all.
     */
    private static void attractParticles(int x, int y, int strength) {
        for (int i = 0; i < 49; i++) {
            int dx = cardHomeX[i] - x;
            int dy = cardHomeY[i] - y;
            int distSq;
            // A home exactly on (x, y) is skipped, because distSq would be 0 in the division.
            if ((distSq = dx * dx + dy * dy) != 0) {
                cardCurX[i] += strength * dx / distSq;
                cardCurY[i] += strength * dy / distSq;
            }
        }
    }

    /**
     * Waits until smoothPositions stops reporting movement. It then snaps cards back to the grid
     * and enters the state held in bonusDelay.
     */
    private static void exitPhase() {
        if (!GameCanvas.smoothPositions(2)) {
            GameCanvas.layoutPieces(-1);
            phase = 0;
            gameState = bonusDelay;
        }
    }

    /**
     * Any input bit other than 0x40000 ends the demo. Otherwise a new layout is picked only after
     * the previous one has finished moving.
     */
    private static void cycleDemo() {
        if ((inputMask & ~0x40000) != 0) {
            GameCanvas.layoutPieces(-1);
            phase = 0;
            gameState = 0;
        } else if (!GameCanvas.smoothPositions(2)) {
            // demoIndex wraps to stay in 0..25. Odd values and 25 fall to the default grid in
            // layoutPieces.
            if (++demoIndex >= 26) {
                demoIndex = 0;
            }
            GameCanvas.layoutPieces(demoIndex);
        }
    }

    /**
     * Sets each card's current offset from the board origin. Cards then glide home through the
     * smoothing step. Modes without a case, including -1, place cards straight on the grid. The
     * centre of the grid is (90, 84), which is column 3 at 30 pixels and row 3 at 28.
     */
    private static void layoutPieces(int mode) {
        switch (mode) {
            case 0:
                for (int i = 0; i < 49; i++) {
                    cardCurX[i] = GameCanvas.randomInt(810) - 300;
                    cardCurY[i] = GameCanvas.randomInt(756) - 280;
                }
                break;
            case 2:
                for (int i = 0; i < 49; i++) {
                    // Index 24 is the centre cell, so the diagonal passes through (90, 84).
                    cardCurX[i] = (i - 24) * 30 + 90;
                    cardCurY[i] = (i - 24) * 28 + 84;
                }
                break;
            case 4:
                for (int i = 0; i < 49; i++) {
                    cardCurX[i] = 90;
                    cardCurY[i] = 84;
                }
                break;
            case 6:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        // The grid turned onto a diamond. row = col gives the centre column 6 * 28
                        // / 2 = 84.
                        cardCurX[i] = (col - row + 7 - 1) * 28 / 2;
                        cardCurY[i] = (row - col + 7 - 1) * 30 / 2;
                    }
                }
                break;
            case 8:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        cardCurX[i] = (col + row) * 28 / 2;
                        cardCurY[i] = (col + row) * 30 / 2;
                    }
                }
                break;
            case 10:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        // Doubled spacing kept centred: col 3 gives 3 * 60 - 90 = 90.
                        cardCurX[i] = col * 30 * 2 - 90;
                        cardCurY[i] = row * 28 * 2 - 84;
                    }
                }
                break;
            case 12:
                for (int i = 0; i < 49; i++) {
                    cardCurX[i] = GameCanvas.randomInt(180);
                    cardCurY[i] = GameCanvas.randomInt(168);
                }
                break;
            case 14:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        cardCurX[i] = col * 30;
                        cardCurY[i] = 84;
                    }
                }
                break;
            case 16:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        cardCurX[i] = 90;
                        cardCurY[i] = row * 28;
                    }
                }
                break;
            case 18:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        // Shifts the whole grid 240 pixels, twice the 120 used to centre the
                        // board. Case 20 mirrors this to the left.
                        cardCurX[i] = col * 30 + 240;
                        cardCurY[i] = row * 28;
                    }
                }
                break;
            case 20:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        cardCurX[i] = col * 30 - 240;
                        cardCurY[i] = row * 28;
                    }
                }
                break;
            case 22:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        // Rotated grid. x steps by the 28 row height and y by the 30 column width,
                        // because the axes are swapped.
                        cardCurX[i] = (6 - row) * 28;
                        cardCurY[i] = col * 30;
                    }
                }
                break;
            case 23:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        cardCurX[i] = (6 - col) * 30;
                        cardCurY[i] = (6 - row) * 28;
                    }
                }
                break;
            case 24:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        cardCurX[i] = row * 28;
                        cardCurY[i] = (6 - col) * 30;
                    }
                }
                break;
            default:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        cardCurX[i] = col * 30;
                        cardCurY[i] = row * 28;
                    }
                }
                break;
        }
    }

    private static void drawBoardCells() {
        int y = boardOriginY;
        // y advances by one cell height per row and x by one cell width per column. The index
        // still uses stride 7.
        for (int row = 0; row < boardRows; y += 28, row++) {
            int x = boardOriginX;
            for (int col = 0; col < boardCols; x += 30, col++) {
                int cell = col + row * 7;
                if (cellTypes[cell] == kNoType) {
                    // An empty cell draws its marker only for boardCells values 0 to 4. Any other
                    // value draws frame 1 of dialogs[0] in its place.
                    if (boardCells[cell] >= 0 && boardCells[cell] < 5) {
                        GameCanvas.drawCell(screenGraphics, cell, x, y);
                        // x + 15 and y + 14 are the centre of a 30x28 cell.
                        sprites[33].drawFrame(screenGraphics, boardCells[cell], x + 15, y + 14, 0, 0, 0);
                    }
                    if (boardCells[cell] < 0 || boardCells[cell] >= 5) {
                        dialogs[0].drawFrame(screenGraphics, 1, x, y, 0, 0, 0);
                    }
                } else if (gameState != 35 || (cellTypes[cell] & 0x8000) == 0) {
                    GameCanvas.drawCell(screenGraphics, cell, x, y);
                }
            }
        }

    }

    private static void drawLevelFrame() {
        // Centres the board on (120, 134). For 7x7: 120 - 105 = 15 and 134 - 98 = 36.
        boardOriginX = 120 - boardCols * 30 / 2;
        boardOriginY = 134 - boardRows * 28 / 2;
        GameCanvas.drawBackdrop();
        if (activeSlot == 5) {
            if (backgroundSprite != null) {
                int width = boardCols * 30;
                int height = boardRows * 28;
                backgroundSprite.drawFrame(screenGraphics, 0, 120 - width / 2, 134 - height / 2, 0, 0,
                        0);
                screenGraphics.setColor(0x9e4170);
                // drawRect spans width + 1 pixels, so these rectangles lie one, two and three
                // pixels outside the board.
                screenGraphics.drawRect(boardOriginX - 1, boardOriginY - 1, width + 1, height + 1);
                screenGraphics.drawRect(boardOriginX - 2, boardOriginY - 2, width + 3, height + 3);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(boardOriginX - 3, boardOriginY - 3, width + 5, height + 5);
            }
            int y = boardOriginY;
            for (int row = 0; row < boardRows; y += 28, row++) {
                int x = boardOriginX;
                for (int col = 0; col < boardCols; x += 30, col++) {
                    int frame = ((cellTypes[col + row * 7] & 0x8000) != 0) ? kHiddenValue : 0;
                    // blocked cells are left undrawn so the background picture shows through
                    if (backgroundSprite == null || frame != kHiddenValue) {
                        sprites[34].drawFrame(screenGraphics, frame, x, y, 0, 0, 0);
                    }
                }

            }

        } else {
            GameCanvas.drawBoardCells();
        }
    }

    /**
     * Redraws only changed cells into the background buffer. A cellStates value of 1 means its
     * tile is drawn. A value of 2 means the cell was erased and waits for its tile. A card away
     * from home, or with a type differing from animOffsets, erases its cell. It is drawn again
     * only once back in place.
     */
    private static void drawCellSprites(Graphics graphics) {
        int row = 0;
        int rowStart = 0;
        while (row < boardRows) {
            int cell = rowStart;
            for (int col = 0; col < boardCols; col++, cell++) {
                if (cardHomeX[cell] != columnX[col] || cardHomeY[cell] != rowY[row] || animOffsets[cell] != cellTypes[cell]) {
                    if (cellStates[cell] == 1 && cellTypes[cell] != kNoType) {
                        GameCanvas.drawCell(graphics, cell, boardOriginX + columnX[col], boardOriginY + rowY[row]);
                        cellStates[cell] = 2;
                    }
                } else if (cellStates[cell] == 2) {
                    int x = boardOriginX + columnX[col] + 15;
                    int y = boardOriginY + rowY[row] + 14;
                    if (cellTypes[cell] == kNoType && boardCells[cell] >= 0 && boardCells[cell] < 5) {
                        sprites[33].drawFrame(screenGraphics, boardCells[cell], x, y, 0, 0, 0);
                    }
                    // The first picked cell and cells with bit 0x1000 stay in state 2. They are
                    // drawn by other passes each frame.
                    if (cell != firstPick && (cellTypes[cell] & 0x1000) == 0) {
                        GameCanvas.drawTile(graphics, cellTypes[cell], x, y, false);
                        cellStates[cell] = 1;
                    }
                }
            }
            row++;
            // Rows step by 7 whatever boardCols is.
            rowStart += 7;
        }
    }

    /**
     * The buffer must be updated before it is copied to the screen, or the copy shows the previous
     * frame's cells.
     */
    private static void drawCompleteScreen(Graphics graphics) {
        GameCanvas.drawCellSprites(screenGraphics);
        graphics.drawImage(background, 0, 0, 0);
        GameCanvas.drawBoard(graphics);
        isBoardCleared = true;
        GameCanvas.drawSprites(graphics);
        drawPhase = 0;
    }

    /**
     * A non-zero drawPhase asks for a full redraw. The frame is rebuilt, the five hit slots are
     * cleared, and animTick2 is set to -1 so the HUD text is drawn again.
     */
    private static void paintScreen2(Graphics g) {
        if (drawPhase != 0) {
            GameCanvas.drawLevelFrame();
            redrawFlag = -1;
            for (int i = 0; i < 5; i++) {
                hitTimers[i] = 0;
                hitTargets[i] = -1;
            }
        }
        if (drawPhase != 0) {
            bonusIndex2 = animTick2 = -1;
        }
        switch (gameState) {
            case 21:
                GameCanvas.renderMain(g);
                return;
            case 35:
                GameCanvas.paintBoard(g);
                return;
            case 8:
                GameCanvas.paintResults(g);
                return;
            case 45:
                GameCanvas.paintDialog(g);
                return;
            case 46:
                GameCanvas.paintSplash(g);
                return;
            case 36:
                GameCanvas.drawResult(g);
                return;
            case 17:
                GameCanvas.drawCompleteScreen(g);
                return;
            default:
                // The buffer cells and HUD are drawn first, then the buffer is copied, and only
                // then does the board go over it. drawPhase is cleared here, so the next frame
                // redraws only what changed.
                GameCanvas.drawCellSprites(screenGraphics);
                drawHud();
                drawPhase = 0;
                g.drawImage(background, 0, 0, 0);
                if (gameState != 7) {
                    GameCanvas.drawBoard(g);
                }
                switch (gameState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 14:
                        // isBoardCleared is true only in states 0 to 4 and 14.
                        isBoardCleared = true;
                        break;
                    default:
                        isBoardCleared = false;
                        break;
                }
                GameCanvas.animateWaves(g);
                GameCanvas.animateSparkles(g);
                GameCanvas.drawSprites(g);
                GameCanvas.drawSparkles(g);
                return;
        }


    }

    /**
     * Each slot draws its own HUD into the background buffer. Font style 1 applies to all of it
     * and is reset to 0 at the end.
     */
    private static void drawHud() {
        buttonFont.setStyle(1);
        switch (activeSlot) {
            case 0:
                GameCanvas.drawLevelButtons(screenGraphics);
                GameCanvas.drawStatusLabel();
                break;

            case 1:
                // Clamps so the bar ratio further down never goes over 1000.
                if (levelDelay > prevLevelDelay) {
                    levelDelay = prevLevelDelay;
                }
                if (drawPhase != 0 || animTick2 == -1) {
                    String s = GameCanvas.getString(464) + " " + GameCanvas.formatUnit(countA);
                    buttonFont.drawString(screenGraphics, s, 4, 3, 0x14);
                }
                GameCanvas.drawStatusLabel();
                break;
            case 2:
                boolean flag = false;
                if (drawPhase != 0 && iconCount < 0) {
                    iconCount = 0;
                }
                if (iconCount >= 0) {
                    flag = true;
                    sprites[7].drawFrame(screenGraphics, 7, 120, 130, 0, 0, 0);
                    sprites[6].drawFrame(screenGraphics, 34, 15, 0, 0, 0, 0);
                    sprites[34].drawAnimFrame(screenGraphics, 0, sprites[34].getFrameCount(0) - 1 - iconCount, 15, 0, 0, 0, 0);
                    iconCount--;
                } else if (cellsCleared != cellsRemaining) {
                    sprites[6].drawFrame(screenGraphics, 34, 15, 0, 0, 0, 0);
                    sprites[34].drawAnimFrame(screenGraphics, 0, sprites[34].getFrameCount(0) - 1 - iconCount, 15, 0, 0, 0, 0);
                }
                if (cellsCleared != cellsRemaining || flag) {
                    // The shown count advances by one only after the icon animation has run down
                    // to -1. A large gap therefore counts up one animation cycle at a time.
                    if (cellsCleared < cellsRemaining && iconCount == -1) {
                        cellsCleared++;
                        iconCount = sprites[34].getFrameCount(0) - 1;
                    }
                    // Shows how many remain, not how many are cleared.
                    buttonFont.drawString(screenGraphics, Integer.toString(cellsTotal - cellsCleared), 30, 13, 3);
                    buttonFont.drawString(screenGraphics, GameCanvas.getString(77), 51, 3, 0x14);
                }
                GameCanvas.drawStatusLabel();
                break;
            case 3:
                boolean flag1 = false;
                if (drawPhase != 0 && iconCount < 0) {
                    iconCount = 0;
                }
                if (iconCount >= 0 || animItems != channelPitches[targetKind]) {
                    sprites[7].drawFrame(screenGraphics, 7, 120, 130, 0, 0, 0);
                    sprites[6].drawFrame(screenGraphics, 34, 15, 0, 0, 0, 0);
                    sprites[34].drawFrame(screenGraphics, 0, 15, 0, 0, 0, 0);
                    int x = iconCount >= 0 ? iconCount : 0;
                    sprites[39 + targetKind].drawAnimFrame(screenGraphics, 1, x, 30, 14, 0, 0, 0);
                    if (iconCount >= 0) {
                        iconCount--;
                    }
                    flag1 = true;
                }
                if (drawPhase != 0 || flag1) {
                    // Counts up one item every other frame and stops at the lower of the target
                    // and iconIndex.
                    if (animItems < channelPitches[targetKind] && animItems < iconIndex && frameCounter % 2 == 0) {
                        animItems++;
                        if (iconCount == -1) {
                            iconCount = sprites[39 + targetKind].getFrameCount(1) - 1;
                        }
                    }
                    buttonFont.prepareText("  " + animItems + "/" + iconIndex);
                    buttonFont.drawString(screenGraphics, animItems + "/" + iconIndex, 51, 3, 0x14);
                }
                GameCanvas.drawStatusLabel();
                break;
            case 4:
                if (drawPhase != 0) {
                    GameCanvas.paintButtons(screenGraphics);
                }
                break;
            case 5:
                GameCanvas.drawCount();
                break;
            case 6:
                GameCanvas.drawStatusLabel();
                break;
            case 7:
                if ((drawPhase != 0 || animTick2 == -1) && bestLineScore > 0) {
                    sprites[7].drawFrame(screenGraphics, 7, 120, 130, 0, 0, 0);
                    buttonFont.drawString(screenGraphics, GameCanvas.getString(74) + " " + GameCanvas.formatUnit(bestLineScore), 4, 3, 0x14);
                }
                GameCanvas.drawStatusLabel();
                break;

            case 8:
                drawLevelLabel(buttonFont);
                break;

        }
        if (effectLevels[activeSlot]) {
            // Per mille of the bar: 30 of 200 gives 150. Below 142, sound -1 plays unless help is
            // shown, the state is 7 or the player is ready.
            barTarget = levelDelay * 1000 / prevLevelDelay;
            if (barTarget < 142 && !showHelp && gameState != 7 && !isPlayerReady()) {
                GameCanvas.playSound(-1);
            }
            if (activeSlot == 5) {
                GameCanvas.drawProgressBar(screenGraphics, (byte) 2);
            } else if (activeSlot == 8) {
                GameCanvas.drawProgressBar(screenGraphics, (byte) 1);
            } else {
                GameCanvas.drawProgressBar(screenGraphics, (byte) 0);
            }
        }
        buttonFont.setStyle(0);
    }

    /**
     * The value passed as cell is a cell type, not an index. The low byte selects the tile and
     * higher bits are flags.
     */
    private static void drawTile(Graphics g, int cell, int sx, int sy, boolean small) {
        if (cell == kNoType || (cell & 0x8000) != 0) {
            return;
        }
        int type = cell & 0xff;
        // In state 14, tiles of type doubleTapTimer show flashReplacement for 2 of every 4 frames.
        if (gameState == 14 && type == doubleTapTimer && frameCounter % 4 < 2) {
            type = flashReplacement;
        }
        if (type == 21) {
            // Type 21 cycles through the first colorCount entries of buttonStates, changing every
            // 4 frames. For frame 13 with 3 colours, 13 / 4 = 3 and 3 % 3 = 0, giving entry 0.
            type = buttonStates[frameCounter / 4 % colorCount];
        }
        if (type >= 0 && type < kTypeCount) {
            if (!small && (cell & 0x1000) == 0) {
                sprites[39 + type].drawFrame(g, 0, sx, sy, 0, 0, 0);
            } else {
                // Small tiles and tiles with bit 0x1000 play the 12-frame animation instead of the
                // still frame.
                sprites[39 + type].drawAnimFrame(g, 1, frameCounter % 12, sx, sy, 0, 0, 0);
            }
        } else if (type >= 128 && type < 134) {
            // Types 128 to 133 reuse the sprites of types 0 to 5, frame 1.
            type -= 128;
            sprites[39 + type].drawFrame(g, 1, sx, sy, 0, 0, 0);
        } else if (type != 25) {
            g.setColor(0xff0000);
            g.fillRect(sx - 11, sy - 11, 22, 22);
            smallFont.drawString(g, "" + type, sx, sy, 3);
        }
    }

    private static void drawTileOverlay(Graphics g, int cell, int sx, int sy) {

        if (cell == kNoType || (cell & 0x8000) != 0) {
            return;
        }
        int type;
        if ((type = cell & 0xff) >= 0 && type < 6) {
            // Bits 0xf00 take precedence over bit 0x1000 when choosing the overlay.
            if ((cell & 0xf00) != 0) {
                sprites[32].drawAnimFrame(g, 0, frameCounter % 13, sx, sy, 0, 0, 0);
            } else if ((cell & 0x1000) != 0) {
                sprites[31].drawAnimFrame(g, 0, frameCounter % 8, sx, sy, 0, 0, 0);
            }
        } else if (type >= 128 && type < 134) {
            sprites[13].drawAnimFrame(g, 1, frameCounter % 6, sx - 4, sy - 4, 0, 0, 0);
        }
    }

    private static void drawCell(Graphics g, int cell, int sx, int sy) {
        // Frame 9 remains only for an empty cell with a marker from 0 to 4, or when cardHidden is
        // negative. A positive cardHidden gives frame 0 and zero gives frame 3.
        int val = kHiddenValue;
        if (cellTypes[cell] != kNoType || boardCells[cell] < 0 || boardCells[cell] >= 5) {
            if (cardHidden[cell] > 0) {
                val = 0;
            } else if (cardHidden[cell] == 0) {
                val = 3;
            }
        }
        // cells marked 256, 512 or 768 use the framed cell sprite outside states 6 and 7
        if (gameState != 7 && gameState != 6 && (boardCells[cell] == 256 || boardCells[cell] == 512 || boardCells[cell] == 768)) {
            sprites[38].drawFrame(g, 0, sx, sy, 0, 0, 0);
        } else {
            sprites[34].drawFrame(g, val, sx, sy, 0, 0, 0);
        }

    }

    /**
     * Picks a frame of dialogs[0] from animStep and the board size. A size with no match for the
     * step keeps frame 0. The frame is drawn centred on the board centre (120, 134).
     */
    private static void drawLayoutFrame() {
        int n = 0;
        switch (GameCanvas.animStep) {
            default:
                break;
            case 1:
                if (boardCols == 6 && boardRows == 6) {
                    n = 2;
                } else if (boardCols == 5 && boardRows == 6) {
                    n = 3;
                } else if (boardCols == 6 && boardRows == 5) {
                    n = 4;
                }
                break;
            case 2:
                if (boardCols == 6 && boardRows == 7) {
                    n = 2;
                } else if (boardCols == 6 && boardRows == 6) {
                    n = 3;
                } else if (boardCols == 7 && boardRows == 6) {
                    n = 4;
                }
                break;
            case 3:
                if (boardCols == 6 && boardRows == 6) {
                    n = 2;
                } else if (boardCols == 7 && boardRows == 6) {
                    n = 3;
                }
                break;
            case 4:
                if (boardCols == 6 && boardRows == 6) {
                    n = 2;
                } else if (boardCols == 6 && boardRows == 5) {
                    n = 3;
                } else if (boardCols == 5 && boardRows == 6) {
                    n = 4;
                } else if (boardCols == 7 && boardRows == 6) {
                    n = 5;
                } else if (boardCols == 6 && boardRows == 7) {
                    n = 6;
                } else if (boardCols == 4 && boardRows == 4) {
                    n = 7;
                } else if (boardCols == 5 && boardRows == 4) {
                    n = 8;
                } else if (boardCols == 5 && boardRows == 5) {
                    n = 9;
                }
                break;
            case 5:
                if (boardCols == 6 && boardRows == 6) {
                    n = 2;
                }
                break;
            case 6:
                if (boardCols == 6 && boardRows == 7) {
                    n = 2;
                }
                break;
            case 7:
                if (boardCols == 4 && boardRows == 4) {
                    n = 2;
                } else if (boardCols == 5 && boardRows == 4) {
                    n = 3;
                } else if (boardCols == 4 && boardRows == 5) {
                    n = 4;
                } else if (boardCols == 6 && boardRows == 4) {
                    n = 5;
                } else if (boardCols == 4 && boardRows == 6) {
                    n = 6;
                } else if (boardCols == 6 && boardRows == 6) {
                    n = 7;
                } else if (boardCols == 7 && boardRows == 6) {
                    n = 8;
                } else if (boardCols == 6 && boardRows == 7) {
                    n = 9;
                }
                break;
        }
        dialogs[0].drawFrame(screenGraphics, n, 120, 134, 0, 0, 0);
    }

}
