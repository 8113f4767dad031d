/*
 * Builds map bytes by hand and checks what GameMap.loadMap decodes from them. A bit writer and a
 * DataOutputStream append to the same ByteArrayOutputStream, so header and tiles must be called in
 * that order. Bits must also be flushed before any whole-byte write, or the two streams fall out
 * of step. The tile section is packed most significant bit first, as StandInServer.encode packs
 * it. The tests cover both fill orders picked by the flags byte, input that stops early, and which
 * tiles can be walked on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** GameMap.loadMap on map bytes made here, in the layout readMap decodes. */
public class GameMapTest {

    /** Bits, most significant first, then whole bytes. */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * DataOutputStream writes through to bytes, so its bytes and the bit writer's land in the
     * buffer in call order.
     */
    private final DataOutputStream out = new DataOutputStream(bytes);
    /**
     * bitValue holds the bits of the byte being filled and bitCount how many there are, 0 to 7
     * between calls.
     */
    private int bitValue, bitCount;

    /**
     * Appends the low count bits of value, highest first, and writes a byte to the buffer at every
     * eighth bit. For example, bits(2, 8) emits 0x02 at once, and a following bits(1, 3) leaves
     * bitValue 1 with bitCount 3.
     */
    private void bits(int value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            bitValue = (bitValue << 1) | ((value >> i) & 1);
            if (++bitCount == 8) {
                bytes.write(bitValue);
                bitValue = bitCount = 0;
            }
        }
    }

    /**
     * Pads the unfinished byte with zeros at the low end, so three pending bits 001 become 0x20.
     * Without this call those bits would never reach the buffer.
     */
    private void flushBits() {
        if (bitCount > 0) {
            bytes.write(bitValue << (8 - bitCount));
            bitValue = bitCount = 0;
        }
    }

    /** Name, one warp to target, a 3 x 2 grid header, then the tiles the caller writes. */
    private void header(int target, int flags) throws Exception {
        // The name, then a warp count of 1. The warp follows as arrival x 1, arrival y 1, x 2, y
        // 0, a short target map and a target warp byte.
        out.writeUTF("测试");
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(2);
        out.writeByte(0);
        out.writeShort(target);
        out.writeByte(0);
        // Width 3 and height 2, then the flags byte. Its high bit selects the fill order (the
        // second test shows the swap), and its low bits give the run-count width, 3 bits in
        // tiles().
        out.writeByte(3);
        out.writeByte(2);
        out.writeByte(flags);
    }

    /** Six tiles, then the NPC, the spawn point, the object and the warp name. */
    private void tiles() throws Exception {
        // The six tiles add up to 8 + 3 + 8 + 8 + 3 = 30 bits, which flushBits pads to 4 bytes.
        bits(2, 8);
        bits(1, 3); // a run of 1 + 2 = 3 tiles of type 2
        // With the high bit set, the byte is a single tile and no run count follows.
        bits(0x80 | 4, 8); // one tile of type 4
        bits(0, 8);
        bits(0, 3); // a run of 2 tiles of type 0
        flushBits();
        // One NPC: id 7, its name, kind -1 and its tile (1, 1).
        out.writeByte(1);
        out.writeShort(7);
        out.writeUTF("长老");
        out.writeByte(-1);
        out.writeByte(1);
        out.writeByte(1);
        // One spawn point: its label, kind 3, a byte 1, id 501 and tile (2, 0).
        out.writeByte(1);
        out.writeUTF("野狼");
        out.writeByte(3);
        out.writeByte(1);
        out.writeShort(501);
        out.writeByte(2);
        out.writeByte(0);
        // A byte of 1 that announces objects, the kind 4 the objects get, a count of 1, then
        // object 9 at tile (0, 1).
        out.writeByte(1);
        out.writeByte(4);
        out.writeByte(1);
        out.writeShort(9);
        out.writeByte(0);
        out.writeByte(1);
        // One name per warp ends the data.
        out.writeUTF("城门");
    }

    @Test
    public void decodesRunsSingleTilesAndTheListsAfterThem() throws Exception {
        // High fill-order bit set, with 3-bit run counts to match tiles().
        header(100, 0x80 | 3);
        tiles();
        GameMap map = GameMap.loadMap(bytes.toByteArray(), (short) 100);

        assertEquals("测试", map.mapName);
        assertEquals(3, map.width);
        assertEquals(2, map.height);
        assertEquals(1, map.tilesetIndex);
        // Each cell reads back as minus (type + 1): type 2 gives -3, type 4 gives -5 and type 0
        // gives -1. The run of three fills column 0 and spills into tiles[1][0], so runs carry on
        // across columns.
        assertArrayEquals(new byte[] { -3, -3 }, map.tiles[0]);
        assertArrayEquals(new byte[] { -3, -5 }, map.tiles[1]);
        assertArrayEquals(new byte[] { -1, -1 }, map.tiles[2]);
        assertEquals(2, map.warps[0][2]);
        assertEquals(100, map.warps[0][4]);
        assertEquals("城门", map.warpNames[0]);
        assertEquals(1, map.npcs.length);
        assertEquals("长老", map.npcs[0].name);
        assertEquals(-1, map.npcs[0].kind);
        // findNpc is called on the class, so loadMap has to leave NPC 7 where a lookup by id alone
        // can reach it.
        assertTrue(GameMap.findNpc((short) 7) == map.npcs[0]);
        Marker spawn = (Marker) map.spawnPoints.elementAt(0);
        assertEquals("野狼", spawn.label);
        assertEquals(3, spawn.kind);
        assertEquals(501, spawn.id);
        assertEquals(2, spawn.x);
        assertEquals(9, ((Marker) map.objects.elementAt(0)).id);
        assertEquals(4, ((Marker) map.objects.elementAt(0)).kind);
    }

    @Test
    public void withoutTheHighFlagRunsGoAlongTheOtherIndex() throws Exception {
        // The same bytes as the first test, with only the high flag bit cleared.
        header(100, 3);
        tiles();
        GameMap map = GameMap.loadMap(bytes.toByteArray(), (short) 100);

        // the grid is 2 wide and 3 high, filled along the first index
        assertEquals(2, map.width);
        assertEquals(3, map.height);
        // Traced: the six tiles land at [0][0], [1][0], [0][1], [1][1], [0][2] and [1][2], so the
        // single type 4 sits at [1][1] and the run of type 0 fills the last row.
        assertArrayEquals(new byte[] { -3, -3, -1 }, map.tiles[0]);
        assertArrayEquals(new byte[] { -3, -5, -1 }, map.tiles[1]);
    }

    @Test
    public void truncatedOrMissingDataGivesNull() throws Exception {
        header(100, 0x80 | 3);
        // Only the first tile byte follows the header, so decoding runs out of input. The test
        // expects null rather than an exception, and null for null data as well.
        bits(2, 8);
        flushBits();
        assertNull(GameMap.loadMap(bytes.toByteArray(), (short) 100));
        assertNull(GameMap.loadMap(null, (short) 100));
    }

    @Test
    public void wallsNpcsAndTheEdgeAreNotWalkable() throws Exception {
        header(100, 0x80 | 3);
        tiles();
        GameMap map = GameMap.loadMap(bytes.toByteArray(), (short) 100);

        // (2, 0) holds type 0 from the final run of two.
        assertTrue(map.isWalkable(2, 0));
        assertFalse(map.isWalkable(0, 0)); // tile type 2 is a wall in tiles.txt
        assertFalse(map.isWalkable(1, 1)); // the NPC's tile
        assertFalse(map.isWalkable(1, 0)); // the tile above the NPC
        // x 3 is one past a width of 3.
        assertFalse(map.isWalkable(3, 0));
        assertTrue(map.getNpcAt(2, 0) == map.npcs[0]);
    }
}
