/*
 * Draws images, sprite-sheet cells, strings, lines and rectangles onto a wrapped Graphics, adding
 * its own translation, held in fields, to every coordinate before it reaches the canvas. Most
 * public helpers turn an anchor into a top-left position and then pass it to a few primitives:
 * drawImageFlipped or drawImageTransformed for pictures, drawStringAt for text, and the canvas
 * line, rect and fill calls. Many helpers set the canvas color first and leave it changed,
 * returning the previous color where a caller may want to restore it. Clip changes go through
 * pushClip/popClip pairs, and static frame state drives a full-screen transition that runs over
 * several animateFrames calls.
 */
package unnamed;

import javax.microedition.lcdui.game.Sprite;

/**
 * Wraps a Graphics and adds its own translation on top of it; every draw call adds
 * translateX/translateY to the caller's coordinates, and clip getters subtract them again, so
 * callers work in translated space throughout.
 */
public final class TranslatedGraphics {

    /**
     * Every drawing call ends on this canvas; the constructor rejects null, so it is never null
     * afterwards.
     */
    private Graphics canvas;
    /**
     * Absolute offsets, not cumulative: setTranslation replaces them, and each draw adds them to
     * the caller's coordinates.
     */
    private int translateX = 0;
    private int translateY = 0;
    /**
     * Taken from BitmapFont.getInstance at construction; drawStringAt and drawChar use it both to
     * measure text and to choose between the canvas text path and BitmapFont.drawString.
     */
    private BitmapFont font;

    /**
     * Static, so every instance shares one transition cache; animateFrames builds it lazily and
     * sets it back to null at the end of each run.
     */
    private static GameImage[] frames = null;
    /**
     * frameIndex, frameTick and idle are likewise static: two instances calling animateFrames in
     * turn advance the same single run.
     */
    private static int frameIndex = 0;
    private static int frameTick = 0;
    private static boolean idle = true;

    /**
     * Incremented by each constructor call and read only by toString.
     */
    private static int instanceCount = 0;

    /**
     * The font image is applied to the canvas only when the shared BitmapFont has one; otherwise
     * text later goes through BitmapFont.drawString.
     */
    public TranslatedGraphics(Graphics graphics) {
        if (graphics == null) throw new NullPointerException();
        canvas = graphics;

        BitmapFont next = BitmapFont.getInstance();
        BitmapFont prev = font;

        if (next.getFontImage() != null) {
            canvas.setFont(next.getFontImage());
        }

        font = next;

        instanceCount++;
    }

    /**
     * Bit 0 means horizontal and bit 1 vertical, so the result 0 to 3 matches the first four cases
     * of the switch in drawImageTransformed.
     */
    private static int combineFlags(boolean flipX, boolean flipY) {
        if (!flipX && !flipY) return 0; // no flip
        if (flipX && !flipY) return 1;  // horizontal flip
        if (!flipX && flipY) return 2;  // vertical flip
        return 3;                       // both flips
    }

    /**
     * Draws the source region (sx, sy, sw, sh) at (dx, dy). The anchor is resolved against the
     * region size, not the whole image.
     */
    private void drawImageTransformed(GameImage img, int sx, int sy, int sw, int sh, int transform, int dx, int dy, int anchor) {
        // An anchor of 0 counts as top-left; any other anchor that fails isValidAnchor throws
        // IllegalArgumentException.
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        } else if (!isValidAnchor(anchor)) {
            throw new IllegalArgumentException();
        }

