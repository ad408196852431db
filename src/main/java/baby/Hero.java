package baby;

import javax.microedition.lcdui.Graphics;

/**
 * This class implements the ingame hero
 *
 */
public class Hero {
	// Physics constants
	static final int FIXED_SHIFT = 12;	// shift used for fixed point calculation
	
	/// Movement modes
	static final int MODE_IDLE = 0;
	static final int MODE_RUN = 1;
	static final int MODE_JUMP = 2;
	static final int LOOP_FOREVER = -1;
	
	GameCanvas game;

	int frameIndex;
	int[] frameStarts;
	static int[][] collisionMap;
	static byte[][][] frameData;

	int posX;
	int posY;
	int width = 16;
	int height = 25;
	
	// Velocity
	int fixedX;
	int fixedY;
	int velX;	/// speed + accumulated movement force
	int velY;	/// speed + accumulated movement force
	int accelX;
	int accelY;
	int floorFriction;
	int floorForce;
	int wallHitX;
	int wallHitY;

	static int maxSpeed=32768;		// fixed point: 4096 is one pixel per frame
	static int gravity=4096;
	static final int WALK_ACCEL = 3072;
	
	int airborne;
	
	
	// hero actions
	int action;
	
	/// Facing directions
	static final int FACING_UP = 1;
	static final int FACING_DOWN = 2;
	static final int FACING_SIDE = 3;
	
	/// Actions states
	static final int ACT_IDLE = 0;
	static final int ACT_WALK_RIGHT = 1;
	static final int ACT_WALK_LEFT = 2;
	static final int ACT_JUMP = 3;
	static final int ACT_ATTACK = 4;
	static final int ACT_GUARD = 5;
	
	/// Facing directions
	static final int FACING_NONE = 0;
	int facing;
	static final int FACE_RIGHT = 1;
	static final int FACE_LEFT = 0;
	
	// Action timer, usually used with attack/guard actions
	int actionTimer;
	static final int ATTACK_TIME = 10;	// time to wait for attack action
	
	// health
	int status;
	static final int STATUS_NORMAL = 0;
	static final int STATUS_DAMAGED = 1;
	static final int STATUS_STUNNED = 2;
	static final int STATUS_HIDDEN = 3;
	static final int STATUS_DEAD = 4;
	
	int jumpCount = 3;
	// invincible stuffs
	int invincibleTimer;
	static final int INVINCIBLE_TIME = 40;
	boolean invincible;
	
	int animId;
	int frame;
	int frameIdx;
	boolean animEnded;
	int animTick;
	int animGroup;	

	/// Target animation
	static final int NO_TARGET = -100;
	int targetAnim = NO_TARGET;
	int targetDir;
	int targetLoops;
	
	int moveId;
	int moveDir = 1;
	int moveLoops;
	
	/**
	 * Multiply two integer in fixed point
	 * @param a first number
	 * @param b second number
	 * @return product of two number in fixed point
	 */
	static final int mulFix(int a, int b) {
		// The product is formed before the shift, so a*b must stay below 2^31. Example: 8192*6144
		// >> 12 = 12288, i.e. 2.0*1.5 = 3.0.
		return (a*b) >> FIXED_SHIFT;
	}

	/**
	 * Divide two integer in fixed point
	 * @param a first number
	 * @param b second number
	 * @return quotient of two number in fixed point
	 */
	static final int divFix(int a, int b) {
		// a is shifted first, so |a| must stay below 2^19 (128.0). A zero b throws
		// ArithmeticException. Example: (12288 << 12)/8192 = 6144, i.e. 3.0/2.0 = 1.5.
		return (a << FIXED_SHIFT)/ b;
	}

	/**
	 * Add two integer in fixed point
	 * @param a first number
	 * @param b second number
	 * @return sum of two number in fixed point
	 */
	static final int add(int a, int b) {
		return a + b;
	}

	/**
	 * Subtract two integer in fixed point
	 * @param a first number
	 * @param b second number
	 * @return difference of two number in fixed point
	 */
	static final int subtract(int a, int b) {
		return a - b;
	}

	/**
	 * Check if two integer have the same sign
	 * @param a first number
	 * @param b second number
	 * @return true if two integer if they have a same sign
	 */
	static final boolean sameSign(int a, int b) {
		// Zero counts as the same sign as any number.
		if(a >= 0 && b >= 0) return true;
		if(a <= 0 && b <= 0) return true;
		return false;
	}

