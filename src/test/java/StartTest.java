import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J1: the splash gives way to the title, and a key opens the login screen. */
public class StartTest {

    @Test
    public void titleKeyOpensLogin() throws Exception {
        StandInServer server = StandInServer.start(0);
        GameHarness game = GameHarness.startAtLogin(server);
        String[] lines = (String[]) game.statics("MahjongCanvas", "loginLines");
        assertEquals(4, lines.length);
        assertEquals("\u7528\u6237\u540d\u79f0: ", lines[0]);
        assertEquals("\u767b\u5165", lines[2]);
        assertEquals("\u7528\u6237\u6ce8\u518c", lines[3]);
        server.stop();
    }
}
