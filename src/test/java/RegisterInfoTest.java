import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J3: 用户注册 on the login screen shows the server's registration notice; a key returns. */
public class RegisterInfoTest {

    @Test
    public void noticeComesFromServer() throws Exception {
        StandInServer server = StandInServer.start(0);
        GameHarness game = GameHarness.startAtLogin(server);
        game.press(GameHarness.UP);
        game.press(GameHarness.FIRE);
        game.waitScreen(4, 5000);
        String[] text = (String[]) GameHarness.get(game.engine(), "dialogText");
        assertTrue(text.length > 0 && text[0].length() > 0);
        assertTrue(server.log().get(server.log().size() - 1).startsWith("registerinfo"));
        game.press(GameHarness.RSK);
        game.waitScreen(3, 3000);
        // with the server gone, the error is shown and a key returns to the login screen
        server.stop();
        game.press(GameHarness.UP);
        game.press(GameHarness.FIRE);
        game.waitScreen(999, 5000);
        game.press(GameHarness.FIRE);
        game.waitScreen(3, 3000);
        game.press(GameHarness.UP);
        assertEquals(3, game.screen());
        assertEquals(3, game.statics("MahjongCanvas", "subCursor"));
    }
}
