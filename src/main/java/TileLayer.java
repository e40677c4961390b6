/*
 * Holds one tile map layer read from a stream and draws it. It draws either tile by tile straight
 * to the canvas, or through a wrap-around offscreen buffer that is redrawn only where the view has
 * scrolled onto new columns or rows. load fills the grid and the optional object list, init
 * creates the buffer, and drawAll, drawVisible and drawObjects each draw a frame. Every entry is a
 * 16-bit tile value whose low bits pick a frame in the tile strip and, for animated tiles, an
 * animation type that becomes a draw transform.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*  TileLayer - Tile map layer    */
public final class TileLayer
{
    /**
     * Tile size in pixels, shared by every layer. load, init and all drawing derive sizes and
     * positions from it.
     */
    public static byte      tileWidth;
    public static byte      tileHeight;

    public short      pixelWidth;
    public short      pixelHeight;
    public short[]    tiles;
    /**
     * Pairs of grid index and tile value drawn over the grid. This list is only read when kind is
     * not 1.
     */
    public short[][]  objects;
    public byte       cols;
    public byte       rows;
    public short      extraData;
    public byte       version;
    public String     name;
    public byte       kind;


    public int           drawCount;

    public GameView      canvas;

    Graphics        bufferGraphics;
    Image           buffer;
    /**
     * When set, the next drawScrolling redraws the whole visible range into the buffer.
     */
    boolean         needsRedraw;

    /**
     * Column and row range already in the buffer. It is compared with the current range to find
     * the strips that still need drawing.
     */
    int             lastMinCol;
    int             lastMaxCol;
    int             lastMinRow;
    int             lastMaxRow;

    int             bufferWidth;
    int             bufferHeight;

    int             frameNumber;

