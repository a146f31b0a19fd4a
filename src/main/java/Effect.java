/**
 * Something the game loop steps once a frame: a car, a missile, the effect manager, a particle.
 */
public interface Effect {
    /**
     * Called once per frame; the race loop calls it for each opponent.
     */
    void update();
}
