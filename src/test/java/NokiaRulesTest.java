/*
 * Tests GameCanvas's own record, level and image code on one screen that is started once and left
 * at the main menu (state 3). Tests reach private methods through call. Saved records come back
 * through recordData, so the bytes the game wrote can be checked field by field. Raw resource
 * bytes are set against the fields the game parsed from them. Every test shares the one screen and
 * its static fields, so each sets the values it checks before calling in.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the Nokia edition's jobs rest on, through GameCanvas's own methods on the running screen. */
public class NokiaRulesTest extends MidletHarness {
    private static GameCanvas screen;

    @BeforeClass
    public static void startGame() throws Exception {
        GameCanvas.vibrateEnabled = true;
        screen = (GameCanvas) start("X", true);
        // the main menu is idle: nothing else runs on the screen while a test calls into it
        await("the main menu", 10000, () -> screen.gameState == 3);
    }

    /**
     * Matches on name and argument count only, so the first declared overload with that count
     * wins. Boxed arguments such as Integer 3 are unboxed by invoke for int parameters, and void
     * methods give null.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The only record of a store, to read as the game does. */
    private static DataInputStream recordData(String store) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(record(store)));
    }

    private static byte[] resource(String name) throws Exception {
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        byte[] data = in.readAllBytes();
        in.close();
        return data;
    }

    @Test
    public void settingsRecordHoldsHintsTickVibrationsAndTheUnlockedLevel() throws Exception {
        // Each value is set to the opposite of what is checked after loadSettings, so a passing
        // read proves the record was loaded and not left over.
        screen.hintsEnabled = false;
        GameCanvas.vibrateEnabled = true;
        GameCanvas.tick = 7;
        screen.maxUnlockedLevel = 3;
        screen.saveSettings();
        // Record A holds, in order, hints as a boolean, tick as an int, vibration as a boolean and
        // the unlocked level as an int, with nothing after them.
        DataInputStream a = recordData("A");
        assertFalse(a.readBoolean());
        assertEquals(7, a.readInt());
        assertTrue(a.readBoolean());
        assertEquals(3, a.readInt());
        assertEquals(0, a.available());
        screen.hintsEnabled = true;
        GameCanvas.vibrateEnabled = false;
        screen.maxUnlockedLevel = 0;
        call("loadSettings");
        assertFalse(screen.hintsEnabled);
        assertTrue(GameCanvas.vibrateEnabled);
        assertEquals(3, screen.maxUnlockedLevel);
    }

    @Test
    public void scoresRecordHoldsTheTableThenTheLastName() throws Exception {
        // After createDefaultScores every row is NONAME with 10, and scoreTens 4 is stored as 40.
        call("createDefaultScores");
        screen.scoreTens = 4;
        screen.playerName = "ZED";
        call("insertHighScore");
        DataInputStream h = recordData("H");
        // Record H holds hiscoreCount pairs of name and int, then the last player name once more.
        assertEquals("ZED", h.readUTF());
        assertEquals(40, h.readInt());
        for (int i = 1; i < screen.hiscoreCount; i++) {
            assertEquals("NONAME", h.readUTF());
            assertEquals(10, h.readInt());
        }
        assertEquals("ZED", h.readUTF());
        assertEquals(0, h.available());
        screen.hiscoreNames[0] = null;
        call("loadScores");
        assertEquals("ZED", screen.hiscoreNames[0]);
    }

    @Test
    public void aScoreEntersTheTableBelowEqualScoresAndPushesTheLastOut() throws Exception {
        int n = screen.hiscoreCount;
        for (int i = 0; i < n; i++) {
            screen.hiscoreNames[i] = "N" + i;
            // Row i holds (n - i) * 10, so the values run n*10 down to 10 and 50 sits at row n -
            // 5.
            screen.hiscoreValues[i] = (n - i) * 10;
        }
        screen.scoreTens = 5;
        screen.playerName = "NEW";
        // A score of 50 goes under the equal 50 at row n - 4. The old 40 shifts to n - 3, and the
        // old last row (10) drops out, leaving N(n-2) last with 20.
        call("insertHighScore");
        assertEquals("N" + (n - 5), screen.hiscoreNames[n - 5]);
        assertEquals("NEW", screen.hiscoreNames[n - 4]);
        assertEquals(50, screen.hiscoreValues[n - 4]);
        assertEquals(40, screen.hiscoreValues[n - 3]);
        assertEquals("N" + (n - 2), screen.hiscoreNames[n - 1]);
        // a score at or below the last entry leaves the table and the name entry out
        screen.scoreTens = 2;
        call("insertHighScore");
        assertEquals(20, screen.hiscoreValues[n - 1]);
        screen.scoreTens = 2;
        // A final score of 20 only ties the last row, so the game returns to the menu. A score of
        // 30 beats it and leads to state 19.
        call("finishRound");
        assertEquals(3, screen.gameState);
        screen.scoreTens = 3;
        call("finishRound");
        assertEquals(19, screen.gameState);
        // Puts the menu state back for the tests that follow.
        screen.gameState = 3;
    }

    @Test
    public void loadLevelReadsTheMapLayersAndObjectTableOfTheFile() throws Exception {
        byte[] file = resource("/3");
        call("loadLevel", 3);
        // Level layout: width and height bytes, 23 big-endian counts per object kind from byte 2,
        // four bytes per cell from 48, 2 bytes then the back tiles, 2 bytes then the front tiles,
        // then the object table. Cells run column by column, c * h + r. For w=10 and h=8 that
        // gives 80 cells, overlays at 368, back tiles from 370, front tiles from 452 and objects
        // from 532.
        int w = file[0] & 255, h = file[1] & 255, cells = w * h;
        assertEquals(w, screen.mapWidth);
        assertEquals(h, screen.mapHeight);
        byte[][][] layers = { screen.cellIds, screen.cellTypes, screen.cellParams, screen.cellPassBits };
        int overlays = 48 + cells * 4;
        for (int c = 0; c < w; c++) {
            for (int r = 0; r < h; r++) {
                for (int k = 0; k < 4; k++) {
                    assertEquals(file[48 + (c * h + r) * 4 + k], layers[k][c][r]);
                }
                assertEquals(file[overlays + 2 + c * h + r], screen.backTiles[c][r]);
                assertEquals(file[overlays + 4 + cells + c * h + r], screen.frontTiles[c][r]);
            }
        }
        DataInputStream objects = new DataInputStream(new ByteArrayInputStream(file, overlays + 4 + 2 * cells, 20));
        assertEquals(1, objects.readChar());
        assertEquals(objects.readShort(), screen.objects.length);
        for (int kind = 0; kind < 23; kind++) {
            int count = 0;
            for (char[] info : screen.objectInfo) {
                count += info[0] == kind ? 1 : 0;
            }
            assertEquals(((file[2 + kind * 2] & 255) << 8) | (file[3 + kind * 2] & 255), count);
        }
        // In level 3 the first object is the player: kind 2, 28 by 25, at 148,107.
        GameCanvas.Actor player = screen.objects[0];
        assertArrayEquals(new int[] { 2, 28, 25, 148, 107 },
                new int[] { player.kind, player.width, player.height, player.x, player.y });
        assertEquals(objects.readChar(), player.kind);
        assertEquals(2, screen.kind2Facings[0]);
        assertArrayEquals(new int[] { 46, 52, 1 },
                new int[] { screen.kind15LeftCol[0], screen.kind15RightCol[0], screen.kind15Health[0] });
    }

    @Test
    public void pngBuilderMakesEachFrameWithTheSizeTheFileGives() throws Exception {
        call("loadPalette");
        for (int set : new int[] { 2, 7 }) {
            call("loadSprites", set, screen.paletteData);
            byte[] file = resource("/" + GameCanvas.resourceNames[set] + ".b");
            Image[][] frames = GameCanvas.spriteFrames[set];
            assertEquals(file[0] & 255, frames[0].length);
            // Each frame in the .b file is a width byte, a height byte and width*height pixel
            // bytes, so at moves on by 2 + w*h.
            for (int c = 0, at = 1; c < frames[0].length; c++, at += 2 + (file[at] & 255) * (file[at + 1] & 255)) {
                for (int d = 0; d < 4; d++) {
                    if (frames[d] != null && frames[d][c] != null) {
                        assertEquals(file[at] & 255, frames[d][c].getWidth());
                        assertEquals(file[at + 1] & 255, frames[d][c].getHeight());
                    }
                }
                // the player's ladder frames 10 to 12 have no mirror
                assertTrue(set == 2 && c >= 10 && c <= 12 ? frames[1][c] == null : frames[1][c] != null);
            }
        }
        // a 3x1 strip of palette indices 0, 1, 2, mirrored, with index 0 transparent
        byte[] palette = new byte[765];
        // The palette is 255 RGB triples. Byte 3 sets index 1 to red and byte 8 sets index 2 to
        // blue. Mirrored, the output reads index 2, 1, 0, which gives blue, red and a clear pixel.
        palette[3] = (byte) 255;
        palette[8] = (byte) 255;
        Image png = (Image) call("createPng", 3, 1, 255, new byte[] { 0, 1, 2 }, palette, 0, 1, 0, 0);
        int[] rgb = new int[3];
        png.getRGB(rgb, 0, 3, 0, 0, 3, 1);
        assertArrayEquals(new int[] { 0xFF0000FF, 0xFFFF0000, 0 }, new int[] { rgb[0], rgb[1], rgb[2] & 0xFF000000 });
        // With 4 in place of 1, the 3x1 strip comes out 1 wide and 3 high.
        png = (Image) call("createPng", 3, 1, 255, new byte[] { 0, 1, 2 }, palette, 0, 4, 0, 0);
        assertArrayEquals(new int[] { 1, 3 }, new int[] { png.getWidth(), png.getHeight() });
    }
}