    public final void load(DataInputStream stream, GameView view)
    {
        if(stream == null) {
            return;
        }

        try {
            name = stream.readUTF();

            GameView.applyViewMode();

            // Runs before the rest of the layer is read. Unlocked in state 1, the values come from
            // the game screen, and the town name is the map name without its first character.
            // Locked, townMapId is 1 or 9 depending on currentMap.
            if(!view.isLocked && GameState.viewMode == 1) {
                view.townMapId = GameView.game.currentMap;
                view.townTile = GameView.game.entryTile;
                view.defaultTownName = GameView.map.name.substring(1, GameView.map.name.length());
            } else if(view.isLocked) {
                view.townMapId = GameView.game.currentMap  < 9  ? 1  : 9;
                view.townTile = 800;
                view.defaultTownName = view.townMapId == 1 ? "卡姆村" : "达蒙村";
            }

            version = stream.readByte();

            extraData = stream.readShort();

            rows = stream.readByte();

            cols = stream.readByte();

            // rows and cols are read as signed bytes, so each stays positive only up to 127. The
            // pixel sizes multiply them by the tile size.
            pixelHeight = (short)(rows * tileHeight);

            pixelWidth = (short)(cols * tileWidth);

            kind = stream.readByte();

            tiles = new short[rows * cols];
            // Tiles are stored row by row, so a cell's grid index is row * cols + col, as toIndex
            // computes.
            for(int v = 0; v < rows * cols; tiles[v++] = stream.readShort()) {
                ;
            }

            // A kind 1 layer has no object list, and the draw methods return before reading
            // objects for that kind.
            if(kind != 1) {
                short objCount = stream.readShort();
                objects = new short[objCount][2];

                for(short i = 0; i < objCount; ++i) {
                    objects[i][0] = stream.readShort();
                    objects[i][1] = stream.readShort();
                }
            }

            // The stream is closed only after a full read. On a failure the error is printed and
            // the fields already read keep their values.
            stream.close();

        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void drawVisible(GameView view, Image gfx, boolean useGameScroll)
    {

        // visibleTiles lists tile indexes to draw. drawCount counts every visited cell and times
        // animation type 6.
        for(int index = GameView.visibleTiles.length; --index >= 0; ) {


            ++drawCount;

            // A tile value whose low 10 bits are zero is an empty cell and is skipped.
            if((tiles[GameView.visibleTiles[index]] & 0x3ff) != 0) {
                drawTile(view, GameView.visibleTiles[index], tiles[GameView.visibleTiles[index]], gfx, useGameScroll);
            }
        }

        if(kind == 1) {
            return;
        }

        // An object is drawn when its grid index lies between those of the screen's top-left and
        // bottom-right corners. This linear range also takes in cells on the rows in between that
        // lie outside the screen's columns.
        int maxScrollPos = GameView.game.tileIndexAt(GameView.game.scrollX + GameView.screenWidth, GameView.game.scrollY + GameView.screenHeight);

        int minScrollPos = GameView.game.tileIndexAt(GameView.game.scrollX, GameView.game.scrollY);

        for(int i = 0; i < objects.length; i++)
        {
            if(objects[i][0] >= minScrollPos   && objects[i][0] <= maxScrollPos)
            {
                drawTile(view, objects[i][0], objects[i][1], gfx, useGameScroll);
            }
        }
    }


    public final void drawAll(GameView view, Image gfx, boolean useGameScroll)
    {
        // With the map buffer on, drawScrolling uses the first player's scroll and ignores view
        // and useGameScroll. Otherwise visible cells are drawn directly, and no object pass
        // follows.
        if(GameView.useMapBuffer) {

            drawScrolling(gfx);
        } else {

            for(int n = GameView.visibleTiles.length; --n >= 0; ) {


                ++drawCount;

                if((tiles[GameView.visibleTiles[n]] & 0x3ff) != 0) {
                    drawTile(view, GameView.visibleTiles[n], tiles[GameView.visibleTiles[n]], gfx, useGameScroll);
                }
            }

        }
    }


    public final void drawObjects(GameView view, Image gfx, boolean useGameScroll)
    {
        if(kind == 1) {
            return;
        }

        // Same range test as in drawVisible, but taken from the first player's scroll rather than
        // the game screen's.
        int maxScrollPos = GameView.game.tileIndexAt(GameView.players[0].scrollX + GameView.screenWidth, GameView.players[0].scrollY + GameView.screenHeight);

        int minScrollPos = GameView.game.tileIndexAt(GameView.players[0].scrollX, GameView.players[0].scrollY);

        for(int i = 0; i < objects.length; i++) {

            if(objects[i][0] >= minScrollPos   && objects[i][0] <= maxScrollPos) {

                drawTile(view, objects[i][0], objects[i][1], gfx, useGameScroll);
            }
        }
    }

    private void drawTile(GameView view, short index, short tileValue, Image gfx, boolean useGameScroll)
    {
        if((tileValue & 0x3ff) == 0) {
            return;
        }

        int transform = 0;
        // Bit 9 marks an animated tile. A plain tile takes its frame from bits 0 to 8. An animated
        // tile takes its frame from bits 0 to 5 and its animation type from bits 6 to 8, so 0x245
        // gives frame 5, type 1 and transform 5.
        int animated = (tileValue & 0x200) >> 9;
        if(animated == 0) {
            frameNumber = tileValue & 0x1ff;
            transform = 0;
        } else {
            frameNumber = tileValue & 0x3f;
            // frameNumber must be set before this call, because types 6 and 7 lower it.
            transform = animTransform(view, (tileValue & 0x1c0) >> 6);
        }

        // Frame 1 is the first tile of the strip, so the source x is (frame - 1) * tileWidth. The
        // destination is the cell's map position minus the scroll of the game screen or of the
        // first player.
        if(useGameScroll) {
            view.drawImageRegionOnCanvas(index % cols * tileWidth - GameView.game.scrollX, index / cols * tileHeight - GameView.game.scrollY,
                    tileWidth, tileHeight, (frameNumber - 1) * tileWidth, 0, gfx, transform);
        } else {
            view.drawImageRegionOnCanvas(index % cols * tileWidth - GameView.players[0].scrollX, index / cols * tileHeight - GameView.players[0].scrollY,
                    tileWidth, tileHeight, (frameNumber - 1) * tileWidth, 0, gfx, transform);
        }
    }

    public final void init(GameView view)
    {
        canvas = view;

        // A frame delay above 9 uses the view size. A delay of 0 uses the screen size plus two
        // tiles, rounded down by the mask to a tile multiple, which holds for power-of-two tile
        // sizes: a 176-pixel width with 16-pixel tiles gives 208, and 175 gives 192. Delays from 1
        // to 9 keep the earlier sizes.
        if(GameView.frameDelay > 9) {
            bufferWidth = GameView.viewWidth ;
            bufferHeight = GameView.viewHeight;

        } else if(GameView.frameDelay == 0)
        {
            bufferWidth = (GameView.screenWidth  + (tileWidth * 2)) & ~(tileWidth - 1);

            bufferHeight = (GameView.screenHeight + (tileHeight * 2)) & ~(tileHeight - 1);
        }
        buffer = Image.createImage(bufferWidth, bufferHeight);

        bufferGraphics = buffer.getGraphics();


    }

    private int toIndex(int col, int row)
    {
        // Returns -1 for a cell outside the grid, so callers can skip it.
        if(col < 0 || col >= cols || row < 0 || row >= rows) {
            return -1;
        }
        return (row * cols) + col;
    }

    /**
     * Maps an animation type to the transform value passed to the draw calls. For types 6 and 7 it
     * also moves the current frameNumber back to the frame before.
     */
    private int animTransform(GameView view, int animType)
    {
        int transform = 0;
        switch( animType )
        {
        case 1:
            transform = 5;
            break;

        case 5:
            transform = 1;
            break;

        case 4:
            transform = 2;
            break;

        case 2:
            transform = 3;
            break;

        case 3:
            transform = 6;
            break;

        case 6:
            // Alternates every 6 full passes over visibleTiles between the previous frame and this
            // one. visibleTiles must not be empty here.
            if((drawCount / (GameView.visibleTiles.length * 6)) % 2 == 0) {
                // With 10 visible tiles, drawCount values 0 to 59 show the previous frame and 60
                // to 119 this one.
                frameNumber--;
            }
            transform = 0;
            break;

        case 7:
            transform = 0;
            // Type 7 always draws the frame before the stored one.
            frameNumber--;
            break;

        default:
            transform = 0;
            break;
        }

        return transform;
    }

    private void drawCell(Image img, int offsetX, int offsetY, short tileIndex, byte layerType)
    {
        // cursorIndex on the canvas counts every cell visited, whether drawn or not.
        ++canvas.cursorIndex;

        if((kind == 1) && (layerType == 1))
            return;

        // Only layer type 0 draws. It decodes the tile bits as drawTile does, but renders into the
        // buffer at the given offset.
        if(layerType == 0) {
            int transform = 0;

            if((tiles[tileIndex] & 0x3ff) != 0) {
                int animated = (tiles[tileIndex] & 0x200) >> 9;
                if(animated == 0) {
                    frameNumber = tiles[tileIndex] & 0x1ff;
                    transform = 0;
                } else {
                    frameNumber = tiles[tileIndex] & 0x3f;
                    int animType = (tiles[tileIndex] & 0x1c0) >> 6;
                    transform = animTransform(canvas, animType);
                }
                GameView.drawImageRegion(bufferGraphics, offsetX, offsetY, tileWidth, tileHeight, (frameNumber - 1) * tileWidth, 0, img, transform);
            }
            return;
        }
    }

    private void drawRegion(Image gfx, int minCol, int minRow, int maxCol, int maxRow)
    {
        int drawY;
        int row = minRow;
        // Buffer positions wrap: a cell goes to col * tileWidth mod bufferWidth and row *
        // tileHeight mod bufferHeight. With a 208-pixel buffer and 16-pixel tiles, column 12 lands
        // at 192 and column 13 at 0.
        drawY = (minRow * tileHeight) % bufferHeight;
        while(row <= maxRow) {
            int drawX;
            int col = minCol;
            drawX = (minCol * tileWidth) % bufferWidth;
            while(col <= maxCol) {
                // Clipping to the single cell keeps a tile from drawing over its neighbours. Cells
                // off the grid are skipped and keep their old buffer content.
                bufferGraphics.setClip(drawX, drawY, tileWidth, tileHeight);
                bufferGraphics.clipRect(drawX, drawY, tileWidth, tileHeight);
                short index;
                if((index = (short) toIndex(col, row)) != -1) {
                    drawCell(gfx, drawX, drawY, index, (byte) 0);
                }
                col += 1;
                drawX += tileWidth;
                if(drawX >= bufferWidth) {
                    drawX -= bufferWidth;
                }
            }
            row += 1;
            drawY += tileHeight;
            if(drawY >= bufferHeight) {
                drawY -= bufferHeight;
            }
        }
    }

    /**
     * Clips to the destination rectangle (destX, destY, width by height) and offsets the buffer so
     * its point (srcX, srcY) lands there.
     */
    private void blit(int srcX, int srcY, int width, int height, int destX, int destY)
    {
        canvas.graphics.setClip(destX, destY, width, height);
        canvas.graphics.clipRect(destX, destY, width, height);
        canvas.graphics.drawImage(buffer, destX - srcX, destY - srcY, Graphics.TOP|Graphics.LEFT);
    }

    private void drawScrolling(Image gfx)
    {
        // The range covers the screen plus one extra column and row. With a 176-pixel width,
        // 16-pixel tiles and scrollX 40, that is columns 2 to 14.
        int minCol = GameView.players[0].scrollX  / tileWidth;
        int maxCol = minCol + (GameView.screenWidth  / tileWidth)  + 1;
        int minRow = GameView.players[0].scrollY / tileHeight;
        int maxRow = minRow + (GameView.screenHeight / tileHeight) + 1;
        if(needsRedraw) {
            needsRedraw = false;
            drawRegion(gfx, minCol, minRow, maxCol, maxRow);
            lastMaxCol = maxCol;
            lastMinCol = minCol;
            lastMaxRow = maxRow;
            lastMinRow = minRow;
        }
        int minVal;
        int maxVal;
        // After a horizontal scroll only the newly exposed columns are drawn, over the current
        // rows: lastMaxCol + 1 to maxCol when moving right, and minCol to lastMinCol - 1 when
        // moving left.
        if(lastMinCol != minCol) {
            if(lastMinCol < minCol) {
                minVal = lastMaxCol + 1;
                maxVal = maxCol;

            } else {
                minVal = minCol;
                maxVal = lastMinCol - 1;

            }
            drawRegion(gfx, minVal, minRow, maxVal, maxRow);
            lastMinCol = minCol;
            lastMaxCol = maxCol;
        }
        // Rows are handled after the columns, over the updated column range. Here maxVal holds the
        // first new row and minVal the last.
        if(lastMinRow != minRow) {

            if(lastMinRow < minRow) {
                maxVal = lastMaxRow + 1;
                minVal = maxRow;
            } else {
                maxVal = minRow;
                minVal = lastMinRow - 1;
            }
            drawRegion(gfx, minCol, maxVal, maxCol, minVal);
            lastMinRow = minRow;
            lastMaxRow = maxRow;
        }

        // the buffer wraps around, so the visible area may be split into up to four parts
        int startX = GameView.players[0].scrollX % bufferWidth;
        int startY = GameView.players[0].scrollY % bufferHeight;
        int endX = (GameView.players[0].scrollX + GameView.screenWidth) % bufferWidth;
        int endY = (GameView.players[0].scrollY + GameView.screenHeight) % bufferHeight;
        int srcX;
        int srcY;
        int width;
        int height;
        int destX;
        int destY;
        // startX, startY is the buffer position of the screen's top-left corner, and endX, endY
        // that of its bottom-right. An end not beyond its start means that axis wraps. With buffer
        // 208, height 176 and scrollY 100, startY is 100 and endY 68: 108 rows come from the buffer
        // bottom, 68 from its top.
        if(endX > startX) {
            // No wrap on either axis, so the shared blit below copies the whole screen in one
            // piece.
            if(endY > startY) {
                width = GameView.screenWidth;
                height = GameView.screenHeight;
                srcX = startX;
                srcY = startY;
                destX = 0;
                destY = 0;
            } else {
                // Only rows wrap. The blit here draws the upper part of the screen from the
                // buffer's lower rows, and the shared blit draws the lower part from the buffer's
                // top.
                width = GameView.screenWidth;
                height = endY;
                destX = 0;
                destY = GameView.screenHeight - endY;
                srcX = startX;
                srcY = 0;
                blit(startX, startY, GameView.screenWidth, GameView.screenHeight - endY, 0, 0);
            }
        } else {
            if(endY > startY) {
                // Only columns wrap. The left part comes from the buffer's right side, and the
                // shared blit adds the right part from its left edge.
                width = endX;
                height = GameView.screenHeight;
                destX = GameView.screenWidth - endX;
                destY = 0;
                srcX = 0;
                srcY = startY;
                blit(startX, startY, GameView.screenWidth - endX, GameView.screenHeight, 0, 0);
            } else {
                // Both axes wrap. Three blits draw the top-left, bottom-left and top-right pieces,
                // and the shared blit draws the bottom-right one.
                width = endX;
                height = endY;
                destX = GameView.screenWidth - endX;
                destY = GameView.screenHeight - endY;
                srcX = 0;
                srcY = 0;
                blit(startX, startY, GameView.screenWidth - endX, GameView.screenHeight - endY, 0, 0);
                blit(startX, 0, GameView.screenWidth - endX, endY, 0, GameView.screenHeight - endY);
                blit(0, startY, endX, GameView.screenHeight - endY, GameView.screenWidth - endX, 0);
            }
        }
        blit(srcX, srcY, width, height, destX, destY);
        // Restores the full-screen clip so that later drawing is not confined to the last blit's
        // rectangle.
        canvas.graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        canvas.graphics.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
    }
}
