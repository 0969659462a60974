/**
 * Drives a cursor that first glides in a straight line from the display centre to a chosen
 * waypoint and then loops around a closed route, interpolating with a Catmull-Rom spline timed by
 * per-segment durations. Positions live in posX/posY and, in 6-bit fixed point, in pixelX/pixelY.
 * After each move, update checks whether the cursor lies in one of four zones placed 42 units
 * left, right, above and below the view centre, setting facing and hitLevel. handleClick turns a
 * fire press into a 500 ms hit or miss action, which draw and drawMarker display.
 */
public final class PathWalker {

	public short posX;
	public short posY;
	public int pixelX;
	public int pixelY;
	/**
	 * Waypoint reached by moveTowardTarget; waypoint stays -1 until the cursor arrives there.
	 */
	public int targetIndex;
	/**
	 * Added to waypoint for each segment passed; -1 walks the route backwards.
	 */
	public int direction;
	public Route path;
	public int waypoint;
	/**
	 * Zone under the cursor: 0 none, 1 left, 2 right, 3 negative y, 4 positive y.
	 */
	public int facing;
	public int lastFacing;
	/**
	 * Added to waypoint coordinates; reset makes it ((displayWidth >> 1) - 88) >> 1, for example
	 * 16 on a display 240 wide.
	 */
	public int offsetX;
	public int offsetY;
	
	/**
	 * Extra displacement of both the cursor and the zones; shiftY is 30 in scene mode 1.
	 */
	public int shiftX;
	public int shiftY;
	public int actionType;
	/**
	 * Milliseconds since the last action, capped at 500; any value below 500 means an action is
	 * still running.
	 */
	public int actionTime;
	public boolean attacking;
	public byte attackFrame;
	/**
	 * Last result of probeDirection: 2 within 7 units of a zone centre, 1 within 15, -1 outside.
	 */
	public int hitLevel;
	/**
	 * Starts at 5, counts up to 13, then cycles 10 to 13.
	 */
	public int frame;
	public EffectSystem effects;
	/**
	 * 1 after a hit and -1 after a miss; update resets it to 0 once facing is 0.
	 */
	public int hitFlag;
	public int stepProgress;
	/**
	 * Scales every segment duration: 50 halves each duration, so the cursor moves twice as fast.
	 */
	public int speedPercent;
	/**
	 * Segment whose spline coefficients are stored; -1 forces them to be rebuilt.
	 */
	public int cachedSegment;
	/**
	 * Cubic coefficients in fixed point, with the Catmull-Rom factor of one half folded into the
	 * << 5.
	 */
	public int coefX1;
	public int coefX2;
	public int coefX3;
	public int coefX4;
	public int coefY1;
	public int coefY2;
	public int coefY3;
	public int coefY4;
	
	/**
	 * Static scratch shared by all instances, read only while coefficients are being computed.
	 */
	public static Point[] splinePoints = new Point[4];

	public final void reset(Route path, int startWaypoint, int target, int dir) {
		this.path = path;
		// With no scene, effects keeps its previous value and no mode-1 shift applies.
		if (Engine.scene != null) {
			effects = Engine.scene.effectSystem;
		}
		shiftX = 0;
		shiftY = 0;
		if (Engine.scene != null && Engine.scene.mode == 1) {
			shiftY += 30;
		}
		offsetX = ((Engine.displayWidth >> 1) - 88 >> 1);
		offsetY = ((Engine.displayHeight >> 1) - 101 >> 1);
		waypoint = startWaypoint;
		targetIndex = target;
		direction = dir;
		// Waypoint -1 starts the cursor at the display centre so that update moves it straight to
		// targetIndex before it follows the route.
		if (startWaypoint == -1) {
			posX = (short) ((Engine.displayWidth >> 1) + shiftX);
			posY = (short) ((Engine.displayHeight >> 1) + shiftY);
		} else {
			posX = (short) (path.waypoints[startWaypoint].x + offsetX + shiftX);
			posY = (short) (path.waypoints[startWaypoint].y + offsetY + shiftY);
		}
		pixelX = (posX << 6);
		pixelY = (posY << 6);
		stepProgress = 0;
		// actionTime 500 means no action is running.
		actionTime = 500;
		frame = 5;
		facing = 0;
		hitFlag = 0;
		speedPercent = 100;
		cachedSegment = -1;
	}

