import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen-space particles. Each one is {x, y, vx, vy, age, life, size}, with x/y in 1/1000
 * pixels and vx/vy in pixels per 1000 time units.
 */
public final class EffectSystem {

	public Vector particles = new Vector();

	/**
	 * Spawns count particles at x/y flying off in random directions at up to speed pixels per
	 * 1000 time units, each living life time units. The art is missing, so frame is not drawn:
	 * a particle is a square shrinking from size as it ages.
	 */
	public final void spawn(int x, int y, int count, int speed, int life, int frame, int size) {
		for (int i = 0; i < count; i++) {
			// Only the velocity is random, so all particles of one spawn start on the same point.
			particles.addElement(new int[] { x * 1000, y * 1000, Game.random(-speed, speed), Game.random(-speed, speed), 0, life, size });
		}
	}

	public final void update(int dt) {
		// Walks backwards so that removing an element does not skip the next one.
		for (int i = particles.size() - 1; i >= 0; i--) {
			int[] p = (int[]) particles.elementAt(i);
			p[0] += p[2] * dt;
			p[1] += p[3] * dt;
			p[4] += dt;
			if (p[4] >= p[5]) {
				particles.removeElementAt(i);
			}
		}
	}

	public final void draw(Graphics g) {
		g.setColor(0xffd040);
		for (int i = 0; i < particles.size(); i++) {
			int[] p = (int[]) particles.elementAt(i);
			// Shrinks linearly: size 6, life 500, age 250 gives side 3. A life of 0 divides by
			// zero.
			int side = p[6] * (p[5] - p[4]) / p[5];
			g.fillRect(p[0] / 1000 - side / 2, p[1] / 1000 - side / 2, side, side);
		}
	}
}
