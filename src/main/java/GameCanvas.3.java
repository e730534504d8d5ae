import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A 240x260 canvas that renders through the offscreen image in background. Menu, loading and play
 * state are all kept in static fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] lightColors;
    public static final int[] valueTable;
    public static final byte[] byteTable;
    public static final int[] indexTable;
    public static Image background;
    public static Graphics screenGraphics;
    public static int frameCounter;
    public static int animPhase;
    public static int[] mainMenu;
    public static int[] optionsMenu;
    public static int[] soundMenu;
    public static int[] helpMenu;
    public static int[] inGameMenu;
    public static int[] confirmMenu;
    public static int[] levelMenu;
    public static int[] startupMenu;
    public static int[] recordsMenu;
    public static int[] settingsMenu;
    public static int[] aboutMenu;
    public static int[] languageMenu;
    public static int[] quitMenu;
    public static int[] currentMenu;
    public static byte difficulty;
    public static int[] cellCol;
    public static boolean forceBackground;
    public static boolean[] prebuildFrames;
    public static short tileWidth;
    public static short tileHeight;
    public static Sprite2 activeSprite;
    public static Sprite2[] itemList;
    public static Sprite2 dialog;
    public static int startupSetting;
    public static int animTicks;
    public static int loadingStep;
    public static int spriteLoadIndex;
    public static int loadSubStep;
    public static boolean pendingInput;
    public static boolean pendingReset;
    public static int panelMode;
    public static int panelHeight;
    public static int panelTop;
    public static int panelTopBorderY;
    public static int panelBottomBorderY;
    public static int[] columnX;
    public static int[] rowY;
    public static int coordCount;
    public static byte[] rawBytes;
    public static int[] coordsA;
    public static int[] coordsB;
    public static int[] boundsBuffer;
    public static int gameState;
    public static int tickCount;
    public static int tickLimit;
    public static int tickOffset;
    public static Sprite2[] animators;
    public static Sprite2[] bonusItems;
    public static byte[] dataBlock;
    public static boolean paused;
    public static int keyState;
    public static final int[] barColors;
    public static int levelKind;
    public static int redrawFlag;
    public static int drawPhase;
    public static Sprite menuSprite;
    public static Sprite smallFont;
    public static Sprite currentFont;
    public static Sprite cursorFont;
    public static Sprite smallFontBg;
    public static Sprite[] sprites;
    public static Sprite bgSprite;
    public static Sprite loadingSprite;
    public static Sprite[] loadSprites;
    public static Sprite backgroundLayer;
    public static Sprite cursorSprite;
    public static String appProperty;
    private static String appPropertyKey;

    // Draws a framed menu panel, optionally with a wrapped title.
    private static void drawMenu(Graphics canvasGraphics, int offsetX, int offsetY, boolean isSub,
                                 Sprite font, String title, boolean isSecond, boolean skipFrame) {
        // offsetX serves as the panel's top y and offsetY as its height; both are saved before the
        // frame insets below change them, because the frameless branch draws at the unadjusted
        // positions.
        panelHeight = offsetY;
        panelTop = offsetX;
        int topFrame = -1;
        int bottomFrame = -1;
        int leftFrame = -1;
        int rightFrame = -1;
        int topInset = 0;
        int bottomInset = 0;
        int panelX = 0;
        int panelW = 240;
        if (!skipFrame) {
            panelX = 5;
            panelW = 230;
            if (currentMenu == recordsMenu || currentMenu == settingsMenu || currentMenu == levelMenu
                    || currentMenu == languageMenu || currentMenu == aboutMenu || currentMenu == helpMenu
                    || currentMenu == quitMenu || getState() == 5 && currentMenu == inGameMenu
                    || getState() == 2) {
                // Narrow panels are 166 wide at x 37, centred on the 240-pixel screen (37 + 166 +
                // 37). The frame ids below switch to the narrow variants when panelW is 166.
                panelW = 166;
                panelX = 37;
            }
            if (getState() == 2 && currentMenu == mainMenu || getState() == 5 && currentMenu == inGameMenu
                    || getState() == 22) {
                leftFrame = 18;
                rightFrame = 19;
            } else {
                leftFrame = 16;
                rightFrame = 17;
            }
            if (!isSub) {
                topFrame = 12;
                if (panelW == 166) {
                    topFrame = 43;
                }
                topInset = 4;
            } else {
                topFrame = 9;
                if (panelW == 166) {
                    topFrame = 47;
                }
                topInset = 27;
            }
            if (!isSecond) {
                if (getState() == 2 && currentMenu == mainMenu || getState() == 5 && currentMenu == inGameMenu
                        || getState() == 22) {
                    if (getState() == 22 && levelKind != 5) {
                        bottomFrame = 40;
                    } else {
                        bottomFrame = 13;
                    }
                    if (panelW == 166) {
                        bottomFrame = 44;
                    }
                    bottomInset = 4;
                } else {
                    bottomFrame = 11;
                    if (panelW == 166) {
                        bottomFrame = 48;
                    }
                    bottomInset = 6;
                }
            } else {
                bottomFrame = 10;
                bottomInset = 27;
            }
        } else if (getState() == 4 && (gameState == 45 || gameState == 46)) {
            topFrame = 14;
            topInset = 16;
            bottomFrame = 15;
            bottomInset = 16;
        }
        int titleOffset = 2;
        if (topFrame != 9 && topFrame != 47) {
            if (topFrame != 12 && topFrame != 43) {
                if (topFrame == 14) {
                    offsetY += 16;
                    offsetX -= 16;
                    titleOffset = -8;
                }
            } else {
                offsetY += 4;
                offsetX -= 4;
            }
        } else {
            offsetY += 27;
            offsetX -= 27;
        }
        if (bottomFrame == 10) {
            offsetY += 34;
        } else if (bottomFrame != 11 && bottomFrame != 48) {
            if (bottomFrame != 13 && bottomFrame != 39 && bottomFrame != 40 && bottomFrame != 44) {
                if (bottomFrame == 15) {
                    offsetY += 16;
                }
            } else {
                offsetY += 4;
            }
        } else {
            offsetY += 6;
        }
        // With offsetX 100, offsetY 60, top frame 12 and bottom frame 11, offsetY grows to 70 and
        // offsetX drops to 96, so this fill still covers y 100 to 159, the requested area, while
        // the frames sit in the added insets.
        fillColorRect(screenGraphics, panelX, offsetX + topInset, panelW, offsetY - topInset - bottomInset);
        if (!skipFrame) {
            // The clip keeps the tiled side strips inside the filled area. It is reset to the full
            // 240x260 screen afterwards.
            canvasGraphics.setClip(panelX, offsetX + topInset, panelW, offsetY - topInset - bottomInset);
            if (panelW == 166) {
                // Side strips are tiled every 10 pixels between the top and bottom insets.
                for (int lineY = offsetX + topInset; lineY < offsetX + offsetY - bottomInset; lineY += 10) {
                    sprites[6].draw(canvasGraphics, leftFrame, 152, lineY, 0, 0, 0);
                    sprites[6].draw(canvasGraphics, rightFrame, 88, lineY, 0, 0, 0);
                }
            } else {
                for (int lineY = offsetX + topInset; lineY < offsetX + offsetY - bottomInset; lineY += 10) {
                    sprites[6].draw(canvasGraphics, leftFrame, 120, lineY, 0, 0, 0);
                    sprites[6].draw(canvasGraphics, rightFrame, 120, lineY, 0, 0, 0);
                }
            }
            canvasGraphics.setClip(0, 0, 240, 260);
        } else if (getState() != 4 || gameState != 45 && gameState != 46) {
            sprites[6].draw(canvasGraphics, 3, 120, 130, 0, 0, 0);
            sprites[7].draw(canvasGraphics, 3, 120, 130, 0, 0, 0);
            // Uses the saved panelTop and panelHeight to mark the first and last rows of the
            // requested area.
            cursorSprite.draw(canvasGraphics, 0, 120, panelTop, 0, 0, 0);
            cursorSprite.draw(canvasGraphics, 0, 120, panelTop + panelHeight - 1, 0, 0, 0);
        }
        if (topFrame != -1) {
            // panelTopBorderY and panelBottomBorderY keep their previous values when that frame is
            // absent.
            panelTopBorderY = offsetX;
            sprites[6].draw(canvasGraphics, topFrame, 120, panelTopBorderY, 0, 0, 0);
        }
        if (bottomFrame != -1) {
            panelBottomBorderY = offsetX + offsetY - bottomInset - 1;
            sprites[6].draw(canvasGraphics, bottomFrame, 120, panelBottomBorderY, 0, 0, 0);
        }
        if (isSub) {
            short[] wordWrap = font.wrap(title, panelW);
            // smallFont switches to frame 1 only for the title, and its previous frame index is
            // restored afterwards.
            int oldFrame = font.frameIndex;
            if (font.equals(smallFont)) {
                font.setFrameIndex(1);
            }
            if (!skipFrame) {
                font.drawText(canvasGraphics, title, wordWrap, 120, offsetX + 17, 0, -1, 17);
            } else {
                // titleOffset is -8 for frame 14, which places the title 8 pixels below panelTop.
                font.drawText(canvasGraphics, title, wordWrap, 120, panelTop - titleOffset, 0, -1, 33);
            }
            font.setFrameIndex(oldFrame);
        }
    }

    private static void drawBorder(Graphics canvasGraphics, int panelX, int panelY, int panelW,
                                   int panelH) {
        fillColorRect(canvasGraphics, panelX, panelY, panelW, panelH);
        canvasGraphics.setClip(panelX, panelY, panelW, panelH);
        // -1 sets all 24 colour bits, which is white.
        canvasGraphics.setColor(-1);
        // The lines reach one pixel past the box on the right and bottom; the clip set above trims
        // them to the box.
        canvasGraphics.drawLine(panelX, panelY, panelX + panelW, panelY);
        canvasGraphics.drawLine(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH - 1);
        canvasGraphics.drawLine(panelX, panelY, panelX, panelY + panelH);
        canvasGraphics.drawLine(panelX + panelW - 1, panelY, panelX + panelW - 1, panelY + panelH);
        canvasGraphics.setClip(0, 0, 240, 260);
    }

    /**
     * Paints the backdrop for the current state into the offscreen buffer.
     */
    private static void drawBackdrop() {
        if (getState() == 18) {
            sprites[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
            return;
        }
        if (getState() != 4 && getState() != 5) {
            if (getState() == 2 && (currentMenu == mainMenu || currentMenu == startupMenu)) {
                // forceBackground is one-shot: it forces sprite 0 to repaint even when drawPhase
                // is 1, and it is cleared on use.
                if (drawPhase != 1 || forceBackground) {
                    forceBackground = false;
                    sprites[0].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                    return;
                }
            } else {
                sprites[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
            }
        } else {
            sprites[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
            // During play, game states 8, 36 and 21 skip drawScene and keep only the backdrop.
            if (getState() == 4 && gameState != 8 && gameState != 36 && gameState != 21) {
                drawScene();
                return;
            }
        }
    }

    private static void resetView() {
        updateMenu();
    }

    private static void refreshView() {
        updateMenu();
    }

    private static void paintScreen(Graphics canvasGraphics) {
        // -1 is treated as 0, so the first frame renders the menu into the buffer.
        if (animPhase == -1) {
            animPhase = 0;
        }
        // Menu items are rendered into the offscreen buffer only on request or on the first frame.
        // drawPhase is then cleared so later frames just copy the buffer.
        if (drawPhase != 0 || animPhase == 0) {
            drawMenuItems(screenGraphics, currentMenu == mainMenu ? false : false, currentFont);
            refreshSelection();
            drawPhase = 0;
        }
        canvasGraphics.drawImage(background, 0, 0, 20);
        // The about menu shows a caption instead of the item list.
        if (currentMenu != aboutMenu) {
            drawItemList(canvasGraphics, currentMenu == mainMenu ? false : false, currentFont);
            return;
        }
        drawCaption(canvasGraphics, smallFont, getString(462), 1);
    }

    private static void openDefaultScreen() {
        setScreen(5);
    }

    private static void setScreen(int screenIdx) {
        // The null check covers calls made before sprites[34] is loaded. sprites[7] has no such
        // check, so it must be loaded before any call.
        if (sprites[34] != null && sprites[34].frameIndex != screenIdx) {
            sprites[34].setFrame(sprites[34].frameIndex);
            sprites[34].setFrame(screenIdx, 0, -1, -1);
            sprites[34].setFrameIndex(screenIdx);
        }
        sprites[1].setFrameIndex(screenIdx);
        if (sprites[7].frameIndex != screenIdx) {
            sprites[7].setFrame(sprites[7].frameIndex);
            sprites[7].setFrame(screenIdx, 0, -1, -1);
            sprites[7].setFrameIndex(screenIdx);
        }
        // screenIdx must be a valid index into barColors.
        fillLineBuffer(barColors[screenIdx]);
    }

    // Startup loading, one step per call, driven by animPhase.
    private static void runLoadStep() {
        // From step 6 on, every call advances loadingStep, including repeated calls while step 22
        // waits. Step 5 resets it to 0, so it reaches 17 on the first pass through step 22, which
        // fills the bar drawn with max 17.
        if (animPhase > 5) {
            loadingStep++;
        }
        switch (animPhase) {
            case 0:
                initWorld();
                initLineBuffer();
                loadSprites = new Sprite[2];
                itemList = new Sprite2[2];
                openResource("/d14", true);
                return;
            case 1:
                loadSprites[0] = new Sprite();
                loadSprites[0].load(readResource(0, false), 0);
                loadSprites[0].setFrame(0, 0, -1, -1);
                loadSprites[0].build();
                return;
            case 2:
                itemList[0] = new Sprite2(loadSprites[0], 120, 130, null);
                itemList[0].start(0);
                closeResource();
                openResource("/d12", true);
                loadingSprite = new Sprite();
                loadingSprite.load(readResource(3, false), 0);
                for (int frame = 0; frame < loadingSprite.frameCount; frame++) {
                    loadingSprite.setFrame(frame, 0, -1, -1);
                }
                loadingSprite.build();
                activeSprite = new Sprite2(loadingSprite, 120, 130, null);
                activeSprite.start(1);
                closeResource();
                return;
            case 3:
                // The offscreen buffer is created only here; paintLoading paints the screen black
                // until then.
                background = Image.createImage(240, 260);
                screenGraphics = background.getGraphics();
                screenGraphics.setClip(0, 0, 240, 260);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 260);
                return;
            case 4:
                // Stepping animPhase back holds the sequence on this step until the intro
                // animation in itemList[0] has finished.
                if (!itemList[0].isFinished()) {
                    animPhase--;
                    return;
                }
                break;
            case 5:
                loadingStep = 0;
                syncRecordStore(false);
                openResource("/d1", true);
                return;
            case 6:
                return;
            case 7:
                menuSprite = new Sprite();
                menuSprite.load(readResource(0, false), 0);
                menuSprite.setFrameIndex(0);
                return;
            case 8:
                smallFont = new Sprite();
                smallFont.load(readResource(1, false), 0);
                smallFont.setFrameIndex(0);
                return;
            case 9:
                currentFont = smallFont;
                return;
            case 10:
                cursorFont = new Sprite();
                cursorFont.load(readResource(3, false), 0);
                cursorFont.setFrameIndex(0);
                smallFontBg = new Sprite();
                smallFontBg.load(readResource(4, false), 0);
                smallFontBg.setFrameIndex(0);
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                return;
            case 14:
                menuSprite.levelData = readResource(5, false);
                smallFont.levelData = menuSprite.levelData;
                currentFont.levelData = menuSprite.levelData;
                cursorFont.levelData = menuSprite.levelData;
                smallFontBg.levelData = menuSprite.levelData;
                return;
            case 15: {
                dataBlock = readResource(6, false);
                rawBytes = readResource(7, false);
                // Each entry is a 4-byte int, so 40 bytes give 10 coordinates. Resource 7 must be
                // a multiple of 4 bytes and resource 8 no longer than it, because both arrays are
                // sized from coordCount.
                coordCount = rawBytes.length / 4;
                coordsA = new int[coordCount];
                int indexA = 0;
                for (int offset = 0; offset < rawBytes.length; offset += 4) {
                    coordsA[indexA++] = readInt(rawBytes, offset);
                }
                rawBytes = readResource(8, false);
                coordsB = new int[coordCount];
                int indexB = 0;
                for (int offset = 0; offset < rawBytes.length; offset += 4) {
                    coordsB[indexB++] = readInt(rawBytes, offset);
                }
                rawBytes = null;
                loadAngleTable();
                closeResource();
                return;
            }
            case 16:
                return;
            case 17:
                sprites = new Sprite[46];
                openResource("/d2", true);
                sprites[12] = new Sprite();
                sprites[12].load(readResource(12, false), 0);
                sprites[12].setFrame(0, 0, -1, -1);
                sprites[12].build();
                return;
            case 18:
                sprites[13] = new Sprite();
                sprites[13].load(readResource(13, false), 0);
                sprites[13].setFrame(0, 0, -1, -1);
                sprites[13].setFrame(1, 0, -1, -1);
                sprites[13].build();
                return;
            case 19:
                return;
            case 20:
                sprites[0] = new Sprite();
                sprites[0].load(readResource(0, false), 0);
                sprites[0].setFrame(0, 0, -1, -1);
                sprites[0].build();
                sprites[1] = new Sprite();
                sprites[1].load(readResource(1, false), 0);
                return;
            case 21:
                sprites[6] = new Sprite();
                sprites[6].load(readResource(6, false), 0);
                if (prebuildFrames[6]) {
                    sprites[6].setFrame(0, 0, -1, -1);
                    sprites[6].build();
                }
                sprites[7] = new Sprite();
                sprites[7].load(readResource(7, false), 0);
                // sprites[34] is still null here, so setScreen skips it; step 3 of runLoadSubStep
                // brings it in line with sprites[1] once it is loaded.
                openDefaultScreen();
                sprites[9] = new Sprite();
                sprites[9].load(readResource(9, false), 0);
                sprites[9].setFrame(0, 0, -1, -1);
                sprites[9].build();
                sprites[2] = new Sprite();
                sprites[2].load(readResource(2, false), 0);
                if (prebuildFrames[2]) {
                    sprites[2].setFrame(0, 0, -1, -1);
                    sprites[2].build();
                }
                sprites[2].measure(boundsBuffer, 0, 0, 0, 0, 0, 0);
                // Bounds are fixed point with 8 fractional bits, so a span of 0x2000 shifts down
                // to 32 pixels. The subtraction binds before the shift.
                tileWidth = (short) (boundsBuffer[2] - boundsBuffer[0] >> 8);
                tileHeight = (short) (boundsBuffer[3] - boundsBuffer[1] >> 8);
                // This second measure overwrites boundsBuffer with frame 1's bounds after the tile
                // size has been taken from frame 0.
                sprites[2].measure(boundsBuffer, 1, 0, 0, 0, 0, 0);
                closeResource();
                return;
            case 22:
                if (itemList[0].isFinished()) {
                    // -1 hides the progress bar once loading hands over to the startup menu.
                    loadingStep = -1;
                    openResource("/s", true);
                    setChunk(0, readResource(0, false), readResource(1, false));
                    closeResource();
                    openMenu(startupMenu, 2);
                    paused = false;
                    setState(2);
                    // Throws NumberFormatException if string 463 is not a plain integer.
                    startupSetting = Integer.parseInt(getString(463));
                    // Only index 0 of loadSprites is ever filled by this sequence, so index 1 is
                    // not destroyed.
                    for (int index = 0; index < 2; index++) {
                        if (index != 1) {
                            loadSprites[index].destroy();
                            loadSprites[index] = null;
                        }
                    }
                    loadSprites = null;
                    itemList = null;
                    activeSprite = null;
                }
                break;
            default:
                break;
        }
    }

    private static void paintLoading(Graphics canvasGraphics) {
        // Until step 3 creates the buffer, the screen is painted plain black.
        if (background == null) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 240, 260);
            return;
        }
        // The intro animation plays into the buffer until it finishes. After that, the buffer
        // shows the progress bar.
        if (!itemList[0].isFinished()) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 260);
            itemList[0].draw(screenGraphics);
            itemList[0].update();
        } else {
            drawProgressBar(screenGraphics, 230, loadingStep, 17);
        }
        canvasGraphics.drawImage(background, 0, 0, 20);
        if (!activeSprite.isFinished()) {
            activeSprite.draw(canvasGraphics);
            activeSprite.update();
        }
    }

    // Main asset loading, one step per call, driven by animPhase.
    private static void updateStage() {
        loadingStep++;
        switch (animPhase) {
            case 0:
                sprites[0].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                // Clears a strip behind the loading text over the title backdrop.
                fillColorRect(screenGraphics, 0, 248, 240, 13);
                smallFont.drawText(screenGraphics, getString(226), 120, 250, 17);
                return;
            case 1:
                syncRecordStore(true);
                // getAppProperty returns null when the key is absent from the descriptor and
                // manifest.
                appProperty = ((MIDlet) GloftDITW.getInstance()).getAppProperty(appPropertyKey);
                initSounds();
                openResource("/d2", true);
                return;
            case 2:
                if (spriteLoadIndex < 21) {
                    // Slots 0 to 20 come from /d2 by matching entry number. Slots already filled
                    // during startup are kept, and slots 8, 10, 17 and 19 are not loaded here.
                    if (sprites[spriteLoadIndex] == null && spriteLoadIndex != 10 && spriteLoadIndex != 17
                            && spriteLoadIndex != 19 && spriteLoadIndex != 8) {
                        sprites[spriteLoadIndex] = new Sprite();
                        sprites[spriteLoadIndex].load(readResource(spriteLoadIndex, false), 0);
                        if (prebuildFrames[spriteLoadIndex]) {
                            for (int frame = 0; frame < sprites[spriteLoadIndex].frameCount; frame++) {
                                sprites[spriteLoadIndex].setFrame(frame, 0, -1, -1);
                            }
                            sprites[spriteLoadIndex].build();
                        }
                        // backgroundLayer and cursorSprite refer to the same objects as slots 16
                        // and 18.
                        if (spriteLoadIndex == 16) {
                            backgroundLayer = sprites[16];
                        } else if (spriteLoadIndex == 18) {
                            cursorSprite = sprites[18];
                        } else if (spriteLoadIndex == 17) {
                            backgroundLayer = new Sprite();
                            backgroundLayer.load(readResource(16, false), 0, readResource(17, false), 0, 2);
                        } else if (spriteLoadIndex == 19) {
                            cursorSprite = new Sprite();
                            cursorSprite.load(readResource(18, false), 0, readResource(19, false), 0, 2);
                        }
                    }
                    spriteLoadIndex++;
                    animPhase--;
                    return;
                }
                closeResource();
                dialog = new Sprite2(sprites[3], 0, 0, null);
                openResource("/d3", true);
                return;
            case 3:
                if (spriteLoadIndex < 28) {
                    if (sprites[spriteLoadIndex] == null) {
                        sprites[spriteLoadIndex] = new Sprite();
                        // Slots 21 to 27 map to /d3 entries 0 to 6.
                        sprites[spriteLoadIndex].load(readResource(spriteLoadIndex - 21, false), 0);
                        if (prebuildFrames[spriteLoadIndex]) {
                            for (int frame = 0; frame < sprites[spriteLoadIndex].frameCount; frame++) {
                                sprites[spriteLoadIndex].setFrame(frame, 0, -1, -1);
                            }
                            sprites[spriteLoadIndex].build();
                        }
                    }
                    spriteLoadIndex++;
                    animPhase--;
                    return;
                }
                closeResource();
                openResource("/d4", true);
                return;
            case 4:
                if (spriteLoadIndex < 29) {
                    if (sprites[spriteLoadIndex] == null) {
                        sprites[spriteLoadIndex] = new Sprite();
                        // Slot 28 is /d4 entry 0, and only its frame 0 is prepared.
                        sprites[spriteLoadIndex].load(readResource(spriteLoadIndex - 28, false), 0);
                        if (prebuildFrames[spriteLoadIndex]) {
                            for (int frame = 0; frame < sprites[spriteLoadIndex].frameCount; frame++) {
                                if (spriteLoadIndex == 28) {
                                    if (frame == 0) {
                                        sprites[spriteLoadIndex].setFrame(frame, 0, -1, -1);
                                    }
                                } else {
                                    sprites[spriteLoadIndex].setFrame(frame, 0, -1, -1);
                                }
                            }
                            sprites[spriteLoadIndex].build();
                        }
                    }
                    spriteLoadIndex++;
                    animPhase--;
                    return;
                }
                closeResource();
                // Resets the sub-step state that step 5 consumes.
                loadSubStep = 0;
                pendingInput = false;
                pendingReset = false;
                return;
            case 5:
                // animPhase-- holds updateStage on step 5 while the sub-steps advance. loadSubStep
                // passes 3 only after the sub-step that closes /d5; the animPhase++ below then
                // releases the phase.
                runLoadSubStep();
                animPhase--;
                if (loadSubStep > 3) {
                    // /d12 stays open through steps 6 to 9 and is closed in step 9.
                    openResource("/d12", true);
                    spriteLoadIndex = 0;
                    animPhase++;
                    return;
                }
                break;
            case 6:
                if (bgSprite == null) {
                    bgSprite = new Sprite();
                    bgSprite.load(readResource(0, false), 0);
                    for (int frame = 0; frame < bgSprite.frameCount; frame++) {
                        bgSprite.setFrame(frame, 0, -1, -1);
                    }
                    bgSprite.build();
                }
                spriteLoadIndex = 6;
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                // loadingSprite normally survives from the startup sequence, so it is only
                // reloaded when null; the resource is closed either way.
                if (loadingSprite == null) {
                    loadingSprite = new Sprite();
                    loadingSprite.load(readResource(3, false), 0);
                    for (int frame = 0; frame < loadingSprite.frameCount; frame++) {
                        loadingSprite.setFrame(frame, 0, -1, -1);
                    }
                    loadingSprite.build();
                }
                closeResource();
                spriteLoadIndex = 0;
                return;
            case 10:
                animators = new Sprite2[2];
                for (int index = 0; index < 2; index++) {
                    if (index % 2 == 0) {
                        // The first animator starts at x 237 and the second at a random x. Both
                        // begin at y -20, above the visible area.
                        animators[index] = new Sprite2(sprites[14], 237, -20, null);
                    } else {
                        animators[index] = new Sprite2(sprites[14], randomInt(240), -20, null);
                    }
                    animators[index].start(0);
                }
                bonusItems = new Sprite2[1];
                for (int index = 0; index < 1; index++) {
                    bonusItems[index] = new Sprite2(sprites[15], 0, 0, null);
                }
                // Columns sit at 0, 30, … 240 and rows at 0, 28, … 224. Both arrays need at least
                // 9 entries.
                for (int index = 0; index < 9; index++) {
                    columnX[index] = index * 30;
                }
                for (int index = 0; index < 9; index++) {
                    rowY[index] = index * 28;
                }
                break;
            case 11: {
                Sprite2 sprite2 = new Sprite2(sprites[12], 0, 0, null);
                int[] bounds = sprite2.getBounds();
                // The width of sprite 12's bounds, converted from fixed point.
                animTicks = Sprite2.fromFixed(bounds[2] - bounds[0]);
                // -2 hides the progress bar and makes paintHud show the blinking prompt. The step
                // repeats until keyState becomes nonzero.
                loadingStep = -2;
                if (keyState == 0) {
                    animPhase--;
                    return;
                }
                break;
            }
            case 12:
                openMenu(mainMenu, 1);
                setState(2);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a four-line bar inside a 196x7 outline whose top edge is at offsetY1 - 2.
     */
    private static void drawProgressBar(Graphics canvasGraphics, int offsetY1, int value,
                                        int max) {
        // Callers set loadingStep to -1 or -2 to hide the bar.
        if (value < 0) {
            return;
        }
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(23, offsetY1 - 1, 195, 6);
        canvasGraphics.setColor(16750615);
        canvasGraphics.drawRect(22, offsetY1 - 2, 196, 7);
        int fillWidth;
        // The fill scales to 192 pixels, so value 8 of max 17 gives 90. Values past max are
        // clamped because callers keep counting after the bar is full. max must be positive.
        if ((fillWidth = 192 * value / max) > 192) {
            fillWidth = 192;
        }
        for (int index = 0; index < 4; index++) {
            canvasGraphics.setColor(lightColors[index]);
            canvasGraphics.drawLine(24, offsetY1 + index, 24 + fillWidth, offsetY1 + index);
        }
    }

    private static void paintHud(Graphics canvasGraphics) {
        canvasGraphics.drawImage(background, 0, 0, 20);
        if (animPhase >= 0) {
            drawProgressBar(canvasGraphics, 230, loadingStep, 63);
        }
        if (loadingStep == -2) {
            // Restarts sound 4 at most once every 20 frames while nothing is playing.
            if (!isSoundPlaying() && frameCounter % 20 == 0) {
                startSound(4, -1);
            }
            // The prompt shows for 5 frames out of every 10.
            if (frameCounter % 10 < 5) {
                cursorFont.setFrameIndex(1);
                cursorFont.drawText(canvasGraphics, getString(71), 120, 225, 3);
            }
        }
    }

    private static void runLoadSubStep() {
        switch (loadSubStep) {
            case 1:
                openResource("/d5", true);
                spriteLoadIndex = 29;
                break;
            case 2:
                if (spriteLoadIndex < 45) {
                    if (sprites[spriteLoadIndex] == null) {
                        sprites[spriteLoadIndex] = new Sprite();
                        // Slots 29 to 44 map to /d5 entries 0 to 15.
                        sprites[spriteLoadIndex].load(readResource(spriteLoadIndex - 29, false), 0);
                        if (prebuildFrames[spriteLoadIndex]) {
                            for (int frame = 0; frame < sprites[spriteLoadIndex].frameCount; frame++) {
                                sprites[spriteLoadIndex].setFrame(frame, 0, -1, -1);
                            }
                            sprites[spriteLoadIndex].build();
                        }
                    }
                    spriteLoadIndex++;
                    // Stepping loadSubStep back repeats this step, one sprite per call, until slot
                    // 44 is loaded.
                    loadSubStep--;
                }
                break;
            case 3: {
                // sprites[34] was absent when setScreen first ran, so it is set to the frame index
                // already chosen for sprites[1].
                int currentIndex = sprites[1].frameIndex;
                sprites[34].setFrame(sprites[34].frameIndex);
                sprites[34].setFrame(currentIndex, 0, -1, -1);
                sprites[34].setFrameIndex(currentIndex);
                closeResource();
                break;
            }
            case 4:
                if (pendingInput) {
                    drawPhase = -1;
                    redrawFlag = -1;
                    checkPendingInput();
                    pendingInput = false;
                }
                if (pendingReset) {
                    applyPendingReset();
                    pendingReset = false;
                }
                drawPhase = -1;
                redrawFlag = -1;
                break;
            default:
                break;
        }
        loadSubStep++;
        loadingStep++;
    }
}
