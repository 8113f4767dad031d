/*
 * Serializes outgoing requests and parses server replies, keyed by an integer command number.
 * write() picks the case for a command and writes its fields to the stream, taking them from the
 * payload field the caller set beforehand or from shared static state on Game and Player. read()
 * consumes the reply body for the same number and updates that shared state, sometimes sending a
 * follow-up request through Game.network.sendRequest with this codec as listener. Negative numbers
 * on read are server notices or failures. updateStatus() toggles Game.sendEnabled and wakes
 * Game.waitLock as commands change state. The static flags below are shared by every instance.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * 封包编解码处理器——按命令号序列化发送数据，并解析服务器返回的数据。
 */
public final class PacketCodec implements PacketListener {

	/** 连续收到网络错误(-11)的次数，达到阈值后才弹出提示 */
	public static byte retryCount = 0;
	/** 标识登录响应(87)是否已处理，防止重复处理 */
	public static boolean sessionOpen = false;
	/**
	 * Set only by the login reply (read case 87) and not otherwise used in this class.
	 */
	public static byte tribeRank;
	public static byte playerClass;
	/**
	 * Set true once a command 0 reply has rebuilt Game.buildings; nothing in this class resets it.
	 */
	public static boolean listReady = false;

	/** 封包附带的数据，具体类型取决于命令号 */
	public Object payload;

