/*
 * Draws a scrolling window of a tile map through an offscreen image one tile larger than the view
 * on each axis, used as a ring buffer that wraps both ways. configure sets the sizes and forces a
 * full redraw, and loadMap reads the packed tile grid. draw clamps the scroll, refills only the
 * tile columns and rows that came into view, then copies the buffer to the screen in one, two or
 * four clipped pieces. Each cell packs a flag bit and up to four 1-based layer indices into the
 * tileset image. Without a grid or an image, cells get colours based on their position.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView {
    private int viewWidth;
    private int viewHeight;
    private int tileWidth;
    private int tileHeight;
    private int viewCols;
    private int viewRows;
    private int bufferCols;
    private int bufferRows;
    private int tileBufferWidth;
    private int tileBufferHeight;
    private int mapWidth;
    private int mapHeight;
    private int mapCols;
    private int mapRows;
    private int screenX;
    private int screenY;
    /**
     * Top-left tile column and row held in the buffer; draw compares them with the new scroll to
     * find what to refill.
     */
    private int lastTileX;
    private int lastTileY;
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * Indexed [row][col]; each int holds a flag in bit 0 and layer indices above it.
     */
    private int[][] tiles;
    private Image bufferImage = null;
    private Graphics bufferGraphics = null;
    /**
     * Set by configure so that the next draw fills the whole buffer.
     */
    private boolean needsFullRedraw = true;
    private byte layerCount;

    public final int getScreenX() {
        return this.screenX;
    }

    public final int getScreenY() {
        return this.screenY;
    }

    public TileMapView(int viewWidth, int viewHeight, int tileWidth, int tileHeight, int mapWidth, int mapHeight, int scrollX, int scrollY, int screenX, int screenY) {
        // The map must be at least as large as the view so that the upper bound in clampScroll is
        // never negative; configure itself does not check this.
        if (viewWidth < 1 || viewHeight < 1 || tileWidth < 1 || tileHeight < 1 || mapWidth < viewWidth || mapHeight < viewHeight) {
            throw new IllegalArgumentException();
        }
        configure(viewWidth, viewHeight, tileWidth, tileHeight, mapWidth, mapHeight, scrollX, scrollY, screenX, screenY);
    }

    public final void configure(int viewWidth, int viewHeight, int tileWidth, int tileHeight, int mapWidth, int mapHeight, int scrollX, int scrollY, int screenX, int screenY) {
        this.screenX = screenX;
        this.screenY = screenY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        // Partial tiles count, so a 250-pixel map with 16-pixel tiles has 16 columns.
        this.mapCols = ceilDiv(mapWidth, tileWidth);
        this.mapRows = ceilDiv(mapHeight, tileHeight);
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        clampScroll();
        // Taken after clamping, so they match the scroll that was actually kept.
        this.lastTileX = this.scrollX / this.tileWidth;
        this.lastTileY = this.scrollY / this.tileHeight;
        this.viewCols = ceilDiv(this.viewWidth, this.tileWidth);
        this.viewRows = ceilDiv(this.viewHeight, this.tileHeight);
        // One spare tile on each axis, because a scroll that is not tile-aligned shows parts of
        // viewCols + 1 tiles. A 176-pixel view with 16-pixel tiles gives 11 view columns and a
        // 12-column buffer 192 pixels wide.
        this.bufferCols = this.viewCols + 1;
        this.bufferRows = this.viewRows + 1;
        this.tileBufferWidth = this.bufferCols * this.tileWidth;
        this.tileBufferHeight = this.bufferRows * this.tileHeight;
        // The buffer image is reused when its size has not changed.
        if (this.bufferImage == null || this.bufferImage.getWidth() != this.tileBufferWidth || this.bufferImage.getHeight() != this.tileBufferHeight) {
            this.bufferImage = Image.createImage(this.tileBufferWidth, this.tileBufferHeight);
            this.bufferGraphics = this.bufferImage.getGraphics();
        }
        this.needsFullRedraw = true;
    }

    public final byte getTileFlag(int tileX, int tileY) {
        // Returns bit 0 of the cell; needs loadMap first, since tiles is null until then.
        return (byte) (this.tiles[tileY][tileX] & 1);
    }

    public final int getMapWidth() {
        return this.mapWidth;
    }

    public final int getMapHeight() {
        return this.mapHeight;
    }

    private static int ceilDiv(int value, int divisor) {
        // Zero or negative input throws, so configure rejects zero sizes too.
        if (value < 1 || divisor < 1) {
            throw new IllegalArgumentException();
        }
        // For example, 250 / 16 gives 15 with remainder 10, so the result is 16; 256 / 16 gives
        // exactly 16.
        return (value / divisor) + (value % divisor == 0 ? 0 : 1);
    }

    public final void loadMap(String str) {
        ResourceInputStream in = null;
        try {
            in = new ResourceInputStream(str);
            // Row and column counts are signed bytes, so at most 127 each; the fourth header byte
            // is skipped.
            byte rows = in.readByte();
            byte cols = in.readByte();
            this.layerCount = in.readByte();
            in.readByte();
            // The grid is assigned before its cells are read, so a failure partway leaves the
            // remaining cells as 0, which every layer treats as empty.
            this.tiles = new int[rows][cols];
            for (int i = 0; i < rows; i++) {
                for (int i2 = 0; i2 < cols; i2++) {
                    this.tiles[i][i2] = in.readInt();
                }
            }
            in.closeQuietly();
        } catch (IOException e) {
            e.printStackTrace();
            if (in != null) {
                in.closeQuietly();
            }
        }
    }

    /**
     * Keeps the scroll between 0 and map size minus view size on each axis.
     */
    private void clampScroll() {
        if (this.scrollX < 0) {
            this.scrollX = 0;
        } else if (this.scrollX > this.mapWidth - this.viewWidth) {
            this.scrollX = this.mapWidth - this.viewWidth;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        } else if (this.scrollY > this.mapHeight - this.viewHeight) {
            this.scrollY = this.mapHeight - this.viewHeight;
        }
    }

    public final void draw(Graphics graphics, int x, int y, Image tileSetImage) {
        // The given position replaces the stored scroll and is clamped before any tile math.
        this.scrollX = x;
        this.scrollY = y;
        clampScroll();
        int startTileX = this.scrollX / this.tileWidth;
        int startTileY = this.scrollY / this.tileHeight;
        // End tiles are inclusive in fillTiles, so viewCols + 1 tiles are filled, which matches
        // bufferCols.
        int endTileX = startTileX + this.viewCols;
        int endTileY = startTileY + this.viewRows;
        if (this.needsFullRedraw) {
            this.needsFullRedraw = false;
            fillTiles(this.bufferGraphics, startTileX, startTileY, endTileX, endTileY, tileSetImage);
            this.lastTileX = startTileX;
            this.lastTileY = startTileY;
        }
        // Only columns that scrolled into view are drawn. With lastTileX 3 and 12 buffer columns,
        // the buffer held columns 3 to 14. A new start of 5 needs 5 to 16, so 15 and 16 are
        // filled; moving left to 1 fills 1 and 2.
        if (startTileX != this.lastTileX) {
            int fillStartX;
            int fillEndX;
            if (startTileX > this.lastTileX) {
                fillStartX = this.lastTileX + this.bufferCols;
                fillEndX = startTileX + this.viewCols;
            } else {
                fillStartX = startTileX;
                fillEndX = this.lastTileX - 1;
            }
            fillTiles(this.bufferGraphics, fillStartX, startTileY, fillEndX, endTileY, tileSetImage);
            this.lastTileX = startTileX;
        }
        // Rows are refilled across the new column range after lastTileX is updated, so corner
        // tiles are covered.
        if (startTileY != this.lastTileY) {
            int fillStartY;
            int fillEndY;
            if (startTileY > this.lastTileY) {
                fillStartY = this.lastTileY + this.bufferRows;
                fillEndY = startTileY + this.viewRows;
            } else {
                fillStartY = startTileY;
                fillEndY = this.lastTileY - 1;
            }
            fillTiles(this.bufferGraphics, startTileX, fillStartY, endTileX, fillEndY, tileSetImage);
            this.lastTileY = startTileY;
        }
        // Buffer positions are scroll positions modulo the buffer size, and when the end wraps
        // below the start, the view is copied in two pieces on that axis. With a 192-pixel buffer,
        // a 176-pixel view and scrollX 40, offsetX is 40 and endX is 24. So 152 pixels come from
        // 40 onward and 24 come from 0.
        int offsetX = this.scrollX % this.tileBufferWidth;
        int endX = (this.scrollX + this.viewWidth) % this.tileBufferWidth;
        int offsetY = this.scrollY % this.tileBufferHeight;
        int endY = (this.scrollY + this.viewHeight) % this.tileBufferHeight;
        // If the view ends exactly on the buffer edge, the end is 0 and the second piece has zero
        // width.
        if (endX > offsetX) {
            if (endY > offsetY) {
                blitBuffer(graphics, offsetX, offsetY, this.viewWidth, this.viewHeight, this.screenX, this.screenY);
            } else {
                blitBuffer(graphics, offsetX, offsetY, this.viewWidth, this.viewHeight - endY, this.screenX, this.screenY);
                blitBuffer(graphics, offsetX, 0, this.viewWidth, endY, this.screenX, this.screenY + (this.viewHeight - endY));
            }
        } else if (endY > offsetY) {
            blitBuffer(graphics, offsetX, offsetY, this.viewWidth - endX, this.viewHeight, this.screenX, this.screenY);
            blitBuffer(graphics, 0, offsetY, endX, this.viewHeight, this.screenX + (this.viewWidth - endX), this.screenY);
        } else {
            blitBuffer(graphics, offsetX, offsetY, this.viewWidth - endX, this.viewHeight - endY, this.screenX, this.screenY);
            blitBuffer(graphics, offsetX, 0, this.viewWidth - endX, endY, this.screenX, this.screenY + (this.viewHeight - endY));
            blitBuffer(graphics, 0, offsetY, endX, this.viewHeight - endY, this.screenX + (this.viewWidth - endX), this.screenY);
            blitBuffer(graphics, 0, 0, endX, endY, this.screenX + (this.viewWidth - endX), this.screenY + (this.viewHeight - endY));
        }
    }

    private void blitBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        // The clip limits the full buffer image to one piece; anchor 20 is TOP | LEFT, and the
        // clip stays set after return.
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(this.bufferImage, destX - srcX, destY - srcY, 20);
    }

    private void fillTiles(Graphics graphics, int startCol, int startRow, int endCol, int endRow, Image tileSetImage) {
        // Ranges are inclusive and clamped to the map's last column and row; starts are never
        // negative because the scroll is clamped at 0.
        int lastCol = endCol > this.mapCols - 1 ? this.mapCols - 1 : endCol;
        int lastRow = endRow > this.mapRows - 1 ? this.mapRows - 1 : endRow;
        // Tile row r lands at (r * tileHeight) % tileBufferHeight, so writes wrap around the
        // buffer.
        int bufferY = (startRow * this.tileHeight) % this.tileBufferHeight;
        for (int row = startRow; row <= lastRow; row++) {
            int bufferX = (startCol * this.tileWidth) % this.tileBufferWidth;
            for (int col = startCol; col <= lastCol; col++) {
                if (this.tiles == null || tileSetImage == null) {
                    // Without a grid or a tileset image, each cell is filled with a colour derived
                    // from its column and row.
                    graphics.setColor((col << 4) % 255, (row << 4) % 255, (col * row) % 255);
                    graphics.fillRect(bufferX, bufferY, this.tileWidth, this.tileHeight);
                } else {
                    int tileIndex = 0;
                    // Any exception in the layer loop, such as a region past the image edge, drops
                    // only the remaining layers of this cell; the column loop goes on.
                    try {
                        // each layer holds a 1-based tile index, 0 means empty
                        for (byte layer = 0; layer < this.layerCount; layer++) {
                            // The layer masks take bits 1 to 10, 11 to 20 and 21 to 30, then bit
                            // 31, so layer 3 can only be 0 or 1.
                            switch (layer) {
                                case 0:
                                    tileIndex = (this.tiles[row][col] & 2046) >> 1;
                                    break;
                                case 1:
                                    tileIndex = (this.tiles[row][col] & 2095104) >> 11;
                                    break;
                                case 2:
                                    tileIndex = (this.tiles[row][col] & 2145386496) >> 21;
                                    break;
                                case 3:
                                    tileIndex = (this.tiles[row][col] & Integer.MIN_VALUE) >>> 31;
                                    break;
                                default:
                                    break;
                            }
                            // Decrementing turns the 1-based index into a 0-based one; an empty
                            // layer becomes -1 and is skipped.
                            if (--tileIndex < 0) {
                                continue;
                            }
                            // Tiles run in rows across the tileset image. With 16-pixel tiles and
                            // a 128-pixel-wide image, index 10 gives offset 160, so x is 32 and y
                            // is one tile height down. Tiles line up only when the image width is
                            // a multiple of tileWidth.
                            int srcOffset = tileIndex * this.tileWidth;
                            graphics.drawRegion(tileSetImage, srcOffset % tileSetImage.getWidth(), (srcOffset / tileSetImage.getWidth()) * this.tileHeight, this.tileWidth, this.tileHeight, 0, bufferX, bufferY, 0);
                        }
                    } catch (Exception e) {
                    }
                }
                // Step to the next buffer slot, wrapping at the buffer edge as the modulo above
                // does.
                bufferX += this.tileWidth;
                if (bufferX >= this.tileBufferWidth) {
                    bufferX -= this.tileBufferWidth;
                }
            }
            bufferY += this.tileHeight;
            if (bufferY >= this.tileBufferHeight) {
                bufferY -= this.tileBufferHeight;
            }
        }
    }
}
