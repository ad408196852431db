/*
 * Drives the hero through key events on a canvas that is never shown, stepping frames by hand.
 * Each test starts from a hero that has landed with all sprites removed, then checks its action,
 * its animation, its position and the number of frames each action lasts.
 */
package baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ControlsTest {
	/** A canvas whose hero has landed at its start, with no enemies to stun it */
	static GameCanvas landed() {
		GameCanvas c = Game.canvas();
		// Setting the count to zero hides every enemy from step, so none can hurt the hero.
		c.spriteCount = 0;
		Game.step(c, 20);
		assertEquals(0, c.hero.airborne);
		return c;
	}

	static void press(GameCanvas c, int action, int frames) {
		c.keyPressed(c.getKeyCode(action));
		Game.step(c, frames);
	}

	static void release(GameCanvas c, int frames) {
		// The key code does not matter, since keyReleased ends the action for any key.
		c.keyReleased(c.getKeyCode(Canvas.RIGHT));
		Game.step(c, frames);
	}

	@Test
	public void walkingRightAndLeftMovesThatWayAndAReleaseBringsTheHeroToRest() {
		GameCanvas c = landed();
		int start = c.hero.posX;
		press(c, Canvas.RIGHT, 5);
		assertEquals(Hero.ACT_WALK_RIGHT, c.hero.action);
		release(c, 30);
		assertTrue(c.hero.posX > start);
		assertEquals(0, c.hero.velX);
		assertEquals(Hero.ACT_IDLE, c.hero.action);
		assertEquals(0, c.hero.animId);

		int right = c.hero.posX;
		press(c, Canvas.LEFT, 5);
		assertEquals(Hero.ACT_WALK_LEFT, c.hero.action);
		release(c, 30);
		assertTrue(c.hero.posX < right);
		assertEquals(0, c.hero.velX);
		assertEquals(1, c.hero.animId);
	}

	@Test
	public void aJumpLeavesTheGroundAndLands() {
		GameCanvas c = landed();
		int ground = c.hero.posY;
		press(c, Canvas.UP, 3);
		assertTrue(c.hero.posY < ground - 16);
		assertEquals(1, c.hero.airborne);
		Game.step(c, 20);
		assertEquals(ground, c.hero.posY);
		assertEquals(0, c.hero.airborne);
	}

	@Test
	public void attackAndGuardHopAndEndAfterAttackTime() {
		int[] keys = {Canvas.FIRE, Canvas.DOWN};
		int[] actions = {Hero.ACT_ATTACK, Hero.ACT_GUARD};
		for (int k = 0; k < 2; k++) {
			GameCanvas c = landed();
			int ground = c.hero.posY;
			// One frame held, then a release without a step. The action still lasts until frame
			// ATTACK_TIME, 1 + (ATTACK_TIME - 2) frames in, and animation 4 + k is 4 for attack
			// and 5 for guard.
			press(c, keys[k], 1);
			release(c, 0);
			assertEquals(actions[k], c.hero.action);
			assertEquals(4 + k, c.hero.animId);
			assertTrue(c.hero.posY < ground);
			Game.step(c, Hero.ATTACK_TIME - 2);
			assertEquals(actions[k], c.hero.action);
			Game.step(c, 1);
			assertEquals(Hero.ACT_IDLE, c.hero.action);
		}
	}

	@Test
	public void noJumpAttackOrGuardUnlessTheHeroIsNormal() {
		GameCanvas c = landed();
		// After hurt, the hero's status is no longer normal, so none of these keys starts an
		// action or a jump.
		c.hero.hurt();
		int[] keys = {Canvas.UP, Canvas.FIRE, Canvas.DOWN};
		for (int k = 0; k < keys.length; k++) {
			c.keyPressed(c.getKeyCode(keys[k]));
			assertEquals(Hero.ACT_IDLE, c.hero.action);
			assertEquals(0, c.hero.velY);
		}
	}
}
