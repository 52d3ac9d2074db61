import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J17: RSK on the main menu, then FIRE on 401, logs out at the server and ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitLogsOut() throws Exception {
        StandInServer server = StandInServer.start(0);
        GameHarness game = GameHarness.startLoggedIn(server, "leaver");
        game.press(GameHarness.RSK);
        game.waitScreen(401, 3000);
        game.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.statics("GameMIDlet", "instance") == null, 5000, "the MIDlet to end");
        assertTrue(server.log().get(server.log().size() - 1).startsWith("logout uid=leaver"));
        assertNull(game.statics("GameMIDlet", "instance"));
        server.stop();
    }
}
