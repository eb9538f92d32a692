import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static byte[] cellY;
    private static final byte[] cellScratchC = new byte[1];
    public static boolean loaded;
    public static int frameCounter = 0;
    public static int selectedIndex = -1;
    public static Image background;
    public static final int[] sizeTable = {24, 96, 80, 11};
    private static final byte[] cellScratchA = new byte[1];
    private static final byte[] cellScratchB = new byte[1];
    public static byte[] spriteOffsetX;
    public static byte[] spriteOffsetY;
    public static short[] frameOffsets;
    public static byte[] bitmapB;
    public static Image[] tileImages;
    public static int cameraX2;
    public static short[] frameTable;
    public static int nextState;
    public static int comboCount2;
    private static boolean paused;
    public static Graphics activeGraphics;
    public static int animTick;
    public static int ammo2;
    public static int levelCount;
    public static int lastSlot;
    private static int playerIndex, entityIndexA, ballCarrierIndex, mapWidth;
    private static byte[] tileMap, entityRanges;
    private static int fadeLevel, fadeStep, fadeTarget, fadeDelay, dirtyFlags, animPhase, animHalf, entityCount, enemyCount;
    private static short[] xPositions, yPositions, enemyType;
    private static byte[] bulletX, bulletY, bulletType, bulletLife, velocityX, velocityY;
	private static byte[] entityLinks;
    private static boolean[] facingLeft;
    private static short[] healthValues, damageValues, iconFrame;
    private static byte[] flagsA, flagsB;
    private static byte[] activeBytes;
	
    public static boolean boostActive;
    public static int cursorCol;
    public static int counterY;
    public static int movingBlockIndex;
    public static int cameraX;
    public static int blockStartX, blockStartY, altSpawnX, altSpawnY;
    public static int counter;
    public static int gameMode;
    public static boolean debugFlag;
    private static boolean wasPressed;
    private static boolean dirty;
    private static int flashStart;
    public static int cameraPixelX, cameraPixelY;
    public static int offsetX, offsetY;
    public static boolean mapDirty;
    public static final Image backBuffer;
    public static Image titleImage;
    public static Graphics backGraphics;
    private static Graphics frontGraphics;
    private static Image hudImage;
    public static final int[] soundChannels;
    public static final int[] musicChannels;
    private static byte[] dialogText;
    private static byte[] dialogSpeakers;
    private static int dialogIndex;
    public static long animStart;
	
	/**
	 * Fields are read in a fixed order that must match the writer exactly; any reordering shifts
	 * every later value.
	 */
	private static void loadGame() {
        try {
            DataInputStream stream = openRecordForRead("ss_save");
            levelCount = stream.readByte();
            // loadData runs between the level byte and the rest because it depends on levelCount
            // and sets entityCount and enemyCount, which size the arrays read below.
            System.gc();
            loadData();
            System.gc();
            lastSlot = stream.readByte();
            animTick = stream.readInt();
            cameraPixelX = stream.readInt();
            cameraPixelY = stream.readInt();
            cameraX = stream.readInt();
            dirtyFlags = stream.readInt();
            ballOwner = stream.readByte();
            closestIndex = stream.readByte();
            movingBlockIndex = stream.readInt();
            currentRow = stream.readByte();
            airTime = stream.readByte();
            ballDx = stream.readByte();
            blockStartX = stream.readInt();
            blockStartY = stream.readInt();
            altSpawnX = stream.readInt();
            altSpawnY = stream.readInt();
            ammo2 = stream.readInt();
            fadeTarget = stream.readInt();
            playerIndex = stream.readByte();
            counterY = stream.readByte();
            wasPressed = stream.readBoolean();
            boostActive = stream.readBoolean();
            debugFlag = stream.readBoolean();
            cursorCol = stream.readByte();
            // The first arrays are entityCount long, the next group enemyCount long, and the last
            // group has fixed 20-slot length.
            bulletX = readByteArray(stream, entityCount);
            xPositions = readShortArray(stream, entityCount);
            yPositions = readShortArray(stream, entityCount);
            velocityX = readByteArray(stream, entityCount);
            velocityY = readByteArray(stream, entityCount);
            bulletY = readByteArray(stream, enemyCount);
            bulletType = readByteArray(stream, enemyCount);
            bulletLife = readByteArray(stream, enemyCount);
            facingLeft = readBooleanArray(stream, enemyCount);
            enemyType = readShortArray(stream, enemyCount);
            entityLinks = readByteArray(stream, enemyCount);
            activeBytes = readByteArray(stream, 20);
            healthValues = readShortArray(stream, 20);
            damageValues = readShortArray(stream, 20);
            iconFrame = readShortArray(stream, 20);
            flagsA = readByteArray(stream, 20);
            flagsB = readByteArray(stream, 20);
            // The HUD image is rebuilt from the loaded state, and dialogIndex -1 forces the next
            // frame to snap the camera rather than ease it.
            drawHud();
            dialogIndex = -1;
        } catch (Exception exception) {
        }
    }
    public static int statLevel, statAttack, ringCol, ringRow;
	
	
    private static void initBuffers() {
        hudImage = Image.createImage(128, 18);
        frontGraphics = hudImage.getGraphics();
        tileImages = new Image[16];
    }
    public static int cameraMaxX, cameraMaxY;
    
    private static final void redrawMap() {
        System.gc();
        // Converts camera pixels to tile coordinates; 16-pixel tiles, so pixel 40 gives tile 2.
        statLevel = cameraPixelX >> 4;
        statAttack = cameraPixelY >> 4;
        offsetY = 0;
        offsetX = 0;
        ringRow = 0;
        ringCol = 0;
        for (int i = 0; i < 9; i++) {
            soundChannels[i] = statLevel + i;
        }
        for (int i = 0; i < 8; i++) {
            musicChannels[i] = statAttack + i;
        }
        for (int x = 0, screenX = 0; x < 9; x++, screenX += 16) {
            for (int y = 0, screenY = 0; y < 8; y++, screenY += 16) {
                // The byte is masked to 0..255 because tile types at or above 128 would otherwise
                // read as negative indices.
                int tileType = 0xFF & tileMap[musicChannels[y] * mapWidth + soundChannels[x]];
                backGraphics.setClip(screenX, screenY, 16, 16);
                // dialogText and dialogSpeakers give each tile type's source offset inside
                // titleImage; the 16x16 clip cuts one tile out of that sheet.
                backGraphics.drawImage(titleImage, screenX - dialogText[tileType], screenY - dialogSpeakers[tileType], 0);
                // Tile types from 86 upward also draw an overlay sprite group looked up in table
                // 89 at tileType - 86.
                if (tileType >= 86) {
                    drawSpriteGroup(backGraphics, getDatabaseByte(89, tileType - 86), screenX, screenY);
                }
            }
        }
        // Clearing mapDirty here lets scrollMap go back to single-strip updates on the next frame.
        mapDirty = false;
    }
    public static int cameraLag;
    
    // Scrolls the ring-buffered tile map by one column/row, or redraws it completely on larger jumps
    private static final void scrollMap() {
        // The visible map is a 9x8 grid of 16-pixel tiles kept in backBuffer as a ring; ringCol
        // and ringRow mark which buffer column and row currently hold the leftmost and topmost
        // on-screen tile.
        int lastLevel = statLevel;
        int lastAttack = statAttack;
        statLevel = cameraPixelX >> 4;
        statAttack = cameraPixelY >> 4;
        int scrollDeltaX = statLevel - lastLevel;
        int scrollDeltaY = statAttack - lastAttack;
        // A jump of two or more tiles in either axis, or a pending mapDirty, cannot be patched
        // with one strip, so the whole buffer is redrawn instead.
        if ((Math.abs(scrollDeltaX) >= 2 || Math.abs(scrollDeltaY) >= 2) || mapDirty) {
            redrawMap();
            return;
        }
        if (scrollDeltaX != 0) {
            int tileX;
            int offsetIndexX;
            // Scrolling left steps the ring start back first, then fills that slot with the new
            // leftmost tile column, statLevel.
            if (scrollDeltaX < 0) {
                ringCol--;
                if (ringCol < 0) {
                    ringCol = 8;
                }
                tileX = statLevel;
                offsetIndexX = ringCol;
            } else {
                // Scrolling right reuses the slot that was leftmost, fills it with the new
                // rightmost column statLevel + 8, then advances the ring start past it.
                offsetIndexX = ringCol;
                ringCol++;
                if (ringCol == 9) {
                    ringCol = 0;
                }
                tileX = statLevel + 9 - 1;
            }
            // soundChannels maps each buffer column to the map column it now holds, so later row
            // redraws read the right tiles.
            soundChannels[offsetIndexX] = tileX;
            // The buffer wraps, so the screen starts drawing at ringCol * 16 pixels into it; with
            // ringCol 3 that is 48.
            offsetX = ringCol << 4;
            int screenX = offsetIndexX << 4;
            for (int y = 0, screenY = 0; y < 8; y++, screenY += 16) {
                int tileType = 0xFF & tileMap[musicChannels[y] * mapWidth + tileX];
                backGraphics.setClip(screenX, screenY, 16, 16);
                backGraphics.drawImage(titleImage, screenX - dialogText[tileType], screenY - dialogSpeakers[tileType], 0);
                if (tileType >= 86) {
                    drawSpriteGroup(backGraphics, getDatabaseByte(89, tileType - 86), screenX, screenY);
                }
            }
        }
        // The vertical strip runs after the horizontal one, so it uses the already updated
        // soundChannels and redraws the corner tile with the new column.
        if (scrollDeltaY != 0) {
            int tileY;
            int offsetIndexY;
            if (scrollDeltaY < 0) {
                ringRow--;
                if (ringRow < 0) {
                    ringRow = 7;
                }
                tileY = statAttack;
                offsetIndexY = ringRow;
            } else {
                offsetIndexY = ringRow;
                ringRow++;
                if (ringRow == 8) {
                    ringRow = 0;
                }
                tileY = statAttack + 8 - 1;
            }
            // musicChannels maps each buffer row to the map row it holds; eight rows wrap at 8
            // where columns wrap at 9.
            musicChannels[offsetIndexY] = tileY;
            offsetY = ringRow << 4;
            int screenY = offsetIndexY << 4;
            for (int x = 0, screenX = 0; x < 9; x++, screenX += 16) {
                int tileType = 0xFF & tileMap[tileY * mapWidth + soundChannels[x]];
                backGraphics.setClip(screenX, screenY, 16, 16);
                backGraphics.drawImage(titleImage, screenX - dialogText[tileType], screenY - dialogSpeakers[tileType], 0);
                if (tileType >= 86) {
                    drawSpriteGroup(backGraphics, getDatabaseByte(89, tileType - 86), screenX, screenY);
                }
            }
        }
    }

    private static final void drawBackground() {
        // The sub-tile scroll (low 4 bits) plus the ring offset place the wrapped buffer; four
        // copies cover the split where the ring wraps in both axes.
        int screenX = -(cameraPixelX & 0xf) - offsetX;
        int screenY = -(cameraPixelY & 0xf) - offsetY;
        // The play area is 128x110; the top 18 pixels are covered afterwards by the HUD image.
        activeGraphics.setClip(0, 0, 128, 110);
        activeGraphics.drawImage(backBuffer, screenX, screenY, 0);
        // The horizontal copy is placed at 128 + 16 because the buffer is nine tiles, 144 pixels,
        // wide.
        activeGraphics.drawImage(backBuffer, 128 + screenX + 16, screenY, 0);
        // The vertical copy is placed at 128 because the buffer is eight tiles, 128 pixels, tall.
        activeGraphics.drawImage(backBuffer, screenX, 128 + screenY, 0);
        activeGraphics.drawImage(backBuffer, 128 + screenX + 16, 128 + screenY, 0);
    }

    /**
     * The HUD is drawn once into hudImage and blitted each frame, so it must be redrawn whenever
     * the player, life count or cursorCol changes.
     */
    private static final void drawHud() {
        frontGraphics.setClip(0, 0, 128, 18);
        drawSpriteGroup(frontGraphics, 245, 0, 0);
        drawSpriteGroup(frontGraphics, 246 + playerIndex, 0, 0);
        // enemyType of the player entity is drawn as that many icons 14 pixels apart.
        for (int i = 0; i < enemyType[playerIndex]; i++) {
            drawSpriteGroup(frontGraphics, 248, 40 + i * 14, 5);
        }
        drawNumber(frontGraphics, 0, cursorCol, 118, 5, 2);
    }

    private static final void drawHudImage() {
        activeGraphics.setClip(0, 0, 128, 18);
        activeGraphics.drawImage(hudImage, 0, 0, 0);
    }

    /**
     * Draws entities start to end inclusive; for several types velocityX holds the index of a
     * linked entity rather than a speed.
     */
    private static void drawEntities(int start, int end) {
        for (int i = start; i <= end; i++) {
            byte entityType = bulletX[i];
            int drawX = xPositions[i] - cameraPixelX;
            int drawY = yPositions[i] - cameraPixelY;
            int frame = 0, clipHeight = 110;
            switch (entityType) {
                case 5: // fall through
                case 6: // fall through
                case 7: {
                    if (velocityX[i] > 0) {
                        frame = (entityType - 5) * 5 + getDatabaseByte(91, velocityX[i] % 16);
                    } else {
                        frame = getDatabaseByte(0, entityType);
                    }
                    break;
                }
                case 14: {
                    if (velocityY[i] >= 0) {
                        frame = getDatabaseByte(0, entityType) + ((velocityX[i] / 2) & 1);
                    } else {
                        frame = 0;
                    }
                    break;
                }
                case 15: // fall through
                case 16: {
                    frame = getDatabaseByte(0, entityType);
                    if ((dirtyFlags & 0x04) == 0) {
                        drawSpriteGroup(249, xPositions[i] - cameraPixelX - animHalf, yPositions[i] - cameraPixelY - 15 - animPhase);
                    }
                    break;
                }
                case 20: // fall through
                case 21: // fall through
                case 22: // fall through
                case 55: // fall through
                case 56: // fall through
                case 57: // fall through
                case 62: // fall through
                case 63: // fall through
                case 64: {
                    // Linked types skip entities more than 64 pixels off the top or left or past
                    // the play area.
                    if ((drawX > 128) || (drawY > 110) || (drawX < -64) || (drawY < -64)) {
                        continue;
                    }
                    frame = getDatabaseByte(0, entityType) + yPositions[velocityX[i]] % 3;
                    if (bulletX[velocityX[i]] == 58) {
                        // The clip height hides the part of the sprite below a linked entity at
                        // the same x in the same column.
                        if ((xPositions[velocityX[i]] == xPositions[i]) && (entityType <= 57)) {
                            clipHeight = yPositions[velocityX[i]] - cameraPixelY - 32;
                        } else if ((bulletX[velocityX[velocityX[i]]] == 59) && (xPositions[velocityX[velocityX[i]]] == xPositions[i]) && (entityType <= 57)) {
                            clipHeight = yPositions[velocityX[velocityX[i]]] - cameraPixelY - 38;
                        }
                    } else if ((bulletX[velocityX[i]] == 88) && (xPositions[velocityX[i]] == xPositions[i]) && (entityType <= 57)) {
                        clipHeight = yPositions[velocityX[i]] - cameraPixelY - 25;
                    }
                    break;
                }
                case 25: {
                    if ((0x01 & animTick) == 0) {
                        frame = getDatabaseByte(0, entityType);
                    } else {
                        frame = 0;
                    }
                    break;
                }
                case 26: {
                    frame = getDatabaseByte(0, entityType);
                    activeGraphics.setClip(fadeLevel - cameraPixelX, fadeTarget - cameraPixelY, fadeStep - fadeLevel, fadeDelay - fadeTarget);
                    activeGraphics.setColor(0x008D8BAB);
                    activeGraphics.fillRect(fadeLevel - cameraPixelX, fadeTarget - cameraPixelY, fadeStep - fadeLevel, fadeDelay - fadeTarget);
                    break;
                }
                case 29: // fall through
                case 30: {
                    frame = getDatabaseByte(0, entityType) + (velocityY[i] >= 0 ? (0x01 & animTick) : 0);
                    break;
                }
                case 31: {
                    frame = getDatabaseByte(0, entityType) + velocityY[i];
                    break;
                }
                case 33: {
                    frame = getDatabaseByte(0, entityType);
                    // Type 33 is drawn as two clipped pieces whose split depends on velocityX,
                    // then skips the common draw.
                    int srcHeight = drawY + velocityX[i] - 48;
                    drawSpriteGroupClipped(frame, drawX, drawY, srcHeight, 110);
                    frame = 185;
                    drawSpriteGroupClipped(frame, drawX, drawY + velocityX[i] - 48, 0, 110);
                    continue;
                }
                case 41: {
                    if (velocityX[i] < 0) {
                        frame = getDatabaseByte(0, entityType);
                    } else {
                        frame = 0;
                    }
                    break;
                }
                case 51: {
                    if ((dirtyFlags & 1) == 0) {
                        drawSpriteGroup(249, xPositions[i] - cameraPixelX - animHalf, yPositions[i] - cameraPixelY - 5 - animPhase);
                    }
                    break;
                }
                case 52: // fall through
                case 53: {
                    int frameTemp = entityType == 53 ? 0 : 6;
                    int limitY = entityType == 53 ? fadeTarget : yPositions[velocityX[i]] - 6;
                    if (velocityY[i] > 0) {
                        // Draws velocityY segments of 16 pixels, clipped at limitY, with an end
                        // cap once a segment reaches it.
                        for (int j = 0; j < velocityY[i]; j++) {
                            if (j == 0) {
                                frame = frameTemp + 206 + (0x01 & animTick);
                            } else {
                                frame = frameTemp + 208 + (0x01 & animTick);
                            }
                            drawSpriteGroupClipped(frame, drawX, drawY + (j * 16), 0, limitY - cameraPixelY);
                            if ((yPositions[i] + ((j + 1) * 16)) >= limitY) {
                                frame = frameTemp + 210 + (0x01 & animTick);
                                drawSpriteGroup(frame, drawX, limitY - cameraPixelY);
                            }
                        }
                    }
                    frame = 0;
                    break;
                }
                case 58: {
                    if ((dirtyFlags & 16) == 0) {
                        drawSpriteGroup(249, xPositions[i] - cameraPixelX - animHalf, yPositions[i] - cameraPixelY - 20 - animPhase);
                    }
                    if (entityLinks[ballCarrierIndex] != i) {
                        drawSpriteGroupClipped(155, drawX, drawY, 0, 110);
                    }
                    frame = getDatabaseByte(0, entityType);
                    break;
                }
                default: {
                    frame = getDatabaseByte(0, entityType);
                    break;
                }
            }
            drawSpriteGroupClipped(frame, drawX, drawY, 0, clipHeight);
        }
    }
    
    private static void updateFrame2() {
        long currentTimeHalf = System.currentTimeMillis();
        // A gap of over 1200 ms between frames sets loaded.
        if ((animStart != 0) && (currentTimeHalf - animStart) > 1200) {
            loaded = true;
        }
        animStart = currentTimeHalf;
        // cameraLag is the player's height below the camera top; it eases by 4 per frame toward
        // 80, 44 or 89 depending on state.
        if (bulletY[playerIndex] == 8) {
            cameraLag = Math.max(cameraLag - 4, 80);
        } else if ((counter > 10) && ((comboCount2 & 64) != 0)) {
            cameraLag = Math.max(cameraLag - 4, 44);
        } else {
            cameraLag = Math.min(cameraLag + 4, 89);
        }
        if (enemyType[playerIndex] != 0) {
            cameraPixelY = yPositions[playerIndex] - cameraLag;
        }
        int drawX;
        // When the followed entity changes the camera snaps to it; otherwise it moves at most 4
        // pixels per frame toward the target.
        if (dialogIndex != playerIndex) {
            dialogIndex = playerIndex;
            // The camera looks ahead: the player sits 96 pixels from the left when facing left and
            // 32 when facing right, clamped to 0..cameraMaxX.
            cameraPixelX = Math.max(Math.min(xPositions[playerIndex] - (facingLeft[playerIndex] ? 96 : 32), cameraMaxX), 0);
            if (bulletY[playerIndex] == 8) {
                cameraPixelY = yPositions[playerIndex] - 80;
            } else {
                cameraPixelY = yPositions[playerIndex] - 89;
            }
            cameraX = xPositions[playerIndex];
        } else {
            drawX = cameraPixelX + (xPositions[playerIndex] - cameraX);
            cameraPixelX = Math.min(Math.max(xPositions[playerIndex] - (facingLeft[playerIndex] ? 96 : 32), drawX - 4), drawX + 4);
            cameraPixelX = Math.max(Math.min(cameraPixelX, cameraMaxX), 0);
        }
        cameraPixelY = Math.max(Math.min(cameraPixelY, cameraMaxY), 0);
        // cameraLag is recomputed after clamping so easing resumes from the real on-screen offset
        // at map edges.
        cameraLag = yPositions[playerIndex] - cameraPixelY;
        scrollMap();
        drawBackground();
        int tileFrame;
        // Tile frames 77..83 under the ball carrier in state 9 get an extra sprite at frame + 1,
        // aligned to the 16-pixel tile grid.
        if ((bulletY[ballCarrierIndex] == 9) && (tileFrame = getDatabaseByte(89, (tileMap[(yPositions[ballCarrierIndex] >> 4) * mapWidth + (xPositions[ballCarrierIndex] >> 4)] & 0xff) - 86)) >= 77 && tileFrame <= 83) {
            drawSpriteGroup(tileFrame + 1, (xPositions[ballCarrierIndex] & ~15) - cameraPixelX, (yPositions[ballCarrierIndex] & ~15) - cameraPixelY);
        }
        // Draw order sets layering: first entity range, overlays, actors back to front, second
        // range, then the 20 effect slots, HUD and fades.
        drawEntities(eventIndex, eventState);
        for (int i = entityRanges[58]; i < entityRanges[59]; i++) {
            drawSpriteGroupClipped(155, xPositions[i] - cameraPixelX, yPositions[i] - cameraPixelY, 0, 110);
        }
        for (int i = entityCount - 1; i >= 0; i--) {
            int typeIndex;
            // Only entity types 80 and above are actors; their frame table starts are looked up in
            // table 88 at type - 80.
            if ((typeIndex = bulletX[i] - 80) >= 0) {
                if ((xPositions[i] <= cameraPixelX - 32) || (xPositions[i] >= (128 + cameraPixelX + 32)) || (yPositions[i] <= cameraPixelY - 16) || (yPositions[i] >= (110 + cameraPixelY + 16) << 1)) {
                    continue;
                }
                int frame = -1;
                int clipHeight = 110;
                int entityTypeFrame = getDatabaseByte(88, typeIndex);
                switch (bulletX[i]) {
                    case 80: {
                        if ((bulletY[i] == 2) && (velocityY[i] > 0) && (bulletLife[i] == 0)) {
                            frame = 6;
                        } else if (bulletY[i] == 9) {
                            frame = 0;
                        } else if (bulletLife[i] != 0) {
                            frame = getDatabaseByte(entityTypeFrame + 3, 0);
                        }
                        break;
                    }
                    case 81: {
                        if (bulletLife[i] != 0) {
                            frame = (bulletY[i] == 8 ? 32 : getDatabaseByte(entityTypeFrame + 3, 0));
                        } else {
                            frame = getDatabaseByte(entityTypeFrame + bulletY[i], bulletType[i]);
                        }
                        break;
                    }
                    case 83: {
                        if ((dirtyFlags & 8) == 0) {
                            drawSpriteGroup(249, xPositions[i] - cameraPixelX - animHalf, yPositions[i] - cameraPixelY - 20 - animPhase);
                        }
                        break;
                    }
                    case 86: // fall through
                    case 87: {
                        if ((dirtyFlags & 2) == 0) {
                            drawSpriteGroup(249, xPositions[i] - cameraPixelX - animHalf, yPositions[i] - cameraPixelY - 30 - animPhase);
                        }
                        break;
                    }
                    case 91: // fall through
                    case 92: // fall through
                    case 93: {
                        clipHeight = enemyType[i] - cameraPixelY;
                        break;
                    }
                    case 94: {
                        if ((dirtyFlags & 32) == 0) {
                            drawSpriteGroup(249, xPositions[i] - cameraPixelX - animHalf, yPositions[i] - cameraPixelY - 1 - animPhase);
                        }
                        break;
                    }
                }
                // A frame of -1 means no case chose one, so the state and sub-frame pick the
                // default animation frame.
                if (frame < 0) {
                    frame = getDatabaseByte(entityTypeFrame + bulletY[i], bulletType[i]);
                }
                drawSpriteGroupFlipped(frame, xPositions[i] - cameraPixelX, yPositions[i] - cameraPixelY, clipHeight, facingLeft[i]);
            }
        }
        drawEntities(eventFlag, eventTimer);
        for (int i = entityRanges[88]; i < entityRanges[89]; i++) {
            drawSpriteGroupClipped(178, xPositions[i] - cameraPixelX, yPositions[i] - cameraPixelY, 0, 110);
        }
        for (int i = 0; i < 20; i++) {
            byte type;
            if ((type = activeBytes[i]) != 0) {
                drawSpriteGroupFlipped(getDatabaseByte(1, type), healthValues[i] - cameraPixelX, damageValues[i] - cameraPixelY, 110, flagsA[i] < 0);
            }
        }
        drawHudImage();
        // Horizontal black bands that grow and shrink over 16 ticks
        if (dirty) {
            // The bands grow for 8 ticks and shrink for 8; at tick 4 each band is 4*13/7 = 7
            // pixels, the last one 4*19/7 = 10.
            int fadeTime = animTick - flashStart;
            if (fadeTime >= 16) {
                dirty = false;
            } else {
                int hR = fadeTime <= 8 ? fadeTime : 16 - fadeTime;
                int rR = hR * 13 / 7;
                int cR = hR * 19 / 7;
                activeGraphics.setColor(0);
                activeGraphics.setClip(0, 0, 128, 110);
                for (int y = 0; y < 8; y++) {
                    if (y == 7) {
                        activeGraphics.fillRect(0, y * 13, 128, cR);
                    } else {
                        activeGraphics.fillRect(0, y * 13, 128, rR);
                    }
                }
            }
        }
        // While bounceFlag is set the whole play area flashes on every other tick.
        if (bounceFlag && ((0x01 & animTick) == 0)) {
            activeGraphics.setColor(16768477);
            activeGraphics.setClip(0, 0, 128, 110);
            activeGraphics.fillRect(0, 0, 128, 110);
        }
    }
    
    private static final int[] cheatValues;
    private static final int[] cheatMasks;
    public static int cheatBuffer;
    public static int lastTileType;
    public static int ballDx;
    public static int airTime;
    
    private static void handleKey(int code, int action) {
        int i;
        // Key codes 48..63 are shifted into the cheat-code buffer
        if ((code >> 4) == 3) {
            cheatBuffer = ((cheatBuffer << 4) + (code & 15));
            for (i = 0; i < 4; i++)  {
                // Each cheat matches when the masked recent digits equal its value; several may
                // fire on the same key.
                if ((cheatBuffer & cheatMasks[i]) == cheatValues[i]) {
                    switch (i) {
                        case 0: {
                            debugFlag = !debugFlag;
                            break;
                        }
                        case 3: {
                            if (levelCount <= 7) {
                                restartLevel();
                            }
                        }
                    }
                }
            }
        } else {
            cheatBuffer = -1;
        }
        switch (action) {
            // Action codes handled here return early, so key code -1001 is only checked for other
            // actions.
            case 6: {
                return;
            }
            case 110: {
                gameMode = action;
                return;
            }
            case 8: {
                aiActive = true;
                return;
            }
            case 120:
            case 10:
            case 1: {
                gameMode = action;
                return;
            }
            case 7: {
                // Starts the band effect only if it is not already running, so a second press
                // cannot restart it.
                if (!dirty) {
                    dirty = true;
                    active = false;
                    flashStart = animTick;
                    chaseActive = false;
                    return;
                }
                return;
            }
            case 22: {
                loaded = !loaded;
                return;
            }
        }
        switch (code) {
            case -1001: {
                nextState = 113;
                break;
            }
            default: {
                break;
            }
        }
    }
    public static boolean active;
    public static boolean chaseActive;
    
    private static void resetLevel() {
        // Both reset entities lose speed and life and return to their stored spawn points with no
        // links.
        velocityX[entityIndexA] = velocityX[ballCarrierIndex] = velocityY[entityIndexA] = velocityY[ballCarrierIndex] = bulletLife[entityIndexA] = bulletLife[ballCarrierIndex] = 0;
        lastTileType = 0;
        xPositions[entityIndexA] = (short) blockStartX;
        yPositions[entityIndexA] = (short) blockStartY;
        entityLinks[entityIndexA] = -1;
        xPositions[ballCarrierIndex] = (short) altSpawnX;
        yPositions[ballCarrierIndex] = (short) altSpawnY;
        entityLinks[ballCarrierIndex] = -1;
        setEntityState(ballCarrierIndex, 0);
        setEntityState(entityIndexA, 0);
        ballDx = 0;
        cameraPixelX = Math.max(Math.min(xPositions[playerIndex] - (facingLeft[playerIndex] ? 96 : 32), cameraMaxX), 0);
        // Unlike the frame update, the vertical position is not clamped here; the next frame
        // clamps it.
        cameraPixelY = yPositions[playerIndex] - 89;
        cameraX = xPositions[playerIndex];
    }

    private static final void setEntityState(int index, int state) {
        bulletY[index] = (byte) state;
        // frameTable holds start offsets, so the number of frames in a state is the gap to the
        // next entry; bulletType gets that count minus one.
        int frameIdx = getDatabaseByte(88, bulletX[index] - 80) + state;
        bulletType[index] = (byte) (frameTable[frameIdx + 1] - frameTable[frameIdx] - 1);
    }
    public static boolean bounceFlag;
    public static int currentRow, ballOwner, closestIndex;
    public static int eventIndex, eventState, eventFlag, eventTimer;
    
    public static boolean aiActive;
}
