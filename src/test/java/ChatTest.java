/*
 * Logs in the admin on the emulated phone and the guest account through plain HTTP posts. It then
 * drives chat through the real forms and the PlayerMenu commands, checking the results both in the
 * client's statics and in the StandInServer's accounts and queued pushes. The tests run in name
 * order, so the mute test c runs before the friend test d. Each test reopens the chat form from
 * the world view through the soft-key menu, and other, the guest's token, lets a test speak as the
 * guest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chat with a face to another player and back, the blacklist, an admin's mute. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    static long other;
    static int otherId;

    @BeforeClass
    public static void logIn() throws Exception {
        Emulator.logIn("admin", "123");
        other = Emulator.logInOther("guest");
        // The guest's account id on the server, used to find its rows and entries on the client.
        otherId = Emulator.server.accounts.get("guest").id;
        // The client must know the guest and its nick before any player list can show it.
        Emulator.waitFor(() -> Player.findById(otherId) != null && Player.findById(otherId).nick.equals("小红"));
    }

    /** The chat form from the soft-key menu, with text, then its 玩家 list (mode 0) or 屏蔽 (1). */
    static PlayerMenu players(String text, Command list) throws Exception {
        Emulator.menu("聊天");
        Emulator.waitFor(() -> Game.display.getCurrent() instanceof Form);
        Form form = (Form) Game.display.getCurrent();
        ((TextField) form.get(0)).setString(text);
        // Pressing the given command on the chat form opens a PlayerMenu over that form.
        Tribe.instance.commandAction(list, form);
        Emulator.waitFor(() -> Game.display.getCurrent() instanceof PlayerMenu);
        return (PlayerMenu) Game.display.getCurrent();
    }

    /** Presses one of the player menu's commands on its row of the other player. */
    static void command(PlayerMenu menu, String name) throws Exception {
        // Selects every row whose id is otherId; the last one selected wins.
        for (int i = 0; i < menu.ids.length; i++) {
            if (menu.ids[i].intValue() == otherId) {
                menu.setSelectedIndex(i, true);
            }
        }
        // The command is fetched by reflection from its field and passed as if it had been
        // pressed.
        java.lang.reflect.Field field = PlayerMenu.class.getDeclaredField(name);
        field.setAccessible(true);
        menu.commandAction((Command) field.get(menu), menu);
    }

    /** The text of the first chat (15) waiting for the other player at the stand-in. */
    static String chatWaitingForOther() {
        synchronized (Emulator.server) {
            for (byte[] push : Emulator.server.sessionOf(otherId).pushes) {
                if (push[0] == 15) {
                    // Each push starts with its command byte; after it come an int, which is
                    // skipped, and then the text as UTF.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(push, 1, push.length - 1));
                    try {
                        in.readInt();
                        return in.readUTF();
                    } catch (java.io.IOException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            return null;
        }
    }

    @Test
    public void aChatWithAFaceGoesToTheOtherPlayerAndAnAnswerComesBack() throws Exception {
        // The text with its face code goes out through confirmCommand; the guest receives it with
        // a [密] prefix and the sender's nick.
        command(players("你好/:03", Tribe.instance.playersCommand), "confirmCommand");
        Emulator.waitFor(() -> chatWaitingForOther() != null);
        assertEquals("[密]管理员:你好/:03", chatWaitingForOther());

        // The guest answers by posting request 15 with the admin's id and the text.
        Emulator.post(other, 15, Game.localPlayer.id, "收到/:05");
        Emulator.waitFor(() -> !Game.chatMessages.isEmpty());
        Object[] line = (Object[]) Game.chatMessages.lastElement();
        assertEquals("[密]小红:收到/:05", line[0]);
        assertEquals(otherId, ((Integer) line[1]).intValue());
        // The answer also records the sender in recentPlayers and adds a line to chatLog.
        assertEquals("小红", Game.recentPlayers.get(new Integer(otherId)));
        assertEquals("[密]小红:收到/:05", ((Object[]) Game.chatLog.lines.lastElement())[0]);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream(); // a line of the trade channel
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(otherId);
        out.writeUTF("[贸]小红:卖木剑");
        // A reply 15 fed straight into the session also lands in chatLog.
        Game.session.read(15, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("[贸]小红:卖木剑", ((Object[]) Game.chatLog.lines.lastElement())[0]);
    }

    @Test
    public void bABlacklistedPlayerIsBlockedUntilUnblocked() throws Exception {
        command(players("", Tribe.instance.playersCommand), "blacklistCommand");
        // Blacklisting shows at once in Game.blocked, and later in the admin's account on the
        // server.
        assertEquals("小红", Game.blocked.get(new Integer(otherId)));
        Emulator.waitFor(() -> Emulator.server.accounts.get("admin").blocked.contains(otherId));

        command(players("", Tribe.instance.blockedCommand), "unblockCommand");
        // Unblocking from the blocked list empties both.
        assertEquals(0, Game.blocked.count);
        Emulator.waitFor(() -> Emulator.server.accounts.get("admin").blocked.isEmpty());
    }

    @Test
    public void dAFriendIsListedAndSeenGoingOffline() throws Exception {
        command(players("", Tribe.instance.playersCommand), "addFriendCommand");
        // A probe built from the id alone is used to find the new friend in buddyList.
        BuddyEntry probe = new BuddyEntry(otherId);
        Emulator.waitFor(() -> Game.buddyList.contains(probe));
        BuddyEntry friend = (BuddyEntry) Game.buddyList.elementAt(Game.buddyList.indexOf(probe));
        // 89 while the guest is on; the guest's request 2 turns it to 0 and adds a line to
        // chatLog.
        assertEquals(89, friend.statusCode);
        Emulator.post(other, 2);
        Emulator.waitFor(() -> friend.statusCode == 0);
        assertEquals("好友 小红离线了", ((Object[]) Game.chatLog.lines.lastElement())[0]);
    }

    @Test
    public void cAMuteWhoseDurationIsNoNumberSendsNothing() throws Exception {
        // The chat text is taken as the mute duration: "abc" is no number, so after a second
        // nothing has reached the server and no request 92 is pending.
        command(players("abc", Tribe.instance.playersCommand), "muteCommand");
        Thread.sleep(1000);
        assertEquals(0, Emulator.server.accounts.get("guest").mutedUntil);
        assertFalse(NetworkThread.pendingCommands.containsKey(new Integer(92)));

        // With "5" the guest gets a mutedUntil, and the canvas is shown again.
        command(players("5", Tribe.instance.playersCommand), "muteCommand");
        Emulator.waitFor(() -> Emulator.server.accounts.get("guest").mutedUntil > 0);
        assertTrue(Game.display.getCurrent() == Tribe.screen);
    }
}
