/*
 * Static helpers: a point-in-rectangle test, absolute value, console logging gated by
 * GameConfig.soundEnabled, fixed-width text splitting and wrapping based on GameConfig.fontWidth,
 * and a random integer in a closed range.
 */
import java.util.Random;

public final class GameUtil {

    private static Random random = new Random();

    /**
     * Bounds are exclusive, so edge points are outside.
     */
    public static boolean isPointInRect(int x, int y, int left, int top, int width, int height) {
        if (x > left && x < left + width && y > top && y < top + height) {
            return true;
        }
        return false;
    }

    public static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static void log(String message) {
        if (GameConfig.soundEnabled) {
            System.out.println(message);
        }
    }

    /**
     * GameConfig.fontWidth must be nonzero, so loadConfig has to run first or the division throws.
     * With maxWidth 100 and fontWidth 12, charsPerLine is 8, and a 20-character string yields
     * lines of 8, 8 and 4 characters. Empty text adds nothing.
     */
    public static void splitTextToLines(String fullText, int maxWidth, ObjectList lines) {
        int charsPerLine = maxWidth / GameConfig.fontWidth;
        for (int index = 0; index * charsPerLine < fullText.length(); index++) {
            if ((index + 1) * charsPerLine >= fullText.length()) {
                lines.add(fullText.substring(index * charsPerLine, fullText.length()));
                return;
            }
            lines.add(fullText.substring(index * charsPerLine, (index + 1) * charsPerLine));
        }
    }

    public static void wrapText(String text, int maxWidth, ObjectList lines) {
        int charWidth = GameConfig.fontWidth;
        int lineWidth = 0;
        int currentPos = 0;

        for (int index = 0; index < text.length(); index++) {
            char currentChar = text.charAt(index);
            lineWidth += charWidth;
            if (index == text.length() - 1 && currentChar != '\n') {
                String line = text.substring(currentPos, text.length());
                lineWidth = 0;
                lines.add(line);
                currentPos = index;
            }
            if (currentChar == '\n') {
                String line = text.substring(currentPos, index);
                lineWidth = 0;
                lines.add(line);
                currentPos = index + 1;
            } else if (lineWidth >= maxWidth - GameConfig.fontWidth) {
                String line = text.substring(currentPos, index);
                lineWidth = 0;
                lines.add(line);
                currentPos = index;
            }
        }
    }

    /**
     * nextInt() % n lies in -(n-1)..n-1, and abs folds it into 0..n-1, so the result covers
     * min..max inclusive. For example, 3..5 gives n = 3 and results 3, 4 or 5.
     */
    public static int randomRange(int min, int max) {
        return abs(random.nextInt() % (max - min + 1)) + min;
    }
}
