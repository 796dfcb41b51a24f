/*
 * Keeps the map camera for the field view. reset, which the constructor also runs, records the
 * view and map sizes, clamps the starting scroll, and builds or reconfigures the TileMapView that
 * loads the grid and draws the tiles. Each tick moves the scroll toward the followed object's
 * centre by at most STEP pixels per axis, and draw hands the current scroll and tileset image to
 * the view. reset and resetScroll both drop the target, so follow must be called again after
 * either one.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Camera over a TileMapView. The scroll is the map pixel shown at the view's top-left corner; it
 * follows the placed object a few pixels per tick and stays inside the map.
 */
public final class TileMap {

    // at most half a tile per tick, so the ring buffer never skips a column or row
    private static final int STEP = 8;

    private TileMapView view;
    private int viewWidth;
    private int viewHeight;
    private int mapWidth;
    private int mapHeight;
    private int tilesetId;
    private int scrollX;
    private int scrollY;
    private MapObject target;
    // set by flashes and explosions (value 8); nothing in the game reads it back
    private int mode;

    /**
     * x and y are the first scroll; mapWidth and mapHeight are the map size in pixels.
     */
    public TileMap(int x, int y, int viewWidth, int viewHeight, String gridPath, int tileWidth, int tileHeight, int mapWidth, int mapHeight, int tilesetId) {
        reset(x, y, viewWidth, viewHeight, gridPath, tileWidth, tileHeight, mapWidth, mapHeight, tilesetId);
    }

    public final void reset(int x, int y, int viewWidth, int viewHeight, String gridPath, int tileWidth, int tileHeight, int mapWidth, int mapHeight, int tilesetId) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.tilesetId = tilesetId;
        target = null;
        mode = 0;
        scrollX = clampX(x);
        scrollY = clampY(y);
        // TileMapView rejects a map smaller than the view, so the view gets at least the view size
        int w = mapWidth > viewWidth ? mapWidth : viewWidth;
        int h = mapHeight > viewHeight ? mapHeight : viewHeight;
        if (view == null) {
            view = new TileMapView(viewWidth, viewHeight, tileWidth, tileHeight, w, h, scrollX, scrollY, 0, 0);
        } else {
            view.configure(viewWidth, viewHeight, tileWidth, tileHeight, w, h, scrollX, scrollY, 0, 0);
        }
        view.loadMap(gridPath);
    }

    private int clampX(int x) {
        // For example, mapWidth 480 and viewWidth 240 give a range of 0..240, so 300 becomes 240
        // and -5 becomes 0. A map narrower than the view makes the upper bound negative, and the
        // second test then pins the scroll to 0.
        if (x > mapWidth - viewWidth) {
            x = mapWidth - viewWidth;
        }
        return x < 0 ? 0 : x;
    }

    private int clampY(int y) {
        if (y > mapHeight - viewHeight) {
            y = mapHeight - viewHeight;
        }
        return y < 0 ? 0 : y;
    }

    public final void draw(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        view.draw(g, getScrollX(), getScrollY(), SpriteManager.instance.getImage(tilesetId));
        // TileMapView leaves the clip on its last copied piece
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int getScrollX() {
        return scrollX;
    }

    public final int getScrollY() {
        return scrollY;
    }

    /**
     * This is the view's screen position as TileMapView reports it, not the scroll.
     */
    public final int getViewX() {
        return view.getScreenX();
    }

    public final int getViewY() {
        return view.getScreenY();
    }

    public final int getWidth() {
        return mapWidth;
    }

    public final int getHeight() {
        return mapHeight;
    }

    public final int getTileFlags(int tileX, int tileY) {
        return view.getTileFlag(tileX, tileY);
    }

    /**
     * The camera follows this object from the next tick on.
     */
    public final void follow(MapObject obj) {
        target = obj;
    }

    /**
     * True once the camera has settled on map point (px, py), as far as the map edges allow.
     */
    public final boolean isCenteredOn(int px, int py) {
        // Uses the same clamped goal as tick, so it becomes true on exactly the tick that reaches
        // the goal.
        return scrollX == clampX(px - (viewWidth >> 1)) && scrollY == clampY(py - (viewHeight >> 1));
    }

    public final void tick() {
        if (target == null) {
            return;
        }
        // Moves by the signed distance, capped by step. For example, going from 0 toward 50 takes
        // seven ticks: six of 8 pixels, then one of 2.
        scrollX += step(clampX(target.getScreenX() - (viewWidth >> 1)) - scrollX);
        scrollY += step(clampY(target.getScreenY() - (viewHeight >> 1)) - scrollY);
    }

    /**
     * Clamps d to -STEP..STEP, so near the goal the camera lands exactly on it instead of
     * overshooting.
     */
    private static int step(int d) {
        if (d > STEP) {
            return STEP;
        }
        return d < -STEP ? -STEP : d;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Battles draw at absolute screen positions, so the camera goes back to the map origin.
     */
    public final void resetScroll() {
        scrollX = 0;
        scrollY = 0;
        target = null;
        mode = 0;
    }
}
