import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

/**
 * Runs as a state machine: each run() call is one step chosen by state, and render() paints the
 * same state on a fixed 128x149 area. A step that ends without callSerially leaves the loop idle
 * until run is queued again.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	
	/////////////////////////////////
	// FIELDS
	/////////////////////////////////
	
	/** the game images */
	private static Image[] images = new Image[25];
	
	/** smallfont */
	private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/** font */
	private static Font mainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/** largefont */
	private static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	
	/** the screen image */
	private static Image textImage;
	
	/** the image ids loaded one per step in the load state */
	private int[] frameCounters;
	
	/** the current state */
	private int state;
	
	/** a generic var */
	private int frameCounter;

	/** the graphics object */
	private Graphics graphics;
	
	/** the help text */
	private Vector helpText;
	/** the shown page of the help text */
	private int cameraX;
	/** the index of the last page of the help text */
	private int pageCount;
	
	/** if the paused screen paints the game frame below the panel */
	private boolean frameReady = true;
	
	/** the menu items */
	private String[] activeMenu;
	private String[] defaultMenu = {messages[3], messages[4], messages[22], messages[5], messages[6]};
	/** the diff items */
	private String[] menuItems;
	/** the level items */
	private String[] levelMenu;
	/** the selected index */
	private int menuIndex;
	/** the selected difficulty item */
	private int menuTopIndex;
	/** the current level */
	private int level;
	/** the highest selectable level */
	private int maxLevel = 0;
	/** the difficulty level */
	private int difficulty = 0;
	
	/** the death anim counter */
	private int deadCount;

	/** the bomb */
	private Sprite bomb = null;
	/** status icons */
	private Sprite iTimeC;
	/**
	 * Shows frame 2 of the 15x11 icon strip in images[3].
	 */
	private Sprite iFColl;
	/**
	 * Shows frame 1 of the icon strip and is placed at (55, 2).
	 */
	private Sprite iLevelC;
	
	/** while set the player moves up and left */
	private boolean dontWaitRelease;
	/** while set the player moves up and right */
	private boolean key3;
	
	/** the movement keys state */
	private boolean keyLeft;
	private boolean keyRight;
	private boolean keyUp;
	private boolean keyDown;
	
	/** the time the current step started */
	private long longMill;

	/** selects the message of the paused screen */
	private int liveCount;
	
	/** if the intro texts of the first levels are shown */
	private boolean canSpawnEvent = true;
	
	/** selects the message of the second result line */
	private boolean goalReached;
	/** the number of fuels to collect on the current level */
	private byte fuelTotal;
	/** the total of the second percentage on the results */
	private byte energyTotal;
	/** selects the message of the second result line */
	private boolean bonusReached;
	/** the fuel collected on the current level */
	private byte fuelCollected;
	/** the part of the second percentage on the results */
	private byte energyCollected;
	
	/** the level start time, shown as minutes and seconds on the results */
	private long totalTime;
	
	/** played when the death anim starts */
	private Player deathMusic;
	/** played when a level starts */
	private Player levelMusic;
	
	/**
	 * Cut into 16x15 frames from images[10].
	 */
	private Sprite barSprite;
	/**
	 * Ten slots each, created again on every difficulty 1 level start.
	 */
	private Sprite[] eventSprites;
	private byte[] eventStates;
	/**
	 * Rebuilt from images[24] in 24x23 frames at each difficulty 1 level start.
	 */
	private Sprite fireball;

	
	/////////////////////////////////
	// GAME STATE LOGIC
	/////////////////////////////////

	/** 
	 * The knock knock non stop function
	 */
	public final void run() {
		Thread.yield();
		
		longMill = System.currentTimeMillis();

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
						// textImage stays null and render draws the text fallback.
						textImage = null;
						textImage = Image.createImage("/s.png");
					} catch (Exception e) {
					}
					
					setState(2);
					render();
				}
				
				Display.getDisplay(AppMidlet.instance).callSerially(this);
				break;
				
			case 2:
				// Loads one image per step so the load bar is repainted between images.
				if (frameCounter < frameCounters.length) {
					loadImage(frameCounters[frameCounter]);
					frameCounter ++;
					
					render();
					Display.getDisplay(AppMidlet.instance).callSerially(this);
				}
				else {
					textImage = null;
					
					bomb = new Sprite(images[4], 55, 22);
					
					iFColl = new Sprite(images[3], 15, 11);
					iTimeC = new Sprite(images[3], 15, 11);
					iLevelC = new Sprite(images[3], 15, 11);
					barSprite = new Sprite(images[10], 16, 15);
	
					iFColl.setFrame(2);
					iTimeC.setFrame(3);
					iLevelC.setFrame(1);
					iLevelC.setPosition(55, 2);
					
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
						
						menuIndex ++;
						if (menuIndex == activeMenu.length) {
							menuIndex = 0;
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
						
						menuIndex --;
						if (menuIndex < 0) {
							menuIndex = activeMenu.length - 1;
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
						
						menuTopIndex ++;
						if (menuTopIndex == menuItems.length) {
							menuTopIndex = 0;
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
						
						menuTopIndex --;
						if (menuTopIndex < 0) {
							menuTopIndex = menuItems.length - 1;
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
				setMusic(levelMusic);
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
						fireball = null;
						fireball = new Sprite(images[24], 24, 23);
						eventSprites = new Sprite[10];
						eventStates = new byte[10];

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
				loadLevel(level + 3);
				System.gc();
				
				initLevel();

				// Levels 0, 8 and 10 show an intro text page first. totalTime is set here only for
				// levels that start straight away.
				if (level == 0 && canSpawnEvent) {
					helpText = appendString(messages[34], smallFont, 104);
					setState(20);
					render();
				}
				else if (level == 8 && canSpawnEvent) {
					helpText = appendString(messages[35], smallFont, 104);
					setState(20);
					render();
				}
				else if (level == 10 && canSpawnEvent) {
					helpText = appendString(messages[36], smallFont, 104);
					setState(20);
					render();
				}
				else {
					totalTime = System.currentTimeMillis();
					setState(8);
					Display.getDisplay(AppMidlet.instance).callSerially(this);
				}
				break;

			case 8:
			case 10:
				// the game area, get the key states
				int keyStates = getKeyStates();
				keyLeft = (keyStates & LEFT_PRESSED) != 0;
				keyRight = (keyStates & RIGHT_PRESSED) != 0;
				keyUp = (keyStates & UP_PRESSED) != 0;
				keyDown = (keyStates & DOWN_PRESSED) != 0;
				
				// These forced directions add to the real keys, so both flags together press left,
				// right and up.
				if (dontWaitRelease) {
					// move up and left
					keyLeft = true;
					keyUp = true;
				}
				if (key3) {
					// move up and right
					keyRight = true;
					keyUp = true;
				}
				
				updateGame(keyLeft, keyRight, keyUp, keyDown);
				
				render();
				Display.getDisplay(AppMidlet.instance).callSerially(this);
				break;
			
			case 9:
				render();
				break;
				
			case 11:
				releaseSprites();
				
				try {
					textImage = Image.createImage("/go.png");
				} catch (Throwable thr) {
				}
				
				render();
				break;
			
			case 12:
				// The death music starts only on the first step of the animation, which lasts 16
				// steps.
				if (deadCount == 0) {
					setMusic(deathMusic);
				}
				
				deadCount++;
				if (deadCount == 16) {
					releaseLevelData();
					releaseSprites();
					// A death on level 17 ends with the text in messages[37] and resets the menu
					// to the default one.
					if (level == 17) {
						helpText = appendString(messages[37], smallFont, 104);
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
						
						level ++;
						if (level > maxLevel) {
							level = 0;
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
						
						level --;
						if (level < 0) {
							level = maxLevel;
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
					
					if (textImage == null) {
						graphics.setFont(mainFont);
						graphics.drawString("(C) 2006", 64, 74, Graphics.BASELINE | Graphics.HCENTER);
						
						graphics.drawString("Example Studio", 64, 74 + graphics.getFont().getHeight(), Graphics.BASELINE | Graphics.HCENTER);
					}
					else {
						graphics.drawImage(textImage, 64, 74, Graphics.VCENTER | Graphics.HCENTER);
					}
					
					break;
					
				case 2:
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, 128, 149);
					
					// Computes frameCounter * 108 / frameCounters.length with fractions cut to
					// 1/256. With 5 of 20 images loaded: (5 << 16) / (20 << 8) = 64, times 108 =
					// 6912, shifted right by 8 gives 27 pixels.
					int loadBarWidth = ( ( ( ( (frameCounter << 8) << 8 ) / (frameCounters.length << 8) ) * 108 ) << 8) >> 8 >> 8;
					
					if (textImage != null) {
						graphics.drawImage(textImage, 64, 74, Graphics.VCENTER | Graphics.HCENTER);					
						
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
					drawSpinner(activeMenu, menuIndex, 62, 75, frameCounter, 0);
					break;
					
				case 4:
					drawSpinner(menuItems, menuTopIndex, 62, 75, frameCounter, 0);
					break;
					
				case 5:
					if (frameCounter > 0) {
						drawSpinner(activeMenu, menuIndex, 62, 75, 0, frameCounter);
					}
					else {
						drawSpinner(menuItems, menuTopIndex, 62, 75, 0, frameCounter);
					}
					break;
					
				case 6:
					if (frameCounter > 0) {
						drawSpinner(menuItems, menuTopIndex, 62, 75, 0, frameCounter);
					}
					else {
						drawSpinner(activeMenu, menuIndex, 62, 75, 0, frameCounter);
					}
					break;
				
				case 7:
					graphics.setFont(mainFont);
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, 128, 149);
					
					graphics.setColor(0xffffff);
					graphics.drawString(messages[14] + " " + (level + 1), 64, 74 - (smallFont.getHeight() / 2), Graphics.BASELINE | Graphics.HCENTER);
							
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
					// liveCount values 0 to 3 select the message.
					switch (liveCount) {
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
					if (textImage == null) {
						graphics.setColor(0x000000);
						graphics.fillRect(0, 0, 128, 149);

						graphics.setColor(0xffffff);
						graphics.drawString(messages[39], 64, 74, Graphics.BASELINE | Graphics.HCENTER);
					}
					else {
						graphics.drawImage(textImage, 64, 74, Graphics.VCENTER | Graphics.HCENTER);
					}
					
					break;
					
				case 12:
					paintFrame();
					drawTransition();
					break;

				case 13:
					if (textImage != null) {
						graphics.drawImage(textImage, 64, 74, Graphics.VCENTER | Graphics.HCENTER);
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
						int min = (int)(totalTime / 60);
						int sec = (int)(totalTime % 60);
						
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
							(!goalReached) ?	
								messages[27] : 
									(bonusReached ? messages[29] : 
										messages[28]);
						graphics.drawString(result, 115, resY + 12 + (resY / 2) + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.RIGHT);
					}
					
					if (resultsCount > 2) {
						// Computes fuelCollected * 100 / fuelTotal in the same 1/256 steps. With 3
						// of 4: 192 * 100 = 19200, shifted right by 8 gives 75. Needs a non-zero
						// fuelTotal.
						byte healthLeft = (byte)(((( ( fuelCollected  <<  8) << 8 ) / ((fuelTotal << 8)) * 100) << 8) >> 8 >> 8);
					
						graphics.setColor(0xeceeec);
						graphics.drawString(messages[26], 13, 12 + (resY * 2) + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(healthLeft + "%", 115, 12 + (resY * 2) + (resY / 2) + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.RIGHT);
					}
					
					// The second percentage is not shown on difficulty 1.
					if (resultsCount > 3 && difficulty != 1) {
						byte energyLeft = (byte)(((( ( energyCollected  <<  8) << 8 ) / ((energyTotal << 8)) * 100) << 8) >> 8 >> 8);
						graphics.setColor(0xffffff);
						graphics.drawString(messages[25], 13, 12 + (resY * 3) + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(energyLeft + "%", 115, 12 + (resY * 3) + (resY / 2) + (resY / 4) - halfFontHeight, Graphics.TOP | Graphics.RIGHT);
					}
					
					break;
					
				case 15:
					if (frameCounter > 0) {
						drawSpinner(activeMenu, menuIndex, 62, 75, 0, frameCounter);
					}
					else {
						drawSpinner(levelMenu, level, 62, 75, 0, frameCounter);
					}
					break;
					
				case 16:
					drawSpinner(levelMenu, level, 62, 75, frameCounter, 0);
					break;
					
				case 17:
				case 20:
				case 21:
					drawTextPage(cameraX, smallFont);
					break;
					
				case 18:
					drawFinalScreen();
					break;
					
				case 19:
					drawFinalStats();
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
			if ((cameraX * maxLines) + i < helpText.size()) {
				graphics.drawString((String)helpText.elementAt((cameraX * maxLines) + i), 64, startY + (i * font.getHeight()), Graphics.TOP | Graphics.HCENTER);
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
}
