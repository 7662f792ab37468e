import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Main game canvas: shared state, static tables, and releasing and loading a level's tile layers
// and object tables from a resource.
public final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * One slot per entry of resourceNames; both hold 23.
	 */
	public static Image[] images = new Image[23];
	/**
	 * The middle index is the sprite direction 0 to 3, the last the frame.
	 */
	public static Image[][][] spriteFrames = new Image[23][4][];
	public static final String[] resourceNames =
	{
	    "t1", "b", "r", "eb", "k", "e", "rs",
	    "c", "d", "m", "e7s", "d1", "e7", "d2", "e6", "e1", "el", "e1s",
	    "t3", "e2", "e5", "e4", "t2"
	};
	public int mapWidth;
	public int mapHeight;
	public Vector levelObjects;
	public byte[][] cellIds;
	public byte[][] cellTypes;
	public byte[][] cellParams;
	public byte[][] cellPassBits;
	public byte[][] backTiles;
	public byte[][] frontTiles;
	// per object: [0] its kind, [1] its index in the table for that kind
	public char[][] objectInfo;
	public Actor[] objects;
	public byte[] kind2Facings;
	public int[] kind12LeftCol;
	public int[] kind12RightCol;
	public byte[] kind12Health;
	public byte[] kind12Facing;
	public byte[] kind12State;
	public int[] kind14LeftCol;
	public int[] kind14RightCol;
	public byte[] kind14Health;
	public byte[] kind14Facing;
	public byte[] kind14State;
	public int[] kind15LeftCol;
	public int[] kind15RightCol;
	public byte[] kind15Health;
	public byte[] kind15Facing;
	public byte[] kind15State;
	public int[] kind16Health;
	public int[] kind19LeftCol;
	public int[] kind19RightCol;
	public byte[] kind19Health;
	public byte[] kind19Facing;
	public byte[] kind19State;
	public static final String[] texts = { "Switch the sound on?", "Yes", "", "NEW GAME", "OPTIONS", "HELP", "EXIT",
			"SOUNDS", "VIBRATIONS", "", "OFF", "HINTS", "SAVE", "LOADING...", "LEVEL", "YOU NEED", "RED", "GREEN",
			"BLUE", "KEY", "BLACK",
			"ROBOROS 2 \n Instructions \n \n ATTENTION: \n protect the robot against dangerous radiation and enemies. Keep away from traps and bring Roboros unbroken to the end of the game. When having problems try the game help or new game. Never open the robot`s shield, it could provoke an explosion. \n \n CONTROLS: \n move- 1,2,3,4,6,8 \n run- 2x 4,6 \n fire - 5 \n jetpack - 0 \n throw mine - # \n mine selection - *  \n  \n keep well these instructions \n \n All rights reserved. \n (C)2006 \n Sample Studio \n www.studio.example",
			"HISCORE", "SECRET ROOM:", "TIME PLAYED:", "KILLED ENEMIES:", "FOUND BONUS:", "NONE", "NOT FOUND!",
			"FOUND!", "CONTINUE", "MAIN MENU", "ENTER NAME",
			"Use the following keys to type your name: 2, 4, 6 and 8. To confirm, use the key 5.",
			"101001010 . .   .. . . ... Do you hear me somebody? I am here, ROBOROS! I want to continue finding the freedom - there outside. At the moment I was coming to graphips card. The sensors are showing me the high temperature. Disfunction's freezing makes me the life in PC impossible. I think, that will be experience with fire for me. I want to suffer it...",
			"Finally I got from this hell. Super, that my circuits don't burnt up in fire. Now I am not lost at lot of instruction, which are saved in this location. Whole  of these big data - library has logo HDD.  If they catch me and give me to count all of computer datafor penance. It will be minimally 1 000 000 x for life. I wouldn't like it make...",
			"I hope, that the aim sis near and freedom is near at the hand. CD-ROM is gate, which is connecting our world with the world outside. Nobody arrived here, only me - on border of our space. Only some steps and Iam away from these contacts s, microchips s and instruction s world.",
			"Viva, I am free. My real life can be starting at the moment, but something is suggested me, that will be a big adventure. Maybe, it will be more risky like into my small contacts s , microchips s world. So, Let s step out into the unknown world.",
			"I see core of CD-ROOM . I am going to destroy the motor and the way for freedom would be free yet.",
			"GAME OVER" };
	/**
	 * Face 0, style 1 and size 8 are FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL.
	 */
	public static final Font titleFont = Font.getFont(0, 1, 8);
	public static final Font menuFont = Font.getFont(0, 1, 8);
	public static final Font textFont = Font.getFont(0, 1, 8);
	public static Image digitsImage;
	/**
	 * Pixel widths of digits 0 to 9 in the digit strip, in strip order.
	 */
	public static int[] digitWidths =
	{
	    8, 5, 8, 8, 8, 8, 8, 8, 8, 8
	};
	public static Image logoImage;
	public static boolean vibrateEnabled = true;
	public int[] preloadSets;
	public static int settingsRecordId;
	public static int scoreRecordId;
	public long lastFrameTime = 0L;
	public int gameState;
	public int frameCounter;
	public Graphics graphics;
	public Vector textLines;
	public int textPage;
	public int lastPage;
	public boolean repaintNeeded = true;
	public String[] currentMenu;
	public String[] mainMenuItems = { GameCanvas.texts[3], // NEW GAME
			GameCanvas.texts[4], // OPTIONS
			GameCanvas.texts[22], // HISCORE
			GameCanvas.texts[5], // HELP
			GameCanvas.texts[6] // EXIT
	};
	public String[] pauseMenuItems = { GameCanvas.texts[30], // CONTINUE
			GameCanvas.texts[3], // NEW GAME
			GameCanvas.texts[4], // OPTIONS
			GameCanvas.texts[5], // HELP
			GameCanvas.texts[31], // MAIN MENU
			GameCanvas.texts[6] // EXIT
	};
	public String[] optionItems;
	public String[] levelItems;
	public int menuIndex;
	public int optionIndex;
	public int currentLevel;
	public int maxUnlockedLevel = 0;
	public int currentArea = 0;
	public static int tick = 0;
	/**  while above zero the enemies don't move  */
	public int freezeTicks;
	public int[] kind15WalkAnim = { 0, 2, 1 };
	public int[] kind15IdleAnim = { 4 };
	public int[] kind15AttackAnim = { 3 };
	public int[] kind19WalkAnim = { 0, 1 };
	public int[] kind19IdleAnim = { 4 };
	public int[] kind19AttackAnim = { 2, 3 };
	public int[] kind14WalkAnim = { 0, 1 };
	public int[] playerStandAnim = { 0 };
	public int[] playerWalkAnim = {2, 1, 2, 3};
	public int[] playerRunAnim = {6, 4, 5, 6, 7};
	public int[] playerCrouchAnim = { 13 };
	public int[] playerCrawlAnim = {14, 15, 16, 15};
	public int[] playerJumpAnim = { 7 };
	public int[] playerFallAnim = { 18 };
	public int[] playerLandAnim = { 17 };
	public int[] playerClimbAnim = {10, 11, 12, 11};
	public int[] playerJetpackAnim = { 9 };
	public int[] playerShootAnim = { 0 };
	public int[] playerCrouchShootAnim = { 13 };
	public int[] playerJetpackShootAnim = { 9 };
	public int[] blinkAnim = { 0, 0, 1, 1, 2, 2, 1, 1 };
	public boolean jetpackOn = false;
	public short playerState;
	public short preFireState;
	public short playerFacing;
	public short resumeState;
	public Actor player;
	public int playerCenterX;
	public int playerFeetY;
	public short playerEnergy;
	public short jumpStep;
	public boolean hitFlash = false;
	public long lowEnergyBlinkTime;
	public boolean lowEnergyBlinkOn;
	public int transitionStep;
	public long invulnerableUntil;
	public boolean invulnerable;
	/**
	 * bulletDirs and bullets are parallel, and a null sprite marks a free slot.
	 */
	public byte[] bulletDirs = new byte[10];
	public Actor[] bullets = new Actor[10];
	public byte[] enemyBulletDirs = new byte[10];
	public Actor[] enemyBullets = new Actor[10];
	public byte[] mineStates = new byte[5];
	public Actor[] mines = new Actor[5];
	public Actor remoteMineSprite;
	public byte remoteMineSlide;
	public int[] mineSlideSteps = {4, 4, 3, 2, 1};
	// Vertical step per frame while jumping: negative steps go through jumpStepUp, positive ones through jumpStepDown
	public int[] jumpOffsets = { -6, -6, -5, -5, -4, -4, -3, -3, -2, 2, 3, 3, 4, 4, 5, 5, 6, 6 };
	public static Random random = new Random();
	public byte mineCount;
	public byte remoteMineCount;
	public Actor mineHudSprite;
	public Actor remoteMineHudSprite;
	public Actor freezeHudSprite;
	public boolean damageEnabled = true;
	public char fallSpeed;
	public int scrollMarginLeft;
	public int scrollMarginRight;
	public int scrollMarginTop;
	public int scrollMarginBottom;
	public boolean leftKeyDown;
	public boolean rightKeyDown;
	public boolean upKeyDown;
	public boolean downKeyDown;
	public boolean fireLatched = false;
	public boolean teleportLatched = false;
	public int viewX;
	public int viewY;
	public int viewHeight = 128;
	public int menuWidth;
	public long lastStepTime;
	public long idleAnimTime;
	public long frameTime;
	/**  picked up items shown in the top bar  */
	public Actor[] keyIcons = new Actor[4];
	public int neededKeyColor;
	public short tenPointsWidth;
	/**  the selected ammo kind, -1 if none yet  */
	public byte activeMineType;
	public int cellCol;
	public int cellRow;
	public boolean hintsEnabled = true;
	public Vector explosions = new Vector();
	public String popupText;
	public int popupX;
	public int popupY;
	public int popupTicks;
	/**  remaining explosions of the exploding object (type 16)  */
	public int explosionsLeft;
	public int scoreTens;
	public String scoreText;
	public int scoreTextX;
	public int scoreTextY;
	public int hiscoreCount;
	public String[] hiscoreNames;
	public int[] hiscoreValues;
	public String playerName;
	public String[] nameChars;
	public int nameCursor = 0;
	/**
	 * Index 0 is a space, so blank name slots are removed by trim.
	 */
	public String nameAlphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	public boolean hasSecretRoom;
	public byte bonusTotal;
	public byte enemyTotal;
	public boolean secretRoomFound;
	public byte bonusesTaken;
	public byte enemiesDestroyed;
	public long levelStartTime;
	public Actor windowCorner;
	/**  crawlers passing through the scene and their directions (1: to the left, 2: to the right)  */
	public Actor[] crawlers;
	public byte[] crawlerDirs;
	/**  floater passing through the scene and its direction (1: to the left, else to the right)  */
	public Actor floater;
	public byte floaterDir;
	public byte[] paletteData = null;
	public Image[] tileImages;
	public byte[] animTileGroups;
	public byte[] animTileFrames;
	public byte[][] animTileLayer;
	public short[][][] animTileTables = {
			{ { 1, 2, 3, 2 }, { 16, 17, 18, 17 }, { 31, 32, 33, 32 }, { 46, 47, 48, 47 }, { 76, 77, 78, 77 },
					{ 97, 98, 99 }, { 112, 113, 114 }, { 127, 128, 129 }, { 100, 102, 104 }, { 101, 103, 105 },
					{ 115, 117, 119 }, { 116, 118, 120 }, { 84, 85, 86 }, { 4, 19, 34 }, { 5, 20, 35 },
					{ 6, 21, 36 }, { 34, 19, 4 }, { 35, 20, 5 }, { 36, 21, 6 }, { 10, 10, 25 }, { 11, 11, 26 },
					{ 12, 12, 27 } },
			new short[0][],
			{ { 90, 105 }, { 61, 76, 91 }, { 62, 77, 92 }, { 63, 78, 93 }, { 64, 79, 94 }, { 65, 80, 95 },
					{ 66, 81, 96 }, { 91, 76, 61 }, { 92, 77, 62 }, { 93, 78, 63 }, { 94, 79, 64 },
					{ 95, 80, 65 }, { 96, 81, 66 } } };
	public int keyReleaseCount;
	// CRC-32 lookup table
	public static int[] crcTable;
	public static int pngPos;
	public static int chunkStart;
	public static int pngSize;
	public static byte[] pngData;
	public static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
	public static byte[] pngFooter = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	// per image frame: x and y drawing offsets for kind 2 sprites
	/**
	 * Holds one [x, y] pair per type 2 image index. char is unsigned, so an offset can only move a
	 * frame down, and inward from the box's left edge (from the right edge when mirrored).
	 */
	public static char[][] spriteOffsets;
  private static final int CELL_NO_SHOT = 13;
  private static final int CELL_SIZE = 12;

	static {
		crcTable = new int[256];
		for (int n = 0; n < 256; n++) {
			int value = n;
			int bit = 8;
			while (--bit >= 0) {
				if ((value & 1) != 0) {
					value = 0xedb88320 ^ value >>> 1;
					continue;
				}
				value >>>= 1;
			}
			crcTable[n] = value;
		}
		spriteOffsets = new char[19][2];
	}

	private void releaseLevel() {
		objectInfo = null;
		objects = null;
		kind2Facings = null;
		kind12LeftCol = null;
		kind12RightCol = null;
		kind12Health = null;
		kind12Facing = null;
		kind12State = null;
		kind14LeftCol = null;
		kind14RightCol = null;
		kind14Health = null;
		kind14Facing = null;
		kind14State = null;
		kind15LeftCol = null;
		kind15RightCol = null;
		kind15Health = null;
		kind15Facing = null;
		kind15State = null;
		kind16Health = null;
		kind19LeftCol = null;
		kind19RightCol = null;
		kind19Health = null;
		kind19Facing = null;
		kind19State = null;
		backTiles = null;
		frontTiles = null;
		cellIds = null;
		cellTypes = null;
		cellParams = null;
		cellPassBits = null;
		levelObjects = null;
		System.gc();
	}

	private void loadLevel(int levelNumber) {
		try {
			releaseLevel();
			char kind2Count = '\0';
			char kind12Count = '\0';
			char kind14Count = '\0';
			char kind15Count = '\0';
			char kind16Count = '\0';
			char kind19Count = '\0';
			levelObjects = new Vector();
			InputStream input = getClass()
					.getResourceAsStream(new StringBuffer().append("/").append(levelNumber).append("").toString());
			DataInputStream data = new DataInputStream(input);
			mapWidth = data.readUnsignedByte();
			mapHeight = data.readUnsignedByte();
			// object count per kind; kinds with extra data get their tables
			for (int kind = 0; kind < 23; kind++) {
				short count = data.readShort();
				switch (kind) {
				case 2:
					kind2Facings = new byte[count];
					break;
				case 12:
					kind12LeftCol = new int[count];
					kind12RightCol = new int[count];
					kind12Health = new byte[count];
					kind12Facing = new byte[count];
					kind12State = new byte[count];
					break;
				case 14:
					kind14LeftCol = new int[count];
					kind14RightCol = new int[count];
					kind14Health = new byte[count];
					kind14Facing = new byte[count];
					kind14State = new byte[count];
					break;
				case 15:
					kind15LeftCol = new int[count];
					kind15RightCol = new int[count];
					kind15Health = new byte[count];
					kind15Facing = new byte[count];
					kind15State = new byte[count];
					break;
				case 16:
					kind16Health = new int[count];
					break;
				case 19:
					kind19LeftCol = new int[count];
					kind19RightCol = new int[count];
					kind19Health = new byte[count];
					kind19Facing = new byte[count];
					kind19State = new byte[count];
					break;
				default:
					break;
				}
			}
			cellIds = new byte[mapWidth][mapHeight];
			cellTypes = new byte[mapWidth][mapHeight];
			cellParams = new byte[mapWidth][mapHeight];
			cellPassBits = new byte[mapWidth][mapHeight];
			for (int column = 0; column < mapWidth; column++) {
				for (int row = 0; row < mapHeight; row++) {
					cellIds[column][row] = (byte) data.readUnsignedByte();
					cellTypes[column][row] = (byte) data.readUnsignedByte();
					cellParams[column][row] = (byte) data.readUnsignedByte();
					cellPassBits[column][row] = (byte) data.readUnsignedByte();
				}
			}
			for (int section = 0; section < 3; section++) {
				switch (data.readChar()) {
				case '\0': {
					byte[][] layer = new byte[mapWidth][mapHeight];
					switch (section) {
					case 0:
						backTiles = layer;
						break;
					case 1:
						frontTiles = layer;
						break;
					default:
						break;
					}
					for (int column = 0; column < mapWidth; column++) {
						for (int row = 0; row < mapHeight; row++) {
							layer[column][row] = (byte) data.readUnsignedByte();
						}
					}
					break;
				}
				case '\u0001': {
					short objectCount = data.readShort();
					objects = new Actor[objectCount];
					objectInfo = new char[objectCount][2];
					for (int n = 0; n < objectCount; n++) {
						char kind = data.readChar();
						char width = data.readChar();
						char height = data.readChar();
						objects[n] = new Actor(kind, width, height);
						objects[n].setPosition(data.readInt(), data.readInt());
						objects[n].setFrame(data.readChar());
						objectInfo[n][0] = kind;
						switch (kind) {
						case '\u0002':
							objectInfo[n][1] = kind2Count;
							kind2Facings[kind2Count] = (byte) data.readUnsignedByte();
							kind2Count++;
							break;
						case '\f':
							objectInfo[n][1] = kind12Count;
							kind12LeftCol[kind12Count] = data.readShort();
							kind12RightCol[kind12Count] = data.readShort();
							kind12Health[kind12Count] = (byte) data.readUnsignedByte();
							kind12Facing[kind12Count] = (byte) data.readUnsignedByte();
							kind12State[kind12Count] = (byte) data.readUnsignedByte();
							kind12Count++;
							break;
						case '\u000e':
							objectInfo[n][1] = kind14Count;
							kind14LeftCol[kind14Count] = data.readShort();
							kind14RightCol[kind14Count] = data.readShort();
							kind14Health[kind14Count] = (byte) data.readUnsignedByte();
							kind14Facing[kind14Count] = (byte) data.readUnsignedByte();
							kind14State[kind14Count] = (byte) data.readUnsignedByte();
							kind14Count++;
							break;
						case '\u000f':
							objectInfo[n][1] = kind15Count;
							kind15LeftCol[kind15Count] = data.readShort();
							kind15RightCol[kind15Count] = data.readShort();
							kind15Health[kind15Count] = (byte) data.readUnsignedByte();
							kind15Facing[kind15Count] = (byte) data.readUnsignedByte();
							kind15State[kind15Count] = (byte) data.readUnsignedByte();
							kind15Count++;
							break;
						case '\u0010':
							objectInfo[n][1] = kind16Count;
							kind16Health[kind16Count] = data.readShort();
							kind16Count++;
							break;
						case '\u0013':
							objectInfo[n][1] = kind19Count;
							kind19LeftCol[kind19Count] = data.readShort();
							kind19RightCol[kind19Count] = data.readShort();
							kind19Health[kind19Count] = (byte) data.readUnsignedByte();
							kind19Facing[kind19Count] = (byte) data.readUnsignedByte();
							kind19State[kind19Count] = (byte) data.readUnsignedByte();
							kind19Count++;
							break;
						default:
							break;
						}
					}
					break;
				}
				default:
					break;
				}
			}
			input.close();
		} catch (Exception ignored) {
		}
	}

    private static int stringPixelWidth(String s)
    {
        int pos = 0;

        for (int i = 0; i < s.length(); i++)
        {
            int index;
            // Matches the advance drawDigits uses: each digit adds its width minus one, other
            // characters add nothing. "10" gives (5-1)+(8-1)=11.
            if ((index = "0123456789".indexOf(s.charAt(i))) >= 0)
            {
                pos += digitWidths[index] - 1;
            }
        }

        return pos;
    }

    private static void drawDigits(String digits, int x, int y, Graphics g)
    {
        for (int i = 0; i < digits.length(); i++)
        {
            int index;
            if ((index = "0123456789".indexOf(digits.charAt(i))) >= 0)
            {
                // the digit strip image is clipped to show only the wanted digit
                g.setClip(x, y, digitWidths[index], 9);
                // Sum of the widths of the digits before this one in the strip, which holds 0 to 9
                // left to right. For 3 the offset is 8+5+8=21.
                int dw2 = 0;

                for (int j = 0; j < index; j++)
                {
                    dw2 += digitWidths[j];
                }

                // 20 is TOP|LEFT. Shifting the strip left by the offset lines the wanted digit up
                // with the clip.
                g.drawImage(digitsImage, x - dw2, y, 20);
                // Neighbouring digits overlap by one column. The clip stays set after this
                // returns.
                x += digitWidths[index] - 1;
            }
        }
    }

    public GameCanvas()
    {
        loadSettings();
        currentMenu = mainMenuItems;
        // Selection starts at maxUnlockedLevel, the highest index level selection allows.
        currentLevel = maxUnlockedLevel;
        updateArea();

        switch (currentArea)
        {
            case 0:
                // The first eight sets are shared. The rest belong to this area and are loaded
                // again in state 7.
                preloadSets = new int []
                {
                    9, 2, 1, 3, 7, 6, 4, 5, 0, 11, 15, 17, 19
                };

                break;

            case 1:
                preloadSets = new int []
                {
                    9, 2, 1, 3, 7, 6, 4, 5, 22, 13, 21, 20
                };

                break;

            case 2:
                preloadSets = new int []
                {
                    9, 2, 1, 3, 7, 6, 4, 5, 18, 13, 14, 16, 12, 10
                };

                break;
        }

        try
        {
            // A failed load is ignored and leaves the image null.
            digitsImage = Image.createImage("/n.png");
        }
        catch (final Exception ex)
        {
        }

        try
        {
            logoImage = Image.createImage("/l.png");
        }
        catch (final Exception ex2)
        {
        }

        scoreTextY = 116;
        // "10" measures 4 + 7 = 11.
        tenPointsWidth = (short) stringPixelWidth("" + 1 + "0");
        optionItems = new String[]
        {
            texts[11] + " " + (hintsEnabled ? texts[9] : texts[10]),
            texts[8] + " " + (vibrateEnabled ? texts[9] : texts[10]),
            texts[12]
        };

        // menuWidth is the widest entry of the three menus plus 10 pixels.
        menuWidth = maxStringWidth(mainMenuItems, titleFont);
        menuWidth = (menuWidth < maxStringWidth(pauseMenuItems, titleFont)) ? maxStringWidth(pauseMenuItems, titleFont) : menuWidth;
        menuWidth = (menuWidth < maxStringWidth(optionItems, titleFont)) ? maxStringWidth(optionItems, titleFont) : menuWidth;
        menuWidth += 10;
        // The number of label lines per screen sizes both hiscore arrays before loadScores runs.
        hiscoreCount = linesPerScreen(textFont);
        hiscoreNames = new String[hiscoreCount];
        hiscoreValues = new int[hiscoreCount];
        loadScores();
        setPhase(1);
    }

    private static int maxStringWidth(final String[] array, final Font font)
    {
        int maxLength = 0;

        for (int i = 0; i < array.length; ++i)
        {
            if (maxLength < font.stringWidth(array[i]))
            {
                maxLength = font.stringWidth(array[i]);
            }
        }

        return maxLength;
    }

    private static int unsignedByte(byte b)
    {
        // Same result as b & 0xFF: -1 gives 127 + 128 = 255.
        return (b & 0x7F) + (b < 0 ? 128 : 0);
    }

    public final void hideNotify()
    {
    }

    public final void showNotify()
    {
        refresh();

        if (gameState == 1)
        {
            // run reschedules itself, so only the splash state is restarted when the canvas
            // becomes visible again.
            Display.getDisplay(X.instance).callSerially(this);
        }
    }

    private void setPhase(final int phase)
    {
        gameState = phase;
        // Every phase change resets frameCounter, which run uses as its per-state counter.
        frameCounter = 0;

        switch (phase)
        {
            case 3:
            {
                break;
            }

            case 10:
            {
                transitionStep = 0;
                levelStartTime = 0L;
                currentMenu = mainMenuItems;

                break;
            }

            case 19:
            {
                nameChars = new String[6];

                for (int i = 0; i < 6; ++i)
                {
                    // Takes the first six characters of playerName, one per entry, padding with spaces
                    // when playerName is shorter.
                    nameChars[i] = (i < playerName.length()) ? playerName.substring(i, i + 1) : " ";
                }

                textLines = wrapText(texts[33], titleFont, 104);

                break;
            }

            case 12:
            {
                transitionStep = 0;
                // levelStartTime holds the start in milliseconds during play and becomes elapsed whole
                // seconds here. A start at 10000 ms ending at 75000 ms gives 65.
                levelStartTime = (System.currentTimeMillis() - levelStartTime) / 1000L;

                break;
            }
        }
    }

    private void updateArea()
    {
        // Indexes 0-4 map to area 0, 5-6 to area 1 and 7 up to area 2; negatives fall into area 0.
        if (currentLevel <= 4)
        {
            currentArea = 0;
        }
        else if (currentLevel > 4 && currentLevel <= 6)
        {
            currentArea = 1;
        }
        else if (currentLevel > 6)
        {
            currentArea = 2;
        }
    }

    // Advances the current screen by one step; falling out of the switch schedules the next step.
    public final void run()
    {
        Thread.yield();
        frameTime = System.currentTimeMillis();

        switch (gameState)
        {
            case 8:
            case 10:
            {
                updateFrame(leftKeyDown, rightKeyDown, upKeyDown, downKeyDown);
                refresh();

                break;
            }

            case 1:
            {
                if (frameCounter == 0)
                {
                    // Holds the whole-second clock time the splash began, not a frame count.
                    frameCounter = (int) (System.currentTimeMillis() / 1000L);
                }

                // Waits until more than two seconds have passed.
                if (System.currentTimeMillis() / 1000L > frameCounter + 2)
                {
                    try
                    {
                        // Dropping the first image before creating the next lets it be collected
                        // first.
                        logoImage = null;
                        logoImage = Image.createImage("/s.png");
                    }
                    catch (final Exception ex)
                    {
                    }

                    loadPalette();
                    setPhase(2);
                    refresh();
                }

                break;
            }

            case 2:
            {
                // Loads one resource set per frame and repaints in between; frameCounter is the position
                // in preloadSets.
                if (frameCounter < preloadSets.length)
                {
                    loadSprites(preloadSets[frameCounter], paletteData);
                    ++frameCounter;
                    refresh();
                    break;
                }

                paletteData = null;
                logoImage = null;
                initSprites();
                updateArea();
                loadLevel(currentArea);

                System.gc();

                setPhase(3);
                refresh();
                // Returning skips callSerially, so the loop stops here until something schedules
                // it again.
                return;
            }

            case 3:
            {
                // frameCounter > 0 animates a step forward and frameCounter < 0 a step back. Each takes five
                // frames, moves menuIndex by one with wraparound, then stops the loop. At 0
                // the menu is idle and nothing is rescheduled.
                if (frameCounter > 0)
                {
                    ++frameCounter;

                    if (frameCounter == 5)
                    {
                        frameCounter = 0;
                        ++menuIndex;

                        if (menuIndex == currentMenu.length)
                        {
                            menuIndex = 0;
                        }

                        refresh();
                        return;
                    }

                    refresh();
                    break;
                }

                else
                {
                    if (frameCounter < 0)
                    {
                        --frameCounter;

                        if (frameCounter == -5)
                        {
                            frameCounter = 0;
                            --menuIndex;

                            if (menuIndex < 0)
                            {
                                menuIndex = currentMenu.length - 1;
                            }

                            refresh();
                            return;
                        }

                        refresh();
                        break;
                    }

                    return;
                }
            }

            case 5:
            case 6:
            {
                // From 0 the state switches at once. A nonzero start counts up to 5, jumps to -5
                // and counts back to 0, taking about ten frames. State 5 leads to 4, state 6 to 3.
                if (frameCounter == 0)
                {
                    setPhase((gameState == 5) ? 4 : 3);
                    refresh();
                    return;
                }

                ++frameCounter;

                if (frameCounter == 5)
                {
                    frameCounter = -5;
                }

                refresh();
                break;
            }

            case 4:
            {
                // Same five-frame stepping as state 3, over optionItems.
                if (frameCounter > 0)
                {
                    ++frameCounter;

                    if (frameCounter == 5)
                    {
                        frameCounter = 0;
                        ++optionIndex;

                        if (optionIndex == optionItems.length)
                        {
                            optionIndex = 0;
                        }

                        refresh();
                        return;
                    }

                    refresh();
                    break;
                }

                else
                {
                    if (frameCounter < 0)
                    {
                        --frameCounter;

                        if (frameCounter == -5)
                        {
                            frameCounter = 0;
                            --optionIndex;

                            if (optionIndex < 0)
                            {
                                optionIndex = optionItems.length - 1;
                            }

                            refresh();
                            return;
                        }

                        refresh();
                        break;
                    }

                    return;
                }
            }

            case 7:
            {
                updateArea();
                loadPalette();

                switch (currentArea)
                {
                    case 0:
                    {
                        // A missing first set means this area's images are not loaded, so
                        // everything is released and the area's sets are reloaded. The lists match
                        // the tail of preloadSets for the same area.
                        if (images[0] == null)
                        {
                            freeLevelData(true);
                            clearImages();
                            loadSprites(0, paletteData);
                            loadSprites(15, paletteData);
                            loadSprites(19, paletteData);
                            loadSprites(17, paletteData);
                            loadSprites(11, paletteData);
                        }

                        break;
                    }

                    case 1:
                    {
                        if (images[22] == null)
                        {
                            freeLevelData(true);
                            clearImages();
                            loadSprites(22, paletteData);
                            loadSprites(21, paletteData);
                            loadSprites(20, paletteData);
                            loadSprites(13, paletteData);
                        }

                        floater = null;
                        floater = new Actor(20, 24, 23);

                        crawlers = new Actor[10];
                        crawlerDirs = new byte[10];

                        break;
                    }

                    case 2:
                    {
                        if (images[18] == null)
                        {
                            freeLevelData(true);
                            clearImages();
                            loadSprites(18, paletteData);
                            loadSprites(13, paletteData);
                            loadSprites(16, paletteData);
                            loadSprites(14, paletteData);
                            loadSprites(12, paletteData);
                            loadSprites(10, paletteData);
                        }

                        break;
                    }
                }

                paletteData = null;
                // Levels load as currentLevel + 3, after the numbers 0 to 2 used for the area
                // data; level 0 loads 3.
                loadLevel(currentLevel + 3);
                System.gc();
                resetLevelState();

                // Levels 0, 5 and 7 are the first of each area in updateArea. When hintsEnabled is
                // set they open with a message screen and levelStartTime is not set here.
                if (currentLevel == 0 && hintsEnabled)
                {
                    textLines = wrapText(texts[34], titleFont, 104);
                    setPhase(20);
                    refresh();
                    return;
                }

                if (currentLevel == 5 && hintsEnabled)
                {
                    textLines = wrapText(texts[35], titleFont, 104);
                    setPhase(20);
                    refresh();
                    return;
                }

                if (currentLevel == 7 && hintsEnabled)
                {
                    textLines = wrapText(texts[36], titleFont, 104);
                    setPhase(20);
                    refresh();
                    return;
                }

                levelStartTime = System.currentTimeMillis();
                setPhase(8);
                break;
            }

            case 9:
            {
                refresh();

                return;
            }

            case 15:
            {
                if (frameCounter == 0)
                {
                    setPhase(16);
                    refresh();

                    return;
                }

                ++frameCounter;

                if (frameCounter == 5)
                {
                    frameCounter = -5;
                }

                refresh();
                break;
            }

            case 16:
            {
                // Level selection steps the same way, wrapping over 0 to maxUnlockedLevel inclusive.
                if (frameCounter > 0)
                {
                    ++frameCounter;

                    if (frameCounter == 5)
                    {
                        frameCounter = 0;
                        ++currentLevel;

                        if (currentLevel > maxUnlockedLevel)
                        {
                            currentLevel = 0;
                        }

                        refresh();
                        return;
                    }

                    refresh();
                    break;
                }

                else
                {
                    if (frameCounter < 0)
                    {
                        --frameCounter;

                        if (frameCounter == -5)
                        {
                            frameCounter = 0;
                            --currentLevel;

                            if (currentLevel < 0)
                            {
                                currentLevel = maxUnlockedLevel;
                            }

                            refresh();
                            return;
                        }

                        refresh();
                        break;
                    }

                    return;
                }
            }

            case 12:
            {
                // transitionStep counts frames from 0 as set by setPhase(12); at 16 the level data is
                // dropped.
                ++transitionStep;

                if (transitionStep == 16)
                {
                    releaseLevel();
                    freeLevelData(false);

                    // After level 10 the end message is shown instead of state 14.
                    if (currentLevel == 10)
                    {
                        textLines = wrapText(texts[37], titleFont, 104);
                        currentMenu = mainMenuItems;
                        setPhase(21);
                        refresh();
                        return;
                    }

                    setPhase(14);
                    refresh();
                    return;
                }
                else
                {
                    refresh();
                }

                break;
            }

            case 11:
            {
                freeLevelData(false);
                refresh();

                return;
            }

            default:
            {
                return;
            }
        }

        // Only cases that break reach here and keep the loop running.
        Display.getDisplay(X.instance).callSerially(this);
    }

    // Splits the text into lines no wider than the given width; a lone "\n" word forces a line break.
    private Vector wrapText(final String s, final Font font, final int n)
    {
        final Vector vector = new Vector();
        // The trailing space lets indexOf find the last word. beginIndex marks the current word
        // and beginIndex2 the start of the current line.
        final String string = s.concat(" ");
        int beginIndex = 0;
        int beginIndex2 = 0;

        int endIndex;
        while ((endIndex = string.indexOf(" ", beginIndex)) != -1)
        {
            if (font.stringWidth(string.substring(beginIndex2, endIndex)) > n || string.substring(beginIndex, endIndex).equals("\n"))
            {
                if (!string.substring(beginIndex2, beginIndex).trim().equals(""))
                {
                    vector.addElement(string.substring(beginIndex2, beginIndex).trim());
                }

                if (string.substring(beginIndex, endIndex).equals("\n"))
                {
                    // A "\n" with nothing before it on the line adds an empty line, so two in a
                    // row make a blank line.
                    if (string.substring(beginIndex2, endIndex).equals("\n"))
                    {
                        vector.addElement("");
                    }

                    beginIndex2 = endIndex + 1;
                }
                else
                {
                    beginIndex2 = beginIndex;
                }
            }

            beginIndex = endIndex + 1;
        }

        if (!string.substring(beginIndex2, beginIndex).trim().equals(""))
        {
            vector.addElement(string.substring(beginIndex2, beginIndex).trim());
        }

        textPage = 0;
        // Index of the last page, ceil(lines / linesPerScreen) - 1. With 3 lines per screen, 7
        // lines give 2 and 6 lines give 1; an empty result gives -1.
        lastPage = vector.size() / linesPerScreen(font) - (((vector.size() % linesPerScreen(font) == 0) ? 1 : 0));

        return vector;
    }

    private void refresh()
    {
        repaint();
        serviceRepaints();
    }

    public final void paint(final Graphics g)
    {
        this.graphics = g;
        paintScreen();
    }

    private void paintScreen()
    {
        // Safety check
        if (graphics == null) return;

        // Each paint starts from the full 128x128 clip, because drawCarousel narrows it while it
        // draws over a game in progress.
        graphics.setClip(0, 0, 128, 128);

        switch (gameState)
        {
            case 1:
            {
                // Background
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 128);

                graphics.setColor(0xff, 0xff, 0xff);

                if (logoImage != null)
                {
                    graphics.drawImage(logoImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                    // With a logo, the text fallback below is skipped.
                    break;
                }

                graphics.setFont(menuFont);
                graphics.drawString("(C) 2006",
                        64,
                        64,
                        Graphics.BASELINE | Graphics.HCENTER);
                graphics.drawString("Example Games",
                        64,
                        64 + graphics.getFont().getHeight(),
                        Graphics.BASELINE | Graphics.HCENTER);
                break;
            }
            case 2:
            {
                // Background
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 128);

                // An empty preloadSets makes the bar width divide by zero. For example,
                // frameCounter 5 of total 10 gives (5<<16)/(10<<8) = 128, which is 0.5 in 8.8.
                // Times 27648 (108<<8), then shifted down 16, that gives 54 pixels. frameCounter
                // must stay below 32768 or the shift by 16 overflows.
                final int total = preloadSets.length;

                // Progress bar width in 8.8 fixed point, scaled to 108 pixels
                final int newW = (frameCounter << 8 << 8) / (total << 8) * 27648 >> 8 >> 8;

                if (logoImage != null)
                {
                    graphics.drawImage(logoImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                    // The bar track drawn next takes this color. Over the logo it is black on
                    // black, so only the filled part shows.
                    graphics.setColor(0, 0, 0);
                }
                else
                {
                    graphics.setFont(titleFont);
                    // Name
                    graphics.setColor(0xec, 0xee, 0xec);
                    graphics.drawString("Roboros 2",
                            64,
                            10 + titleFont.getHeight(),
                            Graphics.BASELINE | Graphics.HCENTER);
                    graphics.drawString(texts[13],
                            64,
                            115,
                            Graphics.BASELINE | Graphics.HCENTER);
                    graphics.setColor(100, 100, 100);
                }

                // Play bar.
                graphics.fillRect(10, 123, 108, 2);
                graphics.setColor(0xec, 0xee, 0xec);
                graphics.fillRect(10, 123, newW, 2);
                break;
            }
            case 3:
            {
                drawCarousel(
                        currentMenu, menuIndex,
                        62, 65,
                        frameCounter, 0);
                break;
            }
            case 4:
            {
                drawCarousel(
                        optionItems, optionIndex,
                        62, 65,
                        frameCounter, 0);
                break;
            }
            case 5:
            {
                // The sign of frameCounter picks which list is drawn during the slide, and zero
                // draws optionItems.
                if (frameCounter > 0)
                {
                    drawCarousel(
                            currentMenu, menuIndex,
                            62, 65,
                            0, frameCounter);
                }
                else
                {
                    drawCarousel(
                            optionItems, optionIndex,
                            62, 65,
                            0, frameCounter);
                }
                break;
            }
            case 6:
            {
                if (frameCounter > 0)
                {
                    drawCarousel(
                            optionItems, optionIndex,
                            62, 65,
                            0, frameCounter);
                }
                else
                {
                    drawCarousel(
                            currentMenu, menuIndex,
                            62, 65,
                            0, frameCounter);
                }
                break;
            }
            case 7:
            {
                graphics.setFont(menuFont);

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 128);
                graphics.setColor(0xff, 0xff, 0xff);
                // The number is shown one-based.
                graphics.drawString(texts[14] + " " + (currentLevel + 1),
                        64,
                        64 - titleFont.getHeight() / 2,
                        Graphics.BASELINE | Graphics.HCENTER);
                graphics.drawString(texts[13],
                        64,
                        128 - titleFont.getHeight() - 2,
                        Graphics.BASELINE | Graphics.HCENTER);
                break;
            }
            case 8:
            {
                renderScene();
                break;
            }
            case 9:
            {
                drawMessageBox();
                break;
            }
            case 10:
            {
                renderScene();
                drawFadeBars();
                break;
            }
            case 11:
            {
                // Background
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 128);

                graphics.setColor(0xff, 0xff, 0xff);
                graphics.drawString(texts[39],
                        64,
                        64,
                        Graphics.BASELINE | Graphics.HCENTER);
                break;
            }
            case 12:
            {
                renderScene();
                drawFadeBars();
                break;
            }
            case 13:
            {
                if (logoImage != null)
                {
                    graphics.drawImage(logoImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            }
            case 14:
            {
                drawStats();
                break;
            }
            case 15:
            {
                if (frameCounter > 0)
                {
                    drawCarousel(
                            currentMenu, menuIndex,
                            62, 65,
                            0, frameCounter);
                }
                else
                {
                    drawCarousel(
                            levelItems, currentLevel,
                            62, 65,
                            0, frameCounter);
                }
                break;
            }
            case 16:
            {
                drawCarousel(
                        levelItems, currentLevel,
                        62, 65,
                        frameCounter, 0);
                break;
            }
            case 17:
            // These three states share the paged text view and differ only in what lines and
            // textPage hold.
            case 20:
            case 21:
            {
                drawPage(textPage, titleFont);
                break;
            }
            case 18:
            {
                drawScores();
                break;
            }
            case 19:
            {
                drawNameEntry();
                break;
            }
            default:
                break;
        }
    }

    /**
     * index is a page number, so the first line shown is index * linesPerPage. Lines past the end
     * of the vector are skipped, so a short last page is fine.
     */
    private void drawPage(int index, Font font)
    {
        drawWindow(0, 0, 128, 128);

        final int linesPerPage = linesPerScreen(font);

        // This centers the block of lines on y = 64.
        final int dy = 64 - linesPerPage * font.getHeight() / 2;
        // Spacing uses font's height while text is drawn in menuFont. All three fonts here are
        // built with the same parameters.
        graphics.setFont(menuFont);
        graphics.setColor(0xec, 0xee, 0xec);
        for (int i = 0; i < linesPerPage; i++)
        {
            if (index * linesPerPage + i < textLines.size())
            {
                graphics.drawString(
                        (String) textLines.elementAt(index * linesPerPage + i),
                        64, dy + i * font.getHeight(),
                        Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Scroll arrows
        if (hasPreviousPage())
        {
            // Each arrow is a three-row triangle of widths 1, 3 and 5. This one points up, the
            // lower one points down.
            graphics.drawLine(getWidth() / 2, 9, getWidth() / 2, 9);
            graphics.drawLine(getWidth() / 2 - 1, 10, getWidth() / 2 + 1, 10);
            graphics.drawLine(getWidth() / 2 - 2, 11, getWidth() / 2 + 2, 11);
        }

        if (hasNextPage())
        {
            graphics.drawLine(getWidth() / 2, 119, getWidth() / 2, 119);
            graphics.drawLine(getWidth() / 2 - 1, 118, getWidth() / 2 + 1, 118);
            graphics.drawLine(getWidth() / 2 - 2, 117, getWidth() / 2 + 2, 117);
        }
    }

    private static int linesPerScreen(Font font)
    {
        // 104 is the usable height between the 12-pixel top and bottom margins. A 13-pixel font
        // gives 8 lines, and a font taller than 104 gives 0.
        return 104 / font.getHeight();
    }

    /**
     * scrollStep moves the list vertically and slideStep moves it horizontally. Both run 0 to ±5,
     * and zero means still. Beyond 5 the shaded colors leave 0..255 and setColor throws
     * IllegalArgumentException. items must not be empty.
     */
    private void drawCarousel(
            String[] items, int index,
            int centerX, int centerY,
            int scrollStep, int slideStep)
    {
        // The box is three text lines tall plus 20 pixels of padding.
        int offsetH = titleFont.getHeight() * 3 + 20;

        // A levelStartTime of 0 means no game is running, so the list sits on black. Otherwise it is
        // framed over the game and clipped 3 pixels inside the frame.
        if (levelStartTime == 0L)
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 128, 128);
        }
        else
        {
            renderScene();
            drawMenuBox(64 - menuWidth / 2, 64 - offsetH / 2, menuWidth, offsetH);
            graphics.setClip(
                    64 - (menuWidth - 6) / 2,
                    64 - (offsetH - 6) / 2,
                    menuWidth - 6,
                    offsetH - 6);
        }

        // Neighbors wrap around the ends. With one item, both neighbors are that same item.
        int indexAnterior = index - 1;
        if (indexAnterior < 0)
        { indexAnterior = items.length - 1; }

        int indexSiguiente = index + 1;
        if (indexSiguiente == items.length)
        { indexSiguiente = 0; }

        graphics.setFont(titleFont);
        if (scrollStep == 0)
        {
            if (slideStep != 0)
            {
                int cx = titleFont.stringWidth(items[indexAnterior]);
                if (cx < titleFont.stringWidth(items[index]))
                {
                    cx = titleFont.stringWidth(items[index]);
                }
                if (cx < titleFont.stringWidth(items[indexSiguiente]))
                {
                    cx = titleFont.stringWidth(items[indexSiguiente]);
                }

                // Per-step offset = (distance to the farther screen edge + half the widest label)
                // / 5, so by step 5 every label is off screen. With centerX 62 and a widest label
                // of 40, xx = (66 + 20) / 5 = 17, and sx reaches 85.
                final int xx = ((centerX + cx / 2 > 128 - centerX + cx / 2 ? centerX : 128 - centerX) + cx / 2) / 5;
                final int sx = xx * Math.abs(slideStep);
                // On a positive slide the current item moves left and its neighbors move right. A
                // negative slide mirrors this.
                if (slideStep > 0)
                {
                    // Move right
                    graphics.setColor(0x7f, 0x7f, 0x7f);
                    graphics.drawString(items[indexAnterior],
                            centerX + sx,
                            centerY - titleFont.getHeight(),
                            Graphics.BASELINE | Graphics.HCENTER);

                    graphics.setColor(0xff, 0xff, 0xff);
                    graphics.drawString(items[index],
                            centerX - sx,
                            centerY,
                            Graphics.BASELINE | Graphics.HCENTER);

                    graphics.setColor(0x7f, 0x7f, 0x7f);
                    graphics.drawString(items[indexSiguiente],
                            centerX + sx,
                            centerY + titleFont.getHeight(),
                            Graphics.BASELINE | Graphics.HCENTER);
                }

                if (slideStep < 0)
                {
                    // Move left
                    graphics.setColor(0x7f, 0x7f, 0x7f);
                    graphics.drawString(items[indexAnterior],
                            centerX - sx,
                            centerY - titleFont.getHeight(),
                            Graphics.BASELINE | Graphics.HCENTER);

                    graphics.setColor(0xff, 0xff, 0xff);
                    graphics.drawString(items[index],
                            centerX + sx,
                            centerY, Graphics.BASELINE | Graphics.HCENTER);

                    graphics.setColor(0x7f, 0x7f, 0x7f);
                    graphics.drawString(items[indexSiguiente],
                            centerX - sx,
                            centerY + titleFont.getHeight(),
                            Graphics.BASELINE | Graphics.HCENTER);
                }
            }
            else
            {
                // Center
                graphics.setColor(0x7f, 0x7f, 0x7f);
                graphics.drawString(items[indexAnterior],
                        centerX, centerY - titleFont.getHeight(),
                        Graphics.BASELINE | Graphics.HCENTER);
                graphics.setColor(0xff, 0xff, 0xff);
                graphics.drawString(items[index],
                        centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
                graphics.setColor(0x7f, 0x7f, 0x7f);
                graphics.drawString(items[indexSiguiente],
                        centerX, centerY + titleFont.getHeight(),
                        Graphics.BASELINE | Graphics.HCENTER);
            }
        }

        // Up
        if (scrollStep > 0)
        {
            // The item after next fades in from below as the list rolls up.
            int afterNext = indexSiguiente + 1;
            if (afterNext == items.length)
            {
                afterNext = 0;
            }

            // At step 5, alpha is 125: the current item dims to 130 and the next brightens to 252.
            // sy uses integer division first, so a 13-pixel font moves 2 per step and 10 in total,
            // not 13.
            int alpha = 25 * scrollStep;
            int sy = titleFont.getHeight() / 5 * scrollStep;

            graphics.setColor(127 - alpha, 127 - alpha, 127 - alpha);
            graphics.drawString(items[indexAnterior],
                    centerX, centerY - titleFont.getHeight() - sy,
                    Graphics.BASELINE | Graphics.HCENTER);
            graphics.setColor(255 - alpha, 255 - alpha, 255 - alpha);
            graphics.drawString(items[index],
                    centerX, centerY - sy, Graphics.BASELINE | Graphics.HCENTER);

            graphics.setColor(0x7f + alpha, 0x7f + alpha, 0x7f + alpha);
            graphics.drawString(items[indexSiguiente],
                    centerX, centerY + titleFont.getHeight() - sy,
                    Graphics.BASELINE | Graphics.HCENTER);

            graphics.setColor(alpha, alpha, alpha);
            graphics.drawString(items[afterNext],
                    centerX, centerY + titleFont.getHeight() * 2 - sy,
                    Graphics.BASELINE | Graphics.HCENTER);
        }

        // Down
        if (scrollStep < 0)
        {
            // The item before previous fades in from above as the list rolls down.
            int beforePrevious = indexAnterior - 1;
            if (beforePrevious < 0)
            {
                beforePrevious = items.length - 1;
            }

            int alpha = 25 * Math.abs(scrollStep);
            int sy = titleFont.getHeight() / 5 * Math.abs(scrollStep);

            graphics.setColor(alpha, alpha, alpha);
            graphics.drawString(items[beforePrevious],
                    centerX, centerY - titleFont.getHeight() * 2 + sy,
                    Graphics.BASELINE | Graphics.HCENTER);
            graphics.setColor(0x7f + alpha, 0x7f + alpha, 0x7f + alpha);
            graphics.drawString(items[indexAnterior],
                    centerX, centerY - titleFont.getHeight() + sy,
                    Graphics.BASELINE | Graphics.HCENTER);

            graphics.setColor(255 - alpha, 255 - alpha, 255 - alpha);
            graphics.drawString(items[index],
                    centerX, centerY + sy, Graphics.BASELINE | Graphics.HCENTER);

            graphics.setColor(127 - alpha, 127 - alpha, 127 - alpha);
            graphics.drawString(items[indexSiguiente],
                    centerX, centerY + titleFont.getHeight() + sy,
                    Graphics.BASELINE | Graphics.HCENTER);
        }

        // With no game, the scroll position is reset to 4,20 and the map is drawn over the list.
        // The clip was not narrowed on this path, so returning early leaves it full.
        if (levelStartTime == 0L)
        {
            // Reset coordinates
            viewX = 4;
            viewY = 20;

            drawMap(graphics);
            return;
        }
        // Restores the full clip narrowed above.
        graphics.setClip(0, 0, 128, 128);
    }

    private void drawStats()
    {
        drawWindow(0, 0, 128, 128);

        graphics.setFont(textFont);

        final int dy = textFont.getHeight() / 2;

        graphics.setColor(0, 0, 0);

        final int lineCount = linesPerScreen(textFont);
        // Each stat takes two lines, a label and a value, and at most four stats are shown. Fewer
        // than 2 lines per screen makes layouts 0 and the spacing division throw.
        int layouts = lineCount / 2;
        if (layouts > 4) { layouts = 4; }

        final int spacing = 104 / layouts;

        if (layouts > 0)
        {
            // levelStartTime is read here as elapsed seconds: 125 shows as "2:05".
            int minutes = (int) (levelStartTime / 60L);
            int seconds = (int) (levelStartTime % 60L);
            String lel = minutes + ":" +
                    (seconds < 10 ? "0" : "") + seconds;

            graphics.setColor(0xec, 0xee, 0xec);
            graphics.drawString(texts[24],
                    13, 12 + spacing / 4 - dy,
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawString(lel,
                    115, 12 + spacing / 2 + spacing / 4 - dy,
                    Graphics.TOP | Graphics.RIGHT);
        }

        if (layouts > 1)
        {
            graphics.setColor(0xff, 0xff, 0xff);
            graphics.drawString(texts[23],
                    13, 12 + spacing + spacing / 4 - dy,
                    Graphics.TOP | Graphics.LEFT);
            // Outside name entry this shows texts[27]. During name entry it shows texts[29] with a
            // new record and texts[28] without.
            graphics.drawString(hasSecretRoom ? secretRoomFound ? texts[29] : texts[28] : texts[27],
                    115, 12 + spacing + spacing / 2 + spacing / 4 - dy,
                    Graphics.TOP | Graphics.RIGHT);
        }

        // The ratio bonusesTaken/bonusTotal is taken in 8.8 and scaled by 25600 (100<<8). A bonusTotal of
        // 0 divides by zero. For example, 3/4 gives 192, times 25600, shifted down 16, which is
        // 75. The byte cast holds results up to 127 and wraps above that.
        if (layouts > 2)
        {
            // Fixed-point ratio scaled to a percentage
            byte percentage = (byte) ((bonusesTaken << 8 << 8) / (bonusTotal << 8) * 25600 >> 8 >> 8);

            graphics.setColor(0xec, 0xee, 0xec);
            graphics.drawString(texts[26],
                    13, 12 + 2 * spacing + spacing / 4 - dy,
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawString(percentage + "%",
                    115, 12 + 2 * spacing + spacing / 2 + spacing / 4 - dy,
                    Graphics.TOP | Graphics.RIGHT);
        }

        // Same percentage as above for enemiesDestroyed/enemyTotal. It is skipped at currentArea 1,
        // and otherwise a enemyTotal of 0 divides by zero.
        if (layouts > 3 &&
                currentArea != 1)
        {
            // Fixed-point ratio scaled to a percentage
            byte percentage = (byte) ((enemiesDestroyed << 8 << 8) / (enemyTotal << 8) * 25600 >> 8 >> 8);

            graphics.setColor(0xff, 0xff, 0xff);
            graphics.drawString(texts[25],
                    13, 12 + 3 * spacing + spacing / 4 - dy,
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawString(percentage + "%",
                    115, 12 + 3 * spacing + spacing / 2 + spacing / 4 - dy,
                    Graphics.TOP | Graphics.RIGHT);
        }
    }

    private void drawScores()
    {
        graphics.setFont(textFont);
        drawWindow(0, 0, 128, 128);

        // Entries
        graphics.setColor(0xec, 0xee, 0xec);
        // This centers the list on y = 64. hiscoreCount must not exceed the lengths of
        // hiscoreNames and hiscoreValues.
        final int dy = 64 - hiscoreCount * textFont.getHeight() / 2;
        for (int i = 0; i < hiscoreCount; i++)
        {
            graphics.drawString(hiscoreNames[i],
                    15, dy + i * textFont.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawString(String.valueOf(hiscoreValues[i]),
                    113, dy + i * textFont.getHeight(),
                    Graphics.TOP | Graphics.RIGHT);
        }
    }

    private void drawNameEntry()
    {
        drawWindow(0, 0, 128, 128);

        // Title
        graphics.setFont(textFont);
        graphics.setColor(0xec, 0xee, 0xec);
        graphics.drawString(texts[32],
                64, 10, Graphics.TOP | Graphics.HCENTER);

        // Name Entry
        final int spacing = textFont.getHeight() + 4;
        // The row of boxes is centered horizontally, one spacing per character.
        final int dx = 64 - nameChars.length * spacing / 2;
        final int dy = 15 + textFont.getHeight();

        for (int i = 0; i < nameChars.length; i++)
        {
            // Highlight the selected box
            if (nameCursor == i)
            {
                graphics.setColor(0xff, 0xff, 0xff);
            }
            else
            {
                graphics.setColor(0xec, 0xee, 0xec);
            }

            // Each box is one font height plus 2 pixels square.
            graphics.drawRect(dx + spacing * i + 1,
                    dy,
                    textFont.getHeight() + 2,
                    textFont.getHeight() + 2);

            graphics.drawString(nameChars[i],
                    dx + spacing * i + spacing / 2,
                    dy + 2,
                    Graphics.TOP | Graphics.HCENTER);
        }

        // Cursors
        graphics.drawLine(
                dx + spacing * nameCursor + spacing / 2,
                dy - 4,
                dx + spacing * nameCursor + spacing / 2,
                dy - 4);
        // The arrow above the selected box has its tip at the top and points up.
        graphics.drawLine(dx + spacing * nameCursor + spacing / 2 - 1,
                dy - 4 + 1,
                dx + spacing * nameCursor + spacing / 2 + 1,
                dy - 4 + 1);
        graphics.drawLine(dx + spacing * nameCursor + spacing / 2 - 2,
                dy - 4 + 2,
                dx + spacing * nameCursor + spacing / 2 + 2,
                dy - 4 + 2);

        // The arrow below the selected box has its tip at the bottom and points down.
        graphics.drawLine(
                dx + spacing * nameCursor + spacing / 2,
                dy + 4 + spacing - 1,
                dx + spacing * nameCursor + spacing / 2,
                dy + 4 + spacing - 1);
        graphics.drawLine(dx + spacing * nameCursor + spacing / 2 - 1,
                dy + 4 + spacing - 1 - 1,
                dx + spacing * nameCursor + spacing / 2 + 1,
                dy + 4 + spacing - 1 - 1);
        graphics.drawLine(dx + spacing * nameCursor + spacing / 2 - 2,
                dy + 4 + spacing - 1 - 2,
                dx + spacing * nameCursor + spacing / 2 + 2,
                dy + 4 + spacing - 1 - 2);

        // Warning message
        graphics.setColor(0xec, 0xee, 0xec);
        // The lines are drawn under the boxes, one font height apart.
        for (int i = 0; i < textLines.size(); i++)
        {
            graphics.drawString((String) textLines.elementAt(i),
                    64, dy + 5 + spacing + i * textFont.getHeight(),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * This only ever sets the held flags, and keys that match nothing leave them unchanged. Keys 1
     * and 3 set two flags each, giving up-left and up-right.
     */
    public final void keyPressed(int keyCode)
    {
        // 9999 matches no game action, so the soft keys skip getGameAction and can only match by
        // keyCode.
        int action = 9999;
        // Soft keys (-6, -7) are not mapped to game actions
        if (keyCode != -6 && keyCode != -7)
        { action = getGameAction(keyCode); }

        // Left
        leftKeyDown = keyCode == KEY_NUM4 ||
                action == LEFT ||
                keyCode == KEY_NUM1 ? true : leftKeyDown;

        // Right
        rightKeyDown = keyCode == KEY_NUM6 ||
                action == RIGHT ||
                keyCode == KEY_NUM3 ? true : rightKeyDown;

        // Up
        upKeyDown = keyCode == KEY_NUM2 ||
                action == UP ||
                keyCode == KEY_NUM1 ||
                keyCode == KEY_NUM3 ? true : upKeyDown;

        // Down
        downKeyDown = keyCode == KEY_NUM8 ||
                action == DOWN ? true : downKeyDown;
    }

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
        leftKeyDown = left == 0 ? leftKeyDown : false;
        rightKeyDown = right == 0 ? rightKeyDown : false;
        upKeyDown = up == 0 ? upKeyDown : false;
        downKeyDown = down == 0 ? downKeyDown : false;

        int leftSoft = key == -6 ? 1 : 0;
        int rightSoft = key == -7 ? 1 : 0;

        // This counts every key release, whatever the screen state.
        keyReleaseCount++;

        switch (gameState) {
            case 3: // Main menu
            {
                // While frameCounter is nonzero, a menu move is still pending and all keys are
                // ignored. Down sets 1 and up sets -1, then callSerially queues run() on the event
                // thread to perform the move.
                if (frameCounter != 0) return;

                // Navigation uses the diamond; soft keys/center activate.
                if (down != 0) {
                    frameCounter = 1;
                    Display.getDisplay(X.instance).callSerially(this);
                    return;
                }
                if (up != 0) {
                    frameCounter = -1;
                    Display.getDisplay(X.instance).callSerially(this);
                    return;
                }
                if (leftSoft == 0 && rightSoft == 0 && fire == 0) return;

                String cur = currentMenu[menuIndex];
                if (cur.equals(texts[3])) {
                    // A level list is offered only after a level is unlocked. maxUnlockedLevel 2 gives
                    // three entries, numbered 1 to 3.
                    if (maxUnlockedLevel > 0) {
                        levelItems = new String[maxUnlockedLevel + 1];
                        for (int i = 0; i <= maxUnlockedLevel; i++) {
                            levelItems[i] = texts[14] + " " + (i + 1);
                        }
                        setPhase(15);
                        frameCounter++;
                        refresh();
                        Display.getDisplay(X.instance).callSerially(this);
                    } else {
                        resetGame();
                        setPhase(7);
                        currentMenu = pauseMenuItems;
                        refresh();
                        Display.getDisplay(X.instance).callSerially(this);
                    }
                } else if (cur.equals(texts[4])) {
                    setPhase(5);
                    optionIndex = 0;
                    frameCounter++;
                    refresh();
                    Display.getDisplay(X.instance).callSerially(this);
                } else if (cur.equals(texts[5])) {
                    textLines = wrapText(texts[21], titleFont, 104);
                    setPhase(17);
                    refresh();
                } else if (cur.equals(texts[6])) {
                    X.exitApp();
                } else if (cur.equals(texts[22])) {
                    setPhase(18);
                    refresh();
                } else if (cur.equals(texts[30])) { // Resume
                    // The same subtraction converts both ways. On pause it stores elapsed time,
                    // and on resume it turns elapsed time back into a start time. For example,
                    // 5000 ms elapsed, resumed at 20000, gives a start of 15000, so now minus
                    // levelStartTime continues from 5000.
                    levelStartTime = System.currentTimeMillis() - levelStartTime;
                    setPhase(8);
                    refresh();
                    Display.getDisplay(X.instance).callSerially(this);
                } else if (cur.equals(texts[31])) { // Restart
                    levelStartTime = 0;
                    freeLevelData(false);
                    updateArea();
                    loadLevel(currentArea);
                    System.gc();
                    currentMenu = mainMenuItems;
                    menuIndex = 0;
                    setPhase(3);
                    refresh();
                    Display.getDisplay(X.instance).callSerially(this);
                }
                break;
            }

            case 4: // Options submenu
            {
                if (frameCounter != 0) return;

                if (down != 0) {
                    frameCounter = 1;
                    Display.getDisplay(X.instance).callSerially(this);
                    return;
                }
                if (up != 0) {
                    frameCounter = -1;
                    Display.getDisplay(X.instance).callSerially(this);
                    return;
                }
                if (leftSoft == 0 && rightSoft == 0 && fire == 0) return;

                // Each label is rebuilt with the same prefix, so startsWith still matches on the
                // next toggle.
                if (optionItems[optionIndex].startsWith(texts[11])) {
                    hintsEnabled = !hintsEnabled;
                    optionItems[optionIndex] = texts[11] + " " + (hintsEnabled ? texts[9] : texts[10]);
                    refresh();
                }
                if (optionItems[optionIndex].startsWith(texts[8])) {
                    vibrateEnabled = !vibrateEnabled;
                    optionItems[optionIndex] = texts[8] + " " + (vibrateEnabled ? texts[9] : texts[10]);
                    refresh();
                } else if (optionItems[optionIndex].equals(texts[12])) {
                    setPhase(6);
                    frameCounter++;
                    Display.getDisplay(X.instance).callSerially(this);
                }
                break;
            }

            case 8: // In game
            {
                if (leftSoft != 0 || rightSoft != 0) {
                    levelStartTime = System.currentTimeMillis() - levelStartTime;
                    currentMenu = pauseMenuItems;
                    setPhase(3);
                    refresh();
                    return;
                }

                if (fire != 0) {
                    fireLatched = true;
                } else if (key == Canvas.KEY_NUM0) {
                    if (!checkMessageCell(true)) {
                        jetpackOn = !jetpackOn;
                    }
                } else if (key != Canvas.KEY_POUND) {
                    if (down != 0) {
                        return;
                    }
                } else if (remoteMineSprite != null) {
                    detonateRemoteMine();
                } else if (activeMineType == 3) {
                    throwMine();
                } else if (activeMineType == 2) {
                    throwRemoteMine();
                }
                break;
            }

            case 9: // Pause
            {
                if (leftSoft != 0 || rightSoft != 0 || fire != 0) {
                    levelStartTime = System.currentTimeMillis() - levelStartTime;
                    setPhase(8);
                    Display.getDisplay(X.instance).callSerially(this);
                }
                break;
            }

            case 11:
            {
                finishRound();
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
                if (currentLevel == 10) {
                    levelStartTime = 0;
                    currentLevel = 9;
                    finishRound();
                    refresh();
                } else {
                    setPhase(7);
                    refresh();
                    Display.getDisplay(X.instance).callSerially(this);
                }
                break;
            }

            case 16:
            {
                if (frameCounter != 0) return;
                if (down != 0) { frameCounter = 1; Display.getDisplay(X.instance).callSerially(this); return; }
                if (up != 0) { frameCounter = -1; Display.getDisplay(X.instance).callSerially(this); return; }
                if (leftSoft == 0 && rightSoft == 0 && fire == 0) return;
                resetGame();
                setPhase(7);
                refresh();
                Display.getDisplay(X.instance).callSerially(this);
                break;
            }

            case 17: // Scrolling text pages
            case 20:
            case 21:
            {
                if (down != 0) {
                    if (hasNextPage()) {
                        textPage++;
                        refresh();
                    }
                } else if (up != 0) {
                    if (hasPreviousPage()) {
                        textPage--;
                        refresh();
                    }
                } else if (leftSoft != 0 || rightSoft != 0 || fire != 0) {
                    if (gameState == 20) {
                        levelStartTime = System.currentTimeMillis() - levelStartTime;
                        setPhase(8);
                        Display.getDisplay(X.instance).callSerially(this);
                    } else if (gameState == 21) {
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
                        if (nameCursor > 0) nameCursor--;
                    } else if (right != 0) {
                        if (nameCursor < nameChars.length - 1) nameCursor++;
                    } else if (up != 0) {
                        // Up steps forward through nameAlphabet and wraps from the last character to
                        // the space at index 0. A slot not found in nameAlphabet also becomes a space.
                        int idx = nameAlphabet.indexOf(nameChars[nameCursor]);
                        if (idx == nameAlphabet.length() - 1) idx = -1;
                        nameChars[nameCursor] = nameAlphabet.substring(idx + 1, idx + 2);
                    } else if (down != 0) {
                        int idx = nameAlphabet.indexOf(nameChars[nameCursor]);
                        // Down wraps from the space at index 0 to the last character.
                        if (idx == 0) idx = nameAlphabet.length();
                        nameChars[nameCursor] = nameAlphabet.substring(idx - 1, idx);
                    }
                } else {
                    playerName = "";
                    for (int i = 0; i < nameChars.length; i++) {
                        playerName = playerName + nameChars[i];
                    }
                    // The joined slots are trimmed, so an all-space name is stored as an empty
                    // string.
                    playerName = playerName.trim();
                    insertHighScore();
                    updateArea();
                    loadLevel(currentArea);
                    setPhase(18);
                }
                refresh();
                break;
            }
        }
    }

    // --- Scroll state ---
    private boolean hasNextPage() {
        // textPage stays within 0 to lastPage inclusive.
        return textPage < lastPage;
    }

    private boolean hasPreviousPage() {
        return textPage > 0;
    }

    // --- High-score table ---
    private void insertHighScore() {
        // Scores are ranked ten times larger than scoreTens, so 37 is stored as 370. A new score
        // must strictly beat an entry, so a tie goes below it. Inserting shifts later entries down
        // and drops the last one. A score below every entry is not inserted, but the table is
        // still saved.
        scoreTens *= 10;
        for (int i = 0; i < hiscoreCount; i++) {
            if (scoreTens > hiscoreValues[i]) {
                for (int j = hiscoreCount - 1; j > i; j--) {
                    hiscoreValues[j] = hiscoreValues[j - 1];
                    hiscoreNames[j] = hiscoreNames[j - 1];
                }
                hiscoreValues[i] = scoreTens;
                hiscoreNames[i] = playerName;
                break;
            }
        }
        saveScores();
        nameChars = null;
    }

    // --- Message box ---
    private void drawMessageBox() {
        if (repaintNeeded) renderScene();

        String msg = null;
        // neededKeyColor must be 0 to 3. Any other value leaves msg null, and the concat below
        // then throws.
        switch (neededKeyColor) {
            case 0: msg = texts[17]; break;
            case 1: msg = texts[16]; break;
            case 2: msg = texts[18]; break;
            case 3: msg = texts[20]; break;
        }
        msg = msg.concat(" " + texts[19]);

    int btn = menuFont.stringWidth(texts[15]);
        int titleW;
        if ((titleW = menuFont.stringWidth(msg)) > btn) {
            btn = titleW;
        }

    // The box is 40 px wider than the wider text and is centred on x = 64. A text width of 60
    // gives boxW 100 at x = 14. With a font height of 12, boxH is 74 and its top is at 27.
    int boxW = btn + 40;
        final int lineY = 50;
    int boxH = menuFont.getHeight() * 2 + lineY;
    int y = 64 - menuFont.getHeight();

    drawWindow(64 - boxW / 2, 64 - boxH / 2, boxW, boxH);

    graphics.setFont(menuFont);
        graphics.setColor(236, 238, 236);
        graphics.drawString(texts[15], 64, y, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(msg, 64, y + menuFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    // --- Button drawing ---
    private void drawMenuBox(int x, int y, int w, int h) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x, y, w, h);
        switch (currentArea) {
            case 0: graphics.setColor(255, 237, 172); break;
            case 1: graphics.setColor(215, 235, 255); break;
            case 2: graphics.setColor(236, 238, 236); break;
        }
        // drawRect covers w - 2 by h - 2 pixels, which leaves a 1 px black edge inside the filled
        // area. A currentArea outside 0 to 2 keeps black, so the border does not show.
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    // =========================================================================
    // Core update routine
    // =========================================================================
    private void updateFrame(boolean leftHeld, boolean rightHeld, boolean upHeld, boolean downHeld) {
        // Updates are capped to one per 40 ms, at most 25 per second. lastFrameTime is only set at
        // the end, so the interval counts from when the previous update finished.
        if (frameTime - lastFrameTime < 40) return;

        boolean fire = false;
        // The fire key sets fireLatched, and it is consumed here for exactly one update.
        if (fireLatched) {
            fire = true;
            fireLatched = false;
        }

        if (this.freezeTicks > 0) {
            this.freezeTicks--;
        }

        // State transition
        if (playerState == 10 || playerState == 11 || playerState == 12) {
            setPlayerState(preFireState);
            preFireState = 0;
        }

        // Sub-updates
        updatePlayerPosition();
        updateEffects();
        updateJetpack();
        updateShots();
        updateDeathDelay();
        applyConveyor();
        updateMines();
        updateRemoteMine();
        checkMessageCell(false);
        checkFeetCell();

        // This returns before lastFrameTime is set, so the next call is not held back by the 40 ms
        // cap.
        if (gameState == 12) {
            saveSettings();
            return;
        }

        updateObjects();

        // Movement
        if (downHeld && !upHeld) {
            moveDown(fire);
        } else if (upHeld && !downHeld) {
            moveUp(leftHeld, rightHeld, fire);
            teleportLatched = false;
        }
        if (leftHeld && !rightHeld) {
            moveLeft(upHeld, fire);
            teleportLatched = false;
        } else if (rightHeld && !leftHeld) {
            moveRight(upHeld, fire);
            teleportLatched = false;
        }
        // With no direction held, or up and down held together, the timer update runs instead of
        // movement.
        if ((!leftHeld && !rightHeld && !downHeld && !upHeld) || (downHeld && upHeld)) {
            holdStill(fire);
            teleportLatched = false;
        }
        // Holding left and right together returns playerState 1 or 2 to 0, and 4 to 3.
        if (leftHeld && rightHeld) {
            if (playerState == 1 || playerState == 2) {
                this.setPlayerState(0);
            } else if (playerState == 4) {
                this.setPlayerState(3);
            }
            holdStill(fire);
            teleportLatched = false;
        }

        // Animation frame advance
        for (int i = animTileGroups.length - 1; i >= 0; i--) {
            animTileFrames[i]++;
            if (animTileFrames[i] == animTileTables[currentArea][i].length) {
                animTileFrames[i] = 0;
            }
        }

        updateGroundState();
        updateScroll();

        // Cell visibility against the view
        for (int i = 0; i < objects.length; i++) {
            // The player is skipped so the view test cannot undo its hit blinking.
            if (objects[i] == player) continue;
            if (objects[i] != null) {
                // The view is 128 by 128 from viewX, viewY. The edge comparisons are
                // inclusive, so a sprite touching the border still counts as visible.
                objects[i].visible =
                    objects[i].x <= viewX + 128
                    && objects[i].y <= viewY + 128
                    && objects[i].x + objects[i].width >= viewX
                    && objects[i].y + objects[i].height >= viewY;
            }
        }

        // popupTicks runs 0 to 3, lowering popupY by 2 each update (8 px in total), then
        // stops at -1.
        if (popupTicks >= 0) {
            popupY -= 2;
            popupTicks++;
            if (popupTicks == 4) popupTicks = -1;
        }
        // Blink the player until the hit time has passed
        if (invulnerable) {
            // The player toggles visibility every update until frameTime passes invulnerableUntil, then is left
            // visible.
            if (invulnerableUntil < frameTime) {
                invulnerable = false;
                player.visible = true;
            } else {
                player.visible = !player.visible;
            }
        }

        lastFrameTime = System.currentTimeMillis();

    }

    private void updatePlayerPosition() {
        // The player reference point is 14 px right of and 24 px below the sprite origin.
        playerCenterX = player.x + 14;
        playerFeetY = player.y + 25 - 1;
    }

    private void initSprites() {
        // Type selects the spriteFrames row, and only type 2 uses offsets and mirroring. The 15
        // by 11 size serves as the collision box, as the mirroring width, and as the distance
        // turn shifts by.
        this.remoteMineHudSprite = new Actor(1, 15, 11);
        this.mineHudSprite = new Actor(1, 15, 11);
        this.freezeHudSprite = new Actor(1, 15, 11);
        this.windowCorner = new Actor(7, 16, 15);
        // The starting frames are set with setFrame, so animation stays null and these values
        // index images directly. Each one must be below the image count for type 1 in direction 0.
        this.remoteMineHudSprite.setFrame(2);
        this.mineHudSprite.setFrame(3);
        this.freezeHudSprite.setFrame(1);
        // Only freezeHudSprite gets a fixed position here. The other sprites stay at 0, 0 until they
        // are moved.
        this.freezeHudSprite.setPosition(55, 2);
    }

    private void resetGame() {
        this.activeMineType = -1;
        this.mineCount = 0;
        this.remoteMineCount = 0;
        this.scoreTens = 0;
        // Runs after the counters above are cleared.
        this.addScoreWithText(0, 0, 0);
    }


    /**
     * Resets the level state: places the player, sets up the level objects and cells, and sets the view's first position.
     */
    private void resetLevelState() {
        this.hasSecretRoom = false;
        this.bonusTotal = 0;
        this.enemyTotal = 0;
        this.explosionsLeft = -1;
        this.secretRoomFound = false;
        this.bonusesTaken = 0;
        this.enemiesDestroyed = 0;
        this.playerEnergy = 1000;
        this.popupTicks = -1;
        this.levelStartTime = 0L;
        this.freezeTicks = 0;
        this.invulnerable = false;
        this.remoteMineSprite = null;
        this.neededKeyColor = -1;
        this.hitFlash = false;
        int i = 0;
        // If no entry has kind 2, player keeps its previous value.
        for(; i < this.objectInfo.length; ++i) {
            if (this.objectInfo[i][0] == 2) {
                this.player = this.objects[i];
                break;
            }
        }
        // The facing comes from kind2Facings[0], not from the player's own entry.
        applyFacing(this.player, 2, this.kind2Facings[0]);
        this.playerFacing = this.kind2Facings[0];
        setPlayerState(0);
        this.jetpackOn = false;

        // Camera margins in px: 36 on each side horizontally, 52 vertically. scrollMarginTop must equal
        // scrollMarginBottom before line 144 reads it.
        this.scrollMarginRight = 32 + 4;
        this.scrollMarginLeft = 32 + 4;
        this.scrollMarginBottom = 52;
        this.scrollMarginTop = this.scrollMarginBottom;

        // Sprites are aligned before the initial scroll is derived from player.x and player.y.
        initObjects();
        initAnimatedTiles();
        this.viewX = this.player.x - this.scrollMarginLeft;
        this.viewY = this.player.y - this.scrollMarginTop;
        if (this.viewX < 0) {
            this.viewX = 0;
        }

        if (this.viewY < 0) {
            this.viewY = 0;
        }

        // A map smaller than the screen is centred
        if (this.mapHeight * 12 < 128) {
            // Negative scroll centres a short map, e.g. 8 rows: 96 / 2 - 64 = -16.
            this.viewY = this.mapHeight * 12 / 2 - 128 / 2;
        }

        if (this.mapWidth * 12 < 128) {
            this.viewX = this.mapWidth * 12 / 2 - 128 / 2;
        }

        updateScroll();
        for (int k = 0; k < this.objects.length; ++k) {
            this.levelObjects.addElement(this.objects[k]);
        }

        this.hasSecretRoom = false;

        // Looks for a cell of type 9 (a secret room) in the map
        for (int y = 0; y < this.mapHeight; ++y) {
            for (int x = 0; x < this.mapWidth; ++x) {
                // The break leaves only the inner loop; the result is the same, since the flag
                // only turns true.
                if (this.cellTypes[x][y] == 9) {
                    this.hasSecretRoom = true;
                    break;
                }
            }
        }
    }

    /**
     * Sets up the animated tiles: for each cell, finds the group its tile belongs to and, by cell type,
     * writes the number (group index + 1, plus an offset for some types) into animTileLayer, clearing the drawn tile.
     */
    private void initAnimatedTiles() {
        this.animTileLayer = new byte[this.mapWidth][this.mapHeight];
        this.animTileGroups = new byte[this.animTileTables[this.currentArea].length];
        this.animTileFrames = new byte[this.animTileTables[this.currentArea].length];

        for(int i = 0; i < this.animTileTables[this.currentArea].length; ++i) {
            this.animTileGroups[i] = (byte)i;
            this.animTileFrames[i] = 0;
        }

        for(int col = 0; col < this.mapHeight; ++col) {
            for(int row = 0; row < this.mapWidth; ++row) {
                for(int i = 0; i < this.animTileTables[this.currentArea].length; ++i) {
                    // A match clears the cell layer to 0, so later groups in the same loop test
                    // the cleared value.
                    if (findShortIndex(getCell(this.frontTiles, row, col), this.animTileTables[this.currentArea][i]) != -1) {
                        switch(this.cellTypes[row][col]) {
                            // Only cells with cellParams 1 are converted. Area 0 uses group +
                            // 4, other areas use group + 7 for groups 1 to 6 (e.g. group 2
                            // gives 9), and other groups leave the cell at 0.
                            case 2:
                                if (this.currentArea == 0) {
                                    if (this.cellParams[row][col] == 1) {
                                        setCell(this.frontTiles, row, col, 0);
                                        this.animTileLayer[row][col] = (byte)(i + 3 + 1);
                                    }
                                } else if (i >= 1 && i <= 3) {
                                    if (this.cellParams[row][col] == 1) {
                                        setCell(this.frontTiles, row, col, 0);
                                        this.animTileLayer[row][col] = (byte)(i + 6 + 1);
                                    }
                                } else if (i >= 4 && i <= 6 && this.cellParams[row][col] == 1) {
                                    setCell(this.frontTiles, row, col, 0);
                                    this.animTileLayer[row][col] = (byte)(i + 6 + 1);
                                }
                                break;

                            case 3:
                                if (this.cellParams[row][col] == 1) {
                                    setCell(this.frontTiles, row, col, 0);
                                    this.animTileLayer[row][col] = (byte)(i + 1);
                                }
                                break;

                            case 5:
                                setCell(this.frontTiles, row, col, 0);
                                if (this.cellParams[row][col] == 1) {
                                    this.animTileLayer[row][col] = (byte)(i + 1);
                                }
                                break;

                            // cellParams 0 takes the offset number and any other value takes group +
                            // 1. Outside area 0, groups outside 1 to 6 clear the layer but
                            // leave the cell 0.
                            case 6:
                                if (this.currentArea == 0) {
                                    setCell(this.frontTiles, row, col, 0);
                                    if (this.cellParams[row][col] == 0) {
                                        this.animTileLayer[row][col] = (byte)(i + 3 + 1);
                                    } else {
                                        this.animTileLayer[row][col] = (byte)(i + 1);
                                    }
                                } else {
                                    setCell(this.frontTiles, row, col, 0);
                                    if (i >= 1 && i <= 3) {
                                        if (this.cellParams[row][col] == 0) {
                                            this.animTileLayer[row][col] = (byte)(i + 6 + 1);
                                        } else {
                                            this.animTileLayer[row][col] = (byte)(i + 1);
                                        }
                                    } else if (i >= 4 && i <= 6) {
                                        if (this.cellParams[row][col] == 0) {
                                            this.animTileLayer[row][col] = (byte)(i + 6 + 1);
                                        } else {
                                            this.animTileLayer[row][col] = (byte)(i + 1);
                                        }
                                    }
                                }
                                break;

                            default:
                                setCell(this.frontTiles, row, col, 0);
                                this.animTileLayer[row][col] = (byte)(i + 1);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks for a value in a short array, from the end.
     *
     * @param val the value to find
     * @param arr the short array to search
     * @return the index of the match, or -1 if there is none
     */
    private static int findShortIndex(int val, short[] arr) {
        // Searches from the end, so a duplicated value returns its last index. val is narrowed to
        // short before comparing.
        int i = arr.length - 1;

        int idx;
        while((idx = i--) >= 0) {
            if (arr[idx] == (short)val) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * While the player stands on a cell of type 2, 3 or 6, shifts the player 3 px the way the cell runs.
     */
    private void applyConveyor() {
        this.cellCol = this.playerCenterX / 12;
        // The +1 looks just below the foot point, e.g. playerFeetY 23 reads row 2 instead of row 1.
        this.cellRow = (this.playerFeetY + 1) / 12;
        if (this.cellCol >= 0 && this.cellRow >= 0 && this.cellCol < this.mapWidth && this.cellRow < this.mapHeight) {
            int dx;
            switch(this.cellTypes[this.cellCol][this.cellRow]) {
                case 2:
                    // cellParams is read before the isPassable calls because isPassable overwrites
                    // cellCol and cellRow. The shift happens only in states 0 to 4, with cellParams 1,
                    // and when bit 4 is set both at the foot point and one 12 px row higher.
                    if (this.playerState != 4 && this.playerState != 3 && this.playerState != 1 && this.playerState != 2 && this.playerState != 0 || this.cellParams[this.cellCol][this.cellRow] != 1 || !isPassable(this.playerCenterX - 3, this.playerFeetY, 4) || !isPassable(this.playerCenterX - 3, this.playerFeetY - CELL_SIZE, 4)) {
                        return;
                    }

                    this.shiftPlayer(-3, 0);
                    return;
                case 3:
                    if (this.playerState != 4 && this.playerState != 3 && this.playerState != 1 && this.playerState != 2 && this.playerState != 0 || this.cellParams[this.cellCol][this.cellRow] != 1 || !isPassable(this.playerCenterX + 3, this.playerFeetY, 8) || !isPassable(this.playerCenterX + 3, this.playerFeetY - CELL_SIZE, 8)) {
                        return;
                    }

                    this.shiftPlayer(3, 0);
                    return;
                case 6:
                    // States 0 to 2 need clearance on both rows, but states 3 and 4 only need it
                    // on the foot row. cellParams 0 shifts left and any other value shifts right.
                    if (this.playerState != 1 && this.playerState != 2 && this.playerState != 0) {
                        if (this.playerState != 4 && this.playerState != 3) {
                            return;
                        }

                        if (this.cellParams[this.cellCol][this.cellRow] != 0) {
                            if (!isPassable(this.playerCenterX + 3, this.playerFeetY, 8)) {
                                return;
                            }

                            dx = 3;
                        } else {
                            if (!isPassable(this.playerCenterX - 3, this.playerFeetY, 4)) {
                                return;
                            }

                            dx = -3;
                        }
                    } else if (this.cellParams[this.cellCol][this.cellRow] != 0) {
                        if (!isPassable(this.playerCenterX + 3, this.playerFeetY, 8) || !isPassable(this.playerCenterX + 3, this.playerFeetY - CELL_SIZE, 8)) {
                            return;
                        }

                        dx = 3;
                    } else {
                        if (!isPassable(this.playerCenterX - 3, this.playerFeetY, 4) || !isPassable(this.playerCenterX - 3, this.playerFeetY - CELL_SIZE, 4)) {
                            return;
                        }

                        dx = -3;
                    }

                    this.shiftPlayer(dx, 0);
                default:
            }
        }
    }

    /**
     * Sets up the level's objects by kind (facing and frame sequence) and counts the bonuses and enemies.
     */
    private void initObjects() {
        // bonusTotal counts kinds 1, 11 and 13; enemyTotal counts kinds 12, 14, 15 and 19. The
        // second entry indexes that kind's facing table.
        for(int i = 0; i < this.objectInfo.length; ++i) {
            switch(this.objectInfo[i][0]) {
                case 1:
                    ++this.bonusTotal;
                    break;
                case 11:
                case 13:
                    this.objects[i].setAnimation(this.blinkAnim);
                    ++this.bonusTotal;
                    break;
                case 12:
                    applyFacing(this.objects[i], 2, this.kind12Facing[this.objectInfo[i][1]]);
                    this.objects[i].setFrame(3);
                    ++this.enemyTotal;
                    break;
                case 14:
                    applyFacing(this.objects[i], 2, this.kind14Facing[this.objectInfo[i][1]]);
                    this.objects[i].setAnimation(this.kind14WalkAnim);
                    ++this.enemyTotal;
                    break;
                case 15:
                    applyFacing(this.objects[i], 2, this.kind15Facing[this.objectInfo[i][1]]);
                    this.objects[i].setAnimation(this.kind15WalkAnim);
                    ++this.enemyTotal;
                    break;
                case 19:
                    applyFacing(this.objects[i], 2, this.kind19Facing[this.objectInfo[i][1]]);
                    this.objects[i].setAnimation(this.kind19WalkAnim);
                    ++this.enemyTotal;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one frame: background, map, sprites, energy bar, mine counts and popup text.
     */
    private void renderScene() {
        switch(this.currentArea) {
            case 0:
                this.graphics.setColor(111, 0, 0);
                break;
            case 1:
                this.graphics.setColor(0, 0, 0);
                break;
            case 2:
                this.graphics.setColor(100, 57, 57);
                break;
        }

        // Fills the full 128 px width to a height of viewHeight, the same view height used by the
        // vertical scroll.
        this.graphics.fillRect(0, 0, 128, this.viewHeight);
        drawMap(this.graphics);
        // World sprites are drawn in map space; the translation is undone at line 418 before the
        // HUD is drawn.
        this.graphics.translate(-this.viewX, -this.viewY);

        // Drawn from last to first, so earlier entries in levelObjects paint over later ones.
        for(int i = this.levelObjects.size() - 1; i >= 0; --i) {
            Actor spr;
            if ((spr = (Actor)this.levelObjects.elementAt(i)).visible) {
                spr.draw(this.graphics);
            }
        }

        this.graphics.translate(this.viewX, this.viewY);
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.drawImage(images[3], 2, 2, 20);

        for(int ex = this.keyIcons.length - 1; ex >= 0; --ex) {
            if (this.keyIcons[ex] != null) {
                this.keyIcons[ex].draw(this.graphics);
            }
        }

        // Energy bar width (fixed point)
        int barWidth = (this.playerEnergy << 8 << 8) / 256000 * 5632 >> 8 >> 8;
        // The white flash is drawn for a single frame, then hitFlash is cleared.
        if (this.hitFlash) {
            this.graphics.setColor(255, 255, 255);
            this.graphics.fillRect(19, 5, barWidth, 5);
            this.hitFlash = false;
        }

        this.graphics.setClip(0, 0, 128, 128);
        if (this.playerEnergy < 150) {
            // When energy is below 150, lowEnergyBlinkOn flips every 500 ms and the red border blinks
            // with it. lowEnergyBlinkTime serves as the blink clock.
            if (this.lowEnergyBlinkTime + 500L < System.currentTimeMillis()) {
                this.lowEnergyBlinkTime = System.currentTimeMillis();
                this.lowEnergyBlinkOn = !this.lowEnergyBlinkOn;
            }

            if (this.lowEnergyBlinkOn && this.playerEnergy > 0) {
                this.graphics.setColor(255, 0, 0);
                this.graphics.drawRect(0, 0, 127, 127);
                this.graphics.drawRect(1, 1, 125, 125);
            }
        }

        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(19 + barWidth, 5, 22 - barWidth, 5);
        if (this.remoteMineCount > 0) {
            this.remoteMineHudSprite.draw(this.graphics);
            // The count is drawn only when it is above 1.
            if (this.remoteMineCount > 1) {
                drawDigits("" + this.remoteMineCount, this.remoteMineHudSprite.x + this.remoteMineHudSprite.width + 1, this.remoteMineHudSprite.y + this.remoteMineHudSprite.height / 2 - 4, this.graphics);
                this.graphics.setClip(0, 0, 128, 128);
            }
        }

        if (this.mineCount > 0) {
            this.mineHudSprite.draw(this.graphics);
            if (this.mineCount > 1) {
                drawDigits("" + this.mineCount, this.mineHudSprite.x + this.mineHudSprite.width + 1, this.mineHudSprite.y + this.mineHudSprite.height / 2 - 4, this.graphics);
                this.graphics.setClip(0, 0, 128, 128);
            }
        }

        if (this.freezeTicks > 0) {
            this.freezeHudSprite.draw(this.graphics);
            this.graphics.setColor(0, 0, 0);
            this.graphics.fillRect(this.freezeHudSprite.x - 3, this.freezeHudSprite.y + 11 - 1, 22, 4);
            this.graphics.setColor(255, 0, 0);
            // Same fixed-point scaling as the energy bar: freezeTicks 300 gives 19660800 / 76800 =
            // 256, then 256 * 4864 >> 16 = 19 px inside the 22 px black box.
            this.graphics.drawRect(this.freezeHudSprite.x - 2, this.freezeHudSprite.y + 11, (this.freezeTicks << 8 << 8) / 76800 * 4864 >> 8 >> 8, 1);
        }

        if (this.popupTicks >= 0) {
            drawDigits(this.popupText, this.popupX - this.viewX, this.popupY - this.viewY, this.graphics);
        }

        drawDigits(this.scoreText, this.scoreTextX, this.scoreTextY, this.graphics);
        this.graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Turns an actor to a facing, shifting its position by the alignment bits.
     */
    private static void applyFacing(Actor spr, int align, int facing) {
        switch (facing) {
            case 5:
                if ((align & 2) == 2) {
                    spr.setPosition(spr.x + spr.width, spr.y);
                }

                if ((align & 4) == 0) {
                    spr.setPosition(spr.x, spr.y + spr.height);
                }

                spr.turn(3);
                return;
            case 6:
                if ((align & 1) == 1) {
                    spr.setPosition(spr.x - spr.width, spr.y);
                }

                if ((align & 4) == 0) {
                    spr.setPosition(spr.x, spr.y + spr.height);
                }

                spr.turn(2);
                return;
            case 0:
            case 2:
                if ((align & 1) == 1) {
                    spr.setPosition(spr.x - spr.width, spr.y);
                }

                if ((align & 4) == 4) {
                    spr.setPosition(spr.x, spr.y - spr.height);
                }

                spr.turn(0);
                return;
            case 1:
                if ((align & 2) == 2) {
                    spr.setPosition(spr.x + spr.width, spr.y);
                }

                if ((align & 4) == 4) {
                    spr.setPosition(spr.x, spr.y - spr.height);
                }

                // Falls through into the empty cases, which is harmless.
                spr.turn(1);
            case 3:
            case 4:
            default:
        }
    }

    /**
     * Switches the player state and sets its animation.
     */
    private void setPlayerState(int index) {
        switch (index) {
            case 0:
                this.player.setAnimation(this.playerStandAnim);
                break;
            case 1:
                this.player.setAnimation(this.playerWalkAnim);
                break;
            case 2:
                this.player.setAnimation(this.playerRunAnim);
                break;
            case 3:
                this.player.setAnimation(this.playerCrouchAnim);
                break;
            case 4:
                this.player.setAnimation(this.playerCrawlAnim);
                break;
            case 5:
                this.player.setAnimation(this.playerJumpAnim);
                break;
            case 6:
                this.player.setAnimation(this.playerFallAnim);
                break;
            case 7:
                this.player.setAnimation(this.playerLandAnim);
                break;
            case 8:
                if (this.playerFacing == 1) {
                    // Facing 1 is undone by moving back the 28 px sprite width before direction 0
                    // is set.
                    this.player.setPosition(this.player.x - 28, this.player.y);
                    this.player.turn(0);
                }

                this.playerFacing = 0;
                int tmpX = this.playerCenterX / 12;
                int tmpY = this.playerFeetY / 12;
                // Aligns the player to its cell
                this.player.setPosition(tmpX * 12 + 12 / 2 - 28 / 2, tmpY * 12 + 12 - 25);
                this.updatePlayerPosition();
                this.player.setAnimation(this.playerClimbAnim);
                break;
            case 9:
                if (this.playerFacing == 0) {
                    this.playerFacing = 2;
                }

                this.player.setAnimation(this.playerJetpackAnim);
                break;
            case 10:
                this.player.setAnimation(this.playerShootAnim);
                break;
            case 11:
                this.player.setAnimation(this.playerCrouchShootAnim);
                break;
            case 12:
                this.player.setAnimation(this.playerJetpackShootAnim);
        }

        // Any index is stored, even one with no frame order. setFrame(0) restarts the animation.
        this.playerState = (short) index;
        this.player.setFrame(0);
    }

    /**
     * Checks the cell under the player each frame, and starts and runs a fall when needed.
     */
    private void updateGroundState() {
        boolean onGround;
        // True when the point under the sprite has bit 1 set, or when the player's own point lacks
        // it. The second isPassable call runs only if the first is false. Either call may start
        // phase 9 on a type 8 cell.
        if (!(onGround = this.isPassable(this.playerCenterX, this.player.y + 25, 1)) && !this.isPassable(this.playerCenterX, this.playerFeetY, 1)) {
            onGround = true;
        }

        if (onGround) {
            switch(this.playerState) {
                case 3:
                case 4:
                    // States 3 and 4 are stored as 1 so resumeState records 1 for them. There is no
                    // break, so they continue into the state 1 handling.
                    this.playerState = 1;
                    // Goes on as state 1
                case 0:
                case 1:
                case 2:
                    this.resumeState = this.playerState;
                    this.setPlayerState(6);
                    this.fallSpeed = 0;
                    break;
                case 6:
                    break;
                case 8:
                case 9:
                    return;
                case 10:
                    if (this.preFireState == 5) {
                        return;
                    }
                    break;
                default:
                    return;
            }
            this.tryFall();
        } else {
            if (onGround) {
                switch(this.playerState) {
                    case 6:
                        this.setPlayerState(7);
                    default:
                        return;
                }
            }

            // Not falling: state 6 lands into state 7, and every other state is left unchanged.
            if (!onGround) {
                switch(this.playerState) {
                    case 6:
                        this.setPlayerState(7);
                    default:
                        return;
                }
            }
        }

    }

    /**
     * Reads the unsigned value of the given layer at the cell holding the point.
     * @param x map x
     * @param y map y
     * @param layer the layer (0 = cellTypes, 1 = cellParams, 2 = cellIds)
     * @return the cell's unsigned value, or 0 outside the map or for another layer
     */
    private int cellValue(int x, int y, int layer) {
        this.cellCol = x / 12;
        this.cellRow = y / 12;
        // Unlike checkPassable this tests the cell index, so x or y in -11..-1 truncates to 0 and
        // reads row or column 0. The call also overwrites cellCol and cellRow.
        if (this.cellCol >= 0 && this.cellRow >= 0 && this.cellCol < this.cellTypes.length && this.cellRow < this.cellTypes[0].length) {
            switch (layer) {
                case 1:
                    return unsignedByte(this.cellParams[this.cellCol][this.cellRow]);
                case 2:
                    return unsignedByte(this.cellIds[this.cellCol][this.cellRow]);
                case 0:
                    return unsignedByte(this.cellTypes[this.cellCol][this.cellRow]);
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Tests the passability bits of the cell holding the point, and a locked door (type 8) too.
     */
    private boolean isPassable(int dx, int y, int drc) {
        return this.checkPassable(dx, y, drc, true);
    }

    /**
     * Tests whether the cell holding the point has every passability bit in drc. With checkPlayer, a
     * locked door (type 8) opens for a matching key; without the key, phase 9 shows its message when hints are on.
     */
    private boolean checkPassable(int dx, int dy, int drc, boolean checkPlayer) {
        // Bounds use the raw coordinates, not the cell index, so -11..-1 (which divides to cell 0)
        // counts as outside and returns false.
        this.cellCol = dx / 12;
        this.cellRow = dy / 12;
        if (dx >= 0 && dy >= 0 && this.cellCol < this.cellPassBits.length && this.cellRow < this.cellPassBits[0].length) {
            // Every bit in drc must be set. A drc of 0 always passes.
            if ((unsignedByte(this.cellPassBits[this.cellCol][this.cellRow]) & drc) == drc) {
                return true;
            } else {
                if (checkPlayer && unsignedByte(this.cellTypes[this.cellCol][this.cellRow]) == 8) {
                    for(int i = this.keyIcons.length - 1; i >= 0; --i) {
                        // A key icon whose frame equals the cell parameter (the door's colour) makes
                        // the cell count as passable and shows no message.
                        if (this.keyIcons[i] != null && this.keyIcons[i].frame == unsignedByte(this.cellParams[this.cellCol][this.cellRow])) {
                            return true;
                        }
                    }

                    if (this.hintsEnabled) {
                        this.neededKeyColor = this.cellParams[this.cellCol][this.cellRow];
                        // With levelStartTime at 0, as after a reset, this stores the current time.
                        // With a stored timestamp it stores the elapsed milliseconds instead.
                        this.levelStartTime = System.currentTimeMillis() - this.levelStartTime;
                        this.setPhase(9);
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Falls one step, faster each frame up to a limit; when the fall is blocked, aligns to the cell and switches to state 7.
     */
    private void tryFall() {
        // fallSpeed is reset to 0 when a fall starts, so the step grows 3, 4, ..., 11 px per frame
        // and stops growing at 11.
        int grav = 3 + this.fallSpeed;
        boolean anySolid;
        // Same test as the ground check. True means the step of grav px is taken, false means the
        // fall snaps to the row.
        if (!(anySolid = this.isPassable(this.playerCenterX, this.playerFeetY + grav, 1)) && !this.isPassable(this.playerCenterX, this.playerFeetY, 1)) {
            anySolid = true;
        }

        if (anySolid) {
            this.shiftPlayer(0, grav);
            if (grav < 3 + 8) {
                ++this.fallSpeed;
            }
        } else {
            if (!anySolid) {
                // Puts the sprite top 25 px above the row boundary, e.g. playerFeetY + grav = 40 gives
                // 36 - 25 = 11. Direct setPosition calls must be followed by updatePlayerPosition
                // to keep playerCenterX and playerFeetY in step.
                this.player.setPosition(this.player.x, (this.playerFeetY + grav) / 12 * 12 - 25);
                this.updatePlayerPosition();
                this.setPlayerState(7);
            }

        }
    }

    /**
     * Moves the player actor and the player's coordinates together.
     */
    private void shiftPlayer(int dx, int dy) {
        // Actor and cached coordinates must move together; the collision checks read playerCenterX and
        // playerFeetY.
        this.player.setPosition(this.player.x + dx, this.player.y + dy);
        this.playerCenterX += dx;
        this.playerFeetY += dy;
    }

    /**
     * Makes the view follow the player, within the map.
     */
    private void updateScroll() {
        // A negative scroll from centring a small map is left untouched, so the clamps below never
        // pull it back to 0.
        if (this.viewY >= 0) {
            if (this.player.y - this.scrollMarginTop < this.viewY) {
                this.viewY = this.player.y - this.scrollMarginTop;
            }

            // Keeps the sprite bottom at least scrollMarginBottom px above the view bottom. With 52 + 52
            // + 25 = 129 > viewHeight 128, both margins cannot hold, and this later rule wins.
            if (this.player.y + 25 > this.viewY + this.viewHeight - this.scrollMarginBottom) {
                this.viewY = this.player.y + 25 + this.scrollMarginBottom - this.viewHeight;
            }

            if (this.viewY < 0) {
                this.viewY = 0;
            }

            if (this.viewY + this.viewHeight > this.mapHeight * 12) {
                this.viewY = this.mapHeight * 12 - this.viewHeight;
            }
        }

        if (this.viewX >= 0) {
            if (this.playerFacing == 1) {
                // Facing 1 pans the view left 5 px per frame while the sprite's right edge (x +
                // 28) stays scrollMarginRight px inside the view; otherwise it snaps so that margin holds.
                // The left margin scrollMarginLeft is then enforced.
                this.viewX = this.player.x + 28 < this.viewX - 5 + 128 - this.scrollMarginRight ? this.viewX - 5 : this.player.x + 28 + this.scrollMarginRight - 128;
                if (this.player.x - this.scrollMarginLeft < this.viewX) {
                    this.viewX = this.player.x - this.scrollMarginLeft;
                }
            } else if (this.playerFacing == 2) {
                // Mirror of the left-facing case: pan right 5 px per frame, then keep the right
                // edge scrollMarginRight px inside the view.
                this.viewX = this.player.x > this.viewX + 5 + this.scrollMarginLeft ? this.viewX + 5 : this.player.x - this.scrollMarginLeft;
                if (this.player.x + 28 > this.viewX + 128 - this.scrollMarginRight) {
                    this.viewX = this.player.x + 28 + this.scrollMarginRight - 128;
                }
            }

            if (this.viewX < 0) {
                this.viewX = 0;
            }

            if (this.viewX + 128 > this.mapWidth * 12) {
                this.viewX = this.mapWidth * 12 - 128;
            }
        }

    }

	private void moveRight(boolean upHeld, boolean fire) {
		if (playerFacing == 1) {
			playerFacing = 2;
			applyFacing(player, 1, 2);
			// Turning mid-jump drops resumeState to 1, so the rest of the jump steps 4 pixels and
			// the jump ends in state 1.
			if (playerState == 5) {
				resumeState = 1;
			}
		}

		if (playerState == 0) {
			// Moving again within 350 ms of the last state-1 step starts in state 2, which steps 6
			// pixels instead of 4. Only state 1 updates lastStepTime.
			setPlayerState(lastStepTime + 350L > frameTime ? 2 : 1);
		}

		switch (playerState) {
		case 1:
			if (isPassable(playerCenterX + 4, playerFeetY, 8) && isPassable(playerCenterX + 4, playerFeetY - CELL_SIZE, 8)) {
				shiftPlayer(4, 0);
				player.nextFrame();
				lastStepTime = frameTime;
				consumeEnergy(1);
			} else
				setPlayerState(0);
			if (fire) {
				// preFireState must be set before setPlayerState, which overwrites playerState with the
				// shot state.
				preFireState = playerState;
				setPlayerState(10);
				spawnShot(13);
			}
			break;

		case 2:
			if (isPassable(playerCenterX + 6, playerFeetY, 8) && isPassable(playerCenterX + 6, playerFeetY - CELL_SIZE, 8)) {
				shiftPlayer(6, 0);
				player.nextFrame();
				consumeEnergy(1);
			} else
				setPlayerState(0);
			if (fire) {
				preFireState = playerState;
				setPlayerState(10);
				spawnShot(13);
			}
			break;

		case 3:
			setPlayerState(4);
			break;

		case 4:
			if (!isPassable(playerCenterX + 2, playerFeetY, 8))
				setPlayerState(3);
			else {
				shiftPlayer(2, 0);
				player.nextFrame();
				consumeEnergy(1);
			}
			if (fire) {
				preFireState = playerState;
				setPlayerState(11);
				spawnShot(15);
			}
			break;

		case 5:
			// jumpStep indexes jumpOffsets, so reaching its length (18) must end the jump
			// before the array is read. The offsets add up to zero (-38 rising, +38 falling), so
			// an unblocked jump lands at its start height.
			if (jumpStep == jumpOffsets.length) {
				setPlayerState(resumeState);
				break;
			}
			consumeEnergy(1);
			if (jumpOffsets[jumpStep] > 0) {
				if (resumeState == 2)
					jumpStepDown(6, jumpOffsets[jumpStep], 8);
				else
					jumpStepDown(4, jumpOffsets[jumpStep], 8);
			} else {
				if (resumeState == 2)
					jumpStepUp(6, jumpOffsets[jumpStep], 8);
				else
					jumpStepUp(4, jumpOffsets[jumpStep], 8);
			}
			jumpStep++;
			if (fire) {
				preFireState = playerState;
				setPlayerState(10);
				spawnShot(13);
			}
			break;

		case 6:
			if (isPassable(playerCenterX + 2, playerFeetY, 9) && isPassable(playerCenterX + 2, playerFeetY - CELL_SIZE, 9))
				shiftPlayer(2, 0);
			if (fire) {
				preFireState = playerState;
				setPlayerState(10);
				spawnShot(13);
			}
			break;

		case 7:
			setPlayerState(resumeState);
			break;

		case 8:
			// State 8 is only left when upHeld is false.
			if (isPassable(playerCenterX + 4, playerFeetY, 8) && isPassable(playerCenterX + 4, playerFeetY - CELL_SIZE, 8) && !upHeld) {
				setPlayerState(1);
				playerFacing = 2;
				consumeEnergy(1);
			}
			break;

		case 9:
			if (isPassable(playerCenterX + 5, playerFeetY, 8) && isPassable(playerCenterX + 5, playerFeetY - CELL_SIZE, 8)
					&& isPassable(playerCenterX + 5, player.y + 5, 8)) {
				shiftPlayer(5, 0);
				consumeEnergy(3);
			}
			if (fire) {
				preFireState = playerState;
				setPlayerState(12);
				spawnShot(13);
			}
			break;

		case 0:
		}

	}

	private void moveLeft(boolean upHeld, boolean fire) {
		if (playerFacing == 2) {
			applyFacing(player, 2, 1);
			playerFacing = 1;
			if (playerState == 5) {
				resumeState = 1;
			}
		}

		if (playerState == 0) {
			setPlayerState(lastStepTime + 350L > frameTime ? 2 : 1);
		}

		switch (playerState) {
		case 1:
			if (isPassable(playerCenterX - 4, playerFeetY, 4) && isPassable(playerCenterX - 4, playerFeetY - CELL_SIZE, 4)) {
				shiftPlayer(-4, 0);
				consumeEnergy(1);
				lastStepTime = frameTime;
				player.nextFrame();
			} else
				setPlayerState(0);
			if (fire) {
				preFireState = playerState;
				setPlayerState(10);
				spawnShot(13);
			}
			break;

		case 2:
			if (isPassable(playerCenterX - 6, playerFeetY, 4) && isPassable(playerCenterX - 6, playerFeetY - CELL_SIZE, 4)) {
				shiftPlayer(-6, 0);
				consumeEnergy(1);
				player.nextFrame();
			} else
				setPlayerState(0);
			if (fire) {
				preFireState = playerState;
				setPlayerState(10);
				spawnShot(13);
			}
			break;

		case 3:
			setPlayerState(4);
			break;

		case 4:
			if (!isPassable(playerCenterX - 2, playerFeetY, 4))
				setPlayerState(3);
			else {
				shiftPlayer(-2, 0);
				consumeEnergy(1);
				player.nextFrame();
			}
			if (fire) {
				preFireState = playerState;
				setPlayerState(11);
				spawnShot(15);
			}
			break;

		case 5:
			if (jumpStep == jumpOffsets.length) {
				setPlayerState(resumeState);
				break;
			}
			consumeEnergy(1);
			if (jumpOffsets[jumpStep] > 0) {
				if (resumeState == 2)
					jumpStepDown(-6, jumpOffsets[jumpStep], 4);
				else
					jumpStepDown(-4, jumpOffsets[jumpStep], 4);
			} else {
				if (resumeState == 2)
					jumpStepUp(-6, jumpOffsets[jumpStep], 4);
				else
					jumpStepUp(-4, jumpOffsets[jumpStep], 4);
			}
			jumpStep++;
			if (fire) {
				preFireState = playerState;
				setPlayerState(10);
				spawnShot(13);
			}
			break;

		case 6:
			if (isPassable(playerCenterX - 2, playerFeetY, 5) && isPassable(playerCenterX - 2, playerFeetY - CELL_SIZE, 5))
				shiftPlayer(-2, 0);
			if (fire) {
				preFireState = playerState;
				setPlayerState(10);
				spawnShot(13);
			}
			break;

		case 7:
			setPlayerState(resumeState);
			break;

		case 8:
			if (isPassable(playerCenterX - 4, playerFeetY, 4) && isPassable(playerCenterX - 4, playerFeetY - CELL_SIZE, 4) && !upHeld) {
				setPlayerState(1);
				// Leaving state 8 to the left also shifts the sprite 28 pixels right and sets its
				// direction to 1. The right-hand exit does neither.
				player.setPosition(player.x + 28, player.y);
				player.turn(1);
				playerFacing = 1;
				consumeEnergy(1);
			}
			break;

		case 9:
			if (isPassable(playerCenterX - 5, playerFeetY, 4) && isPassable(playerCenterX - 5, playerFeetY - CELL_SIZE, 4)
					&& isPassable(playerCenterX - 5, player.y + 5, 4)) {
				shiftPlayer(-5, 0);
				consumeEnergy(3);
			}
			if (fire) {
				preFireState = playerState;
				setPlayerState(12);
				spawnShot(13);
			}
			break;

		case 0:
		}

	}

	private void moveUp(boolean leftHeld, boolean rightHeld, boolean fire) {
		switch (playerState) {
		case 0:
		case 1:
		case 2:
			// The probe row is player.y - 2 (25 - 24 - 3), while the state-5 check uses player.y +
			// 1.
			if (checkPassable(playerCenterX, player.y + 25 - 24 - 3, 32, false) && !leftHeld && !rightHeld) {
				setPlayerState(8);
				break;
			}
			// resumeState is the state the jump returns to when it finishes; a standing jump (state
			// 0) returns to state 1.
			resumeState = playerState == 0 ? 1 : playerState;
			setPlayerState(5);
			// Start the jump at the first offset.
			jumpStep = 0;
			break;

		case 3:
		case 4:
			if (isPassable(playerCenterX, playerFeetY - CELL_SIZE, 2)) {
				setPlayerState(resumeState);
			}
			break;

		case 5:
			if (leftHeld || rightHeld)
				break;
			if (checkPassable(playerCenterX, player.y + 25 - 24, 32, false)) {
				setPlayerState(8);
				break;
			}
			consumeEnergy(1);
			if (jumpStep == jumpOffsets.length) {
				setPlayerState(resumeState);
				break;
			}
			if (jumpOffsets[jumpStep] > 0) {
				jumpStepDown(0, jumpOffsets[jumpStep], 0);
			} else {
				jumpStepUp(0, jumpOffsets[jumpStep], 0);
			}
			jumpStep++;
			if (fire) {
				preFireState = playerState;
				setPlayerState(10);
				spawnShot(13);
			}
			break;

		case 6:
			if (checkPassable(playerCenterX, player.y + 25 - 24, 32, false)) {
				setPlayerState(8);
			}
			if (fire) {
				preFireState = playerState;
				setPlayerState(10);
				spawnShot(13);
			}
			break;

		case 7:
			setPlayerState(0);
			break;

		case 8:
			if (checkPassable(playerCenterX, player.y + 25 - 24 - 3, 32, false)) {
				shiftPlayer(0, -3);
				player.nextFrame();
			}
			break;

		case 9:
			// 5 - 5 cancels, so the probe is at player.y itself.
			if (isPassable(playerCenterX, player.y + 5 - 5, 2)) {
				shiftPlayer(0, -5);
				consumeEnergy(3);
			}
			if (fire) {
				preFireState = playerState;
				setPlayerState(12);
				spawnShot(13);
			}
			break;

		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		}
	}

	private void moveDown(boolean fire) {
		switch (playerState) {
		case 0:
			if (checkPassable(playerCenterX, player.y + 25, 32, false)) {
				setPlayerState(8);
				break;
			}
			// Tile 10 under the player teleports only once. teleportLatched then also blocks the switch to
			// state 3.
			if (cellValue(playerCenterX, playerFeetY + 1, 0) == 10 && !teleportLatched) {
				teleportToTile(cellParams[cellCol][cellRow]);
				teleportLatched = true;
				break;
			}
			if (!teleportLatched) {
				// playerState is 0 here, so resumeState becomes 0 and state 3 later returns to state
				// 0.
				resumeState = playerState;
				setPlayerState(3);
			}
			break;

		case 1:
		case 2:
			if (checkPassable(playerCenterX, player.y + 25, 32, false)) {
				setPlayerState(8);
				break;
			}
			resumeState = playerState;
			setPlayerState(4);
			break;

		// Unlike the state-5 step in moveUp, this step costs no energy.
		case 5:
			if (jumpStep == jumpOffsets.length) {
				setPlayerState(resumeState);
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
				setPlayerState(10);
				spawnShot(13);
			}
			break;

		case 8:
			if (checkPassable(playerCenterX, playerFeetY + 3, 32, false)) {
				shiftPlayer(0, 3);
				player.nextFrame();
			}
			break;

		case 9:
			if (isPassable(playerCenterX, playerFeetY + 5, 1)) {
				shiftPlayer(0, 5);
			}
			if (fire) {
				preFireState = playerState;
				setPlayerState(12);
				spawnShot(13);
			}
			break;

		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		}
	}

	private void holdStill(boolean fire) {
		switch (playerState) {
		case 0:
			// The idle animation advances at most once every 500 ms.
			if (idleAnimTime + 500L < frameTime) {
				player.nextFrame();
				idleAnimTime = frameTime;
			}
			if (fire) {
				preFireState = playerState;
				setPlayerState(10);
				spawnShot(13);
			}
			break;

		case 1:
		case 2:
			setPlayerState(0);
			break;

		case 3:
			if (fire) {
				preFireState = playerState;
				setPlayerState(11);
				spawnShot(15);
			}
			break;

		case 4:
			setPlayerState(3);
			break;

		case 5:
			if (jumpStep == jumpOffsets.length) {
				setPlayerState(resumeState);
				break;
			}
			if (jumpOffsets[jumpStep] > 0) {
				jumpStepDown(0, jumpOffsets[jumpStep], 0);
			} else {
				jumpStepUp(0, jumpOffsets[jumpStep], 0);
			}
			jumpStep++;
			if (fire) {
				preFireState = playerState;
				setPlayerState(10);
				spawnShot(13);
			}
			break;

		case 6:
			if (fire) {
				preFireState = playerState;
				setPlayerState(10);
				spawnShot(13);
			}
			break;

		case 7:
			setPlayerState(0);
			break;

		case 9:
			consumeEnergy(1);
			if (fire) {
				preFireState = playerState;
				setPlayerState(12);
				spawnShot(13);
			}
			break;

		case 8:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		}
	}

	// Running out of energy switches to state 14
	private void consumeEnergy(int amount) {
		// Energy is only deducted while damageEnabled is true, but the zero check always runs. Energy
		// is clamped at 0 and then forces state 14.
		if (damageEnabled)
			playerEnergy -= amount;
		if (playerEnergy <= 0) {
			playerEnergy = 0;
			setPlayerState(14);
			setPhase(10);
		}
	}

	private void toggleTile(int col, int row) {
		// A cell holding 27 becomes 26; any other value becomes 27.
		setCell(frontTiles, col, row, getCell(frontTiles, col, row) == 27 ? 26 : 27);
	}

	// Flips every type-5 cell whose id matches, skipping cells of the given type
	private void toggleHazards(int skippedType, int id) {
		for (int k = 0; k < mapWidth; k++) {
			for (int l = 0; l < mapHeight; l++) {
				// Only type-5 cells are flipped, so passing skippedType = 5 flips nothing.
				if (cellTypes[k][l] == skippedType || cellIds[k][l] != id) {
					continue;
				}
				switch (cellTypes[k][l]) {
				case 5:
					if (cellParams[k][l] == 0) {
						cellParams[k][l] = 1;
						// animTileLayer mirrors the new 0/1 value of cellParams.
						animTileLayer[k][l] = 1;
					} else {
						cellParams[k][l] = 0;
						animTileLayer[k][l] = 0;
					}

				}

			}

		}

	}

/**
 * Fires a 4x4 shot of type 6 from the player. The parameter is added to the player's y, not x, so
 * it sets the shot's height on the sprite.
 */
private void spawnShot(final int startX)
  {
    this.cellCol = this.playerCenterX / 12;
    this.cellRow = (this.player.y + this.player.height / 2) / 12;
    // No shot is fired while the cell at the player's centre is flagged CELL_NO_SHOT. cellCol comes
    // from playerCenterX and cellRow from the middle of the sprite's height; cellTypes is indexed column
    // first.
    if (this.cellTypes[this.cellCol][this.cellRow] == CELL_NO_SHOT) {
        return;
    }
    // Searches from the last slot down and fills the first empty one, so at most ten shots exist
    // at once. With every slot taken nothing happens and no energy is spent.
    for (int i = this.bullets.length - 1; i >= 0; --i) {
        if (this.bullets[i] == null) {
            // Energy is taken before the wall test, so a shot blocked at once still costs 2.
            this.consumeEnergy(2);
            if (this.playerFacing == 1) {
                int shotY = this.player.y + startX + 2;
                final int shotX = this.player.x - 2;
                // The tested point is 2 px below and 2 px outward from the spawn position. If it
                // is blocked, only an effect appears and the slot stays empty.
                if (!this.checkPassable(shotX, shotY, 16, false)) {
                    // The 23x22 effect is shifted by 11 on both axes so it sits roughly centred on
                    // the given point.
                    this.addEffect(shotX - 11, shotY - 11);
                    return;
                }
                this.bullets[i] = new Actor(6, 4, 4);
                // insertElementAt at index 1 needs levelObjects to hold at least one element already,
                // otherwise Vector throws.
                this.levelObjects.insertElementAt(this.bullets[i], 1);
                this.bullets[i].setPosition(this.player.x - 4, this.player.y + startX);
                // bulletDirs records which branch created the shot: 1 for facing 1, spawned at
                // the player's x minus 4.
                this.bulletDirs[i] = 1;
                return;
            }
            else {
                int shotY = this.player.y + startX + 2;
                final int shotX = this.player.x + 28 + 2;
                if (!this.checkPassable(shotX, shotY, 16, false)) {
                    this.addEffect(shotX - 11, shotY - 11);
                    return;
                }
                this.bullets[i] = new Actor(6, 4, 4);
                this.levelObjects.insertElementAt(this.bullets[i], 1);
                // Any other facing spawns at the player's x plus 28 and is recorded as kind 2.
                this.bullets[i].setPosition(this.player.x + 28, this.player.y + startX);
                this.bulletDirs[i] = 2;
                return;
            }
        }
    }
  }

private void removeBullet(final int x, final int y, final int index) {
    this.addEffect(x - 11, y - 11);
    // Clearing the slot lets spawnShot reuse it.
    this.levelObjects.removeElement(this.bullets[index]);
    this.bullets[index] = null;
}

/**
 * Tries the horizontal move first. It checks the feet point with 1+margin and a point 12 px higher
 * with margin. If either is blocked, dx becomes 0 and only the vertical move is tried.
 */
private void jumpStepDown(int dx, final int dy, final int margin) {
    if (dx != 0) {
        if (this.checkPassable(this.playerCenterX + dx, this.playerFeetY + dy, 1 + margin, true) && this.checkPassable(this.playerCenterX + dx, this.playerFeetY - CELL_SIZE + dy, margin, true)) {
            this.shiftPlayer(dx, dy);
        }
        else {
            dx = 0;
        }
    }
    if (dx == 0) {
        // A move that stays inside the same 12 px row needs no check.
        if (this.playerFeetY / 12 == (this.playerFeetY + dy) / 12) {
            this.shiftPlayer(0, dy);
            return;
        }
        if (this.checkPassable(this.playerCenterX, this.playerFeetY + dy, 1, true)) {
            this.shiftPlayer(0, dy);
            return;
        }
        // When the vertical move is blocked, the sprite is snapped so its top is 25 px above the
        // next row boundary. For playerFeetY 30 (row 2) this gives (2+1)*12-25 = 11.
        // updatePlayerPosition has to follow setPosition so that playerCenterX and playerFeetY are
        // refreshed.
        this.player.setPosition(this.player.x, (this.playerFeetY / 12 + 1) * 12 - 25);
        this.updatePlayerPosition();
        this.setPlayerState(this.resumeState);
    }
}

/**
 * Works like jumpStepDown but uses isPassable. The diagonal step tests the feet and a point 12 px
 * higher with margin+2. If even the straight vertical step is blocked, the pose becomes 6 and
 * fallSpeed is cleared.
 */
private void jumpStepUp(final int dx, final int dy, final int margin) {
    if (dx != 0 && this.isPassable(this.playerCenterX + dx, this.playerFeetY + dy, margin) && this.isPassable(this.playerCenterX + dx, this.playerFeetY - CELL_SIZE + dy, margin + 2)) {
        this.shiftPlayer(dx, dy);
        return;
    }
    if (this.isPassable(this.playerCenterX, this.playerFeetY - CELL_SIZE + dy, 2)) {
        this.shiftPlayer(0, dy);
        return;
    }
    this.setPlayerState(6);
    this.fallSpeed = '\0';
}

private void addEffect(final int x, final int y) {
    final Actor sprite;
    (sprite = new Actor(5, 23, 22)).setPosition(x, y);
    this.explosions.addElement(sprite);
    // Effects go to the front of levelObjects and are also kept in explosions, which updateEffects uses
    // to animate and drop them.
    this.levelObjects.insertElementAt(sprite, 0);
}

private void updateEffects() {
    if (this.explosions.size() == 0) {
        return;
    }
    Actor sprite = null;
    // Walks backwards so that removing an element does not skip the next one. Each tick an effect
    // rises 2 px and advances one frame. It is removed once the frame wraps to 0, after one full
    // cycle.
    for (int i = this.explosions.size() - 1; i >= 0; --i) {
        (sprite = (Actor)this.explosions.elementAt(i)).setPosition(sprite.x, sprite.y - 2);
        sprite.nextFrame();
        if (sprite.frame == 0) {
            this.explosions.removeElementAt(i);
            this.levelObjects.removeElement(sprite);
        }
    }
}

private void updateDeathDelay() {
    switch (this.playerState) {
        case 14: {
            // In state 14 each tick counts transitionStep up, and reaching 16 switches to phase 11.
            if (++this.transitionStep == 16) {
                this.setPhase(11);
                return;
            }
            break;
        }
    }
}

/**
 * Looks for cells flagged 10 with the given id, scanning row by row. The second match is the
 * destination, so nothing happens with fewer than two matching cells.
 */
private void teleportToTile(final int tileId) {
    int count = 0;
    for (int i = 0; i < this.mapHeight; ++i) {
        for (int j = 0; j < this.mapWidth; ++j) {
            if (this.cellTypes[j][i] == 10 && this.cellIds[j][i] == tileId && ++count == 2) {
                // The tile centre is j*12+6, and subtracting 14 places the point 14 px in from the
                // sprite's left edge there. Column 5 gives 60+6-14 = 52, and row 4 gives y = 48-25
                // = 23.
                this.player.setPosition(j * 12 + 6 - 14, i * 12 - 25);
                this.updatePlayerPosition();
                this.updateScroll();
                return;
            }
        }
    }
}

/**
 * Returns true only when this call registered a new hit.
 */
private boolean checkPlayerHit(final Actor sprite) {
    // A hit counts only while the player is not already dying and the state is not 14. It then
    // costs 250 energy and marks the player hit until 1000 ms past the current clock.
    if (!this.invulnerable && sprite.collidesWith(this.player) && this.playerState != 14) {
        this.consumeEnergy(250);
        this.hitFlash = true;
        this.invulnerableUntil = this.frameTime + 1000L;
        this.invulnerable = true;
        this.addEffect(this.playerCenterX - 11, this.player.y + 12 - 11);
        if (GameCanvas.vibrateEnabled) {
            // The call is wrapped so that an exception from the vibration call cannot abort the
            // hit handling.
            try {
                DeviceControl.startVibra(100, 150L);
            }
            catch (Exception ex) {}
        }
        return true;
    }
    return false;
}


	/**  Moves the passing crawlers and the floater and updates all map objects.  */
	private void updateObjects() {
		if (currentArea == 1 && freezeTicks == 0) {
			for (int i = crawlers.length - 1; i >= 0; i--) {
				// nextInt() may be negative, so the remainder runs from -14 to 14 and equals zero
				// about once in 15 updates; the same test drives every random state change below.
				if (crawlers[i] == null && random.nextInt() % 15 == 0) {
					int dir = Math.abs(random.nextInt() % 2) + 1;
					int rows = (mapHeight - 1) / 3;
					// Math.abs keeps the row index in 0 to rows-1, and rows is zero when mapHeight
					// is below 4, which makes the remainder throw. Index 0 gives (0*3+3)*12-16 =
					// 20, so the 16 pixel tall crawler ends at pixel 36, the top of tile row 3.
					int spawnY = (Math.abs(random.nextInt() % rows) * 3 + 3) * 12 - 16;
					crawlers[i] = new Actor(21, 34, 16);
					crawlers[i].setPosition(dir == 1 ? mapWidth * 12 : -34, spawnY);
					crawlerDirs[i] = (byte) dir;
					// Index 1 puts the actor right after the first element in drawing order, so
					// levelObjects must already hold at least one element.
					levelObjects.insertElementAt(crawlers[i], 1);
				} else if (crawlers[i] != null) {
					if (crawlerDirs[i] == 2) {
						// Probes the bottom corner just past the crawler's front, 34 and 16 being
						// its width and height.
						if (isPassable(crawlers[i].x + 34, crawlers[i].y + 16, 1)) {
							crawlerDirs[i] = 1;
						} else if (crawlers[i].x > mapWidth * 12) {
							levelObjects.removeElement(crawlers[i]);
							crawlers[i] = null;
						} else {
							// Moving right plays the frames backwards. Frames 0 and 3 step 3
							// pixels and frames 1 and 2 step 9; any other frame does not move.
							crawlers[i].previousFrame();
							switch (crawlers[i].frame) {
								case 0:
								case 3:
									crawlers[i].setPosition(crawlers[i].x + 3, crawlers[i].y);
									break;
								case 1:
								case 2:
									crawlers[i].setPosition(crawlers[i].x + 9, crawlers[i].y);
									break;
								default:
									break;
							}
						}
					} else if (isPassable(crawlers[i].x, crawlers[i].y + 16, 1)) {
						crawlerDirs[i] = 2;
					} else if (crawlers[i].x + 34 < 0) {
						levelObjects.removeElement(crawlers[i]);
						crawlers[i] = null;
					} else {
						crawlers[i].nextFrame();
						switch (crawlers[i].frame) {
							case 0:
							case 1:
								crawlers[i].setPosition(crawlers[i].x - 3, crawlers[i].y);
								break;
							case 2:
							case 3:
								crawlers[i].setPosition(crawlers[i].x - 9, crawlers[i].y);
								break;
							default:
								break;
						}
					}
					// Only hurts while the player is above the bottom tile row: with mapHeight 10
					// playerFeetY must be under 107.
					if (crawlers[i] != null && checkPlayerHit(crawlers[i]) && playerFeetY < (mapHeight - 1) * 12 - 1) {
						shiftPlayer(0, 1);
					}
				}
			}
			if (floater.visible) {
				if (floaterDir == 1) {
					floater.setPosition(floater.x - 1, floater.y);
					if (floater.x + 24 < 0) {
						floater.visible = false;
						levelObjects.removeElement(floater);
					}
				} else {
					floater.setPosition(floater.x + 1, floater.y);
					if (floater.x > mapWidth * 12) {
						floater.visible = false;
						levelObjects.removeElement(floater);
					}
				}
				checkPlayerHit(floater);
			} else if (random.nextInt() % 15 == 0) {
				floater.visible = true;
				floaterDir = (byte) (random.nextInt() % 2 + 1);
				int rows = (mapHeight - 1) / 3;
				// Same row choice as the crawlers, less 23 instead of 16; mapHeight below 4 throws
				// here too.
				int spawnY = (Math.abs(random.nextInt() % rows) * 3 + 3) * 12 - 23;
				floater.setPosition(floaterDir == 1 ? mapWidth * 12 : -24, spawnY);
				levelObjects.insertElementAt(floater, 1);
			}
		}
		// Runs backwards and clears a slot once its object is gone, so later passes skip it.
		for (int i = objectInfo.length - 1; i >= 0; i--) {
			if (objects[i] != null) {
				int idx = objectInfo[i][1];
				switch (objectInfo[i][0]) {
					case 1:
						// pickup
						if (objects[i].collidesWith(player)) {
							levelObjects.removeElement(objects[i]);
							bonusesTaken++;
							// The pickup's frame picks its effect: 0 adds 150 energy up to 1000, 1
							// freezes the enemies for 300 updates, and 2 and 3 add ammo, selecting
							// that kind if none is selected yet.
							switch (objects[i].frame) {
								case 0:
									playerEnergy += 150;
									if (playerEnergy > 1000) {
										playerEnergy = 1000;
									}
									break;
								case 1:
									freezeTicks = 300;
									break;
								case 2:
									remoteMineCount++;
									if (activeMineType == -1) {
										activeMineType = 2;
										updateAmmoIcons();
									}
									break;
								case 3:
									mineCount++;
									if (activeMineType == -1) {
										activeMineType = 3;
										updateAmmoIcons();
									}
									break;
								default:
									break;
							}
							objects[i] = null;
						}
						break;
					case 4:
						if (objects[i].collidesWith(player)) {
							levelObjects.removeElement(objects[i]);
							addToInventory(objects[i]);
							objects[i] = null;
						}
						break;
					case 11:
					case 13:
						objects[i].nextFrame();
						if (objects[i].collidesWith(player)) {
							levelObjects.removeElement(objects[i]);
							bonusesTaken++;
							// Centres the popup on a point 5 pixels into the collected object.
							addScoreWithText(1, objects[i].x + 5 - tenPointsWidth / 2, objects[i].y - 9);
							objects[i] = null;
						}
						break;
					case 12:
						{
							// While frozen this enemy neither moves, shoots nor hurts the player;
							// freezeTicks is not counted down here.
							if (freezeTicks > 0) {
								break;
							}
							switch (kind12State[idx]) {
								case 0:
									if (random.nextInt() % 15 == 0) {
										kind12State[idx] = 1;
										break;
									}
									if (random.nextInt() % 15 == 0) {
										kind12State[idx] = 2;
										objects[i].setFrame(0);
									}
									break;
								case 1:
									if (kind12Facing[idx] == 2) {
										// Limits are tile columns times 12 and 17 is the shooter's
										// right edge offset: with kind12RightCol 10 it turns once x
										// passes 103.
										if (objects[i].x + 17 > kind12RightCol[idx] * 12) {
											applyFacing(objects[i], 2, 1);
											kind12Facing[idx] = 1;
										} else {
											objects[i].setPosition(objects[i].x + 2, objects[i].y);
										}
									} else if (objects[i].x < kind12LeftCol[idx] * 12) {
										applyFacing(objects[i], 1, 2);
										kind12Facing[idx] = 2;
									} else {
										objects[i].setPosition(objects[i].x - 2, objects[i].y);
									}
									if (random.nextInt() % 15 == 0) {
										kind12State[idx] = 0;
									}
									break;
								case 2:
									{
										objects[i].nextFrame();
										int shotY = objects[i].y + 11;
										int shotX = kind12Facing[idx] == 1 ? objects[i].x - 10 : objects[i].x + 26;
										// The shot leaves as the frame reaches 1, and the shooter
										// goes back to idle when the frame reaches 3.
										if (objects[i].frame == 1) {
											fireProjectile(shotX, shotY, kind12Facing[idx], 10, 13, 13);
											break;
										}
										if (objects[i].frame == 3) {
											kind12State[idx] = 0;
										}
										break;
									}
								default:
									break;
							}
							checkPlayerHit(objects[i]);
							break;
						}
					case 14:
						{
							if (freezeTicks > 0) {
								break;
							}
							if (kind14Facing[idx] == 2) {
								if (objects[i].x + 29 > kind14RightCol[idx] * 12) {
									applyFacing(objects[i], 2, 1);
									kind14Facing[idx] = 1;
								} else {
									objects[i].setPosition(objects[i].x + 2, objects[i].y);
									objects[i].nextFrame();
								}
							} else if (objects[i].x < kind14LeftCol[idx] * 12) {
								applyFacing(objects[i], 1, 2);
								kind14Facing[idx] = 2;
							} else {
								objects[i].setPosition(objects[i].x - 2, objects[i].y);
								objects[i].nextFrame();
							}
							checkPlayerHit(objects[i]);
							break;
						}
					case 15:
						{
							if (freezeTicks > 0) {
								break;
							}
							switch (kind15State[idx]) {
								case 0:
									objects[i].nextFrame();
									if (random.nextInt() % 15 == 0) {
										kind15State[idx] = 1;
										objects[i].setAnimation(kind15WalkAnim);
										break;
									}
									if (random.nextInt() % 15 == 0) {
										kind15State[idx] = 2;
										objects[i].setAnimation(kind15AttackAnim);
									}
									break;
								case 1:
									if (kind15Facing[idx] == 2) {
										if (objects[i].x + 26 > kind15RightCol[idx] * 12) {
											applyFacing(objects[i], 2, 1);
											kind15Facing[idx] = 1;
										} else {
											objects[i].setPosition(objects[i].x + 4, objects[i].y);
											objects[i].nextFrame();
										}
									} else if (objects[i].x < kind15LeftCol[idx] * 12) {
										applyFacing(objects[i], 1, 2);
										kind15Facing[idx] = 2;
									} else {
										objects[i].setPosition(objects[i].x - 4, objects[i].y);
										objects[i].nextFrame();
									}
									if (random.nextInt() % 15 == 0) {
										kind15State[idx] = 0;
										objects[i].setAnimation(kind15IdleAnim);
									}
									break;
								case 2:
									{
										objects[i].nextFrame();
										int shotY = objects[i].y + 8;
										int shotX = kind15Facing[idx] == 1 ? objects[i].x - 10 : objects[i].x + 26;
										// The attack sequence has one entry, so nextFrame wraps to
										// 0 on the first update in this state and the shot is
										// fired at once.
										if (objects[i].frame == 0) {
											fireProjectile(shotX, shotY, kind15Facing[idx], 17, 10, 5);
											kind15State[idx] = 0;
											objects[i].setAnimation(kind15IdleAnim);
										}
										break;
									}
								default:
									break;
							}
							checkPlayerHit(objects[i]);
							break;
						}
					case 16:
						// exploding object: random explosions over its area, then removed
						if (explosionsLeft > 0) {
							// Each explosion lands at a random point inside the object's width and
							// height, moved 11 pixels up and left. A zero width or height makes
							// the remainder throw.
							addEffect(objects[i].x + Math.abs(random.nextInt() % objects[i].width) - 11,
									objects[i].y + Math.abs(random.nextInt() % objects[i].height) - 11);
							explosionsLeft--;
							break;
						}
						// The object is removed and the stage advanced only when the count is
						// exactly zero.
						if (explosionsLeft == 0) {
							levelObjects.removeElement(objects[i]);
							objects[i] = null;
							clearCellsWithId(1);
						}
						break;
					case 19:
						{
							if (freezeTicks > 0) {
								break;
							}
							switch (kind19State[idx]) {
								case 0:
									objects[i].nextFrame();
									if (random.nextInt() % 15 == 0) {
										kind19State[idx] = 1;
										objects[i].setAnimation(kind19WalkAnim);
										break;
									}
									if (random.nextInt() % 15 == 0) {
										kind19State[idx] = 2;
										objects[i].setAnimation(kind19AttackAnim);
									}
									break;
								case 1:
									if (kind19Facing[idx] == 2) {
										if (objects[i].x + 18 > kind19RightCol[idx] * 12) {
											applyFacing(objects[i], 2, 1);
											kind19Facing[idx] = 1;
										} else {
											objects[i].setPosition(objects[i].x + 2, objects[i].y);
											objects[i].nextFrame();
										}
									} else if (objects[i].x < kind19LeftCol[idx] * 12) {
										applyFacing(objects[i], 1, 2);
										kind19Facing[idx] = 2;
									} else {
										objects[i].setPosition(objects[i].x - 2, objects[i].y);
										objects[i].nextFrame();
									}
									if (random.nextInt() % 15 == 0) {
										kind19State[idx] = 0;
										objects[i].setAnimation(kind19IdleAnim);
									}
									break;
								case 2:
									{
										objects[i].nextFrame();
										int shotY = objects[i].y + 5;
										int shotX = kind19Facing[idx] == 1 ? objects[i].x - 10 : objects[i].x + 18;
										// The guard's attack sequence has two entries, so the
										// frame returns to 0 and the shot is fired on the second
										// update in this state.
										if (objects[i].frame == 0) {
											fireProjectile(shotX, shotY, kind19Facing[idx], 17, 10, 5);
											kind19State[idx] = 0;
											objects[i].setAnimation(kind19IdleAnim);
										}
										break;
									}
								default:
									break;
							}
							checkPlayerHit(objects[i]);
							break;
						}
					default:
						break;
				}
			}
		}
	} // updateObjects ()

	/**  Puts the item into the first free inventory slot.  */
	private void addToInventory(Actor item) {
		for (int i = 0; i < keyIcons.length; i++) {
			if (keyIcons[i] == null) {
				keyIcons[i] = item;
				// Slots fill right to left at x 108, 99, 90 and 81. When all four are taken the
				// item is not stored.
				keyIcons[i].setPosition(108 - i * 9, 3);
				return;
			}
		}
	} // addToInventory ()

	/**  Places the icon of the selected ammo kind in the first slot and the other in the second.  */
	private void updateAmmoIcons() {
		Actor second;
		if (activeMineType == 3) {
			mineHudSprite.setPosition(3, 115);
			second = remoteMineHudSprite;
		} else {
			// With no ammo kind selected the icons stay where they are.
			if (activeMineType != 2) {
				return;
			}
			remoteMineHudSprite.setPosition(3, 115);
			second = mineHudSprite;
		}
		second.setPosition(30, 115);
	} // updateAmmoIcons ()


   /**
    * The block goes one sprite width ahead of the player, or centred on the player when that spot
    * is blocked. For example, facing left puts it at player.x - 8; the fallback player.x + 8 puts
    * its centre (+6) at player.x + 14.
    */
   private void throwRemoteMine() {
      this.remoteMineSprite = new Actor(9, 12, 9);
      this.remoteMineSprite.setFrame(1);
      if (this.playerFacing == 1) {
         if (this.isPassable(this.player.x + 14 - 10 - 6, this.playerFeetY - 9 + 1, 4)) {
            this.remoteMineSprite.setPosition(this.player.x + 14 - 10 - 12, this.playerFeetY - 9 + 1);
         } else {
            this.remoteMineSprite.setPosition(this.player.x + 14 - 6, this.playerFeetY - 9 + 1);
         }

         this.remoteMineSlide = -1;
      } else {
         if (this.isPassable(this.player.x + 14 + 10 + 6, this.playerFeetY - 9 + 1, 8)) {
            this.remoteMineSprite.setPosition(this.player.x + 14 + 10, this.playerFeetY - 9 + 1);
         } else {
            this.remoteMineSprite.setPosition(this.player.x + 14 - 6, this.playerFeetY - 9 + 1);
         }

         this.remoteMineSlide = 1;
      }

      // Index 1 draws the block right after element 0 and beneath everything added later.
      this.levelObjects.insertElementAt(this.remoteMineSprite, 1);
      --this.remoteMineCount;
      // Once the spawns run out, the indicator moves to type 3 if mines spawns remain,
      // otherwise to -1.
      if (this.remoteMineCount == 0) {
         this.activeMineType = (byte)(this.mineCount > 0 ? 3 : -1);
         this.updateAmmoIcons();
      }

   }

   /**
    * This fills the highest free slot. With all five slots taken nothing spawns and mineCount
    * is left as it is.
    */
   private void throwMine() {
      if (this.playerState == 0 || this.playerState == 3) {
         for(int i = this.mines.length - 1; i >= 0; --i) {
            if (this.mines[i] == null) {
               this.mines[i] = new Actor(9, 12, 9);
               this.mines[i].setFrame(0);
               if (this.playerFacing == 1) {
                  if (this.isPassable(this.player.x + 14 - 10 - 6, this.playerFeetY - 9 + 1, 4)) {
                     this.mines[i].setPosition(this.player.x + 14 - 10 - 12, this.playerFeetY - 9 + 1);
                  } else {
                     this.mines[i].setPosition(this.player.x + 14 - 6, this.playerFeetY - 9 + 1);
                  }

                  // The sign of mineStates gives the slide direction and its size indexes
                  // mineSlideSteps. 0 means not sliding.
                  this.mineStates[i] = -1;
               } else {
                  if (this.isPassable(this.player.x + 14 + 10 + 6, this.playerFeetY - 9 + 1, 8)) {
                     this.mines[i].setPosition(this.player.x + 14 + 10, this.playerFeetY - 9 + 1);
                  } else {
                     this.mines[i].setPosition(this.player.x + 14 - 6, this.playerFeetY - 9 + 1);
                  }

                  this.mineStates[i] = 1;
               }

               this.levelObjects.insertElementAt(this.mines[i], 1);
               --this.mineCount;
               if (this.mineCount == 0) {
                  this.activeMineType = (byte)(this.remoteMineCount > 0 ? 2 : -1);
                  this.updateAmmoIcons();
               }
               break;
            }
         }

      }
   }

   /**
    * Each tick the sprite slides 4, 3, 2, then 1 px (10 px at most) until blocked, then falls 8 px
    * while the cell below is clear.
    */
   private void updateMines() {
      for(int i = this.mines.length - 1; i >= 0; --i) {
         if (this.mines[i] != null) {
            if (this.mineStates[i] < 0) {
               if (!this.isPassable(this.mines[i].x + 6 - this.mineSlideSteps[-this.mineStates[i]], this.mines[i].y + 9 - 1, 4)) {
                  this.mineStates[i] = 0;
               } else {
                  this.mines[i].setPosition(this.mines[i].x - this.mineSlideSteps[-this.mineStates[i]], this.mines[i].y);
                  --this.mineStates[i];
                  // Stops after the last speed, so the index never reaches mineSlideSteps.length.
                  if (-this.mineStates[i] == this.mineSlideSteps.length) {
                     this.mineStates[i] = 0;
                  }
               }
            } else if (this.mineStates[i] > 0) {
               if (this.isPassable(this.mines[i].x + 6 + this.mineSlideSteps[this.mineStates[i]], this.mines[i].y + 9 - 1, 8)) {
                  this.mines[i].setPosition(this.mines[i].x + this.mineSlideSteps[this.mineStates[i]], this.mines[i].y);
                  ++this.mineStates[i];
                  if (this.mineStates[i] == this.mineSlideSteps.length) {
                     this.mineStates[i] = 0;
                  }
               } else {
                  this.mineStates[i] = 0;
               }
            }

            if (this.isPassable(this.mines[i].x + 6, this.mines[i].y + 9, 1)) {
               this.mines[i].setPosition(this.mines[i].x, this.mines[i].y + 8);
               if (!this.isPassable(this.mines[i].x + 6, this.mines[i].y + 9, 1)) {
                  // Snaps to the 12 px grid so the 9 px sprite rests on the row edge. For example,
                  // y = 28 gives cellRow = 37 / 12 = 3 and y = 27.
                  this.cellRow = (this.mines[i].y + 9) / 12;
                  this.mines[i].setPosition(this.mines[i].x, this.cellRow * 12 - 9);
               }
            }

            for(int j = this.objects.length - 1; j >= 0; --j) {
               if (this.objects[j] != null) {
                  // Type 2 falls through to the shared hit handling only once sliding has stopped.
                  // Types 15, 19 and 21 are hit at any time.
                  switch(this.objectInfo[j][0]) {
                  case 2:
                     // only hit while the sprite is no longer sliding
                     if (this.mineStates[i] != 0) {
                        break;
                     }
                  case 15:
                  case 19:
                  case 21:
                     if (this.objects[j].collidesWith(this.mines[i])) {
                        this.hitObject(j);
                        // Centres a 22 px effect on the sprite: +6 and +4 reach the middle of its
                        // 12 x 9 box, then -11 steps back half the effect size.
                        this.addEffect(this.mines[i].x + 6 - 11, this.mines[i].y + 4 - 11);
                        this.levelObjects.removeElement(this.mines[i]);
                        this.mines[i] = null;
                     }
                     break;
                  default:
                     break;
                  }

                  // The slot is now free, so no further cells are checked for it.
                  if (this.mines[i] == null) {
                     break;
                  }
               }
            }
         }
      }

   }

   /**
    * Uses the same slide-and-fall rules as updateMines, with remoteMineSlide as the signed
    * speed index.
    */
   private void updateRemoteMine() {
      if (this.remoteMineSprite != null) {
         if (this.remoteMineSlide < 0) {
            if (!this.isPassable(this.remoteMineSprite.x + 6 - this.mineSlideSteps[-this.remoteMineSlide], this.remoteMineSprite.y + 9 - 1, 4)) {
               this.remoteMineSlide = 0;
            } else {
               this.remoteMineSprite.setPosition(this.remoteMineSprite.x - this.mineSlideSteps[-this.remoteMineSlide], this.remoteMineSprite.y);
               --this.remoteMineSlide;
               if (-this.remoteMineSlide == this.mineSlideSteps.length) {
                  this.remoteMineSlide = 0;
               }
            }
         } else if (this.remoteMineSlide > 0) {
            if (this.isPassable(this.remoteMineSprite.x + 6 + this.mineSlideSteps[this.remoteMineSlide], this.remoteMineSprite.y + 9 - 1, 8)) {
               this.remoteMineSprite.setPosition(this.remoteMineSprite.x + this.mineSlideSteps[this.remoteMineSlide], this.remoteMineSprite.y);
               ++this.remoteMineSlide;
               if (this.remoteMineSlide == this.mineSlideSteps.length) {
                  this.remoteMineSlide = 0;
               }
            } else {
               this.remoteMineSlide = 0;
            }
         }

         if (this.isPassable(this.remoteMineSprite.x + 6, this.remoteMineSprite.y + 9, 1)) {
            this.remoteMineSprite.setPosition(this.remoteMineSprite.x, this.remoteMineSprite.y + 8);
            if (!this.isPassable(this.remoteMineSprite.x + 6, this.remoteMineSprite.y + 9, 1)) {
               this.cellRow = (this.remoteMineSprite.y + 9) / 12;
               this.remoteMineSprite.setPosition(this.remoteMineSprite.x, this.cellRow * 12 - 9);
            }
         }

      }
   }

   /**
    * remoteMineSprite must be non-null. Unlike falling sprites, type 2 is hit even while sliding, and
    * type 21 is not hit.
    */
   private void detonateRemoteMine() {
      this.addEffect(this.remoteMineSprite.x + 6 - 11, this.remoteMineSprite.y + 4 - 11);

      for(int i = this.objects.length - 1; i >= 0; --i) {
         if (this.objects[i] != null) {
            switch(this.objectInfo[i][0]) {
            case 2:
            case 15:
            case 19:
               if (this.objects[i].collidesWith(this.remoteMineSprite)) {
                  this.hitObject(i);
               }
               break;
            default:
               break;
            }
         }
      }

      this.levelObjects.removeElement(this.remoteMineSprite);
      this.remoteMineSprite = null;
   }

   /**
    * The guard on state 12 makes this run only once per transition. maxUnlockedLevel keeps the highest
    * level reached below 9.
    */
   private void advanceLevel() {
      if (this.gameState != 12) {
         ++this.currentLevel;
         this.setPhase(12);
         if (this.currentLevel < 9 && this.currentLevel > this.maxUnlockedLevel) {
            this.maxUnlockedLevel = this.currentLevel;
         }

      }
   }

   /**
    * References are dropped before System.gc() so the level's memory can be reclaimed.
    */
   private void freeLevelData(boolean freeCachedImages) {
      if (freeCachedImages) {
         this.tileImages = null;
      }

      this.animTileLayer = null;
      this.animTileGroups = null;
      this.animTileFrames = null;
      clearArray(this.keyIcons);
      clearArray(this.enemyBullets);
      clearArray(this.bullets);
      clearArray(this.mines);
      this.remoteMineSprite = null;
      System.gc();
   }

   /**
    * Only these image slots are released; the others stay loaded between levels.
    */
   private void clearImages() {
      images[0] = null;
      images[22] = null;
      images[18] = null;
      images[15] = null;
      images[17] = null;
      images[19] = null;
      images[21] = null;
      images[20] = null;
      images[14] = null;
      images[12] = null;
      images[10] = null;
      images[11] = null;
      images[13] = null;
      this.floater = null;
      this.crawlers = null;
      this.crawlerDirs = null;

      for(int i = 0; i < 4; ++i) {
         spriteFrames[0][i] = null;
         spriteFrames[22][i] = null;
         spriteFrames[18][i] = null;
         spriteFrames[15][i] = null;
         spriteFrames[17][i] = null;
         spriteFrames[19][i] = null;
         spriteFrames[21][i] = null;
         spriteFrames[20][i] = null;
         spriteFrames[14][i] = null;
         spriteFrames[12][i] = null;
         spriteFrames[10][i] = null;
         spriteFrames[11][i] = null;
         spriteFrames[13][i] = null;
      }

      System.gc();
   }

   private static void clearArray(Object[] array) {
      for(int i = 0; i < array.length; ++i) {
         array[i] = null;
      }

   }

   private final void createSettings() {
      RecordStore store = null;

      // Deleting first means the reopened store is empty, so it always holds exactly one record.
      // An error here, such as no store existing yet, is ignored.
      try {
         RecordStore.deleteRecordStore("A");
      } catch (Exception e) {
      }

      try {
         store = RecordStore.openRecordStore("A", true);
         if (store.getNumRecords() == 0) {
            // Record layout: boolean hintsEnabled, int tick, boolean vibrateEnabled, int maxUnlockedLevel, 10
            // bytes in all. Any reader must use this order.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            output.writeBoolean(this.hintsEnabled);
            output.writeInt(tick);
            output.writeBoolean(vibrateEnabled);
            output.writeInt(this.maxUnlockedLevel);
            // settingsRecordId takes the id of the new record.
            settingsRecordId = store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      } finally {
         // Any error on this close, including a store that never opened, is ignored.
         try {
            store.closeRecordStore();
         } catch (Throwable t) {
         }

      }

   }

    /**
     * Record "A" is boolean, int, boolean, int, the same order saveSettings writes. The record id
     * is kept in settingsRecordId. Any failure, including a missing store, calls createSettings.
     */
    private void loadSettings() {
        RecordStore r = null;
        try {
            RecordEnumeration re;
            byte buf[];
            r = RecordStore.openRecordStore("A", false);
            re = r.enumerateRecords(null, null, false);
            settingsRecordId = re.nextRecordId();
            buf = r.getRecord(settingsRecordId);
            DataInputStream dn = new DataInputStream(new ByteArrayInputStream(buf));
            hintsEnabled = dn.readBoolean();
            tick = dn.readInt();
            vibrateEnabled = dn.readBoolean();
            maxUnlockedLevel = dn.readInt();
            r.closeRecordStore();
        } catch (Exception e) {
            createSettings();
        } finally {
            try {
                // Runs on the failure path too. Errors here, including a null r when opening
                // failed, are ignored.
                r.closeRecordStore();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Overwrites record settingsRecordId, so loadSettings must have found it first. Failures are dropped
     * silently.
     */
    public final void saveSettings() {
        RecordStore r = null;
        byte bArray[];
        try {
            r = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bo);
            ds.writeBoolean(hintsEnabled);
            ds.writeInt(tick);
            ds.writeBoolean(vibrateEnabled);
            ds.writeInt(maxUnlockedLevel);
            bArray = bo.toByteArray();
            r.setRecord(settingsRecordId, bArray, 0, bArray.length);
            r.closeRecordStore();
        } catch (Exception e) {
        } finally {
            try {
                r.closeRecordStore();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Record "H" holds hiscoreCount pairs of UTF name and int score, then a UTF hint. hiscoreCount
     * itself is not stored, so changing it misreads or rejects old records. The arrays need at
     * least hiscoreCount slots.
     */
    private void loadScores() {
        RecordStore r = null;
        boolean bool = true;
        try {
            RecordEnumeration re;
            byte buf[];
            r = RecordStore.openRecordStore("H", false);
            re = r.enumerateRecords(null, null, false);
            scoreRecordId = re.nextRecordId();
            buf = r.getRecord(scoreRecordId);
            DataInputStream dn = new DataInputStream(new ByteArrayInputStream(buf));
            for (int i = 0; i < hiscoreCount; i++) {
                hiscoreNames[i] = dn.readUTF();
                hiscoreValues[i] = dn.readInt();
                // A stored name equal to this marker clears damageEnabled.
                if (hiscoreNames[i].equals("GD3434"))
                    damageEnabled = false;
            }
            playerName = dn.readUTF();
            r.closeRecordStore();
        } catch (Exception e) {
            bool = false;
        } finally {
            try {
                r.closeRecordStore();
            } catch (Throwable t) {
            }
        }
        // Any read failure, including a short record, replaces the whole table with defaults.
        if (!bool)
            createDefaultScores();
    }

    private final void createDefaultScores() {
        RecordStore r = null;
        byte bArray[];
        try {
            // Deleting first leaves the reopened store empty, so the default record gets written.
            RecordStore.deleteRecordStore("H");
        } catch (Exception e) {
        }
        try {
            r = RecordStore.openRecordStore("H", true);
            if (r.getNumRecords() == 0) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream ds = new DataOutputStream(bo);
                for (int i = 0; i < hiscoreCount; i++) {
                    hiscoreNames[i] = "NONAME";
                    hiscoreValues[i] = 10;
                    ds.writeUTF(hiscoreNames[i]);
                    ds.writeInt(hiscoreValues[i]);
                }
                playerName = "";
                ds.writeUTF(playerName);
                bArray = bo.toByteArray();
                // saveScores overwrites this record id later.
                scoreRecordId = r.addRecord(bArray, 0, bArray.length);
            }
            r.closeRecordStore();
        } catch (Exception e) {
        } finally {
            try {
                r.closeRecordStore();
            } catch (Throwable t) {
            }
        }
    }

    private void saveScores() {
        RecordStore r = null;
        byte bArray[];
        try {
            r = RecordStore.openRecordStore("H", false);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bo);
            for (int i = 0; i < hiscoreCount; i++) {
                ds.writeUTF(hiscoreNames[i]);
                ds.writeInt(hiscoreValues[i]);
            }
            ds.writeUTF(playerName);
            bArray = bo.toByteArray();
            r.setRecord(scoreRecordId, bArray, 0, bArray.length);
            r.closeRecordStore();
        } catch (Exception e) {
        } finally {
            try {
                r.closeRecordStore();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Arguments are x, y, width and height. Six nested one-pixel borders stop 15-16 px short of
     * the corners, where 16x16 sprites are drawn. Sizes under about 32 make the lines cross.
     */
    private void drawWindow(int x, int y, int w, int h) {
        graphics.setColor(0, 0, 0);
        graphics.drawLine(x + 1, y + 15, x + 1, (y + h) - 16);
        graphics.drawLine(x + 16, y, (x + w) - 17, y);
        graphics.drawLine((x + w) - 3, y + 15, (x + w) - 3, (y + h) - 16);
        graphics.drawLine(x + 16, (y + h) - 1, (x + w) - 17, (y + h) - 1);
        graphics.setColor(192, 211, 235);
        graphics.drawLine(x + 2, y + 15, x + 2, (y + h) - 16);
        graphics.drawLine(x + 16, y + 1, (x + w) - 17, y + 1);
        graphics.drawLine((x + w) - 4, y + 15, (x + w) - 4, (y + h) - 16);
        graphics.drawLine(x + 16, (y + h) - 2, (x + w) - 17, (y + h) - 2);
        graphics.setColor(86, 112, 144);
        graphics.drawLine(x + 3, y + 15, x + 3, (y + h) - 16);
        graphics.drawLine(x + 16, y + 2, (x + w) - 17, y + 2);
        graphics.drawLine((x + w) - 5, y + 15, (x + w) - 5, (y + h) - 16);
        graphics.drawLine(x + 16, (y + h) - 3, (x + w) - 17, (y + h) - 3);
        // The interior takes this colour; the later colours only draw border lines.
        graphics.fillRect(x + 7, y + 6, w - 14, h - 12);
        graphics.setColor(114, 149, 192);
        graphics.drawLine(x + 4, y + 15, x + 4, (y + h) - 16);
        graphics.drawLine(x + 16, y + 3, (x + w) - 17, y + 3);
        graphics.drawLine((x + w) - 6, y + 15, (x + w) - 6, (y + h) - 16);
        graphics.drawLine(x + 16, (y + h) - 4, (x + w) - 17, (y + h) - 4);
        graphics.setColor(57, 75, 96);
        graphics.drawLine(x + 5, y + 15, x + 5, (y + h) - 16);
        graphics.drawLine(x + 16, y + 4, (x + w) - 17, y + 4);
        graphics.drawLine((x + w) - 7, y + 15, (x + w) - 7, (y + h) - 16);
        graphics.drawLine(x + 16, (y + h) - 5, (x + w) - 17, (y + h) - 5);
        graphics.setColor(72, 93, 120);
        graphics.drawLine(x + 6, y + 15, x + 6, (y + h) - 16);
        graphics.drawLine(x + 16, y + 5, (x + w) - 17, y + 5);
        graphics.drawLine((x + w) - 8, y + 15, (x + w) - 8, (y + h) - 16);
        graphics.drawLine(x + 16, (y + h) - 6, (x + w) - 17, (y + h) - 6);
        // Corners are drawn with directions 0, 1, 2, 3 in turn. This relies on direction 0 on
        // entry, and direction is reset to 0 at the end.
        windowCorner.setPosition(x, (y + h) - 15);
        windowCorner.draw(graphics);
        windowCorner.turn(1);
        windowCorner.setPosition((x + w) - 16, (y + h) - 15);
        windowCorner.draw(graphics);
        windowCorner.turn(2);
        windowCorner.setPosition(x, y);
        windowCorner.draw(graphics);
        windowCorner.turn(3);
        windowCorner.setPosition((x + w) - 16, y);
        windowCorner.draw(graphics);
        windowCorner.turn(0);
    }

    private void loadPalette() {
        try {
            // 765 bytes is 255 RGB entries, matching the colNo 0xff used by loadSprites.
            paletteData = new byte[765];
            InputStream file = getClass().getResourceAsStream("/p.b");
            file.read(paletteData, 0, paletteData.length);
            file.close();
        } catch (Exception e) {
        }
    }

    // Builds an indexed-colour PNG in memory (IHDR, PLTE, optional tRNS, stored IDAT, IEND)
    // from raw palette indices, optionally rotated or mirrored according to rot.
    private static Image createPng(int width, int height, int colNo, byte[] imBuffer, byte[] palette, int transparent, int rot, int ofs, int ofs2) {
        int fl;
        int s1;
        int s2;
        int direction;
        // rot 4 and 5 turn the image a quarter turn, so output width and height swap. imBuffer is
        // still read with the original width, which is now height.
        if (rot > 3) {
            direction = width;
            width = height;
            height = direction;
        }
        // Fixed part is 80 bytes: signature plus IHDR 33, PLTE framing 12, IDAT framing 12 plus
        // 11, IEND 12. Then 3 bytes per palette entry and one filter byte per row. For example,
        // 12x12 with 255 colours is 80 + 765 + 156 = 1001.
        pngSize = 80 + (3 * colNo);
        pngSize += (1 + width) * height;
        if (transparent > -1) {
            // tRNS adds 12 bytes of length, type and CRC plus transparent+1 alpha entries.
            pngSize += 13 + transparent;
        }
        pngData = new byte[pngSize];
        for (int b = 0; b < pngHeader.length; b++) {
            pngData[b] = pngHeader[b];
        }
        // Only the low byte of each dimension is written, so width and height must not exceed 255.
        pngData[19] = (byte) width;
        pngData[23] = (byte) height;
        // pngPos is the write cursor that writeInt advances.
        pngPos = 29;
        // The CRC starts after the signature and length, at offset 12, and covers the chunk type
        // plus the 13 IHDR data bytes.
        writeInt(crc32(pngData, 12, 17));
        writeInt(3 * colNo);
        chunkStart = pngPos;
        // PLTE chunk type, as a big-endian int.
        writeInt(1347179589);
        for (int i = 0; i < colNo * 3; i++) {
            // ofs2 skips that many palette entries, so palette needs at least (ofs2 + colNo) * 3
            // bytes.
            pngData[pngPos++] = palette[i + ((ofs2) * 3)];
        }
        writeInt(crc32(pngData, chunkStart, pngPos - chunkStart));
        if (transparent > -1) {
            // Entries below index transparent get alpha 255 and that index gets alpha 0. Later
            // entries default to opaque.
            writeInt(1 + transparent);
            chunkStart = pngPos;
            // tRNS chunk type.
            writeInt(1951551059);
            for (int i = 0; i < transparent; i++)
                pngData[pngPos++] = (byte) 255;
            pngData[pngPos++] = 0;
            writeInt(crc32(pngData, chunkStart, pngPos - chunkStart));
        }

        direction = (1 + width) * height;
        // 11 is the 2-byte zlib header, the 5-byte stored-block header and the 4-byte Adler-32.
        writeInt(11 + direction);
        chunkStart = pngPos;
        // IDAT chunk type.
        writeInt(1229209940);
        // A zlib header then one final stored deflate block, so no compression is done. The 16-bit
        // block length holds because the 255 limit gives at most (1+255)*255 = 65280 bytes.
        pngData[pngPos++] = 120;
        pngData[pngPos++] = (byte) 218;
        pngData[pngPos++] = 1;
        pngData[pngPos++] = (byte) (direction & 255);
        pngData[pngPos++] = (byte) (direction >>> 8 & 255);
        // NLEN is the ones' complement of each LEN byte, as deflate requires.
        pngData[pngPos] = (byte) (~pngData[pngPos - 2]);
        ++pngPos;
        pngData[pngPos] = (byte) (~pngData[pngPos - 2]);
        ++pngPos;
        // fl marks the raw scanlines that Adler-32 is computed over.
        fl = pngPos;
        switch (rot) {
            case 0: {
                int x = ofs;
                for (int y = 0; y < height; ++y) {
                    // Each scanline starts with filter type 0 (none).
                    pngData[pngPos++] = 0;
                    for (int x1 = 0; x1 < width; ++x1) {
                        pngData[pngPos++] = imBuffer[x++];
                    }
                }
            }
            break;
            // Case 1 mirrors each row left to right, case 2 reverses row order, and case 3 does
            // both, a half turn.
            case 1: {
                int y;
                int y1;
                for (y1 = 0; y1 < height; ++y1) {
                    y = (y1 + 1) * width + ofs - 1;
                    pngData[pngPos++] = 0;
                    for (int x2 = 0; x2 < width; ++x2) {
                        pngData[pngPos++] = imBuffer[y--];
                    }
                }
            }
            break;
            case 2: {
                int y2;
                int x;
                for (y2 = 0; y2 < height; ++y2) {
                    x = (height - y2 - 1) * width + ofs;
                    pngData[pngPos++] = 0;
                    for (int x1 = 0; x1 < width; ++x1) {
                        pngData[pngPos++] = imBuffer[x++];
                    }
                }
            }
            break;
            case 3: {
                int y3;
                int x;
                for (y3 = 0; y3 < height; ++y3) {
                    x = (height - y3) * width - 1 + ofs;
                    pngData[pngPos++] = 0;
                    for (int x1 = 0; x1 < width; ++x1) {
                        pngData[pngPos++] = imBuffer[x--];
                    }
                }
            }
            break;
            case 4: {
                // Quarter turn clockwise: output (x1, y) takes source row width-1-x1, column y.
                int x = (width - 1) * height + ofs;
                for (int y = 0; y < height; ++y) {
                    int y1 = x + y;
                    pngData[pngPos++] = 0;
                    for (int x1 = 0; x1 < width; ++x1) {
                        pngData[pngPos++] = imBuffer[y1];
                        y1 -= height;
                    }
                }
            }
            break;
            case 5: {
                // Quarter turn the other way: output (x1, y) takes source row x1, column
                // height-1-y.
                int x = height + ofs - 1;
                for (int y = 0; y < height; ++y) {
                    int y1 = x - y;
                    pngData[pngPos++] = 0;
                    for (int x1 = 0; x1 < width; ++x1) {
                        pngData[pngPos++] = imBuffer[y1];
                        y1 += height;
                    }
                }
            }
            break;
        }

        // Adler-32 checksum of the uncompressed image data
        s1 = 1;
        s2 = 0;
        for (int i = 0; i < direction; ++i) {
            s2 = (s1 += (pngData[fl + i] & 0xFF)) + s2;
            // Reducing every step keeps both sums far from int overflow.
            s1 %= 65521;
            s2 %= 65521;
        }
        writeInt((s2 << 16) | s1);
        // The IDAT CRC spans the type and all data, including the Adler-32.
        writeInt(crc32(pngData, chunkStart, pngPos - chunkStart));
        for (int i = 0; i < pngFooter.length; ++i) {
            pngData[pngPos++] = pngFooter[i];
        }
        Image instance = Image.createImage(pngData, 0, pngPos);
        // pngData and the cursor are static, so createPng must not run twice at once. Dropping the
        // buffer lets it be collected.
        GameCanvas.pngData = null;
        return instance;
    }

    /**
     * Big-endian, as PNG requires. It advances pngPos by 4.
     */
    private static void writeInt(long value) {
        pngData[pngPos++] = (byte) ((value >>> 24) & 255);
        pngData[pngPos++] = (byte) ((value >>> 16) & 255);
        pngData[pngPos++] = (byte) ((value >>> 8) & 255);
        pngData[pngPos++] = (byte) (value & 255);
    }

    private static long crc32(byte[] b, int ofs, int length) {
        int c = -1;
        while (--length >= 0) {
            // Table-driven reflected CRC-32 from all ones. crcTable has no initializer here and
            // must be filled before the first PNG is built.
            c = crcTable[(c ^ b[ofs++]) & 255] ^ c >>> 8;
        }
        return ~c & 0xffffffffL;
    }

    private void drawMap(Graphics g) {
        // Tiles are 12 px in a 128x128 view, and arrays are indexed [column][row]. With viewHeight
        // 128, rows y..y+11 are drawn. Only the end indices are clamped, so scroll must stay
        // non-negative.
        g.setClip(0, 0, 128, 128);
        int x = (viewX / 12);
        int y = (viewY / 12);
        int ex = (x + 11);
        int ey = (y + (viewHeight /12 + 1));
        if (ex >= backTiles.length) {
            ex = backTiles.length - 1;
        }
        if (ey >= backTiles[0].length) {
            ey = backTiles[0].length - 1;
        }
        g.translate(-viewX, -viewY);
        for (int iy = y, cy = (y * 12); iy <= ey; ++iy, cy += 12) {
            for (int ix = x, cx = (x * 12); ix <= ex; ++ix, cx += 12) {
                // 0 means empty. Value v draws tileImages[v-1], read unsigned so 128..255 work.
                // Later layers draw over earlier ones.
                if (backTiles[ix][iy] != 0) {
                    // Anchor 20 is TOP|LEFT.
                    g.drawImage(tileImages[unsignedByte(backTiles[ix][iy]) - 1], cx, cy, 20);
                }
                if (frontTiles[ix][iy] != 0) {
                    g.drawImage(tileImages[unsignedByte(frontTiles[ix][iy]) - 1], cx, cy, 20);
                }
                if (animTileLayer != null) {
                    if (animTileLayer[ix][iy] != 0) {
                        g.drawImage(tileImages[animTileTables[currentArea][animTileLayer[ix][iy] - 1][animTileFrames[animTileLayer[ix][iy] - 1]] - 1], cx, cy, 20);
                    }
                }
            }
        }
        g.translate(viewX, viewY);
    }  private void loadSprites(int i, byte[] palette) {
        DataInputStream is;
        byte[] imBuffer;
        Image im;
        short w, h, count;
        try {
            is = new DataInputStream(X.instance.getClass().getResourceAsStream("/" + resourceNames[i] + ".b"));
            // Layout is a count byte, then per frame a width byte, a height byte and width*height
            // palette indices. Index 0 is made transparent.
            count = (short) is.readUnsignedByte();
            for (int c = 0; c < count; ++c) {
                w = (short) is.readUnsignedByte();
                h = (short) is.readUnsignedByte();
                imBuffer = new byte[w * h];
                is.read(imBuffer, 0, imBuffer.length);
                im = createPng(w, h, 0xff, imBuffer, palette, 0, 0, 0, 0);
                if (c == 0) {
                    images[i] = im;
                    spriteFrames[i][0] = new Image[count];
                }
                spriteFrames[i][0][c] = im;
                // Set 1 holds left-right mirrors. For index 2, frames 10-12 get none and stay
                // null.
                if (i == 15 || i == 17 || i == 19 || i == 14 || (i == 2 && c != 10 && c != 11 && c != 12) || i == 12) {
                    if (c == 0) {
                        spriteFrames[i][1] = new Image[count];
                    }
                    spriteFrames[i][1][c] = createPng(w, h, 0xff, imBuffer, palette, 0, 1, 0, 0);
                }
                // Index 7 also gets a vertical flip and a half turn, in sets 2 and 3.
                if (i == 7) {
                    if (c == 0) {
                        spriteFrames[i][1] = new Image[count];
                        spriteFrames[i][2] = new Image[count];
                        spriteFrames[i][3] = new Image[count];
                    }
                    spriteFrames[i][1][c] = createPng(w, h, 0xff, imBuffer, palette, 0, 1, 0, 0);
                    spriteFrames[i][2][c] = createPng(w, h, 0xff, imBuffer, palette, 0, 2, 0, 0);
                    spriteFrames[i][3][c] = createPng(w, h, 0xff, imBuffer, palette, 0, 3, 0, 0);
                }
                // Reclaims each frame's PNG buffer before the next frame.
                System.gc();
            }
            is.close();
        } catch (Exception e) {
        }
        // These sets become the tiles drawMap indexes. If loading stopped early, the missing
        // frames are null.
        if (i == 0 || i == 22 || i==18) {
            tileImages = spriteFrames[i][0];
        }
    }

	// Unsigned value of one cell of a byte layer, indexed [column][row].
	private static int getCell(byte[][] layer, int column, int row) {
		return unsignedByte(layer[column][row]);
	}

	private static void setCell(byte[][] layer, int column, int row, int value) {
		layer[column][row] = (byte) value;
	}

	// Adds points to the score and rebuilds the HUD score text: the score padded to four digits
	// plus a "0", right-aligned 3 px from x = 128. Points above 0 also restart the "+n0" popup at
	// (x, y).
	private void addScoreWithText(int points, int x, int y) {
		scoreTens += points;
		if (points > 0) {
			popupText = points + "0";
			popupTicks = 0;
		}
		scoreText = (scoreTens > 999 ? "" : scoreTens > 99 ? "0" : scoreTens > 9 ? "00" : "000")
				+ scoreTens + "0";
		scoreTextX = 128 - stringPixelWidth(scoreText) - 3;
		popupX = x;
		popupY = y;
	}

	// An enemy shot of the given kind and size in the highest free slot; dropped when all 10 are
	// in use. Kind 10 has no mirrored frames, so it is not turned.
	private void fireProjectile(int x, int y, int direction, int kind, int width, int height) {
		for (int i = enemyBullets.length - 1; i >= 0; i--) {
			if (enemyBullets[i] == null) {
				enemyBullets[i] = new Actor(kind, width, height);
				if (kind != 10) {
					applyFacing(enemyBullets[i], 2, direction);
				}
				enemyBullets[i].setPosition(x, y);
				enemyBulletDirs[i] = (byte) direction;
				levelObjects.insertElementAt(enemyBullets[i], 1);
				return;
			}
		}
	}

	// Clears the drawn tile of every cell with the given id; a type-14 cell takes its parameter
	// as its passability bits.
	private void clearCellsWithId(int id) {
		for (int column = 0; column < mapWidth; column++) {
			for (int row = 0; row < mapHeight; row++) {
				if (cellIds[column][row] == id) {
					if (cellTypes[column][row] == 14) {
						cellPassBits[column][row] = cellParams[column][row];
					}
					setCell(frontTiles, column, row, 0);
					animTileLayer[column][row] = 0;
				}
			}
		}
	}

	// Hit on object index: the player loses 100 energy; an enemy loses one hit point, and at 0 it
	// is removed and counted. Each enemy hit scores.
	private void hitObject(int index) {
		int points = 0;
		boolean killed = false;
		switch (objectInfo[index][0]) {
		case 2:
			consumeEnergy(100);
			hitFlash = true;
			if (vibrateEnabled) {
				try {
					DeviceControl.startVibra(100, 150L);
				} catch (Exception ex) {
				}
			}
			break;
		case 12:
			points = 3;
			kind12Health[objectInfo[index][1]]--;
			killed = kind12Health[objectInfo[index][1]] == 0;
			break;
		case 14:
			points = 2;
			kind14Health[objectInfo[index][1]]--;
			killed = kind14Health[objectInfo[index][1]] == 0;
			break;
		case 15:
			points = 2;
			kind15Health[objectInfo[index][1]]--;
			killed = kind15Health[objectInfo[index][1]] == 0;
			break;
		case 19:
			points = 3;
			kind19Health[objectInfo[index][1]]--;
			killed = kind19Health[objectInfo[index][1]] == 0;
			break;
		default:
			break;
		}
		addEffect(objects[index].x + objects[index].width / 2 - 11, objects[index].y + objects[index].height / 2 - 11);
		if (points > 0) {
			addScoreWithText(points,
					objects[index].x + objects[index].width / 2 - stringPixelWidth(points + "0") / 2,
					objects[index].y - 9);
		}
		if (killed) {
			levelObjects.removeElement(objects[index]);
			objects[index] = null;
			enemiesDestroyed++;
		}
	}

	// Jetpack: while on it animates, switched off it returns to standing; switched on from a
	// standing, walking, jumping, falling or ladder state it rises 5 px.
	private void updateJetpack() {
		if (playerState == 9) {
			if (jetpackOn) {
				player.nextFrame();
			} else {
				setPlayerState(0);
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
				setPlayerState(9);
				if (isPassable(playerCenterX, player.y + 5 - 5, 2)) {
					shiftPlayer(0, -5);
				}
				break;
			case 12:
				break;
			default:
				jetpackOn = false;
			}
		}
	}

	// Moves the player's shots (7 px) and the enemies' shots (9 px). A player shot switches a
	// type-4 lever, opens a type-9 secret room, and hits enemies and the exploding object. An
	// enemy shot that reaches the player costs 100 energy.
	private void updateShots() {
		for (int i = bullets.length - 1; i >= 0; i--) {
			if (bullets[i] == null) {
				continue;
			}
			int shotX = bullets[i].x + 2;
			int shotY = bullets[i].y + 2;
			if (!checkPassable(shotX, shotY, 16, false)) {
				removeBullet(shotX, shotY, i);
				continue;
			}
			int cellType = cellValue(shotX, shotY, 0);
			int cellId = cellValue(shotX, shotY, 2);
			switch (cellType) {
			case 4:
				toggleTile(shotX / 12, shotY / 12);
				toggleHazards(4, cellId);
				removeBullet(shotX, shotY, i);
				break;
			case 9:
				clearCellsWithId(cellId);
				cellTypes[shotX / 12][shotY / 12] = 0;
				secretRoomFound = true;
				removeBullet(shotX, shotY, i);
				break;
			default:
				break;
			}
			if (bullets[i] == null) {
				continue;
			}
			if (bulletDirs[i] == 1) {
				bullets[i].setPosition(bullets[i].x - 7, bullets[i].y);
			} else {
				bullets[i].setPosition(bullets[i].x + 7, bullets[i].y);
			}
			for (int j = 0; j < objectInfo.length; j++) {
				if (objects[j] == null) {
					continue;
				}
				switch (objectInfo[j][0]) {
				case 12:
				case 14:
				case 15:
				case 19:
				case 21:
					if (bullets[i].collidesWith(objects[j])) {
						hitObject(j);
						levelObjects.removeElement(bullets[i]);
						bullets[i] = null;
					}
					break;
				case 16:
					if (bullets[i].collidesWith(objects[j])) {
						addEffect(bullets[i].x + bullets[i].width / 2 - 11, bullets[i].y + bullets[i].height / 2 - 11);
						kind16Health[objectInfo[j][1]]--;
						if (kind16Health[objectInfo[j][1]] == 0) {
							explosionsLeft = 15;
						}
						levelObjects.removeElement(bullets[i]);
						bullets[i] = null;
					}
					break;
				default:
					break;
				}
				if (bullets[i] == null) {
					break;
				}
			}
		}
		for (int i = enemyBullets.length - 1; i >= 0; i--) {
			if (enemyBullets[i] == null) {
				continue;
			}
			enemyBullets[i].nextFrame();
			if (!checkPassable(enemyBullets[i].x + enemyBullets[i].width / 2,
					enemyBullets[i].y + enemyBullets[i].height / 2, 16, false)) {
				levelObjects.removeElement(enemyBullets[i]);
				enemyBullets[i] = null;
			} else if (enemyBullets[i].collidesWith(player)) {
				addEffect(playerCenterX - 11, player.y + 12 - 11);
				levelObjects.removeElement(enemyBullets[i]);
				enemyBullets[i] = null;
				consumeEnergy(100);
				hitFlash = true;
			} else if (enemyBulletDirs[i] == 1) {
				enemyBullets[i].setPosition(enemyBullets[i].x - 9, enemyBullets[i].y);
			} else if (enemyBulletDirs[i] == 2) {
				enemyBullets[i].setPosition(enemyBullets[i].x + 9, enemyBullets[i].y);
			}
		}
	}

	// The cell 5 px below the sprite top. A message cell (type 1) shows its hint page on the
	// first visit with HINTS on, or whenever the 0 key asks; then true is returned.
	private boolean checkMessageCell(boolean keyPressed) {
		cellCol = playerCenterX / 12;
		cellRow = (player.y + 5) / 12;
		if (cellCol < 0 || cellRow < 0 || cellCol >= cellTypes.length || cellRow >= cellTypes[0].length) {
			return false;
		}
		switch (cellTypes[cellCol][cellRow]) {
		case 1:
			// The high bit of the cell parameter marks a visited message cell.
			boolean first = (cellParams[cellCol][cellRow] >> 7 & 1) == 0;
			if ((first && hintsEnabled) || keyPressed) {
				levelStartTime = System.currentTimeMillis() - levelStartTime;
				textLines = wrapText(texts[38], titleFont, 104);
				setPhase(20);
				refresh();
				if (first) {
					cellParams[cellCol][cellRow] |= 0x80;
				}
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	// The cell the feet are in: active hazards (type 5: 150, types 11/12: 250) and type 16 (250)
	// hurt once per blink period; type 7 ends the level.
	private void checkFeetCell() {
		cellCol = playerCenterX / 12;
		cellRow = playerFeetY / 12;
		if (cellCol < 0 || cellRow < 0 || cellCol >= cellTypes.length || cellRow >= cellTypes[0].length) {
			return;
		}
		int amount = 0;
		switch (cellTypes[cellCol][cellRow]) {
		case 5:
			if (cellParams[cellCol][cellRow] == 1) {
				amount = 150;
			}
			break;
		case 7:
			advanceLevel();
			break;
		case 11:
		case 12:
			if (cellParams[cellCol][cellRow] == 1) {
				amount = 250;
			}
			break;
		case 16:
			amount = 250;
			break;
		default:
			break;
		}
		if (amount > 0 && !invulnerable && playerState != 14) {
			consumeEnergy(amount);
			hitFlash = true;
			invulnerableUntil = frameTime + 1000L;
			invulnerable = true;
			addEffect(playerCenterX - 11, player.y + 12 - 11);
			if (vibrateEnabled) {
				try {
					DeviceControl.startVibra(100, 150L);
				} catch (Exception ex) {
				}
			}
		}
	}

	// End of a run: name entry when the score beats the table's last entry, else back to the main
	// menu over the area's title map.
	private void finishRound() {
		if (scoreTens * 10 > hiscoreValues[hiscoreCount - 1]) {
			setPhase(19);
		} else {
			updateArea();
			loadLevel(currentArea);
			setPhase(3);
		}
	}

	// Closing black bars over the game while the fade counter runs from 6 to 15: top and bottom
	// bars grow to 63 px each, then two strips close the 2 px gap from the sides.
	private void drawFadeBars() {
		if (transitionStep > 5) {
			graphics.setClip(0, 0, 128, 128);
			int barHeight = 63;
			if (transitionStep < 11) {
				barHeight = (transitionStep - 5 << 8 << 8) / 1280 * 16128 >> 8 >> 8;
			}
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 128, barHeight);
			graphics.fillRect(0, 128 - barHeight, 128, barHeight);
			if (transitionStep > 10) {
				int side = (transitionStep - 10 << 8 << 8) / 1280 * 16128 >> 8 >> 8;
				graphics.fillRect(0, barHeight, side, 2);
				graphics.fillRect(128 - side, barHeight, side, 2);
			}
		}
	}

	// A level object: kind, position, facing direction, size and animation frame.
	/**
	 * direction selects one of the four frame lists in spriteFrames[kind].
	 */
	public static final class Actor {
		public byte kind;
		public int x;
		public int y;
		public byte direction;
		public short width;
		public short height;
		public byte frame;
		public boolean visible;
		public int[] animation = null;

		public Actor(int kind, int width, int height) {
			this.kind = (byte) kind;
			this.width = (short) width;
			this.height = (short) height;
			visible = true;
		}

		public final void setPosition(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public final void draw(Graphics graphics) {
			// When animation is set, it maps the frame counter to an image index, so one
			// image can appear more than once in a sequence.
			int imageIndex = animation == null ? frame : animation[frame];
			Image image = GameCanvas.spriteFrames[kind][direction][imageIndex];
			int left;
			int top;
			if (kind != 2) {
				left = x;
				top = y;
			} else {
				// Type 2 images are offset per frame through spriteOffsets. The table is
				// indexed by image index, not by the frame counter.
				if (direction == 0) {
					left = x + GameCanvas.spriteOffsets[imageIndex][0];
				} else {
					// Directions other than 0 draw mirrored, with the frame's right edge set
					// offsetX in from the right side of the box. For example, with x 40, width 15,
					// offsetX 2 and a 6 pixel wide image, the image is drawn at 40 + 15 - 2 - 6 =
					// 47.
					left = x + width - GameCanvas.spriteOffsets[imageIndex][0] - image.getWidth();
				}
				top = y + GameCanvas.spriteOffsets[imageIndex][1];
			}
			// Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the image's
			// top-left corner.
			graphics.drawImage(image, left, top, 20);
		}

		// Changes the facing direction, shifting the position so the box stays in place.
		// Each branch moves x by width and/or y by height, chosen by the old and new direction
		// together, so the shift has to happen before direction is overwritten. Setting the
		// same direction again matches no branch and moves nothing. Only 0 to 3 are usable,
		// since spriteFrames has four direction slots per type.
		public final void turn(int newDirection) {
			if (direction == 0 && newDirection == 1) {
				x -= width;
			} else if (direction == 0 && newDirection == 2) {
				y -= height;
			} else if (direction == 0 && newDirection == 3) {
				x -= width;
				y -= height;
			} else if (direction == 1 && newDirection == 0) {
				x += width;
			} else if (direction == 1 && newDirection == 2) {
				x += width;
				y -= height;
			} else if (direction == 1 && newDirection == 3) {
				y -= height;
			} else if (direction == 2 && newDirection == 0) {
				y += height;
			} else if (direction == 2 && newDirection == 1) {
				y += height;
				x -= width;
			} else if (direction == 2 && newDirection == 3) {
				x -= width;
			} else if (direction == 3 && newDirection == 0) {
				y += height;
				x += width;
			} else if (direction == 3 && newDirection == 1) {
				y += height;
			} else if (direction == 3 && newDirection == 2) {
				x += width;
			}
			direction = (byte) newDirection;
		}

		public final void nextFrame() {
			frame++;
			// Wraps to 0 after the last entry. It counts animation when one is set, and
			// otherwise the images loaded for this type and direction. Because frame is a
			// byte, a sequence may hold at most 127 entries.
			if (animation == null ? frame >= GameCanvas.spriteFrames[kind][direction].length
					: frame >= animation.length) {
				frame = 0;
			}
		}

		// Stepping back from 0 wraps to the last entry, so with four entries frame becomes 3.
		public final void previousFrame() {
			frame--;
			if (frame >= 0) {
				return;
			}
			if (animation == null) {
				frame = (byte) (GameCanvas.spriteFrames[kind][direction].length - 1);
			} else {
				frame = (byte) (animation.length - 1);
			}
		}

		// Resets frame so an index from the previous sequence is never looked up in a shorter
		// one. Passing null returns to plain image order. Every entry must be a valid image
		// index into spriteFrames[type][direction].
		public final void setAnimation(int[] animation) {
			this.animation = animation;
			frame = 0;
		}

		// Edges are inclusive, so boxes that only touch count as a hit. With this sprite at x
		// 0 and width 15, and the other's bounds starting at x 15, the result is true. This
		// side uses its raw x, y, width and height, while the other side uses its
		// frame-adjusted bounds.
		public final boolean collidesWith(Actor other) {
			if (y + height < other.getDrawY()) {
				return false;
			}
			if (y > other.getDrawY() + other.getDrawHeight()) {
				return false;
			}
			if (x + width < other.getDrawX()) {
				return false;
			}
			if (x > other.getDrawX() + other.getDrawWidth()) {
				return false;
			}
			return true;
		}

		public final void setFrame(int frame) {
			this.frame = (byte) frame;
		}

		// Type 2 frames are drawn with per-frame offsets, so their bounds follow the current image.
		private int getDrawX() {
			if (kind == 2) {
				if (direction == 0) {
					return x + GameCanvas.spriteOffsets[getImageIndex()][0];
				}
				return x + width - GameCanvas.spriteOffsets[getImageIndex()][0]
						- GameCanvas.spriteFrames[kind][direction][getImageIndex()].getWidth();
			}
			return x;
		}

		private int getDrawY() {
			if (kind == 2) {
				return y + GameCanvas.spriteOffsets[getImageIndex()][1];
			}
			return y;
		}

		private int getDrawWidth() {
			if (kind == 2) {
				return GameCanvas.spriteFrames[kind][direction][getImageIndex()].getWidth();
			}
			return width;
		}

		private int getDrawHeight() {
			if (kind == 2) {
				return GameCanvas.spriteFrames[kind][direction][getImageIndex()].getHeight();
			}
			return height;
		}

		// Must match the lookup in draw, or collisions would be tested against a different
		// image than the one shown.
		private int getImageIndex() {
			if (animation == null) {
				return frame;
			}
			return animation[frame];
		}
	}
}
