import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The in-play jobs of the Nokia edition, played through X with the phone's keys on the first level
 * (/3: floor row 11, so a player on the floor has cameraY 131; columns are 12 px), then the rules they
 * rest on.
 */
public class NokiaPlayTest extends MidletHarness {
    private static final int FLOOR = 131;
    private static final int PLATFORM = 83;
    private GameCanvas screen;

    /**
     * Pauses a game left in play, so that its loop stops before the next test starts another MIDlet:
     * a loop still running then posts to a MIDlet without context and kills the event thread.
     */
    @After
    public void pause() throws Exception {
        if (screen != null) {
            await("a still screen", 5000, () -> screen.gameState != 7 && screen.gameState != 10 && screen.gameState != 12);
            if (screen.gameState == 8) {
                tap(SOFT_LEFT);
                await("the pause menu", 2000, () -> screen.gameState == 3);
            }
        }
    }

    /** A fresh start, NEW GAME with HINTS on (through the story page) or off, and level 1 in play. */
    private void playLevelOne(boolean hints) throws Exception {
        toMenu(true);
        screen.firstFrame = hints;
        tap('5');
        if (hints) {
            await("the story page", 5000, () -> screen.gameState == 20);
            tap('5');
        }
        await("play", 5000, () -> screen.gameState == 8);
    }

    private void toMenu(boolean fresh) throws Exception {
        GameCanvas.needsRedraw = true;
        screen = (GameCanvas) start("X", fresh);
        await("the main menu", 10000, () -> screen.gameState == 3);
    }

    /** Sets the player down with its reference point (14 px in, at the feet) in column c. */
    private void put(int column, int cameraY) {
        screen.player.setPosition(column * 12 + 6 - 14, cameraY - 24);
    }

    /** Enemies frozen as by the freeze bonus, so that they neither walk nor shoot. */
    private void freeze() {
        screen.currentLevel = 30000;
    }

    private int objectOf(int kind) {
        for (int i = 0; i < screen.objectInfo.length; i++) {
            if (screen.objectInfo[i][0] == kind) {
                return i;
            }
        }
        throw new AssertionError("no object of kind " + kind);
    }

    private Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private int mines() {
        int n = 0;
        for (GameCanvas.Actor mine : screen.mines) {
            n += mine == null ? 0 : 1;
        }
        return n;
    }

    private int shots() {
        int n = 0;
        for (GameCanvas.Actor shot : screen.bullets) {
            n += shot == null ? 0 : 1;
        }
        return n;
    }

    /** Walks right with 6 until the condition holds. */
    private void walkRightUntil(String what, long ms, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        press('6');
        try {
            await(what, ms, condition);
        } finally {
            release('6');
        }
    }

    @Test
    public void movingWalksRunsJumpsAndCrawls() throws Exception {
        playLevelOne(false);
        freeze();
        put(16, FLOOR);
        Thread.sleep(100);
        int x0 = screen.cameraX;
        hold('6', 200);
        await("standing", 1000, () -> screen.viewX == 0);
        int x = screen.cameraX;
        assertTrue(x > x0 && (x - x0) % 4 == 0);
        // 6 again within 350 ms of the last step runs, 6 px a step
        tap('6');
        press('6');
        await("running", 1000, () -> screen.viewX == 2);
        int runFrom = screen.cameraX;
        await("a run step", 1000, () -> screen.cameraX > runFrom);
        release('6');
        assertEquals(0, (screen.cameraX - runFrom) % 6);
        tap('2');
        await("the jump", 1000, () -> screen.viewX == 5);
        await("its peak", 1000, () -> screen.cameraY < FLOOR - 30);
        await("the landing", 2000, () -> screen.viewX == 0 && screen.cameraY == FLOOR);
        // 1 jumps up and to the left, turning the player
        int before = screen.cameraX;
        press('1');
        await("the diagonal jump", 1000, () -> screen.viewX == 5 && screen.cameraY < FLOOR - 20);
        await("its end", 2000, () -> screen.viewX != 5);
        release('1');
        await("the landing", 2000, () -> screen.viewX == 0 && screen.cameraY == FLOOR);
        assertEquals(1, screen.viewWidth);
        assertTrue(screen.cameraX < before - 40);
        // 8 crouches, 8 with 4 crawls 2 px a step, and the crouch stays after the keys
        press('8');
        await("crouching", 1000, () -> screen.viewX == 3);
        int crawlFrom = screen.cameraX;
        press('4');
        await("crawling", 1000, () -> screen.viewX == 4 && screen.cameraX <= crawlFrom - 6);
        release('4');
        release('8');
        assertEquals(0, (crawlFrom - screen.cameraX) % 2);
        await("crouching", 1000, () -> screen.viewX == 3);
        press('2');
        await("standing up", 1000, () -> screen.viewX != 3);
        release('2');
        await("on the floor", 2000, () -> screen.viewX == 0 && screen.cameraY == FLOOR);
    }

