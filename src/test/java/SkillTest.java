/*
 * Logs in as test and, in name order, picks a profession at the strength trainer, learns a skill
 * and its higher level, rides to the field, and opens the apothecary's craft list. trainer keeps
 * test a's menu for test b, which presses on the screen test a left open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A profession chosen at the trainer, its skills learnt, a ride to the field. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillTest {

    static ActionMenu trainer;

    @BeforeClass
    public static void logIn() throws Exception {
        Emulator.logIn("test", "123");
        Emulator.stats();
    }

    static byte firstEntry(ActionMenu npc) {
        // The action code of an entry is the Byte in slot 0 of its array.
        return ((Byte) ((Object[]) npc.entries.elementAt(0))[0]).byteValue();
    }

    @Test
    public void aChoosingAProfessionTurnsTheTrainingEntryIntoTheSkills() throws Exception {
        // (29, 7) is beside the strength trainer.
        trainer = QuestTest.talk(29, 7);
        assertEquals(10, firstEntry(trainer)); // training for the strength profession
        Emulator.press(Game.FIRE);
        assertEquals(36, Game.screen.type);
        Emulator.press(Game.FIRE);
        // Once the server stores the profession (58), the entry turns to 2 and lists the trainer's
        // two skills.
        Emulator.waitFor(() -> firstEntry(trainer) == 2 && trainer.items != null && trainer.items.size() == 2);
        assertEquals(2, Game.localPlayer.getStats().form);
    }

    static boolean knows(int id) {
        for (int i = 0; i < Game.skills.size(); i++) {
            if (((SkillInfo) Game.skills.elementAt(i)).id == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bASkillIsLearntAndItsHigherLevelReplacesIt() throws Exception {
        Emulator.press(Game.FIRE);
        assertEquals(34, Game.screen.type);
        int known = Game.skills.size();
        // Skill 2 costs 100 for level 1, taking the score from 1000 to 900.
        Emulator.press(Game.FIRE);
        Emulator.waitFor(() -> knows(2));
        assertEquals(known + 1, Game.skills.size());
        Emulator.press(Game.DOWN);
        // Skill 14 at level 2 costs 200. The server drops known skills whose id matches mod 12 (14
        // % 12 == 2), so 14 replaces 2, and 900 - 200 = 700.
        Emulator.press(Game.FIRE);
        Emulator.waitFor(() -> knows(14));
        assertFalse(knows(2));
        assertEquals(known + 1, Game.skills.size());
        Emulator.waitFor(() -> Player.score == 700);
    }

    @Test
    public void cARideMovesToTheFieldForItsFare() throws Exception {
        Game.screen = null;
        // (29, 19) is beside the 车夫.
        QuestTest.talk(29, 19);
        Emulator.press(Game.FIRE);
        assertEquals(35, Game.screen.type);
        // The server's 53 lists two destinations.
        Emulator.waitFor(() -> Game.screen.type == 35 && ((ActionMenu) Game.screen.data).items.size() == 2);
        Emulator.press(Game.DOWN);
        Emulator.press(Game.FIRE); // request 60 takes the fare and opens the cached map
        Emulator.waitFor(() -> Game.currentMap.mapId == 1102 && Game.mapNumber == 1102);
        // The fare to 1102 is 30, so 700 - 30 = 670.
        assertEquals(670, Player.score);
        assertEquals(670, Emulator.server.accounts.get("test").score);
    }

    @Test
    public void dACraftEntryBeforeItsListArrivesOpensNothing() throws Exception {
        Game.screen = null;
        // Facing 3 from (1, 10), LEFT takes the warp back to the city.
        Player.avatar.moveTo((byte) 1, (byte) 10, (byte) 3);
        Emulator.press(Game.LEFT);
        Emulator.waitFor(() -> Game.currentMap.mapId == 1101);
        ActionMenu apothecary = QuestTest.talk(33, 7);
        assertEquals(13, firstEntry(apothecary)); // training for the apothecary's craft
        Emulator.press(Game.FIRE);
        Emulator.press(Game.FIRE); // request 58
        // Choosing craft 5 turns the first entry to 5 and brings the recipe list.
        Emulator.waitFor(() -> firstEntry(apothecary) == 5 && apothecary.items != null);
        Emulator.press(Game.FIRE);
        Emulator.press(Game.FIRE); // request 57 learns the first recipe
        Emulator.waitFor(() -> Game.recipes.size() == 1);
        Game.screen = null;
        QuestTest.talk(33, 7);
        Menu menu = Game.screen;
        apothecary.items = null; // as before reply 54
        Emulator.press(Game.FIRE);
        // With no list, FIRE must leave the menu open as it was.
        assertEquals(menu, Game.screen);
    }
}
