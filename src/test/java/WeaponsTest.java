/*
 * Tests weapons and missiles. start runs a race in a given mode and keeps the first opponent as
 * the only car, with no rival and no track objects. opponentAhead places that opponent ahead of
 * the player so the game locks onto it, and fire presses and releases key 0x20 around one frame.
 * Flight tests run frames until no missile is active. Other tests build a Missile directly from a
 * CarBody through spawn and call resolveHit on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Firing, missile flight, lock-on, rivals that shoot back and the shooting mode.
 */
public class WeaponsTest {
    private RaceCar player;
    private RaceCar opponent;

    @Before
    public void race() {
        start(0);
    }

    /**
     * Game.cars[0] is read after 30 frames and before Game.cars is replaced. Clearing hasRival
     * keeps the opponent from shooting unless a test turns it on, and the empty object list keeps
     * track objects out of the checks.
     */
    private void start(int mode) {
        Emulator.race(mode);
        player = Game.player;
        DrivingTest.run(30);
        opponent = Game.cars[0];
        opponent.hasRival = false;
        Game.cars = new RaceCar[] {opponent};
        Game.standings = new RaceCar[] {player, opponent};
        Game.objects = new Turret[0];
    }

    /**
     * The opponent a segment and a half ahead, in the player's lane, at the player's speed.
     */
    private void opponentAhead() {
        // Positions count 1024 units per segment, and 1536 is a segment and a half. From segment
        // 39 at progress 600, at = 42072: segment (42072 >> 10) % 40 = 1, progress 42072 & 1023 =
        // 88. The modulo wraps the 40-segment track.
        int at = (player.segment << 10) + player.trackProgress + 1536;
        opponent.segment = (at >> 10) % 40;
        opponent.trackProgress = at & 1023;
        opponent.setLane(player.laneIndex, true);
        opponent.trackX = player.trackX;
        opponent.aiBaseSpeed = player.speed;
        opponent.speed = player.speed;
        // The car's private previous-position fields are set to its new place so they match the
        // moved car, and drafting is cleared.
        OpponentsTest.set(opponent, "prevSegment", opponent.segment);
        OpponentsTest.set(opponent, "prevProgress", opponent.trackProgress);
        OpponentsTest.set(opponent, "drafting", false);
        // One frame runs so the game can pick its target before the caller checks Game.target.
        DrivingTest.run(1);
    }

    private static int liveMissiles() {
        int live = 0;
        for (int i = 0; i < Game.missiles.length; i++) {
            live += Game.missiles[i].active ? 1 : 0;
        }
        return live;
    }

    /**
     * The key is released after its frame, so two calls in a row are two separate presses.
     */
    private static void fire() {
        Game.keyDown(0x20);
        DrivingTest.run(1);
        Game.keyUp(0x20);
    }

    @Test
    public void fireSpendsAmmoRespectsTheCooldownAndLaunchesAMissile() {
        int ammo = player.activeWeapon.ammo;
        fire();
        assertEquals(ammo - 1, player.activeWeapon.ammo);
        assertEquals(1, liveMissiles());
        fire();
        // A second press on the next frame spends no ammo. After 4 more frames the third press
        // fires again.
        assertEquals(ammo - 1, player.activeWeapon.ammo);
        DrivingTest.run(4);
        fire();
        assertEquals(ammo - 2, player.activeWeapon.ammo);
    }

    @Test
    public void aShotAtTheLockedOpponentFliesThereAndDamagesIt() {
        opponentAhead();
        assertSame(opponent, Game.target);
        int fuel = opponent.fuel;
        fire();
        // Frames run until the missile is gone, capped at 40 so a shot that never ends cannot hang
        // the test.
        for (int i = 0; i < 40 && liveMissiles() > 0; i++) {
            DrivingTest.run(1);
        }
        assertTrue(opponent.fuel < fuel);
        assertEquals(1, Game.shotsFired);
        assertEquals(1, Game.shotsHit);
    }

    @Test
    public void theTargetMovesOnWhenItDies() {
        opponentAhead();
        assertSame(opponent, Game.target);
        opponent.fuel = 1;
        // The opponent is left with 1 fuel, so this damage kills it; one frame later the lock is
        // cleared.
        opponent.applyDamage(-50, (byte) 2);
        DrivingTest.run(1);
        assertNull(Game.target);
    }

    @Test
    public void droppingWeaponsLeaveAHazardBehind() {
        // start emptied Game.objects, and placeObjects fills it again so the drop has a place at
        // objects.length - Game.DROPS.
        Game.placeObjects();
        player.activeWeapon = player.thirdWeapon;
        fire();
        Turret oil = Game.objects[Game.objects.length - Game.DROPS];
        assertEquals(2, oil.kind);
        assertEquals(player.segment, oil.segment);
        // The third weapon leaves oil (kind 2) on the player's segment and launches no missile.
        assertEquals(0, liveMissiles());
    }

