/**
 * Tracks a scrolling view whose top-left corner is held in whole units (tileX, tileY) and in 6-bit
 * fixed point (pixelX, pixelY). On each unfrozen step without a pending snap, followTarget derives
 * a target corner from the player and the scene mode, and setTarget passes it to clipToWalls,
 * which pulls it back from nearby wall segments. The fixed-point corner then glides toward that
 * target at a speed tied to the player's, and a decaying shake is added last. snapTo and
 * snapToActor set a target that the next step uses without re-following the player. saveState,
 * setBounds and restoreState swap the corner, bounds and view size out and back.
 */
public final class Camera {

    /**
     * pixelX/pixelY hold tileX/tileY times 64; step moves these and derives tileX/tileY by >>6, so
     * sub-unit progress carries over between frames.
     */
    public int pixelX;
    public int pixelY;
    public short tileX;
    public short tileY;
    public short boundsMinX;
    public short boundsMinY;
    /**
     * Corner the camera is heading for, written by followTarget through setTarget, which clips it,
     * or by snapTo, which does not.
     */
    public short targetTileX;
    public short targetTileY;
    public short screenWidth;
    public short screenHeight;
    public short viewWidth;
    public short viewHeight;
    /**
     * Written only by saveState and read by restoreState; they stay zero until saveState first
     * runs.
     */
    public short savedTileX;
    public short savedTileY;
    public short savedBoundsMinX;
    public short savedBoundsMinY;
    public short savedViewWidth;
    public short savedViewHeight;
    /**
     * Set by snapTo and cleared at the end of the next step, so it suppresses player following for
     * one step; it also makes clipToWalls measure from the target view's centre.
     */
    public boolean snapPending;
    /**
     * -1 means no override; any other value replaces the base speed of 7 for a single step.
     */
    public int speedOverride;
    /**
     * Code from quadrantOf: 0 for dx>0 and dy<0, 1 for dx<0 and dy>0, 2 when both are negative, 3
     * otherwise; it keeps its old value while the player is idle with no target.
     */
    public int lookDir;
    /**
     * Offsets added to tileX/tileY by applyShake; each time shakeTime passes 40 their sign flips
     * and their size halves.
     */
    public short shakeX;
    public short shakeY;
    public int shakeTime;
    /**
     * While true, step returns at once, so neither movement nor shake is applied.
     */
    public boolean frozen;

    public Camera() {
        screenWidth = (short)Engine.displayWidth;
        screenHeight = (short)Engine.displayHeight;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        boundsMinX = 0;
        boundsMinY = 0;
    }

    /**
     * Compares whole units only, so it can be true while pixelX/pixelY still carry a sub-unit
     * remainder short of the target pixel.
     */
    public final boolean isAtTarget() {
        if (tileX == targetTileX && tileY == targetTileY) {
            return true;
        }
        return false;
    }

    /**
     * All followTarget cases except mode 4 go through here, so their targets are wall-clipped.
     */
    private void setTarget(int x, int y) {
        targetTileX = (short)x;
        targetTileY = (short)y;
        clipToWalls();
    }

    /**
     * A zero component falls through to the default 3. Example: quadrantOf(-4, 6) is 1,
     * quadrantOf(0, -6) is 3.
     */
    static int quadrantOf(int dx, int dy) {
        int quadrant = 3;
        if (dx > 0 && dy > 0) {
            quadrant = 3;
        }
        if (dx < 0 && dy < 0) {
            quadrant = 2;
        }
        if (dx > 0 && dy < 0) {
            quadrant = 0;
        }
        if (dx < 0 && dy > 0) {
            quadrant = 1;
        }
        return quadrant;
    }

