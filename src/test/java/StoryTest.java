import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** J8 download a story: screen 79's menu, the list on 80, the story stored in STORY3. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    static File home;
    static StandInServer server;
    static GameHarness game;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("story").toFile();
        System.setProperty("user.home", home.getAbsolutePath());
        server = StandInServer.start(0);
        game = GameHarness.startLoggedIn(server, "reader", "file");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static Object mc(String name) {
        return GameHarness.get(game.engine(), name);
    }

    private static byte[] record(int id) throws Exception {
        Object engine = game.engine();
        return (byte[]) engine.getClass().getMethod("getRecordData", String.class, int.class).invoke(engine, "STORY3", id);
    }

    /** A pixel of the emulator's screen, in the game's 176x208 coordinates (centred in 176x220). */
    private static int pixel(int x, int y) {
        EmulatorContext context = (EmulatorContext) GameHarness.get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        J2SEMutableImage screen = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        return ((BufferedImage) screen.getImage()).getRGB(x, y + 6) & 0xFFFFFF;
    }

    private static void press(int key, int screen) throws Exception {
        game.press(key);
        game.waitScreen(screen, 5000);
    }

    @Test
    public void a_downloadedStoryIsNamedAndStored() throws Exception {
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        press(GameHarness.FIRE, 79);
        assertEquals("", mc("storyText"));
        // the selected menu line "继续故事" is drawn as a white chip on the panel
        Thread.sleep(500);
        assertEquals(0xFFFFFF, pixel(140, 110));
        // with no story stored, "继续故事" stays here
        press(GameHarness.FIRE, 79);
        Thread.sleep(500);
        assertEquals(79, game.screen());

        game.press(GameHarness.DOWN);
        press(GameHarness.FIRE, 80);
        assertArrayEquals(new String[] {"Demo"}, (String[]) GameHarness.get(game.engine(), "storyNames"));
        press(GameHarness.FIRE, 79);
        GameHarness.waitFor(() -> "Demo".equals(mc("storyText")), 5000, "the story's name");
        assertEquals("Demo", new String(record(1), "UTF-16BE"));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/app/story/0.dat").openStream()) {
            for (int b = in.read(); b >= 0; b = in.read()) file.write(b);
        }
        assertArrayEquals(Arrays.copyOfRange(file.toByteArray(), 2, file.size()), record(2));
        assertEquals("0", new String(record(3), "UTF-16BE"));
    }
}
