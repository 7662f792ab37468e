import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static Image[] images = new Image[23];
	public static Image[][][] frameImages = new Image[23][4][];
	public int columns;
	public int colCount;
	public byte[][] cellIds;
	public byte[][] cellFlags;
	public byte[][] cellData;
	public byte[][] cellData2;
	public byte[][] cellFlags2;
	public byte[][] cellLayer;
	public byte[] ammoCounts;
	public int[] counters = new int[] { 0 };
	public short gameState;
	public short pendingParam;
	public short facing;
	public short moveSpeed;
	public Sprite player;
	public int playerX;
	public int playerY;
	public short energy;
	public short playerDirection;
	// Vertical step per frame while jumping: negative steps go through fallPlayer, positive ones through movePlayer
	public int[] jumpOffsets = new int[] { -6, -6, -5, -5, -4, -4, -3, -3, -2, 2, 3, 3, 4, 4, 5, 5, 6, 6 };
	public boolean firstRun = true;
	public boolean done = false;
	public long lastJump;
	public long lastMove;
	public long clock;
	public int cellX;
	public int cellY;
	public byte[][] cells;

	private void moveRight(boolean phase, boolean isHeld) {
		if (facing == 1) {
			facing = 2;
			changeSprite(player, 1, 2);
			// Turning mid-jump drops moveSpeed to 1, so the rest of the jump steps 4 pixels and
			// the jump ends in state 1.
			if (gameState == 5) {
				moveSpeed = 1;
			}
		}

		if (gameState == 0) {
			// Moving again within 350 ms of the last state-1 step starts in state 2, which steps 6
			// pixels instead of 4. Only state 1 updates lastJump.
			changeState(lastJump + 350L > clock ? 2 : 1);
		}

		switch (gameState) {
		case 1:
			if (isClear(playerX + 4, playerY, 8) && isClear(playerX + 4, playerY - 12, 8)) {
				shiftPlayer(4, 0);
				player.nextFrame();
				lastJump = clock;
				consumeEnergy(1);
			} else
				changeState(0);
			if (isHeld) {
				// pendingParam must be set before changeState, which overwrites gameState with the
				// shot state.
				pendingParam = gameState;
				changeState(10);
				spawnShot(13);
			}
			break;

		case 2:
			if (isClear(playerX + 6, playerY, 8) && isClear(playerX + 6, playerY - 12, 8)) {
				shiftPlayer(6, 0);
				player.nextFrame();
				consumeEnergy(1);
			} else
				changeState(0);
			if (isHeld) {
				pendingParam = gameState;
				changeState(10);
				spawnShot(13);
			}
			break;

		case 3:
			changeState(4);
			break;

		case 4:
			if (!isClear(playerX + 2, playerY, 8))
				changeState(3);
			else {
				shiftPlayer(2, 0);
				player.nextFrame();
				consumeEnergy(1);
			}
			if (isHeld) {
				pendingParam = gameState;
				changeState(11);
				spawnShot(15);
			}
			break;

		case 5:
			// playerDirection indexes jumpOffsets, so reaching its length (18) must end the jump
			// before the array is read. The offsets add up to zero (-38 rising, +38 falling), so
			// an unblocked jump lands at its start height.
			if (playerDirection == jumpOffsets.length) {
				changeState(moveSpeed);
				break;
			}
			consumeEnergy(1);
			if (jumpOffsets[playerDirection] > 0) {
				if (moveSpeed == 2)
					movePlayer(6, jumpOffsets[playerDirection], 8);
				else
					movePlayer(4, jumpOffsets[playerDirection], 8);
			} else {
				if (moveSpeed == 2)
					fallPlayer(6, jumpOffsets[playerDirection], 8);
				else
					fallPlayer(4, jumpOffsets[playerDirection], 8);
			}
			playerDirection++;
			if (isHeld) {
				pendingParam = gameState;
				changeState(10);
				spawnShot(13);
			}
			break;

		case 6:
			if (isClear(playerX + 2, playerY, 9) && isClear(playerX + 2, playerY - 12, 9))
				shiftPlayer(2, 0);
			if (isHeld) {
				pendingParam = gameState;
				changeState(10);
				spawnShot(13);
			}
			break;

		case 7:
			changeState(moveSpeed);
			break;

		case 8:
			// State 8 is only left when phase is false.
			if (isClear(playerX + 4, playerY, 8) && isClear(playerX + 4, playerY - 12, 8) && !phase) {
				changeState(1);
				facing = 2;
				consumeEnergy(1);
			}
			break;

		case 9:
			if (isClear(playerX + 5, playerY, 8) && isClear(playerX + 5, playerY - 12, 8)
					&& isClear(playerX + 5, player.y + 5, 8)) {
				shiftPlayer(5, 0);
				consumeEnergy(3);
			}
			if (isHeld) {
				pendingParam = gameState;
				changeState(12);
				spawnShot(13);
			}
			break;

		case 0:
		}

	}

	private void moveLeft(boolean phase, boolean isHeld) {
		if (facing == 2) {
			changeSprite(player, 2, 1);
			facing = 1;
			if (gameState == 5) {
				moveSpeed = 1;
			}
		}

		if (gameState == 0) {
			changeState(lastJump + 350L > clock ? 2 : 1);
		}

		switch (gameState) {
		case 1:
			if (isClear(playerX - 4, playerY, 4) && isClear(playerX - 4, playerY - 12, 4)) {
				shiftPlayer(-4, 0);
				consumeEnergy(1);
				lastJump = clock;
				player.nextFrame();
			} else
				changeState(0);
			if (isHeld) {
				pendingParam = gameState;
				changeState(10);
				spawnShot(13);
			}
			break;

		case 2:
			if (isClear(playerX - 6, playerY, 4) && isClear(playerX - 6, playerY - 12, 4)) {
				shiftPlayer(-6, 0);
				consumeEnergy(1);
				player.nextFrame();
			} else
				changeState(0);
			if (isHeld) {
				pendingParam = gameState;
				changeState(10);
				spawnShot(13);
			}
			break;

		case 3:
			changeState(4);
			break;

		case 4:
			if (!isClear(playerX - 2, playerY, 4))
				changeState(3);
			else {
				shiftPlayer(-2, 0);
				consumeEnergy(1);
				player.nextFrame();
			}
			if (isHeld) {
				pendingParam = gameState;
				changeState(11);
				spawnShot(15);
			}
			break;

		case 5:
			if (playerDirection == jumpOffsets.length) {
				changeState(moveSpeed);
				break;
			}
			consumeEnergy(1);
			if (jumpOffsets[playerDirection] > 0) {
				if (moveSpeed == 2)
					movePlayer(-6, jumpOffsets[playerDirection], 4);
				else
					movePlayer(-4, jumpOffsets[playerDirection], 4);
			} else {
				if (moveSpeed == 2)
					fallPlayer(-6, jumpOffsets[playerDirection], 4);
				else
					fallPlayer(-4, jumpOffsets[playerDirection], 4);
			}
			playerDirection++;
			if (isHeld) {
				pendingParam = gameState;
				changeState(10);
				spawnShot(13);
			}
			break;

		case 6:
			if (isClear(playerX - 2, playerY, 5) && isClear(playerX - 2, playerY - 12, 5))
				shiftPlayer(-2, 0);
			if (isHeld) {
				pendingParam = gameState;
				changeState(10);
				spawnShot(13);
			}
			break;

		case 7:
			changeState(moveSpeed);
			break;

		case 8:
			if (isClear(playerX - 4, playerY, 4) && isClear(playerX - 4, playerY - 12, 4) && !phase) {
				changeState(1);
				// Leaving state 8 to the left also shifts the sprite 28 pixels right and sets its
				// direction to 1. The right-hand exit does neither.
				player.setPosition(player.x + 28, player.y);
				player.setDirection(1);
				facing = 1;
				consumeEnergy(1);
			}
			break;

		case 9:
			if (isClear(playerX - 5, playerY, 4) && isClear(playerX - 5, playerY - 12, 4)
					&& isClear(playerX - 5, player.y + 5, 4)) {
				shiftPlayer(-5, 0);
				consumeEnergy(3);
			}
			if (isHeld) {
				pendingParam = gameState;
				changeState(12);
				spawnShot(13);
			}
			break;

		case 0:
		}

	}

	private void updateMotion(boolean phase, boolean isHeld, boolean isLeftHeld) {
		switch (gameState) {
		case 0:
		case 1:
		case 2:
			// The probe row is player.y - 2 (25 - 24 - 3), while the state-5 check uses player.y +
			// 1.
			if (hitsSolid(playerX, player.y + 25 - 24 - 3, 32, false) && !phase && !isHeld) {
				changeState(8);
				break;
			}
			// moveSpeed is the state the jump returns to when it finishes; a standing jump (state
			// 0) returns to state 1.
			moveSpeed = (short) (gameState == 0 ? 1 : gameState);
			changeState(5);
			// Start the jump at the first offset.
			playerDirection = 0;
			break;

		case 3:
		case 4:
			if (isClear(playerX, playerY - 12, 2)) {
				changeState(moveSpeed);
			}
			break;

		case 5:
			if (phase || isHeld)
				break;
			if (hitsSolid(playerX, player.y + 25 - 24, 32, false)) {
				changeState(8);
				break;
			}
			consumeEnergy(1);
			if (playerDirection == jumpOffsets.length) {
				changeState(moveSpeed);
				break;
			}
			if (jumpOffsets[playerDirection] > 0) {
				movePlayer(0, jumpOffsets[playerDirection], 0);
			} else {
				fallPlayer(0, jumpOffsets[playerDirection], 0);
			}
			playerDirection++;
			if (isLeftHeld) {
				pendingParam = gameState;
				changeState(10);
				spawnShot(13);
			}
			break;

		case 6:
			if (hitsSolid(playerX, player.y + 25 - 24, 32, false)) {
				changeState(8);
			}
			if (isLeftHeld) {
				pendingParam = gameState;
				changeState(10);
				spawnShot(13);
			}
			break;

		case 7:
			changeState(0);
			break;

		case 8:
			if (hitsSolid(playerX, player.y + 25 - 24 - 3, 32, false)) {
				shiftPlayer(0, -3);
				player.nextFrame();
			}
			break;

		case 9:
			// 5 - 5 cancels, so the probe is at player.y itself.
			if (isClear(playerX, player.y + 5 - 5, 2)) {
				shiftPlayer(0, -5);
				consumeEnergy(3);
			}
			if (isLeftHeld) {
				pendingParam = gameState;
				changeState(12);
				spawnShot(13);
			}
			break;

		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		}
	}

	private void updateIdle(boolean isLeftHeld) {
		switch (gameState) {
		case 0:
			if (hitsSolid(playerX, player.y + 25, 32, false)) {
				changeState(8);
				break;
			}
			// Tile 10 under the player teleports only once. done then also blocks the switch to
			// state 3.
			if (tileAt(playerX, playerY + 1, 0) == 10 && !done) {
				teleportToTile(cellData[cellX][cellY]);
				done = true;
				break;
			}
			if (!done) {
				// gameState is 0 here, so moveSpeed becomes 0 and state 3 later returns to state
				// 0.
				moveSpeed = gameState;
				changeState(3);
			}
			break;

		case 1:
		case 2:
			if (hitsSolid(playerX, player.y + 25, 32, false)) {
				changeState(8);
				break;
			}
			moveSpeed = gameState;
			changeState(4);
			break;

		// Unlike the state-5 step in updateMotion, this step costs no energy.
		case 5:
			if (playerDirection == jumpOffsets.length) {
				changeState(moveSpeed);
			} else {
				if (jumpOffsets[playerDirection] > 0) {
					movePlayer(0, jumpOffsets[playerDirection], 0);
				} else {
					fallPlayer(0, jumpOffsets[playerDirection], 0);
				}
				playerDirection++;
			}
			if (isLeftHeld) {
				pendingParam = gameState;
				changeState(10);
				spawnShot(13);
			}
			break;

		case 8:
			if (hitsSolid(playerX, playerY + 3, 32, false)) {
				shiftPlayer(0, 3);
				player.nextFrame();
			}
			break;

		case 9:
			if (isClear(playerX, playerY + 5, 1)) {
				shiftPlayer(0, 5);
			}
			if (isLeftHeld) {
				pendingParam = gameState;
				changeState(12);
				spawnShot(13);
			}
			break;

		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		}
	}

	private void updateTimer(boolean phase) {
		switch (gameState) {
		case 0:
			// The idle animation advances at most once every 500 ms.
			if (lastMove + 500L < clock) {
				player.nextFrame();
				lastMove = clock;
			}
			if (phase) {
				pendingParam = gameState;
				changeState(10);
				spawnShot(13);
			}
			break;

		case 1:
		case 2:
			changeState(0);
			break;

		case 3:
			if (phase) {
				pendingParam = gameState;
				changeState(11);
				spawnShot(15);
			}
			break;

		case 4:
			changeState(3);
			break;

		case 5:
			if (playerDirection == jumpOffsets.length) {
				changeState(moveSpeed);
				break;
			}
			if (jumpOffsets[playerDirection] > 0) {
				movePlayer(0, jumpOffsets[playerDirection], 0);
			} else {
				fallPlayer(0, jumpOffsets[playerDirection], 0);
			}
			playerDirection++;
			if (phase) {
				pendingParam = gameState;
				changeState(10);
				spawnShot(13);
			}
			break;

		case 6:
			if (phase) {
				pendingParam = gameState;
				changeState(10);
				spawnShot(13);
			}
			break;

		case 7:
			changeState(0);
			break;

		case 9:
			consumeEnergy(1);
			if (phase) {
				pendingParam = gameState;
				changeState(12);
				spawnShot(13);
			}
			break;

		case 8:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		}
	}

	// Running out of energy switches to state 14
	private void consumeEnergy(int phase) {
		// Energy is only deducted while firstRun is true, but the zero check always runs. Energy
		// is clamped at 0 and then forces state 14.
		if (firstRun)
			energy -= phase;
		if (energy <= 0) {
			energy = 0;
			changeState(14);
			setPhase(10);
		}
	}

	private void toggleTile(int phase, int isLeftHeld) {
		// A cell holding 27 becomes 26; any other value becomes 27.
		setCell(cellLayer, phase, isLeftHeld, getCell(cellLayer, phase, isLeftHeld) == 27 ? 26 : 27);
	}

	// Flips every type-5 cell whose id matches, skipping cells of the given type
	private void toggleSwitches(int col, int row) {
		for (int k = 0; k < columns; k++) {
			for (int l = 0; l < colCount; l++) {
				// Only type-5 cells are flipped, so passing col = 5 flips nothing.
				if (cellFlags[k][l] == col || cellIds[k][l] != row) {
					continue;
				}
				switch (cellFlags[k][l]) {
				case 5:
					if (cellData[k][l] == 0) {
						cellData[k][l] = 1;
						// cells mirrors the new 0/1 value of cellData.
						cells[k][l] = 1;
					} else {
						cellData[k][l] = 0;
						cells[k][l] = 0;
					}

				}

			}

		}

	}

}
