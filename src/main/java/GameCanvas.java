import com.samsung.util.AudioClip;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas, repaint thread and key handling share one set of static fields, so every screen reads
 * and writes the same global state.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    public static final int[] sizeTable =
    {
        24, 96, 80, 11
    };
    public static GameCanvas instance;
    private static Command backCommand;
    public static boolean loaded;
    /**
     * game actions for the digit keys '0'..'9'
     */
    private static final byte[] MOVE_STEPS = new byte[]{ 7, 10, 110, 120, 2, 8, 5, 11, 6, 12 };
    public static int frameCounter = 0;
    public static int selectedIndex = -1;
    private static long startTime;
    public static Image background;
    /**
     * Доп. команда для работы в преходных состояниях
     *
     * <br>0 - нет
     * <br>-1: repaint
     */
    private static int threadCommand = 0;

    /**
     * shift amounts used for text alignment
     */
    private static final int[] defaultSlots =
    {31, 1, 0};

    private static final byte[][] glyphOffsetsX = new byte[1][];
    private static final byte[][] glyphOffsetsY = new byte[1][];
    private static final byte[][] glyphWidths = new byte[1][];
    private static final byte[] cellScratchA = new byte[1];
    private static final byte[] cellScratchB = new byte[1];
    private static final byte[] cellScratchC = new byte[1];
    public static final Image[] images = new Image[1];
    public static short[] lineOffsets;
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
    public static final int[] animFrameDelays;
    public static final int[] glyphTable;
    public static int animTick;
    public static int stageIndex;
    public static int scoreCount;
    public static int levelCount;
    public static int lastLevel;
    public static int levelLength;
    private static int scrollX;
    private static int scrollStep;
    private static int scrollY;
    private static int scrollStepY;
    private static int scrollLimitX;
    private static int scrollLimitY;
    private static int tileColumns;
    private static int tileRows;
    private static int tileCount;
    private static byte[] tileFlags;
    private static byte[] tileTypes;
    private static byte[] tileLayers;
    private static int playerX;
    private static int playerY;
    private static int playerDir;
    private static int playerFrame;
    private static boolean playerMoving;
    private static int playerSpeed;
    private static int jumpPhase;
    private static int fallSpeed;
    private static int targetX;
    private static int targetY;
    private static int spawnX;
    private static int spawnY;
    private static int exitX;
    private static int exitY;
    private static int keyCount;
    private static int bonusCount;
    private static int moveTimer;
    private static int idleTimer;
    private static int deathTimer;
    private static short[] objectX;
    private static short[] objectY;
    private static short[] objectState;
    private static byte[] objectType;
    private static byte[] objectDir;
    private static byte[] objectFrame;
    private static byte[] objectSpeed;
    private static byte[] objectTimer;
    private static byte[] objectFlags;
    private static byte[] objectRange;
    private static boolean[] objectActive;
    private static short[] effectX;
    private static short[] effectY;
    private static short[] effectTime;
    private static byte[] effectType;
    private static byte[] effectFrame;
    private static byte[] effectFlags;
    private static int objectCount;
    private static int effectCount;
    private static int activeObject;
    private static short[] objectSlots;

    public static boolean aboutShown;
    public static boolean enemyTouched;
    public static int score;
    public static int hiScore;
    public static int lives;
    public static boolean levelDone;
    public static boolean gameOver;
    public static boolean bonusActive;

    public static int counterY;
    public static int movingBlockIndex;
    public static int cameraX;
    public static int blockStartX;
    public static int blockStartY;
    public static int altSpawnX;
    public static int altSpawnY;
    public static int cameraFlag;
    public static int counter;
    public static int gameMode;
    public static int blockEndX;
    public static int blockEndY;
    public static int blockSpeed;
    public static int blockDir;
    public static int blockTimer;
    public static int shakeTimer;
    public static int shakeOffset;
    public static boolean debugFlag;
    public static boolean saveValid;
    private static boolean musicLoaded;
    private static boolean musicPlaying;
    private static int musicIndex;

    public static int cameraPixelX;
    public static int cameraPixelY;
    public static int offsetX;
    public static int offsetY;
    public static int statLevel;
    public static int statAttack;
    public static int ringCol;
    public static int bushCol;
    public static int cameraMaxX;
    public static int cameraMinX;
    public static int cameraLag;
    public static boolean cameraLocked;
    public static final Image backBuffer;

    public static Image titleImage;
    public static Graphics backGraphics;
    private static Graphics frontGraphics;
    private static Image hudImage;
    public static final int[] hudValues;
    public static final int[] hudSlots;
    private static byte[] messageData;
    private static byte[] messageLengths;
    private static int messageIndex;

    public static long animStart;
    private static final int[] paletteColors;
    private static final int[] paletteMasks;

    public static int cameraY;

    public static int currentRow;
    public static int targetRow;
    public static int targetColumn;
    public static int rowStep;
    public static int columnStep;
    public static int rowDelay;
    public static boolean chaseActive;
    public static boolean bossActive;
    public static boolean bossDefeated;
    public static int bossStart;
    public static int entityLimit;
    public static int closestPos;
    public static int eventIndex;
    public static int eventState;
    public static int eventTimer;
    public static int eventParam;
    public static int eventTargetX;
    public static int eventTargetY;
    public static int eventResult;

    public static boolean aiActive;
    public static int aiTimer;

    private static int itemWidth;
    private static int itemHeight;

    private static int[] menuItems;
    private static int questCount;
    private static int questIndex;
    public static int itemTotal;
    public static int cursor;
    public static int cursorOffset;
    public static boolean menuOpen;

    public static Image gameImage;
    public static int doorX;
    public static int doorY;
    public static int chestX;
    public static int chestY;
    public static int rowHeightAlt;
    public static int menuTopY;

    public static int drawMode;
    public static int menuLeftX;
    private static final int[] speedSteps;
    public static final int[] menuActions;
    public static final int[] menuStates;
    public static final int[] menuTextIds;
    public static final int[] menuTextIdsAlt;

    private static int scrollRange;
    public static final int scrollTop;
    private static short[] lineBreaks;
    public static int lineCount;
    private static int firstLine;

    public static int linesPerPage;
    public static final int maxVisibleLines;

    public static int selectX, selectY;

    public static int selectOffset;

    public static final int[] dirDx;
    public static final int[] dirDy;

    public static boolean soundEnabled;
    public static boolean graphicsReady;
    private static final short[] soundVolumes;
    private static final AudioClip[] audioClips;
    private static int currentClip;
    private static long clipStartTime;
    private static int clipLength;
    public static int hudX;
    public static byte[] hudData;
    public static int hudWidth;

    public static byte[] genaData;
    public static int hudCount;
    public static byte[] hudHeights;

    static
    {
        int[] groupStarts = {0, 10, 16};
        int[] groupEnds = {17, 22, 24, 28};
        int[] itemOffsetsX = {0, -26, -26, -5, -27, 0, -26, -26, -26, -40, -40, -26};
        int[] itemOffsetsY = {0, 14, 14, 0, 18, 0, 0, 0, 0, 0, 0, 14};
        int[] itemDelays = {0, 20, 30, 30, 0};
        animFrameDelays = new int[]{ 0, 20, 20, 8, 50, 100, 0, 0, 0, 0, 0, 0 };
        glyphTable = new int[]{ 0, 0, 128, 110 };
        scoreCount = 0;
        levelCount = 0;
        lastLevel = -1;
        scrollX = 0;
        scrollStep = 1;
        scrollY = 0;
        scrollStepY = scrollStep;
        playerX = 0;
        playerY = 0;
        playerDir = 0;
        playerFrame = 0;
        playerMoving = false;
        playerSpeed = 0;
        jumpPhase = 0;
        fallSpeed = 0;
        effectX = new short[ 20 ];
        effectY = new short[ 20 ];
        effectTime = new short[ 20 ];
        effectType = new byte[ 20 ];
        effectFrame = new byte[ 20 ];
        effectFlags = new byte[ 20 ];
        aboutShown = false;
        enemyTouched = false;
        score = 0;
        hiScore = 0;
        lives = 0;
        levelDone = false;
        gameOver = false;
        bonusActive = false;
        saveValid = false;
        musicLoaded = false;
        musicPlaying = false;
        musicIndex = 0;
        // Created once in the static initializer, so backGraphics always points at this 144x128
        // image.
        backBuffer = Image.createImage( 144, 128 );
        backGraphics = backBuffer.getGraphics();
        hudValues = new int[ 9 ];
        hudSlots = new int[ 8 ];
        animStart = 0L;
        paletteColors = new int[]{ 9860960, 161392, 275024, 5473104 };
        paletteMasks = new int[]{ 268435455, 16777215, 16777215, 268435455 };
        cameraY = -1;
        currentRow = 0;
        targetRow = 0;
        targetColumn = 0;
        rowStep = 0;
        columnStep = 0;
        rowDelay = 0;
        chaseActive = false;
        bossActive = false;
        bossDefeated = false;
        bossStart = 0;
        entityLimit = 0;
        closestPos = 0;
        eventIndex = 0;
        eventState = 0;
        eventTimer = 0;
        eventParam = 0;
        eventTargetX = 0;
        eventTargetY = 0;
        eventResult = 0;
        aiActive = false;
        aiTimer = 0;
        cursor = 0;
        cursorOffset = 0;
        doorY = 1;
        speedSteps = new int[]{ 5, 13, 30 };
        menuActions = new int[]{ 2, 3, 4, 5, 6, 7, 0, 9, 0, 1, 2 };
        menuStates = new int[]{ 112, 121, 115, 118, 114, 125 };
        menuTextIds = new int[]{ 34, 0, 0, 32, 1, 1 };
        menuTextIdsAlt = new int[]{ 33, 0, 0, 32, 1, 1 };
        scrollRange = 70;
        // Subtraction binds tighter than the shift: 13 + ((84 - 70) >> 1) = 13 + 7 = 20.
        scrollTop = 13 + ( 84 - scrollRange >> 1 );
        maxVisibleLines = Math.min( 7, 10 );
        selectX = 0;
        selectY = 0;
        selectOffset = 0;
        dirDx = new int[]{ 13, 18, 4, 9, 12, 0, 1 };
        dirDy = new int[]{ 10, 7, 16, 17, 1, 1 };
        soundEnabled = true;
        graphicsReady = true;
        soundVolumes = new short[]{ 0, 0, 0, 100, 100, 0 };
        audioClips = new AudioClip[ 5 ];
        currentClip = -1;
    }

    /**
     * instance must be set before startThread, because the new thread runs on instance.
     */
    public GameCanvas()
    {
        instance = this;
        // The logo loads before the repaint thread starts, so the first splash paint already has
        // it.
        background = loadImage( "/logo" );
        startThread( -1 );
        addCommand( backCommand = new Command( "<", Command.OK, 1 ) );
        addCommand( new Command( ">", Command.OK, 2 ) );
        setCommandListener( this );
    }

    public final void commandAction( Command c, Displayable d )
    {
        // the two commands are reported as the key codes -1000 and -1001
        keyPressed( c == backCommand ? -1000 : -1001 );
    }

    /**
     * Any visibility change stops sound. In state 112 it also raises the overlay flag that paint
     * draws and keyPressed checks.
     */
    public final void showNotify()
    {
        stopSound();
        if ( gameState == 112 )
        {
            loaded = true;
        }
    }

    public final void hideNotify()
    {
        showNotify();
    }

    /**
     * -1000 and -1001 are the two soft commands from commandAction. '*' and '#' give action 0.
     */
    private final int keyToAction( int key )
    {
        if ( key == -1000 )
        {
            return 22;
        }
        if ( key == -1001 || key == '*' || key == '#' )
        {
            return 0;
        }

        if ( ( key >= '0' ) && ( key <= '9' ) )
        {
            return MOVE_STEPS[ key - '0' ];
        }

        // getGameAction can throw for a code that is not a key. Such keys then act as action 0.
        try
        {
            return getGameAction( key );
        }
        catch ( Exception e )
        {
            return 0;
        }
    }

    /**
     * Keys count only when no screen change is pending. Key code -10 is always ignored.
     */
    public final void keyPressed( int key )
    {
        if ( currentState == 0 && nextState == 0 && key != -10 )
        {
            // While the overlay is shown, -1000 dismisses it and the key is dropped. -1001 in
            // state 112 dismisses it and then goes on as a normal press. Any other key is dropped.
            if ( loaded )
            {
                comboCount2 = 0;
                if ( key == -1000 )
                {
                    loaded = false;
                }
                if ( key != -1001 || gameState != 112 )
                {
                    return;
                }
                loaded = false;
            }

            if ( currentState != 0 )
            {
                return;
            }

            int action = keyToAction( key );

            // comboCount2 holds one bit per held action. A key already held is not reported again
            // until keyReleased clears its bit.
            int actionKey = 1 << action;
            if ( ( comboCount2 & actionKey ) != 0 )
            {
                //action is already pressed, don't do anything.
                return;
            }
            comboCount2 |= actionKey;

            handleKeyPress( key, action );
        }
    }

    public final void keyReleased( int key )
    {
        // Maps the key the same way keyPressed does, so the bit that was set is the one cleared.
        int action = keyToAction( key );
        comboCount2 &= ~( 1 << action );
    }

    private static void drawSplash( Graphics g )
    {
        switch ( gameState )
        {
            case 101:
                {
                    nextState = 103;
                    return;
                }
            case 102:
                {
                    g.setColor( 0xffffff );
                    g.fillRect( 0, 0, 128, 110 );
                    if ( System.currentTimeMillis() > startTime )
                    {
                        nextState = 103;
                    }
                    return;
                }
            // On the first pass selectedIndex is still -1. The logo stays for 2.5 s, and its
            // reference is dropped so the image can be collected.
            case 103:
                {
                    g.drawImage( background, 0, 0, 20 );

                    nextState = 104;
                    if ( selectedIndex < 0 )
                    {
                        startTime = System.currentTimeMillis() + 2500;
                        background = null;
                        return;
                    }

                    g.setColor( 0x000000 );
                    g.fillRect( 0, 93, 128, 128 );
                    return;
                }
            // Each call runs one loading step. After step 12 the splash goes to state 113.
            case 104:
                {
                    System.gc();
                    if ( startTime != 0 && System.currentTimeMillis() > startTime )
                    {
                        if ( frameCounter > 12 )
                        {
                            nextState = 113;

                            background = null;
                        }
                        else
                        {
                            // The header and m15 images load once, when the logo has been
                            // released. selectedIndex records the step where the bar starts.
                            if ( background == null )
                            {
                                background = loadImage( "/head" );
                                tileImages[ 15 ] = loadImage( "/m15" );
                                selectedIndex = frameCounter;
                                nextState = 103;
                            }
                            g.drawImage( background, 0, 0, 20 );
                            g.setColor( 0x000000 );
                            g.fillRect( 0, 93, 128, 128 );

                            g.setColor( 0x555252 );
                            // Progress bar width counts from the step at which the header was
                            // shown. Example: started at 4, now at 8, gives 128 * 4 / 8 = 64.
                            int w2 = 128 * ( frameCounter - selectedIndex ) / ( 12 - selectedIndex );
                            g.fillRect( 0, 93, w2, 14 );
                        }
                    }

                    if ( ++frameCounter > 12 )
                    {
                        nextState = 113;

                        background = null;
                        return;
                    }
                    runLoadStep( frameCounter );
                    break;
                }
            default:
                {
                    break;
                }
        }
    }

    /**
     * Moves nextState into currentState. The following paint then runs processPendingAction, and
     * keyPressed ignores keys until currentState is back to 0.
     */
    private static void drawMenuScreen( Graphics g )
    {
        currentState = nextState;
        nextState = 0;

        g.setColor( 0 );
        g.fillRect( 0, 0, 128, 110 );

        if ( currentState != 1003 && currentState != 1007 )
        {
            drawTextLine( g, 0, 1, 64, 55, 5, glyphTable );
            return;
        }
        // Only screen 1007 reads the save. If the read fails, the previous levelCount stays.
        if ( currentState == 1007 )
        {
            try
            {
                DataInputStream p = openSave( "ss_save" );
                levelCount = p.read();
                p.close();
            }
            catch ( Exception e )
            {
            }
        }
        drawTextLine( g, 0, 35, 64, 54, 9, glyphTable );
        // The stored level count is zero-based and is shown one higher.
        drawNumber( g, 0, 1 + levelCount, 64, 56, 1 );
    }

    /**
     * The order matters. A pending action set by drawMenuScreen runs on the next paint, before any
     * state change or drawing.
     */
    public final void paint( Graphics g )
    {
        if ( currentState != 0 )
        {
            processPendingAction();
            currentState = 0;
            return;
        }
        if ( nextState != 0 )
        {
            // Values of 1000 and above are transition screens. They go through drawMenuScreen
            // instead of applyScreenChange.
            if ( nextState >= 1000 )
            {
                drawMenuScreen( g );
                return;
            }
            applyScreenChange();
        }

        if ( gameState <= 109 )
        {
            drawSplash( g );
            return;
        }
        updateGame();
        paintScreen( g );

        if ( loaded )
        {
            if ( saveValid )
            {
                // In this layout each row is 10 pixels high, matching lineCount * 10 for the
                // frame.
                setMenuLayout( 42, 8, 0 );

                for ( int i = 0; i < lineCount; i++ )
                {
                    drawMenuItem( g, i, 0, 0x7FE3, true );
                }
                int top = menuTopY;
                g.setColor( 0x4F8D );
                // The clip is one pixel wider and taller than the rect size, because drawRect
                // strokes width + 1 by height + 1 pixels.
                g.setClip( 6, top, 111, lineCount * 10 + 1 );
                g.drawRect( 6, top, 110, lineCount * 10 );
                g.setClip( 0, 0, 128, 110 );

                g.setColor( 0x7FE3 );
                g.fillRect( 0, 97, 128, 13 );

                g.setColor( 0x4F8D );
                g.drawLine( 0, 97, 128, 97 );

                drawTextLine( g, 0, 2, 8, 108, 8, glyphTable );
                drawTextLine( g, 0, 12, 120, 108, 10, glyphTable );
                return;
            }
            g.setClip( 0, 0, 128, 110 );

            g.setColor( 0 );
            g.fillRect( 0, 78, 128, 110 );

            drawTextLine( g, 0, 19, 64, 80, 1, glyphTable );
            drawTextLine( g, 0, 31, 8, 108, 8, glyphTable );
        }
    }

    /**
     * Spins until run() has taken the command and reset threadCommand to 0. Without this wait, a
     * second call could overwrite the command before the new thread reads it.
     */
    private static void startThread( int command )
    {
        threadCommand = command;
        new Thread( instance ).start();

        while ( threadCommand != 0 )
        {
            Thread.yield();
        }
    }

    public final void run()
    {
        // Read and clear the command first, because startThread is busy-waiting for threadCommand
        // to become 0.
        int cmd = threadCommand;
        threadCommand = 0;
        switch ( cmd )
        {
            case -1:
                {
                    // Endless repaint loop. serviceRepaints makes paint run before the sleep, so
                    // there is roughly one frame every 10 ms plus the paint time.
                    for ( ;; )
                    {
                        synchronized ( this )
                        {
                            repaint();
                            serviceRepaints();
                            try
                            {
                                Thread.sleep( 10 );
                            }
                            catch ( InterruptedException e )
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            default:
                return;
        }
    }

    /**
     * The resource is loaded through MainMidlet's class, so the name must be an absolute path from
     * the JAR root, like "/f".
     */
    private static DataInputStream openStream( String name )
    {
        return new DataInputStream( MainMidlet.instance.getClass().getResourceAsStream( name ) );
    }

    /**
     * defaultSlots picks the shift: index 1 gives -(w >>> 1) to centre, index 2 gives -w to
     * right-align, and index 0 shifts by 31, which gives 0 for any width from 0 up.
     */
    private static int negateShift( int index, int value )
    {
        return -( value >>> defaultSlots[ index ] );
    }

    /**
     * Fields are read in file order: line offsets, text bytes, PNG bytes, then per-glyph x, y and
     * width tables, then height, default width and spacing. Reordering any read shifts everything
     * after it.
     */
    private static void loadFont( int index ) throws Exception
    {
        DataInputStream in = openStream( "/f" );

        int count = in.readUnsignedShort();
        lineOffsets = readShortArray( in, count );

        textData = readByteArray( in, in.readUnsignedShort() );

        int imageSize = in.readUnsignedShort();
        byte[] tmp = new byte[ imageSize ];

        // A single read is assumed to fill tmp. If it reads less, the image is built from part of
        // the data.
        in.read( tmp );

        images[ index ] = Image.createImage( tmp, 0, imageSize );

        System.gc();

        int glyphCount = in.readUnsignedByte();
        glyphOffsetsX[ index ] = readByteArray( in, glyphCount );
        glyphOffsetsY[ index ] = readByteArray( in, glyphCount );
        glyphWidths[ index ] = readByteArray( in, glyphCount );

        cellScratchA[ index ] = in.readByte();
        cellScratchB[ index ] = in.readByte();
        cellScratchC[ index ] = in.readByte();
    }

    /**
     * A negative code has no glyph. Its advance uses the font's default width from cellScratchB.
     * Every advance is width + 1 - cellScratchC.
     */
    private static int glyphAdvance( int index, int code )
    {
        int w = ( ( code < 0 ) ? cellScratchB[ index ] : glyphWidths[ index ][ code ] );
        return w + 1 - cellScratchC[ index ];
    }

    /**
     * The clip is reset to dest, then narrowed to the glyph cell. The whole font image is then
     * shifted so only this glyph's area shows at x, y. Anchor 20 is TOP|LEFT.
     */
    private static int drawGlyph( Graphics g, int index, int code, int x, int y, int[] dest )
    {
        if ( code >= 0 )
        {
            g.setClip( dest[ 0 ], dest[ 1 ], dest[ 2 ], dest[ 3 ] );
            g.clipRect( x, y, glyphWidths[ index ][ code ], glyphHeight( index ) );
            g.drawImage( images[ index ], x - glyphOffsetsX[ index ][ code ], y - glyphOffsetsY[ index ][ code ], 20 );
        }
        return glyphAdvance( index, code );
    }

    /**
     * lineOffsets[line + 1] marks the end of the line, so lineOffsets holds one more entry than
     * there are lines.
     */
    private static int measureText( int index, int line )
    {
        return measureBytes( index, textData, lineOffsets[ line ], lineOffsets[ line + 1 ] );
    }

    private static int measureBytes( int index, byte[] data, int start, int end )
    {
        int width = 0;
        for ( int i = start; i < end; i++ )
        {
            width += glyphAdvance( index, data[ i ] );
        }
        return width;
    }

    private static int glyphHeight( int index )
    {
        return cellScratchA[ index ];
    }

    private static void drawTextLine( Graphics g, int index, int line, int x, int y, int align, int[] dest )
    {
        drawTextBytes( g, index, textData, lineOffsets[ line ], lineOffsets[ line + 1 ], x, y, align, dest );
    }

    /**
     * The low two bits of align set horizontal alignment and the bits above set vertical
     * alignment. Example: align 9 centres x and puts y at the bottom. A text 40 wide at x 64
     * starts at 44.
     */
    private static void drawTextBytes( Graphics g, int index, byte[] data, int start, int end, int x, int y, int align, int[] dest )
    {
        if ( ( align & 3 ) != 0 )
        {
            x += negateShift( align & 3, measureBytes( index, data, start, end ) );
        }
        if ( align > 3 )
        {
            y += negateShift( align >>> 2, glyphHeight( index ) );
        }
        for ( int i = start; i < end; i++ )
        {
            x += drawGlyph( g, index, data[ i ], x, y, dest );
        }
    }

    /**
     * Digits are stored as glyph codes 0..9, so the font's first ten glyphs must be digits. Zero
     * still gives one digit.
     */
    private static void drawNumber( Graphics g, int index, int value, int x, int y, int align )
    {
        byte[] value_bytes = new byte[ 10 ];
        int divisor = 0;
        int value_ = value;

        // count the digits
        do
        {
            divisor++;
        }
        while ( ( value_ /= 10 ) != 0 );

        int i = divisor;
        value_ = value;

        // fill the digits from the last one
        do
        {
            i--;
            value_bytes[ i ] = ( byte ) ( value_ % 10 );
            value_ /= 10;
        }
        while ( i > 0 );

        drawTextBytes( g, index, value_bytes, 0, divisor, x, y, align, glyphTable );
    }

    /**
     * If any read fails, the remaining tables stay unset. The arrays read before the failure are
     * kept.
     */
    private static void loadSpriteTable()
    {
        try
        {
            DataInputStream in = openStream( "/ch" );
            int count = in.readShort();

            byteBuffer = readByteArray( in, count );
            spriteOffsetX = readByteArray( in, count );
            spriteOffsetY = readByteArray( in, count );
            columnData = readByteArray( in, count );
            bitmapA = readByteArray( in, count );
            // This array is read only to move the stream past it.
            readShortArray( in, count );

            frameOffsets = readShortArray( in, in.readShort() );
            count = in.readShort();

            cellSprite = readShortArray( in, count );
            bitmapB = readByteArray( in, count );

            cellY = readByteArray( in, count );
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * frameOffsets[group] up to frameOffsets[group + 1] is the range of cells for one frame. Each
     * cell has an offset and a sprite index into the per-sprite tables. Any exception stops
     * drawing the rest of the group without an error.
     */
    private static void drawSpriteGroup( int group, int cx, int cy )
    {
        try
        {
            final int end = frameOffsets[ group + 1 ];
            for ( int i = frameOffsets[ group ]; i < end; i++ )
            {
                int c = cellSprite[ i ];
                int cx_cell_x = cx + bitmapB[ i ];
                int cy_cell_y = cy + cellY[ i ];
                if ( setClipIfVisible( activeGraphics, cx_cell_x, cy_cell_y, columnData[ c ], bitmapA[ c ], 0, 110 ) )
                {
                    activeGraphics.drawImage( tileImages[ byteBuffer[ c ] ], cx_cell_x - spriteOffsetX[ c ], cy_cell_y - spriteOffsetY[ c ], 20 );
                }
            }
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Same as drawSpriteGroup, except the caller gives the vertical clip band (h, cs) instead of
     * 0..110.
     */
    private static void drawSpriteGroupClipped( int group, int cx, int cy, int h, int cs )
    {
        try
        {
            final int end = frameOffsets[ group + 1 ];
            for ( int i = frameOffsets[ group ]; i < end; i++ )
            {
                int c = cellSprite[ i ];
                int cx_cell_x = cx + bitmapB[ i ];
                int cy_cell_y = cy + cellY[ i ];
                if ( setClipIfVisible( activeGraphics, cx_cell_x, cy_cell_y, columnData[ c ], bitmapA[ c ], h, cs ) )
                {
                    activeGraphics.drawImage( tileImages[ byteBuffer[ c ] ], cx_cell_x - spriteOffsetX[ c ], cy_cell_y - spriteOffsetY[ c ], 20 );
                }
            }
        }
        catch ( Exception e )
        {
        }
    }
}
