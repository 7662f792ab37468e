import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameCanvas implements Runnable {

	private static Image[] images = new Image[25];

	private int mapWidth;

	private int mapHeight;

	private LayerManager layerManager;

	private byte[][] cellCodes;

	private byte[][] cellTypes;

	private int[][] itemTable;

	private Sprite[] objectSprites;

	/**
	 * Patrol limits in tile columns, indexed by itemTable[i][1]: X is the left bound, Y the right
	 * bound.
	 */
	private int[] kind13X;

	private int[] kind13Y;

	private byte[] kind13B;

	private byte[] enemyStates;

	private int[] kind14X;

	private int[] kind14Y;

	private byte[] animStates;

	private byte[] animPhases;

	private int[] kind16X;

	private int[] kind16Y;

	private byte[] kind16B;

	private int[] kind17X;

	private int[] kind17Y;

	private byte[] kind17B;

	private byte[] kind17C;

	private int[] hopStartX;

	private int[] hopEndX;

	private byte[] hopStates;

	private byte[] hopPhases;

	private static boolean vibrateEnabled = true;

	private int difficulty = 0;

	private int cooldown;

	private int[] frameSeqIdle = { 0, 4, 3, 0, 2, 1 };

	private int[] frameSeqTurn = { 7, 8, 9 };

	private int[] frameSeqAttack = { 6, 5 };

	private int[] frameSeqWalk = { 0, 1, 2 };

	private int[] frameSeqWalkEnd = { 5, 6 };

	private int[] frameSeqRun = { 3, 4 };

	private int[] frameSeqHop = { 2, 3, 4 };

	private int[] frameSeqHopEnd = { 0, 1 };

	private short playerState;

	private short pendingState;

	private Sprite player;

	private int playerX;

	private int playerY;

	private short bonusPoints;

	private boolean healthBarDirty = false;

	private long invulnerableUntil;

	private boolean hasTarget;

	private Sprite[] enemySprites = new Sprite[10];

	private static Random random = new Random();

	private byte bulletsLeft;

	private byte aimSide;

	private Sprite coinIcon;

	private Sprite hudSpriteB;

	private char fallSpeed;

	private int x;

	private long frameTime;

	private Sprite[] blockSprites = new Sprite[4];

	private short hudDigitWidth;

	private byte activePowerup;

	private Vector effects = new Vector();

	private String playerName;

	private int popupX;

	private int popupY;

	private int popupTimer;

	private int bombCount;

	private int score;

	private String hudText;

	private int hudX;

	private byte fuelLevel;

	private Sprite[] coinSprites;

	private byte[] debrisTypes;

	private Sprite exitSprite;

	private byte exitState;

	private void releaseShot(int shotX, int shotY, int index) {
		// Centres the block on the shot point, then frees the enemy slot so it can be reused.
		addBlock(shotX - 13, shotY - 12);
		layerManager.remove(enemySprites[index]);
		enemySprites[index] = null;
	}

	/**
	 * Applies vertical movement and snaps onto ledges.
	 * 
	 * @param dx
	 *            horizontal delta
	 * @param dy
	 *            vertical delta
	 * @param mode
	 *            collision side
	 */
	private void stepVertically(int dx, int dy, int mode) {
		if (dx != 0) {
			// Both the foot point and the point one tile (12 px) higher must pass before moving
			// sideways; otherwise only the vertical part is applied.
			if (checkCellFlags(playerX + dx, playerY + dy, mode + 1, true) && checkCellFlags(playerX + dx, playerY - 12 + dy, mode, true)) {
				movePlayer(dx, dy);
			} else {
				dx = 0;
			}
		}
		if (dx == 0) {
			// Staying within the same 12-pixel row needs no collision test. Only crossing into a
			// new row is checked.
			if (playerY / 12 == (playerY + dy) / 12) {
				movePlayer(0, dy);
			} else if (checkCellFlags(playerX, playerY + dy, 1, true)) {
				movePlayer(0, dy);
			} else {
				// Lands the sprite so its bottom (top + 25) sits on the next row boundary. For
				// example, playerY 50 is in row 4, so the top becomes 60 - 25 = 35.
				player.setPosition(player.getX(), (playerY / 12 + 1) * 12 - 25);
				updatePlayerCenter();
				setPlayerAnimation(pendingState);
			}
		}
	}

	/**
	 * Handles horizontal movement and ledge grabbing.
	 * 
	 * @param dx
	 *            horizontal delta
	 * @param dy
	 *            vertical delta
	 * @param mode
	 *            collision side
	 */
	private void stepHorizontally(int dx, int dy, int mode) {
		if (dx != 0 && checkCellFlag(playerX + dx, playerY + dy, mode) && checkCellFlag(playerX + dx, playerY - 12 + dy, mode + 2)) {
			movePlayer(dx, dy);
		} else if (checkCellFlag(playerX, playerY - 12 + dy, 2)) {
			movePlayer(0, dy);
		} else {
			setPlayerAnimation(6);
			fallSpeed = 0;
		}
	}

	/**
	 * Adds a destructible block effect.
	 * 
	 * @param blockX
	 *            pixel x
	 * @param blockY
	 *            pixel y
	 */
	private void addBlock(int blockX, int blockY) {
		Sprite sprite = new Sprite(images[8], 26, 25);
		sprite.setPosition(blockX, blockY);
		effects.addElement(sprite);
		// Index 0 is the top layer of the LayerManager, so blocks draw over everything; they are
		// also tracked in effects.
		layerManager.insert(sprite, 0);
	}

	/**
	 * Moves the player to the marker-selected spawn point.
	 * 
	 * @param type
	 *            marker variant
	 */
	private void snapToMarkers(int type) {
		int count = 0;
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth; col++) {
				// Takes the second matching marker in row-major order. With fewer than two matches
				// the player stays where it was.
				if (cellTypes[col][row] == 10 && cellCodes[col][row] == type && ++count == 2) {
					// col * 12 + 6 is the cell's horizontal middle; subtracting 14 offsets the
					// sprite, so column 3 gives x = 28.
					player.setPosition(col * 12 + 6 - 14, row * 12 - 25);
					updatePlayerCenter();
					clampView();
					return;
				}
			}
		}
	}

	/**
	 * Tests collisions against a moving object and reacts.
	 * 
	 * @param sprite
	 *            sprite to test
	 * @return true if a hit occurred
	 */
	private boolean onHitBy(Sprite sprite) {
		// The cheap bounding-box test runs before the pixel-level test. A hit is ignored while
		// hasTarget is set or while the player is in state 14.
		if (!hasTarget && sprite.collidesWith(player, false) && sprite.collidesWith(player, true) && playerState != 14) {
			reduceHealth(250);
			healthBarDirty = true;
			// Grants one second without further hits, measured from this frame's time.
			invulnerableUntil = frameTime + 1000L;
			hasTarget = true;
			addBlock(playerX - 13, player.getY() + 12 - 12);
			if (vibrateEnabled) {
				Display.getDisplay(AppMidlet.midlet).vibrate(150);
			}
			return true;
		}
		return false;
	}

	/**
	 * Updates all live objects and falling debris.
	 */
	private void updateEnemies() {
		int side;
		// Global entities
		if (difficulty == 1 && cooldown == 0) {
			for (int index = coinSprites.length - 1; index >= 0; index--) {
				if (coinSprites[index] == null && random.nextInt() % 15 == 0) {
					// spawn falling debris
					side = (random.nextInt() % 2) + 1;
					// Precondition: mapHeight must be at least 4, or range is 0 and the remainder
					// below throws ArithmeticException.
					int range = (mapHeight - 1) / 3;
					// Math.abs keeps the row non-negative; the row is always a multiple of 3 from
					// 3 up. With mapHeight 16, range is 5, rows are 3, 6, 9, 12 or 15, and row 6
					// gives y = 72 - 16 = 56.
					int yPos = (Math.abs(random.nextInt() % range) * 3 + 3) * 12 - 16;
					coinSprites[index] = new Sprite(images[21], 34, 16);
					coinSprites[index].setPosition((side == 1 ? mapWidth * 12 : -34), yPos);
					debrisTypes[index] = (byte) side;
					layerManager.insert(coinSprites[index], 1);
				} else if (coinSprites[index] != null) {
					// move debris toward destination
					if (debrisTypes[index] == 2) {
						// Rightward debris probes the tile under its front-right corner (34 x 16
						// frame). If flag 1 is set, it reverses instead of moving.
						if (checkCellFlag(coinSprites[index].getX() + 34, coinSprites[index].getY() + 16, 1)) {
							debrisTypes[index] = 1;
						} else if (coinSprites[index].getX() > mapWidth * 12) {
							layerManager.remove(coinSprites[index]);
							coinSprites[index] = null;
						} else {
							coinSprites[index].prevFrame();
							switch (coinSprites[index].getFrame()) {
								case 0:
									// The step size follows the animation frame (3, 9, 9, 3
									// pixels), so the speed pulses with the walk cycle.
									coinSprites[index].setPosition(coinSprites[index].getX() + 3, coinSprites[index].getY());
									break;
								case 1:
									coinSprites[index].setPosition(coinSprites[index].getX() + 9, coinSprites[index].getY());
									break;
								case 2:
									coinSprites[index].setPosition(coinSprites[index].getX() + 9, coinSprites[index].getY());
									break;
								case 3:
									coinSprites[index].setPosition(coinSprites[index].getX() + 3, coinSprites[index].getY());
									break;
							}
						}
					} else {
						if (checkCellFlag(coinSprites[index].getX(), coinSprites[index].getY() + 16, 1)) {
							debrisTypes[index] = 2;
						} else if (coinSprites[index].getX() + 34 < 0) {
							layerManager.remove(coinSprites[index]);
							coinSprites[index] = null;
						} else {
							coinSprites[index].nextFrame();
							switch (coinSprites[index].getFrame()) {
								case 0:
									coinSprites[index].setPosition(coinSprites[index].getX() - 3, coinSprites[index].getY());
									break;
								case 1:
									coinSprites[index].setPosition(coinSprites[index].getX() - 3, coinSprites[index].getY());
									break;
								case 2:
									coinSprites[index].setPosition(coinSprites[index].getX() - 9, coinSprites[index].getY());
									break;
								case 3:
									coinSprites[index].setPosition(coinSprites[index].getX() - 9, coinSprites[index].getY());
									break;
							}
						}
					}
					// on hit, push the player down one pixel
					if (coinSprites[index] != null && onHitBy(coinSprites[index]) && playerY < (mapHeight - 1) * 12 - 1) {
						movePlayer(0, +1);
					}
				}
			}
			if (exitSprite.isVisible()) {
				if (exitState == 1) {
					// fly left
					exitSprite.setPosition(exitSprite.getX() - 1, exitSprite.getY());
					if (exitSprite.getX() + 24 < 0) {
						exitSprite.setVisible(false);
						layerManager.remove(exitSprite);
					}
				} else {
					// fly right
					exitSprite.setPosition(exitSprite.getX() + 1, exitSprite.getY());
					if (exitSprite.getX() > mapWidth * 12) {
						exitSprite.setVisible(false);
						layerManager.remove(exitSprite);
					}
				}
				onHitBy(exitSprite);
			} else if (random.nextInt() % 15 == 0) {
				exitSprite.setVisible(true);
				exitState = (byte) ((random.nextInt() % 2) + 1);
				int range = (mapHeight - 1) / 3;
				// Same row choice as the debris, but offset by 23 instead of 16, so the sprite
				// sits 7 pixels higher on that row.
				int yPos = (Math.abs(random.nextInt() % range) * 3 + 3) * 12 - 23;
				exitSprite.setPosition((exitState == 1 ? mapWidth * 12 : -24), yPos);
				layerManager.insert(exitSprite, 1);
			}
		}
		// itemTable[i][0] is the object kind; itemTable[i][1] indexes that kind's own state
		// arrays.
		for (int i = itemTable.length - 1; i >= 0; i--) {
			if (objectSprites[i] != null) {
				switch (itemTable[i][0]) {
					case 3: // pickup sprites
						if (objectSprites[i].collidesWith(player, false) && objectSprites[i].collidesWith(player, true)) {
							layerManager.remove(objectSprites[i]);
							fuelLevel++;
							switch (objectSprites[i].getFrame()) {
								case 0:
									bonusPoints += 150;
									if (bonusPoints > 1000) {
										bonusPoints = 1000;
									}
									break;
								case 1:
									// Enemies below only act and only hurt the player while
									// cooldown <= 0, so this pickup freezes them.
									cooldown = 300;
									break;
								case 2:
									aimSide++;
									// The first of pickup frames 2 or 3 sets which HUD icon goes
									// into the left slot; later ones only add to the counters.
									if (activePowerup == -1) {
										activePowerup = 2;
										layoutIcons();
									}
									break;
								case 3:
									bulletsLeft++;
									if (activePowerup == -1) {
										activePowerup = 3;
										layoutIcons();
									}
									break;
							}
							objectSprites[i] = null;
						}
						break;
					case 7: // upgrade items
						if (objectSprites[i].collidesWith(player, false) && objectSprites[i].collidesWith(player, true)) {
							layerManager.remove(objectSprites[i]);
							// The collected sprite is reused as the HUD icon. When all four slots
							// are full it is dropped without a slot.
							addPowerupIcon(objectSprites[i]);
							objectSprites[i] = null;
						}
						break;
					case 9:
					case 11:
					case 20:
						objectSprites[i].nextFrame();
						if (objectSprites[i].collidesWith(player, false) && objectSprites[i].collidesWith(player, true)) {
							layerManager.remove(objectSprites[i]);
							fuelLevel++;
							// Centres the popup over the item, taking half the digit width.
							addScore(1, objectSprites[i].getX() + 5 - hudDigitWidth / 2, objectSprites[i].getY() - 9);
							objectSprites[i] = null;
						}
						break;
					case 13: // walking shooter
						if (cooldown <= 0) {
							switch (enemyStates[itemTable[i][1]]) {
								case 0: // idle
									objectSprites[i].nextFrame();
									if (random.nextInt() % 15 == 0) {
										enemyStates[itemTable[i][1]] = 1;
										objectSprites[i].setFrameSequence(frameSeqIdle);
									} else if (random.nextInt() % 15 == 0) {
										enemyStates[itemTable[i][1]] = 2;
										objectSprites[i].setFrameSequence(frameSeqAttack);
									}
									break;
								case 1: // patrol
									if (kind13B[itemTable[i][1]] == 2) {
										// The right bound is compared against the sprite's right
										// edge (x + 26), and the left bound against its left edge.
										if (objectSprites[i].getX() + 26 > kind13Y[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 2, 1);
											kind13B[itemTable[i][1]] = 1;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() + 4, objectSprites[i].getY());
											objectSprites[i].nextFrame();
										}
									} else {
										if (objectSprites[i].getX() < kind13X[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 1, 2);
											kind13B[itemTable[i][1]] = 2;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() - 4, objectSprites[i].getY());
											objectSprites[i].nextFrame();
										}
									}
									if (random.nextInt() % 15 == 0) {
										enemyStates[itemTable[i][1]] = 0;
										objectSprites[i].setFrameSequence(frameSeqTurn);
									}
									break;
								case 2: // attack
									objectSprites[i].nextFrame();
									int effectY = objectSprites[i].getY() + 8;
									int effectX = (kind13B[itemTable[i][1]] == 1 ? objectSprites[i].getX() - 10 : objectSprites[i].getX() + 26);
									// The shot fires when the attack sequence wraps back to frame
									// 0; then the enemy returns to idle.
									if (objectSprites[i].getFrame() == 0) {
										addEffectSprite(effectX, effectY, kind13B[itemTable[i][1]], 15, 10, 5);
										enemyStates[itemTable[i][1]] = 0;
										objectSprites[i].setFrameSequence(frameSeqTurn);
									}
									break;
							}
							onHitBy(objectSprites[i]);
						}
						break;
					case 14: // slow shooter
						if (cooldown <= 0) {
							switch (animPhases[itemTable[i][1]]) {
								case 0: // idle
									if (random.nextInt() % 15 == 0) {
										animPhases[itemTable[i][1]] = 1;
									} else if (random.nextInt() % 15 == 0) {
										animPhases[itemTable[i][1]] = 2;
										objectSprites[i].setFrame(0);
									}
									break;
								case 1: // patrol
									if (animStates[itemTable[i][1]] == 2) {
										if (objectSprites[i].getX() + 17 > kind14Y[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 2, 1);
											animStates[itemTable[i][1]] = 1;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() + 2, objectSprites[i].getY());
										}
									} else {
										if (objectSprites[i].getX() < kind14X[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 1, 2);
											animStates[itemTable[i][1]] = 2;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() - 2, objectSprites[i].getY());
										}
									}
									if (random.nextInt() % 15 == 0) {
										animPhases[itemTable[i][1]] = 0;
									}
									break;
								case 2: // attack
									objectSprites[i].nextFrame();
									int effectY = objectSprites[i].getY() + 11;
									int effectX = (animStates[itemTable[i][1]] == 1 ? objectSprites[i].getX() - 10 : objectSprites[i].getX() + 26);
									// create missile
									if (objectSprites[i].getFrame() == 1) {
										addEffectSprite(effectX, effectY, animStates[itemTable[i][1]], 12, 13, 13);
									} else if (objectSprites[i].getFrame() == 3) {
										animPhases[itemTable[i][1]] = 0;
									}
									break;
							}
							onHitBy(objectSprites[i]);
						}
						break;
					case 16: // pacing enemy
						if (cooldown <= 0) {
							if (kind16B[itemTable[i][1]] == 2) {
								if (objectSprites[i].getX() + 29 > kind16Y[itemTable[i][1]] * 12) {
									setSpriteTransform(objectSprites[i], 2, 1);
									kind16B[itemTable[i][1]] = 1;
								} else {
									objectSprites[i].setPosition(objectSprites[i].getX() + 2, objectSprites[i].getY());
									objectSprites[i].nextFrame();
								}
							} else {
								if (objectSprites[i].getX() < kind16X[itemTable[i][1]] * 12) {
									setSpriteTransform(objectSprites[i], 1, 2);
									kind16B[itemTable[i][1]] = 2;
								} else {
									objectSprites[i].setPosition(objectSprites[i].getX() - 2, objectSprites[i].getY());
									objectSprites[i].nextFrame();
								}
							}
							onHitBy(objectSprites[i]);
						}
						break;
					case 17: // walking shooter
						if (cooldown <= 0) {
							switch (kind17C[itemTable[i][1]]) {
								case 0: // idle
									objectSprites[i].nextFrame();
									if (random.nextInt() % 15 == 0) {
										kind17C[itemTable[i][1]] = 1;
										objectSprites[i].setFrameSequence(frameSeqWalk);
									} else if (random.nextInt() % 15 == 0) {
										kind17C[itemTable[i][1]] = 2;
										objectSprites[i].setFrameSequence(frameSeqRun);
									}
									break;
								case 1: // patrol
									if (kind17B[itemTable[i][1]] == 2) {
										if (objectSprites[i].getX() + 18 > kind17Y[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 2, 1);
											kind17B[itemTable[i][1]] = 1;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() + 2, objectSprites[i].getY());
											objectSprites[i].nextFrame();
										}
									} else {
										if (objectSprites[i].getX() < kind17X[itemTable[i][1]] * 12) {
											setSpriteTransform(objectSprites[i], 1, 2);
											kind17B[itemTable[i][1]] = 2;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX() - 2, objectSprites[i].getY());
											objectSprites[i].nextFrame();
										}
									}
									if (random.nextInt() % 15 == 0) {
										kind17C[itemTable[i][1]] = 0;
										objectSprites[i].setFrameSequence(frameSeqWalkEnd);
									}
									break;
								case 2: // attack
									objectSprites[i].nextFrame();
									int effectY = objectSprites[i].getY() + 5;
									int effectX = (kind17B[itemTable[i][1]] == 1 ? objectSprites[i].getX() - 10 : objectSprites[i].getX() + 18);
									if (objectSprites[i].getFrame() == 0) {
										addEffectSprite(effectX, effectY, kind17B[itemTable[i][1]], 15, 10, 5);
										kind17C[itemTable[i][1]] = 0;
										objectSprites[i].setFrameSequence(frameSeqWalkEnd);
									}
									break;
							}
							onHitBy(objectSprites[i]);
						}
						break;
					case 18: // bombs
						if (bombCount > 0) {
							// randomize bomb effects
							addBlock(objectSprites[i].getX() + Math.abs(random.nextInt() % objectSprites[i].getWidth()) - 13, objectSprites[i].getY() + Math.abs(random.nextInt() % objectSprites[i].getHeight()) - 12);
							// bombCount is shared, so every bomb object on the map draws from the
							// same count.
							bombCount--;
						} else if (bombCount == 0) {
							// At exactly 0 the bomb goes away and tiles of type 1 are cleared; a
							// negative count does neither.
							layerManager.remove(objectSprites[i]);
							objectSprites[i] = null;
							clearTilesOfType(1);
						}
						break;
					case 19: // hopping shooter
						if (cooldown <= 0) {
							switch (hopPhases[itemTable[i][1]]) {
								case 0: // up idle
								case 1: // down idle
									if (random.nextInt() % 20 == 0) {
										// Adding 2 keeps the bob parity, so subtracting 2 after
										// the shot returns to the same up or down phase.
										hopPhases[itemTable[i][1]] += 2;
										objectSprites[i].setFrameSequence(frameSeqHopEnd);
									} else {
										if (hopStates[itemTable[i][1]] == 2) {
											if (objectSprites[i].getX() + 20 > hopEndX[itemTable[i][1]] * 12) {
												setSpriteTransform(objectSprites[i], 2, 1);
												hopStates[itemTable[i][1]] = 1;
											} else {
												objectSprites[i].setPosition(objectSprites[i].getX() + 3, objectSprites[i].getY());
												objectSprites[i].nextFrame();
											}
										} else {
											if (objectSprites[i].getX() < hopStartX[itemTable[i][1]] * 12) {
												setSpriteTransform(objectSprites[i], 1, 2);
												hopStates[itemTable[i][1]] = 2;
											} else {
												objectSprites[i].setPosition(objectSprites[i].getX() - 3, objectSprites[i].getY());
												objectSprites[i].nextFrame();
											}
										}
										// Idle hoppers alternate 2 pixels up and 2 down every
										// tick, so they bob without drifting.
										if (hopPhases[itemTable[i][1]] == 0) {
											objectSprites[i].setPosition(objectSprites[i].getX(), objectSprites[i].getY() - 2);
											hopPhases[itemTable[i][1]] = 1;
										} else {
											objectSprites[i].setPosition(objectSprites[i].getX(), objectSprites[i].getY() + 2);
											hopPhases[itemTable[i][1]] = 0;
										}
									}
									break;
								case 2: // up attack
								case 3: // down attack
									objectSprites[i].nextFrame();
									int effectY = objectSprites[i].getY() + 5;
									int effectX = (hopStates[itemTable[i][1]] == 1 ? objectSprites[i].getX() - 10 : objectSprites[i].getX() + 20);
									if (objectSprites[i].getFrame() == 0) {
										addEffectSprite(effectX, effectY, hopStates[itemTable[i][1]], 15, 10, 5);
										hopPhases[itemTable[i][1]] -= 2;
										objectSprites[i].setFrameSequence(frameSeqHop);
									}
									break;
							}
							onHitBy(objectSprites[i]);
						}
						break;
				}
			}
		}
	}

	/**
	 * Adds an acquired powerup icon to the HUD.
	 * 
	 * @param sprite
	 *            icon sprite
	 */
	private void addPowerupIcon(Sprite sprite) {
		for (int index = 0; index < blockSprites.length;) {
			if (blockSprites[index] == null) {
				blockSprites[index] = sprite;
				// The four slots run leftward from x = 108 in 9-pixel steps: 108, 99, 90, 81.
				blockSprites[index].setPosition(108 - index * 9, 3);
				return;
			}
			index++;
		}
	}

	private void layoutIcons() {
		if (activePowerup == 3) {
			// The active powerup's icon takes x = 3 and the other takes x = 30.
			coinIcon.setPosition(3, 136);
			hudSpriteB.setPosition(30, 136);
		} else if (activePowerup == 2) {
			hudSpriteB.setPosition(3, 136);
			coinIcon.setPosition(30, 136);
		}
	}

	/**
	 * Applies score to the HUD and score popup.
	 * 
	 * @param points
	 *            points to add
	 * @param popX
	 *            popup x-pos
	 * @param popY
	 *            popup y-pos
	 */
	private void addScore(int points, int popX, int popY) {
		score += points;
		if (points > 0) {
			// The popup shows the points scaled by ten in the same way; the popup timer restarts
			// only for a positive gain.
			playerName = points + "0";
			popupTimer = 0;
		}
		if (score > 999) {
			// All four branches build the same string: left-pad to four digits, then append "0",
			// so the HUD shows ten times score. For example, 42 becomes "0042" then "00420". A
			// negative score leaves hudText as it was.
			hudText = (score > 999 ? "" : score > 99 ? "0" : score > 9 ? "00" : score >= 0 ? "000" : "") + score;
		} else if (score > 99) {
			hudText = (score > 999 ? "" : score > 99 ? "0" : score > 9 ? "00" : score >= 0 ? "000" : "") + score;
		} else if (score > 9) {
			hudText = (score > 999 ? "" : score > 99 ? "0" : score > 9 ? "00" : score >= 0 ? "000" : "") + score;
		} else if (score >= 0) {
			hudText = (score > 999 ? "" : score > 99 ? "0" : score > 9 ? "00" : score >= 0 ? "000" : "") + score;
		}
		hudText = hudText + "0";
		// Right-aligns the score so it ends 3 pixels left of x = 128.
		hudX = 128 - measureDigits(hudText.toString()) - 3;
		this.popupX = popX;
		this.popupY = popY;
	}

}