    @Test
    public void anArmedRivalAheadShootsAndHurtsThePlayer() {
        opponentAhead();
        opponent.weapon.setMode((byte) 2);
        opponent.hasRival = true;
        opponent.rivalMode = 1;
        opponent.rivalAmmo = 3;
        opponent.rivalCountdownReset = 100;
        opponent.resetRivalTarget();
        // The rival is moved three segments ahead, and its speed is matched to the player's on
        // each frame so the gap holds. The loop stops at the first loss of fuel, or after 200
        // frames.
        int at = (player.segment << 10) + player.trackProgress + 3 * 1024;
        opponent.segment = (at >> 10) % 40;
        int fuel = player.fuel;
        for (int i = 0; i < 200 && player.fuel == fuel; i++) {
            opponent.speed = player.speed;
            DrivingTest.run(1);
        }
        assertTrue(player.fuel < fuel);
    }

    @Test
    public void inTheShootoutTheKeysMoveTheAimAndShotsHitWhatIsUnderIt() {
        start(3);
        opponentAhead();
        int x = player.activeWeapon.x;
        // In mode 3 the arrow keys move the aim point (activeWeapon.x, y) instead of steering.
        Game.keyDown(Game.KEY_RIGHT);
        DrivingTest.run(3);
        Game.keyUp(Game.KEY_RIGHT);
        assertTrue(player.activeWeapon.x > x);
        player.activeWeapon.x = opponent.screenX;
        player.activeWeapon.y = opponent.screenY;
        DrivingTest.run(1);
        assertSame(opponent, Game.target);
        // The aim is set on the opponent's screen point again after the frame, just before the
        // shot.
        player.activeWeapon.x = opponent.screenX;
        player.activeWeapon.y = opponent.screenY;
        int fuel = opponent.fuel;
        fire();
        for (int i = 0; i < 20 && liveMissiles() > 0; i++) {
            DrivingTest.run(1);
        }
        assertTrue(opponent.fuel < fuel);
    }

    /**
     * The shot goes from (64, 120) to (64, 40), straight up the screen by 80, and initFromSpawn
     * takes its flight from this CarBody.
     */
    private static Missile spawn(int kind, boolean byPlayer) {
        CarBody shot = new CarBody();
        shot.setMode((byte) kind);
        shot.playerOwned = byPlayer;
        shot.originX = 64;
        shot.originY = 120;
        shot.destX = 64;
        shot.destY = 40;
        Missile m = new Missile();
        m.initFromSpawn(shot);
        return m;
    }

    @Test
    public void initFromSpawnSetsEachKindsFlight() {
        Missile enemy = spawn(1, false);
        assertTrue(enemy.speed >= 4 && enemy.speed <= 8);
        assertTrue(spawn(3, true).detonate);
        assertFalse(spawn(3, false).detonate);
        assertTrue(spawn(5, true).detonate);
        assertEquals(4096, spawn(7, true).acceleration);
        // Kind 7 accelerates at 4096 and kind 8 at 2048. Kind 13 from the player aims at y 0, and
        // from an enemy it waits 9.
        assertEquals(2048, spawn(8, false).acceleration);
        Missile strike = spawn(13, true);
        assertEquals(0, strike.targetY);
        assertEquals(9, spawn(13, false).delay);
        // Aimed up the screen, the heading carries the half turn and the sprite faces left.
        Missile up = spawn(2, true);
        // A shot straight up faces left, and its heading's low 12 bits are zero.
        assertTrue(up.facingLeft);
        assertEquals(0, up.heading & 4095);
    }

    @Test
    public void aShotHitsOnlyWhatItMay() {
        opponentAhead();
        Missile shot = spawn(2, true);
        int fuel = opponent.fuel;
        // Not the target: a plain shot misses; a shockwave (7) hits any opponent in range.
        Game.target = null;
        // With no target set, a plain player shot at the opponent's point misses.
        assertFalse(shot.resolveHit(opponent.screenX, opponent.screenY));
        assertTrue(spawn(7, true).resolveHit(opponent.screenX, opponent.screenY));
        assertTrue(opponent.fuel < fuel);
        Game.target = opponent;
        assertTrue(shot.resolveHit(opponent.screenX, opponent.screenY));
        // An enemy shot hits beside the player within half its width, not far off.
        Missile enemy = spawn(2, false);
        fuel = player.fuel;
        assertFalse(enemy.resolveHit(player.screenX + 100, player.screenY));
        // An enemy shot 5 from the player hits and takes fuel; at 100 off it misses.
        assertTrue(enemy.resolveHit(player.screenX + 5, player.screenY));
        assertTrue(player.fuel < fuel);
        Game.cars = null;
        // With Game.cars null, a player shot hits nothing.
        assertFalse(shot.resolveHit(64, 64));
    }
}
