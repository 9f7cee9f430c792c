package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Base for a map scene: loads tiles, sprites and actors, runs actor logic and the event queue, and
 * draws the view with camera, weather and minimap. Subclasses supply resources, event handling and
 * overlays.
 */
public abstract class GameScene {
	// ─── Static Data ─────────────────────────────────────────────────────
	/** Weather variation value, picked whenever weatherTimer runs out. */
	private static int fadeMode;
	/** Countdown for the weather variation (states 5 and 6). */
	private static int weatherTimer;
	/** Flags storage: one short per scene (bitmask for chest states). */
	private static short[] flags = new short[100];

	// Screen-shake offsets applied to cameraX during state 3
	private static int[] shakeOffsets = { 3, -3 };

	// Color palette used for the zone name: white, black
	private static int[] transparentColors = { 0xFFFFFF, 0 };

	// ── Particle system shared by state 5 and state 6
	private static int[] particleX = new int[120];
	private static int[] particleY = new int[120];
	private static int[] fadeTimer = new int[120];
	private static int[] particleSpeed = new int[120];
	/**
	 * State 5: 0 = short streak, otherwise a long streak; state 6: non-zero
	 * = point, 0 = 1x1 rectangle.
	 */
	private static byte[] particleKind = new byte[120];
	/** Lazy-init flag for state 5 particles. */
	private static boolean rainInit = false;
	/** Lazy-init flag for state 6 particles. */
	private static boolean leavesInit = false;
	/** When true, particles move each frame. */
	private static boolean animateParticles = true;
	/** Number of particles used in state 5. */
	private static int particleCount = 20;
	/** RNG used for particle randomization. */
	private static Random random = new Random();

	// Whether the minimap panel is expanded (vs shown as a small toggle
	// button)
	boolean minimapVisible;
	/** Minimap top-left X position on screen */
	private int minimapX;
	/** Minimap top-left Y position on screen */
	private int minimapY;
	/** Rendered minimap bitmap (tile map + outline) */
	private GameImage minimapImage;
	/** Small expand/collapse toggle icon */
	private GameImage iconImage;
	/**
	 * Map display markers: index 0 = player marker, 1 = marker for
	 * interactive actors.
	 */
	public Actor[] mapMarkers;
	/** Scratch slots, cleared by clearTempBuffer(). */
	public Object[] tempBuffer;
	// Maps each party ownership ID to its actor in this scene
	private Actor[] actorSlots;
	public TileMap level;
	private ObjectList eventQueue;
	int sceneId;
	public int cameraX;
	public int cameraY;
	public int targetX;
	public int targetY;
	private int screenWidth;
	private int screenHeight;
	private int marginX;
	private int marginY;
	public int mapWidth;
	public int mapHeight;
	private int maxCameraX;
	private int maxCameraY;
	public boolean needsCameraSnap;
	public int cameraSpeed;
	/** The scene's primary player actor (layer == 1) */
	Actor player;
	/** The actor the camera follows. Set to the player on load. */
	Actor cameraFocus;
	/** All actors in the scene (loaded from scene.dat). */
	Actor[] actors;
	/** Total count of actors in this scene. */
	public int actorCount;
	/**
	 * Per-frame buffer of onscreen actors, sorted by (group, posY+boxBottom)
	 * for Z-ordered rendering.
	 */
	public Actor[] visibleActors;
	/** Number of actors visible in the current frame. */
	public int visibleCount;
	/** Animation set for all actors in this scene (loaded from sprite.dat). */
	private Animation[] sprites;
	// Cleared once the camera has reached its target.
	public boolean cameraMoving;

	int state;
	int letterbox;

	/**
	 * The tile map is created here but only read in loadScene.
	 */
	public GameScene(int id) {
		// State 1/2 = tiles hidden (2 draws only the player), 3 = screen
		// shake, 4 = blank screen, 5/6 = weather particles.
		state = 0;
		// Height of the black bars at top and bottom (0 = none)
		letterbox = 0;
		minimapVisible = true;
		cameraSpeed = 8;
		tempBuffer = new Object[3];
		eventQueue = new ObjectList();
		actorSlots = new Actor[5];
		sceneId = id;
		level = new TileMap(id);
	}

	// Reads the per-scene flags from a save.
	public static void loadFlags(DataInputStream dis) throws IOException {
		// Reads exactly 100 shorts, in the same order saveFlags writes them.
		for (int i = 0; i < flags.length; ++i)
			flags[i] = dis.readShort();
	}

	// Writes the per-scene flags to a save.
	public static void saveFlags(DataOutputStream dos) throws IOException {
		for (int i = 0; i < flags.length; ++i)
			dos.writeShort(flags[i]);
	}

	// Drops all cached sprite animations.
	public static void clearSpriteCache() {
		if (Animation.cache == null)
			return;
		for (int i = 0; i < Animation.cache.length; i++)
			Animation.cache[i] = null;
	}

