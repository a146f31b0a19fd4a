import javax.microedition.lcdui.Graphics;

/**
 * A short animation at a place on screen, at a place on the track, or on a car: it plays the burst
 * sequences 3 to 10 of EffectManager.effectSprites, one a tick, from its first sequence.
 */
public final class TextPopup {
    boolean active;
    private int x;
    private int y;
    private int sequence;
    private int ticks;
    private int segment;
    private int slot;
    private int height;
    private boolean onTrack;
    private RaceCar car;

    /**
     * At a screen place, starting frame steps into the burst.
     */
    final void show(int style, int x, int y, int frame) {
        // For frame 0 to 8 the burst always ends on sequence 10: frame 2 paints 5, 6, 7, 8, 9, 10.
        start(3 + frame, 8 - frame);
        this.x = x;
        this.y = y;
    }

    /**
     * At a track place: segment, lane slot and height, projected anew each frame.
     */
    final void showStyled(int kind, int segment, int slot, int frame, int height) {
        start(3 + frame, 8 - frame);
        onTrack = true;
        this.segment = segment;
        this.slot = slot;
        this.height = height;
    }

    /**
     * On a car for the given number of ticks, the burst held at its small end.
     */
    final void showForCar(int ticks, RaceCar car) {
        // Starts at 3 and, with a car set, never advances, so it stays small for all the ticks.
        start(3, ticks);
        this.car = car;
    }

    private void start(int sequence, int ticks) {
        active = true;
        // Reset on every start so a reused popup drops an earlier track or car anchor.
        onTrack = false;
        car = null;
        // Clamped to the burst range 3 to 10.
        this.sequence = sequence < 3 ? 3 : (sequence > 10 ? 10 : sequence);
        this.ticks = ticks;
    }

    final void update() {
        if (!active) {
            return;
        }
        // Car popups hold sequence 3; the others advance one a tick and stop at 10.
        if (car == null && sequence < 10) {
            sequence++;
        }
        // Ticks of 0 or less end the popup on the first update.
        if (--ticks <= 0) {
            active = false;
        }
    }

    final void paint(Graphics g) {
        if (!active) {
            return;
        }
        // Car and track popups are placed anew each paint; screen popups keep the x and y from
        // show.
        if (car != null) {
            x = car.screenX;
            y = car.screenY;
        } else if (onTrack) {
            // No drawing in a frame where the track point does not project.
            if (!Game.projectPoint(segment, 0, Game.trackPosForLane(slot), height)) {
                return;
            }
            x = Game.projectedX;
            y = Game.projectedY;
        }
        EffectManager.effectSprites.drawSequence(sequence, x, y, 0);
    }
}
