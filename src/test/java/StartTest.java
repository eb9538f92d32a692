/*
 * Starts with MicroEmulator's records cleared and checks that the main menu (state 113) is up,
 * that the text, frame and table offsets and the stone table are loaded, and that clip 0 played.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startShowsMainMenuWithDataLoadedAndMenuSound() throws Exception
    {
        Phone p = Phone.fresh();
        assertEquals( 113, p.num( "gameState" ) );
        assertEquals( 38, ( (short[]) p.get( "lineOffsets" ) ).length - 1 );
        assertTrue( ( (short[]) p.get( "frameOffsets" ) ).length > 252 );
        assertTrue( ( (short[]) p.get( "tableOffsets" ) ).length > 91 );
        assertNotNull( p.get( "stoneTable" ) );
        // clip 0 played through the sound stand-in
        assertEquals( 0, p.num( "currentClip" ) );
    }
}
