/**
 * The handler that also hears when a command goes out (active) and when its reply is in.
 */
public interface PacketListener extends Actionable {

    /**
     * active tells the sending of cmd apart from the arrival of its reply.
     */
    void updateStatus(int cmd, boolean active);
}
