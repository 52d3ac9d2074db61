import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Rules of the table in PlayerHand and Deck, called only through static paths that never touch
 * MahjongCanvas. Tile t is kind t >> 2: kinds 0-8, 9-17, 18-26 the three suits, 27-30 winds,
 * 31-33 dragons. Expected values are worked out by hand from the rules, not copied from output.
 */
public class RulesTest {

    /** A hand array as the game keeps it: tiles first, -1 padding up to 14 places. */
    private static int[] hand(int... tiles) {
        int[] h = new int[14];
        Arrays.fill(h, -1);
        System.arraycopy(tiles, 0, h, 0, tiles.length);
        return h;
    }

    /** PlayerHand.slots as a new hand has it: row 0 group ids, row 1 tiles, all -1. */
    private static int[][] slots(int... exposedPung) {
        int[][] s = new int[2][18];
        Arrays.fill(s[0], -1);
        Arrays.fill(s[1], -1);
        for (int k = 0; k < exposedPung.length; k++) {
            s[0][k] = 0; // first exposed group has id 0, as GameLoop gives it
            s[1][k] = exposedPung[k];
        }
        return s;
    }

    /** collectYaku as updateScores calls it: no flowers, 10 discards made, last tiles not involved. */
    private static int[] yaku(int[][] groups, int aim, int dealer, int shift, boolean selfDrawn,
            boolean concealed, boolean anyExposed) {
        int[] flowers = {-1, -1, -1, -1, -1, -1, -1, -1};
        return PlayerHand.collectYaku(groups, aim, flowers, 0, 10, dealer, shift, selfDrawn, concealed,
                false, false, false, anyExposed, PlayerHand.thirteenOrphans, PlayerHand.nineGates, PlayerHand.sevenPairs);
    }

    /** The fan total updateScores adds up: weights[id], times the pung counts for ids 4, 5 and 9. */
    private static int fan(int[] ids) {
        int total = 0;
        for (int id : ids) {
            int times = id == 4 ? PlayerHand.dragonPungs : id == 5 ? PlayerHand.windPungs : id == 9 ? PlayerHand.seatFlowers : 1;
            total += PlayerHand.weights[id] * times;
        }
        return total;
    }

    // 123 (suit 1), 555 (suit 1), 456 (suit 2), 789 (suit 3), pair of 2 (suit 2): 14 tiles, concealed.
    private static final int[] STANDARD = {0, 4, 8, 16, 17, 18, 40, 41, 48, 52, 56, 96, 100, 104};

    // Guards the winning shapes: four sets and a pair, seven pairs, thirteen orphans, nine gates; a short or pairless hand loses.
    @Test
    public void winningHandDetection() {
        int[][] groups = slots();
        assertTrue(PlayerHand.checkWinning(hand(41, 0, 100, 4, 8, 16, 104, 17, 18, 40, 48, 52, 56, 96), 14, groups, 0));
        assertFalse(PlayerHand.thirteenOrphans || PlayerHand.nineGates || PlayerHand.sevenPairs);
        // decomposed as chow, pung, chow, chow, then the pair of 2 (suit 2) last, one id per group
        assertArrayEquals(new int[] {0, 4, 8, 16, 17, 18, 48, 52, 56, 96, 100, 104, 40, 41},
                Arrays.copyOf(groups[1], 14));
        assertArrayEquals(new int[] {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4}, Arrays.copyOf(groups[0], 14));

        // 13 tiles (the second 2 of suit 2 missing) and 14 tiles without a pair do not win
        assertFalse(PlayerHand.checkWinning(hand(0, 4, 8, 16, 17, 18, 40, 48, 52, 56, 96, 100, 104), 13, slots(), 0));
        assertFalse(PlayerHand.checkWinning(hand(0, 4, 8, 16, 17, 18, 40, 44, 48, 52, 56, 96, 100, 104), 14, slots(), 0));

        // seven pairs (1, 4, 8 of suit 1, 4 of suit 2, 3 of suit 3, east, white dragon): only a special shape
        int[] pairs = {0, 1, 12, 13, 28, 29, 48, 49, 80, 81, 108, 109, 124, 125};
        groups = slots();
        assertTrue(PlayerHand.checkWinning(hand(pairs), 14, groups, 0));
        assertTrue(PlayerHand.sevenPairs);
        assertFalse(PlayerHand.thirteenOrphans || PlayerHand.nineGates);
        assertArrayEquals(pairs, Arrays.copyOf(groups[1], 14));

        // thirteen orphans: 1 and 9 of each suit, the seven honours, the east wind doubled
        assertTrue(PlayerHand.checkWinning(hand(0, 32, 36, 68, 72, 104, 108, 109, 112, 116, 120, 124, 128, 132), 14, slots(), 0));
        assertTrue(PlayerHand.thirteenOrphans);
        assertFalse(PlayerHand.nineGates || PlayerHand.sevenPairs);
        // the doubled one may be the last kind, the red dragon
        assertTrue(PlayerHand.checkWinning(hand(0, 32, 36, 68, 72, 104, 108, 112, 116, 120, 124, 128, 132, 133), 14, slots(), 0));
        assertTrue(PlayerHand.thirteenOrphans);
        // one of them missing (three easts, no red dragon): no win
        assertFalse(PlayerHand.checkWinning(hand(0, 32, 36, 68, 72, 104, 108, 109, 110, 112, 116, 120, 124, 128), 14, slots(), 0));

        // nine gates in suit 2: 1112345678999 plus a second 5
        assertTrue(PlayerHand.checkWinning(hand(36, 37, 38, 40, 44, 48, 52, 53, 56, 60, 64, 68, 69, 70), 14, slots(), 0));
        assertTrue(PlayerHand.nineGates);
        assertFalse(PlayerHand.thirteenOrphans || PlayerHand.sevenPairs);
        // and with a third 9 as the extra tile
        assertTrue(PlayerHand.checkWinning(hand(36, 37, 38, 40, 44, 48, 52, 56, 60, 64, 68, 69, 70, 71), 14, slots(), 0));
        assertTrue(PlayerHand.nineGates);
    }

