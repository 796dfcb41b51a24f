final class SecondaryButton
        extends TouchArea {

    private final GameCanvas canvas;

    /**
     * A 40x30 hit area at (i, j); a hit stops the owner's scene.
     */
    SecondaryButton(GameCanvas owner, Environment sg, int i, int j, int k, int l) {
        super(sg, i, j, 40, 30);
        canvas = owner;
    }

    protected final void onHit() {
        GameCanvas.musicOffChosen(canvas);
    }
}
