/*
 * Plays the Nokia edition's GameCanvas through the MIDlet X with taps of the phone keys, waiting
 * on its public fields for each screen. The states used are 3 for a menu, 4 for OPTIONS, 16 for
 * level selection, 17 for HELP, 18 for HISCORE, 19 for ENTER NAME, 20 for a story page, 11 for
 * GAME OVER and 8 for play. toMenu, menuTo, playLevelOne and dieWithScore all build on startGame,
 * so a test can begin from the main menu or from level 1 in play. Saved state is checked in
 * records A and H, and a start that is not fresh reads them back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The jobs of the Nokia edition, played through X as a player would. */
public class NokiaJobsTest extends MidletHarness {
    /**
     * Replaced on each start; the waits poll its fields while the game runs.
     */
    private GameCanvas screen;

    private void startGame(boolean fresh) throws Exception {
        if (fresh) {
            // a fresh start is a new VM on the phone, where the static VIBRATIONS flag starts on
            GameCanvas.vibrateEnabled = true;
        }
        screen = (GameCanvas) start("X", fresh);
    }

    @Test
    public void startShowsLogoLoadingThenMainMenu() throws Exception {
        startGame(true);
        // Waiting for state 2 before state 3 checks the order: loading screen first, then main
        // menu.
        await("the loading screen", 5000, () -> screen.gameState == 2);
        await("the main menu", 10000, () -> screen.gameState == 3);
        // The same state 3 serves the pause menu, which puts pauseMenuItems in currentMenu
        // instead.
        assertEquals(screen.mainMenuItems, screen.currentMenu);
    }

    /** Starts the game and waits for the main menu. */
    private void toMenu(boolean fresh) throws Exception {
        startGame(fresh);
        await("the main menu", 10000, () -> screen.gameState == 3);
    }

    /** Moves the carousel with 2 or 8 until the item is selected. */
    private void menuTo(int index, int key) throws Exception {
        // The taps are capped at six, so an item that never comes ends in the assertion instead of
        // an endless loop. Each tap waits for frameCounter to return to 0, which marks the end of
        // the carousel move.
        for (int i = 0; i < 6 && screen.menuIndex != index; i++) {
            tap(key);
            await("the carousel to stop", 2000, () -> screen.frameCounter == 0);
        }
        assertEquals(index, screen.menuIndex);
    }

    /** NEW GAME from a fresh start with HINTS on: the story page, then level 1 in play. */
    private void playLevelOne() throws Exception {
        toMenu(true);
        tap('5');
        await("the story page", 5000, () -> screen.gameState == 20);
        tap('5');
        await("play", 2000, () -> screen.gameState == 8);
    }

    @Test
    public void menusMoveWithTwoAndEightAndSelectWithFireOrSoftKey() throws Exception {
        toMenu(true);
        // each tap moves one item, and both ends wrap round
        int[][] steps = { { '8', 1 }, { '2', 0 }, { '2', 4 }, { '8', 0 }, { '8', 1 } };
        for (int[] step : steps) {
            tap(step[0]);
            await("item " + step[1], 2000, () -> screen.menuIndex == step[1] && screen.frameCounter == 0);
        }
        // The left soft key selects like 5; with item 1 selected it opens OPTIONS, state 4.
        tap(SOFT_LEFT);
        await("OPTIONS", 2000, () -> screen.gameState == 4);
    }

    @Test
    public void optionsSwitchHintsAndVibrationsAndComeBackAtTheNextStart() throws Exception {
        toMenu(true);
        menuTo(1, '8');
        tap('5');
        await("OPTIONS", 2000, () -> screen.gameState == 4);
        // 5 on HINTS flips it at once; the item text changes without a further step.
        tap('5');
        assertEquals("HINTS OFF", screen.optionItems[0]);
        tap('8');
        await("VIBRATIONS", 2000, () -> screen.optionIndex == 1 && screen.frameCounter == 0);
        // Three presses flip VIBRATIONS three times, from the ON that startGame set to OFF.
        tap('5');
        tap('5');
        tap('5');
        assertEquals("VIBRATIONS OFF", screen.optionItems[1]);
        tap('8');
        await("SAVE", 2000, () -> screen.optionIndex == 2 && screen.frameCounter == 0);
        tap('5');
        await("the main menu", 2000, () -> screen.gameState == 3);
        // Item 4 of the main menu ends the MIDlet, after which X.instance is null.
        menuTo(4, '8');
        tap('5');
        assertNull(X.instance);
        // The restart is not fresh, so hints and vibrations must come back from record A.
        toMenu(false);
        assertFalse(screen.hintsEnabled);
        assertFalse(GameCanvas.vibrateEnabled);
        assertEquals("HINTS OFF", screen.optionItems[0]);
    }

