/*
 * Drives a loading screen that swaps the image set in stages, one stage per paint call. Callers
 * queue image ids and group indexes, then call start, which keeps images that are already loaded
 * and picks a tip. Paint then frees unneeded images, sorts and loads the queued ones from the
 * pack, registers each queued group, and finally switches to the saved screen. Progress is percent
 * times 256: freeing ends at 30%, image loading adds 40% to reach 70%, and group registration
 * covers the last 30%.
 */
import javax.microedition.lcdui.Graphics;

public final class ResourcePreloader {

	public ResourcePreloader() {
		this.pendingImages = new IntList();
		this.loadedImages = new IntList();
		this.seeds = new IntList();
		this.textLines = new ObjectList();
	}

	/**
	 * Ignores its argument and restores the default flags 19, which sets bits 1, 2 and 16.
	 */
	public final void reset(int index) {
		this.flags = 19;
	}

	/**
	 * Queues an id only once; duplicates are skipped.
	 */
	public final void addPendingImage(int imageId) {
		if (this.pendingImages.indexOf(imageId) == -1) {
			this.pendingImages.add(imageId);
		}
	}

	public final void addImageById(byte type) {
		this.addPendingImage(SceneryIcons.imageIds[type]);
	}

	/**
	 * seeds remembers which group indexes were queued, so a group's images are queued only the
	 * first time.
	 */
	public final void addImageGroup(int groupIndex) {
		for (int i = 0; i < this.seeds.size(); i++) {
			if (groupIndex == this.seeds.get(i)) {
				return;
			}
		}
		for (int i = 0; i < Groups.members[groupIndex].length; i++) {
			this.addPendingImage(Groups.members[groupIndex][i]);
		}
		this.seeds.add(groupIndex);
	}

	public final void start(int nextScreen) {
		ResourcePreloader preloader;
		preloader = this;
		// Picks one tip at random and wraps it to the screen width less 40 for display.
		int tipIndex = GameUtil.randomRange(0, this.tips.length - 1);
		this.textLines.clear();
		GameUtil.wrapText(this.tips[tipIndex], GameConfig.screenWidth - 40, preloader.textLines);

		this.nextScreen = nextScreen;
		preloader = this;

		GameUtil.log("check image if will be used then...");

		// Any id that is both pending and already loaded moves to done, so it is neither freed nor
		// reloaded. The i-- paired with the loop's ++i rechecks the slot that the removal shifted
		// into.
		int i = 0;
		while (i < preloader.pendingImages.size()) {

			int j = 0;
			while (j < preloader.loadedImages.size()) {
				if (preloader.pendingImages.get(i) == preloader.loadedImages.get(j)) {
					preloader.done.add(preloader.pendingImages.get(i));
					preloader.pendingImages.removeAt(i);
					preloader.loadedImages.removeAt(j);
					i--;
					break;
				}
				j++;
			}
			++i;
		}

		// Spreads the first 30% (7680 = 30 × 256) over the images still to be freed.
		if (this.loadedImages.size() > 0) {
			this.stepSize = 7680 / this.loadedImages.size();
		} else
			this.stepSize = 0;

		this.phase = 0;
		this.progress = 0;
		this.loadIndex = 0;

		GameUtil.log("free images...");
	}

