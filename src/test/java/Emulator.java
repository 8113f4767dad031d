/*
 * start works only once per JVM. Its first call runs StandInServer on a free port and publishes
 * its URL as game.server before the phone starts, so that Tribe.startApp picks it up. It then
 * launches MicroEmulator's headless runner on a daemon thread and waits for the login form. The
 * other helpers drive that phone through Tribe and the Game canvas, or post raw requests as a
 * second player; every step uses waitFor to wait on the game's own threads.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
        // Port 0 lets the system choose; server.port() reports the one taken.
        server = new StandInServer().start(0);
        System.setProperty("game.server", "http://127.0.0.1:" + server.port() + "/tribe/GameComm");
        Thread phone = new Thread(() -> org.microemu.app.Headless.main(
                new String[] { "--rms", "memory", "--appclassloader", "system", "--device", "phone/device.xml", "Tribe" }));
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        phone.setDaemon(true);
        phone.start();
        waitFor(() -> Tribe.instance != null && Game.display != null && Game.display.getCurrent() instanceof Form);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms at most 400 times, about 20 seconds, then asserts once more, so a
        // timeout fails the test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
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
        // Dispatches as if the command had been pressed on that form.
        Tribe.instance.commandAction(command, form);
    }

    /**
     * A second player without a phone: one POST to the stand-in with the session token and one
     * request, as the client writes them. Returns the reply, from its command byte on.
     */
    static DataInputStream post(long token, int cmd, Object... payload) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Body: the token, a 2 byte, the command, then each argument written by its Java type.
        out.writeLong(token);
        out.writeByte(2);
        out.writeByte(cmd);
        for (Object value : payload) {
            if (value instanceof String) {
                out.writeUTF((String) value);
            } else if (value instanceof Integer) {
                out.writeInt((Integer) value);
            } else if (value instanceof Short) {
                out.writeShort((Short) value);
            } else {
                // Anything that is not a String, Integer or Short must be a Byte, or the cast
                // throws.
                out.writeByte((Byte) value);
            }
        }
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("game.server")).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toByteArray());
        DataInputStream in = new DataInputStream(c.getInputStream());
        in.readByte();
        in.readByte();
        return in;
    }

    /** Logs the second player in; returns its session token. */
    static long logInOther(String account) throws Exception {
        // Token 0 before login; request 1 takes the account, the password and a version string,
        // and after one byte the reply holds the token.
        DataInputStream in = post(0, 1, account, "123", "1.0");
        in.readByte();
        return in.readLong();
    }

    /** A key on the game canvas, by its game action. */
    static void press(int gameAction) {
        Tribe.screen.keyPressed(Tribe.screen.getKeyCode(gameAction));
    }

    /** Opens the soft-key menu of the world view and presses FIRE on the entry with that label. */
    static void menu(String label) {
        // Game.screen is cleared first so the key reaches the world view.
        Game.screen = null;
        Tribe.screen.keyPressed(-21);
        while (!Game.MENU[Game.cursor].equals(label)) {
            press(Game.DOWN);
        }
        press(Game.FIRE);
    }

    static void logIn(String account, String password) throws Exception {
        start();
        submit(Tribe.instance.loginCommand, account, password);
        // Logged in means state 10 with the map's tiles loaded.
        waitFor(() -> Game.gameState == 10 && Game.currentMap.tiles != null);
    }

    /** The own stats, once reply 21 has replaced the first, empty ones. */
    static PlayerStats stats() throws Exception {
        // maxHp reaching 100 is taken as the sign that reply 21 has arrived.
        waitFor(() -> Game.localPlayer.getStats().maxHp == 100);
        return Game.localPlayer.getStats();
    }
}
