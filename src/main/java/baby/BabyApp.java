package baby;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BabyApp extends MIDlet {
	/** Game instance */
	static BabyApp i;
	/** Game canvas */
	GameCanvas cs = new GameCanvas(this);

	public BabyApp() {
		// Stores the instance so the static exit() can reach it; exit() clears it afterwards.
		i = this;
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(cs);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
	
	/** Exit application */
	public static void exit() {
		i.destroyApp(true);
		i.notifyDestroyed();
		i = null;
	}
}
