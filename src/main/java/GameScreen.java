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
    private static Font resultsFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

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

    private byte[] kind2Facings;

    /**
     * Patrol limits in tile columns, indexed by itemTable[i][1]: X is the left bound, Y the right
     * bound.
     */
    private int[] kind13LeftCol;
    private int[] kind13RightCol;
    private byte[] kind13Health;
    private byte[] kind13Facing;
    private byte[] enemyStates;

    private int[] kind14LeftCol;
    private int[] kind14RightCol;
    private byte[] kind14Health;
    private byte[] kind14Facing;
    private byte[] kind14State;

    private int[] kind16LeftCol;
    private int[] kind16RightCol;
    private byte[] kind16Health;
    private byte[] kind16Facing;
    private byte[] kind16C;

    private int[] kind17LeftCol;
    private int[] kind17RightCol;
    private byte[] kind17Health;
    private byte[] kind17Facing;
    private byte[] kind17State;

    private int[] kind18Health;

    private int[] hopStartX;
    private int[] hopEndX;
    private byte[] hopHealth;
    private byte[] hopFacing;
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
    private int soundOptionIndex = -1;
    private static boolean vibrateEnabled = true;
    private int[] loadSteps;
    private static int recordId;
    private static int scoreRecordId;

    private long lastFrameTime = 0L;
    private int state;
    private int frameCounter;
    private Graphics graphics;
    private Vector textLines;


    // =========================================================================
    // Menu, player state, combat and popup state
    // =========================================================================

    private int textPage;
    private int lastPage;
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
    private int optionIndex;
    private int currentLevel;
    private int maxUnlockedLevel = 0;
    private int currentArea = 0;
    private static int sessionScore = 0;
    private int freezeTicks;
  /**
   * 256000 is 1000 << 8, so the health bar reads full at 1000 points.
   */
  private static int MAX_ENERGY_FIXED = 256000;
  private static final int MAX_ENEMY_AND_PARTICLES = 10;

  private static final short ANIM_IDLE = 0;
  private static final short ANIM_WALK = 1;
  private static final short ANIM_RUN = 2;
  private static final short ANIM_CROUCH = 3;
  private static final short ANIM_CRAWL = 4;
  private static final short ANIM_JUMP = 5;
  private static final short ANIM_FALL = 6;
  private static final short ANIM_LAND = 7;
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
    private boolean jetpackOn = false;
    private short playerState;
    private short preFireState;
    // 0 = facing front, 1 = facing left (mirrored), 2 = facing right
    private short playerFacing;
    private short resumeState;
    private Sprite robotSprite;
    private int playerCenterX;
    private int playerFeetY;
    private short robotEnergy;
    private short jumpStep;
  private static final int HEALTHBAR_LEFT_X = 19;
  private static final int HEALTHBAR_TOP_Y = 5;
  private static final int HEALTHBAR_BG_W = 22;

  private static final int HEALTHBAR_H = 5;
    private boolean robotHit = false;
    private long lowEnergyBlinkTime;
    private boolean lowEnergyBlinkOn;
    private int transitionStep;
    private long invulnerableUntil;
    private boolean invulnerable;
    /**
     * shotDirs runs parallel to shotSprites by index, and a null sprite slot is free.
     */
    private byte[] shotDirs = new byte[10];
    private Sprite[] shotSprites = new Sprite[10];
    private byte[] enemyShotDirs = new byte[10];
    private Sprite[] enemyShotSprites = new Sprite[10];
    // Sign gives the direction, magnitude the next index into mineSlideSteps; 0 means no horizontal motion.
    private byte[] mineStates = new byte[5];
    private Sprite[] mineSprites = new Sprite[5];
    private Sprite remoteMineSprite;

  private static final byte BULLET_DIR_LEFT = 1;
  private static final byte BULLET_DIR_RIGHT = 2;

    private byte remoteMineSlide;
    /**
     * Per-tick push distances for a sliding mine, indexed by the magnitude of remoteMineSlide.
     */
    private int[] mineSlideSteps = {4, 4, 3, 2, 1};
    /**
     * Jump steps: the negative entries sum to -38 and the positive ones to +38. An unobstructed
     * jump of 18 ticks therefore returns to its starting height. Negative steps go through
     * jumpStepUp and positive ones through jumpStepDown; keep that split when editing.
     */
    private int[] jumpOffsets = {-6, -6, -5, -5, -4, -4, -3, -3, -2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
    private Sprite deathExplosionSprite = null;
    private int deathExplosionStep;
    private static Random random = new Random();
    private byte mineCount;
    private byte remoteMineCount;
    private Sprite mineHudSprite;
	/**
	 * Shows frame 2 of the 15x11 icon strip in images[3].
	 */
    private Sprite remoteMineHudSprite;
	/**
	 * Shows frame 1 of the icon strip and is placed at (55, 2).
	 */
    private Sprite freezeHudSprite;
    private boolean damageEnabled = true;
    private char fallSpeed;
    // horizontal scroll margins on the left and right of the player
    private int scrollMarginLeft;
    private int scrollMarginRight;
    // vertical scroll margins above and below the player
    private int scrollMarginTop;
    private int scrollMarginBottom;
    private boolean key1Pressed;
    private boolean key3Pressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean upKeyPressed;
    private boolean downKeyPressed;
    private boolean fireLatched = false;
    private boolean teleportLatched = false;
    private int viewX;
    private int viewY;
    private int viewHeight = 149;
    private int menuWidth;
    private long lastStepTime;
    private long frameTime;
    private Sprite[] hudSprites = new Sprite[4];
    private int neededKeyColor;
    private short tenPointsWidth;
    private byte activeMineType;
    private int cellCol;
    private int cellRow;
    private boolean hintsEnabled = true;
    private Vector impactEffects = new Vector();
    private String popupText;
    private int popupX;
    private int popupY;
    private int popupTicks;
    private int bombBlastTicks;
    private int scoreTens;
    private String scoreText;
    private int scoreTextX;
    private int scoreTextY;
    private int hiscoreCount;
    private String[] hiscoreNames;
    private int[] hiscoreScores;
    private String playerName;
    private String[] nameChars;
    private int nameCursor = 0;
    /**
     * Index 0 is a space, used for an empty cell.
     */
    private String nameAlphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private boolean hasSecretRoom;
    private byte bonusTotal;
    private byte enemyTotal;
    private boolean secretRoomFound;
    private byte bonusesTaken;
    private byte enemiesDestroyed;
    private long startTime;

  private static final int CELL_SIZE = 12;
  private static final int PLAYER_SPRITE_W = 28;

    private Player musicPlayer;
    private Player levelEndPlayer;
    private Player levelStartPlayer;
    private Player activeMusicPlayer;
	/**
	 * Cut into 16x15 frames from images[10].
	 */
    private Sprite panelCornerSprite;
	/**
	 * Ten slots each, created again on every area 1 level start.
	 */
    private Sprite[] debrisSprites;
    private byte[] debrisDirs;
	/**
	 * Rebuilt from images[24] in 24x23 frames at each area 1 level start.
	 */
    private Sprite flyerSprite;
    private byte flyerDir;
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

    private int keyReleaseCount;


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
        this.kind2Facings = null;
        this.kind13LeftCol = null;
        this.kind13RightCol = null;
        this.kind13Health = null;
        this.kind13Facing = null;
        this.enemyStates = null;
        this.kind14LeftCol = null;
        this.kind14RightCol = null;
        this.kind14Health = null;
        this.kind14Facing = null;
        this.kind14State = null;
        this.kind16LeftCol = null;
        this.kind16RightCol = null;
        this.kind16Health = null;
        this.kind16Facing = null;
        this.kind16C = null;
        this.kind17LeftCol = null;
        this.kind17RightCol = null;
        this.kind17Health = null;
        this.kind17Facing = null;
        this.kind17State = null;
        this.kind18Health = null;
        this.hopStartX = null;
        this.hopEndX = null;
        this.hopHealth = null;
        this.hopFacing = null;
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
                    case 2 -> this.kind2Facings = new byte[size];
                    case 13 -> {
                        this.kind13LeftCol = new int[size];
                        this.kind13RightCol = new int[size];
                        this.kind13Health = new byte[size];
                        this.kind13Facing = new byte[size];
                        this.enemyStates = new byte[size];
                    }
                    case 14 -> {
                        this.kind14LeftCol = new int[size];
                        this.kind14RightCol = new int[size];
                        this.kind14Health = new byte[size];
                        this.kind14Facing = new byte[size];
                        this.kind14State = new byte[size];
                    }
                    case 16 -> {
                        this.kind16LeftCol = new int[size];
                        this.kind16RightCol = new int[size];
                        this.kind16Health = new byte[size];
                        this.kind16Facing = new byte[size];
                        this.kind16C = new byte[size];
                    }
                    case 17 -> {
                        this.kind17LeftCol = new int[size];
                        this.kind17RightCol = new int[size];
                        this.kind17Health = new byte[size];
                        this.kind17Facing = new byte[size];
                        this.kind17State = new byte[size];
                    }
                    case 18 -> this.kind18Health = new int[size];
                    case 19 -> {
                        this.hopStartX = new int[size];
                        this.hopEndX = new int[size];
                        this.hopHealth = new byte[size];
                        this.hopFacing = new byte[size];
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
                                    this.kind2Facings[kind2Index] = (byte) data.readUnsignedByte();
                                    ++kind2Index;
                                }
                                case '\r' -> {
                                    this.itemTable[x][1] = kind13Index;
                                    this.kind13LeftCol[kind13Index] = data.readShort();
                                    this.kind13RightCol[kind13Index] = data.readShort();
                                    this.kind13Health[kind13Index] = (byte) data.readUnsignedByte();
                                    this.kind13Facing[kind13Index] = (byte) data.readUnsignedByte();
                                    this.enemyStates[kind13Index] = (byte) data.readUnsignedByte();
                                    ++kind13Index;
                                }
                                case '\u000e' -> {
                                    this.itemTable[x][1] = kind14Index;
                                    this.kind14LeftCol[kind14Index] = data.readShort();
                                    this.kind14RightCol[kind14Index] = data.readShort();
                                    this.kind14Health[kind14Index] = (byte) data.readUnsignedByte();
                                    this.kind14Facing[kind14Index] = (byte) data.readUnsignedByte();
                                    this.kind14State[kind14Index] = (byte) data.readUnsignedByte();
                                    ++kind14Index;
                                }
                                case '\u0010' -> {
                                    this.itemTable[x][1] = kind16Index;
                                    this.kind16LeftCol[kind16Index] = data.readShort();
                                    this.kind16RightCol[kind16Index] = data.readShort();
                                    this.kind16Health[kind16Index] = (byte) data.readUnsignedByte();
                                    this.kind16Facing[kind16Index] = (byte) data.readUnsignedByte();
                                    this.kind16C[kind16Index] = (byte) data.readUnsignedByte();
                                    ++kind16Index;
                                }
                                case '\u0011' -> {
                                    this.itemTable[x][1] = kind17Index;
                                    this.kind17LeftCol[kind17Index] = data.readShort();
                                    this.kind17RightCol[kind17Index] = data.readShort();
                                    this.kind17Health[kind17Index] = (byte) data.readUnsignedByte();
                                    this.kind17Facing[kind17Index] = (byte) data.readUnsignedByte();
                                    this.kind17State[kind17Index] = (byte) data.readUnsignedByte();
                                    ++kind17Index;
                                }
                                case '\u0012' -> {
                                    this.itemTable[x][1] = jIndex;
                                    this.kind18Health[jIndex] = data.readShort();
                                    ++jIndex;
                                }
                                case '\u0013' -> {
                                    this.itemTable[x][1] = kind13Q;
                                    this.hopStartX[kind13Q] = data.readShort();
                                    this.hopEndX[kind13Q] = data.readShort();
                                    this.hopHealth[kind13Q] = (byte) data.readUnsignedByte();
                                    this.hopFacing[kind13Q] = (byte) data.readUnsignedByte();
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
            this.maxUnlockedLevel = stream.readInt();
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
        this.currentLevel = this.maxUnlockedLevel;
        this.updateArea();
        switch (this.currentArea) {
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
        this.scoreTextY = 139;
        this.tenPointsWidth = (short) measureDigits(new StringBuffer().append(String.valueOf(1)).append("0").toString());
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
        this.soundOptionIndex = 1;
        this.menuWidth = maxStringWidth(this.defaultMenu, smallFont);
        this.menuWidth = this.menuWidth < maxStringWidth(this.gameMenu, smallFont) ? maxStringWidth(this.gameMenu, smallFont) : this.menuWidth;
        this.menuWidth = this.menuWidth < maxStringWidth(this.menuOptions, smallFont) ? maxStringWidth(this.menuOptions, smallFont) : this.menuWidth;
        this.menuWidth += 10;
        this.hiscoreCount = 125 / mainFont.getHeight();
        this.hiscoreNames = new String[this.hiscoreCount];
        this.hiscoreScores = new int[this.hiscoreCount];
        this.loadScores();
        this.musicPlayer = this.loadMusic("m", -1);
        this.levelEndPlayer = this.loadMusic("ld", 1);
        this.levelStartPlayer = this.loadMusic("v", 1);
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
                this.transitionStep = 0;
                this.startTime = 0L;
                this.activeMenu = this.defaultMenu;
                return;
            case 12:
                this.transitionStep = 0;
                this.startTime = (System.currentTimeMillis() - this.startTime) / 1000L;
                return;
            case 19:
                this.nameChars = new String[6];

                for (int i = 0; i < 6; ++i) {
                    this.nameChars[i] = i < this.playerName.length() ? this.playerName.substring(i, i + 1) : " ";
                }

                this.textLines = wrapText(messages[33], smallFont, 104);
                break;
            default:
                break;
        }
    }

    private void updateArea() {
        if (this.currentLevel <= 7) {
            this.currentArea = 0;
        } else if (this.currentLevel > 7 && this.currentLevel <= 9) {
            this.currentArea = 1;
        } else {
            if (this.currentLevel <= 9) {
                return;
            }

            this.currentArea = 2;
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
		
		frameTime = System.currentTimeMillis();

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
					
					deathExplosionSprite = new Sprite(images[4], 55, 22);
					
					remoteMineHudSprite = new Sprite(images[3], 15, 11);
					mineHudSprite = new Sprite(images[3], 15, 11);
					freezeHudSprite = new Sprite(images[3], 15, 11);
					panelCornerSprite = new Sprite(images[10], 16, 15);
	
					remoteMineHudSprite.setFrame(2);
					mineHudSprite.setFrame(3);
					freezeHudSprite.setFrame(1);
					freezeHudSprite.setPosition(55, 2);
					
					updateArea();
					loadLevel(currentArea);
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
						
						optionIndex ++;
						if (optionIndex == menuOptions.length) {
							optionIndex = 0;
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
						
						optionIndex --;
						if (optionIndex < 0) {
							optionIndex = menuOptions.length - 1;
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
				setMusic(levelStartPlayer);
				updateArea();
				
				switch (currentArea) {
					// One image from each area's set shows whether that set is already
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
						
						// Area 1 gets a new flyer and empty debris slots on every level
						// start.
						flyerSprite = new Sprite(images[24], 24, 23);
						debrisSprites = new Sprite[10];
						debrisDirs = new byte[10];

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
				
				// Level ids are offset by 3; the load state passes the area itself as the
				// id.
				loadLevel(currentLevel + 3);
				System.gc();
				
				initLevel();

				// Levels 0, 8 and 10 show an intro text page first. startTime is set here only for
				// levels that start straight away.
				if (currentLevel == 0 && hintsEnabled) {
					textLines = wrapText(messages[34], smallFont, 104);
					setState(20);
					render();
				}
				else if (currentLevel == 8 && hintsEnabled) {
					textLines = wrapText(messages[35], smallFont, 104);
					setState(20);
					render();
				}
				else if (currentLevel == 10 && hintsEnabled) {
					textLines = wrapText(messages[36], smallFont, 104);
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
				upKeyPressed = (keyStates & UP_PRESSED) != 0;
				downKeyPressed = (keyStates & DOWN_PRESSED) != 0;
				
				// These forced directions add to the real keys, so both flags together press left,
				// right and up.
				if (key1Pressed) {
					// move up and left
					leftPressed = true;
					upKeyPressed = true;
				}
				if (key3Pressed) {
					// move up and right
					rightPressed = true;
					upKeyPressed = true;
				}
				
				updateGame(leftPressed, rightPressed, upKeyPressed, downKeyPressed);
				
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
				// The level-end music starts only on the first step of the animation, which lasts 16
				// steps.
				if (transitionStep == 0) {
					setMusic(levelEndPlayer);
				}
				
				transitionStep++;
				if (transitionStep == 16) {
					releaseLevelData();
					releaseSprites();
					// A death on level 17 ends with the text in messages[37] and resets the menu
					// to the default one.
					if (currentLevel == 17) {
						textLines = wrapText(messages[37], smallFont, 104);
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
						
						currentLevel ++;
						if (currentLevel > maxUnlockedLevel) {
							currentLevel = 0;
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
						
						currentLevel --;
						if (currentLevel < 0) {
							currentLevel = maxUnlockedLevel;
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
	private Vector wrapText(String str, Font fnt, int boxWidth) {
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
	
		textPage = 0;
		// Gives the index of the last page, not the count. With a 13 px font a page holds 125 / 13
		// = 9 lines: 18 lines give 2 - 1 = 1, 19 lines give 2 - 0 = 2, and no lines give -1.
		lastPage = (result.size() / (125 / fnt.getHeight())) - ((result.size() % (125 / fnt.getHeight()) == 0) ? 1 : 0);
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
					drawSpinner(menuOptions, optionIndex, 62, 75, frameCounter, 0);
					break;
					
				case 5:
					if (frameCounter > 0) {
						drawSpinner(activeMenu, mainMenuIndex, 62, 75, 0, frameCounter);
					}
					else {
						drawSpinner(menuOptions, optionIndex, 62, 75, 0, frameCounter);
					}
					break;
					
				case 6:
					if (frameCounter > 0) {
						drawSpinner(menuOptions, optionIndex, 62, 75, 0, frameCounter);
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
					graphics.drawString(messages[14] + " " + (currentLevel + 1), 64, 74 - (smallFont.getHeight() / 2), Graphics.BASELINE | Graphics.HCENTER);
							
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
					// neededKeyColor values 0 to 3 select the message.
					switch (neededKeyColor) {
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

					graphics.setFont(resultsFont);
					
					int halfFontHeight = resultsFont.getHeight() / 2;
					
					graphics.setColor(0x000000);
					// Each result row takes two font heights, one for the label and one for the
					// value, and at most 4 rows fit. With a 13 px font: 125 / 13 / 2 = 4 rows,
					// each resY = 31 px high.
					int resultsCount = 125 / resultsFont.getHeight() / 2;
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
							(!hasSecretRoom) ?	
								messages[27] : 
									(secretRoomFound ? messages[29] : 
										messages[28]);
						graphics.drawString(result, 115, resY + 12 + (resY / 2) + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.RIGHT);
					}
					
					if (resultsCount > 2) {
						// Computes bonusesTaken * 100 / bonusTotal in the same 1/256 steps. With 3
						// of 4: 192 * 100 = 19200, shifted right by 8 gives 75. Needs a non-zero
						// bonusTotal.
						byte bonusPercent = (byte)(((( ( bonusesTaken  <<  8) << 8 ) / ((bonusTotal << 8)) * 100) << 8) >> 8 >> 8);
					
						graphics.setColor(0xeceeec);
						graphics.drawString(messages[26], 13, 12 + (resY * 2) + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(bonusPercent + "%", 115, 12 + (resY * 2) + (resY / 2) + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.RIGHT);
					}
					
					// The second percentage is not shown in area 1.
					if (resultsCount > 3 && currentArea != 1) {
						byte killPercent = (byte)(((( ( enemiesDestroyed  <<  8) << 8 ) / ((enemyTotal << 8)) * 100) << 8) >> 8 >> 8);
						graphics.setColor(0xffffff);
						graphics.drawString(messages[25], 13, 12 + (resY * 3) + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(killPercent + "%", 115, 12 + (resY * 3) + (resY / 2) + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.RIGHT);
					}
					
					break;
					
				case 15:
					if (frameCounter > 0) {
						drawSpinner(activeMenu, mainMenuIndex, 62, 75, 0, frameCounter);
					}
					else {
						drawSpinner(choices, currentLevel, 62, 75, 0, frameCounter);
					}
					break;
					
				case 16:
					drawSpinner(choices, currentLevel, 62, 75, frameCounter, 0);
					break;
					
				case 17:
				case 20:
				case 21:
					drawTextPage(textPage, smallFont);
					break;
					
				case 18:
					drawHiscores();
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
	private void drawTextPage(int textPage, Font font) {
		drawPanel(0, 0, 128, 149);
		// A page holds as many lines as fit in 125 px, and the block is centred on y = 74. textPage
		// selects the page.
		int maxLines = 125 / font.getHeight();
		int startY = 74 - maxLines * font.getHeight() / 2;
		graphics.setFont(mainFont);
		graphics.setColor(0xeceeec);
		for (int i = 0; i < maxLines; ++ i) {
			if ((textPage * maxLines) + i < textLines.size()) {
				graphics.drawString((String)textLines.elementAt((textPage * maxLines) + i), 64, startY + (i * font.getHeight()), Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (hasPreviousPage()) {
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
            switch(currentArea)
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
            // Area 3 sets no colour, so the border is drawn in the black used for the fill.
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
                int offset = delta * Math.abs(shift);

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
    
    private void drawHiscores()
    {
    	graphics.setFont(mainFont);
        drawPanel(0,0,128,149);

        graphics.setColor(236, 238, 236);
        // Centres the list on y 74: 5 entries at height 12 start at 74-30 = 44. Anchor 20 is
        // TOP|LEFT and 24 is TOP|RIGHT, so scores end at x 113.
        int startY = 74 - (hiscoreCount * mainFont.getHeight()) / 2;

        for(int i = 0; i < hiscoreCount; i++)
        {
            graphics.drawString(hiscoreNames[i], 15, startY + i*mainFont.getHeight(), 20);
            graphics.drawString(String.valueOf(hiscoreScores[i]), 113, startY + i*mainFont.getHeight(), 24);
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
        key1Pressed = keyCode == KEY_NUM1;
        key3Pressed = keyCode == KEY_NUM3;
    }
    
    public final void keyReleased(int keyCode)
    {
        int virtualKey = 9999;
        // Key codes ±21 and ±22 are treated as soft keys and kept out of getGameAction; 9999
        // matches no game action. The actions compared below are UP 1, LEFT 2, RIGHT 5, DOWN 6 and
        // FIRE 8.
        if(Math.abs(keyCode) != 21 && Math.abs(keyCode) != 22)
            virtualKey = getGameAction(keyCode);
        if(keyCode == KEY_NUM1) key1Pressed = false;
        if(keyCode == KEY_NUM3) key3Pressed = false;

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
        keyReleaseCount++;

        switch(state)
        {
        case 0:
            // The left soft key turns sound on, restoring 50% if it was off; any other key mutes.
            // soundOptionIndex starts at -1, so it must be set to a valid entry before this state is
            // reached.
            if(softLeftKey)
            {
                if(volumeLevel == 0) volumeLevel = 50;
                menuOptions[soundOptionIndex] = messages[7] + " " + volumeLevel + "%";
            }
            else
            {
                volumeLevel = 0;
                menuOptions[soundOptionIndex] = messages[7] + " " + messages[10];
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
                		if(maxUnlockedLevel > 0)
                		{
                			// One choice per level up to maxUnlockedLevel+1: a maxUnlockedLevel of 2
                			// offers levels 1 to 3.
                			choices = new String[maxUnlockedLevel+1];
                			for(int i = 0; i <= maxUnlockedLevel; i++)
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
                        optionIndex = 0;
                        frameCounter++;
                        render();
                        Display.getDisplay(AppMidlet.instance).callSerially(this);
                    }
                    else if(activeMenu[mainMenuIndex].equals(messages[5]))
                    {
                        textLines = wrapText(messages[21], smallFont, 104);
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
                        updateArea();
                        loadLevel(currentArea);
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
                    if(menuOptions[optionIndex].startsWith(messages[11]))
                    {
                        hintsEnabled = !hintsEnabled;
                        menuOptions[optionIndex] = messages[11] + " " + (hintsEnabled ? messages[9] : messages[10]);
                        render();
                    }
                    if(menuOptions[optionIndex].startsWith(messages[7]))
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
                                ((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(volumeLevel);
                            }
                            catch(Exception e)
                            {
                            }
                        }
                        menuOptions[optionIndex] = messages[7] + " " + (volumeLevel == 0 ? messages[10] : (String.valueOf(volumeLevel)+"%"));
                        render();
                    }
                    if(menuOptions[optionIndex].startsWith(messages[8]))
                    {
                        vibrateEnabled = !vibrateEnabled;
                        menuOptions[optionIndex] = messages[8] + " " + (vibrateEnabled ? messages[9] : messages[10]);
                        render();
                        // Returns so no later check sees the rewritten text.
                        return;
                    }
                    if(menuOptions[optionIndex].equals(messages[12]))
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
                fireLatched = true;
                break;
            }
            if(keyCode == KEY_NUM0)
            {
                interactTile(true);
                jetpackOn = !jetpackOn;
                break;
            }
            if(keyCode == KEY_POUND)
            {
                // A shot that is already out is resolved instead of a new one being created.
                if(remoteMineSprite != null)
                {
                    detonateRemoteMine();
                    break;
                }
                
                switch(activeMineType)
                {
                case 2:
					remoteMineSprite = new Sprite(images[1], 12, 9);
					remoteMineSprite.setFrame(1);

                    // Facing 1 sends the shot left (remoteMineSlide -1), otherwise right. When
                    // checkCellFlag passes for the spot 16 px ahead, the sprite starts 16 px
                    // further out than the default x-6.
                    if(playerFacing == 1)
                    {
                        if(checkCellFlag((robotSprite.getX()+14) - 6 - 10, playerFeetY - 9 + 1, 4))
                            remoteMineSprite.setPosition((robotSprite.getX()+14) - 10 - 12, playerFeetY - 9 + 1);
                        else
                            remoteMineSprite.setPosition((robotSprite.getX()+14) - 6, playerFeetY - 9 + 1);

                        remoteMineSlide = -1;
                    }
                    else
                    {
                        if(checkCellFlag((robotSprite.getX()+14) + 6 + 10, playerFeetY - 9 + 1, 8))
                            remoteMineSprite.setPosition((robotSprite.getX()+14) + 10, playerFeetY - 9 + 1);
                        else
                            remoteMineSprite.setPosition((robotSprite.getX()+14) - 6, playerFeetY - 9 + 1);

                        remoteMineSlide = 1;
                    }

                    // Index 1 puts it just below the layer at index 0.
                    layerManager.insert(remoteMineSprite, 1);
                    // remoteMineCount counts the uses left. At zero the active mine type drops to 3 if rolling mines
                    // remain, otherwise to -1 for none, and the icons are laid out again.
                    remoteMineCount--;
                    if(remoteMineCount == 0)
                    {
                        activeMineType = mineCount > 0 ? (byte)3 : -1;
                        layoutIcons();
                    }
                    break;
                    
                case 3:
                	throwMine();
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
				// At 17 the run ends: currentLevel goes back to 16 and startTime is cleared before
				// finishRound.
				if(currentLevel == 17)
				{
					startTime = 0L;
					currentLevel = 16;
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
                	// Here textPage is a page index, bounded by hasNextPage going down and
                	// hasPreviousPage going up.
                	textPage++;
                    render();
                }
            }
            else
            {
                if(upKey)
                {
					if(hasPreviousPage())
					{
						textPage--;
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
            	playerName = nickname.trim();
            	
            	saveScore();
            	updateArea();
            	loadLevel(currentArea);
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
		// Pages run from 0 to lastPage inclusive: a lastPage of 2 allows textPage values 0, 1 and
		// 2.
		if(textPage < lastPage)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


    /**
     * A previous page exists while textPage is positive.
     */
    private boolean hasPreviousPage() {
        if (textPage > 0) {
            return true;
        }
        return false;
    }

    private void saveScore() {

        // The score is stored scaled by 10, so 57 points rank as 570. Calling this twice for one
        // result would scale it again.
        scoreTens *= 10;

        // The table is kept in descending order. The new score goes above the first lower entry
        // and everything below shifts down one slot, dropping the last. A score not above any
        // entry leaves the table unchanged. A tie does not displace the existing entry.
        for (int i = 0; i < hiscoreCount; i++) {
            if (scoreTens > hiscoreScores[i]) {
                for (int j = hiscoreCount - 1; j > i; j--) {
                    hiscoreScores[j] = hiscoreScores[j - 1];
                    hiscoreNames[j] = hiscoreNames[j - 1];
                }
                hiscoreScores[i] = scoreTens;
                hiscoreNames[i] = playerName;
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

            // Record layout: hiscoreCount pairs of UTF name and int score, then the current player
            // name last. Whatever reads this record must use the same order.
            for (int i = 0; i < hiscoreCount; i++) {
                dataStream.writeUTF(hiscoreNames[i]);
                dataStream.writeInt(hiscoreScores[i]);
            }

            dataStream.writeUTF(playerName);

            store.setRecord(scoreRecordId, byteArrayStream.toByteArray(), 0, byteArrayStream.toByteArray().length);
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

    private void updateGame(boolean left, boolean right, boolean up, boolean down) {

        // Updates are throttled to one per 40 ms. frameTime is compared with lastFrameTime, which
        // is only refreshed at the very end of this method. A skipped call returns before running
        // is read, so a fire press stays latched until a tick actually runs.
        if (frameTime - lastFrameTime < 40) {
            return;
        }

        // fire is latched and then cleared, so one press fires at most once per executed tick.
        boolean fire = fireLatched;
        fireLatched = false;

        if (freezeTicks > 0) {
            freezeTicks--;
        }

        // Firing poses 10, 11 and 12 last a single tick before the saved state is restored.
        if (playerState == 10
                || playerState == 11
                || playerState == 12) {
            setPlayerAnimation(preFireState);
            preFireState = 0;
        }

        updatePlayerCenter();

        if (impactEffects.size() != 0) {

            Sprite effect = null;

            // The loop runs backwards so removeElementAt does not skip the next effect. An effect
            // rises 2 px per tick and is removed when its animation wraps to frame 0.
            for (int i = impactEffects.size() - 1; i >= 0; i--) {

                effect = (Sprite) impactEffects.elementAt(i);
                effect.setPosition(effect.getX(), effect.getY() - 2);
                effect.nextFrame();

                if (effect.getFrame() == 0) {
                    impactEffects.removeElementAt(i);
                    layerManager.remove(effect);
                }

            }
        }

        if (playerState == 9) {
            if (jetpackOn) {
                robotSprite.nextFrame();
                if (checkCellFlags(playerCenterX, playerFeetY + 2, 1, true)) {
                    movePlayer(0, 2);
                }

            } else {
                setPlayerAnimation(ANIM_IDLE);
                if (playerFacing == 0) {
                    playerFacing = 2;
                }
            }
        } else if (jetpackOn) {
            switch (playerState) {
                case 0:
                case 1:
                case 2:
                case 5:
                case 6:
                case 8:
                    setPlayerAnimation(9);
                    if (checkCellFlags(playerCenterX, robotSprite.getY() + 5 - 5, 2, true)) {
                        movePlayer(0, -5);
                    }
                    break;
                case 12:
                    break;
                default:
                    jetpackOn = false;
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
                            clearCellGroup(counterID2);
                            cellTypes[bulletCenterX / 12][bulletCenterY / 12] = 0;
                            secretRoomFound = true;

                            releaseShot(bulletCenterX, bulletCenterY, i);

                            break;
                    }
                    // releaseShot may have cleared this slot, so it is checked again before
                    // moving. Shots travel 7 px per tick; direction 1 is left, anything else
                    // right.
                    if (shotSprites[i] != null) {
                        if (shotDirs[i] == BULLET_DIR_LEFT) {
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
                                            hitObject(j);
                                            layerManager.remove(shotSprites[i]);
                                            shotSprites[i] = null;
                                        }
                                        break;
                                    case 18:
                                        if (shotSprites[i].collidesWith(objectSprites[j], false)
                                                && shotSprites[i].collidesWith(objectSprites[j], true)) {
                                            addImpactEffect(shotSprites[i].getX() + shotSprites[i].getWidth() / 2 - 13,
                                                    shotSprites[i].getY() + shotSprites[i].getHeight() / 2 - 12);
                                            // itemTable[j][1] selects a counter in kind18Health.
                                            // When that counter reaches exactly 0, bombBlastTicks is
                                            // set to 15.
                                            kind18Health[itemTable[j][1]]--;
                                            if (kind18Health[itemTable[j][1]] == 0) {
                                                bombBlastTicks = 15;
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

                        if (shotSprites[i] != null && currentArea == 1) {
                            // Debris is only hit by shots in area 1.
                            for (int debrisIndex = debrisSprites.length - 1; debrisIndex >= 0; debrisIndex--) {
                                final Sprite debris = debrisSprites[debrisIndex];
                                if (debris != null) {
                                    if (shotSprites[i].collidesWith(debris, false)
                                            && shotSprites[i].collidesWith(debris, true)) {
                                        addImpactEffect(debris.getX() + debris.getWidth() / 2 - 13,
                                                debris.getY() + debris.getHeight() / 2 - 12);
                                        // The width of the text "30" centres the score popup over
                                        // the debris. For example, debris x 100, width 12 and text
                                        // width 10 give x = 101.
                                        int counter = measureDigits(3 + "0");
                                        addScore(3, debris.getX() + (debris.getWidth() / 2) - (counter / 2), debris.getY() - 9);
                                        layerManager.remove(debris);
                                        debrisSprites[debrisIndex] = null;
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

                    addImpactEffect(playerCenterX - 13, robotSprite.getY() + (12) - (12));
                    layerManager.remove(enemyShotSprites[i]);
                    enemyShotSprites[i] = null;
                    reduceHealth(100);
                    robotHit = true;

                } else {
                    switch (enemyShotDirs[i]) {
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

        switch (playerState) {
            case 13:
                if (deathExplosionStep > 0) {

                    // The death explosion advances every second tick. The player sprite leaves the
                    // layer manager at phase 2. When the animation wraps to frame 0 it is stepped
                    // back one frame to hold the last image, and the death state begins.
                    if (deathExplosionStep % 2 == 0) {
                        deathExplosionSprite.nextFrame();
                    }

                    if (deathExplosionStep == 2) {
                        layerManager.remove(robotSprite);
                    }

                    if (deathExplosionSprite.getFrame() == 0 && deathExplosionStep > 1) {
                        deathExplosionSprite.prevFrame();
                        setState(10);
                        setPlayerAnimation(14);
                    }

                }

                deathExplosionStep++;

                // Death finishes once the cell at offset (27, 22) from the death explosion has bit 1.
                if (checkCellFlag(deathExplosionSprite.getX() + 27, deathExplosionSprite.getY() + 22, 1)) {
                    dropDeathExplosion();
                }

                break;

            case 14:
                if (checkCellFlag(deathExplosionSprite.getX() + 27, deathExplosionSprite.getY() + 22, 1)) {
                    dropDeathExplosion();
                }
                transitionStep++;
                // State 14 lasts 16 ticks, at least about 640 ms at the 40 ms throttle, before
                // switching to state 11.
                if (transitionStep == 16) {
                    setState(11);
                }
                break;
        }

        cellCol = playerCenterX / 12;
        // The row is taken one pixel below the feet, so the cell being stood on is tested.
        cellRow = (playerFeetY + 1) / 12;

        // cells that push the player sideways
        if (cellCol >= 0 && cellRow >= 0 && cellCol < mapWidth && cellRow < mapHeight) {
            switch (cellTypes[cellCol][cellRow]) {
                case 2:
                    if (playerState == 4 || playerState == 3 || playerState == 1 || playerState == 2 || playerState == 0) {
                        if (cellIds[cellCol][cellRow] == 1) {
                            if (checkCellFlag(playerCenterX - 3, playerFeetY, 4) && checkCellFlag(playerCenterX - 3, playerFeetY - 12, 4)) {
                                movePlayer(-3, 0);
                            }
                        }
                    }
                    break;
                case 3:
                    if (playerState == 4 || playerState == 3 || playerState == 1 || playerState == 2 || playerState == 0) {
                        if (cellIds[cellCol][cellRow] == 1) {
                            if (checkCellFlag(playerCenterX + 3, playerFeetY, 8) && checkCellFlag(playerCenterX + 3, playerFeetY - 12, 8)) {
                                movePlayer(3, 0);
                            }
                        }
                    }
                    break;
                case 6:
                    if (playerState == 1 || playerState == 2 || playerState == 0) {
                        if (cellIds[cellCol][cellRow] == 0) {
                            if (checkCellFlag(playerCenterX - 3, playerFeetY, 4) && checkCellFlag(playerCenterX - 3, playerFeetY - 12, 4)) {
                                movePlayer(-3, 0);
                            }
                        } else if (checkCellFlag(playerCenterX + 3, playerFeetY, 8) && checkCellFlag(playerCenterX + 3, playerFeetY - 12, 8)) {
                            movePlayer(3, 0);
                        }
                    } else if (playerState == 4 || playerState == 3) {
                        if (cellIds[cellCol][cellRow] == 0) {
                            if (checkCellFlag(playerCenterX - 3, playerFeetY, 4)) {
                                movePlayer(-3, 0);
                            }
                        } else if (checkCellFlag(playerCenterX + 3, playerFeetY, 8)) {
                            movePlayer(3, 0);
                        }
                    }
                    break;
            }
        }

        updateMines();

        if (remoteMineSprite != null) {

            // remoteMineSlide is a signed index into mineSlideSteps: negative pushes left, positive pushes
            // right, 0 is still. Each tick the magnitude grows by one, so the speed decays.
            // Starting from -1 or 1 the remote mine moves 4, 3, 2, 1 px, 10 px in total, and stops when
            // the index reaches mineSlideSteps.length. Index 0 is never used for movement. Hitting a
            // wall cell stops the push at once.
            if (remoteMineSlide < 0) {
                if (!checkCellFlag(remoteMineSprite.getX() + 6 - mineSlideSteps[-remoteMineSlide], remoteMineSprite.getY() + 9 - 1, 4)) {
                    remoteMineSlide = 0;
                } else {
                    remoteMineSprite.setPosition(remoteMineSprite.getX() - mineSlideSteps[-remoteMineSlide], remoteMineSprite.getY());
                    remoteMineSlide--;
                    if (-remoteMineSlide == mineSlideSteps.length) {
                        remoteMineSlide = 0;
                    }
                }
            } else if (remoteMineSlide > 0) {
                if (checkCellFlag(remoteMineSprite.getX() + 6 + mineSlideSteps[remoteMineSlide], remoteMineSprite.getY() + 9 - 1, 8)) {
                    remoteMineSprite.setPosition(remoteMineSprite.getX() + mineSlideSteps[remoteMineSlide], remoteMineSprite.getY());
                    remoteMineSlide++;
                    if (remoteMineSlide == mineSlideSteps.length) {
                        remoteMineSlide = 0;
                    }
                } else {
                    remoteMineSlide = 0;
                }
            }

            // The remote mine drops 8 px per tick while the cell below its probe point (x+6, y+9) has bit
            // 1. If the drop ends inside a blocked cell it snaps to that cell's top. For example,
            // y+9 = 50 gives row 4, so y becomes 39 and the probe sits at 48.
            if (checkCellFlag(remoteMineSprite.getX() + 6, remoteMineSprite.getY() + 9, 1)) {
                remoteMineSprite.setPosition(remoteMineSprite.getX(), remoteMineSprite.getY() + 8);
                if (!checkCellFlag(remoteMineSprite.getX() + 6, remoteMineSprite.getY() + 9, 1)) {
                    cellRow = (remoteMineSprite.getY() + 9) / 12;
                    remoteMineSprite.setPosition(remoteMineSprite.getX(), cellRow * 12 - 9);
                }
            }

        }

        interactTile(false);

        cellCol = playerCenterX / 12;
        // This time the row is the cell the feet are in, used for damage and trigger cells.
        cellRow = playerFeetY / 12;

        if (cellCol >= 0 && cellRow >= 0 && cellCol < cellTypes.length && cellRow < cellTypes[0].length) {

            switch (cellTypes[cellCol][cellRow]) {
                case 5:
                    if (cellIds[cellCol][cellRow] == 1) {
                        // invulnerable is set for 1000 ms after each hit. A
                        // dying player (state 14) takes no further damage.
                        if (!invulnerable && playerState != 14) {
                            reduceHealth(150);
                            robotHit = true;
                            invulnerableUntil = frameTime + 1000L;
                            invulnerable = true;
                            addImpactEffect(playerCenterX - 13, robotSprite.getY() + (12) - (12));
                            if (vibrateEnabled) {
                                Display.getDisplay(AppMidlet.instance).vibrate(150);
                            }
                        }
                    }
                    break;
                case 7:
                    completeLevel();
                    break;
                case 11:
                case 12:
                    if (cellIds[cellCol][cellRow] == 1) {
                        if (!invulnerable && playerState != 14) {
                            reduceHealth(250);
                            robotHit = true;
                            invulnerableUntil = frameTime + 1000L;
                            invulnerable = true;
                            addImpactEffect(playerCenterX - 13, robotSprite.getY() + (12) - (12));
                            if (vibrateEnabled) {
                                Display.getDisplay(AppMidlet.instance).vibrate(150);
                            }
                        }
                    }
                    break;
                case 16:
                    if (!invulnerable && playerState != 14) {
                        reduceHealth(250);
                        robotHit = true;
                        invulnerableUntil = frameTime + 1000L;
                        invulnerable = true;
                        addImpactEffect(playerCenterX - 13, robotSprite.getY() + (12) - (12));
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

        if (down && !up) {

            switch (playerState) {
                case 0:

                    // Bit 32 at the feet starts climbing. A type 10 cell underfoot calls
                    // snapToMarkers only once. teleportLatched latches until a horizontal move, an
                    // up press or no direction clears it.
                    if (checkCellFlags(playerCenterX, robotSprite.getY() + 25, 32, false)) {

                        setPlayerAnimation(8);
                    } else if (getCellValue(playerCenterX, playerFeetY + 1, 0) == 10 && !teleportLatched) {
                        snapToMarkers(cellIds[cellCol][cellRow]);
                        teleportLatched = true;
                    } else if (!teleportLatched) {
                        resumeState = playerState;

                        setPlayerAnimation(ANIM_CROUCH);
                    }
                    break;
                case 1:
                case 2:

                    if (checkCellFlags(playerCenterX, robotSprite.getY() + 25, 32, false)) {

                        setPlayerAnimation(8);
                    } else {
                        resumeState = playerState;

                        setPlayerAnimation(ANIM_CRAWL);
                    }

                    break;
                case 5:

                    if (jumpStep == jumpOffsets.length) {

                        setPlayerAnimation(resumeState);
                    } else {

                        if (jumpOffsets[jumpStep] > 0) {

                            jumpStepDown(0, jumpOffsets[jumpStep], 0);
                        } else {

                            jumpStepUp(0, jumpOffsets[jumpStep], 0);
                        }
                        jumpStep++;
                    }

                    if (fire) {
                        preFireState = playerState;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 8:
                    if (checkCellFlags(playerCenterX, playerFeetY + 3, 32, false)) {
                        movePlayer(0, 3);
                        robotSprite.nextFrame();
                    }
                    break;
                case 9:
                    if (checkCellFlag(playerCenterX, playerFeetY + 5, 1)) {
                        movePlayer(0, 5);
                    }

                    if (fire) {
                        preFireState = playerState;
                        setPlayerAnimation(12);
                        fireProjectile(13);
                    }

                    break;
            }

        } else if (up && !down) {

            switch (playerState) {
                case 0:
                case 1:
                case 2:

                    // "+ 25 - 24 - 3" works out to two pixels above the sprite's top edge.
                    if (checkCellFlags(playerCenterX, robotSprite.getY() + 25 - 24 - 3, 32, false) && !left && !right) {

                        setPlayerAnimation(8);
                    } else {
                        // A jump from idle records walking as the state to resume when it ends.
                        resumeState = (playerState == 0) ? 1 : playerState;

                        // jumpStep must restart at 0. State 5 indexes jumpOffsets with it and ends
                        // the jump when it reaches the array length.
                        setPlayerAnimation(ANIM_JUMP);
                        jumpStep = 0;
                    }

                    break;
                case 3:
                case 4:

                    if (checkCellFlag(playerCenterX, playerFeetY - 12, 2)) {

                        setPlayerAnimation(resumeState);
                    }

                    break;
                case 5:

                    if (!left && !right) {

                        if (checkCellFlags(playerCenterX, robotSprite.getY() + 25 - 24, 32, false)) {

                            setPlayerAnimation(8);
                        } else {

                            reduceHealth(1);

                            if (jumpStep == jumpOffsets.length) {

                                setPlayerAnimation(resumeState);
                            } else {

                                if (jumpOffsets[jumpStep] > 0) {

                                    jumpStepDown(0, jumpOffsets[jumpStep], 0);
                                } else {

                                    jumpStepUp(0, jumpOffsets[jumpStep], 0);
                                }
                                jumpStep++;

                                if (fire) {
                                    preFireState = playerState;
                                    setPlayerAnimation(10);
                                    fireProjectile(13);
                                }
                            }
                        }
                    }
                    break;
                case 6:

                    if (checkCellFlags(playerCenterX, robotSprite.getY() + 25 - 24, 32, false)) {

                        setPlayerAnimation(8);
                    }

                    if (fire) {
                        preFireState = playerState;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 7:

                    setPlayerAnimation(ANIM_IDLE);
                    break;
                case 8:

                    if (checkCellFlags(playerCenterX, robotSprite.getY() + 25 - 24 - 3, 32, false)) {
                        movePlayer(0, -3);
                        robotSprite.nextFrame();
                    }

                    break;
                case 9:

                    if (checkCellFlag(playerCenterX, robotSprite.getY() + 5 - 5, 2)) {
                        movePlayer(0, -5);
                        reduceHealth(3);
                    }

                    if (fire) {
                        preFireState = playerState;
                        setPlayerAnimation(12);
                        fireProjectile(13);
                    }

                    break;
            }

            teleportLatched = false;

        }

        if (left && !right) {

            if (playerFacing == 2) {

                setSpriteTransform(robotSprite, 2, 1);
                playerFacing = 1;
                if (playerState == 5) {

                    resumeState = 1;
                }
            }

            if (playerState == 0) {

                // From idle, a new press within 350 ms of the last walking step starts the 6 px
                // run (state 2), otherwise the 4 px walk (state 1). lastStepTime is only set by
                // walking steps. For example, a last step at 1000 ms and a press at 1300 ms gives
                // a run.
                setPlayerAnimation((lastStepTime + 350L > frameTime) ? 2 : 1);
            }

            switch (playerState) {
                case 1:

                    // Leftward moves test bit 4 at both foot and head height (12 px up); rightward
                    // moves test bit 8 the same way. Each completed step costs 1 health, and
                    // climbing steps cost 3.
                    if (checkCellFlag(playerCenterX - 4, playerFeetY, 4)
                            && checkCellFlag(playerCenterX - 4, playerFeetY - 12, 4)) {

                        movePlayer(-4, 0);
                        reduceHealth(1);
                        lastStepTime = frameTime;
                        robotSprite.nextFrame();
                    } else {

                        setPlayerAnimation(ANIM_IDLE);
                    }

                    if (fire) {

                        preFireState = playerState;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 2:

                    if (checkCellFlag(playerCenterX - 6, playerFeetY, 4)
                            && checkCellFlag(playerCenterX - 6, playerFeetY - 12, 4)) {
                        movePlayer(-6, 0);
                        reduceHealth(1);
                        robotSprite.nextFrame();
                    } else {

                        setPlayerAnimation(ANIM_IDLE);
                    }

                    if (fire) {

                        preFireState = playerState;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 3:

                    setPlayerAnimation(ANIM_CRAWL);
                    break;
                case 4:

                    if (!checkCellFlag(playerCenterX - 2, playerFeetY, 4)) {

                        setPlayerAnimation(ANIM_CROUCH);
                    } else {

                        movePlayer(-2, 0);
                        reduceHealth(1);
                        robotSprite.nextFrame();
                    }

                    if (fire) {

                        preFireState = playerState;
                        setPlayerAnimation(11);
                        fireProjectile(15);
                    }

                    break;
                case 5:

                    if (jumpStep == jumpOffsets.length) {

                        setPlayerAnimation(resumeState);
                    } else {

                        reduceHealth(1);

                        if (jumpOffsets[jumpStep] > 0) {

                            if (resumeState == 2) {

                                jumpStepDown(-6, jumpOffsets[jumpStep], 4);
                            } else {

                                jumpStepDown(-4, jumpOffsets[jumpStep], 4);
                            }
                        } else {

                            if (resumeState == 2) {

                                jumpStepUp(-6, jumpOffsets[jumpStep], 4);
                            } else {

                                jumpStepUp(-4, jumpOffsets[jumpStep], 4);
                            }
                        }
                        jumpStep++;

                        if (fire) {

                            preFireState = playerState;
                            setPlayerAnimation(10);
                            fireProjectile(13);
                        }

                    }

                    break;
                case 6:
                    // Mask 5 is the leftward bit 4 together with bit 1; mask 9 on the right side
                    // is bit 8 with bit 1.
                    if (checkCellFlag(playerCenterX - 2, playerFeetY, 5)
                            && checkCellFlag(playerCenterX - 2, playerFeetY - 12, 5)) {

                        movePlayer(-2, 0);
                    }
                    if (fire) {

                        preFireState = playerState;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 7:

                    setPlayerAnimation(resumeState);
                    break;
                case 8:

                    if (checkCellFlag(playerCenterX - 4, playerFeetY, 4)
                            && checkCellFlag(playerCenterX - 4, playerFeetY - 12, 4) && !up) {

                        setPlayerAnimation(ANIM_WALK);
                        robotSprite.setPosition(robotSprite.getX() + PLAYER_SPRITE_W, robotSprite.getY());
                        robotSprite.setTransform(2);
                        playerFacing = 1;
                        reduceHealth(1);
                    }

                    break;
                case 9:

                    if (checkCellFlag(playerCenterX - 5, playerFeetY, 4)
                            && checkCellFlag(playerCenterX - 5, playerFeetY - 12, 4)
                            && checkCellFlag(playerCenterX - 5, robotSprite.getY() + 5, 4)) {

                        movePlayer(-5, 0);
                        reduceHealth(3);
                    }

                    if (fire) {

                        preFireState = playerState;
                        setPlayerAnimation(12);
                        fireProjectile(13);
                    }

                    break;

            }

            teleportLatched = false;

        } else if (right && !left) {

            if (playerFacing == 1) {
                playerFacing = 2;
                setSpriteTransform(robotSprite, 1, 2);
                if (playerState == 5) {
                    resumeState = 1;
                }
            }

            if (playerState == 0) {

                setPlayerAnimation((lastStepTime + 350L > frameTime) ? 2 : 1);
            }

            switch (playerState) {
                case 1:

                    if (checkCellFlag(playerCenterX + 4, playerFeetY, 8)
                            && checkCellFlag(playerCenterX + 4, playerFeetY - 12, 8)) {

                        movePlayer(4, 0);
                        robotSprite.nextFrame();
                        lastStepTime = frameTime;
                        reduceHealth(1);
                    } else {

                        setPlayerAnimation(ANIM_IDLE);
                    }

                    if (fire) {

                        preFireState = playerState;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 2:

                    if (checkCellFlag(playerCenterX + 6, playerFeetY, 8) && checkCellFlag(playerCenterX + 6, playerFeetY - 12, 8)) {

                        movePlayer(6, 0);
                        robotSprite.nextFrame();
                        reduceHealth(1);
                    } else {

                        setPlayerAnimation(ANIM_IDLE);
                    }

                    if (fire) {

                        preFireState = playerState;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 3:

                    setPlayerAnimation(ANIM_CRAWL);
                    break;
                case 4:

                    if (!checkCellFlag(playerCenterX + 2, playerFeetY, 8)) {

                        setPlayerAnimation(ANIM_CROUCH);
                    } else {
                        movePlayer(2, 0);
                        robotSprite.nextFrame();
                        reduceHealth(1);
                    }

                    if (fire) {
                        preFireState = playerState;

                        setPlayerAnimation(11);
                        fireProjectile(15);
                    }

                    break;
                case 5:

                    if (jumpStep == jumpOffsets.length) {

                        setPlayerAnimation(resumeState);
                    } else {

                        reduceHealth(1);

                        if (jumpOffsets[jumpStep] > 0) {

                            if (resumeState == 2) {

                                jumpStepDown(6, jumpOffsets[jumpStep], 8);
                            } else {

                                jumpStepDown(4, jumpOffsets[jumpStep], 8);
                            }
                        } else {

                            if (resumeState == 2) {

                                jumpStepUp(6, jumpOffsets[jumpStep], 8);
                            } else {

                                jumpStepUp(4, jumpOffsets[jumpStep], 8);
                            }
                        }
                        jumpStep++;

                        if (fire) {
                            preFireState = playerState;
                            setPlayerAnimation(10);
                            fireProjectile(13);
                        }
                    }

                    break;
                case 6:
                    if (checkCellFlag(playerCenterX + 2, playerFeetY, 9)
                            && checkCellFlag(playerCenterX + 2, playerFeetY - 12, 9)) {
                        movePlayer(2, 0);
                    }

                    if (fire) {
                        preFireState = playerState;
                        setPlayerAnimation(10);
                        fireProjectile(13);
                    }

                    break;
                case 7:

                    setPlayerAnimation(resumeState);

                    break;
                case 8:

                    if (checkCellFlag(playerCenterX + 4, playerFeetY, 8)
                            && checkCellFlag(playerCenterX + 4, playerFeetY - 12, 8) && !up) {

                        setPlayerAnimation(ANIM_WALK);
                        playerFacing = 2;
                        reduceHealth(1);
                    }

                    break;
                case 9:

                    if (checkCellFlag(playerCenterX + 5, playerFeetY, 8)
                            && checkCellFlag(playerCenterX + 5, playerFeetY - 12, 8)
                            && checkCellFlag(playerCenterX + 5, robotSprite.getY() + 5, 8)) {

                        movePlayer(5, 0);
                        reduceHealth(3);
                    }

                    if (fire) {
                        preFireState = playerState;
                        setPlayerAnimation(12);
                        fireProjectile(13);
                    }

                    break;

            }

            teleportLatched = false;

        }

        // With no direction, or with up and down together, the idle handler runs with the latched
        // fire flag.
        if (!left && !right && !down && !up
                || (down && up)) {

            advanceState(fire);

            teleportLatched = false;

        }

        // Opposite horizontal keys cancel: walking or running stops and a moving crawl drops back
        // to state 3.
        if (left && right) {

            switch (playerState) {
                case 1:
                case 2:
                    setPlayerAnimation(ANIM_IDLE);
                    break;
                case 4:
                    setPlayerAnimation(ANIM_CROUCH);
                    break;
            }

            advanceState(fire);

            teleportLatched = false;

        }

        // Both layers share the same per-area frame sequence. Each counter wraps to 0 at the
        // end of its sequence.
        for (int i = animTilesA.length - 1; i >= 0; i--) {

            tileLayer.setAnimatedTile(animTilesA[i], animationTable[currentArea][i][animFrames[i]]);
            decorLayer.setAnimatedTile(animTilesB[i], animationTable[currentArea][i][animFrames[i]]);
            animFrames[i]++;
            if (animFrames[i] == animationTable[currentArea][i].length) {
                animFrames[i] = 0;
            }
        }

        // =====================================================================
        // FALLING
        // =====================================================================
        boolean isFalling = checkCellFlag(playerCenterX, robotSprite.getY() + 25, 1)
                || !checkCellFlag(playerCenterX, playerFeetY, 1);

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
                    resumeState = playerState;

                    setPlayerAnimation(ANIM_FALL);
                    fallSpeed = 0;
                    break;
                case 6:
                    break;
                case 10:
                    // A firing pose keeps falling unless it was fired out of a jump. The jump code
                    // moves the player itself in that case.
                    applyGravity = preFireState != 5;
                    break;
                default:
                    applyGravity = false;
                    break;
            }

            if (applyGravity) {

                int fallStep = 3 + fallSpeed;
                boolean stillFalling = checkCellFlag(playerCenterX, playerFeetY + fallStep, 1)
                        || !checkCellFlag(playerCenterX, playerFeetY, 1);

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
                    // the feet 25 px below the sprite's top. For example, playerFeetY 100 and fallStep
                    // 7 give 107 / 12 * 12 = 96, so the sprite y is 71. updatePlayerCenter must
                    // follow so that playerCenterX and playerFeetY match the new position.
                    robotSprite.setPosition(robotSprite.getX(), (playerFeetY + fallStep) / 12 * 12 - 25);
                    updatePlayerCenter();

                    setPlayerAnimation(ANIM_LAND);
                }
            }
        } else if (isFalling) {
            switch (playerState) {
                case 6:
                    setPlayerAnimation(ANIM_LAND);
                    break;
            }
        } else if (!isFalling) {
            switch (playerState) {
                case 6:
                    setPlayerAnimation(ANIM_LAND);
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

            // Only objects overlapping the 128 by 149 px window at viewX, viewY stay visible. This
            // must run after clampView so the view position is current.
            objectSprites[i].setVisible((objectSprites[i].getX() <= viewX + 128 && objectSprites[i].getY() <= viewY + 149 && objectSprites[i].getX() + objectSprites[i].getWidth() >= viewX && objectSprites[i].getY() + objectSprites[i].getHeight() >= viewY)
                    ? true : false);

        }

        // A popup rises 2 px per tick for four ticks. The timer value -1 then marks it inactive.
        if (popupTicks >= 0) {

            popupY -= 2;
            popupTicks++;

            if (popupTicks == 4) {

                popupTicks = -1;
            }

        }

        // blink the player while invulnerable
        if (invulnerable) {

            // While invulnerable the player blinks by toggling visibility each tick. Once
            // frameTime passes invulnerableUntil, "(invulnerable = false) || true" clears the flag
            // and forces the sprite visible in one expression. With the 1000 ms window and the 40
            // ms throttle, that is about 25 blinking ticks.
            robotSprite.setVisible((invulnerableUntil < frameTime) ? ((invulnerable = false) || true) : (!robotSprite.isVisible()));

        }

        // The wall clock is stored here, not frameTime, so the 40 ms gap is measured from when
        // this update finished. Any early return above leaves lastFrameTime unchanged, so the next
        // call is not throttled.
        lastFrameTime = System.currentTimeMillis();

    }

  private void updatePlayerCenter() {
    playerCenterX = robotSprite.getX() + 14;
    // playerCenterX is the horizontal centre of the 28 px sprite. playerFeetY is the row 24 px below its
    // top, which is the last row of the 25 px height clampView uses. Any direct setPosition must
    // be followed by this call; movePlayer keeps both values in step instead.
    playerFeetY = robotSprite.getY() + 25 - 1;
  }

  private void resetState() {
    activeMineType = -1;
    mineCount = 0;
    remoteMineCount = 0;
    scoreTens = 0;
    addScore(0, 0, 0);
  }

  private void initLevel() {
    hasSecretRoom = false;
    bonusTotal = 0;
    enemyTotal = 0;
    bombBlastTicks = -1;
    secretRoomFound = false;
    bonusesTaken = 0;
    enemiesDestroyed = 0;
    robotEnergy = 1000;
    popupTicks = -1;
    startTime = 0L;
    freezeTicks = 0;
    invulnerable = false;
    remoteMineSprite = null;
    neededKeyColor = -1;
    robotHit = false;
    key1Pressed = false;
    key3Pressed = false;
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
    setSpriteTransform(robotSprite, 2, kind2Facings[0]);
    playerFacing = kind2Facings[0];
    setPlayerAnimation(ANIM_IDLE);
    // Horizontally, 36 + 28 + 36 = 100 of the 128 px width, which leaves 28 px between the
    // margins.
    scrollMarginRight = 36;
    scrollMarginLeft = 36;
    // 62 above, 62 below and the 25 px player add up to 149, which is viewHeight. So clampView pins
    // viewY to robotSprite.getY() - 62, and the view follows every vertical pixel until it reaches a
    // map edge.
    scrollMarginBottom = 62;
    scrollMarginTop = 62;
    // itemTable[i][1] indexes the transform table for that kind and must be within its length.
    // Kinds 13, 14, 16, 17 and 19 count toward enemyTotal; kinds 3, 9, 11 and 20 count toward
    // bonusTotal.
    for (int i = 0; i < itemTable.length; i++) {
      switch (itemTable[i][0]) {
        case 17:
          setSpriteTransform(objectSprites[i], 2, kind17Facing[itemTable[i][1]]);
          objectSprites[i].setFrameSequence(frames0To2);
          enemyTotal = (byte) (enemyTotal + 1);
          break;
        case 11:
        case 20:
        case 9:
          objectSprites[i].setFrameSequence(slowFrames0To2Loop);
          bonusTotal = (byte) (bonusTotal + 1);
          break;
        case 3:
          bonusTotal = (byte) (bonusTotal + 1);
          break;
        case 16:
          setSpriteTransform(objectSprites[i], 2, kind16Facing[itemTable[i][1]]);
          objectSprites[i].setFrameSequence(frames0To2Loop);
          enemyTotal = (byte) (enemyTotal + 1);
          break;
        case 14:
          setSpriteTransform(objectSprites[i], 2, kind14Facing[itemTable[i][1]]);
          objectSprites[i].setFrame(3);
          enemyTotal = (byte) (enemyTotal + 1);
          break;
        case 13:
          setSpriteTransform(objectSprites[i], 2, kind13Facing[itemTable[i][1]]);
          objectSprites[i].setFrameSequence(frames043021);
          enemyTotal = (byte) (enemyTotal + 1);
          break;
        case 19:
          setSpriteTransform(objectSprites[i], 2, hopFacing[itemTable[i][1]]);
          objectSprites[i].setFrameSequence(frames2To4);
          enemyTotal = (byte) (enemyTotal + 1);
      }
    }
    // createAnimatedTile returns a fresh negative index on each call, so every initLevel adds more
    // animated tiles to both layers.
    animTilesA = new int[animationTable[currentArea].length];
    animTilesB = new int[animationTable[currentArea].length];
    animFrames = new int[animationTable[currentArea].length];
    for (int i = 0; i < animationTable[currentArea].length; i++) {
      animTilesA[i] = tileLayer.createAnimatedTile(animationTable[currentArea][i][0]);
      animTilesB[i] = decorLayer.createAnimatedTile(animationTable[currentArea][i][0]);
      animFrames[i] = 0;
    }
    for (int j = 0; j < mapHeight; j++) {
      for (int k = 0; k < mapWidth; k++) {
        for (int m = 0; m < animTilesA.length; m++) {
          if ((indexOfShort(tileLayer.getCell(k, j),
               animationTable[currentArea][m]) != -1) ||
              (indexOfShort(decorLayer.getCell(k, j),
                            animationTable[currentArea][m]) != -1)) {
            // Area 0 pairs rows 13 to 15 with rows 16 to 18, and area 2 pairs rows 1
            // to 6 with rows 7 to 12, so those tables need that many rows. Other areas
            // create the animated tiles but change no cell.
            if (currentArea == 0) {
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
                                   animationTable[currentArea][m]) != -1) {
                    tileLayer.setCell(k, j, animTilesA[m]);
                  }
                  else {
                    decorLayer.setCell(k, j, animTilesB[m]);
                  }
                  break;
              }
            }
            else if (currentArea == 2) {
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
    viewX = robotSprite.getX() - scrollMarginLeft;
    viewY = robotSprite.getY() - scrollMarginTop;
    if (viewX < 0) {
      viewX = 0;
    }
    if (viewY < 0) {
      viewY = 0;
    }
    // A map shorter than the 149 px view gets a negative viewY that centres it. For example, 10
    // rows = 120 px gives 60 - 74 = -14. clampView skips an axis whose offset is negative, so the
    // centring survives. The width case works the same way: 8 columns give 48 - 64 = -16.
    if (mapHeight * 12 < 149) {
      viewY = mapHeight * 12 / 2 - 74;
    }
    if (mapWidth * 12 < 128) {
      viewX = mapWidth * 12 / 2 - 128 / 2;
    }
    clampView();
    // append adds at the bottom, so sprites are drawn over decorLayer, which is drawn over
    // tileLayer. Inserts at index 1 go just under the first sprite.
    for (int i = 0; i < objectSprites.length; i++) {
      layerManager.append(objectSprites[i]);
    }
    layerManager.append(decorLayer);
    layerManager.append(tileLayer);
    hasSecretRoom = false;
    for (int j = 0; j < mapHeight; j++) {
      for (int k = 0; k < mapWidth; k++) {
        if (cellTypes[k][j] == 9) {
          hasSecretRoom = true;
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
                     animationTable[currentArea][animIndex]) != -1) {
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
    graphics.fillRect(0, 0, 128, viewHeight);
    layerManager.setViewWindow(viewX, viewY, 128, viewHeight);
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
    int j = (robotEnergy << 8 << 8) / MAX_ENERGY_FIXED * 5632 >> 8 >> 8;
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
      if (lowEnergyBlinkTime + 500L < System.currentTimeMillis()) {
        lowEnergyBlinkTime = System.currentTimeMillis();
        lowEnergyBlinkOn = !lowEnergyBlinkOn;
      }
      if ( (lowEnergyBlinkOn) && (robotEnergy > 0)) {
        graphics.setColor(255, 0, 0);
        graphics.drawRect(0, 0, 127, 148);
        graphics.drawRect(1, 1, 125, 146);
      }
    }
    graphics.setColor(0, 0, 0);
    graphics.fillRect(HEALTHBAR_LEFT_X + j, HEALTHBAR_TOP_Y, HEALTHBAR_BG_W - j,
                      HEALTHBAR_H);
    if (remoteMineCount > 0) {
      remoteMineHudSprite.paint(graphics);
      if (remoteMineCount > 1) {
        drawDigits( (remoteMineCount) + "",
                   remoteMineHudSprite.getX() + remoteMineHudSprite.getWidth() + 1,
                   remoteMineHudSprite.getY() + remoteMineHudSprite.getHeight() / 2 - 4,
                   graphics);
        graphics.setClip(0, 0, 128, 20 + 129);
      }
    }
    if (mineCount > 0) {
      mineHudSprite.paint(graphics);
      if (mineCount > 1) {
        drawDigits( (mineCount) + "",
                   mineHudSprite.getX() + mineHudSprite.getWidth() + 1,
                   mineHudSprite.getY() + mineHudSprite.getHeight() / 2 - 4, graphics);
        graphics.setClip(0, 0, 128, 20 + 129);
      }
    }
    if (freezeTicks > 0) {
      freezeHudSprite.paint(graphics);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(freezeHudSprite.getX() - 3, freezeHudSprite.getY() + 11 - 1, 22, 4);
      graphics.setColor(255, 0, 0);
      graphics.drawRect(freezeHudSprite.getX() - 2, freezeHudSprite.getY() + 11,
                        (freezeTicks << 8 << 8) / 76800 * 4864 >> 8 >> 8, 1);
    }
    if (popupTicks >= 0) {
      drawDigits(popupText, popupX - viewX, popupY - viewY, graphics);
    }
    drawDigits(scoreText.toString(), scoreTextX, scoreTextY, graphics);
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
      case ANIM_WALK:
        robotSprite.setFrameSequence(frames7And2To6);
        break;
      case ANIM_RUN:
        robotSprite.setFrameSequence(frames13And8To12);
        break;
      case ANIM_CROUCH:
        robotSprite.setFrameSequence(frame20);
        break;
      case ANIM_CRAWL:
        robotSprite.setFrameSequence(frames22To24Loop);
        break;
      case ANIM_JUMP:
        robotSprite.setFrameSequence(frame8);
        break;
      case ANIM_FALL:
        robotSprite.setFrameSequence(frame27);
        break;
      case ANIM_LAND:
        robotSprite.setFrameSequence(frame26);
        break;
      case 8:
        // The left mirror is undone first; the 28 px shift matches PLAYER_SPRITE_W.
        if (playerFacing == 1) {
          robotSprite.setPosition(robotSprite.getX() - PLAYER_SPRITE_W, robotSprite.getY());
          robotSprite.setTransform(0);
        }
        playerFacing = 0;
        // snap the player to the centre of the current tile
        int i = playerCenterX / CELL_SIZE;
        int j = playerFeetY / CELL_SIZE;
        robotSprite.setPosition(i * CELL_SIZE + 6 - 14,
                           j * CELL_SIZE + CELL_SIZE - 25);
        updatePlayerCenter();
        robotSprite.setFrameSequence(frames17To19Loop);
        break;
      case 9:
        if (playerFacing == 0) {
          playerFacing = 2;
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
        // Re-entering 13 or 14 returns before the state and frame reset below, so the explosion is not
        // restarted. deathExplosionSprite starts null and must be created before this runs.
        if ( (playerState == 13) || (playerState == 14)) {
          return;
        }
        deathExplosionStep = 0;
        deathExplosionSprite.setFrame(0);
        deathExplosionSprite.setPosition(playerCenterX - PLAYER_SPRITE_W + 1,
                               playerFeetY - 22 + 1);
        layerManager.insert(deathExplosionSprite, 1);
        break;
    }
    // Every other id, including ids without a case, becomes the state and restarts at frame 0.
    playerState = (short) animation;
    robotSprite.setFrame(0);
  }

  /**
   * Returns 0 outside the map. Layer 0 reads cellTypes, 1 reads cellIds and 2 reads cellCodes; any
   * other layer gives 0. It also sets cellCol and cellRow as a side effect.
   */
  private int getCellValue(int px, int py, int layer) {
    cellCol = (px / CELL_SIZE);
    cellRow = (py / CELL_SIZE);
    // Java division truncates toward zero, so px or py from -11 to -1 lands in column or row 0.
    // Only values of -12 or less count as outside. checkCellFlags tests the raw coordinates
    // instead.
    if ( (cellCol < 0) || (cellRow < 0) ||
        (cellCol >= cellTypes.length) ||
        (cellRow >= cellTypes[0].length)) {
      return 0;
    }
    switch (layer) {
      case 0:
        return toUnsigned(cellTypes[cellCol][cellRow]);
      case 2:
        return toUnsigned(cellCodes[cellCol][cellRow]);
      case 1:
        return toUnsigned(cellIds[cellCol][cellRow]);
    }
    return 0;
  }

  private boolean checkCellFlag(int px, int py, int flags) {
    return checkCellFlags(px, py, flags, true);
  }

  /**
   * Returns true only when every bit in flags is set on the cell, so flags 0 is true for any cell
   * inside the map. It overwrites cellCol and cellRow.
   */
  private boolean checkCellFlags(int px, int py, int flags, boolean triggerEvents) {
    cellCol = (px / CELL_SIZE);
    cellRow = (py / CELL_SIZE);
    if ( (px < 0) || (py < 0) ||
        (cellCol >= cellFlags.length) ||
        (cellRow >= cellFlags[0].length)) {
      return false;
    }
    if ( (toUnsigned(cellFlags[cellCol][cellRow]) & flags) == flags) {
      return true;
    }
    // A type 8 cell counts as passable when a block sprite shows the frame equal to the cell's id.
    // Otherwise, with events enabled, the id is recorded and state 9 is entered. fireProjectile
    // passes false, so its probe never does this.
    if ( (triggerEvents) &&
        (toUnsigned(cellTypes[cellCol][cellRow]) == 8)) {
      for (int i = hudSprites.length - 1; i >= 0; i--) {
        if ( (hudSprites[i] != null) &&
            (hudSprites[i].getFrame() ==
             toUnsigned(cellIds[cellCol][cellRow]))) {
          return true;
        }
      }
      if (hintsEnabled) {
        neededKeyColor = cellIds[cellCol][cellRow];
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
    playerCenterX += dx;
    playerFeetY += dy;
  }

  /**
   * An axis is adjusted only when its view offset is not negative. A negative offset is left as it
   * is.
   */
  private void clampView() {
    if (viewY >= 0) {
      if (robotSprite.getY() - scrollMarginTop < viewY) {
        viewY = robotSprite.getY() - scrollMarginTop;
      }
      if (robotSprite.getY() + 25 > viewY + viewHeight - scrollMarginBottom) {
        viewY = (robotSprite.getY() + 25 + scrollMarginBottom - viewHeight);
      }
      if (viewY < 0) {
        viewY = 0;
      }
      if (viewY + viewHeight > mapHeight * CELL_SIZE) {
        viewY = (mapHeight * CELL_SIZE - viewHeight);
      }
    }
    if (viewX >= 0) {
      // Facing left, the view eases 5 px per call until the player's right edge is scrollMarginRight px
      // from the view's right edge, then snaps there. The left margin check below still wins.
      // Facing right mirrors this, and facing front only clamps to the map.
      if (playerFacing == 1) {
        if (robotSprite.getX() + PLAYER_SPRITE_W <
            viewX - 5 + 128 - scrollMarginRight) {
          viewX -= 5;
        }
        else {
          viewX = robotSprite.getX() + PLAYER_SPRITE_W + scrollMarginRight - 128;
        }
        if (robotSprite.getX() - scrollMarginLeft < viewX) {
          viewX = (robotSprite.getX() - scrollMarginLeft);
        }
      }
      else if (playerFacing == 2) {
        if (robotSprite.getX() > viewX + 5 + scrollMarginLeft) {
          viewX += 5;
        }
        else {
          viewX = robotSprite.getX() - scrollMarginLeft;
        }
        if (robotSprite.getX() + PLAYER_SPRITE_W >
            viewX + 128 - scrollMarginRight) {
          viewX = (robotSprite.getX() + PLAYER_SPRITE_W + scrollMarginRight - 128);
        }
      }
      if (viewX < 0) {
        viewX = 0;
      }
      // This runs after the zero clamp, so on a map narrower than 128 px it yields a negative
      // viewX. Later calls then keep that value.
      if (viewX + 128 > mapWidth * CELL_SIZE) {
        viewX = (mapWidth * CELL_SIZE - 128);
      }
    }
  }

  private void advanceState(boolean fire) {
    switch (playerState) {
      case 0:
        if (fire) {
          preFireState = playerState;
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
          preFireState = playerState;
          setPlayerAnimation(11);
          fireProjectile(15);
        }
        break;
      case 4:
        setPlayerAnimation(ANIM_CROUCH);
        break;
      case 5:
        if (jumpStep == jumpOffsets.length) {
          setPlayerAnimation(resumeState);
          return;
        }
        if (jumpOffsets[jumpStep] > 0) {
          jumpStepDown(0, jumpOffsets[jumpStep], 0);
        }
        else {
          jumpStepUp(0, jumpOffsets[jumpStep], 0);
        }
        jumpStep++;
        if (fire) {
          preFireState = playerState;
          setPlayerAnimation(10);
          fireProjectile(13);
        }
        break;
      case 6:
        if (fire) {
          preFireState = playerState;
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
          preFireState = playerState;
          setPlayerAnimation(12);
          fireProjectile(13);
        }
        break;
    }
  }

  private void reduceHealth(int amount) {
    if (damageEnabled) {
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
    cellCol = (playerCenterX / CELL_SIZE);
    cellRow = ( (robotSprite.getY() + robotSprite.getHeight() / 2) / CELL_SIZE);
    if (cellTypes[cellCol][cellRow] != 13) {
      // The scan starts from the last slot and looks for a free one. With all 10 slots in use,
      // nothing is fired and no health is spent.
      int i = shotSprites.length - 1;
      while (i >= 0) {
        if (shotSprites[i] == null) {
          // Each shot costs 2 health, including a shot that meets a wall and becomes a block.
          reduceHealth(2);
          int j;
          int k;
          if (playerFacing == 1) {
            j = robotSprite.getX() - 2;
            k = robotSprite.getY() + offsetY + 2;
            // If the muzzle point lacks flag 16, a block is placed there instead of a bullet.
            // Passing false keeps the probe from starting a type 8 event.
            if (!checkCellFlags(j, k, 16, false)) {
              addImpactEffect(j - 13,
                       k - 12);
              return;
            }
            shotSprites[i] = new Sprite(images[6], 4, 4);
            layerManager.insert(shotSprites[i], 1);
            shotSprites[i].setPosition(robotSprite.getX() - 4,
                                        robotSprite.getY() + offsetY);
            shotDirs[i] = BULLET_DIR_LEFT;
          }
          else {
            j = robotSprite.getX() + PLAYER_SPRITE_W + 2;
            k = robotSprite.getY() + offsetY + 2;
            if (!checkCellFlags(j, k, 16, false)) {
              addImpactEffect(j -
                       13, k -
                       12);
              return;
            }
            shotSprites[i] = new Sprite(images[6], 4, 4);
            layerManager.insert(shotSprites[i], 1);
            shotSprites[i].setPosition(robotSprite.getX() + PLAYER_SPRITE_W,
                                        robotSprite.getY() + offsetY);
            shotDirs[i] = BULLET_DIR_RIGHT;
          }
          return;
        }
        i--;
      }
    }
  }

	private void releaseShot(int shotX, int shotY, int index) {
		// Centres the block on the shot point, then frees the enemy slot so it can be reused.
		addImpactEffect(shotX - 13, shotY - 12);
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
	private void jumpStepDown(int dx, int dy, int mode) {
		if (dx != 0) {
			// Both the foot point and the point one tile (12 px) higher must pass before moving
			// sideways; otherwise only the vertical part is applied.
			if (checkCellFlags(playerCenterX + dx, playerFeetY + dy, mode + 1, true) && checkCellFlags(playerCenterX + dx, playerFeetY - 12 + dy, mode, true)) {
				movePlayer(dx, dy);
			} else {
				dx = 0;
			}
		}
		if (dx == 0) {
			// Staying within the same 12-pixel row needs no collision test. Only crossing into a
			// new row is checked.
			if (playerFeetY / 12 == (playerFeetY + dy) / 12) {
				movePlayer(0, dy);
			} else if (checkCellFlags(playerCenterX, playerFeetY + dy, 1, true)) {
				movePlayer(0, dy);
			} else {
				// Lands the sprite so its bottom (top + 25) sits on the next row boundary. For
				// example, playerFeetY 50 is in row 4, so the top becomes 60 - 25 = 35.
				robotSprite.setPosition(robotSprite.getX(), (playerFeetY / 12 + 1) * 12 - 25);
				updatePlayerCenter();
				setPlayerAnimation(resumeState);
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
	private void jumpStepUp(int dx, int dy, int mode) {
		if (dx != 0 && checkCellFlag(playerCenterX + dx, playerFeetY + dy, mode) && checkCellFlag(playerCenterX + dx, playerFeetY - 12 + dy, mode + 2)) {
			movePlayer(dx, dy);
		} else if (checkCellFlag(playerCenterX, playerFeetY - 12 + dy, 2)) {
			movePlayer(0, dy);
		} else {
			setPlayerAnimation(ANIM_FALL);
			fallSpeed = 0;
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
	private void addImpactEffect(int blockX, int blockY) {
		Sprite sprite = new Sprite(images[8], 26, 25);
		sprite.setPosition(blockX, blockY);
		impactEffects.addElement(sprite);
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
		// invulnerable is set or while the player is in state 14.
		if (!invulnerable && sprite.collidesWith(robotSprite, false) && sprite.collidesWith(robotSprite, true) && playerState != 14) {
			reduceHealth(250);
			robotHit = true;
			// Grants one second without further hits, measured from this frame's time.
			invulnerableUntil = frameTime + 1000L;
			invulnerable = true;
			addImpactEffect(playerCenterX - 13, robotSprite.getY() + 12 - 12);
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
		if (currentArea == 1 && freezeTicks == 0) {
			for (int index = debrisSprites.length - 1; index >= 0; index--) {
				if (debrisSprites[index] == null && random.nextInt() % 15 == 0) {
					// spawn falling debris
					side = Math.abs(random.nextInt() % 2) + 1;
					// Precondition: mapHeight must be at least 4, or range is 0 and the remainder
					// below throws ArithmeticException.
					int range = (mapHeight - 1) / 3;
					// Math.abs keeps the row non-negative; the row is always a multiple of 3 from
					// 3 up. With mapHeight 16, range is 5, rows are 3, 6, 9, 12 or 15, and row 6
					// gives y = 72 - 16 = 56.
					int yPos = (Math.abs(random.nextInt() % range) * 3 + 3) * 12 - 16;
					debrisSprites[index] = new Sprite(images[21], 34, 16);
					debrisSprites[index].setPosition((side == 1 ? mapWidth * 12 : -34), yPos);
					debrisDirs[index] = (byte) side;
					layerManager.insert(debrisSprites[index], 1);
				} else if (debrisSprites[index] != null) {
					// move debris toward destination
					if (debrisDirs[index] == 2) {
						// Rightward debris probes the tile under its front-right corner (34 x 16
						// frame). If flag 1 is set, it reverses instead of moving.
						if (checkCellFlag(debrisSprites[index].getX() + 34, debrisSprites[index].getY() + 16, 1)) {
							debrisDirs[index] = 1;
						} else if (debrisSprites[index].getX() > mapWidth * 12) {
							layerManager.remove(debrisSprites[index]);
							debrisSprites[index] = null;
						} else {
							debrisSprites[index].prevFrame();
							switch (debrisSprites[index].getFrame()) {
								case 0:
									// The step size follows the animation frame (3, 9, 9, 3
									// pixels), so the speed pulses with the walk cycle.
									debrisSprites[index].setPosition(debrisSprites[index].getX() + 3, debrisSprites[index].getY());
									break;
								case 1:
									debrisSprites[index].setPosition(debrisSprites[index].getX() + 9, debrisSprites[index].getY());
									break;
								case 2:
									debrisSprites[index].setPosition(debrisSprites[index].getX() + 9, debrisSprites[index].getY());
									break;
								case 3:
									debrisSprites[index].setPosition(debrisSprites[index].getX() + 3, debrisSprites[index].getY());
									break;
							}
						}
					} else {
						if (checkCellFlag(debrisSprites[index].getX(), debrisSprites[index].getY() + 16, 1)) {
							debrisDirs[index] = 2;
						} else if (debrisSprites[index].getX() + 34 < 0) {
							layerManager.remove(debrisSprites[index]);
							debrisSprites[index] = null;
						} else {
							debrisSprites[index].nextFrame();
							switch (debrisSprites[index].getFrame()) {
								case 0:
									debrisSprites[index].setPosition(debrisSprites[index].getX() - 3, debrisSprites[index].getY());
									break;
								case 1:
									debrisSprites[index].setPosition(debrisSprites[index].getX() - 3, debrisSprites[index].getY());
									break;
								case 2:
									debrisSprites[index].setPosition(debrisSprites[index].getX() - 9, debrisSprites[index].getY());
									break;
								case 3:
									debrisSprites[index].setPosition(debrisSprites[index].getX() - 9, debrisSprites[index].getY());
									break;
							}
						}
					}
					// on hit, push the player down one pixel
					if (debrisSprites[index] != null && onHitBy(debrisSprites[index]) && playerFeetY < (mapHeight - 1) * 12 - 1) {
						movePlayer(0, +1);
					}
				}
			}
			if (flyerSprite.isVisible()) {
				if (flyerDir == 1) {
					// fly left
					flyerSprite.setPosition(flyerSprite.getX() - 1, flyerSprite.getY());
					if (flyerSprite.getX() + 24 < 0) {
						flyerSprite.setVisible(false);
						layerManager.remove(flyerSprite);
					}
				} else {
					// fly right
					flyerSprite.setPosition(flyerSprite.getX() + 1, flyerSprite.getY());
					if (flyerSprite.getX() > mapWidth * 12) {
						flyerSprite.setVisible(false);
						layerManager.remove(flyerSprite);
					}
				}
				onHitBy(flyerSprite);
			} else if (random.nextInt() % 15 == 0) {
				flyerSprite.setVisible(true);
				flyerDir = (byte) ((random.nextInt() % 2) + 1);
				int range = (mapHeight - 1) / 3;
				// Same row choice as the debris, but offset by 23 instead of 16, so the sprite
				// sits 7 pixels higher on that row.
				int yPos = (Math.abs(random.nextInt() % range) * 3 + 3) * 12 - 23;
				flyerSprite.setPosition((flyerDir == 1 ? mapWidth * 12 : -24), yPos);
				layerManager.insert(flyerSprite, 1);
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
							bonusesTaken++;
							switch (objectSprites[i].getFrame()) {
								case 0:
									robotEnergy += 150;
									if (robotEnergy > 1000) {
										robotEnergy = 1000;
									}
									break;
								case 1:
									// Enemies below only act and only hurt the player while
									// freezeTicks <= 0, so this pickup freezes them.
									freezeTicks = 300;
									break;
								case 2:
									remoteMineCount++;
									// The first of pickup frames 2 or 3 sets which HUD icon goes
									// into the left slot; later ones only add to the counters.
									if (activeMineType == -1) {
										activeMineType = 2;
										layoutIcons();
									}
									break;
								case 3:
									mineCount++;
									if (activeMineType == -1) {
										activeMineType = 3;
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
							addKeyIcon(objectSprites[i]);
							objectSprites[i] = null;
						}
						break;
					case 9:
					case 11:
					case 20:
						objectSprites[i].nextFrame();
						if (objectSprites[i].collidesWith(robotSprite, false) && objectSprites[i].collidesWith(robotSprite, true)) {
							layerManager.remove(objectSprites[i]);
							bonusesTaken++;
							// Centres the popup over the item, taking half the digit width.
							addScore(1, objectSprites[i].getX() + 5 - tenPointsWidth / 2, objectSprites[i].getY() - 9);
							objectSprites[i] = null;
						}
						break;
					case 13: // walking shooter
						if (freezeTicks <= 0) {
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
									if (kind13Facing[itemTable[i][1]] == 2) {
										// The right bound is compared against the sprite's right
										// edge (x + 26), and the left bound against its left edge.
										if (objectSprites[i].getX() + 26 > kind13RightCol[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 2, 1);
											kind13Facing[itemTable[i][1]] = 1;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() + 4, objectSprites[i].getY());
											objectSprites[i].nextFrame();
										}
									} else {
										if (objectSprites[i].getX() < kind13LeftCol[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 1, 2);
											kind13Facing[itemTable[i][1]] = 2;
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
									int effectX = (kind13Facing[itemTable[i][1]] == 1 ? objectSprites[i].getX() - 10 : objectSprites[i].getX() + 26);
									// The shot fires when the attack sequence wraps back to frame
									// 0; then the enemy returns to idle.
									if (objectSprites[i].getFrame() == 0) {
										fireEnemyShot(effectX, effectY, kind13Facing[itemTable[i][1]], 15, 10, 5);
										enemyStates[itemTable[i][1]] = 0;
										objectSprites[i].setFrameSequence(frames7To9);
									}
									break;
							}
							onHitBy(objectSprites[i]);
						}
						break;
					case 14: // slow shooter
						if (freezeTicks <= 0) {
							switch (kind14State[itemTable[i][1]]) {
								case 0: // idle
									if (random.nextInt() % 15 == 0) {
										kind14State[itemTable[i][1]] = 1;
									} else if (random.nextInt() % 15 == 0) {
										kind14State[itemTable[i][1]] = 2;
										objectSprites[i].setFrame(0);
									}
									break;
								case 1: // patrol
									if (kind14Facing[itemTable[i][1]] == 2) {
										if (objectSprites[i].getX() + 17 > kind14RightCol[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 2, 1);
											kind14Facing[itemTable[i][1]] = 1;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() + 2, objectSprites[i].getY());
										}
									} else {
										if (objectSprites[i].getX() < kind14LeftCol[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 1, 2);
											kind14Facing[itemTable[i][1]] = 2;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() - 2, objectSprites[i].getY());
										}
									}
									if (random.nextInt() % 15 == 0) {
										kind14State[itemTable[i][1]] = 0;
									}
									break;
								case 2: // attack
									objectSprites[i].nextFrame();
									int effectY = objectSprites[i].getY() + 11;
									int effectX = (kind14Facing[itemTable[i][1]] == 1 ? objectSprites[i].getX() - 10 : objectSprites[i].getX() + 26);
									// create missile
									if (objectSprites[i].getFrame() == 1) {
										fireEnemyShot(effectX, effectY, kind14Facing[itemTable[i][1]], 12, 13, 13);
									} else if (objectSprites[i].getFrame() == 3) {
										kind14State[itemTable[i][1]] = 0;
									}
									break;
							}
							onHitBy(objectSprites[i]);
						}
						break;
					case 16: // pacing enemy
						if (freezeTicks <= 0) {
							if (kind16Facing[itemTable[i][1]] == 2) {
								if (objectSprites[i].getX() + 29 > kind16RightCol[itemTable[i][1]] * 12) {
									setSpriteTransform(objectSprites[i], 2, 1);
									kind16Facing[itemTable[i][1]] = 1;
								} else {
									objectSprites[i].setPosition(objectSprites[i].getX() + 2, objectSprites[i].getY());
									objectSprites[i].nextFrame();
								}
							} else {
								if (objectSprites[i].getX() < kind16LeftCol[itemTable[i][1]] * 12) {
									setSpriteTransform(objectSprites[i], 1, 2);
									kind16Facing[itemTable[i][1]] = 2;
								} else {
									objectSprites[i].setPosition(objectSprites[i].getX() - 2, objectSprites[i].getY());
									objectSprites[i].nextFrame();
								}
							}
							onHitBy(objectSprites[i]);
						}
						break;
					case 17: // walking shooter
						if (freezeTicks <= 0) {
							switch (kind17State[itemTable[i][1]]) {
								case 0: // idle
									objectSprites[i].nextFrame();
									if (random.nextInt() % 15 == 0) {
										kind17State[itemTable[i][1]] = 1;
										objectSprites[i].setFrameSequence(frames0To2);
									} else if (random.nextInt() % 15 == 0) {
										kind17State[itemTable[i][1]] = 2;
										objectSprites[i].setFrameSequence(frames3To4);
									}
									break;
								case 1: // patrol
									if (kind17Facing[itemTable[i][1]] == 2) {
										if (objectSprites[i].getX() + 18 > kind17RightCol[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 2, 1);
											kind17Facing[itemTable[i][1]] = 1;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() + 2, objectSprites[i].getY());
											objectSprites[i].nextFrame();
										}
									} else {
										if (objectSprites[i].getX() < kind17LeftCol[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 1, 2);
											kind17Facing[itemTable[i][1]] = 2;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() - 2, objectSprites[i].getY());
											objectSprites[i].nextFrame();
										}
									}
									if (random.nextInt() % 15 == 0) {
										kind17State[itemTable[i][1]] = 0;
										objectSprites[i].setFrameSequence(frames5To6);
									}
									break;
								case 2: // attack
									objectSprites[i].nextFrame();
									int effectY = objectSprites[i].getY() + 5;
									int effectX = (kind17Facing[itemTable[i][1]] == 1 ? objectSprites[i].getX() - 10 : objectSprites[i].getX() + 18);
									if (objectSprites[i].getFrame() == 0) {
										fireEnemyShot(effectX, effectY, kind17Facing[itemTable[i][1]], 15, 10, 5);
										kind17State[itemTable[i][1]] = 0;
										objectSprites[i].setFrameSequence(frames5To6);
									}
									break;
							}
							onHitBy(objectSprites[i]);
						}
						break;
					case 18: // bombs
						if (bombBlastTicks > 0) {
							// randomize bomb effects
							addImpactEffect(objectSprites[i].getX() + Math.abs(random.nextInt() % objectSprites[i].getWidth()) - 13, objectSprites[i].getY() + Math.abs(random.nextInt() % objectSprites[i].getHeight()) - 12);
							// bombBlastTicks is shared, so every bomb object on the map draws from the
							// same count.
							bombBlastTicks--;
						} else if (bombBlastTicks == 0) {
							// At exactly 0 the bomb goes away and tiles of type 1 are cleared; a
							// negative count does neither.
							layerManager.remove(objectSprites[i]);
							objectSprites[i] = null;
							clearCellGroup(1);
						}
						break;
					case 19: // hopping shooter
						if (freezeTicks <= 0) {
							switch (hopPhases[itemTable[i][1]]) {
								case 0: // up idle
								case 1: // down idle
									if (random.nextInt() % 20 == 0) {
										// Adding 2 keeps the bob parity, so subtracting 2 after
										// the shot returns to the same up or down phase.
										hopPhases[itemTable[i][1]] += 2;
										objectSprites[i].setFrameSequence(frames0To1);
									} else {
										if (hopFacing[itemTable[i][1]] == 2) {
											if (objectSprites[i].getX() + 20 > hopEndX[itemTable[i][1]] * 12) {
												setSpriteTransform(objectSprites[i], 2, 1);
												hopFacing[itemTable[i][1]] = 1;
											} else {
												objectSprites[i].setPosition(objectSprites[i].getX() + 3, objectSprites[i].getY());
												objectSprites[i].nextFrame();
											}
										} else {
											if (objectSprites[i].getX() < hopStartX[itemTable[i][1]] * 12) {
												setSpriteTransform(objectSprites[i], 1, 2);
												hopFacing[itemTable[i][1]] = 2;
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
									int effectX = (hopFacing[itemTable[i][1]] == 1 ? objectSprites[i].getX() - 10 : objectSprites[i].getX() + 20);
									if (objectSprites[i].getFrame() == 0) {
										fireEnemyShot(effectX, effectY, hopFacing[itemTable[i][1]], 15, 10, 5);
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
	private void addKeyIcon(Sprite sprite) {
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
		if (activeMineType == 3) {
			// The active powerup's icon takes x = 3 and the other takes x = 30.
			mineHudSprite.setPosition(3, 136);
			remoteMineHudSprite.setPosition(30, 136);
		} else if (activeMineType == 2) {
			remoteMineHudSprite.setPosition(3, 136);
			mineHudSprite.setPosition(30, 136);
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
		scoreTens += points;
		if (points > 0) {
			// The popup shows the points scaled by ten in the same way; the popup timer restarts
			// only for a positive gain.
			popupText = points + "0";
			popupTicks = 0;
		}
		if (scoreTens > 999) {
			// All four branches build the same string: left-pad to four digits, then append "0",
			// so the HUD shows ten times score. For example, 42 becomes "0042" then "00420". A
			// negative score leaves scoreText as it was.
			scoreText = (scoreTens > 999 ? "" : scoreTens > 99 ? "0" : scoreTens > 9 ? "00" : scoreTens >= 0 ? "000" : "") + scoreTens;
		} else if (scoreTens > 99) {
			scoreText = (scoreTens > 999 ? "" : scoreTens > 99 ? "0" : scoreTens > 9 ? "00" : scoreTens >= 0 ? "000" : "") + scoreTens;
		} else if (scoreTens > 9) {
			scoreText = (scoreTens > 999 ? "" : scoreTens > 99 ? "0" : scoreTens > 9 ? "00" : scoreTens >= 0 ? "000" : "") + scoreTens;
		} else if (scoreTens >= 0) {
			scoreText = (scoreTens > 999 ? "" : scoreTens > 99 ? "0" : scoreTens > 9 ? "00" : scoreTens >= 0 ? "000" : "") + scoreTens;
		}
		scoreText = scoreText + "0";
		// Right-aligns the score so it ends 3 pixels left of x = 128.
		scoreTextX = 128 - measureDigits(scoreText.toString()) - 3;
		this.popupX = popX;
		this.popupY = popY;
	}

    private void fireEnemyShot(int x, int y, byte dir, int imgIdx, int w, int h) {
        // Fills the highest free slot; when all 10 are in use, the effect is dropped. Image 12 is
        // never transformed. Inserting at index 1 keeps the effect behind layer 0.
        for (int i = enemyShotSprites.length - 1; i >= 0; i--) {
            if (enemyShotSprites[i] == null) {
                enemyShotSprites[i] = new Sprite(images[imgIdx], w, h);
                if (imgIdx != 12) {
                    setSpriteTransform(enemyShotSprites[i], 2, dir);
                }
                enemyShotSprites[i].setPosition(x, y);
                enemyShotDirs[i] = dir;
                layerManager.insert(enemyShotSprites[i], 1);
                return;
            }
        }
    }


    private void clearCellGroup(int type) {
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


    private void dropDeathExplosion() {
        // Falls with growing speed while the probe below passes; otherwise snaps onto the 12-pixel grid.
        if (checkCellFlag(deathExplosionSprite.getX() + 27, deathExplosionSprite.getY() + 22 + 3 + fallSpeed, 1)) {
            deathExplosionSprite.setPosition(deathExplosionSprite.getX(), deathExplosionSprite.getY() + 3 + fallSpeed);
            // The step 3+fallSpeed grows by 1 per frame up to 12 px, so fallSpeed stops at 9.
            if (fallSpeed + 3 < 12) {
                fallSpeed++;
            }
        } else {
            // The sprite bottom (y+22) is moved to the next multiple of 12. For example, y=50
            // gives a bottom of 72, which becomes 84, so y=62. A bottom already on a boundary
            // still moves one full row down.
            deathExplosionSprite.setPosition(deathExplosionSprite.getX(), ((deathExplosionSprite.getY() + 22) / 12 + 1) * 12 - 22);
        }
    }


    /** Stops the current music and starts {@code next}, if any, at the configured volume. */
    private void setMusic(Player next) {
        // The old player is released only when a different player replaces it; restarting the same
        // player only stops it. A volume of 0, or an already-started player, skips the start, and
        // then activeMusicPlayer is not updated.
        stopPlayer(activeMusicPlayer, activeMusicPlayer != next);
        if (next != null && volumeLevel > 0 && next.getState() != Player.STARTED) {
            try {
                ((VolumeControl) next.getControl("VolumeControl")).setLevel(volumeLevel);
                activeMusicPlayer = next;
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
        // hitObject. Only beating the last table entry leads to state 19. This requires
        // hiscoreCount >= 1.
        if (scoreTens * 10 > hiscoreScores[hiscoreCount - 1]) {
            setState(19);
        } else {
            updateArea();
            loadLevel(currentArea);
            setState(3);
        }
    }


    private void drawTransition() {
        if (transitionStep > 5) {
            graphics.setClip(0, 0, 128, 149);
            int topBarHeight = 73;
            int bottomBarHeight = 74;

            // Fixed-point (16.16) interpolation of the closing bars.
            if (transitionStep < 11) {
                // Fixed-point 16.16 interpolation over transitionStep 6..10. For example, at 6,
                // (1<<16)/1280 = 51, and 51*18688>>16 = 14 px. At 10, 256*18688>>16 = 73 and
                // 256*18944>>16 = 74, matching the full bar heights. 73+74 leaves a 2-px gap in
                // the 149-px area.
                topBarHeight = (transitionStep - 5 << 8 << 8) / 1280 * 18688 >> 8 >> 8;
                bottomBarHeight = (transitionStep - 5 << 8 << 8) / 1280 * 18944 >> 8 >> 8;
            }

            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 128, topBarHeight);
            graphics.fillRect(0, 149 - bottomBarHeight, 128, bottomBarHeight);

            if (transitionStep > 10) {
                // After transitionStep 10, two 2-px strips close the remaining gap from both sides. At
                // 11 each is 51*16128>>16 = 12 px wide; at 15 each reaches 63, so together they
                // cover 126 of the 128 px.
                int side = (transitionStep - 10 << 8 << 8) / 1280 * 16128 >> 8 >> 8;
                graphics.fillRect(0, topBarHeight, side, 2);
                graphics.fillRect(128 - side, topBarHeight, side, 2);
            }
        }
    }

    /**
     * Applies the effect of the item at itemTable index {@code idx}: updates counters, plays feedback,
     * grants the point reward, and removes the item sprite once its counter runs out.
     */
    private void hitObject(int idx) {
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
                kind13Health[itemTable[idx][1]]--;
                if (kind13Health[itemTable[idx][1]] == 0) {
                    gone = true;
                }
                break;
            case 14:
                reward = 3;
                kind14Health[itemTable[idx][1]]--;
                if (kind14Health[itemTable[idx][1]] == 0) {
                    gone = true;
                }
                break;
            case 16:
                reward = 2;
                kind16Health[itemTable[idx][1]]--;
                if (kind16Health[itemTable[idx][1]] == 0) {
                    gone = true;
                }
                break;
            case 17:
                reward = 3;
                kind17Health[itemTable[idx][1]]--;
                if (kind17Health[itemTable[idx][1]] == 0) {
                    gone = true;
                }
                break;
            case 19:
                reward = 3;
                hopHealth[itemTable[idx][1]]--;
                if (hopHealth[itemTable[idx][1]] == 0) {
                    gone = true;
                }
                break;
        }

        addImpactEffect(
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
            enemiesDestroyed++;
        }
    }


    private boolean interactTile(boolean keyPressed) {
        // Cells are 12 px; the row is probed 5 px below the sprite top. Out-of-map positions do
        // nothing, and the method always returns false.
        cellCol = playerCenterX / 12;
        cellRow = (robotSprite.getY() + 5) / 12;
        if (cellCol < 0 || cellRow < 0 || cellCol >= cellTypes.length
                || cellRow >= cellTypes[0].length) {
            return false;
        }
        switch (cellTypes[cellCol][cellRow]) {
            case 1:
                // The high bit of the cell id marks a cell that was already visited.
                boolean first = (cellIds[cellCol][cellRow] >> 7 & 1) == 0;
                // A key press reopens the message even on a visited cell. Without a key press, it
                // opens only on the first visit and only while hintsEnabled is set.
                if ((first && hintsEnabled) || keyPressed) {
                    // Turns a start timestamp into the time elapsed so far. Applying the same step
                    // to an elapsed value turns it back into an equivalent start time.
                    startTime = System.currentTimeMillis() - startTime;
                    textLines = wrapText(messages[38], smallFont, 104);
                    setState(20);
                    render();
                    if (first) {
                        cellIds[cellCol][cellRow] |= 0x80;
                    }
                }
                break;
            case 7:
                completeLevel();
                break;
            case 11:
            case 12:
                // Damage applies only once per invulnerable cycle, only for cell id 1, and not in
                // playerState 14. The player then gets 1000 ms past frameTime of invulnerability.
                if (cellIds[cellCol][cellRow] == 1 && !invulnerable && playerState != 14) {
                    reduceHealth(250);
                    robotHit = true;
                    invulnerableUntil = frameTime + 1000L;
                    invulnerable = true;
                    addImpactEffect(playerCenterX - 13, robotSprite.getY() + 12 - 12);
                    if (vibrateEnabled) {
                        Display.getDisplay(AppMidlet.instance).vibrate(150);
                    }
                }
                break;
        }
        return false;
    }

    private void throwMine() {
        // Fires only in playerState 0 or 3, using the highest free slot, and at most one bullet
        // per call.
        if (playerState != 0 && playerState != 3) {
            return;
        }

        for (int i = mineSprites.length - 1; i >= 0; i--) {
            if (mineSprites[i] != null) {
                continue;
            }

            mineSprites[i] = new Sprite(images[1], 12, 9);
            mineSprites[i].setFrame(0);

            if (playerFacing == 1) {
                // If the neighbouring cell passes the side flag (4 for left, 8 for right), the
                // bullet spawns outside the player. Otherwise it spawns overlapping the player.
                if (checkCellFlag(robotSprite.getX() + 14 - 10 - 6, playerFeetY - 9 + 1, 4)) {
                    mineSprites[i].setPosition(robotSprite.getX() + 14 - 10 - 12, playerFeetY - 9 + 1);
                } else {
                    mineSprites[i].setPosition(robotSprite.getX() + 14 - 6, playerFeetY - 9 + 1);
                }
                mineStates[i] = -1;
            } else {
                if (checkCellFlag(robotSprite.getX() + 14 + 10 + 6, playerFeetY - 9 + 1, 8)) {
                    mineSprites[i].setPosition(robotSprite.getX() + 14 + 10, playerFeetY - 9 + 1);
                } else {
                    mineSprites[i].setPosition(robotSprite.getX() + 14 - 6, playerFeetY - 9 + 1);
                }
                mineStates[i] = 1;
            }

            layerManager.insert(mineSprites[i], 1);
            mineCount--;


            // When the last bullet is used, the powerup switches to 2 or -1 depending on remoteMineCount,
            // and the icons are laid out again.
            if (mineCount == 0) {
                if (remoteMineCount > 0) {
                    activeMineType = 2;
                } else {
                    activeMineType = -1;
                }
                layoutIcons();
                return;
            }
            break;
        }
    }

    private void updateMines() {
        for (int i = mineSprites.length - 1; i >= 0; i--) {
            if (mineSprites[i] == null) {
                continue;
            }


            // The magnitude of mineStates indexes mineSlideSteps, starting at 1. A bullet
            // therefore moves 4, 3, 2 and 1 px, 10 px in all, then stops when the index reaches
            // the table length. It also stops early when the side probe fails.
            if (mineStates[i] < 0) {
                if (!checkCellFlag(mineSprites[i].getX() + 6 - mineSlideSteps[-mineStates[i]],
                        mineSprites[i].getY() + 9 - 1, 4)) {
                    mineStates[i] = 0;
                } else {
                    mineSprites[i].setPosition(mineSprites[i].getX() - mineSlideSteps[-mineStates[i]],
                            mineSprites[i].getY());
                    mineStates[i]--;
                    if (-mineStates[i] == mineSlideSteps.length) {
                        mineStates[i] = 0;
                    }
                }
            } else if (mineStates[i] > 0) {
                if (!checkCellFlag(mineSprites[i].getX() + 6 + mineSlideSteps[mineStates[i]],
                        mineSprites[i].getY() + 9 - 1, 8)) {
                    mineStates[i] = 0;
                } else {
                    mineSprites[i].setPosition(mineSprites[i].getX() + mineSlideSteps[mineStates[i]],
                            mineSprites[i].getY());
                    mineStates[i]++;
                    if (mineStates[i] == mineSlideSteps.length) {
                        mineStates[i] = 0;
                    }
                }
            }

            // A bullet drops 8 px per frame while the cell under it passes flag 1. If the drop
            // lands it inside a blocked cell, its bottom (y+9) is snapped to that row's top. This
            // overwrites the shared cellRow field.
            if (checkCellFlag(mineSprites[i].getX() + 6, mineSprites[i].getY() + 9, 1)) {
                mineSprites[i].setPosition(mineSprites[i].getX(), mineSprites[i].getY() + 8);

                if (!checkCellFlag(mineSprites[i].getX() + 6, mineSprites[i].getY() + 9, 1)) {
                    cellRow = (mineSprites[i].getY() + 9) / 12;
                    mineSprites[i].setPosition(mineSprites[i].getX(), cellRow * 12 - 9);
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
                            hitObject(j);
                            addImpactEffect(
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


    private void detonateRemoteMine() {
        addImpactEffect(
                remoteMineSprite.getX() + 6 - 13,
                remoteMineSprite.getY() + 4 - 12
        );

        for (int i = objectSprites.length - 1; i >= 0; i--) {
            if (objectSprites[i] == null) {
                continue;
            }
            // Only these kinds are hit by the remote mine; its sprite is always removed afterwards.
            switch (itemTable[i][0]) {
                case 2:
                case 13:
                case 17:
                case 19:
                    if (objectSprites[i].collidesWith(remoteMineSprite, false) &&
                            objectSprites[i].collidesWith(remoteMineSprite, true)) {
                        hitObject(i);
                    }
                    break;
            }
        }
        layerManager.remove(remoteMineSprite);
        remoteMineSprite = null;
    }

    private void completeLevel() {
        // Counts once per entry into state 12. maxUnlockedLevel only records values below 16.
        if (state != 12) {
            currentLevel++;
            setState(12);
            if (currentLevel < 16 && currentLevel > maxUnlockedLevel) {
                maxUnlockedLevel = currentLevel;
            }
        }
    }

    private void releaseSprites() {
        clearArray(hudSprites);
        clearArray(enemyShotSprites);
        clearArray(shotSprites);
        clearArray(mineSprites);
        remoteMineSprite = null;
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
        flyerSprite = null;
        debrisSprites = null;
        debrisDirs = null;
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
                dos.writeInt(maxUnlockedLevel);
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
            dos.writeInt(maxUnlockedLevel);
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
            // Only the first record of store "H" is read. Its layout is hiscoreCount pairs of (UTF
            // name, int score) followed by one UTF name, and it must match resetScores. Any
            // failure, such as a missing store or a short record, resets the table to defaults.
            scoreRecordId = rs.enumerateRecords(null, null, false).nextRecordId();
            byte[] data = rs.getRecord(scoreRecordId);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < hiscoreCount; i++) {
                hiscoreNames[i] = dis.readUTF();
                hiscoreScores[i] = dis.readInt();
                // Any stored entry with this name sets damageEnabled to false for the session.
                if (hiscoreNames[i].equals(cheatName)) {
                    damageEnabled = false;
                }
            }
            playerName = dis.readUTF();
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
                for (int i = 0; i < hiscoreCount; i++) {
                    hiscoreNames[i] = "NONAME";
                    // Default entries score 10, so finishRound needs score >= 2 to beat them.
                    hiscoreScores[i] = 10;

                    dos.writeUTF(hiscoreNames[i]);
                    dos.writeInt(hiscoreScores[i]);
                }
                playerName = "";
                dos.writeUTF(playerName);
                scoreRecordId = rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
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
        panelCornerSprite.setPosition(x, y + h - 15);
        panelCornerSprite.paint(graphics);
        panelCornerSprite.setTransform(2);
        panelCornerSprite.setPosition(x + w - 16, y + h - 15);
        panelCornerSprite.paint(graphics);
        panelCornerSprite.setTransform(1);
        panelCornerSprite.setPosition(x, y);
        panelCornerSprite.paint(graphics);
        panelCornerSprite.setTransform(3);
        panelCornerSprite.setPosition(x + w - 16, y);
        panelCornerSprite.paint(graphics);
        panelCornerSprite.setTransform(0);
    }

}
