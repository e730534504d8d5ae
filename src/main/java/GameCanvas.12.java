import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] palette;
    public static final int[] fontWidths;
    public static final int[] cellLayouts;
    public static int currentScreen;
    public static long lastTickTime;
    public static Image bufferImage;
    public static Graphics screenGraphics;
    public static int animPhase2;
    public static int gameMode;
    public static boolean fastMode;
    public static int[] activeMenu;
    public static int[] cellAnchorY;
    public static int[] cellSeeds;
    public static int[] cellPhases;
    public static int[] cellTypes3;
    public static int[] cellCounts;
    public static int[] menuItems;
    public static int[] layoutTable;
    public static byte difficulty;
    public static short levelSeed;
    public static short coinsHigh;
    public static int tickCount;
    public static Sprite currentScene;
    public static int collected;
    public static byte difficulty2;
    public static byte[] reelStopSymbols;
    public static byte[] cheatFlags;
    public static int dragStart;
    public static int checksum;
    public static byte[] cellFilled;
    public static byte[] cellScore;
    public static int cellsUnlocked;
    public static int animStep;
    public static boolean inGame;
    public static int boardLeft;
    public static int boardTop;
    public static int boardCols;
    public static int boardRows;
    public static int[] cellTypes;
    public static int colorCount;
    public static int bonusSpeed;
    public static int activeSlot;
    public static int lockCount;
    public static int animTick2;
    public static int stageCounter;
    public static int stageTimer;
    public static int stageLimit;
    public static int stageFlags;
    public static int targetColor;
    public static int hintsLeft;
    public static boolean fullscreenMode;
    public static int[] colorPool;
    public static byte[] bonusFlags;
    public static int bonusIndex3;
    public static byte[] bossFlags;
    public static int bossIndex;
    public static byte[] killFlags;
    public static int killIndex;
    public static byte[] levelFlagsD;
    public static int levelIndexD;
    public static byte[] levelUnlocked;
    public static int currentLevel;
    public static byte[] levelFlagsE;
    public static int levelIndexE;
    public static int[] typeCounts;
    public static int[] channelStarts;
    public static int elapsedSeconds;
    public static int headerB;
    public static int counterA;
    public static int counterB;
    public static int counterC;
    public static int counterD;
    public static int creditsShown;
    public static int bestStage;
    public static int headerE;
    public static int counterE;
    public static int counterF;
    public static int counterG;
    public static int counterH;
    public static int counterI;
    public static int headerByte;
    public static int headerG;
    public static int bestLineScore;
    public static int bestScore3;
    public static int footerA;
    public static Sprite backgroundSprite;
    public static byte[] hudBuffer;
    public static int currentSlot;
    public static int activeHudSlot;
    public static int dialogMode;
    public static int recordSize;
    public static boolean recordLoaded;
    public static int scoreLow;
    public static int animTick3;
    public static int[] menuKinds;
    public static int[] menuTargets;
    public static int pendingHintCount;
    public static boolean autoPlayEnabled;
    public static boolean idleEnabled;
    public static Random randomSource;
    public static Sprite[] dialogs;
    private static String gameSaveKey;
    private static int barOffset;
    private static int actionMode;
    private static int mapOffsetX;
    private static int fallbackLines;
    public static int[] soundLengths;
    public static String[] audioMimeTypes;
    public static int[] soundDurations;
    public static int currentSound;
    public static ByteArrayInputStream[] soundStreams;
    public static Player activePlayer;
    public static long lastVibrateTime;
    public static boolean paused;
    public static boolean keyRepeatOn;
    public static int inputLock;
    public static int inputMask;
    public static int keyState;
    public static int keysPrevHeld;
    private static int keysDown;
    private static int keysUp;
    public static int[] inputHistory;
    public static int inputHead;
    public static int inputPending;
    private static String appName;

    private static void syncRecordStore(boolean isSave) {
        RecordStore store = null;
        try {
            RecordEnumeration rms = (store = RecordStore.openRecordStore(appName, true)).enumerateRecords(null, null, false);
            if (isSave) {
                byte[] bytes = new byte[recordSize];
                // Save layout, little-endian ints: seven ints at 0..27, headerByte at 28, footerA
                // at 29, bestScore3 at 33, levelFlagsE at 37..51, settings 52, controls 53,
                // scoreLow 54, animTick3 58, difficulty2 62, channelStarts 63..86, nine ints
                // 87..122, then bytes through checksum at 305..308, 309 bytes in all. The load
                // branch reads the same offsets, so any change here must be mirrored there, and
                // recordSize must be at least 309.
                int position = writeIntLE(bytes, writeIntLE(bytes, writeIntLE(bytes, writeIntLE(bytes, writeIntLE(bytes, writeIntLE(bytes, writeIntLE(bytes, 0, elapsedSeconds), headerB), creditsShown), bestStage), headerE), bestLineScore), headerG);
                bytes[position++] = (byte) headerByte;
                position = writeIntLE(bytes, writeIntLE(bytes, position, footerA), bestScore3);
                for (int i = 0; i < 15; i++) {
                    bytes[position++] = levelFlagsE[i];
                }
                // Option bits: sound, vibration, hint mode (2 bits), then two display flags.
                byte options = 0;
                if (paused) {
                    options = 1;
                }
                if (keyRepeatOn) {
                    options |= 2;
                }
                // hintsLeft keeps only its low two bits. Example: sound on, vibration off,
                // hintsLeft 2, fastMode set gives 1 | 8 | 0x10 = 0x19.
                byte settings = (byte) (options | (hintsLeft & 3) << 2);
                if (fastMode) {
                    settings |= 0x10;
                }
                if (fullscreenMode) {
                    settings |= 0x20;
                }
                bytes[position++] = settings;
                byte controls = 0;
                if (autoPlayEnabled) {
                    controls = 1;
                }
                if (idleEnabled) {
                    controls |= 2;
                }
                bytes[position++] = controls;
                position = writeIntLE(bytes, writeIntLE(bytes, position, scoreLow), animTick3);
                bytes[position++] = difficulty2;
                for (int i = 0; i < 6; i++) {
                    position = writeIntLE(bytes, position, channelStarts[i]);
                }
                position = writeIntLE(bytes,
                        writeIntLE(bytes, writeIntLE(bytes, writeIntLE(bytes, writeIntLE(bytes, writeIntLE(bytes, writeIntLE(bytes, writeIntLE(bytes, writeIntLE(bytes, position, counterA), counterB), counterC), counterD), counterE), counterG), counterH),
                        counterI), dragStart);
                bytes[position++] = (byte) cellsUnlocked;
                bytes[position++] = (byte) animStep;
                // Two 4-bit values packed per cell.
                for (int i = 0; i < 64; i++) {
                    // cellFilled is added, not masked, so it must stay within 0..15 or it spills
                    // into the score nibble. Example: filled 3, score 2 gives 0x23.
                    bytes[position++] = (byte) (cellFilled[i] + (cellScore[i] << 4));
                }
                for (int i = 0; i < 8; i++) {
                    bytes[position++] = reelStopSymbols[i];
                }
                for (int i = 0; i < 16; i++) {
                    bytes[position++] = cheatFlags[i];
                }
                bytes[position++] = (byte) bonusSpeed;
                bytes[position++] = (byte) collected;
                for (int i = 0; i < 15; i++) {
                    bytes[position++] = bonusFlags[i];
                }
                for (int i = 0; i < 15; i++) {
                    bytes[position++] = bossFlags[i];
                }
                for (int i = 0; i < 15; i++) {
                    bytes[position++] = killFlags[i];
                }
                for (int i = 0; i < 15; i++) {
                    bytes[position++] = levelFlagsD[i];
                }
                for (int i = 0; i < 15; i++) {
                    bytes[position++] = levelUnlocked[i];
                }
                for (int i = 0; i < 15; i++) {
                    bytes[position++] = hudBuffer[i];
                }
                writeIntLE(bytes, position, checksum);
                if (rms.hasNextElement()) {
                    store.setRecord(rms.nextRecordId(), bytes, 0, bytes.length);
                } else {
                    store.addRecord(bytes, 0, bytes.length);
                }
            } else {
                // Defaults come first so that a missing or partly read record still leaves every
                // field set.
                resetState();
                recordLoaded = true;
                // Only the first record is ever read or overwritten. With no record, the defaults
                // from resetState stand and count as loaded.
                if (rms.hasNextElement()) {
                    // Cleared while reading, so a short or unreadable record that throws before
                    // the set below leaves recordLoaded false. The fields already read stay as
                    // read.
                    recordLoaded = false;
                    
                    byte[] data = store.getRecord(rms.nextRecordId());
                    int position = 0;
                    
                    elapsedSeconds = readIntLE(data, 0);
                    position += 4;
                    headerB = readIntLE(data, 4);
                    position += 4;
                    creditsShown = readIntLE(data, 8);
                    position += 4;
                    bestStage = readIntLE(data, 12);
                    position += 4;
                    headerE = readIntLE(data, 16);
                    position += 4;
                    bestLineScore = readIntLE(data, 20);
                    position += 4;
                    headerG = readIntLE(data, 24);
                    position += 4;
                    position++;
                    headerByte = data[28];
                    footerA = readIntLE(data, 29);
                    position += 4;
                    bestScore3 = readIntLE(data, 33);
                    position += 4;
                    
                    for (int i = 0; i < 15; i++) {
                        levelFlagsE[i] = data[position++];
                    }
                    byte attr;
                    paused = ((attr = data[position++]) & 1) != 0;
                    keyRepeatOn = (attr & 2) != 0;
                    hintsLeft = attr >> 2 & 3;
                    fastMode = (attr & 0x10) != 0;
                    fullscreenMode = (attr & 0x20) != 0;
                    
                    byte attr2;
                    autoPlayEnabled = ((attr2 = data[position++]) & 1) != 0;
                    idleEnabled = (attr2 & 2) != 0;
                    
                    scoreLow = readIntLE(data, position);
                    position += 4;
                    
                    animTick3 = readIntLE(data, position);
                    position += 4;
                    
                    difficulty2 = data[position++];
                    
                    for (int i = 0; i < 6; i++) {
                        channelStarts[i] = readIntLE(data, position);
                        position += 4;
                    }
                    counterA = readIntLE(data, position);
                    position += 4;
                    counterB = readIntLE(data, position);
                    position += 4;
                    counterC = readIntLE(data, position);
                    position += 4;
                    counterD = readIntLE(data, position);
                    position += 4;
                    counterE = readIntLE(data, position);
                    position += 4;
                    counterG = readIntLE(data, position);
                    position += 4;
                    counterH = readIntLE(data, position);
                    position += 4;
                    counterI = readIntLE(data, position);
                    position += 4;
                    dragStart = readIntLE(data, position);
                    position += 4;
                    
                    cellsUnlocked = data[position++];
                    animStep = data[position++];
                    for (int i = 0; i < 64; i++) {
                        cellFilled[i] = (byte) (data[position] & 0xF);
                        cellScore[i] = (byte) (data[position++] >> 4);
                    }
                    
                    for (int i = 0; i < 8; i++) {
                        reelStopSymbols[i] = data[position++];
                    }
                    for (int i = 0; i < 16; i++) {
                        cheatFlags[i] = data[position++];
                    }
                    bonusSpeed = data[position++];
                    collected = data[position++];
                    
                    // From here the record counts as loaded even if reading the trailing flag
                    // arrays or the checksum throws.
                    recordLoaded = true;
                    
                    for (int i = 0; i < 15; i++) {
                        bonusFlags[i] = data[position++];
                    }
                    for (int i = 0; i < 15; i++) {
                        bossFlags[i] = data[position++];
                    }
                    for (int i = 0; i < 15; i++) {
                        killFlags[i] = data[position++];
                    }
                    for (int i = 0; i < 15; i++) {
                        levelFlagsD[i] = data[position++];
                    }
                    for (int i = 0; i < 15; i++) {
                        levelUnlocked[i] = data[position++];
                    }
                    for (int i = 0; i < 15; i++) {
                        hudBuffer[i] = data[position++];
                    }
                    
                    checksum = readIntLE(data, position);
                }
            }
            rms.destroy();
        } catch (Exception e) { /* Ignored */ }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) { /* Ignored */ }
    }

    // Queues a hint popup for the event unless that hint was already shown or is already queued.
    private static void addUnlockOption(int eventId) {
        if (hintsLeft == 0) {
            return;
        }
        int flagMask = 0;
        int shownFlags;
        // hintsLeft 1 checks the shown set in scoreLow and any other nonzero value checks
        // animTick3. applyMenuChoice marks both.
        if (hintsLeft == 1) {
            shownFlags = scoreLow;
        } else {
            shownFlags = animTick3;
        }
        if (eventId == 21) {
            if ((shownFlags & 4) == 0) {
                flagMask = 4;
            }
        } else if ((eventId & 0x80) != 0) {
            if ((shownFlags & 8) == 0) {
                flagMask = 8;
            }
        } else if ((eventId & 0xf00) != 0) {
            if ((shownFlags & 0x20) == 0) {
                flagMask = 32;
            }
        } else if ((eventId & 0x1000) != 0 && (shownFlags & 0x10) == 0) {
            flagMask = 16;
        }
        if (flagMask == 0) {
            return;
        }
        for (int i = 0; i < pendingHintCount; i++) {
            if (menuKinds[i] == flagMask) {
                return;
            }
        }
        menuKinds[pendingHintCount] = flagMask;
        menuTargets[pendingHintCount] = eventId;
        pendingHintCount++;
    }

    // Shows the last queued hint popup and marks it as shown.
    private static void applyMenuChoice() {
        int titleId = -1;
        pendingHintCount--;
        String[] lines = new String[2];
        if (menuKinds[pendingHintCount] == 4) {
            lines[0] = getText(188);
            lines[1] = getText(189);
            titleId = 187;
        } else if (menuKinds[pendingHintCount] == 8) {
            lines[0] = getText(185);
            lines[1] = getText(186);
            titleId = 184;
        } else if (menuKinds[pendingHintCount] == 32) {
            lines[0] = getText(182);
            lines[1] = getText(183);
            titleId = 181;
        } else if (menuKinds[pendingHintCount] == 16) {
            lines[0] = getText(179);
            lines[1] = getText(180);
            titleId = 178;
        }
        prepareDialog(2);
        dialogMode = 6;
        activeHudSlot = menuTargets[pendingHintCount];
        setDialogText(lines);
        setDialogTitle(getText(titleId));
        showDialog();
        // Marked in both sets, so the hint is not queued again under either hint mode.
        scoreLow |= menuKinds[pendingHintCount];
        animTick3 |= menuKinds[pendingHintCount];
        setSoftKeys(5, 5);
    }

    /**
     * bound must be positive; zero throws ArithmeticException.
     */
    public static final int randomInt(int bound) {
        return Math.abs(randomSource.nextInt()) % bound;
    }

    // Picks a random color for the cell that forms no match and is not over-represented; gives up after 7 tries.
    private static int pickTileColor(int col, int row) {
        if (activeSlot == 4) {
            return 25;
        }
        int cell = col + row * 7;
        int maxPerColor = boardRows * boardCols / colorCount;
        int tries = 0;
        int[] counts = new int[6];
        System.arraycopy(typeCounts, 0, counts, 0, 6);
        // In this slot the target color's count is halved, so it can reach about twice the usual
        // cap.
        if (activeSlot == 3) {
            counts[targetColor] /= 2;
        }
        int color;
        boolean acceptable;
        do {
            // colorCount must be positive and every pooled color below 6, since it indexes counts.
            color = colorPool[randomInt(colorCount)];
            int previous = cellTypes[cell];
            // The candidate is written in temporarily so hasMatchAt sees it. The previous value is
            // restored before the next try.
            cellTypes[cell] = color;
            acceptable = !hasMatchAt(col, row) & counts[color] < maxPerColor;
            cellTypes[cell] = previous;
            tries++;
        } while (!acceptable && tries < 7);
        return color;
    }

    /**
     * Sets every saved field to its new-game default. footerA and the slot indices start at -1,
     * bonusSpeed at 1 and every reel stop at 2. The seven 15-byte flag arrays are replaced with
     * new arrays, so references to the old ones held elsewhere stop seeing updates.
     */
    private static void resetState() {
        for (int channelId = 0; channelId < 6; channelId++) {
            channelStarts[channelId] = 0;
        }
        elapsedSeconds = 0;
        headerB = 0;
        counterA = 0;
        counterB = 0;
        counterC = 0;
        counterD = 0;
        creditsShown = 0;
        bestStage = 0;
        headerE = 0;
        bestLineScore = 0;
        counterE = 0;
        counterF = 0;
        counterG = 0;
        counterH = 0;
        counterI = 0;
        headerByte = 0;
        headerG = 0;
        dragStart = 0;
        checksum = 0;
        scoreLow = 0;
        animTick3 = 0;
        bonusSpeed = 1;
        bestScore3 = 0;
        footerA = -1;
        difficulty2 = 0;
        bonusIndex3 = -1;
        bonusFlags = new byte[15];
        for (int k = 0; k < 15; k++) {
            bonusFlags[k] = 0;
        }
        bossIndex = -1;
        bossFlags = new byte[15];
        for (int k = 0; k < 15; k++) {
            bossFlags[k] = 0;
        }
        killIndex = -1;
        killFlags = new byte[15];
        for (int k = 0; k < 15; k++) {
            killFlags[k] = 0;
        }
        levelIndexD = -1;
        levelFlagsD = new byte[15];
        for (int k = 0; k < 15; k++) {
            levelFlagsD[k] = 0;
        }
        currentLevel = -1;
        levelUnlocked = new byte[15];
        for (int k = 0; k < 15; k++) {
            levelUnlocked[k] = 0;
        }
        currentSlot = -1;
        hudBuffer = new byte[15];
        for (int k = 0; k < 15; k++) {
            hudBuffer[k] = 0;
        }
        levelIndexE = -1;
        levelFlagsE = new byte[15];
        for (int k = 0; k < 15; k++) {
            levelFlagsE[k] = 0;
        }
        cellsUnlocked = 4;
        cheatFlags[0] = 1;
        fullscreenMode = false;
        autoPlayEnabled = true;
        idleEnabled = true;
        collected = 0;
        cellsUnlocked = 0;
        for (int k = 0; k < 64; k++) {
            cellFilled[k] = 0;
            cellScore[k] = 0;
        }
        for (int k = 0; k < 8; k++) {
            reelStopSymbols[k] = 2;
        }
        for (int k = 0; k < 16; k++) {
            cheatFlags[k] = 0;
        }
    }

    private static void setSubState(int state) {
      actionMode = state;
    }

    /**
     * Does one step of loading per animPhase2 value, so the work is spread over several ticks.
     * Values 4 and above 7 do nothing.
     */
    private static void runLoadStage() {
      switch (animPhase2) {
        case 0:
          barOffset = animStep;
          setScreen(barOffset);
          dialogs = null;
          dialogs = new Sprite[3];
          break;

        case 1:
          // barOffset 0..7 picks /c1../c8. Any other value keeps the previous key.
          switch (barOffset) {
            case 0: gameSaveKey = "/c1"; break;
            case 1: gameSaveKey = "/c2"; break;
            case 2: gameSaveKey = "/c3"; break;
            case 3: gameSaveKey = "/c4"; break;
            case 4: gameSaveKey = "/c5"; break;
            case 5: gameSaveKey = "/c6"; break;
            case 6: gameSaveKey = "/c7"; break;
            case 7: gameSaveKey = "/c8"; break;
          }
          openResource(gameSaveKey, false);
          break;

        case 2:
          dialogs[0]       = new Sprite();
          dialogs[0].load(readResource(0, false), 0);
          if (dialogs != null) {
            dialogs[2] = null;
          }
          dialogs[2] = new Sprite();
          dialogs[2].load(readResource(2, false), 0);
          break;

        case 3: {
          if (inGame) {
            dialogs[1] = new Sprite();
            dialogs[1].load(readResource(1, false), 0);

            int[] minBounds = new int[4];
            dialogs[1].getFrameBounds(minBounds, 1, 0, 0, 0, 0, 0);

            int[] maxBounds = new int[4];
            dialogs[1].getFrameBounds(maxBounds, 0, 0, 0, 0, 0, 0);

            // Frame size from the bounds, in 8.8 fixed point.
            mapOffsetX = (maxBounds[2] - maxBounds[0]) >> 8;
            fallbackLines = (maxBounds[3] - maxBounds[1]) >> 8;

            {
              if (barOffset == 7) {
                break;
              }
            }
          }
          break;
        }

        case 5: {

          // Sprite 1 is loaded only in game, so outside a game only sprite 2 is cached.
          int spriteIndex = 1;
          if (!inGame) {
            spriteIndex++;
          }

          while (spriteIndex < 3) {
            for (int frame = 0; frame < dialogs[spriteIndex].frameCount; frame++) {
              dialogs[spriteIndex].cacheFrame(frame, 0, -1, -1);
            }
            dialogs[spriteIndex].finishCaching();

            spriteIndex++;
          }

          break;
        }

        case 6:
          closeResource();
          break;

        case 7: {

          switch (actionMode) {
            case 4:
              if (backgroundSprite != null) {
                backgroundSprite = null;
              }
              resetTypeCounts();
              newGame();
              setState(4);
              break;
            case 0:
              // barOffset 0..7 gives sounds 25..32, inside the 35-entry sound range.
              playSound(25 + barOffset);
              enterMode(5);
              break;
          }
          break;
        }

        default:
          break;
      }
    }

    private static void loadSound(int soundIndex) {
      // Streams stay cached once loaded. A null slot is retried on every call.
      if (soundStreams[soundIndex] == null) {
        try {
          byte[] soundBytes = readResource(soundIndex, false);
          if (soundBytes == null) {
            soundStreams[soundIndex] = null;
          } else {
            // A leading 'M' selects audioMimeTypes[2], anything else [1]. An empty resource throws
            // here, and the exception leaves the slot null.
            if (soundBytes[0] == 77) { // 'M' = MIDI
              soundLengths[soundIndex] = 2;
            } else {
              soundLengths[soundIndex] = 1;
            }
            soundStreams[soundIndex] = new ByteArrayInputStream(soundBytes);
          }
        } catch (Exception ignored) {
        }
        System.gc();
      }
    }

    /**
     * Negative ids are ignored. The stored value is the priority compared in startSound.
     */
    private static void setSoundPriority(int soundId, int value) {
      if (soundId >= 0) {
        soundDurations[soundId] = value;
      }
    }

    private static boolean isPlayerReady() {
      if (activePlayer != null) {
        try {
          // 400 is the MMAPI STARTED state, so "ready" means a sound is currently playing.
          if (activePlayer.getState() != 400) {
            return false;
          }
          return true;
        } catch (Exception ignored) {
          return false;
        }
      } else {
        return false;
      }
    }

    private static void playSound(int soundId) {
      startSound(soundId, 1);
    }

    private static void startSound(int soundId, int loops) {
      // -1 = vibrate cue (honours the vibration option, 1s cooldown)
      if (soundId == -1) {
        // keyRepeatOn gates vibration. Calls within 1000 ms of the last vibration are dropped.
        if (keyRepeatOn) {
          long now = System.currentTimeMillis();
          if (now - lastVibrateTime > 1000L) {
            Display.getDisplay(GloftDITW.getInstance()).vibrate(500);
            lastVibrateTime = System.currentTimeMillis();
          }
        }
        return;
      }
      // paused acts as the sound-on option; when false, nothing plays.
      if (!paused) {
        return;
      }
      if (soundId < 0 || soundId >= 35) {
        return;
      }
      // Higher priority can override lower; the same sound is not restarted.
      if (isPlayerReady()) {
        if (currentSound >= 0 && soundDurations[currentSound] > soundDurations[soundId]) {
          return;
        }
        if (currentSound == soundId) {
          return;
        }
      }
      if (soundStreams[soundId] == null || soundId < 0) {
        return;
      }
      stopSound();
      try {
        // Rewinds the cached stream because each player consumes it from its current position.
        soundStreams[soundId].reset();
        String format = audioMimeTypes[soundLengths[soundId]];
        activePlayer = Manager.createPlayer(soundStreams[soundId], format);
        activePlayer.realize();
        activePlayer.prefetch();
        // Passed to MMAPI unchanged, where -1 means loop until stopped.
        activePlayer.setLoopCount(loops);
        activePlayer.start();
        // Set only after start succeeds. On failure stopSound has already left it at -1.
        currentSound = soundId;
      } catch (Exception ignored) {
      }
    }

    private static void stopSound() {
      if (activePlayer != null) {
        try {
          // If any of these throws, activePlayer stays set, but currentSound is still cleared.
          activePlayer.stop();
          activePlayer.deallocate();
          activePlayer.close();
          activePlayer = null;
          System.currentTimeMillis();
        } catch (Exception ignored) {
        }
      }
      currentSound = -1;
    }

    /**
     * Input is ignored for lockTicks ticks, counted down in updateInput. Releases are still
     * recorded during that time.
     */
    private static void resetInput(int lockTicks) {
      inputLock = lockTicks;
      keyState = inputMask = 0;
      keysPrevHeld = keysDown = keysUp = 0;
      inputHead = inputPending = 0;
    }

    public final void keyPressed(int code) {
        if (inputLock > 0) return;
        // In this mode keys bypass the masks and history and set currentScreen directly.
        if (gameMode == 10) {
            handleGameKey(code);
            return;
        }
        int mask = keyToMask(code);
        keysDown |= mask;
        // 32-entry ring: the head wraps with & 31, and once 32 entries are pending the oldest is
        // overwritten. Unmapped keys record a 0 entry.
        inputHistory[inputHead] = mask;
        inputHead = (inputHead + 1) & 31;
        if (inputPending < 32) inputPending++;
    }

    public final void keyRepeated(int code) {
        if (inputLock > 0) return;
        keysDown |= keyToMask(code);
    }

    public final void keyReleased(int code) {
        keysUp |= keyToMask(code);
    }

    /**
     * Digits 48..57 map to bits 1..512, '*' and '#' to 0x40000 and 0x80000, and negative device
     * key codes to 1024..65536. Unknown codes give 0 and set no bit.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case 48: return 1;
            case 49: return 2;
            case 50: return 4;
            case 51: return 8;
            case 52: return 16;
            case 53: return 32;
            case 54: return 64;
            case 55: return 128;
            case 56: return 256;
            case 57: return 512;
            case 42: return 262144;
            case 35: return 524288;
            case -1: return 1024;
            case -2: return 2048;
            case -3: return 4096;
            case -4: return 8192;
            case -5: return 16384;
            case -6: return 65536;
            case -7: return 32768;
            default: return 0;
        }
    }

    private static void handleGameKey(int code) {
        currentScreen = keyToAction(code);
    }

    private static int keyToAction(int keyCode) {
        switch (keyCode) {
            case 48: return 1;
            case 49: return 2;
            case 50: return 3;
            case 51: return 4;
            case 52: return 5;
            case 53: return 6;
            case 54: return 7;
            case 55: return 8;
            case 56: return 9;
            case 57: return 10;
            // -5 and -6 share action 0x19, and '#' and '*' share 0xb.
            case -1: return 0x15;
            case -2: return 0x20;
            case -3: return 0x17;
            case -4: return 0x18;
            case -5: return 0x19;
            case -6: return 0x19;
            case 35: return 0xb;
            case 42: return 0xb;
            case -7: return 0x1a;
            default: return 0;
        }
    }

    // Latches the keys pressed and released since the last tick; keyState holds the newly pressed ones.
    private static void updateInput() {
        if (inputLock > 0) inputLock--;
        inputMask &= ~keysUp;
        inputMask |= keysDown;
        // A release not paired with a press in this tick has already been applied above and is
        // dropped.
        keysUp &= keysDown;
        keysDown = 0;
        keyState = inputMask & ~keysPrevHeld;
        keysPrevHeld = inputMask;
    }
}
