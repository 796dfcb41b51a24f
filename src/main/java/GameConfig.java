/*
 * Device settings and input state, all held in statics. loadConfig reads screen size, font size
 * and navigation key codes from a bundled binary. pressKey and releaseKey map each configured key
 * code to one bit of pressedKeys, which game code polls. The is* queries only test bits, but the
 * consume* queries clear the whole mask on a hit, so one press is seen by only one consume call.
 * Pointer input is latched: setPointer records one position and ignores later calls until
 * clearPointer rearms it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameConfig {

    public static boolean soundEnabled = true;
    public static boolean okOnLeftSoftKey = true;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int fontWidth = 0;
    public static int fontHeight = 0;
    private static int lastKeyCode;
    public static int pointerConsumed;
    /**
     * Bits 0x10 (fire) and 0x800 (digit 5), so either key counts as fire.
     */
    private static int fireKeyMask;
    private static int okKeyMask;
    private static int cancelKeyMask;
    /**
     * Bit layout: 1 up, 2 down, 4 left, 8 right, 0x10 fire, 0x20 left soft key, 0x40 right soft
     * key, 0x80 to 0x8000 digits 1 to 9, 0x10000 digit 0, 0x20000 pound, 0x40000 star.
     */
    private static int pressedKeys;
    private static int keyUp;
    private static int keyDown;
    private static int keyLeft;
    private static int keyRight;
    private static int keyFire;
    private static int keySoftLeft;
    private static int keySoftRight;
    private static int key0;
    private static int key1;
    private static int key2;
    private static int key3;
    private static int key4;
    private static int key5;
    private static int key6;
    private static int key7;
    private static int key8;
    private static int key9;
    private static int keyPound;
    private static int keyStar;
    private static int pointerX;
    private static int pointerY;
    /**
     * True when the next setPointer call may record a position; cleared by setPointer and set
     * again by clearPointer.
     */
    private static boolean pointerReady;
    public static boolean pointerPressed;

    static {
        pointerConsumed = 0;
        fireKeyMask = 1 << 4 | 1 << 11;
        // Before loadConfig, okOnLeftSoftKey picks which soft-key bit (0x20 or 0x40) counts as OK
        // or cancel. loadConfig then fixes OK to 0x20 (left) and cancel to 0x40 (right).
        okKeyMask = okOnLeftSoftKey ? (1 << 5) : (1 << 6);
        cancelKeyMask = okOnLeftSoftKey ? (1 << 6) : (1 << 5);
        pressedKeys = 0;
        // These are defaults. loadConfig overwrites the seven codes from up to the right soft key,
        // while the digit, pound and star codes keep their character values.
        keyUp = -1;
        keyDown = -2;
        keyLeft = -3;
        keyRight = -4;
        keyFire = -5;
        keySoftLeft = -6;
        keySoftRight = -7;
        key0 = '0';
        key1 = '1';
        key2 = '2';
        key3 = '3';
        key4 = '4';
        key5 = '5';
        key6 = '6';
        key7 = '7';
        key8 = '8';
        key9 = '9';
        keyPound = '#';
        keyStar = '*';
        pointerReady = true;
        pointerPressed = false;
    }


    /**
     * Fields are read in a fixed order that must match the file: one skipped boolean, the
     * okOnLeftSoftKey flag, four ints for screen and font size, then seven key codes.
     */
    public static void loadConfig() {
        GameUtil.log("read config NoKia_n73");

        InputStream inputStream = (new Object()).getClass().getResourceAsStream("/config/NoKia_n73.bin");
        DataInputStream dis = new DataInputStream(inputStream);

        try {
            // The read values are discarded, but each read is still needed to keep the stream
            // aligned with the fields that follow.
            dis.readBoolean();
            okOnLeftSoftKey = dis.readBoolean();
            // The flag read from the file is overridden, so the file's value has no effect.
            okOnLeftSoftKey = true;
            screenWidth = dis.readInt();
            screenHeight = dis.readInt();
            fontWidth = dis.readInt();
            fontHeight = dis.readInt();

            keyUp = dis.readInt();
            keyDown = dis.readInt();
            keyLeft = dis.readInt();

            keyRight = dis.readInt();
            keyFire = dis.readInt();

            keySoftLeft = dis.readInt();
            keySoftRight = dis.readInt();

            fireKeyMask = 1 << 4 | 1 << 11;
            okKeyMask = 1 << 5;
            cancelKeyMask = 1 << 6;

            // While soundEnabled is set (it defaults to true), the file's font size is replaced by
            // metrics measured from GameCanvas.smallFont. One fixed character's width stands in
            // for every character.
            if (soundEnabled) {
                fontWidth = GameCanvas.smallFont.charWidth('\u6bdb');
                fontHeight = GameCanvas.smallFont.getHeight();
            }

            if ("NoKia_n73".equals("moto_L7")) {
                screenHeight -= 15;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Closing is attempted even after a failed read, and its errors are ignored.
        try {
            dis.close();
        } catch (IOException e) {
        }
    }

    /**
     * Sets the bit of the first configured key that matches, in the order checked here; unknown
     * codes change nothing. If two configured codes are equal, only the earlier key's bit is ever
     * set.
     */
    public static void pressKey(int keyCode) {
        if (keyCode == keyUp) {
            pressedKeys |= 1;
            return;
        }
        if (keyCode == keyDown) {
            pressedKeys |= 2;
            return;
        }
        if (keyCode == keyLeft) {
            pressedKeys |= 4;
            return;
        }
        if (keyCode == keyRight) {
            pressedKeys |= 8;
            return;
        }
        if (keyCode == keyFire) {
            pressedKeys |= 0x10;
            return;
        }
        if (keyCode == keySoftLeft) {
            pressedKeys |= 0x20;
            return;
        }
        if (keyCode == keySoftRight) {
            pressedKeys |= 0x40;
            return;
        }
        if (keyCode == key0) {
            pressedKeys |= 0x10000;
            return;
        }
        if (keyCode == key1) {
            pressedKeys |= 0x80;
            return;
        }
        if (keyCode == key2) {
            pressedKeys |= 0x100;
            return;
        }
        if (keyCode == key3) {
            pressedKeys |= 0x200;
            return;
        }
        if (keyCode == key4) {
            pressedKeys |= 0x400;
            return;
        }
        if (keyCode == key5) {
            pressedKeys |= 0x800;
            return;
        }
        if (keyCode == key6) {
            pressedKeys |= 0x1000;
            return;
        }
        if (keyCode == key7) {
            pressedKeys |= 0x2000;
            return;
        }
        if (keyCode == key8) {
            pressedKeys |= 0x4000;
            return;
        }
        if (keyCode == key9) {
            pressedKeys |= 0x8000;
            return;
        }
        if (keyCode == keyPound) {
            pressedKeys |= 0x20000;
            return;
        }
        if (keyCode == keyStar) {
            pressedKeys |= 0x40000;
            return;
        }
    }

    public static void clearKeys() {
        pressedKeys = 0;
    }

    /**
     * Clears the matching bit, then records the code and resets pointerConsumed even when no key
     * matched.
     */
    public static void releaseKey(int keyCode) {
        if (keyCode == keyUp) {
            pressedKeys &= ~1;
        } else if (keyCode == keyDown) {
            pressedKeys &= ~2;
        } else if (keyCode == keyLeft) {
            pressedKeys &= ~4;
        } else if (keyCode == keyRight) {
            pressedKeys &= ~8;
        } else if (keyCode == keyFire) {
            pressedKeys &= ~0x10;
        } else if (keyCode == keySoftLeft) {
            pressedKeys &= ~0x20;
        } else if (keyCode == keySoftRight) {
            pressedKeys &= ~0x40;
        } else if (keyCode == key0) {
            pressedKeys &= ~0x10000;
        } else if (keyCode == key1) {
            pressedKeys &= ~0x80;
        } else if (keyCode == key2) {
            pressedKeys &= ~0x100;
        } else if (keyCode == key3) {
            pressedKeys &= ~0x200;
        } else if (keyCode == key4) {
            pressedKeys &= ~0x400;
        } else if (keyCode == key5) {
            pressedKeys &= ~0x800;
        } else if (keyCode == key6) {
            pressedKeys &= ~0x1000;
        } else if (keyCode == key7) {
            pressedKeys &= ~0x2000;
        } else if (keyCode == key8) {
            pressedKeys &= ~0x4000;
        } else if (keyCode == key9) {
            pressedKeys &= ~0x8000;
        } else if (keyCode == keyPound) {
            pressedKeys &= ~0x20000;
        } else if (keyCode == keyStar) {
            pressedKeys &= ~0x40000;
        }
        lastKeyCode = keyCode;
        pointerConsumed = 0;
    }

    /**
     * The argument is a bit mask: true when any of those bits is held.
     */
    private static boolean hasKeyBits(int keyCode) {
        if ((pressedKeys & keyCode) != 0) {
            return true;
        }
        return false;
    }

    public static boolean anyKeyPressed() {
        if (pressedKeys != 0) {
            return true;
        }
        return false;
    }

    /**
     * Up also counts key 2, down key 8, left key 4 and right key 6.
     */
    public static boolean isUpPressed() {
        return hasKeyBits(1 | 256);
    }

    public static boolean isDownPressed() {
        return hasKeyBits(2 | 16384);
    }

    public static boolean isLeftPressed() {
        return hasKeyBits(4 | 1024);
    }

    public static boolean isRightPressed() {
        return hasKeyBits(8 | 4096);
    }

    /**
     * A hit clears every held key, not just up. For example, holding up and fire and calling this
     * makes a following consumeFirePressed return false.
     */
    public static boolean consumeUpPressed() {
        boolean flag;

        if (flag = hasKeyBits(1 | 256))
            pressedKeys = 0;
        return flag;
    }

    public static boolean consumeDownPressed() {
        boolean flag;

        if (flag = hasKeyBits(2 | 16384))
            pressedKeys = 0;
        return flag;
    }

    public static boolean consumeLeftPressed() {
        boolean flag;

        if (flag = hasKeyBits(4 | 1024))
            pressedKeys = 0;
        return flag;
    }

    public static boolean consumeRightPressed() {
        boolean flag;

        if (flag = hasKeyBits(8 | 4096))
            pressedKeys = 0;
        return flag;
    }

    public static boolean consumeFirePressed() {
        boolean flag;

        if (flag = hasKeyBits(fireKeyMask))
            pressedKeys = 0;
        return flag;
    }

    public static boolean consumeOkMask() {
        boolean flag;

        if (flag = hasKeyBits(okKeyMask))
            pressedKeys = 0;
        return flag;
    }

    public static boolean consumeCancelMask() {
        boolean flag;

        if (flag = hasKeyBits(cancelKeyMask))
            pressedKeys = 0;
        return flag;
    }

    /**
     * Returns the last latched position, which stays readable after clearPointer.
     */
    public static int getPointerX() {
        return pointerX;
    }

    public static int getPointerY() {
        return pointerY;
    }

    /**
     * Only the first call after clearPointer records a position; pointerReady then blocks later
     * calls.
     */
    public static void setPointer(int x, int y) {
        if (pointerReady) {
            pointerPressed = true;
            pointerX = x;
            pointerY = y;
            pointerReady = !pointerReady;
        }
    }

    /**
     * Marks the pointer released and rearms setPointer.
     */
    public static void clearPointer() {
        pointerPressed = false;
        if (!pointerReady)
            pointerReady = !pointerReady;
    }
}
