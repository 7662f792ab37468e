/*
 * Plays AppMidlet's GameScreen through its menus, tapping keys as a player would, and checks the
 * private fields that Midp2Harness reads by name, the painted pixels and the record stores "A" and
 * "H". Each test starts the MIDlet through awaitQuestion, toMenu or playLevelOne. Most of them
 * drop the record stores first, so one test's saves do not reach the next. The exceptions restart
 * without dropping them, to see what was written. The state field tells the screens apart, as the
 * awaits name them: 3 is the main or pause menu, 4 the options, 8 play, 11 GAME OVER, 14 the
 * results, 16 the level selection, 17 the instructions, 18 the hiscore table, 19 the name entry
 * and 20 a story page.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The menu jobs of the MIDP 2.0 edition, played through AppMidlet as a player would. GameScreen takes the key
 * codes ±21 and ±22 as its soft keys; in play it moves by game actions, which the stand-in of its phone gives
 * to the digits.
 */
public class Midp2JobsTest extends Midp2Harness {
    /**
     * The digit 6, held rather than tapped in play, because GameScreen moves the player while the
     * key stays down.
     */
    static final int RIGHT = '6';

    /**
     * The cursor field follows the state: 3 is the main or pause menu, which moves mainMenuIndex,
     * and any other state is taken as the options, which move optionIndex.
     */
    private void choose(int entry) throws Exception {
        choose(num("state") == 3 ? "mainMenuIndex" : "optionIndex", entry);
    }


    /** Scores a hit on level 1's walking shooter, then stands on a damage cell until GAME OVER. */
    private void dieWithAScore() throws Exception {
        playLevelOne();
        place(196, 47); // on the platform, facing the walking shooter
        tap('5');
        // scoreTens counts tens of points, so 2 is the 20 points of one hit on the walking
        // shooter.
        await("a hit", 5000, () -> num("scoreTens") >= 2);
        place(16, 47); // column 2: 250 energy a second
        // Waiting for logoImage as well as state 11 means the GAME OVER picture is set before
        // callers take a shot or tap.
        await("GAME OVER", 15000, () -> num("state") == 11 && get("logoImage") != null);
    }

    @Test
    public void startAsksForSoundThenShowsLogoLoadingAndTheMenuOverTheTitleMap() throws Exception {
        awaitQuestion(true);
        // The left soft key answers Yes, so the music starts with a volume above 0.
        tap(SOFT);
        assertEquals(1, num("state"));
        assertNotNull(get("logoImage"));
        assertTrue(num("volumeLevel") > 0);
        assertEquals(Player.STARTED, ((Player) get("musicPlayer")).getState());
        await("the loading screen", 5000, () -> num("state") == 2);
        await("the main menu", 10000, () -> num("state") == 3);
        assertEquals(get("defaultMenu"), get("activeMenu"));
        // The shot runs on the event thread through onGame, so the paint does not race the game's
        // own frames.
        int[] pixels = (int[]) onGame(() -> shot(screen));
        int white = 0;
        // Counts the white pixels in rows 64 to 76 across the full width, the band where the first
        // menu entry is drawn.
        for (int i = 64 * screen.getWidth(); i < 77 * screen.getWidth(); i++) {
            white += pixels[i] == 0xFFFFFF ? 1 : 0;
        }
        assertTrue(white > 0); // NEW GAME
        // A non-black pixel at column 64, row 140 shows the title map painted under the menu.
        assertTrue(pixels[140 * screen.getWidth() + 64] != 0); // the title map's floor
    }

    @Test
    public void menusMoveWith2And8AndSelectWith5OrASoftKey() throws Exception {
        // Answering with 5 leaves the sound off.
        toMenu(true, '5');
        tap('8');
        await("OPTIONS", 2000, () -> num("mainMenuIndex") == 1);
        // From OPTIONS (1), two moves up go 1 → 0 → 4, wrapping from the first entry to the last
        // of the five.
        tap('2');
        tap('2');
        await("EXIT, the carousel wrapped", 2000, () -> num("mainMenuIndex") == 4);
        // From EXIT (4), three moves down go 4 → 0 → 1 → 2, so the carousel wraps the other way
        // too.
        tap('8');
        tap('8');
        tap('8');
        await("HISCORE", 2000, () -> num("mainMenuIndex") == 2 && num("frameCounter") == 0);
        // -22 is the other soft key, and it selects just as 5 does.
        tap(-22);
        await("the hiscore table", 2000, () -> num("state") == 18);
        tap('5');
        assertEquals(3, num("state"));
    }

