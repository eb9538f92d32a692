import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends Canvas implements Runnable, CommandListener{

	public static final int[] sizeTable = { 24,96,80,11};
	public static boolean loaded;
	private static final byte[] MOVE_STEPS={7,10,110,120,2,8,5,11,6,12};
	public static int selectedIndex = -1;
	
	private static long startTime;
	private static final int[] defaultSlots = { 31, 1, 0 };
	public static byte[] byteBuffer;
	
	
	public static byte[] hazardTiles;
	public static int cameraX2;
	public static byte[] mapData;
	public static int nextState;
	public static int comboCount2;
	
	private static boolean flagE;
	
	public static final int[] animFrameDelays;
	public static int animTick;
	public static int ammo2;	
	public static int difficulty;
	public static int levelCount;
	public static int lastSlot ;
	private static int playerIndex;
	private static int entityIndexA;
	private static int ballCarrierIndex;
	
	private static int lastEntityIndex;
	private static int mapWidth;
	private static byte[] tileMap;
	private static byte[] tileAttributes;
	private static byte[] entityRanges;
	
	private static int fadeLevel;
	private static int fadeStep;
	private static int fadeTarget;
	
	private static int dirtyFlags;
	private static int animPhase;
	private static int animHalf;
	private static int entityCount;
	private static short[] xPositions;
	private static short[] yPositions;
	private static short[] enemyType;
	private static byte[] entityTypes;
	private static byte[] entityStates;
	private static byte[] entityGroups;
	private static byte[] entityHits;
	private static byte[] entityTimers; 
	private static byte[] entityVelocities;
	private static byte[] entityLinks;
	private static boolean[] facingLeft;
	private static short[] healthValues;
	private static short[] damageValues;
	private static short[] iconFrame;
	private static byte[] entityDelays; 
	
	private static byte[] entityAccels;
	
	private static byte[] activeBytes;
	
	private static int bossPhase;
	private static int bossTimer;
	
	
	public static boolean bounced;
	public static boolean boostActive;
	public static boolean flagB;
	public static boolean aboutShown;
	public static boolean enemyTouched;
	public static int menuIndex;
	public static int menuCount;
	public static int cursorCol;
	public static int counterY;
	public static int movingBlockIndex;
	public static int cameraX;
	public static int blockStartX;
	public static int blockStartY;
	public static int altSpawnX;
	
	
	public static int altSpawnY;
	public static int cameraFlag;
	public static int gameMode;
	public static boolean debugFlag;
	private static boolean flagC;
	private static boolean flagD;
	private static int flashStart;
	public static int cameraPixelX;
	public static int cameraPixelY;
	public static int lastTileType;
	public static int ballDx;
	public static int airTime;
	public static boolean bounceFlag;
	public static int currentRow;
	public static int ballOwner;
	public static int closestIndex;
	public static int bossStart;
	public static int entityLimit;
	public static int eventIndex;
	public static int eventTimer;
	public static boolean aiActive;

	

	private static void updateEntities() {
		enemyTouched = false;
		aboutShown = false;
		// Entries from eventIndex through eventTimer, both inclusive, are stepped once per frame;
		// any exception thrown while handling one entry is swallowed so the rest still run.
		for (int i = eventIndex; i <= eventTimer; i++) {
			byte type = entityTypes[i];
			try {
				switch (type) {
				case 2:
				case 4:
					// Types 2 and 4 count their timer down and, on reaching zero, turn into types
					// 1 and 3 by decrementing the type code.
					if (--entityTimers[i] == 0) {
						entityTypes[i]--;
					}
					break;
				case 5:
				case 6:
				case 7:
					// The timer must be above zero before the decrement, so an entry parked at
					// zero or below never fires again; it fires when the timer drops to 1, not to
					// 0.
					if (entityTimers[i] > 0 && --entityTimers[i] == 1) {
						entityTypes[i] = 0;
						if (counterY <= 0) {
							restartLevel();
						}
					}
					animateEntity(i);
					break;
				case 9: 
					// The timer doubles as an entity index here, and negative means no link; the
					// linked entry is only followed while its type is still 89.
					if (entityTimers[i] >= 0 && entityTypes[entityTimers[i]] == 89) {
						updateTargetPosition(entityTimers[i]);
					}
					break;
				case 10:
					if (entityTimers[i] >= 0 && entityTypes[entityTimers[i]] == 88) {
						// Copies this entry's velocity onto the linked type-88 entry and moves
						// that entry vertically by the copied amount, so the two move together.
						entityVelocities[entityTimers[i]] = entityVelocities[i];
						yPositions[entityTimers[i]] += entityVelocities[entityTimers[i]];
					}
					break;
				case 11:
				case 12:
				case 13:
				case 36:
				case 40:
				case 79:
					animateEntity(i);
					break;
				case 14:
					if (entityVelocities[i] >= 0) {
						if (lastTileType >= 2 && lastTileType <= 5
								&& entityStates[ballCarrierIndex] != 2
								&& Math.abs(xPositions[i]
										- xPositions[ballCarrierIndex]) < 160) {
							applyDamage(ballCarrierIndex, 4);
						}
						// The timer advances every frame but the beam grows one tile only on even
						// frames; timer/2 is the number of tiles added so far, so 16*(timer/2)
						// rewinds it exactly to where it started.
						entityTimers[i]++;
						if (entityTimers[i] % 2 == 0) {
							xPositions[i] += 16;
							int k = (yPositions[i] >> 4) * mapWidth
									+ (xPositions[i] >> 4);
							int l = 0xff & tileMap[k];
							l = tileAttributes[l];
							// Only tile attributes 2 through 5 let it keep extending; any other
							// tile resets it to length zero.
							if (l < 2 || l > 5) {
								xPositions[i] -= 16 * (entityTimers[i] / 2);
								entityTimers[i] = 0;
							}
							else{
								yPositions[i] = (short) ((k / mapWidth) * 16 + getPasValue(l, 0));
							}
						}
					}
					break;
				case 41:
					// A positive timer counts up to 30; setting it to -1 afterwards stops both the
					// countdown and the proximity check below.
					if (entityTimers[i] > 0 && ++entityTimers[i] >= 30) {
						bounceFlag = false;
						entityTimers[i] = -1;
						if (--counterY <= 0) {
							restartLevel();
							return;
						}
					}
					if (entityTimers[i] < 0)
						break;
					// falls through to the proximity check
				case 15:
				case 16:
				case 34:
				case 35:
					if (playerIndex == entityIndexA)
						checkNearbyTarget(i, type < 34 ? 10 : 0, 7);
					break;
				case 25:
					for (int k = 0; k <= lastEntityIndex; k++) {
						int l = xPositions[k] - xPositions[i];
						if (l < 16 && -l < 16
								&& yPositions[k] >= yPositions[i] +6
								&& yPositions[k] <= yPositions[i] +16) {
							applyDamage(k, 4);
						}
					}
					break;
				case 29:
				case 30:
					if (entityVelocities[i] >= 0) {
						for (int j = 0; j <= lastEntityIndex; j++) {
							int dx = xPositions[j] - xPositions[i];
							int height = j == ballCarrierIndex ? 16 : 32;
							int dir = type == 29 ? -1 : 1;
							// (dx > 0) == (dir > 0) limits the push to one side: type 29 acts on
							// entities to its left and type 30 on those to its right, within 84
							// pixels.
							if (dx < 85 && -dx < 85 && (dx > 0) == (dir > 0)
									&& yPositions[j] - height < yPositions[i]
									&& yPositions[j] > yPositions[i] - 38) {
								if (j == ballCarrierIndex) {
									aboutShown = true;
									// Both counters are clamped, menuCount to -4..4 and menuIndex
									// to -2..2; they drift back toward zero after the loop on
									// frames without contact.
									if (menuCount < 4 && -menuCount < 4) {
										menuCount += dir;
									}
								} else {
									enemyTouched = true;
									if (menuIndex < 2 && -menuIndex < 2) {
										menuIndex += dir;
									}
								}
							}
						}
					}
					break;
				case 31: {
					entityVelocities[i] = 0;
					int j = 0;
					while (j <= entityLimit) {
						// Scans 0..lastEntityIndex, then jumps to bossStart and goes on to
						// entityLimit, skipping the range in between; later entries use a wider
						// 12-pixel horizontal reach.
						if (j == lastEntityIndex + 1) {
							j = bossStart;
						}
						int range = j > lastEntityIndex ? 12 : 8;
						int dx = xPositions[j] - xPositions[i];
						int dy = yPositions[j] - yPositions[i];
						if (entityStates[j] == 2 || dx >= range || -dx >= range || dy >= 16 || -dy >= 16) {
							j++;
							continue;
						}
						entityVelocities[i] = 1;
						// The linked entry is switched on only when it is idle or moving back, and
						// a value of -2 is left as it is.
						if (entityVelocities[entityTimers[i]] <= 0 && entityVelocities[entityTimers[i]] != -2) {
							entityVelocities[entityTimers[i]] = 1;
						}
						break;
					}
					// Once nothing is standing on it, a non-negative linked entry is set to -1.
					if (entityVelocities[i] == 0 && entityVelocities[entityTimers[i]] >= 0) {
						entityVelocities[entityTimers[i]] = -1;
					}
					break;
				}
				case 33:
					if (entityVelocities[i] > 0) {
						// Rises 2 pixels per frame until the timer reaches 50, which is 25 frames
						// and 50 pixels, then lowers back by the same steps until the timer
						// returns to 0.
						if (entityTimers[i] < 50) {
							yPositions[i] -= 2;
							entityTimers[i] += 2;
						} else {
							entityVelocities[i] = 0;
							// counterY equal to -i singles out this entry as the one that ends the
							// level on arriving.
							if (counterY == -i) {
								counterY = -2;
								restartLevel();
								return;
							}
						}
					} else if (entityVelocities[i] < 0) {
						if (entityTimers[i] > 0) {
							yPositions[i] += 2;
							entityTimers[i] -= 2;
						} else {
							entityVelocities[i] = 0;
						}
					}
					// falls through to the crush check
				case 59:
					// Type 33 crushes while it moves down (negative velocity); type 59 crushes
					// while its velocity is positive.
					if ((type == 33 && entityVelocities[i] < 0)
							|| entityVelocities[i] > 0) {
						for (int j = 0; j <= lastEntityIndex; j++) {
							int k = (j == entityIndexA ? 32 : 16);
							int l = xPositions[j] - xPositions[i];
							if (entityHits[j] == 0
									&& l < 17
									&& -l < 17
									&& yPositions[j] - k <= yPositions[i]
									&& yPositions[j] > yPositions[i]) {
								facingLeft[j] = l > 0;
								applyDamage(j, 1);
							}
						}
					}
					break;
				case 47:
					switch (entityTimers[i]) {
					case 1: {
						if (entityVelocities[i] < 13) {
							entityVelocities[i]++;
						}
						yPositions[i] += entityVelocities[i];
						int k = (yPositions[i] >> 4) * mapWidth + (xPositions[i] >> 4);
						if (tileAttributes[0xff & tileMap[k]] == 1) {
							// Snaps onto the top edge of the solid 16-pixel tile it fell into,
							// then moves to the sliding state.
							yPositions[i] = (short) (yPositions[i] & ~0xf);
							entityVelocities[i] = 0;
							entityTimers[i] = 2;
						}
						break;
					}
					case 2: {
						int row = (yPositions[i] >> 4) * mapWidth;
						int ahead = entityVelocities[i] > 0 ? 24 : -24;
						if (tileAttributes[0xff & tileMap[row + (xPositions[i] + ahead >> 4)]] >= 37) {
							// A wall 24 pixels ahead reverses it at half speed; for example a
							// velocity of 20 becomes -10.
							entityVelocities[i] = (byte) (-entityVelocities[i] >> 1);
						}
						xPositions[i] += entityVelocities[i] / 8;
						if (entityLinks[ballCarrierIndex] == i) {
							xPositions[ballCarrierIndex] += entityVelocities[i] / 8;
						}
						if (entityVelocities[i] > 0) {
							entityVelocities[i]--;
						}
						if (entityVelocities[i] < 0) {
							entityVelocities[i]++;
						}
						int dx;
						if ((dx = xPositions[entityIndexA] - xPositions[i]) <= 24 && -dx <= 24
								&& yPositions[i] <= yPositions[entityIndexA]
								&& yPositions[i] > yPositions[entityIndexA] - 16) {
							// The entityIndexA entity standing within 24 pixels kicks it away at
							// speed 28, which is 3 pixels per frame after the /8 scaling.
							entityVelocities[i] = (byte) (dx > 0 ? -28 : 28);
						}
						break;
					}
					default:
						break;
					}
					break;
				case 78:
					if (playerIndex == ballCarrierIndex) {
						checkNearbyTarget(i, 0, 0);
					}
					break;
				case 52:
					if (entityVelocities[i] > 0) {
						for (int j=0; j <= lastEntityIndex; j++) {
							int k = xPositions[j]- (xPositions[i] +9 + 4);
							if (entityHits[j] == 0
								&& k < 8
									&& -k < 8
									&& yPositions[j] >= yPositions[i]
									&& yPositions[j] <= yPositions[entityTimers[i]]) {
								applyDamage(j, 4);
							}
						}
						int j = (yPositions[entityTimers[i]] - yPositions[i])
								/ 16;
						if (entityVelocities[i] < j) {
							entityVelocities[i]++;
						} else if (entityVelocities[i] > j) {
							entityVelocities[i]--;
						}
						if (j == entityVelocities[i] ) {
						}
					}
					break;
				case 53:
					if (entityVelocities[i] > 0) {
						// The target speed is one step per 16 pixels still left to fadeTarget,
						// plus one, so it slows down as it gets close.
						int j = (fadeTarget - yPositions[i]) / 16 + 1;
						if (entityVelocities[i] < j) {
							entityVelocities[i]++;
						} else if (entityVelocities[i] > j) {
							entityVelocities[i]--;
						}
						if (j == entityVelocities[i]) {
							if (yPositions[entityRanges[66 + 3]] >= yPositions[entityTimers[i]]) {
								fadeTarget--;
								// When the platform has caught up, fadeTarget moves up one pixel
								// and both entity ranges are placed 16 pixels above it; then both
								// playable entities are checked for landing.
								for (int k = entityRanges[66 + 3]; k < entityRanges[66 + 6]; k++) {
									yPositions[k] = (short) (fadeTarget - 16);
								}
								for (int k = entityRanges[29 - 3]; k < entityRanges[29]; k++) {
									yPositions[k] = (short) (fadeTarget - 16);
								}
								landEntity(entityIndexA);
								landEntity(ballCarrierIndex);
							} else {
								entityVelocities[i] = -2;
							}
						}
					}
					break;
				case 58:
					int oldY = yPositions[i];
					int old = entityTimers[i];
					// The ball carrier falling (positive velocity) onto the top of an idle
					// platform within 4 pixels horizontally gets attached to it 8 pixels above its
					// y.
					if (entityVelocities[ballCarrierIndex] > 0&&entityVelocities[i] <= 0
							&& xPositions[ballCarrierIndex]-xPositions[i] < 4
							&& xPositions[i]-xPositions[ballCarrierIndex] < 4
							&& yPositions[i] > yPositions[ballCarrierIndex] +entityVelocities[ballCarrierIndex]
							&& yPositions[i] - 16 < yPositions[ballCarrierIndex]+entityVelocities[ballCarrierIndex]) {
						dirtyFlags |= 16;
						setEntityState(ballCarrierIndex, 0);
	
						xPositions[ballCarrierIndex] = (short) (xPositions[i]);
						yPositions[ballCarrierIndex] = (short) (yPositions[i] - 8);
						entityLinks[ballCarrierIndex] = (byte) i;
						entityVelocities[i] = 1;
						// The timer holds the index of the paired platform; 'old' is that index,
						// so this clears any carrier link on the entry it points at.
						if ( ( entityTimers[old])>= 0) {
							entityLinks[ entityTimers[old]] = -1;
							entityTimers[old] = -1;
						}
					}
					// Paired platforms move in opposite directions like a pulley; a collision on
					// one side stops the rise and moves the other side back by the same amount.
					if (entityVelocities[i] < 0) {
						entityVelocities[old] = 2;
						int oldy2 = yPositions[old];
						yPositions[old] += entityVelocities[old];
						int pos;
						if ((pos = scanCollision(old, xPositions[old],
								oldy2, yPositions[old])) < 0) {
							yPositions[i] -= 2;
						} else {
							yPositions[old] = (short) pos;
							yPositions[i] -= pos - oldy2;
							entityVelocities[i] = 0;
	
						}
					} else if (entityVelocities[i] > 0) {
						entityVelocities[old] = -2;
						if (entityLinks[ballCarrierIndex] == i) {
							yPositions[i] += 2;
							int pos;
							if ((pos = scanCollision(i, xPositions[i], oldY,
									yPositions[i])) < 0) {
								yPositions[old] -= 2;
							} else {
								yPositions[i] = (short) pos;
								yPositions[old] -= pos - oldY;
	
							}
						} else {
							entityVelocities[i] = -1;
						}
					} else {
						entityVelocities[old] = 0;
	
					}
					// The attached carrier is re-anchored after the move so it stays 8 pixels
					// above the platform.
					if (entityLinks[ballCarrierIndex] == i) {
	
						xPositions[ballCarrierIndex] = xPositions[i];
						yPositions[ballCarrierIndex] = (short) (yPositions[i] - 8);
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				
			}
		}
		if (!aboutShown) {
			if (menuCount < 0) {
				menuCount++;
			} else if (menuCount > 0) {
				menuCount--;
			}
		}
		// The early return happens only in the menuIndex < 0 branch, where nothing else is left to
		// do.
		if (!enemyTouched) {
			if (menuIndex < 0) {
				menuIndex++;
				return;
			}
			if (menuIndex > 0) {
				menuIndex--;
			}
		}
	}
 
	private static final void landEntity(int entity) {
		int i = (yPositions[entity] >> 4) * mapWidth + (xPositions[entity] >> 4);
		// The entity is hurt when its tile has attribute 1, or when it lies inside the
		// fadeLevel..fadeStep span at or below fadeTarget+8; type 81 lands instead and gets
		// airTime set to four times its velocity.
		if (tileAttributes[tileMap[i] & 0xff] == 1
				|| xPositions[entity] >= fadeLevel
				&& xPositions[entity] <= fadeStep
				&& yPositions[entity] >= fadeTarget + 8) {
			if (entityTypes[entity] == 81) {
				setEntityState(entity, 8);
				airTime = entityVelocities[entity] * 4;
				return;
			}
			applyDamage(entity, 4);
		}
	}

	private static void updateParticles() {
		// Particle slots 0..19 share the per-entity arrays; active code 2 falls with gravity
		// capped at 13.
		for (int i = 0; i < 20; i++) {
			if (activeBytes[i] == 0) {
				continue;
			}
			if (activeBytes[i] == 2) {
				if (entityAccels[i] < 13) {
					entityAccels[i]++;
				}
			}
			healthValues[i] += entityDelays[i];
			damageValues[i] += entityAccels[i] ;
			// Only entities 0 and 1 are tested against particles.
			for (int j = 0; j < 2; j++) {
				int k = xPositions[j] - healthValues[i];
				int l = (i == 15 + 66 ? 32 : 16);
				if (entityHits[j] != 0) {
					continue;
				}
				if (k <= 10 && -k <= 10
						&& damageValues[i] - 10 <= yPositions[j]
						&& damageValues[i] + 10 >= yPositions[j] - l) {
					applyDamage(j, 1);
				}
			}
			// animFrameDelays, indexed by the active code, gives each particle's lifetime in
			// frames.
			if (++iconFrame[i]  >= animFrameDelays[activeBytes[i]] ) {
				activeBytes[i] = 0;
			}
		}
	}

	private static void updateFrame() {
        if (animTick == 1) {
            loaded = true;
			comboCount2 = 0;
            ballDx=0;
		}

		flagB = false;
		animTick++;

		waitMillis(60);
		System.currentTimeMillis();
		Math.max(0, Math.min(cameraPixelX >> 7, bossPhase));
		Math.max(0, Math.min(cameraPixelY >> 7, bossTimer));
		if (flagD&&animTick - flashStart == 8) {
			// Eight frames after the flash starts, control moves to the other of the two playable
			// entities.
			playerIndex =  ++playerIndex%2;
			bounced = false;
			drawHud( );
		}
		
		updateEntities();

		cameraX = xPositions[playerIndex];

		for (int i = 0; i < entityCount; i++) {
			if (entityTypes[i] - 80 >= 0) {
				if (i <= 1) {
					updateSprite(i);
				} else {
					updateUnit(i);
				}
				// flagB is set when a life is lost during the update; the rest of the frame is
				// abandoned so that reset state is not touched again.
				if (flagB) {
					return;
				}
			}
		}
		gameMode = 0;
		updateParticles();
		// animPhase is a triangle wave over a 20-frame cycle, 0 up to 10 and back; for example
		// tick 27 gives 7 and tick 33 gives 7.
		animPhase = animTick%20;
		if (animPhase > 10) {
			animPhase = 20-animPhase;
		}
		animHalf = animPhase >> 1;
		aiActive = false;
	}
	
	private static void saveState(){
		try {
			ByteArrayOutputStream l = new ByteArrayOutputStream();
			DataOutputStream p = new DataOutputStream(l);
			// The field order here is the save format; a loader has to read the fields back in
			// this same sequence with the same widths. writeByte keeps only the low 8 bits.
			p.writeByte(levelCount);
			p.writeByte(lastSlot);
			
			p.writeInt(animTick);
			p.writeInt(cameraPixelX);
			p.writeInt(cameraPixelY);
			p.writeInt(cameraX);
			p.writeInt(dirtyFlags);
			p.writeByte(ballOwner);
			p.writeByte(closestIndex);
			p.writeInt(movingBlockIndex);
			p.writeByte(currentRow);
			p.writeByte(airTime);
			p.writeByte(ballDx);
			p.writeInt(blockStartX);
			p.writeInt(blockStartY);
			p.writeInt(altSpawnX);
			p.writeInt(altSpawnY);
			p.writeInt(ammo2);
			p.writeInt(fadeTarget);
			p.writeByte(playerIndex);
			p.writeByte(counterY);
			p.writeBoolean(flagC);
			p.writeBoolean(boostActive);
			p.writeBoolean(debugFlag);
			p.writeByte(cursorCol);
			// The arrays are written at their full length, so any change to an array size changes
			// the record layout.
			p.write(entityTypes);
			writeShortArray(p, xPositions);
			writeShortArray(p, yPositions);
			p.write(entityTimers);
			p.write(entityVelocities);
			p.write(entityStates);
			p.write(entityGroups);
			p.write(entityHits);

			writeBooleanArray(p, facingLeft);
			writeShortArray(p, enemyType);
			p.write(entityLinks);
			p.write(activeBytes);
			writeShortArray(p, healthValues);
			writeShortArray(p, damageValues);
			writeShortArray(p, iconFrame);
			p.write(entityDelays);
			p.write(entityAccels);
			

			p.flush();
			saveRecord("ss_save", l);
		} catch (Exception e) {
			
		}
	}

	private static void loseLife() {
		ballDx = 0;
		ammo2 = 0;
		flagB = true;
	
		// When cursorCol reaches zero the game goes to state 123 without resetting the level.
		if(--cursorCol==0){
			nextState=123;
			return;
		}
		enemyType[ballCarrierIndex] = enemyType[entityIndexA] = 4;
		resetLevel();
		drawHud();
		gameMode = 0;
		cameraFlag = 0;
		comboCount2 = 0;		
		System.gc();
	}
}
