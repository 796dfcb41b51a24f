/*
 * Shows a sequence of logo images centered on white, one after another, then switches to the intro
 * screen. The constructor reads the count from /logo.txt and loads /logo_0.png onward; update
 * advances the image and render draws the current one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 启动时依次显示的标志画面 */
public final class SplashScreen extends GameState
{
    	private Image[] logoImages;
        
        private int imageIndex;
        private int frameCounter;
	
	public SplashScreen(SpriteManager res, TouchLayer flow)
	{ super(res, flow);
		
		int logoImageCount = 0;
		try
		{
			logoImageCount = Integer.parseInt(ResourceLoader.readTextResource("/logo.txt"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
        
		this.imageIndex = 0;
                this.frameCounter = 0;
                // A missing or unparseable count leaves logoImages null, so update goes straight
                // to the intro and render shows only white.
                if (logoImageCount > 0)
                {
                    this.logoImages = new Image[logoImageCount];
        	    for (int i = 0; i < this.logoImages.length; i++)
        	    {
			this.logoImages[i] = ResourceLoader.loadImageSafe("/logo_" + i + ".png");
                    }
        	}
	}
	
	public final void update()
	{
            if (this.logoImages != null)
            {
		this.frameCounter++;
		// Each logo stays for 35 updates: the counter returns early for 1 to 34 and advances on
		// the 35th.
		if (this.frameCounter <= 34)
                    return;
                    
                this.frameCounter = 0;
		this.imageIndex++;
        
		if (this.imageIndex <= this.logoImages.length - 1)
			return;
		// Stepping back to the last index keeps render within the array after the final logo.
		this.imageIndex--;
            }
		GameCanvas.instance.changeScreen(GameCanvas.SCREEN_INTRO);
	}
	
	public final void render(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                if (this.logoImages == null)
                    return;
		g.drawImage(this.logoImages[this.imageIndex], GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	public final void dispose()
	{
         if (this.logoImages == null)
             return;

		for (int i = 0; i < this.logoImages.length; i++)
		{
			this.logoImages[i] = null;
		}
        this.logoImages = null;
	}
	
	public final void handleInput() {
		
	}
}