    @Test
    public void optionsSwitchHintsAndVibrationsAndComeBackAtTheNextStart() throws Exception {
        toMenu(true, '5');
        choose(1);
        await("OPTIONS", 2000, () -> num("state") == 4);
        // 5 on entry 0 switches the hints off.
        tap('5');
        // choose moves to entry 2 and selects it, which switches the vibrations off.
        choose(2);
        assertArrayEquals(new String[] {"HINTS OFF", "SOUNDS OFF", "VIBRATIONS OFF", "SAVE"}, (String[]) get("menuOptions"));
        // Entry 3, SAVE, goes back to the main menu.
        choose(3);
        await("the main menu", 2000, () -> num("state") == 3);
        tap('2');
        tap('2');
        await("EXIT", 2000, () -> num("mainMenuIndex") == 4 && num("frameCounter") == 0);
        // EXIT runs AppMidlet.quit, which saves the game and clears AppMidlet.instance.
        tap('5');
        assertNull(AppMidlet.instance);
        // This start keeps the record stores, so the settings must come back from what EXIT saved.
        screen = (GameScreen) start("AppMidlet", false);
        assertFalse((Boolean) get("hintsEnabled"));
        assertFalse((Boolean) get("vibrateEnabled"));
        assertEquals("VIBRATIONS OFF", ((String[]) get("menuOptions"))[2]);
    }

    @Test
    public void noSoundAtStartThenTheSoundsOptionStepsFrom10To100AndOff() throws Exception {
        toMenu(true, '5'); // any key but the left soft key answers No
        Player music = (Player) get("musicPlayer");
        assertEquals(0, num("volumeLevel"));
        assertTrue(music.getState() != Player.STARTED);
        choose(1);
        await("OPTIONS", 2000, () -> num("state") == 4);
        // The first step of SOUNDS from off is 10%, and it starts the music.
        choose(1);
        assertEquals("SOUNDS 10%", ((String[]) get("menuOptions"))[1]);
        assertEquals(Player.STARTED, music.getState());
        // Nine more presses, for i from 20 to 100, each add 10 to volumeLevel.
        for (int i = 20; i <= 100; i += 10) {
            tap('5');
            assertEquals(i, num("volumeLevel"));
        }
        // One press past 100 turns the sound off and stops the music.
        tap('5');
        assertEquals("SOUNDS OFF", ((String[]) get("menuOptions"))[1]);
        assertTrue(music.getState() != Player.STARTED);
    }

    @Test
    public void helpPagesWith2And8AndSelectLeaves() throws Exception {
        toMenu(true, '5');
        choose(3);
        await("the instructions", 2000, () -> num("state") == 17);
        // The first wrapped line must be the start of message 21, the instructions text.
        assertTrue(((String[]) get("messages"))[21].startsWith((String) ((Vector) get("textLines")).elementAt(0)));
        int last = num("lastPage");
        assertTrue(last > 0);
        // That is last + 1 presses, one more than reaching the last page takes, to show that
        // textPage stops there.
        for (int i = 0; i <= last; i++) {
            tap('8');
        }
        assertEquals(last, num("textPage")); // no page past the last
        tap('2');
        assertEquals(last - 1, num("textPage"));
        tap('5');
        assertEquals(3, num("state"));
    }

    @Test
    public void hiscoreShowsTheDefaultTableOnFirstStart() throws Exception {
        toMenu(true, '5');
        choose(2);
        await("the hiscore table", 2000, () -> num("state") == 18);
        String[] names = (String[]) get("hiscoreNames");
        int[] scores = (int[]) get("hiscoreScores");
        // A fresh start fills all 10 rows with NONAME and a score of 10.
        assertEquals(10, names.length);
        for (int i = 0; i < names.length; i++) {
            assertEquals("NONAME", names[i]);
            assertEquals(10, scores[i]);
        }
        tap(SOFT);
        assertEquals(3, num("state"));
    }

    @Test
    public void newGameShowsLevelOneWithItsStoryPage() throws Exception {
        toMenu(true, '5');
        // 5 on the event thread, to see the LEVEL 1 screen painted before the level loads
        assertEquals(7, onGame(() -> {
            screen.keyPressed('5');
            screen.keyReleased('5');
            return get("state");
        }));
        await("the story page", 5000, () -> num("state") == 20);
        assertEquals(0, num("currentLevel"));
        // Level 1's story page starts with this text.
        assertTrue(((Vector) get("textLines")).elementAt(0).toString().startsWith("101001010"));
        tap('8');
        assertEquals(1, num("textPage"));
        tap('5');
        await("play", 2000, () -> num("state") == 8);
        assertEquals(get("gameMenu"), get("activeMenu"));
    }

