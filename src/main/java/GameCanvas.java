import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: shared state, static tables, and releasing and loading a level's tile layers
// and object tables from a resource.
public final class GameCanvas extends FullCanvas implements Runnable {
	public static Image[] images = new Image[23];
	public static Image[][][] spriteFrames = new Image[23][4][];
	public static final String[] resourceNames = { "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "" };
	public int mapWidth;
	public int mapHeight;
	public Vector levelObjects;
	public byte[][] tileLayer0;
	public byte[][] tileLayer1;
	public byte[][] tileLayer2;
	public byte[][] tileLayer3;
	public byte[][] overlayLayer0;
	public byte[][] overlayLayer1;
	// per object: [0] its kind, [1] its index in the table for that kind
	public char[][] objectInfo;
	public Actor[] objects;
	public byte[] kind2Values;
	public int[] kind12Low;
	public int[] kind12High;
	public byte[] kind12Speed;
	public byte[] kind12Mode;
	public byte[] kind12State;
	public int[] kind14Low;
	public int[] kind14High;
	public byte[] kind14Speed;
	public byte[] kind14Mode;
	public byte[] kind14State;
	public int[] kind15Low;
	public int[] kind15High;
	public byte[] kind15Speed;
	public byte[] kind15Mode;
	public byte[] kind15State;
	public int[] kind16Values;
	public int[] kind19Low;
	public int[] kind19High;
	public byte[] kind19Speed;
	public byte[] kind19Mode;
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
	public static final Font titleFont = Font.getFont(0, 1, 8);
	public static final Font menuFont = Font.getFont(0, 1, 8);
	public static final Font textFont = Font.getFont(0, 1, 8);
	public static Image splashImage;
	public static int[] frameTable = {};
	public static Image menuImage;
	public static boolean needsRedraw = true;
	public int[] scoreValues;
	public static int screenWidth;
	public static int screenHeight;
	public long lastFrameTime = 0L;
	public int gameState;
	public int previousState;
	public Graphics graphics;
	public Vector textLines;
	public int scrollOffset;
	public int visibleLines;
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
	public String[] optionValues;
	public int menuIndex;
	public int menuCount;
	public int menuTop;
	public int menuOffset = 0;
	public int menuScroll = 0;
	public static int tick = 0;
	public int currentLevel;
	public int[] walkAnim = { 0, 2, 1 };
	public int[] jumpAnim = { 4 };
	public int[] fallAnim = { 3 };
	public int[] runAnim = { 0, 1 };
	public int[] shootAnim = { 4 };
	public int[] climbAnim = { 2, 3 };
	public int[] enemyWalkAnim = { 0, 1 };
	public int[] enemyIdleAnim = { 0 };
	public int[] doorAnim = {};
	public int[] liftAnim = {};
	public int[] explosionAnim = { 13 };
	public int[] trapAnim = {};
	public int[] hitAnim = { 7 };
	public int[] deathAnim = { 18 };
	public int[] jetpackAnim = { 17 };
	public int[] mineAnim = {};
	public int[] bonusAnim = { 9 };
	public int[] keyAnim = { 0 };
	public int[] shieldAnim = { 13 };
	public int[] flashAnim = { 9 };
	public int[] blinkAnim = { 0, 0, 1, 1, 2, 2, 1, 1 };
	public boolean paused = false;
	public short viewX;
	public short viewY;
	public short viewWidth;
	public short viewHeight;
	public Actor player;
	public int cameraX;
	public int cameraY;
	public short playerSpeedX;
	public short playerSpeedY;
	public boolean jumping = false;
	public long jumpTime;
	public boolean runMode;
	public int lastKey;
	public long lastKeyTime;
	public boolean firing;
	public byte[] bulletStates = new byte[10];
	public Actor[] bullets = new Actor[10];
	public byte[] enemyBulletStates = new byte[10];
	public Actor[] enemyBullets = new Actor[10];
	public byte[] mineStates = new byte[5];
	public Actor[] mines = new Actor[5];
	public Actor jetpackFlame;
	public byte selectedMine;
	public int[] particleFrames = {};
	public int[] debrisSpeeds = { -6, -6, -5, -5, -4, -4, -3, -3, -2, 2, 3, 3, 4, 4, 5, 5, 6, 6 };
	public static Random random = new Random();
	public byte energy;
	public byte lives;
	public Actor door;
	public Actor exitSprite;
	public Actor boss;
	public boolean vibrationEnabled = true;
	public char currentChar;
	public int killedEnemies;
	public int foundBonuses;
	public int secretRooms;
	public int timePlayed;
	public boolean keyRed;
	public boolean keyGreen;
	public boolean keyBlue;
	public boolean keyBlack;
	public boolean hintsEnabled = false;
	public boolean saveEnabled = false;
	public int temperature;
	public int damage;
	public int health = 128;
	public int score;
	public long startTime;
	public long pauseTime;
	public long bonusTime;
	public Actor[] keyIcons = new Actor[4];
	public int messageTimer;
	public short hitTimer;
	public byte mineCount;
	public int textX;
	public int textY;
	public boolean firstFrame = true;
	public Vector messages = new Vector();
	public String message;
	public int messageX;
	public int messageY;
	public int messageWidth;
	public int messageHeight;
	public int messageLine;
	public String playerName;
	public int nameCursor;
	public int nameLength;
	public int charIndex;
	public String[] hiscoreNames;
	public int[] hiscoreValues;
	public String storyText;
	public String[] storyLines;
	public int storyPage = 0;
	public String nameAlphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	public boolean bossActive;
	public byte bossEnergy;
	public byte bossPhase;
	public boolean levelDone;
	public byte nextLevelIndex;
	public byte endingType;
	public long levelStartTime;
	public Actor cursorSprite;
	public Actor[] effects;
	public byte[] effectStates;
	public Actor shieldSprite;
	public byte shieldTimer;
	public byte[] saveData = null;
	public Image[] fontImages;
	public byte[] soundData;
	public byte[] musicData;
	public byte[][] sounds;
	public short[][][] pathTables = { {}, new short[0][], {} };
	public int loadProgress;
	// CRC-32 lookup table
	public static int[] crcTable;
	public static int chunkOffset;
	public static int chunkLength;
	public static int paletteOffset;
	public static byte[] pngData;
	public static byte[] pngHeader = {};
	public static byte[] pngFooter = {};
	// per image frame: x and y drawing offsets for kind 2 sprites
	public static char[][] spriteOffsets;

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
		spriteOffsets = new char[][] {};
	}

