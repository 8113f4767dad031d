import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J10: a battle at the field's spawn point, fought with skill 1 until it is won. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    @BeforeClass
    public static void stepOnTheSpawnPoint() throws Exception {
        Emulator.logIn("test", "123");
        Player.bag.moveTo((byte) 42, (byte) 14, (byte) 1);
        Emulator.press(Game.RIGHT);
        Emulator.waitFor(() -> Game.currentMap.mapId == 1102);
        Marker spawn = (Marker) Game.currentMap.spawnPoints.elementAt(0);
        Player.bag.moveTo(spawn.x, spawn.y, (byte) 1);
        Emulator.waitFor(() -> Game.gameState == 5 && Game.battle != null);
        assertEquals(6, Heartbeat.mode);
    }

    @Test
    public void aASkillAimedAtTheWrongSideSendsNothing() throws Exception {
        Game.running = false; // the frame loop stands still while the key is handled here
        Thread.sleep(200);
        assertTrue(Game.battle.playerSideActive); // the cursor is on the own side
        Game.pendingKey = '1'; // skill 3 hits the other side
        Game.battle.handleKey();
        assertFalse(NetworkThread.pendingCommands.containsKey(new Integer(5)));
        assertFalse(Game.battle.playerSideActive); // the cursor went over to the monsters
        Game.running = true;
    }

    @Test
    public void bTheSkillReachesTheMonsterThroughReply7() throws Exception {
        Unit wolf = (Unit) Game.battle.enemyUnits.elementAt(0);
        assertEquals(60, wolf.hp);
        Emulator.waitFor(() -> wolf.hp < 60);
        assertEquals(34, wolf.hp);
        assertEquals(2, Game.battle.selectedTab); // hp gauges are drawn
    }

    @Test
    public void cTheWonBattleReturnsToTheWorld() throws Exception {
        BattleScreen battle = Game.battle;
        Emulator.waitFor(() -> Game.gameState == 10);
        assertNull(Game.battle);
        assertTrue(battle.playerWon);
        assertTrue(Game.systemChat.history.contains("战斗胜利！"));
        assertEquals(0, Heartbeat.mode);
    }
}
