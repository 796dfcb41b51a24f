/*
 * Animates a score as a row of glyphs, a sign icon followed by the decimal digits, that start
 * small, grow one per update from left to right and bounce upward. update promotes the next small
 * glyph, respaces it after its left neighbour and advances each glyph's motion; drawDigits picks
 * the sprite sheet from glyph, size state and style. Glyph sizes are measured once from the images
 * and shared by all popups. After isExpired turns true, releaseArrays frees the arrays, and
 * neither update nor drawDigits may run after that.
 */
import javax.microedition.lcdui.Graphics;

public final class ScorePopup {

    /**
     * Width of one cell of image 121, which holds ten digit cells side by side; 0 means not yet
     * measured.
     */
    private static short digitWidth;

    private static short digitHeight;

    private static short smallDigitWidth;

    private static short smallDigitHeight;

    /**
     * Image 17 holds two icons side by side: sign -1 uses its right half and -2 its left half.
     */
    private static short iconHalfWidth;

    private static short iconHeight;

    private static short altIconHalfWidth;

    private static short altIconHeight;

    /**
     * Slot 0 is the sign marker -1 or -2; the rest are digits 0 to 9, most significant first.
     */
    private byte[] digits;

    private short[] xPositions;

    private short[] yPositions;

    private short ageTicks;

    /**
     * Per glyph, 1 means small (images 122 and 124, icons 18 and 20) and 0 means large (121 and
     * 123, icons 17 and 19).
     */
    private byte[] states;

    /**
     * Per glyph motion: 0 drifts up 3 per tick, 1 rises 6 per tick and 2 falls 3 per tick, with
     * phaseCounters timing phases 1 and 2.
     */
    private byte[] phases;

    private byte[] phaseCounters;

    /**
     * 0 picks the first image set, 1 the second (19, 20, 123, 124).
     */
    private byte styleIndex;

    public ScorePopup(int score, int targetX, int targetY, boolean useAltStyle, boolean isPositive) {
        // Sizes are measured on the first popup only, so those images must be loaded by then.
        if (digitWidth == 0) {
            digitWidth = (short) (SpriteManager.instance.getImage(121).getWidth() / 10);
        }
        if (digitHeight == 0) {
            digitHeight = (short) SpriteManager.instance.getImage(121).getHeight();
        }
        if (smallDigitWidth == 0) {
            smallDigitWidth = (short) (SpriteManager.instance.getImage(122).getWidth() / 10);
        }
        if (smallDigitHeight == 0) {
            smallDigitHeight = (short) SpriteManager.instance.getImage(122).getHeight();
        }
        if (iconHalfWidth == 0) {
            iconHalfWidth = (short) (SpriteManager.instance.getImage(17).getWidth() >> 1);
        }
        if (iconHeight == 0) {
            iconHeight = (short) SpriteManager.instance.getImage(17).getHeight();
        }
        if (altIconHalfWidth == 0) {
            altIconHalfWidth = (short) (SpriteManager.instance.getImage(18).getWidth() >> 1);
        }
        if (altIconHeight == 0) {
            altIconHeight = (short) SpriteManager.instance.getImage(18).getHeight();
        }
        // one extra slot in front holds the sign icon
        int digitCount = countDigits(score) + 1;
        // Centres on targetX using the large-digit width: 4 slots of width 10 around X 100 start
        // at 80.
        int startX = targetX - (digitCount * digitWidth >> 1);
        digits = new byte[digitCount];
        xPositions = new short[digitCount];
        yPositions = new short[digitCount];
        ageTicks = 0;
        states = new byte[digitCount];
        for (int i = 0; i < states.length; i++) {
            states[i] = 1;
        }
        phases = new byte[digitCount];
        phaseCounters = new byte[digitCount];
        styleIndex = useAltStyle ? (byte) 1 : (byte) 0;
        digits[0] = isPositive ? (byte) -1 : (byte) -2;
        for (int i = 1; i < digitCount; i++) {
            // For 305: slot 1 is 305 / 100 % 10 = 3, slot 2 is 305 / 10 % 10 = 0, slot 3 is 305 %
            // 10 = 5.
            digits[i] = (byte) (score / powerOfTen(digitCount - i - 1) % 10);
        }
        xPositions[0] = (short) startX;
        for (int i = 1; i < digitCount; i++) {
            // Initial spacing uses the small-digit width; update widens it as glyphs grow.
            xPositions[i] = (short) (xPositions[i - 1] + smallDigitWidth + 1);
        }
        for (int i = 0; i < digitCount; i++) {
            yPositions[i] = (short) (targetY + 5);
        }
    }

