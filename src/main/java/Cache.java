/*
 * Stores values under keys in a Hashtable while a Vector keeps the keys in insertion order; every
 * method synchronizes on the instance, so the two always change together. put appends a new key
 * and, once there are more than max, evicts the oldest key from both. remove and clear also update
 * both. The no-argument constructor sets the bound to Integer.MAX_VALUE, so that store effectively
 * never evicts.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * A key/value store kept in insertion order. A bounded one drops its oldest entry past max.
 */
public final class Cache {

    /**
     * Hashtable takes no null values, so a null value is stored as this marker and get and remove
     * turn it back into null; get also returns null for an unknown key, so the two cases look
     * alike.
     */
    private static final Object NONE = new Object();

    /**
     * Mirrors keys.size() after each change; entries uses it to size its rows.
     */
    public int count;
    private int max;
    private Vector keys = new Vector();
    private Hashtable values = new Hashtable();

    public Cache() {
        this(Integer.MAX_VALUE);
    }

    public Cache(int max) {
        this.max = max;
    }

    public final synchronized Object get(Object key) {
        Object value = values.get(key);
        return value == NONE ? null : value;
    }

    /**
     * A known key keeps its place and takes the new value. Returns the key of the entry dropped
     * for room, else null.
     */
    public final synchronized Object put(Object key, Object value) {
        boolean known = values.containsKey(key);
        values.put(key, value == null ? NONE : value);
        if (known) {
            return null;
        }
        keys.addElement(key);
        Object dropped = null;
        // Each put adds at most one key, so at most one entry leaves: with max 2 and keys a, b,
        // putting c drops a and returns it.
        if (keys.size() > max) {
            dropped = keys.elementAt(0);
            keys.removeElementAt(0);
            values.remove(dropped);
        }
        count = keys.size();
        return dropped;
    }

    public final synchronized Object remove(Object key) {
        Object value = values.remove(key);
        keys.removeElement(key);
        count = keys.size();
        return value == NONE ? null : value;
    }

    public final synchronized void clear() {
        keys.removeAllElements();
        values.clear();
        count = 0;
    }

    /**
     * Rows {key, value}, newest first.
     */
    public final synchronized Object[][] entries() {
        Object[][] rows = new Object[count][2];
        for (int i = 0; i < count; i++) {
            // Reads keys from the end of the Vector: keys a, b, c give rows c, b, a.
            rows[i][0] = keys.elementAt(count - 1 - i);
            rows[i][1] = get(rows[i][0]);
        }
        return rows;
    }
}
