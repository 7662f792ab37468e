/*
 * Plays level 1, and levels 16 and 17, through held keys, then checks the movement and cell rules
 * by calling GameScreen's own methods on its event thread. GameScreen polls the keys it moves by,
 * so moves are held with press and release until a condition holds, rather than tapped. place sets
 * the player sprite down between two game steps. freezeEnemies, countVibrations and direct writes
 * to private fields isolate one effect at a time. The tests read positions in map pixels: on level
 * 1 the player stands at y 119 on the floor and at y 47 on the platform.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.game.Sprite;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The play jobs of the MIDP 2.0 edition, played through AppMidlet as a player would, then the rules they rest on.
 * GameScreen polls moving through getKeyStates: on the stand-in of its phone the digits 2, 4, 6, 8 give the
 * game actions.
 */
public class Midp2PlayTest extends Midp2Harness {
    /**
     * The digits give the game actions while held, which is why most moves below go through
     * holdUntil.
     */
    private static final int UP = '2';
    private static final int DOWN = '8';
    private static final int LEFT = '4';
    private static final int RIGHT = '6';
    /** Level 1's objects by index: the player, the pickups (energy, freeze, throw mine, lay mine), the enemies. */
    private static final int KIND13 = 9;
    /**
     * KIND19 is index 11 of objectSprites, the enemy whose patrol and freeze the tests watch.
     */
    private static final int KIND19 = 11;

    /**
     * An entry turns null once its object is destroyed, as the kill test asserts.
     */
    private Sprite object(int index) throws Exception {
        return ((Sprite[]) get("objectSprites"))[index];
    }

    /** The sprites in play of an array field. */
    private long count(String name) throws Exception {
        // The array fields keep their length and mark free slots with null, so the non-null slots
        // are the sprites in play.
        return Arrays.stream((Object[]) get(name)).filter(Objects::nonNull).count();
    }

    /** Holds the key until the condition holds. */
    private void holdUntil(int key, String what, Callable<Boolean> condition) throws Exception {
        press(key);
        // Releasing the key in finally keeps a timeout from leaving it held for later steps.
        try {
            await(what, 10000, condition);
        } finally {
            release(key);
        }
    }

    /** Freezes the enemies, as the freeze bonus does, and waits until their shots are gone. */
    private void freezeEnemies() throws Exception {
        Field freezeTicks = GameScreen.class.getDeclaredField("freezeTicks");
        freezeTicks.setAccessible(true);
        // 100000 ticks outlasts any test. The field is written from the test thread, between game
        // steps.
        freezeTicks.set(screen, 100000);
        // Waiting until the enemy shots are gone keeps a shot from hitting while the test measures
        // energy.
        await("no enemy shots", 3000, () -> count("enemyShotSprites") == 0);
    }

    private void awaitStanding(int y) throws Exception {
        // playerState 0 is standing, and y tells which surface the player stands on.
        await("the player standing at y " + y, 3000, () -> num("playerState") == 0 && player().getY() == y);
    }

    /** The width of the HUD energy bar as painted: the grey frame shows through where the bar is full. */
    private int energyBar() throws Exception {
        int[] pixels = (int[]) onGame(() -> shot(screen));
        int bar = 0;
        // Row 7, columns 19 to 40: the 22 pixels of the bar, so a full bar gives 22.
        for (int x = 19; x < 41; x++) {
            bar += pixels[7 * screen.getWidth() + x] == 0x5A5A5A ? 1 : 0;
        }
        return bar;
    }

