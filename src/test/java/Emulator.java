import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator without a window, as the start command does, and reads
 * and drives it. The MIDlet's classes come from MicroEmulator's own MIDlet class loader, so each
 * start has fresh statics and the game's members are reached by name.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final MIDlet midlet;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Removes the record stores that earlier runs left. */
    static void clearRecordStores() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    static Emulator start(String... extraArguments) {
        for (int attempt = 0;; attempt++) {
            Emulator emulator = startOnce(extraArguments);
            // MicroEmulator keeps its MIDlet bookkeeping in statics, and now and then a restart in
            // the same JVM loses the new MIDlet's repaint timer to the old MIDlet's clean-up (the
            // splash then stays on its first frame). A real phone runs one MIDlet per VM.
            for (int i = 0; i < 100; i++) {
                if (!emulator.screenName().equals("SplashScreen") || getInt(emulator.screen(), "frameCount") > 2) {
                    return emulator;
                }
                sleep(50);
            }
            emulator.stop();
            if (attempt == 2) {
                throw new AssertionError("the MIDlet's repaint timer does not run");
            }
        }
    }

    private static Emulator startOnce(String... extraArguments) {
        String[] arguments = new String[extraArguments.length + 5];
        System.arraycopy(extraArguments, 0, arguments, 0, extraArguments.length);
        System.arraycopy(new String[] { "--rms", "file", "--propertiesjad", "game.jad", "GameAppBase" }, 0, arguments,
                extraArguments.length, 5);
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(arguments);
        Emulator emulator = null;
        for (int i = 0; i < 200 && emulator == null; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before && get(midlet, "gameCanvas") != null) {
                emulator = new Emulator(midlet);
            } else {
                sleep(50);
            }
        }
        if (emulator == null) {
            throw new AssertionError("the MIDlet did not start");
        }
        return emulator;
    }

    /** Ends the MIDlet as the phone would, and its repaint timer with it. */
    void stop() {
        try {
            if (view() != null) {
                callStatic("GameView", "stopTimer");
            }
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            // already ended
        }
        MIDletBridge.notifyDestroyed();
        // the emulator ends the MIDlet's threads and timers on its own threads: let it finish
        // before another MIDlet starts
        sleep(1000);
    }

    Object view() {
        return get(midlet, "gameCanvas");
    }

    Object screen() {
        return get(view(), "activeMenu");
    }

    Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Object getStatic(String className, String name) {
        try {
            Field field = field(gameClass(className), name);
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Makes every roll of GameView.randomInRange land on min + v (for a range wider than v): the
     * shared generator gives each draw's seed, and these seeds make the draw's first nextInt() v.
     * Returns the generator it replaces.
     */
    Object rigDice(int v) {
        long seed = v == 0 ? 107038380838084L : 207958009433284L;
        return setRandom(new java.util.Random() {
            public long nextLong() {
                return seed;
            }
        });
    }

    /** Puts a generator in GameView.random; returns the one it replaces. */
    Object setRandom(Object random) {
        try {
            Field field = field(gameClass("GameView"), "random");
            Object before = field.get(null);
            field.set(null, random);
            return before;
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Stands the player on the tile below a map person or object (column, row), facing it. */
    void standBelow(int[] tile) {
        call(player(0), "setPosition", (short) (tile[0] * 24), (short) ((tile[1] + 1) * 24 - 12));
        set(player(0), "direction", (byte) 0);
        sleep(300);
    }

    /** From the village's east gate to the field. */
    void goToTheField() {
        call(player(0), "setPosition", (short) 576, (short) 288);
        hold(RIGHT, 2000);
        waitFor("the field", () -> mapName().startsWith("0") && state() == 0);
    }

    Object callStatic(String className, String name) {
        try {
            Method method = gameClass(className).getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of a game object by name; the arguments' types are the method's. */
    static Object call(Object target, String name, Object... arguments) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target, arguments);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + type.getName());
    }

    /** The screen's state machine value (Screen.state). */
    int state() {
        return getInt(screen(), "state");
    }

    String screenName() {
        return screen().getClass().getName();
    }

    /** Presses and releases a key, as the phone delivers it to the canvas. */
    void press(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        settle();
        sleep(150);
    }

    /** Waits until the phone's event thread has handled the keys and commands given to it so far. */
    private void settle() {
        java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(handled::countDown);
        try {
            handled.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Holds a key down for a while, then lets it go. */
    void hold(int key, long millis) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        sleep(millis);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        sleep(600);
    }

    /** Draws one frame of the game, as the canvas paints it, and returns its pixels (176 wide). */
    int[] frame() {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 220);
        try {
            Method paint = view().getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class);
            paint.setAccessible(true);
            paint.invoke(view(), image.getGraphics());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        int[] pixels = new int[176 * 220];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        return pixels;
    }

    void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + "; showing " + describe());
    }

    /** Turns the title menu until the entry is in front, then selects it. */
    void choose(int entry) {
        waitForTitle();
        while (getInt(view(), "actionIndex") != entry) {
            press(RIGHT);
            waitFor("the menu to stop turning", () -> !(Boolean) get(view(), "animating"));
        }
        press(FIRE);
    }

    private String describe() {
        try {
            return screenName() + " in state " + state() + ", drawing " + callStatic("GameView", "isDrawing")
                    + (screenName().equals("SplashScreen") ? ", frame " + get(screen(), "frameCount") : "");
        } catch (Throwable t) {
            return "nothing (" + t + ")";
        }
    }

    /** 开始 or 注册, then the first zone of the list, up to its form. */
    void enterZone(int menuEntry) {
        choose(menuEntry);
        waitFor("the zone list", () -> state() == 17);
        press(FIRE);
        waitFor("a form", () -> displayed() instanceof javax.microedition.lcdui.Form);
    }

    void logIn(String account, String password) {
        enterZone(0);
        type("accountField", account);
        type("passwordField", password);
        command("loginForm", "okCommand");
    }

    void waitForWorld() {
        waitFor("the world screen", () -> screenName().equals("GameState") && state() == 0);
    }

    /** A fresh start, logged in as 游侠 (wanderer) up to the world screen. */
    static Emulator startInWorld() {
        clearRecordStores();
        Emulator emulator = start();
        emulator.logIn("wanderer", "secret2");
        emulator.waitForWorld();
        return emulator;
    }

    /** GameView.players[index]: 0 the hero, 1 the pet, 2 a mercenary. */
    Object player(int index) {
        return ((Object[]) getStatic("GameView", "players"))[index];
    }

    String mapName() {
        return (String) get(getStatic("GameView", "map"), "name");
    }

    /** Opens the in-game menu on a main entry and a submenu entry. */
    void openMenu(int entry, int subEntry) {
        press(LEFT_SOFT);
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
        for (int i = 0; i < subEntry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** How many of an item the bag holds. */
    int bagCount(int id) {
        short[] ids = (short[]) getStatic("Unit", "slotIds");
        for (int i = 0; i < ((Number) getStatic("Unit", "slotCount")).intValue(); i++) {
            if (ids[i] == id) {
                return ((byte[]) getStatic("Unit", "slotCounts"))[i];
            }
        }
        return 0;
    }

    /** Starts the stand-in server on a free port and points Java's HTTP proxy at it. */
    static server.GameServer startServer(String version) throws java.io.IOException {
        int port;
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server.GameServer server = new server.GameServer(port, version);
        server.addAccount("wanderer", "secret2", "\u6e38\u4fa0");
        server.addAccount("passer", "secret1", null);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return server;
    }

    /** Waits for the title menu, after the splash and the resource check. */
    void waitForTitle() {
        waitFor("the title menu", () -> screenName().equals("GameScreen") && state() == 0);
    }

    /** What the phone shows now: the canvas, a form or an alert. */
    Object displayed() {
        return javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
    }

    /** Gives a form's command to its listener; both are named by the screen fields that hold them. */
    void command(String formField, String commandField) {
        javax.microedition.lcdui.Command command = (javax.microedition.lcdui.Command) get(screen(), commandField);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command,
                (javax.microedition.lcdui.Displayable) get(screen(), formField));
        settle();
        sleep(150);
    }

    /** Types into a text field of the current screen, named by the screen field that holds it. */
    void type(String textField, String text) {
        ((javax.microedition.lcdui.TextField) get(screen(), textField)).setString(text);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
