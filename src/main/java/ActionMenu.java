/*
 * Builds and runs the menu for one server-side object. initialize turns abs(kind) into a list of
 * typed entry rows, drawEntries paints one page of them, and performAction opens a screen, shows a
 * prompt or sends a request for the chosen row. requestUpdate picks a request code from the raw
 * kind and hands this object to Game.network.sendRequest; write and read take the same codes and
 * fill items. items lists live in the static itemCache keyed by serverId, so every menu for the
 * same object shares one list. initialize must run before drawEntries or performAction, since both
 * read entries without a null check.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu for a server-side object identified by serverId. entries holds Object[] rows whose first
 * element is a Byte type, and type 0 rows carry a Quest as the second element. items holds
 * whatever the last request returned: skills, quests, item entries, name/id/level triples or
 * recipes.
 */
public final class ActionMenu implements Actionable {
    /**
     * Sign and magnitude both matter: abs(kind) picks the rows and the request code, and a
     * negative kind also asks the server for quest rows in initialize.
     */
    public byte kind;

    public String name;

    public short serverId;

    public Vector entries;

    public Vector items;

    /**
     * Summary of the quest rows, set by updateState: 2 if any quest has status 2, else 0 if any
     * has status 0, 3, 6 or 7, else 1 if any has status 1, 8 or 10, else -1.
     */
    public byte state = -1;

    /**
     * Lists returned by requests, keyed by serverId as a Short; being static, a list outlives this
     * menu and is reused by any later menu for the same object.
     */
    private static Cache itemCache = new Cache(32);

    public static Cache sharedCache = new Cache(256);

    public static Image badgeImage;

    public static Image iconSheet;

    public byte tileX;

    public byte tileY;

    /**
     * Indexed by type - 23, so its five names serve types 23 to 27, both in drawing and in the
     * confirmation prompt.
     */
    public static String operationNames[] = { "\u9000\u51fa\u90e8\u843d", "\u89e3\u6563\u90e8\u843d",
            "\u5347\u7ea7\u90e8\u843d", "\u6350\u732e2\u5343", "\u6350\u732e1\u4e07" };

    /**
     * Indexed by type - 40 for the seven types 40 to 46.
     */
    public static String ritualNames[] = { "\u62dc\u5e08", "\u7533\u8bf7\u7ed3\u5a5a", "\u7533\u8bf7\u79bb\u5a5a",
            "\u4e3e\u529e\u5a5a\u793c", "\u5f69\u793c\u4efb\u52a1", "\u7231\u795e\u4efb\u52a1",
            "\u8bc1\u5a5a\u4efb\u52a1" };

    /**
     * Indexed by type - 10 for the training types 10 to 15, and by form - 2 or craft - 2 for the
     * trainer pointer types 16 to 21.
     */
    public static String professionNames[] = { "\u529b\u91cf\u578b", "\u667a\u529b\u578b", "\u654f\u6377\u578b",
            "\u836f\u5242\u5e08", "\u94c1\u5320\u5e08", "\u70f9\u996a\u5e08" };

    /**
     * requestUpdate reads this to choose between initializing and refreshing.
     */
    public boolean initialized;


