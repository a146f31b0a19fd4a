/*
 * Tests opponent driving, standings, contact, wrecks and the game modes by placing cars at chosen
 * spots and stepping the real game loop. start begins a race in a mode and drives 40 steps. place
 * sets an opponent at a fixed-point distance from the player (segment times 1024 plus progress)
 * and copies the new position into the car's private prev fields. only trims the field to the
 * given opponents and rebuilds the standings with the player first. set writes private RaceCar
 * fields, and queuedMessage returns the first occupied banner slot whose text id lies from 148 to
 * 163.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Opponents, standings, contact, wrecks and the modes, through the game loop.
 */
public class OpponentsTest {
    private RaceCar player;

    @Before
    public void race() {
        start(0);
    }

    private void start(int mode) {
        Emulator.race(mode);
        player = Game.player;
        DrivingTest.run(40);
    }

    /**
     * Puts the opponent gap 1024ths of a segment from the player, at the player's trackX plus dx.
     */
    private static RaceCar place(RaceCar car, int gap, int dx, int speed) {
        RaceCar p = Game.player;
        // A player within 4 of trackX 0 is first moved to -300, and prevTrackX is moved with it.
        // For example, trackX 2 becomes -300.
        if (Math.abs(p.trackX) < 4) {
            p.trackX = -300;
            set(p, "prevTrackX", p.trackX);
        }
        // Example: segment 5, progress 900 and gap 330 give 6350, which puts the car in segment 6
        // at progress 206. The modulo by the lap length wraps the segment at the lap line.
        int at = (p.segment << 10) + p.trackProgress + gap;
        car.segment = (at >> 10) % Game.lapSegments[0];
        car.trackProgress = at & 1023;
        // The lane is chosen from the target position first; trackX is then set exactly, so the
        // car does not sit at a lane's default position.
        car.setLane(Game.laneForTrackPos(p.trackX + dx), true);
        car.trackX = p.trackX + dx;
        car.speed = speed;
        car.aiBaseSpeed = speed;
        set(car, "prevSegment", car.segment);
        set(car, "prevProgress", car.trackProgress);
        set(car, "prevTrackX", car.trackX);
        set(car, "drafting", false);
        car.passCount = 0;
        car.onTrack = true;
        // Standings are refreshed at once so that racePosition matches the new placement before
        // the next step.
        Game.refreshStandings();
        return car;
    }

    /**
     * Leaves only the given opponents in the race.
     */
    private static void only(RaceCar... opponents) {
        Game.cars = opponents;
        // The player always takes index 0, and the opponents follow in the order given.
        Game.standings = new RaceCar[opponents.length + 1];
        Game.standings[0] = Game.player;
        System.arraycopy(opponents, 0, Game.standings, 1, opponents.length);
        Game.refreshStandings();
    }

