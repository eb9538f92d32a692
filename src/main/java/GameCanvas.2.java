import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static final int[] sizeTable = new int[]{24, 96, 80, 11};
    private static Command backCommand;
    public static boolean loaded = false;
    public static int frameCounter = 0;
    public static int selectedIndex = -1;
    private static long startTime;
    public static Image background = null;
    private static final int[] defaultSlots = new int[]{31, 1, 0};
    private static final byte[][] glyphOffsetsX = new byte[1][];
    private static final byte[][] glyphWidths = new byte[1][];
    private static final byte[] cellScratchA = new byte[1];
    private static final byte[] cellScratchB = new byte[1];
    public static byte[] textData;
    public static byte[] byteBuffer;
    public static byte[] spriteOffsetX;
    public static byte[] spriteOffsetY;
    public static byte[] columnData;
    public static byte[] bitmapA;
    public static short[] frameOffsets;
    public static byte[] bitmapB;
    public static byte[] cellY;
    public static short[] cellSprite;
    public static Image[] tileImages;
    private static RecordStore recordStore;
    public static long elapsedTime;
    private static final Random random = new Random();
    public static int selectedIndex2;
    public static int cameraX2;
    public static byte[] mapData;
    public static short[] frameTable;
    public static int gameState = 101;
    public static int nextState;
    public static int comboCount2;
    public static boolean needsRedraw = true;
    private static boolean paused;
    public static int currentState;
    public static Graphics activeGraphics;
    public static int difficulty;
    public static int levelCount;
    public static int currentMode;
    public static int lastSlot;
    private static byte[] bulletY;
    private static byte[] bulletType;
    private static byte[] bulletLife;
    private static byte[] velocityX;
    private static byte[] velocityY;
    private static byte[] entityLinks;
    private static byte[] flagsA;
    private static byte[] activeBytes;
    public static boolean flagB;
    public static int cursorCol;
    public static int lastPlayerHealth = 0;
    public static int lastPartnerHealth = 0;
    public static int movingBlockIndex;
    public static int altSpawnX = 0;
    public static int cameraFlag = 0;
    public static int counter;
    public static int gameMode = 0;
    public static boolean debugFlag = false;
    public static boolean saveValid = false;
    public static int cameraLag;
    public static boolean mapDirty = false;
    public static Image titleImage;
    public static Graphics backGraphics;
    public static long animStart;
    public static int cheatBuffer;
    public static int eventResult;
    public static int itemTotal;
    public static int cursor;
    public static int scrollTop;
    public static boolean keyHeld;
    public static Image gameImage;
    public static int doorX;
    public static int doorY;
    public static final int[] keyTable;
    public static final int[] menuTargets;
    public static final int[] musicIds;
    public static final int[] effectIds;
    public static int lineCount;
    public static int linesPerPage;
    public static final int[] aboutMenu;
    public static final int[] dirDy;
    public static boolean soundEnabled = false;
    public static boolean graphicsReady = false;

    private static void drawSpriteGroup(Graphics graphics, int group, int baseX, int baseY) {
        try {
            // Group g owns the entries from frameOffsets[g] up to but not including frameOffsets[g
            // + 1], so frameOffsets needs one more element than there are groups. If a group is
            // out of range, the exception is caught and nothing is drawn.
            short end = frameOffsets[group + 1];
            int entry = frameOffsets[group];

            while (entry < end) {
                short sprite = cellSprite[entry];
                int x = baseX + bitmapB[entry];
                int y = baseY + cellY[entry];
                // Each cell is clipped to its own sprite's width and height. This lets one larger
                // tile image act as a sprite sheet.
                graphics.setClip(x, y, columnData[sprite], bitmapA[sprite]);
                // Anchor 20 is TOP | LEFT. The image is shifted left and up by the sprite's offset
                // inside the sheet.
                graphics.drawImage(tileImages[byteBuffer[sprite]], x - spriteOffsetX[sprite], y - spriteOffsetY[sprite], 20);
                ++entry;
            }

        } catch (Exception ex) {
            return;
        }
    }

    private static void drawSpriteGroupFlipped(int group, int x, int y, int clipBottom, boolean flipped) {
        if (!flipped) {
            drawSpriteGroupClipped(group, x, y, 0, clipBottom);
            return;
        }

        try {
            short end = frameOffsets[group + 1];
            int entry = frameOffsets[group];

            while (entry < end) {
                short sprite = cellSprite[entry];
                byte width = columnData[sprite];
                int drawY = y + cellY[entry];
                int drawX = x - bitmapB[entry];
                // the mirrored copy of each tile image sits at the neighbouring index
                Image image = tileImages[byteBuffer[sprite] ^ 1];
                if (setClipIfVisible(activeGraphics, drawX - width, drawY, width, bitmapA[sprite], 0, clipBottom)) {
                    // With the image drawn mirrored, its right edge is placed relative to drawX
                    // and the sprite's X offset is added instead of subtracted. The clip rectangle
                    // ends at drawX, so only the cell's width shows.
                    activeGraphics.drawImage(image, drawX - image.getWidth() + spriteOffsetX[sprite], drawY - spriteOffsetY[sprite], 20);
                }
                ++entry;
            }

        } catch (Exception ex) {
            return;
        }
    }

    private static final boolean setClipIfVisible(Graphics graphics, int x, int y, int width, int height, int top, int bottom) {
        // Cells that start above the top line are cut so they begin at top. Their height shrinks
        // by the same amount, which can make it zero or negative.
        if (top > y) {
            height -= top - y;
            y += top - y;
        }

        // The fixed visible area is 128 by 110 pixels. A cell that lies entirely outside it on any
        // side is skipped without changing the clip.
        if (x <= 128 && y <= 110 && x + width >= 0 && y + height >= 0) {
            // The height is also cut so the clip ends at bottom. For example, y = 100, height = 20
            // and bottom = 110 give a clip height of 10.
            graphics.setClip(x, y, width, y + height > bottom ? bottom - y : height);
            return true;
        } else {
            return false;
        }
    }

    private static DataInputStream openRecordForRead(String name) throws Exception {
        recordStore = RecordStore.openRecordStore(name, false);
        // Only record 1 is read. saveRecord recreates the store each time, so that record holds
        // the latest write.
        byte[] record = recordStore.getRecord(1);
        recordStore.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    private static void saveRecord(String name, ByteArrayOutputStream stream) {
        try {
            // The store is deleted first so that addRecord on the new store produces record id 1
            // again, which is the id openRecordForRead expects.
            deleteRecord(name);
            recordStore = RecordStore.openRecordStore(name, true);
            recordStore.addRecord(stream.toByteArray(), 0, stream.size());
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            return;
        }
    }

    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
            return;
        }
    }

    private static boolean recordExists(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static void waitMillis(int millis) {
        long now;
        // This busy-waits until millis have passed since the last stamp and then re-stamps.
        // Setting elapsedTime to 0 first makes the next call return right away.
        while ((now = System.currentTimeMillis()) - elapsedTime < millis) {
            Thread.yield();
        }

        elapsedTime = now;
    }

    private static int randomUpTo(int max) {
        // Math.abs(Integer.MIN_VALUE) stays negative, so on that one value the result can be
        // negative. Otherwise the result lies in 0..max.
        return Math.abs(random.nextInt()) % (max + 1);
    }

    private static byte[] readByteArray(DataInputStream stream, int count) throws Exception {
        byte[] bytes = new byte[count];

        for (int i = 0; i < count; ++i) {
            bytes[i] = (byte) stream.readUnsignedByte();
        }

        return bytes;
    }

    private static short[] readShortArray(DataInputStream stream, int count) throws Exception {
        short[] values = new short[count];

        for (int i = 0; i < count; ++i) {
            values[i] = stream.readShort();
        }

        return values;
    }

    private static boolean[] readBooleanArray(DataInputStream stream, int count) throws Exception {
        boolean[] values = new boolean[count];

        for (int i = 0; i < count; ++i) {
            values[i] = stream.readBoolean();
        }

        return values;
    }

    private static short[] readShiftedBytes(DataInputStream stream, int count, int shift) throws Exception {
        short[] values = new short[count];

        for (int i = 0; i < count; ++i) {
            // Each unsigned byte is scaled by 2^shift. For example, 200 with a shift of 2 gives
            // 800.
            values[i] = (short) (stream.readUnsignedByte() << shift);
        }

        return values;
    }

    private static void writeShortArray(DataOutputStream stream, short[] values) throws Exception {
        for (short value : values) {
            stream.writeShort(value);
        }

    }

    private static void writeBooleanArray(DataOutputStream stream, boolean[] values) throws Exception {
        for (boolean value : values) {
            stream.writeBoolean(value);
        }

    }

    private static int getDatabaseByte(int index, int offset) {
        return '\uffff' & 255 & mapData[frameTable[index] + offset];
    }

    private static void runLoadStep(int step) {
        try {
            switch (step) {
                case 1:
                    loadSpriteTable();
                    Thread.sleep(400L);
                    break;
                case 3:
                    tileImages = new Image[16];
                    initBuffers();
                    loadData();
                    Thread.sleep(400L);
                    break;
                case 4:
                    loadDatabase();
                    Thread.sleep(400L);
                    break;
                case 5:
                    loadFont(0);
                    Thread.sleep(400L);
                    break;
                case 7:
                    Thread.sleep(400L);
                    break;
                case 8:
                    Thread.sleep(400L);
                    break;
                case 9:
                    paused = recordExists("ss_save");
                    Thread.sleep(400L);
                    break;
                case 10:
                    try {
                        // The field order here must match saveOptions exactly: two booleans, then
                        // two bytes. If the store is missing or short, the defaults stay in place.
                        DataInputStream stream = openRecordForRead("ss_opt");
                        soundEnabled = stream.readBoolean();
                        graphicsReady = stream.readBoolean();
                        doorY = stream.readByte();
                        difficulty = stream.readByte();
                    } catch (Exception ex) {
                    }

                    Thread.sleep(400L);
                    break;
                case 11:
                    loadSounds();
                    Thread.sleep(400L);
            }

        } catch (Exception ex) {
            return;
        }
    }

    private static void applyScreenChange() {
        // The first switch cleans up the state being left and the second prepares the state being
        // entered. Nothing happens when the target is already the current state, but nextState is
        // still reset and the frame wait still runs.
        if (nextState != gameState) {
            switch (gameState) {
                case 112:
                    loadMenuImages();
                    break;
                case 113:
                    // The menu cursor is remembered when leaving the menu, so returning to 113 can
                    // restore it. An exception is coming from 112, which resets it to 0.
                    doorX = cursor;
            }

            switch (nextState) {
                case 112:
                    animStart = 0L;
                    System.gc();
                    stopSound();
                    gameImage = null;
                    if (titleImage == null) {
                        titleImage = loadImage("/t" + currentMode);
                    }

                    setMenuLayout(42, 8, 0);
                    loadText(23 + levelCount);
                    loadPageImages();
                    paused = false;
                    mapDirty = true;
                    saveValid = true;
                    gameMode = 0;
                    cheatBuffer = -1;
                    cameraLag = 89;
                    counter = 999;
                    needsRedraw = true;
                    break;
                case 113:
                    background = null;
                    titleImage = null;
                    if (tileImages != null) {
                        for (int tile = 0; tile < 16; ++tile) {
                            tileImages[tile] = null;
                        }
                    }

                    System.gc();
                    loadMenuImages();
                    // Without a save, item 0 is hidden, given -1 by loadMenu, and the cursor is
                    // moved to 1.
                    boolean hasSave = saveValid || paused;
                    loadMenu(keyTable, hasSave ? -1 : 0);
                    cursor = doorX;
                    if (gameState == 112) {
                        cursor = 0;
                    }

                    if (!hasSave && cursor == 0) {
                        cursor = 1;
                    }

                    if (needsRedraw && soundEnabled) {
                        needsRedraw = false;
                        playSound(0);
                    }
                    break;
                case 114:
                    setMenuLayout(13, 61, 1);
                    loadText(8);
                    drawMenuFrame(6, 0, 12, 122);

                    for (int index = 0; index < linesPerPage; ++index) {
                        drawTextLine(backGraphics, index, 0, 2399425, true);
                    }

                    cursor = 0;
                    // itemTotal is the number of lines the text can scroll, and it is never
                    // negative when the text fits on one page.
                    itemTotal = Math.max(0, lineCount - linesPerPage);
                    keyHeld = false;
                    break;
                case 115:
                    scrollTop = 0;
                    keyHeld = false;
                    loadMenu(aboutMenu, -1);
                    break;
                case 118:
                    setMenuLayout(13, 8, 0);
                    loadText(20);
                    drawMenuFrame(5, 0, 12, 122);

                    for (int index = 0; index < linesPerPage; ++index) {
                        drawTextLine(backGraphics, index, 0, 2399425, true);
                    }

                    cursor = 0;
                    itemTotal = Math.max(0, lineCount - linesPerPage);
                    break;
                case 121:
                    cursor = 0;
                    scrollTop = 0;
                    layoutList();
                    break;
                case 122:
                    saveValid = false;
                    deleteRecord("ss_save");
                    loadMenu(musicIds, -1);
                    break;
                case 123:
                    saveValid = false;
                    deleteRecord("ss_save");
                    loadMenu(effectIds, -1);
                    break;
                case 125:
                    loadMenu(dirDy, -1);
            }

            comboCount2 = 0;
            gameState = nextState;
            elapsedTime = 0L;
        }

        nextState = 0;
        waitMillis(100);
        comboCount2 = 0;
    }

    private static void processPendingAction() {
        switch (currentState) {
            case 1001:
                // State is only written when saveValid is set, which entering state 112 turns on.
                if (saveValid) {
                    saveState();
                }

                MainMidlet.exit();
                break;
            case 1003:
                gameImage = null;
                initLevel();
                System.gc();
                nextState = 112;
                break;
            case 1005:
                saveOptions();
                nextState = 113;
                break;
            case 1006:
                deleteRecord("ss_save");
                saveValid = false;
                nextState = 113;
                break;
            case 1007:
                movingBlockIndex = -1;
                gameImage = null;
                loadGame();
                nextState = 112;
                break;
            case 1008:
                saveState();
                loadPageImages();
                flagB = false;
                nextState = 112;
                break;
            case 1009:
                gameImage = null;
                initLevel();
                System.gc();
                // This hands a code in the 1000 range back through nextState, so the level is
                // initialised and then saved on a later pass.
                nextState = 1008;
        }

        waitMillis(100);
        comboCount2 = 0;
    }

    private static void saveOptions() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeBoolean(soundEnabled);
            out.writeBoolean(graphicsReady);
            // write() keeps only the low 8 bits, and readByte reads them back signed, so values
            // must stay in -128..127.
            out.write(doorY);
            out.write(difficulty);
            saveRecord("ss_opt", buffer);
        } catch (Exception ex) {
        }

    }

    private static void handleKeyPress(int keyCode, int key) {
        if (gameState == 112) {
            handleKey(keyCode, key);
        } else {
            if (keyCode == -1000) {
                key = 8;
            }

            if (keyCode == -1001) {
                key = 22;
            }

            if (key == 110) {
                key = 1;
            }

            switch (gameState) {
                case 113:
                    if (handleMenuKey(key)) {
                        gameImage = null;
                        System.gc();
                        if (cursor == 1) {
                            if (difficulty > 0) {
                                nextState = 121;
                            } else {
                                nextState = 1003;
                                stopSound();
                                levelCount = 0;
                            }

                            debugFlag = false;
                            lastSlot = doorY;
                            cursorCol = 3;
                            lastPlayerHealth = 4;
                            lastPartnerHealth = 4;
                            movingBlockIndex = -1;
                        } else {
                            // When no save exists, item 0 starts loading a game (1007). Otherwise
                            // the state is looked up in menuTargets.
                            nextState = cursor == 0 && !saveValid ? 1007 : menuTargets[cursor];
                        }
                    }
                    break;
                case 114:
                case 116:
                case 118:
                    if (key == 22) {
                        nextState = 113;
                    }
                    break;
                case 115:
                    // Back saves the options only after at least one toggle has been made on this
                    // screen.
                    if (key == 22 && keyHeld) {
                        nextState = 1005;
                    } else if (handleMenuKey(key)) {
                        keyHeld = true;
                        switch (cursor) {
                            case 0:
                                toggleSound();
                                break;
                            case 1:
                                graphicsReady = !graphicsReady;
                                break;
                            default:
                        }
                    }
                    break;
                case 121:
                    switch (key) {
                        case 1:
                            --cursor;
                            if (cursor < 0) {
                                // The cursor wraps around at both ends, and the scroll checks
                                // below keep it inside the visible page of linesPerPage rows.
                                cursor = itemTotal - 1;
                            }
                            break;
                        case 6:
                            ++cursor;
                            if (cursor >= itemTotal) {
                                cursor = 0;
                            }
                            break;
                        case 8:
                            nextState = 1003;
                            stopSound();
                            levelCount = cursor;
                            break;
                        case 22:
                            nextState = 113;
                    }

                    if (cursor < scrollTop) {
                        scrollTop = cursor;
                        layoutList();
                    }

                    if (cursor > scrollTop + linesPerPage - 1) {
                        scrollTop = cursor - linesPerPage + 1;
                        layoutList();
                    }
                    break;
                case 122:
                case 123:
                    if (key == 22) {
                        nextState = 1006;
                    }
                    break;
                case 125:
                    if (key == 22) {
                        nextState = 113;
                    }

                    if (key == 8) {
                        nextState = 1001;
                    }
                    break;
                default:
                    break;
            }

        }
    }

    private static void paintScreen(Graphics graphics) {
        activeGraphics = graphics;
        switch (gameState) {
            case 112:
                if (!loaded) {
                    updateFrame();
                }

                if (nextState != 1008) {
                    updateFrame2();
                }
                return;
            case 113:
                // There is no break here on purpose. The menu counts its frames and then draws the
                // same way as 115.
                ++eventResult;
            case 115:
                drawBackground2();
                drawMenu();
                if (gameState == 115) {
                    drawItemHighlight(0, soundEnabled);
                    drawItemHighlight(1, graphicsReady);
                }
                return;
            case 114:
            case 118:
                drawScroll();
                return;
            case 116:
            case 122:
            case 123:
            case 125:
                drawBackground2();
                return;
            case 121:
                drawBackground2();
                drawMenu();
        }
    }

    private static void loadDatabase() {
        DataInputStream in = openStream("/db");

        try {
            cameraX2 = in.readShort();
            selectedIndex2 = in.readShort();
            frameTable = readShortArray(in, cameraX2);
            mapData = readByteArray(in, selectedIndex2);
        } catch (Exception ex) {
        }

    }

    private static void loadPageImages() {
        System.gc();

        for (int tile = 0; tile < 16; ++tile) {
            System.gc();
            // Slots that are already filled are kept, so calling this again after a level change
            // only adds images. Slots are cleared only when entering state 113.
            if (tileImages[tile] == null) {
                // tiles come in pairs; each pair is enabled by one bit of the level's mask
                if ((getDatabaseByte(90, levelCount) & 1 << (tile >> 1)) != 0) {
                    tileImages[tile] = loadImage("/m" + tile);
                }

                System.gc();
            }
        }

        System.gc();
    }
}