	/**
	 * Convert from fixed point to a integer
	 * @param a fixed point number
	 * @return integer part
	 */
	static final int toInt(int a) {
		// The arithmetic shift floors, so toInt(-2048) is -1, not 0.
		return (a >> FIXED_SHIFT);
	}
	
	/**
	 * Convert from integer to fixed point number
	 * @param a integer number
	 * @return fixed point number
	 */
	static final int toFixed(int a) {
		// Overflows once |a| reaches 2^19.
		return (a << FIXED_SHIFT);
	}
	
	public Hero(GameCanvas canvas) {
		game = canvas;
	}

	/**
	 * Horizontal collision sweep; currently reports no collision
	 * @param x current actor's x
	 * @param y current actor's y
	 * @param dist moving distance
	 * @return always false
	 */
	boolean sweepX(int x, int y, int dist) {
		int i, dt;
		int origX = x;
		dt = dist>0? 1:-1;	// check if it's move left or right
		
		for(i=0; i<abs(dist); i++) {
			origX += dt;
		}
		return false;
	}

	/**
	 * Vertical collision sweep; currently reports no collision
	 * @param x current actor's x
	 * @param y current actor's y
	 * @param dist moving distance
	 * @return always false
	 */
	boolean sweepY(int x, int y, int dist) {
		return false;
	}
	
	/** Hero spawn location */
	void setPosition(int refX, int refY) {
		posX = refX;
		posY = refY;
		// The fixed copies must match the pixel position, because applyPhysics starts its pixel
		// steps from fixedX/fixedY.
		fixedX = toFixed(posX);
		fixedY = toFixed(posY);
		// airborne stays 1 after spawn or a jump until a vertical sweep stops at zero speed and
		// sets 0.
		airborne = 1;
	}
	
	void onEnter(){
	}
	
	void onStart(){
	}
		
	void onStop(){
	}
	
	/**
	 * Update hero game's logic. This function is called after every frame
	 */
	void update() {
		// Physics runs first so that stances queued on landing start in this frame's
		// stepAnimation.
		applyPhysics();
		stepAnimation();
		onTick();
	}
	
