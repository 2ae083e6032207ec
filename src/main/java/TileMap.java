/*
 * Holds one map on a staggered grid, where odd rows sit half a tile further right and rows are
 * half a tile apart, and draws it into a 128-by-128 view. loadTileSheet reads the ground tiles and
 * object records, and loadLevelImages fills the sprite image slots. loadMap then reads one level's
 * ground codes, object placements and spawns, builds the blocked grid and puts the units into the
 * static spritesById table. Each frame, update either scrolls the camera or advances units and
 * animation counters, and render paints the ground, then objects, marks, decorations and units,
 * row by row. The direction helpers and step searches all work on that same grid.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cell data lives in flat arrays indexed row * mapWidth + column, except markedCells and
 * decorations, which are indexed [column][row].
 */
public final class TileMap {
    /**
     * sheetRows and sheetCols give the sheet grid size; their product becomes tileCount in
     * loadTileSheet.
     */
    private byte sheetRows;
    private Image sheetImage;
    private byte sheetCols;
    /**
     * Per-cell walkability built at the end of loadMap from object footprints and ground codes.
     */
    public boolean[] blocked;
    public Image[] tileImages;
    /**
     * Per object record: pixel offsets subtracted from the cell position when drawing, so the
     * image's anchor lands on its cell.
     */
    private byte[] tileOffsetX;
    private byte[] tileOffsetY;
    /**
     * Per object record: footprint of patternWidth * patternHeight cells, stored row-major; a 1
     * marks that cell as blocked.
     */
    private byte[][] tilePatterns;
    /**
     * Per cell: the object record index, or Byte.MIN_VALUE when the cell has no object; only the
     * anchor cell holds the index, not the whole footprint.
     */
    public byte[] spriteIds;
    /**
     * Per object record: the pixel lift applied to marks, decorations and units standing on a cell
     * that holds that object.
     */
    public byte[] tileHeights;
    /**
     * cornerStepsLeft and cornerStepsRight count the steps taken down-left (direction 2) and
     * down-right (direction 1) from an object's anchor to reach its footprint corner in loadMap.
     */
    private byte[] cornerStepsLeft;
    private byte[] cornerStepsRight;
    private byte[] patternHeight;
    private byte[] patternWidth;
    public int viewHeight;
    public int viewWidth;
    public int cameraX;
    public int cameraY;
    /**
     * Indexed [column][row]; any non-zero cell gets the rectImage overlay in frames where
     * showMarks is set.
     */
    public byte[][] markedCells;
    /**
     * Awake enemies added by loadSpawn; allies go to pendingSprites instead.
     */
    public Vector activeSprites;
    /**
     * Cycles 0 to 3 in update and selects the frame of the extra animation drawn on object 2.
     */
    public byte animFrame;
    private boolean[] blockingTiles;
    /**
     * Maps a ground code to a sheet slot; blockingTiles and tileFlags are indexed by the same
     * ground code.
     */
    private byte[] tileIndices;
    /**
     * sheetCols * sheetRows cast to byte, so a sheet of more than 127 tiles wraps to a negative
     * count.
     */
    public byte tileCount;
    GameCanvas game;
    public Image prerenderedMap;
    private Image[] sheetTiles;
    public Image[] levelImages;
    /**
     * When set, the sheet is cut into one Image per tile at load time instead of being clipped on
     * every draw.
     */
    public static boolean useSheetSlices;
    public boolean scrolling;
    /**
     * When set, loadMap paints all ground once into prerenderedMap, and render blits that image
     * instead of drawing cells.
     */
    public static boolean usePrerender;
    /**
     * Suppresses both ground and object images; marks, decorations and units still draw.
     */
    public boolean hideTiles;
    public boolean dimEdges;
    /**
     * Per ground code; a value of 1 makes findStepCell look further along the column for a free
     * cell.
     */
    private byte[] tileFlags;
    public byte[] tileMap;
    public byte mapHeight;
    public byte mapWidth;
    /**
     * Pixels per update moved toward targetX and targetY while scrolling is set.
     */
    private byte scrollVelocityX;
    private byte scrollVelocityY;
    private int targetX;
    private int targetY;
    /**
     * Keyed by the String form of the spawn id. Being static, it still holds the previous map's
     * units when the next loadMap indexes them.
     */
    public static Hashtable spritesById = new Hashtable();
    /**
     * The previous map's ally units keyed by the String form of their kind, read by loadSpawn to
     * carry stats over.
     */
    private Hashtable specialSprites;
    /**
     * Per cell: a unit id, or Byte.MIN_VALUE when empty; render looks ids up in spritesById.
     * loadMap only resets it.
     */
    public byte[] unitLayer;
    /**
     * Drawn when render reaches cell (cursorX, cursorY), with cursorCellX and cursorCellY passed
     * as its first two draw arguments.
     */
    public Unit cursorSprite;
    public byte cursorCellX;
    public byte cursorCellY;
    public byte cursorX;
    public byte cursorY;
    public Vector pendingSprites;
    public boolean showMarks;
    public boolean showPlayer;
    public byte tileHeight;
    public byte tileWidth;
    /**
     * Indexed [column][row]; a non-zero value is passed as the last argument of
     * trapSprite.drawFrame for that cell.
     */
    public byte[][] decorations;

    /**
     * Only allocates the twelve image slots; loadTileSheet, loadLevelImages and loadMap must run
     * before render or any cell query.
     */
    public TileMap(GameCanvas game) throws Exception {
        this.game = game;
        this.levelImages = new Image[12];
    }

    /**
     * Builds a unit and sets its level through initLevel, then assigns its cell before calling
     * snapToTile, so the cell must be set first.
     */
    private Unit createSprite(AnimatedSprite sprite, byte id, byte kind, int level, boolean enemy, int startCol, int startRow) {
        Unit unit = new Unit(this, id, kind);
        unit.sprite = sprite;
        unit.initLevel((byte) level, enemy);
        unit.tileX = startCol;
        unit.tileY = startRow;
        unit.snapToTile();
        return unit;
    }

