import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Tests for single entity kinds, named by their type number as find() takes it. velocityX,
 * velocityY, entityCooldowns, entityLinks, entityValues and the health slots double as links
 * between entities. Most tests check those links before driving the behaviour.
 */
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
        p.sleep( 300 );
        // both heroes on the pad: it turns into 37 and the level restarts there
        assertEquals( 37, p.type( pad ) );
        // The spawn points are checked to within 20 pixels of the pad, not against its exact x.
        assertTrue( Math.abs( p.x( pad ) - p.num( "partnerSpawnX" ) ) <= 20 );
        assertTrue( Math.abs( p.x( pad ) - p.num( "heroSpawnX" ) ) <= 20 );
        // fire under the low target carries the partner to the other one, on the floor above
        int low = p.find( 78 ) + 1, high = low - 1;
        // The 78 that find() returns first is the high target, and the one after it is the low
        // target.
        p.walkTo( 0, p.x( low ) );
        p.hold( Phone.FIRE, 150 );
        p.sleep( 1500 );
        assertEquals( p.x( high ), p.x( 0 ) );
        // The partner ends 8 pixels below the high target's y, at its x.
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
        // Standing 40 pixels short of the fan for a second, hero 1 is blown back more than 16
        // pixels.
        p.sleep( 1000 );
        assertTrue( p.x( 1 ) < x - 16 );
        // past the fan, the spikes take all four points of health at once
        p.walkTo( 1, fan + 40 );
        assertTrue( p.x( 1 ) > fan );
        long end = System.currentTimeMillis() + 10000;
        // RIGHT is held 150 ms at a time until a life is lost, for at most 10 s, so a miss fails
        // instead of hanging.
        while ( p.num( "livesLeft" ) == 3 && System.currentTimeMillis() < end )
        {
            p.hold( Phone.RIGHT, 150 );
        }
        assertEquals( 2, p.num( "livesLeft" ) );
        p.sleep( 500 );
        // After the restart, hero 1 is back at full health, 4.
        assertEquals( 4, p.health( 1 ) );
    }

    @Test
    public void partnerInThePanLiftsTheWeightWhichCrushesOnTheWayDown() throws Exception
    {
        Phone p = Phone.newGame();
        int pan = p.find( 58 ), weight = p.find( 59 );
        byte[] links = (byte[]) p.get( "velocityX" );
        // Here velocityX is a link array: the pan points to the weight, and the 56 and the 62
        // point to the pan.
        assertEquals( weight, links[ pan ] );
        assertEquals( pan, links[ p.find( 56 ) ] );
        assertEquals( pan, links[ p.find( 62 ) ] );
        // fire under the low target sends the partner above the pan: sitting in it, the pan sinks
        // to the floor and lifts the weight as far
        p.walkTo( 0, p.x( p.find( 78 ) + 1 ) );
        p.hold( Phone.FIRE, 150 );
        // The loop polls for at most 5 s until the pan reaches the floor at y 112.
        for ( long end = System.currentTimeMillis() + 5000; p.y( pan ) < 112 && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 20 );
        }
        // The weight rises as far as the pan sinks, 48 pixels: 112 - 48 = 64.
        assertEquals( 112 - 48, p.y( weight ) );
        // the hero walks in under the weight; the partner stepping out of the pan drops it on him
        p.stepTo( 1, p.x( weight ) );
        p.walkTo( 0, p.x( pan ) - 24 );
        p.sleep( 1500 );
        // With the partner out of the pan, the weight is back on the floor at 112 and hero 1 is
        // hurt.
        assertEquals( 112, p.y( weight ) );
        assertTrue( p.health( 1 ) < 4 );
    }

    @Test
    public void leverShutsTheWaterfallThatDrowns() throws Exception
    {
        Phone p = Phone.newGame();
        int fall = p.find( 52 ), lever = p.find( 34 ), pan = p.find( 58 );
        byte[] links = (byte[]) p.get( "velocityX" ), speeds = (byte[]) p.get( "velocityY" );
        // The lever links to the fall and the fall to its 39 marker. velocityY holds the fall's
        // speed.
        assertEquals( fall, links[ lever ] );
        assertEquals( p.find( 39 ), links[ fall ] );
        // it runs from the start, one 16-pixel piece down to its marker each frame
        assertEquals( ( p.y( p.find( 39 ) ) - p.y( fall ) ) / 16, speeds[ fall ] );
        // behind the weight: the partner in the pan lifts it and the hero walks in to the lever
        p.walkTo( 0, p.x( p.find( 78 ) + 1 ) );
        p.hold( Phone.FIRE, 150 );
        for ( long end = System.currentTimeMillis() + 5000; p.y( pan ) < 112 && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 20 );
        }
        // Fire is sent only once hero 1 is in state 0 again after the step, on the lever's left
        // side.
        p.stepTo( 1, p.x( lever ) - 6 );
        p.waitState( 1, 0 );
        p.press( Phone.FIRE );
        p.sleep( 600 );
        assertEquals( 35, p.type( lever ) );
        // The pulled lever (35) turns the fall's speed negative, and hero 1 then passes it with
        // full health.
        assertTrue( speeds[ fall ] < 0 );
        p.walkTo( 1, p.x( fall ) + 30 );
        assertEquals( 4, p.health( 1 ) );
        // pulled back, it runs again and drowns the hero who walks into it
        p.stepTo( 1, p.x( lever ) + 6 );
        p.waitState( 1, 0 );
        p.press( Phone.FIRE );
        p.sleep( 600 );
        assertEquals( 34, p.type( lever ) );
        p.hold( Phone.RIGHT, 600 );
        p.waitFor( "livesLeft", 2, 5000 );
    }

    @Test
    public void partnerOnThePlateFillsTheTankAndTheHeroSwimsUpAndOut() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 6 );
        int plate = p.find( 31 ), tap = p.find( 53 ), marker = p.find( 39 );
        byte[] links = (byte[]) p.get( "velocityX" ), speeds = (byte[]) p.get( "velocityY" );
        // The plate links to the tap and the tap to the 39 marker.
        assertEquals( tap, links[ plate ] );
        assertEquals( marker, links[ tap ] );
        // the hero walks past the barrel into the empty tank
        p.walkTo( 1, p.x( p.find( 26 ) ) + 40 );
        int health = p.health( 1 );
        // Before the tap opens, the water top lies 16 pixels below the 69's y.
        assertEquals( p.y( p.find( 69 ) ) + 16, p.num( "waterTop" ) );
        // the partner on the plate opens the tap; the water rises until its top passes the marker
        p.walkTo( 0, p.x( plate ) );
        // The loop waits up to 8 s for waterTop to reach the marker's y + 15. The tap's speed then
        // settles at -2.
        p.waitFor( "waterTop", p.y( marker ) + 15, 8000 );
        p.sleep( 300 );
        assertEquals( -2, speeds[ tap ] );
        // the hero swims up and leaps out onto the ledge beside the tank
        p.control( 1 );
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed( Phone.RIGHT );
        d.keyPressed( Phone.UP );
        // Both keys stay down until hero 1 stands (state 0) at y 64 or 6 s pass. The swim must
        // cost no health.
        for ( long end = System.currentTimeMillis() + 6000; ( p.state( 1 ) != 0 || p.y( 1 ) > 64 )
            && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 20 );
        }
        d.keyReleased( Phone.UP );
        d.keyReleased( Phone.RIGHT );
        assertEquals( 64, p.y( 1 ) );
        assertEquals( health, p.health( 1 ) );
    }

    @Test
    public void springBouncesHigherAndPressesItsBlock() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 4 );
        int block = p.find( 1 );
        p.walkTo( 0, p.x( block ) );
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed( Phone.UP );
        int top = 112;
        boolean pressed = false;
        // The peak lasts only a moment, so y is polled every 10 ms for 2.5 s. A single read would
        // miss it, and the pressed block (type 2) is caught whenever it shows.
        for ( long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep( 10 ) )
        {
            top = Math.min( top, p.y( 0 ) );
            pressed |= p.type( block ) == 2;
        }
        d.keyReleased( Phone.UP );
        // a jump from the floor rises 48 pixels; the bounce off the pad, 8 pixels up, goes higher
        assertTrue( top < 112 - 8 - 48 );
        assertTrue( pressed );
        p.sleep( 1500 );
        // 1.5 s later, the block is back to type 1.
        assertEquals( 1, p.type( block ) );
    }

    @Test
    public void sparkOnTheLedgeKillsThePartner() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 1 );
        int spark = p.find( 14 ), x = p.x( spark );
        p.sleep( 300 );
        // The spark moves by itself: 300 ms later its x is larger.
        assertTrue( p.x( spark ) > x );
        // onto the ledge, where the spark is
        p.control( 0 );
        long end = System.currentTimeMillis() + 10000;
        while ( p.num( "livesLeft" ) == 3 && System.currentTimeMillis() < end )
        {
            p.hold( Phone.RIGHT, 150 );
        }
        assertEquals( 2, p.num( "livesLeft" ) );
    }

    @Test
    public void crateOnThePlateOpensTheGateWhichCrushesOnTheWayDown() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 3 );
        int crate = p.find( 87 ), plate = p.find( 31 ), gate = p.find( 33 ), gateY = p.y( gate );
        p.walkTo( 0, p.x( gate ) - 24 );
        // the hero takes hold of the crate with fire and pushes it onto the plate
        p.stepTo( 1, p.x( crate ) - 21 );
        // Standing 21 pixels left of the crate, fire takes hold of it (state 4). RIGHT then pushes
        // until the plate's velocityY turns non-zero.
        p.waitState( 1, 0 );
        p.press( Phone.FIRE );
        p.waitState( 1, 4 );
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed( Phone.RIGHT );
        for ( long end = System.currentTimeMillis() + 5000; ( (byte[]) p.get( "velocityY" ) )[ plate ] == 0
            && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 10 );
        }
        d.keyReleased( Phone.RIGHT );
        p.sleep( 1500 );
        // The open gate stands 50 pixels above its shut y.
        assertEquals( gateY - 50, p.y( gate ) );
        // the partner goes under the open gate; the crate pulled off the plate brings it down on him
        p.walkTo( 0, p.x( gate ) );
        p.control( 1 );
        p.waitState( 1, 0 );
        p.press( Phone.FIRE );
        p.waitState( 1, 4 );
        p.hold( Phone.LEFT, 600 );
        // the hit is read as it lands: the knock-back can carry him onto something that heals
        p.waitHurt( 0 );
        assertTrue( p.health( 0 ) < 4 );
        p.sleep( 2000 );
        // Two seconds after the crate leaves the plate, the gate is back at its shut y.
        assertEquals( gateY, p.y( gate ) );
    }

    @Test
    public void barrelHurtsOnceThenLiesWhereItFell() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 6 );
        int barrel = p.find( 96 ), x = p.x( barrel );
        p.walkTo( 0, x );
        p.sleep( 1000 );
        // The barrel hurts once, from 4 to 3. It then lies in state 2, left of where it started,
        // and walking 40 pixels past it costs nothing more.
        assertEquals( 3, p.health( 0 ) );
        assertEquals( 2, p.state( barrel ) );
        assertTrue( p.x( barrel ) < x );
        p.walkTo( 0, x + 40 );
        assertEquals( 3, p.health( 0 ) );
    }

    @Test
    public void throwerAndShooterRiseOutOfTheFloorAndHurt() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 6 );
        int thrower = p.find( 92 ), ball = p.find( 82 );
        byte[] links = (byte[]) p.get( "entityLinks" ), life = (byte[]) p.get( "entityCooldowns" );
        // The thrower links to the ball, and the ball keeps the thrower's index in its health slot
        // and its markers in entityCooldowns (9) and entityLinks (10).
        assertEquals( ball, links[ thrower ] );
        assertEquals( thrower, p.health( ball ) );
        assertEquals( p.find( 9 ), life[ ball ] );
        assertEquals( p.find( 10 ), links[ ball ] );
        // a hero within 100 pixels raises the thrower, whose ball rolls out and hurts him
        int hidden = p.y( thrower );
        // 48 pixels off is inside the 100 the thrower reacts to. 140 is outside it.
        p.walkTo( 0, p.x( thrower ) + 48 );
        p.waitHurt( 0 );
        assertEquals( 3, p.health( 0 ) );
        // with the hero gone, the ball comes home and the thrower sinks back into the floor
        p.walkTo( 0, p.x( thrower ) + 140 );
        p.sleep( 3000 );
        assertEquals( 0, p.state( ball ) );
        assertEquals( hidden, p.y( thrower ) );
        // the shooter rises for a hero 50 to 100 pixels off and its shots hurt
        p.skipTo( 7 );
        int shooter = p.find( 91 );
        hidden = p.y( shooter );
        // 56 pixels off is inside the shooter's 50 to 100 band.
        p.walkTo( 1, p.x( shooter ) + 56 );
        p.waitHurt( 1 );
        assertTrue( p.health( 1 ) < 4 );
        assertTrue( p.y( shooter ) < hidden );
    }

    @Test
    public void keeperHoldsTheGateOpenWhileNoHeroIsNear() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 5 );
        int keeper = p.find( 93 ), lever = p.find( 34 ), gate = p.find( 33 );
        // The keeper links to the lever, and the lever links to the gate through velocityX.
        assertEquals( lever, ( (byte[]) p.get( "entityLinks" ) )[ keeper ] );
        assertEquals( gate, ( (byte[]) p.get( "velocityX" ) )[ lever ] );
        // it hides 32 pixels under the y kept in entityValues, the floor the shut gate stands on
        int hidden = p.health( keeper ) + 32, shut = p.health( keeper );
        // with the heroes away it rises and pulls the lever, which opens the gate
        for ( long end = System.currentTimeMillis() + 5000; p.y( gate ) > shut - 50 && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 20 );
        }
        // The open gate is 50 pixels above its shut y, the y kept in the keeper's health slot.
        assertEquals( shut - 50, p.y( gate ) );
        assertEquals( 34, p.type( lever ) );
        // a hero coming within 50 pixels makes it let go and sink: the gate shuts behind him
        p.walkTo( 1, p.x( keeper ) + 40 );
        p.sleep( 3000 );
        assertEquals( 35, p.type( lever ) );
        assertEquals( shut, p.y( gate ) );
        assertEquals( hidden, p.y( keeper ) );
    }

    @Test
    public void theStoneSendsTheBirdAfterTheDogAndTheCatLuresTheOther() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 1 );
        int dog = p.find( 100 ), stone = p.find( 101 ), bird = p.find( 102 );
        byte[] links = (byte[]) p.get( "entityLinks" );
        // The chain runs stone to bird, bird to dog, and dog to the 10 marker.
        assertEquals( bird, links[ stone ] );
        assertEquals( dog, links[ bird ] );
        assertEquals( p.find( 10 ), links[ dog ] );
        // a hero next to the stone sends the bird, which chases the dog off the map
        p.walkTo( 0, p.x( stone ) + 12 );
        // The chase gets up to 40 s. Once off the map, both the dog and the bird are type 0.
        for ( long end = System.currentTimeMillis() + 40000; p.type( dog ) != 0 && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 100 );
        }
        assertEquals( 0, p.type( dog ) );
        assertEquals( 0, p.type( bird ) );
        // the partner near the cat makes it run past the other dog's marker; the dog follows and lies down
        p.skipTo( 5 );
        int cat = p.find( 103 ), other = p.find( 99 ), marker = p.x( p.find( 10 ) );
        // The cat keeps the other dog's index in its health slot. The loop waits for -3 in that
        // dog's health slot.
        assertEquals( other, p.health( cat ) );
        p.walkTo( 0, p.x( cat ) );
        for ( long end = System.currentTimeMillis() + 15000; p.health( other ) != -3 && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 50 );
        }
        assertEquals( -3, p.health( other ) );
        assertTrue( p.x( other ) >= marker );
        assertTrue( p.x( cat ) >= marker + 30 );
    }

    @Test
    public void raftDropsIntoTheWaterAndTheSwimmerKicksItOn() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 1 );
        int lever = p.x( p.find( 15 ) );
        p.walkTo( 1, lever - 6 );
        p.press( Phone.FIRE );
        p.sleep( 600 );
        int raft = p.find( 47 ), x = p.x( raft );
        // the hero walks the bottom of the pool up to the rock under the raft
        p.hold( Phone.RIGHT, 3000 );
        // the partner jumps from the end of the ledge on the raft, which drops onto the water
        p.walkTo( 0, lever + 140 );
        // held for five frames' run (15 pixels), however slowly the frames come
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        int from = p.x( 0 );
        d.keyPressed( '3' );
        for ( long end = System.currentTimeMillis() + 3000; p.x( 0 ) < from + 15 && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 5 );
        }
        d.keyReleased( '3' );
        for ( long end = System.currentTimeMillis() + 5000; p.state( 0 ) != 0 && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 20 );
        }
        p.sleep( 1000 );
        assertEquals( 112, p.y( raft ) );
        // entityLinks[0] holding the raft's index means the partner is on it.
        assertEquals( raft, ( (byte[]) p.get( "entityLinks" ) )[ 0 ] );
        int onRaft = p.x( 0 ) - p.x( raft );
        // the hero swims up beside it and kicks it away, the partner on board
        p.control( 1 );
        p.hold( Phone.UP, 1000 );
        p.sleep( 1500 );
        assertTrue( p.x( raft ) > x + 30 );
        // The partner keeps the same offset from the raft while the raft moves.
        assertEquals( onRaft, p.x( 0 ) - p.x( raft ) );
    }

    @Test
    public void leverSendsThePlatformFromOneMarkerToTheOther() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 4 );
        int platform = p.find( 89 ), left = p.x( p.find( 9 ) ), right = p.x( p.find( 10 ) );
        // The platform starts at or left of the 9 marker. Sent across, it stops 2 pixels past the
        // 10. Sent back, it stops 2 pixels short of the 9.
        assertTrue( p.x( platform ) <= left );
        p.control( 1 );
        p.press( Phone.FIRE );
        for ( long end = System.currentTimeMillis() + 8000; p.x( platform ) <= right && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 50 );
        }
        p.sleep( 500 );
        assertTrue( p.find( 35 ) > 0 );
        assertEquals( right + 2, p.x( platform ) );
        // pulled back, the lever sends it home
        p.press( Phone.FIRE );
        for ( long end = System.currentTimeMillis() + 8000; p.x( platform ) >= left && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 50 );
        }
        assertEquals( left - 2, p.x( platform ) );
    }

    @Test
    public void crankWindsTheLiftBetweenWheelAndMarker() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 2 );
        int lift = p.find( 88 ), crank = p.find( 94 ) + 1;
        // the chains behind the lift move with it; each crank stops it at the wheel over itself
        assertEquals( lift, ( (byte[]) p.get( "velocityX" ) )[ p.find( 20 ) ] );
        byte[] wheels = (byte[]) p.get( "entityCooldowns" );
        // Each crank's wheel index is in entityCooldowns: the second 94 has the 60, the first has
        // the 61.
        assertEquals( p.find( 60 ), wheels[ crank ] );
        assertEquals( p.find( 61 ), wheels[ crank - 1 ] );
        p.walkTo( 0, p.x( lift ) );
        p.hold( Phone.UP, 300 );
        p.sleep( 1000 );
        // The partner rides 10 pixels above the lift's y.
        assertEquals( p.y( lift ) - 10, p.y( 0 ) );
        // the hero turns the crank (fire, then up): the lift stops 26 pixels under the wheel
        p.stepTo( 1, p.x( crank ) - 10 );
        p.press( Phone.FIRE );
        // Fire starts the crank (state 12). UP then winds the lift until it is 26 pixels below the
        // 60 wheel.
        p.waitState( 1, 12 );
        p.hold( Phone.UP, 3000 );
        assertEquals( p.y( p.find( 60 ) ) + 26, p.y( lift ) );
        assertEquals( p.y( lift ) - 10, p.y( 0 ) );
        // and down, to 2 pixels over the low marker
        p.hold( Phone.DOWN, 3000 );
        // DOWN winds the lift to 2 pixels above the 10 marker.
        assertEquals( p.y( p.find( 10 ) ) - 2, p.y( lift ) );
    }

    @Test
    public void heroLandingOnTheHighEndFlipsTheSeeSawAndThrowsThePartner() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 2 );
        int saw = p.find( 43 );
        // the partner goes down into the pit, to the low end of the see-saw
        p.walkTo( 0, 48 );
        // LEFT is stepped 40 ms at a time, at most 10 times, until hero 0 is below y 130, in the
        // pit.
        for ( int i = 0; i < 10 && p.y( 0 ) < 130; i++ )
        {
            p.hold( Phone.LEFT, 40 );
        }
        // the hero drops onto the high end and jumps on it
        p.stepTo( 1, 76 );
        p.hold( Phone.UP, 300 );
        p.sleep( 1500 );
        // The flipped see-saw turns into type 42.
        assertEquals( 42, p.type( saw ) );
        // the partner was thrown up onto the ledge over the pit
        assertEquals( 80, p.y( 0 ) );
    }

    @Test
    public void birdCarriesThePartnerOverTheSpikesOnceTheLeverStopsTheFan() throws Exception
    {
        Phone p = Phone.newGame();
        p.skipTo( 7 );
        int bird = p.find( 83 ), home = p.x( p.find( 9 ) ), across = p.x( p.find( 10 ) );
        p.stepTo( 1, p.x( p.find( 34 ) ) - 12 );
        p.waitState( 1, 0 );
        p.press( Phone.FIRE );
        p.sleep( 800 );
        assertTrue( p.find( 35 ) > 0 );
        // past the stopped fan, the partner calls the bird with fire
        p.walkTo( 0, home + 6 );
        p.press( Phone.FIRE );
        // The loop allows up to 10 s for the partner to be across and standing again (state 0).
        for ( long end = System.currentTimeMillis() + 10000; ( p.x( 0 ) < across || p.state( 0 ) != 0 )
            && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 50 );
        }
        assertTrue( p.x( 0 ) >= across );
        assertEquals( 112, p.y( 0 ) );
        assertEquals( 4, p.health( 0 ) );
        // and flies home alone
        for ( long end = System.currentTimeMillis() + 10000; p.state( bird ) != 0 && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 50 );
        }
        // The bird comes back to within 2 pixels of the 9 marker.
        assertTrue( Math.abs( p.x( bird ) - home ) <= 2 );
    }
}