    /**
     * Turns true on the 27th update.
     */
    public final boolean isExpired() {
        if (ageTicks > 26) {
            return true;
        }
        return false;
    }

    /**
     * Call only once the popup is finished: update and drawDigits read these arrays and would fail
     * on null.
     */
    public final void releaseArrays() {
        digits = null;
        xPositions = null;
        yPositions = null;
        states = null;
        phases = null;
        phaseCounters = null;
    }

    /**
     * A negative number skips the loop and yields 0, so only the sign slot is made.
     */
    private static int countDigits(int number) {
        if (number == 0) {
            return 1;
        }
        int digits = 0;
        while (number > 0) {
            number /= 10;
            digits++;
        }
        return digits;
    }

    private static int powerOfTen(int exponent) {
        int result = 1;
        for (; exponent > 0; exponent--) {
            result *= 10;
        }
        return result;
    }

    public final void drawDigits(Graphics g) {
        for (int i = 0; i < digits.length; i++) {
            byte digit = digits[i];
            short x = xPositions[i];
            short y = yPositions[i];
            byte state = states[i];
            if (digit == -1) {
                switch (state) {
                    case 0:
                        switch (styleIndex) {
                            case 0:
                                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(17), x, y, iconHalfWidth, 0, iconHalfWidth, iconHeight);
                                break;
                            case 1:
                                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(19), x, y, iconHalfWidth, 0, iconHalfWidth, iconHeight);
                                break;
                        }
                        break;
                    case 1:
                        switch (styleIndex) {
                            case 0:
                                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(18), x, y, altIconHalfWidth, 0, altIconHalfWidth, altIconHeight);
                                break;
                            case 1:
                                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(20), x, y, altIconHalfWidth, 0, altIconHalfWidth, altIconHeight);
                                break;
                        }
                        break;
                }
            } else if (digit == -2) {
                switch (state) {
                    case 0:
                        switch (styleIndex) {
                            case 0:
                                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(17), x, y, 0, 0, iconHalfWidth, iconHeight);
                                break;
                            case 1:
                                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(19), x, y, 0, 0, iconHalfWidth, iconHeight);
                                break;
                        }
                        break;
                    case 1:
                        switch (styleIndex) {
                            case 0:
                                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(18), x, y, 0, 0, altIconHalfWidth, altIconHeight);
                                break;
                            case 1:
                                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(20), x, y, 0, 0, altIconHalfWidth, altIconHeight);
                                break;
                        }
                        break;
                }
            } else {
                // The digit value picks its cell: digit 7 with digitWidth 10 shows source columns
                // 70 to 79.
                switch (state) {
                    case 0:
                        switch (styleIndex) {
                            case 0:
                                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(121), x, y, digit * digitWidth, 0, digitWidth, digitHeight);
                                break;
                            case 1:
                                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(123), x, y, digit * digitWidth, 0, digitWidth, digitHeight);
                                break;
                        }
                        break;
                    case 1:
                        switch (styleIndex) {
                            case 0:
                                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(122), x, y, digit * smallDigitWidth, 0, smallDigitWidth, smallDigitHeight);
                                break;
                            case 1:
                                MessageOverlay.drawImageClipped(g, SpriteManager.instance.getImage(124), x, y, digit * smallDigitWidth, 0, smallDigitWidth, smallDigitHeight);
                                break;
                        }
                        break;
                }
            }
        }
    }

    public final void update() {
        ageTicks++;
        // each tick, the next still-small glyph becomes large and starts bouncing
        for (int i = 0; i < digits.length; i++) {
            if (states[i] == 1) {
                states[i] = 0;
                if (i != 0) {
                    // Slot 0 keeps startX; each later glyph is re-placed after its left neighbour
                    // with the large width, so spacing widens left to right as glyphs grow.
                    xPositions[i] = (short) (xPositions[i - 1] + digitWidth + 1);
                }
                phases[i] = 1;
                break;
            }
        }
        // A promoted glyph rises 6 for five ticks (30 pixels), falls 3 for five ticks (15), then
        // drifts up 3 per tick; glyphs not yet promoted stay in phase 0 and drift up meanwhile.
        for (int i = 0; i < digits.length; i++) {
            switch (phases[i]) {
                case 0:
                    yPositions[i] -= 3;
                    break;
                case 1:
                    yPositions[i] -= 6;
                    phaseCounters[i]++;
                    if (phaseCounters[i] > 4) {
                        phaseCounters[i] = 0;
                        phases[i] = 2;
                    }
                    break;
                case 2:
                    yPositions[i] += 3;
                    phaseCounters[i]++;
                    if (phaseCounters[i] > 4) {
                        phaseCounters[i] = 0;
                        phases[i] = 0;
                    }
                    break;
            }
        }
    }
}
