/*
 * Serves the client's batched POSTs from one in-memory world: three accounts, two maps, a few
 * items and one quest, all built in the constructor. handle reads the whole body and runs answer
 * under the instance lock, so exchanges never interleave. answer reads the session token and
 * replies to each request in order under its id. Only after that does it append the session's
 * queued pushes. Handlers change account state and queue pushes through helpers such as give,
 * announce and tellScore. A login reply, always 87, switches the batch to the new session, so that
 * session's first pushes go out in the same response.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the game server, which cannot be had. A plain HTTP server on this machine: it
 * reads each POST as the client writes it (8-byte header, then per request its id, command and
 * payload) and answers in the layout the client reads (per reply its request id, 0xFF for a push,
 * a flag, the command and the payload). Its world is small and fixed; what it answers is worked
 * out from what the sessions send.
 *
 * Run: java StandInServer [port] [play | server | phone].
 */
public final class StandInServer implements HttpHandler {

    /** Tile codes of the map rows: . grass, ~ water, # wall, = road, : sand (types in tiles.txt). */
    static final String TILES = ".~#=:";

    static final class Account {
        String name, password, character;
        int id;
        boolean admin;
        int map = 1101;
        int score = 1000;
        /** The tribe rank (1 the chief) and the craft (Player.craft, 5 to 7; 0 none). */
        int rank, craft;
        int hp = 40;
        int profession;
        int level = 10, satiety = 62, wins;
        /** Recipes learnt: {id, cost}. */
        List<int[]> recipes = new ArrayList<>();
        /** Skills {id, level}. */
        List<int[]> skills = new ArrayList<>(List.of(new int[] { 3, 1 }, new int[] { 7, 1 }));
        /** Quest id -> {status, items collected}: 1 under way, 2 done, 5 handed in. */
        Map<Integer, int[]> quests = new HashMap<>();
        /** Item id -> count in the bag. */
        Map<Integer, Integer> bag = new HashMap<>();
        List<Integer> picked = new ArrayList<>();
        List<Integer> friends = new ArrayList<>(), blocked = new ArrayList<>();
        Map<Integer, Integer> storage = new HashMap<>();
        int leader;
        long mutedUntil;
    }

    /** An item: kind, label, icon and its data chars, as reply 45 carries them. */
    static final class Item {
        int id, kind, icon;
        String label;
        char[] data;

        Item(int id, int kind, String label, int icon, char... data) {
            this.id = id;
            this.kind = kind;
            this.label = label;
            this.icon = icon;
            this.data = data;
        }
    }

    /** A quest of an NPC: collect total of item, then hand it in for the rewards {id, type, count}. */
    static final class QuestDef {
        int id, npc, item, total;
        String title, hint, goal;
        int[][] rewards;
    }

    static final class Session {
        long token;
        Account account;
        int x, y, facing;
        boolean kicked;
        /** The battle's units, {side, key, hp, maxHp, mp, attack}: side 1 the player, 3 monsters. */
        List<int[]> battle;
        int joined;
        List<byte[]> pushes = new ArrayList<>();
    }

    /** A map: its rows of tile codes, warps {arrivalX, arrivalY, x, y, target map, target warp}. */
    static final class World {
        int id;
        String name;
        String[] rows;
        int[][] warps;
        String[] warpNames;
        Object[][] npcs;
        Object[][] spawns;
        /** Objects to pick up: {id, x, y, item}. */
        int[][] objects = new int[0][];
    }

    final Map<Integer, Item> items = new HashMap<>();
    /** Deliveries: {key, from, to, item, count, amount, kind}. */
    final List<int[]> deliveries = new ArrayList<>();
    int nextDelivery = 1;
    final Map<Integer, QuestDef> questDefs = new HashMap<>();

    final Map<String, Account> accounts = new HashMap<>();
    final Map<Long, Session> sessions = new HashMap<>();
    final Map<Integer, World> worlds = new HashMap<>();
    final Random random = new Random();
    HttpServer http;
    int nextId = 1000;

    public StandInServer() {
        account("test", "123", "阿明", false);
        account("guest", "123", "小红", false);
        accounts.get("guest").craft = 6;
        accounts.get("test").rank = 1;
        account("admin", "123", "管理员", true);
        accounts.get("admin").level = 30;
        World city = world(1101, "部落城", 44, 30, new int[][] { { 42, 14, 43, 14, 1102, 0 }, { 42, 15, 43, 15, 1102, 1 } },
                new String[] { "野外", "野外" });
        fill(city, 4, 3, 6, 4, '~');
        fill(city, 20, 1, 4, 28, '=');
        fill(city, 24, 14, 19, 2, '=');
        fill(city, 12, 10, 1, 6, '#');
        fill(city, 3, 22, 8, 5, ':');
        city.npcs = new Object[][] {
                { 1, "长老", -1, 6, 10 }, { 2, "商人", 1, 16, 6 }, { 3, "力量导师", 2, 28, 6 },
                { 4, "药剂师", 5, 34, 6 }, { 5, "仓库", 8, 16, 20 }, { 6, "车夫", 9, 28, 20 },
                { 7, "部落使者", 11, 34, 20 }, { 8, "城主", 12, 6, 18 }, { 9, "排行官", 13, 28, 25 },
                { 10, "月老", 14, 34, 25 } };
        World field = world(1102, "野外", 36, 24, new int[][] { { 1, 10, 0, 10, 1101, 0 }, { 1, 11, 0, 11, 1101, 1 } },
                new String[] { "部落城", "部落城" });
        fill(field, 14, 4, 5, 4, '~');
        fill(field, 20, 14, 6, 5, ':');
        field.spawns = new Object[][] { { "野狼", 3, 501, 22, 10 } };
        field.objects = new int[][] { { 601, 8, 4, 2001 }, { 602, 10, 18, 2001 }, { 603, 30, 6, 2001 } };
        item(new Item(1001, 2, "红药水", 1, (char) 50));
        item(new Item(1002, 3, "蓝药水", 2, (char) 30));
        item(new Item(2001, 10001, "狼皮", 3));
        item(new Item(3001, 4, "护身符", 4, (char) 3, (char) 2, (char) 1, (char) 1, (char) 1, (char) 1));
        item(new Item(3002, 4, "玉佩", 5, (char) 1, (char) 4, (char) 2, (char) 0, (char) 0, (char) 2));
        item(new Item(3101, 5, "木剑", 6, (char) 5, (char) 0, (char) 0, (char) 0, (char) 0, (char) 1, (char) 20, (char) 0));
        item(new Item(3102, 5, "铁剑", 6, (char) 8, (char) 0, (char) 0, (char) 0, (char) 0, (char) 1, (char) 30, (char) 0));
        item(new Item(1301, 13, "回城卷", 7));
        item(new Item(1401, 14, "队长令", 8));
        item(new Item(1501, 15, "经验卷", 9));
        QuestDef wolf = new QuestDef();
        wolf.id = 1;
        wolf.npc = 1;
        wolf.title = "狼皮收集";
        wolf.hint = "长老要三张狼皮过冬。";
        wolf.goal = "在野外拾取3张狼皮";
        wolf.item = 2001;
        wolf.total = 3;
        wolf.rewards = new int[][] { { 1001, 1, 2 }, { 100, 4, 0 }, { 50, 3, 0 } };
        questDefs.put(wolf.id, wolf);
    }