    /**
     * Writes a private RaceCar field through reflection. Lookup and access failures are rethrown
     * unchecked.
     */
    static void set(RaceCar car, String name, Object value) {
        try {
            java.lang.reflect.Field f = RaceCar.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(car, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int queuedMessage() throws Exception {
        byte[] state = (byte[]) DrivingTest.field(EffectManager.class, null, "effectState");
        int[] text = (int[]) DrivingTest.field(EffectManager.class, null, "effectTextId");
        for (int i = 0; i < state.length; i++) {
            // A slot counts only when its state is not 0 and its text id is in the range 148 to
            // 163, so other banners are skipped.
            if (state[i] != 0 && text[i] >= 148 && text[i] <= 163) {
                return text[i];
            }
        }
        return -1;
    }

    @Test
    public void opponentsDriveTheLapAndFinish() {
        // Without obstacles: an opponent is not pushed off one, and a wreck ahead of a player who
        // waits would not come back.
        Game.objects = new Turret[0];
        int[] start = new int[Game.cars.length];
        for (int i = 0; i < start.length; i++) {
            start[i] = Game.cars[i].segment;
        }
        DrivingTest.run(300);
        for (int i = 0; i < start.length; i++) {
            RaceCar car = Game.cars[i];
            assertTrue(car.speed > 0);
            // Distance is counted as lapCount * 40 + segment, since a lap has 40 segments here
            // (segment 39 wraps to 0 in contactWrapsAtTheLapLine). Each opponent must gain more
            // than 10 segments in 300 steps.
            assertTrue(car.lapCount * 40 + car.segment > start[i] + 10);
        }
        // The player waits; the opponents run their laps and finish.
        Game.keyDown(Game.KEY_DOWN);
        DrivingTest.run(1500);
        Game.keyUp(Game.KEY_DOWN);
        for (int i = 0; i < start.length; i++) {
            assertTrue(Game.cars[i].finished);
        }
    }

    @Test
    public void standingsFollowLapAndProgressAndTheTopThreeWearBadges() {
        DrivingTest.run(100);
        // Each car's racePosition must equal its index, and every car must be level with or behind
        // the car listed before it (relativeDistance of 0 or more).
        Game.refreshStandings();
        for (int i = 0; i < Game.standings.length; i++) {
            RaceCar car = Game.standings[i];
            assertEquals(i, car.racePosition);
            if (i > 0) {
                RaceCar ahead = Game.standings[i - 1];
                assertTrue(car.relativeDistance(ahead) >= 0);
            }
        }
        // A lone opponent in first place, close ahead: its badge plate shows above it.
        RaceCar first = place(Game.cars[0], 1500, 0, player.speed);
        only(first);
        DrivingTest.run(1);
        Image screen = Image.createImage(128, 149);
        Game.render(screen.getGraphics());
        int[] pixel = new int[1];
        // The pixel sits 11 left of the car's screen point and one row above its scaled 28-unit
        // height. Scale is fixed point with 4096 as 1, so at scale 2048 the height is 14 and the
        // row checked is screenY - 15.
        screen.getRGB(pixel, 0, 1, first.screenX - 11, first.screenY - (28 * first.scale >> 12) - 1, 1, 1);
        assertEquals(0x282828, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void contactFromBehindAndBesidePushesAndDamages() {
        only(Game.cars[0], Game.cars[1]);
        // The car is placed 330 units ahead at speed 0. Within two steps the player closes the
        // gap, and the contact must cost that car fuel and leave it faster than the player.
        RaceCar ahead = place(Game.cars[0], 330, 0, 0);
        int fuel = ahead.fuel;
        DrivingTest.run(2);
        assertTrue(ahead.fuel < fuel);
        assertTrue(ahead.speed > player.speed);
        // The second car sits level with the player, 250 to the right. Steering right into it must
        // either push it more than 250 away or push the player left, and it must also cost that
        // car fuel.
        RaceCar beside = place(Game.cars[1], 0, 250, player.speed);
        int x = player.trackX;
        fuel = beside.fuel;
        Game.keyDown(Game.KEY_RIGHT);
        DrivingTest.run(2);
        Game.keyUp(Game.KEY_RIGHT);
        assertTrue(beside.trackX - player.trackX > 250 || player.trackX < x);
        assertTrue(beside.fuel < fuel);
    }

    @Test
    public void aDraftingCarHitFromBehindGivesUpItsDraftingPlace() throws Exception {
        only(Game.cars[0]);
        RaceCar ahead = place(Game.cars[0], 330, 0, 0);
        set(ahead, "drafting", true);
        Game.activeRivals = 1;
        set(player, "prevSegment", player.segment);
        set(player, "prevProgress", player.trackProgress);
        player.trackProgress += 300;
        ahead.handleCollision(player);
        assertEquals(false, DrivingTest.field(RaceCar.class, ahead, "drafting"));
        assertEquals(0, Game.activeRivals);
    }

    @Test
    public void anOpponentWreckScoresAndComesBack() throws Exception {
        only(Game.cars[0]);
        RaceCar victim = place(Game.cars[0], 330, 0, 0);
        victim.fuel = 10;
        // With fuel 10, contact within two steps wrecks the car: state 4, score 500, points 1000
        // and message 152 queued. Within 400 more steps it must come back in state 1 with fuel
        // 600.
        DrivingTest.run(2);
        assertEquals(4, victim.state);
        assertEquals(500, Game.score);
        assertEquals(1000, Game.points);
        assertEquals(152, queuedMessage());
        for (int i = 0; i < 400 && victim.state == 4; i++) {
            DrivingTest.run(1);
        }
        assertEquals(1, victim.state);
        assertEquals(600, victim.fuel);
    }

    @Test
    public void thePlayersWreckCostsALifeAndTheLastEndsTheRace() {
        // With fuel 1, a hit of -100 wrecks the player. After 40 steps the game is blinking, 2
        // lives remain and fuel is 600. Starting again from one life, the same wreck leads to
        // STATE_OVER and, after 70 more steps, to the results.
        player.fuel = 1;
        player.applyDamage(-100, (byte) 0);
        assertEquals(4, player.state);
        DrivingTest.run(40);
        assertEquals(Game.STATE_BLINK, Game.gameState);
        assertEquals(2, player.remainingLives);
        assertEquals(600, player.fuel);
        player.remainingLives = 1;
        player.fuel = 1;
        player.applyDamage(-100, (byte) 0);
        DrivingTest.run(40);
        assertEquals(Game.STATE_OVER, Game.gameState);
        DrivingTest.run(70);
        assertEquals(Game.STATE_RESULTS, Game.gameState);
    }

    @Test
    public void theDuelRivalStaysLevelAndTakesATenth() {
        start(4);
        RaceCar rival = Game.cars[0];
        assertEquals(4, rival.carType);
        DrivingTest.run(400);
        // In mode 4 the single rival is car type 4 and, after 400 steps, stays within 6 of the
        // player.
        assertTrue(Math.abs(player.relativeTrackDistance(rival)) <= 6);
        rival.fuel = 600;
        // Damage without the player flag is cut to a tenth: -300 costs 30 (600 to 570). -6000
        // would take more than the 570 left, yet the rival ends with fuel 150 in state 1.
        rival.applyDamageWithScaling(-300, (byte) 0, false);
        assertEquals(570, rival.fuel);
        rival.applyDamageWithScaling(-6000, (byte) 0, false);
        assertEquals(150, rival.fuel);
        assertEquals(1, rival.state);
    }

    @Test
    public void inPursuitAWreckComesBackAheadOrBehindThePlayer() {
        start(1);
        RaceCar car = place(Game.cars[0], -5 << 10, 0, 0);
        car.state = 4;
        DrivingTest.run(Game.cars.length);
        int gap = player.relativeTrackDistance(car);
        // Folds the gap into -20 to 19. For example, a raw gap of 55 gives 115 % 40 = 35, minus 20
        // = 15. The wreck must return either 14 to 19 ahead of the player or 3 to 6 behind.
        gap = (gap + 60) % 40 - 20;
        assertTrue(String.valueOf(gap), gap >= 14 && gap <= 19 || gap >= -6 && gap <= -3);
    }

    @Test
    public void contactWrapsAtTheLapLine() {
        DrivingTest.run(1);
        RaceCar car = Game.cars[0];
        only(car);
        player.segment = 39;
        player.trackProgress = 1000;
        // The player is at segment 39, progress 1000. Adding 300 gives 41236, which is segment 40,
        // and 40 % 40 = 0, so the car sits just past the lap line at progress 276.
        place(car, 300, 0, 500);
        assertEquals(0, car.segment);
        int fuel = car.fuel;
        DrivingTest.run(2);
        assertTrue(car.fuel < fuel);
    }

    @Test
    public void damageIsScaledToAtLeastOneAndRepairIsCapped() throws Exception {
        int reduction = (Integer) DrivingTest.field(RaceCar.class, player, "damage");
        int fuel = player.fuel;
        player.applyDamageWithScaling(-100, (byte) 0, true);
        // With a reduction of r percent, -100 costs 100 * (100 - r) / 100. A hit of -1 still costs
        // 1 whatever r is, and +1000 repairs fuel only up to 600.
        assertEquals(fuel - 100 * (100 - reduction) / 100, player.fuel);
        fuel = player.fuel;
        player.applyDamageWithScaling(-1, (byte) 0, true);
        assertEquals(fuel - 1, player.fuel);
        player.applyDamage(1000, (byte) 0);
        assertEquals(600, player.fuel);
    }

    @Test
    public void theThirdSideWreckShowsTheComboMessage() throws Exception {
        set(player, "sideHits", 2);
        RaceCar car = place(Game.cars[0], 2048, 0, 0);
        car.fuel = 1;
        car.applyDamageWithScaling(-10, (byte) 0, false);
        assertEquals(158, queuedMessage());
        assertEquals(500 + 2500, Game.score);
    }

    @Test
    public void aStartSegmentWhoseLaneIsTakenMovesTheCarOn() {
        RaceCar car = Game.cars[0];
        RaceCar blocker = place(Game.cars[1], 10 << 10, 0, 0);
        car.trackX = blocker.trackX;
        // The blocker holds the start lane, so startAiRace must move the car on to the next
        // segment, wrapping mod 40.
        car.startAiRace(blocker.segment, 0);
        assertEquals((blocker.segment + 1) % 40, car.segment);
    }

    @Test
    public void theLaneSearchGoesOnOverTheLapLine() {
        RaceCar car = Game.cars[0];
        RaceCar blocker = place(Game.cars[1], 0, 0, 0);
        blocker.segment = 39;
        car.trackX = blocker.trackX;
        car.startAiRace(39, 0);
        // With the blocker on segment 39, the next segment is 0: the search wraps over the lap
        // line.
        assertEquals(0, car.segment);
    }
}
