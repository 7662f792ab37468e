import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**  <code>GameCanvas</code>  */
public final class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * One slot per name in imageNames, and frames is sized to match.
	 */
	public static Image[] images = new Image[23];

	/**  animation frames, indexed by actor kind, direction and frame  */
	public static Image[][][] frames = new Image[23][4][];

	public static final String[] imageNames = {"t1", "b", "r", "eb", "k", "e", "rs", "c", "d", "m", "e7s", "d1", "e7", "d2",
			"e6", "e1", "el", "e1s", "t3", "e2", "e5", "e4", "t2"};

	/**  map width in tiles of 12 pixels  */
	public int mapWidth;
	/**  map height in tiles of 12 pixels  */
	public int mapHeight;

	/**  actors in drawing order  */
	public Vector drawList;

	public byte[][] mapLayer1;
	public byte[][] mapLayer2;
	public byte[][] mapLayer3;
	public byte[][] mapLayer4;

	/**  per object: [0] the object type, [1] its index in the type's own arrays  */
	public char[][] objectData;
	public Actor[] objects;

	// shooters (object type 12)
	public int[] shooterMinX;
	public int[] shooterMaxX;
	public byte[] shooterDir;
	public byte[] shooterState;

	// walkers (object type 14)
	public int[] walkerMinX;
	public int[] walkerMaxX;
	public byte[] walkerDir;
	public byte[] walkerState;

	// patrollers (object type 15)
	public int[] patrollerMinX;
	public int[] patrollerMaxX;
	public byte[] patrollerDir;
	public byte[] patrollerState;

	// guards (object type 19)
	public int[] guardMinX;
	public int[] guardMaxX;
	public byte[] guardDir;
	public byte[] guardState;

	public int sceneType = 0;

	/**  while above zero the enemies don't move  */
	public int freezeTimer;

	// frame sequences
	public int[] patrollerWalkSeq = {0, 2, 1};
	public int[] patrollerIdleSeq = {4};
	public int[] patrollerAttackSeq = {3};
	public int[] guardWalkSeq = {0, 1};
	public int[] guardIdleSeq = {4};
	public int[] guardAttackSeq = {2, 3};
	public int[] frameSeq7 = {7};
	public int[] frameSeq18 = {18};

	public Actor player;
	public int playerY;
	public short energy;

	public static Random random = new Random();

	public byte ammoKind3Count;
	public byte ammoKind2Count;
	public Actor ammoKind3Icon;
	public Actor ammoKind2Icon;

	/**  picked up items shown in the top bar  */
	public Actor[] inventory = new Actor[4];

	public short popupWidth;

	/**  the selected ammo kind, -1 if none yet  */
	public byte selectedAmmo;

	public String message;

	/**  remaining explosions of the exploding object (type 16)  */
	public int explosionTicks;

	public byte collectedCount;

	/**  crawlers passing through the scene and their directions (1: to the left, 2: to the right)  */
	public Actor[] crawlers;
	public byte[] crawlerDirs;

	/**  floater passing through the scene and its direction (1: to the left, else to the right)  */
	public Actor floater;
	public byte floaterDir;

	/**  per frame drawing offsets of the actors of kind 2  */
	public static char[][] frameOffsets;

	/**  An animated object of the game.  */
	public static final class Actor {
		public byte kind;
		public int x;
		public int y;
		public byte direction;
		public short width;
		public short height;
		public byte frame;
		public boolean active;
		public int[] sequence = null;

		public Actor(int kind, int width, int height) {
			this.kind = (byte) kind;
			this.width = (short) width;
			this.height = (short) height;
			active = true;
		}

		public final void setPosition(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public final void draw(Graphics graphics) {
			int index = sequence == null ? (int) frame : sequence[frame];
			Image image = GameCanvas.frames[kind][direction][index];
			int drawX;
			int drawY;
			if (kind != 2) {
				drawX = x;
				drawY = y;
			} else {
				if (direction == 0) {
					drawX = x + GameCanvas.frameOffsets[index][0];
				} else {
					// Facing away from direction 0, the offset is mirrored from the right edge: x
					// 10, width 20, offset 3 and an 8 pixel image draw at 19 instead of 13.
					drawX = x + width - GameCanvas.frameOffsets[index][0] - image.getWidth();
				}
				drawY = y + GameCanvas.frameOffsets[index][1];
			}
			// 20 is Graphics.TOP | Graphics.LEFT, so x and y are the image's top left corner.
			graphics.drawImage(image, drawX, drawY, 20);
		}

		/**  Turns the actor and moves it so that it keeps its place on screen.  */
		public final void setDirection(int newDirection) {
			// Changing bit 0 of the direction moves x by width and changing bit 1 moves y by
			// height; the same direction moves nothing.
			if (direction == 0 && newDirection == 1) {
				x -= width;
			} else if (direction == 0 && newDirection == 2) {
				y -= height;
			} else if (direction == 0 && newDirection == 3) {
				x -= width;
				y -= height;
			} else if (direction == 1 && newDirection == 0) {
				x += width;
			} else if (direction == 1 && newDirection == 2) {
				y -= height;
			} else if (direction == 1 && newDirection == 3) {
				x += width;
				y -= height;
			} else if (direction == 2 && newDirection == 0) {
				y += height;
			} else if (direction == 2 && newDirection == 1) {
				y += height;
				x -= width;
			} else if (direction == 2 && newDirection == 3) {
				x -= width;
			} else if (direction == 3 && newDirection == 0) {
				y += height;
				x += width;
			} else if (direction == 3 && newDirection == 1) {
				y += height;
			} else if (direction == 3 && newDirection == 2) {
				x += width;
			}
			direction = (byte) newDirection;
		}

		public final void nextFrame() {
			frame++;
			// Wraps to 0 past the last frame of the sequence, or of the kind's frames for this
			// direction when there is no sequence.
			if (sequence == null ? frame >= GameCanvas.frames[kind][direction].length : frame >= sequence.length) {
				frame = 0;
			}
		}

		public final void prevFrame() {
			frame--;
			if (frame >= 0) {
				return;
			}
			if (sequence == null) {
				// Wraps to the last frame when stepping back from 0.
				frame = (byte) GameCanvas.frames[kind][direction].length;
				frame = (byte) (frame - 1);
			} else {
				frame = (byte) (sequence.length - 1);
			}
		}

		public final void setSequence(int[] sequence) {
			this.sequence = sequence;
			// Starts at 0 because the old frame may lie past the end of the new sequence.
			frame = 0;
		}

		/**
		 * Edges that only touch count as a hit. This actor's plain box is tested against the
		 * other's bounds, which for kind 2 follow the drawn image.
		 */
		public final boolean collidesWith(Actor other) {
			if (y + height < other.boundsY()) {
				return false;
			}
			if (y > other.boundsY() + other.boundsHeight()) {
				return false;
			}
			if (x + width < other.boundsX()) {
				return false;
			}
			if (x > other.boundsX() + other.boundsWidth()) {
				return false;
			}
			return true;
		}

		public final void setFrame(int frame) {
			this.frame = (byte) frame;
		}

		/**
		 * Mirrors the drawing math in draw so that the hit box of kind 2 matches the image on
		 * screen.
		 */
		private int boundsX() {
			if (kind == 2) {
				if (direction == 0) {
					return x + GameCanvas.frameOffsets[currentFrameIndex()][0];
				}
				return x + width - GameCanvas.frameOffsets[currentFrameIndex()][0]
						- GameCanvas.frames[kind][direction][currentFrameIndex()].getWidth();
			}
			return x;
		}

		private int boundsY() {
			if (kind == 2) {
				return y + GameCanvas.frameOffsets[currentFrameIndex()][1];
			}
			return y;
		}

		private int boundsWidth() {
			if (kind == 2) {
				return GameCanvas.frames[kind][direction][currentFrameIndex()].getWidth();
			}
			return width;
		}

		private int boundsHeight() {
			if (kind == 2) {
				return GameCanvas.frames[kind][direction][currentFrameIndex()].getHeight();
			}
			return height;
		}

		private int currentFrameIndex() {
			if (sequence == null) {
				return frame;
			}
			return sequence[frame];
		}
	} // Actor

	/**  Moves the passing crawlers and the floater and updates all map objects.  */
	private void updateObjects() {
		if (sceneType == 1 && freezeTimer == 0) {
			for (int i = crawlers.length - 1; i >= 0; i--) {
				// nextInt() may be negative, so the remainder runs from -14 to 14 and equals zero
				// about once in 15 updates; the same test drives every random state change below.
				if (crawlers[i] == null && random.nextInt() % 15 == 0) {
					int dir = random.nextInt() % 2 + 1;
					int rows = (mapHeight - 1) / 3;
					// Math.abs keeps the row index in 0 to rows-1, and rows is zero when mapHeight
					// is below 4, which makes the remainder throw. Index 0 gives (0*3+3)*12-16 =
					// 20, so the 16 pixel tall crawler ends at pixel 36, the top of tile row 3.
					int spawnY = (Math.abs(random.nextInt() % rows) * 3 + 3) * 12 - 16;
					crawlers[i] = new Actor(21, 34, 16);
					crawlers[i].setPosition(dir == 1 ? mapWidth * 12 : -34, spawnY);
					crawlerDirs[i] = (byte) dir;
					// Index 1 puts the actor right after the first element in drawing order, so
					// drawList must already hold at least one element.
					drawList.insertElementAt(crawlers[i], 1);
				} else if (crawlers[i] != null) {
					if (crawlerDirs[i] == 2) {
						// Probes the bottom corner just past the crawler's front, 34 and 16 being
						// its width and height.
						if (isTileBlocked(crawlers[i].x + 34, crawlers[i].y + 16, 1)) {
							crawlerDirs[i] = 1;
						} else if (crawlers[i].x > mapWidth * 12) {
							drawList.removeElement(crawlers[i]);
							crawlers[i] = null;
						} else {
							// Moving right plays the frames backwards. Frames 0 and 3 step 3
							// pixels and frames 1 and 2 step 9; any other frame does not move.
							crawlers[i].prevFrame();
							switch (crawlers[i].frame) {
								case 0:
								case 3:
									crawlers[i].setPosition(crawlers[i].x + 3, crawlers[i].y);
									break;
								case 1:
								case 2:
									crawlers[i].setPosition(crawlers[i].x + 9, crawlers[i].y);
									break;
								default:
									break;
							}
						}
					} else if (isTileBlocked(crawlers[i].x, crawlers[i].y + 16, 1)) {
						crawlerDirs[i] = 2;
					} else if (crawlers[i].x + 34 < 0) {
						drawList.removeElement(crawlers[i]);
						crawlers[i] = null;
					} else {
						crawlers[i].nextFrame();
						switch (crawlers[i].frame) {
							case 0:
							case 1:
								crawlers[i].setPosition(crawlers[i].x - 3, crawlers[i].y);
								break;
							case 2:
							case 3:
								crawlers[i].setPosition(crawlers[i].x - 9, crawlers[i].y);
								break;
							default:
								break;
						}
					}
					// Only hurts while the player is above the bottom tile row: with mapHeight 10
					// playerY must be under 107.
					if (crawlers[i] != null && checkPlayerHit(crawlers[i]) && playerY < (mapHeight - 1) * 12 - 1) {
						hurtPlayer(0, 1);
					}
				}
			}
			if (floater.active) {
				if (floaterDir == 1) {
					floater.setPosition(floater.x - 1, floater.y);
					if (floater.x + 24 < 0) {
						floater.active = false;
						drawList.removeElement(floater);
					}
				} else {
					floater.setPosition(floater.x + 1, floater.y);
					if (floater.x > mapWidth * 12) {
						floater.active = false;
						drawList.removeElement(floater);
					}
				}
				checkPlayerHit(floater);
			} else if (random.nextInt() % 15 == 0) {
				floater.active = true;
				floaterDir = (byte) (random.nextInt() % 2 + 1);
				int rows = (mapHeight - 1) / 3;
				// Same row choice as the crawlers, less 23 instead of 16; mapHeight below 4 throws
				// here too.
				int spawnY = (Math.abs(random.nextInt() % rows) * 3 + 3) * 12 - 23;
				floater.setPosition(floaterDir == 1 ? mapWidth * 12 : -24, spawnY);
				drawList.insertElementAt(floater, 1);
			}
		}
		// Runs backwards and clears a slot once its object is gone, so later passes skip it.
		for (int i = objectData.length - 1; i >= 0; i--) {
			if (objects[i] != null) {
				int idx = objectData[i][1];
				switch (objectData[i][0]) {
					case 1:
						// pickup
						if (objects[i].collidesWith(player) && objects[i].collidesWith(player)) {
							drawList.removeElement(objects[i]);
							collectedCount++;
							// The pickup's frame picks its effect: 0 adds 150 energy up to 1000, 1
							// freezes the enemies for 300 updates, and 2 and 3 add ammo, selecting
							// that kind if none is selected yet.
							switch (objects[i].frame) {
								case 0:
									energy += 150;
									if (energy > 1000) {
										energy = 1000;
									}
									break;
								case 1:
									freezeTimer = 300;
									break;
								case 2:
									ammoKind2Count++;
									if (selectedAmmo == -1) {
										selectedAmmo = 2;
										updateAmmoIcons();
									}
									break;
								case 3:
									ammoKind3Count++;
									if (selectedAmmo == -1) {
										selectedAmmo = 3;
										updateAmmoIcons();
									}
									break;
								default:
									break;
							}
							objects[i] = null;
						}
						break;
					case 4:
						if (objects[i].collidesWith(player) && objects[i].collidesWith(player)) {
							drawList.removeElement(objects[i]);
							addToInventory(objects[i]);
							objects[i] = null;
						}
						break;
					case 11:
					case 13:
						objects[i].nextFrame();
						if (objects[i].collidesWith(player) && objects[i].collidesWith(player)) {
							drawList.removeElement(objects[i]);
							collectedCount++;
							// Centres the popup on a point 5 pixels into the collected object.
							spawnEffect(1, objects[i].x + 5 - popupWidth / 2, objects[i].y - 9);
							objects[i] = null;
						}
						break;
					case 12:
						{
							// While frozen this enemy neither moves, shoots nor hurts the player;
							// freezeTimer is not counted down here.
							if (freezeTimer > 0) {
								break;
							}
							switch (shooterState[idx]) {
								case 0:
									if (random.nextInt() % 15 == 0) {
										shooterState[idx] = 1;
										break;
									}
									if (random.nextInt() % 15 == 0) {
										shooterState[idx] = 2;
										objects[i].setFrame(0);
									}
									break;
								case 1:
									if (shooterDir[idx] == 2) {
										// Limits are tile columns times 12 and 17 is the shooter's
										// right edge offset: with shooterMaxX 10 it turns once x
										// passes 103.
										if (objects[i].x + 17 > shooterMaxX[idx] * 12) {
											turnActor(objects[i], 2, 1);
											shooterDir[idx] = 1;
										} else {
											objects[i].setPosition(objects[i].x + 2, objects[i].y);
										}
									} else if (objects[i].x < shooterMinX[idx] * 12) {
										turnActor(objects[i], 1, 2);
										shooterDir[idx] = 2;
									} else {
										objects[i].setPosition(objects[i].x - 2, objects[i].y);
									}
									if (random.nextInt() % 15 == 0) {
										shooterState[idx] = 0;
									}
									break;
								case 2:
									{
										objects[i].nextFrame();
										int shotY = objects[i].y + 11;
										int shotX = shooterDir[idx] == 1 ? objects[i].x - 10 : objects[i].x + 26;
										// The shot leaves as the frame reaches 1, and the shooter
										// goes back to idle when the frame reaches 3.
										if (objects[i].frame == 1) {
											fireProjectile(shotX, shotY, shooterDir[idx], 10, 13, 13);
											break;
										}
										if (objects[i].frame == 3) {
											shooterState[idx] = 0;
										}
										break;
									}
								default:
									break;
							}
							checkPlayerHit(objects[i]);
							break;
						}
					case 14:
						{
							if (freezeTimer > 0) {
								break;
							}
							if (walkerDir[idx] == 2) {
								if (objects[i].x + 29 > walkerMaxX[idx] * 12) {
									turnActor(objects[i], 2, 1);
									walkerDir[idx] = 1;
								} else {
									objects[i].setPosition(objects[i].x + 2, objects[i].y);
									objects[i].nextFrame();
								}
							} else if (objects[i].x < walkerMinX[idx] * 12) {
								turnActor(objects[i], 1, 2);
								walkerDir[idx] = 2;
							} else {
								objects[i].setPosition(objects[i].x - 2, objects[i].y);
								objects[i].nextFrame();
							}
							checkPlayerHit(objects[i]);
							break;
						}
					case 15:
						{
							if (freezeTimer > 0) {
								break;
							}
							switch (patrollerState[idx]) {
								case 0:
									objects[i].nextFrame();
									if (random.nextInt() % 15 == 0) {
										patrollerState[idx] = 1;
										objects[i].setSequence(patrollerWalkSeq);
										break;
									}
									if (random.nextInt() % 15 == 0) {
										patrollerState[idx] = 2;
										objects[i].setSequence(patrollerAttackSeq);
									}
									break;
								case 1:
									if (patrollerDir[idx] == 2) {
										if (objects[i].x + 26 > patrollerMaxX[idx] * 12) {
											turnActor(objects[i], 2, 1);
											patrollerDir[idx] = 1;
										} else {
											objects[i].setPosition(objects[i].x + 4, objects[i].y);
											objects[i].nextFrame();
										}
									} else if (objects[i].x < patrollerMinX[idx] * 12) {
										turnActor(objects[i], 1, 2);
										patrollerDir[idx] = 2;
									} else {
										objects[i].setPosition(objects[i].x - 4, objects[i].y);
										objects[i].nextFrame();
									}
									if (random.nextInt() % 15 == 0) {
										patrollerState[idx] = 0;
										objects[i].setSequence(patrollerIdleSeq);
									}
									break;
								case 2:
									{
										objects[i].nextFrame();
										int shotY = objects[i].y + 8;
										int shotX = patrollerDir[idx] == 1 ? objects[i].x - 10 : objects[i].x + 26;
										// The attack sequence has one entry, so nextFrame wraps to
										// 0 on the first update in this state and the shot is
										// fired at once.
										if (objects[i].frame == 0) {
											fireProjectile(shotX, shotY, patrollerDir[idx], 17, 10, 5);
											patrollerState[idx] = 0;
											objects[i].setSequence(patrollerIdleSeq);
										}
										break;
									}
								default:
									break;
							}
							checkPlayerHit(objects[i]);
							break;
						}
					case 16:
						// exploding object: random explosions over its area, then removed
						if (explosionTicks > 0) {
							// Each explosion lands at a random point inside the object's width and
							// height, moved 11 pixels up and left. A zero width or height makes
							// the remainder throw.
							spawnExplosion(objects[i].x + Math.abs(random.nextInt() % objects[i].width) - 11,
									objects[i].y + Math.abs(random.nextInt() % objects[i].height) - 11);
							explosionTicks--;
							break;
						}
						// The object is removed and the stage advanced only when the count is
						// exactly zero.
						if (explosionTicks == 0) {
							drawList.removeElement(objects[i]);
							objects[i] = null;
							advanceStage(1);
						}
						break;
					case 19:
						{
							if (freezeTimer > 0) {
								break;
							}
							switch (guardState[idx]) {
								case 0:
									objects[i].nextFrame();
									if (random.nextInt() % 15 == 0) {
										guardState[idx] = 1;
										objects[i].setSequence(guardWalkSeq);
										break;
									}
									if (random.nextInt() % 15 == 0) {
										guardState[idx] = 2;
										objects[i].setSequence(guardAttackSeq);
									}
									break;
								case 1:
									if (guardDir[idx] == 2) {
										if (objects[i].x + 18 > guardMaxX[idx] * 12) {
											turnActor(objects[i], 2, 1);
											guardDir[idx] = 1;
										} else {
											objects[i].setPosition(objects[i].x + 2, objects[i].y);
											objects[i].nextFrame();
										}
									} else if (objects[i].x < guardMinX[idx] * 12) {
										turnActor(objects[i], 1, 2);
										guardDir[idx] = 2;
									} else {
										objects[i].setPosition(objects[i].x - 2, objects[i].y);
										objects[i].nextFrame();
									}
									if (random.nextInt() % 15 == 0) {
										guardState[idx] = 0;
										objects[i].setSequence(guardIdleSeq);
									}
									break;
								case 2:
									{
										objects[i].nextFrame();
										int shotY = objects[i].y + 5;
										int shotX = guardDir[idx] == 1 ? objects[i].x - 10 : objects[i].x + 18;
										// The guard's attack sequence has two entries, so the
										// frame returns to 0 and the shot is fired on the second
										// update in this state.
										if (objects[i].frame == 0) {
											fireProjectile(shotX, shotY, guardDir[idx], 17, 10, 5);
											guardState[idx] = 0;
											objects[i].setSequence(guardIdleSeq);
										}
										break;
									}
								default:
									break;
							}
							checkPlayerHit(objects[i]);
							break;
						}
					default:
						break;
				}
			}
		}
	} // updateObjects ()

	/**  Puts the item into the first free inventory slot.  */
	private void addToInventory(Actor item) {
		for (int i = 0; i < inventory.length; i++) {
			if (inventory[i] == null) {
				inventory[i] = item;
				// Slots fill right to left at x 108, 99, 90 and 81. When all four are taken the
				// item is not stored.
				inventory[i].setPosition(108 - i * 9, 3);
				return;
			}
		}
	} // addToInventory ()

	/**  Places the icon of the selected ammo kind in the first slot and the other in the second.  */
	private void updateAmmoIcons() {
		Actor second;
		if (selectedAmmo == 3) {
			ammoKind3Icon.setPosition(3, 115);
			second = ammoKind2Icon;
		} else {
			// With no ammo kind selected the icons stay where they are.
			if (selectedAmmo != 2) {
				return;
			}
			ammoKind2Icon.setPosition(3, 115);
			second = ammoKind3Icon;
		}
		second.setPosition(30, 115);
	} // updateAmmoIcons ()

} // GameCanvas
