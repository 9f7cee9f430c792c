/*
 * Static helpers for text and data. They draw and measure strings that carry inline colour
 * markers, wrap such strings to a pixel width, resize a one-byte-per-pixel image by nearest
 * neighbour, and read length-prefixed short and string arrays. A marker is '#' followed by six hex
 * digits, and '##' restores the default colour. drawColoredText, wrapColoredText and measureText
 * skip markers in the same way and give them no width. Each array reader first reads an unsigned
 * short count and then that many elements.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TextDataReader extends SoundTools 
{

	/**
	 * Holds the colour set by the last marker drawColoredText handled; it starts as the default
	 * text colour.
	 */
	public static int currentColor = SelectPanel.textColors[0];

	/**
	 * 绘制带阴影的文字。"#RRGGBB" 切换颜色，"##" 恢复默认颜色。
	 */
	public static void drawColoredText(TranslatedGraphics Graphics, String str, int x, int y) {
		int xOffset = 0;
		for (int i = 0; i < str.length(); i++) {

			char ch = str.charAt(i);
			if (ch == '#') {
				if (str.charAt(i + 1) == '#') {
					Graphics.setColorReturnPrevious(SelectPanel.textColors[0]);
					i++;
				} else {
					// Example: "#FF0000" parses to 0xFF0000. Adding 6 to i, plus the loop's own
					// i++, moves past all seven characters of the marker.
					Graphics.setColorReturnPrevious(Integer.parseInt(str.substring(i + 1, i + 7), 16));
					i += 6;
				}
				currentColor = Graphics.getColor();
			} else {
				// Each character is drawn twice: first in textColors[1], one pixel right and down,
				// as a shadow, then in the saved current colour. The pen then advances by the
				// font's width for that character.
				int c = Graphics.getColor();

				Graphics.setColorReturnPrevious(SelectPanel.textColors[1]);

				Graphics.drawChar(ch, x + xOffset + 1, y + 1, 6);

				Graphics.setColorReturnPrevious(c);

				Graphics.drawChar(ch, x + xOffset, y, 6);

				xOffset += Graphics.getFont().charWidth(ch);
			}
		}
	}

	/**
	 * 按最近邻方式缩放图像：源图宽 writeHeight、高 lineHeight，
	 * 目标图宽 writeWidth、高 lineWidth。
	 */
	public static int[] resampleImage(byte[] Image, int writeHeight, int lineHeight, int writeWidth, int lineWidth) {
		// rowMap and colMap are filled by an error-accumulating stepper that maps each destination
		// row and column to a source one. Example for rows: with lineHeight 2 and lineWidth 4,
		// rowSteps is 4, and the loop yields rowMap {0, 0, 1, 1}, so each source row is used
		// twice.
		int[] rowMap = new int[lineWidth];
		int[] colMap = new int[writeWidth];
		int srcRowAcc = 0;
		int rowSteps;
		if (lineHeight > lineWidth) {
			rowSteps = lineHeight;
		} else {
			rowSteps = lineWidth;
		}
		int srcRow = 0;
		int dstRowAcc = 0;
		int dstRow = 0;
		for (int i = 0; i <= rowSteps; i++) {
			rowMap[dstRow] = srcRow;
			srcRowAcc += lineHeight;
			dstRowAcc += lineWidth;

			if (srcRowAcc > rowSteps) {
				srcRowAcc -= rowSteps;
				srcRow++;
			}

			if (dstRowAcc > rowSteps) {
				dstRowAcc -= rowSteps;
				dstRow++;
			}
		}
		int srcColAcc = 0;
		int colSteps;
		if (writeHeight > writeWidth) {
			colSteps = writeHeight;
		} else {
			colSteps = writeWidth;
		}
		int srcCol = 0;
		int dstColAcc = 0;
		int dstCol = 0;
		for (int i = 0; i <= colSteps; i++) {
			colMap[dstCol] = srcCol;
			srcColAcc += writeHeight;
			dstColAcc += writeWidth;

			if (srcColAcc > colSteps) {
				srcColAcc -= colSteps;
				srcCol++;
			}

			if (dstColAcc > colSteps) {
				dstColAcc -= colSteps;
				dstCol++;
			}
		}
		// Output is writeWidth by lineWidth ints, one per pixel; each holds a source byte widened
		// to int, so it keeps its sign.
		int[] temp = new int[writeWidth * lineWidth];
		int destOffset = 0;
		int lastRow = -1;
		int srcOffset = 0;
		for (int row = 0; row < lineWidth; row++) {
			if (lastRow == rowMap[row]) {
				// 与上一行取自同一源行，直接复制
				System.arraycopy(temp, destOffset - writeWidth, temp, destOffset, writeWidth);
			} else {
				int col = 0;
				// Image is read as one byte per pixel; srcOffset starts source row rowMap[row],
				// rows being writeHeight wide.
				srcOffset = rowMap[row] * writeHeight;
				for (int j = 0; j < writeWidth; j++) {
					temp[destOffset + col] = Image[colMap[j] + srcOffset];
					col++;
				}
			}
			lastRow = rowMap[row];
			destOffset += writeWidth;
		}
		return temp;
	}

	/**
	 * 按给定宽度（至少 20）将文字折行，"|" 和 "\n" 强制换行，颜色标记不计宽度。
	 */
	public static String[] wrapColoredText(String text, int width) {
		// Breaks happen at '|' or '\n', which are dropped, and whenever the running width exceeds
		// width. lineStart = i-- makes the overflowing character start the next line and be
		// measured again. Example: at width 20 with 8-pixel characters, the third character brings
		// the sum to 24, so a line holds two characters.
		int length = text.length();
		if (width < 20) {
			width = 20;
		}
		ObjectList wrapStringList = new ObjectList(length);

		int charWidth = 0;
		int lineStart = 0;
		BitmapFont offscreenFont = GameScreen.getGraphics().getFont();

		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			if ((ch == '|') || (ch == '\n')) {
				wrapStringList.add(text.substring(lineStart, i));
				lineStart = i + 1;
				charWidth = 0;

			} else if (ch == '#') {
				if (text.charAt(i + 1) == '#') {
					i++;
				} else {
					i += 6;
				}
			} else {
				charWidth += offscreenFont.charWidth(ch);

				if (charWidth > width) {
					wrapStringList.add(text.substring(lineStart, i));
					lineStart = i--;
					charWidth = 0;
				}
			}
		}
		// The text after the last break is always added, so empty text yields one empty line.
		wrapStringList.add(text.substring(lineStart));

		String[] strings = new String[wrapStringList.size];

		wrapStringList.copyTo(strings);

		return strings;
	}

	/**
	 * 读取存放在DataInputStream中的short数组，并返回
	 * 
	 * @param ds
	 *            数据流
	 * @return short[]
	 * @exception IOException
	 */
	public static short[] readShortArray2(DataInputStream ds) throws IOException 
	{
		// The count is read unsigned, so it ranges from 0 to 65535, while the elements are signed
		// shorts.
		short[] args = new short[ds.readUnsignedShort()];
		for (int i = 0; i < args.length; i++) 
		{
			args[i] = ds.readShort();
		}
		return args;
	}

	/**
	 * 读取存放在DataInputStream中的2维short数组，并返回
	 * 
	 * @return short[][]
	 * @exception IOException
	 */
	public static short[][] readShortMatrix(DataInputStream ds) throws IOException 
	{
		// Each row carries its own unsigned short count, so rows can differ in length.
		short[][] args = new short[ds.readUnsignedShort()][];
		for (int i = 0; i < args.length; i++) 
		{
			args[i] = new short[ds.readUnsignedShort()];
			for (int j = 0; j < args[i].length; j++) 
			{
				args[i][j] = ds.readShort();
			}
		}
		return args;
	}

	/**
	 * 根据所给定的String类型 ，通过Graphics计算出每个char的宽度，最终返回所渲染的宽度。
	 * 
	 * @return int
	 */
	public static int measureText(String s) 
	{
		int length = s.length();
		int width = 0;
		BitmapFont f = GameScreen.getGraphics().getFont();
		for (int i = 0; i < length; i++) 
		{
			char ch = s.charAt(i);

			// '|' and '\n' add no width, so a multi-line string measures as the total of all its
			// lines, not the widest line.
			if ((ch == '|') || (ch == '\n')) 
			{
				continue;
			}
			if (ch == '#') 
			{
				if (s.charAt(i + 1) == '#') 
				{
					i++;
				} 
				else 
				{
					i += 6;
				}
				continue;
			}
			width += f.charWidth(ch);
		}
		return width;
	}

	/**
	 * 读取存放在DataInputStream中string数组，并返回
	 * 
	 * @return String[]
	 * @exception IOException
	 */
	public static String[] readStringArray(DataInputStream ds) throws IOException 
	{
		String[] stringArr = new String[ds.readUnsignedShort()];
		for (int i = 0; i < stringArr.length; i++) 
		{
			stringArr[i] = ds.readUTF();
		}
		return stringArr;
	}

}
