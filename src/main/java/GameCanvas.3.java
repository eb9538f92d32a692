import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static final int[] sizeTable = {24, 96, 80, 11};
    public static int frameCounter = 0;
    private static final int[] defaultSlots = {31, 1, 0};
    public static int selectedIndex = -1;
    private static long startTime;
    private static final byte[][] glyphWidths = new byte[1][];
    public static final Image[] images = new Image[1];
    public static byte[] spriteOffsetY;
    public static byte[] columnData;
    public static byte[] bitmapA;
    public static byte[] bitmapB;
    public static Image[] tileImages;
    public static long elapsedTime;
    public static int currentState;
    public static int animTick;
    public static int ammo2;
    public static int difficulty;
    public static int levelCount;
    public static int currentMode;
    private static int entityIndexA;
    private static int ballCarrierIndex;
    private static int lastEntityIndex;
    private static int mapWidth;
    private static int animTimer;
    private static int floorY;
    private static int comboCount;
    private static int bonusTimer;
    private static byte[] tileMap;
    private static byte[] tileAttributes;
    private static byte[] entityRanges;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeTarget;
    private static int fadeDelay;
    private static boolean hasPlayer;
    private static int entityCount;
    private static int enemyCount;
    private static int modeA;
    private static int darkTileMax;
    private static int modeC;
    private static int modeD;
    private static int hazardTileA;
    private static int ammo;
    private static int coins;
    private static int edgeOffset;
    private static short[] xPositions;
    private static short[] yPositions;
    private static short[] enemyType;
    private static byte[] entityTypes;
    private static byte[] enemyTargets;
    private static byte[] enemyStates;
    private static byte[] enemyGroups;
    private static byte[] entityTargets;
    private static byte[] entityAux;
    private static byte[] entityLinks;
    private static byte[] slotParamA;
    private static byte[] slotParamB;
    private static byte[] activeBytes;
    private static boolean[] facingLeft;
    private static short[] healthValues;
    private static short[] damageValues;
    private static short[] iconFrame;
    private static int bossHealth;
    private static int bossPhase;
    private static int bossTimer;
    private static short[] bossPattern;
    public static boolean bounced;
    public static boolean flagB;
    public static int lastPlayerHealth;
    public static int lastPartnerHealth;
    public static int counterY;
    public static int blockStartX;
    public static int blockStartY;
    public static int altSpawnX;
    public static int altSpawnY;
    public static int cameraFlag;
    private static boolean dirty;
    private static int flashStart;
    public static int cameraMaxX;
    public static int cameraMaxY;
    public static boolean mapDirty;
    public static Image titleImage;
    private static byte[] dialogText;
    private static byte[] dialogSpeakers;
    public static int cameraY;
    public static int dropBoost;
    public static boolean active;
    public static boolean bounceFlag;
    public static int bossStart;
    public static int entityLimit;
    public static int eventIndex;
    public static int eventState;
    public static int eventFlag;
    public static int eventTimer;

    private static void initLevel() {
        hasPlayer = false;
        flagB = false;
        bounceFlag = false;
        entityRanges = new byte[105];
        animTick = 0;
        // 1000 marks that no entity of the group has been found yet
        eventIndex = 1000;
        eventFlag = 1000;
        ammo2 = 0;
        bossStart = 0;
        int last = lastEntityIndex;
        entityLimit = last;
        eventState = last;
        eventTimer = last;
        dirty = false;
        active = false;
        flashStart = 0;
        flagB = false;
        waitMillis(0);
        bounced = false;
        if (levelCount > difficulty) {
            difficulty = levelCount;
        }
        byte levelMode = 0;
        saveOptions();
        enemyTargets = null;
        enemyStates = null;
        enemyTargets = null;
        entityTypes = null;
        tileMap = null;
        bossPattern = null;
        enemyType = null;
        yPositions = null;
        xPositions = null;
        facingLeft = null;
        System.gc();
        waitMillis(100);
        // Large arrays and images are dropped with gc and a pause before the new level loads,
        // which lowers peak memory while the old and new data would otherwise coexist.
        for (int i = 0; i < 16; i++) {
            tileImages[i] = null;
        }
        titleImage = null;
        System.gc();
        waitMillis(100);
        try {
            DataInputStream openStream = openStream("/bin");
            // Each level record starts with its own byte length as a short, so earlier levels are
            // skipped without being parsed. The readShort below then consumes the current level's
            // length.
            for (int i = 0; i < levelCount; i++) {
                openStream.skip((long) openStream.readShort());
            }
            openStream.readShort();
            levelMode = openStream.readByte();
            setMode(levelMode);
            cameraY = levelCount >= 3 ? -4 : 0;
            dropBoost = levelCount >= 3 ? -3 : 0;
            mapWidth = openStream.readShort();
            comboCount = openStream.readShort();
            int width = mapWidth;
            int height = comboCount;
            // One extra row plus one byte is allocated past width*height, so lookups just outside
            // the map stay in bounds. Only the first width*height bytes are read from the stream.
            tileMap = new byte[(width * height) + width + 1];
            for (int i = 0; i < width * height; i++) {
                tileMap[i] = (byte) openStream.readUnsignedByte();
            }
            // Map dimensions are in 16-pixel tiles. For example, a map 40 tiles wide gives
            // animTimer 640 and bonusTimer 624.
            animTimer = mapWidth << 4;
            bonusTimer = animTimer - 16;
            floorY = comboCount << 4;
            fadeDelay = floorY;
            fadeStep = animTimer;
            fadeStep = 0;
            fadeTarget = 0;
            // The camera is limited so a 128x110 view stays inside the map. For example, floorY
            // 320 gives cameraMaxY 209.
            cameraMaxX = animTimer - 128 - 1;
            cameraMaxY = floorY - 110 - 1;
            cameraFlag = 0;
            entityCount = openStream.readUnsignedByte();
            entityTypes = readByteArray(openStream, entityCount);
            xPositions = readShiftedBytes(openStream, entityCount, 3);
            yPositions = readShortArray(openStream, entityCount);
            // entityRanges[type] becomes the index of the first entity of that type
            int filledType = 0;
            int lastEntity = 0;
            // Each type from 0 to 104 is searched in turn, so entities must be stored grouped by
            // ascending type, and the scan breaks once it moves past the run of the current type.
            for (int type = 0; type < 105; type++) {
                for (int index = 0; index < entityCount; index++) {
                    if (entityTypes[index] == type) {
                        // If the first stored entity has a type of 80 or above, types below 80
                        // have no entities. Every slot up to 79 is then pointed one past
                        // lastEntity, which gives them empty ranges.
                        if (index == 0) {
                            for (int k = filledType + 1; k < 80; k++) {
                                entityRanges[k] = (byte) (lastEntity + 1);
                            }
                            filledType = 80;
                        }
                        // This fills every skipped type from filledType+1 up to this one with the
                        // current index. A type with no entities therefore starts where the next
                        // type starts, and its range [entityRanges[t], entityRanges[t+1]) comes
                        // out empty.
                        for (int k = filledType + 1; k <= type; k++) {
                            entityRanges[k] = (byte) index;
                        }
                        lastEntity = index;
                        filledType = type;
                    } else if (filledType == type) {
                        break;
                    }
                }
            }
            // Types above the last one present all get one past the last entity, so their ranges
            // are empty too. For example, with entities of types 3,3,7 at indices 0..2,
            // entityRanges[8..104] is 3.
            for (int k = filledType + 1; k < 105; k++) {
                entityRanges[k] = (byte) (lastEntity + 1);
            }
            counterY = 0;
            entityTargets = new byte[entityCount];
            entityAux = new byte[entityCount];
            byte[] groups = new byte[entityCount];
            for (int i = 0; i < entityCount; i++) {
                groups[i] = (byte) openStream.readUnsignedByte();
            }
            enemyCount = openStream.readUnsignedByte();
            facingLeft = new boolean[enemyCount];
            enemyTargets = new byte[enemyCount];
            enemyStates = new byte[enemyCount];
            enemyType = new short[enemyCount];
            enemyGroups = new byte[enemyCount];
            entityLinks = new byte[enemyCount];
            // These writes index by ballCarrierIndex and entityIndexA before any entity data has
            // filled the array. Both indices must be below enemyCount.
            enemyType[ballCarrierIndex] = (short) lastPartnerHealth;
            enemyType[entityIndexA] = (short) lastPlayerHealth;
            // eventIndex and eventFlag keep the first entity of types 1..49 and 50..79. eventState
            // and eventTimer keep the last. Each stays 1000, or at lastEntityIndex, if no such
            // entity exists.
            for (int i = 0; i < entityCount; i++) {
                if (entityTypes[i] < 1 || entityTypes[i] > 49) {
                    if (entityTypes[i] >= 50 && entityTypes[i] <= 79) {
                        if (eventFlag == 1000) {
                            eventFlag = i;
                        }
                        eventTimer = i;
                    }
                } else {
                    if (eventIndex == 1000) {
                        eventIndex = i;
                    }
                    eventTimer = i;
                    eventState = i;
                }
                switch (entityTypes[i]) {
                    case 5:
                    case 6:
                    case 7:
                    case 11:
                    case 40:
                    case 41:
                        counterY++;
                        break;
                    // Type 52 sets its aux flag and then falls through into 53's group search.
                    // Type 53 falls through into the 29/30/33/89 linking, so all of these run
                    // those loops as well.
                    case 52:
                        entityAux[i] = 1;
                    case 53:
                        // A match among types 39 found in the next loop overrides one from type
                        // 10, because that loop runs second and writes the same slot.
                        for (int j = entityRanges[10]; j < entityRanges[11]; j++) {
                            if (groups[i] == groups[j]) {
                                entityTargets[i] = (byte) j;
                                break;
                            }
                        }
                        for (int j = entityRanges[39]; j < entityRanges[40]; j++) {
                            if (groups[i] == groups[j]) {
                                entityTargets[i] = (byte) j;
                                break;
                            }
                        }
                    case 29:
                    case 30:
                    case 33:
                    case 89:
                        for (int j = entityRanges[31]; j < entityRanges[32]; j++) {
                            if (groups[i] == groups[j]) {
                                entityTargets[j] = (byte) i;
                                break;
                            }
                        }
                        for (int j = entityRanges[34]; j < entityRanges[36]; j++) {
                            if (groups[i] == groups[j]) {
                                if (entityTypes[i] == 89) {
                                    // For type 89 the match is stored in enemyType instead of
                                    // entityTargets. This relies on i being below enemyCount.
                                    enemyType[i] = (short) ((byte) j);
                                    break;
                                }
                                entityTargets[j] = (byte) i;
                                break;
                            }
                        }
                        break;
                    case 59: {
                        entityTargets[i] = -1;
                        // Searching 32 pixels below the stored y, the entity is snapped onto the
                        // first surface found. A negative result leaves its y unchanged.
                        int y = scanCollision(i, xPositions[i], yPositions[i], yPositions[i] + 32);
                        if (y >= 0) {
                            yPositions[i] = (short) y;
                        }
                        break;
                    }
                    case 69: {
                        hasPlayer = true;
                        // These offsets set a horizontal boundary on each side: 3 pixels inside on
                        // the left edge from type 69, and 16-3 on the right from type 71. Type 69
                        // also sets both vertical values to 16 below its y.
                        fadeLevel = xPositions[i] + 3;
                        int y = yPositions[i] + 16;
                        fadeDelay = y;
                        fadeTarget = y;
                        break;
                    }
                    case 71:
                        fadeStep = xPositions[i] + 16 - 3;
                        break;
                    case 78:
                        for (int j = entityRanges[78]; j < entityRanges[79]; j++) {
                            if (groups[i] == groups[j] && i != j) {
                                entityTargets[i] = (byte) j;
                                break;
                            }
                        }
                        break;
                    case 79:
                        for (int j = entityRanges[33]; j < entityRanges[34]; j++) {
                            if (groups[i] == groups[j]) {
                                entityTargets[i] = (byte) j;
                                break;
                            }
                        }
                        break;
                    case 86:
                    case 87: {
                        enemyGroups[i] = (byte) (groups[i] & 3);
                        // entityLimit still equals lastEntityIndex only before the first boss-type
                        // entity, so bossStart records the first type 86/87 index and entityLimit
                        // the last.
                        if (entityLimit == lastEntityIndex) {
                            bossStart = i;
                        }
                        entityLimit = i;
                        int y = scanCollision(i, xPositions[i], yPositions[i], yPositions[i] + 32);
                        if (y >= 0) {
                            yPositions[i] = (short) y;
                        }
                        break;
                    }
                    case 102:
                        for (int j = entityRanges[101]; j < entityRanges[102]; j++) {
                            if (groups[i] == groups[j] && i != j) {
                                entityLinks[j] = (byte) i;
                                break;
                            }
                        }
                        for (int j = entityRanges[99]; j < entityRanges[101]; j++) {
                            if (groups[i] == groups[j] && i != j) {
                                entityLinks[i] = (byte) j;
                                break;
                            }
                        }
                        break;
                    case 103:
                        for (int j = entityRanges[99]; j < entityRanges[101]; j++) {
                            if (groups[i] == groups[j] && i != j) {
                                enemyType[i] = (short) ((byte) j);
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // This pass indexes entity arrays by enemy slot, so the first enemyCount entities are
            // treated as the enemies.
            for (int i = 0; i < enemyCount; i++) {
                if (entityTypes[i] >= 0) {
                    switch (entityTypes[i]) {
                        case 5:
                        case 6:
                        case 7:
                        case 80:
                        case 81:
                        case 83:
                        case 98:
                        case 99:
                        case 100: {
                            entityLinks[i] = -1;
                            int y = scanCollision(i, xPositions[i], yPositions[i], yPositions[i] + 32);
                            if (y >= 0) {
                                yPositions[i] = (short) y;
                            }
                            break;
                        }
                        case 88:
                        case 89:
                        case 94:
                            // Types 88, 89 and 94 skip the random facing below.
                            continue;
                        case 91:
                        case 92:
                        case 93:
                            // Only type 93 also links to a 34/35 entity. A later match in the 82
                            // loop overwrites that link. Unlike the earlier loops these do not
                            // break, so the last match in each range wins.
                            if (entityTypes[i] == 93) {
                                for (int j = entityRanges[34]; j < entityRanges[36]; j++) {
                                    if (groups[j] == groups[i]) {
                                        entityLinks[i] = (byte) j;
                                    }
                                }
                            }
                            for (int j = entityRanges[82]; j < entityRanges[83]; j++) {
                                if (groups[j] == groups[i]) {
                                    entityLinks[i] = (byte) j;
                                    enemyType[j] = (short) ((byte) i);
                                }
                            }
                            // The original y is kept in enemyType before y is moved 32 pixels
                            // down.
                            enemyType[i] = yPositions[i];
                            yPositions[i] += 32;
                            continue;
                        default:
                            break;
                    }
                    facingLeft[i] = randomUpTo(1) == 0;
                }
            }
            blockStartX = xPositions[entityIndexA];
            blockStartY = yPositions[entityIndexA];
            altSpawnX = xPositions[ballCarrierIndex];
            altSpawnY = yPositions[ballCarrierIndex];
            for (int i = 0; i < entityCount; i++) {
                switch (entityTypes[i]) {
                    case 9:
                    case 10:
                        // The range 82..100 is walked but types 86..97 are jumped over: on
                        // reaching entityRanges[86], j is set so the loop's increment lands on
                        // entityRanges[98].
                        for (int j = entityRanges[82]; j < entityRanges[101]; j++) {
                            if (j == entityRanges[86]) {
                                j = entityRanges[98] - 1;
                            } else if (groups[j] == groups[i]) {
                                // Type 9 records itself as a matching entity's group and type 10
                                // as its link. This also holds for type 89 targets in the 88/89
                                // loop below.
                                if (entityTypes[i] == 9) {
                                    enemyGroups[j] = (byte) i;
                                } else {
                                    entityLinks[j] = (byte) i;
                                }
                            }
                        }
                        for (int j = entityRanges[94]; j < entityRanges[95]; j++) {
                            if (groups[j] == groups[i]) {
                                entityLinks[j] = (byte) i;
                            }
                        }
                        for (int j = entityRanges[88]; j < entityRanges[90]; j++) {
                            if (groups[j] == groups[i]) {
                                entityTargets[i] = (byte) j;
                                if (entityTypes[j] == 89) {
                                    if (entityTypes[i] == 9) {
                                        enemyGroups[j] = (byte) i;
                                    } else {
                                        entityLinks[j] = (byte) i;
                                    }
                                }
                            }
                        }
                        break;
                    case 15:
                        for (int j = entityRanges[14]; j < entityRanges[15]; j++) {
                            if (groups[j] == groups[i]) {
                                entityTargets[i] = (byte) j;
                            }
                        }
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 55:
                    case 56:
                    case 57:
                    case 62:
                    case 63:
                    case 64:
                        for (int j = entityRanges[58]; j < entityRanges[59]; j++) {
                            if (groups[j] == groups[i]) {
                                entityTargets[i] = (byte) j;
                            }
                        }
                        for (int j = entityRanges[88]; j < entityRanges[89]; j++) {
                            if (groups[j] == groups[i]) {
                                entityTargets[i] = ((byte) j);
                            }
                        }
                        break;
                    case 58:
                        for (int j = entityRanges[59]; j < entityRanges[60]; j++) {
                            if (groups[j] == groups[i]) {
                                entityTargets[i] = ((byte) j);
                            }
                        }
                        break;
                    case 60:
                    case 61:
                        for (int j = entityRanges[94]; j < entityRanges[95]; j++) {
                            // A type 94 entity is attached only when it shares both the group and
                            // the exact x position.
                            if (groups[j] == groups[i] && xPositions[i] == xPositions[j]) {
                                enemyGroups[j] = (byte) i;
                            }
                        }
                        break;
                    case 94:
                        for (int j = entityRanges[88]; j < entityRanges[89]; j++) {
                            if (groups[j] == groups[i]) {
                                entityTargets[i] = (byte) j;
                                enemyType[j] = (short) ((byte) i);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            bossHealth = openStream.readShort();
            // The boss table holds bossHealth rows of columns shorts plus one extra entry.
            // bossPhase and bossTimer hold the last row and column index. For example, 4 rows of 6
            // columns reads 25 shorts.
            bossPhase = bossHealth - 1;
            short columns = openStream.readShort();
            bossTimer = columns - 1;
            bossPattern = readShortArray(openStream, (bossHealth * columns) + 1);
            // The block is read only to advance past it, and the result is discarded.
            readShiftedBytes(openStream, openStream.readShort(), 0);
            openStream.close();
            System.gc();
            System.gc();
            // All 20 dynamic slots are freed so allocSlot starts from an empty pool.
            for (int i = 0; i < 20; i++) {
                activeBytes[i] = 0;
            }
            mapDirty = true;
        } catch (Exception unused) {
        }
        System.gc();
        // State 1007 skips saving and the 1.5-second pause.
        if (currentState != 1007) {
            saveState();
            waitMillis(1500);
        }
        try {
            titleImage = null;
            titleImage = loadImage("/t" + levelMode);
            loadPageImages();
        } catch (Exception unused) {
        }
        resetLevel();
        System.gc();
        setMenuLayout(42, 8, 0);
        loadText(levelCount + 23);
        drawHud();
    }

    private static final void setMode(int mode) {
        // Reloading happens only when the mode changes, so repeated levels in the same mode keep
        // their tables.
        if (currentMode != mode) {
            currentMode = mode;
            switch (currentMode) {
                case 1:
                    modeA = 64;
                    darkTileMax = 64;
                    modeC = 65;
                    modeD = 65;
                    hazardTileA = 200;
                    hazardTileA = 200;
                    edgeOffset = 1;
                    break;
                default:
                    modeA = 106;
                    darkTileMax = 112;
                    modeC = 113;
                    modeD = 119;
                    hazardTileA = 112;
                    hazardTileA = 113;
                    edgeOffset = 4;
                    break;
            }
            ammo = modeA;
            coins = modeD;
            DataInputStream openStream = openStream("/w");
            try {
                // Each mode's block is length-prefixed and read in order, so the loop reads
                // through blocks 0..currentMode and the last one read stays in effect.
                for (int i = 0; i <= currentMode; i++) {
                    int length = openStream.readUnsignedByte();
                    dialogText = readByteArray(openStream, length);
                    dialogSpeakers = readByteArray(openStream, length);
                    tileAttributes = readByteArray(openStream, length);
                }
            } catch (Exception unused) {
            }
        }
    }

    /**
     * This returns the first free slot among 20, where a zero type means free, or -1 when all are
     * in use. The type must be nonzero, or the slot still reads as free.
     */
    private static final int allocSlot(int type, int health, int damage, int paramA, int paramB) {
        for (int i = 0; i < 20; i++) {
            if (activeBytes[i] == 0) {
                activeBytes[i] = (byte) type;
                healthValues[i] = (short) health;
                damageValues[i] = (short) damage;
                slotParamA[i] = (byte) paramA;
                slotParamB[i] = (byte) paramB;
                iconFrame[i] = 0;
                return i;
            }
        }
        return -1;
    }

    /**
     * This returns the surface y of target if entity is horizontally within reach and the span
     * minY..maxY reaches that surface with a 3-pixel tolerance above, otherwise -1. An inverted
     * span always fails.
     */
    private static final int findNearbyTarget(int entity, int target, int minY, int maxY) {
        if (minY > maxY) {
            return -1;
        }
        int dx = xPositions[entity] - xPositions[target];
        int reach = 0;
        int surfaceY = 0;
        switch (entityTypes[target]) {
            case 86:
                reach = 15;
                surfaceY = yPositions[target] - 27;
                break;
            case 87:
                reach = 12;
                surfaceY = yPositions[target] - 21;
                break;
            case 88:
            case 89:
                // Boss-type entities get 4 extra pixels of reach, so their reach is 29 instead of
                // 25.
                reach = ((entityTypes[entity] == 86 || entityTypes[entity] == 87) ? 4 : 0) + 25;
                surfaceY = yPositions[target] - 10;
                break;
            default:
                break;
        }
        // The reach test is strict on both sides, so at reach 0, which any other target type gets,
        // nothing ever matches.
        return (dx >= reach || (-dx) >= reach || maxY < surfaceY || minY - 3 > surfaceY) ? -1 : surfaceY;
    }
}