    public final void initialize() {
        if (this.initialized) {
            return;
        }
        // Set before the work so that a second call, including one made through requestUpdate,
        // returns at once.
        this.initialized = true;
        // Existing entries are kept, and the new rows are appended after them.
        if (this.entries == null) {
            this.entries = new Vector(16);
        }
        byte i;
        // Kind 10 or -10 builds no fixed rows and leaves items unset; only the quest request below
        // can still add rows for it.
        if ((i = (byte) Math.abs(this.kind)) != 10) {
            // items is null here when nothing has been cached for this serverId yet.
            this.items = (Vector) ActionMenu.itemCache.get(new Short(this.serverId));
            // The remapping and trainer adjustment run whether or not itemCache holds a list
            // for serverId.
                // Kinds 11-14 open the tribe, war, ranking and marriage menus
                switch (i) {
                    // Kinds other than 11 to 14 keep their own value as the row type.
                    default:
                        break;

                    case 11:
                        i = 22;
                        break;

                    case 12:
                        i = 33;
                        break;

                    case 13:
                        i = 35;
                        break;

                    case 14:
                        i = 40;
                        break;
                }
                // Trainers offer training while no profession is chosen, otherwise point to the player's own trainer
                if ((i & 0xfc) == 4 || (i & 0xfe) == 2) {
                    byte k;
                    // Kinds 2 to 4 compare with the player's form and kinds 5 to 7 with
                    // Player.craft. Zero adds 8 (training rows 10 to 15), a different value adds
                    // 14 (trainer pointers 16 to 21), and an equal value keeps the type. Example:
                    // kind 3 with form 0 gives 11, with form 2 gives 17, and with form 3 stays 3.
                    if ((k = ((i & 0xfe) == 2 || i == 4 ? Game.localPlayer.getStats().form : Player.craft)) == 0) {
                        i += 8;
                    } else if (k != i) {
                        i += 14;
                    }
                }

            // The first row is the remapped type itself; for the four head types it is followed by
            // a fixed set of rows whose insertion order is the display order.
            this.entries.addElement(new Object[] { new Byte(i) });
            // Head row 22 is followed by the operation rows 23 to 27 and then row 28.
            if (i == 22) {
                this.entries.addElement(new Object[] { new Byte((byte) 23) });
                this.entries.addElement(new Object[] { new Byte((byte) 24) });
                this.entries.addElement(new Object[] { new Byte((byte) 25) });
                this.entries.addElement(new Object[] { new Byte((byte) 26) });
                this.entries.addElement(new Object[] { new Byte((byte) 27) });
                this.entries.addElement(new Object[] { new Byte((byte) 28) });
            } else if (i == 33) {
                // Row 34 comes right after the head, then 29, 32, 30 and 31 in that order.
                this.entries.addElement(new Object[] { new Byte((byte) 34) });
                this.entries.addElement(new Object[] { new Byte((byte) 29) });
                this.entries.addElement(new Object[] { new Byte((byte) 32) });
                this.entries.addElement(new Object[] { new Byte((byte) 30) });
                this.entries.addElement(new Object[] { new Byte((byte) 31) });
            } else if (i == 35) {
                this.entries.addElement(new Object[] { new Byte((byte) 38) });
                this.entries.addElement(new Object[] { new Byte((byte) 37) });
                this.entries.addElement(new Object[] { new Byte((byte) 36) });
                this.entries.addElement(new Object[] { new Byte((byte) 39) });
                this.entries.addElement(new Object[] { new Byte((byte) 47) });
            } else if (i == 40) {
                // Head row 40 plus rows 41 to 46 gives one row for each ritualNames entry.
                this.entries.addElement(new Object[] { new Byte((byte) 41) });
                this.entries.addElement(new Object[] { new Byte((byte) 42) });
                this.entries.addElement(new Object[] { new Byte((byte) 43) });
                this.entries.addElement(new Object[] { new Byte((byte) 44) });
                this.entries.addElement(new Object[] { new Byte((byte) 45) });
                this.entries.addElement(new Object[] { new Byte((byte) 46) });
            }
        }
        // Request 41 is sent for every negative kind, including -10; its reply appends type 0 rows
        // and recomputes state.
        if (this.kind < 0) {
            Game.network.sendRequest(this, 41);
        }
    }

