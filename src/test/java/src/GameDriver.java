package src;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM, the way the README starts it,
 * and presses keys as a user does. Record stores go to files under target/, so a second start
 * finds what the first one saved.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    /**
     * Starts the game; the first start in a JVM begins with empty record stores, a later one finds
     * what the game saved when it exited. hostOptions go to MicroEmulator first.
     */
    static GameDriver start(String... hostOptions) throws Exception {
        java.io.File home = new java.io.File("target/home");
        if (!started) {
            delete(home);
            started = true;
        }
        System.setProperty("user.home", home.getAbsolutePath());
        final String[] args = new String[hostOptions.length + 8];
        System.arraycopy(hostOptions, 0, args, 0, hostOptions.length);
        System.arraycopy(new String[] { "--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320",
                "src.MonkeyApp" }, 0, args, hostOptions.length, 8);
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        host.setDaemon(true);
        host.start();
        GameDriver driver = new GameDriver();
        for (int i = 0; i < 400 && !(driver.current() instanceof RaceCanvas); i++) {
            Thread.sleep(50);
        }
        if (!(driver.current() instanceof RaceCanvas)) {
            throw new AssertionError("the game canvas was not shown");
        }
        driver.waitState(4, 10000);
        return driver;
    }

    DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    RaceCanvas game() {
        return RaceCanvas.getInstance();
    }

    BaseScreen screen() {
        return (BaseScreen) get(game(), "currentScreen");
    }

    int state() {
        return ((Number) get(screen(), "state")).intValue();
    }

    /** A key press and release, then time for the game loop to act on it. */
    void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(60);
        display().keyReleased(keyCode);
        Thread.sleep(140);
    }

    void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    private int held;

    /** Holds a key down (0: none), letting go of the key held before. */
    void hold(int keyCode) throws InterruptedException {
        if (held != keyCode) {
            if (held != 0) {
                display().keyReleased(held);
            }
            if (keyCode != 0) {
                display().keyPressed(keyCode);
            }
            held = keyCode;
            Thread.sleep(60); // the game loop takes the key
        }
    }

    /**
     * Runs extra game-loop ticks of the given milliseconds on the race, with the keys as held now,
     * under the canvas lock as the loop does: game time then runs faster than real time, as the
     * code's own run of the field after the finish does.
     */
    void tick(int frames, int millis) {
        RaceCanvas game = game();
        synchronized (game) {
            for (int i = 0; i < frames && screen() instanceof RacingScene; i++) {
                screen().handleKey(((Number) get(game, "keyState")).intValue(), ((Number) get(game, "keyPayload")).intValue());
                screen().update(millis);
            }
        }
    }

    void waitState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (screen() instanceof CareerScreen && state() == state && !game().isFadeActive()) {
                Thread.sleep(100);
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("state " + state + " not reached; at " + (screen() instanceof CareerScreen ? "" + state() : "" + screen()));
    }

    /** Renders the current frame into an image, as the screen would show it. */
    Image frame() {
        Image image = Image.createImage(240, 320);
        display().paint(image.getGraphics());
        return image;
    }

    /** Back from the main menu, then yes in the exit dialog: the game saves and is destroyed. */
    void exitGame() throws InterruptedException {
        press(SOFT_RIGHT);
        waitState(35, 5000);
        press(SOFT_LEFT);
        for (int i = 0; i < 100 && current() instanceof RaceCanvas; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }

    private static void delete(java.io.File file) {
        java.io.File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    static Object get(Object owner, String name) {
        try {
            for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(owner);
                } catch (NoSuchFieldException e) {
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
