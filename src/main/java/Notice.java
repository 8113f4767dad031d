/**
 * A notice pushed by reply 76.
 */
public final class Notice {

    /**
     * The notice's id; the three arrays below carry its content.
     */
    public short id;
    public int[] codes;
    public String[] texts;
    public int[] values;
}
