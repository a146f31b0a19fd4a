import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game canvas and its static state: data reading, the track and the camera, the race, the HUD
 * and the game loop. The game area is 128 x 149 at the canvas's top left; the play area is rows 23
 * to 125, with the HUD above and below it.
 */
public final class Game extends Canvas implements Runnable {

    // Key bits: 0..9 the number keys, then the directions, fire and the soft key.
    static final int KEY_UP = 0x400;
    /**
     * Direction bits sit above bits 0 to 9, which bitsFor gives the number keys, so both kinds can
     * be held at once.
     */
    static final int KEY_DOWN = 0x800;
    static final int KEY_LEFT = 0x1000;
    static final int KEY_RIGHT = 0x2000;
    static final int KEY_FIRE = 0x4000;
    static final int KEY_SOFT = 0x8000;

    /**
     * The loop sleeps out the rest of each 50 ms frame.
     */
    static final int FRAME_MS = 50;
    // Segments held in camera space, from the one behind the player on.
    static final int VIEW = 10;
    /**
     * trackProgress counts 1/1024 of a segment, so progress 512 is SEG_DEPTH / 2 = 1024 deep.
     */
    static final int SEG_DEPTH = 2048;
    // Depth at which the player sits, which gives it scale 4096.
    static final int PLAYER_DEPTH = 2048;
    /**
     * Stored as CAMERA_Z >> 2 = -1434 and read back as -5736, so the road lies below the horizon:
     * at the player's depth 2048 it is at row 45 + 5736 * 25 / 2048 = 115.
     */
    static final int CAMERA_Z = -5734;
    static final int FOCAL = 25;
    static final int HORIZON = 45;

    // Resource ids of /res.
    static final int RES_FONTS = 0;
    /**
     * Each font takes two entries, its sheet and its character table, so fonts 0 and 1 use ids 0
     * to 3.
     */
    static final int RES_INTERFACE = 8;
    static final int RES_SHADOW = 10;
    static final int RES_SMOKE = 11;
    static final int RES_FIRE = 12;
    static final int RES_STRINGS = 13;
    static final int RES_TRACK = 14;

    // String ids the game itself draws.
    static final int STR_SELECT_MODE = 2;
    static final int STR_MODES = 10;
    static final int STR_RACE_OVER = 20;
    static final int STR_PRESS_FIRE = 24;
    static final int STR_LEAVE_RACE = 25;
    static final int STR_SEND_SCORE = 26;
    static final int STR_SEND_FAILED = 27;

    /**
     * Menu index to game mode: mode 3 aims at the aim point, mode 4 races one rival.
     */
    static final int[] MODES = {0, 1, 3, 4};
    static final int STATE_MENU = 10;
    static final int STATE_RACE = 30;
    static final int STATE_BLINK = 32;
    static final int STATE_OVER = 33;
    static final int STATE_RESULTS = 40;

    /**
     * Read by the loop thread and set by start on another, so it must stay volatile for a change
     * to be seen.
     */
    static volatile boolean running;

    // Data reading.
    private static byte[] archive;
    private static String archiveName;
    private static DataInputStream dataIn;
    static Image[][] images;
    static int[] imageIndex;
    static int commonImageBase;
    static int primaryImageBase;
    static int secondaryImageBase;
    static int iconImageBase;
    static int extraImageBase;
    static int[] spriteMetrics;
    private static String[] strings;

    // Sprites and fonts.
    static SpriteSheet[] fonts = new SpriteSheet[2];
    static int currentFont;
    static SpriteSheet shadowSprite;
    static SpriteSheet carSheet;
    static SpriteSheet interfaceSprite;
    static SpriteSheet overlaySprites;
    static SpriteSheet fireSprite;
    static SpriteSheet smokeSprite;
    static int[] scrollPeriods = {4};
    static short[] tileFrames = {0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0, 6, 7};
    static short[] tileFramesAlt = {0, 1, 2, 1, 0, 0, 0, 0, 0, 0, 0, 6, 7};
    static EffectManager effects;

    // Track and lanes.
    static int[][] steerInputs = new int[1][];
    static int[] lapSegments = new int[1];
    static int[][] segmentBounds = new int[1][2];
    static int[][] trackBase = new int[1][1];
    static int[][] trackSegX = new int[1][VIEW];
    static int[][] trackSegY = new int[1][VIEW];
    static int[][] trackSegZ = new int[1][VIEW];
    /**
     * Four quarter points per loaded segment: index (k << 2) + q.
     */
    static int[][] trackCurveA = new int[1][VIEW << 2];
    static int[][] trackCurveB = new int[1][VIEW << 2];
    static int[][] trackCurveC = new int[1][VIEW << 2];
    static int laneSlots = 6;
    static int scrollX = 1024;
    /**
     * 341, so lanes cover -1024 to 1022 and a trackX of 1023 or 1024 clamps into lane 5.
     */
    static int slotWidth = 2048 / 6;
    static int[] laneOccupancy = new int[6];
    private static int raceLaps;
    static final Camera camera = new Camera();
    static int projectedX;
    static int projectedY;
    static int projectedDepth;

    // Race state.
    static RaceCar player;
    static RaceCar[] cars;
    static RaceCar[] standings;
    static RaceCar aiCarRef;
    static int gameMode;
    static int gameState;
    static int stage;
    static boolean paused;
    static long frameDelta;
    static int frameTick;
    static int keyState;
    static int keysPressed;
    private static int heldKeys;
    private static int pressedLatch;
    static int menuState;
    static int menuIndex;
    static int[] difficulty = {0, 0, 0};
    static int difficultyLevel = 1;
    static int[] difficultyMinPct = {50, 60, 70};
    static int[] difficultyMaxPct = {85, 95, 105};
    static int unitSystem = 1;
    static int score;
    static int points;
    private static final int[] bonusTable = {500, 1000, 2500, 5000};
    static int redrawFlags;
    static int activeRivals;
    static int boostTriggered;
    static boolean showRivals;
    static boolean showNames;
    static int hudColor = 0x202020;
    static int hudColorTimer;
    private static long lapStartTime;
    static long bestLapTime;
    private static int stateTimer;
    private static int hitTimer;
    private static int shownSpeed = -1;
    private static int shownGear = -1;

    // Weapons and objects.
    static Hittable target;
    static CarBody defaultWeapon;
    static CarBody defaultSecondWeapon;
    static CarBody defaultThirdWeapon;
    static Missile[] missiles = new Missile[6];
    static int shotsFired;
    static int shotsHit;
    static boolean markersEnabled = true;
    static int aiPickups;
    static int unlockFlags;
    static Turret[] objects = new Turret[0];
    // The track's objects, OBJECT_FIELDS ints each, and the pool for dropped ones after them.
    static final int OBJECT_FIELDS = 11;
    static final int DROPS = 6;
    private static int[] objectData;
    private static int placedObjects;
    static int[][] spriteSpansX = new int[89][2];
    static int[][] spriteSpansY = new int[89][2];

    // The choice popup and what its answer does.
    static final ChoicePopup popup = new ChoicePopup();
    private static int popupAction;
    private static final int ASK_LEAVE = 1;
    private static final int ASK_SEND = 2;

    private Image screen;

    /**
     * The camera: focal length and horizon for the projection, the offsets RaceCar sets (heading,
     * panX, shake, bounce, zoomOffset) and one timed effect at a time, started by addShake.
     */
    static final class Camera {
        int focalLength = FOCAL;
        int horizonY = HORIZON;
        int heading;
        int panX;
        int shake;
        int bounce;
        int zoomOffset;
        int effectTimer;
        int messageId = -1;
        private int strength;
        private int period;
        private int length;

