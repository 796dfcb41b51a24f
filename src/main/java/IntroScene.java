/*
 * Plays a three-stage intro cutscene before the menu. Each stage loads a background, a figure, a
 * frame and an overlay image, then a phase counter advances once per render call: the figure is
 * drawn with a growing height, the background scrolls, the frame and overlay are revealed, the
 * scene holds, fades to black, and the next stage is loaded and faded in. update spawns drifting
 * particles cut from the title sprite sheet, while render both draws and moves them. After the
 * third stage, or when fire is pressed, control passes to the loading screen for the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScene extends GameState {
   /**
    * Counts frames in the waiting phases and doubles as the fade level in phases 8 and 10.
    */
   private int timer;
   /**
    * Index of the stage being shown, 0 to 2; it becomes 3 once the last stage has finished.
    */
   private int stage;
   private Image titleImage;
   private Image bgImage;
   private Image figureImage;
   private Image frameImage;
   private Image overlayImage;
   /**
    * Horizontal offset of the background, which is drawn at -scrollX.
    */
   private int scrollX;
   /**
    * Number of pixel rows revealed so far in the reveal phases.
    */
   private int stepCount;
   private ObjectList particles = new ObjectList();
   /**
    * Held in background coordinates, so the figure's on-screen x is figureX - scrollX and it moves
    * with the scrolling background.
    */
   private int figureX;
   private int figureY;
   private int frameX;
   private int frameY;
   private int tickCounter;
   private int phase;
   /**
    * Source origins in titleImage for the 16 particle frames, indexed by particle[0].
    */
   private final byte[][] frameCoords = new byte[][]{{0, 0}, {10, 0}, {24, 0}, {38, 0}, {53, 0}, {63, 0}, {70, 0}, {78, 0}, {0, 14}, {10, 14}, {24, 14}, {38, 14}, {53, 14}, {63, 14}, {70, 14}, {78, 14}};
   /**
    * Width and height of each frame, matching frameCoords row by row.
    */
   private final byte[][] frameSizes = new byte[][]{{9, 12}, {13, 12}, {13, 13}, {13, 12}, {9, 12}, {6, 12}, {7, 11}, {8, 10}, {9, 12}, {13, 12}, {13, 13}, {13, 12}, {9, 12}, {6, 12}, {7, 11}, {8, 10}};

   public IntroScene(SpriteManager spriteManager, TouchLayer environment) {
      super(spriteManager, environment);
      this.loadStage(0);
   }

   private void spawnParticle(int x, int y) {
      // particle layout: frame, x and y (8.8 fixed point), dx, dy, frame timer
      int[] particle;
      (particle = new int[6])[0] = GameUtil.randomRange(0, 15);
      particle[1] = x << 8;
      particle[2] = y << 8;
      // Speeds are 8.8 fixed point, so a random value v becomes v/2 pixels per tick; e.g. 4 << 7 =
      // 512, which is 2 pixels.
      particle[3] = GameUtil.randomRange(2, 6) << 7;
      particle[4] = GameUtil.randomRange(1, 4) << 7;
      particle[5] = 0;
      // Particles starting right of the screen center move left, the others move right.
      if(x > GameConfig.screenWidth >> 1) {
         particle[3] = -particle[3];
      }

      this.particles.add(particle);
   }

   /**
    * Clears the four per-stage images and loads the set for index; titleImage is loaded only for
    * stage 0 and never cleared here, so the particle sheet stays available in later stages.
    */
   private void loadStage(int index) {
      this.bgImage = null;
      this.figureImage = null;
      this.frameImage = null;
      this.overlayImage = null;
      switch(index) {
      case 0:
         this.bgImage = ResourceLoader.loadImageResource("/show_01.pak");
         this.figureImage = ResourceLoader.loadImageResource("/show_14.pak");
         this.frameImage = ResourceLoader.loadImageResource("/show_12.pak");
         this.overlayImage = ResourceLoader.loadImageResource("/show_13.pak");
         this.titleImage = ResourceLoader.loadImageResource("/show_18.pak");
         this.scrollX = 0;
         this.figureX = 24;
         this.figureY = 40;
         this.frameX = GameConfig.screenWidth - 50;
         this.frameY = 40;
         break;
      case 1:
         this.bgImage = ResourceLoader.loadImageResource("/show_02.pak");
         this.figureImage = ResourceLoader.loadImageResource("/show_11.pak");
         this.frameImage = ResourceLoader.loadImageResource("/show_09.pak");
         this.overlayImage = ResourceLoader.loadImageResource("/show_10.pak");
         // Stages 1 and 2 start fully scrolled right and scroll back to 0 in phase 3; adding
         // scrollX to figureX places the figure at screenWidth - 54 on screen at the start.
         this.scrollX = this.bgImage.getWidth() - GameConfig.screenWidth;
         this.figureX = GameConfig.screenWidth - 54 + this.scrollX;
         this.figureY = 40;
         this.frameX = 70;
         this.frameY = 40;
         break;
      case 2:
         this.bgImage = ResourceLoader.loadImageResource("/show_03.pak");
         this.figureImage = ResourceLoader.loadImageResource("/show_08.pak");
         this.frameImage = ResourceLoader.loadImageResource("/show_06.pak");
         this.overlayImage = ResourceLoader.loadImageResource("/show_07.pak");
         this.scrollX = this.bgImage.getWidth() - GameConfig.screenWidth;
         this.figureX = GameConfig.screenWidth - 34 + this.scrollX;
         this.figureY = GameConfig.screenHeight - 180;
         this.frameX = 60;
         this.frameY = 90;
      }

   }

   public final void dispose() {
      this.bgImage = null;
      this.figureImage = null;
      this.frameImage = null;
      this.overlayImage = null;
      this.titleImage = null;
      this.particles.clear();
      this.particles = null;
   }

   /**
    * Fire skips the rest of the intro with the same calls phase 7 makes at the natural end.
    */
   public final void handleInput() {
      if(GameConfig.consumeFirePressed()) {
         GameCanvas.instance.loadScene(0);
         GameCanvas.instance.preloader.start(GameCanvas.SCREEN_MENU);
         GameCanvas.instance.playMusicTrack((byte)0);
         GameCanvas.instance.changeScreen(GameCanvas.SCREEN_LOAD);
      }

   }

   /**
    * Drawing also advances the particles and the phase machine, so the intro's pace follows how
    * often render runs.
    */
   public final void render(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      if(this.bgImage != null) {
         // Anchor 6 is LEFT|VCENTER, so the background is centered vertically; 20, used below, is
         // TOP|LEFT.
         graphics.drawImage(this.bgImage, -this.scrollX, GameConfig.screenHeight >> 1, 6);
      }

      for(int i = 0; i < this.particles.size(); ++i) {
         int[] particle = (int[])this.particles.get(i);
         int x = particle[1] >> 8;
         int y = particle[2] >> 8;
         int srcX = this.frameCoords[particle[0]][0];
         int srcY = this.frameCoords[particle[0]][1];
         int width = this.frameSizes[particle[0]][0];
         int height = this.frameSizes[particle[0]][1];
         MessageOverlay.drawImageClipped(graphics, this.titleImage, x, y, srcX, srcY, width, height);
         particle[1] += particle[3];
         particle[2] += particle[4];
         particle[5]++;
         if(particle[5] > 5) {
            particle[5] = 0;
            particle[0] = GameUtil.randomRange(0, 15);
         }

         // Only x is checked, and the spawn points at -10 and screenWidth + 10 lie inside this
         // margin. Decrementing i revisits the slot that removeAt shifted the next particle into.
         if(particle[1] >> 8 < -20 || particle[1] >> 8 > GameConfig.screenWidth + 20) {
            this.particles.removeAt(i);
            --i;
         }
      }

      switch(this.phase) {
      case 0:
         ++this.timer;
         // Waits 11 frames; after a fade-in timer starts at -10, so this wait lasts 21 frames.
         if(this.timer > 10) {
            this.timer = 0;
            this.phase = 1;
         }
         break;
      case 1:
         // Draws only the top stepCount rows of the figure, one more row each frame.
         MessageOverlay.drawImageClipped(graphics, this.figureImage, this.figureX - this.scrollX, this.figureY, 0, 0, this.figureImage.getWidth(), this.stepCount);
         ++this.stepCount;
         if(this.stepCount > this.figureImage.getHeight()) {
            this.stepCount = this.figureImage.getHeight();
            this.phase = 2;
         }
         break;
      case 2:
         graphics.drawImage(this.figureImage, this.figureX - this.scrollX, this.figureY, 20);
         ++this.timer;
         if(this.timer > 10) {
            this.timer = 0;
            this.phase = 3;
         }
         break;
      case 3:
         graphics.drawImage(this.figureImage, this.figureX - this.scrollX, this.figureY, 20);
         switch(this.stage) {
         case 0:
            this.scrollX += 2;
            // Stage 0 scrolls right 2 pixels a frame until the background's right edge meets the
            // screen's; stages 1 and 2 scroll left to 0.
            if(this.scrollX > this.bgImage.getWidth() - GameConfig.screenWidth) {
               this.scrollX = this.bgImage.getWidth() - GameConfig.screenWidth;
               this.phase = 4;
               this.stepCount = 0;
            }
            break;
         case 1:
            this.scrollX -= 2;
            if(this.scrollX < 0) {
               this.scrollX = 0;
               this.phase = 4;
               this.stepCount = 0;
            }
            break;
         case 2:
            this.scrollX -= 2;
            if(this.scrollX < 0) {
               this.scrollX = 0;
               this.phase = 4;
               this.stepCount = 0;
            }
         }
         break;
      case 4:
         graphics.drawImage(this.figureImage, this.figureX - this.scrollX, this.figureY, 20);
         MessageOverlay.drawImageClipped(graphics, this.frameImage, this.frameX, this.frameY, 0, 0, this.frameImage.getWidth(), this.stepCount);
         // The frame and then the overlay are revealed 4 rows per frame, resetting stepCount
         // between them.
         this.stepCount += 4;
         if(this.stepCount > this.frameImage.getHeight()) {
            this.stepCount = 0;
            this.phase = 5;
         }
         break;
      case 5:
         graphics.drawImage(this.figureImage, this.figureX - this.scrollX, this.figureY, 20);
         graphics.drawImage(this.frameImage, this.frameX, this.frameY, 20);
         MessageOverlay.drawImageClipped(graphics, this.overlayImage, this.frameX - 32, this.frameY + 26, 0, 0, this.overlayImage.getWidth(), this.stepCount);
         this.stepCount += 4;
         if(this.stepCount > this.overlayImage.getHeight()) {
            this.stepCount = 0;
            this.phase = 6;
         }
         break;
      case 6:
         graphics.drawImage(this.figureImage, this.figureX - this.scrollX, this.figureY, 20);
         graphics.drawImage(this.frameImage, this.frameX, this.frameY, 20);
         graphics.drawImage(this.overlayImage, this.frameX - 32, this.frameY + 26, 20);
         ++this.timer;
         // Holds the full picture for 25 frames, then moves to the next stage index and starts the
         // fade-out.
         if(this.timer > 24) {
            this.timer = 0;
            this.phase = 8;
            ++this.stage;
         }
         break;
      case 7:
         graphics.setColor(0);
         graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         GameCanvas.instance.loadScene(0);
         GameCanvas.instance.preloader.start(GameCanvas.SCREEN_MENU);
         GameCanvas.instance.playMusicTrack((byte)0);
         GameCanvas.instance.changeScreen(GameCanvas.SCREEN_LOAD);
         break;
      case 8:
         // fade out, then either finish or load the next stage
         MessageOverlay.fillTranslucentRect(graphics, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, this.timer);
         // timer rises 0, 10, ... 120 and leaves this phase at 130.
         this.timer += 10;
         if(this.timer > 120) {
            // stage was incremented in phase 6, so 3 means stages 0 to 2 have all been shown.
            if(this.stage == 3) {
               this.phase = 7;
            } else {
               this.phase = 9;
            }
         }
         break;
      case 9:
         graphics.setColor(0);
         graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         // Loads while the screen is black and drops the previous stage's particles.
         this.loadStage(this.stage);
         this.particles.clear();
         this.stepCount = 0;
         this.phase = 10;
         break;
      case 10:
         MessageOverlay.fillTranslucentRect(graphics, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, this.timer);
         // Runs the fade backwards from 130, reaching -10 when phase 0 resumes.
         this.timer -= 10;
         if(this.timer < 0) {
            this.phase = 0;
         }
      }

   }

   /**
    * Every 21st call spawns one particle at a random height in the top quarter of the screen, from
    * the left in stages 0 and 2 and from the right in stage 1; none spawn once stage is 3.
    */
   public final void update() {
      ++this.tickCounter;
      if(this.tickCounter > 20) {
         this.tickCounter = 0;
         switch(this.stage) {
         case 0:
            this.spawnParticle(-10, GameUtil.randomRange(0, GameConfig.screenHeight >> 2));
            break;
         case 1:
            this.spawnParticle(GameConfig.screenWidth + 10, GameUtil.randomRange(0, GameConfig.screenHeight >> 2));
            break;
         case 2:
            this.spawnParticle(-10, GameUtil.randomRange(0, GameConfig.screenHeight >> 2));
         }
      }

   }
}
