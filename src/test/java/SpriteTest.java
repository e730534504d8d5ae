import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {

    // 4 palettes; frames 0 (-10,-5)-(20,25) and 1 (0,0)-(1,2); animation 0 = {1,0,1}, 1 = {0};
    // glyph height H (0 = not a font) and advance 6.
    private static Sprite sheet(int h) {
        byte[] d = {
            4, 2,
            -10, -1, -5, -1, 20, 0, 25, 0,
            0, 0, 0, 0, 1, 0, 2, 0,
            2, 3, 1, 0, 1, 1, 0,
            (byte) h, 6 };
        Sprite s = new Sprite();
        s.load(d, 0);
        return s;
    }

    @Test
    public void loadReadsCountsAndBoundsInFixedPoint() {
        Sprite s = sheet(0);
        assertEquals(4, s.paletteCount);
        assertEquals(2, s.frameCount);
        assertEquals(3, s.getFrameCount(0));
        assertEquals(1, s.getFrameCount(1));
        int[] b = new int[4];
        s.getFrameBounds(b, 0, 0, 0, 0, 0, 0);
        assertArrayEquals(new int[] { -10 << 8, -5 << 8, 20 << 8, 25 << 8 }, b);
        s.getFrameBounds(b, 1, 0, 0, 0, 0, 0);
        assertArrayEquals(new int[] { 0, 0, 1 << 8, 2 << 8 }, b);
        s.drawAnimationFrame(null, 0, 3, 0, 0, 0, 0, 0); // frame == count wraps
    }

    @Test
    public void wrapBreaksAtWidthAndNewline() {
        Sprite f = sheet(10);
        // "aaa bbb" is 42 px; the next space would pass 45, so line 1 ends after it.
        short[] r = f.wrapText("aaa bbb ccc", 45);
        assertEquals(2, r[0]);
        assertEquals(8, r[1]);
        assertEquals(42, r[2]);
        assertEquals(11, r[3]);
        assertEquals(18, r[4]);
        assertTrue(Sprite.lineBreaks == r && r.length >= 100);
        assertEquals(10, Sprite.lineHeight);
        // The break falls after the last space before the overflowing char.
        r = f.wrapText("ab cdef", 30);
        assertEquals(2, r[0]);
        assertEquals(3, r[1]);
        assertEquals(12, r[2]);
        r = f.wrapText("ab\ncd", 100);
        assertEquals(2, r[0]);
        assertEquals(3, r[1]);
        assertEquals(12, r[2]);
        assertEquals(5, r[3]);
        // \u0001 + palette and code 2 + char take no width.
        r = f.wrapText("\u0001\u0002ab\u0001\u00ff\u0002x", 12);
        assertEquals(1, r[0]);
        assertEquals(12, r[2]);
        // Per-line widths from wrapTextBytes.
        r = f.wrapTextBytes("aaaa".getBytes(), new int[] { 12, 6 });
        assertEquals(3, r[0]);
        assertEquals(2, r[1]);
        assertEquals(3, r[3]);
        assertEquals(4, r[5]);
    }

    @Test
    public void measureSetsWidthAndHeight() {
        Sprite f = sheet(10);
        f.lineSpacing = 2;
        f.wrapText("xx", 100);
        f.measureString("ab\ncde");
        assertEquals(18, Sprite.width);
        assertEquals(2 * 10 + 2, Sprite.height);
        assertEquals(10, Sprite.lineHeight);
        assertEquals(12, Sprite.lineBreaks[2]); // measuring leaves the wrap result alone
    }

    @Test
    public void kindOneAnimationFinishesAfterDelayPlusFrames() {
        SpriteInstance s = new SpriteInstance(1, new int[] { 0 }, sheet(0), 10, 20);
        s.delay = 2;
        for (int i = 0; i < 2 + 3 - 1; i++) {
            s.update();
            assertFalse(s.isFinished());
            assertEquals(1, s.kind);
        }
        s.update();
        assertTrue(s.isFinished());
        assertEquals(0, s.kind);
    }

    @Test
    public void emptyAnimationIsFinished() {
        byte[] d = { 1, 0, 1, 0, 0 };
        Sprite s = new Sprite();
        s.load(d, 0);
        assertTrue(new SpriteInstance(s, 0, 0, null).isFinished());
    }
}
