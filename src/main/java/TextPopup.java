import javax.microedition.lcdui.Graphics;

// =====================================================================
// POP-UP
// One scrollable text box: a dialogue bubble with a portrait, a centred
// panel or a box at a given height, plus a one-shot centred message.
// =====================================================================
public final class TextPopup implements Drawable {
    // ---- Layout / presentation
    private int width;
    private int height;
    private int x;
    private int type;
    private int font;
    private int portrait;
    private int boxHeight;

    // ---- Text and paging state
    private String[] lines;
    private int pageStart;
    private int linesPerPage;
    private int top;
    private int textX;
    private int textY;
    private int textWidth;
    private int lineHeight;

    public TextPopup(int kind, String text, int totalW, int totalH) {
        width = totalW;
        height = totalH;
        type = kind;
        font = 1;
        lineHeight = BitmapFont.getAdvance(font) + 3;

        // An optional "<id>#<text>" prefix selects the portrait and puts the
        // bubble at the bottom; without it the box is centred.
        int hash = text.indexOf('#');
        if (hash > 0) {
            if (kind <= 1) {
                try {
                    // The portrait id is parsed for kinds 0 and 1, which draw it. Text that is not
                    // a number gives -1.
                    portrait = Integer.parseInt(text.substring(0, hash));
                } catch (NumberFormatException e) {
                    portrait = -1;
                }
            }
            text = text.substring(hash + 1);
            x        = 0;
            textX    = 8;
            top      = totalH - 66;
            textY    = top + 8;
            linesPerPage = 3;
            textWidth = totalW;
            boxHeight = 66;
        } else {
            // Without a prefix the type is forced to 2, so paint draws only the box and its text.
            type = 2;
            portrait = -1;
            x        = 0;
            textX    = 8;
            top      = (totalH - 66) >> 1;
            textY    = top + 8;
            linesPerPage = 3;
            textWidth = totalW;
            boxHeight = 66;
        }
        lines = DrawUtil.wrapText(text, textWidth - 28, font);
    }

    public TextPopup(String text, int totalW, int totalH, int screenY, int kind) {
        width = totalW;
        height = totalH;
        type = kind;
        font = 1;
        lineHeight = BitmapFont.getAdvance(font) + 3;

        int hash = text.indexOf('#');
        // This constructor drops any prefix, including one at index 0.
        if (hash >= 0) text = text.substring(hash + 1);

        if (kind == 2) {
            x = 0;
            textX = 8;
            textWidth = totalW;
        } else {
            top = screenY;
            textX = 12;
            textY = screenY + 11;
        }
        lines = DrawUtil.wrapText(text, totalW - (textX << 1), font);
        if (kind == 2) {
            boxHeight = (lines.length + 1) * lineHeight;
            if (boxHeight > totalH) boxHeight = totalH;
            top = (totalH - boxHeight) >> 1;
            textY = top + 8;
        }
        // The page size is the space from the first text line down to the bottom margin. For
        // example, with a height of 200, textY of 50 and lineHeight of 15, it is 135 / 15 = 9
        // lines.
        linesPerPage = (totalH - textY - 11 - 4) / lineHeight;
    }

    /** Advances to the next page. Returns true once the pop-up must
     *  dismiss (i.e. already on the final page). */
    public final boolean advancePage() {
        // This returns true when the current page already reaches the last line. pageStart then
        // stays on that page.
        if (lines.length <= pageStart + linesPerPage)
            return true;
        else {
            pageStart += linesPerPage;
            return false;
        }
    }

    /** Retreats to the previous page. Returns true if already on the
     *  first page. */
    public final boolean retreatPage() {
        // Paging back moves a whole page and stops at the first line, where scrolling by lines
        // left pageStart inside the first page.
        if (pageStart == 0)
            return true;
        else {
            pageStart -= linesPerPage;
            if (pageStart < 0) pageStart = 0;
            return false;
        }
    }

    public final void scrollUp() {
        if (--pageStart < 0) pageStart = 0;
    }

    public final void scrollDown() {
        // Scrolling line by line stops where the last page is full. If there are fewer lines than
        // a page, it stays at 0.
        if (++pageStart + linesPerPage > lines.length) {
            pageStart = lines.length - linesPerPage;
            if (pageStart < 0) pageStart = 0;
        }
    }