    /**
     * Before the first initialize this only initializes. It works on the raw abs(kind), not the
     * remapped type: 2-4 send 26 and 5-7 send 54 when they match profession or Player.craft, 11
     * and 13 send 34, 8 sends 50, 1 sends 52 and 9 sends 53. Other kinds send nothing.
     */
    public final void requestUpdate() {
        if (!this.initialized) {
            this.initialize();
            return;
        }
        byte i;
        // Kind 10 has no request code and never touches the cache.
        if ((i = (byte) Math.abs(this.kind)) == 10) {
            return;
        }
        // The shared list is read again on each refresh, so data fetched by another menu for the
        // same serverId is picked up.
        this.items = (Vector) ActionMenu.itemCache.get(new Short(this.serverId));
        // Only a missing or empty list triggers a request; a filled list is reused as it is,
        // except for kind 8.
        if (this.items == null || this.items.size() == 0) {
            int j = -1;
            switch (i) {
                case 2:
                case 3:
                case 4:
                    // Skills are fetched only when the form equals the kind, the case in which
                    // initialize kept type 2 to 4.
                    if (Game.localPlayer.getStats().form == i) {
                        j = 26;
                    }
                    break;

                case 5:
                case 6:
                case 7:
                    // Recipes likewise need Player.craft to equal the kind, the case in which
                    // initialize kept type 5 to 7.
                    if (Player.craft == i) {
                        j = 54;
                    }
                    break;

                case 11:
                case 13:
                    j = 34;
                    break;

                case 8:
                    j = 50;
                    break;

                case 1:
                    j = 52;
                    break;

                case 9:
                    j = 53;
                    break;
            }
            // Kinds with no code, or a form or craft that does not match, leave items unchanged
            // and send nothing.
            if (j == -1) {
                return;
            }
            // The empty list is cached before the request, so read has a list to fill for codes
            // 34, 50, 52 and 53, which append to items without creating it, and every menu for
            // this serverId sees the result.
            this.items = new Vector();
            ActionMenu.itemCache.put(new Short(this.serverId), this.items);
            Game.network.sendRequest(this, j);
        } else if (i == 8) {
            // Kind 8 refreshes its filled list on every call.
            Game.network.sendRequest(this, 50);
        } else {
            return;
        }
        // After any request the calling thread pauses 500 ms; an interruption is swallowed.
        try {
            Thread.sleep(500L);
        } catch (Exception e) {}
    }

    public final void updateState() {
        int flag = -1;
        // Without entries the previous state is left as it was.
        if (this.entries == null) return;
        int size = this.entries.size();
        // An empty list sets -1 here, and the loop then leaves flag at -1, so the final assignment
        // agrees.
        if (size == 0) {
            this.state = -1;
        }
        for (int k = 0; k < size; k++) {
            Object[] entry;
            // Only type 0 rows carry a Quest; all other rows are skipped.
            if (((Byte) (entry = ((Object[]) this.entries.elementAt(k)))[0]).byteValue() == 0) {
                Quest quest;
                // Status 2 wins outright and ends the scan.
                if ((quest = (Quest) entry[1]).status == 2) {
                    this.state = 2;
                    return;
                }
                // Status 0, 3, 6 or 7 overrides an earlier 1, while 1, 8 or 10 is taken only while
                // nothing has been found. Example: statuses 1 then 3 give flag 1, then 0, so state
                // ends at 0; statuses 8 then 5 give 1, since 5 matches neither group.
                if (quest.status == 3 || quest.status == 0 || quest.status == 6 || quest.status == 7) {
                    flag = 0;
                } else if ((quest.status == 1 || quest.status == 8 || quest.status == 10) &&
                        flag == -1) {
                    flag = 1;
                }
            }
        }
        this.state = (byte) flag;
    }

