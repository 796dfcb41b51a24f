/*
 * Draws a row of bitmap glyphs pixel by pixel in one colour; rows and cellSize must be filled in
 * before draw is called.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Dot-matrix (点阵) banner. Each element of rows is one glyph: an int[cellSize], one int per
 * pixel line, one bit per column with the highest of cellSize bits on the left.
 */
public final class LatticeBoard {

    public ObjectList rows;

    public int cellSize;

    /**
     * Draws the glyphs left to right from (x, y), gap pixels apart.
     */
    public final void draw(Graphics g, int x, int y, int gap, int color) {
        g.setColor(color);

        for (int i = 0; i < this.rows.size(); i++) {
            int[] glyph = (int[]) this.rows.get(i);
            int left = x + i * (this.cellSize + gap);

            for (int line = 0; line < glyph.length; line++) {
                for (int col = 0; col < this.cellSize; col++) {
                    // With cellSize 8, column 0 tests bit 7 and column 7 tests bit 0, so a line
                    // value of 0x81 lights its two outer pixels. A glyph's height is its array
                    // length.
                    if ((glyph[line] >>> (this.cellSize - 1 - col) & 1) != 0) {
                        g.fillRect(left + col, y + line, 1, 1);
                    }
                }
            }
        }
    }
}
