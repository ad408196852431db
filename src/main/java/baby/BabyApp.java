/*
 * Runs the game as a MIDlet: startApp shows the one game canvas, and the constructor stores this
 * instance statically so exit() can end the app from any code.
 */
package baby;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BabyApp extends MIDlet {
	/** Game instance */
	static BabyApp instance;
	/** Game canvas */
	GameCanvas canvas = new GameCanvas(this);

	public BabyApp() {
		instance = this;
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
	
	/** Exit application */
	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// After this, a second call to exit() throws NullPointerException at the first line.
		instance = null;
	}
}