	private void updateActors() {
		// Iterate all actors for AI, player input, or trigger checks.
		for (int i = 0; i < actorCount; ++i) {
			// Followers (source set by linkActors) are moved by updateFollowers, so this loop only
			// drives leaders and non-party actors.
			var a = actors[i];
			// Skip actors that are disabled or currently following another
			// actor.
			if (!a.active || a.source != null)
				continue;
			// ─── PLAYER INPUT ───────────────────────────────────
			if (a == GameWorld.getScene().player) {
				// Player actor; read arrow keys for movement input.
				a.velocityY = a.velocityX = 0;
				// Checks are exclusive in the order up, down, left, right, so the player never
				// moves diagonally.
				if (GameScreen.isMaskSet(1) || GameScreen.isKeyPressed(1)) {
					// Up key — walk upward.
					a.velocityX = 0;
					a.velocityY = -a.speed;
					a.loop = true;
					a.setAction(4, false);
				} else if (GameScreen.isMaskSet(2) || GameScreen.isKeyPressed(2)) {
					// Down key — walk downward.
					a.velocityX = 0;
					a.velocityY = +a.speed;
					a.loop = true;
					a.setAction(5, false);
				} else if (GameScreen.isMaskSet(8) || GameScreen.isKeyPressed(8)) {
					// Left key — walk left.
					a.velocityY = 0;
					a.velocityX = -a.speed;
					a.loop = true;
					a.setAction(6, false);
				} else if (GameScreen.isMaskSet(4) || GameScreen.isKeyPressed(4)) {
					// Right key — walk right.
					a.velocityY = 0;
					a.velocityX = +a.speed;
					a.loop = true;
					a.setAction(7, false);
				} else {
					// No directional input.
					a.cycleAction();
				}
				// Update and collision run only while a direction is held; a standing player just
				// cycles its action.
				if (a.velocityX != 0 || a.velocityY != 0) {
					a.update();
					a.moveWithCollision(true);
				}
			} else if (a.layer > 8) {
				// Interactive actor: fires its event when the action key is
				// pressed while touching the player.
				var p = GameWorld.getScene().player;
				if (Actor.overlaps(a, p, true) && GameScreen.isMaskSet(256)) {
					short triggerId = a.extra[0];
					GameWorld.getScene().pushPair(3, triggerId);
				}
			} else if (a.layer == 8) { // Treasure chest.
				var player = GameWorld.getScene().player;
				if (Actor.overlaps(a, player, false)) {
					// actionId 0 is a closed chest; opening sets action 1, and later presses only
					// show the empty-chest notice.
					if (a.actionId == 0) {
						if (GameScreen.isMaskSet(256)) {
							short itemId = a.extra[1];
							short flagIdx = a.extra[0];
							// State 1 - open chest
							a.setAction(a.actionId + 1, false);
							var scene = GameWorld.getScene();
							// Each scene's short holds one bit per chest, so extra[0] indexes
							// 0..15; loadScene reads the same bit back to start opened chests at
							// action 1.
							flags[scene.sceneId] |= (short) (1 << flagIdx);
							var item = new Item(itemId, 1);
							GameWorld.getWorldState().addItem(item);
							// Display "obtained" message.
							GameMenu.showNotice("获得" + item.name);
						}
					} else {
						if (GameScreen.isMaskSet(256)) {
							GameMenu.showNotice("宝箱是空的");
						}
					}
				}

			} else {
				switch (a.layer) {
					case 4: {
						// Conditional event: fires when the script variable
						// matches the expected value.
						var player = GameWorld.getScene()
								.getPlayer();
						if (Actor.overlaps(a, player, false)) {
							if (a.actionId == 0) {
								short eventId = a.extra[0];
								short variableId = a.extra[1];
								short matchValue = a.extra[2];

								// extra[1] indexes ScriptEngine.variables; the trigger is pushed
								// on every update while the player overlaps, the action is 0 and
								// the value matches.
								if (ScriptEngine.variables[variableId] == matchValue) {
									GameWorld.getScene().pushPair(3, eventId);
								}
							}
						}
						break;
					}
					case 6: { // Scene change portal.
						var player = GameWorld.getScene().getPlayer();
						if (Actor.overlaps(a, player, false)) {
							// Transition to the target scene.
							GameWorld.requestScene(a.extra[0], a.extra[1],
									a.extra[2]);
						}
						break;
					}
					case 0: // Enemy AI — switches between patrol and chase
							// modes.
						if (!a.visible) {
							// Respawn timer — waiting before re-activating.
							a.velocityX = 0;
							a.velocityY = 0;
							a.elapsed++;
							// An enemy stays hidden for 400 updates after it vanishes, then
							// reappears where it stopped.
							if (a.elapsed >= 400)
								a.visible = true;
							break;
						}
						a.update();

						// Soft wall constraint: clamp to patrol bounds.
						if (!a.enabled) {
							// Clamping while not chasing puts an enemy that overshoots exactly on
							// a bound, which the equality turn-around at the end of the patrol
							// branch relies on.
							a.posX = SoundTools.clamp(a.posX, a.patrolLeft,
									a.patrolRight);
							a.posY = SoundTools.clamp(a.posY, a.patrolTop,
									a.patrolBottom);
						}

						// Hard wall constraint: reverse on collision.
						if (a.moveWithCollision(false))
							if (a.moveHorizontal)
								a.velocityX = -a.velocityX;
							else
								a.velocityY = -a.velocityY;

						// If the enemy touches the player, either start a
						// battle or avoid the encounter.
						if (a.visible && Actor.overlaps(a,
								GameWorld.getScene().player,
								false)) {
							// Here the enemy hides, restarting the 400-update count, and a value 4
							// event is queued with 1 gold instead of a battle.
							if (GameWorld.getRecordStore().isSwallowing()) {
								// Enemy vanishes for a while instead of
								// fighting.
								a.elapsed = 0;
								a.visible = false;
								GameWorld.getScene().pushValue(4);
								GameWorld.getWorldState().changeGold(1);
							} else {
								// Push a battle-start event.
								GameWorld.getScene().pushPair(2, a.actorId);
							}
						} else {
							// AI detection: enemy looks for the player in
							// a threat box surrounding the enemy.
							var player = GameWorld.getScene()
									.getPlayer();

							int ax = a.posX;
							int ay = a.posY;

							int threatL = ax + a.stateA;
							int threatT = ay + a.stateB;
							int threatR = ax + a.stateWalk;
							int threatB = ay + a.stateIdle;

							int px = player.posX;
							int py = player.posY;
							int playerL = px + player.boxLeft;
							int playerT = py + player.boxTop;
							int playerR = px + player.boxRight;
							int playerB = py + player.boxBottom;

							boolean playerInThreat = SoundTools.intersects(
									threatL, threatT, threatR, threatB, playerL,
									playerT, playerR, playerB);
							if (playerInThreat) {
								// PLAYER SPOTTED! Switch to CHASE MODE
								if (!a.enabled) {
									a.enabled = true;
									// Expand detection box by 3/2
									a.stateA *= 3;
									a.stateB *= 3;
									a.stateWalk *= 3;
									a.stateIdle *= 3;
									a.stateA /= 2;
									a.stateB /= 2;
									a.stateWalk /= 2;
									a.stateIdle /= 2;
									a.speed = 6; // Chase speed is 3x patrol
													// speed
								}

								// Recalculate chase direction each frame.
								int dx = a.posX
										- GameWorld.getScene()
												.getPlayer().posX;
								int dy = a.posY
										- GameWorld.getScene()
												.getPlayer().posY;

								// Distribute speed proportional to each axis
								// distance. The negation ensures the enemy
								// moves TOWARD the player (not away).
								int absdx = Math.abs(dx);
								int absdy = Math.abs(dy);
								int xs = a.speed;
								int ys = a.speed;
								if (absdx != 0 || absdy != 0) {
									// Guard against division by zero when enemy
									// exactly on player.
									xs = a.speed * absdx / (absdx + absdy);
									ys = a.speed - xs;

								}

								// dx is enemy minus player, so a positive dx means the player is
								// to the left and the velocity must be negative.
								a.velocityX = (dx > 0 ? -1 : 1) * xs;
								a.velocityY = (dy > 0 ? -1 : 1) * ys;
								// Leaves the switch here so a chasing enemy skips the patrol
								// turn-around below.
								break;

							} else if (a.enabled) {
								// ENEMY RETURNING TO PATROL MODE
								a.enabled = false;
								// Shrink detection box to 2/3
								a.stateA <<= 1;
								a.stateB <<= 1;
								a.stateWalk <<= 1;
								a.stateIdle <<= 1;
								a.stateA /= 3;
								a.stateB /= 3;
								a.stateWalk /= 3;
								a.stateIdle /= 3;
								a.speed = 2; // Reset to patrol speed
								a.randomizePatrol();
							}
							// Turn around at the ends of the patrol range.
							if (a.moveHorizontal)
								if (a.posX == a.patrolLeft
										|| a.posX == a.patrolRight)
									a.velocityX = -a.velocityX;
								else
									;
							else if (a.posY == a.patrolTop
									|| a.posY == a.patrolBottom)
								a.velocityY = -a.velocityY;
						}

				}
			}
		}
	}