    // Guards the fan items (self-drawn, all pungs with dragon and seat-wind pungs, one suit), their fan and the points.
    @Test
    public void fanItemsAndPoints() throws Exception {
        // concealed STANDARD hand, no flowers: 8 no flowers, 29 concealed, and 1 only when self-drawn
        int[][] groups = slots();
        assertTrue(PlayerHand.checkWinning(hand(STANDARD), 14, groups, 0));
        int[] ids = yaku(groups, 0, 0, 1, true, true, false);
        assertArrayEquals(new int[] {1, 8, 29}, ids);
        assertEquals(3, fan(ids));
        assertArrayEquals(new int[] {8, 29}, yaku(groups, 0, 0, 1, false, true, false));
        // self-drawn: every other seat pays 2^(fan+1)
        assertEquals(16, PlayerHand.fanToPoints(3, true, false));
        assertEquals(16, PlayerHand.fanToPoints(3, true, true));

        // all pungs: exposed 333 (suit 1); 444 (suit 3), south wind, white dragon, pair of 2 (suit 3)
        groups = slots(8, 9, 10);
        assertTrue(PlayerHand.checkWinning(hand(124, 76, 112, 88, 125, 77, 113, 89, 126, 114, 90), 11, groups, 3));
        ids = yaku(groups, 3, 0, 1, false, false, true); // east round, seat south, won on a discard
        // 4 dragon pung, 5 wind pung of the seat, 8 no flowers, 13 all pungs
        assertArrayEquals(new int[] {4, 5, 8, 13}, ids);
        assertEquals(1, PlayerHand.dragonPungs);
        assertEquals(1, PlayerHand.windPungs);
        assertEquals(6, fan(ids));
        // won on a discard: 2^(fan+1) from the seat given as dealer/discarder, 2^fan from the others
        assertEquals(128, PlayerHand.fanToPoints(6, false, true));
        assertEquals(64, PlayerHand.fanToPoints(6, false, false));
        // south round too: the south pung is both the round and the seat wind and counts twice
        ids = yaku(groups, 3, 1, 1, false, false, true);
        assertArrayEquals(new int[] {4, 5, 8, 13}, ids);
        assertEquals(2, PlayerHand.windPungs);
        assertEquals(7, fan(ids));

        // one suit: exposed 123 + 222 + 345 + 789 + pair of 3, all in suit 2
        groups = slots(36, 40, 44);
        assertTrue(PlayerHand.checkWinning(hand(69, 41, 49, 42, 53, 57, 45, 61, 43, 65, 46), 11, groups, 3));
        ids = yaku(groups, 3, 0, 0, false, false, true);
        assertArrayEquals(new int[] {8, 17}, ids);
        assertEquals(7, fan(ids));
        assertEquals(128, PlayerHand.fanToPoints(7, false, false));

        // the fan is capped at 10 before it becomes points
        assertEquals(1, PlayerHand.powerOfTwo(0));
        assertEquals(1024, PlayerHand.powerOfTwo(10));
        assertEquals(1024, PlayerHand.fanToPoints(14, false, false));
        assertEquals(2048, PlayerHand.fanToPoints(25, true, false));
    }

