import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J6 the practice match against the sect master, and J4a leaving a running hand. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeTest {

    static StandInServer server;
    static GameHarness game;

    @BeforeClass
    public static void start() throws Exception {
        server = StandInServer.start(0);
        game = GameHarness.startLoggedIn(server, "student");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static int intField(String name) {
        return ((Integer) GameHarness.get(game.engine(), name)).intValue();
    }

    private static boolean flag(String name) {
        return ((Boolean) GameHarness.get(game.engine(), name)).booleanValue();
    }

    /** Waits for the local player's discard choice (promptType 2), declining claims on the way. */
    private static void waitForDiscard() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!(flag("selecting") && intField("promptType") == 2)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no discard choice");
            if (flag("selecting") && intField("promptType") != 2) game.press(GameHarness.RSK);
            Thread.sleep(100);
        }
    }

    @Test
    public void a_practiceHandIsDealtPlayedAndReported() throws Exception {
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
        game.waitScreen(22, 3000);
        int minFan = (Integer) game.statics("MahjongCanvas", "minFan");
        game.press(GameHarness.RIGHT);
        assertEquals(minFan + 1, game.statics("MahjongCanvas", "minFan"));
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitScreen(201, 3000);
        while (game.screen() == 201) game.press(GameHarness.FIRE);
        game.waitScreen(41, 10000);

        // the deal: 13 tiles a seat (the dealer draws a 14th), flowers set aside and replaced
        GameHarness.waitFor(() -> {
            Object[] all = (Object[]) GameHarness.get(GameHarness.get(game.engine(), "currentGame"), "hands");
            return all[3] != null && ((int[]) GameHarness.get(all[3], "counts"))[0] >= 13;
        }, 5000, "the deal");
        Object deck = GameHarness.get(game.engine(), "currentGame");
        Object[] hands = (Object[]) GameHarness.get(deck, "hands");
        Set<Integer> seen = new HashSet<>();
        int flowers = 0;
        for (int seat = 0; seat < 4; seat++) {
            int[] counts = (int[]) GameHarness.get(hands[seat], "counts");
            int[] tiles = (int[]) GameHarness.get(hands[seat], "tiles");
            int[] extras = (int[]) GameHarness.get(hands[seat], "extraTiles");
            assertTrue(counts[0] == 13 || counts[0] == 14 && seat == (Integer) game.statics("Deck", "dealerSeat"));
            for (int k = 0; k < counts[0]; k++) {
                assertTrue(tiles[k] >= 0 && tiles[k] < 136);
                assertTrue(seen.add(tiles[k]));
            }
            for (int k = 0; k < counts[2]; k++) {
                assertTrue(extras[k] >= 136);
                assertTrue(seen.add(extras[k]));
            }
            flowers += counts[2];
        }
        assertTrue((Integer) GameHarness.get(deck, "wallPos") <= 91 - flowers);

        // the player discards by keys and answers every prompt with FIRE until the hand ends
        int end = game.playHand();
        assertTrue("hand ended on " + end, end == 60 || end == 27);
        if (end == 60) game.press(GameHarness.FIRE);
        game.waitScreen(27, 5000);
        List<String> log = server.log();
        String last = log.get(log.size() - 1);
        assertTrue(last, last.startsWith("endgame uid=student") && last.contains("RETCODE=0"));
        // outside online play the result sent is 0 win, 1 loss, 2 otherwise, with the hand's fan
        int outcome = (Integer) game.statics("MahjongCanvas", "handOutcome");
        int fan = (Integer) game.statics("MahjongCanvas", "fanTotal");
        assertTrue(last, last.endsWith(" result=" + (outcome == 1 ? 0 : outcome == 2 ? 1 : 2) + " fan=" + fan));
        leaveTheScores();
    }

    /**
     * FIRE on 27: the match goes on until someone's money is spent, then the master's verdict
     * (202 on a win, 203 on a loss) and FIRE back to the setup screen 22.
     */
    private static void leaveTheScores() throws Exception {
        int[] money = (int[]) game.statics("MahjongCanvas", "energy");
        int next = !(Boolean) game.statics("MahjongCanvas", "matchOver") ? 41 : money[0] > money[2] ? 202 : 203;
        game.press(GameHarness.FIRE);
        game.waitScreen(next, 5000);
        if (next != 41) {
            game.press(GameHarness.FIRE);
            game.waitScreen(22, 3000);
        }
    }

    /** From the main menu or the setup screen (22), starts a practice match and waits for its table. */
    private static void startMatch() throws Exception {
        if (game.screen() == 2) {
            game.press(GameHarness.RIGHT);
            game.press(GameHarness.FIRE);
            game.waitScreen(22, 3000);
        }
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        while (game.screen() != 41) game.press(GameHarness.FIRE);
    }

    @Test
    public void b_leavingAHandAsksFirst() throws Exception {
        if (game.screen() != 41) startMatch();
        waitForDiscard();
        game.press(GameHarness.RSK);
        game.waitScreen(402, 3000);
        game.press(GameHarness.RSK);
        game.waitScreen(41, 3000);
        waitForDiscard();
        game.press(GameHarness.RSK);
        game.waitScreen(402, 3000);
        game.press(GameHarness.FIRE);
        game.waitScreen(2, 3000);
    }

    @Test
    public void c_theMasterJudgesAFinishedMatch() throws Exception {
        startMatch();
        if (game.playHand() == 60) game.press(GameHarness.FIRE);
        game.waitScreen(27, 5000);
        // as when someone's money has run out at the end of this hand
        game.setStatic("MahjongCanvas", "matchOver", Boolean.TRUE);
        leaveTheScores();
    }
}
