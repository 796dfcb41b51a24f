/*
 * Runs a dialog box as a singleton, driven once per frame. Scripts queue talk ids with queueEvent
 * and set the speakers with setEvent. advance turns the next queued id into wrapped lines and
 * pages through them on the fire key, and draw paints the current two-line page. setBounds must be
 * called before a talk is loaded, because the wrap width is taken from width at load time. isReady
 * lets callers wait until every queued talk has been shown.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 对话框，单例。对话文字从 /co/Talk_<id>.co 读取（格式同 ResourceLoader.readStringList：
 * 有符号的条数字节，然后是 UTF 字符串）。每页两行，确定键(5)翻页；文件不存在时该段对话直接结束。
 */
public final class Hud {

    private static Hud instance;

    private int x;

    private int y;

    private int width;

    private int height;

    private byte mode;

    //  说话的双方，可以为空
    private MapObject first;

    private MapObject second;

    //  等待显示的对话编号
    private IntList pendingTalks;

    //  当前对话折行后的文字
    private ObjectList lines;

    //  当前页第一行
    private int pageStart;

    //  当前对话的编号
    private int talkId;

    public Hud() {
        this.pendingTalks = new IntList();
        this.lines = new ObjectList();
        // Each new Hud replaces the static instance, so getInstance returns null until one has
        // been built.
        instance = this;
    }

    public static Hud getInstance() {
        return instance;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final void setEvent(MapObject a, MapObject b) {
        this.first = a;
        this.second = b;
    }

    public final void queueEvent(int id) {
        this.pendingTalks.add(id);
    }

    /**
     * true = 没有显示中或等待中的对话
     */
    public final boolean isReady() {
        return this.lines.isEmpty() && this.pendingTalks.isEmpty();
    }

    /**
     * 没有显示中的文字时读入下一段对话（第一页至少停留一帧）；否则按确定键翻到下一页，翻完结束。
     */
    public final void advance() {
        if (this.lines.isEmpty()) {
            // Loops so that a talk whose file is missing or holds no lines is dropped at once and
            // the next queued id is tried; the whole queue can drain in one call.
            while (this.lines.isEmpty() && !this.pendingTalks.isEmpty()) {
                int id = this.pendingTalks.get(0);
                this.pendingTalks.removeAt(0);
                this.talkId = id;
                this.loadTalk(id);
            }
            this.pageStart = 0;
            return;
        }
        if (GameConfig.consumeFirePressed()) {
            // Two lines per page. For example, five lines show pages at pageStart 0, 2 and 4, and
            // the next press reaches 6 >= 5 and clears the talk.
            this.pageStart += 2;
            if (this.pageStart >= this.lines.size()) {
                this.lines.clear();
                // 对话 118（思过涯上的岳不群，CODE_21）读完后开始结局剧情 15，它以对话 119 开场
                if (this.talkId == 118) {
                    StoryScreen.setScriptMode((byte) 15);
                }
            }
        }
    }

    private void loadTalk(int id) {
        InputStream in = this.getClass().getResourceAsStream("/co/Talk_" + id + ".co");
        if (in == null) {
            return;
        }
        DataInputStream dis = new DataInputStream(in);
        try {
            // count is a signed byte, so a value of zero or below loads no strings.
            for (byte count = dis.readByte(); count > 0; count--) {
                // Wrapping at width - 10 matches the 5-pixel inset that draw leaves on each side.
                GameUtil.wrapText(dis.readUTF(), this.width - 10, this.lines);
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void draw(Graphics g) {
        if (this.lines.isEmpty()) {
            return;
        }
        MessageOverlay.fillTranslucentRect(g, 0, this.x, this.y, this.width, this.height, 80);
        g.setColor(0xffffff);
        // Using width - 1 and height - 1 keeps the border's right and bottom edges inside the box.
        g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        MapObject speaker = this.first != null ? this.first : this.second;
        if (speaker != null && speaker.speech.getText() != null) {
            MessageOverlay.drawOutlinedText(g, speaker.speech.getText(), this.x + this.width / 2,
                    this.y - GameConfig.fontHeight - 2, 0xffff00, 0, 0);
        }
        g.setColor(0xffffff);
        // The bound on size() lets the last page hold a single line; anchor 20 is Graphics.TOP |
        // Graphics.LEFT.
        for (int i = 0; i < 2 && this.pageStart + i < this.lines.size(); i++) {
            g.drawString((String) this.lines.get(this.pageStart + i), this.x + 5, this.y + 5 + i * GameConfig.fontHeight, 20);
        }
    }
}