    @Test
    public void laddersAreClimbedBothWaysThenAFallLandsAndTheCameraFollows() throws Exception {
        playLevelOne(false);
        freeze();
        put(21, FLOOR);
        int floorScroll = screen.damage;
        press('2');
        await("climbing", 1000, () -> screen.viewX == 8);
        // the climb ends with the feet on the platform at the ladder's top
        await("the ladder's top", 3000, () -> screen.cameraY == PLATFORM);
        Thread.sleep(200);
        release('2');
        assertEquals(PLATFORM, screen.cameraY);
        assertTrue(screen.damage < floorScroll);
        press('8');
        await("the ladder's foot", 3000, () -> screen.cameraY == FLOOR);
        release('8');
        press('2');
        await("the ladder's top", 3000, () -> screen.cameraY == PLATFORM);
        release('2');
        int scroll = screen.temperature;
        // off the ladder along the platform, then down the hole at its end
        press('6');
        await("walking off the ladder", 1000, () -> screen.viewX == 1 && screen.cameraY == PLATFORM);
        await("falling", 3000, () -> screen.viewX == 6);
        release('6');
        await("the landing", 2000, () -> screen.cameraY == FLOOR && screen.viewX == 0);
        assertTrue(screen.cameraX / 12 >= 26);
        assertTrue(screen.temperature > scroll);
        assertTrue(screen.cameraX - screen.temperature >= 36 && screen.cameraX - screen.temperature <= 128 - 36);
    }

    @Test
    public void fireHitsEnemiesCountsKillsAndPopsUpTheScore() throws Exception {
        playLevelOne(false);
        // 5 on a no-shooting cell fires nothing
        put(42, FLOOR);
        tap('5');
        Thread.sleep(100);
        assertEquals(0, shots());
        put(43, FLOOR);
        // one shot at a time: the first kill is the patroller (kind 15), which patrols in front of the guard
        for (int i = 0; i < 40 && screen.endingType == 0; i++) {
            await("the shot's end", 3000, () -> shots() == 0);
            tap('5');
        }
        await("the kill", 3000, () -> screen.endingType == 1);
        assertNull(screen.objects[objectOf(15)]);
        assertEquals(2, screen.messageLine);
        assertEquals("20", screen.message);
        assertEquals("00020", screen.playerName);
        for (int i = 0; i < 40 && screen.endingType == 1; i++) {
            await("the shot's end", 3000, () -> shots() == 0);
            tap('5');
        }
        await("the second kill", 3000, () -> screen.endingType == 2);
        assertEquals("00050", screen.playerName);
    }

    @Test
    public void zeroSwitchesTheJetpackAndOpensAMessageCell() throws Exception {
        playLevelOne(true);
        freeze();
        tap('0');
        await("the jetpack", 1000, () -> screen.viewX == 9 && screen.paused);
        int energy = screen.playerSpeedX;
        press('2');
        await("rising", 2000, () -> screen.cameraY < FLOOR - 36);
        release('2');
        assertTrue(screen.playerSpeedX < energy);
        tap('0');
        await("the landing", 3000, () -> !screen.paused && screen.viewX == 0 && screen.cameraY == FLOOR);
        // with HINTS on, the first visit to the message cell opens its page
        walkRightUntil("the hint page", 3000, () -> screen.gameState == 20);
        assertTrue(GameCanvas.texts[38].startsWith((String) screen.textLines.elementAt(0)));
        tap('5');
        await("play", 1000, () -> screen.gameState == 8);
        // it stays shut on the next visit, and 0 opens it again without the jetpack
        put(18, FLOOR);
        Thread.sleep(200);
        assertEquals(8, screen.gameState);
        tap('0');
        await("the hint page", 1000, () -> screen.gameState == 20);
        tap('5');
        await("play", 1000, () -> screen.gameState == 8);
        assertFalse(screen.paused);
    }

