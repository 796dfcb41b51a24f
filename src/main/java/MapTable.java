/** map resource paths and per-map values */
public interface MapTable 
{
	/**
	 * Indices are positions, not file numbers: index 10 loads 012.x and index 12 loads 011.x.
	 */
	public static final String[] mapPaths = 
	{
		"/map/001.x", "/map/002.x", "/map/003.x", "/map/004.x", "/map/005.x", "/map/006.x", "/map/007.x", "/map/008.x", "/map/009.x", "/map/010.x", 
		"/map/012.x", "/map/013.x", "/map/011.x", "/map/014.x", "/map/015.x", "/map/016.x", "/map/017.x", "/map/018.x", "/map/019.x", "/map/020.x", 
		"/map/021.x", "/map/022.x", "/map/023.x", "/map/024.x", "/map/025.x",
	};

	/**
	 * Holds 25 entries, the same count as mapPaths.
	 */
	public static final int[] tilesetIds = 
	{
		117, 117,   117, 180, 198, 180, 226, 180, 209, 209, 
		117, 209, 237, 237, 237, 237, 209, 209, 180, 209, 
		209, 209, 209, 117, 117
	};

	// battle background image ids (top, bottom), as GameCanvas.initBattle queues them
	public static final int[][] battleBackgroundIds = 
	{
		{ 15, 13 }, { 14, 13 } 
	};
}