	/** Update physics for the hero */
	void applyPhysics() {
		int ww;
		int hh;
		int steps;
		int i;

		// A dead hero only sinks 8 px per frame. Timers and collisions are skipped.
		if (status == STATUS_DEAD) {
			posY += 8;
			return;
		}
		// render blinks on odd timer values. Invincibility ends when the count reaches 0, after 40
		// frames.
		if (invincible && invincibleTimer > 0) {
			invincibleTimer--;
			if (invincibleTimer == 0) invincible = false;
		}
		if (actionTimer > 0) {
			actionTimer--;
			// This is how attack and guard end, after ATTACK_TIME frames.
			if (actionTimer == 0) action = ACT_IDLE;
		}
	
		// calculate acceleration
		accelX=0;
		accelY=0;
		// A hidden hero ignores gravity, but the floor force still applies.
		if (status != STATUS_HIDDEN) accelY += gravity;
		accelY += floorForce;
		if (status == STATUS_HIDDEN) {
			switch(action){
			case ACT_WALK_RIGHT:
				accelX += WALK_ACCEL;
				break;
			case ACT_WALK_LEFT:
				accelX -= WALK_ACCEL;
				break;
			}
		} else if (status != STATUS_DEAD) {
			switch (action) {
			case ACT_IDLE:
				if (velX != 0) {
					// While idle, the floor friction opposes the current velocity.
					accelX += velX > 0 ? -floorFriction : floorFriction;
				}
				break;
			case ACT_WALK_RIGHT:
				accelX += WALK_ACCEL;
				break;
			case ACT_WALK_LEFT:
				accelX += -WALK_ACCEL;
				break;
			case ACT_ATTACK:
				accelX += -WALK_ACCEL;
				break;
			case ACT_GUARD:
				accelX += WALK_ACCEL;
				break;
			}
		}
		
		int nvx = velX + accelX;
		// When the speed would cross zero it stops at zero, so braking never reverses direction.
		if (nvx * velX < 0) nvx = 0;
		ww = abs(nvx);
		// Clamped to ±maxSpeed, which is 8 px per frame (32768/4096).
		if (ww > maxSpeed) nvx = (nvx > 0) ? maxSpeed : -maxSpeed;
		velX = nvx;
				
		int nvy = velY + accelY;
		if (nvy * velY < 0) hh = 0;
		hh = abs(nvy);
		if (hh > maxSpeed) nvy = (nvy > 0) ? maxSpeed : -maxSpeed;
		velY = nvy;
				
		// x movement
		ww = velX > 0 ? 1 : -1;
		// Only whole pixels move. Because toInt floors, +6144 (1.5) gives 1 step and -6144 gives
		// 2. The fraction is lost when fixedX is reset from posX.
		steps = abs(toInt(velX));
		int nx = toInt(fixedX);
		
		// Move horizontally pixel by pixel till we either hit a
		// solid surface or we've moved 'distance'
		for (int step = 0; step < steps; step++) {
			nx += ww;
			if (!isBlocked(ww, 0, nx, posY, width, height, true)) {
				posX = nx;
				fixedX = toFixed(posX);
			} else {
				// noSample returns 0, so a horizontal block sets velX to 0.
				wallHitX = noSample(nx, posY, width, height );
				// Bounce off wall
				velX = (-velX * wallHitX) / 4096;
				
				break;
			}
		}
		
		// y movement
		ww = velY > 0 ? 1 : -1;
		steps = abs(toInt(velY));
		int ny = toInt(fixedY);

		for(i = 0; i < steps; i++) {
			ny += ww;
			if(!isBlocked(0, ww, posX, ny, width, height, true)) {
				posY = ny;
				fixedY = toFixed(posY);
			}
			else {
				wallHitY = sampleFloorBounce(posX, ny, width, height );
				// tileBounce is a factor where 4096 is 1.0. For example, velY 16384 with a factor
				// of 2048 becomes -8192, and a factor of 0 stops the hero.
				velY = (-velY * wallHitY) / 4096;
				
				// The hero only lands when the bounce leaves no speed. A bouncing tile keeps the
				// hero airborne.
				if (velY == 0) {
					airborne = 0;
					resetStance();
				}
				break;
			}
		}
		
		// Friction and force of the floor tile under the hero, for the next frame
		floorFriction = sampleFloorFriction(posX, posY, width, height);
		floorForce = sampleFloorForce(posX, posY, width, height);
		
		if (airborne == 0 && velX == 0 && action == ACT_IDLE) chooseIdle();
	}	
	
	/**
	 * Check if the actor is blocked at a new position
	 * @param x new x coordinate if the actor move to new position
	 * @param y new y coordinate if the actor move to new position
	 * @param w width of the actor
	 * @param h height of the actor
	 * @param checkEnemies passed on to the canvas collision check
	 * @return true if the actor is blocked at the new position
	 */
	boolean isBlocked(int dx, int dy, int x, int y, int w, int h, boolean checkEnemies) {
		// Returns true when blocked. The top edge and both horizontal map bounds always block; for
		// example, mapWidth 10 blocks at x >= 1264. Otherwise the probe is a 1-px column at the
		// actor's horizontal centre, covering its full height.
		if(y <= 0) return true;
		if(x <= 0 || x >= (game.mapWidth * 8 - 1)*16) return true;
		return game.collides(dx, dy, x + w / 2, y, 1, h, checkEnemies);
	}
	
	int sampleFloorFriction(int x, int y, int w, int h) {
		// Samples the tile at the bottom centre of the box.
		short piece = game.tileAt(x + w / 2, y + h);
		return game.tileFriction(piece);
	}
	
	int sampleFloorForce(int x, int y, int w, int h) {
		short piece = game.tileAt(x + w / 2, y + h);
		return game.tileForce(piece);
	}

	int noSample(int ox, int oy, int ww, int hh) {
		return 0;
	}
	
	int sampleFloorBounce(int ox, int oy, int ww, int hh) {
		short piece = game.tileAt(ox + ww / 2, oy + hh);
		return game.tileBounce(piece);
	}
	
