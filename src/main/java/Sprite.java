import javax.microedition.lcdui.Graphics;

/*
 * A sprite sheet: frames with bounds, animations over those frames, palettes, and (for the
 * sheets used as fonts) the metrics for wrapping, measuring and drawing text.
 *
 * The art is missing, so frames and glyphs draw nothing (blank placeholders). Every bound,
 * count, palette index, measured size and wrapped line is still computed from the data.
 *
 * Data block read by load(data, offset). Little-endian; u8 = unsigned byte, s16 = signed short:
 *
 *   u8  paletteCount            // >= 1, no colour data
 *   u8  frameCount F
 *   F x { s16 left, s16 top, s16 right, s16 bottom }   // px, relative to the draw point;
 *                                                      // getFrameBounds returns each << 8
 *   u8  animCount A
 *   A x { u8 n (>= 1); n x u8 frameIndex }
 *   u8  glyphHeight H           // 0 = not a font
 *   if H > 0:  u8 advance W     // fontMetrics = {H, W}
 *
 * Text: every char is W px wide and a line is H px high, plus lineSpacing between lines.
 * '\n' breaks the line. \u0001 plus one char selects that palette (0xFF restores the palette the
 * draw started with) and byte code 2 plus one char is skipped; neither takes any width.
 *
 * Wrap result (static lineBreaks): [0] = line count; for line k (1-based), [2k-1] = the char
 * offset where line k ends (and line k+1 starts), [2k] = the pixel width of line k.
 */
public class Sprite {

    // Wrap result shared by all fonts; wrapText and wrapTextBytes overwrite it.
    public static short[] lineBreaks = new short[100];
    // Glyph height of the font last wrapped or measured (drawString leaves it alone).
    public static int lineHeight;
    // Size in px of the string last passed to measureString.
    public static int width;
    public static int height;

    // Scratch wrap result for measureString and drawString, so they leave lineBreaks alone.
    private static short[] scratch = new short[100];

    public int frameCount;
    public int paletteCount;
    // Current palette (colour scheme); palette 1 is the title/highlight colour.
    public int palette;
    // Pixels between wrapped lines.
    public int lineSpacing;
    // {glyph height, advance}; {0, 0} for a sheet that is not a font.
    public byte[] fontMetrics;
    // Character-to-glyph map (/d1 block 5) shared by the fonts; not read here.
    public byte[] charMap;

    // left, top, right, bottom in px for each frame.
    short[] frameBounds;
    // Frame indices (u8) of each animation.
    byte[][] animations;

    public void load(byte[] data, int offset) {
        int p = offset;
        paletteCount = data[p++] & 0xff;
        frameCount = data[p++] & 0xff;
        frameBounds = new short[frameCount * 4];
        for (int i = 0; i < frameBounds.length; i++, p += 2) {
            frameBounds[i] = (short) ((data[p] & 0xff) | (data[p + 1] << 8));
        }
        animations = new byte[data[p++] & 0xff][];
        for (int a = 0; a < animations.length; a++) {
            int n = data[p++] & 0xff;
            animations[a] = new byte[n];
            System.arraycopy(data, p, animations[a], 0, n);
            p += n;
        }
        int h = data[p++] & 0xff;
        fontMetrics = new byte[] { (byte) h, h > 0 ? data[p] : 0 };
    }

    // Two-block form (mode 2). No caller reaches it; it loads the first block only.
    public void load(byte[] a, int offA, byte[] b, int offB, int mode) {
        load(a, offA);
    }

    // Palette caching: the blank placeholder art has no images to build or free.
    public void cachePalette(int pal, int a, int b, int c) {
    }

    public void freePalette(int pal) {
    }

    public void finishCaching() {
    }

    public void release() {
        frameBounds = null;
        animations = null;
        frameCount = 0;
    }

    public void setPalette(int pal) {
        palette = pal;
    }

    // Fills out with {left, top, right, bottom} of the frame, relative to the draw point, in 8.8.
    public void getFrameBounds(int[] out, int frame, int a, int b, int c, int d, int e) {
        for (int i = 0; i < 4; i++) {
            out[i] = frameBounds[frame * 4 + i] << 8;
        }
    }

    // 0 for an animation the data does not have.
    public int getFrameCount(int anim) {
        return anim < animations.length ? animations[anim].length : 0;
    }

    // Blank placeholder: the frame art is missing, so nothing is drawn.
    public void drawFrame(Graphics g, int frame, int x, int y, int a, int b, int c) {
    }

    // The frame index wraps, so frame == getFrameCount(anim) draws the first frame.
    public void drawAnimationFrame(Graphics g, int anim, int frame, int x, int y, int a, int b, int c) {
        int n = getFrameCount(anim);
        if (n == 0) {
            return;
        }
        frame %= n;
        if (frame < 0) {
            frame += n;
        }
        drawFrame(g, animations[anim][frame] & 0xff, x, y, a, b, c);
    }

    // Blank placeholder: draws piece (cx + cy * boardCols) of the puzzle picture.
    public void drawPiece(Graphics g, int piece, int x, int y, int mode) {
    }

    public short[] wrapText(String s, int maxWidth) {
        lineBreaks = wrap(s.toCharArray(), null, maxWidth, lineBreaks);
        lineHeight = fontMetrics[0] & 0xff;
        return lineBreaks;
    }

