/*
 * Tests the objects placed on the track in Game.objects. Each test starts from a one-car race with
 * no opponents, where the player is alone in the standings. A test finds an object through placed,
 * then either drives the player into it over frames or calls Turret.interact directly. It then
 * checks the car's fields, Game counters or Game.laneOccupancy. Dropped hazards are read from
 * index objects.length - Game.DROPS straight after each Game.drop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Pickups, dropped hazards, ramps, slow zones and obstacles, through the game loop and Turret.
 */
public class TrackObjectsTest {
    private RaceCar player;

    @Before
    public void race() {
        // The race must start first, since it sets Game.player; emptying cars and standings keeps
        // any opponent from reaching an object or the lane marks before the player.
        Emulator.race(0);
        Game.cars = new RaceCar[0];
        Game.standings = new RaceCar[] {Game.player};
        player = Game.player;
        DrivingTest.run(1);
    }

    /**
     * Returns the first object of the given kind whose id matches: pickups (kind 0) match on
     * itemId, every other kind on spriteIndex. For example, placed(3, 80) is the first kind-3
     * object with spriteIndex 80. A layout without a match fails the test at once.
     */
    private static Turret placed(int kind, int value) {
        for (int i = 0; i < Game.objects.length; i++) {
            Turret o = Game.objects[i];
            if (o.kind == kind && (kind == 0 ? o.itemId : o.spriteIndex) == value) {
                return o;
            }
        }
        throw new AssertionError("no object " + kind + "/" + value);
    }

    /**
     * Puts the car half a segment before the object, at trackX x, at speed, and drives on.
     */
    private static void driveInto(RaceCar car, Turret o, int x, int frames) {
        // One segment back at progress 600 leaves the object ahead of the car, and lateralOffset
        // is zeroed so trackX alone sets the line it drives.
        car.segment = o.segment - 1;
        car.trackProgress = 600;
        car.trackX = x;
        car.lateralOffset = 0;
        car.speed = 3000;
        DrivingTest.run(frames);
    }

    @Test
    public void aPickupGivesItsItemOnceAndStaysWhenRefused() {
        Turret nitro = placed(0, 0);
        int before = player.nitro;
        driveInto(player, nitro, Game.trackPosForLane(nitro.slot), 10);
        assertTrue(nitro.done);
        // The bound is before + 120320 (122880 - 10 * 256), so the check still passes if each of
        // the 10 frames lowers nitro by up to 256.
        assertTrue(player.nitro >= before + 122880 - 10 * 256);
        Turret repair = placed(0, 1);
        // Once the game is over, interact returns 0 and leaves the repair pickup in place. The car
        // is put on the pickup by hand because no frames are run.
        Game.gameState = Game.STATE_OVER;
        player.segment = repair.segment;
        player.trackX = Game.trackPosForLane(repair.slot);
        assertEquals(0, repair.interact(player, 0, false));
        assertFalse(repair.done);
    }

    @Test
    public void anOpponentTakesAWeaponItem() {
        RaceCar ai = new RaceCar(1, 2, 0);
        ai.loadCarStats(false);
        Turret rockets = placed(0, 4);
        player.segment = rockets.segment;
        // The view is rebuilt at the rockets' segment before the AI car's interaction is tried.
        Game.updateView();
        ai.segment = rockets.segment;
        ai.trackX = Game.trackPosForLane(rockets.slot);
        int pickups = Game.aiPickups;
        rockets.interact(ai, 0, false);
        // Item 4 gives weapon kind 5, and the pickup is also counted in Game.aiPickups and gives
        // the car a rival.
        assertEquals(5, ai.weapon.kind);
        assertEquals(pickups + 1, Game.aiPickups);
        assertTrue(ai.hasRival);
    }

    @Test
    public void droppedSpikesDamageAndLiftAndOilPushes() {
        RaceCar dropper = new RaceCar(1, 2, 0);
        dropper.loadCarStats(false);
        dropper.segment = 8;
        dropper.trackX = 0;
        Game.drop(dropper, 1);
        Turret spikes = Game.objects[Game.objects.length - Game.DROPS];
        assertEquals(1, spikes.kind);
        int fuel = player.fuel;
        // trackX 0 is the dropper's own trackX, so the player drives over the spikes.
        driveInto(player, spikes, 0, 6);
        assertTrue(spikes.done);
        assertTrue(player.fuel < fuel);
        Game.drop(dropper, 2);
        Turret oil = Game.objects[Game.objects.length - Game.DROPS];
        assertEquals(2, oil.kind);
        player.segment = oil.segment;
        player.trackX = 0;
        player.speed = 3000;
        oil.interact(player, 0, false);
        // From trackX 0 and speed 3000, a single call moves the car 30 to the side and takes 170
        // off its speed.
        assertEquals(30, player.trackX);
        assertEquals(2830, player.speed);
    }

    @Test
    public void aRampLiftsTheCarAndASlowZoneSlowsIt() {
        Turret ramp = placed(3, 80);
        driveInto(player, ramp, ramp.baseX, 8);
        assertTrue(player.heightOffset > 0);
        Turret zone = placed(3, 81);
        DrivingTest.run(40);
        player.speed = player.topSpeed;
        // With zero frames, driveInto only places the car. Its speed of 3000 is then replaced by
        // topSpeed, so the zone has to pull the car down from full speed.
        driveInto(player, zone, zone.baseX, 0);
        player.speed = player.topSpeed;
        DrivingTest.run(20);
        assertEquals(170, Game.camera.messageId);
        // After 20 frames the zone has shown message 170 and cut speed below 80% of topSpeed.
        assertTrue(player.speed < player.topSpeed * 8 / 10);
    }

