/*
 * Loads one piece of equipment from /co/Equip_<id>.co into the inherited CharacterStats fields and
 * formats its bonuses for menus. The constructor reads the whole record, so every getter and
 * formatter is usable right after it; a failed read is printed and leaves the remaining fields at
 * their defaults. appendDescription fills a line list for a detail panel, while describe builds
 * one compact string. Both build each bonus through bonusText and the inherited label buffers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A piece of equipment. getLevel holds its id; the five bonuses sit in the inherited life, attack,
 * agility, vitality and wisdom fields, the ones CharacterStats.equip adds to the wearer.
 */
public final class Equipment extends CharacterStats {

    // 可装备的角色
    public static final byte MASK_HERO = 1;
    /**
     * Bits of usableMask: a mask of 5 is MASK_HERO | MASK_THIRD, which allows the first and third
     * roles.
     */
    public static final byte MASK_SECOND = 2;
    public static final byte MASK_THIRD = 4;

    private byte slot;
    private byte usableMask;
    private short price;
    /**
     * Reused by every describe call, so only the String that describe returns survives the next
     * call.
     */
    private StringBuffer descBuffer = new StringBuffer();

    public Equipment(short id) {
        try {
            // 字段顺序: id, 名字, 栏位, 可装备角色, 价格, 生命, 元气, 攻击, 防御, 速度, 说明
            InputStream is = new Object().getClass().getResourceAsStream("/co/Equip_" + id + ".co");
            DataInputStream dis = new DataInputStream(is);

            // A record that ends early throws EOFException, which is an IOException and is caught
            // below, so the fields after it stay zero.
            this.setLevel(dis.readShort());
            this.setName(dis.readUTF());
            this.slot = dis.readByte();
            this.usableMask = dis.readByte();
            this.price = dis.readShort();
            this.setLife(dis.readShort());
            this.setAttack(dis.readShort());
            this.setAgility(dis.readShort());
            this.setVitality(dis.readShort());
            this.setWisdom(dis.readShort());
            this.setDescription(dis.readUTF());
            dis.close();

            GameUtil.log("read equip " + id);
        } catch (IOException err) {
            err.printStackTrace();
        }
    }

    /**
     * Slot 0..5: 武器, 护甲, 护腕, 鞋子, 左配饰, 右配饰.
     */
    public final byte getSlot() { return this.slot; }

    public final byte getUsableMask() { return this.usableMask; }

    public final short getPrice() { return this.price; }

    public final int getLifeBonus() { return this.getLife(); }

    /** Raises max MP. */
    public final int getSpiritBonus() { return this.getAttack(); }

    public final int getAttackBonus() { return this.getAgility(); }

    public final int getDefenseBonus() { return this.getVitality(); }

    public final int getSpeedBonus() { return this.getWisdom(); }

    /**
     * Adds the name as one line, then the description wrapped to width, then one line per non-zero
     * bonus in the order HP, MP, attack, defense, speed. Zero bonuses add nothing.
     */
    public final void appendDescription(ObjectList list, int width) {
        list.add(this.getName());
        GameUtil.splitTextToLines(this.getDescription(), width, list);

        if (this.getLifeBonus() != 0)
            list.add(bonusText(this.lifeLabel, this.getLifeBonus()));
        if (this.getSpiritBonus() != 0)
            list.add(bonusText(this.energyLabel, this.getSpiritBonus()));
        if (this.getAttackBonus() != 0)
            list.add(bonusText(this.attackLabel, this.getAttackBonus()));
        if (this.getDefenseBonus() != 0)
            list.add(bonusText(this.defenseLabel, this.getDefenseBonus()));
        if (this.getSpeedBonus() != 0)
            list.add(bonusText(this.speedLabel, this.getSpeedBonus()));
    }

    /**
     * The non-zero bonuses joined with full-width commas; empty when there are none.
     */
    public final String describe() {
        this.descBuffer.setLength(0);

        if (this.getLifeBonus() != 0)
            this.descBuffer.append(bonusText(this.lifeLabel, this.getLifeBonus())).append("，");
        if (this.getSpiritBonus() != 0)
            this.descBuffer.append(bonusText(this.energyLabel, this.getSpiritBonus())).append("，");
        if (this.getAttackBonus() != 0)
            this.descBuffer.append(bonusText(this.attackLabel, this.getAttackBonus())).append("，");
        if (this.getDefenseBonus() != 0)
            this.descBuffer.append(bonusText(this.defenseLabel, this.getDefenseBonus())).append("，");
        if (this.getSpeedBonus() != 0)
            this.descBuffer.append(bonusText(this.speedLabel, this.getSpeedBonus())).append("，");

        // Removes the full-width comma after the last bonus; with no bonuses the buffer stays
        // empty. For example, two bonuses A and B become "A，B".
        if (this.descBuffer.length() > 0)
            this.descBuffer.deleteCharAt(this.descBuffer.length() - 1);

        return this.descBuffer.toString();
    }

    /**
     * Keeps the 3-char label ("生命:" etc.) and appends the value.
     */
    private static String bonusText(StringBuffer label, int value) {
        // The label buffer itself is cut back to its 3-char prefix and refilled, so it only ever
        // holds the latest value, while the returned String is a separate copy. For example, after
        // 生命:15, a call with -3 yields 生命:-3.
        label.delete(3, label.length());
        label.append(value);
        return label.toString();
    }
}
