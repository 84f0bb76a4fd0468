/*
 * Loads a map's binary data, its strip of tile images and its object images, then draws the
 * visible tiles, exit markers and depth-merged objects and actors relative to a static view
 * origin, and answers collision queries on the map grid. loadMap must run before draw, centerView
 * or any collision query, because it fills the layers, the tile images and mainLayer. The static
 * tileWidth and tileHeight are overwritten by each map file and drive every pixel-to-tile
 * conversion. viewX and viewY, set by centerView, are read by draw and drawObject. Collision
 * queries check bounds against the type 0 layer and read cells from the type 2 layer.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    public static TileMap instance = null;
    /**
     * Defaults of 16 that loadMapData replaces with the map's values; exit markers in draw still
     * turn tile coordinates into pixels with a fixed shift of 4, i.e. 16 pixels.
     */
    public static short tileWidth = 16;
    public static short tileHeight = 16;
    private short sectionCount;
    private short[] sectionIds;
    private short indexCount;
    private short[] indexValues;
    private short layerCount;
    private MapLayer[] layers;
    private Image[] tileImages;
    /**
     * Keyed by file name alone and cleared at the start of every loadMapData, so object images do
     * not carry over between maps.
     */
    Hashtable imageCache = new Hashtable();
    private String imageBasePath;
    /**
     * Marker sprites are created on first use in draw and shared statically; all of them play from
     * GameCanvas.arrowAnim.
     */
    private static AnimatedSprite coinSprite = null;
    private static AnimatedSprite bombSprite = null;
    private static AnimatedSprite doorSprite = null;
    private static AnimatedSprite exitSprite = null;
    /**
     * Captured from the screen size once, when the class is initialised.
     */
    private static short viewWidth = GameCanvas.screenWidth;
    private static short viewHeight = GameCanvas.screenHeight;
    /**
     * Top-left corner of the view in map pixels.
     */
    public static int viewX = 0;
    public static int viewY = 0;
    /**
     * First layer of type 0 found by findMainLayer; draw and centerView take the map size from it.
     */
    private static MapLayer mainLayer;
    private int[] animatedTileFrames = new int[]{0, Util.TRANSFORM_FLIP_X, Util.TRANSFORM_FLIP_Y, Util.TRANSFORM_FLIP_XY};
    /**
     * Scratch values reused by draw for the current tile and the visible tile range.
     */
    private int tileValue = 0;
    private int column = 0;
    private int row = 0;
    private int startColumn = 0;
    private int endColumn = 0;
    private int startRow = 0;
    private int endRow = 0;

    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    /**
     * Order matters: imageBasePath must be set before loadMapData, because object images are
     * loaded while the layers are read; loadMapData sets the tile size that loadTileImages uses to
     * slice the strip; findMainLayer needs the finished layers. Element 0 of getMapRes names the
     * data file and element 1 the image folder.
     */
    public final void loadMap(short mapIndex) {
        this.imageBasePath = new StringBuffer().append("/mapout/map_").append(RoleData.getMapRes(mapIndex)[1]).append("/bigimage").toString();
        this.loadMapData(new StringBuffer().append("/mapout/mapDat/").append(RoleData.getMapRes(mapIndex)[0]).append(".map").toString());
        this.loadTileImages(new StringBuffer().append("/mapout/map_").append(RoleData.getMapRes(mapIndex)[1]).append("/distimage/dist.png").toString());
        this.findMainLayer();
    }

    /**
     * Cuts the top row of a horizontal strip into tileWidth-wide images, so tile value n draws
     * slice n; a 160-pixel strip with 16-pixel tiles gives 10 images, and any leftover width is
     * dropped by the integer division.
     */
    private void loadTileImages(String imagePath) {
        Image sourceImage = GameCanvas.loadImage(imagePath);
        this.tileImages = null;
        int columnCount = sourceImage.getWidth() / tileWidth;
        this.tileImages = new Image[columnCount];
        for (int i = 0; i < columnCount; ++i) {
            this.tileImages[i] = Image.createImage(sourceImage, i * tileWidth, 0, tileWidth, tileHeight, 0);
        }
    }

    /**
     * Reads, in order: a UTF header, two skipped shorts, tile width and height, one skipped short,
     * the section ids, the index values, then each layer as a type byte followed by its body. Any
     * exception is printed and swallowed, which can leave the arrays only partly filled.
     */
    private void loadMapData(String filePath) {
        this.sectionIds = null;
        this.indexValues = null;
        this.layers = null;
        this.imageCache.clear();
        Object object = new Object();
        // Class.getResourceAsStream returns null for a missing resource; the first read then
        // throws and lands in the catch below.
        InputStream inputStream = object.getClass().getResourceAsStream(filePath);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            dataInputStream.readUTF();
            dataInputStream.readShort();
            dataInputStream.readShort();
            TileMap.tileWidth = dataInputStream.readShort();
            TileMap.tileHeight = dataInputStream.readShort();
            dataInputStream.readShort();
            this.sectionCount = dataInputStream.readShort();
            this.sectionIds = new short[this.sectionCount];
            for (int i = 0; i < this.sectionCount; ++i) {
                this.sectionIds[i] = dataInputStream.readShort();
            }
            this.indexCount = dataInputStream.readShort();
            this.indexValues = new short[this.indexCount];
            for (int i = 0; i < this.indexCount; ++i) {
                this.indexValues[i] = dataInputStream.readShort();
            }
            this.layerCount = dataInputStream.readShort();
            this.layers = new MapLayer[this.layerCount];
            for (int i = 0; i < this.layerCount; ++i) {
                this.layers[i] = new MapLayer();
                this.layers[i].type = dataInputStream.readByte();
                // Layer types: 0 tiles, 1 objects, 2 collision, 3 animated tiles; any other type
                // byte reads no body.
                switch (this.layers[i].type) {
                    case 0: {
                        TileMap.readLayerTiles(dataInputStream, this.layers[i]);
                        break;
                    }
                    case 1: {
                        this.readLayerObjects(dataInputStream, this.layers[i]);
                        break;
                    }
                    case 2: {
                        TileMap.readCollisionLayer(dataInputStream, this.layers[i]);
                        break;
                    }
                    case 3: {
                        TileMap.readAnimatedTiles(dataInputStream, this.layers[i]);
                    }
                }
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Clears the screen to a fixed colour, draws the tiles of the main layer that fall in the
     * view, then the exit markers, then the object layer merged with the actors.
     */
    public final void draw(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(10083805);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Visible tile range: with viewX 40, viewWidth 176 and 16-pixel tiles, columns 2 to 13 are
        // drawn and the first column starts at 32 - 40 = -8, partly off the left edge.
        this.startColumn = viewX / tileWidth;
        this.endColumn = (viewX + viewWidth) / tileWidth;
        this.startRow = viewY / tileHeight;
        this.endRow = (viewY + viewHeight) / tileHeight;
        // Offsets are taken from the unclamped start so that tiles stay aligned with the view
        // origin.
        int x = this.startColumn * tileWidth - viewX;
        int y = this.startRow * tileHeight - viewY;
        // Clamping keeps the array indexes inside the main layer.
        if (this.startColumn < 0) {
            this.startColumn = 0;
        }
        if (this.endColumn >= TileMap.mainLayer.columnCount) {
            this.endColumn = TileMap.mainLayer.columnCount - 1;
        }
        if (this.startRow < 0) {
            this.startRow = 0;
        }
        if (this.endRow >= TileMap.mainLayer.rowCount) {
            this.endRow = TileMap.mainLayer.rowCount - 1;
        }
        this.column = 0;
        this.row = 0;
        for (int i = this.startRow; i <= this.endRow; ++i) {
            this.column = 0;
            for (int j = this.startColumn; j <= this.endColumn; ++j) {
                this.tileValue = (short)TileMap.mainLayer.tileIds[i][j];
                // Cells stored as -1 (a 0 in the file) are empty and drawn as nothing.
                if (this.tileValue >= 0) {
                    int tileFlag = TileMap.mainLayer.tileFlags[i][j];
                    // Flags 0 to 3 mean no flip, flip X, flip Y and both; anchor 20 is TOP|LEFT,
                    // the same as the 0 used for the unflipped case.
                    switch (tileFlag) {
                        case 0: {
                            graphics.drawImage(this.tileImages[this.tileValue], x + this.column * tileWidth, y + this.row * tileHeight, 0);
                            break;
                        }
                        case 1: {
                            Util.drawImage(graphics, this.tileImages[this.tileValue], x + this.column * tileWidth, y + this.row * tileHeight, 20, Util.TRANSFORM_FLIP_X);
                            break;
                        }
                        case 2: {
                            Util.drawImage(graphics, this.tileImages[this.tileValue], x + this.column * tileWidth, y + this.row * tileHeight, 20, Util.TRANSFORM_FLIP_Y);
                            break;
                        }
                        case 3: {
                            Util.drawImage(graphics, this.tileImages[this.tileValue], x + this.column * tileWidth, y + this.row * tileHeight, 20, Util.TRANSFORM_FLIP_XY);
                        }
                    }
                }
                // column and row count from the first drawn tile, not from the map origin.
                ++this.column;
            }
            ++this.row;
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
        // Each zone row gives its tile column and row in fields 3 and 4 and its marker type in
        // field 11. Types 0 and 2 play sequence 0, types 1 and 3 play sequence 1, each with its
        // own sprite so their frame timing is independent.
        if (GameCanvas.instance.exitZones != null) {
            for (int i = GameCanvas.instance.exitZones.length - 1; i >= 0; --i) {
                switch (GameCanvas.instance.exitZones[i][11]) {
                    case 0: {
                        if (coinSprite == null) {
                            coinSprite = new AnimatedSprite();
                            coinSprite.tileSet = GameCanvas.arrowAnim;
                            coinSprite.setSequence((short)0);
                        }
                        // A zone at column 5, row 3 with the view at 0,0 draws its marker at (80 +
                        // 12, 48 + 12) = (92, 60).
                        coinSprite.render(graphics, (GameCanvas.instance.exitZones[i][3] << 4) - viewX + 12, (GameCanvas.instance.exitZones[i][4] << 4) - viewY + 12, false, true, false);
                        break;
                    }
                    case 1: {
                        if (exitSprite == null) {
                            exitSprite = new AnimatedSprite();
                            exitSprite.tileSet = GameCanvas.arrowAnim;
                            exitSprite.setSequence((short)1);
                        }
                        exitSprite.render(graphics, (GameCanvas.instance.exitZones[i][3] << 4) - viewX - 12, (GameCanvas.instance.exitZones[i][4] << 4) - viewY - 12, true, false, false);
                        break;
                    }
                    case 2: {
                        if (bombSprite == null) {
                            bombSprite = new AnimatedSprite();
                            bombSprite.tileSet = GameCanvas.arrowAnim;
                            bombSprite.setSequence((short)0);
                        }
                        bombSprite.render(graphics, (GameCanvas.instance.exitZones[i][3] << 4) - viewX + 12, (GameCanvas.instance.exitZones[i][4] << 4) - viewY, false, false, false);
                        break;
                    }
                    case 3: {
                        if (doorSprite == null) {
                            doorSprite = new AnimatedSprite();
                            doorSprite.tileSet = GameCanvas.arrowAnim;
                            doorSprite.setSequence((short)1);
                        }
                        doorSprite.render(graphics, (GameCanvas.instance.exitZones[i][3] << 4) - viewX + 16, (GameCanvas.instance.exitZones[i][4] << 4) - viewY - 12, false, false, false);
                    }
                }
            }
        }
        // The object layer, with the actors, is drawn over the tiles on every map; its position in
        // the layer array differs per map.
        if (GameCanvas.mapIndex == 3 || GameCanvas.mapIndex == 4) {
            this.drawLayer(graphics, this.layers[2]);
        } else {
            this.drawLayer(graphics, this.layers[1]);
        }
    }

    /**
     * Reads rows, then columns, two skipped shorts, then one short id and one flag byte per cell
     * in row-major order. Ids are stored minus one: a file value of 0 becomes -1, an empty cell,
     * and 5 becomes tileImages[4].
     */
    private static void readLayerTiles(DataInputStream stream, MapLayer layer) {
        try {
            layer.rowCount = stream.readShort();
            layer.columnCount = stream.readShort();
            stream.readShort();
            stream.readShort();
            layer.tileIds = new int[layer.rowCount][layer.columnCount];
            layer.tileFlags = new int[layer.rowCount][layer.columnCount];
            for (int i = 0; i < layer.rowCount; ++i) {
                for (int j = 0; j < layer.columnCount; ++j) {
                    layer.tileIds[i][j] = stream.readShort() - 1;
                    layer.tileFlags[i][j] = stream.readByte();
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Kind 0 objects read an image id and load "<id>.png" from imageBasePath through the cache;
     * other kinds skip two shorts and get no image. drawLayer merges objects in array order, so
     * depth order comes out right only when the file lists them by ascending y.
     */
    private void readLayerObjects(DataInputStream stream, MapLayer layer) {
        try {
            layer.objectCount = stream.readShort();
            layer.objects = new MapObject[layer.objectCount];
            for (int i = 0; i < layer.objectCount; ++i) {
                layer.objects[i] = new MapObject();
                layer.objects[i].kind = stream.readShort();
                if (layer.objects[i].kind == 0) {
                    layer.objects[i].id = stream.readShort();
                    layer.objects[i].image = this.getImageFromCache(this.imageBasePath, new StringBuffer().append(layer.objects[i].id).append(".png").toString());
                } else {
                    stream.readShort();
                    stream.readShort();
                }
                layer.objects[i].drawMode = stream.readShort();
                layer.objects[i].x = stream.readShort();
                layer.objects[i].y = stream.readShort();
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void drawLayer(Graphics graphics, MapLayer layer) {
        // Actors are taken from the last index down, so the merge expects pixelY to grow as the
        // index falls; with no objects, every actor is left for the loop after the merge.
        short character = (short)(GameCanvas.instance.actors.length - 1);
        short i = 0;
        // Objects and actors are interleaved by their y position so that nearer ones are drawn on top
        while (i < layer.objectCount) {
            if (character < 0) {
                TileMap.drawObject(graphics, layer.objects[i]);
                ++i;
                continue;
            }
            // An object goes first while its base is above the current actor's, or on the same
            // line and not to its right.
            if (layer.objects[i].y < GameCanvas.instance.actors[character].pixelY) {
                TileMap.drawObject(graphics, layer.objects[i]);
                ++i;
                continue;
            }
            if (layer.objects[i].y == GameCanvas.instance.actors[character].pixelY && layer.objects[i].x <= GameCanvas.instance.actors[character].pixelX) {
                TileMap.drawObject(graphics, layer.objects[i]);
                ++i;
                continue;
            }
            // After an actor is painted, the next actor is compared against the same object.
            GameCanvas.instance.actors[character].paint(graphics);
            --character;
        }
        if (character < 0) return;
        // Actors left after the last object are painted only when moveState is 0; actors painted
        // during the merge are not filtered this way.
        for (short j = character; j >= 0; --j) {
            if (GameCanvas.instance.actors[j].moveState != 0) continue;
            GameCanvas.instance.actors[j].paint(graphics);
        }
    }

    /**
     * Only kind 0 objects, the ones with an image, are drawn. Anchor 36 is BOTTOM|LEFT, so x,y is
     * the image's bottom-left corner; culling therefore uses y as the bottom and y - height as the
     * top. An image at y 100 with viewY 120 has its bottom above the view and is not drawn.
     */
    private static void drawObject(Graphics graphics, MapObject object) {
        if (object.kind == 0) {
            int viewX = TileMap.viewX;
            int viewY = TileMap.viewY;
            short screenWidth = GameCanvas.screenWidth;
            short screenHeight = GameCanvas.screenHeight;
            short viewWidth = screenWidth;
            int viewHeight = viewY;
            int left = viewX;
            MapObject mapObject = object;
            boolean visible = true;
            if (mapObject.x + mapObject.image.getWidth() < left) {
                visible = false;
            } else if (mapObject.x > left + viewWidth) {
                visible = false;
            } else if (mapObject.y < viewHeight) {
                visible = false;
            } else if (mapObject.y - mapObject.image.getHeight() > viewHeight + screenHeight) {
                visible = false;
            }
            if (visible) {
                // drawMode uses the same flip coding as the tile flags.
                switch (object.drawMode) {
                    case 0: {
                        graphics.drawImage(object.image, object.x - TileMap.viewX, object.y - TileMap.viewY, 36);
                        break;
                    }
                    case 1: {
                        Util.drawImage(graphics, object.image, object.x - TileMap.viewX, object.y - TileMap.viewY, 36, Util.TRANSFORM_FLIP_X);
                        break;
                    }
                    case 2: {
                        Util.drawImage(graphics, object.image, object.x - TileMap.viewX, object.y - TileMap.viewY, 36, Util.TRANSFORM_FLIP_Y);
                        break;
                    }
                    case 3: {
                        Util.drawImage(graphics, object.image, object.x - TileMap.viewX, object.y - TileMap.viewY, 36, Util.TRANSFORM_FLIP_XY);
                    }
                }
            }
        }
    }

    /**
     * Lookups use the file name alone, so two paths holding the same file name would share the
     * first image loaded.
     */
    private Image getImageFromCache(String path, String filename) {
        Image image;
        if (this.imageCache.containsKey(filename)) {
            image = (Image)this.imageCache.get(filename);
        } else {
            image = GameCanvas.loadImage(new StringBuffer().append(path).append("/").append(filename).toString());
            this.imageCache.put(filename, image);
        }
        return image;
    }

    /**
     * Reads rows, columns, four skipped shorts, then one short per cell stored minus one: file 0
     * becomes -1, file 1 becomes 0 (blocked in canMove), file 11 becomes 10.
     */
    private static void readCollisionLayer(DataInputStream stream, MapLayer layer) {
        try {
            layer.rowCount = stream.readShort();
            layer.columnCount = stream.readShort();
            stream.readShort();
            stream.readShort();
            stream.readShort();
            stream.readShort();
            layer.collision = new int[layer.rowCount][layer.columnCount];
            for (int i = 0; i < layer.rowCount; ++i) {
                for (int j = 0; j < layer.columnCount; ++j) {
                    layer.collision[i][j] = stream.readShort() - 1;
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Each entry has a tile index and an animated flag. Animated entries become [tile, frameCount,
     * then four shorts per frame], so 3 frames give 2 + 12 = 14 ints; other entries skip one short
     * and become [tile, 0]. objectCount holds the entry count here.
     */
    private static void readAnimatedTiles(DataInputStream stream, MapLayer layer) {
        try {
            layer.objectCount = stream.readShort();
            layer.frames = new int[layer.objectCount][];
            for (int i = 0; i < layer.objectCount; ++i) {
                int tileIndex = stream.readShort();
                boolean animated = stream.readBoolean();
                if (animated) {
                    int frameCount = stream.readShort();
                    layer.frames[i] = new int[2 + (frameCount << 2)];
                    layer.frames[i][0] = tileIndex;
                    layer.frames[i][1] = frameCount;
                    for (int j = 2; j < 2 + (frameCount << 2); j += 4) {
                        layer.frames[i][j] = stream.readShort();
                        layer.frames[i][j + 1] = stream.readShort();
                        layer.frames[i][j + 2] = stream.readShort();
                        layer.frames[i][j + 3] = stream.readShort();
                    }
                    continue;
                }
                stream.readShort();
                layer.frames[i] = new int[2];
                layer.frames[i][0] = tileIndex;
                layer.frames[i][1] = 0;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Null until the first loadMap.
     */
    public static MapLayer getMainLayer() {
        return mainLayer;
    }

    /**
     * If the map has no type 0 layer, mainLayer keeps whatever the previous map set.
     */
    private void findMainLayer() {
        for (int i = 0; i < this.layerCount; ++i) {
            if (this.layers[i].type != 0) continue;
            mainLayer = this.layers[i];
            return;
        }
    }

    /**
     * Scans every layer and keeps the last match, so with repeated types the last wins; null when
     * the type is absent. The collision methods call this anew on each query.
     */
    public final MapLayer getLayer(int layerType) {
        MapLayer mapLayer = null;
        for (int i = 0; i < this.layers.length; ++i) {
            if (this.layers[i].type != layerType) continue;
            mapLayer = this.layers[i];
        }
        return mapLayer;
    }

    /**
     * Places the given focus point at the centre of the view, clamped so the view stops at the map
     * edges. With viewWidth 176 (half 88) on an 800-pixel-wide map: focus 50 gives 0, 760 reaches
     * the 712 limit and gives 624, and 300 gives 212.
     */
    public static void centerView(int viewX, int viewY) {
        if (viewX <= viewWidth >> 1) {
            TileMap.viewX = 0;
        } else if (viewX >= mainLayer.columnCount * tileWidth - (viewWidth >> 1)) {
            TileMap.viewX = mainLayer.columnCount * tileWidth - viewWidth;
        } else {
            TileMap.viewX = viewX - (viewWidth >> 1);
        }
        if (viewY <= viewHeight >> 1) {
            TileMap.viewY = 0;
        } else if (viewY >= mainLayer.rowCount * tileHeight - (viewHeight >> 1)) {
            TileMap.viewY = mainLayer.rowCount * tileHeight - viewHeight;
        } else {
            TileMap.viewY = viewY - (viewHeight >> 1);
        }
    }

    /**
     * Java division truncates toward zero, so pixels -1 to -15 also give column 0.
     */
    public static int pixelToColumn(int xPixel) {
        return xPixel / tileWidth;
    }

    public static int pixelToRow(int yPixel) {
        return yPixel / tileHeight;
    }

    /**
     * Pixel coordinates off the map, including negative ones, count as not free.
     */
    public final boolean isFree(int x, int y) {
        int row;
        int col;
        if (x >= 0 && y >= 0) {
            row = y / TileMap.tileHeight;
            col = x / TileMap.tileWidth;
        } else {
            return false;
        }
        if (col < this.getLayer(0).columnCount && row < this.getLayer(0).rowCount && col >= 0 && row >= 0) {
            int cell;
            if ((cell = this.getLayer(2).collision[row][col]) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Checks the collision cell under a pixel position against the mover's level; values 1 to 3
     * let only some levels through, with value 2 also depending on the cell under the first hero.
     * Values -1 and 10 always let it through, and 0 and cells off the map never do.
     */
    public final boolean canMove(int col, int row, int level) {
        int targetRow;
        int targetCol;
        if (col >= 0 && row >= 0) {
            targetRow = row / TileMap.tileHeight;
            targetCol = col / TileMap.tileWidth;
        } else {
            return false;
        }
        if (targetCol < this.getLayer(0).columnCount && targetRow < this.getLayer(0).rowCount && targetCol >= 0 && targetRow >= 0) {
            int cell = this.getLayer(2).collision[targetRow][targetCol];
            // Read from the first hero's own tile whatever the target is, so that hero's tileX and
            // tileY must lie on the map.
            int heroCell = this.getLayer(2).collision[GameCanvas.allHeroes[0].tileY][GameCanvas.allHeroes[0].tileX];
            byte open = 0;
            if (cell != 0) {
                switch (cell) {
                    case 1: {
                        switch (level) {
                            case 0: {
                                open = 1;
                                break;
                            }
                            case 1: {
                                open = 1;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Level 1 passes unless the hero stands on a 3; level 2 passes unless the
                        // hero stands on a 1; level 0 does not pass. For example, level 2 with the
                        // hero on a 3 passes.
                        if (level == 1 && heroCell != 3) {
                            open = 1;
                        }
                        if (level != 2 || heroCell == 1) break;
                        open = 1;
                        break;
                    }
                    case 3: {
                        switch (level) {
                            case 0: {
                                open = 1;
                                break;
                            }
                            case 2: {
                                open = 1;
                            }
                        }
                        break;
                    }
                    case -1: 
                    case 10: {
                        open = 1;
                    }
                }
                return open != 0;
            }
            return false;
        }
        return false;
    }

    /**
     * Sets PathFinder.defaultTag from the collision value and the given level, and returns
     * whether the move is taken as resolved. Cells that are 0 or off the map leave
     * defaultTag unchanged.
     */
    public final boolean resolveCollision(int tileY, int tileX, int level) {
        boolean isResolved = false;
        if (tileX < this.getLayer(0).columnCount && tileY < this.getLayer(0).rowCount && tileX >= 0 && tileY >= 0) {
            int cell;
            if ((cell = this.getLayer(2).collision[tileY][tileX]) != 0) {
                switch (cell) {
                    case -1: {
                        isResolved = true;
                        PathFinder.defaultTag = 0;
                        break;
                    }
                    case 1: {
                        switch (level) {
                            case 0: {
                                isResolved = true;
                                PathFinder.defaultTag = 1;
                                break;
                            }
                            case 1: {
                                PathFinder.defaultTag = 1;
                                isResolved = true;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (level) {
                            case 0: {
                                PathFinder.defaultTag = 0;
                                break;
                            }
                            case 1: {
                                isResolved = true;
                                PathFinder.defaultTag = 1;
                                break;
                            }
                            case 2: {
                                isResolved = true;
                                PathFinder.defaultTag = 2;
                            }
                        }
                        break;
                    }
                    case 3: {
                        switch (level) {
                            case 0: {
                                isResolved = true;
                                PathFinder.defaultTag = 2;
                                break;
                            }
                            case 1: {
                                PathFinder.defaultTag = 1;
                                break;
                            }
                            case 2: {
                                isResolved = true;
                                PathFinder.defaultTag = 2;
                            }
                        }
                    }
                }
                return isResolved;
            }
            return false;
        }
        return false;
    }

    /**
     * True only for level 0 on an in-map cell whose collision value is -1, 1 or 3.
     */
    public final boolean canStand(int row, int col, int level) {
        int cell;
        if (col < this.getLayer(0).columnCount && row < this.getLayer(0).rowCount && col >= 0 && row >= 0 && level == 0 && ((cell = this.getLayer(2).collision[row][col]) == -1 || cell == 1 || cell == 3)) {
            return true;
        }
        return false;
    }

    /**
     * The value is stored as given, on the minus-one scale of readCollisionLayer: 0 blocks and -1
     * opens the cell. Positions outside the collision layer are ignored.
     */
    public final void setCollision(int row, int column, short value) {
        if (column < this.getLayer(2).columnCount && row < this.getLayer(2).rowCount && column >= 0 && row >= 0) {
            this.getLayer(2).collision[row][column] = value;
        }
    }

    /**
     * Edges that only touch do not overlap: (0,0,10,10) and (10,0,5,5) fail on 10 < 10. A width or
     * height of zero or less gives false.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0 && x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1) {
            return true;
        }
        return false;
    }

    /**
     * Reads the zone count, the field count, then every field as a short, row by row, replacing
     * exitZones. draw reads fields 3, 4 and 11, so each row needs at least 12 fields. Errors are
     * printed, which can leave the table partly filled.
     */
    public static void loadExitZones(String filePath) {
        try {
            Object object = new Object();
            InputStream inputStream = object.getClass().getResourceAsStream(filePath);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            short zoneCount = dataInputStream.readShort();
            short fieldCount = dataInputStream.readShort();
            GameCanvas.instance.exitZones = new short[zoneCount][fieldCount];
            for (int i = 0; i < zoneCount; ++i) {
                for (int j = 0; j < fieldCount; ++j) {
                    GameCanvas.instance.exitZones[i][j] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
            inputStream.close();
            System.gc();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Map position is the image's bottom-left corner in map pixels; only kind 0 carries an image.
     */
    final class MapObject {

        int kind = 0;
        int drawMode = 0;
        int id = 0;
        int x = 0;
        int y = 0;
        Image image;
    }

    /**
     * One record for every layer type; only the fields for its type are filled, and objectCount
     * counts objects for type 1 and entries for type 3.
     */
    final class MapLayer {

        byte type = 0;
        int rowCount = 0;
        int columnCount = 0;
        int[][] tileIds = null;
        int[][] tileFlags = null;
        int objectCount;
        MapObject[] objects;
        int[][] collision = null;
        int[][] frames = null;
    }
}