    // Same as wrapText, with maxWidths[line] as the width of each line (0-based).
    public short[] wrapTextBytes(byte[] text, int[] maxWidths) {
        char[] t = new char[text.length];
        for (int i = 0; i < t.length; i++) {
            t[i] = (char) (text[i] & 0xff);
        }
        lineBreaks = wrap(t, maxWidths, 0, lineBreaks);
        lineHeight = fontMetrics[0] & 0xff;
        return lineBreaks;
    }

    public void measureString(String s) {
        short[] b = scratch = wrap(s.toCharArray(), null, Integer.MAX_VALUE, scratch);
        lineHeight = fontMetrics[0] & 0xff;
        width = 0;
        for (int k = 1; k <= b[0]; k++) {
            if (b[2 * k] > width) {
                width = b[2 * k];
            }
        }
        height = b[0] > 0 ? b[0] * lineHeight + (b[0] - 1) * lineSpacing : 0;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        scratch = wrap(s.toCharArray(), null, Integer.MAX_VALUE, scratch);
        drawRevealedText(g, s, scratch, x, y, 0, -1, anchor, Integer.MAX_VALUE);
    }

    // Draws lineCount lines (-1 = all) from firstLine (0-based) of a wrap result. The anchor
    // places the block of drawn lines; HCENTER and RIGHT align each line by its own width.
    public void drawWrappedText(Graphics g, String s, short[] breaks, int x, int y, int firstLine, int lineCount, int anchor) {
        drawRevealedText(g, s, breaks, x, y, firstLine, lineCount, anchor, Integer.MAX_VALUE);
    }

    // As drawWrappedText, but only the chars whose offset in s is below charLimit are drawn.
    public void drawRevealedText(Graphics g, String s, short[] breaks, int x, int y, int firstLine, int lineCount, int anchor, int charLimit) {
        int n = breaks[0] - firstLine;
        if (lineCount >= 0 && lineCount < n) {
            n = lineCount;
        }
        if (n <= 0) {
            return;
        }
        int h = fontMetrics[0] & 0xff;
        int adv = fontMetrics[1] & 0xff;
        int blockHeight = n * h + (n - 1) * lineSpacing;
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= blockHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= blockHeight >> 1;
        }
        int own = palette;
        int limit = Math.min(charLimit, s.length());
        for (int k = firstLine; k < firstLine + n; k++) {
            int cx = x;
            if ((anchor & Graphics.RIGHT) != 0) {
                cx -= breaks[2 * k + 2];
            } else if ((anchor & Graphics.HCENTER) != 0) {
                cx -= breaks[2 * k + 2] >> 1;
            }
            int end = Math.min(breaks[2 * k + 1], limit);
            for (int i = k == 0 ? 0 : breaks[2 * k - 1]; i < end; i++) {
                char c = s.charAt(i);
                if (c == 1 || c == 2) {
                    if (++i < s.length() && c == 1) {
                        setPalette(s.charAt(i) == 0xff ? own : s.charAt(i));
                    }
                } else if (c != '\n') {
                    drawGlyph(g, c, cx, y);
                    cx += adv;
                }
            }
            y += h + lineSpacing;
        }
        palette = own;
    }

    // Blank placeholder: the glyph art is missing, so nothing is drawn.
    private void drawGlyph(Graphics g, char c, int x, int y) {
    }

    // Greedy wrap of t into out (grown when too short; the possibly new array is returned).
    // A line breaks after '\n', after a space that would overflow, after the last space before
    // an overflowing char, or else before that char. A line holds at least one char. Line n
    // (0-based) is limited to maxWidths[n] (the last entry beyond its end), or to maxWidth
    // when maxWidths is null.
    private short[] wrap(char[] t, int[] maxWidths, int maxWidth, short[] out) {
        int adv = fontMetrics[1] & 0xff;
        int n = 0, start = 0, w = 0, brk = -1, brkWidth = 0, afterBrk = 0;
        for (int i = 0; i < t.length; i++) {
            char c = t[i];
            if (c == 1 || c == 2) {
                i++;
                continue;
            }
            int limit = maxWidths == null ? maxWidth : maxWidths[Math.min(n, maxWidths.length - 1)];
            boolean full = w > 0 && w + adv > limit;
            if (c == '\n' || full && c == ' ') {
                out = addLine(out, ++n, i + 1, w);
                start = i + 1;
                w = 0;
                brk = -1;
                continue;
            }
            if (full) {
                if (brk > start) {
                    out = addLine(out, ++n, brk, brkWidth);
                    start = brk;
                    w = afterBrk;
                } else {
                    out = addLine(out, ++n, i, w);
                    start = i;
                    w = 0;
                }
                brk = -1;
            }
            if (c == ' ') {
                brk = i + 1;
                brkWidth = w;
                afterBrk = -adv;
            }
            w += adv;
            afterBrk += adv;
        }
        if (start < t.length) {
            out = addLine(out, ++n, t.length, w);
        }
        out[0] = (short) n;
        return out;
    }

    private static short[] addLine(short[] out, int k, int end, int w) {
        if (2 * k >= out.length) {
            short[] bigger = new short[out.length * 2];
            System.arraycopy(out, 0, bigger, 0, out.length);
            out = bigger;
        }
        out[0] = (short) k;
        out[2 * k - 1] = (short) end;
        out[2 * k] = (short) w;
        return out;
    }
}
