/**
 * Rectangular touch region. When a pending pointer press falls inside it, it clears the shared
 * press flag, so no later area sees that press, and then calls the subclass's onHit. The layer
 * argument is not stored.
 */
public abstract class TouchArea {

	public TouchArea(TouchLayer layer, int x, int y, int width, int height) {
		this.left = x;
		this.top = y;
		this.width = width;
		this.height = height;
	}

	public final void checkHit() {
		boolean pressed = false;

		if (GameConfig.pointerPressed
				&& GameUtil.isPointInRect(GameConfig.getPointerX(), GameConfig.getPointerY(),
						this.left, this.top, this.width, this.height)) {
			GameConfig.pointerPressed = false;
			pressed = true;
		}

		if (pressed)
			onHit();
	}

	protected abstract void onHit();

	private int left;

	private int top;

	private int width;

	private int height;

}
