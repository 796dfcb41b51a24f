/**
 * Touch area created with the fixed rectangle 10, 10, 50, 50, whose hit handler does nothing.
 */
final class ActionButton extends TouchArea {
    ActionButton(StoryScreen storyScreen, TouchLayer environment, int x, int y, int width, int height) {
        super(environment, 10, 10, 50, 50);
    }

    @Override
    protected final void onHit() {
    }
}
