import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    // Image resources
    public static Image[] images = new Image[23];
    /**
     * Both arrays are indexed like resourceNames, with 23 entries.
     */
    public static Image[][][] frameImages = new Image[23][4][];

    // Resource names
    public static final String[] resourceNames = {
        "t1", "b", "r", "eb", "k", "e", "rs", "c", "d", "m", "e7s", "d1",
        "e7", "d2", "e6", "e1", "el", "e1s", "t3", "e2", "e5", "e4", "t2"
    };

    public int columns;
    public int colCount;

    // Level data
    public Vector drawList;
    public byte[][] cellIds;
    public byte[][] cellFlags;
    public byte[][] cellData;
    public byte[][] cellData2;
    public Sprite[] cellSprites;
    public int[] columnMaxes;
    public byte[] ammoCounts;
    public byte[] gateStates;
    public byte[] exitTypes;
    public byte[] exitStates;

    // Fonts
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font fontTitle = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Image logoImage;

    public static boolean isRunning = true;
    public long lastFrameTime = 0;

    // Application states
    public int screenState;
    public int frameCounter;

    // Text Drawing
    public Graphics graphics;
    public Vector lines;
    public int menuIndex;
    public int menuCount;
    public boolean musicEnabled = true;
    public String[] activeItems;

    // Menu definitions
    public String[] mainMenuItems = {
        texts[3],
        texts[4],
        texts[22],
        texts[5],
        texts[6],
    };

    public String[] helpMenuItems = {
        texts[30],
        texts[3],
        texts[4],
        texts[5],
        texts[31],
        texts[6],
    };

    public String[] optionItems;
    public String[] carouselC;
    public int carouselIndexA;
    public int carouselIndexB;

    public int levelCount = 0;
    public int difficulty = 0;

    public int freezeTimer;

    public int[] menuLayoutA = {4};
    public int[] menuLayoutB = {0, 1};
    public int[] counters = {0};
    public int[] menuLayoutD = {6, 4, 5, 6, 7};
    public int[] bonusFrames = {13};
    public int[] menuLayoutF = {14, 15, 16, 15};
    public int[] climbFrames2 = {7};
    public int[] menuLayoutH = {10, 11, 12, 11};
    public int[] fallFrames = {0};
    public int[] climbFrames = {13};
    public int[] delayTable = {9};
    public int[] menuLayoutL = {0, 0, 1, 1, 2, 2, 1, 1};
    public boolean firePressed = false;

    public int[] fallSpeeds = {4, 4, 3, 2, 1};
    public int[] jumpOffsets = {
        -6, -6, -5, -5, -4, -4, -3, -3, -2,
        2, 3, 3, 4, 4, 5, 5, 6, 6
    };

    // Key state
    public boolean upHeld;
    public boolean rightHeld;
    public boolean downHeld;
    public boolean downHeld2;

    public boolean isInvincible = false;
    public boolean done = false;

    // View scroll
    public int scrollX;
    public int scrollY;

    // Frame time
    public long clock;

    public short pendingParam;
    public int explosionTimer;
    public byte blockType;
    public boolean canFire = true;

    // === Game State ===
    public short gameState;

    // === Player ===
    public Sprite player;
    public int playerX;
    public int playerY;
    public long hitUntil;

    public int effectOffset;
    public int effectTimer;
    public boolean dying;

    // === Score Tracking ===
    public int infoLine;
    public int bonusCount;
    public int scoreCount;
    public String[] highScoreNames;
    public int[] highScores;
    public String currentHint;
    public String[] helpTexts;
    public int cursor = 0;
    /**
     * Index 0 is a space, so blank name slots are removed by trim.
     */
    public String charSet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public int cursor2;
    public Sprite activeBlock;
    public long startTime;
    public byte[] animLengths;
    public byte[] animFrames;
    public int loadProgress;

    public static int instanceCount;

    // =========================================================================
    // Key handling
    // =========================================================================
    public final void keyReleased(int key) {
        // Soft keys have no game action
        int keyAction = 9999;
        // -6 and -7 are the soft keys. They skip getGameAction, and 9999 matches no game action,
        // so they count only as leftSoft or rightSoft.
        if (key != -6 && key != -7) {
            keyAction = getGameAction(key);
        }

        // Key flag evaluation
        int fire = (key == Canvas.KEY_NUM5 || keyAction == Canvas.FIRE) ? 1 : 0;
        // Keys 1 and 3 also count as up, so each acts as a diagonal.
        int left = (key == Canvas.KEY_NUM4 || keyAction == Canvas.LEFT || key == Canvas.KEY_NUM1) ? 1 : 0;
        int up = (key == Canvas.KEY_NUM2 || keyAction == Canvas.UP || key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM3) ? 1 : 0;
        int right = (key == Canvas.KEY_NUM6 || keyAction == Canvas.RIGHT || key == Canvas.KEY_NUM3) ? 1 : 0;
        int down = (key == Canvas.KEY_NUM8 || keyAction == Canvas.DOWN) ? 1 : 0;

        // Clear hold states on release
        upHeld = left == 0 ? upHeld : false;
        rightHeld = right == 0 ? rightHeld : false;
        downHeld = up == 0 ? downHeld : false;
        downHeld2 = down == 0 ? downHeld2 : false;

        int leftSoft = key == -6 ? 1 : 0;
        int rightSoft = key == -7 ? 1 : 0;

        // This counts every key release, whatever the screen state.
        loadProgress++;

        switch (screenState) {
            case 3: // Main menu
            {
                // While frameCounter is nonzero, a menu move is still pending and all keys are
                // ignored. Down sets 1 and up sets -1, then callSerially queues run() on the event
                // thread to perform the move.
                if (frameCounter != 0) return;

                // Navigation uses the diamond; soft keys/center activate.
                if (down != 0) {
                    frameCounter = 1;
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                    return;
                }
                if (up != 0) {
                    frameCounter = -1;
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                    return;
                }
                if (leftSoft == 0 && rightSoft == 0 && fire == 0) return;

                String cur = activeItems[carouselIndexA];
                if (cur.equals(texts[3])) {
                    // A level list is offered only after a level is unlocked. levelCount 2 gives
                    // three entries, numbered 1 to 3.
                    if (levelCount > 0) {
                        carouselC = new String[levelCount + 1];
                        for (int i = 0; i <= levelCount; i++) {
                            carouselC[i] = texts[14] + " " + (i + 1);
                        }
                        setPhase(15);
                        frameCounter++;
                        refresh();
                        Display.getDisplay(MainMidlet.instance).callSerially(this);
                    } else {
                        resetGame();
                        setPhase(7);
                        activeItems = helpMenuItems;
                        refresh();
                        Display.getDisplay(MainMidlet.instance).callSerially(this);
                    }
                } else if (cur.equals(texts[4])) {
                    setPhase(5);
                    carouselIndexB = 0;
                    frameCounter++;
                    refresh();
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                } else if (cur.equals(texts[5])) {
                    lines = wrapText(texts[21], smallFont, 104);
                    setPhase(17);
                    refresh();
                } else if (cur.equals(texts[6])) {
                    MainMidlet.exitApp();
                } else if (cur.equals(texts[22])) {
                    setPhase(18);
                    refresh();
                } else if (cur.equals(texts[30])) { // Resume
                    // The same subtraction converts both ways. On pause it stores elapsed time,
                    // and on resume it turns elapsed time back into a start time. For example,
                    // 5000 ms elapsed, resumed at 20000, gives a start of 15000, so now minus
                    // startTime continues from 5000.
                    startTime = System.currentTimeMillis() - startTime;
                    setPhase(8);
                    refresh();
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                } else if (cur.equals(texts[31])) { // Restart
                    startTime = 0;
                    releaseResources(false);
                    updateLevelGroup();
                    loadLevel(difficulty);
                    System.gc();
                    activeItems = mainMenuItems;
                    carouselIndexA = 0;
                    setPhase(3);
                    refresh();
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                }
                break;
            }

            case 4: // Options submenu
            {
                if (frameCounter != 0) return;

                if (down != 0) {
                    frameCounter = 1;
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                    return;
                }
                if (up != 0) {
                    frameCounter = -1;
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                    return;
                }
                if (leftSoft == 0 && rightSoft == 0 && fire == 0) return;

                // Each label is rebuilt with the same prefix, so startsWith still matches on the
                // next toggle.
                if (optionItems[carouselIndexB].startsWith(texts[11])) {
                    canFire = !canFire;
                    optionItems[carouselIndexB] = texts[11] + " " + (canFire ? texts[9] : texts[10]);
                    refresh();
                }
                if (optionItems[carouselIndexB].startsWith(texts[8])) {
                    isRunning = !isRunning;
                    optionItems[carouselIndexB] = texts[8] + " " + (isRunning ? texts[9] : texts[10]);
                    refresh();
                } else if (optionItems[carouselIndexB].equals(texts[12])) {
                    setPhase(6);
                    frameCounter++;
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                }
                break;
            }

            case 8: // In game
            {
                if (leftSoft != 0 || rightSoft != 0) {
                    startTime = System.currentTimeMillis() - startTime;
                    activeItems = helpMenuItems;
                    setPhase(3);
                    refresh();
                    return;
                }

                if (fire != 0) {
                    isInvincible = true;
                } else if (key == Canvas.KEY_NUM0) {
                    if (!interactWithCell(true)) {
                        firePressed = !firePressed;
                    }
                } else if (key != Canvas.KEY_POUND) {
                    if (down != 0) {
                        return;
                    }
                } else if (activeBlock != null) {
                    removeCursor();
                } else if (blockType == 3) {
                    addFallingSprites();
                } else if (blockType == 2) {
                    addCursor();
                }
                break;
            }

            case 9: // Pause
            {
                if (leftSoft != 0 || rightSoft != 0 || fire != 0) {
                    startTime = System.currentTimeMillis() - startTime;
                    setPhase(8);
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                }
                break;
            }

            case 11:
            {
                advanceLevel();
                logoImage = null;
                refresh();
                break;
            }

            case 13:
            {
                setPhase(14);
                refresh();
                break;
            }

            case 14:
            {
                if (leftSoft == 0 && rightSoft == 0 && fire == 0) return;

                // Value 10 is turned into 9 before advancing. Any other value returns to phase 7.
                if (cursor2 == 10) {
                    startTime = 0;
                    cursor2 = 9;
                    advanceLevel();
                    refresh();
                } else {
                    setPhase(7);
                    refresh();
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                }
                break;
            }

            case 16:
            {
                if (frameCounter != 0) return;
                if (down != 0) { frameCounter = 1; Display.getDisplay(MainMidlet.instance).callSerially(this); return; }
                if (up != 0) { frameCounter = -1; Display.getDisplay(MainMidlet.instance).callSerially(this); return; }
                if (leftSoft == 0 && rightSoft == 0 && fire == 0) return;
                resetGame();
                setPhase(7);
                refresh();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;
            }

            case 17: // Scrolling text pages
            case 20:
            case 21:
            {
                if (down != 0) {
                    if (canIncrement()) {
                        menuIndex++;
                        refresh();
                    }
                } else if (up != 0) {
                    if (canDecrement()) {
                        menuIndex--;
                        refresh();
                    }
                } else if (leftSoft != 0 || rightSoft != 0 || fire != 0) {
                    if (screenState == 20) {
                        startTime = System.currentTimeMillis() - startTime;
                        setPhase(8);
                        Display.getDisplay(MainMidlet.instance).callSerially(this);
                    } else if (screenState == 21) {
                        setPhase(13);
                        // If /f.png cannot be created, the phase 13 screen is skipped and the game
                        // goes straight to 14. Catching Throwable covers OutOfMemoryError as well
                        // as IOException.
                        try {
                            logoImage = Image.createImage("/f.png");
                        } catch (Throwable t) {
                            setPhase(14);
                        }
                        refresh();
                    } else {
                        setPhase(3);
                        refresh();
                    }
                }
                break;
            }

            case 18: // High score
            {
                if (leftSoft != 0 || rightSoft != 0 || fire != 0) {
                    setPhase(3);
                    refresh();
                }
                break;
            }

            case 19: // High score entry (name input)
            {
                if (leftSoft == 0 && fire == 0 && rightSoft == 0) {
                    if (left != 0) {
                        if (cursor > 0) cursor--;
                    } else if (right != 0) {
                        if (cursor < helpTexts.length - 1) cursor++;
                    } else if (up != 0) {
                        // Up steps forward through charSet and wraps from the last character to
                        // the space at index 0. A slot not found in charSet also becomes a space.
                        int idx = charSet.indexOf(helpTexts[cursor]);
                        if (idx == charSet.length() - 1) idx = -1;
                        helpTexts[cursor] = charSet.substring(idx + 1, idx + 2);
                    } else if (down != 0) {
                        int idx = charSet.indexOf(helpTexts[cursor]);
                        // Down wraps from the space at index 0 to the last character.
                        if (idx == 0) idx = charSet.length();
                        helpTexts[cursor] = charSet.substring(idx - 1, idx);
                    }
                } else {
                    currentHint = "";
                    for (int i = 0; i < helpTexts.length; i++) {
                        currentHint = currentHint + helpTexts[i];
                    }
                    // The joined slots are trimmed, so an all-space name is stored as an empty
                    // string.
                    currentHint = currentHint.trim();
                    insertHighScore();
                    updateLevelGroup();
                    loadLevel(difficulty);
                    setPhase(18);
                }
                refresh();
                break;
            }
        }
    }

    // --- Scroll state ---
    private boolean canIncrement() {
        // menuIndex stays within 0 to menuCount inclusive.
        return menuIndex < menuCount ? true : false;
    }

    private boolean canDecrement() {
        return menuIndex > 0 ? true : false;
    }

    // --- High-score table ---
    private void insertHighScore() {
        // Scores are ranked ten times larger than infoLine, so 37 is stored as 370. A new score
        // must strictly beat an entry, so a tie goes below it. Inserting shifts later entries down
        // and drops the last one. A score below every entry is not inserted, but the table is
        // still saved.
        infoLine *= 10;
        for (int i = 0; i < scoreCount; i++) {
            if (infoLine > highScores[i]) {
                for (int j = scoreCount - 1; j > i; j--) {
                    highScores[j] = highScores[j - 1];
                    highScoreNames[j] = highScoreNames[j - 1];
                }
                highScores[i] = infoLine;
                highScoreNames[i] = currentHint;
                break;
            }
        }
        saveScores();
        helpTexts = null;
    }

    // --- Message box ---
    private void drawMessageBox() {
        if (musicEnabled) startMusic();

        String msg = null;
        // explosionTimer must be 0 to 3. Any other value leaves msg null, and the concat below
        // then throws.
        switch (explosionTimer) {
            case 0: msg = texts[17]; break;
            case 1: msg = texts[16]; break;
            case 2: msg = texts[18]; break;
            case 3: msg = texts[20]; break;
        }
        msg = msg.concat(" " + texts[19]);

    int btn = fontTitle.stringWidth(texts[15]);
        int titleW;
        if ((titleW = fontTitle.stringWidth(msg)) > btn) {
            btn = titleW;
        }

    // The box is 40 px wider than the wider text and is centred on x = 64. A text width of 60
    // gives boxW 100 at x = 14. With a font height of 12, boxH is 74 and its top is at 27.
    int boxW = btn + 40;
        final int lineY = 50;
    int boxH = fontTitle.getHeight() * 2 + lineY;
    int y = 64 - fontTitle.getHeight();

    drawWindow(64 - boxW / 2, 64 - boxH / 2, boxW, boxH);

    graphics.setFont(fontTitle);
        graphics.setColor(236, 238, 236);
        graphics.drawString(texts[15], 64, y, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(msg, 64, y + fontTitle.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    // --- Button drawing ---
    private void drawButton(int x, int y, int w, int h) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x, y, w, h);
        switch (difficulty) {
            case 0: graphics.setColor(255, 237, 172); break;
            case 1: graphics.setColor(215, 235, 255); break;
            case 2: graphics.setColor(236, 238, 236); break;
        }
        // drawRect covers w - 2 by h - 2 pixels, which leaves a 1 px black edge inside the filled
        // area. A difficulty outside 0 to 2 keeps black, so the border does not show.
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    // =========================================================================
    // Core update routine
    // =========================================================================
    private void updateFrame(boolean leftHeld, boolean rightHeld, boolean upHeld2, boolean downHeld2) {
        // Updates are capped to one per 40 ms, at most 25 per second. lastFrameTime is only set at
        // the end, so the interval counts from when the previous update finished.
        if (clock - lastFrameTime < 40) return;

        boolean shieldActive = false;
        // The fire key sets isInvincible, and it is consumed here for exactly one update.
        if (isInvincible) {
            shieldActive = true;
            isInvincible = false;
        }

        if (this.freezeTimer > 0) {
            this.freezeTimer--;
        }

        // State transition
        if (gameState == 10 || gameState == 11 || gameState == 12) {
            changeState(pendingParam);
            pendingParam = 0;
        }

        // Sub-updates
        updatePlayerPosition();
        updateEffects();
        updatePlayerState();
        updateEnemies();
        tickTimer();
        updateShots();
        updateFallingSprites();
        updateCursor();
        interactWithCell(false);
        checkTileInteraction();

        // This returns before lastFrameTime is set, so the next call is not held back by the 40 ms
        // cap.
        if (screenState == 12) {
            saveSettings();
            return;
        }

        updateSprites();

        // Movement
        if (downHeld2 && !upHeld2) {
            updateIdle(shieldActive);
        } else if (upHeld2 && !downHeld2) {
            updateMotion(leftHeld, rightHeld, shieldActive);
            done = false;
        }
        if (leftHeld && !rightHeld) {
            moveLeft(upHeld2, shieldActive);
            done = false;
        } else if (rightHeld && !leftHeld) {
            moveRight(upHeld2, shieldActive);
            done = false;
        }
        // With no direction held, or up and down held together, the timer update runs instead of
        // movement.
        if ((!leftHeld && !rightHeld && !downHeld2 && !upHeld2) || (downHeld2 && upHeld2)) {
            updateTimer(shieldActive);
            done = false;
        }
        // Holding left and right together returns gameState 1 or 2 to 0, and 4 to 3.
        if (leftHeld && rightHeld) {
            if (gameState == 1 || gameState == 2) {
                this.changeState(0);
            } else if (gameState == 4) {
                this.changeState(3);
            }
            updateTimer(shieldActive);
            done = false;
        }

        // Animation frame advance
        for (int i = animLengths.length - 1; i >= 0; i--) {
            animFrames[i]++;
            if (animFrames[i] == tileShapes[difficulty][i].length) {
                animFrames[i] = 0;
            }
        }

        updateSpawns();
        updateGates();

        // Cell visibility against the view
        for (int i = 0; i < cellSprites.length; i++) {
            // The player is skipped so the view test cannot undo its hit blinking.
            if (cellSprites[i] == player) continue;
            if (cellSprites[i] != null) {
                // The view is 128 by 128 from scrollX, scrollY. The edge comparisons are
                // inclusive, so a sprite touching the border still counts as visible.
                cellSprites[i].visible =
                    cellSprites[i].x <= scrollX + 128
                    && cellSprites[i].y <= scrollY + 128
                    && cellSprites[i].x + cellSprites[i].width >= scrollX
                    && cellSprites[i].y + cellSprites[i].height >= scrollY;
            }
        }

        // effectTimer runs 0 to 3, lowering effectOffset by 2 each update (8 px in total), then
        // stops at -1.
        if (effectTimer >= 0) {
            effectOffset -= 2;
            effectTimer++;
            if (effectTimer == 4) effectTimer = -1;
        }
        // Blink the player until the hit time has passed
        if (dying) {
            // The player toggles visibility every update until clock passes hitUntil, then is left
            // visible.
            if (hitUntil < clock) {
                dying = false;
                player.visible = true;
            } else {
                player.visible = !player.visible;
            }
        }

        lastFrameTime = System.currentTimeMillis();

    }

    private void updatePlayerPosition() {
        // The player reference point is 14 px right of and 24 px below the sprite origin.
        playerX = player.x + 14;
        playerY = player.y + 25 - 1;
    }

}