	public final void paint(Graphics g) {
		ResourcePreloader preloader;

		preloader = this;

		// Bit 1 turns on drawing of the black background, the tip lines and the progress bar.
		if ((this.flags & 1) != 0) {
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.setColor(0x0);
			g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.setColor(0xFFFF);

			int ln = GameConfig.fontHeight + 3;
			for (int i = 0; i < preloader.textLines.size(); i++) {
				g.drawString((String) preloader.textLines.get(i), (GameConfig.screenWidth >> 1), 50 + i * ln,
						Graphics.HCENTER | Graphics.TOP);
			}

			// draw progress bar
			int width;
			// progress carries 8 fraction bits, so the width is shifted right by 8 when drawn. On
			// a 240-pixel screen, 7680 gives 18432 and then 72 pixels, which is 30% of the width.
			width = GameConfig.screenWidth * preloader.progress / 100;
			g.setColor(0xFF0000);
			g.drawLine(0, GameConfig.screenHeight - 30, width >> 8, GameConfig.screenHeight - 30);

		}

		preloader = this;

		switch (this.phase) {

			case 0:

				// Phase 0 clears registered items, resets the game manager and removes each image
				// that is no longer needed from the sprite manager.
				ItemRegistry.clearAll();
				GameManager.instance.reset();

				for (int i = 0; i < preloader.loadedImages.size(); i++) {
					SpriteManager.instance.removeById(preloader.loadedImages.get(i));

					preloader.progress += preloader.stepSize;
				}
				preloader.progress = 7680; // fixed 30%
				preloader.loadedImages.clear();
				preloader.phase = 1;
				break;

			case 1: {
				// sort image ids in ascending order
				preloader = this;

				GameUtil.log("sort imageSign...");

				int i = 0;

				int j = 0, maxImageSign = 0, maxIndex = 0, swapBuffer = 0, length = preloader.pendingImages.size();

				// Selection sort: each pass finds the largest id among the first length - i
				// entries and swaps it into the last unsorted position, leaving the ids in
				// ascending order.
				while (i < length - 1) {

					maxImageSign = -1;
					j = 0;
					while (j < length - i) {

						if (preloader.pendingImages.get(j) > maxImageSign) {
							maxImageSign = preloader.pendingImages.get(j);
							maxIndex = j;
						}
						j++;
					}

					swapBuffer = preloader.pendingImages.get(length - i - 1);
					preloader.pendingImages.set(maxImageSign, length - i - 1);
					preloader.pendingImages.set(swapBuffer, maxIndex);
					i++;
				}

				preloader = this;

				GameUtil.log("start loading -----------------------------------------------");
				GameUtil.log("load images...");

				preloader.loadIndex = 0;

				ResourceLoader.openPak();

				// Image loading covers 40% (10240 = 40 × 256) of the bar.
				if (preloader.pendingImages.size() > 0)
					preloader.stepSize = 10240 / preloader.pendingImages.size();
				else
					preloader.stepSize = 0;
				preloader.phase = 2;

				System.gc(); // free memory

				break;
			}

			case 2:

				// With bit 2 clear, every image loads in this one call. With it set, one image
				// loads per paint so the bar can advance.
				if ((this.flags & 2) == 0) {
					for (int i = 0; i < preloader.pendingImages.size(); i++) {
						SpriteManager.instance.add(new RefCountedImage(preloader.pendingImages.get(i),
								ResourceLoader.loadPakImage(preloader.pendingImages.get(i))));
					}

					// The done ids and the newly loaded ids are copied to loadedImages, which the
					// next start compares against.
					ResourceLoader.closePak();
					preloader.done.copyTo(preloader.loadedImages);
					preloader.pendingImages.copyTo(preloader.loadedImages);
					preloader.pendingImages.clear();
					preloader.done.clear();

					preloader.phase = 3;
					preloader.progress = 70 * 256;
					preloader.loadSprites();
					return;
				}
				if (preloader.loadIndex < preloader.pendingImages.size()) {
					SpriteManager.instance.add(new RefCountedImage(preloader.pendingImages.get(preloader.loadIndex),
							ResourceLoader.loadPakImage(preloader.pendingImages.get(preloader.loadIndex))));

					preloader.loadIndex++;
					preloader.progress += preloader.stepSize;

					if (preloader.loadIndex == preloader.pendingImages.size()) {
						preloader.progress = 70 * 256;
						ResourceLoader.closePak();
						preloader.done.copyTo(preloader.loadedImages);
						preloader.pendingImages.copyTo(preloader.loadedImages);
						preloader.pendingImages.clear();
						preloader.done.clear();
						preloader.phase = 3;
						preloader.loadSprites();
					}
				} else {
					// Reached when nothing was left to load: the bar jumps to 70% and phase 3
					// begins.
					preloader.progress = 70 * 256;
					ResourceLoader.closePak();
					preloader.done.copyTo(preloader.loadedImages);
					preloader.pendingImages.copyTo(preloader.loadedImages);
					preloader.pendingImages.clear();
					preloader.done.clear();

					preloader.phase = 3;
					preloader.loadSprites();
					return;
				}
				break;

			case 3:

				// Phase 3 registers one queued group per call with the item registry.
				if (preloader.loadIndex < preloader.seeds.size()) {

					ItemRegistry.register((byte) preloader.seeds.get(preloader.loadIndex));
					GameUtil.log("add seed " + preloader.seeds.get(preloader.loadIndex));

					preloader.loadIndex++;
					preloader.progress += preloader.stepSize;
					if (preloader.loadIndex == preloader.seeds.size()) {
						preloader.progress = 100 * 256;
						preloader.seeds.clear();

						GameUtil.log("end loading -----------------------------------------------");

						// Bit 16 selects changeScreen over setScreenState for leaving the loading
						// screen.
						if ((preloader.flags & 16) == 0)
							GameCanvas.instance.setScreenState(preloader.nextScreen);
						else
							GameCanvas.instance.changeScreen(preloader.nextScreen);
					}
				} else {
					preloader.progress = 100 * 256;
					preloader.seeds.clear();

					GameUtil.log("end loading -----------------------------------------------");

					if ((preloader.flags & 16) == 0)
						GameCanvas.instance.setScreenState(preloader.nextScreen);
					else
						GameCanvas.instance.changeScreen(preloader.nextScreen);

				}
				break;
		}
	}

	/**
	 * Resets the index for phase 3 and spreads the final 30% over the queued groups.
	 */
	private void loadSprites() {
		GameUtil.log("load sprites...");

		this.loadIndex = 0;
		if (this.seeds.size() > 0) {
			this.stepSize = 7680 / this.seeds.size();
		} else
			this.stepSize = 0;
	}

	private int phase = 0;

	private IntList pendingImages;

	private IntList loadedImages;

	private IntList seeds;

	private ObjectList textLines;

	private int progress;

	private int loadIndex;

	private byte flags = 19;

	private IntList done = new IntList();

	private String[] tips = { "第一次进入游戏加载会比较慢，请耐心等待", "关闭音乐将使游戏更加流畅" };

	private int stepSize;

	private int nextScreen;

}
