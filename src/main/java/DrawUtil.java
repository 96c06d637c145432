/*
 * Static drawing helpers for a MIDP screen: clipped image blits, camera clamping, a tile map drawn
 * through a wrap-around tile buffer, nine-part frames, and word wrapping for a bitmap font.
 * drawTiledMap keeps the buffer's state in the int array at layers[0]. It redraws only the buffer
 * cells whose map tile changed since the previous call, then copies the buffer to the screen
 * through drawImageClipped. wrapText calls findBreak once per line and measures text with
 * BitmapFont.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DrawUtil {
   private DrawUtil() {

   }

   /**
    * Draws the w by h window at (sx, sy) of img to (dx, dy), limited to where that window overlaps
    * the current clip; with no overlap nothing is drawn. flipMode 0 draws the whole image shifted
    * by (-sx, -sy) and lets the narrowed clip cut out the window. Modes 1 to 3 use drawRegion with
    * a mirror, mirror plus 180-degree, or 180-degree transform. Any other value draws nothing.
    */
   public static final void drawImageClipped(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h, int flipMode) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      if(dx + w > clipX && dx < clipX + clipW && dy + h > clipY && dy < clipY + clipH) {
         int localX = dx;
         int localY = dy;
         if(dx < clipX) {
            localX = clipX;
         }

         if(dy < clipY) {
            localY = clipY;
         }

         // Example: clip x 0 and width 240, dx -10 and w 50 give localX 0 and localW 40, so only
         // screen x 0 to 39 is drawn.
         int localW = dx + w - localX;
         int localH = dy + h - localY;
         if(localX + localW > clipX + clipW) {
            localW = clipX + clipW - localX;
         }

         if(localY + localH > clipY + clipH) {
            localH = clipY + clipH - localY;
         }

         g.setClip(localX, localY, localW, localH);
         if(flipMode == 0) {
            g.drawImage(img, dx - sx, dy - sy, XMain.LEFT_TOP);
         } else {
            switch(flipMode) {
            case 1:
               g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_MIRROR, dx, dy, XMain.LEFT_TOP);
               break;
            case 2:
               g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_MIRROR_ROT180, dx, dy, XMain.LEFT_TOP);
               break;
            case 3:
               g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_ROT180, dx, dy, XMain.LEFT_TOP);
            }
         }

         g.setClip(clipX, clipY, clipW, clipH);
      }
   }

   /**
    * Centres the view on the focus point without showing past the map edges. camera[2..3] are the
    * view size, [4..5] the map size, and [6..7] the offsets written here as camera[0] or camera[1]
    * minus the clamped edge. An axis is clamped only when the view is narrower than the map;
    * otherwise its offset keeps its old value. Example: view 240, map 480 and focusX 400 give cx
    * 280, which is clamped to 240.
    */
   public static final void clampCamera(int[] camera, int focusX, int focusY) {
      // Desired camera top-left so focus is centered
      int cx = focusX - camera[2] / 2;
      int cy = focusY - camera[3] / 2;

      // Indices into the camera array
      final int CAM_W = 2, CAM_H = 3, MAP_W = 4, MAP_H = 5, OFF_X = 6, OFF_Y = 7;

      if (camera[CAM_W] < camera[MAP_W]) {
         int maxX = camera[MAP_W] - camera[CAM_W];
         if (cx > maxX) cx = maxX;
         if (cx < 0) cx = 0;
         // final offset so that screen = camera_pos + offset
         camera[OFF_X] = camera[0] - cx;
      }
      if (camera[CAM_H] < camera[MAP_H]) {
         int maxY = camera[MAP_H] - camera[CAM_H];
         if (cy > maxY) cy = maxY;
         if (cy < 0) cy = 0;
         camera[OFF_Y] = camera[1] - cy;
      }
   }


   /**
    * Draws the map at offsets camera[6..7]. layers[0] holds the tile size, the last scroll left
    * and top, and the buffer size in tiles; layers[1] and [2] are the buffer image and its
    * Graphics. Buffer cell (dx, dy) shows the map tile whose column and row leave remainders dx
    * and dy against the buffer size. Scrolling therefore redraws only the cells that move to a new
    * tile. Tiles and flags are indexed [column][row].
    */
   public static final void drawTiledMap(Graphics g, int[] camera, Object[] layers, int mainKind, Object[][] mainTiles, int hintKind, Object[][] hintTiles, boolean[][] hintFlags) {
      int[] params = (int[])layers[0];
      int ox = camera[6];
      int oy = camera[7];

      int _tileSize = params[0];
      int prevLeft  = params[1];
      int prevTop   = params[2];
      int _wrapW    = params[3];
      int _wrapH    = params[4];

      Image _wrapImg = (Image)layers[1];
      Graphics _wrapGfx = (Graphics)layers[2];

      int leftCol   = (0 - ox) / _tileSize;
      int topRow    = (0 - oy) / _tileSize;
      int rightCol  = ((XMain.getInstance().width - 1) - ox) / _tileSize;
      int bottomRow = ((XMain.getInstance().height - 1) - oy) / _tileSize;

      int visibleCols = rightCol - leftCol + 1;
      int visibleRows = bottomRow - topRow + 1;

      int mapWidth  = mainTiles.length;
      int mapHeight = mainTiles[0].length;

      // --- Render wrap layer ---
      for (int dx = 0; dx < _wrapW; dx++) {
         for (int dy = 0; dy < _wrapH; dy++) {

            int mapCol  = wrapIndex(params, 0 - ox, dx, _wrapW, mapWidth);
            int mapRow  = wrapIndex(params, 0 - oy, dy, _wrapH, mapHeight);
            int prevCol = wrapIndex(params, prevLeft, dx, _wrapW, mapWidth);
            int prevRow = wrapIndex(params, prevTop,  dy, _wrapH, mapHeight);

            // Compares with the tile this cell held at the previous scroll position, so an unmoved
            // camera redraws no buffer cell.
            if (mapCol != prevCol || mapRow != prevRow) {
               int xCenter = _tileSize * dx + _tileSize / 2;
               int yCenter = _tileSize * dy + _tileSize / 2;
               // A map smaller than the buffer leaves cells outside it (negative indexes): black.
               if (mapCol < 0 || mapRow < 0) {
                  _wrapGfx.setColor(0);
                  _wrapGfx.fillRect(_tileSize * dx, _tileSize * dy, _tileSize, _tileSize);
                  continue;
               }

               SpriteCache.getInstance().drawObject(_wrapGfx, 1, mainTiles[mapCol][mapRow], 0, xCenter, yCenter);

               if (hintFlags[mapCol][mapRow]) {
                  SpriteCache.getInstance().drawObject(_wrapGfx, 2, hintTiles[mapCol][mapRow], 0, xCenter, yCenter);
               }
            }
         }
      }

      // --- Copy visible region from cache to main graphics ---
      // A map smaller than the view is centred in it: what the buffer does not cover stays black.
      if (ox > 0 || oy > 0) {
         g.setColor(0);
         g.fillRect(0, 0, XMain.getInstance().width, XMain.getInstance().height);
      }
      int camLeft = 0 - ox;
      int camTop  = 0 - oy;
      // remember the scroll position for the next frame
      params[1] = camLeft;
      params[2] = camTop;

      // A map smaller than the view starts inside it (camLeft or camTop negative), so cells and
      // offsets are rounded down, not toward zero.
      int wtX = (camLeft % _tileSize + _tileSize) % _tileSize;
      int wtY = (camTop  % _tileSize + _tileSize) % _tileSize;
      int wrapLeft = ((camLeft - wtX) / _tileSize % _wrapW + _wrapW) % _wrapW;
      int wrapTop  = ((camTop  - wtY) / _tileSize % _wrapH + _wrapH) % _wrapH;

      // region widths/heights
      int regionW = _tileSize * wrapLeft;
      int regionH = _tileSize * wrapTop;
      int regionW2 = _tileSize * (_wrapW - wrapLeft);
      int regionH2 = _tileSize * (_wrapH - wrapTop);

      drawImageClipped(g, _wrapImg, 0 - wtX, 0 - wtY, regionW, regionH, regionW2, regionH2, 0);
      drawImageClipped(g, _wrapImg, regionW2 - wtX, 0 - wtY, 0, regionH, regionW, regionH2, 0);
      drawImageClipped(g, _wrapImg, 0 - wtX, regionH2 - wtY, regionW, 0, regionW2, regionH, 0);
      drawImageClipped(g, _wrapImg, regionW2 - wtX, regionH2 - wtY, 0, 0, regionW, regionH, 0);

      // --- Main rendering ---
      for (int col = 0; col < visibleCols; col++) {
         for (int row = 0; row < visibleRows; row++) {

            // skip if inside wrap region
            if (col < _wrapW && row < _wrapH) {
               continue;
            }

            // Adding the map size before the modulo keeps the index non-negative and wraps the map
            // around at its edges.
            int mx = (col + leftCol + mainTiles.length) % mainTiles.length;
            int my = (row + topRow + mainTiles[mx].length) % mainTiles[mx].length;

            int px = _tileSize * mx + _tileSize / 2 + ox;
            int py = _tileSize * my + _tileSize / 2 + oy;

            SpriteCache.getInstance().drawObject(g, 1, mainTiles[mx][my], 0, px, py);

            if (hintFlags[mx][my]) {
               SpriteCache.getInstance().drawObject(g, 2, hintTiles[mx][my], 0, px, py);
            }
         }
      }
   }

   /**
    * For a non-negative origin, returns the index in [start, start + period) whose remainder by
    * period is delta, where start is the tile under origin. An index past the map end moves back
    * one period and can go negative when the map is smaller than the buffer. Example: tile 24,
    * origin 100, period 11 and delta 2 give start 4, rem 4 and result 4 + 2 + 11 - 4 = 13.
    */
   private static int wrapIndex(int[] params, int origin, int delta, int period, int dim) {
      int start = origin / params[0];
      int rem = start % period;
      if (delta > rem) start += delta - rem;
      if (delta < rem) start += delta + period - rem;
      if (start >= dim) start -= period;
      return start;
   }


   /**
    * Builds the frame from sprite frames 0 to 3 (corners), 4 and 5 (top and bottom), 6 and 7 (left
    * and right) and 8 (fill). Each piece is borderW by borderH and repeats at that step under a
    * clip that cuts the last copy at the edge. borderW and borderH must be positive or the loops
    * never advance. The clip is left set to the whole screen.
    */
   public static void drawFrame(Graphics g, int left, int top, int width, int height, int sprite, int borderW, int borderH) {
      int x = left, y = top, w = width, h = height;
      int bx = borderW, by = borderH;
      // Top edge
      g.setClip(x + bx, y, w - (bx << 1), by);
      for (int i = bx; i < w - bx; i += bx) {
         SpriteCache.getInstance().drawFrame(g, sprite, 4, 0, x + i, y);
      }
      // Bottom edge
      g.setClip(x + bx, y + h - by, w - (bx << 1), by);
      for (int i = bx; i < w - bx; i += bx) {
         SpriteCache.getInstance().drawFrame(g, sprite, 5, 0, x + i, y + h - by);
      }
      // Left edge
      g.setClip(x, y + by, bx, h - (by << 1));
      for (int i = by; i < h - by; i += by) {
         SpriteCache.getInstance().drawFrame(g, sprite, 6, 0, x, y + i);
      }
      // Right edge
      g.setClip(x + w - bx, y + by, bx, h - (by << 1));
      for (int i = by; i < h - by; i += by) {
         SpriteCache.getInstance().drawFrame(g, sprite, 7, 0, x + w - bx, y + i);
      }
      // Center fill
      g.setClip(x + bx, y + by, w - (bx << 1), h - (by << 1));
      for (int i = bx; i < w - bx; i += bx)
         for (int j = by; j < h - by; j += by) {
            SpriteCache.getInstance().drawFrame(g, sprite, 8, 0, x + i, y + j);
         }

      // Corners
      g.setClip(0, 0, XMain.getInstance().width, XMain.getInstance().height);
      SpriteCache.getInstance().drawFrame(g, sprite, 0, 0, x, y);
      SpriteCache.getInstance().drawFrame(g, sprite, 1, 0, x + w - bx, y);
      SpriteCache.getInstance().drawFrame(g, sprite, 2, 0, x, y + h - by);
      SpriteCache.getInstance().drawFrame(g, sprite, 3, 0, x + w - bx, y + h - by);
   }

   /**
    * '|' forces a line break. Leading spaces are skipped; spaces at the end of the text give no
    * line of their own.
    */
   public static final String[] wrapText(String text, int width, int font) {
      Vector lines = new Vector();
      int pos = 0;
      while (pos < text.length()) {
         int start = pos;
         // A '|' right after a skipped space is skipped too, so ' |' gives no empty line, while a
         // '|' with no space before it yields an empty line.
         while (start < text.length() && text.charAt(start) == ' ') {
            start++;
            if (start < text.length() && text.charAt(start) == '|') start++;
         }
         if (start == text.length()) break;
         pos = findBreak(text, start, width, font);
         String line = text.substring(start, pos);
         // findBreak takes at least the first word, so a line can be too wide; such a line is
         // split once, just after its first '/'.
         if (BitmapFont.stringWidth(font, line) > width) {
            int slash = line.indexOf('/');
            if (slash > 0 && slash < line.length()) {
               lines.addElement(line.substring(0, slash + 1));
               line = line.substring(slash + 1);
            }
         }
         lines.addElement(line);
         if (pos < text.length() && text.charAt(pos) == '|') pos++;
      }
      String[] out = new String[lines.size()];
      for (int i = 0; i < out.length; i++) out[i] = (String)lines.elementAt(i);
      return out;
   }

   /**
    * Returns where the next line ends: at a '|' that comes before any space, or else at the
    * furthest space, '|' or text end whose text stays strictly narrower than width. The line is
    * never shorter than the first word, and text with no space or '|' runs to the end. Example
    * with 6-pixel characters and width 32 on "ab cd ef": "ab cd" is 30 wide and fits, "ab cd ef"
    * is 48 and does not, so 5 is returned.
    */
   private static int findBreak(String text, int start, int width, int font) {
      int pipe = text.indexOf('|', start);
      int space = text.indexOf(' ', start);
      int candidate;
      if (pipe != -1 && (pipe < space || space == -1)) {
         candidate = pipe;
      } else if (space != -1) {
         String part = text.substring(start, space);
         candidate = space;
         // extend word by word while the text still fits
         while (BitmapFont.stringWidth(font, part) < width) {
            candidate = space;
            if (space == pipe || space == text.length()) break;
            space = text.indexOf(' ', space + 1);
            if (pipe != -1 && (pipe < space || space == -1)) {
               space = pipe;
            } else if (space == -1) {
               space = text.length();
            }
            part = text.substring(start, space);
         }
      } else {
         candidate = text.length();
      }
      return candidate;
   }

   public static void drawString(Graphics g, String str, int x, int y, int anchor, int font) {
      BitmapFont.drawString(g, font, str, x, y, anchor);
   }

   /**
    * Returns null instead of throwing when the image cannot be created, so callers must check for
    * null.
    */
   public static Image loadImage(String filename) {
      Image img = null;
      try {
         img = Image.createImage(filename);
      } catch (Exception e) {}
      return img;
   }

   public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
      g.drawImage(img, x, y, anchor);
   }
}
