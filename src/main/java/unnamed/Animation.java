/*
 * Sprite data: source rectangles in one image, part groups that place those rectangles with
 * offsets and flip flags, and per-action sequences whose entries pick a part group and a duration.
 * The stream constructor takes its image from a static cache keyed by a file id, while the name
 * constructor reads name.bin and loads its own png. readFrames also derives per-action and overall
 * bounds, used by Actor for hit tests and heights, plus per-action tick totals. draw renders one
 * part group.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Animation {
	/**
	 * Images indexed by file id, loaded once and shared by every stream-built Animation with that
	 * id.
	 */
	public static GameImage[] cache = new GameImage[30];
	/**
	 * Two bytes per action, the high byte of each of two shorts read after the action's entries.
	 */
	private byte[] frameFlags;
	public short[][] frames;
	private short[] frameMinX;
	private short[] frameMinY;
	private short[] frameMaxX;
	private short[] frameMaxY;
	private short[] frameTicks;
	/**
	 * Per part group, four shorts per part: rectangle index, flags (bit 0 flip X, bit 1 flip Y), x
	 * offset, y offset.
	 */
	private short[][] frameParts;
	/**
	 * Four shorts per rectangle: x, y, width, height in the image.
	 */
	private short[] partRects;
	/**
	 * Start at the extremes so the first action's bounds replace them.
	 */
	private short minX = 32767;
	private short minY = 32767;
	private short maxX = -32768;
	private short maxY = -32768;
	private int fileId;
	private int cacheIndex;
	private short width;
	private short height;
	private String path;
	private GameImage image;

	/**
	 * Loads '/' plus GameWorld.getString(fileId) into the cache on first use, then reads frame
	 * data. The image size is kept so draw can clip rectangles. IOExceptions are reported, not
	 * thrown.
	 */
	public Animation(DataInputStream stream) {
		try {
			this.fileId = stream.readUnsignedShort();
			this.cacheIndex = this.fileId;
			if(cache[this.cacheIndex] == null) {
				String fileName = GameWorld.getString(this.fileId);
				cache[this.cacheIndex] = GameImage.load(new StringBuffer().append("/").append(fileName).toString());
			}

			this.width = (short)cache[this.cacheIndex].getWidth();
			this.height = (short)cache[this.cacheIndex].getHeight();
			this.readFrames(stream);
		} catch (IOException e) {
			SoundTools.showError("Animation(int,DataInputStream) throw exption.", e);
		}
	}

	/**
	 * name.bin holds a UTF png name followed by frame data. The png is loaded afterwards with
	 * index, and its size is kept for clipping.
	 */
	public Animation(String name, int index, boolean flag) {
		try {
			StringBuffer buffer = new StringBuffer();
			buffer.append(name);
			buffer.append(".bin");
			DataInputStream stream = SoundTools.createStream(buffer.toString());
			String pngName = stream.readUTF();
			this.readFrames(stream);
			stream.close();
			buffer.delete(0, buffer.length());
			this.path = buffer.append(pngName).append(".png").toString();
			this.image = GameImage.load(this.path, index);
			this.width = (short)this.image.getWidth();
			this.height = (short)this.image.getHeight();
		} catch (IOException e) {
			SoundTools.showError("Animation() init error.", e);
		}
	}

	/**
	 * Stream order is: a rectangle count with four ints each; a part-group count with two skipped
	 * bytes and a part count per group; then an action count, and per action one skipped byte, an
	 * entry count, the entries and two shorts.
	 */
	private void readFrames(DataInputStream stream) throws IOException {
		int rectCount = stream.readInt();
		this.partRects = new short[rectCount << 2];

		for(int i = 0; i < rectCount; ++i) {
			this.partRects[i << 2] = (short)stream.readInt();
			this.partRects[(i << 2) + 1] = (short)stream.readInt();
			this.partRects[(i << 2) + 2] = (short)stream.readInt();
			this.partRects[(i << 2) + 3] = (short)stream.readInt();
		}

		int partGroupCount = stream.readUnsignedByte();
		this.frameParts = new short[partGroupCount][];

		int i;
		int partsInGroup;
		for(i = 0; i < partGroupCount; ++i) {
			stream.skipBytes(2);
			partsInGroup = stream.readUnsignedByte();
			this.frameParts[i] = new short[partsInGroup << 2];

			for(int j = 0; j < partsInGroup << 2; ++j) {
				this.frameParts[i][j] = stream.readShort();
			}
		}

		int frameTotal = stream.readUnsignedByte();
		this.frames = new short[frameTotal][];
		this.frameFlags = new byte[frameTotal << 1];

		for(i = 0; i < frameTotal; ++i) {
			stream.skipBytes(1);
			partsInGroup = stream.readUnsignedByte();
			this.frames[i] = new short[partsInGroup];

			int j;
			for(j = 0; j < partsInGroup; ++j) {
				// each entry: low 10 bits part group index, high bits duration
				int lo = stream.readUnsignedByte();
				int hi = stream.readUnsignedByte();
				// Entries are little-endian: lo 0x05 and hi 0x0C give 0x0C05.
				this.frames[i][j] = (short)(lo + (hi << 8));
			}

			this.frameFlags[i << 1] = (byte)(stream.readShort() >> 8);
			this.frameFlags[(i << 1) + 1] = (byte)(stream.readShort() >> 8);
		}

		this.frameMinX = new short[this.frames.length];
		this.frameMaxX = new short[this.frames.length];
		this.frameMinY = new short[this.frames.length];
		this.frameMaxY = new short[this.frames.length];

		int localMinY;
		int localMinX;
		int localMaxY;
		int localMaxX;
		int px;
		// An action's bounds are the union of every part in every part group it uses; empty
		// rectangles are skipped.
		for(i = 0; i < this.frames.length; ++i) {
			localMinY = Integer.MAX_VALUE;
			localMinX = Integer.MAX_VALUE;
			localMaxY = Integer.MIN_VALUE;
			localMaxX = Integer.MIN_VALUE;

			for(px = 0; px < this.frames[i].length; ++px) {
				this.frameMinX[i] = 0;
				this.frameMaxX[i] = 0;
				this.frameMinY[i] = 0;
				this.frameMaxY[i] = 0;
				int partIndex = this.frames[i][px] & 1023;
				short[] parts = this.frameParts[partIndex];

				for(int k = 0; k < parts.length; k += 4) {
					int rectIndex = (parts[k] & '\uffff') << 2;
					int partFlags = parts[k + 1] & '\uffff';
					short rectW = this.partRects[rectIndex + 2];
					short rectH = this.partRects[rectIndex + 3];
					if(rectW > 0 && rectH > 0) {
						int flipXBit = 0 ^ ((partFlags & 1) != 0 ? 1 : 0);
						int flipYBit = 0 ^ ((partFlags & 2) != 0 ? 1 : 0);
						int pointXX = 0 + parts[k + 2];
						int pointYY = 0 + parts[k + 3];
						// A flipped part's offset marks its far edge, so offset x 4 with width 8
						// covers -4..4.
						if(flipXBit != 0) {
							pointXX -= rectW;
						}

						if(flipYBit != 0) {
							pointYY -= rectH;
						}

						int right = rectW + pointXX;
						int bottom = rectH + pointYY;
						if(pointXX < localMinX) {
							localMinX = pointXX;
						}

						if(right > localMaxX) {
							localMaxX = right;
						}

						if(pointYY < localMinY) {
							localMinY = pointYY;
						}

						if(bottom > localMaxY) {
							localMaxY = bottom;
						}
					}
				}
			}

			this.frameMinX[i] = (short)localMinX;
			this.frameMaxX[i] = (short)localMaxX;
			this.frameMinY[i] = (short)localMinY;
			this.frameMaxY[i] = (short)localMaxY;
			if(localMinX < this.minX) {
				this.minX = (short)localMinX;
			}

			if(localMaxX > this.maxX) {
				this.maxX = (short)localMaxX;
			}

			if(localMinY < this.minY) {
				this.minY = (short)localMinY;
			}

			if(localMaxY > this.maxY) {
				this.maxY = (short)localMaxY;
			}
		}

		this.frameTicks = new short[this.frames.length];

		// Total duration per action: entries 0x0C05 and 0x0805 sum to 3 + 2 = 5 ticks.
		for(i = 0; i < this.frames.length; ++i) {
			short ticks = 0;

			for(int j = 0; j < this.frames[i].length; ++j) {
				ticks = (short)(ticks + ((this.frames[i][j] & '\uffff') >> 10));
			}

			this.frameTicks[i] = ticks;
		}

	}

	/**
	 * frame is a part-group index (Actor.frameId), not an action. The animation's own image is
	 * used if set, otherwise the cached one.
	 */
	public final void draw(TranslatedGraphics g, int x, int y, boolean flipX, boolean flipY, int frame) {
		GameImage img = this.image == null?cache[this.cacheIndex]:this.image;
		short[] parts = this.frameParts[frame];

		for(int p = 0; p < parts.length; p += 4) {
			int rectBase = (parts[p] & '\uffff') << 2;
			int partFlags = parts[p + 1] & '\uffff';
			short rx = this.partRects[rectBase];
			short ry = this.partRects[rectBase + 1];
			short rw = this.partRects[rectBase + 2];
			short rh = this.partRects[rectBase + 3];
			// Clips rectangles that reach past the image edge; parts clipped to nothing are
			// skipped.
			if(rx + rw > this.width) {
				rw = (short)(this.width - rx);
			}

			if(ry + rh > this.height) {
				rh = (short)(this.height - ry);
			}

			if(rw > 0 && rh > 0) {
				// A part's flip toggles the sprite flip, and sprite flips mirror offsets around
				// x,y: x 100, offset 10, width 8 with flipX draws at 82..90 instead of 110..118.
				boolean flipPartX = flipX ^ (partFlags & 1) != 0;
				boolean flipPartY = flipY ^ (partFlags & 2) != 0;
				int drawX;
				if(flipX) {
					drawX = x - parts[p + 2];
				} else {
					drawX = parts[p + 2] + x;
				}

				int drawY;
				if(flipY) {
					drawY = y - parts[p + 3];
				} else {
					drawY = parts[p + 3] + y;
				}

				if(flipPartX) {
					drawX -= rw;
				}

				if(flipPartY) {
					drawY -= rh;
				}

				// Culls only horizontally: parts wholly left of 0 or starting at or past the
				// screen width are skipped.
				if(drawX + rw >= 0 && drawX < GameScreen.getScreenWidth()) {
					g.drawImageWithFlags(img, rx, ry, rw, rh, flipPartX, flipPartY, drawX, drawY, 20);
				}
			}
		}

	}

	public final int getFrameMinY(int frame) {
		return this.frameMinY[frame];
	}

	/**
	 * Index is an action id; returns the height of that action's bounds.
	 */
	public final int getFrameHeight(int frame) {
		return this.frameMaxY[frame] - this.frameMinY[frame];
	}

	public final int getMinX() {
		return this.minX;
	}

	public final int getMinY() {
		return this.minY;
	}

	public final int getMaxX() {
		return this.maxX;
	}

	public final int getMaxY() {
		return this.maxY;
	}

	/**
	 * Width and height span the union of all actions' bounds.
	 */
	public final int getWidth() {
		return this.maxX - this.minX;
	}

	public final int getHeight() {
		return this.maxY - this.minY;
	}
}
