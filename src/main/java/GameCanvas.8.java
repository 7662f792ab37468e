import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
  /**
   * Both arrays have 23 entries, matching the first dimension of frameImages.
   */
  public static Image[] images = new Image[23];
  /**
   * Indexed by sprite type, then by direction 0 to 3, then by image index.
   */
  public static Image[][][] frameImages = new Image[23][4][];
  public static final String[] resourceNames = new String[]
  {
    "t1", "b", "r", "eb", "k", "e", "rs", "c", "d", "m", 
    "e7s", "d1", "e7", "d2", "e6", "e1", "el", "e1s", "t3", "e2", 
    "e5", "e4", "t2"
  };
  private static final int COL_ENEMY = 13;
  private static final int SPRITE_TILE_W = 12;

  public int columns;
  public int colCount;
  public Vector drawList;
  public byte[][] cellIds;
  public byte[][] cellFlags;
  public byte[][] cellData;
  public byte[][] cellData2;
  public byte[][] cellFlags2;
  public byte[][] cellLayer;
  public int[] columnMaxes;
  public byte[] ammoCounts;
  public byte[] exitTypes;
  public static boolean isRunning = true;
  public int freezeTimer;
  public int[] menuLayoutD = new int[]
  {
    6, 4, 5, 6, 7
  };
  public int[] bonusFrames = new int[]
  {
    13
  };
  public int[] menuLayoutF = new int[]
  {
    14, 15, 16, 15
  };
  public short gameState;
  public short facing;
  public short moveSpeed;
  public Sprite player;
  public int playerX;
  public int playerY;
  public boolean hit = false;
  public int energy2;
  public long hitUntil;
  public boolean dying;
  /**
   * bulletKinds and bulletSprites are parallel, and a null sprite marks a free slot.
   */
  public byte[] bulletKinds = new byte[10];
  public Sprite[] bulletSprites = new Sprite[10];
  public char lastChar;
  public long clock;
  public int cellX;
  public int cellY;
  public Vector effects = new Vector();
  /**
   * Holds an x and y offset per image index, used only for type 2 sprites.
   */
  public static char[][] spriteOffsets;

/**
 * Fires a 4x4 shot of type 6 from the player. The parameter is added to the player's y, not x, so
 * it sets the shot's height on the sprite.
 */