    public final void drawEntries(Graphics g, int x, int y, int itemIndex) {
        Object[] entry;
        String label = null;
        int[] range;
        // Game.pageRange is called with itemIndex, the entry count and 5; the loop uses range[0]
        // as the first row and range[1] as the exclusive end.
        for (int i = (range = Game.pageRange(itemIndex, this.entries.size(), 5))[0]; i < range[1]; i++) {
            label = null;
            byte type = ((Byte) (entry = (Object[]) this.entries.elementAt(i))[0]).byteValue();
            int entryX = x + 5;
            // Rows are 20 pixels apart, counted from the first row of the page, so row range[0]
            // sits at y. Example: with range[0] at 5, row 7 is drawn at y + 40.
            int entryY = y + (i - range[0]) * 20;
            // The selected row gets Game.selectedMarker; other rows get Game.marker, placed 6
            // pixels further right and 2 lower.
            if (itemIndex == i) {
                g.drawImage(Game.selectedMarker, entryX + 2, entryY, 0);
            } else {
                g.drawImage(Game.marker, entryX + 8, entryY + 2, 0);
            }
            switch (type) {
                case 0:
                    Quest quest;
                    label = (quest = (Quest) entry[1]).title;
                    // Statuses 2, 1 and 0 draw a marker 102 pixels right of the row: badgeImage
                    // for 2, and two different regions of iconSheet for 1 and 0.
                    if (quest.status == 2) {
                        g.drawImage(ActionMenu.badgeImage, entryX + 102, entryY, 0);
                    } else if (quest.status == 1) {
                        Game.drawRegion(g, ActionMenu.iconSheet, entryX + 102, entryY, 6,
                                0, 3, 12);
                    } else if (quest.status == 0) {
                        Game.drawRegion(g, ActionMenu.iconSheet, entryX + 102, entryY, 0,
                                0, 3, 12);
                    } else if (quest.status == 3) {
                        // Statuses 3, 6 and 10 open screen 30 for the quest during drawing and at
                        // once move it to 0, 7 or 8, so the screen opens only once; later frames
                        // draw by the new status, and 7 and 8 draw no marker.
                        Game.screen = Game.openScreen(Game.screen, quest, 30);
                        quest.status = 0;
                    } else if (quest.status == 6) {
                        Game.screen = Game.openScreen(Game.screen, quest, 30);
                        quest.status = 7;
                    } else if (quest.status == 10) {
                        Game.screen = Game.openScreen(Game.screen, quest, 30);
                        quest.status = 8;
                    }
                    break;

                case 1:
                    label = "\u7269\u54c1\u4ea4\u6613";
                    break;

                case 2:
                case 3:
                case 4:
                    label = "\u5b66\u4e60\u6280\u80fd";
                    break;

                case 5:
                    label = "\u5236\u836f\u624d\u662f\u738b\u9053";
                    break;

                case 6:
                    label = "\u88c5\u5907\u9769\u547d\u672c\u94b1";
                    break;

                case 7:
                    label = "\u70f9\u996a\u662f\u79cd\u827a\u672f";
                    break;

                case 8:
                    label = "\u5b58\u53d6\u7269\u54c1";
                    break;

                case 9:
                    label = "\u642d\u4e58\u5217\u8868";
                    break;

                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // Types 10 to 15 map to professionNames 0 to 5 behind a shared prefix.
                    label = "\u4fee\u70bc" + ActionMenu.professionNames[type - 10];
                    break;

                case 16:
                case 17:
                case 18:
                    // Types 16 to 18 ignore the type and use the player's form: form 2 to 4 picks
                    // professionNames 0 to 2, and substring(0, 2) keeps the first two characters.
                    label = "\u53bb\u627e" + ActionMenu.professionNames[Game.localPlayer.getStats().form -
                            2].substring(0, 2) + "\u8bad\u7ec3\u5e08";
                    break;

                case 19:
                case 20:
                case 21:
                    // The same applies to Player.craft, whose values 5 to 7 map to indexes 3 to
                    // 5.
                    label = "\u53bb\u627e" + ActionMenu.professionNames[Player.craft -
                            2].substring(0, 2) + "\u8bad\u7ec3\u5e08";
                    break;

                case 22:
                    label = "\u7ec4\u5efa\u90e8\u843d";
                    break;

                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                    // Types 23 to 27 select operationNames 0 to 4.
                    label = ActionMenu.operationNames[type - 23];
                    break;

                case 28:
                    label = "\u90e8\u843d\u4efb\u52a1";
                    break;

                case 29:
                    label = "\u7533\u8bf7\u653b\u57ce";
                    break;

                case 30:
                    label = "\u9886\u53d6\u7a0e\u6536";
                    break;

                case 31:
                    label = "\u67e5\u8be2\u653b\u57ce";
                    break;

                case 32:
                    label = "\u8fdb\u5165\u5723\u6bbf";
                    break;

                case 33:
                    label = "\u53d1\u52a8\u90e8\u843d\u6218\u4e89";
                    break;

                case 34:
                    label = "\u52a0\u5165\u90e8\u843d\u6218\u573a";
                    break;

                case 35:
                    label = "\u8d22\u5bcc\u6392\u884c";
                    break;

                case 36:
                    label = "\u8363\u8a89\u6392\u884c";
                    break;

                case 37:
                    label = "\u90e8\u843d\u6392\u884c";
                    break;

                case 38:
                    label = "\u9b45\u529b\u6392\u884c";
                    break;

                case 39:
                    label = "\u6700\u725b\u9489\u5b50\u6237";
                    break;

                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                    // Types 40 to 46 select ritualNames 0 to 6.
                    label = ActionMenu.ritualNames[type - 40];
                    break;

                case 47:
                    label = "\u7687\u5ba4\u4efb\u52a1";
                    break;

                default:
                    break;
            }
            // Each label is drawn in white, 25 pixels right of the row start.
            g.setColor(0xffffff);
            g.drawString(label, entryX + 25, entryY, 0);
        }
    }

