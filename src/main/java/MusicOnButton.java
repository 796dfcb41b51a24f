/**
 * Touch area for the music-on choice: a hit passes the stored owner canvas to
 * GameCanvas.musicOnChosen, which handles the switch.
 */
final class MusicOnButton
        extends TouchArea {

    private final GameCanvas canvas;

    /**
     * A 40x30 hit area at x 0; a hit turns the owner's music on.
     */
    MusicOnButton(GameCanvas owner, TouchLayer layer, int x, int y, int width, int height) {
        super(layer, 0, y, 40, 30);
        canvas = owner;
    }

    protected final void onHit() {
        GameCanvas.musicOnChosen(canvas);
    }
}