    /** Counts Display.vibrate calls, which MicroEmulator hands to its device. */
    private static int[] countVibrations() throws Exception {
        Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        Device device = (Device) f.get(null);
        int[] count = new int[1];
        // Swaps MicroEmulator's static device for a proxy that counts vibrate calls and passes
        // every call on to the real device. The returned array lets the test read the count later.
        f.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (p, m, a) -> {
            count[0] += m.getName().equals("vibrate") ? 1 : 0;
            return m.invoke(device, a);
        }));
        return count;
    }

    @Test
    public void movingWalksRunsJumpsCrouchesAndCrawlsWithTheCameraFollowing() throws Exception {
        playLevelOne();
        int view = num("viewX");
        // The player starts at x 112 and walks in steps of 4 px, hence the modulo check.
        holdUntil(LEFT, "a walk left", () -> player().getX() <= 100);
        // playerFacing 1 is left, and 2 is right.
        assertEquals(1, num("playerFacing"));
        assertEquals(0, (112 - player().getX()) % 4);
        await("the camera to follow", 2000, () -> num("viewX") < view);
        awaitStanding(119);
        // a second press within 350 ms of the last walking step runs, 6 px a step
        Thread.sleep(400);
        tap(RIGHT);
        holdUntil(RIGHT, "a run", () -> num("playerState") == 2);
        assertEquals(2, num("playerFacing"));
        awaitStanding(119);
        int x = player().getX();
        // A jump with only 2 held lands back at the same x.
        holdUntil(UP, "a jump", () -> player().getY() < 100);
        awaitStanding(119);
        assertEquals(x, player().getX());
        // 1 and 3 held jump up and to the left or right
        holdUntil('1', "a jump to the left", () -> num("playerState") == 5 && player().getX() < x);
        assertEquals(1, num("playerFacing"));
        awaitStanding(119);
        int left = player().getX();
        holdUntil('3', "a jump to the right", () -> num("playerState") == 5 && player().getX() > left);
        assertEquals(2, num("playerFacing"));
        awaitStanding(119);
        // 8 held crouches (state 3). Right with 8 still held crawls (state 4), releasing 8 returns
        // to the crouch, and 2 stands up.
        press(DOWN);
        await("a crouch", 2000, () -> num("playerState") == 3);
        int crouched = player().getX();
        holdUntil(RIGHT, "a crawl", () -> num("playerState") == 4 && player().getX() > crouched);
        release(DOWN);
        await("the crouch again", 2000, () -> num("playerState") == 3);
        tap(UP);
        await("the player up again", 2000, () -> num("playerState") != 3);
        awaitStanding(119);
    }

    @Test
    public void fireShootsTheEnemyDownForAKillAndScorePopUps() throws Exception {
        playLevelOne();
        place(196, 47); // on the platform, facing the walking shooter, which takes two hits
        tap('5');
        // One hit scores 20 (scoreTens 2, pop-up "20") but does not kill.
        await("the first hit", 5000, () -> num("scoreTens") == 2);
        assertEquals("20", get("popupText"));
        assertEquals(0, num("enemiesDestroyed"));
        tap('5');
        // The second hit kills for another 20, so scoreTens is 4 and scoreText pads the 40 points
        // to five digits.
        await("the kill", 5000, () -> num("enemiesDestroyed") == 1);
        assertNull(object(KIND13));
        assertEquals(4, num("scoreTens"));
        assertEquals("00040", get("scoreText"));
    }

    @Test
    public void zeroFliesTheJetpackAndOpensTheMessageUnderThePlayer() throws Exception {
        playLevelOne();
        tap('0');
        // 0 switches the jetpack on (state 9), and climbing with it spends robotEnergy.
        await("the jetpack", 2000, () -> num("playerState") == 9);
        int energy = num("robotEnergy");
        holdUntil(UP, "the jetpack to climb", () -> player().getY() < 100);
        assertTrue(num("robotEnergy") < energy);
        // 0 again switches it off, and the player falls back to the floor at y 119.
        tap('0');
        awaitStanding(119);
        place(148, 119); // the message cell: with HINTS on its page opens on the first visit
        await("the hint page", 2000, () -> num("state") == 20);
        tap('5');
        await("play", 2000, () -> num("state") == 8);
        // 0 while standing on the message cell reopens its page.
        tap('0');
        await("the hint page again", 2000, () -> num("state") == 20);
        assertTrue(((Vector) get("textLines")).elementAt(0).toString().startsWith("I see core"));
    }

    @Test
    public void poundThrowsSetsOffAndLaysMinesUntilNoneAreLeft() throws Exception {
        playLevelOne();
        place(184, 119);
        // Walking right from x 184 picks up both mine kinds, one of each.
        holdUntil(RIGHT, "the mine pickups", () -> num("mineCount") == 1);
        assertEquals(1, num("remoteMineCount"));
        assertEquals(2, num("activeMineType")); // the throwing mine came first, so it is selected
        awaitStanding(119);
        // The first # throws the selected mine, and the selection moves on to the laying mine
        // (type 3).
        tap('#');
        await("the thrown mine", 2000, () -> get("remoteMineSprite") != null);
        assertEquals(0, num("remoteMineCount"));
        assertEquals(3, num("activeMineType")); // then the laying mine
        // # with a thrown mine out sets it off, which clears remoteMineSprite.
        tap('#');
        await("the thrown mine to go off", 2000, () -> get("remoteMineSprite") == null);
        // The third # lays the last mine, and with none left activeMineType is -1.
        tap('#');
        await("the laid mine", 2000, () -> num("mineCount") == 0);
        assertEquals(-1, num("activeMineType"));
        // # with no mines left does nothing
        tap('#');
        // The laid mine stays in mineSprites.
        assertEquals(1, count("mineSprites"));
        assertNull(get("remoteMineSprite"));
        assertEquals(8, num("state"));
    }

    @Test
    public void aLockedDoorAsksForItsKeyAndOpensOnceTheKeyIsOnTheHud() throws Exception {
        playLevelOne();
        place(264, 119); // between the green key and its door
        // Walking right into the door stops the player before x 280 and shows the key message
        // (state 9), with neededKeyColor 0 for green.
        holdUntil(RIGHT, "YOU NEED GREEN KEY", () -> num("state") == 9);
        assertEquals(0, num("neededKeyColor"));
        assertTrue(player().getX() < 280);
        tap('5');
        await("play", 2000, () -> num("state") == 8);
        Sprite[] hud = (Sprite[]) get("hudSprites");
        // Walking back left picks up the green key, which shows in HUD slot 0 with frame 0 at x
        // 108.
        holdUntil(LEFT, "the green key", () -> hud[0] != null);
        assertEquals(0, hud[0].getFrame());
        assertEquals(108, hud[0].getX());
        holdUntil(RIGHT, "through the green door", () -> player().getX() > 290);
        assertEquals(8, num("state"));
    }

    @Test
    public void enemiesPatrolAndShootAndTheirTouchTakesEnergyAndVibrates() throws Exception {
        playLevelOne();
        // The counter goes in before the touch, so only this test's vibrations count.
        int[] vibrations = countVibrations();
        int x = object(KIND19).getX();
        await("an enemy on patrol", 5000, () -> object(KIND19).getX() != x);
        await("an enemy shot", 10000, () -> count("enemyShotSprites") > 0);
        // 22 grey pixels are the full bar of 1000.
        assertEquals(22, energyBar());
        // Standing at the shooter's x on the platform is the touch.
        place(object(KIND13).getX(), 47);
        // The touch takes at least 250, so 1000 falls to 750 or below, and the bar to 16 pixels or
        // fewer.
        await("the touch", 2000, () -> num("robotEnergy") <= 750);
        assertTrue((Boolean) get("invulnerable")); // a second without hits, the player blinking
        // The vibration count is 1, as the vibrations were left on after this test's fresh start.
        assertEquals(1, vibrations[0]);
        assertTrue(energyBar() <= 16);
    }

    @Test
    public void theExitFadesToTheResultsSavesTheUnlockAndStartsTheNextLevel() throws Exception {
        playLevelOne();
        place(590, 119);
        // The fade (state 12) can end between polls, so the results (14) are accepted too.
        holdUntil(RIGHT, "the exit", () -> num("state") == 12 || num("state") == 14);
        await("the results", 5000, () -> num("state") == 14);
        assertEquals(16, num("transitionStep")); // the fade's 16 steps
        // currentLevel has already moved on to the next level's index, 1.
        assertEquals(1, num("currentLevel"));
        assertEquals(6, num("bonusTotal"));
        assertEquals(3, num("enemyTotal"));
        // At the results startTime holds seconds rather than milliseconds.
        assertTrue(num("startTime") < 60); // the time played, now in seconds
        DataInputStream a = new DataInputStream(new ByteArrayInputStream(record("A")));
        // "A" holds a boolean, two ints and a boolean (1 + 4 + 4 + 1 = 10 bytes), then the
        // unlocked level, here 1.
        a.skipBytes(10);
        assertEquals(1, a.readInt());
        tap('5');
        await("level 2", 5000, () -> num("state") == 8);
        // Level 2 starts the player at (16, 83).
        assertEquals(16, player().getX());
        assertEquals(83, player().getY());
    }

    @Test
    public void afterTheLastLevelComeTheEndingTextTheFinalPictureAndTheResults() throws Exception {
        toMenu(true, SOFT);
        // the game unlocks at most level 16; it is written into "A" in the game's layout
        rewrite("A", true, 0, 0, true, 15);
        // This start keeps the rewritten "A", so level 16 (index 15) comes up unlocked.
        toMenu(false, SOFT);
        tap('5');
        await("the level selection at level 16", 3000, () -> num("state") == 16 && num("currentLevel") == 15);
        tap('5');
        await("level 16", 5000, () -> num("state") == 8);
        holdUntil(RIGHT, "the exit of level 16", () -> num("state") == 12 || num("state") == 14);
        await("the results", 5000, () -> num("state") == 14);
        tap('5');
        await("level 17", 5000, () -> num("state") == 8);
        // The exit of level 17 leads to the ending text (21) rather than the results.
        holdUntil(RIGHT, "the exit of level 17", () -> num("state") == 12 || num("state") == 21);
        await("the ending text", 5000, () -> num("state") == 21);
        assertTrue(((Vector) get("textLines")).elementAt(0).toString().startsWith("Viva"));
        tap('5');
        await("the final picture", 2000, () -> num("state") == 13);
        assertNotNull(get("logoImage"));
        tap('5');
        await("the results", 2000, () -> num("state") == 14);
        tap('5');
        // The score may or may not make the table, so either the name entry or the menu is
        // accepted.
        await("the name entry or the menu", 2000, () -> num("state") == 19 || num("state") == 3);
        assertEquals(16, num("currentLevel"));
    }

    // ----- the rules the jobs rest on

    @Test
    public void solidCellsStopThePlayerWhileAirAndLadderTopsLetItThrough() throws Exception {
        playLevelOne();
        holdUntil(LEFT, "the wall", () -> player().getX() <= 84);
        // After 200 ms more of holding left, x is still 84: the wall holds.
        Thread.sleep(200);
        assertEquals(84, player().getX()); // the closed secret wall in column 7
        // checkCellFlag takes a map point and a mask of flag bits, and is called on the event
        // thread through call.
        assertFalse((Boolean) call("checkCellFlag", 90, 130, 4));
        assertTrue((Boolean) call("checkCellFlag", 102, 130, 4 | 8 | 1 | 2));
        // the ladder top is stood on: it lets the player up and sideways, not down
        assertTrue((Boolean) call("checkCellFlag", 186, 78, 2 | 4 | 8 | 32));
        assertFalse((Boolean) call("checkCellFlag", 186, 78, 1));
    }

    @Test
    public void fallingSpeedsUpAndLandsOnTheTopOfTheCellBelow() throws Exception {
        playLevelOne();
        place(572, 47); // the platform's right end
        // Walking right off the platform's end starts the fall (state 6).
        holdUntil(RIGHT, "the fall", () -> num("playerState") == 6);
        int y = player().getY();
        // fallSpeed is a char, and a value above 2 shows the fall speeding up.
        await("a faster fall", 2000, () -> num("playerState") == 6 && (Character) get("fallSpeed") > 2);
        assertTrue(player().getY() > y + 3);
        await("the landing", 2000, () -> num("playerState") == 7 || num("playerState") == 0);
        // The landing sets the player on the top of the floor cell, at y 119.
        assertEquals(119, player().getY());
        awaitStanding(119);
    }

    @Test
    public void conveyorsPushThePlayerTheirWay() throws Exception {
        playLevelOne();
        place(352, 119); // column 30 pushes right
        // 361 = 352 + 9: the belt has moved the player at least 9 px right.
        await("the push right", 2000, () -> player().getX() >= 361);
        place(436, 119); // column 37 pushes left
        await("the push left", 2000, () -> player().getX() <= 427);
        // the pushes meet between columns 33 and 34, where the player stays
        await("the meeting of the pushes", 3000, () -> player().getX() <= 405);
        // After 300 ms more the player is still between x 382 and 405.
        Thread.sleep(300);
        assertTrue(player().getX() >= 382 && player().getX() <= 405);
    }

    @Test
    public void laddersClimbUpToTheTopAndDownToTheFoot() throws Exception {
        playLevelOne();
        place(172, 119); // the ladder's foot, column 15
        // viewY 7 is the view at the bottom of the map, and climbing to the top (y 35, state 8)
        // takes it to 0.
        assertEquals(7, num("viewY")); // the view at the bottom of the map
        holdUntil(UP, "the top of the ladder", () -> player().getY() == 35);
        assertEquals(8, num("playerState"));
        await("the camera to follow up", 1000, () -> num("viewY") == 0);
        // Right from the top steps off onto the platform at y 47.
        tap(RIGHT);
        awaitStanding(47); // stepped off onto the platform
        place(172, 47);
        holdUntil(DOWN, "the foot of the ladder", () -> player().getY() == 119);
        tap(RIGHT);
        awaitStanding(119);
    }

    @Test
    public void hazardCellsHurtOnceASecondAndTheShotSwitchTurnsThemOff() throws Exception {
        playLevelOne();
        // With the enemies frozen, only the hazard takes energy.
        freezeEnemies();
        place(124, 47); // a switched hazard, on
        // One hazard hit takes 150: 1000 → 850.
        await("the hazard", 2000, () -> num("robotEnergy") == 850);
        assertTrue((Boolean) get("invulnerable"));
        // 300 ms later energy is still 850, because of the invulnerable second; the next hit
        // brings it to 700.
        Thread.sleep(300);
        assertEquals(850, num("robotEnergy"));
        await("the second hit", 3000, () -> num("robotEnergy") == 700);
        // shot from the ladder top facing left, the switch turns both hazards off
        place(172, 47);
        // The tap of left turns the player to face the switch before 5 fires.
        tap(LEFT);
        tap('5');
        // Both hazard cells' ids in cellIds drop to 0 once the switch is shot.
        await("the hazards off", 3000, () -> ((byte[][]) get("cellIds"))[11][5] == 0 && ((byte[][]) get("cellIds"))[12][5] == 0);
        // 4 × 12 − 8 = 40 is the x of the damage cell.
        place(4 * 12 - 8, 47); // a damage cell: 250
        int energy = num("robotEnergy");
        await("the damage cell", 2000, () -> num("robotEnergy") <= energy - 250);
    }

    @Test
    public void pickupsAndBonusesCountAndTheFreezeStopsTheEnemies() throws Exception {
        playLevelOne();
        place(184, 119);
        holdUntil(RIGHT, "the four pickups", () -> num("bonusesTaken") == 4);
        // The pickups give +150, capped at 1000, hence a range rather than one value.
        assertTrue(num("robotEnergy") >= 990 && num("robotEnergy") <= 1000); // +150, up to 1000
        assertTrue(num("freezeTicks") > 250);
        int x = object(KIND19).getX();
        Thread.sleep(500);
        // While freezeTicks runs, the enemy at index 11 keeps its x for 500 ms.
        assertEquals(x, object(KIND19).getX());
        place(490, 119);
        holdUntil(RIGHT, "the bonus item", () -> num("bonusesTaken") == 5);
        // The bonus item is worth 10 points: scoreTens 1 and pop-up "10".
        assertEquals(1, num("scoreTens"));
        assertEquals("10", get("popupText"));
    }

    @Test
    public void shotsOpenTheSecretWallButAreNotFiredFromNoShootingCells() throws Exception {
        playLevelOne();
        // The player faces left and shoots the closed secret wall, which opens the secret room.
        tap(LEFT);
        tap('5');
        await("the secret room", 3000, () -> (Boolean) get("secretRoomFound"));
        holdUntil(LEFT, "the bonus in the secret room", () -> num("bonusesTaken") == 1);
        place(550, 119); // a no-shooting cell
        int energy = num("robotEnergy");
        // From a no-shooting cell, 5 makes no shot, and robotEnergy stays the same.
        tap('5');
        Thread.sleep(200);
        assertEquals(0, count("shotSprites"));
        assertEquals(energy, num("robotEnergy"));
    }

    @Test
    public void aHitFlashesTheEnergyBarWhiteAndVibratesOnlyWithVibrationsOn() throws Exception {
        playLevelOne();
        freezeEnemies();
        int[] vibrations = countVibrations();
        Field vibrate = GameScreen.class.getDeclaredField("vibrateEnabled");
        vibrate.setAccessible(true);
        // vibrateEnabled is static, so the finally sets it back for later tests.
        vibrate.set(null, false);
        Object[] hit;
        try {
            // Placing, the hit and the paint run in one job on the event thread, so no game step
            // falls between them.
            hit = (Object[]) onGame(() -> {
                Sprite enemy = object(KIND13);
                enemy.setVisible(true); // as shots do off the screen
                player().setPosition(enemy.getX(), enemy.getY());
                method("updatePlayerCenter", 0).invoke(screen);
                // onHitBy returns true when the sprite touches the player.
                Object touched = method("onHitBy", 1).invoke(screen, enemy);
                method("paintFrame", 0).invoke(screen);
                return new Object[] {touched, get("robotEnergy"), shot(screen)};
            });
        } finally {
            vibrate.set(null, true);
        }
        assertTrue((Boolean) hit[0]);
        assertEquals(0, vibrations[0]);
        // robotEnergy is a short, so the expected 750 is cast to short.
        assertEquals((short) 750, hit[1]);
        int[] pixels = (int[]) hit[2];
        int white = 0;
        // Right after a hit the bar is painted white: 16 of its 22 pixels at 750 of 1000.
        for (int x = 19; x < 41; x++) {
            white += pixels[7 * screen.getWidth() + x] == 0xFFFFFF ? 1 : 0;
        }
        assertEquals(16, white); // 750 of 1000 energy
    }
}
