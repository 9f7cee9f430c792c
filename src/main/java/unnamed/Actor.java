/*
 * Game object with a position, a hitbox given as offsets from that position, a velocity, and an
 * animation state that steps through an Animation's action sequences. update records the old
 * position and applies velocity. moveWithCollision relies on that old position and on the velocity
 * sign. It pushes the hitbox out of blocked tiles of the current GameScene level and reverts the
 * move on contact with a collidable visible actor of the same group. setAction starts a sequence,
 * advanceFrame moves it one tick, and draw renders the current part group relative to a camera.
 */
package unnamed;

import java.lang.reflect.Array;

public class Actor {
	public int posY;
	/**
	 * Position before the last update move, restored by moveWithCollision when another actor is
	 * hit.
	 */
	public int prevX;
	public int prevY;
	/**
	 * Hitbox edges as offsets from posX/posY; the world box spans posX+boxLeft to posX+boxRight,
	 * and likewise vertically.
	 */
	public int boxLeft;
	public int boxTop;
	public int boxRight;
	public int boxBottom;
	/**
	 * With group checking on, actors only overlap others of the same group (see overlaps).
	 */
	public int group;
	public int speed;
	public int velocityX;
	public boolean flipX;
	public Actor source;
	public boolean flipY;
	int tick;
	int timer;
	public boolean active;
	/**
	 * Only collidable actors block others in moveWithCollision.
	 */
	boolean collidable;
	int elapsed;
	/**
	 * Part-group index passed to Animation.draw; frameTime counts ticks spent on the current
	 * sequence entry.
	 */
	private int frameId;
	private int frameTime;
	public boolean animEnded;
	public int[][] slots;
	int patrolLeft;
	int patrolTop;
	int patrolRight;
	int patrolBottom;
	public int actorId;
	public int layer;
	public int velocityY;
	public int posX;
	/**
	 * Position within animation.frames[actionId].
	 */
	private int sequenceIndex;
	public boolean visible = true;
	public short[] extra = new short[0];
	public boolean paused = false;
	public int moveTargetX = -1;
	public int moveTargetY = -1;
	public int actionId = -1;
	public boolean loop = true;
	public int depth = 0;
	boolean moveHorizontal = true;
	public boolean enabled = true;
	public int stateA = 0;
	public int stateB = 1;
	public int stateWalk = 2;
	public int stateIdle = 3;
	/**
	 * Tile flag under the actor, sampled in update and used by isBlocked to pick which tiles
	 * block.
	 */
	private int terrain = 0;
	protected Animation animation;

	public Actor() {
	}

	public Actor(Animation animation) {
		this.animation = animation;
	}

	public Actor(String name) {
		this.animation = new Animation(name, 1, true);
	}

	public Actor(String name, byte flag) {
		this.animation = new Animation(name, 0, true);
	}

	/**
	 * Flag -1 blocks every actor, flag 1 blocks an actor on terrain 0, and flag 0 blocks one on
	 * terrain 1. Tile coordinates must already be in range; callers clamp them.
	 */
	private boolean isBlocked(GameScene scene, int tileX, int tileY) {
		byte flags = scene.level.tileFlags[scene.level.mapColumns * tileY + tileX];
		return flags == -1 || (terrain == 0 && flags == 1) || (terrain == 1 && flags == 0);
	}

	/**
	 * With checkGroup set, actors of different groups never overlap; otherwise both hitboxes are
	 * compared in world coordinates.
	 */
	static boolean overlaps(Actor first, Actor second, boolean checkGroup) {
		return checkGroup && first.group != second.group?false:SoundTools.intersects(second.posX + second.boxLeft, second.posY + second.boxTop, second.posX + second.boxRight, second.posY + second.boxBottom, first.posX + first.boxLeft, first.posY + first.boxTop, first.posX + first.boxRight, first.posY + first.boxBottom);
	}

	public final Animation getAnimation() {
		return this.animation;
	}

	/**
	 * Jumps to entry 1 of the current action: frameId takes its low 10 bits and frameTime its
	 * duration bits, while sequenceIndex is left unchanged. An action with fewer than two entries
	 * is reported through showError first.
	 */
	public final void setFrame() {
		if(1 >= this.animation.frames[this.actionId].length) {
			SoundTools.showError(new StringBuffer().append("Actor.setFrame() error. frameID > max, frameID = ").append(1).toString(), new IllegalArgumentException());
		}

		this.frameId = this.animation.frames[this.actionId][1] & 1023;
		this.frameTime = (this.animation.frames[this.actionId][1] & '\uffff') >> 10;
	}

