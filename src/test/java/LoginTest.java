/*
 * Walks the login form against the server, in name order. A wrong password must keep gameState at
 * 0, show the server's message on Tribe.screen, and bring the 登录 form back after FIRE. The test
 * account must then reach its map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The login form against the stand-in, a wrong password first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    @Test
    public void aWrongPasswordShowsTheServersMessageAndTheLoginFormAgain() throws Exception {
        Emulator.start();
        Emulator.submit(Tribe.instance.loginCommand, "test", "nope");
        Emulator.waitFor(() -> Game.display.getCurrent() == Tribe.screen);
        Emulator.waitFor(() -> Tribe.screen.isShown());
        // Gives the message screen time to settle before the key arrives.
        Thread.sleep(300);
        assertEquals(0, Game.gameState);
        Tribe.screen.keyPressed(Tribe.screen.getKeyCode(Game.FIRE));
        Emulator.waitFor(() -> Game.display.getCurrent() instanceof Form);
        assertEquals("登录", ((Form) Game.display.getCurrent()).getTitle());
    }

    @Test
    public void bAKnownAccountReachesTheWorldViewOfItsMap() throws Exception {
        Emulator.logIn("test", "123");
        // 1101 is the map every server account starts on.
        assertEquals(1101, Game.mapNumber);
        assertEquals(1101, Game.currentMap.mapId);
        assertEquals("部落城", Game.currentMap.mapName);
        assertEquals(0, Heartbeat.mode);
        assertTrue(Game.localPlayer.id > 0);
        // the avatar stands at the arrival tile of warp 0
        assertEquals(Game.currentMap.warps[0][0], Player.avatar.tileX);
    }
}
