/*
 * Logs in as test and moves the avatar with key presses over the city map the server builds. The
 * tests run in name order, and each starts where the last one left the avatar.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Walking in the world view, another player in view, a warp. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    @BeforeClass
    public static void logIn() throws Exception {
        Emulator.logIn("test", "123");
    }

    @Test
    public void aArrowsWalkOnFreeTilesAndStopAtAWall() throws Exception {
        // (42, 14) is the arrival tile of the city's warp 0.
        assertEquals(42, Player.avatar.tileX);
        assertEquals(14, Player.avatar.tileY);
        // Row 13 of column 43 is wall: the east wall has road gaps only at rows 14 and 15.
        Emulator.press(Game.UP);
        assertEquals(13, Player.avatar.tileY);
        Emulator.press(Game.RIGHT); // the wall around the city
        assertEquals(42, Player.avatar.tileX);
        Emulator.press(Game.DOWN);
        assertEquals(14, Player.avatar.tileY);
    }

    @Test
    public void bAnotherPlayerReportedByReplyZeroIsDrawnWhereItStands() throws Exception {
        long other = Emulator.logInOther("guest");
        // guest reports tile (30, 16). The next request 0 from test gets guest back in its list of
        // others on the map.
        Emulator.post(other, 0, (byte) 30, (byte) 16, (byte) 0);
        int id = Emulator.server.accounts.get("guest").id;
        // A probe with only the id set is used to look the building up with indexOf.
        Building probe = new Building();
        probe.id = id;
        Emulator.waitFor(() -> Game.buildings.indexOf(probe) != -1);
        Building seen = (Building) Game.buildings.elementAt(Game.buildings.indexOf(probe));
        assertEquals(30, seen.tileX);
        assertEquals(16, seen.tileY);
        assertEquals("小红", Player.findById(id).nick);
        assertTrue(Game.nearbyPlayers.contains(Player.findById(id)));
    }

    @Test
    public void cStepOnAWarpLoadsItsTargetMapThroughRequest23() throws Exception {
        // From (42, 14) a step right lands on the warp at (43, 14). It leads to 1102, arriving at
        // (1, 10).
        Emulator.press(Game.RIGHT);
        Emulator.waitFor(() -> Game.currentMap.mapId == 1102);
        assertEquals(1102, Game.mapNumber);
        assertEquals("野外", Game.currentMap.mapName);
        assertEquals(1, Player.avatar.tileX);
        assertEquals(10, Player.avatar.tileY);
        // guest stayed on 1101, so nobody else is listed on the field.
        assertTrue(Game.buildings.isEmpty());
    }
}
