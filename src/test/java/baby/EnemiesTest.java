/*
 * Checks enemy movement, enemy touches, the shot fired when a stunned hero is hurt, and death in
 * the pit, on canvases stepped by hand. Positions come from the level's layout: the upper ground's
 * top is at y 128, there is a wall in column 0 and a pit from column 19. stepUntil runs frames
 * until a condition holds and fails after 300 frames.
 */
package baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EnemiesTest {
	// the level's sprites, in the order they stand in level.txt
	static final int PATROLLER = 0, WALKER = 1, CHASER = 2;
	/**
	 * The top of map row 8, where the upper ground's surface lies.
	 */
	static final int GROUND = 8 * 16;

	/** Steps until the condition holds, at most 300 frames */
	static void stepUntil(GameCanvas c, String what, Game.Condition condition) {
		for (int i = 0; i < 300 && !condition.met(); i++) c.step();
		assertTrue(what, condition.met());
	}

	/** A canvas without the chaser, whose hero stands at x on the upper ground */
	static GameCanvas withHeroAt(int x) {
		GameCanvas c = Game.canvas();
		// A type of 0 empties the chaser's slot, so step skips it.
		c.sprites[CHASER][0] = 0;
		c.hero.setPosition(x, GROUND - c.hero.height);
		return c;
	}

	@Test
	public void aPatrollerTurnsAtAWallAndALedgeWhileASpriteOutsideTheWindowWaits() {
		final GameCanvas c = withHeroAt(4 * 16);
		final int[] p = c.sprites[PATROLLER];
		int walkerX = c.sprites[WALKER][1];
		p[1] = 100;
		// The patroller starts at x 100, moving left at its start dx of -1.
		stepUntil(c, "turned at the wall", () -> p[3] > 0);
		// its middle column stopped next to the wall of column 0
		assertEquals(16 - 8, p[1]);
		assertEquals(GameCanvas.spriteTypes[1][7], p[5]);

		// The hero, and with it the window, moves right so the ledge is in view. The walker stays
		// outside the window and must not move, as the last assertion checks.
		c.hero.setPosition(16 * 16, GROUND - c.hero.height);
		p[1] = 200;
		stepUntil(c, "turned at the ledge", () -> p[3] < 0);
		// its middle had passed the last ground tile before the pit (column 18)
		assertEquals(19 * 16 - 8, p[1]);
		assertEquals(GameCanvas.spriteTypes[1][6], p[5]);
		assertEquals(walkerX, c.sprites[WALKER][1]);
	}

	@Test
	public void theChaserStunsTheHeroAndFreesItsSlot() {
		final GameCanvas c = Game.canvas();
		// The chaser reaches the hero, stuns it, and frees its own slot.
		stepUntil(c, "the chaser's slot freed", () -> c.sprites[CHASER][0] == 0);
		assertEquals(Hero.STATUS_STUNNED, c.hero.status);
		c.keyPressed(c.getKeyCode(Canvas.RIGHT));
		c.step();
		assertEquals(14, c.hero.animId);
	}

	@Test
	public void anEnemysTouchHurtsTheHeroUnlessItIsInvincible() {
		GameCanvas c = withHeroAt(4 * 16);
		int[] p = c.sprites[PATROLLER];
		p[1] = c.hero.posX;
		p[2] = GROUND - 16;
		// The hero is still invincible from start, so this touch changes nothing.
		c.step();
		assertTrue(c.hero.invincible);
		assertEquals(Hero.STATUS_NORMAL, c.hero.status);

		Game.step(c, Hero.INVINCIBLE_TIME);
		p[1] = c.hero.posX;
		c.step();
		assertEquals(Hero.STATUS_DAMAGED, c.hero.status);
		// Releasing any key returns a damaged hero to normal.
		c.keyReleased(c.getKeyCode(Canvas.LEFT));
		assertEquals(Hero.STATUS_NORMAL, c.hero.status);
	}

	@Test
	public void aHurtWhileStunnedFiresAShotThatKnocksAnEnemyAndEndsAtAWall() {
		final GameCanvas c = withHeroAt(4 * 16);
		// Waits until invincibility has ended, so the touch counts.
		Game.step(c, Hero.INVINCIBLE_TIME + 1);
		c.hero.stun();
		// the patroller touches the hero; the walker stands in the shot's way
		c.sprites[PATROLLER][1] = c.hero.posX;
		c.sprites[PATROLLER][2] = GROUND - 16;
		final int[] w = c.sprites[WALKER];
		w[1] = c.hero.posX + 64;
		w[2] = GROUND - 16;
		c.step();
		// The shot takes slot 2, the first empty one, left free when the chaser was removed.
		final int[] shot = c.sprites[CHASER];
		assertEquals(9, shot[0]);
		assertTrue(shot[3] > 0);
		stepUntil(c, "the walker knocked", () -> w[7] == 4);
		stepUntil(c, "the shot's slot freed", () -> shot[0] == 0);
		int y = w[2];
		c.step();
		// Once knocked, the walker falls 8 pixels a frame.
		assertEquals(y + 8, w[2]);

		// fired the other way, the shot flies to the wall of column 0
		c.sprites[PATROLLER][1] = 10 * 16;
		c.hero.facing = Hero.FACE_RIGHT;
		c.hero.stun();
		c.hero.hurt();
		assertEquals(9, shot[0]);
		assertTrue(shot[3] < 0);
		stepUntil(c, "the shot hit the wall", () -> shot[5] == 16);
		// its middle stopped next to the wall
		assertEquals(16 - 4, shot[1]);
		stepUntil(c, "the shot's slot freed", () -> shot[0] == 0);
	}

	@Test
	public void fallingIntoThePitKillsTheHeroAndTheLevelStartsAgain() {
		final GameCanvas c = Game.canvas();
		final Hero hero = c.hero;
		int startX = hero.posX, startY = hero.posY;
		// Column 19 + 8 pixels is over the pit.
		hero.setPosition(19 * 16 + 8, GROUND - hero.height);
		stepUntil(c, "the hero dead", () -> hero.status == Hero.STATUS_DEAD);
		assertTrue(hero.posY + hero.height > c.map.length * 16);
		stepUntil(c, "a new hero", () -> c.hero != hero);
		assertNotSame(hero, c.hero);
		assertEquals(startX, c.hero.posX);
		assertEquals(startY, c.hero.posY);
		assertTrue(c.hero.invincible);
		// start refilled the slots from the level, so slot 2 holds the chaser again.
		assertEquals(3, c.sprites[CHASER][0]);
	}
}
