/*
 * Loads one layer of a tile map from a resource and scrolls it on screen through a shared
 * off-screen cache. load reads the layer's header, two grids of tile ids and a flag grid, picks up
 * the tile sheet (reusing the last one loaded when the id matches) and creates the static cache
 * image once, sized in whole tiles a little larger than the screen. draw converts the camera
 * position to a visible tile range and paints into the cache only the tile columns or rows that
 * came into view since the previous call. It then copies the screen-sized window out of the cache,
 * splitting the copy where it wraps past the cache edge. load must run before draw.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

/**
 * map ==> viewpoint ==> region ==> cache image ==> canvas
 *
 */
public final class TileMap {

    /**
     * Shared by every TileMap; positions in it are map pixel positions modulo its size, so it acts
     * as a ring buffer over the map.
     */
    private static GameImage cacheImage; //缓冲区图片，双缓冲绘制
    private static TranslatedGraphics cacheGraphics; //缓冲区图片对应的画笔

    /**
     * Tile sheet cache kept across instances, so loading a layer with the same image id does not
     * load the image again.
     */
    private static GameImage lastTileImage = null; //上一次加载的图块
    private static int lastTileImageId = -1; //上一次加载的图块ID（图块图片对应的ID）

    public int mapColumns; //地图有多少列
    public int mapRows; //地图有多少行

    /**
     * Selects which record of layer.dat load reads.
     */
    private int layerIndex; //当前图层的序号

    /**
     * 记录上次绘制的区域，防止同一图块重复绘制
     */
    private int lastStartX;
    private int lastStartY;
    private int lastEndX;
    private int lastEndY;

    /**
     * One byte per map cell in row-major order, read after the tile ids; this class only loads it.
     */
    public byte[] tileFlags;

    public int tileWidth;

    public int tileHeight;

    /**
     * Two layers of row-major tile ids, each mapColumns*mapRows long, where -1 marks an empty
     * cell.
     */
    private short[][] tileIds;

    public int tileImageId;
    private int altTileImageId;

    /**
     * Tiles per row in each layer's sheet, used to turn a tile index into a source position.
     */
    private int[] tilesPerRow;

    private GameImage[] tileImages;
    /**
     * Set by load so that the next draw fills the whole visible range instead of only the newly
     * exposed strips.
     */
    private boolean loaded;
    public long createdAt;
    public long updatedAt;

