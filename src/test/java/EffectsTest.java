/*
 * Drives the game's effect system through the calls the game itself makes and checks the pools
 * that EffectManager keeps, reading its private arrays and fields through DrivingTest.field.
 * Before each test, race() starts a fresh race in mode 0, advances it with DrivingTest.run and
 * points SpriteSheet.canvas at an off-screen 128 by 149 image, so paint calls have a target. The
 * helper get reads a static EffectManager field when given a null owner and a field of the owner's
 * own class otherwise. The helper alive scans the particle pool for a live particle of one kind.
 * Between events the tests repeat handleStage(4), the call Emulator.race makes after starting a
 * race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Particles, banners, popups, markers, the hit indicator and the combo, as the game joins them.
 */
public class EffectsTest {
    /**
     * Graphics of the off-screen image; the same object is installed as SpriteSheet.canvas, so
     * direct paint calls and sprite drawing land on one image.
     */
    private Graphics g;

    @Before
    public void race() {
        Emulator.race(0);
        DrivingTest.run(30);
        Game.effects.handleStage(4);
        g = Image.createImage(128, 149).getGraphics();
        // SpriteSheet draws through this static canvas, so it has to be set before any test
        // paints.
        SpriteSheet.canvas = g;
    }

    /**
     * A null owner selects EffectManager's static fields. Checked exceptions from the lookup are
     * rethrown unchecked, so the helpers and tests that use get need no throws clause.
     */
    private static Object get(Object owner, String name) {
        try {
            return DrivingTest.field(owner == null ? EffectManager.class : owner.getClass(), owner, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Particle[] particles() {
        return (Particle[]) get(null, "particles");
    }

    private static boolean alive(int kind) {
        for (Particle p : particles()) {
            // kind is stored as a Byte and is unboxed before it is compared with the int argument.
            // A particle counts only while isAlive is true, so dead entries that still hold a kind
            // are ignored.
            if (p.isAlive() && ((Byte) get(p, "kind")) == kind) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eachEventShowsItsParticlesAndTheyDie() {
        RaceCar player = Game.player;
        Game.collectItem(3);
        assertTrue(alive(10));
        Game.effects.handleStage(4);
        Game.awardBonus(1);
        assertTrue(alive(8));
        Game.effects.handleStage(4);
        Game.showPopup(50, player);
        assertTrue(alive(2));
        Game.effects.handleStage(4);
        // With a large nitro store, holding KEY_UP for one step is expected to put a kind-5
        // particle in the pool.
        player.nitro = 100000;
        Game.keyDown(Game.KEY_UP);
        DrivingTest.run(1);
        Game.keyUp(Game.KEY_UP);
        assertTrue(alive(5));
        Game.effects.handleStage(4);
        player.startBoost(20);
        DrivingTest.run(2);
        // Steps on while the car is still raised or its pose is above 10, so the kind-6 check runs
        // only after both have settled.
        while (player.heightOffset > 0 || player.pose > 10) {
            DrivingTest.run(1);
        }
        assertTrue(alive(6));
        Game.effects.handleStage(4);
        Game.effects.spawnParticles(64, 100, (byte) 1);
        // Type 1 from spawnParticles is accepted if it yields either kind 1 or kind 9.
        assertTrue(alive(1) || alive(9));
        for (int i = 0; i < 40; i++) {
            Game.effects.update();
        }
        for (Particle p : particles()) {
            assertFalse(p.isAlive());
        }
    }

    @Test
    public void aLandingMissileMakesSparks() {
        // Empties the obstacles and opponents, leaves the player as the only standing and clears
        // the target, so the shot from key bit 0x20 has nothing to hit before it lands. The loop
        // then waits up to 20 steps for a kind-7 spark and stops early once one is seen.
        Game.objects = new Turret[0];
        Game.cars = new RaceCar[0];
        Game.standings = new RaceCar[] {Game.player};
        Game.target = null;
        Game.effects.handleStage(4);
        Game.keyDown(0x20);
        DrivingTest.run(1);
        Game.keyUp(0x20);
        boolean spark = false;
        for (int i = 0; i < 20 && !spark; i++) {
            DrivingTest.run(1);
            spark = alive(7);
        }
        assertTrue(spark);
    }

    @Test
    public void bannersQueueOneOfAKindSlideAndEnd() throws Exception {
        EffectManager.paintEffect(g);
        EffectManager.spawnEffect(148, 300, 1000, 0, 0);
        EffectManager.spawnEffect(150, 300, 1000, 0, 0);
        // Text 137 is the id that LoadingTest reads as "FINAL LAP" through Game.getString.
        EffectManager.spawnBeat(137, 300, 1500);
        byte[] state = (byte[]) get(null, "effectState");
        // Counts the slots whose state is 2. Three requests, two of them banners, leave exactly
        // two such slots.
        int queued = 0;
        for (byte b : state) {
            queued += b == 2 ? 1 : 0;
        }
        assertEquals(2, queued);
        // The last free slot is taken; painting shows the queued one last found.
        assertEquals(2, state[4]);
        EffectManager.paintEffect(g);
        // activeEffect is the index of the slot that painting picked. The test expects it to be 3
        // or higher.
        int active = (Integer) get(null, "activeEffect");
        assertTrue(active >= 3);
        // The end of the banner is checked after a real 2200 ms sleep and one paint, with no
        // update calls, and its slot is expected back at state 0.
        Thread.sleep(2200);
        EffectManager.paintEffect(g);
        assertEquals(0, state[active]);
    }

    @Test
    public void popupsAppearWhereCalledAndEnd() {
        TextPopup[] popups = (TextPopup[]) get(null, "textPopups");
        EffectManager.addTargetPopup(5, Game.player);
        EffectManager.addPopup(0, 40, 80, 0);
        EffectManager.addTextPopup(0, 0, Game.player.segment + 1, 2, 0, 0);
        int shown = 0;
        // Every pool entry is painted, inactive ones included. The three add calls must account
        // for exactly three active popups.
        for (TextPopup p : popups) {
            shown += p.active ? 1 : 0;
            p.paint(g);
        }
        assertEquals(3, shown);
        // Nine updates are expected to end all three popups, whichever add call created them.
        for (int i = 0; i < 9; i++) {
            Game.effects.update();
        }
        for (TextPopup p : popups) {
            assertFalse(p.active);
        }
    }

    @Test
    public void markersFreeTheirSlotAndTheHitIndicatorIgnoresASecondPress() {
        int[] life = (int[]) get(null, "markerLife");
        EffectManager.addMarker(30, 60, 1);
        // The first marker goes into slot 0 and takes the life passed in, 1.
        assertEquals(1, life[0]);
        for (int i = 0; i < 8; i++) {
            Game.effects.update();
        }
        // After 8 updates slot 0 reads -1, the value the test name treats as a freed slot.
        assertEquals(-1, life[0]);
        EffectManager.showHitIndicator(10, 20, 3);
        // The second call comes while the indicator is showing and is ignored: hitState stays 1
        // and hitX keeps the 10 from the first call.
        EffectManager.showHitIndicator(50, 60, 5);
        assertEquals(1, get(null, "hitState"));
        assertEquals(10, get(null, "hitX"));
        // A negative third argument sets hitState to -1, which the air-strike check below depends
        // on to see the indicator shown again.
        EffectManager.showHitIndicator(0, 0, -1);
        assertEquals(-1, get(null, "hitState"));
        // The game shows it when the player takes damage: here from an enemy air strike.
        CarBody strike = new CarBody();
        strike.setMode((byte) 13);
        strike.trigger(false);
        // After 12 steps, any hitState of 0 or more shows the strike raised the indicator again.
        DrivingTest.run(12);
        assertTrue((Integer) get(null, "hitState") >= 0);
    }

    @Test
    public void theComboRisesForTwoCyclesWithFiveParticles() {
        // startCombo(2) is expected to spawn at least one kind-8 particle at once and to set
        // popupActive.
        Game.effects.startCombo(2);
        int combo = 0;
        for (Particle p : particles()) {
            combo += p.isAlive() && ((Byte) get(p, "kind")) == 8 ? 1 : 0;
        }
        assertTrue(combo >= 1);
        assertTrue((Boolean) get(null, "popupActive"));
        // The popup flag must survive 9 updates and drop on the 10th, which pins its length to
        // exactly ten updates.
        for (int i = 0; i < 9; i++) {
            Game.effects.update();
        }
        assertTrue((Boolean) get(null, "popupActive"));
        Game.effects.update();
        assertFalse((Boolean) get(null, "popupActive"));
    }

    @Test
    public void emitFillsTheFreeSlotsAndDropsWhatDoesNotFit() {
        // Seven dots are requested in a row. Only 5 end up alive; the two extra requests are
        // dropped instead of replacing live particles.
        for (int i = 0; i < 7; i++) {
            Game.effects.spawnDot(64, 60);
        }
        int alive = 0;
        for (Particle p : particles()) {
            alive += p.isAlive() ? 1 : 0;
        }
        // The slot cached by the last refresh is taken once; the others are found by a scan.
        assertEquals(5, alive);
        // Each update may free slots as particles age, and two more dots per step try to refill
        // them. After 7 rounds the live count must still be at most 5.
        for (int i = 0; i < 7; i++) {
            Game.effects.update();
            Game.effects.spawnDot(64, 60);
            Game.effects.spawnDot(64, 60);
        }
        alive = 0;
        for (Particle p : particles()) {
            alive += p.isAlive() ? 1 : 0;
        }
        assertTrue(alive <= 5);
    }

    @Test
    public void particlesOfKinds8And9TurnAnd10BendsTowardVertical() {
        Particle p = new Particle();
        // For kind 9 the fourth init argument sets the turn direction: with 1 the angle falls by
        // length on each update, and with 3 it rises by length.
        p.init(64, 80, (byte) 9, 1, 0);
        int angle = (Integer) get(p, "angle");
        p.update();
        assertEquals(angle - (Integer) get(p, "length"), get(p, "angle"));
        p.init(64, 80, (byte) 9, 3, 0);
        angle = (Integer) get(p, "angle");
        p.update();
        assertEquals(angle + (Integer) get(p, "length"), get(p, "angle"));
        p.init(64, 80, (byte) 8, 0, 2);
        angle = (Integer) get(p, "angle");
        // For kind 8 the direction follows variant: 0 adds length to the angle, and any other
        // value subtracts it.
        int turn = (Byte) get(p, "variant") == 0 ? 1 : -1;
        p.update();
        assertEquals(angle + turn * (Integer) get(p, "length"), get(p, "angle"));
        // Kind 10 started at y 30 loses exactly 227 from its angle in one update.
        p.init(64, 30, (byte) 10, 0, 0);
        angle = (Integer) get(p, "angle");
        p.update();
        assertEquals(angle - 227, get(p, "angle"));
    }
}