	private void chooseDirection() {
		Camera viewCamera = Engine.viewCamera;
		// Vertical zones are probed first; a horizontal zone is probed only if the vertical probe
		// missed or the cursor is inside the vertical band. The up threshold is 27 from the
		// centre, the others 24, and hitLevel keeps the last probe's value.
		facing = 0;
		int centerX = (viewCamera.viewWidth >> 1) + shiftX;
		int centerY = (viewCamera.viewHeight >> 1) + shiftY;
		if (posY <= centerY - 27) {
			hitLevel = probeDirection(3);
			if (hitLevel != -1) {
				facing = 3;
				return;
			}
		} else if (posY >= centerY
				+ 27 - 3) {
			hitLevel = probeDirection(4);
			if (hitLevel != -1) {
				facing = 4;
				return;
			}
		}
		if (posX <= centerX - 27
				+ 3) {
			hitLevel = probeDirection(1);
			if (hitLevel != -1) {
				facing = 1;
				return;
			}
		} else if (posX >= centerX + 27
				- 3) {
			hitLevel = probeDirection(2);
			if (hitLevel != -1) {
				facing = 2;
				return;
			}
		}
	}

	private int probeDirection(int side) {
		Camera cam = Engine.scene.camera;
		int centerX = (cam.viewWidth >> 1) + shiftX;
		int centerY = (cam.viewHeight >> 1) + shiftY;
		int targetX = -1;
		int targetY = -1;
		// Each zone centre lies 27 + 15 = 42 from the view centre. Example: a cursor offset by (5,
		// 5) from it gives 50, over 49 but within 225, so level 1.
		if (side == 3) {
			targetX = centerX;
			targetY = centerY - 27 - 15;
		} else if (side == 4) {
			targetX = centerX;
			targetY = centerY + 27 + 15;
		} else if (side == 1) {
			targetX = centerX - 27 - 15;
			targetY = centerY;
		} else if (side == 2) {
			targetX = centerX + 27 + 15;
			targetY = centerY;
		}
		// An unknown side leaves both at -1 and returns -1.
		if (targetX != -1 || targetY != -1) {
			if ((posX - targetX)
					* (posX - targetX)
					+ (posY - targetY)
							* (posY - targetY) <= 49) {
				return 2;
			}
			if ((posX - targetX)
					* (posX - targetX)
					+ (posY - targetY)
							* (posY - targetY) <= 225) {
				return 1;
			}
		}
		return -1;
	}

	public final void update(int elapsed) {
		if (facing == 0) {
			// The hitFlag from the last click is cleared once the cursor has left every zone.
			hitFlag = 0;
		}
		// Holds the facing from before this update's chooseDirection so it can be compared with
		// the new one.
		lastFacing = facing;
		if (waypoint == -1) {
			moveTowardTarget(elapsed);
		} else {
			advanceAlongPath(elapsed);
		}
		chooseDirection();
		actionTime += elapsed;
		if (actionTime >= 500) {
			actionTime = 500;
		}
		frame++;
		if (frame > 13) {
			frame = 10;
		}
	}

	public final void drawMarker(Camera cam) {
		// The marker uses frame 22 while idle, 23 during a hit and 25 during a miss.
		SpriteSheet sheet = Engine.sprites[9];
		int x = (cam.viewWidth
				- 31 >> 1)
				+ shiftX;
		int y = (cam.viewHeight
				- 31 >> 1)
				+ shiftY;
		int frameOffset = 0;
		if (actionTime < 500) {
			frameOffset = attacking ? 1 : 3;
		}
		sheet.drawFrame(22 + frameOffset, x,
				y, 0, cam, true,
				0);
	}

	public final void draw(Camera cam,
			boolean drawAll) {
		SpriteSheet sheet = Engine.sprites[9];
		int x = (cam.viewWidth >> 1)
				+ shiftX;
		int y = (cam.viewHeight >> 1)
				+ shiftY;
		if (drawAll) {
			byte left = 0;
			byte right = 0;
			byte up = 0;
			byte down = 0;
			// During a hit only the zone matching actionType shows 22 + attackFrame (23 or 24); a
			// miss lights all four with 25; otherwise all show 22.
			if (actionTime < 500) {
				if (attacking) {
					left = actionType == 1 ? attackFrame
							: 0;
					right = actionType == 2 ? attackFrame
							: 0;
					up = actionType == 3 ? attackFrame
							: 0;
					down = actionType == 4 ? attackFrame
							: 0;
				} else {
					left = 3;
					right = 3;
					up = 3;
					down = 3;
				}
			}
			sheet.drawFrame(22 + left,
					x - 27 - 31,
					y - 15, 0,
					cam, true, 0);
			sheet.drawFrame(22 + right,
					x + 27,
					y - 15, 0,
					cam, true, 0);
			sheet.drawFrame(22 + up,
					x - 15,
					y - 27 - 31, 0,
					cam, true, 0);
			sheet.drawFrame(22 + down,
					x - 15,
					y + 27, 0,
					cam, true, 0);
		}
		sheet.drawFrame(
				10,
				posX - 30,
				posY - 2, 0,
				cam, true, 0);
		SpriteSheet walkerSheet = Engine.sprites[2];
		// During a miss the walker animation is not drawn, so it stays hidden until actionTime
		// reaches 500.
		if (actionTime < 500
				&& attacking) {
			walkerSheet.drawAnimation(0, frame, posX
					+ cam.tileX
					- 18, posY
					+ cam.tileY
					- 17, 4, cam);
		} else if (actionTime < 500
				&& !attacking) {
			return;
		} else {
			walkerSheet.drawAnimation(0, frame, posX
					+ cam.tileX
					- 18, posY
					+ cam.tileY
					- 17, 2, cam);
		}
	}

