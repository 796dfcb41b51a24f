/**
 * Keeps an on-screen object's position in fixed point with 8 fraction bits: screenX and screenY
 * hold pixels shifted left by 8, so moveX(256) moves one pixel. Tiles are 16 pixels wide. setTileX
 * places the actor at the tile's horizontal centre (+8) and setTileY at its bottom edge (+16),
 * which is why getTileY subtracts one: tile 3 gives y 64, 64>>4 is 4, and 4 minus 1 is 3. The view
 * coordinates subtract the shared map's scroll offset.
 */
public abstract class Actor {

	public final void setTileX(int tileX) {
		this.tileX = tileX;
		this.setScreenX((this.tileX << 4) + 8);
	}

	public final void setTileY(int tileY) {
		this.tileY = tileY;
		this.setScreenY((this.tileY << 4) + 16);
	}

	public final int getTileX() {
		return (this.screenX >> 8) >> 4;
	}

	public final int getTileY() {
		return ((this.screenY >> 8) >> 4) - 1;
	}

	/**
	 * Set screen X in fix number.
	 */
	public final void setScreenX(int x) {
		this.screenX = x << 8;
	}

	/**
	 * Get screen X in integer
	 */
	public final int getScreenX() {
		return this.screenX >> 8;
	}

	public final int getViewX() {
		return (this.screenX >> 8) - GameWorld.instance.map.getScrollX();
	}

	public final int getViewY() {
		return (this.screenY >> 8) - GameWorld.instance.map.getScrollY();
	}

	public final void setScreenY(int y) {
		this.screenY = y << 8;
	}

	public final int getScreenY() {
		return this.screenY >> 8;
	}

	public final void moveX(int px) {
		this.screenX += px;
	}

	public final void addFlag(byte newFlags) {
		this.flags |= newFlags;
	}

	public final void setFlag(byte flag) {
		this.flags = flag;
	}

	public final byte getFlag() {
		return this.flags;
	}

	int screenX = 0;

	int screenY = 0;

	public int velocityX;

	public int velocityY;

	int tileX = 0;

	int tileY = 0;

	byte flags = 1;

	public BoxView animator;
}
