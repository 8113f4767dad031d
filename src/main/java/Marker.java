/**
 * A spawn point or an object of a map, read by GameMap.readMap.
 */
public final class Marker {

    public String label;
    public byte kind;
    public short id;
    public byte x, y;
    public boolean marked;

    public final boolean equals(Object other) {
        // Markers are equal by id alone; label, kind, position and marked take no part.
        return other instanceof Marker && ((Marker) other).id == id;
    }
}