	private void advanceAlongPath(
			int elapsed) {
		int count = path.waypointCount;
		// Going forward, the segment from waypoint i to i+1 uses duration i; going backward, the
		// segment from i to i-1 uses duration i-1. Example: duration 400 at speedPercent 50 gives
		// 200 ms.
		int segLen = path.segmentDurations[waypoint]
				* speedPercent / 100;
		if (direction == -1) {
			segLen = path.segmentDurations[(count
					+ waypoint - 1)
					% count]
					* speedPercent / 100;
		}
		stepProgress += elapsed;
		// Several segments, each with its own duration, can be passed in one update when elapsed is
		// large. segLen must be positive or this loop never ends. Adding count before the modulo
		// turns -1 into count - 1.
		while (stepProgress >= segLen) {
			stepProgress -= segLen;
			waypoint += direction;
			waypoint = (count + waypoint)
					% count;
			segLen = path.segmentDurations[direction == -1 ? (count + waypoint - 1) % count : waypoint]
					* speedPercent / 100;
		}
		// After the loop stepProgress is below segLen, so the spline fraction stays below 64.
		Point point = new Point();
		computeSpline(waypoint,
				stepProgress, segLen,
				point);
		pixelX = point.x;
		pixelY = point.y;
		posX = (short) (pixelX >> 6);
		posY = (short) (pixelY >> 6);
	}

	private static int mulFixed(int a,
			int b) {
		// Multiplies two 6-bit fixed-point values and drops the extra fraction bits: 96 * 32 >> 6
		// = 48, that is 1.5 * 0.5 = 0.75.
		return a * b >> 6;
	}

	private static int times2(int i) {
		return i << 1;
	}

	private static int times3(int i) {
		return (i << 1) + i;
	}

	private static int times4(int i) {
		return i << 2;
	}

	private static int times5(int i) {
		return (i << 2) + i;
	}

	// Catmull-Rom interpolation over four neighbouring waypoints, in 6-bit fixed point.
	private void computeSpline(
			int segment,
			int progress,
			int segLen,
			Point point) {
		// Coefficients depend only on the segment and its four neighbouring waypoints, so they are
		// rebuilt only when the segment changes; backwards, the neighbours are taken in reverse so
		// the curve runs from waypoint toward waypoint - 1.
		if (cachedSegment != segment) {
			cachedSegment = segment;
			int count = path.waypointCount;
			if (direction == 1) {
				splinePoints[0] = path.waypoints[(count + segment - 1) % count];
				splinePoints[1] = path.waypoints[(count + segment) % count];
				splinePoints[2] = path.waypoints[(count + segment + 1) % count];
				splinePoints[3] = path.waypoints[(count + segment + 2) % count];
			} else {
				splinePoints[0] = path.waypoints[(count + segment + 1) % count];
				splinePoints[1] = path.waypoints[(count + segment) % count];
				splinePoints[2] = path.waypoints[(count + segment - 1) % count];
				splinePoints[3] = path.waypoints[(count + segment - 2) % count];
			}
			// Terms are a = -P0 + 3P1 - 3P2 + P3, b = 2P0 - 5P1 + 4P2 - P3, c = -P0 + P2 and d =
			// 2P1, each times 32; at fraction 0 the result is d = P1 << 6, the segment's starting
			// waypoint exactly.
			coefX1 = -splinePoints[0].x
					+ times3(splinePoints[1].x)
					- times3(splinePoints[2].x)
					+ splinePoints[3].x << 5;
			coefX2 = times2(splinePoints[0].x)
					- times5(splinePoints[1].x)
					+ times4(splinePoints[2].x)
					- splinePoints[3].x << 5;
			coefX3 = -splinePoints[0].x
					+ splinePoints[2].x << 5;
			coefX4 = times2(splinePoints[1].x) << 5;
			coefY1 = -splinePoints[0].y
					+ times3(splinePoints[1].y)
					- times3(splinePoints[2].y)
					+ splinePoints[3].y << 5;
			coefY2 = times2(splinePoints[0].y)
					- times5(splinePoints[1].y)
					+ times4(splinePoints[2].y)
					- splinePoints[3].y << 5;
			coefY3 = -splinePoints[0].y
					+ splinePoints[2].y << 5;
			coefY4 = times2(splinePoints[1].y) << 5;
		}
		// fraction runs from 0 to 63 across the segment; the Horner form ((a t + b) t + c) t + d
		// needs three mulFixed calls, and offset plus shift is added in fixed point to match
		// reset.
		int fraction = (progress << 6) / segLen;
		point.x = (short) (mulFixed(
				mulFixed(
						mulFixed(
								coefX1,
								fraction)
								+ coefX2,
						fraction)
						+ coefX3,
				fraction) + coefX4
				+ (shiftX + offsetX << 6));
		point.y = (short) (mulFixed(
				mulFixed(
						mulFixed(
								coefY1,
								fraction)
								+ coefY2,
						fraction)
						+ coefY3,
				fraction) + coefY4
				+ (shiftY + offsetY << 6));
	}

