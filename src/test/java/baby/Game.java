/*
 * Starts the MIDlet once per JVM and gives tests their own canvases to step.
 */
package baby;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator, headless and in this JVM, and steps canvases of the tests' own */
class Game {
	static BabyApp app() {
		// Started only when there is no instance, so tests share one app until an exit clears it.
		if (BabyApp.instance == null) Headless.main(new String[] {"--appclassloader", "system", "baby.BabyApp"});
		return BabyApp.instance;
	}

	/** A canvas that is not shown, so no game thread races the test's own frames */
	static GameCanvas canvas() {
		return new GameCanvas(app());
	}

	static void step(GameCanvas c, int frames) {
		for (int i = 0; i < frames; i++) c.step();
	}

	/** Waits for a condition that the game thread brings about */
	static void await(String what, Condition condition) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart, so it waits at most about five seconds.
		for (int i = 0; i < 100 && !condition.met(); i++) Thread.sleep(50);
		if (!condition.met()) throw new AssertionError("timed out waiting for " + what);
	}

	interface Condition {
		boolean met();
	}
}
