/**
 * Holds a set of stats, a count, equipment and skills. Equipment sits in six lazily created slots:
 * equipping adds an item's bonuses to the stats and unequipping subtracts them. Skills are kept in
 * a list, unique by id. Static formulas derive level-based stats from the shared role table.
 */
public class CharacterStats {

	public CharacterStats() {

		this.lifeLabel = new StringBuffer("生命:");
		this.energyLabel = new StringBuffer("元气:");
		new StringBuffer("等级:");
		new StringBuffer("经验:");
		this.attackLabel = new StringBuffer("攻击:");
		this.defenseLabel = new StringBuffer("防御:");
		this.speedLabel = new StringBuffer("速度:");
		new StringBuffer("臂力:");
		new StringBuffer("内功:");
		new StringBuffer("轻功:");
		new StringBuffer("Lv ");
		new StringBuffer("武器:");
		new StringBuffer("护甲:");
		new StringBuffer("护腕:");
		new StringBuffer("鞋子:");
		new StringBuffer("左配饰:");
		new StringBuffer("右配饰:");
		// use for item count
		this.numberBuffer = new StringBuffer("x");
		this.skills = new ObjectList();
	}

	/**
	 * Skills are unique by id; a second skill with the same id is ignored.
	 */
	public final void addSkill(Skill skill) {

		for (int i = 0; i < this.skills.size(); i++) {
			if (((Skill) this.skills.get(i)).getId() == skill.getId())
				return;
		}

		this.skills.add(skill);
	}

	/**
	 * Returns null for an index out of range, because ObjectList.get checks bounds.
	 */
	public final Skill getSkill(int index) {
		return (Skill) this.skills.get(index);
	}

	public final Skill getSkillById(int id) {

		for (int i = 0; i < this.skills.size(); i++) {
			if (((Skill) this.skills.get(i)).getId() == id)
				return (Skill) this.skills.get(i);
		}
		return null;
	}

	public final int getSkillCount() {
		return this.skills.size();
	}

	/**
	 * The cast keeps only the low 16 bits, so values above 32767 wrap.
	 */
	public final void setLevel(int level) {
		this.level = (short) level;
	}

	public final short getLevel() {
		return this.level;
	}

	/**
	 * Deletes everything after the leading "x" and appends the count, so a count of 12 gives
	 * "x12". The same buffer is reused on every call.
	 */
	public final String getNumberText() {
		this.numberBuffer.delete(1, this.numberBuffer.length());
		this.numberBuffer.append(this.count);
		return this.numberBuffer.toString();
	}

	/**
	 * The cast to short truncates to 16 bits, as in setLevel.
	 */
	public final void setCount(int count) {
		this.count = (short) count;
	}

	public final short getCount() {
		return this.count;
	}

	/**
	 * Returns an empty string rather than null for an empty slot. The other five name getters
	 * differ only in the slot index.
	 */
	public final String getEquipName0() {

		this.ensureSlots();

		if (this.equips[0] == null)
			return "";
		return ((CharacterStats) this.equips[0]).name;
	}

	public final String getEquipName1() {

		this.ensureSlots();

		if (this.equips[1] == null)
			return "";
		return ((CharacterStats) this.equips[1]).name;
	}

	public final String getEquipName2() {

		this.ensureSlots();

		if (this.equips[2] == null)
			return "";
		return ((CharacterStats) this.equips[2]).name;
	}

	public final String getEquipName3() {

		this.ensureSlots();

		if (this.equips[3] == null)
			return "";
		return ((CharacterStats) this.equips[3]).name;
	}

	public final String getEquipName4() {

		this.ensureSlots();

		if (this.equips[4] == null)
			return "";
		return ((CharacterStats) this.equips[4]).name;
	}

	public final String getEquipName5() {

		this.ensureSlots();

		if (this.equips[5] == null)
			return "";
		return ((CharacterStats) this.equips[5]).name;
	}

	/**
	 * Creates the six slots on first use, so every slot accessor calls this first. Slot indexes
	 * must be 0 to 5.
	 */
	private void ensureSlots() {
		// 每个角色固定有6个装备栏位
		if (this.equips == null)
			this.equips = new Equipment[6];
	}

	public final Equipment getEquip(byte slot) {
		this.ensureSlots();
		return this.equips[slot];
	}

	/**
	 * Unequips whatever is in the target slot first, so its bonuses are removed before the new
	 * ones are added. Returns that previous item, or null.
	 */
	public final Equipment equip(Equipment equip) {

		this.ensureSlots();

		// take off old equipment
		Equipment old0 = this.unequip(equip.getSlot());

		this.equips[equip.getSlot()] = equip;

		// The five bonuses go to life, attack, agility, vitality and wisdom in this order. These
		// are the same fields unequip subtracts from, so equip followed by unequip restores the
		// stats.
		this.life += equip.getLifeBonus();
		this.attack += equip.getSpiritBonus();
		this.agility += equip.getAttackBonus();
		this.vitality += equip.getDefenseBonus();
		this.wisdom += equip.getSpeedBonus();

		return old0;
	}

