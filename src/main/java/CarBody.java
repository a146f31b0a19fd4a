/**
 * A car's weapon and its aim point. kind is the row of stats; x and y are the aim point on screen,
 * origin and dest are set when a shot leaves.
 */
public final class CarBody {
    /**
     * One row a weapon kind. Columns: 0 ammo, 1 cooldown in ms, 2 speed, 5 damage, 6 turn rate, 9
     * acceleration, 13 range; the other columns are not used.
     */
    static final int[][] stats = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {99, 150, 12, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 12},
        {30, 400, 10, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0, 14},
        {10, 800, 6, 0, 0, 80, 0, 0, 0, 0, 0, 0, 0, 16},
        {50, 200, 8, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 18},
        {10, 700, 6, 0, 0, 90, 64, 0, 0, 1024, 0, 0, 0, 14},
        {6, 900, 5, 0, 0, 100, 128, 0, 0, 1024, 0, 0, 0, 14},
        {5, 1500, 4, 0, 0, 60, 0, 0, 0, 4096, 0, 0, 0, 40},
        {4, 2000, 4, 0, 0, 80, 0, 0, 0, 4096, 0, 0, 0, 48},
        {8, 1000, 0, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 16},
        {20, 300, 16, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 10},
        {8, 1000, 0, 0, 0, 60, 0, 0, 0, 0, 0, 0, 0, 16},
        {5, 1200, 0, 0, 0, 150, 0, 0, 0, 0, 0, 0, 0, 8},
        {2, 5000, 8, 0, 0, 300, 0, 0, 0, 0, 0, 0, 0, 24}
    };

    int kind;
    int x;
    int y;
    int ammo;
    int cooldown;
    int damage;
    int originX;
    int originY;
    int destX;
    int destY;
    boolean playerOwned;

    CarBody() {
        // Kind 0 has zero ammo, so trigger does nothing until setMode arms the weapon.
        setMode((byte) 0);
    }

    CarBody(CarBody from) {
        // Copies the weapon and the aim point; origin and dest stay zero, as trigger sets both
        // before every launch.
        kind = from.kind;
        x = from.x;
        y = from.y;
        ammo = from.ammo;
        cooldown = from.cooldown;
        damage = from.damage;
        playerOwned = from.playerOwned;
    }

    /**
     * Arms the weapon of this kind with a full load; kind 0 is no weapon.
     */
    final void setMode(byte mode) {
        // mode indexes stats, so it must be 0 to 13.
        kind = mode;
        ammo = stats[kind][0];
        // A freshly armed weapon can fire on the next trigger.
        cooldown = 0;
        damage = stats[kind][5];
    }

    /**
     * Fires when there is ammo and the cooldown has run out. A player's shot leaves the player's
     * car for the locked target, or straight ahead, or in mode 3 for the aim point; an enemy shot
     * comes down from the top of the play area onto its aim point.
     */
    final void trigger(boolean byPlayer) {
        if (kind == 0 || ammo <= 0 || cooldown > 0) {
            return;
        }
        ammo--;
        // Game.updateRace takes each frame's milliseconds off this; kind 1's 150 ms is three 50 ms
        // frames.
        cooldown = stats[kind][1];
        playerOwned = byPlayer;
        destX = x;
        destY = y;
        if (byPlayer) {
            originX = Game.player.screenX;
            originY = Game.player.screenY;
            if (Game.gameMode != 3) {
                destX = Game.target != null ? Game.target.getX() : originX;
                // With no target the shot goes straight up from the player's car to the horizon
                // row.
                destY = Game.target != null ? Game.target.getY() : Game.HORIZON;
            }
        } else {
            originX = x;
            // Row 23 is the top of the play area.
            originY = 23;
        }
        // Ammo and cooldown are spent even when launch finds no free missile.
        Game.launch(this);
    }
}
