final class PrimaryButton
        extends TouchArea {

    private final GameCanvas canvas;

    /**
     * A 40x30 hit area at x 0; a hit starts the owner's scene.
     */
    PrimaryButton(GameCanvas owner, Environment sg, int i, int j, int k, int l) {
        super(sg, 0, j, 40, 30);
        canvas = owner;
    }

    protected final void onHit() {
        GameCanvas.musicOnChosen(canvas);
    }
}