	private void moveTowardTarget(int elapsed) {
		// Direction is taken from the display centre to the target rather than from the current
		// position, so the path is a straight line from the start set by reset.
		int centerX = (Engine.displayWidth >> 1)
				+ shiftX << 6;
		int centerY = (Engine.displayHeight >> 1)
				+ shiftY << 6;
		int targetX = path.waypoints[targetIndex].x
				+ offsetX + shiftX << 6;
		int targetY = path.waypoints[targetIndex].y
				+ offsetY + shiftY << 6;
		// Equals 3 * elapsed fixed-point units: elapsed 32 gives 96, or 1.5 units. The longer axis
		// moves the full step and the other moves in proportion.
		int step = 192 * elapsed >> 6;
		int dx = targetX - centerX;
		int dy = targetY - centerY;
		if (dx == 0 && dy == 0) {
			pixelX = centerX;
			pixelY = centerY;
			waypoint = targetIndex;
			stepProgress = 0;
		} else {
			int absDx = dx < 0 ? -dx : dx;
			int absDy = dy < 0 ? -dy : dy;
			if (absDx > absDy) {
				pixelX += dx >= 0 ? step
						: -step;
				pixelY += step * dy
						/ absDx;
			} else {
				pixelX += step * dx
						/ absDy;
				pixelY += dy >= 0 ? step
						: -step;
			}
			// Arrival is detected once the cursor is farther from the centre than the target is;
			// it is then placed on the target, and waypoint becomes targetIndex so the next update
			// follows the route.
			if ((pixelX - centerX)
					* (pixelX - centerX)
					+ (pixelY - centerY)
							* (pixelY - centerY) > (targetX - centerX)
							* (targetX - centerX)
							+ (targetY - centerY)
									* (targetY - centerY)) {
				pixelX = targetX;
				pixelY = targetY;
				waypoint = targetIndex;
				stepProgress = 0;
			}
		}
		posX = (short) (pixelX >> 6);
		posY = (short) (pixelY >> 6);
	}

	private void startAction(int type,
			boolean attacking) {
		actionType = type;
		// Resetting to 0 opens the 500 ms window during which the action is drawn and cannot be
		// repeated.
		actionTime = 0;
		this.attacking = attacking;
	}

	/**
	 * Fire acts on the current facing. Returns 1 for a hit (attackFrame takes hitLevel, 1 or 2),
	 * -1 for a press with no facing, and 0 when nothing was pressed or the same action is still
	 * running.
	 */
	public final int handleClick() {
		int clicked = -1;
		if (Engine.isKeyPressed(Engine.KEY_FIRE)) {
			clicked = facing;
			// Clearing the key consumes the press, so one press acts only once.
			Engine.clearKey(Engine.KEY_FIRE);
		}
		if (clicked == -1) {
			return 0;
		}
		// The running action cannot be repeated until actionTime is back at 500, but a different
		// one may interrupt it.
		if (actionTime < 500
				&& actionType == clicked) {
			return 0;
		}
		// clicked was copied from facing, so this branch depends only on facing being non-zero.
		if (clicked == facing
				&& facing != 0) {
			startAction(clicked, true);
			attackFrame = (byte) hitLevel;
			// In scene mode 1 with player state 16, a hit spawns an effect just up and left of the
			// cursor; hit levels 1 and 2 differ only in the third spawn argument.
			if (Engine.scene.mode == 1
					&& Engine.scene.player.state == 16) {
				if (hitLevel == 1) {
					effects
							.spawn(
									posX
											- 6,
									posY
											- 8,
									8, 30,
									700, 4, 10);
				} else {
					effects
							.spawn(
									posX
											- 6,
									posY
											- 8,
									25, 30,
									700, 4, 10);
				}
			}
			hitFlag = 1;
			return 1;
		} else {
			hitFlag = -1;
			startAction(clicked, false);
			return -1;
		}
	}
}
