import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in the emulator's headless mode inside this JVM (one per test class) and
 * drives it as a user would: key presses and TextBox input. The game's classes live in the
 * emulator's MIDlet class loader, so their state is read by reflection through the MIDlet.
 */
public class GameHarness {

    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = -5, LSK = -6, RSK = -7;

    public final MIDlet midlet;

    private GameHarness(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet with record stores in memory. */
    public static GameHarness start() throws Exception {
        return start("memory");
    }

    /**
     * Starts the MIDlet; rms is "memory" or "file" (kept under user.home). The gateway property
     * must point at a server on this machine.
     */
    public static GameHarness start(String rms) throws Exception {
        String gateway = System.getProperty("gateway");
        if (gateway == null || !gateway.startsWith("127.0.0.1:")) {
            throw new IllegalStateException("set -Dgateway=127.0.0.1:<port> before starting the MIDlet");
        }
        Headless.main(new String[] {"--rms", rms, "GameMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || get(MIDletBridge.getCurrentMIDlet(), "engine") == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("MIDlet did not start");
            Thread.sleep(50);
        }
        return new GameHarness(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet against the server and goes from the title to the login screen. */
    public static GameHarness startAtLogin(StandInServer server) throws Exception {
        return startAtLogin(server, "memory");
    }

    public static GameHarness startAtLogin(StandInServer server, String rms) throws Exception {
        System.setProperty("gateway", "127.0.0.1:" + server.port());
        GameHarness game = start(rms);
        game.toLogin();
        return game;
    }

    /** Starts the MIDlet against the server and logs in from the title as a user would. */
    public static GameHarness startLoggedIn(StandInServer server, String name) throws Exception {
        return startLoggedIn(server, name, "memory");
    }

    public static GameHarness startLoggedIn(StandInServer server, String name, String rms) throws Exception {
        GameHarness game = startAtLogin(server, rms);
        game.loginAs(name);
        return game;
    }

    /** From the splash: waits for the title and opens the login screen with a key. */
    public void toLogin() throws InterruptedException {
        waitScreen(1, 15000);
        press(FIRE);
        waitScreen(3, 5000);
    }

    /** On a fresh login screen: types the name and a password and chooses 登入. */
    public void loginAs(String name) throws InterruptedException {
        press(FIRE);
        type(name);
        press(DOWN);
        press(FIRE);
        type("pw");
        press(DOWN);
        press(FIRE);
        // the main menu, or the reserved battle's offer over it
        waitFor(() -> screen() == 2 || screen() == 513, 5000, "the main menu");
    }

    public Object engine() {
        return get(midlet, "engine");
    }

    public int screen() {
        return ((Integer) get(engine(), "screenState")).intValue();
    }

    /** Static field of one of the game's classes. */
    public Object statics(String className, String name) {
        try {
            Class c = Class.forName(className, true, midlet.getClass().getClassLoader());
            Field f = findField(c, name);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method of one of the game's classes. */
    public Object callStatic(String className, String name, Class[] types, Object... args) throws Exception {
        return Class.forName(className, true, midlet.getClass().getClassLoader()).getMethod(name, types).invoke(null, args);
    }

    /** The centre pixel (0xRRGGBB) of a static Image field of one of the game's classes. */
    public int centrePixel(String className, String name) {
        Image image = (Image) statics(className, name);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Sets a static field of one of the game's classes. */
    public void setStatic(String className, String name, Object value) throws Exception {
        findField(Class.forName(className, true, midlet.getClass().getClassLoader()), name).set(null, value);
    }

    public static Object get(Object target, String name) {
        try {
            return findField(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field findField(Class c, String name) throws NoSuchFieldException {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(450);
    }

    public Displayable current() {
        return display().getCurrent();
    }

    /** Types text into the TextBox on display and confirms it with the game's OK command. */
    public void type(String text) throws InterruptedException {
        waitFor(() -> current() instanceof TextBox, 5000, "a TextBox");
        TextBox box = (TextBox) current();
        box.setString(text);
        display().commandAction((Command) get(engine(), "okCommand"), box);
        Thread.sleep(300);
    }

    /**
     * Plays the hand on the table (41 or 74) as a simple player: the discard choice is moved one
     * tile left and taken, every other prompt is accepted. Returns the screen the hand ends on.
     */
    public int playHand() throws InterruptedException {
        int table = screen();
        while (screen() == table) {
            if (((Boolean) get(engine(), "selecting")).booleanValue()) {
                if (((Integer) get(engine(), "promptType")).intValue() == 2) press(LEFT);
                press(FIRE);
            } else {
                Thread.sleep(100);
            }
        }
        return screen();
    }

    public void waitScreen(int state, long millis) throws InterruptedException {
        waitFor(() -> screen() == state, millis, "screen " + state + " (now " + screen() + ")");
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(Check check, long millis, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
