/*
 * Checks that the Exit command ends the MIDlet and that the shown canvas's game thread then stops.
 */
package baby;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitEndsTheMidletAndItsGameThread() throws Exception {
		// Uses the app's own canvas, which is shown and so has a game thread.
		final GameCanvas cs = Game.app().canvas;
		Game.await("the game thread", () -> cs.loop != null);
		Thread loop = cs.loop;
		cs.commandAction(cs.exitCommand, cs);
		assertNull(BabyApp.instance);
		// With BabyApp.instance null, run's loop test fails and the thread ends within a frame.
		loop.join(2000);
		assertFalse(loop.isAlive());
	}
}
