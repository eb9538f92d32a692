import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static final int[] sizeTable = {24, 96, 80, 11};
    public static int selectedIndex = -1;
    public static short[] gfxData;
    public static byte[] byteBuffer;
    public static byte[] columnData;
    public static byte[] bitmapA;
    public static byte[] cellY;
    public static byte[] bitmapB;
    public static int cameraX2;
    public static byte[] mapData;
    public static int nextState;
    public static int comboCount2;
    public static int animTick;
    public static int ammo2;
    public static int levelCount;
    private static int playerIndex;
    private static int entityIndexA;
    private static int ballCarrierIndex;
    private static int lastEntityIndex;
    private static int mapWidth;
    private static int floorY;
    private static int bonusTimer;
    private static byte[] tileMap;
    private static byte[] tileAttributes;
    private static byte[] entityRanges;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeTarget;
    private static int fadeDelay;
    private static boolean hasPlayer;
    private static int darkTileMax;
    private static int ammo;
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
    public static int ballX;
    public static int ballY;
    public static int selectedItem2;
    public static int lastPlayerHealth;
    public static int lastPartnerHealth;
    public static int counterY;
    public static int movingBlockIndex;
    public static int blockStartX;
    public static int blockStartY;
    public static int altSpawnX;
    public static int altSpawnY;
    private static boolean wasPressed;
    public static int lastTileType;
    public static int ballDx;
    public static int scrollDelta;
    public static int airTime;
    public static boolean active;
    public static int bossStart;
    public static int entityLimit;

    private static final int scanCollision(int entity, int x, int top, int bottom) {
        // The ball carrier uses attribute threshold 2, everyone else 6, so the carrier also lands
        // on lower-attribute tiles that others pass through.
        int attrThreshold = (entity == ballCarrierIndex) ? 2 : 6;
        int ox = xPositions[entity] - xPositions[entityIndexA];
        if (facingLeft[entityIndexA]) {
            ox = -ox;
        }
        // Surface height under the entity taken from the partner's offset; the offset is mirrored
        // when entityIndexA faces left so getGenaValue always sees a forward distance.
        int y = yPositions[entityIndexA] - 32 + getGenaValue(ox);
        int landY = -1;
        int tmp = 0;

        // Actor / entity collisions
        if (entity == ballCarrierIndex) {
            // The carrier can stand on entityIndexA only while that entity's state is 0 and the
            // carrier's vertical span crosses y; wasPressed records the result for each call on
            // the carrier.
            if (bulletY[entityIndexA] == 0 &&
                    bottom >= y && top < y &&
                    yPositions[entityIndexA] - 32 < bottom) {
                landY = y;
                wasPressed = true;
            } else {
                wasPressed = false;
            }
        }

        // Link is cleared before the scans so it only survives if a platform or object below sets
        // it again this frame; kind 83 keeps its link.
        if (entity <= entityLimit && bulletX[entity] != 83) {
            entityLinks[entity] = -1;
        }

        if (entity <= lastEntityIndex) {
            // Platforms
            int i = entityRanges[47];
            int end = entityRanges[48];
            while (i < end) {
                int d = xPositions[entity] - xPositions[i];
                // Platform surface slopes by one pixel per 12 of horizontal offset, e.g. d = 24
                // lowers it by 2 from yPositions[i] - 4.
                int pty = yPositions[i] - 4 + d / 12;
                if (bottom >= pty && (top < pty && d <= 24 && -d <= 24) && velocityX[i] != 1) {
                    // A platform with velocityX 0 is triggered on first contact (set to 1) and
                    // bounces the entity up with velocityY -8; value 1 then excludes it from
                    // further checks.
                    if (velocityX[i] == 0) {
                        velocityX[i] = 1;
                        velocityY[entity] = -8;
                    } else if (entity == ballCarrierIndex) {
                        entityLinks[entity] = (byte) i;
                        landY = pty;
                    }
                }
                i++;
            }

            // Moving slopes / entities
            i = entityRanges[42];
            end = entityRanges[44];
            while (i < end) {
                int dIn = xPositions[entity] - xPositions[i];
                // Kind 43 is the mirrored orientation of kind 42, so the offset is negated before
                // the slope lookup.
                int dPlatform = bulletX[i] == 43 ? -dIn : dIn;
                int slopeY = getStoneValue(dPlatform);
                int py = yPositions[i] - 33 + slopeY;
                if (bottom >= py && top < py) {
                    landY = py;
                    entityLinks[entity] = (byte) i;
                    // A hard landing (falling at 7 or more) by entityIndexA near the low end of
                    // the slope flips it between 42 and 43 and cancels the landing, seesaw style.
                    if (entity == entityIndexA &&
                            velocityY[entity] >= 7 && slopeY <= 4) {
                        bulletX[i] = (byte) (bulletX[i] == 42 ? 43 : 42);
                        velocityY[entity] = 0;
                        landY = -1;
                        if (entityLinks[ballCarrierIndex] == i) {
                            setEntityState(ballCarrierIndex, 2);
                            // The carrier is launched only if it stood within 14 pixels above the
                            // slope's base; it is moved to entityIndexA's height and thrown away
                            // from it.
                            if (yPositions[i] - yPositions[ballCarrierIndex] <= 14) {
                                boostActive = true;
                                velocityX[ballCarrierIndex] =
                                        (byte) (xPositions[ballCarrierIndex] > xPositions[entityIndexA] ? 5 : -5);
                                velocityY[ballCarrierIndex] = -10;
                                yPositions[ballCarrierIndex] = yPositions[entityIndexA];
                            }
                        }
                    }
                    // Only the first slope hit counts.
                    break;
                }
                i++;
            }
        }

        // Objects in the range entityRanges[88] .. entityRanges[90]
        if (entity <= entityLimit) {
            for (int i = entityRanges[88]; i < entityRanges[90]; i++) {
                int py;
                if ((py = findNearbyTarget(entity, i, top, bottom)) >= 0) {
                    entityLinks[entity] = (byte) i;
                    landY = py;
                }
            }
        }

        // Generic entity-entity loop
        if (entity <= entityIndexA || bulletX[entity] == 59) {
            for (int i = bossStart; i <= entityLimit; i++) {
                int py;
                if ((py = findNearbyTarget(entity, i, top, bottom)) >= 0) {
                    // Kind 59 links the other way round: the found entity is attached to it and
                    // its velocityX stores that entity's index.
                    if (bulletX[entity] == 59) {
                        entityLinks[i] = (byte) entity;
                        velocityX[entity] = (byte) i;
                    } else {
                        entityLinks[entity] = (byte) i;
                    }
                    landY = py;
                }
            }
        }

        // Tile collision
        if (top >= floorY) {
            return -1;
        }
        if (bottom > floorY) {
            bottom = floorY;
        }

        // Tiles are 16 pixels; off is the column within the tile used to read the surface profile.
        int off = x & 0xF;
        int tx = x >> 4;
        int ty = top >> 4;
        int idx = ty * mapWidth + tx;
        int endTy = bottom >> 4;

        // Walks tile rows top to bottom so the first surface inside the span wins.
        for (; ty <= endTy; ty++, idx += mapWidth) {
            int tileIndex = tileMap[idx] & 0xFF;
            int attr = tileAttributes[tileIndex];
            if (attr >= attrThreshold) {
                tmp = getPasValue(attr, off);
                int wy = (ty << 4) + tmp;
                // Surface counts only if it falls inside the scanned vertical span.
                if (wy >= top && wy <= bottom) {
                    if (entity == ballCarrierIndex) {
                        lastTileType = attr;
                        boostActive = false;
                    }
                    if (entity <= lastEntityIndex) {
                        ballX = xPositions[entity];
                        ballY = yPositions[entity];
                    }
                    if (attr == 16) {
                        animPhase2 = velocityY[entity];
                    }
                    if (attr >= 21 && attr <= 26) {
                        scrollDelta = (attr > 23) ? 2 : -2;
                    }
                    // When an entity landing is also found, the higher of the two surfaces wins;
                    // if the tile is higher the entity link is dropped.
                    if (landY >= 0) {
                        if (wy >= landY) {
                            return landY;
                        }
                        entityLinks[entity] = -1;
                    }
                    return wy;
                }
            }
        }

        // Result is -1 when nothing was hit.
        if (entity == ballCarrierIndex && landY > 0) {
            boostActive = false;
        }
        return landY;
    }

    private static final boolean isSolidAt(int x, int y) {
        int tx = x >> 4;
        // Probes 4 pixels above the given y, so a surface exactly at the feet is not reported as
        // solid.
        int ty = (y - 4) >> 4;
        int idx = ty * mapWidth + tx;
        int tileIndex = tileMap[idx] & 0xFF;
        int attr = tileAttributes[tileIndex];
        // Attributes 37 and above are treated as solid in this test.
        if (attr >= 37) {
            int off = x & 0xF;
            int tmp = getPasValue(attr, off);
            int v = ((idx / mapWidth) << 4) + tmp;
            if (v < y - 4) {
                return true;
            }
        }
        return false;
    }

    private static final boolean blockedAt(int entity, int x, int y, boolean left) {
        int wy = y;
        // Kind 80 is 16 pixels tall, every other kind 32; the same rule is used in
        // moveHorizontally and moveVertically.
        int py = (bulletX[entity] == 80) ? 16 : 32;

        // While rising in state 2, a solid ceiling at the current column blocks the move.
        if (bulletY[entity] == 2 && velocityY[entity] < 0) {
            int tx = x >> 4;
            int ty = wy >> 4;
            int idx = ty * mapWidth + tx;
            int tileIndex = tileMap[idx] & 0xFF;
            int attr = tileAttributes[tileIndex];
            if (attr >= 37) {
                int off = x & 0xF;
                int tmp = getPasValue(attr, off);
                int v = ((idx / mapWidth) << 4) + tmp;
                if (v < wy) {
                    return true;
                }
            }
        }

        int wx;
        // Half-width in front of the entity: 15 for kind 86, 12 for kind 87, otherwise 8.
        switch (bulletX[entity]) {
            case 86:
                wx = 15;
                break;
            case 87:
                wx = 12;
                break;
            default:
                wx = 8;
                break;
        }
        if (left) {
            wx = -wx;
        }

        int tx = x + wx >> 4;
        // Checks the side column at 8 pixels above the feet, then at the head row and the row
        // below it.
        int ty1 = (wy - 8) >> 4;
        int idx1 = ty1 * mapWidth + tx;
        int t1 = tileMap[idx1] & 0xFF;
        int a1 = tileAttributes[t1];

        int ty2 = (wy - py) >> 4;
        int idx2 = ty2 * mapWidth + tx;

        int idx3 = idx2 + mapWidth;

        // The upper tiles are only read when they lie above the lower one
        if (a1 >= 37 && (idx1 / mapWidth << 4) + getPasValue(a1, x + wx & 0xF) < wy - 8 ||
                idx2 < idx1 && tileAttributes[tileMap[idx2] & 0xFF] >= 37 ||
                idx3 < idx1 && tileAttributes[tileMap[idx3] & 0xFF] >= 37) {
            return true;
        }
        return false;
    }

    private static final void snapOutOfWall(int entity) {
        int x;
        // Wall within 16 pixels on the left: step right one pixel at a time until 8 pixels left is
        // free. The right side mirrors this.
        if (isSolidAt(xPositions[entity] - 16, yPositions[entity])) {
            while (true) {
                x = xPositions[entity] - 8;
                if (!isSolidAt(x, yPositions[entity])) {
                    break;
                }
                xPositions[entity]++;
            }
        }
        if (isSolidAt(xPositions[entity] + 16, yPositions[entity])) {
            while (true) {
                x = xPositions[entity] + 8;
                if (!isSolidAt(x, yPositions[entity])) {
                    break;
                }
                xPositions[entity]--;
            }
        }
    }

    private static final int moveHorizontally(int entity, int dx) {
        int oldX = xPositions[entity];
        int targetX = xPositions[entity] + dx;
        int wy = (bulletX[entity] == 80) ? 16 : 32;

        xPositions[entity] = (short) targetX;
        int startX = xPositions[entity];

        if (dx == 0) {
            // With no movement requested, dx becomes the offset from the tile centre, range -8..7,
            // used below for probes.
            dx = (xPositions[entity] & 15) - 8;
        } else {
            // Horizontal range is clamped to 16..bonusTimer before wall checks.
            if (xPositions[entity] < 16) {
                xPositions[entity] = 16;
            } else if (xPositions[entity] > bonusTimer) {
                xPositions[entity] = (short) bonusTimer;
            } else if (blockedAt(entity, targetX, yPositions[entity], dx < 0)) {
                xPositions[entity] = (short) oldX;
            }
        }

        int i = entityRanges[33];
        int end = entityRanges[60];
        while (i < end) {
            // Skips the indices from entityRanges[34] up to entityRanges[59] - 1, so only the two
            // ranges either side are treated as blocking bodies.
            if (i == entityRanges[34]) {
                i = entityRanges[59] - 1;
            } else {
                int d = xPositions[i] - xPositions[entity];
                if (d < 17 && -d < 17 &&
                        yPositions[entity] - wy < yPositions[i] &&
                        yPositions[i] - 50 < yPositions[entity] &&
                        (d > 0 ? 1 : 0) == (velocityX[entity] > 0 ? 1 : 0)) {
                    xPositions[entity] = (short) oldX;
                    velocityX[entity] = 0;
                }
            }
            i++;
        }

        // The position was clamped or pushed back
        if (startX != xPositions[entity]) {
            if (entity == playerIndex && (bulletY[entity] == 4 || active)) {
                setEntityState(entity, 0);
                active = false;
            }
            if (bulletX[entity] == 81) {
                ballDx = 0;
            }
        }

        // Kind 81 airborne long enough after ammo2 can grab a ledge made of tiles ammo..coins;
        // tiles up to darkTileMax face one way, the rest the other.
        if (bulletX[entity] == 81 && bulletY[entity] == 2 && animTick > ammo2 + 8) {
            int tx1 = xPositions[entity] + velocityX[entity] >> 4;
            int ty1 = (yPositions[entity] - 8) >> 4;
            int idx1 = ty1 * mapWidth + tx1;
            int tile1 = tileMap[idx1] & 0xFF;

            int ty2 = (yPositions[entity] - 18) >> 4;
            int idx2 = ty2 * mapWidth + tx1;

            int rightMat = 0;

            if (tile1 >= ammo && tile1 <= coins &&
                    (tileMap[idx2] & 0xFF) >= ammo && (tileMap[idx2] & 0xFF) <= coins &&
                    (ballDx > 0) == (tile1 <= darkTileMax) &&
                    (ballDx > 0) == !facingLeft[entity]) {

                if (ballDx > 0) {
                    // Snap target is the tile edge shifted by edgeOffset; the grab only happens
                    // within 6 pixels of it.
                    rightMat = idx1 % mapWidth * 16 + (-edgeOffset);
                } else {
                    rightMat = idx1 % mapWidth * 16 + 16 + edgeOffset;
                }

                int dx2 = rightMat - xPositions[entity];
                if (dx2 <= 6 && -dx2 <= 6) {
                    ballDx = 0;
                    comboCount2 = 0;
                    xPositions[entity] = (short) rightMat;
                    setEntityState(entity, 9);
                    return 0;
                }
            }
        }

        if (bulletX[entity] == 86 || bulletX[entity] == 87) {
            int tx1 = xPositions[entity] >> 4;
            int ty1 = yPositions[entity] >> 4;
            int idx1 = ty1 * mapWidth + tx1;

            int tx2 = xPositions[entity] + dx >> 4;
            int idx2 = ty1 * mapWidth + tx2;

            // Kinds 86 and 87 may not step off a tile with attribute exactly 37 onto one without
            // it.
            if (tileAttributes[tileMap[idx1] & 0xFF] == 37 && tileAttributes[tileMap[idx2] & 0xFF] != 37) {
                xPositions[entity] = (short) oldX;
            }
        }

        if (bulletY[entity] != 2 || velocityY[entity] >= 0) {
            // Grounded entities scan 4 + |dx| above and |dx| below so they follow slopes; rising
            // in state 2 skips the scan, falling uses its speed.
            int heightNeeded = bulletY[entity] == 2
                    ? velocityY[entity]
                    : 4 + Math.abs(dx);

            int entY2 = bulletY[entity] != 2
                    ? yPositions[entity] + Math.abs(dx)
                    : yPositions[entity];

            int entY1 = yPositions[entity] - heightNeeded;

            int y = scanCollision(entity, xPositions[entity], entY1, entY2);

            if (y >= 0) {
                yPositions[entity] = (short) y;
                if (bulletY[entity] == 2) {
                    int tx = xPositions[entity] >> 4;
                    int ty = y - 16 >> 4;
                    int idx = ty * mapWidth + tx;
                    int attr = tileAttributes[tileMap[idx] & 0xFF];
                    // In state 2 a landing with no solid tile directly above resets the entity to
                    // state 0.
                    if (attr < 37) {
                        setEntityState(entity, 0);
                    }
                }
            } else if (bulletX[entity] == 86 || bulletX[entity] == 87) {
                // With no ground, kinds 86 and 87 walk off an edge only if bulletLife bit 2
                // (right) or bit 1 (left) allows it; otherwise they turn back. Return 1 means no
                // ground found.
                if ((dx > 0 && (bulletLife[entity] & 2) != 0) ||
                        (dx < 0 && (bulletLife[entity] & 1) != 0)) {
                    bulletLife[entity] = 0;
                    return 1;
                } else {
                    xPositions[entity] = (short) oldX;
                    return 0;
                }
            } else {
                return 1;
            }
        }

        return 0;
    }

    private static final void applyGravity(int i) {
        yPositions[i] += velocityY[i];

        int txC = xPositions[i] >> 4;
        int tyC = yPositions[i] >> 4;
        int cc = tileMap[tyC * mapWidth + txC] & 0xFF;

        int txUp = xPositions[i] >> 4;
        int tyUp = (yPositions[i] - 16) >> 4;
        int ct = tileMap[tyUp * mapWidth + txUp] & 0xFF;

        int txL = (xPositions[i] - 18) >> 4;
        int cl = tileMap[tyUp * mapWidth + txL] & 0xFF;

        int txR = (xPositions[i] + 18) >> 4;
        int cr = tileMap[tyUp * mapWidth + txR] & 0xFF;

        byte cantC = tileAttributes[cc];
        byte cantT = tileAttributes[ct];
        byte cantL = tileAttributes[cl];
        byte cantR = tileAttributes[cr];

        // Out of the water/fade zone while rising: the entity enters state 2, its speed doubles
        // and ballDx is set to ±12.
        if ((hasPlayer && yPositions[i] <= fadeTarget) ||
                (!hasPlayer && cantC < 37 && cantC != 1)) {

            if (velocityY[i] <= 0 && yPositions[i] < floorY) {
                setEntityState(i, 2);
                bounced = true;
                velocityY[i] = (byte) (velocityY[i] << 1);
                if (ballDx > 0) {
                    ballDx = 12;
                } else if (ballDx < 0) {
                    ballDx = -12;
                }
                return;
            }
        }

        // floorY clamps the entity to one pixel above it.
        if (yPositions[i] >= floorY) {
            yPositions[i] = (short) (floorY - 1);
            velocityY[i] = 0;
            airTime = 0;
        } else if ((hasPlayer && yPositions[i] >= fadeDelay) ||
                (!hasPlayer && cantC != 1)) {
            yPositions[i]--;
            velocityY[i] = 0;
            airTime = 0;
        } else if (velocityY[i] < 0 && !hasPlayer &&
                (cantT >= 37 || cantL >= 37 || cantR >= 37)) {
            yPositions[i]++;
            velocityY[i] = 0;
            airTime = 0;
        }

        if ((hasPlayer && yPositions[i] - 16 <= fadeTarget) ||
                (!hasPlayer && cantT != 1)) {
            // airTime grows by 8 while non-negative; a negative value instead drops by 40.
            airTime += (airTime >= 0) ? 8 : -40;
        }
    }

    private static final void applyHorizontalSpeed(int i) {
        xPositions[i] += velocityX[i];

        int txR = (xPositions[i] + 18) >> 4;
        int ty = yPositions[i] >> 4;
        int tyT = (yPositions[i] - 16) >> 4;
        int txL = (xPositions[i] - 18) >> 4;

        // Pushes the entity back one pixel from a solid tile at 18 pixels to either side, or from
        // the fadeStep/fadeLevel bounds when hasPlayer is set; ballDx stops.
        if ((!hasPlayer && (tileAttributes[tileMap[ty * mapWidth + txR] & 0xFF] >= 37
                || tileAttributes[tileMap[tyT * mapWidth + txR] & 0xFF] >= 37)) ||
                (hasPlayer && xPositions[i] + 18 >= fadeStep)) {
            xPositions[i]--;
            ballDx = 0;
        } else if ((!hasPlayer && (tileAttributes[tileMap[ty * mapWidth + txL] & 0xFF] >= 37
                || tileAttributes[tileMap[tyT * mapWidth + txL] & 0xFF] >= 37)) ||
                (hasPlayer && xPositions[i] - 18 <= fadeLevel)) {
            xPositions[i]++;
            ballDx = 0;
        }
    }

    private static final int moveVertically(int i, int moveY) {
        int newY;
        int wy = bulletX[i] == 80 ? 16 : 32;

        short prevY = yPositions[i];
        newY = yPositions[i] + moveY;

        if (newY >= floorY) {
            newY = floorY;
        }

        // Entities up to entityIndexA with negative bulletLife pass through everything while
        // falling.
        if (bulletLife[i] < 0 && i <= entityIndexA) {
            return newY;
        }

        for (int j = entityRanges[33]; j < entityRanges[60]; j++) {
            if (j == entityRanges[34]) {
                j = entityRanges[59] - 1;
                continue;
            }
            int dx = xPositions[j] - xPositions[i];
            if (dx < 17 && -dx < 17 && newY - wy <= yPositions[j]) {
                // Coming from above a blocking body it lands on top; otherwise it is pushed 2
                // pixels sideways.
                if (prevY - wy > yPositions[j]) {
                    newY = yPositions[j] + wy;
                    velocityY[i] = 0;
                } else if (newY >= yPositions[j] - 50) {
                    xPositions[i] = (short) (xPositions[i] + (dx > 0 ? -2 : 2));
                }
            }
        }

        if (moveY < 0) {
            int topY = newY - wy;
            int tx = xPositions[i] >> 4;
            int ty = topY >> 4;
            int idx = ty * mapWidth + tx;
            if (idx < 0 || tileAttributes[tileMap[idx] & 0xFF] >= 37) {
                // Head bump rounds newY up to the next multiple of 16, e.g. 37 becomes 48.
                newY = newY + 16 & -16;
                velocityY[i] = 0;
            }
        } else {
            int landY = scanCollision(i, xPositions[i], prevY, newY);
            // A tile landing is accepted only if no solid tile lies just above it, unless an
            // entity link was set.
            if (landY >= 0 && (entityLinks[i] >= 0
                    || tileAttributes[tileMap[(landY - 16 >> 4) * mapWidth + (xPositions[i] >> 4)] & 0xFF] < 37)) {
                newY = landY;

                if (velocityY[i] >= 0) {
                    if (i <= entityIndexA) {
                        bulletLife[i] = 0;
                    }
                    // Kind 81 landing at ballDx ±16 or beyond goes to state 5 instead of 0.
                    if (bulletX[i] == 81 && (ballDx >= 16 || ballDx <= -16)) {
                        setEntityState(i, 5);
                    } else {
                        setEntityState(i, 0);
                    }
                    velocityY[i] = 0;
                }
            }
        }

        landEntity(i);
        return newY;
    }

    private static final void checkInteractions(int i) {
        int y = yPositions[i] + (bulletX[i] == 36 ? -10 : 0);
        int count = 0;
        int range = bulletX[i] == 36 ? 20 : 12;
        int who = 0;

        for (int px = 0; px <= entityIndexA; px++) {
            int py = bulletX[px] == 80 ? 16 : 32;
            int cx;
            // Counts touching entities up to entityIndexA; who is the last one found. Kind 36 has
            // a wider reach and a raised probe.
            if ((cx = xPositions[px] - xPositions[i]) <= range && -cx <= range && y <= yPositions[px] && y >= yPositions[px] - py) {
                ++count;
                who = px;
            }
        }

        if (count > 0) {
            switch (bulletX[i]) {
                case 5:
                case 6:
                case 7:
                    if (velocityX[i] == 0 && bulletY[who] <= 1) {
                        velocityX[i] = 50;
                        --counterY;
                    }
                    return;

                case 36:
                    // Kind 36 becomes the active block 37 only when both characters stand on it in
                    // state 0; the previous active block reverts to 36.
                    if (count == 2 && bulletY[entityIndexA] == 0 && bulletY[ballCarrierIndex] == 0) {
                        if (movingBlockIndex >= 0 && bulletX[movingBlockIndex] == 37) {
                            bulletX[movingBlockIndex] = 36;
                        }

                        bulletX[i] = 37;
                        movingBlockIndex = i;
                        blockStartX = xPositions[entityIndexA];
                        blockStartY = yPositions[entityIndexA];
                        altSpawnX = xPositions[ballCarrierIndex];
                        altSpawnY = yPositions[ballCarrierIndex];
                    }
                    return;

                case 79:
                    if (count == 2) {
                        // Kind 79 needs both characters; it restarts the level except on level 6,
                        // where velocityX holds the index to trigger.
                        if (levelCount != 6) {
                            restartLevel();
                            return;
                        }

                        if (counterY == 0) {
                            velocityY[velocityX[i]] = 1;
                            counterY = -velocityX[i];
                        }
                    }
                    return;

                default:
                    switch (bulletX[i]) {
                        case 11:
                            if (--counterY == 0) {
                                restartLevel();
                            }
                            break;

                        case 12:
                            ++selectedItem2;
                            drawHud();
                            break;

                        case 13:
                            // Kind 13 raises health by one up to a cap of 4.
                            if (enemyType[who] >= 4) {
                                return;
                            }

                            enemyType[who]++;
                            drawHud();
                            break;

                        case 40:
                            --counterY;
                            break;

                        default:
                            break;
                    }

                    playSound(2);
                    // Collected items are cleared by setting kind 0.
                    bulletX[i] = 0;
                    break;
            }
        }
    }

    private static final boolean applyDamage(int idx, int x) {
        // Already dead entities take no damage; false is returned.
        if (enemyType[idx] <= 0) {
            return false;
        }

        enemyType[idx] = (short) (enemyType[idx] - x);

        if (enemyType[idx] <= 0) {
            // Health never stays negative; death knocks the entity up and sets bulletLife -16 so
            // it falls through floors.
            enemyType[idx] = 0;
            velocityY[idx] = -5;
            velocityX[idx] = 0;
            bulletLife[idx] = -16;
            setEntityState(idx, 2);
            playSound(4);
        } else {
            bulletLife[idx] = 16;

            // entityIndexA in state 8 takes damage without knockback.
            if (idx != entityIndexA || bulletY[idx] != 8) {
                setEntityState(idx, 2);
                velocityY[idx] = -6;
                velocityX[idx] = (byte) (facingLeft[idx] ? 4 : -4);
            }
            playSound(3);
        }
        if (bulletX[idx] == 81) {
            ballDx = velocityX[idx] * 4;
        }

        drawHud();

        return true;
    }

    private static void restartLevel() {
        // Health is saved before the level count advances; past level 7 the next state is 122,
        // otherwise 1003 after a 700 ms pause.
        lastPartnerHealth = enemyType[ballCarrierIndex];
        lastPlayerHealth = enemyType[entityIndexA];

        ++levelCount;

        if (levelCount > 7) {
            nextState = 122;
            return;
        }

        nextState = 1003;
        try {
            Thread.sleep(700L);
        } catch (Exception exception) {
        }
    }

}
