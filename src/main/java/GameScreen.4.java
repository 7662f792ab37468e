import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    private int mapWidth;
    private int mapHeight;
    private LayerManager layerManager;
    /**
     * The cell grids are indexed [column][row] with 12 px cells. cellCodes holds a group code,
     * cellTypes the cell's behaviour and cellIds its on/off state.
     */
    private byte[][] cellCodes;
    private byte[][] cellTypes;
    private byte[][] cellIds;
    private TiledLayer tileLayer;
    private TiledLayer decorLayer;
    private int[][] itemTable;
    private Sprite[] objectSprites;
    private int[] itemCounts;
    private static boolean vibrateEnabled = true;
    private static int recordId2;
    private long lastFrameTime = 0;
    private int state;
    private int cameraX;
    private int difficulty = 0;
    private int cooldown;
    private boolean attacking = false;
    private short playerState;
    private short previousState;
    private short facing;
    private short pendingState;
    private Sprite player;
    private int playerX;
    private int playerY;
    private short jumpStep;
    private boolean healthBarDirty = false;
    private int deathTimer;
    private long invulnerableUntil;
    private boolean hasTarget;
    private byte[] enemyDirs = new byte[10];
    private Sprite[] enemySprites = new Sprite[10];
    private byte[] bulletDirs = new byte[10];
    private Sprite[] bulletSprites = new Sprite[10];
    private Sprite bossSprite;
    private byte bulletDir;
    /**
     * Per-tick push distances for the boss, indexed by the magnitude of bulletDir.
     */
    private int[] bulletSpeeds = {4, 4, 3, 2, 1};
    /**
     * Jump steps: the negative entries sum to -38 and the positive ones to +38. An unobstructed
     * jump of 18 ticks therefore returns to its starting height. Negative steps go through
     * stepHorizontally and positive ones through stepVertically; keep that split when editing.
     */
    private int[] jumpOffsets = {-6, -6, -5, -5, -4, -4, -3, -3, -2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
    private Sprite bombSprite = null;
    private int bombPhase;
    private char fallSpeed;
    private int x;
    private boolean fireHeld = false;
    private boolean isGameComplete = false;
    private int viewX;
    private int viewY;
    private long lastTurnTime;
    private long frameTime;
    private int tileCol;
    private int tileRow;
    private Vector effects = new Vector();
    private int popupY;
    private int popupTimer;
    private int bombCount;
    private int score;
    private int entryCount;
    private String[] entryNames;
    private int[] entryScores;
    private String playerName2;
    private String[] nameChars;
    private boolean dirty;
    private Sprite[] coinSprites;
    private int[] animTilesA;
    private int[] animTilesB;
    private int[] animFrames;

    /**
     * The countdown is active while cameraX is positive; zero or negative means it has ended.
     */
    private boolean isCountingDown() {
        if (cameraX > 0) {
            return true;
        }
        return false;
    }

    private void saveScore() {

        // The score is stored scaled by 10, so 57 points rank as 570. Calling this twice for one
        // result would scale it again.
        score *= 10;

        // The table is kept in descending order. The new score goes above the first lower entry
        // and everything below shifts down one slot, dropping the last. A score not above any
        // entry leaves the table unchanged. A tie does not displace the existing entry.
        for (int i = 0; i < entryCount; i++) {
            if (score > entryScores[i]) {
                for (int j = entryCount - 1; j > i; j--) {
                    entryScores[j] = entryScores[j - 1];
                    entryNames[j] = entryNames[j - 1];
                }
                entryScores[i] = score;
                entryNames[i] = playerName2;
                break;
            }
        }

        RecordStore store = null;
        try {
            // The store is opened with create set to false. If "H" does not exist the exception is
            // swallowed, and only the in-memory table changes.
            store = RecordStore.openRecordStore("H", false);
            ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteArrayStream);

            // Record layout: entryCount pairs of UTF name and int score, then the current player
            // name last. Whatever reads this record must use the same order.
            for (int i = 0; i < entryCount; i++) {
                dataStream.writeUTF(entryNames[i]);
                dataStream.writeInt(entryScores[i]);
            }

            dataStream.writeUTF(playerName2);

            store.setRecord(recordId2, byteArrayStream.toByteArray(), 0, byteArrayStream.toByteArray().length);
            store.closeRecordStore();

        } catch (Exception ignored) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable ignoreCloseError) {
            }
        }
        nameChars = null;

    }

    private void updateGame(boolean left, boolean right, boolean down, boolean up) {

        // Updates are throttled to one per 40 ms. frameTime is compared with lastFrameTime, which
        // is only refreshed at the very end of this method. A skipped call returns before fireHeld
        // is read, so a fire press stays latched until a tick actually runs.
        if (frameTime - lastFrameTime < 40) {
            return;
        }

        // fire is latched and then cleared, so one press fires at most once per executed tick.
        boolean fire = fireHeld;
        fireHeld = false;

        if (cooldown > 0) {
            cooldown--;
        }

        // Firing poses 10, 11 and 12 last a single tick before the saved state is restored.
        if (playerState == 10
                || playerState == 11
                || playerState == 12) {
            setPlayerAnimation(previousState);
            previousState = 0;
        }

        updatePlayerCenter();

        if (effects.size() != 0) {

            Sprite effect = null;

            // The loop runs backwards so removeElementAt does not skip the next effect. An effect
            // rises 2 px per tick and is removed when its animation wraps to frame 0.
            for (int i = effects.size() - 1; i >= 0; i--) {

                effect = (Sprite) effects.elementAt(i);
                effect.setPosition(effect.getX(), effect.getY() - 2);
                effect.nextFrame();

                if (effect.getFrame() == 0) {
                    effects.removeElementAt(i);
                    layerManager.remove(effect);
                }

            }
        }

        if (playerState == 9) {
            if (attacking) {
                player.nextFrame();
                if (checkCellFlags(playerX, playerY + 2, 1, true)) {
                    movePlayer(0, 2);
                }

            } else {
                setPlayerAnimation(0);
                if (facing == 0) {
                    facing = 2;
                }
            }
        } else if (attacking) {
            switch (playerState) {
                case 0:
                case 1:
                case 2:
                case 5:
                case 6:
                case 8:
                    setPlayerAnimation(9);
                    if (checkCellFlags(playerX, player.getY() + 5 - 5, 2, true)) {
                        movePlayer(0, -5);
                    }
                    break;
                case 12:
                    break;
                default:
                    attacking = false;
            }
        }

        for (int i = enemySprites.length - 1; i >= 0; i--) {

            if (enemySprites[i] != null) {
                int bulletCenterX = enemySprites[i].getX() + 2;
                int bulletCenterY = enemySprites[i].getY() + 2;

                // A shot leaves play as soon as its centre enters a cell without bit 16.
                if (!checkCellFlags(bulletCenterX, bulletCenterY, 16, false)) {
                    releaseShot(bulletCenterX, bulletCenterY, i);
                } else {

                    int cellType = getCellValue(bulletCenterX, bulletCenterY, 0);
                    getCellValue(bulletCenterX, bulletCenterY, 1);
                    int counterID2 = getCellValue(bulletCenterX, bulletCenterY, 2);

                    switch (cellType) {
                        // A type 4 switch flips its own decor tile between 26 and 27. It then
                        // toggles every type 5 cell whose cellCodes value matches the switch's
                        // group code: 1 shows animTilesA[0] and makes the cell harmful, 0 clears
                        // it.
                        case 4:

                            int tx = bulletCenterX / 12;
                            int ty = bulletCenterY / 12;

                            if (decorLayer.getCell(tx, ty) == 27) {
                                decorLayer.setCell(tx, ty, 26);
                            } else {
                                decorLayer.setCell(tx, ty, 27);
                            }

                            // toggle every linked cell of the same group
                            for (int xPos = 0; xPos < mapWidth; xPos++) {
                                for (int yPos = 0; yPos < mapHeight; yPos++) {
                                    if (cellTypes[xPos][yPos] != 4 && cellCodes[xPos][yPos] == counterID2) {
                                        switch (cellTypes[xPos][yPos]) {
                                            case 5:
                                                if (cellIds[xPos][yPos] == 0) {
                                                    cellIds[xPos][yPos] = 1;
                                                    decorLayer.setCell(xPos, yPos, animTilesA[0]);
                                                } else {
                                                    cellIds[xPos][yPos] = 0;
                                                    decorLayer.setCell(xPos, yPos, 0);
                                                }
                                                break;
                                        }
                                    }
                                }
                            }

                            releaseShot(bulletCenterX, bulletCenterY, i);
                            break;
                        case 9:

                            // A type 9 cell clears its group and then becomes type 0, so it
                            // triggers only once.
                            clearTilesOfType(counterID2);
                            cellTypes[bulletCenterX / 12][bulletCenterY / 12] = 0;
                            dirty = true;

                            releaseShot(bulletCenterX, bulletCenterY, i);

                            break;
                    }
                    // releaseShot may have cleared this slot, so it is checked again before
                    // moving. Shots travel 7 px per tick; direction 1 is left, anything else
                    // right.
                    if (enemySprites[i] != null) {
                        if (enemyDirs[i] == 1) {
                            enemySprites[i].setPosition(enemySprites[i].getX() - 7, enemySprites[i].getY());
                        } else {
                            enemySprites[i].setPosition(enemySprites[i].getX() + 7, enemySprites[i].getY());
                        }

                        for (int j = 0; j < itemTable.length; j++) {
                            Sprite object = objectSprites[j];
                            if (object != null) {
                                if (objectSprites[j] != player) {
                                    // MIDP Sprite.collidesWith never reports a hit with an
                                    // invisible sprite. Off-screen objects are made visible here
                                    // so shots can still hit them. Visibility is recomputed
                                    // against the view near the end of the update.
                                    objectSprites[j].setVisible(true);
                                }
                                switch (itemTable[j][0]) {
                                    case 13:
                                    case 14:
                                    case 16:
                                    case 17:
                                    case 19:
                                    case 21:
                                        // The cheap bounding-box test runs first and the
                                        // pixel-level test only if it passes.
                                        if (enemySprites[i].collidesWith(objectSprites[j], false)
                                                && enemySprites[i].collidesWith(objectSprites[j], true)) {
                                            collectItem(j);
                                            layerManager.remove(enemySprites[i]);
                                            enemySprites[i] = null;
                                        }
                                        break;
                                    case 18:
                                        if (enemySprites[i].collidesWith(objectSprites[j], false)
                                                && enemySprites[i].collidesWith(objectSprites[j], true)) {
                                            addBlock(enemySprites[i].getX() + enemySprites[i].getWidth() / 2 - 13,
                                                    enemySprites[i].getY() + enemySprites[i].getHeight() / 2 - 12);
                                            // itemTable[j][1] selects a counter in itemCounts.
                                            // When that counter reaches exactly 0, bombCount is
                                            // set to 15.
                                            itemCounts[itemTable[j][1]]--;
                                            if (itemCounts[itemTable[j][1]] == 0) {
                                                bombCount = 15;
                                            }
                                            layerManager.remove(enemySprites[i]);
                                            enemySprites[i] = null;
                                        }
                                        break;
                                }
                                // The shot may have been consumed by this object. Stop scanning so
                                // enemySprites[i] is not dereferenced as null.
                                if (enemySprites[i] == null) {
                                    break;
                                }
                            }
                        }

                        if (enemySprites[i] != null && difficulty == 1) {
                            // Coins are only hit by shots when difficulty is 1.
                            for (int coinIndex = coinSprites.length - 1; coinIndex >= 0; coinIndex--) {
                                final Sprite coin = coinSprites[coinIndex];
                                if (coin != null) {
                                    if (enemySprites[i].collidesWith(coin, false)
                                            && enemySprites[i].collidesWith(coin, true)) {
                                        addBlock(coin.getX() + coin.getWidth() / 2 - 13,
                                                coin.getY() + coin.getHeight() / 2 - 12);
                                        // The width of the text "30" centres the score popup over
                                        // the coin. For example, coin x 100, width 12 and text
                                        // width 10 give x = 101.
                                        int counter = measureDigits(3 + "0");
                                        addScore(3, coin.getX() + (coin.getWidth() / 2) - (counter / 2), coin.getY() - 9);
                                        layerManager.remove(coin);
                                        coinSprites[coinIndex] = null;
                                        layerManager.remove(enemySprites[i]);
                                        enemySprites[i] = null;
                                    }
                                    if (enemySprites[i] == null) {
                                        break;
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }

        for (int i = bulletSprites.length - 1; i >= 0; i--) {
            if (bulletSprites[i] != null) {
                bulletSprites[i].nextFrame();

                // Enemy bullets vanish in cells without bit 16. A hit on the player costs 100
                // health, and otherwise a bullet moves 9 px per tick in its stored direction.
                if (!checkCellFlags(bulletSprites[i].getX() + bulletSprites[i].getWidth() / 2,
                        bulletSprites[i].getY() + bulletSprites[i].getHeight() / 2, 16, false)) {
                    layerManager.remove(bulletSprites[i]);
                    bulletSprites[i] = null;

                } else if (bulletSprites[i].collidesWith(player, false)
                        && bulletSprites[i].collidesWith(player, true)) {

                    addBlock(playerX - 13, player.getY() + (12) - (12));
                    layerManager.remove(bulletSprites[i]);
                    bulletSprites[i] = null;
                    reduceHealth(100);
                    healthBarDirty = true;

                } else {
                    switch (bulletDirs[i]) {
                        case 1:
                            bulletSprites[i].setPosition(bulletSprites[i].getX() - (11 - 2), bulletSprites[i].getY());
                            break;
                        case 2:
                            bulletSprites[i].setPosition(bulletSprites[i].getX() + (11 - 2), bulletSprites[i].getY());
                            break;
                    }
                }
            }
        }

        switch (playerState) {
            case 13:
                if (bombPhase > 0) {

                    // The bomb animation advances every second tick. The player sprite leaves the
                    // layer manager at phase 2. When the animation wraps to frame 0 it is stepped
                    // back one frame to hold the last image, and the death state begins.
                    if (bombPhase % 2 == 0) {
                        bombSprite.nextFrame();
                    }

                    if (bombPhase == 2) {
                        layerManager.remove(player);
                    }

                    if (bombSprite.getFrame() == 0 && bombPhase > 1) {
                        bombSprite.prevFrame();
                        setState(10);
                        setPlayerAnimation(14);
                    }

                }

                bombPhase++;

                // Death finishes once the cell at offset (27, 22) from the bomb sprite has bit 1.
                if (checkCellFlag(bombSprite.getX() + 27, bombSprite.getY() + 22, 1)) {
                    finishDeath();
                }

                break;

            case 14:
                if (checkCellFlag(bombSprite.getX() + 27, bombSprite.getY() + 22, 1)) {
                    finishDeath();
                }
                deathTimer++;
                // State 14 lasts 16 ticks, at least about 640 ms at the 40 ms throttle, before
                // switching to state 11.
                if (deathTimer == 16) {
                    setState(11);
                }
                break;
        }

        tileCol = playerX / 12;
        // The row is taken one pixel below the feet, so the cell being stood on is tested.
        tileRow = (playerY + 1) / 12;

        // cells that push the player sideways
        if (tileCol >= 0 && tileRow >= 0 && tileCol < mapWidth && tileRow < mapHeight) {
            switch (cellTypes[tileCol][tileRow]) {
                case 2:
                    if (playerState == 4 || playerState == 3 || playerState == 1 || playerState == 2 || playerState == 0) {
                        if (cellIds[tileCol][tileRow] == 1) {
                            if (checkCellFlag(playerX - 3, playerY, 4) && checkCellFlag(playerX - 3, playerY - 12, 4)) {
                                movePlayer(-3, 0);
                            }
                        }
                    }
                    break;
                case 3:
                    if (playerState == 4 || playerState == 3 || playerState == 1 || playerState == 2 || playerState == 0) {
                        if (cellIds[tileCol][tileRow] == 1) {
                            if (checkCellFlag(playerX + 3, playerY, 8) && checkCellFlag(playerX + 3, playerY - 12, 8)) {
                                movePlayer(3, 0);
                            }
                        }
                    }
                    break;
                case 6:
                    if (playerState == 1 || playerState == 2 || playerState == 0) {
                        if (cellIds[tileCol][tileRow] == 0) {
                            if (checkCellFlag(playerX - 3, playerY, 4) && checkCellFlag(playerX - 3, playerY - 12, 4)) {
                                movePlayer(-3, 0);
                            }
                        } else if (checkCellFlag(playerX + 3, playerY, 8) && checkCellFlag(playerX + 3, playerY - 12, 8)) {
                            movePlayer(3, 0);
                        }
                    } else if (playerState == 4 || playerState == 3) {
                        if (cellIds[tileCol][tileRow] == 0) {
                            if (checkCellFlag(playerX - 3, playerY, 4)) {
                                movePlayer(-3, 0);
                            }
                        } else if (checkCellFlag(playerX + 3, playerY, 8)) {
                            movePlayer(3, 0);
                        }
                    }
                    break;
            }
        }

        updateBullets();

        if (bossSprite != null) {

            // bulletDir is a signed index into bulletSpeeds: negative pushes left, positive pushes
            // right, 0 is still. Each tick the magnitude grows by one, so the speed decays.
            // Starting from -1 or 1 the boss moves 4, 3, 2, 1 px, 10 px in total, and stops when
            // the index reaches bulletSpeeds.length. Index 0 is never used for movement. Hitting a
            // wall cell stops the push at once.
            if (bulletDir < 0) {
                if (!checkCellFlag(bossSprite.getX() - 6 - bulletSpeeds[-bulletDir], bossSprite.getY() + 9 - 1, 4)) {
                    bulletDir = 0;
                } else {
                    bossSprite.setPosition(bossSprite.getX() - bulletSpeeds[-bulletDir], bossSprite.getY());
                    bulletDir--;
                    if (-bulletDir == bulletSpeeds.length) {
                        bulletDir = 0;
                    }
                }
            } else if (bulletDir > 0) {
                if (checkCellFlag(bossSprite.getX() + 6 + bulletSpeeds[bulletDir], bossSprite.getY() + 9 - 1, 8)) {
                    bossSprite.setPosition(bossSprite.getX() + bulletSpeeds[bulletDir], bossSprite.getY());
                    bulletDir++;
                    if (bulletDir == bulletSpeeds.length) {
                        bulletDir = 0;
                    }
                } else {
                    bulletDir = 0;
                }
            }

            // The boss drops 8 px per tick while the cell below its probe point (x+6, y+9) has bit
            // 1. If the drop ends inside a blocked cell it snaps to that cell's top. For example,
            // y+9 = 50 gives row 4, so y becomes 39 and the probe sits at 48.
            if (checkCellFlag(bossSprite.getX() + 6, bossSprite.getY() + 9, 1)) {
                bossSprite.setPosition(bossSprite.getX(), bossSprite.getY() + 8);
                if (!checkCellFlag(bossSprite.getX() + 6, bossSprite.getY() + 9, 1)) {
                    tileRow = (bossSprite.getY() + 9) / 12;
                    bossSprite.setPosition(bossSprite.getX(), tileRow * 12 - 9);
                }
            }

        }

        interactTile(false);

        tileCol = playerX / 12;
        // This time the row is the cell the feet are in, used for damage and trigger cells.
        tileRow = playerY / 12;

        if (tileCol >= 0 && tileRow >= 0 && tileCol < cellTypes.length && tileRow < cellTypes[0].length) {

            switch (cellTypes[tileCol][tileRow]) {
                case 5:
                    if (cellIds[tileCol][tileRow] == 1) {
                        // hasTarget doubles as a 1000 ms invulnerability window after each hit. A
                        // dying player (state 14) takes no further damage.
                        if (!hasTarget && playerState != 14) {
                            reduceHealth(150);
                            healthBarDirty = true;
                            invulnerableUntil = frameTime + 1000L;
                            hasTarget = true;
                            addBlock(playerX - 13, player.getY() + (12) - (12));
                            if (vibrateEnabled) {
                                Display.getDisplay(AppMidlet.midlet).vibrate(150);
                            }
                        }
                    }
                    break;
                case 7:
                    registerAttempt();
                    break;
                case 11:
                case 12:
                    if (cellIds[tileCol][tileRow] == 1) {
                        if (!hasTarget && playerState != 14) {
                            reduceHealth(250);
                            healthBarDirty = true;
                            invulnerableUntil = frameTime + 1000L;
                            hasTarget = true;
                            addBlock(playerX - 13, player.getY() + (12) - (12));
                            if (vibrateEnabled) {
                                Display.getDisplay(AppMidlet.midlet).vibrate(150);
                            }
                        }
                    }
                    break;
                case 16:
                    if (!hasTarget && playerState != 14) {
                        reduceHealth(250);
                        healthBarDirty = true;
                        invulnerableUntil = frameTime + 1000L;
                        hasTarget = true;
                        addBlock(playerX - 13, player.getY() + (12) - (12));
                        if (vibrateEnabled) {
                            Display.getDisplay(AppMidlet.midlet).vibrate(150);
                        }
                    }
                    break;
            }
        }

        // State 12 saves and returns at once, skipping input, tile animation, gravity, view and
        // visibility updates for this tick. lastFrameTime is not refreshed either.
        if (state == 12) {
            saveGame();
            return;
        }

        updateEnemies();

        if (up && !down) {

            switch (playerState) {
                case 0:

                    // Bit 32 at the feet starts climbing. A type 10 cell underfoot calls
                    // snapToMarkers only once. isGameComplete latches until a horizontal move, a
                    // down press or no direction clears it.
                    if (checkCellFlags(playerX, player.getY() + 25, 32, false)) {

                        setPlayerAnimation(8);
                    } else if (getCellValue(playerX, playerY + 1, 0) == 10 && !isGameComplete) {
                        snapToMarkers(cellIds[tileCol][tileRow]);
                        isGameComplete = true;
                    } else if (!isGameComplete) {
                        pendingState = playerState;

                        setPlayerAnimation(3);
                    }
                    break;
                case 1:
                case 2:

                    if (checkCellFlags(playerX, player.getY() + 25, 32, false)) {

                        setPlayerAnimation(8);
                    } else {
                        pendingState = playerState;

                        setPlayerAnimation(4);
                    }

                    break;
                case 5:

                    if (jumpStep == jumpOffsets.length) {

                        setPlayerAnimation(pendingState);
                    } else {

                        if (jumpOffsets[jumpStep] > 0) {

                            stepVertically(0, jumpOffsets[jumpStep], 0);
                        } else {

                            stepHorizontally(0, jumpOffsets[jumpStep], 0);
                        }
                        jumpStep++;
                    }

                    if (fire) {
                        previousState = playerState;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 8:
                    if (checkCellFlags(playerX, playerY + 3, 32, false)) {
                        movePlayer(0, 3);
                        player.nextFrame();
                    }
                    break;
                case 9:
                    if (checkCellFlag(playerX, playerY + 5, 1)) {
                        movePlayer(0, 5);
                    }

                    if (fire) {
                        previousState = playerState;
                        setPlayerAnimation(12);
                        fireProjectile(13);
                    }

                    break;
            }

        } else if (down && !up) {

            switch (playerState) {
                case 0:
                case 1:
                case 2:

                    // "+ 25 - 24 - 3" works out to two pixels above the sprite's top edge.
                    if (checkCellFlags(playerX, player.getY() + 25 - 24 - 3, 32, false) && !left && !right) {

                        setPlayerAnimation(8);
                    } else {
                        // A jump from idle records walking as the state to resume when it ends.
                        pendingState = (playerState == 0) ? 1 : playerState;

                        // jumpStep must restart at 0. State 5 indexes jumpOffsets with it and ends
                        // the jump when it reaches the array length.
                        setPlayerAnimation(5);
                        jumpStep = 0;
                    }

                    break;
                case 3:
                case 4:

                    if (checkCellFlag(playerX, playerY - 12, 2)) {

                        setPlayerAnimation(pendingState);
                    }

                    break;
                case 5:

                    if (!left && !right) {

                        if (checkCellFlags(playerX, player.getY() + 25 - 24, 32, false)) {

                            setPlayerAnimation(8);
                        } else {

                            reduceHealth(1);

                            if (jumpStep == jumpOffsets.length) {

                                setPlayerAnimation(pendingState);
                            } else {

                                if (jumpOffsets[jumpStep] > 0) {

                                    stepVertically(0, jumpOffsets[jumpStep], 0);
                                } else {

                                    stepHorizontally(0, jumpOffsets[jumpStep], 0);
                                }
                                jumpStep++;

                                if (fire) {
                                    previousState = playerState;
                                    setPlayerAnimation(10);
                                    fireProjectile(13);
                                }
                            }
                        }
                    }
                    break;
                case 6:

                    if (checkCellFlags(playerX, player.getY() + 25 - 24, 32, false)) {

                        setPlayerAnimation(8);
                    }

                    if (fire) {
                        previousState = playerState;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 7:

                    setPlayerAnimation(0);
                    break;
                case 8:

                    if (checkCellFlags(playerX, player.getY() + 25 - 24 - 3, 32, false)) {
                        movePlayer(0, -3);
                        player.nextFrame();
                    }

                    break;
                case 9:

                    if (checkCellFlag(playerX, player.getY() + 5 - 5, 2)) {
                        movePlayer(0, -5);
                        reduceHealth(3);
                    }

                    if (fire) {
                        previousState = playerState;
                        setPlayerAnimation(12);
                        fireProjectile(13);
                    }

                    break;
            }

            isGameComplete = false;

        }

        if (left && !right) {

            if (facing == 2) {

                setSpriteTransform(player, 2, 1);
                facing = 1;
                if (playerState == 5) {

                    pendingState = 1;
                }
            }

            if (playerState == 0) {

                // From idle, a new press within 350 ms of the last walking step starts the 6 px
                // run (state 2), otherwise the 4 px walk (state 1). lastTurnTime is only set by
                // walking steps. For example, a last step at 1000 ms and a press at 1300 ms gives
                // a run.
                setPlayerAnimation((lastTurnTime + 350L > frameTime) ? 2 : 1);
            }

            switch (playerState) {
                case 1:

                    // Leftward moves test bit 4 at both foot and head height (12 px up); rightward
                    // moves test bit 8 the same way. Each completed step costs 1 health, and
                    // climbing steps cost 3.
                    if (checkCellFlag(playerX - 4, playerY, 4)
                            && checkCellFlag(playerX - 4, playerY - 12, 4)) {

                        movePlayer(-4, 0);
                        reduceHealth(1);
                        lastTurnTime = frameTime;
                        player.nextFrame();
                    } else {

                        setPlayerAnimation(0);
                    }

                    if (fire) {

                        previousState = playerState;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 2:

                    if (checkCellFlag(playerX - 6, playerY, 4)
                            && checkCellFlag(playerX - 6, playerY - 12, 4)) {
                        movePlayer(-6, 0);
                        reduceHealth(1);
                        player.nextFrame();
                    } else {

                        setPlayerAnimation(0);
                    }

                    if (fire) {

                        previousState = playerState;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 3:

                    setPlayerAnimation(4);
                    break;
                case 4:

                    if (!checkCellFlag(playerX - 2, playerY, 4)) {

                        setPlayerAnimation(3);
                    } else {

                        movePlayer(-2, 0);
                        reduceHealth(1);
                        player.nextFrame();
                    }

                    if (fire) {

                        previousState = playerState;
                        setPlayerAnimation(11);
                        fireProjectile(15);
                    }

                    break;
                case 5:

                    if (jumpStep == jumpOffsets.length) {

                        setPlayerAnimation(pendingState);
                    } else {

                        reduceHealth(1);

                        if (jumpOffsets[jumpStep] > 0) {

                            if (pendingState == 2) {

                                stepVertically(-6, jumpOffsets[jumpStep], 4);
                            } else {

                                stepVertically(-4, jumpOffsets[jumpStep], 4);
                            }
                        } else {

                            if (pendingState == 2) {

                                stepHorizontally(-6, jumpOffsets[jumpStep], 4);
                            } else {

                                stepHorizontally(-4, jumpOffsets[jumpStep], 4);
                            }
                        }
                        jumpStep++;

                        if (fire) {

                            previousState = playerState;
                            setPlayerAnimation(10);
                            fireProjectile(13);
                        }

                    }

                    break;
                case 6:
                    // Mask 5 is the leftward bit 4 together with bit 1; mask 9 on the right side
                    // is bit 8 with bit 1.
                    if (checkCellFlag(playerX - 2, playerY, 5)
                            && checkCellFlag(playerX - 2, playerY - 12, 5)) {

                        movePlayer(-2, 0);
                    }
                    if (fire) {

                        previousState = playerState;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 7:

                    setPlayerAnimation(pendingState);
                    break;
                case 8:

                    if (checkCellFlag(playerX - 4, playerY, 4)
                            && checkCellFlag(playerX - 4, playerY - 12, 4) && !down) {

                        setPlayerAnimation(1);
                        player.setPosition(player.getX() + 28, player.getY());
                        player.setTransform(2);
                        facing = 1;
                        reduceHealth(1);
                    }

                    break;
                case 9:

                    if (checkCellFlag(playerX - 5, playerY, 4)
                            && checkCellFlag(playerX - 5, playerY - 12, 4)
                            && checkCellFlag(playerX - 5, player.getY() + 5, 4)) {

                        movePlayer(-5, 0);
                        reduceHealth(3);
                    }

                    if (fire) {

                        previousState = playerState;
                        setPlayerAnimation(12);
                        fireProjectile(13);
                    }

                    break;

            }

            isGameComplete = false;

        } else if (right && !left) {

            if (facing == 1) {
                facing = 2;
                setSpriteTransform(player, 1, 2);
                if (playerState == 5) {
                    pendingState = 1;
                }
            }

            if (playerState == 0) {

                setPlayerAnimation((lastTurnTime + 350L > frameTime) ? 2 : 1);
            }

            switch (playerState) {
                case 1:

                    if (checkCellFlag(playerX + 4, playerY, 8)
                            && checkCellFlag(playerX + 4, playerY - 12, 8)) {

                        movePlayer(4, 0);
                        player.nextFrame();
                        lastTurnTime = frameTime;
                        reduceHealth(1);
                    } else {

                        setPlayerAnimation(0);
                    }

                    if (fire) {

                        previousState = playerState;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 2:

                    if (checkCellFlag(playerX + 6, playerY, 8) && checkCellFlag(playerX + 6, playerY - 12, 8)) {

                        movePlayer(6, 0);
                        player.nextFrame();
                        reduceHealth(1);
                    } else {

                        setPlayerAnimation(0);
                    }

                    if (fire) {

                        previousState = playerState;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 3:

                    setPlayerAnimation(4);
                    break;
                case 4:

                    if (!checkCellFlag(playerX + 2, playerY, 8)) {

                        setPlayerAnimation(3);
                    } else {
                        movePlayer(2, 0);
                        player.nextFrame();
                        reduceHealth(1);
                    }

                    if (fire) {
                        previousState = playerState;

                        setPlayerAnimation(11);
                        fireProjectile(15);
                    }

                    break;
                case 5:

                    if (jumpStep == jumpOffsets.length) {

                        setPlayerAnimation(pendingState);
                    } else {

                        reduceHealth(1);

                        if (jumpOffsets[jumpStep] > 0) {

                            if (pendingState == 2) {

                                stepVertically(6, jumpOffsets[jumpStep], 8);
                            } else {

                                stepVertically(4, jumpOffsets[jumpStep], 8);
                            }
                        } else {

                            if (pendingState == 2) {

                                stepHorizontally(6, jumpOffsets[jumpStep], 8);
                            } else {

                                stepHorizontally(4, jumpOffsets[jumpStep], 8);
                            }
                        }
                        jumpStep++;

                        if (fire) {
                            previousState = playerState;
                            setPlayerAnimation(10);
                            fireProjectile(13);
                        }
                    }

                    break;
                case 6:
                    if (checkCellFlag(playerX + 2, playerY, 9)
                            && checkCellFlag(playerX + 2, playerY - 12, 9)) {
                        movePlayer(2, 0);
                    }

                    if (fire) {
                        previousState = playerState;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 7:

                    setPlayerAnimation(pendingState);

                    break;
                case 8:

                    if (checkCellFlag(playerX + 4, playerY, 8)
                            && checkCellFlag(playerX + 4, playerY - 12, 8) && !down) {

                        setPlayerAnimation(1);
                        facing = 2;
                        reduceHealth(1);
                    }

                    break;
                case 9:

                    if (checkCellFlag(playerX + 5, playerY, 8)
                            && checkCellFlag(playerX + 5, playerY - 12, 8)
                            && checkCellFlag(playerX + 5, player.getY() + 5, 8)) {

                        movePlayer(5, 0);
                        reduceHealth(3);
                    }

                    if (fire) {
                        previousState = playerState;
                        setPlayerAnimation(12);
                        fireProjectile(13);
                    }

                    break;

            }

            isGameComplete = false;

        }

        // With no direction, or with up and down together, the idle handler runs with the latched
        // fire flag.
        if (!left && !right && !up && !down
                || (up && down)) {

            advanceState(fire);

            isGameComplete = false;

        }

        // Opposite horizontal keys cancel: walking or running stops and a moving crawl drops back
        // to state 3.
        if (left && right) {

            switch (playerState) {
                case 1:
                case 2:
                    setPlayerAnimation(0);
                    break;
                case 4:
                    setPlayerAnimation(3);
                    break;
            }

            advanceState(fire);

            isGameComplete = false;

        }

        // Both layers share the same per-difficulty frame sequence. Each counter wraps to 0 at the
        // end of its sequence.
        for (int i = animTilesA.length - 1; i >= 0; i--) {

            tileLayer.setAnimatedTile(animTilesA[i], animationTable[difficulty][i][animFrames[i]]);
            decorLayer.setAnimatedTile(animTilesB[i], animationTable[difficulty][i][animFrames[i]]);
            animFrames[i]++;
            if (animFrames[i] == animationTable[difficulty][i].length) {
                animFrames[i] = 0;
            }
        }

        // =====================================================================
        // FALLING
        // =====================================================================
        boolean isFalling = checkCellFlag(playerX, player.getY() + 25, 1)
                || !checkCellFlag(playerX, playerY, 1);

        if (isFalling) {
            boolean applyGravity = true;
            switch (playerState) {
                // States 3 and 4 deliberately fall through into the walk case after becoming 1.
                // The fall then resumes as a walk rather than a crawl.
                case 3:
                case 4:
                    playerState = 1;
                case 0:
                case 1:
                case 2:
                    pendingState = playerState;

                    setPlayerAnimation(6);
                    fallSpeed = 0;
                    break;
                case 6:
                    break;
                case 10:
                    // A firing pose keeps falling unless it was fired out of a jump. The jump code
                    // moves the player itself in that case.
                    applyGravity = previousState != 5;
                    break;
                default:
                    applyGravity = false;
                    break;
            }

            if (applyGravity) {

                int fallStep = 3 + fallSpeed;
                boolean stillFalling = checkCellFlag(playerX, playerY + fallStep, 1)
                        || !checkCellFlag(playerX, playerY, 1);

                if (stillFalling) {

                    movePlayer(0, fallStep);

                    // Fall speed grows by 1 px per tick, from 3 px up to 11 px. The cap stays
                    // below the 12 px cell size, so a fall can never pass through a whole floor
                    // cell in one step.
                    if (fallStep < 11) {

                        fallSpeed++;
                    }
                } else if (!stillFalling) {

                    // On landing the player is placed on the top edge of the cell reached, with
                    // the feet 25 px below the sprite's top. For example, playerY 100 and fallStep
                    // 7 give 107 / 12 * 12 = 96, so the sprite y is 71. updatePlayerCenter must
                    // follow so that playerX and playerY match the new position.
                    player.setPosition(player.getX(), (playerY + fallStep) / 12 * 12 - 25);
                    updatePlayerCenter();

                    setPlayerAnimation(7);
                }
            }
        } else if (isFalling) {
            switch (playerState) {
                case 6:
                    setPlayerAnimation(7);
                    break;
            }
        } else if (!isFalling) {
            switch (playerState) {
                case 6:
                    setPlayerAnimation(7);
                    break;
            }
        }

        // =====================================================================
        // POSITION VIEW
        // =====================================================================
        clampView();

        // =====================================================================
        // PROPAGATE VISIBILITY
        // =====================================================================
        for (int i = 0; i < objectSprites.length; i++) {

            if (objectSprites[i] == player || objectSprites[i] == null) {

                continue;
            }

            // Only objects overlapping the 128 by 149 px window at viewX, viewY stay visible. This
            // must run after clampView so the view position is current.
            objectSprites[i].setVisible((objectSprites[i].getX() <= viewX + 128 && objectSprites[i].getY() <= viewY + 149 && objectSprites[i].getX() + objectSprites[i].getWidth() >= viewX && objectSprites[i].getY() + objectSprites[i].getHeight() >= viewY)
                    ? true : false);

        }

        // A popup rises 2 px per tick for four ticks. The timer value -1 then marks it inactive.
        if (popupTimer >= 0) {

            popupY -= 2;
            popupTimer++;

            if (popupTimer == 4) {

                popupTimer = -1;
            }

        }

        // blink the player while invulnerable
        if (hasTarget) {

            // While invulnerable the player blinks by toggling visibility each tick. Once
            // frameTime passes invulnerableUntil, "(hasTarget = false) || true" clears the flag
            // and forces the sprite visible in one expression. With the 1000 ms window and the 40
            // ms throttle, that is about 25 blinking ticks.
            player.setVisible((invulnerableUntil < frameTime) ? ((hasTarget = false) || true) : (!player.isVisible()));

        }

        // The wall clock is stored here, not frameTime, so the 40 ms gap is measured from when
        // this update finished. Any early return above leaves lastFrameTime unchanged, so the next
        // call is not throttled.
        lastFrameTime = System.currentTimeMillis();

    }

}
