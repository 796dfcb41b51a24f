// Stand-in for the handset's com.nokia.mid.ui drawing extension: the one call the game makes,
// answered with a DirectGraphics that draws through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
