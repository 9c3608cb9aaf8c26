/*
 * Entry point that creates one GameView on this MIDlet's display, shows it and starts it. Later
 * pause, start and destroy calls from the platform go to that view, and destroy first saves the
 * cached user info.
 */
package hall2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameView;
import unnamed.UserInfoStore;

public class YellzoneGame extends MIDlet {
    private GameView   game;
    private Display    display = Display.getDisplay(this);

    public YellzoneGame() {
        game = new GameView(this, Display.getDisplay(this));
        display.setCurrent(game);
        game.start();
    }

	public void startApp() throws MIDletStateChangeException {
		game.start();
	}
	public void pauseApp() {
		game.pause();
	}
	/**
	 * notifyDestroyed does not call destroyApp, so it is called here first.
	 */
	public final void quit() {
		try {
			destroyApp(true);
		} catch (MIDletStateChangeException e) {
		}
		// Any exception from destroyApp is dropped, so the platform is still told that the MIDlet
		// has ended.
		notifyDestroyed();
	}
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		UserInfoStore.saveCached();
		game.destroy();
	}
}
