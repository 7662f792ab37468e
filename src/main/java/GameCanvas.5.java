import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Nokia FullCanvas covers the whole screen, with no soft key labels. The class also implements
 * Runnable, so it can be handed to a thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Indexed in step with resourceNames. Both hold 23 entries and must keep the same length.
     */
    public static Image[] images = new Image[23];
    /**
     * Indexed [type][direction][image]. Each type has four direction slots, and the length of each
     * slot is the frame count that nextFrame and prevFrame wrap on when no frameOrder is set.
     */
    public static Image[][][] frameImages = new Image[23][4][];
    public static final String[] resourceNames = new String[]{
        "t1", "b", "r", "eb", "k", "e", "rs", "c", "d", "m", "e7s", "d1", "e7", "d2", "e6", "e1", "el", "e1s", "t3", "e2", "e5", "e4", "t2"};
    public int columns;
    public int colCount;
    public Vector drawList;
    public byte[][] cellFlags;
    public byte[][] cellData;
    public byte[][] exitTypes;
    public byte[][] cellData2;
    public int[] columnMaxes;
    public byte[] ammoCounts;
    public byte[] storedHazards;
    public byte[] visitedCells;
    public int freezeTimer;
    public byte fireCooldown;
    public byte cursorSpawnsLeft;
    public Sprite leftIndicator;
    public Sprite nearestSprite;
    public Sprite exitSprite;
    public byte blockType;
    public int infoLine;
    public Sprite buttons;
    /**
     * Holds one [x, y] pair per type 2 image index. char is unsigned, so an offset can only move a
     * frame down, and inward from the box's left edge (from the right edge when mirrored).
     */
    public static char[][] spriteOffsets;
    
    private void initSprites() {
        this.nearestSprite = new Sprite() {
            // Type selects the frameImages row, and only type 2 uses offsets and mirroring. The 15
            // by 11 size serves as the collision box, as the mirroring width, and as the distance
            // setDirection shifts by.
            public byte type = 1;
            public int x;
            public int y;
            public byte direction;
            public short width = 15;
            public short height = 11;
            public byte frame;
            public boolean visible = true;
            public int[] frameOrder = null;

            public final void setPosition(int x, int y) {
                this.x = x;
                this.y = y;
            }

            public final void draw(Graphics g) {
                // When frameOrder is set, it maps the frame counter to an image index, so one
                // image can appear more than once in a sequence.
                int frameIndex = this.frameOrder == null ? this.frame : this.frameOrder[this.frame];
                if (this.type != 2) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the image's
                    // top-left corner.
                    g.drawImage(GameCanvas.frameImages[this.type][this.direction][frameIndex], this.x, this.y, 20);
                } else if (this.direction == 0) {
                    // Type 2 images are offset per frame through spriteOffsets. The table is
                    // indexed by image index, not by the frame counter.
                    g.drawImage(GameCanvas.frameImages[this.type][this.direction][frameIndex], this.x + GameCanvas.spriteOffsets[frameIndex][0], this.y + GameCanvas.spriteOffsets[frameIndex][1], 20);
                } else {
                    // Directions other than 0 draw mirrored, with the frame's right edge set
                    // offsetX in from the right side of the box. For example, with x 40, width 15,
                    // offsetX 2 and a 6 pixel wide image, the image is drawn at 40 + 15 - 2 - 6 =
                    // 47.
                    g.drawImage(GameCanvas.frameImages[this.type][this.direction][frameIndex], this.x + this.width - GameCanvas.spriteOffsets[frameIndex][0] - GameCanvas.frameImages[this.type][this.direction][frameIndex].getWidth(), this.y + GameCanvas.spriteOffsets[frameIndex][1], 20);
                }

            }

            // Each branch moves x by width and/or y by height, chosen by the old and new direction
            // together, so the shift has to happen before direction is overwritten. Setting the
            // same direction again matches no branch and moves nothing. Only 0 to 3 are usable,
            // since frameImages has four direction slots per type.
            public final void setDirection(int newDirection) {
                if (this.direction == 0 && newDirection == 1) {
                    this.x -= this.width;
                } else if (this.direction == 0 && newDirection == 2) {
                    this.y -= this.height;
                } else if (this.direction == 0 && newDirection == 3) {
                    this.x -= this.width;
                    this.y -= this.height;
                } else if (this.direction != 1 || newDirection != 0) {
                    if (this.direction == 1 && newDirection == 2) {
                        this.y -= this.height;
                    } else if (this.direction == 1 && newDirection == 3) {
                        this.x += this.width;
                        this.y -= this.height;
                    } else if (this.direction == 2 && newDirection == 0) {
                        this.y += this.height;
                    } else if (this.direction == 2 && newDirection == 1) {
                        this.y += this.height;
                        this.x -= this.width;
                    } else if (this.direction == 2 && newDirection == 3) {
                        this.x -= this.width;
                    } else if (this.direction == 3 && newDirection == 0) {
                        this.y += this.height;
                        this.x += this.width;
                    } else if (this.direction == 3 && newDirection == 1) {
                        this.y += this.height;
                    } else if (this.direction == 3 && newDirection == 2) {
                        this.x += this.width;
                    }
                } else {
                    this.x += this.width;
                }

                this.direction = (byte) newDirection;
            }

            public final void nextFrame() {
                ++this.frame;
                // Wraps to 0 after the last entry. It counts frameOrder when one is set, and
                // otherwise the images loaded for this type and direction. Because frame is a
                // byte, a sequence may hold at most 127 entries.
                if (this.frameOrder == null ? this.frame >= GameCanvas.frameImages[this.type][this.direction].length : this.frame >= this.frameOrder.length) {
                    this.frame = 0;
                }

            }

            // Stepping back from 0 wraps to the last entry, so with four entries frame becomes 3.
            public final void prevFrame() {
                --this.frame;
                if (this.frameOrder == null) {
                    if (this.frame < 0) {
                        this.frame = (byte) GameCanvas.frameImages[this.type][this.direction].length;
                        this.frame = (byte) (this.frame - 1);
                    }
                } else if (this.frame < 0) {
                    this.frame = (byte) this.frameOrder.length;
                    this.frame = (byte) (this.frame - 1);
                }

            }

            // Resets frame so an index from the previous sequence is never looked up in a shorter
            // one. Passing null returns to plain image order. Every entry must be a valid image
            // index into frameImages[type][direction].
            public final void setFrameOrder(int[] order) {
                this.frameOrder = order;
                this.frame = 0;
            }

            // Edges are inclusive, so boxes that only touch count as a hit. With this sprite at x
            // 0 and width 15, and the other's bounds starting at x 15, the result is true. This
            // side uses its raw x, y, width and height, while the other side uses its
            // frame-adjusted bounds.
            public final boolean collidesWith(Sprite other) {
                if (this.y + this.height < other.boundsY()) return false;
                if (this.y > other.boundsY() + other.boundsHeight()) return false;
                if (this.x + this.width < other.boundsX()) return false;
                if (this.x > other.boundsX() + other.boundsWidth()) return false;
                return true;
            }

            public final void setFrame(int f) {
                this.frame = (byte) f;
            }

            // Type 2 frames are drawn with per-frame offsets, so their bounds follow the current image.
            private int boundsX() {
                if (this.type == 2) {
                    if (this.direction == 0) {
                        return this.x + GameCanvas.spriteOffsets[this.currentFrameIndex()][0];
                    }
                    return this.x + this.width - GameCanvas.spriteOffsets[this.currentFrameIndex()][0] - GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getWidth();
                }
                return this.x;
            }

            private int boundsY() {
                if (this.type == 2) {
                    return this.y + GameCanvas.spriteOffsets[this.currentFrameIndex()][1];
                }
                return this.y;
            }

            private int boundsWidth() {
                if (this.type == 2) {
                    return GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getWidth();
                }
                return this.width;
            }

            private int boundsHeight() {
                if (this.type == 2) {
                    return GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getHeight();
                }
                return this.height;
            }

            // Must match the lookup in draw, or collisions would be tested against a different
            // image than the one shown.
            private int currentFrameIndex() {
                if (this.frameOrder == null) {
                    return this.frame;
                }
                return this.frameOrder[this.frame];
            }
        };
        // Same code as nearestSprite. A change to one of these sprites has to be copied to the
        // others to keep their drawing, framing and collision alike.
        this.leftIndicator = new Sprite() {
            public byte type = 1;
            public int x;
            public int y;
            public byte direction;
            public short width = 15;
            public short height = 11;
            public byte frame;
            public boolean visible = true;
            public int[] frameOrder = null;

            public final void setPosition(int x, int y) {
                this.x = x;
                this.y = y;
            }

            public final void draw(Graphics g) {
                int frameIndex = this.frameOrder == null ? this.frame : this.frameOrder[this.frame];
                if (this.type != 2) {
                    g.drawImage(GameCanvas.frameImages[this.type][this.direction][frameIndex], this.x, this.y, 20);
                } else if (this.direction == 0) {
                    g.drawImage(GameCanvas.frameImages[this.type][this.direction][frameIndex], this.x + GameCanvas.spriteOffsets[frameIndex][0], this.y + GameCanvas.spriteOffsets[frameIndex][1], 20);
                } else {
                    g.drawImage(GameCanvas.frameImages[this.type][this.direction][frameIndex], this.x + this.width - GameCanvas.spriteOffsets[frameIndex][0] - GameCanvas.frameImages[this.type][this.direction][frameIndex].getWidth(), this.y + GameCanvas.spriteOffsets[frameIndex][1], 20);
                }

            }

            public final void setDirection(int newDirection) {
                if (this.direction == 0 && newDirection == 1) {
                    this.x -= this.width;
                } else if (this.direction == 0 && newDirection == 2) {
                    this.y -= this.height;
                } else if (this.direction == 0 && newDirection == 3) {
                    this.x -= this.width;
                    this.y -= this.height;
                } else if (this.direction != 1 || newDirection != 0) {
                    if (this.direction == 1 && newDirection == 2) {
                        this.y -= this.height;
                    } else if (this.direction == 1 && newDirection == 3) {
                        this.x += this.width;
                        this.y -= this.height;
                    } else if (this.direction == 2 && newDirection == 0) {
                        this.y += this.height;
                    } else if (this.direction == 2 && newDirection == 1) {
                        this.y += this.height;
                        this.x -= this.width;
                    } else if (this.direction == 2 && newDirection == 3) {
                        this.x -= this.width;
                    } else if (this.direction == 3 && newDirection == 0) {
                        this.y += this.height;
                        this.x += this.width;
                    } else if (this.direction == 3 && newDirection == 1) {
                        this.y += this.height;
                    } else if (this.direction == 3 && newDirection == 2) {
                        this.x += this.width;
                    }
                } else {
                    this.x += this.width;
                }

                this.direction = (byte) newDirection;
            }

            public final void nextFrame() {
                ++this.frame;
                if (this.frameOrder == null ? this.frame >= GameCanvas.frameImages[this.type][this.direction].length : this.frame >= this.frameOrder.length) {
                    this.frame = 0;
                }

            }

            public final void prevFrame() {
                --this.frame;
                if (this.frameOrder == null) {
                    if (this.frame < 0) {
                        this.frame = (byte) GameCanvas.frameImages[this.type][this.direction].length;
                        this.frame = (byte) (this.frame - 1);
                    }
                } else if (this.frame < 0) {
                    this.frame = (byte) this.frameOrder.length;
                    this.frame = (byte) (this.frame - 1);
                }

            }

            public final void setFrameOrder(int[] order) {
                this.frameOrder = order;
                this.frame = 0;
            }

            public final boolean collidesWith(Sprite other) {
                if (this.y + this.height < other.boundsY()) return false;
                if (this.y > other.boundsY() + other.boundsHeight()) return false;
                if (this.x + this.width < other.boundsX()) return false;
                if (this.x > other.boundsX() + other.boundsWidth()) return false;
                return true;
            }

            public final void setFrame(int f) {
                this.frame = (byte) f;
            }

            private int boundsX() {
                if (this.type == 2) {
                    if (this.direction == 0) {
                        return this.x + GameCanvas.spriteOffsets[this.currentFrameIndex()][0];
                    }
                    return this.x + this.width - GameCanvas.spriteOffsets[this.currentFrameIndex()][0] - GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getWidth();
                }
                return this.x;
            }

            private int boundsY() {
                if (this.type == 2) {
                    return this.y + GameCanvas.spriteOffsets[this.currentFrameIndex()][1];
                }
                return this.y;
            }

            private int boundsWidth() {
                if (this.type == 2) {
                    return GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getWidth();
                }
                return this.width;
            }

            private int boundsHeight() {
                if (this.type == 2) {
                    return GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getHeight();
                }
                return this.height;
            }

            private int currentFrameIndex() {
                if (this.frameOrder == null) {
                    return this.frame;
                }
                return this.frameOrder[this.frame];
            }
        };
        // Same code as nearestSprite and leftIndicator.
        this.exitSprite = new Sprite() {
            public byte type = 1;
            public int x;
            public int y;
            public byte direction;
            public short width = 15;
            public short height = 11;
            public byte frame;
            public boolean visible = true;
            public int[] frameOrder = null;

            public final void setPosition(int x, int y) {
                this.x = x;
                this.y = y;
            }

            public final void draw(Graphics g) {
                int frameIndex = this.frameOrder == null ? this.frame : this.frameOrder[this.frame];
                if (this.type != 2) {
                    g.drawImage(GameCanvas.frameImages[this.type][this.direction][frameIndex], this.x, this.y, 20);
                } else if (this.direction == 0) {
                    g.drawImage(GameCanvas.frameImages[this.type][this.direction][frameIndex], this.x + GameCanvas.spriteOffsets[frameIndex][0], this.y + GameCanvas.spriteOffsets[frameIndex][1], 20);
                } else {
                    g.drawImage(GameCanvas.frameImages[this.type][this.direction][frameIndex], this.x + this.width - GameCanvas.spriteOffsets[frameIndex][0] - GameCanvas.frameImages[this.type][this.direction][frameIndex].getWidth(), this.y + GameCanvas.spriteOffsets[frameIndex][1], 20);
                }

            }

            public final void setDirection(int newDirection) {
                if (this.direction == 0 && newDirection == 1) {
                    this.x -= this.width;
                } else if (this.direction == 0 && newDirection == 2) {
                    this.y -= this.height;
                } else if (this.direction == 0 && newDirection == 3) {
                    this.x -= this.width;
                    this.y -= this.height;
                } else if (this.direction != 1 || newDirection != 0) {
                    if (this.direction == 1 && newDirection == 2) {
                        this.y -= this.height;
                    } else if (this.direction == 1 && newDirection == 3) {
                        this.x += this.width;
                        this.y -= this.height;
                    } else if (this.direction == 2 && newDirection == 0) {
                        this.y += this.height;
                    } else if (this.direction == 2 && newDirection == 1) {
                        this.y += this.height;
                        this.x -= this.width;
                    } else if (this.direction == 2 && newDirection == 3) {
                        this.x -= this.width;
                    } else if (this.direction == 3 && newDirection == 0) {
                        this.y += this.height;
                        this.x += this.width;
                    } else if (this.direction == 3 && newDirection == 1) {
                        this.y += this.height;
                    } else if (this.direction == 3 && newDirection == 2) {
                        this.x += this.width;
                    }
                } else {
                    this.x += this.width;
                }

                this.direction = (byte) newDirection;
            }

            public final void nextFrame() {
                ++this.frame;
                if (this.frameOrder == null ? this.frame >= GameCanvas.frameImages[this.type][this.direction].length : this.frame >= this.frameOrder.length) {
                    this.frame = 0;
                }

            }

            public final void prevFrame() {
                --this.frame;
                if (this.frameOrder == null) {
                    if (this.frame < 0) {
                        this.frame = (byte) GameCanvas.frameImages[this.type][this.direction].length;
                        this.frame = (byte) (this.frame - 1);
                    }
                } else if (this.frame < 0) {
                    this.frame = (byte) this.frameOrder.length;
                    this.frame = (byte) (this.frame - 1);
                }

            }

            public final void setFrameOrder(int[] order) {
                this.frameOrder = order;
                this.frame = 0;
            }

            public final boolean collidesWith(Sprite other) {
                if (this.y + this.height < other.boundsY()) return false;
                if (this.y > other.boundsY() + other.boundsHeight()) return false;
                if (this.x + this.width < other.boundsX()) return false;
                if (this.x > other.boundsX() + other.boundsWidth()) return false;
                return true;
            }

            public final void setFrame(int f) {
                this.frame = (byte) f;
            }

            private int boundsX() {
                if (this.type == 2) {
                    if (this.direction == 0) {
                        return this.x + GameCanvas.spriteOffsets[this.currentFrameIndex()][0];
                    }
                    return this.x + this.width - GameCanvas.spriteOffsets[this.currentFrameIndex()][0] - GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getWidth();
                }
                return this.x;
            }

            private int boundsY() {
                if (this.type == 2) {
                    return this.y + GameCanvas.spriteOffsets[this.currentFrameIndex()][1];
                }
                return this.y;
            }

            private int boundsWidth() {
                if (this.type == 2) {
                    return GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getWidth();
                }
                return this.width;
            }

            private int boundsHeight() {
                if (this.type == 2) {
                    return GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getHeight();
                }
                return this.height;
            }

            private int currentFrameIndex() {
                if (this.frameOrder == null) {
                    return this.frame;
                }
                return this.frameOrder[this.frame];
            }
        };
        // Same code as the other sprites, but drawn from type 7 with a 16 by 15 box.
        this.buttons = new Sprite() {
            public byte type = 7;
            public int x;
            public int y;
            public byte direction;
            public short width = 16;
            public short height = 15;
            public byte frame;
            public boolean visible = true;
            public int[] frameOrder = null;

            public final void setPosition(int x, int y) {
                this.x = x;
                this.y = y;
            }

            public final void draw(Graphics g) {
                int frameIndex = this.frameOrder == null ? this.frame : this.frameOrder[this.frame];
                if (this.type != 2) {
                    g.drawImage(GameCanvas.frameImages[this.type][this.direction][frameIndex], this.x, this.y, 20);
                } else if (this.direction == 0) {
                    g.drawImage(GameCanvas.frameImages[this.type][this.direction][frameIndex], this.x + GameCanvas.spriteOffsets[frameIndex][0], this.y + GameCanvas.spriteOffsets[frameIndex][1], 20);
                } else {
                    g.drawImage(GameCanvas.frameImages[this.type][this.direction][frameIndex], this.x + this.width - GameCanvas.spriteOffsets[frameIndex][0] - GameCanvas.frameImages[this.type][this.direction][frameIndex].getWidth(), this.y + GameCanvas.spriteOffsets[frameIndex][1], 20);
                }

            }

            public final void setDirection(int newDirection) {
                if (this.direction == 0 && newDirection == 1) {
                    this.x -= this.width;
                } else if (this.direction == 0 && newDirection == 2) {
                    this.y -= this.height;
                } else if (this.direction == 0 && newDirection == 3) {
                    this.x -= this.width;
                    this.y -= this.height;
                } else if (this.direction != 1 || newDirection != 0) {
                    if (this.direction == 1 && newDirection == 2) {
                        this.y -= this.height;
                    } else if (this.direction == 1 && newDirection == 3) {
                        this.x += this.width;
                        this.y -= this.height;
                    } else if (this.direction == 2 && newDirection == 0) {
                        this.y += this.height;
                    } else if (this.direction == 2 && newDirection == 1) {
                        this.y += this.height;
                        this.x -= this.width;
                    } else if (this.direction == 2 && newDirection == 3) {
                        this.x -= this.width;
                    } else if (this.direction == 3 && newDirection == 0) {
                        this.y += this.height;
                        this.x += this.width;
                    } else if (this.direction == 3 && newDirection == 1) {
                        this.y += this.height;
                    } else if (this.direction == 3 && newDirection == 2) {
                        this.x += this.width;
                    }
                } else {
                    this.x += this.width;
                }

                this.direction = (byte) newDirection;
            }

            public final void nextFrame() {
                ++this.frame;
                if (this.frameOrder == null ? this.frame >= GameCanvas.frameImages[this.type][this.direction].length : this.frame >= this.frameOrder.length) {
                    this.frame = 0;
                }

            }

            public final void prevFrame() {
                --this.frame;
                if (this.frameOrder == null) {
                    if (this.frame < 0) {
                        this.frame = (byte) GameCanvas.frameImages[this.type][this.direction].length;
                        this.frame = (byte) (this.frame - 1);
                    }
                } else if (this.frame < 0) {
                    this.frame = (byte) this.frameOrder.length;
                    this.frame = (byte) (this.frame - 1);
                }

            }

            public final void setFrameOrder(int[] order) {
                this.frameOrder = order;
                this.frame = 0;
            }

            public final boolean collidesWith(Sprite other) {
                if (this.y + this.height < other.boundsY()) return false;
                if (this.y > other.boundsY() + other.boundsHeight()) return false;
                if (this.x + this.width < other.boundsX()) return false;
                // Same inclusive test as the other sprites, with the last check returned directly.
                return this.x <= other.boundsX() + other.boundsWidth();
            }

            public final void setFrame(int f) {
                this.frame = (byte) f;
            }

            private int boundsX() {
                if (this.type == 2) {
                    if (this.direction == 0) {
                        return this.x + GameCanvas.spriteOffsets[this.currentFrameIndex()][0];
                    }
                    return this.x + this.width - GameCanvas.spriteOffsets[this.currentFrameIndex()][0] - GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getWidth();
                }
                return this.x;
            }

            private int boundsY() {
                if (this.type == 2) {
                    return this.y + GameCanvas.spriteOffsets[this.currentFrameIndex()][1];
                }
                return this.y;
            }

            private int boundsWidth() {
                if (this.type == 2) {
                    return GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getWidth();
                }
                return this.width;
            }

            private int boundsHeight() {
                if (this.type == 2) {
                    return GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getHeight();
                }
                return this.height;
            }

            private int currentFrameIndex() {
                if (this.frameOrder == null) {
                    return this.frame;
                }
                return this.frameOrder[this.frame];
            }
        };
        // The starting frames are set with setFrame, so frameOrder stays null and these values
        // index images directly. Each one must be below the image count for type 1 in direction 0.
        this.nearestSprite.setFrame(2);
        this.leftIndicator.setFrame(3);
        this.exitSprite.setFrame(1);
        // Only exitSprite gets a fixed position here. The other sprites stay at 0, 0 until they
        // are moved.
        this.exitSprite.setPosition(55, 2);
    }

    private void resetState() {
        this.blockType = -1;
        this.fireCooldown = 0;
        this.cursorSpawnsLeft = 0;
        this.infoLine = 0;
        // Runs after the counters above are cleared.
        this.addScoreWithText(0, 0, 0);
    }
}
