import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet the way the host does (MicroEmulator's headless launcher) and reaches the
 * running game: its fields, read through the MIDlet's own class loader, and the phone's keys.
 */
public class Phone
{
    final MIDlet midlet;
    final Class<?> game;

    private Phone( MIDlet midlet ) throws Exception
    {
        this.midlet = midlet;
        // Loaded through the MIDlet's class loader, so the static fields read below are those of
        // the running game.
        game = midlet.getClass().getClassLoader().loadClass( "GameCanvas" );
    }

    /** Clears the records MicroEmulator keeps on disk, then starts the MIDlet. */
    static Phone fresh() throws Exception
    {
        // the game of the test before may be on its way into a level, which writes its records:
        // let it get there first, so they are not written again after they are cleared
        if ( MIDletBridge.getCurrentMIDlet() != null )
        {
            // A Phone on the MIDlet still running from the test before, used only to read its
            // state.
            Phone before = new Phone( MIDletBridge.getCurrentMIDlet() );
            // Gives up after 10 s and clears the records anyway.
            for ( long end = System.currentTimeMillis() + 10000; ( before.num( "nextState" ) != 0
                || before.num( "currentState" ) != 0 ) && System.currentTimeMillis() < end; )
            {
                Thread.sleep( 20 );
            }
        }
        // Every suite folder under ~/.microemulator is emptied; listFiles gives null where a
        // folder is missing, which both loop conditions allow for.
        File[] suites = new File( System.getProperty( "user.home" ), ".microemulator" ).listFiles();
        for ( int i = 0; suites != null && i < suites.length; i++ )
        {
            File[] records = suites[ i ].listFiles();
            for ( int j = 0; records != null && j < records.length; j++ )
            {
                records[ j ].delete();
            }
        }
        return start();
    }

    /** Starts the MIDlet, keeping its records on disk, and waits until it shows the main menu. */
    static Phone start() throws Exception
    {
        // The MIDlet of a test before may still be current, so only a different one counts as
        // started.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main( new String[]{ "--rms", "file", "MainMidlet" } );
        long end = System.currentTimeMillis() + 10000;
        while ( MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null )
        {
            if ( System.currentTimeMillis() > end )
            {
                throw new AssertionError( "MIDlet did not start" );
            }
            Thread.sleep( 20 );
        }
        Phone p = new Phone( MIDletBridge.getCurrentMIDlet() );
        // 113 is the main menu; the extra 300 ms lets a few more frames run before the first key.
        p.waitFor( "gameState", 113, 20000 );
        Thread.sleep( 300 );
        return p;
    }

    /**
     * Fields are read as statics of GameCanvas (null target); private ones are opened first.
     */
    Object get( String name ) throws Exception
    {
        Field f = game.getDeclaredField( name );
        f.setAccessible( true );
        return f.get( null );
    }

    int num( String name ) throws Exception
    {
        // Fits any numeric field (byte, short, int); a Boolean field throws ClassCastException.
        return ( (Number) get( name ) ).intValue();
    }

    void set( String name, Object value ) throws Exception
    {
        Field f = game.getDeclaredField( name );
        f.setAccessible( true );
        f.set( null, value );
    }

    void waitFor( String name, int value, long millis ) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while ( num( name ) != value )
        {
            if ( System.currentTimeMillis() > end )
            {
                // The value in the message is read again and may already differ from the one that
                // failed.
                throw new AssertionError( name + " is " + num( name ) + ", not " + value );
            }
            Thread.sleep( 20 );
        }
    }

    /** Presses and releases a key, as the phone reports it, then lets a few frames run. */
    void press( int key ) throws Exception
    {
        down( key );
        sleep( 60 );
        up( key );
        sleep( 250 );
    }

    /**
     * While a level runs and no text stops it, lets as many of the game's 60 ms frames pass as fit
     * in the time (animTick counts them), so a slow machine's longer frames do not cut the wait
     * short; else sleeps.
     */
    void sleep( long millis ) throws Exception
    {
        // Rounds to the nearest whole frame: 150 ms is 3 frames, 60 ms is 1, and under 30 ms is
        // none.
        int frames = (int) ( ( millis + 30 ) / 60 ), start = num( "animTick" );
        // 112 is a running level; in the menus, or while a text is shown, animTick is not waited
        // on.
        if ( num( "gameState" ) != 112 || (Boolean) get( "pauseShown" ) )
        {
            Thread.sleep( millis );
            return;
        }
        // Gives up after 2 s plus 500 ms per frame, and also when the level ends or animTick falls
        // below its start.
        long end = System.currentTimeMillis() + 2000 + 500 * frames;
        while ( num( "gameState" ) == 112 && num( "animTick" ) >= start && num( "animTick" ) < start + frames
            && System.currentTimeMillis() < end )
        {
            Thread.sleep( 2 );
        }
    }

    /**
     * Presses a key just after a frame has begun, and waits until the game holds it, so the key is
     * down for whole frames.
     */
    void down( int key ) throws Exception
    {
        sleep( 60 );
        send( key, true );
    }

    void up( int key ) throws Exception
    {
        send( key, false );
    }

    /** Presses or releases a key and waits, while a level runs, until the game has it. */
    void send( int key, boolean pressed ) throws Exception
    {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Taken before the key is sent, so a change afterwards is this key's doing.
        int held = num( "heldActions" );
        if ( pressed )
        {
            d.keyPressed( key );
        }
        else
        {
            d.keyReleased( key );
        }
        // Waits at most 300 ms. A key that changes no held action uses the whole wait; outside a
        // level there is no wait.
        for ( long end = System.currentTimeMillis() + 300; num( "gameState" ) == 112 && num( "heldActions" ) == held
            && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 1 );
        }
    }

    /** Whether the running MIDlet's record store of that name exists. */
    static boolean record( String name )
    {
        // listRecordStores gives null when the MIDlet has no stores.
        String[] names = RecordStore.listRecordStores();
        return names != null && java.util.Arrays.asList( names ).contains( name );
    }

    /** The first record of the running MIDlet's record store of that name. */
    static byte[] recordBytes( String name ) throws Exception
    {
        // Record ids start at 1. A missing store throws RecordStoreNotFoundException, because it
        // is not created here.
        RecordStore rs = RecordStore.openRecordStore( name, false );
        byte[] b = rs.getRecord( 1 );
        rs.closeRecordStore();
        return b;
    }

    /** Moves the main menu's carousel to the item and selects it. */
    void choose( int item ) throws Exception
    {
        while ( num( "cursor" ) != item )
        {
            press( RIGHT );
        }
        press( FIRE );
    }

    /** Starts a new game from the main menu and closes the level text. */
    static Phone newGame() throws Exception
    {
        Phone p = fresh();
        p.choose( 1 );
        p.levelText();
        return p;
    }

    /** Waits for a level to start and closes its text. */
    void levelText() throws Exception
    {
        waitFor( "gameState", 112, 10000 );
        long end = System.currentTimeMillis() + 8000;
        // The text is up and no state change is pending.
        while ( !( (Boolean) get( "pauseShown" ) ) || num( "nextState" ) != 0 || num( "currentState" ) != 0 )
        {
            if ( System.currentTimeMillis() > end )
            {
                throw new AssertionError( "no level text" );
            }
            Thread.sleep( 20 );
        }
        // a level start that took long shows the text once more on the first frame
        for ( int i = 0; i < 3 && ( (Boolean) get( "pauseShown" ) ); i++ )
        {
            // Tries at most three times.
            press( -1000 );
        }
    }

    /** Holds a key down for a while. */
    void hold( int key, long millis ) throws Exception
    {
        down( key );
        sleep( millis );
        up( key );
        sleep( 100 );
    }

    /** Types digits on the keypad. */
    void type( String digits ) throws Exception
    {
        for ( char c : digits.toCharArray() )
        {
            // A char is sent as its code: '0' is 48, the MIDP code of keypad 0.
            press( c );
        }
    }

    /** Skips levels with the keypad code that handleKey knows, up to the level given. */
    void skipTo( int level ) throws Exception
    {
        while ( num( "levelCount" ) < level )
        {
            // Each entry of the code ends the level, and the next level's text is then closed.
            type( "0538350" );
            levelText();
        }
    }

    short health( int i ) throws Exception
    {
        return ( (short[]) get( "entityValues" ) )[ i ];
    }

    byte state( int i ) throws Exception
    {
        return ( (byte[]) get( "entityStates" ) )[ i ];
    }

    /** Waits until hero 0 or 1 is in the state. */
    void waitState( int who, int state ) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        while ( state( who ) != state )
        {
            if ( System.currentTimeMillis() > end )
            {
                throw new AssertionError( "state " + state( who ) + ", not " + state );
            }
            Thread.sleep( 20 );
        }
    }

    /** Waits up to 5 s until hero 0 or 1 has lost health, and no longer: a heal may follow. */
    void waitHurt( int who ) throws Exception
    {
        // 4 is taken as full health. The wait ends as soon as health drops, or after 5 s without
        // failing.
        for ( long end = System.currentTimeMillis() + 5000; health( who ) == 4 && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 10 );
        }
    }

    /** Makes hero 0 (partner) or 1 (hero) the one the keys move, with key 0. */
    void control( int who ) throws Exception
    {
        if ( num( "controlledIndex" ) != who )
        {
            press( '0' );
            waitFor( "controlledIndex", who, 3000 );
        }
        // the keys move no one until the switch's black bands are gone
        for ( long end = System.currentTimeMillis() + 3000; (Boolean) get( "inputLocked" ) && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 20 );
        }
    }

    /** Walks the controlled hero towards x, jumping where a step stops it. */
    void walkTo( int who, int target ) throws Exception
    {
        control( who );
        long end = System.currentTimeMillis() + 30000;
        int key = 0;
        // Within 4 pixels counts as there; the walk also stops after 30 s or when the level ends.
        while ( Math.abs( x( who ) - target ) > 4 && System.currentTimeMillis() < end && num( "gameState" ) == 112 )
        {
            // the key stays down while the hero gets closer, so he keeps his speed
            int towards = x( who ) < target ? RIGHT : LEFT, before = x( who );
            if ( key != towards )
            {
                if ( key != 0 )
                {
                    up( key );
                }
                down( key = towards );
            }
            sleep( 150 );
            // No movement in 150 ms counts as blocked.
            if ( x( who ) == before )
            {
                // stopped by a step: back off 20 pixels, then jump from a run 10 pixels before it
                int step = x( who ), back = key == RIGHT ? LEFT : RIGHT;
                up( key );
                down( back );
                while ( Math.abs( x( who ) - step ) < 20 && System.currentTimeMillis() < end )
                {
                    sleep( 60 );
                }
                up( back );
                down( key );
                while ( Math.abs( x( who ) - step ) > 10 && System.currentTimeMillis() < end )
                {
                    sleep( 60 );
                }
                down( UP );
                sleep( 500 );
                up( UP );
                up( key );
                key = 0;
            }
        }
        if ( key != 0 )
        {
            up( key );
        }
        sleep( 300 );
    }

    /** Walks towards x, then taps the keys until the controlled hero stands within 6 pixels of it. */
    void stepTo( int who, int target ) throws Exception
    {
        walkTo( who, target );
        for ( int i = 0; i < 20 && Math.abs( x( who ) - target ) > 6; i++ )
        {
            hold( x( who ) < target ? RIGHT : LEFT, 60 );
            sleep( 400 );
        }
    }

    short x( int i ) throws Exception
    {
        return ( (short[]) get( "xPositions" ) )[ i ];
    }

    short y( int i ) throws Exception
    {
        return ( (short[]) get( "yPositions" ) )[ i ];
    }

    byte type( int i ) throws Exception
    {
        return ( (byte[]) get( "entityTypes" ) )[ i ];
    }

    /** Index of the first entity of a type, or -1. */
    int find( int type ) throws Exception
    {
        byte[] t = (byte[]) get( "entityTypes" );
        for ( int i = 0; i < t.length; i++ )
        {
            if ( t[ i ] == type )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Codes the emulated phone reports for the arrows, fire and the soft keys; keypad digits
     * arrive as their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
