/**
 * 界面渲染状态，单例。本版本中没有任何代码将其置为活动状态。
 */
public final class UiRenderer {

    private static UiRenderer instance;
    private boolean active;

    /**
     * Each new instance becomes the singleton; getInstance returns null until one has been built.
     */
    public UiRenderer() {
        instance = this;
    }

    public static UiRenderer getInstance() {
        return instance;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void finish() {
        this.active = false;
    }
}
