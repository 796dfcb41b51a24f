/*
 * Loads one skill from /co/Skill_<id>.co into its own fields and into the inherited name, level
 * and description. It exposes what the battle code needs to cast the skill: MP cost, effect
 * amount, target flags, and icon and image ids. The whole record is read in the constructor; a
 * failed read is printed and leaves the remaining fields at their defaults. BANNER_NAMES links a
 * skill id to its dot-matrix banner file.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A skill (武功). getLevel holds its stars (0..5); the id also picks its effect.
 */
public final class Skill extends CharacterStats {

    /**
     * Base names of the /lattice/<name>.dat banners, indexed by skill id.
     */
    public static String[] BANNER_NAMES = {
        "skill0", "skill1", "skill2", "skill3", "skill4", "skill5", "skill6", "skill7", "skill8", "skill9",
        "skill10", "skill11", "skill12", "skill13", "skill14", "skill15", "skill16", "skill17", "skill18"
    };

    private byte id;
    /**
     * Subtracted from the caster's current MP (defense) when the skill is cast, as BattleTest
     * checks.
     */
    private short cost;
    private short amount;
    private short icon;
    private short imageId;
    private boolean targetsEnemy;
    private boolean wholeTeam;
    private boolean revive;

    public Skill(short id) {
        try {
            // 字段顺序: id, 名字, 星级, 元气消耗, 数值, 对敌, 全体, 复活, 图标, 图片, 说明
            InputStream is = new Object().getClass().getResourceAsStream("/co/Skill_" + id + ".co");
            DataInputStream dis = new DataInputStream(is);

            // The id is read as a short but kept as a byte, so ids above 127 wrap to negative
            // values; for example, 200 becomes -56.
            this.id = (byte) dis.readShort();
            this.setName(dis.readUTF());
            this.setLevel(dis.readByte());
            this.cost = dis.readShort();
            this.amount = dis.readShort();
            this.targetsEnemy = dis.readBoolean();
            this.wholeTeam = dis.readBoolean();
            this.revive = dis.readBoolean();
            this.icon = dis.readShort();
            this.imageId = dis.readShort();
            this.setDescription(dis.readUTF());
            dis.close();

            GameUtil.log("read skill " + id);
        } catch (IOException err) {
            err.printStackTrace();
        }
    }

    public final byte getId() { return this.id; }

    public final int getCost() { return this.cost; }

    public final int getAmount() { return this.amount; }

    /**
     * False for support skills, which pick an ally instead of an enemy.
     */
    public final boolean targetsEnemy() { return this.targetsEnemy; }

    public final boolean isWholeTeam() { return this.wholeTeam; }

    public final boolean isRevive() { return this.revive; }

    public final int getIcon() { return this.icon; }

    public final int getImageId() { return this.imageId; }

    /**
     * Unlike the Equipment version, this adds only the wrapped description, with no name line.
     */
    public final void appendDescription(ObjectList list, int width) {
        GameUtil.splitTextToLines(this.getDescription(), width, list);
    }
}
