import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet AbsoluteSummerSports in MicroEmulator's headless device, as the emulator loads it
 * (its own class loader, an in-memory record store kept across restarts), and sends keys to its canvas.
 */
final class Emulator {
    /**
     * Raw key codes, passed to press as Integer rather than as game action names.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private final Common common;
    private final List<String> params;
    Object canvas;

    /** Starts the game; properties are extra JAD lines such as "default-lang: 0". */
    Emulator(String... properties) throws Exception {
        // The JAD is written per instance and removed when the JVM exits.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: Absolute Summer Sports\nMIDlet-Vendor: Absolute Summer Sports\nMIDlet-Version: 1.0.0\n"
                    + "MIDlet-1: Absolute Summer Sports,,AbsoluteSummerSports\n");
            for (String p : properties) {
                w.write(p + "\n");
            }
        }
        Headless headless = new Headless();
        // Common is read from a field of Headless, which is how the headless device's emulator is
        // reached.
        common = (Common) get(headless, "emulator");
        // "--rms memory" keeps records in memory, so they persist only through the record store
        // manager carried over by restart.
        params = new ArrayList<>(Arrays.asList("--rms", "memory", "--propertiesjad", jad.getPath(), "AbsoluteSummerSports"));
        restart();
    }

    /** Starts the MIDlet again with fresh classes; the record store stays. */
    void restart() throws Exception {
        Object old = canvas;
        // There is no store to keep on the first start, while canvas is still null.
        Object store = old == null ? null : common.getRecordStoreManager();
        // initParams gets a copy each time, so params stays intact for the next restart.
        common.initParams(new ArrayList<>(params), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (store != null) {
            common.setRecordStoreManager((org.microemu.RecordStoreManager) store);
        }
        common.initMIDlet(true);
        // The old MainCanvas may still be current for a moment, so only a new one ends the wait.
        waitFor(() -> {
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            // The game's classes come from the emulator's class loader, so they are compared by
            // name rather than by Class object.
            return current != null && current != old && current.getClass().getName().equals("MainCanvas");
        }, 10000);
        canvas = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Presses and releases a key: a key code ('5', Emulator.LEFT_SOFT) or a game action name ("UP"). */
    void press(Object key) throws Exception {
        hold(key, 80);
        // The pause after release keeps back-to-back presses distinct.
        Thread.sleep(80);
    }

    /** A quick tap, as a player hammers a key. */
    void tap(Object key) throws Exception {
        hold(key, 25);
        Thread.sleep(25);
    }

    void hold(Object key, int millis) throws Exception {
        int code = code(key);
        call(canvas, "keyPressed", code);
        Thread.sleep(millis);
        call(canvas, "keyReleased", code);
    }

    void keyDown(Object key) throws Exception {
        call(canvas, "keyPressed", code(key));
    }

    void keyUp(Object key) throws Exception {
        call(canvas, "keyReleased", code(key));
    }

    private int code(Object key) throws Exception {
        if (key instanceof String) {
            // A name such as "UP" is a Canvas game action constant, mapped to this device's key
            // code through getKeyCode.
            int action = javax.microedition.lcdui.Canvas.class.getField((String) key).getInt(null);
            return (Integer) call(canvas, "getKeyCode", action);
        }
        // A Character becomes its char code, so '5' sends 53; any other type must be an Integer.
        return key instanceof Character ? (Character) key : (Integer) key;
    }

    /** The screen MainCanvas shows (4: a GameScreenBase runs), and that GameScreenBase. */
    int screen() throws Exception {
        return (Integer) get(canvas, "screen");
    }

    Object activeScreen() throws Exception {
        return get(canvas, "activeScreen");
    }

    /** Whether the game has left: MicroEmulator runs its launcher in its place. */
    boolean left() {
        return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("AbsoluteSummerSports");
    }

    /** The text of the menu entry the cursor is on (GameScreenBase.chooseEntry). */
    String entry() throws Exception {
        char[] menu = (char[]) get(activeScreen(), "menuText");
        int start = (Integer) callStatic("GameScreenBase", "skipSegments", menu, get(activeScreen(), "cursor"));
        int end = start;
        // An entry runs up to the next 'N' or to the end of the array.
        while (end < menu.length && menu[end] != 'N') {
            end++;
        }
        return new String(menu, start, end - start);
    }

    /** The top 176 x 128 pixels of the device's screen, as RGB. */
    int[] screenPixels() {
        org.microemu.device.MutableImage image = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // 176 x 128 gives 22528 ints, one row of 176 after another.
        int[] rgb = new int[176 * 128];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 128);
        return rgb;
    }

    /** A static field of one of the game's classes. */
    Object stat(String className, String field) throws Exception {
        return staticField(className, field).get(null);
    }

    void setStat(String className, String field, Object value) throws Exception {
        staticField(className, field).set(null, value);
    }

    private Field staticField(String className, String field) throws Exception {
        // The game's classes must be loaded through the canvas's loader; loading them from the
        // test's own loader would give different classes with separate statics.
        Field f = canvas.getClass().getClassLoader().loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f;
    }

    /** Calls a static method of one of the game's classes. */
    Object callStatic(String className, String method, Object... args) throws Exception {
        // Only the name and argument count are matched, so with overloads the first one found is
        // called.
        for (Method m : canvas.getClass().getClassLoader().loadClass(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static Object get(Object o, String field) throws Exception {
        // getDeclaredField sees one class only, so the search walks up through the superclasses; a
        // field in a subclass hides one of the same name higher up.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    static Object call(Object o, String method, Object... args) throws Exception {
        // This is the same walk as get: the first method with a matching name and argument count
        // wins, starting from the object's own class.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Waits until the check holds; a check that throws (a screen still loading) has not held yet. */
    static void waitFor(Check check, int millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check runs before any deadline test, so one that already holds returns at once;
        // otherwise it is polled every 20 ms.
        while (!holds(check)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }

    private static boolean holds(Check check) {
        try {
            return check.ok();
        } catch (Exception e) {
            return false;
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Starts the game in English (the JAD's default-lang), answers "no" to the sound question, waits for the main menu. */
    static Emulator toMenu() throws Exception {
        Emulator e = new Emulator("default-lang: 0");
        e.answerSound(RIGHT_SOFT);
        return e;
    }

    /** A first run: moves down the language list, chooses, and passes the intro pages with 5. */
    void chooseLanguage(int downs) throws Exception {
        waitFor(() -> screen() == 16, 30000);
        Thread.sleep(500);
        for (int i = 0; i < downs; i++) {
            press("DOWN");
        }
        press('5');
        waitFor(() -> screen() == 15, 5000);
        // There is no limit here: 5 is pressed for as long as screen 15 shows.
        while (screen() == 15) {
            press('5');
        }
    }

    void answerSound(int key) throws Exception {
        waitFor(() -> screen() == 14, 40000);
        Thread.sleep(300);
        press(key);
        waitForScreen("GameScreen", 5000);
    }

    /** Waits for a menu of GameScreenBase.chooseEntry; returns the entry its cursor is on. */
    String menu() throws Exception {
        // A pending of 1 is what marks a menu as waiting for a choice.
        waitFor(() -> (Integer) get(activeScreen(), "pending") == 1, 10000);
        return entry();
    }

    /** Waits for a menu, moves its cursor to the entry, presses 5 and waits until the menu has taken it. */
    void choose(int entry) throws Exception {
        menu();
        // The screen and its box are captured before 5 is pressed, so the wait below can see that
        // either one has changed.
        Object menu = activeScreen();
        Object box = get(menu, "menuBox");
        // The cursor moves one step per press, and the loop gives up after 13 presses.
        for (int moves = 0; (Integer) get(menu, "cursor") != entry; moves++) {
            if (moves > 12) {
                throw new AssertionError("menu cursor stays at " + get(menu, "cursor") + ", not " + entry);
            }
            press((Integer) get(menu, "cursor") < entry ? "DOWN" : "UP");
        }
        press('5');
        // The choice has been taken once the screen changes, the menu builds a new box, or pending
        // falls to 0.
        waitFor(() -> activeScreen() != menu || get(menu, "menuBox") != box || (Integer) get(menu, "pending") == 0, 5000);
    }

    /** From the main menu: practice, an event, a difficulty; returns the event once its instructions are passed. */
    Object practice(int event, int difficulty) throws Exception {
        openMenu();
        choose(3);
        choose(event);
        choose(difficulty);
        return startEvent();
    }

    /** Waits for the main menu (GameScreen mode 0, or 4 which opens by itself) and opens it from "press 5". */
    Object openMenu() throws Exception {
        waitFor(() -> screen() == 4 && activeScreen() != null && activeScreen().getClass().getName().equals("GameScreen")
                && ((Integer) get(activeScreen(), "mode") & 3) == 0, 20000);
        Object menu = activeScreen();
        // Only a closed mode 0 menu needs the 5; pressing it on a menu that is already open would
        // choose an entry.
        if ((Integer) get(menu, "mode") == 0 && (Integer) get(menu, "pending") == 0) {
            Thread.sleep(300);
            press('5');
        }
        waitFor(() -> (Integer) get(menu, "pending") == 1, 5000);
        return menu;
    }

    /** Waits for an event's instruction screen and presses 5; returns the event. */
    Object startEvent() throws Exception {
        // The instruction screen is recognised by a level that has been set, state 0 and a title
        // that is present.
        waitFor(() -> screen() == 4 && activeScreen() != null && (Integer) get(activeScreen(), "level") >= 0
                && (Integer) get(activeScreen(), "state") == 0 && get(get(activeScreen(), "centerLabel"), "titleText") != null, 20000);
        Object event = activeScreen();
        Thread.sleep(300);
        press('5');
        // State 1 shows that the event has left its instructions.
        waitFor(() -> (Integer) get(event, "state") == 1, 5000);
        return event;
    }

    /** Waits for an event's results table (state 2) and presses 5 to leave it. */
    void endEvent(Object event, int millis) throws Exception {
        waitFor(() -> (Integer) get(event, "state") == 2, millis);
        Thread.sleep(300);
        press('5');
    }

    static int phase(Object event) throws Exception {
        return (Integer) get(event, "phase");
    }

    /** Waits until the active screen is of the class named (GameScreen, LevelGridScreen, an event). */
    Object waitForScreen(String className, int millis) throws Exception {
        waitFor(() -> screen() == 4 && activeScreen() != null && activeScreen().getClass().getName().equals(className), millis);
        return activeScreen();
    }
}
