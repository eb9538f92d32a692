/*
 * Tests the main menu carousel, the options screen and its saved record, the help and about
 * screens, and the exit prompt. Keys and soft commands are sent through Phone and the menu fields
 * are read by name. The ss_save and ss_opt record stores are checked with Phone.record, and a
 * restart with Phone.start shows what was read back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class MenuTest
{
    @Test
    public void carouselSkipsContinueWithoutSaveWrapsAndRemembersCursor() throws Exception
    {
        // With no save, menuSkipIndex 0 keeps the carousel off item 0, so the cursor starts at 1.
        // LEFT from 1 wraps to 5 and RIGHT from 5 wraps back to 1.
        Phone p = Phone.fresh();
        assertEquals( 0, p.num( "menuSkipIndex" ) );
        assertEquals( 1, p.num( "cursor" ) );
        p.press( Phone.LEFT );
        assertEquals( 5, p.num( "cursor" ) );
        p.press( Phone.RIGHT );
        assertEquals( 1, p.num( "cursor" ) );
        p.press( Phone.RIGHT );
        p.press( Phone.FIRE );
        assertEquals( 115, p.num( "gameState" ) );
        p.press( -1001 );
        p.waitFor( "gameState", 113, 2000 );
        // Item 2 opens state 115. Coming back with −1001 leaves the cursor on 2 instead of
        // resetting it, and the menu sound is no longer pending after the first visit.
        assertEquals( 2, p.num( "cursor" ) );
        // the menu sound played once, on the first visit
        assertFalse( (Boolean) p.get( "menuSoundPending" ) );
    }

    @Test
    public void continueIsOfferedWhenASaveExists() throws Exception
    {
        Phone.fresh();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A one-byte record in ss_save is written before Phone.start(). Its presence alone makes
        // the menu offer item 0 (menuSkipIndex −1) with the cursor on it.
        new DataOutputStream( b ).writeByte( 0 );
        RecordStore rs = RecordStore.openRecordStore( "ss_save", true );
        rs.addRecord( b.toByteArray(), 0, b.size() );
        rs.closeRecordStore();
        Phone p = Phone.start();
        assertEquals( -1, p.num( "menuSkipIndex" ) );
        assertEquals( 0, p.num( "cursor" ) );
    }

    @Test
    public void optionsToggleAndAreReadBackAtTheNextStart() throws Exception
    {
        Phone p = Phone.fresh();
        p.choose( 2 );
        assertEquals( 115, p.num( "gameState" ) );
        // In the options screen, DOWN then FIRE clears vibration, and UP then FIRE clears sound.
        // Leaving writes ss_opt, and the next start reads both flags back. currentClip −1 shows
        // the menu sound was not played.
        p.press( Phone.DOWN );
        p.press( Phone.FIRE );
        assertFalse( (Boolean) p.get( "vibrationOn" ) );
        p.press( Phone.UP );
        p.press( Phone.FIRE );
        assertFalse( (Boolean) p.get( "soundEnabled" ) );
        p.press( -1001 );
        p.waitFor( "gameState", 113, 2000 );
        assertTrue( Phone.record( "ss_opt" ) );
        p = Phone.start();
        assertFalse( (Boolean) p.get( "soundEnabled" ) );
        assertFalse( (Boolean) p.get( "vibrationOn" ) );
        // no menu sound with sound off
        assertEquals( -1, p.num( "currentClip" ) );
    }

    @Test
    public void theLeftCommandTogglesEachTimeItIsChosen() throws Exception
    {
        Phone p = Phone.fresh();
        p.choose( 2 );
        // the phone reports a soft command, unlike a key, without a release
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Command left = (Command) p.get( "backCommand" );
        // commandAction delivers the soft command directly, with no key release. Each call flips
        // soundEnabled, so two calls restore it.
        d.commandAction( left, d.getCurrent() );
        assertFalse( (Boolean) p.get( "soundEnabled" ) );
        d.commandAction( left, d.getCurrent() );
        assertTrue( (Boolean) p.get( "soundEnabled" ) );
    }

    @Test
    public void optionsAreNotWrittenWithoutAChange() throws Exception
    {
        Phone p = Phone.fresh();
        p.choose( 2 );
        // DOWN only moves the cursor, so leaving with no toggle writes no ss_opt record.
        p.press( Phone.DOWN );
        p.press( -1001 );
        p.waitFor( "gameState", 113, 2000 );
        assertFalse( Phone.record( "ss_opt" ) );
    }

    @Test
    public void helpAndAboutScrollAndGoBack() throws Exception
    {
        Phone p = Phone.fresh();
        for ( int item : new int[]{ 3, 4 } )
        {
            p.choose( item );
            // Items 3 and 4 open states 118 and 114. Both texts are longer than one page, and
            // DOWN, DOWN, UP leaves the scroll cursor at 1.
            assertEquals( item == 3 ? 118 : 114, p.num( "gameState" ) );
            assertTrue( p.num( "lineCount" ) > p.num( "linesPerPage" ) );
            p.press( Phone.DOWN );
            p.press( Phone.DOWN );
            p.press( Phone.UP );
            assertEquals( 1, p.num( "cursor" ) );
            p.press( -1001 );
            p.waitFor( "gameState", 113, 2000 );
        }
    }

    @Test
    public void exitAsksAndNoReturnsToTheMenu() throws Exception
    {
        Phone p = Phone.fresh();
        // Item 5 asks to exit in state 125, and −1001 answers back to the menu. Confirming with
        // −1000 ends the MIDlet, which the loop detects for up to five seconds by waiting for the
        // current MIDlet to change.
        p.choose( 5 );
        assertEquals( 125, p.num( "gameState" ) );
        p.press( -1001 );
        p.waitFor( "gameState", 113, 2000 );
        p.choose( 5 );
        p.press( -1000 );
        long end = System.currentTimeMillis() + 5000;
        while ( org.microemu.MIDletBridge.getCurrentMIDlet() == p.midlet && System.currentTimeMillis() < end )
        {
            Thread.sleep( 20 );
        }
        assertNotSame( p.midlet, org.microemu.MIDletBridge.getCurrentMIDlet() );
        // no game was held, so nothing was saved
        assertFalse( Phone.record( "ss_save" ) );
    }
}