	/**
	 * Update hero's animation
	 */
	void stepAnimation() {
		advanceFrame();
		// Priority order: a queued target, then an endless loop, then the remaining loop
		// count, then the fallback table.
		if (animEnded) {
			if (targetAnim != NO_TARGET) {
				startMove(targetAnim, targetDir, targetLoops);
			} else if (moveLoops == LOOP_FOREVER) {
				startMove(moveId, moveDir, moveLoops);
			} else {
				if (moveLoops > 0) {
					// Counts repeats down. The last pass falls through to the fallback table.
					if (moveLoops > 1) {
						startMove(moveId, moveDir, --moveLoops);
						return;
					}
					moveLoops--;
				}
				// a finished one-shot animation falls back to a looping one
				switch (animId) {
				case 6:
					if (moveDir > 0) startMove(8, 1, LOOP_FOREVER);
					else startMove(2, 1, LOOP_FOREVER);
					break;
				case 7:
					if (moveDir > 0) startMove(9, 1, LOOP_FOREVER);
					else startMove(3, 1, LOOP_FOREVER);
					break;
				case 20:
					startMove(0, 1, LOOP_FOREVER);
					break;
				case 21:
					startMove(1, 1, LOOP_FOREVER);
					break;
				}
			}
		} else if (targetAnim != NO_TARGET && canAct(moveId)) {
			startMove(targetAnim, targetDir, targetLoops);
		}
	}

	/** Called every frame */
	void onTick() {
	}
	
	/**
	 * Draw hero to the canvas
	 * @param g graphics context
	 */
	void render(Graphics g) {
		// blink while invincible
		if ( invincible && ((invincibleTimer % 2) == 1) ) {
			// With 40 frames of invincibility, the hero is drawn on only 20 of them.
			return;
		}
		int ox = posX - game.cameraX;
		int oy = posY - game.cameraY;
		// Frames are anchored at the bottom centre of the box, the same as drawSprite.
		drawFrame(ox + width / 2, oy + height);
	}
	
	/**
	 * Start walking to the right
	 */
	void startWalkRight() {
		action = ACT_WALK_RIGHT;
		facing = FACE_RIGHT;
		actionTimer = 0;

		// Airborne, the hero queues 8/9 unless stunned. Landed, it queues 2/3, or 14/15 when
		// stunned.
		if ( airborne == 1 ) {
			if (status != STATUS_STUNNED) queueLoop(8);
		} else {
			if (status == STATUS_STUNNED) queueLoop(14);
			else queueLoop(2);
		}
	}

	/**
	 * Start walking to the left
	 */
	void startWalkLeft() {
		actionTimer = 0;
		action = ACT_WALK_LEFT;
		facing = FACE_LEFT;

		if ( airborne == 1 ) {
			if (status != STATUS_STUNNED) queueLoop(9);
		} else {
			if (status == STATUS_STUNNED) queueLoop(15);
			else queueLoop(3);
		}
	}
	
	/**
	 * Start jump
	 */
	void startJump() {
		if (status != STATUS_NORMAL) return;

		// The impulse is added before the airborne check. toFixed(16) = 65536 is larger than
		// maxSpeed, so the next physics step clamps it to -32768.
		velY -= toFixed(16);
		// Airborne, and with moveId not 0 or 1: only attack or guard get a jump animation, and
		// airborne is left as it is.
		if (airborne == 1 && (moveId != 0 && moveId != 1)) {
				if (action== ACT_ATTACK || action== ACT_GUARD) {
					actionTimer = 0;
					switch ( facing ) {
					case FACE_LEFT:
						queueOnce(7);
						break;
					case FACE_RIGHT:
						queueOnce(6);
						break;
					}
				}
				return;
		}
		airborne = 1;
		
		switch ( facing ) {
		case FACE_LEFT:
			queueOnce(7);
			break;
		case FACE_RIGHT:
			queueOnce(6);
			break;
		}
	}
	
	/**
	 * Start attack action
	 */
	void startAttack() {
		if (status != STATUS_NORMAL) return;

		// Allowed only after landing. The move itself makes the hero airborne again with a -32768
		// impulse.
		if (airborne != 1) {
			facing = FACE_RIGHT;
			action = ACT_ATTACK;
			actionTimer = ATTACK_TIME;

			airborne = 1;
			velY -= toFixed(8);
			queueOnce(4);
		}
	}

	/**
	 * Start guard action
	 */
	void startGuard() {
		if (status != STATUS_NORMAL) return;
		
		if ( airborne != 1 ) {
			facing = FACE_LEFT;
			action = ACT_GUARD;
			actionTimer = ATTACK_TIME;

			airborne = 1;
			velY -= toFixed(8);
			queueOnce(5);
		}
	}
	
