/*
 * Checks the saved game across restarts. A game is left through the main menu's exit item, which
 * writes the record store ss_save and ends the MIDlet, and Phone.start then runs a new MIDlet on
 * the kept records. The tests compare positions and taken items after continuing, the bytes of two
 * saves, and the level list the record offers.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest
{
    /** Leaves the game held through the menu's exit, which saves it and ends the MIDlet. */
    static void exitSaving( Phone p ) throws Exception
    {
        p.press( -1001 );
        p.waitFor( "gameState", 113, 3000 );
        p.choose( 5 );
        p.press( -1000 );
        long end = System.currentTimeMillis() + 5000;
        // Ends once another MIDlet or none is current, or after 5 s without failing.
        while ( MIDletBridge.getCurrentMIDlet() == p.midlet && System.currentTimeMillis() < end )
        {
            Thread.sleep( 20 );
        }
    }

    @Test
    public void exitSavesAndContinueRestoresTheGame() throws Exception
    {
        Phone p = Phone.newGame();
        // the second 12 of level 1 lies on the ground
        int item = p.find( 12 ) + 1;
        p.walkTo( 0, p.x( item ) );
        p.walkTo( 1, 100 );
        p.waitState( 1, 0 );
        assertEquals( 0, p.type( item ) );
        // Cloned so the values stay as they were while the game keeps running until the exit.
        short[] x = ( (short[]) p.get( "xPositions" ) ).clone();
        short[] y = ( (short[]) p.get( "yPositions" ) ).clone();
        exitSaving( p );
        assertTrue( Phone.record( "ss_save" ) );

        p = Phone.start();
        // Continue is preselected: FIRE on the menu's first item resumes the saved level, index 0.
        assertEquals( -1, p.num( "menuSkipIndex" ) );
        assertEquals( 0, p.num( "cursor" ) );
        p.press( Phone.FIRE );
        p.waitFor( "gameState", 112, 10000 );
        assertEquals( 0, p.num( "levelCount" ) );
        assertArrayEquals( x, (short[]) p.get( "xPositions" ) );
        assertArrayEquals( y, (short[]) p.get( "yPositions" ) );
        // the item taken stays taken
        assertEquals( 0, p.type( item ) );
        assertEquals( 3, p.num( "livesLeft" ) );
    }

    @Test
    public void theRecordReadBackIsTheRecordWritten() throws Exception
    {
        Phone p = Phone.newGame();
        p.hold( Phone.RIGHT, 600 );
        exitSaving( p );
        byte[] saved = Phone.recordBytes( "ss_save" );
        p = Phone.start();
        p.press( Phone.FIRE );
        p.waitFor( "gameState", 112, 10000 );
        // leaving at once writes the state just read back
        p.press( -1000 );
        exitSaving( p );
        byte[] again = Phone.recordBytes( "ss_save" );
        // byte 2 .. 5 is the frame counter, which ran on between the two saves
        Arrays.fill( saved, 2, 6, (byte) 0 );
        Arrays.fill( again, 2, 6, (byte) 0 );
        assertArrayEquals( saved, again );
    }

    @Test
    public void levelStartSavesAndTheListOffersTheLevelsReached() throws Exception
    {
        Phone p = Phone.newGame();
        assertTrue( Phone.record( "ss_save" ) );
        p.skipTo( 2 );
        // Byte 0 of the record holds the level reached: 2 once skipTo has brought levelCount to 2.
        assertEquals( 2, Phone.recordBytes( "ss_save" )[ 0 ] );
        exitSaving( p );
        p = Phone.start();
        p.choose( 1 );
        assertEquals( 121, p.num( "gameState" ) );
        // levels 1 .. 3: the highest reached is the last
        assertEquals( 3, p.num( "itemTotal" ) );
        p.press( Phone.UP );
        // Of the 3 items, UP lands on 2 and DOWN wraps from 2 back to 0.
        assertEquals( 2, p.num( "cursor" ) );
        p.press( Phone.DOWN );
        assertEquals( 0, p.num( "cursor" ) );
        p.press( -1001 );
        p.waitFor( "gameState", 113, 3000 );
        p.choose( 1 );
        p.press( Phone.DOWN );
        // One DOWN in the reopened list, then FIRE, must start level index 1, the second level.
        p.press( Phone.FIRE );
        p.waitFor( "gameState", 112, 10000 );
        assertEquals( 1, p.num( "levelCount" ) );
    }
}
