// Stand-in for the handset's com.nokia.mid.ui.DirectGraphics: flipped image drawing only,
// done with MIDP 2.0 Graphics.drawRegion and the matching transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The handset API defines DirectGraphics as an interface that is obtained from DirectUtils, but
 * this stub makes it a class that only wraps a Graphics and offers just drawImage.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Only the two flip bits are read, so rotation values in manipulation are ignored here. The
     * handset API also rotates by 90, 180 or 270 degrees.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        // A horizontal flip is a mirror, a vertical flip is a mirror turned 180, and both together
        // give a plain 180 turn.
        int transform = h ? (v ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                : (v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
