/**
 * Touch area for the music-off choice: a hit passes the stored owner canvas to
 * GameCanvas.musicOffChosen, which handles the switch.
 */
final class MusicOffButton
        extends TouchArea {

    private final GameCanvas canvas;

    /**
     * A 40x30 hit area at (x, y); a hit turns the owner's music off.
     */
    MusicOffButton(GameCanvas owner, TouchLayer layer, int x, int y, int width, int height) {
        super(layer, x, y, 40, 30);
        canvas = owner;
    }

    protected final void onHit() {
        GameCanvas.musicOffChosen(canvas);
    }
}
