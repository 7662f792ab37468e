import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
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
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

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
    private byte[][] cellCodes;
    private byte[][] cellTypes;
    private byte[][] cellIds;
    private byte[][] cellFlags;
    private TiledLayer tileLayer;
    private TiledLayer decorLayer;
    private int[][] itemTable;
    private Sprite[] objectSprites;

    private byte[] kind2Frames;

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

    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font mainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Image digitsImage;

    private static int[] digitWidths = new int[]
    {
        8, 5, 8, 8, 8, 8, 8, 8, 8, 8
    };
    private static Image logoImage;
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
    private short robotSpeedX;
    private short robotSpeedY;
    private Sprite robotSprite;
    private int robotFrameIndex;
    private int robotDirection;
    private short robotEnergy;
    private short robotFuel;
    private boolean robotHit = false;
    private long hitTime;
    private boolean robotDead;
    private int deathTimer;
    private long jetpackTime;
    private boolean jetpackActive;
    private byte[] shotStates = new byte[10];
    private Sprite[] shotSprites = new Sprite[10];
    private byte[] enemyShotStates = new byte[10];
    private Sprite[] enemyShotSprites = new Sprite[10];
    private byte[] mineStates = new byte[5];
    private Sprite[] mineSprites = new Sprite[5];
    private Sprite mineIconSprite;
    private byte selectedMine;
    private int[] mineCounts = {4, 4, 3, 2, 1};
    private int[] shakeOffsets = {-6, -6, -5, -5, -4, -4, -3, -3, -2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
    private Sprite targetSprite = null;
    private int targetIndex;
    private static Random random = new Random();
    private byte foundKeys;
    private byte requiredKey;
    private Sprite explosionSprite;
    private Sprite flameSprite;
    private Sprite smokeSprite;
    private boolean firstFrame = true;
    private char lastKeyChar;
    private int lastKeyCode;
    private int keyRepeatCount;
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
    private String nameAlphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private boolean nameEntered;
    private byte levelSecretFound;
    private byte levelBonusFound;
    private boolean vibrating;
    private byte hudBlink;
    private byte hudTimer;
    private long startTime;
    private Player musicPlayer;
    private Player levelPlayer;
    private Player effectPlayer;
    private Player gameOverMusicPlayer;
    private Sprite indicatorSprite;
    private Sprite[] coinSprites;
    private byte[] debrisTypes;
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
            InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(levelIndex).append(".b").toString());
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
        this.prepareTexts();
        this.musicPlayer = this.createPlayer("m", -1);
        this.levelPlayer = this.createPlayer("ld", 1);
        this.effectPlayer = this.createPlayer("v", 1);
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

                this.textLines = wrapText(messages[33], smallFont, 104);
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

}
