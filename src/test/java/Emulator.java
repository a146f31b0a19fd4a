/*
 * Installs a windowless MicroEmulator device and then loads the game's data, and offers race() as
 * the common starting point for the suites. loadGame has to run before any Image or Game call;
 * race() calls it itself. The order inside is fixed: set the headless property, install the device
 * through DeviceFactory, run Game.loadAll, and only then set loaded. If a step throws, loaded
 * stays false and the next call tries again.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Gives MicroEmulator a device without a window, so that Image works in plain JUnit, and loads the
 * game's shipped resources once.
 */
final class Emulator {
    private static boolean loaded;

    static void loadGame() {
        if (loaded) {
            return;
        }
        // This is set before the J2SE display and font classes are created, so AWT starts without
        // a window system.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            private final InputMethod input = new J2SEInputMethod();

            // No display component is supplied, so nothing is shown on screen.
            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Resources are looked up through this class, which loads them from the test
            // classpath.
            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        try {
            DeviceFactory.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Game.loadAll();
        loaded = true;
    }

    /**
     * A new race in the given mode, no keys held, the effect pools fresh.
     */
    static void race(int mode) {
        loadGame();
        // Releases every key bit in the low 16, so keys still held by an earlier test do not carry
        // into the new race.
        Game.keyUp(0xFFFF);
        // Resets menuState, which an earlier test may have left at 3 (the pause popup in
        // NetworkTest), before the race starts.
        Game.menuState = 0;
        Game.startRace(mode);
        Game.effects.handleStage(4);
    }
}
