import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static Image[] images = new Image[23];
    public byte[][] cellFlags;
    public byte[][] cellFlags2;
    public byte[][] cellLayer;
    public byte[] boxStates;
    public byte[] gateTypes;
    public byte[] ammoCounts;
    public byte[] gateStates;

    public static final Font smallFont = Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_BOLD,
            Font.SIZE_SMALL);

    public static final Font fontTitle = Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_BOLD,
            Font.SIZE_SMALL);

    public static final Font labelFont = Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_BOLD,
            Font.SIZE_SMALL);

    public static Image logoImage;

    public int[] menuIndexes;

    public int screenState;
    public int frameCounter;
    public Graphics graphics;

    public Vector lines;

    public int menuIndex;

    public String[] activeItems;
    public String[] optionItems;
    public String[] carouselC;

    public int carouselIndexA;
    public int carouselIndexB;
    public int cursor2;
    public int difficulty = 0;

    public int[] menuLayoutB = { 0, 1 };
    public int[] counters = { 0 };
    public int[] attackFrames = { 9 };

    public boolean leftHeld;
    public boolean rightHeld;
    public boolean upHeld;
    public boolean downHeld;

    public int scrollX;
    public int scrollY;
    public int carouselWidth;

    public int scoreCount;
    public String[] highScoreNames;
    public int[] highScores;

    public String[] helpTexts;
    public int cursor = 0;
    public boolean isNameEntry;
    public byte nameChar;
    public byte killsTotal;
    public boolean hasNewRecord;
    public byte fontIndex;
    public byte itemsCollected;
    public long startTime;

    private void paintScreen()
    {
        // Safety check
        if (graphics == null) return;

        // Each paint starts from the full 128x128 clip, because drawCarousel narrows it while it
        // draws over a game in progress.
        graphics.setClip(0, 0, 128, 128);

        switch (screenState)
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

                graphics.setFont(fontTitle);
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

                // An empty menuIndexes makes the bar width divide by zero. For example,
                // frameCounter 5 of total 10 gives (5<<16)/(10<<8) = 128, which is 0.5 in 8.8.
                // Times 27648 (108<<8), then shifted down 16, that gives 54 pixels. frameCounter
                // must stay below 32768 or the shift by 16 overflows.
                final int total = menuIndexes.length;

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
                    graphics.setFont(smallFont);
                    // Name
                    graphics.setColor(0xec, 0xee, 0xec);
                    graphics.drawString("Roboros 2",
                            64,
                            10 + smallFont.getHeight(),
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
                        activeItems, carouselIndexA,
                        62, 65,
                        frameCounter, 0);
                break;
            }
            case 4:
            {
                drawCarousel(
                        optionItems, carouselIndexB,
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
                            activeItems, carouselIndexA,
                            62, 65,
                            0, frameCounter);
                }
                else
                {
                    drawCarousel(
                            optionItems, carouselIndexB,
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
                            optionItems, carouselIndexB,
                            62, 65,
                            0, frameCounter);
                }
                else
                {
                    drawCarousel(
                            activeItems, carouselIndexA,
                            62, 65,
                            0, frameCounter);
                }
                break;
            }
            case 7:
            {
                graphics.setFont(fontTitle);

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 128);
                graphics.setColor(0xff, 0xff, 0xff);
                // The number is shown one-based.
                graphics.drawString(texts[14] + " " + (cursor2 + 1),
                        64,
                        64 - smallFont.getHeight() / 2,
                        Graphics.BASELINE | Graphics.HCENTER);
                graphics.drawString(texts[13],
                        64,
                        128 - smallFont.getHeight() - 2,
                        Graphics.BASELINE | Graphics.HCENTER);
                break;
            }
            case 8:
            {
                drawGame();
                break;
            }
            case 9:
            {
                drawMessageBox();
                break;
            }
            case 10:
            {
                drawGame();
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
                drawGame();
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
                            activeItems, carouselIndexA,
                            62, 65,
                            0, frameCounter);
                }
                else
                {
                    drawCarousel(
                            carouselC, cursor2,
                            62, 65,
                            0, frameCounter);
                }
                break;
            }
            case 16:
            {
                drawCarousel(
                        carouselC, cursor2,
                        62, 65,
                        frameCounter, 0);
                break;
            }
            case 17:
            // These three states share the paged text view and differ only in what lines and
            // menuIndex hold.
            case 20:
            case 21:
            {
                drawPage(menuIndex, smallFont);
                break;
            }
            case 18:
            {
                drawScores();
                break;
            }
            case 19:
            {
                drawMenu();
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
        // Spacing uses font's height while text is drawn in fontTitle. All three fonts here are
        // built with the same parameters.
        graphics.setFont(fontTitle);
        graphics.setColor(0xec, 0xee, 0xec);
        for (int i = 0; i < linesPerPage; i++)
        {
            if (index * linesPerPage + i < lines.size())
            {
                graphics.drawString(
                        (String) lines.elementAt(index * linesPerPage + i),
                        64, dy + i * font.getHeight(),
                        Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Scroll arrows
        if (canDecrement())
        {
            // Each arrow is a three-row triangle of widths 1, 3 and 5. This one points up, the
            // lower one points down.
            graphics.drawLine(getWidth() / 2, 9, getWidth() / 2, 9);
            graphics.drawLine(getWidth() / 2 - 1, 10, getWidth() / 2 + 1, 10);
            graphics.drawLine(getWidth() / 2 - 2, 11, getWidth() / 2 + 2, 11);
        }

        if (canIncrement())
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
        int offsetH = smallFont.getHeight() * 3 + 20;

        // A startTime of 0 means no game is running, so the list sits on black. Otherwise it is
        // framed over the game and clipped 3 pixels inside the frame.
        if (startTime == 0L)
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 128, 128);
        }
        else
        {
            drawGame();
            drawButton(64 - carouselWidth / 2, 64 - offsetH / 2, carouselWidth, offsetH);
            graphics.setClip(
                    64 - (carouselWidth - 6) / 2,
                    64 - (offsetH - 6) / 2,
                    carouselWidth - 6,
                    offsetH - 6);
        }

        // Neighbors wrap around the ends. With one item, both neighbors are that same item.
        int indexAnterior = index - 1;
        if (indexAnterior < 0)
        { indexAnterior = items.length - 1; }

        int indexSiguiente = index + 1;
        if (indexSiguiente == items.length)
        { indexSiguiente = 0; }

        graphics.setFont(smallFont);
        if (scrollStep == 0)
        {
            if (slideStep != 0)
            {
                int cx = smallFont.stringWidth(items[indexAnterior]);
                if (cx < smallFont.stringWidth(items[index]))
                {
                    cx = smallFont.stringWidth(items[index]);
                }
                if (cx < smallFont.stringWidth(items[indexSiguiente]))
                {
                    cx = smallFont.stringWidth(items[indexSiguiente]);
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
                            centerY - smallFont.getHeight(),
                            Graphics.BASELINE | Graphics.HCENTER);

                    graphics.setColor(0xff, 0xff, 0xff);
                    graphics.drawString(items[index],
                            centerX - sx,
                            centerY,
                            Graphics.BASELINE | Graphics.HCENTER);

                    graphics.setColor(0x7f, 0x7f, 0x7f);
                    graphics.drawString(items[indexSiguiente],
                            centerX + sx,
                            centerY + smallFont.getHeight(),
                            Graphics.BASELINE | Graphics.HCENTER);
                }

                if (slideStep < 0)
                {
                    // Move left
                    graphics.setColor(0x7f, 0x7f, 0x7f);
                    graphics.drawString(items[indexAnterior],
                            centerX - sx,
                            centerY - smallFont.getHeight(),
                            Graphics.BASELINE | Graphics.HCENTER);

                    graphics.setColor(0xff, 0xff, 0xff);
                    graphics.drawString(items[index],
                            centerX + sx,
                            centerY, Graphics.BASELINE | Graphics.HCENTER);

                    graphics.setColor(0x7f, 0x7f, 0x7f);
                    graphics.drawString(items[indexSiguiente],
                            centerX - sx,
                            centerY + smallFont.getHeight(),
                            Graphics.BASELINE | Graphics.HCENTER);
                }
            }
            else
            {
                // Center
                graphics.setColor(0x7f, 0x7f, 0x7f);
                graphics.drawString(items[indexAnterior],
                        centerX, centerY - smallFont.getHeight(),
                        Graphics.BASELINE | Graphics.HCENTER);
                graphics.setColor(0xff, 0xff, 0xff);
                graphics.drawString(items[index],
                        centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
                graphics.setColor(0x7f, 0x7f, 0x7f);
                graphics.drawString(items[indexSiguiente],
                        centerX, centerY + smallFont.getHeight(),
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
            int sy = smallFont.getHeight() / 5 * scrollStep;

            graphics.setColor(127 - alpha, 127 - alpha, 127 - alpha);
            graphics.drawString(items[indexAnterior],
                    centerX, centerY - smallFont.getHeight() - sy,
                    Graphics.BASELINE | Graphics.HCENTER);
            graphics.setColor(255 - alpha, 255 - alpha, 255 - alpha);
            graphics.drawString(items[index],
                    centerX, centerY - sy, Graphics.BASELINE | Graphics.HCENTER);

            graphics.setColor(0x7f + alpha, 0x7f + alpha, 0x7f + alpha);
            graphics.drawString(items[indexSiguiente],
                    centerX, centerY + smallFont.getHeight() - sy,
                    Graphics.BASELINE | Graphics.HCENTER);

            graphics.setColor(alpha, alpha, alpha);
            graphics.drawString(items[afterNext],
                    centerX, centerY + smallFont.getHeight() * 2 - sy,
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
            int sy = smallFont.getHeight() / 5 * Math.abs(scrollStep);

            graphics.setColor(alpha, alpha, alpha);
            graphics.drawString(items[beforePrevious],
                    centerX, centerY - smallFont.getHeight() * 2 + sy,
                    Graphics.BASELINE | Graphics.HCENTER);
            graphics.setColor(0x7f + alpha, 0x7f + alpha, 0x7f + alpha);
            graphics.drawString(items[indexAnterior],
                    centerX, centerY - smallFont.getHeight() + sy,
                    Graphics.BASELINE | Graphics.HCENTER);

            graphics.setColor(255 - alpha, 255 - alpha, 255 - alpha);
            graphics.drawString(items[index],
                    centerX, centerY + sy, Graphics.BASELINE | Graphics.HCENTER);

            graphics.setColor(127 - alpha, 127 - alpha, 127 - alpha);
            graphics.drawString(items[indexSiguiente],
                    centerX, centerY + smallFont.getHeight() + sy,
                    Graphics.BASELINE | Graphics.HCENTER);
        }

        // With no game, the scroll position is reset to 4,20 and the map is drawn over the list.
        // The clip was not narrowed on this path, so returning early leaves it full.
        if (startTime == 0L)
        {
            // Reset coordinates
            scrollX = 4;
            scrollY = 20;

            drawMap(graphics);
            return;
        }
        // Restores the full clip narrowed above.
        graphics.setClip(0, 0, 128, 128);
    }

    private void drawStats()
    {
        drawWindow(0, 0, 128, 128);

        graphics.setFont(labelFont);
        final int textHeight = labelFont.getHeight();

        final int dy = labelFont.getHeight() / 2;

        graphics.setColor(0, 0, 0);

        final int lineCount = linesPerScreen(labelFont);
        // Each stat takes two lines, a label and a value, and at most four stats are shown. Fewer
        // than 2 lines per screen makes layouts 0 and the spacing division throw.
        int layouts = lineCount / 2;
        if (layouts > 4) { layouts = 4; }

        final int spacing = 104 / layouts;

        if (layouts > 0)
        {
            // startTime is read here as elapsed seconds: 125 shows as "2:05".
            int minutes = (int) (startTime / 60L);
            int seconds = (int) (startTime % 60L);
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
            graphics.drawString(isNameEntry ? hasNewRecord ? texts[29] : texts[28] : texts[27],
                    115, 12 + spacing + spacing / 2 + spacing / 4 - dy,
                    Graphics.TOP | Graphics.RIGHT);
        }

        // The ratio fontIndex/nameChar is taken in 8.8 and scaled by 25600 (100<<8). A nameChar of
        // 0 divides by zero. For example, 3/4 gives 192, times 25600, shifted down 16, which is
        // 75. The byte cast holds results up to 127 and wraps above that.
        if (layouts > 2)
        {
            // Fixed-point ratio scaled to a percentage
            byte percentage = (byte) ((fontIndex << 8 << 8) / (nameChar << 8) * 25600 >> 8 >> 8);

            graphics.setColor(0xec, 0xee, 0xec);
            graphics.drawString(texts[26],
                    13, 12 + 2 * spacing + spacing / 4 - dy,
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawString(percentage + "%",
                    115, 12 + 2 * spacing + spacing / 2 + spacing / 4 - dy,
                    Graphics.TOP | Graphics.RIGHT);
        }

        // Same percentage as above for itemsCollected/killsTotal. It is skipped at difficulty 1,
        // and otherwise a killsTotal of 0 divides by zero.
        if (layouts > 3 &&
                difficulty != 1)
        {
            // Fixed-point ratio scaled to a percentage
            byte percentage = (byte) ((itemsCollected << 8 << 8) / (killsTotal << 8) * 25600 >> 8 >> 8);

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
        graphics.setFont(labelFont);
        drawWindow(0, 0, 128, 128);

        // Entries
        graphics.setColor(0xec, 0xee, 0xec);
        // This centers the list on y = 64. scoreCount must not exceed the lengths of
        // highScoreNames and highScores.
        final int dy = 64 - scoreCount * labelFont.getHeight() / 2;
        for (int i = 0; i < scoreCount; i++)
        {
            graphics.drawString(highScoreNames[i],
                    15, dy + i * labelFont.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawString(String.valueOf(highScores[i]),
                    113, dy + i * labelFont.getHeight(),
                    Graphics.TOP | Graphics.RIGHT);
        }
    }

    private void drawMenu()
    {
        drawWindow(0, 0, 128, 128);

        // Title
        graphics.setFont(labelFont);
        graphics.setColor(0xec, 0xee, 0xec);
        graphics.drawString(texts[32],
                64, 10, Graphics.TOP | Graphics.HCENTER);

        // Name Entry
        final int spacing = labelFont.getHeight() + 4;
        // The row of boxes is centered horizontally, one spacing per character.
        final int dx = 64 - helpTexts.length * spacing / 2;
        final int dy = 15 + labelFont.getHeight();

        for (int i = 0; i < helpTexts.length; i++)
        {
            // Highlight the selected box
            if (cursor == i)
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
                    labelFont.getHeight() + 2,
                    labelFont.getHeight() + 2);

            graphics.drawString(helpTexts[i],
                    dx + spacing * i + spacing / 2,
                    dy + 2,
                    Graphics.TOP | Graphics.HCENTER);
        }

        // Cursors
        graphics.drawLine(
                dx + spacing * cursor + spacing / 2,
                dy - 4,
                dx + spacing * cursor + spacing / 2,
                dy - 4);
        // The arrow above the selected box has its tip at the top and points up.
        graphics.drawLine(dx + spacing * cursor + spacing / 2 - 1,
                dy - 4 + 1,
                dx + spacing * cursor + spacing / 2 + 1,
                dy - 4 + 1);
        graphics.drawLine(dx + spacing * cursor + spacing / 2 - 2,
                dy - 4 + 2,
                dx + spacing * cursor + spacing / 2 + 2,
                dy - 4 + 2);

        // The arrow below the selected box has its tip at the bottom and points down.
        graphics.drawLine(
                dx + spacing * cursor + spacing / 2,
                dy + 4 + spacing - 1,
                dx + spacing * cursor + spacing / 2,
                dy + 4 + spacing - 1);
        graphics.drawLine(dx + spacing * cursor + spacing / 2 - 1,
                dy + 4 + spacing - 1 - 1,
                dx + spacing * cursor + spacing / 2 + 1,
                dy + 4 + spacing - 1 - 1);
        graphics.drawLine(dx + spacing * cursor + spacing / 2 - 2,
                dy + 4 + spacing - 1 - 2,
                dx + spacing * cursor + spacing / 2 + 2,
                dy + 4 + spacing - 1 - 2);

        // Warning message
        graphics.setColor(0xec, 0xee, 0xec);
        // The lines are drawn under the boxes, one font height apart.
        for (int i = 0; i < lines.size(); i++)
        {
            graphics.drawString((String) lines.elementAt(i),
                    64, dy + 5 + spacing + i * labelFont.getHeight(),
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
        leftHeld = keyCode == KEY_NUM4 ||
                action == LEFT ||
                keyCode == KEY_NUM1 ? true : leftHeld;

        // Right
        rightHeld = keyCode == KEY_NUM6 ||
                action == RIGHT ||
                keyCode == KEY_NUM3 ? true : rightHeld;

        // Up
        upHeld = keyCode == KEY_NUM2 ||
                action == UP ||
                keyCode == KEY_NUM1 ||
                keyCode == KEY_NUM3 ? true : upHeld;

        // Down
        downHeld = keyCode == KEY_NUM8 ||
                action == DOWN ? true : downHeld;
    }
}
