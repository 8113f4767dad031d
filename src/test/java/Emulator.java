import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Test helper: the stand-in server on a free port of this machine and the Tribe MIDlet started in
 * MicroEmulator headless against it. One per test JVM, since the game keeps its state in statics.
 */
final class Emulator {

    static StandInServer server;

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = new StandInServer().start(0);
        System.setProperty("game.server", "http://127.0.0.1:" + server.port() + "/tribe/GameComm");
        Thread phone = new Thread(() -> org.microemu.app.Headless.main(
                new String[] { "--rms", "memory", "--appclassloader", "system", "Tribe" }));
        phone.setDaemon(true);
        phone.start();
        waitFor(() -> Tribe.instance != null && Game.display != null && Game.display.getCurrent() instanceof Form);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Fills the shown form's text fields in order and presses the command. */
    static void submit(Command command, String... texts) throws Exception {
        Form form = (Form) Game.display.getCurrent();
        for (int i = 0; i < texts.length; i++) {
            ((TextField) form.get(i)).setString(texts[i]);
        }
        Tribe.instance.commandAction(command, form);
    }

    static void logIn(String account, String password) throws Exception {
        start();
        submit(Tribe.instance.loginCommand, account, password);
        waitFor(() -> Game.gameState == 10 && Game.currentMap.tiles != null);
    }
}
