/*
 * MIDlet that creates and initializes a single Game on its first start and resumes that Game on
 * every start, passing pause and destroy on to Game's static methods.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSPAW extends MIDlet {

    private static Game game;
    static GloftSPAW instance;

    public GloftSPAW() {
    }

    public void startApp() {
        // game is static, so starting again after a pause reuses the existing Game.
        if (game == null) {
            game = new Game(this, Display.getDisplay(this));
            game.init();
        }
        game.resume();
    }

    public void pauseApp() {
        Game.pause();
    }

    public void destroyApp(boolean unconditional) {
        if (game != null) {
            Game.destroy();
        }
    }
}
