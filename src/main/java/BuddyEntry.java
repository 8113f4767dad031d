/*
 * A buddy-list entry handled by the network layer: write sends the player id and the entry's
 * command byte, and read applies that same command to the shared Game.buddyList and Game.blocked
 * tables without reading anything from the stream. Entries are equal when their playerId matches,
 * so list lookups find the entry for the same player even when it is a different object.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class BuddyEntry implements Actionable {

    public int playerId;
    public String name;
    public byte statusCode;
    public byte command;

    public BuddyEntry(int playerId) {
        super();
        this.playerId = playerId;
    }

    public final void write(int command, DataOutputStream stream) throws Exception {
        stream.writeInt(this.playerId);
        stream.writeByte(this.command);
    }

    public final void read(int command, DataInputStream stream) throws Exception {
        int index;
        Player player;
        // The branch comes from the command field, not the command argument. Commands 1, 3 and 4
        // add the player once and unblock them, 2 removes them, 5 moves them to the blocked table
        // under their current name, and 6 unblocks them.
        if(this.command == 1 || (this.command == 3) || (this.command == 4)) {
            index = Game.buddyList.indexOf(this);
            if(index == -1) {
                player = Player.loadById(this.playerId);
                if(!player.nick.equals("?")) {
                    this.name = player.nick;
                }

                this.statusCode = 89;
                Game.buddyList.addElement(this);
            }

            Game.blocked.remove(new Integer(this.playerId));
        }
        else if(this.command == 2) {
            index = Game.buddyList.indexOf(this);
            if(index != -1) {
                Game.buddyList.removeElementAt(index);
            }
        }
        else if(this.command == 5) {
            int position = Game.buddyList.indexOf(this);
            if(position != -1) {
                Game.buddyList.removeElementAt(position);
            }

            Game.blocked.put(new Integer(this.playerId), this.name);
        }
        else if(this.command == 6) {
            Game.blocked.remove(new Integer(this.playerId));
        }
    }

    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof BuddyEntry)) {
            return false;
        }

        if(((BuddyEntry)other).playerId != this.playerId) {
            return false;
        }

        return true;
    }
}
