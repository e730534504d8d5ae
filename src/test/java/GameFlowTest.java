/*
 * Drives one running game through GameHarness: it presses key codes, sleeps whole game ticks,
 * reads and writes fields by name and calls methods by name. The tests run in name order against
 * the same game. Each one starts where the previous one stopped, usually at the main menu, and
 * most return there before ending, so a change in one test's ending breaks the next. Where timing
 * matters, freeze stops the loop, and the test calls update methods itself one step at a time and
 * checks the state after each.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The running game in MicroEmulator, driven with keys as a player does: startup, menus, options,
 * the state stack, play and exit. The methods run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

    static int[] menu() {
        // Entry 0 of the current menu array is its title id, which waitMenu compares.
        return (int[]) GameHarness.get("currentMenu");
    }

    static void key(int code) {
        GameHarness.press(code);
        // Four ticks after each press give the loop time to handle the key before the test reads
        // any state.
        GameHarness.sleepTicks(4);
    }

    // The game loop skips its ticks while the canvas is hidden; tests call the code directly then.
    static void freeze(boolean on) {
        // The two-tick sleep lets the loop see the flag before the test touches game state from
        // its own thread.
        GameHarness.set("isPaused", on);
        GameHarness.sleepTicks(2);
    }

    static void waitMenu(int title) {
        // Polls for up to 200 ticks. In these tests, modes 2 (main menu) and 5 (pause menu) both
        // pass the % 3 == 2 check. The asserts after the loop turn a timeout into a failure that
        // names the value that differed.
        for (int i = 0; i < 200 && (GameHarness.getInt("gameMode") % 3 != 2 || menu() == null || menu()[0] != title); i++)
            GameHarness.sleepTicks(1);
        assertEquals(2, GameHarness.getInt("gameMode") % 3);
        assertEquals(title, menu()[0]);
        GameHarness.sleepTicks(4);
    }

    @Test
    public void a_startupReachesTheMainMenu() {
        // The first menu has title 53. FIRE there starts loading, which has finished when
        // loadingStep reads -2 while gameMode is 1. A second FIRE opens the main menu with an
        // empty state stack (stackTop -1).
        GameHarness.start();
        waitMenu(53);
        key(FIRE);
        assertTrue(GameHarness.waitFor("loadingStep", -2, 30000));
        assertEquals(1, GameHarness.getInt("gameMode"));
        key(FIRE);
        waitMenu(0);
        assertSame(GameHarness.get("mainMenu"), menu());
        assertEquals(-1, GameHarness.getInt("stackTop"));
    }

    @Test
    public void b_cursorSkipsHiddenItemsAndWraps() {
        int[] m = menu();
        // The main menu opens on index 1, and UP from there wraps to m.length - 3.
        assertEquals(1, GameHarness.getInt("cursorPos"));
        key(UP);
        assertEquals(m.length - 3, GameHarness.getInt("cursorPos"));
        key(DOWN);
        // Bit 0x20000 on entry 2 hides that item for a single move: DOWN from 1 skips it and lands
        // on 3. The bit is cleared at once so later tests see the normal menu.
        m[2] |= 0x20000;
        key(DOWN);
        m[2] &= ~0x20000;
        assertEquals(3, GameHarness.getInt("cursorPos"));
        // Two UPs from 3 end on 1, because index 2 is visible again.
        key(UP);
        key(UP);
        assertEquals(1, GameHarness.getInt("cursorPos"));
    }

    @Test
    public void c_selectRunsThreeTicksLaterAndBackPopsWithTheCursor() {
        // Four DOWNs from 1 reach item 5, which opens the options menu.
        for (int i = 0; i < 4; i++) key(DOWN);
        assertEquals(5, GameHarness.getInt("cursorPos"));
        freeze(true);
        // With the loop frozen, each updateMenuInput call is one menu tick. The press sets
        // delayTicks to 3, and the menu changes only on the third call after it, when the options
        // menu is pushed (stackTop 0).
        GameHarness.set("keyState", 0x4000);
        GameHarness.call("updateMenuInput");
        assertEquals(3, GameHarness.getInt("delayTicks"));
        GameHarness.call("updateMenuInput");
        GameHarness.call("updateMenuInput");
        assertSame(GameHarness.get("mainMenu"), menu());
        GameHarness.call("updateMenuInput");
        assertSame(GameHarness.get("optionsMenu"), menu());
        assertEquals(0, GameHarness.getInt("stackTop"));
        freeze(false);
        // BACK pops the stack: the main menu returns with the cursor still on 5.
        key(BACK);
        assertSame(GameHarness.get("mainMenu"), menu());
        assertEquals(5, GameHarness.getInt("cursorPos"));
        assertEquals(-1, GameHarness.getInt("stackTop"));
    }

    @Test
    public void d_optionsToggleFlipTheirLabelsAndPersist() {
        // The cursor is still on item 5 from the previous test, so FIRE opens the options menu
        // again.
        key(FIRE);
        GameHarness.sleepTicks(4);
        assertSame(GameHarness.get("optionsMenu"), menu());
        boolean sound = GameHarness.getBool("soundOn");
        // Label 23 is read before and after the toggle to check that its text follows soundOn.
        Object label = GameHarness.call("getLabel", 23);
        key(FIRE);
        GameHarness.sleepTicks(4);
        assertEquals(!sound, GameHarness.getBool("soundOn"));
        assertNotEquals(label, GameHarness.call("getLabel", 23));
        key(DOWN);
        boolean vibration = GameHarness.getBool("vibrationOn");
        key(FIRE);
        GameHarness.sleepTicks(4);
        assertEquals(!vibration, GameHarness.getBool("vibrationOn"));
        key(DOWN);
        int hints = GameHarness.getInt("hintMode");
        key(FIRE);
        GameHarness.sleepTicks(4);
        // hintMode steps through three values, wrapping from 2 to 0.
        assertEquals((hints + 1) % 3, GameHarness.getInt("hintMode"));
        key(BACK);
        assertSame(GameHarness.get("mainMenu"), menu());
        freeze(true);
        // Only the in-memory copies are set back. Reading the record store (syncRecordStore false)
        // must restore the toggled values, which proves each toggle was saved.
        GameHarness.set("soundOn", sound);
        GameHarness.set("vibrationOn", vibration);
        GameHarness.set("hintMode", hints);
        GameHarness.call("syncRecordStore", false);
        assertEquals(!sound, GameHarness.getBool("soundOn"));
        assertEquals(!vibration, GameHarness.getBool("vibrationOn"));
        assertEquals((hints + 1) % 3, GameHarness.getInt("hintMode"));
        freeze(false);
    }

    @Test
    public void e_popStateRestoresStateMenuAndCursor() {
        freeze(true);
        Object main = GameHarness.get("mainMenu");
        int cursor = GameHarness.getInt("cursorPos");
        // pushState and the changes of state and menu that follow leave two entries on the stack
        // (stackTop 1).
        GameHarness.call("pushState");
        GameHarness.call("setState", 19);
        GameHarness.call("setMenu", GameHarness.get("mainMenuConfirmMenu"));
        assertEquals(1, GameHarness.getInt("stackTop"));
        // Pops undo in reverse order: the first returns to state 19, and the second returns to the
        // main menu in state 2 with its menu and cursor, emptying the stack.
        GameHarness.call("popState");
        assertEquals(19, GameHarness.getInt("gameMode"));
        GameHarness.call("popState");
        assertEquals(2, GameHarness.getInt("gameMode"));
        assertSame(main, menu());
        assertEquals(cursor, GameHarness.getInt("cursorPos"));
        assertEquals(-1, GameHarness.getInt("stackTop"));
        freeze(false);
    }

    static void moveTo(int cursor, int direction) {
        // Presses at most 12 times; menus wrap, so either direction reaches the item.
        for (int i = 0; i < 12 && GameHarness.getInt("cursorPos") != cursor; i++) key(direction);
        assertEquals(cursor, GameHarness.getInt("cursorPos"));
    }

    static int[] cells() {
        // One entry per cell of the 7x7 board, row by row; as hasLine reads it, the low byte is
        // the tile type.
        return (int[]) GameHarness.get("cellTypes");
    }

    // A 7x7 board of six colours with no line of three and no move.
    static void setBoard() {
        int[] c = cells();
        // Type is (column + 2 * row) % 6, so a row holds six different colours in turn and each
        // row is shifted by two. Example: cells 0, 7 and 14 hold 0, 2 and 4.
        for (int i = 0; i < 49; i++)
            c[i] = (i % 7 + 2 * (i / 7)) % 6;
        // Resetting the hint-scan flags and setting gameState 0 makes the edited board the one the
        // player moves on next.
        GameHarness.set("scanHintsDone", false);
        GameHarness.set("pendingHintCount", 0);
        GameHarness.set("gameState", 0);
    }

    static boolean hasLine() {
        int[] c = cells();
        for (int i = 0; i < 49; i++) {
            int t = c[i] & 0xff;
            // A row line needs two more cells in the same row (column below 5); a column line
            // needs two more rows below (index below 35).
            if (i % 7 < 5 && t == (c[i + 1] & 0xff) && t == (c[i + 2] & 0xff)) return true;
            if (i < 35 && t == (c[i + 7] & 0xff) && t == (c[i + 14] & 0xff)) return true;
        }
        return false;
    }

    static void move(int keys) {
        // Sets the held keys and runs one move step directly; callers freeze the loop first.
        GameHarness.set("keyState", keys);
        GameHarness.call("updatePlayerMove");
    }

    // Waits for the board to wait for the player again, closing any hint panel on the way.
    static void waitIdle() {
        for (int i = 0; i < 300; i++) {
            // Any open screen is closed with FIRE; gameState 0 is the board waiting for the
            // player. The test fails after 300 ticks.
            if ((Boolean) GameHarness.call("isScreenOpen")) GameHarness.press(FIRE);
            else if (GameHarness.getInt("gameState") == 0) return;
            GameHarness.sleepTicks(1);
        }
        fail("the board never settled");
    }

    static void startMode(int item) {
        // Main menu item 2 opens the mode menu (title 2), and item picks the mode. The level
        // intro, state 45, is then fired through in at most five presses.
        waitMenu(0);
        moveTo(2, UP);
        key(FIRE);
        waitMenu(2);
        moveTo(item, DOWN);
        key(FIRE);
        assertTrue(GameHarness.waitFor("gameState", 45, 10000));
        for (int i = 0; i < 5 && GameHarness.getInt("gameState") == 45; i++) key(FIRE);
        waitIdle();
        assertEquals(4, GameHarness.getInt("gameMode"));
    }

    @Test
    public void f_aSwapIsTakenOnlyIntoAMatchWhichClearsScoresAndRefills() {
        startMode(4);
        freeze(true);
        setBoard();
        int[] c = cells();
        // With cells 1 and 9 set to 0, a type-0 tile moved onto cell 2 makes a line, while a swap
        // at cell 4 makes none.
        c[1] = 0;
        c[9] = 0;
        GameHarness.call("setCursorCell", 4, 0);
        // The first key (0x4000) selects the cell, giving state 1. The second key tries a swap
        // that makes no line: the game returns to state 0, the tile stays and wobbleTicks starts.
        move(0x4000);
        assertEquals(1, GameHarness.getInt("gameState"));
        move(0x2000);
        assertEquals(0, GameHarness.getInt("gameState"));
        assertEquals(4, c[4]);
        assertTrue(GameHarness.getInt("wobbleTicks") > 0);
        int score = GameHarness.getInt("levelScore");
        GameHarness.call("setCursorCell", 2, 0);
        move(0x4000);
        // This swap puts type 0 on cell 2, next to the cells set to 0, so it is taken and state 4
        // follows at once.
        move(0x800);
        assertEquals(4, GameHarness.getInt("gameState"));
        assertEquals(0, c[2]);
        freeze(false);
        waitIdle();
        // Once the board settles, the cleared tiles have scored, no line is left, and no cell
        // still holds 25, the value cleared cells hold in sa_.
        GameHarness.sleepTicks(12);
        assertTrue(GameHarness.getInt("levelScore") > score);
        assertFalse(hasLine());
        for (int i = 0; i < 49; i++)
            assertNotEquals(25, c[i] & 0xff);
    }

    @Test
    public void g_aBoardWithNoMoveIsReshuffled() {
        freeze(true);
        setBoard();
        // With no move on the board, one move step goes to state 17. After it settles, scanHints
        // must find a move and still no ready line.
        move(0);
        assertEquals(17, GameHarness.getInt("gameState"));
        freeze(false);
        waitIdle();
        freeze(true);
        GameHarness.call("scanHints");
        assertTrue(GameHarness.getInt("availableMoves") > 0);
        assertFalse(hasLine());
        freeze(false);
    }

    // A met goal: the end splash, the statistics, and a key past them; returns the cleared tiles
    // that the statistics screen tallies.
    static int winToStatistics() {
        // Forcing goalReached ends the level. State 46 is the end splash and state 8 the
        // statistics, whose per-type clear counts are summed before FIRE leaves them.
        GameHarness.set("goalReached", true);
        assertTrue(GameHarness.waitFor("gameState", 46, 10000));
        key(FIRE);
        assertTrue(GameHarness.waitFor("gameState", 8, 3000));
        GameHarness.sleepTicks(12);
        int tallied = 0;
        for (int n : (int[]) GameHarness.get("levelTypeClears")) tallied += n;
        key(FIRE);
        return tallied;
    }

    // From the pause menu: quit to the main menu, and yes.
    static void quitFromPause() {
        // Item 6 of the pause menu asks to quit; the confirmation menu also has title 0, and UP
        // then FIRE picks yes.
        moveTo(6, DOWN);
        key(FIRE);
        waitMenu(0);
        key(UP);
        key(FIRE);
        waitMenu(0);
    }

    @Test
    public void h_aMetGoalWinsAndShowsTheStatistics() {
        assertTrue(winToStatistics() > 0);
        // After the statistics, play continues in mode 4 and reaches either the next intro (45) or
        // state 21.
        for (int i = 0; i < 100 && GameHarness.getInt("gameState") != 45 && GameHarness.getInt("gameState") != 21; i++)
            GameHarness.sleepTicks(1);
        assertEquals(4, GameHarness.getInt("gameMode"));
    }

    @Test
    public void i_hidingPausesPlayAndQuitReturnsToTheMainMenu() throws Exception {
        for (int i = 0; i < 5 && GameHarness.getInt("gameState") == 45; i++) key(FIRE);
        waitIdle();
        Object canvas = GameHarness.get("instance");
        // hideNotify and showNotify are invoked as the host would call them. Being hidden sets
        // isPaused, and being shown again opens the pause menu (mode 5, title 65).
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertTrue(GameHarness.getBool("isPaused"));
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        waitMenu(65);
        assertEquals(5, GameHarness.getInt("gameMode"));
        assertSame(GameHarness.get("menuPause"), menu());
        quitFromPause();
        assertEquals(2, GameHarness.getInt("gameMode"));
        assertSame(GameHarness.get("mainMenu"), menu());
        assertEquals(-1, GameHarness.getInt("stackTop"));
    }

    @Test
    public void j_timeUpLosesTheLevel() {
        startMode(3);
        // Mode item 3 uses activeSlot 0. Setting timeLeft to 1 lets the timer run out into state 7
        // and then menu 68, whose second item returns to the main menu.
        assertEquals(0, GameHarness.getInt("activeSlot"));
        GameHarness.set("timeLeft", 1);
        assertTrue(GameHarness.waitFor("gameState", 7, 3000));
        waitMenu(68);
        key(DOWN);
        key(FIRE);
        waitMenu(0);
    }

    static byte[] bytes(String field) {
        return (byte[]) GameHarness.get(field);
    }

    // Fire through the how-to-play screen, texts and goal dialogs until the state is reached.
    static void fireUntil(int mode, int sub) {
        // Only the mode is asserted, so a caller may pass the current gameState to wait on
        // gameMode alone.
        for (int i = 0; i < 40 && (GameHarness.getInt("gameMode") != mode || GameHarness.getInt("gameState") != sub); i++) key(FIRE);
        assertEquals(mode, GameHarness.getInt("gameMode"));
    }

    // Plays the adventure level that is running to its end: won with timeLeft seconds left.
    static int winLevel(int secondsLeft) {
        fireUntil(4, 0);
        waitIdle();
        // cellIndex is read before the win so that callers can check that cell's progress.
        int cell = GameHarness.getInt("cellIndex");
        // timeLeft is set just before the win because the stars follow it: in these tests 40 s
        // gives 2 stars, 60 gives 3 and 10 gives 0.
        GameHarness.set("timeLeft", secondsLeft);
        winToStatistics();
        return cell;
    }

    @Test
    public void k_aWonAdventureLevelMarksItsCellAndStars() {
        // Main menu item 1 opens the adventure map (mode 15). Passing the current gameState makes
        // fireUntil wait on the mode only.
        moveTo(1, UP);
        key(FIRE);
        fireUntil(15, GameHarness.getInt("gameState"));
        assertTrue(GameHarness.getInt("cellsUnlocked") >= 4);
        key(FIRE);
        int cell = winLevel(40);
        assertEquals(1, bytes("cellCleared")[cell]);
        assertEquals(2, bytes("cellStars")[cell]);
        fireUntil(4, 0);
        // The next level played is the following cell; four cells are open at the start.
        assertEquals(cell + 1, GameHarness.getInt("cellIndex"));
        assertEquals(4, GameHarness.getInt("cellsUnlocked"));
    }

    @Test
    public void l_everyFourthClearedCellUnlocksTheNextFour() {
        // With cells 2 and 3 marked cleared, winning cell 1 completes the first four. That unlocks
        // four more (8 in all) and shows mode 18 before play resumes at cell 4.
        bytes("cellCleared")[2] = bytes("cellCleared")[3] = 1;
        winLevel(60);
        assertEquals(3, bytes("cellStars")[1]);
        assertEquals(8, GameHarness.getInt("cellsUnlocked"));
        assertEquals(18, GameHarness.getInt("gameMode"));
        key(FIRE);
        fireUntil(4, 0);
        assertEquals(4, GameHarness.getInt("cellIndex"));
    }

    @Test
    public void m_aFinishedStageOpensTheNextOneOnTheMap() {
        // With cells 5 to 7 marked cleared, winning cell 4 with 10 s left (no stars) finishes the
        // stage. After mode 18 the map opens on world 1 with 12 cells unlocked.
        for (int i = 5; i < 8; i++) bytes("cellCleared")[i] = 1;
        winLevel(10);
        assertEquals(0, bytes("cellStars")[4]);
        assertEquals(18, GameHarness.getInt("gameMode"));
        key(FIRE);
        assertEquals(15, GameHarness.getInt("gameMode"));
        assertEquals(1, GameHarness.getInt("selectedWorld"));
        assertEquals(12, GameHarness.getInt("cellsUnlocked"));
    }

    @Test
    public void n_aLostLevelKeepsNoProgress() {
        int[] x = (int[]) GameHarness.get("worldMarkerX"), y = (int[]) GameHarness.get("worldMarkerY");
        // Waits until the marker stands at world 1's position and the scene has stopped scrolling
        // before FIRE enters the level.
        for (int i = 0; i < 100 && (GameHarness.getInt("markerX") != x[1] || GameHarness.getInt("markerY") != y[1]
                || GameHarness.getBool("isSceneScrolling")); i++)
            GameHarness.sleepTicks(1);
        key(FIRE);
        fireUntil(4, 0);
        waitIdle();
        assertEquals(8, GameHarness.getInt("cellIndex"));
        // Running out of time on cell 8 and leaving through menu 68 must leave cellCleared[8] at 0
        // and the unlock count at 12; the map then reopens on world 1.
        GameHarness.set("timeLeft", 1);
        waitMenu(68);
        key(DOWN);
        key(FIRE);
        waitMenu(0);
        assertEquals(0, bytes("cellCleared")[8]);
        assertEquals(12, GameHarness.getInt("cellsUnlocked"));
        moveTo(1, UP);
        key(FIRE);
        assertTrue(GameHarness.waitFor("gameMode", 15, 3000));
        assertEquals(1, GameHarness.getInt("selectedWorld"));
        key(BACK);
        waitMenu(0);
    }

    @Test
    public void o_theSavedRecordKeepsTheAdventure() {
        freeze(true);
        // syncRecordStore(true) writes the save and false reads it back, so every field changed in
        // between must return to its saved value.
        GameHarness.call("syncRecordStore", true);
        byte[] filled = bytes("cellCleared").clone(), stars = bytes("cellStars").clone();
        boolean seen = GameHarness.getBool("tutorialShown");
        GameHarness.set("cellsUnlocked", 0);
        GameHarness.set("tutorialShown", !seen);
        GameHarness.set("showIntro", true);
        bytes("cellCleared")[0] = bytes("cellStars")[1] = 0;
        GameHarness.call("syncRecordStore", false);
        assertArrayEquals(filled, bytes("cellCleared"));
        assertArrayEquals(stars, bytes("cellStars"));
        assertEquals(12, GameHarness.getInt("cellsUnlocked"));
        assertEquals(seen, GameHarness.getBool("tutorialShown"));
        assertFalse(GameHarness.getBool("showIntro"));
        freeze(false);
    }

    @Test
    public void oa_theEndingIsShownOnceAfterTheLastCell() {
        // With 64 cells unlocked and all but the last cleared, the first win leads to mode 22 with
        // dialogMode 4, which FIRE leaves for the main menu. The second round's win returns to
        // play (mode 4) without it.
        GameHarness.set("cellsUnlocked", 64);
        java.util.Arrays.fill(bytes("cellCleared"), 0, 63, (byte) 1);
        for (int round = 0; round < 2; round++) {
            moveTo(1, UP);
            key(FIRE);
            assertTrue(GameHarness.waitFor("gameMode", 15, 3000));
            key(FIRE);
            winLevel(40);
            assertTrue(GameHarness.waitFor("gameMode", round == 0 ? 22 : 4, 3000));
            if (round == 0) {
                assertEquals(4, GameHarness.getInt("dialogMode"));
                for (int i = 0; i < 30 && GameHarness.getInt("gameMode") == 22; i++) key(FIRE);
                waitMenu(0);
            }
        }
        assertEquals(57, GameHarness.getInt("cellIndex"));
        quitToMenu();
    }

    // The adventure's intro text, given four pages: a page that the reveal shows in full turns
    // over on one press, a middle page too.
    @Test
    public void ja_aTextPageShownInFullTurnsOverOnOnePress() throws Exception {
        // With showIntro set, entering the adventure opens the intro text (mode 22).
        GameHarness.set("showIntro", true);
        moveTo(1, UP);
        for (int i = 0; i < 5 && GameHarness.getInt("gameMode") != 22; i++) key(FIRE);
        assertEquals(22, GameHarness.getInt("gameMode"));
        freeze(true);
        String text = "";
        for (int i = 0; i < 60; i++) text += "word" + i + " ";
        GameHarness.set("dialogText", text);
        Object font = GameHarness.get("cursorFont");
        short[] lines = (short[]) font.getClass().getMethod("wrapTextBytes", byte[].class, int[].class)
                .invoke(font, text.getBytes(), GameHarness.get("lineLimits"));
        // Four lines per page: (lines + 3) / 4 rounds up, so 10 lines give 3 pages.
        GameHarness.set("totalPages", (lines[0] + 3) / 4);
        freeze(false);
        GameHarness.sleepTicks(14);
        for (int page = 0; page < 2; page++) {
            GameHarness.set("revealedChars", (lines[8 * page + 7] - (page == 0 ? 0 : lines[8 * page - 1])) << 8);
            key(FIRE);
            // One FIRE on a fully revealed page turns to the next page.
            assertEquals(page + 1, GameHarness.getInt("pageIndex"));
        }
        key(BACK);
        assertTrue(GameHarness.waitFor("gameMode", 15, 3000));
        key(BACK);
        waitMenu(0);
    }

    @Test
    public void jb_infoPagesTurnBothWaysAndGoBack() {
        // Main menu item 3 opens menu 4, whose first item shows three info pages in mode 19. They
        // wrap both ways: three RIGHTs return to page 0, and LEFT from 0 goes to page 2.
        moveTo(3, DOWN);
        key(FIRE);
        waitMenu(4);
        key(FIRE);
        assertTrue(GameHarness.waitFor("gameMode", 19, 2000));
        assertEquals(3, GameHarness.getInt("infoPageCount"));
        for (int i = 0; i < 3; i++) key(RIGHT);
        assertEquals(0, GameHarness.getInt("infoPageIndex"));
        key(LEFT);
        assertEquals(2, GameHarness.getInt("infoPageIndex"));
        key(BACK);
        waitMenu(4);
        // Going back restores the cursor to item 1.
        assertEquals(1, GameHarness.getInt("cursorPos"));
    }

    // Paints the info page once with the loop frozen; a painter's dialog sets infoDialogHeight.
    static void paintPage() {
        freeze(true);
        GameHarness.set("drawPhase", -1);
        GameHarness.set("infoDialogHeight", -1);
        // -1 in infoDialogHeight before the call shows whether this paint drew a dialog.
        GameHarness.call("paintInfoPages", GameHarness.get("screenGraphics"));
        freeze(false);
    }

    @Test
    public void jba_helpAndExtrasPagesPaintTheirOwnActionCodePairs() {
        // Two codes per page. The assert ties a first code of 192 or more to a dialog at least 130
        // px high.
        int[] codes = (int[]) GameHarness.get("infoPageEntries");
        key(BACK);
        waitMenu(0);
        // Main menu item 6 opens sixteen help pages, each painted and checked in turn.
        moveTo(6, DOWN);
        key(FIRE);
        assertTrue(GameHarness.waitFor("gameMode", 19, 2000));
        for (int page = 0; page < 16; page++, key(RIGHT)) {
            paintPage();
            assertEquals(page, GameHarness.getInt("infoPageIndex"));
            assertEquals(codes[page * 2] >= 192, GameHarness.getInt("infoDialogHeight") >= 130);
        }
        key(BACK);
        waitMenu(0);
        moveTo(3, UP);
        key(FIRE);
        waitMenu(4);
        // Items 3 and 4 of menu 4 show only pages whose first code is 193 or 192. Over seven
        // pages, item 3 shows seven different second codes and item 4 six, so item 4 repeats one.
        for (int item = 3; item <= 4; item++) {
            moveTo(item, DOWN);
            key(FIRE);
            assertTrue(GameHarness.waitFor("gameMode", 19, 2000));
            java.util.Set<Integer> seen = new java.util.HashSet<>();
            for (int page = 0; page < 7; page++, key(RIGHT)) {
                paintPage();
                int entry = GameHarness.getInt("infoPageIndex");
                assertEquals(item == 3 ? 193 : 192, codes[entry * 2]);
                assertTrue(GameHarness.getInt("infoDialogHeight") >= 130);
                seen.add(codes[entry * 2 + 1]);
            }
            assertEquals(item == 3 ? 7 : 6, seen.size());
            key(BACK);
            waitMenu(4);
            assertEquals(item, GameHarness.getInt("cursorPos"));
        }
    }

    @Test
    public void jc_resetClearsTheSavedProgress() {
        // Progress is saved first so that the reset must clear the stored record as well as
        // memory.
        freeze(true);
        ((byte[]) GameHarness.get("scoreAttackLevelsDone"))[0] = 1;
        ((byte[]) GameHarness.get("cellCleared"))[0] = 1;
        GameHarness.call("syncRecordStore", true);
        freeze(false);
        // Menu 4 item 5 asks for confirmation (menu 22), and UP then FIRE confirms before the
        // record is read back.
        moveTo(5, DOWN);
        key(FIRE);
        waitMenu(22);
        key(UP);
        key(FIRE);
        waitMenu(4);
        freeze(true);
        GameHarness.call("syncRecordStore", false);
        assertEquals(0, ((byte[]) GameHarness.get("scoreAttackLevelsDone"))[0]);
        assertEquals(0, ((byte[]) GameHarness.get("cellCleared"))[0]);
        freeze(false);
        key(BACK);
        waitMenu(0);
    }

    @Test
    public void jd_item66ShowsItsPanelUntilAKey() {
        // Main menu item 4 opens the state 10 panel; one FIRE leaves it for the main menu with the
        // cursor still on 4.
        moveTo(4, DOWN);
        key(FIRE);
        assertTrue(GameHarness.waitFor("gameMode", 10, 2000));
        key(FIRE);
        waitMenu(0);
        assertEquals(4, GameHarness.getInt("cursorPos"));
    }

    // Back opens the pause menu once the board waits for the player (a hint panel takes the key first).
    static void quitToMenu() {
        // While a screen is open FIRE closes it, otherwise BACK is sent, until the pause menu
        // (mode 5) opens.
        for (int i = 0; i < 40 && GameHarness.getInt("gameMode") != 5; i++)
            key((Boolean) GameHarness.call("isScreenOpen") ? FIRE : BACK);
        assertEquals(5, GameHarness.getInt("gameMode"));
        quitFromPause();
    }

    static void swap(int cell, int keys) {
        // setCursorCell takes column and row.
        GameHarness.call("setCursorCell", cell % 7, cell / 7);
        move(0x4000);
        move(keys);
    }

    // Runs play ticks directly, the loop frozen, until the sub-state is reached.
    static void runTo(int state) {
        // keyState is cleared so that updatePlay sees no keys; the loop stops after 400 steps.
        GameHarness.set("keyState", 0);
        for (int i = 0; i < 400 && GameHarness.getInt("gameState") != state; i++) GameHarness.call("updatePlay");
        assertEquals(state, GameHarness.getInt("gameState"));
    }

    @Test
    public void p_undoAndRedoRestoreThePuzzleBoard() {
        // hintMode 0 and puzzle level 0 marked done are set before mode item 7 starts, which uses
        // activeSlot 4.
        GameHarness.set("hintMode", 0);
        ((byte[]) GameHarness.get("puzzleLevelsDone"))[0] = 1;
        startMode(7);
        assertEquals(4, GameHarness.getInt("activeSlot"));
        freeze(true);
        int[] before = cells().clone();
        int[] g = (int[]) GameHarness.get("swapMatchDirs");
        // The first cell with a non-zero swapMatchDirs entry is used, and its lowest set bit picks
        // one of the four keys; the test expects the swap to be taken (state 4).
        int cell = 0;
        while (g[cell] == 0) cell++;
        swap(cell, new int[] {0x1000, 0x2000, 0x400, 0x800}[Integer.numberOfTrailingZeros(g[cell])]);
        assertEquals(4, GameHarness.getInt("gameState"));
        runTo(0);
        // After the board settles, move(2) restores the snapshot from before the swap and move(8)
        // brings back the one from after it.
        move(0);
        int[] after = cells().clone();
        assertFalse(java.util.Arrays.equals(before, after));
        move(2);
        assertArrayEquals(before, cells());
        move(8);
        assertArrayEquals(after, cells());
        freeze(false);
        quitToMenu();
    }

    static void pick(int cell) {
        freeze(true);
        GameHarness.call("setCursorCell", cell % 7, cell / 7);
        freeze(false);
        key(FIRE);
    }

    @Test
    public void q_aMemoryPairMatchesOrTurnsBack() {
        startMemory();
        int[] c = cells(), v = (int[]) GameHarness.get("cardValues");
        int a = 0, b = 1, total = GameHarness.getInt("cardsLeft");
        while (c[b] != 25 || v[b] == v[a]) b++;
        pick(a);
        pick(b);
        // A press while the pair waits for the comparison is no second attempt.
        GameHarness.set("phase", 0);
        key(FIRE);
        // One attempt is counted. After the comparison, both cells hold 25 again and cardsLeft is
        // unchanged.
        assertEquals(1, GameHarness.getInt("pairAttempts"));
        GameHarness.sleepTicks(12);
        assertEquals(25, c[a]);
        assertEquals(25, c[b]);
        assertEquals(total, GameHarness.getInt("cardsLeft"));
        // This time b has the same value as a, so the pair matches: both cells get bit 0x8000 and
        // cardsLeft drops by 2.
        for (b = 1; c[b] != 25 || v[b] != v[a]; ) b++;
        pick(a);
        pick(b);
        GameHarness.sleepTicks(12);
        assertNotEquals(0, c[a] & 0x8000);
        assertNotEquals(0, c[b] & 0x8000);
        assertEquals(total - 2, GameHarness.getInt("cardsLeft"));
        quitToMenu();
    }

    static void startMemory() {
        waitMenu(0);
        moveTo(2, UP);
        key(FIRE);
        waitMenu(2);
        moveTo(8, DOWN);
        key(FIRE);
        // Fires through up to 300 presses until play reaches state 35.
        for (int i = 0; i < 300 && (GameHarness.getInt("gameMode") != 4 || GameHarness.getInt("gameState") != 35); i++) key(FIRE);
    }

    @Test
    public void qa_theMemoryGameEndsWhenItsTimeRunsOut() {
        startMemory();
        GameHarness.set("timeLeft", 1);
        // The memory game ends in state 7 with timeLeft stopped at 0 and leaves through menu 68,
        // like the other timed modes.
        assertTrue(GameHarness.waitFor("gameState", 7, 3000));
        assertEquals(0, GameHarness.getInt("timeLeft"));
        waitMenu(68);
        key(DOWN);
        key(FIRE);
        waitMenu(0);
    }

    @Test
    public void r_aLineOfFourMakesAStripedTile() {
        startMode(1);
        freeze(true);
        setBoard();
        int[] c = cells();
        // Cells 1, 3 and 9 set to 0 let the swap at cell 2 finish a line of four with cells 0, 1
        // and 3. After the match steps, cell 2 holds 0x1000.
        c[1] = c[3] = c[9] = 0;
        swap(2, 0x800);
        runTo(2);
        runTo(4);
        assertEquals(0x1000, c[2]);
        freeze(false);
    }

    @Test
    public void s_aLineOfFiveAndASecondGroupMakeABombAndAType21Tile() {
        freeze(true);
        setBoard();
        int[] c = cells();
        // The swap brings 0 into cell 2 for a row of five and sends 2 to cell 9, beside cells 7
        // and 8 of type 2, for a second group. Cell 2 becomes 0x80, and exactly one cell becomes
        // 21.
        c[0] = c[1] = c[3] = c[4] = c[9] = 0;
        c[8] = 2;
        swap(2, 0x800);
        runTo(2);
        runTo(4);
        assertEquals(0x80, c[2]);
        int n = 0;
        for (int i = 0; i < 49; i++) if (c[i] == 21) n++;
        assertEquals(1, n);
        freeze(false);
    }

    @Test
    public void sa_aType21TileSwappedClearsTheFullBoardAndScoresEachTile() {
        freeze(true);
        setBoard();
        int[] c = cells();
        // The type 21 tile sits in the middle cell, 24. Swapping it clears all 49 cells, each
        // scoring pointsPerTile, and fullBoardMode is off again afterwards.
        c[24] = 21;
        java.util.Arrays.fill((int[]) GameHarness.get("cellItems"), -1);
        int score = GameHarness.getInt("levelScore");
        swap(24, 0x2000);
        assertEquals(2, GameHarness.getInt("gameState"));
        runTo(4);
        assertEquals(49 * GameHarness.getInt("pointsPerTile"), GameHarness.getInt("levelScore") - score);
        for (int i = 0; i < 49; i++) assertEquals(25, c[i]);
        assertFalse(GameHarness.getBool("fullBoardMode"));
        freeze(false);
    }

    @Test
    public void t_aColourBombClearsEveryTileOfTheColourItIsSwappedWith() {
        freeze(true);
        setBoard();
        int[] c = cells();
        // A 0x80 tile at cell 0 is swapped and bombTargetType becomes 1. n counts the type-1 tiles
        // before the swap, and none may remain once the board has cleared.
        c[0] = 0x80;
        java.util.Arrays.fill((int[]) GameHarness.get("cellItems"), -1);
        int n = 0;
        for (int i = 0; i < 49; i++) if (c[i] == 1) n++;
        int score = GameHarness.getInt("levelScore");
        swap(0, 0x2000);
        assertEquals(14, GameHarness.getInt("gameState"));
        assertEquals(1, GameHarness.getInt("bombTargetType"));
        runTo(2);
        assertEquals(0, GameHarness.getInt("groupCount"));
        runTo(4);
        assertEquals((4 + n + 1) * GameHarness.getInt("pointsPerTile"), GameHarness.getInt("levelScore") - score);
        for (int i = 0; i < 49; i++) assertNotEquals(1, c[i]);
        freeze(false);
        waitIdle();
        quitToMenu();
    }

    @Test
    public void z_exitEndsTheGame() {
        // Main menu item 8 asks to exit (menu 7). UP then FIRE confirms and sets exitRequested,
        // and ten ticks later the emulator no longer runs GloftDITW.
        moveTo(8, DOWN);
        key(FIRE);
        waitMenu(7);
        key(UP);
        key(FIRE);
        assertTrue(GameHarness.getBool("exitRequested"));
        GameHarness.sleepTicks(10);
        assertNotEquals("GloftDITW", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