	/**
	 * Hero actions end handler
	 */
	void endAction() {
		if (status == STATUS_DEAD) return;
		// During attack or guard, only the damaged status is cleared; the action waits for its
		// timer.
		if (action == ACT_ATTACK || action == ACT_GUARD) {
			if (status == STATUS_DAMAGED) {
				status = STATUS_NORMAL;

				switch ( facing ) {
				case FACE_LEFT:
					queueOnce(1);
					break;
				case FACE_RIGHT:
					queueOnce(0);
					break;
				}
				return;
			}
		} else {
			// Current action finished
			// Work out new animation state
			action = ACT_IDLE;
			if (status == STATUS_DAMAGED) {
				status = STATUS_NORMAL;
				
				switch ( facing ) {
				case FACE_LEFT:
					queueOnce(1);
					break;
				case FACE_RIGHT:
					queueOnce(0);
					break;
				}
			}
			return;
		} 
	}

	/**
	 * Attacked by an enemy
	 */
	void stun() {
		if (status == STATUS_DEAD) return;
		
		status = STATUS_STUNNED;
		
		switch ( facing ) {
		case FACE_LEFT:
			queueOnce(17);
			break;
		case FACE_RIGHT:
			queueOnce(16);
			break;
		}
	}

	/**
	 * Choose the idle animation
	 */
	void chooseIdle() {
		if (status == STATUS_DEAD) return;
		if (status == STATUS_DAMAGED) return;

		// Leaves these pending one-shot targets alone.
		if ( targetAnim == 18 || targetAnim == 19 ||
				targetAnim == 6 || targetAnim == 7 ||
				targetAnim == 20 || targetAnim == 21 ) return;

		switch ( facing ) {
		case FACE_LEFT:
			if (status == STATUS_STUNNED) queueOnce(17);
			else queueOnce(1);
			break;
		case FACE_RIGHT:
			if (status == STATUS_STUNNED) queueOnce(16);
			else queueOnce(0);
			break;
		}
	}
	
	/**
	 * Settle the stance after landing
	 */
	void resetStance() {
		if (status == STATUS_DEAD) return;
		// Direction -1 with one loop plays 6/7 backwards once. stepAnimation
		// then falls back to 2/3.
		if (animId == 8 || animId == 9) {
			switch ( facing ) {
			case FACE_LEFT:
				queueOnce(7, -1);
				break;
			case FACE_RIGHT:
				queueOnce(6, -1);
				break;
			}
		} else if (animId == 4 || animId == 5 ) {
			// Landing ends an attack or guard early.
			actionTimer = 0;

			if (action== ACT_ATTACK || action== ACT_GUARD) {
				action = ACT_IDLE;
			}
		}
	}
	
	/**
	 * Hit by an enemy
	 */
	void hurt() {
		if (status == STATUS_DEAD) return;
		// A hit while stunned recovers the hero instead of damaging it.
		if (status == STATUS_STUNNED) {
			recover();
			return;
		}
		
		status = STATUS_DAMAGED;
		
		switch ( facing ) {
		case FACE_LEFT:
			queueLoop(11);
			break;
		case FACE_RIGHT:
			queueLoop(10);
			break;
		}
	}
	
	/**
	 * recover from stunned
	 */
	void recover() {
		if (status == STATUS_DEAD) return;
		status = STATUS_NORMAL;

		switch ( facing ) {
		case FACE_LEFT:
			queueOnce(19);
			// The shot spawns on the side the hero is not facing: right of the box moving +1 when
			// facing left, and 2 px left of it moving -1 when facing right.
			game.spawnShot(posX + width + 2, posY + 14, 1);
			break;
		case FACE_RIGHT:
			queueOnce(18);
			game.spawnShot(posX - 2, posY + 14, -1);
			break;
		}
	}

	/**
	 * Make the hero invincible for a while
	 */
	void setInvincible() {
		invincibleTimer = INVINCIBLE_TIME;
		invincible = true;
		switch ( facing ) {
		case FACE_LEFT:
			queueOnce(21);
			break;
		case FACE_RIGHT:
			queueOnce(20);
			break;
		}
	}
	
	/**
	 * Hero die handler
	 */
	void die() {
		status = STATUS_DEAD;
		queueLoop(22);
	}
	