private void spawnShot(final int startX)
  {
    this.cellX = this.playerX / 12;
    this.cellY = (this.player.y + this.player.height / 2) / 12;
    // No shot is fired while the cell at the player's centre is flagged COL_ENEMY. cellX comes
    // from playerX and cellY from the middle of the sprite's height; cellFlags is indexed column
    // first.
    if (this.cellFlags[this.cellX][this.cellY] == COL_ENEMY) {
        return;
    }
    // Searches from the last slot down and fills the first empty one, so at most ten shots exist
    // at once. With every slot taken nothing happens and no energy is spent.
    for (int i = this.bulletSprites.length - 1; i >= 0; --i) {
        if (this.bulletSprites[i] == null) {
            // Energy is taken before the wall test, so a shot blocked at once still costs 2.
            this.consumeEnergy(2);
            if (this.facing == 1) {
                int shotY = this.player.y + startX + 2;
                final int shotX = this.player.x - 2;
                // The tested point is 2 px below and 2 px outward from the spawn position. If it
                // is blocked, only an effect appears and the slot stays empty.
                if (!this.isFree(shotX, shotY, 16, false)) {
                    // The 23x22 effect is shifted by 11 on both axes so it sits roughly centred on
                    // the given point.
                    this.addEffect(shotX - 11, shotY - 11);
                    return;
                }
                this.bulletSprites[i] = new Sprite() {
                    {
                        this.type = 6;
                        this.width = 4;
                        this.height = 4;
                        this.visible = true;
                    }

                    public void setPosition(final int i, final int j) {
                        this.x = i;
                        this.y = j;
                    }
                    
                    public void draw(final Graphics graphics) {
                        // When frameOrder is set, it maps the animation step to an image index.
                        // Without it, the step is the image index itself.
                        final int index = (this.frameOrder == null) ? this.frame : this.frameOrder[this.frame];
                        if (this.type != 2) {
                            graphics.drawImage(GameCanvas.frameImages[this.type][this.direction][index], this.x, this.y, 20);
                        }
                        else if (this.direction == 0) {
                            graphics.drawImage(GameCanvas.frameImages[this.type][this.direction][index], this.x + GameCanvas.spriteOffsets[index][0], this.y + GameCanvas.spriteOffsets[index][1], 20);
                        }
                        else {
                            // Any direction other than 0 mirrors type 2 frames, with the offset
                            // measured from the right edge. For x=10, width=28, offset 3 and a 9
                            // px image, the image lands at 10+28-3-9 = 26.
                            graphics.drawImage(GameCanvas.frameImages[this.type][this.direction][index], this.x + this.width - GameCanvas.spriteOffsets[index][0] - GameCanvas.frameImages[this.type][this.direction][index].getWidth(), this.y + GameCanvas.spriteOffsets[index][1], 20);
                        }
                    }
                    
                    // Switching direction moves x and y by the sprite's own width or height. The
                    // box keeps the same screen area while its origin flips to the opposite edge.
                    // A 4x4 shot going from 0 to 1 moves x by -4, and from 0 to 3 moves both x and
                    // y by -4. Pairs not listed, including the same direction, leave the position
                    // alone.
                    public void setDirection(final int dir) {
                        if (this.direction == 0 && dir == 1) {
                            this.x -= this.width;
                        }
                        else if (this.direction == 0 && dir == 2) {
                            this.y -= this.height;
                        }
                        else if (this.direction == 0 && dir == 3) {
                            this.x -= this.width;
                            this.y -= this.height;
                        }
                        else if (this.direction == 1 && dir == 0) {
                            this.x += this.width;
                        }
                        else if (this.direction == 1 && dir == 2) {
                            this.y -= this.height;
                        }
                        else if (this.direction == 1 && dir == 3) {
                            this.x += this.width;
                            this.y -= this.height;
                        }
                        else if (this.direction == 2 && dir == 0) {
                            this.y += this.height;
                        }
                        else if (this.direction == 2 && dir == 1) {
                            this.y += this.height;
                            this.x -= this.width;
                        }
                        else if (this.direction == 2 && dir == 3) {
                            this.x -= this.width;
                        }
                        else if (this.direction == 3 && dir == 0) {
                            this.y += this.height;
                            this.x += this.width;
                        }
                        else if (this.direction == 3 && dir == 1) {
                            this.y += this.height;
                        }
                        else if (this.direction == 3 && dir == 2) {
                            this.x += this.width;
                        }
                        this.direction = (byte)dir;
                    }
                    
                    public void nextFrame() {
                        ++this.frame;
                        // Wraps to 0 after the last frame. updateEffects relies on frame returning
                        // to 0 to tell that an effect has played once.
                        if ((this.frameOrder == null) ? (this.frame >= GameCanvas.frameImages[this.type][this.direction].length) : (this.frame >= this.frameOrder.length)) {
                            this.frame = 0;
                        }
                    }
                    
                    public void prevFrame() {
                        --this.frame;
                        if (this.frameOrder == null) {
                            if (this.frame >= 0) {
                                return;
                            }
                            // frame is a byte, so wrapping to the last frame only works while a
                            // sequence has at most 128 entries.
                            this.frame = (byte)GameCanvas.frameImages[this.type][this.direction].length;
                            this.frame -= 1;
                        }
                        else {
                            if (this.frame >= 0) {
                                return;
                            }
                            this.frame = (byte)this.frameOrder.length;
                            this.frame -= 1;
                        }
                    }
                    
                    // Restarts at step 0 so an old step cannot index past the end of a shorter
                    // order.
                    public void setFrameOrder(final int[] frameOrder) {
                        this.frameOrder = frameOrder;
                        this.frame = 0;
                    }
                    
                    // Edges are inclusive, so boxes that only touch count as a collision. The
                    // other sprite is measured by its screen rectangle, this one by its plain x,
                    // y, width and height.
                    public boolean collidesWith(final Sprite sprite) {
                        return this.y + this.height >= sprite.getScreenY() && this.y <= sprite.getScreenY() + sprite.getSpriteHeight() && this.x + this.width >= sprite.getScreenX() && this.x <= sprite.getScreenX() + sprite.getSpriteWidth();
                    }
                    
                    public void setFrame(final int index) {
                        this.frame = (byte)index;
                    }
                    
                    // Must stay in step with draw so that collisions use the rectangle actually
                    // painted. Type 2 uses the per-frame image and offset; every other type uses
                    // the plain box.
                    int getScreenX() {
                        if (this.type == 2) {
                            if (this.direction == 0) {
                                return this.x + GameCanvas.spriteOffsets[this.currentFrameIndex()][0];
                            }
                            return this.x + this.width - GameCanvas.spriteOffsets[this.currentFrameIndex()][0] - GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getWidth();
                        }
                        else {
                            return this.x;
                        }
                    }
                    
                    int getScreenY() {
                        if (this.type == 2) {
                            return this.y + GameCanvas.spriteOffsets[this.currentFrameIndex()][1];
                        }
                        return this.y;
                    }
                    
                    int getSpriteWidth() {
                        if (this.type == 2) {
                            return GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getWidth();
                        }
                        return this.width;
                    }
                    
                    int getSpriteHeight() {
                        if (this.type == 2) {
                            return GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getHeight();
                        }
                        return this.height;
                    }
                    
                    private int currentFrameIndex() {
                        return (this.frameOrder == null) ? this.frame : this.frameOrder[this.frame];
                    }
                };
                // insertElementAt at index 1 needs drawList to hold at least one element already,
                // otherwise Vector throws.
                this.drawList.insertElementAt(this.bulletSprites[i], 1);
                this.bulletSprites[i].setPosition(this.player.x - 4, this.player.y + startX);
                // bulletKinds records which branch created the shot: 1 for facing 1, spawned at
                // the player's x minus 4.
                this.bulletKinds[i] = 1;
                return;
            }
            else {
                int shotY = this.player.y + startX + 2;
                final int shotX = this.player.x + 28 + 2;
                if (!this.isFree(shotX, shotY, 16, false)) {
                    this.addEffect(shotX - 11, shotY - 11);
                    return;
                }
                this.bulletSprites[i] = new Sprite() {
                    {
                        this.type = 6;
                        this.width = 4;
                        this.height = 4;
                        this.visible = true;
                    }

                    public void setPosition(final int i, final int j) {
                        this.x = i;
                        this.y = j;
                    }
                    
                    public void draw(final Graphics graphics) {
                        final int index = (this.frameOrder == null) ? this.frame : this.frameOrder[this.frame];
                        if (this.type != 2) {
                            graphics.drawImage(GameCanvas.frameImages[this.type][this.direction][index], this.x, this.y, 20);
                        }
                        else if (this.direction == 0) {
                            graphics.drawImage(GameCanvas.frameImages[this.type][this.direction][index], this.x + GameCanvas.spriteOffsets[index][0], this.y + GameCanvas.spriteOffsets[index][1], 20);
                        }
                        else {
                            graphics.drawImage(GameCanvas.frameImages[this.type][this.direction][index], this.x + this.width - GameCanvas.spriteOffsets[index][0] - GameCanvas.frameImages[this.type][this.direction][index].getWidth(), this.y + GameCanvas.spriteOffsets[index][1], 20);
                        }
                    }
                    
                    public void setDirection(final int dir) {
                        if (this.direction == 0 && dir == 1) {
                            this.x -= this.width;
                        }
                        else if (this.direction == 0 && dir == 2) {
                            this.y -= this.height;
                        }
                        else if (this.direction == 0 && dir == 3) {
                            this.x -= this.width;
                            this.y -= this.height;
                        }
                        else if (this.direction == 1 && dir == 0) {
                            this.x += this.width;
                        }
                        else if (this.direction == 1 && dir == 2) {
                            this.y -= this.height;
                        }
                        else if (this.direction == 1 && dir == 3) {
                            this.x += this.width;
                            this.y -= this.height;
                        }
                        else if (this.direction == 2 && dir == 0) {
                            this.y += this.height;
                        }
                        else if (this.direction == 2 && dir == 1) {
                            this.y += this.height;
                            this.x -= this.width;
                        }
                        else if (this.direction == 2 && dir == 3) {
                            this.x -= this.width;
                        }
                        else if (this.direction == 3 && dir == 0) {
                            this.y += this.height;
                            this.x += this.width;
                        }
                        else if (this.direction == 3 && dir == 1) {
                            this.y += this.height;
                        }
                        else if (this.direction == 3 && dir == 2) {
                            this.x += this.width;
                        }
                        this.direction = (byte)dir;
                    }
                    
                    public void nextFrame() {
                        ++this.frame;
                        if ((this.frameOrder == null) ? (this.frame >= GameCanvas.frameImages[this.type][this.direction].length) : (this.frame >= this.frameOrder.length)) {
                            this.frame = 0;
                        }
                    }
                    
                    public void prevFrame() {
                        --this.frame;
                        if (this.frameOrder == null) {
                            if (this.frame >= 0) {
                                return;
                            }
                            this.frame = (byte)GameCanvas.frameImages[this.type][this.direction].length;
                            this.frame -= 1;
                        }
                        else {
                            if (this.frame >= 0) {
                                return;
                            }
                            this.frame = (byte)this.frameOrder.length;
                            this.frame -= 1;
                        }
                    }
                    
                    public void setFrameOrder(final int[] frameOrder) {
                        this.frameOrder = frameOrder;
                        this.frame = 0;
                    }
                    
                    public boolean collidesWith(final Sprite sprite) {
                        return this.y + this.height >= sprite.getScreenY() && this.y <= sprite.getScreenY() + sprite.getSpriteHeight() && this.x + this.width >= sprite.getScreenX() && this.x <= sprite.getScreenX() + sprite.getSpriteWidth();
                    }
                    
                    public void setFrame(final int index) {
                        this.frame = (byte)index;
                    }
                    
                    int getScreenX() {
                        if (this.type == 2) {
                            if (this.direction == 0) {
                                return this.x + GameCanvas.spriteOffsets[this.currentFrameIndex()][0];
                            }
                            return this.x + this.width - GameCanvas.spriteOffsets[this.currentFrameIndex()][0] - GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getWidth();
                        }
                        else {
                            return this.x;
                        }
                    }
                    
                    int getScreenY() {
                        if (this.type == 2) {
                            return this.y + GameCanvas.spriteOffsets[this.currentFrameIndex()][1];
                        }
                        return this.y;
                    }
                    
                    int getSpriteWidth() {
                        if (this.type == 2) {
                            return GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getWidth();
                        }
                        return this.width;
                    }
                    
                    int getSpriteHeight() {
                        if (this.type == 2) {
                            return GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getHeight();
                        }
                        return this.height;
                    }
                    
                    private int currentFrameIndex() {
                        return (this.frameOrder == null) ? this.frame : this.frameOrder[this.frame];
                    }
                };
                this.drawList.insertElementAt(this.bulletSprites[i], 1);
                // Any other facing spawns at the player's x plus 28 and is recorded as kind 2.
                this.bulletSprites[i].setPosition(this.player.x + 28, this.player.y + startX);
                this.bulletKinds[i] = 2;
                return;
            }
        }
    }
  }