    /**
     * Runs from loadMap before any spawn is created. It copies the previous map's ally units out
     * of spritesById, keyed by kind, and then empties spritesById for the new map. If two units
     * share a kind, the one enumerated last wins.
     */
    private void indexSpecialSprites() {
        this.specialSprites = new Hashtable();
        Enumeration enumeration = spritesById.keys();
        while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            Unit unit = (Unit) spritesById.get(key);
            // only units of kinds -6, -7, -14, -5 and -2 are kept
            if (!(unit.kind == -6 || unit.kind == -7 || unit.kind == -14 || unit.kind == -5 || unit.kind == -2)) {
                continue;
            }
            specialSprites.put(unit.kind + "", unit);
        }
        spritesById.clear();
    }

    /**
     * Drops the map arrays and image slots 1 to 10 and frees each unit's sprite image. It leaves
     * spritesById filled, so a following loadMap can still read the old units' stats through
     * indexSpecialSprites. Slots 0 and 11 are kept.
     */
    public final void release() {
        for (int i = 1; i < this.levelImages.length - 1; i++) {
            this.levelImages[i] = null;
        }
        this.prerenderedMap = null;
        this.spriteIds = null;
        this.blocked = null;
        this.tileMap = null;
        this.blockingTiles = null;
        this.tileIndices = null;
        this.sheetTiles = null;
        this.tileImages = null;
        this.cornerStepsLeft = null;
        this.cornerStepsRight = null;
        this.tileOffsetX = null;
        this.tileOffsetY = null;
        this.tilePatterns = null;
        this.patternWidth = null;
        this.patternHeight = null;
        this.tileHeights = null;
        this.decorations = null;
        this.markedCells = null;
        Enumeration enumeration = spritesById.keys();
        while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            Unit unit = (Unit) spritesById.get(key);
            unit.sprite.releaseImage();
        }
    }

    /**
     * Paints one frame in two passes over a window of cells around the camera: first the ground
     * (or the prerendered image), then a wider pass for objects and everything standing on a cell.
     * Cells are visited from the top row down and left to right, so later rows overlap earlier
     * ones. Any exception is printed and ends the frame early.
     */
    public final void render(Graphics g) {
        int viewCols;
        int y;
        int row;
        int column;
        int x;
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        try {
            // Window size in cells. Rows are half a tile apart, so twice as many rows fit, and the
            // +2 covers partly visible edges; a 128 view with 32x16 tiles gives 6 columns and 18
            // rows.
            viewCols = (this.viewWidth / this.tileWidth) + 2;
            int viewRows = (this.viewHeight / (this.tileHeight / 2)) + 2;
            // A negative camera offset skips whole cells that lie left of or above the view; e.g.
            // cameraX -100 with 32-wide tiles gives startCol 3 and x = 96 - 100 = -4.
            int startCol = this.cameraX < 0 ? Math.abs(this.cameraX) / this.tileWidth : 0;
            int startRow = this.cameraY < 0 ? Math.abs(this.cameraY) / (this.tileHeight / 2) : 0;
            boolean startRowEven = startRow % 2 == 0;
            boolean rowAdjust = false;
            x = (startCol * this.tileWidth) + this.cameraX;
            y = (startRow * (this.tileHeight / 2)) + this.cameraY;
            // When the first row starts below minus half a tile, the row above still shows its
            // lower half, so one more row is added on top.
            if (y > -(this.tileHeight / 2)) {
                startRow--;
                viewRows++;
                y = (startRow * (this.tileHeight / 2)) + this.cameraY;
            }
            // Odd rows are drawn half a tile right, so when the left edge is near 0 an odd-row
            // cell one column back is partly visible. Stepping back a column picks it up, and
            // rowAdjust then skips that first column on even rows, whose tile lies fully off
            // screen. Example: with 32-wide tiles, x -4 becomes -36, and the odd row then starts
            // at -20.
            if (startRowEven) {
                if (x > -(this.tileWidth / 2)) {
                    startCol--;
                    x = (startCol * this.tileWidth) + this.cameraX;
                    rowAdjust = true;
                }
            } else if (x + (this.tileWidth / 2) > 0) {
                startCol--;
                x = (startCol * this.tileWidth) + this.cameraX;
                rowAdjust = true;
            }

            g.setClip(0, 0, 128, 128);
            int rowY = y;
            if (!this.hideTiles) {
                if (!usePrerender) {
                    row = startRow;
                    while (row < startRow + viewRows) {
                        // Odd rows start half a tile right of even rows.
                        int colX = row % 2 == 0 ? x : x + (this.tileWidth / 2);
                        for (column = startCol; column < startCol + viewCols; column++) {
                            // Off-map or off-screen cells are skipped, but colX still advances so
                            // later columns stay aligned.
                            if (row < 0 || column < 0 || row >= this.mapHeight || column >= this.mapWidth || colX >= 128 || colX <= -this.tileWidth) {
                                colX += this.tileWidth;
                            } else {
                                if (rowAdjust && row % 2 == 0 && column == startCol) {
                                    colX += this.tileWidth;
                                } else if (!this.dimEdges || (row > startRow + 1 && row < startRow + (viewRows - 2))) {
                                    try {
                                        // A negative ground code means no ground and draws
                                        // nothing.
                                        byte code = this.tileMap[(row * this.mapWidth) + column];
                                        if (code >= 0) {
                                            drawSheetTile(g, colX, rowY, code);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    colX += this.tileWidth;
                                } else {
                                    colX += this.tileWidth;
                                }
                            }
                        }
                        rowY += this.tileHeight / 2;
                        row++;
                    }
                } else {
                    // The prerendered image has row 0, column 0 at its origin, so drawing it at
                    // the camera offset matches the per-cell positions.
                    g.drawImage(this.prerenderedMap, this.cameraX, this.cameraY, 0);
                }
            }
            // object layer covers a wider area so tall objects near the edges are drawn
            rowY = y;
            // The pixel shifts are fixed: 64 lines up with the two extra columns and 8 with the
            // extra row only for tiles 32 wide and 16 tall.
            startCol -= 2;
            viewCols += 2;
            viewRows += 2;
            startRow--;
            x -= 64;
            rowY -= 8;
            row = startRow;
            while (row < startRow + viewRows) {
                int colX = row % 2 == 0 ? x : x + (this.tileWidth / 2);
                for (column = startCol; column < startCol + viewCols; column++) {
                    if (row < 0 || column < 0 || row >= this.mapHeight || column >= this.mapWidth) {
                        colX += this.tileWidth;
                    } else {
                        byte tileCode = this.spriteIds[(row * this.mapWidth) + column];
                        // An object in the two extra left columns is skipped when its footprint is
                        // a single cell, since only larger footprints can reach into view from
                        // there.
                        boolean drawTile = (this.hideTiles || tileCode < 0 || (column < startCol + 2 && this.patternWidth[tileCode] <= 1 && this.patternHeight[tileCode] <= 1)) ? false : true;
                        if (drawTile) {
                            drawTileImage(g, colX, rowY, tileCode);
                        }
                        byte tileOffset = tileCode >= 0 ? this.tileHeights[tileCode] : 0;
                        // The object is drawn before this check, so a large object anchored far to
                        // the left still shows; everything else on such a cell is skipped.
                        if (colX < -32) {
                            colX += this.tileWidth;
                        } else {
                            if (this.showMarks) {
                                if (this.markedCells[column][row] != 0) {
                                    // Overlays, decorations and units are raised by the
                                    // tileHeights value of the cell's object, so they sit on top
                                    // of it.
                                    g.drawImage(this.game.rectImage, colX, tileCode >= 0 ? rowY - this.tileHeights[tileCode] : rowY, 0);
                                }
                            }
                            if (this.decorations[column][row] != 0) {
                                this.game.trapSprite.drawFrame(g, colX + 5, (rowY + 2) - (tileCode >= 0 ? this.tileHeights[tileCode] : 0), 1, this.decorations[column][row]);
                            }
                            // paintMap runs at this point in the drawing order, after this cell's
                            // object and before its unit.
                            if (this.showPlayer && column == this.game.cursorX && row == this.game.cursorY) {
                                this.game.paintMap(g);
                            }
                            if (this.cursorSprite != null && this.cursorX == column && this.cursorY == row) {
                                this.cursorSprite.draw(g, this.cursorCellX, this.cursorCellY, tileOffset);
                            }
                            // Units come last in each cell, so they appear above the cell's
                            // object, marks and decorations.
                            byte unitId = this.unitLayer[(row * this.mapWidth) + column];
                            if (unitId != Byte.MIN_VALUE) {
                                drawSpriteById(g, unitId, tileOffset);
                            }
                            colX += this.tileWidth;
                        }
                    }
                }
                rowY += this.tileHeight / 2;
                row++;
            }
            Unit.drawPopup(g);
            // These flags last for one frame only; callers must set them again before each render.
            this.showMarks = false;
            this.showPlayer = false;
            this.dimEdges = false;
            g.setClip(0, 0, 128, 128);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also runs after a failed frame; the view size returns to 128 by 128 whatever setViewport
        // set before.
        setViewport(0, 0, 128, 128);
        g.translate(0, 0);
    }

    /**
     * Draws an object image shifted back by its per-record offsets. For object 2, while levelIndex
     * is at most 2, it also draws lightAnim's current animFrame 16 pixels right and 8 pixels down
     * from the cell.
     */
    private void drawTileImage(Graphics g, int x, int y, int tileCode) {
        g.drawImage(this.tileImages[tileCode], x - this.tileOffsetX[tileCode], y - this.tileOffsetY[tileCode], 0);
        if (this.game.levelIndex <= 2 && tileCode == 2) {
            this.game.lightAnim.drawFrameAt(g, x + 16, y + 8, this.animFrame);
        }
    }

    /**
     * Maps the ground code to a sheet slot and draws it, either as a pre-cut slice or by clipping
     * to one cell and shifting the whole sheet so the wanted tile lands there. Example: with 4
     * sheet columns and slot 6, the tile is sheet row 1, column 2, so the sheet is drawn at x -
     * 64, y - 16 for 32x16 tiles. Callers pass only non-negative codes.
     */
    private void drawSheetTile(Graphics g, int x, int y, int tileCode) {
        if (tileCode < this.tileCount) {
            byte index = this.tileIndices[tileCode];
            try {
                if (useSheetSlices) {
                    if (index < this.tileCount) {
                        g.drawImage(this.sheetTiles[index], x, y, 0);
                    }
                    return;
                }
                int row = index / this.sheetCols;
                int col = index % this.sheetCols;
                g.setClip(x, y, this.tileWidth, this.tileHeight);
                g.drawImage(this.sheetImage, x + (-col * this.tileWidth), y + (-row * this.tileHeight), 0);
                // Resets the clip to the full 128 square used by render.
                g.setClip(0, 0, 128, 128);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Units are stored under the String form of their id, so the byte id is converted the same way
     * before the lookup.
     */
    private void drawSpriteById(Graphics g, byte spriteId, byte height) {
        Unit unit = (Unit) spritesById.get(spriteId + "");
        if (unit != null) {
            unit.draw(g, 0, 0, height);
        }
    }

    /**
     * Aims the camera so the centre of the cell lands at half the view width and 64 pixels down;
     * both cameraX and cameraY end equal to the new target. Example with 32x16 tiles and a view
     * width of 128: cell (3,5) gives screenX 96 + 16 + 16 = 128 (odd row) and cameraX -64; screenY
     * 40 + 8 = 48 and cameraY 16.
     */
    public final void centerCamera(byte tileX, byte tileY, boolean instant) {
        int screenX = (tileX * this.tileWidth) + (this.tileWidth / 2);
        if (tileY % 2 != 0) {
            screenX += this.tileWidth / 2;
        }
        if (instant) {
            this.cameraX = (-screenX) + (this.viewWidth / 2);
        }
        int screenY = (tileY * (this.tileHeight / 2)) + (this.tileHeight / 2);
        if (instant) {
            this.cameraY = (-screenY) + 64;
        }
        this.targetX = (-screenX) + (this.viewWidth / 2);
        this.targetY = -screenY + 64;
        this.cameraX = this.targetX;
        this.cameraY = this.targetY;
    }

    /**
     * Returns 0 for the same facing, 2 for the opposite one as paired by getOppositeDirection, and
     * 1 for any other pair.
     */
    public static byte compareFacing(byte facingA, byte facingB) {
        if (facingA == facingB) {
            return 0;
        }
        return facingA == getOppositeDirection(facingB) ? (byte) 2 : (byte) 1;
    }

    /**
     * Returns the flag of the ground code at a cell. Indices past the end of the map and codes
     * outside 0 to tileCount - 1 give 0. Only the upper end of the index is checked, so callers
     * must pass a cell with a non-negative index.
     */
    private byte getTileFlag(int col, int row) {
        if ((row * this.mapWidth) + col >= this.tileMap.length) {
            return 0;
        }
        byte code = this.tileMap[(row * this.mapWidth) + col];
        if (code < this.tileCount && code >= 0) {
            return this.tileFlags[code];
        }
        return 0;
    }

    /**
     * Maps a unit kind to its display name; several kinds share a name, and any kind not listed
     * gives "***".
     */
    public static String getMonsterName(int kind) {
        switch (kind) {
            case -23:
            case -18:
            case -17:
            case -12:
                return "Yaksha";
            case -22:
                return "Huanmie";
            case -21:
            case -20:
                return "Scarecrow";
            case -19:
                return "Xiuluo";
            case -16:
            case -15:
            case -13:
            case -11:
            case -10:
                return "Skeleton";
            case -14:
                return "Qingyi";
            case -9:
                return "Wuji";
            case -8:
                return "Skeleton King";
            case -7:
                return "Nulei";
            case -6:
                return "Nukui";
            case -5:
                return "Guangming";
            case -3:
                return "Feixue";
            case -2:
                return "Canjian";
            default:
                return "***";
        }
    }

    /**
     * Gives the neighbour in one of four diagonal directions: 0 up-left, 1 down-right, 2
     * down-left, 3 up-right. Because odd rows sit half a tile right, the column drops only on even
     * rows for left moves and grows only on odd rows for right moves; e.g. (4,6) facing 0 gives
     * (3,5), and (4,5) facing 0 gives (4,4). No bounds check is done, and any other facing leaves
     * {0,0}.
     */
    private static byte[] getNeighborCell(int col, int row, byte facing) {
        byte[] result = new byte[2];
        boolean rowEven = row % 2 == 0;
        switch (facing) {
            case 0:
                result[0] = (byte) (rowEven ? col - 1 : col);
                result[1] = (byte) (row - 1);
                break;
            case 1:
                result[0] = (byte) (rowEven ? col : col + 1);
                result[1] = (byte) (row + 1);
                break;
            case 2:
                result[0] = (byte) (rowEven ? col - 1 : col);
                result[1] = (byte) (row + 1);
                break;
            case 3:
                result[0] = (byte) (rowEven ? col : col + 1);
                result[1] = (byte) (row - 1);
                break;
        }
        return result;
    }

    /**
     * Returns {column, row, steps} for one step in the given direction, or null when that step
     * would leave the map. Steps is 0 for a plain step. If the target's ground flag is 1, the
     * search continues along the column through searchFreeCell, which may also return null; any
     * other facing checks cell (0,0).
     */
    public final byte[] findStepCell(int col, int row, byte facing, boolean strict) {
        byte[] result = new byte[3];
        result[2] = 0;
        boolean rowEven = row % 2 == 0;
        switch (facing) {
            case 0:
                if (rowEven) {
                    if (col - 1 < 0 || row - 1 < 0) {
                        return null;
                    }
                } else if (row - 1 < 0) {
                    return null;
                }
                result[0] = (byte) (rowEven ? col - 1 : col);
                result[1] = (byte) (row - 1);
                break;
            case 1:
                if (!rowEven) {
                    if (col + 1 >= this.mapWidth || row + 1 >= this.mapHeight) {
                        return null;
                    }
                } else if (row + 1 >= this.mapHeight) {
                    return null;
                }
                result[0] = (byte) (rowEven ? col : col + 1);
                result[1] = (byte) (row + 1);
                break;
            case 2:
                if (rowEven) {
                    if (col - 1 < 0 || row + 1 >= this.mapHeight) {
                        return null;
                    }
                } else if (row + 1 >= this.mapHeight) {
                    return null;
                }
                result[0] = (byte) (rowEven ? col - 1 : col);
                result[1] = (byte) (row + 1);
                break;
            case 3:
                if (!rowEven) {
                    if (col + 1 >= this.mapWidth || row - 1 < 0) {
                        return null;
                    }
                } else if (row - 1 < 0) {
                    return null;
                }
                result[0] = (byte) (rowEven ? col : col + 1);
                result[1] = (byte) (row - 1);
                break;
        }
        if (getTileFlag(result[0], result[1]) == 1) {
            return searchFreeCell(result[0], result[1], facing, strict);
        }
        return result;
    }

    // Moves two rows at a time along the column; in strict mode only one step is tried.
    private byte[] searchFreeCell(int col, int row, byte facing, boolean strict) {
        // Two rows up or down in the same column is the cell straight above or below on this grid,
        // so the search moves vertically. stepCount counts these jumps, and a cell is free when
        // its ground flag is 0 and isBlocked in terrain mode says no. Example: from row 7 facing
        // 0, rows 5, 3 and 1 are tried, then null.
        byte stepCount = 0;
        int searchRow = row;
        switch (facing) {
            case 0:
            case 3:
                do {
                    searchRow -= 2;
                    stepCount = (byte) (stepCount + 1);
                    if (searchRow <= 0) {
                        return null;
                    }
                    if (getTileFlag(col, searchRow) == 0 && !isBlocked(col, searchRow, false, true)) {
                        return new byte[]{(byte) col, (byte) searchRow, stepCount};
                    }
                } while (!strict);
                return null;
            case 1:
            case 2:
                do {
                    searchRow += 2;
                    stepCount = (byte) (stepCount + 1);
                    if (searchRow >= this.mapHeight - 1) {
                        return null;
                    }
                    if (getTileFlag(col, searchRow) == 0 && !isBlocked(col, searchRow, false, true)) {
                        return new byte[]{(byte) col, (byte) searchRow, stepCount};
                    }
                } while (!strict);
                return null;
            default:
                return null;
        }
    }

    /**
     * Returns a unit whose kind equals the argument, the first one met in Hashtable enumeration
     * order, which is not defined; returns null when none matches.
     */
    public final Unit findSpriteById(byte kind) {
        Enumeration enumeration = spritesById.keys();
        while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            Unit unit = (Unit) spritesById.get(key);
            if (unit.kind == kind) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Pairs direction 0 with 1 and 2 with 3, the diagonally opposite moves of getNeighborCell; any
     * other value gives 0.
     */
    public static byte getOppositeDirection(byte facing) {
        switch (facing) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Picks the diagonal direction from one cell toward another: 1 or 2 when the target row is
     * lower, 3 or 0 otherwise, and an equal row counts as upward. On an even target row, a larger
     * column means the right-hand move. On an odd target row, the same column already lies to the
     * right because of the half-tile shift; e.g. (4,6) to (4,7) gives 1.
     */
    public static byte getTurnDirection(byte fromCol, byte fromRow, byte toCol, byte toRow) {
        if (toRow > fromRow) {
            if (toRow - fromRow <= 1) {
                return toRow % 2 == 0 ? toCol > fromCol ? (byte) 1 : (byte) 2 : toCol == fromCol ? (byte) 1 : (byte) 2;
            } else {
                return toRow % 2 == 0 ? toCol > fromCol ? (byte) 1 : (byte) 2 : toCol == fromCol ? (byte) 1 : (byte) 2;
            }
        } else if (fromRow - toRow <= 1) {
            return toRow % 2 == 0 ? toCol > fromCol ? (byte) 3 : (byte) 0 : toCol == fromCol ? (byte) 3 : (byte) 0;
        } else {
            return toRow % 2 == 0 ? toCol > fromCol ? (byte) 3 : (byte) 0 : toCol >= fromCol ? (byte) 3 : (byte) 0;
        }
    }

    /**
     * Creates the unit for one spawn record and registers it under the spawn index. Enemies join
     * activeSprites unless they start asleep, and allies join pendingSprites; an unknown type
     * creates nothing. The three carried allies take the previous map's stats when no saved state
     * is loaded.
     */
    private void loadSpawn(byte index, int type, int col, int row, boolean hasState) throws Exception {
        Unit enemy = null;
        Unit ally = null;
        Unit previousAlly = null;
        switch (type) {
            case 0:
                // Each type picks a data file, an image slot, a kind and a starting level; the
                // slot must already be filled by loadLevelImages for the current stage.
                ally = createSprite(new AnimatedSprite("/res/w1.dat", this.levelImages[11]), index, (byte) -7, 1, false, col, row);
                break;
            case 1:
                ally = createSprite(new AnimatedSprite("/res/w1.dat", this.levelImages[2]), index, (byte) -6, 2, false, col, row);
                break;
            case 2:
                // For carried allies, the previous map's unit of the same kind is looked up before
                // the new one replaces it.
                if (this.specialSprites.get("-5") != null) {
                    previousAlly = (Unit) this.specialSprites.get("-5");
                }
                ally = createSprite(new AnimatedSprite("/res/gj.dat", this.levelImages[1]), index, (byte) -5, 3, false, col, row);
                ally.visible = true;
                // With saved state the unit loads its stats instead of taking the defaults below.
                if (hasState) {
                    ally.loadStats();
                    break;
                }
                ally.trapId = 1;
                ally.petId = 0;
                ally.mp = 20;
                break;
            case 3:
                if (this.specialSprites.get("-2") != null) {
                    previousAlly = (Unit) this.specialSprites.get("-2");
                }
                ally = createSprite(new AnimatedSprite("/res/yg.dat", this.levelImages[0]), index, (byte) -2, 1, false, col, row);
                if (hasState) {
                    ally.loadStats();
                } else {
                    ally.setLevel((byte) 1);
                    ally.trapId = 1;
                }
                // This type also becomes the game's hero.
                this.game.hero = ally;
                break;
            case 4:
                enemy = createSprite(new AnimatedSprite("/res/kl.dat", this.levelImages[5]), index, (byte) -8, 4, true, col, row);
                enemy.setLevel((byte) 4);
                break;
            case 5:
                enemy = createSprite(new AnimatedSprite("/res/kl.dat", this.levelImages[3]), index, (byte) -11, 3, true, col, row);
                break;
            case 6:
                enemy = createSprite(new AnimatedSprite("/res/hm.dat", this.levelImages[6]), index, (byte) -22, 5, true, col, row);
                break;
            case 7:
                enemy = createSprite(new AnimatedSprite("/res/enemy1.dat", this.levelImages[5]), index, (byte) -12, 2, true, col, row);
                break;
            case 8:
                enemy = createSprite(new AnimatedSprite("/res/wj.dat", this.levelImages[2]), index, (byte) -9, 2, true, col, row);
                break;
            case 9:
                enemy = createSprite(new AnimatedSprite("/res/kl.dat", this.levelImages[3]), index, (byte) -10, 3, true, col, row);
                break;
            case 10:
                enemy = createSprite(new AnimatedSprite("/res/kl.dat", this.levelImages[3]), index, (byte) -13, 2, true, col, row);
                break;
            case 11:
                if (this.specialSprites.get("-14") != null) {
                    previousAlly = (Unit) this.specialSprites.get("-14");
                }
                ally = createSprite(new AnimatedSprite("/res/hr.dat", this.levelImages[4]), index, (byte) -14, 1, false, col, row);
                ally.visible = true;
                if (hasState) {
                    ally.loadStats();
                    break;
                }
                ally.trapId = 3;
                ally.petId = 1;
                ally.setLevel((byte) 1);
                ally.mp = 20;
                break;
            case 12:
                enemy = createSprite(new AnimatedSprite("/res/kl.dat", this.levelImages[3]), index, (byte) -15, 2, true, col, row);
                break;
            case 13:
                enemy = createSprite(new AnimatedSprite("/res/kl.dat", this.levelImages[3]), index, (byte) -16, 2, true, col, row);
                break;
            case 14:
                enemy = createSprite(new AnimatedSprite("/res/enemy1.dat", this.levelImages[5]), index, (byte) -17, 0, true, col, row);
                break;
            case 15:
                enemy = createSprite(new AnimatedSprite("/res/enemy1.dat", this.levelImages[5]), index, (byte) -18, 0, true, col, row);
                break;
            case 16:
                enemy = createSprite(new AnimatedSprite("/res/boss.dat", this.levelImages[9]), index, (byte) -19, 7, true, col, row);
                break;
            case 17:
                // These two kinds use the canvas's own image and start asleep, so they stay out of
                // activeSprites.
                enemy = createSprite(new AnimatedSprite("/res/dcren.dat", this.game.dcrenImage), index, (byte) -20, 0, true, col, row);
                enemy.sleeping = true;
                break;
            case 18:
                enemy = createSprite(new AnimatedSprite("/res/dcren.dat", this.game.dcrenImage), index, (byte) -21, 0, true, col, row);
                enemy.sleeping = true;
                break;
            case 19:
                enemy = createSprite(new AnimatedSprite("/res/enemy1.dat", this.levelImages[5]), index, (byte) -23, 0, true, col, row);
                break;
        }
        // Enemies are registered even when marked removed; levels 2 and 3 remove every enemy, and
        // levels 5 and 7 remove only the listed kinds.
        if (enemy != null) {
            spritesById.put(index + "", enemy);
            switch (this.game.levelIndex) {
                case 2:
                case 3:
                    enemy.removed = true;
                    break;
                case 5:
                    if (enemy.kind != -11 && enemy.kind != -17 && enemy.kind != -23) {
                        break;
                    }
                    enemy.removed = true;
                    break;
                case 7:
                    if (enemy.kind != -10 && enemy.kind != -13 && enemy.kind != -15 && enemy.kind != -16) {
                        break;
                    }
                    enemy.removed = true;
                    break;
            }
            if (!enemy.sleeping) {
                this.activeSprites.addElement(enemy);
            }
        }
        if (ally != null) {
            // carry over stats from the previous map
            if (!(previousAlly == null || hasState || this.game.levelIndex <= 0)) {
                ally.level = previousAlly.level;
                ally.setLevel(ally.level);
                ally.exp = previousAlly.exp;
                ally.mp = previousAlly.mp;
                ally.trapId = previousAlly.trapId;
                ally.petId = previousAlly.petId;
            }
            // Allies wait in pendingSprites rather than activeSprites.
            spritesById.put(index + "", ally);
            this.pendingSprites.addElement(ally);
        }
    }

    /**
     * Without terrainOnly, a cell marked in the blocked grid is blocked at once. Otherwise a cell
     * with an in-range ground code or an object is open, and counts as blocked only when
     * checkUnits is set and a unit stands on it; a cell with neither ground nor object is blocked.
     * The flat index is not checked, so col and row must lie inside the map.
     */
    public final boolean isBlocked(int col, int row, boolean checkUnits, boolean terrainOnly) {
        int index = (row * this.mapWidth) + col;
        if (terrainOnly) {
            if (this.tileMap[index] < 0 && this.tileMap[index] >= this.tileCount && this.spriteIds[index] == Byte.MIN_VALUE) {
                return true;
            }
        } else if (this.blocked[index]) {
            return true;
        }
        byte code = this.tileMap[index];
        if ((code >= 0 && code < this.tileCount) || this.spriteIds[index] != Byte.MIN_VALUE) {
            return checkUnits && this.unitLayer[index] != Byte.MIN_VALUE;
        }
        return true;
    }

    /**
     * Uses findStepCell in strict mode, so the checked cell may be two rows past the direct
     * neighbour when that neighbour's ground flag is 1. A step off the map, or one with no free
     * cell, counts as blocked; otherwise the blocked grid and, if asked, the unit layer decide.
     */
    public final boolean isStepBlocked(int col, int row, byte facing, boolean checkUnits) {
        byte[] cell = findStepCell(col, row, facing, true);
        if (cell == null) {
            return true;
        }
        boolean blocked = this.blocked[(cell[1] * this.mapWidth) + cell[0]];
        if (checkUnits) {
            return blocked || this.unitLayer[(cell[1] * this.mapWidth) + cell[0]] != Byte.MIN_VALUE;
        } else {
            return blocked;
        }
    }

    /**
     * Paints the whole ground once with the same stagger as render. The width adds half a tile for
     * the shifted odd rows, and the height adds two half-rows below, because tiles are twice as
     * tall as the row spacing. Example: a 20x30 map with 32x16 tiles gives a 656 by 256 image.
     */
    private void renderStaticLayer() throws Exception {
        this.prerenderedMap = Image.createImage((this.mapWidth * this.tileWidth) + (this.tileWidth / 2), (this.mapHeight + 2) * (this.tileHeight / 2));
        Graphics g = this.prerenderedMap.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, this.prerenderedMap.getWidth(), this.prerenderedMap.getHeight());
        int y = 0;
        for (int r = 0; r < this.mapHeight; r++) {
            int x = r % 2 == 0 ? 0 : this.tileWidth / 2;
            for (int c = 0; c < this.mapWidth; c++) {
                byte code = this.tileMap[(r * this.mapWidth) + c];
                if (code >= 0) {
                    drawSheetTile(g, x, y, code);
                }
                x += this.tileWidth;
            }
            y += this.tileHeight / 2;
        }
    }

    /**
     * Reads one object record, in this exact order: an int length, that many image bytes, seven
     * single-byte fields, then a footprint of patternWidth * patternHeight bytes.
     */
    private void loadTileImage(DataInputStream stream, int idx) throws Exception {
        byte[] data = readBytes(stream, stream.readInt());
        this.tileImages[idx] = Image.createImage(data, 0, data.length);
        this.cornerStepsLeft[idx] = stream.readByte();
        this.cornerStepsRight[idx] = stream.readByte();
        this.tileOffsetX[idx] = stream.readByte();
        this.tileOffsetY[idx] = stream.readByte();
        this.patternWidth[idx] = stream.readByte();
        this.patternHeight[idx] = stream.readByte();
        this.tileHeights[idx] = stream.readByte();
        this.tilePatterns[idx] = readBytes(stream, this.patternWidth[idx] * this.patternHeight[idx]);
    }

    /**
     * readFully fills all count bytes or throws, so a truncated resource fails here instead of
     * yielding short data.
     */
    public static final byte[] readBytes(DataInputStream stream, int count) throws Exception {
        byte[] data = new byte[count];
        stream.readFully(data, 0, count);
        return data;
    }

    /**
     * Reads a level pack: a byte count of levels, then for each level a byte width and height, the
     * ground codes, an int object count with three arrays (record, column, row), and an int spawn
     * count with three arrays (type, column, row). Only the requested level is turned into fields;
     * read errors are printed and swallowed, leaving whatever was set so far.
     */
    public final void loadMap(String path, int levelIndex, boolean keepState) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            int levelCount = stream.readByte();
            int currentLevel = 0;
            while (currentLevel < levelCount) {
                this.mapWidth = stream.readByte();
                this.mapHeight = stream.readByte();
                // If levelIndex is not below the level count, every level is skipped and the map
                // arrays keep their old contents, while mapWidth and mapHeight hold the last
                // level's size.
                if (currentLevel == levelIndex) {
                    int i;
                    this.decorations = new byte[this.mapWidth][];
                    for (i = 0; i < this.mapWidth; i++) {
                        this.decorations[i] = new byte[this.mapHeight];
                    }
                    this.markedCells = new byte[this.mapWidth][];
                    for (i = 0; i < this.mapWidth; i++) {
                        this.markedCells[i] = new byte[this.mapHeight];
                    }
                    this.tileMap = readBytes(stream, this.mapWidth * this.mapHeight);
                    // The object layer starts empty and receives one entry per placement, at its
                    // anchor cell.
                    this.spriteIds = new byte[this.mapWidth * this.mapHeight];
                    int spriteCount = stream.readInt();
                    this.blocked = new boolean[this.mapWidth * this.mapHeight];
                    for (i = 0; i < this.spriteIds.length; i++) {
                        this.spriteIds[i] = Byte.MIN_VALUE;
                    }
                    if (spriteCount > 0) {
                        byte[] patternIds = readBytes(stream, spriteCount);
                        byte[] spriteX = readBytes(stream, spriteCount);
                        byte[] spriteY = readBytes(stream, spriteCount);
                        for (i = 0; i < spriteCount; i++) {
                            this.spriteIds[(spriteY[i] * this.mapWidth) + spriteX[i]] = patternIds[i];
                            byte col = spriteX[i];
                            byte row = spriteY[i];
                            // walk from the anchor cell to the pattern's corner cell
                            for (int r = 0; r < this.cornerStepsRight[patternIds[i]]; r++) {
                                byte[] nextCell = getNeighborCell(col, row, (byte) 1);
                                if (nextCell != null) {
                                    col = nextCell[0];
                                    row = nextCell[1];
                                }
                            }
                            for (int r = 0; r < this.cornerStepsLeft[patternIds[i]]; r++) {
                                byte[] nextCell = getNeighborCell(col, row, (byte) 2);
                                col = nextCell[0];
                                row = nextCell[1];
                            }
                            // The footprint is laid along the grid's diagonals: pattern columns
                            // run up-right and pattern rows run up-left from the corner. Example:
                            // from corner (5,10), cells c=0 and c=1 are (5,10) and (5,9), and the
                            // next pattern row starts at (4,9).
                            int width = this.patternWidth[patternIds[i]];
                            int height = this.patternHeight[patternIds[i]];
                            int baseCol = col;
                            for (int r = 0; r < height; r++) {
                                int baseRow = row - r;
                                int cellRow = baseRow;
                                int cellCol = baseCol;
                                for (int c = 0; c < width; c++) {
                                    byte cellType = this.tilePatterns[patternIds[i]][(r * width) + c];
                                    // Footprint cells that fall off the map are ignored.
                                    if (cellType == 1 && cellCol >= 0 && cellCol < this.mapWidth && cellRow >= 0 && cellRow < this.mapHeight) {
                                        this.blocked[(cellRow * this.mapWidth) + cellCol] = true;
                                    }
                                    if (cellRow % 2 != 0) {
                                        cellCol++;
                                    }
                                    cellRow--;
                                }
                                if (baseRow % 2 == 0) {
                                    baseCol--;
                                }
                            }
                        }
                    }
                    // Must run before the spawns so that the previous map's allies are still
                    // reachable.
                    indexSpecialSprites();
                    this.pendingSprites = new Vector();
                    this.activeSprites = new Vector();
                    int spawnCount = stream.readInt();
                    this.unitLayer = new byte[this.mapWidth * this.mapHeight];
                    for (i = 0; i < this.unitLayer.length; i++) {
                        this.unitLayer[i] = Byte.MIN_VALUE;
                    }
                    if (spawnCount > 0) {
                        byte[] spawnTypes = readBytes(stream, spawnCount);
                        byte[] spawnX = readBytes(stream, spawnCount);
                        byte[] spawnY = readBytes(stream, spawnCount);
                        for (int spawnIdx = 0; spawnIdx < spawnCount; spawnIdx++) {
                            // Spawn ids are list positions cast to byte, so lists longer than 128
                            // wrap to negative ids.
                            loadSpawn((byte) spawnIdx, spawnTypes[spawnIdx], spawnX[spawnIdx], spawnY[spawnIdx], keepState);
                        }
                    }
                    // Final blocked pass: a cell with neither ground nor object is blocked, and an
                    // in-range ground code adds its blockingTiles flag but never clears a
                    // footprint block.
                    for (i = 0; i < this.mapWidth * this.mapHeight; i++) {
                        byte code = this.tileMap[i];
                        if (code < 0 && !this.blocked[i] && this.spriteIds[i] == Byte.MIN_VALUE) {
                            this.blocked[i] = true;
                        } else if (code >= 0 && code < this.blockingTiles.length && !this.blocked[i]) {
                            this.blocked[i] = this.blockingTiles[code];
                        }
                    }
                    if (usePrerender) {
                        renderStaticLayer();
                    }
                    break;
                } else {
                    // Skipping must consume exactly what a parsed level holds: the ground codes,
                    // then each count followed by its three arrays.
                    readBytes(stream, this.mapWidth * this.mapHeight);
                    int quantity;
                    if ((quantity = stream.readInt()) > 0) {
                        readBytes(stream, quantity * 3);
                    }
                    quantity = stream.readInt();
                    if (quantity > 0) {
                        readBytes(stream, quantity * 3);
                    }
                    currentLevel++;
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the tile resource: an int image size and the sheet image, the tile size and sheet
     * grid, then a byte count of ground codes with their sheet slots, flags and blocking bytes,
     * then a byte count of object records. Errors are printed and swallowed, so fields read before
     * a failure stay set.
     */
    public final void loadTileSheet(GameCanvas canvas, String path) throws Exception {
        Image tileSheet;
        this.game = canvas;
        try {
            byte count;
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            int sheetSize = stream.readInt();
            tileSheet = Image.createImage(readBytes(stream, sheetSize), 0, sheetSize);
            this.tileWidth = stream.readByte();
            this.tileHeight = stream.readByte();
            this.sheetCols = stream.readByte();
            this.sheetRows = stream.readByte();
            // Computed as a byte, so it wraps when the sheet holds more than 127 tiles.
            this.tileCount = (byte) (this.sheetCols * this.sheetRows);
            if (useSheetSlices) {
                this.sheetTiles = new Image[this.sheetCols * this.sheetRows];
                for (int row = 0; row < this.sheetRows; row++) {
                    for (int col = 0; col < this.sheetCols; col++) {
                        this.sheetTiles[(row * this.sheetCols) + col] = Image.createImage(tileSheet, col * this.tileWidth, row * this.tileHeight, this.tileWidth, this.tileHeight, 0);
                    }
                }
            } else {
                this.sheetImage = tileSheet;
            }
            count = stream.readByte();
            this.blockingTiles = new boolean[count];
            this.tileIndices = readBytes(stream, count);
            this.tileFlags = readBytes(stream, count);
            for (int i = 0; i < count; i++) {
                byte flag = stream.readByte();
                // Only a value of 1 marks a ground code as blocking.
                if (flag == 1) {
                    this.blockingTiles[i] = true;
                } else {
                    this.blockingTiles[i] = false;
                }
            }
            // A further byte per ground code is read and discarded to keep the stream aligned.
            readBytes(stream, count);
            count = stream.readByte();
            this.tileImages = new Image[count];
            this.cornerStepsLeft = new byte[count];
            this.cornerStepsRight = new byte[count];
            this.tileOffsetX = new byte[count];
            this.tileOffsetY = new byte[count];
            this.tilePatterns = new byte[count][];
            this.patternWidth = new byte[count];
            this.patternHeight = new byte[count];
            this.tileHeights = new byte[count];
            for (int i = 0; i < count; i++) {
                loadTileImage(stream, i);
            }
            // Two trailing bytes are read and discarded.
            stream.readByte();
            stream.readByte();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears slots 1 to 10, then loads the images that the given stage's spawns need into the
     * fixed slots loadSpawn reads. Slot 11 is refilled by some stages through
     * GameCanvas.loadImage, and slot 0 is neither cleared nor set here. An unknown stage leaves
     * slots 1 to 10 empty.
     */
    public final void loadLevelImages(byte stage) throws Exception {
        for (int i = 1; i < this.levelImages.length - 1; i++) {
            this.levelImages[i] = null;
        }
        switch (stage) {
            case 0:
                this.levelImages[9] = Image.createImage("/res/boss.png");
                this.levelImages[4] = Image.createImage("/res/hr.png");
                this.levelImages[5] = Image.createImage("/res/enemy1.png");
                this.levelImages[2] = Image.createImage("/res/wj.png");
                return;
            case 1:
                this.levelImages[9] = Image.createImage("/res/boss.png");
                this.levelImages[5] = Image.createImage("/res/enemy1.png");
                return;
            case 2:
                this.levelImages[4] = Image.createImage("/res/hr.png");
                this.levelImages[5] = Image.createImage("/res/enemy1.png");
                return;
            case 3:
                this.levelImages[1] = Image.createImage("/res/gj.png");
                this.levelImages[2] = Image.createImage("/res/w1.png");
                this.levelImages[11] = GameCanvas.loadImage("/res/w1.png");
                this.levelImages[5] = Image.createImage("/res/enemy1.png");
                this.levelImages[6] = Image.createImage("/res/hm.png");
                this.levelImages[3] = Image.createImage("/res/kl.png");
                return;
            case 4:
                this.levelImages[2] = Image.createImage("/res/w1.png");
                this.levelImages[5] = Image.createImage("/res/enemy1.png");
                this.levelImages[11] = GameCanvas.loadImage("/res/w1.png");
                this.levelImages[3] = Image.createImage("/res/kl.png");
                return;
            case 5:
                this.levelImages[1] = Image.createImage("/res/gj.png");
                this.levelImages[2] = Image.createImage("/res/w1.png");
                this.levelImages[11] = GameCanvas.loadImage("/res/w1.png");
                this.levelImages[5] = Image.createImage("/res/enemy1.png");
                this.levelImages[3] = Image.createImage("/res/kl.png");
                return;
            case 6:
                this.levelImages[1] = Image.createImage("/res/gj.png");
                this.levelImages[4] = Image.createImage("/res/hr.png");
                this.levelImages[6] = Image.createImage("/res/hm.png");
                this.levelImages[2] = Image.createImage("/res/w1.png");
                this.levelImages[3] = Image.createImage("/res/kl.png");
                return;
            case 7:
                this.levelImages[1] = Image.createImage("/res/gj.png");
                this.levelImages[4] = Image.createImage("/res/hr.png");
                this.levelImages[6] = Image.createImage("/res/hm.png");
                this.levelImages[3] = Image.createImage("/res/kl.png");
                this.levelImages[5] = GameCanvas.loadImage("/res/kl.png");
                return;
            case 8:
                this.levelImages[1] = Image.createImage("/res/gj.png");
                this.levelImages[4] = Image.createImage("/res/hr.png");
                this.levelImages[6] = Image.createImage("/res/hm.png");
                this.levelImages[3] = Image.createImage("/res/kl.png");
                this.levelImages[5] = GameCanvas.loadImage("/res/kl.png");
                return;
            case 9:
                this.levelImages[1] = Image.createImage("/res/gj.png");
                this.levelImages[4] = Image.createImage("/res/hr.png");
                this.levelImages[6] = Image.createImage("/res/hm.png");
                this.levelImages[3] = Image.createImage("/res/kl.png");
                return;
            case 10:
                this.levelImages[1] = Image.createImage("/res/gj.png");
                this.levelImages[3] = Image.createImage("/res/xln.png");
                this.levelImages[4] = Image.createImage("/res/hr.png");
                return;
            default:
                return;
        }
    }

    /**
     * While scrolling, only the camera moves and units do not update; otherwise every unit updates
     * and the shared frame counters advance.
     */
    public final void update() {
        if (this.scrolling) {
            int nextX = this.cameraX;
            int nextY = this.cameraY;
            boolean reachedX = false;
            boolean reachedY = false;
            // Each axis moves by its velocity and snaps to the target once the next step would
            // reach or pass it; e.g. cameraX 10, velocity -4 and target 0 give 6, 2, then 0.
            if (this.scrollVelocityX >= 0) {
                if (this.cameraX + this.scrollVelocityX >= this.targetX) {
                    nextX = this.targetX;
                    reachedX = true;
                } else {
                    nextX = this.cameraX + this.scrollVelocityX;
                }
            } else if (this.cameraX + this.scrollVelocityX <= this.targetX) {
                nextX = this.targetX;
                reachedX = true;
            } else {
                nextX += this.scrollVelocityX;
            }
            if (this.scrollVelocityY >= 0) {
                if (this.cameraY + this.scrollVelocityY >= this.targetY) {
                    nextY = this.targetY;
                    reachedY = true;
                } else {
                    nextY = this.cameraY + this.scrollVelocityY;
                }
            } else if (this.cameraY + this.scrollVelocityY <= this.targetY) {
                nextY = this.targetY;
                reachedY = true;
            } else {
                nextY += this.scrollVelocityY;
            }
            this.cameraX = nextX;
            this.cameraY = nextY;
            // Scrolling ends only when both axes have arrived.
            if (reachedX && reachedY) {
                this.scrolling = false;
                return;
            }
            return;
        }
        Enumeration enumeration = spritesById.keys();
        while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            Unit unit = (Unit) spritesById.get(key);
            unit.update();
        }
        // animFrame runs 0 to 3 and wraps, and Unit.globalTick runs 0 to 5 and wraps.
        if (this.animFrame >= 3) {
            this.animFrame = 0;
        } else {
            this.animFrame++;
        }
        if (Unit.globalTick >= 5) {
            Unit.globalTick = 0;
            return;
        }
        Unit.globalTick++;
    }

    /**
     * Stores only the size; x and y are not kept.
     */
    public final void setViewport(int x, int y, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }
}
