/*
 * Holds one item's server-supplied definition and renders, stacks and applies it. Definitions are
 * fetched by id through forId, which checks a shared cache and the registry before sending request
 * 45, whose reply read fills in. addTo and removeFrom keep per-item counts in vectors of
 * ItemEntry, and apply and revert add or remove the item's effects on the local player's stats and
 * equipment. Most behaviour is chosen by kind, and data holds kind-specific numbers sent as chars.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Item implements Actionable {
	/**
	 * Both start at -1; drawLabel appends slot when shortVersion is set and slot is not 0.
	 */
	public int slot = -1, lastSlot = -1;

	public int itemId;
	public String label = "???";
	public short kind;
	public byte icon;
	public int quantity;

	public static Vector registry = new Vector(24);
	/**
	 * Filled by read with dataSize/2 chars, so a dataSize of 18 gives 9 entries, the length
	 * drawDetail checks for its packed value at index 8.
	 */
	public char[] data;
	/**
	 * Shared by all items; created only on an item's first detail draw, so later draws reuse
	 * whatever box was created last.
	 */
	public static ScrollTextBox tip;
	public boolean tipShown;

	private static Cache cache = new Cache(64);// 用物品代码为key，物品为value

	public final void drawLabel(Graphics g, int x, int y, boolean shortVersion) {
		String drawStr = label;
		// 加药水处理
		if (data != null && data.length > 0) {
			if (this.kind >= 5 && this.kind <= 7) {
				// Kinds 5 to 7 show data[5] after the label, and kind 20 shows data[0].
				drawStr += "" + (short) this.data[5];
			} else if (this.kind == 20) {
				drawStr += "" + (short) this.data[0];
			}
		}
		if (shortVersion) {
			if (slot != 0) {
				drawStr += "$:" + slot;
			}
		} else {
			if (quantity != 0) {
				drawStr += "$:" + quantity;// 数量区别
			}
		}

		if (this.kind >= 10000 && this.kind < 20000) {
			drawStr += "";
		}
		Game.drawText(g, drawStr, x + 2 + 1, y + 3 + 1, 120 + 1 + 1, 20 - 3, 0xffffff);
	}

	public final void drawIcon(Graphics g, int x, int y) {
		// A negative icon is drawn by its absolute value through iconFor; kind 23 always takes
		// that path.
		if (kind == 23 || icon < 0) {
			Game.drawRegion(g, Game.iconFor((byte) (icon < 0 ? -icon : icon)), x, y, 0, 0, 16, 16);
		} else if (icon > 0) {
			// Seven icons per column of 16-pixel cells: icon 9 gives (8/7)*16 = 16 across and
			// (8%7)*16 = 16 down.
			Game.drawRegion(g, Game.itemSheet, x, y, (icon - 1) / 7 * 16, (icon - 1) % 7 * 16, 16, 16);
		}

	}

	public final void drawDetail(Graphics g, int x, int y) {
		g.setColor(0xF6FF);
		g.drawRect(x + 1, y + 1, 108, 24);
		g.setColor(0xFF0000);
		g.drawRect(x + 2, y + 2, 106, 22);
		g.setColor(0x101F9A);
		g.fillRect(x + 4, y + 4, 103, 19);
		g.setColor(0xFFF600);
		g.drawRect(x + 3, y + 3, 104, 20);
		g.drawLine(x + 22, y + 3, x + 22, y + 21);
		Game.drawSlot(g, x + 4, y + 4);
		drawIcon(g, x + 4, y + 6);
		g.setColor(0xffffff);
		g.drawString(this.label, x + 26, y + 6, 0);
		g.setColor(0xF6FF);
		g.drawRect(x + 1, y + 26, 108, 20);
		g.setColor(0x72FF);
		g.drawRect(x + 2, y + 27, 106, 20);
		g.setColor(0x101F9A);
		g.fillRect(x + 3, y + 28, 105, 19);

		String description = "";
		char[] cellData = null;
		if (kind == 1) {
			description = "";
		} else if (kind == 2)
		{
			// Kinds 2, 3 and 20 return early without data, so the quantity line is not drawn.
			if (data == null || data.length == 0)
				return;

			description = "" + (int) data[0];
		} else if (kind == 3) {
			if (data == null || data.length == 0)
				return;

			description = "" + (int) data[0];
		} else if (kind == 13)
		{
			description = "回到最近大城";
		} else if (kind == 14)
		{
			description = "传送到队长身边";
		} else if (kind == 15)
		{
			description = "";
		} else if (kind == 16) {
			description = "";

		} else if (kind == 17) {
			description = "";
		} else if (kind == 23) {
			description = "";
		} else if (kind == 20)
		{
			if (data == null || data.length == 0)
				return;

			description = ((short) data[0]) + "";
		} else {
			if (kind >= 10000 && kind <= 30000) {
				description = "";
			}
		}

		if (kind == 4 || kind == 5 || kind == 6 || kind == 7) {
			if (data == null || data.length == 0)
				return;

			if (kind == 4) {
				description = "" + (int) data[5] + "";

				cellData = new char[0];

			} else if (kind == 5 || kind == 6 || kind == 7) {
				cellData = data;
			}

			int range = 3, count = 0;
			for (int i = 0; i < 8 && i < cellData.length; i++) {
				if (cellData[i] == 0)
					continue;

				count++;
			}
			// Two cells per row, 13 pixels each: three non-zero cells give 3 + 13 + 13 = 29.
			range += (count / 2) * 13 + 13 * (count % 2);

			if (count > 0) {
				g.setColor(0xF6FF);
				g.drawRect(x + 1, y + 47, 108, range - 2);
				g.setColor(0x72FF);
				g.drawRect(x + 2, y + 48, 106, range - 2 - 2);
				g.setColor(0x101F9A);
				g.fillRect(x + 3, y + 49, 105, range - 2 - 2 - 1);
				int pos = 0;
				for (int i = 0; i < 8 && i < cellData.length; i++) {
					if (cellData[i] == 0)
						continue;

					// Cells alternate between two columns 40 pixels apart; the sprite rectangle
					// comes from cellRects at the cell's original index i, not its position.
					int px = x + 8 + (pos % 2) * 40;
					int py = y + 50 + (pos / 2) * 12;
					Game.drawRegion(g, Game.cellSheet, px, py, Game.cellRects[i][0], Game.cellRects[i][1],
							Game.cellRects[i][2], Game.cellRects[i][3]);
					Game.drawNumber(g, cellData[i], px + 1 + 13, py + 1 + 2, 0xffffff);
					pos++;
				}
			}

			if (data.length == 9) {
				// data[8] packs two values in its high and low bytes: 0x0305 gives hp1 = 3 and hp2
				// = 5, and each is appended only when above zero.
				int hp1 = (data[8] >> 8), hp2 = data[8] - (hp1 << 8);
				if (hp1 > 0) {
					description += "" + hp1;
				}
				if (hp2 > 0) {
					description += "" + hp2;
				}
			}
		} else if (kind != 1 && kind != 2 && kind != 3 && data != null && data.length != 0) {
			// 说明文字框只在首次显示时创建
			if (!tipShown) {
				tipShown = true;
				String text = kind == 20 ? "同等级加20%体力，相差一级分别加减1%的效果"
						: kind == 23 ? new String(data, 0, data.length - 1) : new String(data);
				tip = new ScrollTextBox(x + 2, y + 50, 103, 58);
				tip.replaceText(text);
			}
			g.setColor(0xF6FF);
			g.drawRect(x + 1, y + 47, 108, 58);
			g.setColor(0x72FF);
			g.drawRect(x + 2, y + 48, 106, 56);
			g.setColor(0x101F9A);
			g.fillRect(x + 3, y + 49, 105, 55);
			tip.drawLines(g, 0xffffff);
		}
		g.setColor(0xFFFFFF);
		g.drawString(description + " $:" + quantity, x + 4, y + 30, 0);
	}

	public static Item forId(int id) {
		// Id 0 means no item and is never cached.
		if (id == 0) {
			return null;
		}

		// 增加道具数据缓存
		Integer key = new Integer(id);
		Item result = (Item) cache.get(key);

		if (result == null) {
			result = new Item();
			result.itemId = id;

			// Vector.indexOf calls this probe's equals against each ItemEntry, which matches on
			// itemId.
			int index = registry.indexOf(result);
			if (index != -1) {
				result = ((ItemEntry) registry.elementAt(index)).item;
			} else {
				// The empty probe is cached and returned at once; the reply to request 45 fills
				// its fields through read later.
				Game.network.sendRequest(result, 45);
			}

			cache.put(key, result);
		}

		return result;
	}

	/**
	 * Returns false when a new item would exceed maxSize or a stacked count would pass 99; kind 17
	 * is applied on pickup and never stored.
	 */
	public static boolean addTo(Item item, int plus, Vector vector, int maxSize) {
		int index = vector.indexOf(item);
		if (index == -1) {
			if (vector.size() >= maxSize) {
				return false;
			}

			// 加入
			ItemEntry entry = new ItemEntry();
			entry.item = item;
			entry.count += plus;
			if (item.kind == 17) {
				item.apply();
			} else {
				vector.addElement(entry);
			}
		} else {
			// 在角色已有
			int max = ((ItemEntry) vector.elementAt(index)).count + plus;
			if (max > 99) {
				// 最多99
				return false;
			} else {
				((ItemEntry) vector.elementAt(index)).count += plus;
			}
		}

		return true;
	}

	public static void removeFrom(ItemEntry entry, int plus, Vector vector) {
		if (entry.count == plus) {
			// 正好为0将删除
			if (vector.equals(registry)) {
				cache.put(new Integer(entry.item.itemId), entry.item);
			}

			vector.removeElement(entry);
		} else {
			entry.count -= plus;
		}
	}

	public final void apply() {// 立即作用
		PlayerStats ps = Game.localPlayer.getStats();

		switch (kind) {
		case 2:
			ps.hp += data[0];
			if (ps.hp > ps.maxHp) {
				ps.hp = ps.maxHp;
			}

			break;
		case 3:
			ps.mp += data[0];
			if (ps.mp > ps.maxMp) {
				ps.mp = ps.maxMp;
			}

			break;
		case 4:
			// Only one kind-4 item's bonuses are active: the previous one is reverted before this
			// one's are added.
			if (Player.currentItem != null) {
				Player.currentItem.revert();
			}

			Player.currentItem = this;
			ps.strength += data[0];
			ps.agility += data[1];
			ps.intellect += data[2];
			ps.spirit += data[3];
			ps.wisdom += data[4];

			break;
		case 5:
		case 6:
		// After adding stats, kinds 5 to 7 run on into the case-23 block, so kind 5 lands in
		// equipped[0], 6 in [1], 7 in [2] and 23 in [3].
		case 7: {
			ps.strength += data[0];
			ps.agility += data[1];
			ps.intellect += data[2];
			ps.spirit += data[3];
			ps.wisdom += data[4];

			ps.maxHp += data[6];
			ps.maxMp += data[7];
		}
		case 23: {
			Player.equipped[kind % 5] = this;
		}

			break;
		case 13: {// 回城
			if (Player.avatar.escorting) {
				Game.showMessage(-1, 1, "护送任务中，无法传送", -1);
				return;
			}

			// A map number such as 12012 has equal thousands and last two digits (12 and 12),
			// which the message treats as already being in the main city.
			if ((Game.mapNumber) / 1000 == (Game.mapNumber) % 100) {
				Game.showMessage(-1, 1, "已经在主城，无法传送", -1);
				return;
			}

			// The city map is switched locally only if its data is cached; request 80 is sent
			// either way.
			byte[] mapData = GameMap.getCachedMapData((short) (Game.mapNumber / 1000));
			if (mapData != null) {
				Game.currentMap.reset();
				Game.currentMap = GameMap.loadMap(mapData, (short) (Game.mapNumber / 1000));
				Game.applyMap(Game.currentMap, (byte) 1);
			}

			Game.network.sendRequest(this, 80);
		}
			break;
		case 14: {// 传送到队长身边
			if (Player.avatar.escorting) {
				Game.showMessage(-1, 1, "护送任务中，无法传送", -1);
				return;
			}

			Game.network.sendRequest(this, 82);
		}
			break;
		case 15:
		case 16:
		case 17: {
			Game.network.sendRequest(this, 78);
		}
			break;
		case 20:
			// Adds 20 minus satietyBase plus data[0], then caps at 100: base 2 and data[0] 5 add
			// 23.
			Game.localPlayer.getStats().satiety += 20 - Game.localPlayer.getStats().satietyBase + data[0];
			if( Game.localPlayer.getStats().satiety > 100 ){
				Game.localPlayer.getStats().satiety = 100;
			}
			break;
		}
	}

	public final void revert() {
		PlayerStats ps = Game.localPlayer.getStats();

		switch (kind) {
		case 4: {
			// The item is returned to the cache when its bonus ends.
			cache.put(new Integer(itemId), this);

			ps.strength -= data[0];
			ps.agility -= data[1];
			ps.intellect -= data[2];
			ps.spirit -= data[3];
			ps.wisdom -= data[4];
			Player.currentItem = null;
		}

			break;
		case 5:
		case 6:
		case 7: {
			ps.strength -= data[0];
			ps.agility -= data[1];
			ps.intellect -= data[2];
			ps.spirit -= data[3];
			ps.wisdom -= data[4];

			ps.maxHp -= data[6];
			ps.maxMp -= data[7];
			// Lowering maxHp or maxMp clamps current values; kinds 5 to 7 then run on to clear
			// their equipped slot as case 23 does.
			if (ps.hp > ps.maxHp) {
				ps.hp = ps.maxHp;
			}
			if (ps.mp > ps.maxMp) {
				ps.mp = ps.maxMp;
			}
		}
		case 23: {
			Player.equipped[kind % 5] = null;
		}

			break;
		}
	}

	/**
	 * Equal to an Item or an ItemEntry with the same itemId, which lets Vector lookups compare
	 * items with entries directly.
	 */
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (other instanceof Item) {
			// 在缓存中(HASH)和玩家身上(LIST)进行判定
			return ((Item) other).itemId == itemId;
		} else if (other instanceof ItemEntry) {
			return ((ItemEntry) other).item.itemId == itemId;
		}

		return false;
	}

	public final void write(int action, DataOutputStream dos) throws Exception {
		dos.writeInt(itemId);
		// Request 82 sends the session time, sequence and key after the item id.
		if (action == 82) {
			dos.writeLong(Game.sessionTime);
			dos.writeShort(Game.sessionSeq);
			dos.writeInt(Game.sessionKey);
		}
	}

	public final void read(int action, DataInputStream dis) throws Exception {
		if (action == 82) {
			// The reply to request 82 carries no item data and only sets the resync flag.
			Game.resyncRequired = true;
		} else if (action == 45) {
			kind = dis.readShort();
			itemId = dis.readInt();
			quantity = dis.readShort();
			label = Game.readString(dis);
			icon = dis.readByte();
			short dataSize = dis.readShort();
			// A zero dataSize leaves data unchanged.
			if (dataSize == 0) {
				return;
			}

			data = new char[dataSize / 2];
			for (int i = 0; i < dataSize / 2; i++) {
				data[i] = dis.readChar();
			}
		}
	}
}
