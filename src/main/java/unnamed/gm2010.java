/*
 * MIDlet subclass that first consults a GameLoader. When the loader is not ready, control passes
 * to its startGame; otherwise the game launches at once. While loading, startApp and pauseApp are
 * not passed on to GloftSPAW.
 */
package unnamed;

import app.loader.GameLoader;

public class gm2010 extends GloftSPAW {

  private GameLoader loader;
  private static gm2010 current;

  public gm2010() {
    try {
      current = this;
      loader = new GameLoader(false);
      if (!loader.isReady()) {
        loader.startGame(null, this, current);
      } else {
        // Clearing loader makes isLoading false, so lifecycle calls go through from then on.
        loader = null;
        launch();
      }
    } catch (Exception e) {
      // Any exception during construction ends the MIDlet.
      notifyDestroyed();
    }
  }

  public final void launch() {
    instance = this;
    super.startApp(); // Starts the game
  }

  public void startApp() {
    if (!isLoading()) {
      super.startApp();
    }
  }

  public void pauseApp() {
    if (!isLoading()) {
      super.pauseApp();
    }
  }

  public static boolean isLoading() {
    return (current.loader != null && !current.loader.isReady());
  }
}
