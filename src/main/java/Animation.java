/**
 * One entry of the animation table: the sprite sheet, the frame table (frame lists by animation
 * number), the collision box around the owner's position, the maximum health and the numbers of
 * the four standard animations.
 */
public final class Animation {

	public SpriteSheet spriteSheet;
	/**
	 * Every loaded animation shares Game.defaultFrameTable, so editing one row changes it for
	 * every object.
	 */
	public byte[][] frameTable;
	public short boxLeft;
	public short boxTop;
	public short boxRight;
	public short boxBottom;
	public byte maxHealth;
	public byte idleAnim;
	public byte moveAnim;
	public byte attackAnim;
	public byte deathAnim;
}
