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
        game = midlet.getClass().getClassLoader().loadClass( "GameCanvas" );
    }

    /** Clears the records MicroEmulator keeps on disk, then starts the MIDlet. */
    static Phone fresh() throws Exception
    {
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
        p.waitFor( "gameState", 113, 20000 );
        Thread.sleep( 300 );
        return p;
    }

    Object get( String name ) throws Exception
    {
        Field f = game.getDeclaredField( name );
        f.setAccessible( true );
        return f.get( null );
    }

    int num( String name ) throws Exception
    {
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
                throw new AssertionError( name + " is " + num( name ) + ", not " + value );
            }
            Thread.sleep( 20 );
        }
    }

    /** Presses and releases a key, as the phone reports it, then lets a few frames run. */
    void press( int key ) throws Exception
    {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed( key );
        Thread.sleep( 60 );
        d.keyReleased( key );
        Thread.sleep( 250 );
    }

    /** Whether the running MIDlet's record store of that name exists. */
    static boolean record( String name )
    {
        String[] names = RecordStore.listRecordStores();
        return names != null && java.util.Arrays.asList( names ).contains( name );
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

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
