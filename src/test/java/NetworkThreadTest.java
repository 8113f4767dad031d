/*
 * Runs NetworkThread against a throwaway HttpServer on a free local port and checks the traffic
 * from both ends. The first test queues three requests; the handler records what arrives and
 * answers out of order, with a push at the end. The asserts then check that every reply reached
 * the handler whose id it carries. The second test gives a request whose write throws and checks
 * that the thread ends with no output stream.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** NetworkThread sends the queued requests in one POST and routes each reply. */
public class NetworkThreadTest {

    /** A handler that writes its name and keeps what its reply carried. */
    static final class Probe implements Actionable {
        /**
         * The UTF payload that write sends.
         */
        final String name;
        /**
         * Set by read as "command:text", so a reply routed to the wrong probe shows up as a
         * mismatch.
         */
        String reply;

        Probe(String name) {
            this.name = name;
        }

        public void write(int cmd, DataOutputStream out) throws Exception {
            out.writeUTF(name);
        }

        public void read(int cmd, DataInputStream in) throws Exception {
            reply = cmd + ":" + in.readUTF();
        }
    }

    @Test
    public void aBatchGoesOutInOrderAndEachReplyReachesItsHandler() throws Exception {
        List<String> seen = new ArrayList<>();
        // The handler fills this with the 8-byte header it read, for the test thread to check
        // afterwards.
        byte[][] header = new byte[1][];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            header[0] = new byte[8];
            in.readFully(header[0]);
            List<Integer> ids = new ArrayList<>();
            int id;
            // Each request is an id byte, a command byte and the probe's text, until the body
            // ends.
            while ((id = in.read()) != -1) {
                int cmd = in.readByte();
                seen.add(cmd + ":" + in.readUTF());
                ids.add(id);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            // the second request is answered first, then the first, then a push
            out.writeByte(ids.get(1));
            // 1 marks a reply that has a command and payload, as the server's answer writes it.
            out.writeByte(1);
            out.writeByte(44);
            out.writeUTF("b");
            out.writeByte(ids.get(0));
            out.writeByte(1);
            out.writeByte(43);
            out.writeUTF("a");
            // 0xFF marks a push with no request. Command 97 with byte 1 carries the title text the
            // loop below waits for.
            out.writeByte(0xFF);
            out.writeByte(1);
            out.writeByte(97);
            out.writeByte(1);
            out.writeUTF("勇士");
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            NetworkThread.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tribe/GameComm";
            // The header's first byte goes out as set here, and the handler sees 7.
            Buffer.HEADER[0] = 7;
            NetworkThread network = new NetworkThread(new PacketCodec());
            Thread.sleep(200); // the thread waits for its first request
            Probe first = new Probe("a");
            Probe second = new Probe("b");
            // The third request repeats command 44 while one is pending, and the asserts expect it
            // never to be sent.
            synchronized (network) {
                network.sendRequest(first, 43);
                network.sendRequest(second, 44);
                network.sendRequest(new Probe("again"), 44);
            }
            // Polls for up to 5 s (100 × 50 ms) for the push, which comes last in the body.
            for (int i = 0; i < 100 && !"勇士".equals(Player.titleText); i++) {
                Thread.sleep(50);
            }
            network.requestStop();

            assertEquals(7, header[0][0]);
            assertEquals("[43:a, 44:b]", seen.toString());
            assertEquals("43:a", first.reply);
            assertEquals("44:b", second.reply);
            assertEquals("勇士", Player.titleText);
            // Once every id has been answered, nothing is left queued or waiting for a reply.
            assertEquals(0, NetworkThread.outQueue.count);
            assertArrayEquals(new Object[0], NetworkThread.pendingCommands.keySet().toArray());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void bAWriteThatFailsLeavesNoStreamOpen() throws Exception {
        // No context is registered here; the request's write throws before anything is sent.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        NetworkThread.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tribe/GameComm";
        NetworkThread network = new NetworkThread(new PacketCodec());
        network.sendRequest(new Actionable() {
            public void write(int cmd, DataOutputStream out) throws Exception {
                throw new java.io.IOException("broken");
            }

            public void read(int cmd, DataInputStream in) {
            }
        }, 43);
        Thread.sleep(300);
        network.requestStop();
        // Waits up to 5 s for the thread to end, so outStream is read after its cleanup.
        network.join(5000);
        server.stop(0);
        assertEquals(null, network.outStream);
    }
}
