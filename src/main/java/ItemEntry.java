/*
 * Holds one Item with a count, read from a stream as the reply-45 item layout plus one count byte;
 * equality looks at itemId only.
 */
import java.io.DataInputStream;

/**
 * An item with its count in a list: the bag (Item.registry), a shop, storage or a delivery.
 */
public final class ItemEntry {

    public Item item;
    public byte count;
    public byte tag;

    /**
     * An item in the layout of reply 45, followed by one count byte.
     */
    public static ItemEntry read(DataInputStream in) throws Exception {
        ItemEntry entry = new ItemEntry();
        entry.item = new Item();
        // The Item consumes its whole reply-45 layout first, so the count byte read next is the
        // one that follows it.
        entry.item.read(45, in);
        entry.count = in.readByte();
        return entry;
    }

    /**
     * Compares itemId alone, against another entry or a bare Item; count and tag take no part.
     */
    public final boolean equals(Object other) {
        if (other instanceof ItemEntry) {
            return ((ItemEntry) other).item.itemId == item.itemId;
        }
        if (other instanceof Item) {
            return ((Item) other).itemId == item.itemId;
        }
        return false;
    }
}
