/*
 * Shows the game canvas. Only the first startApp builds it and starts its thread; later calls just
 * show it again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the one GameScreen and starts its thread. */
public class GameAssets extends MIDlet {

	public static Display display;

	private GameScreen screen;

	protected void startApp() {
		if (screen != null) {
			display.setCurrent(screen);
			return;
		}
		screen = new GameScreen(this);
		display = Display.getDisplay(this);
		display.setCurrent(screen);
		GameScreen.gameThread.start();
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Stops the game before telling the platform that the MIDlet is gone.
		GameScreen.stopGame();
		notifyDestroyed();
	}
}
