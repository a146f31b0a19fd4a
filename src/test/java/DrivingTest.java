/*
 * Drives a solo race through Game.tick, pressing and releasing key bits with Game.keyDown and
 * Game.keyUp, then checks the player's car, reading private fields and EffectManager arrays by
 * reflection. Before each test, soloRace calls Emulator.race(0) and then leaves the player alone,
 * with no rivals or turrets and only itself in the standings. The helpers advance whole frames,
 * drive on to a given segment, and count live particles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The player's driving through the game loop, with key bits set as the keys set them.
 */
public class DrivingTest {
    private RaceCar car;

    @Before
    public void soloRace() {
        // The arrays are replaced after this call, so whatever it set, the player races alone.
        Emulator.race(0);
        Game.cars = new RaceCar[0];
        Game.standings = new RaceCar[] {Game.player};
        Game.objects = new Turret[0];
        car = Game.player;
    }

    /**
     * Each frame is one Game.tick(50), so run(40) advances forty such ticks.
     */
    static void run(int frames) {
        for (int i = 0; i < frames; i++) {
            Game.tick(50);
        }
    }

    /**
     * Stops only on an exact match, so it never returns if the car halts short of the segment or
     * skips past it.
     */
    private void driveTo(int segment) {
        while (car.segment != segment) {
            run(1);
        }
    }

    /**
     * Reads only fields declared on the given class; pass a null owner for static fields.
     */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Wraps the checked reflection exceptions so the count can be used inside assertions.
     */
    static int particlesAlive() {
        try {
            int alive = 0;
            for (Particle p : (Particle[]) field(EffectManager.class, null, "particles")) {
                alive += p.isAlive() ? 1 : 0;
            }
            return alive;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void drive() throws Exception {
        run(40);
        int speed = car.speed;
        assertTrue(car.getGear() >= 3);
        Game.keyDown(Game.KEY_RIGHT);
        int x = car.trackX;
        run(6);
        Game.keyUp(Game.KEY_RIGHT);
        assertTrue(car.lateralOffset > 0 && car.trackX > x);
        // Held steering keeps its start: the assist timer runs on from the first frame.
        assertTrue((Integer) field(RaceCar.class, car, "assistTimer") > 50);
        Game.keyDown(0x100);
        run(6);
        Game.keyUp(0x100);
        assertTrue(car.speed < speed);
        // The left-hand bend from segment 5 carries the car to the right.
        driveTo(5);
        car.lateralOffset = 0;
        run(8);
        assertTrue(car.lateralOffset > 0);
        // Touching the edge costs speed and makes smoke.
        run(10);
        // Puts the car at the edge; one tick there must cut speed and spawn smoke particles.
        car.trackX = 1024;
        car.lateralOffset = 200;
        speed = car.speed;
        run(1);
        assertTrue(car.speed < speed);
        assertTrue(particlesAlive() > 0);
    }

    @Test
    public void lapsCountAndShowTheLapsLeftBanner() throws Exception {
        while (car.lapCount == 0) {
            run(1);
        }
        byte[] state = (byte[]) field(EffectManager.class, null, "effectState");
        int[] text = (int[]) field(EffectManager.class, null, "effectTextId");
        boolean banner = false;
        for (int i = 0; i < state.length; i++) {
            // The banner's text id depends on the lap total; if Game.lapTotal(5) returned 3, it
            // would be 137 + 3 - 2 = 138.
            banner |= state[i] != 0 && text[i] == 137 + Game.lapTotal(5) - 2;
        }
        assertTrue(banner);
    }

    @Test
    public void nitroBoostsAndASecondPressRaisesTheLevel() throws Exception {
        run(40);
        car.nitro = 300000;
        Game.keyDown(Game.KEY_UP);
        run(1);
        Game.keyUp(Game.KEY_UP);
        run(1);
        assertEquals(3, car.state);
        assertEquals(0, field(RaceCar.class, car, "nitroLevel"));
        Game.keyDown(0x4);
        run(1);
        Game.keyUp(0x4);
        assertEquals(1, field(RaceCar.class, car, "nitroLevel"));
        run(60);
        assertEquals(1, car.state);
        // The 60 frames could trickle back at most 60 × 256 = 15360, so anything below 192480
        // shows that the boost burned more than 122880.
        assertTrue(car.nitro < 300000 - 122880 + 60 * 256);
    }

    @Test
    public void steeringAwayFromASharpBendSpinsAndTheCarRecovers() {
        driveTo(7);
        Game.keyDown(0x2);
        run(1);
        Game.keyUp(0x2);
        assertEquals(2, car.state);
        // A kick set during the spin must decay to 0 within 14 frames while state stays 2.
        car.speedKick = -400;
        run(14);
        assertEquals(2, car.state);
        assertEquals(0, car.speedKick);
        run(200);
        assertEquals(1, car.state);
    }

    @Test
    public void aJumpRisesAndFallsThroughPoses11And12() {
        run(40);
        // After startBoost(20), the car rises in pose 11 by frame 4, falls in pose 12 by frame 16,
        // and is down by frame 36.
        car.startBoost(20);
        run(4);
        assertTrue(car.heightOffset > 0);
        assertEquals(11, car.pose);
        run(12);
        assertEquals(12, car.pose);
        run(20);
        assertEquals(0, car.heightOffset);
    }

    @Test
    public void speedStaysBetweenZeroAndTopSpeedAndPicksTheGear() {
        car.speed = car.topSpeed + 500;
        run(1);
        assertTrue(car.speed <= car.topSpeed);
        // A negative kick decays to 0 as a positive one does.
        car.speedKick = -400;
        run(20);
        assertEquals(0, car.speedKick);
        // With KEY_DOWN held, speed 2900 must give gear 3, and 100 braking frames bring it to 0 in
        // gear 1.
        car.speed = 2900;
        Game.keyDown(Game.KEY_DOWN);
        run(1);
        assertEquals(3, car.getGear());
        run(100);
        assertEquals(0, car.speed);
        assertEquals(1, car.getGear());
    }

    @Test
    public void nitroTricklesOnlyWhenUntouchedAndIsCapped() {
        int nitro = car.nitro;
        run(1);
        // An untouched frame adds 256; a manual +1000 still gets the trickle, giving +1256.
        assertEquals(nitro + 256, car.nitro);
        car.nitro += 1000;
        run(1);
        assertEquals(nitro + 1256, car.nitro);
        for (int i = 0; i < 5; i++) {
            car.addNitro((byte) 1);
        }
        assertEquals(409600, car.nitro);
    }
}
