/*
 * Models quests exchanged with the server. Received records fill a scrolling text panel and a
 * reward list that drawRewards renders. read parses a full record only for command 43. A reply to
 * command 42 (sent by accept) runs handleAction with the stage sent, which updates the quest's NPC
 * menu and Game.quests. Equality by id alone lets findById and handleAction match copies of the
 * same quest.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Quest implements Actionable {

    public ScrollTextBox panel;

    public short id, groupId;
    public String title, goal, hint;
    public byte status, stage = 0;
    public short[] itemIds, rewardIds;
    public String[] memberNames, rewardNames;
    public byte[] memberCounts, memberTotals, rewardTypes, rewardCounts;

    public Quest() {
        // The panel occupies a fixed screen rectangle at (27, 67), 118 wide and 78 high.
        panel = new ScrollTextBox(27, 67, 118, 78);
    }

    /**
     * Shows the hint as the main text. The goal is appended under a header only when it is
     * non-empty, so goal must not be null here.
     */
    private void refreshPanel() {
        panel.replaceText(hint);
        if (!goal.equals("")) {
            panel.setPendingText("\u76ee\u6807\r\n" + goal);
        }
    }

    /**
     * Statuses 6, 8 and 10 leave the panel unchanged. Otherwise it shows the goal, then one line
     * per member with the name directly followed by count/total. For example, name "A" with 3 of
     * 10 gives "A3/10".
     */
    public final void showProgress() {
        if (status == 6 || status == 8 || status == 10) return;
        panel.replaceText("\u76ee\u6807\r\n" + goal);
        for (int i = 0; i < memberNames.length; i++) {
            panel.setPendingText(memberNames[i] + "" + memberCounts[i] + "/" + memberTotals[i]);
        }
    }

    private void markFinished() {
        status = 4;
        panel.replaceText(hint);
    }

    /**
     * Returns the Item of the currently highlighted reward only when that reward has type 1,
     * otherwise null. Game.cycleIndex picks the highlighted index from tick, and Game.pageRange
     * gives a window of up to 4 rows containing it. Rows are 20 px apart starting 16 px below y,
     * so the third visible row is drawn at y + 56.
     */
    public final Item drawRewards(Graphics g, int x, int y, int tick) {
        if (rewardIds == null) return null;
        int total = rewardIds.length;
        if (total == 0) return null;
        g.setColor(16777215);
        g.drawString("\u5956\u8d4f", x + 5, y, 0);
        Item selected = null;
        int selectedIndex = Game.cycleIndex(tick, total);
        int[] range = Game.pageRange(selectedIndex, total, 4);

        for (int i = range[0]; i < range[1]; i++) {
            int px = x + 5;
            int py = y + 16 + 20 * (i - range[0]);
            short refId = rewardIds[i];
            byte type = rewardTypes[i];
            // Types 3 and 4 draw the number stored in rewardIds, not rewardCounts. Type 6 chooses
            // its skill icon by refId % 12. Types other than 1, 3, 4, 5 and 6 draw nothing.
            if (type == 3) {
                Game.drawRegion(g, Game.iconImage, px, py, Game.iconClips[8][0], Game.iconClips[8][1], Game.iconClips[8][2], Game.iconClips[8][3]);
                Game.drawNumber(g, rewardIds[i], px + 23, py + 4, 16777215);
            } else if (type == 1) {
                Item item = Item.forId(refId);
                if (i == selectedIndex) {
                    selected = item;
                    g.setColor(16774656);
                    g.drawRect(px - 1, py - 1, 20, 20);
                }
                Game.drawSlot(g, px, py);
                item.drawIcon(g, px + 2, py + 3);
                Game.drawNumber(g, rewardCounts[i], px + 23, py + 16, 16777215);
            } else if (type == 4) {
                g.setColor(16777215);
                g.drawString("EXP ", px, py, 0);
                Game.drawNumber(g, rewardIds[i], px + 23, py + 4, 16777215);
            } else if (type == 5) {
                g.setColor(16777215);
                g.drawString(rewardNames[i], px, py, 0);
            } else if (type == 6) {
                Game.drawSlot(g, px, py);
                g.drawImage(SkillInfo.loadIcon((byte) (refId % 12)), px + 2, py + 1, 0);
                g.setColor(16777215);
                g.drawString(rewardNames[i], px + 23, py, 0);
            }
        }
        return selected;
    }

    public static Quest findById(short id) {
        // The probe carries only the id, which is enough because equals compares ids.
        // Vector.indexOf therefore finds the stored quest with that id, or -1 gives null.
        Quest q = new Quest();
        q.id = id;
        int i = Game.quests.indexOf(q);
        if (i != -1) {
            return (Quest) Game.quests.elementAt(i);
        }
        return null;
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof Quest) {
            return ((Quest) obj).id == id;
        }
        return false;
    }

    /**
     * Stores the NPC in groupId and the chosen stage before sending command 42. write then sends
     * the stage, and the reply passes it to handleAction.
     */
    public static void accept(Quest quest, int stage, short npcId) {
        quest.groupId = npcId;
        quest.stage = (byte) stage;
        Game.network.sendRequest(quest, 42);
    }

    public static void submit(Quest quest) {
        // Command 35 has no reply handling: read returns at once for any command other than 42 and
        // 43.
        Game.network.sendRequest(quest, 35);
    }

    /**
     * Action 0 and action 1 find the NPC menu for groupId and drop the first quest entry with this
     * id, setting the status on that entry's object. Action 1 also removes the quest from
     * Game.quests. Action 0 on a quest in status 10 only sets status 1 and leaves the menu alone.
     * Action 2 resets status to 0 and removes the quest from Game.quests.
     */
    private void handleAction(byte action) {
        if (action == 0) {
            if (status == 10) {
                status = 1;
                return;
            }
            ActionMenu menu = GameMap.findNpc(groupId);
            if (menu == null) return;
            int size = menu.entries.size();
            for (int i = 0; i < size; i++) {
                Object[] entry = (Object[]) menu.entries.elementAt(i);
                byte type = ((Byte) entry[0]).byteValue();
                if (type == 0 && ((Quest) entry[1]).id == id) {
                    ((Quest) entry[1]).status = (((Quest) entry[1]).status == 7) ? (byte) 9 : (byte) 1;
                    menu.entries.removeElementAt(i);
                    menu.updateState();
                    return;
                }
            }
        } else if (action == 1) {
            if (Game.quests.indexOf(this) != -1) {
                Game.quests.removeElement(this);
            }
            ActionMenu menu = GameMap.findNpc(groupId);
            if (menu == null) return;
            int size = menu.entries.size();
            for (int i = 0; i < size; i++) {
                Object[] entry = (Object[]) menu.entries.elementAt(i);
                byte type = ((Byte) entry[0]).byteValue();
                if (type == 0 && ((Quest) entry[1]).id == id) {
                    ((Quest) entry[1]).status = (((Quest) entry[1]).status == 8) ? (byte) 9 : (byte) 2;
                    menu.entries.removeElementAt(i);
                    menu.updateState();
                    return;
                }
            }
        } else if (action == 2) {
            status = 0;
            Game.quests.removeElement(this);
        }
    }

    /**
     * Command 42 sends the stage before the id, and stage 1 marks the quest finished locally as
     * soon as it is written. Command 43 sends no body, and every other command sends only the id.
     */
    public final void write(int cmd, DataOutputStream out) throws Exception {
        System.out.println("cmd" + cmd);
        if (cmd == 42) {
            out.writeByte(stage);
            if (stage == 1) {
                markFinished();
            }
        }
        if (cmd != 43) {
            out.writeShort(id);
        }
    }

    public final void read(int cmd, DataInputStream in) throws Exception {
        try {
            if (cmd != 43) {
                if (cmd == 42) {
                    handleAction(stage);
                }
                return;
            }
            // The status read first decides which of the optional sections below are present in
            // the stream.
            status = in.readByte();
            id = in.readShort();
            title = Game.readString(in);
            hint = Game.readString(in);
            goal = Game.readString(in);
            int count = 0;
            // Member progress is present only for statuses 1 and 2. For other statuses the member
            // arrays keep whatever they held before.
            if (status == 1 || status == 2) {
                count = in.readByte();
                itemIds = new short[count];
                memberNames = new String[count];
                memberCounts = new byte[count];
                memberTotals = new byte[count];
                for (int i = 0; i < count; i++) {
                    itemIds[i] = in.readShort();
                    memberNames[i] = Game.readString(in);
                    memberCounts[i] = in.readByte();
                    memberTotals[i] = in.readByte();
                }
            }
            // Rewards are present for every status except 4, 5, 6, 8 and 10.
            if (status != 4 && status != 5 && status != 8 && status != 10 && status != 6) {
                count = in.readByte();
                rewardIds = new short[count];
                rewardNames = new String[count];
                rewardTypes = new byte[count];
                rewardCounts = new byte[count];
                for (int i = 0; i < count; i++) {
                    rewardIds[i] = in.readShort();
                    rewardNames[i] = Game.readString(in);
                    rewardTypes[i] = in.readByte();
                    rewardCounts[i] = in.readByte();
                }
            }
            // For status 4 or 10, title, hint and goal come from the quest with the same id
            // already in Game.quests, overriding the streamed text. Status 4 also takes that
            // quest's status, while status 10 is kept as received.
            if (status == 4 || status == 10) {
                for (int i = 0; i < Game.quests.size(); i++) {
                    Quest q = (Quest) Game.quests.elementAt(i);
                    if (q.id == id) {
                        title = q.title;
                        hint = q.hint;
                        goal = q.goal;
                        if (status != 10) {
                            status = q.status;
                        }
                        break;
                    }
                }
            }
            refreshPanel();
        } catch (Exception e) {
            // A failed read leaves the record partly updated and skips refreshPanel.
            e.printStackTrace();
        }
    }
}
