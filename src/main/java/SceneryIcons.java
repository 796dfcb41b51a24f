/**
 * Tables for map scenery (map rows drawn as a single icon while showIcon is set), indexed by
 * icon id. There is one icon: image 116 with a 2 x 2 footprint.
 */
public interface SceneryIcons {

    /**
     * Image id of each icon. The preloader queues these ids, and MapObject draws the same image.
     */
    public static final int[] imageIds = { 116 };

    /**
     * {dx, dy} added to the BOTTOM|HCENTER anchor at the tile's right edge and bottom.
     */
    public static final int[][] iconOffsets = { { 0, 0 } };

    /**
     * {{dx...}, {dy...}}: the tiles an icon blocks, as offsets from its own tile.
     */
    public static final int[][][] footprints = { { { 0, 1, 0, 1 }, { 0, 0, -1, -1 } } };
}
