/**
 * 触屏层：保存当前屏幕的触摸区域，GameCanvas 每帧绘制后逐个检测点击。
 * 只能加入 TouchArea 对象。
 */
public final class TouchLayer {

    public ObjectList areas;

    public TouchLayer() {
        areas = new ObjectList();
    }

    /**
     * Appends in call order with no duplicate check, so an area added twice is held twice.
     */
    public final void add(TouchArea area) {
        areas.add(area);
    }
}