    /**
     * With snap the camera jumps to the new target at once; otherwise step glides toward it on
     * later calls.
     */
    public final void followTarget(Player player, boolean snap) {
        switch (Engine.scene.mode) {
            default:
                break;
            case 0:
            case 5:
                // An idle player faces player.target; an idle player without a target keeps the
                // previous lookDir.
                if (player.moveX == 0 && player.moveY == 0) {
                    if (player.target != null) {
                        lookDir = quadrantOf(player.target.posX - player.posX, player.target.posY - player.posY);
                    }
                } else {
                    lookDir = quadrantOf(player.moveX, player.moveY);
                }
                // Each quadrant puts the player at a fixed spot from the view's top-left: 3 at
                // (35, 78), leaving more view to the right and below; 2 at (141, 186), leaving
                // more to the left and above.
                if (lookDir == 3) {
                    setTarget(player.posX - 35, player.posY - 78);
                }
                if (lookDir == 2) {
                    setTarget(player.posX - 141, player.posY - 186);
                }
                if (lookDir == 0) {
                    setTarget(player.posX - 35, player.posY - 186);
                }
                if (lookDir == 1) {
                    setTarget(player.posX - 141, player.posY - 78);
                }
                break;

            case 2:
                if (player.moveX == 0 && player.moveY == 0) {
                    // State 24 leaves the target untouched on a non-snapping call and skips the
                    // snap block.
                    if (player.state == 24 && !snap) {
                        return;
                    }
                    // State 25 centres on player.focus and returns before the snap block, so even
                    // snap=true leaves tileX/tileY where they are.
                    if (player.state == 25) {
                        setTarget(player.focus.posX - Engine.displayWidth / 2, player.focus.posY - Engine.displayHeight / 2);
                        return;
                    }
                    // State 28 faces along the start-to-end vector; state 22 with a carried object
                    // faces the centre of its frame, half its frame width and height past its
                    // position.
                    if (player.state == 28) {
                        lookDir = quadrantOf(player.endX - player.startX, player.endY - player.startY);
                    } else
                    if (player.carried != null && player.state == 22) {
                        SpriteSheet sheet = Engine.sprites[1];
                        lookDir = quadrantOf((player.carried.posX + (sheet.frameWidths[player.carried.spriteIndex] >> 1)) - player.posX, (player.carried.posY + (sheet.frameHeights[player.carried.spriteIndex] >> 1)) - player.posY);
                    }
                } else {
                    lookDir = quadrantOf(player.moveX, player.moveY);
                }
                if (lookDir == 3) {
                    setTarget(player.posX - 35, player.posY - 78);
                }
                if (lookDir == 2) {
                    setTarget(player.posX - 141, player.posY - 186);
                }
                if (lookDir == 0) {
                    setTarget(player.posX - 35, player.posY - 186);
                }
                if (lookDir == 1) {
                    setTarget(player.posX - 141, player.posY - 78);
                }
                break;

            case 1:
                // Horizontal offset 18 on stage 7 and 25 elsewhere, with the player 170 below the
                // top edge.
                if (Engine.stageIndex == 7) {
                    setTarget(player.posX - 18, player.posY - 170);
                } else {
                    setTarget(player.posX - 25, player.posY - 170);
                }
                break;

            case 3:
                // Uses spawnX and groundY instead of the live position, so the view does not
                // follow the player's movement.
                setTarget(player.spawnX - 25, player.groundY - 170);
                break;

            case 4:
                // Centres on the first entry of layer 9 via snapTo, which sets snapPending and
                // bypasses wall clipping.
                snapTo((short) (((Entity) Engine.scene.layers[9][0]).spawnX - (viewWidth >> 1)), (short) (((Entity) Engine.scene.layers[9][0]).spawnY - (viewHeight >> 1)), true);
                break;
            }
        // Snapping writes both coordinate forms, so the next step finds dx and dy zero and only
        // applies shake.
        if (snap) {
            tileX = targetTileX;
            tileY = targetTileY;
            pixelX = tileX << 6;
            pixelY = tileY << 6;
        }
    }

    public final void reset() {
        // lookDir is seeded from the player's direction first because followTarget keeps lookDir
        // when the player is idle without a target.
        lookDir = Engine.scene.player.direction;
        followTarget(Engine.scene.player, true);
        shakeX = 0;
        shakeY = 0;
        shakeTime = 0;
        snapPending = false;
        speedOverride = -1;
        frozen = false;
    }

    public final void snapToActor(Character actor, boolean snap) {
        // Centres the view on the actor by subtracting half the view size from its position.
        snapTo((short)(actor.posX - (viewWidth >> 1)), (short)(actor.posY - (viewHeight >> 1)), snap);
    }

    public final void snapTo(short tx, short ty, boolean snap) {
        // The target set here holds only for the next step; after that step clears snapPending,
        // followTarget takes over again.
        snapPending = true;
        targetTileX = tx;
        targetTileY = ty;
        if (snap) {
            tileX = tx;
            tileY = ty;
            pixelX = tileX << 6;
            pixelY = tileY << 6;
        }
    }

