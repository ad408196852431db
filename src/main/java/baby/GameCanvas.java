/*
 * Loads a text level into a tile map and sprite table, runs the game loop on its own thread while
 * shown, and paints a camera view of it. start parses the level and builds a Hero that reads and
 * changes this canvas's fields. step moves the hero, then every sprite through the hero, applies
 * enemy touches, and scrolls the camera. moveCamera keeps tileWindow, a ring buffer of the tiles
 * around the camera, in step with winCol and winRow. tileAt, collides and paint read tiles only
 * through that window. paint stores its Graphics in g so the hero's draw calls can reach drawHero
 * and drawSpriteFrame.
 */
package baby;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game screen: the level, its enemies and the hero, the game loop and the Exit command
 *
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * collides divides by TILE with shifts of 4, so this value must stay 16 unless those shifts
	 * change too.
	 */
	static final int TILE = 16;	// tile size in pixels
	static final int FRAME_TIME = 50;	// milliseconds per frame

	/// Tile table, one row a tile id: solid, friction, floor force, bounce (4096 is 1.0)
	static final int[][] tileTable = {
		{0, 0, 0, 0},		// 0: empty
		{1, 1024, 0, 0},	// 1: ground and walls
		{1, 1024, 0, 3072},	// 2: bouncing tile
		{1, 1024, -16384, 0},	// 3: floor that pushes the hero up
	};
	/// Level characters: the tile ids, then the sprite types (type 0 is an empty slot)
	static final String TILE_CHARS = ".#^=";
	/**
	 * The space at index 0 makes indexOf return 0 for a blank, which start skips with its t > 0
	 * test.
	 */
	static final String SPRITE_CHARS = " PWC";

	/// Sprite types: width, height, start dx, start state, -, -, animation moving left, moving right
	static final int[][] spriteTypes = {
		{0, 0, 0, 0, 0, 0, 0, 0},	// 0: empty slot
		{16, 16, -1, 1, 0, 0, 0, 1},	// 1: patroller, turns at walls and ledges
		{16, 16, -2, 2, 0, 0, 2, 3},	// 2: walker, turns at walls
		{16, 16, 0, 3, 0, 0, 4, 4},	// 3: chaser
		null, null, null, null, null,
		{8, 8, 4, 2, 0, 0, 15, 15},	// 9: the hero's shot
	};
	/// Frames of each sprite animation
	static final int[] animLengths = {2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3};
	/// Frames of each animation, by group; group 0 is the hero
	static final int[][] frameCounts = {
		{2, 2, 4, 4, 3, 3, 3, 3, 2, 2, 2, 2, 1, 1, 4, 4, 2, 2, 3, 3, 4, 4, 2},
	};

	Hero hero;
	Command exitCommand = new Command("Exit", Command.EXIT, 1);
	/** The game thread; null while the canvas is hidden */
	Thread loop;
	Image tileImage;
	Image heroImage;
	Image spriteImage;
	/** Graphics being painted into, for drawHero and drawSpriteFrame */
	Graphics g;

	/** The level, map[row][col] */
	short[][] map;
	/** Map width in blocks of 8 tiles */
	int mapWidth;
	/** The tiles around the camera; its logical [0,0] is the map tile (winCol, winRow) */
	ShortRingBuffer tileWindow;
	int winCol;
	int winRow;
	int cameraX;
	int cameraY;

	/** Sprite rows: type, x, y, dx, dy, animation, animation tick, state */
	int[][] sprites = new int[16][8];
	int spriteCount;

	/**
	 * If an image fails to load, the error is printed and that image stays null; start runs at
	 * once, so getWidth and getHeight must already give the screen size here.
	 */
	public GameCanvas(BabyApp app) {
		try {
			tileImage = Image.createImage("/tiles.png");
			heroImage = Image.createImage("/hero.png");
			spriteImage = Image.createImage("/sprites.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		addCommand(exitCommand);
		setCommandListener(this);
		start();
	}

	/**
	 * Load the level and its enemies, and spawn the hero at the level's start
	 */
	void start() {
		// The first newline fixes the row width, and every row, the last one too, must end in a
		// single newline. For example, 9 rows of 48 characters give 441 bytes and 441 / 49 = 9
		// rows; a shorter last line is lost to the integer division.
		byte[] level = readResource("/level.txt");
		int cols = 0;
		while (level[cols] != '\n') cols++;
		int rows = level.length / (cols + 1);
		map = new short[rows][cols];
		// For example, 48 columns give a mapWidth of 6.
		mapWidth = cols / 8;
		// Slots are refilled from 0 on every restart, and only the first spriteCount slots are
		// ever read.
		spriteCount = 0;
		int startX = 0, startY = 0;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				char ch = (char) level[r * (cols + 1) + c];
				int t = SPRITE_CHARS.indexOf(ch);
				if (t > 0) {
					int[] type = spriteTypes[t];
					// The sprite's bottom lines up with the bottom of row r: on row 7, a 16-pixel
					// sprite gets y = 128 - 16 = 112. A positive start dx picks the moving-right
					// animation; zero or negative picks the left one, so the chaser gets animation
					// 4.
					setSprite(spriteCount++, t, c * TILE, (r + 1) * TILE - type[1], type[2],
							type[2] > 0 ? type[7] : type[6]);
				} else if (ch == 'H') {
					// The cell under a sprite or the hero start stays as tile 0, so it is empty.
					startX = c * TILE;
					startY = r * TILE;
				} else if (ch != '.') {
					map[r][c] = (short) TILE_CHARS.indexOf(ch);
				}
			}
		}
		hero = new Hero(this);
		hero.setPosition(startX, startY);
		hero.setInvincible();

		// The window has two more tiles than the screen in each direction, so tiles cut off at
		// both edges still get drawn. A 176 by 208 screen gives 13 by 15 tiles.
		tileWindow = new ShortRingBuffer(getWidth() / TILE + 2, getHeight() / TILE + 2);
		// The window starts at map tile (0, 0) to match winCol and winRow; moveCamera then scrolls
		// it to the hero.
		tileWindow.loadRegion(map, 0, 0, tileWindow.width, tileWindow.height);
		winCol = winRow = 0;
		moveCamera();
	}

	byte[] readResource(String name) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = getClass().getResourceAsStream(name);
			// Reads one byte at a time until end of stream; on an IOException, the bytes read so
			// far are returned.
			for (int b = in.read(); b >= 0; b = in.read()) out.write(b);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	protected void showNotify() {
		// Each show starts a new thread and replaces loop. An earlier thread then fails its loop
		// test in run and ends.
		loop = new Thread(this);
		loop.start();
	}

	protected void hideNotify() {
		// Clearing loop ends the running thread after its current frame.
		loop = null;
	}

	/** The game loop runs while the canvas is shown and the MIDlet lives */
	public void run() {
		while (BabyApp.instance != null && loop == Thread.currentThread()) {
			step();
			repaint();
			try {
				Thread.sleep(FRAME_TIME);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame of the game
	 */
	void step() {
		// The hero moves before the sprites, so enemy touches are checked against its new
		// position.
		hero.update();
		for (int i = 0; i < spriteCount; i++) {
			hero.updateSprite(i);
			hero.advanceAnim(i);
			// an enemy's touch hurts the hero; a shot or a falling enemy does not
			int[] s = sprites[i];
			// Type 0 is an empty slot, type 9 the shot, and state 4 is the falling state named
			// above.
			if (s[0] != 0 && s[0] != 9 && s[7] != 4 && !hero.invincible
					&& overlap(s, hero.posX, hero.posY, hero.width, hero.height)) {
				hero.hurt();
			}
		}
		// The status test means die runs only once, when the hero's bottom first passes the map's
		// bottom edge.
		if (hero.status != Hero.STATUS_DEAD && hero.posY + hero.height > map.length * TILE) hero.die();
		moveCamera();
		// once the dead hero has sunk out of view, the level starts again
		if (hero.status == Hero.STATUS_DEAD && hero.posY - cameraY > getHeight()) start();
	}

	/**
	 * Centre the camera on the hero inside the map, and scroll the tile window with it
	 */
	void moveCamera() {
		int w = getWidth(), h = getHeight();
		// The clamp keeps the view inside the map. With a 768-pixel map on a 176-pixel screen, a
		// 16-wide hero at x 400 gives 400 + 8 - 88 = 320, which is inside [0, 592].
		cameraX = Math.max(0, Math.min(hero.posX + hero.width / 2 - w / 2, map[0].length * TILE - w));
		cameraY = Math.max(0, Math.min(hero.posY + hero.height / 2 - h / 2, map.length * TILE - h));

		// The window's left column is capped so the window never runs past the map's last column.
		// This needs a map at least as wide and as tall as the window.
		int col = Math.min(cameraX / TILE, map[0].length - tileWindow.width);
		int row = Math.min(cameraY / TILE, map.length - tileWindow.height);
		// Columns are shifted first, at the old winRow. winCol is updated before the row shift, so
		// new rows are read at the new columns. For example, going from winCol 3 to 5 with a
		// 13-wide window appends map columns 16 and 17.
		if (col > winCol) tileWindow.appendColumnRange(map, winCol + tileWindow.width, winRow, col - winCol);
		if (col < winCol) tileWindow.prependColumnRange(map, col, winRow, winCol - col);
		winCol = col;
		if (row > winRow) tileWindow.appendRowRange(map, winCol, winRow + tileWindow.height, row - winRow);
		if (row < winRow) tileWindow.prependRowRange(map, winCol, row, winRow - row);
		winRow = row;
	}

	/**
	 * Tile at a map pixel; 0 outside the map and outside the tile window
	 */
	short tileAt(int x, int y) {
		// This guard is needed because integer division rounds toward zero: x = -1 would give
		// column 0 and read a real tile.
		if (x < 0 || y < 0) return 0;
		// The map pixel becomes a column and row relative to the window's top-left corner.
		int c = x / TILE - winCol, r = y / TILE - winRow;
		if (c < 0 || r < 0 || c >= tileWindow.width || r >= tileWindow.height) return 0;
		return tileWindow.get(c, r);
	}

	/**
	 * Check if a box touches a solid tile; only tiles block, whatever the direction
	 * @return true if any tile under the box is solid
	 */
	boolean collides(int dx, int dy, int x, int y, int w, int h, boolean checkEnemies) {
		// Scans every tile row and column the box covers, from its first to its last pixel. A
		// 1-wide box at x = 15 checks only column 0, and at x = 16 only column 1. A shift floors
		// negatives to -1, and tileAt reads that as empty.
		for (int ty = y >> 4; ty <= (y + h - 1) >> 4; ty++) {
			for (int tx = x >> 4; tx <= (x + w - 1) >> 4; tx++) {
				if (tileTable[tileAt(tx * TILE, ty * TILE)][0] != 0) return true;
			}
		}
		return false;
	}

	/**
	 * The tile accessors return raw table values, in units where 4096 is 1.0.
	 */
	int tileFriction(int tile) {
		return tileTable[tile][1];
	}

	int tileForce(int tile) {
		return tileTable[tile][2];
	}

	int tileBounce(int tile) {
		return tileTable[tile][3];
	}

	int frameCount(int group, int anim) {
		return frameCounts[group][anim];
	}

	/**
	 * True when the sprite's box is not inside the tile window
	 */
	boolean shouldSkipSprite(int num) {
		int[] s = sprites[num];
		int[] type = spriteTypes[s[0]];
		// True as soon as any edge of the box lies outside the window's pixel area, so a sprite
		// only partly inside counts as outside.
		return s[1] < winCol * TILE || s[2] < winRow * TILE
				|| s[1] + type[0] > (winCol + tileWindow.width) * TILE
				|| s[2] + type[1] > (winRow + tileWindow.height) * TILE;
	}

	/**
	 * Check if the boxes of two sprites overlap
	 */
	boolean spritesOverlap(int a, int b) {
		int[] t = sprites[b];
		return overlap(sprites[a], t[1], t[2], spriteTypes[t[0]][0], spriteTypes[t[0]][1]);
	}

	/** Check if a sprite's box overlaps the box (x, y, w, h) */
	static boolean overlap(int[] s, int x, int y, int w, int h) {
		int[] type = spriteTypes[s[0]];
		// The inequalities are strict, so boxes that only share an edge do not overlap: a 16-wide
		// sprite at x 0 and a box at x 16 give 16 < 16, which is false.
		return s[1] < x + w && x < s[1] + type[0] && s[2] < y + h && y < s[2] + type[1];
	}

	/**
	 * Fire the hero's shot from (x, y), moving dir's way
	 */
	void spawnShot(int x, int y, int dir) {
		int num = 0;
		while (num < spriteCount && sprites[num][0] != 0) num++;
		if (num == spriteCount) spriteCount++;
		// The shot's speed is the type's start dx times dir, here 4 * dir, and its animation is
		// always 15.
		setSprite(num, 9, x, y, spriteTypes[9][2] * dir, 15);
	}

	/** Fill a sprite slot: a type at (x, y) moving dx, in its type's start state */
	void setSprite(int num, int t, int x, int y, int dx, int anim) {
		int[] s = sprites[num];
		s[0] = t;
		s[1] = x;
		s[2] = y;
		s[3] = dx;
		s[4] = 0;
		s[5] = anim;
		s[6] = 0;
		// The state always comes from the type, and the vertical speed and animation tick start at
		// zero.
		s[7] = spriteTypes[t][3];
	}

	protected void paint(Graphics g) {
		// drawHero and drawSpriteFrame draw into this field, so they can only be called during
		// paint.
		this.g = g;
		g.setColor(0x90d0ff);
		g.fillRect(0, 0, getWidth(), getHeight());
		for (int r = 0; r < tileWindow.height; r++) {
			for (int c = 0; c < tileWindow.width; c++) {
				int t = tileWindow.get(c, r);
				// Tile t is cut from column t of a one-row strip of 16-pixel tiles, and the camera
				// offset turns map pixels into screen pixels. Tile 0 is not drawn, so the sky
				// shows through.
				if (t != 0) g.drawRegion(tileImage, t * TILE, 0, TILE, TILE, Sprite.TRANS_NONE,
						(winCol + c) * TILE - cameraX, (winRow + r) * TILE - cameraY, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Sprites are drawn before the hero, so the hero is painted over them.
		for (int i = 0; i < spriteCount; i++) hero.drawSprite(i);
		hero.render(g);
	}

	/** Draw a hero frame, anchored at its bottom centre */
	void drawHero(int x, int y, int anim, int frame) {
		// A frame picks the column and an animation picks the row of a grid of cells, each
		// hero.width by hero.height.
		g.drawRegion(heroImage, frame * hero.width, anim * hero.height, hero.width, hero.height,
				Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/** Draw a sprite frame, anchored at its bottom centre */
	void drawSpriteFrame(int x, int y, int anim, int tick) {
		// Every sprite cell is TILE by TILE, whatever the sprite type's width and height.
		g.drawRegion(spriteImage, tick * TILE, anim * TILE, TILE, TILE,
				Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	protected void keyPressed(int keyCode) {
		// Keys without one of these game actions are ignored.
		switch (getGameAction(keyCode)) {
		case RIGHT:
			hero.startWalkRight();
			break;
		case LEFT:
			hero.startWalkLeft();
			break;
		case UP:
			hero.startJump();
			break;
		case FIRE:
			hero.startAttack();
			break;
		case DOWN:
			hero.startGuard();
			break;
		}
	}

	protected void keyReleased(int keyCode) {
		// Releasing any key ends the current action, whichever key was pressed.
		hero.endAction();
	}

	public void commandAction(Command c, Displayable d) {
		// Any command exits; Exit is the only one added.
		BabyApp.exit();
	}
}
