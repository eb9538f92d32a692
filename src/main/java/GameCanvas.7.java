import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static final int[] sizeTable = { 24, 96, 80, 11 };
    public static int selectedIndex = -1;
    private static long startTime;
    private static final int[] defaultSlots = { 31, 1, 0 };

    private static final void updateSprite(final int entityIndex, final int tileCollisionFlags) {

        // While counter is at most 5, mode 1 is replaced by 10 or 120 depending on the facing
        // direction.
        if (gameMode == 1 && counter <= 5)
            gameMode = facingLeft[playerIndex] == true ? 10 : 120;
        // mode is 1 only when bulletX is 81. That value selects updateSpriteByType instead of
        // applyTileCollision below.
        int mode = bulletX[entityIndex] - 80;
        if (bulletY[entityIndex] == 4) {

            if (entityIndex == playerIndex && aiActive == false && bulletY[ballOwner] != 2
                    && (yPositions[entityIndex] - yPositions[ballOwner] <= 4
                    || yPositions[ballOwner] - yPositions[entityIndex] <= 4) && ((playerIndex == ballCarrierIndex)
                    ? menuCount == 0 : menuIndex == 0)) {
                if ((comboCount2 & 0x24) != 0 && (entityLinks[ballOwner] < 0 || bulletX[entityLinks[ballOwner]] != 59)) {

                    dirtyFlags |= 2;
                    // Type 86 uses a radius of 15 and all others use 12. The overlap test below
                    // uses the sum of both radii minus 2.
                    final int opponentRadius = (bulletX[ballOwner] == 86) ? 15 : 12;
                    if (entityIndex == entityIndexA || (bulletX[ballOwner] != 86 && entityLinks[entityIndexA] != ballOwner)) {

                        velocityX[entityIndex] = velocityX[ballOwner] = (byte) (((comboCount2 & 0x4) != 0) ? -2 : 2);
                        int playerProxy = xPositions[ballOwner] + velocityX[ballOwner];
                        // stop pushing when the pushed object would run into another one
                        for (int i = bossStart; i <= entityLimit; i++) {

                            if (i != ballOwner && yPositions[ballOwner] - yPositions[i] < 20
                                    && yPositions[i] - yPositions[ballOwner] < 20) {

                                final int bossRadius = (bulletX[i] == 86) ? 15 : 12;
                                if (playerProxy - xPositions[i] <= (bossRadius - 2 + opponentRadius)
                                        && xPositions[i] - playerProxy <= (bossRadius - 2 + opponentRadius)) {

                                    // Motion is stopped only when the pushed object is moving
                                    // toward the other one. Moving away is still allowed.
                                    if (((velocityX[ballOwner] > 0) ? 1 : 0) == ((xPositions[ballOwner] < xPositions[i])
                                            ? 1 : 0))
                                        velocityX[ballOwner] = (velocityX[entityIndex] = (byte) 0);
                                }
                            }
                        }
                    }
                    // bulletType acts as a frame countdown. Dropping below zero restarts the state
                    // through setEntityState.
                    if (--bulletType[entityIndex] < 0)
                        setEntityState(entityIndex, 4);
                    if (entityIndex == entityIndexA && bulletY[ballCarrierIndex] == 0
                            && entityLinks[ballCarrierIndex] >= 0 && entityLinks[ballCarrierIndex] == ballOwner) {
                        // A carrier linked to the pushed object is moved by the same x velocity so
                        // it stays with it.
                        xPositions[ballCarrierIndex] += velocityX[entityLinks[ballCarrierIndex]];
                        return;
                    }
                } else
                    velocityX[ballOwner] = (velocityX[entityIndex] = (byte) 0);
                return;
            }
            setEntityState(entityIndex, 0);
            aiActive = false;
        }
        if (active && entityIndex == playerIndex) {

            // Once within 2 pixels of the queued position, the player is snapped exactly onto it.
            // The action then depends on the target's bulletX.
            if (closestPos - xPositions[entityIndex] < 3 && xPositions[entityIndex] - closestPos < 3) {
                active = false;
                xPositions[entityIndex] = (short) closestPos;
                velocityX[entityIndex] = (byte) 0;
                currentRow = bulletX[ballOwner];
                switch (currentRow) {
                    case 15:
                    case 34:
                        dirtyFlags |= 0x4;
                        setEntityState(entityIndex, 10);
                        // For types below 34 the target's reference point is 10 pixels to the
                        // right of its x.
                        facingLeft[entityIndex] = (xPositions[ballOwner]
                                + ((currentRow < 34) ? 10 : 0) < xPositions[entityIndex]);
                        break;
                    case 78:
                        xPositions[entityIndex] = xPositions[(int) velocityX[ballOwner]];
                        yPositions[entityIndex] = (short) (yPositions[(int) velocityX[ballOwner]] + 8);
                        setEntityState(entityIndex, 2);
                        break;
                    case 83:
                        setEntityState(ballOwner, 3);
                        dirtyFlags |= 0x8;
                        int temp1 = yPositions[(int) entityLinks[ballOwner]];
                        int temp2 = yPositions[(int) bulletLife[ballOwner]];
                        // The rising target is 34 pixels above the higher of the two linked
                        // positions, since smaller y is higher.
                        enemyType[ballOwner] = (short) (-34 + ((temp1 < temp2) ? temp1 : temp2));
                        velocityY[(int) ballOwner] = (byte) -3;
                        entityLinks[entityIndex] = (byte) ballOwner;
                        chaseActive = true;
                        break;
                    case 16:
                    case 35:
                        dirtyFlags |= 0x4;
                        setEntityState(entityIndex, 11);
                        facingLeft[entityIndex] = (xPositions[ballOwner]
                                + ((currentRow < 34) ? 10 : 0) < xPositions[entityIndex]);
                        break;
                    case 86:
                    case 87:
                        setEntityState(entityIndex, 4);
                        facingLeft[entityIndex] = (xPositions[ballOwner] < xPositions[entityIndex]);
                        break;
                    case 94:
                        setEntityState(entityIndex, 12);
                        facingLeft[entityIndex] = (xPositions[ballOwner] < xPositions[entityIndex]);
                        break;
                    case 41:
                        if (velocityX[ballOwner] == 0 && bulletY[entityIndex] != 13) {
                            setEntityState(entityIndex, 13);
                            facingLeft[entityIndex] = (xPositions[ballOwner] < xPositions[entityIndex]);
                            bounceFlag = true;
                        }
                        break;
                }
                aiActive = false;
                if (mode == 1)
                    ballDx = 0;
                return;
            }
        }

        if (mode == 1)
            updateSpriteByType(entityIndex, tileCollisionFlags);
        else
            applyTileCollision(entityIndex, tileCollisionFlags);
        // cameraFlag counts consecutive frames with a 0x24 flag and counter counts frames without
        // one. Each resets the other.
        if ((tileCollisionFlags & 0x24) != 0) {
            cameraFlag++;
            counter = 0;
        } else {
            cameraFlag = 0;
            counter++;
        }
        if (bulletY[entityIndex] == 1 && (tileCollisionFlags & 0x24) == 0)
            setEntityState(entityIndex, 0);
    }

    private static final void applyTileCollision(final int entityIndex, final int tileCollisionFlags) {

        // The 0xc04 flags take precedence over 0x1001020 when both are set.
        if ((tileCollisionFlags & 0xc04) != 0)
            facingLeft[entityIndex] = true;
        else if ((tileCollisionFlags & 0x1001020) != 0)
            facingLeft[entityIndex] = false;
        if (bulletY[entityIndex] != 9 && bulletY[entityIndex] != 5) {

            if ((tileCollisionFlags & 0x100) != 0 && bulletY[entityIndex] == 0) {

                // Positions are in pixels and tiles are 16 pixels square, so shifting by 4 gives
                // the tile column and row. For example, x = 70 and y = 40 give column 4 and row 2,
                // which is offset 2 * mapWidth + 4 in the row-major tileMap.
                int tileoffset = (yPositions[entityIndex] >> 4) * mapWidth + (xPositions[entityIndex] >> 4);
                if ((0xff & tileMap[tileoffset]) == 88 || (0xff & tileMap[tileoffset]) == 86) {
                    dirtyFlags |= 0x1;
                    setEntityState(entityIndex, 9);
                    velocityY[entityIndex] = 4;
                    return;
                }
                // Subtracting one map width moves to the tile directly above, so a climb can also
                // start from the tile over the entity's feet.
                tileoffset -= mapWidth;
                if ((0xff & tileMap[tileoffset]) == 97 || (0xff & tileMap[tileoffset]) == 98) {
                    dirtyFlags |= 0x1;
                    setEntityState(entityIndex, 9);
                    velocityY[entityIndex] = -4;
                    return;
                }
            }
            if ((tileCollisionFlags & 0x1004402) != 0 && bulletY[entityIndex] != 2 && gameMode != 0) {
                bounced = true;
                int tileoffset = (yPositions[entityIndex] >> 4) * mapWidth + (xPositions[entityIndex] >> 4);
                if (tileAttributes[0xff & tileMap[tileoffset]] == 16)
                    animPhase2 = 4;
                velocityY[entityIndex] = (byte) -10;
                yPositions[entityIndex] += dropBoost;
                setEntityState(entityIndex, 2);
                entityLinks[entityIndex] = -1;
            }
            // Horizontal velocity is cleared each frame unless bulletLife or boostActive keeps it,
            // so movement has to be reapplied per frame.
            if (bulletLife[entityIndex] == 0 && !boostActive)
                velocityX[entityIndex] = (byte) 0;
            if ((entityLinks[entityIndex] >= 0 || entityLinks[entityIndex] != 58)
                    && (bulletY[entityIndex] == 2 || (tileCollisionFlags & 0x24) != 0)) {
                if (bulletY[entityIndex] == 0 && (tileCollisionFlags & 0x24) != 0)
                    setEntityState(entityIndex, 1);
                if (!boostActive) {
                    if ((tileCollisionFlags & 0xc04) != 0)
                        velocityX[entityIndex] = (byte) -3;
                    else if ((tileCollisionFlags & 0x1001020) != 0)
                        velocityX[entityIndex] = (byte) 3;
                }
            }
            // The menuCount and cursorRow terms are added after every other adjustment, so they
            // always apply, even on frames when velocity was zeroed.
            velocityX[entityIndex] += (byte) (menuCount + cursorRow);
            return;
        }
        
    }

    private static final void updateSpriteByType(final int entityIndex, final int collisionFlags) {

        if (bulletY[entityIndex] != 12 && bulletY[entityIndex] != 9) {

            if ((collisionFlags & 0xc04) != 0)
                facingLeft[entityIndex] = true;
            else if ((collisionFlags & 0x1001020) != 0)
                facingLeft[entityIndex] = false;
        }

        switch (bulletY[entityIndex]) {

            case 9: // climbing
                counter = 0;
                
                if ((collisionFlags & 0x4042) != 0) {
                    final short oldYPos = yPositions[entityIndex];
                    if ((collisionFlags & 0x40) != 0)
                        yPositions[entityIndex] += 2;
                    else
                        yPositions[entityIndex] -= 2;
                    final int dx = facingLeft[entityIndex] ? -16 : 16;
                    // These check one tile ahead in the facing direction, at 8 and 18 pixels above
                    // the feet. Both tiles must be climbable for the step to stand.
                    final int tileoffset = (yPositions[entityIndex] - 8 >> 4) * mapWidth + (xPositions[entityIndex] + dx >> 4);
                    final int leveltileoffset = (yPositions[entityIndex] - 18 >> 4) * mapWidth + (xPositions[entityIndex] + dx >> 4);
                    // stay on the climbable tiles, otherwise undo the step
                    if ((0xff & tileMap[tileoffset]) >= hazardTileA && (0xff & tileMap[tileoffset]) <= coins
                            && (0xff & tileMap[leveltileoffset]) >= hazardTileA
                            && (0xff & tileMap[leveltileoffset]) <= coins && (((0xff & tileMap[leveltileoffset]) != ladderTopTile && (0xff & tileMap[leveltileoffset]) != hazardTileB) || (yPositions[entityIndex] + 4 & 0xf) <= 8)) {
                        if (--bulletType[entityIndex] < 0)
                            setEntityState(entityIndex, 9);
                        return;
                    }
                    // The step is undone by restoring the saved y, so a blocked climb leaves the
                    // entity where it was.
                    yPositions[entityIndex] = oldYPos;
                    return;
                }
                if ((collisionFlags & 0x1000424) != 0) {
                    setEntityState(entityIndex, 2);
                    jumpTick = animTick;
                    if ((collisionFlags & 0x1004402) != 0) {
                        bounced = true;
                        velocityY[entityIndex] = (byte) -8;
                    }
                    if ((collisionFlags & 0xc04) != 0)
                        ballDx = -12;
                    else if ((collisionFlags & 0x1001020) != 0)
                        ballDx = 12;
                    // The facing direction follows the sign of ballDx. It keeps its previous value
                    // when no direction flag was set and ballDx is still from an earlier frame.
                    facingLeft[entityIndex] = (ballDx < 0);
                }
                break;
            case 8: // steer freely in both axes with momentum

                // Input pushes airTime by 3 per frame. With no input it decays by 2 per frame
                // toward zero. An odd value can stop at ±1, because each check only moves it
                // toward zero.
                if ((collisionFlags & 0x1004402) != 0)
                    airTime -= 3;
                else if ((collisionFlags & 0x1840) != 0)
                    airTime += 3;
                else {
                    if (airTime > 0)
                        airTime -= 2;
                    if (airTime < 0)
                        airTime += 2;
                }
                if ((collisionFlags & 0xc04) != 0)
                    ballDx -= 3;
                else if ((collisionFlags & 0x1001020) != 0)
                    ballDx += 3;
                else {
                    if (ballDx > 0)
                        --ballDx;
                    if (ballDx < 0)
                        ++ballDx;
                }
                if (ballDx < -28)
                    ballDx = -28;
                if (ballDx > 28)
                    ballDx = 28;
                if (airTime < -28)
                    airTime = -28;
                if (airTime > 28)
                    airTime = 28;

                // airTime and ballDx are clamped to ±28 first, so integer division by 8 (which
                // truncates toward zero) gives velocities from -3 to 3. For example, 28 / 8 = 3
                // and -20 / 8 = -2.
                velocityY[entityIndex] = (byte) (airTime / 8);
                velocityX[entityIndex] = (byte) (ballDx / 8);
                break;
            case 12:
                // The linked object's vertical speed is cleared every frame and set again only
                // while input holds.
                velocityY[(int) entityLinks[ballOwner]] = (byte) 0;
                if (playerIndex == entityIndex && aiActive == false) {

                    counter = 0;
                    if ((collisionFlags & 0x4042) != 0) {
                        dirtyFlags |= 0x20;
                        final int dy = ((collisionFlags & 0x40) != 0) ? 1 : -1;
                        // The linked object moves only while it stays strictly above the
                        // entityLinks bound and more than 25 pixels below the bulletLife bound.
                        if (yPositions[velocityX[(int) ballOwner]] + dy * 2 < yPositions[entityLinks[ballOwner]]
                                && yPositions[velocityX[(int) ballOwner]] + dy * 2 - 25 > yPositions[bulletLife[ballOwner]])
                        {

                            // Adding 8 before the modulo keeps the result in 0..7 when dy is -1.
                            // For example, (0 + 8 - 1) % 8 = 7 wraps backwards instead of going
                            // negative.
                            bulletType[entityIndex] = (byte) ((bulletType[entityIndex] + 8 + dy) % 8);
                            velocityY[(int) entityLinks[ballOwner]] = (byte) (dy * 2);
                            // When facing left the index is mirrored. For example, bulletType 2
                            // gives (8 - 2 + 1) % 8 = 7.
                            bulletType[ballOwner] = (byte) (facingLeft[entityIndex]
                                    ? ((8 - bulletType[entityIndex] + 1) % 8) : bulletType[entityIndex]);
                        }
                    }
                    if (aiActive)
                        setEntityState(entityIndex, 0);
                    return;
                }
                aiActive = false;
                
                setEntityState(entityIndex, 0);
                return;
            default:

                if ((collisionFlags & 0x1004402) != 0 && bulletY[entityIndex] != 2 && gameMode != 0) {

                    bounced = true;
                    int tileoffset = (yPositions[entityIndex] >> 4) * mapWidth + (xPositions[entityIndex] >> 4);

                    if (tileAttributes[0xff & tileMap[tileoffset]] == 16)
                        animPhase2 = 4;

                    if (gameMode == 10) {
                        // In mode 10 a jump always launches leftward at -12 or faster. It keeps
                        // half of any rightward speed and grows by 4 up to -20 if already fast.
                        // Mode 120 mirrors this to the right.
                        if (ballDx > -8)
                            ballDx = -12 + ((ballDx > 0) ? (ballDx / 2) : 0);
                        else {
                            ballDx -= 4;
                            ballDx = ((ballDx < -20) ? (-20) : ballDx);
                        }
                    }
                    if (gameMode == 120) {

                        if (ballDx < 8)
                            ballDx = 12 + ((ballDx < 0) ? (ballDx / 2) : 0);
                        else {
                            ballDx += 4;
                            ballDx = ((ballDx > 20) ? (20) : ballDx);
                        }
                    }
                    if (gameMode == 1 || gameMode == 110)
                        ballDx = 0;

                    // The gravityTick contribution is added after the mode adjustments, so it can
                    // push past the ±20 limit set above.
                    ballDx += gravityTick * 4;
                    velocityY[entityIndex] = (byte) -8;
                    yPositions[entityIndex] += cameraY;
                    setEntityState(entityIndex, 2);
                    entityLinks[entityIndex] = -1;
                }
                if (bulletY[entityIndex] <= 1 || bulletY[entityIndex] == 7 || bulletY[entityIndex] == 5) {
                    if ((collisionFlags & 0x4) != 0) {
                        // Pressing against the current motion brakes by 3 in total. Starting from
                        // rest or slow motion, it jumps straight to a speed of 4 in the pressed
                        // direction.
                        --ballDx;
                        if (ballDx > 0) {
                            ballDx -= 2;
                        } else if (ballDx > -4) {
                            ballDx = -4;
                        }
                    } else if ((collisionFlags & 0x20) != 0) {
                        ++ballDx;
                        if (ballDx < 0) {
                            ballDx += 2;
                        } else if (ballDx < 4) {
                            ballDx = 4;
                        }
                    } else if (bulletY[entityIndex] != 2) {
                        // With no input, speed falls by up to 3 per frame. Each step rechecks the
                        // sign, so it never overshoots past zero.
                        if (ballDx > 0)
                            --ballDx;
                        if (ballDx > 0)
                            --ballDx;
                        if (ballDx > 0)
                            --ballDx;
                        if (ballDx < 0)
                            ++ballDx;
                        if (ballDx < 0)
                            ++ballDx;
                        if (ballDx < 0)
                            ++ballDx;
                    }
                    if (ballDx < -22) {
                        ballDx = -22;
                    }
                    if (ballDx > 22) {
                        ballDx = 22;
                    }
                }
                // A climb can begin only when standing still in state 0 with the 0x40 input over
                // one of the two start tiles.
                if ((collisionFlags & 0x40) != 0 && bulletY[entityIndex] == 0 && ballDx == 0) {
                    final int tileoffset = (yPositions[entityIndex] >> 4) * mapWidth + (xPositions[entityIndex] >> 4);
                    if ((0xff & tileMap[tileoffset]) == darkTileMax || (0xff & tileMap[tileoffset]) == modeC) {
                        facingLeft[entityIndex] = ((0xff & tileMap[tileoffset]) != darkTileMax);
                        // This snaps onto the tile edge: the column times 16, plus either 16 +
                        // edgeOffset (right side, facing left) or -edgeOffset. The y value is the
                        // tile row's top plus 32, which is two tiles down.
                        xPositions[entityIndex] = (short) (tileoffset % mapWidth * 16
                                + (facingLeft[entityIndex] ? (16 + edgeOffset) : (-edgeOffset)));
                        yPositions[entityIndex] = (short) (tileoffset / mapWidth * 16 + 16 + 16);
                        setEntityState(entityIndex, 9);
                    }
                }
                if (bulletY[entityIndex] == 5 && ballDx == 0) {
                    setEntityState(entityIndex, 0);
                }
                // A run turns into state 7 only at |ballDx| >= 16, which is 4 pixels per frame
                // after the division by 4.
                if (bulletY[entityIndex] == 1 && (ballDx >= 16 || ballDx <= -16)) {
                    setEntityState(entityIndex, 7);
                }
                // Outside state 2, ballDx is limited to ±22 above, which divided by 4 would still
                // give ±5. The extra clamp to ±4 holds the ground speed at 4 pixels per frame.
                velocityX[entityIndex] = (byte) (ballDx / 4);
                if (bulletY[entityIndex] != 2) {
                    if (velocityX[entityIndex] > 4) {
                        velocityX[entityIndex] = 4;
                    } else if (velocityX[entityIndex] < -4) {
                        velocityX[entityIndex] = -4;
                    }
                }
                break;
        }
        if ((bulletY[entityIndex] == 5 || bulletY[entityIndex] == 0) && (collisionFlags & 0x24) != 0) {
            setEntityState(entityIndex, 1);
        }
        if (bulletY[entityIndex] == 7 && (collisionFlags & 0x24) == 0) {
            setEntityState(entityIndex, 5);
        }
        velocityX[entityIndex] += (byte) (menuIndex + gravityTick);
    }

    public static int gameState = 101;

    private static final void queueTarget(final int inputSpriteIndex, final int outputSpriteIndex, final int xOffset) {

        // Only the candidate with the smallest absolute offset is kept. When nothing is queued,
        // the first call always wins.
        if (!active || Math.abs(xOffset) < Math.abs(closestPos - xPositions[(int) closestIndex])) {
            active = true;
            ballOwner = outputSpriteIndex;
            closestIndex = inputSpriteIndex;
            closestPos = xPositions[(int) closestIndex] + xOffset;
        }
    }

    private static final void checkNearbyTarget(int spriteIndex, final int offset, final int range) {

        if (aiActive && bulletY[playerIndex] == 0) {
            final int xDiff = xPositions[spriteIndex] + offset - xPositions[playerIndex];
            // The difference is moved toward the player by range, so the target point sits range
            // pixels to the near side of the sprite.
            final int newXDiff = xDiff + ((xDiff > 0) ? (-range) : range);
            // The player must be within 16 pixels horizontally of that point. The player must also
            // be below the sprite by 1 to 24 pixels, since larger y is lower.
            if (newXDiff < 16 && -newXDiff < 16 && yPositions[playerIndex] <= yPositions[spriteIndex] + 24 && yPositions[playerIndex] > yPositions[spriteIndex]) {
                queueTarget(playerIndex, spriteIndex, newXDiff);
            }
        }
    }

    private static final void updateTargetPosition(final int index) {

        // Sprites of type 35 move toward the entityLinks end and all others toward the bulletLife
        // end, at 2 pixels per frame.
        int temp = bulletX[enemyType[index]] == 35 ? 1 : 0;
        // Equal x at both ends means the path is vertical. Otherwise it is horizontal.
        if (xPositions[(int) entityLinks[index]] == xPositions[(int) bulletLife[index]]) {

            velocityY[index] = (byte) 0;
            if (yPositions[index] <= yPositions[(int) entityLinks[index]] && temp != 0)
                velocityY[index] = (byte) 2;
            if (yPositions[index] >= yPositions[(int) bulletLife[index]] && temp == 0)
                velocityY[index] = (byte) (-2);
            yPositions[index] += velocityY[index];
            return;
        }
        velocityX[index] = (byte) 0;
        if (xPositions[index] <= xPositions[(int) entityLinks[index]] && temp != 0)
            velocityX[index] = (byte) 2;
        if (xPositions[index] >= xPositions[(int) bulletLife[index]] && temp == 0)
            velocityX[index] = (byte) (-2);
        xPositions[index] += velocityX[index];
    }

    private static final void updateSpriteMotion(int spriteIndex) {

        int temp=0;
        int temp2=0;
        switch (bulletY[spriteIndex]) {
            // 0 == stationary state
            case 0:
                velocityY[spriteIndex] = 0;
                break;
            case 3:
                // State 3 rises until it reaches the stored y. It then stores an x target and
                // switches to state 4, moving 3 pixels per frame toward that target.
                if (yPositions[spriteIndex] <= enemyType[spriteIndex]) {
                    if (bulletY[ballCarrierIndex] == 5 && entityLinks[ballCarrierIndex] == spriteIndex) {
                        enemyType[spriteIndex] = xPositions[(int) entityLinks[spriteIndex]];
                    } else
                        enemyType[spriteIndex] = xPositions[(int) bulletLife[spriteIndex]];
                    setEntityState(spriteIndex, 4);
                    velocityX[spriteIndex] = (byte) (xPositions[spriteIndex] > enemyType[spriteIndex] ? -3 : 3);
                    velocityY[spriteIndex] = 0;
                }
                if (chaseActive && yPositions[spriteIndex] <= yPositions[ballCarrierIndex] - 14) {
                    // The carrier rides 14 pixels below this sprite and is released into state 5
                    // when the sprite catches up.
                    yPositions[ballCarrierIndex] = (short) (yPositions[spriteIndex] + 14);
                    setEntityState(ballCarrierIndex, 5);
                    chaseActive = false;
                }
                break;
            case 4:
                // Arrival is tested in the direction of travel, so overshooting a target still
                // counts as arriving.
                if ((velocityX[spriteIndex] > 0 && xPositions[spriteIndex] >= enemyType[spriteIndex])
                        || (velocityX[spriteIndex] <= 0 && xPositions[spriteIndex] <= enemyType[spriteIndex])) {
                    if (enemyType[spriteIndex] == xPositions[(int) entityLinks[spriteIndex]])
                        enemyType[spriteIndex] = yPositions[(int) entityLinks[spriteIndex]];
                    else
                        enemyType[spriteIndex] = yPositions[(int) bulletLife[spriteIndex]];
                    setEntityState(spriteIndex, 5);
                    velocityX[spriteIndex] = (byte) 0;
                    velocityY[spriteIndex] = (byte) 3;
                }
                break;
            case 5:
                if (enemyType[spriteIndex] == yPositions[(int) entityLinks[spriteIndex]]) {
                    // The descent ends 24 pixels above the end point and then rises again. A
                    // carrier riding along is dropped into state 2.
                    if (yPositions[spriteIndex] >= enemyType[spriteIndex] - 24) {
                        if (bulletY[ballCarrierIndex] == 5
                                && entityLinks[ballCarrierIndex] == spriteIndex)
                            setEntityState(ballCarrierIndex, 2);
                        setEntityState(spriteIndex, 3);
                        enemyType[spriteIndex] = yPositions[(int) entityLinks[spriteIndex]];
                        enemyType[spriteIndex] = (short) (-34 + ((enemyType[spriteIndex] < yPositions[(int) bulletLife[spriteIndex]]) ? enemyType[spriteIndex] : yPositions[(int) bulletLife[spriteIndex]]));
                        velocityY[spriteIndex] = -3;
                    }
                } else if (yPositions[spriteIndex] >= enemyType[spriteIndex]) {
                    setEntityState(spriteIndex, 2);
                }
                break;
            case 2:
                // Falling speed grows by 1 per frame and stops at 14.
                if (velocityY[spriteIndex] <= 13)
                    ++velocityY[spriteIndex];
                yPositions[spriteIndex] = (short) moveVertically(spriteIndex, velocityY[spriteIndex]);
        }
        // State 2 has already moved through moveVertically, so only the other states apply
        // velocities here.
        if (bulletY[spriteIndex] != 2) {
            yPositions[spriteIndex] += velocityY[spriteIndex];
            xPositions[spriteIndex] += velocityX[spriteIndex];

            if (velocityX[spriteIndex] > 0) {
                facingLeft[spriteIndex] = false;
            }
            if (velocityX[spriteIndex] < 0) {
                facingLeft[spriteIndex] = true;
            }
            if (bulletY[ballCarrierIndex] == 5) {
                if (entityLinks[ballCarrierIndex] == spriteIndex) {
                    yPositions[ballCarrierIndex] = (short) (yPositions[spriteIndex] + 14);
                    xPositions[ballCarrierIndex] = xPositions[spriteIndex];
                }
            }
        }
        // State 0 has no countdown. Other states restart through setEntityState with their own
        // state value when the count goes below zero.
        if (bulletY[spriteIndex] != 0 && --bulletType[spriteIndex] < 0) {
            setEntityState(spriteIndex, (int) bulletY[spriteIndex]);
        }

        // queue the carrier to line up with a nearby idle sprite
        if (aiActive && bulletY[playerIndex] == 0 && playerIndex == ballCarrierIndex && bulletY[spriteIndex] == 0) {
            final int xDiff = xPositions[spriteIndex] - xPositions[ballCarrierIndex];
            final int yDiff = yPositions[spriteIndex] - yPositions[ballCarrierIndex];
            // An idle sprite within 16 pixels in both axes is queued as a target for the carrier.
            if (xDiff <= 16 && -xDiff <= 16 && yDiff < 16 && -yDiff < 16) {
                queueTarget(ballCarrierIndex, spriteIndex, xDiff);
            }
        }
    }

    public static byte[] primaryData;
    public static byte[] secondaryData;

    public static int nextState;
    public static int comboCount2;
    public static int animTick;
    public static int ammo2;
    public static int jumpTick;

    public static int difficulty;

    private static int playerIndex;
    private static int entityIndexA;
    private static int ballCarrierIndex;

    private static int mapWidth;

    private static byte[] tileMap;
    private static byte[] tileAttributes;

    private static int dirtyFlags;

    private static int darkTileMax;
    private static int modeC;

    private static int ladderTopTile;
    private static int hazardTileB;
    private static int hazardTileA;
    private static int coins;
    private static int edgeOffset;

    private static short[] xPositions;
    private static short[] yPositions;
    private static short[] enemyType;

    private static byte[] bulletX;
    private static byte[] bulletY;
    private static byte[] bulletType;
    private static byte[] bulletLife;
    private static byte[] velocityX;
    private static byte[] velocityY;

    private static byte[] entityLinks;
    private static boolean[] facingLeft;
    public static boolean bounced;
    public static boolean boostActive;
    
    public static int animPhase2;

    public static int menuIndex;
    public static int menuCount;
    public static int gravityTick;
    public static int cursorRow;
    public static int cameraFlag;
    public static int counter;
    public static int gameMode;
    public static int ballDx;
    public static int cameraY;
    public static int dropBoost;
    public static int airTime;
    public static boolean active;
    public static boolean chaseActive;
    public static boolean bounceFlag;
    public static int currentRow;
    public static int ballOwner;
    public static int closestIndex;
    public static int bossStart;
    public static int entityLimit;
    public static int closestPos;
    public static boolean aiActive;
}