    @Test
    public void anObstacleCostsNitroAndFuelAndPushesOut() {
        Turret barrier = placed(4, 82);
        player.nitro = 200000;
        player.segment = barrier.segment;
        Game.updateView();
        player.trackX = barrier.baseX;
        player.speed = 3000;
        int fuel = player.fuel;
        barrier.interact(player, 0, false);
        // The hit takes 50000 from 200000 nitro, takes fuel, and puts the car more than 170 from
        // the obstacle's baseX.
        assertEquals(150000, player.nitro);
        assertTrue(player.fuel < fuel);
        assertTrue(Math.abs(player.trackX - barrier.baseX) > 170);
        // A jump high enough passes over it.
        player.trackX = barrier.baseX;
        player.heightOffset = 300;
        barrier.interact(player, 0, false);
        // Nitro stays at 150000, so at heightOffset 300 the obstacle has no effect.
        assertEquals(150000, player.nitro);
    }

    @Test
    public void aLockedObstacleMovesTheCarToItsSlotAndALinkedOneExplodes() {
        Turret gate = placed(4, 84);
        player.segment = gate.segment;
        player.trackX = gate.baseX;
        // A locked obstacle returns 4 and sets the car's targetLane to the obstacle's slot, not
        // its trackX.
        assertEquals(4, gate.interact(player, 0, false));
        assertEquals(gate.slot, player.targetLane);
        Turret crate = placed(4, 83);
        player.segment = crate.segment;
        player.trackX = crate.baseX;
        crate.interact(player, 0, false);
        assertTrue(crate.done);
    }

    @Test
    public void consumeLifetimeEndsBelowZeroOnceAndScores() {
        Turret crate = placed(4, 83);
        assertFalse(crate.consumeLifetime(300));
        assertEquals(0, Game.score);
        // 300 leaves the crate standing and one more ends it, so it ends once the total passes
        // 300. The score of 100 comes only on that first end; later calls still return true but
        // add nothing.
        assertTrue(crate.consumeLifetime(1));
        assertEquals(100, Game.score);
        assertTrue(crate.done);
        assertTrue(crate.consumeLifetime(50));
        assertEquals(100, Game.score);
        Game.gameMode = 3;
        Turret wall = placed(4, 87);
        assertTrue(wall.consumeLifetime(301));
        // In game mode 3, ending this wall sets all of the bits 0x13 in Game.unlockFlags.
        assertEquals(0x13, Game.unlockFlags & 0x13);
    }

    @Test
    public void scanAheadMarksEachKindsSpanInLaneOccupancy() {
        // Pickup: two slots wide round its slot; a pickup of item 4 marks 4.
        Turret nitro = placed(0, 0);
        player.segment = nitro.segment - 1;
        Game.scanAhead(player, 1);
        assertEquals(0, Game.laneOccupancy[nitro.slot]);
        // The pickup's own slot is marked with item 0, while the slot three further on stays -1
        // (empty).
        assertEquals(-1, Game.laneOccupancy[nitro.slot + 3]);
        Turret rockets = placed(0, 4);
        player.segment = rockets.segment;
        Game.scanAhead(player, 0);
        assertEquals(4, Game.laneOccupancy[rockets.slot]);
        // A ramp marks 3, the steep one 4; an obstacle 4.
        Turret ramp = placed(3, 80);
        player.segment = ramp.segment;
        Game.scanAhead(player, 0);
        assertEquals(3, Game.laneOccupancy[ramp.slot]);
        // The index wraps over six lane entries, so the slot opposite the ramp stays unmarked.
        assertEquals(-1, Game.laneOccupancy[(ramp.slot + 3) % 6]);
        Turret steep = placed(3, 88);
        player.segment = steep.segment;
        Game.scanAhead(player, 0);
        assertEquals(4, Game.laneOccupancy[steep.slot]);
        // Dropped hazards: the dropper's own is not marked for it; oil is a half slot wide.
        RaceCar dropper = new RaceCar(1, 2, 0);
        dropper.loadCarStats(false);
        dropper.segment = 8;
        dropper.trackX = Game.trackPosForLane(1);
        Game.drop(dropper, 1);
        assertEquals(-1, Game.objects[Game.objects.length - Game.DROPS].interact(dropper, 0, true));
        player.segment = 8;
        // With its last argument true, interact gives -1 for the car that dropped the hazard and
        // the hazard's kind (1) for any other car.
        assertEquals(1, Game.objects[Game.objects.length - Game.DROPS].interact(player, 0, true));
        // The spikes are set done before the oil is dropped, so lane 1's mark after scanAhead
        // comes from the oil.
        Game.objects[Game.objects.length - Game.DROPS].done = true;
        Game.drop(dropper, 2);
        Game.scanAhead(player, 0);
        assertEquals(2, Game.laneOccupancy[1]);
        // Oil marks only lane 1 with its kind 2; lanes 0 and 2 beside it stay -1.
        assertEquals(-1, Game.laneOccupancy[0]);
        assertEquals(-1, Game.laneOccupancy[2]);
    }
}
