/*
 * Static game helpers built around MIDI playback from a packed sound.dat resource, alongside a
 * blocking full-screen error display, text wrapping to the bitmap font's width, array and stream
 * serialisation and small math utilities. Playback state lives in static fields shared by every
 * call: one Player, the current id, its loop flag and the volume step. loadSoundCount must run
 * before playSound, because soundCount starts at -1 and every id fails the range check until then.
 * Stream and sound-id errors go to showError, which holds the calling thread in its own render
 * loop until a key is pressed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundTools {
	private static Random random=new Random();

	static {
		// sine per degree from 0 to 90, scaled to 4096
		short[] sineTable=new short[]{0,72,143,215,286,357,429,500,571,641,712,782,852,922,991,1061,1130,1198,1266,1334,1401,1468,1535,1601,1666,1732,1796,1860,1923,1986,2048,2110,2171,2231,2291,2350,2408,2466,2522,2578,2633,2688,2741,2794,2846,2897,2947,2996,3044,3092,3138,3184,3228,3272,3314,3356,3396,3436,3474,3511,3548,3583,3617,3650,3682,3713,3742,3771,3798,3824,3849,3873,3896,3918,3938,3957,3975,3992,4007,4021,4034,4046,4057,4066,4074,4081,4087,4091,4094,4096,4096};
	}
	/**
	 * Sine in 5 degree steps from 0 to 90, scaled to 256.
	 */
	private static final int[] COARSE_SINE=new int[]{0,22,44,66,87,108,127,146,164,181,196,209,221,232,240,247,252,255,256};
	public static boolean soundEnabled = false;
	/**
	 * Header count minus one once loadSoundCount has run; -1 until then.
	 */
	private static int soundCount = -1;
	private static int currentSoundId = 0;
	/**
	 * Volume step; setVolume multiplies it by 33 for VolumeControl, so the default 2 gives level
	 * 66.
	 */
	private static int volume = 2;
	/**
	 * Loop flag of the last started sound, reused by replaySound.
	 */
	private static boolean looping = true;
	private static Player player = null;

	public static DataInputStream toDataStream(byte[] bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}
	public static boolean isEmpty(String s) {
		if (s == null) {
			return true;
		}
		// Whitespace-only text counts as empty.
		return "".equals(s.trim());
	}

	public static boolean isNotBlank(String str) {
		boolean isNotBlank;
		if (str == null) {
			isNotBlank = false;
		}
		else {
			if ("".equals(str.trim())) {
				isNotBlank = false;
			}
			else {
				isNotBlank = true;
			}
		}
		return isNotBlank;
	}

	/**
	 * Reads only the leading count; if opening or reading fails, the error screen shows and
	 * soundCount keeps its old value.
	 */
	public static void loadSoundCount() {
		try {
			DataInputStream dis = createStream("/sound.dat");
			soundCount = dis.readInt() - 1;
			dis.close();
		}
		catch (IOException ioe) {
			showError("XTools.soundReady() throw exception", ioe);
		}
	}

	/**
	 * sound.dat holds an int count, that many int offsets, then the clips back to back, and clip i
	 * is offsets[i+1] - offsets[i] bytes long. Earlier clips are skipped and clip id becomes the
	 * realized, prefetched player; media and I/O exceptions are swallowed and leave player null.
	 */
	private static void loadSound(int id) {
		try {
			DataInputStream dis = createStream("/sound.dat");
			int sumMidi = dis.readInt();
			int[] offsets = new int[sumMidi];
			for (int i = 0; i < sumMidi; i++) {
				offsets[i] = dis.readInt();
			}
			for (int i = 0; i < sumMidi; i++) {
				int len = offsets[i + 1] - offsets[i];
				if (i < id) {
					dis.skipBytes(len);
				} else {
					byte[] data = new byte[len];
					dis.readFully(data);
					InputStream is = new ByteArrayInputStream(data);
					player = Manager.createPlayer(is, "audio/midi");
					is.close();
					player.realize();
					player.prefetch();
					dis.close();
					return;
				}
			}
		}
		catch (MediaException me) {
		}
		catch (IOException ioe) {
		}
	}

	/**
	 * Steps the player down from started through deallocate to close, and clears the field so the
	 * next start reloads the clip from the file.
	 */
	public static void stopSound() {
		if (player != null) {
			if (player.getState() == javax.microedition.media.Player.STARTED) {
				try {
					player.stop();
				}
				catch (MediaException me) {
				}
			}
			if (player.getState() == javax.microedition.media.Player.PREFETCHED) {
				player.deallocate();
			}
			player.close();
			player = null;
		}
	}

	/**
	 * Uses the last VolumeControl among the player's controls; with no player, neither the level
	 * nor the stored volume changes.
	 */
	private static void setVolume(int value) {
		if (player != null) {
			volume = value;
			VolumeControl vc = null;
			Control[] controls = player.getControls();
			for (int i = 0; i < controls.length; i++) {
				if (controls[i] instanceof VolumeControl) {
					vc = (VolumeControl)controls[i];
				}
			}
			if (vc != null) {
				vc.setLevel(value * 33);
			}
		}
	}

	private static void startSound(int id, boolean record, int value) {
		// With exactly one sound, every requested id plays clip 0.
		if (soundCount == 1) {
			id = 0;
		}
		// An out-of-range id shows a blocking error screen and plays nothing.
		if ((id < 0) || (id > soundCount - 1)) {
			
			String v = "XTools.playSound(int,int,int) soundID error. soundID = " + id;
			IllegalArgumentException iae = new IllegalArgumentException();
			showError(v, iae);
			return;
		}
		
		// The same sound already playing only takes the new volume and is not restarted.
		if ((currentSoundId == id) && (player != null) && (player.getState() == javax.microedition.media.Player.STARTED)) {
			setVolume(value);
		} else {
			try {
				// Switching ids tears down the old player, while the same id reuses its stopped
				// player without reloading.
				if (currentSoundId != id) {
					stopSound();
				}
				currentSoundId = id;
				looping = record;
				if (player == null) {
					loadSound(currentSoundId);
				}
				setVolume(value);
				// A failed load leaves player null, and nothing plays.
				if (player == null) {
					return;
				}
				// A started player is stopped before its loop count changes, since MMAPI rejects
				// setLoopCount on a started player.
				if (player.getState() == javax.microedition.media.Player.STARTED) {
					player.stop();
				}
				if (record) {
					// -1 loops without end; 1 plays once.
					player.setLoopCount(-1);
				} else {
					player.setLoopCount(1);
				}
				player.start();
			}
			catch (MediaException me) {
			}
		}
	}
	
	public static void playSound(int soundID) {
		// Always loops, at the stored volume step.
		startSound(soundID, true, volume);
	}
	public static void replaySound() {
		// Restarts the last id with its own loop flag; if it is still playing, only the volume is
		// reapplied.
		startSound(currentSoundId, looping, volume);
	}
	public static void sleep(long millis) {
		try{
			Thread.sleep(millis);
		}catch (InterruptedException e) {
			// Interrupts are printed and swallowed, so the sleep may end early.
			e.printStackTrace();
		}
	}
	
	public static void yieldThread() {
		Thread.yield();
	}

	public static void showError(String v, Throwable ex) {
		StringBuffer msg = new StringBuffer();
		// Fixed user-facing text; each '|' here and below becomes a line break in wrapTextToWidth.
		msg.append("很抱歉，游戏发生了严重错误，可将以下信息记录下来告知我们，我们会尽快为您修复问题。");
		msg.append("|[error] ");
		msg.append(v);
		if (ex != null) {
			msg.append("|[exception] ");
			msg.append(ex);
			msg.append("|[message] ");
			msg.append(ex.getMessage());
			ex.printStackTrace();
		}

		// Wraps 15 pixels narrower than the screen, and also prints each line to standard output.
		String[] stringArray = wrapTextToWidth(msg.toString(), GameScreen.getScreenWidth() - 15);
		for (int i = 0; i < stringArray.length; i++) {
			System.out.println(stringArray[i]);
		}
		// shows the error until key 4096 is pressed
		boolean flag = true;
		// Holds the calling thread in its own frame loop, clearing the screen, redrawing the
		// message and sleeping about 100 ms per frame.
		while (flag) {
			GameScreen.flushInput();
			TranslatedGraphics g = GameScreen.getGraphics();
			g.fillScreen(0);
			drawMenu(g, stringArray);
			if (GameScreen.isKeyPressed(4096)) {
				flag = false;
			}
			GameScreen.endFrame();
			GameScreen.updateAll();
			SoundTools.sleep(100);
		}
	}

	public static boolean containsShort(short value, short[] array) {
		for (int i = 0; i < array.length; i++) {
			if (value == array[i]) {
				return true;
			}
		}
		return false;
	}
	
	public static int wrapIndex(int index, int maxValue) {
		if (maxValue < 0) {
			throw new IllegalArgumentException();
		}
		// Moves the index by a single period of maxValue + 1: with maxValue 9, 12 gives 2 and -3
		// gives 7, while 25 gives 15.
		if (index > maxValue) {
			index = index - (maxValue + 1);
		} else if (index < 0) {
			index = maxValue + 1 + index;
		}
		return index;
	}

	public static String[] wrapText(String str, int width) {
		return wrapTextToWidth(str, width);
	}

	/**
	 * Two passes walk the text the same way: the first counts breaks to size the array, the second
	 * cuts the substrings. A '|' or newline ends a line and is dropped; when the summed font width
	 * reaches width, the line ends before the current character and idx-- makes the loop revisit
	 * it.
	 */
	public static String[] wrapTextToWidth(String str, int width) {
		if (width < 20) {
			width = 20;
		}
		
		TranslatedGraphics g = GameScreen.getGraphics();
		BitmapFont font = g.getFont();
		
		int length = 0;
		int count = 0;
		int idx=0;
		
		for (idx = 0; idx < str.length(); idx++) {
			char c = str.charAt(idx);
			if ((c == '|') || (c == '\n')) {
				count++;
				length = 0;
			} else {
				length = length + font.charWidth(c);
				if (length >= width) {
					count++;
					length = 0;
					idx--;
				}
			}
		}
		// count breaks give count + 1 lines, so "a|b" gives {"a", "b"}, and the last line is the
		// remainder after the final break, which may be empty.
		String[] stringArray = new String[count + 1];
		int ic = 0;
		int sidx = 0;
		length = 0;
		for (idx = 0; idx < str.length(); idx++) {
			char c = str.charAt(idx);
			if ((c == '|') || (c == '\n')) {
				stringArray[ic] = str.substring(sidx, idx);
				sidx = idx + 1;
				ic++;
				length = 0;
			} else {
				length = length + font.charWidth(c);
				if (length >= width) {
					stringArray[ic] = str.substring(sidx, idx);
					ic++;
					// Unlike a separator break, sidx stays on the overflowing character so that it
					// starts the next line.
					sidx = idx;
					length = 0;
					idx--;
				}
			}
		}
		stringArray[stringArray.length - 1] = str.substring(sidx);
		return stringArray;
	}

	public static int clamp(int value, int min, int max) {
		// Throws when min exceeds max, even if value would fit.
		if (min > max) {
			throw new IllegalArgumentException();
		} else if (value > max) {
			return max;
		} else if (value < min) {
			return min;
		} 
		return value;
	}

	public static short[] copyOf(short[] original) {
		short[] copy = new short[original.length];
	    System.arraycopy(original, 0, copy, 0, copy.length);
	    return copy;
	}

	private static void drawMenu(TranslatedGraphics g, String[] items) {
		g.setColorReturnPrevious(0xffffff);
		for (int i = 0; i < items.length; i++) {
			// Lines start at y 5 and step by the font's glyph width plus 3 pixels.
			g.drawStringAt(items[i], 5, (g.getFont().getGlyphWidth() + 3) * i + 5, 20);
		}
		// A fixed label sits 5 pixels above the bottom edge.
		g.drawStringAt("返回", 5, GameScreen.getScreenHeight() - 5, 36);
	}

	public static void reportError(String v) {
		// The fresh exception has no message, so the screen shows its class name and a null
		// message after the text.
		IllegalArgumentException iae = new IllegalArgumentException();
		showError(v, iae);
	}

	public static long toInt24(byte byte0, byte byte1, byte byte2) {
		// Big-endian, each byte masked to 0..255 first: bytes 0x01, 0x02, 0x03 give 0x010203.
		return ((byte0 & 0xff) << 16) + ((byte1 & 0xff) << 8) + (byte2 & 0xff);
	}

	/**
	 * A path that is empty or lacks a leading '/' is reported on the blocking error screen and
	 * then still opened.
	 */
	public static DataInputStream createStream(String path) {
		DataInputStream dis = null;
		if (SoundTools.isEmpty(path) || !path.startsWith("/")) {
			SoundTools.reportError("XTools.createStream(String) path error. path = " + path);
		}
		try {
			// fails on a null path
			path.getClass();
			InputStream is = MIDPHelper.getResourceAsStream(path);
			dis = new DataInputStream(is);
		}
		catch (Throwable t) {
			SoundTools.showError("XTools.createStream(String) throw exception. path = " + path, t);
		}
		// dis is null only when opening threw, so that case shows two error screens in a row
		// before returning null.
		if (dis == null) {
			SoundTools.reportError("XTools.createStream(String) DataInputStream = null. path = " + path);
		}
		return dis;
	}
	
	/**
	 * Copies the stream in 10 KB chunks; on IOException the error screen shows and null is
	 * returned.
	 */
	public static byte[] readAllBytes(String path) {
		byte[] v = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream is = createStream(path);
			byte[] temp = new byte[10240];
			while (true) {
				int read = is.read(temp);
				if (read == -1) {
					break;
				}
				baos.write(temp, 0, read);
			}
			v = baos.toByteArray();
			is.close();
			baos.close();
		} catch (IOException ioe) {
			showError("XTools.getByteArrayFromFile(String) throw IOException. path = " + path, ioe);
		}
		return v;
	}

	public static int[] readIntArray(DataInputStream stream) throws IOException {
		// Reads an int count and then that many ints, the layout writeIntArray produces; a
		// negative count throws NegativeArraySizeException.
		int[] buffer = new int[stream.readInt()];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = stream.readInt();
		}
		return buffer;
	}

	public static short[] readShortArray(DataInputStream stream) throws IOException {
		// Reads an int count and then that many shorts, matching writeShortArray.
		short[] buffer = new short[stream.readInt()];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = stream.readShort();
		}
		return buffer;
	}

	public static void writeShortArray(DataOutputStream stream, short[] buffer) throws IOException {
		stream.writeInt(buffer.length);
		for (int i = 0; i < buffer.length; i++) {
			stream.writeShort(buffer[i]);
		}
	}

	public static void writeIntArray(DataOutputStream stream, int[] buffer) throws IOException {
		stream.writeInt(buffer.length);
		for (int i = 0; i < buffer.length; i++) {
			stream.writeInt(buffer[i]);
		}
	}

	public static long toInt32(byte byte0, byte byte1, byte byte2, byte byte3) {
		// byte0 is widened before its shift, so 0x80 or more stays a positive unsigned value.
		return ((long) (byte0 & 0xff) << 24) + ((byte1 & 0xff) << 16) + ((byte2 & 0xff) << 8) + (byte3 & 0xff);
	}

	public static int[] toNoteIndices(String s) {
		// Digits map to 0..9 and '/', '+', '-', '%' to 10, 11, 12 and 15; any other character
		// leaves 0, so "1-x" gives {1, 12, 0}.
		int[] value = new int[s.length()];
		for (int i = 0; i < value.length; i++) {
			switch (s.charAt(i)) {
			case '-':
				value[i] = 12;
				break;
			case '+':
				value[i] = 11;
				break;
			case '/':
				value[i] = 10;
				break;
			case '%':
				value[i] = 15;
				break;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				value[i] = (int) s.charAt(i) - 48;
				break;
			}
		}
		return value;
	}

	public static void fillArray(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	public static int randomInRange(int min, int max) {
		if (max < min) {
			throw new IllegalArgumentException();
		}
		// The remainder is taken before Math.abs, since Math.abs(Integer.MIN_VALUE) stays negative.
		int i = Math.abs(random.nextInt() % (max - min + 1)) + min;
		return i;
	}

	public static void copyStrings(String[] source, int start, String[] target, int length) {
		// target is cleared first; up to length strings then come from source[start], fewer when
		// source ends sooner, and a start past the end leaves target all null.
		for (int i = 0; i < target.length; i++) {
			target[i] = null;
		}
		if (start < source.length) {
			if (start + length > source.length) {
				System.arraycopy(source, start, target, 0, source.length - start);
			} else {
				System.arraycopy(source, start, target, 0, length);
			}
		}
	}

	public static void fillWithAlpha(int[] value, int alpha, int rgb) {
		// alpha is a percentage: 1 or less becomes 0 and above 100 becomes 100 before scaling to
		// 0..255, so 50 gives 127. It goes in the top byte and is ORed with rgb, not put in place
		// of rgb's own top byte.
		alpha = (alpha < 100 ? (alpha <= 1 ? 0 : alpha) : 100) * 255 / 100 & 0xff;
		fillArray(value, alpha << 24 | rgb);
	}

	public static boolean intersects(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		// Rectangles (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) have inclusive corners, so edges that
		// only touch, as with x2 equal to x3, still count as intersecting.
		return (x1 <= x4) && (x2 >= x3) && (y1 <= y4) && (y2 >= y3);
	}
}
