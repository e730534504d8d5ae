/*
 * Reads the binary libraries in src/main/resources and checks their layout and contents against
 * the indices and limits the game reads. lib splits a library into blocks using its offset table,
 * and sprite walks one sprite block and returns its counts. The tests combine these with spec
 * strings, a parse of the string table, checks on the d1 tables, a small board solver (hasRun,
 * moves) and checks on MIDI and WAV headers. All multi-byte numbers are little-endian.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

/** Checks the resource libraries written by tools/makedata.py against what GameCanvas reads. */
public class ResourcesTest {
    /**
     * Falls back to the working directory when the basedir property is unset.
     */
    private static final File DIR = new File(System.getProperty("basedir", "."), "src/main/resources");
    /**
     * Shared specs: TILE needs at least 2 frames, 1 palette and five animations at least 1, 12, 4,
     * 1 and 1 long.
     */
    private static final String TILE = "2/1/1,12,4,1,1", WORLD = "0:10/1 1:2/1 2:3/1";
    /** library, block count, then the sprite blocks read: "block:minFrames/minPalettes[/minAnimLengths | F = font]". */
    private static final String[][] SPRITES = {
        {"world", "7", "0:2/1 4:1/1/1,8,5,5 6:22/1/4"}, {"d14", "1", "0:1/1/1"}, {"d12", "4", "0:1/6/1 3:1/1/1,1"},
        {"d1", "10", "0:0/4/F 1:0/4/F 3:0/4/F 4:0/4/F"}, {"d4", "1", "0:7/1"}, {"d3", "7", "0:1/1 1:1/1 2:1/1 3:1/1 4:1/1 5:1/1 6:1/1"},
        {"d2", "21", "0:1/1 1:1/8 2:3/1 3:1/1/1 4:2/1 5:10/1 6:49/1 7:8/8 9:1/1 11:5/1/4,4,4,4 12:11/1/4,4 13:1/2/1,6"
            + " 14:1/1/1 15:1/1/1 16:1/1 18:1/1 20:11/1"},
        {"d5", "16", "0:1/1/1 1:1/1/1,1,1,1 2:1/1/8 3:1/1/13 4:10/1 5:10/8/1,1,1,1 6:1/1/8 7:46/1/1,1,1,1,1,1,1,1,1,1,1,1,1,1,1"
            + " 8:1/1/1,1,1,16 9:1/1/1,1,16 10:" + TILE + " 11:" + TILE + " 12:" + TILE + " 13:" + TILE + " 14:" + TILE + " 15:" + TILE},
        {"c1", "3", WORLD}, {"c2", "3", WORLD}, {"c3", "3", WORLD}, {"c4", "3", WORLD},
        {"c5", "3", WORLD}, {"c6", "3", WORLD}, {"c7", "3", WORLD}, {"c8", "3", WORLD}};