        /**
         * The view swings up and down by strength/32 pixels, one swing each period ticks, for
         * steps swings, fading out. zoom widens the view by zoom/4 percent until it is cleared.
         */
        void addShake(int strength, int period, int steps, int zoom) {
            // messageId holds strength while the effect runs and goes back to -1 when it ends.
            messageId = strength;
            this.strength = strength;
            this.period = period;
            // Counted in calls to update, one per race frame: period 8 and 4 steps last 32 frames.
            length = effectTimer = period * steps;
            zoomOffset = zoom;
        }

        void update() {
            // Integer maths: zoomOffset 400 doubles the focal length to 50, and a zoom under 16
            // changes nothing.
            focalLength = FOCAL + FOCAL * zoomOffset / 400;
            if (shake > 0) {
                shake--;
            }
            if (effectTimer > 0 && --effectTimer == 0) {
                messageId = -1;
            }
        }

        int swing() {
            if (effectTimer <= 0) {
                return 0;
            }
            // Scaled by effectTimer / length, so the swing shrinks linearly to zero as the timer
            // runs out.
            return (strength * MathUtil.sin(effectTimer * 4096 / period) >> 17) * effectTimer / length;
        }
    }

    // ---------------------------------------------------------------- data reading

    private static byte[] readAll(String name) {
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read returns -1 at the end; a missing resource gives a null stream, and its
            // exception is rethrown with the name.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("missing resource " + name);
        }
    }

    /**
     * Makes name the current archive: a count, then each entry as a length and its bytes. With
     * keep it stays read until another archive is opened.
     */
    static void loadDataFile(String name, boolean keep) {
        // With keep false the name is forgotten, so the next call reads the file again even under
        // the same name.
        if (!name.equals(archiveName) || archive == null) {
            archive = readAll(name);
        }
        archiveName = keep ? name : null;
    }

    static byte[] readFileBytes(int index, boolean close) {
        setDataStream(archive);
        byte[] entry = null;
        int count = readInt();
        // Entries have no index, so every entry up to index is read; an index past the end returns
        // the last entry, and a negative index or an empty archive returns null.
        for (int i = 0; i <= index && i < count; i++) {
            entry = readBytes();
        }
        closeStream();
        if (close) {
            closeArchive();
        }
        return entry;
    }

    static void closeArchive() {
        archive = null;
        archiveName = null;
    }

    static byte[] readResource(int id, boolean close) {
        // /res stays loaded across calls until a caller passes close.
        loadDataFile("/res", true);
        return readFileBytes(id, close);
    }

    static void setDataStream(byte[] data) {
        dataIn = new DataInputStream(new ByteArrayInputStream(data));
    }

    static void closeStream() {
        try {
            dataIn.close();
        } catch (Exception e) {
        }
        dataIn = null;
    }

    static int readInt() {
        try {
            return dataIn.readInt();
        } catch (Exception e) {
            throw new RuntimeException("data ends early");
        }
    }

    static int[] readIntArray() {
        int[] values = new int[readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = readInt();
        }
        return values;
    }

    static byte[] readBytes() {
        byte[] values = new byte[readInt()];
        try {
            dataIn.readFully(values);
        } catch (Exception e) {
            throw new RuntimeException("data ends early");
        }
        return values;
    }

    static short[] readShorts() {
        short[] values = new short[readInt()];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = dataIn.readShort();
            }
        } catch (Exception e) {
            throw new RuntimeException("data ends early");
        }
        return values;
    }

    /**
     * Skips n bytes of the current stream.
     */
    static void skipBytes(int n) {
        try {
            dataIn.skipBytes(n);
        } catch (Exception e) {
        }
    }

    static void beginResourceLoad() {
        images = new Image[0][];
        imageIndex = new int[0];
    }

    static void endResourceLoad() {
        closeArchive();
    }

    /**
     * Loads entry group of /img: each image is a count of sizes, smallest first, then each size as
     * PNG bytes. Returns the index of the group's first image.
     */
    static int loadImageGroup(int group, int unused) {
        loadDataFile("/img", true);
        setDataStream(readFileBytes(group, false));
        int count = readInt();
        // images and imageIndex always grow together, so base is both the next id and the next
        // slot.
        int base = imageIndex.length;
        Image[][] grown = new Image[images.length + count][];
        System.arraycopy(images, 0, grown, 0, images.length);
        int[] index = new int[base + count];
        System.arraycopy(imageIndex, 0, index, 0, base);
        for (int i = 0; i < count; i++) {
            Image[] sizes = new Image[readInt()];
            for (int s = 0; s < sizes.length; s++) {
                byte[] png = readBytes();
                sizes[s] = Image.createImage(png, 0, png.length);
            }
            grown[images.length + i] = sizes;
            index[base + i] = images.length + i;
        }
        closeStream();
        images = grown;
        imageIndex = index;
        return base;
    }

    static int readSpriteValue(SpriteSheet sheet, int sequence, int frame) {
        return sheet.getOffsetX(sequence, frame);
    }

    /**
     * Loads a sheet and caches every page of it.
     */
    static SpriteSheet loadSheet(byte[] data) {
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadData(data, 0);
        for (int page = 0; page < sheet.pageCount; page++) {
            sheet.cacheImages(page, 0, -1, -1);
        }
        // Every page is cached above, so the sheet's source data can be let go.
        sheet.release();
        return sheet;
    }

    static String getString(int id) {
        // An unknown id draws as an empty string instead of throwing.
        if (id < 0 || id >= strings.length) {
            return "";
        }
        return strings[id];
    }

    /**
     * Everything that is read once: tables, effects, fonts, sprites, strings and the track.
     */
    static void loadAll() {
        SpriteSheet.scratchPixels = new int[64 * 64];
        MathUtil.loadTables();
        effects = new EffectManager();
        for (int i = 0; i <= 4; i++) {
            effects.handleStage(i);
        }
        for (int i = 0; i < fonts.length; i++) {
            // Font i is entries 2i (the sheet) and 2i + 1 (its character table).
            fonts[i] = loadSheet(readResource(RES_FONTS + (i << 1), false));
            setDataStream(readResource(RES_FONTS + (i << 1) + 1, false));
            fonts[i].loadCharTable(readShorts());
            closeStream();
        }
        interfaceSprite = loadSheet(readResource(RES_INTERFACE, false));
        shadowSprite = loadSheet(readResource(RES_SHADOW, false));
        smokeSprite = loadSheet(readResource(RES_SMOKE, false));
        fireSprite = loadSheet(readResource(RES_FIRE, false));
        setDataStream(readResource(RES_STRINGS, false));
        strings = new String[readInt()];
        try {
            for (int i = 0; i < strings.length; i++) {
                strings[i] = dataIn.readUTF();
            }
        } catch (Exception e) {
            throw new RuntimeException("strings end early");
        }
        closeStream();
        // The last read from /res drops the archive.
        setDataStream(readResource(RES_TRACK, true));
        steerInputs[0] = readIntArray();
        raceLaps = readInt();
        objectData = readIntArray();
        // Object sprite spans: index, left, right, low, high.
        int[] spans = readIntArray();
        for (int i = 0; i < spans.length; i += 5) {
            // Each span index must be below 89, the size of spriteSpansX and spriteSpansY.
            spriteSpansX[spans[i]][0] = spans[i + 1];
            spriteSpansX[spans[i]][1] = spans[i + 2];
            spriteSpansY[spans[i]][0] = spans[i + 3];
            spriteSpansY[spans[i]][1] = spans[i + 4];
        }
        closeStream();
        // One steer input per segment, so their count is the lap length.
        lapSegments[0] = steerInputs[0].length;
        segmentBounds[0][1] = lapSegments[0] - 1;
        for (int i = 0; i < missiles.length; i++) {
            missiles[i] = new Missile();
        }
        defaultWeapon = new CarBody();
        defaultWeapon.setMode((byte) 1);
        defaultSecondWeapon = new CarBody();
        defaultSecondWeapon.setMode((byte) 5);
        defaultThirdWeapon = new CarBody();
        defaultThirdWeapon.setMode((byte) 9);
    }

    // ---------------------------------------------------------------- track and lanes

    static int laneForTrackPos(int x) {
        // Example: x = 0 gives 1024 / 341 = lane 3; anything off the road is clamped to lane 0 or
        // 5.
        int lane = (x + scrollX) / slotWidth;
        return lane < 0 ? 0 : (lane > laneSlots - 1 ? laneSlots - 1 : lane);
    }

    static int trackPosForLane(int lane) {
        // The lane's centre: lane 0 gives -854, lane 5 gives 851.
        return -scrollX + slotWidth * lane + (slotWidth >> 1);
    }

    /**
     * The lane under a point of the track, or -1 off the road.
     */
    static int probeTrack(int x, int segment, int track) {
        if (x < -scrollX || x > scrollX || segment < 0 || segment >= lapSegments[track]) {
            return -1;
        }
        return laneForTrackPos(x);
    }

    static void updateCarLane(RaceCar car) {
        car.laneIndex = laneForTrackPos(car.trackX);
        car.trackProbeX = car.trackX;
        car.trackProbeY = car.segment;
    }

    static boolean isSegmentLoaded(int segment) {
        // k wraps past the end of the lap: lap 100, base 97, segment 2 gives k = 5, which is
        // loaded.
        int k = segment - trackBase[0][0];
        if (k < 0) {
            k += lapSegments[0];
        }
        return k >= 0 && k < VIEW;
    }

    static int lapTotal(int maxLaps) {
        return raceLaps < maxLaps ? raceLaps : maxLaps;
    }

    /**
     * Marks the lanes that overlap left..right with kind, keeping the higher mark: -1 free, 0 a
     * pickup, 1 to 3 hazards, ramps and zones, 4 blocked.
     */
    static void markHazard(int left, int right, int kind) {
        for (int lane = 0; lane < laneSlots; lane++) {
            int start = -scrollX + slotWidth * lane;
            // Inclusive at both ends, so a span that touches a lane border marks both lanes.
            if (start <= right && start + slotWidth >= left && laneOccupancy[lane] < kind) {
                laneOccupancy[lane] = kind;
            }
        }
    }

    /**
     * Fills laneOccupancy for the segment ahead segments in front of car: other cars block their
     * lanes, objects mark their spans.
     */
    static void scanAhead(RaceCar car, int ahead) {
        for (int lane = 0; lane < laneSlots; lane++) {
            laneOccupancy[lane] = -1;
        }
        int segment = (car.segment + ahead) % lapSegments[0];
        // i = -1 stands for the player; cars is null while startRace builds the field.
        for (int i = -1; cars != null && i < cars.length; i++) {
            RaceCar other = i < 0 ? player : cars[i];
            // A car in state 4 is a wreck, as updateRace treats the player's, and blocks nothing.
            if (other != car && other != null && other.raceActive && other.state != 4 && other.segment == segment) {
                int half = other.trackWidths[other.pose];
                markHazard(other.trackX - half, other.trackX + half, 4);
            }
        }
        for (int i = 0; i < objects.length; i++) {
            objects[i].interact(car, ahead, true);
        }
    }

    /**
     * True while one of the player's weapons is empty and so has room for a pickup.
     */
    static boolean slotFree() {
        return player.weapon.ammo <= 0 || player.secondWeapon.ammo <= 0 || player.thirdWeapon.ammo <= 0;
    }

    /**
     * A start gap, in segments behind the player, that no other car holds yet.
     */
    static int pickStartSlot(RaceCar car, int min, int max) {
        for (int gap = min; gap <= max; gap++) {
            boolean taken = false;
            for (int i = 0; cars != null && i < cars.length; i++) {
                // Cars store their gap as a negative startSlot.
                taken |= cars[i] != null && cars[i] != car && cars[i].startSlot == -gap;
            }
            if (!taken) {
                return gap;
            }
        }
        // Every gap is taken, so the random pick can share a gap with another car.
        return MathUtil.randomRange(min, max);
    }

    /**
     * Distance in segments from the player to segment, the short way round the lap.
     */
    static int segmentsFromPlayer(int track, int segment) {
        int d = segment - player.segment;
        // Example: lap 100, player on 98, segment 3 gives -95, which wraps to 5.
        if (d > lapSegments[track] >> 1) {
            d -= lapSegments[track];
        } else if (d < -(lapSegments[track] >> 1)) {
            d += lapSegments[track];
        }
        return d;
    }

    /**
     * Puts each loaded segment into camera space from the player's place: the camera sits on the
     * road's centre line, PLAYER_DEPTH behind the player, looking along the road at the player.
     * Each segment gets its start at four quarter points (trackCurveA/B/C, a quarter of depth, x
     * and z) and its span (trackSegX/Y/Z). A positive curve bends the road to the left.
     */
    static void updateView() {
        int lap = lapSegments[0];
        // k = 0 is the segment behind the player, so the player's own segment is k = 1.
        int base = player.segment - 1;
        if (base < 0) {
            base += lap;
        }
        trackBase[0][0] = base;
        // At progress 0 the player's segment starts at PLAYER_DEPTH; at progress 512 it starts at
        // 1024, so the road slides towards the camera.
        int depth = PLAYER_DEPTH - SEG_DEPTH - (SEG_DEPTH * player.trackProgress >> 10);
        int x = 0;
        int direction = 0;
        for (int k = 0; k < VIEW; k++) {
            if (k >= 2) {
                // Segments 0 and 1 stay straight under the camera; each later segment turns by the
                // steer input of the one before it, negated so a positive input bends left.
                direction -= steerInputs[0][(base + k - 1) % lap];
            }
            trackSegX[0][k] = direction;
            trackSegY[0][k] = SEG_DEPTH;
            trackSegZ[0][k] = 0;
            for (int q = 0; q < 4; q++) {
                // The shift applies to the whole sum: stored values are a quarter of the true
                // ones, and readers shift them back, losing the low two bits.
                trackCurveA[0][(k << 2) + q] = depth + q * SEG_DEPTH / 4 >> 2;
                // Within a segment x moves in a straight line, so the road bends only at segment
                // borders.
                trackCurveB[0][(k << 2) + q] = x + q * direction / 4 >> 2;
                trackCurveC[0][(k << 2) + q] = CAMERA_Z >> 2;
            }
            depth += SEG_DEPTH;
            x += direction;
        }
        // The heading only moves while the player has speed; drawRoad scrolls the hills by it.
        camera.heading += steerInputs[0][player.segment] * (int) frameDelta * player.speed >> 22;
    }

    /**
     * Projects a place on the track (segment, progress in it, trackX, height) into projectedX/Y,
     * with its depth in projectedDepth. False when the segment is not loaded or the place lies behind the camera.
     */
    static boolean projectPoint(int segment, int progress, int x, int height) {
        if (!isSegmentLoaded(segment)) {
            return false;
        }
        int k = segment - trackBase[0][0];
        if (k < 0) {
            k += lapSegments[0];
        }
        // Only the first quarter point is used; across the segment depth and x move linearly with
        // progress.
        int depth = (trackCurveA[0][k << 2] << 2) + (trackSegY[0][k] * progress >> 10);
        // Also keeps the divisions below off zero.
        if (depth <= 0) {
            return false;
        }
        projectedDepth = depth;
        // Track x is scaled by 4 like the road: at depth 2048 the road edge trackX 1024 falls 4096
        // * 25 / 2048 = 50 pixels off centre.
        int camX = (trackSegX[0][k] * progress >> 10) + (x + trackCurveB[0][k << 2] << 2);
        projectedX = 64 + camX * camera.focalLength / depth;
        projectedY = camera.horizonY - ((trackCurveC[0][k << 2] << 2) + (height << 2)) * camera.focalLength / depth;
        return true;
    }

    // ---------------------------------------------------------------- race state

    static void refreshStandings() {
        // null until startRace has built the field.
        if (standings == null) {
            return;
        }
        int playerPlace = player.racePosition;
        int playerIndex = 0;
        // Insertion sort, most progress first; ties keep last frame's order.
        for (int i = 1; i < standings.length; i++) {
            RaceCar car = standings[i];
            int j = i - 1;
            while (j >= 0 && progress(standings[j]) < progress(car)) {
                standings[j + 1] = standings[j];
                j--;
            }
            standings[j + 1] = car;
        }
        while (standings[playerIndex] != player) {
            playerIndex++;
        }
        for (int i = 0; i < standings.length; i++) {
            RaceCar car = standings[i];
            // A car the player has just passed counts the pass, which lets it draft.
            if (car != player && car.racePosition < playerPlace && i > playerIndex) {
                car.passCount++;
            }
            car.racePosition = i;
            // Only opponents finish here; the player's race ends through updateLapDisplay.
            if (car != player && car.lapCount >= lapTotal(5)) {
                car.finished = true;
            }
        }
        redrawFlags |= 2;
    }

    private static int progress(RaceCar car) {
        // Example: lap 2 of a 100-segment lap, segment 5, progress 512 gives 205 * 1024 + 512 =
        // 210432.
        return ((car.lapCount * lapSegments[0] + car.segment) << 10) + car.trackProgress;
    }

    /**
     * Score for a wreck (level 0) or a combo (1 to 3), which also starts the combo effect.
     */
    static int awardBonus(int level) {
        redrawFlags |= 2;
        if (level > 0) {
            effects.startCombo(level);
        }
        // level must be 0 to 3: a wreck pays 500.
        return bonusTable[level];
    }

    static void refreshScore() {
        redrawFlags |= 2;
    }

    static void recordLapTime() {
        long now = System.currentTimeMillis();
        long lapTime = now - lapStartTime;
        // A best of 0 means no lap has been timed yet.
        if (bestLapTime == 0 || lapTime < bestLapTime) {
            bestLapTime = lapTime;
        }
        lapStartTime = now;
    }

    /**
     * Called at each of the player's laps: after the last one the race is over.
     */
    static void updateLapDisplay() {
        redrawFlags |= 1;
        // The state check keeps later laps from restarting the end timer.
        if (player.lapCount >= lapTotal(5) && gameState != STATE_OVER) {
            gameState = STATE_OVER;
            stateTimer = 0;
        }
    }

    /**
     * A crash tone, low for the player's car, high for an opponent's.
     */
    static void playCrash(int who) {
        try {
            // Tone failures are ignored so sound never stops the game.
            Manager.playTone(who < 0 ? 48 : 72, 150, 80);
        } catch (Exception e) {
        }
    }

    /**
     * A burst of the given size at a wrecked car.
     */
    static void showPopup(int size, RaceCar car) {
        effects.spawnBurst(car.screenX, car.screenY, 2048, size / 10);
    }

    /**
     * An air strike: an enemy one hits the player, the player's hits every opponent on screen.
     */
    static void triggerStrike(boolean enemy) {
        // The strike's damage is kind 13's column 5, negated; the repair pickup calls applyDamage
        // with +150.
        int damage = -CarBody.stats[13][5];
        if (enemy) {
            player.applyDamage(damage, (byte) 2);
            return;
        }
        for (int i = 0; i < cars.length; i++) {
            if (cars[i].isRacing()) {
                cars[i].applyDamage(damage, (byte) 2);
            }
        }
    }

    static boolean canCollect(int segment) {
        return isSegmentLoaded(segment) && gameState != STATE_OVER;
    }

    /**
     * Item 0 nitro, 1 repair, 2 refills the weapons, 3 a score bonus, 4 to 6 arm a weapon.
     */
    static void collectItem(int itemId) {
        effects.spawnDot(player.screenX, player.screenY - 10);
        switch (itemId) {
            case 0:
                player.addNitro((byte) 1);
                break;
            case 1:
                player.applyDamage(150, (byte) 3);
                break;
            case 2:
                // A car's weapons refill to their kind's full load; an unarmed slot stays at 0.
                player.weapon.ammo = CarBody.stats[player.weapon.kind][0];
                player.secondWeapon.ammo = CarBody.stats[player.secondWeapon.kind][0];
                player.thirdWeapon.ammo = CarBody.stats[player.thirdWeapon.kind][0];
                break;
            case 3:
                score += awardBonus(0);
                break;
            default:
                giveItem(player, itemId);
                break;
        }
    }

    /**
     * Items 4 to 6 arm the car's weapon with rockets, homing rockets or a shockwave.
     */
    static void giveItem(RaceCar car, int itemId) {
        // Items 4 to 6 become kinds 5 to 7.
        car.weapon.setMode((byte) (itemId + 1));
        if (car != player) {
            car.hasRival = true;
        }
    }

    /**
     * Aimed weapons need the target in their range before they are let go.
     */
    static boolean canReleaseRival(CarBody weapon) {
        // Oil, mines and kind 12 have speed 0 and are never held back for range.
        return CarBody.stats[weapon.kind][13] > 0 && CarBody.stats[weapon.kind][2] > 0;
    }

    static boolean rivalInRange(RaceCar car) {
        // Column 13 doubled is a horizontal pixel reach: kind 1 reaches 24 pixels.
        return Math.abs(car.weapon.x - player.screenX) <= CarBody.stats[car.weapon.kind][13] << 1;
    }

    /**
     * Hands a shot to a free missile; oil (9) and spikes (11) are dropped on the track instead.
     */
    static void launch(CarBody shot) {
        if (shot.kind == 9 || shot.kind == 11) {
            RaceCar owner = player;
            // An opponent's drop belongs to the car whose first weapon it is; the player's, or one
            // no car claims, drops at the player.
            for (int i = 0; !shot.playerOwned && i < cars.length; i++) {
                if (cars[i].weapon == shot) {
                    owner = cars[i];
                }
            }
            // Kind 11 drops hazard 1 and kind 9 hazard 2.
            drop(owner, shot.kind == 11 ? 1 : 2);
            return;
        }
        // With all six missiles in flight the shot is lost.
        for (int i = 0; i < missiles.length; i++) {
            if (!missiles[i].active) {
                missiles[i].initFromSpawn(shot);
                return;
            }
        }
    }

    /**
     * Sets out the track's objects for a race. A record is kind, segment, lane slot, sprite, value
     * (the item of a pickup, the boost level of a ramp), ratio (-1 none), decay, tag, linkId, flags
     * (1 locked, 2 reversed) and subMode.
     */
    static void placeObjects() {
        // A trailing part record is left out by the integer division; the DROPS slots follow the
        // placed objects.
        placedObjects = objectData.length / OBJECT_FIELDS;
        objects = new Turret[placedObjects + DROPS];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = new Turret();
        }
        for (int i = 0; i < placedObjects; i++) {
            Turret o = objects[i];
            int r = i * OBJECT_FIELDS;
            o.kind = objectData[r];
            o.startSegment = o.segment = objectData[r + 1];
            o.slot = objectData[r + 2];
            o.spriteIndex = objectData[r + 3];
            o.itemId = objectData[r + 4];
            // Field 4 is read both as an item and as a boost level, truncated to a byte.
            o.boostLevel = (byte) objectData[r + 4];
            o.hasDamage = o.kind == 3 && objectData[r + 4] > 0;
            o.ratio = objectData[r + 5];
            o.decay = objectData[r + 6];
            o.tag = objectData[r + 7];
            o.linkId = objectData[r + 8];
            o.locked = (objectData[r + 9] & 1) != 0;
            o.reversed = (objectData[r + 9] & 2) != 0;
            o.subMode = objectData[r + 10];
            o.centerX = o.baseX = trackPosForLane(o.slot);
        }
    }

    /**
     * A car drops a hazard of kind 1 or 2 where it is, into a free slot of the pool.
     */
    static void drop(RaceCar car, int kind) {
        for (int i = placedObjects; i < objects.length; i++) {
            // With the pool full nothing is dropped.
            if (objects[i].kind == -1 || objects[i].done) {
                objects[i].setup(car, kind);
                return;
            }
        }
    }

    /**
     * Checks every live object against every car and works out its place on screen.
     */
    private static void updateObjects() {
        for (int i = 0; i < objects.length; i++) {
            Turret o = objects[i];
            if (o.kind == -1 || o.done) {
                continue;
            }
            for (int c = -1; c < cars.length; c++) {
                // Every car, the player first.
                o.interact(c < 0 ? player : cars[c], 0, false);
            }
            // visible is what updateTarget reads for objects.
            o.visible = projectPoint(o.segment, o.progress, objectX(o), o.offsetY);
            o.posX = projectedX;
            o.posY = projectedY;
        }
    }

    private static int objectX(Turret o) {
        if (o.kind == 0) {
            return trackPosForLane(o.slot);
        }
        if (o.kind == 1 || o.kind == 2) {
            return o.centerX;
        }
        // Other objects stand at the middle of their sprite span.
        return o.baseX + o.offsetX + (spriteSpansX[o.spriteIndex][0] + spriteSpansX[o.spriteIndex][1] >> 1);
    }

    /**
     * Each live object on screen as a block of its span, scaled by its depth, standing on its
     * place: pickups yellow, dropped hazards black, ramps and zones brown, obstacles grey.
     */
    private static void drawObjects(Graphics g) {
        for (int i = 0; i < objects.length; i++) {
            Turret o = objects[i];
            if (o.kind == -1 || o.done || !projectPoint(o.segment, o.progress, objectX(o), o.offsetY)) {
                continue;
            }
            int width;
            int height;
            if (o.kind >= 3) {
                width = spriteSpansX[o.spriteIndex][1] - spriteSpansX[o.spriteIndex][0];
                height = spriteSpansY[o.spriteIndex][1] - spriteSpansY[o.spriteIndex][0];
            } else {
                // Pickups fill a lane and stand 100 high; hazard 1 fills a lane, hazard 2 half of
                // one, both 20 high.
                width = o.kind == 0 ? slotWidth : slotWidth >> (o.kind == 1 ? 0 : 1);
                height = o.kind == 0 ? 100 : 20;
            }
            // Same scale as projectPoint: a 341-wide lane at depth 2048 is 1364 * 25 / 2048 = 16
            // pixels; the +1 keeps at least one row.
            width = (width << 2) * camera.focalLength / projectedDepth;
            height = (height << 2) * camera.focalLength / projectedDepth + 1;
            g.setColor(o.kind == 0 ? 0xF0D000 : (o.kind < 3 ? 0x101010 : (o.kind == 3 ? 0x805020 : 0x909090)));
            g.fillRect(projectedX - (width >> 1), projectedY - height, width, height);
        }
    }

    /**
     * Keeps target on a live car or armed object ahead of the player on screen: in mode 3 the one
     * nearest the aim point, else the nearest one, kept until it dies.
     */
    static void updateTarget() {
        // A dead car or a disarmed object is dropped first.
        if (target instanceof RaceCar ? !((RaceCar) target).isRacing() : target != null && !((Turret) target).isArmed()) {
            target = null;
        }
        // Outside mode 3 a live target is kept; mode 3 picks again each frame.
        if (target != null && gameMode != 3) {
            return;
        }
        Hittable best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = -objects.length; i < cars.length; i++) {
            // Negative i walks the objects: -1 is objects[0] and -objects.length the last.
            Hittable h = i < 0 ? (Hittable) objects[-1 - i] : cars[i];
            boolean live = i < 0 ? objects[-1 - i].isArmed() && objects[-1 - i].visible : cars[i].isRacing();
            // Only things above the player on screen, that is ahead of it.
            if (!live || h.getY() >= player.screenY) {
                continue;
            }
            int distance = gameMode == 3
                ? Math.abs(h.getX() - player.activeWeapon.x) + Math.abs(h.getY() - player.activeWeapon.y)
                : player.screenY - h.getY();
            if (distance < bestDistance) {
                best = h;
                bestDistance = distance;
            }
        }
        target = best;
    }

    /**
     * Arms every other opponent with a weapon that it aims and fires at the player.
     */
    private static void armRivals() {
        for (int i = 0; i < cars.length; i++) {
            RaceCar car = cars[i];
            // Mode 4 arms its single rival; otherwise the odd cars. i % 3 picks kind 1, 3 or 5:
            // car 1 gets 3, car 3 gets 1.
            if (gameMode == 4 || (i & 1) == 1) {
                car.weapon.setMode((byte) (i % 3 == 0 ? 1 : (i % 3 == 1 ? 3 : 5)));
                car.hasRival = true;
                car.rivalMode = i & 1;
                car.rivalAmmo = 3;
                car.rivalCountdownReset = 4000;
                car.resetRivalTarget();
            }
        }
    }

    /**
     * Starts a race in the given mode: the player's car, the opponents and the standings.
     */
    static void startRace(int mode) {
        // leaveRace lets the effects' sprites go, so they are built again here.
        if (EffectManager.effectSprites == null) {
            for (int i = 0; i <= 4; i++) {
                effects.handleStage(i);
            }
        }
        gameMode = mode;
        stage = 0;
        score = 0;
        points = 0;
        shotsFired = 0;
        shotsHit = 0;
        activeRivals = 0;
        target = null;
        paused = false;
        hitTimer = 0;
        EffectManager.showHitIndicator(0, 0, -1);
        // Cleared before the new cars are built, so the code that skips a null list sees none of
        // the last race's cars.
        cars = null;
        standings = null;
        camera.heading = 0;
        camera.panX = 0;
        camera.zoomOffset = 0;
        for (int i = 0; i < missiles.length; i++) {
            missiles[i].active = false;
        }
        trackBase[0][0] = 0;
        placeObjects();
        player = new RaceCar(0, 0, 0);
        player.loadCarData();
        loadDataFile(RaceCar.carAssetPaths[player.carType], true);
        // Reading the sheet with close drops the car's archive.
        carSheet = loadSheet(readFileBytes(0, true));
        player.resetRace();
        int count = mode == 4 ? 1 : (mode == 3 ? 4 : 5);
        cars = new RaceCar[count];
        aiCarRef = null;
        for (int i = 0; i < count; i++) {
            // Types for cars 0 to 4 are 1, 4, 7, 2, 5; type 4 is kept for the mode 4 rival and
            // becomes 2 elsewhere.
            int type = mode == 4 ? 4 : (i * 3 + 1) % 8;
            if (type == 4 && mode != 4) {
                type = 2;
            }
            RaceCar car = new RaceCar(1, type, i);
            // The car's tables come from its data; its top speed stays the one the constructor
            // takes from the player's and the difficulty.
            int topSpeed = car.topSpeed;
            car.loadCarStats(false);
            car.topSpeed = topSpeed;
            // 85% of top speed for the first car, 3 points more per car: 97% for car 4.
            car.aiBaseSpeed = car.topSpeed * (85 + i * 3) / 100;
            cars[i] = car;
            car.startAiRace(player.segment + 1 + i, 0);
        }
        if (mode == 4) {
            aiCarRef = cars[0];
        }
        armRivals();
        // The player plus every opponent, in start order until the first sort.
        standings = new RaceCar[count + 1];
        standings[0] = player;
        System.arraycopy(cars, 0, standings, 1, count);
        refreshStandings();
        EffectManager.resetPopups();
        updateView();
        lapStartTime = System.currentTimeMillis();
        bestLapTime = 0;
        // All bits, so both HUD bars are drawn in full.
        redrawFlags = 255;
        gameState = STATE_RACE;
    }

    // ---------------------------------------------------------------- the loop

    static void keyDown(int bits) {
        heldKeys |= bits;
        // The latch keeps a tap that is released before the next tick.
        pressedLatch |= bits;
    }

    static void keyUp(int bits) {
        heldKeys &= ~bits;
    }

    /**
     * One frame: input, then the update of the current state.
     */
    static void tick(long delta) {
        frameDelta = delta;
        frameTick++;
        // keysPressed holds only this frame's new presses; keyState also counts keys still held.
        keysPressed = pressedLatch;
        keyState = heldKeys | pressedLatch;
        pressedLatch = 0;
        // The popup is modal: while it is up nothing else updates.
        if (menuState == 3) {
            popup.update();
            if (popup.isConfirmed()) {
                menuState = 0;
                answer(popup.isNotDefaultSelected());
            }
            return;
        }
        switch (gameState) {
            case STATE_MENU:
                updateMenu();
                break;
            case STATE_RACE:
            case STATE_BLINK:
            case STATE_OVER:
                updateRace();
                break;
            case STATE_RESULTS:
                // 0x20 is key 5 (1 << 5), which works as fire.
                if ((keysPressed & (KEY_FIRE | 0x20)) != 0) {
                    ask(ASK_SEND, STR_SEND_SCORE);
                }
                break;
            default:
                break;
        }
    }

    private static void ask(int action, int text) {
        popupAction = action;
        popup.show(getString(text), 0, 60, false, true);
    }

    /**
     * Acts on the confirmed popup: leave or resume the race, send the score or not.
     */
    private static void answer(boolean yes) {
        int action = popupAction;
        // Cleared before acting, so one answer acts only once.
        popupAction = 0;
        if (action == ASK_LEAVE) {
            paused = false;
            if (yes) {
                leaveRace();
            }
        } else if (action == ASK_SEND) {
            // Either answer leaves the race; only yes sends the score.
            leaveRace();
            if (yes) {
                NetSession.send(RaceMidlet.instance.scoreServer(), score);
            }
        }
    }

    /**
     * The score server's answer, or the failure, in a one-choice popup.
     */
    static void showServerAnswer(HttpFetcher fetcher) {
        // Action 0, so confirming this popup does nothing more.
        popupAction = 0;
        popup.show(fetcher.failed || fetcher.result == null ? getString(STR_SEND_FAILED) : fetcher.result, 0, 60, true, true);
    }

    /**
     * Back to the mode choice; the effects' sprites and pools are let go until the next race.
     */
    private static void leaveRace() {
        EffectManager.releaseResources();
        gameState = STATE_MENU;
    }

    private static void updateMenu() {
        // Keys 2 (0x4) and 8 (0x100) move like up and down; adding MODES.length - 1 keeps the
        // index from going negative.
        if ((keysPressed & (KEY_UP | 0x4)) != 0) {
            menuIndex = (menuIndex + MODES.length - 1) % MODES.length;
        }
        if ((keysPressed & (KEY_DOWN | 0x100)) != 0) {
            menuIndex = (menuIndex + 1) % MODES.length;
        }
        if (menuIndex < 0) {
            menuIndex = 0;
        }
        if ((keysPressed & (KEY_FIRE | 0x20)) != 0) {
            startRace(MODES[menuIndex]);
        }
    }

    static void updateRace() {
        // The race can only be left from STATE_RACE, not while blinking or over.
        if (gameState == STATE_RACE && (keysPressed & KEY_SOFT) != 0) {
            paused = true;
            ask(ASK_LEAVE, STR_LEAVE_RACE);
            return;
        }
        if (paused) {
            return;
        }
        int dt = (int) frameDelta;
        if (gameState == STATE_OVER) {
            // The race is over: the player's car brakes to a stop.
            keyState = KEY_DOWN;
            stateTimer += dt;
            if (stateTimer > 3000) {
                gameState = STATE_RESULTS;
                redrawFlags = 255;
            }
        }
        // Key 0 (0x1); mode 3 keeps the weapon fixed.
        if ((keysPressed & 0x1) != 0 && gameMode != 3) {
            // 0 picks the next of the player's three weapons.
            player.activeWeapon = player.activeWeapon == player.weapon ? player.secondWeapon
                : (player.activeWeapon == player.secondWeapon ? player.thirdWeapon : player.weapon);
        }
        if ((keysPressed & (KEY_FIRE | 0x20)) != 0 && gameState != STATE_OVER) {
            player.activeWeapon.trigger(true);
        }
        // Fuel and height are taken before the update so a hit and a landing can be told
        // afterwards.
        int fuel = player.fuel;
        boolean airborne = player.heightOffset > 0;
        player.update();
        player.updateSteerAngle();
        updateEach(cars);
        // The view follows the player's new segment and must be built before any car or object is
        // projected.
        updateView();
        player.updatePosition();
        for (int i = 0; i < cars.length; i++) {
            cars[i].updatePosition();
        }
        updateObjects();
        // updateTarget reads the visible flags updateObjects has just set.
        updateTarget();
        refreshStandings();
        // Each pair once, an opponent first: RaceCar scores a rear hit when the car hit is this
        // one and the player the other.
        for (int i = 0; i < cars.length; i++) {
            for (int j = -1; j < i; j++) {
                cars[i].handleCollision(j < 0 ? player : cars[j]);
            }
        }
        for (int i = -1; i < cars.length; i++) {
            RaceCar car = i < 0 ? player : cars[i];
            // The first weapon always cools; a second or third weapon cools only while it is the
            // active one.
            car.weapon.cooldown -= dt;
            if (car.activeWeapon != car.weapon) {
                car.activeWeapon.cooldown -= dt;
            }
        }
        effects.update();
        for (int i = 0; i < missiles.length; i++) {
            boolean flying = missiles[i].active;
            missiles[i].update();
            // A missile that stopped this frame leaves a spark where it ended.
            if (flying && !missiles[i].active) {
                effects.spawnSpark(missiles[i].currentX, missiles[i].currentY, 4);
            }
        }
        if (airborne && player.heightOffset == 0) {
            effects.spawnRing(player.screenX, player.screenY, 3, 2048);
        }
        // The hit indicator shows over the player when it takes damage, stronger for more.
        if (player.fuel < fuel) {
            // Strength grows by one per 20 fuel lost, up to 6: a loss of 45 gives 3.
            EffectManager.showHitIndicator(player.screenX, player.screenY - 12, 1 + Math.min(5, (fuel - player.fuel) / 20));
            hitTimer = 1000;
        }
        if (hitTimer > 0) {
            EffectManager.setPosition(player.screenX, player.screenY - 12);
            hitTimer -= dt;
            if (hitTimer <= 0) {
                EffectManager.showHitIndicator(0, 0, -1);
            }
        }
        camera.update();
        if (boostTriggered != 0) {
            boostTriggered = 0;
            effects.spawnFlash(player.screenX, player.screenY, 0xFFFFFF, 8);
        }
        // Bit 0x20 redraws only the bottom bar, and only when speed or gear change.
        if (player.getSpeedKmh() != shownSpeed || player.getGear() != shownGear) {
            shownSpeed = player.getSpeedKmh();
            shownGear = player.getGear();
            redrawFlags |= 0x20;
        }
        if (player.state == 4 && (gameState == STATE_RACE || gameState == STATE_BLINK)) {
            // The player's wreck: after a moment it starts again blinking, or the race ends.
            stateTimer += dt;
            if (stateTimer > 1500) {
                stateTimer = 0;
                if (player.remainingLives > 0) {
                    player.resetRace();
                    gameState = STATE_BLINK;
                } else {
                    gameState = STATE_OVER;
                }
            }
        } else if (gameState == STATE_BLINK && player.blinkTimer <= 0) {
            gameState = STATE_RACE;
        }
    }

    private static void updateEach(Effect[] list) {
        for (int i = 0; i < list.length; i++) {
            list[i].update();
        }
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        setFullScreenMode(true);
        loadAll();
        gameState = STATE_MENU;
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Delta is the real time since the last frame, so a slow frame moves everything
            // further.
            tick(now - last);
            last = now;
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            try {
                // At least 1 ms, so the loop yields even when a frame runs late.
                Thread.sleep(spent < FRAME_MS ? FRAME_MS - spent : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void keyPressed(int code) {
        keyDown(bitsFor(code));
    }

    protected void keyReleased(int code) {
        keyUp(bitsFor(code));
    }

    private int bitsFor(int code) {
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            // MIDP's KEY_NUM0 to KEY_NUM9 are consecutive codes, so the keys get bits 0 to 9.
            return 1 << (code - KEY_NUM0);
        }
        // Both codes give the one soft key bit.
        if (code == -6 || code == -7) {
            return KEY_SOFT;
        }
        // getGameAction throws for a code that is not a valid key.
        try {
            switch (getGameAction(code)) {
                case UP:
                    return KEY_UP;
                case DOWN:
                    return KEY_DOWN;
                case LEFT:
                    return KEY_LEFT;
                case RIGHT:
                    return KEY_RIGHT;
                case FIRE:
                    return KEY_FIRE;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- drawing

    static void setFont(int font) {
        currentFont = font;
    }

    /**
     * Picks the colour page of the current font.
     */
    static void setFontPage(int page) {
        fonts[currentFont].setPage(page);
    }

    static void drawText(String text, int x, int y, int anchor) {
        // The font draws one glyph per byte, in the platform's default encoding.
        fonts[currentFont].renderBytes(text.getBytes(), x, y, anchor, null);
    }

    static void drawStringId(Graphics g, int id, int x, int y, int anchor) {
        SpriteSheet.canvas = g;
        drawText(getString(id), x, y, anchor);
    }

    /**
     * A badge: the common plate with string id on it, anchored at x, y.
     */
    static void drawBadge(Graphics g, int id, int x, int y, int anchor) {
        // Size 0, the smallest, of the common plate.
        Image plate = images[imageIndex[commonImageBase]][0];
        g.drawImage(plate, x, y, anchor);
        drawStringId(g, id, x, y - (plate.getHeight() >> 1), 3);
    }

    /**
     * An opponent's car: the tile of image group 1 in the size nearest its scale, with a sprite
     * transform, standing on x, y.
     */
    static void drawTile(Graphics g, short tile, int scale, int x, int y, int transform) {
        Image[] sizes = images[imageIndex[primaryImageBase + tile]];
        // Scale 4096 picks the largest size: with 4 sizes, scale 4096 gives 3 and 2048 gives 1,
        // and anything under 1024 gives 0.
        int size = (scale * sizes.length >> 12) - 1;
        size = size < 0 ? 0 : (size >= sizes.length ? sizes.length - 1 : size);
        Image image = sizes[size];
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Frame phase of an overlay animation, lifted onto the car's roof by its scale.
     */
    static void drawScrolling(Graphics g, SpriteSheet sheet, int scale, int x, int y, int flags, int phase, int period) {
        // The lift is 12 pixels at scale 4096 and 6 at 2048.
        sheet.drawSequence(phase % period, x, y - (12 * scale >> 12), flags);
    }

    /**
     * Loads attachment point `point` of the car's pose into RaceCar.spriteOffsets: points are the
     * offsets of the first six frames of each pose of the car sheet.
     */
    static void setCarFrame(RaceCar car, int point) {
        RaceCar.spriteOffsets[0] = carSheet.getOffsetX(car.pose, point);
        RaceCar.spriteOffsets[1] = carSheet.getOffsetY(car.pose, point);
    }

    protected void paint(Graphics g) {
        if (screen == null) {
            screen = Image.createImage(128, 149);
            // A new buffer is blank, so every HUD part must be drawn.
            redrawFlags = 255;
        }
        // Drawing into the buffer lets HUD bars that are not redrawn keep their pixels from
        // earlier frames.
        render(screen.getGraphics());
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    static void render(Graphics g) {
        SpriteSheet.canvas = g;
        g.setClip(0, 0, 128, 149);
        switch (gameState) {
            case STATE_MENU:
                drawMenu(g);
                break;
            case STATE_RACE:
            case STATE_BLINK:
            case STATE_OVER:
                drawRace(g);
                break;
            case STATE_RESULTS:
                drawResults(g);
                break;
            default:
                g.setColor(0);
                g.fillRect(0, 0, 128, 149);
                break;
        }
        // Drawn last, over the whole screen.
        if (menuState == 3) {
            popup.paint(g);
        }
    }

    /**
     * A full screen with a title in the large font; leaves the small font selected.
     */
    private static void drawTitle(Graphics g, int id, int y) {
        g.setColor(0x101830);
        g.fillRect(0, 0, 128, 149);
        setFont(1);
        setFontPage(0);
        drawStringId(g, id, 64, y, 3);
        setFont(0);
        setFontPage(0);
    }

    private static void drawMenu(Graphics g) {
        drawTitle(g, STR_SELECT_MODE, 30);
        for (int i = 0; i < MODES.length; i++) {
            setFontPage(i == menuIndex ? 1 : 0);
            drawStringId(g, STR_MODES + i, 64, 60 + i * 16, 3);
        }
        setFontPage(0);
    }

    private static void drawResults(Graphics g) {
        drawTitle(g, STR_RACE_OVER, 24);
        drawText("POS " + (player.racePosition + 1) + "/" + standings.length, 64, 50, 3);
        drawText("SCORE " + score, 64, 66, 3);
        drawText("HITS " + shotsHit + "/" + shotsFired, 64, 82, 3);
        // Seconds and tenths: 83456 ms shows as 83.4.
        drawText("BEST LAP " + bestLapTime / 1000 + "." + bestLapTime / 100 % 10, 64, 98, 3);
        drawStringId(g, STR_PRESS_FIRE, 64, 130, 3);
    }

    private static void drawRace(Graphics g) {
        int dx = camera.shake > 0 ? MathUtil.randomRange(-camera.shake, camera.shake) >> 1 : 0;
        // Rows 23 to 125, so the race never paints over the HUD bars.
        g.setClip(0, 23, 128, 103);
        g.translate(dx, 0);
        drawRoad(g);
        drawObjects(g);
        // Cars far to near.
        RaceCar[] order = new RaceCar[standings.length];
        System.arraycopy(standings, 0, order, 0, order.length);
        for (int i = 1; i < order.length; i++) {
            RaceCar car = order[i];
            int j = i - 1;
            while (j >= 0 && player.relativeDistance(order[j]) < player.relativeDistance(car)) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = car;
        }
        for (int i = 0; i < order.length; i++) {
            // Reset before each car, as a car's paint may change the clip.
            g.setClip(0, 23, 128, 103);
            order[i].paint(g);
        }
        g.setClip(0, 23, 128, 103);
        for (int i = 0; i < missiles.length; i++) {
            missiles[i].paint(g);
        }
        EffectManager.paintParticles(g);
        EffectManager.paintMarkers(g);
        EffectManager.paintHitIndicator(g);
        EffectManager.paintPopups(g);
        EffectManager.paintCombo(g);
        if (showRivals) {
            g.setColor(0xFF0000);
            g.drawRect(player.activeWeapon.x - 4, player.activeWeapon.y - 4, 8, 8);
        }
        if (target != null) {
            g.setColor(0xFF2020);
            g.drawRect(target.getX() - 10, target.getY() - 14, 20, 16);
        }
        // Undone before the HUD so the bars do not shake.
        g.translate(-dx, 0);
        EffectManager.paintEffect(g);
        drawHud(g);
    }

    /**
     * The sky, the hills moved by heading and panX, and the road as strips between the quarter
     * points of the loaded segments, far to near, moved by the camera's bounce and swing.
     */
    private static void drawRoad(Graphics g) {
        int f = camera.focalLength;
        int horizon = camera.horizonY + camera.bounce * f / PLAYER_DEPTH + camera.swing();
        g.setColor(0x4080E0);
        g.fillRect(0, 23, 128, horizon - 23);
        g.setColor(0x206020);
        g.fillRect(0, horizon, 128, 126 - horizon);
        // The offset runs 0 to 31, and triangles every 32 pixels from -32 cover the full 128 at
        // any offset.
        int hills = ((camera.heading + camera.panX) >> 3) & 31;
        g.setColor(0x307040);
        for (int i = -1; i < 5; i++) {
            g.fillTriangle(hills + (i << 5), horizon, hills + (i << 5) + 16, horizon - 8, hills + (i << 5) + 32, horizon);
        }
        // Bounce and swing move the road with the horizon.
        int lift = horizon - camera.horizonY;
        int farY = horizon;
        int farX = 64;
        int farW = 0;
        // Far to near, each strip from the previous, farther point to this one, so nearer road
        // paints over farther.
        for (int i = (VIEW << 2) - 1; i >= 0; i--) {
            int depth = trackCurveA[0][i] << 2;
            // Points at or behind the camera are clamped to depth 256, which keeps the divisions
            // finite.
            if (depth < 256) {
                depth = 256;
            }
            int y = camera.horizonY + lift - (trackCurveC[0][i] << 2) * f / depth;
            int x = 64 + (trackCurveB[0][i] << 2) * f / depth;
            int w = (scrollX << 2) * f / depth;
            // The farthest point only starts the first strip; a strip that does not go down the
            // screen is hidden behind farther road.
            if (i < (VIEW << 2) - 1 && y > farY) {
                int segment = (trackBase[0][0] + (i >> 2)) % lapSegments[0];
                g.setColor((segment & 1) == 0 ? 0x206020 : 0x288028);
                g.fillRect(0, farY, 128, y - farY);
                g.setColor((segment & 1) == 0 ? 0xE0E0E0 : 0xC02020);
                // The kerb is an eighth wider than the road and is painted first, so only its
                // edges show.
                quad(g, farX, farW + (farW >> 3), farY, x, w + (w >> 3), y);
                // The first quarter of segment 0 is the light start line.
                g.setColor(segment == 0 && (i & 3) == 0 ? 0xF0F0F0 : ((segment & 1) == 0 ? 0x606060 : 0x686868));
                quad(g, farX, farW, farY, x, w, y);
            }
            farY = y;
            farX = x;
            farW = w;
        }
    }

    private static void quad(Graphics g, int x1, int w1, int y1, int x2, int w2, int y2) {
        // A trapezoid as two triangles.
        g.fillTriangle(x1 - w1, y1, x1 + w1, y1, x2 + w2, y2);
        g.fillTriangle(x1 - w1, y1, x2 + w2, y2, x2 - w2, y2);
    }

    /**
     * The top bar (lap, position, score) and the bottom bar (speed, gear, nitro, fuel and, in mode
     * 4, the rival's fuel), each redrawn only when redrawFlags asks for it.
     */
    private static void drawHud(Graphics g) {
        setFont(0);
        setFontPage(0);
        // 0x13 covers bits 0, 1 and 4 for the top bar; 0x3c covers bits 2 to 5 for the bottom bar.
        if ((redrawFlags & 0x13) != 0) {
            g.setClip(0, 0, 128, 23);
            g.setColor(hudColor);
            g.fillRect(0, 0, 128, 23);
            drawText("LAP " + (player.lapCount + 1 > lapTotal(5) ? lapTotal(5) : player.lapCount + 1) + "/" + lapTotal(5), 2, 2, 0);
            drawText("POS " + (player.racePosition + 1) + "/" + standings.length, 2, 12, 0);
            drawText(String.valueOf(score), 126, 2, 8);
        }
        if ((redrawFlags & 0x3c) != 0) {
            g.setClip(0, 126, 128, 23);
            g.setColor(hudColor);
            g.fillRect(0, 126, 128, 23);
            drawText(player.getSpeedKmh() + " G" + player.getGear(), 2, 128, 0);
            // Full nitro is 409600 and full fuel 600, each filling the 40-pixel bar.
            bar(g, 2, 139, player.nitro * 40 / 409600, 0x40A0FF);
            bar(g, 46, 139, player.fuel * 40 / 600, 0x40FF40);
            if (gameMode == 4) {
                bar(g, 86, 139, cars[0].fuel * 40 / 600, 0xFF4040);
            }
        }
        // Everything asked for is drawn, so the flags start over.
        redrawFlags = 0;
        g.setClip(0, 0, 128, 149);
    }

    private static void bar(Graphics g, int x, int y, int length, int color) {
        g.setColor(0x000000);
        g.fillRect(x, y, 40, 6);
        g.setColor(color);
        // A negative length draws an empty bar.
        g.fillRect(x, y, length < 0 ? 0 : length, 6);
    }
}
