/*
 * Drives the account menu end to end through GameHarness, with one logged-in game shared by the
 * whole class and its record stores kept as files under a temporary user.home. Tests run in name
 * order, and each one starts on the screen where the one before it stopped, so the nickname, sect
 * and password set early are what later tests expect. Each test presses keys and types into
 * TextBoxes. It then checks the server's request log, the record stores read through the engine,
 * and fields read by reflection. The final game test ends the MIDlet and starts a second JVM on
 * the same home to check what was stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.albedor.SoundManager;

/**
 * The account menu (screen 24): J9 profile, J11 edit profile, J12 password, J10 avatar and J13
 * sound, with record stores in files so that a second JVM can check what survives a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {

    /**
     * Temporary directory that is made user.home, so the "file" record stores land here and the
     * restarted game in g_ reads the same files.
     */
    static File home;
    /**
     * The server the game talks to; its request log is what many assertions read.
     */
    static StandInServer server;
    /**
     * The single game for all tests; its screen and cursor carry over from one test to the next.
     */
    static GameHarness game;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("account").toFile();
        // Must be set before the MIDlet starts, because file record stores are kept under
        // user.home.
        System.setProperty("user.home", home.getAbsolutePath());
        // Port 0 lets the server pick a free port; startLoggedIn points the gateway property at
        // server.port().
        server = StandInServer.start(0);
        // loginAs types the password "pw", which c_ later changes and g_ relies on.
        game = GameHarness.startLoggedIn(server, "keeper", "file");
        // Three steps right and FIRE reach the account menu from the main menu; waitScreen fails
        // if the entry has moved.
        for (int i = 0; i < 3; i++) game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
        game.waitScreen(24, 3000);
    }

    @AfterClass
    public static void stop() {
        // Only the server is stopped here; the game itself is ended by g_.
        server.stop();
    }

    /** Record id of one of the game's record stores. */
    private static byte[] record(String store, int id) throws Exception {
        // The engine is loaded by the MIDlet's class loader, so its method is looked up and called
        // by name.
        Object engine = game.engine();
        return (byte[]) engine.getClass().getMethod("getRecordData", String.class, int.class).invoke(engine, store, id);
    }

    /** A record holding text, which the game stores as UTF-16BE. */
    private static String text(String store, int id) throws Exception {
        // Decodes the record bytes as UTF-16BE, so a record written in another encoding would not
        // compare equal.
        return new String(record(store, id), StandardCharsets.UTF_16BE);
    }

    /**
     * Throws if the server has logged no request yet.
     */
    private static String lastRequest() {
        List<String> log = server.log();
        return log.get(log.size() - 1);
    }

    /** Picture n of the server's avatar pages. */
    private static byte[] photo(int n) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Fetches the same picture the game downloads from the server's photo pages.
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/app/photo/" + n + ".png").openStream()) {
            byte[] b = new byte[4096];
            // Reads until read returns 0 or -1.
            for (int k; (k = in.read(b)) > 0;) out.write(b, 0, k);
        }
        return out.toByteArray();
    }

    private static int centre(byte[] png) throws Exception {
        // Masks off alpha so the value compares with centrePixel, which masks the same way.
        return ImageIO.read(new ByteArrayInputStream(png)).getRGB(30, 30) & 0xFFFFFF;
    }

    @Test
    public void a_profileShowsTheServersFigures() throws Exception {
        // FIRE on the first menu row opens the profile screen, 30.
        game.press(GameHarness.FIRE);
        game.waitScreen(30, 3000);
        List<String> lines = Arrays.asList((String[]) game.statics("MahjongCanvas", "infoLines"));
        // a new account: level 1, 0 experience of 100, attack/defense/speed 5, luck 3
        assertEquals("\u79f0\u53f7: keeper", lines.get(0));
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("\u7ecf\u9a8c: 0", "\u4e0b\u4e00\u7b49\u7ea7: 100",
                "\u653b: 5", "\u5b88: 5", "\u901f: 5", "\u8fd0: 3")));
        // three lines at a time: ↓ stops at the last three, ↑ goes back
        for (int i = 0; i < 12; i++) game.press(GameHarness.DOWN);
        assertEquals(lines.size() - 3, game.statics("MahjongCanvas", "scrollPos"));
        game.press(GameHarness.UP);
        // One UP from the clamp moves back by exactly one.
        assertEquals(lines.size() - 4, game.statics("MahjongCanvas", "scrollPos"));
        game.press(GameHarness.RSK);
        game.waitScreen(24, 3000);
    }

    @Test
    public void b_editProfileSavesNicknameAndSect() throws Exception {
        // The third row of the account menu opens edit profile, screen 36.
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitScreen(36, 3000);
        // RSK leaves without telling the server or the record store
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.type("zed");
        game.press(GameHarness.RSK);
        game.waitScreen(24, 3000);
        assertTrue(lastRequest().startsWith("login "));
        // Record 3 of USER_LOGIN80 holds the nickname, still the login name because RSK discarded
        // "zed".
        assertEquals("keeper", text("USER_LOGIN80", 3));

        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitScreen(36, 3000);
        // regIdx is read first, so the check below only needs RIGHT to move it by one.
        int region = (Integer) game.statics("MahjongCanvas", "regIdx");
        game.press(GameHarness.RIGHT);
        assertEquals(region + 1, game.statics("MahjongCanvas", "regIdx"));
        game.press(GameHarness.DOWN);
        game.press(GameHarness.RIGHT);
        // RIGHT on the second row changes the sect, which the save below turns into a fresh login.
        assertEquals(1, game.statics("MahjongCanvas", "chosenGroup"));
        // five Chinese characters are 10 width units: refused with the code's message
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.type("\u4e00\u4e8c\u4e09\u56db\u4e94");
        // Screen 999 shows errorMessage; FIRE then returns to 36 with the cursor still on the
        // nickname row.
        game.waitScreen(999, 3000);
        assertEquals("\u79f0\u53f7\u6700\u5927\u4e3a 8 \u4e2a\u82f1\u6587\u5b57\u5143\uff0c\u6bcf\u4e2a\u4e2d\u6587\u5b57\u4e3a 2 \u4e2a\u82f1\u6587\u5b57\u5143",
                GameHarness.get(game.engine(), "errorMessage"));
        game.press(GameHarness.FIRE);
        game.waitScreen(36, 3000);
        game.press(GameHarness.FIRE);
        // Two Chinese characters and two letters are 2 × 2 + 2 = 6 width units, within the limit
        // of 8.
        game.type("\u4e00\u4e8cab");
        // Two DOWN move from the nickname row to the save row.
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        // The session is read before saving, so the relogin can be seen as a new session id.
        String session = (String) GameHarness.get(game.engine(), "sessionId");
        game.press(GameHarness.FIRE);
        // The longer wait covers three round trips to the server.
        game.waitScreen(24, 10000);

        // the server has the profile, and the sect change logged in again with the new sect
        List<String> log = server.log();
        // The last three requests must come in this order: update, lobby logout, login.
        assertTrue(log.get(log.size() - 3).startsWith("updateprofile uid=keeper"));
        assertTrue(log.get(log.size() - 2).startsWith("logoutlobby uid=keeper"));
        assertTrue(log.get(log.size() - 1).startsWith("login uid=keeper"));
        assertNotEquals(session, GameHarness.get(game.engine(), "sessionId"));
        assertEquals("\u4e00\u4e8cab", GameHarness.get(game.engine(), "nickname"));
        assertEquals(1, game.statics("MahjongCanvas", "groupIndex"));
        assertEquals("\u4e00\u4e8cab", text("USER_LOGIN80", 3));
        // Record 5 holds the sect as text.
        assertEquals("1", text("USER_LOGIN80", 5));
        // the portrait is the new sect's default picture again
        assertEquals("0", text("CHAR_PIC2", 1));
        Object[] images = (Object[]) game.statics("MahjongCanvas", "images");
        // Must be the same Image object as the one picked by the portrait id of sect 1, not just
        // an equal one.
        assertSame(images[((int[]) game.statics("MahjongCanvas", "playerPortraitIds"))[1]], game.statics("MahjongCanvas", "playerPortrait"));
    }

    @Test
    public void c_passwordChangeIsCheckedAndStored() throws Exception {
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitScreen(36, 3000);
        // The fourth row of screen 36 opens the password screen, 37.
        for (int i = 0; i < 3; i++) game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitScreen(37, 3000);
        // nothing typed: 资料不足
        for (int i = 0; i < 3; i++) game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        // Value 2 marks the empty-input refusal; d_ checks the same value for an empty nickname.
        assertEquals(2, game.statics("MahjongCanvas", "pendingAction"));
        // new and confirmation differ: 密码不相符
        for (int i = 0; i < 3; i++) game.press(GameHarness.UP);
        // Entries go in row order: current, new, confirmation; "pw" is still the current password
        // here.
        String[] entries = {"pw", "fresh1", "fresh2"};
        for (String entry : entries) {
            game.press(GameHarness.FIRE);
            game.type(entry);
            game.press(GameHarness.DOWN);
        }
        // After the loop the cursor is on the fourth row, which submits.
        game.press(GameHarness.FIRE);
        // Value 1 marks the mismatch, and no request is sent for it.
        assertEquals(1, game.statics("MahjongCanvas", "pendingAction"));
        assertFalse(lastRequest().startsWith("updatepassword"));
        // the mismatch clears new and confirmation, so both are typed again
        game.press(GameHarness.UP);
        game.press(GameHarness.UP);
        for (int i = 0; i < 2; i++) {
            game.press(GameHarness.FIRE);
            game.type("fresh1");
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
        game.waitScreen(36, 5000);
        // The server logs RETCODE=0 when it accepts the change.
        assertTrue(lastRequest(), lastRequest().startsWith("updatepassword uid=keeper") && lastRequest().endsWith("RETCODE=0"));
        // Record 2 holds the password, now the one c_ set.
        assertEquals("fresh1", text("USER_LOGIN80", 2));
    }

    // Guards the refusals on 36 and 37: an empty nickname is not saved; a wrong current password is
    // refused by the server and the stored password stays.
    @Test
    public void d_emptyNicknameAndWrongPasswordAreRefused() throws Exception {
        for (int i = 0; i < 3; i++) game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitScreen(37, 3000);
        // "pw" is no longer the current password after c_, so the server refuses it.
        game.press(GameHarness.FIRE);
        game.type("pw");
        game.press(GameHarness.DOWN);
        for (int i = 0; i < 2; i++) {
            game.press(GameHarness.FIRE);
            game.type("other");
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
        game.waitScreen(999, 5000);
        assertEquals("\u5bc6\u7801\u9519\u8bef", GameHarness.get(game.engine(), "errorMessage"));
        // Both the stored and the in-memory password keep the value from c_.
        assertEquals("fresh1", text("USER_LOGIN80", 2));
        assertEquals("fresh1", GameHarness.get(game.engine(), "passwordText"));
        game.press(GameHarness.FIRE);
        game.waitScreen(37, 3000);
        game.press(GameHarness.RSK);
        game.waitScreen(36, 3000);

        // Requests are counted so that the check below can show nothing was sent for the empty
        // nickname.
        int requests = server.log().size();
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.type("");
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        // Checked at once, with no wait: the refusal keeps screen 36 and changes only
        // pendingAction.
        assertEquals(36, game.screen());
        assertEquals(2, game.statics("MahjongCanvas", "pendingAction"));
        assertEquals(requests, server.log().size());
        game.press(GameHarness.UP);
        game.press(GameHarness.UP);
        game.press(GameHarness.FIRE);
        game.type("keeper");
        // RSK leaves without saving, so the nickname stored in b_ stays.
        game.press(GameHarness.RSK);
        game.waitScreen(24, 3000);
    }

    @Test
    public void e_avatarIsDownloadedChosenAndStored() throws Exception {
        // The second row of the account menu opens the avatar screen, 33.
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitScreen(33, 3000);
        // loadPending goes false once a page of pictures has arrived.
        GameHarness.waitFor(() -> !(Boolean) game.statics("MahjongCanvas", "loadPending"), 10000, "the first page");
        assertEquals(4, ((Object[]) game.statics("MahjongCanvas", "roleImages")).length);
        // Key code 51 is the digit 3.
        game.press(51); // 3: next page
        GameHarness.waitFor(() -> !(Boolean) game.statics("MahjongCanvas", "loadPending"), 10000, "the second page");
        // subCursor counts pages from 0, so 1 is the second page.
        assertEquals(1, game.statics("MahjongCanvas", "subCursor"));
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.LEFT);
        // From 0 in a two-by-two grid, RIGHT gives 1, DOWN gives 3 and LEFT gives 2.
        assertEquals(2, game.statics("MahjongCanvas", "selectedAvatar"));
        game.press(GameHarness.UP);
        game.press(GameHarness.RIGHT);
        // UP and RIGHT leave picture 1 of page 1, which is 4 × 1 + 1 = 5 with four pictures a
        // page.
        game.press(GameHarness.FIRE);
        // The update brings no screen change, so the log is polled instead.
        GameHarness.waitFor(() -> lastRequest().startsWith("updateavator uid=keeper"), 5000, "the avatar update");
        assertEquals(33, game.screen());
        assertEquals("5", text("CHAR_PIC2", 1));
        // Record 2 holds the picture's bytes, identical to the server's file.
        assertArrayEquals(photo(5), record("CHAR_PIC2", 2));
        assertEquals(centre(photo(5)), game.centrePixel("MahjongCanvas", "playerPortrait"));
        game.press(GameHarness.RSK);
        game.waitScreen(24, 3000);
    }

    @Test
    public void f_soundToggleIsStored() throws Exception {
        // The fourth menu row, index 3 in menuItems, is the sound toggle.
        for (int i = 0; i < 3; i++) game.press(GameHarness.DOWN);
        // Each FIRE flips the setting, so the labels expected are off, on, off.
        String[] setting = {"\u5173", "\u5f00", "\u5173"};
        for (String s : setting) {
            game.press(GameHarness.FIRE);
            assertEquals("\u97f3\u6548: " + s, ((String[]) game.statics("MahjongCanvas", "menuItems"))[3]);
            // Record 1 of SETTING2 holds the same label that the menu shows.
            assertEquals(s, text("SETTING2", 1));
            // playSound starts nothing while soundOn is false (the TextBoxes before left it false)
            assertEquals(s.equals("\u5f00"), GameHarness.get(game.engine(), "soundOn"));
        }
    }

    @Test
    public void g_avatarSoundAndPasswordSurviveARestart() throws Exception {
        // RSK goes to the main menu, RSK again to the exit prompt 401, and FIRE ends the MIDlet.
        game.press(GameHarness.RSK);
        game.waitScreen(2, 3000);
        game.press(GameHarness.RSK);
        game.waitScreen(401, 3000);
        game.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.statics("GameMIDlet", "instance") == null, 5000, "the MIDlet to end");
        // Hex, to match the form of GameDriver's pixel reply.
        String colour = Integer.toHexString(centre(photo(5)));

        // The child JVM shares this home and uses "file" stores, so it reads what this game wrote;
        // the gateway property was set by startLoggedIn.
        try (GameProcess again = new GameProcess(System.getProperty("gateway"), home, "file")) {
            // Screen 1 is the title screen, reached once the restarted game has read its stores.
            assertEquals("ok", again.send("wait 1 15000"));
            assertEquals(colour, again.send("pixel MahjongCanvas playerPortrait"));
            assertEquals("\u5173", again.send("static MahjongCanvas soundSetting"));
            assertTrue(again.send("static MahjongCanvas menuItems").endsWith("\u97f3\u6548: \u5173"));
            // Key code -5 is FIRE, which opens the login screen, 3.
            again.send("press -5");
            assertEquals("ok", again.send("wait 3 5000"));
            // the old password is refused, the stored new one logs in
            again.send("press 56");
            again.send("press -5");
            again.send("type pw");
            again.send("press 56");
            again.send("press -5");
            assertEquals("ok", again.send("wait 999 5000"));
            // The server logs RETCODE=1001 for the refused login.
            assertTrue(lastRequest().startsWith("login uid=keeper") && lastRequest().endsWith("RETCODE=1001"));
            again.send("press -5");
            assertEquals("ok", again.send("wait 3 3000"));
            // Key code 50 is UP; it returns from the login row to the password row.
            again.send("press 50");
            again.send("press -5");
            again.send("type fresh1");
            again.send("press 56");
            again.send("press -5");
            assertEquals("ok", again.send("wait 2 5000"));
            assertTrue(lastRequest().startsWith("login uid=keeper") && lastRequest().endsWith("RETCODE=0"));
            // the server kept the chosen avatar and hands it back at login
            assertEquals("5", again.send("field avatarId"));
        }
    }

    // A Player sound played again after it was cut off midway starts from the beginning: the fake
    // player plays 500 ms from wherever it is started, and stop keeps its place, as MMAPI's does.
    @Test
    public void h_playerSoundStartsAgainFromTheBeginning() {
        // time[0] is the media time; time[1] is where the last start began, -1 before any start.
        long[] time = {0, -1};
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (p, m, a) -> {
            // The player always reports itself as started, so the second play meets a player that
            // is still running.
            if (m.getName().equals("getState")) return Player.STARTED;
            if (m.getName().equals("setMediaTime")) time[0] = (Long) a[0];
            if (m.getName().equals("start")) {
                time[1] = time[0];
                time[0] += 500;
            }
            // Methods that return a long get the current time; all others return null.
            return m.getReturnType() == long.class ? time[0] : null;
        });
        SoundManager sounds = new SoundManager();
        sounds.names.addElement("5");
        sounds.sounds.addElement(player);
        // The three vectors run in parallel, one entry each for the same sound.
        sounds.types.addElement(Integer.valueOf(3));
        sounds.play("5", 0);
        sounds.play("5", 0);
        // Without a reset of the media time, the second start would begin at 500.
        assertEquals(0, time[1]);
    }
}
