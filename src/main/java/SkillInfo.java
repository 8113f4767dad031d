/*
 * Holds one skill's id, levels, name and description, decodes them from three message tags, and
 * renders them as a framed card with an icon and a scrolling text panel. read fills the fields and
 * then calls updateInfo so the panel text matches them; tag 27 also places the skill into
 * Game.skills. Icons are loaded from resources once per id and shared through a static cache.
 * equals compares only id, which lets Game.skills.indexOf find an entry through a probe object.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillInfo implements Actionable {
    public byte id, level, requiredLevel;
    public int count;
    public String name, description;
    public byte kind;
    private static Hashtable iconCache = new Hashtable();
    /**
     * draw never passes x or y to the panel, so it keeps these fixed coordinates wherever the card
     * is drawn.
     */
    public ScrollTextBox panel = new ScrollTextBox(36, 71, 100, 78);

    public final void updateInfo() {
        panel.replaceText(this.description + "\r\n目前等级:" + this.level + "\r\n需要等级:" + this.requiredLevel);
    }

    public static Image loadIcon(byte iconId) {
        // Ids below 100 fold into 0 to 12, e.g. 27 loads icon 1; ids from 100 up keep their own
        // file. A negative byte id stays negative after %.
        if (iconId < 100)
            iconId %= 13;
        Image icon;
        // A missing resource leaves icon null and caches nothing, so null is returned and the load
        // is tried again on the next call.
        if ((icon = (Image) iconCache.get(new Byte(iconId))) == null)
            try {
                iconCache.put(new Byte(iconId), icon = Image.createImage("/skill/icon/" + iconId + ".png"));
            } catch (IOException e) {
            }

        return icon;
    }

    public final void draw(Graphics g, int x, int y) {
        g.setColor(63231);
        g.drawRect(x + 1, y + 1, 108, 24);
        g.setColor(16711680);
        g.drawRect(x + 2, y + 2, 106, 22);
        g.setColor(1056666);
        g.fillRect(x + 4, y + 4, 103, 19);
        g.setColor(16774656);
        g.drawRect(x + 3, y + 3, 104, 20);
        g.setColor(16777215);
        g.drawRect(x + 5, y + 5, 16, 16);
        g.drawImage(loadIcon(this.id), x + 6, y + 6, 0);
        g.setColor(16777215);
        g.drawString(this.name, x + 26, y + 6, 0);
        g.setColor(63231);
        g.drawRect(x + 1, y + 26, 108, 80);
        g.setColor(29439);
        g.drawRect(x + 2, y + 27, 106, 80);
        g.setColor(1056666);
        g.fillRect(x + 3, y + 28, 105, 79);
        this.panel.drawLines(g, 16777215);
    }

    /**
     * Writes only id and level; tag is ignored.
     */
    public final void write(int tag, DataOutputStream out) throws Exception {
        out.writeByte(this.id);
        out.writeByte(this.level);
    }

    public final void read(int tag, DataInputStream in) throws Exception {
        byte i;
        boolean wasSet;
        int index;
        SkillInfo skillInfo;
        // Tags 26, 27 and 28 all read id, level and required level first; only 26 reads an int
        // count before the two strings. Any other tag reads nothing.
        if (tag == 28) {
            this.id = in.readByte();
            this.level = in.readByte();
            requiredLevel = in.readByte();
            this.name = Game.readString(in);
            this.description = Game.readString(in);
            updateInfo();
        } else if (tag == 26) {
            this.id = in.readByte();
            this.level = in.readByte();
            requiredLevel = in.readByte();
            count = in.readInt();
            this.name = Game.readString(in);
            this.description = Game.readString(in);
            updateInfo();
        } else if (tag == 27) {
            this.id = in.readByte();
            this.level = in.readByte();
            requiredLevel = in.readByte();
            this.name = Game.readString(in);
            this.description = Game.readString(in);
            updateInfo();
            wasSet = false;
            // Probe object used only for its id, since equals compares ids.
            skillInfo = new SkillInfo();
            // replace a known skill whose id lies 12 steps below in the same line, else append
            for (i = this.id; i > 0; i = (byte) (i - 12)) {
                skillInfo.id = i;
                // For id 30 the loop probes 30, 18 and 6 and stops at the first match; an id of 12
                // or less probes only itself, and a negative id skips the loop and is appended.
                if ((index = Game.skills.indexOf(skillInfo)) != -1) {
                    Game.skills.setElementAt(this, index);
                    wasSet = true;
                    break;
                }
            }

            if (!wasSet) {
                Game.skills.addElement(this);
            }
        }
    }

    /**
     * Two skills with the same id but different levels or names count as equal.
     */
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        else
            return !(o instanceof SkillInfo) ? false : ((SkillInfo) o).id == this.id;
    }
}
