import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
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
 *
 * Runs as a state machine: each run() call is one step chosen by state, and render() paints the
 * same state on a fixed 128x149 area. A step that ends without callSerially leaves the loop idle
 * until run is queued again.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    // =========================================================================
    // Screen and map state
    // =========================================================================

    private static Image[] images = new Image[25];
    private static String[] imageFileNames = new String[]
    {
        "t1", "m", "r", "b", "re", "eb", "rs", "k", "e", "d1", "c",
        "d2", "e7s", "e1", "e7", "e1s", "e6", "e2", "el", "e3", "d3", "e4", "t3", "t2", "e5"
    };
    private static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private LayerManager layerManager;

    private int mapWidth;
    private int mapHeight;
    /**
     * The cell grids are indexed [column][row] with 12 px cells. cellCodes holds a group code,
     * cellTypes the cell's behaviour and cellIds its on/off state.
     */
    private byte[][] cellCodes;
    private byte[][] cellTypes;
    private byte[][] cellIds;
    private byte[][] cellFlags;
    private TiledLayer tileLayer;
    private TiledLayer decorLayer;
    private int[][] itemTable;
    private Sprite[] objectSprites;

    private byte[] kind2Frames;

    /**
     * Patrol limits in tile columns, indexed by itemTable[i][1]: X is the left bound, Y the right
     * bound.
     */
    private int[] kind13X;
    private int[] kind13Y;
    private byte[] kind13A;
    private byte[] kind13B;
    private byte[] enemyStates;

    private int[] kind14X;
    private int[] kind14Y;
    private byte[] kind14A;
    private byte[] animStates;
    private byte[] animPhases;

    private int[] kind16X;
    private int[] kind16Y;
    private byte[] bombCounts;
    private byte[] kind16B;
    private byte[] kind16C;

    private int[] kind17X;
    private int[] kind17Y;
    private byte[] keyCounts;
    private byte[] kind17B;
    private byte[] kind17C;

    private int[] itemCounts;

    private int[] hopStartX;
    private int[] hopEndX;
    private byte[] coinCounts;
    private byte[] hopStates;
    private byte[] hopPhases;

    private static String[] messages = new String[]
    {
        "Switch the sound on?", "Yes", "No",
        "NEW GAME", "OPTIONS", "HELP", "EXIT",
        "SOUNDS", "VIBRATIONS", "ON", "OFF",
        "HINTS", "SAVE", "LOADING...",
        "LEVEL", "YOU NEED", "RED", "GREEN", "BLUE", "KEY",
        "BLACK",
        "ROBOROS 2 \n Instructions \n \n ATTENTION: \n protect the robot against dangerous radiation and enemies. Keep away from traps and bring Roboros unbroken to the end of the game. When having problems try the game help or new game. Never open the robot`s shield, it could provoke an explosion. \n \n CONTROLS: \n move- 1,2,3,4,6,8 \n run- 2x 4,6 \n fire - 5 \n jetpack - 0 \n throw mine - # \n mine selection - *  \n  \n keep well these instructions \n \n All rights reserved. \n (C)2006 \n Northwind Games \n www.northwind-games.example",
        "HISCORE", "SECRET ROOM:", "TIME PLAYED:", "KILLED ENEMIES:", "FOUND BONUS:", "NONE", "NOT FOUND!", "FOUND!",
        "CONTINUE", "MAIN MENU",
        "ENTER NAME",
        "Use the following keys to type your name: 2, 4, 6 and 8. To confirm, use the key 5.",
        "101001010 . .   .. . . ... Do you hear me somebody? I am here, ROBOROS! I want to continue finding the freedom - there outside. At the moment I was coming to graphips card. The sensors are showing me the high temperature. Disfunction's freezing makes me the life in PC impossible. I think, that will be experience with fire for me. I want to suffer it...",
        "Finally I got from this hell. Super, that my circuits don't burnt up in fire. Now I am not lost at lot of instruction, which are saved in this location. Whole  of these big data - library has logo HDD.  If they catch me and give me to count all of computer datafor penance. It will be minimally 1 000 000 x for life. I wouldn't like it make...",
        "I hope, that the aim sis near and freedom is near at the hand. CD-ROM is gate, which is connecting our world with the world outside. Nobody arrived here, only me - on border of our space. Only some steps and Iam away from these contacts s, microchips s and instruction s world.",
        "Viva, I am free. My real life can be starting at the moment, but something is suggested me, that will be a big adventure. Maybe, it will be more risky like into my small contacts s , microchips s world. So, Let s step out into the unknown world.",
        "I see core of CD-ROOM . I am going to destroy the motor and the way for freedom would be free yet.",
        "GAME OVER"
    };


    // =========================================================================
    // Global game state and input
    // =========================================================================

    /**
     * Both fonts are system face, bold, small (0, 1, 8).
     */
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font mainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Image digitsImage;

    private static int[] digitWidths = new int[]
    {
        8, 5, 8, 8, 8, 8, 8, 8, 8, 8
    };
    private static Image logoImage;
    /**
     * Static, so the volume and vibrate settings outlive any one screen instance.
     */
    private static int volumeLevel = 50;
    private int menuIndex = -1;
    private static boolean vibrateEnabled = true;
    private int[] loadSteps;
    private static int recordId;
    private static int recordId2;

    private long lastFrameTime = 0L;
    private int state;
    private int frameCounter;
    private Graphics graphics;
    private Vector textLines;


    // =========================================================================
    // Menu, player state, combat and popup state
    // =========================================================================

    private int cameraX;
    private int pageCount;
    private boolean frameReady = true;
    private String[] activeMenu;
    /**
     * Built per instance from messages, which must already be filled when the screen is
     * constructed.
     */
    private String[] defaultMenu = {messages[3], messages[4], messages[22], messages[5], messages[6]};
    private String[] gameMenu = {messages[30], messages[3], messages[4], messages[5], messages[31], messages[6]};
    private String[] menuOptions;
    private String[] choices;
    private int mainMenuIndex;
    private int menuTop;
    private int attempts;
    private int bestAttempts = 0;
    private int difficulty = 0;
    private static int sessionScore = 0;
    private int cooldown;
  /**
   * 256000 is 1000 << 8, so the health bar reads full at 1000 points.
   */
  private static int MAX_INT = 256000;
  private static final int MAX_ENEMY_AND_PARTICLES = 10;

  private static final short ANIM_IDLE = 0;
  private static final short ANIM_RUN = 1;
  private static final short ANIM_JUMP = 2;
  private static final short ANIM_CLIMB = 3;
  private static final short ANIM_STUCK_ON_CEILING = 4;
  private static final short ANIM_SPECIAL = 5;
  private static final short ANIM_UNDER_BLOCK = 6;
  private static final short ANIM_DAMAGE = 7;
    private int[] frames043021 = {0, 4, 3, 0, 2, 1};
    private int[] frames7To9 = {7, 8, 9};
    private int[] frames6To5 = {6, 5};
    private int[] frames0To2 = {0, 1, 2};
    private int[] frames5To6 = {5, 6};
    private int[] frames3To4 = {3, 4};
    private int[] frames2To4 = {2, 3, 4};
    private int[] frames0To1 = {0, 1};
    private int[] frames0To2Loop = {0, 1, 2, 1};
    private int[] blinkFrames = {0, 1};
    private int[] frames7And2To6 = {7, 2, 3, 4, 5, 6};
    private int[] frames13And8To12 = {13, 8, 9, 10, 11, 12};
    private int[] frame20 = {20};
    private int[] frames22To24Loop = {22, 23, 24, 23};
    private int[] frame8 = {8};
    private int[] frame27 = {27};
    private int[] frame26 = {26};
    private int[] frames17To19Loop = {17, 18, 19, 18};
    private int[] frames14To15 = {14, 15};
    private int[] frame25 = {25};
    private int[] frame21 = {21};
    private int[] frame16 = {16};
    private int[] slowFrames0To2Loop = {0, 0, 1, 1, 2, 2, 1, 1};
    private boolean jumping = false;
    private short robotX;
    private short robotY;
    // 0 = facing front, 1 = facing left (mirrored), 2 = facing right
    private short robotSpeedX;
    private short robotSpeedY;
    private Sprite robotSprite;
    private int robotFrameIndex;
    private int robotDirection;
    private short robotEnergy;
    private short robotFuel;
  private static final int HEALTHBAR_LEFT_X = 19;
  private static final int HEALTHBAR_TOP_Y = 5;
  private static final int HEALTHBAR_BG_W = 22;

  private static final int HEALTHBAR_H = 5;
    private boolean robotHit = false;
    private long hitTime;
    private boolean robotDead;
    private int deathTimer;
    private long jetpackTime;
    private boolean jetpackActive;
    /**
     * shotStates runs parallel to shotSprites by index, and a null sprite slot is free.
     */
    private byte[] shotStates = new byte[10];
    private Sprite[] shotSprites = new Sprite[10];
    private byte[] enemyShotStates = new byte[10];
    private Sprite[] enemyShotSprites = new Sprite[10];
    // Sign gives the direction, magnitude the next index into mineCounts; 0 means no horizontal motion.
    private byte[] mineStates = new byte[5];
    private Sprite[] mineSprites = new Sprite[5];
    private Sprite mineIconSprite;

  private static final byte BULLET_DIR_LEFT = 1;
  private static final byte BULLET_DIR_RIGHT = 2;

    private byte selectedMine;
    /**
     * Per-tick push distances for the boss, indexed by the magnitude of selectedMine.
     */
    private int[] mineCounts = {4, 4, 3, 2, 1};
    /**
     * Jump steps: the negative entries sum to -38 and the positive ones to +38. An unobstructed
     * jump of 18 ticks therefore returns to its starting height. Negative steps go through
     * stepHorizontally and positive ones through stepVertically; keep that split when editing.
     */
    private int[] shakeOffsets = {-6, -6, -5, -5, -4, -4, -3, -3, -2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
    private Sprite targetSprite = null;
    private int targetIndex;
    private static Random random = new Random();
    private byte foundKeys;
    private byte requiredKey;
    private Sprite explosionSprite;
	/**
	 * Shows frame 2 of the 15x11 icon strip in images[3].
	 */
    private Sprite flameSprite;
	/**
	 * Shows frame 1 of the icon strip and is placed at (55, 2).
	 */
    private Sprite smokeSprite;
    private boolean firstFrame = true;
    private char lastKeyChar;
    // horizontal scroll margins on the left and right of the player
    private int lastKeyCode;
    private int keyRepeatCount;
    // vertical scroll margins above (x) and below (y) the player
    private int x;
    private int y;
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean firePressed;
    private boolean jetpackPressed;
    private boolean running = false;
    private boolean runRequested = false;
    private int leftTapCount;
    private int rightTapCount;
    private int screenBottom = 149;
    private int menuWidth;
    private long levelStartTime;
    private long pauseTime;
    private Sprite[] hudSprites = new Sprite[4];
    private int enemiesKilled;
    private short levelNumberWidth;
    private byte bonusFound;
    private int scrollX;
    private int scrollY;
    private boolean hintsEnabled = true;
    private Vector hintLines = new Vector();
    private String hintText;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private int popupTimer;
    private String popupTitle;
    private int textOffset;
    private int textAreaBottom;
    private int linesPerPage;
    private String[] pageLines;
    private int[] pageLineWidths;
    private String playerName2;
    private String[] nameChars;
    private int nameCursor = 0;
    /**
     * Index 0 is a space, used for an empty cell.
     */
    private String nameAlphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private boolean nameEntered;
    private byte levelSecretFound;
    private byte levelBonusFound;
    private boolean vibrating;
    private byte hudBlink;
    private byte hudTimer;
    private long startTime;

  private static final int PLAYER_SPRITE_CELL = 12;
  private static final int PLAYER_SPRITE_W = 28;

    private Player musicPlayer;
    private Player levelPlayer;
    private Player effectPlayer;
    private Player gameOverMusicPlayer;
	/**
	 * Cut into 16x15 frames from images[10].
	 */
    private Sprite indicatorSprite;
	/**
	 * Ten slots each, created again on every difficulty 1 level start.
	 */
    private Sprite[] coinSprites;
    private byte[] debrisTypes;
	/**
	 * Rebuilt from images[24] in 24x23 frames at each difficulty 1 level start.
	 */
    private Sprite exitSprite;
    private byte exitState;
    private int[] animTilesA;
    private int[] animTilesB;
    private int[] animFrames;
    private short[][][] animationTable = new short[][][]
    {
        new short[][]
        {
            new short[]{1, 2, 3, 2},
            new short[]{16, 17, 18, 17},
            new short[]{31, 32, 33, 32},
            new short[]{46, 47, 48, 47},
            new short[]{76, 77, 78, 77},
            new short[]{97, 98, 99},
            new short[]{112, 113, 114},
            new short[]{127, 128, 129},
            new short[]{100, 102, 104},
            new short[]{101, 103, 105},
            new short[]{115, 117, 119},
            new short[]{116, 118, 120},
            new short[]{84, 85, 86},
            new short[]{4, 19, 34},
            new short[]{5, 20, 35},
            new short[]{6, 21, 36},
            new short[]{34, 19, 4},
            new short[]{35, 20, 5},
            new short[]{36, 21, 6},
            new short[]{10, 10, 25},
            new short[]{11, 11, 26},
            new short[]{12, 12, 27}
        },
        new short[0][],
        new short[][]
        {
            new short[]{90, 105},
            new short[]{61, 76, 91},
            new short[]{62, 77, 92},
            new short[]{63, 78, 93},
            new short[]{64, 79, 94},
            new short[]{65, 80, 95},
            new short[]{66, 81, 96},
            new short[]{91, 76, 61},
            new short[]{92, 77, 62},
            new short[]{93, 78, 63},
            new short[]{94, 79, 64},
            new short[]{95, 80, 65},
            new short[]{96, 81, 66}
        }
    };

    private int animationIndex;


    private static Image loadImage(int index) {
        try {
            images[index] = null;
            System.gc();
            images[index] = Image.createImage(new StringBuffer().append("/").append(imageFileNames[index]).append(".png").toString());
            return images[index];
        } catch (Exception e) {
            return null;
        }
    }

    private void releaseLevelData()
    {
        this.itemTable = null;
        this.objectSprites = null;
        this.kind2Frames = null;
        this.kind13X = null;
        this.kind13Y = null;
        this.kind13A = null;
        this.kind13B = null;
        this.enemyStates = null;
        this.kind14X = null;
        this.kind14Y = null;
        this.kind14A = null;
        this.animStates = null;
        this.animPhases = null;
        this.kind16X = null;
        this.kind16Y = null;
        this.bombCounts = null;
        this.kind16B = null;
        this.kind16C = null;
        this.kind17X = null;
        this.kind17Y = null;
        this.keyCounts = null;
        this.kind17B = null;
        this.kind17C = null;
        this.itemCounts = null;
        this.hopStartX = null;
        this.hopEndX = null;
        this.coinCounts = null;
        this.hopStates = null;
        this.hopPhases = null;
        this.tileLayer = null;
        this.decorLayer = null;
        this.cellCodes = null;
        this.cellTypes = null;
        this.cellIds = null;
        this.cellFlags = null;
        this.layerManager = null;
        System.gc();
    }

    private void loadLevel(int levelIndex) {
        InputStream stream = null;
        try {
            this.releaseLevelData();
            int kind2Index = 0;
            int kind13Index = 0;
            int kind14Index = 0;
            int kind16Index = 0;
            int kind17Index = 0;
            int jIndex = 0;
            int kind13Q = 0;

            this.layerManager = new LayerManager();
            stream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(levelIndex).append(".b").toString());
            DataInputStream data = new DataInputStream(stream);
            this.mapWidth = data.readChar();
            this.mapHeight = data.readChar();

            // Header: one count per object kind, used to size the per-kind arrays
            for (int i = 0; i < 25; ++i) {
                short size = data.readShort();
                switch (i) {
                    case 2 -> this.kind2Frames = new byte[size];
                    case 13 -> {
                        this.kind13X = new int[size];
                        this.kind13Y = new int[size];
                        this.kind13A = new byte[size];
                        this.kind13B = new byte[size];
                        this.enemyStates = new byte[size];
                    }
                    case 14 -> {
                        this.kind14X = new int[size];
                        this.kind14Y = new int[size];
                        this.kind14A = new byte[size];
                        this.animStates = new byte[size];
                        this.animPhases = new byte[size];
                    }
                    case 16 -> {
                        this.kind16X = new int[size];
                        this.kind16Y = new int[size];
                        this.bombCounts = new byte[size];
                        this.kind16B = new byte[size];
                        this.kind16C = new byte[size];
                    }
                    case 17 -> {
                        this.kind17X = new int[size];
                        this.kind17Y = new int[size];
                        this.keyCounts = new byte[size];
                        this.kind17B = new byte[size];
                        this.kind17C = new byte[size];
                    }
                    case 18 -> this.itemCounts = new int[size];
                    case 19 -> {
                        this.hopStartX = new int[size];
                        this.hopEndX = new int[size];
                        this.coinCounts = new byte[size];
                        this.hopStates = new byte[size];
                        this.hopPhases = new byte[size];
                    }
                }
            }

            this.cellCodes = new byte[this.mapWidth][this.mapHeight];
            this.cellTypes = new byte[this.mapWidth][this.mapHeight];
            this.cellIds = new byte[this.mapWidth][this.mapHeight];
            this.cellFlags = new byte[this.mapWidth][this.mapHeight];

            for (int x = 0; x < this.mapWidth; ++x) {
                for (int y = 0; y < this.mapHeight; ++y) {
                    this.cellCodes[x][y] = (byte) data.readUnsignedByte();
                    this.cellTypes[x][y] = (byte) data.readUnsignedByte();
                    this.cellIds[x][y] = (byte) data.readUnsignedByte();
                    this.cellFlags[x][y] = (byte) data.readUnsignedByte();
                }
            }

            // Three sections follow: each is either a tiled layer (0) or the object sprites (1)
            for (int i = 0; i < 3; ++i) {
                switch (data.readChar()) {
                    case 0 -> {
                        char imageIndex = data.readChar();
                        char tileWidth = data.readChar();
                        char tileHeight = data.readChar();
                        TiledLayer tiledLayer = new TiledLayer(this.mapWidth, this.mapHeight, images[imageIndex], tileWidth, tileHeight);
                        switch (i) {
                            case 0 -> this.tileLayer = tiledLayer;
                            case 1 -> this.decorLayer = tiledLayer;
                        }

                        for (int x = 0; x < this.mapWidth; ++x) {
                            for (int y = 0; y < this.mapHeight; ++y) {
                                tiledLayer.setCell(x, y, data.readUnsignedByte());
                            }
                        }
                    }
                    case 1 -> {
                        short spriteCount = data.readShort();
                        this.objectSprites = new Sprite[spriteCount];
                        this.itemTable = new int[spriteCount][2];

                        for (int x = 0; x < spriteCount; ++x) {
                            char imageIndex = data.readChar();
                            char tileWidth = data.readChar();
                            char tileHeight = data.readChar();
                            this.objectSprites[x] = new Sprite(images[imageIndex], tileWidth, tileHeight);
                            this.objectSprites[x].setPosition(data.readInt(), data.readInt());
                            this.objectSprites[x].setFrame(data.readUnsignedByte());
                            this.itemTable[x][0] = imageIndex;

                            switch (imageIndex) {
                                case '\u0002' -> {
                                    this.itemTable[x][1] = kind2Index;
                                    this.kind2Frames[kind2Index] = (byte) data.readUnsignedByte();
                                    ++kind2Index;
                                }
                                case '\r' -> {
                                    this.itemTable[x][1] = kind13Index;
                                    this.kind13X[kind13Index] = data.readShort();
                                    this.kind13Y[kind13Index] = data.readShort();
                                    this.kind13A[kind13Index] = (byte) data.readUnsignedByte();
                                    this.kind13B[kind13Index] = (byte) data.readUnsignedByte();
                                    this.enemyStates[kind13Index] = (byte) data.readUnsignedByte();
                                    ++kind13Index;
                                }
                                case '\u000e' -> {
                                    this.itemTable[x][1] = kind14Index;
                                    this.kind14X[kind14Index] = data.readShort();
                                    this.kind14Y[kind14Index] = data.readShort();
                                    this.kind14A[kind14Index] = (byte) data.readUnsignedByte();
                                    this.animStates[kind14Index] = (byte) data.readUnsignedByte();
                                    this.animPhases[kind14Index] = (byte) data.readUnsignedByte();
                                    ++kind14Index;
                                }
                                case '\u0010' -> {
                                    this.itemTable[x][1] = kind16Index;
                                    this.kind16X[kind16Index] = data.readShort();
                                    this.kind16Y[kind16Index] = data.readShort();
                                    this.bombCounts[kind16Index] = (byte) data.readUnsignedByte();
                                    this.kind16B[kind16Index] = (byte) data.readUnsignedByte();
                                    this.kind16C[kind16Index] = (byte) data.readUnsignedByte();
                                    ++kind16Index;
                                }
                                case '\u0011' -> {
                                    this.itemTable[x][1] = kind17Index;
                                    this.kind17X[kind17Index] = data.readShort();
                                    this.kind17Y[kind17Index] = data.readShort();
                                    this.keyCounts[kind17Index] = (byte) data.readUnsignedByte();
                                    this.kind17B[kind17Index] = (byte) data.readUnsignedByte();
                                    this.kind17C[kind17Index] = (byte) data.readUnsignedByte();
                                    ++kind17Index;
                                }
                                case '\u0012' -> {
                                    this.itemTable[x][1] = jIndex;
                                    this.itemCounts[jIndex] = data.readShort();
                                    ++jIndex;
                                }
                                case '\u0013' -> {
                                    this.itemTable[x][1] = kind13Q;
                                    this.hopStartX[kind13Q] = data.readShort();
                                    this.hopEndX[kind13Q] = data.readShort();
                                    this.coinCounts[kind13Q] = (byte) data.readUnsignedByte();
                                    this.hopStates[kind13Q] = (byte) data.readUnsignedByte();
                                    this.hopPhases[kind13Q] = (byte) data.readUnsignedByte();
                                    ++kind13Q;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                stream.close();
            } catch (Throwable e) {
            }
        }
    }

    private static int measureDigits(String score) {
        int width = 0;
        for (int i = 0; i < score.length(); ++i) {
            int digit = "0123456789".indexOf(score.charAt(i));
            if (digit >= 0) {
                width += digitWidths[digit] - 1;
            }
        }
        return width;
    }

    private static void drawDigits(String score, int x, int y, Graphics g) {
        for (int i = 0; i < score.length(); ++i) {
            int digit = "0123456789".indexOf(score.charAt(i));
            if (digit >= 0) {
                g.setClip(x, y, digitWidths[digit], 9);
                // shift the digit strip left so only this digit shows inside the clip
                int offset = 0;
                for (int j = 0; j < digit; ++j) {
                    offset += digitWidths[j];
                }
                g.drawImage(digitsImage, x - offset, y, 20);
                x += digitWidths[digit] - 1;
            }
        }
    }

    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        this.graphics = getGraphics();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("A", false);
            recordId = store.enumerateRecords(null, null, false).nextRecordId();
            byte[] record = store.getRecord(recordId);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            this.hintsEnabled = stream.readBoolean();
            sessionScore = stream.readInt();
            volumeLevel = stream.readInt();
            vibrateEnabled = stream.readBoolean();
            this.bestAttempts = stream.readInt();
            store.closeRecordStore();
        } catch (Exception e) {
            this.saveSettings();
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable e) {
            }
        }
        this.activeMenu = this.defaultMenu;
        this.attempts = this.bestAttempts;
        this.updateDifficulty();
        switch (this.difficulty) {
            case 0:
                this.loadSteps = new int[]{1, 2, 3, 4, 5, 10, 6, 7, 8, 0, 9, 13, 15, 17, 19};
                break;
            case 1:
                this.loadSteps = new int[]{1, 2, 3, 4, 5, 10, 6, 7, 8, 23, 11, 21, 24};
                break;
            case 2:
                this.loadSteps = new int[]{1, 2, 3, 4, 5, 10, 6, 7, 8, 22, 20, 16, 18, 14, 12};
                break;
            default:
                break;
        }
        try {
            digitsImage = Image.createImage("/n.png");
        } catch (Exception e) {
        }
        try {
            logoImage = Image.createImage("/l.png");
        } catch (Exception e) {
        }
        this.textAreaBottom = 139;
        this.levelNumberWidth = (short) measureDigits(new StringBuffer().append(String.valueOf(1)).append("0").toString());
        String[] options = new String[4];
        options[0] = new StringBuffer().append(messages[11]).append(" ")
                .append(this.hintsEnabled ? messages[9] : messages[10]).toString();
        options[1] = new StringBuffer().append(messages[7]).append(" ")
                .append(volumeLevel == 0 ? messages[10] : new StringBuffer().append(String.valueOf(volumeLevel)).append("%").toString())
                .toString();
        options[2] = new StringBuffer().append(messages[8]).append(" ")
                .append(vibrateEnabled ? messages[9] : messages[10]).toString();
        options[3] = messages[12];
        this.menuOptions = options;
        this.menuIndex = 1;
        this.menuWidth = maxStringWidth(this.defaultMenu, smallFont);
        this.menuWidth = this.menuWidth < maxStringWidth(this.gameMenu, smallFont) ? maxStringWidth(this.gameMenu, smallFont) : this.menuWidth;
        this.menuWidth = this.menuWidth < maxStringWidth(this.menuOptions, smallFont) ? maxStringWidth(this.menuOptions, smallFont) : this.menuWidth;
        this.menuWidth += 10;
        this.linesPerPage = 125 / mainFont.getHeight();
        this.pageLines = new String[this.linesPerPage];
        this.pageLineWidths = new int[this.linesPerPage];
        this.loadScores();
        this.musicPlayer = this.loadMusic("m", -1);
        this.levelPlayer = this.loadMusic("ld", 1);
        this.effectPlayer = this.loadMusic("v", 1);
        this.setState(0);
    }

    private static int maxStringWidth(String[] strings, Font font) {
        int max = 0;

        for (int i = 0; i < strings.length; ++i) {
            if (max < font.stringWidth(strings[i])) {
                max = font.stringWidth(strings[i]);
            }
        }

        return max;
    }

    private static int toUnsigned(byte b) {
        return ((b & 127) + (b < 0 ? 128 : 0));
    }

    public final void showNotify() {
        this.render();
        if (this.state == 1) {
            Display.getDisplay(AppMidlet.instance).callSerially(this);
        }
    }

    public final void hideNotify() {
    }

    private void setState(int newState) {
        this.state = newState;
        this.frameCounter = 0;

        switch (newState) {
            case 3:
                this.frameCounter = 0;
                return;
            case 10:
                this.deathTimer = 0;
                this.startTime = 0L;
                this.activeMenu = this.defaultMenu;
                return;
            case 12:
                this.deathTimer = 0;
                this.startTime = (System.currentTimeMillis() - this.startTime) / 1000L;
                return;
            case 19:
                this.nameChars = new String[6];

                for (int i = 0; i < 6; ++i) {
                    this.nameChars[i] = i < this.playerName2.length() ? this.playerName2.substring(i, i + 1) : " ";
                }

                this.textLines = appendString(messages[33], smallFont, 104);
                break;
            default:
                break;
        }
    }

    private void updateDifficulty() {
        if (this.attempts <= 7) {
            this.difficulty = 0;
        } else if (this.attempts > 7 && this.attempts <= 9) {
            this.difficulty = 1;
        } else {
            if (this.attempts <= 9) {
                return;
            }

            this.difficulty = 2;
        }
    }
	
	/////////////////////////////////
	// GAME STATE LOGIC
	/////////////////////////////////

	/** 
	 * The knock knock non stop function
	 */
	public final void run() {
		Thread.yield();
		
		pauseTime = System.currentTimeMillis();

		switch (state) {
			case 0:
				// nothing happens in the splash state
				break;
			
			case 1:
				// 0 marks the first step, which then stores the current second.
				if (frameCounter == 0) {
					frameCounter = (int)(System.currentTimeMillis() / 1000);
				}
				
				// Moves on after more than two whole seconds have passed.
				if (System.currentTimeMillis() / 1000 > (frameCounter + 2)) {
					
					try {
						// Drops the old image before loading the next one. If loading fails,
						// logoImage stays null and render draws the text fallback.
						logoImage = null;
						logoImage = Image.createImage("/s.png");
					} catch (Exception e) {
					}
					
					setState(2);
					render();
				}
				
				Display.getDisplay(AppMidlet.instance).callSerially(this);
				break;
				
			case 2:
				// Loads one image per step so the load bar is repainted between images.
				if (frameCounter < loadSteps.length) {
					loadImage(loadSteps[frameCounter]);
					frameCounter ++;
					
					render();
					Display.getDisplay(AppMidlet.instance).callSerially(this);
				}
				else {
					logoImage = null;
					
					targetSprite = new Sprite(images[4], 55, 22);
					
					flameSprite = new Sprite(images[3], 15, 11);
					explosionSprite = new Sprite(images[3], 15, 11);
					smokeSprite = new Sprite(images[3], 15, 11);
					indicatorSprite = new Sprite(images[10], 16, 15);
	
					flameSprite.setFrame(2);
					explosionSprite.setFrame(3);
					smokeSprite.setFrame(1);
					smokeSprite.setPosition(55, 2);
					
					updateDifficulty();
					loadLevel(difficulty);
					System.gc();
					
					setState(3);
					render();
				}
				
				break;

			// Spinner: a positive frameCounter turns forward and a negative one turns back. Each
			// step moves it one further from 0, and at +5 or -5 the index moves one place,
			// wrapping at the ends, and stepping stops. A frameCounter of 0 means idle.
			case 3:
				if (frameCounter > 0) {
					frameCounter ++;
					if (frameCounter == 5) {
						frameCounter = 0;
						
						mainMenuIndex ++;
						if (mainMenuIndex == activeMenu.length) {
							mainMenuIndex = 0;
						}
						
						render();
					}
					else {
						render();
						Display.getDisplay(AppMidlet.instance).callSerially(this);
					}
				}
				else if (frameCounter < 0) {
					frameCounter --;
					if (frameCounter == -5) {
						frameCounter = 0;
						
						mainMenuIndex --;
						if (mainMenuIndex < 0) {
							mainMenuIndex = activeMenu.length - 1;
						}
						
						render();
					}
					else {
						render();
						Display.getDisplay(AppMidlet.instance).callSerially(this);
					}
				}
				
				break;
				
			case 4:
				if (frameCounter > 0) {
					frameCounter ++;
					if (frameCounter == 5) {
						frameCounter = 0;
						
						menuTop ++;
						if (menuTop == menuOptions.length) {
							menuTop = 0;
						}
						
						render();
					}
					else {
						render();
						Display.getDisplay(AppMidlet.instance).callSerially(this);
					}
				}
				else if (frameCounter < 0) {
					frameCounter --;
					if (frameCounter == -5) {
						frameCounter = 0;
						
						menuTop --;
						if (menuTop < 0) {
							menuTop = menuOptions.length - 1;
						}
						
						render();
					}
					else {
						render();
						Display.getDisplay(AppMidlet.instance).callSerially(this);
					}
				}
				
				break;

			// Menu switch animation: frameCounter counts 1..4, then jumps to -5 and counts up to
			// 0, for ten frames in all. render shows the old list while the count is positive and
			// the new one while it is negative. At 0 the target spinner state takes over.
			case 5:
			case 6:
				if (frameCounter == 0) {
					setState(state == 5 ? 4 : 3);
					
					render();
				}
				else {
					frameCounter ++;
					
					if (frameCounter == 5) {
						frameCounter = -5; // to switch!
					}
					
					render();
					Display.getDisplay(AppMidlet.instance).callSerially(this);
				}
					
				break;

			case 7:
				setMusic(effectPlayer);
				updateDifficulty();
				
				switch (difficulty) {
					// One image from each difficulty's set shows whether that set is already
					// loaded. Only a missing set causes all images to be released and the set to
					// be reloaded.
					case 0:
						if (images[0] == null) {
							releaseSprites();
							releaseImages();
							
							loadImage(0);
							loadImage(13);
							loadImage(17);
							loadImage(19);
							loadImage(15);
							loadImage(9);
						}
						
						break;
					case 1:
						if (images[23] == null) {
							releaseSprites();
							releaseImages();
							
							loadImage(23);
							loadImage(21);
							loadImage(24);
							loadImage(11);
						}
						
						// Difficulty 1 gets a new fireball and empty event slots on every level
						// start.
						exitSprite = null;
						exitSprite = new Sprite(images[24], 24, 23);
						coinSprites = new Sprite[10];
						debrisTypes = new byte[10];

						break;

					case 2:
						if (images[22] == null) {
							releaseSprites();
							releaseImages();
							
							loadImage(22);
							loadImage(20);
							loadImage(18);
							loadImage(16);
							loadImage(14);
							loadImage(12);
						}
						
						break;
				}
				
				// Level ids are offset by 3; the load state passes the difficulty itself as the
				// id.
				loadLevel(attempts + 3);
				System.gc();
				
				initLevel();

				// Levels 0, 8 and 10 show an intro text page first. startTime is set here only for
				// levels that start straight away.
				if (attempts == 0 && hintsEnabled) {
					textLines = appendString(messages[34], smallFont, 104);
					setState(20);
					render();
				}
				else if (attempts == 8 && hintsEnabled) {
					textLines = appendString(messages[35], smallFont, 104);
					setState(20);
					render();
				}
				else if (attempts == 10 && hintsEnabled) {
					textLines = appendString(messages[36], smallFont, 104);
					setState(20);
					render();
				}
				else {
					startTime = System.currentTimeMillis();
					setState(8);
					Display.getDisplay(AppMidlet.instance).callSerially(this);
				}
				break;

			case 8:
			case 10:
				// the game area, get the key states
				int keyStates = getKeyStates();
				leftPressed = (keyStates & LEFT_PRESSED) != 0;
				rightPressed = (keyStates & RIGHT_PRESSED) != 0;
				firePressed = (keyStates & UP_PRESSED) != 0;
				jetpackPressed = (keyStates & DOWN_PRESSED) != 0;
				
				// These forced directions add to the real keys, so both flags together press left,
				// right and up.
				if (upPressed) {
					// move up and left
					leftPressed = true;
					firePressed = true;
				}
				if (downPressed) {
					// move up and right
					rightPressed = true;
					firePressed = true;
				}
				
				updateGame(leftPressed, rightPressed, firePressed, jetpackPressed);
				
				render();
				Display.getDisplay(AppMidlet.instance).callSerially(this);
				break;
			
			case 9:
				render();
				break;
				
			case 11:
				releaseSprites();
				
				try {
					logoImage = Image.createImage("/go.png");
				} catch (Throwable thr) {
				}
				
				render();
				break;
			
			case 12:
				// The death music starts only on the first step of the animation, which lasts 16
				// steps.
				if (deathTimer == 0) {
					setMusic(levelPlayer);
				}
				
				deathTimer++;
				if (deathTimer == 16) {
					releaseLevelData();
					releaseSprites();
					// A death on level 17 ends with the text in messages[37] and resets the menu
					// to the default one.
					if (attempts == 17) {
						textLines = appendString(messages[37], smallFont, 104);
						activeMenu = defaultMenu;
						setState(21);
						render();
					} 
					else {
						setState(14);
						render();
					}
				}
				else {
					render();
					Display.getDisplay(AppMidlet.instance).callSerially(this);
				}
				break;
				
			case 15:
				if (frameCounter == 0) {
					setState(16);	
					render();
				}
				else {
					frameCounter ++;
					
					if (frameCounter == 5) {
						frameCounter = -5;
					}

					render();
					Display.getDisplay(AppMidlet.instance).callSerially(this);
				}
				break;
				
			case 16:
				if (frameCounter > 0) {
					frameCounter ++;
					if (frameCounter == 5) {
						frameCounter = 0;
						
						attempts ++;
						if (attempts > bestAttempts) {
							attempts = 0;
						}
						
						render();
					}
					else {
						render();
						Display.getDisplay(AppMidlet.instance).callSerially(this);
					}
				}
				else if (frameCounter < 0) {
					frameCounter --;
					if (frameCounter == -5) {
						frameCounter = 0;
						
						attempts --;
						if (attempts < 0) {
							attempts = bestAttempts;
						}
						
						render();
					}
					else {
						render();
						Display.getDisplay(AppMidlet.instance).callSerially(this);
					}
				}
			
				break;
		}
	}
	
	/**
	 * Splits the text into lines for the text pages, a "\n" word starts a new line.
	 */
	private Vector appendString(String str, Font fnt, int boxWidth) {
		Vector result = new Vector();
		// The trailing space lets the last word be found by indexOf like every other word.
		String str2 = str.concat(" ");
		int start = 0;
		int lineStart = 0;
		int pos;
		
		for (; (pos = str2.indexOf(" ", start)) != -1; start = pos + 1) {
			// The width includes the current word, so a line breaks before the word that would
			// overflow, and that word starts the next line. A lone "\n" word also forces a break.
			if (fnt.stringWidth(str2.substring(lineStart, pos)) > 104 || str2.substring(start, pos).equals("\n")) {
				if (!str2.substring(lineStart, start).trim().equals("")) {
					result.addElement(str2.substring(lineStart, start).trim());
				}
				
				int nextLineStart;
				if (str2.substring(start, pos).equals("\n")) {
					// This holds only when the line contains nothing but the marker, so two "\n"
					// words in a row give an empty line.
					if (str2.substring(lineStart, pos).equals("\n")) {
						result.addElement("");
					}
					// Skips past the "\n" marker so it never shows in the text.
					nextLineStart = pos + 1;
				} else {
					nextLineStart = start;
				}
				lineStart = nextLineStart;
			}
		}
		
		if (!str2.substring(lineStart, start).trim().equals("")) {
			result.addElement(str2.substring(lineStart, start).trim());
		}
	
		cameraX = 0;
		// Gives the index of the last page, not the count. With a 13 px font a page holds 125 / 13
		// = 9 lines: 18 lines give 2 - 1 = 1, 19 lines give 2 - 0 = 2, and no lines give -1.
		pageCount = (result.size() / (125 / fnt.getHeight())) - ((result.size() % (125 / fnt.getHeight()) == 0) ? 1 : 0);
		return result;
	}

	/**
	 * updates the view - switches on the state and paints the screen.
	 */
	private void render() {
		// Nothing is painted before a graphics object is set.
		if (graphics != null) {
			graphics.setClip(0, 0, 128, 149);
			// render the state
			switch (state) {
				case 0:
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, 128, 149);
					
					graphics.setColor(0xffffff);
					graphics.setFont(mainFont);
					graphics.drawString(messages[0], 64, 74, Graphics.BASELINE | Graphics.HCENTER);

					graphics.drawString(messages[1], 5, 144, Graphics.BASELINE | Graphics.LEFT);
					graphics.drawString(messages[2], 123, 144, Graphics.BASELINE | Graphics.RIGHT);
					
					break;
				
				case 1:
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, 128, 149);
					
					graphics.setColor(0xffffff);
					
					if (logoImage == null) {
						graphics.setFont(mainFont);
						graphics.drawString("(C) 2006", 64, 74, Graphics.BASELINE | Graphics.HCENTER);
						
						graphics.drawString("Example Studio", 64, 74 + graphics.getFont().getHeight(), Graphics.BASELINE | Graphics.HCENTER);
					}
					else {
						graphics.drawImage(logoImage, 64, 74, Graphics.VCENTER | Graphics.HCENTER);
					}
					
					break;
					
				case 2:
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, 128, 149);
					
					// Computes frameCounter * 108 / loadSteps.length with fractions cut to
					// 1/256. With 5 of 20 images loaded: (5 << 16) / (20 << 8) = 64, times 108 =
					// 6912, shifted right by 8 gives 27 pixels.
					int loadBarWidth = ( ( ( ( (frameCounter << 8) << 8 ) / (loadSteps.length << 8) ) * 108 ) << 8) >> 8 >> 8;
					
					if (logoImage != null) {
						graphics.drawImage(logoImage, 64, 74, Graphics.VCENTER | Graphics.HCENTER);					
						
						graphics.setColor(0x000000);
					}
					else {
						graphics.setFont(smallFont);
						graphics.setColor(0xeceeec);
						graphics.drawString("Roboros 2", 64, 10 + smallFont.getHeight(), Graphics.BASELINE | Graphics.HCENTER);
						
						graphics.drawString(messages[13], 64, 136, Graphics.BASELINE | Graphics.HCENTER);
						
						graphics.setColor(0x646464);
					}
					
					graphics.fillRect(10, 140, 108, 3);
					
					graphics.setColor(0xeceeec);
					graphics.fillRect(10, 140, loadBarWidth, 3);
				
					break;
				
				case 3:
					drawSpinner(activeMenu, mainMenuIndex, 62, 75, frameCounter, 0);
					break;
					
				case 4:
					drawSpinner(menuOptions, menuTop, 62, 75, frameCounter, 0);
					break;
					
				case 5:
					if (frameCounter > 0) {
						drawSpinner(activeMenu, mainMenuIndex, 62, 75, 0, frameCounter);
					}
					else {
						drawSpinner(menuOptions, menuTop, 62, 75, 0, frameCounter);
					}
					break;
					
				case 6:
					if (frameCounter > 0) {
						drawSpinner(menuOptions, menuTop, 62, 75, 0, frameCounter);
					}
					else {
						drawSpinner(activeMenu, mainMenuIndex, 62, 75, 0, frameCounter);
					}
					break;
				
				case 7:
					graphics.setFont(mainFont);
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, 128, 149);
					
					graphics.setColor(0xffffff);
					graphics.drawString(messages[14] + " " + (attempts + 1), 64, 74 - (smallFont.getHeight() / 2), Graphics.BASELINE | Graphics.HCENTER);
							
					graphics.drawString(messages[13], 64, 149 - smallFont.getHeight() - 2, Graphics.BASELINE | Graphics.HCENTER);
					
					break;
				
				case 8:
					paintFrame();
					break;
					
				case 9:
					if (frameReady) {
						paintFrame();
					}
					
					String lives = null;
					// enemiesKilled values 0 to 3 select the message.
					switch (enemiesKilled) {
						case 0: 
							lives = messages[17];
							break;
							
						case 1: 
							lives = messages[16];
							break;
							
						case 2: 
							lives = messages[18];
							break;
							
						case 3: 
							lives = messages[20];
							break;
					}
					lives = lives.concat(" " + messages[19]);

					int btnWidth = mainFont.stringWidth(messages[15]);
					int livesWidth = mainFont.stringWidth(lives);
					// The panel fits the wider of the two lines plus 40 px and is centred on (64,
					// 74).
					btnWidth = (btnWidth > livesWidth) ? btnWidth : livesWidth;
					btnWidth += 40;
					
					int btnHeight = mainFont.getHeight() * 2 + 50;
					
					int bsy = 74 - mainFont.getHeight();
					
					drawPanel(64 - btnWidth / 2, 74 - btnHeight / 2, btnWidth, btnHeight);
					
					graphics.setFont(mainFont);
					graphics.setColor(0xeceeec);
					graphics.drawString(messages[15], 64, bsy, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString(lives, 64, bsy + mainFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
					
					break;
					
				case 10:
					paintFrame();
					drawTransition();
					break;
					
				case 11:
					if (logoImage == null) {
						graphics.setColor(0x000000);
						graphics.fillRect(0, 0, 128, 149);

						graphics.setColor(0xffffff);
						graphics.drawString(messages[39], 64, 74, Graphics.BASELINE | Graphics.HCENTER);
					}
					else {
						graphics.drawImage(logoImage, 64, 74, Graphics.VCENTER | Graphics.HCENTER);
					}
					
					break;
					
				case 12:
					paintFrame();
					drawTransition();
					break;

				case 13:
					if (logoImage != null) {
						graphics.drawImage(logoImage, 64, 74, Graphics.VCENTER | Graphics.HCENTER);
					}
					
					break;
				
				case 14:
					drawPanel(0, 0, 128, 149);

					graphics.setFont(largeFont);
					
					int halfFontHeight = largeFont.getHeight() / 2;
					
					graphics.setColor(0x000000);
					// Each result row takes two font heights, one for the label and one for the
					// value, and at most 4 rows fit. With a 13 px font: 125 / 13 / 2 = 4 rows,
					// each resY = 31 px high.
					int resultsCount = 125 / largeFont.getHeight() / 2;
					resultsCount = (resultsCount > 4) ? 4 : resultsCount;
					int resY = 125 / resultsCount;
					// time, result, two percentages
					if (resultsCount > 0) {
						int min = (int)(startTime / 60);
						int sec = (int)(startTime % 60);
						
						// Shows whole minutes and two-digit seconds: 125 gives "2:05".
						String timeString = min + ":" + (sec < 10 ? "0" : "") + sec;
						graphics.setColor(0xeceeec);
						// Labels sit a quarter of the way down the row and values three quarters
						// of the way down.
						graphics.drawString(messages[24], 13, 12 + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(timeString, 115, 12 + (resY / 2) + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.RIGHT);
					}
					if (resultsCount > 1) {
						graphics.setColor(0xffffff);
						graphics.drawString(messages[23], 13, resY + 12 + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.LEFT);
						String result = 
							(!nameEntered) ?	
								messages[27] : 
									(vibrating ? messages[29] : 
										messages[28]);
						graphics.drawString(result, 115, resY + 12 + (resY / 2) + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.RIGHT);
					}
					
					if (resultsCount > 2) {
						// Computes hudBlink * 100 / levelSecretFound in the same 1/256 steps. With 3
						// of 4: 192 * 100 = 19200, shifted right by 8 gives 75. Needs a non-zero
						// levelSecretFound.
						byte healthLeft = (byte)(((( ( hudBlink  <<  8) << 8 ) / ((levelSecretFound << 8)) * 100) << 8) >> 8 >> 8);
					
						graphics.setColor(0xeceeec);
						graphics.drawString(messages[26], 13, 12 + (resY * 2) + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(healthLeft + "%", 115, 12 + (resY * 2) + (resY / 2) + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.RIGHT);
					}
					
					// The second percentage is not shown on difficulty 1.
					if (resultsCount > 3 && difficulty != 1) {
						byte energyLeft = (byte)(((( ( hudTimer  <<  8) << 8 ) / ((levelBonusFound << 8)) * 100) << 8) >> 8 >> 8);
						graphics.setColor(0xffffff);
						graphics.drawString(messages[25], 13, 12 + (resY * 3) + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(energyLeft + "%", 115, 12 + (resY * 3) + (resY / 2) + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.RIGHT);
					}
					
					break;
					
				case 15:
					if (frameCounter > 0) {
						drawSpinner(activeMenu, mainMenuIndex, 62, 75, 0, frameCounter);
					}
					else {
						drawSpinner(choices, attempts, 62, 75, 0, frameCounter);
					}
					break;
					
				case 16:
					drawSpinner(choices, attempts, 62, 75, frameCounter, 0);
					break;
					
				case 17:
				case 20:
				case 21:
					drawTextPage(cameraX, smallFont);
					break;
					
				case 18:
					drawEntryList();
					break;
					
				case 19:
					drawNameEntry();
					break;
			}
			
			// finally repaint
			flushGraphics();
		}
	}
	
	/**
	 * Paints one page of the help text with the arrows for the previous and next pages.
	 */
	private void drawTextPage(int cameraX, Font font) {
		drawPanel(0, 0, 128, 149);
		// A page holds as many lines as fit in 125 px, and the block is centred on y = 74. cameraX
		// selects the page.
		int maxLines = 125 / font.getHeight();
		int startY = 74 - maxLines * font.getHeight() / 2;
		graphics.setFont(mainFont);
		graphics.setColor(0xeceeec);
		for (int i = 0; i < maxLines; ++ i) {
			if ((cameraX * maxLines) + i < textLines.size()) {
				graphics.drawString((String)textLines.elementAt((cameraX * maxLines) + i), 64, startY + (i * font.getHeight()), Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (isCountingDown()) {
		    // Three widening lines form a small triangle near the top, shown when an earlier page
		    // exists.
		    graphics.drawLine(getWidth()/2, 9,getWidth()/2, 9 );
		    graphics.drawLine(getWidth()/2 -1, 10,getWidth()/2 +1, 10 );
		    graphics.drawLine(getWidth()/2 -2, 11,getWidth()/2 +2, 11 );
		}
		if (hasNextPage()) {
			// A matching triangle near the bottom, widening downward, shows when a later page
			// exists.
			graphics.drawLine(getWidth()/2, 140,getWidth()/2, 140);
			graphics.drawLine(getWidth()/2 -1, 139,getWidth()/2 +1, 139);
			graphics.drawLine(getWidth()/2 -2, 138,getWidth()/2 +2, 138);
		}
	}

    
    
    private void drawSpinner(String[] items, int index, int x1, int y1, int phase, int shift)
    {
        // Room for three rows plus 20 px padding; a font height of 10 gives a 50 px box.
        int boxHeight = (3*smallFont.getHeight())+(5*4);

        // startTime 0 means no game is running: the menu is drawn on black and the tile layer is
        // painted over it afterwards. Otherwise the current frame shows behind a bordered box, and
        // drawing is clipped to its inside, 3 px in from each edge.
        if(startTime == 0L)
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 128, 149);
        }
        else
        {
        	
            paintFrame();
            int boxWidth = menuWidth;
            int boxX = 64-boxWidth/2;
            int boxY = 74-boxHeight/2;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            switch(difficulty)
            {
            case 0:
            	graphics.setColor(255,237,172);
                break;
            case 1:
            	graphics.setColor(215,235,255);
                break;
            case 2:
            	graphics.setColor(236,238,236);
                break;
            // Difficulty 3 sets no colour, so the border is drawn in the black used for the fill.
            case 3: break;
            }
            
            graphics.drawRect(boxX+1, boxY+1, boxWidth-3, boxHeight-3);
            graphics.setClip(64-(menuWidth-6)/2, 74-(boxHeight-6)/2, menuWidth-6, boxHeight-6);
        }

        // Neighbours wrap around, so a one-item list shows that item in all three rows.
        int prev = index - 1;
        if(prev < 0) prev = items.length - 1;
        int next = index + 1;
        if(next == items.length) next = 0;

        graphics.setFont(smallFont);
        // Anchor 65 is HCENTER|BASELINE. Rows are centred 2 px left of screen centre, one font
        // height apart around baseline 75.
        int textX = 64-2;

        if(phase == 0)
        {
            if(shift != 0)
            {
                int maxW = smallFont.stringWidth(items[prev]);
                if(maxW < smallFont.stringWidth(items[index])) maxW = smallFont.stringWidth(items[index]);
                if(maxW < smallFont.stringWidth(items[next])) maxW = smallFont.stringWidth(items[next]);

                int anchorX = textX + maxW/2;
                int pivotX = 64+2 + maxW/2;
                // pivotX is always 4 px right of anchorX, so delta is pivotX/5. A widest item of
                // 40 px gives (66+20)/5 = 17 px per shift step.
                int delta = (anchorX > pivotX ? anchorX : pivotX)/5;
                int offset = 0;
                offset = delta * Math.abs(shift);

                // A positive shift moves the current item left and its neighbours right; a
                // negative shift does the reverse.
                if(shift > 0)
                {
                    graphics.setColor(127, 127, 127);
                    graphics.drawString(items[prev], textX+offset, 75-smallFont.getHeight(), 65);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(items[index], textX-offset, 75, 65);
                    graphics.setColor(127, 127, 127);
                    graphics.drawString(items[next], textX+offset, 75+smallFont.getHeight(), 65);
                }
                if(shift < 0)
                {
                    graphics.setColor(127, 127, 127);
                    graphics.drawString(items[prev], textX-offset, 75-smallFont.getHeight(), 65);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(items[index], textX+offset, 75, 65);
                    graphics.setColor(127, 127, 127);
                    graphics.drawString(items[next], textX-offset, 75+smallFont.getHeight(), 65);
                }
            }
            else if(shift == 0)
            {
                graphics.setColor(127, 127, 127);
                graphics.drawString(items[prev], textX, 75-smallFont.getHeight(), 65);
                graphics.setColor(255, 255, 255);
                graphics.drawString(items[index], textX, 75, 65);
                graphics.setColor(127, 127, 127);
                graphics.drawString(items[next], textX, 75+smallFont.getHeight(), 65);
            }
        }

        // shade grows 25 per step and setColor rejects channels outside 0..255, so phase must stay
        // within -5..5. At 5 the channels are 127-125=2 and 125+127=252; at 6 the first goes
        // negative. drift nears one font height at 5: height 12 gives 2 px per step, 10 px at
        // phase 5.
        if(phase > 0)
        {
            int next2 = next + 1;
            if(next2 == items.length) next2 = 0;

            int shade = 25 * phase;
            int drift = (smallFont.getHeight()/5) * phase;

            graphics.setColor(127-shade, 127-shade, 127-shade);
            graphics.drawString(items[prev], textX, (75-smallFont.getHeight())-drift, 65);
            graphics.setColor(255-shade, 255-shade, 255-shade);
            graphics.drawString(items[index], textX, 75-drift, 65);
            graphics.setColor(shade+127, shade+127, shade+127);
            graphics.drawString(items[next], textX, (75+smallFont.getHeight())-drift, 65);
            graphics.setColor(shade, shade, shade);
            graphics.drawString(items[next2], textX, (75+(2*smallFont.getHeight()))-drift, 65);
        }

        // Mirror of the phase > 0 case: rows drift down and the item two above fades in.
        if(phase < 0)
        {
            int prev2 = prev - 1;
            if(prev2 < 0) prev2 = items.length - 1;

            int shade = 25 * Math.abs(phase);
            int drift = (smallFont.getHeight()/5) * Math.abs(phase);

            graphics.setColor(shade, shade, shade);
            graphics.drawString(items[prev2], textX, (75-(2*smallFont.getHeight()))+drift, 65);
            graphics.setColor(shade+127, shade+127, shade+127);
            graphics.drawString(items[prev], textX, (75-smallFont.getHeight())+drift, 65);
            graphics.setColor(255-shade, 255-shade, 255-shade);
            graphics.drawString(items[index], textX, 75+drift, 65);
            graphics.setColor(127-shade, 127-shade, 127-shade);
            graphics.drawString(items[next], textX, (75+smallFont.getHeight())+drift, 65);
        }

        if(startTime == 0L)
        {
            tileLayer.setPosition(-4, -10);
            tileLayer.paint(graphics);
        }
        else
        {
            // Restores the full-screen clip; without it, later drawing would stay confined to the
            // box.
            graphics.setClip(0, 0, 128, 149);
        }
    }
    
    private void drawEntryList()
    {
    	graphics.setFont(mainFont);
        drawPanel(0,0,128,149);

        graphics.setColor(236, 238, 236);
        // Centres the list on y 74: 5 entries at height 12 start at 74-30 = 44. Anchor 20 is
        // TOP|LEFT and 24 is TOP|RIGHT, so scores end at x 113.
        int startY = 74 - (linesPerPage * mainFont.getHeight()) / 2;

        for(int i = 0; i < linesPerPage; i++)
        {
            graphics.drawString(pageLines[i], 15, startY + i*mainFont.getHeight(), 20);
            graphics.drawString(String.valueOf(pageLineWidths[i]), 113, startY + i*mainFont.getHeight(), 24);
        }
    }
    
    private void drawNameEntry()
    {
        drawPanel(0,0,128,149);
        graphics.setFont(mainFont);
        graphics.setColor(236,238,236);
        graphics.drawString(messages[32], 64, 10, Graphics.HCENTER | Graphics.TOP);
        
        // One square cell per character, font height plus 4 wide, with the row centred on x 64.
        int spacing = mainFont.getHeight() + 4;
        int totalWidth = nameChars.length * spacing;
        int startX = 64 - totalWidth/2;
        int y = 15 + mainFont.getHeight();
        
        for(int i = 0; i < nameChars.length; i++)
        {
            if(nameCursor == i) graphics.setColor(255,255,255);
            else graphics.setColor(236,238,236);
            graphics.drawRect(startX + i*spacing + 1, y, mainFont.getHeight()+2, mainFont.getHeight()+2);
            graphics.drawString(nameChars[i], startX + i*spacing + spacing/2, y+2, Graphics.HCENTER | Graphics.TOP);
        }
        
        // draw cursor arrows
    	graphics.drawLine(startX + nameCursor*spacing + spacing/2, y-4, startX + nameCursor*spacing + spacing/2, y-4);
    	graphics.drawLine(startX + nameCursor*spacing + spacing/2-1, y-3, startX + nameCursor*spacing + spacing/2+1, y-3);
    	graphics.drawLine(startX + nameCursor*spacing + spacing/2-2, y-2, startX + nameCursor*spacing + spacing/2+2, y-2);
    	
    	// The lower arrow mirrors the upper one, its tip 3 px below the row of cells.
    	graphics.drawLine(startX + nameCursor*spacing + spacing/2, y+spacing+3, startX + nameCursor*spacing + spacing/2, y+spacing+3);
    	graphics.drawLine(startX + nameCursor*spacing + spacing/2-1, y+spacing+2, startX + nameCursor*spacing + spacing/2+1, y+spacing+2);
    	graphics.drawLine(startX + nameCursor*spacing + spacing/2-2, y+spacing+1, startX + nameCursor*spacing + spacing/2+2, y+spacing+1);
        
        graphics.setColor(236,238,236);
        int textY = y + spacing + 5;
        for(int i = 0; i < textLines.size(); i++)
        {
            graphics.drawString((String)textLines.elementAt(i), 64, textY + i*mainFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
        }
    }
    
    public final void keyPressed(int keyCode)
    {
        // Only keys 1 and 3 are tracked while held; every action is taken on release.
        upPressed = keyCode == KEY_NUM1;
        downPressed = keyCode == KEY_NUM3;
    }
    
    public final void keyReleased(int keyCode)
    {
        int virtualKey = 9999;
        // Key codes ±21 and ±22 are treated as soft keys and kept out of getGameAction; 9999
        // matches no game action. The actions compared below are UP 1, LEFT 2, RIGHT 5, DOWN 6 and
        // FIRE 8.
        if(Math.abs(keyCode) != 21 && Math.abs(keyCode) != 22)
            virtualKey = getGameAction(keyCode);
        if(keyCode == KEY_NUM1) upPressed = false;
        if(keyCode == KEY_NUM3) downPressed = false;

        boolean shootKey = keyCode == KEY_NUM5 || virtualKey == 8;
        // Key 1 counts as both left and up, and key 3 as both right and up. Where it matters,
        // handlers test left and right before up.
        boolean leftKey = keyCode == KEY_NUM4 || virtualKey == 2 || keyCode == KEY_NUM1;
        boolean rightKey = keyCode == KEY_NUM6 || virtualKey == 5 || keyCode == KEY_NUM3;
        boolean upKey = keyCode == KEY_NUM2 || virtualKey == 1 || keyCode == KEY_NUM1 || keyCode == KEY_NUM3;
        boolean downKey = keyCode == KEY_NUM8 || virtualKey == 6;
        boolean softLeftKey = Math.abs(keyCode) == 21;
        boolean softRightKey = Math.abs(keyCode) == 22;
        // Counts every key release, in any state.
        animationIndex++;

        switch(state)
        {
        case 0:
            // The left soft key turns sound on, restoring 50% if it was off; any other key mutes.
            // menuIndex starts at -1, so it must be set to a valid entry before this state is
            // reached.
            if(softLeftKey)
            {
                if(volumeLevel == 0) volumeLevel = 50;
                menuOptions[menuIndex] = messages[7] + " " + volumeLevel + "%";
            }
            else
            {
                volumeLevel = 0;
                menuOptions[menuIndex] = messages[7] + " " + messages[10];
            }
            setMusic(musicPlayer);
            setState(1);
            render();
            Display.getDisplay(AppMidlet.instance).callSerially(this);
            break;
            
        case 1: break;
        case 2: break;
        
        case 3:
            // Keys are taken only while frameCounter is 0. Up or down sets it to ±1 to start
            // moving the selection, and input waits until it is back at 0.
            if(frameCounter == 0)
            {
                if(downKey)
                {
                    frameCounter = 1;
                    Display.getDisplay(AppMidlet.instance).callSerially(this);
                }
                else if(upKey)
                {
                    frameCounter = -1;
                    Display.getDisplay(AppMidlet.instance).callSerially(this);
                }
                else if(softLeftKey || softRightKey || shootKey)
                {
                	// Entries are recognised by comparing their text with messages, so those
                	// strings must all differ.
                	if(activeMenu[mainMenuIndex].equals(messages[3]))
                	{
                		if(bestAttempts > 0)
                		{
                			// One choice per level up to bestAttempts+1: a bestAttempts of 2
                			// offers levels 1 to 3.
                			choices = new String[bestAttempts+1];
                			for(int i = 0; i <= bestAttempts; i++)
                			{
                				choices[i] = messages[14] + " " + String.valueOf(i+1);
                			}
                			setState(15);
                			frameCounter++;
                			render();
                			Display.getDisplay(AppMidlet.instance).callSerially(this);
                			// Leaves the switch, so none of the entry checks below run.
                			break;
                		}
                		else
                		{
                			getKeyStates();
            				resetState();
            				setState(7);
            				// From here on, the menu offers the in-game entries.
            				activeMenu = gameMenu;
                			render();
                			Display.getDisplay(AppMidlet.instance).callSerially(this);
                			break;
                		}
                	}
                	
                    if(activeMenu[mainMenuIndex].equals(messages[4]))
                    {
                        setState(5);
                        menuTop = 0;
                        frameCounter++;
                        render();
                        Display.getDisplay(AppMidlet.instance).callSerially(this);
                    }
                    else if(activeMenu[mainMenuIndex].equals(messages[5]))
                    {
                        textLines = appendString(messages[21], smallFont, 104);
                        setState(17);
                        render();
                    }
                    else if(activeMenu[mainMenuIndex].equals(messages[6]))
                    {
                    	AppMidlet.quit();
                    }
                    else if(activeMenu[mainMenuIndex].equals(messages[22]))
                    {
                        setState(18);
                        render();
                    }
                    else if(activeMenu[mainMenuIndex].equals(messages[30]))
                    {
                        // Resuming: while paused startTime holds elapsed time, and subtracting it
                        // from now turns it back into a start timestamp. Paused after 5000 ms and
                        // resumed at clock 20000, startTime becomes 15000, so elapsed time carries
                        // on from 5000.
                        startTime = System.currentTimeMillis() - startTime;
                        setState(8);
                        getKeyStates();
                        render();
                        Display.getDisplay(AppMidlet.instance).callSerially(this);
                        
                    }
                    else if(activeMenu[mainMenuIndex].equals(messages[31]))
                    {
						// Leaving a game: the sprites are released before System.gc(), and the
						// default menu replaces the in-game one.
						setMusic(musicPlayer);
                    	// Zero marks that no game is in progress; drawSpinner tests it to choose
                    	// the full-screen or the boxed menu.
                    	startTime = 0L;
                    	releaseSprites();
                        updateDifficulty();
                        loadLevel(difficulty);
                        System.gc();
                        activeMenu = defaultMenu;
                        mainMenuIndex = 0;
                        setState(3);
                        render();
                        Display.getDisplay(AppMidlet.instance).callSerially(this);
                    }
                }
            }
            break;
            
        case 4:
            if(frameCounter == 0)
            {
                if(downKey)
                {
                    frameCounter = 1;
                    Display.getDisplay(AppMidlet.instance).callSerially(this);
                    break;
                }
                if(upKey)
                {
                    frameCounter = -1;
                    Display.getDisplay(AppMidlet.instance).callSerially(this);
                    break;
                }
                if(softLeftKey || softRightKey || shootKey)
                {
                    // These are separate ifs, not else-if; only the vibrate branch returns early.
                    if(menuOptions[menuTop].startsWith(messages[11]))
                    {
                        hintsEnabled = !hintsEnabled;
                        menuOptions[menuTop] = messages[11] + " " + (hintsEnabled ? messages[9] : messages[10]);
                        render();
                    }
                    if(menuOptions[menuTop].startsWith(messages[7]))
                    {
                        // Steps 10 at a time up to 100, then off. From 100 it wraps to 0 and stops
                        // the music, and the next press gives 10.
                        volumeLevel += 10;
                        if(volumeLevel > 100) volumeLevel = 0;
                        if(volumeLevel == 0)
                        {
                            stopPlayer(musicPlayer, true);
                        }
                        else
                        {
                            setMusic(musicPlayer);
                            // If the VolumeControl lookup or setLevel fails, the level is left as
                            // is, but the menu text still updates.
                            try
                            {
                                VolumeControl vc = (VolumeControl)musicPlayer.getControl("VolumeControl");
                                vc.setLevel(volumeLevel);
                            }
                            catch(Exception e)
                            {
                            }
                        }
                        menuOptions[menuTop] = messages[7] + " " + (volumeLevel == 0 ? messages[10] : (String.valueOf(volumeLevel)+"%"));
                        render();
                    }
                    if(menuOptions[menuTop].startsWith(messages[8]))
                    {
                        vibrateEnabled = !vibrateEnabled;
                        menuOptions[menuTop] = messages[8] + " " + (vibrateEnabled ? messages[9] : messages[10]);
                        render();
                        // Returns so no later check sees the rewritten text.
                        return;
                    }
                    if(menuOptions[menuTop].equals(messages[12]))
                    {
                        setState(6);
                        frameCounter = frameCounter + 1;
                        Display.getDisplay(AppMidlet.instance).callSerially(this);
                        break;
                    }
                }
            }
            break;
            
        case 5: break;
        case 6: break;
        
        case 7:
            break;        
            
        case 8:
            if(softLeftKey || softRightKey)
            {
                // Pausing turns startTime from a start timestamp into elapsed time: started at
                // 10000 and paused at 15000 gives 5000. Each resume path reverses this, so every
                // pause must be matched by exactly one resume.
                startTime = System.currentTimeMillis() - startTime;
                activeMenu = gameMenu;
                setState(3);
                render();
                break;
            }
            if(shootKey)
            {
                // Only sets the flag; nothing is fired here.
                running = true;
                break;
            }
            if(keyCode == KEY_NUM0)
            {
                interactTile(true);
                jumping = !jumping;
                break;
            }
            if(keyCode == KEY_POUND)
            {
                // A shot that is already out is resolved instead of a new one being created.
                if(mineIconSprite != null)
                {
                    resolveBossHits();
                    break;
                }
                
                switch(bonusFound)
                {
                case 2:
					mineIconSprite = new Sprite(images[1], 12, 9);
					mineIconSprite.setFrame(1);

                    // Facing 1 sends the shot left (selectedMine -1), otherwise right. When
                    // checkCellFlag passes for the spot 16 px ahead, the sprite starts 16 px
                    // further out than the default x-6.
                    if(robotSpeedX == 1)
                    {
                        if(checkCellFlag((robotSprite.getX()+14) - 6 - 10, robotDirection - 9 + 1, 4))
                            mineIconSprite.setPosition((robotSprite.getX()+14) - 10 - 12, robotDirection - 9 + 1);
                        else
                            mineIconSprite.setPosition((robotSprite.getX()+14) - 6, robotDirection - 9 + 1);

                        selectedMine = -1;
                    }
                    else
                    {
                        if(checkCellFlag((robotSprite.getX()+14) + 6 + 10, robotDirection - 9 + 1, 8))
                            mineIconSprite.setPosition((robotSprite.getX()+14) + 10, robotDirection - 9 + 1);
                        else
                            mineIconSprite.setPosition((robotSprite.getX()+14) - 6, robotDirection - 9 + 1);

                        selectedMine = 1;
                    }

                    // Index 1 puts it just below the layer at index 0.
                    layerManager.insert(mineIconSprite, 1);
                    // requiredKey counts the uses left. At zero the powerup drops to 3 if bullets
                    // remain, otherwise to -1 for none, and the icons are laid out again.
                    requiredKey--;
                    if(requiredKey == 0)
                    {
                        bonusFound = foundKeys > 0 ? (byte)3 : -1;
                        layoutIcons();
                    }
                    break;
                    
                case 3:
                	fireBullet();
                    break;
                }
                break;
            }
            if(downKey)
            {
                break;
            }
            break;
            
        case 9:
            if(softLeftKey || softRightKey || shootKey)
            {
                getKeyStates();
                startTime = System.currentTimeMillis() - startTime;
                setState(8);
                Display.getDisplay(AppMidlet.instance).callSerially(this);
            }
            break;
            
        case 11:
        	setMusic(musicPlayer);
			finishRound();
			// Drops the reference so the image can be collected.
			logoImage = null;
            render();
            break;
            
        case 13:
            setState(14);
            render();
            break;
            
        case 10: break;
        
        case 14:
            if(softLeftKey || softRightKey || shootKey)
            {
                getKeyStates();
				// At 17 the run ends: attempts goes back to 16 and startTime is cleared before
				// finishRound.
				if(attempts == 17)
				{
					startTime = 0L;
					attempts = 16;
					finishRound();
					render();
				}
				else
				{
					setState(7);
					render();
					Display.getDisplay(AppMidlet.instance).callSerially(this);
				}
            }
            break;
			
        case 15: break;
        
        case 16:
            if(frameCounter == 0)
            {
                if(downKey)
                {
                    frameCounter = 1;
                    Display.getDisplay(AppMidlet.instance).callSerially(this);
                    break;
                }
                if(upKey)
                {
                    frameCounter = -1;
                    Display.getDisplay(AppMidlet.instance).callSerially(this);
                    break;
                }
                if(softLeftKey || softRightKey || shootKey)
                {
                    getKeyStates();
					resetState();
					setState(7);
                    render();
                    Display.getDisplay(AppMidlet.instance).callSerially(this);
                }
            }
            break;
            
        case 17:
        case 20:
        case 21:
            if(downKey)
            {
                if(hasNextPage())
                {
                	// Here cameraX is a page index, bounded by hasNextPage going down and
                	// isCountingDown going up.
                	cameraX++;
                    render();
                }
            }
            else
            {
                if(upKey)
                {
					if(isCountingDown())
					{
						cameraX--;
						render();
					}
                }
                else
                {
                    if(!softLeftKey && !softRightKey && !shootKey) break;
                    if(state == 20)
                    {
                    	getKeyStates();
						startTime = System.currentTimeMillis() - startTime;
						setState(8);
						Display.getDisplay(AppMidlet.instance).callSerially(this);
                    }
                    else
                    {
						if(state == 21)
						{
				            setState(13);
							try
							{
				                // Any Throwable, including running out of memory, skips to state
				                // 14 without the image.
				                logoImage = Image.createImage("/f.png");
							}
				            catch(Throwable t)
							{
				                setState(14);
							}
				            render();
						}
						else
						{
				            setState(3);
				            render();
						}
                    }
                }
            }
            break;
            
        case 18:
            if(softLeftKey || softRightKey || shootKey)
            {
                setState(3);
                render();
            }
            break;
            
        case 19:
            // confirm the entered name, or move the cursor / cycle the letter under it
            if(softLeftKey || shootKey || softRightKey)
            {
            	String nickname = "";
            	for(int i = 0; i < nameChars.length; i++)
            	{
            		nickname += nameChars[i];
            	}
            	// trim drops blank cells at either end, which hold spaces.
            	playerName2 = nickname.trim();
            	
            	saveScore();
            	updateDifficulty();
            	loadLevel(difficulty);
            	setState(18);
            }
            else if(leftKey)
            {
            	if(nameCursor > 0) nameCursor--;
            }
            else if(rightKey)
            {
            	if(nameCursor < nameChars.length-1) nameCursor++;
            }
            else if(upKey)
            {
            	// Letters cycle through alphabet and wrap: up from '9' gives ' ', and down from '
            	// ' gives '9'. Each cell must hold a single character from alphabet.
            	int index = nameAlphabet.indexOf(nameChars[nameCursor]);
            	if(index == nameAlphabet.length()-1) index = -1;
            	nameChars[nameCursor] = nameAlphabet.substring(index+1,index+2);
            }
            else if(downKey)
            {
            	int index = nameAlphabet.indexOf(nameChars[nameCursor]);
            	if(index == 0) index = nameAlphabet.length();
            	nameChars[nameCursor] = nameAlphabet.substring(index-1,index);
            }
            render();
            break;
        }
    }

	private boolean hasNextPage()
	{
		// Pages run from 0 to pageCount inclusive: a pageCount of 2 allows cameraX values 0, 1 and
		// 2.
		if(cameraX < pageCount)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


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
        popupTimer *= 10;

        // The table is kept in descending order. The new score goes above the first lower entry
        // and everything below shifts down one slot, dropping the last. A score not above any
        // entry leaves the table unchanged. A tie does not displace the existing entry.
        for (int i = 0; i < linesPerPage; i++) {
            if (popupTimer > pageLineWidths[i]) {
                for (int j = linesPerPage - 1; j > i; j--) {
                    pageLineWidths[j] = pageLineWidths[j - 1];
                    pageLines[j] = pageLines[j - 1];
                }
                pageLineWidths[i] = popupTimer;
                pageLines[i] = playerName2;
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

            // Record layout: linesPerPage pairs of UTF name and int score, then the current player
            // name last. Whatever reads this record must use the same order.
            for (int i = 0; i < linesPerPage; i++) {
                dataStream.writeUTF(pageLines[i]);
                dataStream.writeInt(pageLineWidths[i]);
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

        // Updates are throttled to one per 40 ms. pauseTime is compared with lastFrameTime, which
        // is only refreshed at the very end of this method. A skipped call returns before running
        // is read, so a fire press stays latched until a tick actually runs.
        if (pauseTime - lastFrameTime < 40) {
            return;
        }

        // fire is latched and then cleared, so one press fires at most once per executed tick.
        boolean fire = running;
        running = false;

        if (cooldown > 0) {
            cooldown--;
        }

        // Firing poses 10, 11 and 12 last a single tick before the saved state is restored.
        if (robotX == 10
                || robotX == 11
                || robotX == 12) {
            setPlayerAnimation(robotY);
            robotY = 0;
        }

        updatePlayerCenter();

        if (hintLines.size() != 0) {

            Sprite effect = null;

            // The loop runs backwards so removeElementAt does not skip the next effect. An effect
            // rises 2 px per tick and is removed when its animation wraps to frame 0.
            for (int i = hintLines.size() - 1; i >= 0; i--) {

                effect = (Sprite) hintLines.elementAt(i);
                effect.setPosition(effect.getX(), effect.getY() - 2);
                effect.nextFrame();

                if (effect.getFrame() == 0) {
                    hintLines.removeElementAt(i);
                    layerManager.remove(effect);
                }

            }
        }

        if (robotX == 9) {
            if (jumping) {
                robotSprite.nextFrame();
                if (checkCellFlags(robotFrameIndex, robotDirection + 2, 1, true)) {
                    movePlayer(0, 2);
                }

            } else {
                setPlayerAnimation(0);
                if (robotSpeedX == 0) {
                    robotSpeedX = 2;
                }
            }
        } else if (jumping) {
            switch (robotX) {
                case 0:
                case 1:
                case 2:
                case 5:
                case 6:
                case 8:
                    setPlayerAnimation(9);
                    if (checkCellFlags(robotFrameIndex, robotSprite.getY() + 5 - 5, 2, true)) {
                        movePlayer(0, -5);
                    }
                    break;
                case 12:
                    break;
                default:
                    jumping = false;
            }
        }

        for (int i = shotSprites.length - 1; i >= 0; i--) {

            if (shotSprites[i] != null) {
                int bulletCenterX = shotSprites[i].getX() + 2;
                int bulletCenterY = shotSprites[i].getY() + 2;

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
                            vibrating = true;

                            releaseShot(bulletCenterX, bulletCenterY, i);

                            break;
                    }
                    // releaseShot may have cleared this slot, so it is checked again before
                    // moving. Shots travel 7 px per tick; direction 1 is left, anything else
                    // right.
                    if (shotSprites[i] != null) {
                        if (shotStates[i] == 1) {
                            shotSprites[i].setPosition(shotSprites[i].getX() - 7, shotSprites[i].getY());
                        } else {
                            shotSprites[i].setPosition(shotSprites[i].getX() + 7, shotSprites[i].getY());
                        }

                        for (int j = 0; j < itemTable.length; j++) {
                            Sprite object = objectSprites[j];
                            if (object != null) {
                                if (objectSprites[j] != robotSprite) {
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
                                        if (shotSprites[i].collidesWith(objectSprites[j], false)
                                                && shotSprites[i].collidesWith(objectSprites[j], true)) {
                                            collectItem(j);
                                            layerManager.remove(shotSprites[i]);
                                            shotSprites[i] = null;
                                        }
                                        break;
                                    case 18:
                                        if (shotSprites[i].collidesWith(objectSprites[j], false)
                                                && shotSprites[i].collidesWith(objectSprites[j], true)) {
                                            addBlock(shotSprites[i].getX() + shotSprites[i].getWidth() / 2 - 13,
                                                    shotSprites[i].getY() + shotSprites[i].getHeight() / 2 - 12);
                                            // itemTable[j][1] selects a counter in itemCounts.
                                            // When that counter reaches exactly 0, popupHeight is
                                            // set to 15.
                                            itemCounts[itemTable[j][1]]--;
                                            if (itemCounts[itemTable[j][1]] == 0) {
                                                popupHeight = 15;
                                            }
                                            layerManager.remove(shotSprites[i]);
                                            shotSprites[i] = null;
                                        }
                                        break;
                                }
                                // The shot may have been consumed by this object. Stop scanning so
                                // shotSprites[i] is not dereferenced as null.
                                if (shotSprites[i] == null) {
                                    break;
                                }
                            }
                        }

                        if (shotSprites[i] != null && difficulty == 1) {
                            // Coins are only hit by shots when difficulty is 1.
                            for (int coinIndex = coinSprites.length - 1; coinIndex >= 0; coinIndex--) {
                                final Sprite coin = coinSprites[coinIndex];
                                if (coin != null) {
                                    if (shotSprites[i].collidesWith(coin, false)
                                            && shotSprites[i].collidesWith(coin, true)) {
                                        addBlock(coin.getX() + coin.getWidth() / 2 - 13,
                                                coin.getY() + coin.getHeight() / 2 - 12);
                                        // The width of the text "30" centres the score popup over
                                        // the coin. For example, coin x 100, width 12 and text
                                        // width 10 give x = 101.
                                        int counter = measureDigits(3 + "0");
                                        addScore(3, coin.getX() + (coin.getWidth() / 2) - (counter / 2), coin.getY() - 9);
                                        layerManager.remove(coin);
                                        coinSprites[coinIndex] = null;
                                        layerManager.remove(shotSprites[i]);
                                        shotSprites[i] = null;
                                    }
                                    if (shotSprites[i] == null) {
                                        break;
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }

        for (int i = enemyShotSprites.length - 1; i >= 0; i--) {
            if (enemyShotSprites[i] != null) {
                enemyShotSprites[i].nextFrame();

                // Enemy bullets vanish in cells without bit 16. A hit on the player costs 100
                // health, and otherwise a bullet moves 9 px per tick in its stored direction.
                if (!checkCellFlags(enemyShotSprites[i].getX() + enemyShotSprites[i].getWidth() / 2,
                        enemyShotSprites[i].getY() + enemyShotSprites[i].getHeight() / 2, 16, false)) {
                    layerManager.remove(enemyShotSprites[i]);
                    enemyShotSprites[i] = null;

                } else if (enemyShotSprites[i].collidesWith(robotSprite, false)
                        && enemyShotSprites[i].collidesWith(robotSprite, true)) {

                    addBlock(robotFrameIndex - 13, robotSprite.getY() + (12) - (12));
                    layerManager.remove(enemyShotSprites[i]);
                    enemyShotSprites[i] = null;
                    reduceHealth(100);
                    robotHit = true;

                } else {
                    switch (enemyShotStates[i]) {
                        case 1:
                            enemyShotSprites[i].setPosition(enemyShotSprites[i].getX() - (11 - 2), enemyShotSprites[i].getY());
                            break;
                        case 2:
                            enemyShotSprites[i].setPosition(enemyShotSprites[i].getX() + (11 - 2), enemyShotSprites[i].getY());
                            break;
                    }
                }
            }
        }

        switch (robotX) {
            case 13:
                if (targetIndex > 0) {

                    // The bomb animation advances every second tick. The player sprite leaves the
                    // layer manager at phase 2. When the animation wraps to frame 0 it is stepped
                    // back one frame to hold the last image, and the death state begins.
                    if (targetIndex % 2 == 0) {
                        targetSprite.nextFrame();
                    }

                    if (targetIndex == 2) {
                        layerManager.remove(robotSprite);
                    }

                    if (targetSprite.getFrame() == 0 && targetIndex > 1) {
                        targetSprite.prevFrame();
                        setState(10);
                        setPlayerAnimation(14);
                    }

                }

                targetIndex++;

                // Death finishes once the cell at offset (27, 22) from the bomb sprite has bit 1.
                if (checkCellFlag(targetSprite.getX() + 27, targetSprite.getY() + 22, 1)) {
                    moveBomb();
                }

                break;

            case 14:
                if (checkCellFlag(targetSprite.getX() + 27, targetSprite.getY() + 22, 1)) {
                    moveBomb();
                }
                deathTimer++;
                // State 14 lasts 16 ticks, at least about 640 ms at the 40 ms throttle, before
                // switching to state 11.
                if (deathTimer == 16) {
                    setState(11);
                }
                break;
        }

        scrollX = robotFrameIndex / 12;
        // The row is taken one pixel below the feet, so the cell being stood on is tested.
        scrollY = (robotDirection + 1) / 12;

        // cells that push the player sideways
        if (scrollX >= 0 && scrollY >= 0 && scrollX < mapWidth && scrollY < mapHeight) {
            switch (cellTypes[scrollX][scrollY]) {
                case 2:
                    if (robotX == 4 || robotX == 3 || robotX == 1 || robotX == 2 || robotX == 0) {
                        if (cellIds[scrollX][scrollY] == 1) {
                            if (checkCellFlag(robotFrameIndex - 3, robotDirection, 4) && checkCellFlag(robotFrameIndex - 3, robotDirection - 12, 4)) {
                                movePlayer(-3, 0);
                            }
                        }
                    }
                    break;
                case 3:
                    if (robotX == 4 || robotX == 3 || robotX == 1 || robotX == 2 || robotX == 0) {
                        if (cellIds[scrollX][scrollY] == 1) {
                            if (checkCellFlag(robotFrameIndex + 3, robotDirection, 8) && checkCellFlag(robotFrameIndex + 3, robotDirection - 12, 8)) {
                                movePlayer(3, 0);
                            }
                        }
                    }
                    break;
                case 6:
                    if (robotX == 1 || robotX == 2 || robotX == 0) {
                        if (cellIds[scrollX][scrollY] == 0) {
                            if (checkCellFlag(robotFrameIndex - 3, robotDirection, 4) && checkCellFlag(robotFrameIndex - 3, robotDirection - 12, 4)) {
                                movePlayer(-3, 0);
                            }
                        } else if (checkCellFlag(robotFrameIndex + 3, robotDirection, 8) && checkCellFlag(robotFrameIndex + 3, robotDirection - 12, 8)) {
                            movePlayer(3, 0);
                        }
                    } else if (robotX == 4 || robotX == 3) {
                        if (cellIds[scrollX][scrollY] == 0) {
                            if (checkCellFlag(robotFrameIndex - 3, robotDirection, 4)) {
                                movePlayer(-3, 0);
                            }
                        } else if (checkCellFlag(robotFrameIndex + 3, robotDirection, 8)) {
                            movePlayer(3, 0);
                        }
                    }
                    break;
            }
        }

        updateBullets();

        if (mineIconSprite != null) {

            // selectedMine is a signed index into mineCounts: negative pushes left, positive pushes
            // right, 0 is still. Each tick the magnitude grows by one, so the speed decays.
            // Starting from -1 or 1 the boss moves 4, 3, 2, 1 px, 10 px in total, and stops when
            // the index reaches mineCounts.length. Index 0 is never used for movement. Hitting a
            // wall cell stops the push at once.
            if (selectedMine < 0) {
                if (!checkCellFlag(mineIconSprite.getX() + 6 - mineCounts[-selectedMine], mineIconSprite.getY() + 9 - 1, 4)) {
                    selectedMine = 0;
                } else {
                    mineIconSprite.setPosition(mineIconSprite.getX() - mineCounts[-selectedMine], mineIconSprite.getY());
                    selectedMine--;
                    if (-selectedMine == mineCounts.length) {
                        selectedMine = 0;
                    }
                }
            } else if (selectedMine > 0) {
                if (checkCellFlag(mineIconSprite.getX() + 6 + mineCounts[selectedMine], mineIconSprite.getY() + 9 - 1, 8)) {
                    mineIconSprite.setPosition(mineIconSprite.getX() + mineCounts[selectedMine], mineIconSprite.getY());
                    selectedMine++;
                    if (selectedMine == mineCounts.length) {
                        selectedMine = 0;
                    }
                } else {
                    selectedMine = 0;
                }
            }

            // The boss drops 8 px per tick while the cell below its probe point (x+6, y+9) has bit
            // 1. If the drop ends inside a blocked cell it snaps to that cell's top. For example,
            // y+9 = 50 gives row 4, so y becomes 39 and the probe sits at 48.
            if (checkCellFlag(mineIconSprite.getX() + 6, mineIconSprite.getY() + 9, 1)) {
                mineIconSprite.setPosition(mineIconSprite.getX(), mineIconSprite.getY() + 8);
                if (!checkCellFlag(mineIconSprite.getX() + 6, mineIconSprite.getY() + 9, 1)) {
                    scrollY = (mineIconSprite.getY() + 9) / 12;
                    mineIconSprite.setPosition(mineIconSprite.getX(), scrollY * 12 - 9);
                }
            }

        }

        interactTile(false);

        scrollX = robotFrameIndex / 12;
        // This time the row is the cell the feet are in, used for damage and trigger cells.
        scrollY = robotDirection / 12;

        if (scrollX >= 0 && scrollY >= 0 && scrollX < cellTypes.length && scrollY < cellTypes[0].length) {

            switch (cellTypes[scrollX][scrollY]) {
                case 5:
                    if (cellIds[scrollX][scrollY] == 1) {
                        // jetpackActive doubles as a 1000 ms invulnerability window after each hit. A
                        // dying player (state 14) takes no further damage.
                        if (!jetpackActive && robotX != 14) {
                            reduceHealth(150);
                            robotHit = true;
                            jetpackTime = pauseTime + 1000L;
                            jetpackActive = true;
                            addBlock(robotFrameIndex - 13, robotSprite.getY() + (12) - (12));
                            if (vibrateEnabled) {
                                Display.getDisplay(AppMidlet.instance).vibrate(150);
                            }
                        }
                    }
                    break;
                case 7:
                    registerAttempt();
                    break;
                case 11:
                case 12:
                    if (cellIds[scrollX][scrollY] == 1) {
                        if (!jetpackActive && robotX != 14) {
                            reduceHealth(250);
                            robotHit = true;
                            jetpackTime = pauseTime + 1000L;
                            jetpackActive = true;
                            addBlock(robotFrameIndex - 13, robotSprite.getY() + (12) - (12));
                            if (vibrateEnabled) {
                                Display.getDisplay(AppMidlet.instance).vibrate(150);
                            }
                        }
                    }
                    break;
                case 16:
                    if (!jetpackActive && robotX != 14) {
                        reduceHealth(250);
                        robotHit = true;
                        jetpackTime = pauseTime + 1000L;
                        jetpackActive = true;
                        addBlock(robotFrameIndex - 13, robotSprite.getY() + (12) - (12));
                        if (vibrateEnabled) {
                            Display.getDisplay(AppMidlet.instance).vibrate(150);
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

            switch (robotX) {
                case 0:

                    // Bit 32 at the feet starts climbing. A type 10 cell underfoot calls
                    // snapToMarkers only once. runRequested latches until a horizontal move, a
                    // down press or no direction clears it.
                    if (checkCellFlags(robotFrameIndex, robotSprite.getY() + 25, 32, false)) {

                        setPlayerAnimation(8);
                    } else if (getCellValue(robotFrameIndex, robotDirection + 1, 0) == 10 && !runRequested) {
                        snapToMarkers(cellIds[scrollX][scrollY]);
                        runRequested = true;
                    } else if (!runRequested) {
                        robotSpeedY = robotX;

                        setPlayerAnimation(3);
                    }
                    break;
                case 1:
                case 2:

                    if (checkCellFlags(robotFrameIndex, robotSprite.getY() + 25, 32, false)) {

                        setPlayerAnimation(8);
                    } else {
                        robotSpeedY = robotX;

                        setPlayerAnimation(4);
                    }

                    break;
                case 5:

                    if (robotFuel == shakeOffsets.length) {

                        setPlayerAnimation(robotSpeedY);
                    } else {

                        if (shakeOffsets[robotFuel] > 0) {

                            stepVertically(0, shakeOffsets[robotFuel], 0);
                        } else {

                            stepHorizontally(0, shakeOffsets[robotFuel], 0);
                        }
                        robotFuel++;
                    }

                    if (fire) {
                        robotY = robotX;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 8:
                    if (checkCellFlags(robotFrameIndex, robotDirection + 3, 32, false)) {
                        movePlayer(0, 3);
                        robotSprite.nextFrame();
                    }
                    break;
                case 9:
                    if (checkCellFlag(robotFrameIndex, robotDirection + 5, 1)) {
                        movePlayer(0, 5);
                    }

                    if (fire) {
                        robotY = robotX;
                        setPlayerAnimation(12);
                        fireProjectile(13);
                    }

                    break;
            }

        } else if (down && !up) {

            switch (robotX) {
                case 0:
                case 1:
                case 2:

                    // "+ 25 - 24 - 3" works out to two pixels above the sprite's top edge.
                    if (checkCellFlags(robotFrameIndex, robotSprite.getY() + 25 - 24 - 3, 32, false) && !left && !right) {

                        setPlayerAnimation(8);
                    } else {
                        // A jump from idle records walking as the state to resume when it ends.
                        robotSpeedY = (robotX == 0) ? 1 : robotX;

                        // robotFuel must restart at 0. State 5 indexes shakeOffsets with it and ends
                        // the jump when it reaches the array length.
                        setPlayerAnimation(5);
                        robotFuel = 0;
                    }

                    break;
                case 3:
                case 4:

                    if (checkCellFlag(robotFrameIndex, robotDirection - 12, 2)) {

                        setPlayerAnimation(robotSpeedY);
                    }

                    break;
                case 5:

                    if (!left && !right) {

                        if (checkCellFlags(robotFrameIndex, robotSprite.getY() + 25 - 24, 32, false)) {

                            setPlayerAnimation(8);
                        } else {

                            reduceHealth(1);

                            if (robotFuel == shakeOffsets.length) {

                                setPlayerAnimation(robotSpeedY);
                            } else {

                                if (shakeOffsets[robotFuel] > 0) {

                                    stepVertically(0, shakeOffsets[robotFuel], 0);
                                } else {

                                    stepHorizontally(0, shakeOffsets[robotFuel], 0);
                                }
                                robotFuel++;

                                if (fire) {
                                    robotY = robotX;
                                    setPlayerAnimation(10);
                                    fireProjectile(13);
                                }
                            }
                        }
                    }
                    break;
                case 6:

                    if (checkCellFlags(robotFrameIndex, robotSprite.getY() + 25 - 24, 32, false)) {

                        setPlayerAnimation(8);
                    }

                    if (fire) {
                        robotY = robotX;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 7:

                    setPlayerAnimation(0);
                    break;
                case 8:

                    if (checkCellFlags(robotFrameIndex, robotSprite.getY() + 25 - 24 - 3, 32, false)) {
                        movePlayer(0, -3);
                        robotSprite.nextFrame();
                    }

                    break;
                case 9:

                    if (checkCellFlag(robotFrameIndex, robotSprite.getY() + 5 - 5, 2)) {
                        movePlayer(0, -5);
                        reduceHealth(3);
                    }

                    if (fire) {
                        robotY = robotX;
                        setPlayerAnimation(12);
                        fireProjectile(13);
                    }

                    break;
            }

            runRequested = false;

        }

        if (left && !right) {

            if (robotSpeedX == 2) {

                setSpriteTransform(robotSprite, 2, 1);
                robotSpeedX = 1;
                if (robotX == 5) {

                    robotSpeedY = 1;
                }
            }

            if (robotX == 0) {

                // From idle, a new press within 350 ms of the last walking step starts the 6 px
                // run (state 2), otherwise the 4 px walk (state 1). levelStartTime is only set by
                // walking steps. For example, a last step at 1000 ms and a press at 1300 ms gives
                // a run.
                setPlayerAnimation((levelStartTime + 350L > pauseTime) ? 2 : 1);
            }

            switch (robotX) {
                case 1:

                    // Leftward moves test bit 4 at both foot and head height (12 px up); rightward
                    // moves test bit 8 the same way. Each completed step costs 1 health, and
                    // climbing steps cost 3.
                    if (checkCellFlag(robotFrameIndex - 4, robotDirection, 4)
                            && checkCellFlag(robotFrameIndex - 4, robotDirection - 12, 4)) {

                        movePlayer(-4, 0);
                        reduceHealth(1);
                        levelStartTime = pauseTime;
                        robotSprite.nextFrame();
                    } else {

                        setPlayerAnimation(0);
                    }

                    if (fire) {

                        robotY = robotX;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 2:

                    if (checkCellFlag(robotFrameIndex - 6, robotDirection, 4)
                            && checkCellFlag(robotFrameIndex - 6, robotDirection - 12, 4)) {
                        movePlayer(-6, 0);
                        reduceHealth(1);
                        robotSprite.nextFrame();
                    } else {

                        setPlayerAnimation(0);
                    }

                    if (fire) {

                        robotY = robotX;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 3:

                    setPlayerAnimation(4);
                    break;
                case 4:

                    if (!checkCellFlag(robotFrameIndex - 2, robotDirection, 4)) {

                        setPlayerAnimation(3);
                    } else {

                        movePlayer(-2, 0);
                        reduceHealth(1);
                        robotSprite.nextFrame();
                    }

                    if (fire) {

                        robotY = robotX;
                        setPlayerAnimation(11);
                        fireProjectile(15);
                    }

                    break;
                case 5:

                    if (robotFuel == shakeOffsets.length) {

                        setPlayerAnimation(robotSpeedY);
                    } else {

                        reduceHealth(1);

                        if (shakeOffsets[robotFuel] > 0) {

                            if (robotSpeedY == 2) {

                                stepVertically(-6, shakeOffsets[robotFuel], 4);
                            } else {

                                stepVertically(-4, shakeOffsets[robotFuel], 4);
                            }
                        } else {

                            if (robotSpeedY == 2) {

                                stepHorizontally(-6, shakeOffsets[robotFuel], 4);
                            } else {

                                stepHorizontally(-4, shakeOffsets[robotFuel], 4);
                            }
                        }
                        robotFuel++;

                        if (fire) {

                            robotY = robotX;
                            setPlayerAnimation(10);
                            fireProjectile(13);
                        }

                    }

                    break;
                case 6:
                    // Mask 5 is the leftward bit 4 together with bit 1; mask 9 on the right side
                    // is bit 8 with bit 1.
                    if (checkCellFlag(robotFrameIndex - 2, robotDirection, 5)
                            && checkCellFlag(robotFrameIndex - 2, robotDirection - 12, 5)) {

                        movePlayer(-2, 0);
                    }
                    if (fire) {

                        robotY = robotX;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 7:

                    setPlayerAnimation(robotSpeedY);
                    break;
                case 8:

                    if (checkCellFlag(robotFrameIndex - 4, robotDirection, 4)
                            && checkCellFlag(robotFrameIndex - 4, robotDirection - 12, 4) && !down) {

                        setPlayerAnimation(1);
                        robotSprite.setPosition(robotSprite.getX() + 28, robotSprite.getY());
                        robotSprite.setTransform(2);
                        robotSpeedX = 1;
                        reduceHealth(1);
                    }

                    break;
                case 9:

                    if (checkCellFlag(robotFrameIndex - 5, robotDirection, 4)
                            && checkCellFlag(robotFrameIndex - 5, robotDirection - 12, 4)
                            && checkCellFlag(robotFrameIndex - 5, robotSprite.getY() + 5, 4)) {

                        movePlayer(-5, 0);
                        reduceHealth(3);
                    }

                    if (fire) {

                        robotY = robotX;
                        setPlayerAnimation(12);
                        fireProjectile(13);
                    }

                    break;

            }

            runRequested = false;

        } else if (right && !left) {

            if (robotSpeedX == 1) {
                robotSpeedX = 2;
                setSpriteTransform(robotSprite, 1, 2);
                if (robotX == 5) {
                    robotSpeedY = 1;
                }
            }

            if (robotX == 0) {

                setPlayerAnimation((levelStartTime + 350L > pauseTime) ? 2 : 1);
            }

            switch (robotX) {
                case 1:

                    if (checkCellFlag(robotFrameIndex + 4, robotDirection, 8)
                            && checkCellFlag(robotFrameIndex + 4, robotDirection - 12, 8)) {

                        movePlayer(4, 0);
                        robotSprite.nextFrame();
                        levelStartTime = pauseTime;
                        reduceHealth(1);
                    } else {

                        setPlayerAnimation(0);
                    }

                    if (fire) {

                        robotY = robotX;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 2:

                    if (checkCellFlag(robotFrameIndex + 6, robotDirection, 8) && checkCellFlag(robotFrameIndex + 6, robotDirection - 12, 8)) {

                        movePlayer(6, 0);
                        robotSprite.nextFrame();
                        reduceHealth(1);
                    } else {

                        setPlayerAnimation(0);
                    }

                    if (fire) {

                        robotY = robotX;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 3:

                    setPlayerAnimation(4);
                    break;
                case 4:

                    if (!checkCellFlag(robotFrameIndex + 2, robotDirection, 8)) {

                        setPlayerAnimation(3);
                    } else {
                        movePlayer(2, 0);
                        robotSprite.nextFrame();
                        reduceHealth(1);
                    }

                    if (fire) {
                        robotY = robotX;

                        setPlayerAnimation(11);
                        fireProjectile(15);
                    }

                    break;
                case 5:

                    if (robotFuel == shakeOffsets.length) {

                        setPlayerAnimation(robotSpeedY);
                    } else {

                        reduceHealth(1);

                        if (shakeOffsets[robotFuel] > 0) {

                            if (robotSpeedY == 2) {

                                stepVertically(6, shakeOffsets[robotFuel], 8);
                            } else {

                                stepVertically(4, shakeOffsets[robotFuel], 8);
                            }
                        } else {

                            if (robotSpeedY == 2) {

                                stepHorizontally(6, shakeOffsets[robotFuel], 8);
                            } else {

                                stepHorizontally(4, shakeOffsets[robotFuel], 8);
                            }
                        }
                        robotFuel++;

                        if (fire) {
                            robotY = robotX;
                            setPlayerAnimation(10);
                            fireProjectile(13);
                        }
                    }

                    break;
                case 6:
                    if (checkCellFlag(robotFrameIndex + 2, robotDirection, 9)
                            && checkCellFlag(robotFrameIndex + 2, robotDirection - 12, 9)) {
                        movePlayer(2, 0);
                    }

                    if (fire) {
                        robotY = robotX;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 7:

                    setPlayerAnimation(robotSpeedY);

                    break;
                case 8:

                    if (checkCellFlag(robotFrameIndex + 4, robotDirection, 8)
                            && checkCellFlag(robotFrameIndex + 4, robotDirection - 12, 8) && !down) {

                        setPlayerAnimation(1);
                        robotSpeedX = 2;
                        reduceHealth(1);
                    }

                    break;
                case 9:

                    if (checkCellFlag(robotFrameIndex + 5, robotDirection, 8)
                            && checkCellFlag(robotFrameIndex + 5, robotDirection - 12, 8)
                            && checkCellFlag(robotFrameIndex + 5, robotSprite.getY() + 5, 8)) {

                        movePlayer(5, 0);
                        reduceHealth(3);
                    }

                    if (fire) {
                        robotY = robotX;
                        setPlayerAnimation(12);
                        fireProjectile(13);
                    }

                    break;

            }

            runRequested = false;

        }

        // With no direction, or with up and down together, the idle handler runs with the latched
        // fire flag.
        if (!left && !right && !up && !down
                || (up && down)) {

            advanceState(fire);

            runRequested = false;

        }

        // Opposite horizontal keys cancel: walking or running stops and a moving crawl drops back
        // to state 3.
        if (left && right) {

            switch (robotX) {
                case 1:
                case 2:
                    setPlayerAnimation(0);
                    break;
                case 4:
                    setPlayerAnimation(3);
                    break;
            }

            advanceState(fire);

            runRequested = false;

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
        boolean isFalling = checkCellFlag(robotFrameIndex, robotSprite.getY() + 25, 1)
                || !checkCellFlag(robotFrameIndex, robotDirection, 1);

        if (isFalling) {
            boolean applyGravity = true;
            switch (robotX) {
                // States 3 and 4 deliberately fall through into the walk case after becoming 1.
                // The fall then resumes as a walk rather than a crawl.
                case 3:
                case 4:
                    robotX = 1;
                case 0:
                case 1:
                case 2:
                    robotSpeedY = robotX;

                    setPlayerAnimation(6);
                    lastKeyChar = 0;
                    break;
                case 6:
                    break;
                case 10:
                    // A firing pose keeps falling unless it was fired out of a jump. The jump code
                    // moves the player itself in that case.
                    applyGravity = robotY != 5;
                    break;
                default:
                    applyGravity = false;
                    break;
            }

            if (applyGravity) {

                int fallStep = 3 + lastKeyChar;
                boolean stillFalling = checkCellFlag(robotFrameIndex, robotDirection + fallStep, 1)
                        || !checkCellFlag(robotFrameIndex, robotDirection, 1);

                if (stillFalling) {

                    movePlayer(0, fallStep);

                    // Fall speed grows by 1 px per tick, from 3 px up to 11 px. The cap stays
                    // below the 12 px cell size, so a fall can never pass through a whole floor
                    // cell in one step.
                    if (fallStep < 11) {

                        lastKeyChar++;
                    }
                } else if (!stillFalling) {

                    // On landing the player is placed on the top edge of the cell reached, with
                    // the feet 25 px below the sprite's top. For example, robotDirection 100 and fallStep
                    // 7 give 107 / 12 * 12 = 96, so the sprite y is 71. updatePlayerCenter must
                    // follow so that robotFrameIndex and robotDirection match the new position.
                    robotSprite.setPosition(robotSprite.getX(), (robotDirection + fallStep) / 12 * 12 - 25);
                    updatePlayerCenter();

                    setPlayerAnimation(7);
                }
            }
        } else if (isFalling) {
            switch (robotX) {
                case 6:
                    setPlayerAnimation(7);
                    break;
            }
        } else if (!isFalling) {
            switch (robotX) {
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

            if (objectSprites[i] == robotSprite || objectSprites[i] == null) {

                continue;
            }

            // Only objects overlapping the 128 by 149 px window at leftTapCount, rightTapCount stay visible. This
            // must run after clampView so the view position is current.
            objectSprites[i].setVisible((objectSprites[i].getX() <= leftTapCount + 128 && objectSprites[i].getY() <= rightTapCount + 149 && objectSprites[i].getX() + objectSprites[i].getWidth() >= leftTapCount && objectSprites[i].getY() + objectSprites[i].getHeight() >= rightTapCount)
                    ? true : false);

        }

        // A popup rises 2 px per tick for four ticks. The timer value -1 then marks it inactive.
        if (popupWidth >= 0) {

            popupY -= 2;
            popupWidth++;

            if (popupWidth == 4) {

                popupWidth = -1;
            }

        }

        // blink the player while invulnerable
        if (jetpackActive) {

            // While invulnerable the player blinks by toggling visibility each tick. Once
            // pauseTime passes jetpackTime, "(jetpackActive = false) || true" clears the flag
            // and forces the sprite visible in one expression. With the 1000 ms window and the 40
            // ms throttle, that is about 25 blinking ticks.
            robotSprite.setVisible((jetpackTime < pauseTime) ? ((jetpackActive = false) || true) : (!robotSprite.isVisible()));

        }

        // The wall clock is stored here, not pauseTime, so the 40 ms gap is measured from when
        // this update finished. Any early return above leaves lastFrameTime unchanged, so the next
        // call is not throttled.
        lastFrameTime = System.currentTimeMillis();

    }

  private void updatePlayerCenter() {
    robotFrameIndex = robotSprite.getX() + 14;
    // robotFrameIndex is the horizontal centre of the 28 px sprite. robotDirection is the row 24 px below its
    // top, which is the last row of the 25 px height clampView uses. Any direct setPosition must
    // be followed by this call; movePlayer keeps both values in step instead.
    robotDirection = robotSprite.getY() + 25 - 1;
  }

  private void resetState() {
    bonusFound = -1;
    foundKeys = 0;
    requiredKey = 0;
    popupTimer = 0;
    addScore(0, 0, 0);
  }

  private void initLevel() {
    nameEntered = false;
    levelSecretFound = 0;
    levelBonusFound = 0;
    popupHeight = -1;
    vibrating = false;
    hudBlink = 0;
    hudTimer = 0;
    robotEnergy = 1000;
    popupWidth = -1;
    startTime = 0L;
    cooldown = 0;
    jetpackActive = false;
    mineIconSprite = null;
    enemiesKilled = -1;
    robotHit = false;
    upPressed = false;
    downPressed = false;
    // The first kind 2 entry becomes the player. If there is none, player keeps its previous
    // value.
    for (int i = 0; i < itemTable.length; i++) {
      if (itemTable[i][0] == 2) {
        robotSprite = objectSprites[i];
        break;
      }
    }
    // Anchor 2 has bit 0x2 set and bits 0x1 and 0x4 clear. Orientations 1 and 5 shift right by the
    // width, and orientations 5 and 6 shift down by the height.
    setSpriteTransform(robotSprite, 2, kind2Frames[0]);
    robotSpeedX = (short) kind2Frames[0];
    setPlayerAnimation(0);
    // Horizontally, 36 + 28 + 36 = 100 of the 128 px width, which leaves 28 px between the
    // margins.
    keyRepeatCount = 36;
    lastKeyCode = 36;
    // 62 above, 62 below and the 25 px player add up to 149, which is screenBottom. So clampView pins
    // rightTapCount to robotSprite.getY() - 62, and the view follows every vertical pixel until it reaches a
    // map edge.
    y = 62;
    x = 62;
    // itemTable[i][1] indexes the transform table for that kind and must be within its length.
    // Kinds 13, 14, 16, 17 and 19 count toward levelBonusFound; kinds 3, 9, 11 and 20 count toward
    // levelSecretFound.
    for (int i = 0; i < itemTable.length; i++) {
      switch (itemTable[i][0]) {
        case 17:
          setSpriteTransform(objectSprites[i], 2, kind17B[itemTable[i][1]]);
          objectSprites[i].setFrameSequence(frames0To2);
          levelBonusFound = (byte) (levelBonusFound + 1);
          break;
        case 11:
        case 20:
        case 9:
          objectSprites[i].setFrameSequence(slowFrames0To2Loop);
          levelSecretFound = (byte) (levelSecretFound + 1);
          break;
        case 3:
          levelSecretFound = (byte) (levelSecretFound + 1);
          break;
        case 16:
          setSpriteTransform(objectSprites[i], 2, kind16B[itemTable[i][1]]);
          objectSprites[i].setFrameSequence(frames0To2Loop);
          levelBonusFound = (byte) (levelBonusFound + 1);
          break;
        case 14:
          setSpriteTransform(objectSprites[i], 2, animStates[itemTable[i][1]]);
          objectSprites[i].setFrame(3);
          levelBonusFound = (byte) (levelBonusFound + 1);
          break;
        case 13:
          setSpriteTransform(objectSprites[i], 2, kind13B[itemTable[i][1]]);
          objectSprites[i].setFrameSequence(frames043021);
          levelBonusFound = (byte) (levelBonusFound + 1);
          break;
        case 19:
          setSpriteTransform(objectSprites[i], 2, hopStates[itemTable[i][1]]);
          objectSprites[i].setFrameSequence(frames2To4);
          levelBonusFound = (byte) (levelBonusFound + 1);
      }
    }
    // createAnimatedTile returns a fresh negative index on each call, so every initLevel adds more
    // animated tiles to both layers.
    animTilesA = new int[animationTable[difficulty].length];
    animTilesB = new int[animationTable[difficulty].length];
    animFrames = new int[animationTable[difficulty].length];
    for (int i = 0; i < animationTable[difficulty].length; i++) {
      animTilesA[i] = tileLayer.createAnimatedTile(animationTable[difficulty][i][0]);
      animTilesB[i] = decorLayer.createAnimatedTile(animationTable[difficulty][i][0]);
      animFrames[i] = 0;
    }
    for (int j = 0; j < mapHeight; j++) {
      for (int k = 0; k < mapWidth; k++) {
        for (int m = 0; m < animTilesA.length; m++) {
          if ((indexOfShort(tileLayer.getCell(k, j),
               animationTable[difficulty][m]) != -1) ||
              (indexOfShort(decorLayer.getCell(k, j),
                            animationTable[difficulty][m]) != -1)) {
            // Difficulty 0 pairs rows 13 to 15 with rows 16 to 18, and difficulty 2 pairs rows 1
            // to 6 with rows 7 to 12, so those tables need that many rows. Other difficulties
            // create the animated tiles but change no cell.
            if (difficulty == 0) {
              switch (cellTypes[k][j]) {
                case 2:
                  if ( (m >= 13) && (m <= 15)) {
                    setAnimatedTileOnLayer(k, j, m, animTilesB[ (m + 3)], decorLayer.getCell(k, j));
                  }
                  break;
                case 3:
                  setAnimatedTileOnLayer(k, j, m, animTilesB[m], decorLayer.getCell(k, j));
                  break;
                case 5:
                  setAnimatedTileOnLayer(k, j, m, animTilesB[m], 0);
                  break;
                case 6:
                  if ( (m >= 13) && (m <= 15)) {
                    setAnimatedTileOnLayer(k, j, m, animTilesB[m], animTilesA[ (m + 3)]);
                  }
                  break;
                default:
                  if (indexOfShort(tileLayer.getCell(k, j),
                                   animationTable[difficulty][m]) != -1) {
                    tileLayer.setCell(k, j, animTilesA[m]);
                  }
                  else {
                    decorLayer.setCell(k, j, animTilesB[m]);
                  }
                  break;
              }
            }
            else if (difficulty == 2) {
              switch (cellTypes[k][j]) {
                case 2:
                  if ( (m >= 1) && (m <= 3)) {
                    setAnimatedTileOnLayer(k, j, m, animTilesB[ (m + 6)], decorLayer.getCell(k, j));
                  }
                  else if ( (m >= 4) && (m <= 6)) {
                    setAnimatedTileOnLayer(k, j, m, animTilesB[ (m + 6)], decorLayer.getCell(k, j));
                  }
                  break;
                case 3:
                  setAnimatedTileOnLayer(k, j, m, animTilesB[m], decorLayer.getCell(k, j));
                  break;
                case 5:
                  setAnimatedTileOnLayer(k, j, m, animTilesB[m], 0);
                  break;
                case 6:
                  if (((m >= 1) && (m <= 3)) || ((m >= 4) && (m <= 6))) {
                    setAnimatedTileOnLayer(k, j, m, animTilesB[m], animTilesA[ (m + 6)]);
                  }
                  break;
              }
            }
          }
        }
      }
    }
    leftTapCount = robotSprite.getX() - lastKeyCode;
    rightTapCount = robotSprite.getY() - x;
    if (leftTapCount < 0) {
      leftTapCount = 0;
    }
    if (rightTapCount < 0) {
      rightTapCount = 0;
    }
    // A map shorter than the 149 px view gets a negative rightTapCount that centres it. For example, 10
    // rows = 120 px gives 60 - 74 = -14. clampView skips an axis whose offset is negative, so the
    // centring survives. The width case works the same way: 8 columns give 48 - 64 = -16.
    if (mapHeight * 12 < 149) {
      rightTapCount = mapHeight * 12 / 2 - 74;
    }
    if (mapWidth * 12 < 128) {
      leftTapCount = mapWidth * 12 / 2 - 128 / 2;
    }
    clampView();
    // append adds at the bottom, so sprites are drawn over decorLayer, which is drawn over
    // tileLayer. Inserts at index 1 go just under the first sprite.
    for (int i = 0; i < objectSprites.length; i++) {
      layerManager.append(objectSprites[i]);
    }
    layerManager.append(decorLayer);
    layerManager.append(tileLayer);
    nameEntered = false;
    for (int j = 0; j < mapHeight; j++) {
      for (int k = 0; k < mapWidth; k++) {
        if (cellTypes[k][j] == 9) {
          nameEntered = true;
          break;
        }
      }
    }
  }

  /**
   * Only one layer is written. The tile layer gets the tile when its cell is in the row; otherwise
   * the decor layer does, using fallbackTile when the cell id is 0.
   */
  private void setAnimatedTileOnLayer(int col, int row, int animIndex, int animatedTile, int fallbackTile) {
    if (indexOfShort(tileLayer.getCell(col, row),
                     animationTable[difficulty][animIndex]) != -1) {
      tileLayer.setCell(col, row, animTilesA[animIndex]);
    }
    else if (cellIds[col][row] == 0) {
      decorLayer.setCell(col, row, fallbackTile);
    }
    else {
      decorLayer.setCell(col, row, animatedTile);
    }
  }

  /**
   * Returns the last matching index, or -1 when there is no match or the array is empty. value is
   * cut to a short first, so ints outside the short range wrap.
   */
  private static int indexOfShort(int value, short[] values) {
    for (int i = values.length - 1; i >= 0; i--) {
      if (values[i] == (short) value) {
        return i;
      }
    }
    return -1;
  }

  private void paintFrame() {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 128, screenBottom);
    layerManager.setViewWindow(leftTapCount, rightTapCount, 128, screenBottom);
    layerManager.paint(graphics, 0, 0);
    graphics.setClip(0, 0, 128, 20 + 129);
    // 20 is Graphics.TOP | Graphics.LEFT.
    graphics.drawImage(images[5], 2, 2, 20);
    for (int i = hudSprites.length - 1; i >= 0; i--) {
      if (hudSprites[i] != null) {
        hudSprites[i].paint(graphics);
      }
    }
    // fixed-point scaling of the health value to the bar width
    int j = (robotEnergy << 8 << 8) / MAX_INT * 5632 >> 8 >> 8;
    // The white fill is drawn only on the frame where robotHit is set, and the flag is
    // cleared here.
    if (robotHit) {
      graphics.setColor(255, 255, 255);
      graphics.fillRect(HEALTHBAR_LEFT_X, HEALTHBAR_TOP_Y, j, HEALTHBAR_H);
      robotHit = false;
    }
    // Below 150, the two outer red rings around the 128 x 149 view toggle every 500 ms. At 0 they
    // stay off.
    if (robotEnergy < 150) {
      if (hitTime + 500L < System.currentTimeMillis()) {
        hitTime = System.currentTimeMillis();
        robotDead = !robotDead;
      }
      if ( (robotDead) && (robotEnergy > 0)) {
        graphics.setColor(255, 0, 0);
        graphics.drawRect(0, 0, 127, 148);
        graphics.drawRect(1, 1, 125, 146);
      }
    }
    graphics.setColor(0, 0, 0);
    graphics.fillRect(HEALTHBAR_LEFT_X + j, HEALTHBAR_TOP_Y, HEALTHBAR_BG_W - j,
                      HEALTHBAR_H);
    if (requiredKey > 0) {
      flameSprite.paint(graphics);
      if (requiredKey > 1) {
        drawDigits( (requiredKey) + "",
                   flameSprite.getX() + flameSprite.getWidth() + 1,
                   flameSprite.getY() + flameSprite.getHeight() / 2 - 4,
                   graphics);
        graphics.setClip(0, 0, 128, 20 + 129);
      }
    }
    if (foundKeys > 0) {
      explosionSprite.paint(graphics);
      if (foundKeys > 1) {
        drawDigits( (foundKeys) + "",
                   explosionSprite.getX() + explosionSprite.getWidth() + 1,
                   explosionSprite.getY() + explosionSprite.getHeight() / 2 - 4, graphics);
        graphics.setClip(0, 0, 128, 20 + 129);
      }
    }
    if (cooldown > 0) {
      smokeSprite.paint(graphics);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(smokeSprite.getX() - 3, smokeSprite.getY() + 11 - 1, 22, 4);
      graphics.setColor(255, 0, 0);
      graphics.drawRect(smokeSprite.getX() - 2, smokeSprite.getY() + 11,
                        (cooldown << 8 << 8) / 76800 * 4864 >> 8 >> 8, 1);
    }
    if (popupWidth >= 0) {
      drawDigits(hintText, popupX - leftTapCount, popupY - rightTapCount, graphics);
    }
    drawDigits(popupTitle.toString(), textOffset, textAreaBottom, graphics);
    graphics.setClip(0, 0, 128, 20 + 129);
  }

  /**
   * Orientation 0 or 2 maps to no transform, 1 to TRANS_MIRROR, 6 to TRANS_MIRROR_ROT180 and 5 to
   * TRANS_ROT180. Each shifts by a width or height according to the anchor bits to make up for the
   * flip. Other values leave the sprite unchanged.
   */
  private static void setSpriteTransform(Sprite sprite, int anchor, int orientation) {
    switch (orientation) {
      case 0:
      case 2:
        if ( (anchor & 0x1) == 1) {
          sprite.setPosition(sprite.getX() - sprite.getWidth(),
                             sprite.getY());
        }
        if ( (anchor & 0x4) == 4) {
          sprite.setPosition(sprite.getX(),
                             sprite.getY() - sprite.getHeight());
        }
        sprite.setTransform(0);
        break;
      case 1:
        if ( (anchor & 0x2) == 2) {
          sprite.setPosition(sprite.getX() + sprite.getWidth(),
                             sprite.getY());
        }
        if ( (anchor & 0x4) == 4) {
          sprite.setPosition(sprite.getX(),
                             sprite.getY() - sprite.getHeight());
        }
        sprite.setTransform(2);
        break;
      case 6:
        if ( (anchor & 0x1) == 1) {
          sprite.setPosition(sprite.getX() - sprite.getWidth(),
                             sprite.getY());
        }
        if ( (anchor & 0x4) == 0) {
          sprite.setPosition(sprite.getX(),
                             sprite.getY() + sprite.getHeight());
        }
        sprite.setTransform(1);
        break;
      case 5:
        if ( (anchor & 0x2) == 2) {
          sprite.setPosition(sprite.getX() + sprite.getWidth(),
                             sprite.getY());
        }
        if ( (anchor & 0x4) == 0) {
          sprite.setPosition(sprite.getX(),
                             sprite.getY() + sprite.getHeight());
        }
        sprite.setTransform(3);
    }
  }

  private void setPlayerAnimation(int animation) {
    switch (animation) {
      case ANIM_IDLE:
        robotSprite.setFrameSequence(blinkFrames);
        break;
      case ANIM_RUN:
        robotSprite.setFrameSequence(frames7And2To6);
        break;
      case ANIM_JUMP:
        robotSprite.setFrameSequence(frames13And8To12);
        break;
      case ANIM_CLIMB:
        robotSprite.setFrameSequence(frame20);
        break;
      case ANIM_STUCK_ON_CEILING:
        robotSprite.setFrameSequence(frames22To24Loop);
        break;
      case ANIM_SPECIAL:
        robotSprite.setFrameSequence(frame8);
        break;
      case ANIM_UNDER_BLOCK:
        robotSprite.setFrameSequence(frame27);
        break;
      case ANIM_DAMAGE:
        robotSprite.setFrameSequence(frame26);
        break;
      case 8:
        // The left mirror is undone first; the 28 px shift matches PLAYER_SPRITE_W.
        if (robotSpeedX == 1) {
          robotSprite.setPosition(robotSprite.getX() - PLAYER_SPRITE_W, robotSprite.getY());
          robotSprite.setTransform(0);
        }
        robotSpeedX = 0;
        // snap the player to the centre of the current tile
        int i = robotFrameIndex / PLAYER_SPRITE_CELL;
        int j = robotDirection / PLAYER_SPRITE_CELL;
        robotSprite.setPosition(i * PLAYER_SPRITE_CELL + 6 - 14,
                           j * PLAYER_SPRITE_CELL + PLAYER_SPRITE_CELL - 25);
        updatePlayerCenter();
        robotSprite.setFrameSequence(frames17To19Loop);
        break;
      case 9:
        if (robotSpeedX == 0) {
          robotSpeedX = 2;
        }
        robotSprite.setFrameSequence(frames14To15);
        break;
      case 10:
        robotSprite.setFrameSequence(frame25);
        break;
      case 11:
        robotSprite.setFrameSequence(frame21);
        break;
      case 12:
        robotSprite.setFrameSequence(frame16);
        break;
      case 13:
        // Re-entering 13 or 14 returns before the state and frame reset below, so the bomb is not
        // restarted. targetSprite starts null and must be created before this runs.
        if ( (robotX == 13) || (robotX == 14)) {
          return;
        }
        targetIndex = 0;
        targetSprite.setFrame(0);
        targetSprite.setPosition(robotFrameIndex - PLAYER_SPRITE_W + 1,
                               robotDirection - 22 + 1);
        layerManager.insert(targetSprite, 1);
        break;
    }
    // Every other id, including ids without a case, becomes the state and restarts at frame 0.
    robotX = (short) animation;
    robotSprite.setFrame(0);
  }

  /**
   * Returns 0 outside the map. Layer 0 reads cellTypes, 1 reads cellIds and 2 reads cellCodes; any
   * other layer gives 0. It also sets scrollX and scrollY as a side effect.
   */
  private int getCellValue(int px, int py, int layer) {
    scrollX = (px / PLAYER_SPRITE_CELL);
    scrollY = (py / PLAYER_SPRITE_CELL);
    // Java division truncates toward zero, so px or py from -11 to -1 lands in column or row 0.
    // Only values of -12 or less count as outside. checkCellFlags tests the raw coordinates
    // instead.
    if ( (scrollX < 0) || (scrollY < 0) ||
        (scrollX >= cellTypes.length) ||
        (scrollY >= cellTypes[0].length)) {
      return 0;
    }
    switch (layer) {
      case 0:
        return toUnsigned(cellTypes[scrollX][scrollY]);
      case 2:
        return toUnsigned(cellCodes[scrollX][scrollY]);
      case 1:
        return toUnsigned(cellIds[scrollX][scrollY]);
    }
    return 0;
  }

  private boolean checkCellFlag(int px, int py, int flags) {
    return checkCellFlags(px, py, flags, true);
  }

  /**
   * Returns true only when every bit in flags is set on the cell, so flags 0 is true for any cell
   * inside the map. It overwrites scrollX and scrollY.
   */
  private boolean checkCellFlags(int px, int py, int flags, boolean triggerEvents) {
    scrollX = (px / PLAYER_SPRITE_CELL);
    scrollY = (py / PLAYER_SPRITE_CELL);
    if ( (px < 0) || (py < 0) ||
        (scrollX >= cellFlags.length) ||
        (scrollY >= cellFlags[0].length)) {
      return false;
    }
    if ( (toUnsigned(cellFlags[scrollX][scrollY]) & flags) == flags) {
      return true;
    }
    // A type 8 cell counts as passable when a block sprite shows the frame equal to the cell's id.
    // Otherwise, with events enabled, the id is recorded and state 9 is entered. fireProjectile
    // passes false, so its probe never does this.
    if ( (triggerEvents) &&
        (toUnsigned(cellTypes[scrollX][scrollY]) == 8)) {
      for (int i = hudSprites.length - 1; i >= 0; i--) {
        if ( (hudSprites[i] != null) &&
            (hudSprites[i].getFrame() ==
             toUnsigned(cellIds[scrollX][scrollY]))) {
          return true;
        }
      }
      if (hintsEnabled) {
        enemiesKilled = cellIds[scrollX][scrollY];
        // This turns startTime into its difference from now. After the 0 set by initLevel, that
        // difference is the current time.
        startTime = (System.currentTimeMillis() - startTime);
        setState(9);
      }
    }
    return false;
  }

  private void movePlayer(int dx, int dy) {
    robotSprite.setPosition(robotSprite.getX() + dx, robotSprite.getY() + dy);
    robotFrameIndex += dx;
    robotDirection += dy;
  }

  /**
   * An axis is adjusted only when its view offset is not negative. A negative offset is left as it
   * is.
   */
  private void clampView() {
    if (rightTapCount >= 0) {
      if (robotSprite.getY() - x < rightTapCount) {
        rightTapCount = robotSprite.getY() - x;
      }
      if (robotSprite.getY() + 25 > rightTapCount + screenBottom - y) {
        rightTapCount = (robotSprite.getY() + 25 + y - screenBottom);
      }
      if (rightTapCount < 0) {
        rightTapCount = 0;
      }
      if (rightTapCount + screenBottom > mapHeight * 12) {
        rightTapCount = (mapHeight * PLAYER_SPRITE_CELL - screenBottom);
      }
    }
    if (leftTapCount >= 0) {
      // Facing left, the view eases 5 px per call until the player's right edge is keyRepeatCount px
      // from the view's right edge, then snaps there. The left margin check below still wins.
      // Facing right mirrors this, and facing front only clamps to the map.
      if (robotSpeedX == 1) {
        if (robotSprite.getX() + PLAYER_SPRITE_W <
            leftTapCount - 5 + 128 - keyRepeatCount) {
          leftTapCount -= 5;
        }
        else {
          leftTapCount = robotSprite.getX() + PLAYER_SPRITE_W + keyRepeatCount - 128;
        }
        if (robotSprite.getX() - lastKeyCode < leftTapCount) {
          leftTapCount = (robotSprite.getX() - lastKeyCode);
        }
      }
      else if (robotSpeedX == 2) {
        if (robotSprite.getX() > leftTapCount + 5 + lastKeyCode) {
          leftTapCount += 5;
        }
        else {
          leftTapCount = robotSprite.getX() - lastKeyCode;
        }
        if (robotSprite.getX() + PLAYER_SPRITE_W >
            leftTapCount + 128 - keyRepeatCount) {
          leftTapCount = (robotSprite.getX() + PLAYER_SPRITE_W + keyRepeatCount - 128);
        }
      }
      if (leftTapCount < 0) {
        leftTapCount = 0;
      }
      // This runs after the zero clamp, so on a map narrower than 128 px it yields a negative
      // leftTapCount. Later calls then keep that value.
      if (leftTapCount + 128 > mapWidth * 12) {
        leftTapCount = (mapWidth * PLAYER_SPRITE_CELL - 128);
      }
    }
  }

  private void advanceState(boolean fire) {
    switch (robotX) {
      case 0:
        if (fire) {
          robotY = robotX;
          setPlayerAnimation(10);
          fireProjectile(13);
        }
        break;
      case 1:
      case 2:
        setPlayerAnimation(ANIM_IDLE);
        break;
      case 3:
        if (fire) {
          robotY = robotX;
          setPlayerAnimation(11);
          fireProjectile(15);
        }
        break;
      case 4:
        setPlayerAnimation(ANIM_CLIMB);
        break;
      case 5:
        if (robotFuel == shakeOffsets.length) {
          setPlayerAnimation(robotSpeedY);
          return;
        }
        if (shakeOffsets[robotFuel] > 0) {
          stepVertically(0, shakeOffsets[robotFuel], 0);
        }
        else {
          stepHorizontally(0, shakeOffsets[robotFuel], 0);
        }
        robotFuel++;
        if (fire) {
          robotY = robotX;
          setPlayerAnimation(10);
          fireProjectile(13);
        }
        break;
      case 6:
        if (fire) {
          robotY = robotX;
          setPlayerAnimation(10);
          fireProjectile(13);
        }
        break;
      case 7:
        setPlayerAnimation(ANIM_IDLE);
        break;
      case 9:
        // While in state 9, health drops by 1 on every call.
        reduceHealth(1);
        if (fire) {
          robotY = robotX;
          setPlayerAnimation(12);
          fireProjectile(13);
        }
        break;
    }
  }

  private void reduceHealth(int amount) {
    if (firstFrame) {
      robotEnergy = (short) (robotEnergy - amount);
    }
    // This check runs even with damage disabled, so a value of 0 still requests state 13;
    // setPlayerAnimation ignores the repeat.
    if (robotEnergy <= 0) {
      robotEnergy = 0;
      setPlayerAnimation(13);
    }
  }

  private void fireProjectile(int offsetY) {
    scrollX = (robotFrameIndex / PLAYER_SPRITE_CELL);
    scrollY = ( (robotSprite.getY() + robotSprite.getHeight() / 2) / PLAYER_SPRITE_CELL);
    if (cellTypes[scrollX][scrollY] != 13) {
      // The scan starts from the last slot and looks for a free one. With all 10 slots in use,
      // nothing is fired and no health is spent.
      int i = shotSprites.length - 1;
      while (i >= 0) {
        if (shotSprites[i] == null) {
          // Each shot costs 2 health, including a shot that meets a wall and becomes a block.
          reduceHealth(2);
          int j;
          int k;
          if (robotSpeedX == 1) {
            j = robotSprite.getX() - 2;
            k = robotSprite.getY() + offsetY + 2;
            // If the muzzle point lacks flag 16, a block is placed there instead of a bullet.
            // Passing false keeps the probe from starting a type 8 event.
            if (!checkCellFlags(j, k, 16, false)) {
              addBlock(j - 13,
                       k - 12);
              return;
            }
            shotSprites[i] = new Sprite(images[6], 4, 4);
            layerManager.insert(shotSprites[i], 1);
            shotSprites[i].setPosition(robotSprite.getX() - 4,
                                        robotSprite.getY() + offsetY);
            shotStates[i] = BULLET_DIR_LEFT;
          }
          else {
            j = robotSprite.getX() + PLAYER_SPRITE_W + 2;
            k = robotSprite.getY() + offsetY + 2;
            if (!checkCellFlags(j, k, 16, false)) {
              addBlock(j -
                       13, k -
                       12);
              return;
            }
            shotSprites[i] = new Sprite(images[6], 4, 4);
            layerManager.insert(shotSprites[i], 1);
            shotSprites[i].setPosition(robotSprite.getX() + PLAYER_SPRITE_W,
                                        robotSprite.getY() + offsetY);
            shotStates[i] = BULLET_DIR_RIGHT;
          }
          return;
        }
        i--;
      }
    }
  }

	private void releaseShot(int shotX, int shotY, int index) {
		// Centres the block on the shot point, then frees the enemy slot so it can be reused.
		addBlock(shotX - 13, shotY - 12);
		layerManager.remove(shotSprites[index]);
		shotSprites[index] = null;
	}

	/**
	 * Applies vertical movement and snaps onto ledges.
	 * 
	 * @param dx
	 *            horizontal delta
	 * @param dy
	 *            vertical delta
	 * @param mode
	 *            collision side
	 */
	private void stepVertically(int dx, int dy, int mode) {
		if (dx != 0) {
			// Both the foot point and the point one tile (12 px) higher must pass before moving
			// sideways; otherwise only the vertical part is applied.
			if (checkCellFlags(robotFrameIndex + dx, robotDirection + dy, mode + 1, true) && checkCellFlags(robotFrameIndex + dx, robotDirection - 12 + dy, mode, true)) {
				movePlayer(dx, dy);
			} else {
				dx = 0;
			}
		}
		if (dx == 0) {
			// Staying within the same 12-pixel row needs no collision test. Only crossing into a
			// new row is checked.
			if (robotDirection / 12 == (robotDirection + dy) / 12) {
				movePlayer(0, dy);
			} else if (checkCellFlags(robotFrameIndex, robotDirection + dy, 1, true)) {
				movePlayer(0, dy);
			} else {
				// Lands the sprite so its bottom (top + 25) sits on the next row boundary. For
				// example, robotDirection 50 is in row 4, so the top becomes 60 - 25 = 35.
				robotSprite.setPosition(robotSprite.getX(), (robotDirection / 12 + 1) * 12 - 25);
				updatePlayerCenter();
				setPlayerAnimation(robotSpeedY);
			}
		}
	}

	/**
	 * Handles horizontal movement and ledge grabbing.
	 * 
	 * @param dx
	 *            horizontal delta
	 * @param dy
	 *            vertical delta
	 * @param mode
	 *            collision side
	 */
	private void stepHorizontally(int dx, int dy, int mode) {
		if (dx != 0 && checkCellFlag(robotFrameIndex + dx, robotDirection + dy, mode) && checkCellFlag(robotFrameIndex + dx, robotDirection - 12 + dy, mode + 2)) {
			movePlayer(dx, dy);
		} else if (checkCellFlag(robotFrameIndex, robotDirection - 12 + dy, 2)) {
			movePlayer(0, dy);
		} else {
			setPlayerAnimation(6);
			lastKeyChar = 0;
		}
	}

	/**
	 * Adds a destructible block effect.
	 * 
	 * @param blockX
	 *            pixel x
	 * @param blockY
	 *            pixel y
	 */
	private void addBlock(int blockX, int blockY) {
		Sprite sprite = new Sprite(images[8], 26, 25);
		sprite.setPosition(blockX, blockY);
		hintLines.addElement(sprite);
		// Index 0 is the top layer of the LayerManager, so blocks draw over everything; they are
		// also tracked in effects.
		layerManager.insert(sprite, 0);
	}

	/**
	 * Moves the player to the marker-selected spawn point.
	 * 
	 * @param type
	 *            marker variant
	 */
	private void snapToMarkers(int type) {
		int count = 0;
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth; col++) {
				// Takes the second matching marker in row-major order. With fewer than two matches
				// the player stays where it was.
				if (cellTypes[col][row] == 10 && cellCodes[col][row] == type && ++count == 2) {
					// col * 12 + 6 is the cell's horizontal middle; subtracting 14 offsets the
					// sprite, so column 3 gives x = 28.
					robotSprite.setPosition(col * 12 + 6 - 14, row * 12 - 25);
					updatePlayerCenter();
					clampView();
					return;
				}
			}
		}
	}

	/**
	 * Tests collisions against a moving object and reacts.
	 * 
	 * @param sprite
	 *            sprite to test
	 * @return true if a hit occurred
	 */
	private boolean onHitBy(Sprite sprite) {
		// The cheap bounding-box test runs before the pixel-level test. A hit is ignored while
		// jetpackActive is set or while the player is in state 14.
		if (!jetpackActive && sprite.collidesWith(robotSprite, false) && sprite.collidesWith(robotSprite, true) && robotX != 14) {
			reduceHealth(250);
			robotHit = true;
			// Grants one second without further hits, measured from this frame's time.
			jetpackTime = pauseTime + 1000L;
			jetpackActive = true;
			addBlock(robotFrameIndex - 13, robotSprite.getY() + 12 - 12);
			if (vibrateEnabled) {
				Display.getDisplay(AppMidlet.instance).vibrate(150);
			}
			return true;
		}
		return false;
	}

	/**
	 * Updates all live objects and falling debris.
	 */
	private void updateEnemies() {
		int side;
		// Global entities
		if (difficulty == 1 && cooldown == 0) {
			for (int index = coinSprites.length - 1; index >= 0; index--) {
				if (coinSprites[index] == null && random.nextInt() % 15 == 0) {
					// spawn falling debris
					side = Math.abs(random.nextInt() % 2) + 1;
					// Precondition: mapHeight must be at least 4, or range is 0 and the remainder
					// below throws ArithmeticException.
					int range = (mapHeight - 1) / 3;
					// Math.abs keeps the row non-negative; the row is always a multiple of 3 from
					// 3 up. With mapHeight 16, range is 5, rows are 3, 6, 9, 12 or 15, and row 6
					// gives y = 72 - 16 = 56.
					int yPos = (Math.abs(random.nextInt() % range) * 3 + 3) * 12 - 16;
					coinSprites[index] = new Sprite(images[21], 34, 16);
					coinSprites[index].setPosition((side == 1 ? mapWidth * 12 : -34), yPos);
					debrisTypes[index] = (byte) side;
					layerManager.insert(coinSprites[index], 1);
				} else if (coinSprites[index] != null) {
					// move debris toward destination
					if (debrisTypes[index] == 2) {
						// Rightward debris probes the tile under its front-right corner (34 x 16
						// frame). If flag 1 is set, it reverses instead of moving.
						if (checkCellFlag(coinSprites[index].getX() + 34, coinSprites[index].getY() + 16, 1)) {
							debrisTypes[index] = 1;
						} else if (coinSprites[index].getX() > mapWidth * 12) {
							layerManager.remove(coinSprites[index]);
							coinSprites[index] = null;
						} else {
							coinSprites[index].prevFrame();
							switch (coinSprites[index].getFrame()) {
								case 0:
									// The step size follows the animation frame (3, 9, 9, 3
									// pixels), so the speed pulses with the walk cycle.
									coinSprites[index].setPosition(coinSprites[index].getX() + 3, coinSprites[index].getY());
									break;
								case 1:
									coinSprites[index].setPosition(coinSprites[index].getX() + 9, coinSprites[index].getY());
									break;
								case 2:
									coinSprites[index].setPosition(coinSprites[index].getX() + 9, coinSprites[index].getY());
									break;
								case 3:
									coinSprites[index].setPosition(coinSprites[index].getX() + 3, coinSprites[index].getY());
									break;
							}
						}
					} else {
						if (checkCellFlag(coinSprites[index].getX(), coinSprites[index].getY() + 16, 1)) {
							debrisTypes[index] = 2;
						} else if (coinSprites[index].getX() + 34 < 0) {
							layerManager.remove(coinSprites[index]);
							coinSprites[index] = null;
						} else {
							coinSprites[index].nextFrame();
							switch (coinSprites[index].getFrame()) {
								case 0:
									coinSprites[index].setPosition(coinSprites[index].getX() - 3, coinSprites[index].getY());
									break;
								case 1:
									coinSprites[index].setPosition(coinSprites[index].getX() - 3, coinSprites[index].getY());
									break;
								case 2:
									coinSprites[index].setPosition(coinSprites[index].getX() - 9, coinSprites[index].getY());
									break;
								case 3:
									coinSprites[index].setPosition(coinSprites[index].getX() - 9, coinSprites[index].getY());
									break;
							}
						}
					}
					// on hit, push the player down one pixel
					if (coinSprites[index] != null && onHitBy(coinSprites[index]) && robotDirection < (mapHeight - 1) * 12 - 1) {
						movePlayer(0, +1);
					}
				}
			}
			if (exitSprite.isVisible()) {
				if (exitState == 1) {
					// fly left
					exitSprite.setPosition(exitSprite.getX() - 1, exitSprite.getY());
					if (exitSprite.getX() + 24 < 0) {
						exitSprite.setVisible(false);
						layerManager.remove(exitSprite);
					}
				} else {
					// fly right
					exitSprite.setPosition(exitSprite.getX() + 1, exitSprite.getY());
					if (exitSprite.getX() > mapWidth * 12) {
						exitSprite.setVisible(false);
						layerManager.remove(exitSprite);
					}
				}
				onHitBy(exitSprite);
			} else if (random.nextInt() % 15 == 0) {
				exitSprite.setVisible(true);
				exitState = (byte) ((random.nextInt() % 2) + 1);
				int range = (mapHeight - 1) / 3;
				// Same row choice as the debris, but offset by 23 instead of 16, so the sprite
				// sits 7 pixels higher on that row.
				int yPos = (Math.abs(random.nextInt() % range) * 3 + 3) * 12 - 23;
				exitSprite.setPosition((exitState == 1 ? mapWidth * 12 : -24), yPos);
				layerManager.insert(exitSprite, 1);
			}
		}
		// itemTable[i][0] is the object kind; itemTable[i][1] indexes that kind's own state
		// arrays.
		for (int i = itemTable.length - 1; i >= 0; i--) {
			if (objectSprites[i] != null) {
				switch (itemTable[i][0]) {
					case 3: // pickup sprites
						if (objectSprites[i].collidesWith(robotSprite, false) && objectSprites[i].collidesWith(robotSprite, true)) {
							layerManager.remove(objectSprites[i]);
							hudBlink++;
							switch (objectSprites[i].getFrame()) {
								case 0:
									robotEnergy += 150;
									if (robotEnergy > 1000) {
										robotEnergy = 1000;
									}
									break;
								case 1:
									// Enemies below only act and only hurt the player while
									// cooldown <= 0, so this pickup freezes them.
									cooldown = 300;
									break;
								case 2:
									requiredKey++;
									// The first of pickup frames 2 or 3 sets which HUD icon goes
									// into the left slot; later ones only add to the counters.
									if (bonusFound == -1) {
										bonusFound = 2;
										layoutIcons();
									}
									break;
								case 3:
									foundKeys++;
									if (bonusFound == -1) {
										bonusFound = 3;
										layoutIcons();
									}
									break;
							}
							objectSprites[i] = null;
						}
						break;
					case 7: // upgrade items
						if (objectSprites[i].collidesWith(robotSprite, false) && objectSprites[i].collidesWith(robotSprite, true)) {
							layerManager.remove(objectSprites[i]);
							// The collected sprite is reused as the HUD icon. When all four slots
							// are full it is dropped without a slot.
							addPowerupIcon(objectSprites[i]);
							objectSprites[i] = null;
						}
						break;
					case 9:
					case 11:
					case 20:
						objectSprites[i].nextFrame();
						if (objectSprites[i].collidesWith(robotSprite, false) && objectSprites[i].collidesWith(robotSprite, true)) {
							layerManager.remove(objectSprites[i]);
							hudBlink++;
							// Centres the popup over the item, taking half the digit width.
							addScore(1, objectSprites[i].getX() + 5 - levelNumberWidth / 2, objectSprites[i].getY() - 9);
							objectSprites[i] = null;
						}
						break;
					case 13: // walking shooter
						if (cooldown <= 0) {
							switch (enemyStates[itemTable[i][1]]) {
								case 0: // idle
									objectSprites[i].nextFrame();
									if (random.nextInt() % 15 == 0) {
										enemyStates[itemTable[i][1]] = 1;
										objectSprites[i].setFrameSequence(frames043021);
									} else if (random.nextInt() % 15 == 0) {
										enemyStates[itemTable[i][1]] = 2;
										objectSprites[i].setFrameSequence(frames6To5);
									}
									break;
								case 1: // patrol
									if (kind13B[itemTable[i][1]] == 2) {
										// The right bound is compared against the sprite's right
										// edge (x + 26), and the left bound against its left edge.
										if (objectSprites[i].getX() + 26 > kind13Y[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 2, 1);
											kind13B[itemTable[i][1]] = 1;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() + 4, objectSprites[i].getY());
											objectSprites[i].nextFrame();
										}
									} else {
										if (objectSprites[i].getX() < kind13X[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 1, 2);
											kind13B[itemTable[i][1]] = 2;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() - 4, objectSprites[i].getY());
											objectSprites[i].nextFrame();
										}
									}
									if (random.nextInt() % 15 == 0) {
										enemyStates[itemTable[i][1]] = 0;
										objectSprites[i].setFrameSequence(frames7To9);
									}
									break;
								case 2: // attack
									objectSprites[i].nextFrame();
									int effectY = objectSprites[i].getY() + 8;
									int effectX = (kind13B[itemTable[i][1]] == 1 ? objectSprites[i].getX() - 10 : objectSprites[i].getX() + 26);
									// The shot fires when the attack sequence wraps back to frame
									// 0; then the enemy returns to idle.
									if (objectSprites[i].getFrame() == 0) {
										addEffectSprite(effectX, effectY, kind13B[itemTable[i][1]], 15, 10, 5);
										enemyStates[itemTable[i][1]] = 0;
										objectSprites[i].setFrameSequence(frames7To9);
									}
									break;
							}
							onHitBy(objectSprites[i]);
						}
						break;
					case 14: // slow shooter
						if (cooldown <= 0) {
							switch (animPhases[itemTable[i][1]]) {
								case 0: // idle
									if (random.nextInt() % 15 == 0) {
										animPhases[itemTable[i][1]] = 1;
									} else if (random.nextInt() % 15 == 0) {
										animPhases[itemTable[i][1]] = 2;
										objectSprites[i].setFrame(0);
									}
									break;
								case 1: // patrol
									if (animStates[itemTable[i][1]] == 2) {
										if (objectSprites[i].getX() + 17 > kind14Y[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 2, 1);
											animStates[itemTable[i][1]] = 1;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() + 2, objectSprites[i].getY());
										}
									} else {
										if (objectSprites[i].getX() < kind14X[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 1, 2);
											animStates[itemTable[i][1]] = 2;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() - 2, objectSprites[i].getY());
										}
									}
									if (random.nextInt() % 15 == 0) {
										animPhases[itemTable[i][1]] = 0;
									}
									break;
								case 2: // attack
									objectSprites[i].nextFrame();
									int effectY = objectSprites[i].getY() + 11;
									int effectX = (animStates[itemTable[i][1]] == 1 ? objectSprites[i].getX() - 10 : objectSprites[i].getX() + 26);
									// create missile
									if (objectSprites[i].getFrame() == 1) {
										addEffectSprite(effectX, effectY, animStates[itemTable[i][1]], 12, 13, 13);
									} else if (objectSprites[i].getFrame() == 3) {
										animPhases[itemTable[i][1]] = 0;
									}
									break;
							}
							onHitBy(objectSprites[i]);
						}
						break;
					case 16: // pacing enemy
						if (cooldown <= 0) {
							if (kind16B[itemTable[i][1]] == 2) {
								if (objectSprites[i].getX() + 29 > kind16Y[itemTable[i][1]] * 12) {
									setSpriteTransform(objectSprites[i], 2, 1);
									kind16B[itemTable[i][1]] = 1;
								} else {
									objectSprites[i].setPosition(objectSprites[i].getX() + 2, objectSprites[i].getY());
									objectSprites[i].nextFrame();
								}
							} else {
								if (objectSprites[i].getX() < kind16X[itemTable[i][1]] * 12) {
									setSpriteTransform(objectSprites[i], 1, 2);
									kind16B[itemTable[i][1]] = 2;
								} else {
									objectSprites[i].setPosition(objectSprites[i].getX() - 2, objectSprites[i].getY());
									objectSprites[i].nextFrame();
								}
							}
							onHitBy(objectSprites[i]);
						}
						break;
					case 17: // walking shooter
						if (cooldown <= 0) {
							switch (kind17C[itemTable[i][1]]) {
								case 0: // idle
									objectSprites[i].nextFrame();
									if (random.nextInt() % 15 == 0) {
										kind17C[itemTable[i][1]] = 1;
										objectSprites[i].setFrameSequence(frames0To2);
									} else if (random.nextInt() % 15 == 0) {
										kind17C[itemTable[i][1]] = 2;
										objectSprites[i].setFrameSequence(frames3To4);
									}
									break;
								case 1: // patrol
									if (kind17B[itemTable[i][1]] == 2) {
										if (objectSprites[i].getX() + 18 > kind17Y[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 2, 1);
											kind17B[itemTable[i][1]] = 1;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() + 2, objectSprites[i].getY());
											objectSprites[i].nextFrame();
										}
									} else {
										if (objectSprites[i].getX() < kind17X[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 1, 2);
											kind17B[itemTable[i][1]] = 2;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() - 2, objectSprites[i].getY());
											objectSprites[i].nextFrame();
										}
									}
									if (random.nextInt() % 15 == 0) {
										kind17C[itemTable[i][1]] = 0;
										objectSprites[i].setFrameSequence(frames5To6);
									}
									break;
								case 2: // attack
									objectSprites[i].nextFrame();
									int effectY = objectSprites[i].getY() + 5;
									int effectX = (kind17B[itemTable[i][1]] == 1 ? objectSprites[i].getX() - 10 : objectSprites[i].getX() + 18);
									if (objectSprites[i].getFrame() == 0) {
										addEffectSprite(effectX, effectY, kind17B[itemTable[i][1]], 15, 10, 5);
										kind17C[itemTable[i][1]] = 0;
										objectSprites[i].setFrameSequence(frames5To6);
									}
									break;
							}
							onHitBy(objectSprites[i]);
						}
						break;
					case 18: // bombs
						if (popupHeight > 0) {
							// randomize bomb effects
							addBlock(objectSprites[i].getX() + Math.abs(random.nextInt() % objectSprites[i].getWidth()) - 13, objectSprites[i].getY() + Math.abs(random.nextInt() % objectSprites[i].getHeight()) - 12);
							// popupHeight is shared, so every bomb object on the map draws from the
							// same count.
							popupHeight--;
						} else if (popupHeight == 0) {
							// At exactly 0 the bomb goes away and tiles of type 1 are cleared; a
							// negative count does neither.
							layerManager.remove(objectSprites[i]);
							objectSprites[i] = null;
							clearTilesOfType(1);
						}
						break;
					case 19: // hopping shooter
						if (cooldown <= 0) {
							switch (hopPhases[itemTable[i][1]]) {
								case 0: // up idle
								case 1: // down idle
									if (random.nextInt() % 20 == 0) {
										// Adding 2 keeps the bob parity, so subtracting 2 after
										// the shot returns to the same up or down phase.
										hopPhases[itemTable[i][1]] += 2;
										objectSprites[i].setFrameSequence(frames0To1);
									} else {
										if (hopStates[itemTable[i][1]] == 2) {
											if (objectSprites[i].getX() + 20 > hopEndX[itemTable[i][1]] * 12) {
												setSpriteTransform(objectSprites[i], 2, 1);
												hopStates[itemTable[i][1]] = 1;
											} else {
												objectSprites[i].setPosition(objectSprites[i].getX() + 3, objectSprites[i].getY());
												objectSprites[i].nextFrame();
											}
										} else {
											if (objectSprites[i].getX() < hopStartX[itemTable[i][1]] * 12) {
												setSpriteTransform(objectSprites[i], 1, 2);
												hopStates[itemTable[i][1]] = 2;
											} else {
												objectSprites[i].setPosition(objectSprites[i].getX() - 3, objectSprites[i].getY());
												objectSprites[i].nextFrame();
											}
										}
										// Idle hoppers alternate 2 pixels up and 2 down every
										// tick, so they bob without drifting.
										if (hopPhases[itemTable[i][1]] == 0) {
											objectSprites[i].setPosition(objectSprites[i].getX(), objectSprites[i].getY() - 2);
											hopPhases[itemTable[i][1]] = 1;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX(), objectSprites[i].getY() + 2);
											hopPhases[itemTable[i][1]] = 0;
										}
									}
									break;
								case 2: // up attack
								case 3: // down attack
									objectSprites[i].nextFrame();
									int effectY = objectSprites[i].getY() + 5;
									int effectX = (hopStates[itemTable[i][1]] == 1 ? objectSprites[i].getX() - 10 : objectSprites[i].getX() + 20);
									if (objectSprites[i].getFrame() == 0) {
										addEffectSprite(effectX, effectY, hopStates[itemTable[i][1]], 15, 10, 5);
										hopPhases[itemTable[i][1]] -= 2;
										objectSprites[i].setFrameSequence(frames2To4);
									}
									break;
							}
							onHitBy(objectSprites[i]);
						}
						break;
				}
			}
		}
	}

	/**
	 * Adds an acquired powerup icon to the HUD.
	 * 
	 * @param sprite
	 *            icon sprite
	 */
	private void addPowerupIcon(Sprite sprite) {
		for (int index = 0; index < hudSprites.length;) {
			if (hudSprites[index] == null) {
				hudSprites[index] = sprite;
				// The four slots run leftward from x = 108 in 9-pixel steps: 108, 99, 90, 81.
				hudSprites[index].setPosition(108 - index * 9, 3);
				return;
			}
			index++;
		}
	}

	private void layoutIcons() {
		if (bonusFound == 3) {
			// The active powerup's icon takes x = 3 and the other takes x = 30.
			explosionSprite.setPosition(3, 136);
			flameSprite.setPosition(30, 136);
		} else if (bonusFound == 2) {
			flameSprite.setPosition(3, 136);
			explosionSprite.setPosition(30, 136);
		}
	}

	/**
	 * Applies score to the HUD and score popup.
	 * 
	 * @param points
	 *            points to add
	 * @param popX
	 *            popup x-pos
	 * @param popY
	 *            popup y-pos
	 */
	private void addScore(int points, int popX, int popY) {
		popupTimer += points;
		if (points > 0) {
			// The popup shows the points scaled by ten in the same way; the popup timer restarts
			// only for a positive gain.
			hintText = points + "0";
			popupWidth = 0;
		}
		if (popupTimer > 999) {
			// All four branches build the same string: left-pad to four digits, then append "0",
			// so the HUD shows ten times score. For example, 42 becomes "0042" then "00420". A
			// negative score leaves popupTitle as it was.
			popupTitle = (popupTimer > 999 ? "" : popupTimer > 99 ? "0" : popupTimer > 9 ? "00" : popupTimer >= 0 ? "000" : "") + popupTimer;
		} else if (popupTimer > 99) {
			popupTitle = (popupTimer > 999 ? "" : popupTimer > 99 ? "0" : popupTimer > 9 ? "00" : popupTimer >= 0 ? "000" : "") + popupTimer;
		} else if (popupTimer > 9) {
			popupTitle = (popupTimer > 999 ? "" : popupTimer > 99 ? "0" : popupTimer > 9 ? "00" : popupTimer >= 0 ? "000" : "") + popupTimer;
		} else if (popupTimer >= 0) {
			popupTitle = (popupTimer > 999 ? "" : popupTimer > 99 ? "0" : popupTimer > 9 ? "00" : popupTimer >= 0 ? "000" : "") + popupTimer;
		}
		popupTitle = popupTitle + "0";
		// Right-aligns the score so it ends 3 pixels left of x = 128.
		textOffset = 128 - measureDigits(popupTitle.toString()) - 3;
		this.popupX = popX;
		this.popupY = popY;
	}

    private void addEffectSprite(int x, int y, byte dir, int imgIdx, int w, int h) {
        // Fills the highest free slot; when all 10 are in use, the effect is dropped. Image 12 is
        // never transformed. Inserting at index 1 keeps the effect behind layer 0.
        for (int i = enemyShotSprites.length - 1; i >= 0; i--) {
            if (enemyShotSprites[i] == null) {
                enemyShotSprites[i] = new Sprite(images[imgIdx], w, h);
                if (imgIdx != 12) {
                    setSpriteTransform(enemyShotSprites[i], 2, dir);
                }
                enemyShotSprites[i].setPosition(x, y);
                enemyShotStates[i] = dir;
                layerManager.insert(enemyShotSprites[i], 1);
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
        if (checkCellFlag(targetSprite.getX() + 27, targetSprite.getY() + 22 + 3 + lastKeyChar, 1)) {
            targetSprite.setPosition(targetSprite.getX(), targetSprite.getY() + 3 + lastKeyChar);
            // The step 3+lastKeyChar grows by 1 per frame up to 12 px, so lastKeyChar stops at 9.
            if (lastKeyChar + 3 < 12) {
                lastKeyChar++;
            }
        } else {
            // The sprite bottom (y+22) is moved to the next multiple of 12. For example, y=50
            // gives a bottom of 72, which becomes 84, so y=62. A bottom already on a boundary
            // still moves one full row down.
            targetSprite.setPosition(targetSprite.getX(), ((targetSprite.getY() + 22) / 12 + 1) * 12 - 22);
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
        // linesPerPage >= 1.
        if (popupTimer * 10 > pageLineWidths[linesPerPage - 1]) {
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
                robotHit = true;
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
            hudTimer++;
        }
    }


    private boolean interactTile(boolean keyPressed) {
        // Cells are 12 px; the row is probed 5 px below the sprite top. Out-of-map positions do
        // nothing, and the method always returns false.
        scrollX = robotFrameIndex / 12;
        scrollY = (robotSprite.getY() + 5) / 12;
        if (scrollX < 0 || scrollY < 0 || scrollX >= cellTypes.length
                || scrollY >= cellTypes[0].length) {
            return false;
        }
        switch (cellTypes[scrollX][scrollY]) {
            case 1:
                // The high bit of the cell id marks a cell that was already visited.
                boolean first = (cellIds[scrollX][scrollY] >> 7 & 1) == 0;
                // A key press reopens the message even on a visited cell. Without a key press, it
                // opens only on the first visit and only while hintsEnabled is set.
                if ((first && hintsEnabled) || keyPressed) {
                    // Turns a start timestamp into the time elapsed so far. Applying the same step
                    // to an elapsed value turns it back into an equivalent start time.
                    startTime = System.currentTimeMillis() - startTime;
                    textLines = appendString(messages[38], smallFont, 104);
                    setState(20);
                    render();
                    if (first) {
                        cellIds[scrollX][scrollY] |= 0x80;
                    }
                }
                break;
            case 7:
                registerAttempt();
                break;
            case 11:
            case 12:
                // Damage applies only once per jetpackActive cycle, only for cell id 1, and not in
                // robotX 14. The player then gets 1000 ms past pauseTime of invulnerability.
                if (cellIds[scrollX][scrollY] == 1 && !jetpackActive && robotX != 14) {
                    reduceHealth(250);
                    robotHit = true;
                    jetpackTime = pauseTime + 1000L;
                    jetpackActive = true;
                    addBlock(robotFrameIndex - 13, robotSprite.getY() + 12 - 12);
                    if (vibrateEnabled) {
                        Display.getDisplay(AppMidlet.instance).vibrate(150);
                    }
                }
                break;
        }
        return false;
    }

    private void fireBullet() {
        // Fires only in robotX 0 or 3, using the highest free slot, and at most one bullet
        // per call.
        if (robotX != 0 && robotX != 3) {
            return;
        }

        for (int i = mineSprites.length - 1; i >= 0; i--) {
            if (mineSprites[i] != null) {
                continue;
            }

            mineSprites[i] = new Sprite(images[1], 12, 9);
            mineSprites[i].setFrame(0);

            if (robotSpeedX == 1) {
                // If the neighbouring cell passes the side flag (4 for left, 8 for right), the
                // bullet spawns outside the player. Otherwise it spawns overlapping the player.
                if (checkCellFlag(robotSprite.getX() + 14 - 10 - 6, robotDirection - 9 + 1, 4)) {
                    mineSprites[i].setPosition(robotSprite.getX() + 14 - 10 - 12, robotDirection - 9 + 1);
                } else {
                    mineSprites[i].setPosition(robotSprite.getX() + 14 - 6, robotDirection - 9 + 1);
                }
                mineStates[i] = -1;
            } else {
                if (checkCellFlag(robotSprite.getX() + 14 + 10 + 6, robotDirection - 9 + 1, 8)) {
                    mineSprites[i].setPosition(robotSprite.getX() + 14 + 10, robotDirection - 9 + 1);
                } else {
                    mineSprites[i].setPosition(robotSprite.getX() + 14 - 6, robotDirection - 9 + 1);
                }
                mineStates[i] = 1;
            }

            layerManager.insert(mineSprites[i], 1);
            foundKeys--;


            // When the last bullet is used, the powerup switches to 2 or -1 depending on requiredKey,
            // and the icons are laid out again.
            if (foundKeys == 0) {
                if (requiredKey > 0) {
                    bonusFound = 2;
                } else {
                    bonusFound = -1;
                }
                layoutIcons();
                return;
            }
            break;
        }
    }

    private void updateBullets() {
        for (int i = mineSprites.length - 1; i >= 0; i--) {
            if (mineSprites[i] == null) {
                continue;
            }


            // The magnitude of mineStates indexes mineCounts, starting at 1. A bullet
            // therefore moves 4, 3, 2 and 1 px, 10 px in all, then stops when the index reaches
            // the table length. It also stops early when the side probe fails.
            if (mineStates[i] < 0) {
                if (!checkCellFlag(mineSprites[i].getX() + 6 - mineCounts[-mineStates[i]],
                        mineSprites[i].getY() + 9 - 1, 4)) {
                    mineStates[i] = 0;
                } else {
                    mineSprites[i].setPosition(mineSprites[i].getX() - mineCounts[-mineStates[i]],
                            mineSprites[i].getY());
                    mineStates[i]--;
                    if (-mineStates[i] == mineCounts.length) {
                        mineStates[i] = 0;
                    }
                }
            } else if (mineStates[i] > 0) {
                if (!checkCellFlag(mineSprites[i].getX() + 6 + mineCounts[mineStates[i]],
                        mineSprites[i].getY() + 9 - 1, 8)) {
                    mineStates[i] = 0;
                } else {
                    mineSprites[i].setPosition(mineSprites[i].getX() + mineCounts[mineStates[i]],
                            mineSprites[i].getY());
                    mineStates[i]++;
                    if (mineStates[i] == mineCounts.length) {
                        mineStates[i] = 0;
                    }
                }
            }

            // A bullet drops 8 px per frame while the cell under it passes flag 1. If the drop
            // lands it inside a blocked cell, its bottom (y+9) is snapped to that row's top. This
            // overwrites the shared scrollY field.
            if (checkCellFlag(mineSprites[i].getX() + 6, mineSprites[i].getY() + 9, 1)) {
                mineSprites[i].setPosition(mineSprites[i].getX(), mineSprites[i].getY() + 8);

                if (!checkCellFlag(mineSprites[i].getX() + 6, mineSprites[i].getY() + 9, 1)) {
                    scrollY = (mineSprites[i].getY() + 9) / 12;
                    mineSprites[i].setPosition(mineSprites[i].getX(), scrollY * 12 - 9);
                }
            }

            for (int j = objectSprites.length - 1; j >= 0; j--) {
                if (objectSprites[j] == null) {
                    continue;
                }
                switch (itemTable[j][0]) {
                    case 2:
                        if (mineStates[i] != 0) {
                            break;
                        }
                        // A resting bullet also hits this kind.
                    case 13:
                    case 17:
                    case 19:
                    case 21:
                        // The cheap bounding-box test runs before the pixel-level test.
                        if (objectSprites[j].collidesWith(mineSprites[i], false) &&
                                objectSprites[j].collidesWith(mineSprites[i], true)) {
                            collectItem(j);
                            addBlock(
                                    mineSprites[i].getX() + 6 - 13,
                                    mineSprites[i].getY() + 4 - 12
                            );
                            layerManager.remove(mineSprites[i]);
                            mineSprites[i] = null;
                        }
                        break;
                }
                // One bullet hits at most one object; scanning stops once the bullet is consumed.
                if (mineSprites[i] == null) {
                    break;
                }
            }
        }
    }


    private void resolveBossHits() {
        addBlock(
                mineIconSprite.getX() + 6 - 13,
                mineIconSprite.getY() + 4 - 12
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
                    if (objectSprites[i].collidesWith(mineIconSprite, false) &&
                            objectSprites[i].collidesWith(mineIconSprite, true)) {
                        collectItem(i);
                    }
                    break;
            }
        }
        layerManager.remove(mineIconSprite);
        mineIconSprite = null;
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
        clearArray(hudSprites);
        clearArray(enemyShotSprites);
        clearArray(shotSprites);
        clearArray(mineSprites);
        mineIconSprite = null;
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
                dos.writeBoolean(hintsEnabled);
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
            dos.writeBoolean(hintsEnabled);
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
            // Only the first record of store "H" is read. Its layout is linesPerPage pairs of (UTF
            // name, int score) followed by one UTF name, and it must match resetScores. Any
            // failure, such as a missing store or a short record, resets the table to defaults.
            recordId2 = rs.enumerateRecords(null, null, false).nextRecordId();
            byte[] data = rs.getRecord(recordId2);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < linesPerPage; i++) {
                pageLines[i] = dis.readUTF();
                pageLineWidths[i] = dis.readInt();
                // Any stored entry with this name sets firstFrame to false for the session.
                if (pageLines[i].equals(cheatName)) {
                    firstFrame = false;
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
                for (int i = 0; i < linesPerPage; i++) {
                    pageLines[i] = "NONAME";
                    // Default entries score 10, so finishRound needs score >= 2 to beat them.
                    pageLineWidths[i] = 10;

                    dos.writeUTF(pageLines[i]);
                    dos.writeInt(pageLineWidths[i]);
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
