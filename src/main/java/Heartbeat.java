/**
 * Runs a background loop while Game.exiting is false, waking every two seconds to advance
 * Game.network's connection state and to replace a connection stuck in state 2. Depending on mode,
 * it then sends a request carrying Game.session and mode. Any exception is swallowed so the loop
 * keeps going.
 */
public final class Heartbeat extends Thread {

    public static long lastTick;
    public static int mode = -1;

    public final synchronized void run() {
        while (!Game.exiting) {
            try {
                wait(2000L);
                // Mode -1 leaves the connection untouched until some other code sets a mode.
                if (mode == -1) continue;
                NetworkThread nt = Game.network;
                lastTick = System.currentTimeMillis();
                if (nt.state == 1 || nt.state == 3) {
                    nt.lastTime = lastTick;
                    nt.state++;
                } else if (nt.state == 2) {
                    // replace a connection that has been stuck for too long
                    if (lastTick - nt.lastTime >= 25000L) {
                        Game.network = new NetworkThread();
                        Game.network.lastTime = lastTick;
                        nt.requestStop();
                    }
                }
                // Mode 0 sends on every pass. Mode 6 sends only when the connection is in state 4
                // and its lastTime is more than 6000 ms old. Each send adds a 10 s pause.
                if (mode == 0 || (nt.state == 4 && mode == 6 && lastTick - nt.lastTime > 6000L)) {
                    nt.sendRequest(Game.session, mode);
                    wait(10000L);
                }
            } catch (Exception e) {
            }
        }
    }
}
