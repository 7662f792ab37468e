import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The main gameplay canvas: renders the tile map, layers, sprites and panels.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static Image[] images = new Image[25];
    private int mapWidth;
    private int mapHeight;
    private LayerManager layerManager;
    private byte[][] cellCodes;
    private byte[][] cellTypes;
    private byte[][] cellIds;
    private byte[][] cellFlags;
    private TiledLayer decorLayer;
    private int[][] itemTable;
    private Sprite[] objectSprites;
    private byte[] kind13A;
    private byte[] kind14A;
    private byte[] bombCounts;
    private byte[] keyCounts;
    private byte[] coinCounts;
    /**
     * Face 0, style 1 and size 8 are the MIDP SYSTEM, BOLD and SMALL constants.
     */
    private static Font smallFont = Font.getFont(0, 1, 8);
    private static int volumeLevel = 50;
    private static boolean vibrateEnabled = true;
    private static int recordId;
    private static int recordId2;
    private int state;
    private Graphics graphics;
    private Vector textLines;
    private int attempts;
    private int bestAttempts = 0;
    private int difficulty = 0;
    private static int sessionScore = 0;
    private short playerState;
    private short facing;
    private Sprite player;
    private int playerX;
    private int playerY;
    private boolean healthBarDirty = false;
    private int deathTimer;
    private long invulnerableUntil;
    private boolean hasTarget;
    private Sprite[] enemySprites = new Sprite[10];
    private byte[] effectDirs = new byte[10];
    private Sprite[] effectSprites = new Sprite[10];
    // Sign gives the direction, magnitude the next index into bulletSpeedTable; 0 means no horizontal motion.
    private byte[] bulletDirs = new byte[5];
    private Sprite[] bulletSprites = new Sprite[5];
    private Sprite bossSprite;
    /**
     * Index 0 is never used for motion, because a direction of 0 means stopped.
     */
    private int[] bulletSpeedTable = {4, 4, 3, 2, 1};
    private Sprite bombSprite = null;
    private byte bulletsLeft;
    private byte aimSide;
    private boolean damageEnabled = true;
    private char fallSpeed;
    private int x;
    private long frameTime;
    private Sprite[] blockSprites = new Sprite[4];
    private byte activePowerup;
    private int tileCol;
    private int tileRow;
    private boolean canSpawnEvent = true;
    private int score;
    private int entryCount;
    private String[] entryNames;
    private int[] entryScores;
    private String playerName2;
    private byte batteryLevel;
    private long startTime;
    private Player gameOverMusicPlayer;
    private Sprite indicatorSprite;
    private Sprite[] coinSprites;
    private byte[] debrisTypes;
    private Sprite exitSprite;

    private void addEffectSprite(int x, int y, byte dir, int imgIdx, int w, int h) {
        // Fills the highest free slot; when all 10 are in use, the effect is dropped. Image 12 is
        // never transformed. Inserting at index 1 keeps the effect behind layer 0.
        for (int i = effectSprites.length - 1; i >= 0; i--) {
            if (effectSprites[i] == null) {
                effectSprites[i] = new Sprite(images[imgIdx], w, h);
                if (imgIdx != 12) {
                    setSpriteTransform(effectSprites[i], 2, dir);
                }
                effectSprites[i].setPosition(x, y);
                effectDirs[i] = dir;
                layerManager.insert(effectSprites[i], 1);
                return;
            }
        }
    }


    private void clearTilesOfType(int type) {
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (cellCodes[i][j] == type) {
                    // For type-14 cells, cellIds is copied through toUnsigned into cellFlags
                    // before the decor cell is blanked. Arrays are indexed [column][row].
                    if (cellTypes[i][j] == 14) {
                        cellFlags[i][j] = (byte) toUnsigned(cellIds[i][j]);
                    }
                    decorLayer.setCell(i, j, 0);
                }
            }
        }
    }


    private void moveBomb() {
        // Falls with growing speed while the probe below passes; otherwise snaps onto the 12-pixel grid.
        if (checkCellFlag(bombSprite.getX() + 27, bombSprite.getY() + 22 + 3 + fallSpeed, 1)) {
            bombSprite.setPosition(bombSprite.getX(), bombSprite.getY() + 3 + fallSpeed);
            // The step 3+fallSpeed grows by 1 per frame up to 12 px, so fallSpeed stops at 9.
            if (fallSpeed + 3 < 12) {
                fallSpeed++;
            }
        } else {
            // The sprite bottom (y+22) is moved to the next multiple of 12. For example, y=50
            // gives a bottom of 72, which becomes 84, so y=62. A bottom already on a boundary
            // still moves one full row down.
            bombSprite.setPosition(bombSprite.getX(), ((bombSprite.getY() + 22) / 12 + 1) * 12 - 22);
        }
    }


    /** Stops the current music and starts {@code next}, if any, at the configured volume. */
    private void setMusic(Player next) {
        // The old player is released only when a different player replaces it; restarting the same
        // player only stops it. A volume of 0, or an already-started player, skips the start, and
        // then gameOverMusicPlayer is not updated.
        stopPlayer(gameOverMusicPlayer, gameOverMusicPlayer != next);
        if (next != null && volumeLevel > 0 && next.getState() != Player.STARTED) {
            try {
                ((VolumeControl) next.getControl("VolumeControl")).setLevel(volumeLevel);
                gameOverMusicPlayer = next;
                next.start();
            } catch (Exception e) {
            }
        }
    }

    private static void stopPlayer(Player p, boolean releaseOnlyIfAllocated) {
        if (p == null) {
            return;
        }
        if (p.getState() == Player.STARTED) {
            try {
                p.stop();
            } catch (Exception e) {
            }
        }
        if (releaseOnlyIfAllocated && p.getState() == Player.PREFETCHED) {
            try {
                p.deallocate();
            } catch (Exception e) {
            }
        }
    }

    /** Creates a MIDI {@link Player} for resource "&#47;name.mid" and realizes it; returns null on failure. */
    private Player loadMusic(String name, int loopCount) {
        // A non-null result does not prove readiness: if realize or setLoopCount throws, the
        // created player is still returned.
        Player p = null;
        try {
            p = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
            p.realize();
            p.setLoopCount(loopCount);
        } catch (Exception e) {
        }
        return p;
    }

    private void finishRound() {
        // Score is kept in tens; score*10 is the shown value, matching the "0" appended in
        // collectItem. Only beating the last table entry leads to state 19. This requires
        // entryCount >= 1.
        if (score * 10 > entryScores[entryCount - 1]) {
            setState(19);
        } else {
            updateDifficulty();
            loadLevel(difficulty);
            setState(3);
        }
    }


    private void drawTransition() {
        if (deathTimer > 5) {
            graphics.setClip(0, 0, 128, 149);
            int topBarHeight = 73;
            int bottomBarHeight = 74;

            // Fixed-point (16.16) interpolation of the closing bars.
            if (deathTimer < 11) {
                // Fixed-point 16.16 interpolation over deathTimer 6..10. For example, at 6,
                // (1<<16)/1280 = 51, and 51*18688>>16 = 14 px. At 10, 256*18688>>16 = 73 and
                // 256*18944>>16 = 74, matching the full bar heights. 73+74 leaves a 2-px gap in
                // the 149-px area.
                topBarHeight = (deathTimer - 5 << 8 << 8) / 1280 * 18688 >> 8 >> 8;
                bottomBarHeight = (deathTimer - 5 << 8 << 8) / 1280 * 18944 >> 8 >> 8;
            }

            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 128, topBarHeight);
            graphics.fillRect(0, 149 - bottomBarHeight, 128, bottomBarHeight);

            if (deathTimer > 10) {
                // After deathTimer 10, two 2-px strips close the remaining gap from both sides. At
                // 11 each is 51*16128>>16 = 12 px wide; at 15 each reaches 63, so together they
                // cover 126 of the 128 px.
                int side = (deathTimer - 10 << 8 << 8) / 1280 * 16128 >> 8 >> 8;
                int sideW = (deathTimer - 10 << 8 << 8) / 1280 * 16128 >> 8 >> 8;
                graphics.fillRect(0, topBarHeight, side, 2);
                graphics.fillRect(128 - sideW, topBarHeight, sideW, 2);
            }
        }
    }

    /**
     * Applies the effect of the item at itemTable index {@code idx}: updates counters, plays feedback,
     * grants the point reward, and removes the item sprite once its counter runs out.
     */
    private void collectItem(int idx) {
        int reward = 0;
        boolean gone = false;

        switch (itemTable[idx][0]) {
            case 2:
                reduceHealth(100);
                healthBarDirty = true;
                if (vibrateEnabled) {
                    Display.getDisplay(AppMidlet.instance).vibrate(150);
                }
                break;
            case 13:
                reward = 2;
                kind13A[itemTable[idx][1]]--;
                if (kind13A[itemTable[idx][1]] == 0) {
                    gone = true;
                }
                break;
            case 14:
                reward = 3;
                kind14A[itemTable[idx][1]]--;
                if (kind14A[itemTable[idx][1]] == 0) {
                    gone = true;
                }
                break;
            case 16:
                reward = 2;
                bombCounts[itemTable[idx][1]]--;
                if (bombCounts[itemTable[idx][1]] == 0) {
                    gone = true;
                }
                break;
            case 17:
                reward = 3;
                keyCounts[itemTable[idx][1]]--;
                if (keyCounts[itemTable[idx][1]] == 0) {
                    gone = true;
                }
                break;
            case 19:
                reward = 3;
                coinCounts[itemTable[idx][1]]--;
                if (coinCounts[itemTable[idx][1]] == 0) {
                    gone = true;
                }
                break;
        }

        addBlock(
                objectSprites[idx].getX() + objectSprites[idx].getWidth() / 2 - 13,
                objectSprites[idx].getY() + objectSprites[idx].getHeight() / 2 - 12
        );

        if (reward > 0) {
            // The label shows reward*10, for example "30" for reward 3. Its width is used to
            // centre it over the item.
            int label = measureDigits(String.valueOf(reward) + "0");
            addScore(
                    reward,
                    objectSprites[idx].getX() + objectSprites[idx].getWidth() / 2 - label / 2,
                    objectSprites[idx].getY() - 9
            );
        }

        // A sprite is removed only when its per-index counter in the kind's array reaches zero.
        // Kind 2 damages the player but never removes itself.
        if (gone) {
            layerManager.remove(objectSprites[idx]);
            objectSprites[idx] = null;
            batteryLevel++;
        }
    }


    private boolean interactTile(boolean keyPressed) {
        // Cells are 12 px; the row is probed 5 px below the sprite top. Out-of-map positions do
        // nothing, and the method always returns false.
        tileCol = playerX / 12;
        tileRow = (player.getY() + 5) / 12;
        if (tileCol < 0 || tileRow < 0 || tileCol >= cellTypes.length
                || tileRow >= cellTypes[0].length) {
            return false;
        }
        switch (cellTypes[tileCol][tileRow]) {
            case 1:
                // The high bit of the cell id marks a cell that was already visited.
                boolean first = (cellIds[tileCol][tileRow] >> 7 & 1) == 0;
                // A key press reopens the message even on a visited cell. Without a key press, it
                // opens only on the first visit and only while canSpawnEvent is set.
                if ((first && canSpawnEvent) || keyPressed) {
                    // Turns a start timestamp into the time elapsed so far. Applying the same step
                    // to an elapsed value turns it back into an equivalent start time.
                    startTime = System.currentTimeMillis() - startTime;
                    textLines = wrapText(messages[38], smallFont, 104);
                    setState(20);
                    render();
                    if (first) {
                        cellIds[tileCol][tileRow] |= 0x80;
                    }
                }
                break;
            case 7:
                registerAttempt();
                break;
            case 11:
            case 12:
                // Damage applies only once per hasTarget cycle, only for cell id 1, and not in
                // playerState 14. The player then gets 1000 ms past frameTime of invulnerability.
                if (cellIds[tileCol][tileRow] == 1 && !hasTarget && playerState != 14) {
                    reduceHealth(250);
                    healthBarDirty = true;
                    invulnerableUntil = frameTime + 1000L;
                    hasTarget = true;
                    addBlock(playerX - 13, player.getY() + 12 - 12);
                    if (vibrateEnabled) {
                        Display.getDisplay(AppMidlet.instance).vibrate(150);
                    }
                }
                break;
        }
        return false;
    }

    private void fireBullet() {
        // Fires only in playerState 0 or 3, using the highest free slot, and at most one bullet
        // per call.
        if (playerState != 0 && playerState != 3) {
            return;
        }

        for (int i = bulletSprites.length - 1; i >= 0; i--) {
            if (bulletSprites[i] != null) {
                continue;
            }

            bulletSprites[i] = new Sprite(images[1], 12, 9);
            bulletSprites[i].setFrame(0);

            if (facing == 1) {
                // If the neighbouring cell passes the side flag (4 for left, 8 for right), the
                // bullet spawns outside the player. Otherwise it spawns overlapping the player.
                if (checkCellFlag(player.getX() + 14 - 10 - 6, playerY - 9 + 1, 4)) {
                    bulletSprites[i].setPosition(player.getX() + 14 - 10 - 12, playerY - 9 + 1);
                } else {
                    bulletSprites[i].setPosition(player.getX() + 14 - 6, playerY - 9 + 1);
                }
                bulletDirs[i] = -1;
            } else {
                if (checkCellFlag(player.getX() + 14 + 10 + 6, playerY - 9 + 1, 8)) {
                    bulletSprites[i].setPosition(player.getX() + 14 + 10, playerY - 9 + 1);
                } else {
                    bulletSprites[i].setPosition(player.getX() + 14 - 6, playerY - 9 + 1);
                }
                bulletDirs[i] = 1;
            }

            layerManager.insert(bulletSprites[i], 1);
            bulletsLeft--;


            // When the last bullet is used, the powerup switches to 2 or -1 depending on aimSide,
            // and the icons are laid out again.
            if (bulletsLeft == 0) {
                if (aimSide > 0) {
                    activePowerup = 2;
                } else {
                    activePowerup = -1;
                }
                layoutIcons();
                return;
            }
            break;
        }
    }

    private void updateBullets() {
        for (int i = bulletSprites.length - 1; i >= 0; i--) {
            if (bulletSprites[i] == null) {
                continue;
            }


            // The magnitude of bulletDirs indexes bulletSpeedTable, starting at 1. A bullet
            // therefore moves 4, 3, 2 and 1 px, 10 px in all, then stops when the index reaches
            // the table length. It also stops early when the side probe fails.
            if (bulletDirs[i] < 0) {
                if (!checkCellFlag(bulletSprites[i].getX() - 6 - bulletSpeedTable[-bulletDirs[i]],
                        bulletSprites[i].getY() + 9 - 1, 4)) {
                    bulletDirs[i] = 0;
                } else {
                    bulletSprites[i].setPosition(bulletSprites[i].getX() - bulletSpeedTable[-bulletDirs[i]],
                            bulletSprites[i].getY());
                    bulletDirs[i]--;
                    if (-bulletDirs[i] == bulletSpeedTable.length) {
                        bulletDirs[i] = 0;
                    }
                }
            } else if (bulletDirs[i] > 0) {
                if (!checkCellFlag(bulletSprites[i].getX() + 6 + bulletSpeedTable[bulletDirs[i]],
                        bulletSprites[i].getY() + 9 - 1, 8)) {
                    bulletDirs[i] = 0;
                } else {
                    bulletSprites[i].setPosition(bulletSprites[i].getX() + bulletSpeedTable[bulletDirs[i]],
                            bulletSprites[i].getY());
                    bulletDirs[i]++;
                    if (bulletDirs[i] == bulletSpeedTable.length) {
                        bulletDirs[i] = 0;
                    }
                }
            }

            // A bullet drops 8 px per frame while the cell under it passes flag 1. If the drop
            // lands it inside a blocked cell, its bottom (y+9) is snapped to that row's top. This
            // overwrites the shared tileRow field.
            if (checkCellFlag(bulletSprites[i].getX() + 6, bulletSprites[i].getY() + 9, 1)) {
                bulletSprites[i].setPosition(bulletSprites[i].getX(), bulletSprites[i].getY() + 8);

                if (!checkCellFlag(bulletSprites[i].getX() + 6, bulletSprites[i].getY() + 9, 1)) {
                    tileRow = (bulletSprites[i].getY() + 9) / 12;
                    bulletSprites[i].setPosition(bulletSprites[i].getX(), tileRow * 12 - 9);
                }
            }

            for (int j = objectSprites.length - 1; j >= 0; j--) {
                if (objectSprites[j] == null) {
                    continue;
                }
                switch (itemTable[j][0]) {
                    case 2:
                        if (bulletDirs[i] != 0) {
                            break;
                        }
                        // A resting bullet also hits this kind.
                    case 13:
                    case 17:
                    case 19:
                    case 21:
                        // The cheap bounding-box test runs before the pixel-level test.
                        if (objectSprites[j].collidesWith(bulletSprites[i], false) &&
                                objectSprites[j].collidesWith(bulletSprites[i], true)) {
                            collectItem(j);
                            addBlock(
                                    bulletSprites[i].getX() + 6 - 13,
                                    bulletSprites[i].getY() + 4 - 12
                            );
                            layerManager.remove(bulletSprites[i]);
                            bulletSprites[i] = null;
                        }
                        break;
                }
                // One bullet hits at most one object; scanning stops once the bullet is consumed.
                if (bulletSprites[i] == null) {
                    break;
                }
            }
        }
    }


    private void resolveBossHits() {
        addBlock(
                bossSprite.getX() + 6 - 13,
                bossSprite.getY() + 4 - 12
        );

        for (int i = objectSprites.length - 1; i >= 0; i--) {
            if (objectSprites[i] == null) {
                continue;
            }
            // Only these kinds are hit by the boss; the boss sprite is always removed afterwards.
            switch (itemTable[i][0]) {
                case 2:
                case 13:
                case 17:
                case 19:
                    if (objectSprites[i].collidesWith(bossSprite, false) &&
                            objectSprites[i].collidesWith(bossSprite, true)) {
                        collectItem(i);
                    }
                    break;
            }
        }
        layerManager.remove(bossSprite);
        bossSprite = null;
    }

    private void registerAttempt() {
        // Counts once per entry into state 12. bestAttempts only records values below 16.
        if (state != 12) {
            attempts++;
            setState(12);
            if (attempts < 16 && attempts > bestAttempts) {
                bestAttempts = attempts;
            }
        }
    }

    private void releaseSprites() {
        clearArray(blockSprites);
        clearArray(effectSprites);
        clearArray(enemySprites);
        clearArray(bulletSprites);
        bossSprite = null;
        System.gc();
    }

    private void releaseImages() {
        // Frees only these slots of the shared static image table; the other slots stay loaded.
        images[0] = null;
        images[23] = null;
        images[22] = null;
        images[13] = null;
        images[15] = null;
        images[17] = null;
        images[19] = null;
        images[21] = null;
        images[24] = null;
        images[16] = null;
        images[14] = null;
        images[12] = null;
        images[9] = null;
        images[11] = null;
        exitSprite = null;
        coinSprites = null;
        debrisTypes = null;
        System.gc();
    }

    private static void clearArray(Object[] arr) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = null;
        }
    }

    private void saveSettings() {
        try {
            RecordStore.deleteRecordStore("A");
        } catch (Exception e0) {
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("A", true);
            if (rs.getNumRecords() == 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Record layout is boolean, int, int, boolean, int, and it must stay identical in
                // saveGame. The store is deleted first so a single fresh record is created, whose
                // id saveGame reuses.
                dos.writeBoolean(canSpawnEvent);
                dos.writeInt(sessionScore);
                dos.writeInt(volumeLevel);
                dos.writeBoolean(vibrateEnabled);
                dos.writeInt(bestAttempts);
                recordId = rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            rs.closeRecordStore();
        } catch (Exception e1) {
            try {
                rs.closeRecordStore();
            } catch (Throwable e) {
            }
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Throwable e) {
            }
        }
    }

    public final void saveGame() {
        RecordStore rs = null;
        try {
            // This opens without creating, so if saveSettings never ran, the save fails silently.
            // closeRecordStore may run twice; exceptions from it are swallowed.
            rs = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(canSpawnEvent);
            dos.writeInt(sessionScore);
            dos.writeInt(volumeLevel);
            dos.writeBoolean(vibrateEnabled);
            dos.writeInt(bestAttempts);
            rs.setRecord(recordId, baos.toByteArray(), 0, baos.toByteArray().length);
            rs.closeRecordStore();
        } catch (Exception e0) {
            try {
                rs.closeRecordStore();
            } catch (Throwable e) {
            }
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Throwable e) {
            }
        }
    }


    private void loadScores() {
        boolean ok = true;
        RecordStore rs = null;
        String cheatName = "GD" + "34" + "34";
        try {
            rs = RecordStore.openRecordStore("H", false);
            // Only the first record of store "H" is read. Its layout is entryCount pairs of (UTF
            // name, int score) followed by one UTF name, and it must match resetScores. Any
            // failure, such as a missing store or a short record, resets the table to defaults.
            recordId2 = rs.enumerateRecords(null, null, false).nextRecordId();
            byte[] data = rs.getRecord(recordId2);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < entryCount; i++) {
                entryNames[i] = dis.readUTF();
                entryScores[i] = dis.readInt();
                // Any stored entry with this name sets damageEnabled to false for the session.
                if (entryNames[i].equals(cheatName)) {
                    damageEnabled = false;
                }
            }
            playerName2 = dis.readUTF();
            rs.closeRecordStore();
        } catch (Exception e1) {
            ok = false;
            try {
                rs.closeRecordStore();
            } catch (Throwable e) {
            }
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Throwable e) {
            }
        }
        if (!ok) {
            resetScores();
        }
    }

    private void resetScores() {
        try {
            RecordStore.deleteRecordStore("H");
        } catch (Exception e0) {
        }

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("H", true);
            if (rs.getNumRecords() == 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (int i = 0; i < entryCount; i++) {
                    entryNames[i] = "NONAME";
                    // Default entries score 10, so finishRound needs score >= 2 to beat them.
                    entryScores[i] = 10;

                    dos.writeUTF(entryNames[i]);
                    dos.writeInt(entryScores[i]);
                }
                playerName2 = "";
                dos.writeUTF(playerName2);
                recordId2 = rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            rs.closeRecordStore();
        } catch (Exception e1) {
            try {
                rs.closeRecordStore();
            } catch (Throwable e) {
            }
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Throwable e) {
            }
        }
    }

    private void drawPanel(int x, int y, int w, int h) {
        graphics.setColor(0, 0, 0);
        // Edges stop 15-16 px short of each corner, leaving room for the corner sprites; each
        // colour adds one inner bevel line.
        graphics.drawLine(x + 1, y + 15, x + 1, y + h - 16);
        graphics.drawLine(x + 16, y, x + w - 17, y);
        graphics.drawLine(x + w - 3, y + 15, x + w - 3, y + h - 16);
        graphics.drawLine(x + 16, y + h - 1, x + w - 17, y + h - 1);
        graphics.setColor(192, 211, 235);
        graphics.drawLine(x + 2, y + 15, x + 2, y + h - 16);
        graphics.drawLine(x + 16, y + 1, x + w - 17, y + 1);
        graphics.drawLine(x + w - 4, y + 15, x + w - 4, y + h - 16);
        graphics.drawLine(x + 16, y + h - 2, x + w - 17, y + h - 2);
        graphics.setColor(86, 112, 144);
        graphics.drawLine(x + 3, y + 15, x + 3, y + h - 16);
        graphics.drawLine(x + 16, y + 2, x + w - 17, y + 2);
        graphics.drawLine(x + w - 5, y + 15, x + w - 5, y + h - 16);
        graphics.drawLine(x + 16, y + h - 3, x + w - 17, y + h - 3);
        graphics.fillRect(x + 7, y + 6, w - 14, h - 12);
        graphics.setColor(114, 149, 192);
        graphics.drawLine(x + 4, y + 15, x + 4, y + h - 16);
        graphics.drawLine(x + 16, y + 3, x + w - 17, y + 3);
        graphics.drawLine(x + w - 6, y + 15, x + w - 6, y + h - 16);
        graphics.drawLine(x + 16, y + h - 4, x + w - 17, y + h - 4);
        graphics.setColor(57, 75, 96);
        graphics.drawLine(x + 5, y + 15, x + 5, y + h - 16);
        graphics.drawLine(x + 16, y + 4, x + w - 17, y + 4);
        graphics.drawLine(x + w - 7, y + 15, x + w - 7, y + h - 16);
        graphics.drawLine(x + 16, y + h - 5, x + w - 17, y + h - 5);
        graphics.setColor(72, 93, 120);
        graphics.drawLine(x + 6, y + 15, x + 6, y + h - 16);
        graphics.drawLine(x + 16, y + 5, x + w - 17, y + 5);
        graphics.drawLine(x + w - 8, y + 15, x + w - 8, y + h - 16);
        graphics.drawLine(x + 16, y + h - 6, x + w - 17, y + h - 6);

        // The 16-px corner piece is painted four times: unflipped bottom-left, mirrored
        // bottom-right, vertically flipped top-left, rotated 180 top-right. The transform is reset
        // to 0 afterwards for later users.
        indicatorSprite.setPosition(x, y + h - 15);
        indicatorSprite.paint(graphics);
        indicatorSprite.setTransform(2);
        indicatorSprite.setPosition(x + w - 16, y + h - 15);
        indicatorSprite.paint(graphics);
        indicatorSprite.setTransform(1);
        indicatorSprite.setPosition(x, y);
        indicatorSprite.paint(graphics);
        indicatorSprite.setTransform(3);
        indicatorSprite.setPosition(x + w - 16, y);
        indicatorSprite.paint(graphics);
        indicatorSprite.setTransform(0);
    }


}
