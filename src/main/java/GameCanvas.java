import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The game screen and its own update thread. Nearly all state is static, so pauseGame and
 * refreshGame can run without a reference to the canvas.
 */
public final class GameCanvas extends Canvas implements Runnable 
{
    /**
     * Five ascending steps, spaced about 16 apart (15, 31, 48, 64, 80).
     */
    public static final int[] stepValues = {15, 31, 48, 64, 80};
    /**
     * Paired by index with spotY: spot i is (spotX[i], spotY[i]), e.g. spot 0 is (152, 171). Both
     * arrays must keep the same length.
     */
    public static final int[] spotX = {152, 145, 98, 115, 138, 81, 118, 125};
    public static final int[] spotY = {171, 93, 97, 176, 100, 94, 123, 95};
    public static final int[] highlightColors;
    public static final int[] palette;
    /**
     * slotMapping, slotEnabled and slotDefaultEnabled each have 10 entries indexed by the same
     * slot number.
     */
    public static final byte[] slotMapping;
    /**
     * Starts with the same values as slotDefaultEnabled but is a separate array, so changing it
     * leaves the defaults intact.
     */
    public static final boolean[] slotEnabled;
    public static final boolean[] slotDefaultEnabled;
    /**
     * Ascending and starting at 0: 0, 40, 60, 80, 120.
     */
    public static final int[] thresholds;
    public static final int[] alternatingFlags;
    public static int baseCount;
    public static int baseSize;
    public static GameCanvas instance;
    public static int frameCounter;
    public static boolean isNotPlayerMapBlit;
    /**
     * Starts at -1. pauseGame sets it to 2 when pausing in state 4 while input is allowed.
     */
    public static int pendingState;
    public static boolean isExiting;
    public static boolean needsRepaint;
    public static boolean isInitialized;
    public static long lastTime;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenOffset;
    public static boolean isBufferReady;

