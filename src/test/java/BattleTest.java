/*
 * Runs in name order on the game's shared static state. Digits sort before capitals, so a0, a1 and
 * a2 run before aA, and all of them before b and c. The setup logs in, walks right into map 1102
 * and onto its first spawn point until a battle starts. The a tests work on the battle directly
 * from this thread; b and c then only watch it play out and end. Each test that calls handleKey
 * first sets Game.running, under which the frame loop stands still, waits 200 ms and clears it
 * again afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A battle at the field's spawn point, fought with skill 1 until it is won. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    @BeforeClass
    public static void stepOnTheSpawnPoint() throws Exception {
        Emulator.logIn("test", "123");
        // Placed so that one RIGHT press crosses into map 1102.
        Player.avatar.moveTo((byte) 42, (byte) 14, (byte) 1);
        Emulator.press(Game.RIGHT);
        Emulator.waitFor(() -> Game.currentMap.mapId == 1102);
        Marker spawn = (Marker) Game.currentMap.spawnPoints.elementAt(0);
        // Standing on the first spawn point is what starts the battle: gameState 5 with
        // Game.battle set.
        Player.avatar.moveTo(spawn.x, spawn.y, (byte) 1);
        Emulator.waitFor(() -> Game.gameState == 5 && Game.battle != null);
        // Heartbeat.mode is 6 while fighting; c checks that it is back at 0 afterwards.
        assertEquals(6, Heartbeat.mode);
    }

    @Test
    public void a0AReply7WhileTheChatFormHidesTheBattleAppliesAtOnceAndBackReturnsToIt() throws Exception {
        // Opens the chat form over the battle; the wait also needs Game.running, under which the
        // frame loop stands still.
        Tribe.screen.keyPressed('*');
        Emulator.waitFor(() -> Game.display.getCurrent() instanceof Form && Game.running);
        Unit self = Game.battle.findUnit((byte) 1);
        // The reply is handed straight to the session while the form covers the battle; the hp
        // check right after shows that it was applied at once, not queued.
        Game.session.read(7, new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 0, 0, 1, 1, 0, 77, 0, 50, 0 })));
        assertEquals(77, self.hp);
        Tribe.instance.commandAction(Tribe.instance.backCommand, Game.display.getCurrent());
        // Back must show the canvas again and let the frame loop run.
        Emulator.waitFor(() -> Game.display.getCurrent() == Tribe.screen && !Game.running);
        assertEquals(5, Game.gameState);
    }

    @Test
    public void a1ActionsQueuedWhileTheBattleShowsAreAllAppliedWhenALiveOneArrives() throws Exception {
        Game.running = true; // the frame loop stands still; the actions are queued as performAction queues them
        Thread.sleep(200);
        Unit wolf = (Unit) Game.battle.enemyUnits.elementAt(0);
        // Three queued actions set the first enemy's hp to 58, 59 and 60 in turn.
        for (int hp = 58; hp <= 60; hp++) {
            Game.battle.pendingActions.addElement(new Object[] { new byte[] { wolf.key }, new Byte((byte) 0), new Byte((byte) 0),
                    new byte[] { 0 }, new short[] { (short) hp }, new short[] { wolf.mp }, new byte[] { 0 } });
        }
        // With flushed cleared, the next reply 7 applies the whole queue first, so the wolf ends
        // at 60 with no effect left to play.
        Game.battle.flushed = false;
        Game.session.read(7, new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 0, 0, 1, 1, 0, 77, 0, 50, 0 })));
        assertEquals(60, wolf.hp);
        assertTrue(wolf.effects.isEmpty());
        Game.running = false;
    }

    @Test
    public void a2APotionIsUsedOnlyWhileItsOwnTimerIsReady() throws Exception {
        Game.running = true;
        Thread.sleep(200);
        BattleScreen battle = Game.battle;
        Game.pendingKey = '0'; // the potions
        battle.handleKey();
        int blue = 0;
        // Finds the row of the first kind-3 item; the keys from '1' upward choose rows by index.
        while (((ItemEntry) battle.selectable.elementAt(blue)).item.kind != 3) {
            blue++;
        }
        battle.timerA = 100; // the red potions' timer still runs
        battle.timerB = battle.maxTimerB;
        // Only the ready timerB is reset to 0, while timerA keeps its 100.
        Game.pendingKey = '1' + blue;
        battle.handleKey();
        assertEquals(100, battle.timerA);
        assertEquals(0, battle.timerB);
        Game.pendingKey = '0'; // back to the skills
        battle.handleKey();
        Game.running = false;
    }

    @Test
    public void aASkillAimedAtTheWrongSideSendsNothing() throws Exception {
        Game.running = true; // the frame loop stands still while the key is handled here
        Thread.sleep(200);
        assertTrue(Game.battle.playerSideActive); // the cursor is on the own side
        Game.pendingKey = '1'; // skill 3 hits the other side
        Game.battle.handleKey();
        // No request 5 is left pending, so no skill went out.
        assertFalse(NetworkThread.pendingCommands.containsKey(new Integer(5)));
        assertFalse(Game.battle.playerSideActive); // the cursor went over to the monsters
        Game.running = false;
    }

    @Test
    public void bTheSkillReachesTheMonsterThroughReply7() throws Exception {
        Unit wolf = (Unit) Game.battle.enemyUnits.elementAt(0);
        Emulator.waitFor(() -> !wolf.effects.isEmpty());
        assertEquals(60, wolf.hp); // the reply is queued: the unit changes once its effect has played
        Emulator.waitFor(() -> wolf.hp < 60);
        assertEquals(34, wolf.hp);
        assertEquals(2, Game.battle.selectedTab); // hp gauges are drawn
    }

    @Test
    public void cTheWonBattleReturnsToTheWorld() throws Exception {
        BattleScreen battle = Game.battle;
        // Waiting for unit key 3 first ensures the second wolf has joined before the end is
        // awaited.
        Emulator.waitFor(() -> battle.findUnit((byte) 3) != null); // the second wolf joins
        Emulator.waitFor(() -> Game.gameState == 10);
        // Game.battle is cleared on the way back to state 10; the reference kept here still
        // reports the win.
        assertNull(Game.battle);
        assertTrue(battle.playerWon);
        assertTrue(Game.systemChat.history.contains("战斗胜利！"));
        assertEquals(0, Heartbeat.mode);
    }
}
