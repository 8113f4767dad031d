/*
 * Registers newbie on the form, which first grows to three fields. It then names the character 英雄
 * on the 创建角色 form and waits for gameState 10 with the map's tiles loaded. The server's account
 * must then carry that name.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Register a new account, then name a character, and reach the world. */
public class RegisterTest {

    @Test
    public void aNewAccountAndItsCharacterReachTheWorld() throws Exception {
        Emulator.start();
        Emulator.submit(Tribe.instance.registerCommand);
        Emulator.waitFor(() -> ((Form) Game.display.getCurrent()).size() == 3);
        // The server's request 3 creates an account without a character, which the later 87 login
        // fills in.
        Emulator.submit(Tribe.instance.registerCommand, "newbie", "abc", "abc");
        Emulator.waitFor(() -> Game.gameState == 1);
        Thread.sleep(300);
        // FIRE dismisses the message shown at gameState 1.
        Tribe.screen.keyPressed(Tribe.screen.getKeyCode(Game.FIRE));
        Emulator.waitFor(() -> Game.display.getCurrent() instanceof Form
                && ((Form) Game.display.getCurrent()).getTitle().equals("创建角色"));
        Emulator.submit(Tribe.instance.okCommand, "英雄");
        Emulator.waitFor(() -> Game.gameState == 10 && Game.currentMap.tiles != null);
        assertEquals("英雄", Emulator.server.accounts.get("newbie").character);
    }
}
