/*
 * Checks the info screen, the chat room and the debug overlay of one logged-in game shared by the
 * class, with tests run in name order. A second phone is played by plain HTTP requests to the
 * server's /app/ pages, and on-screen text is read from MahjongCanvas statics by reflection. The
 * first two tests start on the main menu, screen 2, and return to it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J14 game info (screen 25), J15 the chat room (screen 500) and J19 the debug overlay. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InfoChatTest {

    /**
     * Started on a free port; its request log shows what the game sent.
     */
    static StandInServer server;
    /**
     * The one game shared by all tests, so each test starts where the one before it ended.
     */
    static GameHarness game;

    @BeforeClass
    public static void start() throws Exception {
        server = StandInServer.start(0);
        game = GameHarness.startLoggedIn(server, "talker");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static Object canvas(String name) {
        return game.statics("MahjongCanvas", name);
    }

    private static List<String> lines() {
        // The list shown on the current screen, one entry per line.
        return Arrays.asList((String[]) canvas("listItems"));
    }

    private static String lastRequest() {
        List<String> log = server.log();
        return log.get(log.size() - 1);
    }

    /** A request of another phone, answered with its reply lines. */
    private static String request(String query) throws Exception {
        // Uses the same /app/ pages as the game, so the server treats this as another phone.
        URL url = new URL("http://127.0.0.1:" + server.port() + "/app/" + query);
        StringBuilder reply = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "US-ASCII"))) {
            for (String line; (line = in.readLine()) != null;) reply.append(line).append('\n');
        }
        return reply.toString();
    }

    @Test
    public void a_infoTabsAndScrolling() throws Exception {
        // Two LEFT and FIRE open the info screen, 25, from the main menu.
        game.press(GameHarness.LEFT);
        game.press(GameHarness.LEFT);
        game.press(GameHarness.FIRE);
        game.waitScreen(25, 3000);
        // texts[0][0][0] is the first line of the first tab, and texts[1][0][0] is the first line
        // of the second.
        String[][][] texts = (String[][][]) canvas("introTexts");
        assertEquals(texts[0][0][0], lines().get(0));
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        // Two DOWN give 2 and one UP gives 1, so each press scrolls one line.
        assertEquals(2, canvas("scrollPos"));
        game.press(GameHarness.UP);
        assertEquals(1, canvas("scrollPos"));
        // → shows the credits from the top; a second → stays there
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        // The second RIGHT is clamped at tab 1, and the tab change resets scrollPos to 0.
        assertEquals(1, canvas("subCursor"));
        assertEquals(texts[1][0][0], lines().get(0));
        assertEquals(0, canvas("scrollPos"));
        game.press(GameHarness.LEFT);
        assertEquals(texts[0][0][0], lines().get(0));
        game.press(GameHarness.RSK);
        game.waitScreen(2, 3000);
    }

    @Test
    public void b_chatRoomPostsAndReads() throws Exception {
        // The regex keeps only the digits after SESS_ID=, the visitor's session for the chat
        // requests.
        String session = request("game_login.jsp?uid=visitor&pwd=x&group=1").replaceAll("(?s).*SESS_ID=(\\d+).*", "$1");
        game.press(GameHarness.LEFT);
        game.press(GameHarness.FIRE);
        // LEFT from the info entry and FIRE open the chat room, 500.
        game.waitScreen(500, 5000);
        // the join line is posted and read back
        assertTrue(lastRequest(), lastRequest().endsWith("msg=talker\u8fdb\u5165\u804a\u5929\u5ba4"));
        assertEquals(Arrays.asList("talker\u8fdb\u5165\u804a\u5929\u5ba4"), lines());

        // The visitor posts before talker does, so talker's next read brings the post back; %3A%20
        // is ": " URL-encoded.
        request("game_chatroom.jsp?uid=visitor&sess=" + session + "&mid=0&msg=visitor%3A%20hi&post=1");
        game.press(GameHarness.FIRE);
        // Confirming the text posts it as "talker: hello".
        game.type("hello");
        assertTrue(lastRequest(), lastRequest().endsWith("msg=talker: hello"));
        // newest first, the other player's post with it
        assertEquals(Arrays.asList("talker: hello", "visitor: hi", "talker\u8fdb\u5165\u804a\u5929\u5ba4"), lines());

        // the leave line: its text is blank in the code, so only the nickname is posted
        game.press(GameHarness.RSK);
        game.waitScreen(2, 3000);
        assertTrue(lastRequest(), lastRequest().endsWith("msg=talker"));
        // A read without post=1; MSG= lists the messages joined by '|', newest first.
        String room = request("game_chatroom.jsp?uid=visitor&sess=" + session + "&mid=0");
        assertTrue(room, room.contains("MSG=talker|talker: hello|"));
    }

    @Test
    public void b_lineOfBreaksAloneWrapsToEmptyLines() throws Exception {
        // A single line break at width 176 yields two empty lines, one before it and one after.
        Object lines = game.callStatic("GameScreen", "wrapText", new Class[] {String.class, int.class}, "\n", 176);
        assertEquals(Arrays.asList("", ""), Arrays.asList((String[]) lines));
    }

    @Test
    public void c_fiveStarsToggleTheDebugOverlay() throws Exception {
        // Key code 42 is the star key.
        for (int i = 0; i < 5; i++) game.press(42);
        assertEquals(true, GameHarness.get(game.engine(), "debugInfo"));
        // another key in between starts the count again
        for (int i = 0; i < 4; i++) game.press(42);
        game.press(GameHarness.RIGHT);
        // RIGHT restarted the count, so this star counts as 1 and the overlay stays on.
        game.press(42);
        assertEquals(true, GameHarness.get(game.engine(), "debugInfo"));
        // Four more stars make five in a row, which turns the overlay off.
        for (int i = 0; i < 4; i++) game.press(42);
        assertEquals(false, GameHarness.get(game.engine(), "debugInfo"));
    }
}
