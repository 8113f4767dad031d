/*
 * Builds a selectable list of players and turns each menu command into a request about the
 * selected player. In mode 0 the list merges nearby players (minus the local player), the buddy
 * list, recent players and neighbors; any other mode lists blocked players instead. The
 * constructor gathers entries in a Cache keyed by player id, copies them into the parallel names
 * and ids arrays in the same order they are appended as rows, and shows the list at once.
 * commandAction uses the selected index to look up those arrays, sends a request through Game or
 * Game.network, and then returns to either the input form or the host screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class PlayerMenu extends List implements CommandListener {
    /**
     * Each command stays null unless its condition in the constructor is met; commandAction
     * compares by reference, so a command that was never added never matches.
     */
    private Command confirmCommand, addFriendCommand, deliveryCommand, backCommand, blacklistCommand, unblockCommand,
            muteCommand, groupInviteCommand, tribeInviteCommand, shopCommand, kickCommand;
    public Game host;
    /**
     * Item 0 of this form is cast to a TextField by commandAction: its text is the message for
     * confirm and the duration for mute. Back and most actions return to this form.
     */
    public Form inputForm;
    /**
     * Parallel to the list rows: names[i] and ids[i] describe the row at list index i, which is
     * how getSelectedIndex maps to a player.
     */
    public String[] names = null;
    public Integer[] ids = null;

    /**
     * mode 0 adds confirm, blacklist and delivery and gathers players from four sources; any other
     * value adds unblock and lists only blocked players. The list is made current before the
     * constructor returns.
     */
    public PlayerMenu(Game host, Form inputForm, String title, int mode) {
        // An IMPLICIT list keeps one row selected whenever it has rows, so getSelectedIndex is -1
        // only when the list is empty.
        super(title, List.IMPLICIT);
        this.host = host;
        this.inputForm = inputForm;
        if (mode == 0) {
            this.confirmCommand = new Command("确定", Command.SCREEN, 1);
            this.addCommand(this.confirmCommand);
        }

        this.backCommand = new Command("返回", Command.EXIT, 1);
        this.addCommand(this.backCommand);
        // Entries are keyed by boxed player id; entries() later yields {id, BuddyEntry} pairs,
        // which the copy loop at the end relies on.
        Cache buddies = new Cache(32);
        this.addFriendCommand = new Command("加好友", Command.SCREEN, 1);
        this.addCommand(this.addFriendCommand);

        // Group invite is offered to a leader, or whenever the avatar's inviteOpen flag is false.
        if (Player.avatar.leader || !Player.avatar.inviteOpen) {
            this.groupInviteCommand = new Command("组队邀请", Command.SCREEN, 1);
            this.addCommand(this.groupInviteCommand);
        }

        // Only tribe ranks 1 to 3 get tribe invite; rank 0 or anything above 3 does not.
        if (PacketCodec.tribeRank >= 1 && PacketCodec.tribeRank <= 3) {
            this.tribeInviteCommand = new Command("部落邀请", Command.SCREEN, 1);
            this.addCommand(this.tribeInviteCommand);
        }

        this.shopCommand = new Command("个人商店", Command.SCREEN, 1);
        this.addCommand(this.shopCommand);
        if (Game.isAdmin) {
            this.muteCommand = new Command("禁言", Command.SCREEN, 1);
            this.addCommand(this.muteCommand);
            this.kickCommand = new Command("踢人", Command.SCREEN, 1);
            this.addCommand(this.kickCommand);
        }

        if (mode == 0) {
            this.blacklistCommand = new Command("黑名单", Command.SCREEN, 1);
            this.addCommand(this.blacklistCommand);
            this.deliveryCommand = new Command("快递", Command.SCREEN, 1);
            this.addCommand(this.deliveryCommand);
            int count = Game.nearbyPlayers.size();

            BuddyEntry entry;
            int index;
            Player player;
            for (index = 0; index < count; ++index) {
                player = (Player) Game.nearbyPlayers.elementAt(index);
                // Skips the local player's own entry among the nearby players.
                if (player.id != Game.localPlayer.id) {
                    entry = new BuddyEntry(player.id);
                    entry.name = player.nick;
                    buddies.put(new Integer(entry.playerId), entry);
                }
            }

            count = Game.buddyList.size();

            for (index = 0; index < count; ++index) {
                entry = (BuddyEntry) Game.buddyList.elementAt(index);
                buddies.put(new Integer(entry.playerId), entry);
            }

            // recentPlayers rows are {Integer id, String name}; reading row count-1-index walks
            // them last to first, e.g. with count 3 the rows 2, 1, 0 are put in that order.
            count = Game.recentPlayers.count;
            Object[][] rows = Game.recentPlayers.entries();

            int playerId;
            for (index = 0; index < count; ++index) {
                playerId = (Integer) rows[count - 1 - index][0];
                String playerName = (String) rows[count - 1 - index][1];
                entry = new BuddyEntry(playerId);
                entry.name = playerName;
                buddies.put(new Integer(entry.playerId), entry);
            }

            // Neighbors are read the same way, last row first.
            count = Game.neighbors.count;
            rows = Game.neighbors.entries();

            for (index = 0; index < count; ++index) {
                playerId = (Integer) rows[count - 1 - index][0];
                String playerName = (String) rows[count - 1 - index][1];
                entry = new BuddyEntry(playerId);
                entry.name = playerName;
                buddies.put(new Integer(entry.playerId), entry);
            }
        } else {
            this.unblockCommand = new Command("取消屏蔽", Command.SCREEN, 1);
            this.addCommand(this.unblockCommand);
            // The blocked store has the same {id, name} row layout, also read last row first.
            int count = Game.blocked.count;
            Object[][] rows = Game.blocked.entries();

            for (int index = 0; index < count; ++index) {
                int playerId = (Integer) rows[count - 1 - index][0];
                String playerName = (String) rows[count - 1 - index][1];
                BuddyEntry entry = new BuddyEntry(playerId);
                entry.name = playerName;
                buddies.put(new Integer(entry.playerId), entry);
            }
        }

        int total = buddies.count;
        if (names != null)
            names = null;

        if (ids != null)
            ids = null;

        // Arrays are sized from the cache count so each copied row has a slot; with no players
        // both are empty and every action guards on ids.length.
        this.names = new String[total];
        this.ids = new Integer[total];
        int row = 0;
        Object[][] allRows = buddies.entries();

        while (true) {
            while (row < total) {
                BuddyEntry entry = (BuddyEntry) allRows[row][1];
                // ids, names and list rows are filled at the same index, keeping list index i
                // aligned with ids[i] and names[i].
                this.ids[row] = (Integer) allRows[row][0];
                this.names[row] = entry.name;
                this.append(this.names[row], null);
                ++row;
            }

            // The entries now live in the arrays, so the cache is emptied before the list is
            // shown.
            buddies.clear();
            this.setCommandListener(this);
            Game.display.setCurrent(this);
            return;
        }
    }

    /**
     * Every action except back first returns when the list is empty, since getSelectedIndex would
     * be -1 and index the arrays out of range.
     */
    public final void commandAction(Command command, Displayable displayable) {
        TextField field;
        if (command == this.backCommand) {
            Game.display.setCurrent(this.inputForm);
            return;
        } else if (command != this.confirmCommand) {
            String text;
            if (command == this.addFriendCommand) {
                if (this.ids.length <= 0)
                    return;

                int selected = this.getSelectedIndex();
                BuddyEntry entry = new BuddyEntry(this.ids[selected]);
                entry.name = this.names[selected];
                // Command code 1 on request 17 goes with add-friend; blacklist, unblock and kick
                // below use the same request type with codes 5, 6 and 7.
                entry.command = 1;
                Game.network.sendRequest(entry, 17);
                Game.display.setCurrent(this.inputForm);
            } else if (command == this.shopCommand) {
                if (this.ids.length <= 0)
                    return;

                int selected = this.getSelectedIndex();
                Menu menu = Game.screen;
                // Opens screen 1602 for the selected id from the current screen and also sends
                // request 1602; delivery below opens 1607 without sending a request.
                Game.screen = Game.openScreen(menu, this.ids[selected], 1602);
                Game.sendRequest(1602);
                Game.display.setCurrent(this.host);
                // awaitingInput is cleared whenever control goes to the host rather than back to
                // the input form.
                Game.awaitingInput = false;
            } else if (command == this.deliveryCommand) {
                if (this.ids.length <= 0) {
                    return;
                }

                int selected = this.getSelectedIndex();
                Menu menu = Game.screen;
                Game.screen = Game.openScreen(menu, this.ids[selected], 1607);
                Game.display.setCurrent(this.host);
                Game.awaitingInput = false;
            } else if (command == this.blacklistCommand) {
                if (this.ids.length <= 0) {
                    return;
                }

                int selected = this.getSelectedIndex();
                BuddyEntry entry = new BuddyEntry(this.ids[selected]);
                entry.name = this.names[selected];
                // Records the block locally before sending code 5.
                Game.addToBlacklist(entry.name, entry.playerId);
                entry.command = 5;
                Game.network.sendRequest(entry, 17);
                Game.display.setCurrent(this.inputForm);
            } else if (command == this.unblockCommand) {
                if (this.ids.length <= 0) {
                    return;
                }

                int selected = this.getSelectedIndex();
                BuddyEntry entry = new BuddyEntry(this.ids[selected]);
                entry.name = this.names[selected];
                // Removes the local block first, then sends code 6.
                Game.unblockPlayer(entry.playerId);
                entry.command = 6;
                Game.network.sendRequest(entry, 17);
                Game.display.setCurrent(this.inputForm);
            } else if (command == this.kickCommand) {
                if (this.ids.length <= 0) {
                    return;
                }

                int selected = this.getSelectedIndex();
                BuddyEntry entry = new BuddyEntry(this.ids[selected]);
                entry.name = this.names[selected];
                entry.command = 7;
                Game.network.sendRequest(entry, 17);
                Game.display.setCurrent(this.inputForm);
            } else if (command == this.muteCommand) {
                if (this.ids.length <= 0) {
                    return;
                }

                int selected = this.getSelectedIndex();
                field = (TextField) this.inputForm.get(0);
                text = field.getString();
                // Text that does not parse as an int, such as "10m", ends the action with no
                // request and leaves the list on screen.
                int duration = 0;

                try {
                    duration = Integer.parseInt(text);
                } catch (Exception e) {
                    return;
                }

                if (text.equals("")) {
                    return;
                }

                // Request 92 carries {player id, duration}, e.g. {1234, 30} for id 1234 and text
                // "30".
                int[] muteRequest = new int[]{this.ids[selected].intValue(), duration};
                Game.sendRequest(muteRequest, 92);
                Game.display.setCurrent(this.host);
                Game.awaitingInput = false;
            } else {
                Integer targetId;
                int op;
                if (command == this.groupInviteCommand) {
                    if (this.ids.length <= 0) {
                        return;
                    }

                    int selected = this.getSelectedIndex();
                    targetId = this.ids[selected];
                    op = 10;
                } else {
                    // Any other command, or tribe invite on an empty list, does nothing.
                    if (command != this.tribeInviteCommand || this.ids.length <= 0) {
                        return;
                    }

                    int selected = this.getSelectedIndex();
                    targetId = this.ids[selected];
                    op = 30;
                }

                // Op 10 is a group invite and op 30 a tribe invite. Either way, control goes back
                // to the input form.
                Game.sendRequest(targetId, op);
                Game.display.setCurrent(this.inputForm);
            }

        } else if (this.ids.length <= 0) {
            return;
        } else {
            // Sends request 15 with {selected id, text of the form's field}; empty text sends
            // nothing and keeps the list shown.
            int selected = this.getSelectedIndex();
            field = (TextField) this.inputForm.get(0);
            String message = field.getString();
            if (message.equals("")) {
                return;
            } else {
                Game.sendRequest(new Object[]{this.ids[selected], message}, 15);
                Game.display.setCurrent(this.host);
                Game.awaitingInput = false;
            }
        }
    }
}