    /**
     * The result is false only for an empty menu and for types 16 to 21, which have no action.
     */
    public final boolean performAction(int entryIndex) {
        // Only the empty case is handled; entryIndex must be a valid index into entries.
        if (this.entries.size() <= 0) {
            return false;
        }
        Object[] entry;
        byte type;
        switch (type = ((Byte) (entry = (Object[]) this.entries.elementAt(entryIndex))[0]).byteValue()) {
            case 0:
                // A quest row always opens screen 30 with its body disabled; a quest in status 2
                // is also accepted for this object's serverId.
                Game.screen = Game.openScreen(Game.screen, (Quest) entry[1], 30);
                Game.screen.body.enabled = false;
                if (((Quest) entry[1]).status != 2) {
                    break;
                }
                Quest.accept((Quest) entry[1], 1, this.serverId);
                break;

            case 1:
                // Until a reply has filled items the row does nothing, yet still returns true.
                if (this.items == null) {
                    break;
                }
                int j = this.items.size();
                // Every entry is retagged 99 before screen 32 opens, the same tag that entries
                // from reply 52 receive.
                for (int k = 0; k < j; k++) {
                    ItemEntry itemEntry;
                    (itemEntry = (ItemEntry) this.items.elementAt(k)).tag = 99;
                }

                Game.screen = Game.openScreen(Game.screen, this.items, 32);
                break;

            case 2:
            case 3:
            case 4:
                // Screen 34 gets the menu itself, and opens only once skills from reply 26 are
                // present and the form still matches.
                if (Game.localPlayer.getStats().form == type && this.items != null && this.items.size() > 0) {
                    Game.screen = Game.openScreen(Game.screen, this, 34);
                }
                break;

            case 5:
            case 6:
            case 7:
                if (Player.craft == type) {
                    // Removes from items any entry equal to one already in Game.recipes, so screen
                    // 33 leaves them out.
                    for (int k = 0; this.items != null && k < Game.recipes.size(); k++) {
                        // Vector.indexOf compares with equals, so what is removed depends on how
                        // Friend defines equality.
                        Friend friend = (Friend) Game.recipes.elementAt(k);
                        int index;
                        if ((index = this.items.indexOf(friend)) != -1) {
                            this.items.removeElementAt(index);
                        }
                    }
                    // Nothing opens when every recipe is already in Game.recipes.
                    if (this.items != null && this.items.size() > 0) {
                        Game.screen = Game.openScreen(Game.screen, this.items, 33);
                    }
                }
                break;

            case 8:
                if (this.items == null) {
                    break;
                }
                // Screen 31 receives the cached Vector object itself, the same one held in
                // itemCache.
                Game.screen = Game.openScreen(Game.screen, this.items, 31);
                // Both the normal path and an interrupted sleep end by returning true.
                try {
                    Thread.sleep(500L);
                    break;
                } catch (Exception e) {
                    return true;
                }

            case 9:
                Game.screen = Game.openScreen(Game.screen, this, 35);
                break;

            case 10:
            case 11:
            case 12:
                // The chosen type itself, 10 to 12, becomes the form; screen 36 gets the
                // profession name and type - 8. Example: type 11 gives name index 1 and the number
                // 3.
                Game.localPlayer.getStats().form = type;
                Game.screen = Game.openScreen(Game.screen, new Object[] {
                    ActionMenu.professionNames[type - 10],
                    new Integer(type - 8)
                }, 36);
                break;

            case 13:
            case 14:
            case 15:
                // The same for craft with types 13 to 15; screen 37 gets type - 8, which runs from
                // 5 to 7.
                Player.craft = type;
                Game.screen = Game.openScreen(Game.screen, new Object[] {
                    ActionMenu.professionNames[type - 10],
                    new Integer(type - 8)
                }, 37);
                break;

            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                // Trainer pointer rows are labels only.
                return false;

            case 22:
                Game.screen = Game.openScreen(Game.screen, null, 38);
                break;

            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                // The second argument is type - 22, running from 1 to 5 for types 23 to 27.
                Game.showMessage(33, type - 22, "\u60a8\u8981 " + ActionMenu.operationNames[type -
                        23] + " \u5417\uff1f\r\n \u5426                  \u662f", 1);
                break;

            case 28:
            case 47:
                // Types 28 and 47 both show items on screen 5; for kinds 11 and 13 requestUpdate
                // fills items with quests from reply 34.
                Game.screen = Game.openScreen(Game.screen, this.items, 5);
                break;

            case 29:
            case 30:
                // Only a tribeRank of 1 may use types 29 and 30; any other rank gets a message and
                // no prompt.
                if (PacketCodec.tribeRank != 1) {
                    Game.showMessage(-1, 1, "\u60a8\u4e0d\u662f\u914b\u957f\u4e0d\u80fd\u8fdb\u884c\u6b64\u64cd\u4f5c!", -1);
                    break;
                }
                String question = "\u60a8\u8981\u53d1\u8d77\u653b\u57ce\u6218";
                if (type == 30) {
                    question = "\u60a8\u8981\u6536\u53d6\u7a0e\u6536";
                }
                // The code 84 prompt takes type - 26: 3 for type 29, 4 for type 30, and 5 for type
                // 31 below.
                Game.showMessage(84, type - 26, question +
                        "\u5417\uff1f\r\n \u5426                  \u662f", 1);
                break;

            case 31:
                Game.showMessage(84, type - 26,
                        "\u4f60\u8981\u67e5\u8be2\u57ce\u5e02\u4fe1\u606f\u5417\uff1f\r\n \u5426                  \u662f",
                        1);
                break;

            case 32:
                // Types 32 and 34 send the same request 82, with -1 and 0 as the argument.
                Game.sendRequest(new Integer(-1), 82);
                break;

            case 33:
                // inputStep is reset before the text input is shown and screen 4 opens.
                Game.inputStep = 0;
                Tribe.instance.showInput(-30, 38, "\u90e8\u843d\u540d\u79f0");
                Game.screen = Game.openScreen(Game.screen, null, 4);
                break;

            case 34:
                Game.sendRequest(new Integer(0), 82);
                break;

            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                // Types 35 to 39 become ranking types 1 to 5, which are sent with request 99
                // before screen 173 opens.
                Game.rankingType = (byte) (type - 34);
                Game.sendRequest(new Integer(Game.rankingType), 99);
                Game.screen = Game.openScreen(Game.screen, null, 173);
                break;

            case 40:
                // Type 40 is refused at level 15 and above; otherwise it falls through, must also
                // pass the group check below, and then reaches the prompt in case 42.
                if (Game.localPlayer.getStats().level >= 15) {
                    Game.showMessage(-1, 1, "\u62dc\u5e08\u7b49\u7ea7\u5fc5\u987b\u5c0f\u4e8e15\u7ea7!", -1);
                    break;
                }

            case 41:
            case 43:
            case 44:
            case 45:
            case 46:
                // Type 41 needs level 25 or more. Types 41 and 43 to 46, and type 40 falling
                // through, also need the avatar to be grouped, and then fall through to the
                // prompt.
                if (type == 41 && Game.localPlayer.getStats().level < 25) {
                    Game.showMessage(-1, 1, "\u7ed3\u5a5a\u7b49\u7ea7\u5fc5\u987b\u5927\u4e8e25\u7ea7!", -1);
                    break;
                }
                if (!Player.avatar.grouped) {
                    Game.showMessage(-1, 1, "\u5fc5\u987b\u7ec4\u961f\u624d\u80fd " + ActionMenu.ritualNames[type -
                            40], -1);
                    break;
                }

            case 42:
                // Type 42 reaches the prompt without checks. The second argument is type - 37, so
                // type 40 gives 3 and type 46 gives 9.
                Game.showMessage(67, type - 37, "\u60a8\u8981\u8fdb\u884c " +
                        ActionMenu.ritualNames[type - 40] + " \u5417\uff1f\r\n \u5426                  \u662f", 1);
                break;

            default:
                break;
        }
        return true;
    }