private void removeSprite(final int x, final int y, final int index) {
    this.addEffect(x - 11, y - 11);
    // Clearing the slot lets spawnShot reuse it.
    this.drawList.removeElement(this.bulletSprites[index]);
    this.bulletSprites[index] = null;
}

/**
 * Tries the horizontal move first. It checks the feet point with 1+margin and a point 12 px higher
 * with margin. If either is blocked, dx becomes 0 and only the vertical move is tried.
 */
private void movePlayer(int dx, final int dy, final int margin) {
    if (dx != 0) {
        if (this.isFree(this.playerX + dx, this.playerY + dy, 1 + margin, true) && this.isFree(this.playerX + dx, this.playerY - SPRITE_TILE_W + dy, margin, true)) {
            this.shiftPlayer(dx, dy);
        }
        else {
            dx = 0;
        }
    }
    if (dx == 0) {
        // A move that stays inside the same 12 px row needs no check.
        if (this.playerY / 12 == (this.playerY + dy) / 12) {
            this.shiftPlayer(0, dy);
            return;
        }
        if (this.isFree(this.playerX, this.playerY + dy, 1, true)) {
            this.shiftPlayer(0, dy);
            return;
        }
        // When the vertical move is blocked, the sprite is snapped so its top is 25 px above the
        // next row boundary. For playerY 30 (row 2) this gives (2+1)*12-25 = 11.
        // updatePlayerPosition has to follow setPosition so that playerX and playerY are
        // refreshed.
        this.player.setPosition(this.player.x, (this.playerY / 12 + 1) * 12 - 25);
        this.updatePlayerPosition();
        this.setPose(this.moveSpeed);
    }
}