        // Example: HCENTER with sw = 20 and dx = 50 gives dx = 40, so the region's middle lands on
        // 50.
        if ((anchor & Graphics.LEFT) != Graphics.LEFT) {
            if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                dx -= sw;
            } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                dx -= sw >> 1;
            }
        }

        if ((anchor & Graphics.TOP) != Graphics.TOP) {
            if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                dy -= sh;
            } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                dy -= sh >> 1;
            }
        }

        // When there is no transform and the region is the whole image, the plain drawImage call
        // is used instead of drawRegion.
        if (transform == 0 && sx == 0 && sy == 0 && sw == img.getWidth() && sh == img.getHeight()) {
            canvas.drawImage(img.getImage(), dx + translateX, dy + translateY, Graphics.LEFT | Graphics.TOP);
        } else {
            int mappedTransform;
            // Codes 0 to 3 are flip combinations: a vertical flip (2) is expressed as a mirror
            // plus a 180-degree turn, and both flips (3) as a plain 180-degree turn. Codes 4 to 7
            // are rotations, and any other code throws.
            switch (transform) {
                case 0: mappedTransform = Sprite.TRANS_NONE; break;
                case 1: mappedTransform = Sprite.TRANS_MIRROR; break;
                case 2: mappedTransform = Sprite.TRANS_MIRROR_ROT180; break;
                case 3: mappedTransform = Sprite.TRANS_ROT180; break;
                case 4: mappedTransform = Sprite.TRANS_ROT90; break;
                case 5: mappedTransform = Sprite.TRANS_MIRROR_ROT90; break;
                case 6: mappedTransform = Sprite.TRANS_MIRROR_ROT270; break;
                case 7: mappedTransform = Sprite.TRANS_ROT270; break;
                default: throw new IllegalArgumentException();
            }
            // The position is already anchor-adjusted, so the canvas is always given LEFT|TOP.
            canvas.drawRegion(img.getImage(), sx, sy, sw, sh, mappedTransform, dx + translateX, dy + translateY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** An anchor is valid when it has exactly one vertical and one horizontal bit. */
    private static boolean isValidAnchor(int anchor) {
        boolean valid;
        // Top-left and 0 pass at once. Otherwise each masked group must be non-zero with a single
        // bit set, which v & (v - 1) == 0 tests. For example v = 0x10 gives 0x10 & 0x0F = 0 and
        // passes, while v = 0x30 gives 0x30 & 0x2F = 0x20 and fails.
        if (anchor != (Graphics.TOP | Graphics.LEFT) && anchor != 0) {
            int vertical = anchor & 0x32;
            valid = vertical != 0 && (vertical & (vertical - 1)) == 0;
            if (valid) {
                int horizontal = anchor & 0x0D;
                valid = horizontal != 0 && (horizontal & (horizontal - 1)) == 0;
            }
        } else {
            valid = true;
        }
        return valid;
    }
/**
 * Returns a new {x, y} array each time, so a caller may hold it and later pass it to
 * setTranslationFromArray.
 */
private int[] saveTranslation() {
        return new int[]{translateX, translateY};
    }

    /**
     * Converts the canvas clip back into this object's translated space; pushClip stores clips in
     * that form.
     */
    private int getClipX() {
        return canvas.getClipX() - translateX;
    }

    private int getClipY() {
        return canvas.getClipY() - translateY;
    }

    
/** Returns current font. */
    public final BitmapFont getFont() {
        return font;
    }

    /** Sets color, draws line, returns previous color. */
    public final int drawLineWithColor(int x1, int y1, int x2, int y2, int color) {
        int prevColor = setColorReturnPrevious(color);
        fillRect(x1, y1, x2, y2);
        return prevColor;
    }

    /** Draws a single-pixel point. */
    public final void drawPoint(int x, int y) {
        // Both ends of the line are the same point, so only one pixel is drawn.
        fillRect(x, y, x, y);
    }

    /** Sets color and draws rect outline with beveled corners. */
    public final void drawBevelRect(int x, int y, int width, int height, int bevel, int color) {
        // Each side is shortened by bevel at both ends, leaving the corners open. Example: x = 0,
        // width = 10, bevel = 2 gives the top from x 2 to x 7.
        setColorReturnPrevious(color);
        int right = width - 1;
        int bottom = height - 1;
        fillRect(x + bevel, y, x + right - bevel, y);
        fillRect(x + right, y + bevel, x + right, y + bottom - bevel);
        fillRect(right + x - bevel, y + bottom, x + bevel, y + bottom);
        fillRect(x, y + bottom - bevel, x, y + bevel);
    }

    /** Draws rect edges, each in its own color {top, right, bottom, left}; edges with a non-positive color are skipped. */
    public final void drawBevelRectWithWidths(int x, int y, int width, int height, int bevel, int[] colors) {
        int right = width - 1;
        int bottom = height - 1;

        // The test is > 0, so a color of 0 is skipped just like a negative one. The canvas is left
        // in the color of the last edge drawn.
        if (colors[0] > 0) {
            drawLineWithColor(x + bevel, y, x + right - bevel, y, colors[0]);
        }

        if (colors[1] > 0) {
            drawLineWithColor(x + right, y + bevel, x + right, y + bottom - bevel, colors[1]);
        }

        if (colors[2] > 0) {
            drawLineWithColor(x + right - bevel, y + bottom, x + bevel, y + bottom, colors[2]);
        }

        if (colors[3] > 0) {
            drawLineWithColor(x, y + bottom - bevel, x, y + bevel, colors[3]);
        }
    }

    // Convenience overload delegating to beveled rect (bevel = 0).
    public final void drawBevelRectWithWidth(int x, int y, int width, int height, int[] colors) {
        drawBevelRectWithWidths(x, y, width, height, 0, colors);
    }

    /** Draws image at the center of the screen. */
    public final void drawImageCentered(GameImage img) {
        // The screen centre comes from GameScreen, and translation is still added, so a non-zero
        // translation moves the image off centre.
        drawImageAnchored(img, GameScreen.getScreenWidth() >> 1,
            GameScreen.getScreenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws single-pixel rows at offsetY and offsetY + 73 spanning x 23 to 152, single-pixel
     * columns at x 22 and x 153, then tiles the 130 by 72 interior. Each call is clipped to its
     * own rectangle.
     */
    public final void drawBorderFrame(GameImage img, int offsetY) {
        tileImageInRect(img, 23, offsetY, 130, 1);
        tileImageInRect(img, 23, offsetY + 74 - 1, 130, 1);
        tileImageInRect(img, 22, offsetY + 1, 1, 72);
        tileImageInRect(img, 153, offsetY + 1, 1, 72);
        tileImageInRect(img, 23, offsetY + 1, 130, 72);
    }
/**
 * Unflipped shortcut; it inherits drawImageFlipped's anchor rules.
 */
public final void drawImageAnchored(GameImage img, int x, int y, int anchor) {
        drawImageFlipped(img, false, false, x, y, anchor);
    }

    public final void drawImageCenteredAt(GameImage img, int x, int y, int w, int h) {
        // Example: box (10, 20, 40, 30) centres the image on (30, 35).
        drawImageAnchored(img, (w >> 1) + x, (h >> 1) + y,
            Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Draws the cell at (col,row) in a cols x rows grid of equal cells. */
    public final void drawImageGridCell(GameImage img, int cols, int rows, int col, int row,
        boolean flipX, boolean flipY, int x, int y, int anchor) {

        // Integer division, so a 64-pixel-wide image split into 3 columns gives 21-pixel cells and
        // the last pixel column is never drawn.
        int cellWidth = img.getWidth() / cols;
        int cellHeight = img.getHeight() / rows;

        drawImageWithFlags(img, col * cellWidth, row * cellHeight, cellWidth, cellHeight,
            flipX, flipY, x, y, anchor);
    }

    /** Draws the col-th cell in a 1 x cols image strip. */
public final void drawImageCell(GameImage img, int cols, int col, int x, int y, int anchor) {
        drawImageGridCell(img, cols, 1, col, 0, false, false, x, y, anchor);
    }

    /** Draws image cells for each character of str. */
public final void drawImageFromString(GameImage img, String str, int[] cellSize, int x, int y, int anchor) {
        // The string goes through SoundTools.toNoteIndices, and each resulting index is drawn as
        // one strip cell.
        int[] indices = SoundTools.toNoteIndices(str);
        drawImageStrip(img, indices, cellSize, x, y, anchor);
    }

    /** Draws image with optional H/V flipping. */
    public final void drawImageFlipped(GameImage img, boolean flipX, boolean flipY, int x, int y, int anchor) {
        // The anchor is resolved against the full image size before any flip is applied.
        int mirror = combineFlags(flipX, flipY);

        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        } else if (!isValidAnchor(anchor)) {
            throw new IllegalArgumentException();
        }

        if ((anchor & Graphics.LEFT) != Graphics.LEFT) {
            if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                x -= img.getWidth();
            } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                x -= img.getWidth() >> 1;
            }
        }

        if ((anchor & Graphics.TOP) != Graphics.TOP) {
            if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                y -= img.getHeight();
            } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                y -= img.getHeight() >> 1;
            }
        }

        // The flipped branch passes the already-resolved position with LEFT|TOP, so
        // drawImageTransformed does not shift it a second time.
        if (mirror == 0) {
            canvas.drawImage(img.getImage(), translateX + x, translateY + y, Graphics.LEFT | Graphics.TOP);
        } else {
            drawImageTransformed(img, 0, 0, img.getWidth(), img.getHeight(), mirror, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** Draws cells in order; cellSize {w,h,stride}. */
    public final void drawImageStrip(GameImage img, int[] indices, int[] cellSize, int x, int y, int anchor) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        } else if (!isValidAnchor(anchor)) {
            throw new IllegalArgumentException();
        }

        int cellWidth = cellSize[0];
        int cellHeight = cellSize[1];
        int advance = cellSize[2];
        // Horizontal anchoring uses the whole run. Example: 3 indices, advance 8, HCENTER at x 50
        // gives x 38 and cells at 38, 46 and 54.
        int totalWidth = indices.length * advance;

        if ((anchor & Graphics.LEFT) != Graphics.LEFT) {
            if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                x -= totalWidth;
            } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                x -= totalWidth >> 1;
            }
        }

        if ((anchor & Graphics.TOP) != Graphics.TOP) {
            if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                y -= cellHeight;
            } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                y -= cellHeight >> 1;
            }
        }

        for (int i = 0; i < indices.length; i++) {
            // Each index picks a source column at index * cellWidth in the image's top row;
            // advance, not cellWidth, spaces the cells on screen.
            drawImageWithFlags(img, indices[i] * cellWidth, 0, cellWidth, cellHeight,
                false, false, x + i * advance, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** Draws cells starting (anchorIndex + 1) cells plus half a cell left of anchorX. */
    public final void drawImageStripAligned(GameImage img, int[] indices, int[] cellSize, int anchorX, int y, int anchorY, int anchorIndex) {
        int cellWidth = cellSize[0];
        int cellHeight = cellSize[1];
        int advance = cellSize[2];

        int halfAdvance = advance >> 1;
        // Example: anchorX 100, advance 8, anchorIndex 0 gives startX = 100 - 4 - 8 = 88.
        int startX = anchorX - halfAdvance - advance * (anchorIndex + 1);

        // Only the vertical bits of anchorY are used, and it is not checked with isValidAnchor.
        if ((anchorY & Graphics.TOP) != Graphics.TOP) {
            if ((anchorY & Graphics.BOTTOM) == Graphics.BOTTOM) {
                y -= cellHeight;
            } else if ((anchorY & Graphics.VCENTER) == Graphics.VCENTER) {
                y -= cellHeight >> 1;
            }
        }

        for (int i = 0; i < indices.length; i++) {
            drawImageWithFlags(img, indices[i] * cellWidth, 0, cellWidth, cellHeight,
                false, false, startX + i * advance, y, Graphics.LEFT | Graphics.TOP);
        }
    }
/**
 * Uses a box at the origin with a 5-pixel margin.
 */
public final void drawTwoStrings(String a, String b, int w, int h) {
        drawLeftRightLabels(a, b, 0, 0, w, h, 5);
    }

    public final void drawLeftRightLabels(String a, String b, int ax, int ay, int aw, int ah, int margin) {
        String left, right;
        // In touch mode the two labels change sides, so a is drawn at bottom-right and b at
        // bottom-left.
        if (GameScreen.isTouchMode()) {
            right = a;
            left = b;
        } else {
            left = a;
            right = b;
        }
        if (left != null) {
            // Each label is drawn margin pixels in from its bottom corner; a null label is
            // skipped.
            drawStringAt(left, ax + margin, ay + ah - margin,
                Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right != null) {
            drawStringAt(right, ax + aw - margin, ay + ah - margin,
                Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /** Draws one step of an 11-frame full-screen transition; returns true once it has finished. */
public final boolean animateFrames(boolean fadeOut, int color) {
        // When animation is disabled and no cache exists, the method returns true at once and
        // draws nothing.
        if (GameScreen.isAnimationEnabled() && frames == null) {
            int[] rgbData = new int[32 * 32];
            frames = new GameImage[11];
            for (int i = 0; i < frames.length; i++) {
                // One 32 by 32 buffer is reused: each frame is refilled with the same color and a
                // value that grows by a fixed step with i, then copied into a new GameImage.
                SoundTools.fillWithAlpha(rgbData, 0x000B * i, color);
                frames[i] = GameImage.createFromRgb(rgbData, 32, 32, true);
            }
        }

        boolean finished;
        if (frames == null) {
            finished = true;
        } else {
            // idle is true between runs: the first call of a run resets the index to the starting
            // end, and setting it true again marks the run as finished.
            if (idle) {
                if (fadeOut) {
                    frameIndex = 0;
                } else {
                    frameIndex = frames.length - 1;
                }
                idle = false;
            }

            // The current frame is tiled over the whole screen once per call.
            tileImage(frames[frameIndex]);

            // frameTick goes from 0 to 1 and is reset at once, so the index moves one step on
            // every call. An 11-frame run therefore ends on the 11th call.
            ++frameTick;
            if (frameTick > 0) {
                frameTick = 0;
                if (fadeOut) {
                    frameIndex++;
                    if (frameIndex >= frames.length) {
                        idle = true;
                    }
                } else {
                    frameIndex--;
                    if (frameIndex < 0) {
                        idle = true;
                    }
                }
            }

            // Dropping the cache makes the next run rebuild the frames with that run's color.
            if (idle) {
                frames = null;
            }
            finished = idle;
        }
        return finished;
    }

    /** Sets color and draws a string centered in the box. */
    public final void drawCenteredStringWithColor(String str, int x, int y, int w, int h, int color) {
        setColorReturnPrevious(color);
        drawStringCenteredAt(str, x, y, w, h);
    }

    /** Draws an outlined string horizontally centered in the box, 15 pixels below its top; colors: {fill, outline}. */
    public final void drawStringCentered(String str, int x, int y, int w, int h, int[] colors) {
        // The h argument is not used; the text is centred on the box's middle x at a fixed 15
        // pixels below y.
        drawOutlinedString(str, x + (w >> 1), y + 15,
            Graphics.HCENTER | Graphics.VCENTER, colors);
    }

    /** Draws a string outlined. */
    public final void drawOutlinedString(String str, int x, int y, int anchor, int[] colors) {
        int fillColor = colors[0];
        int strokeColor = colors[1];
        // Drawing at every pairing of -1, 0 and +1 gives 9 stroke passes, including one at the
        // unshifted point.
        int[] offsets = {-1, 0, 1};

        setColorReturnPrevious(strokeColor);
        for (int i = 0; i < offsets.length; i++) {
            for (int j = 0; j < offsets.length; j++) {
                drawStringAt(str, offsets[i] + x, offsets[j] + y, anchor);
            }
        }
        // The fill is drawn last so it sits on top of the stroke; the canvas is left in the fill
        // color.
        drawStringWithColor(str, x, y, anchor, fillColor);
    }

    /** Sets color, draws rect, returns previous color. */
    public final int drawRectWithColor(int x, int y, int width, int height, int color) {
        int prevColor = setColorReturnPrevious(color);
        drawRect(x, y, width, height);
        return prevColor;
    }

    /** Sets color, draws a string, returns the previous color. */
    public final int drawStringWithColor(String text, int x, int y, int anchor, int color) {
        int prevColor = setColorReturnPrevious(color);
        drawStringAt(text, x, y, anchor);
        return prevColor;
    }

    /** Draws a character vertically centered on y; the anchor argument is not used. */
public final void drawChar(char ch, int x, int y, int anchor) {
        if (!isValidAnchor(Graphics.LEFT | Graphics.VCENTER)) {
            throw new IllegalArgumentException();
        }

        // Subtracts the font's left bearing and half of its glyph width, the same amounts
        // drawStringAt uses for VCENTER.
        int dy = y - font.getLeftBearing() - (font.getGlyphWidth() >> 1);
        int drawX = translateX + x;
        int drawY = dy + translateY;

        if (font.hasFontImage()) {
            canvas.drawChar(ch, drawX, drawY, Graphics.LEFT | Graphics.TOP);
        } else {
            BitmapFont.drawString(canvas, String.valueOf(ch), drawX, drawY);
        }
    }

    /**
     * Draws a line, not a filled area, from (x1, y1) to (x2, y2) after adding the translation to
     * both points.
     */
    public final void fillRect(int x1, int y1, int x2, int y2) {
        int left = translateX + x1;
        int top = translateY + y1;
        int right = translateX + x2;
        int bottom = translateY + y2;
        canvas.drawLine(left, top, right, bottom);
    }

    public final void tileImage(GameImage img) {
        // Covers the screen from this object's origin, so translation shifts the tiling too.
        tileImageInRect(img, 0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    /** Tiles the image over the rect, clipped to it. */
    public final void tileImageInRect(GameImage img, int x, int y, int w, int h) {
        // This is ceiling division for positive sizes. Example: w = 130, image width 16 gives 129
        // / 16 + 1 = 9 columns (144 pixels), and the clip trims the overhang.
        int cols = (w - 1) / img.getWidth() + 1;
        int rows = (h - 1) / img.getHeight() + 1;

        // The previous clip is restored afterwards, so the translation must not change between
        // these two calls.
        int[] clip = pushClip(x, y, w, h);

        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                drawImageFlipped(img, false, false, x + img.getWidth() * col, y + img.getHeight() * row,
                    Graphics.TOP | Graphics.LEFT);
            }
        }

        popClip(clip);
    }

    /** Draws a cell with flip flags. */
    public final void drawImageWithFlags(GameImage img, int sx, int sy, int sw, int sh,
        boolean flipX, boolean flipY, int dx, int dy, int anchor) {

        // Flip flags become the codes 0 to 3 before drawImageTransformed handles the anchor and
        // the drawing.
        drawImageTransformed(img, sx, sy, sw, sh, combineFlags(flipX, flipY), dx, dy, anchor);
    }

    /** Draws a str via pivot-centered image strip. */
public final void drawStringImageStrip(GameImage img, String str, int[] cellSize, int x, int y, int pivotIndex) {
        int[] indices = SoundTools.toNoteIndices(str);
        // TOP|HCENTER leaves y unchanged in drawImageStripAligned, which only reads vertical bits.
        drawImageStripAligned(img, indices, cellSize, x, y,
            Graphics.TOP | Graphics.HCENTER, pivotIndex);
    }

    public final void drawStringCenteredDefault(String text) {
        drawStringAt(text, GameScreen.getScreenWidth() >> 1,
            GameScreen.getScreenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Text width comes from font.stringWidth, so horizontal anchoring is only as exact as that
     * measurement.
     */
    public final void drawStringAt(String text, int x, int y, int anchor) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        } else if (!isValidAnchor(anchor)) {
            throw new IllegalArgumentException();
        }

        if ((anchor & Graphics.LEFT) != Graphics.LEFT) {
            if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                x -= font.stringWidth(text);
            } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                x -= font.stringWidth(text) >> 1;
            }
        }

        // The vertical start is y minus the font's left bearing. BOTTOM then moves it up by the
        // full glyph width and VCENTER by half of it.
        int baseline = y - font.getLeftBearing();
        if ((anchor & Graphics.TOP) != Graphics.TOP) {
            if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                baseline -= font.getGlyphWidth();
            } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                baseline -= font.getGlyphWidth() >> 1;
            }
        }

        int drawX = x + translateX;
        int drawY = baseline + translateY;

        // A font image means the canvas draws the text; otherwise BitmapFont renders it at the
        // same resolved position.
        if (font.hasFontImage()) {
            canvas.drawString(text, drawX, drawY, Graphics.LEFT | Graphics.TOP);
        } else {
            BitmapFont.drawString(canvas, text, drawX, drawY);
        }
    }

    /** Sets color, fills rect, returns previous color. */
    public final int fillRectWithColor(int x, int y, int width, int height, int color) {
        int prevColor = setColorReturnPrevious(color);
        // Fills a width-by-height area, unlike fillRect, which draws a line.
        fillRectClipped(x, y, width, height);
        return prevColor;
    }

    public final void drawStringCenteredAt(String text, int x, int y, int w, int h) {
        // Example: box (0, 0, 176, 208) centres the text on (88, 104).
        drawStringAt(text, (w >> 1) + x, (h >> 1) + y,
            Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Draws image in all four rect corners. */
    public final void drawImageCorners(GameImage img, int x, int y, int w, int h) {
        // Each corner copy is flipped toward its own corner and anchored to it, so one image gives
        // four mirrored corners.
        drawImageFlipped(img, false, false, x, y, Graphics.TOP | Graphics.LEFT);
        drawImageFlipped(img, true, false, x + w, y, Graphics.TOP | Graphics.RIGHT);
        drawImageFlipped(img, false, true, x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        drawImageFlipped(img, true, true, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
    }

/**
 * Replaces the translation and returns the old {x, y}, so passing that array to
 * setTranslationFromArray restores it.
 */
public final int[] setTranslation(int x, int y) {
        int[] prev = saveTranslation();
        translateX = x;
        translateY = y;
        return prev;
    }

    /**
     * Reads only indexes 0 and 1 of the array.
     */
    public final int[] setTranslationFromArray(int[] translation) {
        int[] prev = saveTranslation();
        translateX = translation[0];
        translateY = translation[1];
        return prev;
    }

    /**
     * The returned value is the packed color from getColor, which setColorReturnPrevious can take
     * back.
     */
    public final int setRgbGetPrevious(int r, int g, int b) {
        int prev = canvas.getColor();
        canvas.setRgb(r, g, b);
        return prev;
    }

    /** Sets color and fills the rect, leaving out its four corner pixels. */
public final void drawInsetFrame(int x, int y, int w, int h, int color) {
        // Example: w = 4, h = 3 covers every pixel of the 4 by 3 area except the four corners.
        setColorReturnPrevious(color);
        fillRectClipped(x + 1, y, w - 2, 1);     // top edge
        fillRectClipped(x + 1, y + h - 1, w - 2, 1); // bottom edge
        fillRectClipped(x, y + 1, 1, h - 2);     // left edge
        fillRectClipped(x + w - 1, y + 1, 1, h - 2); // right edge
        fillRectClipped(x + 1, y + 1, w - 2, h - 2); // center fill
    }

    /** Restores a clip {x,y,width,height} saved by pushClip; returns the clip it replaced. */
public final int[] popClip(int[] clip) {
        // Goes through pushClip, which adds the current translation again, so the restore is exact
        // only if the translation is the same as when the clip was saved.
        return pushClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /** Draws the two labels in the bottom corners of the screen. */
    public final void drawCenteredLabels(String a, String b) {
        drawTwoStrings(a, b, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    public final void drawStringCenteredWithY(String text, int color) {
        drawStringWithColor(text, GameScreen.getScreenWidth() >> 1,
            GameScreen.getScreenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER, color);
    }

    public final int setColorReturnPrevious(int color) {
        int prev = canvas.getColor();
        canvas.setColor(color);
        return prev;
    }

    /** Sets the clip rect (x,y,width,height) and returns the previous clip. */
    public final int[] pushClip(int x, int y, int width, int height) {
        // The saved x and y are in translated space, while width and height come straight from the
        // canvas.
        int[] prev = new int[]{getClipX(), getClipY(), canvas.getClipWidth(), canvas.getClipHeight()};
        int left = translateX + x;
        int top = translateY + y;
        canvas.setClip(left, top, width, height);
        canvas.clipRect(left, top, width, height);
        return prev;
    }

    public final int getColor() {
        return canvas.getColor();
    }

    /**
     * Fills the screen size from this object's origin, so a non-zero translation offsets the fill.
     */
    public final void fillScreen(int color) {
        setColorReturnPrevious(color);
        fillRectClipped(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

/**
 * Passes width - 1 and height - 1 to the canvas rather than the sizes themselves.
 */
public final void drawRect(int x, int y, int width, int height) {
        int left = translateX + x;
        int top = translateY + y;
        int right = width - 1;
        int bottom = height - 1;
        canvas.drawRect(left, top, right, bottom);
    }

    /**
     * Only translation is applied; whatever clip the canvas currently holds limits the fill.
     */
    public final void fillRectClipped(int x, int y, int width, int height) {
        int left = translateX + x;
        int top = translateY + y;
        canvas.fillRect(left, top, width, height);
    }

    public final int getTranslateX() {
        return translateX;
    }

    @Override
    public final String toString() {
        // The clip is shown in translated space, and NumberOfInstance counts constructions across
        // all instances.
        return new StringBuffer()
            .append("[Graphics] ")
            .append("Color:").append(canvas.getColor())
            .append(" TranslateX:").append(translateX)
            .append(" TranslateY:").append(translateY)
            .append(" ClipX:").append(getClipX())
            .append(" ClipY:").append(getClipY())
            .append(" ClipWidth:").append(canvas.getClipWidth())
            .append(" ClipHeight:").append(canvas.getClipHeight())
            .append(" Font:").append(font)
            .append(" GrayScale:").append(canvas.getGray())
            .append(" StrokeStyle:").append(canvas.getStrokeStyle())
            .append(" NumberOfInstance:").append(instanceCount)
            .toString();
    }

    /**
     * Together with getTranslateX, lets a caller build an offset relative to the current
     * translation, because setTranslation is absolute.
     */
    public final int getTranslateY() {
        return translateY;
    }
}
