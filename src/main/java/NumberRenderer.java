/*
 * Splits a ten-cell digit strip (0 to 9) into separate images and draws non-negative integers from
 * them, returning the drawn width. Each drawNumber call refills the shared digits buffer before
 * drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumberRenderer
{
  private byte digitCount = 0;
  private Image[] digitImages;
  private byte[] digits;
  private byte digitWidth = 0;
  private byte digitHeight = 0;

  public NumberRenderer(Image source)
  {
    loadDigits(source.getWidth() > source.getHeight(), source);
    digits = new byte[12];
  }

  public final byte getDigitHeight()
  {
    return digitHeight;
  }



  /**
   * Digits are stored least significant first and drawn in reverse: 305 stores 5, 0, 3 and draws
   * 3, 0, 5.
   */
  public final int drawNumber(Graphics g, int value, int x, int y, int anchor)
  {
    digitCount = 0;

    // Zero leaves the loop below with no digits, so it is drawn alone here and the anchor is
    // ignored.
    if (value == 0)
    {
      g.drawImage(digitImages[0], x, y, 20);
      return digitWidth;
    }

    while (value != 0)
    {

      digits[digitCount] = ((byte)(value % 10));

      value /= 10;

      digitCount = ((byte)(digitCount + 1));
    }

    // RIGHT (8) and HCENTER (1) shift x by the full or half width, and VCENTER (2) and BOTTOM (32)
    // shift y; three 8-pixel digits with RIGHT move x left by 24.
    if ((anchor & 0x8) != 0) {
      x -= digitCount * digitWidth;
    } else if ((anchor & 0x1) != 0) {
      x -= digitCount * digitWidth >> 1;
    }
    if ((anchor & 0x2) != 0) {
      y -= (digitHeight >> 1);
    } else if ((anchor & 0x20) != 0) {
      y -= digitHeight;
    }
    for (int i = 0; i < digitCount; i++) {

      g.drawImage(digitImages[(digits[(digitCount - i - 1)])], x + digitWidth * i, y, 20);
    }





    return digitCount * digitWidth;
  }

  /**
   * Strips wider than tall split into ten columns and others into ten rows, so a 100x12 strip
   * gives 10x12 digits; each size must fit in a byte.
   */
  private void loadDigits(boolean digitsOnHorizontal, Image source)
  {
    if (digitImages == null) {
      digitImages = new Image[10];
    }

    int cellSize = 0;
    if (digitsOnHorizontal)
    {
      cellSize = source.getWidth() / 10;

      for (int i = 0; i < 10; i++) {

        digitImages[i] = Image.createImage(source, i * cellSize, 0, cellSize, source.getHeight(), 0);
      }

      this.digitWidth = ((byte)cellSize);
      this.digitHeight = ((byte)source.getHeight());
    }
    else
    {
      cellSize = source.getHeight() / 10;

      for (int i = 0; i < 10; i++) {

        digitImages[i] = Image.createImage(source, 0, i * cellSize, source.getWidth(), cellSize, 0);
      }

      this.digitWidth = ((byte)source.getWidth());
      this.digitHeight = ((byte)cellSize);
    }
  }
}
