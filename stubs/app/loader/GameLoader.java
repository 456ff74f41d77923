/*
 * Stand-in for the outside loader that prepares the game before it starts; no registry serves
 * the real one. It prepares nothing: on its own thread it hands over to gm2010.launch() and then
 * marks itself ready, so the MIDlet's path through a loader that is not ready yet still runs, and
 * a start from the host while it loads is ignored rather than starting the game a second time.
 */
package app.loader;

import javax.microedition.midlet.MIDlet;

import unnamed.gm2010;

public class GameLoader {

    private volatile boolean ready;

    public GameLoader(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public void startGame(Object data, MIDlet midlet, final gm2010 game) {
        new Thread() {
            public void run() {
                game.launch();
                ready = true;
            }
        }.start();
    }
}
