/*
 * Runs a background worker that batches queued requests into one HTTP POST per pass and routes
 * each reply back to the object that asked for it. sendRequest records the command in
 * pendingCommands and calls enqueue, which files an entry of request id, command and handler in
 * the static outQueue and wakes the thread. run then writes the fixed header and every queued
 * entry and reads the response. For each reply it removes the matching entry, clears its pending
 * command and passes the payload to the handler's read, or to gameCallback for server pushes and
 * negative commands.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkThread extends Thread implements Buffer {

    public byte state;
    public long lastTime;
    public static String url = "http://10.0.0.172:80/tribe/GameComm";
    public static String onlineHost;
    public static int failCount;
    /**
     * The queue, the pending-command table, the callback and the request counter are static, so
     * all instances share them, and the no-argument constructor relies on those set by the other
     * constructor.
     */
    public static Cache outQueue;
    public static Hashtable pendingCommands;
    public static byte nextRequestId;
    public boolean stopped;
    public HttpConnection connection;
    public DataOutputStream outStream;
    public DataInputStream inStream;
    public Actionable currentHandler;
    public static PacketCodec gameCallback;

    static {
        NetworkThread.failCount = 0;
        NetworkThread.nextRequestId = 2;
    }

    public NetworkThread(PacketCodec callback) {
        super();
        this.state = 4;
        NetworkThread.outQueue = new Cache();
        NetworkThread.pendingCommands = new Hashtable(4);
        NetworkThread.gameCallback = callback;
        this.start();
    }

    public NetworkThread() {
        super();
        this.state = 4;
        this.handleConnectionFailure();
        this.start();
    }

    public final synchronized void requestStop() {
        this.stopped = true;
        this.notify();
    }

    private void handleConnectionFailure() {
        // The call that takes failCount past 4 shuts networking down and shows a message. run
        // resets failCount to 0 whenever a request body has been written and closed.
        ++NetworkThread.failCount;
        if(NetworkThread.failCount > 4) {
            Game.networkActive = false;
            Game.showMessage(-100, 1, "网络连接中断，请重新启动游戏.", -1);
            this.stopped = true;
        }
    }

    public final void run() {
        while(!this.stopped) {
            try {
                synchronized(this) {
                    // The thread waits only while nothing is queued. Entries stay in outQueue
                    // until a reply with their id arrives, so unanswered requests are sent again
                    // on the next pass without waiting.
                    if(NetworkThread.outQueue.count == 0 && !this.stopped) {
                        this.wait();
                    }
                }

                if(this.stopped) {
                    return;
                }

                this.connection = (HttpConnection)Connector.open(NetworkThread.url, Connector.READ_WRITE, true);
                this.connection.setRequestProperty("X-Online-Host", NetworkThread.onlineHost);
                this.connection.setRequestProperty("Accept", "*/*");
                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("Connection", "Keep-Alive");
                this.connection.setRequestProperty("Pragma", "no-cache");
                this.connection.setRequestProperty("Content-Type", "application/octet-stream");
                this.outStream = this.connection.openDataOutputStream();
                this.outStream.write(Buffer.HEADER, 0, 8);
                Object[][] queued = NetworkThread.outQueue.entries();
                int index = 0;
                while(index < queued.length) {
                    // Each entry is {Byte id, Integer command, Actionable handler}, and the array
                    // is walked from its last element to its first.
                    Object[] request = (Object[])queued[queued.length - 1 - index][1];
                    byte command = ((Integer)request[1]).byteValue();
                    this.outStream.writeByte(((Byte)request[0]).byteValue());
                    this.outStream.writeByte(command);
                    try {
                        ((Actionable)request[2]).write(command, this.outStream);
                    }
                    catch(Exception e) {
                        Game.showMessage(-1, 1, "解包错误 cmd:" + command + " " + e, -1);
                        // Rethrowing sends control to the outer catch, which sleeps 50 ms and lets
                        // finally close the connection, while the entries stay queued.
                        throw e;
                    }

                    ++index;
                }

                this.state = 1;
                this.outStream.close();
                this.outStream = null;
                this.state = 3;
                NetworkThread.failCount = 0;
                int responseCode = this.connection.getResponseCode();
                // On any status other than 200 the body is not read and nothing is removed from
                // the queue.
                if(responseCode != 200) {
                    Thread.sleep(50L);
                }
                else {
                    this.inStream = this.connection.openDataInputStream();
                    // each reply: request id (-1 for server pushes), a payload flag, then the command byte
                    int requestId;
                    while((requestId = this.inStream.read()) > -1) {
                        if(((byte)requestId) == -1) {
                            this.currentHandler = NetworkThread.gameCallback;
                        }
                        else {
                            Object[] request = (Object[])NetworkThread.outQueue.remove(new Byte((byte)requestId));
                            if(request == null) {
                                // An id with no queued entry ends parsing for the rest of this
                                // response.
                                break;
                            }

                            this.currentHandler = (Actionable)request[2];
                            NetworkThread.pendingCommands.remove(request[1]);
                            NetworkThread.gameCallback.updateStatus(((Integer)request[1]).intValue(), false);
                        }

                        if(this.inStream.readByte() == 0) {
                            continue;
                        }

                        byte command = this.inStream.readByte();
                        // A negative command goes to gameCallback even inside a reply to a queued
                        // request, so that request's handler gets no payload for it.
                        if(command < 0) {
                            this.currentHandler = NetworkThread.gameCallback;
                        }

                        this.currentHandler.read(command, this.inStream);
                    }
                }
            }
            catch(Exception e) {
                try {
                    Thread.sleep(50L);
                }
                catch(InterruptedException interrupted) {
                }
            }
            finally {
                // The streams and the connection are closed after every pass, including failed
                // ones.
                try {
                    if(this.outStream != null) {
                        this.outStream.close();
                        this.outStream = null;
                    }
                }
                catch(Exception e) {
                }

                try {
                    if(this.inStream != null) {
                        this.inStream.close();
                        this.inStream = null;
                    }
                }
                catch(Exception e) {
                }

                try {
                    if(this.connection != null) {
                        this.connection.close();
                        this.connection = null;
                    }
                }
                catch(Exception e) {
                }
            }
        }
    }

    public final synchronized void enqueue(Actionable handler, int command) {
        NetworkThread.outQueue.put(new Byte(NetworkThread.nextRequestId), 
                               new Object[] {new Byte(NetworkThread.nextRequestId), new Integer(command), handler
                               });
        // Ids cycle from 2 to 127 and then wrap to 2, so they never clash with the -1 used for
        // server pushes.
        NetworkThread.nextRequestId = NetworkThread.nextRequestId == 127 ? 2 : (byte)(NetworkThread.nextRequestId + 1);
        this.notify();
    }

    public final void sendRequest(Actionable handler, int command) {
        // A command that is already pending is not sent again. put replaces the stored handler but
        // returns the old one, so the method returns before updateStatus and enqueue, and the
        // reply still goes to the handler in the queued entry.
        Object previous = NetworkThread.pendingCommands.put(new Integer(command), handler);
        if(previous != null) {
            return;
        }

        NetworkThread.gameCallback.updateStatus(command, true);
        this.enqueue(handler, command);
    }
}