	/** Set current animation for the hero */
	void setAnimation(int anim) {
		// The same animation restarts only after it has ended.
		if (!animEnded && anim == animId) return;
		
		animTick = 0;
		animEnded = false;
		animId = anim;
		
		frame = 0;
		// Reverse playback starts from the last frame.
		if (moveDir < 0) frame = game.frameCount(animGroup, animId) - 1;
		frameIdx = frame;
	}
	
	/**
	 * Draw the current frame and step the animation
	 * @param x x coordinate to draw at
	 * @param y y coordinate to draw at
	 */
	void placeAndStep(int x, int y) {
		if (animId < 0) return;	
		// draw current frame to canvas at the postion
		drawFrame(x, y);
		advanceFrame();
	}
	
	/**
	 * Calculate absolute value of integer x
	 * @param x integer number
	 * @return absolute value of x
	 */
	static int abs(int x) {
		return x > 0 ? x : -x;
	}
	
	void drawFrame(int x, int y) {
		try {
			game.drawHero(x, y, animId, frameIdx);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}	
	
	void advanceFrame() {
		if (animId < 0) return;
		int fc;
		// Zero loops holds the end frame: the last frame forward, the first frame backward.
		if (moveLoops == 0) {
			if (moveDir >= 0) 
				frame = game.frameCount(animGroup, animId) - 1;
			else frame = 0;
		} else {
			fc = game.frameCount(animGroup, animId);
			if (moveDir >= 0) {
				frame += moveDir;
				// After frames 0..fc-1 the animation wraps to 0. On the final loop it holds fc-1
				// instead.
				if (frame > fc - 1) {
					frame = 0;
					animEnded = true;
					if (moveLoops == 1) frame = fc - 1;
				}
			} else {
				frame += moveDir;
				if (frame < 0) {
					frame = fc - 1;
					animEnded = true;
					if (moveLoops == 1) frame = 0;
				}
			}
		}
		frameIdx = frame;
	}

	void onReset() {
	}
	
	/** Queue the hero's next animation */
	void setTarget(int anim, int dir, int loops) {
		// Only queued here; stepAnimation starts the animation.
		targetAnim = anim;
		targetDir = dir;
		targetLoops = loops;
	}
	
	void queueOnce(int id, int dir) {
		setTarget(id, dir, 1);
	} 
	
	void queueLoop(int id, int dir) {
		setTarget(id, dir, LOOP_FOREVER);
	} 
	
	void queueOnce(int id) {
		setTarget(id, 1, 1);
	}
	
	void queueLoop(int id) {
		setTarget(id, 1, LOOP_FOREVER);
	}
	
	void startMove(int id, int dir, int loops) {
		moveId = id;
		moveDir = dir;
		moveLoops = loops;
		setAnimation(moveId);
		// Cleared so the same target is not started again on the next frame.
		targetAnim = NO_TARGET;
	}

	void startForward(int id) {
		startMove(id, 1, 1);
	}
	
	boolean canAct(int id) {
		return true;
	}
	
	void updateSprite(int num) {
		// Layout of a sprites row: [0] type (0 means empty), [1] x, [2] y, [3] dx, [5] animation,
		// [6] animation tick, [7] state. In a spriteTypes row, [0] is width and [1] is height. [7]
		// is the animation used after turning to move right, [6] after turning to move left.
		int t = game.sprites[num][0];
		if (t == 0) return;
		int x = game.sprites[num][1], y = game.sprites[num][2];
		int dx = game.sprites[num][3];
		int w = game.spriteTypes[t][0], h = game.spriteTypes[t][1];
		int state = game.sprites[num][7];
		switch (state) {
		case 0:
			break;
			
		case 1:
			if (t != 9 && game.shouldSkipSprite(num))
				return;
			
			int c, a1, i, nx, ny;
			
			a1 = dx>0? 1:-1;
			nx = x;
			for(i=0, c=abs(dx); i<c; i++) {
				nx += a1;
				// Steps |dx| pixels. On a block the sprite reverses dx and switches animation from
				// tick 0.
				if(isBlocked(a1, 0, nx, y, w, h, true)) {
					dx = -dx;
					game.sprites[num][3] = dx;
					if (dx > 0) {
						game.sprites[num][5] = game.spriteTypes[t][7];
						game.sprites[num][6] = 0;
					}
					else {
						game.sprites[num][5] = game.spriteTypes[t][6];
						game.sprites[num][6] = 0;						
					}
					break;
				} else {
					x = nx;
					game.sprites[num][1] = x;
					if (t != 9 && game.shouldSkipSprite(num)) break;
				}
			}
			
			// A single 1-px probe below the sprite; c is 1, so this loop runs once.
			a1 = 1;
			ny = y;
			for(i=0, c=abs(a1); i<c; i++) {
				ny += a1;
				if(isBlocked(0, a1, x, ny, w, h, true)) break;
				// no ground below: turn around
				dx = -dx;
				game.sprites[num][3] = dx;
				if (dx > 0) {
					game.sprites[num][5] = game.spriteTypes[t][7];
					game.sprites[num][6] = 0;
				}
				else {
					game.sprites[num][5] = game.spriteTypes[t][6];
					game.sprites[num][6] = 0;						
				}
			}
			break;
			
		case 2:
			if (t != 9 && game.shouldSkipSprite(num))
				return;
			// if we're turning left/right, check for walls left or right			
			int dir = dx>0? 1:-1;
			for (int i1 = 0, t1 = abs(dx); i1 < t1; i1++) {
				x += dir;				
				if (isBlocked(dir, 0, x, y, w, h, true)) {
					// A blocked bullet switches to animation 16 and state 0. advanceAnim frees its
					// slot when that animation ends.
					if (t == 9) {
						// bullet hit a wall
						game.sprites[num][5] = 16;
						game.sprites[num][6] = 0;
						game.sprites[num][7] = 0;
						break;
					}
					int turned = -dx;
					game.sprites[num][3] = turned;
					if (turned > 0) {
						game.sprites[num][5] = game.spriteTypes[t][7];
						game.sprites[num][6] = 0;
					}
					else {
						game.sprites[num][5] = game.spriteTypes[t][6];
						game.sprites[num][6] = 0;						
					}
					break;
				}
				if (t == 9) {
					// bullets hit every other sprite
					for (int i2 = game.spriteCount - 1; i2 >= 0; i2--) {
						if (num == i2)
							continue;
						int idx = game.sprites[i2][0];
						if (idx == 9 || idx == 0)
							continue;
						if (game.spritesOverlap(num, i2)) {
							game.sprites[num][5] = 16;
							game.sprites[num][6] = 0;
							game.sprites[num][7] = 0;
							game.sprites[i2][7] = 4;	// sprite i2 was hit and falls away
						}
					}
				}
				if (t != 9 && game.shouldSkipSprite(num))
					break;
				// x is stored on every pixel, so a skip break keeps the last position reached.
				game.sprites[num][1] = x;
			}
			break;
		
		case 3:
			// Chases the hero 8 px per frame. Once the horizontal spans overlap, the slot is freed
			// and the hero is stunned.
			int targetx = game.hero.posX;
			if (x > targetx + game.hero.width) {
				game.sprites[num][1] -= 8;
				return;
			} else if (x + w < targetx) {
				game.sprites[num][1] += 8;
				return;
			} else {
				// caught the hero
				game.sprites[num][0]=0;
				stun();
				return;
			}
		case 4:
			game.sprites[num][2] += 8;
			break;
		}
	}
	
	void advanceAnim(int num) {
		int t = game.sprites[num][0];
		if (t == 0) return;
		int anim = game.sprites[num][5];
		int tick = game.sprites[num][6];
		int len = game.animLengths[anim];
		// At the end of an animation, non-bullets loop. For bullets, animation 15 loops and 16
		// frees the slot.
		if (++tick == len) {
			if (t == 9) {
				switch(anim){
				case 15:
					tick = 0;
					break;
				case 16:
					game.sprites[num][0] = 0;
					break;
				}
			}
			else tick = 0;			
		}
		game.sprites[num][6] = tick;
	}
	
	void drawSprite(int num) {
		int t = game.sprites[num][0];
		if (t == 0) return;
		int anim = game.sprites[num][5];
		int tick = game.sprites[num][6];
		
		int x = game.sprites[num][1] - game.cameraX;
		int y = game.sprites[num][2] - game.cameraY;
		
		int w = game.spriteTypes[t][0], h = game.spriteTypes[t][1];
		
		// Anchored at the bottom centre, the same as the hero.
		x += w / 2;
		y += h;
		
		game.drawSpriteFrame(x, y, anim, tick);
	}
}
