/*
 * Runs a two-character platform game on a MIDP Canvas, with all state in shared static fields. The
 * constructor starts a thread that calls repaint in a loop, so each paint is one step: it applies
 * a queued screen change, runs a splash loading step, or updates and draws the current screen.
 * Screen requests go through nextState; values of 1000 and above take two paints, first a waiting
 * screen and then the work in processPendingAction. updateFrame moves entities held in parallel
 * arrays, and drawLevel draws them over a ring-buffered tile map. The record stores ss_save and
 * ss_opt hold the game and the options.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Clip rectangle (x, y, width, height) that drawCarousel passes to drawTextLine, so a sliding
     * menu label is cut off at x 24 and x 104 and does not run over the arrows on either side.
     */
    public static final int[] carouselClip =
    {
        24, 96, 80, 11
    };
    /**
     * Set by the constructor; startThread hands this object to a new Thread as its Runnable.
     */
    public static GameCanvas instance;
    /**
     * Kept so that commandAction can recognise the command it receives by comparing references.
     */
    private static Command backCommand;
    /**
     * While true, paint draws a pause overlay over the level, paintScreen skips updateFrame, and
     * keyPressed swallows every key except those that clear the pause.
     */
    public static boolean pauseShown;
    /**
     * game actions for the digit keys '0'..'9'
     */
    private static final byte[] digitActions = new byte[]{ 7, 10, 110, 120, 2, 8, 5, 11, 6, 12 };
    /**
     * Number of splash loading steps already run. drawSplash increments it once per paint in state
     * 104 and passes it to runLoadStep until it passes 12.
     */
    public static int loadStep = 0;
    /**
     * Value of loadStep at the moment the progress bar began, used as the bar's zero point. It
     * stays -1 until the logo has been shown and released.
     */
    public static int barStartStep = -1;
    /**
     * Absolute time in milliseconds that the splash waits for; it is 0 until the logo has been
     * drawn the first time.
     */
    private static long startTime;
    /**
     * Splash image: the logo first, then the header image that the loading bar is drawn under. It
     * is set to null when loading ends so the image can be collected.
     */
    public static Image background;
    /**
     * Доп. команда для работы в преходных состояниях
     *
     * <br>0 - нет
     * <br>-1: repaint
     */
    private static volatile int threadCommand = 0;

    /**
     * shift amounts used for text alignment
     */
    private static final int[] alignShifts =
    {31, 1, 0};

    /**
     * Per-font glyph tables with one slot per font index; only slot 0 is filled, by loadFont(0).
     * For glyph code c, the glyph's cell in fontImages starts at (glyphOffsetsX[c],
     * glyphOffsetsY[c]) and is glyphWidths[c] pixels wide.
     */
    private static final byte[][] glyphOffsetsX = new byte[1][];
    private static final byte[][] glyphOffsetsY = new byte[1][];
    private static final byte[][] glyphWidths = new byte[1][];
    /**
     * Per font: the shared cell height, the fallback width used for negative codes, and the
     * spacing that glyphAdvance subtracts from every advance.
     */
    private static final byte[] glyphHeights = new byte[1];
    private static final byte[] defaultGlyphWidths = new byte[1];
    private static final byte[] glyphSpacing = new byte[1];
    public static final Image[] fontImages = new Image[1];
    /**
     * Text line n occupies textData from lineOffsets[n] up to but not including lineOffsets[n +
     * 1], so the array holds one more offset than there are lines.
     */
    public static short[] lineOffsets;
    /**
     * Glyph codes of all game text. layoutText treats -1 as a space and -2 or -5 as a forced line
     * break, and drawNumber passes the values 0 to 9 as digit glyphs.
     */
    public static byte[] textData;
    /**
     * Per-sprite tables read by loadSpriteTable: spriteImages picks the tileImages slot, the two
     * offsets give the sprite's position inside that image, and the widths and heights give the
     * size of the clip used to cut it out.
     */
    public static byte[] spriteImages;

    public static byte[] spriteOffsetX;

    public static byte[] spriteOffsetY;

    public static byte[] spriteWidths;

    public static byte[] spriteHeights;

    /**
     * Sprite group g is the list of cells from frameOffsets[g] up to frameOffsets[g + 1]. Each
     * cell names a sprite in cellSprite and its offset from the group origin in cellX and cellY.
     */
    public static short[] frameOffsets;

    public static byte[] cellX;

    public static byte[] cellY;

    public static short[] cellSprite;
    /**
     * Sixteen image slots. loadLevelImages fills them in pairs according to a per-level mask,
     * drawSpriteGroupFlipped reads the other slot of a pair as the mirrored image, and slot 15 is
     * also loaded for the menus.
     */
    public static Image[] tileImages;

    /**
     * Last store opened by openRecordForRead or saveRecord; both close it before returning.
     */
    private static RecordStore recordStore;
    /**
     * Time of the last waitMillis return; the next waitMillis measures its delay from here.
     */
    public static long frameStamp;
    private static final Random random = new Random();
    /**
     * Data tables read from /db: table i starts at byte tableOffsets[i] of tableData, and
     * setEntityState reads the gap to the next offset as the length of a table.
     */
    public static int tableDataSize;
    public static int tableCount;
    public static byte[] tableData;
    public static short[] tableOffsets;
    /**
     * Current screen. Values up to 109 are splash states handled by drawSplash; 112 is a running
     * level, 113 the main menu, and the other values are the menus, text pages and end screens
     * built in applyScreenChange.
     */
    public static int gameState = 101;
    /**
     * Screen requested for the next paint, or 0 for none. Values below 1000 switch gameState
     * through applyScreenChange; values of 1000 and above are two-paint transitions.
     */
    public static int nextState;
    /**
     * One bit per held action, set in keyPressed and cleared in keyReleased. The hexadecimal masks
     * used elsewhere, such as 0x24 for left and right, test combinations of these bits.
     */
    public static int heldActions;
    /**
     * When true, the next entry to the main menu plays sound 0 once; entering a level sets it
     * again.
     */
    public static boolean menuSoundPending = true;
    /**
     * Whether the ss_save store existed at load time. Together with saveValid it decides whether
     * the main menu offers the first item.
     */
    private static boolean saveExists;
    /**
     * Transition being carried out: drawTransition copies it from nextState, and on the next paint
     * processPendingAction performs it, after which paint resets it to 0.
     */
    public static int currentState;

    /**
     * Graphics of the paint in progress, set by paintScreen; the sprite and text helpers that take
     * no Graphics parameter draw into it.
     */
    public static Graphics activeGraphics;
    /**
     * Frames a particle lives, indexed by particle type; type 0 marks a free slot and is never
     * aged.
     */
    public static final int[] particleLifetimes;
    /**
     * Clip rectangle covering the 128 by 110 play area, used as the destination clip for most
     * text.
     */
    public static final int[] screenClip;
    /**
     * Frames stepped in the current level. initLevel resets it to 0 and it is saved with the game.
     */
    public static int animTick;
    /**
     * Zero-based index of the current level. finishLevel increments it, and a value above 7 ends
     * the game with the win screen.
     */
    public static int levelCount;
    /**
     * Mode whose tile tables are loaded. It starts at -1 so the first setMode call always loads.
     */
    public static int currentMode;
    /**
     * Index of the entity the player steers, 0 or 1; action 7 in handleKey starts the effect that
     * flips it.
     */
    private static int controlledIndex;
    /**
     * Entity slots of the two playable characters: the hero at 1 and the partner at 0.
     * lastHeroIndex is the higher of them, so loops from 0 to lastHeroIndex visit both characters.
     */
    private static int heroIndex;
    private static int partnerIndex;
    private static int lastHeroIndex;
    /**
     * Pool of 20 particles kept in parallel arrays. A slot with particleTypes 0 is free, and
     * spawnParticle takes the first free slot.
     */
    private static short[] particleX;
    private static short[] particleY;
    private static short[] particleAge;
    private static byte[] particleDx;
    private static byte[] particleDy;
    private static byte[] particleTypes;

    /**
     * Set during updateEntities when a fan of type 29 or 30 reaches the partner or the hero this
     * frame; while unset, the matching fan push decays toward zero.
     */
    public static boolean partnerInFan;
    public static boolean heroInFan;

    /**
     * Count of pickups still needed to finish the level. On level 6 the negative index of a type
     * 33 entity is stored here, which case 33 of updateEntities compares against.
     */
    public static int itemsLeft;
    /**
     * Index of the active respawn pad (type 37), or -1 when no pad has been touched.
     */
    public static int spawnPadIndex;
    /**
     * x of the controlled entity at the start of the frame; drawLevel moves the camera by how far
     * that entity has moved since then.
     */
    public static int cameraX;
    /**
     * Respawn positions used by resetLevel. They come from the level data and are overwritten when
     * both characters stand on a pad.
     */
    public static int heroSpawnX;
    public static int heroSpawnY;
    public static int partnerSpawnX;
    public static int partnerSpawnY;
    /**
     * Consecutive frames with left or right held; idleFrames counts the frames without. Entering a
     * level sets idleFrames to 999.
     */
    public static int walkFrames;
    public static int idleFrames;
    /**
     * Jump-type action pressed this frame (1, 10, 110 or 120), or 0; updateFrame clears it after
     * the characters have been updated.
     */
    public static int jumpAction;
    /**
     * Flipped by the first cheat code in handleKey and written with the saved game.
     */
    public static boolean debugFlag;
    /**
     * True while a level is in progress in memory. Entering state 112 sets it, and the win,
     * game-over and delete paths clear it.
     */
    public static boolean saveValid;

    /**
     * Top-left world pixel of the view; drawLevel clamps it to 0..cameraMaxX and 0..cameraMaxY.
     */
    public static int cameraPixelX;
    public static int cameraPixelY;
    /**
     * Pixel offsets of the ring buffer's first column and first row inside backBuffer, kept equal
     * to ringCol * 16 and ringRow * 16.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Map tile at the view's top-left corner. scrollMap compares it with the previous value to
     * decide how much of backBuffer must be redrawn.
     */
    public static int mapTileX;
    public static int mapTileY;
    /**
     * Ring slot (0 to 8) that holds the leftmost visible map column.
     */
    public static int ringCol;
    /**
     * Largest camera x that keeps the 128-pixel view inside the map.
     */
    public static int cameraMaxX;
    /**
     * Distance from the camera top to the controlled entity's y. drawLevel eases it by 4 pixels
     * per frame toward 44, 80 or 89.
     */
    public static int cameraLag;
    /**
     * Tile ring buffer of 9 by 8 tiles of 16 pixels, one column and one row more than a 128 by 110
     * view can show at once, so a view between tile boundaries is always covered. Menu and text
     * screens draw their panels into it as well.
     */
    public static final Image backBuffer;

    public static Image tileSheet;
    public static Graphics backGraphics;
    /**
     * Pre-rendered HUD strip, redrawn by drawHud and copied to the screen each frame by
     * drawHudImage.
     */
    private static Graphics hudGraphics;
    private static Image hudImage;
    /**
     * Map column and map row currently held in each ring-buffer slot.
     */
    public static final int[] bufferColumns;
    public static final int[] bufferRows;

    /**
     * Time of the previous level frame; a long gap between frames raises the pause overlay.
     */
    public static long lastPaintTime;
    /**
     * Codes and masks that handleKey compares against the digits typed so far; masking keeps only
     * the most recent digits, so a code matches wherever it ends.
     */
    private static final int[] cheatCodes;
    private static final int[] cheatMasks;

    /**
     * y offset added at the start of a hero jump: -4 from level index 3 on, 0 before.
     * partnerJumpLift does the same for the partner.
     */
    public static int heroJumpLift;

    /**
     * Type of the entity that the last auto-walk reached; the lever states in updateEntity read
     * it.
     */
    public static int walkTargetType;
    /**
     * True while a type 83 actor rises with the partner; the partner takes no movement until it is
     * released.
     */
    public static boolean birdLifting;
    /**
     * Index bounds of the blocks (types 86 and 87). initLevel starts firstBlockIndex at 0 and
     * lastBlockIndex at lastHeroIndex, so with no blocks the block loops visit only slots 0 and 1.
     */
    public static int firstBlockIndex;
    public static int lastBlockIndex;
    /**
     * Target x of the current auto-walk; walkTarget is the entity walked to and walkAnchor the
     * entity whose x the offset was measured from.
     */
    public static int walkTargetX;
    /**
     * Index bounds of the object entities that updateEntities steps and drawEntities draws. Types
     * 1 to 49 end at lastLowObjectIndex, and types 50 to 79 start at firstHighObjectIndex.
     */
    public static int firstObjectIndex;
    public static int lastLowObjectIndex;
    public static int lastObjectIndex;
    /**
     * Frames spent on the main menu, incremented in paintScreen.
     */
    public static int menuFrames;

    /**
     * Set by the fire action and cleared at the end of each level frame, so it acts as a press
     * that lasts one frame.
     */
    public static boolean firePressed;

    /**
     * Array last passed to openMenu; its leading entries are the text line ids of the items.
     */
    private static int[] menuItems;
    /**
     * Number of selectable entries in the current list; on text pages, the largest scroll
     * position.
     */
    public static int itemTotal;
    /**
     * Selected entry or first shown line of the current screen. menuCursor keeps the main-menu
     * selection while other screens use cursor.
     */
    public static int cursor;

    /**
     * Header image shown on the main menu; dropped when a level starts.
     */
    public static Image headImage;
    public static int menuCursor;
    /**
     * Byte stored in ss_opt with the options; a new game copies it into lastSlot, which saveState
     * writes.
     */
    public static int doorY;
    /**
     * y of the first text row of the current panel.
     */
    public static int textTop;

    /**
     * Panel top for each menu style; the style is the last entry of each menu array.
     */
    private static final int[] panelTops;
    /**
     * Main-menu layout for openMenu: six item line ids followed by the title, left label, right
     * label, anchor and style. mainMenuStates gives, by cursor position, the screen each item
     * opens.
     */
    public static final int[] mainMenu;
    public static final int[] mainMenuStates;
    /**
     * One-item layouts for the win and game-over screens; they differ only in the item's text
     * line.
     */
    public static final int[] winMenu;
    public static final int[] gameOverMenu;

    /**
     * Number of lines produced by the last layoutText call.
     */
    public static int lineCount;

    /**
     * Text lines, or level rows, that fit in the current panel.
     */
    public static int linesPerPage;

    /**
     * Layouts in the same form as mainMenu: the options menu lists two items and the quit menu
     * one.
     */
    public static final int[] optionsMenu;
    public static final int[] quitMenu;

    /**
     * Option flags, saved in ss_opt.
     */
    public static boolean soundEnabled;
    public static boolean vibrationOn;
    /**
     * Vibration length per sound id; only sounds 3 and 4, played by applyDamage on a hit and on a
     * death, vibrate.
     */
    private static final short[] vibrationLengths;
    /**
     * Clips loaded by loadSounds; a slot stays null when its file fails to load.
     */
    private static final AudioClip[] audioClips;
    /**
     * Index of the clip last started, -1 before any.
     */
    private static int currentClip;

    /**
     * Highest level index reached, saved in ss_opt; the level-select menu lists maxLevel + 1
     * levels.
     */
    public static int maxLevel;
    public static int lastSlot;
    /**
     * Actor arrays, actorCount long: animation state, frames left in the state, and a per-actor
     * timer. Many entity types reuse these slots for link indices instead.
     */
    private static byte[] entityStates;
    private static byte[] entityFrames;
    private static byte[] entityCooldowns;
    /**
     * Per-entity bytes, entityCount long. Besides velocities they often hold the index of a linked
     * entity or a countdown, depending on the type.
     */
    private static byte[] velocityX;
    private static byte[] velocityY;
    /**
     * Index of the entity an actor stands on or is tied to, or -1 for none.
     */
    private static byte[] entityLinks;
    /**
     * Set by loseLife so that updateFrame stops processing the rest of the frame.
     */
    public static boolean lifeLost;
    /**
     * Lives remaining; a new game starts with 3.
     */
    public static int livesLeft;
    /**
     * Health of the two characters carried from one level to the next; a new game sets both to 4.
     */
    public static int lastHeroHealth = 0;
    public static int lastPartnerHealth = 0;
    /**
     * Forces scrollMap to repaint the whole ring buffer on its next call.
     */
    public static boolean mapDirty = false;
    /**
     * Digits typed in a level, one per four bits; any non-digit key resets it to -1.
     */
    public static int cheatBuffer;
    /**
     * First row shown in scrolled lists.
     */
    public static int firstVisible;
    /**
     * One-shot latch: on text pages it limits scrolling to one line per 200 ms, and on the options
     * screen it records that an option was changed.
     */
    public static boolean scrollLatched;
    /**
     * animTick at the last release from a climb; a ledge grab is only tried more than 8 frames
     * later.
     */
    public static int jumpTick;
    /**
     * Map size in tiles and in pixels; floorY is the map's bottom edge in pixels and maxEntityX
     * the largest x an entity may take.
     */
    private static int mapWidth;
    private static int mapPixelWidth;
    private static int floorY;
    private static int mapHeight;
    private static int maxEntityX;
    /**
     * Tile ids, row-major with mapWidth per row, read as unsigned bytes.
     */
    private static byte[] tileMap;
    /**
     * Attribute byte per tile id for the current mode. In this code, values of 37 and above block
     * movement, 16 sets springForce, 21 to 26 set a belt speed, and 1 triggers landEntity.
     */
    private static byte[] tileAttributes;
    /**
     * entityRanges[t] is the first entity index of type t, so type t occupies entityRanges[t] up
     * to but not including entityRanges[t + 1].
     */
    private static byte[] entityRanges;
    /**
     * Bounds of the water area, set from types 69 and 71; hasWater is set only when a type 69
     * entity exists.
     */
    private static int waterLeft;
    private static int waterRight;
    private static int waterTop;
    private static int waterBottom;
    private static boolean hasWater;
    /**
     * entityCount covers all entities; actorCount is the leading part of the list that also has
     * actor arrays.
     */
    private static int entityCount;
    private static int actorCount;
    /**
     * Climb tile ids for the current mode, set by setMode: the inclusive range that can be
     * climbed, and the two start tiles that face right and left.
     */
    private static int rightClimbStartTile;
    private static int leftClimbStartTile;
    private static int climbTileMin;
    private static int climbTileMax;
    /**
     * Horizontal distance outside the tile edge at which a climbing hero is placed.
     */
    private static int edgeOffset;
    /**
     * Entity positions in pixels; y is the foot line, and bodies extend 16 or 32 pixels above it.
     */
    private static short[] xPositions;
    private static short[] yPositions;
    /**
     * Per-actor short: health for the two characters, and a target position, counter or link index
     * for other types.
     */
    private static short[] entityValues;
    /**
     * Entity type; 0 marks a removed entity, and types 80 and above are actors updated by
     * updateEntity or updateUnit.
     */
    private static byte[] entityTypes;
    /**
     * Mirror flag used for drawing, and the facing read by input handling and behaviour code.
     */
    private static boolean[] facingLeft;
    /**
     * Screen grid read from the level file; lastScreenGridX and lastScreenGridY are the largest
     * valid indices on each side.
     */
    private static int screenGridWidth;
    private static int lastScreenGridX;
    private static int lastScreenGridY;
    private static short[] screenGrid;
    /**
     * While true and the controlled character is rising, gravity adds 1 per frame instead of 4; it
     * is cleared once no jump key is held.
     */
    public static boolean jumpBoost;
    /**
     * True during the 16-tick switch effect. Input to the controlled entity is ignored, and the
     * characters swap at tick 8.
     */
    private static boolean inputLocked;
    /**
     * animTick when the switch effect began.
     */
    private static int flashStart;
    /**
     * Largest camera y that keeps the 110-pixel view inside the map.
     */
    public static int cameraMaxY;
    /**
     * Source offset inside tileSheet for each tile id, read together with tileAttributes in
     * setMode.
     */
    private static byte[] tileSourceX;
    private static byte[] tileSourceY;
    public static int partnerJumpLift;
    /**
     * True while the controlled character walks automatically to walkTargetX before an
     * interaction.
     */
    public static boolean autoWalk;
    /**
     * Makes drawLevel flash the play area every other tick; it is set while a type 41 timer runs.
     */
    public static boolean screenFlash;
    public static int firstHighObjectIndex;
    /**
     * Set when the partner is thrown off a slope; it keeps the partner's horizontal speed and
     * light gravity until it lands on a tile.
     */
    public static boolean partnerLaunched;
    /**
     * Upward bounce set by landing on an attribute 16 tile. updateEntity clears it at the start of
     * each update and turns a positive value into a jump at the end.
     */
    public static int springForce;
    /**
     * Position of the last character that touched a tile surface; the falling traps of types 95
     * and 101 compare against it.
     */
    public static int lastGroundX;
    public static int lastGroundY;
    /**
     * Count of type 12 pickups collected.
     */
    public static int pickupCount;
    /**
     * True when the last collision scan for the partner found it standing on the hero.
     */
    private static boolean partnerOnHero;
    /**
     * Attribute of the tile the partner last landed on; type 14 hurts the partner while it is 2 to
     * 5.
     */
    public static int partnerGroundAttr;
    /**
     * Hero horizontal speed in quarter pixels, since velocityX gets heroSpeedX / 4. In state 8
     * both heroSpeedX and heroSpeedY are in eighth pixels.
     */
    public static int heroSpeedX;
    /**
     * Belt speed found by the latest tile landing. updateEntity copies it to heroBeltSpeed or
     * partnerBeltSpeed and then clears it.
     */
    public static int beltSpeed;
    public static int heroSpeedY;
	
	
	
	
	/**
	 * Bit set of hints already used: 1 for the partner's vertical pass, 2 for pushing, 4 for types
	 * 15, 16, 34 and 35, 8 for type 83, 16 for type 58 and 32 for state 12. A set bit hides the
	 * matching hint marker.
	 */
	private static int hintsSeen;
	/**
	 * animPhase rises from 0 to 10 and falls back over 20 ticks; animHalf is half of it. Both make
	 * hint markers bob.
	 */
	private static int animPhase;
	private static int animHalf;
	public static int heroFanPush;
	public static int partnerFanPush;
	public static int walkTarget;
	public static int walkAnchor;
    private static int cameraTarget;
    public static int ringRow;

    private static int rightLadderTopTile;
    private static int leftLadderTopTile;
    public static int heroBeltSpeed;
    public static int partnerBeltSpeed;
    private static int menuX;
    private static int menuAnchor;
    private static int menuSkipIndex;
    private static int menuTop;
    public static int panelHeight;
    public static int panelTop;
    public static int textX;
    public static int textHeight;
    public static int textStyle;
    private static int pageHeight;
    private static short[] lineStarts;
    private static int textId;
    public static int slideOffset;
    public static int leftArrowAnim;
    public static int rightArrowAnim;
    private static long vibrateAt;
    private static int pendingVibration;
    public static int passSize;
    public static byte[] passTable;
    public static int genaSize;
    public static byte[] genaTable;
    public static int stoneSize;
    public static byte[] stoneTable;

    static
    {
        particleLifetimes = new int[]{ 0, 20, 20, 8, 50, 100, 0, 0, 0, 0, 0, 0 };
        screenClip = new int[]{ 0, 0, 128, 110 };
        levelCount = 0;
        currentMode = -1;
        controlledIndex = 0;
        heroIndex = 1;
        partnerIndex = 0;
        lastHeroIndex = heroIndex;
        particleX = new short[ 20 ];
        particleY = new short[ 20 ];
        particleAge = new short[ 20 ];
        particleDx = new byte[ 20 ];
        particleDy = new byte[ 20 ];
        particleTypes = new byte[ 20 ];
        partnerInFan = false;
        heroInFan = false;
        saveValid = false;
        backBuffer = Image.createImage( 144, 128 );
        backGraphics = backBuffer.getGraphics();
        bufferColumns = new int[ 9 ];
        bufferRows = new int[ 8 ];
        lastPaintTime = 0L;
        cheatCodes = new int[]{ 9860960, 161392, 275024, 5473104 };
        cheatMasks = new int[]{ 268435455, 16777215, 16777215, 268435455 };
        heroJumpLift = -1;
        walkTargetType = 0;
        birdLifting = false;
        firstBlockIndex = 0;
        lastBlockIndex = 0;
        walkTargetX = 0;
        firstObjectIndex = 0;
        lastLowObjectIndex = 0;
        lastObjectIndex = 0;
        menuFrames = 0;
        firePressed = false;
        cursor = 0;
        doorY = 1;
        panelTops = new int[]{ 5, 13, 30 };
        mainMenu = new int[]{ 2, 3, 4, 5, 6, 7, 0, 9, 0, 1, 2 };
        mainMenuStates = new int[]{ 112, 121, 115, 118, 114, 125 };
        winMenu = new int[]{ 34, 0, 0, 32, 1, 1 };
        gameOverMenu = new int[]{ 33, 0, 0, 32, 1, 1 };
        optionsMenu = new int[]{ 13, 18, 4, 9, 12, 0, 1 };
        quitMenu = new int[]{ 10, 7, 16, 17, 1, 1 };
        soundEnabled = true;
        vibrationOn = true;
        vibrationLengths = new short[]{ 0, 0, 0, 100, 100, 0 };
        audioClips = new AudioClip[ 5 ];
        currentClip = -1;
    }

    public GameCanvas()
    {
        instance = this;
        background = loadImage( "/logo" );
        startThread( -1 );
        addCommand( backCommand = new Command( "<", Command.BACK, 1 ) );
        addCommand( new Command( ">", Command.OK, 2 ) );
        setCommandListener( this );
    }

    public final void commandAction( Command c, Displayable d )
    {
        // the two commands are reported as the key codes -1000 and -1001, pressed and released
        int key = c == backCommand ? -1000 : -1001;
        keyPressed( key );
        keyReleased( key );
    }

    public final void showNotify()
    {
        stopSound();
        if ( gameState == 112 )
        {
            pauseShown = true;
        }
    }

    public final void hideNotify()
    {
        showNotify();
    }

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
            return digitActions[ key - '0' ];
        }

        try
        {
            return getGameAction( key );
        }
        catch ( Exception e )
        {
            return 0;
        }
    }

    public final void keyPressed( int key )
    {
        if ( currentState == 0 && nextState == 0 && key != -10 )
        {
            if ( pauseShown )
            {
                heldActions = 0;
                if ( key == -1000 )
                {
                    pauseShown = false;
                }
                if ( key != -1001 || gameState != 112 )
                {
                    return;
                }
                pauseShown = false;
            }

            if ( currentState != 0 )
            {
                return;
            }

            int action = keyToAction( key );

            // heldActions holds one bit per held action. A key already held is not reported again
            // until keyReleased clears its bit.
            int actionKey = 1 << action;
            if ( ( heldActions & actionKey ) != 0 )
            {
                //action is already pressed, don't do anything.
                return;
            }
            heldActions |= actionKey;

            handleKeyPress( key, action );
        }
    }

    public final void keyReleased( int key )
    {
        int action = keyToAction( key );
        heldActions &= ~( 1 << action );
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
            // On the first pass barStartStep is still -1. The logo stays for 2.5 s, and its
            // reference is dropped so the image can be collected.
            case 103:
                {
                    g.drawImage( background, 0, 0, 20 );

                    nextState = 104;
                    if ( barStartStep < 0 )
                    {
                        startTime = System.currentTimeMillis() + 2500;
                        background = null;
                        return;
                    }

                    g.setColor( 0x000000 );
                    g.fillRect( 0, 93, 128, 128 );
                    return;
                }
            case 104:
                {
                    System.gc();
                    if ( startTime != 0 && System.currentTimeMillis() > startTime )
                    {
                        if ( loadStep > 12 )
                        {
                            nextState = 113;

                            background = null;
                        }
                        else
                        {
                            // The header and m15 images load once, when the logo has been
                            // released. barStartStep records the step where the bar starts.
                            if ( background == null )
                            {
                                background = loadImage( "/head" );
                                tileImages[ 15 ] = loadImage( "/m15" );
                                barStartStep = loadStep;
                                nextState = 103;
                            }
                            g.drawImage( background, 0, 0, 20 );
                            g.setColor( 0x000000 );
                            g.fillRect( 0, 93, 128, 128 );

                            g.setColor( 0x555252 );
                            int barWidth = 128 * ( loadStep - barStartStep ) / ( 12 - barStartStep );
                            g.fillRect( 0, 93, barWidth, 14 );
                        }
                    }

                    if ( ++loadStep > 12 )
                    {
                        nextState = 113;

                        background = null;
                        return;
                    }
                    runLoadStep( loadStep );
                    break;
                }
            default:
                {
                    break;
                }
        }
    }

    private static void drawTransition( Graphics g )
    {
        currentState = nextState;
        nextState = 0;

        g.setColor( 0 );
        g.fillRect( 0, 0, 128, 110 );

        if ( currentState != 1003 && currentState != 1007 )
        {
            drawTextLine( g, 0, 1, 64, 55, 5, screenClip );
            return;
        }
        if ( currentState == 1007 )
        {
            try
            {
                DataInputStream save = openRecordForRead( "ss_save" );
                levelCount = save.read();
                save.close();
            }
            catch ( Exception e )
            {
            }
        }
        drawTextLine( g, 0, 35, 64, 54, 9, screenClip );
        drawNumber( g, 0, 1 + levelCount, 64, 56, 1 );
    }

    /**
     * The order matters. A pending action set by drawTransition runs on the next paint, before any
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
            // Values of 1000 and above are transition screens. They go through drawTransition
            // instead of applyScreenChange.
            if ( nextState >= 1000 )
            {
                drawTransition( g );
                return;
            }
            applyScreenChange();
        }

        if ( gameState <= 109 )
        {
            drawSplash( g );
            return;
        }
        updateVibration();
        paintScreen( g );

        if ( pauseShown )
        {
            if ( saveValid )
            {
                setPanel( 42, 8, 0 );

                for ( int i = 0; i < lineCount; i++ )
                {
                    drawTextLine( g, i, 0, 0x7FE3, true );
                }
                int top = textTop;
                g.setColor( 0x4F8D );
                g.setClip( 6, top, 111, lineCount * 10 + 1 );
                g.drawRect( 6, top, 110, lineCount * 10 );
                g.setClip( 0, 0, 128, 110 );

                g.setColor( 0x7FE3 );
                g.fillRect( 0, 97, 128, 13 );

                g.setColor( 0x4F8D );
                g.drawLine( 0, 97, 128, 97 );

                drawTextLine( g, 0, 2, 8, 108, 8, screenClip );
                drawTextLine( g, 0, 12, 120, 108, 10, screenClip );
                return;
            }
            g.setClip( 0, 0, 128, 110 );

            g.setColor( 0 );
            g.fillRect( 0, 78, 128, 110 );

            drawTextLine( g, 0, 19, 64, 80, 1, screenClip );
            drawTextLine( g, 0, 31, 8, 108, 8, screenClip );
        }
    }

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
        int cmd = threadCommand;
        threadCommand = 0;
        switch ( cmd )
        {
            case -1:
                {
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

    private static DataInputStream openStream( String name )
    {
        return new DataInputStream( MainMidlet.instance.getClass().getResourceAsStream( name ) );
    }

    /**
     * alignShifts picks the shift: index 1 gives -(w >>> 1) to centre, index 2 gives -w to
     * right-align, and index 0 shifts by 31, which gives 0 for any width from 0 up.
     */
    private static int alignOffset( int index, int value )
    {
        return -( value >>> alignShifts[ index ] );
    }

    private static void loadFont( int index ) throws Exception
    {
        DataInputStream in = openStream( "/f" );

        int count = in.readUnsignedShort();
        lineOffsets = readShortArray( in, count );

        textData = readByteArray( in, in.readUnsignedShort() );

        int imageSize = in.readUnsignedShort();
        byte[] imageBytes = new byte[ imageSize ];

        in.readFully( imageBytes );

        fontImages[ index ] = Image.createImage( imageBytes, 0, imageSize );

        System.gc();

        int glyphCount = in.readUnsignedByte();
        glyphOffsetsX[ index ] = readByteArray( in, glyphCount );
        glyphOffsetsY[ index ] = readByteArray( in, glyphCount );
        glyphWidths[ index ] = readByteArray( in, glyphCount );

        glyphHeights[ index ] = in.readByte();
        defaultGlyphWidths[ index ] = in.readByte();
        glyphSpacing[ index ] = in.readByte();
        in.close();
    }

    /**
     * A negative code has no glyph. Its advance uses the font's default width from defaultGlyphWidths.
     * Every advance is width + 1 - glyphSpacing.
     */
    private static int glyphAdvance( int index, int code )
    {
        int w = ( ( code < 0 ) ? defaultGlyphWidths[ index ] : glyphWidths[ index ][ code ] );
        return w + 1 - glyphSpacing[ index ];
    }

    private static int drawGlyph( Graphics g, int index, int code, int x, int y, int[] dest )
    {
        if ( code >= 0 )
        {
            g.setClip( dest[ 0 ], dest[ 1 ], dest[ 2 ], dest[ 3 ] );
            g.clipRect( x, y, glyphWidths[ index ][ code ], glyphHeight( index ) );
            g.drawImage( fontImages[ index ], x - glyphOffsetsX[ index ][ code ], y - glyphOffsetsY[ index ][ code ], 20 );
        }
        return glyphAdvance( index, code );
    }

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
        return glyphHeights[ index ];
    }

    private static void drawTextLine( Graphics g, int index, int line, int x, int y, int align, int[] dest )
    {
        drawTextBytes( g, index, textData, lineOffsets[ line ], lineOffsets[ line + 1 ], x, y, align, dest );
    }

    private static void drawTextBytes( Graphics g, int index, byte[] data, int start, int end, int x, int y, int align, int[] dest )
    {
        if ( ( align & 3 ) != 0 )
        {
            x += alignOffset( align & 3, measureBytes( index, data, start, end ) );
        }
        if ( align > 3 )
        {
            y += alignOffset( align >>> 2, glyphHeight( index ) );
        }
        for ( int i = start; i < end; i++ )
        {
            x += drawGlyph( g, index, data[ i ], x, y, dest );
        }
    }

    private static void drawNumber( Graphics g, int index, int value, int x, int y, int align )
    {
        byte[] digits = new byte[ 10 ];
        int digitCount = 0;
        int rest = value;

        // count the digits
        do
        {
            digitCount++;
        }
        while ( ( rest /= 10 ) != 0 );

        int i = digitCount;
        rest = value;

        // fill the digits from the last one
        do
        {
            i--;
            digits[ i ] = ( byte ) ( rest % 10 );
            rest /= 10;
        }
        while ( i > 0 );

        drawTextBytes( g, index, digits, 0, digitCount, x, y, align, screenClip );
    }

    private static void loadSpriteTable()
    {
        try
        {
            DataInputStream in = openStream( "/ch" );
            int count = in.readShort();

            spriteImages = readByteArray( in, count );
            spriteOffsetX = readByteArray( in, count );
            spriteOffsetY = readByteArray( in, count );
            spriteWidths = readByteArray( in, count );
            spriteHeights = readByteArray( in, count );
            readShortArray( in, count );

            frameOffsets = readShortArray( in, in.readShort() );
            count = in.readShort();

            cellSprite = readShortArray( in, count );
            cellX = readByteArray( in, count );

            cellY = readByteArray( in, count );
            in.close();
        }
        catch ( Exception e )
        {
        }
    }

    private static void drawSpriteGroup( int group, int cx, int cy )
    {
        try
        {
            final int end = frameOffsets[ group + 1 ];
            for ( int i = frameOffsets[ group ]; i < end; i++ )
            {
                int c = cellSprite[ i ];
                int cellLeft = cx + cellX[ i ];
                int cellTop = cy + cellY[ i ];
                if ( setClipIfVisible( activeGraphics, cellLeft, cellTop, spriteWidths[ c ], spriteHeights[ c ], 0, 110 ) )
                {
                    activeGraphics.drawImage( tileImages[ spriteImages[ c ] ], cellLeft - spriteOffsetX[ c ], cellTop - spriteOffsetY[ c ], 20 );
                }
            }
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Same as drawSpriteGroup, except the caller gives the vertical clip band (clipTop,
     * clipBottom) instead of 0..110.
     */
    private static void drawSpriteGroupClipped( int group, int cx, int cy, int clipTop, int clipBottom )
    {
        try
        {
            final int end = frameOffsets[ group + 1 ];
            for ( int i = frameOffsets[ group ]; i < end; i++ )
            {
                int c = cellSprite[ i ];
                int cellLeft = cx + cellX[ i ];
                int cellTop = cy + cellY[ i ];
                if ( setClipIfVisible( activeGraphics, cellLeft, cellTop, spriteWidths[ c ], spriteHeights[ c ], clipTop, clipBottom ) )
                {
                    activeGraphics.drawImage( tileImages[ spriteImages[ c ] ], cellLeft - spriteOffsetX[ c ], cellTop - spriteOffsetY[ c ], 20 );
                }
            }
        }
        catch ( Exception e )
        {
        }
    }

    private static void drawSpriteGroup(Graphics graphics, int group, int baseX, int baseY) {
        try {
            short end = frameOffsets[group + 1];
            int entry = frameOffsets[group];

            while (entry < end) {
                short sprite = cellSprite[entry];
                int x = baseX + cellX[entry];
                int y = baseY + cellY[entry];
                graphics.setClip(x, y, spriteWidths[sprite], spriteHeights[sprite]);
                graphics.drawImage(tileImages[spriteImages[sprite]], x - spriteOffsetX[sprite], y - spriteOffsetY[sprite], 20);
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
                byte width = spriteWidths[sprite];
                int drawY = y + cellY[entry];
                int drawX = x - cellX[entry];
                // the mirrored copy of each tile image sits at the neighbouring index
                Image image = tileImages[spriteImages[sprite] ^ 1];
                if (setClipIfVisible(activeGraphics, drawX - width, drawY, width, spriteHeights[sprite], 0, clipBottom)) {
                    activeGraphics.drawImage(image, drawX - image.getWidth() + spriteOffsetX[sprite], drawY - spriteOffsetY[sprite], 20);
                }
                ++entry;
            }

        } catch (Exception ex) {
            return;
        }
    }

    private static final boolean setClipIfVisible(Graphics graphics, int x, int y, int width, int height, int top, int bottom) {
        if (top > y) {
            height -= top - y;
            y += top - y;
        }

        if (x <= 128 && y <= 110 && x + width >= 0 && y + height >= 0) {
            graphics.setClip(x, y, width, y + height > bottom ? bottom - y : height);
            return true;
        } else {
            return false;
        }
    }

    private static DataInputStream openRecordForRead(String name) throws Exception {
        recordStore = RecordStore.openRecordStore(name, false);
        byte[] record;
        try {
            record = recordStore.getRecord(1);
        } finally {
            recordStore.closeRecordStore();
        }
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    private static void saveRecord(String name, ByteArrayOutputStream stream) {
        try {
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
        // Setting frameStamp to 0 first makes the next call return right away.
        while ((now = System.currentTimeMillis()) - frameStamp < millis) {
            Thread.yield();
        }

        frameStamp = now;
    }

    private static int randomUpTo(int max) {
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
        return 0xFF & tableData[tableOffsets[index] + offset];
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
                    loadTables();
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
                    saveExists = recordExists("ss_save");
                    Thread.sleep(400L);
                    break;
                case 10:
                    try {
                        DataInputStream stream = openRecordForRead("ss_opt");
                        soundEnabled = stream.readBoolean();
                        vibrationOn = stream.readBoolean();
                        doorY = stream.readByte();
                        maxLevel = stream.readByte();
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
        if (nextState != gameState) {
            switch (gameState) {
                case 112:
                    loadMenuImages();
                    break;
                case 113:
                    menuCursor = cursor;
            }

            switch (nextState) {
                case 112:
                    lastPaintTime = 0L;
                    System.gc();
                    stopSound();
                    headImage = null;
                    if (tileSheet == null) {
                        tileSheet = loadImage("/t" + currentMode);
                    }

                    setPanel(42, 8, 0);
                    layoutText(23 + levelCount);
                    loadLevelImages();
                    saveExists = false;
                    mapDirty = true;
                    saveValid = true;
                    jumpAction = 0;
                    cheatBuffer = -1;
                    cameraLag = 89;
                    idleFrames = 999;
                    menuSoundPending = true;
                    break;
                case 113:
                    background = null;
                    tileSheet = null;
                    if (tileImages != null) {
                        for (int tile = 0; tile < 16; ++tile) {
                            tileImages[tile] = null;
                        }
                    }

                    System.gc();
                    loadMenuImages();
                    // Without a save, item 0 is hidden, given -1 by openMenu, and the cursor is
                    // moved to 1.
                    boolean hasSave = saveValid || saveExists;
                    openMenu(mainMenu, hasSave ? -1 : 0);
                    cursor = menuCursor;
                    if (gameState == 112) {
                        cursor = 0;
                    }

                    if (!hasSave && cursor == 0) {
                        cursor = 1;
                    }

                    if (menuSoundPending && soundEnabled) {
                        menuSoundPending = false;
                        playSound(0);
                    }
                    break;
                case 114:
                    setPanel(13, 61, 1);
                    layoutText(8);
                    drawPanel(6, 0, 12, 122);

                    for (int index = 0; index < linesPerPage; ++index) {
                        drawTextLine(backGraphics, index, 0, 2399425, true);
                    }

                    cursor = 0;
                    itemTotal = Math.max(0, lineCount - linesPerPage);
                    scrollLatched = false;
                    break;
                case 115:
                    firstVisible = 0;
                    scrollLatched = false;
                    openMenu(optionsMenu, -1);
                    break;
                case 118:
                    setPanel(13, 8, 0);
                    layoutText(20);
                    drawPanel(5, 0, 12, 122);

                    for (int index = 0; index < linesPerPage; ++index) {
                        drawTextLine(backGraphics, index, 0, 2399425, true);
                    }

                    cursor = 0;
                    itemTotal = Math.max(0, lineCount - linesPerPage);
                    break;
                case 121:
                    cursor = 0;
                    firstVisible = 0;
                    openLevelMenu();
                    break;
                case 122:
                    saveValid = false;
                    deleteRecord("ss_save");
                    openMenu(winMenu, -1);
                    break;
                case 123:
                    saveValid = false;
                    deleteRecord("ss_save");
                    openMenu(gameOverMenu, -1);
                    break;
                case 125:
                    openMenu(quitMenu, -1);
            }

            heldActions = 0;
            gameState = nextState;
            frameStamp = 0L;
        }

        nextState = 0;
        waitMillis(100);
        heldActions = 0;
    }

    private static void processPendingAction() {
        switch (currentState) {
            case 1001:
                if (saveValid) {
                    saveState();
                }

                MainMidlet.exit();
                break;
            case 1003:
                headImage = null;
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
                spawnPadIndex = -1;
                headImage = null;
                loadGame();
                nextState = 112;
                break;
            case 1008:
                saveState();
                loadLevelImages();
                lifeLost = false;
                nextState = 112;
                break;
            case 1009:
                headImage = null;
                initLevel();
                System.gc();
                nextState = 1008;
        }

        waitMillis(100);
        heldActions = 0;
    }

    private static void saveOptions() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeBoolean(soundEnabled);
            out.writeBoolean(vibrationOn);
            out.write(doorY);
            out.write(maxLevel);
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
                        headImage = null;
                        System.gc();
                        if (cursor == 1) {
                            if (maxLevel > 0) {
                                nextState = 121;
                            } else {
                                nextState = 1003;
                                stopSound();
                                levelCount = 0;
                            }

                            debugFlag = false;
                            lastSlot = doorY;
                            livesLeft = 3;
                            lastHeroHealth = 4;
                            lastPartnerHealth = 4;
                            spawnPadIndex = -1;
                        } else {
                            // When no save exists, item 0 starts loading a game (1007). Otherwise
                            // the state is looked up in mainMenuStates.
                            nextState = cursor == 0 && !saveValid ? 1007 : mainMenuStates[cursor];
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
                    if (key == 22 && scrollLatched) {
                        nextState = 1005;
                    } else if (handleMenuKey(key)) {
                        scrollLatched = true;
                        switch (cursor) {
                            case 0:
                                toggleSound();
                                break;
                            case 1:
                                vibrationOn = !vibrationOn;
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

                    if (cursor < firstVisible) {
                        firstVisible = cursor;
                        openLevelMenu();
                    }

                    if (cursor > firstVisible + linesPerPage - 1) {
                        firstVisible = cursor - linesPerPage + 1;
                        openLevelMenu();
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
                if (!pauseShown) {
                    updateFrame();
                }

                if (nextState != 1008) {
                    drawLevel();
                }
                return;
            case 113:
                ++menuFrames;
            case 115:
                drawBackBuffer();
                drawMenuSelection();
                if (gameState == 115) {
                    drawCheck(0, soundEnabled);
                    drawCheck(1, vibrationOn);
                }
                return;
            case 114:
            case 118:
                scrollText();
                return;
            case 116:
            case 122:
            case 123:
            case 125:
                drawBackBuffer();
                return;
            case 121:
                drawBackBuffer();
                drawMenuSelection();
        }
    }

    private static void loadDatabase() {
        DataInputStream in = openStream("/db");

        try {
            tableCount = in.readShort();
            tableDataSize = in.readShort();
            tableOffsets = readShortArray(in, tableCount);
            tableData = readByteArray(in, tableDataSize);
            in.close();
        } catch (Exception ex) {
        }

    }

    private static void loadLevelImages() {
        System.gc();

        for (int tile = 0; tile < 16; ++tile) {
            System.gc();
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

    private static void initLevel() {
        hasWater = false;
        lifeLost = false;
        screenFlash = false;
        entityRanges = new byte[105];
        animTick = 0;
        // 1000 marks that no entity of the group has been found yet
        firstObjectIndex = 1000;
        firstHighObjectIndex = 1000;
        jumpTick = 0;
        firstBlockIndex = 0;
        int last = lastHeroIndex;
        lastBlockIndex = last;
        lastLowObjectIndex = last;
        lastObjectIndex = last;
        inputLocked = false;
        autoWalk = false;
        flashStart = 0;
        lifeLost = false;
        waitMillis(0);
        jumpBoost = false;
        if (levelCount > maxLevel) {
            maxLevel = levelCount;
        }
        byte levelMode = 0;
        saveOptions();
        entityStates = null;
        entityFrames = null;
        entityStates = null;
        entityTypes = null;
        tileMap = null;
        screenGrid = null;
        entityValues = null;
        yPositions = null;
        xPositions = null;
        facingLeft = null;
        System.gc();
        waitMillis(100);
        for (int i = 0; i < 16; i++) {
            tileImages[i] = null;
        }
        tileSheet = null;
        System.gc();
        waitMillis(100);
        try {
            DataInputStream in = openStream("/bin");
            for (int i = 0; i < levelCount; i++) {
                in.skip(in.readShort());
            }
            in.readShort();
            levelMode = in.readByte();
            setMode(levelMode);
            heroJumpLift = levelCount >= 3 ? -4 : 0;
            partnerJumpLift = levelCount >= 3 ? -3 : 0;
            mapWidth = in.readShort();
            mapHeight = in.readShort();
            int width = mapWidth;
            int height = mapHeight;
            tileMap = new byte[(width * height) + width + 1];
            for (int i = 0; i < width * height; i++) {
                tileMap[i] = (byte) in.readUnsignedByte();
            }
            // Map dimensions are in 16-pixel tiles. For example, a map 40 tiles wide gives
            // mapPixelWidth 640 and maxEntityX 624.
            mapPixelWidth = mapWidth << 4;
            maxEntityX = mapPixelWidth - 16;
            floorY = mapHeight << 4;
            waterBottom = floorY;
            waterRight = mapPixelWidth;
            waterRight = 0;
            waterTop = 0;
            cameraMaxX = mapPixelWidth - 128 - 1;
            cameraMaxY = floorY - 110 - 1;
            walkFrames = 0;
            entityCount = in.readUnsignedByte();
            entityTypes = readByteArray(in, entityCount);
            xPositions = readShiftedBytes(in, entityCount, 3);
            yPositions = readShortArray(in, entityCount);
            // entityRanges[type] becomes the index of the first entity of that type
            int filledType = 0;
            int lastEntity = 0;
            for (int type = 0; type < 105; type++) {
                for (int index = 0; index < entityCount; index++) {
                    if (entityTypes[index] == type) {
                        if (index == 0 && type >= 80) {
                            for (int k = filledType + 1; k < 80; k++) {
                                entityRanges[k] = (byte) (lastEntity + 1);
                            }
                            filledType = 80;
                        }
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
            for (int k = filledType + 1; k < 105; k++) {
                entityRanges[k] = (byte) (lastEntity + 1);
            }
            itemsLeft = 0;
            velocityX = new byte[entityCount];
            velocityY = new byte[entityCount];
            byte[] groups = new byte[entityCount];
            for (int i = 0; i < entityCount; i++) {
                groups[i] = (byte) in.readUnsignedByte();
            }
            actorCount = in.readUnsignedByte();
            facingLeft = new boolean[actorCount];
            entityStates = new byte[actorCount];
            entityFrames = new byte[actorCount];
            entityValues = new short[actorCount];
            entityCooldowns = new byte[actorCount];
            entityLinks = new byte[actorCount];
            // These writes index by partnerIndex and heroIndex before any entity data has
            // filled the array. Both indices must be below actorCount.
            entityValues[partnerIndex] = (short) lastPartnerHealth;
            entityValues[heroIndex] = (short) lastHeroHealth;
            // firstObjectIndex and firstHighObjectIndex keep the first entity of types 1..49 and
            // 50..79. lastLowObjectIndex and lastObjectIndex keep the last. Each stays 1000, or at lastHeroIndex, if no such
            // entity exists.
            for (int i = 0; i < entityCount; i++) {
                if (entityTypes[i] < 1 || entityTypes[i] > 49) {
                    if (entityTypes[i] >= 50 && entityTypes[i] <= 79) {
                        if (firstHighObjectIndex == 1000) {
                            firstHighObjectIndex = i;
                        }
                        lastObjectIndex = i;
                    }
                } else {
                    if (firstObjectIndex == 1000) {
                        firstObjectIndex = i;
                    }
                    lastObjectIndex = i;
                    lastLowObjectIndex = i;
                }
                switch (entityTypes[i]) {
                    case 5:
                    case 6:
                    case 7:
                    case 11:
                    case 40:
                    case 41:
                        itemsLeft++;
                        break;
                    case 52:
                        velocityY[i] = 1;
                    case 53:
                        for (int j = entityRanges[10]; j < entityRanges[11]; j++) {
                            if (groups[i] == groups[j]) {
                                velocityX[i] = (byte) j;
                                break;
                            }
                        }
                        for (int j = entityRanges[39]; j < entityRanges[40]; j++) {
                            if (groups[i] == groups[j]) {
                                velocityX[i] = (byte) j;
                                break;
                            }
                        }
                    case 29:
                    case 30:
                    case 33:
                    case 89:
                        for (int j = entityRanges[31]; j < entityRanges[32]; j++) {
                            if (groups[i] == groups[j]) {
                                velocityX[j] = (byte) i;
                                break;
                            }
                        }
                        for (int j = entityRanges[34]; j < entityRanges[36]; j++) {
                            if (groups[i] == groups[j]) {
                                if (entityTypes[i] == 89) {
                                    // For type 89 the match is stored in entityValues instead of
                                    // velocityX. This relies on i being below actorCount.
                                    entityValues[i] = (short) ((byte) j);
                                    break;
                                }
                                velocityX[j] = (byte) i;
                                break;
                            }
                        }
                        break;
                    case 59: {
                        velocityX[i] = -1;
                        int y = scanCollision(i, xPositions[i], yPositions[i], yPositions[i] + 32);
                        if (y >= 0) {
                            yPositions[i] = (short) y;
                        }
                        break;
                    }
                    case 69: {
                        hasWater = true;
                        waterLeft = xPositions[i] + 3;
                        int y = yPositions[i] + 16;
                        waterBottom = y;
                        waterTop = y;
                        break;
                    }
                    case 71:
                        waterRight = xPositions[i] + 16 - 3;
                        break;
                    case 78:
                        for (int j = entityRanges[78]; j < entityRanges[79]; j++) {
                            if (groups[i] == groups[j] && i != j) {
                                velocityX[i] = (byte) j;
                                break;
                            }
                        }
                        break;
                    case 79:
                        for (int j = entityRanges[33]; j < entityRanges[34]; j++) {
                            if (groups[i] == groups[j]) {
                                velocityX[i] = (byte) j;
                                break;
                            }
                        }
                        break;
                    case 86:
                    case 87: {
                        entityCooldowns[i] = (byte) (groups[i] & 3);
                        // lastBlockIndex still equals lastHeroIndex only before the first block
                        // (type 86/87), so firstBlockIndex records the first block's index and
                        // lastBlockIndex the last.
                        if (lastBlockIndex == lastHeroIndex) {
                            firstBlockIndex = i;
                        }
                        lastBlockIndex = i;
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
                                entityValues[i] = (short) ((byte) j);
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // This pass indexes entity arrays by actor slot, so the first actorCount entities are
            // treated as the actors.
            for (int i = 0; i < actorCount; i++) {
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
                            continue;
                        case 91:
                        case 92:
                        case 93:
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
                                    entityValues[j] = (short) ((byte) i);
                                }
                            }
                            // The original y is kept in entityValues before y is moved 32 pixels
                            // down.
                            entityValues[i] = yPositions[i];
                            yPositions[i] += 32;
                            continue;
                        default:
                            break;
                    }
                    facingLeft[i] = randomUpTo(1) == 0;
                }
            }
            heroSpawnX = xPositions[heroIndex];
            heroSpawnY = yPositions[heroIndex];
            partnerSpawnX = xPositions[partnerIndex];
            partnerSpawnY = yPositions[partnerIndex];
            for (int i = 0; i < entityCount; i++) {
                switch (entityTypes[i]) {
                    case 9:
                    case 10:
                        for (int j = entityRanges[82]; j < entityRanges[101]; j++) {
                            if (j == entityRanges[86]) {
                                j = entityRanges[98] - 1;
                            } else if (groups[j] == groups[i]) {
                                if (entityTypes[i] == 9) {
                                    entityCooldowns[j] = (byte) i;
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
                                velocityX[i] = (byte) j;
                                if (entityTypes[j] == 89) {
                                    if (entityTypes[i] == 9) {
                                        entityCooldowns[j] = (byte) i;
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
                                velocityX[i] = (byte) j;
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
                                velocityX[i] = (byte) j;
                            }
                        }
                        for (int j = entityRanges[88]; j < entityRanges[89]; j++) {
                            if (groups[j] == groups[i]) {
                                velocityX[i] = ((byte) j);
                            }
                        }
                        break;
                    case 58:
                        for (int j = entityRanges[59]; j < entityRanges[60]; j++) {
                            if (groups[j] == groups[i]) {
                                velocityX[i] = ((byte) j);
                            }
                        }
                        break;
                    case 60:
                    case 61:
                        for (int j = entityRanges[94]; j < entityRanges[95]; j++) {
                            if (groups[j] == groups[i] && xPositions[i] == xPositions[j]) {
                                entityCooldowns[j] = (byte) i;
                            }
                        }
                        break;
                    case 94:
                        for (int j = entityRanges[88]; j < entityRanges[89]; j++) {
                            if (groups[j] == groups[i]) {
                                velocityX[i] = (byte) j;
                                entityValues[j] = (short) ((byte) i);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            screenGridWidth = in.readShort();
            // The screen grid holds screenGridWidth by columns shorts plus one extra entry.
            // lastScreenGridX and lastScreenGridY hold the last index on each side. For example,
            // 4 by 6 reads 25 shorts.
            lastScreenGridX = screenGridWidth - 1;
            short columns = in.readShort();
            lastScreenGridY = columns - 1;
            screenGrid = readShortArray(in, (screenGridWidth * columns) + 1);
            readShiftedBytes(in, in.readShort(), 0);
            in.close();
            System.gc();
            System.gc();
            // All 20 dynamic slots are freed so spawnParticle starts from an empty pool.
            for (int i = 0; i < 20; i++) {
                particleTypes[i] = 0;
            }
            mapDirty = true;
        } catch (Exception unused) {
        }
        System.gc();
        if (currentState != 1007) {
            saveState();
            waitMillis(1500);
        }
        try {
            tileSheet = null;
            tileSheet = loadImage("/t" + levelMode);
            loadLevelImages();
        } catch (Exception unused) {
        }
        resetLevel();
        System.gc();
        setPanel(42, 8, 0);
        layoutText(levelCount + 23);
        drawHud();
    }

    private static final void setMode(int mode) {
        if (currentMode != mode) {
            currentMode = mode;
            switch (currentMode) {
                case 1:
                    climbTileMin = 64;
                    rightClimbStartTile = 64;
                    leftClimbStartTile = 65;
                    climbTileMax = 65;
                    rightLadderTopTile = 200;
                    leftLadderTopTile = 200;
                    edgeOffset = 1;
                    break;
                default:
                    climbTileMin = 106;
                    rightClimbStartTile = 112;
                    leftClimbStartTile = 113;
                    climbTileMax = 119;
                    rightLadderTopTile = 112;
                    leftLadderTopTile = 113;
                    edgeOffset = 4;
                    break;
            }
            DataInputStream in = openStream("/w");
            try {
                for (int i = 0; i <= currentMode; i++) {
                    int length = in.readUnsignedByte();
                    tileSourceX = readByteArray(in, length);
                    tileSourceY = readByteArray(in, length);
                    tileAttributes = readByteArray(in, length);
                }
                in.close();
            } catch (Exception unused) {
            }
        }
    }

    private static final int spawnParticle(int type, int x, int y, int dx, int dy) {
        for (int i = 0; i < 20; i++) {
            if (particleTypes[i] == 0) {
                particleTypes[i] = (byte) type;
                particleX[i] = (short) x;
                particleY[i] = (short) y;
                particleDx[i] = (byte) dx;
                particleDy[i] = (byte) dy;
                particleAge[i] = 0;
                return i;
            }
        }
        return -1;
    }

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
                // Blocks (86, 87) get 4 extra pixels of reach, so their reach is 29 instead of
                // 25.
                reach = ((entityTypes[entity] == 86 || entityTypes[entity] == 87) ? 4 : 0) + 25;
                surfaceY = yPositions[target] - 10;
                break;
            default:
                break;
        }
        return (dx >= reach || (-dx) >= reach || maxY < surfaceY || minY - 3 > surfaceY) ? -1 : surfaceY;
    }

    private static final int scanCollision(int entity, int x, int top, int bottom) {
        // The partner uses attribute threshold 2, everyone else 6, so the partner also lands
        // on lower-attribute tiles that others pass through.
        int attrThreshold = (entity == partnerIndex) ? 2 : 6;
        int ox = xPositions[entity] - xPositions[heroIndex];
        if (facingLeft[heroIndex]) {
            ox = -ox;
        }
        // Surface height under the entity taken from its offset to the hero; the offset is mirrored
        // when heroIndex faces left so genaValue always sees a forward distance.
        int y = yPositions[heroIndex] - 32 + genaValue(ox);
        int landY = -1;
        int surfaceOffset = 0;

        // Actor / entity collisions
        if (entity == partnerIndex) {
            // The partner can stand on the hero only while the hero's state is 0 and the
            // partner's vertical span crosses y; partnerOnHero records the result for each call on
            // the partner.
            if (entityStates[heroIndex] == 0 &&
                    bottom >= y && top < y &&
                    yPositions[heroIndex] - 32 < bottom) {
                landY = y;
                partnerOnHero = true;
            } else {
                partnerOnHero = false;
            }
        }

        if (entity <= lastBlockIndex && entityTypes[entity] != 83) {
            entityLinks[entity] = -1;
        }

        if (entity <= lastHeroIndex) {
            // Platforms
            int i = entityRanges[47];
            int end = entityRanges[48];
            while (i < end) {
                int d = xPositions[entity] - xPositions[i];
                int pty = yPositions[i] - 4 + d / 12;
                if (bottom >= pty && (top < pty && d <= 24 && -d <= 24) && velocityX[i] != 1) {
                    if (velocityX[i] == 0) {
                        velocityX[i] = 1;
                        velocityY[entity] = -8;
                    } else if (entity == partnerIndex) {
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
                int dPlatform = entityTypes[i] == 43 ? -dIn : dIn;
                int slopeY = stoneValue(dPlatform);
                int py = yPositions[i] - 33 + slopeY;
                if (bottom >= py && top < py) {
                    landY = py;
                    entityLinks[entity] = (byte) i;
                    // A hard landing (falling at 7 or more) by heroIndex near the low end of
                    // the slope flips it between 42 and 43 and cancels the landing, seesaw style.
                    if (entity == heroIndex &&
                            velocityY[entity] >= 7 && slopeY <= 4) {
                        entityTypes[i] = (byte) (entityTypes[i] == 42 ? 43 : 42);
                        velocityY[entity] = 0;
                        landY = -1;
                        if (entityLinks[partnerIndex] == i) {
                            setEntityState(partnerIndex, 2);
                            // The partner is launched only if it stood within 14 pixels above the
                            // slope's base; it is moved to the hero's height and thrown away
                            // from it.
                            if (yPositions[i] - yPositions[partnerIndex] <= 14) {
                                partnerLaunched = true;
                                velocityX[partnerIndex] =
                                        (byte) (xPositions[partnerIndex] > xPositions[heroIndex] ? 5 : -5);
                                velocityY[partnerIndex] = -10;
                                yPositions[partnerIndex] = yPositions[heroIndex];
                            }
                        }
                    }
                    break;
                }
                i++;
            }
        }

        // Objects in the range entityRanges[88] .. entityRanges[90]
        if (entity <= lastBlockIndex) {
            for (int i = entityRanges[88]; i < entityRanges[90]; i++) {
                int py;
                if ((py = findNearbyTarget(entity, i, top, bottom)) >= 0) {
                    entityLinks[entity] = (byte) i;
                    landY = py;
                }
            }
        }

        // Generic entity-entity loop
        if (entity <= heroIndex || entityTypes[entity] == 59) {
            for (int i = firstBlockIndex; i <= lastBlockIndex; i++) {
                int py;
                if ((py = findNearbyTarget(entity, i, top, bottom)) >= 0) {
                    if (entityTypes[entity] == 59) {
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

        int off = x & 0xF;
        int tx = x >> 4;
        int ty = top >> 4;
        int idx = ty * mapWidth + tx;
        int endTy = bottom >> 4;

        for (; ty <= endTy; ty++, idx += mapWidth) {
            int tileIndex = tileMap[idx] & 0xFF;
            int attr = tileAttributes[tileIndex];
            if (attr >= attrThreshold) {
                surfaceOffset = passValue(attr, off);
                int wy = (ty << 4) + surfaceOffset;
                if (wy >= top && wy <= bottom) {
                    if (entity == partnerIndex) {
                        partnerGroundAttr = attr;
                        partnerLaunched = false;
                    }
                    if (entity <= lastHeroIndex) {
                        lastGroundX = xPositions[entity];
                        lastGroundY = yPositions[entity];
                    }
                    if (attr == 16) {
                        springForce = velocityY[entity];
                    }
                    if (attr >= 21 && attr <= 26) {
                        beltSpeed = (attr > 23) ? 2 : -2;
                    }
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

        if (entity == partnerIndex && landY > 0) {
            partnerLaunched = false;
        }
        return landY;
    }

    private static final boolean isSolidAt(int x, int y) {
        int tx = x >> 4;
        int ty = (y - 4) >> 4;
        int idx = ty * mapWidth + tx;
        int tileIndex = tileMap[idx] & 0xFF;
        int attr = tileAttributes[tileIndex];
        if (attr >= 37) {
            int off = x & 0xF;
            int surfaceOffset = passValue(attr, off);
            int v = ((idx / mapWidth) << 4) + surfaceOffset;
            if (v < y - 4) {
                return true;
            }
        }
        return false;
    }

    private static final boolean blockedAt(int entity, int x, int y, boolean left) {
        int wy = y;
        int py = (entityTypes[entity] == 80) ? 16 : 32;

        if (entityStates[entity] == 2 && velocityY[entity] < 0) {
            int tx = x >> 4;
            int ty = wy >> 4;
            int idx = ty * mapWidth + tx;
            int tileIndex = tileMap[idx] & 0xFF;
            int attr = tileAttributes[tileIndex];
            if (attr >= 37) {
                int off = x & 0xF;
                int surfaceOffset = passValue(attr, off);
                int v = ((idx / mapWidth) << 4) + surfaceOffset;
                if (v < wy) {
                    return true;
                }
            }
        }

        int wx;
        switch (entityTypes[entity]) {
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
        int ty1 = (wy - 8) >> 4;
        int idx1 = ty1 * mapWidth + tx;
        int t1 = tileMap[idx1] & 0xFF;
        int a1 = tileAttributes[t1];

        int ty2 = (wy - py) >> 4;
        int idx2 = ty2 * mapWidth + tx;

        int idx3 = idx2 + mapWidth;

        // The upper tiles are only read when they lie above the lower one
        if (a1 >= 37 && (idx1 / mapWidth << 4) + passValue(a1, x + wx & 0xF) < wy - 8 ||
                idx2 < idx1 && tileAttributes[tileMap[idx2] & 0xFF] >= 37 ||
                idx3 < idx1 && tileAttributes[tileMap[idx3] & 0xFF] >= 37) {
            return true;
        }
        return false;
    }

    private static final void snapOutOfWall(int entity) {
        int x;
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
        int wy = (entityTypes[entity] == 80) ? 16 : 32;

        xPositions[entity] = (short) targetX;
        int startX = xPositions[entity];

        if (dx == 0) {
            dx = (xPositions[entity] & 15) - 8;
        } else {
            // Horizontal range is clamped to 16..maxEntityX before wall checks.
            if (xPositions[entity] < 16) {
                xPositions[entity] = 16;
            } else if (xPositions[entity] > maxEntityX) {
                xPositions[entity] = (short) maxEntityX;
            } else if (blockedAt(entity, targetX, yPositions[entity], dx < 0)) {
                xPositions[entity] = (short) oldX;
            }
        }

        int i = entityRanges[33];
        int end = entityRanges[60];
        while (i < end) {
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
            if (entity == controlledIndex && (entityStates[entity] == 4 || autoWalk)) {
                setEntityState(entity, 0);
                autoWalk = false;
            }
            if (entityTypes[entity] == 81) {
                heroSpeedX = 0;
            }
        }

        // Kind 81 airborne long enough after jumpTick can grab a ledge made of tiles
        // climbTileMin..climbTileMax; tiles up to rightClimbStartTile face one way, the rest the other.
        if (entityTypes[entity] == 81 && entityStates[entity] == 2 && animTick > jumpTick + 8) {
            int tx1 = xPositions[entity] + velocityX[entity] >> 4;
            int ty1 = (yPositions[entity] - 8) >> 4;
            int idx1 = ty1 * mapWidth + tx1;
            int tile1 = tileMap[idx1] & 0xFF;

            int ty2 = (yPositions[entity] - 18) >> 4;
            int idx2 = ty2 * mapWidth + tx1;

            int rightMat = 0;

            if (tile1 >= climbTileMin && tile1 <= climbTileMax &&
                    (tileMap[idx2] & 0xFF) >= climbTileMin && (tileMap[idx2] & 0xFF) <= climbTileMax &&
                    (heroSpeedX > 0) == (tile1 <= rightClimbStartTile) &&
                    (heroSpeedX > 0) == !facingLeft[entity]) {

                if (heroSpeedX > 0) {
                    rightMat = idx1 % mapWidth * 16 + (-edgeOffset);
                } else {
                    rightMat = idx1 % mapWidth * 16 + 16 + edgeOffset;
                }

                int dx2 = rightMat - xPositions[entity];
                if (dx2 <= 6 && -dx2 <= 6) {
                    heroSpeedX = 0;
                    heldActions = 0;
                    xPositions[entity] = (short) rightMat;
                    setEntityState(entity, 9);
                    return 0;
                }
            }
        }

        if (entityTypes[entity] == 86 || entityTypes[entity] == 87) {
            int tx1 = xPositions[entity] >> 4;
            int ty1 = yPositions[entity] >> 4;
            int idx1 = ty1 * mapWidth + tx1;

            int tx2 = xPositions[entity] + dx >> 4;
            int idx2 = ty1 * mapWidth + tx2;

            if (tileAttributes[tileMap[idx1] & 0xFF] == 37 && tileAttributes[tileMap[idx2] & 0xFF] != 37) {
                xPositions[entity] = (short) oldX;
            }
        }

        if (entityStates[entity] != 2 || velocityY[entity] >= 0) {
            int heightNeeded = entityStates[entity] == 2
                    ? velocityY[entity]
                    : 4 + Math.abs(dx);

            int entY2 = entityStates[entity] != 2
                    ? yPositions[entity] + Math.abs(dx)
                    : yPositions[entity];

            int entY1 = yPositions[entity] - heightNeeded;

            int y = scanCollision(entity, xPositions[entity], entY1, entY2);

            if (y >= 0) {
                yPositions[entity] = (short) y;
                if (entityStates[entity] == 2) {
                    int tx = xPositions[entity] >> 4;
                    int ty = y - 16 >> 4;
                    int idx = ty * mapWidth + tx;
                    int attr = tileAttributes[tileMap[idx] & 0xFF];
                    if (attr < 37) {
                        setEntityState(entity, 0);
                    }
                }
            } else if (entityTypes[entity] == 86 || entityTypes[entity] == 87) {
                // With no ground, kinds 86 and 87 walk off an edge only if entityCooldowns bit 2
                // (right) or bit 1 (left) allows it; otherwise they turn back. Return 1 means no
                // ground found.
                if ((dx > 0 && (entityCooldowns[entity] & 2) != 0) ||
                        (dx < 0 && (entityCooldowns[entity] & 1) != 0)) {
                    entityCooldowns[entity] = 0;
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
        // and heroSpeedX is set to ±12.
        if ((hasWater && yPositions[i] <= waterTop) ||
                (!hasWater && cantC < 37 && cantC != 1)) {

            if (velocityY[i] <= 0 && yPositions[i] < floorY) {
                setEntityState(i, 2);
                jumpBoost = true;
                velocityY[i] = (byte) (velocityY[i] << 1);
                if (heroSpeedX > 0) {
                    heroSpeedX = 12;
                } else if (heroSpeedX < 0) {
                    heroSpeedX = -12;
                }
                return;
            }
        }

        if (yPositions[i] >= floorY) {
            yPositions[i] = (short) (floorY - 1);
            velocityY[i] = 0;
            heroSpeedY = 0;
        } else if ((hasWater && yPositions[i] >= waterBottom) ||
                (!hasWater && cantC != 1)) {
            yPositions[i]--;
            velocityY[i] = 0;
            heroSpeedY = 0;
        } else if (velocityY[i] < 0 && !hasWater &&
                (cantT >= 37 || cantL >= 37 || cantR >= 37)) {
            yPositions[i]++;
            velocityY[i] = 0;
            heroSpeedY = 0;
        }

        if ((hasWater && yPositions[i] - 16 <= waterTop) ||
                (!hasWater && cantT != 1)) {
            // heroSpeedY grows by 8 while non-negative; a negative value instead drops by 40.
            heroSpeedY += (heroSpeedY >= 0) ? 8 : -40;
        }
    }

    private static final void applyHorizontalSpeed(int i) {
        xPositions[i] += velocityX[i];

        int txR = (xPositions[i] + 18) >> 4;
        int ty = yPositions[i] >> 4;
        int tyT = (yPositions[i] - 16) >> 4;
        int txL = (xPositions[i] - 18) >> 4;

        // Pushes the entity back one pixel from a solid tile at 18 pixels to either side, or from
        // the waterRight/waterLeft bounds when hasWater is set; heroSpeedX stops.
        if ((!hasWater && (tileAttributes[tileMap[ty * mapWidth + txR] & 0xFF] >= 37
                || tileAttributes[tileMap[tyT * mapWidth + txR] & 0xFF] >= 37)) ||
                (hasWater && xPositions[i] + 18 >= waterRight)) {
            xPositions[i]--;
            heroSpeedX = 0;
        } else if ((!hasWater && (tileAttributes[tileMap[ty * mapWidth + txL] & 0xFF] >= 37
                || tileAttributes[tileMap[tyT * mapWidth + txL] & 0xFF] >= 37)) ||
                (hasWater && xPositions[i] - 18 <= waterLeft)) {
            xPositions[i]++;
            heroSpeedX = 0;
        }
    }

    private static final int moveVertically(int i, int moveY) {
        int newY;
        int wy = entityTypes[i] == 80 ? 16 : 32;

        short prevY = yPositions[i];
        newY = yPositions[i] + moveY;

        if (newY >= floorY) {
            newY = floorY;
        }

        // Entities up to heroIndex with negative entityCooldowns pass through everything while
        // falling.
        if (entityCooldowns[i] < 0 && i <= heroIndex) {
            return newY;
        }

        for (int j = entityRanges[33]; j < entityRanges[60]; j++) {
            if (j == entityRanges[34]) {
                j = entityRanges[59] - 1;
                continue;
            }
            int dx = xPositions[j] - xPositions[i];
            if (dx < 17 && -dx < 17 && newY - wy <= yPositions[j]) {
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
                newY = newY + 16 & -16;
                velocityY[i] = 0;
            }
        } else {
            int landY = scanCollision(i, xPositions[i], prevY, newY);
            if (landY >= 0 && (entityLinks[i] >= 0
                    || tileAttributes[tileMap[(landY - 16 >> 4) * mapWidth + (xPositions[i] >> 4)] & 0xFF] < 37)) {
                newY = landY;

                if (velocityY[i] >= 0) {
                    if (i <= heroIndex) {
                        entityCooldowns[i] = 0;
                    }
                    // Kind 81 landing at heroSpeedX ±16 or beyond goes to state 5 instead of 0.
                    if (entityTypes[i] == 81 && (heroSpeedX >= 16 || heroSpeedX <= -16)) {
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
        int y = yPositions[i] + (entityTypes[i] == 36 ? -10 : 0);
        int count = 0;
        int range = entityTypes[i] == 36 ? 20 : 12;
        int who = 0;

        for (int px = 0; px <= heroIndex; px++) {
            int py = entityTypes[px] == 80 ? 16 : 32;
            int cx;
            // Counts touching entities up to heroIndex; who is the last one found. Kind 36 has
            // a wider reach and a raised probe.
            if ((cx = xPositions[px] - xPositions[i]) <= range && -cx <= range && y <= yPositions[px] && y >= yPositions[px] - py) {
                ++count;
                who = px;
            }
        }

        if (count > 0) {
            switch (entityTypes[i]) {
                case 5:
                case 6:
                case 7:
                    if (velocityX[i] == 0 && entityStates[who] <= 1) {
                        velocityX[i] = 50;
                        --itemsLeft;
                    }
                    return;

                case 36:
                    if (count == 2 && entityStates[heroIndex] == 0 && entityStates[partnerIndex] == 0) {
                        if (spawnPadIndex >= 0 && entityTypes[spawnPadIndex] == 37) {
                            entityTypes[spawnPadIndex] = 36;
                        }

                        entityTypes[i] = 37;
                        spawnPadIndex = i;
                        heroSpawnX = xPositions[heroIndex];
                        heroSpawnY = yPositions[heroIndex];
                        partnerSpawnX = xPositions[partnerIndex];
                        partnerSpawnY = yPositions[partnerIndex];
                    }
                    return;

                case 79:
                    if (count == 2) {
                        // Kind 79 needs both characters; it finishes the level except on level 6,
                        // where velocityX holds the index to trigger.
                        if (levelCount != 6) {
                            finishLevel();
                            return;
                        }

                        if (itemsLeft == 0) {
                            velocityY[velocityX[i]] = 1;
                            itemsLeft = -velocityX[i];
                        }
                    }
                    return;

                default:
                    switch (entityTypes[i]) {
                        case 11:
                            if (--itemsLeft == 0) {
                                finishLevel();
                            }
                            break;

                        case 12:
                            ++pickupCount;
                            drawHud();
                            break;

                        case 13:
                            if (entityValues[who] >= 4) {
                                return;
                            }

                            entityValues[who]++;
                            drawHud();
                            break;

                        case 40:
                            --itemsLeft;
                            break;

                        default:
                            break;
                    }

                    playSound(2);
                    entityTypes[i] = 0;
                    break;
            }
        }
    }

    private static final boolean applyDamage(int idx, int x) {
        if (entityValues[idx] <= 0) {
            return false;
        }

        entityValues[idx] = (short) (entityValues[idx] - x);

        if (entityValues[idx] <= 0) {
            // Health never stays negative; death knocks the entity up and sets entityCooldowns -16 so
            // it falls through floors.
            entityValues[idx] = 0;
            velocityY[idx] = -5;
            velocityX[idx] = 0;
            entityCooldowns[idx] = -16;
            setEntityState(idx, 2);
            playSound(4);
        } else {
            entityCooldowns[idx] = 16;

            // heroIndex in state 8 takes damage without knockback.
            if (idx != heroIndex || entityStates[idx] != 8) {
                setEntityState(idx, 2);
                velocityY[idx] = -6;
                velocityX[idx] = (byte) (facingLeft[idx] ? 4 : -4);
            }
            playSound(3);
        }
        if (entityTypes[idx] == 81) {
            heroSpeedX = velocityX[idx] * 4;
        }

        drawHud();

        return true;
    }

    private static void finishLevel() {
        lastPartnerHealth = entityValues[partnerIndex];
        lastHeroHealth = entityValues[heroIndex];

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

	

	private static void updateEntities() {
		heroInFan = false;
		partnerInFan = false;
		// Entries from firstObjectIndex through lastObjectIndex, both inclusive, are stepped once per frame;
		// any exception thrown while handling one entry is swallowed so the rest still run.
		for (int i = firstObjectIndex; i <= lastObjectIndex; i++) {
			byte type = entityTypes[i];
			try {
				switch (type) {
				case 2:
				case 4:
					if (--velocityX[i] == 0) {
						entityTypes[i]--;
					}
					break;
				case 5:
				case 6:
				case 7:
					if (velocityX[i] > 0 && --velocityX[i] == 1) {
						entityTypes[i] = 0;
						if (itemsLeft <= 0) {
							finishLevel();
						}
					}
					checkInteractions(i);
					break;
				case 9: 
					if (velocityX[i] >= 0 && entityTypes[velocityX[i]] == 89) {
						movePlatform(velocityX[i]);
					}
					break;
				case 10:
					if (velocityX[i] >= 0 && entityTypes[velocityX[i]] == 88) {
						velocityY[velocityX[i]] = velocityY[i];
						yPositions[velocityX[i]] += velocityY[velocityX[i]];
					}
					break;
				case 11:
				case 12:
				case 13:
				case 36:
				case 40:
				case 79:
					checkInteractions(i);
					break;
				case 14:
					if (velocityY[i] >= 0) {
						if (partnerGroundAttr >= 2 && partnerGroundAttr <= 5
								&& entityStates[partnerIndex] != 2
								&& Math.abs(xPositions[i]
										- xPositions[partnerIndex]) < 160) {
							applyDamage(partnerIndex, 4);
						}
						velocityX[i]++;
						if (velocityX[i] % 2 == 0) {
							xPositions[i] += 16;
							int k = (yPositions[i] >> 4) * mapWidth
									+ (xPositions[i] >> 4);
							int l = 0xff & tileMap[k];
							l = tileAttributes[l];
							if (l < 2 || l > 5) {
								xPositions[i] -= 16 * (velocityX[i] / 2);
								velocityX[i] = 0;
							}
							else{
								yPositions[i] = (short) ((k / mapWidth) * 16 + passValue(l, 0));
							}
						}
					}
					break;
				case 41:
					if (velocityX[i] > 0 && ++velocityX[i] >= 30) {
						screenFlash = false;
						velocityX[i] = -1;
						if (--itemsLeft <= 0) {
							finishLevel();
							return;
						}
					}
					if (velocityX[i] < 0)
						break;
					// falls through to the proximity check
				case 15:
				case 16:
				case 34:
				case 35:
					if (controlledIndex == heroIndex)
						checkNearbyTarget(i, type < 34 ? 10 : 0, 7);
					break;
				case 25:
					for (int k = 0; k <= lastHeroIndex; k++) {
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
					if (velocityY[i] >= 0) {
						for (int j = 0; j <= lastHeroIndex; j++) {
							int dx = xPositions[j] - xPositions[i];
							int height = j == partnerIndex ? 16 : 32;
							int dir = type == 29 ? -1 : 1;
							if (dx < 85 && -dx < 85 && (dx > 0) == (dir > 0)
									&& yPositions[j] - height < yPositions[i]
									&& yPositions[j] > yPositions[i] - 38) {
								if (j == partnerIndex) {
									partnerInFan = true;
									// Both counters are clamped, partnerFanPush to -4..4 and heroFanPush
									// to -2..2; they drift back toward zero after the loop on
									// frames without contact.
									if (partnerFanPush < 4 && -partnerFanPush < 4) {
										partnerFanPush += dir;
									}
								} else {
									heroInFan = true;
									if (heroFanPush < 2 && -heroFanPush < 2) {
										heroFanPush += dir;
									}
								}
							}
						}
					}
					break;
				case 31: {
					velocityY[i] = 0;
					int j = 0;
					while (j <= lastBlockIndex) {
						// Scans 0..lastHeroIndex, then jumps to firstBlockIndex and goes on to
						// lastBlockIndex, skipping the range in between; later entries use a wider
						// 12-pixel horizontal reach.
						if (j == lastHeroIndex + 1) {
							j = firstBlockIndex;
						}
						int range = j > lastHeroIndex ? 12 : 8;
						int dx = xPositions[j] - xPositions[i];
						int dy = yPositions[j] - yPositions[i];
						if (entityStates[j] == 2 || dx >= range || -dx >= range || dy >= 16 || -dy >= 16) {
							j++;
							continue;
						}
						velocityY[i] = 1;
						if (velocityY[velocityX[i]] <= 0 && velocityY[velocityX[i]] != -2) {
							velocityY[velocityX[i]] = 1;
						}
						break;
					}
					if (velocityY[i] == 0 && velocityY[velocityX[i]] >= 0) {
						velocityY[velocityX[i]] = -1;
					}
					break;
				}
				case 33:
					if (velocityY[i] > 0) {
						if (velocityX[i] < 50) {
							yPositions[i] -= 2;
							velocityX[i] += 2;
						} else {
							velocityY[i] = 0;
							// itemsLeft equal to -i singles out this entry as the one that ends the
							// level on arriving.
							if (itemsLeft == -i) {
								itemsLeft = -2;
								finishLevel();
								return;
							}
						}
					} else if (velocityY[i] < 0) {
						if (velocityX[i] > 0) {
							yPositions[i] += 2;
							velocityX[i] -= 2;
						} else {
							velocityY[i] = 0;
						}
					}
					// falls through to the crush check
				case 59:
					if ((type == 33 && velocityY[i] < 0)
							|| (type == 59 && velocityY[i] > 0)) {
						for (int j = 0; j <= lastHeroIndex; j++) {
							int k = (j == heroIndex ? 32 : 16);
							int l = xPositions[j] - xPositions[i];
							if (entityCooldowns[j] == 0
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
					switch (velocityX[i]) {
					case 1: {
						if (velocityY[i] < 13) {
							velocityY[i]++;
						}
						yPositions[i] += velocityY[i];
						int k = (yPositions[i] >> 4) * mapWidth + (xPositions[i] >> 4);
						if (tileAttributes[0xff & tileMap[k]] == 1) {
							yPositions[i] = (short) (yPositions[i] & ~0xf);
							velocityY[i] = 0;
							velocityX[i] = 2;
						}
						break;
					}
					case 2: {
						int row = (yPositions[i] >> 4) * mapWidth;
						int ahead = velocityY[i] > 0 ? 24 : -24;
						if (tileAttributes[0xff & tileMap[row + (xPositions[i] + ahead >> 4)]] >= 37) {
							velocityY[i] = (byte) (-velocityY[i] >> 1);
						}
						xPositions[i] += velocityY[i] / 8;
						if (entityLinks[partnerIndex] == i) {
							xPositions[partnerIndex] += velocityY[i] / 8;
						}
						if (velocityY[i] > 0) {
							velocityY[i]--;
						}
						if (velocityY[i] < 0) {
							velocityY[i]++;
						}
						int dx;
						if ((dx = xPositions[heroIndex] - xPositions[i]) <= 24 && -dx <= 24
								&& yPositions[i] <= yPositions[heroIndex]
								&& yPositions[i] > yPositions[heroIndex] - 16) {
							// The heroIndex entity standing within 24 pixels kicks it away at
							// speed 28, which is 3 pixels per frame after the /8 scaling.
							velocityY[i] = (byte) (dx > 0 ? -28 : 28);
						}
						break;
					}
					default:
						break;
					}
					break;
				case 78:
					if (controlledIndex == partnerIndex) {
						checkNearbyTarget(i, 0, 0);
					}
					break;
				case 52:
					if (velocityY[i] > 0) {
						for (int j=0; j <= lastHeroIndex; j++) {
							int k = xPositions[j]- (xPositions[i] +9 + 4);
							if (entityCooldowns[j] == 0
								&& k < 8
									&& -k < 8
									&& yPositions[j] >= yPositions[i]
									&& yPositions[j] <= yPositions[velocityX[i]]) {
								applyDamage(j, 4);
							}
						}
						int j = (yPositions[velocityX[i]] - yPositions[i])
								/ 16;
						if (velocityY[i] < j) {
							velocityY[i]++;
						} else if (velocityY[i] > j) {
							velocityY[i]--;
						}
						if (j == velocityY[i] ) {
						}
					}
					break;
				case 53:
					if (velocityY[i] > 0) {
						// The target speed is one step per 16 pixels still left to waterTop,
						// plus one, so it slows down as it gets close.
						int j = (waterTop - yPositions[i]) / 16 + 1;
						if (velocityY[i] < j) {
							velocityY[i]++;
						} else if (velocityY[i] > j) {
							velocityY[i]--;
						}
						if (j == velocityY[i]) {
							if (yPositions[entityRanges[69]] >= yPositions[velocityX[i]]) {
								waterTop--;
								// When the platform has caught up, waterTop moves up one pixel
								// and both entity ranges are placed 16 pixels above it; then both
								// playable entities are checked for landing.
								for (int k = entityRanges[69]; k < entityRanges[72]; k++) {
									yPositions[k] = (short) (waterTop - 16);
								}
								for (int k = entityRanges[26]; k < entityRanges[29]; k++) {
									yPositions[k] = (short) (waterTop - 16);
								}
								landEntity(heroIndex);
								landEntity(partnerIndex);
							} else {
								velocityY[i] = -2;
							}
						}
					}
					break;
				case 58:
					int oldY = yPositions[i];
					int old = velocityX[i];
					// The partner falling (positive velocity) onto the top of an idle
					// platform within 4 pixels horizontally gets attached to it 8 pixels above its
					// y.
					if (velocityY[partnerIndex] > 0&&velocityY[i] <= 0
							&& xPositions[partnerIndex]-xPositions[i] < 4
							&& xPositions[i]-xPositions[partnerIndex] < 4
							&& yPositions[i] > yPositions[partnerIndex] +velocityY[partnerIndex]
							&& yPositions[i] - 16 < yPositions[partnerIndex]+velocityY[partnerIndex]) {
						hintsSeen |= 16;
						setEntityState(partnerIndex, 0);
	
						xPositions[partnerIndex] = (short) (xPositions[i]);
						yPositions[partnerIndex] = (short) (yPositions[i] - 8);
						entityLinks[partnerIndex] = (byte) i;
						velocityY[i] = 1;
						// The timer holds the index of the paired platform; 'old' is that index,
						// so this clears any partner link on the entry it points at.
						if ( ( velocityX[old])>= 0) {
							entityLinks[ velocityX[old]] = -1;
							velocityX[old] = -1;
						}
					}
					if (velocityY[i] < 0) {
						velocityY[old] = 2;
						int oldy2 = yPositions[old];
						yPositions[old] += velocityY[old];
						int pos;
						if ((pos = scanCollision(old, xPositions[old],
								oldy2, yPositions[old])) < 0) {
							yPositions[i] -= 2;
						} else {
							yPositions[old] = (short) pos;
							yPositions[i] -= pos - oldy2;
							velocityY[i] = 0;
	
						}
					} else if (velocityY[i] > 0) {
						velocityY[old] = -2;
						if (entityLinks[partnerIndex] == i) {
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
							velocityY[i] = -1;
						}
					} else {
						velocityY[old] = 0;
	
					}
					// The attached partner is re-anchored after the move so it stays 8 pixels
					// above the platform.
					if (entityLinks[partnerIndex] == i) {
	
						xPositions[partnerIndex] = xPositions[i];
						yPositions[partnerIndex] = (short) (yPositions[i] - 8);
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				
			}
		}
		if (!partnerInFan) {
			if (partnerFanPush < 0) {
				partnerFanPush++;
			} else if (partnerFanPush > 0) {
				partnerFanPush--;
			}
		}
		// The early return happens only in the heroFanPush < 0 branch, where nothing else is left to
		// do.
		if (!heroInFan) {
			if (heroFanPush < 0) {
				heroFanPush++;
				return;
			}
			if (heroFanPush > 0) {
				heroFanPush--;
			}
		}
	}
 
	private static final void landEntity(int entity) {
		int i = (yPositions[entity] >> 4) * mapWidth + (xPositions[entity] >> 4);
		// The entity is hurt when its tile has attribute 1, or when it lies inside the
		// waterLeft..waterRight span at or below waterTop+8; type 81 lands instead and gets
		// heroSpeedY set to four times its velocity.
		if (tileAttributes[tileMap[i] & 0xff] == 1
				|| xPositions[entity] >= waterLeft
				&& xPositions[entity] <= waterRight
				&& yPositions[entity] >= waterTop + 8) {
			if (entityTypes[entity] == 81) {
				setEntityState(entity, 8);
				heroSpeedY = velocityY[entity] * 4;
				return;
			}
			applyDamage(entity, 4);
		}
	}

	private static void updateParticles() {
		// There are 20 particle slots; a particle of type 2 falls with gravity
		// capped at 13.
		for (int i = 0; i < 20; i++) {
			if (particleTypes[i] == 0) {
				continue;
			}
			if (particleTypes[i] == 2) {
				if (particleDy[i] < 13) {
					particleDy[i]++;
				}
			}
			particleX[i] += particleDx[i];
			particleY[i] += particleDy[i] ;
			for (int j = 0; j < 2; j++) {
				int k = xPositions[j] - particleX[i];
				int l = (i == 81 ? 32 : 16);
				if (entityCooldowns[j] != 0) {
					continue;
				}
				if (k <= 10 && -k <= 10
						&& particleY[i] - 10 <= yPositions[j]
						&& particleY[i] + 10 >= yPositions[j] - l) {
					applyDamage(j, 1);
				}
			}
			// particleLifetimes, indexed by the particle type, gives each particle's lifetime in
			// frames.
			if (++particleAge[i]  >= particleLifetimes[particleTypes[i]] ) {
				particleTypes[i] = 0;
			}
		}
	}

	private static void updateFrame() {
        if (animTick == 1) {
            pauseShown = true;
			heldActions = 0;
            heroSpeedX=0;
		}

		lifeLost = false;
		animTick++;

		waitMillis(60);
		System.currentTimeMillis();
		Math.max(0, Math.min(cameraPixelX >> 7, lastScreenGridX));
		Math.max(0, Math.min(cameraPixelY >> 7, lastScreenGridY));
		if (inputLocked&&animTick - flashStart == 8) {
			controlledIndex =  ++controlledIndex%2;
			jumpBoost = false;
			drawHud( );
		}
		
		updateEntities();

		cameraX = xPositions[controlledIndex];

		for (int i = 0; i < entityCount; i++) {
			if (entityTypes[i] - 80 >= 0) {
				if (i <= 1) {
					updateEntity(i);
				} else {
					updateUnit(i);
				}
				// lifeLost is set when a life is lost during the update; the rest of the frame is
				// abandoned so that reset state is not touched again.
				if (lifeLost) {
					return;
				}
			}
		}
		jumpAction = 0;
		updateParticles();
		animPhase = animTick%20;
		if (animPhase > 10) {
			animPhase = 20-animPhase;
		}
		animHalf = animPhase >> 1;
		firePressed = false;
	}
	
	private static void saveState(){
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(levelCount);
			out.writeByte(lastSlot);
			
			out.writeInt(animTick);
			out.writeInt(cameraPixelX);
			out.writeInt(cameraPixelY);
			out.writeInt(cameraX);
			out.writeInt(hintsSeen);
			out.writeByte(walkTarget);
			out.writeByte(walkAnchor);
			out.writeInt(spawnPadIndex);
			out.writeByte(walkTargetType);
			out.writeByte(heroSpeedY);
			out.writeByte(heroSpeedX);
			out.writeInt(heroSpawnX);
			out.writeInt(heroSpawnY);
			out.writeInt(partnerSpawnX);
			out.writeInt(partnerSpawnY);
			out.writeInt(jumpTick);
			out.writeInt(waterTop);
			out.writeByte(controlledIndex);
			out.writeByte(itemsLeft);
			out.writeBoolean(partnerOnHero);
			out.writeBoolean(partnerLaunched);
			out.writeBoolean(debugFlag);
			out.writeByte(livesLeft);
			out.write(entityTypes);
			writeShortArray(out, xPositions);
			writeShortArray(out, yPositions);
			out.write(velocityX);
			out.write(velocityY);
			out.write(entityStates);
			out.write(entityFrames);
			out.write(entityCooldowns);

			writeBooleanArray(out, facingLeft);
			writeShortArray(out, entityValues);
			out.write(entityLinks);
			out.write(particleTypes);
			writeShortArray(out, particleX);
			writeShortArray(out, particleY);
			writeShortArray(out, particleAge);
			out.write(particleDx);
			out.write(particleDy);
			

			out.flush();
			saveRecord("ss_save", bytes);
		} catch (Exception e) {
			
		}
	}

	private static void loseLife() {
		heroSpeedX = 0;
		jumpTick = 0;
		lifeLost = true;
	
		// When livesLeft reaches zero the game goes to state 123 without resetting the level.
		if(--livesLeft==0){
			nextState=123;
			return;
		}
		entityValues[partnerIndex] = entityValues[heroIndex] = 4;
		resetLevel();
		drawHud();
		jumpAction = 0;
		walkFrames = 0;
		heldActions = 0;		
		System.gc();
	}
	
	private static void loadGame() {
        try {
            DataInputStream stream = openRecordForRead("ss_save");
            levelCount = stream.readByte();
            // initLevel runs between the level byte and the rest because it depends on levelCount
            // and sets entityCount and actorCount, which size the arrays read below.
            System.gc();
            initLevel();
            System.gc();
            lastSlot = stream.readByte();
            animTick = stream.readInt();
            cameraPixelX = stream.readInt();
            cameraPixelY = stream.readInt();
            cameraX = stream.readInt();
            hintsSeen = stream.readInt();
            walkTarget = stream.readByte();
            walkAnchor = stream.readByte();
            spawnPadIndex = stream.readInt();
            walkTargetType = stream.readByte();
            heroSpeedY = stream.readByte();
            heroSpeedX = stream.readByte();
            heroSpawnX = stream.readInt();
            heroSpawnY = stream.readInt();
            partnerSpawnX = stream.readInt();
            partnerSpawnY = stream.readInt();
            jumpTick = stream.readInt();
            waterTop = stream.readInt();
            controlledIndex = stream.readByte();
            itemsLeft = stream.readByte();
            partnerOnHero = stream.readBoolean();
            partnerLaunched = stream.readBoolean();
            debugFlag = stream.readBoolean();
            livesLeft = stream.readByte();
            // The first arrays are entityCount long, the next group actorCount long, and the last
            // group has fixed 20-slot length.
            entityTypes = readByteArray(stream, entityCount);
            xPositions = readShortArray(stream, entityCount);
            yPositions = readShortArray(stream, entityCount);
            velocityX = readByteArray(stream, entityCount);
            velocityY = readByteArray(stream, entityCount);
            entityStates = readByteArray(stream, actorCount);
            entityFrames = readByteArray(stream, actorCount);
            entityCooldowns = readByteArray(stream, actorCount);
            facingLeft = readBooleanArray(stream, actorCount);
            entityValues = readShortArray(stream, actorCount);
            entityLinks = readByteArray(stream, actorCount);
            particleTypes = readByteArray(stream, 20);
            particleX = readShortArray(stream, 20);
            particleY = readShortArray(stream, 20);
            particleAge = readShortArray(stream, 20);
            particleDx = readByteArray(stream, 20);
            particleDy = readByteArray(stream, 20);
            // The HUD image is rebuilt from the loaded state, and cameraTarget -1 forces the next
            // frame to snap the camera rather than ease it.
            drawHud();
            cameraTarget = -1;
        } catch (Exception exception) {
        }
    }
	
	
    private static void initBuffers() {
        hudImage = Image.createImage(128, 18);
        hudGraphics = hudImage.getGraphics();
        tileImages = new Image[16];
    }
    
    private static final void redrawMap() {
        System.gc();
        mapTileX = cameraPixelX >> 4;
        mapTileY = cameraPixelY >> 4;
        offsetY = 0;
        offsetX = 0;
        ringRow = 0;
        ringCol = 0;
        for (int i = 0; i < 9; i++) {
            bufferColumns[i] = mapTileX + i;
        }
        for (int i = 0; i < 8; i++) {
            bufferRows[i] = mapTileY + i;
        }
        for (int x = 0, screenX = 0; x < 9; x++, screenX += 16) {
            for (int y = 0, screenY = 0; y < 8; y++, screenY += 16) {
                int tileType = 0xFF & tileMap[bufferRows[y] * mapWidth + bufferColumns[x]];
                backGraphics.setClip(screenX, screenY, 16, 16);
                // tileSourceX and tileSourceY give each tile type's source offset inside
                // tileSheet; the 16x16 clip cuts one tile out of that sheet.
                backGraphics.drawImage(tileSheet, screenX - tileSourceX[tileType], screenY - tileSourceY[tileType], 0);
                if (tileType >= 86) {
                    drawSpriteGroup(backGraphics, getDatabaseByte(89, tileType - 86), screenX, screenY);
                }
            }
        }
        mapDirty = false;
    }
    
    // Scrolls the ring-buffered tile map by one column/row, or redraws it completely on larger jumps
    private static final void scrollMap() {
        int lastTileX = mapTileX;
        int lastTileY = mapTileY;
        mapTileX = cameraPixelX >> 4;
        mapTileY = cameraPixelY >> 4;
        int scrollDeltaX = mapTileX - lastTileX;
        int scrollDeltaY = mapTileY - lastTileY;
        if ((Math.abs(scrollDeltaX) >= 2 || Math.abs(scrollDeltaY) >= 2) || mapDirty) {
            redrawMap();
            return;
        }
        if (scrollDeltaX != 0) {
            int tileX;
            int offsetIndexX;
            // Scrolling left steps the ring start back first, then fills that slot with the new
            // leftmost tile column, mapTileX.
            if (scrollDeltaX < 0) {
                ringCol--;
                if (ringCol < 0) {
                    ringCol = 8;
                }
                tileX = mapTileX;
                offsetIndexX = ringCol;
            } else {
                // Scrolling right reuses the slot that was leftmost, fills it with the new
                // rightmost column mapTileX + 8, then advances the ring start past it.
                offsetIndexX = ringCol;
                ringCol++;
                if (ringCol == 9) {
                    ringCol = 0;
                }
                tileX = mapTileX + 9 - 1;
            }
            // bufferColumns maps each buffer column to the map column it now holds, so later row
            // redraws read the right tiles.
            bufferColumns[offsetIndexX] = tileX;
            offsetX = ringCol << 4;
            int screenX = offsetIndexX << 4;
            for (int y = 0, screenY = 0; y < 8; y++, screenY += 16) {
                int tileType = 0xFF & tileMap[bufferRows[y] * mapWidth + tileX];
                backGraphics.setClip(screenX, screenY, 16, 16);
                backGraphics.drawImage(tileSheet, screenX - tileSourceX[tileType], screenY - tileSourceY[tileType], 0);
                if (tileType >= 86) {
                    drawSpriteGroup(backGraphics, getDatabaseByte(89, tileType - 86), screenX, screenY);
                }
            }
        }
        // The vertical strip runs after the horizontal one, so it uses the already updated
        // bufferColumns and redraws the corner tile with the new column.
        if (scrollDeltaY != 0) {
            int tileY;
            int offsetIndexY;
            if (scrollDeltaY < 0) {
                ringRow--;
                if (ringRow < 0) {
                    ringRow = 7;
                }
                tileY = mapTileY;
                offsetIndexY = ringRow;
            } else {
                offsetIndexY = ringRow;
                ringRow++;
                if (ringRow == 8) {
                    ringRow = 0;
                }
                tileY = mapTileY + 8 - 1;
            }
            // bufferRows maps each buffer row to the map row it holds; eight rows wrap at 8
            // where columns wrap at 9.
            bufferRows[offsetIndexY] = tileY;
            offsetY = ringRow << 4;
            int screenY = offsetIndexY << 4;
            for (int x = 0, screenX = 0; x < 9; x++, screenX += 16) {
                int tileType = 0xFF & tileMap[tileY * mapWidth + bufferColumns[x]];
                backGraphics.setClip(screenX, screenY, 16, 16);
                backGraphics.drawImage(tileSheet, screenX - tileSourceX[tileType], screenY - tileSourceY[tileType], 0);
                if (tileType >= 86) {
                    drawSpriteGroup(backGraphics, getDatabaseByte(89, tileType - 86), screenX, screenY);
                }
            }
        }
    }

    private static final void drawBackground() {
        int screenX = -(cameraPixelX & 0xf) - offsetX;
        int screenY = -(cameraPixelY & 0xf) - offsetY;
        activeGraphics.setClip(0, 0, 128, 110);
        activeGraphics.drawImage(backBuffer, screenX, screenY, 0);
        activeGraphics.drawImage(backBuffer, 128 + screenX + 16, screenY, 0);
        activeGraphics.drawImage(backBuffer, screenX, 128 + screenY, 0);
        activeGraphics.drawImage(backBuffer, 128 + screenX + 16, 128 + screenY, 0);
    }

    /**
     * The HUD is drawn once into hudImage and blitted each frame, so it must be redrawn whenever
     * the controlled hero, its health or livesLeft changes.
     */
    private static final void drawHud() {
        hudGraphics.setClip(0, 0, 128, 18);
        drawSpriteGroup(hudGraphics, 245, 0, 0);
        drawSpriteGroup(hudGraphics, 246 + controlledIndex, 0, 0);
        // entityValues of the controlled entity (its health) is drawn as that many icons 14
        // pixels apart.
        for (int i = 0; i < entityValues[controlledIndex]; i++) {
            drawSpriteGroup(hudGraphics, 248, 40 + i * 14, 5);
        }
        drawNumber(hudGraphics, 0, livesLeft, 118, 5, 2);
    }

    private static final void drawHudImage() {
        activeGraphics.setClip(0, 0, 128, 18);
        activeGraphics.drawImage(hudImage, 0, 0, 0);
    }

    private static void drawEntities(int start, int end) {
        for (int i = start; i <= end; i++) {
            byte entityType = entityTypes[i];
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
                    if ((hintsSeen & 0x04) == 0) {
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
                    if ((drawX > 128) || (drawY > 110) || (drawX < -64) || (drawY < -64)) {
                        continue;
                    }
                    frame = getDatabaseByte(0, entityType) + yPositions[velocityX[i]] % 3;
                    if (entityTypes[velocityX[i]] == 58) {
                        if ((xPositions[velocityX[i]] == xPositions[i]) && (entityType <= 57)) {
                            clipHeight = yPositions[velocityX[i]] - cameraPixelY - 32;
                        } else if ((entityTypes[velocityX[velocityX[i]]] == 59) && (xPositions[velocityX[velocityX[i]]] == xPositions[i]) && (entityType <= 57)) {
                            clipHeight = yPositions[velocityX[velocityX[i]]] - cameraPixelY - 38;
                        }
                    } else if ((entityTypes[velocityX[i]] == 88) && (xPositions[velocityX[i]] == xPositions[i]) && (entityType <= 57)) {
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
                    activeGraphics.setClip(waterLeft - cameraPixelX, waterTop - cameraPixelY, waterRight - waterLeft, waterBottom - waterTop);
                    activeGraphics.setColor(0x008D8BAB);
                    activeGraphics.fillRect(waterLeft - cameraPixelX, waterTop - cameraPixelY, waterRight - waterLeft, waterBottom - waterTop);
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
                    if ((hintsSeen & 1) == 0) {
                        drawSpriteGroup(249, xPositions[i] - cameraPixelX - animHalf, yPositions[i] - cameraPixelY - 5 - animPhase);
                    }
                    break;
                }
                case 52: // fall through
                case 53: {
                    int frameTemp = entityType == 53 ? 0 : 6;
                    int limitY = entityType == 53 ? waterTop : yPositions[velocityX[i]] - 6;
                    if (velocityY[i] > 0) {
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
                    if ((hintsSeen & 16) == 0) {
                        drawSpriteGroup(249, xPositions[i] - cameraPixelX - animHalf, yPositions[i] - cameraPixelY - 20 - animPhase);
                    }
                    if (entityLinks[partnerIndex] != i) {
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
    
    private static void drawLevel() {
        long frameTime = System.currentTimeMillis();
        // A gap of over 1200 ms between frames sets pauseShown.
        if ((lastPaintTime != 0) && (frameTime - lastPaintTime) > 1200) {
            pauseShown = true;
        }
        lastPaintTime = frameTime;
        if (entityStates[controlledIndex] == 8) {
            cameraLag = Math.max(cameraLag - 4, 80);
        } else if ((idleFrames > 10) && ((heldActions & 64) != 0)) {
            cameraLag = Math.max(cameraLag - 4, 44);
        } else {
            cameraLag = Math.min(cameraLag + 4, 89);
        }
        if (entityValues[controlledIndex] != 0) {
            cameraPixelY = yPositions[controlledIndex] - cameraLag;
        }
        int drawX;
        if (cameraTarget != controlledIndex) {
            cameraTarget = controlledIndex;
            cameraPixelX = Math.max(Math.min(xPositions[controlledIndex] - (facingLeft[controlledIndex] ? 96 : 32), cameraMaxX), 0);
            if (entityStates[controlledIndex] == 8) {
                cameraPixelY = yPositions[controlledIndex] - 80;
            } else {
                cameraPixelY = yPositions[controlledIndex] - 89;
            }
            cameraX = xPositions[controlledIndex];
        } else {
            drawX = cameraPixelX + (xPositions[controlledIndex] - cameraX);
            cameraPixelX = Math.min(Math.max(xPositions[controlledIndex] - (facingLeft[controlledIndex] ? 96 : 32), drawX - 4), drawX + 4);
            cameraPixelX = Math.max(Math.min(cameraPixelX, cameraMaxX), 0);
        }
        cameraPixelY = Math.max(Math.min(cameraPixelY, cameraMaxY), 0);
        cameraLag = yPositions[controlledIndex] - cameraPixelY;
        scrollMap();
        drawBackground();
        int tileFrame;
        // Tile frames 77..83 under the partner in state 9 get an extra sprite at frame + 1,
        // aligned to the 16-pixel tile grid.
        if ((entityStates[partnerIndex] == 9) && (tileFrame = getDatabaseByte(89, (tileMap[(yPositions[partnerIndex] >> 4) * mapWidth + (xPositions[partnerIndex] >> 4)] & 0xff) - 86)) >= 77 && tileFrame <= 83) {
            drawSpriteGroup(tileFrame + 1, (xPositions[partnerIndex] & ~15) - cameraPixelX, (yPositions[partnerIndex] & ~15) - cameraPixelY);
        }
        // Draw order sets layering: first entity range, overlays, actors back to front, second
        // range, then the 20 particles, HUD and fades.
        drawEntities(firstObjectIndex, lastLowObjectIndex);
        for (int i = entityRanges[58]; i < entityRanges[59]; i++) {
            drawSpriteGroupClipped(155, xPositions[i] - cameraPixelX, yPositions[i] - cameraPixelY, 0, 110);
        }
        for (int i = entityCount - 1; i >= 0; i--) {
            int typeIndex;
            if ((typeIndex = entityTypes[i] - 80) >= 0) {
                if ((xPositions[i] <= cameraPixelX - 32) || (xPositions[i] >= (128 + cameraPixelX + 32)) || (yPositions[i] <= cameraPixelY - 16) || (yPositions[i] >= (110 + cameraPixelY + 16) << 1)) {
                    continue;
                }
                int frame = -1;
                int clipHeight = 110;
                int entityTypeFrame = getDatabaseByte(88, typeIndex);
                switch (entityTypes[i]) {
                    case 80: {
                        if ((entityStates[i] == 2) && (velocityY[i] > 0) && (entityCooldowns[i] == 0)) {
                            frame = 6;
                        } else if (entityStates[i] == 9) {
                            frame = 0;
                        } else if (entityCooldowns[i] != 0) {
                            frame = getDatabaseByte(entityTypeFrame + 3, 0);
                        }
                        break;
                    }
                    case 81: {
                        if (entityCooldowns[i] != 0) {
                            frame = (entityStates[i] == 8 ? 32 : getDatabaseByte(entityTypeFrame + 3, 0));
                        } else {
                            frame = getDatabaseByte(entityTypeFrame + entityStates[i], entityFrames[i]);
                        }
                        break;
                    }
                    case 83: {
                        if ((hintsSeen & 8) == 0) {
                            drawSpriteGroup(249, xPositions[i] - cameraPixelX - animHalf, yPositions[i] - cameraPixelY - 20 - animPhase);
                        }
                        break;
                    }
                    case 86: // fall through
                    case 87: {
                        if ((hintsSeen & 2) == 0) {
                            drawSpriteGroup(249, xPositions[i] - cameraPixelX - animHalf, yPositions[i] - cameraPixelY - 30 - animPhase);
                        }
                        break;
                    }
                    case 91: // fall through
                    case 92: // fall through
                    case 93: {
                        clipHeight = entityValues[i] - cameraPixelY;
                        break;
                    }
                    case 94: {
                        if ((hintsSeen & 32) == 0) {
                            drawSpriteGroup(249, xPositions[i] - cameraPixelX - animHalf, yPositions[i] - cameraPixelY - 1 - animPhase);
                        }
                        break;
                    }
                }
                if (frame < 0) {
                    frame = getDatabaseByte(entityTypeFrame + entityStates[i], entityFrames[i]);
                }
                drawSpriteGroupFlipped(frame, xPositions[i] - cameraPixelX, yPositions[i] - cameraPixelY, clipHeight, facingLeft[i]);
            }
        }
        drawEntities(firstHighObjectIndex, lastObjectIndex);
        for (int i = entityRanges[88]; i < entityRanges[89]; i++) {
            drawSpriteGroupClipped(178, xPositions[i] - cameraPixelX, yPositions[i] - cameraPixelY, 0, 110);
        }
        for (int i = 0; i < 20; i++) {
            byte type;
            if ((type = particleTypes[i]) != 0) {
                drawSpriteGroupFlipped(getDatabaseByte(1, type), particleX[i] - cameraPixelX, particleY[i] - cameraPixelY, 110, particleDx[i] < 0);
            }
        }
        drawHudImage();
        // Horizontal black bands that grow and shrink over 16 ticks
        if (inputLocked) {
            int fadeTime = animTick - flashStart;
            if (fadeTime >= 16) {
                inputLocked = false;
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
        // While screenFlash is set the whole play area flashes on every other tick.
        if (screenFlash && ((0x01 & animTick) == 0)) {
            activeGraphics.setColor(16768477);
            activeGraphics.setClip(0, 0, 128, 110);
            activeGraphics.fillRect(0, 0, 128, 110);
        }
    }
    
    private static void handleKey(int code, int action) {
        int i;
        // Key codes 48..63 are shifted into the cheat-code buffer
        if ((code >> 4) == 3) {
            cheatBuffer = ((cheatBuffer << 4) + (code & 15));
            for (i = 0; i < 4; i++)  {
                if ((cheatBuffer & cheatMasks[i]) == cheatCodes[i]) {
                    switch (i) {
                        case 0: {
                            debugFlag = !debugFlag;
                            break;
                        }
                        case 3: {
                            if (levelCount <= 7) {
                                finishLevel();
                            }
                        }
                    }
                }
            }
        } else {
            cheatBuffer = -1;
        }
        switch (action) {
            case 6: {
                return;
            }
            case 110: {
                jumpAction = action;
                return;
            }
            case 8: {
                firePressed = true;
                return;
            }
            case 120:
            case 10:
            case 1: {
                jumpAction = action;
                return;
            }
            case 7: {
                if (!inputLocked) {
                    inputLocked = true;
                    autoWalk = false;
                    flashStart = animTick;
                    birdLifting = false;
                    return;
                }
                return;
            }
            case 22: {
                pauseShown = !pauseShown;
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
    
    private static void resetLevel() {
        velocityX[heroIndex] = velocityX[partnerIndex] = velocityY[heroIndex] = velocityY[partnerIndex] = entityCooldowns[heroIndex] = entityCooldowns[partnerIndex] = 0;
        partnerGroundAttr = 0;
        xPositions[heroIndex] = (short) heroSpawnX;
        yPositions[heroIndex] = (short) heroSpawnY;
        entityLinks[heroIndex] = -1;
        xPositions[partnerIndex] = (short) partnerSpawnX;
        yPositions[partnerIndex] = (short) partnerSpawnY;
        entityLinks[partnerIndex] = -1;
        setEntityState(partnerIndex, 0);
        setEntityState(heroIndex, 0);
        heroSpeedX = 0;
        cameraPixelX = Math.max(Math.min(xPositions[controlledIndex] - (facingLeft[controlledIndex] ? 96 : 32), cameraMaxX), 0);
        cameraPixelY = yPositions[controlledIndex] - 89;
        cameraX = xPositions[controlledIndex];
    }

    private static final void setEntityState(int index, int state) {
        entityStates[index] = (byte) state;
        // tableOffsets holds start offsets, so the number of frames in a state is the gap to the
        // next entry; entityFrames gets that count minus one.
        int frameIdx = getDatabaseByte(88, entityTypes[index] - 80) + state;
        entityFrames[index] = (byte) (tableOffsets[frameIdx + 1] - tableOffsets[frameIdx] - 1);
    }

    private static final void applyInput(final int entityIndex, final int input) {

        // While idleFrames is at most 5, jump action 1 is replaced by 10 or 120 depending on the facing
        // direction.
        if (jumpAction == 1 && idleFrames <= 5)
            jumpAction = facingLeft[controlledIndex] ? 10 : 120;
        // mode is 1 only when the entity's type is 81. That value selects applyHeroInput instead of
        // applyPartnerInput below.
        int mode = entityTypes[entityIndex] - 80;
        if (entityStates[entityIndex] == 4) {

            if (entityIndex == controlledIndex && firePressed == false && entityStates[walkTarget] != 2
                    && (yPositions[entityIndex] - yPositions[walkTarget] <= 4
                    && yPositions[walkTarget] - yPositions[entityIndex] <= 4) && ((controlledIndex == partnerIndex)
                    ? partnerFanPush == 0 : heroFanPush == 0)) {
                if ((heldActions & 0x24) != 0 && (entityLinks[walkTarget] < 0 || entityTypes[entityLinks[walkTarget]] != 59)) {

                    hintsSeen |= 2;
                    final int pushedRadius = (entityTypes[walkTarget] == 86) ? 15 : 12;
                    if (entityIndex == heroIndex || (entityTypes[walkTarget] != 86 && entityLinks[heroIndex] != walkTarget)) {

                        velocityX[entityIndex] = velocityX[walkTarget] = (byte) (((heldActions & 0x4) != 0) ? -2 : 2);
                        int pushedNextX = xPositions[walkTarget] + velocityX[walkTarget];
                        // stop pushing when the pushed object would run into another one
                        for (int i = firstBlockIndex; i <= lastBlockIndex; i++) {

                            if (i != walkTarget && yPositions[walkTarget] - yPositions[i] < 20
                                    && yPositions[i] - yPositions[walkTarget] < 20) {

                                final int otherRadius = (entityTypes[i] == 86) ? 15 : 12;
                                if (pushedNextX - xPositions[i] <= (otherRadius - 2 + pushedRadius)
                                        && xPositions[i] - pushedNextX <= (otherRadius - 2 + pushedRadius)) {

                                    if (((velocityX[walkTarget] > 0) ? 1 : 0) == ((xPositions[walkTarget] < xPositions[i])
                                            ? 1 : 0))
                                        velocityX[walkTarget] = (velocityX[entityIndex] = (byte) 0);
                                }
                            }
                        }
                    }
                    // entityFrames acts as a frame countdown. Dropping below zero restarts the state
                    // through setEntityState.
                    if (--entityFrames[entityIndex] < 0)
                        setEntityState(entityIndex, 4);
                    if (entityIndex == heroIndex && entityStates[partnerIndex] == 0
                            && entityLinks[partnerIndex] >= 0 && entityLinks[partnerIndex] == walkTarget) {
                        // A partner linked to the pushed object is moved by the same x velocity so
                        // it stays with it.
                        xPositions[partnerIndex] += velocityX[entityLinks[partnerIndex]];
                        return;
                    }
                } else
                    velocityX[walkTarget] = (velocityX[entityIndex] = (byte) 0);
                return;
            }
            setEntityState(entityIndex, 0);
            firePressed = false;
        }
        if (autoWalk && entityIndex == controlledIndex) {

            // Once within 2 pixels of the queued position, the player is snapped exactly onto it.
            // The action then depends on the target's type.
            if (walkTargetX - xPositions[entityIndex] < 3 && xPositions[entityIndex] - walkTargetX < 3) {
                autoWalk = false;
                xPositions[entityIndex] = (short) walkTargetX;
                velocityX[entityIndex] = 0;
                walkTargetType = entityTypes[walkTarget];
                switch (walkTargetType) {
                    case 15:
                    case 34:
                        hintsSeen |= 0x4;
                        setEntityState(entityIndex, 10);
                        facingLeft[entityIndex] = (xPositions[walkTarget]
                                + ((walkTargetType < 34) ? 10 : 0) < xPositions[entityIndex]);
                        break;
                    case 78:
                        xPositions[entityIndex] = xPositions[velocityX[walkTarget]];
                        yPositions[entityIndex] = (short) (yPositions[velocityX[walkTarget]] + 8);
                        setEntityState(entityIndex, 2);
                        break;
                    case 83:
                        setEntityState(walkTarget, 3);
                        hintsSeen |= 0x8;
                        int markerY1 = yPositions[entityLinks[walkTarget]];
                        int markerY2 = yPositions[entityCooldowns[walkTarget]];
                        entityValues[walkTarget] = (short) (-34 + ((markerY1 < markerY2) ? markerY1 : markerY2));
                        velocityY[walkTarget] = -3;
                        entityLinks[entityIndex] = (byte) walkTarget;
                        birdLifting = true;
                        break;
                    case 16:
                    case 35:
                        hintsSeen |= 0x4;
                        setEntityState(entityIndex, 11);
                        facingLeft[entityIndex] = (xPositions[walkTarget]
                                + ((walkTargetType < 34) ? 10 : 0) < xPositions[entityIndex]);
                        break;
                    case 86:
                    case 87:
                        setEntityState(entityIndex, 4);
                        facingLeft[entityIndex] = (xPositions[walkTarget] < xPositions[entityIndex]);
                        break;
                    case 94:
                        setEntityState(entityIndex, 12);
                        facingLeft[entityIndex] = (xPositions[walkTarget] < xPositions[entityIndex]);
                        break;
                    case 41:
                        if (velocityX[walkTarget] == 0 && entityStates[entityIndex] != 13) {
                            setEntityState(entityIndex, 13);
                            facingLeft[entityIndex] = (xPositions[walkTarget] < xPositions[entityIndex]);
                            screenFlash = true;
                        }
                        break;
                }
                firePressed = false;
                if (mode == 1)
                    heroSpeedX = 0;
                return;
            }
        }

        if (mode == 1)
            applyHeroInput(entityIndex, input);
        else
            applyPartnerInput(entityIndex, input);
        // walkFrames counts consecutive frames with a 0x24 flag and idleFrames counts frames without
        // one. Each resets the other.
        if ((input & 0x24) != 0) {
            walkFrames++;
            idleFrames = 0;
        } else {
            walkFrames = 0;
            idleFrames++;
        }
        if (entityStates[entityIndex] == 1 && (input & 0x24) == 0)
            setEntityState(entityIndex, 0);
    }

    private static final void applyPartnerInput(final int entityIndex, final int input) {

        if ((input & 0xc04) != 0)
            facingLeft[entityIndex] = true;
        else if ((input & 0x1001020) != 0)
            facingLeft[entityIndex] = false;
        if (entityStates[entityIndex] != 9 && entityStates[entityIndex] != 5) {

            if ((input & 0x100) != 0 && entityStates[entityIndex] == 0) {

                int tileoffset = (yPositions[entityIndex] >> 4) * mapWidth + (xPositions[entityIndex] >> 4);
                if ((0xff & tileMap[tileoffset]) == 88 || (0xff & tileMap[tileoffset]) == 86) {
                    hintsSeen |= 0x1;
                    setEntityState(entityIndex, 9);
                    velocityY[entityIndex] = 4;
                    return;
                }
                tileoffset -= mapWidth;
                if ((0xff & tileMap[tileoffset]) == 97 || (0xff & tileMap[tileoffset]) == 98) {
                    hintsSeen |= 0x1;
                    setEntityState(entityIndex, 9);
                    velocityY[entityIndex] = -4;
                    return;
                }
            }
            if ((input & 0x1004402) != 0 && entityStates[entityIndex] != 2 && jumpAction != 0) {
                jumpBoost = true;
                int tileoffset = (yPositions[entityIndex] >> 4) * mapWidth + (xPositions[entityIndex] >> 4);
                if (tileAttributes[0xff & tileMap[tileoffset]] == 16)
                    springForce = 4;
                velocityY[entityIndex] = -10;
                yPositions[entityIndex] += partnerJumpLift;
                setEntityState(entityIndex, 2);
                entityLinks[entityIndex] = -1;
            }
            // Horizontal velocity is cleared each frame unless entityCooldowns or partnerLaunched keeps it,
            // so movement has to be reapplied per frame.
            if (entityCooldowns[entityIndex] == 0 && !partnerLaunched)
                velocityX[entityIndex] = 0;
            if ((entityLinks[entityIndex] >= 0 || entityLinks[entityIndex] != 58)
                    && (entityStates[entityIndex] == 2 || (input & 0x24) != 0)) {
                if (entityStates[entityIndex] == 0 && (input & 0x24) != 0)
                    setEntityState(entityIndex, 1);
                if (!partnerLaunched) {
                    if ((input & 0xc04) != 0)
                        velocityX[entityIndex] = -3;
                    else if ((input & 0x1001020) != 0)
                        velocityX[entityIndex] = 3;
                }
            }
            // The partnerFanPush and partnerBeltSpeed terms are added after every other adjustment, so they
            // always apply, even on frames when velocity was zeroed.
            velocityX[entityIndex] += (byte) (partnerFanPush + partnerBeltSpeed);
            return;
        }
        
    }

    private static final void applyHeroInput(final int entityIndex, final int input) {

        if (entityStates[entityIndex] != 12 && entityStates[entityIndex] != 9) {

            if ((input & 0xc04) != 0)
                facingLeft[entityIndex] = true;
            else if ((input & 0x1001020) != 0)
                facingLeft[entityIndex] = false;
        }

        switch (entityStates[entityIndex]) {

            case 9: // climbing
                idleFrames = 0;
                
                if ((input & 0x4042) != 0) {
                    final short oldYPos = yPositions[entityIndex];
                    if ((input & 0x40) != 0)
                        yPositions[entityIndex] += 2;
                    else
                        yPositions[entityIndex] -= 2;
                    final int dx = facingLeft[entityIndex] ? -16 : 16;
                    final int tileoffset = (yPositions[entityIndex] - 8 >> 4) * mapWidth + (xPositions[entityIndex] + dx >> 4);
                    final int leveltileoffset = (yPositions[entityIndex] - 18 >> 4) * mapWidth + (xPositions[entityIndex] + dx >> 4);
                    // stay on the climbable tiles, otherwise undo the step
                    if ((0xff & tileMap[tileoffset]) >= climbTileMin && (0xff & tileMap[tileoffset]) <= climbTileMax
                            && (0xff & tileMap[leveltileoffset]) >= climbTileMin
                            && (0xff & tileMap[leveltileoffset]) <= climbTileMax && (((0xff & tileMap[leveltileoffset]) != rightLadderTopTile && (0xff & tileMap[leveltileoffset]) != leftLadderTopTile) || (yPositions[entityIndex] + 4 & 0xf) <= 8)) {
                        if (--entityFrames[entityIndex] < 0)
                            setEntityState(entityIndex, 9);
                        return;
                    }
                    yPositions[entityIndex] = oldYPos;
                    return;
                }
                if ((input & 0x1000424) != 0) {
                    setEntityState(entityIndex, 2);
                    jumpTick = animTick;
                    if ((input & 0x1004402) != 0) {
                        jumpBoost = true;
                        velocityY[entityIndex] = -8;
                    }
                    if ((input & 0xc04) != 0)
                        heroSpeedX = -12;
                    else if ((input & 0x1001020) != 0)
                        heroSpeedX = 12;
                    // The facing direction follows the sign of heroSpeedX. It keeps its previous value
                    // when no direction flag was set and heroSpeedX is still from an earlier frame.
                    facingLeft[entityIndex] = (heroSpeedX < 0);
                }
                break;
            case 8: // steer freely in both axes with momentum

                // Input pushes heroSpeedY by 3 per frame. With no input it decays by 2 per frame
                // toward zero. An odd value can stop at ±1, because each check only moves it
                // toward zero.
                if ((input & 0x1004402) != 0)
                    heroSpeedY -= 3;
                else if ((input & 0x1840) != 0)
                    heroSpeedY += 3;
                else {
                    if (heroSpeedY > 0)
                        heroSpeedY -= 2;
                    if (heroSpeedY < 0)
                        heroSpeedY += 2;
                }
                if ((input & 0xc04) != 0)
                    heroSpeedX -= 3;
                else if ((input & 0x1001020) != 0)
                    heroSpeedX += 3;
                else {
                    if (heroSpeedX > 0)
                        --heroSpeedX;
                    if (heroSpeedX < 0)
                        ++heroSpeedX;
                }
                if (heroSpeedX < -28)
                    heroSpeedX = -28;
                if (heroSpeedX > 28)
                    heroSpeedX = 28;
                if (heroSpeedY < -28)
                    heroSpeedY = -28;
                if (heroSpeedY > 28)
                    heroSpeedY = 28;

                // heroSpeedY and heroSpeedX are clamped to ±28 first, so integer division by 8 (which
                // truncates toward zero) gives velocities from -3 to 3. For example, 28 / 8 = 3
                // and -20 / 8 = -2.
                velocityY[entityIndex] = (byte) (heroSpeedY / 8);
                velocityX[entityIndex] = (byte) (heroSpeedX / 8);
                break;
            case 12:
                velocityY[entityLinks[walkTarget]] = 0;
                if (controlledIndex == entityIndex && firePressed == false) {

                    idleFrames = 0;
                    if ((input & 0x4042) != 0) {
                        hintsSeen |= 0x20;
                        final int dy = ((input & 0x40) != 0) ? 1 : -1;
                        // The linked object moves only while it stays strictly above the
                        // entityLinks bound and more than 25 pixels below the entityCooldowns bound.
                        if (yPositions[velocityX[walkTarget]] + dy * 2 < yPositions[entityLinks[walkTarget]]
                                && yPositions[velocityX[walkTarget]] + dy * 2 - 25 > yPositions[entityCooldowns[walkTarget]])
                        {

                            entityFrames[entityIndex] = (byte) ((entityFrames[entityIndex] + 8 + dy) % 8);
                            velocityY[entityLinks[walkTarget]] = (byte) (dy * 2);
                            // When facing left the index is mirrored. For example, entityFrames 2
                            // gives (8 - 2 + 1) % 8 = 7.
                            entityFrames[walkTarget] = (byte) (facingLeft[entityIndex]
                                    ? ((8 - entityFrames[entityIndex] + 1) % 8) : entityFrames[entityIndex]);
                        }
                    }
                    if (firePressed)
                        setEntityState(entityIndex, 0);
                    return;
                }
                firePressed = false;
                
                setEntityState(entityIndex, 0);
                return;
            default:

                if ((input & 0x1004402) != 0 && entityStates[entityIndex] != 2 && jumpAction != 0) {

                    jumpBoost = true;
                    int tileoffset = (yPositions[entityIndex] >> 4) * mapWidth + (xPositions[entityIndex] >> 4);

                    if (tileAttributes[0xff & tileMap[tileoffset]] == 16)
                        springForce = 4;

                    if (jumpAction == 10) {
                        if (heroSpeedX > -8)
                            heroSpeedX = -12 + ((heroSpeedX > 0) ? (heroSpeedX / 2) : 0);
                        else {
                            heroSpeedX -= 4;
                            heroSpeedX = ((heroSpeedX < -20) ? (-20) : heroSpeedX);
                        }
                    }
                    if (jumpAction == 120) {

                        if (heroSpeedX < 8)
                            heroSpeedX = 12 + ((heroSpeedX < 0) ? (heroSpeedX / 2) : 0);
                        else {
                            heroSpeedX += 4;
                            heroSpeedX = ((heroSpeedX > 20) ? (20) : heroSpeedX);
                        }
                    }
                    if (jumpAction == 1 || jumpAction == 110)
                        heroSpeedX = 0;

                    // The heroBeltSpeed contribution is added after the mode adjustments, so it can
                    // push past the ±20 limit set above.
                    heroSpeedX += heroBeltSpeed * 4;
                    velocityY[entityIndex] = -8;
                    yPositions[entityIndex] += heroJumpLift;
                    setEntityState(entityIndex, 2);
                    entityLinks[entityIndex] = -1;
                }
                if (entityStates[entityIndex] <= 1 || entityStates[entityIndex] == 7 || entityStates[entityIndex] == 5) {
                    if ((input & 0x4) != 0) {
                        --heroSpeedX;
                        if (heroSpeedX > 0) {
                            heroSpeedX -= 2;
                        } else if (heroSpeedX > -4) {
                            heroSpeedX = -4;
                        }
                    } else if ((input & 0x20) != 0) {
                        ++heroSpeedX;
                        if (heroSpeedX < 0) {
                            heroSpeedX += 2;
                        } else if (heroSpeedX < 4) {
                            heroSpeedX = 4;
                        }
                    } else if (entityStates[entityIndex] != 2) {
                        if (heroSpeedX > 0)
                            --heroSpeedX;
                        if (heroSpeedX > 0)
                            --heroSpeedX;
                        if (heroSpeedX > 0)
                            --heroSpeedX;
                        if (heroSpeedX < 0)
                            ++heroSpeedX;
                        if (heroSpeedX < 0)
                            ++heroSpeedX;
                        if (heroSpeedX < 0)
                            ++heroSpeedX;
                    }
                    if (heroSpeedX < -22) {
                        heroSpeedX = -22;
                    }
                    if (heroSpeedX > 22) {
                        heroSpeedX = 22;
                    }
                }
                if ((input & 0x40) != 0 && entityStates[entityIndex] == 0 && heroSpeedX == 0) {
                    final int tileoffset = (yPositions[entityIndex] >> 4) * mapWidth + (xPositions[entityIndex] >> 4);
                    if ((0xff & tileMap[tileoffset]) == rightClimbStartTile || (0xff & tileMap[tileoffset]) == leftClimbStartTile) {
                        facingLeft[entityIndex] = ((0xff & tileMap[tileoffset]) != rightClimbStartTile);
                        xPositions[entityIndex] = (short) (tileoffset % mapWidth * 16
                                + (facingLeft[entityIndex] ? (16 + edgeOffset) : (-edgeOffset)));
                        yPositions[entityIndex] = (short) (tileoffset / mapWidth * 16 + 16 + 16);
                        setEntityState(entityIndex, 9);
                    }
                }
                if (entityStates[entityIndex] == 5 && heroSpeedX == 0) {
                    setEntityState(entityIndex, 0);
                }
                // A run turns into state 7 only at |heroSpeedX| >= 16, which is 4 pixels per frame
                // after the division by 4.
                if (entityStates[entityIndex] == 1 && (heroSpeedX >= 16 || heroSpeedX <= -16)) {
                    setEntityState(entityIndex, 7);
                }
                // Outside state 2, heroSpeedX is limited to ±22 above, which divided by 4 would still
                // give ±5. The extra clamp to ±4 holds the ground speed at 4 pixels per frame.
                velocityX[entityIndex] = (byte) (heroSpeedX / 4);
                if (entityStates[entityIndex] != 2) {
                    if (velocityX[entityIndex] > 4) {
                        velocityX[entityIndex] = 4;
                    } else if (velocityX[entityIndex] < -4) {
                        velocityX[entityIndex] = -4;
                    }
                }
                break;
        }
        if ((entityStates[entityIndex] == 5 || entityStates[entityIndex] == 0) && (input & 0x24) != 0) {
            setEntityState(entityIndex, 1);
        }
        if (entityStates[entityIndex] == 7 && (input & 0x24) == 0) {
            setEntityState(entityIndex, 5);
        }
        velocityX[entityIndex] += (byte) (heroFanPush + heroBeltSpeed);
    }

    private static final void queueTarget(final int anchorIndex, final int targetIndex, final int xOffset) {

        if (!autoWalk || Math.abs(xOffset) < Math.abs(walkTargetX - xPositions[walkAnchor])) {
            autoWalk = true;
            walkTarget = targetIndex;
            walkAnchor = anchorIndex;
            walkTargetX = xPositions[walkAnchor] + xOffset;
        }
    }

    private static final void checkNearbyTarget(int spriteIndex, final int offset, final int range) {

        if (firePressed && entityStates[controlledIndex] == 0) {
            final int xDiff = xPositions[spriteIndex] + offset - xPositions[controlledIndex];
            final int newXDiff = xDiff + ((xDiff > 0) ? (-range) : range);
            if (newXDiff < 16 && -newXDiff < 16 && yPositions[controlledIndex] <= yPositions[spriteIndex] + 24 && yPositions[controlledIndex] > yPositions[spriteIndex]) {
                queueTarget(controlledIndex, spriteIndex, newXDiff);
            }
        }
    }

    private static final void movePlatform(final int index) {

        // Sprites of type 35 move toward the entityLinks end and all others toward the entityCooldowns
        // end, at 2 pixels per frame.
        int towardLink = entityTypes[entityValues[index]] == 35 ? 1 : 0;
        if (xPositions[entityLinks[index]] == xPositions[entityCooldowns[index]]) {

            velocityY[index] = 0;
            if (yPositions[index] <= yPositions[entityLinks[index]] && towardLink != 0)
                velocityY[index] = 2;
            if (yPositions[index] >= yPositions[entityCooldowns[index]] && towardLink == 0)
                velocityY[index] = -2;
            yPositions[index] += velocityY[index];
            return;
        }
        velocityX[index] = 0;
        if (xPositions[index] <= xPositions[entityLinks[index]] && towardLink != 0)
            velocityX[index] = 2;
        if (xPositions[index] >= xPositions[entityCooldowns[index]] && towardLink == 0)
            velocityX[index] = -2;
        xPositions[index] += velocityX[index];
    }

    private static final void updateBird(int spriteIndex) {

        switch (entityStates[spriteIndex]) {
            // 0 == stationary state
            case 0:
                velocityY[spriteIndex] = 0;
                break;
            case 3:
                if (yPositions[spriteIndex] <= entityValues[spriteIndex]) {
                    if (entityStates[partnerIndex] == 5 && entityLinks[partnerIndex] == spriteIndex) {
                        entityValues[spriteIndex] = xPositions[entityLinks[spriteIndex]];
                    } else
                        entityValues[spriteIndex] = xPositions[entityCooldowns[spriteIndex]];
                    setEntityState(spriteIndex, 4);
                    velocityX[spriteIndex] = (byte) (xPositions[spriteIndex] > entityValues[spriteIndex] ? -3 : 3);
                    velocityY[spriteIndex] = 0;
                }
                if (birdLifting && yPositions[spriteIndex] <= yPositions[partnerIndex] - 14) {
                    // The partner rides 14 pixels below this sprite and is released into state 5
                    // when the sprite catches up.
                    yPositions[partnerIndex] = (short) (yPositions[spriteIndex] + 14);
                    setEntityState(partnerIndex, 5);
                    birdLifting = false;
                }
                break;
            case 4:
                if ((velocityX[spriteIndex] > 0 && xPositions[spriteIndex] >= entityValues[spriteIndex])
                        || (velocityX[spriteIndex] <= 0 && xPositions[spriteIndex] <= entityValues[spriteIndex])) {
                    if (entityValues[spriteIndex] == xPositions[entityLinks[spriteIndex]])
                        entityValues[spriteIndex] = yPositions[entityLinks[spriteIndex]];
                    else
                        entityValues[spriteIndex] = yPositions[entityCooldowns[spriteIndex]];
                    setEntityState(spriteIndex, 5);
                    velocityX[spriteIndex] = 0;
                    velocityY[spriteIndex] = 3;
                }
                break;
            case 5:
                if (entityValues[spriteIndex] == yPositions[entityLinks[spriteIndex]]) {
                    // The descent ends 24 pixels above the end point and then rises again. A
                    // partner riding along is dropped into state 2.
                    if (yPositions[spriteIndex] >= entityValues[spriteIndex] - 24) {
                        if (entityStates[partnerIndex] == 5
                                && entityLinks[partnerIndex] == spriteIndex)
                            setEntityState(partnerIndex, 2);
                        setEntityState(spriteIndex, 3);
                        entityValues[spriteIndex] = yPositions[entityLinks[spriteIndex]];
                        entityValues[spriteIndex] = (short) (-34 + ((entityValues[spriteIndex] < yPositions[entityCooldowns[spriteIndex]]) ? entityValues[spriteIndex] : yPositions[entityCooldowns[spriteIndex]]));
                        velocityY[spriteIndex] = -3;
                    }
                } else if (yPositions[spriteIndex] >= entityValues[spriteIndex]) {
                    setEntityState(spriteIndex, 2);
                }
                break;
            case 2:
                if (velocityY[spriteIndex] <= 13)
                    ++velocityY[spriteIndex];
                yPositions[spriteIndex] = (short) moveVertically(spriteIndex, velocityY[spriteIndex]);
        }
        if (entityStates[spriteIndex] != 2) {
            yPositions[spriteIndex] += velocityY[spriteIndex];
            xPositions[spriteIndex] += velocityX[spriteIndex];

            if (velocityX[spriteIndex] > 0) {
                facingLeft[spriteIndex] = false;
            }
            if (velocityX[spriteIndex] < 0) {
                facingLeft[spriteIndex] = true;
            }
            if (entityStates[partnerIndex] == 5) {
                if (entityLinks[partnerIndex] == spriteIndex) {
                    yPositions[partnerIndex] = (short) (yPositions[spriteIndex] + 14);
                    xPositions[partnerIndex] = xPositions[spriteIndex];
                }
            }
        }
        if (entityStates[spriteIndex] != 0 && --entityFrames[spriteIndex] < 0) {
            setEntityState(spriteIndex, entityStates[spriteIndex]);
        }

        // queue the partner to line up with a nearby idle sprite
        if (firePressed && entityStates[controlledIndex] == 0 && controlledIndex == partnerIndex && entityStates[spriteIndex] == 0) {
            final int xDiff = xPositions[spriteIndex] - xPositions[partnerIndex];
            final int yDiff = yPositions[spriteIndex] - yPositions[partnerIndex];
            // An idle sprite within 16 pixels in both axes is queued as a target for the partner.
            if (xDiff <= 16 && -xDiff <= 16 && yDiff < 16 && -yDiff < 16) {
                queueTarget(partnerIndex, spriteIndex, xDiff);
            }
        }
    }

    private static void updateRunner(int index) {
        // The countdown in entityFrames is decremented every frame. When it runs out, or when
        // entityStates is non-zero, the entity is sent back to state 0.
        if (--entityFrames[index] < 0 || entityStates[index] != 0) {
            setEntityState(index, 0);
        }
        int timing;
        if ((timing = (index << 2) + animTick) % 10 == 0) {
            yPositions[index] += timing % 40 < 20 ? -1 : 1;
        }
        int row = (yPositions[index] - 7 >> 4) * mapWidth;
        short xs = xPositions[index];
        int step = facingLeft[index] ? -14 : 14;
        if (tileAttributes[0xff & tileMap[row + (xs + step >> 4)]] != 1) {
            facingLeft[index] = !facingLeft[index];
        }
        velocityX[index] = (byte) (facingLeft[index] ? -2 : 2);
        xPositions[index] += velocityX[index];
        int gap = xPositions[heroIndex] - xPositions[index];
        // Contact box around the runner: under 30 pixels horizontally, and from 14 above to 16
        // below vertically. It only applies while heroIndex has entityCooldowns 0.
        if (entityCooldowns[heroIndex] == 0 && gap <= 30 && gap > -30
                && yPositions[index] - yPositions[heroIndex] <= 14
                && yPositions[heroIndex] - yPositions[index] <= 16) {
            // Both entities end up facing the same way: left when heroIndex is to the right
            // (gap > 0), right otherwise.
            facingLeft[index] = facingLeft[heroIndex] = gap > 0;
            applyDamage(heroIndex, 1);
            if (entityValues[heroIndex] > 0) {
                // The knockback is stored at 28 in heroSpeedY and heroSpeedX, and applied as one eighth
                // of that. Integer division makes 28 / 8 = 3, so the push is 3 pixels per frame in
                // each axis.
                heroSpeedY = (byte) (yPositions[index] > yPositions[heroIndex] ? -28 : 28);
                heroSpeedX = (byte) (facingLeft[heroIndex] ? 28 : -28);
                velocityY[heroIndex] = (byte) (heroSpeedY / 8);
                velocityX[heroIndex] = (byte) (heroSpeedX / 8);
            }
        }
    }

    private static void updatePatroller(int index) {
        if (--entityFrames[index] < 0) {
            setEntityState(index, entityStates[index]);
        }
        // For a patroller, entityCooldowns and entityLinks hold the indices of the entities marking its
        // left and right turn points. Its x is compared against theirs.
        if (xPositions[index] <= xPositions[entityCooldowns[index]]) {
            facingLeft[index] = false;
        }
        if (xPositions[index] >= xPositions[entityLinks[index]]) {
            facingLeft[index] = true;
        }
        velocityX[index] = (byte) (facingLeft[index] ? -2 : 2);
        xPositions[index] += velocityX[index];
        // entityValues counts down the shooting cooldown. When it reaches 0, entityStates is cleared back
        // to 0.
        if (entityValues[index] > 0) {
            entityValues[index]--;
            if (entityValues[index] == 0) {
                entityStates[index] = 0;
            }
        }
        for (int other = 0; other < 2; other++) {
            if (entityCooldowns[other] == 0) {
                int dx = xPositions[other] - xPositions[index];
                int dy = yPositions[other] - yPositions[index];
                int reach = entityTypes[other] == 81 ? 32 : 16;
                if (dx <= 14 && dx > -14 && yPositions[index] - yPositions[other] <= 20
                        && yPositions[other] - yPositions[index] <= reach) {
                    facingLeft[index] = facingLeft[other] = dx > 0;
                    applyDamage(other, 1);
                } else if (entityTypes[index] == 85 && entityValues[index] == 0 && dy < 120 && dy > reach
                        && dx <= dy >> 1 && -dx <= dy >> 1 && (animTick & 0xf) == 0) {
                    spawnParticle(2, xPositions[index], yPositions[index], velocityX[index], 0);
                    entityValues[index] = 40;
                    entityStates[index] = 1;
                }
            }
        }
    }

    private static void updateBlock(int index) {
        int reach = entityTypes[index] == 86 ? 15 : 12;
        if (entityStates[index] == 2) {
            // Falling (state 2) puts whatever is linked to the block, seen from
            // partnerIndex, into state 2.
            if (entityLinks[partnerIndex] == index) {
                setEntityState(partnerIndex, 2);
            }
            if (velocityY[index] <= 13) {
                velocityY[index]++;
            }
        } else {
            velocityY[index] = 0;
            if (firePressed && entityStates[controlledIndex] == 0) {
                int diff;
                // offset points from the block towards the player. Its size is the block's
                // half-width plus 9 for player type 81, or 6 otherwise, so for type 87 with type
                // 81 it is ±21.
                int offset = ((diff = xPositions[controlledIndex] - xPositions[index]) < 0 ? -1 : 1)
                        * (reach + (entityTypes[controlledIndex] == 81 ? 9 : 6));
                if (diff - offset < 16 && offset - diff < 16
                        && yPositions[index] - yPositions[controlledIndex] <= 4
                        && yPositions[controlledIndex] - yPositions[index] <= 4) {
                    queueTarget(controlledIndex, index, offset - diff);
                }
            }
        }
        // Linked to a type 88 or 89 entity, the block inherits that entity's velocity for this
        // frame. It also moves every entity linked to the block, so riders stay in place.
        if (entityLinks[index] >= 0 && (entityTypes[entityLinks[index]] == 88 || entityTypes[entityLinks[index]] == 89)) {
            yPositions[index] += velocityY[entityLinks[index]];
            xPositions[index] += velocityX[entityLinks[index]];
            // walkTargetX follows the same platform motion during autoWalk, so it does not drift from
            // the entity it tracks.
            if (autoWalk && entityLinks[index] == entityLinks[walkAnchor]) {
                walkTargetX += velocityX[entityLinks[index]];
            }
            for (int i = 0; i <= lastHeroIndex; i++) {
                if (entityLinks[i] == index) {
                    yPositions[i] += velocityY[entityLinks[index]];
                    xPositions[i] += velocityX[entityLinks[index]];
                }
            }
        }
        short oldX = xPositions[index];
        if (velocityY[index] != 0 || entityStates[index] == 2) {
            yPositions[index] = (short) moveVertically(index, velocityY[index]);
        }
        if (velocityX[index] != 0) {
            byte stepX = velocityX[index];
            byte oldLink = entityLinks[index];
            // A positive result from moveHorizontally starts a fall, unless the block is already
            // falling.
            if (moveHorizontally(index, velocityX[index]) > 0 && entityStates[index] != 2) {
                setEntityState(index, 2);
            } else if (oldX + stepX != xPositions[index] && index == walkTarget && entityStates[walkAnchor] == 4) {
                entityLinks[index] = oldLink;
                setEntityState(walkAnchor, 0);
                if (entityLinks[partnerIndex] == index) {
                    xPositions[partnerIndex] -= xPositions[index] - oldX + velocityX[index];
                }
            }
        }
        // Horizontal velocity is cleared every frame, so a push moves the block for one frame
        // only.
        velocityX[index] = 0;
    }

    private static void updateChaser(int index) {
        switch (entityStates[index]) {
            case 0:
            case 2:
            case 4:
                break;
            case 5:
                // State 5 counts entityCooldowns up from -50 (set below). It switches to state 3 on
                // reaching -3, which is 47 frames.
                if (++entityCooldowns[index] == -3) {
                    setEntityState(index, 3);
                }
                return;
            default:
                if (--entityFrames[index] < 0) {
                    if (entityStates[index] == 1) {
                        setEntityState(index, 1);
                        break;
                    }
                    setEntityState(index, 5);
                    entityCooldowns[index] = -50;
                }
                break;
        }
        int range = entityTypes[index] >= 99 ? 60 : 30;
        if (entityValues[index] >= 0) {
            for (int other = 0; other < 2; other++) {
                int dx = xPositions[other] - xPositions[index];
                int reachY = entityTypes[other] == 81 ? 32 : 16;
                if (yPositions[index] - yPositions[other] <= range && yPositions[other] - yPositions[index] <= reachY) {
                    if (entityTypes[index] >= 99) {
                        // The wide types react within 70 pixels and knock back within 40. The
                        // knocked-back entity gets a 16-frame entityCooldowns, a -4 vertical kick and a
                        // 2-pixel push away. For type 81, heroSpeedX is set to four times that push
                        // (±8).
                        if (dx <= 70 && dx > -70) {
                            entityValues[index] = 30;
                            setEntityState(index, 4);
                            facingLeft[index] = dx < 0;
                            if (entityCooldowns[other] == 0 && dx <= 40 && dx > -40) {
                                setEntityState(other, 2);
                                entityCooldowns[other] = 16;
                                facingLeft[other] = dx >= 0;
                                velocityY[other] = -4;
                                velocityX[other] = (byte) (facingLeft[other] ? 2 : -2);
                                if (entityTypes[other] == 81) {
                                    heroSpeedX = velocityX[other] * 4;
                                }
                            }
                        }
                    } else if (entityCooldowns[other] == 0 && dx <= 14 && dx > -14
                            && (other == heroIndex || entityStates[other] != 9)) {
                        facingLeft[index] = facingLeft[other] = dx > 0;
                        applyDamage(other, 1);
                    }
                }
            }
        }
        if (entityValues[index] > 0) {
            entityValues[index]--;
        } else if (entityStates[index] == 4) {
            setEntityState(index, 1);
        }
        if (entityStates[index] == 0) {
            setEntityState(index, 1);
        }
        if (entityStates[index] == 1) {
            // entityValues -2 makes the chaser walk right until it reaches its right marker. Then it
            // becomes -3 and enters state 3.
            if (entityValues[index] == -2 && xPositions[index] >= xPositions[entityLinks[index]]) {
                entityValues[index] = -3;
                setEntityState(index, 3);
            }
            if (entityValues[index] < 0) {
                facingLeft[index] = false;
            } else if (xPositions[index] >= xPositions[entityLinks[index]]) {
                facingLeft[index] = true;
            } else if (xPositions[index] <= xPositions[entityCooldowns[index]]) {
                facingLeft[index] = false;
            }
            velocityX[index] = (byte) (facingLeft[index] ? -2 : 2);
            xPositions[index] += velocityX[index];
        }
    }

    // Returns -1 when a hero is too close, otherwise the index of a hero in range (random if several).
    private static int findHeroInRange(int index) {
        int count = 0;
        for (int i = 0; i <= lastHeroIndex; i++) {
            int dx = xPositions[i] - xPositions[index];
            int dy = yPositions[i] - (yPositions[index] - (entityStates[index] == 0 ? 32 : 0));
            int dist;
            if ((dist = (dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy)) < 50 && entityTypes[index] != 92) {
                return -1;
            }
            if (entityTypes[index] == 93 || dist < 100 || entityTypes[index] == 92 && entityStates[entityLinks[index]] != 0) {
                count += i + 1;
            }
        }
        if (count > 2) {
            return randomUpTo(1);
        }
        return count - 1;
    }

    private static void updateShooter(int index) {
        int dx = 0;
        int dy = 0;
        switch (entityStates[index]) {
            case 0:
            case 4:
                {
                    int nearest;
                    int found;
                    if ((found = (nearest = findHeroInRange(index)) >= 0 ? 1 : 0) != 0) {
                        dx = xPositions[nearest] - xPositions[index];
                        dy = yPositions[nearest] - yPositions[index];
                    }
                    if (entityStates[index] == 0) {
                        if (found != 0) {
                            setEntityState(index, 1);
                            if (entityTypes[index] == 91) {
                                entityLinks[index] = (byte) nearest;
                                return;
                            }
                        }
                        break;
                    }
                    if (velocityX[index] == 0) {
                        if (found != 0 && entityCooldowns[index] != 0) {
                            if (entityTypes[index] == 93) {
                                facingLeft[index] = xPositions[index] > xPositions[entityLinks[index]];
                                entityTypes[entityLinks[index]] = 34;
                                velocityY[velocityX[entityLinks[index]]] = 1;
                                velocityX[index] = 40;
                            } else if (entityTypes[index] == 92) {
                                if (entityCooldowns[index] == -1) {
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
                    velocityX[index]--;
                    return;
                }
            case 1:
            case 2:
                // States 1 and 2 move 4 pixels per frame up or down, with velocityY as the
                // distance covered. At 32 (8 frames) the move ends in state 4 or 0, with
                // entityCooldowns set to 3.
                yPositions[index] += entityStates[index] == 1 ? -4 : 4;
                velocityY[index] += 4;
                if (velocityY[index] >= 32) {
                    velocityY[index] = 0;
                    setEntityState(index, entityStates[index] == 1 ? 4 : 0);
                    entityCooldowns[index] = 3;
                    return;
                }
                break;
            case 3:
                if (entityTypes[index] != 93) {
                    if (--entityFrames[index] < 0) {
                        setEntityState(index, 4);
                        velocityX[index] = 6;
                        return;
                    }
                    if (entityFrames[index] == 3) {
                        if (entityTypes[index] == 91) {
                            entityCooldowns[index]--;
                            int ty = 6 * velocityY[index] / (Math.abs(velocityX[index]) + Math.abs(velocityY[index]))
                                    + randomUpTo(2) - 1;
                            int tx = 6 - Math.abs(ty);
                            int dir = velocityX[index] > 0 ? 1 : -1;
                            spawnParticle(1, xPositions[index], yPositions[index], tx * dir, ty);
                            return;
                        }
                        entityCooldowns[index] = -1;
                        byte target;
                        setEntityState(target = entityLinks[index], 1);
                        xPositions[target] = (short) (xPositions[index] + (facingLeft[index] ? -10 : 10));
                        yPositions[target] = (short) (yPositions[index] - 10);
                        velocityX[target] = (byte) (facingLeft[index] ? -2 : 2);
                        velocityY[target] = -3;
                        return;
                    }
                    break;
                }
                // Type 93 holds state 3 while its velocityX counter stays positive and
                // findHeroInRange finds no hero too close. It then resets its link and waits 6
                // frames in state 4.
                if (--velocityX[index] > 0 && findHeroInRange(index) >= 0) {
                    break;
                }
                entityTypes[entityLinks[index]] = 35;
                velocityY[velocityX[entityLinks[index]]] = -1;
                setEntityState(index, 4);
                velocityX[index] = 6;
                entityCooldowns[index] = 0;
                break;
            default:
                break;
        }
    }

    // Runs the per-frame behaviour for the entity, chosen by its type.
    private static void updateUnit(int index) {
        switch (entityTypes[index]) {
            case 82:
                updateBall(index);
                break;
            case 83:
                updateBird(index);
                return;
            case 84:
            case 85:
                updatePatroller(index);
                return;
            case 86:
            case 87:
                updateBlock(index);
                return;
            case 91:
            case 92:
            case 93:
                updateShooter(index);
                return;
            case 94:
                if (controlledIndex == heroIndex) {
                    checkNearbyTarget(index, 0, 10);
                    return;
                }
                break;
            case 95:
            case 101:
                switch (entityValues[index]) {
                    case 0:
                        // The trigger fires when a hero lands within 20 pixels of a point 14
                        // above the entity. That starts the drop in entityValues 1.
                        if (lastGroundX - xPositions[index] < 20 && xPositions[index] - lastGroundX < 20
                                && lastGroundY - (yPositions[index] - 14) < 20 && yPositions[index] - 14 - lastGroundY < 20) {
                            entityValues[index] = 1;
                        }
                        break;
                    case 1:
                        {
                            if (velocityY[index] < 13) {
                                velocityY[index]++;
                            }
                            int hit;
                            if ((hit = scanCollision(index, xPositions[index], yPositions[index],
                                    yPositions[index] + velocityY[index])) > 0) {
                                yPositions[index] = (short) hit;
                                entityValues[index] = 2;
                                if (entityTypes[index] == 101) {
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
                switch (entityStates[index]) {
                    case 0:
                        // Scans entities 0 to lastHeroIndex, then jumps to entityRanges[95] up
                        // to entityRanges[96]. Only the first group can take damage, but either
                        // group sets this off.
                        for (int other = 0; other < entityRanges[96]; other++) {
                            int dx = xPositions[other] - xPositions[index];
                            if (entityCooldowns[other] == 0 && dx < 10 && -dx < 10
                                    && yPositions[other] - 16 <= yPositions[index] && yPositions[other] + 6 > yPositions[index]) {
                                if (other <= lastHeroIndex) {
                                    applyDamage(other, 1);
                                }
                                setEntityState(index, 1);
                                velocityX[index] = -2;
                                velocityY[index] = -5;
                            }
                            if (other == lastHeroIndex) {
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
                            if (yPositions[index] + velocityY[index] >= floorY) {
                                entityTypes[index] = 0;
                                break;
                            }
                            int hit;
                            if ((hit = scanCollision(index, xPositions[index], yPositions[index],
                                    yPositions[index] + velocityY[index])) > 0) {
                                yPositions[index] = (short) hit;
                                entityStates[index] = 2;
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
                if (entityStates[index] == 1) {
                    if (--entityFrames[index] < 0) {
                        setEntityState(index, 1);
                    }
                    // The entity steps 2 pixels per axis towards its link. It marks the link with
                    // entityValues -1 once within 2 pixels horizontally.
                    xPositions[index] += xPositions[index] < xPositions[entityLinks[index]] ? 2 : -2;
                    yPositions[index] += yPositions[index] < yPositions[entityLinks[index]] ? 2 : -2;
                    if (xPositions[entityLinks[index]] - xPositions[index] < 2) {
                        entityValues[entityLinks[index]] = -1;
                    }
                    // Passing mapPixelWidth + 16 removes both this entity and its link.
                    if (xPositions[index] >= mapPixelWidth + 16) {
                        byte[] types = entityTypes;
                        byte link = entityLinks[index];
                        entityTypes[index] = 0;
                        types[link] = 0;
                        return;
                    }
                }
                break;
            case 103:
                switch (entityStates[index]) {
                    case 0:
                        {
                            int dx = xPositions[partnerIndex] - xPositions[index];
                            int dy = yPositions[partnerIndex] - yPositions[index];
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
                            // target's entityValues to -2, which the chaser code above acts on.
                            if (xPositions[index] >= xPositions[entityLinks[entityValues[index]]] + 30) {
                                setEntityState(index, 3);
                                entityValues[entityValues[index]] = -2;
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
        for (int i = 0; i <= lastHeroIndex; i++) {
            int dx = xPositions[i] - xPositions[index];
            int reach = i == partnerIndex ? 16 : 32;
            switch (entityStates[index]) {
                case 3:
                    // State 3 falls through into the contact check used by states 1 and 2. An
                    // entity ahead within 20 pixels, with entityCooldowns 0, starts a hop at -5.
                    if ((dx > 0 ? 1 : 0) == (velocityX[index] > 0 ? 1 : 0) && dx < 20 && -dx < 20 && entityCooldowns[i] == 0) {
                        setEntityState(index, 1);
                        velocityY[index] = -5;
                    }
                case 1:
                case 2:
                    if (entityCooldowns[i] == 0 && dx < 10 && -dx < 10
                            && yPositions[i] - reach < yPositions[index] && yPositions[index] - 10 < yPositions[i]) {
                        applyDamage(i, 1);
                        facingLeft[i] = velocityX[index] > 0;
                        // After a hit, the ball heads back towards its home entity (entityValues) at
                        // 3 pixels per frame.
                        velocityX[index] = (byte) (xPositions[index] > xPositions[entityValues[index]] ? -3 : 3);
                    }
                    break;
                default:
                    break;
            }
        }
        // entityCooldowns and entityLinks index the left and right bound entities. Passing either one
        // reverses the ball.
        if (velocityX[index] > 0 && xPositions[index] > xPositions[entityLinks[index]]
                || velocityX[index] < 0 && xPositions[index] < xPositions[entityCooldowns[index]]) {
            velocityX[index] = (byte) -velocityX[index];
        }
        // Within 3 pixels of home while in any state other than 0, the ball stops and clears the
        // home entity's entityCooldowns.
        if (entityStates[index] != 0 && xPositions[index] - xPositions[entityValues[index]] < 3
                && xPositions[entityValues[index]] - xPositions[index] < 3) {
            setEntityState(index, 0);
            velocityX[index] = 0;
            entityCooldowns[entityValues[index]] = 0;
        }
        switch (entityStates[index]) {
            case 1:
                if (velocityY[index] >= 0) {
                    setEntityState(index, 2);
                }
                break;
            case 2:
                break;
            case 3:
                {
                    if (--entityFrames[index] < 0) {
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
                    if (((dxBall = xPositions[entityValues[index]] - xPositions[index]) > 0 ? 1 : 0)
                            == (velocityX[index] > 0 ? 1 : 0) && dxBall < 30 && -dxBall < 30) {
                        setEntityState(index, 1);
                        velocityY[index] = -7;
                    }
                }
            default:
                return;
        }
        int hit;
        if ((hit = scanCollision(index, xPositions[index], yPositions[index], yPositions[index] + velocityY[index]++)) < 0) {
            yPositions[index] += velocityY[index];
            return;
        }
        yPositions[index] = (short) hit;
        velocityX[index] = (byte) (velocityX[index] > 0 ? 3 : -3);
        setEntityState(index, 3);
    }

    private static void updateEntity(int entity) {
        springForce = 0;
        switch (entityStates[entity]) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 9:
            case 12:
                break;
            case 10:
            case 11:
                if (--entityFrames[entity] < 0) {
                    // Levers use one of two tile bases, 34 and up or 15 and up, so the lever
                    // offset is walkTargetType minus its base, 0 or 1.
                    int baseTile = walkTargetType >= 34 ? 34 : 15;
                    if (entityStates[entity] - 10 == walkTargetType - baseTile) {
                        setEntityState(entity, entityStates[entity] == 10 ? 11 : 10);
                        if (walkTargetType == baseTile) {
                            entityTypes[walkTarget] = (byte) (baseTile + 1);
                            // velocityX of the lever holds a linked entity index (negative means
                            // none); a value of -2 in its velocityY is left untouched.
                            if (velocityX[walkTarget] >= 0 && velocityY[velocityX[walkTarget]] != -2) {
                                velocityY[velocityX[walkTarget]] = -1;
                            }
                            break;
                        }
                        entityTypes[walkTarget] = (byte) baseTile;
                        if (velocityX[walkTarget] >= 0 && velocityY[velocityX[walkTarget]] != -2) {
                            velocityY[velocityX[walkTarget]] = 1;
                        }
                        break;
                    }
                    setEntityState(entity, 0);
                }
                break;
            case 13:
                if (--entityFrames[entity] < 0) {
                    setEntityState(entity, 0);
                    velocityX[walkTarget] = 1;
                }
                break;
            default:
                if (--entityFrames[entity] < 0) {
                    if (entityStates[entity] == 1) {
                        setEntityState(entity, 1);
                    }
                    if (entityStates[entity] == 7) {
                        setEntityState(entity, 7);
                        break;
                    }
                    if (entityStates[entity] == 8) {
                        setEntityState(entity, 8);
                        break;
                    }
                    setEntityState(entity, 0);
                    break;
                }
                if (entityStates[entity] == 8 && (heldActions & 0x1004426) == 0) {
                    entityFrames[entity] += animTick & 1;
                }
                break;
        }
        if (entityTypes[entity] > 81) {
            return;
        }
        if (entityCooldowns[entity] > 0) {
            entityCooldowns[entity]--;
        }
        // Only the controlled entity reads input, and only with no cooldown and input not locked.
        // During autoWalk it gets a synthetic left or right code (32 or 4) toward walkTargetX
        // instead of heldActions. Every other entity gets 0.
        int input = entity == controlledIndex && entityCooldowns[entity] == 0 && !inputLocked ? autoWalk ? walkTargetX > xPositions[entity] ? 32 : 4 : heldActions : 0;
        int offset = 0;
        applyInput(entity, input);
        if (entityTypes[entity] == 81) {
            if (partnerOnHero && entityStates[entity] != 0) {
                partnerOnHero = false;
                setEntityState(partnerIndex, 2);
            }
            switch (entityStates[entity]) {
                case 8:
                    applyGravity(entity);
                    if (entityStates[entity] == 8) {
                        applyHorizontalSpeed(entity);
                    }
                    return;
                case 9:
                    return;
                default:
                    break;
            }
        } else {
            if (birdLifting) {
                return;
            }
            switch (entityStates[entity]) {
                case 5:
                    return;
                case 9:
                    {
                        yPositions[entity] += velocityY[entity];
                        int tile = (yPositions[entity] >> 4) * mapWidth + (xPositions[entity] >> 4);
                        entityFrames[entity] = (byte) tile;
                        if (velocityY[entity] > 0 && ((0xff & tileMap[tile]) == 97 || (0xff & tileMap[tile]) == 98) && (yPositions[entity] & 0xf) > 8
                                || velocityY[entity] < 0 && ((0xff & tileMap[tile]) == 88 || (0xff & tileMap[tile]) == 86)) {
                            setEntityState(entity, 2);
                            yPositions[entity] = (short) (tile / mapWidth * 16 + (velocityY[entity] > 0 ? 8 : 6));
                            xPositions[entity] = (short) ((xPositions[entity] & ~0xf) + 8);
                            break;
                        }
                        return;
                    }
                default:
                    break;
            }
        }
        if (jumpBoost && (heldActions & 0x1004402) == 0) {
            jumpBoost = false;
        }
        byte fallSpeed;
        if (entityStates[entity] != 2) {
            fallSpeed = 0;
            velocityY[entity] = 0;
            // ride along with the platform the entity stands on
            if (entityLinks[entity] >= 0 && (entityTypes[entityLinks[entity]] == 88 || entityTypes[entityLinks[entity]] == 89)) {
                yPositions[entity] += velocityY[entityLinks[entity]];
                xPositions[entity] += velocityX[entityLinks[entity]];
            }
        } else {
            velocityY[entity] += jumpBoost && entity == controlledIndex || partnerLaunched && entity == partnerIndex || velocityY[entity] >= 0 || entityCooldowns[entity] != 0 ? 1 : 4;
            if (velocityY[entity] < -13) {
                velocityY[entity] = -13;
            }
            if (velocityY[entity] > 13) {
                velocityY[entity] = 13;
            }
            fallSpeed = velocityY[entity];
        }
        if (fallSpeed != 0 || entityStates[entity] == 2) {
            yPositions[entity] = (short) moveVertically(entity, fallSpeed);
            if (entityStates[entity] == 8) {
                return;
            }
            // Falling past floorY costs a life. An entity with no health left also dies once it is
            // more than 110 pixels below cameraPixelY, one screen height, but the sound plays only
            // while health is left.
            if (yPositions[entity] >= floorY || entityValues[entity] == 0 && yPositions[entity] - cameraPixelY > 110) {
                if (entityValues[entity] != 0) {
                    playSound(4);
                }
                loseLife();
                return;
            }
            if (entityCooldowns[entity] >= 0) {
                snapOutOfWall(entity);
            }
        }
        // A positive moveHorizontally result for a grounded entity starts a fall and cancels autoWalk.
        if (velocityX[entity] != 0 && moveHorizontally(entity, velocityX[entity]) > 0 && entityStates[entity] != 2) {
            setEntityState(entity, 2);
            autoWalk = false;
        }
        if (entity == heroIndex) {
            heroBeltSpeed = beltSpeed;
        } else {
            partnerBeltSpeed = beltSpeed;
        }
        beltSpeed = 0;
        if (springForce > 0) {
            // Bounce speed is springForce plus 3 if a jump key is held, or minus 1 if not. For
            // example springForce 6 gives -9 when held and -5 when not.
            velocityY[entity] = (byte) (-springForce + ((heldActions & 0x1004402) != 0 ? -3 : 1));
            if (-velocityY[entity] < 3) {
                velocityY[entity] = 0;
                return;
            }
            if (entity == heroIndex) {
                if ((heldActions & 0xc04) != 0) {
                    heroSpeedX = -12;
                } else if ((heldActions & 0x1001020) != 0) {
                    heroSpeedX = 12;
                }
            }
            jumpBoost = true;
            setEntityState(entity, 2);
            for (int other = entityRanges[1]; other < entityRanges[5]; other++) {
                int distance = xPositions[entity] - xPositions[other];
                int newType = entityTypes[other] <= 2 ? 2 : 4;
                if (distance < 16 && -distance < 16 && yPositions[entity] < yPositions[other] && yPositions[entity] >= yPositions[other] - 32) {
                    entityTypes[other] = (byte) newType;
                    velocityX[other] = 2;
                }
            }
        }
    }

    private static void setPanel(int top, int x, int style) {
        panelTop = top;
        textX = x;
        textTop = panelTop;
        panelHeight = 110 - panelTop - 13;
        textHeight = panelHeight;
        textStyle = style;
    }

    private static void drawPanel(int title, int leftLabel, int rightLabel, int width) {
        backGraphics.setColor(32739);
        backGraphics.setClip(0, 0, 128, 110);
        backGraphics.fillRect(0, 0, 128, 110);
        backGraphics.setColor(2399425);
        backGraphics.fillRect(0, panelTop - 1, width, panelHeight);
        backGraphics.setColor(13092807);
        backGraphics.drawRect(0, panelTop - 1, width, panelHeight);
        drawTextLine(backGraphics, 0, title, 64, 2, 1, screenClip);
        drawTextLine(backGraphics, 0, leftLabel, 8, 108, 8, screenClip);
        drawTextLine(backGraphics, 0, rightLabel, 120, 108, 10, screenClip);
    }

    // the last five entries of items are: title, left label, right label, anchor, panel style
    private static void openMenu(int[] items, int skipIndex) {
        int length;
        itemTotal = (length = items.length) - 5;
        menuAnchor = items[length - 2];
        menuX = menuAnchor == 1 ? 64 : 12;
        menuSkipIndex = skipIndex;
        menuItems = items;
        int style;
        int top;
        menuTop = (top = panelTops[style = items[length - 1]]) + 97 - 12 * itemTotal >> 1;
        setPanel(top, 8, 0);
        drawPanel(items[length - 5], items[length - 4], items[length - 3], 127);
        if (style == 2) {
            backGraphics.setClip(0, 0, 128, 110);
            backGraphics.drawImage(headImage, 64, 0, 17);
        }
        if (menuItems != null && nextState != 113) {
            cursor = 0;
            int itemY = menuTop;
            for (int item = 0; item < itemTotal; item++) {
                if (item != menuSkipIndex) {
                    drawTextLine(backGraphics, 0, menuItems[item], menuX, itemY, menuAnchor, screenClip);
                }
                itemY += 12;
            }
        }
    }

    private static void loadMenuImages() {
        if (headImage == null) {
            headImage = loadImage("/head");
        }
        if (tileImages[15] == null) {
            tileImages[15] = loadImage("/m15");
        }
    }

    private static void drawBackBuffer() {
        activeGraphics.drawImage(backBuffer, 0, 0, 20);
    }

    private static boolean handleMenuKey(int key) {
        switch (key) {
            case 1:
                if (gameState == 115) {
                    do {
                        if (--cursor < 0) {
                            cursor = itemTotal - 1;
                        }
                    } while (cursor == menuSkipIndex);
                }
                break;
            case 2:
                if (gameState != 115 && slideOffset == 0) {
                    do {
                        if (--cursor < 0) {
                            cursor = itemTotal - 1;
                        }
                    } while (cursor == menuSkipIndex);
                    slideOffset = -5;
                    leftArrowAnim = 1;
                }
                break;
            case 5:
                if (gameState != 115 && slideOffset == 0) {
                    do {
                        if (++cursor >= itemTotal) {
                            cursor = 0;
                        }
                    } while (cursor == menuSkipIndex);
                    slideOffset = 5;
                    rightArrowAnim = 1;
                }
                break;
            case 6:
                if (gameState == 115) {
                    do {
                        if (++cursor >= itemTotal) {
                            cursor = 0;
                        }
                    } while (cursor == menuSkipIndex);
                }
                break;
            case 8:
                return true;
            case 22:
                nextState = 113;
                break;
            default:
                break;
        }
        return false;
    }

    private static void drawMenuSelection() {
        if (gameState == 113) {
            drawCarousel();
            return;
        }
        activeGraphics.setClip(0, 0, 128, 110);
        activeGraphics.setColor(20365);
        int rowY = menuTop + 12 * (cursor - firstVisible);
        int labelX = 64 - (measureText(0, 35) >> 1) - 5;
        activeGraphics.fillRect(8, rowY + 1, 111, 10);
        if (gameState == 121) {
            drawTextLine(activeGraphics, 0, 35, labelX, rowY, 0, screenClip);
            drawNumber(activeGraphics, 0, cursor + 1, 128 - labelX + 6, rowY, 2);
            return;
        }
        drawTextLine(activeGraphics, 0, menuItems[cursor], menuX, rowY, menuAnchor, screenClip);
    }

    private static void drawMark(int row, int value, int base) {
        if (row < 0) {
            return;
        }
        drawTextLine(activeGraphics, 0, value + base, 116, menuTop + 12 * row, 2, screenClip);
    }

    private static void drawCheck(int row, boolean checked) {
        drawMark(row, checked ? 1 : 0, 14);
    }

    // splits the text into lines that fit the panel width
    private static void layoutText(int id) {
        textId = id;
        lineCount = 0;
        int[] starts;
        (starts = new int[100])[0] = 0;
        int width = 0;
        int widthAtSpace = 0;
        int lastSpace = -1;
        short end = lineOffsets[textId + 1];
        int pos;
        for (pos = starts[0] = lineOffsets[textId]; pos < end; pos++) {
            byte ch;
            switch (ch = textData[pos]) {
                case -5:
                case -2:
                    starts[++lineCount] = pos + 1;
                    lastSpace = -1;
                    width = 0;
                    widthAtSpace = 0;
                    break;
                case -1:
                    lastSpace = pos;
                    widthAtSpace = width += glyphAdvance(0, ch);
                    break;
                default:
                    if ((width += glyphAdvance(0, ch)) > 106 && lastSpace >= 0) {
                        starts[++lineCount] = lastSpace + 1;
                        lastSpace = -1;
                        width -= widthAtSpace;
                    }
                    break;
            }
        }
        starts[++lineCount] = pos + 1;
        linesPerPage = (textHeight - 2) / 10;
        pageHeight = linesPerPage * 10;
        lineStarts = new short[lineCount + 1];
        for (int line = 0; line <= lineCount; line++) {
            lineStarts[line] = (short) starts[line];
        }
    }

    private static void drawTextLine(Graphics graphics, int line, int firstLine, int color, boolean clear) {
        int lineY = textTop + (line - firstLine) % linesPerPage * 10;
        if (line < lineCount) {
            if (clear) {
                graphics.setColor(color);
                graphics.setClip(0, textTop, 128, 110);
                graphics.fillRect(6, lineY, 110, 10);
            }
            drawTextBytes(graphics, 0, textData, lineStarts[line], lineStarts[line + 1] - 1, textX, lineY + 0, textStyle, screenClip);
        }
    }

    private static void scrollText() {
        if (!scrollLatched && (heldActions & 0x4002) != 0 && cursor > 0) {
            cursor--;
            drawTextLine(backGraphics, cursor, 0, 2399425, true);
            scrollLatched = true;
        } else if (!scrollLatched && (heldActions & 0x40) != 0 && cursor < itemTotal) {
            drawTextLine(backGraphics, cursor + linesPerPage, 0, 2399425, true);
            cursor++;
            scrollLatched = true;
        } else if (scrollLatched) {
            try {
                Thread.sleep(200L);
                scrollLatched = false;
            } catch (InterruptedException ignored) {}
        }
        int shift = pageHeight - cursor % linesPerPage * 10;
        int splitY = textTop + shift;
        activeGraphics.setClip(0, 0, 128, splitY);
        activeGraphics.drawImage(backBuffer, 0, -pageHeight + shift, 20);
        activeGraphics.setClip(0, splitY, 128, 110);
        activeGraphics.drawImage(backBuffer, 0, shift, 20);
        activeGraphics.setClip(0, 0, 128, textTop);
        activeGraphics.drawImage(backBuffer, 0, 0, 20);
        activeGraphics.setClip(0, textTop + pageHeight, 128, 110);
        activeGraphics.drawImage(backBuffer, 0, 0, 20);
        activeGraphics.setClip(0, 0, 6, 110);
        activeGraphics.drawImage(backBuffer, 0, 0, 20);
        activeGraphics.setClip(118, 0, 128, 110);
        activeGraphics.drawImage(backBuffer, 0, 0, 20);
        activeGraphics.setClip(0, 0, 128, 110);
        activeGraphics.setColor(20365);
        if (itemTotal != 0) {
            // The 20-pixel scroll thumb moves in proportion to selection out of itemTotal.
            activeGraphics.fillRect(123, panelTop + cursor * (panelHeight - 20) / itemTotal, 5, 20);
        }
    }

    private static void openLevelMenu() {
        setPanel(13, 8, 0);
        drawPanel(11, 37, 12, 127);
        itemTotal = maxLevel + 1;
        // Rows are counted at 13 pixels but drawn at 12, and the row count is capped at itemTotal.
        linesPerPage = panelHeight / 13;
        if (linesPerPage > itemTotal) {
            linesPerPage = itemTotal;
        }
        int rowY = menuTop = panelTop + (panelHeight - linesPerPage * 12 >> 1);
        int labelX = 64 - (measureText(0, 35) >> 1) - 5;
        for (int row = 0; row < linesPerPage; row++) {
            drawTextLine(backGraphics, 0, 35, labelX, rowY, 0, screenClip);
            drawNumber(backGraphics, 0, firstVisible + row + 1, 128 - labelX + 6, rowY, 2);
            rowY += 12;
        }
    }

    private static void drawCarousel() {
        try {
            int itemX = 64 + slideOffset * 16;
            drawTextLine(activeGraphics, 0, menuItems[cursor], itemX, 102, 5, carouselClip);
            drawSpriteGroup(250, 14 - (leftArrowAnim >> 1), 95);
            drawSpriteGroup(251, 114 + (rightArrowAnim >> 1), 95);
            leftArrowAnim = leftArrowAnim < 7 && leftArrowAnim > 0 ? leftArrowAnim + 1 : 0;
            rightArrowAnim = rightArrowAnim < 7 && rightArrowAnim > 0 ? rightArrowAnim + 1 : 0;
            if (slideOffset != 0) {
                int previous = cursor;
                int previousX;
                if (slideOffset > 0) {
                    do {
                        if (--previous < 0) {
                            previous = itemTotal - 1;
                        }
                    } while (previous == menuSkipIndex);
                    previousX = itemX - 80;
                    slideOffset--;
                } else {
                    do {
                        previous++;
                        if (previous >= itemTotal) {
                            previous = 0;
                        }
                    } while (previous == menuSkipIndex);
                    previousX = itemX + 80;
                    slideOffset++;
                }
                drawTextLine(activeGraphics, 0, menuItems[previous], previousX, 102, 5, carouselClip);
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static void loadSounds() {
        for (int clip = 0; clip < 5; clip++) {
            try {
                audioClips[clip] = new AudioClip(1, "/" + clip + ".mmf");
            } catch (Exception ignored) {}
        }
    }

    private static void toggleSound() {
        soundEnabled = !soundEnabled;
        stopSound();
    }

    private static void updateVibration() {
        if (pendingVibration != 0 && System.currentTimeMillis() > vibrateAt) {
            try {
                Vibration.start(pendingVibration, 100);
            } catch (Exception ignored) {}
            pendingVibration = 0;
        }
    }

    private static void playSound(int sound) {
        short length;
        if (vibrationOn && sound >= 0 && (length = vibrationLengths[sound]) != 0) {
            pendingVibration = length;
        }
        if (soundEnabled) {
            stopSound();
            try {
                audioClips[sound].play(1, 5);
                vibrateAt = System.currentTimeMillis() + 200L;
                currentClip = sound;
                return;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    private static void stopSound() {
        try {
            audioClips[currentClip].stop();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static int passValue(int row, int column) {
        return passTable[row * 16 + column];
    }

    private static int genaValue(int offset) {
        if (offset >= -(genaSize >> 1) && offset < genaSize >> 1) {
            return genaTable[offset + (genaSize >> 1)];
        }
        return 1000;
    }

    private static int stoneValue(int offset) {
        if (offset >= -(stoneSize >> 1) && offset < stoneSize >> 1) {
            return stoneTable[offset + (stoneSize >> 1)];
        }
        return 1000;
    }

    private static void loadTables() {
        try {
            DataInputStream passStream;
            passSize = (passStream = openStream("/pas")).readInt();
            passTable = readByteArray(passStream, passSize);
            passStream.close();
            DataInputStream genaStream;
            genaSize = (genaStream = openStream("/gena")).readInt();
            genaTable = readByteArray(genaStream, genaSize);
            genaStream.close();
            DataInputStream stoneStream;
            stoneSize = (stoneStream = openStream("/stone")).readInt();
            stoneTable = readByteArray(stoneStream, stoneSize);
            stoneStream.close();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static Image loadImage(String name) {
        Image image = null;
        try {
            DataInputStream stream;
            image = readPng(stream = openStream(name));
            stream.close();
        } catch (Exception ignored) {}
        return image;
    }

    private static final void copyChunk(DataInputStream in, DataOutputStream out, int chunkType) throws Exception {
        short length;
        if ((length = in.readShort()) == -1) {
            return;
        }
        byte[] data = new byte[length + 4];
        in.readFully(data);
        out.writeInt(length);
        out.writeInt(chunkType);
        out.write(data);
    }

    // rebuilds a PNG file from the stored chunks and decodes it
    private static final Image readPng(DataInputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out;
        (out = new DataOutputStream(bytes)).writeInt(-1991225785);
        out.writeInt(218765834);
        copyChunk(in, out, 1229472850);
        copyChunk(in, out, 1347179589);
        copyChunk(in, out, 1951551059);
        copyChunk(in, out, 1229209940);
        out.writeInt(0);
        out.writeInt(1229278788);
        out.writeInt(-1371381630);
        byte[] png = bytes.toByteArray();
        System.gc();
        return Image.createImage(png, 0, png.length);
    }
}
