/*
 * Plays and paints frame animations described by a MapData. setFrame picks a frame whose parts
 * each last a stored number of advance calls, and paint draws the current part's pieces: image
 * tiles, arcs, lines, rectangles and rounded rectangles. Each piece is mirrored to match the
 * subclass's flip. Subclasses also supply the screen offset and the end-of-animation action.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite
{
  public MapData data;
  private int frameIndex;
  private int partIndex;
  private int partCount;
  private int pendingFrame;
  private int tick;
  private int partStart;

  public Sprite(MapData data)
  {
    this.data = data;
  }

  public final void setFrame(int frameIndex)
  {
    this.frameIndex = frameIndex;
    int imageFrame = this.frameIndex << 1;
    // tileIndex holds a first and a last part per frame, so a frame with 4 and 6 has three parts.
    partCount = this.data.tileIndex[(imageFrame + 1)] - this.data.tileIndex[imageFrame] + 1;
    resetPart(0);
  }

  public final int getAnimation()
  {
    return frameIndex;
  }

  public final int getPartCount()
  {
    return partCount;
  }

  public final int getPartIndex()
  {
    return partIndex;
  }

  private void resetPart(int newPart)
  {
    partIndex = newPart;
    tick = 0;
    int imageFrame = data.tileIndex[(frameIndex << 1)] + partIndex;
    // tileFlags holds four values per part: the first selects the piece range used by paint, and
    // the second gives the part's tick duration.
    partStart = data.tileFlags[(imageFrame << 2)];
  }

  public final void clearPendingFrame(int nextFrame)
  {
    // pendingFrame starts at 0, so until this runs the animation loops back to part 0; after it
    // runs, the end of the last part calls onAnimationEnd.
    pendingFrame = -1;
  }

  public final void advance()
  {
    int index = data.tileIndex[(frameIndex << 1)] + partIndex;
    // A part stays until tick reaches its duration, and then the next part starts; the switching
    // call already counts as the new part's first tick.
    if (tick < data.tileFlags[((index << 2) + 1)]) {
      tick += 1;
      return;
    }
    int nextPart = partIndex + 1;
    if (nextPart >= partCount) {
      // Nothing changes here, so onAnimationEnd is called again on every later advance until
      // setFrame runs.
      if (pendingFrame < 0) {
        onAnimationEnd();
        return;
      }
      nextPart = pendingFrame;
    }
    resetPart(nextPart);
    tick += 1;
  }

  public final void paint(Graphics g, int posX, int posY)
  {
    // extra gives a start and an end index into tileRows for this part. Each piece takes four
    // entries: entry index, x, y and a kind byte.
    int index = data.extra[(partStart << 1)];
    int count = data.extra[((partStart << 1) + 1)];



    // The clip is saved so it can be restored after each piece, because sheet tiles narrow it with
    // clipRect.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    while (index < count)
    {


      int imgEntry = this.data.tileRows[(index++)];
      int rowX = this.data.tileRows[(index++)] + posX;
      int rowY = this.data.tileRows[(index++)] + posY;
      int rowFlip = (byte) this.data.tileRows[(index++)];

      // An even kind byte marks an image tile: bits 3 to 7 choose the image set and bits 1 and 2
      // give the tile's own flip. Odd values select shapes.
      part:
      if ((rowFlip & 0x1) == 0)
      {
        int rowHFlip = (rowFlip & 0xF8) >> 3;
        int rowVFlip = (rowFlip & 0x7) >> 1;


        int col = imgEntry << 2;
        int offsetLeft = data.tileCols[(col++)];
        int offsetTop = data.tileCols[(col++)];
        int colWidth = data.tileCols[(col++)];
        int colHeight = data.tileCols[(col)];



        // Equal tile and sprite flips cancel out. If only one flip is set, it is used (1 + 0 gives
        // 1). Two different nonzero flips cannot be combined, so the piece is skipped.
        byte xFlip = 0;
        byte myFlip = getFlip();
        if (rowVFlip == myFlip) {
          xFlip = 0;
        } else if ((rowVFlip != 0) && (myFlip != 0)) {
          System.out.println("FLIP H and FLIP V, cannot be used at a same time, use your own implementation");
          break part;
        } else {
          xFlip = (byte)(rowVFlip + myFlip);
        }
        if (myFlip == 1) {
          // Mirrors around the sprite origin, and rowX already holds the caller's posX: a tile at
          // x 5 with width 10 moves to -15, covering -15 to -5.
          rowX = 2 * posX - rowX - colWidth;
        } else if (myFlip == 2) {
          rowY = 2 * posY - rowY - colHeight;
        }


        // With looping set, each set holds pre-cut tiles indexed by entry minus the set's palette
        // base; flips use DirectGraphics FLIP_HORIZONTAL (8192) and FLIP_VERTICAL (16384).
        if (this.data.looping)
        {

          Image[][] rowImages = (Image[][]) this.data.entries.elementAt(rowHFlip);

          Image imgData = rowImages[imgEntry - this.data.palette[rowHFlip]][0];
          int drawX = rowX + this.getX();
          int drawY = rowY + this.getY();
          if (xFlip == 0) {
            g.drawImage(imgData, drawX, drawY, 20);
          } else if (xFlip == 1) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(imgData, drawX, drawY, 20, 8192);
          } else if (xFlip == 2) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(imgData, drawX, drawY, 20, 16384);
          }
        } else {
          // Otherwise each set is one sheet image. The tile rectangle from tileCols is clipped,
          // and the whole sheet is drawn shifted so only that tile shows.
          Image[] imgArray = (Image[]) this.data.entries.elementAt(rowHFlip);
          // A flipped sheet mirrors the tile's offset too: in a 64-wide sheet, a 16-wide tile at 8
          // sits at 64 - 16 - 8 = 40.
          if (xFlip == 1) {
            offsetLeft = (imgArray[0]).getWidth() - colWidth - offsetLeft;
          } else if (xFlip == 2) {
            offsetTop = (imgArray[0]).getHeight() - colHeight - offsetTop;
          }
          int drawX = rowX + getX();
          int drawY = rowY + getY();
          g.clipRect(drawX, drawY, colWidth, colHeight);
          if (xFlip == 0) {
            g.drawImage(imgArray[0], drawX - offsetLeft, drawY - offsetTop, 20);
          } else if (xFlip == 1) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(imgArray[0], drawX - offsetLeft, drawY - offsetTop, 20, 8192);
          } else if (xFlip == 2) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(imgArray[0], drawX - offsetLeft, drawY - offsetTop, 20, 16384);
          }
        }
      }
      else if ((rowFlip == 1) || (rowFlip == 3))
      {

        // Arc entries hold five values. arcX and arcY go to the arc calls as box width and height,
        // so mirroring subtracts arcX like a width.
        int offset = imgEntry * 5;
        int arcX = this.data.offsetsX[offset];
        int arcY = this.data.offsetsX[(offset + 1)];
        int startAngle = this.data.offsetsX[(offset + 2)];
        int arcAngle = this.data.offsetsX[(offset + 3)];
        int arcColor = this.data.offsetsX[(offset + 4)];
        boolean isFill = rowFlip == 3;

        byte myFlip = this.getFlip();
        if (myFlip == 1) {
          rowX = 2 * posX - rowX - arcX;
        } else if (myFlip == 2) {
          rowY = 2 * posY - rowY - arcY;
        }
        rowX += this.getX();
        rowY += this.getY();
        g.setColor(arcColor);
        if (isFill) {
          g.fillArc(rowX, rowY, arcX, arcY, startAngle, arcAngle);
        } else {
          g.drawArc(rowX, rowY, arcX, arcY, startAngle, arcAngle);
        }
      }
      else if (rowFlip == 5)
      {
        // line from the part position to the stored end point
        int offset = imgEntry * 3;
        int endX = this.data.lineData[offset];
        int endY = this.data.lineData[(offset + 1)];
        int lineColor = this.data.lineData[(offset + 2)];

        byte myFlip = this.getFlip();
        // endX and endY are offsets from posX and posY rather than from the part, so mirroring
        // just negates them.
        if (myFlip == 1) {
          rowX = 2 * posX - rowX;
          endX = -endX;
        } else if (myFlip == 2) {
          rowY = 2 * posY - rowY;
          endY = -endY;
        }
        rowX += this.getX();
        endX += this.getX() + posX;
        rowY += this.getY();
        endY += this.getY() + posY;
        g.setColor(lineColor);
        g.drawLine(rowX, rowY, endX, endY);
      }
      else if ((rowFlip == 7) || (rowFlip == 9))
      {
        // Rectangle entries hold width, height and color. Kinds 9 and 13 fill, while 7 and 11 draw
        // outlines.
        int offset = imgEntry * 3;
        int rectWidth = this.data.rectData[offset];
        int rectHeight = this.data.rectData[(offset + 1)];
        int rectColor = this.data.rectData[(offset + 2)];
        boolean isFill = rowFlip == 9;

        g.setColor(rectColor);
        byte myFlip = this.getFlip();
        if (myFlip == 1) {
          rowX = 2 * posX - rowX - rectWidth;
        } else if (myFlip == 2) {
          rowY = 2 * posY - rowY - rectHeight;
        }
        rowX += this.getX();
        rowY += this.getY();
        if (isFill) {
          g.fillRect(rowX, rowY, rectWidth, rectHeight);
        } else {
          g.drawRect(rowX, rowY, rectWidth, rectHeight);
        }
      }
      else if ((rowFlip == 11) || (rowFlip == 13))
      {
        int offset = imgEntry * 5;
        int rectWidth = this.data.roundRectData[offset];
        int rectHeight = this.data.roundRectData[(offset + 1)];
        int cornerWidth = this.data.roundRectData[(offset + 2)];
        int cornerHeight = this.data.roundRectData[(offset + 3)];
        int rectColor = this.data.roundRectData[(offset + 4)];
        boolean isFill = rowFlip == 13;

        byte myFlip = this.getFlip();
        if (myFlip == 1) {
          rowX = 2 * posX - rowX - rectWidth;
        } else if (myFlip == 2) {
          rowY = 2 * posY - rowY - rectHeight;
        }
        rowX += this.getX();
        rowY += this.getY();
        g.setColor(rectColor);
        if (isFill) {
          g.fillRoundRect(rowX, rowY, rectWidth, rectHeight, cornerWidth, cornerHeight);
        } else {
          g.drawRoundRect(rowX, rowY, rectWidth, rectHeight, cornerWidth, cornerHeight);
        }
      }

      // This also runs after a skipped piece, so every piece starts from the caller's clip.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  /**
   * Added after mirroring, so the flip pivots on posX and posY alone.
   */
  protected abstract int getX();

  protected abstract int getY();

  /**
   * 1 mirrors horizontally and 2 vertically; 0 draws pieces as stored.
   */
  protected abstract byte getFlip();

  protected abstract void onAnimationEnd();
}
