/*
 * Plays online between two phones, each a GameProcess driven by text commands such as "press",
 * "wait", "field", "static" and "play", all joined through one StandInServer whose request log the
 * tests inspect. The tests run in name order and share the phones a and b, each test starting from
 * the screen the one before it left: a_ ends in the room list 20, b_ seats both at table 41, and
 * c_ returns them to 20. e_ reserves two further pairs on the server and logs in fresh phones for
 * them, which close when the test ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Online play between two phones, each GameMIDlet in its own JVM, through the stand-in relay:
 * J4a leaving the waiting room, J5 chat, J4 a hand and a second game, J4b the opponent leaving,
 * J16 reserved battles.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    static StandInServer server;
    static GameProcess a;
    static GameProcess b;
    /**
     * Recorded in b_, so that d_ can check the second game deals from a different wall.
     */
    static String firstSeed;

    @BeforeClass
    public static void start() throws Exception {
        server = StandInServer.start(0);
        a = phone("ann");
        b = phone("bob");
    }

    @AfterClass
    public static void stop() {
        a.close();
        b.close();
        server.stop();
    }

    /**
     * Each phone gets its own temporary home, and the "login" command must answer "ok" before the
     * phone is used.
     */
    private static GameProcess phone(String name) throws Exception {
        File home = Files.createTempDirectory(name).toFile();
        GameProcess p = new GameProcess("127.0.0.1:" + server.port(), home, "memory");
        assertEquals("ok", p.send("login " + name));
        return p;
    }

    /** From the main menu: the charge notice, the room list, then FIRE for the first room. */
    private static void enterRoom(GameProcess p) throws Exception {
        p.send("press -5");
        assertEquals("ok", p.send("wait 400 5000"));
        p.send("press -5");
        assertEquals("ok", p.send("wait 20 5000"));
        p.send("press -5");
    }

    /**
     * Scans from the end of the log, so the newest matching request wins; when none matches, the
     * empty result makes the callers' startsWith checks fail.
     */
    private static String lastLine(String prefix) {
        List<String> log = server.log();
        for (int k = log.size() - 1; k >= 0; k--) {
            if (log.get(k).startsWith(prefix)) return log.get(k);
        }
        return "";
    }

    /** Polls a phone until the answer to the command contains the text. */
    private static void waitAnswer(GameProcess p, String command, String text) throws Exception {
        // The deadline is 30 seconds from the first poll, and polls come every 300 ms; once the
        // deadline has passed, assertTrue fails with the command and the missing text.
        long end = System.currentTimeMillis() + 30000;
        while (!p.send(command).contains(text)) {
            assertTrue("no " + text + " in " + command, System.currentTimeMillis() < end);
            Thread.sleep(300);
        }
    }

    @Test
    public void a_waitingPlayerLeavesTheRoom() throws Exception {
        enterRoom(a);
        // On 26 ann waits alone; -7 takes her back to the room list 20, and the server must have
        // logged her leavegame request.
        assertEquals("ok", a.send("wait 26 5000"));
        a.send("press -7");
        assertEquals("ok", a.send("wait 20 5000"));
        assertTrue(lastLine("leavegame").startsWith("leavegame uid=ann"));
    }

    @Test
    public void b_chatReachesTheOtherTable() throws Exception {
        // FIRE from the room list puts ann back in the waiting room 26; once bob enters, both
        // reach table 41, with up to 60 s allowed for the pairing.
        a.send("press -5");
        assertEquals("ok", a.send("wait 26 5000"));
        enterRoom(b);
        assertEquals("ok", a.send("wait 41 60000"));
        assertEquals("ok", b.send("wait 41 60000"));
        assertEquals("bob", a.send("field opponentNickname"));
        firstSeed = a.send("field shuffleSeed");
        // Equal shuffleSeed values show both tables deal from the same wall.
        assertEquals(firstSeed, b.send("field shuffleSeed"));

        // Key 35 opens screen 501; key 54 and FIRE return to 41, and bob's chatLines must then
        // receive the expected line.
        a.send("press 35");
        assertEquals("ok", a.send("wait 501 3000"));
        a.send("press 54");
        a.send("press -5");
        assertEquals("ok", a.send("wait 41 3000"));
        waitAnswer(b, "static MahjongCanvas chatLines", "\u60f3\u505a\u4e2a\u670b\u53cb");

        // Bob presses 48 before typing, and his free text must reach ann's chatLines.
        b.send("press 48");
        assertEquals("ok", b.send("type hello ann"));
        // the dealer's table shows moves and chat once its own discard is made
        a.send("press -5");
        waitAnswer(a, "static MahjongCanvas chatLines", "hello ann");
        String shown = a.send("static MahjongCanvas showChat");
        // Key 42 must change showChat, compared with the value read just before.
        a.send("press 42");
        assertNotEquals(shown, a.send("static MahjongCanvas showChat"));
    }

    @Test
    public void c_bothTablesPlayTheSameHand() throws Exception {
        // Both play commands run together on two threads, since each blocks until its hand ends
        // and the hand needs moves from both phones; each returns the screen the hand ended on.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Future<String> endA = pool.submit((Callable<String>) () -> a.send("play"));
        Future<String> endB = pool.submit((Callable<String>) () -> b.send("play"));
        String ea = endA.get(), eb = endB.get();
        pool.shutdown();
        assertEquals(ea, eb);
        assertEquals(a.send("field currentGame.winner"), b.send("field currentGame.winner"));
        for (GameProcess p : new GameProcess[] {a, b}) {
            // A hand ending on 60 needs FIRE before the scores screen 27.
            if (ea.equals("60")) p.send("press -5");
            assertEquals("ok", p.send("wait 27 5000"));
        }
        // Both endgame reports must have come back with RETCODE=0.
        assertTrue(lastLine("endgame uid=ann").contains("RETCODE=0"));
        assertTrue(lastLine("endgame uid=bob").contains("RETCODE=0"));
        a.send("press -5");
        b.send("press -5");
        assertEquals("ok", a.send("wait 20 5000"));
        assertEquals("ok", b.send("wait 20 5000"));
    }

    @Test
    public void d_secondGameDealsAfreshAndTheLeaverForfeits() throws Exception {
        // this time in the league room, the third of the list
        a.send("press 50");
        // Ann enters first and waits on 26 until bob arrives.
        a.send("press -5");
        assertEquals("ok", a.send("wait 26 5000"));
        b.send("press 50");
        b.send("press -5");
        assertEquals("ok", a.send("wait 41 60000"));
        assertEquals("ok", b.send("wait 41 60000"));
        String seed = a.send("field shuffleSeed");
        assertEquals(seed, b.send("field shuffleSeed"));
        // A new seed shows a fresh deal, and the winner -1 with handWon false shows no result
        // carried over from c_.
        assertNotEquals(firstSeed, seed);
        assertEquals("-1", a.send("field currentGame.winner"));
        assertEquals("false", a.send("static MahjongCanvas handWon"));

        // bob leaves the hand and the game; ann's table reports the forfeit
        Future<String> endA = Executors.newSingleThreadExecutor().submit((Callable<String>) () -> a.send("play"));
        while (!b.send("screen").equals("402")) b.send("press -7");
        // Bob confirms leaving on 402, then backs out through 20 and 2 to 401, where FIRE
        // completes his exit.
        b.send("press -5");
        assertEquals("ok", b.send("wait 20 5000"));
        b.send("press -7");
        assertEquals("ok", b.send("wait 2 5000"));
        b.send("press -7");
        assertEquals("ok", b.send("wait 401 5000"));
        b.send("press -5");
        // Ann's hand ends on 403 with the opponent gone; her errorMessage must hold "<<<" and her
        // endgame report must end with result=3 fan=3.
        assertEquals("403", endA.get());
        waitAnswer(a, "field errorMessage", "<<<");
        assertTrue(lastLine("endgame uid=ann").endsWith("result=3 fan=3"));
        a.send("press -5");
        assertEquals("ok", a.send("wait 300 5000"));
        // In the league room, leaving the result screen 300 must have sent a leaguetable request
        // for ann.
        assertTrue(lastLine("leaguetable").startsWith("leaguetable uid=ann"));
        a.send("press -5");
        assertEquals("ok", a.send("wait 20 5000"));
    }

    @Test
    public void e_reservedBattles() throws Exception {
        // Reserved players land on 513 right after login; accepting with FIRE seats both at 41
        // under one matchId.
        server.reserve("cat", "dan");
        try (GameProcess c = phone("cat"); GameProcess d = phone("dan")) {
            assertEquals("513", c.send("screen"));
            assertEquals("513", d.send("screen"));
            c.send("press -5");
            d.send("press -5");
            assertEquals("ok", c.send("wait 41 60000"));
            assertEquals("ok", d.send("wait 41 60000"));
            assertEquals(c.send("field matchId"), d.send("field matchId"));
        }
        server.reserve("eve", "fay");
        try (GameProcess e = phone("eve"); GameProcess f = phone("fay")) {
            e.send("press -5");
            assertEquals("ok", e.send("wait 26 5000"));
            // Fay declining with -7 sends her to the main menu and logs her giveup, after which
            // eve, waiting on 26, is shown 514.
            f.send("press -7");
            assertEquals("ok", f.send("wait 2 5000"));
            assertTrue(lastLine("giveup").startsWith("giveup uid=fay"));
            assertEquals("ok", e.send("wait 514 15000"));
            e.send("press -7");
            assertEquals("ok", e.send("wait 2 5000"));
            // From the main menu eve's FIRE leads to 515 and then 400, and her own giveup must
            // follow fay's in the log.
            e.send("press -5");
            assertEquals("ok", e.send("wait 515 5000"));
            e.send("press -5");
            assertEquals("ok", e.send("wait 400 5000"));
            assertTrue(lastLine("giveup").startsWith("giveup uid=eve"));
        }
    }
}
