/*
 * Drives the game from its login screen through a GameHarness against a local StandInServer, with
 * user.home pointed at a fresh temporary directory so saved login data starts empty. The tests run
 * in name order and share one game: a_ must leave it on screen 3, and b_ logs in from there and
 * then starts a second GameProcess on the same home to find the name remembered. c_ and d_ call
 * HttpLoader's text decoding directly and do not touch the running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.albedor.HttpLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J2 log in (with its harmless mistakes) and J18 the 999 dialog's way back, on screen 3; the
 * decoding of the server's text that the dialog shows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    /**
     * Shared with the second GameProcess in b_, so that process reads whatever the first game
     * stored here.
     */
    static File home;
    static StandInServer server;
    static GameHarness game;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("login").toFile();
        // Set before the game starts, so that its stored data goes to the temporary directory.
        System.setProperty("user.home", home.getAbsolutePath());
        // Port 0 lets the system choose a free port, and server.port() reports the one chosen.
        server = StandInServer.start(0);
        game = GameHarness.startAtLogin(server, "file");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Counts the login requests the server has received, so a_ can prove that a refused form never
     * reaches the network.
     */
    private static int logins() {
        int n = 0;
        for (String line : server.log()) {
            if (line.startsWith("login ")) n++;
        }
        return n;
    }

    private static String error() {
        return (String) GameHarness.get(game.engine(), "errorMessage");
    }

    @Test
    public void a_mistakesAreRefused() throws Exception {
        game.press(GameHarness.FIRE);
        // A name containing a hyphen is refused on the phone itself, with dialog 999 showing the
        // expected text.
        game.type("bad-name");
        game.waitScreen(999, 3000);
        assertEquals("\u7528\u6237\u540d\u79f0\u53ea\u9650\u82f1\u6570", error());
        game.press(GameHarness.FIRE);
        game.waitScreen(3, 3000);

        game.press(GameHarness.FIRE);
        game.type("rival");
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        // Submitting with the password still empty leaves pendingAction at 2 and sends nothing, as
        // the zero login count shows.
        assertEquals(2, ((Integer) game.statics("MahjongCanvas", "pendingAction")).intValue());
        assertEquals(0, logins());

        // another phone made the account first, with another password
        InputStream in = new URL("http://127.0.0.1:" + server.port() + "/app/game_login.jsp?uid=rival&pwd=other&group=1").openStream();
        in.close();
        // The name "rival" is kept; UP returns to the password field, and the password typed here
        // differs from the account's, so the server's refusal appears in dialog 999.
        game.press(GameHarness.UP);
        game.press(GameHarness.FIRE);
        game.type("secret");
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitScreen(999, 5000);
        assertEquals("\u5bc6\u7801\u9519\u8bef", error());
        game.press(GameHarness.FIRE);
        // Ending on screen 3 is the state b_ starts from.
        game.waitScreen(3, 3000);
    }

    @Test
    public void b_loginOpensMenuAndIsRemembered() throws Exception {
        // Only the name is typed here; the login relies on the password field as a_ left it.
        game.press(GameHarness.UP);
        game.press(GameHarness.UP);
        game.press(GameHarness.FIRE);
        game.type("tester");
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitScreen(2, 5000);
        // A successful login replaces the "-1" session id, and screen 2 is the main menu.
        assertFalse("-1".equals(GameHarness.get(game.engine(), "sessionId")));
        assertEquals("tester", GameHarness.get(game.engine(), "nickname"));

        // The process is closed by try-with-resources; "wait 3 5000" answering "ok" and loginLines
        // holding "tester" show the name was read back from home.
        try (GameProcess again = new GameProcess(System.getProperty("gateway"), home, "file")) {
            assertEquals("ok", again.send("wait 1 15000"));
            again.send("press -5");
            assertEquals("ok", again.send("wait 3 5000"));
            assertTrue(again.send("static MahjongCanvas loginLines").contains("tester"));
        }
    }

    /**
     * Encodes to UTF-8 first, so only the decoder's entity handling can change the text.
     */
    private static String decode(String text) {
        return HttpLoader.decodeUtf8(text.getBytes(StandardCharsets.UTF_8));
    }

    // Entities the decoder does not know stay as text, and decimal references are characters like
    // hex ones.
    @Test
    public void c_serverTextIsDecoded() {
        assertEquals("a &copy; b", decode("a &copy; b"));
        // 20320 in decimal and 0x4F60 in hex are the same code point, so both references yield the
        // same character.
        assertEquals("\u4f60\u4f60", decode("&#20320;&#x4F60;"));
    }

    // A reply in raw UTF-8 is decoded from its own bytes, not from the default charset's.
    @Test
    public void d_rawUtf8ReplyIsDecoded() throws Exception {
        // The handler sends a fixed UTF-8 body with its exact byte length.
        HttpServer raw = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        raw.createContext("/", x -> {
            byte[] body = "ERR=\u5bc6\u7801\u9519\u8bef".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        raw.start();
        // Saved and restored in finally, so later tests still see the original gateway.
        String gateway = System.getProperty("gateway");
        System.setProperty("gateway", "127.0.0.1:" + raw.getAddress().getPort());
        try {
            // The URL names a different host; the assertion relies on fetchText reaching the raw
            // server through the gateway property.
            assertEquals("ERR=\u5bc6\u7801\u9519\u8bef", HttpLoader.fetchText("http://203.0.113.10/app/game_login.jsp"));
        } finally {
            System.setProperty("gateway", gateway);
            raw.stop(0);
        }
    }
}
