/*
 * Base class for a game screen: holds the shared sprite manager and touch layer, and leaves
 * update, rendering, input handling and disposal to each subclass.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameState {

    SpriteManager game;

    TouchLayer input;

    public GameState(SpriteManager game, TouchLayer input) {
        this.game = game;
        this.input = input;
    }

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void handleInput();

    public abstract void dispose();
}
