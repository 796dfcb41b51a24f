/*
 * Defines a consumable item that restores a character's stats. Its flat amounts live in the
 * inherited energy and defense fields, while percentages, revive, team scope and price are kept
 * here. An item is built either from a binary resource or from explicit values. Both paths reset
 * the label buffers first and then set the team scope, which prefixes each label. applyTo changes
 * a target's stats, and the text methods rebuild effect strings in per-item buffers by trimming
 * them back to the prefix before appending a value.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Item extends CharacterStats
{
	private boolean revive;
	private boolean wholeTeam;
	private byte   hpPercent;
	private byte   mpPercent;
	private StringBuffer hpText;
	private StringBuffer mpText;
	private short price;
	private StringBuffer descBuffer;
	
    public Item()
    { 
        	ensureSlots();
        	this.setWholeTeam(false);
    }
	
	public Item(short id)
	{ 	ensureSlots();
		DataInputStream dis = null;
		try
		{
			// Loads from the classpath resource /co/Item_<id>.co, so id 7 reads /co/Item_7.co.
			InputStream is = new Object().getClass().getResourceAsStream("/co/Item_" + id + ".co");
			// Fields are read in a fixed order that must match the resource layout: level, name,
			// flat HP, flat MP, the two percent bytes, revive, team scope, description, then
			// price.
			dis = new DataInputStream(is);
		
			/* read data from file */
			this.setLevel(dis.readShort());
			this.setName(dis.readUTF());
			this.setEnergy(dis.readShort());
			this.setDefense(dis.readShort());
			this.hpPercent = dis.readByte();
			this.mpPercent = dis.readByte();
			this.revive = dis.readBoolean();
			this.setWholeTeam(dis.readBoolean());
			this.setDescription(dis.readUTF());
			this.price = dis.readShort();
			dis.close();
			
			/* write log */
			GameUtil.log("read item " + id);
		}
		catch (IOException err)
		{
			err.printStackTrace();
			// On an IOException the stream is closed here, and the item keeps whatever fields were
			// read before the failure.
			try { if (dis != null) dis.close(); } catch (IOException e) { }
		}
	}
	
	public Item(int id, String name, int hpAmount, int mpAmount, int hpPercent, int mpPercent, 
				boolean revive, boolean wholeTeam, String desc, int price)
	{ 	ensureSlots();
		this.setLevel(id);
		this.setName(name);
		this.setEnergy(hpAmount);
		this.setDefense(mpAmount);
		// The narrowing casts keep only the low bits, so percents outside -128..127 and prices
		// outside the short range wrap; for example 200 becomes -56.
		this.hpPercent = (byte) hpPercent;
		this.mpPercent = (byte) mpPercent;
		this.revive = revive;
		this.setWholeTeam(wholeTeam);
		this.setDescription(desc);
		this.price = (short) price;
	}
	
	public final void applyTo(CharacterStats c)
	{  	if (c == null) return;
	    
	  	// Only a revive item raises a target at zero energy, and only to 1; otherwise the target
	  	// is treated as down and no other effect applies.
	  	if (c.getEnergy() == 0 && this.revive)
			c.setEnergy(1);
        
        if (c.getEnergy() == 0) 
            return;
        
		// Flat amounts add to energy and defense and are capped by life and attack respectively,
		// which act as the maxima here.
		if (this.getEnergy() != 0)
		{
			c.setEnergy(c.getEnergy() + this.getEnergy());
        	
			if (c.getEnergy() > c.getLife())
				c.setEnergy(c.getLife());
		}
		
		if (this.getDefense() != 0)
		{
			c.setDefense(c.getDefense() + this.getDefense());
        	
			if (c.getDefense() > c.getAttack())
				c.setDefense(c.getAttack());
		}
		
		if (this.hpPercent != 0)
		{
			// Percent restore is taken from the maximum with integer division. With life 200,
			// energy 50 and 30%, the result is 50 + 6000/100 = 110; at energy 190 it would reach
			// 250 and be capped to 200.
			c.setEnergy(c.getEnergy() + c.getLife() * this.hpPercent / 100);
        	
			if (c.getEnergy() > c.getLife())
				c.setEnergy(c.getLife());
		}

		if (this.mpPercent != 0)
		{
			c.setDefense(c.getDefense() + c.getAttack() * this.mpPercent / 100);
        	
			if (c.getDefense() > c.getAttack())
				c.setDefense(c.getAttack());
		}
	}

	/**
	 * Must run before setWholeTeam. It resets each label to a three-character stem so the later
	 * two-character prefix makes the five-character head that the text methods keep.
	 */
	private void ensureSlots()
	{
        this.revive = false;
        this.wholeTeam = false;
        this.lifeLabel.setLength(0); 
        this.lifeLabel.append("生命+");
        this.energyLabel.setLength(0);
        this.energyLabel.append("元气+");
        this.hpText = new StringBuffer("生命+");
        this.mpText = new StringBuffer("元气+");
        new StringBuffer("价格:");
        this.descBuffer = new StringBuffer();
	}
	
	/**
	 * Adds the name, the description wrapped to width, then one line per effect; only positive
	 * values are listed, though applyTo applies any nonzero one.
	 */
	public final void appendDescription(ObjectList list, int width)
	{
        list.add(this.getName());
        GameUtil.splitTextToLines(this.getDescription(), width, list);
        
        if (this.revive)
        	list.add(this.getReviveText());
        
        if (this.getEnergy() > 0)
	        list.add(this.getLifeText());
        if (this.getDefense() > 0)
	        list.add(this.getSpiritText());
        if (this.hpPercent > 0)
	        list.add(this.getHpPercentText());
        if (this.mpPercent > 0)
        	list.add(this.getMpPercentText());
	}
	
	public final String describe()
	{
		// Effects are joined with a full-width comma and the trailing comma is removed, so a
		// single-target revive item with 50 flat HP gives "复活单人，单人生命+50". An item with no positive
		// effects gives an empty string.
		descBuffer.setLength(0);
		
        if (this.revive)
        {
        	descBuffer.append(this.getReviveText());
        	descBuffer.append("，");
        }
        
        if (this.getEnergy() > 0)
        {
	        descBuffer.append(this.getLifeText());
	        descBuffer.append("，");
        }
        
        if (this.getDefense() > 0)
        {
	        descBuffer.append(this.getSpiritText());
	        descBuffer.append("，");
        }

        if (this.hpPercent > 0)
        {
	        descBuffer.append(this.getHpPercentText());
	        descBuffer.append("，");
        }
        
        if (this.mpPercent > 0)
        {
        	descBuffer.append(this.getMpPercentText());
	        descBuffer.append("，");
        }
        if (descBuffer.length() > 0 && descBuffer.charAt(descBuffer.length() - 1) == '，')
        	descBuffer.deleteCharAt(descBuffer.length() - 1);
        
        return descBuffer.toString();
	}
	
	public final String getLifeText()
	{ 
		// Cuts back to the five-character prefix and stem set up by ensureSlots and setWholeTeam,
		// then appends the current amount, so repeated calls never pile up numbers.
		lifeLabel.delete(5, lifeLabel.length());
		lifeLabel.append(this.getEnergy());
	
		return lifeLabel.toString(); 
	}

	public final String getSpiritText()
	{ 
		energyLabel.delete(5, energyLabel.length());
		energyLabel.append(this.getDefense());
	
		return energyLabel.toString(); 
	}
	
	public final String getHpPercentText()
	{
		// Same trim as getLifeText, then the byte value and a percent sign; 25 yields the prefix
		// followed by "25%".
		hpText.delete(5, hpText.length());
		hpText.append(this.hpPercent);
		hpText.append("%");	
		
		return hpText.toString();
	}

	public final String getMpPercentText()
	{
		mpText.delete(5, mpText.length());
		mpText.append(this.mpPercent);
		mpText.append("%");	
		
		return mpText.toString();
	}
	
	public final String getReviveText()
	{
		if (wholeTeam) 
			return "复活全体";
		return "复活单人";
	}
	
	public final short getPrice() { return this.price; }
	public final boolean isRevive() { return this.revive; }
	
	/**
	 * Prepends the scope prefix to all four labels. Because it inserts rather than replaces, it
	 * relies on being called once after ensureSlots.
	 */
	private void setWholeTeam(boolean full)
	{ 
		this.wholeTeam = full; 
		
		if (this.wholeTeam)
		{	
			this.lifeLabel.insert(0, "全员");
			this.energyLabel.insert(0, "全员");
			this.hpText.insert(0, "全员");
			this.mpText.insert(0, "全员");
		}
		else 
		{
			this.lifeLabel.insert(0, "单人");
			this.energyLabel.insert(0, "单人");
			this.hpText.insert(0, "单人");
			this.mpText.insert(0, "单人");
		}
	}
	
	public final boolean isWholeTeam() { return this.wholeTeam; }
	
	public final byte getHpPercent() { return this.hpPercent; }
	public final byte getMpPercent() { return this.mpPercent; }
}
