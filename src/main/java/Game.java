/*
 * Runs the client's one canvas. A thread loop steps the game logic and repaints about every 80 ms
 * while the canvas is shown, and paint picks the battle, the top Menu screen, the world map or the
 * title, according to gameState. A key press goes first to any queued message box, then to the
 * battle through pendingKey, to the cursor and select of the top screen, or to walking the avatar.
 * Static fields hold the shared client state that network replies fill and the screens read.
 * Requests leave through sendRequest for the NetworkThread, and a static initializer builds the
 * face codes, icon clips and cell rectangles and loads the tile table before anything draws.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The main screen (Tribe.screen): the login wait, the world view with its map, the screens of
 * the Menu stack, the battle and the message boxes, drawn by a frame loop.
 */
public final class Game extends Canvas implements Runnable {

    public static Display display;
    public static NetworkThread network;
    public static PacketCodec session;
    public static boolean networkActive = true;
    public static boolean exiting;
    public static Heartbeat waitLock;
    /**
     * While true, the title screen shows the connecting text.
     */
    public static boolean sendEnabled;
    public static long lastActionTime;
    /** 1 registered, 5 battle, 10 world, 11 kicked. */
    public static int gameState;
    /** 3: leave the battle or the login for the world; 1: show what gameState asks for. */
    public static int screenState;
    public static byte phase;
    /** True while the canvas is hidden: BattleScreen then applies actions at once, else it queues them. */
    public static boolean running = true;
    public static int pendingKey;
    public static long time;
    public static boolean awaitingInput;

    public static Player localPlayer = new Player();
    public static GameMap currentMap = new GameMap();
    public static short mapNumber;
    /**
     * {target map, warp value} carried by request 23: step puts the current map and -1 here, walk
     * puts a warp's target.
     */
    public static short[] moveRequest = new short[2];
    public static long cacheFlags;
    public static BattleScreen battle;
    public static Menu screen;

    public static Vector quests = new Vector();
    public static Vector skills = new Vector();
    public static Vector recipes = new Vector();
    public static boolean recipesLoaded;
    public static Vector buddyList = new Vector();
    public static Vector friendList = new Vector();
    public static Vector nearbyPlayers = new Vector();
    public static Vector buildings = new Vector();
    public static Building focusBuilding;
    public static Cache pendingProfiles = new Cache();
    public static Cache blocked = new Cache(32);
    public static Cache recentPlayers = new Cache(16);
    public static Cache neighbors = new Cache(16);
    public static Vector itemList = new Vector();
    public static Vector entryList = new Vector();
    public static Vector notices = new Vector();
    public static Vector history = new Vector(16);
    public static Vector chatMessages = new Vector();
    public static ScrollTextBox chatLog;
    public static ScrollTextBox systemChat;
    public static boolean quietMode;
    public static boolean isAdmin;

    public static byte rankingType;
    public static int inputStep;
    public static String searchText = "";
    public static int selectedId;
    public static int worldX, worldY;
    public static boolean refreshing;
    public static boolean resyncRequired;
    public static long sessionTime;
    public static short sessionSeq;
    public static int sessionKey;

    public static String[] faceCodes = new String[14];
    /**
     * Indexed by tile code; loadTiles fills it from the top down, so the first colour in the file
     * lands at 127.
     */
    public static int[] palette = new int[128];
    public static byte[][][] tileTypes;
    public static AnimationSet[] animationSets;
    public static Image[] spriteImages;
    public static Image marker, selectedMarker, marqueeIcon, iconImage, itemSheet, cellSheet;
    /**
     * {x, y, w, h} of 16 by 16 cells laid out two to a row.
     */
    public static int[][] iconClips = new int[9][];
    /**
     * {x, y, w, h} of 10 by 10 cells in one row.
     */
    public static int[][] cellRects = new int[8][];
    /**
     * Indexed by id & 127; iconFor falls back to iconImage for empty slots.
     */
    private static Image[] icons = new Image[128];

    /** Message boxes waiting to be shown, each {cmd, arg, text, type}. */
    static Vector messages = new Vector();
    /** The soft-key menu of the world view (screen type 0). */
    static final String[] MENU = { "任务", "物品", "技能", "快递", "聊天", "消息", "状态", "退出" };
    /**
     * One cursor shared by every screen; openScreen and closeScreen reset it to the top row.
     */
    public static int cursor;
    /**
     * Counts step calls; the map markers and quest rewards animate from it.
     */
    private int frame;

    static {
        // For example, i = 7 gives "/:07" and i = 12 gives "/:12".
        for (int i = 0; i < faceCodes.length; i++) {
            faceCodes[i] = "/:" + (i < 10 ? "0" : "") + i;
        }
        for (int i = 0; i < iconClips.length; i++) {
            // i = 3 gives {16, 16, 16, 16} and i = 4 gives {0, 32, 16, 16}.
            iconClips[i] = new int[] { i % 2 * 16, i / 2 * 16, 16, 16 };
        }
        for (int i = 0; i < cellRects.length; i++) {
            cellRects[i] = new int[] { i * 10, 0, 10, 10 };
        }
        // Runs at class load, so the palette and tile types exist before any Game is built.
        loadTiles();
    }

    public Game() {
        // The chat log runs along the bottom of the screen and the system chat along the top, both
        // 160 pixels wide.
        chatLog = new ScrollTextBox(8, 178, 160, 18);
        systemChat = new ScrollTextBox(8, 22, 160, 18);
        setFullScreenMode(true);
    }