    /**
     * Little-endian unsigned: bytes 0x34, 0x12 give 0x1234.
     */
    static int u16(byte[] d, int i) { return (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8; }
    static int s32(byte[] d, int i) { return u16(d, i) | u16(d, i + 2) << 16; }
    /**
     * Sign-extends, so bytes 0xFF, 0xFF give -1.
     */
    static short s16(byte[] d, int i) { return (short) u16(d, i); }

    /** Splits a library the way openResource/readResource do, checking the header on the way. */
    static byte[][] lib(String name, int blocks) throws IOException {
        byte[] d = Files.readAllBytes(new File(DIR, name).toPath());
        // The header is a u16 count n, then n 32-bit offsets relative to base = 2 + 4n. The n
        // offsets bound n - 1 blocks, hence blocks + 1; for 2 blocks, n = 3 and base = 14.
        int n = u16(d, 0), base = 2 + 4 * n;
        assertEquals(name + " block count", blocks + 1, n);
        // The first offset is 0 and the last ends at the file end, so the blocks cover the data
        // exactly.
        assertTrue(name + " offsets", s32(d, 2) == 0 && s32(d, base - 4) == d.length - base);
        byte[][] out = new byte[n - 1][];
        for (int i = 0; i < n - 1; i++) {
            // Offsets must not decrease, so copyOfRange never gets a negative length.
            assertTrue(name + " offsets", s32(d, 2 + 4 * i) <= s32(d, 6 + 4 * i));
            out[i] = Arrays.copyOfRange(d, base + s32(d, 2 + 4 * i), base + s32(d, 6 + 4 * i));
        }
        return out;
    }

    /** Parses a sprite block; returns {palettes, frames, glyphHeight, advance, anim lengths...}. */
    static int[] sprite(byte[] b, String what) {
        assertTrue(what + " is empty", b.length > 0);
        // Layout: palette count, frame count, 8 bytes per frame (four s16 box values), animation
        // count, then each animation's length and frame indices, then glyph height and an advance
        // byte only if the height is non-zero. For 2 frames, animations of 3 and 1, and a font,
        // that is 2+16+1+4+2+2 = 27 bytes.
        int p = 2 + 8 * (b[1] & 0xFF), anims = b[p++] & 0xFF;
        int[] r = new int[4 + anims];
        r[0] = b[0] & 0xFF; r[1] = b[1] & 0xFF;
        // Each box must have x1 <= x2 and y1 <= y2.
        for (int f = 2; f < 2 + 8 * r[1]; f += 8) assertTrue(what + " box", s16(b, f) <= s16(b, f + 4) && s16(b, f + 2) <= s16(b, f + 6));
        for (int a = 0; a < anims; a++) {
            assertTrue(what + " empty anim", (r[4 + a] = b[p++] & 0xFF) > 0);
            for (int k = 0; k < r[4 + a]; k++) assertTrue(what + " anim frame", (b[p++] & 0xFF) < r[1]);
        }
        // A sprite with glyph height 0 ends one byte earlier, and r[3] stays 0.
        if ((r[2] = b[p++] & 0xFF) > 0) r[3] = b[p++] & 0xFF;
        // Trailing bytes fail the test as well as short blocks.
        assertEquals(what + " length", b.length, p);
        return r;
    }

    @Test public void spriteBlocksCarryWhatTheirCallersIndex() throws IOException {
        for (String[] l : SPRITES) {
            byte[][] lib = lib(l[0], Integer.parseInt(l[1]));
            for (String spec : l[2].split(" ")) {
                // "4:1/1/1,8,5,5" splits into block 4, at least 1 frame, at least 1 palette, and
                // animation lengths of at least 1, 8, 5 and 5.
                String[] f = spec.split("[:/]");
                String what = "/" + l[0] + "[" + f[0] + "]";
                int[] s = sprite(lib[Integer.parseInt(f[0])], what);
                assertTrue(what + " frames", s[1] >= Integer.parseInt(f[1]));
                assertTrue(what + " palettes", s[0] >= Integer.parseInt(f[2]));
                String[] a = f.length > 3 ? f[3].split(",") : new String[0];
                // "F" requires non-zero glyph height and advance; otherwise the block needs at
                // least as many animations as listed.
                if (a.length == 1 && a[0].equals("F")) assertTrue(what + " font", s[2] > 0 && s[3] > 0);
                else for (int k = 0; k < a.length; k++) assertTrue(what + " anim " + k, s.length > 4 + k && s[4 + k] >= Integer.parseInt(a[k]));
            }
        }
        // Block 0 of d14 must have a first animation of at most 32 frames.
        assertTrue("boot waits for the /d14 intro", sprite(lib("d14", 1)[0], "d14")[4] <= 32);
    }

    /**
     * Block 0 holds NUL-terminated strings back to back; block 1 holds a u16 count and, for each
     * string, the offset just past its NUL. For "ab\0c\0" the entries are 3 and 5.
     */
    @Test public void stringTableHas472EntriesThatParseWhereTheCodeParses() throws IOException {
        byte[][] s = lib("s", 2), d1 = lib("d1", 10);
        String[] str = new String[472];
        int n = 0, start = 0, advance = 0;
        for (int i = 0; i < s[0].length; i++) {
            if (s[0][i] != 0) { assertTrue("printable ASCII", s[0][i] >= 32 && s[0][i] < 127); continue; }
            // Checked before storing, so an extra string fails the assertion instead of
            // overrunning the array.
            assertTrue("at most 472 strings", n < 472);
            assertEquals("index offset " + n, i + 1, u16(s[1], 2 + 2 * n));
            str[n++] = new String(s[0], start, i - start, "US-ASCII");
            start = i + 1;
        }
        assertEquals(472, n);
        assertEquals("index count", n, u16(s[1], 0));
        // Takes the widest advance of the four font blocks; every character then counts at that
        // width against 240 px.
        for (int f : new int[] {0, 1, 3, 4}) advance = Math.max(advance, sprite(d1[f], "font")[3]);
        for (String t : str) assertTrue(t + " fits 240 px", t.length() * advance <= 240);
        // Fixed indices must have the shapes the code parses: integers, comma or colon after the
        // first character, an asterisk, one empty string, and distinct neighbours.
        assertEquals(0, Integer.parseInt(str[463]));
        for (int w = 0; w < 8; w++) assertTrue(Integer.parseInt(str[452 + w]) >= 0 && str[142 + w].indexOf(',') > 0);
        for (int i = 201; i <= 215; i++) assertTrue(str[i].indexOf(':') > 0);
        for (int i : new int[] {102, 106, 107, 110}) assertTrue(str[i].indexOf('*') >= 0);
        assertEquals("", str[65]);
        for (int i : new int[] {23, 25, 27, 28}) assertFalse(str[i].isEmpty() || str[i].equals(str[i + 1]));
    }

    @Test public void d1TablesFeedTheHelpAnimationAdventureGoalsAndAngles() throws IOException {
        byte[][] d1 = lib("d1", 10), d5 = lib("d5", 16);
        // Records are a count byte, then that many entries of (type, frame, x, y); type selects
        // tile sprite d5[10 + type], and the frame must exist in it.
        byte[] anim = d1[6];
        int p = 0;                                              // records {n, n x (type, frame, x, y)}
        while (p < anim.length)
            for (int k = anim[p++]; k > 0; k--, p += 4)
                assertTrue("tile type and frame", anim[p] >= 0 && anim[p] < 6 && anim[p + 1] >= 0 && anim[p + 1] < sprite(d5[10 + anim[p]], "tile")[1]);
        assertEquals("help records end at the block end", anim.length, p);
        // Block 9 needs at least 181 two-byte entries.
        assertTrue(d1[5].length > 0 && d1[9].length >= 2 * 181);
        assertTrue(d1[7].length % 4 == 0 && d1[7].length >= 65 * 4 && d1[8].length == d1[7].length);
        // Entries 1 to 64 of the paired int tables must be positive, with score at most 5 times
        // seconds; 300 points needs at least 60 seconds.
        for (int i = 4; i <= 4 * 64; i += 4)                    // score, seconds: at most 5 points a second
            assertTrue("cell " + i / 4 + " is playable", s32(d1[7], i) > 0 && s32(d1[8], i) > 0 && s32(d1[7], i) <= 5 * s32(d1[8], i));
    }

    @Test public void levelsFitTheBoardAndHaveAMove() throws IOException {
        for (String name : new String[] {"d7", "d8", "d9"}) {
            boolean puzzle = name.equals("d7");                 // d7: cols, rows, tiles; d8/d9: cols, rows, colours, items
            int h = puzzle ? 2 : 3;
            for (byte[] b : lib(name, name.equals("d9") ? 64 : 15)) {
                int c = b[0], r = b[1];
                assertTrue(name + " board", c >= 2 && c <= 7 && r >= 2 && r <= 7 && b.length == h + c * r && (puzzle || b[2] >= 3 && b[2] <= 6));
                int[][] g = new int[c][r];
                int[] count = new int[6];
                for (int i = 0; i < c * r; i++) {
                    // Row-major: with c = 5, i = 7 is column 2, row 1.
                    int v = g[i % c][i / c] = b[h + i] & 0xFF;
                    // A 25 below the top row fails when the cell above it holds a tile (value
                    // below 6).
                    if (puzzle) assertTrue("tile, 25 or 26, none floats", (v < 6 || v == 25 || v == 26) && !(v == 25 && i >= c && g[i % c][i / c - 1] < 6));
                    else assertTrue("item code", v < 8 || v == 26 || v == 255);
                    if (v < 6) count[v]++;
                }
                if (puzzle) {                                   // no refill: it must clear with the tiles it has
                    // A colour present at all needs at least 3 tiles.
                    for (int k : count) assertTrue("every colour can be cleared", k == 0 || k >= 3);
                    assertTrue("no ready-made line and a possible move", !hasRun(g) && moves(g, false));
                } else {                                        // slot 0 is won with pickups 0..4; slot 8 crashes on them
                    // Each of items 0 to 4 must appear in every d8 level and in no d9 level.
                    for (int k = 0; k < 5; k++) assertEquals(name + " pickup " + k, name.equals("d8"), count[k] > 0);
                    assertTrue(name + " has room for a move", moves(g, true));
                }
            }
        }
    }

    /**
     * Cells off the grid read as 26, like a wall, so runs and moves never cross the edge.
     */
    static int at(int[][] g, int x, int y) { return x < 0 || y < 0 || x >= g.length || y >= g[0].length ? 26 : g[x][y]; }

    static boolean hasRun(int[][] g) {
        for (int x = 0; x < g.length; x++)
            for (int y = 0; y < g[0].length; y++)
                for (int d = 0; d < 2; d++)
                    if (g[x][y] < 6 && at(g, x + 1 - d, y + d) == g[x][y] && at(g, x + 2 - 2 * d, y + 2 * d) == g[x][y]) return true;
        return false;
    }

    /** A swap of two neighbouring non-wall cells that makes a line of three. With anyColours (rebuildBoard colours at
     *  random), free cells A B C in a line and a free D beside C will do: colour A, B, D alike and swap C with D. */
    static boolean moves(int[][] g, boolean anyColours) {
        for (int x = 0; x < g.length; x++)
            for (int y = 0; y < g[0].length; y++)
                for (int d = 0; d < 2; d++) {
                    int dx = 1 - d, dy = d, v = g[x][y];
                    if (anyColours) {
                        // Three free cells in a line, plus a free cell beside the third, across
                        // the line's direction.
                        if (v != 26 && at(g, x + dx, y + dy) != 26 && at(g, x + 2 * dx, y + 2 * dy) != 26
                                && (at(g, x + 2 * dx + dy, y + 2 * dy + dx) != 26 || at(g, x + 2 * dx - dy, y + 2 * dy - dx) != 26)) return true;
                    } else if (v != 26 && at(g, x + dx, y + dy) != 26) {
                        // Swaps, tests, then swaps back, so g is unchanged when moves returns.
                        g[x][y] = g[x + dx][y + dy]; g[x + dx][y + dy] = v;
                        boolean run = hasRun(g);
                        g[x + dx][y + dy] = g[x][y]; g[x][y] = v;
                        if (run) return true;
                    }
                }
        return false;
    }

    @Test public void soundLibraryHas35PlayableSilences() throws IOException {
        for (byte[] b : lib("d6", 35)) {                        // 'M' first = audio/midi, else audio/x-wav
            String head = new String(b, 0, 4, "US-ASCII");
            // A MIDI header chunk is 14 bytes, so the first track chunk starts at byte 14.
            if (b[0] == 'M') assertTrue("MIDI", head.equals("MThd") && new String(b, 14, 4, "US-ASCII").equals("MTrk"));
            else assertTrue("WAV", head.equals("RIFF") && s32(b, 4) == b.length - 8 && s32(b, 40) == b.length - 44);
        }
    }
}