    @Test
    public void helpPagesWithTwoAndEightAndSelectLeaves() throws Exception {
        toMenu(true);
        menuTo(3, '2');
        tap('5');
        await("HELP", 2000, () -> screen.gameState == 17);
        // HELP opens on its first page, whose first line starts texts[21].
        assertTrue(GameCanvas.texts[21].startsWith((String) screen.textLines.elementAt(0)));
        // 2 on the first page keeps textPage at 0, so paging stops at the ends instead of
        // wrapping; ten presses of 8 reach lastPage.
        tap('2');
        assertEquals(0, screen.textPage);
        for (int i = 0; i < 10; i++) {
            tap('8');
        }
        assertEquals(screen.lastPage, screen.textPage);
        assertTrue(screen.lastPage > 0);
        tap('2');
        assertEquals(screen.lastPage - 1, screen.textPage);
        tap('5');
        await("the main menu", 2000, () -> screen.gameState == 3);
    }

    @Test
    public void hiscoreShowsTheDefaultTableOnFirstStart() throws Exception {
        toMenu(true);
        menuTo(2, '8');
        tap(SOFT_RIGHT);
        await("HISCORE", 2000, () -> screen.gameState == 18);
        // Every one of the hiscoreCount entries is the default NONAME with 10, and record H
        // already exists after the first start.
        for (int i = 0; i < screen.hiscoreCount; i++) {
            assertEquals("NONAME", screen.hiscoreNames[i]);
            assertEquals(10, screen.hiscoreValues[i]);
        }
        assertTrue(record("H").length > 0);
        tap('5');
        await("the main menu", 2000, () -> screen.gameState == 3);
    }

    @Test
    public void newGameStartsLevelOneAfterItsStoryPage() throws Exception {
        toMenu(true);
        tap('5');
        await("the story page", 5000, () -> screen.gameState == 20);
        // Level 1's story page begins with texts[34].
        assertTrue(GameCanvas.texts[34].startsWith((String) screen.textLines.elementAt(0)));
        tap('5');
        await("play", 2000, () -> screen.gameState == 8);
        // Level 1 has index 0 and a map 62 columns wide, and the player actor is of kind 2.
        assertEquals(0, screen.currentLevel);
        assertEquals(62, screen.mapWidth);
        assertEquals(2, screen.player.kind);
    }

    @Test
    public void levelSelectionOnceALaterLevelIsUnlocked() throws Exception {
        toMenu(true);
        // Record A here holds hints, an int, vibrations and the highest unlocked level. An
        // unlocked level of 7 means levels up to LEVEL 8, index 7.
        rewrite("A", true, 0, true, 7);
        toMenu(false);
        tap('5');
        // With a later level unlocked, NEW GAME opens the level selection, with one item per
        // unlocked level: 8 items for index 7.
        await("the level selection", 2000, () -> screen.gameState == 16 && screen.frameCounter == 0);
        assertEquals("LEVEL 8", screen.levelItems[7]);
        assertEquals(8, screen.levelItems.length);
        // past the last unlocked level the selection wraps round to level 1
        tap('8');
        // Moving the selection changes currentLevel directly, so the waits read the chosen level
        // there.
        await("LEVEL 1", 2000, () -> screen.currentLevel == 0 && screen.frameCounter == 0);
        tap('2');
        await("LEVEL 8", 2000, () -> screen.currentLevel == 7 && screen.frameCounter == 0);
        tap('5');
        await("the story page of level 8", 5000, () -> screen.gameState == 20);
        assertTrue(GameCanvas.texts[36].startsWith((String) screen.textLines.elementAt(0)));
        tap('5');
        await("play", 2000, () -> screen.gameState == 8);
        // Level 8, index 7, lies in area 2.
        assertEquals(2, screen.currentArea);
    }

