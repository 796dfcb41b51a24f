/*
 * Static helpers that draw text UI on a MIDP Graphics: a scrollable wrapped-text panel, a timed
 * centred toast box, translucent fills, soft-key labels, outlined text and clipped image regions.
 * Text is wrapped into shared lists first (layoutText for the panel, showToast or appendToast for
 * the toast) and then drawn each frame. The panel reads the up and down keys while it draws, and
 * drawToast counts its own calls to hide the toast. Each helper that narrows the clip resets it to
 * the full screen before returning.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageOverlay {

    /**
     * First visible panel line; layoutText resets it to 0, and scrolling keeps it between 0 and
     * the line count minus 3.
     */
    private static int scrollOffset;

    private static ObjectList textLines = new ObjectList();

    private static int[] pixelBuffer = new int[1600];

    private static int displayTicks;

    public static ObjectList toastLines = new ObjectList();

    /**
     * Wraps each paragraph to maxWidth in order, appending to a fresh line list, and scrolls back
     * to the top.
     */
    public static void layoutText(ObjectList paragraphs, int maxWidth) {
        scrollOffset = 0;
        textLines.clear();
        for (int i = 0; i < paragraphs.size(); i++) {
            GameUtil.splitTextToLines((String) paragraphs.get(i), maxWidth, textLines);
        }
    }

    public static void drawScrollableText(Graphics g, int color, int x, int y, int viewW, int viewH) {
        int lineHeight = GameConfig.fontHeight + 2;
        g.setColor(color);
        g.setClip(x, y, viewW, viewH);
        for (int i = scrollOffset; i < textLines.size(); i++) {
            g.drawString((String) textLines.get(i), x + 5, y + 5 + (i - scrollOffset) * lineHeight, 20);
        }
        // The bar appears only when the text after the first line is taller than the view, and
        // never with exactly 3 lines, where the thumb formula would divide by zero. Example:
        // lineHeight 14, viewH 60, 6 lines gives 5 × 14 = 70 > 60, so it shows; with sbH 50 and
        // scrollOffset 3 the thumb sits at 39 × 3 / 3 = 39.
        if ((textLines.size() - 1) * lineHeight > viewH && textLines.size() != 3) {
            int sbX = x + viewW - 10;
            int sbY = y + 5;
            int sbH = viewH - 10;
            int thumbY = (sbH - 11) * scrollOffset / (textLines.size() - 3);
            g.setColor(3870213);
            g.fillRect(sbX, sbY, 5, sbH);
            g.setColor(14532417);
            g.drawRect(sbX, sbY, 5, sbH);
            g.setColor(14532417);
            g.fillRect(sbX + 2, sbY + thumbY + 2, 2, 8);
            // Scrolling is read here and only while the bar is visible; down wins if both keys are
            // pending, and the offset is clamped to 0 to size − 3.
            if (GameConfig.consumeDownPressed()) {
                scrollOffset++;
                if (scrollOffset > textLines.size() - 3) scrollOffset = textLines.size() - 3;
            } else if (GameConfig.consumeUpPressed()) {
                scrollOffset--;
                if (scrollOffset < 0) scrollOffset = 0;
            }
        }
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    public static void fillTranslucentRect(Graphics g, int color, int x, int y, int w, int h, int alpha) {
        // Example: alpha 125 becomes 125 × 255 >> 7 = 249 and alpha 64 becomes 127; because of the
        // cap, the fill never becomes fully opaque.
        if (alpha < 0) alpha = 0;
        if (alpha > 125) alpha = 125;
        // scale alpha from the 0..128 range to 0..255
        int a = alpha * 255 >> 7;
        // The alpha byte is ORed into the top eight bits, so color is expected as plain 0xRRGGBB
        // with those bits zero.
        color = (a << 24) | color;
        g.setClip(x, y, w, h);
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = color;
        }
        // With scan length 0 every row reuses the first w buffer entries, so the 1600-entry buffer
        // covers any height but caps w at 1600; processAlpha true blends over what is already
        // drawn.
        g.drawRGB(pixelBuffer, 0, 0, x, y, w, h, true);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Replaces any current toast and restarts its timer; the 150-pixel wrap width matches the box
     * width in drawToast.
     */
    public static void showToast(String text) {
        toastLines.clear();
        GameUtil.splitTextToLines(text, 150, toastLines);
        displayTicks = 0;
    }

    public static void appendToast(String text) {
        GameUtil.splitTextToLines(text, 150, toastLines);
        displayTicks = 0;
    }

    public static void clearToast() {
        toastLines.clear();
        displayTicks = 0;
    }

    /**
     * Each call draws one frame of the toast and counts it; on the 21st call after the last set,
     * append or clear, the lines are dropped, so the toast lasts 21 frames.
     */
    public static void drawToast(Graphics g) {
        if (!toastLines.isEmpty()) {
            int lineH = GameConfig.fontHeight + 2;
            int boxH = lineH * toastLines.size() + 6;
            int fillColor = 2045512;
            int boxW = 150;
            // Subtraction binds tighter than the shift, so this centres the box: a 240-pixel
            // screen gives (240 − 150) / 2 = 45.
            int boxX = GameConfig.screenWidth - boxW >> 1;
            int boxY = GameConfig.screenHeight - boxH >> 1;
            g.setColor(fillColor);
            g.fillRect(boxX, boxY, boxW, boxH);
            g.setColor(12965119);
            g.drawRect(boxX, boxY, boxW, boxH);
            g.setColor(2701150);
            g.drawRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
            g.setColor(7240616);
            g.drawRect(boxX + 2, boxY + 2, boxW - 4, boxH - 4);
            g.setColor(61695);
            for (int i = 0; i < toastLines.size(); i++) {
                // Anchor 17 is HCENTER|TOP, so each line is centred on the screen, starting three
                // pixels below the box top.
                g.drawString((String) toastLines.get(i), GameConfig.screenWidth >> 1, (GameConfig.screenHeight - boxH >> 1) + 3 + lineH * i, 17);
            }
            if (++displayTicks > 20) {
                displayTicks = 0;
                toastLines.clear();
            }
        }
    }

    /**
     * The on/off labels swap screen corners depending on okOnLeftSoftKey. Anchor 40 is bottom-right
     * and anchor 36 is bottom-left.
     */
    public static void drawMusicPrompt(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(65535);
        g.drawString("是否开启音乐", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 17);
        if (GameConfig.okOnLeftSoftKey) {
            g.drawString("关", GameConfig.screenWidth - 5, GameConfig.screenHeight - 2, 40);
            g.drawString("开", 5, GameConfig.screenHeight - 2, 36);
        } else {
            g.drawString("开", GameConfig.screenWidth - 5, GameConfig.screenHeight - 2, 40);
            g.drawString("关", 5, GameConfig.screenHeight - 2, 36);
        }
    }

    /**
     * x and y are not read. The side mirrors drawBackButton, so the two labels take opposite
     * corners.
     */
    public static void drawOkButton(Graphics g, int x, int y, int right, int bottom, int color) {
        g.setColor(color);
        if (GameConfig.okOnLeftSoftKey) {
            g.drawString("确定", 5, bottom - 2, 36);
        } else {
            g.drawString("确定", right - 5, bottom - 2, 40);
        }
    }

    /**
     * Uses drawOkButton's side rule with the corners swapped: bottom-right when okOnLeftSoftKey is
     * set, bottom-left otherwise.
     */
    public static void drawBackButton(Graphics g, int x, int y, int right, int bottom, int color) {
        g.setColor(color);
        if (GameConfig.okOnLeftSoftKey) {
            g.drawString("返回", right - 5, bottom - 2, 40);
        } else {
            g.drawString("返回", 5, bottom - 2, 36);
        }
    }

    /**
     * Draws eight one-pixel offsets in colour 0 as an outline, then the text on top. borderColor
     * and anchor are not read.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int textColor, int borderColor, int anchor) {
        g.setColor(0);
        g.drawString(text, x + 1, y, 17);
        g.drawString(text, x - 1, y, 17);
        g.drawString(text, x, y + 1, 17);
        g.drawString(text, x, y - 1, 17);
        g.drawString(text, x + 1, y + 1, 17);
        g.drawString(text, x - 1, y - 1, 17);
        g.drawString(text, x - 1, y + 1, 17);
        g.drawString(text, x + 1, y - 1, 17);
        g.setColor(textColor);
        g.drawString(text, x, y, 17);
    }

    /**
     * Shows the clipW × clipH area of img that starts at (offX, offY), placed with its top-left at
     * (x, y), by shifting the image back and clipping; e.g. offX 22 and clipW 17 show source
     * columns 22 to 38.
     */
    public static void drawImageClipped(Graphics g, Image img, int x, int y, int offX, int offY, int clipW, int clipH) {
        g.setClip(x, y, clipW, clipH);
        g.drawImage(img, x - offX, y - offY, 20);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }
}
