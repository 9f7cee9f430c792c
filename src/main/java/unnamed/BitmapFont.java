/*
 * Draws and measures text for the game, either through a platform Font or from bitmap glyph tables
 * loaded from resources. getInstance builds one shared instance: when useBuiltin is set it wraps a
 * default Font and measures that Font's glyph rows once by rendering a sample string; otherwise it
 * reads a glyph table and a character-code index. The static drawString always renders from those
 * tables. str2bytes maps each character through the index to one byte for ASCII or two bytes for
 * other characters, and each code is then painted pixel by pixel from 12-row bitmaps. charWidth
 * and stringWidth use the Font when present, and otherwise the same 7- and 13-pixel advances that
 * drawString uses.
 */
package unnamed;

/**
 * 位图字库
 *
 */
public final class BitmapFont {

    /**
     * Packed glyph bitmaps read by drawChar and drawString: 12 bytes per single-byte code starting
     * at code*12, and 24-byte blocks for double-byte codes starting at offset 3060.
     */
    private static byte[] glyphData;
    private static BitmapFont instance;
    /**
     * Character-code index read by str2bytes: a 512-byte table of 16-bit offsets keyed by a char's
     * high byte, followed by the lookup blocks those offsets point to.
     */
    private static byte[] fontIndex;
    private static Font defaultFont;

    /**
     * Selects the Font-backed instance in getInstance; invalidate only sets it back to true and
     * leaves an instance that already exists in place.
     */
    private static boolean useBuiltin = true;

    /**
     * Masks for the bits of a byte, most significant first, so index i selects the pixel at column
     * i of a glyph row.
     */
    private static final int[] bitMasks;
    /**
     * Set by measureGlyphs to the first and last pixel rows (rows, not columns) of the rendered
     * sample; getLeftBearing returns the first.
     */
    private int glyphLeft;
    private int glyphRight;

    /**
     * Number of rows from glyphLeft to glyphRight inclusive; 12 when measurement fails.
     */
    private int glyphWidth;
    private Font fontImage;

