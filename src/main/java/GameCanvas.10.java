import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
   public static Image[] images = new Image[23];
   public static Image[][][] frames = new Image[23][4][];
   public static final String[] IMAGE_NAMES = new String[]{"t1", "b", "r", "eb", "k", "e", "rs", "c", "d", "m", "e7s", "d1", "e7", "d2", "e6", "e1", "el", "e1s", "t3", "e2", "e5", "e4", "t2"};
   public int columns;
   public int linesOfText;
   public Vector drawList;
   public byte[][] gameImages;
   public byte[][] gameImages2;
   public byte[][] aGameImage2;
   public byte[][] gameImages3;
   public char[][] gameData;
   public Sprite[] cellSprites;
   public int[] topScores;
   public byte[] coinStates;
   public byte[] coinsIds;
   public static boolean isRunning = true;
   public static int lastTick;
   public int screenState;
   public int cursor2;
   public int levelCount = 0;
   public static int highScore = 0;
   public int freezeTimer;
   public int[] jumpcounter = new int[]{18};
   public int[] gunFireTimes = new int[]{9};
   public int[] menuLayoutL = new int[]{0, 0, 1, 1, 2, 2, 1, 1};
   public short gameState;
   public short facing;
   public Sprite player;
   public int playerY;
   public Sprite[] bulletSprites = new Sprite[10];
   public Sprite[] bulletSprites2 = new Sprite[10];
   public byte[] mineKinds = new byte[5];
   public Sprite[] fallingSprites = new Sprite[5];
   public Sprite activeBlock;
   public byte cursorDir;
   public int[] fallSpeeds = new int[]{4, 4, 3, 2, 1};
   public int[] jumpOffsets = new int[]{-6, -6, -5, -5, -4, -4, -3, -3, -2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
   public byte fireCooldown;
   public byte cursorSpawnsLeft;
   public Sprite[] explosions = new Sprite[4];
   public byte blockType;
   public int cellY;
   public boolean canFire = true;
   public int bonusCount;
   public int killCount;
   public int scoreCount;
   public int cursor = 0;
   public Sprite[] coins;
   public byte[] enemyStates;
   public Sprite background;
   public Image[] cachedImages;
   public byte[] animLengths;
   public byte[] animFrames;
   public byte[][] cells;
   public static char[][] spriteOffsets;

   // Animated sprite drawn from the shared frame tables of the canvas.
   static final class Sprite {
      public byte type;
      public int x;
      public int y;
      public byte direction;
      public short width;
      public short height;
      public byte frame;
      public boolean visible;
      public int[] sequence = null;

      Sprite() {
         this.type = 9;
         this.width = 12;
         this.height = 9;
         this.visible = true;
      }

      public final void setPosition(int x, int y) {
         this.x = x;
         this.y = y;
      }

      /**
       * Type 2 frames vary in size, so each is shifted by its spriteOffsets entry. When facing
       * left (direction 0) the offset is measured from the left edge; otherwise it is mirrored
       * from the right edge of the width box. Anchor 20 is TOP | LEFT.
       */
      public final void draw(Graphics graphics) {
         int index = this.sequence == null ? this.frame : this.sequence[this.frame];
         if (this.type != 2) {
            graphics.drawImage(GameCanvas.frames[this.type][this.direction][index], this.x, this.y, 20);
         } else {
            int drawX;
            if (this.direction == 0) {
               drawX = this.x + GameCanvas.spriteOffsets[index][0];
            } else {
               drawX = this.x + this.width - GameCanvas.spriteOffsets[index][0] - GameCanvas.frames[this.type][this.direction][index].getWidth();
            }

            graphics.drawImage(GameCanvas.frames[this.type][this.direction][index], drawX, this.y + GameCanvas.spriteOffsets[index][1], 20);
         }

      }

      // Turns the sprite, shifting its position so it stays anchored to the same cell.
      public final void setDirection(int newDirection) {
         if (this.direction == 0 && newDirection == 1) {
            this.x -= this.width;
         } else if (this.direction == 0 && newDirection == 2) {
            this.y -= this.height;
         } else if (this.direction == 0 && newDirection == 3) {
            this.x -= this.width;
            this.y -= this.height;
         } else if (this.direction == 1 && newDirection == 0) {
            this.x += this.width;
         } else if (this.direction == 1 && newDirection == 2) {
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

         this.direction = (byte)newDirection;
      }

      /**
       * Wraps to 0 after the last entry of the sequence, or of the frame array for the current
       * direction. frame is a byte, so lists longer than 127 entries would overflow it.
       */
      public final void nextFrame() {
         ++this.frame;
         if (this.sequence == null ? this.frame >= GameCanvas.frames[this.type][this.direction].length : this.frame >= this.sequence.length) {
            this.frame = 0;
         }

      }

      public final void prevFrame() {
         --this.frame;
         if (this.frame < 0) {
            if (this.sequence == null) {
               this.frame = (byte)(GameCanvas.frames[this.type][this.direction].length - 1);
            } else {
               this.frame = (byte)(this.sequence.length - 1);
            }
         }

      }

      /**
       * Resets to frame 0 because the old index may be past the end of the new sequence.
       */
      public final void setSequence(int[] sequence) {
         this.sequence = sequence;
         this.frame = 0;
      }

      public final boolean collidesWith(Sprite other) {
         if (this.y + this.height < other.hitY()) {
            return false;
         } else if (this.y > other.hitY() + other.hitHeight()) {
            return false;
         } else if (this.x + this.width < other.hitX()) {
            return false;
         } else {
            return this.x <= other.hitX() + other.hitWidth();
         }
      }

      public final void setFrame(int frame) {
         this.frame = (byte)frame;
      }

      private int hitX() {
         if (this.type == 2) {
            if (this.direction == 0) {
               return this.x + GameCanvas.spriteOffsets[this.imageIndex()][0];
            }

            return this.x + this.width - GameCanvas.spriteOffsets[this.imageIndex()][0] - GameCanvas.frames[this.type][this.direction][this.imageIndex()].getWidth();
         }

         return this.x;
      }

      private int hitY() {
         if (this.type == 2) {
            return this.y + GameCanvas.spriteOffsets[this.imageIndex()][1];
         }

         return this.y;
      }

      private int hitWidth() {
         if (this.type == 2) {
            return GameCanvas.frames[this.type][this.direction][this.imageIndex()].getWidth();
         }

         return this.width;
      }

      private int hitHeight() {
         if (this.type == 2) {
            return GameCanvas.frames[this.type][this.direction][this.imageIndex()].getHeight();
         }

         return this.height;
      }

      /**
       * This matches the index draw() uses, so the hit box always fits the image on screen.
       */
      private int imageIndex() {
         if (this.sequence == null) {
            return this.frame;
         }

         return this.sequence[this.frame];
      }
   }

   /**
    * The block goes one sprite width ahead of the player, or centred on the player when that spot
    * is blocked. For example, facing left puts it at player.x - 8; the fallback player.x + 8 puts
    * its centre (+6) at player.x + 14.
    */
   private void spawnActiveBlock() {
      this.activeBlock = new Sprite();
      this.activeBlock.setFrame(1);
      if (this.facing == 1) {
         if (this.isClear(this.player.x + 14 - 10 - 6, this.playerY - 9 + 1, 4)) {
            this.activeBlock.setPosition(this.player.x + 14 - 10 - 12, this.playerY - 9 + 1);
         } else {
            this.activeBlock.setPosition(this.player.x + 14 - 6, this.playerY - 9 + 1);
         }

         this.cursorDir = -1;
      } else {
         if (this.isClear(this.player.x + 14 + 10 + 6, this.playerY - 9 + 1, 8)) {
            this.activeBlock.setPosition(this.player.x + 14 + 10, this.playerY - 9 + 1);
         } else {
            this.activeBlock.setPosition(this.player.x + 14 - 6, this.playerY - 9 + 1);
         }

         this.cursorDir = 1;
      }

      // Index 1 draws the block right after element 0 and beneath everything added later.
      this.drawList.insertElementAt(this.activeBlock, 1);
      --this.cursorSpawnsLeft;
      // Once the spawns run out, the indicator moves to type 3 if fallingSprites spawns remain,
      // otherwise to -1.
      if (this.cursorSpawnsLeft == 0) {
         this.blockType = (byte)(this.fireCooldown > 0 ? 3 : -1);
         this.updateIndicators();
      }

   }

   /**
    * This fills the highest free slot. With all five slots taken nothing spawns and fireCooldown
    * is left as it is.
    */
   private void spawnFallingSprite() {
      if (this.gameState == 0 || this.gameState == 3) {
         for(int i = this.fallingSprites.length - 1; i >= 0; --i) {
            if (this.fallingSprites[i] == null) {
               this.fallingSprites[i] = new Sprite();
               this.fallingSprites[i].setFrame(0);
               if (this.facing == 1) {
                  if (this.isClear(this.player.x + 14 - 10 - 6, this.playerY - 9 + 1, 4)) {
                     this.fallingSprites[i].setPosition(this.player.x + 14 - 10 - 12, this.playerY - 9 + 1);
                  } else {
                     this.fallingSprites[i].setPosition(this.player.x + 14 - 6, this.playerY - 9 + 1);
                  }

                  // The sign of mineKinds gives the slide direction and its size indexes
                  // fallSpeeds. 0 means not sliding.
                  this.mineKinds[i] = -1;
               } else {
                  if (this.isClear(this.player.x + 14 + 10 + 6, this.playerY - 9 + 1, 8)) {
                     this.fallingSprites[i].setPosition(this.player.x + 14 + 10, this.playerY - 9 + 1);
                  } else {
                     this.fallingSprites[i].setPosition(this.player.x + 14 - 6, this.playerY - 9 + 1);
                  }

                  this.mineKinds[i] = 1;
               }

               this.drawList.insertElementAt(this.fallingSprites[i], 1);
               --this.fireCooldown;
               if (this.fireCooldown == 0) {
                  this.blockType = (byte)(this.cursorSpawnsLeft > 0 ? 2 : -1);
                  this.updateIndicators();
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
   private void updateFallingSprites() {
      for(int i = this.fallingSprites.length - 1; i >= 0; --i) {
         if (this.fallingSprites[i] != null) {
            if (this.mineKinds[i] < 0) {
               if (!this.isClear(this.fallingSprites[i].x - 6 - this.fallSpeeds[-this.mineKinds[i]], this.fallingSprites[i].y + 9 - 1, 4)) {
                  this.mineKinds[i] = 0;
               } else {
                  this.fallingSprites[i].setPosition(this.fallingSprites[i].x - this.fallSpeeds[-this.mineKinds[i]], this.fallingSprites[i].y);
                  --this.mineKinds[i];
                  // Stops after the last speed, so the index never reaches fallSpeeds.length.
                  if (-this.mineKinds[i] == this.fallSpeeds.length) {
                     this.mineKinds[i] = 0;
                  }
               }
            } else if (this.mineKinds[i] > 0) {
               if (this.isClear(this.fallingSprites[i].x + 6 + this.fallSpeeds[this.mineKinds[i]], this.fallingSprites[i].y + 9 - 1, 8)) {
                  this.fallingSprites[i].setPosition(this.fallingSprites[i].x + this.fallSpeeds[this.mineKinds[i]], this.fallingSprites[i].y);
                  ++this.mineKinds[i];
                  if (this.mineKinds[i] == this.fallSpeeds.length) {
                     this.mineKinds[i] = 0;
                  }
               } else {
                  this.mineKinds[i] = 0;
               }
            }

            if (this.isClear(this.fallingSprites[i].x + 6, this.fallingSprites[i].y + 9, 1)) {
               this.fallingSprites[i].setPosition(this.fallingSprites[i].x, this.fallingSprites[i].y + 8);
               if (!this.isClear(this.fallingSprites[i].x + 6, this.fallingSprites[i].y + 9, 1)) {
                  // Snaps to the 12 px grid so the 9 px sprite rests on the row edge. For example,
                  // y = 28 gives cellY = 37 / 12 = 3 and y = 27.
                  this.cellY = (this.fallingSprites[i].y + 9) / 12;
                  this.fallingSprites[i].setPosition(this.fallingSprites[i].x, this.cellY * 12 - 9);
               }
            }

            for(int j = this.cellSprites.length - 1; j >= 0; --j) {
               if (this.cellSprites[j] != null) {
                  // Type 2 falls through to the shared hit handling only once sliding has stopped.
                  // Types 15, 19 and 21 are hit at any time.
                  switch(this.gameData[j][0]) {
                  case 2:
                     // only hit while the sprite is no longer sliding
                     if (this.mineKinds[i] != 0) {
                        break;
                     }
                  case 15:
                  case 19:
                  case 21:
                     if (this.cellSprites[j].collidesWith(this.fallingSprites[i]) && this.cellSprites[j].collidesWith(this.fallingSprites[i])) {
                        this.collectItem(j);
                        // Centres a 22 px effect on the sprite: +6 and +4 reach the middle of its
                        // 12 x 9 box, then -11 steps back half the effect size.
                        this.addEffect(this.fallingSprites[i].x + 6 - 11, this.fallingSprites[i].y + 4 - 11);
                        this.drawList.removeElement(this.fallingSprites[i]);
                        this.fallingSprites[i] = null;
                     }
                     break;
                  default:
                     break;
                  }

                  // The slot is now free, so no further cells are checked for it.
                  if (this.fallingSprites[i] == null) {
                     break;
                  }
               }
            }
         }
      }

   }

   /**
    * Uses the same slide-and-fall rules as updateFallingSprites, with cursorDir as the signed
    * speed index.
    */
   private void updateActiveBlock() {
      if (this.activeBlock != null) {
         if (this.cursorDir < 0) {
            if (!this.isClear(this.activeBlock.x - 6 - this.fallSpeeds[-this.cursorDir], this.activeBlock.y + 9 - 1, 4)) {
               this.cursorDir = 0;
            } else {
               this.activeBlock.setPosition(this.activeBlock.x - this.fallSpeeds[-this.cursorDir], this.activeBlock.y);
               --this.cursorDir;
               if (-this.cursorDir == this.fallSpeeds.length) {
                  this.cursorDir = 0;
               }
            }
         } else if (this.cursorDir > 0) {
            if (this.isClear(this.activeBlock.x + 6 + this.fallSpeeds[this.cursorDir], this.activeBlock.y + 9 - 1, 8)) {
               this.activeBlock.setPosition(this.activeBlock.x + this.fallSpeeds[this.cursorDir], this.activeBlock.y);
               ++this.cursorDir;
               if (this.cursorDir == this.fallSpeeds.length) {
                  this.cursorDir = 0;
               }
            } else {
               this.cursorDir = 0;
            }
         }

         if (this.isClear(this.activeBlock.x + 6, this.activeBlock.y + 9, 1)) {
            this.activeBlock.setPosition(this.activeBlock.x, this.activeBlock.y + 8);
            if (!this.isClear(this.activeBlock.x + 6, this.activeBlock.y + 9, 1)) {
               this.cellY = (this.activeBlock.y + 9) / 12;
               this.activeBlock.setPosition(this.activeBlock.x, this.cellY * 12 - 9);
            }
         }

      }
   }

   /**
    * activeBlock must be non-null. Unlike falling sprites, type 2 is hit even while sliding, and
    * type 21 is not hit.
    */
   private void explodeActiveBlock() {
      this.addEffect(this.activeBlock.x + 6 - 11, this.activeBlock.y + 4 - 11);

      for(int i = this.cellSprites.length - 1; i >= 0; --i) {
         if (this.cellSprites[i] != null) {
            switch(this.gameData[i][0]) {
            case 2:
            case 15:
            case 19:
               if (this.cellSprites[i].collidesWith(this.activeBlock) && this.cellSprites[i].collidesWith(this.activeBlock)) {
                  this.collectItem(i);
               }
               break;
            default:
               break;
            }
         }
      }

      this.drawList.removeElement(this.activeBlock);
      this.activeBlock = null;
   }

   /**
    * The guard on state 12 makes this run only once per transition. levelCount keeps the highest
    * level reached below 9.
    */
   private void advanceLevel() {
      if (this.screenState != 12) {
         ++this.cursor2;
         this.setPhase(12);
         if (this.cursor2 < 9 && this.cursor2 > this.levelCount) {
            this.levelCount = this.cursor2;
         }

      }
   }

   /**
    * References are dropped before System.gc() so the level's memory can be reclaimed.
    */
   private void freeLevelData(boolean freeCachedImages) {
      if (freeCachedImages) {
         this.cachedImages = null;
      }

      this.cells = (byte[][])null;
      this.animLengths = null;
      this.animFrames = null;
      clearArray(this.explosions);
      clearArray(this.bulletSprites2);
      clearArray(this.bulletSprites);
      clearArray(this.fallingSprites);
      this.activeBlock = null;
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
      this.background = null;
      this.coins = null;
      this.enemyStates = null;

      for(int i = 0; i < 4; ++i) {
         frames[0][i] = null;
         frames[22][i] = null;
         frames[18][i] = null;
         frames[15][i] = null;
         frames[17][i] = null;
         frames[19][i] = null;
         frames[21][i] = null;
         frames[20][i] = null;
         frames[14][i] = null;
         frames[12][i] = null;
         frames[10][i] = null;
         frames[11][i] = null;
         frames[13][i] = null;
      }

      System.gc();
   }

   private static void clearArray(Object[] array) {
      for(int i = 0; i < array.length; ++i) {
         array[i] = null;
      }

   }

   private final void saveSettings() {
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
            // Record layout: boolean canFire, int highScore, boolean isRunning, int levelCount, 10
            // bytes in all. Any reader must use this order.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            output.writeBoolean(this.canFire);
            output.writeInt(highScore);
            output.writeBoolean(isRunning);
            output.writeInt(this.levelCount);
            // lastTick takes the id of the new record.
            lastTick = store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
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
}
