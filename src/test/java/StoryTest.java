import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * J8 download a story, J20 the story shortcuts and J7 play a story: its chapters, unlocks kept in
 * STORY3 after a restart, and one hand against a chapter's opponent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    /**
     * Set once in start and never reset, so every test shares this game and server state.
     */
    static File home;
    static StandInServer server;
    static GameHarness game;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("story").toFile();
        // Set before the harness starts the game, so the game sees the temporary directory as its
        // home.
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

    private static String line() {
        // Only the first of the engine's currentLines is checked; this throws if the array is
        // empty.
        return ((String[]) mc("currentLines"))[0];
    }

    private static byte[] record(int id) throws Exception {
        Object engine = game.engine();
        // Uses the engine's own getRecordData, so records are read as the game reads them: record
        // 1 holds the story name, 2 the file body and 3 the unlock mask as UTF-16BE text.
        return (byte[]) engine.getClass().getMethod("getRecordData", String.class, int.class).invoke(engine, "STORY3", id);
    }

    /** A pixel of the emulator's screen, in the game's 176x208 coordinates (centred in 176x220). */
    private static int pixel(int x, int y) {
        EmulatorContext context = (EmulatorContext) GameHarness.get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        J2SEMutableImage screen = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        // The y offset is (220 - 208) / 2 = 6 rows. The mask drops the alpha byte, so comparisons
        // use plain 0xRRGGBB values.
        return ((BufferedImage) screen.getImage()).getRGB(x, y + 6) & 0xFFFFFF;
    }

    private static void press(int key, int screen) throws Exception {
        // Fails if the screen number is not reached within 5000 ms, so the checks that follow
        // always see the new screen.
        game.press(key);
        game.waitScreen(screen, 5000);
    }

    @Test
    public void a_downloadedStoryIsNamedAndStored() throws Exception {
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        press(GameHarness.FIRE, 79);
        // Nothing has been downloaded yet, so the story name is still empty.
        assertEquals("", mc("storyText"));
        // the selected menu line "继续故事" is drawn as a white chip on the panel
        Thread.sleep(500);
        // The pause gives the emulator time to draw the frame before the pixel is sampled.
        assertEquals(0xFFFFFF, pixel(140, 110));
        // with no story stored, "继续故事" stays here
        press(GameHarness.FIRE, 79);
        Thread.sleep(500);
        assertEquals(79, game.screen());

        game.press(GameHarness.DOWN);
        // The list on screen 80 holds the server's single story.
        press(GameHarness.FIRE, 80);
        assertArrayEquals(new String[] {"Demo"}, (String[]) GameHarness.get(game.engine(), "storyNames"));
        press(GameHarness.FIRE, 79);
        // The name appears after storing finishes, so this polls instead of checking once.
        GameHarness.waitFor(() -> "Demo".equals(mc("storyText")), 5000, "the story's name");
        assertEquals("Demo", new String(record(1), "UTF-16BE"));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/app/story/0.dat").openStream()) {
            for (int b = in.read(); b >= 0; b = in.read()) file.write(b);
        }
        assertArrayEquals(Arrays.copyOfRange(file.toByteArray(), 2, file.size()), record(2));
        // No chapter has been won yet, so the mask is 0.
        assertEquals("0", new String(record(3), "UTF-16BE"));
    }

    @Test
    public void b_shortcutsUnlockChaptersUpToTheEnding() throws Exception {
        press(GameHarness.FIRE, 77);
        assertEquals("Intro", line());
        press(GameHarness.FIRE, 71);
        assertEquals("Chapter 1", line());
        // chapter 2 needs chapter 1 won
        game.press(GameHarness.RIGHT);
        assertEquals(0, mc("storyIndex"));
        press(GameHarness.FIRE, 72);
        assertEquals("Line 1", line());
        // The '7' shortcut jumps from 72 straight to the ending on 78; RSK returns to 79.
        press('7', 78);
        assertEquals("End", line());
        press(GameHarness.RSK, 79);

        press(GameHarness.FIRE, 77);
        press(GameHarness.FIRE, 71);
        press(GameHarness.FIRE, 72);
        // '3' leads to 76 and does not unlock anything, so chapter 2 stays locked.
        press('3', 76);
        assertEquals("Line 3", line());
        press(GameHarness.FIRE, 71);
        game.press(GameHarness.RIGHT);
        assertEquals(0, mc("storyIndex"));

        press(GameHarness.FIRE, 72);
        // '1' leads to 75, sets bit 0 of the mask and writes it to record 3 at once.
        press('1', 75);
        assertEquals("Line 2", line());
        assertEquals(1, mc("storyMask"));
        assertEquals("1", new String(record(3), "UTF-16BE"));
        // 3 and 1 on 75 clear and set the chapter's bit in memory only
        game.press('3');
        assertEquals(0, mc("storyMask"));
        assertEquals("1", new String(record(3), "UTF-16BE"));
        game.press('1');
        assertEquals(1, mc("storyMask"));
        press(GameHarness.FIRE, 71);
        game.press(GameHarness.RIGHT);
        // With bit 0 set, RIGHT can now reach the second chapter.
        assertEquals(1, mc("storyIndex"));
        assertEquals("Chapter 2", line());

        // the last chapter won leads to the ending, and from there to the main menu
        press(GameHarness.FIRE, 72);
        press('1', 75);
        // Winning chapter 2 adds bit 1, so 1 | 2 = 3 is stored.
        assertEquals("3", new String(record(3), "UTF-16BE"));
        press(GameHarness.FIRE, 78);
        press(GameHarness.FIRE, 2);
    }

    @Test
    public void c_chapterHandIsPlayedAgainstItsOpponent() throws Exception {
        // From screen 2 this retraces the path to 79 and then to the first chapter's opponent on
        // 73.
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        press(GameHarness.FIRE, 79);
        press(GameHarness.FIRE, 77);
        press(GameHarness.FIRE, 71);
        press(GameHarness.FIRE, 72);
        press(GameHarness.FIRE, 73);
        assertEquals("Opponent 1", mc("opponentNickname"));
        assertEquals(0, mc("difficulty"));
        press(GameHarness.FIRE, 74);
        // Plays the hand by itself: while the game waits for a choice it answers FIRE, pressing
        // LEFT first when promptType is 2; otherwise it polls every 100 ms. There is no time
        // limit, so a hand that never leaves 74 hangs here.
        while (game.screen() == 74) {
            if ((Boolean) mc("selecting")) {
                if ((Integer) mc("promptType") == 2) game.press(GameHarness.LEFT);
                game.press(GameHarness.FIRE);
            } else {
                Thread.sleep(100);
            }
        }
        int end = game.screen();
        assertTrue("hand ended on " + end, end == 60 || end == 27);
        // Screen 60 needs one more FIRE to reach 27.
        if (end == 60) game.press(GameHarness.FIRE);
        game.waitScreen(27, 5000);
        List<String> log = server.log();
        // The last server log line must be the endgame report for reader.
        assertTrue(log.get(log.size() - 1).startsWith("endgame uid=reader"));
        // the match goes on until someone's money is spent; then 75 on a win, 76 on a loss
        int[] money = (int[]) mc("energy");
        // Example: if matchOver is true and energy[0] is 1200 against energy[2] at 800, the next
        // screen is 75.
        int next = !(Boolean) mc("matchOver") ? 74 : money[0] > money[2] ? 75 : 76;
        press(GameHarness.FIRE, next);
    }

    @Test
    public void d_dialogueLineOfOver255BytesIsReadWhole() throws Exception {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        // 150 characters in UTF-16BE take 300 bytes (0x12C), so the u16 length needs both bytes:
        // low 0x2C, high 1.
        byte[] text = new String(new char[150]).replace('\0', 'a').getBytes("UTF-16BE");
        blocks.write(new byte[] {1, 0, 0, 0, (byte) text.length, (byte) (text.length >> 8)});
        blocks.write(text);
        // Four zero bytes end the block; the returned count must include them.
        blocks.write(new byte[] {0, 0, 0, 0});
        // Fresh static arrays sized for one story give readStoryStrings somewhere to write without
        // a downloaded story.
        game.setStatic("MahjongCanvas", "storyStrings", new String[1][][]);
        game.setStatic("MahjongCanvas", "storyFlags", new int[1][3][]);
        Object read = game.callStatic("MahjongCanvas", "readStoryStrings", new Class[] {byte[].class, int.class}, blocks.toByteArray(), 0);
        // The result is the number of bytes consumed, here the whole block.
        assertEquals(blocks.size(), read);
        assertEquals(150, ((String[][][]) game.statics("MahjongCanvas", "storyStrings"))[0][0][0].length());
    }

    @Test
    public void d_unlocksAreKeptAfterARestart() throws Exception {
        // A separate process on the same home directory; try-with-resources closes it at the end.
        try (GameProcess again = new GameProcess(System.getProperty("gateway"), home, "file")) {
            // Each wait command answers ok only if the screen number is reached within the given
            // milliseconds.
            assertEquals("ok", again.send("wait 1 15000"));
            again.send("press -5");
            assertEquals("ok", again.send("wait 3 5000"));
            again.send("press -5");
            again.send("type reader");
            again.send("press 56");
            again.send("press -5");
            again.send("type pw");
            again.send("press 56");
            again.send("press -5");
            assertEquals("ok", again.send("wait 2 5000"));
            again.send("press 54");
            again.send("press 54");
            again.send("press -5");
            assertEquals("ok", again.send("wait 79 3000"));
            // The name and the mask 3 must come from what the first process stored, since this
            // process never downloaded or played.
            assertEquals("Demo", again.send("static MahjongCanvas storyText"));
            again.send("press -5");
            assertEquals("ok", again.send("wait 77 3000"));
            assertEquals("3", again.send("static MahjongCanvas storyMask"));
        }
    }
}