    static {
        defaultFont = Font.getFont(0, 0, 8);
        bitMasks = new int[] {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
    }

    private BitmapFont(Font image) {
        this.fontImage = image;
        if (this.fontImage != null) {
            this.measureGlyphs(this.fontImage);
        }
    }

    public static void invalidate() {
        useBuiltin = true;
    }

    /**
     * 获取单例
     *
     */
    public static BitmapFont getInstance() {
        if (instance == null) {
            // The instance is created on the first call only; later calls return it whatever
            // useBuiltin holds by then.
            if (useBuiltin) {
                instance = new BitmapFont(defaultFont);
            } else {
                glyphData = SoundTools.readAllBytes("/bf.dat");
                fontIndex = SoundTools.readAllBytes("/bm.dat");
                // A null Font makes hasFontImage false, so the width methods fall back to the
                // fixed glyph advances.
                instance = new BitmapFont(null);
            }
        }
        return instance;
    }

    /**
     * 根据指定系统字库测量文字尺寸
     *
     */
    private void measureGlyphs(Font font) {
        try {
            int[] pixels = new int[100 * 100];
            Image image = Image.createMutable(100, 100);
            Graphics gc = image.getGraphics();
            gc.setFont(font);
            gc.setColor(0xff0000); //red
            gc.drawString("我是谁", 0, 0, 20);
            image.getRgb(pixels, 0, 100, 0, 0, 100, 100);
            // The bottom-right pixel is taken as the background, which relies on the sample text
            // never reaching that corner of the 100x100 image.
            int baseColor = pixels[pixels.length - 1]; //背景色
            int top = -1;
            int bottom = -1;
            for (int y = 0; y < 100; y++) {
                for (int x = 0; x < 100; x++) {
                    if (pixels[(y * 100) + x] != baseColor) {
                        // Keeps the first row that holds any non-background pixel and moves bottom
                        // to the latest such row; if nothing was drawn, both stay -1 and the width
                        // comes out as 1.
                        top = (top == -1) ? y : top;
                        bottom = y;
                    }
                }
            }
            this.glyphLeft = top;
            this.glyphRight = bottom;
            this.glyphWidth = (this.glyphRight - this.glyphLeft) + 1;
        } catch (Throwable t) {
            t.printStackTrace();
            // On any failure the bounds fall back to rows 0 through 11, a height of 12 pixels.
            this.glyphLeft = 0;
            this.glyphRight = 11;
            this.glyphWidth = (this.glyphRight - this.glyphLeft) + 1;
        }
    }

    /**
     * 绘制一个ASCII字符
     *
     */
    private static void drawChar(Graphics g, byte c, int x, int y) {
        // Codes outside 33..126, space included, draw nothing, but drawString still advances the
        // pen by 7.
        int code = (c & 0xFF); //只绘制可见ASCII字符33-126
        if ((code < 33) || (code > 126)) {
            return;
        }
        // Each single-byte glyph is 12 rows of one byte; for example, 'A' (65) starts at offset
        // 780. Only the top 6 bits of each row are drawn, giving a 6x12 cell.
        code = (code * 12);
        for (int j = 0; j < 12; j++) {
            int b = glyphData[code++];
            for (int i = 0; i < 6; i++) {
                if ((bitMasks[i] & b) == bitMasks[i]) {
                    drawPixel(g, x + i, y + j);
                }
            }
        }
    }

    /**
     * 绘制一个像素点
     *
     */
    private static void drawPixel(Graphics g, int x, int y) {
        g.fillRect(x, y, 1, 1);
    }

    /**
     * 绘制字符串
     *
     */
    public static void drawString(Graphics g, String str, int x, int y) {
        int len;

        if (SoundTools.isEmpty(str)) {
            str = "";
        }

        //将str转换成bytes
        byte[] bytes = str2bytes(str);
        if (bytes != null) {
            int startX = 0;
            int i = 0;

            int jLen;
            // The loop stops before the last byte, so a double-byte pair always has its second
            // byte; a lone trailing byte is drawn after the loop, but only when i lands exactly on
            // it.
            for (len = bytes.length - 1; i < len; i += jLen) {
                if ((bytes[i] & 255) > 127) { //汉字
                    byte b0 = bytes[i];
                    byte b1 = bytes[i + 1];
                    //计算汉字字模在字库中的位置
                    int index = (((b0 & 255) - 161) * 94 * 24) + (((b1 & 255) - 161) * 24) + 3060;
                    // A block that starts past the end of the table consumes only the first byte
                    // and advances 7 pixels; a negative index (a byte below 161) consumes both
                    // bytes but draws nothing.
                    if (index > glyphData.length - 1) {
                        jLen = 1;   //next char
                    } else {
                        jLen = 2;   //skip next byte directly
                        if (index >= 0) {
                            for (int height = 0; height < 12; height++) {
                                // Each row is two bytes: all 8 bits of the first give columns 0-7,
                                // and the top 4 bits of the second give columns 8-11.
                                int leftHalfGlyph = glyphData[index++];
                                for (int bit = 0; bit < 8; bit++) {
                                    if ((bitMasks[bit] & leftHalfGlyph) == bitMasks[bit]) {
                                        drawPixel(g, x + startX + bit, y + height);
                                    }
                                }

                                int rightHalfGlyph = glyphData[index++];
                                for (int bit = 0; bit < 4; bit++) {
                                    if ((bitMasks[bit] & rightHalfGlyph) == bitMasks[bit]) {
                                        drawPixel(g, x + startX + 8 + bit, y + height);
                                    }
                                }
                            }
                        }
                    }
                    // Advances 13 for a two-byte glyph and 7 otherwise, the same widths charWidth
                    // reports when there is no Font.
                    if (jLen == 2) {
                        startX += (12 + 1);   //space between chars
                    } else {
                        startX += (6 + 1); //space between chars
                    }
                } else { //英文
                    drawChar(g, bytes[i], x + startX, y);
                    startX += (6 + 1);
                    jLen = 1;
                }
            }
            if (i == bytes.length - 1) {
                drawChar(g, bytes[i], x + startX, y);
            }
        }
    }

    /**
     * 按码表将字符串转换成字节序列：ASCII字符保持单字节，其余字符查表得到双字节编码。
     * 出错时返回 null。
     */
    private static final byte[] str2bytes(String str) {
        byte[] ret = null;
        try {
            char[] temp = new char[256];
            byte[] buf1 = new byte[3 * 256];
            // The first 512 bytes hold 256 big-endian offsets, one for each possible high byte of
            // a char.
            System.arraycopy(fontIndex, 0, buf1, 0, 2 * 256);
            for (int i = 0, j = 0; i < 256; i++, j += 2) {
                int a = ((buf1[j] & 0xFF) << 8);
                int b = (buf1[j + 1] & 0xFF);
                temp[i] = (char) (a + b);
            }

            int len = str.length();
            // Every character yields at most two output bytes (a newline also takes two), so len*2
            // is always enough.
            byte[] buf2 = new byte[len << 1];

            int bytesLen = 0;
            for (int i = 0; i < len; i++) {
                char a_b = str.charAt(i); //拆分为高字节和低字节
                char a = (char) (a_b >> 8);
                byte b = (byte) a_b;

                // Any char with a non-zero high byte, or with a low byte of 128 or more, is looked
                // up; for example, for 0x4E2D the high byte 0x4E selects the offset and 0x2D is
                // searched for in that block.
                if ((a != 0) || ((b & 0x80) != 0)) {
                    a = temp[a];
                    int p = a;
                    do {
                        // The block at that offset starts with an entry count n, followed by n
                        // triples of low byte and two output bytes; the 768 bytes copied cover the
                        // count plus up to 255 triples.
                        System.arraycopy(fontIndex, p, buf1, 0, buf1.length);

                        int numOfChars = ((buf1[0] & 0xFF) * 3) + 1;
                        for (int j = 1; j < numOfChars; j += 3) {
                            // If no triple matches the low byte, nothing is written, so that
                            // character is dropped from the output.
                            if (buf1[j] == b) {
                                buf2[bytesLen++] = buf1[j + 1];
                                buf2[bytesLen++] = buf1[j + 2];
                                break;
                            }
                        }
                    } while (false);
                } else {
                    buf2[bytesLen++] = b;
                    // A newline is written twice, so drawString's single-byte path meets two
                    // newline bytes, and both draw nothing.
                    if (b == '\n') {
                        buf2[bytesLen++] = b;
                    }
                }
            }

            // Trims the buffer to the bytes actually written.
            ret = new byte[bytesLen];
            for (int j = 0; j < bytesLen; j++) {
                ret[j] = buf2[j];
            }
        } catch (Exception e) {
            // Any exception, for example fontIndex still null, is reported and yields null, which
            // drawString treats as nothing to draw.
            SoundTools.showError("XFont.str2bytes(String) throw exception.", e);
            ret = null;
        }
        return ret;
    }

    protected final Font getFontImage() {
        return this.fontImage;
    }

    /**
     * 得到字符宽度
     *
     */
    public final int charWidth(char c) {
        int width = 0;
        if (this.hasFontImage()) {
            width = this.fontImage.charWidth(c);
        } else {
            // Uses the same test str2bytes uses to pick a two-byte code; adding one pixel of
            // spacing gives 13 for such chars and 7 for ASCII.
            if (((char) (c >> 8) != 0) || (((byte) c & 0x80) != 0)) {
                width = 12; //means chinese(double width)
            } else {
                width = 6;
            }
            width++;
        }
        return width;
    }

    /**
     * 判断是否使用了系统字体
     *
     */
    public final boolean hasFontImage() {
        return this.fontImage != null;
    }

    /**
     * 得到字符串宽度（测量）
     *
     */
    public final int stringWidth(String str) {
        int width = 0;
        if (this.hasFontImage()) {
            width = this.fontImage.stringWidth(str);
        } else {
            for (int i = 0; i < str.length(); i++) {
                // Without a Font, the width is the sum of per-char advances, matching how far
                // drawString moves the pen.
                width += this.charWidth(str.charAt(i));
            }
        }
        return width;
    }

    public final int getGlyphWidth() {
        // Without a Font, the glyph bitmaps are a fixed 12 rows high.
        return this.hasFontImage() ? this.glyphWidth : 12;
    }

    protected final int getLeftBearing() {
        return this.hasFontImage() ? this.glyphLeft : 0;
    }
}