    public final void paint(Graphics g, SpriteCache sc) {
        // Portrait pop-ups draw the portrait and its border, then the box.
        switch (type) {
            case 0:
            case 1: {
                // Kind 0 takes its portrait from group 17 and kind 1 from group 108. Both use the
                // parsed id as the frame.
                int group = (type == 0) ? 17 : 108;
                int by = height - 66;
                sc.drawFrame(g, group, this.portrait, 0, 0, by);
                // Tiled border around the portrait, then its corners.
                int borderY = by - 64;
                // Each clip limits its tiled strip of 14-pixel tiles to the border's 25x14 or
                // 14x36 area, so the last tile does not spill over.
                g.setClip(14, borderY, 25, 14);
                for (int bx = 14; bx < 39; bx += 14) {
                    SpriteCache.getInstance().drawFrame(g, 4, 4, 0, bx, borderY);
                }
                g.setClip(14, borderY + 64 - 14, 25, 14);
                for (int bx = 14; bx < 39; bx += 14) {
                    SpriteCache.getInstance().drawFrame(g, 4, 5, 0, bx, borderY + 64 - 14);
                }
                g.setClip(0, borderY + 14, 14, 36);
                for (int oy = 14; oy < 50; oy += 14) {
                    SpriteCache.getInstance().drawFrame(g, 4, 6, 0, 0, borderY + oy);
                }
                g.setClip(39, borderY + 14, 14, 36);
                for (int oy = 14; oy < 50; oy += 14) {
                    SpriteCache.getInstance().drawFrame(g, 4, 7, 0, 39, borderY + oy);
                }
                // The clip is restored to the full screen before the corner pieces and the box are
                // drawn.
                g.setClip(0, 0, XMain.width, XMain.height);
                SpriteCache.getInstance().drawFrame(g, 4, 0, 0, 0, borderY);
                SpriteCache.getInstance().drawFrame(g, 4, 1, 0, 39, borderY);
                SpriteCache.getInstance().drawFrame(g, 4, 2, 0, 0, borderY + 64 - 14);
                SpriteCache.getInstance().drawFrame(g, 4, 3, 0, 39, borderY + 64 - 14);
            }
                // fall through to draw the box
            case 2:
                DrawUtil.drawFrame(g, 0, top, textWidth, boxHeight, 6, 16, 16);
                // fall through to draw the wrapped lines
            case 3:
                int l = 0;
                while (l < linesPerPage && pageStart + l < lines.length) {
                    DrawUtil.drawString(g, lines[pageStart + l], textX,
                            textY + l * lineHeight, XMain.LEFT_TOP,
                            font);
                    l++;
                }
                break;
            default:
                break;
        }

        // Scroll arrows: up arrow at the top, down arrow at the bottom.
        if (type == 3) {
            if (pageStart > 0) sc.drawFrame(g, 10, 24, 0, width >> 1, top);
            if (pageStart + linesPerPage < lines.length) sc.drawFrame(g, 10, 25, 0, width >> 1, height - 5);
        } else {
            int ax = x + textWidth - 12;
            if (pageStart > 0) sc.drawFrame(g, 10, 24, 0, ax, top + 5);
            if (pageStart + linesPerPage < lines.length) sc.drawFrame(g, 10, 25, 0, ax, top + boxHeight - 5);
        }
    }

    // ---- Centred message inside a bubble panel. Short text gets one
    //      compact box hugging its width; long text uses the full width
    //      and wraps.
    public static void drawCenteredMessage(Graphics g, String text, int totalW, int totalH) {
        int w = BitmapFont.stringWidth(1, text) + 20;
        // If the text plus 20 pixels of padding fits within the width less 10, a single
        // 32-pixel-high box is centred on it. Otherwise the text wraps across the full width.
        if (w < totalW - 10) {
            int bh = 32;
            DrawUtil.drawFrame(g,
                    (totalW - w) >> 1,
                    (totalH - bh) >> 1,
                    w, bh, 6, 16, 16);
            DrawUtil.drawString(g, text, totalW >> 1, totalH >> 1, Graphics.HCENTER | Graphics.VCENTER, 1);
            return;
        }

        int font = 1;
        String[] lines = DrawUtil.wrapText(text, totalW - 16, font);
        int lineHeight = BitmapFont.getAdvance(font) + 2;
        int boxHeight  = lines.length * lineHeight + 19;
        // This is always 0: the wrapped panel spans the full width.
        int x = (totalW - totalW) >> 1;
        int y = (totalH - boxHeight) >> 1;
        DrawUtil.drawFrame(g, x, y, totalW, boxHeight, 6, 16, 16);
        x += 8;
        y += 8;
        for (int i = 0; i < lines.length; i++)
            DrawUtil.drawString(g, lines[i], x, y + i * lineHeight,
                    Graphics.LEFT, font);
    }
}
