/*
 * Checks the shown canvas and the pixels painted for the hero, the enemies and the ground. It also
 * checks tile collisions, the three solid tile kinds, and that the tile window matches the map
 * wherever the camera goes. Painting goes into an offscreen image, whose pixels are then read.
 */
package baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameCanvasTest {
	static final int SKY = 0x90d0ff;

	@Test
	public void startShowsTheCanvasAndLandsTheBlinkingHeroOnTheGround() throws Exception {
		final BabyApp app = Game.app();
		final GameCanvas cs = app.canvas;
		Game.await("the canvas shown", () -> Display.getDisplay(app).getCurrent() == cs);
		Game.await("the hero landed", () -> cs.hero.airborne == 0);
		// The tile under the middle of the hero's feet must be ground, tile 1.
		assertEquals(1, cs.tileAt(cs.hero.posX + cs.hero.width / 2, cs.hero.posY + cs.hero.height));

		// drawn: the hero, blinking until it is no longer invincible, the ground and the enemies
		GameCanvas c = Game.canvas();
		// An invincible hero is hidden on one frame and drawn on the next.
		c.step();
		assertEquals(SKY, pixel(paint(c), c.hero.posX + 8 - c.cameraX, c.hero.posY + 12 - c.cameraY));
		c.step();
		assertNotEquals(SKY, pixel(paint(c), c.hero.posX + 8 - c.cameraX, c.hero.posY + 12 - c.cameraY));
		Game.step(c, Hero.INVINCIBLE_TIME - 1);
		assertFalse(c.hero.invincible);
		// Sprite 0 is placed 40 pixels right of the hero, at the same height.
		c.sprites[0][1] = c.hero.posX + 40;
		c.sprites[0][2] = c.hero.posY;
		Image screen = paint(c);
		assertNotEquals(SKY, pixel(screen, c.hero.posX + 8 - c.cameraX, c.hero.posY + 12 - c.cameraY));
		assertNotEquals(SKY, pixel(screen, c.hero.posX + 48 - c.cameraX, c.hero.posY + 8 - c.cameraY));
		assertNotEquals(SKY, pixel(screen, c.hero.posX + 8 - c.cameraX, c.hero.posY + 30 - c.cameraY));
		assertEquals(SKY, pixel(screen, c.hero.posX + 8 - c.cameraX, c.hero.posY - 20 - c.cameraY));
	}

	static Image paint(GameCanvas c) {
		Image screen = Image.createImage(c.getWidth(), c.getHeight());
		c.paint(screen.getGraphics());
		return screen;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte so pixels can be compared with SKY.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void groundStopsAFallTheBouncingTileSendsItBackAndTheForceTileLiftsTheHero() {
		GameCanvas c = Game.canvas();
		// a wall is solid, the air is not
		assertTrue(c.collides(-1, 0, 15, 60, 1, 25, true));
		assertFalse(c.collides(-1, 0, 16, 60, 1, 25, true));

		// plain ground (column 4) stops the hero
		c.hero.setPosition(4 * 16 - 4, 40);
		Game.step(c, 20);
		assertEquals(0, c.hero.airborne);
		assertEquals(0, c.hero.velY);
		assertEquals(8 * 16 - c.hero.height, c.hero.posY);

		// the bouncing tile (column 7) sends it back up
		c.hero.setPosition(7 * 16 - 4, 40);
		int lowest = fallAndRise(c);
		// The lowest point reached is the standing height, and the hero leaves it still airborne.
		assertEquals(8 * 16 - c.hero.height, lowest);
		assertEquals(1, c.hero.airborne);

		// the floor force of column 12 lifts a hero that stands on it
		c.hero.setPosition(12 * 16 - 4, 8 * 16 - c.hero.height);
		assertEquals(8 * 16 - c.hero.height, fallAndRise(c));
	}

	/** Steps until the hero, having gone down, rises again; returns the lowest y reached */
	static int fallAndRise(GameCanvas c) {
		int lowest = c.hero.posY;
		// Stops at 40 frames, or on the first frame the hero is higher than the lowest point seen
		// so far.
		for (int i = 0; i < 40 && c.hero.posY >= lowest; i++) {
			lowest = Math.max(lowest, c.hero.posY);
			c.step();
		}
		assertTrue("the hero rose again", c.hero.posY < lowest);
		return lowest;
	}

	@Test
	public void theTileWindowFollowsTheCameraRightDownAndBack() {
		GameCanvas c = Game.canvas();
		// Far right and low in the map, so the window has to take in new columns and rows.
		c.hero.setPosition(43 * 16, 17 * 16 - c.hero.height);
		c.step();
		assertTrue(c.cameraX > 0 && c.cameraY > 0);
		assertWindowHoldsTheLevel(c);
		assertEquals(1, c.tileAt(c.hero.posX + 8, c.hero.posY + c.hero.height));

		// Back to the left edge, so the window must take in columns at its left again.
		c.hero.setPosition(2 * 16, 8 * 16 - c.hero.height);
		c.step();
		assertEquals(0, c.cameraX);
		assertWindowHoldsTheLevel(c);
		assertEquals(1, c.tileAt(c.hero.posX + 8, c.hero.posY + c.hero.height));

		// outside the map
		assertEquals(0, c.tileAt(-1, 200));
		// For a map whose width is a multiple of 8 columns, this is the first pixel past the last
		// column.
		assertEquals(0, c.tileAt(c.mapWidth * 8 * 16, 200));
	}

	static void assertWindowHoldsTheLevel(GameCanvas c) {
		assertTrue(c.hero.posX - c.cameraX >= 0 && c.hero.posX - c.cameraX < c.getWidth());
		assertTrue(c.hero.posY - c.cameraY >= 0 && c.hero.posY - c.cameraY < c.getHeight());
		// Samples one point per 16 pixels from the camera's corner, which touches every visible
		// tile.
		for (int y = c.cameraY; y < c.cameraY + c.getHeight(); y += 16) {
			for (int x = c.cameraX; x < c.cameraX + c.getWidth(); x += 16) {
				assertEquals("tile at " + x + "," + y, c.map[y / 16][x / 16], c.tileAt(x, y));
			}
		}
	}
}
