import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    public static final int[] skill;
    public static final int[] bonusTable;
    public static int firstPageLines;
    public static int textBoxHeight;
    public static Image backgroundImage;
    public static Graphics backgroundGraphics;
    public static int frameCounter;
    public static int stateTimer;
    public static int gameState;
    public static int[] stateStack;
    public static int[] menuItems;
    public static int[] menuOffsets;
    public static byte inputMode;
    public static int[] scores;
    public static int[][] grid;
    public static int[] rowData;
    public static int stackTop;
    public static short panelWidth;
    public static short panelHeight;
    public static Sprite2 animation;
    public static Sprite2[] animations;
    public static Sprite2 panelAnimation;
    public static int language;
    public static int score;
    public static int lives;
    public static Sprite cursorSprite;
    public static int cursorX;
    public static int cursorY;
    public static int cursorFrame;
    public static Sprite2 effectAnimation;
    public static int resumeMode;
    public static int round;
    public static int moves;
    public static int level;
    public static int colorScheme;
    public static int world;
    public static boolean inGame;
    public static int[] frameBounds;
    public static int focusIndex;
    public static int focusOffset;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int scrollTarget;
    public static boolean showIntro;
    public static Sprite[] textSprite;
    private static int barOffset;
    private static int boxWidth;
    private static int boxHeight;
    public static int keyState;
    public static byte[][] bytes;
    public static short[][] stringOffsets;
    public static String libraryName;
    public static int libraryCount;
    public static int[] libraryOffsets;
    public static byte[][] bytes2;
    public static final int[] palette;
    public static int[] lineBuffer;
    public static int lineBufferColor;
    public static short[] angleTable;
    public static byte[] numberBuffer;
    public static final byte[] digits;
    public static final byte[] separators;
    public static boolean textDone;
    public static int revealedChars;
    public static int textOffsetX;
    public static int slideX;
    public static int textY;
    public static int slideSpeed;
    public static int textSpeedY;
    public static String dialogText;
    public static int pageIndex;
    public static int totalPages;
    public static int dialogMode;
    public static int[] lineWidths;
    public static int creditsFrame;
    public static int titleHeight;
    private static int panelMargin;
    private static int panelY;
    private static boolean panelDrawn;
    public static final int[] backgroundColors;
    public static int blinkTimer;
    public static int blinkPhase;
    public static Sprite buttonSprite;
    public static Sprite textFont;
    public static Sprite buttonSprite2;
    public static Sprite[] sprites;
    public static Sprite backgroundSprite;

    private static void setChunk(int i, byte[] bs, byte[] bs2) {
        bytes[i] = bs;
        if (bs2 != null) {
            // The index blob is a little-endian 16-bit count followed by that many 16-bit offsets.
            // For example, {2,0, 4,0, 9,0} gives offsets 4 and 9.
            int j = (bs2[0] & 0xFF) | (bs2[1] & 0xFF) << 8;
            stringOffsets[i] = new short[j];
            for (int k = 0; k < j; k++) {
                stringOffsets[i][k] = (short) (
                        (bs2[k * 2 + 2] & 0xFF) +
                                ((bs2[k * 2 + 3] & 0xFF) << 8));
            }
        } else {
            buildChunkIndex(i);
        }
    }

    // Builds the string index from the zero terminators; codes 1 and 2 skip the following byte
    private static void buildChunkIndex(int i) {
        int length = bytes[i].length;
        int count = 0;
        for (int pos = 0; pos < length; pos++) {
            byte code;
            if ((code = bytes[i][pos]) == 1 || code == 2) {
                pos++;
            } else if (code == 0) {
                count++;
            }
        }

        stringOffsets[i] = new short[count];
        int next = 0;
        for (int pos = 0; pos < length; pos++) {
            byte code;
            if ((code = bytes[i][pos]) == 1 || code == 2) {
                pos++;
            } else if (code == 0) {
                stringOffsets[i][next++] = (short) (pos + 1);
            }
        }
    }

    public static String getString(int i) {
        return getStringAt(0, i);
    }

    private static String getStringAt(int table, int index) {
        // Only tables 0 and 1 exist. An unloaded table or an index out of range gives "???"
        // instead of throwing.
        if (table < 0 || table >= 2 ||
                bytes[table] == null || index < 0 || index >= stringOffsets[table].length) {
            return "???";
        }
        // Offsets mark the byte after each terminator. With offsets {4, 9}, string 0 is bytes 0..2
        // and string 1 is bytes 4..7. The minus 1 drops the zero. Masking with 0xFFFF reads
        // offsets up to 65535 as unsigned.
        int start = index != 0 ? stringOffsets[table][index - 1] & 0xFFFF : 0;
        int length;
        if ((length = (stringOffsets[table][index] & 0xFFFF) - start - 1) == 0) {
            return "";
        }
        return new String(bytes[table], start, length);
    }

    /**
     * The layout is a 16-bit little-endian count, then count 32-bit little-endian offsets, then
     * the data. count offsets bound count - 1 blocks, and the last offset marks the end. Any
     * previous library is closed first. Errors are logged and return false.
     */
    private static boolean openResource(String name, boolean preload) {
        closeResource();
        libraryName = name;
        try {
            InputStream inputstream;
            libraryCount = (inputstream = ("a".getClass()).getResourceAsStream(name)).read()
                    & 0xFF;
            libraryCount += (inputstream.read() & 0xFF) << 8;
            libraryOffsets = new int[libraryCount];
            for (int i = 0; i < libraryCount; i++) {
                libraryOffsets[i] = inputstream.read() & 0xFF;
                libraryOffsets[i] += (inputstream.read() & 0xFF) << 8;
                libraryOffsets[i] += (inputstream.read() & 0xFF) << 16;
                libraryOffsets[i] += (inputstream.read() & 0xFF) << 24;
            }
            if (preload) {
                bytes2 = new byte[libraryCount][];
                // Blocks are read one after another, so this relies on them being stored in offset
                // order with nothing between them. Empty blocks stay null.
                for (int i = 0; i < libraryCount - 1; i++) {
                    int size;
                    if ((size = libraryOffsets[i + 1] - libraryOffsets[i]) > 0) {
                        bytes2[i] = new byte[size];
                        inputstream.read(bytes2[i]);
                    }
                }

            }
            inputstream.close();
            return true;
        } catch (Exception exception) {
            ErrorLog.log
                    (exception, new StringBuffer
                            ("Lib_Open(").append(name).append(")")
                            .toString());
        }
        return false;
    }

    private static void closeResource() {
        libraryName = null;
        libraryOffsets = null;
        bytes2 = (byte[][]) null;
        libraryCount = 0;
    }

    private static byte[] readResource(int i, boolean copy) {
        // Valid block indexes are 0 .. libraryCount - 2. Empty blocks give null.
        if (i < 0 || i >= libraryCount - 1) {
            return null;
        }
        int size;
        if ((size = libraryOffsets[i + 1] - libraryOffsets[i]) == 0) {
            return null;
        }
        if (bytes2 != null) {
            // Without copy the caller shares the preloaded array and must not change it.
            if (copy) {
                byte[] copied = new byte[size];
                System.arraycopy(bytes2[i], 0, copied, 0, size);
                return copied;
            } else {
                return bytes2[i];
            }
        }
        byte[] data = null;
        try {
            InputStream inputstream = null;
            (inputstream = (("a".getClass()).getResourceAsStream(libraryName)))
                    .skip(2 + 4 * libraryCount + libraryOffsets[i]);
            data = new byte[size];
            inputstream.read(data);
            inputstream.close();
        } catch (Exception exception) {
            ErrorLog.log
                    (exception, new StringBuffer
                            ("Lib[").append(libraryName).append("]->GetData(")
                            .append(i).append(", ")
                            .append(copy).append(")").toString());
        }
        return data;
    }

    private static void initLineBuffer() {
        lineBuffer = new int[2400];
        fillLineBuffer(palette[5]);
    }

    private static void fillLineBuffer(int color) {
        // Refills only when the colour changes, so lineBufferColor must always match the contents.
        if (lineBufferColor != color) {
            for (int j = 0; j < lineBuffer.length; j++) {
                lineBuffer[j] = color;
            }

            lineBufferColor = color;
        }
    }

    private static short toShort(byte data[], int i) {
        // Little-endian signed 16-bit: {0x34, 0x12} gives 0x1234.
        return (short) (data[i++] & 0xff | (data[i] & 0xff) << 8);
    }

    private static void loadAngleTable() {
        // Block 9 must hold at least 181 shorts, 362 bytes.
        byte data[] = readResource(9, false);
        angleTable = new short[181];
        for (int i = 0; i < 181; i++) {
            angleTable[i] = toShort(data, i << 1);
        }

    }

    // ── Number format ────────────────────────────────
    private static String formatUnit(int value) {
        String result = "";
        String number = new String(numberBuffer, 0,
                writeNumber(value, 10, -1));
        // Languages 0, 4 and 5 put "$" first. 1, 2, 3, 6 and 7 put " $" after. Any other language
        // gives "".
        switch (language) {
            case 0:
                result = (new StringBuffer
                        ()).append("$").append(number).toString();
                break;

            case 1:
            case 2:
            case 3:
                result = (new
                        StringBuffer
                        ()).append(number).append(" $").toString();
                break;

            case 4:
            case 5:
                result = (new StringBuffer
                        ()).append("$").append(number).toString();
                break;

            case 6:
                result = (new
                        StringBuffer
                        ()).append(number).append(" $").toString();
                break;

            case 7:
                result = (new
                        StringBuffer
                        ()).append(number).append(" $").toString();
                break;
        }
        return result;
    }

    private static String getColonSuffix() {
        // Language 2 puts a space before the colon.
        if (language == 2) {
            return " :";
        } else {
            return ":";
        }
    }

    /**
     * Writes value into numberBuffer from the right and returns the character count. A negative
     * digitCount means count the digits and add one separator per full group of three that has
     * more digits to its left, so 1234567 becomes 7 digits and 2 separators, 9 characters. A fixed
     * digitCount adds no separators and pads with leading zeros, so (7, 10, 3) gives "007".
     * Negative values give 0 characters.
     */
    private static int writeNumber(int value, int radix, int digitCount) {
        int separatorCount = 0;
        if (digitCount < 0) {
            int rest = value;
            for (digitCount = 0; rest >= 1; ) {
                rest /= radix;
                digitCount++;
                if (digitCount % 3 == 0 && rest >= 1) {
                    separatorCount++;
                }
            }

            if (value == 0) {
                digitCount = 1;
            }
        }
        // For languages 2 and 4 with this separator, four-digit numbers are written without
        // grouping.
        if (separators[language] == 125 && digitCount == 4 && (language == 4
                || language == 2)) {
            separatorCount = 0;
        }
        // shift is the number of separators still to the left of pos. It drops by one each time a
        // separator is written, so the digits pack against it.
        for (int shift = separatorCount, pos = digitCount; pos != 0; pos--) {
            numberBuffer[pos - 1 + shift] = digits[value % radix];
            if ((digitCount - pos + 1) % 3 == 0 && pos > 1 &&
                    shift > 0) {
                shift--;
                numberBuffer[pos - 1 + shift] = separators[language];
            }
            value /= radix;
        }

        return digitCount + separatorCount;
    }



    /**
     * Sets up text view mode 0..5 and enters state 22. Only modes 0 and 1 reset the panel slide.
     * Mode 2 keeps the previous dialogText.
     */
    private static void init(int mode) {
        System.gc();
        if (mode == 0) {
            panelDrawn = false;
            panelY = -40;
        }
        if (mode == 1) {
            panelDrawn = false;
            panelY = -40;
        }
        panelAnimation.setAnimation(0);
        creditsFrame = 0;
        dialogMode = mode;
        textDone = false;
        if (mode == 0) {
            dialogText = getString(410 + (world << 1));
        } else if (mode == 1) {
            dialogText = getString(410 + ((world << 1) + 1));
        } else if (mode == 3) {
            dialogText = getString(166);
        } else if (mode == 4) {
            dialogText = getString(167);
            // Mode 4 also resets the colour scheme and switches music for a sound.
            colorScheme = 0;
            stopMusic();
            playSound(24);
        } else if (mode == 5) {
            dialogText = "";
        }
        revealedChars = 0;
        int slideDistance = 0;
        slideSpeed = 0;
        int indent;
        int textTop;
        if (dialogMode != 3 && dialogMode != 4 && dialogMode != 0 && dialogMode != 1) {
            indent = boxWidth;
            textTop = boxHeight + 5;
        } else {
            indent = panelWidth;
            textTop = panelHeight + 5;
        }
        if (dialogMode == 5 || dialogMode == 1 || dialogMode == 4 || dialogMode == 3) {
            slideDistance = indent;
        }
        if (colorScheme == 2) {
            textTop = 174;
        }
        int indentWidth = indent - 5;
        if (dialogMode != 0 && dialogMode != 1 && dialogMode != 3 && dialogMode != 4) {
            textOffsetX = panelWidth;
        } else {
            textOffsetX = 0;
        }
        // slideX and textY are in 1/256 pixels. slideSpeed covers the slide distance in 11 steps.
        // textY starts at -76 px, and 11 steps of 1815 bring it to about +2 px.
        slideX = -slideDistance << 8;
        slideSpeed = (slideDistance << 8) / 11;
        textY = -19456;
        textSpeedY = 1815;
        byte textBytes[] = dialogText.getBytes();
        textFont.lineSpacing = 4;
        int glyphHeight = textFont.fontInfo[0] & 0xff;
        int lineStep = textFont.lineSpacing + glyphHeight;
        textBoxHeight = 5 * lineStep;
        // Lines that fit beside the panel are the height below textTop, capped at 76 when over 78,
        // minus 8, divided by lineStep. With textTop 200 and a 16-pixel line step, that is (60 -
        // 8) / 16 = 3 lines.
        firstPageLines = ((260 - textTop > 78 ? 76 : 260 - textTop) - 8) / lineStep;
        firstPageLines += 0;
        // Pages hold 4 lines. Lines before firstPageLines on each page get the full 220 px, and
        // the rest are narrowed by the indent. The array is sized from the previous wrap result
        // before lineBreaks is replaced.
        lineWidths = new int[Sprite.lineBreaks.length];
        for (int line = 0; line < Sprite.lineBreaks.length; line++) {
            if (line % 4 < firstPageLines) {
                lineWidths[line] = 220;
            } else {
                lineWidths[line] = 220 - indentWidth;
            }
        }

        Sprite.lineBreaks = textFont.wrapTextBytes(textBytes, lineWidths);
        pageIndex = 0;
        // lineBreaks[0] is the line count, and pages round up: 9 lines give 3 pages and 8 give 2.
        // No lines gives 0 pages.
        totalPages = Sprite.lineBreaks[0] / 4 + 1;
        if (Sprite.lineBreaks[0] % 4 == 0) {
            totalPages -= 1;
        }
        // -1 in both makes paintMain rebuild the background and copy it to the screen on the next
        // frame.
        blinkPhase = -1;
        blinkTimer = -1;
        setState(22);
    }

    private static void updateText() {
        // ── TEXT VIEW ────────────────────────────────────────────
        System.gc();
        // revealedChars is in 1/256 characters, so 384 reveals one and a half characters per
        // frame.
        revealedChars += 384;
        // Keys are ignored during the first 11 ticks while the text slides in.
        if (stateTimer > 11) {
            if ((keyState & 0x8000) != 0 && !textDone) {
                if (dialogMode != 5) {
                    revealedChars = 0;
                    pageIndex =
                            totalPages - 1;
                    textDone = true;
                } else {
                    stopMusic();
                    processCommand(58);
                }
            } else if ((keyState & 0x14020) != 0 && !textDone ||
                    (keyState & 0x900) != 0 && !textDone
                            && dialogMode != 5
                            && pageIndex != totalPages - 1) {
                // The first press reveals the rest of the page. A press with the page already
                // shown moves to the next page. Only the 0x14020 keys can finish on the last page.
                if (dialogMode != 5) {
                    int length;
                    if (totalPages == 1) {
                        length = dialogText.length();
                    } else if (Sprite.lineBreaks[0] <
                            (pageIndex + 1) * 4) {
                        // lineBreaks[pageIndex * 8 - 1] is used as the character offset where a
                        // page starts, as in paintText.
                        length = dialogText.length() - Sprite.lineBreaks[
                                pageIndex * 4 * 2 - 1];
                    } else {
                        length = Sprite.lineBreaks[(pageIndex + 1) * 4 * 2 - 1];
                    }
                    if (revealedChars >> 8 < length) {
                        revealedChars = dialogText.length() << 8;
                    } else {
                        revealedChars = 0;
                        pageIndex += 1;
                        if (pageIndex == totalPages &&
                                (keyState & 0x900) == 0) {
                            textDone = true;
                        }
                    }
                } else {
                    textDone = true;
                }
                blinkTimer = -1;
            }
        } else {
            // ── SCROLL-IN ────────────────────────────────────────────
            slideX += slideSpeed;
            // Once the slide reaches 0 the bottom graphic is baked into the background. Until then
            // blinkTimer keeps the full screen copy running every frame.
            if (slideX > 0) {
                slideX = 0;
                paintBottom(backgroundGraphics);
            } else {
                blinkTimer = -1;
            }
            textY += textSpeedY;
        }
        if (textDone) {
            blinkPhase = -1;
            blinkTimer = -1;
            if (dialogMode == 0) {
                level = world * 8 - 1;
                System.gc();
                initRow();
                return;
            }
            if (dialogMode == 1) {
                resumeMode = 1;
                keyState = 0;
                setFocusIndex(21);
                setState(4);
                return;
            }
            if (dialogMode == 3) {
                showIntro = false;
                syncRecordStore(true);
                startStage();
                return;
            }
            if (dialogMode == 4) {
                stopSound();
                inGame = false;
                if (GameFlags.menuPending) {
                    setState(2);
                    setMenu(menuItems);
                    return;
                }
                inGame = false;
                syncRecordStore(true);
                // Pops every saved state, leaving stackTop below 0.
                for (; stackTop >= 0; popState()) {
                    ;
                }

            } else if (dialogMode == 5) {
                // The mode 5 screen hands on to the mode 0 text for the same world.
                init(0);
            }
        }
    }

    private static void paintMain(Graphics g) {
        if (blinkPhase != 0) {
            blinkPhase = 0;
            sprites[1].drawFrame(backgroundGraphics, 0, 0, 0, 0, 0, 0);
            if (dialogMode >= 0 && dialogMode <= 4) {
                drawBackdrop(backgroundGraphics, 8, textBoxHeight);
            } else if (dialogMode == 5) {
                sprites[6].drawFrame(backgroundGraphics, 4, 120, 130, 0,
                        0, 0);
                sprites[7].drawFrame(backgroundGraphics, 4, 120, 130, 0,
                        0, 0);
                String worldEntry = getString(142 + world);
                // The world entry must contain a comma, and the name is the text before it.
                String worldName = worldEntry.substring(0, worldEntry.indexOf(','));
                String title = (new StringBuffer
                        ()).append(getString(465))
                        .append(getColonSuffix())
                        .toString();
                buttonSprite.drawString(backgroundGraphics, title, 3, 3, 20);
                buttonSprite.measureString(title);
                buttonSprite2.drawString(backgroundGraphics, worldName, 3, 3 + Sprite.lineHeight + 2,
                        20);
                frameBounds = new int[4];
                textSprite[2].getFrameBounds
                        (frameBounds, 2, 0, 0, 0, 0, 0);
                // Frame bounds are in 1/256 pixels.
                int logoHeight = (frameBounds[3] - frameBounds[1] >> 8) + 8;
                String firstText = getString(426 + world * 3);
                buttonSprite2.wrapText(firstText, 112);
                // A block's height is lines * lineHeight plus spacing between lines. Each wrapText
                // call overwrites Sprite.lineBreaks, so each height is taken right after its own
                // wrap. The texts are wrapped again below before drawing.
                int secondY = 6 + Sprite.lineBreaks[0] * Sprite.lineHeight +
                        (Sprite.lineBreaks[0] - 1) * buttonSprite2.lineSpacing;
                String secondText = getString(426 + world * 3 + 1);
                buttonSprite.wrapText(secondText, 112);
                int thirdY = secondY + (Sprite.lineBreaks[0] * Sprite.lineHeight +
                        (Sprite.lineBreaks[0] - 1) * buttonSprite.lineSpacing + 6);
                String thirdText = getString(450);
                buttonSprite2.wrapText(thirdText, 112);
                int fourthY = thirdY + (Sprite.lineBreaks[0] * Sprite.lineHeight +
                        (Sprite.lineBreaks[0] - 1) * buttonSprite2.lineSpacing);
                String fourthText = getString(426 + world * 3 + 2);
                buttonSprite.wrapText(fourthText, 112);
                int fifthY = fourthY + (Sprite.lineBreaks[0] * Sprite.lineHeight +
                        (Sprite.lineBreaks[0] - 1) * buttonSprite.lineSpacing + 6);
                String fifthText = getString(451);
                buttonSprite2.wrapText(fifthText, 112);
                int ratingY = fifthY + (Sprite.lineBreaks[0] * Sprite.lineHeight +
                        (Sprite.lineBreaks[0] - 1) * buttonSprite2.lineSpacing + 1);
                int ratingBounds[] = new int[4];
                backgroundSprite.getFrameBounds(ratingBounds, 0, 0, 0, 0, 0, 0);
                int contentHeight = ratingY + ((ratingBounds[3] - ratingBounds[1] >> 8) + 6);
                // Centres the content box around 115 plus half the logo height.
                int top = 115 + (logoHeight >> 1) - (contentHeight >> 1);
                drawBorder(backgroundGraphics, 124, top,
                        116, contentHeight);
                short firstLines[] = buttonSprite2
                        .wrapText(firstText, 112);
                buttonSprite2.drawWrappedText(backgroundGraphics, firstText,
                        firstLines, 126, top + 6, 0, -1, 20);
                short secondLines[] = buttonSprite.wrapText(secondText,
                        112);
                buttonSprite.drawWrappedText(backgroundGraphics, secondText,
                        secondLines, 126, top + secondY, 0, -1, 20);
                short thirdLines[] = buttonSprite2.wrapText(thirdText,
                        112);
                buttonSprite2.drawWrappedText(backgroundGraphics, thirdText,
                        thirdLines, 126, top + thirdY, 0, -1, 20);
                short fourthLines[] = buttonSprite.wrapText(fourthText,
                        112);
                buttonSprite.drawWrappedText(backgroundGraphics, fourthText,
                        fourthLines, 126, top + fourthY, 0, -1, 20);
                short fifthLines[] = buttonSprite2.wrapText(fifthText,
                        112);
                buttonSprite2.drawWrappedText(backgroundGraphics, fifthText,
                        fifthLines, 126, top + fifthY, 0, -1, 20);
                int rating = Integer.parseInt(getString(452 + world));
                backgroundSprite.drawFrame(backgroundGraphics, 0, 126, top + ratingY, 0, 0, 0);
                // Draws frames 0 through rating, on top of frame 0.
                for (int star = 0; star <= rating; star++) {
                    backgroundSprite.drawFrame(backgroundGraphics, star, 126, top +
                                    ratingY, 0,
                            0, 0);
                }

            }
            if (dialogMode == 0) {
                paintBottom(backgroundGraphics);
            }
        }
        // The buffered background is copied to the screen only while blinkTimer is nonzero. Text
        // is drawn on top every frame.
        if ((0xffffffff & blinkTimer) != 0) { // paint to screen canvas
            g.drawImage(backgroundImage, 0, 0, 20);
            paintCredits(g);
            if (slideX < 0 && dialogMode != 0) {
                paintBottom(g);
            }
            if (dialogMode == 0) {
                paintPanel(g);
            }
            if (dialogMode == 1) {
                paintBar(g);
            }
            if (dialogMode == 5) {
                drawSoftKeys(g, 58, 60);
            } else {
                drawSoftKeys(g, 61, 60);
            }
        }
        if (dialogMode != 5 && slideX == 0) {
            paintText(g);
        }
    }

    private static void paintBar(Graphics g) {
        // The bar drops 10 px per frame from -40 until it reaches 80 - panelMargin. With
        // panelMargin 0, that takes 12 frames.
        if (panelY < 120 - panelMargin - 40) {
            panelY += 10;
        }
        sprites[5].drawFrame(g, 0, panelY + 7, 182, 0, 0,
                0);
        sprites[5].drawFrame(g, barOffset + 2, panelY + 7, 182, 0, 0, 0);
    }

    private static void paintPanel(Graphics g) {
        if (panelY < 120 - panelMargin - 40) {
            panelY += 10;
        }
        // While the animation runs it is drawn straight to the screen. Its last frame is drawn
        // once into the background, and panelDrawn stops further drawing.
        if (!panelDrawn) {
            panelAnimation.draw(g);
            sprites[4].drawFrame(g, 0, panelY + 0,
                    114, 0, 0, 0);
            textSprite[1].drawFrame(g, 1, panelY + 0,
                    114, 0, 0, 0);
            sprites[4].drawFrame(g, 1, panelY - 14 + 0, 114, 0, 0, 0);
            if (!panelAnimation.isFinished()) {
                panelAnimation.advance();
                return;
            }
            panelAnimation.draw(backgroundGraphics);
            sprites[4].drawFrame(backgroundGraphics, 0, panelY + 0,
                    114, 0, 0, 0);
            textSprite[1].drawFrame(backgroundGraphics, 1, panelY + 0,
                    114, 0, 0, 0);
            sprites[4].drawFrame(backgroundGraphics, 1, panelY - 14 + 0, 114, 0, 0, 0);
            panelDrawn = true;
        }
    }

    private static void paintCredits(Graphics g) {
        if (dialogMode == 5) {
            if (creditsFrame == 0) {
                int bounds[] = new int[4];
                textSprite[2].getFrameBounds(bounds, 2, 0, 0, 0, 0, 0);
                titleHeight = (short) (bounds[3] - bounds[1] >> 8) + 1;
            }
            if (creditsFrame == 10) {
                textSprite[2].drawFrame(backgroundGraphics, 2,
                        120, 36, 0, 0, 0);
            }
            // Frames 2..10 draw the title clipped to a band the height of sprites[20]'s current
            // frame, centred on y 36. At frame 10 the title is baked into the background.
            if (creditsFrame > 1 && creditsFrame <= 10) {
                int bounds[] = new int[4];
                sprites[20].getFrameBounds
                        (bounds, creditsFrame, 0, 0, 0, 0,
                                0);
                int frameHeight = (short) (bounds[3] - bounds[1] >> 8) + 1;
                g.setClip(0, 36 + (titleHeight >> 1) - (frameHeight >> 1) + 2, 240,
                        frameHeight - 2);
                textSprite[2].drawFrame(g, 2, 120, 36, 0, 0, 0);
            }
        }
        g.setClip(0, 0, 240, 260);
        // creditsFrame stops at 11, so this runs once per init.
        if (creditsFrame <= 10 && dialogMode == 5) {
            sprites[20].drawFrame(g, creditsFrame++, 120, 36,
                    0, 0, 0);
        }
    }

    private static void paintBottom(Graphics g) {
        if (dialogMode == 5) {
            textSprite[1].drawFrame
                    (g, 0, slideX >> 8, 260, 0, 0, 0);
            return;
        }
        if (dialogMode == 0 ||
                dialogMode == 1 || dialogMode == 3 || dialogMode == 4) {
            // Modes 0, 1, 3 and 4 enter from the right edge, mode 5 from the left. Other modes
            // draw nothing.
            sprites[2].drawFrame(g, 2, 240 - (slideX >> 8),
                    260, 0, 0, 0);
        }
    }

    private static void paintText(Graphics g) {
        // ── TEXT SCROLL + MORE-PAGES ARROW ───────────────────────
        short pageStart = 0;
        // pageStart makes the reveal limit an absolute character offset into dialogText.
        if (pageIndex != 0) {
            pageStart = Sprite.lineBreaks[pageIndex * 4 * 2 - 1];
        }
        textFont.drawRevealedText(g, dialogText, Sprite.lineBreaks, 13,
                (textY >> 8) + 8, pageIndex * 4, firstPageLines, 20,
                pageStart + (revealedChars >> 8));
        int glyphHeight = textFont.fontInfo[0] & 0xff;
        int lineStep = textFont.lineSpacing + glyphHeight;
        // The second call draws the remaining 4 - firstPageLines lines of the page, shifted right
        // by textOffsetX.
        textFont.drawRevealedText(g, dialogText, Sprite.lineBreaks, 13 + textOffsetX,
                (textY >> 8) + 8 + lineStep * firstPageLines,
                pageIndex * 4 + firstPageLines,
                4 - firstPageLines, 20, pageStart + (revealedChars >> 8));
        int arrowY = 221;
        if (dialogMode == 0 || dialogMode == 1 || dialogMode == 3 || dialogMode == 4) {
            arrowY = 19;
        }
        // The arrow shows only while more pages follow, cycling 4 frames.
        if (pageIndex < totalPages - 1) {
            sprites[11].drawAnimationFrame(g, 3, frameCounter % 4, arrowY, 88, 0, 0, 0);
        }
    }

    private static void fillColorRect(Graphics g, int x, int y, int width, int height) {
        int color = 0;
        // The text view (except modes 3 and 4) and states 4, 5, 18 and 19 use the current scheme.
        // Everything else uses entry 0.
        if ((gameState == 22 && dialogMode != 3 && dialogMode != 4) || gameState ==
                5 || gameState == 4 || gameState == 18 || (gameState == 4 && (focusIndex == 8 || focusIndex == 36)) || (gameState == 4 && (focusIndex == 21)) || gameState == 19) {
            color = backgroundColors[colorScheme];
        } else {
            color = backgroundColors[0];
        }
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }
}
