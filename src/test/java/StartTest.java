import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J1: the splash gives way to the title, and a key opens the login screen. */
public class StartTest {

    @Test
    public void titleKeyOpensLogin() throws Exception {
        StandInServer server = StandInServer.start(0);
        System.setProperty("gateway", "127.0.0.1:" + server.port());
        GameHarness game = GameHarness.start();
        game.waitScreen(1, 15000);
        game.press(GameHarness.FIRE);
        game.waitScreen(3, 5000);
        String[] lines = (String[]) game.statics("MahjongCanvas", "loginLines");
        assertEquals(4, lines.length);
        server.stop();
    }
}
