/**
 * 触屏层：保存当前屏幕的触摸区域，GameCanvas 每帧绘制后逐个检测点击。
 * 只能加入 TouchArea 对象。
 */
public final class Environment {

    public ObjectList objects;

    public Environment() {
        objects = new ObjectList();
    }

    public final void addObject(TouchArea area) {
        objects.add(area);
    }

    public final void add(TouchArea area) {
        addObject(area);
    }
}