    // Guards the claim table for a discard: [0..2] chow with it as high/middle/low, [3] pung, [4] kong, [5] win.
    @Test
    public void claimOptionsForADiscard() {
        // 2 3 444 5 6 (suit 1), 1 2 (suit 2), east east, south, west
        int[] tiles = {4, 8, 13, 14, 15, 16, 20, 36, 40, 108, 109, 112, 116};
        int[] h = hand(tiles);
        // a 4 of suit 1: every chow position, pung and kong, but no win
        assertArrayEquals(new int[] {12, 12, 12, 12, 12, -1}, PlayerHand.selectTiles(h, 13, slots(), 0, 12));
        assertArrayEquals(hand(tiles), h); // a failed win check leaves the hand as it was
        // east: pung only; no chow of honours even with south and west in the hand
        assertArrayEquals(new int[] {-1, -1, -1, 110, -1, -1}, PlayerHand.selectTiles(h, 13, slots(), 0, 110));
        // 9 of suit 1: 1 2 of suit 2 do not make a run with it
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1}, PlayerHand.selectTiles(h, 13, slots(), 0, 32));
        // 3 of suit 2: only the run 1 2 3
        assertArrayEquals(new int[] {44, -1, -1, -1, -1, -1}, PlayerHand.selectTiles(h, 13, slots(), 0, 44));

        // STANDARD without its second 2 of suit 2 waits on that tile: win only (one 2 in hand, no 1 or 3 of suit 2)
        int[] waiting = hand(0, 4, 8, 16, 17, 18, 40, 48, 52, 56, 96, 100, 104);
        int[][] groups = slots();
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, 42}, PlayerHand.selectTiles(waiting, 13, groups, 0, 42));
        assertArrayEquals(slots(), groups); // the win check leaves the open groups alone
        // a 4 of suit 1 to it: high of 2 3 4 and middle of 3 4 5, but no 4 5 6 (no 6 in hand)
        assertArrayEquals(new int[] {12, 12, -1, -1, -1, -1}, PlayerHand.selectTiles(waiting, 13, slots(), 0, 12));
    }

    // Guards the discard decision: the win check leaves the open groups alone; all chows (closed, or with an open chow) score.
    @Test
    public void discardDecisionChecks() {
        // 123 456 789 (suit 1), 234 (suit 2), pair of 9 (suit 3): wins, but scores under 100, so a tile is discarded
        Deck deck = new Deck();
        PlayerHand h = deck.hands[0];
        h.tiles = hand(0, 4, 8, 12, 16, 20, 24, 28, 32, 40, 44, 48, 104, 105);
        h.counts[0] = 14;
        assertEquals(-1, PlayerHand.evaluateClaim(deck, 100, h.tiles, 14, h.slots, 0, h.extraTiles, 0, 0, 0, 0));
        assertArrayEquals(slots(), h.slots);
        // score: 1 for no flowers and 1 for all chows
        assertEquals(2, PlayerHand.scoreHand(deck, h.extraTiles, 0, 0, 0, 0, -1));
        // the same with 123 (suit 1) open
        h.slots = slots(0, 4, 8);
        h.tiles = hand(12, 16, 20, 24, 28, 32, 40, 44, 48, 104, 105);
        h.counts[0] = 11;
        h.counts[1] = 3;
        assertEquals(2, PlayerHand.scoreHand(deck, h.extraTiles, 0, 0, 0, 0, -1));
    }

    // Guards the tiles a flush hand marks to throw: when no open group is in the main suit, the open groups' suit is followed.
    @Test
    public void flushFollowsOpenGroups() {
        int[] info = new int[9]; // info[0] the aim (12 half flush, 17 full flush), info[8] the main suit
        // open 111 (suit 2), main suit 1; 1 (suit 1), 3-7 (suit 2), 3 (suit 3), east x3, white; difficulty 8 marks no extra tiles
        int[] h = hand(0, 44, 48, 52, 56, 60, 80, 108, 109, 110, 124);
        info[0] = 12;
        assertArrayEquals(new int[] {0, 80}, PlayerHand.filterTiles(8, h, 11, slots(36, 37, 38), 3, info));
        info[0] = 17;
        assertArrayEquals(new int[] {0, 80, 108, 109, 110, 124}, PlayerHand.filterTiles(8, h, 11, slots(36, 37, 38), 3, info));
    }

    // Guards a wind claim with no open groups (aim 2): only the seat's or the round's wind is taken, when not yet near a win.
    @Test
    public void windClaimWithoutOpenGroups() {
        Deck deck = new Deck(); // east round (Deck.roundWind 0)
        deck.hands[1].cache.setMainKind(2);
        deck.hands[1].cache.setMainSuit(0);
        // chooseClaim reads its table win first, so [2] is a pung; seat 1 is south: south and east taken, north not
        assertEquals(2, PlayerHand.chooseClaim(null, 0, new int[] {-1, -1, 112, -1, -1, -1}, 2, deck, 1));
        assertEquals(2, PlayerHand.chooseClaim(null, 0, new int[] {-1, -1, 108, -1, -1, -1}, 2, deck, 1));
        assertEquals(-1, PlayerHand.chooseClaim(null, 0, new int[] {-1, -1, 120, -1, -1, -1}, 2, deck, 1));
    }

    // Guards the wall: Deck.shuffle(seed) is a permutation of the 144 tiles, repeatable per seed, different across seeds.
    @Test
    public void shuffleIsASeededPermutation() {
        int[] wall = Deck.shuffle(12345678L);
        assertEquals(144, wall.length);
        int[] sorted = wall.clone();
        Arrays.sort(sorted);
        for (int t = 0; t < 144; t++) {
            assertEquals(t, sorted[t]);
        }
        assertArrayEquals(wall, Deck.shuffle(12345678L));
        assertNotEquals(Arrays.toString(wall), Arrays.toString(Deck.shuffle(87654321L)));
    }
}
