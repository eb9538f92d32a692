import static org.junit.Assert.*;

import org.junit.Test;

public class KindsTest
{
    @Test
    public void spawnPadAndPartnersTargets() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 7 );
        int pad = p.find( 36 );
        p.walkTo( 0, p.x( pad ) );
        assertEquals( 36, p.type( pad ) );
        p.walkTo( 1, p.x( pad ) );
        Thread.sleep( 300 );
        // both heroes on the pad: it turns into 37 and the level restarts there
        assertEquals( 37, p.type( pad ) );
        assertTrue( Math.abs( p.x( pad ) - p.num( "altSpawnX" ) ) <= 20 );
        assertTrue( Math.abs( p.x( pad ) - p.num( "blockStartX" ) ) <= 20 );
        // fire under the low target carries the partner to the other one, on the floor above
        int low = p.find( 78 ) + 1, high = low - 1;
        p.walkTo( 0, p.x( low ) );
        p.hold( Phone.FIRE, 150 );
        Thread.sleep( 1500 );
        assertEquals( p.x( high ), p.x( 0 ) );
        assertEquals( p.y( high ) + 8, p.y( 0 ) );
    }

    @Test
    public void fanBlowsBackAndSpikesKill() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 7 );
        int fan = p.x( p.find( 29 ) );
        p.walkTo( 1, fan - 40 );
        int x = p.x( 1 );
        Thread.sleep( 1000 );
        assertTrue( p.x( 1 ) < x - 16 );
        // past the fan, the spikes take all four points of health at once
        p.walkTo( 1, fan + 40 );
        assertTrue( p.x( 1 ) > fan );
        long end = System.currentTimeMillis() + 10000;
        while ( p.num( "cursorCol" ) == 3 && System.currentTimeMillis() < end )
        {
            p.hold( Phone.RIGHT, 150 );
        }
        assertEquals( 2, p.num( "cursorCol" ) );
        assertEquals( 4, p.health( 1 ) );
    }
}