    public final void step(int elapsed) {
        if (frozen) {
            return;
        }
        // The override is consumed immediately, so it lasts for this step whether or not the
        // player is followed.
        int speed = 7;
        if (speedOverride != -1) {
            speed = speedOverride;
        }
        speedOverride = -1;
        if (!snapPending) {
            followTarget(Engine.scene.player, false);
            // The camera speeds up to player.speed + 2 whenever the player is at least as fast; in
            // state 25 a speed of 8 or less becomes 10.
            if (Engine.scene.player.speed >= speed) {
                speed = Engine.scene.player.speed + 2;
            }
            if (Engine.scene.player.state == 25 && 8 >= speed) {
                speed = 10;
            }
        }
        snapPending = false;
        int dx = targetTileX - tileX;
        int dy = targetTileY - tileY;
        // At the target only the shake is applied; tileX/tileY are not rebuilt from the
        // fixed-point values on this path.
        if (dx == 0 && dy == 0) {
            applyShake(elapsed);
            return;
        }
        int targetPixelX = targetTileX << 6;
        int targetPixelY = targetTileY << 6;
        int absDx = dx >= 0 ? dx : -dx;
        int absDy = dy >= 0 ? dy : -dy;
        int maxD = absDx > absDy ? absDx : absDy;
        // The longer axis gets 64 and the other its share. Example: dx=10, dy=-5 gives stepX=64,
        // stepY=-32; with speed 7 and elapsed 20, scaled is 140, so moveX=140 and moveY=-70
        // fixed-point units, about 2.2 and 1.1 whole units.
        int stepX = (dx << 6) / maxD;
        int stepY = (dy << 6) / maxD;
        int scaled = speed * elapsed;
        int moveX = (stepX * scaled) >> 6;
        int moveY = (stepY * scaled) >> 6;
        // Each axis is clamped at its target pixel so a long elapsed cannot overshoot; an axis
        // already on its target pixel does not move.
        if (pixelX < targetPixelX) {
            pixelX += moveX;
            if (pixelX > targetPixelX) {
                pixelX = targetPixelX;
            }
        } else if (pixelX > targetPixelX) {
            pixelX += moveX;
            if (pixelX < targetPixelX) {
                pixelX = targetPixelX;
            }
        }
        if (pixelY < targetPixelY) {
            pixelY += moveY;
            if (pixelY > targetPixelY) {
                pixelY = targetPixelY;
            }
        } else if (pixelY > targetPixelY) {
            pixelY += moveY;
            if (pixelY < targetPixelY) {
                pixelY = targetPixelY;
            }
        }
        // Shake is added after this, to the whole-unit copy only, so it never enters
        // pixelX/pixelY.
        tileX = (short) (pixelX >> 6);
        tileY = (short) (pixelY >> 6);
        applyShake(elapsed);
    }