    // Menu definitions: string ids of the menu title and its items
    public static int[] menuMain;
    /**
     * Same as menuMain with item 66 left out.
     */
    public static int[] menuMainReduced;
    public static int[] menuSub2;
    public static int[] menuSub4;
    public static int[] menuSub5;
    public static int[] menuPause;
    public static int[] menuSub31;
    public static int[] menuSub22;
    public static int[] menuSub53;
    public static int[] menuSub0;
    public static int[] menuSub2Short;
    public static int[] menuSub460;
    public static int[] menuSub7;
    public static int[] menuSub47;
    public static int[] menuSub68;
    /**
     * showNotify and pauseGame compare this with ==, not by content. It must point at one of the
     * menu arrays above; a copy would match none of their branches.
     */
    public static int[] currentMenu;
    public static int cursorPos;
    public static byte[] menuBuffer;
    public static byte menuDepth;
    public static int menuScroll;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int delayTicks;
    public static int menuItemCount;
    public static int menuFirstVisible;
    public static int menuVisibleCount;
    /**
     * The menu stack holds up to 8 levels. Its cursor, menu and scroll arrays all share that
     * depth, and the menuStack rows start out null.
     */
    public static int[] menuStackCursor;
    public static int[][] menuStack;
    public static int[] menuStackScroll;
    public static int selectedItem;
    public static boolean isMenuAnimating;
    public static int leftSoftKeyText;
    public static int rightSoftKeyText;
    public static int lastKey;
    public static int keyHoldTime;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int currentKeys;
    public static boolean isKeyRepeat;
    public static boolean[] textFlags;
    public static short textWidth;
    public static short textHeight;
    public static SpriteSheet fontSprite;
    public static SpriteSheet[] sprites;
    public static SpriteSheet interfaceSprite;
    public static int animFrame;
    public static int animTimer;
    /**
     * Starts at -1. In state 1, showNotify restarts music only when this is -2.
     */
    public static int cursorCol;
    public static int cursorRow;
    public static Animation cursorAnimation;
    public static Animation arrowAnimation;
    public static Animation selectAnimation;
    public static int transitionStep;
    public static boolean isTransitioning;
    public static boolean isFading;
    public static int fadeLevel;
    public static int fadeTarget;
    public static SpriteSheet backgroundSprite;
    public static int loadProgress;
    public static int loadStep;
    public static int loadTotal;
    public static int textScroll;
    public static int textLines;
    public static boolean isTextVisible;
    /**
     * Six chip sprites, matched index for index with bitMasks.
     */
    public static final int[] chipSpriteIds;
    /**
     * Each entry is 1 << i, so chip i maps to one bit, e.g. index 3 gives 8 and index 5 gives 32.
     */
    public static final int[] bitMasks;
    public static int chipCount;
    public static int chipX;
    public static int chipY;
    public static int chipTarget;
    public static int chipSpeed;
    public static byte chipState;
    public static final int[] specialCharCodes;
    public static int bufferPos;
    public static int bufferLength;
    public static byte[] smallBuffer;
    public static byte[] hexBuffer;
    public static int readIndex;
    public static int writeIndex;
    public static byte[] inputBuffer;
    public static byte[] outputBuffer;
    public static int messageId;
    public static int messageTimer;
    public static boolean isMessageShown;
    public static int messageX;
    public static int messageY;
    public static int messageWidth;
    public static int messageHeight;
    public static boolean isPopupOpen;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupTextId;
    public static int popupTimer;
    public static int popupStyle;
    public static int popupResult;
    public static int popupOptionCount;
    public static int popupSelected;
    public static int popupScroll;
    public static boolean isSoundEnabled;
    public static byte soundVolume;
    public static int musicId;
    public static int musicLoop;
    public static int sfxId;
    public static int sfxPriority;
    public static int soundTimer;
    public static boolean isVibrationEnabled;
    public static int vibrationTime;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int shakeStrength;
    public static int shakeDecay;
    public static boolean isShaking;
    public static int[] reelPositions;
    public static int[] reelSpeeds;
    /**
     * Columns times rows gives 7 * 7 = 49. That is the length of every cell array, cellMarks and
     * each savedGrids row, so changing the grid size means resizing all of them.
     */
    public static int gridColumns;
    public static int gridRows;
    public static int gridX;
    public static int gridY;
    public static int cellWidth;
    public static int cellHeight;
    public static int[] cellX;
    public static int[] cellY;
    public static int[] cellTargetX;
    public static int[] cellTargetY;
    public static int[] cellSpeedX;
    public static int[] cellSpeedY;
    public static byte[] cellType;
    public static byte[] cellState;
    public static byte[] cellFrame;
    public static byte[] cellFlags;
    public static int[] cellTimer;
    public static int selectedCell;
    public static int[] cellValue;
    public static int[] cellBonus;
    public static int[] cellDelay;
    public static int[] cellAlpha;
    public static int[] cellScale;
    public static int[] cellColor;
    public static int matchCount;
    public static int comboCount;
    /**
     * lineStart, lineEnd and lineColor hold 5 entries each, indexed together.
     */
    public static int[] lineStart;
    public static int[] lineEnd;
    public static int[] lineColor;
    public static int lineCount;
    public static int activeLine;
    public static byte[] lineMask;
    public static int[] payTable;
    public static int[] payMultipliers;
    public static int[] jackpotDigits;
    public static int jackpotValue;
    public static int jackpotTimer;
    public static int symbolCount;
    public static int spinTimer;
    public static int spinSpeed;
    public static int spinTarget;
    public static int spinState;
    public static int betMultiplier;
    public static int betAmount;
    public static int winAmount;
    public static int displayedWin;
    public static int credits;
    public static int displayedCredits;
    public static int bonusCredits;
    /**
     * The particle arrays share 32 slots. particleSpawnIndex starts at -1.
     */
    public static int[] particleX;
    public static int[] particleY;
    public static byte[] particleLife;
    public static int particleSpawnIndex;
    public static int particleCount;
    public static int particleTimer;
    public static int effectX;
    public static int effectY;
    public static int effectTimer;
    public static boolean isEffectActive;
    public static String statusText;
    public static int statusTimer;
    public static int statusX;
    public static int statusY;
    public static int tableIndex;
    public static int tableMinBet;
    public static int tableMaxBet;
    public static int roundNumber;
    public static int roundTimer;
    public static int dealerValue;
    public static int playerValue;
    public static int handCount;
    public static String titleText;
    public static String subtitleText;
    public static boolean isRoundOver;
    public static boolean isPlayerTurn;
    public static boolean isDealing;
    public static int[] cellMarks;
    public static boolean isBonusRound;
    public static int bonusCount;
    public static int bonusTimer;
    public static int bonusX;
    public static int bonusY;
    public static boolean isBonusAwarded;
    public static int bonusMultiplier;
    public static int cardCount;
    public static int cardX;
    public static int cardY;
    public static int cardSpacing;
    public static int deckCount;
    public static boolean isDeckShuffled;
    public static int deckIndex;
    public static SpriteSheet[] cardSprites;
    public static SpriteSheet[] chipSprites;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int hintId;
    public static int hintTimer;
    public static int hintX;
    public static int hintY;
    public static int scoreTotal;
    public static int scoreRound;
    public static int scoreBest;
    public static int highScore;
    public static int wins;
    public static int losses;
    public static int streak;
    public static int bestStreak;
    public static int lastResult;
    public static boolean isNewRecord;
    public static int questId;
    public static int questProgress;
    public static int questTarget;
    public static int questReward;
    public static int questTimer;
    public static boolean isQuestComplete;
    public static int unlockedCount;
    public static byte[] unlockFlags;
    public static boolean isUnlockShown;
    /**
     * Paired with levelRewards by level index; both have 15 entries. For example, index 0 costs
     * 500 and rewards 10.
     */
    public static final int[] levelCosts;
    public static final int[] levelRewards;
    public static int playerLevel;
    public static int[] playerStats;
    public static int experience;
    public static int experienceNeeded;
    public static int money;
    public static int displayedMoney;
    public static int moneyDelta;
    public static int moneyTimer;
    public static byte dataVersion;
    public static int saveSlot;
    public static byte[] settingsData;
    /**
     * Every record id starts at -1. RecordStore ids begin at 1, so -1 can never match a stored
     * record.
     */
    public static int settingsRecordId;
    public static byte[] profileData;
    public static int profileRecordId;
    public static byte[] statsData;
    public static int statsRecordId;
    public static byte[] progressData;
    public static int progressRecordId;
    public static byte[] unlockData;
    public static int unlockRecordId;
    public static byte[] scoreData;
    public static int scoreRecordId;
    public static boolean isSaving;
    public static boolean isLoading;
    public static int saveTimer;
    /**
     * All per-opponent arrays, including opponentCards and opponentAvatars, hold 6 entries.
     */
    public static int[] opponentMoney;
    public static int[] opponentBet;
    public static int[] opponentState;
    public static int[] opponentScore;
    public static int opponentCount;
    public static int currentOpponent;
    public static int dealerIndex;
    public static int potAmount;
    public static int minRaise;
    public static int[] opponentCards;
    public static int potX;
    public static int potY;
    public static int deckX;
    public static int deckY;
    public static int discardX;
    public static int discardY;
    public static int tableX;
    public static int tableY;
    public static int tableWidth;
    public static int tableHeight;
    public static int handX;
    public static int handY;
    public static int handSpacing;
    public static int dealTimer;
    public static int dealIndex;
    public static int dealTarget;
    public static int dealSpeed;
    public static boolean isDealComplete;
    public static int revealIndex;
    public static int[] opponentAvatars;
    public static int avatarFrame;
    public static int avatarTimer;
    /**
     * Twelve entries, all between 2 and 6.
     */
    public static final int[] avatarOrder;
    /**
     * 16 saved slots. Each grid row holds 49 cells to match the 7 x 7 grid, and each hand row
     * holds 26 values.
     */
    public static int[][] savedGrids;
    public static int[][] savedHands;
    public static int savedCount;
    public static int savedIndex;
    public static boolean hasSavedGame;
    public static int historyCount;
    public static int historyIndex;
    public static int historyScroll;
    public static int historyTimer;
    public static int highlightedEntry;
    public static int entryFlash;
    public static Animation entryAnimation;
    public static byte[] entryData;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragX;
    public static int dragY;
    public static int dragTime;
    public static boolean isDragging;
    public static int pointerX;
    public static int pointerY;
    public static int pointerTime;
    public static String versionText;
    public static String languageCode;
    public static String resourcePrefix;
    public static String[] texts;
    public static int textCount;
    public static int language;
    public static int languageCount;
    public static boolean isTextLoaded;
    public static boolean isFontLoaded;
    public static int fontHeight;
    public static int lineSpacing;
    public static int pageLines;
    public static int pageCount;
    public static int pageIndex;
    public static int textOffset;
    public static short[] textOffsets;
    public static int spriteCount;
    public static int loadedSprites;
    /**
     * Fixed at 256 entries; cacheSize starts at 0.
     */
    public static SpriteSheet[] spriteCache;
    public static int cacheSize;
    public static int cacheIndex;
    public static boolean isCacheFull;
    public static int resourceCount;
    public static boolean isLoaded;
    public static boolean isReady;
    public static int fpsCounter;
    public static int fpsValue;
    public static int[] timerValues;
    public static int[] timerTargets;
    public static int tickCount;
    public static boolean isFirstRun;
    public static boolean isFirstFrame;
    /**
     * Created without a seed, so each run gets a different sequence.
     */
    public static Random random;
    public static Animation[] animations;
    private static String lastError;
    private static int currentMusic;
    private static int currentMusicLoop;
    private static int pendingSound;
    private static int pendingSoundLoop;
    /**
     * soundTypes, soundDurations and soundStreams each have 35 entries indexed by the same sound
     * number.
     */
    public static int[] soundTypes;
    /**
     * Standard MIME types: tone sequence, WAV and MIDI, in that order.
     */
    public static String[] mimeTypes;
    public static int[] soundDurations;
    public static int loadedSound;
    public static ByteArrayInputStream[] soundStreams;
    public static Player player;
    public static long soundStartTime;
    public static boolean isMusicOn;
    public static boolean isSfxOn;
    public static int soundVolumeLevel;
    public static int soundFade;
    public static int soundQueue;
    public static int soundQueueTimer;
    private static int lastPlayed;
    private static int lastPlayedTime;
    public static int[] keyCodes;
    public static int keyCount;
    public static int keyIndex;
    public static byte[][] mapData;
    public static short[][] mapIndexes;
    public static String mapName;
    public static int mapWidth;
    public static int[] mapOffsets;
    public static byte[][] layerData;
    public static final int[] translucentColors;
    public static int[] colorBuffer;
    public static int colorCount;
    public static short[] packedColors;
    public static byte[] numberBuffer;
    public static final byte[] hexDigits;
    public static final byte[] separatorChars;
    public static boolean isNumberFormatted;
    public static int numberX;
    public static int numberY;
    public static int numberWidth;
    public static int numberDigits;
    public static int numberValue;
    public static int numberTimer;
    public static String tempText;
    public static int gameStateTimer;
    public static int previousGameState;
    public static int nextGameState;
    public static int[] stateStack;
    public static int stateStackSize;
    public static int stateTimer;
    private static int stateFrame;
    private static int stateCounter;
    private static boolean isStateChanged;
    /**
     * Eight entries, all set to 34.
     */
    public static final int[] slotTextIds;
    /**
     * Declared as an int; pauseGame stores -1 here.
     */
    public static int isJobActive;
    public static int drawBattleCharacters;
    public static Animation titleAnimation;
    public static Animation logoAnimation;
    public static Animation loadingAnimation;
    public static Animation buttonAnimation;
    public static Animation winAnimation;
    public static Animation[] symbolAnimations;
    public static Animation loseAnimation;
    public static Animation bonusAnimation;
    public static Animation[] characterAnimations;
    public static Animation dealerAnimation;
    public static Animation playerAnimation;
    public static boolean isAnimationsLoaded;
    public static int animationCount;
    public static int animationIndex;
    public static String version;
    /**
     * The standard MIDlet manifest attribute name for the application version.
     */
    private static String versionProperty;
    private static String gameName;

