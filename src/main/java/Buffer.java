/**
 * The 8-byte header that login reply 87 fills and that every later POST sends first.
 */
public interface Buffer {

    /**
     * Interface fields are static and final, so this one array is shared by all users; only its
     * bytes can change.
     */
    byte[] HEADER = new byte[8];
}
