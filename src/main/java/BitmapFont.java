/*
 * Draws and measures text in bitmap fonts that are loaded from a resource chosen by locale. load
 * asks selectLocale for the current locale's resource path and letter ranges. Only when that path
 * has changed does it parse the stream in readFontData into static per-entry arrays: images, flag
 * bytes, a character remap table and glyph rectangles. drawString, stringWidth and getAdvance read
 * those arrays by font index, and until a font is loaded they draw nothing or return -1. Letters
 * are found by arithmetic on the Unicode ranges, other characters through the remap table and
 * per-font extra character lists, and accent marks come from the last ten metric rows.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * All state is static, so one loaded font set is shared by every caller, and a later load replaces
 * it for all of them.
 */
public final class BitmapFont {
    static boolean isDemo;
    static String  demoMessage;
    static String  demoUrl;
    public static String portalUrl = null;
    /**
     * localeIndex selects the entry of locales that selectLocale lowercases and compares with "el"
     * and "ru"; any other string, including the default "en", gives the Latin font.
     */
    public static int localeIndex = 0;
    public static String[] locales = new String[]{"en"};
    public static int localeCount;
    private static int glyphCount;         // number of font entries in the resource
    private static Image[] pageImages;     // bitmap per font entry
    private static byte[] pageFlags;       // per entry: frame count, 0x80 if marked in the resource
    private static int upperStart = 65;    // uppercase range start
    private static int upperEnd = 90;      // uppercase range end
    private static int lowerStart = 97;    // lowercase range start
    private static int lowerEnd = 122;     // lowercase range end
    /**
     * The Latin defaults give 90 - 65 = 25.
     */
    private static int upperRange = upperEnd - upperStart;
    private static int lowerRange = lowerEnd - lowerStart;
    /**
     * Uppercase rows run 0..upperRange and lowercase rows upperRange+1..letterRange+1, so with
     * Latin ranges the letters fill rows 0 to 51 and extra characters begin at row 52 (letterRange
     * + 2).
     */
    private static int letterRange = upperRange + lowerRange;
    private static char[] mapFrom;         // character remap — source
    private static char[] mapTo;           // character remap — target
    private static byte[] mapExtra;        // character remap — accent mark index
    private static char[][] glyphChars;    // extra characters per font, placed after the letters
    private static byte[] glyphUnknown;
    private static byte[] glyphAdvance;    // line height per font
    private static byte[] glyphOffsetX;    // accent mark X offset
    private static byte[] glyphOffsetY;    // accent mark Y offset over lowercase letters
    private static byte[] glyphOffsetB;    // accent mark Y offset over other glyphs
    private static byte[][] glyphMetrics;  // (x, y, width, height, yOffset) per glyph
    private static boolean[] compactFlags; // font has uppercase glyphs only
    private static boolean[] altFlags;
    private static byte[] spaceWidths;     // space width per font
    private static byte[] glyphTracking;   // extra spacing between characters
    /**
     * Null until selectLocale first runs, so the first call always reports a change and load
     * always reads once.
     */
    private static String fontResourcePath;
    /**
     * Scratch copy of the string drawString is drawing; it grows to the longest string seen and
     * never shrinks.
     */
    private static char[] charBuffer = new char[64];

    // Loads the font resource when the selected locale needs a different one.
    protected static void load(Class resourceClass) {
        // selectLocale resets the letter ranges on every call, so they follow the locale even when
        // the font is not reloaded.
        if (selectLocale()) {
            InputStream resourceAsStream = resourceClass.getResourceAsStream(fontResourcePath);
            try {
                // Any exception from reading ends here, including the one readFontData rethrows,
                // so load returns normally after a failed read; the finally block closes the
                // stream either way.
                readFontData(new DataInputStream(resourceAsStream));
            } catch (Exception ex) {
            } finally {
                try {
                    resourceAsStream.close();
                } catch (Exception ex2) {
                }
            }
        }
    }