    @Test
    public void poundThrowsTheSelectedMineAndSetsTheRemoteOneOff() throws Exception {
        playLevelOne(false);
        freeze();
        // the remote mine lies first on the way, so it is the one selected
        walkRightUntil("both mines", 2000, () -> screen.lives == 1 && screen.energy == 1);
        assertEquals(2, screen.mineCount);
        tap(POUND);
        assertNotNull(screen.jetpackFlame);
        assertEquals(0, screen.lives);
        assertEquals(3, screen.mineCount);
        tap(POUND);
        assertNull(screen.jetpackFlame);
        tap(POUND);
        assertEquals(0, screen.energy);
        assertEquals(-1, screen.mineCount);
        assertEquals(1, mines());
        // # with no mines left does nothing
        tap(POUND);
        assertNull(screen.jetpackFlame);
        assertEquals(1, mines());
    }

    @Test
    public void aLockedDoorWantsItsKeyThenOpensForIt() throws Exception {
        playLevelOne(true);
        freeze();
        put(24, FLOOR);
        walkRightUntil("YOU NEED RED KEY", 3000, () -> screen.gameState == 9);
        assertEquals(1, screen.messageTimer);
        tap('5');
        await("play", 1000, () -> screen.gameState == 8);
        assertTrue(screen.cameraX < 27 * 12);
        // the red key on the platform goes to the HUD
        put(21, PLATFORM);
        await("the key", 1000, () -> screen.keyIcons[0] != null);
        assertEquals(1, screen.keyIcons[0].frame);
        assertEquals(108, screen.keyIcons[0].x);
        walkRightUntil("the other side of the door", 5000, () -> screen.cameraX > 28 * 12);
        assertEquals(8, screen.gameState);
    }

    @Test
    public void enemiesPatrolAndShootAndTheirContactAndShotsTakeEnergy() throws Exception {
        playLevelOne(false);
        put(36, FLOOR);
        GameCanvas.Actor patroller = screen.objects[objectOf(15)];
        int startX = patroller.x;
        await("the patrol", 15000, () -> patroller.x != startX);
        await("a shot", 15000, () -> java.util.Arrays.stream(screen.enemyBullets).anyMatch(b -> b != null));
        // a shot that hits takes 100
        await("a hit", 15000, () -> screen.playerSpeedX <= 1000 - 100);
        assertFalse(screen.firing);
        // contact takes 250 and blinks the player for a second
        int energy = screen.playerSpeedX;
        screen.player.setPosition(patroller.x, screen.player.y);
        await("the contact", 1000, () -> screen.firing);
        put(36, FLOOR);
        assertTrue(screen.playerSpeedX <= energy - 250);
        await("the blink", 1000, () -> !screen.player.visible);
        await("the blink's end", 2000, () -> !screen.firing && screen.player.visible);
    }

    @Test
    public void hazardsHurtBonusesScoreAndTheFreezeBonusStopsTheEnemies() throws Exception {
        playLevelOne(false);
        // the hazard cell under the feet takes 250
        put(10, FLOOR);
        await("the hazard", 1000, () -> screen.firing && screen.playerSpeedX <= 750);
        // the energy pickup on the platform gives 150, the bonus beside it scores 1 (shown as 10)
        int energy = screen.playerSpeedX;
        put(23, PLATFORM);
        await("the energy", 1000, () -> screen.playerSpeedX == energy + 150);
        assertEquals(1, screen.nextLevelIndex);
        put(25, PLATFORM);
        await("the bonus", 1000, () -> screen.messageLine == 1 && "10".equals(screen.message));
        assertEquals(2, screen.nextLevelIndex);
        GameCanvas.Actor patroller = screen.objects[objectOf(15)];
        put(44, FLOOR);
        await("the freeze bonus", 1000, () -> screen.currentLevel > 0);
        int x = patroller.x;
        Thread.sleep(1500);
        assertEquals(x, patroller.x);
    }

