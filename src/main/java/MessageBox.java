/*
 * Shows a text box that pages through wrapped lines, three per page, with arrows marking more text
 * above or below. Text with a number and '#' before it is laid out as a five-line box along the
 * bottom edge. Other text goes into a centred box sized to at most three lines. Callers page with
 * scrollPageDown and scrollPageUp, whose true result means no further page in that direction.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBox {
	private int kind = 0;

	private int dim;

	private int fontSize;

	private int width;

	private int height;

	private int boxWidth;

	private int boxHeight;

	private int offsetX;

	private int textX;

	private int textY;

	private String[] lines;

	private int scroll;

	public MessageBox(int anchor, String text, int width, int height,
			int size, boolean wide) {
		this.width = width;
		this.height = height;
		fontSize = 1;
		// 35 is the code of '#'; the part before it is parsed as an integer, so a non-numeric
		// prefix throws NumberFormatException.
		int delim = text.indexOf(35);
		boxHeight = 5 * FontUtil.lineHeight(1);
		switch (kind) {
		case 0:
		case 3:
			// A '#' at index 0 is not treated as a prefix and stays in the text.
			if (delim > 0) {
				int portrait = Integer.parseInt(text
						.substring(0, delim));
				text = text.substring(delim + 1);
				offsetX = 0;
				textX = 7;
				textY = height - boxHeight;
				boxWidth = width;
			} else {
				kind = 1;
				layoutDefault();
			}
			lines = TextUtil.wrap(text, width - 21, 1);
			if (kind == 1) {
				int rows = lines.length < 3 ? lines.length : 3;
				int pagePad = 1;
				// Height fits up to three rows plus padding: two lines at a 10 px line height give
				// 2 * 12 + 4 + 10 = 38.
				boxHeight = (rows * (FontUtil.lineHeight(fontSize) + 2) + pagePad * 2 + 2) + 10;
			}
			break;
		case 1:
			layoutDefault();
			lines = TextUtil.wrap(text, width - 21, 1);
			break;
		case 2:
			String body = text.substring(delim + 1);
			textX = 7;
			textY = height - boxHeight >> 2;
			boxWidth = width - (textX << 1) - 7;
			lines = TextUtil.wrap(body, boxWidth, 1);
			break;
		}
	}

	private void layoutDefault() {
		offsetX = 0;
		textX = 7;
		// Vertically centres a 36 px area, then moves 9 px down into it.
		textY = (height - 36 >> 1) + 9;
		boxWidth = width;
		boxHeight = 30;
	}

	public final boolean scrollPageDown() {
		int visible = kind == 2 ? boxHeight : 3;
		// Moves one page only if lines remain past the current page; otherwise scroll stays put
		// and true reports the end.
		if (lines.length > scroll + visible) {
			scroll += visible;
			return false;
		}
		return true;
	}

	public final boolean scrollPageUp() {
		int visible = kind == 2 ? boxHeight : 3;
		if (scroll == 0) {
			return true;
		}
		scroll -= visible;
		return false;
	}

	public final void draw(Graphics g) {
		// A positive dim repaints the battle background first so the box covers the scene.
		if (dim > 0) {
			BattleScreen.drawBackground(g);
		}
		if (kind == 2) {
			int step = FontUtil.lineHeight(fontSize) + 2;
			g.setColor(0xffff00);
			for (int i = 0; i < boxHeight && scroll + i < lines.length; i++) {
				TextUtil.drawText(g, lines[scroll + i],
						textX, textY + i * step, 20,
						fontSize);
			}
		} else {
			g.setColor(0x380000);
			g.fillRect(0, textY, boxWidth, boxHeight);
			g.setColor(0xffff00);
			g.drawRect(0, textY, boxWidth - 1, boxHeight - 1);
			int step = FontUtil.lineHeight(fontSize) + 2;
			for (int i = 0; i < 3 && scroll + i < lines.length; i++) {
				TextUtil.drawText(g, lines[scroll + i],
						textX, textY + i * step + 7,
						20, fontSize);
			}
		}
		int visible = kind == 2 ? boxHeight : 3;
		int arrowX = boxWidth - 9;
		// The down arrow shows while lines remain below this page, the up arrow whenever the view
		// is scrolled.
		if (scroll + visible < lines.length) {
			GameCanvas.drawArrow(g, arrowX,
					textY + boxHeight - 10, false);
		}
		if (scroll > 0) {
			GameCanvas.drawArrow(g, arrowX, textY + 6, true);
		}
	}

	public final void setDim(int level) {
		dim = level;
	}

	public final int getDim() {
		return dim;
	}
}
