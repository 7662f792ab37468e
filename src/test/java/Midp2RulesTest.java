/*
 * Drives the MIDP 2.0 GameScreen through the harness. Each test starts the screen, reads and sets
 * its private fields, and calls its private methods by name. It then checks the results against
 * the record stores, the level resource file or logging players. Record A is read field by field
 * as boolean, int, int, boolean, int, and record H as ten name and score pairs followed by one
 * more name. The sound tests swap the screen's players for proxies before the first tap, so each
 * start, stop and setLevel lands in a list the test compares.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the MIDP 2.0 edition's menu jobs rest on, through GameScreen's own methods on the running screen. */
public class Midp2RulesTest extends Midp2Harness {

    /** The only record of a store, to read as the game does. */
    private static DataInputStream recordData(String store) throws Exception {
        // Wraps the bytes that record gives for the store, so the reads follow the order the game
        // wrote them in; reading past the end throws EOFException and fails the test.
        return new DataInputStream(new ByteArrayInputStream(record(store)));
    }

    /** A player that only logs what the game asks of it: start, stop and the volume level. */
    private static Player loggingPlayer(List<String> log) {
        // The volume proxy logs each call as its method name and first argument (setLevel with 70
        // logs "setLevel 70") and returns that argument. Only calls with at least one argument are
        // expected, because a[0] is read for every call.
        VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(VolumeControl.class.getClassLoader(),
                new Class<?>[] {VolumeControl.class}, (p, m, a) -> {
                    log.add(m.getName() + " " + a[0]);
                    return a[0];
                });
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getControl":
                    return volume;
                case "getState":
                    // The state comes from the log: STARTED when the latest "start" comes after
                    // the latest "stop". So start then stop gives PREFETCHED, and an empty log
                    // compares -1 with -1 and gives PREFETCHED too.
                    return log.lastIndexOf("start") > log.lastIndexOf("stop") ? Player.STARTED : Player.PREFETCHED;
                case "start":
                case "stop":
                    log.add(m.getName());
                    return null;
                default:
                    // Methods declared long return 0L because null cannot be unboxed to a
                    // primitive return; every other method gets null.
                    return m.getReturnType() == long.class ? 0L : null;
            }
        });
    }

    @Test
    public void settingsRecordAHoldsHintsScoreVolumeVibrationsAndTheUnlockedLevel() throws Exception {
        // These reads fix record A at 14 bytes (1 + 4 + 4 + 1 + 4): hints, a zero int, the volume,
        // vibrations and the highest unlocked level.
        toMenu(true, '5');
        DataInputStream a = recordData("A"); // written on the first start
        assertTrue(a.readBoolean());
        assertEquals(0, a.readInt());
        // The volume stored on the first start is skipped, not checked.
        a.readInt();
        assertTrue(a.readBoolean());
        assertEquals(0, a.readInt());
        assertEquals(0, a.available());
        // volumeLevel and vibrateEnabled are set with a null target, so they are static fields;
        // hintsEnabled and maxUnlockedLevel belong to the screen instance.
        field("hintsEnabled").set(screen, false);
        field("volumeLevel").set(null, 70);
        field("vibrateEnabled").set(null, false);
        field("maxUnlockedLevel").set(screen, 9);
        call("saveGame");
        a = recordData("A");
        assertFalse(a.readBoolean());
        assertEquals(0, a.readInt());
        assertEquals(70, a.readInt());
        assertFalse(a.readBoolean());
        assertEquals(9, a.readInt());
        // A restart that is not fresh must load the values saved above back into the fields.
        toMenu(false, SOFT);
        assertFalse((Boolean) get("hintsEnabled"));
        assertEquals(70, num("volumeLevel"));
        assertFalse((Boolean) get("vibrateEnabled"));
        assertEquals(9, num("maxUnlockedLevel"));
        assertEquals(1, num("currentArea")); // the title map of level 10's area
    }

    @Test
    public void hiscoreRecordHHoldsTheTableThenTheLastNameAndAScoreGoesInAboveTheFirstLower() throws Exception {
        toMenu(true, '5');
        DataInputStream h = recordData("H"); // the default table of the first start
        for (int i = 0; i < 10; i++) {
            assertEquals("NONAME", h.readUTF());
            assertEquals(10, h.readInt());
        }
        assertEquals("", h.readUTF());
        assertEquals(0, h.available());
        for (int score : new int[] {3, 1, 2}) { // 30, then 10 (a tie: no entry), then 20
            // scoreTens holds the score in tens, so 3 shows as 30 in the table; saveScore takes
            // both the score and the name from these fields.
            field("scoreTens").set(screen, score);
            field("playerName").set(screen, "P" + score);
            call("saveScore");
        }
        h = recordData("H");
        // After the three saves, 30 and 20 each went in above the first lower default of 10 and
        // pushed a NONAME off the end. The 10 scored as P1 ties the lowest entry and is left out.
        String[] names = {"P3", "P2", "NONAME", "NONAME", "NONAME", "NONAME", "NONAME", "NONAME", "NONAME", "NONAME"};
        int[] scores = {30, 20, 10, 10, 10, 10, 10, 10, 10, 10};
        for (int i = 0; i < 10; i++) {
            assertEquals(names[i], h.readUTF());
            assertEquals(scores[i], h.readInt());
        }
        // The eleventh string is the name of the latest save.
        assertEquals("P2", h.readUTF());
        ((String[]) get("hiscoreNames"))[0] = null;
        // Clearing the first name and then calling loadScores shows that the array is refilled
        // from record H.
        call("loadScores");
        assertEquals("P3", ((String[]) get("hiscoreNames"))[0]);
        // only a score above the last entry leads to ENTER NAME
        field("scoreTens").set(screen, 1);
        // With scoreTens 1 (10, equal to the last entry) finishRound goes to state 3, the main
        // menu. With 2 (20, above it) it goes to state 19, ENTER NAME.
        call("finishRound");
        assertEquals(3, num("state"));
        field("scoreTens").set(screen, 2);
        call("finishRound");
        assertEquals(19, num("state"));
    }

    @Test
    public void loadLevelGivesWhatTheLevelFileHolds() throws Exception {
        toMenu(true, '5');
        // The test walks the resource /3.b alongside the loaded level, so each value is compared
        // in file order.
        call("loadLevel", 3);
        DataInputStream file = new DataInputStream(GameScreen.class.getResourceAsStream("/3.b"));
        // The file starts with width and height as unsigned 16-bit chars, followed by 50 bytes the
        // test does not compare.
        int w = file.readChar();
        int h = file.readChar();
        assertEquals(w, num("mapWidth"));
        assertEquals(h, num("mapHeight"));
        file.skipBytes(50);
        // The four cell layers are stored interleaved: for each column x and each row y within it,
        // one byte each of codes, types, ids and flags in turn.
        byte[][][] cells = {(byte[][]) get("cellCodes"), (byte[][]) get("cellTypes"), (byte[][]) get("cellIds"), (byte[][]) get("cellFlags")};
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                for (byte[][] layer : cells) {
                    assertEquals(file.readByte(), layer[x][y]);
                }
            }
        }
        // Each tiled layer section opens with a 0 marker and 6 skipped bytes, then one unsigned
        // byte per cell in the same column-major order, so tile indexes up to 255 read back as
        // positive.
        for (String name : new String[] {"tileLayer", "decorLayer"}) {
            assertEquals(0, file.readChar());
            file.skipBytes(6);
            TiledLayer layer = (TiledLayer) get(name);
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    assertEquals(file.readUnsignedByte(), layer.getCell(x, y));
                }
            }
        }
        // A marker of 1 opens the object section. A short count must equal the number of sprites,
        // then each object gives its kind, width, height, x, y and frame.
        assertEquals(1, file.readChar());
        Sprite[] sprites = (Sprite[]) get("objectSprites");
        int[][] kinds = (int[][]) get("itemTable");
        assertEquals(file.readShort(), sprites.length);
        for (int i = 0; i < sprites.length; i++) {
            int kind = file.readChar();
            assertEquals(kind, kinds[i][0]);
            assertArrayEquals(new int[] {file.readChar(), file.readChar(), file.readInt(), file.readInt(), file.readUnsignedByte()},
                    new int[] {sprites[i].getWidth(), sprites[i].getHeight(), sprites[i].getX(), sprites[i].getY(), sprites[i].getFrame()});
            if (kind == 13) { // a patrol: left and right column, hit points, facing, state
                // kinds[i][1] indexes the per-patrol arrays, so entry n of each kind13 array
                // belongs to this object.
                int n = kinds[i][1];
                assertArrayEquals(new int[] {file.readShort(), file.readShort(), file.readByte(), file.readByte(), file.readByte()},
                        new int[] {((int[]) get("kind13LeftCol"))[n], ((int[]) get("kind13RightCol"))[n], ((byte[]) get("kind13Health"))[n],
                            ((byte[]) get("kind13Facing"))[n], ((byte[]) get("enemyStates"))[n]});
            } else {
                // Bytes the test skips: 1 for kind 2, 2 for kind 18, 7 for kinds 14, 16, 17 and
                // 19, and none for the rest. A wrong count would misalign every later read and the
                // final available check.
                file.skipBytes(kind == 2 ? 1 : kind == 18 ? 2 : kind == 14 || kind == 16 || kind == 17 || kind == 19 ? 7 : 0);
            }
        }
        // Nothing may be left over, so the layout above must account for every byte of the file.
        assertEquals(0, file.available());
    }

    @Test
    public void theSoundChoiceStartsTheMenuMusicAtItsVolumeAndTheSoundsOptionSetsIt() throws Exception {
        // The logging player is put in place before the sound question is answered, so the log
        // starts empty and catches the first setLevel.
        awaitQuestion(true);
        List<String> log = new ArrayList<>();
        field("musicPlayer").set(screen, loggingPlayer(log));
        tap(SOFT);
        int volume = num("volumeLevel");
        // Answering sets the level first and only then starts the music.
        assertEquals(List.of("setLevel " + volume, "start"), log);
        await("the main menu", 10000, () -> num("state") == 3);
        log.clear();
        choose("mainMenuIndex", 1);
        await("OPTIONS", 2000, () -> num("state") == 4);
        choose("optionIndex", 1); // SOUNDS
        // SOUNDS raises the level by 10 and applies it at once while the music keeps playing.
        assertEquals("setLevel " + (volume + 10), log.get(log.size() - 1));
        assertEquals(Player.STARTED, ((Player) get("musicPlayer")).getState());
        // Each 5 steps the volume again until it becomes 0; at that point the music is stopped, so
        // "stop" is the last logged call.
        while (num("volumeLevel") > 0) {
            tap('5');
        }
        assertEquals("stop", log.get(log.size() - 1));
    }

    @Test
    public void theLevelJinglePlaysInsteadOfTheMenuMusicUntilTheMenuComesBack() throws Exception {
        // Both players are the game's own here, so getState reports what the game did to them.
        toMenu(true, SOFT);
        Player music = (Player) get("musicPlayer");
        Player jingle = (Player) get("levelStartPlayer");
        assertEquals(Player.STARTED, music.getState());
        // 5 on the main menu leads to the story page, state 20, where the level-start player runs
        // instead of the menu music.
        tap('5');
        await("the story page", 5000, () -> num("state") == 20);
        assertEquals(Player.STARTED, jingle.getState());
        assertTrue(music.getState() != Player.STARTED);
        // 5 leaves the story page, and SOFT brings up a menu whose item 4 is MAIN MENU.
        tap('5');
        tap(SOFT);
        choose("mainMenuIndex", 4); // MAIN MENU
        // Menus share state 3, so a startTime of 0 marks the return to the main menu.
        await("the main menu", 2000, () -> num("state") == 3 && num("startTime") == 0);
        assertEquals(Player.STARTED, music.getState());
        assertTrue(jingle.getState() != Player.STARTED);
    }

    @Test
    public void theGameGoesOnWhenNoPlayerCanBeMade() throws Exception {
        // With all three players null, the sound answer, the volume step, SAVE and the start of a
        // game must each go through without a player.
        awaitQuestion(true);
        for (String player : new String[] {"musicPlayer", "levelEndPlayer", "levelStartPlayer"}) {
            field(player).set(screen, null); // as loadMusic gives when Manager.createPlayer fails
        }
        tap(SOFT);
        await("the main menu", 10000, () -> num("state") == 3);
        choose("mainMenuIndex", 1);
        await("OPTIONS", 2000, () -> num("state") == 4);
        choose("optionIndex", 1); // SOUNDS, one step up
        // The menu text still follows the volume, for example "SOUNDS 60%" when volumeLevel is 60.
        assertEquals("SOUNDS " + num("volumeLevel") + "%", ((String[]) get("menuOptions"))[1]);
        choose("optionIndex", 3); // SAVE
        await("the main menu", 2000, () -> num("state") == 3);
        tap('2');
        // 2 moves the main menu up from OPTIONS to NEW GAME, item 0; frameCounter back at 0 marks
        // the end of the move.
        await("NEW GAME", 2000, () -> num("mainMenuIndex") == 0 && num("frameCounter") == 0);
        tap('5');
        await("the story page", 5000, () -> num("state") == 20);
    }
}