	/**
	 * Picks an axis and a range from randomInRange(10, 35), spans that range on each side of the
	 * position on that axis (zero width on the other), and moves at speed in a random direction
	 * along it. E.g. posX 100, range 20, horizontal: patrolLeft 80, patrolRight 120, velocityY 0.
	 */
	final void randomizePatrol() {
		this.moveHorizontal = SoundTools.randomInRange(0, 1) == 0;
		int patrolRange = SoundTools.randomInRange(10, 35);
		if(this.moveHorizontal) {
			this.patrolLeft = this.posX - patrolRange;
			this.patrolRight = patrolRange + this.posX;
			this.patrolTop = this.patrolBottom = this.posY;
			this.velocityX = (SoundTools.randomInRange(0, 1) == 0?1:-1) * this.speed;
			this.velocityY = 0;
		} else {
			this.patrolTop = this.posY - patrolRange;
			this.patrolBottom = patrolRange + this.posY;
			this.patrolLeft = this.patrolRight = this.posX;
			this.velocityY = (SoundTools.randomInRange(0, 1) == 0?1:-1) * this.speed;
			this.velocityX = 0;
		}

	}

	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	/**
	 * Restarts only when forced or when the action changes, so repeated calls with the same id
	 * keep the sequence running. The action starts at entry 0 with frameTime 0 and animEnded
	 * cleared. An id outside animation.frames is reported, but actionId still takes it.
	 */
	public final void setAction(int action, boolean force) {
		if(force || this.actionId != action) {
			if(action < 0) {
				SoundTools.showError("[error] actionID < 0.", new IllegalArgumentException());
			}

			this.actionId = action;
			this.sequenceIndex = 0;
			if(this.actionId >= 0 && this.actionId < this.animation.frames.length) {
				this.frameId = this.animation.frames[this.actionId][0] & 1023;
				this.frameTime = 0;
				this.animEnded = false;
			} else {
				SoundTools.showError(new StringBuffer().append("Actor.setAction() error. action not found. actorId=").append(this.actorId).append(" action=").append(this.actionId).toString(), new IllegalArgumentException());
			}
		}
	}

	/**
	 * Screen position is world position minus camera; invisible actors draw nothing.
	 */
	public final void draw(TranslatedGraphics g, int cameraX, int cameraY) {
		if(this.visible) {
			this.animation.draw(g, this.posX - cameraX, this.posY - cameraY, this.flipX, this.flipY, this.frameId);
		}

	}

	public final void setAnimation(Animation animation) {
		this.animation = animation;
	}

	/**
	 * Tests the rectangle against the hitbox first. On a miss, it tests against the animation's
	 * overall bounds, mirrored for flips: minX -10, maxX 20 with flipX gives left posX-20 and
	 * right posX+10.
	 */
	public final boolean intersects(int x, int y, int width, int height) {
		boolean hit = SoundTools.intersects(this.posX + this.boxLeft, this.posY + this.boxTop, this.posX + this.boxRight, this.posY + this.boxBottom, x, y, x + width, y + height);
		if(!hit) {
			int left = this.flipX?this.posX - this.animation.getMaxX():this.posX + this.animation.getMinX();
			int right = this.flipX?this.posX - this.animation.getMinX():this.posX + this.animation.getMaxX();
			hit = SoundTools.intersects(left, this.flipY?this.posY - this.animation.getMaxY():this.posY + this.animation.getMinY(), right, this.flipY?this.posY - this.animation.getMinY():this.posY + this.animation.getMaxY(), x, y, x + width, y + height);
		}

		return hit;
	}

	public final void drawAt(TranslatedGraphics g, int x, int y) {
		if(this.visible) {
			this.animation.draw(g, x, y, this.flipX, this.flipY, this.frameId);
		}

	}

