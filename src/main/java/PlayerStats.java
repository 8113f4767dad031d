/**
 * A profile's values, filled by Player.read (reply 21).
 */
public final class PlayerStats {

    public byte relation, career, level, form, satiety, satietyBase;
    /**
     * Four slots, allocated before any read.
     */
    public int[] equipIds = new int[4];
    /**
     * maxEnergy and maxHappiness start at 100, and the other values at zero, until Player.read
     * fills them.
     */
    public short maxHp, hp, maxMp, mp, attack, defense, agility, strength, intellect, spirit, wisdom, baseValue,
            energy, happiness, maxEnergy = 100, maxHappiness = 100;
}