    @Test
    public void theExitFadesToTheResultsThenTheNextLevelAndTheUnlockIsSaved() throws Exception {
        playLevelOne(false);
        freeze();
        put(57, FLOOR);
        tap('0');
        await("the jetpack", 1000, () -> screen.viewX == 9);
        // the fade runs its 16 steps unthrottled, so it may pass between two looks
        walkRightUntil("the exit", 3000, () -> screen.menuTop == 1);
        await("the results", 3000, () -> screen.gameState == 14);
        assertEquals(16, screen.lastKey);
        // SECRET ROOM: NOT FOUND!, FOUND BONUS 1 of 7, no enemy killed
        assertTrue(screen.bossActive);
        assertFalse(screen.levelDone);
        assertEquals(1, screen.nextLevelIndex);
        assertEquals(7, screen.bossEnergy);
        assertEquals(0, screen.endingType);
        assertTrue(screen.levelStartTime < 60);
        assertEquals(1, screen.menuOffset);
        DataInputStream a = new DataInputStream(new ByteArrayInputStream(record("A")));
        a.skipBytes(6);
        assertEquals(1, a.readInt());
        tap('5');
        await("level 2", 5000, () -> screen.gameState == 8 && screen.menuTop == 1);
        assertEquals(24, screen.mapWidth);
        // the next level starts off the jetpack
        Thread.sleep(200);
        assertFalse(screen.paused);
        assertTrue(screen.viewX != 9);
    }

