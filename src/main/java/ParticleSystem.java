/*
 * Runs a falling-particle effect drawn from slices of image 169: on each active frame it draws and
 * moves every particle, removes those that have left the screen, and spawns a new one above the
 * top every spawnInterval + 1 frames. setSpawnInterval starts the effect, and reset stops it and
 * empties the list. The most recently constructed instance is exposed through instance.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {

    public static ParticleSystem instance;

    private ObjectList particles = new ObjectList();

    private int spawnTimer;

    /**
     * Frame tables hold {source x in image 169, slice width}; each slice is 12 pixels tall, taken
     * from the top row.
     */
    private static final byte[] typeFrameA = {0, 22};

    /**
     * Speed tables hold two vertical speeds per type in 1/256 pixel per frame; 896 moves 3.5
     * pixels per frame.
     */
    private static final int[] typeSpeedA = {896, 1024};

    private static final byte[] typeFrameB = {22, 17};

    private static final int[] typeSpeedB = {640, 768};

    private static final byte[] typeFrameC = {39, 15};

    private static final int[] typeSpeedC = {384, 512};

    private static final byte[] typeFrameD = {54, 6};

    private static final int[] typeSpeedD = {256, 256};

    private int spawnInterval;

    private boolean active;

    public ParticleSystem() {
        instance = this;
    }

    /**
     * A spawn happens once spawnTimer exceeds interval, so interval 10 spawns one particle every
     * 11 frames.
     */
    public final void setSpawnInterval(int interval) {
        this.spawnInterval = interval;
        this.active = true;
    }

    /**
     * spawnTimer is kept, so a restarted effect resumes its spawn countdown.
     */
    public final void reset() {
        this.particles.clear();
        this.active = false;
    }

    public final void updateAndDraw(Graphics g) {
        if (!active) {
            return;
        }
        // Without the sheet the frame does nothing: particles neither move nor spawn.
        if (SpriteManager.instance.getImage(169) == null) {
            return;
        }
        // particle layout: {type, x, y, dx, dy}, positions in 8-bit fixed point
        for (int i = 0; i < particles.size(); i++) {
            int[] particle = (int[]) particles.get(i);
            switch (particle[0]) {
                case 0:
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(169),
                            particle[1] >> 8, particle[2] >> 8,
                            typeFrameA[0], 0, typeFrameA[1], 12);
                    break;
                case 1:
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(169),
                            particle[1] >> 8, particle[2] >> 8,
                            typeFrameB[0], 0, typeFrameB[1], 12);
                    break;
                case 2:
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(169),
                            particle[1] >> 8, particle[2] >> 8,
                            typeFrameC[0], 0, typeFrameC[1], 12);
                    break;
                case 3:
                    MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(169),
                            particle[1] >> 8, particle[2] >> 8,
                            typeFrameD[0], 0, typeFrameD[1], 12);
                    break;
            }
            // Movement is applied after drawing, so a particle is first drawn at its spawn point.
            particle[1] += particle[3];
            particle[2] += particle[4];
            // A particle is dropped once it is more than 10 pixels below the bottom or more than
            // 12 pixels past either side, and i is stepped back so the element shifted into slot i
            // is not skipped.
            if (particle[2] >> 8 > GameConfig.screenHeight + 10 ||
                    particle[1] >> 8 < -12 ||
                    particle[1] >> 8 > GameConfig.screenWidth + 12) {
                particles.removeAt(i);
                i--;
            }
        }
        this.spawnTimer++;
        if (this.spawnTimer > this.spawnInterval) {
            int type = GameUtil.randomRange(0, 3);
            int startX = GameUtil.randomRange(0, GameConfig.screenWidth) << 8;
            // Particles enter 10 pixels above the top edge.
            int startY = -10 << 8;
            int speedY = 0;
            int speedX = 0;
            switch (type) {
                case 0:
                    speedY = typeSpeedA[GameUtil.randomRange(0, 1)];
                    break;
                case 1:
                    speedY = typeSpeedB[GameUtil.randomRange(0, 1)];
                    break;
                case 2:
                    speedY = typeSpeedC[GameUtil.randomRange(0, 1)];
                    break;
                case 3:
                    speedY = typeSpeedD[GameUtil.randomRange(0, 1)];
                    break;
            }
            // Horizontal speed comes in half-pixel steps, e.g. 3 << 7 = 384, or 1.5 pixels per
            // frame; particles starting right of centre get it negated, so they drift toward the
            // centre.
            speedX = GameUtil.randomRange(0, 5) << 7;
            if (startX >> 8 > GameConfig.screenWidth >> 1) {
                speedX = -speedX;
            }
            int[] newParticle = new int[5];
            newParticle[0] = type;
            newParticle[1] = startX;
            newParticle[2] = startY;
            newParticle[3] = speedX;
            newParticle[4] = speedY;
            particles.add(newParticle);
            this.spawnTimer = 0;
        }
    }
}