    public final void write(int cmd, DataOutputStream stream) throws Exception {
        // Request 50 sends an empty body; every other code sends serverId as a short.
        if (cmd != 50) {
            stream.writeShort(this.serverId);
        }
    }

    /**
     * Each reply starts with a signed byte count; a count above 127 reads as negative, and the
     * loop then adds nothing.
     */
    public final void read(int cmd, DataInputStream stream) throws Exception {
        byte count;
        switch (cmd) {
            case 26:
                count = stream.readByte();
                // Replies 26 and 54 create items when it is null; the other list replies rely on
                // requestUpdate having set it.
                if (this.items == null) {
                    this.items = new Vector();
                } else {
                    this.items.removeAllElements();
                }
                for (int l = 0; l < count; l++) {
                    SkillInfo skill;
                    (skill = new SkillInfo()).read(cmd, stream);
                    this.items.addElement(skill);
                }

                break;

            case 34:
                // Reply 34 builds quests from id, title and hint only, marks each with status 18
                // and puts the hint into its panel.
                count = stream.readByte();
                this.items.removeAllElements();
                for (int j = 0; j < count; j++) {
                    Quest quest;
                    (quest = new Quest()).id = stream.readShort();
                    quest.title = Game.readString(stream);
                    quest.hint = Game.readString(stream);
                    this.items.addElement(quest);
                    quest.status = 18;
                    quest.panel.replaceText(quest.hint);
                }

                break;

            case 41:
                count = stream.readByte();
                // Each quest gets its own leading byte from the stream as the first argument to
                // Quest.read.
                for (int j = 0; j < count; j++) {
                    Quest quest2;
                    (quest2 = new Quest()).read(stream.readByte(), stream);
                    // Quests with status 0 or 6 are kept as read; any other status is swapped for
                    // the matching instance in Game.quests, found through equals, which must exist
                    // there.
                    if (quest2.status != 0 && quest2.status != 6) {
                        quest2 = (Quest) Game.quests.elementAt(Game.quests.indexOf(quest2));
                    }
                    // Quest rows are appended after the fixed rows built in initialize.
                    this.entries.addElement(new Object[] { new Byte((byte) 0), quest2 });
                }

                // Returns rather than breaking, once state has been recomputed from the new rows.
                this.updateState();
                return;

            case 50:
                // Reply 50 clears the list before reading, so it replaces the whole storage
                // content.
                this.items.removeAllElements();
                count = stream.readByte();
                for (int j = 0; j < count; j++) {
                    int itemId = stream.readInt();
                    String label = Game.readString(stream);
                    byte icon = stream.readByte();
                    byte tag = stream.readByte();
                    int slot = stream.readInt();

                    ItemEntry itemEntry2;
                    (itemEntry2 = new ItemEntry()).tag = tag;
                    itemEntry2.item = new Item();
                    itemEntry2.item.itemId = itemId;
                    itemEntry2.item.label = label;
                    itemEntry2.item.icon = icon;
                    itemEntry2.item.slot = slot;
                    // A negative icon gives the item kind 23.
                    if (itemEntry2.item.icon < 0) {
                        itemEntry2.item.kind = 23;
                    }
                    this.items.addElement(itemEntry2);
                }

                break;

            case 52:
                count = stream.readByte();
                // Reply 52 appends without clearing; each entry gets tag 99, and its kind and
                // quantity come from the stream.
                for (int j = 0; j < count; j++) {
                    ItemEntry itemEntry;
                    (itemEntry = new ItemEntry()).tag = 99;
                    itemEntry.item = new Item();
                    itemEntry.item.itemId = stream.readInt();
                    itemEntry.item.label = Game.readString(stream);
                    itemEntry.item.icon = stream.readByte();
                    itemEntry.item.kind = stream.readShort();
                    itemEntry.item.quantity = stream.readShort();
                    this.items.addElement(itemEntry);
                }

                break;

            case 53:
                count = stream.readByte();
                for (int k = 0; k < count; k++) {
                    String name = Game.readString(stream);
                    Short skillId = new Short(stream.readShort());
                    Short level = new Short(stream.readShort());
                    // Reply 53 appends name, id and level rows as Object[], with both numbers as
                    // Short.
                    this.items.addElement(new Object[] { name, skillId, level });
                }

                break;

            case 54:
                count = stream.readByte();
                if (this.items == null) {
                    this.items = new Vector();
                } else {
                    this.items.removeAllElements();
                }
                // Each recipe reads its own fields from the stream.
                for (int j = 0; j < count; j++) {
                    Friend recipe;
                    (recipe = new Friend()).read(stream);
                    this.items.addElement(recipe);
                }

                break;

            default:
                break;
        }
    }
}
