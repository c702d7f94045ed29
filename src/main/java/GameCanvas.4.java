import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
  implements Runnable {
	public static int mapWidth;
	public static int mapHeight;
	public static int boardHeight;
	public static final short[][] cellPositions;

	// [7] = horizontal step per direction, [8] = vertical step per direction
	public byte[][] ghostTiles = new byte[11][4];

	// speed table: accumulated per tick, one step is taken every 32
	public byte[][] fontGlyphs = new byte[7][8];

	public int cursor;
	public int focusIndex;
	public int inputIndex;
	public int inputMask;
	public static boolean keyConsumed;
	public Graphics graphics;
	public Localizer assets;

	public byte[] levelParams;

	public byte[] dirX;
	public byte[] dirY;

	public byte[][] frameQueue;

	public int[] counters = new int[13];

	public int[] cellFlags;

	public int[] desiredDirs;

	public boolean[] disabledItems;

	public int[][] ghostState = new int[4][16];
	public static int[] gameVars;

	public int currentLevelIndex;

	public int playerCount;
	public int playerIndex;
	public int selection;

	public static boolean paused = false;
	public Random random;
  private GameEngine                    renderer;

	public SoundPlayer actors;

	private Command primaryCommand;
	private Command secondaryCommand;

	private void updateUnits() {
		for (int i = 0; i < 4; i++) {
			boolean d = false;
			boolean dead = disabledItems[i];
			int[] e = ghostState[i];
			// While gameVars[13] is set, only returning ghosts (e[7] == 3) move.
			if (gameVars[13] == 0 || e[7] == 3) {
				// An eaten ghost (mode 11) becomes a returning ghost heading home (mode 4) on its
				// next tick.
				if (e[8] == 11) {
					e[8] = 4;
					e[7] = 3;
				} else {
					int cell = tileAtPixel(e[0], e[1]);

					if (e[7] == 3) {
						// A returning ghost adds a full 32, so it steps on every tick.
						e[13] += 32;
					} else {
						int speed;
						if(i == 0 && gameVars[14] != 0 && e[7] != 2)
							speed = 1 + gameVars[14];
						else if (e[15] > 0 && e[7] != 2)
							speed = 3;
						else speed = 3 + e[7];

						int frame = levelParams[6];
						// Disabled ghosts read the level's row unclamped, and the others read the
						// next row, capped at 3. The row must stay below 7.
						if(!dead && (++frame > 3)) frame = 3;
						e[13] += fontGlyphs[frame][speed];

						if(e[15] > 0 && e[7] == 2)
							e[13] += 2;

					}

					// Speed is a fixed-point accumulator: one step per 32 units, and the remainder
					// is kept. With a table value of 24 the ghost steps on 3 of every 4 ticks (24,
					// 48→16, 40→8, 32→0).
					if (e[13] >= 32) {
						e[13] -= 32;

						if (e[9] == 1) {
							e[9] = 0;
							e[10] = 0;
							if (e[7] != 3) {
								// A zero timer from levelParams[4] leaves the ghost in its normal
								// state.
								e[12] = 600 * levelParams[4];
								if ((e[8] <= 3) && (e[8] >= 1)) {
									if(e[12] != 0) e[8] = 3;
									// Direction xor 2 is the reverse direction, so frightened
									// ghosts turn round.
									if(e[14] == 0 && e[7] != 3 && dead) e[5] ^= 2;
								}
								if (e[12] != 0) e[7] = 2;
							}
							
						} else if (e[10] == 1) {
							e[10] = 0;
							if (((e[8] == 1) || (e[8] == 2)) && e[14] == 0 && e[7] != 3) {
								if(dead) e[5] ^= 2;
							}
						}
						if (e[8] != 0) {
							if (e[14] == 1) {
								switch (e[8]) {
								case 5:
									if ((e[11] == 1) && ((cellPositions[2][1] + 2 << 3) + 4 == e[1])) {
										e[11] = 2;
										e[8] = 6;
										if (i == 2)
											e[5] = 0;
										if (i == 3)
											e[5] = 2;
									} else if (e[1] < (cellPositions[2][1] + 2 << 3)) {
										e[5] = 1;
									} else if (e[1] > (cellPositions[2][1] + 3 << 3)) {
										e[5] = 3;
									}
									break;
								case 6:
									if ((cellPositions[2][0] << 3) + 4 + 2 == e[0]) {
										e[8] = 7;
										e[5] = 3;
									}
									break;
								case 7:
									if (e[11] != 0) {
										if (e[11] < 3)
											e[5] = 3;
										e[11] = 3;
										if (e[1] > ((cellPositions[2][1] - 1 << 3) + 4)) {
											break;
										}
										e[1] = (cellPositions[2][1] - 1 << 3) + 4;
										e[11] = 0;
										e[14] = 0;
										markSlotState(i, false);
										e[0] -= 2;
										if(dead || (desiredDirs[i] & 1) == 1) e[5] = 2;
										else isCornered(i);
									} else {
										if (e[1] < (cellPositions[2][1] + 1 << 3) + 4 + 2) {
											e[5] = 1;
										} else if (e[1] > (cellPositions[2][1] + 3 << 3) + 4 - 2) {
											e[5] = 3;
										}
									}
									break;
								case 8:
									if (e[1] == (cellPositions[2][1] + 2 << 3) + 4) {
										switch (i) {
										case 0:
										case 1:
											e[8] = 7;
											e[7] = 1;
											e[11] = 1;
											break;
										case 2:
											e[5] = 2;
											e[8] = 9;
											break;
										case 3:
											e[5] = 0;
											e[8] = 10;
										}
									}
									break;
								case 9:
									if (e[0] == (cellPositions[2][0] - 2 << 3) + 4 + 2) {
										e[8] = 5;
										e[7] = 1;
										e[5] = 0;
										e[11] = 1;
									}
									break;
								case 10:
									if (e[0] == (cellPositions[2][0] + 2 << 3) + 4 + 2) {
										e[8] = 5;
										e[7] = 1;
										e[5] = 2;
										e[11] = 1;
									}
								}
							} else if (!dead && e[8] > 0 && e[8] < 4) {
								d = isCornered(i);
							} else if ((e[0] & 7) == 4 && (e[1] & 7) == 4) {
								// directions are only chosen at the centre of a cell
								switch (e[8]) {
									case 4:
										// Reaching the cell above cellPositions[2] sends the ghost
										// into the house.
										if(e[0] == (cellPositions[2][0] << 3) + 4
										&& e[1] == (cellPositions[2][1] - 1 << 3) + 4 ) {
											e[8] = 8;
											e[5] = 1;
											e[14] = 1;
											// Inside the house, centres are offset by 2 px, which
											// matches the "+ 4 + 2" tests in modes 6, 9 and 10.
											e[0] += 2;
										} else 
											e[5] = findNearestDirection(e[0], e[1] , cellPositions[2][0] << 3, cellPositions[2][1] - 1 << 3 , e[5] , cell);			
										break;
									case 3:
										e[5] = chooseDirection(i, 0);
										break;
									case 1:
										e[5] = chooseDirection(i, 0);
										break;
									case 2: // Pfad
										switch (i) {
											case 0: // chases the player
												e[5] = findNearestDirection(e[0], e[1], gameVars[16], gameVars[17], e[5], cell);
												break;
											case 1: // ambusher
												// The target lies three cells (24 px) ahead of the
												// player in its current direction.
												e[5] = findNearestDirection(e[0], e[1], gameVars[16] + (dirX[gameVars[20]] * 3 << 3), gameVars[17] + (dirY[gameVars[20]] * 3 << 3), e[5], cell);
												break;
											case 2:
												// The target is ghost 0's position mirrored through
												// the player: 2 * player - ghost 0.
												e[5] =findNearestDirection(e[0], e[1], (gameVars[16] << 1) - ghostState[0][0], (gameVars[17] << 1) - ghostState[0][1], e[5], cell);
												break;
											case 3:
												// Within 64 px (8 cells) on both axes it wanders,
												// and bit 32 of the cell then rules out direction 3.
												if (e[0] - gameVars[16] > -64 && e[0] - gameVars[16] < 64 && e[1] - gameVars[17] > -64 && e[1] - gameVars[17] < 64)
													e[5] = chooseDirection(i, cell & 32);
												else
													e[5] = findNearestDirection(e[0], e[1], gameVars[16], gameVars[17], e[5], cell);
												break;
										}
								}
							}
						}
						
						
						switch (e[7]) {
						case 1: // alive
							// In multiplayer, the player's own ghost uses the sprite set at 32.
							int color = 0 + ((playerCount == 1 || i != playerIndex) ? (i << 3) : 32);
							e[6] = color + (e[5] << 1);
							break;
						case 2:
							// Bit 512 of the clock flips every 512 ms, so the last 3000 timer
							// units blink.
							if ((e[12] < 3000) && ((int)System.currentTimeMillis() & 512) == 0 && gameVars[1] == 24)
								e[6] = 50;
							else
								e[6] = 48;
							
							if(e[12] == 0){
								e[7] = 1;
								if(e[8] == 3)
									markSlotState(i, false);
							}
							break;
						case 3: // dead
							e[6] = 40 + (e[5] << 1);
							break;
						}
						
						
						// alternate the animation frame
						if ((!d && gameVars[1] == 24) || (gameVars[1] == 23 && gameVars[15] == 14))
							e[6] += gameVars[6] & 1;
						
						if (e[8] != 0 && !d) {
							// update position
							e[0] += ghostTiles[7][e[5]] << cursor;
							e[1] += ghostTiles[8][e[5]] << cursor;
							if (!dead && e[14] == 0) {
								if ((e[5] & 1) == 0) {
									// Snaps the cross axis to the cell centre: y = 21 gives 21 -
									// (5 - 4) = 20, and 20 & 7 == 4. Even directions are
									// horizontal and odd ones vertical.
									e[1] -= (e[1] & 7) - 4;
								} else {
									e[0] -= (e[0] & 7) - 4;
								}
							}
						}
						
						// Rows are mapWidth + 2 cells wide, with one spare column at each side for
						// the tunnel. With mapWidth 28 the wrap span is 240 px.
						if (e[0] - 8 >= mapWidth + 2 << 3)
							e[0] -= mapWidth + 2 << 3;
						if (e[0] - 8 < 0) {
							e[0] += mapWidth + 2 << 3;
						}
						// e[2] is the x used for drawing. Past the right edge it is shifted back
						// by one span, so the ghost shows at the left.
						if (e[0] - 8 > mapWidth << 3)
							e[2] = e[0] - (mapWidth + 2 << 3);
						else
							e[2] = e[0];
						
						if (!dead && (chaseMode == 1 || chaseMode == 2)) {
							
							if (Math.abs(e[0] - counters[1]) < 3 && 
							    Math.abs(e[1] - counters[2]) < 3 && e[7] != 3) {
								chaseMode = 3; // chaser touches ghost -->
								// Catches it
								gameVars[24] = 3000;
								gameVars[88] = 1;
								int slotIndex = findSelectable(i);
								int bits = levelParams[5] * 10;
								bits += readBits(frameQueue[slotIndex], 6, 3);
								writeBits(bits, frameQueue[slotIndex], 6, 3);
								gameVars[0] = 2;
								e[15] = 12000;
								actors.play(1);
							}
						}
					}
				}
			}
		}
	}

	public static int chaseMode; // 0 = inactive, no chase
				      // 1 = initialization
  // 2 = running
  // 3 = caught
	public byte currentBlock= 0;
	public byte[][] subBlockData = {
		{0, 0}, {0, 0}
	};
	public int[][][][] pathWaypoints = new int[4][4][][];
	public int[][][][] altPathWaypoints = new int[4][4][][];

	private void resetLevel() {
		System.gc();

		gameVars[24] = 0;
		gameVars[88] = 0;

		chaseMode = 0;
		counters[1] = 0;
		counters[2] = 0;
		gameVars[33] = 0;
		// The player starts 4 px right of the cell centre, between two cells.
		gameVars[16] = (cellPositions[4][0] << 3) + 4 + 4;
		gameVars[17] = (cellPositions[4][1] << 3) + 4;
		gameVars[22] = gameVars[16];
		gameVars[18] = gameVars[22];
		gameVars[19] = gameVars[17];
		gameVars[20] = 2;
		gameVars[21] = 0;
		gameVars[43] = 0;
		gameVars[29] = 0;
		gameVars[36] = 0;
		gameVars[63] = 0;
		gameVars[30] = 1;
	}
	public int hiScoreMask;

	public String hintLine1;
	public String hintLine2;
	public int[][] entryCounts = new int[4][2];

	// returns true when the ghost cannot move on in its direction
	private boolean isCornered(int i) {
		boolean gh_colided = false;
		int[] e = ghostState[i];
		int cell;
		int dir = desiredDirs[i];
		if (dir >= 0) {
			// The desired direction is adopted only when the next cell is open (low nibble below
			// 3).
			cell = tileAt(e[0], e[1], dir) & 0xf;
			if (cell < 3) {
				e[5] = dir;
			}
			if (dir != e[5]) {
				cell = tileAt(e[0], e[1], e[5]) & 0xf;
			}
			// The ghost is blocked ahead even after the desired direction was tried.
			if (cell >= 3)
				return true;
		} 
		return gh_colided;
	}
	private int findLastRoad() {
		int cell;
		// Scans back from the last cell and returns -1 when no dot or energizer (low nibble 1 or
		// 2) remains.
		int idx = (mapWidth + 2) * mapHeight - 1;
		while (idx >= 0) {
			cell = cellFlags[idx] & 0xf;
			if ((cell == 1) || (cell == 2))
				break;
			idx--;
		}
		return idx;
	}

	private void updateChaser() {
		// The player uses the same 32-unit accumulator. gameVars[33] picks the column and becomes
		// 1 after an energizer.
		gameVars[35] += (int) fontGlyphs[levelParams[6]][gameVars[33]];
		if (gameVars[35] < 32)
			return;
		gameVars[35] -= 32;

		if (gameVars[13] != 0) {
			gameVars[21] = 0;
			return;
		}

		if (gameVars[27] == 2) {

			int dir;
			int maze;
			
			if ((dir = desiredDirs[4]) >= 0) {
				if ((tileAt(gameVars[16], gameVars[17], dir) & 0xf) < 3)
					gameVars[20] = dir;
			}
			
			maze = tileAt(gameVars[16], gameVars[17], gameVars[20]) & 0xf;
			
			if ((gameVars[20] & 1) != 0)
			{
				// The player moves on while the next cell is open or the centre is not yet
				// reached, so it stops at the centre in front of a wall.
				if (maze < 3 || (gameVars[17] & 7) != 4) {
					gameVars[17] += ghostTiles[8][gameVars[20]] << cursor;
				}
			
				// Moving vertically, x is pulled towards the cell centre by hiScoreMask per step.
				if ((gameVars[16] & 7) != 4) {
					if ( (gameVars[16] & 7) < 4) {
				
						gameVars[16] += hiScoreMask;
					}else {
						gameVars[16] -= hiScoreMask;
					}
				}
				
			}else {
				if (maze < 3 || (gameVars[16] & 7) != 4) {
					gameVars[16] += ghostTiles[7][gameVars[20]] << cursor;
				}

				if ((gameVars[17] & 7) != 4) {
					if ((gameVars[17] & 7) < 4) {
						gameVars[17] += hiScoreMask;
					}else {
						gameVars[17] -= hiScoreMask;
					}
				}
			}
			
			if (gameVars[16] - 8 >= mapWidth + 2 << 3)
				gameVars[16] -= mapWidth + 2 << 3;
			if (gameVars[16] - 8 < 0) {
				gameVars[16] += mapWidth + 2 << 3;
			}
			if (gameVars[16] - 8 > mapWidth << 3)
				gameVars[22] = gameVars[16] - (mapWidth + 2 << 3);
			else
				gameVars[22] = gameVars[16];

			int cell;
			int tile;
			cell = (tile = tileAtPixel(gameVars[16], gameVars[17])) & 0xf; //Checks the maze 

			if (cell == 1 || cell == 2)
			{	
				gameVars[4]++;
				if ((playerCount > 1)
			       && (gameVars[4] > boardHeight - 16))
					gameVars[97] = 1800;

				gameVars[5]++;
				gameVars[29] = 0;
				gameVars[52] = 1;
				int col = gameVars[16] >> 3;
				int row = gameVars[17] >> 3;
				if (col >= mapWidth + 2)
					col = 0;
				if (col < 0) {
					col = mapWidth + 1;
				}

				// the cell is eaten: keep only its upper bits
				cellFlags[row * (mapWidth + 2) + col] = tile & 0xf0;
				drawTile(graphics, 0, col * 3, row * 3);
			
				if (cell == 1) {
					gameVars[11]++; //player score
					gameVars[36] = 2; 
				} else if (cell == 2) {
					gameVars[11] += 5;
					gameVars[43] = 0;
					gameVars[30] = 0;
					gameVars[33] = 1;
					gameVars[36] = 7;
					// Only a flag is set here; each ghost turns frightened on its own next step.
					for (int d = 0; d < 4; d++)
						ghostState[d][9] = 1;
				}
			}
			
			int i = currentLevelIndex;
			
			// Each dot-count threshold in cellPositions[3] starts a chase once. gameVars[23] then
			// moves on to the second threshold.
			if (((gameVars[23] == 0) && (cellPositions[3][0] == gameVars[4]))
				|| ((gameVars[23] == 1) && (cellPositions[3][1] == gameVars[4]))) {
				if ((chaseMode == 3) || (chaseMode == 0))
					chaseMode = 1; // own state + initialization
				currentBlock = (cellPositions[3][0] == gameVars[4]) ? ((byte) 0) : ((byte) 1);
			}
			
			
			if (chaseMode != 0) {
				
				if (chaseMode == 1) {
					counters[0] = (Math.abs(random.nextInt()) % 7);
					if (playerCount > 1) {
						counters[4] = subBlockData[currentBlock][0];
					} else
						counters[4] = Math.abs(random.nextInt())
							      % entryCounts[i][0];
					counters[1] = (pathWaypoints[i][counters[4]][0][0] << 3);
					counters[2] = (pathWaypoints[i][counters[4]][0][1] << 3);
					counters[3] = (pathWaypoints[i][counters[4]][0][2]);
					counters[5] = 1;
					counters[6] = 0;
					counters[7] = 0;
					counters[8] = 40;
					counters[9] = 0;
					gameVars[24] = 10000;
					gameVars[88] = 2;
					gameVars[23]++;
					chaseMode += 1;
				} else if (chaseMode == 2) {
					counters[10] = 0;
					counters[9]++;
					// The target moves 2 px for every 8 player steps.
					while (counters[9] >= 8) {
						counters[9] -= 8;
						counters[10] += 1;
						counters[1] += ghostTiles[7][counters[3]] << 1;
						counters[2] += ghostTiles[8][counters[3]] << 1;
						// The wrap span here is fixed at 240 px.
						if (counters[1] - 8 >= 240)
							counters[1] -= 240;
						if (counters[1] - 8 < 0) {
							counters[1] += 240;
						}
						if (counters[10] != 0) {
							if (counters[7] == 0) {
								// Waypoints match within 1 px. A waypoint list ends with an entry
								// whose x is 0.
								if ((Math.abs( counters[1] - (pathWaypoints[i][counters[4]][counters[5]][0] << 3) ) <= 1) && (Math.abs( counters[2] - (pathWaypoints[i][counters[4]][counters[5]][1] << 3) ) <= 1)) {
									counters[3] = pathWaypoints[i][counters[4]][counters[5]][2];
									counters[5] += 1;
									if(pathWaypoints[i][counters[4]][counters[5] + 0][0] == 0)
										counters[7] += 1;
								}			
							} else if (counters[7] == 1) {
								// Phase 1 circles through the corners (72, 88), (144, 88), (144,
								// 136) and (72, 136) for 40 steps, then picks an exit path.
								if(Math.abs(counters[1] - 72) <= 1){
								  if(Math.abs(counters[2] - 88) <= 1){
								    counters[3] = 0;
								  }
								  if(Math.abs(counters[2] - 136) <= 1){
								    counters[3] = 3;
								  	}
								}
								if(Math.abs(counters[1] - 144) <= 1){
								  if(Math.abs(counters[2] - 88) <= 1){
								    counters[3] = 1;
								  }
								  if(Math.abs(counters[2] - 136) <= 1){
								    counters[3] = 2;
								  }
								}
								if (counters[8] != 0) {
									counters[8] -= 1;
									if (counters[8] == 0)
										if (playerCount > 1) {
											counters[4] = subBlockData[currentBlock][1];
										} else
											counters[4] = Math.abs(random.nextInt()) % entryCounts[i][1];
								     
								} else if ((Math.abs(counters[1] - (altPathWaypoints[i][counters[4]][0][0] << 3) ) <= 1) && (Math.abs(counters[2] - (altPathWaypoints[i][counters[4]][0][1] << 3) ) <= 1)) {
									
									counters[3] = altPathWaypoints[i][counters[4]][0][2];
									counters[5] = 1;
									counters[7] += 1;
								}
							} else if ((Math.abs(counters[1] - (altPathWaypoints[i][counters[4]][counters[5]][0] << 3) ) <= 1) && (Math.abs(counters[2] - (altPathWaypoints[i][counters[4]][counters[5]][1] << 3) ) <= 1)) {
								counters[3] = altPathWaypoints[i][counters[4]][counters[5]][2];
								counters[5] += 1;
								// The end of the exit path ends the chase.
								if(altPathWaypoints[i][counters[4]][counters[5]][0] == 0){
									chaseMode = 0;
									gameVars[88] = 0;
								}
							}
						}
						checkCatch(counters[1], counters[2]);
					}
				}
				checkCatch(counters[1], counters[2]);
			}
			gameVars[63] = maze;
		}
	}

	// checks whether the player touches the chase target at (xp, yp)
	private void checkCatch(int xp, int yp) {
		if ((chaseMode != 0) && (chaseMode != 3)) {
			int cx = Math.abs(xp - gameVars[16]);
			int cy = Math.abs(yp - gameVars[17]);
			int state = 0;
			// A hit is within 8 px on both axes, or in the same 16-px block.
			if ((cx >= 0) && (cx < 7 + 2) && (cy >= 0) && (cy < 7 + 2))
				state = 1;
			if ((xp >> 4 == gameVars[16] >> 4) && (yp >> 4 == gameVars[17] >> 4))
				state = 1;
			if (state == 1) {
				chaseMode = 3;
				gameVars[24] = 3000;
				gameVars[88] = 1;
				gameVars[52] = 1;
				gameVars[11] += 10 * levelParams[5];
				actors.play(1);
			} 
		}
	}

	// collisions between the player and the ghosts
	private void updateEnemies() {
		if (gameVars[13] != 0) {
			return;
		}
		int i;
		for (i = 0; i < 4; ++i) {
			int[] e = ghostState[i];
			int dx = Math.abs(e[0] - gameVars[16]);
			int dy = Math.abs(e[1] - gameVars[17]);
			int state = 0;
			// A hit is within 8 px on both axes, or in the same 8-px cell. Ghosts in the house
			// (e[14] == 1) are ignored.
			if (dx >= 0 && dx < 7 + 2 && dy >= 0 && dy <  7 + 2 )
				state = 1;
			if (e[0] >> 3 == gameVars[16] >> 3 && e[1] >> 3 == gameVars[17] >> 3) {
				state = 1;
			}
			if (state == 1 && e[14] == 0) {
				if (e[7] == 2 || (e[7] == 1 && (e[9] == 1 || paused == true))) {
					// the ghost is eaten
					gameVars[85] = 1000;
					// Freezes every ghost that is not returning until gameVars[13] clears.
					gameVars[13] = 1;
					// The chain counter wraps from above 7 back to 1. The score is 20 << (chain -
					// 1): 20, 40, 80 and so on.
					if (gameVars[30] > 7)
						gameVars[30] = 1;
					else
						gameVars[30] += 1;
					
					// A non-disabled ghost advances the chain one extra time.
					if (!disabledItems[i]) gameVars[30]++;
					
					gameVars[11] += (20 << (gameVars[30] - 1));
					gameVars[52] = 1;
					e[8] = 11;
					e[12] = 0;
					e[7] = 0;
					actors.play(2);
				} else if (e[7] == 1 && gameVars[43] == 0) {
					gameVars[43] = 1;
					focusIndex = findSelectable(i);
					if (focusIndex != -1) {
						// Half the remaining count: 100 left gives 50.
						int bonus = (GameCanvas.boardHeight - gameVars[4]) * 5 / 10;
						bonus += 10 * levelParams[5];
						int playerLives = readBits(frameQueue[focusIndex], 6, 3);
						playerLives += bonus;
						writeBits(playerLives, frameQueue[focusIndex], 6, 3); 
						hintLine1 = Localizer.strings[39];
						hintLine2 = new StringBuffer()
						            .append(Integer.toString(bonus))
							    .append("0!").toString();
						gameVars[0] = 2;
					} else {
						hintLine1 = Localizer.strings[65];
						hintLine2 = Localizer.strings[18];
					}
					focusIndex = i;
				}
				
			}
			// At most one ghost is eaten per call.
			if (gameVars[13] != 0)
				break;
		}
		// The flag is set to 1 in the loop above, so it reaches 2 in the same call and the branch
		// below runs at once.
		if (gameVars[43] > 0)
			gameVars[43]++;
		if (gameVars[43] > 1) {
			if (gameVars[1] == 24) {
				gameVars[1] = 13;
			
				gameVars[27] = 3;
			
				ghostState[0][8] = 0;
			        ghostState[1][8] = 0;
			        ghostState[2][8] = 0;
			        ghostState[3][8] = 0;
			        
			}  
		}

	}
	private int tileAt(int px, int py, int dir) {
		int x = (px >> 3) + dirX[dir];
		if (x >= mapWidth + 2)
			x = 0;
		if (x < 0) {
			x = mapWidth + 1;
		}
		// Only the column wraps, so the row must already lie within the map.
		return cellFlags[((py >> 3) + dirY[dir]) * (mapWidth + 2) + x];
	}

	private int tileAtPixel(int px, int py) {
		int x = px >> 3;
		if (x >= mapWidth + 2)
			x = 0;
		if (x < 0) {
			x = mapWidth + 1;
		}
		return cellFlags[((py >> 3)) * (mapWidth + 2) + x];
	}
	// first free direction from the desired one on, never reversing
	private int chooseDirection(int i, int seen) {
		int dir = desiredDirs[i];
		int[] e = ghostState[i];
		int currentDir = e[5];
		int px = e[0];
		int py = e[1];
		// A low nibble of 3 or more is a wall. At least one open, non-reversing direction must
		// exist, or this loop does not end.
		while (dir == (currentDir ^ 2) || (tileAt(px, py, dir) & 0xf) >= 3 || (seen != 0 && dir == 3))
			dir = dir + 1 & 3;
		return dir;
	}

}
