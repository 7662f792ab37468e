import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public short gameState;
    public short pendingParam;
    /** 绘制列表 */
    public Vector drawList;
    public static Image[] images = new Image[23];
    public static Image[][][] frameImages = new Image[23][4][];
    public byte[][] cellIds;
    public byte[][] cellFlags;
    public byte[][] cellData;
    public byte[][] cellData2;
    public byte[][] cellLayer;
    public char[][] cellKinds;
    public byte[] animLengths;
    public Sprite[] cellSprites;
    /** 各类物体的初始朝向 */
    public byte[] startFacings;
    public byte[] itemFrames;
    public byte[] boxFlags;
    public byte[] ammoCounts;
    public byte[] extraFacings;
    public byte[] bytes;
    public Graphics graphics;
    /** 地图行数 */
    public int colCount;
    /** 地图列数 */
    public int columns;
    public byte[] animFrames;
    public byte[][] cells;
    public int difficulty = 0;
    public static int globalCounter = 0;
    public int freezeTimer;
    /** 动画帧序列 */
    public int[] menuOrderA = {0, 2, 1};
    public int[] menuOrderD = {0, 1};
    public int[] menuLayoutA = {4};
    public int[] fallFrames2 = {2, 3};
    public int[] menuLayoutB = {0, 1};
    public int[] counters = {0};
    public int[] menuOrderI = {2, 1, 2, 3};
    public int[] menuLayoutD = {6, 4, 5, 6, 7};
    public int[] bonusFrames = {13};
    public int[] menuLayoutF = {14, 15, 16, 15};
    public int[] climbFrames2 = {7};
    public int[] dropFrames = {18};
    public int[] idleFrames2 = {17};
    public int[] menuLayoutH = {10, 11, 12, 11};
    public int[] attackFrames = {9};
    public int[] fallFrames = {0};
    public int[] climbFrames = {13};
    public int[] delayTable = {9};
    public int[] menuLayoutL = {0, 0, 1, 1, 2, 2, 1, 1};
    /** 主角 */
    public Sprite player;
    public int playerX;
    public int playerY;
    /** 能量 */
    public short energy;
    public boolean hit = false;
    public long jumpStartTime;
    public boolean isFalling;
    public short facing;
    public short moveSpeed;
    public boolean dying;
    public Sprite activeBlock;
    public byte fireCooldown;
    public byte cursorSpawnsLeft;
    public Sprite leftIndicator;
    public Sprite nearestSprite;
    public Sprite exitSprite;
    public char lastChar;
    public int shakeX;
    public int shakeY;
    public int shakeTicks;
    public int shakeAmount;
    public int scrollX;
    public int scrollY;
    public int alphaLevel = 128;
    public Sprite[] explosions = new Sprite[4];
    public int explosionTimer;
    public int cellX;
    public int cellY;
    public boolean canFire = true;
    public String playerName;
    public int effectOffset;
    public int effectY;
    public int effectTimer;
    public int bombCount;
    public String scoreString;
    public int bonusCount;
    public int killCount;
    public boolean isNameEntry;
    public byte nameChar;
    public byte killsTotal;
    public boolean hasNewRecord;
    public byte fontIndex;
    public byte itemsCollected;
    public long startTime;

    /**
     * 重置关卡状态：定位主角、初始化关卡物体与网格，并设置镜头的初始位置。
     */
    private void resetLevelState() {
        this.isNameEntry = false;
        this.nameChar = 0;
        this.killsTotal = 0;
        this.bombCount = -1;
        this.hasNewRecord = false;
        this.fontIndex = 0;
        this.itemsCollected = 0;
        this.energy = 1000;
        this.effectTimer = -1;
        this.startTime = 0L;
        this.freezeTimer = 0;
        this.dying = false;
        this.activeBlock = null;
        this.explosionTimer = -1;
        this.hit = false;
        int i = 0;
        // If no entry has kind 2, player keeps its previous value.
        for(; i < this.cellKinds.length; ++i) {
            if (this.cellKinds[i][0] == 2) {
                this.player = this.cellSprites[i];
                break;
            }
        }
        // The facing comes from startFacings[0], not from the player's own entry.
        applyAlignment(this.player, 2, this.startFacings[0]);
        this.facing = (short)this.startFacings[0];
        setFacingState(0);

        // Camera margins in px: 36 on each side horizontally, 52 vertically. shakeTicks must equal
        // shakeAmount before line 144 reads it.
        this.shakeY = 32 + 4;
        this.shakeX = 32 + 4;
        this.shakeAmount = 52;
        this.shakeTicks = this.shakeAmount;

        // Sprites are aligned before the initial scroll is derived from player.x and player.y.
        initSpriteCells();
        initCellGrids();
        this.scrollX = this.player.x - this.shakeX;
        this.scrollY = this.player.y - this.shakeTicks;
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }

        if (this.scrollY < 0) {
            this.scrollY = 0;
        }

        // 地图小于屏幕时居中显示
        if (this.colCount * 12 < 128) {
            // Negative scroll centres a short map, e.g. 8 rows: 96 / 2 - 64 = -16.
            this.scrollY = this.colCount * 12 / 2 - 128 / 2;
        }

        if (this.columns * 12 < 128) {
            this.scrollX = this.columns * 12 / 2 - 128 / 2;
        }

        updateScroll();
        for (int k = 0; k < this.cellSprites.length; ++k) {
            this.drawList.addElement(this.cellSprites[k]);
        }

        this.isNameEntry = false;

        // 扫描地图中是否存在类型为 9 的格子
        for (int y = 0; y < this.colCount; ++y) {
            for (int x = 0; x < this.columns; ++x) {
                // The break leaves only the inner loop; the result is the same, since the flag
                // only turns true.
                if (this.cellFlags[x][y] == 9) {
                    this.isNameEntry = true;
                    break;
                }
            }
        }
    }

    /**
     * 初始化网格：对每个格子查找其图块所在的形状组，
     * 按格子类型把对应的编号（形状组索引 + 1，部分类型再加偏移）写入 cells，并清除图层数据。
     */
    private void initCellGrids() {
        this.cells = new byte[this.columns][this.colCount];
        this.animLengths = new byte[this.tileShapes[this.difficulty].length];
        this.animFrames = new byte[this.tileShapes[this.difficulty].length];

        for(int i = 0; i < this.tileShapes[this.difficulty].length; ++i) {
            this.animLengths[i] = (byte)i;
            this.animFrames[i] = 0;
        }

        for(int col = 0; col < this.colCount; ++col) {
            for(int row = 0; row < this.columns; ++row) {
                for(int i = 0; i < this.tileShapes[this.difficulty].length; ++i) {
                    // A match clears the cell layer to 0, so later groups in the same loop test
                    // the cleared value.
                    if (findShortIndex(getCell(this.cellLayer, row, col), this.tileShapes[this.difficulty][i]) != -1) {
                        switch(this.cellFlags[row][col]) {
                            // Only cells with cellData 1 are converted. Difficulty 0 uses group +
                            // 4, other difficulties use group + 7 for groups 1 to 6 (e.g. group 2
                            // gives 9), and other groups leave the cell at 0.
                            case 2:
                                if (this.difficulty == 0) {
                                    if (this.cellData[row][col] == 1) {
                                        setCell(this.cellLayer, row, col, 0);
                                        this.cells[row][col] = (byte)(i + 3 + 1);
                                    }
                                } else if (i >= 1 && i <= 3) {
                                    if (this.cellData[row][col] == 1) {
                                        setCell(this.cellLayer, row, col, 0);
                                        this.cells[row][col] = (byte)(i + 6 + 1);
                                    }
                                } else if (i >= 4 && i <= 6 && this.cellData[row][col] == 1) {
                                    setCell(this.cellLayer, row, col, 0);
                                    this.cells[row][col] = (byte)(i + 6 + 1);
                                }
                                break;

                            case 3:
                                if (this.cellData[row][col] == 1) {
                                    setCell(this.cellLayer, row, col, 0);
                                    this.cells[row][col] = (byte)(i + 1);
                                }
                                break;

                            case 5:
                                setCell(this.cellLayer, row, col, 0);
                                if (this.cellData[row][col] == 1) {
                                    this.cells[row][col] = (byte)(i + 1);
                                }
                                break;

                            // cellData 0 takes the offset number and any other value takes group +
                            // 1. At nonzero difficulty, groups outside 1 to 6 clear the layer but
                            // leave the cell 0.
                            case 6:
                                if (this.difficulty == 0) {
                                    setCell(this.cellLayer, row, col, 0);
                                    if (this.cellData[row][col] == 0) {
                                        this.cells[row][col] = (byte)(i + 3 + 1);
                                    } else {
                                        this.cells[row][col] = (byte)(i + 1);
                                    }
                                } else {
                                    setCell(this.cellLayer, row, col, 0);
                                    if (i >= 1 && i <= 3) {
                                        if (this.cellData[row][col] == 0) {
                                            this.cells[row][col] = (byte)(i + 6 + 1);
                                        } else {
                                            this.cells[row][col] = (byte)(i + 1);
                                        }
                                    } else if (i >= 4 && i <= 6) {
                                        if (this.cellData[row][col] == 0) {
                                            this.cells[row][col] = (byte)(i + 6 + 1);
                                        } else {
                                            this.cells[row][col] = (byte)(i + 1);
                                        }
                                    }
                                }
                                break;

                            default:
                                setCell(this.cellLayer, row, col, 0);
                                this.cells[row][col] = (byte)(i + 1);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 在 short 数组中从后向前查找指定值。
     *
     * @param val 要查找的值
     * @param arr 待搜索的 short 数组
     * @return 匹配值对应的索引，未找到返回 -1
     */
    private static int findShortIndex(int val, short[] arr) {
        // Searches from the end, so a duplicated value returns its last index. val is narrowed to
        // short before comparing.
        int i = arr.length - 1;

        int idx;
        while((idx = i--) >= 0) {
            if (arr[idx] == (short)val) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * 主角站在类型 2、3、6 的格子上时，按格子方向把主角横移 3 像素。
     */
    private void tryWallClimb() {
        this.cellX = this.playerX / 12;
        // The +1 looks just below the foot point, e.g. playerY 23 reads row 2 instead of row 1.
        this.cellY = (this.playerY + 1) / 12;
        if (this.cellX >= 0 && this.cellY >= 0 && this.cellX < this.columns && this.cellY < this.colCount) {
            int dx;
            switch(this.cellFlags[this.cellX][this.cellY]) {
                case 2:
                    // cellData is read before the isSolidAt calls because isSolidAt overwrites
                    // cellX and cellY. The shift happens only in states 0 to 4, with cellData 1,
                    // and when bit 4 is set both at the foot point and one 12 px row higher.
                    if (this.gameState != 4 && this.gameState != 3 && this.gameState != 1 && this.gameState != 2 && this.gameState != 0 || this.cellData[this.cellX][this.cellY] != 1 || !isSolidAt(this.playerX - 3, this.playerY, 4) || !isSolidAt(this.playerX - 3, this.playerY - 12, 4)) {
                        return;
                    }

                    dx = -3;
                    this.shiftPlayer(dx, 0);
                    return;
                case 3:
                    if (this.gameState != 4 && this.gameState != 3 && this.gameState != 1 && this.gameState != 2 && this.gameState != 0 || this.cellData[this.cellX][this.cellY] != 1 || !isSolidAt(this.playerX + 3, this.playerY, 8) || !isSolidAt(this.playerX + 3, this.playerY - 12, 8)) {
                        return;
                    }

                    dx = 3;
                    this.shiftPlayer(dx, 0);
                    return;
                case 6:
                    // States 0 to 2 need clearance on both rows, but states 3 and 4 only need it
                    // on the foot row. cellData 0 shifts left and any other value shifts right.
                    if (this.gameState != 1 && this.gameState != 2 && this.gameState != 0) {
                        if (this.gameState != 4 && this.gameState != 3) {
                            return;
                        }

                        if (this.cellData[this.cellX][this.cellY] != 0) {
                            if (!isSolidAt(this.playerX + 3, this.playerY, 8)) {
                                return;
                            }

                            dx = 3;
                        } else {
                            if (!isSolidAt(this.playerX - 3, this.playerY, 4)) {
                                return;
                            }

                            dx = -3;
                        }
                    } else if (this.cellData[this.cellX][this.cellY] != 0) {
                        if (!isSolidAt(this.playerX + 3, this.playerY, 8) || !isSolidAt(this.playerX + 3, this.playerY - 12, 8)) {
                            return;
                        }

                        dx = 3;
                    } else {
                        if (!isSolidAt(this.playerX - 3, this.playerY, 4) || !isSolidAt(this.playerX - 3, this.playerY - 12, 4)) {
                            return;
                        }

                        dx = -3;
                    }

                    this.shiftPlayer(dx, 0);
                default:
            }
        }
    }

    /**
     * 按类型初始化关卡中的物体精灵（朝向与帧序列），并统计各类物体数量。
     */
    private void initSpriteCells() {
        // nameChar counts kinds 1, 11 and 13; killsTotal counts kinds 12, 14, 15 and 19. The
        // second entry indexes that kind's facing table.
        for(int i = 0; i < this.cellKinds.length; ++i) {
            switch(this.cellKinds[i][0]) {
                case 1:
                    ++this.nameChar;
                    break;
                case 11:
                case 13:
                    this.cellSprites[i].setFrameOrder(this.menuLayoutL);
                    ++this.nameChar;
                    break;
                case 12:
                    applyAlignment(this.cellSprites[i], 2, this.itemFrames[this.cellKinds[i][1]]);
                    this.cellSprites[i].setFrame(3);
                    ++this.killsTotal;
                    break;
                case 14:
                    applyAlignment(this.cellSprites[i], 2, this.boxFlags[this.cellKinds[i][1]]);
                    this.cellSprites[i].setFrameOrder(this.menuLayoutB);
                    ++this.killsTotal;
                    break;
                case 15:
                    applyAlignment(this.cellSprites[i], 2, this.ammoCounts[this.cellKinds[i][1]]);
                    this.cellSprites[i].setFrameOrder(this.menuOrderA);
                    ++this.killsTotal;
                    break;
                case 19:
                    applyAlignment(this.cellSprites[i], 2, this.bytes[this.cellKinds[i][1]]);
                    this.cellSprites[i].setFrameOrder(this.menuOrderD);
                    ++this.killsTotal;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 绘制一帧画面：背景、地图、精灵、能量条、道具计数与提示文字。
     */
    private void renderScene() {
        switch(this.difficulty) {
            case 0:
                this.graphics.setColor(111, 0, 0);
                break;
            case 1:
                this.graphics.setColor(0, 0, 0);
                break;
            case 2:
                this.graphics.setColor(100, 57, 57);
                break;
        }

        // Fills the full 128 px width to a height of alphaLevel, the same view height used by the
        // vertical scroll.
        this.graphics.fillRect(0, 0, 128, this.alphaLevel);
        drawMap(this.graphics);
        // World sprites are drawn in map space; the translation is undone at line 418 before the
        // HUD is drawn.
        this.graphics.translate(-this.scrollX, -this.scrollY);

        // Drawn from last to first, so earlier entries in drawList paint over later ones.
        for(int i = this.drawList.size() - 1; i >= 0; --i) {
            Sprite spr;
            if ((spr = (Sprite)this.drawList.elementAt(i)).visible) {
                spr.draw(this.graphics);
            }
        }

        this.graphics.translate(this.scrollX, this.scrollY);
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.drawImage(images[3], 2, 2, 20);

        Sprite explosion;
        for(int ex = this.explosions.length - 1; ex >= 0; --ex) {
            if (this.explosions[ex] != null) {
                explosion = this.explosions[ex];
                explosion.draw(this.graphics);
            }
        }

        // 能量条宽度（定点运算）
        int barWidth = (this.energy << 8 << 8) / 256000 * 5632 >> 8 >> 8;
        // The white flash is drawn for a single frame, then hit is cleared.
        if (this.hit) {
            this.graphics.setColor(255, 255, 255);
            this.graphics.fillRect(19, 5, barWidth, 5);
            this.hit = false;
        }

        this.graphics.setClip(0, 0, 128, 128);
        if (this.energy < 150) {
            // When energy is below 150, isFalling flips every 500 ms and the red border blinks
            // with it. jumpStartTime serves as the blink clock.
            if (this.jumpStartTime + 500L < System.currentTimeMillis()) {
                this.jumpStartTime = System.currentTimeMillis();
                this.isFalling = !this.isFalling;
            }

            if (this.isFalling && this.energy > 0) {
                this.graphics.setColor(255, 0, 0);
                this.graphics.drawRect(0, 0, 127, 127);
                this.graphics.drawRect(1, 1, 125, 125);
            }
        }

        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(19 + barWidth, 5, 22 - barWidth, 5);
        StringBuffer text;
        if (this.cursorSpawnsLeft > 0) {
            this.nearestSprite.draw(this.graphics);
            // The count is drawn only when it is above 1.
            if (this.cursorSpawnsLeft > 1) {
                text = new StringBuffer();
                text.append("").append(this.cursorSpawnsLeft);
                drawDigits(text.toString(), this.nearestSprite.x + this.nearestSprite.width + 1, this.nearestSprite.y + this.nearestSprite.height / 2 - 4, this.graphics);
                this.graphics.setClip(0, 0, 128, 128);
            }
        }

        if (this.fireCooldown > 0) {
            this.leftIndicator.draw(this.graphics);
            if (this.fireCooldown > 1) {
                text = new StringBuffer();
                text.append("").append(this.fireCooldown);
                drawDigits(text.toString(), this.leftIndicator.x + this.leftIndicator.width + 1, this.leftIndicator.y + this.leftIndicator.height / 2 - 4, this.graphics);
                this.graphics.setClip(0, 0, 128, 128);
            }
        }

        if (this.freezeTimer > 0) {
            this.exitSprite.draw(this.graphics);
            this.graphics.setColor(0, 0, 0);
            this.graphics.fillRect(this.exitSprite.x - 3, this.exitSprite.y + 11 - 1, 22, 4);
            this.graphics.setColor(255, 0, 0);
            // Same fixed-point scaling as the energy bar: freezeTimer 300 gives 19660800 / 76800 =
            // 256, then 256 * 4864 >> 16 = 19 px inside the 22 px black box.
            this.graphics.drawRect(this.exitSprite.x - 2, this.exitSprite.y + 11, (this.freezeTimer << 8 << 8) / 76800 * 4864 >> 8 >> 8, 1);
        }

        if (this.effectTimer >= 0) {
            drawDigits(this.playerName, this.effectOffset - this.scrollX, this.effectY - this.scrollY, this.graphics);
        }

        drawDigits(this.scoreString.toString(), this.bonusCount, this.killCount, this.graphics);
        this.graphics.setClip(0, 0, 128, 128);
    }

    /**
     * 按朝向与对齐标志调整精灵位置，并设置其方向。
     */
    private static void applyAlignment(Sprite spr, int align, int facing) {
        switch (facing) {
            case 5:
                if ((align & 2) == 2) {
                    spr.setPosition(spr.x + spr.width, spr.y);
                }

                if ((align & 4) == 0) {
                    spr.setPosition(spr.x, spr.y + spr.height);
                }

                spr.setDirection(3);
                return;
            case 6:
                if ((align & 1) == 1) {
                    spr.setPosition(spr.x - spr.width, spr.y);
                }

                if ((align & 4) == 0) {
                    spr.setPosition(spr.x, spr.y + spr.height);
                }

                spr.setDirection(2);
                return;
            case 0:
            case 2:
                if ((align & 1) == 1) {
                    spr.setPosition(spr.x - spr.width, spr.y);
                }

                if ((align & 4) == 4) {
                    spr.setPosition(spr.x, spr.y - spr.height);
                }

                spr.setDirection(0);
                return;
            case 1:
                if ((align & 2) == 2) {
                    spr.setPosition(spr.x + spr.width, spr.y);
                }

                if ((align & 4) == 4) {
                    spr.setPosition(spr.x, spr.y - spr.height);
                }

                // Falls through into the empty cases, which is harmless.
                spr.setDirection(1);
            case 3:
            case 4:
            default:
        }
    }

    /**
     * 切换主角状态并设置对应的动画帧序列。
     */
    private void setFacingState(int index) {
        switch (index) {
            case 0:
                this.player.setFrameOrder(this.counters);
                break;
            case 1:
                this.player.setFrameOrder(this.menuOrderI);
                break;
            case 2:
                this.player.setFrameOrder(this.menuLayoutD);
                break;
            case 3:
                this.player.setFrameOrder(this.bonusFrames);
                break;
            case 4:
                this.player.setFrameOrder(this.menuLayoutF);
                break;
            case 5:
                this.player.setFrameOrder(this.climbFrames2);
                break;
            case 6:
                this.player.setFrameOrder(this.dropFrames);
                break;
            case 7:
                this.player.setFrameOrder(this.idleFrames2);
                break;
            case 8:
                if (this.facing == 1) {
                    // Facing 1 is undone by moving back the 28 px sprite width before direction 0
                    // is set.
                    this.player.setPosition(this.player.x - 28, this.player.y);
                    this.player.setDirection(0);
                }

                this.facing = 0;
                int tmpX = this.playerX / 12;
                int tmpY = this.playerY / 12;
                // 将主角对齐到所在格子
                this.player.setPosition(tmpX * 12 + 12 / 2 - 28 / 2, tmpY * 12 + 12 - 25);
                this.updatePlayerPosition();
                this.player.setFrameOrder(this.menuLayoutH);
                break;
            case 9:
                if (this.facing == 0) {
                    this.facing = 2;
                }

                this.player.setFrameOrder(this.attackFrames);
                break;
            case 10:
                this.player.setFrameOrder(this.fallFrames);
                break;
            case 11:
                this.player.setFrameOrder(this.climbFrames);
                break;
            case 12:
                this.player.setFrameOrder(this.delayTable);
        }

        // Any index is stored, even one with no frame order. setFrame(0) restarts the animation.
        this.gameState = (short) index;
        this.player.setFrame(0);
    }

    /**
     * 每帧检查主角脚下的格子，需要时切换到下落状态并执行下落。
     */
    private void updateGroundState() {
        boolean onGround;
        // True when the point under the sprite has bit 1 set, or when the player's own point lacks
        // it. The second isSolidAt call runs only if the first is false. Either call may start
        // phase 9 on a type 8 cell.
        if (!(onGround = this.isSolidAt(this.playerX, this.player.y + 25, 1)) && !this.isSolidAt(this.playerX, this.playerY, 1)) {
            onGround = true;
        }

        if (onGround) {
            switch(this.gameState) {
                case 3:
                case 4:
                    // States 3 and 4 are stored as 1 so moveSpeed records 1 for them. There is no
                    // break, so they continue into the state 1 handling.
                    this.gameState = 1;
                    // 继续按状态 1 处理
                case 0:
                case 1:
                case 2:
                    this.moveSpeed = this.gameState;
                    this.setFacingState(6);
                    this.lastChar = 0;
                    break;
                case 6:
                    break;
                case 8:
                case 9:
                    return;
                case 10:
                    if (this.pendingParam == 5) {
                        return;
                    }
                    break;
                default:
                    return;
            }
            this.tryFall();
        } else {
            if (onGround) {
                switch(this.gameState) {
                    case 6:
                        this.setFacingState(7);
                    default:
                        return;
                }
            }

            // Not falling: state 6 lands into state 7, and every other state is left unchanged.
            if (!onGround) {
                switch(this.gameState) {
                    case 6:
                        this.setFacingState(7);
                    default:
                        return;
                }
            }
        }

    }

    /**
     * 读取坐标所在格子的指定图层的无符号值。
     * @param x 地图 X 坐标
     * @param y 地图 Y 坐标
     * @param shape 图层（0=cellFlags、1=cellData、2=cellIds）
     * @return 格子的无符号值，越界或图层无效时返回 0
     */
    private int cellValue(int x, int y, int shape) {
        this.cellX = x / 12;
        this.cellY = y / 12;
        // Unlike checkSolid this tests the cell index, so x or y in -11..-1 truncates to 0 and
        // reads row or column 0. The call also overwrites cellX and cellY.
        if (this.cellX >= 0 && this.cellY >= 0 && this.cellX < this.cellFlags.length && this.cellY < this.cellFlags[0].length) {
            switch (shape) {
                case 1:
                    return unsignedByte(this.cellData[this.cellX][this.cellY]);
                case 2:
                    return unsignedByte(this.cellIds[this.cellX][this.cellY]);
                case 0:
                    return unsignedByte(this.cellFlags[this.cellX][this.cellY]);
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * 检查坐标所在格子的方向位，同时检查类型 8 的格子。
     */
    private boolean isSolidAt(int dx, int y, int drc) {
        return this.checkSolid(dx, y, drc, true);
    }

    /**
     * 检查坐标所在格子是否设置了 drc 中的全部方向位。
     * checkPlayer 为 true 且格子类型为 8 时，若没有对应编号的爆炸精灵则触发阶段 9。
     */
    private boolean checkSolid(int dx, int dy, int drc, boolean checkPlayer) {
        // Bounds use the raw coordinates, not the cell index, so -11..-1 (which divides to cell 0)
        // counts as outside and returns false.
        this.cellX = dx / 12;
        this.cellY = dy / 12;
        if (dx >= 0 && dy >= 0 && this.cellX < this.cellData2.length && this.cellY < this.cellData2[0].length) {
            // Every bit in drc must be set. A drc of 0 always passes.
            if ((unsignedByte(this.cellData2[this.cellX][this.cellY]) & drc) == drc) {
                return true;
            } else {
                if (checkPlayer && unsignedByte(this.cellFlags[this.cellX][this.cellY]) == 8) {
                    for(int i = this.explosions.length - 1; i >= 0; --i) {
                        // An explosion whose frame equals the cell's unsigned data value makes the
                        // cell count as solid and suppresses the phase change.
                        if (this.explosions[i] != null && this.explosions[i].frame == unsignedByte(this.cellData[this.cellX][this.cellY])) {
                            return true;
                        }
                    }

                    if (this.canFire) {
                        this.explosionTimer = this.cellData[this.cellX][this.cellY];
                        // With startTime at 0, as after a reset, this stores the current time.
                        // With a stored timestamp it stores the elapsed milliseconds instead.
                        this.startTime = System.currentTimeMillis() - this.startTime;
                        this.setPhase(9);
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 下落一步，速度逐帧增加至上限；无法继续下落时对齐到格子并切换到状态 7。
     */
    private void tryFall() {
        // lastChar is reset to 0 when a fall starts, so the step grows 3, 4, ..., 11 px per frame
        // and stops growing at 11.
        int grav = 3 + this.lastChar;
        boolean anySolid;
        // Same test as the ground check. True means the step of grav px is taken, false means the
        // fall snaps to the row.
        if (!(anySolid = this.isSolidAt(this.playerX, this.playerY + grav, 1)) && !this.isSolidAt(this.playerX, this.playerY, 1)) {
            anySolid = true;
        }

        if (anySolid) {
            this.shiftPlayer(0, grav);
            if (grav < 3 + 8) {
                ++this.lastChar;
            }
        } else {
            if (!anySolid) {
                // Puts the sprite top 25 px above the row boundary, e.g. playerY + grav = 40 gives
                // 36 - 25 = 11. Direct setPosition calls must be followed by updatePlayerPosition
                // to keep playerX and playerY in step.
                this.player.setPosition(this.player.x, (this.playerY + grav) / 12 * 12 - 25);
                this.updatePlayerPosition();
                this.setFacingState(7);
            }

        }
    }

    /**
     * 同时移动主角精灵与主角坐标。
     */
    private void shiftPlayer(int dx, int dy) {
        // Sprite and cached coordinates must move together; the collision checks read playerX and
        // playerY.
        this.player.setPosition(this.player.x + dx, this.player.y + dy);
        this.playerX += dx;
        this.playerY += dy;
    }

    /**
     * 让镜头跟随主角，并限制在地图范围内。
     */
    private void updateScroll() {
        // A negative scroll from centring a small map is left untouched, so the clamps below never
        // pull it back to 0.
        if (this.scrollY >= 0) {
            if (this.player.y - this.shakeTicks < this.scrollY) {
                this.scrollY = this.player.y - this.shakeTicks;
            }

            // Keeps the sprite bottom at least shakeAmount px above the view bottom. With 52 + 52
            // + 25 = 129 > alphaLevel 128, both margins cannot hold, and this later rule wins.
            if (this.player.y + 25 > this.scrollY + this.alphaLevel - this.shakeAmount) {
                this.scrollY = this.player.y + 25 + this.shakeAmount - this.alphaLevel;
            }

            if (this.scrollY < 0) {
                this.scrollY = 0;
            }

            if (this.scrollY + this.alphaLevel > this.colCount * 12) {
                this.scrollY = this.colCount * 12 - this.alphaLevel;
            }
        }

        if (this.scrollX >= 0) {
            if (this.facing == 1) {
                // Facing 1 pans the view left 5 px per frame while the sprite's right edge (x +
                // 28) stays shakeY px inside the view; otherwise it snaps so that margin holds.
                // The left margin shakeX is then enforced.
                this.scrollX = this.player.x + 28 < this.scrollX - 5 + 128 - this.shakeY ? this.scrollX - 5 : this.player.x + 28 + this.shakeY - 128;
                if (this.player.x - this.shakeX < this.scrollX) {
                    this.scrollX = this.player.x - this.shakeX;
                }
            } else if (this.facing == 2) {
                // Mirror of the left-facing case: pan right 5 px per frame, then keep the right
                // edge shakeY px inside the view.
                this.scrollX = this.player.x > this.scrollX + 5 + this.shakeX ? this.scrollX + 5 : this.player.x - this.shakeX;
                if (this.player.x + 28 > this.scrollX + 128 - this.shakeY) {
                    this.scrollX = this.player.x + 28 + this.shakeY - 128;
                }
            }

            if (this.scrollX < 0) {
                this.scrollX = 0;
            }

            if (this.scrollX + 128 > this.columns * 12) {
                this.scrollX = this.columns * 12 - 128;
            }
        }

    }

}