	private void releaseLevel() {
		objectInfo = null;
		objects = null;
		kind2Values = null;
		kind12Low = null;
		kind12High = null;
		kind12Speed = null;
		kind12Mode = null;
		kind12State = null;
		kind14Low = null;
		kind14High = null;
		kind14Speed = null;
		kind14Mode = null;
		kind14State = null;
		kind15Low = null;
		kind15High = null;
		kind15Speed = null;
		kind15Mode = null;
		kind15State = null;
		kind16Values = null;
		kind19Low = null;
		kind19High = null;
		kind19Speed = null;
		kind19Mode = null;
		kind19State = null;
		overlayLayer0 = null;
		overlayLayer1 = null;
		tileLayer0 = null;
		tileLayer1 = null;
		tileLayer2 = null;
		tileLayer3 = null;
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
					kind2Values = new byte[count];
					break;
				case 12:
					kind12Low = new int[count];
					kind12High = new int[count];
					kind12Speed = new byte[count];
					kind12Mode = new byte[count];
					kind12State = new byte[count];
					break;
				case 14:
					kind14Low = new int[count];
					kind14High = new int[count];
					kind14Speed = new byte[count];
					kind14Mode = new byte[count];
					kind14State = new byte[count];
					break;
				case 15:
					kind15Low = new int[count];
					kind15High = new int[count];
					kind15Speed = new byte[count];
					kind15Mode = new byte[count];
					kind15State = new byte[count];
					break;
				case 16:
					kind16Values = new int[count];
					break;
				case 19:
					kind19Low = new int[count];
					kind19High = new int[count];
					kind19Speed = new byte[count];
					kind19Mode = new byte[count];
					kind19State = new byte[count];
					break;
				default:
					break;
				}
			}
			tileLayer0 = new byte[mapWidth][mapHeight];
			tileLayer1 = new byte[mapWidth][mapHeight];
			tileLayer2 = new byte[mapWidth][mapHeight];
			tileLayer3 = new byte[mapWidth][mapHeight];
			for (int column = 0; column < mapWidth; column++) {
				for (int row = 0; row < mapHeight; row++) {
					tileLayer0[column][row] = (byte) data.readUnsignedByte();
					tileLayer1[column][row] = (byte) data.readUnsignedByte();
					tileLayer2[column][row] = (byte) data.readUnsignedByte();
					tileLayer3[column][row] = (byte) data.readUnsignedByte();
				}
			}
			input.close();
			InputStream sectionInput = getClass()
					.getResourceAsStream(new StringBuffer().append("/").append(levelNumber).append("").toString());
			DataInputStream sectionData = new DataInputStream(sectionInput);
			for (int section = 0; section < 3; section++) {
				switch (sectionData.readChar()) {
				case '\0': {
					byte[][] layer = new byte[mapWidth][mapHeight];
					switch (section) {
					case 0:
						overlayLayer0 = layer;
						break;
					case 1:
						overlayLayer1 = layer;
						break;
					default:
						break;
					}
					for (int column = 0; column < mapWidth; column++) {
						for (int row = 0; row < mapHeight; row++) {
							layer[column][row] = (byte) sectionData.readUnsignedByte();
						}
					}
					break;
				}
				case '\u0001': {
					short objectCount = sectionData.readShort();
					objects = new Actor[objectCount];
					objectInfo = new char[objectCount][2];
					for (int n = 0; n < objectCount; n++) {
						char kind = sectionData.readChar();
						char width = sectionData.readChar();
						char height = sectionData.readChar();
						objects[n] = new Actor(kind, width, height);
						objects[n].setPosition(sectionData.readInt(), sectionData.readInt());
						objects[n].setFrame(sectionData.readChar());
						objectInfo[n][0] = kind;
						switch (kind) {
						case '\u0002':
							objectInfo[n][1] = kind2Count;
							kind2Values[kind2Count] = (byte) sectionData.readUnsignedByte();
							kind2Count++;
							break;
						case '\f':
							objectInfo[n][1] = kind12Count;
							kind12Low[kind12Count] = sectionData.readShort();
							kind12High[kind12Count] = sectionData.readShort();
							kind12Speed[kind12Count] = (byte) sectionData.readUnsignedByte();
							kind12Mode[kind12Count] = (byte) sectionData.readUnsignedByte();
							kind12State[kind12Count] = (byte) sectionData.readUnsignedByte();
							kind12Count++;
							break;
						case '\u000e':
							objectInfo[n][1] = kind14Count;
							kind14Low[kind14Count] = sectionData.readShort();
							kind14High[kind14Count] = sectionData.readShort();
							kind14Speed[kind14Count] = (byte) sectionData.readUnsignedByte();
							kind14Mode[kind14Count] = (byte) sectionData.readUnsignedByte();
							kind14State[kind14Count] = (byte) sectionData.readUnsignedByte();
							kind14Count++;
							break;
						case '\u000f':
							objectInfo[n][1] = kind15Count;
							kind15Low[kind15Count] = sectionData.readShort();
							kind15High[kind15Count] = sectionData.readShort();
							kind15Speed[kind15Count] = (byte) sectionData.readUnsignedByte();
							kind15Mode[kind15Count] = (byte) sectionData.readUnsignedByte();
							kind15State[kind15Count] = (byte) sectionData.readUnsignedByte();
							kind15Count++;
							break;
						case '\u0010':
							objectInfo[n][1] = kind16Count;
							kind16Values[kind16Count] = sectionData.readShort();
							kind16Count++;
							break;
						case '\u0013':
							objectInfo[n][1] = kind19Count;
							kind19Low[kind19Count] = sectionData.readShort();
							kind19High[kind19Count] = sectionData.readShort();
							kind19Speed[kind19Count] = (byte) sectionData.readUnsignedByte();
							kind19Mode[kind19Count] = (byte) sectionData.readUnsignedByte();
							kind19State[kind19Count] = (byte) sectionData.readUnsignedByte();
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
		} catch (Exception ignored) {
		}
	}

	// A level object: kind, position, facing direction, size and animation frame.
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

		public Actor(char kind, char width, char height) {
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
			int imageIndex = animation == null ? (int) frame : animation[frame];
			Image image = GameCanvas.spriteFrames[kind][direction][imageIndex];
			int left;
			int top;
			if (kind != 2) {
				left = x;
				top = y;
			} else {
				if (direction == 0) {
					left = x + GameCanvas.spriteOffsets[imageIndex][0];
				} else {
					left = x + width - GameCanvas.spriteOffsets[imageIndex][0] - image.getWidth();
				}
				top = y + GameCanvas.spriteOffsets[imageIndex][1];
			}
			graphics.drawImage(image, left, top, 20);
		}

		// Changes the facing direction, shifting the position so the box stays in place.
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
				y -= height;
			} else if (direction == 1 && newDirection == 3) {
				x += width;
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
			if (animation == null ? frame >= GameCanvas.spriteFrames[kind][direction].length
					: frame >= animation.length) {
				frame = 0;
			}
		}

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

		public final void setAnimation(int[] animation) {
			this.animation = animation;
			frame = 0;
		}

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

		private int getImageIndex() {
			if (animation == null) {
				return frame;
			}
			return animation[frame];
		}
	}
}
