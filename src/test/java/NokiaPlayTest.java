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
 * (/3: floor row 11, so a player on the floor has playerFeetY 131; columns are 12 px), then the rules they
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
        screen.hintsEnabled = hints;
        tap('5');
        if (hints) {
            await("the story page", 5000, () -> screen.gameState == 20);
            tap('5');
        }
        await("play", 5000, () -> screen.gameState == 8);
    }

    private void toMenu(boolean fresh) throws Exception {
        GameCanvas.vibrateEnabled = true;
        screen = (GameCanvas) start("X", fresh);
        await("the main menu", 10000, () -> screen.gameState == 3);
    }

    /** Sets the player down with its reference point (14 px in, at the feet) in column c. */
    private void put(int column, int feetY) {
        screen.player.setPosition(column * 12 + 6 - 14, feetY - 24);
    }

    /** Enemies frozen as by the freeze bonus, so that they neither walk nor shoot. */
    private void freeze() {
        screen.freezeTicks = 30000;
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
        int x0 = screen.playerCenterX;
        hold('6', 200);
        await("standing", 1000, () -> screen.playerState == 0);
        int x = screen.playerCenterX;
        assertTrue(x > x0 && (x - x0) % 4 == 0);
        // 6 again within 350 ms of the last step runs, 6 px a step
        tap('6');
        press('6');
        await("running", 1000, () -> screen.playerState == 2);
        int runFrom = screen.playerCenterX;
        await("a run step", 1000, () -> screen.playerCenterX > runFrom);
        release('6');
        assertEquals(0, (screen.playerCenterX - runFrom) % 6);
        tap('2');
        await("the jump", 1000, () -> screen.playerState == 5);
        await("its peak", 1000, () -> screen.playerFeetY < FLOOR - 30);
        await("the landing", 2000, () -> screen.playerState == 0 && screen.playerFeetY == FLOOR);
        // 1 jumps up and to the left, turning the player
        int before = screen.playerCenterX;
        press('1');
        await("the diagonal jump", 1000, () -> screen.playerState == 5 && screen.playerFeetY < FLOOR - 20);
        await("its end", 2000, () -> screen.playerState != 5);
        release('1');
        await("the landing", 2000, () -> screen.playerState == 0 && screen.playerFeetY == FLOOR);
        assertEquals(1, screen.playerFacing);
        assertTrue(screen.playerCenterX < before - 40);
        // 8 crouches, 8 with 4 crawls 2 px a step, and the crouch stays after the keys
        press('8');
        await("crouching", 1000, () -> screen.playerState == 3);
        int crawlFrom = screen.playerCenterX;
        press('4');
        await("crawling", 1000, () -> screen.playerState == 4 && screen.playerCenterX <= crawlFrom - 6);
        release('4');
        release('8');
        assertEquals(0, (crawlFrom - screen.playerCenterX) % 2);
        await("crouching", 1000, () -> screen.playerState == 3);
        press('2');
        await("standing up", 1000, () -> screen.playerState != 3);
        release('2');
        await("on the floor", 2000, () -> screen.playerState == 0 && screen.playerFeetY == FLOOR);
    }

    @Test
    public void laddersAreClimbedBothWaysThenAFallLandsAndTheCameraFollows() throws Exception {
        playLevelOne(false);
        freeze();
        put(21, FLOOR);
        int floorScroll = screen.viewY;
        press('2');
        await("climbing", 1000, () -> screen.playerState == 8);
        // the climb ends with the feet on the platform at the ladder's top
        await("the ladder's top", 3000, () -> screen.playerFeetY == PLATFORM);
        Thread.sleep(200);
        release('2');
        assertEquals(PLATFORM, screen.playerFeetY);
        assertTrue(screen.viewY < floorScroll);
        press('8');
        await("the ladder's foot", 3000, () -> screen.playerFeetY == FLOOR);
        release('8');
        press('2');
        await("the ladder's top", 3000, () -> screen.playerFeetY == PLATFORM);
        release('2');
        int scroll = screen.viewX;
        // off the ladder along the platform, then down the hole at its end
        press('6');
        await("walking off the ladder", 1000, () -> screen.playerState == 1 && screen.playerFeetY == PLATFORM);
        await("falling", 3000, () -> screen.playerState == 6);
        release('6');
        await("the landing", 2000, () -> screen.playerFeetY == FLOOR && screen.playerState == 0);
        assertTrue(screen.playerCenterX / 12 >= 26);
        assertTrue(screen.viewX > scroll);
        assertTrue(screen.playerCenterX - screen.viewX >= 36 && screen.playerCenterX - screen.viewX <= 128 - 36);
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
        for (int i = 0; i < 40 && screen.enemiesDestroyed == 0; i++) {
            await("the shot's end", 3000, () -> shots() == 0);
            tap('5');
        }
        await("the kill", 3000, () -> screen.enemiesDestroyed == 1);
        assertNull(screen.objects[objectOf(15)]);
        assertEquals(2, screen.scoreTens);
        assertEquals("20", screen.popupText);
        assertEquals("00020", screen.scoreText);
        for (int i = 0; i < 40 && screen.enemiesDestroyed == 1; i++) {
            await("the shot's end", 3000, () -> shots() == 0);
            tap('5');
        }
        await("the second kill", 3000, () -> screen.enemiesDestroyed == 2);
        assertEquals("00050", screen.scoreText);
    }

    @Test
    public void zeroSwitchesTheJetpackAndOpensAMessageCell() throws Exception {
        playLevelOne(true);
        freeze();
        tap('0');
        await("the jetpack", 1000, () -> screen.playerState == 9 && screen.jetpackOn);
        int energy = screen.playerEnergy;
        press('2');
        await("rising", 2000, () -> screen.playerFeetY < FLOOR - 36);
        release('2');
        assertTrue(screen.playerEnergy < energy);
        tap('0');
        await("the landing", 3000, () -> !screen.jetpackOn && screen.playerState == 0 && screen.playerFeetY == FLOOR);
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
        assertFalse(screen.jetpackOn);
    }

    @Test
    public void poundThrowsTheSelectedMineAndSetsTheRemoteOneOff() throws Exception {
        playLevelOne(false);
        freeze();
        // the remote mine lies first on the way, so it is the one selected
        walkRightUntil("both mines", 2000, () -> screen.remoteMineCount == 1 && screen.mineCount == 1);
        assertEquals(2, screen.activeMineType);
        tap(POUND);
        assertNotNull(screen.remoteMineSprite);
        assertEquals(0, screen.remoteMineCount);
        assertEquals(3, screen.activeMineType);
        tap(POUND);
        assertNull(screen.remoteMineSprite);
        tap(POUND);
        assertEquals(0, screen.mineCount);
        assertEquals(-1, screen.activeMineType);
        assertEquals(1, mines());
        // # with no mines left does nothing
        tap(POUND);
        assertNull(screen.remoteMineSprite);
        assertEquals(1, mines());
    }

    @Test
    public void aLockedDoorWantsItsKeyThenOpensForIt() throws Exception {
        playLevelOne(true);
        freeze();
        put(24, FLOOR);
        walkRightUntil("YOU NEED RED KEY", 3000, () -> screen.gameState == 9);
        assertEquals(1, screen.neededKeyColor);
        tap('5');
        await("play", 1000, () -> screen.gameState == 8);
        assertTrue(screen.playerCenterX < 27 * 12);
        // the red key on the platform goes to the HUD
        put(21, PLATFORM);
        await("the key", 1000, () -> screen.keyIcons[0] != null);
        assertEquals(1, screen.keyIcons[0].frame);
        assertEquals(108, screen.keyIcons[0].x);
        walkRightUntil("the other side of the door", 5000, () -> screen.playerCenterX > 28 * 12);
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
        await("a hit", 15000, () -> screen.playerEnergy <= 1000 - 100);
        assertFalse(screen.invulnerable);
        // contact takes 250 and blinks the player for a second
        int energy = screen.playerEnergy;
        screen.player.setPosition(patroller.x, screen.player.y);
        await("the contact", 1000, () -> screen.invulnerable);
        put(36, FLOOR);
        assertTrue(screen.playerEnergy <= energy - 250);
        await("the blink", 1000, () -> !screen.player.visible);
        await("the blink's end", 2000, () -> !screen.invulnerable && screen.player.visible);
    }

    @Test
    public void hazardsHurtBonusesScoreAndTheFreezeBonusStopsTheEnemies() throws Exception {
        playLevelOne(false);
        // the hazard cell under the feet takes 250
        put(10, FLOOR);
        await("the hazard", 1000, () -> screen.invulnerable && screen.playerEnergy <= 750);
        // the energy pickup on the platform gives 150, the bonus beside it scores 1 (shown as 10)
        int energy = screen.playerEnergy;
        put(23, PLATFORM);
        await("the energy", 1000, () -> screen.playerEnergy == energy + 150);
        assertEquals(1, screen.bonusesTaken);
        put(25, PLATFORM);
        await("the bonus", 1000, () -> screen.scoreTens == 1 && "10".equals(screen.popupText));
        assertEquals(2, screen.bonusesTaken);
        GameCanvas.Actor patroller = screen.objects[objectOf(15)];
        put(44, FLOOR);
        await("the freeze bonus", 1000, () -> screen.freezeTicks > 0);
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
        await("the jetpack", 1000, () -> screen.playerState == 9);
        // the fade runs its 16 steps unthrottled, so it may pass between two looks
        walkRightUntil("the exit", 3000, () -> screen.currentLevel == 1);
        await("the results", 3000, () -> screen.gameState == 14);
        assertEquals(16, screen.transitionStep);
        // SECRET ROOM: NOT FOUND!, FOUND BONUS 1 of 7, no enemy killed
        assertTrue(screen.hasSecretRoom);
        assertFalse(screen.secretRoomFound);
        assertEquals(1, screen.bonusesTaken);
        assertEquals(7, screen.bonusTotal);
        assertEquals(0, screen.enemiesDestroyed);
        assertTrue(screen.levelStartTime < 60);
        assertEquals(1, screen.maxUnlockedLevel);
        DataInputStream a = new DataInputStream(new ByteArrayInputStream(record("A")));
        a.skipBytes(6);
        assertEquals(1, a.readInt());
        tap('5');
        await("level 2", 5000, () -> screen.gameState == 8 && screen.currentLevel == 1);
        assertEquals(24, screen.mapWidth);
        // the next level starts off the jetpack
        Thread.sleep(200);
        assertFalse(screen.jetpackOn);
        assertTrue(screen.playerState != 9);
    }

    @Test
    public void afterTheLastLevelTheEndingTextThePictureAndTheResults() throws Exception {
        toMenu(true);
        rewrite("A", false, 0, true, 8);
        toMenu(false);
        tap('5');
        await("the level selection at LEVEL 9", 3000, () -> screen.gameState == 16 && screen.frameCounter == 0);
        tap('5');
        for (int level = 8; level <= 9; level++) {
            int index = level;
            await("level " + (level + 1), 5000, () -> screen.gameState == 8 && screen.currentLevel == index);
            freeze();
            put(19, FLOOR);
            walkRightUntil("its exit", 3000, () -> screen.currentLevel == index + 1);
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
        assertEquals(9, screen.currentLevel);
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void solidCellsStopMovesAndJumps() throws Exception {
        playLevelOne(false);
        freeze();
        // passability bits: 1 down, 2 up, 4 left, 8 right, 16 shots, 32 ladder
        assertTrue((Boolean) call("checkPassable", 5 * 12, 10 * 12, 31, false));
        assertFalse((Boolean) call("checkPassable", 5 * 12, 11 * 12, 1, false));
        assertTrue((Boolean) call("checkPassable", 21 * 12, 7 * 12, 62, false));
        assertFalse((Boolean) call("checkPassable", -1, 10 * 12, 0, false));
        assertFalse((Boolean) call("checkPassable", 62 * 12, 10 * 12, 0, false));
        // the platform above stops a jump under it
        put(23, FLOOR);
        tap('2');
        int top = FLOOR;
        for (long end = System.currentTimeMillis() + 3000; screen.playerState >= 5 || screen.playerFeetY != FLOOR;) {
            top = Math.min(top, screen.playerFeetY);
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertTrue(top >= 7 * 12 + 12 + 12);
        // the door without its key, HINTS off: no message, no way through
        put(25, FLOOR);
        hold('6', 600);
        assertEquals(8, screen.gameState);
        assertEquals(26, screen.playerCenterX / 12);
    }

    @Test
    public void gravityPullsFasterEachStepAndLandsOnTheFloorRow() throws Exception {
        playLevelOne(false);
        freeze();
        put(14, FLOOR - 60);
        await("falling", 1000, () -> screen.playerState == 6);
        // each step falls 1 px more than the last, from 3 px
        await("speeding up", 1000, () -> screen.fallSpeed >= 3 && screen.playerFeetY < FLOOR);
        await("the landing", 2000, () -> screen.playerFeetY == FLOOR && screen.playerState == 0);
    }

    @Test
    public void conveyorsPushTheStandingPlayerToTheirEnd() throws Exception {
        playLevelOne(false);
        freeze();
        put(29, FLOOR);
        await("pushed right onto the plain floor", 2000, () -> screen.playerCenterX / 12 == 31);
        int x = screen.playerCenterX;
        Thread.sleep(300);
        assertEquals(x, screen.playerCenterX);
        put(33, FLOOR);
        await("pushed left onto the plain floor", 2000, () -> screen.playerCenterX / 12 == 31);
        // walking against a conveyor gains 1 px a step instead of 4
        put(31, FLOOR);
        hold('6', 400);
        assertTrue(screen.playerCenterX < 34 * 12);
    }

    @Test
    public void eightOnATeleporterMovesToItsPartner() throws Exception {
        playLevelOne(false);
        freeze();
        put(44, FLOOR);
        tap('8');
        await("the other teleporter", 1000, () -> screen.playerCenterX / 12 == 58);
        assertEquals(FLOOR, screen.playerFeetY);
        assertTrue(screen.playerCenterX > screen.viewX && screen.playerCenterX < screen.viewX + 128);
    }

    @Test
    public void shotsOpenTheSecretRoomAndThrowTheSwitchThatTurnsItsHazardsOffAndOn() throws Exception {
        playLevelOne(false);
        freeze();
        put(12, FLOOR);
        tap('4');
        tap('5');
        await("the secret room", 2000, () -> screen.secretRoomFound);
        // the false wall lost its tile and lets the player through
        assertEquals(0, screen.frontTiles[3][10]);
        assertEquals(31, screen.cellPassBits[3][10]);
        // the lever's and the hazards' tiles are animated, so their overlay is cleared
        assertEquals(0, screen.frontTiles[36][10]);
        put(34, FLOOR);
        tap('6');
        int hazardOn = hazardPixel();
        tap('5');
        await("the switch", 2000, () -> screen.frontTiles[36][10] == 27);
        assertEquals(0, screen.cellParams[38][10]);
        assertTrue(hazardPixel() != hazardOn);
        int energy = screen.playerEnergy;
        put(38, FLOOR);
        Thread.sleep(300);
        assertFalse(screen.invulnerable);
        assertTrue(screen.playerEnergy > energy - 50);
        // shot again, the switch turns them back on: drawn again, and they hurt
        put(34, FLOOR);
        tap('5');
        await("the hazards on", 2000, () -> screen.cellParams[38][10] == 1);
        assertEquals(hazardOn, hazardPixel());
        put(38, FLOOR);
        await("a hurt", 1000, () -> screen.invulnerable && screen.playerEnergy <= energy - 150);
    }

    /** The middle pixel of the hazard cell at column 38, row 10, as the screen paints it between two game steps. */
    private int hazardPixel() throws Exception {
        return (Integer) onGame(() -> shot(screen)[(10 * 12 + 6 - screen.viewY) * screen.getWidth() + 38 * 12 + 6 - screen.viewX]);
    }

    @Test
    public void minesBlowUpTheEnemiesTheyMeet() throws Exception {
        playLevelOne(false);
        freeze();
        GameCanvas.Actor patroller = screen.objects[objectOf(15)];
        screen.mineCount = 1;
        screen.activeMineType = 3;
        // the rolling mine leaves 10 px ahead of the player and rolls 10 px more into the patroller
        screen.player.setPosition(patroller.x - 44, screen.player.y);
        Thread.sleep(100);
        tap(POUND);
        await("the kill", 2000, () -> screen.enemiesDestroyed == 1);
        GameCanvas.Actor guard = screen.objects[objectOf(19)];
        screen.remoteMineCount = 1;
        screen.activeMineType = 2;
        screen.player.setPosition(guard.x - 44, screen.player.y);
        Thread.sleep(100);
        tap(POUND);
        await("the remote mine at the guard", 1000, () -> screen.remoteMineSprite != null && screen.remoteMineSprite.collidesWith(guard));
        tap(POUND);
        await("the second kill", 1000, () -> screen.enemiesDestroyed == 2);
        assertEquals(5, screen.scoreTens);
    }
}
