/**
 * The player, walked by the arrow keys. x/y hold the position in 1/64 pixels and speed is in
 * pixels per 64 time units.
 */
public final class Player extends Entity {

	/**
	 * Interacting with an enemy through the path walker.
	 */
	static final byte STATE_INTERACTING = 29;
	/**
	 * Caught by a monster.
	 */
	static final byte STATE_CAUGHT = 15;

	public int money;
	public int score;
	public byte energy;
	public byte ammo;
	public boolean flagD;
	public boolean flagE;
	public boolean flagF;
	public boolean flagG;
	public int x;
	public int y;
	public int moveX;
	public int moveY;
	public int speed = 4;
	public short groundY;
	public Entity target;
	public Entity focus;
	public Entity carried;
	public int startX;
	public int startY;
	public int endX;
	public int endY;

	public Player(short x, short y, byte direction) {
		super(x, y, direction, (byte) 0);
		// Kept in 1/64 pixels: x 100 is stored as 6400.
		this.x = x << 6;
		this.y = y << 6;
		groundY = y;
	}

	/**
	 * The level file gives the starting health.
	 */
	public final void readState() {
		health = Game.readByte();
	}

	public final void update(int dt) {
		moveX = 0;
		moveY = 0;
		// While interacting or caught, the player stands still and moveX/moveY stay 0.
		if (state == STATE_INTERACTING || state == STATE_CAUGHT) {
			return;
		}
		if (Engine.isKeyPressed(Engine.KEY_LEFT)) {
			moveX--;
		}
		if (Engine.isKeyPressed(Engine.KEY_RIGHT)) {
			moveX++;
		}
		if (Engine.isKeyPressed(Engine.KEY_UP)) {
			moveY--;
		}
		if (Engine.isKeyPressed(Engine.KEY_DOWN)) {
			moveY++;
		}
		if (moveX == 0 && moveY == 0) {
			// With no input, the facing stays as it was.
			return;
		}
		// Speed 4 over 50 units moves 200/64, about 3 pixels. A diagonal moves that much on both
		// axes.
		x += moveX * speed * dt;
		y += moveY * speed * dt;
		// Only posX loses the fraction; x keeps it for later steps.
		posX = (short) (x >> 6);
		posY = (short) (y >> 6);
		direction = directionTo(moveX, moveY);
	}

	/**
	 * The facing for a vector: 0 right-up, 1 left-down, 2 left-up, 3 right-down, as the camera
	 * reads it.
	 */
	public final byte directionTo(int dx, int dy) {
		return (byte) Camera.quadrantOf(dx, dy);
	}
}
