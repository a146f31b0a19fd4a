/**
 * Something a shot can lock on to and hit: a car or an object on the track.
 */
public interface Hittable {
    int getX();

    int getY();

    /**
     * Distance in whole segments from the player to this, positive ahead.
     */
    int distanceTo(Hittable other);
}
