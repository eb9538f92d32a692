import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private static final byte[] MOVE_STEPS = {7, 10, 110, 120, 2, 8, 5, 11, 6, 12};
    private static final int[] defaultSlots = {31, 1, 0};
    public static final int[] sizeTable = {24, 96, 80, 11};
    public static int selectedIndex = -1;
    private static long startTime;
    private static boolean paused;
    private static final byte[] cellScratchA = new byte[1];
    private static final byte[] cellScratchB = new byte[1];
    private static final byte[] cellScratchC = new byte[1];
    private static final byte[][] glyphWidths = new byte[1][];
    public static final Image[] images = new Image[1];
    public static byte[] byteBuffer;
    public static byte[] columnData;
    public static byte[] bitmapA;
    public static int cameraX2;
    public static short[] frameTable;
    public static int animTick;
    private static int playerIndex;
    private static int entityIndexA;
    private static int ballCarrierIndex;
    private static int lastEntityIndex;
    private static int mapWidth;
    private static int animTimer;
    private static int floorY;
    private static byte[] tileMap;
    private static byte[] tileAttributes;
    private static byte[] entityRanges;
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
    public static int ballX;
    public static int ballY;
    public static int ballDx;
    public static int airTime;
    public static boolean active;
    public static int ballOwner;
    public static int closestIndex;
    public static int closestPos;
    public static boolean aiActive;

    private static void updateRunner(int index) {
        int flag = 0;
        // The countdown in bulletType is decremented every frame. When it runs out, or when
        // bulletY is non-zero, the entity is sent back to state 0.
        if (--bulletType[index] < 0 || bulletY[index] != 0) {
            setEntityState(index, 0);
        }
        int timing;
        // Shifting the index left by two staggers the phase, so neighbouring runners do not bob in
        // step. The runner moves one pixel every 10 ticks: up for the first 20 ticks of each
        // 40-tick cycle and down for the next 20.
        if ((timing = (index << 2) + animTick) % 10 == 0) {
            yPositions[index] += timing % 40 < 20 ? -1 : 1;
        }
        // Tiles are 16 pixels square and tileMap is stored row by row, mapWidth bytes per row. The
        // row is sampled 7 pixels above the feet, so y = 39 gives (32 >> 4) = row 2, starting at 2
        // * mapWidth.
        int row = (yPositions[index] - 7 >> 4) * mapWidth;
        short xs = xPositions[index];
        int step = facingLeft[index] ? -14 : 14;
        // Probes the tile 14 pixels ahead in the walking direction, for example x = 100 facing
        // right reads column (114 >> 4) = 7. Any attribute other than 1 turns the runner round
        // before it moves.
        if (tileAttributes[0xff & tileMap[row + (xs + step >> 4)]] != 1) {
            facingLeft[index] = !facingLeft[index];
        }
        velocityX[index] = (byte) (facingLeft[index] ? -2 : 2);
        xPositions[index] += velocityX[index];
        int gap = xPositions[entityIndexA] - xPositions[index];
        // Contact box around the runner: under 30 pixels horizontally, and from 14 above to 16
        // below vertically. It only applies while entityIndexA has bulletLife 0.
        if (bulletLife[entityIndexA] == 0 && gap <= 30 && gap > -30
                && yPositions[index] - yPositions[entityIndexA] <= 14
                && yPositions[entityIndexA] - yPositions[index] <= 16) {
            // Both entities end up facing the same way: left when entityIndexA is to the right
            // (gap > 0), right otherwise.
            facingLeft[index] = facingLeft[entityIndexA] = gap > 0;
            applyDamage(entityIndexA, 1);
            if (enemyType[entityIndexA] > 0) {
                // The knockback is stored at 28 in airTime and ballDx, and applied as one eighth
                // of that. Integer division makes 28 / 8 = 3, so the push is 3 pixels per frame in
                // each axis.
                airTime = (byte) (yPositions[index] > yPositions[entityIndexA] ? -28 : 28);
                ballDx = (byte) (facingLeft[entityIndexA] ? 28 : -28);
                velocityY[entityIndexA] = (byte) (airTime / 8);
                velocityX[entityIndexA] = (byte) (ballDx / 8);
            }
        }
    }

    private static void updatePatroller(int index) {
        int flag = 0;
        int count = 0;
        if (--bulletType[index] < 0) {
            setEntityState(index, bulletY[index]);
        }
        // For a patroller, bulletLife and entityLinks hold the indices of the entities marking its
        // left and right turn points. Its x is compared against theirs.
        if (xPositions[index] <= xPositions[bulletLife[index]]) {
            facingLeft[index] = false;
        }
        if (xPositions[index] >= xPositions[entityLinks[index]]) {
            facingLeft[index] = true;
        }
        velocityX[index] = (byte) (facingLeft[index] ? -2 : 2);
        xPositions[index] += velocityX[index];
        // enemyType counts down the shooting cooldown. When it reaches 0, bulletY is cleared back
        // to 0.
        if (enemyType[index] > 0) {
            enemyType[index]--;
            if (enemyType[index] == 0) {
                bulletY[index] = 0;
            }
        }
        // Only entities 0 and 1 are tested against the patroller.
        for (int other = 0; other < 2; other++) {
            if (bulletLife[other] == 0) {
                int dx = xPositions[other] - xPositions[index];
                int dy = yPositions[other] - yPositions[index];
                int reach = other == 81 ? 32 : 16;
                if (dx <= 14 && dx > -14 && yPositions[index] - yPositions[other] <= 20
                        && yPositions[other] - yPositions[index] <= reach) {
                    facingLeft[index] = facingLeft[other] = dx > 0;
                    applyDamage(other, 1);
                } else if (bulletX[index] == 85 && enemyType[index] == 0 && dy < 120 && dy > reach
                        && dx <= dy >> 1 && -dx <= dy >> 1 && (animTick & 0xf) == 0) {
                    allocSlot(2, xPositions[index], yPositions[index], velocityX[index], 0);
                    enemyType[index] = 40;
                    bulletY[index] = 1;
                }
            }
        }
    }

    private static void updateCarrier(int index) {
        // Type 86 has a wider half-width (15) than type 87 (12). The half-width is used to place
        // the player at its side.
        int reach = bulletX[index] == 86 ? 15 : 12;
        if (bulletY[index] == 2) {
            // Falling (state 2) puts whatever is linked to the carrier, seen from
            // ballCarrierIndex, into state 2.
            if (entityLinks[ballCarrierIndex] == index) {
                setEntityState(ballCarrierIndex, 2);
            }
            // Gravity adds 1 per frame and stops adding once velocityY reaches 14.
            if (velocityY[index] <= 13) {
                velocityY[index]++;
            }
        } else {
            velocityY[index] = 0;
            if (aiActive && bulletY[playerIndex] == 0) {
                int diff;
                // offset points from the carrier towards the player. Its size is the carrier
                // half-width plus 9 for player type 81, or 6 otherwise, so for type 87 with type
                // 81 it is ±21.
                int offset = ((diff = xPositions[playerIndex] - xPositions[index]) < 0 ? -1 : 1)
                        * (reach + (bulletX[playerIndex] == 81 ? 9 : 6));
                // The player must be within 16 pixels of that side spot and within 4 pixels
                // vertically. queueTarget then receives the remaining correction (offset - diff).
                if (diff - offset < 16 && offset - diff < 16
                        && yPositions[index] - yPositions[playerIndex] <= 4
                        && yPositions[playerIndex] - yPositions[index] <= 4) {
                    queueTarget(playerIndex, index, offset - diff);
                }
            }
        }
        // Linked to a type 88 or 89 entity, the carrier inherits that entity's velocity for this
        // frame. It also moves every entity linked to the carrier, so riders stay in place.
        if (entityLinks[index] >= 0 && (bulletX[entityLinks[index]] == 88 || bulletX[entityLinks[index]] == 89)) {
            yPositions[index] += (short) velocityY[entityLinks[index]];
            xPositions[index] += (short) velocityX[entityLinks[index]];
            // closestPos follows the same platform motion while active, so it does not drift from
            // the entity it tracks.
            if (active && entityLinks[index] == entityLinks[closestIndex]) {
                closestPos += velocityX[entityLinks[index]];
            }
            for (int i = 0; i <= lastEntityIndex; i++) {
                if (entityLinks[i] == index) {
                    yPositions[i] += velocityY[entityLinks[index]];
                    xPositions[i] += velocityX[entityLinks[index]];
                }
            }
        }
        // oldX is kept so a blocked horizontal move can be measured and undone below.
        short oldX = xPositions[index];
        if (velocityY[index] != 0 || bulletY[index] == 2) {
            yPositions[index] = (short) moveVertically(index, velocityY[index]);
        }
        if (velocityX[index] != 0) {
            byte stepX = velocityX[index];
            byte oldLink = entityLinks[index];
            // A positive result from moveHorizontally starts a fall, unless the carrier is already
            // falling.
            if (moveHorizontally(index, velocityX[index]) > 0 && bulletY[index] != 2) {
                setEntityState(index, 2);
            } else if (oldX + stepX != xPositions[index] && index == ballOwner && bulletY[closestIndex] == 4) {
                entityLinks[index] = (byte) oldLink;
                setEntityState(closestIndex, 0);
                if (entityLinks[ballCarrierIndex] == index) {
                    xPositions[ballCarrierIndex] -= xPositions[index] - oldX + velocityX[index];
                }
            }
        }
        // Horizontal velocity is cleared every frame, so a push moves the carrier for one frame
        // only.
        velocityX[index] = 0;
    }

    private static void updateChaser(int index) {
        int reach = 0;
        switch (bulletY[index]) {
            case 0:
            case 2:
            case 4:
                break;
            case 5:
                // State 5 counts bulletLife up from -50 (set below). It switches to state 3 on
                // reaching -3, which is 47 frames.
                if (++bulletLife[index] == -3) {
                    setEntityState(index, 3);
                }
                return;
            default:
                if (--bulletType[index] < 0) {
                    if (bulletY[index] == 1) {
                        setEntityState(index, 1);
                        break;
                    }
                    setEntityState(index, 5);
                    bulletLife[index] = -50;
                }
                break;
        }
        // Types 99 and above look 60 pixels upward, the others 30.
        int range = bulletX[index] >= 99 ? 60 : 30;
        if (enemyType[index] >= 0) {
            for (int other = 0; other < 2; other++) {
                int dx = xPositions[other] - xPositions[index];
                int reachY = other == 81 ? 32 : 16;
                if (yPositions[index] - yPositions[other] <= range && yPositions[other] - yPositions[index] <= reachY) {
                    if (bulletX[index] >= 99) {
                        // The wide types react within 70 pixels and knock back within 40. The
                        // knocked-back entity gets a 16-frame bulletLife, a -4 vertical kick and a
                        // 2-pixel push away. For type 81, ballDx is set to four times that push
                        // (±8).
                        if (dx <= 70 && dx > -70) {
                            enemyType[index] = 30;
                            setEntityState(index, 4);
                            facingLeft[index] = dx < 0;
                            if (bulletLife[other] == 0 && dx <= 40 && dx > -40) {
                                setEntityState(other, 2);
                                bulletLife[other] = 16;
                                facingLeft[other] = dx >= 0;
                                velocityY[other] = -4;
                                velocityX[other] = (byte) (facingLeft[other] ? 2 : -2);
                                if (bulletX[other] == 81) {
                                    ballDx = velocityX[other] * 4;
                                }
                            }
                        }
                    } else if (bulletLife[other] == 0 && dx <= 14 && dx > -14
                            && (other == entityIndexA || bulletY[other] != 9)) {
                        facingLeft[index] = facingLeft[other] = dx > 0;
                        applyDamage(other, 1);
                    }
                }
            }
        }
        if (enemyType[index] > 0) {
            enemyType[index]--;
        } else if (bulletY[index] == 4) {
            setEntityState(index, 1);
        }
        if (bulletY[index] == 0) {
            setEntityState(index, 1);
        }
        if (bulletY[index] == 1) {
            // enemyType -2 makes the chaser walk right until it reaches its right marker. Then it
            // becomes -3 and enters state 3.
            if (enemyType[index] == -2 && xPositions[index] >= xPositions[entityLinks[index]]) {
                enemyType[index] = -3;
                setEntityState(index, 3);
            }
            if (enemyType[index] < 0) {
                facingLeft[index] = false;
            } else if (xPositions[index] >= xPositions[entityLinks[index]]) {
                facingLeft[index] = true;
            } else if (xPositions[index] <= xPositions[bulletLife[index]]) {
                facingLeft[index] = false;
            }
            velocityX[index] = (byte) (facingLeft[index] ? -2 : 2);
            xPositions[index] += velocityX[index];
        }
    }

    // Returns -1 when a unit is too close, otherwise the index of a unit in range (random if several).
    private static int countNearbyUnits(int index) {
        int count = 0;
        for (int i = 0; i <= lastEntityIndex; i++) {
            int dx = xPositions[i] - xPositions[index];
            // In state 0, distances are measured from a point 32 pixels above the entity.
            int dy = yPositions[i] - (yPositions[index] - (bulletY[index] == 0 ? 32 : 0));
            int dist;
            // Manhattan distance. Anything closer than 50 aborts with -1, except for type 92.
            if ((dist = (dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy)) < 50 && bulletX[index] != 92) {
                return -1;
            }
            if (bulletX[index] == 93 || dist < 100 || bulletX[index] == 92 && bulletY[entityLinks[index]] != 0) {
                // count is the sum of (i + 1) over the entities in range. It identifies one entity
                // exactly only when a single entity matches; a sum above 2 falls back to
                // randomUpTo(1).
                count += i + 1;
            }
        }
        if (count > 2) {
            return randomUpTo(1);
        }
        return count - 1;
    }

    private static void updateDribbler(int index) {
        int dx = 0;
        int dy = 0;
        int timer = 0;
        switch (bulletY[index]) {
            case 0:
            case 4:
                {
                    int unused = 0;
                    int nearest;
                    int found;
                    if ((found = (nearest = countNearbyUnits(index)) >= 0 ? 1 : 0) != 0) {
                        dx = xPositions[nearest] - xPositions[index];
                        dy = yPositions[nearest] - yPositions[index];
                    }
                    if (bulletY[index] == 0) {
                        if (found != 0) {
                            setEntityState(index, 1);
                            if (bulletX[index] == 91) {
                                entityLinks[index] = (byte) nearest;
                                return;
                            }
                        }
                        break;
                    }
                    if (velocityX[index] == 0) {
                        if (found != 0 && bulletLife[index] != 0) {
                            if (bulletX[index] == 93) {
                                facingLeft[index] = xPositions[index] > xPositions[entityLinks[index]];
                                bulletX[entityLinks[index]] = 34;
                                velocityY[velocityX[entityLinks[index]]] = 1;
                                velocityX[index] = 40;
                            } else if (bulletX[index] == 92) {
                                if (bulletLife[index] == -1) {
                                    return;
                                }
                                facingLeft[index] = dx < 0;
                            } else {
                                facingLeft[index] = dx < 0;
                                velocityX[index] = (byte) dx;
                                velocityY[index] = (byte) dy;
                            }
                            setEntityState(index, 3);
                            return;
                        }
                        setEntityState(index, 2);
                        velocityY[index] = 0;
                        return;
                    }
                    // In state 4, velocityX is a wait counter and is counted down to 0 before the
                    // next decision.
                    velocityX[index]--;
                    return;
                }
            case 1:
            case 2:
                // States 1 and 2 move 4 pixels per frame up or down, with velocityY as the
                // distance covered. At 32 (8 frames) the move ends in state 4 or 0, with
                // bulletLife set to 3.
                yPositions[index] += bulletY[index] == 1 ? -4 : 4;
                velocityY[index] += 4;
                if (velocityY[index] >= 32) {
                    velocityY[index] = 0;
                    setEntityState(index, bulletY[index] == 1 ? 4 : 0);
                    bulletLife[index] = 3;
                    return;
                }
                break;
            case 3:
                if (bulletX[index] != 93) {
                    if (--bulletType[index] < 0) {
                        setEntityState(index, 4);
                        velocityX[index] = 6;
                        return;
                    }
                    if (bulletType[index] == 3) {
                        if (bulletX[index] == 91) {
                            bulletLife[index]--;
                            // The shot direction keeps |tx| + |ty| = 6. ty is 6 * vy / (|vx| +
                            // |vy|) plus randomUpTo(2) - 1, so vx = 30 and vy = 10 gives 1 plus
                            // that term. tx takes the sign of vx.
                            int ty = 6 * velocityY[index] / (Math.abs(velocityX[index]) + Math.abs(velocityY[index]))
                                    + randomUpTo(2) - 1;
                            int tx = 6 - Math.abs(ty);
                            int dir = velocityX[index] > 0 ? 1 : -1;
                            allocSlot(1, xPositions[index], yPositions[index], tx * dir, ty);
                            return;
                        }
                        bulletLife[index] = -1;
                        byte target;
                        setEntityState(target = entityLinks[index], 1);
                        // The linked entity is thrown from 10 pixels in front of the thrower and
                        // 10 above it, at 2 across and -3 up.
                        xPositions[target] = (short) (xPositions[index] + (facingLeft[index] ? -10 : 10));
                        yPositions[target] = (short) (yPositions[index] - 10);
                        velocityX[target] = (byte) (facingLeft[index] ? -2 : 2);
                        velocityY[target] = -3;
                        return;
                    }
                    break;
                }
                // Type 93 holds state 3 while its velocityX counter stays positive and
                // countNearbyUnits finds no unit too close. It then resets its link and waits 6
                // frames in state 4.
                if (--velocityX[index] > 0 && countNearbyUnits(index) >= 0) {
                    break;
                }
                bulletX[entityLinks[index]] = 35;
                velocityY[velocityX[entityLinks[index]]] = -1;
                setEntityState(index, 4);
                velocityX[index] = 6;
                bulletLife[index] = 0;
                break;
            default:
                break;
        }
    }

    // Runs the per-frame behaviour for the entity, chosen by its type.
    private static void updateUnit(int index) {
        int flag = 0;
        int count = 0;
        switch (bulletX[index]) {
            case 82:
                updateBall(index);
                break;
            case 83:
                updateSpriteMotion(index);
                return;
            case 84:
            case 85:
                updatePatroller(index);
                return;
            case 86:
            case 87:
                updateCarrier(index);
                return;
            case 91:
            case 92:
            case 93:
                updateDribbler(index);
                return;
            case 94:
                if (playerIndex == entityIndexA) {
                    checkNearbyTarget(index, 0, 10);
                    return;
                }
                break;
            case 95:
            case 101:
                switch (enemyType[index]) {
                    case 0:
                        // The trigger fires when the ball comes within 20 pixels of a point 14
                        // above the entity. That starts the drop in enemyType 1.
                        if (ballX - xPositions[index] < 20 && xPositions[index] - ballX < 20
                                && ballY - (yPositions[index] - 14) < 20 && yPositions[index] - 14 - ballY < 20) {
                            enemyType[index] = 1;
                        }
                        break;
                    case 1:
                        {
                            // The fall speed is capped at 13 pixels per frame.
                            if (velocityY[index] < 13) {
                                velocityY[index]++;
                            }
                            int hit;
                            if ((hit = scanCollision(index, xPositions[index], yPositions[index],
                                    yPositions[index] + velocityY[index])) > 0) {
                                yPositions[index] = (short) hit;
                                enemyType[index] = 2;
                                if (bulletX[index] == 101) {
                                    setEntityState(entityLinks[index], 1);
                                }
                                break;
                            }
                            yPositions[index] += velocityY[index];
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 96:
                switch (bulletY[index]) {
                    case 0:
                        // Scans entities 0 to lastEntityIndex, then jumps to entityRanges[95] up
                        // to entityRanges[96]. Only the first group can take damage, but either
                        // group sets this off.
                        for (int other = 0; other < entityRanges[96]; other++) {
                            int dx = xPositions[other] - xPositions[index];
                            if (bulletLife[other] == 0 && dx < 10 && -dx < 10
                                    && yPositions[other] - 16 <= yPositions[index] && yPositions[other] + 6 > yPositions[index]) {
                                if (other <= lastEntityIndex) {
                                    applyDamage(other, 1);
                                }
                                setEntityState(index, 1);
                                velocityX[index] = -2;
                                velocityY[index] = -5;
                            }
                            if (other == lastEntityIndex) {
                                other = entityRanges[95] - 1;
                            }
                        }
                        break;
                    case 1:
                        {
                            xPositions[index] += velocityX[index];
                            if (++velocityY[index] > 13) {
                                velocityY[index] = 13;
                            }
                            // Dropping to floorY or below removes the entity by setting its type
                            // to 0.
                            if (yPositions[index] + velocityY[index] >= floorY) {
                                bulletX[index] = 0;
                                break;
                            }
                            int hit;
                            if ((hit = scanCollision(index, xPositions[index], yPositions[index],
                                    yPositions[index] + velocityY[index])) > 0) {
                                yPositions[index] = (short) hit;
                                bulletY[index] = 2;
                                break;
                            }
                            yPositions[index] += velocityY[index];
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 97:
                updateRunner(index);
                return;
            case 98:
            case 99:
            case 100:
                updateChaser(index);
                return;
            case 102:
                if (bulletY[index] == 1) {
                    if (--bulletType[index] < 0) {
                        setEntityState(index, 1);
                    }
                    // The entity steps 2 pixels per axis towards its link. It marks the link with
                    // enemyType -1 once within 2 pixels horizontally.
                    xPositions[index] += xPositions[index] < xPositions[entityLinks[index]] ? 2 : -2;
                    yPositions[index] += yPositions[index] < yPositions[entityLinks[index]] ? 2 : -2;
                    if (xPositions[entityLinks[index]] - xPositions[index] < 2) {
                        enemyType[entityLinks[index]] = -1;
                    }
                    // Passing animTimer + 16 removes both this entity and its link.
                    if (xPositions[index] >= animTimer + 16) {
                        byte[] types = bulletX;
                        byte link = entityLinks[index];
                        bulletX[index] = 0;
                        types[link] = 0;
                        return;
                    }
                }
                break;
            case 103:
                switch (bulletY[index]) {
                    case 0:
                        {
                            int dx = xPositions[ballCarrierIndex] - xPositions[index];
                            int dy = yPositions[ballCarrierIndex] - yPositions[index];
                            if (dx < 30 && -dx < 30 && dy < 30 && -dy < 30) {
                                velocityY[index] = -9;
                                velocityX[index] = 4;
                                setEntityState(index, 2);
                                facingLeft[index] = false;
                            }
                            break;
                        }
                    case 1:
                        {
                            xPositions[index] += velocityX[index];
                            int hit;
                            if ((hit = scanCollision(index, xPositions[index], yPositions[index] - 4,
                                    yPositions[index] + 4)) < 0) {
                                setEntityState(index, 2);
                                velocityY[index] = -6;
                            } else {
                                yPositions[index] = (short) hit;
                            }
                            // Reaching 30 pixels past the entity linked to its target sets the
                            // target's enemyType to -2, which the chaser code above acts on.
                            if (xPositions[index] >= xPositions[entityLinks[enemyType[index]]] + 30) {
                                setEntityState(index, 3);
                                enemyType[enemyType[index]] = -2;
                            }
                            break;
                        }
                    case 2:
                        {
                            xPositions[index] += velocityX[index];
                            velocityY[index]++;
                            int hit;
                            if ((hit = scanCollision(index, xPositions[index], yPositions[index],
                                    yPositions[index] + velocityY[index])) < 0) {
                                yPositions[index] += velocityY[index];
                                break;
                            }
                            yPositions[index] = (short) hit;
                            setEntityState(index, 1);
                            velocityX[index] = 3;
                            break;
                        }
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    private static void updateBall(int index) {
        xPositions[index] += velocityX[index];
        facingLeft[index] = velocityX[index] < 0;
        int flag = 0;
        for (int i = 0; i <= lastEntityIndex; i++) {
            int dx = xPositions[i] - xPositions[index];
            int reach = i == ballCarrierIndex ? 16 : 32;
            switch (bulletY[index]) {
                case 3:
                    // State 3 falls through into the contact check used by states 1 and 2. An
                    // entity ahead within 20 pixels, with bulletLife 0, starts a hop at -5.
                    if ((dx > 0 ? 1 : 0) == (velocityX[index] > 0 ? 1 : 0) && dx < 20 && -dx < 20 && bulletLife[i] == 0) {
                        setEntityState(index, 1);
                        velocityY[index] = -5;
                    }
                case 1:
                case 2:
                    if (bulletLife[i] == 0 && dx < 10 && -dx < 10
                            && yPositions[i] - reach < yPositions[index] && yPositions[index] - 10 < yPositions[i]) {
                        applyDamage(i, 1);
                        facingLeft[i] = velocityX[index] > 0;
                        // After a hit, the ball heads back towards its home entity (enemyType) at
                        // 3 pixels per frame.
                        velocityX[index] = (byte) (xPositions[index] > xPositions[enemyType[index]] ? -3 : 3);
                    }
                    break;
                default:
                    break;
            }
        }
        // bulletLife and entityLinks index the left and right bound entities. Passing either one
        // reverses the ball.
        if (velocityX[index] > 0 && xPositions[index] > xPositions[entityLinks[index]]
                || velocityX[index] < 0 && xPositions[index] < xPositions[bulletLife[index]]) {
            velocityX[index] = (byte) -velocityX[index];
        }
        // Within 3 pixels of home while in any state other than 0, the ball stops and clears the
        // home entity's bulletLife.
        if (bulletY[index] != 0 && xPositions[index] - xPositions[enemyType[index]] < 3
                && xPositions[enemyType[index]] - xPositions[index] < 3) {
            setEntityState(index, 0);
            velocityX[index] = 0;
            bulletLife[enemyType[index]] = 0;
        }
        switch (bulletY[index]) {
            case 1:
                if (velocityY[index] >= 0) {
                    setEntityState(index, 2);
                }
                break;
            case 2:
                break;
            case 3:
                {
                    if (--bulletType[index] < 0) {
                        setEntityState(index, 3);
                    }
                    int hit;
                    if ((hit = scanCollision(index, xPositions[index], yPositions[index] - 4,
                            yPositions[index] + 4)) < 0) {
                        setEntityState(index, 1);
                        velocityY[index] = -5;
                    } else {
                        yPositions[index] = (short) hit;
                    }
                    int dxBall;
                    if (((dxBall = xPositions[enemyType[index]] - xPositions[index]) > 0 ? 1 : 0)
                            == (velocityX[index] > 0 ? 1 : 0) && dxBall < 30 && -dxBall < 30) {
                        setEntityState(index, 1);
                        velocityY[index] = -7;
                    }
                }
            // State 3 falls through to return, so only states 1 and 2 reach the gravity step
            // below.
            default:
                return;
        }
        int hit;
        // The collision test uses the current velocityY, and the post-increment adds gravity
        // before the move is applied. Landing sets a speed of ±3 and state 3.
        if ((hit = scanCollision(index, xPositions[index], yPositions[index], yPositions[index] + velocityY[index]++)) < 0) {
            yPositions[index] += velocityY[index];
            return;
        }
        yPositions[index] = (short) hit;
        velocityX[index] = (byte) (velocityX[index] > 0 ? 3 : -3);
        setEntityState(index, 3);
    }
}
