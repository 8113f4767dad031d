/*
 * Logs in as guest, whose tribe rank is 0, and talks to the city NPCs in name order. The lord
 * refuses a siege, the ranking officer lists wealth, and the envoy's dialog sends only on yes. The
 * pet's and notice pushes must arrive, and a map loaded again must give the envoy back its menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The lord's refusal for a player who is not the chief, a ranking, a tribe dialog. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TribeTest {

    @BeforeClass
    public static void logIn() throws Exception {
        Emulator.logIn("guest", "123");
    }

    /**
     * Clears the screen, talks at (x, y), and presses FIRE on the entry'th entry.
     */
    static void choose(int x, int y, int entry) {
        Game.screen = null;
        QuestTest.talk(x, y);
        for (int i = 0; i < entry; i++) {
            Emulator.press(Game.DOWN);
        }
        Emulator.press(Game.FIRE);
    }

    static String message() {
        // Slot 2 of the first message holds its text.
        return (String) ((Object[]) Game.messages.elementAt(0))[2];
    }

    @Test
    public void aOnlyTheChiefMayLaySiege() {
        assertEquals(0, PacketCodec.tribeRank);
        choose(7, 17, 2);
        assertEquals("您不是酋长不能进行此操作!", message());
        // FIRE dismisses the message.
        Emulator.press(Game.FIRE);
        assertTrue(Game.messages.isEmpty());
    }

    @Test
    public void bTheWealthRankingIsListed() throws Exception {
        choose(29, 24, 0);
        assertEquals(173, Game.screen.type);
        // The server ranks every account that has a character: test, guest and admin, each with a
        // score of 1000.
        Emulator.waitFor(() -> Game.entryList.size() == 3);
        assertTrue(Game.entryList.contains("小红 1000"));
    }

    @Test
    public void cADialogSendsItsRequestOnYesOnly() throws Exception {
        choose(35, 19, 1);
        assertTrue(message().startsWith("您要 退出部落 吗？"));
        // LEFT answers no.
        Emulator.press(Game.LEFT);
        choose(35, 19, 1);
        // FIRE answers yes. Op 1 makes the server's 33 push "部落: 退出部落 已受理".
        Emulator.press(Game.FIRE);
        Emulator.waitFor(() -> Game.systemChat.history.contains("部落: 退出部落 已受理"));
        int answers = 0;
        for (int i = 0; i < Game.systemChat.history.size(); i++) {
            answers += ((String) Game.systemChat.history.elementAt(i)).startsWith("部落:") ? 1 : 0;
        }
        assertEquals(1, answers); // the "no" sent nothing
    }

    @Test
    public void dThePetsHungerAndTheNoticesReachThePlayer() throws Exception {
        Emulator.waitFor(() -> Game.systemChat.history.contains("宝宝：主人，我饿得打不动了，喂我点饲料好吗？！！"));
        // The server lowers satiety by 2 on each request 0 while it is above 50, starting from 62.
        // Push 79 carries the new satiety, energy 50 and happiness 60.
        assertTrue(Game.localPlayer.getStats().satiety < 60);
        assertEquals(50, Game.localPlayer.getStats().energy);
        assertEquals(60, Game.localPlayer.getStats().happiness);
        // The second text of the login's notice push 76.
        assertEquals("公告: 今晚八点攻城战", ((Notice) Game.notices.elementAt(0)).texts[1]);
    }

    @Test
    public void eAnNpcOfAMapLoadedAgainKeepsItsMenu() throws Exception {
        Game.screen = null;
        ActionMenu envoy = QuestTest.talk(35, 19);
        Emulator.waitFor(() -> envoy.items != null); // its list is cached
        // Builds a second GameMap from the cached bytes of the same map. After initialize, its NPC
        // at (35, 19) must show the same entries as the first.
        ActionMenu again = GameMap.loadMap(GameMap.getCachedMapData(Game.mapNumber), Game.mapNumber).getNpcAt(35, 19);
        again.initialize();
        assertEquals(envoy.entries.size(), again.entries.size());
        assertEquals(((Object[]) envoy.entries.elementAt(0))[0], ((Object[]) again.entries.elementAt(0))[0]);
    }
}
