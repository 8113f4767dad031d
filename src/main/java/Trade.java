/*
 * Exchanges trade listings with the server and keeps two shared static lists of them. request
 * sends command 48, whose reply refills pendingList or completedList. confirm sends command 49,
 * and on reply the listed items leave Item.registry and the listing joins completedList. cancel
 * sends command 51, whose reply removes the listing from one list chosen by typeCode.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * One trade listing. Equality uses deliveryId alone, so removeElement on either list drops the
 * listing with the same deliveryId.
 */
public final class Trade implements Actionable {

    /**
     * These lists are shared by all Trade objects and change only in read, when server replies
     * arrive.
     */
    public static Vector pendingList = new Vector(32);
    public static Vector completedList = new Vector(32);

    public String label;
    public ItemEntry member;
    public int receiverId, deliveryId, amount;
    /**
     * requestType defaults to 2, so a Trade created without setting it refills completedList.
     */
    public byte requestType = 2, kind;
    public byte typeCode;

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof Trade) {
            return ((Trade) obj).deliveryId == deliveryId;
        }
        return false;
    }

    public final void cancel() {
        // deliveryId and typeCode must be set first, since write sends them and read uses typeCode
        // to pick the list to remove from.
        Game.network.sendRequest(this, 51);
    }

    public final void confirm() {
        // receiverId, member, amount and kind must be set first, and member must not be null
        // because write reads member.item and member.count.
        Game.network.sendRequest(this, 49);
    }

    public static void request(byte type) {
        Trade trade = new Trade();
        trade.requestType = type;
        // Type 1 is requested only while Player.pendingDeliveries is positive, type 2 always, and
        // any other type sends nothing.
        if ((type == 1 && Player.pendingDeliveries > 0) || type == 2) {
            Game.network.sendRequest(trade, 48);
        }
    }

    public final void write(int cmd, DataOutputStream out) throws Exception {
        switch (cmd) {
            case 48:
                out.writeByte(requestType);
                break;
            case 49:
                out.writeInt(receiverId);
                out.writeInt(member.item.itemId);
                out.writeByte(member.count);
                out.writeInt(amount);
                out.writeByte(kind);
                break;
            case 51:
                out.writeInt(deliveryId);
                out.writeByte(typeCode);
                break;
        }
    }

    public final void read(int cmd, DataInputStream in) throws Exception {
        if (cmd == 48) {
            Vector list = null;
            // Refills the list chosen by requestType: 1 is pending and clears
            // Player.pendingDeliveries, 2 is completed.
            if (requestType == 1) {
                list = pendingList;
                Player.pendingDeliveries = 0;
            } else if (requestType == 2) {
                list = completedList;
            }
            list.removeAllElements();
            // The count is a signed byte, so at most 127 listings arrive. A negative count leaves
            // the list empty after the clear above.
            byte count = in.readByte();
            for (int i = 0; i < count; i++) {
                Trade trade = new Trade();
                trade.deliveryId = in.readInt();
                trade.label = Game.readString(in);
                trade.member = ItemEntry.read(in);
                trade.amount = in.readInt();
                trade.kind = in.readByte();
                list.addElement(trade);
            }
        } else if (cmd == 49) {
            // Only a member found in Item.registry has any effect: member.count is removed from
            // that entry and the listing is added to completedList. For kind 1, Player.score also
            // drops by amount, so amount 50 lowers the score by 50. amount is then zeroed.
            int i = Item.registry.indexOf(member);
            if (i != -1) {
                ItemEntry entry = (ItemEntry) Item.registry.elementAt(i);
                Item.removeFrom(entry, member.count, Item.registry);
                if (kind == 1) {
                    Player.score -= amount;
                }
                completedList.addElement(this);
                amount = 0;
            }
        } else if (cmd == 51) {
            // Type code 3 removes from completedList and any other code removes from pendingList.
            // Either removal matches by deliveryId alone.
            if (typeCode == 3) {
                completedList.removeElement(this);
                return;
            }
            pendingList.removeElement(this);
        }
    }
}
