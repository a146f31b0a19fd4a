/*
 * Holds the shared state for on-screen effects: a hit indicator animation, up to three markers, a
 * five-slot queue of sliding text banners, five pooled particles, three text popups and a rising
 * combo image. handleStage loads resources and allocates these pools in steps 0 to 4. Stage 4 uses
 * the sprite sheets loaded in stages 1 and 3, so the stages have to run in order before update or
 * any paint method is called. Callers queue work through the add, show and spawn methods. update
 * advances timers and animations once per frame, the paint methods draw the current state, and
 * releaseResources drops it all again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every instance reads and writes the same pools.
 */
public final class EffectManager implements Effect {
    private static Image comboImage;
    /**
     * Drives the hit indicator; each of its slots 0 to 2 runs the sequence with the same number.
     */
    private static SpriteSheet spriteSheet;
    private static int hitX;
    private static int hitY;
    /**
     * The spriteSheet slot that the hit indicator plays, 0 to 2.
     */
    private static int hitState;
    /**
     * The effect* arrays are parallel five-slot tables that share one slot index; queueEffect
     * fills a slot and paintEffect plays it and frees it.
     */
    private static int[] effectTextId;
    private static int[] effectDuration;
    private static int[] effectDelay;
    private static int[] effectTextWidth;
    private static byte[] effectKind;
    private static int[] effectParam;
    /**
     * Slot state: 0 is free and 2 is queued or playing; queueEffect also counts 1 as busy.
     */
    private static byte[] effectState;
    /**
     * Set when paintEffect picks the slot; every phase of the slide is timed from it in
     * milliseconds.
     */
    private static long[] effectStartTime;
    /**
     * The slot paintEffect is playing, or -1 when none is.
     */
    private static int activeEffect;
    private static boolean[] effectMirrored;
    private static Particle[] particles;
    public static SpriteSheet effectSprites;
    public static SpriteSheet iconSprites;
    public static int flashTimer;
    private static TextPopup[] textPopups;
    /**
     * popupTick, popupCycle and popupActive time the combo image; update advances them and
     * paintCombo reads them.
     */
    private static int popupTick;
    private static int popupCycle;
    private static boolean popupActive;
    private static int[] markerX;
    private static int[] markerY;
    private static int[] markerLife;
    /**
     * Index of a dead particle found by the last refreshParticleSlot, or -1; emitParticle uses it
     * to skip its scan.
     */
    private static int freeParticleSlot = -1;
    /**
     * Runs one loading step per call; a stage outside 0 to 4 does nothing.
     */
    public final void handleStage(int stage) {
        switch (stage) {
            case 0:
                Game.beginResourceLoad();
                Game.commonImageBase = Game.loadImageGroup(0, 0);
                Game.endResourceLoad();
                return;
            case 1:
                Game.primaryImageBase = Game.loadImageGroup(1, 0);
                Game.secondaryImageBase = Game.primaryImageBase;
                Game.iconImageBase = Game.loadImageGroup(2, 0);
                Game.extraImageBase = Game.loadImageGroup(6, 0);
                (Game.overlaySprites = new SpriteSheet()).loadData(Game.readResource(9, false), 0);
                Game.overlaySprites.cacheImages(0, 0, -1, -1);
                Game.overlaySprites.release();
                return;
            case 2:
                byte[] comboData = Game.readResource(4, false);
                comboImage = Image.createImage(comboData, 0, comboData.length);
                return;
            case 3:
                byte[] spriteData = Game.readResource(5, false);
                (spriteSheet = new SpriteSheet()).loadData(spriteData, 0);
                spriteSheet.cacheImages(0, 0, -1, -1);
                spriteSheet.release();
                byte[] effectData = Game.readResource(6, false);
                (effectSprites = new SpriteSheet()).loadData(effectData, 0);
                effectSprites.cacheImages(0, 0, 8, -1);
                // Four values read from entries 11 to 14 of effectSprites, each narrowed to short,
                // before the sheet is released.
                Game.spriteMetrics = new int[4];
                for (int i = 0; i < 4; i++) {
                    Game.spriteMetrics[i] = (short) Game.readSpriteValue(effectSprites, i + 11, 0);
                }
                effectSprites.release();
                byte[] iconData = Game.readResource(7, false);
                (iconSprites = new SpriteSheet()).loadData(iconData, 0);
                iconSprites.cacheImages(0, 0, -1, -1);
                iconSprites.cacheImages(1, 0, -1, -1);
                iconSprites.release();
                return;
            case 4:
                textPopups = new TextPopup[3];
                for (int i = 0; i < 3; i++) {
                    textPopups[i] = new TextPopup();
                }
                particles = new Particle[5];
                for (int i = 0; i < 5; i++) {
                    particles[i] = new Particle();
                }
                // These sequence starts use the sheets from stages 1 and 3, so stage 4 can only
                // follow them.
                Game.overlaySprites.startSequence(0, 0, false);
                spriteSheet.startSequence(0, 0, true);
                spriteSheet.startSequence(1, 1, false);
                spriteSheet.startSequence(2, 2, false);
                effectTextId = new int[5];
                effectDuration = new int[5];
                effectDelay = new int[5];
                effectState = new byte[5];
                effectKind = new byte[5];
                effectParam = new int[5];
                effectMirrored = new boolean[5];
                for (int i = 0; i < 5; i++) {
                    effectState[i] = 0;
                }
                activeEffect = -1;
                effectStartTime = new long[5];
                effectTextWidth = new int[5];
                // Called only after the particle pool exists, since it indexes all five particles.
                refreshParticleSlot();
                hitX = 0;
                hitY = 0;
                // A hitState of -1 means no hit indicator is showing and showHitIndicator may start
                // one. A markerLife of -1 marks a free marker slot.
                hitState = -1;
                markerX = new int[3];
                markerY = new int[3];
                markerLife = new int[3];
                for (int i = 0; i < 3; i++) {
                    markerX[i] = 0;
                    markerY[i] = 0;
                    markerLife[i] = -1;
                }
                return;
        }
    }
    /**
     * Drops every resource and pool. The update and paint methods index these arrays without
     * checks, so handleStage must run again up to stage 4 before they are used.
     */
    public static void releaseResources() {
        comboImage = null;
        spriteSheet = null;
        effectSprites = null;
        Game.spriteMetrics = null;
        iconSprites = null;
        for (int i = 0; i < 5; ++i) {
            particles[i] = null;
        }
        particles = null;
        effectTextId = null;
        effectState = null;
        effectKind = null;
        effectParam = null;
        effectDuration = null;
        effectStartTime = null;
        effectTextWidth = null;
        effectDelay = null;
        effectMirrored = null;
        for (int i = 0; i < 3; ++i) {
            textPopups[i] = null;
        }
        textPopups = null;
        Game.extraImageBase = 0;
        Game.primaryImageBase = 0;
        Game.secondaryImageBase = 0;
        Game.iconImageBase = 0;
        Game.overlaySprites = null;
        markerX = null;
        markerY = null;
        markerLife = null;
    }
    /**
     * Takes the first free marker slot. Nothing happens when all three slots are busy or
     * Game.markersEnabled is off. The marker slot doubles as the effectSprites slot, and
     * markerLife is set to 1 and passed as the sequence number. update frees the slot when that
     * sequence finishes.
     */
    public static void addMarker(int worldX, int worldY, int life) {
        int slot;
        for (slot = 0; slot < 3 && markerLife[slot] != -1; ++slot) {
        }
        if (slot >= 3) {
            return;
        }
        if (!Game.markersEnabled) {
            return;
        }
        markerLife[slot] = 1;
        markerX[slot] = worldX;
        markerY[slot] = worldY;
        effectSprites.startSequence(slot, markerLife[slot], false);
    }
    /**
     * Button states come in pairs: 1 or 2 play slot 0, 3 or 4 play slot 1, and 5 or 6 play slot 2,
     * while -1 clears the indicator. While one is showing, every other call is ignored, and update
     * never clears a finished sequence, so a new indicator starts only after a call with -1. Any
     * other value stores the position but starts nothing.
     */
    public static void showHitIndicator(int x, int y, int buttonState) {
        if (buttonState == -1) {
            hitState = -1; return;
        }
        if (hitState != -1) {
            return;
        }
        hitX = x;
        hitY = y;
        switch (buttonState) {
            case 1:
            case 2:
                spriteSheet.startSequence(0, 0, true);
                hitState = 0;
                return;
            case 3:
            case 4:
                spriteSheet.startSequence(1, 1, false);
                hitState = 1;
                return;
            case 5:
            case 6:
                spriteSheet.startSequence(2, 2, false);
                hitState = 2;
                return;
        }
    }
    /**
     * Moves the indicator without restarting its animation.
     */
    public static void setPosition(int x, int y) {
        hitX = x;
        hitY = y;
    }
    /**
     * Queues a kind-2 banner that is not mirrored and has no icon (param -1); it lasts 2*300+1500
     * = 2100 ms.
     */
    public static void spawnBeat(int textId, int y, int z) {
        queueEffect(textId, 300, 1500, 2, -1, false);
    }
    /**
     * Uses palette as the banner kind and speed as the icon index. The banner is mirrored, so two
     * strings show, textId and textId+1, and it lasts 2*300+1000 = 1600 ms.
     */
    public static void spawnEffect(int textId, int y, int z, int speed, int palette) {
        queueEffect(textId, 300, 1000, palette, speed, true);
    }
    // Takes a free slot unless an effect of the same kind is already queued or showing.
    private static void queueEffect(int textId, int duration, int delay, int palette, int speed, boolean mirrored) {
        // Ends as the highest-numbered free slot, since the loop never stops early.
        int freeSlot = -1;
        int existing = 0;
        for (int i = 0; i < 5; ++i) {
            if (effectState[i] == 0) {
                freeSlot = i;
            }
            // Only busy slots count here, so a stale kind left in a freed slot never blocks a new
            // effect.
            if (effectKind[i] != palette || effectState[i] != 2 && effectState[i] != 1) {
                continue;
            }
            existing = 1;
        }
        // When all five slots are busy or the kind is already pending, the request is dropped, not
        // kept for later.
        if (freeSlot == -1 || existing != 0) {
            return;
        }
        effectState[freeSlot] = 2;
        effectKind[freeSlot] = (byte) palette;
        effectParam[freeSlot] = speed;
        effectTextId[freeSlot] = textId;
        effectDuration[freeSlot] = duration;
        effectDelay[freeSlot] = delay;
        effectMirrored[freeSlot] = mirrored;
        // This measures the text of string textId and stores the width that measureString leaves in
        // SpriteSheet.maxLineWidth.
        Game.fonts[1].measureLines(Game.getString(textId));
        effectTextWidth[freeSlot] = SpriteSheet.maxLineWidth;
    }
    /**
     * Each call picks a queued slot if none is playing, then draws its band and sliding text, or
     * frees it once 2*duration+delay ms have passed since it was picked. Only one banner plays at
     * a time; the others wait in state 2.
     */
    public static void paintEffect(Graphics g) {
        long now;
        int half;
        int squash;
        if (activeEffect == -1) {
            // There is no break, so the highest-numbered queued slot wins and its start time is
            // the one that sticks.
            for (int i = 0; i < 5; ++i) {
                if (effectState[i] == 2) {
                    activeEffect = i;
                    effectStartTime[activeEffect] = System.currentTimeMillis();
                }
            }
        }
        if (activeEffect == -1) {
            return;
        }
        Game.setFont(1);
        Game.setFontPage(0);
        // half is the glyph height of the first glyph; a band is twice that. A mirrored banner
        // fills a dark band and a light band that meet at y 45, and a single banner is centred on
        // 45.
        half = Game.fonts[Game.currentFont].glyphHeights[0];
        squash = half << 1;
        if (effectMirrored[activeEffect]) {
            g.setColor(0x582410);
            g.fillRect(0, 45 - squash, 128, squash);
            g.setColor(0xC06040);
            g.fillRect(0, 45, 128, squash);
        } else {
            g.setColor(0xC06040);
            g.fillRect(0, 45 - half, 128, squash);
        }
        now = System.currentTimeMillis();
        // For spawnEffect, 2*300+1000 = 1600 ms after the start the slot is freed, and the next
        // paint may pick another queued effect.
        if (now - effectStartTime[activeEffect] > 2 * effectDuration[activeEffect] + effectDelay[activeEffect]) {
            effectState[activeEffect] = 0;
            activeEffect = -1;
            g.setClip(0, 0, 128, 149);
        } else {
            if (effectMirrored[activeEffect]) {
                // The two strings sit above and below y 45, each offset by half a glyph height
                // plus a few pixels.
                drawEffectSprite(activeEffect, 0, 45 - (half >> 1) - 4, effectKind[activeEffect]);
                drawEffectSprite(activeEffect, 1, 45 + (half >> 1) + 3, effectKind[activeEffect]);
            } else {
                drawEffectSprite(activeEffect, 0, 45, effectKind[activeEffect]);
            }
            // The icon at iconImageBase + effectParam appears only during the hold phase, between
            // duration and duration+delay ms. It also needs kind 1 and an index other than -1, and
            // anchor 3 (HCENTER|VCENTER) centres it on (113, 44).
            if (effectParam[activeEffect] != -1 && now - effectStartTime[activeEffect] <= effectDuration[activeEffect] + effectDelay[activeEffect] && now - effectStartTime[activeEffect] > effectDuration[activeEffect] && effectKind[activeEffect] == 1) {
                g.drawImage(Game.images[Game.imageIndex[Game.iconImageBase + effectParam[activeEffect]]][3], 113, 44, 3);
            }
            g.setClip(0, 0, 128, 149);
        }
    }
    /**
     * dir is -1 for the first string and +1 for the second, so dir*2<<7 is -256 or +256. The first
     * string enters from -256 and leaves toward +256, and the second goes the other way. Kind 1
     * holds at x 53 and every other kind at 64.
     */
    private static void drawEffectSprite(int idx, int side, int y, int kind) {
        int dir = -1;
        if (side == 1) dir = 1;
        int beatOff;
        int popupOff;
        switch (kind) {
            case 1:
                beatOff = interpolateOffset(dir * 2 << 7, 53, dir * -2 << 7);
                Game.fonts[Game.currentFont].drawString(Game.getString(effectTextId[idx] + side), beatOff, y, 3);
                break;
            default:
                popupOff = interpolateOffset(dir * 2 << 7, 64, dir * -2 << 7);
                Game.fonts[Game.currentFont].drawString(Game.getString(effectTextId[idx] + side), popupOff, y, 3);
                break;
        }
    }
    // Slides from start to mid, holds at mid for the delay, then slides on to end,
    // following the timeline of the active effect.
    private static int interpolateOffset(int start, int mid, int end) {
        long now = System.currentTimeMillis();
        if (now - effectStartTime[activeEffect] <= effectDuration[activeEffect]) {
            // For example, with start -256, mid 64 and duration 300, at 150 ms this gives -256 +
            // 320*150/300 = -96. The divisor is always 300, since both callers of queueEffect pass
            // that duration.
            return start + (int) ((mid - start) * (now - effectStartTime[activeEffect]) / effectDuration[activeEffect]);
        }
        if (now - effectStartTime[activeEffect] <= effectDuration[activeEffect] + effectDelay[activeEffect]) {
            return mid;
        }
        if (now - effectStartTime[activeEffect] <= 2 * effectDuration[activeEffect] + effectDelay[activeEffect]) {
            return mid + (int) ((end - mid) * (now - effectStartTime[activeEffect] - effectDuration[activeEffect] - effectDelay[activeEffect]) / effectDuration[activeEffect]);
        }
        // Past the whole timeline it returns 256 whichever way the string was sliding.
        return 256;
    }
    /**
     * Kills every particle and hides every text popup; the combo timer, markers, hit indicator and
     * queued banners are left as they are.
     */
    public static void resetPopups() {
        for (int i = 0; i < 5; ++i) {
            particles[i].kill();
        }
        // The loop body is empty; the update clause clears each popup.
        for (int i = 0; i < 3; textPopups[i].active = false, ++i) {
        }
    }
    /**
     * refreshParticleSlot runs first, so living particles move once per frame and emits made later
     * in the frame can use its free-slot hint.
     */
    public final void update() {
        refreshParticleSlot();
        if (hitState != -1) {
            spriteSheet.advanceSlot(hitState);
        }
        for (int i = 0; i < 3; ++i) {
            textPopups[i].update();
        }
        // The combo image lasts two cycles of five updates: popupTick runs 0 to 4, then popupCycle
        // counts up, so popupActive ends ten updates after startCombo.
        if (popupActive) {
            popupTick++;
            if (popupTick >= 5) {
                popupTick = 0;
                ++popupCycle;
                if (popupCycle >= 2) popupActive = false;
            }
        }
        for (int i = 0; i < 3; ++i) {
            if (markerLife[i] != -1) {
                effectSprites.advanceSlot(i);
                // A finished marker frees its slot here, the only place a marker ends.
                if (effectSprites.isSlotFinished(i)) {
                    markerLife[i] = -1;
                }
            }
        }
    }
    public final void spawnParticles(int x, int y, byte palette) {
        emitParticle(x, y, (byte) 1, palette, 0);
        emitParticle(x, y, (byte) 9, palette, 0);
    }
    public final void spawnSpark(int x, int y, int palette) {
        emitParticle(x, y, (byte) 7, palette, 0);
    }
    /**
     * size goes to param0 and angle to param1, the reverse of the parameter order.
     */
    public final void spawnBurst(int x, int y, int angle, int size) {
        emitParticle(x, y, (byte) 2, size, angle);
    }
    /**
     * speed goes to param0 and angle to param1.
     */
    public final void spawnRing(int x, int y, int speed, int angle) {
        emitParticle(x, y, (byte) 6, speed, angle);
    }
    public final void spawnFlash(int x, int y, int color, int speed) {
        emitParticle(x, y, (byte) 5, color, speed);
    }
    public final void spawnDot(int x, int y) {
        emitParticle(x, y, (byte) 10, 0, 0);
    }
    /**
     * Uses the hint from refreshParticleSlot when there is one, else the first dead particle. With
     * all five alive, the particle is dropped silently.
     */
    private static void emitParticle(int x, int y, byte type, int param0, int param1) {
        int slot;
        if (freeParticleSlot >= 0) {
            slot = freeParticleSlot;
            // Cleared once used, so a second emit in the same frame scans for another slot.
            freeParticleSlot = -1;
        } else {
            slot = 0;
            while (slot < 5) {
                if (!particles[slot].isAlive()) break;
                slot++;
            }
        }
        if (slot < 5) {
            particles[slot].init(x, y, type, param0, param1);
        }
    }
    /**
     * Updates each living particle and records dead ones as the hint. The loop keeps going, so the
     * hint ends as the highest-numbered dead particle, or -1 when all are alive.
     */
    private static void refreshParticleSlot() {
        freeParticleSlot = -1;
        for (int i = 0; i < 5; i++) {
            if (particles[i].isAlive()) {
                particles[i].update();
            } else {
                freeParticleSlot = i;
            }
        }
    }
    /**
     * The first inactive popup is shown with style 0; the request is dropped when all three are
     * active.
     */
    public static void addPopup(int fresh, int x, int y, int frame) {
        int slot;
        for (slot = 0; slot < 3 && textPopups[slot].active; ++slot) {
        }
        if (slot >= 3) {
            return;
        }
        textPopups[slot].show(0, x, y, frame);
    }
    /**
     * Uses the same slot search as addPopup, but shows the popup through showStyled with segment,
     * laneSlot and height.
     */
    public static void addTextPopup(int priority, int x, int segment, int laneSlot,
                                    int stateIndex, int height) {
        int slot;
        for (slot = 0; slot < 3 && textPopups[slot].active; ++slot) {
        }
        if (slot >= 3) {
            return;
        }
        textPopups[slot].showStyled(priority, segment, laneSlot, 0, height);
    }
    /**
     * For the player's own car the search is skipped, and slot 0 is used even when it is active.
     * Other cars take the first inactive slot, or nothing when all three are busy.
     */
    public static void addTargetPopup(int fresh, RaceCar car) {
        int i = 0;
        if (car != Game.player) {
            while (i < 3 && textPopups[i].active) ++i;
        }
        if (i >= 3) return;
        textPopups[i].showForCar(5, car);
    }
    /**
     * Restarts the combo timer and emits five type-8 particles at the player's screen x, raised by
     * the track width at its centre pose, with frames as param1. Each one goes through
     * emitParticle, so any that find no free slot are lost.
     */
    public final void startCombo(int frames) {
        popupActive = true;
        popupCycle = 0;
        popupTick = 0;
        for (int i = 0; i < 5; ++i) {
            int px = Game.player.screenX;
            int py = Game.player.screenY - Game.player.trackWidthAt(Game.player.centerPose);
            emitParticle(px, py, (byte) 8, 0, frames);
        }
    }
    public static void paintPopups(Graphics g) {
        for (int i = 0; i < 3; ++i) {
            textPopups[i].paint(g);
        }
    }
    /**
     * Draws only while the slot's sequence runs; a finished indicator stays set but is not drawn.
     */
    public static void paintHitIndicator(Graphics g) {
        if (hitState >= 0) {
            if (!spriteSheet.isSlotFinished(hitState)) {
                spriteSheet.drawSlot(g, hitState, hitX, hitY, 0);
            }
        }
    }
    public static void paintParticles(Graphics g) {
        for (int i = 0; i < 5; ++i) {
            if (particles[i].isAlive()) {
                particles[i].paint(g);
            }
        }
    }
    /**
     * The image's top is centred on the player and rises 10 px per tick, from 0 up to 40 px above
     * screenY, then starts over for the second cycle.
     */
    public static void paintCombo(Graphics g) {
        if (!popupActive) return;
        int sx = Game.player.screenX;
        int sy = Game.player.screenY - popupTick * 10;
        g.drawImage(comboImage, sx, sy, Graphics.TOP | Graphics.HCENTER);
    }
    public static void paintMarkers(Graphics g) {
        for (int i = 0; i < 3; ++i) {
            if (markerLife[i] != -1) {
                effectSprites.drawSlot(g, i, markerX[i], markerY[i], 0);
            }
        }
    }
}
