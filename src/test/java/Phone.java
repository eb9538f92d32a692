import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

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

    /** Starts the MIDlet and waits until it shows the main menu. */
    static Phone start() throws Exception
    {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main( new String[]{ "MainMidlet" } );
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

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
