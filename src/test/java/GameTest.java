/*
 * Plays the game through the Phone helper under the MicroEmulator bridge. Each test starts a game,
 * moves the characters with keys, then reads game fields by name to check walking, collisions,
 * pickups, damage, lives, level changes and the pause menu. The game keeps running while the test
 * reads it, so the tests use timed holds and sleeps, or poll with waitFor and time-limited loops,
 * instead of counting frames. Entities are located by type with find and read by index. Going by
 * the comments and the head-standing test, index 0 is the partner and index 1 is the hero.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class GameTest
{
    @Test
    public void levelStartsWithItsTextThenTheCameraFollows() throws Exception
    {
        Phone p = Phone.fresh();
        p.choose( 1 );
        // Waits up to ten seconds for gameState 112, the value the play tests below expect while a
        // level runs. The wait for animTick 2 lets a couple of frames pass, so the opening text
        // overlay is up before it is checked.
        p.waitFor( "gameState", 112, 10000 );
        p.waitFor( "animTick", 2, 5000 );
        // A level opens paused with its text, here text 23. levelText() dismisses that text, and
        // control then starts on index 0.
        assertTrue( (Boolean) p.get( "pauseShown" ) );
        assertEquals( 23, p.num( "textId" ) );
        p.levelText();
        assertFalse( (Boolean) p.get( "pauseShown" ) );
        assertEquals( 0, p.num( "controlledIndex" ) );
        // Holding right for 1.5 seconds carries the partner past x 80, far enough that the camera
        // scrolls away from its origin.
        p.hold( Phone.RIGHT, 1500 );
        assertTrue( p.x( 0 ) > 80 );
        assertTrue( p.num( "cameraPixelX" ) > 0 );
    }

    @Test
    public void heroesWalkJumpAndSwitch() throws Exception
    {
        Phone p = Phone.newGame();
        int x = p.x( 0 );
        // away from the hero, whose head the partner would land on
        p.hold( Phone.RIGHT, 1500 );
        assertTrue( p.x( 0 ) > x + 40 );
        // Pressing and releasing through DisplayAccess lets the test sample y while UP is still
        // held. After 250 ms the partner is above the floor at 112, and a second after release it
        // has landed back on 112.
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed( Phone.UP );
        p.sleep( 250 );
        assertTrue( p.y( 0 ) < 112 );
        d.keyReleased( Phone.UP );
        p.sleep( 1000 );
        assertEquals( 112, p.y( 0 ) );
        // Key '0' hands control to the other character. The wait confirms the switch before the
        // hero is moved.
        p.press( '0' );
        p.waitFor( "controlledIndex", 1, 2000 );
        x = p.x( 1 );
        p.hold( Phone.RIGHT, 500 );
        assertTrue( p.x( 1 ) > x );
    }

    @Test
    public void stepsStopWalkersAndPlatformsCatchJumpers() throws Exception
    {
        Phone p = Phone.newGame();
        // Seven seconds of walking right is more than enough to reach the step. The upper bound
        // follows from the step at 240 less the half width of 8, giving 232.
        p.hold( Phone.RIGHT, 7000 );
        // the one-tile step at x 240 stops the partner (half width 8)
        assertTrue( p.x( 0 ) > 225 && p.x( 0 ) < 232 );
        assertEquals( 112, p.y( 0 ) );
        // From x 160 a held jump lands on the row-5 floor, so y = 112 − 32 = 80.
        p.walkTo( 0, 160 );
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed( Phone.UP );
        p.sleep( 1500 );
        d.keyReleased( Phone.UP );
        // the floor at row 5 holds the partner 32 pixels up
        assertEquals( 80, p.y( 0 ) );
    }

    @Test
    public void pickUpCountsAndSounds() throws Exception
    {
        Phone p = Phone.newGame();
        // the second 12 of the level lies on the ground
        int item = p.find( 12 ) + 1;
        p.walkTo( 0, p.x( item ) );
        assertEquals( 0, p.type( item ) );
        assertEquals( 1, p.num( "pickupCount" ) );
        assertEquals( 2, p.num( "currentClip" ) );
    }

    @Test
    public void bothHeroesAtTheExitStartTheNextLevel() throws Exception
    {
        Phone p = Phone.newGame();
        // One character at the exit leaves levelCount at 0. Only when the second arrives does the
        // count reach 1, and the next level opens with text 24.
        int exit = p.x( p.find( 79 ) );
        p.walkTo( 0, exit );
        assertEquals( 0, p.num( "levelCount" ) );
        p.walkTo( 1, exit );
        p.waitFor( "levelCount", 1, 5000 );
        p.levelText();
        assertEquals( 24, p.num( "textId" ) );
    }

    @Test
    public void enemyHitHurtsKnocksBackThenCoolsDown() throws Exception
    {
        Phone p = Phone.newGame();
        // On level 5 the partner is steered toward the chaser in 100 ms steps until its health
        // drops from 4, or 30 seconds pass. The loop re-reads both x values each step because the
        // chaser moves too.
        p.skipTo( 5 );
        p.control( 0 );
        int chaser = p.find( 98 );
        long end = System.currentTimeMillis() + 30000;
        while ( p.health( 0 ) == 4 && System.currentTimeMillis() < end )
        {
            p.hold( p.x( 0 ) < p.x( chaser ) ? Phone.RIGHT : Phone.LEFT, 100 );
        }
        assertEquals( 3, p.health( 0 ) );
        // After the hit, entityCooldowns for index 0 is above 8 and clip 3 has played. The 300 ms
        // check below relies on that cool-down still running.
        assertTrue( ( (byte[]) p.get( "entityCooldowns" ) )[ 0 ] > 8 );
        assertEquals( 3, p.num( "currentClip" ) );
        // no second hit while the cool-down runs
        p.sleep( 300 );
        assertEquals( 3, p.health( 0 ) );
    }

    @Test
    public void livesRunOutIntoGameOver() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 5 );
        p.control( 0 );
        int chaser = p.find( 98 );
        int spawn = p.x( 0 );
        // Each pass loses one life by walking into the chaser. The loop also stops if gameState
        // leaves 112, because the last life ends play instead of restarting the level.
        for ( int lives = 3; lives > 0; lives-- )
        {
            long end = System.currentTimeMillis() + 30000;
            while ( p.num( "livesLeft" ) == lives && p.num( "gameState" ) == 112 && System.currentTimeMillis() < end )
            {
                p.hold( p.x( 0 ) < p.x( chaser ) ? Phone.RIGHT : Phone.LEFT, 200 );
            }
            if ( lives > 1 )
            {
                assertEquals( lives - 1, p.num( "livesLeft" ) );
                // the level starts over with full health
                assertEquals( 4, p.health( 0 ) );
                // After a lost life the partner is back at full health, and partnerSpawnX equals
                // the x recorded at the start of the level.
                assertEquals( spawn, p.num( "partnerSpawnX" ) );
            }
        }
        // With the lives gone the game reaches state 123. Key −1001 then leads to the menu at 113,
        // and no ss_save record is left behind.
        p.waitFor( "gameState", 123, 5000 );
        p.press( -1001 );
        p.waitFor( "gameState", 113, 5000 );
        assertFalse( Phone.record( "ss_save" ) );
    }

    @Test
    public void codeSkipsLevelsAndTheLastOneEndsTheGame() throws Exception
    {
        Phone p = Phone.newGame();
        // skipTo(7) reaches the last level, whose text is 30. Typing the digit string there leads
        // to state 122, and leaving that screen returns to the menu with no save.
        p.skipTo( 7 );
        assertEquals( 30, p.num( "textId" ) );
        p.type( "0538350" );
        p.waitFor( "gameState", 122, 5000 );
        p.press( -1001 );
        p.waitFor( "gameState", 113, 5000 );
        assertFalse( Phone.record( "ss_save" ) );
    }

    @Test
    public void levelSixEndsThroughItsLift() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 6 );
        int lift = p.find( 33 );
        int liftY = p.y( lift );
        int exit = p.x( p.find( 79 ) );
        p.walkTo( 0, exit );
        p.walkTo( 1, exit );
        // the counted item is still there: the lift does not move
        p.sleep( 500 );
        assertEquals( liftY, p.y( lift ) );
        p.walkTo( 1, p.x( p.find( 40 ) ) );
        assertEquals( 0, p.num( "itemsLeft" ) );
        // the lift rises, then the next level starts (and the arrays are loaded anew)
        int[] top = { liftY };
        // The lift's lowest y is tracked from a second thread while levelCount stays 6. top is an
        // array so the lambda can write to it. The length check and the catch cover the arrays
        // being reloaded, or read at the wrong moment, once the next level starts.
        Thread watch = new Thread( () -> {
            try
            {
                while ( p.num( "levelCount" ) == 6 )
                {
                    short[] ys = (short[]) p.get( "yPositions" );
                    top[ 0 ] = ys != null && ys.length > lift ? Math.min( top[ 0 ], ys[ lift ] ) : top[ 0 ];
                    Thread.sleep( 10 );
                }
            }
            catch ( Exception e )
            {
                // the game went on to the next level
            }
        } );
        watch.start();
        p.walkTo( 1, exit );
        p.waitFor( "levelCount", 7, 5000 );
        watch.join( 1000 );
        // top ends below the starting liftY only if the lift rose before the level changed.
        assertTrue( top[ 0 ] < liftY );
    }

    @Test
    public void pauseOverlayLeaveAndContinue() throws Exception
    {
        Phone p = Phone.newGame();
        p.hold( Phone.RIGHT, 500 );
        int x = p.x( 0 );
        // Key −1000 toggles the pause overlay, and while it shows animTick stays frozen. Key −1001
        // then leaves to the menu (113). There menuSkipIndex is −1 and the cursor is 0, so FIRE
        // continues the same game at the same x.
        p.press( -1000 );
        assertTrue( (Boolean) p.get( "pauseShown" ) );
        int tick = p.num( "animTick" );
        Thread.sleep( 300 );
        assertEquals( tick, p.num( "animTick" ) );
        p.press( -1000 );
        assertFalse( (Boolean) p.get( "pauseShown" ) );
        p.press( -1001 );
        p.waitFor( "gameState", 113, 3000 );
        assertEquals( -1, p.num( "menuSkipIndex" ) );
        assertEquals( 0, p.num( "cursor" ) );
        p.press( Phone.FIRE );
        p.waitFor( "gameState", 112, 3000 );
        assertEquals( x, p.x( 0 ) );
    }

    @Test
    public void partnerClimbsTheLadderAndHeroTheWall() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 3 );
        // On level 3 the partner presses fire at x 184 and climbs the ladder to y 56. The loop
        // below makes up to five attempts to get the hero into state 9 at x 268.
        p.walkTo( 0, 184 );
        p.hold( Phone.FIRE, 200 );
        // up the ladder to the low floor of the top row
        p.sleep( 2500 );
        assertEquals( 56, p.y( 0 ) );
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for ( int i = 0; i < 5 && p.state( 1 ) != 9; i++ )
        {
            p.walkTo( 1, 210 );
            d.keyPressed( Phone.RIGHT );
            while ( p.x( 1 ) < 256 )
            {
                Thread.sleep( 5 );
            }
            // a short hop lets the hero catch the wall low
            p.send( Phone.UP, true );
            p.sleep( 60 );
            p.send( Phone.UP, false );
            p.sleep( 400 );
            d.keyReleased( Phone.RIGHT );
        }
        assertEquals( 9, p.state( 1 ) );
        assertEquals( 268, p.x( 1 ) );
        p.hold( Phone.UP, 2000 );
        // up to where the wall's top tile is at head height
        assertTrue( p.y( 1 ) <= 80 );
        // key 3 jumps off to the right, onto the top row beside the wall
        p.hold( '3', 800 );
        p.sleep( 500 );
        assertEquals( 56, p.y( 1 ) );
        assertTrue( p.x( 1 ) > 272 );
    }

    @Test
    public void partnerWalksTheLedgeAndTheHeroSwims() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 1 );
        // On level 1, fire next to the lever (type 15) turns one entity into type 16. The ledge
        // then carries the partner at y 96, and the hero in the water, in state 8, rises with UP.
        int lever = p.x( p.find( 15 ) );
        // fire beside the lever pulls it, which stops the spark on the ledge
        p.walkTo( 1, lever - 6 );
        p.press( Phone.FIRE );
        p.sleep( 600 );
        assertTrue( p.find( 16 ) > 0 );
        p.walkTo( 0, lever + 144 );
        assertEquals( 96, p.y( 0 ) );
        p.walkTo( 1, lever + 94 );
        assertEquals( 8, p.state( 1 ) );
        int y = p.y( 1 );
        p.hold( Phone.UP, 800 );
        assertTrue( p.y( 1 ) < y );
    }

    @Test
    public void beltsCarryTheHero() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 4 );
        // On level 4 the hero stands at x 140. Within a second it must drift more than 8 pixels
        // left with no key held.
        p.walkTo( 1, 140 );
        int x = p.x( 1 );
        p.sleep( 1000 );
        // the belt under the hero runs left
        assertTrue( p.x( 1 ) < x - 8 );
    }

    @Test
    public void partnerStandsOnTheHerosHead() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 2 );
        // The hero is parked at x 200 and the partner jumps from 8 pixels to its left. The second
        // sleep lets a jump started just before release land, leaving the partner 32 pixels above
        // the hero with partnerOnHero set.
        p.stepTo( 1, 200 );
        p.walkTo( 0, p.x( 1 ) - 8 );
        p.hold( Phone.UP, 1200 );
        // a jump begun just before the key came up lands first
        p.sleep( 1200 );
        assertEquals( p.y( 1 ) - 32, p.y( 0 ) );
        assertTrue( (Boolean) p.get( "partnerOnHero" ) );
    }

    @Test
    public void initLevelLinksMarkersAndTheLift() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 4 );
        // entityRanges, indexed by type, holds the index of that type's entity. entityCooldowns
        // and entityLinks of the guard, shooter and platform point at the markers of types 9 and
        // 10.
        byte[] ranges = (byte[]) p.get( "entityRanges" );
        int guard = p.find( 84 ), shooter = p.find( 85 );
        assertEquals( guard, ranges[ 84 ] );
        assertEquals( shooter, ranges[ 85 ] );
        byte[] life = (byte[]) p.get( "entityCooldowns" ), links = (byte[]) p.get( "entityLinks" );
        assertEquals( p.find( 9 ), life[ guard ] );
        assertEquals( p.find( 10 ), links[ guard ] );
        assertEquals( p.find( 10 ), links[ shooter ] );
        // the moving platform: between the same markers, driven by the lever
        int platform = p.find( 89 );
        assertEquals( p.find( 9 ), life[ platform ] );
        assertEquals( p.find( 10 ), links[ platform ] );
        // The platform's entityValues slot holds the lever index. On level 6, velocityX of the
        // exit holds the lift's index.
        assertEquals( p.find( 34 ), ( (short[]) p.get( "entityValues" ) )[ platform ] );
        // three counted items
        assertEquals( 3, p.num( "itemsLeft" ) );
        p.skipTo( 6 );
        assertEquals( p.find( 33 ), ( (byte[]) p.get( "velocityX" ) )[ p.find( 79 ) ] );
    }
}
