/*
 * Entry MIDlet that shows one GameCanvas, built with this MIDlet, as soon as it is constructed;
 * its lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game_Midlet extends MIDlet
{

  private final Display display = Display.getDisplay(this);

  private final GameCanvas canvas = new GameCanvas(this);

  public Game_Midlet()
  {
    display.setCurrent(canvas);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  protected void startApp()
  {
  }
}
