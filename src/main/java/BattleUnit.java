/*
 * Builds enemy battle units from /co/Bugaboo_<n>.co files and holds each unit's battle state: its
 * CharacterStats, rolled item and equipment drops, queued command bytes and walk target.
 * loadCharacter must run before stats is used, because it is what creates the CharacterStats. It
 * reads the name and numbers in file order, gives the unit a randomly chosen enemy sprite, and
 * then rolls the loot, so items and equips already hold this unit's drops once it returns.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BattleUnit extends MapObject {

	public BattleUnit(byte roleType) {
		super(roleType);
	}

	public BattleUnit() {
	}

	public final ObjectList getItems() {
		return this.items;
	}

	public final ObjectList getEquips() {
		return this.equips;
	}

	public final ByteArrayList getCommands() {
		return this.commands;
	}

	/**
	 * Empties the queued command bytes in place; getCommands returns this same list, so anyone
	 * holding it sees it emptied.
	 */
	public final void clearCommands() {
		this.commands.clear();
	}

	/**
	 * Reads /co/Bugaboo_<index>.co field by field in a fixed order, so the reads must match the
	 * file layout. A file that is too short throws EOFException.
	 */
	public final void loadCharacter(int index) throws IOException {

		// A fresh CharacterStats replaces any earlier one, so loading a unit again discards its
		// previous stats.
		this.stats = new CharacterStats();

		InputStream input = this.getClass().getResourceAsStream("/co/Bugaboo_" + index + ".co");
		DataInputStream reader;
		reader = new DataInputStream(input);

		// id and icon are read only to keep the stream aligned. The sprite is picked at random
		// from GameCanvas.enemyKinds instead.
		short id = reader.readShort();

		String name = reader.readUTF();
		this.stats.setName(name);

		short icon = reader.readShort();

		ResourceEntry entry;

		byte iconId = GameCanvas.instance.enemyKinds[GameUtil.randomRange(0,
				GameCanvas.instance.enemyKinds.length - 1)];

		// A registry entry is created once per icon and then shared by every character using it.
		if ((entry = ItemRegistry.find(iconId)) == null) {
			entry = new ResourceEntry(iconId);
			ItemRegistry.add(entry);
		}

		this.animator = new BoxView(entry.image, this);
		this.spriteType = entry.resourceId;
		this.speech = new PlayerState();

		this.showIcon = false;

		// load stats
		int var = reader.readInt();

		// The first int fills both life and energy, and the second fills both attack and defense.
		// The battle code treats energy and defense as current HP and MP (the tests spend MP from
		// getDefense and take damage from getEnergy), so every unit starts at full.
		this.stats.setLife(var);
		this.stats.setEnergy(var);

		var = reader.readInt();

		this.stats.setAttack(var);
		this.stats.setDefense(var);

		this.stats.setRank(reader.readByte());

		// Five ints follow in a fixed order, each going into the CharacterStats field of that
		// name.
		this.stats.setStrength(reader.readInt());
		this.stats.setSpeed(reader.readInt());
		this.stats.setAgility(reader.readInt());
		this.stats.setVitality(reader.readInt());
		this.stats.setWisdom(reader.readInt());

		// read inventory
		short id1 = reader.readShort();
		byte chance1 = reader.readByte();

		short id2 = reader.readShort();
		byte chance2 = reader.readByte();

		short id3 = reader.readShort();
		byte chance3 = reader.readByte();

		// read equipments
		short eventId0 = reader.readShort();
		byte chance0 = reader.readByte();

		short eventId1 = reader.readShort();
		byte chance4 = reader.readByte();

		short eventId2 = reader.readShort();
		byte chance5 = reader.readByte();

		// check random reward
		if (id1 >= 0) {

			if (GameUtil.randomRange(0, 100) <= chance1) {

				Item item = new Item(id1);

				item.setCount(1);

				this.items.add(item);

			}
		} else if (id2 >= 0) {

			if (GameUtil.randomRange(0, 100) <= chance2) {

				Item item = new Item(id2);

				item.setCount(1);

				this.items.add(item);
			}
		} else if (id3 >= 0) {

			if (GameUtil.randomRange(0, 100) <= chance3) {

				Item item = new Item(id3);

				item.setCount(1);

				this.items.add(item);
			}
		}

		// Each equipment slot is rolled on its own, so zero to three pieces can drop.
		if (eventId0 >= 0) {

			if (GameUtil.randomRange(0, 100) <= chance0) {

				Equipment equip = new Equipment(eventId0);

				equip.setCount(1);

				this.equips.add(equip);
			}
		}

		if (eventId1 >= 0) {

			if (GameUtil.randomRange(0, 100) <= chance4) {

				Equipment equip = new Equipment(eventId1);

				equip.setCount(1);

				this.equips.add(equip);
			}
		}

		if (eventId2 >= 0) {

			if (GameUtil.randomRange(0, 100) <= chance5) {

				Equipment equip = new Equipment(eventId2);

				equip.setCount(1);

				this.equips.add(equip);
			}
		}

		reader.close();
	}

	private ObjectList equips = new ObjectList();

	private ObjectList items = new ObjectList();

	public CharacterStats stats;

	public int walkTargetX;

	public int walkTargetY;

	private ByteArrayList commands = new ByteArrayList();

	public boolean isEnemy;
}