	public final Equipment unequip(byte slot) {

		this.ensureSlots();

		Equipment old = null;

		// For an empty slot nothing changes and null is returned.
		if (this.equips[slot] != null) {

			old = this.equips[slot];
			this.life -= old.getLifeBonus();

			// Energy is capped at the reduced life: life 100 that includes a 20 bonus, with energy
			// 95, becomes life 80 and energy 80.
			if (this.energy > this.life)
				this.energy = this.life;

			this.attack -= old.getSpiritBonus();

			// Defense is capped at the reduced attack in the same way.
			if (this.defense > this.attack)
				this.defense = this.attack;

			this.agility -= old.getAttackBonus();
			this.vitality -= old.getDefenseBonus();
			this.wisdom -= old.getSpeedBonus();

			old = this.equips[slot];
			this.equips[slot] = null;
		}

		return old;
	}

	public final void setName(String text) {
		this.name = text;
	}

	public final String getName() {
		return this.name;
	}

	public final void setLife(int life) {
		this.life = life;
	}

	public final int getLife() {
		return this.life;
	}

	public final void setEnergy(int energy) {
		this.energy = energy;
	}

	public final int getEnergy() {
		return this.energy;
	}

	public final void setAttack(int attack) {
		this.attack = attack;
	}

	public final int getAttack() {
		return this.attack;
	}

	public final void setDefense(int defense) {
		this.defense = defense;
	}

	public final int getDefense() {
		return this.defense;
	}

	/**
	 * The cast keeps only the low 8 bits.
	 */
	public final void setRank(int rank) {
		this.rank = (byte) rank;
	}

	public final byte getRank() {
		return this.rank;
	}

	public final void setStrength(int strength) {
		this.strength = strength;
	}

	public final int getStrength() {
		return this.strength;
	}

	public final void setAgility(int agility) {
		this.agility = agility;
	}

	public final int getAgility() {
		return this.agility;
	}

	public final void setVitality(int vitality) {
		this.vitality = vitality;
	}

	public final int getVitality() {
		return this.vitality;
	}

	public final void setWisdom(int wisdom) {
		this.wisdom = wisdom;
	}

	public final int getWisdom() {
		return this.wisdom;
	}

	public final void setSpirit(int spirit) {
		this.spirit = spirit;
	}

	public final int getSpirit() {
		return this.spirit;
	}

	public final void setLuck(int luck) {
		this.luck = luck;
	}

	public final int getLuck() {
		return this.luck;
	}

	public final void setArmor(int armor) {
		this.armor = armor;
	}

	public final int getArmor() {
		return this.armor;
	}

	public final void setSpeed(int speed) {
		this.speed = speed;
	}

	public final int getSpeed() {
		return this.speed;
	}

	public final void setDescription(String text) {
		this.description = text;
	}

	public final String getDescription() {
		return this.description;
	}

	// 计算各种属性公式

	public static final int calcLife(int level, byte role) {
		if (level == 1)
			return GameCanvas.roleData[role][0];

		int growth = GameCanvas.roleData[role][9];
		return calcLife(level - 1, role) + growth;
	}

	public static final int calcEnergy(int level, byte role) {
		if (level == 1)
			return GameCanvas.roleData[role][1];

		int growth = GameCanvas.roleData[role][10];

		return calcEnergy(level - 1, role) + growth;
	}

	public static final int calcAttack(int level, byte role) {
		if (level == 1)
			return GameCanvas.roleData[role][5];

		int growth = GameCanvas.roleData[role][11];

		return calcAttack(level - 1, role) + growth;
	}

	public static final int calcDefense(int level, byte role) {
		if (level == 1)
			return GameCanvas.roleData[role][6];

		int growth = GameCanvas.roleData[role][12];

		return calcDefense(level - 1, role) + growth;
	}

	public static final int calcSpeed(int level, byte role) {
		if (level == 1)
			return GameCanvas.roleData[role][7];

		int growth = GameCanvas.roleData[role][13];

		return calcSpeed(level - 1, role) + growth;
	}

	/**
	 * Column 14 shifts the level before the curve (4L² + 16L + 40) × (L/2 + 1), where L/2
	 * truncates: L = 3 gives 124 × 2 = 248.
	 */
	public static final int calcExpNeeded(int level, byte role) {
		level += GameCanvas.roleData[role][14];

		return (level * 4 * level + level * 16 + 40) * (level / 2 + 1);
	}

	StringBuffer lifeLabel;

	StringBuffer energyLabel;

	StringBuffer attackLabel;

	StringBuffer defenseLabel;

	StringBuffer speedLabel;

	private String name;

	private int life;

	private int energy;

	private int attack;

	private int defense;

	private byte rank;

	private int strength;

	private int speed;

	private int agility;

	private int vitality; // 体质 生命

	private int wisdom; // 智慧 内功

	private int spirit;

	private int luck;

	private int armor;

	private String description;

	private short count;

	private StringBuffer numberBuffer;

	/**
	 * Stays null until ensureSlots runs.
	 */
	private Equipment[] equips;

	private short level;

	private ObjectList skills;
}
