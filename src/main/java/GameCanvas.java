import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The game screen and its own update thread. Nearly all state is static, so pauseGame and
 * shutdownGame can run without a reference to the canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {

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
    public static final int[] lightColors;
    public static final int[] palette;
    /**
     * slotWorlds, slotHasTimer and slotDefaultEnabled each have 10 entries indexed by the same
     * slot number.
     */
    public static final byte[] slotWorlds;
    /**
     * Starts with the same values as slotDefaultEnabled but is a separate array, so changing it
     * leaves the defaults intact.
     */
    public static final boolean[] slotHasTimer;
    public static final boolean[] slotDefaultEnabled;
    /**
     * Ascending and starting at 0: 0, 40, 60, 80, 120.
     */
    public static final int[] transitionFrames;
    public static final int[] stageScenes;
    public static int baseCount;
    public static int baseSize;
    public static GameCanvas instance;
    public static int frameCounter;
    public static boolean isPaused;
    /**
     * Starts at -1. pauseGame sets it to 2 when pausing in state 4 while input is allowed.
     */
    public static int pendingState;
    public static boolean exitRequested;
    public static boolean needsRepaint;
    public static boolean isInitialized;
    public static long lastTickTime;
    public static Image background;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenOffset;
    public static boolean isBufferReady;

    // Menu definitions: string ids of the menu title and its items
    public static int[] mainMenu;
    /**
     * Same as mainMenu with item 66 left out.
     */
    public static int[] menuMainReduced;
    public static int[] quickPlayMenu;
    public static int[] extrasMenu;
    public static int[] optionsMenu;
    public static int[] menuPause;
    public static int[] aboutMenu;
    public static int[] resetConfirmMenu;
    public static int[] soundPromptMenu;
    public static int[] mainMenuConfirmMenu;
    public static int[] quitLevelConfirmMenu;
    public static int[] moreGamesPromptMenu;
    public static int[] exitConfirmMenu;
    public static int[] restartConfirmMenu;
    public static int[] levelFailedMenu;
    /**
     * showNotify and pauseGame compare this with ==, not by content. It must point at one of the
     * menu arrays above; a copy would match none of their branches.
     */
    public static int[] currentMenu;
    public static int cursorPos;
    public static byte[] menuOffsets;
    public static byte menuDepth;
    public static int menuScroll;
    public static int menuX;
    public static int menuY;
    public static int scoreMultiplier;
    public static int menuHeight;
    public static int delayTicks;
    public static int menuItemCount;
    public static int menuFirstVisible;
    public static int menuVisibleCount;
    /**
     * The menu stack holds up to 8 levels. Its cursor, menu and scroll arrays all share that
     * depth, and the menuStack rows start out null.
     */
    public static int[] cursorStack;
    public static int[][] menuStack;
    public static int stackTop;
    public static boolean isMenuAnimating;
    public static int rightSoftKeyCommand;
    public static int leftSoftKeyCommand;
    public static int scrollArrowAnim;
    public static int keyHoldTime;
    public static int unusedPressedKeys;
    public static int releasedKeys;
    public static int currentKeys;
    public static boolean isKeyRepeat;
    public static boolean[] prebuildFrames;
    public static short tileWidth;
    public static short tileHeight;
    public static Sprite fontSprite;
    public static Sprite[] sprites;
    public static Sprite interfaceSprite;
    public static int animFrame;
    public static int animTimer;
    /**
     * Starts at -1. In state 1, showNotify restarts music only when this is -2.
     */
    public static int loadingStep;
    public static int cursorRow;
    public static SpriteInstance cursorAnimation;
    public static SpriteInstance arrowAnimation;
    public static SpriteInstance selectAnimation;
    public static int transitionStep;
    public static boolean isTransitioning;
    public static boolean isFading;
    public static int fadeLevel;
    public static int fadeTarget;
    public static Sprite unusedBackgroundSprite;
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
    public static final int[] infoPageEntries;
    public static int bufferPos;
    public static int bufferLength;
    public static byte[] reelStopSymbols;
    public static byte[] groupUnlocked;
    public static int readIndex;
    public static int writeIndex;
    public static byte[] cellCleared;
    public static byte[] cellStars;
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
    public static int[] columnX;
    public static int[] rowY;
    /**
     * Columns times rows gives 7 * 7 = 49. That is the length of every cell array, swapMatchDirs and
     * each undoBoards row, so changing the grid size means resizing all of them.
     */
    public static int boardCols;
    public static int boardRows;
    public static int gridX;
    public static int gridY;
    public static int cellWidth;
    public static int cellHeight;
    public static int[] cellTypes;
    public static int[] cardValues;
    public static int[] matchedCells;
    public static int[] moveDelays;
    public static int[] cellItems;
    public static int[] cellSpeedY;
    public static byte[] cellCover;
    public static byte[] clearCountdowns;
    public static byte[] cellFlashTimers;
    public static byte[] cellAlpha;
    public static int[] cellClearCounts;
    public static int selectedCell;
    public static int[] drawnTypes;
    public static int[] cellStates;
    public static int[] tileX;
    public static int[] tileY;
    public static int[] tileTargetX;
    public static int[] tileTargetY;
    public static int matchCount;
    public static int mapScene;
    /**
     * pickupState, hitTimers and pickupIconFrames hold 5 entries each, indexed together.
     */
    public static int[] pickupState;
    public static int[] hitTimers;
    public static int[] pickupIconFrames;
    public static int lineCount;
    public static int activeLine;
    public static byte[] lineMask;
    public static int[] payTable;
    public static int[] payMultipliers;
    public static int[] boundsBuffer;
    public static int jackpotValue;
    public static int jackpotTimer;
    public static int colorCount;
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
     * The particle arrays share 32 slots. groupRecordIndex starts at -1.
     */
    public static int[] groupSizes;
    public static int[] groupStarts;
    public static byte[] groupOrientations;
    public static int groupRecordIndex;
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
    public static int[] swapMatchDirs;
    public static boolean isBonusRound;
    public static int runCount;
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
    public static Sprite[] cardSprites;
    public static Sprite[] chipSprites;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int hintId;
    public static int sceneScrollStep;
    public static int unlockedModeId;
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
     * Paired with collectTargets by level index; both have 15 entries. For example, index 0 costs
     * 500 and rewards 10.
     */
    public static final int[] scoreTargets;
    public static final int[] collectTargets;
    public static int playerLevel;
    public static int[] colorPool;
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
    public static int treasureLevel;
    public static byte[] profileData;
    public static int scoreAttackLevel;
    public static byte[] statsData;
    public static int uncoverLevel;
    public static byte[] progressData;
    public static int collectorLevel;
    public static byte[] unlockData;
    public static int puzzleLevel;
    public static byte[] scoreData;
    public static int questLevel;
    public static boolean isSaving;
    public static boolean isLoading;
    public static int saveTimer;
    /**
     * All per-opponent arrays, including typeClearTotals and typeOrder, hold 6 entries.
     */
    public static int[] typeCounts;
    public static int[] channelPans;
    public static int[] levelTypeClears;
    public static int[] channelDurations;
    public static int opponentCount;
    public static int currentOpponent;
    public static int dealerIndex;
    public static int potAmount;
    public static int minRaise;
    public static int[] typeClearTotals;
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
    public static int[] typeOrder;
    public static int avatarFrame;
    public static int avatarTimer;
    /**
     * Twelve entries, all between 2 and 6.
     */
    public static final int[] parMoves;
    /**
     * 16 saved slots. Each grid row holds 49 cells to match the 7 x 7 grid, and each hand row
     * holds 26 values.
     */
    public static int[][] undoBoards;
    public static int[][] undoCounters;
    public static int savedCount;
    public static int savedIndex;
    public static boolean hasSavedGame;
    public static int historyCount;
    public static int historyIndex;
    public static int historyScroll;
    public static int historyTimer;
    public static int highlightedEntry;
    public static int entryFlash;
    public static SpriteInstance entryAnimation;
    public static byte[] entryData;
    public static int pairsLevel;
    public static int openScreenKind;
    public static int dragX;
    public static int dragY;
    public static int dragTime;
    public static boolean isDragging;
    public static int panelIconTile;
    public static int hoverHudSlot;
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
    public static int unusedLineSpacing;
    public static int pageLines;
    public static int pageCount;
    public static int pageIndex;
    public static int textOffset;
    public static short[] textOffsets;
    public static int spriteCount;
    public static int loadedSprites;
    /**
     * Fixed at 256 entries; spriteCount starts at 0.
     */
    public static SpriteInstance[] spriteList;
    public static int cacheIndex;
    public static boolean isCacheFull;
    public static int recordSize;
    public static boolean recordLoaded;
    public static boolean isReady;
    public static int fpsCounter;
    public static int fpsValue;
    public static int[] hintQueueKinds;
    public static int[] hintQueueTiles;
    public static int tickCount;
    public static boolean showIntro;
    public static boolean idleEnabled;
    /**
     * Created without a seed, so each run gets a different sequence.
     */
    public static Random randomSource;
    public static SpriteInstance[] unusedAnimations;
    private static String lastError;
    private static int currentMusic;
    private static int currentMusicLoop;
    private static int pendingSound;
    private static int pendingSoundLoop;
    /**
     * soundFormats, soundPriorities and soundStreams each have 35 entries indexed by the same sound
     * number.
     */
    public static int[] soundFormats;
    /**
     * Standard MIME types: tone sequence, WAV and MIDI, in that order.
     */
    public static String[] audioMimeTypes;
    public static int[] soundPriorities;
    public static int currentSound;
    public static ByteArrayInputStream[] soundStreams;
    public static Player activePlayer;
    public static long lastVibrateTime;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static int soundVolumeLevel;
    public static int soundFade;
    public static int soundQueue;
    public static int soundQueueTimer;
    private static int lastPlayed;
    private static int lastPlayedTime;
    public static int[] inputHistory;
    public static int inputHead;
    public static int inputPending;
    public static byte[][] stringData;
    public static short[][] stringOffsets;
    public static String mapName;
    public static int mapWidth;
    public static int[] mapOffsets;
    public static byte[][] layerData;
    public static final int[] barColors;
    public static int[] colorBuffer;
    public static short[] packedColors;
    public static byte[] numberBuffer;
    public static final byte[] digits;
    public static final byte[] separators;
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
    public static final int[] backgroundColors;
    /**
     * Declared as an int; pauseGame stores -1 here.
     */
    public static int redrawFlag;
    public static int drawPhase;
    public static SpriteInstance titleAnimation;
    public static SpriteInstance logoAnimation;
    public static SpriteInstance loadingAnimation;
    public static SpriteInstance buttonAnimation;
    public static SpriteInstance winAnimation;
    public static SpriteInstance[] symbolAnimations;
    public static SpriteInstance loseAnimation;
    public static SpriteInstance bonusAnimation;
    public static SpriteInstance[] characterAnimations;
    public static SpriteInstance dealerAnimation;
    public static SpriteInstance playerAnimation;
    public static boolean isAnimationsLoaded;
    public static int animationCount;
    public static int animationIndex;
    public static String appProperty;
    /**
     * The standard MIDlet manifest attribute name for the application appProperty.
     */
    private static String appPropertyKey;
    private static String appName;

    static {
        int[] warmColors = {16318421, 16449439, 16174859, 14662668, 16767515, 16769872};
        int[] darkColors = {5080069, 5080069, 12125952, 11691964, 1401774, 12194048, 14123264, 2331560};
        int[] warmColorsCopy = {16318421, 16449439, 16174859, 14662668, 16767515, 16769872};
        lightColors = new int[]{16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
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
        slotWorlds = new byte[]{2, 3, 4, 0, 6, 7, 1, 0, 5, 0};
        slotHasTimer = new boolean[]{true, true, true, true, false, true, true, false, true, false};
        slotDefaultEnabled = new boolean[]{true, true, true, true, false, true, true, false, true, false};
        boolean[] enabledFlags = {true, true, true, false, true, false, true, true};
        transitionFrames = new int[]{0, 40, 60, 80, 120};
        stageScenes = new int[]{1, 0, 1, 0, 1, 0, 1, 0};
        baseCount = 4;
        baseSize = 48;
        frameCounter = 0;
        isPaused = false;
        pendingState = -1;
        exitRequested = false;
        isInitialized = false;
        lastTickTime = -1L;
        isBufferReady = false;
        mainMenu = new int[]{0, 1, 2, 4, 66, 5, 30, 6, 7, 65, 59};
        menuMainReduced = new int[]{0, 1, 2, 4, 5, 30, 6, 7, 65, 59};
        quickPlayMenu = new int[]{2, 15, 14, 8, 9, 10, 11, 12, 13, 58, 59};
        extrasMenu = new int[]{4, 16, 17, 18, 20, 22, 58, 59};
        optionsMenu = new int[]{5, 23, 25, 27, 58, 59};
        menuPause = new int[]{65, 32, 5, 31, 33, 34, 0, 7, 58, 59};
        aboutMenu = new int[]{31, 58, 30};
        resetConfirmMenu = new int[]{22, 39, 40, 58, 59};
        soundPromptMenu = new int[]{53, 54, 55, 65, 59};
        mainMenuConfirmMenu = new int[]{0, 42, 43, 58, 59};
        quitLevelConfirmMenu = new int[]{2, 45, 46, 58, 59};
        moreGamesPromptMenu = new int[]{460, 42, 65, 65};
        exitConfirmMenu = new int[]{7, 36, 37, 58, 59};
        restartConfirmMenu = new int[]{47, 48, 49, 58, 59};
        levelFailedMenu = new int[]{68, 51, 52, 65, 59};
        menuOffsets = new byte[20];
        menuDepth = 0;
        menuScroll = 0;
        delayTicks = 0;
        cursorStack = new int[8];
        menuStack = new int[8][];
        stateStack = new int[8];
        stackTop = -1;
        rightSoftKeyCommand = 65;
        leftSoftKeyCommand = 65;
        scrollArrowAnim = -1;
        keyHoldTime = 0;
        isKeyRepeat = false;
        prebuildFrames = new boolean[]{false, false, false, true, true, true, false, false, false, false, false, true, false,
                false, true, true, false, false, false, false, true, false, false, false, false, false, false, false,
                false, true, true, true, true, false, false, true, false, true, true, true, true, true, true, true,
                true};
        tileWidth = 0;
        tileHeight = 0;
        animFrame = 0;
        loadingStep = -1;
        fadeLevel = 0;
        fadeTarget = 0;
        loadProgress = 0;
        isTextVisible = false;
        chipSpriteIds = new int[]{21, 22, 23, 24, 25, 26};
        bitMasks = new int[]{1, 2, 4, 8, 16, 32};
        chipState = 0;
        infoPageEntries = new int[]{190, 0, 191, 216, 191, 217, 192, 178, 192, 181, 192, 184, 192, 187, 192, 176, 192, 174, 193, 8,
                193, 9, 193, 10, 193, 11, 193, 12, 193, 13, 193, 14};
        bufferPos = 0;
        bufferLength = 0;
        reelStopSymbols = new byte[8];
        groupUnlocked = new byte[16];
        int[] zeroCounts = {0, 0, 0, 0, 0};
        readIndex = 0;
        writeIndex = 0;
        cellCleared = new byte[64];
        cellStars = new byte[64];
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
        columnX = new int[9];
        rowY = new int[9];
        boardCols = 7;
        boardRows = 7;
        cellTypes = new int[49];
        cardValues = new int[49];
        matchedCells = new int[49];
        moveDelays = new int[49];
        cellItems = new int[49];
        cellSpeedY = new int[49];
        cellCover = new byte[49];
        clearCountdowns = new byte[49];
        cellFlashTimers = new byte[49];
        cellAlpha = new byte[49];
        cellClearCounts = new int[49];
        drawnTypes = new int[49];
        cellStates = new int[49];
        tileX = new int[49];
        tileY = new int[49];
        tileTargetX = new int[49];
        tileTargetY = new int[49];
        pickupState = new int[5];
        hitTimers = new int[5];
        pickupIconFrames = new int[5];
        activeLine = 0;
        boundsBuffer = new int[4];
        colorCount = 6;
        betMultiplier = 1;
        groupSizes = new int[32];
        groupStarts = new int[32];
        groupOrientations = new byte[32];
        groupRecordIndex = -1;
        isDealing = false;
        swapMatchDirs = new int[49];
        isBonusRound = false;
        runCount = 0;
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
        scoreTargets = new int[]{500, 750, 1000, 1250, 1500, 2000, 2250, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000};
        collectTargets = new int[]{10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80};
        colorPool = new int[6];
        treasureLevel = -1;
        scoreAttackLevel = -1;
        uncoverLevel = -1;
        collectorLevel = -1;
        puzzleLevel = -1;
        questLevel = -1;
        saveTimer = 0;
        typeCounts = new int[6];
        channelPans = new int[6];
        levelTypeClears = new int[6];
        channelDurations = new int[6];
        typeClearTotals = new int[6];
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
        typeOrder = new int[6];
        parMoves = new int[]{2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};
        undoBoards = new int[16][49];
        undoCounters = new int[16][26];
        historyCount = 0;
        highlightedEntry = -1;
        pairsLevel = -1;
        openScreenKind = -1;
        isDragging = false;
        panelIconTile = -1;
        hoverHudSlot = -1;
        spriteList = new SpriteInstance[256];
        spriteCount = 0;
        recordSize = 309;
        recordLoaded = false;
        isReady = true;
        fpsCounter = 0;
        fpsValue = 0;
        hintQueueKinds = new int[3];
        hintQueueTiles = new int[3];
        showIntro = true;
        idleEnabled = true;
        randomSource = new Random();
        currentMusic = -1;
        pendingSound = 0;
        pendingSoundLoop = 0;
        soundFormats = new int[35];
        audioMimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
        soundPriorities = new int[35];
        currentSound = -1;
        soundStreams = new ByteArrayInputStream[35];
        lastVibrateTime = 0L;
        soundOn = true;
        vibrationOn = true;
        inputHistory = new int[32];
        inputHead = 0;
        inputPending = 0;
        stringData = new byte[2][];
        stringOffsets = new short[2][];
        barColors = new int[]{-668729308, -668721920, -669712370, -668791296, -671080704, -670498786, -669318144, -671088626};
        packedColors = null;
        numberBuffer = new byte[99];
        digits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        separators = new byte[]{44, 46, 125, 46, 125, 46, 125, 46, 125};
        isNumberFormatted = false;
        tempText = null;
        isStateChanged = false;
        backgroundColors = new int[]{34, 34, 34, 34, 34, 34, 34, 34};
        appProperty = "x.x.x";
        appPropertyKey = "MIDlet-Version";
        appName = "CasinoDQ";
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
        isPaused = false;
        resetInput(5);
        // The final currentMenu == mainMenu applies to both alternatives, so state 1 with
        // loadingStep -2 also needs the main menu open. The delayTicks == 0 test passes after any
        // pause, because pauseGame clears delayTicks.
        if(((getState() == 2 && currentMenu == mainMenu && delayTicks == 0) || (getState() == 1 && loadingStep == -2)) && currentMenu == mainMenu)
            startSound(4,-1);
        
        // Resuming into these menus puts the cursor back on a fixed item
        if(getState() == 2 && currentMenu == exitConfirmMenu) cursorPos = 2;
        if(getState() == 2 && currentMenu == resetConfirmMenu) cursorPos = 2;
        if(getState() == 2 && currentMenu == mainMenuConfirmMenu) cursorPos = 2;
        if(getState() == 2 && currentMenu == quitLevelConfirmMenu) cursorPos = 2;
        if(getState() == 2 && currentMenu == restartConfirmMenu) cursorPos = 2;
        // This menu returns to item 1 instead of item 2.
        if(getState() == 2 && currentMenu == levelFailedMenu) cursorPos = 1;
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
            isPaused = true;

            redrawFlag = -1;
            if(getState() == 24)
                drawPhase = -1;
            // Sound stops before any menu is reopened, so a reopened menu does not resume a sound
            // that was playing.
            stopSound();
            resetInput(0);
            // Cleared so that showNotify's delayTicks == 0 check can restart main menu music on
            // resume.
            delayTicks = 0;

            switch(getState()) 
            {
                case 2:
                case 5:
                    // For these submenus the code continues after openMenu, so the pause and main
                    // menu checks below still run.
                    if((currentMenu == exitConfirmMenu) || (currentMenu == resetConfirmMenu) || (currentMenu == restartConfirmMenu) || (currentMenu == mainMenuConfirmMenu) || (currentMenu == moreGamesPromptMenu))
                        openMenu(currentMenu, 2);
                    
                    // The pause menu is reopened with 1 and returns here, skipping the main menu
                    // check.
                    if(currentMenu == menuPause) {
                        openMenu(currentMenu, 1);
                        return;
                    }

                    // On the main menu only the battle character flag is reset. The earlier calls
                    // have already stopped sound and input.
                    if(currentMenu == mainMenu) {
                        drawPhase = -1;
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
    public static void shutdownGame() 
    {
        stopSound();
        // Both flags must be set. recordLoaded starts false, so nothing is written before loading
        // completes.
        if(recordLoaded && isReady)
            syncRecordStore(true);
    }


  public static int stateTicks;
  public static int gameMode;
  public static boolean moreGamesOpened;
  public static byte difficulty;
  public static int firstLine;
  public static int windowRowCount;
  public static int listedItemCount;
  public static int itemCount;
  public static int itemY;
  public static boolean musicOn;
  public static int scrollArrowFrame;
  public static boolean inputLocked;
  public static int panelHeight;
  public static int panelTopBorderY;
  public static int infoPageIndex;
  public static int infoPageCount;
  public static int infoPageType;
  public static int totalScore;
  public static boolean isAdventureLevel;
  public static int currentWorld;
  public static boolean inAdventure;
  public static boolean fadingOut;
  public static int stageStep;
  public static int gameState;
  public static int activeSlot;
  public static int roundScore;
  public static int hintMode;
  public static SpriteInstance[] animators;
  public static boolean finishing;
  public static int bestScore;
  public static Sprite[] worldSprites;
  public static int keyState;
  public static Sprite smallFont;
  public static Sprite currentFont;
  public static boolean confirmPending;
  public static int dragOffset;

  private static void drawMenuSelection(Graphics g, boolean selected, Sprite font) {
    if (itemCount <= 0) return;

    // validCount is the cursor's 1-based row among visible lines, not counting 0x20000 items
    // between firstLine and the cursor. For example, firstLine=1, cursorPos=4 and one such item at
    // index 2 give validCount1=3 and validCount=3. It must be at least 1 because
    // menuOffsets[validCount - 1] is read.
    int validCount1 = cursorPos;
    for (int i = firstLine; i < cursorPos; i++)
      if ((currentMenu[i] & 0x00020000) != 0) validCount1--;
    int validCount = ((validCount1) - (firstLine - 1));
    int itemData = currentMenu[cursorPos];
    int ty = 0;

    int rowEndY = 0;
    int w;
    // Rows are 17 pixels apart. The character cell is (spacing + advances[0]) masked to 0..255,
    // because + binds tighter than &. When the offsets differ, x is centred across w cells. For
    // example, itemY=10, validCount=2, offsets 3 and 7, and cell 6 give w=4 and rowEndY=10+34+18+12=74.
    if ((w = (menuOffsets[validCount] - menuOffsets[validCount - 1])) > 0) {
      rowEndY = itemY + validCount * 17 + menuOffsets[validCount - 1] * ((font.lineSpacing) + font.fontMetrics[0] & 0xff) + (w * ((font.lineSpacing) + font.fontMetrics[0] & 0xff)) / 2;
    } else {
      rowEndY = itemY + validCount * 17 + menuOffsets[validCount] * ((font.lineSpacing) + font.fontMetrics[0] & 0xff);
    }
    int selectedItemY = rowEndY - 17;

    // Scroll arrows appear only when the list has more lines than fit. A move plays a 4-frame
    // arrow animation at the top (scrollArrowAnim 2) or bottom (scrollArrowAnim 3), after which both arrows go
    // back to idle.
    if (listedItemCount > windowRowCount) {
      if (scrollArrowAnim != -1) {
        if (scrollArrowAnim == 2) {
          sprites[11].drawAnimationFrame(g, scrollArrowAnim, scrollArrowFrame % 4, 120, panelTopBorderY + 11, 0, 0, 0);
          scrollArrowFrame++;
          if (scrollArrowFrame >= 4) scrollArrowAnim = -1;
        } else if (scrollArrowAnim == 3) {
          sprites[11].drawAnimationFrame(g, scrollArrowAnim, scrollArrowFrame % 4, 120, panelTopBorderY + panelHeight - 15, 0, 0, 0);
          scrollArrowFrame++;
          if (scrollArrowFrame >= 4) scrollArrowAnim = -1;
        }
      } else {
        sprites[11].drawAnimationFrame(g, 0, frameCounter % 4, 120, panelTopBorderY + 11, 0, 0, 0);
        sprites[11].drawAnimationFrame(g, 1, frameCounter % 4, 120, panelTopBorderY + panelHeight - 15, 0, 0, 0);
      }
    }
    drawMenuItem(g, selected, selectedItemY, itemData, font);

    if (currentMenu == mainMenu) {
      // The effect rectangle is re-randomised on every draw.
      int x = 0 + randomInt(80), y = 0 + (randomInt(100)), w1 = (185 + randomInt(45)), h = (0 + (randomInt(200)));
      drawEffects(g, x, y, w1, h);
    }
    if (currentMenu == quickPlayMenu) {
if((itemData & 0x00010000) != 0){
      String s = getString(110 + 61);
      // smallFont is shared, so its spacing and colour index are restored after the hint is drawn.
      int old = smallFont.lineSpacing;
      smallFont.lineSpacing = 1;
      smallFont.wrapText(s, 206);
      int oldIdx = smallFont.palette;
      smallFont.setPalette(1);
      smallFont.drawWrappedText(g, s, Sprite.lineBreaks, 120, 216, 0, -1, 33);
      smallFont.setPalette(oldIdx);
      smallFont.lineSpacing = old;
}
    }
  }

  private static String getLabel(int id) {
    int commandId = (id);

    if (commandId == 18 + 5) {
      // The string at id+1 is the label shown while sound is off. The vibration label (25) works
      // the same way.
      return getString(id + (!soundOn ? 1 : 0));

    } else if (commandId == 18 + 7) {
      return getString(id + (!vibrationOn ? 1 : 0));

    } else if (commandId == 18 + 9) {
      // hintMode cycles 0..2 in processCommand, so three strings starting at id are used.
      return getString(id + hintMode);

    } else {
      return getString(id);
    }
  }

  private static void refreshSelection() {
    // The last two entries of every menu array are the right and left soft-key commands. For items
    // flagged 0x10000, command 59 becomes 65, which updateMenuInput never runs, so that key does
    // nothing on such items.
    rightSoftKeyCommand = currentMenu[currentMenu.length - 2];
    leftSoftKeyCommand = (currentMenu[currentMenu.length - 1]);

    if ((currentMenu[cursorPos] & 0x00010000) != 0) {
      if (rightSoftKeyCommand == 59) rightSoftKeyCommand = 65;
      if (leftSoftKeyCommand == 59) leftSoftKeyCommand = 65;
    }

    drawStatusBar();
    drawSoftKeys(screenGraphics, rightSoftKeyCommand, leftSoftKeyCommand);
  }

  // Keeps the cursor near the middle of the visible lines when the list is longer than the screen.
  private static void computeScroll() {
    // This shows up to half the visible lines above the cursor, fills downward, and then gives any
    // unused lines back to the top. Only lines without 0x20000 count. For example, with 5 lines
    // and the cursor two items from the end, the window reaches two further up.
    int half = windowRowCount / 2;
    if (listedItemCount > windowRowCount) {
      int count = (1);

      int top = cursorPos - 1;
      while (top > 0 && (count - 1) < half) {
        if ((currentMenu[top] & 0x00020000) == 0) count++;
        top--;
      }
      top++;

      int bot = cursorPos + 1;
      while (bot <= currentMenu.length - 3 && (count) < windowRowCount) {
        if ((currentMenu[bot] & 0x00020000) == 0) count++;
        bot++;
      }

      while ((count) < windowRowCount && top > (1)) {
        if ((currentMenu[top - 1] & 0x00020000) == 0) count++;
        top--;
      }

      // drawPhase is set only when the window actually moves.
      if (top != firstLine) {
        firstLine = top;
        drawPhase = 1;
      }
    } else {
      firstLine = (1);
    }
  }

  private static void updateMenuInput() {
    // A selection runs 3 ticks after the key press so its feedback sound can start first. All
    // input is ignored until then.
    if (delayTicks > 0) {
      delayTicks--;
      if (delayTicks == 0) {
        processCommand(currentMenu[cursorPos]);
      }
      return;
    }

    // A pending confirmation on quickPlayMenu reopens that menu at item 1 and takes over this tick's
    // input.
    if (confirmPending && currentMenu == quickPlayMenu) {
      fadeLevel = 255;
      drawPhase = -1;
      redrawFlag = -1;
      openMenu(quickPlayMenu, (1));
      dragOffset = 0;
      return;
    }

    if (itemCount > 0) {
      int old = cursorPos;
      if ((keyState & (0x00000400 | 0x00000004)) != 0) {
        do {
          cursorPos--;
          if (cursorPos <= 0) cursorPos = currentMenu.length - 3;
        } while ((currentMenu[cursorPos] & 0x000A0000) != 0);
        scrollArrowAnim = 2;
        scrollArrowFrame = 0;
        computeScroll();
      } else if ((keyState & (0x00000800 | 0x00000100)) != 0) {
        do {
          cursorPos++;
          if (cursorPos > currentMenu.length - 3) cursorPos = (1);
        } while ((currentMenu[cursorPos] & 0x000A0000) != 0);
        scrollArrowAnim = 3;
        scrollArrowFrame = 0;
        computeScroll();
      }
      if (old != cursorPos) {
        refreshSelection();
      }
    }

    // On moreGamesPromptMenu any key runs the current item. The soft keys are not used there.
    if (currentMenu != moreGamesPromptMenu) {
      if ((keyState & 0x00008000) != 0) {
        if (rightSoftKeyCommand != 65) {
          processCommand(rightSoftKeyCommand);
        }
      } else if ((keyState & 0x00010000) != 0) {
        if (leftSoftKeyCommand != 65) {
          processCommand(leftSoftKeyCommand);
        }
      } else if ((keyState & (0x00004000 | 0x00000020)) != 0
          && (currentMenu[cursorPos] & 0x00010000) == 0 && itemCount > 0) {
        playFeedback(currentMenu[cursorPos] & 0xFFFF);
        delayTicks = 3;
      }
    } else {
      if (keyState != 0) processCommand(currentMenu[cursorPos]);
    }
  }

  private static void playFeedback(int commandId) {
    // Toggle, pause and resume commands play nothing here. Every other command plays sound 5 only
    // while musicOn is false.
    if (commandId != 59 && commandId != 18 + 5 && commandId != 18 + 36 && commandId != 18 + 37) {
      if (!musicOn) playSound(5);
      return;
    }
  }

  private static void processCommand(int cmd) {
    // Commands flagged 0x10000 are ignored. Otherwise the low 16 bits are the command id.
    if ((cmd & 0x00010000) != 0) return;
    int id = cmd & 0xFFFF;

    switch (id) {
      case 0:
      case 62:
        closeScreen();
        setMenu(mainMenuConfirmMenu);
        inputLocked = true;
        cursorPos = (2);
        return;

      case 1:
        inAdventure = true;
        pushState();
        stopSound();
        drawPhase = -1;
        redrawFlag = -1;
        if (!tutorialShown && hintMode != (0)) {
          showHowToPlay();
          return;
        }
        openWorldMap();
        return;

      case 2:
        isAdventureLevel = false;
        setState(2);
        setMenu(quickPlayMenu);
        return;

      case 4:
        setMenu(extrasMenu);
        return;

      case 5:
        setMenu(optionsMenu);
        return;

      case 6:
        enterInfoPages(3, 0, 6);
        return;

      case 7:
        ErrorLog.flush();
        setMenu(exitConfirmMenu);
        cursorPos = (2);
        return;

      case 8:
        inAdventure = false;
        pushState();
        activeSlot = (0);
        currentWorld = (slotWorlds[activeSlot]);
        startLevelLoad();
        return;

      case 9:
        inAdventure = false;
        pushState();
        activeSlot = (1);
        currentWorld = (slotWorlds[activeSlot]);
        startLevelLoad();
        return;

      case 10:
        inAdventure = false;
        pushState();
        activeSlot = (2);
        currentWorld = ((slotWorlds[activeSlot]));
        startLevelLoad();
        return;

      case 11:
        inAdventure = false;
        pushState();
        activeSlot = (3);
        currentWorld = ((slotWorlds[activeSlot]));
        startLevelLoad();
        return;

      case 12:
        inAdventure = false;
        pushState();
        activeSlot = (4);
        currentWorld = ((slotWorlds[activeSlot]));
        startLevelLoad();
        return;

      case 13:
        inAdventure = false;
        pushState();
        activeSlot = (5);
        currentWorld = ((slotWorlds[activeSlot]));
        isAdventureLevel = false;
        startLevelLoad();
        return;

      case 14:
        pushState();
        activeSlot = (6);
        currentWorld = ((slotWorlds[activeSlot]));
        startLevelLoad();
        return;

      case 15:
        inAdventure = false;
        pushState();
        activeSlot = (7);
        currentWorld = ((slotWorlds[activeSlot]));
        startLevelLoad();
        return;

      case 16:
        enterInfoPages(1, 3, 16);
        return;

      case 17:
        enterInfoPages(6, 15, 122);
        return;

      case 18:
        enterInfoPages(2, 8, 18);
        return;

      case 20:
        enterInfoPages(4, 6, 20);
        return;

      case 18 + 4:
        setMenu(resetConfirmMenu);
        cursorPos = (2);
        return;

      case 18 + 5:
        soundOn = !soundOn;
        if (soundOn) {
          playSound(5);
        } else stopSound();
        stateTicks = 0;
        return;

      case 18 + 7:
        vibrationOn = !vibrationOn;
        if (vibrationOn) playSound(-1);
        stateTicks = 0;
        return;

      case 18 + 9:
        // This cycles 0, 1, 2, 0, matching the three labels in getLabel.
        hintMode = (hintMode + 1) % 3;
        stateTicks = 0;
        return;

      case 18 + 12:
        if (musicOn) {
          pushState();
          infoPageIndex = (0);
          redrawFlag = -1;
          drawPhase = -1;
          infoPageType = (5);
          setState(19);
          infoPageCount = (infoPageEntries.length / 2);
          return;
        }
        enterInfoPages(0, infoPageEntries.length / 2, 30);
        return;

      case 18 + 13:
        setMenu(aboutMenu);
        return;

      case 18 + 14:
        resetInput(0);
        popState();
        redrawFlag = -1;
        drawPhase = -1;
        // This resets all 49 cells of the 7x7 board to state 2.
        for (int i = (0); i < 7 * 7; i++) {
          cellStates[i] = (2);
        }
        return;

      case 18 + 15:
        setMenu(restartConfirmMenu);
        cursorPos = (2);
        return;

      case 18 + 16:
        setMenu(quitLevelConfirmMenu);
        cursorPos = (2);
        return;

      case 18 + 18:
        {
          // Slot 7 adds its round score to the total and updates the best score before saving.
          if (activeSlot == (7)) {
            totalScore += (roundScore);
            if (roundScore > bestScore) bestScore = (roundScore);
            syncRecordStore(true);
          }
          exitRequested = true;
        }
        return;

      case 18 + 19:
      case 18 + 40:
          {
            if (currentMenu == optionsMenu) syncRecordStore(true);
            if (gameMode == 15 || gameMode == 21) stopSound();
            resetInput((2));
            popState();
            if (gameMode == 15 || gameMode == 21) stopSound();
          }
        redrawFlag = -1;
          drawPhase = -1;
          for (int i = (0); i < 7 * 7; i++) {
            cellStates[i] = (2);
          }
        if (currentMenu == mainMenu) {
            stateTicks = -1;
            return;
          }
          break;

      case 18 + 21:
        {
          resetProgress();
          syncRecordStore(true);
          // The cursor is read from cursorStack at the current level before popState runs, then
          // restored at the level below.
          int savedCursor = cursorStack[stackTop];
          popState();
          cursorPos = savedCursor;
          redrawFlag = -1;
          resetInput(0);
        }
        return;

      case 18 + 22:
        popState();
        redrawFlag = -1;
        resetInput(0);
        return;

      case 18 + 24:
      case 18 + 34:
        {
          inputLocked = true;
          applyDefaultPalette();
          if (currentMenu == moreGamesPromptMenu) {
            smallFont.setPalette(0);
            fadingOut = false;

            if (DialogPanel.confirmed) {
              // finishing is set only for the duration of the pops and the state change.
              finishing = true;
              clearSprites();
              while (stackTop >= 1) popState();
              if (worldSprites != null) worldSprites[2] = null;
              setState(10);
              finishing = false;
              stopSound();
              moreGamesOpened = true;
              syncRecordStore(true);

              String msg = getString(469);
              DialogPanel.showText(msg, 0);
              return;
            }
            break;
          }
          if (activeSlot == (7)) {
            totalScore += (roundScore);
            if (roundScore > bestScore) bestScore = (roundScore);
          }
          if (currentMenu == mainMenuConfirmMenu) {
            for (int i = (0); i < 2; i++) {
              // The first two animators are run to the end before the record store is saved.
              while (!animators[i].isFinished()) {
                animators[i].update();
              }
            }
          }
          syncRecordStore(true);
          clearSprites();
          while (stackTop >= 0) popState();
        }
        break;

      case 18 + 25:
        if (currentMenu == moreGamesPromptMenu) {
          fadingOut = false;
          syncRecordStore(true);
          clearSprites();
          while (stackTop >= 1) popState();
        }
        // fall through
      case 18 + 31:
        // Command 43 falls through to here after its prompt-menu cleanup.
        popState();
        redrawFlag = -1;
        resetInput(0);
        return;

      case 18 + 27:
        {
          applyDefaultPalette();
          if (activeSlot == (7)) {
            totalScore += (roundScore);
            if (roundScore > bestScore) bestScore = (roundScore);
          }
          syncRecordStore(true);
          clearSprites();
          while (stackTop >= 1) popState();
        }
        break;

      case 18 + 28:
        clearSprites();
        popState();
        return;

      case 18 + 30:
        {
          // This pops two levels after handling the stage.
          restartLevel();
          popState();
          popState();
        }
        return;

      case 18 + 33:
        {
          syncRecordStore(true);
          finishing = true;
          popState();
          finishing = false;

          roundScore = 0;
          resetTypeCounts();
          setState(4);
          redrawFlag = -1;
          drawPhase = -1;
          restartLevel();

          if (activeSlot == (0)) {
            smoothPositions((2));
            return;
          }
        }
        break;

      case 18 + 36:
        {
          soundOn = true;
          drawMenuSelection(screenGraphics, false, currentFont);
          setState(1);
        }
        return;

      case 18 + 37:
        {
          soundOn = false;
          drawMenuSelection(screenGraphics, false, currentFont);
          setState(1);
        }
        break;

      case 18 + 41:
        if (itemCount > 0) {
          playFeedback(currentMenu[cursorPos] & 0xFFFF);
          delayTicks = 3;
          return;
        }
        break;

      case 18 + 48:
        {
          pushState();
          if (worldSprites != null) worldSprites[2] = null;
          setState(10);
          stopSound();
          moreGamesOpened = true;
          syncRecordStore(true);

          String msg = getString(469);
          DialogPanel.showText(msg, 0);
        }
        return;

      default:
        break;
    }
  }

  private static void drawCaption(Graphics g, Sprite font, String s, int colorIndex) {
    // The caption blinks: it is shown on 2 frames out of every 4.
    if (frameCounter % 4 < 2) {
      int offset = -8;
      if (getState() == 4 && (gameState == 45 || gameState == 46)) {
        offset = 11;

      } else if (getState() == 2 && currentMenu == moreGamesPromptMenu) {
        offset = 20;
      }
      // Game state 8 overrides the layout-based offsets.
      if (gameState == 8) offset = -7;

      short[] w = font.wrapText(s, 230);
      int oldIdx = 0;
      // A colorIndex of -1 keeps the font's current colour. Any other value is applied only for this draw
      // and then restored.
      if (colorIndex > -1) {
        oldIdx = font.palette;
        font.setPalette(colorIndex);
      }
      font.drawWrappedText(g, s, w, 120, panelTopBorderY + panelHeight + 34 - 17 - offset, 0, -1, 33);
      if (colorIndex > -1) {
        font.setPalette(oldIdx);
      }
    }
  }

  private static int drawDialog(Graphics g, int centerY, int maxHeight, Sprite titleFont, String title, Sprite textFont, String text, int wrapWidth, int spacing, Sprite iconSprite, int iconFrame, boolean fitAllFrames, int margin, int pageIndex, int pageCount) {
    return drawDialogCounted(g, centerY, maxHeight, titleFont, title, textFont, text, wrapWidth, spacing, iconSprite, iconFrame, fitAllFrames, 0, margin, pageIndex, pageCount);
  }

  private static int drawDialogCounted(Graphics g, int centerY, int maxHeight, Sprite titleFont, String title, Sprite textFont, String text, int wrapWidth, int spacing, Sprite iconSprite, int iconFrame, boolean fitAllFrames, int extraHeight, int margin, int pageIndex, int pageCount) {
    return layoutDialog(centerY, maxHeight, titleFont, title, textFont, text, wrapWidth, spacing, iconSprite, iconFrame, fitAllFrames, extraHeight, margin, (pageIndex != -1), pageIndex, pageCount, (pageIndex != -1));
  }

  private static int layoutDialog(int centerY, int maxHeight, Sprite titleFont, String title, Sprite textFont, String text, int wrapWidth, int spacing, Sprite iconSprite, int iconFrame, boolean fitAllFrames, int extraHeight, int margin, boolean letterboxing, int pageIndex, int pageCount, boolean fullWidthCurtains) {
    int topHeight = (0);
    if (iconFrame != -1) {
      int b[] = new int[(4)];
      iconSprite.getFrameBounds(b, iconFrame, (0), (0), (0), (0), (0));
      // Bounds are 8.8 fixed point, so the height is shifted right by 8. For example, b[1]=-2560
      // and b[3]=5120 give 30 pixels.
      topHeight = (b[3] - b[1]) >> 8;

    } else if (fitAllFrames) {
      topHeight = (0);
      int b[] = new int[(4)];
      // With no single frame given, the tallest frame sets the icon band, so the height does not
      // change from frame to frame.
      for (int f = (0); f < iconSprite.frameCount; f++) {
        iconSprite.getFrameBounds(b, f, (0), (0), (0), (0), (0));
        if ((b[3] - b[1]) >> 8 > topHeight) {
          topHeight = (b[3] - b[1]) >> 8;
        }
      }

    }

    // The spacing is left on textFont after the call.
    if (spacing != -1) textFont.lineSpacing = (spacing);
    textFont.wrapText(text, wrapWidth);
    // Sprite.lineBreaks[0] holds the line count. For example, 3 lines at lineHeight 12 with spacing 2
    // give 36+4=40.
    int bottomHeight = Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * textFont.lineSpacing;

    // There is one margin per band: title and text, plus the icon when one is shown.
    int bands = 2;
    if (iconFrame != -1 || fitAllFrames) bands++;

    int height;
    if ((height = margin * bands + topHeight + extraHeight + bottomHeight) > maxHeight) height = maxHeight;
    // The 130 minimum is applied after the maxHeight cap, so it wins when maxHeight is below 130.
    if (height < 130) height = 130;

    int oldColor = titleFont.palette;
    // smallFont is shared, so its colour index is switched and restored around each use.
    if (titleFont.equals(smallFont)) titleFont.setPalette(1);
    drawPanelWithFlags(screenGraphics, centerY - (height >> 1), height, title != null, titleFont, title, letterboxing, fullWidthCurtains);
    titleFont.setPalette(oldColor);

    if (iconFrame != -1) {
      iconSprite.drawFrame(screenGraphics, iconFrame, 120, (height - margin - bottomHeight >> 1) + centerY - (height >> 1) - (topHeight >> 1), 0, 0, 0);
    }

    // Sprite.lineBreaks is static and drawing the title panel may rewrap it, so the text is
    // wrapped again before drawing.
    textFont.wrapText(text, wrapWidth);
    textFont.drawWrappedText(screenGraphics, text, Sprite.lineBreaks, 120, centerY + (height >> 1) - margin, 0, -1, 33);

    // A page counter is shown only when a page index is given and there is more than one page.
    if (pageIndex != -1 && pageCount > (1)) {
      int oldColor2 = titleFont.palette;
      if (titleFont.equals(smallFont)) titleFont.setPalette(1);

      titleFont.drawString(screenGraphics, new StringBuffer().append(pageIndex).append(" / ").append(pageCount).toString(), 120, centerY + (height >> 1) + 34 - 14, 3);
      titleFont.setPalette(oldColor2);

      sprites[11].drawFrame(screenGraphics, 4, 120, centerY + (height >> 1) + 34 - 14, 0, 0, 0);

    }
    return height;
  }

  private static void drawCenteredCaption(Graphics g, int x, int width, Sprite font, String s) {
    drawPanel(g, x, width, true, font, s, false);
  }

  private static void drawTitledItem(Graphics g, int x, int wrapWidth, int bg, Sprite font, String s, String itemText, int iconId, int spacing) {
    if (spacing != -1) font.lineSpacing = (spacing);

    // An icon takes 39 pixels from the wrap width and moves the text anchor from 120 to 139.
    if (iconId != -1) wrapWidth -= 39;

    font.measureString(itemText);

    short[] w;
    // The panel height is the text height plus 22 pixels of padding. It is centred on x by
    // subtracting half of it.
    int bw = (w = font.wrapText(itemText, wrapWidth))[0] * Sprite.lineHeight + (w[0] - 1) * font.lineSpacing + 22;
    drawCenteredCaption(g, x - (0 + bw >> 1), 0 + bw, font, s);

    int textAnchorX = 120;
    if (iconId != -1) textAnchorX = 139;

    short[] w1 = font.wrapText(itemText, wrapWidth);
    font.setPalette(0);
    font.drawWrappedText(g, itemText, w1, textAnchorX, panelTopBorderY + 11 + 3, 0, -1, 17);

    if (iconId != -1) {
      drawTile(g, iconId, (textAnchorX - (wrapWidth >> 1) - 5 >> 1) + 5, panelTopBorderY + (panelHeight >> 1), false);
    }
  }

  private static void drawPlainPanel(Graphics g, int areaTop, int areaHeight) {
    drawPanel(g, areaTop, areaHeight, false, null, null, false);
  }

  private static void drawPanel(Graphics g, int areaTop, int areaHeight, boolean showTitle, Sprite font, String s, boolean letterboxing) {
    drawPanelWithFlags(g, areaTop, areaHeight, showTitle, font, s, letterboxing, false);
  }

  private static void drawPanelWithFlags(Graphics g, int areaTop, int areaHeight, boolean showTitle, Sprite font, String s, boolean letterboxing, boolean fullWidthCurtains) {
    drawMenu(g, areaTop, areaHeight, showTitle, font, s, letterboxing, fullWidthCurtains);
  }


    public static boolean forceBackground;
    public static SpriteInstance[] introAnimations;
    public static SpriteInstance dialog;
    public static int animTicks;
    public static int spriteLoadIndex;
    public static int loadSubStep;
    public static boolean pendingInput;
    public static boolean pendingReset;
    public static int panelTop;
    public static int panelBottomBorderY;
    public static int cellValueCount;
    public static byte[] rawBytes;
    public static int[] cellTargetScores;
    public static int[] cellTimeLimits;
    public static SpriteInstance[] barSparkles;
    public static byte[] howToPlayFrames;
    public static int dialogMode;
    public static Sprite menuSprite;
    public static Sprite cursorFont;
    public static Sprite smallFontBg;
    public static Sprite tileEffectSprite;
    public static Sprite loadingSprite;
    public static Sprite[] loadSprites;
    public static Sprite backgroundLayer;
    public static Sprite cursorSprite;

    // Draws a framed menu panel, optionally with a wrapped title.
    private static void drawMenu(Graphics canvasGraphics, int areaTop, int areaHeight, boolean showTitle,
                                 Sprite font, String title, boolean isSecond, boolean skipFrame) {
        // areaTop serves as the panel's top y and areaHeight as its height; both are saved before the
        // frame insets below change them, because the frameless branch draws at the unadjusted
        // positions.
        panelHeight = areaHeight;
        panelTop = areaTop;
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
            if (currentMenu == mainMenuConfirmMenu || currentMenu == quitLevelConfirmMenu || currentMenu == resetConfirmMenu
                    || currentMenu == exitConfirmMenu || currentMenu == moreGamesPromptMenu || currentMenu == optionsMenu
                    || currentMenu == restartConfirmMenu || getState() == 5 && currentMenu == menuPause
                    || getState() == 2) {
                // Narrow panels are 166 wide at x 37, centred on the 240-pixel screen (37 + 166 +
                // 37). The frame ids below switch to the narrow variants when panelW is 166.
                panelW = 166;
                panelX = 37;
            }
            if (getState() == 2 && currentMenu == mainMenu || getState() == 5 && currentMenu == menuPause
                    || getState() == 22) {
                leftFrame = 18;
                rightFrame = 19;
            } else {
                leftFrame = 16;
                rightFrame = 17;
            }
            if (!showTitle) {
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
                if (getState() == 2 && currentMenu == mainMenu || getState() == 5 && currentMenu == menuPause
                        || getState() == 22) {
                    if (getState() == 22 && dialogMode != 5) {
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
                    areaHeight += 16;
                    areaTop -= 16;
                    titleOffset = -8;
                }
            } else {
                areaHeight += 4;
                areaTop -= 4;
            }
        } else {
            areaHeight += 27;
            areaTop -= 27;
        }
        if (bottomFrame == 10) {
            areaHeight += 34;
        } else if (bottomFrame != 11 && bottomFrame != 48) {
            if (bottomFrame != 13 && bottomFrame != 39 && bottomFrame != 40 && bottomFrame != 44) {
                if (bottomFrame == 15) {
                    areaHeight += 16;
                }
            } else {
                areaHeight += 4;
            }
        } else {
            areaHeight += 6;
        }
        // With areaTop 100, areaHeight 60, top frame 12 and bottom frame 11, areaHeight grows to 70 and
        // areaTop drops to 96, so this fill still covers y 100 to 159, the requested area, while
        // the frames sit in the added insets.
        fillColorRect(screenGraphics, panelX, areaTop + topInset, panelW, areaHeight - topInset - bottomInset);
        if (!skipFrame) {
            // The clip keeps the tiled side strips inside the filled area. It is reset to the full
            // 240x260 screen afterwards.
            canvasGraphics.setClip(panelX, areaTop + topInset, panelW, areaHeight - topInset - bottomInset);
            if (panelW == 166) {
                // Side strips are tiled every 10 pixels between the top and bottom insets.
                for (int lineY = areaTop + topInset; lineY < areaTop + areaHeight - bottomInset; lineY += 10) {
                    sprites[6].drawFrame(canvasGraphics, leftFrame, 152, lineY, 0, 0, 0);
                    sprites[6].drawFrame(canvasGraphics, rightFrame, 88, lineY, 0, 0, 0);
                }
            } else {
                for (int lineY = areaTop + topInset; lineY < areaTop + areaHeight - bottomInset; lineY += 10) {
                    sprites[6].drawFrame(canvasGraphics, leftFrame, 120, lineY, 0, 0, 0);
                    sprites[6].drawFrame(canvasGraphics, rightFrame, 120, lineY, 0, 0, 0);
                }
            }
            canvasGraphics.setClip(0, 0, 240, 260);
        } else if (getState() != 4 || gameState != 45 && gameState != 46) {
            sprites[6].drawFrame(canvasGraphics, 3, 120, 130, 0, 0, 0);
            sprites[7].drawFrame(canvasGraphics, 3, 120, 130, 0, 0, 0);
            // Uses the saved panelTop and panelHeight to mark the first and last rows of the
            // requested area.
            cursorSprite.drawFrame(canvasGraphics, 0, 120, panelTop, 0, 0, 0);
            cursorSprite.drawFrame(canvasGraphics, 0, 120, panelTop + panelHeight - 1, 0, 0, 0);
        }
        if (topFrame != -1) {
            // panelTopBorderY and panelBottomBorderY keep their previous values when that frame is
            // absent.
            panelTopBorderY = areaTop;
            sprites[6].drawFrame(canvasGraphics, topFrame, 120, panelTopBorderY, 0, 0, 0);
        }
        if (bottomFrame != -1) {
            panelBottomBorderY = areaTop + areaHeight - bottomInset - 1;
            sprites[6].drawFrame(canvasGraphics, bottomFrame, 120, panelBottomBorderY, 0, 0, 0);
        }
        if (showTitle) {
            short[] wordWrap = font.wrapText(title, panelW);
            // smallFont switches to frame 1 only for the title, and its previous frame index is
            // restored afterwards.
            int oldPalette = font.palette;
            if (font.equals(smallFont)) {
                font.setPalette(1);
            }
            if (!skipFrame) {
                font.drawWrappedText(canvasGraphics, title, wordWrap, 120, areaTop + 17, 0, -1, 17);
            } else {
                // titleOffset is -8 for frame 14, which places the title 8 pixels below panelTop.
                font.drawWrappedText(canvasGraphics, title, wordWrap, 120, panelTop - titleOffset, 0, -1, 33);
            }
            font.setPalette(oldPalette);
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
            sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            return;
        }
        if (getState() != 4 && getState() != 5) {
            if (getState() == 2 && (currentMenu == mainMenu || currentMenu == soundPromptMenu)) {
                // forceBackground is one-shot: it forces sprite 0 to repaint even when drawPhase
                // is 1, and it is cleared on use.
                if (drawPhase != 1 || forceBackground) {
                    forceBackground = false;
                    sprites[0].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                    return;
                }
            } else {
                sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            }
        } else {
            sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            // During play, game states 8, 36 and 21 skip drawScene and keep only the backdrop.
            if (getState() == 4 && gameState != 8 && gameState != 36 && gameState != 21) {
                drawLayoutFrame();
                return;
            }
        }
    }

    private static void resetView() {
        updateResultScreen();
    }

    private static void refreshView() {
        updateResultScreen();
    }

    private static void paintMenuScreen(Graphics canvasGraphics) {
        // -1 is treated as 0, so the first frame renders the menu into the buffer.
        if (stateTicks == -1) {
            stateTicks = 0;
        }
        // Menu items are rendered into the offscreen buffer only on request or on the first frame.
        // drawPhase is then cleared so later frames just copy the buffer.
        if (drawPhase != 0 || stateTicks == 0) {
            drawMenuItems(screenGraphics, currentMenu == mainMenu ? false : false, currentFont);
            refreshSelection();
            drawPhase = 0;
        }
        canvasGraphics.drawImage(background, 0, 0, 20);
        // The about menu shows a caption instead of the item list.
        if (currentMenu != moreGamesPromptMenu) {
            drawMenuSelection(canvasGraphics, currentMenu == mainMenu ? false : false, currentFont);
            return;
        }
        drawCaption(canvasGraphics, smallFont, getString(462), 1);
    }

    private static void applyDefaultPalette() {
        applyWorldPalette(5);
    }

    private static void applyWorldPalette(int paletteIndex) {
        // The null check covers calls made before sprites[34] is loaded. sprites[7] has no such
        // check, so it must be loaded before any call.
        if (sprites[34] != null && sprites[34].palette != paletteIndex) {
            sprites[34].freePalette(sprites[34].palette);
            sprites[34].cachePalette(paletteIndex, 0, -1, -1);
            sprites[34].setPalette(paletteIndex);
        }
        sprites[1].setPalette(paletteIndex);
        if (sprites[7].palette != paletteIndex) {
            sprites[7].freePalette(sprites[7].palette);
            sprites[7].cachePalette(paletteIndex, 0, -1, -1);
            sprites[7].setPalette(paletteIndex);
        }
        // paletteIndex must be a valid index into barColors.
        fillLineBuffer(barColors[paletteIndex]);
    }

    // Startup loading, one step per call, driven by stateTicks.
    private static void runLoadStep() {
        // From step 6 on, every call advances loadingStep, including repeated calls while step 22
        // waits. Step 5 resets it to 0, so it reaches 17 on the first pass through step 22, which
        // fills the bar drawn with max 17.
        if (stateTicks > 5) {
            loadingStep++;
        }
        switch (stateTicks) {
            case 0:
                initWorld();
                initLineBuffer();
                loadSprites = new Sprite[2];
                introAnimations = new SpriteInstance[2];
                openResource("/d14", true);
                return;
            case 1:
                loadSprites[0] = new Sprite();
                loadSprites[0].load(readResource(0, false), 0);
                loadSprites[0].cachePalette(0, 0, -1, -1);
                loadSprites[0].finishCaching();
                return;
            case 2:
                introAnimations[0] = new SpriteInstance(loadSprites[0], 120, 130, null);
                introAnimations[0].setAnimation(0);
                closeResource();
                openResource("/d12", true);
                loadingSprite = new Sprite();
                loadingSprite.load(readResource(3, false), 0);
                for (int frame = 0; frame < loadingSprite.paletteCount; frame++) {
                    loadingSprite.cachePalette(frame, 0, -1, -1);
                }
                loadingSprite.finishCaching();
                loadingAnimation = new SpriteInstance(loadingSprite, 120, 130, null);
                loadingAnimation.setAnimation(1);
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
                // Stepping stateTicks back holds the sequence on this step until the intro
                // animation in introAnimations[0] has finished.
                if (!introAnimations[0].isFinished()) {
                    stateTicks--;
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
                menuSprite.setPalette(0);
                return;
            case 8:
                smallFont = new Sprite();
                smallFont.load(readResource(1, false), 0);
                smallFont.setPalette(0);
                return;
            case 9:
                currentFont = smallFont;
                return;
            case 10:
                cursorFont = new Sprite();
                cursorFont.load(readResource(3, false), 0);
                cursorFont.setPalette(0);
                smallFontBg = new Sprite();
                smallFontBg.load(readResource(4, false), 0);
                smallFontBg.setPalette(0);
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                return;
            case 14:
                menuSprite.charMap = readResource(5, false);
                smallFont.charMap = menuSprite.charMap;
                currentFont.charMap = menuSprite.charMap;
                cursorFont.charMap = menuSprite.charMap;
                smallFontBg.charMap = menuSprite.charMap;
                return;
            case 15: {
                howToPlayFrames = readResource(6, false);
                rawBytes = readResource(7, false);
                // Each entry is a 4-byte int, so 40 bytes give 10 coordinates. Resource 7 must be
                // a multiple of 4 bytes and resource 8 no longer than it, because both arrays are
                // sized from cellValueCount.
                cellValueCount = rawBytes.length / 4;
                cellTargetScores = new int[cellValueCount];
                int indexA = 0;
                for (int offset = 0; offset < rawBytes.length; offset += 4) {
                    cellTargetScores[indexA++] = readIntLE(rawBytes, offset);
                }
                rawBytes = readResource(8, false);
                cellTimeLimits = new int[cellValueCount];
                int indexB = 0;
                for (int offset = 0; offset < rawBytes.length; offset += 4) {
                    cellTimeLimits[indexB++] = readIntLE(rawBytes, offset);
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
                sprites[12].cachePalette(0, 0, -1, -1);
                sprites[12].finishCaching();
                return;
            case 18:
                sprites[13] = new Sprite();
                sprites[13].load(readResource(13, false), 0);
                sprites[13].cachePalette(0, 0, -1, -1);
                sprites[13].cachePalette(1, 0, -1, -1);
                sprites[13].finishCaching();
                return;
            case 19:
                return;
            case 20:
                sprites[0] = new Sprite();
                sprites[0].load(readResource(0, false), 0);
                sprites[0].cachePalette(0, 0, -1, -1);
                sprites[0].finishCaching();
                sprites[1] = new Sprite();
                sprites[1].load(readResource(1, false), 0);
                return;
            case 21:
                sprites[6] = new Sprite();
                sprites[6].load(readResource(6, false), 0);
                if (prebuildFrames[6]) {
                    sprites[6].cachePalette(0, 0, -1, -1);
                    sprites[6].finishCaching();
                }
                sprites[7] = new Sprite();
                sprites[7].load(readResource(7, false), 0);
                // sprites[34] is still null here, so applyWorldPalette skips it; step 3 of runLoadSubStep
                // brings it in line with sprites[1] once it is loaded.
                applyDefaultPalette();
                sprites[9] = new Sprite();
                sprites[9].load(readResource(9, false), 0);
                sprites[9].cachePalette(0, 0, -1, -1);
                sprites[9].finishCaching();
                sprites[2] = new Sprite();
                sprites[2].load(readResource(2, false), 0);
                if (prebuildFrames[2]) {
                    sprites[2].cachePalette(0, 0, -1, -1);
                    sprites[2].finishCaching();
                }
                sprites[2].getFrameBounds(boundsBuffer, 0, 0, 0, 0, 0, 0);
                // Bounds are fixed point with 8 fractional bits, so a span of 0x2000 shifts down
                // to 32 pixels. The subtraction binds before the shift.
                tileWidth = (short) (boundsBuffer[2] - boundsBuffer[0] >> 8);
                tileHeight = (short) (boundsBuffer[3] - boundsBuffer[1] >> 8);
                // This second measure overwrites boundsBuffer with frame 1's bounds after the tile
                // size has been taken from frame 0.
                sprites[2].getFrameBounds(boundsBuffer, 1, 0, 0, 0, 0, 0);
                closeResource();
                return;
            case 22:
                if (introAnimations[0].isFinished()) {
                    // -1 hides the progress bar once loading hands over to the startup menu.
                    loadingStep = -1;
                    openResource("/s", true);
                    setChunk(0, readResource(0, false), readResource(1, false));
                    closeResource();
                    openMenu(soundPromptMenu, 2);
                    soundOn = false;
                    setState(2);
                    // Throws NumberFormatException if string 463 is not a plain integer.
                    language = Integer.parseInt(getString(463));
                    // Only index 0 of loadSprites is ever filled by this sequence, so index 1 is
                    // not destroyed.
                    for (int index = 0; index < 2; index++) {
                        if (index != 1) {
                            loadSprites[index].release();
                            loadSprites[index] = null;
                        }
                    }
                    loadSprites = null;
                    introAnimations = null;
                    loadingAnimation = null;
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
        if (!introAnimations[0].isFinished()) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 260);
            introAnimations[0].paint(screenGraphics);
            introAnimations[0].update();
        } else {
            drawProgressBar(screenGraphics, 230, loadingStep, 17);
        }
        canvasGraphics.drawImage(background, 0, 0, 20);
        if (!loadingAnimation.isFinished()) {
            loadingAnimation.paint(canvasGraphics);
            loadingAnimation.update();
        }
    }

    // Main asset loading, one step per call, driven by stateTicks.
    private static void runMainLoadStep() {
        loadingStep++;
        switch (stateTicks) {
            case 0:
                sprites[0].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                // Clears a strip behind the loading text over the title backdrop.
                fillColorRect(screenGraphics, 0, 248, 240, 13);
                smallFont.drawString(screenGraphics, getString(226), 120, 250, 17);
                return;
            case 1:
                syncRecordStore(true);
                // getAppProperty returns null when the key is absent from the descriptor and
                // manifest.
                appProperty = GloftDITW.getInstance().getAppProperty(appPropertyKey);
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
                            for (int frame = 0; frame < sprites[spriteLoadIndex].paletteCount; frame++) {
                                sprites[spriteLoadIndex].cachePalette(frame, 0, -1, -1);
                            }
                            sprites[spriteLoadIndex].finishCaching();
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
                    stateTicks--;
                    return;
                }
                closeResource();
                dialog = new SpriteInstance(sprites[3], 0, 0, null);
                openResource("/d3", true);
                return;
            case 3:
                if (spriteLoadIndex < 28) {
                    if (sprites[spriteLoadIndex] == null) {
                        sprites[spriteLoadIndex] = new Sprite();
                        // Slots 21 to 27 map to /d3 entries 0 to 6.
                        sprites[spriteLoadIndex].load(readResource(spriteLoadIndex - 21, false), 0);
                        if (prebuildFrames[spriteLoadIndex]) {
                            for (int frame = 0; frame < sprites[spriteLoadIndex].paletteCount; frame++) {
                                sprites[spriteLoadIndex].cachePalette(frame, 0, -1, -1);
                            }
                            sprites[spriteLoadIndex].finishCaching();
                        }
                    }
                    spriteLoadIndex++;
                    stateTicks--;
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
                            for (int frame = 0; frame < sprites[spriteLoadIndex].paletteCount; frame++) {
                                if (spriteLoadIndex == 28) {
                                    if (frame == 0) {
                                        sprites[spriteLoadIndex].cachePalette(frame, 0, -1, -1);
                                    }
                                } else {
                                    sprites[spriteLoadIndex].cachePalette(frame, 0, -1, -1);
                                }
                            }
                            sprites[spriteLoadIndex].finishCaching();
                        }
                    }
                    spriteLoadIndex++;
                    stateTicks--;
                    return;
                }
                closeResource();
                // Resets the sub-step state that step 5 consumes.
                loadSubStep = 0;
                pendingInput = false;
                pendingReset = false;
                return;
            case 5:
                // stateTicks-- holds runMainLoadStep on step 5 while the sub-steps advance. loadSubStep
                // passes 3 only after the sub-step that closes /d5; the stateTicks++ below then
                // releases the phase.
                runLoadSubStep();
                stateTicks--;
                if (loadSubStep > 3) {
                    // /d12 stays open through steps 6 to 9 and is closed in step 9.
                    openResource("/d12", true);
                    spriteLoadIndex = 0;
                    stateTicks++;
                    return;
                }
                break;
            case 6:
                if (tileEffectSprite == null) {
                    tileEffectSprite = new Sprite();
                    tileEffectSprite.load(readResource(0, false), 0);
                    for (int frame = 0; frame < tileEffectSprite.paletteCount; frame++) {
                        tileEffectSprite.cachePalette(frame, 0, -1, -1);
                    }
                    tileEffectSprite.finishCaching();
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
                    for (int frame = 0; frame < loadingSprite.paletteCount; frame++) {
                        loadingSprite.cachePalette(frame, 0, -1, -1);
                    }
                    loadingSprite.finishCaching();
                }
                closeResource();
                spriteLoadIndex = 0;
                return;
            case 10:
                animators = new SpriteInstance[2];
                for (int index = 0; index < 2; index++) {
                    if (index % 2 == 0) {
                        // The first animator starts at x 237 and the second at a random x. Both
                        // begin at y -20, above the visible area.
                        animators[index] = new SpriteInstance(sprites[14], 237, -20, null);
                    } else {
                        animators[index] = new SpriteInstance(sprites[14], randomInt(240), -20, null);
                    }
                    animators[index].setAnimation(0);
                }
                barSparkles = new SpriteInstance[1];
                for (int index = 0; index < 1; index++) {
                    barSparkles[index] = new SpriteInstance(sprites[15], 0, 0, null);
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
                SpriteInstance sprite2 = new SpriteInstance(sprites[12], 0, 0, null);
                int[] bounds = sprite2.getBounds();
                // The width of sprite 12's bounds, converted from fixed point.
                animTicks = SpriteInstance.fromFixed(bounds[2] - bounds[0]);
                // -2 hides the progress bar and makes paintMainLoading show the blinking prompt. The step
                // repeats until keyState becomes nonzero.
                loadingStep = -2;
                if (keyState == 0) {
                    stateTicks--;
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
    private static void drawProgressBar(Graphics canvasGraphics, int barTop, int value,
                                        int max) {
        // Callers set loadingStep to -1 or -2 to hide the bar.
        if (value < 0) {
            return;
        }
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(23, barTop - 1, 195, 6);
        canvasGraphics.setColor(16750615);
        canvasGraphics.drawRect(22, barTop - 2, 196, 7);
        int fillWidth;
        // The fill scales to 192 pixels, so value 8 of max 17 gives 90. Values past max are
        // clamped because callers keep counting after the bar is full. max must be positive.
        if ((fillWidth = 192 * value / max) > 192) {
            fillWidth = 192;
        }
        for (int index = 0; index < 4; index++) {
            canvasGraphics.setColor(lightColors[index]);
            canvasGraphics.drawLine(24, barTop + index, 24 + fillWidth, barTop + index);
        }
    }

    private static void paintMainLoading(Graphics canvasGraphics) {
        canvasGraphics.drawImage(background, 0, 0, 20);
        if (stateTicks >= 0) {
            drawProgressBar(canvasGraphics, 230, loadingStep, 63);
        }
        if (loadingStep == -2) {
            // Restarts sound 4 at most once every 20 frames while nothing is playing.
            if (!isSoundPlaying() && frameCounter % 20 == 0) {
                startSound(4, -1);
            }
            // The prompt shows for 5 frames out of every 10.
            if (frameCounter % 10 < 5) {
                cursorFont.setPalette(1);
                cursorFont.drawString(canvasGraphics, getString(71), 120, 225, 3);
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
                            for (int frame = 0; frame < sprites[spriteLoadIndex].paletteCount; frame++) {
                                sprites[spriteLoadIndex].cachePalette(frame, 0, -1, -1);
                            }
                            sprites[spriteLoadIndex].finishCaching();
                        }
                    }
                    spriteLoadIndex++;
                    // Stepping loadSubStep back repeats this step, one sprite per call, until slot
                    // 44 is loaded.
                    loadSubStep--;
                }
                break;
            case 3: {
                // sprites[34] was absent when applyWorldPalette first ran, so it is set to the frame index
                // already chosen for sprites[1].
                int currentIndex = sprites[1].palette;
                sprites[34].freePalette(sprites[34].palette);
                sprites[34].cachePalette(currentIndex, 0, -1, -1);
                sprites[34].setPalette(currentIndex);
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

	// map marker position of each stage
	public static final int[] worldMarkerX = {152, 145, 98, 115, 138, 81, 118, 125};
	public static final int[] worldMarkerY = {171, 93, 97, 176, 100, 94, 123, 95};
	public static int stageLoadProgress;
	public static Sprite mapSceneSprite;
	public static Sprite secondaryLayer;
	public static Sprite mapMarkerSprite;
	public static boolean isLoaded;
	public static int textIndex;
	public static byte medalFlags;
	public static int infoDialogHeight;
	public static int infoTextHeight;
	public static int cellsUnlocked;
	public static int cellIndex;
	public static int selectedWorld;
	public static int stageFirstCell;
	public static int stageEndCell;
	public static boolean isSceneScrolling;
	public static int scrollFromScene;
	public static int scrollToScene;
	public static int mapMoveDir;
	public static int markerX;
	public static int markerY;
	public static int markerStepX;
	public static int markerStepY;
	public static int layerOffsetX;
	public static int layerStepX;
	public static byte starRating;
	public static int ratingBonus;
	public static int newWorld;
	public static int newCellGroup;
	public static int medalIndex;
	public static boolean returnToMap;
	public static int animX;
	public static int animY;
	public static int animGoalX;
	public static int animDeltaX;
	public static int animDeltaY;
	public static boolean gameCompleted;
	public static int unlockedItems;
	public static int stageCellIndex;
	public static int moveTotal;
	public static boolean goalReached;
	public static boolean cursorVisible;
	private static int loadTarget;

	// redraw flag codes
	private static final int CLEAN = 0;
	private static final int DIRTY = -1;
	private static final int SCENE_DIRTY = 32;

	private static void drawStatusBox(Graphics g, boolean measureOnly) {
		int strId = infoPageEntries[infoPageIndex * 2 + 1];
		int cur = 0;
		String body = "";
		switch (strId) {
		case 174:
			body = "\u0001\u0002" + getString(strId) + getColonSuffix() + "\u0001\u00ff\n" + getString(175);
			cur = -1;
			break;
		case 176:
			body = "\u0001\u0002" + getString(strId) + getColonSuffix() + "\u0001\u00ff\n" + getString(177);
			cur = -2;
			break;
		case 178:
			body = "\u0001\u0002" + getString(strId) + getColonSuffix() + "\u0001\u00ff\n" + getString(179) + "\n" + getString(180);
			cur = 4096;
			break;
		case 181:
			body = "\u0001\u0002" + getString(strId) + getColonSuffix() + "\u0001\u00ff\n" + getString(182) + "\n" + getString(183);
			cur = 3840;
			break;
		case 184:
			body = "\u0001\u0002" + getString(strId) + getColonSuffix() + "\u0001\u00ff\n" + getString(185) + "\n" + getString(186);
			cur = 128;
			break;
		case 187:
			body = "\u0001\u0002" + getString(strId) + getColonSuffix() + "\u0001\u00ff\n" + getString(188) + "\n" + getString(189);
			cur = 21;
			break;
		default:
			break;
		}
		if (measureOnly) {
			Sprite bg;
			if (cur == -1) {
				bg = sprites[35];
			} else if (cur == -2) {
				bg = sprites[37];
			} else {
				bg = sprites[39];
			}
			infoDialogHeight = drawDialog(screenGraphics, 130, 197, smallFont, getString(textIndex), smallFont, body,
					216, 1, bg, -1, true, 11, infoPageIndex + 1, infoPageCount);
			infoTextHeight = (Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * smallFont.lineSpacing);
		} else {
			if (cur == -1) {
				int y = 130 + (infoDialogHeight - 11 - infoTextHeight >> 1) - (infoDialogHeight >> 1);
				sprites[35].drawAnimationFrame(g, 0, frameCounter % 8, 120, y, 0, 0, 0);
			} else if (cur == -2) {
				int y = 130 + (infoDialogHeight - 11 - infoTextHeight >> 1) - (infoDialogHeight >> 1);
				sprites[37].drawAnimationFrame(g, 3, stateTicks % 16, 120, y, 0, 0, 0);
				sprites[38].drawAnimationFrame(g, 2, stateTicks % 16, 105, y - 14, 0, 0, 0);
			} else {
				int y = 130 + (infoDialogHeight - 11 - infoTextHeight >> 1) - (infoDialogHeight >> 1);
				drawTile(g, cur, 120, y, false);
				drawTileOverlay(g, cur, 120, y);
			}
		}
	}

	private static void drawModeInfo() {
		int strId = infoPageEntries[2 * infoPageIndex + 1];
		int descId = 0;
		switch (strId) {
		case 8:  descId = 194; break;
		case 9:  descId = 195; break;
		case 10: descId = 196; break;
		case 11: descId = 197; break;
		case 12: descId = 198; break;
		case 13: descId = 199; break;
		case 14: descId = 108; break;
		default: break;
		}
		Sprite bg = sprites[28];
		int levelIdx = strId - 8;
		String body = "\u0001\u0002" + getString(strId) + getColonSuffix() + "\u0001\u00ff\n" + getString(descId);
		infoDialogHeight = drawDialog(screenGraphics, 130, 197, smallFont, getString(textIndex), smallFont, body,
				216, 1, bg, levelIdx, levelIdx == -1, 11, infoPageIndex + 1, infoPageCount);
		infoTextHeight = (Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * smallFont.lineSpacing);
	}

	private static void beginStage() {
		stageFirstCell = selectedWorld * 8;
		stageEndCell = stageFirstCell + 8;
		// resume at the first uncleared cell; once the last cell is cleared, move past the current one
		if (cellCleared[stageEndCell - 1] == 0) {
			cellIndex = stageEndCell - 1;
			for (int i = stageFirstCell; i < stageEndCell; i++) {
				if (cellCleared[i] == 0) {
					cellIndex = i;
					break;
				}
			}
		} else {
			cellIndex++;
		}
		drawPhase = DIRTY;
		redrawFlag = DIRTY;
		activeSlot = 8;
		stageCellIndex = cellIndex % 8;
		stageStep = 0;
		resetStageBoard();
		setState(4);
		isAdventureLevel = true;
		initStageView();
	}

	private static void computeStarRating() {
		int tier = stageCellIndex / 2 + 1;
		int[] scoreSteps = {0, 500 * tier, 1500 * tier, 2500 * tier};
		starRating = 0;
		ratingBonus = 0;
		switch (activeSlot) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
		case 8:
			if (timeLeft < 15) {
				starRating = 0;
				return;
			}
			if (timeLeft < 35) {
				starRating = 1;
				return;
			}
			if (timeLeft < 50) {
				starRating = 2;
				return;
			}
			starRating = 3;
			return;
		case 4:
			if (moveTotal <= parMoves[stageCellIndex] + 2) {
				starRating = 3;
				return;
			}
			if (moveTotal <= parMoves[stageCellIndex] + 4) {
				starRating = 2;
				return;
			}
			if (moveTotal <= parMoves[stageCellIndex] + 6) {
				starRating = 1;
			}
			break;
		default:
			break;
		}
	}

	// records the result of the current cell; returns true once the stage is finished
	private static boolean fillCell() {
		boolean stageFinished = false;
		newWorld = -1;
		newCellGroup = -1;
		unlockedModeId = -1;
		medalIndex = -1;
		medalIndex = -1;
		if (loadTarget == 0) {
			if (starRating > cellStars[cellIndex]) {
				cellStars[cellIndex] = starRating;
			}
			if (goalReached && cellCleared[cellIndex] == 0) {
				cellCleared[cellIndex] = 1;
				int clearedCount = 0;
				for (int i = stageFirstCell; i < stageEndCell; i++) {
					if (i <= cellsUnlocked && cellCleared[i] == 1) {
						clearedCount++;
					}
				}
				// every fourth cleared cell unlocks the next four cells
				if (clearedCount % 4 == 0 && cellIndex != 63) {
					cellsUnlocked += 4;
					newCellGroup = cellsUnlocked / 4 - 1;
					if (groupUnlocked[newCellGroup] == 0) {
						groupUnlocked[newCellGroup] = 1;
					}
					switch (newCellGroup) {
					case 1:
						unlockedModeId = 14;
						unlockedItems |= 2;
						break;
					case 3:
						unlockedModeId = 8;
						unlockedItems |= 4;
						break;
					case 5:
						unlockedModeId = 9;
						unlockedItems |= 8;
						break;
					case 7:
						unlockedModeId = 10;
						unlockedItems |= 0x10;
						break;
					case 9:
						unlockedModeId = 11;
						unlockedItems |= 0x20;
						break;
					case 11:
						unlockedModeId = 12;
						unlockedItems |= 0x40;
						break;
					case 13:
						unlockedModeId = 13;
						unlockedItems |= 0x80;
						break;
					default:
						break;
					}
				}
				if (clearedCount == 8) {
					stageFinished = true;
					if (selectedWorld < 7) {
						newWorld = (cellsUnlocked - 1) / 8;
					} else {
						medalIndex = 7;
						gameCompleted = true;
					}
					switch (newCellGroup) {
					case 2:
						medalIndex = 0;
						break;
					case 4:
						medalIndex = 1;
						break;
					case 6:
						medalIndex = 2;
						break;
					case 8:
						medalIndex = 3;
						break;
					case 10:
						medalIndex = 4;
						break;
					case 12:
						medalIndex = 5;
						break;
					case 14:
						medalIndex = 6;
						break;
					default:
						break;
					}
				}
			} else if (goalReached && cellCleared[cellIndex] == 1 && cellIndex == stageEndCell - 1) {
				stageFinished = true;
				if (cellIndex != 63) {
					selectedWorld = currentWorld + 1;
					if (selectedWorld >= 8) {
						selectedWorld = 7;
					}
				}
			}
		}
		if (cellsUnlocked > 64) {
			cellsUnlocked = 64;
		}
		if (medalIndex != -1) {
			medalFlags |= 1 << medalIndex;
		}
		return stageFinished;
	}

	private static void showStageOutcome() {
		if (newCellGroup == -1 && unlockedModeId == -1 && medalIndex == -1 && newWorld == -1 && !gameCompleted) {
			goToStage(returnToMap);
			return;
		}
		drawPhase = DIRTY;
		redrawFlag = DIRTY;
		if (!gameCompleted) {
			if (currentWorld < 7) {
				setState(18);
				return;
			}
			goToStage(false);
			return;
		}
		enterTextView(4);
	}

	private static void drawMenuFrame() {
		drawBackdrop();
		sprites[6].drawFrame(screenGraphics, 3, 120, 130, 0, 0, 0);
		sprites[7].drawFrame(screenGraphics, 3, 120, 130, 0, 0, 0);
		drawStatusBar();
		if (isStageUnlocked(selectedWorld)) {
			drawSoftKeys(screenGraphics, 58, 59);
		} else {
			drawSoftKeys(screenGraphics, 58, 65);
		}
		smallFontBg.setPalette(1);
		smallFontBg.drawString(screenGraphics, getString(3), 120, 37, Graphics.TOP | Graphics.HCENTER);
		smallFontBg.setPalette(0);
	}

	private static void drawWorldName(Graphics g) {
		String levelStr = getString(150 + 2 * selectedWorld);
		smallFont.measureString(levelStr);
		smallFont.drawString(g, levelStr, 120, 55, Graphics.TOP | Graphics.HCENTER);

		levelStr = getString(150 + 2 * selectedWorld + 1);
		int oldPalette = smallFont.palette;
		smallFont.setPalette(1);
		if (!isStageUnlocked(selectedWorld)) {
			levelStr = getString(218);
			smallFont.setPalette(3);
		}
		smallFont.drawString(g, levelStr, 120, 221, Graphics.TOP | Graphics.HCENTER);
		smallFont.setPalette(oldPalette);
	}

	private static void drawStageScreen(Graphics g) {
		if (redrawFlag == DIRTY) {
			drawMenuFrame();
			redrawFlag = SCENE_DIRTY;
		}

		if (redrawFlag == SCENE_DIRTY) {
			redrawFlag = 0;
			mapSceneSprite.drawFrame(screenGraphics, mapScene, 119, 128, 0, 0, 0);
			drawStatusBar();
			if (isStageUnlocked(selectedWorld)) {
				drawSoftKeys(screenGraphics, 58, 59);
			} else {
				drawSoftKeys(screenGraphics, 58, 65);
			}
		}

		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

		mapMarkerSprite.drawFrame(g, 0, markerX, 130, 0, 0, 0);
		mapMarkerSprite.drawFrame(g, 1, 120, markerY, 0, 0, 0);

		mapMarkerSprite.drawFrame(g, 2, markerX, markerY, 0, 0, 0);

		if (markerX == worldMarkerX[selectedWorld] && markerY == worldMarkerY[selectedWorld]) {
			mapMarkerSprite.drawAnimationFrame(g, 0, frameCounter % 4, markerX, markerY, 0, 0, 0);

			if (isStageUnlocked(selectedWorld)) {
				mapMarkerSprite.drawFrame(g, 5 + selectedWorld, markerX, markerY, 0, 0, 0);
			} else {
				mapMarkerSprite.drawFrame(g, 13, markerX, markerY, 0, 0, 0);
			}
		}

		secondaryLayer.drawFrame(g, 0, 120 + layerOffsetX, 142, 0, 0, 0);

		if (isSceneScrolling) {
			if (mapMoveDir == 8256) {
				secondaryLayer.drawAnimationFrame(g, 3, frameCounter % 5, 120 + layerOffsetX, 142, 0, 0, 0);
			} else {
				secondaryLayer.drawAnimationFrame(g, 2, frameCounter % 5, 120 + layerOffsetX, 142, 0, 0, 0);
			}
		} else {
			if (markerX == worldMarkerX[selectedWorld] && markerY == worldMarkerY[selectedWorld]) {
				secondaryLayer.drawAnimationFrame(g, 1, frameCounter % 8, 120 + layerOffsetX, 142, 0, 0, 0);
			}
		}

		if (markerX == worldMarkerX[selectedWorld] && markerY == worldMarkerY[selectedWorld] && layerOffsetX == 0) {
			drawWorldName(g);
		}
	}

	private static void initWorld() {
		if (mapSceneSprite == null) {
			openResource("/world", false);

			mapSceneSprite = new Sprite();
			mapSceneSprite.load(readResource(0, false), 0);

			secondaryLayer = new Sprite();
			secondaryLayer.load(readResource(4, false), 0);
			secondaryLayer.cachePalette(0, 0, -1, -1);
			secondaryLayer.finishCaching();

			mapMarkerSprite = new Sprite();
			mapMarkerSprite.load(readResource(6, false), 0);
			mapMarkerSprite.cachePalette(0, 0, -1, -1);

			closeResource();

			mapSceneSprite.cachePalette(0, 0, -1, -1);
			mapSceneSprite.finishCaching();
		}
	}

	private static void loadWorld() {
		initWorld();
	}

	private static void releaseOverlay() {
		if (worldSprites != null && worldSprites[1] != null) {
			worldSprites[1].release();
			worldSprites[1] = null;
		}
		updatePanelAnimation();
	}

	private static void paintStageLoading(Graphics g, int barMax) {
		if (redrawFlag == DIRTY) {
			drawBackdrop();
			redrawFlag = 0;
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(0, 100, 240, 60);

			screenGraphics.setColor(34);
			screenGraphics.fillRect(0, 101, 240, 58);

			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(0, 102, 240, 56);

			screenGraphics.setColor(34);
			screenGraphics.fillRect(0, 103, 240, 54);

			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (stateTicks >= 0) {
			drawProgressBar(g, 130, stageLoadProgress, barMax);
		}
	}

	private static void openWorldMap() {
		if (showIntro) {
			enterTextView(3);
			return;
		}
		if (cellsUnlocked <= 0) {
			cellsUnlocked = 4;
			groupUnlocked[0] = 1;
		}
		selectedWorld = (cellsUnlocked - 1) / 8;
		currentWorld = selectedWorld;
		mapScene = stageScenes[currentWorld];
		applyDefaultPalette();

		isSceneScrolling = false;
		sceneScrollStep = 0;
		mapMoveDir = 0;
		markerX = worldMarkerX[currentWorld];
		markerY = worldMarkerY[currentWorld];
		markerStepX = 0;
		markerStepY = 0;
		layerOffsetX = 0;
		layerStepX = 0;
		clearSprites();
		cursorVisible = false;
		setState(15);
	}

	private static void updateWorldMap() {
		int moveSpeed = 20;
		if (markerX != worldMarkerX[selectedWorld] && !isSceneScrolling) {
			if (markerStepX > 0) {
				if (markerX < worldMarkerX[selectedWorld]) {
					if (markerX + markerStepX < worldMarkerX[selectedWorld]) {
						markerX += markerStepX;
					} else {
						markerX = worldMarkerX[selectedWorld];
					}
				}
			} else {
				if (markerX > worldMarkerX[selectedWorld]) {
					if (markerX + markerStepX > worldMarkerX[selectedWorld]) {
						markerX += markerStepX;
					} else {
						markerX = worldMarkerX[selectedWorld];
					}
				}
			}
		} else if (markerX == worldMarkerX[selectedWorld] && markerY != worldMarkerY[selectedWorld] && !isSceneScrolling) {
			if (markerStepY > 0) {
				if (markerY < worldMarkerY[selectedWorld]) {
					if (markerY + markerStepY < worldMarkerY[selectedWorld]) {
						markerY += markerStepY;
					} else {
						markerY = worldMarkerY[selectedWorld];
					}
				}
			} else {
				if (markerY > worldMarkerY[selectedWorld]) {
					if (markerY + markerStepY > worldMarkerY[selectedWorld]) {
						markerY += markerStepY;
					} else {
						markerY = worldMarkerY[selectedWorld];
					}
				}
			}
			if (markerY == worldMarkerY[selectedWorld]) {
				layerOffsetX = -layerOffsetX;
			}
		}
		if (isSceneScrolling) {
			if (layerStepX < 0 && layerOffsetX > -240) {
				layerOffsetX += layerStepX;
			}
			if (layerStepX > 0 && layerOffsetX < 240) {
				layerOffsetX += layerStepX;
			}
		} else if (layerOffsetX != 0 && markerX == worldMarkerX[selectedWorld] && markerY == worldMarkerY[selectedWorld]) {
			layerOffsetX += layerStepX;
		}

		if ((keyState & 0x8000) != 0) {
			redrawFlag = DIRTY;
			drawPhase = DIRTY;
			popState();
		}
		if (!isSceneScrolling) {
			mapMoveDir = 0;
			if ((keyState & 0x1010) != 0 && markerX == worldMarkerX[selectedWorld] && markerY == worldMarkerY[selectedWorld]) {
				mapMoveDir = 4112;
			}
			if ((keyState & 0x2040) != 0 && markerX == worldMarkerX[selectedWorld] && markerY == worldMarkerY[selectedWorld]) {
				mapMoveDir = 8256;
			}
			if ((keyState & 0x404) != 0 && markerX == worldMarkerX[selectedWorld] && markerY == worldMarkerY[selectedWorld]) {
				mapMoveDir = 8256;
			}
			if ((keyState & 0x900) != 0 && markerX == worldMarkerX[selectedWorld] && markerY == worldMarkerY[selectedWorld]) {
				mapMoveDir = 4112;
			}
			if (mapMoveDir == 4112) {
				drawPhase = DIRTY;
				selectedWorld--;
				if (selectedWorld < 0) {
					selectedWorld = 7;
				}
				playSound(35);
			}
			if (mapMoveDir == 8256) {
				drawPhase = DIRTY;
				selectedWorld++;
				if (selectedWorld >= 8) {
					selectedWorld = 0;
				}
				playSound(35);
			}

			if ((keyState & 0x14020) != 0 && isStageUnlocked(selectedWorld)
					&& markerX == worldMarkerX[selectedWorld] && markerY == worldMarkerY[selectedWorld]) {
				pushState();
				currentWorld = selectedWorld;
				setLoadTarget(0);
				setState(21);
			}

			// the selected stage lies in another world scene: start the scroll between scenes
			if (currentWorld != selectedWorld && stageScenes[currentWorld] != stageScenes[selectedWorld]) {
				isSceneScrolling = true;
				scrollFromScene = stageScenes[currentWorld];
				scrollToScene = stageScenes[selectedWorld];
				stepSceneScroll();
				markerStepX = (worldMarkerX[selectedWorld] - markerX) >> 1;
				markerStepY = (worldMarkerY[selectedWorld] - markerY) >> 1;
				if (markerStepX < 0) {
					markerStepX = -moveSpeed;
				} else {
					markerStepX = moveSpeed;
				}
				if (markerStepY < 0) {
					markerStepY = -moveSpeed;
				} else {
					markerStepY = moveSpeed;
				}
				if (mapMoveDir == 8256) {
					layerStepX = 60;
				} else {
					layerStepX = -60;
				}
			}
		} else {
			stepSceneScroll();
		}

		// clears every cell of all unlocked stages and the next one
		if (confirmPending) {
			for (int i = 0; i < 6; i++) {
				typeClearTotals[i] = 4990;
			}
			dragOffset = 0;
			drawPhase = DIRTY;
			redrawFlag = DIRTY;
			int completeLevels = 0;
			for (int i = 0; i < 8; i++) {
				if (isStageUnlocked(i)) {
					completeLevels = i;
				}
			}
			completeLevels++;
			if (completeLevels < 8) {
				for (int nExtra = 0; nExtra < completeLevels * 8; nExtra++) {
					loadTarget = 0;
					cellIndex = nExtra;
					goalReached = true;
					stageFirstCell = nExtra - nExtra % 8;
					stageEndCell = stageFirstCell + 8;
					starRating = 0;
					fillCell();
				}
			}
			gameCompleted = false;
			syncRecordStore(true);
		}
	}

	private static void stepSceneScroll() {
		drawPhase = DIRTY;
		redrawFlag = SCENE_DIRTY;
		if (isLoaded) {
			redrawFlag = DIRTY;
		}
		boolean nextBonus = false;

		if (mapScene == scrollFromScene) {
			if (sceneScrollStep == transitionFrames.length - 1) {
				nextBonus = true;
			} else {
				sceneScrollStep++;
			}
		} else if (mapScene != scrollToScene) {
			nextBonus = true;
		} else {
			sceneScrollStep--;
			if (sceneScrollStep == 0) {
				isSceneScrolling = false;
				currentWorld = selectedWorld;
			}
		}
		if (nextBonus) {
			if (scrollFromScene < scrollToScene) {
				mapScene = (mapScene + 1) % 2;
			} else {
				mapScene--;
				if (mapScene < 0) {
					mapScene = 1;
				}
			}
		}
	}

	private static void updateAnim() {
		drawPhase = DIRTY;
		if (animX == animGoalX && animY == dragY) {
			currentWorld = selectedWorld;
			setLoadTarget(0);
			setState(21);
		}
		if (Math.abs(animX - animGoalX) > Math.abs(animDeltaX)) {
			animX += animDeltaX;
		} else {
			animX = animGoalX;
		}
		if (Math.abs(animY - dragY) > Math.abs(animDeltaY)) {
			animY += animDeltaY;
		} else {
			animY = dragY;
		}
	}

	private static boolean isStageUnlocked(final int idx) {
		if (idx * 8 < cellsUnlocked) {
			return true;
		} else {
			return false;
		}
	}

	private static void goToStage(boolean backToMap) {
		if (newWorld != -1) {
			selectedWorld = newWorld;
		}
		if (backToMap) {
			redrawFlag = DIRTY;
			drawPhase = DIRTY;
			popState();
			applyDefaultPalette();
		} else {
			beginStage();
		}
		stopSound();
	}

	private static void updateResultScreen() {
		drawPhase = DIRTY;
		if (stateTicks == 0) {
			playSound(24);
		}
		if (keyState != 0) {
			stopSound();
			goToStage(newWorld != -1);
		}
	}

	private static void drawResultScreen(Graphics g) {
		if (redrawFlag != CLEAN) {
			redrawFlag = CLEAN;
			smallFont.lineSpacing = 0;
			drawBackdrop();
			String s = null;
			String header = getString(20);
			int idx = 0;
			if (newWorld != -1) {
				s = "\u0001\u0002" + getString(170) + "\u0001\u00ff" + getString(150 + 2 * newWorld);
				loadCursorLayer();
				mapMarkerSprite.getFrameBounds(boundsBuffer, 5 + newWorld, 0, 0, 0, 0, 0);
			} else if (unlockedModeId != -1) {
				s = "\u0001\u0002" + getString(168) + "\u0001\u00ff" + getString(unlockedModeId);
				switch (unlockedModeId) {
				case 8:  idx = 0; break;
				case 9:  idx = 1; break;
				case 10: idx = 2; break;
				case 11: idx = 3; break;
				case 12: idx = 4; break;
				case 13: idx = 5; break;
				case 14: idx = 6; break;
				default: break;
				}
				sprites[28].getFrameBounds(boundsBuffer, idx, 0, 0, 0, 0, 0);
			}

			layoutDialog(130, 197, smallFont,
					header, smallFont, s, 210,
					1, newWorld != -1 ? mapMarkerSprite : sprites[28], newWorld != -1 ? 14 + newWorld : idx, false, 0, 11, true, -1, -1, false);

			int[] bounds = new int[4];
			if (newWorld == -1) {
				sprites[28].getFrameBounds(bounds, idx, 0, 0, 0, 0, 0);
			}
		}

		if (drawPhase != CLEAN) {
			drawPhase = CLEAN;
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
			final int oldPalette = smallFont.palette;
			smallFont.setPalette(1);

			drawCaption(g, smallFont, getString(71), 1);

			smallFont.setPalette(oldPalette);
		}
	}

	private static void loadCursorLayer() {
		openResource("/world", false);

		if (mapMarkerSprite == null) {
			mapMarkerSprite = new Sprite();
			mapMarkerSprite.load(readResource(6, false), 0);
			mapMarkerSprite.cachePalette(0, 0, -1, -1);
			mapMarkerSprite.finishCaching();
		}
		closeResource();
	}

	private static void setGameState(int state) {
		gameState = state;
	}


    /**
     * Frame of sprites[34] used for a cell that shows no card. drawLevelFrame also uses it to mark
     * blocked cells.
     */
    static final int kHiddenValue = 9;
    static final int kTypeCount = 6;
    /**
     * Sentinel cell type for an empty cell. Tile drawing returns early for it. Its cellItems
     * entry may then hold a marker from 0 to 4.
     */
    static final int kNoType = 26;

    public static int[] cellFlags2;
    public static int[] cellAnchorX;
    public static int cursorRow2;
    public static SpriteInstance bonusSprite;
    public static int levelRows;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int resumeGameState;
    public static int phase;
    public static int firstPick;
    public static int drawnScore;
    public static int cascadeLevel;
    public static int matchedCellTotal;
    public static int targetScore;
    public static int cellsUncovered;
    public static int shownUncovered;
    public static int cellsTotal;
    public static int targetKind;
    public static int collectGoal;
    public static int shownCollected;
    public static int hudIconFrame;
    public static boolean autoPlay;
    public static int timeLeft;
    public static int timeLimit;
    public static int bombTargetType;
    public static int flashReplacement;
    public static int demoIndex;
    public static int barTarget;
    public static int cooldown;
    public static int levelMaxCascade;
    public static int bestCascade;
    public static int bestLineScore;
    public static int drawnCardsMatched;
    public static Sprite backgroundSprite;
    public static int keysHeld;

    /**
     * Runs when a stage ends. With matchedCellTotal of at least 3 it saves matchedCells into cardValues,
     * raises levelMaxCascade and bestCascade to the finished stage, advances cascadeLevel and enters state
     * 2. Otherwise it leaves auto play and returns to state 0.
     */
    private static void checkForMatches() {
        GameCanvas.smoothPositions(2);
        GameCanvas.processInputQueue();
        GameCanvas.recomputeTotals();
        if (matchedCellTotal >= 3) {
            for (int i = 0; i < 49; i++) {
                cardValues[i] = matchedCells[i];
            }
            if (levelMaxCascade < cascadeLevel) {
                levelMaxCascade = cascadeLevel;
            }
            if (bestCascade < cascadeLevel) {
                bestCascade = cascadeLevel;
            }
            cascadeLevel++;
            phase = 0;
            cooldown = 0;
            gameState = 2;
            GameCanvas.updateResolve();
            return;
        }
        autoPlay = false;
        phase = 0;
        gameState = 0;
    }

    /**
     * The first tick sets up tiles and starts sound 13. Later ticks only move cards. The step
     * grows with the stage: cascadeLevel 3 gives 16 + 6 = 22. State 3 starts once stepPositions
     * reports nothing left to move.
     */
    private static void updateTileDrop() {
        GameCanvas.processInputQueue();
        phase++;
        if (phase == 1) {
            GameCanvas.refillColumns();
            GameCanvas.playSound(13);
        }
        if (GameCanvas.stepPositions(16 + 2 * cascadeLevel)) {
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
    private static void pushTileTargets(int x, int y, int strength) {
        for (int i = 0; i < 49; i++) {
            int dx = tileX[i] - x;
            int dy = tileY[i] - y;
            int distSq;
            // A home exactly on (x, y) is skipped, because distSq would be 0 in the division.
            if ((distSq = dx * dx + dy * dy) != 0) {
                tileTargetX[i] += strength * dx / distSq;
                tileTargetY[i] += strength * dy / distSq;
            }
        }
    }

    /**
     * Waits until smoothPositions stops reporting movement. It then snaps cards back to the grid
     * and enters the state held in resumeGameState.
     */
    private static void exitPhase() {
        if (!GameCanvas.smoothPositions(2)) {
            GameCanvas.layoutPieces(-1);
            phase = 0;
            gameState = resumeGameState;
        }
    }

    /**
     * Any input bit other than 0x40000 ends the demo. Otherwise a new layout is picked only after
     * the previous one has finished moving.
     */
    private static void cycleDemo() {
        if ((keysHeld & ~0x40000) != 0) {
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
                    tileTargetX[i] = GameCanvas.randomInt(810) - 300;
                    tileTargetY[i] = GameCanvas.randomInt(756) - 280;
                }
                break;
            case 2:
                for (int i = 0; i < 49; i++) {
                    // Index 24 is the centre cell, so the diagonal passes through (90, 84).
                    tileTargetX[i] = (i - 24) * 30 + 90;
                    tileTargetY[i] = (i - 24) * 28 + 84;
                }
                break;
            case 4:
                for (int i = 0; i < 49; i++) {
                    tileTargetX[i] = 90;
                    tileTargetY[i] = 84;
                }
                break;
            case 6:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        // The grid turned onto a diamond. row = col gives the centre column 6 * 28
                        // / 2 = 84.
                        tileTargetX[i] = (col - row + 7 - 1) * 28 / 2;
                        tileTargetY[i] = (row - col + 7 - 1) * 30 / 2;
                    }
                }
                break;
            case 8:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        tileTargetX[i] = (col + row) * 28 / 2;
                        tileTargetY[i] = (col + row) * 30 / 2;
                    }
                }
                break;
            case 10:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        // Doubled spacing kept centred: col 3 gives 3 * 60 - 90 = 90.
                        tileTargetX[i] = col * 30 * 2 - 90;
                        tileTargetY[i] = row * 28 * 2 - 84;
                    }
                }
                break;
            case 12:
                for (int i = 0; i < 49; i++) {
                    tileTargetX[i] = GameCanvas.randomInt(180);
                    tileTargetY[i] = GameCanvas.randomInt(168);
                }
                break;
            case 14:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        tileTargetX[i] = col * 30;
                        tileTargetY[i] = 84;
                    }
                }
                break;
            case 16:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        tileTargetX[i] = 90;
                        tileTargetY[i] = row * 28;
                    }
                }
                break;
            case 18:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        // Shifts the whole grid 240 pixels, twice the 120 used to centre the
                        // board. Case 20 mirrors this to the left.
                        tileTargetX[i] = col * 30 + 240;
                        tileTargetY[i] = row * 28;
                    }
                }
                break;
            case 20:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        tileTargetX[i] = col * 30 - 240;
                        tileTargetY[i] = row * 28;
                    }
                }
                break;
            case 22:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        // Rotated grid. x steps by the 28 row height and y by the 30 column width,
                        // because the axes are swapped.
                        tileTargetX[i] = (6 - row) * 28;
                        tileTargetY[i] = col * 30;
                    }
                }
                break;
            case 23:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        tileTargetX[i] = (6 - col) * 30;
                        tileTargetY[i] = (6 - row) * 28;
                    }
                }
                break;
            case 24:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        tileTargetX[i] = row * 28;
                        tileTargetY[i] = (6 - col) * 30;
                    }
                }
                break;
            default:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int i = col + row * 7;
                        tileTargetX[i] = col * 30;
                        tileTargetY[i] = row * 28;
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
                    // An empty cell draws its marker only for cellItems values 0 to 4. Any other
                    // value draws frame 1 of worldSprites[0] in its place.
                    if (cellItems[cell] >= 0 && cellItems[cell] < 5) {
                        GameCanvas.drawCell(screenGraphics, cell, x, y);
                        // x + 15 and y + 14 are the centre of a 30x28 cell.
                        sprites[33].drawFrame(screenGraphics, cellItems[cell], x + 15, y + 14, 0, 0, 0);
                    }
                    if (cellItems[cell] < 0 || cellItems[cell] >= 5) {
                        worldSprites[0].drawFrame(screenGraphics, 1, x, y, 0, 0, 0);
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
     * from home, or with a type differing from drawnTypes, erases its cell. It is drawn again
     * only once back in place.
     */
    private static void drawCellSprites(Graphics graphics) {
        int row = 0;
        int rowStart = 0;
        while (row < boardRows) {
            int cell = rowStart;
            for (int col = 0; col < boardCols; col++, cell++) {
                if (tileX[cell] != columnX[col] || tileY[cell] != rowY[row] || drawnTypes[cell] != cellTypes[cell]) {
                    if (cellStates[cell] == 1 && cellTypes[cell] != kNoType) {
                        GameCanvas.drawCell(graphics, cell, boardOriginX + columnX[col], boardOriginY + rowY[row]);
                        cellStates[cell] = 2;
                    }
                } else if (cellStates[cell] == 2) {
                    int x = boardOriginX + columnX[col] + 15;
                    int y = boardOriginY + rowY[row] + 14;
                    if (cellTypes[cell] == kNoType && cellItems[cell] >= 0 && cellItems[cell] < 5) {
                        sprites[33].drawFrame(screenGraphics, cellItems[cell], x, y, 0, 0, 0);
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
        cursorVisible = true;
        GameCanvas.drawSprites(graphics);
        drawPhase = 0;
    }

    /**
     * A non-zero drawPhase asks for a full redraw. The frame is rebuilt, the five hit slots are
     * cleared, and drawnScore is set to -1 so the HUD text is drawn again.
     */
    private static void paintBoardScreen(Graphics g) {
        if (drawPhase != 0) {
            GameCanvas.drawLevelFrame();
            redrawFlag = -1;
            for (int i = 0; i < 5; i++) {
                hitTimers[i] = 0;
                pickupIconFrames[i] = -1;
            }
        }
        if (drawPhase != 0) {
            drawnCardsMatched = drawnScore = -1;
        }
        switch (gameState) {
            case 21:
                GameCanvas.paintLevelDone(g);
                return;
            case 35:
                GameCanvas.paintBoard(g);
                return;
            case 8:
                GameCanvas.paintResults(g);
                return;
            case 45:
                GameCanvas.paintGoalDialog(g);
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
                        // cursorVisible is true only in states 0 to 4 and 14.
                        cursorVisible = true;
                        break;
                    default:
                        cursorVisible = false;
                        break;
                }
                GameCanvas.animateWaves(g);
                GameCanvas.animateSparkles(g);
                GameCanvas.drawSprites(g);
                GameCanvas.drawBarSparkle(g);
                return;
        }


    }

    /**
     * Each slot draws its own HUD into the background buffer. Font style 1 applies to all of it
     * and is reset to 0 at the end.
     */
    private static void drawHud() {
        cursorFont.setPalette(1);
        switch (activeSlot) {
            case 0:
                GameCanvas.drawPickupIcons(screenGraphics);
                GameCanvas.drawScoreLabel();
                break;

            case 1:
                // Clamps so the bar ratio further down never goes over 1000.
                if (timeLeft > timeLimit) {
                    timeLeft = timeLimit;
                }
                if (drawPhase != 0 || drawnScore == -1) {
                    String s = GameCanvas.getString(464) + " " + GameCanvas.formatUnit(targetScore);
                    cursorFont.drawString(screenGraphics, s, 4, 3, 0x14);
                }
                GameCanvas.drawScoreLabel();
                break;
            case 2:
                boolean flag = false;
                if (drawPhase != 0 && hudIconFrame < 0) {
                    hudIconFrame = 0;
                }
                if (hudIconFrame >= 0) {
                    flag = true;
                    sprites[7].drawFrame(screenGraphics, 7, 120, 130, 0, 0, 0);
                    sprites[6].drawFrame(screenGraphics, 34, 15, 0, 0, 0, 0);
                    sprites[34].drawAnimationFrame(screenGraphics, 0, sprites[34].getFrameCount(0) - 1 - hudIconFrame, 15, 0, 0, 0, 0);
                    hudIconFrame--;
                } else if (shownUncovered != cellsUncovered) {
                    sprites[6].drawFrame(screenGraphics, 34, 15, 0, 0, 0, 0);
                    sprites[34].drawAnimationFrame(screenGraphics, 0, sprites[34].getFrameCount(0) - 1, 15, 0, 0, 0, 0);
                }
                if (shownUncovered != cellsUncovered || flag) {
                    // The shown count advances by one only after the icon animation has run down
                    // to -1. A large gap therefore counts up one animation cycle at a time.
                    if (shownUncovered < cellsUncovered && hudIconFrame == -1) {
                        shownUncovered++;
                        hudIconFrame = sprites[34].getFrameCount(0) - 1;
                    }
                    // Shows how many remain, not how many are cleared.
                    cursorFont.drawString(screenGraphics, Integer.toString(cellsTotal - shownUncovered), 30, 13, 3);
                    cursorFont.drawString(screenGraphics, GameCanvas.getString(77), 51, 3, 0x14);
                }
                GameCanvas.drawScoreLabel();
                break;
            case 3:
                boolean flag1 = false;
                if (drawPhase != 0 && hudIconFrame < 0) {
                    hudIconFrame = 0;
                }
                if (hudIconFrame >= 0 || shownCollected != levelTypeClears[targetKind]) {
                    sprites[7].drawFrame(screenGraphics, 7, 120, 130, 0, 0, 0);
                    sprites[6].drawFrame(screenGraphics, 34, 15, 0, 0, 0, 0);
                    sprites[34].drawFrame(screenGraphics, 0, 15, 0, 0, 0, 0);
                    int x = hudIconFrame >= 0 ? hudIconFrame : 0;
                    sprites[39 + targetKind].drawAnimationFrame(screenGraphics, 1, x, 30, 14, 0, 0, 0);
                    if (hudIconFrame >= 0) {
                        hudIconFrame--;
                    }
                    flag1 = true;
                }
                if (drawPhase != 0 || flag1) {
                    // Counts up one item every other frame and stops at the lower of the target
                    // and collectGoal.
                    if (shownCollected < levelTypeClears[targetKind] && shownCollected < collectGoal && frameCounter % 2 == 0) {
                        shownCollected++;
                        if (hudIconFrame == -1) {
                            hudIconFrame = sprites[39 + targetKind].getFrameCount(1) - 1;
                        }
                    }
                    cursorFont.measureString("  " + shownCollected + "/" + collectGoal);
                    cursorFont.drawString(screenGraphics, shownCollected + "/" + collectGoal, 51, 3, 0x14);
                }
                GameCanvas.drawScoreLabel();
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
                GameCanvas.drawScoreLabel();
                break;
            case 7:
                if ((drawPhase != 0 || drawnScore == -1) && bestLineScore > 0) {
                    sprites[7].drawFrame(screenGraphics, 7, 120, 130, 0, 0, 0);
                    cursorFont.drawString(screenGraphics, GameCanvas.getString(74) + " " + GameCanvas.formatUnit(bestLineScore), 4, 3, 0x14);
                }
                GameCanvas.drawScoreLabel();
                break;

            case 8:
                drawAdventureHud(cursorFont);
                break;

        }
        if (slotHasTimer[activeSlot]) {
            // Per mille of the bar: 30 of 200 gives 150. Below 142, sound -1 plays unless goalReached
            // is set, the state is 7 or the player is ready.
            barTarget = timeLeft * 1000 / timeLimit;
            if (barTarget < 142 && !goalReached && gameState != 7 && !isSoundPlaying()) {
                GameCanvas.playSound(-1);
            }
            if (activeSlot == 5) {
                GameCanvas.drawTimeBar(screenGraphics, (byte) 2);
            } else if (activeSlot == 8) {
                GameCanvas.drawTimeBar(screenGraphics, (byte) 1);
            } else {
                GameCanvas.drawTimeBar(screenGraphics, (byte) 0);
            }
        }
        cursorFont.setPalette(0);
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
        // In state 14, tiles of type bombTargetType show flashReplacement for 2 of every 4 frames.
        if (gameState == 14 && type == bombTargetType && frameCounter % 4 < 2) {
            type = flashReplacement;
        }
        if (type == 21) {
            // Type 21 cycles through the first colorCount entries of colorPool, changing every
            // 4 frames. For frame 13 with 3 colours, 13 / 4 = 3 and 3 % 3 = 0, giving entry 0.
            type = colorPool[frameCounter / 4 % colorCount];
        }
        if (type >= 0 && type < kTypeCount) {
            if (!small && (cell & 0x1000) == 0) {
                sprites[39 + type].drawFrame(g, 0, sx, sy, 0, 0, 0);
            } else {
                // Small tiles and tiles with bit 0x1000 play the 12-frame animation instead of the
                // still frame.
                sprites[39 + type].drawAnimationFrame(g, 1, frameCounter % 12, sx, sy, 0, 0, 0);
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
                sprites[32].drawAnimationFrame(g, 0, frameCounter % 13, sx, sy, 0, 0, 0);
            } else if ((cell & 0x1000) != 0) {
                sprites[31].drawAnimationFrame(g, 0, frameCounter % 8, sx, sy, 0, 0, 0);
            }
        } else if (type >= 128 && type < 134) {
            sprites[13].drawAnimationFrame(g, 1, frameCounter % 6, sx - 4, sy - 4, 0, 0, 0);
        }
    }

    private static void drawCell(Graphics g, int cell, int sx, int sy) {
        // Frame 9 remains only for an empty cell with a marker from 0 to 4, or when cellCover is
        // negative. A positive cellCover gives frame 0 and zero gives frame 3.
        int val = kHiddenValue;
        if (cellTypes[cell] != kNoType || cellItems[cell] < 0 || cellItems[cell] >= 5) {
            if (cellCover[cell] > 0) {
                val = 0;
            } else if (cellCover[cell] == 0) {
                val = 3;
            }
        }
        // cells marked 256, 512 or 768 use the framed cell sprite outside states 6 and 7
        if (gameState != 7 && gameState != 6 && (cellItems[cell] == 256 || cellItems[cell] == 512 || cellItems[cell] == 768)) {
            sprites[38].drawFrame(g, 0, sx, sy, 0, 0, 0);
        } else {
            sprites[34].drawFrame(g, val, sx, sy, 0, 0, 0);
        }

    }

    /**
     * Picks a frame of worldSprites[0] from currentWorld and the board size. A size with no match for the
     * step keeps frame 0. The frame is drawn centred on the board centre (120, 134).
     */
    private static void drawLayoutFrame() {
        int n = 0;
        switch (GameCanvas.currentWorld) {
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
        worldSprites[0].drawFrame(screenGraphics, n, 120, 134, 0, 0, 0);
    }


    public static final int[] pickupIconX = {15, 31, 48, 64, 80};













    public static int cursorCol;


    public static int collapseKind;

    public static int runCellCount;

    public static int levelIndex;                                                         // level of the current mode, 0-based

    public static int levelScore;

    public static String scoreText;
    public static int groupCount;
    public static String labelText;

    public static String countText;

    public static int wobbleTicks;
    public static int wobbleCellA;
    public static int wobbleCellB;
    public static boolean wobbleHorizontal;
    public static int barX;
    public static int waveDelay;

    public static int waveTimer;
    public static int waveCol;
    public static int waveRow;
    public static int sparkleTimer, swipeDistance, lineStart, lineEnd, lineTicks;


    public static boolean demoMode;

    public static int cursorDrawX;
    public static int cursorDrawY;
    public static int cursorEaseSteps;

    public static int barValue;
    public static int cardsLeft;
    public static int cardsMatched;

    private static void drawBoard(Graphics g) {

        if (demoMode) {
            return;
        }
        // Cells are stored with a fixed row stride of 7 whatever boardCols is, so cell = col + row
        // * 7 and the arrays hold 7 * 7 = 49 entries. A cell is 30 by 28 pixels.
        g.setClip(boardOriginX, boardOriginY, boardCols * 30, boardRows * 28);
        int cursorCell = cursorCol + cursorRow * 7;
        // Draw all cells
        for (int row = 0, rowStart = 0; row < boardRows; row++, rowStart += 7) {
            for (int col = 0, cell = rowStart; col < boardCols; col++, cell++) {
                // Adding 15 and 14 moves to the cell centre. tileX and tileY hold the
                // tile's animated offset inside the board.
                int x = boardOriginX + tileX[cell] + 15;
                int y = boardOriginY + tileY[cell] + 14;
                boolean redraw = false;
                if (cellTypes[cell] == 21) {
                    drawnTypes[cell] = -1;
                }
                // In state 14, tiles whose low byte equals bombTargetType blink: they are on for 2
                // frames out of every 4.
                if (gameState == 14 && (cellTypes[cell] & 0xff) == bombTargetType && frameCounter % 4 < 2) {
                    drawnTypes[cell] = -1;
                    redraw = true;
                }
                boolean draw = (cell == cursorCell && gameState == 1);
                if (cellStates[cell] == 2 || draw) {
                    redraw = true;
                }
                if (redraw) {
                    drawTile(g, cellTypes[cell], x, y, draw);
                    // drawnTypes records the type last drawn in this cell. Setting it to -1
                    // clears that record.
                    drawnTypes[cell] = cellTypes[cell];
                }
                drawTileOverlay(g, cellTypes[cell], x, y);
            }
        }
        // Two cells being swapped
        if (wobbleTicks > 0) {
            // This gives a triangle wave over 8 ticks. The values 0,2,...,14 fold above 8 into
            // 0,2,4,6,8,6,4,2; for example, wobbleTicks = 5 gives 10, which becomes 6.
            int offset = (wobbleTicks & 0x07) << 1;
            if (offset > 8) {
                offset = 16 - offset;
            }
            int x1 = boardOriginX + tileX[wobbleCellA];
            int y1 = boardOriginY + tileY[wobbleCellA];
            int x2 = boardOriginX + tileX[wobbleCellB];
            int y2 = boardOriginY + tileY[wobbleCellB];
            // Both base cells are drawn first, so the tiles drawn next at their shifted positions
            // are not overwritten.
            drawCell(g, wobbleCellA, x1, y1);
            drawCell(g, wobbleCellB, x2, y2);
            // When wobbleHorizontal is true the two tiles slide towards each other horizontally,
            // otherwise vertically.
            if (wobbleHorizontal) {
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
            drawTile(g, cellTypes[wobbleCellA], x1, y1, false);
            drawTileOverlay(g, cellTypes[wobbleCellA], x1, y1);
            drawTile(g, cellTypes[wobbleCellB], x2, y2, false);
            drawTileOverlay(g, cellTypes[wobbleCellB], x2, y2);
        }
        // Revert clip region
        g.setClip(0, 0, 240, 260);
    }

    private static void drawPickupIcons(Graphics g) {

        int frame;

        for (int button = 0; button < 5; button++) {
            if (goalReached) {
                // While goalReached is set, each button is highlighted for 2 frames out of 5. Because
                // frameCounter - button is used, the highlight runs across the buttons one after
                // another.
                if (((frameCounter - button) % 5 == 0) || ((frameCounter - button) % 5 == 1)) {
                    frame = button + 5;
                } else {
                    frame = button;
                }
            } else {
                if (pickupState[button] == 1) {
                    frame = button;
                } else {
                    frame = button + 5;
                }
            }
            // pickupIconFrames holds the frame last drawn for each button, so a button is only repainted
            // when its frame changes. pickupIconX supplies the x of each button.
            if (frame != pickupIconFrames[button]) {
                pickupIconFrames[button] = frame;
                sprites[33].drawFrame(g, frame, pickupIconX[button], 10, 0, 0, 0);
            }
        }
    }

    private static void setCursorCell(int col, int row) {
        cursorCol = col;
        cursorRow = row;
        // The eased position is snapped onto the target and cursorEaseSteps is cleared, so the cursor
        // jumps without easing.
        cursorDrawX = columnX[cursorCol] + 15;
        cursorDrawY = rowY[cursorRow] + 14;
        cursorEaseSteps = 0;
    }

    private static void drawCursor(Graphics g) {
        int targetX = columnX[cursorCol] + 15;
        int targetY = rowY[cursorRow] + 14;
        int dx = targetX - cursorDrawX;
        int dy = targetY - cursorDrawY;
        // Ease the cursor towards its target cell
        if (cursorEaseSteps > 1) {
            dx /= cursorEaseSteps;
            dy /= cursorEaseSteps;
        }
        cursorDrawX += dx;
        cursorDrawY += dy;
        if (cursorEaseSteps > 0) {
            cursorEaseSteps--;
        }
        int x = boardOriginX + cursorDrawX;
        int y = boardOriginY + cursorDrawY;
        int cell = cursorCol + cursorRow * 7;
        if (activeSlot == 5) {
            sprites[12].drawAnimationFrame(g, 0, frameCounter / 2 % 4, x, y, 0, 0, 0);
        } else if (gameState == 0) {
            int type = cellTypes[cell] & 0xff;
            // The tile highlight is drawn only once the cursor has settled exactly on col*30+15,
            // row*28+14. It is not drawn while this cell is part of a running swap, or when bit
            // 0x1000 is set. The low byte of cellTypes is the type.
            if (type >= 0 && type < 6 && !demoMode && cursorDrawX == cursorCol * 30 + 15 && cursorDrawY == cursorRow * 28 + 14
                    && (wobbleTicks <= 0 || wobbleCellA != cell && wobbleCellB != cell) && (cellTypes[cell] & 0x1000) == 0) {
                sprites[39 + type].drawAnimationFrame(g, 2, frameCounter / 2 % 4, x, y, 0, 0, 0);
            }
            sprites[12].drawAnimationFrame(g, 0, frameCounter / 2 % 4, x, y, 0, 0, 0);
        } else if (gameState == 1) {
            sprites[12].drawAnimationFrame(g, 1, frameCounter % 4, x - 15, y - 14, 0, 0, 0);
        } else {
            sprites[12].drawFrame(g, 10, x, y, 0, 0, 0);
        }
        drawTileOverlay(g, cellTypes[cell], boardOriginX + targetX, boardOriginY + targetY);
    }

    private static void drawTimeBar(Graphics g, byte style) {

        int progressX, barLength;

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
        barLength = barValue * progressX / 1000;
        // barX is the right end of the bar (23 + barLength). drawBarSparkle places its effect there.
        barX = 21 + barLength - 1 + 3;
        if (style == 0) {
            sprites[6].drawFrame(screenGraphics, 35, 120, 130, 0, 0, 0);
        } else if (style == 1) {
            sprites[6].drawFrame(screenGraphics, 20, 120, 130, 0, 0, 0);
        } else if (style == 2) {
            sprites[6].drawFrame(screenGraphics, 37, 120, 130, 0, 0, 0);
        }

        if (barLength > 0) {
            // Up to 7 pixels are drawn with a single frame. Longer bars are built from a left cap,
            // a middle fill clipped to barLength - 7 pixels from x = 28, and an end cap at 21 + barLength - 1.
            if (barLength <= 7) {
                sprites[6].drawFrame(g, 24 + barLength - 1, 21, 248, 0, 0, 0);
            } else {
                sprites[6].drawFrame(g, 22, 21, 248, 0, 0, 0);
                g.setClip(28, 248, barLength - 7, 9);
                if (style == 0) {
                    sprites[6].drawFrame(g, 36, 21, 248, 0, 0, 0);
                } else if (style == 1) {
                    sprites[6].drawFrame(g, 21, 21, 248, 0, 0, 0);
                } else if (style == 2) {
                    sprites[6].drawFrame(g, 38, 21, 248, 0, 0, 0);
                }
                g.setClip(0, 0, 240, 260);
                sprites[6].drawFrame(g, 23, 21 + barLength - 1, 248, 0, 0, 0);
            }
        }
    }

    private static void drawBarSparkle(Graphics g) {

        if ((slotHasTimer[activeSlot] && timeLeft > 0) || activeSlot == 8) {
            if (gameState != 8 && gameState != 7) {
                if (barSparkles[0].isFinished()) {
                    barSparkles[0].setAnimation(0);
                } else {
                    barSparkles[0].update();
                }
                // Positions are fixed point with 8 fraction bits: 64512 is 252 << 8, and barX << 8
                // is barX.
                barSparkles[0].posY = 64512;
                barSparkles[0].posX = barX << 8;
                barSparkles[0].paint(g);
            }
        }
    }

    private static void drawEffects(Graphics g, int x1, int y1, int x2, int y2) {
        SpriteInstance s;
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
                s.setAnimation(0);
            } else {
                s.update();
            }
            s.paint(g);
        }
    }

    private static void animateWaves(Graphics g) {

        // waveTimer counts frames spent in state 0. Once it passes waveDelay, one diagonal of
        // effects is spawned per frame, starting from the bottom-right cell and moving towards the
        // top-left.
        if (waveTimer > waveDelay) {

            if (waveCol == -1) {
                waveCol = boardCols - 1;
                waveRow = boardRows - 1;
                spawnEffectAt(waveCol, waveRow);
            } else if (waveCol > 0) {
                // Diagonal starting on the bottom row
                for (int col = waveCol; col < boardCols; col++) {
                    spawnEffectAt(col, waveRow);
                    waveRow--;
                }
                waveCol--;
                waveRow = boardRows - 1;
            } else {
                // Diagonal starting on the left column
                for (int row = waveRow; row >= 0; row--) {
                    spawnEffectAt(waveCol, row);
                    waveCol++;
                }

                waveCol = 0;
                if (waveRow > 0) {
                    waveRow--;
                } else {
                    waveTimer = 0;
                    // The next sweep waits 196 frames, plus 14 for each unit returned by
                    // randomInt(3).
                    waveDelay = 14 * 14 + randomInt(3) * 14;
                    waveCol = -1;
                }
            }
        }
        if (gameState == 0) {
            waveTimer++;
        }
    }

    private static void spawnEffectAt(int col, int row) {
        int type = cellTypes[col + row * 7] & 0xFF;
        if (type >= 0 && type < 6 && !demoMode) {
            int originX = boardOriginX + columnX[col] + 15;
            int originY = boardOriginY + rowY[row] + 14;
            addSprite(new SpriteInstance(1, new int[]{4}, sprites[39 + type], originX, originY));
        }
    }


    private static void animateSparkles(Graphics g) {

        // More than 42 frames must pass in state 0. Then one cell whose cellItems value is 256,
        // 512 or 768 is picked at random, by counting them first and then finding the chosen one.
        if (sparkleTimer > 42) {
            int matchCount = 0;
            int selectedCellIndex = 0;
            int matchIndex = -1;
            for (int row = 0, rowStart = 0; row < boardRows; row++, rowStart += 7) {
                for (int col = 0, cell = rowStart; col < boardCols; col++, cell++) {
                    if (cellItems[cell] == 256
                            || cellItems[cell] == 512
                            || cellItems[cell] == 768) {
                        matchCount++;
                    }
                }
            }
            if (matchCount > 0) {
                selectedCellIndex = randomInt(matchCount);
                // Pick a random one of the counted cells
                for (int row = 0, rowStart = 0; row < boardRows; row++, rowStart += 7) {
                    for (int col = 0, cell = rowStart; col < boardCols; col++, cell++) {
                        if ((cellItems[cell] == 256 || cellItems[cell] == 512 || cellItems[cell] == 768) && (selectedCellIndex == ++matchIndex)) {
                            spawnTileEffect(cell);
                            sparkleTimer = 0;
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
            sparkleTimer++;
        }
    }

    private static void spawnTileEffect(int index) {
        int originX = boardOriginX + columnX[index % 7];
        int originY = boardOriginY + rowY[index / 7];
        addSprite(new SpriteInstance(1, new int[]{0}, sprites[38], originX, originY));
    }

    private static void drawAdventureHud(Sprite sprite) {

        // Text is redrawn only when levelScore changes. drawnScore == -1 means nothing has been drawn
        // yet, so there is no old text to clear.
        if (drawnScore != levelScore) {
            if (drawnScore != -1) {
                // The old label is set before clearRegion reads Sprite.width and Sprite.height.
                // Keep this order.
                sprite.measureString(scoreText);
                clearRegion(237 - Sprite.width, 3, Sprite.width, Sprite.height);
            }
            int oldPalette = sprite.palette;
            scoreText = formatUnit(levelScore);
            sprite.drawString(screenGraphics, scoreText, 237, 3, Graphics.TOP | Graphics.RIGHT);
            String title = new StringBuffer().append(getString(72)).append(" ").append(Integer.toString(levelIndex + 1)).toString();
            if (!title.equals(labelText)) {
                if (drawnScore != -1) {
                    sprite.measureString(labelText);
                    clearRegion(3, 0, Sprite.width, Sprite.height);
                }
                labelText = title;
                sprite.drawString(screenGraphics, labelText, 3, 3, Graphics.TOP | Graphics.LEFT);
                sprite.setPalette(0);
                sprite.drawString(screenGraphics, formatUnit(cellTargetScores[cellIndex + 1]), 237, 260, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (drawnScore == -1) {
                sprite.drawString(screenGraphics, labelText, 3, 3, Graphics.TOP | Graphics.LEFT);
                sprite.setPalette(0);
                sprite.drawString(screenGraphics, formatUnit(cellTargetScores[cellIndex + 1]), 237, 260, Graphics.BOTTOM | Graphics.RIGHT);
            }
            drawnScore = levelScore;
            // Restores the alignment that was changed by setAlign(0).
            sprite.setPalette(oldPalette);
        }
    }

    private static void drawCount() {
        if (drawnCardsMatched != cardsMatched) {
            // The text reads done/total, for example "3/10" when cardsMatched is 3 and cardsLeft is 7.
            String text = new StringBuffer().append(cardsMatched).append("/").append(cardsLeft + cardsMatched).toString();
            if (drawnCardsMatched != -1) {
                cursorFont.measureString(countText);
                sprites[7].drawFrame(screenGraphics, 7, 120, 130, 0, 0, 0);
            }
            countText = text;
            cursorFont.drawString(screenGraphics, countText, 4, 3, Graphics.TOP | Graphics.LEFT);
            drawnCardsMatched = cardsMatched;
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
        sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        drawLayoutFrame();
        screenGraphics.setClip(x1, y1, w1, h1);
    }


    private static void drawScoreLabel() {
        if (levelScore != drawnScore) {
            if (drawnScore != -1) {
                cursorFont.measureString(scoreText);
                if (activeSlot == 8) {
                    clearRegion(3, 0, Sprite.width, Sprite.height);
                } else {
                    clearRegion(236 - Sprite.width, 257 - Sprite.height, Sprite.width, Sprite.height + 1);
                }
            }
            scoreText = formatUnit(levelScore);
            if (activeSlot == 8) {
                cursorFont.drawString(screenGraphics, scoreText, 3, 3, Graphics.TOP | Graphics.LEFT);
            } else {
                cursorFont.drawString(screenGraphics, scoreText, 236, 260, Graphics.BOTTOM | Graphics.RIGHT);
            }
            drawnScore = levelScore;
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
        font.measureString(text);
        x = x - (Sprite.width >> 1);
        // With blink set, the full text is shown only for the first 30 calls after resetTextState,
        // because lineTicks is reset nowhere else.
        if (!blink || lineTicks < 30) {
            font.drawString(g, text, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (lineEnd - lineStart != 0) {
            String sub = text.substring(lineStart, lineEnd);
            String sub2 = text.substring(0, lineStart);
            if (!sub2.equals("")) {
                font.measureString(sub2);
                x = x + Sprite.width - 1;
            }
            font.drawString(g, sub, x, y, Graphics.TOP | Graphics.LEFT);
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
     * Finds every match on the board and adds up the matched cells and the number of runs.
     */
    private static void recomputeTotals() {

        // All 49 entries are cleared, including cells outside the current board size.
        for (int i = 0; i < 7 * 7; i++) {
            matchedCells[i] = 0;
        }
        groupCount = 0;
        matchedCellTotal = 0;
        groupRecordIndex = 0;

        for (int row = 0, rowStart = 0; row < boardRows; row++, rowStart += 7) {
            for (int col = 0, cell = rowStart; col < boardCols; col++, cell++) {
                // Cells already covered by a counted group are skipped, so each group adds
                // runCount and runCellCount once. cardValues, as left by hasMatchAt, marks the
                // cells of that group.
                if (matchedCells[cell] == 0 && hasMatchAt(col, row)) {
                    groupCount += runCount;
                    matchedCellTotal += runCellCount;
                    for (int i = 0; i < 49; i++) {
                        matchedCells[i] += cardValues[i];
                    }
                }
            }
        }
        groupRecordIndex = -1;
    }

    private static boolean stepPositions(int dist) {
        boolean tilesMoving = false;
        for (int row = 0, rowStart = 0; row < boardRows; row++, rowStart += 7) {
            for (int col = 0, cell = rowStart; col < boardCols; col++, cell++) {
                // A positive moveDelays value holds the tile in place for that many more frames. It
                // still counts as moving.
                if (moveDelays[cell] > 0) {
                    moveDelays[cell]--;
                    tilesMoving = true;
                    continue;
                }
                // Move in X
                int x = tileX[cell];
                int targetX = tileTargetX[cell];
                if (x != targetX) {
                    // The tile moves dist pixels per call and snaps once it is closer than dist.
                    // It returns true while any tile is still moving or waiting.
                    if (Math.abs(x - targetX) < dist) {
                        tileX[cell] = targetX;
                    } else {
                        tilesMoving = true;
                        if (x < targetX) {
                            tileX[cell] += dist;
                        } else {
                            tileX[cell] -= dist;
                        }
                    }
                }
                // Move in Y
                int y = tileY[cell];
                int targetY = tileTargetY[cell];
                if (y != targetY) {
                    if (Math.abs(y - targetY) < dist) {
                        tileY[cell] = targetY;
                    } else {
                        tilesMoving = true;
                        if (y < targetY) {
                            tileY[cell] += dist;
                        } else {
                            tileY[cell] -= dist;
                        }
                    }
                }
            }
        }
        return tilesMoving;
    }

    private static boolean smoothPositions(int dist) {
        boolean tilesMoving = false;
        for (int row = 0, rowStart = 0; row < boardRows; row++, rowStart += 7) {
            for (int col = 0, cell = rowStart; col < boardCols; col++, cell++) {
                if (moveDelays[cell] > 0) {
                    moveDelays[cell]--;
                    tilesMoving = true;
                    continue;
                }
                // Move in X
                int x = tileX[cell];
                int targetX = tileTargetX[cell];
                if (x != targetX) {
                    if (Math.abs(x - targetX) < dist) {
                        x = targetX;
                    } else {
                        tilesMoving = true;
                    }
                    // Each call halves the gap, for example 0 to 60 gives 30, 45, 52. Once the gap
                    // is under dist the tile snaps, since x already equals targetX.
                    tileX[cell] = (x + targetX) / 2;
                }
                // Move in Y
                int y = tileY[cell];
                int targetY = tileTargetY[cell];
                if (y != targetY) {
                    if (Math.abs(y - targetY) < dist) {
                        y = targetY;
                    } else {
                        tilesMoving = true;
                    }
                    tileY[cell] = (y + targetY) / 2;
                }
            }
        }
        return tilesMoving;
    }

    private static void refillColumns() {
        collapseKind = 4;
        for (int col = 0; col < 7; col++) {
            collapseColumn(collapseKind, col, 6, true);
        }
    }

    // dir, col and row: the direction and the cell that moves.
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
                    tileX[c] -= 30;
                    tileX[c - 1] += 30;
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
                    tileX[c] += 30;
                    tileX[c + 1] -= 30;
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
                    tileY[c] -= 28;
                    tileY[c - 7] += 28;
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
                    tileY[c] += 28;
                    tileY[c + 7] -= 28;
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













   public static int[] cellTypes2;









   public static int blinkCounter;




















   public static int levelCols;


   public static int boardMaxX;

   public static int boardMaxY;



















   public static int secondPick;








   public static int cameraX;




   public static boolean isAnimating;










   public static boolean bonusRound;


   public static boolean scanHintsDone;

   public static int availableMoves;

   public static int secondTicks;

   public static int comboTimer;

   public static int rotationSpeed;



   public static boolean hasFocus;

   public static int elapsedTicks;









   public static boolean tutorialShown;

   public static int howToPlayRecord;





   public static int levelSeedStart;


   public static int pointsPerTile;

   public static byte[] treasureLevelsDone;


   public static byte[] scoreAttackLevelsDone;


   public static byte[] uncoverLevelsDone;


   public static byte[] collectorLevelsDone;


   public static byte[] questLevelsDone;


   public static boolean animating;

   public static int levelTilesCleared;

   public static int comboEvents;

   public static int maxGroupsPerPass;


   public static int elapsedSeconds;

   public static boolean bannerShown;



   public static int hintsShownThisGame;

   public static int animTickAlt;






   // Lets tiles in a column fall into empty cells (25), skipping walls, and optionally refills from the top.
   private static void collapseColumn(int kind, int col, int maxRow, boolean fill) {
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
                           tileY[col + target * 7] += 28 * (row - target);
                           tileY[col + row * 7] = row * 28;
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
                        int newTile = pickTileColor(col, row);
                        setTile(idx, newTile);
                        // Cells are 30 px wide and 28 px tall throughout.
                        tileX[idx] = col * 30;
                        // New tiles stack above the board in order. With target 2, rows 2, 1 and 0
                        // start at y -28, -56 and -84.
                        tileY[idx] = (-1 - target + row) * 28;
                     }
                  }

                  // Cells whose home and current y differ get moveDelays raised by 0, 1, 2 and so
                  // on, counting from the bottom row upward.
                  int shift = 0;
                  for (int r = boardRows - 1; r >= 0; r--) {
                     int idx = col + r * 7;
                     if (tileY[idx] != tileTargetY[idx]) {
                        moveDelays[idx] += shift;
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

      // Clearing the marks and counters first makes runCount count only the runs through this
      // cell. Groups are still appended while groupRecordIndex is not negative.
      for (int k = 0; k < 49; k++) {
         cardValues[k] = 0;
      }
      runCellCount = 0;
      runCount = 0;

      markRuns(col, row);

      if (runCount > 0) {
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
            runCellCount = runCellCount + (right - left - 1);
            runCount = runCount + 1;
            // A negative groupRecordIndex turns off group recording. Otherwise each run appends its first
            // cell, orientation (2 across, 4 down) and length at groupRecordIndex.
            if (groupRecordIndex >= 0) {
               groupStarts[groupRecordIndex] = left + row * 7 + 1;
               groupOrientations[groupRecordIndex] = 2;
               groupSizes[groupRecordIndex++] = right - left - 1;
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
            runCellCount = runCellCount + (bottom - top - 1);
            runCount = runCount + 1;
            if (groupRecordIndex >= 0) {
               groupStarts[groupRecordIndex] = col + (top + 1) * 7;
               groupOrientations[groupRecordIndex] = 4;
               groupSizes[groupRecordIndex++] = bottom - top - 1;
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
      availableMoves = 0;
      for (int k = 0; k < 49; k++) {
         swapMatchDirs[k] = 0;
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
                     availableMoves++;
                  }
               }
               if (col < boardCols - 1) {
                  if (isMatchableTile(cellTypes[index], index + 1)) {
                     availableMoves++;
                  }
               }
               if (row > 0) {
                  if (isMatchableTile(cellTypes[index], index - 7)) {
                     availableMoves++;
                  }
               }
               if (row < boardRows - 1) {
                  if (isMatchableTile(cellTypes[index], index + 7)) {
                     availableMoves++;
                  }
               }
            }
            // Kind 21 always counts as one move.
            if (cellTypes[index] == 21) {
               availableMoves++;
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
                     // 2 to availableMoves.
                     swapMatchDirs[index] |= 2;
                     swapMatchDirs[index + 1] |= 1;
                     availableMoves += 2;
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
                     swapMatchDirs[index2] |= 8;
                     swapMatchDirs[index2 + 7] |= 4;
                     availableMoves += 2;
                  }
                  cellTypes[index2 + 7] = cellTypes[index2];
                  cellTypes[index2] = tmp;
               }
            }
         }
      }
      scanHintsDone = true;
   }

   private static void showHowToPlay() {
      tutorialShown = true;
      pushState();
      setState(7);
      phase = 0;
      redrawFlag = -1;
      drawPhase = -1;
   }

   private static void updateHowToPlay() {
      // Any key in the mask ends the pause. finishing is true only while these teardown calls run.
      if ((keyState & 0x14020) != 0) {
         finishing = true;
         popState();
         redrawFlag = -1;
         drawPhase = -1;
         resetInput(0);
         stateTicks = -2;
         stopSound();
         syncRecordStore(true);
         openWorldMap();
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
   private static void paintHowToPlay(Graphics graphics) {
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
         howToPlayRecord = 0;
         String title = getString(121);
         String controls = gameMode == 7 ? getString(56) : getString(textIndex);
         int pos = 0;
         layoutDialog(130, 197, smallFont, controls, smallFont, title, 216, 1,
               null, -1, false, 90, 11, gameMode != 7, (gameMode != 7) ? (infoPageIndex + 1) : (-1),
               (gameMode != 7) ? (infoPageCount) : (-1), true);

         return;
      }
      int pos = 0;
      // Skip the records of the frames already shown; each is a count followed by four bytes per sprite.
      for (int k = 0; k < howToPlayRecord; k++) {
         // A frame with 2 sprites occupies 1 + 4 * 2 = 9 bytes.
         pos += 1 + 4 * howToPlayFrames[pos];
      }

      byte count = howToPlayFrames[pos++];
      for (int k = 0; k < count; k++) {
         byte spriteId = howToPlayFrames[pos++];
         byte frame = howToPlayFrames[pos++];
         // Offsets are signed bytes in hundredths of a cell: 50 gives 15 px across, -128 gives
         // -38.
         int x = howToPlayFrames[pos++] * 30 / 100;
         int y = howToPlayFrames[pos++] * 28 / 100;
         sprites[39 + spriteId].drawFrame(graphics, frame, 120 + x, panelTopBorderY + 11 + 45 + y, 0, 0, 0);
      }

      // The animation advances one record every second frame and restarts at record 0 after the
      // last.
      if (frameCounter % 2 == 0) {
         if (pos >= howToPlayFrames.length) {
            howToPlayRecord = 0;
         } else {
            howToPlayRecord++;
         }
      }
   }

   private static void startLevelLoad() {
      setLoadTarget(4);
      setState(21);
   }

   private static void loadTreasureLevel() {
      treasureLevel = -1;
      if (treasureLevelsDone[14] == 1) {
         treasureLevelsDone[14] = 0;
      }
      // The result is the first of slots 0 to 13 whose flag is not 1, or 14 when all are set. Flag
      // 14 is cleared beforehand.
      do {
         treasureLevel++;
      } while (treasureLevel < 14 && treasureLevelsDone[treasureLevel] == 1);
      levelIndex = treasureLevel;
      timeLeft = 120;
      int level = treasureLevel;
      openResource("/d8", true);
      byte[] levelData = readResource(level, false);
      closeResource();
      // Level data is byte 0 columns, byte 1 rows, byte 2 colour count, then one byte per cell in
      // row order. Cells are stored at stride 7, so the column count must not exceed 7.
      boardCols = levelData[0];
      boardRows = levelData[1];
      setCursorCell(boardCols / 2, boardRows / 2);
      colorCount = levelData[2];
      int pos = 3;
      for (int row = 0; row < boardRows; row++) {
         for (int col = 0; col < boardCols; col++) {
            int cell = col + row * 7;
            // & 255 reads the byte unsigned, so the empty code is seen as 255 rather than -1.
            cellItems[cell] = levelData[pos] & 255;
            pos++;
            // Stored codes 5, 6 and 7 are the special tiles, 255 an empty cell.
            if (cellItems[cell] == 5) {
               cellItems[cell] = 256;
            }
            if (cellItems[cell] == 6) {
               cellItems[cell] = 512;
            }
            if (cellItems[cell] == 7) {
               cellItems[cell] = 768;
            }
            if (cellItems[cell] == 255) {
               cellItems[cell] = -1;
            }
         }
      }
      for (int k = 0; k < 5; k++) {
         pickupState[k] = 0;
         pickupIconFrames[k] = -1;
      }
      rebuildBoard();
   }

   /**
    * Same format as loadTreasureLevel, read from "/d9" at index cellIndex.
    */
   private static void loadLevelResource() {
      int level = cellIndex;
      openResource("/d9", true);
      byte[] levelData = readResource(level, false);
      closeResource();
      boardCols = levelData[0];
      boardRows = levelData[1];
      setCursorCell(boardCols / 2, boardRows / 2);
      colorCount = levelData[2];
      int pos = 3;
      for (int row = 0; row < boardRows; row++) {
         for (int col = 0; col < boardCols; col++) {
            int cell = col + row * 7;
            cellItems[cell] = levelData[pos] & 255;
            pos++;
            if (cellItems[cell] == 5) {
               cellItems[cell] = 256;
            }
            if (cellItems[cell] == 6) {
               cellItems[cell] = 512;
            }
            if (cellItems[cell] == 7) {
               cellItems[cell] = 768;
            }
            if (cellItems[cell] == 255) {
               cellItems[cell] = -1;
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
   private static void placeMultipliers() {
      int cellA = randomInt(boardCols) + randomInt(boardRows) * 7;
      if (cellItems[cellA] == -1) {
         cellItems[cellA] = 256;
      }
      int cellB = randomInt(boardCols) + randomInt(boardRows) * 7;
      if (cellItems[cellB] == -1) {
         cellItems[cellB] = 512;
      }
      int cellC = randomInt(boardCols) + randomInt(boardRows) * 7;
      if (cellItems[cellC] == -1) {
         cellItems[cellC] = 768;
      }
   }

   private static void newGame() {
      for (int k = 0; k < 6; k++) {
         colorPool[k] = k;
      }
      // Swaps keep colorPool a permutation of 0 to 5. Slot 3 picks its target kind from the
      // first colorCount entries, so colorCount must stay at most 6.
      for (int k = 0; k < 100; k++) {
         int pickA = randomInt(6);
         int pickB = randomInt(6);
         int tmp = colorPool[pickA];
         colorPool[pickA] = colorPool[pickB];
         colorPool[pickB] = tmp;
      }
      stopSound();
      System.gc();
      if (activeSlot != 5 && backgroundSprite != null) {
         backgroundSprite = null;
      }
      hintsShownThisGame = 0;
      animTickAlt = 0;
      firstPick = -1;
      secondPick = -1;
      syncRecordStore(true);
      redrawFlag = -1;
      drawPhase = -1;
      drawnScore = -1;
      drawnCardsMatched = -1;
      levelScore = 0;
      waveCol = -1;
      waveRow = -1;
      waveTimer = 0;
      waveDelay = 196 + randomInt(3) * 14;
      sparkleTimer = 0;
      bufferPos = 0;
      isAnimating = false;
      resetTypeCounts();
      goalReached = false;
      bonusRound = false;
      boardCols = 7;
      boardRows = 7;
      setCursorCell(boardCols / 2, boardRows / 2);
      animating = true;
      elapsedTicks = 0;
      secondTicks = 0;
      comboTimer = 0;
      hasFocus = true;
      rotationSpeed = 12;
      cameraX = 0;
      levelSeedStart = elapsedSeconds;
      blinkCounter = 0;
      hintY = -1;
      bonusMultiplier = -1;
      newWorld = -1;
      unlockedModeId = -1;
      demoMode = false;
      bannerShown = false;
      barValue = 1000;
      barTarget = 1000;
      elapsedTicks = 0;
      colorCount = 6;
      phase = 0;
      setGameState(0);
      clearSprites();
      for (int k = 0; k < 49; k++) {
         cellItems[k] = -1;
      }
      switch (activeSlot) {
         case 0: {
            loadTreasureLevel();
            break;
         }
         case 1: {
            timeLeft = 120;
            scoreAttackLevel = -1;
            if (scoreAttackLevelsDone[14] == 1) {
               scoreAttackLevelsDone[14] = 0;
            }
            do {
               scoreAttackLevel++;
            } while (scoreAttackLevel < 14 && scoreAttackLevelsDone[scoreAttackLevel] == 1);
            levelIndex = scoreAttackLevel;
            targetScore = scoreTargets[scoreAttackLevel];
            barValue = 1000;
            barTarget = 1000;
            rebuildBoard();
            placeMultipliers();
            break;
         }
         case 2: {
            uncoverLevel = -1;
            if (uncoverLevelsDone[14] == 1) {
               uncoverLevelsDone[14] = 0;
            }
            do {
               uncoverLevel++;
            } while (uncoverLevel < 14 && uncoverLevelsDone[uncoverLevel] == 1);
            levelIndex = uncoverLevel;
            timeLeft = 120;
            colorCount = 4;
            boardCols = 7;
            boardRows = 7;
            switch (uncoverLevel) {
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
            setCursorCell(boardCols / 2, boardRows / 2);
            // For example, uncoverLevel 1 gives a 5 by 4 board, 20 cells.
            cellsTotal = boardCols * boardRows;
            cellsUncovered = 0;
            shownUncovered = 0;
            rebuildBoard();
            placeMultipliers();
            animating = true;
            hudIconFrame = 0;
            break;
         }
         case 3: {
            collectorLevel = -1;
            if (collectorLevelsDone[14] == 1) {
               collectorLevelsDone[14] = 0;
            }
            do {
               collectorLevel++;
            } while (collectorLevel < 14 && collectorLevelsDone[collectorLevel] == 1);
            levelIndex = collectorLevel;
            timeLeft = 120;
            rebuildBoard();
            placeMultipliers();
            animating = true;
            targetKind = colorPool[randomInt(colorCount)];
            collectGoal = collectTargets[collectorLevel];
            shownCollected = 0;
            hudIconFrame = 0;
            break;
         }
         case 4: {
            loadLevel();
            setCursorCell(boardCols / 2, boardRows / 2);
            animating = false;
            break;
         }
         case 5: {
            setGameState(35);
            startNewGame();
            hasFocus = false;
            break;
         }
         case 6: {
            timeLeft = 120;
            rebuildBoard();
            int x = 1 + randomInt(boardCols - 2);
            int y = 1 + randomInt(boardRows - 2);
            cellItems[x + y * 7] = 30;
            questLevel = -1;
            if (questLevelsDone[14] == 1) {
               questLevelsDone[14] = 0;
            }
            do {
               questLevel++;
            } while (questLevel < 14 && questLevelsDone[questLevel] == 1);
            levelIndex = questLevel;
            break;
         }
         case 7: {
            rebuildBoard();
            placeMultipliers();
            break;
         }
         case 8: {
            levelScore = 0;
            timeLeft = cellTimeLimits[cellIndex + 1];
            loadLevelResource();
            animating = true;
            break;
         }
         default:
            break;
      }
      levelTilesCleared = 0;
      comboEvents = 0;
      levelMaxCascade = 0;
      maxGroupsPerPass = 0;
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
                  tileY[idx] = -28;
                  moveDelays[idx] = baseY;
                  col++;
                  idx++;
               }
            }
            // Each column then gets its own random extra lift, applied to all its rows.
            for (int col = 0; col < 7; col++) {
               int shift = randomInt(28);
               for (int row = 0; row < boardRows; row++) {
                  tileY[col + row * 7] -= shift;
               }
            }
         } else {
            layoutPieces(2 * randomInt(12));
            // Exchanges home and current coordinates for all 49 cells, so the positions
            // layoutPieces left in the home arrays become the starting ones.
            for (int k = 0; k < 49; k++) {
               int tmp = tileX[k];
               tileX[k] = tileTargetX[k];
               tileTargetX[k] = tmp;
               int tmp2 = tileY[k];
               tileY[k] = tileTargetY[k];
               tileTargetY[k] = tmp2;
            }
         }
      }
      timeLimit = timeLeft;
      resumeGameState = gameState;
      levelCols = boardCols;
      levelRows = boardRows;
      // For example, a 7 by 7 board spans 210 by 196 px.
      boardMaxX = 30 * levelCols;
      boardMaxY = 28 * levelRows;
      if (isAdventureLevel) {
         // For example, currentWorld 5 gives 30. Below, levelIndex 7 gives 10 * (2 + 1) = 30.
         pointsPerTile = 10 * (currentWorld / 2 + 1);
      } else {
         if (activeSlot == 7) {
            pointsPerTile = 50;
         } else {
            pointsPerTile = 10 * (levelIndex / 3 + 1);
         }
      }
      setGameState(19);
   }


    public static int[] cellTimers;
    public static int collected;
    public static int bestAge;
    public static int passScore;
    public static int clearMinCol;
    public static int clearMaxCol;
    public static int clearMinRow;
    public static int clearMaxRow;
    public static byte spreadDelay;
    public static int soundTickA;
    public static int tilesClearedTotal;
    public static int lineClearTotal;
    public static int areaClearTotal;
    public static int sessionTileCount;

    private static void resetTypeCounts() {
        for (int i = 0; i < 6; i++) {
            typeCounts[i] = 0;
            channelPans[i] = 0;
            levelTypeClears[i] = 0;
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

    // At a level's end the board's types are counted again, and with keepTallies the cleared-tile
    // tallies stay for the statistics screen; without it everything is zeroed as at a start.
    private static void resetTypeCounts(boolean keepTallies) {
        if (!keepTallies) {
            resetTypeCounts();
            return;
        }
        for (int i = 0; i < 6; i++) typeCounts[i] = 0;
        for (int i = 0; i < 49; i++)
            if ((cellTypes[i] & 255) < 6) typeCounts[cellTypes[i] & 255]++;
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
                    // cellItems uses for holes.
                    if (ct >= boardCols || r >= boardRows) { cellTypes[bt] = 26; continue; }
                    if (cellItems[bt] == 26) cellTypes[bt] = 26;
                    else {
                        // Values from colorPool index typeCounts directly, so each one must be
                        // a valid type index.
                        cellTypes[bt] = colorPool[randomInt(colorCount)];
                        typeCounts[cellTypes[bt]]++;
                    }
                }
            }
            // Repeats until a pass finds no match. matchedCellTotal only acts as the found flag here, so
            // it stays zero when runCellCount is zero.
            do {
                for (int i = 0; i < 49; i++) matchedCells[i] = 0;
                matchedCellTotal = 0;
                for (int br = 0; br < boardRows; br++)
                    for (int bc = 0; bc < boardCols; bc++)
                        if (matchedCells[bc + br * 7] == 0 && hasMatchAt(bc, br)) {
                            matchedCellTotal += runCellCount;
                            for (int i = 0; i < 49; i++) matchedCells[i] += cardValues[i];
                        }
                for (int i = 0; i < 49; i++)
                    if (matchedCells[i] != 0) { typeCounts[cellTypes[i]]--; cellTypes[i] = 25; }
                refillColumns();
            } while (matchedCellTotal != 0);
            scanHints();
        } while (availableMoves == 0);
        for (int r = 0; r < 7; r++) for (int ct = 0; ct < 7; ct++) {
            int idx = ct + r * 7; tileX[idx] = columnX[ct]; tileY[idx] = rowY[r];
            tileTargetX[idx] = columnX[ct]; tileTargetY[idx] = rowY[r];
        }
        for (int i = 0; i < 49; i++) {
            drawnTypes[i] = cellTypes[i]; cellStates[i] = 2; moveDelays[i] = 0;
            // In state 17, cellCover and cellClearCounts keep their values.
            if (gameState != 17) { cellCover[i] = 1; cellClearCounts[i] = 0; }
        }
        // cellsUncovered is kept only for slot 2 in state 17.
        if (activeSlot != 2 || gameState != 17) cellsUncovered = 0;
        autoPlay = false; availableMoves = 0;
    }

    private static void updateBoardIntro() {
        // On the first tick phase goes from 0 to 30: it is set to 29 here and then incremented by
        // the else branch below.
        if (phase == 0) { phase = 29; playSound(33); }
        if (activeSlot == 8 && phase == 29) { stopSound(); playSound(33); }
        if (phase == 30) {
            // Levels up to 4 move cards in fixed steps and later levels ease them. Either way the
            // phase waits until movement ends.
            if (levelIndex <= 4) { if (!stepPositions(28)) phase++; }
            else { if (!smoothPositions(2)) phase++; }
        } else { phase++; if (phase >= 37) { setGameState(45); phase = 0; } }
    }

    private static void updateGoalDialog() {
        if (keyState != 0) {
            phase++; redrawFlag = -1; for (int i = 0; i < 49; i++) cellStates[i] = 2;
            // Two key presses close the dialog and return to the focus saved in resumeGameState.
            if (phase == 2) { setGameState(resumeGameState); phase = 0; drawPhase = -1; for (int i = 0; i < 49; i++) cellStates[i] = 2; if (activeSlot == 8 && cursorRow2 == 0) playSound(0); }
        }
    }

    private static void paintGoalDialog(Graphics gFrm) {
        String wsHint = null, wsMsg = null, wsHdr = null;
        if (redrawFlag != 0) {
            for (int i = 0; i < 49; i++) cellStates[i] = 2;
            drawCellSprites(screenGraphics); drawHud(); redrawFlag = 0; drawPhase = 0;
            if (phase == 0) {
                switch (activeSlot) {
                // Slot n tests bit 1 << n of collected, so slot 0 uses 0x1 and slot 6 uses 0x40.
                case 0: wsHdr = getString(8); if ((collected & 0x1) != 0) wsMsg = getString(115); else if (treasureLevel == 0) wsMsg = getString(194); break;
                case 1: wsHdr = getString(9); if ((collected & 0x2) != 0) wsMsg = getString(116); else if (scoreAttackLevel == 0) wsMsg = getString(195); break;
                case 2: wsHdr = getString(10); if ((collected & 0x4) != 0) wsMsg = getString(117); else if (uncoverLevel == 0) wsMsg = getString(196); break;
                case 3: wsHdr = getString(11); if ((collected & 0x8) != 0) wsMsg = getString(118); else if (collectorLevel == 0) wsMsg = getString(197); break;
                case 4: wsHdr = getString(12); if ((collected & 0x10) != 0) wsMsg = getString(119); else if (puzzleLevel == 0) wsMsg = getString(198); break;
                case 5: wsHdr = getString(13); if ((collected & 0x20) != 0) wsMsg = getString(120); else if (pairsLevel == 0) wsMsg = getString(199); break;
                case 6: wsHdr = getString(14); if ((collected & 0x40) != 0) wsMsg = getString(114); else if (questLevel == 0) wsMsg = getString(108); break;
                case 8: if (cellIndex == bestScore && cellCleared[cellIndex] == 1) { wsHdr = getString(3); wsMsg = getString(113); } break;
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
                case 1: { String wsFmt = getString(102); int nO = wsFmt.indexOf('*'); wsMsg = wsFmt.substring(0, nO) + targetScore + wsFmt.substring(nO + 1); break; }
                case 2: wsMsg = getString(111); break;
                case 3: { String wsFmt = getString(110); int nO = wsFmt.indexOf('*'); wsMsg = wsFmt.substring(0, nO) + collectGoal + wsFmt.substring(nO + 1); break; }
                case 4: wsMsg = getString(105); break;
                case 5: wsMsg = getString(112); break;
                case 6: { String wsFmt = getString(106);
                    // These constants are bitmasks tested at bit questLevel.
                    if (cursorRow2 == 4 && (1482 & 1 << questLevel) != 0) wsFmt = getString(107);
                    else if ((cursorRow2 == 6 || cursorRow2 == 5) && (4046 & 1 << questLevel) != 0) wsFmt = getString(107);
                    // The difficulty string must contain ':'. Only the text before it is shown.
                    int nO = wsFmt.indexOf('*'); String wsDiff = getString(201 + questLevel); String wsDiffTxt = wsDiff.substring(0, wsDiff.indexOf(':'));
                    wsMsg = wsFmt.substring(0, nO) + wsDiffTxt + wsFmt.substring(nO + 1); break; }
                case 7: wsHdr = getString(15); wsMsg = getString(104); break;
                case 8: wsMsg = getString(465) + " " + formatUnit(cellTargetScores[cellIndex + 1]); break;
                }
            }
            // lineHeight is forced to 1 while measuring and drawing, then restored from nPI.
            int nPI = smallFont.lineSpacing; smallFont.lineSpacing = 1; int nY = 0, nYPrev = 0;
            nY += 24;
            // Sprite.lineBreaks is shared static state that each layout call overwrites, so
            // layout must run just before it is read. Height is lines * glyphWidth plus (lines -
            // 1) * lineHeight.
            if (wsHint != null) { smallFontBg.wrapText(wsHint, 157); nY = 24 + (Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * smallFontBg.lineSpacing); }
            if (wsMsg != null) { if (wsHint != null) nY += 16; nYPrev = nY;
                if (isAdventureLevel && wsHint != null) { cursorFont.wrapText(wsMsg, 157); nY += Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * cursorFont.lineSpacing; }
                else { smallFont.wrapText(wsMsg, 157); nY += Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * smallFont.lineSpacing; } }
            // 24 pixels of padding go above and below the text. The panel is centred on y 134, so
            // with nY 100 its top is at 84.
            nY += 24; int nHgt = nY >> 1;
            if (wsHdr == null) drawPanelWithFlags(screenGraphics, 134 - (nHgt + 0), nY + 0, false, (Sprite) null, (String) null, false, true);
            else drawPanelWithFlags(screenGraphics, 134 - nHgt, nY, true, smallFont, wsHdr, false, true);
            if (wsHint != null) { smallFontBg.drawWrappedText(screenGraphics, wsHint, smallFontBg.wrapText(wsHint, 157), 120, panelTopBorderY + 15, 0, -1, 17); }
            // Layout is redone before each draw because the measuring pass above overwrote
            // charsPerLine with another text's line count.
            if (wsMsg != null) { if (isAdventureLevel && wsHint != null) { cursorFont.drawWrappedText(screenGraphics, wsMsg, cursorFont.wrapText(wsMsg, 157), 120, panelTopBorderY + nYPrev, 0, -1, 17); }
                else { smallFont.drawWrappedText(screenGraphics, wsMsg, smallFont.wrapText(wsMsg, 157), 120, panelTopBorderY + nYPrev, 0, -1, 17); } }
            smallFont.lineSpacing = nPI;
        }
        gFrm.drawImage(background, 0, 0, 0); drawCaption(gFrm, smallFont, getString(71), 1); drawBarSparkle(gFrm);
    }

    private static void updateSplash() {
        if (keyState != 0) {
            phase++; redrawFlag = -1; drawPhase = -1;
            if (isAdventureLevel) { redrawFlag = -1; drawPhase = -1; phase = 0; showResults(); }
            else { redrawFlag = -1; drawPhase = -1; phase = 0; if (activeSlot >= 0 && activeSlot <= 4 || activeSlot == 6) { showResults(); }
                else if (activeSlot == 5) setGameState(36); }
        }
    }

    private static void paintSplash(Graphics gFrm) {
        String wsHdr = null;
        if (redrawFlag != 0) {
            screenGraphics.setClip(0, 0, 240, 260); redrawFlag = 0;
            if (phase == 0) wsHdr = getString(471);
            smallFontBg.wrapText(wsHdr, 157); int nY = 0;
            nY += 24; nY += Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * smallFontBg.lineSpacing;
            nY += 24; int nHgt = nY >> 1;
            drawPanelWithFlags(screenGraphics, 134 - nHgt, nY, false, (Sprite) null, (String) null, false, true);
            smallFontBg.drawWrappedText(screenGraphics, wsHdr, smallFontBg.wrapText(wsHdr, 157), 120, 129, 0, -1, 3);
        }
        gFrm.drawImage(background, 0, 0, 0); drawCaption(gFrm, smallFont, getString(71), 1); drawBarSparkle(gFrm);
    }

    private static void restartLevel() {
        switch (gameState) {
        // Saves 35 in resumeGameState so updateGoalDialog returns to this stage.
        case 35: resetBoard(); resumeGameState = gameState; setGameState(19); break;
        default: newGame(); break;
        }
    }

    private static void tickSpread() {
        if (animating == false) return;
        // spreadDelay is a byte, so it wraps to -128 after 127. It only advances while animating.
        spreadDelay++;
    }

    // Counts a cleared cell towards the per-type totals and the collect goal.
    private static void tallyCell(int nP) {
        int nType = (cellTypes[nP] & 255);
        if (activeSlot == 3 && nType == targetKind) {
            int x = boardOriginX + tileX[nP] + 15, y = boardOriginY + tileY[nP] + 14;
            addSprite(new SpriteInstance(1, tileEffectSprite, new int[] { 0, nType }, x, y, 30, 14));
        }
        // Types 6 and above get the sprite above but are not counted.
        if (nType >= 6) return; sessionTileCount++;
        levelTilesCleared++; tilesClearedTotal++; levelTypeClears[nType]++; typeClearTotals[nType]++;
        // The collect goal is met once the target type's count reaches collectGoal.
        if (activeSlot == 3 && nType == targetKind && levelTypeClears[targetKind] >= collectGoal) {
            goalReached = true; collectorLevelsDone[collectorLevel] = 1;
        }
    }

    // Clears a whole row (alongRow true) or column, chaining into special cells.
    private static void spreadFill(int lineCol, int lineRow, boolean alongRow, int lineDelay) {
        lineClearTotal++; passScore += pointsPerTile * 5;
        if (alongRow) {
            clearMinCol = 0; clearMaxCol = boardCols - 1;
            for (int i = 0; i < boardCols; i++) {
                int cell = i + lineRow * 7;
                if (cellTypes[cell] != 25 && !isWall(cellTypes[cell])) {
                    // A zero distance means the cell has not been reached yet, so it is tallied
                    // only once.
                    if (clearCountdowns[cell] == 0) tallyCell(cell);
                    // Keeps the shortest non-zero flash delay when several chains reach the same
                    // cell.
                    if (cellFlashTimers[cell] == 0 || cellFlashTimers[cell] > lineDelay) cellFlashTimers[cell] = (byte) lineDelay;
                    // The chain only fires when this cell gets a new or lower non-zero stamp. This
                    // keeps a cell from re-triggering at the stamp it already holds.
                    if (clearCountdowns[cell] == 0 || clearCountdowns[cell] > spreadDelay) {
                        clearCountdowns[cell] = spreadDelay; tickSpread();
                        cardValues[cell] = 2;
                        // Chained specials start 5 ticks later than the cell that set them off.
                        if ((cellTypes[cell] & 0xF00) != 0) spreadNeighbors(i, lineRow, lineDelay + 5);
                        else if ((cellTypes[cell] & 4096) != 0) spreadFill(i, lineRow, false, lineDelay + 5);
                    }
                }
            }
        } else {
            clearMinRow = 0; clearMaxRow = boardRows - 1;
            for (int i = 0; i < boardRows; i++) {
                int cell = lineCol + i * 7;
                if (cellTypes[cell] != 25 && !isWall(cellTypes[cell])) {
                    if (clearCountdowns[cell] == 0) tallyCell(cell);
                    if (cellFlashTimers[cell] == 0 || cellFlashTimers[cell] > lineDelay) cellFlashTimers[cell] = (byte) lineDelay;
                    if (clearCountdowns[cell] == 0 || clearCountdowns[cell] > spreadDelay) {
                        clearCountdowns[cell] = spreadDelay; tickSpread();
                        cardValues[cell] = 1;
                        if ((cellTypes[cell] & 0xF00) != 0) spreadNeighbors(lineCol, i, lineDelay + 5);
                        else if ((cellTypes[cell] & 4096) != 0) spreadFill(lineCol, i, true, lineDelay + 5);
                    }
                }
            }
        }
    }

    // Clears the 3x3 area around a cell, chaining into special cells.
    private static void spreadNeighbors(int areaCol, int areaRow, int areaDelay) {
        areaClearTotal++; passScore += pointsPerTile * 5;
        // Clamps to the board edges. The max test uses ==, so areaCol and areaRow must already lie
        // inside the board.
        int nMinCol = areaCol > 0 ? areaCol - 1 : 0; int nMaxCol = areaCol == boardCols - 1 ? areaCol : areaCol + 1;
        int nMinRow = areaRow > 0 ? areaRow - 1 : 0; int nMaxRow = areaRow == boardRows - 1 ? areaRow : areaRow + 1;
        for (int nC = nMinCol; nC <= nMaxCol; nC++) for (int nR = nMinRow; nR <= nMaxRow; nR++) {
            int cell = nC + nR * 7;
            if (cellTypes[cell] != 25 && !isWall(cellTypes[cell])) {
                if (clearCountdowns[cell] == 0) tallyCell(cell);
                if (cellFlashTimers[cell] == 0 || cellFlashTimers[cell] > areaDelay) cellFlashTimers[cell] = (byte) areaDelay;
                if (clearCountdowns[cell] == 0 || clearCountdowns[cell] > spreadDelay) {
                    clearCountdowns[cell] = spreadDelay; tickSpread();
                    cardValues[cell] = 2;
                    if ((cellTypes[cell] & 0xF00) != 0) spreadNeighbors(nC, nR, areaDelay + 5);
                    else if ((cellTypes[cell] & 4096) != 0) spreadFill(nC, nR, randomInt(2) != 0, areaDelay + 5);
                }
            }
        }
    }

    private static void spreadCell(int nP) {
        // Only cells marked in cardValues, not yet stamped, and not walls are spread.
        if (cardValues[nP] == 0 || clearCountdowns[nP] != 0 || isWall(cellTypes[nP])) return;
        int nCol = nP % 7, nRow = nP / 7;
        // The flash delay is forced to at least 1 so it is never left at zero, which means unset.
        if (cellFlashTimers[nP] == 0) cellFlashTimers[nP] = 1;
        clearCountdowns[nP] = spreadDelay; tickSpread();
        if ((cellTypes[nP] & 0xF00) != 0) { spreadNeighbors(nCol, nRow, 5); cellAlpha[nP] = 127; }
        else if ((cellTypes[nP] & 4096) != 0) { spreadFill(nCol, nRow, true, 5); cellAlpha[nP] = 127; }
        tallyCell(nP);
        // Widens the column and row range to cover this cell. The upper bounds are exclusive,
        // hence nCol + 1 and nRow + 1.
        if (nCol < clearMinCol) clearMinCol = nCol; if (nCol + 1 > clearMaxCol) clearMaxCol = nCol + 1;
        if (nRow < clearMinRow) clearMinRow = nRow; if (nRow + 1 > clearMaxRow) clearMaxRow = nRow + 1;
    }

    private static void collectMultiplier(int multiplier, int pickupX, int pickupY) {
        playSound(8); scoreMultiplier *= multiplier;
        SpriteInstance spr; addSprite(spr = new SpriteInstance(1, new int[] { multiplier - 2 }, sprites[37], pickupX, pickupY));
        // These offsets undo the +15 and +14 that tallyCell adds to reach a cell's centre.
        pickupX -= 15; pickupY -= 14;
        addSprite(spr = new SpriteInstance(1, new int[] { 1 }, sprites[38], pickupX, pickupY));
    }

    private static void showScorePopup(int scoreGain, int scoreX, int scoreY) {
        // Zero or negative amounts show no popup and add no score.
        if (scoreGain <= 0) return;
        // Draw mode 1 applies only while the popup sprite is created and is then reset to 0.
        cursorFont.setPalette(1);
        if (activeSlot == 1) { insertSprite(new SpriteInstance(4, new int[] { scoreGain, 0, 10, 208, 244 }, cursorFont, scoreX, scoreY), 100); }
        else {
            insertSprite(new SpriteInstance(2, new int[] { scoreGain, 0, 0 }, cursorFont, scoreX, scoreY), 100);
            // While animating, bufferPos restarts at this amount. Otherwise it accumulates.
            levelScore += scoreGain; if (isAnimating) bufferPos = scoreGain; else bufferPos += scoreGain;
        }
        cursorFont.setPalette(0);
    }


    public static int[] cellAnchorY;
    public static int bonusSpeed;
    public static boolean levelWon;
    public static boolean fullBoardMode;



    public static int bestGroupsPerPass;

    public static int bestSessionTiles;
    public static int match3Total;
    public static int match4Total;
    public static int match5Total;
    public static int lastAdventureScore;

    public static int activeSpriteCount;


    /**
     * Runs one step of a resolve pass. After the ++ below, phase goes 0 to 1 (setup, set straight
     * to 2), stays at 2 while any flash timer counts down, stays at 3 while any clearCountdowns
     * counts down, and finalises once no countdown ran this call and activeSpriteCount is 0. Each
     * countdown loop sets phase one below its own stage, so the next call's ++phase returns to
     * that same stage.
     */
    private static void updateResolve() {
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
                clearCountdowns[cell] = 0;
                cellFlashTimers[cell] = 0;
                if (groupCount != 0) {
                    cellAlpha[cell] = 0;
                }
            }
            clearMinCol = boardCols;
            clearMaxCol = 0;
            clearMinRow = boardRows;
            clearMaxRow = 0;
            spreadDelay = 7;
            passScore = 0;
            scoreMultiplier = 1;
            for (int g = 0; g < groupCount; ++g) {
                // Groups of 3, 4 and 5 are tallied separately; longer groups are not counted here.
                switch (groupSizes[g]) {
                    case 3 -> ++match3Total;
                    case 4 -> ++match4Total;
                    case 5 -> ++match5Total;
                    default -> {
                    }
                }
            }
            // comboEvents counts passes with more than one group. maxGroupsPerPass and bestGroupsPerPass
            // keep the highest number of groups in one pass, not the longest group.
            if (groupCount > 1) {
                ++comboEvents;
                if (maxGroupsPerPass < groupCount) {
                    maxGroupsPerPass = groupCount;
                }
                if (bestGroupsPerPass < groupCount) {
                    bestGroupsPerPass = groupCount;
                }
            }
            // The score is only computed for these slots; any other slot keeps passScore at 0.
            if (activeSlot == 0 || activeSlot == 1 || activeSlot == 2 || activeSlot == 3 || activeSlot == 7 || activeSlot == 6 || activeSlot == 8) {
                if (groupCount == 0) {
                    passScore = 4 * pointsPerTile;
                    for (int cell = 0; cell < 49; ++cell) {
                        if (cardValues[cell] != 0) {
                            passScore += pointsPerTile;
                        }
                    }
                } else if (fullBoardMode) {
                    int count = 0;
                    for (int cell = 0; cell < 49; ++cell) {
                        if (cardValues[cell] != 0) {
                            ++count;
                        }
                    }
                    passScore = count * pointsPerTile;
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
                    // For two groups of 3 and 4 with cascadeLevel 1, count is 1 + 4 = 5, so
                    // passScore is (2 * 5 + 0) * pointsPerTile = 10 * pointsPerTile.
                    passScore = (groupCount * count + cascadeLevel - 1) * pointsPerTile;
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
                        // Per group, only the first cell equal to secondPick or firstPick gets
                        // cellAlpha = size. Otherwise a fixed cell near the middle gets 4 or 7
                        // after the loop. Values 4 to 7 stop phase 2 from drawing the tileEffectSprite
                        // overlay.
                        if (size > 3 && cascadeLevel == 1 && flagged == 0 && (groupStarts[g] + j == secondPick || groupStarts[g] + j == firstPick)) {
                            cellAlpha[groupStarts[g] + j] = (byte) size;
                            flagged = 1;
                        }
                        if (cascadeLevel == 1 && !fullBoardMode && activeSlot != 4 && groupCount > 1 && (groupStarts[g] + j == secondPick || groupStarts[g] + j == firstPick)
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
                    if (cascadeLevel == 3) {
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
                        if (size > 3 && cascadeLevel == 1 && flagged == 0 && (groupStarts[g] + j * 7 == secondPick || groupStarts[g] + j * 7 == firstPick)) {
                            cellAlpha[groupStarts[g] + j * 7] = (byte) size;
                            flagged = 1;
                        }
                        if (cascadeLevel == 1 && !fullBoardMode && activeSlot != 4 && groupCount > 1 && (groupStarts[g] + j * 7 == secondPick || groupStarts[g] + j * 7 == firstPick)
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
                    if (cascadeLevel == 3) {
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
                    SpriteInstance sprite;
                    insertSprite(sprite = new SpriteInstance(2, new int[]{468, 7, 1}, smallFont, x, y), 51);
                }
            }
            for (g = 0; g < 49; ++g) {
                spreadCell(g);
            }
            if (sessionTileCount > bestSessionTiles) {
                bestSessionTiles = sessionTileCount;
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
        // While slot 6 has goalReached set, every call returns here and the countdown stages never
        // run. The call after setup, at phase 3, posts the score and closes the round.
        if (activeSlot == 6 && goalReached) {
            if (phase == 3) {
                passScore *= scoreMultiplier;
                showScorePopup(passScore, boardOriginX + (clearMinCol + clearMaxCol) * 30 / 2, boardOriginY + (clearMinRow + clearMaxRow) * 28 / 2);
                levelWon = false;
                if (questLevel >= 0) {
                    questLevelsDone[questLevel] = 1;
                }
                syncRecordStore(true);
                phase = 0;
                wobbleTicks = 0;
                clearSprites();
                setGameState(6);
                clearRegion(3, 245, 11, 13);
            }
            return;
        }
        if (activeSlot == 6 && levelWon) {
            if (phase == 1) {
                int textId;
                setCurrentText(getString(textId = (370 + questLevel)));
                initAutoScreen(1);
                setCurrentText(getString(textId));
                setSubText(getString(68));
                setFooterText(getString(462));
                computeContentSize();
                startPanelSlide(5, 5);
            } else {
                levelWon = false;
                startLevelLoad();
            }
        }
        if (phase == 2) {
            for (int cell = 0; cell < 49; ++cell) {
                if (clearCountdowns[cell] != 0) {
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
                                SpriteInstance sprite;
                                insertSprite(sprite = new SpriteInstance(1, new int[]{0}, sprites[(39 + type)], x, y), 1);
                                if (cellAlpha[cell] <= 3 || cellAlpha[cell] > 7) {
                                    insertSprite(sprite = new SpriteInstance(1, new int[]{0, type}, tileEffectSprite, x, y), 1);
                                }
                                if (linkCell == cell && markCell == -1) {
                                    insertSprite(sprite = new SpriteInstance(2, new int[]{467, 7, 1}, smallFont, x, y), 51);
                                }
                            }
                            // Flag 3840 (the cascadeLevel 3 pieces) plays sound 19. Flag 4096
                            // (size-4 pieces) also adds two frames from sprites[30]: 0 and 1 when
                            // the card value is 1, otherwise 2 and 3.
                            if (cardValues[cell] != 0) {
                                if ((cellTypes[cell] & 3840) != 0) {
                                    playSound(19);
                                } else if ((cellTypes[cell] & 4096) != 0) {
                                    int val;
                                    val = cardValues[cell] == 1 ? 0 : 2;
                                    addSprite(new SpriteInstance(1, new int[]{val}, sprites[30], x, y));
                                    addSprite(new SpriteInstance(1, new int[]{val + 1}, sprites[30], x, y));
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
            // When any bit of 16416 is set in keysHeld, every running distance drops to 1, so the
            // loop below finishes them all this call.
            if ((keysHeld & 16416) != 0) {
                for (int cell = 0; cell < 49; ++cell) {
                    if (clearCountdowns[cell] > 0) {
                        clearCountdowns[cell] = 1;
                    }
                }
            }
            for (int cell = 0; cell < 49; ++cell) {
                if (clearCountdowns[cell] > 0) {
                    int x;
                    phase = 2;
                    --clearCountdowns[cell];
                    if (animating && clearCountdowns[cell] == 0) {
                        // Cell c sits at column c % 7 and row c / 7 on a 30 by 28 pixel grid. For
                        // example, cell 17 is column 3, row 2, with its corner at the origin plus
                        // (90, 56). sprites[34] is drawn at that corner; other sprites add (15,
                        // 14) to reach the centre.
                        int col = cell % 7;
                        int row = cell / 7;
                        x = boardOriginX + col * 30;
                        int y = boardOriginY + row * 28;
                        ++cellClearCounts[cell];
                        if (cellClearCounts[cell] > bestAge) {
                            bestAge = cellClearCounts[cell];
                        }
                        if (cellCover[cell] > 0) {
                            SpriteInstance sprite;
                            addSprite(sprite = new SpriteInstance(1, new int[]{0}, sprites[34], x, y));
                            markActive(sprite);
                            --cellCover[cell];
                            if (cellCover[cell] == 0) {
                                // A newly uncovered cell with no pickup can become a kind-20
                                // bonus. That needs three things: the slot's slotHasTimer entry is
                                // set, timeLeft is under half of timeLimit, and
                                // randomInt(100) comes out below 5.
                                if (cellItems[cell] == -1 && slotHasTimer[activeSlot] && timeLeft < timeLimit / 2 && randomInt(100) < 5) {
                                    cellItems[cell] = 20;
                                }
                                // Slot 2 counts fully uncovered cells and is won when
                                // cellsUncovered reaches cellsTotal.
                                if (activeSlot == 2) {
                                    ++cellsUncovered;
                                    if (cellsUncovered == cellsTotal) {
                                        goalReached = true;
                                        uncoverLevelsDone[uncoverLevel] = 1;
                                    }
                                }
                                sprites[34].drawFrame(screenGraphics, 3, x, y, 0, 0, 0);
                            }
                        } else {
                            SpriteInstance sprite;
                            addSprite(sprite = new SpriteInstance(1, new int[]{1}, sprites[34], x, y));
                            markActive(sprite);
                        }
                        playSound(9);
                        if (cellItems[cell] >= 0) {
                            int x2;
                            int y2;
                            int allCollected;
                            int bonusKind = cellItems[cell];
                            x += 15;
                            y += 14;
                            if (bonusKind == 20) {
                                // This adds a quarter of timeLimit, capped at timeLimit.
                                // With timeLimit 400 and timeLeft 350, the sum 450 is
                                // clamped to 400.
                                timeLeft += timeLimit / 4;
                                if (timeLeft > timeLimit) {
                                    timeLeft = timeLimit;
                                }
                                playSound(16);
                                SpriteInstance sprite;
                                (sprite = new SpriteInstance(1, new int[]{0}, sprites[35], x, y)).delay = 3;
                                addSprite(sprite);
                                markActive(sprite);
                                cooldown = 5;
                                cellItems[cell] = -1;
                            } else if (bonusKind == 768) {
                                collectMultiplier(4, x, y);
                                cooldown = 5;
                                cellItems[cell] = -1;
                            } else if (bonusKind == 512) {
                                collectMultiplier(3, x, y);
                                cooldown = 5;
                                cellItems[cell] = -1;
                            } else if (bonusKind == 256) {
                                collectMultiplier(2, x, y);
                                cooldown = 5;
                                cellItems[cell] = -1;
                            } else if (bonusKind == 30) {
                                playSound(17);
                                SpriteInstance sprite;
                                (sprite = new SpriteInstance(1, new int[]{questLevel}, sprites[36], x, y)).scale = 65536;
                                sprite.delay = 3;
                                addSprite(sprite);
                                addSprite(new SpriteInstance(0, 20, sprites[29], 0, x, y, -1));
                                cooldown = 20;
                                cellItems[cell] = -1;
                                goalReached = true;
                                clearRegion(3, 245, 11, 13);
                            } else {
                                playSound(17);
                                // Any kind other than 20, 256, 512, 768 and 30 indexes pickupIconX
                                // and pickupState, so it must be 0 to 4. revealCell accepts the
                                // same range.
                                x2 = pickupIconX[bonusKind];
                                y2 = -1;
                                // Only the first pickup of each kind sets pickupState to 30 and
                                // passes 10 instead of -1 to the sprite.
                                if (pickupState[bonusKind] == 0) {
                                    pickupState[bonusKind] = 30;
                                    y2 = 10;
                                }
                                SpriteInstance sprite;
                                (sprite = new SpriteInstance(5, new int[]{x2, 10, bonusKind, 9, y2}, sprites[33], x, y)).delay = 3;
                                insertSprite(sprite, 90);
                                markActive(sprite);
                                addSprite(new SpriteInstance(0, 10, sprites[29], 0, x, y, -1));
                                // The bonus round starts only once all five pickupState entries
                                // are nonzero. It holds the loop with a cooldown of 50 while six
                                // piece sprites appear at random points.
                                allCollected = 1;
                                for (int t = 0; t < 5; ++t) {
                                    if (pickupState[t] == 0) {
                                        allCollected = 0;
                                    }
                                }
                                // The collected cell becomes type 26 with no card value. The
                                // end-of-pass sweep leaves it alone, and flagCell and showCellHint
                                // skip it.
                                cellTypes[cell] = 26;
                                cardValues[cell] = 0;
                                cellStates[cell] = 2;
                                drawCell(screenGraphics, cell, boardOriginX + tileX[cell], boardOriginY + tileY[cell]);
                                if (allCollected != 0) {
                                    cooldown = 50;
                                    bonusRound = true;
                                    goalReached = true;
                                    clearRegion(3, 245, 11, 13);
                                    treasureLevelsDone[treasureLevel] = 1;
                                    for (int t = 0; t < 6; ++t) {
                                        int rx = 20 + randomInt(200);
                                        int ry = 40 + randomInt(180);
                                        SpriteInstance sprite1;
                                        (sprite1 = new SpriteInstance(0, 5, sprites[(39 + t)], 0, rx, ry, -1)).delay = 10 + t * 5;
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
            passScore *= scoreMultiplier;
            // This averages the two column values and the two row values in pixels. For example,
            // columns 2 and 4 give boardOriginX + 6 * 30 / 2 = boardOriginX + 90.
            showScorePopup(passScore, boardOriginX + (clearMinCol + clearMaxCol) * 30 / 2, boardOriginY + (clearMinRow + clearMaxRow) * 28 / 2);
            // Slot 1 is won once levelScore plus this pass's score reaches targetScore. Slot 8 ends once
            // levelScore reaches the next cellTargetScores entry, and it returns before the rest of the pass
            // is finalised.
            if (activeSlot == 1 && levelScore + passScore >= targetScore) {
                goalReached = true;
                scoreAttackLevelsDone[scoreAttackLevel] = 1;
            }
            if (activeSlot == 8) {
                lastAdventureScore = levelScore;
                if (levelScore >= cellTargetScores[cellIndex + 1]) {
                    goalReached = true;
                    phase = 0;
                    wobbleTicks = 0;
                    setGameState(6);
                    clearRegion(3, 245, 11, 13);
                    return;
                }
            }
            int g;
            // This clears the bit set in phase 2, so the next pass sees plain type values.
            for (g = 0; g < 49; ++g) {
                cellTypes[g] &= ~32768;
            }
            // On cascadeLevel 1, a size-4 group gets flag 4096 and sound 18, and a group of 5 or
            // more gets flag 128 and sound 20. The flag goes on the plain piece nearest the
            // group's middle.
            if (cascadeLevel == 1 && !fullBoardMode) {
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
                            queueHint(cellTypes[found]);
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
                            queueHint(cellTypes[cellPos]);
                        }
                        break;
                    }
                }
            } else if (activeSlot != 4 && cascadeLevel == 3 && !fullBoardMode) {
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
                        queueHint(cellTypes[found]);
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
        // A type-26 cell is revealed again only when its cellItems value is a pickup kind from 0
        // to 4, and it is then drawn as piece type 0. Any other type-26 cell is left untouched.
        if (cellTypes[cell] == 26) {
            if (cellItems[cell] >= 0 && cellItems[cell] < 5) {
                cellTypes[cell] = 0;
            } else {
                return;
            }
        }

        int type;
        int x;
        int y;
        if ((type = cellTypes[cell] & 255) < 6 ) {
            x = boardOriginX + tileX[cell] + 15;
            y = boardOriginY + tileY[cell] + 14;
            SpriteInstance sprite;
            addSprite(sprite = new SpriteInstance(1, new int[]{0}, sprites[(39 + type)], x, y));
            addSprite(sprite = new SpriteInstance(1, new int[]{0, type}, tileEffectSprite, x, y));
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
        x = boardOriginX + tileX[cell];
        y = boardOriginY + tileY[cell];
        SpriteInstance sprite2;
        addSprite(sprite2 = new SpriteInstance(1, new int[]{2}, sprites[34], x, y));
        cellTypes[cell] = 25;
    }

    /**
     * Works like flagCell, but the frame-2 sprite waits a delay of 10 and the cell type is not
     * changed.
     */
    private static void showCellHint(int cell) {
        SpriteInstance sprite2;

        if (cellTypes[cell] == 26) {
            return;
        }
        int x = boardOriginX + tileX[cell];
        int y = boardOriginY + tileY[cell];
        (sprite2 = new SpriteInstance(1, new int[]{2}, sprites[34], x, y)).delay = 10;
        addSprite(sprite2);
    }

    public static int charsPerLine;
    public static int activeLines;
    public static int adventureTotal;
    public static int quickPlayTotal;
    public static byte[] puzzleLevelsDone;
    public static int counterC;
    public static boolean isLevelDone;
    public static int resultRow;
    public static int resultsTop;
    public static int shownTypeCount;
    public static int undoIndex;
    public static int undoNewest;
    public static int bestPairsAccuracy;
    public static int pairAttempts;
    public static byte[] pairsLevelsDone;

    private static void updateLevelWon() {
        phase++;
        // Phase 1 is the first tick after a reset, so the setup below runs once per sequence.
        if (phase == 1) {
            firstPick = -1;
        }

        if (phase == 1) {
            playSound(14);
        }

        // Only with isAdventureLevel is levelScore added to adventureTotal and the rating and type counts
        // refreshed. Otherwise it goes to quickPlayTotal.
        if (phase == 1 && goalReached && isAdventureLevel) {
            adventureTotal += levelScore;
            computeStarRating();
            returnToMap = fillCell();
            resetTypeCounts(true);
        } else if (phase == 1 && goalReached && !isAdventureLevel) {
            quickPlayTotal += levelScore;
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
                cellCover[c1] = 0;
                cellCover[c2] = 0;
                drawnTypes[c1] = -1;
                drawnTypes[c2] = -1;
            }
        } else if (phase == 215) {
            if (goalReached) {
                clearSprites();
                return;
            }
        } else if (phase == 216) {
            // Resetting phase to 0 makes the next call start the sequence again from phase 1.
            setGameState(46);
            phase = 0;
            if (cursorRow2 == 0) {
                if (isSoundPlaying()) {
                    stopSound();
                }
                playSound(1);
            }
        }
    }

    private static void updateTimeUp() {
        phase++;
        if (phase == 1) {
            returnToMap = false;
            if (activeSlot == 0) {
                for (int i = 0; i < 49; ++i) {
                    // Only cells whose cellItems value is below 5 and not -1 are affected.
                    if (cellItems[i] == -1 || cellItems[i] >= 5) {
                        continue;
                    }
                    cellTypes[i] = 26;
                    // Cells are 30 by 28 pixels on a 7-wide grid, so cell 10 sits at x 90, y 28.
                    int x = 30 * (i % 7);
                    int y = 28 * (i / 7);
                    pushTileTargets(x, y, 200);
                    int x2 = x + boardOriginX;
                    int y2 = y + boardOriginY;
                    SpriteInstance currTile = new SpriteInstance(1, new int[]{0}, sprites[34], x2, y2);
                    addSprite(currTile);
                }
                drawBoardCells();
            }
        }
        if (activeSlot == 0) {
            if (phase == 4) {
                for (int i = 0; i < 49; ++i) {
                    if (cellItems[i] == -1 || cellItems[i] >= 5) {
                        continue;
                    }
                    int element = cellItems[i];
                    int x = 30 * (i % 7);
                    int y = 28 * (i / 7);
                    // Half a cell (15, 14) centres the sprite in its cell.
                    x += boardOriginX + 15;
                    y += boardOriginY + 14;
                    SpriteInstance currTile = new SpriteInstance(5, new int[]{x, y, element, 100, 0}, sprites[33], x, y);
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

            // Unlike the sweep in updateLevelWon, this hiding sweep runs in the same tick as the flagging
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
                cellCover[c1] = 0;
                cellCover[c2] = 0;
                drawnTypes[c1] = -1;
                drawnTypes[c2] = -1;
            }
        }
        // Phase 30 ends the sequence for every slot and hands control to the menu with cursorPos
        // 1.
        if (phase == 30) {
            if (cursorRow2 == 0) {
                if (isSoundPlaying()) {
                    stopSound();
                }
                playSound(3);
            }
            cursorPos = 1;
            setState(2);
            setMenu(levelFailedMenu);
        }
    }

    private static void leaveResults() {
        if (isAdventureLevel) {
            stopSound();
            showStageOutcome();
            return;
        }
        startLevelLoad();
    }

    private static void showResults() {
        playSound(34);
        setGameState(8);
        resetTypeCounts(true);
    }

    private static void updateResults() {
        phase++;
        // Forces a repaint on every tick.
        redrawFlag = -1;
        if (isAdventureLevel && phase == 1 && starRating > 0) {
            playSound(23);
        }

        // Input is ignored until phase reaches 10, that is, for the first nine ticks.
        if (phase >= 10 && keyState != 0) {
            stopSound();
            clearSprites();
            if (!isAdventureLevel) {
                redrawFlag = -1;
                drawPhase = -1;
                phase = 0;
                closeScreen();
                if (activeLines == 0 || activeLines == 64) {
                    leaveResults();
                } else {
                    isLevelDone = true;
                }
            } else {
                // With hintY at -1, phase and redraw state are left unchanged before leaveResults runs.
                if (hintY == -1) {
                    leaveResults();
                    return;
                }
                redrawFlag = -1;
                drawPhase = -1;
                phase = 0;
                closeScreen();
                if (activeLines >= 65 && bonusTimer == 0) {
                    enterTextView(1);
                }
            }
        } else if (isLevelDone) {
            isLevelDone = false;
            redrawFlag = -1;
            drawPhase = -1;
            phase = 0;
            setGameState(21);
        }
    }

    private static void paintResults(Graphics g) {
        // The drawPhase pass builds the panel through screenGraphics once. The redrawFlag pass
        // repaints background and the tiles onto g. Each flag is cleared so its pass runs only
        // when requested.
        if (drawPhase != 0) {
            drawPhase = 0;
            int n;
            for (n = 0; n < 6; ++n) {
                typeOrder[n] = n;
            }
            // sort indices by descending value
            boolean swapped;
            // Bubble sort of six indices by levelTypeClears, largest first. The flag is true when a
            // pass made no swap, so the loop repeats until one pass changes nothing. The strict
            // comparison keeps equal values in index order.
            do {
                swapped = true;
                for (n = 0; n < 5; ++n) {
                    if (levelTypeClears[typeOrder[n]] < levelTypeClears[typeOrder[n + 1]]) {
                        swapped = false;
                        int t = typeOrder[n];
                        typeOrder[n] = typeOrder[n + 1];
                        typeOrder[n + 1] = t;
                    }
                }
            } while (!swapped);
            // Drops trailing zero values from the sorted order, so only non-zero entries are
            // drawn. Example: pitches {0,5,0,3,0,0} sort to indices {1,3,0,2,4,5}, and the count
            // becomes 2.
            shownTypeCount = 6;
            while (shownTypeCount > 0 && levelTypeClears[typeOrder[shownTypeCount - 1]] == 0) {
                shownTypeCount--;
            }
            drawBackdrop();
            drawPanel(screenGraphics, 56, 148, true, smallFont, getString(79), true);
            resultsTop = panelTopBorderY + 11;
            // resultRow serves as the row counter here. Each row sits 14 pixels below the previous
            // one, starting at resultsTop.
            resultRow = 0;
            int factor = starRating > 0 ? 32 : 0;
            if (isAdventureLevel) {
                drawOffsetRow(factor, resultsTop + resultRow * 14, 98, formatUnit(levelScore));
                resultRow++;
            } else if (activeSlot != 4) {
                drawOffsetRow(factor, resultsTop + resultRow * 14, 98, formatUnit(levelScore));
                resultRow++;
            }
            if (isAdventureLevel) {
                smallFont.drawString(screenGraphics, getString(99), 12, resultsTop + resultRow * 14, 20);
                smallFont.drawString(screenGraphics, formatUnit(adventureTotal), 228, resultsTop + resultRow * 14, 24);
            } else {
                smallFont.drawString(screenGraphics, getString(99), 12, resultsTop + resultRow * 14, 20);
                smallFont.drawString(screenGraphics, formatUnit(quickPlayTotal), 228, resultsTop + resultRow * 14, 24);
            }
            resultRow++;
            drawValueRow(resultsTop + resultRow * 14, 97, new String(numberBuffer, 0, writeNumber(levelTilesCleared, 10, -1)));
            resultRow++;
            drawValueRow(resultsTop + resultRow * 14, 100, new String(numberBuffer, 0, writeNumber(comboEvents, 10, -1)));
            resultRow++;
            drawValueRow(resultsTop + resultRow * 14, 81, new String(numberBuffer, 0, writeNumber(maxGroupsPerPass, 10, -1)));
            resultRow++;
            drawValueRow(resultsTop + resultRow * 14, 82, new String(numberBuffer, 0, writeNumber(levelMaxCascade, 10, -1)));
            resultRow++;
            for (n = 0; n < shownTypeCount; ++n) {
                // Spreads the entries evenly across 240 pixels. With 2 entries, x is 80 and 160.
                int x = (n + 1) * 240 / (shownTypeCount + 1);
                int value = levelTypeClears[typeOrder[n]];
                smallFont.drawString(screenGraphics, Integer.toString(value), x, resultsTop + 11 + 112 + 0, 17);
            }
        }
        if (redrawFlag != 0) {
            redrawFlag = 0;
            g.drawImage(background, 0, 0, 0);
            drawCaption(g, smallFont, getString(71), 1);
            for (int n = 0; n < shownTypeCount; ++n) {
                int x = (n + 1) * 240 / (shownTypeCount + 1);
                drawTile(g, typeOrder[n], x, resultsTop + 11 + 98 + 0, true);
            }
        }
    }

    private static void drawPickupsPage() {
        String prize = getString(200);
        // Entry text is shown when its flag is 1 or bit 64 of collected is set. Otherwise the text
        // with id 200 is used.
        if (questLevelsDone[infoPageIndex] == 1 || (collected & 64) != 0) {
            prize = getString(201 + infoPageIndex);
        }
        drawDialog(screenGraphics, 65 + 65, 197, smallFont, getString(textIndex), smallFont, prize, 157, 1, sprites[36], 15,
                false, 11, infoPageIndex + 1, infoPageCount);
        int y = panelTopBorderY + 11;
        for (int n = 0; n < 15; ++n) {
            if (questLevelsDone[n] == 1 || (collected & 64) != 0) {
                sprites[36].drawFrame(screenGraphics, 16 + n, 120, y, 0, 0, 0);
            }
        }
        // The frame at 31 + infoPageIndex marks the selected entry on top of the shown ones.
        sprites[36].drawFrame(screenGraphics, 31 + infoPageIndex, 120, y, 0, 0, 0);
    }

    private static void loadLevel() {
        puzzleLevel = -1;
        // Slot 14 is cleared first, so the search stops at the first locked level among 0-13, or
        // at 14 when all of them are set.
        if (puzzleLevelsDone[14] == 1) {
            puzzleLevelsDone[14] = 0;
        }
        do {
            puzzleLevel++;
        } while (puzzleLevel < 14 && puzzleLevelsDone[puzzleLevel] == 1);
        openResource("/d7", true);
        int n = 0;
        byte[] levelData = readResource(puzzleLevel, false);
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
                moveDelays[cell] = 0;
                cellCover[cell] = 1;
                cellClearCounts[cell] = 0;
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
                tileX[cell] = x * 30;
                tileY[cell] = y * 28;
                tileTargetX[cell] = x * 30;
                tileTargetY[cell] = y * 28;
                drawnTypes[cell] = cellTypes[cell];
                cellStates[cell] = 2;
            }
        }
        // -1 means the history is empty, so the first saved snapshot goes to index 0.
        undoIndex = -1;
        undoNewest = -1;
        bannerShown = true;
        autoPlay = false;
        availableMoves = 0;
        levelScore = 0;
        levelIndex = puzzleLevel;
        levelCols = boardCols;
        levelRows = boardRows;
        // Last pixel of the board: with 6 columns boardMaxX is 179.
        boardMaxX = 30 * levelCols - 1;
        boardMaxY = 28 * levelRows - 1;
    }

    /**
     * Steps through the saved history, in activeSlot 4 only. Key bit 2 goes back and bit 8 goes
     * forward.
     */
    private static void stepUndoHistory() {
        if (activeSlot != 4) {
            return;
        }
        if ((keyState & 2) != 0) {
            // Index 0 is the oldest snapshot, and stepping back stops there.
            if (undoIndex <= 0) {
                return;
            }
            cameraX--;
            undoIndex--;
        } else {
            if ((keyState & 8) == 0) {
                return;
            }
            // Stepping forward stops at the newest snapshot, undoNewest.
            if (undoIndex == undoNewest) {
                return;
            }
            cameraX++;
            undoIndex++;
        }
        for (int cell = 0; cell < 49; ++cell) {
            cellTypes[cell] = undoBoards[undoIndex][cell];
        }
        tilesClearedTotal = undoCounters[undoIndex][0];
        bestGroupsPerPass = undoCounters[undoIndex][1];
        bestCascade = undoCounters[undoIndex][2];
        lineClearTotal = undoCounters[undoIndex][3];
        counterC = undoCounters[undoIndex][4];
        bestSessionTiles = undoCounters[undoIndex][5];
        match3Total = undoCounters[undoIndex][6];
        match4Total = undoCounters[undoIndex][7];
        match5Total = undoCounters[undoIndex][8];
        levelTilesCleared = undoCounters[undoIndex][9];
        sessionTileCount = undoCounters[undoIndex][10];
        comboEvents = undoCounters[undoIndex][11];
        maxGroupsPerPass = undoCounters[undoIndex][12];
        levelMaxCascade = undoCounters[undoIndex][13];
        for (int row = 0; row < 6; ++row) {
            typeClearTotals[row] = undoCounters[undoIndex][14 + row];
            levelTypeClears[row] = undoCounters[undoIndex][20 + row];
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
    private static void saveUndoSnapshot() {
        // The history arrays must have a row for every index this can reach.
        undoIndex++;
        for (int cell = 0; cell < 49; ++cell) {
            undoBoards[undoIndex][cell] = cellTypes[cell];
        }
        // Slots 0-13 hold the scalar counters, 14-19 typeClearTotals and 20-25 levelTypeClears.
        // stepUndoHistory reads them back by the same indices, so both lists must change together.
        undoCounters[undoIndex][0] = tilesClearedTotal;
        undoCounters[undoIndex][1] = bestGroupsPerPass;
        undoCounters[undoIndex][2] = bestCascade;
        undoCounters[undoIndex][3] = lineClearTotal;
        undoCounters[undoIndex][4] = counterC;
        undoCounters[undoIndex][5] = bestSessionTiles;
        undoCounters[undoIndex][6] = match3Total;
        undoCounters[undoIndex][7] = match4Total;
        undoCounters[undoIndex][8] = match5Total;
        undoCounters[undoIndex][9] = levelTilesCleared;
        undoCounters[undoIndex][10] = sessionTileCount;
        undoCounters[undoIndex][11] = comboEvents;
        undoCounters[undoIndex][12] = maxGroupsPerPass;
        undoCounters[undoIndex][13] = levelMaxCascade;
        for (int row = 0; row < 6; ++row) {
            undoCounters[undoIndex][14 + row] = typeClearTotals[row];
            undoCounters[undoIndex][20 + row] = levelTypeClears[row];
        }
        undoNewest = undoIndex;
        bannerShown = false;
    }

    private static void paintButtons(Graphics g) {
        // Nothing is drawn in gameState 6 or 7.
        if (gameState != 7 && gameState != 6) {
            cursorFont.setPalette(1);
            cursorFont.drawString(g, getString(75), 19, 257, 36);
            cursorFont.drawString(g, getString(76), 236, 257, 40);
            // Style goes back to 0 so later cursorFont text uses the default style.
            cursorFont.setPalette(0);
            return;
        }
    }

    private static void paintBoard(Graphics g) {
        drawHud();
        g.drawImage(background, 0, 0, 0);
        // -1 means no pick. Each picked card is drawn centred in its cell over the background.
        if (firstPick != -1) {
            drawTile(g, cellTypes[firstPick], boardOriginX + tileX[firstPick] + 15,
                    boardOriginY + tileY[firstPick] + 14, false);
        }
        if (secondPick != -1) {
            drawTile(g, cellTypes[secondPick], boardOriginX + tileX[secondPick] + 15,
                    boardOriginY + tileY[secondPick] + 14, false);
        }
        // cursorVisible is true exactly when cardsLeft is non-zero.
        if (cardsLeft == 0) {
            cursorVisible = false;
        } else {
            cursorVisible = true;
        }
        drawSprites(g);
        drawBarSparkle(g);
        drawPhase = 0;
    }

    private static void updatePairsGame() {
        if (!goalReached) {
            // Twelve ticks make one elapsed second, and timeLeft counts down at the same rate.
            secondTicks++;
            if (secondTicks >= 12) {
                secondTicks = 0;
                elapsedSeconds++;
                timeLeft--;
            }
            if (timeUp()) return;
            phase++;
            processInputQueue();
            // Bits 32 and 16384 of keyState pick the cell under the cursor.
            if ((keyState & 16416) != 0) {
                if (firstPick == -1 || secondPick == -1) {
                    int cell = cursorCol + cursorRow * 7;
                    // Only cells of type 25 can be picked, and never one already picked.
                    if (cellTypes[cell] == 25) {
                        if (cell != firstPick && cell != secondPick) {
                            playSound(7);
                            // phase restarts at 0 on each pick, so the reveal at phase 2 and the
                            // comparison at phase 6 count from the latest pick.
                            phase = 0;
                            SpriteInstance tile = new SpriteInstance(1, new int[]{3}, sprites[34],
                                    boardOriginX + tileX[cell], boardOriginY + tileY[cell]);
                            addSprite(tile);
                            if (firstPick == -1) {
                                firstPick = cell;
                            } else {
                                secondPick = cell;
                            }
                            if (firstPick == secondPick) {
                                firstPick = -1;
                                secondPick = -1;
                            }
                            if (firstPick != -1 && secondPick != -1) {
                                pairAttempts++;
                            }
                        }
                    }
                }
            }
            // Ends the round at once. Phase 10 with cardsLeft 0 takes the finish branch below, and
            // setting pairAttempts to the pair count makes the accuracy 100.
            if (confirmPending) {
                dragOffset = 0;
                phase = 10;
                cardsLeft = 0;
                cardsMatched = boardCols * boardRows;
                pairAttempts = boardCols * boardRows / 2;
                pairsLevelsDone[pairsLevel] = 1;
            }
        } else {
            // While goalReached is set, no input is read and phase only advances.
            phase++;
        }
        if (phase == 2) {
            if (firstPick != -1) {
                // Phase 2 turns the picked cells face up by copying their stored values.
                cellTypes[firstPick] = cardValues[firstPick];
            }
            if (secondPick != -1) {
                cellTypes[secondPick] = cardValues[secondPick];
            }
        }
        if (phase == 6 && firstPick != -1 && secondPick != -1) {
            if (cardValues[firstPick] == cardValues[secondPick]) {
                playSound(11);
                SpriteInstance tile = new SpriteInstance(1, new int[]{0}, sprites[39 + cardValues[firstPick]],
                        boardOriginX + tileX[firstPick] + 15,
                        boardOriginY + tileY[firstPick] + 14);
                addSprite(tile);
                SpriteInstance effect = new SpriteInstance(1, new int[]{0, cardValues[firstPick]}, tileEffectSprite,
                        boardOriginX + tileX[firstPick] + 15,
                        boardOriginY + tileY[firstPick] + 14);
                insertSprite(effect, 1);
                tile = new SpriteInstance(1, new int[]{0}, sprites[39 + cardValues[secondPick]],
                        boardOriginX + tileX[secondPick] + 15,
                        boardOriginY + tileY[secondPick] + 14);
                addSprite(tile);
                effect = new SpriteInstance(1, new int[]{0, cardValues[secondPick]}, tileEffectSprite,
                        boardOriginX + tileX[secondPick] + 15,
                        boardOriginY + tileY[secondPick] + 14);
                addSprite(effect);
                // Bit 32768 marks a matched cell.
                cellTypes[firstPick] |= 32768;
                cellTypes[secondPick] |= 32768;
                sprites[34].drawFrame(screenGraphics, 9, boardOriginX + tileX[firstPick],
                        boardOriginY + tileY[firstPick], 0, 0, 0);
                sprites[34].drawFrame(screenGraphics, 9, boardOriginX + tileX[secondPick],
                        boardOriginY + tileY[secondPick], 0, 0, 0);
                if (backgroundSprite != null) {
                    // frame index is the cell's position within the level's own board size
                    int cx = firstPick % 7;
                    int cy = firstPick / 7;
                    // Example: cell 15 on a 6-column board has cx 1, cy 2 and frame 13.
                    int frameIdx = cx + cy * boardCols;
                    backgroundSprite.drawPiece(screenGraphics, frameIdx,
                            boardOriginX + tileX[firstPick], boardOriginY + tileY[firstPick], 0);
                    cx = secondPick % 7;
                    cy = secondPick / 7;
                    frameIdx = cx + cy * boardCols;
                    backgroundSprite.drawPiece(screenGraphics, frameIdx,
                            boardOriginX + tileX[secondPick], boardOriginY + tileY[secondPick], 0);
                }
                // A match removes two cards from cardsLeft. When it reaches 0, the round ends at
                // phase 10.
                cardsLeft -= 2;
                cardsMatched += 2;
                firstPick = -1;
                secondPick = -1;
            } else {
                playSound(10);
            }
        }
        if (phase == 10) {
            if (cardsLeft == 0) {
                playSound(14);
                goalReached = true;
                pairsLevelsDone[pairsLevel] = 1;
                int accuracy;
                if (pairAttempts == 0) {
                    accuracy = 0;
                } else {
                    // Pairs times 100, divided by attempts, in integer arithmetic. A 6x6 board
                    // solved in 24 attempts gives 18*100/24 = 75. A zero attempt count gives 0
                    // instead of dividing by zero.
                    accuracy = boardCols * boardRows / 2 * 100 / pairAttempts;
                }
                // The best accuracy is kept only when isAdventureLevel is false.
                if (!isAdventureLevel && accuracy > bestPairsAccuracy) {
                    bestPairsAccuracy = accuracy;
                }
                int zeroValue = 0;
                return;
            }
            // A mismatched pair stays face up until phase 10, then both cells go back to type 25.
            if (firstPick != -1 && secondPick != -1) {
                if (cardValues[firstPick] != cardValues[secondPick]) {
                    cellTypes[firstPick] = 25;
                    cellTypes[secondPick] = 25;
                    drawnTypes[firstPick] = -1;
                    drawnTypes[secondPick] = -1;
                    firstPick = -1;
                    secondPick = -1;
                }
            }
        }
        // Two ticks after the finish, the board is torn down and focus moves on.
        if (cardsLeft == 0 && phase == 12) {
            if (backgroundSprite != null) {
                backgroundSprite = null;
            }
            resetTypeCounts(true);
            phase = 0;
            wobbleTicks = 0;
            clearSprites();
            setGameState(6);
            clearRegion(3, 245, 11, 13);
        }
    }

	public static int screenPhase;
	public static int screenEntryMotion;
	public static int screenExitMotion;
	public static boolean autoAdvance;
	public static int screenPhaseTicks;
	public static String currentText;
	public static String subText;
	public static String footerLabel;
	public static String[] textPages;
	public static int textPageIndex;
	public static int holdTimer;
	public static int holdTimerBase;
	public static boolean cancellable;
	public static boolean screenPanelDirty;
	public static int screenContentHeight;
	public static int screenPanelHeight;
	public static int screenPanelOffsetX;
	public static int homeY;
	public static int screenPanelY;
	public static int screenTextAnchor;
	public static short[] screenLineBreaks;
	public static int iconShiftX;
	public static int iconShiftY;

	private static void resetBoard() {
		lastTickTime = -1;
		drawPhase = -1;
		levelSeedStart = elapsedSeconds;
		resetInput(0);
		phase = 0;
		setGameState((7 * 5) + 0);
		firstPick = -1;
		secondPick = -1;
		starRating = 0;
		timeLeft = 240;
		clearSprites();
		pairsLevel = -1;
		if (pairsLevelsDone[14] == 1)
			pairsLevelsDone[14] = 0;

		// Advance to the first level not yet marked as cleared.
		do {
			// Starts at -1, so the first level checked is 0. The loop stops at 14, so slot 14 is
			// used only when levels 0 to 13 are all marked 1.
			pairsLevel++;
		} while (pairsLevel < 14 && pairsLevelsDone[pairsLevel] == 1);
		levelIndex = pairsLevel;
		switch (pairsLevel) {
		case 0:
		case 1:
			boardCols = 4;
			boardRows = 4;
			colorCount = 3;
			break;
		case 2:
		case 3:
			boardCols = 5;
			boardRows = 4;
			colorCount = 3;
			break;
		case 4:
		case 5:
			boardCols = 4;
			boardRows = 5;
			colorCount = 3;
			break;
		case 6:
		case 7:
			boardCols = 4;
			boardRows = 6;
			colorCount = 3;
			break;
		case 8:
		case 9:
			boardCols = 6;
			boardRows = 4;
			colorCount = 4;
			break;
		case 10:
		case 11:
			boardCols = 6;
			boardRows = 6;
			colorCount = 4;
			break;
		case 12:
		case 13:
			boardCols = 7;
			boardRows = 6;
			colorCount = 4;
			break;
		case 14:
			boardCols = 6;
			boardRows = 7;
			colorCount = 5;
			break;
		default:
			break;
		}

		backgroundSprite = null;
		setCursorCell(0, 0);
		secondTicks = 0;
		goalReached = false;
		pairAttempts = 0;
		cardsLeft = boardCols * boardRows;
		cardsMatched = 0;
		// Cells use a fixed 7-column stride (index = col + row * 7) across all 49 slots, so the
		// largest boards, 7x6 and 6x7, fit. Slots off the current board keep type 25 and value 0.
		for (int i2 = 0; i2 < 49; i2++) {
			cellTypes[i2] = 25;
			cardValues[i2] = 0;
			tileX[i2] = 30 * (i2 % 7);
			tileY[i2] = 28 * (i2 / 7);
			tileTargetX[i2] = tileX[i2];
			tileTargetY[i2] = tileY[i2];
		}
		// Give each pair of cells the same value, then shuffle slot positions with random swaps.
		for (int i2 = 0; i2 < cardsLeft; i2 += 2) {
			int seriesVal = colorPool[(i2 / 2) % colorCount];
			int i2Col = i2 % boardCols;
			int i2Row = i2 / boardCols;
			cardValues[i2Col + i2Row * 7] = seriesVal;
			int j2 = i2 + 1;
			int j2Col = j2 % boardCols;
			int j2Row = j2 / boardCols;
			cardValues[j2Col + j2Row * 7] = seriesVal;
		}
		// Swapping values keeps each value's count even, so every card still has exactly one
		// partner. A swap of a cell with itself is harmless; the loop makes cardsLeft * 2 swaps.
		for (int i2 = cardsLeft * 2; i2 > 0; i2--) {
			int s1Col = randomInt(boardCols);
			int s1Row = randomInt(boardRows);
			int s1 = s1Col + s1Row * 7;
			int s2Col = randomInt(boardCols);
			int s2Row = randomInt(boardRows);
			int s2 = s2Col + s2Row * 7;
			int t2 = cardValues[s1];
			cardValues[s1] = cardValues[s2];
			cardValues[s2] = t2;
		}
		for (int i2 = 0; i2 < 49; i2++) {
			cellCover[i2] = 1;
			cellStates[i2] = 2;
		}
	}

	private static void startNewGame() {
		resetBoard();
		levelScore = 0;
		drawLevelFrame();
	}

	private static void drawResult(Graphics graphics) {
		// The result panel is drawn into the back buffer only once per drawPhase reset. Later
		// frames just copy the buffer while redrawFlag is set.
		if (drawPhase != 0) {
			drawPhase = 0;
			int accuracy;
			if (pairAttempts == 0) {
				accuracy = 0;
			} else {
				// Accuracy is pairs found per pick, as a percent: a 4x4 board has 8 pairs, so 10
				// picks gives 800 / 10 = 80%. With no picks it stays 0, which avoids a division by
				// zero.
				accuracy = ((boardCols * boardRows / 2) * 100) / pairAttempts;
			}
			if (!isAdventureLevel && accuracy > bestPairsAccuracy) {
				bestPairsAccuracy = accuracy;
			}
			drawBackdrop();
			resultRow = 0;
			drawPanel(screenGraphics, 105, 50, true, smallFont, getString(79), true);
			resultsTop = panelTopBorderY + 11;
			drawValueRow(resultsTop + resultRow * 14, 172, new StringBuffer().append(accuracy).append("%").toString());
			resultRow++;
			// timeLeft starts at 240 in resetBoard, so this is the time used on the level.
			drawValueRow(resultsTop + resultRow * 14, 173, formatTime(240 - timeLeft, false));
			resultRow++;
		}
		if (redrawFlag != 0) {
			redrawFlag = 0;
			graphics.drawImage(background, 0, 0, 0);
			drawCaption(graphics, smallFont, getString(71), 1);
		}
	}

	private static void initScreen(int screenId) {
		screenPanelDirty = true;
		cancellable = false;
		screenPhase = 1;
		openScreenKind = screenId;
		// Resets the panel: it rests at vertical position 134, and the static text is drawn into
		// the back buffer on the next drawScreen.
		screenPhaseTicks = 0;
		autoAdvance = false;
		screenContentHeight = 0;
		screenPanelY = 134;
		homeY = screenPanelY;
		startPanelSlide(5, 5);
		currentText = "";
		subText = "";
		footerLabel = getString(71);
		panelIconTile = -1;
		hoverHudSlot = -1;
		screenTextAnchor = 3;
		holdTimer = 0;
		screenLineBreaks = null;
		resetInput(0);
	}

	private static void initAutoScreen(int screenId) {
		initScreen(screenId);
		autoAdvance = true;
	}

	private static void setHoldTimer(int ticks) {
		holdTimer = ticks;
		holdTimerBase = ticks;
		resetInput(0);
	}

	private static void setCurrentText(String text) {
		currentText = text;
	}

	private static void setTextPages(String[] pages) {
		textPages = pages;
		textPageIndex = 0;
	}

	// Wraps the current text (or the current page) to the panel width, narrower when a HUD icon is shown.
	private static void loadLineWidths() {
		int width = 210;
		if (panelIconTile != -1) {
			width -= 39;
		}
		if (openScreenKind != 2 && openScreenKind != 4) {
			screenLineBreaks = new short[100];
			// Only the first 100 entries of the wrap result are kept. Index 0 is the line count
			// that computeContentSize reads.
			System.arraycopy(smallFont.wrapText(currentText, width), 0, screenLineBreaks, 0, 100);
			return;
		}
		screenLineBreaks = new short[100];
		System.arraycopy(smallFont.wrapText(textPages[textPageIndex], width), 0, screenLineBreaks, 0, 100);
	}

	private static void computeIconShift() {
		iconShiftX = 0;
		iconShiftY = 0;
		if (panelIconTile != -1)
			iconShiftX = 39;
		if (hoverHudSlot != -1)
			iconShiftY = 51;
	}

	// Panel height needed for the text: lines * line height, 6 pixels between lines, 10 pixels of padding.
	private static void computeContentSize() {
		computeIconShift();
		screenContentHeight = 0;
		if (openScreenKind != 2 && openScreenKind != 4) {
			loadLineWidths();
			int height;
			// Height is line count * font height, plus 6 pixels between lines, plus 10 pixels of
			// padding. Three lines of a 10-pixel font give 2 * 6 + 3 * 10 + 10 = 52. Index 0 of
			// the wrap result is used as the line count.
			if ((height = (screenLineBreaks[0] - 1) * 6 + screenLineBreaks[0] * (smallFont.fontMetrics[0] & 0xff) + 10) > screenContentHeight) {
				screenContentHeight = height;
			}
		} else {
			int width = 210 - iconShiftX;
			// Paged text sizes the panel to its tallest page, so the panel keeps one height while
			// the pages change.
			for (int page = 0; page < textPages.length; page++) {
				smallFont.wrapText(textPages[page], width);
				int height;
				if ((height = (Sprite.lineBreaks[0] - 1) * 6 + Sprite.lineBreaks[0] * (smallFont.fontMetrics[0] & 0xff) + 10) > screenContentHeight) {
					screenContentHeight = height;
				}
			}
			textPageIndex = 0;
		}
		if (hoverHudSlot != -1) {
			screenContentHeight += iconShiftY;
		}
	}

	private static void drawPanelFrame() {
		// screenPanelY is the panel's vertical centre, so the box starts half its height above it.
		int half = screenPanelHeight / 2;
		int savedStyle = smallFont.palette;
		// The subtitle is always drawn in style 1. The caller's style is restored afterwards.
		smallFont.setPalette(1);
		drawPanelWithFlags(screenGraphics, screenPanelY - half, screenPanelHeight, true, smallFont, subText, true, false);
		smallFont.setPalette(savedStyle);
	}

	private static void setSubText(String text) {
		subText = text;
	}

	private static void setFooterText(String text) {
		footerLabel = text;
	}

	/**
	 * Mode picks the entry motion: 0 grows from 4 pixels, 1 and 2 slide in from 240 pixels left or
	 * right, 3 and 4 drop from -130 or rise from 390, and 5 appears at once. side picks the
	 * matching exit motion in updatePanelAnimation.
	 */
	private static void startPanelSlide(int mode, int side) {
		screenEntryMotion = mode;
		screenExitMotion = side;
		screenPanelOffsetX = 0;
		switch (screenEntryMotion) {
		case 0:
			screenPanelHeight = 4;
			screenPanelOffsetX = 0;
			screenPanelY = homeY;
			break;
		case 1:
			screenPanelHeight = screenContentHeight;
			screenPanelOffsetX = -240;
			screenPanelY = homeY;
			break;
		case 2:
			screenPanelHeight = screenContentHeight;
			screenPanelOffsetX = 240;
			break;
		case 3:
			screenPanelHeight = screenContentHeight;
			screenPanelY = -130;
			break;
		case 4:
			screenPanelHeight = screenContentHeight;
			screenPanelY = 390;
			break;
		case 5:
			screenPanelHeight = screenContentHeight;
			screenPanelY = homeY;
			break;
		default:
			break;
		}
	}

	// Panel phases: 1 = sliding in, 2 = shown, 3 = sliding out.
	private static void updatePanelAnimation() {
		screenPhaseTicks++;
		switch (screenPhase) {
		case 1:
			// Wrapping is done on the first tick of the slide-in, once the icon slots are known.
			if (screenPhaseTicks == 1) {
				computeIconShift();
				loadLineWidths();
			}
			switch (screenEntryMotion) {
			case 0:
				// Height doubles each tick (4, 8, 16, ...) and is clamped to the full content
				// height.
				screenPanelHeight *= 2;
				if (screenPanelHeight >= screenContentHeight) {
					screenPanelHeight = screenContentHeight;
					screenPhaseTicks = 0;
					screenPhase = 2;
				}
				break;
			case 1:
				// Horizontal slides move 30 pixels a tick, 8 ticks for the 240-pixel offset.
				// Vertical slides move 28 pixels.
				screenPanelOffsetX += 30;
				if (screenPanelOffsetX >= 0) {
					screenPanelOffsetX = 0;
					screenPhaseTicks = 0;
					screenPhase = 2;
				}
				break;
			case 2:
				screenPanelOffsetX -= 30;
				if (screenPanelOffsetX <= 0) {
					screenPanelOffsetX = 0;
					screenPhaseTicks = 0;
					screenPhase = 2;
				}
				break;
			case 3:
				screenPanelY += 28;
				if (screenPanelY >= homeY) {
					screenPanelY = homeY;
					screenPhaseTicks = 0;
					screenPhase = 2;
				}
				break;
			case 4:
				screenPanelY -= 28;
				if (screenPanelY <= homeY) {
					screenPanelY = homeY;
					screenPhaseTicks = 0;
					screenPhase = 2;
				}
				break;
			case 5:
				screenPhaseTicks = 0;
				screenPhase = 2;
				break;
			default:
				break;
			}
			return;
		case 2:
			switch (openScreenKind) {
			case 1:
				if (keyState != 0) {
					screenPhaseTicks = 0;
					screenPhase = 3;
				}
				break;
			case 2:
				if (keyState != 0) {
					textPageIndex++;
					screenLineBreaks = null;
					if (textPageIndex == textPages.length) {
						// Stays on the last page so drawScreen still has a valid page while the
						// panel slides out.
						textPageIndex--;
						screenPhaseTicks = 0;
						screenPhase = 3;
					}
				}
				break;
			case 3:
				holdTimer--;
				if (holdTimer > 0 && keyState == 0) {
					break;
				}
				screenPhaseTicks = 0;
				screenPhase = 3;
				// Only cancellable timed screens report completion when they close.
				if (cancellable) {
					signalScreenDone(true);
				}
				break;
			case 4:
				holdTimer--;
				if (holdTimer > 0 && keyState == 0) {
					break;
				}
				// Each auto-advanced page gets the full hold time again.
				holdTimer = holdTimerBase;
				textPageIndex++;
				screenLineBreaks = null;
				if (textPageIndex == textPages.length) {
					textPageIndex--;
					screenPhaseTicks = 0;
					screenPhase = 3;
				}
				break;
			default:
				break;
			}
			return;
		case 3:
			switch (screenExitMotion) {
			case 0:
				// Halves the height each tick and closes once it drops below 4 pixels.
				screenPanelHeight /= 2;
				if (screenPanelHeight < 4) {
					closeScreen();
					return;
				}
				break;
			case 1:
				screenPanelOffsetX += 30;
				if (screenPanelOffsetX >= 240) {
					closeScreen();
					return;
				}
				break;
			case 2:
				screenPanelOffsetX -= 30;
				if (screenPanelOffsetX <= -240) {
					closeScreen();
					return;
				}
				break;
			case 3:
				screenPanelY += 28;
				if (screenPanelY >= 390) {
					closeScreen();
					return;
				}
				break;
			case 4:
				screenPanelY -= 28;
				if (screenPanelY <= -130) {
					closeScreen();
					return;
				}
				break;
			case 5:
				closeScreen();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private static void drawScreen(Graphics graphics) {
		int centerX = 0;
		int textWidth = 210;
		if (panelIconTile != -1) {
			textWidth -= 39;
		}
		if (screenTextAnchor == 3 || screenTextAnchor == 6) {
			centerX = 120 + screenPanelOffsetX;
			if (iconShiftX != 0) {
				centerX += iconShiftX >> 1;
			}
		}
		int textX = centerX;
		// Alignment 6 starts the text block at half its width left of centerX.
		if (screenTextAnchor == 6) {
			int width = 210;
			if (panelIconTile != -1) {
				width -= 39;
			}
			textX -= width >> 1;
		}
		int panelY = screenPanelY;
		String text = currentText;
		if (openScreenKind == 2 || openScreenKind == 4) {
			text = textPages[textPageIndex];
			loadLineWidths();
		}
		// Static text is drawn once into the back buffer; paged text is redrawn every frame.
		if (screenPanelDirty) {
			drawPanelFrame();
			if (openScreenKind != 2 && openScreenKind != 4) {
				smallFont.lineSpacing = 6;
				smallFont.drawWrappedText(screenGraphics, text, screenLineBreaks, textX, panelY + 7, 0, -1, screenTextAnchor);
			}
			screenPanelDirty = false;
		}
		graphics.drawImage(background, 0, 0, 0);
		if (openScreenKind == 2 || openScreenKind == 4) {
			smallFont.lineSpacing = 6;
			smallFont.drawWrappedText(graphics, text, screenLineBreaks, textX, panelY + 7, 0, -1, screenTextAnchor);
		}
		if (panelIconTile != -1) {
			// Centers the icon in the margin left of the text. With an icon shown, centerX = 120 +
			// 19 = 139 and textWidth = 171, which gives ((139 - 85 - 5) >> 1) + 5 = 29.
			int iconX = (centerX - (textWidth >> 1) - 5 >> 1) + 5;
			drawTile(graphics, panelIconTile, iconX, screenPanelY + 7, false);
			drawTileOverlay(graphics, panelIconTile, iconX, screenPanelY + 7);
		}
		if (footerLabel != null) {
			drawCaption(graphics, smallFont, footerLabel, 1);
		}
		graphics.setClip(0, 0, 240, 260);
		if (hoverHudSlot != -1 && screenPhase == 2 && hoverHudSlot == 1000) {
			// Sprite positions are 8.8 fixed point, hence the shift by 8. The bonus sprite shows
			// only while the panel is fully open.
			bonusSprite.posX = centerX << 8;
			bonusSprite.posY = screenPanelY - iconShiftY / 2 << 8;
			bonusSprite.update();
			bonusSprite.paint(graphics);
		}
	}

	private static void closeScreen() {
		// openScreenKind of -1 means no screen is open. The -1 flags force the next frame to redraw
		// fully.
		openScreenKind = -1;
		resetInput(0);
		redrawFlag = -1;
		drawPhase = -1;
		for (int idx = 0; idx < 49; idx++)
			cellStates[idx] = 2;
	}

	private static boolean isScreenOpen() {
		if (openScreenKind != -1) {
			return true;
		}
		return false;
	}

	private static void addSprite(SpriteInstance sprite) {
		insertSprite(sprite, 0);
	}

	// Keeps the display list sorted by layer; sprites of the same layer stay in insertion order.
	private static void insertSprite(SpriteInstance sprite, int layer2) {
		// With 256 sprites the list is full and new sprites are silently dropped.
		if (spriteCount == 256)
			return;
		sprite.layer = layer2;
		int idx;
		// Scans back past sprites of a higher layer, so a new sprite goes after others of its own
		// layer. This keeps draw order stable.
		for (idx = spriteCount; idx > 0; idx--) {
			if (spriteList[idx - 1].layer <= layer2)
				break;
		}
		for (int k = spriteCount; k > idx; k--)
			spriteList[k] = spriteList[k - 1];
		spriteList[idx] = sprite;
		spriteCount++;
	}

	private static void markActive(SpriteInstance sprite) {
		// Both marks do nothing if the flag is already in that state, so activeSpriteCount matches
		// the number of active sprites.
		if (!sprite.active) {
			sprite.active = true;
			activeSpriteCount++;
		}
	}

	public static void markInactive(SpriteInstance sprite) {
		if (sprite.active) {
			sprite.active = false;
			activeSpriteCount--;
		}
	}

	// Updates live sprites, drops those of kind 0 and compacts the list.
	private static void removeDeadSprites() {
		int dead = 0;
		for (int idx = 0; idx < spriteCount; idx++) {
			if (spriteList[idx].kind == 0) {
				if (spriteList[idx].active)
					activeSpriteCount--;
				spriteList[idx] = null;
				dead++;
				continue;
			}
			// In game states 37 to 41 only kind 3 sprites are updated. drawSprites paints only
			// kind 3 in those states too.
			if (gameState >= 37 && gameState <= 41) {
				if (spriteList[idx].kind == 3)
					spriteList[idx].update();
			} else {
				spriteList[idx].update();
			}
		}
		if (dead > 0) {
			int src = 0;
			// Compacts in place and keeps the order, so the layer sort still holds. spriteCount is
			// then reduced by the number removed.
			for (int dst = 0; dst < spriteCount; dst++) {
				if (spriteList[dst] != null)
					continue;
				if (src <= dst)
					src = dst + 1;
				while (src < spriteCount && spriteList[src] == null)
					src++;
				if (src == spriteCount)
					break;
				spriteList[dst] = spriteList[src];
				spriteList[src] = null;
			}
			spriteCount -= dead;
		}
	}

	private static void drawSprites(Graphics g) {
		if (cursorVisible && !demoMode && !isScreenOpen()) {
			int i;
			for (i = 0; i < spriteCount; i++) {
				// This relies on the layer sort: the player is drawn above layers up to 50 and
				// below higher layers.
				if (spriteList[i].layer > 50)
					break;
				spriteList[i].paint(g);
			}
			drawCursor(g);
			for (; i < spriteCount; i++) {
				spriteList[i].paint(g);
			}
		} else {
			for (int idx = 0; idx < spriteCount; idx++) {
				if (gameState >= 37 && gameState <= 41) {
					if (spriteList[idx].kind == 3)
						spriteList[idx].paint(g);
				} else {
					spriteList[idx].paint(g);
				}
			}
		}
	}

	private static void clearSprites() {
		for (int idx = 0; idx < spriteCount; idx++)
			spriteList[idx] = null;
		activeSpriteCount = 0;
		wobbleTicks = 0;
		spriteCount = 0;
	}

	/**
	 * Writes little-endian and returns the offset after the 4 bytes.
	 */
	private static int writeIntLE(byte[] buf, int o, int v) {
		buf[o++] = (byte) (v & 0xFF);
		buf[o++] = (byte) ((v >>> 8) & 0xFF);
		buf[o++] = (byte) ((v >>> 16) & 0xFF);
		buf[o++] = (byte) ((v >>> 24) & 0xFF);
		return o;
	}

	private static int readIntLE(byte[] buf, int o) {
		// Masking each byte with 0xFF stops sign extension from corrupting the higher bytes.
		return (buf[o++] & 0xFF) | ((buf[o++] & 0xFF) << 8) | ((buf[o++] & 0xFF) << 16) | ((buf[o] & 0xFF) << 24);
	}

    public static int dialogKeyAction;
    public static byte difficulty2;
    public static int counterD;
    public static int headerE;
    public static int headerByte;
    public static int footerA;
    public static int hintsEverShown;
    public static int pendingHintCount;
    private static String worldLibraryName;
    private static int loadedWorld;
    private static int boxWidth;
    private static int boxHeight;
    public static int inputLock;
    public static int keysPrevHeld;
    private static int keysDown;
    private static int keysUp;

    private static void syncRecordStore(boolean isSave) {
        RecordStore store = null;
        try {
            RecordEnumeration rms = (store = RecordStore.openRecordStore(appName, true)).enumerateRecords(null, null, false);
            if (isSave) {
                byte[] recordBytes = new byte[recordSize];
                // Save layout, little-endian ints: seven ints at 0..27, headerByte at 28, footerA
                // at 29, bestPairsAccuracy at 33, questLevelsDone at 37..51, settings 52, controls 53,
                // hintsEverShown 54, hintsShownThisGame 58, difficulty2 62, typeClearTotals 63..86, nine ints
                // 87..122, then bytes through quickPlayTotal at 305..308, 309 bytes in all. The load
                // branch reads the same offsets, so any change here must be mirrored there, and
                // recordSize must be at least 309.
                int position = writeIntLE(recordBytes, writeIntLE(recordBytes, writeIntLE(recordBytes, writeIntLE(recordBytes, writeIntLE(recordBytes, writeIntLE(recordBytes, writeIntLE(recordBytes, 0, elapsedSeconds), tilesClearedTotal), bestGroupsPerPass), bestCascade), headerE), bestLineScore), lastAdventureScore);
                recordBytes[position++] = (byte) headerByte;
                position = writeIntLE(recordBytes, writeIntLE(recordBytes, position, footerA), bestPairsAccuracy);
                for (int i = 0; i < 15; i++) {
                    recordBytes[position++] = questLevelsDone[i];
                }
                // Option bits: sound, vibration, hint mode (2 bits), then two display flags.
                byte options = 0;
                if (soundOn) {
                    options = 1;
                }
                if (vibrationOn) {
                    options |= 2;
                }
                // hintMode keeps only its low two bits. Example: sound on, vibration off,
                // hintMode 2, moreGamesOpened set gives 1 | 8 | 0x10 = 0x19.
                byte settings = (byte) (options | (hintMode & 3) << 2);
                if (moreGamesOpened) {
                    settings |= 0x10;
                }
                if (tutorialShown) {
                    settings |= 0x20;
                }
                recordBytes[position++] = settings;
                byte controls = 0;
                if (showIntro) {
                    controls = 1;
                }
                if (idleEnabled) {
                    controls |= 2;
                }
                recordBytes[position++] = controls;
                position = writeIntLE(recordBytes, writeIntLE(recordBytes, position, hintsEverShown), hintsShownThisGame);
                recordBytes[position++] = difficulty2;
                for (int i = 0; i < 6; i++) {
                    position = writeIntLE(recordBytes, position, typeClearTotals[i]);
                }
                position = writeIntLE(recordBytes,
                        writeIntLE(recordBytes, writeIntLE(recordBytes, writeIntLE(recordBytes, writeIntLE(recordBytes, writeIntLE(recordBytes, writeIntLE(recordBytes, writeIntLE(recordBytes, writeIntLE(recordBytes, position, lineClearTotal), areaClearTotal), counterC), counterD), bestSessionTiles), match3Total), match4Total),
                        match5Total), adventureTotal);
                recordBytes[position++] = (byte) cellsUnlocked;
                recordBytes[position++] = (byte) currentWorld;
                // Two 4-bit values packed per cell.
                for (int i = 0; i < 64; i++) {
                    // cellCleared is added, not masked, so it must stay within 0..15 or it spills
                    // into the score nibble. Example: filled 3, score 2 gives 0x23.
                    recordBytes[position++] = (byte) (cellCleared[i] + (cellStars[i] << 4));
                }
                for (int i = 0; i < 8; i++) {
                    recordBytes[position++] = reelStopSymbols[i];
                }
                for (int i = 0; i < 16; i++) {
                    recordBytes[position++] = groupUnlocked[i];
                }
                recordBytes[position++] = (byte) bonusSpeed;
                recordBytes[position++] = (byte) collected;
                for (int i = 0; i < 15; i++) {
                    recordBytes[position++] = treasureLevelsDone[i];
                }
                for (int i = 0; i < 15; i++) {
                    recordBytes[position++] = scoreAttackLevelsDone[i];
                }
                for (int i = 0; i < 15; i++) {
                    recordBytes[position++] = uncoverLevelsDone[i];
                }
                for (int i = 0; i < 15; i++) {
                    recordBytes[position++] = collectorLevelsDone[i];
                }
                for (int i = 0; i < 15; i++) {
                    recordBytes[position++] = puzzleLevelsDone[i];
                }
                for (int i = 0; i < 15; i++) {
                    recordBytes[position++] = pairsLevelsDone[i];
                }
                writeIntLE(recordBytes, position, quickPlayTotal);
                if (rms.hasNextElement()) {
                    store.setRecord(rms.nextRecordId(), recordBytes, 0, recordBytes.length);
                } else {
                    store.addRecord(recordBytes, 0, recordBytes.length);
                }
            } else {
                // Defaults come first so that a missing or partly read record still leaves every
                // field set.
                resetProgress();
                recordLoaded = true;
                // Only the first record is ever read or overwritten. With no record, the defaults
                // from resetProgress stand and count as loaded.
                if (rms.hasNextElement()) {
                    // Cleared while reading, so a short or unreadable record that throws before
                    // the set below leaves recordLoaded false. The fields already read stay as
                    // read.
                    recordLoaded = false;
                    
                    byte[] data = store.getRecord(rms.nextRecordId());
                    int position = 0;
                    
                    elapsedSeconds = readIntLE(data, 0);
                    position += 4;
                    tilesClearedTotal = readIntLE(data, 4);
                    position += 4;
                    bestGroupsPerPass = readIntLE(data, 8);
                    position += 4;
                    bestCascade = readIntLE(data, 12);
                    position += 4;
                    headerE = readIntLE(data, 16);
                    position += 4;
                    bestLineScore = readIntLE(data, 20);
                    position += 4;
                    lastAdventureScore = readIntLE(data, 24);
                    position += 4;
                    position++;
                    headerByte = data[28];
                    footerA = readIntLE(data, 29);
                    position += 4;
                    bestPairsAccuracy = readIntLE(data, 33);
                    position += 4;
                    
                    for (int i = 0; i < 15; i++) {
                        questLevelsDone[i] = data[position++];
                    }
                    byte settingsByte;
                    soundOn = ((settingsByte = data[position++]) & 1) != 0;
                    vibrationOn = (settingsByte & 2) != 0;
                    hintMode = settingsByte >> 2 & 3;
                    moreGamesOpened = (settingsByte & 0x10) != 0;
                    tutorialShown = (settingsByte & 0x20) != 0;
                    
                    byte controlsByte;
                    showIntro = ((controlsByte = data[position++]) & 1) != 0;
                    idleEnabled = (controlsByte & 2) != 0;
                    
                    hintsEverShown = readIntLE(data, position);
                    position += 4;
                    
                    hintsShownThisGame = readIntLE(data, position);
                    position += 4;
                    
                    difficulty2 = data[position++];
                    
                    for (int i = 0; i < 6; i++) {
                        typeClearTotals[i] = readIntLE(data, position);
                        position += 4;
                    }
                    lineClearTotal = readIntLE(data, position);
                    position += 4;
                    areaClearTotal = readIntLE(data, position);
                    position += 4;
                    counterC = readIntLE(data, position);
                    position += 4;
                    counterD = readIntLE(data, position);
                    position += 4;
                    bestSessionTiles = readIntLE(data, position);
                    position += 4;
                    match3Total = readIntLE(data, position);
                    position += 4;
                    match4Total = readIntLE(data, position);
                    position += 4;
                    match5Total = readIntLE(data, position);
                    position += 4;
                    adventureTotal = readIntLE(data, position);
                    position += 4;
                    
                    cellsUnlocked = data[position++];
                    currentWorld = data[position++];
                    for (int i = 0; i < 64; i++) {
                        cellCleared[i] = (byte) (data[position] & 0xF);
                        cellStars[i] = (byte) (data[position++] >> 4);
                    }
                    
                    for (int i = 0; i < 8; i++) {
                        reelStopSymbols[i] = data[position++];
                    }
                    for (int i = 0; i < 16; i++) {
                        groupUnlocked[i] = data[position++];
                    }
                    bonusSpeed = data[position++];
                    collected = data[position++];
                    
                    // From here the record counts as loaded even if reading the trailing flag
                    // arrays or the quickPlayTotal throws.
                    recordLoaded = true;
                    
                    for (int i = 0; i < 15; i++) {
                        treasureLevelsDone[i] = data[position++];
                    }
                    for (int i = 0; i < 15; i++) {
                        scoreAttackLevelsDone[i] = data[position++];
                    }
                    for (int i = 0; i < 15; i++) {
                        uncoverLevelsDone[i] = data[position++];
                    }
                    for (int i = 0; i < 15; i++) {
                        collectorLevelsDone[i] = data[position++];
                    }
                    for (int i = 0; i < 15; i++) {
                        puzzleLevelsDone[i] = data[position++];
                    }
                    for (int i = 0; i < 15; i++) {
                        pairsLevelsDone[i] = data[position++];
                    }
                    
                    quickPlayTotal = readIntLE(data, position);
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
    private static void queueHint(int eventId) {
        if (hintMode == 0) {
            return;
        }
        int flagMask = 0;
        int shownFlags;
        // hintMode 1 checks the shown set in hintsEverShown and any other nonzero value checks
        // hintsShownThisGame. showQueuedHint marks both.
        if (hintMode == 1) {
            shownFlags = hintsEverShown;
        } else {
            shownFlags = hintsShownThisGame;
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
            if (hintQueueKinds[i] == flagMask) {
                return;
            }
        }
        hintQueueKinds[pendingHintCount] = flagMask;
        hintQueueTiles[pendingHintCount] = eventId;
        pendingHintCount++;
    }

    // Shows the last queued hint popup and marks it as shown.
    private static void showQueuedHint() {
        int titleId = -1;
        pendingHintCount--;
        String[] lines = new String[2];
        if (hintQueueKinds[pendingHintCount] == 4) {
            lines[0] = getString(188);
            lines[1] = getString(189);
            titleId = 187;
        } else if (hintQueueKinds[pendingHintCount] == 8) {
            lines[0] = getString(185);
            lines[1] = getString(186);
            titleId = 184;
        } else if (hintQueueKinds[pendingHintCount] == 32) {
            lines[0] = getString(182);
            lines[1] = getString(183);
            titleId = 181;
        } else if (hintQueueKinds[pendingHintCount] == 16) {
            lines[0] = getString(179);
            lines[1] = getString(180);
            titleId = 178;
        }
        initScreen(2);
        screenTextAnchor = 6;
        panelIconTile = hintQueueTiles[pendingHintCount];
        setTextPages(lines);
        setSubText(getString(titleId));
        computeContentSize();
        // Marked in both sets, so the hint is not queued again under either hint mode.
        hintsEverShown |= hintQueueKinds[pendingHintCount];
        hintsShownThisGame |= hintQueueKinds[pendingHintCount];
        startPanelSlide(5, 5);
    }

    /**
     * bound must be positive; zero throws ArithmeticException.
     */
    public static final int randomInt(int bound) {
        return Math.abs(randomSource.nextInt() % bound);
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
            counts[targetKind] /= 2;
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
    private static void resetProgress() {
        for (int channelId = 0; channelId < 6; channelId++) {
            typeClearTotals[channelId] = 0;
        }
        elapsedSeconds = 0;
        tilesClearedTotal = 0;
        lineClearTotal = 0;
        areaClearTotal = 0;
        counterC = 0;
        counterD = 0;
        bestGroupsPerPass = 0;
        bestCascade = 0;
        headerE = 0;
        bestLineScore = 0;
        bestSessionTiles = 0;
        sessionTileCount = 0;
        match3Total = 0;
        match4Total = 0;
        match5Total = 0;
        headerByte = 0;
        lastAdventureScore = 0;
        adventureTotal = 0;
        quickPlayTotal = 0;
        hintsEverShown = 0;
        hintsShownThisGame = 0;
        bonusSpeed = 1;
        bestPairsAccuracy = 0;
        footerA = -1;
        difficulty2 = 0;
        treasureLevel = -1;
        treasureLevelsDone = new byte[15];
        for (int k = 0; k < 15; k++) {
            treasureLevelsDone[k] = 0;
        }
        scoreAttackLevel = -1;
        scoreAttackLevelsDone = new byte[15];
        for (int k = 0; k < 15; k++) {
            scoreAttackLevelsDone[k] = 0;
        }
        uncoverLevel = -1;
        uncoverLevelsDone = new byte[15];
        for (int k = 0; k < 15; k++) {
            uncoverLevelsDone[k] = 0;
        }
        collectorLevel = -1;
        collectorLevelsDone = new byte[15];
        for (int k = 0; k < 15; k++) {
            collectorLevelsDone[k] = 0;
        }
        puzzleLevel = -1;
        puzzleLevelsDone = new byte[15];
        for (int k = 0; k < 15; k++) {
            puzzleLevelsDone[k] = 0;
        }
        pairsLevel = -1;
        pairsLevelsDone = new byte[15];
        for (int k = 0; k < 15; k++) {
            pairsLevelsDone[k] = 0;
        }
        questLevel = -1;
        questLevelsDone = new byte[15];
        for (int k = 0; k < 15; k++) {
            questLevelsDone[k] = 0;
        }
        cellsUnlocked = 4;
        groupUnlocked[0] = 1;
        tutorialShown = false;
        showIntro = true;
        idleEnabled = true;
        collected = 0;
        cellsUnlocked = 0;
        for (int k = 0; k < 64; k++) {
            cellCleared[k] = 0;
            cellStars[k] = 0;
        }
        for (int k = 0; k < 8; k++) {
            reelStopSymbols[k] = 2;
        }
        for (int k = 0; k < 16; k++) {
            groupUnlocked[k] = 0;
        }
    }

    private static void setLoadTarget(int state) {
      loadTarget = state;
    }

    /**
     * Does one step of loading per stateTicks value, so the work is spread over several ticks.
     * Values 4 and above 7 do nothing.
     */
    private static void runLoadStage() {
      switch (stateTicks) {
        case 0:
          loadedWorld = currentWorld;
          applyWorldPalette(loadedWorld);
          worldSprites = null;
          worldSprites = new Sprite[3];
          break;

        case 1:
          // loadedWorld 0..7 picks /c1../c8. Any other value keeps the previous key.
          switch (loadedWorld) {
            case 0: worldLibraryName = "/c1"; break;
            case 1: worldLibraryName = "/c2"; break;
            case 2: worldLibraryName = "/c3"; break;
            case 3: worldLibraryName = "/c4"; break;
            case 4: worldLibraryName = "/c5"; break;
            case 5: worldLibraryName = "/c6"; break;
            case 6: worldLibraryName = "/c7"; break;
            case 7: worldLibraryName = "/c8"; break;
          }
          openResource(worldLibraryName, false);
          break;

        case 2:
          worldSprites[0]       = new Sprite();
          worldSprites[0].load(readResource(0, false), 0);
          if (worldSprites != null) {
            worldSprites[2] = null;
          }
          worldSprites[2] = new Sprite();
          worldSprites[2].load(readResource(2, false), 0);
          break;

        case 3: {
          if (inAdventure) {
            worldSprites[1] = new Sprite();
            worldSprites[1].load(readResource(1, false), 0);

            int[] minBounds = new int[4];
            worldSprites[1].getFrameBounds(minBounds, 1, 0, 0, 0, 0, 0);

            int[] maxBounds = new int[4];
            worldSprites[1].getFrameBounds(maxBounds, 0, 0, 0, 0, 0, 0);

            // Frame size from the bounds, in 8.8 fixed point.
            boxWidth = (maxBounds[2] - maxBounds[0]) >> 8;
            boxHeight = (maxBounds[3] - maxBounds[1]) >> 8;

            {
              if (loadedWorld == 7) {
                break;
              }
            }
          }
          break;
        }

        case 5: {

          // Sprite 1 is loaded only in game, so outside a game only sprite 2 is cached.
          int spriteIndex = 1;
          if (!inAdventure) {
            spriteIndex++;
          }

          while (spriteIndex < 3) {
            for (int frame = 0; frame < worldSprites[spriteIndex].paletteCount; frame++) {
              worldSprites[spriteIndex].cachePalette(frame, 0, -1, -1);
            }
            worldSprites[spriteIndex].finishCaching();

            spriteIndex++;
          }

          break;
        }

        case 6:
          closeResource();
          break;

        case 7: {

          switch (loadTarget) {
            case 4:
              if (backgroundSprite != null) {
                backgroundSprite = null;
              }
              resetTypeCounts();
              newGame();
              setState(4);
              break;
            case 0:
              // loadedWorld 0..7 gives sounds 25..32, inside the 35-entry sound range.
              playSound(25 + loadedWorld);
              enterTextView(5);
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
              soundFormats[soundIndex] = 2;
            } else {
              soundFormats[soundIndex] = 1;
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
        soundPriorities[soundId] = value;
      }
    }

    private static boolean isSoundPlaying() {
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
        // vibrationOn gates vibration. Calls within 1000 ms of the last vibration are dropped.
        if (vibrationOn) {
          long now = System.currentTimeMillis();
          if (now - lastVibrateTime > 1000L) {
            Display.getDisplay(GloftDITW.getInstance()).vibrate(500);
            lastVibrateTime = System.currentTimeMillis();
          }
        }
        return;
      }
      // soundOn acts as the sound-on option; when false, nothing plays.
      if (!soundOn) {
        return;
      }
      if (soundId < 0 || soundId >= 35) {
        return;
      }
      // Higher priority can override lower; the same sound is not restarted.
      if (isSoundPlaying()) {
        if (currentSound >= 0 && soundPriorities[currentSound] > soundPriorities[soundId]) {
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
        String format = audioMimeTypes[soundFormats[soundId]];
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
      keyState = keysHeld = 0;
      keysPrevHeld = keysDown = keysUp = 0;
      inputHead = inputPending = 0;
    }

    public final void keyPressed(int code) {
        if (inputLock > 0) return;
        // In this mode keys bypass the masks and history and set dialogKeyAction directly.
        if (gameMode == 10) {
            handleDialogKey(code);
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

    private static void handleDialogKey(int code) {
        dialogKeyAction = keyToAction(code);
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
        keysHeld &= ~keysUp;
        keysHeld |= keysDown;
        // A release not paired with a press in this tick has already been applied above and is
        // dropped.
        keysUp &= keysDown;
        keysDown = 0;
        keyState = keysHeld & ~keysPrevHeld;
        keysPrevHeld = keysHeld;
    }


    public static int fullWidthLines;
    public static int textBoxHeight;
    public static int[] scores;
    public static int[][] grid;
    public static SpriteInstance animation;
    public static int score;
    public static int resumeMode;
    public static int round;
    public static int moves;
    public static int colorScheme;
    public static int[] frameBounds;
    public static String libraryName;
    public static int libraryCount;
    public static int[] libraryOffsets;
    public static byte[][] libraryBlocks;
    public static int[] lineBuffer;
    public static int lineBufferColor;
    public static short[] angleTable;
    public static boolean textDone;
    public static int revealedChars;
    public static int textOffsetX;
    public static int slideX;
    public static int textY;
    public static int slideSpeed;
    public static int textSpeedY;
    public static String dialogText;
    public static int totalPages;
    public static int[] lineLimits;
    public static int logoRevealFrame;
    public static int titleHeight;
    private static int panelMargin;
    private static int panelSlideX;
    private static boolean panelDrawn;

    private static void setChunk(int i, byte[] stringBytes, byte[] indexBytes) {
        stringData[i] = stringBytes;
        if (indexBytes != null) {
            // The index blob is a little-endian 16-bit count followed by that many 16-bit offsets.
            // For example, {2,0, 4,0, 9,0} gives offsets 4 and 9.
            int j = (indexBytes[0] & 0xFF) | (indexBytes[1] & 0xFF) << 8;
            stringOffsets[i] = new short[j];
            for (int k = 0; k < j; k++) {
                stringOffsets[i][k] = (short) (
                        (indexBytes[k * 2 + 2] & 0xFF) +
                                ((indexBytes[k * 2 + 3] & 0xFF) << 8));
            }
        } else {
            buildChunkIndex(i);
        }
    }

    // Builds the string index from the zero terminators; codes 1 and 2 skip the following byte
    private static void buildChunkIndex(int i) {
        int length = stringData[i].length;
        int count = 0;
        for (int pos = 0; pos < length; pos++) {
            byte code;
            if ((code = stringData[i][pos]) == 1 || code == 2) {
                pos++;
            } else if (code == 0) {
                count++;
            }
        }

        stringOffsets[i] = new short[count];
        int next = 0;
        for (int pos = 0; pos < length; pos++) {
            byte code;
            if ((code = stringData[i][pos]) == 1 || code == 2) {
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
                stringData[table] == null || index < 0 || index >= stringOffsets[table].length) {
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
        return new String(stringData[table], start, length);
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
                libraryBlocks = new byte[libraryCount][];
                // Blocks are read one after another, so this relies on them being stored in offset
                // order with nothing between them. Empty blocks stay null.
                for (int i = 0; i < libraryCount - 1; i++) {
                    int size;
                    if ((size = libraryOffsets[i + 1] - libraryOffsets[i]) > 0) {
                        libraryBlocks[i] = new byte[size];
                        new DataInputStream(inputstream).readFully(libraryBlocks[i]);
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
        libraryBlocks = (byte[][]) null;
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
        if (libraryBlocks != null) {
            // Without copy the caller shares the preloaded array and must not change it.
            if (copy) {
                byte[] copied = new byte[size];
                System.arraycopy(libraryBlocks[i], 0, copied, 0, size);
                return copied;
            } else {
                return libraryBlocks[i];
            }
        }
        byte[] data = null;
        try {
            InputStream inputstream = null;
            (inputstream = (("a".getClass()).getResourceAsStream(libraryName)))
                    .skip(2 + 4 * libraryCount + libraryOffsets[i]);
            data = new byte[size];
            new DataInputStream(inputstream).readFully(data);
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
        fillLineBuffer(barColors[5]);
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
    private static void enterTextView(int mode) {
        System.gc();
        if (mode == 0) {
            panelDrawn = false;
            panelSlideX = -40;
        }
        if (mode == 1) {
            panelDrawn = false;
            panelSlideX = -40;
        }
        dialog.setAnimation(0);
        logoRevealFrame = 0;
        dialogMode = mode;
        textDone = false;
        if (mode == 0) {
            dialogText = getString(410 + (currentWorld << 1));
        } else if (mode == 1) {
            dialogText = getString(410 + ((currentWorld << 1) + 1));
        } else if (mode == 3) {
            dialogText = getString(166);
        } else if (mode == 4) {
            dialogText = getString(167);
            // Mode 4 also resets the colour scheme and switches music for a sound.
            colorScheme = 0;
            stopSound();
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
            indent = tileWidth;
            textTop = tileHeight + 5;
        }
        if (dialogMode == 5 || dialogMode == 1 || dialogMode == 4 || dialogMode == 3) {
            slideDistance = indent;
        }
        if (colorScheme == 2) {
            textTop = 174;
        }
        int indentWidth = indent - 5;
        if (dialogMode != 0 && dialogMode != 1 && dialogMode != 3 && dialogMode != 4) {
            textOffsetX = tileWidth;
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
        cursorFont.lineSpacing = 4;
        int glyphHeight = cursorFont.fontMetrics[0] & 0xff;
        int lineStep = cursorFont.lineSpacing + glyphHeight;
        textBoxHeight = 5 * lineStep;
        // Lines that fit beside the panel are the height below textTop, capped at 76 when over 78,
        // minus 8, divided by lineStep. With textTop 200 and a 16-pixel line step, that is (60 -
        // 8) / 16 = 3 lines.
        fullWidthLines = ((260 - textTop > 78 ? 76 : 260 - textTop) - 8) / lineStep;
        fullWidthLines += 0;
        // Pages hold 4 lines. Lines before fullWidthLines on each page get the full 220 px, and
        // the rest are narrowed by the indent. The array is sized from the previous wrap result
        // before lineBreaks is replaced.
        lineLimits = new int[Sprite.lineBreaks.length];
        for (int line = 0; line < Sprite.lineBreaks.length; line++) {
            if (line % 4 < fullWidthLines) {
                lineLimits[line] = 220;
            } else {
                lineLimits[line] = 220 - indentWidth;
            }
        }

        Sprite.lineBreaks = cursorFont.wrapTextBytes(textBytes, lineLimits);
        pageIndex = 0;
        // lineBreaks[0] is the line count, and pages round up: 9 lines give 3 pages and 8 give 2.
        // No lines gives 0 pages.
        totalPages = Sprite.lineBreaks[0] / 4 + 1;
        if (Sprite.lineBreaks[0] % 4 == 0) {
            totalPages -= 1;
        }
        // -1 in both makes paintTextView rebuild the background and copy it to the screen on the next
        // frame.
        drawPhase = -1;
        redrawFlag = -1;
        setState(22);
    }

    private static void updateText() {
        // ── TEXT VIEW ────────────────────────────────────────────
        System.gc();
        // revealedChars is in 1/256 characters, so 384 reveals one and a half characters per
        // frame.
        revealedChars += 384;
        // Keys are ignored during the first 11 ticks while the text slides in.
        if (stateTicks > 11) {
            if ((keyState & 0x8000) != 0 && !textDone) {
                if (dialogMode != 5) {
                    revealedChars = 0;
                    pageIndex =
                            totalPages - 1;
                    textDone = true;
                } else {
                    stopSound();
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
                        length = Sprite.lineBreaks[(pageIndex + 1) * 4 * 2 - 1]
                                - (pageIndex == 0 ? 0 : Sprite.lineBreaks[pageIndex * 4 * 2 - 1]);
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
                redrawFlag = -1;
            }
        } else {
            // ── SCROLL-IN ────────────────────────────────────────────
            slideX += slideSpeed;
            // Once the slide reaches 0 the bottom graphic is baked into the background. Until then
            // redrawFlag keeps the full screen copy running every frame.
            if (slideX > 0) {
                slideX = 0;
                paintBottom(screenGraphics);
            } else {
                redrawFlag = -1;
            }
            textY += textSpeedY;
        }
        if (textDone) {
            drawPhase = -1;
            redrawFlag = -1;
            if (dialogMode == 0) {
                cellIndex = currentWorld * 8 - 1;
                System.gc();
                beginStage();
                return;
            }
            if (dialogMode == 1) {
                resumeMode = 1;
                keyState = 0;
                setGameState(21);
                setState(4);
                return;
            }
            if (dialogMode == 3) {
                showIntro = false;
                syncRecordStore(true);
                openWorldMap();
                return;
            }
            if (dialogMode == 4) {
                stopSound();
                inAdventure = false;
                if (GameFlags.menuPending) {
                    setState(2);
                    setMenu(levelFailedMenu);
                    return;
                }
                inAdventure = false;
                // The ending has been shown: later wins go back to the map.
                gameCompleted = false;
                syncRecordStore(true);
                // Pops every saved state, leaving stackTop below 0.
                for (; stackTop >= 0; popState()) {
                    ;
                }

            } else if (dialogMode == 5) {
                // The mode 5 screen hands on to the mode 0 text for the same currentWorld.
                enterTextView(0);
            }
        }
    }

    private static void paintTextView(Graphics g) {
        if (drawPhase != 0) {
            drawPhase = 0;
            sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            if (dialogMode >= 0 && dialogMode <= 4) {
                drawPlainPanel(screenGraphics, 8, textBoxHeight);
            } else if (dialogMode == 5) {
                sprites[6].drawFrame(screenGraphics, 4, 120, 130, 0,
                        0, 0);
                sprites[7].drawFrame(screenGraphics, 4, 120, 130, 0,
                        0, 0);
                String worldEntry = getString(142 + currentWorld);
                // The currentWorld entry must contain a comma, and the name is the text before it.
                String worldName = worldEntry.substring(0, worldEntry.indexOf(','));
                String title = (new StringBuffer
                        ()).append(getString(465))
                        .append(getColonSuffix())
                        .toString();
                currentFont.drawString(screenGraphics, title, 3, 3, 20);
                currentFont.measureString(title);
                smallFontBg.drawString(screenGraphics, worldName, 3, 3 + Sprite.lineHeight + 2,
                        20);
                frameBounds = new int[4];
                worldSprites[2].getFrameBounds
                        (frameBounds, 2, 0, 0, 0, 0, 0);
                // Frame bounds are in 1/256 pixels.
                int logoHeight = (frameBounds[3] - frameBounds[1] >> 8) + 8;
                String firstText = getString(426 + currentWorld * 3);
                smallFontBg.wrapText(firstText, 112);
                // A block's height is lines * lineHeight plus spacing between lines. Each wrapText
                // call overwrites Sprite.lineBreaks, so each height is taken right after its own
                // wrap. The texts are wrapped again below before drawing.
                int secondY = 6 + Sprite.lineBreaks[0] * Sprite.lineHeight +
                        (Sprite.lineBreaks[0] - 1) * smallFontBg.lineSpacing;
                String secondText = getString(426 + currentWorld * 3 + 1);
                currentFont.wrapText(secondText, 112);
                int thirdY = secondY + (Sprite.lineBreaks[0] * Sprite.lineHeight +
                        (Sprite.lineBreaks[0] - 1) * currentFont.lineSpacing + 6);
                String thirdText = getString(450);
                smallFontBg.wrapText(thirdText, 112);
                int fourthY = thirdY + (Sprite.lineBreaks[0] * Sprite.lineHeight +
                        (Sprite.lineBreaks[0] - 1) * smallFontBg.lineSpacing);
                String fourthText = getString(426 + currentWorld * 3 + 2);
                currentFont.wrapText(fourthText, 112);
                int fifthY = fourthY + (Sprite.lineBreaks[0] * Sprite.lineHeight +
                        (Sprite.lineBreaks[0] - 1) * currentFont.lineSpacing + 6);
                String fifthText = getString(451);
                smallFontBg.wrapText(fifthText, 112);
                int ratingY = fifthY + (Sprite.lineBreaks[0] * Sprite.lineHeight +
                        (Sprite.lineBreaks[0] - 1) * smallFontBg.lineSpacing + 1);
                int ratingBounds[] = new int[4];
                tileEffectSprite.getFrameBounds(ratingBounds, 0, 0, 0, 0, 0, 0);
                int contentHeight = ratingY + ((ratingBounds[3] - ratingBounds[1] >> 8) + 6);
                // Centres the content box around 115 plus half the logo height.
                int top = 115 + (logoHeight >> 1) - (contentHeight >> 1);
                drawBorder(screenGraphics, 124, top,
                        116, contentHeight);
                short firstLines[] = smallFontBg
                        .wrapText(firstText, 112);
                smallFontBg.drawWrappedText(screenGraphics, firstText,
                        firstLines, 126, top + 6, 0, -1, 20);
                short secondLines[] = currentFont.wrapText(secondText,
                        112);
                currentFont.drawWrappedText(screenGraphics, secondText,
                        secondLines, 126, top + secondY, 0, -1, 20);
                short thirdLines[] = smallFontBg.wrapText(thirdText,
                        112);
                smallFontBg.drawWrappedText(screenGraphics, thirdText,
                        thirdLines, 126, top + thirdY, 0, -1, 20);
                short fourthLines[] = currentFont.wrapText(fourthText,
                        112);
                currentFont.drawWrappedText(screenGraphics, fourthText,
                        fourthLines, 126, top + fourthY, 0, -1, 20);
                short fifthLines[] = smallFontBg.wrapText(fifthText,
                        112);
                smallFontBg.drawWrappedText(screenGraphics, fifthText,
                        fifthLines, 126, top + fifthY, 0, -1, 20);
                int rating = Integer.parseInt(getString(452 + currentWorld));
                tileEffectSprite.drawFrame(screenGraphics, 0, 126, top + ratingY, 0, 0, 0);
                // Draws frames 0 through rating, on top of frame 0.
                for (int star = 0; star <= rating; star++) {
                    tileEffectSprite.drawFrame(screenGraphics, star, 126, top +
                                    ratingY, 0,
                            0, 0);
                }

            }
            if (dialogMode == 0) {
                paintBottom(screenGraphics);
            }
        }
        // The buffered background is copied to the screen only while redrawFlag is nonzero. Text
        // is drawn on top every frame.
        if (redrawFlag != 0) { // paint to screen canvas
            g.drawImage(background, 0, 0, 20);
            paintWorldLogo(g);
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
        if (panelSlideX < 120 - panelMargin - 40) {
            panelSlideX += 10;
        }
        sprites[5].drawFrame(g, 0, panelSlideX + 7, 182, 0, 0,
                0);
        sprites[5].drawFrame(g, loadedWorld + 2, panelSlideX + 7, 182, 0, 0, 0);
    }

    private static void paintPanel(Graphics g) {
        if (panelSlideX < 120 - panelMargin - 40) {
            panelSlideX += 10;
        }
        // While the animation runs it is drawn straight to the screen. Its last frame is drawn
        // once into the background, and panelDrawn stops further drawing.
        if (!panelDrawn) {
            dialog.paint(g);
            sprites[4].drawFrame(g, 0, panelSlideX + 0,
                    114, 0, 0, 0);
            worldSprites[1].drawFrame(g, 1, panelSlideX + 0,
                    114, 0, 0, 0);
            sprites[4].drawFrame(g, 1, panelSlideX - 14 + 0, 114, 0, 0, 0);
            if (!dialog.isFinished()) {
                dialog.update();
                return;
            }
            dialog.paint(screenGraphics);
            sprites[4].drawFrame(screenGraphics, 0, panelSlideX + 0,
                    114, 0, 0, 0);
            worldSprites[1].drawFrame(screenGraphics, 1, panelSlideX + 0,
                    114, 0, 0, 0);
            sprites[4].drawFrame(screenGraphics, 1, panelSlideX - 14 + 0, 114, 0, 0, 0);
            panelDrawn = true;
        }
    }

    private static void paintWorldLogo(Graphics g) {
        if (dialogMode == 5) {
            if (logoRevealFrame == 0) {
                int bounds[] = new int[4];
                worldSprites[2].getFrameBounds(bounds, 2, 0, 0, 0, 0, 0);
                titleHeight = (short) (bounds[3] - bounds[1] >> 8) + 1;
            }
            if (logoRevealFrame == 10) {
                worldSprites[2].drawFrame(screenGraphics, 2,
                        120, 36, 0, 0, 0);
            }
            // Frames 2..10 draw the title clipped to a band the height of sprites[20]'s current
            // frame, centred on y 36. At frame 10 the title is baked into the background.
            if (logoRevealFrame > 1 && logoRevealFrame <= 10) {
                int bounds[] = new int[4];
                sprites[20].getFrameBounds
                        (bounds, logoRevealFrame, 0, 0, 0, 0,
                                0);
                int frameHeight = (short) (bounds[3] - bounds[1] >> 8) + 1;
                g.setClip(0, 36 + (titleHeight >> 1) - (frameHeight >> 1) + 2, 240,
                        frameHeight - 2);
                worldSprites[2].drawFrame(g, 2, 120, 36, 0, 0, 0);
            }
        }
        g.setClip(0, 0, 240, 260);
        // logoRevealFrame stops at 11, so this runs once per init.
        if (logoRevealFrame <= 10 && dialogMode == 5) {
            sprites[20].drawFrame(g, logoRevealFrame++, 120, 36,
                    0, 0, 0);
        }
    }

    private static void paintBottom(Graphics g) {
        if (dialogMode == 5) {
            worldSprites[1].drawFrame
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
        cursorFont.drawRevealedText(g, dialogText, Sprite.lineBreaks, 13,
                (textY >> 8) + 8, pageIndex * 4, fullWidthLines, 20,
                pageStart + (revealedChars >> 8));
        int glyphHeight = cursorFont.fontMetrics[0] & 0xff;
        int lineStep = cursorFont.lineSpacing + glyphHeight;
        // The second call draws the remaining 4 - fullWidthLines lines of the page, shifted right
        // by textOffsetX.
        cursorFont.drawRevealedText(g, dialogText, Sprite.lineBreaks, 13 + textOffsetX,
                (textY >> 8) + 8 + lineStep * fullWidthLines,
                pageIndex * 4 + fullWidthLines,
                4 - fullWidthLines, 20, pageStart + (revealedChars >> 8));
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
        if ((gameMode == 22 && dialogMode != 3 && dialogMode != 4) || gameMode ==
                5 || gameMode == 4 || gameMode == 18 || (gameMode == 4 && (gameState == 8 || gameState == 36)) || (gameMode == 4 && (gameState == 21)) || gameMode == 19) {
            color = backgroundColors[colorScheme];
        } else {
            color = backgroundColors[0];
        }
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    // The main loop: about 12 ticks a second, one tick of the current state each, until the exit
    // confirmation sets exitRequested. Nothing runs while the canvas is hidden.
    public void run() {
        while (!exitRequested) {
            long start = System.currentTimeMillis();
            if (!isPaused) {
                updateInput();
                switch (gameMode) {
                    case 0: runLoadStep(); break;
                    case 1: runMainLoadStep(); break;
                    case 2:
                    case 5: updateMenuInput(); break;
                    case 4: updatePlay(); break;
                    case 7: updateHowToPlay(); break;
                    case 10: updateDialogPanel(); break;
                    case 15: updateWorldMap(); break;
                    case 18: updateResultScreen(); break;
                    case 19: updateInfoPages(); break;
                    case 21: runLoadStage(); break;
                    case 22: updateText(); break;
                    default: break;
                }
                stateTicks++;
                frameCounter++;
                repaint();
                serviceRepaints();
            }
            long wait = 83 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        GloftDITW.exit();
    }

    public void paint(Graphics g) {
        switch (gameMode) {
            case 0: paintLoading(g); break;
            case 1: paintMainLoading(g); break;
            case 2:
            case 5: paintMenuScreen(g); break;
            case 4:
                if (isScreenOpen()) drawScreen(g);
                else paintBoardScreen(g);
                break;
            case 7: paintHowToPlay(g); break;
            case 10: paintDialogPanel(g); break;
            case 15: drawStageScreen(g); break;
            case 18: drawResultScreen(g); break;
            case 19: paintInfoPages(g); break;
            case 21: paintStageLoading(g, 8); break;
            case 22: paintTextView(g); break;
            default: break;
        }
    }

    private static int getState() {
        return gameMode;
    }

    // The state counter starts at -1, so the first tick of the new state sees 0.
    private static void setState(int state) {
        gameMode = state;
        stateTicks = -1;
    }

    private static void pushState() {
        stackTop++;
        stateStack[stackTop] = gameMode;
        menuStack[stackTop] = currentMenu;
        cursorStack[stackTop] = cursorPos;
    }

    // Returns to the state, menu and cursor that the matching pushState saved.
    private static void popState() {
        gameMode = stateStack[stackTop];
        if (menuStack[stackTop] != null) openMenu(menuStack[stackTop], cursorStack[stackTop]);
        stackTop--;
    }

    // Shows a menu without touching the state stack. Each array is {title, items..., right soft-key
    // command, left soft-key command}; items flagged 0x20000 are hidden and the cursor skips those and 0x80000 ones.
    private static void openMenu(int[] menu, int cursor) {
        currentMenu = menu;
        itemCount = menu.length - 3;
        cursorPos = cursor > itemCount ? 1 : cursor;
        for (int n = 0; n < itemCount && (menu[cursorPos] & 0x000A0000) != 0; n++) {
            cursorPos = cursorPos % itemCount + 1;
        }
        listedItemCount = 0;
        for (int i = 1; i <= itemCount; i++) {
            if ((menu[i] & 0x00020000) == 0) listedItemCount++;
        }
        windowRowCount = listedItemCount < 7 ? listedItemCount : 7;
        firstLine = 1;
        computeScroll();
        scrollArrowAnim = -1;
        delayTicks = 0;
        drawPhase = -1;
        redrawFlag = -1;
    }

    private static void setMenu(int[] menu) {
        pushState();
        openMenu(menu, 1);
    }

    // Draws the backdrop, the framed panel with the title and every visible item but the selected
    // one into g, and lays out the rows that drawMenuSelection reads (itemY, menuOffsets).
    private static void drawMenuItems(Graphics g, boolean selected, Sprite font) {
        drawBackdrop();
        int cell = font.lineSpacing + font.fontMetrics[0] & 0xff;
        int rows = 0;
        int extra = 0;
        menuOffsets[0] = 0;
        for (int i = firstLine; i <= itemCount && rows < windowRowCount; i++) {
            if ((currentMenu[i] & 0x00020000) != 0) continue;
            extra += font.wrapText(getLabel(currentMenu[i] & 0xFFFF), 150)[0] - 1;
            menuOffsets[++rows] = (byte) extra;
        }
        boolean titled = currentMenu[0] != 65;
        int height = (titled ? 44 : 21) + rows * 17 + extra * cell;
        drawPanelWithFlags(g, 130 - height / 2, height, titled, smallFont, getString(currentMenu[0]), false, false);
        itemY = panelTop + (titled ? 27 : 4);
        int row = 0;
        for (int i = firstLine; i <= itemCount && row < rows; i++) {
            int item = currentMenu[i];
            if ((item & 0x00020000) != 0) continue;
            if (i != cursorPos) {
                String s = getLabel(item & 0xFFFF);
                font.setPalette((item & 0x00010000) != 0 ? 2 : 0);
                font.drawWrappedText(g, s, font.wrapText(s, 150), 120, itemY + row * 17 + menuOffsets[row] * cell, 0, -1, 17);
            }
            row++;
        }
        font.setPalette(0);
    }

    // The selected item, highlighted, at the row y that drawMenuSelection computed.
    private static void drawMenuItem(Graphics g, boolean selected, int y, int item, Sprite font) {
        String s = getLabel(item & 0xFFFF);
        int old = font.palette;
        font.setPalette((item & 0x00010000) != 0 ? 2 : 1);
        font.drawWrappedText(g, s, font.wrapText(s, 150), 120, y, 0, -1, 17);
        font.setPalette(old);
    }

    // The bottom strip behind the soft-key labels.
    private static void drawStatusBar() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 243, 240, 17);
    }

    // The labels of the right soft key (-7, key bit 0x8000) and the left one (-6); 65 is no command.
    private static void drawSoftKeys(Graphics g, int rightLabel, int leftLabel) {
        if (rightLabel != 65) smallFont.drawString(g, getString(rightLabel), 236, 258, Graphics.BOTTOM | Graphics.RIGHT);
        if (leftLabel != 65) smallFont.drawString(g, getString(leftLabel), 4, 258, Graphics.BOTTOM | Graphics.LEFT);
    }

    // Info pages (state 19): type picks the painter, pages the page count, title the string id.
    private static void enterInfoPages(int type, int pages, int title) {
        pushState();
        infoPageIndex = 0;
        infoPageType = type;
        infoPageCount = pages;
        textIndex = title;
        if (infoPageKind() != 0) while (infoPageEntries[infoPageIndex * 2] != infoPageKind()) infoPageIndex++;
        redrawFlag = -1;
        drawPhase = -1;
        setState(19);
    }

    private static void updateInfoPages() {
        if ((keyState & 0x8000) != 0) {
            popState();
            redrawFlag = -1;
            drawPhase = -1;
            resetInput(0);
            return;
        }
        int kind = infoPageKind(), pages = kind != 0 ? infoPageEntries.length / 2 : infoPageCount, step;
        if (infoPageCount > 1 && (keyState & 0x1010) != 0) step = pages - 1;
        else if (infoPageCount > 1 && (keyState & 0x2040) != 0) step = 1;
        else return;
        do infoPageIndex = (infoPageIndex + step) % pages; while (kind != 0 && infoPageEntries[infoPageIndex * 2] != kind);
        redrawFlag = -1;
        drawPhase = -1;
    }

    private static void paintInfoPages(Graphics g) {
        int painter = infoPainter();
        if (drawPhase != 0) {
            drawPhase = 0;
            drawBackdrop();
            switch (painter) {
                case 2: drawModeInfo(); break;
                case 4: drawStatusBox(g, true); break;
                case 6: drawPickupsPage(); break;
                default: drawPieces(screenGraphics, true); break;
            }
            drawStatusBar();
            drawSoftKeys(screenGraphics, 58, 65);
        }
        g.drawImage(background, 0, 0, 0);
        if (painter == 4) drawStatusBox(g, false);
        else if (painter == 0 || painter == 5) drawPieces(g, false);
    }

    // The infoPageEntries kind whose pairs a screen turns over: modes (193) on type 2, special tiles
    // (192) on type 4; 0 is every page.
    private static int infoPageKind() {
        return infoPageType == 2 ? 193 : infoPageType == 4 ? 192 : 0;
    }

    // The painter of the page: Help (types 0 and 5) paints each pair by its kind, 192 as type 4's
    // special tiles and 193 as type 2's modes.
    private static int infoPainter() {
        if (infoPageType != 0 && infoPageType != 5) return infoPageType;
        int kind = infoPageEntries[infoPageIndex * 2];
        return kind == 192 ? 4 : kind == 193 ? 2 : infoPageType;
    }

    // State 10: the text that DialogPanel.showText set, until a key goes back.
    private static void updateDialogPanel() {
        if (dialogKeyAction != 0) {
            dialogKeyAction = 0;
            popState();
            redrawFlag = -1;
            drawPhase = -1;
        }
    }

    private static void paintDialogPanel(Graphics g) {
        if (drawPhase != 0) {
            drawPhase = 0;
            drawBackdrop();
            drawDialog(screenGraphics, 130, 197, smallFont, "", smallFont, DialogPanel.text, 216, 1, null, -1, false, 11, -1, -1);
        }
        g.drawImage(background, 0, 0, 0);
    }

    // Pause is taken only where the board waits for the player and no text panel is open.
    private static boolean isInputAllowed() {
        return gameMode == 4 && (gameState == 0 || gameState == 1 || gameState == 35) && !isScreenOpen();
    }

    private static void openPauseMenu() {
        stopSound();
        pushState();
        setState(5);
        openMenu(menuPause, 1);
    }

    // One tick of play (state 4): an open text panel first, then the sub-state's handler.
    private static void updatePlay() {
        if (isScreenOpen()) {
            updatePanelAnimation();
            removeDeadSprites();
            return;
        }
        if ((pendingState != -1 || gameState == 35 && (keyState & 0x18000) != 0) && isInputAllowed()) {
            pendingState = -1;
            openPauseMenu();
            return;
        }
        if (gameState != 0 && gameState != 1) scanHintsDone = false;
        switch (gameState) {
            case 0:
            case 1: updatePlayerMove(); break;
            case 2: updateResolve(); break;
            case 3: checkForMatches(); break;
            case 4: updateTileDrop(); break;
            case 6: updateLevelWon(); break;
            case 7: updateTimeUp(); break;
            case 8:
            case 36: updateResults(); break;
            case 14:
            case 17: updateBoardEvent(); break;
            case 19: updateBoardIntro(); break;
            case 21: updateLevelDone(); break;
            case 35: updatePairsGame(); break;
            case 45: updateGoalDialog(); break;
            case 46: updateSplash(); break;
            default: break;
        }
        removeDeadSprites();
    }

    // Moves the cursor by the direction keys queued since the last tick. In sub-state 1 the
    // directions swap the picked tile instead, so they are only dropped from the queue.
    private static void processInputQueue() {
        while (inputPending > 0) {
            int mask = inputHistory[inputHead - inputPending & 31];
            inputPending--;
            if (gameState == 1) continue;
            int col = cursorCol;
            int row = cursorRow;
            if ((mask & 0x404) != 0 && row > 0) row--;
            else if ((mask & 0x900) != 0 && row < boardRows - 1) row++;
            else if ((mask & 0x1010) != 0 && col > 0) col--;
            else if ((mask & 0x2040) != 0 && col < boardCols - 1) col++;
            if (col != cursorCol || row != cursorRow) {
                cursorCol = col;
                cursorRow = row;
                cursorEaseSteps = 3;
            }
        }
    }

    // Sub-states 0 (cursor free) and 1 (a tile picked): the level timer, the end checks, the
    // hint popups, slot 4's undo and redo, and the swap.
    private static void updatePlayerMove() {
        processInputQueue();
        if (slotHasTimer[activeSlot] && !goalReached) {
            secondTicks++;
            if (secondTicks >= 12) {
                secondTicks = 0;
                elapsedSeconds++;
                timeLeft--;
            }
            if (timeUp()) return;
        }
        if (goalReached) {
            firstPick = -1;
            phase = 0;
            setGameState(6);
            return;
        }
        if (!scanHintsDone) {
            if (activeSlot == 4) saveUndoSnapshot();
            scanHints();
            // A puzzle (slot 4) is never reshuffled: with no move left it is solved once no tile
            // is left, else the player undoes or restarts.
            if (availableMoves == 0 && activeSlot == 4) {
                boolean cleared = true;
                for (int i = 0; i < 49; i++)
                    if (cellTypes[i] != 25 && cellTypes[i] != 26) cleared = false;
                if (cleared) {
                    goalReached = true;
                    puzzleLevelsDone[puzzleLevel] = 1;
                }
            } else if (availableMoves == 0) {
                phase = 0;
                setGameState(17);
                return;
            }
        }
        if (wobbleTicks > 0) wobbleTicks--;
        if (pendingHintCount > 0) {
            showQueuedHint();
            return;
        }
        if ((keyState & 0x18000) != 0) {
            openPauseMenu();
            return;
        }
        if (activeSlot == 4 && (keyState & 10) != 0) {
            stepUndoHistory();
            return;
        }
        int cell = cursorCol + cursorRow * 7;
        if (gameState == 0) {
            if ((keyState & 0x4020) != 0 && (cellTypes[cell] & 0xff) < 6 || (keyState & 0x4020) != 0 && isSpecial(cell)) {
                firstPick = cell;
                playSound(7);
                setGameState(1);
            }
            return;
        }
        int dir = 0;
        int other = firstPick;
        int col = firstPick % 7;
        int row = firstPick / 7;
        if ((keyState & 0x1010) != 0 && col > 0) { dir = 1; other = firstPick - 1; }
        else if ((keyState & 0x2040) != 0 && col < boardCols - 1) { dir = 2; other = firstPick + 1; }
        else if ((keyState & 0x404) != 0 && row > 0) { dir = 3; other = firstPick - 7; }
        else if ((keyState & 0x900) != 0 && row < boardRows - 1) { dir = 4; other = firstPick + 7; }
        if (dir == 0) {
            if ((keyState & 0x4020) != 0) {
                firstPick = -1;
                setGameState(0);
            }
            return;
        }
        if (((swapMatchDirs[firstPick] & (1 << dir - 1)) != 0 || isSpecial(firstPick) || isSpecial(other))
                && moveTile(dir, col, row, true)) {
            secondPick = other;
            setCursorCell(other % 7, other / 7);
            cascadeLevel = 0;
            autoPlay = true;
            phase = 0;
            scanHintsDone = false;
            gameState = 4;
            // A colour bomb (flag 0x80) swapped with a plain tile flashes every tile of that
            // colour (14), then the resolve pass clears them with the bomb as no group (2).
            int bomb = (cellTypes[other] & 0x80) != 0 ? other : firstPick;
            int target = cellTypes[bomb == other ? firstPick : other];
            if ((cellTypes[bomb] & 0x80) != 0 && target >= 0 && target < 6) {
                bombTargetType = target;
                flashReplacement = cellTypes[bomb] & 0xff;
                for (int i = 0; i < 49; i++)
                    cardValues[i] = i == bomb || (cellTypes[i] & 0xff) == target ? 1 : 0;
                groupCount = 0;
                cascadeLevel = 1;
                setGameState(14);
            }
            // A type-21 tile clears the full board (fullBoardMode): every tile is marked, and the
            // resolve pass scores them by their count, with the 21 as its one group.
            int wild = cellTypes[other] == 21 ? other : firstPick;
            if (cellTypes[wild] == 21) {
                fullBoardMode = true;
                for (int i = 0; i < 49; i++)
                    cardValues[i] = cellTypes[i] != 25 && !isWall(cellTypes[i]) ? 1 : 0;
                groupCount = 1;
                groupStarts[0] = wild;
                groupOrientations[0] = 2;
                groupSizes[0] = 1;
                cascadeLevel = 1;
                setGameState(2);
            }
            return;
        }
        // A refused swap wobbles the two tiles for 16 ticks.
        wobbleCellA = firstPick;
        wobbleCellB = other;
        wobbleHorizontal = dir <= 2;
        wobbleTicks = 16;
        playSound(-1);
        firstPick = -1;
        setGameState(0);
    }

    // A timed level whose time has run out ends through sub-state 7.
    private static boolean timeUp() {
        if (timeLeft > 0) return false;
        firstPick = -1;
        phase = 0;
        setGameState(7);
        return true;
    }

    private static boolean isSpecial(int cell) {
        return cellTypes[cell] == 21 || (cellTypes[cell] & 0x80) != 0;
    }

    // Sub-state 17 reshuffles a board with no move left; 14 is the colour-bomb flash before the
    // resolve pass.
    private static void updateBoardEvent() {
        phase++;
        if (gameState == 17 && phase == 1) rebuildBoard();
        if (phase >= 24) {
            phase = 0;
            redrawFlag = -1;
            drawPhase = -1;
            setGameState(gameState == 14 ? 2 : 0);
        }
    }

    // Sub-state 21: the mode's last level is over; a key goes to the stage results in the
    // adventure, else back to the menu the mode was started from.
    private static void updateLevelDone() {
        if (keyState == 0) return;
        clearSprites();
        redrawFlag = -1;
        drawPhase = -1;
        if (isAdventureLevel) {
            showStageOutcome();
            return;
        }
        popState();
    }

    private static void paintLevelDone(Graphics g) {
        if (drawPhase != 0) {
            drawPhase = 0;
            drawBackdrop();
        }
        g.drawImage(background, 0, 0, 0);
        drawCaption(g, smallFont, getString(71), 1);
    }

    // A statistics row: the label on the left, the value on the right.
    private static void drawValueRow(int y, int labelId, String value) {
        smallFont.drawString(screenGraphics, getString(labelId), 12, y, 20);
        smallFont.drawString(screenGraphics, value, 228, y, 24);
    }

    // The same row with its label moved right by offset.
    private static void drawOffsetRow(int offset, int y, int labelId, String value) {
        smallFont.drawString(screenGraphics, getString(labelId), 12 + offset, y, 20);
        smallFont.drawString(screenGraphics, value, 228, y, 24);
    }

    // Seconds as m:ss, or mm:ss when padMinutes is set.
    private static String formatTime(int seconds, boolean padMinutes) {
        int minutes = seconds / 60;
        seconds %= 60;
        return (padMinutes && minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    // Opens the sound library and loads the 35 sounds with their priorities.
    private static void initSounds() {
        openResource("/d6", false);
        for (int i = 0; i < 35; i++) {
            loadSound(i);
            setSoundPriority(i, 1);
        }
        closeResource();
    }

    private static void checkPendingInput() {
        resetInput(0);
    }

    private static void applyPendingReset() {
        resetProgress();
        syncRecordStore(true);
    }

    // The adventure level that beginStage chose: a clean board in slot 8, then the level itself.
    private static void resetStageBoard() {
        clearSprites();
        roundScore = 0;
    }

    private static void initStageView() {
        newGame();
        redrawFlag = -1;
        drawPhase = -1;
    }

    // A cancellable timed panel that closes reports its result to the prompt menu.
    private static void signalScreenDone(boolean done) {
        DialogPanel.confirmed = done;
    }
}