/**
 * Works like movePlayer but uses isClear. The diagonal step tests the feet and a point 12 px
 * higher with margin+2. If even the straight vertical step is blocked, the pose becomes 6 and
 * lastChar is cleared.
 */
private void fallPlayer(final int dx, final int dy, final int margin) {
    if (dx != 0 && this.isClear(this.playerX + dx, this.playerY + dy, margin) && this.isClear(this.playerX + dx, this.playerY - SPRITE_TILE_W + dy, margin + 2)) {
        this.shiftPlayer(dx, dy);
        return;
    }
    if (this.isClear(this.playerX, this.playerY - SPRITE_TILE_W + dy, 2)) {
        this.shiftPlayer(0, dy);
        return;
    }
    this.setPose(6);
    this.lastChar = '\0';
}

private void addEffect(final int x, final int y) {
    final Sprite sprite;
    (sprite = new Sprite() {
        {
            this.type = 5;
            this.width = 23;
            this.height = 22;
            this.visible = true;
        }

        public void setPosition(final int i, final int j) {
            this.x = i;
            this.y = j;
        }
        
        public void draw(final Graphics graphics) {
            final int index = (this.frameOrder == null) ? this.frame : this.frameOrder[this.frame];
            if (this.type != 2) {
                graphics.drawImage(GameCanvas.frameImages[this.type][this.direction][index], this.x, this.y, 20);
            }
            else if (this.direction == 0) {
                graphics.drawImage(GameCanvas.frameImages[this.type][this.direction][index], this.x + GameCanvas.spriteOffsets[index][0], this.y + GameCanvas.spriteOffsets[index][1], 20);
            }
            else {
                graphics.drawImage(GameCanvas.frameImages[this.type][this.direction][index], this.x + this.width - GameCanvas.spriteOffsets[index][0] - GameCanvas.frameImages[this.type][this.direction][index].getWidth(), this.y + GameCanvas.spriteOffsets[index][1], 20);
            }
        }
        
        public void setDirection(final int dir) {
            if (this.direction == 0 && dir == 1) {
                this.x -= this.width;
            }
            else if (this.direction == 0 && dir == 2) {
                this.y -= this.height;
            }
            else if (this.direction == 0 && dir == 3) {
                this.x -= this.width;
                this.y -= this.height;
            }
            else if (this.direction == 1 && dir == 0) {
                this.x += this.width;
            }
            else if (this.direction == 1 && dir == 2) {
                this.y -= this.height;
            }
            else if (this.direction == 1 && dir == 3) {
                this.x += this.width;
                this.y -= this.height;
            }
            else if (this.direction == 2 && dir == 0) {
                this.y += this.height;
            }
            else if (this.direction == 2 && dir == 1) {
                this.y += this.height;
                this.x -= this.width;
            }
            else if (this.direction == 2 && dir == 3) {
                this.x -= this.width;
            }
            else if (this.direction == 3 && dir == 0) {
                this.y += this.height;
                this.x += this.width;
            }
            else if (this.direction == 3 && dir == 1) {
                this.y += this.height;
            }
            else if (this.direction == 3 && dir == 2) {
                this.x += this.width;
            }
            this.direction = (byte)dir;
        }
        
        public void nextFrame() {
            ++this.frame;
            if ((this.frameOrder == null) ? (this.frame >= GameCanvas.frameImages[this.type][this.direction].length) : (this.frame >= this.frameOrder.length)) {
                this.frame = 0;
            }
        }
        
        public void prevFrame() {
            --this.frame;
            if (this.frameOrder == null) {
                if (this.frame >= 0) {
                    return;
                }
                this.frame = (byte)GameCanvas.frameImages[this.type][this.direction].length;
                this.frame -= 1;
            }
            else {
                if (this.frame >= 0) {
                    return;
                }
                this.frame = (byte)this.frameOrder.length;
                this.frame -= 1;
            }
        }
        
        public void setFrameOrder(final int[] frameOrder) {
            this.frameOrder = frameOrder;
            this.frame = 0;
        }
        
        public boolean collidesWith(final Sprite sprite) {
            return this.y + this.height >= sprite.getScreenY() && this.y <= sprite.getScreenY() + sprite.getSpriteHeight() && this.x + this.width >= sprite.getScreenX() && this.x <= sprite.getScreenX() + sprite.getSpriteWidth();
        }
        
        public void setFrame(final int index) {
            this.frame = (byte)index;
        }
        
        int getScreenX() {
            if (this.type == 2) {
                if (this.direction == 0) {
                    return this.x + GameCanvas.spriteOffsets[this.currentFrameIndex()][0];
                }
                return this.x + this.width - GameCanvas.spriteOffsets[this.currentFrameIndex()][0] - GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getWidth();
            }
            else {
                return this.x;
            }
        }
        
        int getScreenY() {
            if (this.type == 2) {
                return this.y + GameCanvas.spriteOffsets[this.currentFrameIndex()][1];
            }
            return this.y;
        }
        
        int getSpriteWidth() {
            if (this.type == 2) {
                return GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getWidth();
            }
            return this.width;
        }
        
        int getSpriteHeight() {
            if (this.type == 2) {
                return GameCanvas.frameImages[this.type][this.direction][this.currentFrameIndex()].getHeight();
            }
            return this.height;
        }
        
        private int currentFrameIndex() {
            return (this.frameOrder == null) ? this.frame : this.frameOrder[this.frame];
        }
    }).setPosition(x, y);
    this.effects.addElement(sprite);
    // Effects go to the front of drawList and are also kept in effects, which updateEffects uses
    // to animate and drop them.
    this.drawList.insertElementAt(sprite, 0);
}