    static {
        int[] warmColors = {16318421, 16449439, 16174859, 14662668, 16767515, 16769872};
        int[] darkColors = {5080069, 5080069, 12125952, 11691964, 1401774, 12194048, 14123264, 2331560};
        int[] warmColorsCopy = {16318421, 16449439, 16174859, 14662668, 16767515, 16769872};
        highlightColors = new int[]{16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
        int[] zeroColors = {0, 0, 0, 0, 0, 0};
        int[] brightColors = {16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
        int[] argbColors = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
        (new int[1])[0] = 0;
        int[] positions = {181, 71, 16, 126};
        int[] pointX = {66, 120, 174, 66, 120, 174};
        int[] pointY = {66, 76, 66, 110, 120, 110};
        palette = new int[]{3889207, 7184671, 5057123, 9398204, 9580079, 14835527, 5974627, 10837167, 3102827, 1817562,
                7995392, 10485760, 9453568, 13663232, 1661541, 2067874};
        int[] groupIndexes = {0, 2, 1, 2, 2, 1, 3, 2};
        int[] levelIndexes = {0, 2, 1, 1, 3, 3, 4, 4};
        int[] identityIndexes = {0, 1, 2, 3, 4, 5, 6, 7};
        int[] mappedIndexes = {0, 1, 2, 1, 3, 4, 5, 6};
        slotMapping = new byte[]{2, 3, 4, 0, 6, 7, 1, 0, 5, 0};
        slotEnabled = new boolean[]{true, true, true, true, false, true, true, false, true, false};
        slotDefaultEnabled = new boolean[]{true, true, true, true, false, true, true, false, true, false};
        boolean[] enabledFlags = {true, true, true, false, true, false, true, true};
        thresholds = new int[]{0, 40, 60, 80, 120};
        alternatingFlags = new int[]{1, 0, 1, 0, 1, 0, 1, 0};
        baseCount = 4;
        baseSize = 48;
        frameCounter = 0;
        isNotPlayerMapBlit = false;
        pendingState = -1;
        isExiting = false;
        isInitialized = false;
        lastTime = -1L;
        isBufferReady = false;
        menuMain = new int[]{0, 1, 2, 4, 66, 5, 30, 6, 7, 65, 59};
        menuMainReduced = new int[]{0, 1, 2, 4, 5, 30, 6, 7, 65, 59};
        menuSub2 = new int[]{2, 15, 14, 8, 9, 10, 11, 12, 13, 58, 59};
        menuSub4 = new int[]{4, 16, 17, 18, 20, 22, 58, 59};
        menuSub5 = new int[]{5, 23, 25, 27, 58, 59};
        menuPause = new int[]{65, 32, 5, 31, 33, 34, 0, 7, 58, 59};
        menuSub31 = new int[]{31, 58, 30};
        menuSub22 = new int[]{22, 39, 40, 58, 59};
        menuSub53 = new int[]{53, 54, 55, 65, 59};
        menuSub0 = new int[]{0, 42, 43, 58, 59};
        menuSub2Short = new int[]{2, 45, 46, 58, 59};
        menuSub460 = new int[]{460, 42, 65, 65};
        menuSub7 = new int[]{7, 36, 37, 58, 59};
        menuSub47 = new int[]{47, 48, 49, 58, 59};
        menuSub68 = new int[]{68, 51, 52, 65, 59};
        menuBuffer = new byte[20];
        menuDepth = 0;
        menuScroll = 0;
        delayTicks = 0;
        menuStackCursor = new int[8];
        menuStack = new int[8][];
        menuStackScroll = new int[8];
        selectedItem = -1;
        leftSoftKeyText = 65;
        rightSoftKeyText = 65;
        lastKey = -1;
        keyHoldTime = 0;
        isKeyRepeat = false;
        textFlags = new boolean[]{false, false, false, true, true, true, false, false, false, false, false, true, false,
                false, true, true, false, false, false, false, true, false, false, false, false, false, false, false,
                false, true, true, true, true, false, false, true, false, true, true, true, true, true, true, true,
                true};
        textWidth = 0;
        textHeight = 0;
        animFrame = 0;
        cursorCol = -1;
        fadeLevel = 0;
        fadeTarget = 0;
        loadProgress = 0;
        isTextVisible = false;
        chipSpriteIds = new int[]{21, 22, 23, 24, 25, 26};
        bitMasks = new int[]{1, 2, 4, 8, 16, 32};
        chipState = 0;
        specialCharCodes = new int[]{190, 0, 191, 216, 191, 217, 192, 178, 192, 181, 192, 184, 192, 187, 192, 176, 192, 174, 193, 8,
                193, 9, 193, 10, 193, 11, 193, 12, 193, 13, 193, 14};
        bufferPos = 0;
        bufferLength = 0;
        smallBuffer = new byte[8];
        hexBuffer = new byte[16];
        int[] zeroCounts = {0, 0, 0, 0, 0};
        readIndex = 0;
        writeIndex = 0;
        inputBuffer = new byte[64];
        outputBuffer = new byte[64];
        messageId = 0;
        isPopupOpen = false;
        popupX = 0;
        popupY = 0;
        popupWidth = 0;
        popupHeight = 0;
        popupTextId = 0;
        popupTimer = 0;
        popupStyle = 0;
        popupResult = 0;
        popupOptionCount = 0;
        popupSelected = 0;
        popupScroll = 0;
        isSoundEnabled = true;
        isShaking = false;
        reelPositions = new int[9];
        reelSpeeds = new int[9];
        gridColumns = 7;
        gridRows = 7;
        cellX = new int[49];
        cellY = new int[49];
        cellTargetX = new int[49];
        cellTargetY = new int[49];
        cellSpeedX = new int[49];
        cellSpeedY = new int[49];
        cellType = new byte[49];
        cellState = new byte[49];
        cellFrame = new byte[49];
        cellFlags = new byte[49];
        cellTimer = new int[49];
        cellValue = new int[49];
        cellBonus = new int[49];
        cellDelay = new int[49];
        cellAlpha = new int[49];
        cellScale = new int[49];
        cellColor = new int[49];
        lineStart = new int[5];
        lineEnd = new int[5];
        lineColor = new int[5];
        activeLine = 0;
        jackpotDigits = new int[4];
        symbolCount = 6;
        betMultiplier = 1;
        particleX = new int[32];
        particleY = new int[32];
        particleLife = new byte[32];
        particleSpawnIndex = -1;
        isDealing = false;
        cellMarks = new int[49];
        isBonusRound = false;
        bonusCount = 0;
        bonusTimer = 0;
        isBonusAwarded = false;
        bonusMultiplier = 1;
        deckCount = 1;
        tutorialStep = 0;
        lastResult = -1;
        isNewRecord = false;
        questTarget = 0;
        isQuestComplete = false;
        isUnlockShown = false;
        levelCosts = new int[]{500, 750, 1000, 1250, 1500, 2000, 2250, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000};
        levelRewards = new int[]{10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80};
        playerStats = new int[6];
        settingsRecordId = -1;
        profileRecordId = -1;
        statsRecordId = -1;
        progressRecordId = -1;
        unlockRecordId = -1;
        scoreRecordId = -1;
        saveTimer = 0;
        opponentMoney = new int[6];
        opponentBet = new int[6];
        opponentState = new int[6];
        opponentScore = new int[6];
        opponentCards = new int[6];
        potX = 0;
        potY = 0;
        deckX = 0;
        deckY = 0;
        discardX = 0;
        discardY = 0;
        tableX = 0;
        tableY = 0;
        tableWidth = 0;
        tableHeight = 0;
        handX = 0;
        handY = 0;
        handSpacing = 0;
        dealTimer = 0;
        dealIndex = 0;
        dealTarget = 0;
        dealSpeed = 0;
        isDealComplete = false;
        revealIndex = 0;
        opponentAvatars = new int[6];
        avatarOrder = new int[]{2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};
        savedGrids = new int[16][49];
        savedHands = new int[16][26];
        historyCount = 0;
        highlightedEntry = -1;
        dragStartX = -1;
        dragStartY = -1;
        isDragging = false;
        pointerX = -1;
        pointerY = -1;
        spriteCache = new SpriteSheet[256];
        cacheSize = 0;
        resourceCount = 309;
        isLoaded = false;
        isReady = true;
        fpsCounter = 0;
        fpsValue = 0;
        timerValues = new int[3];
        timerTargets = new int[3];
        isFirstRun = true;
        isFirstFrame = true;
        random = new Random();
        currentMusic = -1;
        pendingSound = 0;
        pendingSoundLoop = 0;
        soundTypes = new int[35];
        mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
        soundDurations = new int[35];
        loadedSound = -1;
        soundStreams = new ByteArrayInputStream[35];
        soundStartTime = 0L;
        isMusicOn = true;
        isSfxOn = true;
        keyCodes = new int[32];
        keyCount = 0;
        keyIndex = 0;
        mapData = new byte[2][];
        mapIndexes = new short[2][];
        translucentColors = new int[]{-668729308, -668721920, -669712370, -668791296, -671080704, -670498786, -669318144, -671088626};
        packedColors = null;
        numberBuffer = new byte[99];
        hexDigits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        separatorChars = new byte[]{44, 46, 125, 46, 125, 46, 125, 46, 125};
        isNumberFormatted = false;
        tempText = null;
        isStateChanged = false;
        slotTextIds = new int[]{34, 34, 34, 34, 34, 34, 34, 34};
        version = "x.x.x";
        versionProperty = "MIDlet-Version";
        gameName = "CasinoDQ";
    }

    /**
     * instance is set first and the thread is started last, so run() always finds instance set and
     * the canvas already made current.
     */
    public GameCanvas() {
        instance = this;
        // Display.getDisplay takes the running MIDlet; this makes the canvas the visible screen.
        Display.getDisplay(GloftDITW.getInstance()).setCurrent(this);
        // Switching to full screen can change the canvas size, so sizes should be read after this
        // call rather than in the field initialisers.
        setFullScreenMode(true);
        
        new Thread(this).start();
    }

    /**
     * Called by the platform when the canvas becomes visible again. It undoes the pause flag that
     * pauseGame sets.
     */
    public final void showNotify() {
        Thread.yield();
        isNotPlayerMapBlit = false;
        resetInput(5);
        // The final currentMenu == menuMain applies to both alternatives, so state 1 with
        // cursorCol -2 also needs the main menu open. The delayTicks == 0 test passes after any
        // pause, because pauseGame clears delayTicks.
        if(((getGameState() == 2 && currentMenu == menuMain && delayTicks == 0) || (getGameState() == 1 && cursorCol == -2)) && currentMenu == menuMain)
            startSound(4,-1);
        
        // Resuming into these menus puts the cursor back on a fixed item
        if(getGameState() == 2 && currentMenu == menuSub7) cursorPos = 2;
        if(getGameState() == 2 && currentMenu == menuSub22) cursorPos = 2;
        if(getGameState() == 2 && currentMenu == menuSub0) cursorPos = 2;
        if(getGameState() == 2 && currentMenu == menuSub2Short) cursorPos = 2;
        if(getGameState() == 2 && currentMenu == menuSub47) cursorPos = 2;
        // This menu returns to item 1 instead of item 2.
        if(getGameState() == 2 && currentMenu == menuSub68) cursorPos = 1;
        // This test matches on title id 53 instead of array identity, in any game state. The null
        // check covers resuming before any menu has been opened. It runs last, so it overrides the
        // earlier assignments.
        if(currentMenu != null && currentMenu[0] == 53) cursorPos = 2;
     }

    /**
     * Called by the platform when another screen takes over, such as an incoming call; the game is
     * paused at once.
     */
    public final void hideNotify() 
    {
        Thread.yield();
        pauseGame();
    }

    /**
     * Makes this canvas the current screen again after another displayable has been shown.
     */
    public final void bindDisplay() {
        Display.getDisplay(GloftDITW.getInstance()).setCurrent(this);
    }

    /**
     * Stops sound and input and clears delayTicks in every state. It then restores menu position
     * per state; showNotify undoes the flag set at the start.
     */
    public static void pauseGame() {
        {
            isNotPlayerMapBlit = true;

            isJobActive = -1;
            if(getGameState() == 24)
                drawBattleCharacters = -1;
            // Sound stops before any menu is reopened, so a reopened menu does not resume a sound
            // that was playing.
            stopSound();
            resetInput(0);
            // Cleared so that showNotify's delayTicks == 0 check can restart main menu music on
            // resume.
            delayTicks = 0;

            switch(getGameState()) 
            {
                case 2:
                case 5:
                    // For these submenus the code continues after openMenu, so the pause and main
                    // menu checks below still run.
                    if((currentMenu == menuSub7) || (currentMenu == menuSub22) || (currentMenu == menuSub47) || (currentMenu == menuSub0) || (currentMenu == menuSub460))
                        openMenu(currentMenu, 2);
                    
                    // The pause menu is reopened with 1 and returns here, skipping the main menu
                    // check.
                    if(currentMenu == menuPause) {
                        openMenu(currentMenu, 1);
                        return;
                    }

                    // On the main menu only the battle character flag is reset. The earlier calls
                    // have already stopped sound and input.
                    if(currentMenu == menuMain) {
                        drawBattleCharacters = -1;
                        return;
                    }
                    break;
                case 4:
                    // The switch to state 2 is only scheduled when isInputAllowed returns true;
                    // otherwise state 4 is left as it is.
                    if(isInputAllowed()) 
                        pendingState = 2;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stops sound, then writes saved data.
     */
    public static void refreshGame() 
    {
        stopSound();
        // Both flags must be set. isLoaded starts false, so nothing is written before loading
        // completes.
        if(isLoaded && isReady)
            syncRecordStore(true);
    }

}
