/*
 * Models a battle unit that drawAndTick draws once per frame, also advancing its animation and
 * working through its queue of pending effects. Each effect carries a short array with the effect
 * type, melee range, new status flags, new value, new mp, kind, distance and overlay image. The
 * unit plays the matching effect animation, shows change bars while the effect ticks, and applies
 * the new hp or mp when the effect finishes. Side 1 faces the opposite way from every other side,
 * which decides mirroring and the direction of offsets.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Unit {

    public byte side;
    /**
     * key identifies the unit. equals compares only this field, so Vector.removeElement finds a
     * unit by key, and a unit whose key equals BattleScreen.defaultTarget gets a blue shadow
     * instead of a black one.
     */
    public byte key;
    public String label;
    public short baseX;
    public short maxHp;
    public short hp;
    public short maxMp;
    public short mp;

    public byte imageIndex;
    public byte overlayIndex;
    
    public Vector effects = new Vector();
    
    public AnimationSet animation;
    public int animIndex;
    public int frameCounter;
    
    public int screenX;
    public int screenY;
    /**
     * The low five bits of flags choose the status icons drawn in mode 2, and effects overwrite
     * the whole byte with newFlags or with 32.
     */
    public byte flags;
    public static Image buffImage;
    public static Image deadImage;

    static {
        try {
            Unit.buffImage = Image.createImage("/buff.png");
            Unit.deadImage = Image.createImage("/dead.png");
        }
        catch (Exception e) {}
    }

    public final int[] getPosition() {
        int[] position = new int[3];
        position[0] = this.screenX;
        position[1] = this.screenY;
        position[2] = this.side;
        return position;
    }

    /**
     * A negative imageIndex, or one at or past the end of Game.animationSets, leaves animation
     * null, which makes drawAndTick draw a static unit image instead of an animation.
     */
    public final void loadAnimation() {
        if(this.imageIndex < 0 || Game.animationSets.length <= this.imageIndex) {
            this.animation = null;
        }
        else {
            this.animation = Game.animationSets[this.imageIndex];
        }
    }

    /**
     * Returns true when nothing is drawn because animIndex is -1, or when a -50 effect removed the
     * unit from its battle list, and false otherwise. Mode 1 draws hp and mp numbers and the
     * label, mode 2 draws gauges and status icons, and any other mode draws neither.
     */
    public final boolean drawAndTick(Graphics g, int offsetX, int offsetY, int mode) {
        if(this.animIndex == -1) {
            return true;
        }

        int imageHeight = 0;
        // bit 0x20 of the flags marks a dead unit
        if((this.flags & 32) == 32) {
            // Drawn 2 px below screenY. Side 1 is drawn as stored and every other side is
            // mirrored.
            if(this.side == 1) {
                g.drawImage(Unit.deadImage, this.screenX - offsetX, this.screenY - offsetY + 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
            else {
                g.drawRegion(Unit.deadImage, 0, 0, Unit.deadImage.getWidth(), Unit.deadImage.getHeight(), Sprite.TRANS_MIRROR, this.screenX - offsetX, this.screenY - offsetY + 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        else if(this.animation == null) {
            Image image = Game.getUnitImage(this.imageIndex);
            imageHeight = image.getHeight();
            // The image is drawn unmirrored when side 1 has a positive index or another side has a
            // negative one, so side 1 with index 0 is mirrored.
            if(this.side == 1 && this.imageIndex > 0 || this.side != 1 && this.imageIndex < 0) {
                g.drawImage(image, this.screenX - offsetX, this.screenY - offsetY + 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
            else {
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, this.screenX - offsetX, this.screenY - offsetY + 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        else {
            // The overlay image sits 30 px in front of the unit, to its left for side 1 and to its
            // right for other sides. A positive index is mirrored for other sides and a negative
            // one for side 1.
            if(this.overlayIndex != 0) {
                Image overlay = Game.getUnitImage(this.overlayIndex);
                if(this.overlayIndex > 0) {
                    if(this.side != 1) {
                        g.drawRegion(overlay, 0, 0, overlay.getWidth(), overlay.getHeight(), Sprite.TRANS_MIRROR, this.screenX - offsetX + 30, this.screenY - offsetY + 2, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    else {
                        g.drawImage(overlay, this.screenX - offsetX - 30, this.screenY - offsetY + 2, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                else if(this.side == 1) {
                    g.drawRegion(overlay, 0, 0, overlay.getWidth(), overlay.getHeight(), Sprite.TRANS_MIRROR, this.screenX - offsetX - 30, this.screenY - offsetY + 2, Graphics.BOTTOM | Graphics.HCENTER);
                }
                else {
                    g.drawImage(overlay, this.screenX - offsetX + 30, this.screenY - offsetY + 2, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }

            g.setColor(BattleScreen.defaultTarget == this.key ? 255 : 0);
            // A 16x6 shadow ellipse centred on the unit's foot point.
            g.fillRoundRect(this.screenX - offsetX - 8, this.screenY - offsetY - 3, 16, 6, 15, 15);
            imageHeight = Game.spriteImages[this.imageIndex].getHeight();
            Game.drawAnimation(g, this.animation, Game.spriteImages[this.imageIndex], this.animIndex, this.frameCounter, this.screenX - offsetX, this.screenY - offsetY, this.side);
            int frameCount = this.animation.frames[this.animIndex].length;
            // The counter advances after drawing, so an animation of 4 frames shows frames 0 to 3,
            // and then resetAnimation returns the unit to animation 0 at frame 0.
            ++this.frameCounter;
            if(this.frameCounter >= frameCount) {
                this.frameCounter = 0;
                this.resetAnimation();
            }
        }

        if((this.flags & 32) != 32) {
            // Mode 1 draws each text twice, with the coloured or black copy 1 px right as a shadow
            // under the white copy.
            if(mode == 1) {
                Game.drawNumber(g, this.hp, this.screenX - 7, this.screenY - imageHeight, 16711680);
                Game.drawNumber(g, this.hp, this.screenX - 8, this.screenY - imageHeight, 16777215);

                Game.drawNumber(g, this.mp, this.screenX - 7, this.screenY - imageHeight + 6, 255);
                Game.drawNumber(g, this.mp, this.screenX - 8, this.screenY - imageHeight + 6, 16777215);

                g.setColor(0);
                g.drawString(this.label, this.screenX + 1, this.screenY - 11, Graphics.TOP | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString(this.label, this.screenX, this.screenY - 12, Graphics.TOP | Graphics.HCENTER);
            }
            else if(mode == 2) {
                // A gauge is 14 px at full value, so hp 30 of maxHp 60 gives 30*14/60 = 7 px.
                BattleScreen.drawGauge(g, this.screenX - 8, this.screenY - imageHeight - 7, 16711680, this.hp * 14 / this.maxHp);
                BattleScreen.drawGauge(g, this.screenX - 8, this.screenY - imageHeight - 3, 255, this.mp * 14 / this.maxMp);
                if(this.side == 1) {
                    // Side 1 icons fill cells from 17 px to 35 px left of the unit, going right to
                    // left, and other sides fill from 10 px to the right, going left to right.
                    int flagX = this.screenX - 35;
                    int flagY = this.screenY - 17;
                    byte flagBits = this.flags;
                    Unit.drawFlags(g, flagX, flagY, flagBits, false);
                }
                else {
                    int flagX = this.screenX + 10;
                    int flagY = this.screenY - 17;
                    byte flagBits = this.flags;
                    Unit.drawFlags(g, flagX, flagY, flagBits, true);
                }
            }
        }

        int index;
        for(index = 0; index < this.effects.size(); ++index) {
            Effect effect = (Effect)this.effects.elementAt(index);
            if(effect.data != null) {
                short[] params = (short[])effect.data;
                short effectType = params[1];
                byte meleeRange = (byte)params[2];
                byte newFlags = (byte)params[3];
                short newValue = params[4];
                short newMp = params[5];
                short kind = params[6];
                short distance = params[7];
                short overlay = params[8];
                // The default delta is the hp change, so hp 50 and newValue 35 give 15, shown as a
                // red bar. Only negative effect types other than -50 recompute it, for kind 2 (mp)
                // and kind 3 (baseX).
                short valueDelta = (short)(this.hp - newValue);
                int currentMp = this.mp;
                short mpDelta = (short)(currentMp - newMp);
                if(effectType >= 0) {
                    // A close attack, with distance within meleeRange, shifts the unit 5 px once
                    // at tick 1 and plays effect 14, or 12 when an overlay is set. A ranged one
                    // plays effectType % 14. Both then take newFlags.
                    if(distance <= meleeRange) {
                        if(effect.tick == 1) {
                            // step towards the target for a close attack
                            if(this.side == 1) {
                                this.screenX -= 5;
                            }
                            else {
                                this.screenX += 5;
                            }

                            int effectId = 14;
                            if(overlay != 0) {
                                this.overlayIndex = (byte)overlay;
                                effectId = 12;
                            }

                            this.playEffect(effect, effectId, (byte)overlay);
                            this.flags = newFlags;
                        }
                    }
                    else if(effect.tick == 1) {
                        this.playEffect(effect, (short)(byte)(effectType % 14), (byte)overlay);
                        this.flags = newFlags;
                    }
                }
                else if(effectType == -50) {
                    // The unit leaves its list only when this removal marker is the first queued
                    // effect, and returning at once skips the remaining effects for this frame.
                    if(index == 0) {
                        if(this.side == 3) {
                            Game.battle.enemyUnits.removeElement(this);
                        }
                        else {
                            Game.battle.playerUnits.removeElement(this);
                        }
                        Game.battle.layoutUnits();
                        return true;
                    }
                }
                else if(kind == 2) {
                    valueDelta = (short)(this.mp - newValue);
                }
                else if(kind == 3) {
                    valueDelta = (short)(this.baseX - newValue);
                }

                if(effect.tick >= 0) {
                    if(kind == 0) {
                        // A value of 0 or less replaces all flags with 32, marking the unit dead
                        // at once and clearing its status bits, before the stored hp is updated.
                        if(newValue <= 0) {
                            this.flags = 32;
                        }
                        BattleScreen.drawUnitIcon(g, newFlags, effect.tick, this);
                        if(mpDelta != 0) {
                            BattleScreen.drawUnitBar(g, valueDelta, effect.tick, this, 16711680);
                            // The mp bar lags the hp bar by 6 ticks.
                            BattleScreen.drawUnitBar(g, mpDelta, effect.tick - 6, this, 255);
                        }
                        else {
                            BattleScreen.drawUnitBar(g, valueDelta, effect.tick, this, 16711680);
                        }
                    }
                    else if(kind == 1) {
                        if(newValue <= 0) {
                            this.flags = 32;
                        }
                        BattleScreen.drawUnitBar(g, valueDelta, effect.tick, this, 16711680);
                    }
                    else if(kind == 2) {
                        BattleScreen.drawUnitBar(g, valueDelta, effect.tick, this, 255);
                    }
                    else if(kind == 3) {
                        // Kind 3 writes baseX at every displayed tick, while kinds 0 to 2 change
                        // hp and mp only when the effect is removed.
                        this.baseX = newValue;
                        BattleScreen.drawUnitBar(g, valueDelta, effect.tick, this, 16711935);
                    }
                }

                ++effect.tick;
                // While effect.frame is not -1, the effect is placed on the unit and drawn each
                // tick, shifted 30 px forward when an overlay is set. This replaces the 20 px
                // position that playEffect gave it.
                if(effect.frame != -1) {
                    if(overlay != 0) {
                        this.overlayIndex = (byte)overlay;
                        if(this.side == 1) {
                            effect.setPosition(this.screenX - 30, this.screenY, this.side);
                        }
                        else {
                            effect.setPosition(this.screenX + 30, this.screenY, this.side);
                        }
                    }
                    else {
                        effect.setPosition(this.screenX, this.screenY, this.side);
                    }

                    effect.draw(g, offsetX, offsetY - 2);
                }
                else if(effect.tick > 5) {
                    if(overlay != 0) {
                        this.overlayIndex = 0;
                    }

                    // return to the home position after a close attack
                    if(distance <= meleeRange) {
                        if(this.side == 1) {
                            // The close-attack shift is undone by setting a fixed x, 149 for side
                            // 1 or 27 otherwise, rather than by stepping back.
                            this.screenX = 149;
                        }
                        else {
                            this.screenX = 27;
                        }
                    }

                    this.effects.removeElementAt(index);
                    // Decrementing the index makes the loop revisit this slot, which now holds the
                    // next effect.
                    --index;
                    if(kind == 0) {
                        this.hp = newValue;
                        this.mp = newMp;
                    }
                    else if(kind == 1) {
                        this.hp = newValue;
                    }
                    else {
                        // Kind 3 has nothing left to apply because baseX was already set while
                        // ticking.
                        if(kind != 2) {
                            continue;
                        }

                        this.mp = newValue;
                    }
                }
            }
        }

        return false;
    }

    private void playEffect(Effect effect, int effectId, byte overlay) {
        // effectId picks a row of unitTypeTable whose first element indexes both the effect
        // animation set and its sheet, and the animation restarts at 0.
        effect.animationSet = BattleScreen.effectAnimations[BattleScreen.unitTypeTable[effectId][0]];
        effect.sheet = BattleScreen.effectSheets[BattleScreen.unitTypeTable[effectId][0]];
        effect.startAnimation(0);
        if(overlay != 0) {
            this.overlayIndex = overlay;
            if(this.side == 1) {
                effect.setPosition(this.screenX - 20, this.screenY, this.side);
            }
            else {
                effect.setPosition(this.screenX + 20, this.screenY, this.side);
            }
        }
        else {
            effect.setPosition(this.screenX, this.screenY, this.side);
        }
    }

    private void resetAnimation() {
        this.animIndex = 0;
        this.frameCounter = 0;
    }

    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof Unit)) {
            return false;
        }

        if(((Unit)other).key != this.key) {
            return false;
        }

        return true;
    }

    // draws one 8x8 icon for each of the five low status bits, three icons per row
    private static void drawFlags(Graphics g, int x, int y, byte bits, boolean leftToRight) {
        // drawn counts the icons placed so far and fixes the grid cell, while bit fixes which icon
        // is used. For example, bits 21 (binary 10101) draw icons 0, 2 and 4 in cells 0, 1 and 2
        // of the first row.
        int bit = 0;
        int drawn = 0;
        bits = (byte)(bits & 31);
        while(bits != 0) {
            int set = bits % 2;
            if(set != 0) {
                if(leftToRight) {
                    // Bit n uses the 8x8 cell at x = n*8 of buffImage. Right-to-left rows start
                    // 18 px in, at the third column.
                    Game.drawRegion(g, Unit.buffImage, x + drawn % 3 * 9, y + drawn / 3 * 9, bit * 8, 0, 8, 8);
                }
                else {
                    Game.drawRegion(g, Unit.buffImage, x + 18 - drawn % 3 * 9, y + drawn / 3 * 9, bit * 8, 0, 8, 8);
                }
                ++drawn;
            }

            bits = (byte)(bits >> 1);
            ++bit;
        }
    }
}
