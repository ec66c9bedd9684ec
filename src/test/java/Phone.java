/*
 * Test harness that boots the game in MicroEmulator's headless host on a class loader of its own
 * and drives it through the emulated device's buttons. Field reads use reflection on GameCanvas,
 * EventScene and AppMidlet, always reached through the running canvas found from
 * AppMidlet.instance. send waits until idle, presses the button, waits for pendingKey to carry the
 * code, then releases it. key also waits for pendingKey to return to -1000. The route helpers
 * build on key and finish and assume the hero's position left by the previous helper.
 */
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the real AppMidlet in MicroEmulator's headless host with the phone's device descriptor, each
 * time in a class loader of its own (a fresh phone), and plays it as a player would: key codes pressed
 * and released on the phone's buttons. The game's state is read back from its fields.
 */
final class Phone implements AutoCloseable {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT1 = -21, SOFT2 = -22;
    final URLClassLoader loader;
    /** When the purchase screen is about to come, pay through the billing stand-in first. */
    boolean autoPay = true;

    /** args: extra emulator arguments, such as "--rms", "file", "--id", name. */
    Phone(String... args) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
            urls.add(new File(path).toURI().toURL());
        // The parent is the platform loader rather than the application loader, so this loader
        // loads the game and emulator classes again and every phone starts with fresh static
        // fields.
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        // The device descriptor's path comes from the system property phone.
        List<String> all = new ArrayList<>(Arrays.asList("--device", System.getProperty("phone"), "--appclassloader", "system"));
        all.addAll(Arrays.asList(args));
        all.add("AppMidlet");
        // Headless.main runs on a thread whose context loader is this loader, which is how idle
        // and close find the game's threads; after the join, the canvas is polled until startApp
        // has set it.
        Thread start = new Thread(() -> call(type("org.microemu.app.Headless"), "main", (Object) all.toArray(new String[0])));
        start.setContextClassLoader(loader);
        start.start();
        start.join();
        waitFor("the game to start", () -> canvas() != null);
    }

    /** The running GameCanvas. */
    Object canvas() {
        Object midlet = get("AppMidlet", "instance", null);
        // canvas is read as an instance field of the midlet; both are null until startApp has run.
        return midlet == null ? null : get("AppMidlet", "canvas", midlet);
    }

    Class<?> type(String name) {
        try {
            return loader.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of GameCanvas, static or of the running canvas. */
    Object get(String field) {
        return get("GameCanvas", field);
    }

    Object get(String cls, String field) {
        return get(cls, field, canvas());
    }

    /** A field of cls: static, or of owner. */
    Object get(String cls, String field, Object owner) {
        try {
            Field f = field(cls, field);
            // Static fields ignore owner, so one get serves both kinds of field.
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a static field of cls. */
    void set(String cls, String field, Object value) {
        try {
            field(cls, field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Field field(String cls, String field) throws NoSuchFieldException {
        Field f = type(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f;
    }

    int num(String field) {
        Object v = get(field);
        // Booleans read as 1 or 0, so tests compare every field as an int.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** An element of a GameCanvas array field. */
    int at(String field, int i) {
        return ((Number) Array.get(get(field), i)).intValue();
    }

    /** The scene being played. */
    Object scene() {
        // sceneIndex is read on every call, so a scene change between calls is seen.
        return Array.get(get("scenes"), num("sceneIndex"));
    }

    /** A field of the scene being played, or an element of it: of(field, i) or of(field, row, column). */
    int of(String field, int... index) {
        Object v = get("EventScene", field, scene());
        for (int i : index)
            v = Array.get(v, i);
        return ((Number) v).intValue();
    }

    Object call(Object target, String method, Object... args) {
        // A Class target means a static call. The search climbs the superclasses and takes the
        // first method with a matching name and argument count, without comparing parameter types.
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; cls != null; cls = cls.getSuperclass())
            for (Method m : cls.getDeclaredMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
        throw new IllegalArgumentException(method);
    }

    /** The game waits for a key: none is pending, no first step is due and no key is being handled. */
    boolean idle() {
        // -1000 in pendingKey means no key is waiting.
        if (num("pendingKey") != -1000 || num("firstStep") == 1)
            return false;
        // A thread of this phone inside GameCanvas.handleKey means the previous key is still being
        // processed.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getContextClassLoader() == loader)
                for (StackTraceElement e : t.getStackTrace())
                    if (e.getMethodName().equals("handleKey") && e.getClassName().equals("GameCanvas"))
                        return false;
        return true;
    }

    /** Presses and releases the phone's button that sends code, once the game waits for a key, and waits until it is handled. */
    void key(int code) {
        send(code);
        waitFor("key " + code + " to be handled", () -> num("pendingKey") == -1000);
    }

    /** Presses and releases the phone's button that sends code, once the game waits for a key. */
    void send(int code) {
        // In this window of idleTicks, while loading on the walk screen with no purchase yet, pay
        // runs before the key is sent.
        if (autoPay && num("smsSent") == 0 && num("loading") == 1 && num("idleTicks") >= 120 && num("idleTicks") < 200
                && num("screenState") == 1)
            pay();
        waitFor("the game to wait for a key", this::idle);
        Object device = call(type("org.microemu.device.DeviceFactory"), "getDevice");
        Object button = null;
        // The last button whose code matches is used; if none matches, the test fails.
        for (Object b : (List<?>) call(device, "getButtons"))
            if ((Integer) call(b, "getKeyCode") == code)
                button = b;
        if (button == null)
            throw new AssertionError("the phone has no button for key " + code);
        Object input = call(device, "getInputMethod");
        // A zero character is passed, so the press goes by key code alone; the release waits until
        // pendingKey holds the code, so the game reads the key before it is released.
        call(input, "buttonPressed", button, '\0');
        waitFor("key " + code + " to arrive", () -> num("pendingKey") == code);
        call(input, "buttonReleased", button, '\0');
    }

    void keys(int... codes) {
        for (int code : codes)
            key(code);
    }

    /** From the splash: New game, and the first-step dialogue read through. */
    void newGame() {
        // Two FIREs from the splash: the main menu, then New game.
        keys(FIRE, FIRE);
        waitFor("the first scene", () -> num("screenState") == 1 && num("activeEvent") >= 0);
        finish();
    }

    /** Fire until the running event has ended or left the scene's screen. */
    void finish() {
        // Also stops when the event opens a battle, a shop or a menu, where FIRE would act on
        // something else.
        while (num("activeEvent") >= 0 && num("screenState") == 1 && num("menuState") == 0)
            key(FIRE);
    }

    /** From the hero's start (3, 3) to the field: the elder, the guard, the village's east exit. */
    void toField() {
        keys(RIGHT, RIGHT, UP, FIRE);
        finish();
        keys(DOWN, RIGHT);
        finish();
        // Three steps right cross the village's east exit into the field scene.
        keys(RIGHT, RIGHT, RIGHT);
    }

    /** Attacks until the battle is over; the result: 0 won, 1 lost. */
    int fight() {
        waitFor("the battle", () -> num("screenState") == 2);
        // Phase 4 ends the battle; each FIRE repeats the first command.
        while (num("battlePhase") != 4)
            key(FIRE);
        return num("battleResult");
    }

    /** From the hero's start (3, 3): the field's monster beaten and the partner joined, at (7, 3) of the field. */
    void toPartner() {
        toField();
        keys(RIGHT, RIGHT, RIGHT, FIRE);
        finish();
        // A loss stops the route, since the rest of it needs the won-battle event.
        if (fight() != 0)
            throw new AssertionError("the monster won");
        key(FIRE);
        finish();
        keys(RIGHT, RIGHT, RIGHT, FIRE);
        finish();
    }

    /** Waits for the purchase screen, makes the billing stand-in answer paid, and confirms twice. */
    void pay() {
        // Setting AuthClient.paid before the two confirmations makes the purchase succeed, and
        // smsSent turning 1 shows it went through.
        waitFor("the purchase screen", () -> num("screenState") == 127);
        set("AuthClient", "paid", true);
        keys(FIRE, FIRE);
        waitFor("the purchase", () -> num("smsSent") == 1);
    }

    /** Polls until the condition holds. */
    void waitFor(String what, BooleanSupplier condition) {
        // Each wait allows 40 seconds, polling every 5 ms.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Ends the phone's threads. */
    @Override
    public void close() throws Exception {
        // Interrupts this phone's threads for up to 50 rounds, 20 ms apart, then closes the loader
        // even if some threads remain.
        for (int tries = 0; tries < 50; tries++) {
            boolean alive = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getContextClassLoader() == loader && t != Thread.currentThread()) {
                    t.interrupt();
                    alive = true;
                }
            if (!alive)
                break;
            Thread.sleep(20);
        }
        loader.close();
    }
}