	/**
	 * Copies position, loop, group and action from other. setAction is unforced, so an actor
	 * already on that action keeps its frame. Allocates a fresh 2x5 slots table and zeroes tick,
	 * elapsed and timer.
	 */
	public final void attachTo(Actor other) {
		this.source = other;
		int[] dims = new int[]{2, 5};
		this.slots = (int[][])Array.newInstance(Integer.TYPE, dims);
		this.posX = other.posX;
		this.posY = other.posY;
		this.loop = other.loop;
		this.group = other.group;
		this.setAction(other.actionId, false);
		this.tick = 0;
		this.elapsed = 0;
		this.timer = 0;
	}

	/**
	 * Only the player and layer-0 actors resample terrain, from the tile under posX/posY clamped
	 * into the map. The player alone is then clamped so its hitbox stays inside the scene: boxLeft
	 * -8, boxRight 8 and mapWidth 320 give posX 8..312.
	 */
	public void update() {
		GameScene scene = GameWorld.getScene();
		if(this == scene.getPlayer() || this.layer == 0) {
			int tileX = this.posX / scene.level.tileWidth;
			int tileY = this.posY / scene.level.tileHeight;
			int clampedX = SoundTools.clamp(tileX, 0, scene.level.mapColumns - 1);
			int clampedY = SoundTools.clamp(tileY, 0, scene.level.mapRows - 1);
			this.terrain = scene.level.tileFlags[clampedX + clampedY * scene.level.mapColumns];
		}

		this.prevX = this.posX;
		this.prevY = this.posY;
		this.posX += this.velocityX;
		this.posY += this.velocityY;
		if(this == scene.getPlayer()) {
			this.posX = SoundTools.clamp(this.posX, 0 - this.boxLeft, scene.mapWidth - this.boxRight);
			this.posY = SoundTools.clamp(this.posY, 0 - this.boxTop, scene.mapHeight - this.boxBottom);
		}

	}

