import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameScreen
    extends GameCanvas
    implements Runnable {
  /**
   * 256000 is 1000 << 8, so the health bar reads full at 1000 points.
   */
  private static int MAX_INT = 256000;
  private static final int MAX_ENEMY_AND_PARTICLES = 10;

  private LayerManager layerManager;
  private byte[][] cellCodes;
  private byte[][] cellTypes;
  private byte[][] cellIds;
  private byte[][] cellFlags;
  private TiledLayer tileLayer;
  private TiledLayer decorLayer;
  private int[][] itemTable;
  private Sprite[] objectSprites;
  private byte[] kind13Transforms;
  private byte[] animStates;
  private byte[] kind16Transforms;
  private byte[] kind17Transforms;
  private byte[] hopStates;
  private Graphics graphics;
  private int difficulty = 0;
  private int cooldown;

  private static final short ANIM_IDLE = 0;
  private static final short ANIM_RUN = 1;
  private static final short ANIM_JUMP = 2;
  private static final short ANIM_CLIMB = 3;
  private static final short ANIM_STUCK_ON_CEILING = 4;
  private static final short ANIM_SPECIAL = 5;
  private static final short ANIM_UNDER_BLOCK = 6;
  private static final short ANIM_DAMAGE = 7;

  private int[] frameSeqIdle = {
      0, 4, 3, 0, 2, 1};
  private int[] frameSeqWalk = {
      0, 1, 2};
  private int[] frameSeqHop = {
      2, 3, 4};
  private int[] pingPongFrames = {
      0, 1, 2, 1};
  private int[] idleFrames = {
      0, 1};
  private int[] runFrames = {
      7, 2, 3, 4, 5, 6};
  private int[] jumpFrames = {
      13, 8, 9, 10, 11, 12};
  private int[] climbFrames = {
      20};
  private int[] ceilingFrames = {
      22, 23, 24, 23};
  private int[] specialFrames = {
      8};
  private int[] underBlockFrames = {
      27};
  private int[] damageFrames = {
      26};
  private int[] ladderFrames = {
      17, 18, 19, 18};
  private int[] turnFrames = {
      14, 15};
  private int[] shootFrames = {
      25};
  private int[] climbShootFrames = {
      21};
  private int[] blockShootFrames = {
      16};

  private int[] pulseFrames = {
      0, 0, 1, 1, 2, 2, 1, 1};

  private short playerState;
  private short previousState;
  // 0 = facing front, 1 = facing left (mirrored), 2 = facing right
  private short facing;
  private short pendingState;
  private Sprite player;
  private int playerX;
  private int playerY;
  private short bonusPoints;
  private short jumpStep;
  private static final int HEALTHBAR_LEFT_X = 19;
  private static final int HEALTHBAR_TOP_Y = 5;
  private static final int HEALTHBAR_BG_W = 22;

  private static final int HEALTHBAR_H = 5;
  private boolean healthBarDirty = false;
  private long blinkTime;
  private boolean blinkVisible;
  private boolean hasTarget;
  /**
   * bulletDirs runs parallel to enemySprites by index, and a null sprite slot is free.
   */
  private byte[] bulletDirs = new byte[MAX_ENEMY_AND_PARTICLES];
  private Sprite[] enemySprites = new Sprite[MAX_ENEMY_AND_PARTICLES];

  private Sprite bossSprite;

  private static final byte BULLET_DIR_LEFT = 1;
  private static final byte BULLET_DIR_RIGHT = 2;

  /**
   * There are 18 steps: the negatives sum to -38 and the positives to +38, so the net is zero.
   * advanceState ends the jump when jumpStep reaches the length, so jumpStep must be reset before
   * state 5 begins.
   */
  private int[] jumpOffsets = {
      -6, -6, -5, -5, -4, -4, -3, -3, -2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
  private Sprite bombSprite = null;
  private int bombPhase;
  private byte bulletsLeft;
  private byte aimSide;
  private Sprite coinIcon;
  private Sprite hudSpriteB;
  private Sprite hudSpriteC;
  private boolean damageEnabled = true;

  private static Image[] images = new Image[25];
  private int mapWidth;
  private int mapHeight;
  // horizontal scroll margins on the left and right of the player
  private int scrollMarginLeft;
  private int hintCount;
  // vertical scroll margins above (x) and below (y) the player
  private int x;
  private int y;

  private boolean actionLocked;
  private boolean keyWasPressed;
  private int viewX;
  private int viewY;
  private int horizonY = 20 + 129;
  private Sprite[] blockSprites = new Sprite[4];
  private int lifeCount;
  private byte activePowerup;
  private int tileCol;
  private int tileRow;
  private boolean canSpawnEvent = true;
  private String playerName;
  private int popupX;
  private int popupY;
  private int popupTimer;
  private int bombCount;
  private int score;
  private String hudText;
  private int hudX;
  private int groundY;
  private boolean gameOver;
  private byte hitsTaken;
  private byte activeObjects;
  private boolean dirty;
  private byte fuelLevel;
  private byte batteryLevel;
  private long startTime;

  private static final int PLAYER_SPRITE_CELL = 12;
  private static final int PLAYER_SPRITE_W = 28;

  private byte[] kind2Frames;
  private int[] animTilesA;
  private int[] animTilesB;
  private int[] animFrames;

  private void updatePlayerCenter() {
    playerX = player.getX() + 14;
    // playerX is the horizontal centre of the 28 px sprite. playerY is the row 24 px below its
    // top, which is the last row of the 25 px height clampView uses. Any direct setPosition must
    // be followed by this call; movePlayer keeps both values in step instead.
    playerY = player.getY() + 25 - 1;
  }

  private void resetState() {
    activePowerup = -1;
    bulletsLeft = 0;
    aimSide = 0;
    score = 0;
    addScore(0, 0, 0);
  }

  private void initLevel() {
    gameOver = false;
    hitsTaken = 0;
    activeObjects = 0;
    bombCount = -1;
    dirty = false;
    fuelLevel = 0;
    batteryLevel = 0;
    bonusPoints = 1000;
    popupTimer = -1;
    startTime = 0L;
    cooldown = 0;
    hasTarget = false;
    bossSprite = null;
    lifeCount = -1;
    healthBarDirty = false;
    actionLocked = false;
    keyWasPressed = false;
    // The first kind 2 entry becomes the player. If there is none, player keeps its previous
    // value.
    for (int i = 0; i < itemTable.length; i++) {
      if (itemTable[i][0] == 2) {
        player = objectSprites[i];
        break;
      }
    }
    // Anchor 2 has bit 0x2 set and bits 0x1 and 0x4 clear. Orientations 1 and 5 shift right by the
    // width, and orientations 5 and 6 shift down by the height.
    setSpriteTransform(player, 2, kind2Frames[0]);
    facing = (short) kind2Frames[0];
    setPlayerAnimation(0);
    // Horizontally, 36 + 28 + 36 = 100 of the 128 px width, which leaves 28 px between the
    // margins.
    hintCount = 36;
    scrollMarginLeft = 36;
    // 62 above, 62 below and the 25 px player add up to 149, which is horizonY. So clampView pins
    // viewY to player.getY() - 62, and the view follows every vertical pixel until it reaches a
    // map edge.
    y = 62;
    x = 62;
    // itemTable[i][1] indexes the transform table for that kind and must be within its length.
    // Kinds 13, 14, 16, 17 and 19 count toward activeObjects; kinds 3, 9, 11 and 20 count toward
    // hitsTaken.
    for (int i = 0; i < itemTable.length; i++) {
      switch (itemTable[i][0]) {
        case 17:
          setSpriteTransform(objectSprites[i], 2, kind17Transforms[itemTable[i][1]]);
          objectSprites[i].setFrameSequence(frameSeqWalk);
          activeObjects = (byte) (activeObjects + 1);
          break;
        case 11:
        case 20:
        case 9:
          objectSprites[i].setFrameSequence(pulseFrames);
          hitsTaken = (byte) (hitsTaken + 1);
          break;
        case 3:
          hitsTaken = (byte) (hitsTaken + 1);
          break;
        case 16:
          setSpriteTransform(objectSprites[i], 2, kind16Transforms[itemTable[i][1]]);
          objectSprites[i].setFrameSequence(pingPongFrames);
          activeObjects = (byte) (activeObjects + 1);
          break;
        case 14:
          setSpriteTransform(objectSprites[i], 2, animStates[itemTable[i][1]]);
          objectSprites[i].setFrame(3);
          activeObjects = (byte) (activeObjects + 1);
          break;
        case 13:
          setSpriteTransform(objectSprites[i], 2, kind13Transforms[itemTable[i][1]]);
          objectSprites[i].setFrameSequence(frameSeqIdle);
          activeObjects = (byte) (activeObjects + 1);
          break;
        case 19:
          setSpriteTransform(objectSprites[i], 2, hopStates[itemTable[i][1]]);
          objectSprites[i].setFrameSequence(frameSeqHop);
          activeObjects = (byte) (activeObjects + 1);
      }
    }
    // createAnimatedTile returns a fresh negative index on each call, so every initLevel adds more
    // animated tiles to both layers.
    animTilesA = new int[animationTable[difficulty].length];
    animTilesB = new int[animationTable[difficulty].length];
    animFrames = new int[animationTable[difficulty].length];
    for (int i = 0; i < animationTable[difficulty].length; i++) {
      animTilesA[i] = tileLayer.createAnimatedTile(animationTable[difficulty][i][0]);
      animTilesB[i] = decorLayer.createAnimatedTile(animationTable[difficulty][i][0]);
      animFrames[i] = 0;
    }
    for (int j = 0; j < mapHeight; j++) {
      for (int k = 0; k < mapWidth; k++) {
        for (int m = 0; m < animTilesA.length; m++) {
          if ((indexOfShort(tileLayer.getCell(k, j),
               animationTable[difficulty][m]) != -1) ||
              (indexOfShort(decorLayer.getCell(k, j),
                            animationTable[difficulty][m]) != -1)) {
            // Difficulty 0 pairs rows 13 to 15 with rows 16 to 18, and difficulty 2 pairs rows 1
            // to 6 with rows 7 to 12, so those tables need that many rows. Other difficulties
            // create the animated tiles but change no cell.
            if (difficulty == 0) {
              switch (cellTypes[k][j]) {
                case 2:
                  if ( (m >= 13) && (m <= 15)) {
                    setAnimatedTileOnLayer(k, j, m, animTilesB[ (m + 3)], decorLayer.getCell(k, j));
                  }
                  break;
                case 3:
                  setAnimatedTileOnLayer(k, j, m, animTilesB[m], decorLayer.getCell(k, j));
                  break;
                case 5:
                  setAnimatedTileOnLayer(k, j, m, animTilesB[m], 0);
                  break;
                case 6:
                  if ( (m >= 13) && (m <= 15)) {
                    setAnimatedTileOnLayer(k, j, m, animTilesB[m], animTilesA[ (m + 3)]);
                  }
                  break;
                default:
                  if (indexOfShort(tileLayer.getCell(k, j),
                                   animationTable[difficulty][m]) != -1) {
                    tileLayer.setCell(k, j, animTilesA[m]);
                  }
                  else {
                    decorLayer.setCell(k, j, animTilesB[m]);
                  }
                  break;
              }
            }
            else if (difficulty == 2) {
              switch (cellTypes[k][j]) {
                case 2:
                  if ( (m >= 1) && (m <= 3)) {
                    setAnimatedTileOnLayer(k, j, m, animTilesB[ (m + 6)], decorLayer.getCell(k, j));
                  }
                  else if ( (m >= 4) && (m <= 6)) {
                    setAnimatedTileOnLayer(k, j, m, animTilesB[ (m + 6)], decorLayer.getCell(k, j));
                  }
                  break;
                case 3:
                  setAnimatedTileOnLayer(k, j, m, animTilesB[m], decorLayer.getCell(k, j));
                  break;
                case 5:
                  setAnimatedTileOnLayer(k, j, m, animTilesB[m], 0);
                  break;
                case 6:
                  if (((m >= 1) && (m <= 3)) || ((m >= 4) && (m <= 6))) {
                    setAnimatedTileOnLayer(k, j, m, animTilesB[m], animTilesA[ (m + 6)]);
                  }
                  break;
              }
            }
          }
        }
      }
    }
    viewX = player.getX() - scrollMarginLeft;
    viewY = player.getY() - x;
    if (viewX < 0) {
      viewX = 0;
    }
    if (viewY < 0) {
      viewY = 0;
    }
    // A map shorter than the 149 px view gets a negative viewY that centres it. For example, 10
    // rows = 120 px gives 60 - 74 = -14. clampView skips an axis whose offset is negative, so the
    // centring survives. The width case works the same way: 8 columns give 48 - 64 = -16.
    if (mapHeight * 12 < 149) {
      viewY = mapHeight * 12 / 2 - 74;
    }
    if (mapWidth * 12 < 128) {
      viewX = mapWidth * 12 / 2 - 128 / 2;
    }
    clampView();
    // append adds at the bottom, so sprites are drawn over decorLayer, which is drawn over
    // tileLayer. Inserts at index 1 go just under the first sprite.
    for (int i = 0; i < objectSprites.length; i++) {
      layerManager.append(objectSprites[i]);
    }
    layerManager.append(decorLayer);
    layerManager.append(tileLayer);
    gameOver = false;
    for (int j = 0; j < mapHeight; j++) {
      for (int k = 0; k < mapWidth; k++) {
        if (cellTypes[k][j] == 9) {
          gameOver = true;
          break;
        }
      }
    }
  }

  /**
   * Only one layer is written. The tile layer gets the tile when its cell is in the row; otherwise
   * the decor layer does, using fallbackTile when the cell id is 0.
   */
  private void setAnimatedTileOnLayer(int col, int row, int animIndex, int animatedTile, int fallbackTile) {
    if (indexOfShort(tileLayer.getCell(col, row),
                     animationTable[difficulty][animIndex]) != -1) {
      tileLayer.setCell(col, row, animTilesA[animIndex]);
    }
    else if (cellIds[col][row] == 0) {
      decorLayer.setCell(col, row, fallbackTile);
    }
    else {
      decorLayer.setCell(col, row, animatedTile);
    }
  }

  /**
   * Returns the last matching index, or -1 when there is no match or the array is empty. value is
   * cut to a short first, so ints outside the short range wrap.
   */
  private static int indexOfShort(int value, short[] values) {
    for (int i = values.length - 1; i >= 0; i--) {
      if (values[i] == (short) value) {
        return i;
      }
    }
    return -1;
  }

  private void paintFrame() {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 128, horizonY);
    layerManager.setViewWindow(viewX, viewY, 128, horizonY);
    layerManager.paint(graphics, 0, 0);
    graphics.setClip(0, 0, 128, 20 + 129);
    // 20 is Graphics.TOP | Graphics.LEFT.
    graphics.drawImage(images[5], 2, 2, 20);
    for (int i = blockSprites.length - 1; i >= 0; i--) {
      if (blockSprites[i] != null) {
        blockSprites[i].paint(graphics);
      }
    }
    // fixed-point scaling of the health value to the bar width
    int j = (bonusPoints << 8 << 8) / MAX_INT * 5632 >> 8 >> 8;
    // The white fill is drawn only on the frame where healthBarDirty is set, and the flag is
    // cleared here.
    if (healthBarDirty) {
      graphics.setColor(255, 255, 255);
      graphics.fillRect(HEALTHBAR_LEFT_X, HEALTHBAR_TOP_Y, j, HEALTHBAR_H);
      healthBarDirty = false;
    }
    // Below 150, the two outer red rings around the 128 x 149 view toggle every 500 ms. At 0 they
    // stay off.
    if (bonusPoints < 150) {
      if (blinkTime + 500L < System.currentTimeMillis()) {
        blinkTime = System.currentTimeMillis();
        blinkVisible = !blinkVisible;
      }
      if ( (blinkVisible) && (bonusPoints > 0)) {
        graphics.setColor(255, 0, 0);
        graphics.drawRect(0, 0, 127, 148);
        graphics.drawRect(1, 1, 125, 146);
      }
    }
    graphics.setColor(0, 0, 0);
    graphics.fillRect(HEALTHBAR_LEFT_X + j, HEALTHBAR_TOP_Y, HEALTHBAR_BG_W - j,
                      HEALTHBAR_H);
    if (aimSide > 0) {
      hudSpriteB.paint(graphics);
      if (aimSide > 1) {
        drawDigits( (aimSide) + "",
                   hudSpriteB.getX() + hudSpriteB.getWidth() + 1,
                   hudSpriteB.getY() + hudSpriteB.getHeight() / 2 - 4,
                   graphics);
        graphics.setClip(0, 0, 128, 20 + 129);
      }
    }
    if (bulletsLeft > 0) {
      coinIcon.paint(graphics);
      if (bulletsLeft > 1) {
        drawDigits( (bulletsLeft) + "",
                   coinIcon.getX() + coinIcon.getWidth() + 1,
                   coinIcon.getY() + coinIcon.getHeight() / 2 - 4, graphics);
        graphics.setClip(0, 0, 128, 20 + 129);
      }
    }
    if (cooldown > 0) {
      hudSpriteC.paint(graphics);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(hudSpriteC.getX() - 3, hudSpriteC.getY() + 11 - 1, 22, 4);
      graphics.setColor(255, 0, 0);
      graphics.drawRect(hudSpriteC.getX() - 2, hudSpriteC.getY() + 11,
                        (cooldown << 8 << 8) / 76800 * 4864 >> 8 >> 8, 1);
    }
    if (popupTimer >= 0) {
      drawDigits(playerName, popupX - viewX, popupY - viewY, graphics);
    }
    drawDigits(hudText.toString(), hudX, groundY, graphics);
    graphics.setClip(0, 0, 128, 20 + 129);
  }

  /**
   * Orientation 0 or 2 maps to no transform, 1 to TRANS_MIRROR, 6 to TRANS_MIRROR_ROT180 and 5 to
   * TRANS_ROT180. Each shifts by a width or height according to the anchor bits to make up for the
   * flip. Other values leave the sprite unchanged.
   */
  private static void setSpriteTransform(Sprite sprite, int anchor, int orientation) {
    switch (orientation) {
      case 0:
      case 2:
        if ( (anchor & 0x1) == 1) {
          sprite.setPosition(sprite.getX() - sprite.getWidth(),
                             sprite.getY());
        }
        if ( (anchor & 0x4) == 4) {
          sprite.setPosition(sprite.getX(),
                             sprite.getY() - sprite.getHeight());
        }
        sprite.setTransform(0);
        break;
      case 1:
        if ( (anchor & 0x2) == 2) {
          sprite.setPosition(sprite.getX() + sprite.getWidth(),
                             sprite.getY());
        }
        if ( (anchor & 0x4) == 4) {
          sprite.setPosition(sprite.getX(),
                             sprite.getY() - sprite.getHeight());
        }
        sprite.setTransform(2);
        break;
      case 6:
        if ( (anchor & 0x1) == 1) {
          sprite.setPosition(sprite.getX() - sprite.getWidth(),
                             sprite.getY());
        }
        if ( (anchor & 0x4) == 0) {
          sprite.setPosition(sprite.getX(),
                             sprite.getY() + sprite.getHeight());
        }
        sprite.setTransform(1);
        break;
      case 5:
        if ( (anchor & 0x2) == 2) {
          sprite.setPosition(sprite.getX() + sprite.getWidth(),
                             sprite.getY());
        }
        if ( (anchor & 0x4) == 0) {
          sprite.setPosition(sprite.getX(),
                             sprite.getY() + sprite.getHeight());
        }
        sprite.setTransform(3);
    }
  }

  private void setPlayerAnimation(int animation) {
    switch (animation) {
      case ANIM_IDLE:
        player.setFrameSequence(idleFrames);
        break;
      case ANIM_RUN:
        player.setFrameSequence(runFrames);
        break;
      case ANIM_JUMP:
        player.setFrameSequence(jumpFrames);
        break;
      case ANIM_CLIMB:
        player.setFrameSequence(climbFrames);
        break;
      case ANIM_STUCK_ON_CEILING:
        player.setFrameSequence(ceilingFrames);
        break;
      case ANIM_SPECIAL:
        player.setFrameSequence(specialFrames);
        break;
      case ANIM_UNDER_BLOCK:
        player.setFrameSequence(underBlockFrames);
        break;
      case ANIM_DAMAGE:
        player.setFrameSequence(damageFrames);
        break;
      case 8:
        // The left mirror is undone first; the 28 px shift matches PLAYER_SPRITE_W.
        if (facing == 1) {
          player.setPosition(player.getX() - PLAYER_SPRITE_W, player.getY());
          player.setTransform(0);
        }
        facing = 0;
        // snap the player to the centre of the current tile
        int i = playerX / PLAYER_SPRITE_CELL;
        int j = playerY / PLAYER_SPRITE_CELL;
        player.setPosition(i * PLAYER_SPRITE_CELL + 6 - 14,
                           j * PLAYER_SPRITE_CELL + PLAYER_SPRITE_CELL - 25);
        updatePlayerCenter();
        player.setFrameSequence(ladderFrames);
        break;
      case 9:
        if (facing == 0) {
          facing = 2;
        }
        player.setFrameSequence(turnFrames);
        break;
      case 10:
        player.setFrameSequence(shootFrames);
        break;
      case 11:
        player.setFrameSequence(climbShootFrames);
        break;
      case 12:
        player.setFrameSequence(blockShootFrames);
        break;
      case 13:
        // Re-entering 13 or 14 returns before the state and frame reset below, so the bomb is not
        // restarted. bombSprite starts null and must be created before this runs.
        if ( (playerState == 13) || (playerState == 14)) {
          return;
        }
        bombPhase = 0;
        bombSprite.setFrame(0);
        bombSprite.setPosition(playerX - PLAYER_SPRITE_W + 1,
                               playerY - 22 + 1);
        layerManager.insert(bombSprite, 1);
        break;
    }
    // Every other id, including ids without a case, becomes the state and restarts at frame 0.
    playerState = (short) animation;
    player.setFrame(0);
  }

  /**
   * Returns 0 outside the map. Layer 0 reads cellTypes, 1 reads cellIds and 2 reads cellCodes; any
   * other layer gives 0. It also sets tileCol and tileRow as a side effect.
   */
  private int getCellValue(int px, int py, int layer) {
    tileCol = (px / PLAYER_SPRITE_CELL);
    tileRow = (py / PLAYER_SPRITE_CELL);
    // Java division truncates toward zero, so px or py from -11 to -1 lands in column or row 0.
    // Only values of -12 or less count as outside. checkCellFlags tests the raw coordinates
    // instead.
    if ( (tileCol < 0) || (tileRow < 0) ||
        (tileCol >= cellTypes.length) ||
        (tileRow >= cellTypes[0].length)) {
      return 0;
    }
    switch (layer) {
      case 0:
        return toUnsigned(cellTypes[tileCol][tileRow]);
      case 2:
        return toUnsigned(cellCodes[tileCol][tileRow]);
      case 1:
        return toUnsigned(cellIds[tileCol][tileRow]);
    }
    return 0;
  }

  private boolean checkCellFlag(int px, int py, int flags) {
    return checkCellFlags(px, py, flags, true);
  }

  /**
   * Returns true only when every bit in flags is set on the cell, so flags 0 is true for any cell
   * inside the map. It overwrites tileCol and tileRow.
   */
  private boolean checkCellFlags(int px, int py, int flags, boolean triggerEvents) {
    tileCol = (px / PLAYER_SPRITE_CELL);
    tileRow = (py / PLAYER_SPRITE_CELL);
    if ( (px < 0) || (py < 0) ||
        (tileCol >= cellFlags.length) ||
        (tileRow >= cellFlags[0].length)) {
      return false;
    }
    if ( (toUnsigned(cellFlags[tileCol][tileRow]) & flags) == flags) {
      return true;
    }
    // A type 8 cell counts as passable when a block sprite shows the frame equal to the cell's id.
    // Otherwise, with events enabled, the id is recorded and state 9 is entered. fireProjectile
    // passes false, so its probe never does this.
    if ( (triggerEvents) &&
        (toUnsigned(cellTypes[tileCol][tileRow]) == 8)) {
      for (int i = blockSprites.length - 1; i >= 0; i--) {
        if ( (blockSprites[i] != null) &&
            (blockSprites[i].getFrame() ==
             toUnsigned(cellIds[tileCol][tileRow]))) {
          return true;
        }
      }
      if (canSpawnEvent) {
        lifeCount = cellIds[tileCol][tileRow];
        // This turns startTime into its difference from now. After the 0 set by initLevel, that
        // difference is the current time.
        startTime = (System.currentTimeMillis() - startTime);
        setState(9);
      }
    }
    return false;
  }

  private void movePlayer(int dx, int dy) {
    player.setPosition(player.getX() + dx, player.getY() + dy);
    playerX += dx;
    playerY += dy;
  }

  /**
   * An axis is adjusted only when its view offset is not negative. A negative offset is left as it
   * is.
   */
  private void clampView() {
    if (viewY >= 0) {
      if (player.getY() - x < viewY) {
        viewY = player.getY() - x;
      }
      if (player.getY() + 25 > viewY + horizonY - y) {
        viewY = (player.getY() + 25 + y - horizonY);
      }
      if (viewY < 0) {
        viewY = 0;
      }
      if (viewY + horizonY > mapHeight * 12) {
        viewY = (mapHeight * PLAYER_SPRITE_CELL - horizonY);
      }
    }
    if (viewX >= 0) {
      // Facing left, the view eases 5 px per call until the player's right edge is hintCount px
      // from the view's right edge, then snaps there. The left margin check below still wins.
      // Facing right mirrors this, and facing front only clamps to the map.
      if (facing == 1) {
        if (player.getX() + PLAYER_SPRITE_W <
            viewX - 5 + 128 - hintCount) {
          viewX -= 5;
        }
        else {
          viewX = player.getX() + PLAYER_SPRITE_W + hintCount - 128;
        }
        if (player.getX() - scrollMarginLeft < viewX) {
          viewX = (player.getX() - scrollMarginLeft);
        }
      }
      else if (facing == 2) {
        if (player.getX() > viewX + 5 + scrollMarginLeft) {
          viewX += 5;
        }
        else {
          viewX = player.getX() - scrollMarginLeft;
        }
        if (player.getX() + PLAYER_SPRITE_W >
            viewX + 128 - hintCount) {
          viewX = (player.getX() + PLAYER_SPRITE_W + hintCount - 128);
        }
      }
      if (viewX < 0) {
        viewX = 0;
      }
      // This runs after the zero clamp, so on a map narrower than 128 px it yields a negative
      // viewX. Later calls then keep that value.
      if (viewX + 128 > mapWidth * 12) {
        viewX = (mapWidth * PLAYER_SPRITE_CELL - 128);
      }
    }
  }

  private void advanceState(boolean fire) {
    switch (playerState) {
      case 0:
        if (fire) {
          previousState = playerState;
          setPlayerAnimation(10);
          fireProjectile(13);
        }
        break;
      case 1:
      case 2:
        setPlayerAnimation(ANIM_IDLE);
        break;
      case 3:
        if (fire) {
          previousState = playerState;
          setPlayerAnimation(11);
          fireProjectile(15);
        }
        break;
      case 4:
        setPlayerAnimation(ANIM_CLIMB);
        break;
      case 5:
        if (jumpStep == jumpOffsets.length) {
          setPlayerAnimation(pendingState);
          return;
        }
        if (jumpOffsets[jumpStep] > 0) {
          stepVertically(0, jumpOffsets[jumpStep], 0);
        }
        else {
          stepHorizontally(0, jumpOffsets[jumpStep], 0);
        }
        jumpStep++;
        if (fire) {
          previousState = playerState;
          setPlayerAnimation(10);
          fireProjectile(13);
        }
        break;
      case 6:
        if (fire) {
          previousState = playerState;
          setPlayerAnimation(10);
          fireProjectile(13);
        }
        break;
      case 7:
        setPlayerAnimation(ANIM_IDLE);
        break;
      case 9:
        // While in state 9, health drops by 1 on every call.
        reduceHealth(1);
        if (fire) {
          previousState = playerState;
          setPlayerAnimation(12);
          fireProjectile(13);
        }
        break;
    }
  }

  private void reduceHealth(int amount) {
    if (damageEnabled) {
      bonusPoints = (short) (bonusPoints - amount);
    }
    // This check runs even with damage disabled, so a value of 0 still requests state 13;
    // setPlayerAnimation ignores the repeat.
    if (bonusPoints <= 0) {
      bonusPoints = 0;
      setPlayerAnimation(13);
    }
  }

  private void fireProjectile(int offsetY) {
    tileCol = (playerX / PLAYER_SPRITE_CELL);
    tileRow = ( (player.getY() + player.getHeight() / 2) / PLAYER_SPRITE_CELL);
    if (cellTypes[tileCol][tileRow] != 13) {
      // The scan starts from the last slot and looks for a free one. With all 10 slots in use,
      // nothing is fired and no health is spent.
      int i = enemySprites.length - 1;
      while (i >= 0) {
        if (enemySprites[i] == null) {
          // Each shot costs 2 health, including a shot that meets a wall and becomes a block.
          reduceHealth(2);
          int j;
          int k;
          if (facing == 1) {
            j = player.getX() - 2;
            k = player.getY() + offsetY + 2;
            // If the muzzle point lacks flag 16, a block is placed there instead of a bullet.
            // Passing false keeps the probe from starting a type 8 event.
            if (!checkCellFlags(j, k, 16, false)) {
              addBlock(j - 13,
                       k - 12);
              return;
            }
            enemySprites[i] = new Sprite(images[6], 4, 4);
            layerManager.insert(enemySprites[i], 1);
            enemySprites[i].setPosition(player.getX() - 4,
                                        player.getY() + offsetY);
            bulletDirs[i] = BULLET_DIR_LEFT;
          }
          else {
            j = player.getX() + PLAYER_SPRITE_W + 2;
            k = player.getY() + offsetY + 2;
            if (!checkCellFlags(j, k, 16, false)) {
              addBlock(j -
                       13, k -
                       12);
              return;
            }
            enemySprites[i] = new Sprite(images[6], 4, 4);
            layerManager.insert(enemySprites[i], 1);
            enemySprites[i].setPosition(player.getX() + PLAYER_SPRITE_W,
                                        player.getY() + offsetY);
            bulletDirs[i] = BULLET_DIR_RIGHT;
          }
          return;
        }
        i--;
      }
    }
  }
}
