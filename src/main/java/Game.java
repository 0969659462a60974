import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it loads the saved or first level and hands it to the Engine
 * canvas. It also holds the tables read from the data files (sprite sheets, frame table,
 * animations, texts) and the calls the game objects make for text, sound and randomness.
 */
public final class Game extends MIDlet {

	public static GameState current;
	public static SpriteSheet[] sprites;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * 0 while the level plays; another screen stops the level's step.
	 */
	public static int screen;
	public static byte[][] defaultFrameTable;
	public static String messageText;
	public static int messageTime;

	private static Animation[][] animations;
	private static Hashtable texts;
	private static Random random = new Random();
	private static Display display;
	/**
	 * The data file being read, and the read position in it.
	 */
	private static String data;
	private static int dataPos;

	protected void startApp() {
		// startApp runs again after a pause; the loaded level and the running loop are kept.
		if (current != null) {
			return;
		}
		display = Display.getDisplay(this);
		// The Engine is made first, so the screen size is set before the level and camera load.
		Engine engine = new Engine();
		start();
		display.setCurrent(engine);
		// The loop starts only once a level exists, because step reads Engine.scene.
		new Thread(engine).start();
	}

	protected void pauseApp() {
		SaveState.copyFromGame();
	}

	protected void destroyApp(boolean unconditional) {
		SaveState.copyFromGame();
	}

	/**
	 * Loads the saved level, else the first, and restores the save when it is of that level.
	 */
	public static void start() {
		new SaveState();
		SaveState.loadFromStore();
		loadLevel(SaveState.indexOfLevel(SaveState.stateTag));
		SaveState.copyToGame();
		SaveState.copyTimersToGame();
		// The camera resets last, after the saved values are applied.
		current.camera.reset();
	}

	public static void setScreenSize(int width, int height) {
		// Engine and Game each keep the size, and both are set here.
		screenWidth = Engine.displayWidth = width;
		screenHeight = Engine.displayHeight = height;
	}

	/**
	 * Reads the level levelOrder[index] from /levelID.txt: the header, the walker's route and the
	 * objects, each made by its type into layer type. README.md gives the layout.
	 */
	public static void loadLevel(int index) {
		// The tables load once, with the first level; later levels reuse them.
		if (sprites == null) {
			loadTables();
		}
		Engine.stageIndex = index;
		Engine.stateId = Engine.levelOrder[index];
		// Level ids come from levelOrder. With the default order { 0 }, only index 0 is valid.
		open("/level" + Engine.stateId + ".txt");
		GameState s = new GameState();
		// All three references switch to the new state together.
		current = Engine.scene = Engine.level = s;
		s.camera = Engine.viewCamera = new Camera();
		// Loading a level always returns to play.
		screen = 0;
		s.mode = readInt();
		s.mapHeight = (short) readInt();
		s.areaX = (short) readInt();
		s.areaY = (short) readInt();
		s.stageCount = readInt();
		s.stageTime = readInt();
		// stageCount + 1 entries: 3 stages read 4 colour and icon pairs.
		s.stageColors = new short[s.stageCount + 1];
		s.stageIcons = new byte[s.stageCount + 1];
		for (int i = 0; i <= s.stageCount; i++) {
			s.stageColors[i] = (short) readInt();
			s.stageIcons[i] = readByte();
		}
		Route route = s.route = new Route();
		route.waypointCount = readInt();
		route.waypoints = new Point[route.waypointCount];
		// One duration per waypoint, the last one included.
		route.segmentDurations = new int[route.waypointCount];
		for (int i = 0; i < route.waypointCount; i++) {
			route.waypoints[i] = new Point();
			route.waypoints[i].x = (short) readInt();
			route.waypoints[i].y = (short) readInt();
			route.segmentDurations[i] = readInt();
		}
		int count = readInt();
		// Every layer gets room for all objects, since any one layer may hold them all.
		Entity[] objects = new Entity[count];
		for (int i = 0; i < s.layers.length; i++) {
			s.layers[i] = new Character[count];
		}
		for (int i = 0; i < count; i++) {
			byte type = readByte();
			short x = (short) readInt();
			short y = (short) readInt();
			byte direction = readByte();
			Entity e;
			// Types 2, 3, 5, 6 and 9 all become SegmentedEnemy. Each object goes into the layer of
			// its type, so types must be 0-9.
			switch (type) {
			case 0:
				// A level needs a type-0 object, since step reads the player every frame; a second
				// one replaces the first.
				e = s.player = new Player(x, y, direction);
				break;
			case 1:
				e = new Monster(x, y, direction);
				break;
			case 4:
				e = new Crate(x, y, direction);
				break;
			case 7:
				e = new Path(x, y, direction);
				break;
			case 8:
				e = new BonusPickup(x, y, direction);
				break;
			default:
				e = new SegmentedEnemy(x, y, direction);
			}
			e.links = new int[readInt()];
			for (int j = 0; j < e.links.length; j++) {
				// Layer 7, entry 3 packs to 0x7003. An entry over 4095 spills into the layer bits.
				e.links[j] = readInt() << 12 | readInt();
			}
			// Each type reads its own fields after the links, in file order.
			e.readState();
			s.layers[type][s.counts[type]++] = e;
			objects[i] = e;
		}
		// Links may point forward, so objects reset only once all of them exist.
		for (int i = 0; i < count; i++) {
			objects[i].reset();
		}
	}

