/*
 * Runs the game inside MicroEmulator's Headless host on a daemon thread and lets tests reach the
 * running GameCanvas class by reflection. start launches the host once, polls until the GloftDITW
 * MIDlet runs and GameCanvas.instance is set, then caches the class. Every accessor goes through
 * start, so the first call can block for up to 20 seconds. press, get, set, call and waitFor look
 * fields and methods up by name in that class and its superclasses, and read or write static state
 * that the game thread is changing at the same time.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per JVM in MicroEmulator's Headless host and reaches the running
 * GameCanvas by reflection: the emulator loads the game's classes again, instrumented, in its own
 * class loader, so the GameCanvas class a test names directly is not the running one.
 * Key codes: '0'..'9', -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 left/right soft key.
 */
public final class GameHarness {
    /** One game tick: the game thread sleeps about this long between frames. */
    public static final long TICK_MS = 83;
    /**
     * The GameCanvas class from the MIDlet's class loader; it stays null until start succeeds, and
     * start's lock guards it.
     */
    private static Class<?> canvas;

    /** Starts the game unless it runs already, and waits until GameCanvas.instance is set. */
    public static synchronized Class<?> start() {
        // Later callers get the cached class without launching a second host.
        if (canvas != null)
            return canvas;
        try {
            // Started from a class name, the host reads no manifest: DITW.jad gives getAppProperty
            // the manifest's values.
            String jad = new File(GameHarness.class.getResource("/DITW.jad").toURI()).getPath();
            String[] args = {"--rms", "memory", "--propertiesjad", jad, "GloftDITW"};
            // Headless.main runs on its own thread so start can poll; as a daemon it does not keep
            // the test JVM alive.
            Thread host = new Thread(() -> Headless.main(args), "headless-host");
            host.setDaemon(true);
            host.start();
            // One 20-second deadline covers both waits below.
            long end = System.currentTimeMillis() + 20000;
            MIDlet m;
            // Keeps polling while no MIDlet is current or a MIDlet of another class is current.
            while ((m = MIDletBridge.getCurrentMIDlet()) == null || !m.getClass().getName().equals("GloftDITW"))
                pause(end, "MicroEmulator did not start GloftDITW");
            // Resolves GameCanvas through the MIDlet's loader, so this is the running copy;
            // passing true runs its static initializer.
            Class<?> c = Class.forName("GameCanvas", true, m.getClass().getClassLoader());
            while (c.getField("instance").get(null) == null)
                pause(end, "GameCanvas.instance was never set");
            // The class is cached only once instance is non-null.
            return canvas = c;
        } catch (ReflectiveOperationException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pause(long end, String failure) {
        // Throws once the deadline has passed, otherwise sleeps 10 ms before the caller checks
        // again.
        if (System.currentTimeMillis() > end)
            throw new IllegalStateException(failure);
        sleep(10);
    }

    /** keyPressed then keyReleased on the canvas, as the host sends one key stroke. */
    public static void press(int keyCode) {
        Object c = get("instance");
        invoke(c, "keyPressed", keyCode);
        invoke(c, "keyReleased", keyCode);
    }

    /** Reads a static field of GameCanvas, private ones too. */
    public static Object get(String field) { return access(field, false, null); }

    /**
     * Casting through Number lets byte, short, int and long fields all be read as int.
     */
    public static int getInt(String field) { return ((Number) get(field)).intValue(); }

    public static boolean getBool(String field) { return (Boolean) get(field); }

    public static void set(String field, Object value) { access(field, true, value); }

    /** Calls a static method of GameCanvas: the first one with that name and arity. */
    public static Object call(String method, Object... args) { return invoke(null, method, args); }

    /** Waits until the static int field equals value; false if it did not within ms. */
    public static boolean waitFor(String field, int value, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Polls every 10 ms; the check after the loop counts a value reached right at the
        // deadline, and ms = 0 gives a single check.
        while (getInt(field) != value && System.currentTimeMillis() < end)
            sleep(10);
        return getInt(field) == value;
    }

    /**
     * For example, n = 12 sleeps 996 ms; the product is a long because TICK_MS is long.
     */
    public static void sleepTicks(int n) { sleep(n * TICK_MS); }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Walks from GameCanvas up through its superclasses and uses the first declared field with
     * that name. Passing null as the target means only static fields work.
     */
    private static Object access(String name, boolean write, Object value) {
        for (Class<?> k = start(); k != null; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields())
                if (f.getName().equals(name))
                    try {
                        f.setAccessible(true);
                        if (!write)
                            return f.get(null);
                        f.set(null, value);
                        return null;
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
        throw new IllegalArgumentException("GameCanvas has no field " + name);
    }

    /**
     * Uses the first method with a matching name and parameter count; overloads with the same
     * arity are ambiguous. Primitive arguments arrive boxed, and Method.invoke unboxes them.
     */
    private static Object invoke(Object target, String name, Object... args) {
        for (Class<?> k = start(); k != null; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        // Reports the game's own exception rather than the reflection wrapper,
                        // with the method name as the message.
                        throw new IllegalStateException(name, e.getCause() != null ? e.getCause() : e);
                    }
        throw new IllegalArgumentException("GameCanvas has no method " + name + "/" + args.length);
    }
}