    public TileMap(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    private static void drawTile(TranslatedGraphics g, int X,
            int Y, int w, int h,
            int toX, int toY) {
        // Copies a rectangle of the cache image, not of a tile sheet, to (toX, toY) on the screen
        // graphics.
        g.drawImageWithFlags(cacheImage, X, Y, w, h, false, false, toX, toY, 20);
    }

    private void drawRegion(int startX, int startY, int endX, int endY) {
        int canvasWidth = cacheImage.getWidth();
        int canvasHeight = cacheImage.getHeight();

        // Cache positions use x<<4, that is 16-pixel cells, and then wrap by the cache size; for
        // example, column 20 on a 256-wide cache lands at 320 % 256 = 64.
        int toX = ((startX << 4) % canvasWidth);

        // Layer 0 is drawn first and layer 1 over it, at the same cells.
        for (int i = 0; i < tileIds.length; ++i) {
            int toY = 0;
            for (int y = startY; y <= endY; ++y) {
                // Rows past the bottom of the map are skipped; columns need no such test because
                // draw clamps endX.
                if (y >= mapRows) {
                    break;  //超过地图高度，后面就不用再绘制了
                }

                toY = ((y << 4) % canvasHeight);
                if (toY >= canvasHeight) {
                    toY = (toY - canvasHeight);
                }

                toX = ((startX << 4) % canvasWidth);
                for (int x = startX; x <= endX; ++x) {
                    int offset = mapColumns * y + x;
                    int tid = tileIds[i][offset];

                    // Only the whole value -1 marks an empty cell; other ids with a flip bit set
                    // are negative as shorts but are still drawn.
                    if (tid != -1) {
                        // Bit 15 flips horizontally, bit 14 flips vertically, and the low 10 bits
                        // index the sheet; for example, id 37 with 10 tiles per row reads from
                        // (112, 48).
                        boolean hflip = (tid & 0x8000) != 0;
                        boolean vflip = (tid & 0x4000) != 0;
                        short tileID = (short) (tid & 0x3ff);

                        int fx = ((tileID % tilesPerRow[i]) << 4);
                        int fy = ((tileID / tilesPerRow[i]) << 4);
                        cacheGraphics.drawImageWithFlags(
                                this.tileImages[i],
                                fx, fy, tileWidth, tileHeight,
                                hflip, vflip,
                                toX, toY, 20);
                    }
                    // Steps one tile right and wraps at the cache edge, keeping toX in step with
                    // (x<<4) % canvasWidth.
                    toX += tileWidth;
                    if (toX >= canvasWidth) {
                        toX -= canvasWidth;
                    }
                }
            }
        }
    }

    /**
     * 加载地图
     */
    public final void load() throws IOException {
        DataInputStream in = SoundTools.createStream("/layer.dat");
        // Resource layout: a layer count, one int per layer, then each layer's record.
        int layerCount = in.readUnsignedShort();

        int[] offsets = new int[layerCount];
        for (int i = 0; i < layerCount; ++i) {
            offsets[i] = in.readInt();
        }
        if (this.layerIndex > 0) {
            // Skips offsets[layerIndex-1] bytes counted from the end of the offset table, so each
            // entry is a record's position relative to the first record; layer 0 starts right
            // after the table.
            in.skip(offsets[this.layerIndex - 1]);
        }
        this.createdAt = in.readLong();
        this.updatedAt = in.readLong();
        this.tileImageId = in.readUnsignedByte();
        this.altTileImageId = in.readUnsignedByte();
        this.mapColumns = in.readUnsignedShort();
        this.mapRows = in.readUnsignedShort();
        this.tileWidth = in.readUnsignedByte();
        this.tileHeight = in.readUnsignedByte();

        // Allocates 2 by mapColumns*mapRows; the two layers are read in order, layer 0 first.
        int[] dimension = {2, mapColumns * mapRows};
        this.tileIds = (short[][]) Array.newInstance(short.class, dimension);

        for (int i = 0; i < this.tileIds[0].length; ++i) {
            this.tileIds[0][i] = in.readShort();
        }

        for (int i = 0; i < this.tileIds[1].length; ++i) {
            this.tileIds[1][i] = in.readShort();
        }

        this.tileFlags = new byte[this.mapColumns * this.mapRows];

        for (int i = 0; i < this.tileFlags.length; ++i) {
            this.tileFlags[i] = in.readByte();
        }

        in.close();

        this.tileImages = new GameImage[this.tileIds.length];
        this.tilesPerRow = new int[this.tileImages.length];

        GameImage[] images = this.tileImages;
        int tileImageId = this.tileImageId;

        //地图切换需要重新加载新的图块资源
        //如果两层地图的资源一样，就只载入一次资源
        GameImage flyweight = lastTileImage;
        // Reuses the static sheet when this layer asks for the same image id as the previous load;
        // otherwise it loads the file named by GameWorld.getString(id) and caches it.
        if (lastTileImageId != tileImageId) {
            flyweight = GameImage.load("/" + GameWorld.getString(tileImageId));
            lastTileImage = flyweight;
            lastTileImageId = tileImageId;
        }
        images[0] = flyweight;

        this.tilesPerRow[0] = (this.tileImages[0].getWidth() / this.tileWidth);
        // Layer 1 can only share layer 0's sheet; when the two ids differ, an error is reported
        // and tileImages[1] is left null.
        if (altTileImageId == tileImageId) {
            this.tileImages[1] = this.tileImages[0];
            this.tilesPerRow[1] = this.tilesPerRow[0];
        } else {
            SoundTools.showError("title error. tileImage2Id != tileImageId", new IllegalArgumentException());
        }

        if (cacheImage == null) { //之前没有创建过缓冲区就要创建
            int screenWidth = GameScreen.getScreenWidth();
            int screenHeight = GameScreen.getScreenHeight();
            //缓冲区比屏幕多出约一个图块，并对齐到图块尺寸
            int cacheWidth = ((screenWidth + (this.tileWidth << 1) - 1) / this.tileWidth) * this.tileWidth;
            int cacheHeight = ((screenHeight + (this.tileHeight << 1) - 1) / this.tileHeight) * this.tileHeight;
            cacheImage = GameImage.createMutable(cacheWidth, cacheHeight);
            cacheGraphics = cacheImage.getGraphics();
        }
        this.loaded = true;
    }

    /**
     * 绘制地图
     */
    public final void draw(TranslatedGraphics g, int x, int y) {
        int canvasWidth = cacheImage.getWidth();
        int canvasHeight = cacheImage.getHeight();

        int screenWidth = GameScreen.getScreenWidth();
        int screenHeight = GameScreen.getScreenHeight();

        // Visible tile range from the camera pixel position, using 16-pixel tiles; endX includes
        // the column partly shown at the right edge, and the range is then clamped to the map.
        int startX = (x >> 4);
        int startY = (y >> 4);
        int endX = ((x + screenWidth) >> 4);
        int endY = ((y + screenHeight) >> 4);

        if (endX >= mapColumns) {
            endX = mapColumns - 1;
        }
        if (endY >= mapRows) {
            endY = mapRows - 1;
        }
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }

        if (this.loaded) {
            /*
             *  第一次重新进入该画面，缓存没有内容,将整个画面填充入缓存
             */
            this.loaded = false;
            drawRegion(startX, startY, endX, endY);
            this.lastStartX = startX;
            this.lastStartY = startY;
            this.lastEndX = endX;
            this.lastEndY = endY;
        } else {
            // Horizontal movement: repaints only the columns that entered the view, across the
            // current rows.
            if (this.lastStartX != startX || this.lastEndX != endX) {
                //绘制缓存区域的部分
                int sx;
                int ex;
                // Moving right draws from one past the old end to the new end: old 3..18 and new
                // 4..19 draws column 19. Moving left draws from the new start to one before the
                // old start.
                if (this.lastStartX < startX || this.lastEndX < endX) {
                    sx = this.lastEndX + 1;
                    ex = endX;
                } else {
                    ex = this.lastStartX - 1;
                    sx = startX;
                }

                drawRegion(sx, startY, ex, endY);
                this.lastStartX = startX;
                this.lastEndX = endX;
            }   //X坐标对齐

            // The same for rows, drawn across the current columns, so after a diagonal move the
            // corner cells were already covered by the column strip.
            if (this.lastStartY != startY || this.lastEndY != endY) {
                //竖直对齐
                int sy;
                int ey;
                if (this.lastStartY < startY || this.lastEndY < endY) {
                    sy = this.lastEndY + 1;
                    ey = endY;
                } else {
                    ey = this.lastStartY - 1;
                    sy = startY;
                }

                drawRegion(startX, sy, endX, ey);
                this.lastStartY = startY;
                this.lastEndY = endY;

            }
        }
        //平移部分内容到镜头
        int startXInCache = x % canvasWidth;
        int startYInCache = y % canvasHeight;
        int endXInCache = (x + screenWidth) % canvasWidth;
        int endYInCache = (y + screenHeight) % canvasHeight;
        if (endXInCache > startXInCache) {
            if (endYInCache > startYInCache) {
                // 两个方向都不环绕
                drawTile(g, startXInCache, startYInCache, screenWidth, screenHeight, 0, 0);
            } else {
                // 竖直方向环绕
                drawTile(g, startXInCache, startYInCache, screenWidth, screenHeight - endYInCache, 0, 0);
                drawTile(g, startXInCache, 0, screenWidth, endYInCache, 0, screenHeight - endYInCache);
            }
        } else {
            if (endYInCache > startYInCache) {
                // 水平方向环绕
                drawTile(g, startXInCache, startYInCache, screenWidth - endXInCache, screenHeight, 0, 0);
                drawTile(g, 0, startYInCache, endXInCache, screenHeight, screenWidth - endXInCache, 0);
            } else { // 两个方向都环绕
                // Four pieces: the cache is split at both edges, and each quadrant goes to its
                // corner of the screen.
                drawTile(g, startXInCache, startYInCache, screenWidth - endXInCache, screenHeight - endYInCache, 0, 0);
                drawTile(g, startXInCache, 0, screenWidth - endXInCache, endYInCache, 0, screenHeight - endYInCache);
                drawTile(g, 0, startYInCache, endXInCache, screenHeight - endYInCache, screenWidth - endXInCache, 0);
                drawTile(g, 0, 0, endXInCache, endYInCache, screenWidth - endXInCache, screenHeight - endYInCache);
            }
        }
    }
}
