/*
 * Both members are empty; the MIDlet and canvas arguments are dropped.
 */
import javax.microedition.midlet.MIDlet;

/**
 * 平台接入点，本版本不做任何事
 */
public final class PlatformBridge {

    public PlatformBridge(MIDlet midlet) {
    }

    public final void init(GameCanvas canvas) {
    }
}