	/**
	 * The caller must set payload to the exact type each case casts to (Form, Integer, int[],
	 * short[], Object[], Byte, Short, SkillInfo or Friend), or a ClassCastException escapes.
	 * Unknown commands write an empty body. Several cases also change local state while encoding,
	 * so calling write has side effects beyond the stream.
	 */
	@Override
	public final void write(int cmd, DataOutputStream out) throws Exception {
		switch (cmd) {
			case 0: {
				// Avatar tile and a facing flag that is 1 only when facing is 1; read case 0 turns
				// a cleared bit back into facing 3.
				out.writeByte(Player.avatar.tileX);
				out.writeByte(Player.avatar.tileY);
				out.writeByte(Player.avatar.facing == 1 ? 1 : 0);
				payload = null;
				break;
			}
			case 1: {
				// ===== 登录请求 =====
				sessionOpen = false;  // 重设标志，允许本次登录响应被处理
				// Form fields are read by position, 0 for nick and 1 for password, and stored into
				// Game.localPlayer and Player.password before sending, so a later command 87
				// resends these same credentials.
				Form formL = (Form) payload;
				Game.localPlayer.nick = ((TextField) formL.get(0)).getString();
				Player.password = ((TextField) formL.get(1)).getString();
				Game.writeString(out, Game.localPlayer.nick);
				Game.writeString(out, Player.password);
				// The version string is "1." followed by Tribe.minorVersion; commands 87 and 102
				// send the same format.
				Game.writeString(out, "1." + Tribe.minorVersion);
				Game.setScreen(1);
				break;
			}
			case 3: {
				// ===== 注册账号请求 =====
				Form formR = (Form) payload;
				Game.localPlayer.nick = ((TextField) formR.get(0)).getString();
				Player.password = ((TextField) formR.get(1)).getString();
				// The third form field is sent as raw text with no validation.
				String accTypeStr = ((TextField) formR.get(2)).getString();
				// Unlike login, the screen is switched before the body is written.
				Game.setScreen(1);
				Game.writeString(out, Game.localPlayer.nick);
				Game.writeString(out, Player.password);
				Game.writeString(out, accTypeStr);
				break;
			}
			case 5: {
				// Only the first two bytes of the array are sent; a shorter array throws.
				byte[] data = (byte[]) payload;
				out.writeByte(data[0]);
				out.writeByte(data[1]);
				break;
			}
			case 10:
			case 14:
			case 16:
			case 21:
			case 24:
			case 30:
			case 65:
			case 85: {
				// An Integer payload goes out as a 4-byte int.
				out.writeInt(((Integer) payload).intValue());
				break;
			}
			case 12:
			case 18:
			case 25:
			case 31:
			case 36:
			case 40:
			case 74:
			case 75:
			case 93: {
				// The id goes out as an int and the second element is cut to one byte, e.g. {5000,
				// 300} sends 5000 then 44, the low byte of 300. Replies to these numbers are
				// parsed as chat-style text in read.
				int[] data = (int[]) payload;
				out.writeInt(data[0]);
				out.writeByte((byte) data[1]);
				break;
			}
			case 15: {
				// Payload is {Integer, String}, sent as an int followed by the string.
				Object[] data = (Object[]) payload;
				out.writeInt(((Integer) data[0]).intValue());
				Game.writeString(out, (String) data[1]);
				break;
			}
			case 22: {
				// The queue size is cut to a byte and the ids come from the first column of
				// Game.pendingProfiles.entries(). The queue is cleared afterwards so the same ids
				// are not asked for twice. Read cases 0 and 11 fill it and read case 22 answers
				// it.
				byte pending = (byte) Game.pendingProfiles.count;
				out.writeByte(pending);
				System.out.println("flashLen:" + pending);
				Object[][] entries = Game.pendingProfiles.entries();
				for (int i = 0; i < pending; i++) {
					out.writeInt(((Integer) entries[i][0]).intValue());
				}
				Game.pendingProfiles.clear();
				break;
			}
			case 23: {
				// Target as a short and its argument as a byte, then the session triple (time as
				// long, sequence as short, key as int) that commands 60, 82 and 86 also append.
				short target = Game.moveRequest[0];
				byte targetArg = (byte) Game.moveRequest[1];
				out.writeShort(target);
				out.writeByte(targetArg);
				out.writeLong(Game.sessionTime);
				out.writeShort(Game.sessionSeq);
				out.writeInt(Game.sessionKey);
				break;
			}
			case 27: {
				out.writeByte(((SkillInfo) payload).id);
				break;
			}
			case 29: {
				Object[] data = (Object[]) payload;
				// Only element 1 is sent. Read case 29 later reads the same payload's element 1 as
				// the new signature, so payload must still hold it when the reply arrives.
				Game.writeString(out, (String) data[1]);
				break;
			}
			case 32: {
				// The current selectedId is followed by the fixed value 20. Read case 38 replaces
				// selectedId, which changes the next request.
				out.writeInt(Game.selectedId);
				out.writeInt(20);
				break;
			}
			case 33:
			case 84: {
				int[] data = (int[]) payload;
				out.writeByte(data[0]);
				break;
			}
			case 38: {
				Game.writeString(out, Game.searchText);
				out.writeInt(Game.selectedId);
				out.writeInt(20);
				break;
			}
			case 39: {
				// Only the first element of the int[] payload is sent.
				out.writeInt(((int[]) payload)[0]);
				break;
			}
			case 41: {
				// writeShort keeps the low 16 bits, e.g. 70000 goes out as 4464.
				out.writeShort(((Integer) payload).intValue());
				break;
			}
			case 47: {
				// The row count is written as a byte. Each row gives an id as int and two byte
				// values. Clearing Game.refreshing afterwards ends the mode in which read case 79
				// only accepts rising values.
				int[][] updates = (int[][]) payload;
				int count = updates.length;
				out.writeByte(count);
				for (int i = 0; i < count; i++) {
					out.writeInt(updates[i][0]);
					out.writeByte(updates[i][1]);
					out.writeByte(updates[i][2]);
				}
				Game.refreshing = false;
				break;
			}
			case 54: {
				out.writeShort(((Integer) payload).shortValue());
				break;
			}
			case 57: {
				out.writeShort(((Friend) payload).friendId);
				break;
			}
			case 58:
			case 99: {
				out.writeByte((byte) ((Integer) payload).intValue());
				break;
			}
			case 59: {
				int[] data = (int[]) payload;
				out.writeShort(data[0]);
				out.writeByte(data[1]);
				break;
			}
			case 60: {
				// Payload is {first value, map id, cost}. The cost is deducted from Player.score
				// before sending, so the local score changes even if the server refuses.
				short[] data = (short[]) payload;
				short mapId = data[1];
				short cost = data[2];
				Player.score -= cost;
				// When the map bytes are already cached, the map is switched locally at once. The
				// request is written either way.
				byte[] cached = GameMap.getCachedMapData(mapId);
				if (cached != null) {
					Game.currentMap.reset();
					Game.currentMap = GameMap.loadMap(cached, mapId);
					Game.applyMap(Game.currentMap, (byte) 0);
				}
				out.writeShort(data[0]);
				out.writeShort(mapId);
				out.writeLong(Game.sessionTime);
				out.writeShort(Game.sessionSeq);
				out.writeInt(Game.sessionKey);
				break;
			}
			case 64:
			case 71: {
				// A Short payload goes out as two bytes.
				out.writeShort(((Short) payload).shortValue());
				break;
			}
			case 66: {
				out.writeBoolean(Player.avatar.locked);
				break;
			}
			case 67: {
				int[] data = (int[]) payload;
				// When data[0] is 100, the second element is sent instead, e.g. {100, 7} sends 7
				// and {3, 7} sends 3. Read case 67 shows its prompt with id 100.
				out.writeByte(data[0] == 100 ? data[1] : data[0]);
				break;
			}
			case 81: {
				// packet[0] holds the count, followed by that many map ids. Read case 81 returns
				// the data for them.
				short[] packet = (short[]) payload;
				out.writeByte(packet[0]);
				for (int i = 0; i < packet[0]; i++) {
					System.out.println("requset 81 mapid:" + packet[i + 1]);
					out.writeShort(packet[i + 1]);
				}
				break;
			}
			case 82: {
				// An Integer id followed by the session triple.
				out.writeInt(((Integer) payload).intValue());
				out.writeLong(Game.sessionTime);
				out.writeShort(Game.sessionSeq);
				out.writeInt(Game.sessionKey);
				break;
			}
			case 86: {
				out.writeLong(Game.sessionTime);
				out.writeShort(Game.sessionSeq);
				out.writeInt(Game.sessionKey);
				break;
			}
			case 87: {
				// Clearing sessionOpen lets the next 87 reply be processed.
				sessionOpen = false;
				// Reuses the credentials stored by the last login or registration form, then sends
				// charData[1] and four single-byte profile fields.
				Game.writeString(out, Game.localPlayer.nick);
				Game.writeString(out, Player.password);
				Game.writeString(out, "1." + Tribe.minorVersion);
				Object[] charData = (Object[]) payload;
				Game.writeString(out, (String) charData[1]);
				out.writeByte(Player.faction);
				out.writeByte(Game.localPlayer.gender);
				out.writeByte(Game.localPlayer.age);
				out.writeByte(Player.rank);
				break;
			}
			case 88: {
				out.writeByte(((Byte) payload).byteValue());
				break;
			}
			case 92: {
				int[] data = (int[]) payload;
				out.writeInt(data[0]);
				out.writeInt(data[1]);
				break;
			}
			case 94: {
				// The pair count is written as a byte, then two ints for each pair.
				int[][] ops = (int[][]) payload;
				int count = ops.length;
				out.writeByte(count);
				for (int i = 0; i < count; i++) {
					out.writeInt(ops[i][0]);
					out.writeInt(ops[i][1]);
				}
				break;
			}
			case 95: {
				out.writeInt(((Integer) payload).intValue());
				break;
			}
			case 96: {
				int[] data = (int[]) payload;
				// Two ints and a trailing byte taken from a three-element int[].
				out.writeInt(data[0]);
				out.writeInt(data[1]);
				out.writeByte(data[2]);
				break;
			}
			case 101: {
				// Same three-field layout as command 3, but the screen is not changed.
				Form formUP = (Form) payload;
				Game.localPlayer.nick = ((TextField) formUP.get(0)).getString();
				Player.password = ((TextField) formUP.get(1)).getString();
				String accTypeUP = ((TextField) formUP.get(2)).getString();
				Game.writeString(out, Game.localPlayer.nick);
				Game.writeString(out, Player.password);
				Game.writeString(out, accTypeUP);
				break;
			}
			case 102: {
				Form formR2 = (Form) payload;
				// Two-field form: nick and a second text field, then the version string.
				Game.localPlayer.nick = ((TextField) formR2.get(0)).getString();
				String accTypeType = ((TextField) formR2.get(1)).getString();
				Game.writeString(out, Game.localPlayer.nick);
				Game.writeString(out, accTypeType);
				Game.writeString(out, "1." + Tribe.minorVersion);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Non-negative cmd values are replies parsed per case. -1, -11, -12 and -10 are server
	 * notices. -3 and every other negative value throw. Any exception, including running out of
	 * input, is shown with the command number, disables sending and is rethrown to the caller.
	 */
	@Override
	public final void read(int cmd, DataInputStream in) throws Exception {
		try {
			if (cmd >= 0) {
				// Any successful reply resets the run of consecutive -11 notices.
				retryCount = 0;
				switch (cmd) {
					case 0: {
						// Rebuilds the visible building list. Each entry is x, y, a flag byte and
						// an int id. Flag bit 0 gives facing (set stays 1, cleared becomes 3).
						// Bits 1 to 7 set selected, visible, blocked, isPrimary, locked, hidden
						// and enabled, in that order.
						Vector buildingsInView = new Vector();
						try {
							// focusBuilding falls back to the avatar when its isPrimary is set. An
							// entry later in the list that is both blocked and primary replaces
							// it.
							Game.focusBuilding = null;
							if (Player.avatar.isPrimary) {
								Game.focusBuilding = Player.avatar;
							}
						} catch (Exception e) {
							Game.showMessage(-1, 1, "clear near error", -1);
						}
						byte entityCount = in.readByte();
						for (int i = 0; i < entityCount; i++) {
							byte tileX = in.readByte();
							byte tileY = in.readByte();
							byte flags = in.readByte();
							int playerId = in.readInt();
							try {
								byte facingDir = (byte)(flags & 1);
								if (facingDir == 0) {
									facingDir = 3;
								}
								// Unknown ids and cached players whose nick ends in "?" are queued
								// for a profile lookup. Unknown ids get no building this round;
								// known ones still do.
								if (Player.findById(playerId) == null) {
									Game.pendingProfiles.put(new Integer(playerId), null);
								} else {
									if (Player.findById(playerId).nick.endsWith("?")) {
										Game.pendingProfiles.put(new Integer(playerId), null);
									}
									// Equality through indexOf decides reuse. A match keeps the
									// existing object, passes it to Game.restoreBuilding at its
									// old tile, then moves it to the new tile.
									Building b = new Building(playerId, tileX, tileY, facingDir, (byte) 0);
									int existingIndex = Game.buildings.indexOf(b);
									if (existingIndex != -1) {
										b = (Building) Game.buildings.elementAt(existingIndex);
										Game.restoreBuilding(b, b.tileX, b.tileY, b.facing);
										b.moveTo(tileX, tileY, facingDir);
									}
									buildingsInView.addElement(b);
									b.selected = (flags & 2) == 2;
									b.visible = (flags & 4) == 4;
									b.blocked = (flags & 8) == 8;
									b.isPrimary = (flags & 16) == 16;
									b.locked = (flags & 32) == 32;
									b.hidden = (flags & 64) == 64;
									b.enabled = (flags & 128) == 128;
									if (b.blocked && b.isPrimary) {
										Game.focusBuilding = b;
									}
									// A selected entry moves its enabled bit into queued,
									// inverted, and is then disabled. Flags 0x82 end with queued
									// false; flags 0x02 end with queued true.
									if (b.selected) {
										b.queued = !b.enabled;
										b.enabled = false;
									}
								}
							} catch (Exception ex) {
								Game.showMessage(-1, 1, "case 0 end" + ex.toString(), -1);
							}
						}
						// Sends command 22, whose write case drains the queue just filled.
						if (Game.pendingProfiles.count > 0) {
							Game.network.sendRequest(this, 22);
						}
						// Contents are replaced in place, so code holding the Game.buildings
						// reference sees the new set.
						Game.buildings.removeAllElements();
						for (int i = 0; i < buildingsInView.size(); i++) {
							Game.buildings.addElement(buildingsInView.elementAt(i));
						}
						listReady = true;
						buildingsInView.removeAllElements();
						break;
					}
					case 2: {
						// Stops the network and marks the tribe instance as disconnected.
						Game.network.requestStop();
						Tribe.instance.connected = false;
						break;
					}
					case 3: {
						Game.showMessage(-1, 1, "注册成功!", -1);
						Game.screenState = 1;
						Game.gameState = 1;
						break;
					}
					case 4: {
						// Builds a fresh BattleScreen. For each unit, hp at or below 0 sets flags
						// to 32 and maxMp is forced to at least 1.
						byte unitCount = in.readByte();
						Game.battle = new BattleScreen();
						for (int i = 0; i < unitCount; i++) {
							Unit u = new Unit();
							u.side = in.readByte();
							u.key = in.readByte();
							u.label = Game.readString(in);
							u.maxHp = in.readShort();
							u.hp = in.readShort();
							if (u.hp <= 0) {
								u.flags = 32;
							}
							u.maxMp = in.readShort();
							if (u.maxMp <= 0) {
								u.maxMp = 1;
							}
							u.mp = in.readShort();
							u.imageIndex = in.readByte();
							// Image index -1 marks the local player's unit. Its key becomes the
							// default target, its side becomes the player side, and its image and
							// baseX come from the local player.
							if (u.imageIndex == -1) {
								BattleScreen.defaultTarget = u.key;
								Game.battle.playerSide = u.side;
								u.imageIndex = Game.localPlayer.age;
								u.baseX = Game.localPlayer.getStats().baseValue;
							}
							u.loadAnimation();
							// Side 3 joins the enemy list; every other side joins the player list.
							Vector dest = (u.side == 3) ? Game.battle.enemyUnits : Game.battle.playerUnits;
							dest.addElement(u);
						}
						Game.battle.layoutUnits();
						Heartbeat.mode = 6;
						Game.gameState = 5;
						Game.screenState = 1;
						break;
					}
					case 7: {
						// Action reply. A short count, cut to a byte, of keys whose current hp, mp
						// and flags are copied from existing units; then a byte count of keys
						// carrying new values. With counts 2 and 3 the arrays hold 5 entries: 0 to
						// 1 from local units, 2 to 4 from the stream.
						byte actionType = in.readByte();
						byte receiveCount = (byte) in.readShort();
						byte[] receivedKeys = new byte[receiveCount];
						for (int r = 0; r < receiveCount; r++) {
							receivedKeys[r] = in.readByte();
						}
						int totalCount = in.readByte() + receiveCount;
						byte[] targetKeys = new byte[totalCount];
						short[] targetHps = new short[totalCount];
						short[] targetMps = new short[totalCount];
						byte[] targetFlags = new byte[totalCount];
						byte[] targetWills = new byte[totalCount];
						for (int r = 0; r < receiveCount; r++) {
							targetKeys[r] = receivedKeys[r];
							// Without a battle the method returns before reading the rest of the
							// body.
							if (Game.battle != null) {
								Unit u = Game.battle.findUnit(targetKeys[r]);
								if (u != null) {
									targetHps[r] = u.hp;
									targetMps[r] = u.mp;
									targetFlags[r] = u.flags;
								}
							} else {
								return;
							}
						}
						for (int r = receiveCount; r < totalCount; r++) {
							targetKeys[r] = in.readByte();
							targetHps[r] = in.readShort();
							targetMps[r] = in.readShort();
							targetFlags[r] = in.readByte();
						}
						if (Game.battle != null) {
							// The battle's result flag is set only when it is not already pending,
							// and only for a negative action type.
							Game.battle.performAction(targetKeys, actionType, receiveCount, targetFlags, targetHps, targetMps, targetWills);
							if (!Game.battle.resultPending) {
								Game.battle.resultPending = actionType < 0;
								break;
							}
						}
						break;
					}
					case 8: {
						// Same field layout as one unit in case 4. The unit is placed at -100,-100
						// until layoutUnits positions it.
						Unit joinUnit = new Unit();
						joinUnit.side = in.readByte();
						joinUnit.key = in.readByte();
						joinUnit.label = Game.readString(in);
						joinUnit.maxHp = in.readShort();
						joinUnit.hp = in.readShort();
						if (joinUnit.hp <= 0) {
							joinUnit.flags = 32;
						}
						joinUnit.maxMp = in.readShort();
						if (joinUnit.maxMp <= 0) {
							joinUnit.maxMp = 1;
						}
						joinUnit.mp = in.readShort();
						joinUnit.imageIndex = in.readByte();
						joinUnit.screenX = -100;
						joinUnit.screenY = -100;
						if (Game.battle == null) {
							return;
						}
						// Side -1 does not add the unit. Its key is passed to performAction with
						// action type -50.
						if (joinUnit.side == -1) {
							if (Game.battle != null) {
								Game.battle.performAction(new byte[]{joinUnit.key}, (byte) -50, (byte) 0, new byte[1], new short[1], new short[1], new byte[1]);
							}
						} else {
							joinUnit.loadAnimation();
							Vector target = (joinUnit.side == 3) ? Game.battle.enemyUnits : Game.battle.playerUnits;
							target.addElement(joinUnit);
							if (Game.battle != null) {
								Game.battle.layoutUnits();
							}
						}
						break;
					}
					case 9: {
						// Single-target update: key, an hp value and one byte placed in the wills
						// slot, applied with action type -100.
						byte[] tk = new byte[1];
						short[] dhp = new short[1];
						short[] dmp = new short[1];
						byte[] df = new byte[1];
						byte[] dw = new byte[1];
						tk[0] = in.readByte();
						dhp[0] = in.readShort();
						dw[0] = in.readByte();
						if (Game.battle != null) {
							Game.battle.performAction(tk, (byte) -100, (byte) 0, df, dhp, dmp, dw);
						}
						break;
					}
					case 11: {
						// Rebuilds the nearby player list. The avatar is primary only when the
						// local player's id comes first. Unknown ids are queued for profiles and
						// loaded through Player.loadById. Repeated ids are skipped.
						byte pCount = in.readByte();
						Game.nearbyPlayers.removeAllElements();
						Player.avatar.isPrimary = false;
						Player.avatar.visible = false;
						for (int i = 0; i < pCount; i++) {
							Player p = null;
							int pId = in.readInt();
							if (pId == Game.localPlayer.id) {
								Player.avatar.isPrimary = (i == 0);
								Player.avatar.visible = true;
								p = Game.localPlayer;
							} else {
								p = Player.findById(pId);
								if (p == null) {
									Game.pendingProfiles.put(new Integer(pId), null);
									p = Player.loadById(pId);
								}
							}
							int existingIdx = Game.nearbyPlayers.indexOf(p);
							if (existingIdx == -1) {
								Game.nearbyPlayers.addElement(p);
							}
						}
						break;
					}
					case 12:
					case 18:
					case 25:
					case 31:
					case 40:
					case 74:
					case 75:
					case 93: {
						int senderId = in.readInt();
						String text = Game.readString(in);
						int space;
						// For commands 12 and 25, text before the first space is registered as a
						// name for the sender, e.g. "Bob hello" adds "Bob". A leading space (index
						// 0) or no space skips this step.
						if ((cmd == 12 || cmd == 25) && (space = text.indexOf(" ")) > 0) {
							String pNick = text.substring(0, space);
							Game.addNamedLine(pNick, senderId);
						}
						Game.showMessage(cmd, senderId, text, 2);
						break;
					}
					case 13: {
						Player.avatar.isPrimary = false;
						Player.avatar.visible = false;
						Game.nearbyPlayers.removeAllElements();
						break;
					}
					case 15: {
						// Takes the first tag in list order that appears in the text. If none
						// matches, cm_type ends at the last index and cm_pos is -1.
						int cm_senderId = in.readInt();
						String cm_text = Game.readString(in);
						String[] cm_labels = {"[密]", "<密>", "<留>", "[留]", "<黑>", "[场]", "[全]", "[部]", "[队]", "[活]", "[贸]"};
						int[] cm_colors = {15142352, 16360995, 16360995, 16360995, 16777215, 16777215, 16777215, 65280, 16048403, 16777215, 16777215};
						int cm_type = 0, cm_pos = 0, cm_i = 0;
						for (cm_i = 0; cm_i < cm_labels.length; cm_i++) {
							cm_pos = cm_text.indexOf(cm_labels[cm_i]);
							cm_type = cm_i;
							if (cm_pos != -1) break;
						}
						// The speaker is taken from index 3 up to the first colon, which fits a
						// three-character tag at the start, e.g. "[全]Tom:hi" gives "Tom".
						int cm_sep = cm_text.indexOf(":");
						if (cm_sep != -1 && cm_pos != -1) {
							String cm_speaker = cm_text.substring(3, cm_sep);
							// Types above 4 register a named line. Types 0 to 4 register a plain
							// line and add the text to history.
							if (cm_type > 4) {
								Game.addNamedLine(cm_speaker, cm_senderId);
							} else {
								Game.addPlainLine(cm_speaker, cm_senderId);
								Game.addHistory(cm_text);
							}
							if (!Game.quietMode) {
								Game.chatLog.addMessage(cm_text, cm_colors[cm_type]);
							}
							// Types 6 and 7 pick a color by Heartbeat.lastTick modulo the list
							// size, e.g. tick 25 gives index 3.
							int cm_colorIdx = cm_type;
							if (cm_type == 6 || cm_type == 7) {
								cm_colorIdx = (byte)(Game.abs((int)(Heartbeat.lastTick % cm_colors.length)));
							}
							// The final flag is true for types 5, 6, 9 and 10.
							Game.addChatMessage(cm_text, 156,
								new int[]{cm_senderId, cm_colors[cm_colorIdx]},
								cm_type > 4 && cm_type < 7 || cm_type > 8);
						} else if (cm_senderId == -2) {
							// Lines without both a tag and a colon go to system chat when the
							// sender is -2, and to the chat log otherwise.
							Game.systemChat.addMessage(cm_text, 0xFF0000);
						} else {
							Game.chatLog.addMessage(cm_text, 0xFF0000);
						}
						break;
					}
					case 19: {
						// Entries are appended, not replaced. Status -1 sends the entry to the
						// blacklist instead of the buddy list.
						byte onlineCount = in.readByte();
						for (int i = 0; i < onlineCount; i++) {
							int bId = in.readInt();
							String bName = Game.readString(in);
							byte bStatus = in.readByte();
							BuddyEntry entry = new BuddyEntry(bId);
							entry.name = bName;
							entry.statusCode = bStatus;
							if (bStatus == -1) {
								Game.addToBlacklist(entry.name, entry.playerId);
							} else {
								Game.buddyList.addElement(entry);
							}
						}
						break;
					}
					case 20: {
						// Updates a known buddy's status; unknown ids are ignored. Status 89
						// selects the first message and any other value the second.
						int noticeId = in.readInt();
						byte noticeType = in.readByte();
						BuddyEntry lookup = new BuddyEntry(noticeId);
						int foundIdx = Game.buddyList.indexOf(lookup);
						if (foundIdx != -1) {
							BuddyEntry found = (BuddyEntry) Game.buddyList.elementAt(foundIdx);
							found.statusCode = noticeType;
							String joinMsg = null;
							if (found.statusCode == 89) {
								joinMsg = "好友 " + found.name + "上线了";
							} else {
								joinMsg = "好友 " + found.name + "离线了";
							}
							Game.chatLog.addMessage(joinMsg, 0xFFFFFF);
						}
						break;
					}
					case 21: {
						Game.localPlayer.read(cmd, in);
						break;
					}
					case 22: {
						// Answers write case 22. A missing player is created and cached under its
						// id, then every profile field is overwritten.
						byte pInfoCount = in.readByte();
						for (int i = 0; i < pInfoCount; i++) {
							int pInfoId = in.readInt();
							String pInfoNick = Game.readString(in);
							String pInfoSig = Game.readString(in);
							String pInfoDesc = Game.readString(in);
							byte pInfoGender = in.readByte();
							byte pInfoAge = in.readByte();
							Player pInfo = Player.findById(pInfoId);
							if (pInfo == null) {
								pInfo = new Player();
								Player.cache.put(new Integer(pInfoId), pInfo);
							}
							pInfo.id = pInfoId;
							pInfo.nick = pInfoNick;
							pInfo.signature = pInfoSig;
							pInfo.description = pInfoDesc;
							pInfo.gender = pInfoGender;
							pInfo.age = pInfoAge;
						}
						break;
					}
					case 23: {
						// Map reply: map number, a byte later passed to applyMap, then an optional
						// map blob whose length counts its 2-byte id. A length of 10 yields an id
						// and 8 data bytes.
						Game.mapNumber = in.readShort();
						byte mapListCount = in.readByte();
						short mapDataLen = in.readShort();
						if (mapDataLen > 0) {
							short mapDataId = in.readShort();
							byte[] mapData = new byte[mapDataLen - 2];
							in.readFully(mapData, 0, mapData.length);
							GameMap.getCachedMapData((short)(Game.mapNumber / 1000));
							GameMap.cacheMapData(mapDataId, mapData);
						}
						// The map is reloaded only when the number changes. currentMap is reset
						// even when no cached bytes exist, in which case it is not replaced.
						if (Game.mapNumber != Game.currentMap.mapId) {
							byte[] mapBytes = GameMap.getCachedMapData(Game.mapNumber);
							Game.currentMap.reset();
							if (mapBytes != null) {
								Game.currentMap = GameMap.loadMap(mapBytes, Game.mapNumber);
								Game.applyMap(Game.currentMap, mapListCount);
							}
						}
						// The particle block is consumed so that the image section after it is
						// read from the right offset.
						short particleLen = in.readShort();
						if (particleLen > 0) {
							byte[] particleData = new byte[particleLen];
							in.readFully(particleData, 0, particleData.length);
						}
						// Each image is decoded with Image.createImage and stored as an icon by
						// id. Zero-length entries are skipped.
						byte imageCount = in.readByte();
						for (int i = 0; i < imageCount; i++) {
							byte imageId = in.readByte();
							short imageLen = in.readShort();
							if (imageLen > 0) {
								byte[] imageData = new byte[imageLen];
								in.readFully(imageData, 0, imageData.length);
								Game.setIcon(imageId, Image.createImage(imageData, 0, imageLen));
							}
						}
						break;
					}
					case 27: {
						SkillInfo si = new SkillInfo();
						si.read(27, in);
						break;
					}
					case 28: {
						// Skills are appended to Game.skills without clearing it.
						byte fSkillCount = in.readByte();
						for (int i = 0; i < fSkillCount; i++) {
							SkillInfo fsi = new SkillInfo();
							fsi.read(28, in);
							Game.skills.addElement(fsi);
						}
						break;
					}
					case 29: {
						// No body is read. The new signature comes from element 1 of the payload
						// set for write case 29.
						Object[] signature = (Object[]) payload;
						Game.localPlayer.signature = (String) signature[1];
						Game.phase = 1;
						break;
					}
					case 32: {
						// Replaces the friend list and stores the two ints into worldX and worldY.
						Game.friendList.removeAllElements();
						Game.worldX = in.readInt();
						Game.worldY = in.readInt();
						byte count = in.readByte();
						for (int i = 0; i < count; i++) {
							int playerId = in.readInt();
							String playerName = Game.readString(in);
							byte status = in.readByte();
							BuddyEntry entry = new BuddyEntry(playerId);
							entry.name = playerName;
							entry.statusCode = status;
							Game.friendList.addElement(entry);
						}
						break;
					}
					case 37: {
						Game.phase = in.readByte();
						Game.localPlayer.signature = Game.readString(in);
						break;
					}
					case 38: {
						// Like case 32, but without status bytes, and selectedId is taken from the
						// server for the next request.
						Game.friendList.removeAllElements();
						Game.selectedId = in.readInt();
						Game.worldY = in.readInt();
						byte count = in.readByte();
						for (int i = 0; i < count; i++) {
							int playerId = in.readInt();
							String playerName = Game.readString(in);
							BuddyEntry entry = new BuddyEntry(playerId);
							entry.name = playerName;
							Game.friendList.addElement(entry);
						}
						break;
					}
					case 41: {
						// The quest list is replaced. Each quest's type byte is read from the
						// stream before its body and passed to Quest.read.
						byte questCount = in.readByte();
						Game.quests.removeAllElements();
						for (int i = 0; i < questCount; i++) {
							Quest q = new Quest();
							q.read(in.readByte(), in);
							Game.quests.addElement(q);
							q.showProgress();
						}
						break;
					}
					case 43: {
						Quest qSingle = new Quest();
						qSingle.read(cmd, in);
						// Status 3 opens a screen for the quest and then marks it 10. Otherwise
						// the quest is added only if an equal one is not already listed.
						if (qSingle.status == 3) {
							Game.screen = Game.openScreen(Game.screen, qSingle, 30);
							qSingle.status = 10;
						} else if (Game.quests.indexOf(qSingle) == -1) {
							Game.quests.addElement(qSingle);
							qSingle.showProgress();
						}
						break;
					}
					case 44: {
						byte regCount = in.readByte();
						for (int i = 0; i < regCount; i++) {
							ItemEntry regEntry = ItemEntry.read(in);
							Item.registry.addElement(regEntry);
						}
						break;
					}
					case 46: {
						// Kinds 8 to 12 carry player values in itemId, e.g. kind 8 sets
						// Player.score to itemId. For kind 12, a positive id sets currentItem only
						// when it is empty. A negative id reverts currentItem when its id equals
						// the absolute value, e.g. -42 reverts item 42.
						ItemEntry incoming = ItemEntry.read(in);
						short cmdType = incoming.item.kind;
						Item iData = incoming.item;
						if (cmdType == 8) {
							Player.score = iData.itemId;
						} else if (cmdType == 9) {
							Player.level = iData.itemId;
						} else if (cmdType == 10) {
							Player.version = iData.itemId;
						} else if (cmdType == 11) {
							Player.pendingDeliveries = incoming.count;
						} else if (cmdType == 12) {
							if (incoming.item.itemId > 0) {
								if (Player.currentItem == null) {
									Player.currentItem = Item.forId(incoming.item.itemId);
								}
							} else if (incoming.item.itemId < 0 && Player.currentItem != null) {
								int removalKey = -incoming.item.itemId;
								if (removalKey == Player.currentItem.itemId) {
									Player.currentItem.revert();
								}
							}
						} else {
							// Kinds below 30000 update the registry. Count 0 removes the entry,
							// another count overwrites it, and a new entry with a positive count
							// is added through Item.addTo with limit argument 24.
							if (cmdType < 30000) {
								int regIdx = Item.registry.indexOf(incoming);
								if (regIdx != -1) {
									if (incoming.count == 0) {
										Item.registry.removeElementAt(regIdx);
									} else {
										ItemEntry existing = (ItemEntry) Item.registry.elementAt(regIdx);
										existing.count = incoming.count;
									}
								} else if (incoming.count > 0) {
									Item.addTo(incoming.item, incoming.count, Item.registry, 24);
								}
							}
							// The quest id is kind modulo 10000, e.g. kind 31005 gives quest 1005.
							// That kind skips the registry and only updates the matching quest
							// item count.
							short qId = (short)(iData.kind % 10000);
							Quest q = Quest.findById(qId);
							if (q != null) {
								for (int qi = 0; qi < q.itemIds.length; qi++) {
									if (q.itemIds[qi] == iData.itemId) {
										q.memberCounts[qi] = incoming.count;
										Game.systemChat.addMessage(q.memberNames[qi] + q.memberCounts[qi] + "/" + q.memberTotals[qi], 0xFF0000);
										break;
									}
								}
								q.showProgress();
							}
						}
						break;
					}
					case 54: {
						// Replaces the recipe list with Friend records and marks it loaded.
						byte friendCount = in.readByte();
						Game.recipesLoaded = true;
						Game.recipes.removeAllElements();
						for (int i = 0; i < friendCount; i++) {
							Friend f = new Friend();
							f.read(in);
							Game.recipes.addElement(f);
						}
						break;
					}
					case 55: {
						// Updates a quest entry in an NPC's menu, where type-0 entries hold a
						// Quest at index 1. Status 5 removes the matching entry. Any other status
						// updates a matching entry or appends a new one. Every change ends with
						// updateState.
						short npcId = in.readShort();
						Quest qq = new Quest();
						qq.read(in.readByte(), in);
						ActionMenu menuGroup = GameMap.findNpc(npcId);
						if (menuGroup != null && menuGroup.entries != null) {
							if (qq.status == 5) {
								for (int i = 0; i < menuGroup.entries.size(); i++) {
									Object[] entry = (Object[]) menuGroup.entries.elementAt(i);
									byte entryType = ((Byte) entry[0]).byteValue();
									if (entryType == 0) {
										Quest qInList = (Quest) entry[1];
										if (qInList.id == qq.id) {
											menuGroup.entries.removeElementAt(i);
											qInList.status = 5;
											menuGroup.updateState();
											return;
										}
									}
								}
								break;
							} else {
								for (int i = 0; i < menuGroup.entries.size(); i++) {
									Object[] entry = (Object[]) menuGroup.entries.elementAt(i);
									byte entryType = ((Byte) entry[0]).byteValue();
									if (entryType == 0) {
										Quest qInList = (Quest) entry[1];
										if (qInList.id == qq.id) {
											qInList.status = qq.status;
											menuGroup.updateState();
											return;
										}
									}
								}
								menuGroup.entries.addElement(new Object[]{new Byte((byte) 0), qq});
								menuGroup.updateState();
								return;
							}
						}
						break;
					}
					case 56: {
						// Marks the NPC menu state 2, then sets the hint and status 2 both on the
						// player's quest and on the NPC menu entry with that id.
						short npcId = in.readShort();
						short questId2 = in.readShort();
						String qHint = Game.readString(in);
						ActionMenu menuGroup = GameMap.findNpc(npcId);
						if (menuGroup != null) {
							menuGroup.state = 2;
						}
						Quest probe = new Quest();
						probe.id = questId2;
						int foundIdx2 = Game.quests.indexOf(probe);
						if (foundIdx2 != -1) {
							Quest foundQuest = (Quest) Game.quests.elementAt(foundIdx2);
							foundQuest.hint = qHint;
							foundQuest.status = 2;
							Game.systemChat.addMessage(foundQuest.title + " 已完成!", 0xFF0000);
						}
						menuGroup = GameMap.findNpc(npcId);
						if (menuGroup != null && menuGroup.entries != null) {
							for (int qi = 0; qi < menuGroup.entries.size(); qi++) {
								Object[] qentry = (Object[]) menuGroup.entries.elementAt(qi);
								byte qtype = ((Byte) qentry[0]).byteValue();
								if (qtype == 0) {
									Quest rq = (Quest) qentry[1];
									if (rq.id == probe.id) {
										rq.hint = qHint;
										rq.status = 2;
										menuGroup.updateState();
										return;
									}
								}
							}
						}
						break;
					}
					case 57: {
						Friend newFriend = new Friend();
						newFriend.read(in);
						// The new record's cost is deducted from the local score.
						Player.score = Player.score - newFriend.cost;
						Game.recipes.addElement(newFriend);
						break;
					}
					case 58: {
						// Form 10 to 12 drops by 8 to 2 to 4, e.g. 11 becomes 3. NPCs whose
						// absolute kind is 2 to 4 get their first menu entry replaced: the
						// matching kind keeps its value and also sends request 26, others get kind
						// + 14 (so 2 and 4 become 16 and 18).
						byte profession = Game.localPlayer.getStats().form;
						if (profession >= 10 && profession <= 12) {
							Game.localPlayer.getStats().form = (byte)(profession - 8);
							for (int i = 0; i < Game.currentMap.npcs.length; i++) {
								int kind = abs(Game.currentMap.npcs[i].kind);
								if (kind >= 2 && kind <= 4 &&
								    Game.currentMap.npcs[i].entries != null) {
									if (kind == Game.localPlayer.getStats().form) {
										Game.currentMap.npcs[i].entries.setElementAt(
											new Object[]{new Byte((byte) kind)}, 0
										);
										Game.network.sendRequest(Game.currentMap.npcs[i], 26);
									} else {
										Game.currentMap.npcs[i].entries.setElementAt(
											new Object[]{new Byte((byte)(kind + 14))}, 0
										);
									}
								}
							}
						} else if ((profession = Player.craft) >= 13 && profession <= 15) {
							// Same pattern for craft 13 to 15, which becomes 5 to 7, with NPC
							// kinds 5 to 7 and request 54 for the match.
							Player.craft = (byte)(profession - 8);
							for (int i = 0; i < Game.currentMap.npcs.length; i++) {
								int kind = abs(Game.currentMap.npcs[i].kind);
								if (kind >= 5 && kind <= 7 &&
								    Game.currentMap.npcs[i].entries != null) {
									if (kind == Player.craft) {
										Game.currentMap.npcs[i].entries.setElementAt(
											new Object[]{new Byte((byte) kind)}, 0
										);
										Game.network.sendRequest(Game.currentMap.npcs[i], 54);
									} else {
										Game.currentMap.npcs[i].entries.setElementAt(
											new Object[]{new Byte((byte)(kind + 14))}, 0
										);
									}
								}
							}
						}
						break;
					}
					case 61: {
						// Marks spawn points by id through Marker equality; ids not on the current
						// map are skipped.
						byte markedSpawnCount = in.readByte();
						for (int i = 0; i < markedSpawnCount; i++) {
							Marker mLookup = new Marker();
							mLookup.id = in.readShort();
							int dIdx = Game.currentMap.spawnPoints.indexOf(mLookup);
							if (dIdx != -1) {
								Marker marker = (Marker) Game.currentMap.spawnPoints.elementAt(dIdx);
								marker.marked = true;
							}
						}
						break;
					}
					case 62: {
						Marker mLookup = new Marker();
						mLookup.id = in.readShort();
						int dIdx = Game.currentMap.spawnPoints.indexOf(mLookup);
						if (dIdx != -1) {
							Marker marker = (Marker) Game.currentMap.spawnPoints.elementAt(dIdx);
							marker.marked = true;
						}
						break;
					}
					case 63: {
						// Clears every spawn point mark on the current map.
						for (int i = 0; i < Game.currentMap.spawnPoints.size(); i++) {
							Marker marker = (Marker) Game.currentMap.spawnPoints.elementAt(i);
							marker.marked = false;
						}
						break;
					}
					case 67: {
						// The prompt is shown with id 100, which write case 67 treats specially
						// when the answer is sent.
						String question = Game.readString(in);
						Game.showMessage(cmd, 100, question, 2);
						break;
					}
					case 68: {
						// Same marking scheme as case 61, applied to map objects instead of spawn
						// points.
						byte objCount = in.readByte();
						for (int i = 0; i < objCount; i++) {
							Marker mgRef = new Marker();
							mgRef.id = in.readShort();
							int refIdx = Game.currentMap.objects.indexOf(mgRef);
							if (refIdx != -1) {
								Marker refMarker = (Marker) Game.currentMap.objects.elementAt(refIdx);
								refMarker.marked = true;
							}
						}
						break;
					}
					case 69: {
						Marker mgRef = new Marker();
						mgRef.id = in.readShort();
						int refIdx = Game.currentMap.objects.indexOf(mgRef);
						if (refIdx != -1) {
							Marker refMarker = (Marker) Game.currentMap.objects.elementAt(refIdx);
							refMarker.marked = true;
						}
						break;
					}
					case 70: {
						for (int i = 0; i < Game.currentMap.objects.size(); i++) {
							Marker refMarker = (Marker) Game.currentMap.objects.elementAt(i);
							refMarker.marked = false;
						}
						break;
					}
					case 72: {
						// Only has an effect during game state 5.
						if (Game.gameState == 5) {
							Game.screenState = 3;
						}
						break;
					}
					case 76: {
						// A notice is stored only when it has at least one code. Its values array
						// has the same length and is left at zero here.
						Notice notice = new Notice();
						notice.id = in.readShort();
						byte codeCount = in.readByte();
						if (codeCount > 0) {
							notice.codes = new int[codeCount];
							notice.texts = new String[codeCount];
							notice.values = new int[codeCount];
							for (int i = 0; i < codeCount; i++) {
								notice.codes[i] = in.readInt();
								notice.texts[i] = Game.readString(in);
							}
							Game.notices.addElement(notice);
						}
						break;
					}
					case 79: {
						// While Game.refreshing is set, values are only raised; otherwise they are
						// replaced. Energy and happiness are then capped at their maximums;
						// satiety is not capped.
						byte oldSatiety = Game.localPlayer.getStats().satiety;
						PlayerStats stats = Game.localPlayer.getStats();
						byte satiety = in.readByte();
						short energy = in.readShort();
						short happiness = in.readShort();
						if (Game.refreshing) {
							if (Game.localPlayer.getStats().satiety < satiety) {
								Game.localPlayer.getStats().satiety = satiety;
							}
							if (stats.energy < energy) {
								stats.energy = energy;
							}
							if (stats.happiness < happiness) {
								stats.happiness = happiness;
							}
						} else {
							Game.localPlayer.getStats().satiety = satiety;
							stats.energy = energy;
							stats.happiness = happiness;
						}
						if (stats.energy > stats.maxEnergy) {
							stats.energy = stats.maxEnergy;
						}
						if (stats.happiness > stats.maxHappiness) {
							stats.happiness = stats.maxHappiness;
						}
						// The warning fires when satiety falls below 60 and below its old value,
						// e.g. 62 to 58 warns, while 58 to 58 does not.
						if (Game.localPlayer.getStats().satiety < 60 && Game.localPlayer.getStats().satiety < oldSatiety) {
							Game.systemChat.addMessage("宝宝：主人，我饿得打不动了，喂我点饲料好吗？！！", 0xFF0000);
						}
						break;
					}
					case 81: {
						// Each blob's length counts its 2-byte id, so the data array is two bytes
						// shorter.
						byte mapCount = in.readByte();
						for (int i = 0; i < mapCount; i++) {
							short mapLength = in.readShort();
							if (mapLength > 0) {
								short mapId = in.readShort();
								byte[] mapData;
								System.out.println("81 mapid" + mapId + "len :" + mapLength);
								mapData = new byte[mapLength - 2];
								in.readFully(mapData, 0, mapData.length);
								GameMap.cacheMapData(mapId, mapData);
							}
						}
						break;
					}
					case 83: {
						Player.avatar.enabled = in.readBoolean();
						break;
					}
					case 86: {
						// Item 0 reverts the current item, and another id sets it only when none
						// is held. The avatar and nearby players are cleared.
						int itemId = in.readInt();
						short mapNumber = in.readShort();
						if (itemId == 0) {
							if (Player.currentItem != null) {
								Player.currentItem.revert();
							}
						} else {
							if (Player.currentItem == null) {
								Player.currentItem = Item.forId(itemId);
							}
						}
						Player.avatar.isPrimary = false;
						Player.avatar.visible = false;
						Game.nearbyPlayers.removeAllElements();
						if (Game.mapNumber != mapNumber) {
							// A different map number resends command 86 with the session triple.
							Game.network.sendRequest(this, 86);
						}
						for (int i = 0; i < Game.quests.size(); i++) {
							Quest quest = (Quest) Game.quests.elementAt(i);
							// Quests with negative ids are removed. Stepping i back keeps the
							// index on the element that shifted into the removed slot.
							if (quest.id < 0) {
								Game.quests.removeElementAt(i);
								--i;
							}
						}
						break;
					}
					case 87:
						// Only the first 87 reply is processed until write case 1 or 87 clears
						// sessionOpen again.
						if (sessionOpen) return;
						sessionOpen = true;
						// Eight bytes are read into Buffer.HEADER before the profile fields.
						in.readFully(Buffer.HEADER, 0, 8);
						Game.localPlayer.nick = "";
						Game.localPlayer.id = in.readInt();
						Player.avatar.id = Game.localPlayer.id;
						Game.isAdmin = in.readBoolean();
						Game.mapNumber = in.readShort();
						tribeRank = in.readByte();
						playerClass = in.readByte();
						Player.score = in.readInt();
						Player.level = in.readInt();
						Player.version = in.readInt();
						Player.craft = in.readByte();
						// Version is forced to at least 1.
						if (Player.version <= 0) {
							Player.version = 1;
						}
						Game.phase = in.readByte();
						Player.pendingDeliveries = in.readByte();
						Player.hp = in.readInt();
						Player.mp = in.readInt();
						Player.attack = in.readInt();
						Player.defense = in.readInt();
						Player.speed = in.readInt();
						Player.luck = in.readInt();
						Player.titleText = Game.readString(in);
						Player.guildName = Game.readString(in);
						Player.motto = Game.readString(in);
						// Target coordinates -1 leave the avatar with no target.
						Player.avatar.targetX = -1;
						Player.avatar.targetY = -1;
						// The current map is applied with list value -1 before switching to game
						// state 10.
						Game.applyMap(Game.currentMap, (byte) -1);
						Game.gameState = 10;
						Game.screenState = 3;
						break;
					case 90: {
						NetworkThread.onlineHost = Game.readString(in);
						System.out.println("HttpConnector.Url： " + NetworkThread.onlineHost);
						break;
					}
					case 91:
					case 99: {
						// Replaces the entry list with the received strings.
						Game.entryList.removeAllElements();
						byte listCount = in.readByte();
						for (int i = 0; i < listCount; i++) {
							String entry = Game.readString(in);
							Game.entryList.addElement(entry);
						}
						break;
					}
					case 95: {
						// Items are appended to Game.itemList. A negative icon sets kind 23.
						byte wareCount = in.readByte();
						for (int i = 0; i < wareCount; i++) {
							int itemId = in.readInt();
							String itemName = Game.readString(in);
							byte itemIcon = in.readByte();
							byte itemCount = in.readByte();
							int itemSlot = in.readInt();
							ItemEntry ie = new ItemEntry();
							ie.count = itemCount;
							ie.item = new Item();
							ie.item.itemId = itemId;
							ie.item.label = itemName;
							ie.item.icon = itemIcon;
							ie.item.slot = itemSlot;
							if (ie.item.icon < 0) {
								ie.item.kind = 23;
							}
							Game.itemList.addElement(ie);
						}
						break;
					}
					case 97: {
						// Types 1 to 4 set one profile text; any other type is read and ignored.
						byte cType = in.readByte();
						String cValue = Game.readString(in);
						if (cType == 1) {
							Player.titleText = cValue;
						} else if (cType == 2) {
							Player.guildName = cValue;
						} else if (cType == 3) {
							Player.motto = cValue;
						} else if (cType == 4) {
							Game.localPlayer.description = cValue;
						}
						break;
					}
					case 98: {
						// Indexes 1 to 6 select the stat to set; other indexes are read and
						// ignored.
						byte attrIndex = in.readByte();
						int attrValue = in.readInt();
						if (attrIndex == 1) {
							Player.hp = attrValue;
						} else if (attrIndex == 2) {
							Player.mp = attrValue;
						} else if (attrIndex == 3) {
							Player.attack = attrValue;
						} else if (attrIndex == 4) {
							Player.defense = attrValue;
						} else if (attrIndex == 5) {
							Player.speed = attrValue;
						} else if (attrIndex == 6) {
							Player.luck = attrValue;
						}
						break;
					}
					case 100: {
						// Step 0 clears selected. Steps 1 and 2 set selected with queued true or
						// false. Any other step sets only selected.
						byte step = in.readByte();
						System.out.println("100:" + step);
						if (step == 0) {
							Player.avatar.selected = false;
						} else {
							Player.avatar.selected = true;
							if (step == 1) {
								Player.avatar.queued = true;
							} else if (step == 2) {
								Player.avatar.queued = false;
							}
						}
						break;
					}
				}
			} else if (cmd == -1) {
				// ===== 服务器返回的错误消息，弹出提示 =====
				String errMsg = Game.readString(in);
				// The server text is shown with a return label appended.
				if (errMsg != null) {
					Game.showMessage(-1, 1, errMsg + "\r\n                   返回", -1);
				}
			} else {
				// Counts consecutive network notices. In game state 10 the count jumps to 100 so
				// the message shows at once; otherwise it shows from the fifth notice in a row.
				// The text is read each time so the stream stays aligned.
				if (cmd == -11) {
					retryCount = (byte)(retryCount + 1);
					if (Game.gameState == 10) {
						retryCount = 100;
					}
					String retryMsg = Game.readString(in);
					if (retryCount >= 5) {
						// 连续错误达到阈值后才弹出错误消息
						Game.showMessage(-11, 1, retryMsg + "\r\n                   返回", -1);
					}
				} else if (cmd == -12) {
					// The message is shown and the game moves to state 11.
					String kickMsg = Game.readString(in);
					Game.showMessage(-1, 1, kickMsg + "\r\n                   返回", -1);
					Game.gameState = 11;
					Game.screenState = 1;
				} else if (cmd == -10) {
					// The text is read and discarded. An unfinished battle in game state 5
					// switches screenState to 3.
					Game.readString(in);
					if (Game.battle != null && !Game.battle.battleEnded && Game.gameState == 5) {
						Game.screenState = 3;
					}
				} else if (cmd == -3) {
					// Both throws land in the catch below, which reports the failure and rethrows
					// it.
					throw new Exception("网络异常！");
				} else {
					throw new Exception("本地异常！");
				}
			}
		} catch (Exception err) {
			// The message is shown, sending is turned off, and the same exception is rethrown.
			String errDetail = err.toString();
			Game.showMessage(-1, 1, errDetail + "cmd: " + cmd, -1);
			Game.sendEnabled = false;
			throw err;
		}
	}

	/**
	 * Commands 0 and 6 wake one thread waiting on Game.waitLock when active is false. The listed
	 * commands enable sending and reset lastActionTime when active, and disable sending when not.
	 * Other commands are ignored.
	 */
	@Override
	public final void updateStatus(int cmd, boolean active) {
		switch (cmd) {
			case 0:
			case 6:
				if (!active) {
					synchronized (Game.waitLock) {
						Game.waitLock.notify();
					}
				}
				break;
			case 1:
			case 2:
			case 3:
			case 21:
			case 32:
			case 35:
			case 38:
			case 39:
			case 42:
			case 54:
			case 57:
			case 58:
			case 59:
			case 60:
			case 64:
			case 65:
			case 71:
			case 78:
			case 80:
			case 82:
			case 84:
			case 85:
			case 87:
			case 89:
			case 91:
			case 95:
			case 96:
			case 99:
			case 101:
			case 102:
				if (active) {
					Game.lastActionTime = 0L;
					Game.sendEnabled = true;
				} else {
					Game.sendEnabled = false;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Integer.MIN_VALUE returns itself, because its negation overflows.
	 */
	private static int abs(int n) {
		return n < 0 ? -n : n;
	}
}
