/*
 * Declares the two callbacks a queued request needs: one writes its payload under a command
 * number, the other reads the reply under that same number.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A request handler queued on the NetworkThread: write puts its payload for a command into the
 * POST body, read takes the reply to that command.
 */
public interface Actionable {

    void write(int cmd, DataOutputStream out) throws Exception;

    void read(int cmd, DataInputStream in) throws Exception;
}
