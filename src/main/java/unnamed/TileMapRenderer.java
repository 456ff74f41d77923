package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileMapRenderer {
    private static final short TSET_5650    = (short) 0x6505;
    private static final short TSET_4444    = (short) 0x4444;
    private static final short TSET_8888    = (short) 0x8888;
    private static final short TSET_8BPP    = (short) 0x64F0;

    private static final int[] TRANS_TABLE = new int[] {
            0, 2, 1, 3, 5, 7, 4, 6
    };

    private static Graphics graphics;

    static int[] pixelCache;

    short[] srcX, srcY, tileWidth, tileHeight;

    byte[] frameEntryCounts;
    short[] frameFirstEntry;
    byte[] frameTileId;
    short[] frameOffsetX;
    short[] frameOffsetY;
    byte[] frameFlags;

    byte[] frameCounts;
    short[] animFirstCell;

    byte[] cellFrameIdLow;

    private byte[] cellDuration;

    short[] cellOffsetX;
    short[] cellOffsetY;

    byte[] cellFlags;

    private byte[][] anchorData;
    private short[] anchorStart;
    private byte[] anchorCount;

    short[][] tileMaps;
    private int activeTileMap;

    private int headerFlags;

    int[][] palettes;
    int paletteCount;
    int paletteSize;

    private int currentPalette;

    private boolean hasAlpha;

    short encoding;
    int bitMask, bitShift;

    byte[] pixelData;
    int[] pixelOffsets;
    Image[][] tileImages;
    int[][][] tileCache;

    int[] paletteFlags;

    int[][][] cellRects;
    int[][] frameRects;

    private static int measuring = 0;
    private static int minX, minY, maxX, maxY;

    int tileCount;
    byte[] tileKind;
    int[] tileColor;
    private int sequence = 0;
    static byte[] scratchBytes;
    static int frameTotal;

    final void load(byte[] data, int pos) {
        pos += 2;

        // The header flags and the tile count are read at fixed offsets
        int offset = (data[2] & 0xFF)
                + ((data[3] & 0xFF) << 8)
                + ((data[4] & 0xFF) << 16)
                + ((data[5] & 0xFF) << 24);
        pos += 4;
        this.headerFlags = offset;

        if ((offset & 1) != 0) {
            int count = (data[6] & 0xFF)
                    + ((data[7] & 0xFF) << 8);
            pos += 2;
            this.tileCount = count;
            if (count > 0) {
                this.srcX = new short[count];
                this.srcY = new short[count];
                this.tileWidth = new short[count];
                this.tileHeight = new short[count];
                this.tileKind = new byte[count];
                this.tileColor = new int[count];
                for (int i = 0; i < count; i++) {
                    int tileInfo = data[pos++] & 0xFF;
                    if (tileInfo == 0xFF) {
                        this.tileKind[i] = 1;
                        this.tileColor[i] = (data[pos++] & 0xFF)
                                + ((data[pos++] & 0xFF) << 8)
                                + ((data[pos++] & 0xFF) << 16)
                                + ((data[pos++] & 0xFF) << 24);
                        this.tileWidth[i] = (short) (data[pos++] & 0xFF);
                        this.tileHeight[i] = (short) (data[pos++] & 0xFF);
                    } else if (tileInfo == 0xFE) {
                        this.tileKind[i] = 2;
                        this.tileColor[i] = (data[pos++] & 0xFF)
                                + ((data[pos++] & 0xFF) << 8)
                                + ((data[pos++] & 0xFF) << 16)
                                + ((data[pos++] & 0xFF) << 24);
                        this.tileWidth[i] = (short) (data[pos++] & 0xFF);
                        this.tileHeight[i] = (short) (data[pos++] & 0xFF);
                    } else {
                        this.tileKind[i] = 0;
                        this.srcX[i] = (short) ((data[pos++] & 0xFF)
                                + ((data[pos++] & 0xFF) << 8));
                        this.srcY[i] = (short) ((data[pos++] & 0xFF)
                                + ((data[pos++] & 0xFF) << 8));
                        this.tileWidth[i] = (short) ((data[pos++] & 0xFF)
                                + ((data[pos++] & 0xFF) << 8));
                        this.tileHeight[i] = (short) ((data[pos++] & 0xFF)
                                + ((data[pos++] & 0xFF) << 8));
                    }
                }
            }
        }

        offset = (data[pos++] & 0xFF)
                + ((data[pos++] & 0xFF) << 8);
        if (offset > 0) {
            this.frameTileId = new byte[offset];
            this.frameOffsetX = new short[offset];
            this.frameOffsetY = new short[offset];
            this.frameFlags = new byte[offset];
            for (int i = 0; i < offset; i++) {
                this.frameTileId[i] = data[pos++];
                this.frameOffsetX[i] = (short) ((data[pos++] & 0xFF)
                        + ((data[pos++] & 0xFF) << 8));
                this.frameOffsetY[i] = (short) ((data[pos++] & 0xFF)
                        + ((data[pos++] & 0xFF) << 8));
                this.frameFlags[i] = data[pos++];
            }
        }

        if ((this.headerFlags & 0x8000) != 0) {
            int count = (data[pos++] & 0xFF)
                    + ((data[pos++] & 0xFF) << 8);
            if (count > 0) {
                this.anchorData = new byte[count][4];
                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < 4; j++) {
                        this.anchorData[i][j] = data[pos++];
                    }
                }
            }
        }

        offset = 0;
        int count = (data[pos++] & 0xFF)
                + ((data[pos++] & 0xFF) << 8);
        if (count > 0) {
            this.frameEntryCounts = new byte[count];
            this.frameFirstEntry = new short[count];
            if ((this.headerFlags & 0x8000) != 0) {
                this.anchorStart = new short[count];
                this.anchorCount = new byte[count];
            }
            for (int i = 0; i < count; i++) {
                this.frameEntryCounts[i] = data[pos++];
                this.frameFirstEntry[i] = (short) ((data[pos++] & 0xFF)
                        + ((data[pos++] & 0xFF) << 8));
                if ((this.headerFlags & 0x8000) != 0) {
                    this.anchorCount[i] = data[pos++];
                    this.anchorStart[i] = (short) offset;
                    if (this.anchorCount[i] > 0) {
                        offset += this.anchorCount[i];
                    }
                }
            }
        }

        offset = (data[pos++] & 0xFF)
                + ((data[pos++] & 0xFF) << 8);
        if (offset > 0) {
            this.cellFrameIdLow = new byte[offset];
            this.cellDuration = new byte[offset];
            this.cellOffsetX = new short[offset];
            this.cellOffsetY = new short[offset];
            this.cellFlags = new byte[offset];
            for (int i = 0; i < offset; i++) {
                this.cellFrameIdLow[i] = data[pos++];
                this.cellDuration[i] = data[pos++];
                this.cellOffsetX[i] = (short) ((data[pos++] & 0xFF)
                        + ((data[pos++] & 0xFF) << 8));
                this.cellOffsetY[i] = (short) ((data[pos++] & 0xFF)
                        + ((data[pos++] & 0xFF) << 8));
                this.cellFlags[i] = data[pos++];
            }
        }

        offset = (data[pos++] & 0xFF)
                + ((data[pos++] & 0xFF) << 8);
        if (offset > 0) {
            this.frameCounts = new byte[offset];
            this.animFirstCell = new short[offset];
            for (int i = 0; i < offset; i++) {
                this.frameCounts[i] = data[pos++];
                this.animFirstCell[i] = (short) ((data[pos++] & 0xFF)
                        + ((data[pos++] & 0xFF) << 8));
            }
        }

        if (pos < data.length) {
            short magic = (short) ((data[pos++] & 0xFF)
                    + ((data[pos++] & 0xFF) << 8));
            this.paletteCount = data[pos++] & 0xFF;
            this.paletteSize = data[pos++] & 0xFF;
            if (this.paletteFlags == null) {
                this.paletteFlags = new int[this.paletteCount];
                for (int i = 0; i < this.paletteCount; i++) {
                    this.paletteFlags[i] = 1;
                }
            }
            if (this.paletteSize == 0) {
                this.paletteSize = 256;
            }
            this.palettes = new int[8][];
            for (int i = 0; i < this.paletteCount; i++) {
                this.palettes[i] = new int[this.paletteSize];
                if (magic == TSET_8888) {
                    for (int j = 0; j < this.paletteSize; j++) {
                        int color = (data[pos++] & 0xFF)
                                + ((data[pos++] & 0xFF) << 8)
                                + ((data[pos++] & 0xFF) << 16)
                                + ((data[pos++] & 0xFF) << 24);
                        if ((color & 0xFF000000) != 0xFF000000) {
                            this.hasAlpha = true;
                        }
                        this.palettes[i][j] = color;
                    }
                } else if (magic == TSET_4444) {
                    for (int j = 0; j < this.paletteSize; j++) {
                        int color = (data[pos++] & 0xFF)
                                + ((data[pos++] & 0xFF) << 8);
                        if ((color & 0xF000) != 0xF000) {
                            this.hasAlpha = true;
                        }
                        int expanded = ((color & 0xF000) << 16)
                                | ((color & 0xF000) << 12)
                                | ((color & 0xF00) << 12)
                                | ((color & 0x0F00) << 8)
                                | ((color & 0x00F0) << 8)
                                | ((color & 0x00F0) << 4)
                                | ((color & 0x000F) << 4)
                                | (color & 0x000F);
                        this.palettes[i][j] = expanded;
                    }
                } else if (magic == TSET_5650) {
                    for (int j = 0; j < this.paletteSize; j++) {
                        int color = (data[pos++] & 0xFF)
                                + ((data[pos++] & 0xFF) << 8);
                        int alpha = 0xFF000000;
                        // 0xF81F is the transparent key colour
                        if (color == 0xF81F) {
                            alpha = 0;
                            this.hasAlpha = true;
                        }
                        this.palettes[i][j] = alpha
                                | ((color & 0xF800) << 8)
                                | ((color & 0x07E0) << 5)
                                | ((color & 0x001F) << 3);
                    }
                }
            }
            this.encoding = (short) ((data[pos++] & 0xFF)
                    + ((data[pos++] & 0xFF) << 8));
            if (this.encoding == TSET_8BPP) {
                int n = this.paletteSize - 1;
                this.bitMask = 1;
                this.bitShift = 0;
                while (n != 0) {
                    n >>= 1;
                    this.bitMask <<= 1;
                    this.bitShift++;
                }
                this.bitMask--;
            }

            // Pixel data is stored per tile:
            // compute the total byte size first,
            // then copy each tile's block
            if (this.tileCount > 0) {
                this.pixelOffsets = new int[this.tileCount];
                int totalBytes = 0;
                int scanPos = pos;
                for (int i = 0; i < this.tileCount; i++) {
                    int byteCount = (data[scanPos++] & 0xFF) + ((data[scanPos++] & 0xFF) << 8);
                    this.pixelOffsets[i] = totalBytes;
                    scanPos += byteCount;
                    totalBytes += byteCount;
                }

                this.pixelData = new byte[totalBytes];
                for (int i = 0; i < this.tileCount; i++) {
                    int byteCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                    System.arraycopy(data, pos, this.pixelData, this.pixelOffsets[i], byteCount);
                    pos += byteCount;
                }
            }
        }

        if (this.tileMaps == null) {
            this.tileMaps = new short[10][];
            this.activeTileMap = -1;
        }

        // Compute the bounding rectangles of animations and frames
        if (pos < data.length) {
            this.buildFrameRects();
        }
    }

    final void expandBounds(int[] rect, int tile, int x, int y, int xform) {
        if (this.activeTileMap >= 0 && this.tileMaps[this.activeTileMap] != null) {
            tile = this.tileMaps[this.activeTileMap][tile];
        }

        int width = this.tileWidth[tile] & 0xFF;
        int height = this.tileHeight[tile] & 0xFF;
        if (width <= 0 || height <= 0) {
            return;
        }

        if (x < 102400) {
            rect[0] = x;
        }
        if (y < 102400) {
            rect[1] = y;
        }
        if (x + width > rect[2]) {
            rect[2] = x + width;
        }
        if (y + height > rect[3]) {
            rect[3] = y + height;
        }
    }

    public final void buildFrameRects() {
        if (this.tileWidth == null) {
            return;
        }

        int n;
        if (this.frameEntryCounts != null && this.frameFlags != null) {
            n = this.frameEntryCounts.length;
            if (n > 0) {
                this.frameRects = new int[n][4];

                for (int i = 0; i < n; i++) {
                    this.getBounds(this.frameRects[i], i, 0, 0, this.frameFlags[i]);
                }
            }
        }

        if (this.frameCounts != null) {
            n = this.frameCounts.length;
            if (n > 0) {
                this.cellRects = new int[n][][];

                for (int i = 0; i < n; i++) {
                    int frames = this.frameCounts[i];
                    this.cellRects[i] = new int[frames][4];

                    for (int j = 0; j < frames; j++) {
                        this.computeBounds(this.cellRects[i][j], i, j, 0, 0, 0);
                    }
                }
            }
        }
    }

    final void preparePalette(int pal, int frame, int lastTile, int unused, int mapIdx, int options) {
        if (this.tileCount == 0 || (options & 1) != 0) {
            return;
        }

        if (lastTile == -1) {
            lastTile = this.tileCount - 1;
        }

        this.paletteFlags[pal] = options;

        if ((options & 2) != 0) {
            if (this.tileImages == null) {
                this.tileImages = new Image[this.paletteCount][];
            }

            if (this.tileImages[pal] == null) {
                this.tileImages[pal] = new Image[this.tileCount];
            }
        } else if ((options & 4) != 0) {
            if (this.tileCache == null) {
                this.tileCache = new int[this.paletteCount][][];
            }

            if (this.tileCache[pal] == null) {
                this.tileCache[pal] = new int[this.tileCount][];
            }
        }

        int savedPalette = this.currentPalette;
        this.currentPalette = pal;
        if (mapIdx >= 0) {
            // Tile index: low byte plus the two top bits of the frame flags
            for (int i = 0; i < this.frameTileId.length; i++) {
                int tile = (this.frameTileId[i] & 255) | ((this.frameFlags[i] & 255 & 192) << 2);
                if (this.tileMaps[mapIdx] != null) {
                    tile = this.tileMaps[mapIdx][tile];
                }

                if (((options & 2) != 0 && this.tileImages[pal][tile] == null)
                        || ((options & 4) != 0 && this.tileCache[pal][tile] == null)) {
                    this.prepareTile(tile, pal, options);
                }
            }
        } else {
            for (int i = 0; i <= lastTile; i++) {
                this.prepareTile(i, pal, options);
            }
        }

        this.currentPalette = savedPalette;
    }

    final void prepareTile(int tile, int pal, int options) {
        int w = this.tileWidth[tile] & 255;
        int h = this.tileHeight[tile] & 255;
        if (w <= 0 || h <= 0) {
            return;
        }

        int savedPalette = this.currentPalette;
        this.currentPalette = pal;

        int[] pixels = this.decodePixels(tile, 0);

        this.currentPalette = savedPalette;
        if (pixels == null) {
            return;
        }

        boolean alpha = false;
        int size = w * h;
        for (int i = 0; i < size; i++) {
            if ((pixels[i] & 0xFF000000) != 0xFF000000) {
                alpha = true;
                break;
            }
        }

        if ((options & 2) != 0) {
            this.tileImages[pal][tile] = Image.createRGBImage(pixels, w, h, alpha);
        } else if ((options & 4) != 0) {
            this.tileCache[pal][tile] = new int[size];
            System.arraycopy(pixels, 0, this.tileCache[pal][tile], 0, size);
        }

    }

    final void releaseRows() {
        this.pixelData = null;
        this.pixelOffsets = null;
    }

    final void releaseAll() {
        this.srcX = null;
        this.srcY = null;
        this.tileWidth = null;
        this.tileHeight = null;
        this.frameEntryCounts = null;
        this.frameFirstEntry = null;
        this.frameTileId = null;
        this.frameOffsetX = null;
        this.frameOffsetY = null;
        this.frameFlags = null;
        this.frameCounts = null;
        this.animFirstCell = null;
        this.cellFrameIdLow = null;
        this.cellDuration = null;
        this.cellOffsetX = null;
        this.cellOffsetY = null;
        this.cellFlags = null;
        this.palettes = null;

        this.pixelData = null;
        this.pixelOffsets = null;

        if (this.tileCache != null) {
            for (int i = 0; i < this.tileCache.length; i++) {
                this.tileCache[i] = null;
            }
            this.tileCache = null;
        }

        if (this.tileImages != null) {
            for (int i = 0; i < this.tileImages.length; i++) {
                this.tileImages[i] = null;
            }
            this.tileImages = null;
        }
    }

    final void setTileMap(int mapIdx, byte[] map) {
        if (map == null) {
            return;
        }

        if (this.tileMaps[mapIdx] == null) {
            this.tileMaps[mapIdx] = new short[this.tileCount];
            for (short i = 0; i < this.tileCount; i++) {
                this.tileMaps[mapIdx][i] = i;
            }
        }

        int i = 0;
        while (i < map.length) {
            int tileIndex1 = (map[i++] & 0xFF)
                    + ((map[i++] & 0xFF) << 8);
            int tileIndex2 = (map[i++] & 0xFF)
                    + ((map[i++] & 0xFF) << 8);
            // Key: tileIndex1 | Value: tileIndex2
            this.tileMaps[mapIdx][tileIndex1] = (short) tileIndex2;
        }
    }

    final void setActiveTileMap(int mapIdx) {
        this.activeTileMap = mapIdx;
    }

    final int getActiveTileMap() {
        return this.activeTileMap;
    }

    final int getCellDuration(int anim, int cell) {
        return this.cellDuration[this.animFirstCell[anim] + cell] & 0xFF;
    }

    final int getFrameCount(int anim) {
        return this.frameCounts[anim] & 0xFF;
    }

    final void measureBounds(int[] rect, int frame, int x, int y, int transform) {
        minX = 102400 << 8;
        minY = 102400 << 8;
        maxX = -26214400;
        maxY = -26214400;

        measuring = 1;
        this.drawFrame(frame, x, y, transform);
        measuring = 0;

        rect[0] = minX;
        rect[1] = minY;
        rect[2] = maxX;
        rect[3] = maxY;
    }

    static void setGraphics(Graphics g) {
        graphics = g;
    }

    final void paintCell(Graphics g, int anim, int cell, int x, int y) {
        setGraphics(g);
        this.drawCellAt(anim, cell, x, y, 0);
    }

    final void paintFrame(Graphics g, int frame, int x, int y) {
        setGraphics(g);
        this.drawFrame(frame, x, y, 0);
    }

    final void computeBounds(int[] rect, int anim, int cell, int x, int y, int xform) {
        minX = 102400;
        minY = 102400;
        maxX = -102400;
        maxY = -102400;

        measuring = 1;
        this.drawCellAt(anim, cell, x, y, 0);
        measuring = 0;

        rect[0] = minX;
        rect[1] = minY;
        rect[2] = maxX;
        rect[3] = maxY;
    }

    final void getBounds(int[] rect, int frame, int x, int y, int transform) {
        this.measureBounds(rect, frame, x, y, transform);
    }

    final int getAnchorSpan(int frame) {
        if (frame < this.anchorStart.length - 1) {
            return this.anchorStart[frame + 1] - this.anchorStart[frame];
        } else {
            return this.anchorData.length - this.anchorStart[frame];
        }
    }

    final int getCellSpan(int anim, int cell) {
        int index = this.animFirstCell[anim] + cell;
        return this.getAnchorSpan((this.cellFrameIdLow[index] & 255)
                | ((this.cellFlags[index] & 192) << 2));
    }

    final byte[] getAnchorData(int frame, int part) {
        return this.anchorData[this.anchorStart[frame] + part];
    }

    final void getCellRect(int anim, int cell, int part, boolean unused, int[] rect) {
        int n = this.animFirstCell[anim] + cell;
        int flags = this.cellFlags[n] & 255;
        int frame = (this.cellFrameIdLow[n] & 255) | ((this.cellFlags[n] & 0xC0) << 2);
        int x, y, w, h;
        byte boxX = this.anchorData[this.anchorStart[frame] + part][0];
        byte boxY = this.anchorData[this.anchorStart[frame] + part][1];
        w = this.anchorData[this.anchorStart[frame] + part][2] & 255;
        h = this.anchorData[this.anchorStart[frame] + part][3] & 255;

        if ((flags & 4) != 0) {
            if ((flags & 1) != 0) {
                x = -(boxX - this.cellOffsetX[n] + w);
            } else {
                x = (boxX + this.cellOffsetX[n]);
            }

            if ((flags & 2) != 0) {
                y = -(boxY - this.cellOffsetY[n] + h);
            } else {
                y = (boxY + this.cellOffsetY[n]);
            }
        } else if ((flags & 1) != 0) {
            x = -(boxX - this.cellOffsetX[n] + w);
        } else {
            x = (boxX + this.cellOffsetX[n]);
        }

        if ((flags & 2) != 0) {
            y = -(boxY - this.cellOffsetY[n] + h);
        } else {
            y = (boxY + this.cellOffsetY[n]);
        }

        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
    }

    final void drawCellAt(int anim, int cell, int x, int y, int transform) {
        int index = this.animFirstCell[anim] + cell;
        int frame = (this.cellFrameIdLow[index] & 0x000000FF)
                | ((this.cellFlags[index] & 0x000000C0) << 2);
        int drawX, drawY;
        if ((transform & 4) != 0) {
            if ((transform & 1) != 0) {
                drawX = x - this.cellOffsetX[index];
            } else {
                drawX = x + this.cellOffsetX[index];
            }

            if ((transform & 2) != 0) {
                drawY = y - this.cellOffsetY[index];
            } else {
                drawY = y + this.cellOffsetY[index];
            }
        } else {
            if ((transform & 1) != 0) {
                drawX = x - this.cellOffsetX[index];
            } else {
                drawX = x + this.cellOffsetX[index];
            }

            if ((transform & 2) != 0) {
                drawY = y - this.cellOffsetY[index];
            } else {
                drawY = y + this.cellOffsetY[index];
            }
        }

        this.drawFrame(frame, drawX, drawY, transform ^ this.cellFlags[index] & 15);
    }

    final void drawFrame(int frame, int x, int y, int transform) {
        int count = this.frameEntryCounts[frame] & 0xFF;
        for (int i = 0; i < count; i++) {
            this.drawFrameEntry(frame, i, x, y, transform);
        }
    }

    final void drawFrameEntry(int frame, int entry, int x, int y, int transform) {
        int index = this.frameFirstEntry[frame] + entry;
        int flags = this.frameFlags[index] & 0x000000FF;
        int tile = (this.frameTileId[index] & 0x000000FF)
                | ((flags & 0x000000C0) << 2);

        if (this.tileKind[tile] == 1 && this.tileColor[tile] == 16711935) {
            if ((Game.flags & 8) != 0 || (Game.flags & 64) != 0) {
                if ((Game.flags & 64) != 0) {
                    Game.enableFlag(16);
                }
                Game.drawShadow(graphics);
                if ((Game.flags & 64) != 0) {
                    Game.disableFlag(16);
                }
            }
            return;
        }

        int offsetX = this.frameOffsetX[index];
        int offsetY = this.frameOffsetY[index];
        if ((this.paletteFlags[this.currentPalette] & 4) != 0 && (Game.flags & 1) != 0) {
            int ratio = Game.getScalePercent() - 100;
            offsetX += ratio * offsetX / 100 >> 1;
            offsetY += ratio * offsetY / 100 >> 1;
        }

        int drawY;
        int drawX;

        if ((transform & 4) != 0) {
            if ((transform & 1) != 0) {
                drawY = y - this.frameOffsetX[index];
            } else {
                drawY = y + offsetX;
            }

            if ((transform & 2) != 0) {
                drawX = x - this.frameOffsetY[index];
            } else {
                drawX = x + offsetY;
            }
        } else {
            if ((transform & 1) != 0) {
                drawX = x - this.frameOffsetX[index];
            } else {
                drawX = x + offsetX;
            }

            if ((transform & 2) != 0) {
                drawY = y - this.frameOffsetY[index];
            } else {
                drawY = y + offsetY;
            }
        }

        int c = 0;
        int c2 = 0;
        if ((flags & 4) != 0) {
            if ((transform & 2) != 0 && (transform & 1) == 0) {
                transform = (transform | 1) & -3;
                c = -(this.tileWidth[tile] & 255);
            } else if ((transform & 1) != 0 && (transform & 2) == 0) {
                transform = (transform | 2) & -2;
                c2 = -(this.tileHeight[tile] & 255);
            } else {
                if ((transform & 1) != 0) {
                    c2 = -(this.tileWidth[tile] & 255);
                }
                if ((transform & 2) != 0) {
                    c = -(this.tileHeight[tile] & 255);
                }
            }
        } else {
            if ((transform & 1) != 0) {
                c2 = -(this.tileWidth[tile] & 255);
            }
            if ((transform & 2) != 0) {
                c = -(this.tileHeight[tile] & 255);
            }
        }

        if ((transform & 4) != 0) {
            if ((flags & 16) == 0) {
                drawX += c;
                drawY += c2;
            }
        } else if ((flags & 16) == 0) {
            drawX += c2;
            drawY += c;
        }

        if ((flags & 16) != 0) {
            this.drawFrame(tile, drawX, drawY, transform ^ flags & 15);
        } else {
            this.drawTile(tile, drawX, drawY, transform ^ flags & 15);
        }
    }

    final void drawTile(int tile, int x, int y, int transform) {
        if (this.activeTileMap >= 0 && this.tileMaps[this.activeTileMap] != null) {
            tile = this.tileMaps[this.activeTileMap][tile];
        }

        int width = this.tileWidth[tile] & 0xFF;
        int height = this.tileHeight[tile] & 0xFF;
        if (width <= 0 || height <= 0) {
            return;
        }

        if (measuring == 1) {
            if (x < minX) {
                minX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if ((transform & 4) == 0) {
                if (x + width > maxX) {
                    maxX = x + width;
                }
                if (y + height > maxY) {
                    maxY = y + height;
                }
            } else {
                if (x + height > maxX) {
                    maxX = x + height;
                }
                if (y + width > maxY) {
                    maxY = y + width;
                }
            }
            return;
        }

        int rectX = graphics.getClipX();
        int rectY = graphics.getClipY();
        int rectWidth = graphics.getClipWidth();
        int rectHeight = graphics.getClipHeight();
        if ((Game.flags & 2048) != 0 && this.tileKind[tile] == 1 && this.tileColor[tile] == 65280) {
            Game.drawMarker(x, y);
            return;
        }

        if ((transform & 4) == 0) {
            if (x + width < rectX || y + height < rectY
                    || x >= rectX + rectWidth || y >= rectY + rectHeight) {
                return;
            }
        } else if (x + height < rectX || y + width < rectY
                || x >= rectX + rectWidth || y >= rectY + rectHeight) {
            return;
        }

        if (this.tileKind[tile] != 0) {
            graphics.setColor(this.tileColor[tile]);
            if (this.tileKind[tile] == 1) {
                graphics.drawRect(x, y, width, height);
            } else if (this.tileKind[tile] == 2
                    && this.tileColor[tile] == 16712191) {
                Game.drawHighlight(graphics, x, y, width, height);
            } else if (this.tileKind[tile] == 2) {
                graphics.fillRect(x, y, width, height);
            }
            return;
        }

        Image imgBuffer = null;
        int[] pixels = null;
        if ((this.paletteFlags[this.currentPalette] & 2) == 0
                && (this.headerFlags & 0x20000000) == 0) {
            if ((this.paletteFlags[this.currentPalette] & 4) != 0) {
                pixels = this.tileCache[this.currentPalette][tile];
                int mode = Game.flags & (1 | 2 | 4096);
                if ((mode & 1) != 0) {
                    pixels = Game.scaleBuffer(pixels, width, height);
                    int ratio = Game.getScalePercent();
                    width = width * ratio / 100;
                    height = height * ratio / 100;
                }
                if ((mode & 2) != 0) {
                    pixels = Game.flipBuffer(pixels, width, height);
                    this.hasAlpha = true;
                }
                if ((mode & 4096) != 0) {
                    pixels = Game.rotateBuffer(pixels, width, height, transform);
                    this.hasAlpha = true;
                }
            }
        } else if (this.tileImages != null && this.tileImages[this.currentPalette] != null) {
            imgBuffer = this.tileImages[this.currentPalette][tile];
        }

        if (imgBuffer == null && pixels == null) {
            int[] decoded = this.decodePixels(tile, transform);
            if (decoded == null) {
                return;
            }

            if ((transform & 4) != 0) {
                int d = width;
                width = height;
                height = d;
            }

            int tx = x;
            int ty = y;
            int tw = width;
            int th = height;
            if (tx < 0) {
                tw += tx;
                tx = 0;
            }
            if (ty < 0) {
                th += ty;
                ty = 0;
            }
            if (tw > 0 && th > 0) {
                graphics.drawRGB(decoded, (tx - x) + ((ty - y) * width),
                        width, tx, ty, tw, th, true);
            }
        }

        if (measuring == 0) {
            if (imgBuffer != null) {
                if ((transform & 7) == 0 && (this.headerFlags & 0x20000000) == 0) {
                    graphics.drawImage(imgBuffer, x, y, 0);
                } else {
                    graphics.drawRegion(imgBuffer, 0, 0, width, height,
                            TRANS_TABLE[transform & 7], x, y, 0);
                }
            } else if (pixels != null) {
                if ((Game.flags & 48) != 0) {
                    try {
                        Game.drawPixels(graphics, x, y, pixels, width, height, transform);
                    } catch (Exception e) {
                        System.out.println("exception = " + e.toString());
                    }
                } else {
                    graphics.drawRGB(pixels, 0, width, x, y, width, height,
                            this.hasAlpha);
                }
            }
        }

        if ((this.paletteFlags[this.currentPalette] & 4) != 0
                && (Game.flags & 4) != 0) {
            Game.drawOverlay(graphics, x, y, pixels, width, height);
        }
    }

    private int[] decodePixels(int tile, int transform) {
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }

        if (this.tileKind[tile] != 0) {
            return null;
        }

        int width = this.tileWidth[tile] & 0xFF;
        int height = this.tileHeight[tile] & 0xFF;
        byte[] bytes = this.pixelData;
        int bytePos = this.pixelOffsets[tile];
        int pixelPos = 0;
        int size = width * height;
        if (pixelCache == null || pixelCache.length < size) {
            int MAX_PIXELS = 16384;
            Game.scratchPixels = pixelCache = new int[Math.max(MAX_PIXELS, size)];
        }
        int[] pixels = pixelCache;
        int[] palette;
        if ((palette = this.palettes[this.currentPalette]) == null) {
            return null;
        }

        if (this.encoding == TSET_8BPP) {
            while (pixelPos < size) {
                int code = bytes[bytePos++] & 255;
                int color = palette[code & this.bitMask];
                for (int count = (code >> this.bitShift); count-- >= 0; pixels[pixelPos++] = color) {
                    // the run writes count + 1 pixels
                }
            }
        } else if (this.encoding == 10225) {
            while (pixelPos < size) {
                int code = bytes[bytePos++] & 255;
                if (code > 127) {
                    int color = palette[bytes[bytePos++] & 255];
                    code -= 128;
                    while (code-- > 0) {
                        pixels[pixelPos++] = color;
                    }
                } else {
                    pixels[pixelPos++] = palette[code];
                }
            }
        } else if (this.encoding == 22258) {
            while (pixelPos < size) {
                int code = bytes[bytePos++] & 255;
                if (code > 127) {
                    code -= 128;
                    while (code-- > 0) {
                        pixels[pixelPos++] = palette[bytes[bytePos++] & 255];
                    }
                } else {
                    int color = palette[bytes[bytePos++] & 255];
                    while (code-- > 0) {
                        pixels[pixelPos++] = color;
                    }
                }
            }
        } else if (this.encoding == 5632) {
            while (pixelPos < size) {
                pixels[pixelPos++] = palette[(bytes[bytePos] >> 4) & 15];
                pixels[pixelPos++] = palette[bytes[bytePos] & 15];
                bytePos++;
            }
        } else if (this.encoding == 2048) {
            while (pixelPos < size) {
                pixels[pixelPos++] = palette[(bytes[bytePos] >> 5) & 7];
                pixels[pixelPos++] = palette[(bytes[bytePos] >> 2) & 7];
                if (pixelPos >= size) {
                    break;
                }
                pixels[pixelPos++] = palette[((bytes[bytePos] << 1) & 6) | ((bytes[++bytePos] >> 7) & 1)];
                pixels[pixelPos++] = palette[(bytes[bytePos] >> 4) & 7];
                pixels[pixelPos++] = palette[(bytes[bytePos] >> 1) & 7];
                if (pixelPos >= size) {
                    break;
                }
                pixels[pixelPos++] = palette[((bytes[bytePos] << 2) & 4) | ((bytes[++bytePos] >> 6) & 3)];
                pixels[pixelPos++] = palette[(bytes[bytePos] >> 3) & 7];
                pixels[pixelPos++] = palette[bytes[bytePos] & 7];
                bytePos++;
            }
        } else if (this.encoding == 1024) {
            while (pixelPos < size) {
                pixels[pixelPos++] = palette[(bytes[bytePos] >> 6) & 3];
                pixels[pixelPos++] = palette[(bytes[bytePos] >> 4) & 3];
                pixels[pixelPos++] = palette[(bytes[bytePos] >> 2) & 3];
                pixels[pixelPos++] = palette[bytes[bytePos++] & 3];
            }
        } else if (this.encoding == 512) {
            while (pixelPos < size) {
                pixels[pixelPos++] = palette[(bytes[bytePos] >> 7) & 1];
                pixels[pixelPos++] = palette[(bytes[bytePos] >> 6) & 1];
                pixels[pixelPos++] = palette[(bytes[bytePos] >> 5) & 1];
                pixels[pixelPos++] = palette[(bytes[bytePos] >> 4) & 1];
                pixels[pixelPos++] = palette[(bytes[bytePos] >> 3) & 1];
                pixels[pixelPos++] = palette[(bytes[bytePos] >> 2) & 1];
                pixels[pixelPos++] = palette[(bytes[bytePos] >> 1) & 1];
                pixels[pixelPos++] = palette[(bytes[bytePos++] & 1)];
            }
        } else if (this.encoding == 22018) {
            while (pixelPos < size) {
                pixels[pixelPos++] = palette[bytes[bytePos++] & 255];
            }
        }

        if ((transform & 1) != 0) {
            int x1 = width - 1;
            int x2 = 0;
            while (x2 < x1) {
                for (int i = 0; i < size; i += width) {
                    int d = pixels[i + x2];
                    pixels[i + x2] = pixels[i + x1];
                    pixels[i + x1] = d;
                }
                x1--;
                x2++;
            }
        }

        if ((transform & 2) != 0) {
            int j = width * (height - 1);
            for (int i = 0; i < j; i += width) {
                for (int k = 0; k < width; k++) {
                    int d = pixels[i + k];
                    pixels[i + k] = pixels[j + k];
                    pixels[j + k] = d;
                }
                j -= width;
            }
        }
        if ((transform & 4) != 0) {
            int[] rotated = new int[width * height];
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    rotated[(i * height) + j] = pixels[(i + (j * width))];
                }
            }
            pixels = rotated;
            int t = height;
            height = width;
            width = t;

            int offset = 0;
            int x1 = width - 1;
            while (offset < x1) {
                for (int i = 0; i < size; i += width) {
                    int d = pixels[i + offset];
                    pixels[i + offset] = pixels[i + x1];
                    pixels[i + x1] = d;
                }
                x1--;
                offset++;
            }
        }

        return pixels;
    }

    final int getSequence() {
        return this.sequence;
    }

    final void setSequence(int value) {
        this.sequence = value;
    }

    final void setCurrentPalette(int value) {
        if (value < this.paletteCount) {
            this.currentPalette = value;
        }
    }

    final int getCurrentPalette() {
        return this.currentPalette;
    }

    static void clearPixelCache() {
        pixelCache = null;
    }
}