	private void updateFollowers() {
		byte[] ownerships = GameWorld.getOwnedIds();
		for (int i = 0; i < ownerships.length; i++) {
			byte ownership_id = ownerships[i];
			// Ownership ids index actorSlots, so they must be 0..4; a null slot or a member with
			// no source (the leader) is skipped.
			if (actorSlots[ownership_id] == null
					|| actorSlots[ownership_id].source == null)
				continue;
			var actor = actorSlots[ownership_id];
			if (!actor.visible) {
				actor.visible = true;
				actor.attachTo(actor.source);
				// Snap follower's visual to leader's current action.
				actor.playAction(actor.source.actionId % 8);
			}

			// Two-slot ring: tick is the write index, timer the read index. The first two calls
			// only record, so the follower replays the leader's state from two moving frames
			// earlier.
			if (actor.elapsed < 2) {
				// Fill the position history until two entries are buffered.
				actor.slots[actor.tick][0] = actor.source.posX;// x
				actor.slots[actor.tick][1] = actor.source.posY;// y
				actor.slots[actor.tick][2] = actor.source.group;// group
				actor.slots[actor.tick][3] = actor.source.actionId
						% 8;// actionId
				actor.slots[actor.tick][4] = actor.source.loop ? 1 : 0;// loop
				actor.tick = (actor.tick + 1) % 2;
				actor.elapsed++;
			} else { // replay the buffered leader state
				// When the leader stands still, neither index moves, so the follower halts in
				// place and the two-frame gap survives the pause.
				actor.velocityX = actor.source.velocityX;
				actor.velocityY = actor.source.velocityY;
				// Leader is standing still this frame.
				if (actor.source.velocityX == 0 && actor.source.velocityY == 0) {
					actor.cycleAction();
					continue;
				}
				actor.posX = actor.slots[actor.timer][0];// x
				actor.posY = actor.slots[actor.timer][1];// y
				actor.group = actor.slots[actor.timer][2];// group
				actor.loop = actor.slots[actor.timer][4] == 1;
				actor.playAction(actor.slots[actor.timer][3]);// actionId
				// store the leader's current state
				actor.slots[actor.tick][0] = actor.source.posX;// x
				actor.slots[actor.tick][1] = actor.source.posY;// y
				actor.slots[actor.tick][2] = actor.source.group;// group
				actor.slots[actor.tick][3] = actor.source.actionId
						% 8;// actionId
				actor.slots[actor.tick][4] = actor.source.loop ? 1 : 0;// loop
				actor.tick = (actor.tick + 1) % 2;
				actor.timer = (actor.timer + 1) % 2;
			}

		}
	}