    // Keeps the camera target from crossing the nearest wall segments (kind 3) of layer 7.
    private void clipToWalls() {
        // posIndex and negIndex track the nearest steep wall on each side of the reference point,
        // yIndex the nearest shallow line at or below it; each distance starts at a large
        // sentinel.
        Character actors[] = Engine.scene.layers[7];
        short count = Engine.scene.counts[7];
        int posIndex = -1;
        int posDist = 0xf423f;
        int negIndex = -1;
        int negDist = 0xf423f;
        int yIndex = -1;
        int yDist = 0xf423f;
        int playerX = Engine.scene.player.posX;
        int playerY = Engine.scene.player.posY;
        // While snapping or in state 25 the reference point is the centre of the target view
        // rather than the player.
        if (snapPending || Engine.scene.player.state == 25) {
            playerX = targetTileX + (viewWidth >> 1);
            playerY = targetTileY + (viewHeight >> 1);
        }
        for (int index = 0; index < count; index++) {
            Path seg;
            if ((seg = (Path)actors[index]).kind != 3) {
                continue;
            }
            Point start = seg.points[0];
            Point end = seg.points[1];
            int dxSeg = end.x - start.x;
            int dySeg = end.y - start.y;
            // Segments wider than tall act as floors: only those spanning the reference x and
            // lying at or below it count, ranked by vertical gap.
            if ((dxSeg < 0 ? -dxSeg : dxSeg) > (dySeg < 0 ? -dySeg : dySeg)) {
                if ((start.x <= playerX && playerX <= end.x) || (end.x <= playerX && playerX <= start.x)) {
                    int yOnLine = start.y + ((playerX - start.x) * (end.y - start.y)) / (end.x - start.x);
                    int dist;
                    if (playerY <= yOnLine && (dist = yOnLine - playerY) < yDist) {
                        yDist = dist;
                        yIndex = index;
                    }
                }
                continue;
            }
            // Segments at least as tall as wide act as side walls: one with dySeg > 0 counts when
            // the reference is on or right of it, any other when the reference is on or left of
            // it.
            if ((start.y <= playerY && playerY <= end.y) || (end.y <= playerY && playerY <= start.y)) {
                int xOnLine = start.x + ((playerY - start.y) * (end.x - start.x)) / (end.y - start.y);
                int dist;
                if ((dist = playerX - xOnLine) < 0) {
                    dist = -dist;
                }
                if (dySeg > 0) {
                    if (playerX >= xOnLine && dist < posDist) {
                        posDist = dist;
                        posIndex = index;
                    }
                } else if (playerX <= xOnLine && dist < negDist) {
                    negDist = dist;
                    negIndex = index;
                }
            }
        }

        if (negIndex != -1) {
            Point start = ((Path)actors[negIndex]).points[0];
            Point end = ((Path)actors[negIndex]).points[1];
            int dxSeg = end.x - start.x;
            int dySeg = end.y - start.y;
            // The sign of this cross product tells which side of the wall the view's bottom-right
            // corner is on; when negative, targetTileX moves so the right edge meets the line at
            // the bottom edge's height.
            if ((targetTileX + viewWidth - start.x) * dySeg - (targetTileY + viewHeight - start.y) * dxSeg < 0) {
                targetTileX = (short)(start.x + ((targetTileY + viewHeight - start.y) * dxSeg) / dySeg - viewWidth);
            }
        }
        if (yIndex != -1) {
            Point start = ((Path)actors[yIndex]).points[0];
            Point end = ((Path)actors[yIndex]).points[1];
            int dxSeg = end.x - start.x;
            int dySeg = end.y - start.y;
            // Same test with the bottom-left corner; the view is raised so its bottom edge meets
            // the floor line at its left edge, and returning skips the left-wall check.
            if ((targetTileX - start.x) * dySeg - (targetTileY + viewHeight - start.y) * dxSeg < 0) {
                targetTileY = (short)(start.y + ((targetTileX - start.x) * dySeg) / dxSeg - viewHeight);
                return;
            }
        }
        // Runs last, so when both side walls apply this correction decides targetTileX, unless the
        // floor correction has already returned.
        if (posIndex != -1) {
            Point start = ((Path)actors[posIndex]).points[0];
            Point end = ((Path)actors[posIndex]).points[1];
            int dxSeg = end.x - start.x;
            int dySeg = end.y - start.y;
            // Tests the top-left corner and places the left edge on the wall line at the top
            // edge's height.
            if ((targetTileX - start.x) * dySeg - (targetTileY - start.y) * dxSeg < 0) {
                targetTileX = (short)(start.x + ((targetTileY - start.y) * dxSeg) / dySeg);
                return;
            }
        }
    }

    private void applyShake(int elapsed) {
        // The offset is added on every call, not once per window. Example: shakeX 8 gives 8, -4,
        // 2, -1, then 0 over successive windows, since -1 negated is 1 and 1 >> 1 is 0.
        shakeTime += elapsed;
        if (shakeX != 0) {
            tileX += shakeX;
            if (shakeTime > 40) {
                shakeX = (short)-shakeX;
                shakeX >>= 1;
            }
        }
        if (shakeY != 0) {
            tileY += shakeY;
            if (shakeTime > 40) {
                shakeY = (short)-shakeY;
                shakeY >>= 1;
            }
        }
        if (shakeTime > 40) {
            shakeTime = 0;
        }
    }

    public final void saveState() {
        // Only the corner, minimum bounds and view size are saved; pixelX/pixelY and the target
        // are not.
        savedTileX = tileX;
        savedTileY = tileY;
        savedBoundsMinX = boundsMinX;
        savedBoundsMinY = boundsMinY;
        savedViewWidth = viewWidth;
        savedViewHeight = viewHeight;
    }

    public final void setBounds(short tx, short ty, short vw, short vh, short minX, short minY) {
        // Writes tileX/tileY without touching pixelX/pixelY or the target, so the next moving step
        // rebuilds tileX/tileY from the old fixed-point values.
        tileX = tx;
        tileY = ty;
        viewWidth = vw;
        viewHeight = vh;
        boundsMinX = minX;
        boundsMinY = minY;
    }

    public final void restoreState() {
        // Restores the values written by saveState, or zeros if saveState never ran.
        tileX = savedTileX;
        tileY = savedTileY;
        boundsMinX = savedBoundsMinX;
        boundsMinY = savedBoundsMinY;
        viewWidth = savedViewWidth;
        viewHeight = savedViewHeight;
    }

    public final void setShake(short x, short y) {
        shakeX = x;
        shakeY = y;
        // Restarting the timer gives the new shake a full window before its first flip, which
        // comes once shakeTime exceeds 40.
        shakeTime = 0;
    }
}
