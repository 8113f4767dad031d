/**
 * An avatar on the map, at a tile; Player.avatar is the own one.
 */
public final class Building {

    public int id;
    /**
     * Tile coordinates are bytes, so they range from -128 to 127; Game.walk sets facing 1 on a
     * step right and 3 on a step left.
     */
    public byte tileX, tileY, facing;
    public int targetX, targetY;
    public boolean escorting, grouped, leader, inviteOpen, isPrimary, visible, selected, blocked, locked, hidden,
            enabled, queued;

    public Building() {
    }

    public Building(int id, byte tileX, byte tileY, byte facing, byte step) {
        this.id = id;
        moveTo(tileX, tileY, facing);
    }

    public final void moveTo(byte tileX, byte tileY, byte facing) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.facing = facing;
    }

    /**
     * Equality goes by id alone, so a Vector search such as indexOf or removeElement finds an
     * avatar with the same id wherever it sits.
     */
    public final boolean equals(Object other) {
        return other instanceof Building && ((Building) other).id == id;
    }
}