	public static void clearFlags() {
		for (int i = 0; i < flags.length; ++i)
			flags[i] = 0;
	}

	// ========================== Event Queue ===============================
	// Events pushed while handling one are processed in the same loop.
	private boolean runEvents() {
		boolean noFurtherEvents = eventQueue.size == 0;
		boolean playerTriggeredEvent = false;
		while (!noFurtherEvents) {
			// Pops from the end, so the queue runs last-in first-out, and events pushed by
			// onEventData are picked up in this same loop. The slot is nulled so the popped array
			// is not kept referenced.
			Object next = eventQueue.elements[--eventQueue.size];
			eventQueue.elements[eventQueue.size] = null;
			var nextEvt = (int[]) next;
			// Type 3 events are pushed by interactive actors and conditional triggers; the return
			// reports whether any ran.
			boolean isPlayerEvent = nextEvt[0] == 3;
			if (isPlayerEvent)
				playerTriggeredEvent = true;
			onEventData(nextEvt);
			noFurtherEvents = eventQueue.size == 0;
		}
		return playerTriggeredEvent;
	}

	// =====================================================================

	public abstract Object loadResource(String file_name);

	// ====================== Scene Loading =================================
	/**
	 * Loads the tile map, sprite.dat, scene.dat and builds the minimap.
	 * Sprites are only loaded when their bit is set in the tile map's
	 * masks (max 128 = 2×64 long bitmask).
	 */
	public final void loadScene() throws IOException {
		// loadScene writes party slots, the camera focus and chest state through
		// GameWorld.getScene(), so this scene must already be the current one.
		level.load();
		mapWidth = level.mapColumns * level.tileWidth;
		mapHeight = level.mapRows * level.tileHeight;
		screenWidth = GameScreen.getScreenWidth();
		screenHeight = GameScreen.getScreenHeight();
		marginX = 3; // 3px camera margin.
		marginY = 3;
		// The camera range leaves a 3px margin on each side; a 640px map on a 240px screen gives
		// maxCameraX = 640 - 240 - 3 = 397.
		maxCameraX = mapWidth - screenWidth - marginX;
		maxCameraY = mapHeight - screenHeight - marginY;
		needsCameraSnap = true; // Jump camera on first frame after load.
		// 128 slots: bitmask low64 for slots 0-63, high64 for 64-127.
		// Read length-prefixed animation data from sprite.dat.
		// Each entry: [2 bytes length][N bytes animation data].
		DataInputStream dis = SoundTools.createStream("/sprite.dat");
		int spriteCount = dis.readUnsignedShort();
		sprites = new Animation[spriteCount];
		for (int i = 0; i < sprites.length; ++i) {
			// Determine which bitmask word (low/high) and bit position within
			// each.
			long flagMask = (i < 64 ? level.createdAt : level.updatedAt);
			int bitPos = (i < 64 ? i : i - 64);
			// The length is read even for skipped entries, so skip(len) keeps the stream aligned
			// on the next entry.
			int len = dis.readShort();
			if ((flagMask & (1L << bitPos)) != 0)
				sprites[i] = new Animation(dis);
			else
				dis.skip(len);
		}
		dis.close();
		// ---- Read scene data from scene.dat
		dis = SoundTools.createStream("/scene.dat");
		int numScenes = dis.readUnsignedShort();
		int[] offsets = new int[numScenes];
		for (int i = 0; i < offsets.length; ++i)
			offsets[i] = dis.readInt();
		// Offsets are relative to the end of the offset table: scene 0 starts right there, scene k
		// after offsets[k-1] bytes.
		if (sceneId > 0)
			dis.skip(offsets[sceneId - 1]);
		actorCount = dis.readUnsignedShort();
		actors = new Actor[actorCount];
		visibleActors = new Actor[actorCount];
		for (int i = 0; i < actorCount; i++) {
			// Record length: 16 bytes of fixed fields plus extra shorts.
			var p = new Actor();
			actors[i] = p;
			p.actorId = i;
			int len = dis.readShort();
			// The fixed part is 4 bytes plus 6 shorts = 16 bytes and the rest are extra shorts, so
			// a length of 22 gives 3 extras. len does not count its own 2 bytes.
			int extraLen = (len - 16) / 2;
			p.layer = dis.readUnsignedByte(); // layer
			p.actionId = dis.readUnsignedByte(); // actionId
			int shape = dis.readUnsignedByte(); // shape
			p.flipX = ((shape & 0x01) != 0); // flipX
			p.flipY = ((shape & 0x02) != 0); // flipY
			p.collidable = ((shape & 0x04) != 0); // collidable
			p.active = ((shape & 0x08) != 0); // active
			dis.skipBytes(1);

			p.posX = dis.readShort(); // posX
			p.posY = dis.readShort(); // posY
			// The file stores the box in absolute map coordinates; it is kept as offsets from
			// posX/posY.
			p.boxLeft = dis.readShort() - p.posX; // boxLeft
			p.boxTop = dis.readShort() - p.posY; // boxTop
			p.boxRight = dis.readShort() - p.posX; // boxRight
			p.boxBottom = dis.readShort() - p.posY; // boxBottom
			if (extraLen != 0) {
				p.extra = new short[extraLen];
				for (int j = 0; j < p.extra.length; j++) {
					p.extra[j] = dis.readShort();
				}
			}
			p.group = 2; // default render group
			switch (p.layer) {
				case 0: // enemies
					p.speed = 2; // Patrol speed.
					p.randomizePatrol();
					// enemies start in patrol mode; enabled when chasing player
					p.enabled = false;
					p.stateA = -32;
					p.stateB = -32;
					p.stateWalk = 32;
					p.stateIdle = 32;
					break;
				case 1: // party members
				case 2:
				case 3:
					switch (p.layer) {
						case 1:
							// Scene's primary player: actorSlots[0].
							GameWorld.getScene().player = p;
							// Camera follows the main player.
							GameWorld.getScene().cameraFocus = p;
							GameWorld.getScene().actorSlots[0] = p;
							break;
						case 2:
							GameWorld.getScene().actorSlots[1] = p;
							break;
						case 3:
							GameWorld.getScene().actorSlots[2] = p;
							break;
					}
					// Player movement speed (pixels per frame).
					p.speed = 8;
					// Hit-box offsets relative to the position.
					p.boxLeft = -7;
					p.boxTop = -6;
					p.boxRight = 7;
					p.boxBottom = 5;
					// Start at rest.
					p.velocityX = 0;
					p.velocityY = 0;
					break;
				case 5:
				case 9: // interactive actors
					p.group = 3; // render above the other groups.
					break;
				case 6: // scene change portal
					p.group = 1;
					break;
				case 8: // treasure chests (variable flag)
					p.group = 1;
					// Restore chest open/closed state from persisted flag bit.
					if ((flags[GameWorld.getScene()
							.getSceneId()] >> p.extra[0] & 1) == 1)
						p.actionId = 1;
					else
						p.actionId = 0;
					break;
			}

			// Animations are indexed by layer, so the sprite for an actor's layer must be set in
			// the load mask or its animation stays null.
			p.animation = sprites[p.layer];
			p.setAction(p.actionId, true);
		}
		dis.close();

		// ==================== Minimap Creation ===========================
		// Side length: 80/320 (25%) of the screen height.
		final int screenH = GameScreen.getScreenHeight();
		// A 320px tall screen gives an 80px square, a 240px one gives 60.
		int side = screenH * 80 / 320;
		// Position: right-aligned.
		int x = GameScreen.getScreenWidth() - side;
		int mapW = this.level.mapColumns;
		int mapH = this.level.mapRows;
		// Compute map dimensions, maintaining aspect ratio.
		if (mapW > mapH) {
			// Map is wider than tall -> fit to width.
			minimapWidth = side;
			// Side 80 and a 40x20 tile map give an 80x40 minimap.
			minimapHeight = side * mapH / mapW;
		} else {
			// Map is taller than wide -> fit to height.
			minimapHeight = side;
			minimapWidth = side * mapW / mapH;
		}
		// Center horizontally within the square
		minimapX = ((side - minimapWidth) >> 1) + x - 3; // offset
		minimapY = 23;
		// Resample tile data to minimap pixel dimensions.
		int[] data = TextDataReader.resampleImage(level.tileFlags,
				this.level.mapColumns, this.level.mapRows, minimapWidth, minimapHeight);
		// Overlay colors (ARGB)
		final int c = 0xFF605E56; // outline color (border and next to void)
		final int w = 0xD8617A8B; // tile color for values 1 and 2
		final int b = 0xFFA1A9A4; // edge between 0 and 1 tiles
		// (dx, dy) pairs for the four neighbours: next row, previous row, right, left. The first
		// match wins, so this order decides between outline and edge colour.
		final int minimapNeighbors[] = new int[] { 0, 1, 0, -1, 1, 0, -1, 0 };
		int co[] = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			if (data[i] == -1) { // void: stays transparent
				continue;
			}
			int tx = i % minimapWidth;
			int ty = i / minimapWidth;
			// === Rule 1: the minimap border gets the outline color ===
			boolean notEdge = tx != 0 && ty != 0 && tx != minimapWidth - 1
					&& ty != minimapHeight - 1;
			if (!notEdge && data[i] != -1) {
				co[i] = c;
				continue;
			}
			// === Set base color for interior pixels ===
			if (data[i] == 2)
				co[i] = w;
			else if (data[i] == 0)
				co[i] = 0xD87D745B;
			else if (data[i] == 1)
				co[i] = w;
			// === Rule 2: outlines next to void and 0/1 boundaries ===
			for (int n = 0; n < minimapNeighbors.length; n += 2) {
				int xx = minimapNeighbors[n] + tx;
				int yy = minimapNeighbors[n + 1] + ty;
				if (xx < 0 || yy < 0 || xx >= minimapWidth
						|| yy >= minimapHeight)
					continue;
				int off = xx + yy * minimapWidth;
				if (data[off] == -1) {
					// Neighbor is void
					co[i] = c;
					break;
				} else if (data[off] == 0 && data[i] == 1) {
					// Neighbor is 0, current is 1
					co[i] = b;
					break;
				}
			}
		}
		minimapImage = GameImage.createFromRgb(co, minimapWidth,
				minimapHeight, true);
		// Load map position sprites.
		mapMarkers = new Actor[2];
		// Both markers share one animation; mapMarkers[1] is advanced once per frame in render.
		mapMarkers[0] = new Actor("/k_map_sign", (byte) 0);
		mapMarkers[0].playAction(3); // player position marker
		mapMarkers[1] = new Actor(mapMarkers[0].animation);
		mapMarkers[1].playAction(2); // interactive actor marker
		iconImage = GameImage.load("/i_99.png");
	}

	// =====================================================================

	public final void pushPair(int a, int b) {
		// Events are int arrays: {2, actorId} starts a battle, {3, id} runs a trigger; pushValue
		// adds one-element events such as {4}.
		int[] old = new int[] { a, b };
		eventQueue.push(old);
	}

	/** Handles a scene event with its parameters. */
	public abstract void onEvent(int eventId, short types[]);

	// ====================== Rendering ==============================
	/** Draws the scene and advances animations. */
	public final void draw(TranslatedGraphics g) {
		drawScene(g, true);
	}

	// =====================================================================
	/**
	 * Core render routine. Draws tiles → sorted actors → weather → zone name.
	 * When advanceAnims is false, animations are not advanced.
	 */
	public final void drawScene(TranslatedGraphics g, boolean advanceAnims) {
		// State 4 clears the screen only.
		if (state == 4) {
			g.fillScreen(0);
			return;
		}
		int x = cameraX;
		// Screen shake: shift the view left or right.
		if (state == 3)
			cameraX += shakeOffsets[GameWorld.getFrameCount()
					% shakeOffsets.length];
		// Draw the tile layers behind actors.
		if (state == 1 || state == 2)
			// States 1 and 2 clear the screen instead of drawing tiles.
			g.fillScreen(0);
		else
			level.draw(g, cameraX, cameraY);
		visibleCount = 0; // reset every frame.
		// Scan all loaded actors; keep only the ones on screen.
		for (int i = 0; i < actorCount; i++) {
			var a = actors[i];
			// Inactive actors are skipped entirely.
			if (a == null || !a.active)
				continue;
			// Off-screen → skip (axis-aligned culling).
			if (!a.intersects(cameraX, cameraY, screenWidth, screenHeight))
				continue;
			// Insertion sort: sort by (group, posY + boxBottom) ascending.
			int j = 0;
			// Keys compare group first, then the feet position posY + boxBottom; a new actor goes
			// before existing ones with an equal key. visibleActors has actorCount slots, so the
			// shifts never overrun.
			while (j < visibleCount) {
				if (visibleActors[j].group < a.group)
					j++;
				else if (visibleActors[j].group > a.group)
					break;
				else if (visibleActors[j].posY
						+ visibleActors[j].boxBottom < a.posY
								+ a.boxBottom)
					j++;
				else
					break;
			}
			for (int k = visibleCount; k > j; k--)
				visibleActors[k] = visibleActors[k - 1];
			visibleActors[j] = a;
			visibleCount++;
		}
		// Draw visible actors in Z-ordered sequence.
		for (int i = 0; i < visibleCount; i++) {
			var a = visibleActors[i];
			// State 2: only the player is drawn.
			if (state == 2) {
				if (a == player)
					a.draw(g, cameraX, cameraY);
			} else
				a.draw(g, cameraX, cameraY);
			if (advanceAnims)
				a.advanceFrame();
		}
		if (state == 3)
			cameraX = x;
		// State 5 = diagonal streak particles; 6 = falling dot particles.
		if (state == 5) {
			// Screen Vars
			var sw = GameScreen.getScreenWidth();
			var sh = GameScreen.getScreenHeight();
			if (!rainInit) {
				for (int i = 0; i < particleCount; ++i) {
					particleX[i] = i << 3;
					// nextInt() % 100 is in -99..99, so a particle can start above the top; the
					// wrap below brings it on screen since it stays above -sh.
					particleY[i] = random.nextInt() % 100 * sh / 100;
					fadeTimer[i] = random.nextInt() % 6 + 10;
					// Math.abs of -1..7 gives 0..7.
					particleSpeed[i] = Math
							.abs(random.nextInt() % 5 + 3);
					// nextInt() % 6 gives -5..5, so only about one in eleven particles is a short
					// streak.
					particleKind[i] = (byte) (random.nextInt() % 6);
				}
				rainInit = true;

			} else {
				g.setRgbGetPrevious(0xa7, 0xa7, 0xa7);
				if (animateParticles && weatherTimer <= 1) {
					weatherTimer = random.nextInt() % 80 + 20;
					fadeMode = Math.abs(random.nextInt() % 5);
				}
				for (int i = 0; i < particleCount; ++i) {
					if (animateParticles) {
						if (particleKind[i] == 0) {
							particleY[i] += 5;
							particleX[i] -= 3;
						} else {
							particleY[i] += 7;
							particleX[i] -= 5;
						}
						// Adding sh first keeps the result non-negative under Java's signed %, as
						// long as the value is above -sh.
						particleY[i] = (particleY[i] + sh) % sh;
						particleX[i] = (particleX[i] + sw) % sw;
						var v = random.nextInt() % 10;
						if (v > 8) { // randomly increase
							particleSpeed[i]++;
						}
						if (v < 2) { // randomly decrease
							particleSpeed[i]--;
						}
						if (particleSpeed[i] < 0)
							particleSpeed[i] = 0;
						if (particleSpeed[i] > 5)
							particleSpeed[i] = 4;
					}
					if (particleKind[i] == 0) {
						g.fillRect(particleX[i],
								particleY[i], particleX[i] - 1, particleY[i] + 1);
					} else {
						g.fillRect(particleX[i],
								particleY[i], particleX[i] - 7, particleY[i] + 13);
					}
				}
			}

		}
		// Falling dot particles.
		if (state == 6) {
			var sw = GameScreen.getScreenWidth();
			var sh = GameScreen.getScreenHeight();
			if (!leavesInit) {
				// Writes all 120 shared slots, including the ones state 5 uses.
				for (int i = 0; i < 120; ++i) {
					particleX[i] = random.nextInt() % 100 * sw / 100;
					particleY[i] = random.nextInt() % 100 * sh / 100;
					// -1, 0 or 1: each dot drifts left, falls straight or drifts right.
					particleSpeed[i] = random.nextInt() % 2;
					particleKind[i] = (byte) (random.nextInt() % 2);
				}
				leavesInit = true;
			} else {
				g.setRgbGetPrevious(255, 255, 255);
				if (animateParticles) {
					if (weatherTimer > 1)
						weatherTimer--;
					else {
						weatherTimer = random.nextInt() % 8 + 20;
						fadeMode = random.nextInt() % 2;
						// nextInt() % 2 is -1, 0 or 1; the loop keeps only a non-zero value.
						while (fadeMode == 0) {
							fadeMode = random.nextInt() % 2;
						}
					}
				}

				for (int i = 0; i < 120; ++i) {
					if (animateParticles) {
						particleX[i] += particleSpeed[i];
						particleY[i] ++;
						particleX[i] = (particleX[i] + sw) % sw;
						particleY[i] = (particleY[i] + sh) % sh;
					}
					if (particleKind[i] != 0) {
						g.drawPoint(particleX[i],
								particleY[i]);
					} else {
						g.drawRect(particleX[i],
								particleY[i], 1, 1);
					}
				}
			}

		}
		// Zone name in the top-right corner.
		int xx = GameScreen.getScreenWidth() - 3;
		g.drawOutlinedString(GameData.zoneNames[sceneId], xx, 11, 10,
				transparentColors);
	}

	// =====================================================================

	// ====================== Camera ===================================
	/**
	 * Moves the camera toward targetX/targetY.
	 * If snap is true, targets are recomputed from the focus actor's current
	 * position before moving. Velocity-limited to cameraSpeed px/frame.
	 */
	public final void updateCamera(boolean snap) {
		// Recompute targets so the camera converges on the focus actor.
		if (snap) {
			targetX = cameraFocus.posX
					- (GameScreen.getScreenWidth() >> 1);
			targetY = cameraFocus.posY
					- (GameScreen.getScreenHeight() >> 1);
			targetX = SoundTools.clamp(targetX, marginX, maxCameraX);
			targetY = SoundTools.clamp(targetY, marginY, maxCameraY);
		}
		if (cameraX < targetX) {
			cameraX += cameraSpeed;
			if (cameraX > targetX)
				cameraX = targetX;
		} else if (cameraX > targetX) {
			cameraX -= cameraSpeed;
			if (cameraX < targetX)
				cameraX = targetX;
		}
		if (cameraY < targetY) {
			cameraY += cameraSpeed;
			if (cameraY > targetY)
				cameraY = targetY;
		} else if (cameraY > targetY) {
			cameraY -= cameraSpeed;
			if (cameraY < targetY)
				cameraY = targetY;
		}
		// Converged — mark the camera move as complete.
		if (cameraX == targetX && cameraY == targetY)
			cameraMoving = false;
		// Scene load: snap immediately.
		if (needsCameraSnap) {
			cameraX = targetX;
			cameraY = targetY;
			needsCameraSnap = false;
		}
	}

	/** Draws the scene-specific overlays on top of the scene. */
	public abstract void drawOverlay(TranslatedGraphics g,
			boolean updateScreen);

	public abstract void onEventData(int[] types);

	// ==================== Init / Cleanup ============================
	/** Nulls out temp buffer slots. */
	/** The world-map point (0..15) of the zone this scene is in. */
	public int getMapPosition() {
		return GameData.sceneMapPoints[getSceneId()];
	}

	public void clearTempBuffer() {
		for (int i = 0; i < tempBuffer.length; ++i)
			tempBuffer[i] = null;
	}

	public final boolean tick() {
		updateCamera(true);
		// linkActors runs before updateActors, which skips actors with a source; render does not
		// relink, so it uses the chain from the last tick.
		linkActors();
		updateActors();
		updateFollowers();
		return runEvents(); // run queued events
	}

	// =====================================================================

	/** Returns the current world position of the actor as {x, y}. */
	public final int[] getActorPosition(int actorId) {
		return new int[] { getActor(actorId).posX, getActor(actorId).posY };
	}

	/**
	 * Returns the actor in the current scene with engine ID actorId.
	 * Out-of-range ids report an error and return the first actor.
	 */
	public final Actor getActor(int actorId) {
		Actor p;
		// An out-of-range id reports an error and falls back to actors[0] instead of throwing.
		if (actorId < 0 || actorId >= actors.length) {
			SoundTools.showError(
					"actor not found. id = " + actorId,
					new IllegalArgumentException());
			p = actors[0];
		} else
			p = actors[actorId];
		return p;
	}

	// =====================================================================

	/**
	 * Links the party actors into a follow chain: the first owned member
	 * leads, each further member follows the previous one.
	 */
	public final void linkActors() {
		// Reset all slot bindings each frame.
		for (int i = 0; i < actorSlots.length; ++i)
			if (actorSlots[i] != null)
				actorSlots[i].source = null;
		byte[] byOwnerships = GameWorld.getOwnedIds();
		Actor lastPlayer = null;
		// Bind each active character and make their engine actors visible.
		for (int i = 0; i < byOwnerships.length; i++) {
			byte j = byOwnerships[i];
			if (actorSlots[j] == null)
				continue;
			if (i == 0) {
				// The leader follows nobody.
				actorSlots[j].source = null;
			} else {
				actorSlots[j].attachTo(lastPlayer);
			}
			lastPlayer = actorSlots[j];
			lastPlayer.visible = true;
			lastPlayer.active = true;
		}
	}

	public final void pushValue(int a) {
		int[] old = new int[] { a };
		eventQueue.push(old);
	}

	// =====================================================================
	public final int getSceneId() {
		return sceneId;
	}

	public final Actor getPlayer() {
		return player;
	}

	public final void render() {
		var g = GameWorld.beginFrame();
		// ---- Tick Update ----
		updateCamera(true);
		onUpdate();
		updateActors(); // movement, collision, NPC AI
		updateFollowers(); // party member following
		drawScene(g, true); // tiles, actors, effects
		// Letterbox bars.
		if (letterbox > 0) {
			// Bars are drawn after the scene, so they cover actors and weather at the top and
			// bottom.
			g.setColorReturnPrevious(0);
			g.fillRectClipped(0, 0, GameScreen.getScreenWidth(),
					letterbox);
			g.fillRectClipped(0,
					GameScreen.getScreenHeight() - letterbox,
					GameScreen.getScreenWidth(), letterbox);
		}
		// The hit box is the icon's size ending at minimapX + minimapWidth, the same right edge
		// the icon is anchored to.
		if (!minimapVisible) {
			g.drawImageAnchored(iconImage,
					minimapX + minimapWidth, minimapY, 24);
			// Allow player to open the minimap as well.
			if (GameScreen.isPointerIn(
					minimapX + minimapWidth - iconImage.getWidth(),
					minimapY, iconImage.getWidth(), iconImage.getHeight()))
				toggleMinimap();
		} else if (minimapImage != null) {
			g.drawImageAnchored(minimapImage, minimapX,
					minimapY, 20);
			if (GameScreen.isPointerIn(minimapX, minimapY, minimapImage.getWidth(),
					minimapImage.getHeight()))
				toggleMinimap();
			// Highlight player position on the minimap
			final int playerX = minimapX + player.posX * minimapWidth
					/ mapWidth;
			final int playerY = minimapY + player.posY * minimapHeight
					/ mapHeight;
			mapMarkers[0].drawAt(g, playerX, playerY);
			// Display actor locations on the minimap
			for (int i = 0; i < actorCount; ++i) {
				var p = getActor(i);
				if (p.visible && p.active)
					if (p.layer == 9) {
						// Mark interactive actor
						final int npcX = p.posX * minimapWidth / mapWidth;
						final int npcY = p.posY * minimapHeight
								/ mapHeight;
						if (npcX < 0 || npcY < 0 || npcX > minimapWidth
								|| npcY > minimapHeight)
							continue;
						mapMarkers[1].drawAt(g, npcX + minimapX,
								npcY + minimapY);
					} else if (p.layer == 6) {
						// Mark scene change portal
						final int npcX = p.posX * minimapWidth / mapWidth;
						final int npcY = p.posY * minimapHeight
								/ mapHeight;
						if (npcX < 0 || npcY < 0 || npcX > minimapWidth
								|| npcY > minimapHeight)
							continue;
						g.drawBevelRect(minimapX + npcX - 1,
								minimapY + npcY - 1, 3, 3,
								1, 0xff0000);
					}
			}
			mapMarkers[1].advanceFrame();
		}
		// Scene-specific overlays.
		drawOverlay(g, true);
		// Present frame & run queued events.
		GameWorld.waitFrame();
		// Events run after the frame is shown; unlike tick(), the result is dropped.
		runEvents();
	}

	// =====================================================================

	/** Scene-specific per-frame logic. */
	protected abstract void onUpdate();

	private int minimapWidth;
	private int minimapHeight;

	// Toggles the minimap visible.
	public final void toggleMinimap() {
		minimapVisible = !minimapVisible;
	}
}
