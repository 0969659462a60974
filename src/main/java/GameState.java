/**
 * One loaded level: its objects by layer (layer = object type), the camera, the effects and the
 * values of the level file's header.
 */
public final class GameState {

	public Player player;
	public Camera camera;
	/**
	 * Scene mode; it picks how the camera follows the player.
	 */
	public int mode;
	/**
	 * layers[t] holds counts[t] objects of type t; the rest of the array is null.
	 */
	public Character[][] layers = new Character[10][];
	public short[] counts = new short[10];
	public int[] timers = new int[10];
	public EffectSystem effectSystem = new EffectSystem();
	public Sparkle sparkle = new Sparkle();
	public int stageCount;
	public int stageTime;
	public short[] stageColors;
	public byte[] stageIcons;
	public short mapHeight;
	public short areaX;
	public short areaY;
	public Route route;
}