private void updateEffects() {
    if (this.effects.size() == 0) {
        return;
    }
    Sprite sprite = null;
    // Walks backwards so that removing an element does not skip the next one. Each tick an effect
    // rises 2 px and advances one frame. It is removed once the frame wraps to 0, after one full
    // cycle.
    for (int i = this.effects.size() - 1; i >= 0; --i) {
        (sprite = (Sprite)this.effects.elementAt(i)).setPosition(sprite.x, sprite.y - 2);
        sprite.nextFrame();
        if (sprite.frame == 0) {
            this.effects.removeElementAt(i);
            this.drawList.removeElement(sprite);
        }
    }
}

private void tickTimer() {
    switch (this.gameState) {
        case 14: {
            // In state 14 each tick counts energy2 up, and reaching 16 switches to phase 11.
            if (++this.energy2 == 16) {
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
    for (int i = 0; i < this.colCount; ++i) {
        for (int j = 0; j < this.columns; ++j) {
            if (this.cellFlags[j][i] == 10 && this.cellIds[j][i] == tileId && ++count == 2) {
                // The tile centre is j*12+6, and subtracting 14 places the point 14 px in from the
                // sprite's left edge there. Column 5 gives 60+6-14 = 52, and row 4 gives y = 48-25
                // = 23.
                this.player.setPosition(j * 12 + 6 - 14, i * 12 - 25);
                this.updatePlayerPosition();
                this.updateLevel();
                return;
            }
        }
    }
}

/**
 * Returns true only when this call registered a new hit.
 */
private boolean onHit(final Sprite sprite) {
    // A hit counts only while the player is not already dying and the state is not 14. It then
    // costs 250 energy and marks the player hit until 1000 ms past the current clock.
    if (!this.dying && sprite.collidesWith(this.player) && sprite.collidesWith(this.player) && this.gameState != 14) {
        this.consumeEnergy(250);
        this.hit = true;
        this.hitUntil = this.clock + 1000L;
        this.dying = true;
        this.addEffect(this.playerX - 11, this.player.y + 12 - 11);
        if (GameCanvas.isRunning) {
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
}

/**
 * Animated game object with a position, a size, a facing direction and a frame animation.
 */
abstract class Sprite
{
    byte type;
    int x;
    int y;
    byte direction;
    short width;
    short height;
    byte frame;
    boolean visible;
    int[] frameOrder;

    abstract void setPosition(int x, int y);
    abstract void draw(javax.microedition.lcdui.Graphics g);
    abstract void setDirection(int dir);
    abstract void nextFrame();
    abstract void prevFrame();
    abstract void setFrameOrder(int[] order);
    abstract boolean collidesWith(Sprite other);
    abstract void setFrame(int f);
    abstract int getScreenX();
    abstract int getScreenY();
    abstract int getSpriteWidth();
    abstract int getSpriteHeight();
}
