// Licence stand-in: the game's licence check (MainMenuScreen.getPlatformType) asks this class.
// There is no licence server here, so it always refuses: no key, setting or start passes it.

public final class Platform {
    public static boolean isUnlicensed() {
        return true;
    }

    public static boolean isEmulator() {
        return true;
    }
}