    @Test
    public void afterTheLastLevelTheEndingTextThePictureAndTheResults() throws Exception {
        toMenu(true);
        rewrite("A", false, 0, true, 8);
        toMenu(false);
        tap('5');
        await("the level selection at LEVEL 9", 3000, () -> screen.gameState == 16 && screen.previousState == 0);
        tap('5');
        for (int level = 8; level <= 9; level++) {
            int index = level;
            await("level " + (level + 1), 5000, () -> screen.gameState == 8 && screen.menuTop == index);
            freeze();
            put(19, FLOOR);
            walkRightUntil("its exit", 3000, () -> screen.menuTop == index + 1);
            if (level == 8) {
                await("the results", 3000, () -> screen.gameState == 14);
                tap('5');
            }
        }
        await("the ending text", 3000, () -> screen.gameState == 21);
        assertTrue(GameCanvas.texts[37].startsWith((String) screen.textLines.elementAt(0)));
        tap('5');
        await("the final picture", 1000, () -> screen.gameState == 13);
        // f.png, drawn whole in the middle of the 128x128 area
        assertEquals(0x400040, ((int[]) onGame(() -> shot(screen)))[64 * screen.getWidth() + 64]);
        tap('5');
        await("the results", 1000, () -> screen.gameState == 14);
        tap('5');
        // the score does not enter the table: back to the main menu
        await("the main menu", 3000, () -> screen.gameState == 3 && screen.currentMenu == screen.mainMenuItems);
        assertEquals(9, screen.menuTop);
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void solidCellsStopMovesAndJumps() throws Exception {
        playLevelOne(false);
        freeze();
        // passability bits: 1 down, 2 up, 4 left, 8 right, 16 shots, 32 ladder
        assertTrue((Boolean) call("checkSolid", 5 * 12, 10 * 12, 31, false));
        assertFalse((Boolean) call("checkSolid", 5 * 12, 11 * 12, 1, false));
        assertTrue((Boolean) call("checkSolid", 21 * 12, 7 * 12, 62, false));
        assertFalse((Boolean) call("checkSolid", -1, 10 * 12, 0, false));
        assertFalse((Boolean) call("checkSolid", 62 * 12, 10 * 12, 0, false));
        // the platform above stops a jump under it
        put(23, FLOOR);
        tap('2');
        int top = FLOOR;
        for (long end = System.currentTimeMillis() + 3000; screen.viewX >= 5 || screen.cameraY != FLOOR;) {
            top = Math.min(top, screen.cameraY);
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertTrue(top >= 7 * 12 + 12 + 12);
        // the door without its key, HINTS off: no message, no way through
        put(25, FLOOR);
        hold('6', 600);
        assertEquals(8, screen.gameState);
        assertEquals(26, screen.cameraX / 12);
    }

    @Test
    public void gravityPullsFasterEachStepAndLandsOnTheFloorRow() throws Exception {
        playLevelOne(false);
        freeze();
        put(14, FLOOR - 60);
        await("falling", 1000, () -> screen.viewX == 6);
        // each step falls 1 px more than the last, from 3 px
        await("speeding up", 1000, () -> screen.currentChar >= 3 && screen.cameraY < FLOOR);
        await("the landing", 2000, () -> screen.cameraY == FLOOR && screen.viewX == 0);
    }

    @Test
    public void conveyorsPushTheStandingPlayerToTheirEnd() throws Exception {
        playLevelOne(false);
        freeze();
        put(29, FLOOR);
        await("pushed right onto the plain floor", 2000, () -> screen.cameraX / 12 == 31);
        int x = screen.cameraX;
        Thread.sleep(300);
        assertEquals(x, screen.cameraX);
        put(33, FLOOR);
        await("pushed left onto the plain floor", 2000, () -> screen.cameraX / 12 == 31);
        // walking against a conveyor gains 1 px a step instead of 4
        put(31, FLOOR);
        hold('6', 400);
        assertTrue(screen.cameraX < 34 * 12);
    }

    @Test
    public void eightOnATeleporterMovesToItsPartner() throws Exception {
        playLevelOne(false);
        freeze();
        put(44, FLOOR);
        tap('8');
        await("the other teleporter", 1000, () -> screen.cameraX / 12 == 58);
        assertEquals(FLOOR, screen.cameraY);
        assertTrue(screen.cameraX > screen.temperature && screen.cameraX < screen.temperature + 128);
    }

    @Test
    public void shotsOpenTheSecretRoomAndThrowTheSwitchThatTurnsItsHazardsOffAndOn() throws Exception {
        playLevelOne(false);
        freeze();
        put(12, FLOOR);
        tap('4');
        tap('5');
        await("the secret room", 2000, () -> screen.levelDone);
        // the false wall lost its tile and lets the player through
        assertEquals(0, screen.overlayLayer1[3][10]);
        assertEquals(31, screen.tileLayer3[3][10]);
        // the lever's and the hazards' tiles are animated, so their overlay is cleared
        assertEquals(0, screen.overlayLayer1[36][10]);
        put(34, FLOOR);
        tap('6');
        int hazardOn = hazardPixel();
        tap('5');
        await("the switch", 2000, () -> screen.overlayLayer1[36][10] == 27);
        assertEquals(0, screen.tileLayer2[38][10]);
        assertTrue(hazardPixel() != hazardOn);
        int energy = screen.playerSpeedX;
        put(38, FLOOR);
        Thread.sleep(300);
        assertFalse(screen.firing);
        assertTrue(screen.playerSpeedX > energy - 50);
        // shot again, the switch turns them back on: drawn again, and they hurt
        put(34, FLOOR);
        tap('5');
        await("the hazards on", 2000, () -> screen.tileLayer2[38][10] == 1);
        assertEquals(hazardOn, hazardPixel());
        put(38, FLOOR);
        await("a hurt", 1000, () -> screen.firing && screen.playerSpeedX <= energy - 150);
    }

    /** The middle pixel of the hazard cell at column 38, row 10, as the screen paints it between two game steps. */
    private int hazardPixel() throws Exception {
        return (Integer) onGame(() -> shot(screen)[(10 * 12 + 6 - screen.damage) * screen.getWidth() + 38 * 12 + 6 - screen.temperature]);
    }

    @Test
    public void minesBlowUpTheEnemiesTheyMeet() throws Exception {
        playLevelOne(false);
        freeze();
        GameCanvas.Actor patroller = screen.objects[objectOf(15)];
        screen.energy = 1;
        screen.mineCount = 3;
        // the rolling mine leaves 10 px ahead of the player and rolls 10 px more into the patroller
        screen.player.setPosition(patroller.x - 44, screen.player.y);
        Thread.sleep(100);
        tap(POUND);
        await("the kill", 2000, () -> screen.endingType == 1);
        GameCanvas.Actor guard = screen.objects[objectOf(19)];
        screen.lives = 1;
        screen.mineCount = 2;
        screen.player.setPosition(guard.x - 44, screen.player.y);
        Thread.sleep(100);
        tap(POUND);
        await("the remote mine at the guard", 1000, () -> screen.jetpackFlame != null && screen.jetpackFlame.collidesWith(guard));
        tap(POUND);
        await("the second kill", 1000, () -> screen.endingType == 2);
        assertEquals(5, screen.messageLine);
    }
}
