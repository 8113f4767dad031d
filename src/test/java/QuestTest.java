/*
 * Logs in as guest and plays the server's wolf-pelt quest. The quest is accepted at the elder, its
 * three pelts are collected on the field and it is handed in back in the city. talk and walkTo are
 * also used by other tests. walkTo sleeps so the next request 0 reports the tile, which is where
 * the server picks objects up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** An NPC's menu, a quest accepted, its items collected and the quest handed in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {

    @BeforeClass
    public static void logIn() throws Exception {
        Emulator.logIn("guest", "123");
    }

    /** Stands at x, y and presses FIRE: the menu of the NPC beside it opens. */
    static ActionMenu talk(int x, int y) {
        Player.avatar.moveTo((byte) x, (byte) y, (byte) 1);
        Emulator.press(Game.FIRE);
        // Screen type 1 is an NPC's menu.
        assertEquals(1, Game.screen.type);
        return (ActionMenu) Game.screen.data;
    }

    static void walkTo(int x, int y) throws Exception {
        Player.avatar.moveTo((byte) x, (byte) y, (byte) 1);
        Thread.sleep(2500); // the heartbeat reports the tile
    }

    @Test
    public void aQuestIsAcceptedProgressesAndIsHandedIn() throws Exception {
        // (7, 9) is beside the elder, NPC 1, who gives the wolf quest.
        ActionMenu elder = talk(7, 9);
        // The second entry appears once the server's quest list arrives.
        Emulator.waitFor(() -> elder.entries.size() == 2);
        Emulator.press(Game.DOWN);
        Emulator.press(Game.FIRE);
        Quest quest = (Quest) Game.screen.data;
        assertEquals(30, Game.screen.type);
        assertEquals(0, quest.status);
        // Accepting makes the server push 43 and 55 for the quest, now with status 1.
        Emulator.press(Game.FIRE);
        Emulator.waitFor(() -> Game.quests.size() == 1 && elder.entries.size() == 2);
        Quest underWay = (Quest) Game.quests.elementAt(0);
        assertEquals(1, underWay.status);
        assertEquals(null, Game.screen); // the NPC's menu under the quest is left out
        ByteArrayOutputStream push = new ByteArrayOutputStream(); // the stand-in's push 55 once more
        DataOutputStream out = new DataOutputStream(push);
        out.writeShort(elder.serverId);
        out.writeByte(43);
        Emulator.server.writeQuest(out, Emulator.server.questDefs.get((int) underWay.id), Emulator.server.accounts.get("guest"));
        // Replaying 55 must not add a second quest entry to the elder's menu.
        Game.session.read(55, new DataInputStream(new ByteArrayInputStream(push.toByteArray())));
        assertEquals(2, elder.entries.size());

        Player.avatar.moveTo((byte) 42, (byte) 14, (byte) 1);
        Emulator.press(Game.RIGHT);
        Emulator.waitFor(() -> Game.currentMap.mapId == 1102);
        // Field objects 601 and 602 lie at (8, 4) and (10, 18), and each pickup adds one pelt.
        walkTo(8, 4);
        walkTo(10, 18);
        Emulator.waitFor(() -> underWay.memberCounts[0] == 2);
        // The panel line is the item's label followed by collected/total.
        assertEquals("狼皮2/3", underWay.panel.lines.lastElement());
        // (30, 6) holds the third pelt. At 3 of 3 the server sets status 2 and pushes 56.
        walkTo(30, 6);
        Emulator.waitFor(() -> elder.state == 2);
        assertEquals(2, underWay.status);

        // Facing 3 from (1, 10), LEFT steps onto the warp at (0, 10), which leads back to the
        // city.
        Player.avatar.moveTo((byte) 1, (byte) 10, (byte) 3);
        Emulator.press(Game.LEFT);
        Emulator.waitFor(() -> Game.currentMap.mapId == 1101);
        ActionMenu again = talk(7, 9); // a new map holds new NPCs, which ask 41 again
        Emulator.waitFor(() -> again.entries.size() == 2 && again.state == 2);
        Emulator.press(Game.DOWN);
        Emulator.press(Game.FIRE);
        // The server marks the quest 5 on hand-in and leaves it out of 41, so both the list and
        // the menu shrink.
        Emulator.waitFor(() -> Game.quests.isEmpty() && again.entries.size() == 1);
    }

    @Test
    public void bAnEntryWithoutActionLeavesTheScreenAsItWas() throws Exception {
        Game.screen = null;
        // (33, 7) is beside the apothecary.
        ActionMenu apothecary = talk(33, 7);
        // the player's craft is 6, so the apothecary (kind 5) sends it to its own trainer
        assertEquals(19, ((Byte) ((Object[]) apothecary.entries.elementAt(0))[0]).intValue());
        Menu before = Game.screen;
        Emulator.press(Game.FIRE);
        // Entry 19 has no action for this player, so FIRE must leave the very same screen.
        assertSame(before, Game.screen);
    }
}