    @Test
    public void pauseMenuContinuesAndLeavesForTheMainMenu() throws Exception {
        playLevelOne();
        // The right soft key opens the pause menu from play; the left soft key does the same
        // below.
        tap(SOFT_RIGHT);
        await("the pause menu", 2000, () -> screen.gameState == 3);
        assertEquals(screen.pauseMenuItems, screen.currentMenu);
        menuTo(0, '8');
        tap('5');
        await("play again", 2000, () -> screen.gameState == 8);
        tap(SOFT_LEFT);
        await("the pause menu", 2000, () -> screen.gameState == 3);
        // Item 4 of the pause menu goes to the main menu and clears levelStartTime to 0.
        menuTo(4, '2');
        tap('5');
        await("the main menu", 2000, () -> screen.currentMenu == screen.mainMenuItems);
        assertEquals(0L, screen.levelStartTime);
    }

    /** Walks left from the start into the hazards and waits for GAME OVER. */
    private void dieWithScore(int score) throws Exception {
        playLevelOne();
        // scoreTens is set once level 1 is running, so 5 shows as 50 in the table.
        screen.scoreTens = score;
        press('4');
        // Holding 4 walks left until the centre is under 102 px; the walk is then left to end in
        // GAME OVER, state 11, within the wait.
        await("the hazards", 3000, () -> screen.playerCenterX < 102);
        release('4');
        await("GAME OVER", 15000, () -> screen.gameState == 11);
        tap('5');
    }

    @Test
    public void deathWithATableScoreAsksTheNameAndSavesIt() throws Exception {
        dieWithScore(5);
        await("ENTER NAME", 2000, () -> screen.gameState == 19);
        // The keys 2, 2, 6 and 8 enter the name B9, which 5 then confirms.
        tap('2');
        tap('2');
        tap('6');
        tap('8');
        tap('5');
        await("the table", 2000, () -> screen.gameState == 18);
        // 50 beats every default 10, so B9 goes in first, and record H also begins with it.
        assertEquals("B9", screen.hiscoreNames[0]);
        assertEquals(50, screen.hiscoreValues[0]);
        assertEquals("B9", new DataInputStream(new ByteArrayInputStream(record("H"))).readUTF());
        tap('5');
        await("the main menu", 2000, () -> screen.gameState == 3);
        assertEquals(screen.mainMenuItems, screen.currentMenu);
    }

    @Test
    public void anEmptyNameIsStoredEmpty() throws Exception {
        dieWithScore(2);
        await("ENTER NAME", 2000, () -> screen.gameState == 19);
        // Confirming with no letters entered stores an empty name, and 20 still goes in above the
        // first NONAME.
        tap('5');
        await("the table", 2000, () -> screen.gameState == 18);
        assertEquals("", screen.hiscoreNames[0]);
        assertEquals(20, screen.hiscoreValues[0]);
        assertEquals("NONAME", screen.hiscoreNames[1]);
    }

    @Test
    public void exitFromThePauseMenuSavesTheSettingsAndEndsTheMidlet() throws Exception {
        playLevelOne();
        tap(SOFT_LEFT);
        await("the pause menu", 2000, () -> screen.gameState == 3);
        menuTo(2, '8');
        tap('5');
        await("OPTIONS", 2000, () -> screen.gameState == 4);
        // 2 from HINTS wraps up to SAVE, item 2, then reaches VIBRATIONS, item 1, where 5 turns it
        // off.
        tap('2');
        await("SAVE", 2000, () -> screen.optionIndex == 2 && screen.frameCounter == 0);
        tap('2');
        await("VIBRATIONS", 2000, () -> screen.optionIndex == 1 && screen.frameCounter == 0);
        tap('5');
        tap('8');
        await("SAVE", 2000, () -> screen.optionIndex == 2 && screen.frameCounter == 0);
        tap('5');
        await("the pause menu", 2000, () -> screen.gameState == 3);
        // Item 5 of the pause menu ends the MIDlet, with record A saved on the way.
        menuTo(5, '8');
        tap('5');
        assertNull(X.instance);
        // The ten bytes read as hints on (1), an int 0, vibrations off (0) and unlocked level 0,
        // since level 1 was never finished.
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, record("A"));
    }
}