	/**
	 * Reads /tables.txt (sprite sheets, the frame table, the animations) and /texts.txt.
	 */
	private static void loadTables() {
		open("/tables.txt");
		sprites = Engine.sprites = new SpriteSheet[readInt()];
		for (int i = 0; i < sprites.length; i++) {
			SpriteSheet sheet = sprites[i] = new SpriteSheet();
			sheet.id = i;
			sheet.frameWidths = new short[readInt()];
			sheet.frameHeights = new short[sheet.frameWidths.length];
			// Every frame first gets the default size; each run then overwrites frames
			// first..last, both included.
			setFrameSizes(sheet, 0, sheet.frameWidths.length - 1, readInt(), readInt());
			for (int runs = readInt(); runs > 0; runs--) {
				setFrameSizes(sheet, readInt(), readInt(), readInt(), readInt());
			}
		}
		defaultFrameTable = new byte[readInt()][];
		for (int i = 0; i < defaultFrameTable.length; i++) {
			defaultFrameTable[i] = new byte[readInt()];
			for (int j = 0; j < defaultFrameTable[i].length; j++) {
				defaultFrameTable[i][j] = readByte();
			}
		}
		animations = new Animation[10][8];
		for (int i = readInt(); i > 0; i--) {
			// The index is type then kind, with type under 10 and kind under 8. Pairs the file
			// leaves out stay null, and an object whose type has no kind 0 gets a null animation.
			Animation a = animations[readInt()][readInt()] = new Animation();
			a.spriteSheet = sprites[readInt()];
			a.frameTable = defaultFrameTable;
			a.boxLeft = (short) readInt();
			a.boxTop = (short) readInt();
			a.boxRight = (short) readInt();
			a.boxBottom = (short) readInt();
			a.maxHealth = readByte();
			a.idleAnim = readByte();
			a.moveAnim = readByte();
			a.attackAnim = readByte();
			a.deathAnim = readByte();
		}
		open("/texts.txt");
		texts = new Hashtable();
		while (dataPos < data.length()) {
			int id = readInt();
			// readInt stopped at the white space after the id, so the text runs from there to the
			// line end.
			int end = data.indexOf('\n', dataPos);
			if (end < 0) {
				end = data.length();
			}
			texts.put(new Integer(id), data.substring(dataPos, end).trim());
			// dataPos lands on the newline, which the next readInt skips as white space.
			dataPos = end;
		}
	}

	private static void setFrameSizes(SpriteSheet sheet, int first, int last, int width, int height) {
		for (int i = first; i <= last; i++) {
			sheet.frameWidths[i] = (short) width;
			sheet.frameHeights[i] = (short) height;
		}
	}

	private static void open(String name) {
		try {
			// A file that does not exist yields null; the read then throws and becomes the
			// RuntimeException below.
			InputStream in = Game.class.getResourceAsStream(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b = in.read(); b != -1; b = in.read()) {
				bytes.write(b);
			}
			in.close();
			// Trimmed so the text loop's dataPos < length check ends right after the last entry.
			data = new String(bytes.toByteArray(), "UTF-8").trim();
			dataPos = 0;
		} catch (Exception e) {
			throw new RuntimeException("cannot read " + name);
		}
	}

	/**
	 * The next number of the data file being read; white space separates numbers and # starts a
	 * comment that runs to the end of the line.
	 */
	public static int readInt() {
		// Reading past the last number throws StringIndexOutOfBoundsException, so a file must hold
		// exactly the numbers asked for.
		while (data.charAt(dataPos) <= ' ' || data.charAt(dataPos) == '#') {
			if (data.charAt(dataPos) == '#') {
				// Jumps to the newline; the increment below steps past it.
				dataPos = data.indexOf('\n', dataPos);
			}
			dataPos++;
		}
		int start = dataPos;
		while (dataPos < data.length() && data.charAt(dataPos) > ' ') {
			dataPos++;
		}
		// A leading minus is accepted; any other non-digit throws NumberFormatException.
		return Integer.parseInt(data.substring(start, dataPos));
	}

	public static byte readByte() {
		// Keeps the low 8 bits: 200 reads back as -56.
		return (byte) readInt();
	}

	public static Animation getAnimation(byte type, byte kind) {
		return animations[type][kind];
	}

	public static String getText(int id) {
		// null for an id that was never loaded or set.
		return (String) texts.get(new Integer(id));
	}

	public static void setText(int id, String text) {
		// Texts load only once, so an override lasts across level changes.
		texts.put(new Integer(id), text);
	}

	/**
	 * Shows text textId for time units. The placeholder screen has one message line, so the
	 * placement arguments are not used.
	 */
	public static void showMessage(int time, int textId, int x, int y, int icon) {
		messageText = getText(textId);
		messageTime = time;
	}

	public static void setScreen(int id) {
		screen = id;
	}

	/**
	 * A random number from min to max, both included.
	 */
	public static int random(int min, int max) {
		// max must not be below min. random(-3, 3) gives one of 7 values, and min equal to max
		// always gives min.
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * Plays cue tone id.
	 */
	public static void signal(int id) {
		// Cue 5 plays note 77 for 100 ms.
		playTone(SaveState.soundEnabled, 72 + id, 100);
	}

	/**
	 * Plays event jingle id.
	 */
	public static void triggerEvent(int id) {
		// Event 2 plays note 62 for 400 ms.
		playTone(SaveState.musicEnabled, 60 + id, 400);
	}

	/**
	 * A short vibration.
	 */
	public static void signalBack() {
		// display is null before startApp, so until then the call does nothing.
		if (SaveState.vibrationEnabled && display != null) {
			display.vibrate(100);
		}
	}

	private static void playTone(boolean enabled, int note, int duration) {
		if (enabled) {
			try {
				// Volume 80 on the 0-100 scale of Manager.playTone.
				Manager.playTone(note, duration, 80);
			} catch (Exception e) {
				// A phone that cannot play stays silent.
			}
		}
	}
}
