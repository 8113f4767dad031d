/*
 * Runs the battle view: it tracks the two sides' units, turns server-sent actions into unit
 * changes, reads number keys as skill, item and command requests, and draws the field and the
 * bottom slot bar. Actions arrive through performAction. While Game.running is false they are
 * queued; render then drains one per few frames through dequeueAction, which turns each into
 * Effect records on the target units. Those records are applied later by applyUnitActions or
 * played by Unit.drawAndTick. handleKey and render share mode, cooldown, the cursor and the
 * auto-repeat command, so each key press changes what the next frame shows. The battle ends when
 * an action's skill lies between -50 and 0, exclusive; the result is shown once every unit's
 * effect queue is empty.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    /**
     * Set when mode 1 is left through key '9' into mode 2; if still set when key '0' leaves mode
     * 1, the auto-repeat command is also dropped.
     */
    public boolean finished = false;
    /**
     * True once every queued action has been turned into effects and applied; performAction clears
     * it each time it queues an action, so flushPendingActions works only after new queued input.
     */
    public boolean flushed;
    /**
     * Five preset rows of indices into Game.skills, used in mode 2 for keys '1' to '5'.
     */
    public static int[][] skillSlots = new int[5][];
    /**
     * Position within the current skillSlots row; it is shared by all rows and is taken modulo the
     * row length before use.
     */
    public int skillSlotIndex;
    /**
     * Key code of the last number key used in mode 0 or 2. While commandActive holds, handleKey
     * replays it as if pressed each time the cooldown is full.
     */
    public static int pendingCommand = 0;
    /**
     * Enables auto-repeat of pendingCommand. Cleared by several commands, and by render when the
     * defaultTarget unit has flags 32.
     */
    public boolean commandActive = false;
    /**
     * Frames since the last dequeueAction; render uses it to pace how fast queued actions are
     * played.
     */
    public int idleFrames = 0;
    public static Image[] effectSheets = new Image[11];
    public static Image attackIcon;
    public static Image defendIcon;
    public static Image cursorImage;
    public static Image backgroundImage;
    public static Image selectImage;
    public static AnimationSet[] effectAnimations;
    public int selectedTab = 2;
    public int selectedSlot = -1;
    /**
     * Indexed by skill id. A value of 5 in column 2 sends the skill with target byte 0 and no
     * cursor choice. Column 1 equal to 0 marks a skill that must be aimed at the side opposite the
     * one picked by playerSide.
     */
    public static int[][] unitTypeTable = new int[][]{
            {1, 1, 1},
            {4, 0, 5},
            {4, 0, 5},
            {6, 1, 1},
            {5, 1, 5},
            {2, 1, 1},
            {4, 0, 5},
            {3, 0, 1},
            {0, 1, 5},
            {3, 0, 5},
            {4, 0, 5},
            {7, 1, 1},
            {8, 0, 1},
            {10, 1, 1},
            {9, 1, 0}
    };
    public long tick = 0;
    /**
     * 0 shows skills for keys '1' to '6', 1 shows usable items, 2 shows the skillSlots rows. Key
     * '0' toggles modes 0 and 1, and key '9' in mode 1 enters mode 2.
     */
    public static int mode = 0;
    /**
     * Skill cooldown limit. A command can be sent only when cooldown has reached it, and sending
     * one resets cooldown to 0.
     */
    public int cooldownMax = 100 * 60;
    /**
     * Limit for timerA, the use timer of kind-2 items in mode 1; maxTimerB does the same for
     * timerB and kind-3 items.
     */
    public int maxTimerA = 50 * 60;
    public int maxTimerB = 50 * 60;
    public int cooldown = 100 * 60;
    public int timerA = 50 * 60;
    public int timerB = 50 * 60;
    /**
     * Screen size used for layout and for the slot bar, which sits along the bottom 17 pixels of
     * height.
     */
    public int width = 176;
    public int height = 204;
    /**
     * Unit lists for each side. Units are found by key through findUnit, and unit.side 3 decides
     * which list a removed unit leaves.
     */
    public Vector playerUnits = new Vector(5);
    public Vector enemyUnits = new Vector(5);
    public int margin = 24;
    public boolean resultPending = false;
    public boolean battleEnded = false;
    public boolean playerWon = false;
    /**
     * True when the cursor is on playerUnits, false when it is on enemyUnits; cursorIndex indexes
     * the chosen list.
     */
    public boolean playerSideActive = true;
    public int cursorIndex = 0;
    /**
     * Items offered in mode 1, rebuilt each time mode 1 is entered and capped at six.
     */
    public Vector selectable = new Vector();
    public static int[][] layoutTable = new int[][]{
            {0, 0, 9, 9},
            {9, 0, 3, 7},
            {12, 0, 28, 8},
            {44, 0, 16, 17},
            {0, 10, 21, 3},
            {22, 10, 21, 3}
    };
    public int originX;
    public int originY;
    // action payload (set from pending queue)
    public byte[] actionTargets;
    public byte actionSkill;
    public byte actionSplit;
    public byte[] actionDamages;
    public short[] actionValues;
    public short[] actionResults;
    public byte[] actionFlags;

    /**
     * Key of the unit whose status bars render draws. Mode 2 also uses it as a fixed target.
     */
    public static byte defaultTarget = 0;

    /**
     * Compared with the negated skill of an end-of-battle action to decide whether the player won.
     */
    public byte playerSide;
    static {
        // A failed load is swallowed, so any image after the failing one stays null.
        try {
            cursorImage = Image.createImage("/skill/pb.png");
            defendIcon = Image.createImage("/sw.png");
            attackIcon = Image.createImage("/zj.png");
            backgroundImage = Image.createImage("/wbj.png");
            selectImage = Image.createImage("/skill/select.png");
        } catch (Exception ignored) {
        }
    }

    // Apply unit-specific deferred actions based on their effects queue
    private void applyUnitActions(Unit unit) {
        // The indices follow the array dequeueAction builds: 1 skill, 3 damage, 4 value, 5 result,
        // 6 flag. Effects with no values stay queued; all others are consumed here.
        for (int i = 0; i < unit.effects.size(); i++) {
            Effect fx = (Effect) unit.effects.elementAt(i);
            if (fx.data == null) continue;
            short[] values = (short[]) fx.data;
            // Index 3 holds the damage flags byte that is written to unit.flags. Index 6 selects
            // what to set: 0 sets hp from index 4 and mp from index 5, 1 sets only hp, and 2 sets
            // only mp from index 4.
            short skill = values[1];
            byte damage = (byte) values[3];
            short value = values[4];
            short result = values[5];
            short flag = values[6];
            // A skill of -50 removes the unit from its side; side 3 means the enemy list.
            // layoutUnits then respaces the remaining units.
            if (skill == -50) {
                if (unit.side == 3) {
                    enemyUnits.removeElement(unit);
                } else {
                    playerUnits.removeElement(unit);
                }
                layoutUnits();
            }
            unit.overlayIndex = 0;
            unit.effects.removeElementAt(i);
            // The element was removed at i, so stepping back keeps the next effect from being
            // skipped.
            i--;
            unit.flags = damage;
            if (flag == 0) {
                unit.hp = value;
                unit.mp = result;
            } else if (flag == 1) {
                unit.hp = value;
            } else if (flag == 2) {
                unit.mp = value;
            }
            // hp at or below zero overrides the received flags with 32, the value render checks on
            // the defaultTarget unit.
            if (unit.hp <= 0) {
                unit.flags = (byte) 32;
            }
        }
        if (resultPending) {
            checkBattleEnd();
        }
    }

    // Plays any deferred actions
    public final void flushPendingActions() {
        // Drains the whole queue, then applies at once every effect still waiting on the units of
        // either side, so all units reach their final hp and mp without playing animations.
        if (!this.flushed) {
            if (!pendingActions.isEmpty()) {
                while (!pendingActions.isEmpty()) {
                    dequeueAction();
                }
                // After the loop the queue is already empty, so this call has no effect.
                pendingActions.removeAllElements();
            }
            for (int i = 0; i < enemyUnits.size(); i++) {
                Unit unit = (Unit) enemyUnits.elementAt(i);
                if (!unit.effects.isEmpty()) applyUnitActions(unit);
            }
            for (int i = 0; i < playerUnits.size(); i++) {
                Unit unit = (Unit) playerUnits.elementAt(i);
                if (!unit.effects.isEmpty()) applyUnitActions(unit);
            }
            flushed = true;
        }
    }

    /**
     * With Game.running false, the action is only queued and flushed is cleared. Otherwise
     * queued actions are applied first, so a live action always lands on top of the older ones.
     */
    public final void performAction(byte[] targets, byte skill, byte split,
                       byte[] damages, short[] values, short[] results, byte[] flags) {
        // Live path. Older queued actions are flushed first so this action's hp and mp values are
        // the last written.
        if (Game.running) {
            flushPendingActions();
            // A skill between -50 and 0, exclusive, ends the battle. With playerSide 1, skill -1
            // means a win and skill -2 a loss. Unlike the queued path, the result text and
            // screenState 3 take effect at once.
            if (skill < 0 && skill > -50 && !battleEnded) {
                battleEnded = true;
                playerWon = skill == -playerSide;
                String winText = playerWon ? "战斗胜利！" : "战斗失败！";
                Game.systemChat.addMessage(winText, 0x00FF00);
                Game.screenState = 3;
                return;
            }
            int count = targets.length;
            for (int i = 0; i < count; i++) {
                Unit unit;
                // A negative target names the unit by its absolute key and keeps that unit's
                // current mp as the result, so a flag of 0 changes only hp.
                if (targets[i] >= 0) {
                    unit = findUnit(targets[i]);
                    // A missing unit stops the loop, so later targets in the same action are not
                    // applied.
                    if (unit == null) return;
                } else {
                    unit = findUnit((byte) (-targets[i]));
                    if (unit == null) return;
                    results[i] = unit.mp;
                }
                unit.overlayIndex = 0;
                unit.flags = damages[i];
                if (skill == -50) {
                    if (unit.side == 3) {
                        enemyUnits.removeElement(unit);
                    } else {
                        playerUnits.removeElement(unit);
                    }
                    layoutUnits();
                } else {
                    if (flags[i] == 0) {
                        unit.hp = values[i];
                        unit.mp = results[i];
                    } else if (flags[i] == 1) {
                        unit.hp = values[i];
                    } else if (flags[i] == 2) {
                        unit.mp = values[i];
                    }
                    if (unit.hp <= 0) unit.flags = (byte) 32;
                }
            }
        } else {
            // Queued path. The seven arguments are boxed into one array in the order dequeueAction
            // reads them back.
            flushed = false;
            Object[] entry = new Object[]{targets, new Byte(skill), new Byte(split), damages, values, results, flags};
            pendingActions.addElement(entry);
        }
    }

    public Vector pendingActions = new Vector();

    public final void handleKey() {
        // The cooldown is full when it has reached cooldownMax; at that point the highlight of the
        // last used slot is cleared.
        boolean slotAvailable = cooldownMax <= cooldown;
        if (slotAvailable) selectedSlot = -1;
        boolean canUseA = timerA >= maxTimerA;
        boolean canUseB = timerB >= maxTimerB;
        // Auto-repeat. When no key is waiting, the last number command is replayed so the same
        // skill fires again each time the cooldown refills. It never repeats in mode 1.
        if (commandActive && slotAvailable && mode != 1 && pendingCommand != 0 && Game.pendingKey == 0) {
            Game.pendingKey = pendingCommand;
        }
        switch (Game.pendingKey) {
            case -7:
                pendingCommand = 0;
                break;
            // Key codes -4 and -3 pick the player list and the enemy list; -2 and -1 step the
            // cursor forward and back. Each wraps the cursor to the chosen list's size.
            case -4:
                playerSideActive = true;
                if (playerSideActive) cursorIndex = Game.wrapIndex(cursorIndex, playerUnits.size());
                else cursorIndex = Game.wrapIndex(cursorIndex, enemyUnits.size());
                break;
            case -3:
                playerSideActive = false;
                if (playerSideActive) cursorIndex = Game.wrapIndex(cursorIndex, playerUnits.size());
                else cursorIndex = Game.wrapIndex(cursorIndex, enemyUnits.size());
                break;
            case -2:
                cursorIndex++;
                if (playerSideActive) cursorIndex = Game.wrapIndex(cursorIndex, playerUnits.size());
                else cursorIndex = Game.wrapIndex(cursorIndex, enemyUnits.size());
                break;
            case -1:
                cursorIndex--;
                if (playerSideActive) cursorIndex = Game.wrapIndex(cursorIndex, playerUnits.size());
                else cursorIndex = Game.wrapIndex(cursorIndex, enemyUnits.size());
                break;
            case Canvas.KEY_POUND:
                // Cycles selectedTab through 0, 1, 2; render passes it as the mask to each unit's
                // drawAndTick.
                selectedTab = (selectedTab + 1) % 3;
                break;
            case Canvas.KEY_STAR:
                // Opens a text input through Tribe; the pending key is cleared here as well as at
                // the end.
                Tribe.instance.showInput(-10, 15, "");
                Game.pendingKey = 0;
                break;
            case Canvas.KEY_NUM0:
                // Leaving mode 1 goes back to mode 0; entering it rebuilds selectable from the
                // first six registry entries whose item kind is 2 or 3.
                if (mode == 1) {
                    if (finished) {
                        commandActive = false;
                    }
                    mode = 0;
                    finished = false;
                } else {
                    mode = 1;
                }
                if (1 == mode) {
                    selectable.removeAllElements();
                    int count = 0;
                    for (int i = 0; i < Item.registry.size(); i++) {
                        ItemEntry entry = (ItemEntry) Item.registry.elementAt(i);
                        if (entry.item.kind == 2 || entry.item.kind == 3) {
                            selectable.addElement(entry);
                            if (++count >= 6) break;
                        }
                    }
                }
                break;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                if (battleEnded) break;
                // '1' maps to slot 0 and '9' to slot 8. Key '0' is handled in its own case, so
                // slots 0 to 8 arrive here.
                int slotNumber = Game.pendingKey - Canvas.KEY_NUM1;
                // Key '8' outside mode 1 sends request 73 and posts a chat notice. In mode 0 it
                // then falls through to the branch that clears commandActive.
                if (slotNumber == 7 && mode != 1) {
                    commandActive = false;
                    Game.sendRequest(null, 73);
                    Game.systemChat.addMessage("求救信息已经发出！", 0xFF0000);
                }
                // Mode 0. The key is saved for auto-repeat even while the cooldown is running, so
                // it fires once the cooldown is full.
                if (mode == 0) {
                    pendingCommand = Game.pendingKey;
                    commandActive = true;
                    if (!slotAvailable) break;
                    int skillCount = Game.skills.size();
                    if (slotNumber < 6 && skillCount > slotNumber) {
                        SkillInfo skill = (SkillInfo) Game.skills.elementAt(slotNumber);
                        // A skill whose column 2 is 5 is sent with target byte 0, so no cursor
                        // target is needed.
                        if (unitTypeTable[skill.id][2] == 5) {
                            Game.sendRequest(new byte[]{0, skill.id}, 5);
                            cooldown = 0;
                            selectedSlot = slotNumber;
                        } else {
                            cursorIndex = Game.wrapIndex(this.cursorIndex, playerSideActive ? playerUnits.size() : enemyUnits.size());
                            // selectingPlayer is true when the cursor side equals the side picked
                            // by playerSide == 1. The skill is sent only when isEnemy equals
                            // selectingPlayer. Otherwise the cursor jumps to the other list at
                            // index 0, and the repeat on the next full cooldown sends it there.
                            boolean isEnemy = (unitTypeTable[skill.id][1] == 0);
                            boolean selectingPlayer = (playerSide == 1) == playerSideActive;
                            if (isEnemy == selectingPlayer) {
                                if (playerSideActive) {
                                    if (playerUnits.size() > 0) {
                                        byte[] payload = new byte[2];
                                        // The payload is the target unit's key followed by the
                                        // skill id, sent with request code 5.
                                        payload[0] = ((Unit) this.playerUnits.elementAt(this.cursorIndex)).key;
                                        payload[1] = skill.id;
                                        Game.sendRequest(payload, 5);
                                    }
                                } else if (enemyUnits.size() > 0) {
                                    byte[] payload = new byte[2];
                                    payload[0] = ((Unit) enemyUnits.elementAt(cursorIndex)).key;
                                    payload[1] = skill.id;
                                    Game.sendRequest(payload, 5);
                                }
                                // Even with an empty target list the slot is marked used and the
                                // cooldown restarts.
                                selectedSlot = slotNumber;
                                cooldown = 0;
                                break;
                            }
                            playerSideActive = !playerSideActive;
                            cursorIndex = 0;
                        }
                    } else if (slotNumber == 8) {
                        commandActive = false;
                        Game.sendRequest(null, 72);
                        selectedSlot = slotNumber;
                        cooldown = 0;
                    } else if (slotNumber == 6) {
                        cursorIndex = Game.wrapIndex(cursorIndex, playerSideActive ? playerUnits.size() : enemyUnits.size());
                        boolean selectingPlayer = (playerSide == 1) == playerSideActive;
                        if (!selectingPlayer) {
                            if (playerSideActive) {
                                if (playerUnits.size() > 0) {
                                    byte[] payload = new byte[2];
                                    payload[0] = ((Unit) playerUnits.elementAt(cursorIndex)).key;
                                    payload[1] = 111;
                                    Game.sendRequest(payload, 5);
                                }
                            } else if (enemyUnits.size() > 0) {
                                byte[] payload = new byte[2];
                                payload[0] = ((Unit) enemyUnits.elementAt(cursorIndex)).key;
                                payload[1] = 111;
                                Game.sendRequest(payload, 5);
                            }
                            selectedSlot = slotNumber;
                            cooldown = 0;
                        } else {
                            playerSideActive = !playerSideActive;
                            cursorIndex = 0;
                        }
                    } else {
                        commandActive = false;
                    }
                } else if (mode == 1) {
                    // In mode 1, key '9' moves on to the preset rows of mode 2; any other key uses
                    // the item in that position.
                    if (slotNumber == 8) {
                        if (!finished) {
                            commandActive = false;
                        }
                        mode = 2;
                        finished = true;
                    } else {
                        int available = selectable.size();
                        if (available != 0 && available > slotNumber) {
                            ItemEntry entry = (ItemEntry) selectable.elementAt(slotNumber);
                            if (entry != null) {
                                // Kind 2 and kind 3 items each have their own timer and are sent
                                // only when that timer is full. Sending resets it to 0.
                                if (entry.item.kind == 2 && canUseA) {
                                    Game.network.sendRequest(entry.item, 78);
                                    timerA = 0;
                                }
                                if (entry.item.kind == 3 && canUseB) {
                                    Game.network.sendRequest(entry.item, 78);
                                    timerB = 0;
                                }
                            }
                        }
                    }
                } else if (mode == 2) {
                    // Mode 2. Keys '1' to '5' use the skillSlots rows, and higher keys act as '7'
                    // and '9' do in mode 0. Nothing is sent while the cooldown runs.
                    pendingCommand = Game.pendingKey;
                    if (slotAvailable) {
                        if (skillSlots.length <= slotNumber) {
                            if (slotNumber == 8) {
                                commandActive = false;
                                Game.sendRequest(null, 72);
                                selectedSlot = slotNumber;
                                cooldown = 0;
                            } else if (slotNumber == 6) {
                                cursorIndex = Game.wrapIndex(cursorIndex, playerSideActive ? playerUnits.size() : enemyUnits.size());
                                boolean selectingPlayer = (playerSide == 1) == playerSideActive;
                                if (!selectingPlayer) {
                                    if (playerSideActive) {
                                        if (playerUnits.size() > 0) {
                                            byte[] payload = new byte[2];
                                            payload[0] = ((Unit) playerUnits.elementAt(cursorIndex)).key;
                                            payload[1] = 111;
                                            Game.sendRequest(payload, 5);
                                        }
                                    } else if (enemyUnits.size() > 0) {
                                        byte[] payload = new byte[2];
                                        payload[0] = ((Unit) enemyUnits.elementAt(cursorIndex)).key;
                                        payload[1] = 111;
                                        Game.sendRequest(payload, 5);
                                    }
                                    selectedSlot = slotNumber;
                                    cooldown = 0;
                                } else {
                                    playerSideActive = !playerSideActive;
                                    cursorIndex = 0;
                                }
                            } else {
                                commandActive = false;
                            }
                        } else if (skillSlots[slotNumber] != null && skillSlots[slotNumber].length > 0) {
                            // skillSlotIndex is shared by all rows and wraps by the current row's
                            // length. Each ready press moves it on. For a row {3, 7}, presses pick
                            // skills 3, 7, 3, ... Entries are indices into Game.skills, not
                            // skill ids.
                            int rowLength = skillSlots[slotNumber].length;
                            skillSlotIndex = skillSlotIndex % rowLength;
                            int skillIndex = skillSlots[slotNumber][skillSlotIndex];
                            commandActive = true;
                            if (!slotAvailable) break;
                            skillSlotIndex++;
                            int count = Game.skills.size();
                            if (count > skillIndex) {
                                SkillInfo skill = (SkillInfo) Game.skills.elementAt(skillIndex);
                                if (unitTypeTable[skill.id][2] == 5) {
                                    Game.sendRequest(new byte[]{0, skill.id}, 5);
                                    cooldown = 0;
                                    selectedSlot = slotNumber;
                                } else {
                                    cursorIndex = Game.wrapIndex(cursorIndex, playerSideActive ? playerUnits.size() : enemyUnits.size());
                                    boolean isEnemy = (unitTypeTable[skill.id][1] == 0);
                                    boolean selectingPlayer = (playerSide == 1) == playerSideActive;
                                    // Holds only when the skill has column 1 equal to 0 and the
                                    // cursor is not on the side picked by playerSide; such a skill
                                    // goes to defaultTarget. Every other case targets the cursor
                                    // unit, without the side switch of mode 0.
                                    if (isEnemy != selectingPlayer && !selectingPlayer) {
                                        Game.sendRequest(new byte[]{defaultTarget, skill.id}, 5);
                                        selectedSlot = slotNumber;
                                        cooldown = 0;
                                    } else {
                                        if (playerSideActive) {
                                            if (playerUnits.size() > 0) {
                                                byte[] payload = new byte[2];
                                                payload[0] = ((Unit) this.playerUnits.elementAt(this.cursorIndex)).key;
                                                payload[1] = skill.id;
                                                Game.sendRequest(payload, 5);
                                            }
                                        } else if (enemyUnits.size() > 0) {
                                            byte[] payload = new byte[2];
                                            payload[0] = ((Unit) enemyUnits.elementAt(cursorIndex)).key;
                                            payload[1] = skill.id;
                                            Game.sendRequest(payload, 5);
                                        }
                                        selectedSlot = slotNumber;
                                        cooldown = 0;
                                    }
                                }
                            }
                        } else {
                            commandActive = false;
                        }
                    }
                }
                break;
        }
        // The key is always consumed, even when no case matched.
        Game.pendingKey = 0;
    }

    public final void render(Graphics g) {
        // Clears the whole screen in the current color, then centers the background image.
        g.fillRect(0, 0, width, height);
        g.drawImage(backgroundImage, (width - backgroundImage.getWidth()) / 2, (height - backgroundImage.getHeight()) / 2, 0);
        tick++;
        try {
            Unit defender = findUnit(defaultTarget);
            if (defender != null) {
                // The index cycles 0, 1, 2, advancing every 3000 units of Game.time.
                Game.drawStatusBars(g, (int) (Game.time / 3000L % 3L), defender.hp, defender.maxHp, defender.mp, defender.maxMp);
                if (defender.flags == 32) {
                    // The defaultTarget unit's flags become 32 when its hp drops to zero or below,
                    // which ends auto-repeat.
                    commandActive = false;
                }
            }
            if (playerSideActive) {
                if (playerUnits.size() > cursorIndex) {
                    // tick % 3 gives frames 0, 1, 2; drawSelectionFrame uses their parity, so the
                    // frame alternates 2:1.
                    drawSelectionFrame(g, ((Unit) playerUnits.elementAt(cursorIndex)).getPosition(), (int) (tick % 3));
                }
            } else if (enemyUnits.size() > cursorIndex) {
                drawSelectionFrame(g, ((Unit) enemyUnits.elementAt(cursorIndex)).getPosition(), (int) (tick % 3));
            }
            // Plays one queued action every third frame: dequeueAction resets idleFrames to 0 and
            // the increment below raises it, so idleFrames passes 2 again three frames later. With
            // more than four actions queued, one is played every frame.
            if (!pendingActions.isEmpty() && (idleFrames > 2 || pendingActions.size() > 4)) {
                dequeueAction();
            }
            idleFrames++;
            drawUnits(g, selectedTab);
        } catch (Exception ex) {
            // Any exception raised while drawing units or playing actions is shown as a message
            // prefixed with "bf:" instead of stopping the frame.
            Game.showMessage(-1, 1, "bf:" + ex.getMessage(), -1);
        }
        // Ten empty slot frames fill the bar; slots 0 to 5 hold mode icons and slots 6 to 9 hold
        // the fixed commands drawn below.
        for (int i = 0; i < 10; i++) {
            drawSlot(g, i, 8026746);
        }
        if (selectedSlot != -1 && mode != 1) {
            drawSlot(g, selectedSlot, 11206656);
            // Six frames of x offset, y offset and a last value passed to drawSprite, stepped by
            // tick % 6, move the cursor image around the used slot.
            int[][] animationTable = new int[][]{
                    {0, 4, 0},
                    {0, 0, 1},
                    {8, 0, 1},
                    {16, 4, 2},
                    {8, 16, 3},
                    {0, 16, 3}
            };
            Game.drawSprite(g, cursorImage, 8 + selectedSlot * 16 + animationTable[(int) (tick % 6)][0], height - 17 + animationTable[(int) (tick % 6)][1], 0, 0, 1, 8, animationTable[(int) (tick % 6)][2]);
        }
        if (mode == 1) {
            for (int i = 0; i < selectable.size(); i++) {
                ItemEntry entry = (ItemEntry) selectable.elementAt(i);
                entry.item.drawIcon(g, 9 + i * 16, height - 16);
                // The stack count shown is data[0] divided by 100 with integer division, so 250
                // shows 2.
                Game.drawCount(g, entry.item.data[0] / 100, 9 + i * 16, height - 16);
                if (entry.item.kind == 2) {
                    drawTimer(g, 9 + i * 16, height - 16, timerA * 15 / maxTimerA);
                }
                if (entry.item.kind == 3) {
                    drawTimer(g, 9 + i * 16, height - 16, timerB * 15 / maxTimerB);
                }
            }
            g.drawImage(SkillInfo.loadIcon((byte) 119), 9 + 64 + 64, height - 16, 0);
            g.drawImage(SkillInfo.loadIcon((byte) 118), 9 + 64 + 80, height - 16, 0);
            Game.drawNumber(g, 0, 9 + 64 + 80 + 2, height - 14, 0xFFFFFF);
            Game.drawNumber(g, 9, 9 + 64 + 64 + 2, height - 14, 0xFFFFFF);
            // Mode 1 returns here, so the fixed command icons and their cooldown shades are not
            // drawn over the item icons.
            return;
        } else if (mode == 2) {
            for (int i = 0; i < skillSlots.length; i++) {
                if (skillSlots[i] != null && skillSlots[i].length != 0) {
                    byte iconKey = 119;
                    // A one-skill row shows that skill's icon; a longer row, or an index past the
                    // end of Game.skills, shows icon 119.
                    if (skillSlots[i].length == 1 && Game.skills.size() > skillSlots[i][0]) {
                        SkillInfo skill = (SkillInfo) Game.skills.elementAt(skillSlots[i][0]);
                        iconKey = skill.id;
                    }
                    g.drawImage(SkillInfo.loadIcon(iconKey), 9 + i * 16, height - 16, 0);
                    drawTimer(g, 9 + i * 16, height - 16, cooldown * 15 / cooldownMax);
                    Game.drawNumber(g, i + 1, 9 + i * 16 + 2, height - 14, 0xFFFFFF);
                } else {
                    // Rows are drawn only up to the first empty one.
                    break;
                }
            }
        } else if (mode == 0) {
            int count = Game.skills.size();
            if (count > 6) count = 6;
            for (int i = 0; i < count; i++) {
                g.drawImage(SkillInfo.loadIcon(((SkillInfo) Game.skills.elementAt(i)).id), 9 + i * 16, height - 16, 0);
                drawTimer(g, 9 + i * 16, height - 16, cooldown * 15 / cooldownMax);
                Game.drawNumber(g, i + 1, 9 + i * 16 + 2, height - 14, 0xFFFFFF);
            }
        }
        // Icons for keys '7', '8', '9' and '0' sit in slots 6 to 9 (x = 9 + 16 × slot − 1 ≈ 105 to
        // 153). Only '7' and '9' send skill commands, so only they get the cooldown shade.
        g.drawImage(SkillInfo.loadIcon((byte) 115), 105, height - 16, 0);
        g.drawImage(SkillInfo.loadIcon((byte) 116), 121, height - 16, 0);
        g.drawImage(SkillInfo.loadIcon((byte) 117), 137, height - 16, 0);
        g.drawImage(SkillInfo.loadIcon((byte) 118), 153, height - 16, 0);
        drawTimer(g, 137, height - 16, cooldown * 15 / cooldownMax);
        drawTimer(g, 105, height - 16, cooldown * 15 / cooldownMax);
        Game.drawNumber(g, 7, 107, height - 14, 0xFFFFFF);
        Game.drawNumber(g, 8, 123, height - 14, 0xFFFFFF);
        Game.drawNumber(g, 9, 139, height - 14, 0xFFFFFF);
        Game.drawNumber(g, 0, 155, height - 14, 0xFFFFFF);
    }

    // Turns the oldest pending action into effects queued on its target units
    private void dequeueAction() {
        // Resets pacing, so render waits about three frames before it plays the next action.
        idleFrames = 0;
        Object[] entry = (Object[]) pendingActions.firstElement();
        pendingActions.removeElementAt(0);
        actionTargets = (byte[]) entry[0];
        actionSkill = (Byte) entry[1];
        actionSplit = (Byte) entry[2];
        actionDamages = (byte[]) entry[3];
        actionValues = (short[]) entry[4];
        actionResults = (short[]) entry[5];
        actionFlags = (byte[]) entry[6];
        // Marks the end but shows nothing yet; drawUnits or applyUnitActions calls checkBattleEnd
        // once the effects have played.
        if (actionSkill < 0 && actionSkill > -50 && !battleEnded) {
            battleEnded = true;
            playerWon = actionSkill == -playerSide;
        }
        int effectCount = actionTargets.length;
        for (int i = 0; i < effectCount; i++) {
            Unit unit;
            Effect fx = new Effect();
            fx.frame = -1;
            short savedHp = 0;
            if (actionTargets[i] >= 0) {
                unit = findUnit(actionTargets[i]);
                // The entry is already removed, so a missing unit drops the rest of its targets.
                if (unit == null) return;
            } else {
                unit = findUnit((byte) (-actionTargets[i]));
                if (unit == null) return;
                // For a negative target, the received result's low byte is kept as savedHp, and
                // the result is replaced with the unit's current mp.
                savedHp = (short) (byte) actionResults[i];
                actionResults[i] = unit.mp;
            }
            // Targets up to index actionSplit start at tick 0 and later ones at -3. With split 1
            // and three targets, ticks are 0, 0, -3.
            fx.tick = (byte) (i <= actionSplit ? 0 : -3);
            // Nine shorts: target, skill, split, damage, value, result, flag, target index and
            // savedHp. applyUnitActions reads indices 1 and 3 to 6.
            fx.data = new short[]{
                    (short) actionTargets[i],
                    (short) actionSkill,
                    (short) actionSplit,
                    (short) actionDamages[i],
                    actionValues[i],
                    actionResults[i],
                    (short) actionFlags[i],
                    (short) i,
                    savedHp
            };
            unit.effects.addElement(fx);
            // A single-target action with a positive skill gets a second effect with the same
            // values, index 1 and tick -3. Applying it again writes the same hp and mp.
            if (effectCount == 1 && actionSkill > 0) {
                Effect damageFx = new Effect();
                damageFx.frame = -1;
                damageFx.tick = -3;
                damageFx.data = new short[]{
                        (short) actionTargets[i],
                        (short) actionSkill,
                        (short) actionSplit,
                        (short) actionDamages[i],
                        actionValues[i],
                        actionResults[i],
                        (short) actionFlags[i],
                        (short) 1,
                        0
                };
                unit.effects.addElement(damageFx);
            }
        }
    }

    public final void layoutUnits() {
        int count = enemyUnits.size();
        if (count > 0) {
            // Spacing is the screen width divided by the count, applied along y. With two enemies,
            // spacing is 88 and y is 81 and 169.
            int spacing = width / count;
            for (int i = 0; i < count; i++) {
                Unit unit = (Unit) enemyUnits.elementAt(i);
                // Enemies stand in a column at x = 27 on the left and players at width − 27 = 149
                // on the right.
                unit.screenX = 15 + margin / 2;
                unit.screenY = 11 + spacing * i + spacing / 2 + 26;
            }
        }
        count = playerUnits.size();
        if (count > 0) {
            int spacing = width / count;
            for (int i = 0; i < count; i++) {
                Unit unit = (Unit) playerUnits.elementAt(i);
                unit.screenX = width - 15 - margin / 2;
                unit.screenY = 11 + spacing * i + spacing / 2 + 26;
            }
        }
    }

    /**
     * Draws a 16×4 frame with its corners cut off, then fills the inside with a bar length pixels
     * wide and 2 high. The inside is 14 pixels wide.
     */
    public static void drawGauge(Graphics g, int x, int y, int color, int length) {
        g.setColor(0xFFFFFF);
        g.drawLine(x + 1, y, x + 14, y);
        g.drawLine(x + 1, y + 3, x + 14, y + 3);
        g.drawLine(x, y + 1, x, y + 2);
        g.drawLine(x + 15, y + 1, x + 15, y + 2);
        g.setColor(color);
        g.fillRect(x + 1, y + 1, length, 2);
    }

    public final Unit findUnit(byte id) {
        // A negative key is taken as its absolute value, matching the negative target convention
        // of actions.
        if (id < 0) id = (byte) -id;
        // The probe holds only the key. Vector.indexOf compares with equals, and the enemy list is
        // searched before the player list.
        Unit probe = new Unit();
        probe.key = id;
        int index = enemyUnits.indexOf(probe);
        if (index != -1) return (Unit) enemyUnits.elementAt(index);
        index = playerUnits.indexOf(probe);
        if (index != -1) return (Unit) playerUnits.elementAt(index);
        return null;
    }

    /**
     * Does nothing until battleEnded is set. It may run on several frames, posting the result text
     * each time.
     */
    private void checkBattleEnd() {
        if (battleEnded) {
            String winText = playerWon ? "战斗胜利！" : "战斗失败！";
            Game.systemChat.addMessage(winText, 0x00FF00);
            Game.screenState = 3;
        }
    }

    private void drawUnits(Graphics g, int tabMask) {
        boolean allQueuesEmpty = true;
        for (int i = 0; i < enemyUnits.size(); i++) {
            Unit unit = (Unit) enemyUnits.elementAt(i);
            // A true result from drawAndTick re-reads the same index and skips that unit's queue
            // check.
            if (unit.drawAndTick(g, originX, originY, tabMask)) {
                i--;
                continue;
            }
            if (unit.effects.size() != 0) allQueuesEmpty = false;
        }
        for (int i = 0; i < playerUnits.size(); i++) {
            Unit unit = (Unit) playerUnits.elementAt(i);
            if (unit.drawAndTick(g, originX, originY, tabMask)) {
                i--;
                continue;
            }
            if (unit.effects.size() != 0) allQueuesEmpty = false;
        }
        // The result is shown only after every unit of both sides has an empty effect queue, so
        // the last animations finish first.
        if (allQueuesEmpty) checkBattleEnd();
    }

    public static void drawUnitBar(Graphics g, int value, int yOffset, Unit unit, int color) {
        // Numbers sit 38 + yOffset pixels above the unit position, 9 pixels to its left.
        int[] pos = unit.getPosition();
        // A zero value draws nothing. Every other value draws a short horizontal stroke, and
        // negative values add a vertical stroke that crosses it. The number itself is drawn as an
        // absolute value.
        if (value != 0) {
            g.setColor(color);
            g.drawLine(pos[0] - 9, pos[1] - 32 - 6 - yOffset + 1, pos[0] - 9 + 3, pos[1] - 32 - 6 - yOffset + 1);
            if (value < 0) {
                g.drawLine(pos[0] - 9 + 1, pos[1] - 32 - 6 - yOffset, pos[0] - 9 + 1, pos[1] - 32 - 6 - yOffset + 2);
            }
            Game.drawNumber(g, Game.abs(value), pos[0] - 9 + 5, pos[1] - 32 - 6 - yOffset, color);
        }
    }

    public static void drawUnitIcon(Graphics g, byte flags, int yOffset, Unit unit) {
        int[] pos = unit.getPosition();
        // Bit 64 takes precedence over bit 128.
        if ((flags & 64) == 64) {
            // The icon is centered on the unit, 25 + yOffset pixels above its position.
            g.drawImage(attackIcon, pos[0], pos[1] - 25 - yOffset, Graphics.TOP | Graphics.HCENTER);
        } else if ((flags & 128) == 128) {
            g.drawImage(defendIcon, pos[0], pos[1] - 25 - yOffset, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawTimer(Graphics g, int x, int y, int level) {
        // level is a fill level from 0 to 15. The shade covers the bottom 15 - level rows. Half
        // of cooldownMax (3000 of 6000) gives 7, shading 8 rows; a full value shades nothing.
        Game.drawShade(g, x, y + level, 15, 15 - level);
    }

    private static void drawSelectionFrame(Graphics g, int[] pos, int frame) {
        if (frame % 2 == 0) {
            // Even frames take the 39×16 region at y 15 of the sheet and odd frames the 39×14
            // region at y 0. The offset of −19 centers both on the unit.
            Game.drawRegion(g, selectImage, pos[0] - 19, pos[1] - 4, 0, 15, 39, 16);
        } else {
            Game.drawRegion(g, selectImage, pos[0] - 19, pos[1] - 4, 0, 0, 39, 14);
        }
    }

    private void drawSlot(Graphics g, int slotIndex, int color) {
        g.setColor(0);
        // Slot i starts at x = 8 + 16i. A 15-pixel black fill sits under a 16-pixel outline.
        g.fillRect(9 + slotIndex * 16 - 1, height - 17, 15, 15);
        g.setColor(color);
        g.drawRect(9 + slotIndex * 16 - 1, height - 17, 16, 16);
        g.drawLine(9 + slotIndex * 16, height - 16, 9 + slotIndex * 16, height - 16);
        g.drawLine(9 + 14 + slotIndex * 16, height - 16, 9 + 14 + slotIndex * 16, height - 16);
        g.drawLine(9 + slotIndex * 16, height - 1, 9 + slotIndex * 16, height - 1);
        g.drawLine(9 + 14 + slotIndex * 16, height - 1, 9 + slotIndex * 16, height - 1);
        // The label is (slotIndex + 1) % 10, so slot 9 reads 0, matching the numeric key that
        // selects it.
        Game.drawNumber(g, (slotIndex + 1) % 10, 9 + slotIndex * 16 + 2, height - 14, 0xFFFFFF);
    }
}
