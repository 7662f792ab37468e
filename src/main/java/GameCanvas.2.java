import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * One slot per entry of resourceNames; both hold 23.
     */
    public static Image[] images = new Image[23];

    /**
     * The middle index is the sprite direction 0 to 3, the last the frame.
     */
    public static Image[][][] frameImages = new Image[23][4][];

    public static final String[] resourceNames =
    {
        "t1", "b", "r", "eb", "k", "e", "rs",
        "c", "d", "m", "e7s", "d1", "e7", "d2", "e6", "e1", "el", "e1s",
        "t3", "e2", "e5", "e4", "t2"
    };

    public int currentLevelCols;

    public int currentLevelRows;

    public Vector drawList;

    public byte[][] blockTypes;

    public byte[][] blockStates;

    public byte[][] blockDamage;

    public byte[][] floorData;

    public int[] columnHeights;

    public byte[] powerUpData;

    public byte[] boosterData;

    /**
     * Face 0, style 1 and size 8 are FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL.
     */
    public static final Font smallFont = Font.getFont(0, 1, 8);

    public static final Font labelFont = Font.getFont(0, 1, 8);

    public static Image digitsImage;

    /**
     * Pixel widths of digits 0 to 9 in the digit strip, in strip order.
     */
    public static int[] digitWidths =
    {
        8, 5, 8, 8, 8, 8, 8, 8, 8, 8
    };

    public static Image logoImage;

    public static boolean sound = true;

    public int[] menuIndexes;

    public int screenState;

    public int timer;

    public Graphics g;

    public Vector msgLines;

    public int msgScroll;

    public int menuCount;

    public String[] activeItems;

    public String[] mainMenuItems =
    {
        texts[3], texts[4], texts[22], texts[5], texts[6]
    };

    public String[] helpMenuItems =
    {
        texts[30], texts[3], texts[4], texts[5], texts[31], texts[6]
    };

    public String[] optionsMenuItems;

    public int menuStartIndex;

    public int optionsMenuStartIndex;

    public int currentLevelIndex;

    public int levelCount = 0;

    public int levelAreaIndex = 0;

    public static int levelsPerPage = 0;

    public int currentLevelId;

    public int[] valueHolder = {0};

    public int energy;

    public boolean keyUp;

    public boolean keyRight;

    public boolean keyDown;

    public boolean keyFire;

    public int textWidth;

    public long targetTime;

    public short lives;

    public boolean cheats = true;

    public int enemyCount;

    public int powerUp;

    public String[] difficultyNames;

    public int[] difficultyScores;

    public String info;

    public String[] msgText;

    public long startTime;

    public Sprite[] powerUps;

    public byte[] powerUpTypes;

    public Sprite background;

    public byte[] buffer = null;

    public int batterWidth;

    public static int musicChannel;

    public static char[][] spriteOffsets;

    private static int stringPixelWidth(String s)
    {
        int pos = 0;

        for (int i = 0; i < s.length(); i++)
        {
            int index;
            // Matches the advance drawString uses: each digit adds its width minus one, other
            // characters add nothing. "10" gives (5-1)+(8-1)=11.
            if ((index = "0123456789".indexOf(s.charAt(i))) >= 0)
            {
                pos += digitWidths[index] - 1;
            }
        }

        return pos;
    }

    private static void drawString(String digits, int x, int y, Graphics g)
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
        activeItems = mainMenuItems;
        // Selection starts at levelCount, the highest index level selection allows.
        currentLevelIndex = levelCount;
        updateLevelGroup();

        switch (levelAreaIndex)
        {
            case 0:
                // The first eight sets are shared. The rest belong to this area and are loaded
                // again in state 7.
                menuIndexes = new int []
                {
                    9, 2, 1, 3, 7, 6, 4, 5, 0, 11, 15, 17, 19
                };

                break;

            case 1:
                menuIndexes = new int []
                {
                    9, 2, 1, 3, 7, 6, 4, 5, 22, 13, 21, 20
                };

                break;

            case 2:
                menuIndexes = new int []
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

        enemyCount = 116;
        // "10" measures 4 + 7 = 11.
        lives = (short) stringPixelWidth("" + 1 + "0");
        optionsMenuItems = new String[]
        {
            texts[11] + " " + (cheats ? texts[9] : texts[10]),
            texts[8] + " " + (sound ? texts[9] : texts[10]),
            texts[12]
        };

        // textWidth is the widest entry of the three menus plus 10 pixels.
        textWidth = maxStringWidth(mainMenuItems, smallFont);
        textWidth = (textWidth < maxStringWidth(helpMenuItems, smallFont)) ? maxStringWidth(helpMenuItems, smallFont) : textWidth;
        textWidth = (textWidth < maxStringWidth(optionsMenuItems, smallFont)) ? maxStringWidth(optionsMenuItems, smallFont) : textWidth;
        textWidth += 10;
        // The number of label lines per screen sizes both score arrays before loadScores runs.
        powerUp = linesPerScreen(labelFont);
        difficultyNames = new String[powerUp];
        difficultyScores = new int[powerUp];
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

        if (screenState == 1)
        {
            // run reschedules itself, so only the splash state is restarted when the canvas
            // becomes visible again.
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }
    }

    private void setPhase(final int phase)
    {
        screenState = phase;
        // Every phase change resets timer, which run uses as its per-state counter.
        timer = 0;

        switch (phase)
        {
            case 3:
            {
                timer = 0;

                break;
            }

            case 10:
            {
                energy = 0;
                startTime = 0L;
                activeItems = mainMenuItems;

                break;
            }

            case 19:
            {
                msgText = new String[6];

                for (int i = 0; i < 6; ++i)
                {
                    // Takes the first six characters of info, one per entry, padding with spaces
                    // when info is shorter.
                    msgText[i] = (i < info.length()) ? info.substring(i, i + 1) : " ";
                }

                msgLines = wrapText(texts[33], smallFont, 104);

                break;
            }

            case 12:
            {
                energy = 0;
                // startTime holds the start in milliseconds during play and becomes elapsed whole
                // seconds here. A start at 10000 ms ending at 75000 ms gives 65.
                startTime = (System.currentTimeMillis() - startTime) / 1000L;

                break;
            }
        }
    }

    private void updateLevelGroup()
    {
        // Indexes 0-4 map to area 0, 5-6 to area 1 and 7 up to area 2; negatives fall into area 0.
        if (currentLevelIndex <= 4)
        {
            levelAreaIndex = 0;
        }
        else if (currentLevelIndex > 4 && currentLevelIndex <= 6)
        {
            levelAreaIndex = 1;
        }
        else if (currentLevelIndex > 6)
        {
            levelAreaIndex = 2;
        }
    }

    // Advances the current screen by one step; falling out of the switch schedules the next step.
    public final void run()
    {
        Thread.yield();
        targetTime = System.currentTimeMillis();

        switch (screenState)
        {
            case 8:
            case 10:
            {
                updateFrame(keyUp, keyRight, keyDown, keyFire);
                refresh();

                break;
            }

            case 1:
            {
                if (timer == 0)
                {
                    // Holds the whole-second clock time the splash began, not a frame count.
                    timer = (int) (System.currentTimeMillis() / 1000L);
                }

                // Waits until more than two seconds have passed.
                if (System.currentTimeMillis() / 1000L > timer + 2)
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
                // Loads one resource set per frame and repaints in between; timer is the position
                // in menuIndexes.
                if (timer < menuIndexes.length)
                {
                    loadSprites(menuIndexes[timer], buffer);
                    ++timer;
                    refresh();
                    break;
                }

                buffer = null;
                logoImage = null;
                freeResources();
                updateLevelGroup();
                loadLevel(levelAreaIndex);

                System.gc();

                setPhase(3);
                refresh();
                // Returning skips callSerially, so the loop stops here until something schedules
                // it again.
                return;
            }

            case 3:
            {
                // timer > 0 animates a step forward and timer < 0 a step back. Each takes five
                // frames, moves menuStartIndex by one with wraparound, then stops the loop. At 0
                // the menu is idle and nothing is rescheduled.
                if (timer > 0)
                {
                    ++timer;

                    if (timer == 5)
                    {
                        timer = 0;
                        ++menuStartIndex;

                        if (menuStartIndex == activeItems.length)
                        {
                            menuStartIndex = 0;
                        }

                        refresh();
                        return;
                    }

                    refresh();
                    break;
                }

                else
                {
                    if (timer < 0)
                    {
                        --timer;

                        if (timer == -5)
                        {
                            timer = 0;
                            --menuStartIndex;

                            if (menuStartIndex < 0)
                            {
                                menuStartIndex = activeItems.length - 1;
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
                if (timer == 0)
                {
                    setPhase((screenState == 5) ? 4 : 3);
                    refresh();
                    return;
                }

                ++timer;

                if (timer == 5)
                {
                    timer = -5;
                }

                refresh();
                break;
            }

            case 4:
            {
                // Same five-frame stepping as state 3, over optionsMenuItems.
                if (timer > 0)
                {
                    ++timer;

                    if (timer == 5)
                    {
                        timer = 0;
                        ++optionsMenuStartIndex;

                        if (optionsMenuStartIndex == optionsMenuItems.length)
                        {
                            optionsMenuStartIndex = 0;
                        }

                        refresh();
                        return;
                    }

                    refresh();
                    break;
                }

                else
                {
                    if (timer < 0)
                    {
                        --timer;

                        if (timer == -5)
                        {
                            timer = 0;
                            --optionsMenuStartIndex;

                            if (optionsMenuStartIndex < 0)
                            {
                                optionsMenuStartIndex = optionsMenuItems.length - 1;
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
                updateLevelGroup();
                loadPalette();

                switch (levelAreaIndex)
                {
                    case 0:
                    {
                        // A missing first set means this area's images are not loaded, so
                        // everything is released and the area's sets are reloaded. The lists match
                        // the tail of menuIndexes for the same area.
                        if (images[0] == null)
                        {
                            releaseResources(true);
                            clearImages();
                            loadSprites(0, buffer);
                            loadSprites(15, buffer);
                            loadSprites(19, buffer);
                            loadSprites(17, buffer);
                            loadSprites(11, buffer);
                        }

                        break;
                    }

                    case 1:
                    {
                        if (images[22] == null)
                        {
                            releaseResources(true);
                            clearImages();
                            loadSprites(22, buffer);
                            loadSprites(21, buffer);
                            loadSprites(20, buffer);
                            loadSprites(13, buffer);
                        }

                        background = null;
                        background = new Sprite();

                        powerUps = new Sprite[10];
                        powerUpTypes = new byte[10];

                        break;
                    }

                    case 2:
                    {
                        if (images[18] == null)
                        {
                            releaseResources(true);
                            clearImages();
                            loadSprites(18, buffer);
                            loadSprites(13, buffer);
                            loadSprites(16, buffer);
                            loadSprites(14, buffer);
                            loadSprites(12, buffer);
                            loadSprites(10, buffer);
                        }

                        break;
                    }
                }

                buffer = null;
                // Levels load as currentLevelIndex + 3, after the numbers 0 to 2 used for the area
                // data; level 0 loads 3.
                loadLevel(currentLevelIndex + 3);
                System.gc();
                resetLevel();

                // Levels 0, 5 and 7 are the first of each area in updateLevelGroup. When cheats is
                // set they open with a message screen and startTime is not set here.
                if (currentLevelIndex == 0 && cheats)
                {
                    msgLines = wrapText(texts[34], smallFont, 104);
                    setPhase(20);
                    refresh();
                    return;
                }

                if (currentLevelIndex == 5 && cheats)
                {
                    msgLines = wrapText(texts[35], smallFont, 104);
                    setPhase(20);
                    refresh();
                    return;
                }

                if (currentLevelIndex == 7 && cheats)
                {
                    msgLines = wrapText(texts[36], smallFont, 104);
                    setPhase(20);
                    refresh();
                    return;
                }

                startTime = System.currentTimeMillis();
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
                if (timer == 0)
                {
                    setPhase(16);
                    refresh();

                    return;
                }

                ++timer;

                if (timer == 5)
                {
                    timer = -5;
                }

                refresh();
                break;
            }

            case 16:
            {
                // Level selection steps the same way, wrapping over 0 to levelCount inclusive.
                if (timer > 0)
                {
                    ++timer;

                    if (timer == 5)
                    {
                        timer = 0;
                        ++currentLevelIndex;

                        if (currentLevelIndex > levelCount)
                        {
                            currentLevelIndex = 0;
                        }

                        refresh();
                        return;
                    }

                    refresh();
                    break;
                }

                else
                {
                    if (timer < 0)
                    {
                        --timer;

                        if (timer == -5)
                        {
                            timer = 0;
                            --currentLevelIndex;

                            if (currentLevelIndex < 0)
                            {
                                currentLevelIndex = levelCount;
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
                // energy counts frames from 0 as set by setPhase(12); at 16 the level data is
                // dropped.
                ++energy;

                if (energy == 16)
                {
                    releaseLevelData();
                    releaseResources(false);

                    // After level 10 the end message is shown instead of state 14.
                    if (currentLevelIndex == 10)
                    {
                        msgLines = wrapText(texts[37], smallFont, 104);
                        activeItems = mainMenuItems;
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
                releaseResources(false);
                refresh();

                return;
            }

            default:
            {
                return;
            }
        }

        // Only cases that break reach here and keep the loop running.
        Display.getDisplay(MainMidlet.instance).callSerially(this);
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

        msgScroll = 0;
        // Index of the last page, ceil(lines / linesPerScreen) - 1. With 3 lines per screen, 7
        // lines give 2 and 6 lines give 1; an empty result gives -1.
        menuCount = vector.size() / linesPerScreen(font) - (((vector.size() % linesPerScreen(font) == 0) ? 1 : 0));

        return vector;
    }

    private void refresh()
    {
        repaint();
        serviceRepaints();
    }

    public final void paint(final Graphics g)
    {
        this.g = g;
        paintScreen();
    }

    /**
     * direction selects one of the four frame lists in frameImages[imageSet].
     */
    public final class Sprite
    {
        public byte imageSet;
        public int x;
        public int y;
        public byte direction;
        public short width;
        public short height;
        public byte frame;
        public boolean visible;
        public int[] frameOrder;
        {
            frameOrder = null;
            imageSet = (byte) 20;
            width = (short) 24;
            height = (short) 23;
            visible = true;
        }

        public final void setPosition(final int n, final int n2)
        {
            x = n;
            y = n2;
        }

        public final void draw(final Graphics graphics)
        {
            // frame is either the frame itself or an index into frameOrder.
            final int n = (frameOrder == null) ? frame : frameOrder[frame];

            // Only set 2 places frames by per-frame offsets from spriteOffsets, indexed by the
            // resolved frame.
            if (imageSet != 2)
            {
                graphics.drawImage(frameImages[imageSet][direction][n], x, y, 20);
                return;
            }

            if (direction == 0)
            {
                graphics.drawImage(frameImages[imageSet][direction][n], x + spriteOffsets[n][0], y + spriteOffsets[n][1], 20);
                return;
            }

            // facing the other way the frame is placed from the right edge
            graphics.drawImage(frameImages[imageSet][direction][n], x + width - spriteOffsets[n][0] - frameImages[imageSet][direction][n].getWidth(), y + spriteOffsets[n][1], 20);
        }

        public final void setDirection(final int d)
        {
            // Changing direction shifts x and y by whole widths or heights, depending on the old
            // and new direction. Setting the same direction again changes nothing.
            if (this.direction == 0 && d == 1)
            {
                x -= this.width;
            }

            else if (this.direction == 0 && d == 2)
            {
                y -= this.height;
            }

            else if (this.direction == 0 && d == 3)
            {
                x -= this.width;
                y -= this.height;
            }

            else if (this.direction != 1 || d != 0)
            {
                if (this.direction == 1 && d == 2)
                {
                    y -= this.height;
                }

                else if (this.direction == 1 && d == 3)
                {
                    x += this.width;
                    y -= this.height;
                }

                else if (this.direction == 2 && d == 0)
                {
                    y += this.height;
                }

                else if (this.direction == 2 && d == 1)
                {
                    y += this.height;
                    x -= this.width;
                }

                else if (this.direction == 2 && d == 3)
                {
                    x -= this.width;
                }

                else if (this.direction == 3 && d == 0)
                {
                    y += this.height;
                    x += this.width;
                }

                else if (this.direction == 3 && d == 1)
                {
                    y += this.height;
                }

                else if (this.direction == 3 && d == 2)
                {
                    x += this.width;
                }
            }

            else
            {
                // Reached only for a change from direction 1 to 0.
                x += this.width;
            }

            this.direction = (byte) d;
        }

        public final void nextFrame()
        {
            ++frame;

            // Wraps against frameOrder when it is set, otherwise against the frames of the current
            // direction.
            if ((frameOrder == null) ? (frame >= frameImages[imageSet][direction].length) : (frame >= frameOrder.length))
            {
                frame = 0;
            }
        }

        public final void prevFrame()
        {
            --frame;

            if (frameOrder == null)
            {
                if (frame < 0)
                {
                    // Wraps to the last frame.
                    frame = (byte) frameImages[imageSet][direction].length;
                    --frame;
                }
            }

            else if (frame < 0)
            {
                frame = (byte) frameOrder.length;
                --frame;
            }
        }

        public final void setFrameOrder(final int[] i)
        {
            this.frameOrder = i;
            // Resets frame so it indexes within the new order.
            frame = 0;
        }

        public final boolean collidesWith(final Sprite sprite)
        {
            // Edges are inclusive, so touching boxes collide. This sprite's stored box is tested
            // against the other sprite's drawn box.
            return y + height >= sprite.getScreenY() && y <= sprite.getScreenY() + sprite.getSpriteHeight() && x + width >= sprite.getScreenX() && x <= sprite.getScreenX() + sprite.getSpriteWidth();
        }

        public final void setFrame(final int g)
        {
            // No range check; the value must be valid for the current order or direction.
            this.frame = (byte) g;
        }

        private int getScreenX()
        {
            if (imageSet == 2)
            {
                if (direction == 0)
                {
                    // Must match draw so collisions use the drawn position.
                    return x + spriteOffsets[currentFrameIndex()][0];
                }

                return x + width - spriteOffsets[currentFrameIndex()][0] - frameImages[imageSet][direction][currentFrameIndex()].getWidth();
            }

            else
            {
                return x;
            }
        }

        private int getScreenY()
        {
            if (imageSet == 2)
            {
                return y + spriteOffsets[currentFrameIndex()][1];
            }

            return y;
        }

        private int getSpriteWidth()
        {
            if (imageSet == 2)
            {
                return frameImages[imageSet][direction][currentFrameIndex()].getWidth();
            }

            return width;
        }

        private int getSpriteHeight()
        {
            if (imageSet == 2)
            {
                return frameImages[imageSet][direction][currentFrameIndex()].getHeight();
            }

            return height;
        }

        private int currentFrameIndex()
        {
            if (frameOrder == null)
            {
                return frame;
            }

            return frameOrder[frame];
        }
    }

}