    void item(Item item) {
        items.put(item.id, item);
    }

    void account(String name, String password, String character, boolean admin) {
        Account a = new Account();
        int[][] start = { { 1001, 5 }, { 1002, 3 }, { 3001, 1 }, { 3002, 1 }, { 3101, 1 }, { 3102, 1 }, { 1301, 2 }, { 1401, 1 }, { 1501, 2 } };
        for (int[] item : start) {
            a.bag.put(item[0], item[1]);
        }
        a.storage.put(1002, 2);
        a.name = name;
        a.password = password;
        a.character = character;
        a.admin = admin;
        a.id = nextId++;
        accounts.put(name, a);
    }

    /** A map of grass inside a wall, with a road gap at each warp. */
    World world(int id, String name, int width, int height, int[][] warps, String[] warpNames) {
        World w = new World();
        w.id = id;
        w.name = name;
        w.rows = new String[height];
        for (int y = 0; y < height; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < width; x++) {
                row.append(x == 0 || y == 0 || x == width - 1 || y == height - 1 ? '#' : '.');
            }
            w.rows[y] = row.toString();
        }
        for (int[] warp : warps) {
            fill(w, warp[2], warp[3], 1, 1, '=');
        }
        w.warps = warps;
        w.warpNames = warpNames;
        w.npcs = new Object[0][];
        w.spawns = new Object[0][];
        worlds.put(id, w);
        return w;
    }

    void fill(World w, int x, int y, int width, int height, char tile) {
        for (int j = y; j < y + height; j++) {
            char[] row = w.rows[j].toCharArray();
            for (int i = x; i < x + width; i++) {
                row[i] = tile;
            }
            w.rows[j] = new String(row);
        }
    }

    public StandInServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Modes: play (the server and a phone), server, phone (a phone for a server already running). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String mode = args.length > 1 ? args[1] : "server";
        if (!mode.equals("phone")) {
            new StandInServer().start(port);
            System.out.println("stand-in game server on http://127.0.0.1:" + port + "/tribe/GameComm");
        }
        if (!mode.equals("server")) {
            System.setProperty("game.server", "http://127.0.0.1:" + port + "/tribe/GameComm");
            Class.forName("org.microemu.app.Main").getMethod("main", String[].class)
                    .invoke(null, (Object) new String[] { "--device", "phone/device.xml", "Tribe" });
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            synchronized (this) {
                answer(new DataInputStream(new ByteArrayInputStream(body)), new DataOutputStream(answer));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        exchange.sendResponseHeaders(200, answer.size());
        OutputStream out = exchange.getResponseBody();
        out.write(answer.toByteArray());
        out.close();
    }

    /** Reads every request of one POST and writes their replies, then the session's pushes. */
    void answer(DataInputStream in, DataOutputStream out) throws Exception {
        Session session = sessions.get(in.readLong());
        int id;
        while ((id = in.read()) != -1) {
            int cmd = in.readByte();
            out.writeByte(id);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int replyCmd = request(session, cmd, in, new DataOutputStream(reply));
            if (replyCmd == NONE) {
                out.writeByte(0);
            } else {
                out.writeByte(1);
                out.writeByte(replyCmd);
                reply.writeTo(out);
            }
            if (replyCmd == 87) {
                session = sessions.get(new DataInputStream(new ByteArrayInputStream(reply.toByteArray())).readLong());
            }
        }
        if (session != null) {
            for (byte[] push : session.pushes) {
                out.writeByte(0xFF);
                out.writeByte(1);
                out.write(push);
            }
            session.pushes.clear();
            if (session.kicked) {
                sessions.remove(session.token);
                announce(session.account.map);
            }
        }
    }

    static final int NONE = 1000;

    /** Reads one request's payload and writes its reply; returns the reply's command or NONE. */
    int request(Session s, int cmd, DataInputStream in, DataOutputStream out) throws Exception {
        switch (cmd) {
            case 0: {
                int x = in.readByte(), y = in.readByte(), facing = in.readByte();
                if (s == null) {
                    return error(out, "请重新登录");
                }
                for (Object[] spawn : worlds.get(s.account.map).spawns) {
                    if ((Integer) spawn[3] == x && (Integer) spawn[4] == y && (s.x != x || s.y != y) && s.battle == null) {
                        startBattle(s, (String) spawn[0]);
                    }
                }
                s.x = x;
                s.y = y;
                s.facing = facing;
                pickUp(s);
                if (s.account.satiety > 50) {
                    s.account.satiety -= 2;
                    s.pushes.add(packet(79, new byte[] { (byte) s.account.satiety, 0, 50, 0, 60 }));
                }
                List<Session> others = othersOnMap(s);
                out.writeByte(others.size());
                for (Session o : others) {
                    out.writeByte(o.x);
                    out.writeByte(o.y);
                    out.writeByte(o.facing & 1);
                    out.writeInt(o.account.id);
                }
                return 0;
            }
            case 1: {
                String name = in.readUTF();
                String password = in.readUTF();
                in.readUTF();
                Account a = accounts.get(name);
                if (a == null || !a.password.equals(password)) {
                    return error(out, "账号或密码错误");
                }
                if (a.character == null) {
                    return error(out, "请先创建角色");
                }
                return login(a, out);
            }
            case 2: {
                sessions.remove(s.token);
                announce(s.account.map);
                tellFriends(s.account, 0);
                return 2;
            }
            case 3: {
                String name = in.readUTF();
                String password = in.readUTF();
                String again = in.readUTF();
                if (accounts.containsKey(name) || name.length() == 0) {
                    return error(out, "账号已存在");
                }
                if (!password.equals(again)) {
                    return error(out, "两次密码不一致");
                }
                account(name, password, null, false);
                return 3;
            }
            case 21: {
                int who = in.readInt();
                Account a = who == s.account.id ? s.account : byId(who);
                if (a == null) {
                    return NONE;
                }
                out.writeInt(who == s.account.id ? -1 : a.id);
                out.writeUTF(a.character);
                out.writeUTF("");
                out.writeUTF("");
                out.writeByte(0);
                out.writeByte(0);
                out.writeByte(0);
                out.writeByte(0);
                for (int i = 0; i < 4; i++) {
                    out.writeInt(0);
                }
                out.writeByte(a.level);
                for (int v : new int[] { 100, a.hp, 50, 50, 12, 8, 5, 5, 5 }) {
                    out.writeShort(v);
                }
                return 21;
            }
            case 22: {
                int n = in.readByte();
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(list);
                int found = 0;
                for (int i = 0; i < n; i++) {
                    Account a = byId(in.readInt());
                    if (a != null) {
                        d.writeInt(a.id);
                        d.writeUTF(a.character);
                        d.writeUTF("");
                        d.writeUTF("");
                        d.writeByte(0);
                        d.writeByte(0);
                        found++;
                    }
                }
                out.writeByte(found);
                list.writeTo(out);
                return 22;
            }
            case 23: {
                int target = in.readShort();
                int warp = in.readByte();
                in.readLong();
                in.readShort();
                in.readInt();
                if (worlds.get(target) == null) {
                    return NONE;
                }
                writeMap(out, s, target, warp < 0 ? 0 : warp);
                return 23;
            }
            case 10:
            case 30: {
                Session t = sessionOf(in.readInt());
                if (t != null) {
                    send(t, cmd == 10 ? 12 : 31, s.account.id, s.account.character + (cmd == 10 ? " 邀请你组队" : " 邀请你加入部落") + "\r\n 否                  是");
                }
                return NONE;
            }
            case 12: case 18: case 25: case 31: case 40: case 74: case 75: case 93: {
                Session t = sessionOf(in.readInt());
                int answer = in.readByte();
                if (t != null && cmd == 12 && answer == 1) {
                    s.account.leader = t.account.id;
                }
                if (t != null) {
                    send(t, 15, -2, s.account.character + (answer == 1 ? " 同意了你的邀请" : " 拒绝了你的邀请"));
                }
                return NONE;
            }
            case 15: {
                Session t = sessionOf(in.readInt());
                String text = in.readUTF();
                if (s.account.mutedUntil > System.currentTimeMillis()) {
                    return error(out, "你已被禁言");
                }
                if (t == null || t.account.blocked.contains(s.account.id)) {
                    return error(out, "对方不在线");
                }
                send(t, 15, s.account.id, "[密]" + s.account.character + ":" + text);
                return NONE;
            }
            case 17: {
                int target = in.readInt();
                int command = in.readByte();
                List<Integer> friends = s.account.friends, blocked = s.account.blocked;
                friends.remove((Integer) target);
                blocked.remove((Integer) target);
                if (command == 1 || command == 3 || command == 4) {
                    friends.add(target);
                } else if (command == 5) {
                    blocked.add(target);
                } else if (command == 7) {
                    Session t = sessionOf(target);
                    if (!s.account.admin || t == null) {
                        return error(out, "不能踢人");
                    }
                    send(t, -12, 0, "你被管理员请出了游戏");
                    t.kicked = true;
                }
                return 17;
            }
            case 92: {
                Session t = sessionOf(in.readInt());
                int minutes = in.readInt();
                if (!s.account.admin || t == null) {
                    return error(out, "不能禁言");
                }
                t.account.mutedUntil = System.currentTimeMillis() + minutes * 60000L;
                send(t, 15, -2, "你被禁言" + minutes + "分钟");
                return NONE;
            }
            case 5: {
                int target = in.readByte(), skill = in.readByte();
                int[] unit = unit(s, target == 0 && s.battle != null && s.battle.size() > 1 ? s.battle.get(1)[1] : target);
                if (s.battle == null || unit == null || unit[2] <= 0) {
                    return NONE;
                }
                int power = skill == 111 ? 6 : 10;
                for (int[] known : s.account.skills) {
                    if (known[0] == skill) {
                        power = 18 + 8 * known[1];
                    }
                }
                if (skill == 7 || skill == 12) {
                    unit[2] = Math.min(unit[3], unit[2] + power);
                } else {
                    unit[2] = Math.max(0, unit[2] - power);
                }
                writeAction(out, skill, unit);
                monstersTurn(s);
                return 7;
            }
            case 6: {
                if (s != null && s.battle != null) {
                    monstersTurn(s);
                }
                return NONE;
            }
            case 72: {
                s.battle = null;
                return 72;
            }
            case 73:
                return NONE;
            case 33: {
                int op = in.readByte();
                send(s, 15, -2, "部落: " + new String[] { "退出部落", "解散部落", "升级部落", "捐献2千", "捐献1万" }[op - 1] + " 已受理");
                return NONE;
            }
            case 84: {
                int op = in.readByte();
                if (s.account.rank != 1 && op != 5) {
                    return error(out, "您不是酋长");
                }
                if (op == 4) {
                    s.account.score += 100;
                    tellScore(s);
                }
                send(s, 15, -2, op == 3 ? "攻城申请已提交" : op == 4 ? "领取税收100" : "部落城由猛虎部落占领");
                return NONE;
            }
            case 67: {
                int op = in.readByte();
                send(s, 15, -2, "月老: 已为你办理 " + new String[] { "拜师", "申请结婚", "申请离婚", "举办婚礼", "彩礼任务", "爱神任务", "证婚任务" }[op - 3]);
                return NONE;
            }
            case 99: {
                int type = in.readByte();
                List<Account> ranked = new ArrayList<>(accounts.values());
                ranked.removeIf(a -> a.character == null);
                ranked.sort((a, b) -> type == 1 ? b.score - a.score : b.level - a.level);
                out.writeByte(ranked.size());
                for (Account a : ranked) {
                    out.writeUTF(a.character + " " + (type == 1 ? a.score : a.level));
                }
                return 99;
            }
            case 38: {
                String name = in.readUTF();
                in.readInt();
                in.readInt();
                String[] tribes = { "猛虎部落", "飞鹰部落", "猛犸部落" };
                List<String> found = new ArrayList<>();
                for (String tribe : tribes) {
                    if (tribe.contains(name)) {
                        found.add(tribe);
                    }
                }
                out.writeInt(0);
                out.writeInt(found.size());
                out.writeByte(found.size());
                for (int i = 0; i < found.size(); i++) {
                    out.writeInt(i + 1);
                    out.writeUTF(found.get(i));
                }
                return 38;
            }
            case 26: {
                in.readShort();
                out.writeByte(TAUGHT.length);
                for (int[] skill : TAUGHT) {
                    writeSkill(out, skill[0], skill[1], true);
                }
                return 26;
            }
            case 27: {
                int id = in.readByte();
                if (s.account.skills.stream().anyMatch(known -> known[0] == id)) {
                    return error(out, "已经学会了");
                }
                for (int[] skill : TAUGHT) {
                    if (skill[0] == id && s.account.score >= 100 * skill[1]) {
                        s.account.score -= 100 * skill[1];
                        tellScore(s);
                        s.account.skills.removeIf(known -> known[0] % 12 == id % 12);
                        s.account.skills.add(new int[] { id, skill[1] });
                        writeSkill(out, id, skill[1], false);
                        return 27;
                    }
                }
                return error(out, "金钱不足");
            }
            case 53: {
                in.readShort();
                out.writeByte(2);
                for (World w : new World[] { worlds.get(1101), worlds.get(1102) }) {
                    out.writeUTF(w.name);
                    out.writeShort(w.id);
                    out.writeShort(w.id == 1101 ? 20 : 30);
                }
                return 53;
            }
            case 54: {
                in.readShort();
                List<int[]> offered = recipes(s.account.craft);
                out.writeByte(offered.size());
                for (int[] recipe : offered) {
                    writeRecipe(out, recipe);
                }
                return 54;
            }
            case 57: {
                int id = in.readShort();
                if (s.account.recipes.stream().anyMatch(known -> known[0] == id)) {
                    return error(out, "已经学会了");
                }
                for (int[] recipe : recipes(s.account.craft)) {
                    if (recipe[0] == id && s.account.score >= recipe[1]) {
                        s.account.score -= recipe[1];
                        s.account.recipes.add(recipe);
                        writeRecipe(out, recipe);
                        return 57;
                    }
                }
                return error(out, "不能学习");
            }
            case 58: {
                int profession = in.readByte();
                if (profession >= 5) {
                    s.account.craft = profession;
                } else {
                    s.account.profession = profession;
                }
                return 58;
            }
            case 60: {
                in.readShort();
                int target = in.readShort();
                in.readLong();
                in.readShort();
                in.readInt();
                int fare = target == 1101 ? 20 : 30;
                if (worlds.get(target) == null || s.account.score < fare) {
                    return error(out, "不能搭乘");
                }
                s.account.score -= fare;
                moveTo(s, target);
                s.pushes.add(packet(23, new byte[] { (byte) (target >> 8), (byte) target, 0, 0, 0, 0, 0, 0 }));
                return NONE;
            }
            case 34: {
                in.readShort();
                out.writeByte(1);
                out.writeShort(90);
                out.writeUTF("部落巡逻");
                out.writeUTF("绕部落城巡逻一圈。");
                return 34;
            }
            case 41: {
                int npc = in.readShort();
                List<QuestDef> offered = new ArrayList<>();
                for (QuestDef q : questDefs.values()) {
                    int[] state = s.account.quests.get(q.id);
                    if (q.npc == npc && (state == null || state[0] != 5)) {
                        offered.add(q);
                    }
                }
                out.writeByte(offered.size());
                for (QuestDef q : offered) {
                    out.writeByte(43);
                    writeQuest(out, q, s.account);
                }
                return 41;
            }
            case 42: {
                int stage = in.readByte();
                QuestDef q = questDefs.get((int) in.readShort());
                int[] state = q == null ? null : s.account.quests.get(q.id);
                if (q == null || stage == 0 && state != null || stage == 1 && (state == null || state[0] != 2)) {
                    return error(out, "不能这样做");
                }
                if (stage == 0) {
                    s.account.quests.put(q.id, new int[] { 1, 0 });
                    s.pushes.add(packet(43, questBytes(q, s.account)));
                    ByteArrayOutputStream entry = new ByteArrayOutputStream();
                    DataOutputStream d = new DataOutputStream(entry);
                    d.writeShort(q.npc);
                    d.writeByte(43);
                    writeQuest(d, q, s.account);
                    s.pushes.add(packet(55, entry.toByteArray()));
                } else {
                    state[0] = 5;
                    give(s, q.item, -q.total);
                    for (int[] reward : q.rewards) {
                        if (reward[1] == 1) {
                            give(s, reward[0], reward[2]);
                        } else if (reward[1] == 3) {
                            s.account.score += reward[0];
                            tellScore(s);
                        }
                    }
                }
                return 42;
            }
            case 48: {
                int type = in.readByte();
                List<int[]> list = new ArrayList<>();
                for (int[] d : deliveries) {
                    if (type == 1 ? d[2] == s.account.id : d[1] == s.account.id) {
                        list.add(d);
                    }
                }
                out.writeByte(list.size());
                for (int[] d : list) {
                    out.writeInt(d[0]);
                    out.writeUTF(byId(type == 1 ? d[1] : d[2]).character);
                    writeItem(out, items.get(d[3]));
                    out.writeByte(d[4]);
                    out.writeInt(d[5]);
                    out.writeByte(d[6]);
                }
                return 48;
            }
            case 49: {
                int to = in.readInt(), itemId = in.readInt(), count = in.readByte(), amount = in.readInt(), kind = in.readByte();
                if (byId(to) == null || s.account.bag.getOrDefault(itemId, 0) < count || count <= 0) {
                    return error(out, "不能快递");
                }
                s.account.bag.put(itemId, s.account.bag.get(itemId) - count);
                s.account.bag.remove(itemId, 0);
                deliveries.add(new int[] { nextDelivery++, s.account.id, to, itemId, count, amount, kind });
                tellPending(to);
                return 49;
            }
            case 51: {
                int key = in.readInt();
                in.readByte();
                for (int[] d : new ArrayList<>(deliveries)) {
                    if (d[0] == key && (d[1] == s.account.id || d[2] == s.account.id)) {
                        deliveries.remove(d);
                        Account from = byId(d[1]);
                        from.bag.put(d[3], from.bag.getOrDefault(d[3], 0) + d[4]);
                        Session sender = sessionOf(d[1]);
                        if (sender != null) {
                            sender.pushes.add(packet(46, entryBytes(items.get(d[3]), from.bag.get(d[3]))));
                        }
                        tellPending(d[2]);
                    }
                }
                return 51;
            }
            case 50: {
                out.writeByte(s.account.storage.size());
                for (Map.Entry<Integer, Integer> e : s.account.storage.entrySet()) {
                    Item item = items.get(e.getKey());
                    out.writeInt(item.id);
                    out.writeUTF(item.label);
                    out.writeByte(item.icon);
                    out.writeByte(e.getValue());
                    out.writeInt(0);
                }
                return 50;
            }
            case 52: {
                in.readShort();
                int[][] wares = { { 1001, 10 }, { 1002, 12 }, { 3101, 100 } };
                out.writeByte(wares.length);
                for (int[] ware : wares) {
                    Item item = items.get(ware[0]);
                    out.writeInt(item.id);
                    out.writeUTF(item.label);
                    out.writeByte(item.icon);
                    out.writeShort(item.kind);
                    out.writeShort(ware[1]);
                }
                return 52;
            }
            case 78:
            case 80:
            case 82: {
                int itemId = in.readInt();
                if (cmd == 82) {
                    in.skipBytes(14);
                }
                Account leader = byId(s.account.leader);
                if (cmd == 82 && itemId <= 0) {
                    return error(out, itemId == 0 ? "部落战场尚未开放" : "圣殿尚未开放");
                }
                if (cmd == 82 && (leader == null || sessionOf(leader.id) == null)) {
                    return error(out, "没有队长");
                }
                if (items.containsKey(itemId)) {
                    give(s, itemId, -1);
                }
                Item used = items.get(itemId);
                if (cmd == 78 && s.battle != null && used != null && used.kind == 2) {
                    int[] self = s.battle.get(0);
                    self[2] = Math.min(self[3], self[2] + used.data[0]);
                    s.account.hp = self[2];
                    s.pushes.add(packet(9, new byte[] { (byte) self[1], (byte) (self[2] >> 8), (byte) self[2], 1 }));
                } else if (cmd == 78 && used != null && used.kind == 2) {
                    s.account.hp = Math.min(100, s.account.hp + used.data[0]);
                }
                if (cmd == 80 || cmd == 82) {
                    int target = cmd == 80 ? 1101 : leader.map;
                    ByteArrayOutputStream map = new ByteArrayOutputStream();
                    writeMap(new DataOutputStream(map), s, target, cmd == 80 ? 1 : 0);
                    s.pushes.add(packet(23, map.toByteArray()));
                }
                return cmd;
            }
            case 86: {
                in.readLong();
                in.readShort();
                in.readInt();
                out.writeInt(0);
                out.writeShort(s.account.map);
                return 86;
            }
            case 95: {
                Account owner = byId(in.readInt());
                Map<Integer, Integer> bag = owner == null ? new HashMap<>() : owner.bag;
                out.writeByte(bag.size());
                for (Map.Entry<Integer, Integer> e : bag.entrySet()) {
                    Item item = items.get(e.getKey());
                    out.writeInt(item.id);
                    out.writeUTF(item.label);
                    out.writeByte(item.icon);
                    out.writeByte(e.getValue());
                    out.writeInt(item.id % 97);
                }
                return 95;
            }
            case 45: {
                Item item = items.get(in.readInt());
                if (item == null) {
                    return NONE;
                }
                writeItem(out, item);
                return 45;
            }
            case 81: {
                int n = in.readByte();
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(list);
                for (int i = 0; i < n; i++) {
                    World w = worlds.get((int) in.readShort());
                    byte[] data = w == null ? new byte[0] : encode(w);
                    d.writeShort(w == null ? 0 : data.length + 2);
                    if (w != null) {
                        d.writeShort(w.id);
                        d.write(data);
                    }
                }
                out.writeByte(n);
                list.writeTo(out);
                return 81;
            }
            case 87: {
                String name = in.readUTF();
                String password = in.readUTF();
                in.readUTF();
                String character = in.readUTF();
                in.readByte();
                in.readByte();
                in.readByte();
                in.readByte();
                Account a = accounts.get(name);
                if (a == null || !a.password.equals(password)) {
                    return error(out, "账号或密码错误");
                }
                if (a.character == null) {
                    if (character.length() == 0) {
                        return error(out, "请输入角色名");
                    }
                    a.character = character;
                }
                return login(a, out);
            }
            default:
                skip(cmd, in);
                return NONE;
        }
    }

    /** Reads past the payload of a request this stand-in does not answer. */
    void skip(int cmd, DataInputStream in) throws Exception {
        switch (cmd) {
            case 14: case 16: case 24: case 65: case 85:
                in.readInt();
                break;
            case 36:
                in.readInt();
                in.readByte();
                break;
            case 35: case 64: case 71:
                in.readShort();
                break;
            case 66: case 88:
                in.readByte();
                break;
            default:
                throw new IOException("stand-in cannot read command " + cmd);
        }
    }

    int login(Account a, DataOutputStream out) throws Exception {
        Session s = new Session();
        s.token = random.nextLong();
        s.account = a;
        for (Session o : new ArrayList<>(sessions.values())) {
            if (o.account == a) {
                sessions.remove(o.token);
            }
        }
        sessions.put(s.token, s);
        announce(a.map);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(log);
        List<QuestDef> under = new ArrayList<>();
        for (QuestDef q : questDefs.values()) {
            int[] state = a.quests.get(q.id);
            if (state != null && state[0] != 5) {
                under.add(q);
            }
        }
        d.writeByte(under.size());
        for (QuestDef q : under) {
            d.writeByte(43);
            writeQuest(d, q, a);
        }
        s.pushes.add(packet(41, log.toByteArray()));
        ByteArrayOutputStream bag = new ByteArrayOutputStream();
        bag.write(a.bag.size());
        for (Map.Entry<Integer, Integer> e : a.bag.entrySet()) {
            bag.write(entryBytes(items.get(e.getKey()), e.getValue()));
        }
        s.pushes.add(packet(44, bag.toByteArray()));
        ByteArrayOutputStream skills = new ByteArrayOutputStream();
        d = new DataOutputStream(skills);
        d.writeByte(a.skills.size());
        for (int[] skill : a.skills) {
            writeSkill(d, skill[0], skill[1], false);
        }
        s.pushes.add(packet(28, skills.toByteArray()));
        ByteArrayOutputStream learnt = new ByteArrayOutputStream();
        d = new DataOutputStream(learnt);
        d.writeByte(a.recipes.size());
        for (int[] recipe : a.recipes) {
            writeRecipe(d, recipe);
        }
        s.pushes.add(packet(54, learnt.toByteArray()));
        ByteArrayOutputStream notice = new ByteArrayOutputStream();
        d = new DataOutputStream(notice);
        d.writeShort(1);
        d.writeByte(2);
        d.writeInt(1);
        d.writeUTF("公告: 欢迎来到部落");
        d.writeInt(2);
        d.writeUTF("公告: 今晚八点攻城战");
        s.pushes.add(packet(76, notice.toByteArray()));
        tellPending(a.id);
        ByteArrayOutputStream buddies = new ByteArrayOutputStream();
        d = new DataOutputStream(buddies);
        d.writeByte(a.friends.size() + a.blocked.size());
        for (int id : a.friends) {
            d.writeInt(id);
            d.writeUTF(byId(id).character);
            d.writeByte(sessionOf(id) != null ? 89 : 0);
        }
        for (int id : a.blocked) {
            d.writeInt(id);
            d.writeUTF(byId(id).character);
            d.writeByte(-1);
        }
        s.pushes.add(packet(19, buddies.toByteArray()));
        tellFriends(a, 89);
        out.writeLong(s.token);
        out.writeInt(a.id);
        out.writeBoolean(a.admin);
        out.writeShort(a.map);
        out.writeByte(a.rank);
        out.writeByte(0);
        out.writeInt(a.score);
        out.writeInt(10);
        out.writeInt(1);
        out.writeByte(a.craft);
        out.writeByte(0);
        out.writeByte(0);
        for (int i = 0; i < 6; i++) {
            out.writeInt(10);
        }
        out.writeUTF("新人");
        out.writeUTF(a.rank > 0 ? "猛虎部落" : "");
        out.writeUTF("");
        return 87;
    }

    int error(DataOutputStream out, String text) throws Exception {
        out.writeUTF(text);
        return -1;
    }

    static byte[] packet(int cmd, byte[] payload) {
        byte[] p = new byte[payload.length + 1];
        p[0] = (byte) cmd;
        System.arraycopy(payload, 0, p, 1, payload.length);
        return p;
    }

    /** Pushes 11, the players in view, to every session on the map. */
    void announce(int map) throws IOException {
        for (Session s : sessions.values()) {
            if (s.account.map == map) {
                List<Session> others = othersOnMap(s);
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(list);
                d.writeByte(others.size());
                for (Session o : others) {
                    d.writeInt(o.account.id);
                }
                s.pushes.add(packet(11, list.toByteArray()));
            }
        }
    }

    /** An object of the map under the avatar goes into the bag when a quest under way wants it. */
    void pickUp(Session s) throws IOException {
        for (int[] object : worlds.get(s.account.map).objects) {
            if (object[1] != s.x || object[2] != s.y || s.account.picked.contains(object[0])) {
                continue;
            }
            for (QuestDef q : questDefs.values()) {
                int[] state = s.account.quests.get(q.id);
                if (q.item == object[3] && state != null && state[0] == 1) {
                    s.account.picked.add(object[0]);
                    state[1]++;
                    s.pushes.add(packet(69, new byte[] { (byte) (object[0] >> 8), (byte) object[0] }));
                    give(s, q.item, 1);
                    if (state[1] >= q.total) {
                        state[0] = 2;
                        ByteArrayOutputStream done = new ByteArrayOutputStream();
                        DataOutputStream d = new DataOutputStream(done);
                        d.writeShort(q.npc);
                        d.writeShort(q.id);
                        d.writeUTF("去找长老交任务");
                        s.pushes.add(packet(56, done.toByteArray()));
                    }
                }
            }
        }
    }

    /** Adds count of an item to the bag (a negative count takes) and tells the client with 46. */
    void give(Session s, int itemId, int count) throws IOException {
        int now = Math.max(0, s.account.bag.getOrDefault(itemId, 0) + count);
        if (now == 0) {
            s.account.bag.remove(itemId);
        } else {
            s.account.bag.put(itemId, now);
        }
        s.pushes.add(packet(46, entryBytes(items.get(itemId), now)));
    }

    static void writeItem(DataOutputStream out, Item item) throws IOException {
        out.writeShort(item.kind);
        out.writeInt(item.id);
        out.writeShort(0);
        out.writeUTF(item.label);
        out.writeByte(item.icon);
        out.writeShort(item.data.length * 2);
        for (char c : item.data) {
            out.writeChar(c);
        }
    }

    /** An item and its count, as ItemEntry.read takes it. */
    static byte[] entryBytes(Item item, int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeItem(out, item);
        out.writeByte(count);
        return bytes.toByteArray();
    }

    /** A quest in the layout of Quest.read 43, with the account's status of it. */
    void writeQuest(DataOutputStream out, QuestDef q, Account a) throws IOException {
        int[] state = a.quests.get(q.id);
        int status = state == null ? 0 : state[0];
        out.writeByte(status);
        out.writeShort(q.id);
        out.writeUTF(q.title);
        out.writeUTF(q.hint);
        out.writeUTF(q.goal);
        if (status == 1 || status == 2) {
            out.writeByte(1);
            out.writeShort(q.item);
            out.writeUTF(items.get(q.item).label);
            out.writeByte(state[1]);
            out.writeByte(q.total);
        }
        out.writeByte(q.rewards.length);
        for (int[] reward : q.rewards) {
            out.writeShort(reward[0]);
            out.writeUTF(reward[1] == 1 ? items.get(reward[0]).label : "");
            out.writeByte(reward[1]);
            out.writeByte(reward[2]);
        }
    }

    byte[] questBytes(QuestDef q, Account a) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeQuest(new DataOutputStream(bytes), q, a);
        return bytes.toByteArray();
    }

    /** Reply 4: the player (image -1) against a monster of the spawn point. */
    void startBattle(Session s, String monster) throws IOException {
        s.battle = new ArrayList<>();
        s.battle.add(new int[] { 1, 1, Math.max(1, s.account.hp), 100, 50, 12 });
        s.battle.add(new int[] { 3, 2, 60, 60, 0, 9 });
        s.joined = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(2);
        writeUnit(d, s.battle.get(0), s.account.character, -1);
        writeUnit(d, s.battle.get(1), monster, 1);
        s.pushes.add(packet(4, bytes.toByteArray()));
    }

    /** What the trainers teach: {id, level}; the price is 100 a level. Id 14 is the line of 2. */
    static final int[][] TAUGHT = { { 2, 1 }, { 14, 2 } };

    /** The recipes of a craft: {id, cost}; craft 5 the apothecary's, 6 the smith's. */
    static List<int[]> recipes(int craft) {
        List<int[]> list = new ArrayList<>();
        if (craft == 5) {
            list.add(new int[] { 301, 50 });
            list.add(new int[] { 302, 80 });
        } else if (craft == 6) {
            list.add(new int[] { 401, 120 });
        }
        return list;
    }

    static void writeRecipe(DataOutputStream out, int[] recipe) throws IOException {
        out.writeShort(recipe[0]);
        out.writeUTF(recipe[0] == 301 ? "止血药" : recipe[0] == 302 ? "回神药" : "铁剑");
        out.writeInt(recipe[1]);
    }

    static final String[] SKILL_NAMES = { "普攻", "", "重击", "火球", "", "", "", "治疗", "", "", "", "", "回春", "", "重击" };

    /** A skill in the layout of SkillInfo.read 28 (26 adds its price before the name). */
    static void writeSkill(DataOutputStream d, int id, int level, boolean price) throws IOException {
        d.writeByte(id);
        d.writeByte(level);
        d.writeByte(level * 5);
        if (price) {
            d.writeInt(100 * level);
        }
        d.writeUTF(SKILL_NAMES[id] + level + "级");
        d.writeUTF(id == 7 || id == 12 ? "恢复己方体力" : "伤害一个敌人");
    }

    static void writeUnit(DataOutputStream d, int[] unit, String label, int image) throws IOException {
        d.writeByte(unit[0]);
        d.writeByte(unit[1]);
        d.writeUTF(label);
        d.writeShort(unit[3]);
        d.writeShort(unit[2]);
        d.writeShort(50);
        d.writeShort(unit[4]);
        d.writeByte(image);
    }

    int[] unit(Session s, int key) {
        for (int[] unit : s.battle == null ? new ArrayList<int[]>() : s.battle) {
            if (unit[1] == key) {
                return unit;
            }
        }
        return null;
    }

    /** Reply 7 for one action on one unit: its new hp and mp, flag 32 when it died. */
    static void writeAction(DataOutputStream out, int action, int[] unit) throws IOException {
        out.writeByte(action);
        out.writeShort(0);
        out.writeByte(unit == null ? 0 : 1);
        if (unit != null) {
            out.writeByte(unit[1]);
            out.writeShort(unit[2]);
            out.writeShort(unit[4]);
            out.writeByte(unit[2] <= 0 ? 32 : 0);
        }
    }

    static byte[] action(int action, int[] unit) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeAction(new DataOutputStream(bytes), action, unit);
        return bytes.toByteArray();
    }

    /**
     * Dead monsters leave (8, side -1); the first death calls a second wolf (8); each live
     * monster hits the player; the battle ends with 7 naming the winning side (-1 or -3).
     */
    void monstersTurn(Session s) throws IOException {
        int[] self = s.battle.get(0);
        for (int[] unit : new ArrayList<>(s.battle)) {
            if (unit[0] == 3 && unit[2] <= 0) {
                s.battle.remove(unit);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int[] gone = unit.clone();
                gone[0] = -1;
                writeUnit(new DataOutputStream(bytes), gone, "", 1);
                s.pushes.add(packet(8, bytes.toByteArray()));
                if (s.joined++ == 0) {
                    int[] wolf = { 3, 3, 20, 20, 0, 6 };
                    s.battle.add(wolf);
                    bytes = new ByteArrayOutputStream();
                    writeUnit(new DataOutputStream(bytes), wolf, "小狼", 1);
                    s.pushes.add(packet(8, bytes.toByteArray()));
                }
            }
        }
        for (int[] unit : s.battle) {
            if (unit[0] == 3 && self[2] > 0) {
                self[2] = Math.max(0, self[2] - unit[5] / 2);
                s.pushes.add(packet(7, action(0, self)));
            }
        }
        s.account.hp = Math.max(1, self[2]);
        if (s.battle.size() == 1 || self[2] <= 0) {
            s.pushes.add(packet(7, action(self[2] > 0 ? -1 : -3, null)));
            s.battle = null;
            if (self[2] > 0) {
                s.account.wins++;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(bytes);
                d.writeByte(1);
                d.writeUTF("猎狼者" + s.account.wins);
                s.pushes.add(packet(97, bytes.toByteArray()));
                bytes.reset();
                d.writeByte(3);
                d.writeInt(10 + s.account.wins);
                s.pushes.add(packet(98, bytes.toByteArray()));
            }
        }
    }

    /** Moves the session to a map and writes reply 23: the map's number, arrival warp and bytes. */
    void writeMap(DataOutputStream out, Session s, int target, int arrival) throws Exception {
        World w = worlds.get(target);
        moveTo(s, target);
        out.writeShort(target);
        out.writeByte(arrival);
        byte[] data = encode(w);
        out.writeShort(data.length + 2);
        out.writeShort(w.id);
        out.write(data);
        out.writeShort(0);
        out.writeByte(0);
    }

    /** Puts the session on a map and tells both maps' sessions who is in view (11). */
    void moveTo(Session s, int target) throws IOException {
        int left = s.account.map;
        s.account.map = target;
        announce(left);
        announce(target);
    }

    /** Pushes 46 of kind 8: the account's score. */
    static void tellScore(Session s) throws IOException {
        s.pushes.add(packet(46, entryBytes(new Item(s.account.score, 8, "", 0), 0)));
    }

    /**
     * Pushes 46 of kind 11 to the receiver: the number of deliveries waiting
     * (Player.pendingDeliveries).
     */
    void tellPending(int to) throws IOException {
        Session t = sessionOf(to);
        int waiting = 0;
        for (int[] d : deliveries) {
            if (d[2] == to) {
                waiting++;
            }
        }
        if (t != null) {
            t.pushes.add(packet(46, entryBytes(new Item(0, 11, "", 0), waiting)));
        }
    }

    /** Pushes 20 (89 online, 0 offline) to the sessions that count the account as a friend. */
    void tellFriends(Account a, int status) {
        for (Session o : sessions.values()) {
            if (o.account.friends.contains(a.id)) {
                o.pushes.add(packet(20, new byte[] { (byte) (a.id >> 24), (byte) (a.id >> 16), (byte) (a.id >> 8), (byte) a.id, (byte) status }));
            }
        }
    }

    /** Pushes a command whose payload is an int and a text (chat, invitations, the kick). */
    static void send(Session t, int cmd, int id, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        if (cmd != -12) {
            d.writeInt(id);
        }
        d.writeUTF(text);
        t.pushes.add(packet(cmd, bytes.toByteArray()));
    }

    Session sessionOf(int accountId) {
        for (Session o : sessions.values()) {
            if (o.account.id == accountId) {
                return o;
            }
        }
        return null;
    }

    Account byId(int id) {
        for (Account a : accounts.values()) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    List<Session> othersOnMap(Session s) {
        List<Session> others = new ArrayList<>();
        for (Session o : sessions.values()) {
            if (o != s && o.account.map == s.account.map) {
                others.add(o);
            }
        }
        return others;
    }

    /** The map in the layout GameMap.readMap decodes: runs of tiles along each column. */
    static byte[] encode(World w) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(w.name);
        out.writeByte(w.warps.length);
        for (int[] warp : w.warps) {
            for (int j = 0; j < 6; j++) {
                if (j == 4) {
                    out.writeShort(warp[j]);
                } else {
                    out.writeByte(warp[j]);
                }
            }
        }
        int width = w.rows[0].length(), height = w.rows.length;
        out.writeByte(width);
        out.writeByte(height);
        int bitSize = 4;
        out.writeByte(0x80 | bitSize);
        Bits bits = new Bits();
        for (int x = 0; x < width; x++) {
            int y = 0;
            while (y < height) {
                int tile = TILES.indexOf(w.rows[y].charAt(x));
                int run = 1;
                while (y + run < height && run < (1 << bitSize) + 1 && w.rows[y + run].charAt(x) == w.rows[y].charAt(x)) {
                    run++;
                }
                if (run == 1) {
                    bits.put(0x80 | tile, 8);
                } else {
                    bits.put(tile, 8);
                    bits.put(run - 2, bitSize);
                }
                y += run;
            }
        }
        out.write(bits.bytes());
        out.writeByte(w.npcs.length);
        for (Object[] npc : w.npcs) {
            out.writeShort((Integer) npc[0]);
            out.writeUTF((String) npc[1]);
            out.writeByte((Integer) npc[2]);
            out.writeByte((Integer) npc[3]);
            out.writeByte((Integer) npc[4]);
        }
        out.writeByte(w.spawns.length);
        for (Object[] spawn : w.spawns) {
            out.writeUTF((String) spawn[0]);
            out.writeByte((Integer) spawn[1]);
            out.writeByte(1);
            out.writeShort((Integer) spawn[2]);
            out.writeByte((Integer) spawn[3]);
            out.writeByte((Integer) spawn[4]);
        }
        out.writeByte(w.objects.length == 0 ? 0 : 1);
        if (w.objects.length > 0) {
            out.writeByte(1);
            out.writeByte(w.objects.length);
            for (int[] object : w.objects) {
                out.writeShort(object[0]);
                out.writeByte(object[1]);
                out.writeByte(object[2]);
            }
        }
        for (String name : w.warpNames) {
            out.writeUTF(name);
        }
        return bytes.toByteArray();
    }

    /** Bits written most significant first. */
    static final class Bits {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current, used;

        void put(int value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++used == 8) {
                    out.write(current);
                    current = used = 0;
                }
            }
        }

        byte[] bytes() {
            if (used > 0) {
                out.write(current << (8 - used));
                current = used = 0;
            }
            return out.toByteArray();
        }
    }
}
