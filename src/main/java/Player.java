/*
 * Holds player profiles cached by id, plus static fields for the local player's own state.
 * loadById hands out a cached or placeholder profile and queues its id in Game.pendingProfiles.
 * read then fills the profile from a network stream, while write sends back only the id. The
 * static initializer sets defaults and creates the shared cache of size 64 before any lookup.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Player implements Actionable {

    public byte gender, age;

    public int id;
    public String nick = "?";
    public static int version = 1;
    public String signature = "";
    public String description = "";
    public PlayerStats stats;
    public static byte faction;
    public static byte rank;
    public static int score;

    public static int level;
    public static byte craft;
    
    public static Building avatar;
    
    public static int gold;
    public static int pendingDeliveries = 0;

    public static String password;
    public static Item currentItem;
    public static Item[] equipped;

    public static int hp;
    public static int mp;
    public static int attack;
    public static int defense;
    public static int speed;
    public static int luck;

    public static String titleText;
    public static String guildName;
    public static String motto;

    public static Cache cache;

    /**
     * Looks only in the cache and never asks the network, so an id not seen before gives null.
     */
    public static Player findById(int id) {
        return (Player) Player.cache.get(new Integer(id));
    }

    /**
     * A cached profile whose nick ends with "?" (as the default nick does) still counts as
     * unloaded. It is requeued in Game.pendingProfiles and stored again, so callers always get a
     * non-null placeholder that a later read fills in.
     */
    public static Player loadById(int id) {
        Player player = (Player) Player.cache.get(new Integer(id));
        if (player == null || player.nick.endsWith("?")) {
            if (player == null) {
                player = new Player();
            }
            player.id = id;
            Game.pendingProfiles.put(new Integer(id), null);
            Player.cache.put(new Integer(id), player);
        }
        return player;
    }

    /**
     * The first call creates empty stats and sends command 21 for this player. Later calls return
     * that same object even before the reply arrives.
     */
    public final PlayerStats getStats() {
        if (stats == null) {
            stats = new PlayerStats();
            Game.network.sendRequest(this, 21);
        }
        return stats;
    }

    /**
     * Every command carries only the id, and a write failure is ignored.
     */
    public final void write(int cmd, DataOutputStream out) {
        try {
            out.writeInt(id);
        } catch (Exception e) {
        }
    }

    /**
     * Fields must be read in exactly this stream order. An exception stops reading silently,
     * leaving the fields parsed so far updated and the rest as before.
     */
    public final void read(int cmd, DataInputStream in) {
        try {
            int id = in.readInt();
            nick = Game.readString(in);
            // An id of -1 keeps this object's existing id rather than overwriting it.
            if (id != -1) {
                this.id = id;
            }
            signature = Game.readString(in);
            description = Game.readString(in);
            gender = in.readByte();
            age = in.readByte();
            stats = new PlayerStats();
            stats.relation = in.readByte();
            // Relation is forced to 0 for the local player's own profile: id -1 with relation 1,
            // or an id equal to Game.localPlayer.id.
            if ((id == -1 && stats.relation == 1) || Game.localPlayer.id == id) {
                stats.relation = 0;
            }
            stats.career = in.readByte();
            Item item = null;
            for (int i = 0; i < 4; i++) {
                stats.equipIds[i] = in.readInt();
                item = Item.forId(stats.equipIds[i]);
                // id -1 marks the local player's own profile
                if (id == -1) {
                    Player.equipped[i] = item;
                }
            }
            stats.level = in.readByte();
            stats.maxHp = in.readShort();
            // A zero maximum is stored as 1, and a negative one passes through unchanged. The same
            // rule applies to maxMp below.
            if (stats.maxHp == 0) {
                stats.maxHp = 1;
            }
            stats.hp = in.readShort();
            stats.maxMp = in.readShort();
            if (stats.maxMp == 0) {
                stats.maxMp = 1;
            }
            stats.mp = in.readShort();
            stats.attack = in.readShort();
            stats.defense = in.readShort();
            stats.agility = in.readShort();
            stats.strength = in.readShort();
            stats.intellect = in.readShort();
        } catch (Exception e) {
        }
    }
    
    static {
      version = 1;
      avatar = new Building();
      pendingDeliveries = 0;
      password = "";
      currentItem = null;
      equipped = new Item[4];
      titleText = "";
      guildName = "";
      motto = "";
      // Cache of size 64 shared by findById and loadById. It must exist before either is called,
      // which this static block ensures.
      Player.cache = new Cache(64);
    }

}
