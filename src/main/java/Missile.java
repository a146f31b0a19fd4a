/*
 * Models one projectile. initFromSpawn copies a spawn description from a CarBody and applies
 * per-type rules, update moves it once per frame toward its target, resolveHit settles damage
 * where it lands, and paint draws it as a small square. Angles use 4096 units per full turn, as
 * the wraparound in update shows. initFromSpawn sets every field, so an instance can be started
 * again after it lands.
 */
import javax.microedition.lcdui.Graphics;

public final class Missile implements Effect {
    boolean active;
    int startX;
    int startY;
    int targetX;
    int targetY;
    int currentX;
    int currentY;
    int type;
    int speed;
    /**
     * Frames to wait before the missile moves or is drawn.
     */
    int delay;
    int turnRate;
    int heading;
    /**
     * Added to speed each frame after a right shift by 10, so 2048 adds 2 and 4096 adds 4.
     */
    int acceleration;
    int damage;
    boolean facingLeft;
    boolean isPlayerOwned;
    /**
     * Hit radius for player shots and the spread of their marker.
     */
    int range;
    /**
     * When set, the first update after any delay resolves the hit at the target at once.
     */
    boolean detonate;
    public Missile() {
        active = false;
    }
    /**
     * speed, turnRate, acceleration and range come from the CarBody.stats row for the kind. The
     * heading points from start to target, with a half turn added and facingLeft set when the
     * target lies above the start.
     */
    public final void initFromSpawn(CarBody prev) {
        active = true;
        type = prev.kind;
        startX = prev.originX;
        currentX = startX;
        startY = prev.originY;
        currentY = startY;
        targetX = prev.destX;
        targetY = prev.destY;
        speed = CarBody.stats[prev.kind][2];
        delay = 0;
        isPlayerOwned = prev.playerOwned;
        turnRate = CarBody.stats[prev.kind][6];
        damage = prev.damage;
        heading = 1024 - MathUtil.angleOf(targetX - startX, targetY - startY);
        facingLeft = false;
        if (targetY < startY) {
            heading += 2048;
            facingLeft = true;
        }
        acceleration = CarBody.stats[prev.kind][9];
        range = CarBody.stats[prev.kind][13];
        detonate = false;
        // Per-type overrides; the early returns only skip the rest of the switch, and nothing
        // follows it.
        switch (type) {
            case 1:
            case 2:
                // Enemy shots of types 1 and 2 take their speed from MathUtil.randomRange(4, 8)
                // instead of the stats value.
                if (!isPlayerOwned) { speed = MathUtil.randomRange(4, 8); return; }
                break;
            case 3:
            case 4:
                // Types 3 and 4 move at double speed unless the target is above, and a player's
                // type 3 detonates at once.
                if (!facingLeft) speed <<= 1;
                if (type == 3 && isPlayerOwned) { detonate = true; return; }
                break;
            case 5:
            case 6:
                if (isPlayerOwned) { detonate = true; return; }
                break;
            case 7:
            case 8:
                // Types 7 and 8 replace the stats acceleration with 4096 for the player and 2048
                // otherwise.
                if (isPlayerOwned) { acceleration = 4096; return; }
                acceleration = 2048;
                return;
            case 10:
                // Type 10 starts overlay sequence 0 and takes the player's screen position as its
                // start; currentX becomes 0 while currentY keeps the spawn y.
                Game.overlaySprites.startSequence(0, 0, false);
                currentX = 0;
                startX = Game.player.screenX;
                startY = Game.player.screenY;
                break;
            case 13:
                // A player's type 13 aims at a random x on the top row, while an enemy one waits 9
                // frames.
                if (isPlayerOwned) { targetX = MathUtil.randomBelow(128); targetY = 0; return; }
                delay = 9;
                return;
        }
    }
    /**
     * Returns true when the shot was used up by a hit or a special action. Nothing happens while
     * there are no opponents.
     */
    public final boolean resolveHit(int hitX, int hitY) {
        if (Game.cars == null) return false;
        switch (type) {
            // Type 12 ends the current target. A turret loses damage from its lifetime and is
            // cleared when consumeLifetime returns true; a car takes applyDamageInternal(-600,
            // ...) and is cleared. With no target, the shot falls through to the ordinary hit
            // rules.
            case 12:
                if (Game.target != null) {
                    if (Game.target instanceof Turret) {
                        if (((Turret) Game.target).consumeLifetime(damage)) Game.target = null;
                    } else { ((RaceCar) Game.target).applyDamageInternal(-600, (byte) 2, false, true); Game.target = null; }
                    return true;
                }
                break;
            case 13:
                // Type 13 hands off to Game.triggerStrike with the owner flag flipped and counts
                // as used.
                Game.triggerStrike(!isPlayerOwned);
                return true;
        }
        if (isPlayerOwned) Game.shotsFired++;
        if (isPlayerOwned) {
            // The marker lands offset on each axis by range minus a random value; with range 8 and
            // a draw of 3, the offset is 5.
            int halfW = range - MathUtil.randomBelow(range);
            int halfH = range - MathUtil.randomBelow(range);
            if (type == 1 || type == 2) {
                EffectManager.addMarker(hitX + halfW, hitY + halfH, 1);
            }
            for (int i = 0; i < Game.cars.length; i++) {
                // Only the first car that is racing, near the point and is the current target
                // takes damage; types 7 and 8 accept any car. The method returns right after that
                // car.
                if (Game.cars[i].isRacing() && Game.cars[i].isNear(hitX, hitY, range) && (Game.target == Game.cars[i] || type == 7 || type == 8)) {
                    Game.shotsHit++;
                    Game.cars[i].applyDamage(-damage, (byte) 2);
                    return true;
                }
            }
            // A missed player shot still wears down a turret target, yet the method returns false.
            if (Game.target != null && Game.target instanceof Turret) {
                if (((Turret) Game.target).consumeLifetime(damage)) Game.target = null;
            }
        } else {
            // An enemy shot hits when its x falls within half the player's current lane-width
            // entry of the player's screen x.
            int halfW = Game.player.trackWidths[Game.player.centerPose] >> 1;
            if (hitX >= Game.player.screenX - halfW && hitX <= Game.player.screenX + halfW) {
                Game.player.applyDamage(-damage, (byte) 2);
                return true;
            }
        }
        return false;
    }
    /**
     * Flies toward the target (a homing player shot follows Game.target): waits out delay, gains
     * acceleration, turns by at most turnRate (or straight at it when turnRate is 0), and resolves
     * through resolveHit where it lands. A speed of 0 lands at once. heading carries the half turn
     * that facingLeft adds.
     */
    public final void update() {
        if (!active) return;
        if (delay > 0) { delay--; return; }
        if (turnRate > 0 && isPlayerOwned && Game.target != null) {
            targetX = Game.target.getX();
            targetY = Game.target.getY();
        }
        int dx = targetX - currentX;
        int dy = targetY - currentY;
        // The missile lands when it is within one step: with dx 3, dy 4 and speed 5, 25 <= 25, so
        // it resolves at the target point, not at its current position.
        if (detonate || speed <= 0 || dx * dx + dy * dy <= speed * speed) {
            active = false;
            resolveHit(targetX, targetY);
            return;
        }
        int want = 1024 - MathUtil.angleOf(dx, dy);
        int flight = heading - (facingLeft ? 2048 : 0);
        // The masked difference becomes the shortest signed turn, from -2048 to 2047. For example,
        // want 100 and flight 4000 give (-3900)&4095 = 196, a turn of +196 before the turnRate
        // clamp.
        int turn = (want - flight) & 4095;
        if (turn >= 2048) turn -= 4096;
        if (turnRate == 0) flight = want;
        else flight += turn < -turnRate ? -turnRate : (turn > turnRate ? turnRate : turn);
        heading = flight + (facingLeft ? 2048 : 0);
        // Speed grows before the move, so even the first step includes the acceleration.
        speed += acceleration >> 10;
        // The sine or cosine times speed is shifted right by 12 before it is added to the
        // position.
        currentX += MathUtil.sin(flight) * speed >> 12;
        currentY += MathUtil.cos(flight) * speed >> 12;
    }
    /**
     * Nothing is drawn before the delay runs out. The 3x3 square is centred on the current point,
     * with one colour for player shots and another for enemy shots.
     */
    public final void paint(Graphics g) {
        if (!active || delay > 0) return;
        g.setColor(isPlayerOwned ? 0xFFFF00 : 0xFF4000);
        g.fillRect(currentX - 1, currentY - 1, 3, 3);
    }
}
