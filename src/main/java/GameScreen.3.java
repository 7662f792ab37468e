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
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static Image[] images = new Image[25];
    private LayerManager layerManager;
    private TiledLayer tileLayer;
    /**
     * Both fonts are system face, bold, small (0, 1, 8).
     */
    private static Font smallFont = Font.getFont(0,1,8);
    private static Font largeFont = Font.getFont(0,1,8);
    private static Image logoImage;
    /**
     * Static, so the volume and vibrate settings outlive any one screen instance.
     */
    private static int volumeLevel = 50;
    private int menuIndex = -1;
    private static boolean vibrateEnabled = true;
    private int state;
    private int frameCounter;
    private Graphics graphics;
    private Vector textLines;
    private int cameraX;
    private int pageCount;
    private String[] activeMenu;
    /**
     * Built per instance from messages, which must already be filled when the screen is
     * constructed.
     */
    private String[] defaultMenu = {messages[3],messages[4],messages[22],messages[5],messages[6]};
    private String[] gameMenu = {messages[30],messages[3],messages[4],messages[5],messages[31],messages[6]};
    private String[] menuOptions;
    private String[] choices;
    private int mainMenuIndex,menuTop;
    private int attempts;
    private int bestAttempts = 0;
    private int difficulty = 0;
    private boolean attacking = false;
    private short facing;
    private Sprite player;
    private int playerY;
    private Sprite bossSprite;
    private byte bulletDir;
    private byte bulletsLeft;
    private byte aimSide;
    private int x;
    private boolean actionLocked;
    private boolean key3Held;
    private boolean fireHeld = false;
    private int menuWidth;
    private byte activePowerup;
    private boolean canSpawnEvent = true;
    
    private int entryCount;
    private String[] entryNames;
    private int[] entryScores;
    private String playerName2;
    private String[] nameChars;
    private int nameCursor = 0;
    /**
     * Index 0 is a space, used for an empty cell.
     */
    private String alphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    
    private long startTime;
    private Player menuMusicPlayer;
    private int animationIndex;
    
    
    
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
    	graphics.setFont(largeFont);
        drawPanel(0,0,128,149);

        graphics.setColor(236, 238, 236);
        // Centres the list on y 74: 5 entries at height 12 start at 74-30 = 44. Anchor 20 is
        // TOP|LEFT and 24 is TOP|RIGHT, so scores end at x 113.
        int startY = 74 - (entryCount * largeFont.getHeight()) / 2;

        for(int i = 0; i < entryCount; i++)
        {
            graphics.drawString(entryNames[i], 15, startY + i*largeFont.getHeight(), 20);
            graphics.drawString(String.valueOf(entryScores[i]), 113, startY + i*largeFont.getHeight(), 24);
        }
    }
    
    private void drawNameEntry()
    {
        drawPanel(0,0,128,149);
        graphics.setFont(largeFont);
        graphics.setColor(236,238,236);
        graphics.drawString(messages[32], 64, 10, Graphics.HCENTER | Graphics.TOP);
        
        // One square cell per character, font height plus 4 wide, with the row centred on x 64.
        int spacing = largeFont.getHeight() + 4;
        int totalWidth = nameChars.length * spacing;
        int startX = 64 - totalWidth/2;
        int y = 15 + largeFont.getHeight();
        
        for(int i = 0; i < nameChars.length; i++)
        {
            if(nameCursor == i) graphics.setColor(255,255,255);
            else graphics.setColor(236,238,236);
            graphics.drawRect(startX + i*spacing + 1, y, largeFont.getHeight()+2, largeFont.getHeight()+2);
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
            graphics.drawString((String)textLines.elementAt(i), 64, textY + i*largeFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
        }
    }
    
    public final void keyPressed(int keyCode)
    {
        // Only keys 1 and 3 are tracked while held; every action is taken on release.
        actionLocked = keyCode == KEY_NUM1;
        key3Held = keyCode == KEY_NUM3;
    }
    
    public final void keyReleased(int keyCode)
    {
        int virtualKey = 9999;
        // Key codes ±21 and ±22 are treated as soft keys and kept out of getGameAction; 9999
        // matches no game action. The actions compared below are UP 1, LEFT 2, RIGHT 5, DOWN 6 and
        // FIRE 8.
        if(Math.abs(keyCode) != 21 && Math.abs(keyCode) != 22)
            virtualKey = getGameAction(keyCode);
        if(keyCode == KEY_NUM1) actionLocked = false;
        if(keyCode == KEY_NUM3) key3Held = false;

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
            setMusic(menuMusicPlayer);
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
						setMusic(menuMusicPlayer);
                    	// Zero marks that no game is in progress; drawSpinner tests it to choose
                    	// the full-screen or the boxed menu.
                    	startTime = 0L;
                    	releaseSprites();
                        updateDifficulty();
                        applyDifficulty(difficulty);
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
                        canSpawnEvent = !canSpawnEvent;
                        menuOptions[menuTop] = messages[11] + " " + (canSpawnEvent ? messages[9] : messages[10]);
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
                            stopPlayer(menuMusicPlayer, true);
                        }
                        else
                        {
                            setMusic(menuMusicPlayer);
                            // If the VolumeControl lookup or setLevel fails, the level is left as
                            // is, but the menu text still updates.
                            try
                            {
                                VolumeControl vc = (VolumeControl)menuMusicPlayer.getControl("VolumeControl");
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
                fireHeld = true;
                break;
            }
            if(keyCode == KEY_NUM0)
            {
                interactTile(true);
                attacking = !attacking;
                break;
            }
            if(keyCode == KEY_POUND)
            {
                // A shot that is already out is resolved instead of a new one being created.
                if(bossSprite != null)
                {
                    resolveBossHits();
                    break;
                }
                
                switch(activePowerup)
                {
                case 2:
					bossSprite = new Sprite(images[1], 12, 9);
					bossSprite.setFrame(1);

                    // Facing 1 sends the shot left (bulletDir -1), otherwise right. When
                    // checkCellFlag passes for the spot 16 px ahead, the sprite starts 16 px
                    // further out than the default x-6.
                    if(facing == 1)
                    {
                        if(checkCellFlag((player.getX()+14) - 6 - 10, playerY - 9 + 1, 4))
                            bossSprite.setPosition((player.getX()+14) - 10 - 12, playerY - 9 + 1);
                        else
                            bossSprite.setPosition((player.getX()+14) - 6, playerY - 9 + 1);

                        bulletDir = -1;
                    }
                    else
                    {
                        if(checkCellFlag((player.getX()+14) + 6 + 10, playerY - 9 + 1, 8))
                            bossSprite.setPosition((player.getX()+14) + 10, playerY - 9 + 1);
                        else
                            bossSprite.setPosition((player.getX()+14) - 6, playerY - 9 + 1);

                        bulletDir = 1;
                    }

                    // Index 1 puts it just below the layer at index 0.
                    layerManager.insert(bossSprite, 1);
                    // aimSide counts the uses left. At zero the powerup drops to 3 if bullets
                    // remain, otherwise to -1 for none, and the icons are laid out again.
                    aimSide--;
                    if(aimSide == 0)
                    {
                        activePowerup = bulletsLeft > 0 ? (byte)3 : -1;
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
        	setMusic(menuMusicPlayer);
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
            	applyDifficulty(difficulty);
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
            	int index = alphabet.indexOf(nameChars[nameCursor]);
            	if(index == alphabet.length()-1) index = -1;
            	nameChars[nameCursor] = alphabet.substring(index+1,index+2);
            }
            else if(downKey)
            {
            	int index = alphabet.indexOf(nameChars[nameCursor]);
            	if(index == 0) index = alphabet.length();
            	nameChars[nameCursor] = alphabet.substring(index-1,index);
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
}
