/*
 * Holds one game table's state: a 144-entry wall, four PlayerHand objects for seats 0 to 3, turn
 * counters, and static seat, dealer and wind values shared by every instance. shuffle turns a seed
 * into an order of the values 0 to 143.
 */
import java.util.Vector;

public class Deck {

    public static int localSeat = -1;
    public int[] wall = new int[144];

    public int wallPos = -1;
    public int count = 0;

    public PlayerHand[] hands = new PlayerHand[4];
    public int activeSlot = -1;

    public static int dealerSeat = 0;
    public static int roundWind = 0;

    public int timer = 0;
    public int winner = -1;
    public int mode = 0;
    public int flag = 0;
    public int kongStreak = 0;
    public int discardCount = 0;
    public int replacementCount = 0;

    public int[] params = new int[3];

    boolean running = true;
    boolean paused = true;

    public Deck() {
        for (int i = 0; i < hands.length; i++) {
            hands[i] = new PlayerHand(i);
        }
        activeSlot = 0;
    }

    public static int[] shuffle(long seed) {
        int tileCount = 144;
        int[] tiles = new int[tileCount];

        int insertAt = 0;
        int selected = 0;

        Vector pool = new Vector();

        for (int t = 0; t < tileCount; t++) {
            pool.addElement(new Integer(t));
        }

        for (int out = 0; out < tileCount; out++) {
            // Each pick is the seed modulo the number of values left. Seed 10 takes value 10, then
            // index 10 of the 143 left, which is value 11.
            selected = (int) (seed % pool.size());
            tiles[insertAt++] = ((Integer) pool.elementAt(selected)).intValue();
            pool.removeElementAt(selected);
        }

        pool.removeAllElements();
        pool = null;
        return tiles;
    }
}
