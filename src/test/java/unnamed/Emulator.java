package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import humagade.WinterGames;

/**
 * Runs the game inside MicroEmulator for the tests: the emulator is set up once per JVM as
 * org.microemu.app.Headless sets it up (208x208, record stores in memory, the JAD's properties),
 * and the game is joined as WinterGames.startApp joins it, with its frames and keys driven from the test.
 */
public final class Emulator {

    /**
     * Negative MIDP key codes for the arrow, select and soft keys, as passed to keyPressed.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Milliseconds of simulated time per frame.
     */
    static final int FRAME = 60;
    static final String[] GAME_CLASSES = { "unnamed.GameScreen", "unnamed.StateController", "unnamed.MathUtil",
        "unnamed.Widget", "unnamed.ListWidget", "unnamed.SoundPlayer", "unnamed.RmsStore", "unnamed.ArrowSprite",
        "unnamed.Track", "unnamed.RaceView", "unnamed.RunnerScreen", "unnamed.ShotGameCanvas", "humagade.WinterGames" };

    static MathUtil canvas;
    static long now;

    private Emulator() {
    }

    /** Starts the game as a fresh start of the MIDlet would; the record stores of earlier starts stay. */
    static void start() throws Exception {
        boot();
        if (canvas != null) {
            // Detach the old canvas's screen before the statics it refers to are reset.
            canvas.activeScreen = null;
        }
        resetStatics();
        canvas = new MathUtil(TestMidlet.instance);
        // Starting every run at the same time gives the same random sequence, which keeps the
        // tests repeatable.
        MathUtil.millis = 1000000000L; // simulated time from a fixed start: the game seeds its Random with it
        WinterGames.canvas = canvas;
        // Make the new canvas current so the display shows it and sends it keys.
        Display.getDisplay(TestMidlet.instance).setCurrent(canvas);
        GameScreen.switchScreen(0);
        // Test time continues from the game's clock.
        now = MathUtil.millis;
    }

    private static void boot() throws Exception {
        if (TestMidlet.instance == null) {
            Headless headless = new Headless();
            // Headless keeps its emulator in a private field, so it is taken by reflection.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(headless);
            // In-memory record stores, and the system class loader so the MIDlet uses the same
            // game classes the tests read.
            emulator.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "208", "208", "unnamed.TestMidlet", "--propertiesjad", "WinterGames.jad")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            emulator.initMIDlet(true);
            // initMIDlet starts the MIDlet on another thread; wait for TestMidlet to publish
            // itself.
            while (TestMidlet.instance == null) {
                Thread.sleep(10);
            }
        }
    }

    /** A first run from a wiped device: the logos and "press a key" to the language list (16). */
    static void firstRunToLanguage() throws Exception {
        wipeStores();
        start();
        runUntil(3, 200);
        // Extra frames before the key so the screen is ready to take it.
        frames(100);
        press(SELECT);
        runUntil(16, 300);
    }

    /** A first run from a wiped device: through "press a key", language, name and flag to the main menu (5). */
    static void firstRunToMainMenu() throws Exception {
        firstRunToLanguage();
        press(SELECT);
        runUntil(15, 100);
        press(LEFT_SOFT);
        runUntil(14, 100);
        press(LEFT_SOFT);
        runUntil(5, 100);
    }

    /** A later start (a restart): the logos and "press a key" straight to the main menu (5). */
    static void restartToMainMenu() throws Exception {
        start();
        runUntil(3, 200);
        frames(100);
        press(SELECT);
        runUntil(5, 300);
    }

    /** A first run to the main menu, then Play, Single event, event {@code index} (0 slalom .. 3 bobsleigh),
     *  its instructions and its loading into the event (20). */
    static void startEvent(int index) throws Exception {
        firstRunToMainMenu();
        press(SELECT);
        runUntil(8, 10);
        press(SELECT);
        runUntil(9, 10);
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(SELECT);
        runUntil(23, 10);
        press(SELECT);
        // Frames for the loading screen between the two selects.
        frames(40);
        press(SELECT);
        runUntil(20, 10);
    }

    /** Deletes every record store: the next start is a first run. */
    static void wipeStores() throws Exception {
        boot();
        String[] names = RecordStore.listRecordStores();
        // In MIDP, listRecordStores returns null when no store exists.
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            now += FRAME;
            // frame takes absolute time, so now must only grow.
            canvas.frame(now);
        }
    }

    /** Presses and releases a key (a MIDP key code) with a frame after each. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        // One frame with the key down so the game sees the press before the release.
        frames(1);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /** Runs frames until the state is reached; fails after maxFrames. */
    static void runUntil(int state, int maxFrames) {
        for (int i = 0; MathUtil.getState() != state; i++) {
            if (i == maxFrames) {
                throw new AssertionError("state " + state + " not reached, still in " + MathUtil.getState());
            }
            frames(1);
        }
    }

    /** Gives every static field of the game's classes the value it has in a newly loaded copy of the class. */
    private static void resetStatics() throws Exception {
        URL classes = GameScreen.class.getProtectionDomain().getCodeSource().getLocation();
        // Game classes are loaded child-first so each gets a new copy with its static initializers
        // run. Everything else comes from the parent, so library types stay shared.
        ClassLoader fresh = new URLClassLoader(new URL[] { classes }, Emulator.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("unnamed.") && !name.startsWith("humagade.")) {
                    return super.loadClass(name, resolve);
                }
                // The same per-name lock ClassLoader.loadClass uses, so a class is defined only
                // once.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        for (String name : GAME_CLASSES) {
            Class<?> copy;
            try {
                // Initializing the copy runs its static initializers. A class whose copy cannot
                // load or initialize keeps its current statics.
                copy = Class.forName(name, true, fresh);
            } catch (Throwable e) {
                continue;
            }
            // The fields come from the live class, the one the game actually runs.
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Field initial = copy.getDeclaredField(field.getName());
                initial.setAccessible(true);
                Object value = freshValue(initial.get(null), field.getType());
                // A final field cannot be reassigned, so a final array gets the initial contents
                // copied into the existing array. Other final fields are left as they are.
                if (!Modifier.isFinal(modifiers)) {
                    field.set(null, value);
                } else if (value != null && value.getClass().isArray()) {
                    System.arraycopy(value, 0, field.get(null), 0, Array.getLength(value));
                }
            }
        }
    }

    private static Object freshValue(Object value, Class<?> type) {
        if (value == null || !value.getClass().isArray()) {
            // An object of a copied game class cannot be stored in a live field, so it becomes
            // null. Values of platform classes and non-game classes are kept as they are.
            return value == null || value.getClass().getClassLoader() == null
                    || !value.getClass().getName().startsWith("unnamed.") ? value : null;
        }
        // Arrays are rebuilt with the live component type, and each element goes through the same
        // rule.
        Object array = Array.newInstance(type.getComponentType(), Array.getLength(value));
        for (int i = 0; i < Array.getLength(value); i++) {
            Array.set(array, i, freshValue(Array.get(value, i), type.getComponentType()));
        }
        return array;
    }
}
