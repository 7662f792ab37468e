import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Image[] images = new Image[23];
    public static Image[][][] frameImages = new Image[23][4][];
    public static final String[] resourceNames = new String[]{
            "t1", "b",     "r",     "eb", "k", "e",   "rs", "c",
            "d",  "m",  "e7s",   "d1", "e7", "d2",  "e6", "e1",
            "el", "e1s",   "t3",    "e2", "e5", "e4",  "t2"
    };
    public byte cellIds[][];
    public byte cellFlags2[][];
    public byte cellLayer[][];
    public byte[] ammoCounts;
    public static boolean isRunning = true;
    public static int lastTick;
    public static int elapsed;
    public Graphics graphics;
    public int levelCount = 0;
    public int difficulty = 0;
    public static int coins2 = 0;
    public int[] counters = {0};
    public boolean firstRun = true;
    public int scrollX, scrollY;
    public int alphaLevel = 128;
    public boolean canFire = true;
    public int scoreCount;
    public String[] highScoreNames;
    public int[] highScores;
    public String currentHint;
    public int cursor = 0;
    public Sprite buttons;
    public byte[] buffer = null;
    public Image[] cachedImages;
    public byte[] animFrames;
    public byte[][] cells;
    public int loadProgress;
    public static int[] crcTable;
    public static int menuSelection;
    public static int chunkStart;
    public static int instanceCount;
    public static byte[] mapData;
    public static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    public static byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * Record "A" is boolean, int, boolean, int, the same order saveSettings writes. The record id
     * is kept in lastTick. Any failure, including a missing store, calls saveState.
     */
    private void loadSettings() {
        RecordStore r = null;
        try {
            RecordEnumeration re;
            byte buf[];
            r = RecordStore.openRecordStore("A", false);
            re = r.enumerateRecords(null, null, false);
            lastTick = re.nextRecordId();
            buf = r.getRecord(lastTick);
            DataInputStream dn = new DataInputStream(new ByteArrayInputStream(buf));
            canFire = dn.readBoolean();
            coins2 = dn.readInt();
            isRunning = dn.readBoolean();
            levelCount = dn.readInt();
            r.closeRecordStore();
        } catch (Exception e) {
            saveState();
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
     * Overwrites record lastTick, so loadSettings must have found it first. Failures are dropped
     * silently.
     */
    public final void saveSettings() {
        RecordStore r = null;
        byte bArray[];
        try {
            r = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bo);
            ds.writeBoolean(canFire);
            ds.writeInt(coins2);
            ds.writeBoolean(isRunning);
            ds.writeInt(levelCount);
            bArray = bo.toByteArray();
            r.setRecord(lastTick, bArray, 0, bArray.length);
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
     * Record "H" holds scoreCount pairs of UTF name and int score, then a UTF hint. scoreCount
     * itself is not stored, so changing it misreads or rejects old records. The arrays need at
     * least scoreCount slots.
     */
    private void loadScores() {
        RecordStore r = null;
        boolean bool = true;
        try {
            RecordEnumeration re;
            byte buf[];
            r = RecordStore.openRecordStore("H", false);
            re = r.enumerateRecords(null, null, false);
            elapsed = re.nextRecordId();
            buf = r.getRecord(elapsed);
            DataInputStream dn = new DataInputStream(new ByteArrayInputStream(buf));
            for (int i = 0; i < scoreCount; i++) {
                highScoreNames[i] = dn.readUTF();
                highScores[i] = dn.readInt();
                // A stored name equal to this marker clears firstRun.
                if (highScoreNames[i].equals("GD3434"))
                    firstRun = false;
            }
            currentHint = dn.readUTF();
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
                for (int i = 0; i < scoreCount; i++) {
                    highScoreNames[i] = "NONAME";
                    highScores[i] = 10;
                    ds.writeUTF(highScoreNames[i]);
                    ds.writeInt(highScores[i]);
                }
                currentHint = "";
                ds.writeUTF(currentHint);
                bArray = bo.toByteArray();
                // saveScores overwrites this record id later.
                elapsed = r.addRecord(bArray, 0, bArray.length);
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
            for (int i = 0; i < scoreCount; i++) {
                ds.writeUTF(highScoreNames[i]);
                ds.writeInt(highScores[i]);
            }
            ds.writeUTF(currentHint);
            bArray = bo.toByteArray();
            r.setRecord(elapsed, bArray, 0, bArray.length);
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
    private void drawWindow(int i, int i1, int i2, int i3) {
        graphics.setColor(0, 0, 0);
        graphics.drawLine(i + 1, i1 + 15, i + 1, (i1 + i3) - 16);
        graphics.drawLine(i + 16, i1, (i + i2) - 17, i1);
        graphics.drawLine((i + i2) - 3, i1 + 15, (i + i2) - 3, (i1 + i3) - 16);
        graphics.drawLine(i + 16, (i1 + i3) - 1, (i + i2) - 17, (i1 + i3) - 1);
        graphics.setColor(192, 211, 235);
        graphics.drawLine(i + 2, i1 + 15, i + 2, (i1 + i3) - 16);
        graphics.drawLine(i + 16, i1 + 1, (i + i2) - 17, i1 + 1);
        graphics.drawLine((i + i2) - 4, i1 + 15, (i + i2) - 4, (i1 + i3) - 16);
        graphics.drawLine(i + 16, (i1 + i3) - 2, (i + i2) - 17, (i1 + i3) - 2);
        graphics.setColor(86, 112, 144);
        graphics.drawLine(i + 3, i1 + 15, i + 3, (i1 + i3) - 16);
        graphics.drawLine(i + 16, i1 + 2, (i + i2) - 17, i1 + 2);
        graphics.drawLine((i + i2) - 5, i1 + 15, (i + i2) - 5, (i1 + i3) - 16);
        graphics.drawLine(i + 16, (i1 + i3) - 3, (i + i2) - 17, (i1 + i3) - 3);
        // The interior takes this colour; the later colours only draw border lines.
        graphics.fillRect(i + 7, i1 + 6, i2 - 14, i3 - 12);
        graphics.setColor(114, 149, 192);
        graphics.drawLine(i + 4, i1 + 15, i + 4, (i1 + i3) - 16);
        graphics.drawLine(i + 16, i1 + 3, (i + i2) - 17, i1 + 3);
        graphics.drawLine((i + i2) - 6, i1 + 15, (i + i2) - 6, (i1 + i3) - 16);
        graphics.drawLine(i + 16, (i1 + i3) - 4, (i + i2) - 17, (i1 + i3) - 4);
        graphics.setColor(57, 75, 96);
        graphics.drawLine(i + 5, i1 + 15, i + 5, (i1 + i3) - 16);
        graphics.drawLine(i + 16, i1 + 4, (i + i2) - 17, i1 + 4);
        graphics.drawLine((i + i2) - 7, i1 + 15, (i + i2) - 7, (i1 + i3) - 16);
        graphics.drawLine(i + 16, (i1 + i3) - 5, (i + i2) - 17, (i1 + i3) - 5);
        graphics.setColor(72, 93, 120);
        graphics.drawLine(i + 6, i1 + 15, i + 6, (i1 + i3) - 16);
        graphics.drawLine(i + 16, i1 + 5, (i + i2) - 17, i1 + 5);
        graphics.drawLine((i + i2) - 8, i1 + 15, (i + i2) - 8, (i1 + i3) - 16);
        graphics.drawLine(i + 16, (i1 + i3) - 6, (i + i2) - 17, (i1 + i3) - 6);
        // Corners are drawn with directions 0, 1, 2, 3 in turn. This relies on direction 0 on
        // entry, and direction is reset to 0 at the end.
        buttons.setPosition(i, (i1 + i3) - 15);
        buttons.draw(graphics);
        buttons.setDirection(1);
        buttons.setPosition((i + i2) - 16, (i1 + i3) - 15);
        buttons.draw(graphics);
        buttons.setDirection(2);
        buttons.setPosition(i, i1);
        buttons.draw(graphics);
        buttons.setDirection(3);
        buttons.setPosition((i + i2) - 16, i1);
        buttons.draw(graphics);
        buttons.setDirection(0);
    }

    private void loadPalette() {
        try {
            // 765 bytes is 255 RGB entries, matching the colNo 0xff used by loadSprites.
            buffer = new byte[765];
            InputStream file = getClass().getResourceAsStream("/p.b");
            file.read(buffer, 0, buffer.length);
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
        instanceCount = 80 + (3 * colNo);
        instanceCount += (1 + width) * height;
        if (transparent > -1) {
            // tRNS adds 12 bytes of length, type and CRC plus transparent+1 alpha entries.
            instanceCount += 13 + transparent;
        }
        mapData = new byte[instanceCount];
        for (int b = 0; b < pngHeader.length; b++) {
            mapData[b] = pngHeader[b];
        }
        // Only the low byte of each dimension is written, so width and height must not exceed 255.
        mapData[19] = (byte) width;
        mapData[23] = (byte) height;
        // menuSelection is the write cursor that writeInt advances.
        menuSelection = 29;
        // The CRC starts after the signature and length, at offset 12, and covers the chunk type
        // plus the 13 IHDR data bytes.
        writeInt(crc32(mapData, 12, 17));
        writeInt(3 * colNo);
        chunkStart = menuSelection;
        // PLTE chunk type, as a big-endian int.
        writeInt(1347179589);
        for (int i = 0; i < colNo * 3; i++) {
            // ofs2 skips that many palette entries, so palette needs at least (ofs2 + colNo) * 3
            // bytes.
            mapData[menuSelection++] = palette[i + ((ofs2) * 3)];
        }
        writeInt(crc32(mapData, chunkStart, menuSelection - chunkStart));
        if (transparent > -1) {
            // Entries below index transparent get alpha 255 and that index gets alpha 0. Later
            // entries default to opaque.
            writeInt(1 + transparent);
            chunkStart = menuSelection;
            // tRNS chunk type.
            writeInt(1951551059);
            for (int i = 0; i < transparent; i++)
                mapData[menuSelection++] = (byte) 255;
            mapData[menuSelection++] = 0;
            writeInt(crc32(mapData, chunkStart, menuSelection - chunkStart));
        }

        direction = (1 + width) * height;
        // 11 is the 2-byte zlib header, the 5-byte stored-block header and the 4-byte Adler-32.
        writeInt(11 + direction);
        chunkStart = menuSelection;
        // IDAT chunk type.
        writeInt(1229209940);
        // A zlib header then one final stored deflate block, so no compression is done. The 16-bit
        // block length holds because the 255 limit gives at most (1+255)*255 = 65280 bytes.
        mapData[menuSelection++] = (byte) 120;
        mapData[menuSelection++] = (byte) 218;
        mapData[menuSelection++] = (byte) 1;
        mapData[menuSelection++] = (byte) (direction & 255);
        mapData[menuSelection++] = (byte) (direction >>> 8 & 255);
        // NLEN is the ones' complement of each LEN byte, as deflate requires.
        mapData[menuSelection] = (byte) (~mapData[menuSelection - 2]);
        ++menuSelection;
        mapData[menuSelection] = (byte) (~mapData[menuSelection - 2]);
        ++menuSelection;
        // fl marks the raw scanlines that Adler-32 is computed over.
        fl = menuSelection;
        switch (rot) {
            case 0: {
                int x = ofs;
                for (int y = 0; y < height; ++y) {
                    // Each scanline starts with filter type 0 (none).
                    mapData[menuSelection++] = (byte) 0;
                    for (int x1 = 0; x1 < width; ++x1) {
                        mapData[menuSelection++] = imBuffer[x++];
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
                    mapData[menuSelection++] = (byte) 0;
                    for (int x2 = 0; x2 < width; ++x2) {
                        mapData[menuSelection++] = imBuffer[y--];
                    }
                }
            }
            break;
            case 2: {
                int y2;
                int x;
                for (y2 = 0; y2 < height; ++y2) {
                    x = (height - y2 - 1) * width + ofs;
                    mapData[menuSelection++] = 0;
                    for (int x1 = 0; x1 < width; ++x1) {
                        mapData[menuSelection++] = imBuffer[x++];
                    }
                }
            }
            break;
            case 3: {
                int y3;
                int x;
                for (y3 = 0; y3 < height; ++y3) {
                    x = (height - y3) * width - 1 + ofs;
                    mapData[menuSelection++] = 0;
                    for (int x1 = 0; x1 < width; ++x1) {
                        mapData[menuSelection++] = imBuffer[x--];
                    }
                }
            }
            break;
            case 4: {
                // Quarter turn clockwise: output (x1, y) takes source row width-1-x1, column y.
                int x = (width - 1) * height + ofs;
                for (int y = 0; y < height; ++y) {
                    int y1 = x + y;
                    mapData[menuSelection++] = (byte) 0;
                    for (int x1 = 0; x1 < width; ++x1) {
                        mapData[menuSelection++] = imBuffer[y1];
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
                    mapData[menuSelection++] = (byte) 0;
                    for (int x1 = 0; x1 < width; ++x1) {
                        mapData[menuSelection++] = imBuffer[y1];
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
            s2 = (s1 += (mapData[fl + i] & 0xFF)) + s2;
            // Reducing every step keeps both sums far from int overflow.
            s1 %= 65521;
            s2 %= 65521;
        }
        writeInt((s2 << 16) | s1);
        // The IDAT CRC spans the type and all data, including the Adler-32.
        writeInt(crc32(mapData, chunkStart, menuSelection - chunkStart));
        for (int i = 0; i < pngTrailer.length; ++i) {
            mapData[menuSelection++] = (byte) pngTrailer[i];
        }
        Image instance = Image.createImage(mapData, 0, menuSelection);
        // mapData and the cursor are static, so createPng must not run twice at once. Dropping the
        // buffer lets it be collected.
        GameCanvas.mapData = null;
        return instance;
    }

    /**
     * Big-endian, as PNG requires. It advances menuSelection by 4.
     */
    private static void writeInt(long value) {
        mapData[menuSelection++] = (byte) ((value >>> 24) & 255);
        mapData[menuSelection++] = (byte) ((value >>> 16) & 255);
        mapData[menuSelection++] = (byte) ((value >>> 8) & 255);
        mapData[menuSelection++] = (byte) (value & 255);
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
        // Tiles are 12 px in a 128x128 view, and arrays are indexed [column][row]. With alphaLevel
        // 128, rows y..y+11 are drawn. Only the end indices are clamped, so scroll must stay
        // non-negative.
        g.setClip(0, 0, 128, 128);
        int x = (scrollX / 12);
        int y = (scrollY / 12);
        int ex = (x + 11);
        int ey = (y + (alphaLevel /12 + 1));
        if (ex >= cellFlags2.length) {
            ex = cellFlags2.length - 1;
        }
        if (ey >= cellFlags2[0].length) {
            ey = cellFlags2[0].length - 1;
        }
        g.translate(-scrollX, -scrollY);
        for (int iy = y, cy = (y * 12); iy <= ey; ++iy, cy += 12) {
            for (int ix = x, cx = (x * 12); ix <= ex; ++ix, cx += 12) {
                // 0 means empty. Value v draws cachedImages[v-1], read unsigned so 128..255 work.
                // Later layers draw over earlier ones.
                if (cellFlags2[ix][iy] != 0) {
                    // Anchor 20 is TOP|LEFT.
                    g.drawImage(cachedImages[toUnsigned(cellFlags2[ix][iy]) - 1], cx, cy, 20);
                }
                if (cellLayer[ix][iy] != 0) {
                    g.drawImage(cachedImages[toUnsigned(cellLayer[ix][iy]) - 1], cx, cy, 20);
                }
                if (cells != null) {
                    if (cells[ix][iy] != 0) {
                        g.drawImage(cachedImages[tileShapes[difficulty][cells[ix][iy] - 1][animFrames[cells[ix][iy] - 1]] - 1], cx, cy, 20);
                    }
                }
            }
        }
        g.translate(scrollX, scrollY);
    }  private void loadSprites(int i, byte[] palette) {
        DataInputStream is;
        byte[] imBuffer;
        Image im;
        short w, h, count;
        try {
            is = new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream("/" + resourceNames[i] + ".b"));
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
                    frameImages[i][0] = new Image[count];
                }
                frameImages[i][0][c] = im;
                // Set 1 holds left-right mirrors. For index 2, frames 10-12 get none and stay
                // null.
                if (i == 15 || i == 17 || i == 19 || i == 14 || (i == 2 && c != 10 && c != 11 && c != 12) || i == 12) {
                    if (c == 0) {
                        frameImages[i][1] = new Image[count];
                    }
                    Image im2 = createPng(w, h, 0xff, imBuffer, palette, 0, 1, 0, 0);
                    frameImages[i][1][c] = im2;
                }
                // Index 7 also gets a vertical flip and a half turn, in sets 2 and 3.
                if (i == 7) {
                    if (c == 0) {
                        frameImages[i][1] = new Image[count];
                        frameImages[i][2] = new Image[count];
                        frameImages[i][3] = new Image[count];
                    }
                    Image im2 = createPng(w, h, 0xff, imBuffer, palette, 0, 1, 0, 0);
                    frameImages[i][1][c] = im2;
                    im2 = createPng(w, h, 0xff, imBuffer, palette, 0, 2, 0, 0);
                    frameImages[i][2][c] = im2;
                    im2 = createPng(w, h, 0xff, imBuffer, palette, 0, 3, 0, 0);
                    frameImages[i][3][c] = im2;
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
            cachedImages = frameImages[i][0];
        }
    }

}