	/**
	 * Walks every tile the hitbox covers, clamped to the map. For a blocked tile on the leading
	 * column or row, it puts the box flush against that tile. With snap, if only one end tile
	 * along that edge is blocked, it also shifts the other axis so the box can slide past the
	 * corner. Returns true if a tile or an actor was hit.
	 */
	boolean moveWithCollision(boolean snap) {
		GameScene scene = GameWorld.getScene();
		int left = this.posX + this.boxLeft;
		int right = this.posX + this.boxRight;
		int top = this.posY + this.boxTop;
		int bottom = this.posY + this.boxBottom;
		int tileLeft = left / scene.level.tileWidth;
		int tileRight = right / scene.level.tileWidth;
		int tileTop = top / scene.level.tileHeight;
		int tileBottom = bottom / scene.level.tileHeight;
		int colStart = SoundTools.clamp(tileLeft, 0, scene.level.mapColumns - 1);
		int colEnd = SoundTools.clamp(tileRight, 0, scene.level.mapColumns - 1);
		int rowStart = SoundTools.clamp(tileTop, 0, scene.level.mapRows - 1);
		int rowEnd = SoundTools.clamp(tileBottom, 0, scene.level.mapRows - 1);
		boolean hitTerrain = false;

		int actorIndex;
		for(int col = colStart; col <= colEnd; ++col) {
			for(int row = rowStart; row <= rowEnd; ++row) {
				if(this.isBlocked(scene, col, row)) {
					if(col == colStart && this.velocityX < 0) {
						// Moving left puts the box's left edge on the tile's right edge: tileWidth
						// 16 and col 3 give a left edge of 64.
						this.posX = scene.level.tileWidth * (col + 1) - this.boxLeft;
						if(snap) {
							// If only the top row is blocked, the box top moves one pixel into
							// rowEnd; if only the bottom is blocked, the box bottom moves one
							// pixel above rowEnd.
							if(this.isBlocked(scene, col, rowStart) && !this.isBlocked(scene, col, rowEnd)) {
								this.posY = scene.level.tileHeight * rowEnd - this.boxTop + 1;
							} else if(!this.isBlocked(scene, col, rowStart) && this.isBlocked(scene, col, rowEnd)) {
								this.posY = scene.level.tileHeight * rowEnd - this.boxBottom - 1;
							}
						}
					} else if(col == colEnd && this.velocityX > 0) {
						// Moving right leaves the box's right edge one pixel short of the tile:
						// col 5 with tileWidth 16 puts it at 79.
						this.posX = scene.level.tileWidth * col - this.boxRight - 1;
						if(snap) {
							if(this.isBlocked(scene, col, rowStart) && !this.isBlocked(scene, col, rowEnd)) {
								this.posY = scene.level.tileHeight * rowEnd - this.boxTop + 1;
							} else if(!this.isBlocked(scene, col, rowStart) && this.isBlocked(scene, col, rowEnd)) {
								this.posY = scene.level.tileHeight * rowEnd - this.boxBottom - 1;
							}
						}
					}

					if(row == rowStart && this.velocityY < 0) {
						// Vertical case mirrors the horizontal one: rising stops at the tile's
						// bottom edge, falling stops one pixel above its top.
						this.posY = (row + 1) * scene.level.tileHeight - this.boxTop;
						if(snap) {
							if(this.isBlocked(scene, colStart, row) && !this.isBlocked(scene, colEnd, row)) {
								this.posX = scene.level.tileWidth * colEnd - this.boxLeft + 1;
							} else if(!this.isBlocked(scene, colStart, row) && this.isBlocked(scene, colEnd, row)) {
								this.posX = scene.level.tileWidth * colEnd - this.boxRight - 1;
							}
						}
					} else if(row == rowEnd && this.velocityY > 0) {
						this.posY = scene.level.tileHeight * row - this.boxBottom - 1;
						if(snap) {
							if(this.isBlocked(scene, colStart, row) && !this.isBlocked(scene, colEnd, row)) {
								this.posX = scene.level.tileWidth * colEnd - this.boxLeft + 1;
							} else if(!this.isBlocked(scene, colStart, row) && this.isBlocked(scene, colEnd, row)) {
								this.posX = scene.level.tileWidth * colEnd - this.boxRight - 1;
							}
						}
					}

					hitTerrain = true;
				}
			}
		}

		// The loop returns at the first collidable same-group overlap or after the last visible
		// actor.
		GameScene actorScene = GameWorld.getScene();
		actorIndex = 0;

		boolean hitActor;
		while(true) {
			if(actorIndex < actorScene.visibleCount) {
				Actor other = actorScene.visibleActors[actorIndex];
				if(!other.collidable || !overlaps(this, other, true)) {
					++actorIndex;
					continue;
				}

				// Undoes the whole move of this tick, both axes, including any tile push-out
				// above.
				this.posX = this.prevX;
				this.posY = this.prevY;
				hitActor = true;
			} else {
				hitActor = false;
			}

			return hitActor | hitTerrain;
		}
	}

	/**
	 * Maps the action into 0..3 by remainder, e.g. 6 becomes 2; unforced, so actions 0..3 keep
	 * running.
	 */
	public void cycleAction() {
		this.setAction(this.actionId % 4, false);
	}

	public final void playAction(int action) {
		this.setAction(action, false);
	}

	/**
	 * Height of the current action's combined part bounds, from Animation.getFrameHeight.
	 */
	public final int getCurrentHeight() {
		return this.animation.getFrameHeight(this.actionId);
	}

	/**
	 * Adds one tick and steps to the next entry once the count reaches the current entry's
	 * duration (bits 10-15). Entry 0x0C05 shows part group 5 for 3 ticks. Past the last entry,
	 * animEnded is set and the sequence wraps to 0 if loop is set, otherwise it holds the last
	 * entry.
	 */
	public final void advanceFrame() {
		if(this.actionId < this.animation.frames.length) {
			if(this.sequenceIndex >= this.animation.frames[this.actionId].length) {
				this.sequenceIndex = this.animation.frames[this.actionId].length - 1;
			}

			++this.frameTime;
			if(this.frameTime >= (this.animation.frames[this.actionId][this.sequenceIndex] & '\uffff') >> 10) {
				++this.sequenceIndex;
				if(this.sequenceIndex >= this.animation.frames[this.actionId].length) {
					this.animEnded = true;
					if(this.loop) {
						this.sequenceIndex = 0;
					} else {
						this.sequenceIndex = this.animation.frames[this.actionId].length - 1;
					}
				}

				this.frameId = this.animation.frames[this.actionId][this.sequenceIndex] & 1023;
				this.frameTime = 0;
			}
		}

	}

	@Override
	public String toString() {
		return "";
	}
}