    @Test
    public void levelSelectionOffersTheUnlockedLevelsAndWrapsPastTheLast() throws Exception {
        playLevelOne();
        // Holding right walks level 1 to its exit. Each message page (state 20) stops play, so the
        // loop lets go, closes the page with 5 and holds right again, for up to 10 pages, until
        // the results (14) show.
        press(RIGHT);
        for (int i = 0; i < 10 && num("state") != 14; i++) {
            await("the results or the message page", 10000, () -> num("state") == 14 || num("state") == 20);
            if (num("state") == 20) {
                release(RIGHT);
                tap('5');
                press(RIGHT);
            }
        }
        release(RIGHT);
        // The left soft key on the results starts the next level.
        tap(SOFT); // the next level starts
        await("level 2", 5000, () -> num("state") == 8);
        // The left soft key in play opens the pause menu, where entry 4 is MAIN MENU.
        tap(SOFT);
        choose(4); // MAIN MENU
        // startTime holds the time played while paused, so waiting for 0 as well as state 3 shows
        // that the level was left.
        await("the main menu", 2000, () -> num("state") == 3 && num("startTime") == 0);
        // With level 2 unlocked, NEW GAME opens the level selection rather than a story page.
        tap('5');
        await("the level selection", 2000, () -> num("state") == 16);
        assertArrayEquals(new String[] {"LEVEL 1", "LEVEL 2"}, (String[]) get("choices"));
        // The selection starts at the last unlocked level, index 1.
        assertEquals(1, num("currentLevel"));
        tap('8'); // past the last unlocked level: back to level 1
        await("level 1", 2000, () -> num("currentLevel") == 0 && num("frameCounter") == 0);
        tap('2');
        await("level 2", 2000, () -> num("currentLevel") == 1 && num("frameCounter") == 0);
        tap('5');
        await("play", 5000, () -> num("state") == 8);
        // Level 2 starts the player at x 16.
        assertEquals(16, ((Sprite) get("robotSprite")).getX());
    }

    @Test
    public void pauseOpensTheGameMenuAndContinueResumes() throws Exception {
        playLevelOne();
        // 300 ms of play, so the time kept while paused is at least 300 ms.
        Thread.sleep(300);
        tap(SOFT);
        assertEquals(3, num("state"));
        assertArrayEquals(new String[] {"CONTINUE", "NEW GAME", "OPTIONS", "HELP", "MAIN MENU", "EXIT"}, (String[]) get("activeMenu"));
        long played = (Long) get("startTime"); // the time played so far while paused
        assertTrue(played >= 300 && played < 10000);
        tap('5');
        assertEquals(8, num("state"));
        // On resume startTime is moved back, so that now minus startTime covers the time played
        // before the pause.
        assertTrue(System.currentTimeMillis() - (Long) get("startTime") >= played);
    }

    @Test
    public void deathShowsGameOverThenEnterNameAndSavesTheTable() throws Exception {
        dieWithAScore();
        // scoreTens times 10 gives the score in points.
        int score = num("scoreTens") * 10;
        Image gameOver = Image.createImage("/go.png");
        int[] expected = new int[1];
        // The middle pixel of go.png is the colour expected at column 64, row 74 of the shot.
        gameOver.getRGB(expected, 0, 1, gameOver.getWidth() / 2, gameOver.getHeight() / 2, 1, 1);
        assertEquals(expected[0] & 0xFFFFFF, ((int[]) onGame(() -> shot(screen)))[74 * screen.getWidth() + 64]);
        tap('5');
        assertEquals(19, num("state"));
        // 2 steps the first letter from blank to A, 6 moves to the second letter, and two presses
        // of 2 step it to B.
        tap('2'); // A
        tap('6');
        tap('2');
        tap('2'); // B
        // 5 confirms, and AB, being the best score, goes into row 0 of the table.
        tap('5');
        assertEquals(18, num("state"));
        assertEquals("AB", ((String[]) get("hiscoreNames"))[0]);
        assertEquals(score, ((int[]) get("hiscoreScores"))[0]);
        // Record "H" starts with row 0: its name as UTF, then its score as an int.
        DataInputStream h = new DataInputStream(new ByteArrayInputStream(record("H")));
        assertEquals("AB", h.readUTF());
        assertEquals(score, h.readInt());
        tap('5');
        assertEquals(3, num("state"));
        assertEquals(get("defaultMenu"), get("activeMenu"));
    }

    @Test
    public void anEmptyNameConfirmedEntersTheTableBlank() throws Exception {
        dieWithAScore();
        tap('5');
        // 2 then 8 steps the letter up to A and back down to blank.
        tap('2');
        tap('8'); // the letter back to blank
        tap('5');
        assertEquals(18, num("state"));
        assertEquals("", ((String[]) get("hiscoreNames"))[0]);
        // The blank name takes row 0, and the old row 0 moves down to row 1.
        assertEquals("NONAME", ((String[]) get("hiscoreNames"))[1]);
        tap('5');
        assertEquals(3, num("state"));
    }

    @Test
    public void exitFromThePauseMenuSavesTheSettingsAndEndsTheMidlet() throws Exception {
        playLevelOne();
        tap(SOFT);
        // In the pause menu (CONTINUE, NEW GAME, OPTIONS, HELP, MAIN MENU, EXIT), OPTIONS is entry
        // 2 and EXIT is entry 5.
        choose(2); // OPTIONS
        await("OPTIONS", 2000, () -> num("state") == 4);
        tap('5'); // HINTS OFF
        choose(3);
        await("the pause menu", 2000, () -> num("state") == 3);
        choose(5); // EXIT
        assertNull(AppMidlet.instance);
        // The first byte of "A" is the hints flag, written by writeBoolean, so HINTS OFF is 0.
        byte[] a = record("A");
        assertEquals(0, a[0]); // HINTS OFF
    }
}