    /**
     * Sets the path and the four letter bounds for the current locale, then reports whether the
     * path differs from the one chosen last time. When it does, the cached page images are
     * cleared, because readFontData decodes only into slots that are null.
     */
    private static boolean selectLocale() {
        String lang;
        String fontPath;

        lang = locales[localeIndex].toLowerCase();
        if (lang.equals("el")) {
            fontPath = "/font__el";
            upperStart = 913; // Greek Alpha    'Α'
            upperEnd = 937;   // Greek Omega    'Ω'
            lowerStart = 945; // Greek alpha    'α'
            lowerEnd = 969;   // Greek omega    'ω'
        } else if (lang.equals("ru")) {
            fontPath = "/font__ru";
            upperStart = 1040; // Cyrillic A     'А'
            upperEnd = 1071;   // Cyrillic Ya    'Я'
            lowerStart = 1072; // Cyrillic a     'а'
            lowerEnd = 1103;   // Cyrillic ya    'я'
        } else {
            fontPath = "/font";
            upperStart = 65;  // Latin A        'A'
            upperEnd = 90;    // Latin Z        'Z'
            lowerStart = 97;  // Latin a        'a'
            lowerEnd = 122;   // Latin z        'z'
        }
        upperRange = upperEnd - upperStart;
        lowerRange = lowerEnd - lowerStart;
        letterRange = upperRange + lowerRange;
        boolean changed;
        if ((changed = !fontPath.equals(fontResourcePath)) && pageImages != null && pageImages.length > 0) {
            for (int k = pageImages.length - 1; k > -1; k--) {
                pageImages[k] = null;
            }
        }
        fontResourcePath = fontPath;
        return changed;
    }