    /**
     * /tiles.txt: the first line is the colour of each tile code, every later line a tileset with
     * the type of each tile (20 blocks).
     */
    private static void loadTiles() {
        try {
            InputStream in = Game.class.getResourceAsStream("/tiles.txt");
            StringBuffer text = new StringBuffer();
            int c;
            // Each byte is taken as one char, so only single-byte text reads correctly.
            while ((c = in.read()) != -1) {
                text.append((char) c);
            }
            in.close();
            Vector lines = new Vector();
            int start = 0;
            for (int i = 0; i <= text.length(); i++) {
                // The i == length test closes a final line that has no newline; blank lines are
                // skipped, so entry 0 is the first non-empty line.
                if (i == text.length() || text.charAt(i) == '\n') {
                    String line = text.toString().substring(start, i).trim();
                    if (line.length() > 0) {
                        lines.addElement(split(line));
                    }
                    start = i + 1;
                }
            }
            String[] colours = (String[]) lines.elementAt(0);
            for (int i = 0; i < colours.length; i++) {
                // Hex colours: the first value goes to 127, the second to 126, and so on downward.
                palette[127 - i] = Integer.parseInt(colours[i], 16);
            }
            tileTypes = new byte[lines.size() - 1][][];
            for (int s = 0; s < tileTypes.length; s++) {
                String[] types = (String[]) lines.elementAt(s + 1);
                tileTypes[s] = new byte[128][2];
                for (int i = 0; i < types.length; i++) {
                    // Decimal types, filled from code 127 downward like the palette; only column 1
                    // of each code is set here.
                    tileTypes[s][127 - i][1] = Byte.parseByte(types[i]);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing resource (the stream is then null) or a bad number,
            // leaves 10 tilesets with every type 0; colours already parsed stay.
            tileTypes = new byte[10][128][2];
        }
    }

    /**
     * Splits on single spaces only; runs of spaces give no empty words, so "a  b" gives {"a",
     * "b"}, and tabs are not separators.
     */
    private static String[] split(String line) {
        Vector words = new Vector();
        int start = 0;
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ' ') {
                if (i > start) {
                    words.addElement(line.substring(start, i));
                }
                start = i + 1;
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    public static String readString(DataInputStream in) throws Exception {
        return in.readUTF();
    }

    public static void writeString(DataOutputStream out, String s) throws Exception {
        // A null string goes out as an empty UTF string, with the two-byte length prefix that
        // writeUTF always writes.
        out.writeUTF(s == null ? "" : s);
    }

    public static int abs(int n) {
        return n < 0 ? -n : n;
    }

    /** Wraps i into 0..size-1; 0 for an empty list. */
    public static int wrapIndex(int i, int size) {
        if (size <= 0) {
            return 0;
        }
        // Handles negative input: -1 with size 5 gives 4, and 7 gives 2.
        return (i % size + size) % size;
    }

    /** The entry a highlight cycling once a second stands on. */
    public static int cycleIndex(long tick, int n) {
        // Each index holds for 12 ticks: with n = 3, tick 30 gives 30 / 12 % 3 = 2.
        return n <= 0 ? 0 : (int) (tick / 12 % n);
    }

    /** {first, end} of the page of the given size that holds index. */
    public static int[] pageRange(int index, int total, int page) {
        // A negative index counts as page 0. For index 9, total 10 and page 8, first is 8 and end
        // is cut from 16 to 10.
        int first = index < 0 ? 0 : index / page * page;
        int end = first + page;
        return new int[] { first, end > total ? total : end };
    }

    public static void drawNumber(Graphics g, int n, int x, int y, int color) {
        g.setColor(color);
        // Digits use the small system font, and the default font is restored afterwards so that
        // callers' later text is unaffected.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(String.valueOf(n), x, y - 2, 0);
        g.setFont(Font.getDefaultFont());
    }

    /** Draws s, with each "/:nn" face code as its cell of the face image. */
    public static void drawText(Graphics g, String s, int x, int y) {
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            int face = -1;
            // A face code is four chars, "/:" and two digits, so it must fit before the end of the
            // string.
            if (i + 4 <= s.length() && s.startsWith("/:", i)) {
                for (int f = 0; f < faceCodes.length; f++) {
                    // Matching is by prefix, and every code is four chars, so at most one code
                    // matches at i.
                    if (s.startsWith(faceCodes[f], i)) {
                        face = f;
                    }
                }
            }
            if (i == s.length() || face != -1) {
                String part = s.substring(start, i);
                g.drawString(part, x, y, 0);
                x += g.getFont().stringWidth(part);
                if (face != -1) {
                    // The faces sit six to a row in 20-pixel cells: face 7 is taken from (20, 20).
                    drawRegion(g, FacePickerCanvas.faceImage, x, y - 2, face % 6 * 20, face / 6 * 20, 20, 20);
                    x += 20;
                    // i += 3 plus the loop's own i++ steps past all four chars, and start then
                    // points just after the code; "hi/:01" draws "hi" and then face 1.
                    i += 3;
                    start = i + 1;
                }
            }
        }
    }

    public static void drawText(Graphics g, String s, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        drawText(g, s, x, y);
        // Resets the clip to the full 176 by 220 screen, not to whatever clip the caller had set.
        g.setClip(0, 0, 176, 220);
    }

    public static void drawRegion(Graphics g, Image image, int x, int y, int sx, int sy, int w, int h) {
        drawSprite(g, image, x, y, sx, sy, w, h, 0);
    }

    /** The region of image at x, y, turned by transform quarter turns (the battle's slot cursor). */
    public static void drawSprite(Graphics g, Image image, int x, int y, int sx, int sy, int w, int h, int transform) {
        if (image == null) {
            return;
        }
        // Clamps the region to the image bounds, so a region that runs past an edge is drawn cut
        // off, or not at all.
        w = Math.min(w, image.getWidth() - sx);
        h = Math.min(h, image.getHeight() - sy);
        if (w > 0 && h > 0) {
            int[] transforms = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
            // transform & 3 lets any int pick one of the four turns: 5 picks ROT90.
            g.drawRegion(image, sx, sy, w, h, transforms[transform & 3], x, y, 0);
        }
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x101F9A);
        g.fillRect(x, y, w, h);
        g.setColor(0xF6FF);
        // w - 1 and h - 1 keep the border inside the filled w by h area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** The 18x20 slot an icon stands in. */
    public static void drawSlot(Graphics g, int x, int y) {
        g.setColor(0);
        g.fillRect(x, y, 18, 20);
        g.setColor(0x7A7A7A);
        g.drawRect(x, y, 18, 20);
    }

    /** Darkens the w x h area by a grid of black dots. */
    public static void drawShade(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        for (int i = 0; i < h; i++) {
            // Starting at i & 1 staggers the rows into a checkerboard, so half the pixels go
            // black.
            for (int j = (i & 1); j < w; j += 2) {
                g.fillRect(x + j, y + i, 1, 1);
            }
        }
    }

    public static void drawCount(Graphics g, int n, int x, int y) {
        // Puts the count at an offset of (9, 9) inside the 18 by 20 slot.
        drawNumber(g, n, x + 9, y + 9, 0xFFFFFF);
    }

    /** hp and mp of the own unit; index picks the value cycled into the third line. */
    public static void drawStatusBars(Graphics g, int index, int hp, int maxHp, int mp, int maxMp) {
        drawBar(g, 2, hp, maxHp, 0xFF0000);
        drawBar(g, 10, mp, maxMp, 0xFF);
        drawNumber(g, index == 1 ? mp : hp, 130, 6, 0xFFFFFF);
    }

    private static void drawBar(Graphics g, int y, int value, int max, int color) {
        g.setColor(0xFFFFFF);
        g.drawRect(4, y, 101, 5);
        g.setColor(color);
        // The fill is scaled to 100 pixels inside the 101-wide outline: hp 30 of 120 fills 25
        // pixels. A negative value fills nothing, and a max of 0 or less draws an empty bar.
        g.fillRect(5, y + 1, max <= 0 ? 0 : Math.max(0, value) * 100 / max, 4);
    }

    /** One frame of an animation, standing on x, y and mirrored for any side but 1. */
    public static void drawAnimation(Graphics g, AnimationSet set, Image sheet, int anim, int frame, int x, int y, int side) {
        int size = set.cellSize;
        int cell = set.frames[anim][frame];
        // The bottom-centre anchor makes x, y the spot the unit stands on; the cell index times
        // the size gives its offset along the sheet's single row.
        g.drawRegion(sheet, cell * size, 0, size, size, side == 1 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /** The unit image of index; its sign only tells which way it faces. */
    public static Image getUnitImage(int index) {
        // index -3 with 8 images picks image 3, the same as index 3.
        return spriteImages[abs(index) % spriteImages.length];
    }

    public static Image iconFor(byte id) {
        // & 127 folds negative bytes into the table: -1 maps to 127.
        Image image = icons[id & 127];
        return image == null ? iconImage : image;
    }

    public static void setIcon(byte id, Image image) {
        icons[id & 127] = image;
    }

    /**
     * A message box over the canvas. Types 1 and 2 ask no/yes; when cmd is 0 or more, type 2
     * sends the answer with cmd, type 1 only a yes (its requests carry no answer); type -1 only
     * shows.
     */
    public static void showMessage(int cmd, int arg, String text, int type) {
        // Boxes queue in order and answerMessage takes the oldest, so they show one at a time,
        // first in, first out.
        messages.addElement(new Object[] { new Integer(cmd), new Integer(arg), text, new Integer(type) });
    }

    /** Answers the top message box: 1 yes, 0 no. */
    public static void answerMessage(int answer) {
        // Needs at least one queued box; keyPressed checks this before calling.
        Object[] box = (Object[]) messages.elementAt(0);
        messages.removeElementAt(0);
        int cmd = ((Integer) box[0]).intValue();
        int type = ((Integer) box[3]).intValue();
        // Type 1 answered 0 sends nothing; type 2 answered 0 sends {arg, 0}; a cmd below 0 never
        // sends.
        if (cmd >= 0 && (type == 2 || type == 1 && answer == 1)) {
            sendRequest(new int[] { ((Integer) box[1]).intValue(), answer }, cmd);
        }
        // During login (gameState 0), answering the last box returns to the login form.
        if (gameState == 0 && messages.isEmpty()) {
            Tribe.instance.showLogin();
        }
    }

    /** A PacketCodec carrying payload, queued on the network. */
    public static void sendRequest(Object payload, int cmd) {
        // Each request gets a fresh codec; the network thread decides when it goes out.
        PacketCodec codec = new PacketCodec();
        codec.payload = payload;
        network.sendRequest(codec, cmd);
    }

    /** The request that fills the top screen of that code: 1602 asks 95 for a player's shop. */
    public static void sendRequest(int code) {
        if (code == 1602) {
            // Cleared before asking, so the shop screen shows an empty list until the reply
            // refills itemList.
            itemList.removeAllElements();
            sendRequest(screen.data, 95);
        }
    }

    public static Menu openScreen(Menu body, Object data, int type) {
        // The new Menu links body as the screen below it; the caller must assign the result to
        // screen for it to show.
        Menu menu = new Menu();
        menu.body = body;
        menu.data = data;
        menu.type = type;
        cursor = 0;
        return menu;
    }

    public static void setScreen(int state) {
        screenState = state;
        // Without a display, only screenState changes.
        if (display != null) {
            display.setCurrent(Tribe.screen);
        }
    }

    /** Shows map at the avatar's place: flag -1 keeps the tile, any other value is a warp index. */
    public static void applyMap(GameMap map, byte warp) {
        if (map == null) {
            return;
        }
        currentMap = map;
        // NPCs are initialized each time the map is applied, not once per map.
        for (int i = 0; map.npcs != null && i < map.npcs.length; i++) {
            map.npcs[i].initialize();
        }
        // A negative or out-of-range warp keeps the avatar's tile; the facing always stays.
        if (warp >= 0 && map.warps != null && warp < map.warps.length) {
            Player.avatar.moveTo((byte) map.warps[warp][0], (byte) map.warps[warp][1], Player.avatar.facing);
        }
        // Clears the avatars listed for the previous map.
        buildings.removeAllElements();
    }

    public static void restoreBuilding(Building b, byte x, byte y, byte facing) {
        b.moveTo(x, y, facing);
    }

    public static void addToBlacklist(String name, int id) {
        // Keys are Integer ids, so blocking an id again keeps its place and takes the new name; a
        // 33rd id drops the oldest.
        blocked.put(new Integer(id), name);
    }

    public static void unblockPlayer(int id) {
        blocked.remove(new Integer(id));
    }

    public static void addNamedLine(String name, int id) {
        // Holds the 16 newest ids, as recentPlayers does below.
        neighbors.put(new Integer(id), name);
    }

    public static void addPlainLine(String name, int id) {
        recentPlayers.put(new Integer(id), name);
    }

    public static void addHistory(String text) {
        // Keeps only the 16 newest lines by dropping the oldest first.
        if (history.size() >= 16) {
            history.removeElementAt(0);
        }
        history.addElement(text);
    }

    /** The chat history: text wrapped to width, each line {text, sender, color, shown to all}. */
    public static void addChatMessage(String text, int width, int[] from, boolean open) {
        while (text.length() > 0) {
            String[] parts = ScrollTextBox.splitAtWidth(width, text);
            // An empty first part means not even one char fits, and breaking stops an endless
            // loop.
            if (parts[0].length() == 0) {
                break;
            }
            // from[1] becomes row[2], which the message screen uses as the text colour.
            chatMessages.addElement(new Object[] { parts[0], new Integer(from[0]), new Integer(from[1]), new Boolean(open) });
            text = parts[1];
        }
        // Only the 32 newest wrapped lines are kept.
        while (chatMessages.size() > 32) {
            chatMessages.removeElementAt(0);
        }
    }

    public final void drawTitle(Graphics g, String title) {
        g.setColor(0);
        // Clears the whole screen to black, then draws the 20-pixel title bar.
        g.fillRect(0, 0, 176, 220);
        g.setColor(0x101F9A);
        g.fillRect(0, 0, 176, 20);
        g.setColor(0xFFFFFF);
        g.drawString(title, 88, 2, Graphics.TOP | Graphics.HCENTER);
    }

    public final void run() {
        while (!exiting) {
            long now = System.currentTimeMillis();
            // The first pass, with time still 0, and any long pause are capped at one second, so
            // the battle timers never jump by more than that.
            int elapsed = (int) Math.min(now - time, 1000L);
            time = now;
            // Logic and painting run only while the canvas is shown; while it is hidden, the loop
            // just sleeps.
            if (!running) {
                step(elapsed);
                repaint();
                serviceRepaints();
            }
            try {
                // The sleep plus the frame's own work sets the pace, a little over 80 ms per step.
                Thread.sleep(80L);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame of game logic; the battle's cooldowns count the milliseconds gone by. */
    private void step(int elapsed) {
        frame++;
        // Leaving a battle or the login takes priority: the battle is dropped, the state becomes
        // the world and Heartbeat.mode becomes 0.
        if (screenState == 3) {
            screenState = 0;
            battle = null;
            gameState = 10;
            Heartbeat.mode = 0;
        } else if (screenState == 1 && messages.isEmpty()) {
            screenState = 0;
            if (gameState == 1) {
                Tribe.instance.showCharacterForm();
            } else if (gameState == 11) {
                Tribe.instance.showLogin();
            }
        }
        if (gameState == 11) {
            Heartbeat.mode = -1;
        }
        if (gameState == 10 && currentMap.tiles == null) {
            // Sent on every step while the world has no tiles, asking for the current map with
            // warp value -1.
            moveRequest[0] = mapNumber;
            moveRequest[1] = -1;
            sendRequest(null, 23);
        }
        if (resyncRequired) {
            // The flag is cleared before sending, so each raise sends 86 once.
            resyncRequired = false;
            sendRequest(null, 86);
        }
        if (gameState == 5 && battle != null) {
            // The timers grow by real milliseconds, and handleKey runs once per step and reads
            // pendingKey.
            battle.cooldown += elapsed;
            battle.timerA += elapsed;
            battle.timerB += elapsed;
            battle.handleKey();
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 176, 220);
        // The order decides what shows: battle, then the top screen, then the world, then the
        // title.
        if (gameState == 5 && battle != null) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            battle.render(g);
        } else if (gameState >= 10 && screen != null) {
            drawScreen(g, screen);
            drawSoftKeys(g, "确定", "返回");
        } else if (gameState >= 10) {
            drawWorld(g);
            g.setColor(0xFFFFFF);
            g.drawString("菜单", 2, 2, 0);
        } else {
            drawTitle(g, "部落");
            if (sendEnabled) {
                g.drawString("连接中...", 88, 100, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The oldest message box is drawn over everything, its text box rebuilt from the text on
        // each paint.
        if (!messages.isEmpty()) {
            Object[] box = (Object[]) messages.elementAt(0);
            ScrollTextBox text = new ScrollTextBox(14, 64, 148, 96);
            text.replaceText((String) box[2]);
            drawFrame(g, 10, 60, 156, 100);
            text.drawLines(g, 0xFFFFFF);
        }
    }

    private void drawWorld(Graphics g) {
        // Centres the map at 2 pixels per tile: a width of 40 gives x = 48, and a height of 30
        // gives y = 44 + 36 = 80.
        int x = (176 - currentMap.width * 2) / 2;
        int y = 44 + (132 - currentMap.height * 2) / 2;
        if (currentMap.tiles != null) {
            currentMap.drawTiles(g, x, y);
            currentMap.drawMarkers(g, x, y, frame);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
        }
        g.setColor(0xFFFFFF);
        g.drawString(currentMap.mapName == null ? "" : currentMap.mapName, 88, 2, Graphics.TOP | Graphics.HCENTER);
        // quietMode hides only the chat log; the system chat always scrolls.
        if (!quietMode) {
            chatLog.drawMarquee(g);
        }
        systemChat.drawMarquee(g);
    }

    private static void drawSoftKeys(Graphics g, String left, String right) {
        g.setColor(0xFFFFFF);
        g.drawString(left, 2, 218, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, 174, 218, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** A list of rows with the cursor's row marked, a page of 8 at a time. */
    private static void drawList(Graphics g, String[] rows) {
        // Pages of 8 rows, 20 pixels apart from y = 26: with cursor 9 and 12 rows, rows 8 to 11
        // show.
        int[] range = pageRange(cursor, rows.length, 8);
        for (int i = range[0]; i < range[1]; i++) {
            int y = 26 + (i - range[0]) * 20;
            g.drawImage(i == cursor ? selectedMarker : marker, 8, y + 2, 0);
            g.setColor(i == cursor ? 0xFFF600 : 0xFFFFFF);
            drawText(g, rows[i], 28, y);
        }
    }

    private void drawScreen(Graphics g, Menu m) {
        switch (m.type) {
            case 0:
                drawTitle(g, "菜单");
                drawList(g, MENU);
                break;
            case 1: {
                ActionMenu npc = (ActionMenu) m.data;
                drawTitle(g, npc.name);
                npc.drawEntries(g, 4, 26, cursor);
                break;
            }
            case 2:
                drawTitle(g, "消息");
                // Shows the last 9 chat lines, each in its own colour.
                for (int i = Math.max(0, chatMessages.size() - 9), y = 24; i < chatMessages.size(); i++, y += 20) {
                    Object[] row = (Object[]) chatMessages.elementAt(i);
                    g.setColor(((Integer) row[2]).intValue());
                    drawText(g, (String) row[0], 4, y);
                }
                break;
            case 3:
            case 1607:
                // Type 3 lists the own items; 1607 lists the same items but titles the screen with
                // the receiver whose id is in data.
                drawTitle(g, m.type == 3 ? "物品" : "快递给 " + Player.loadById(((Integer) m.data).intValue()).nick);
                drawItems(g, Item.registry, false, true);
                break;
            case 31:
            case 32:
                drawTitle(g, m.type == 31 ? "存取物品" : "物品交易");
                drawItems(g, (Vector) m.data, m.type == 31, false);
                break;
            case 1602:
                drawTitle(g, "个人商店");
                drawItems(g, itemList, true, false);
                break;
            case 6: {
                drawTitle(g, "快递");
                String[] rows = new String[Trade.pendingList.size() + Trade.completedList.size()];
                for (int i = 0; i < rows.length; i++) {
                    Trade trade = delivery(i);
                    // Rows with index below the pending count are received deliveries, the rest
                    // are sent ones, matching delivery().
                    rows[i] = (i < Trade.pendingList.size() ? "收:" : "寄:") + trade.label + " " + trade.member.item.label + "x" + trade.member.count;
                }
                drawList(g, rows);
                break;
            }
            case 34: {
                Vector list = list(m);
                // The title counts "position/total" and shows 0 when the list is empty.
                drawTitle(g, "技能 " + (list.isEmpty() ? 0 : cursor + 1) + "/" + list.size());
                if (cursor < list.size()) {
                    ((SkillInfo) list.elementAt(cursor)).draw(g, 33, 44);
                }
                break;
            }
            case 33: {
                Vector list = list(m);
                String[] rows = new String[list.size()];
                for (int i = 0; i < rows.length; i++) {
                    Friend recipe = (Friend) list.elementAt(i);
                    rows[i] = recipe.name + " $:" + recipe.cost;
                }
                drawTitle(g, "配方");
                drawList(g, rows);
                break;
            }
            case 35: {
                Vector list = list(m);
                String[] rows = new String[list.size()];
                for (int i = 0; i < rows.length; i++) {
                    Object[] place = (Object[]) list.elementAt(i);
                    // place[0] is shown, and place[2] after "$:".
                    rows[i] = place[0] + " $:" + place[2];
                }
                drawTitle(g, "搭乘列表");
                drawList(g, rows);
                break;
            }
            case 36:
            case 37: {
                Object[] profession = (Object[]) m.data;
                drawTitle(g, "修炼");
                g.setColor(0xFFFFFF);
                g.drawString("确定修炼" + profession[0] + "吗?", 88, 90, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 4:
            case 173: {
                // Type 4 lists friendList and 173 lists entryList; a BuddyEntry shows its name,
                // any other row is cast to a String.
                Vector list = m.type == 4 ? friendList : entryList;
                String[] rows = new String[list.size()];
                for (int i = 0; i < rows.length; i++) {
                    Object row = list.elementAt(i);
                    rows[i] = row instanceof BuddyEntry ? ((BuddyEntry) row).name : (String) row;
                }
                drawTitle(g, m.type == 4 ? "部落" : "排行");
                drawList(g, rows);
                break;
            }
            case 38:
                drawTitle(g, "组建部落");
                break;
            case 7:
                drawStatus(g, localPlayer.getStats());
                break;
            case 5:
                drawTitle(g, "任务");
                drawList(g, labels((Vector) m.data));
                break;
            case 30: {
                Quest quest = (Quest) m.data;
                drawTitle(g, quest.title == null ? "" : quest.title);
                drawFrame(g, 25, 64, 122, 82);
                // The quest text scrolls inside its panel through keyPressed; the rewards animate
                // with frame.
                quest.panel.drawLines(g, 0xFFFFFF);
                quest.drawRewards(g, 22, 148, frame);
                break;
            }
            default:
                drawTitle(g, "");
                break;
        }
    }

    /** Item rows, 4 to a page, with their counts; the chosen one's detail below when asked. */
    private static void drawItems(Graphics g, Vector list, boolean shortVersion, boolean detail) {
        int[] range = pageRange(cursor, list.size(), 4);
        for (int i = range[0]; i < range[1]; i++) {
            ItemEntry entry = (ItemEntry) list.elementAt(i);
            // Four rows of 20 pixels from y = 24; the selected row gets a yellow frame.
            int y = 24 + (i - range[0]) * 20;
            if (i == cursor) {
                g.setColor(0xFFF600);
                g.drawRect(4, y, 167, 19);
            }
            entry.item.drawIcon(g, 8, y + 2);
            entry.item.drawLabel(g, 26, y, shortVersion);
            // Counts of 0 or less are not drawn.
            if (entry.count > 0) {
                drawNumber(g, entry.count, 158, y + 6, 0xFFFFFF);
            }
        }
        // The detail shows only when asked for and when the cursor is inside the list.
        if (detail && cursor < list.size()) {
            ((ItemEntry) list.elementAt(cursor)).item.drawDetail(g, 33, 108);
        }
    }

    /** Row i of the deliveries screen: the pending ones first, then those sent. */
    private static Trade delivery(int i) {
        int pending = Trade.pendingList.size();
        // With 2 pending, row 3 is completedList entry 1.
        return (Trade) (i < pending ? Trade.pendingList.elementAt(i) : Trade.completedList.elementAt(i - pending));
    }

    /** The own profile (reply 21), the values of 87, 97 and 98, the pet and the notices. */
    private void drawStatus(Graphics g, PlayerStats stats) {
        drawTitle(g, localPlayer.nick + " " + Player.titleText);
        String[] lines = { "等级:" + stats.level + " 部落:" + Player.guildName,
                "体力:" + stats.hp + "/" + stats.maxHp + " 法力:" + stats.mp + "/" + stats.maxMp,
                "攻击:" + stats.attack + " 防御:" + stats.defense + " 敏捷:" + stats.agility,
                "力量:" + stats.strength + " 智力:" + stats.intellect + " 金钱:" + Player.score,
                "属性:" + Player.hp + " " + Player.mp + " " + Player.attack + " " + Player.defense + " " + Player.speed + " " + Player.luck,
                "宝宝 饱食:" + stats.satiety + " 体力:" + stats.energy + " 快乐:" + stats.happiness,
                Player.motto };
        g.setColor(0xFFFFFF);
        int y = 24;
        // One line every 18 pixels from y = 24.
        for (int i = 0; i < lines.length; i++, y += 18) {
            g.drawString(lines[i], 4, y, 0);
        }
        for (int i = 0; i < notices.size(); i++) {
            String[] texts = ((Notice) notices.elementAt(i)).texts;
            // Notice lines keep going only while y is below 200; the rest are not drawn.
            for (int j = 0; j < texts.length && y < 200; j++, y += 18) {
                g.setColor(0xFFF600);
                g.drawString(texts[j], 4, y, 0);
            }
        }
    }

    /** The list a screen shows: an NPC's items, or the list itself. */
    private static Vector list(Menu m) {
        // NPC screens keep their rows in ActionMenu.items; null data gives an empty Vector, so the
        // row count is 0 and select does nothing.
        Object data = m.data instanceof ActionMenu ? ((ActionMenu) m.data).items : m.data;
        return data == null ? new Vector() : (Vector) data;
    }

    /** The rows of a list screen: a quest by its title, anything else as text. */
    private static String[] labels(Vector list) {
        String[] rows = new String[list == null ? 0 : list.size()];
        for (int i = 0; i < rows.length; i++) {
            Object row = list.elementAt(i);
            // Other rows go through String.valueOf, so a null row shows as "null".
            rows[i] = row instanceof Quest ? ((Quest) row).title : String.valueOf(row);
        }
        return rows;
    }

    /** The NPC whose menu lies under the screen, else 0. */
    private static short npcBelow(Menu m) {
        // Walks down the body chain until it finds an NPC menu.
        for (; m != null; m = m.body) {
            if (m.type == 1) {
                return ((ActionMenu) m.data).serverId;
            }
        }
        return 0;
    }

    /** The rows of the top screen that the cursor moves over. */
    private static int rowCount(Menu m) {
        // Screens without rows give 0, and wrapIndex then keeps the cursor at 0.
        switch (m.type) {
            case 0:
                return MENU.length;
            case 1:
                return ((ActionMenu) m.data).entries.size();
            case 5:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                return list(m).size();
            case 3:
            case 1607:
                return Item.registry.size();
            case 4:
                return friendList.size();
            case 173:
                return entryList.size();
            case 1602:
                return itemList.size();
            case 6:
                return Trade.pendingList.size() + Trade.completedList.size();
            default:
                return 0;
        }
    }

    /** FIRE on the top screen. */
    private void select(Menu m) {
        switch (m.type) {
            case 0:
                // The main menu picks its action by comparing the label under the cursor.
                if (MENU[cursor].equals("任务")) {
                    screen = openScreen(m, quests, 5);
                } else if (MENU[cursor].equals("物品")) {
                    screen = openScreen(m, Item.registry, 3);
                } else if (MENU[cursor].equals("技能")) {
                    screen = openScreen(m, skills, 34);
                } else if (MENU[cursor].equals("快递")) {
                    // Both delivery lists are requested before the screen opens; its rows fill as
                    // the replies arrive.
                    Trade.request((byte) 1);
                    Trade.request((byte) 2);
                    screen = openScreen(m, null, 6);
                } else if (MENU[cursor].equals("聊天")) {
                    Tribe.instance.showInput(-10, 15, "");
                } else if (MENU[cursor].equals("消息")) {
                    screen = openScreen(m, chatMessages, 2);
                } else if (MENU[cursor].equals("状态")) {
                    screen = openScreen(m, null, 7);
                } else if (MENU[cursor].equals("退出")) {
                    Tribe.instance.quit();
                }
                break;
            case 1:
                ((ActionMenu) m.data).performAction(cursor);
                break;
            case 3:
                if (cursor < rowCount(m)) {
                    Item item = ((ItemEntry) Item.registry.elementAt(cursor)).item;
                    // Worn kinds 5, 6, 7 and 23 use slot kind % 5, so 5 goes to slot 0, 6 to 1, 7
                    // to 2 and 23 to 3; the item already in that slot is reverted before the new
                    // one applies.
                    boolean worn = item.kind >= 5 && item.kind <= 7 || item.kind == 23;
                    if (worn && Player.equipped[item.kind % 5] != null) {
                        Player.equipped[item.kind % 5].revert();
                    }
                    item.apply();
                    // Kinds 2, 3 and 20 are also reported to the server with 78.
                    if (item.kind == 2 || item.kind == 3 || item.kind == 20) {
                        network.sendRequest(item, 78);
                    }
                }
                break;
            case 1607:
                if (cursor < rowCount(m)) {
                    ItemEntry entry = (ItemEntry) Item.registry.elementAt(cursor);
                    Trade trade = new Trade();
                    trade.receiverId = ((Integer) m.data).intValue();
                    trade.member = new ItemEntry();
                    trade.member.item = entry.item;
                    // The whole stack is sent, not just one unit.
                    trade.member.count = entry.count;
                    trade.confirm();
                    closeScreen();
                }
                break;
            case 6:
                if (cursor < rowCount(m)) {
                    Trade trade = delivery(cursor);
                    // typeCode 0 marks a received delivery and 3 a sent one before cancel runs.
                    trade.typeCode = (byte) (cursor < Trade.pendingList.size() ? 0 : 3);
                    trade.cancel();
                }
                break;
            case 33:
                if (cursor < rowCount(m)) {
                    sendRequest(list(m).elementAt(cursor), 57);
                }
                break;
            case 34:
                // Only a skill list opened from an NPC sends 27; the own skill list opened from
                // the main menu does nothing on FIRE.
                if (cursor < rowCount(m) && m.data instanceof ActionMenu) {
                    sendRequest(list(m).elementAt(cursor), 27);
                }
                break;
            case 35:
                if (cursor < rowCount(m)) {
                    Object[] place = (Object[]) list(m).elementAt(cursor);
                    // Sends the row index with place[1] and place[2]; setting screen to null drops
                    // the whole stack and returns to the world.
                    sendRequest(new short[] { (short) cursor, ((Short) place[1]).shortValue(), ((Short) place[2]).shortValue() }, 60);
                    screen = null;
                }
                break;
            case 36:
            case 37:
                // profession[1] goes out with 58, then the confirm screen closes.
                sendRequest(((Object[]) m.data)[1], 58);
                closeScreen();
                break;
            case 5:
                if (cursor < rowCount(m)) {
                    screen = openScreen(m, ((Vector) m.data).elementAt(cursor), 30);
                }
                break;
            case 30: {
                Quest quest = (Quest) m.data;
                // Only statuses 0, 7 and 10 can be accepted; any other quest is just shown. The
                // NPC under the screen is sent when there is one, else the quest's groupId.
                if (quest.status == 0 || quest.status == 7 || quest.status == 10) {
                    short npc = npcBelow(m);
                    Quest.accept(quest, 0, npc != 0 ? npc : quest.groupId);
                    closeScreen();
                }
                break;
            }
            default:
                break;
        }
    }

    /** Back: the screen below, passing over those that are not enabled. */
    public static void closeScreen() {
        // Needs a screen to be open. Disabled screens below are skipped, and an empty stack leaves
        // screen null, back in the world.
        screen = screen.body;
        while (screen != null && !screen.enabled) {
            screen = screen.body;
        }
        cursor = 0;
    }

    /**
     * The soft keys are -21 and -22, in either sign, as FacePickerCanvas reads them. The battle
     * reads the action codes FacePickerCanvas uses: -1 up, -2 down, -3 left, -4 right, -7 back;
     * digits, * and # as they are.
     */
    protected final void keyPressed(int keyCode) {
        boolean leftSoft = keyCode == -21 || keyCode == 21;
        boolean rightSoft = keyCode == -22 || keyCode == 22;
        // Soft keys and codes from KEY_NUM0 (48) up get action 0; every other code, including *
        // (42) and # (35), goes through getGameAction.
        int action = leftSoft || rightSoft || keyCode >= KEY_NUM0 ? 0 : getGameAction(keyCode);
        // A message box takes every key: left or the left soft key answers no, FIRE, right or the
        // right soft key answers yes, and any other key is dropped.
        if (!messages.isEmpty()) {
            if (action == LEFT || leftSoft) {
                answerMessage(0);
            } else if (action == FIRE || action == RIGHT || rightSoft) {
                answerMessage(1);
            }
            return;
        }
        if (gameState != 10) {
            // Outside the world state, the key goes to the battle coded as -1 to -4 or -7, or as
            // its raw code: DOWN gives -2, and key 5 gives 53.
            pendingKey = action == UP ? -1 : action == DOWN ? -2 : action == LEFT ? -3 : action == RIGHT ? -4
                    : rightSoft ? -7 : keyCode;
        } else if (screen != null) {
            if (rightSoft) {
                closeScreen();
            } else if (screen.type == 30 && (action == UP || action == DOWN)) {
                if (action == UP) {
                    ((Quest) screen.data).panel.scrollUp();
                } else {
                    ((Quest) screen.data).panel.scrollDown();
                }
            } else if (action == UP || action == DOWN) {
                // The cursor wraps: UP at row 0 with 5 rows goes to row 4.
                cursor = wrapIndex(cursor + (action == UP ? -1 : 1), rowCount(screen));
            } else if (action == FIRE || leftSoft) {
                select(screen);
            }
        } else if (leftSoft) {
            // The main menu opens with no screen below it.
            screen = openScreen(null, null, 0);
        } else if (action == FIRE) {
            // FIRE on an NPC's tile asks for its update and opens its menu.
            ActionMenu npc = currentMap.getNpcAt(Player.avatar.tileX, Player.avatar.tileY);
            if (npc != null) {
                npc.requestUpdate();
                screen = openScreen(null, npc, 1);
            }
        } else if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            // Each arrow moves along one axis only.
            walk(action == LEFT ? -1 : action == RIGHT ? 1 : 0, action == UP ? -1 : action == DOWN ? 1 : 0);
        }
    }

    /** One tile where the map lets the avatar go; a warp tile asks for its target map (23). */
    public static void walk(int dx, int dy) {
        int x = Player.avatar.tileX + dx;
        int y = Player.avatar.tileY + dy;
        // On a tile that cannot be walked, the avatar stays put.
        if (!currentMap.isWalkable(x, y)) {
            return;
        }
        // A step right faces 1 and a step left faces 3; a vertical step keeps the facing.
        Player.avatar.moveTo((byte) x, (byte) y, dx > 0 ? 1 : dx < 0 ? 3 : Player.avatar.facing);
        for (int i = 0; currentMap.warps != null && i < currentMap.warps.length; i++) {
            short[] warp = currentMap.warps[i];
            // warp[2] and warp[3] are the trigger tile, warp[4] the target map (-1 means none),
            // and warp[5] is sent as moveRequest[1].
            if (warp[2] == x && warp[3] == y && warp[4] != -1) {
                moveRequest[0] = warp[4];
                moveRequest[1] = warp[5];
                sendRequest(null, 23);
            }
        }
    }

    protected final void keyReleased(int keyCode) {
    }

    protected final void showNotify() {
        // Clearing running lets the run loop step and paint while the canvas is shown.
        running = false;
    }

    protected final void hideNotify() {
        running = true;
    }
}
