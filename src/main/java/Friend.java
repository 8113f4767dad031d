/*
 * Reads a recipe from a reply as a short id, a UTF name and an int cost, in that order.
 */
import java.io.DataInputStream;

/**
 * A recipe an NPC teaches; Game.recipes holds the learnt ones.
 */
public final class Friend {

    public short friendId;
    public String name;
    public int cost;

    public final void read(DataInputStream in) throws Exception {
        friendId = in.readShort();
        name = Game.readString(in);
        cost = in.readInt();
    }

    /**
     * Equality goes by id alone, so a Vector search such as contains finds the entry with the same
     * id.
     */
    public final boolean equals(Object other) {
        return other instanceof Friend && ((Friend) other).friendId == friendId;
    }
}