    /**
     * Reads in this order: entry count, image entries, remap table, then one property block per
     * entry group. Its own call to selectLocale comes after load has stored the path, so it only
     * recomputes the same ranges. Any throwable goes on unchanged through rethrow.
     */
    private static void readFontData(DataInputStream stream) {
        try {
            selectLocale();
            pageImages = new Image[glyphCount = stream.readShort()];
            pageFlags = new byte[glyphCount];
            // The index advances by the entry's stored frame count (the low bits, without the
            // 0x80 mark), so a multi-frame entry fills several consecutive image slots, and an
            // empty entry still takes its one slot. This count also drives the copies loop
            // further down.
            for (int index = 0; index < glyphCount; index += Math.max(1, pageFlags[index] & 0x7f)) {
                Image[] images = pageImages;
                byte[] flags = pageFlags;
                int mode = -1;
                int slot = index;
                byte[] bs = flags;
                Image[] imageArr = images;
                DataInputStream stream1 = stream;
                short bits = 0;
                // Header bit 0x02 marks a multi-frame entry whose frame count follows the data;
                // bit 0x04 sets the 0x80 mark in the flag byte.
                byte header = stream1.readByte();
                short dataLength = stream1.readShort();
                int single = 0;
                if ((header & 2) == 0) {
                    single = 1;
                    mode = 0;
                }
                // An entry with no data keeps flag byte 0, so both loops treat it as one slot with
                // no image.
                if (dataLength != 0) {
                    byte[] data = new byte[dataLength];
                    stream1.readFully(data);
                    short frames = 1;
                    if (single == 0) {
                        frames = stream1.readShort();
                    }
                    if (mode < 0) {
                        // Every frame starts from the first frame's bytes and then applies its own
                        // patch list, so a patch never carries into the next frame; frame f lands
                        // in slot index + f.
                        int frame = slot;
                        byte[] composed = new byte[dataLength];
                        for (int f = 0; f < frames; f++) {
                            bits |= 1 << f + 8;
                            System.arraycopy(data, 0, composed, 0, data.length);
                            if (f > 0) {
                                int count;
                                // A count byte of 0 means the real count follows as a short; each
                                // patch is a short offset into the image bytes and the byte to
                                // store there.
                                if ((count = stream1.readByte() & 0xff) == 0) {
                                    count = stream1.readShort();
                                }
                                for (int k = 0; k < count; k++) {
                                    composed[stream1.readShort()] = stream1.readByte();
                                }
                            }
                            // A slot that already holds an image is kept, but its patch bytes have
                            // already been read, so the stream stays aligned.
                            if (imageArr[frame] == null) {
                                imageArr[frame] = Image.createImage(composed, 0, composed.length);
                                try {
                                    Thread.sleep(50L);
                                } catch (InterruptedException ie) {
                                }
                            }
                            frame++;
                        }
                    } else {
                        bits = 256;
                        if (imageArr[slot] == null) {
                            Image image = Image.createImage(data, 0, data.length);
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException ie) {
                            }
                            imageArr[slot] = image;
                        }
                    }
                    // The low seven bits hold the frame count that both loops step by: frames 3 at
                    // index 4 fills slots 4 to 6, and the next entry is read at index 7.
                    bs[slot] = (byte) frames;
                    bs[slot] |= bits;
                    if ((header & 4) != 0) {
                        bs[slot] |= 0x80;
                    }
                }
            }
            // mapFrom[m] is drawn as mapTo[m] with accent style mapExtra[m]; drawString indexes
            // all three by the same m up to mapFrom's length, so the resource must give them equal
            // lengths.
            mapFrom = stream.readUTF().toCharArray();
            mapTo = stream.readUTF().toCharArray();
            if ((mapExtra = new byte[stream.readShort()]).length > 0) {
                stream.readFully(mapExtra, 0, mapExtra.length);
            }
            // This short and the one after the allocations are read and discarded.
            stream.readShort();
            glyphChars = new char[glyphCount][];
            glyphAdvance = new byte[glyphCount];
            glyphUnknown = new byte[glyphCount];
            glyphOffsetX = new byte[glyphCount];
            glyphOffsetY = new byte[glyphCount];
            glyphOffsetB = new byte[glyphCount];
            compactFlags = new boolean[glyphCount];
            altFlags = new boolean[glyphCount];
            glyphMetrics = new byte[glyphCount][];
            glyphTracking = new byte[glyphCount];
            spaceWidths = new byte[glyphCount];
            stream.readShort();
            // Here index only reaches the first slot of each group, because the copies loop below
            // advances it through the rest; the stream therefore holds one property block per
            // group, as in the first loop.
            for (int index = 0; index < glyphCount; index++) {
                int copies = pageFlags[index] & 0x7f;
                String glyphStr = stream.readUTF();
                glyphChars[index] = glyphStr.toCharArray();
                compactFlags[index] = false;
                glyphMetrics[index] = null;
                glyphTracking[index] = 0;
                // Each property is a tag byte and its value, and when a tag repeats the later
                // value wins, so tag 4 after tag 1 overrides the advance that tag 1 derives. An
                // unrecognised tag consumes only its own byte.
                int entryCount = stream.readShort();
                while (--entryCount >= 0) {
                    switch (stream.readByte()) {
                        case 0:
                            compactFlags[index] = stream.readBoolean();
                            break;
                        case 1:
                            short len = stream.readShort();
                            glyphMetrics[index] = new byte[len];
                            if (len > 0) {
                                stream.readFully(glyphMetrics[index]);
                            }
                            // The advance defaults to row 0's height plus its y offset: height 9
                            // and offset 2 give 11. Tag 1 must supply at least one five-byte row,
                            // or this index fails and the error is rethrown.
                            glyphAdvance[index] = (byte) (glyphMetrics[index][3] + glyphMetrics[index][4]);
                            break;
                        case 2:
                            glyphTracking[index] = stream.readByte();
                            break;
                        case 3:
                            glyphOffsetB[index] = stream.readByte();
                            break;
                        case 4:
                            glyphAdvance[index] = stream.readByte();
                            break;
                        case 5:
                            glyphOffsetX[index] = stream.readByte();
                            break;
                        case 6:
                            glyphOffsetY[index] = stream.readByte();
                            break;
                        case 7:
                            altFlags[index] = stream.readByte() != 0;
                            break;
                        case 8:
                            spaceWidths[index] = stream.readByte();
                    }
                }
                // A missing or non-positive space width falls back to the width of row 0, which
                // also needs tag 1 to have been read.
                if (spaceWidths[index] <= 0) {
                    spaceWidths[index] = glyphMetrics[index][2];
                }
                // The following copies - 1 slots share the same extra-character and metrics arrays
                // as the group's first slot, by reference.
                for (; copies > 1; copies--) {
                    index++;
                    glyphChars[index] = glyphChars[index - 1];
                    glyphAdvance[index] = glyphAdvance[index - 1];
                    glyphUnknown[index] = glyphUnknown[index - 1];
                    compactFlags[index] = compactFlags[index - 1];
                    glyphMetrics[index] = glyphMetrics[index - 1];
                    glyphTracking[index] = glyphTracking[index - 1];
                    spaceWidths[index] = spaceWidths[index - 1];
                    glyphOffsetX[index] = glyphOffsetX[index - 1];
                    glyphOffsetY[index] = glyphOffsetY[index - 1];
                    glyphOffsetB[index] = glyphOffsetB[index - 1];
                    altFlags[index] = altFlags[index - 1];
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Draws text in font index at (x, y), with the Graphics anchor bits in flags setting the
     * alignment. Each character is mapped to a metric row, that region of the entry's image is
     * drawn at the pen position with an optional accent mark above it, and the pen then moves on.
     */
    public static void drawString(Graphics graphics, int index, String text, int x, int y, int flags) {
        int length = text.length();
        if (charBuffer.length < length) {
            charBuffer = new char[length];
        }
        text.getChars(0, length, charBuffer, 0);
        int fx = flags;
        int fy = y;
        int px = x;
        int n = length;
        char[] cs = charBuffer;
        int pageIdx = index;
        Graphics g = graphics;
        if (glyphMetrics != null && pageIdx < glyphMetrics.length) {
            Image image = pageImages[pageIdx];
            byte offsetX = glyphOffsetX[pageIdx];
            byte offsetY = glyphOffsetY[pageIdx];
            byte offsetB = glyphOffsetB[pageIdx];
            boolean compact = compactFlags[pageIdx];
            // Count of five-byte rows; the last ten serve as accent mark rows below.
            int rowCount = glyphMetrics[pageIdx].length / 5;
            // RIGHT shifts left by the whole measured width and HCENTER by half of it: width 41
            // centred at x 100 starts at 80.
            if ((fx & Graphics.RIGHT) != 0) {
                px -= charsWidth(pageIdx, cs, 0, n);
            } else if ((fx & Graphics.HCENTER) != 0) {
                px -= charsWidth(pageIdx, cs, 0, n) >> 1;
            }
            // BOTTOM raises the line by the advance; TOP and VCENTER drop it by the height of the
            // last metric row less offsetB.
            if ((fx & Graphics.BOTTOM) != 0) {
                fy -= glyphAdvance[pageIdx];
            } else if ((fx & Graphics.VCENTER) != 0) {
                fy = fy - (glyphAdvance[pageIdx] >> 1) + (glyphMetrics[pageIdx][(rowCount - 10 + 9) * 5 + 3] - offsetB);
            } else if ((fx & Graphics.TOP) != 0) {
                fy += glyphMetrics[pageIdx][(rowCount - 10 + 9) * 5 + 3] - offsetB;
            }
            byte spaceWidth = spaceWidths[pageIdx];
            int glyph = 0;
            byte tracking = glyphTracking[pageIdx];
            // Row of the first extra character: letterRange + 2 after both letter ranges, or
            // lowerRange + 1 after the uppercase rows alone in a compact font. In all three
            // locales lowerRange equals upperRange, so this matches charWidth's upperRange + 1.
            int baseIndex = letterRange + 2;
            if (compact) {
                baseIndex = lowerRange + 1;
            }
            for (int p = 0; p < n; p++) {
                char ch = cs[p];
                // Compact fonts fold letters to uppercase, and with Greek or Cyrillic ranges ASCII
                // a to z is folded as well. Under Cyrillic, 'a' (97) becomes 97 + 1040 - 1072 =
                // 65, 'A', which lies outside the letter range and is looked up among the extra
                // characters.
                if (compact && (ch >= upperStart && ch <= upperEnd || ch >= lowerStart && ch <= lowerEnd || lowerStart != 97 && ch >= 'a' && ch <= 'z')) {
                    ch = mapCase(ch);
                } else if (lowerStart != 97 && ch >= 'a' && ch <= 'z') {
                    ch = mapCase(ch);
                }
                byte style = 0;
                int isUpper = ch >= upperStart && ch <= upperEnd ? 1 : 0;
                int isLower = 0;
                if (isUpper == 0 && !compact) {
                    isLower = ch >= lowerStart && ch <= lowerEnd ? 1 : 0;
                }
                // A character outside the letter ranges tries the remap table; the first match
                // supplies both the replacement character and its accent style, and the result is
                // classified again.
                if (isUpper == 0 && isLower == 0) {
                    int mapLen = mapFrom.length;
                    int m = 0;
                    while (m < mapLen) {
                        if (mapFrom[m] != ch) {
                            m++;
                            continue;
                        }
                        ch = mapTo[m];
                        style = mapExtra[m];
                        if (compact) {
                            ch = mapCase(ch);
                        }
                        break;
                    }
                    isUpper = ch >= upperStart && ch <= upperEnd ? 1 : 0;
                    isLower = 0;
                    if (isUpper == 0 && !compact) {
                        isLower = ch >= lowerStart && ch <= lowerEnd ? 1 : 0;
                    }
                }
                // Uppercase rows start at 0, so Latin 'C' is row 2.
                if (isUpper != 0) {
                    glyph = ch - upperStart;
                } else if (isLower == 0) {
                    // Spaces draw nothing and move the pen by the font's space width plus
                    // tracking.
                    if (ch == ' ' || ch == '\u00a0') {
                        px += spaceWidth + tracking;
                        continue;
                    }
                    // A character found nowhere is drawn as glyph row 0, as charWidth measures it.
                    glyph = 0;
                    int count2 = glyphChars[pageIdx].length;
                    // A compact font also matches the uppercase form of four lowercase letters
                    // against its extra characters.
                    char alt = ch;
                    if (compact) {
                        if (ch == '\u00e7') {
                            alt = '\u00c7';
                        } else if (ch == '\u0105') {
                            alt = '\u0104';
                        } else if (ch == '\u0119') {
                            alt = '\u0118';
                        } else if (ch == '\u0142') {
                            alt = '\u0141';
                        }
                    }
                    char[] table = glyphChars[pageIdx];
                    for (int j2 = 0; j2 < count2; j2++) {
                        char tc;
                        if ((tc = table[j2]) == ch || compact && tc == alt) {
                            glyph = j2 + baseIndex;
                            break;
                        }
                    }
                } else {
                    // Lowercase rows follow the uppercase ones: Latin 'c' is 99 - 97 + 25 + 1 =
                    // row 28.
                    glyph = ch - lowerStart + upperRange + 1;
                    // An unaccented 'i' gets style 10, which picks the last metric row as its
                    // mark; the test below skips that mark in font 0.
                    if (ch == 'i' && style == 0) {
                        style = 10;
                    }
                }
                int q = glyph * 5;
                int srcX = glyphMetrics[pageIdx][q++] & 0xff;
                int srcY = glyphMetrics[pageIdx][q++] & 0xff;
                byte w = glyphMetrics[pageIdx][q++];
                byte hgt = glyphMetrics[pageIdx][q++];
                byte yOff = glyphMetrics[pageIdx][q];
                g.drawRegion(image, srcX, srcY, w, hgt, Sprite.TRANS_NONE, px, fy + yOff, XMain.LEFT_TOP);
                if (style > 0 && (style != 10 || pageIdx != 0)) {
                    // The mark row is rowCount - 10 + style - 1 for styles above 1 and rowCount -
                    // 9 for style 1; 72 rows with style 3 give row 64.
                    int p2 = (rowCount - 10 + (style > 1 ? style - 1 : 1)) * 5;
                    int srcX2 = glyphMetrics[pageIdx][p2++] & 0xff;
                    int srcY2 = glyphMetrics[pageIdx][p2++] & 0xff;
                    byte w2 = glyphMetrics[pageIdx][p2++];
                    byte h2 = glyphMetrics[pageIdx][p2];
                    int shift;
                    // Style 2 aligns the mark with the glyph's right edge, and the other styles
                    // centre it, style 1 rounding up: a glyph 8 wide with a mark 4 wide gives 3
                    // for style 1 and 2 for the rest.
                    if (style == 1) {
                        shift = w - w2 + 2 >> 1;
                    } else if (style == 2) {
                        shift = w - w2;
                    } else {
                        shift = w - w2 + 1 >> 1;
                    }
                    // offsetX shifts every mark. Subtracting h2 puts the mark's bottom edge at the
                    // glyph top plus offsetY for lowercase or offsetB otherwise; compact fonts
                    // always use offsetB.
                    int dx = shift + offsetX;
                    int dy;
                    if (isLower != 0) {
                        dy = yOff + offsetY;
                    } else {
                        dy = yOff + offsetB;
                    }
                    g.drawRegion(image, srcX2, srcY2, w2, h2, Sprite.TRANS_NONE, px + dx, fy + dy - h2, XMain.LEFT_TOP);
                }
                // The pen moves by the glyph's own width plus tracking, the same sum charWidth
                // returns.
                px += w + tracking;
            }
            return;
        }
    }

    /**
     * Adds charWidth for each character and removes the tracking after the last one, so "AB" with
     * widths 5 and 6 and tracking 1 measures 6 + 7 - 1 = 12. It returns -1 before loading or for
     * an index past the loaded entries.
     */
    public static int stringWidth(int index, String text) {
        if (glyphMetrics != null && index < glyphMetrics.length) {
            int total = 0;
            int length = text.length();
            for (int k = 0; k < length; k++) {
                total += charWidth(index, text.charAt(k));
            }
            return total - glyphTracking[index];
        }
        return -1;
    }

    /**
     * Same sum as stringWidth, over the first count characters of chars; drawString uses it to
     * align text.
     */
    private static int charsWidth(int index, char[] chars, int start, int count) {
        if (0 > chars.length) {
            return 0;
        }
        int total = 0;
        for (int k = 0; k < count; k++) {
            total += charWidth(index, chars[k]);
        }
        return total - glyphTracking[index];
    }

    /**
     * Width of one character plus tracking, with the same row numbering as drawString, but the
     * remap is applied before case folding. A character found nowhere measures as row 0.
     */
    private static int charWidth(int index, char c) {
        if (glyphMetrics != null && index < glyphMetrics.length) {
            boolean compact = compactFlags[index];
            int glyph = 0;
            int isUpper = c >= upperStart && c <= upperEnd ? 1 : 0;
            int isLower = 0;
            if (isUpper == 0 && !compact) {
                isLower = c >= lowerStart && c <= lowerEnd ? 1 : 0;
            }
            if (isUpper == 0 && isLower == 0) {
                int mapLen = mapFrom.length;
                for (int m = 0; m < mapLen; m++) {
                    if (mapFrom[m] == c) {
                        c = mapTo[m];
                        break;
                    }
                }
            }
            if (compact && (c >= upperStart && c <= upperEnd || c >= lowerStart && c <= lowerEnd || lowerStart != 97 && c >= 'a' && c <= 'z')) {
                c = mapCase(c);
            } else if (lowerStart != 97 && c >= 'a' && c <= 'z') {
                c = mapCase(c);
            }
            if (c >= upperStart && c <= upperEnd) {
                glyph = c - upperStart;
            } else {
                if (c < lowerStart || c > lowerEnd) {
                    if (c != ' ' && c != '\u00a0') {
                        char[] table;
                        int count = (table = glyphChars[index]).length;
                        for (int k = 0; k < count; k++) {
                            if (table[k] == c) {
                                if (compact) {
                                    // Extra characters in a compact font start at upperRange + 1,
                                    // which is row 26 for Latin.
                                    glyph = k + letterRange - lowerRange + 1;
                                    return glyphMetrics[index][glyph * 5 + 2] + glyphTracking[index];
                                }
                                glyph = k + letterRange + 2;
                                return glyphMetrics[index][glyph * 5 + 2] + glyphTracking[index];
                            }
                        }
                        return glyphMetrics[index][glyph * 5 + 2] + glyphTracking[index];
                    }
                    // Plain and no-break spaces measure as the space width plus tracking.
                    return spaceWidths[index] + glyphTracking[index];
                }
                // Latin 'z' gives 122 - 97 + 25 + 1 = row 51, the last lowercase row.
                glyph = c - lowerStart + upperRange + 1;
                if (compact) {
                    glyph -= upperRange + 1;
                }
            }
            return glyphMetrics[index][glyph * 5 + 2] + glyphTracking[index];
        }
        return -1;
    }

    /**
     * Shifts a code from the lowercase range to the uppercase one, so Latin 'b' becomes 98 + 65 -
     * 97 = 66, 'B'. Uppercase codes pass through unchanged, and Greek final sigma is sent to
     * capital sigma directly.
     */
    private static char mapCase(char c) {
        if (c >= upperStart && c <= upperEnd) {
            return c;
        }
        if (c == '\u03c2') {
            return '\u03a3';
        }
        return (char) (c + upperStart - lowerStart);
    }

    /**
     * Line advance of font index, from tag 1 or tag 4; -1 before loading or for an index past the
     * loaded entries.
     */
    public static int getAdvance(int index) {
        if (glyphAdvance != null && index < glyphAdvance.length) {
            return glyphAdvance[index];
        }
        return -1;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves as it is, checked or not.
        // The RuntimeException return type only lets callers write throw rethrow(t); no value is
        // ever returned.
        throw (T) thrown;
    }

}
