import java.util.Vector;

public class Deck {

    public static int lastIndex = -1;
    public int[] order = new int[144];

    public int cursor = -1;
    public int count = 0;

    public PlayerHand[] slots = new PlayerHand[4];
    public int activeSlot = -1;

    public static int instanceCount = 0;
    public static int totalSlots = 0;

    public int timer = 0;
    public int pending = -1;
    public int mode = 0;
    public int flag = 0;

    public int[] params = new int[3];

    boolean running = true;
    boolean paused = true;

    public Deck() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new PlayerHand(i);
        }
        activeSlot = 0;
    }

    /**
     * Returns a permutation of 0..143. The seed never changes, so each pick is seed modulo the
     * shrinking pool size. With seed 5 the picks run 5, 6, 7 and so on while the pool holds more
     * than 5 entries. The seed must not be negative, because a negative remainder is not a valid
     * index.
     */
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
            selected = (int) (seed % pool.size());
            tiles[insertAt++] = ((Integer) pool.elementAt(selected)).intValue();
            pool.removeElementAt(selected);
        }

        pool.removeAllElements();
        pool = null;
        return tiles;
    }
}
