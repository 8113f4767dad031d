/*
 * Decodes a packed binary map record into tiles, warps, NPCs, spawn points and objects, and draws
 * a minimap with 2 pixels per tile and marker icons. loadMap wraps readMap, which reads a
 * bit-packed, run-length tile grid through readBits. The static bitBuffer and bitCount pair holds
 * the bit reader's state and is shared by every decode. While parsing warps, readMap asks the
 * server (request 81) for any target map that is not yet cached. cacheMapData stores the reply
 * under the id modulo 100 and mirrors the filled slots as bits of Game.cacheFlags. isWalkable and
 * getNpcAt answer movement queries against the parsed grid and NPC list.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMap {
	/**
	 * Number of low bits in bitBuffer that readBits has not yet consumed; bitBuffer holds the byte
	 * being read.
	 */
	public static int bitCount = 8;

	public static byte bitBuffer;

	public static boolean needsRefresh;

	public String mapName;

	public short mapId;

	public byte tilesetIndex;

	public byte width;

	public byte height;

	public byte[][] tiles;

	/**
	 * One row of six values per warp; index 4 is a target map id (-1 for none), and indices 2 and
	 * 3 are the tile position that drawMarkers uses.
	 */
	public short[][] warps;

	public String[] warpNames;

	public ActionMenu[] npcs;

	public Vector spawnPoints = new Vector();

	public Vector objects = new Vector();

	private static Cache mapCache = new Cache(16);

	public GameMap() {
	}

	private GameMap(short mapId, byte width, byte height, String mapName) {
		this.mapName = mapName;
		this.mapId = mapId;
		this.width = width;
		this.height = height;
		// The hundreds digit of the id picks the tileset, e.g. id 2345 gives 345 / 100 = 3.
		tilesetIndex = (byte) ((mapId % 1000) / 100);
	}

	public static byte[] getCachedMapData(short cacheId) {
		// Keys are the id modulo 100, so ids 1203 and 2203 share one slot; a miss returns null.
		Object object = mapCache.get(new Short((short) (cacheId % 100)));

		if (object == null) {
			return null;
		}

		return (byte[]) object;
	}

	private static byte readBits(DataInputStream stream, int bitCount)
			throws Exception {
		// Shifts the remaining bits to the top of a byte and keeps the requested count. E.g. with
		// 3 bits left and 8 requested, those 3 land in bits 7-5, the new byte's top 5 bits are
		// ORed into bits 4-0, and 3 bits are left for the next call.
		byte bits = (byte) (((bitBuffer << (8 - GameMap.bitCount)) & 0xFF) >>> (8 - bitCount));

		if (bitCount < GameMap.bitCount) {
			GameMap.bitCount -= bitCount;
		} else if (bitCount > GameMap.bitCount) {
			bitBuffer = stream.readByte();
			GameMap.bitCount = (8 - (bitCount - GameMap.bitCount));
			bits |= (bitBuffer & 0xFF) >>> GameMap.bitCount;
		} else {
			GameMap.bitCount = 0;
		}

		return bits;
	}

	/**
	 * Clears the 176x220 screen and paints each tile as a 2x2 block, using the palette entry at
	 * the signed tile value plus 128.
	 */
	public final void drawTiles(Graphics graphics, int xOffset, int yOffset) {
		graphics.setColor(0);

		graphics.fillRect(0, 0, 176, 220);

		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				int drawX = x * 2 + xOffset;
				int drawY = y * 2 + yOffset;

				graphics.setColor(Game.palette[tiles[x][y] + 128]);

				graphics.fillRect(drawX, drawY, 2, 2);
			}
		}
	}

	public final void drawMarkers(Graphics graphics, int xOffset, int yOffset,
			int offset) {
		for (int i = 0; i < Game.nearbyPlayers.size(); ++i) {
			if (i < Game.nearbyPlayers.size()) {
				int playerId = ((Player) Game.nearbyPlayers.elementAt(i)).id;

				// Each player is placed at the Building that indexOf finds for a probe carrying
				// the player's id, so the match depends on Building.equals.
				Building b = new Building();

				b.id = playerId;

				int index;

				if ((index = Game.buildings.indexOf(b)) != -1) {
					Building temp = (Building) Game.buildings.elementAt(index);

					// The -2 and -4 offsets place the 5-pixel-wide, 8-pixel-tall person icon
					// around the tile's 2x2 block.
					drawPersonIcon(graphics, temp.tileX * 2 + xOffset - 2, temp.tileY
							* 2 + yOffset - 4, 0);
				}
			}
		}

		// The avatar is drawn only on even offsets, so a caller that steps offset each frame makes
		// it blink.
		if (offset % 2 == 0) {
			drawPersonIcon(graphics, Player.avatar.tileX * 2 + xOffset - 2,
					Player.avatar.tileY * 2 + yOffset - 4, 0xffffff);
		}

		if (warps != null) {
			for (int i = 0; i < warps.length; ++i) {
				int warpX = warps[i][2] * 2 + xOffset;
				int warpY = warps[i][3] * 2 + yOffset;

				// Only warps that have a target map id get a portal icon.
				if (warps[i][4] != -1) {
					drawPortalIcon(graphics, warpX - 2, warpY - 2, 0xff0000);
				}
			}
		}

		if (npcs != null) {
			for (int i = 0; i < npcs.length; ++i) {
				drawPersonIcon(graphics, npcs[i].tileX * 2 + xOffset - 2,
						npcs[i].tileY * 2 + yOffset - 4, 0x0a6cc6);
			}
		}

		// Legend along the bottom of the screen, using the same colours as above: white for self,
		// blue for NPCs, red for portals.
		graphics.setColor(0xffffff);

		drawPersonIcon(graphics, 8, 204, 0xffffff);

		graphics.drawString(":自己", 15, 203, 0);

		graphics.setColor(0x0a6cc6);

		drawPersonIcon(graphics, 58, 204, 0x0a6cc6);

		graphics.drawString(":NPC", 65, 203, 0);

		graphics.setColor(0xff0000);

		drawPortalIcon(graphics, 108, 206, 0xff0000);

		graphics.drawString(":传送点", 115, 203, 0);
	}

	/**
	 * Draws a 7x7 octagon outline whose corners are single-pixel dots.
	 */
	private static void drawPortalIcon(Graphics graphics, int drawX,
			int drawY, int color) {
		graphics.setColor(color);

		graphics.drawLine(drawX + 2, drawY, drawX + 5, drawY);
		graphics.drawLine(drawX + 2, drawY + 6, drawX + 5, drawY + 6);

		graphics.drawLine(drawX + 1, drawY + 1, drawX + 1, drawY + 1);
		graphics.drawLine(drawX + 1, drawY + 5, drawX + 1, drawY + 5);
		graphics.drawLine(drawX + 5, drawY + 1, drawX + 5, drawY + 1);
		graphics.drawLine(drawX + 5, drawY + 5, drawX + 5, drawY + 5);

		graphics.drawLine(drawX, drawY + 2, drawX, drawY + 5);
		graphics.drawLine(drawX + 6, drawY + 2, drawX + 6, drawY + 5);
	}

	/**
	 * Draws a 5-pixel-wide, 8-pixel-tall figure outline whose base line joins its two legs.
	 */
	private static void drawPersonIcon(Graphics graphics, int drawX, int drawY,
			int color) {
		graphics.setColor(color);

		graphics.drawLine(drawX + 2, drawY, drawX + 2, drawY);

		graphics.drawLine(drawX + 1, drawY + 1, drawX + 1, drawY + 1);
		graphics.drawLine(drawX + 3, drawY + 1, drawX + 3, drawY + 1);

		graphics.drawLine(drawX, drawY + 2, drawX, drawY + 4);
		graphics.drawLine(drawX + 4, drawY + 2, drawX + 4, drawY + 4);

		graphics.drawLine(drawX + 1, drawY + 4, drawX + 1, drawY + 7);
		graphics.drawLine(drawX + 3, drawY + 4, drawX + 3, drawY + 7);

		graphics.drawLine(drawX + 1, drawY + 7, drawX + 3, drawY + 7);
	}

	/**
	 * Reads the sections in a fixed order: name, warps, grid size and flags, run-length tiles,
	 * NPCs, named spawn groups, object groups, then warp names. Any change to the record layout
	 * must keep this order.
	 */
	private static GameMap readMap(DataInputStream dis, short mapId)
			throws Exception {
		GameMap map = null;

		byte warpCount;

		String mapName = Game.readString(dis);

		// cacheIds[0] counts the ids queued after it, so the array has one more slot than there
		// are warps.
		short[] cacheIds = new short[(warpCount = dis.readByte()) + 1];

		short[][] warps = new short[warpCount][6];

		short lastCacheId = -1;

		for (int i = 0; i < warps.length; ++i) {
			for (int j = 0; j < 6; ++j) {
				if (j == 4) {
					warps[i][j] = dis.readShort();

					// A target is queued only if it is another real map, not yet cached, and
					// different from the id queued just before it; only consecutive duplicates are
					// filtered.
					if (warps[i][j] != mapId && warps[i][j] != -1
							&& lastCacheId != warps[i][j]
							&& getCachedMapData(warps[i][j]) == null) {
						cacheIds[0] += 1;

						cacheIds[cacheIds[0]] = (lastCacheId = warps[i][j]);
					}
				} else {
					warps[i][j] = (short) dis.readByte();
				}
			}
		}

		if (cacheIds[0] > 0) {
			Game.sendRequest(cacheIds, 81);
		}

		int mapWidth = dis.readByte();

		int mapHeight = dis.readByte();

		// High bit selects the tile layout, low seven bits give the run length bit width
		byte flags = dis.readByte();

		boolean swapXY = (flags & 0xFF) >>> 7 == 1;

		byte[][] tiles;

		// In both layouts the first tile index runs over map.width, as drawTiles and isWalkable
		// expect. The flag only decides whether the stream's outer loop fills the first index or
		// the second.
		if (swapXY) {
			tiles = new byte[mapWidth][mapHeight];
			map = new GameMap(mapId, (byte) mapWidth, (byte) mapHeight, mapName);
		} else {
			tiles = new byte[mapHeight][mapWidth];
			map = new GameMap(mapId, (byte) mapHeight, (byte) mapWidth, mapName);
		}

		map.warps = warps;

		int bitSize = flags & 0x7f;

		byte tile = 0;
		int count = 0;

		// Resets the bit reader so the first tile read starts on a fresh byte. Bits left over in
		// the last tile byte are dropped, because later fields are read straight from the stream.
		bitCount = 0;

		// Run length encoded tiles
		for (int y = 0; y < mapWidth; ++y) {
			for (int x = 0; x < mapHeight; ++x) {
				if (count == 0) {
					tile = readBits(dis, 8);

					// A byte with the high bit set is a single tile holding its low seven bits.
					// Otherwise the byte is the tile value, followed by a bitSize-bit field; the
					// run is 2 plus that field, e.g. tile 5 then bits 011 with bitSize 3 fills 5
					// cells.
					if (((tile >>> 7) & 1) == 1) {
						count = 1;
						tile &= ~0x80;
					} else {
						count = 2 + readBits(dis, bitSize);
					}
				}

				--count;
				if (swapXY) {
					// Cells start at 0, so each one ends up holding -(tile + 1); tile 0 is stored
					// as -1, which drawTiles maps to palette entry 127.
					tiles[y][x] -= tile + 1;
				} else {
					tiles[x][y] -= tile + 1;
				}
			}
		}

		map.tiles = tiles;

		ActionMenu[] npcs = new ActionMenu[dis.readByte()];

		for (int i = 0; i < npcs.length; ++i) {
			npcs[i] = new ActionMenu();
			npcs[i].serverId = dis.readShort();
			npcs[i].name = Game.readString(dis);
			npcs[i].kind = dis.readByte();
			npcs[i].tileX = dis.readByte();
			npcs[i].tileY = dis.readByte();

			// Registering each NPC by server id is what lets findNpc resolve it.
			ActionMenu.sharedCache.put(new Short(npcs[i].serverId), npcs[i]);
		}

		map.npcs = npcs;

		byte kindCount = dis.readByte();

		String monsterName;

		byte monsterLevel = 0;

		Marker marker;

		for (int i = 0; i < kindCount; ++i) {
			monsterName = Game.readString(dis);
			monsterLevel = dis.readByte();
			// bitCount is reused here as the group size, so the bit reader's state does not
			// survive past the tile section.
			bitCount = dis.readByte();

			for (int j = 0; j < bitCount; ++j) {
				(marker = new Marker()).label = monsterName;
				marker.kind = monsterLevel;
				marker.id = dis.readShort();
				marker.x = dis.readByte();
				marker.y = dis.readByte();

				map.spawnPoints.addElement(marker);
			}
		}

		kindCount = dis.readByte();

		for (int i = 0; i < kindCount; ++i) {
			monsterLevel = dis.readByte();
			bitCount = dis.readByte();

			for (int j = 0; j < bitCount; ++j) {
				(marker = new Marker()).kind = monsterLevel;
				marker.id = dis.readShort();
				marker.x = dis.readByte();
				marker.y = dis.readByte();

				map.objects.addElement(marker);
			}
		}

		// tile is reused as the warp count; one name is read per warp row.
		tile = (byte) map.warps.length;

		map.warpNames = new String[tile];

		for (int i = 0; i < tile; ++i) {
			map.warpNames[i] = Game.readString(dis);
		}

		return map;
	}

	/**
	 * Returns null when the data is null, truncated or otherwise throws while parsing, since the
	 * exception is swallowed.
	 */
	public static GameMap loadMap(byte[] cacheData, short mapId) {
		DataInputStream dis = null;

		GameMap map = null;

		try {
			dis = new DataInputStream(new ByteArrayInputStream(cacheData));

			map = readMap(dis, mapId);

			dis.close();
		} catch (Exception ex) {
		}

		return map;
	}

	/**
	 * Stores the raw map bytes under the id modulo 100 and sets bit (id % 100 - 1) of
	 * Game.cacheFlags, e.g. id 1205 sets bit 4. A non-null result from put is treated as a Short
	 * id, and that id's bit is cleared.
	 */
	public static void cacheMapData(short cacheId, byte[] data) {
		Object object = mapCache.put(
				new Short((short) (cacheId % 100)), data);

		int count = cacheId % 100;

		Game.cacheFlags |= (1L << (count - 1));

		if (object != null) {
			count = ((Short) object).shortValue();

			Game.cacheFlags &= ~(1L << (count % 100 - 1));
		}
	}

	/**
	 * Blocks cells out of range, each NPC's tile and the tile just above it, and any tile whose
	 * type entry in this tileset has 20 in column 1. Tile values past the end of the tileset table
	 * are also blocked.
	 */
	public final boolean isWalkable(int x, int y) {
		if (x >= 0 && y >= 0 && x < width && y < height) {
			if (npcs != null) {
				for (int i = 0; i < npcs.length; ++i) {
					if (x == npcs[i].tileX && y == npcs[i].tileY) {
						return false;
					}

					if (x == npcs[i].tileX && y == npcs[i].tileY - 1) {
						return false;
					}
				}
			}

			byte tile;

			if ((tile = tiles[x][y]) + 128 < Game.tileTypes[tilesetIndex].length) {
				switch (Game.tileTypes[tilesetIndex][tile + 128][1]) {
				case 20: {
					return false;
				}

				default: {
					return true;
				}
				}
			}
		}

		return false;
	}

	/**
	 * Returns the first NPC in array order that stands within one tile of the position on both
	 * axes, diagonals included.
	 */
	public final ActionMenu getNpcAt(int x, int y) {
		if (npcs == null) {
			return null;
		}

		for (int i = 0; i < npcs.length; ++i) {
			if (Math.abs(x - npcs[i].tileX) <= 1
					&& Math.abs(y - npcs[i].tileY) <= 1) {
				return npcs[i];
			}
		}

		return null;
	}

	public static ActionMenu findNpc(short npcId) {
		Object object = ActionMenu.sharedCache.get(new Short(npcId));

		if (object == null) {
			return null;
		}

		return (ActionMenu) object;
	}

	/**
	 * Clears the spawn and object lists and the static refresh flag; tiles, warps and NPCs stay in
	 * place.
	 */
	public final void reset() {
		needsRefresh = false;

		spawnPoints.removeAllElements();

		objects.removeAllElements();
	}
}
