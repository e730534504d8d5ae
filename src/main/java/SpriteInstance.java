/*
 * Plays one short effect over a shared Sprite: an animation, a rising or travelling number or
 * string, or a single frame flying to a point. All constructors go through init, which sets the
 * kind, the 8.8 start position, the target, the duration and any palette override. GameCanvas then
 * calls update once per tick and paint to draw. Position moves in a straight line toward the
 * target over the remaining ticks. When tick reaches duration, every kind except 6 switches to
 * kind 0, adds any amount it carries to GameCanvas.levelScore and, if active, reports itself to
 * GameCanvas.markInactive.
 */
import javax.microedition.lcdui.Graphics;

/*
 * A live sprite: an animation, text or frame of a Sprite at a position in 8.8 fixed point.
 * Constructors take pixels. Each update() is one tick; after its delay, a sprite runs for a
 * fixed number of ticks (its duration) and then finishes.
 *
 * Kinds:
 *   0  dead; GameCanvas drops it from the sprite list.
 *   1  plays animation params[0] once (one frame per tick), then dies. params[1], when given,
 *      is the palette to draw with. The 7-argument (int, Sprite, int[], ...) form also moves
 *      to (tx, ty) while it plays.
 *   2  text rising 10 px over 20 ticks, then dies: the number params[0], or the string with
 *      id params[0] when params[2] == 1. Drawn with the font palette current at creation.
 *   4  the number params[0] travelling to (params[3], params[4]) in params[2] ticks, then dies
 *      and adds it to the score (GameCanvas.levelScore).
 *   5  frame params[2] flying to (params[0], params[1]) in params[3] ticks, then dies.
 *   6  (the 4-argument form) plays its animation once and holds the last frame; it never dies
 *      and setAnimation restarts it.
 * The 7-argument (int, int, Sprite, ...) form is a kind 1 sprite playing animation 0.
 * A sprite that dies while active is reported to GameCanvas.markInactive.
 */
public class SpriteInstance {

    public int posX;
    public int posY;
    public int kind;
    public int layer;
    public boolean active;
    // Ticks to wait before starting; nothing is drawn meanwhile.
    public int delay;
    // 16.16; the blank placeholder art ignores it.
    public int scale = 65536;

    private Sprite sprite;
    private String text;
    private int palette = -1;
    private int anim;
    // Kind 5 shows this one frame; -1 otherwise.
    private int fixedFrame = -1;
    private int tick;
    private int duration;
    private boolean moves;
    private int targetX;
    private int targetY;
    // Kind 4: the points it adds to the score when it reaches the score label.
    private int amount;

    public SpriteInstance(Sprite s, int x, int y, int[] unused) {
        init(6, null, s, x, y);
    }

    public SpriteInstance(int kind, int[] params, Sprite s, int x, int y) {
        init(kind, params, s, x, y);
    }

    /**
     * tx and ty are stored after init and replace any target init set; for kind 1 the duration
     * stays the animation length, so the move ends on the last frame.
     */
    public SpriteInstance(int kind, Sprite s, int[] params, int x, int y, int tx, int ty) {
        init(kind, params, s, x, y);
        moves = true;
        targetX = tx << 8;
        targetY = ty << 8;
    }

    /**
     * Only s, x and y are used; params are null, so animation 0 plays with no palette override.
     */
    public SpriteInstance(int a, int n, Sprite s, int c, int x, int y, int d) {
        init(1, null, s, x, y);
    }

    private void init(int k, int[] p, Sprite s, int x, int y) {
        kind = k;
        sprite = s;
        posX = x << 8;
        posY = y << 8;
        // Kinds 2 and 4 carry text, so frame() returns -1 and setAnimation never replaces their
        // duration. Example: kind 2 at y = 50 px starts at posY 12800 and targets 10240, which is
        // 40 px, over 20 ticks.
        if (k == 2 || k == 4) {
            // p[2] is read as the string flag only for kind 2; for kind 4 it is the travel time.
            text = k == 2 && p[2] == 1 ? GameCanvas.getString(p[0]) : Integer.toString(p[0]);
            // The font palette is captured now, so later palette changes on the shared Sprite do
            // not recolour this text.
            palette = s.palette;
            moves = true;
            targetX = k == 2 ? posX : p[3] << 8;
            targetY = k == 2 ? posY - (10 << 8) : p[4] << 8;
            duration = k == 2 ? 20 : p[2];
            amount = k == 4 ? p[0] : 0;
        } else if (k == 5) {
            fixedFrame = p[2];
            moves = true;
            targetX = p[0] << 8;
            targetY = p[1] << 8;
            duration = p[3];
        } else {
            // With a one-entry params array, palette stays -1 and paint uses whatever palette the
            // sheet has.
            if (p != null && p.length > 1) {
                palette = p[1];
            }
            // Null params, from the 4- and 7-argument (int, int, ...) constructors, play animation
            // 0.
            setAnimation(p == null ? 0 : p[0]);
        }
    }

    // Selects an animation and restarts it at its first frame.
    public void setAnimation(int a) {
        anim = a;
        tick = 0;
        // Only animation sprites take the frame count as duration, one frame per tick; text and
        // fixed-frame sprites keep the duration init gave them.
        if (text == null && fixedFrame < 0) {
            duration = sprite.getFrameCount(a);
        }
    }

    public void update() {
        if (kind == 0) {
            return;
        }
        // The delay is used up first, so tick and position do not change until it reaches 0.
        if (delay > 0) {
            delay--;
            return;
        }
        if (tick < duration) {
            if (moves) {
                // Dividing the remaining distance by the ticks left always lands exactly on the
                // target on the last tick, even with integer division. Example: 2560 (10 px) over
                // 20 ticks moves 128 per tick; any remainder is spread over later steps, and the
                // last step, with left = 1, covers whatever is left.
                int left = duration - tick;
                posX += (targetX - posX) / left;
                posY += (targetY - posY) / left;
            }
            tick++;
        }
        // This also fires when duration is 0 (an empty or missing animation), so such a sprite
        // dies on its first tick after the delay. Kind 6 stops counting and stays alive.
        if (tick >= duration && kind != 6) {
            // amount is non-zero only for kind 4, so only that kind changes the score.
            GameCanvas.levelScore += amount;
            kind = 0;
            if (active) {
                GameCanvas.markInactive(this);
            }
        }
    }

    public boolean isFinished() {
        // Kind 6 reports finished once its animation has played, even though its kind never
        // becomes 0.
        return kind == 0 || delay <= 0 && tick >= duration;
    }

    public void paint(Graphics g) {
        if (kind == 0 || delay > 0) {
            return;
        }
        // The shared sheet's palette is saved and restored so that this draw leaves other users of
        // the Sprite unchanged.
        int old = sprite.palette;
        if (palette >= 0) {
            sprite.setPalette(palette);
        }
        if (text != null) {
            // The position is the bottom centre of the text block.
            sprite.drawString(g, text, posX >> 8, posY >> 8, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (frame() >= 0) {
            sprite.drawFrame(g, frame(), posX >> 8, posY >> 8, 0, 0, 0);
        }
        sprite.setPalette(old);
    }

    // {left, top, right, bottom} of the current frame at the current position, in 8.8.
    public int[] getBounds() {
        int[] b = new int[4];
        // Text sprites and empty animations leave the bounds at zero, so the result is a single
        // point at the position.
        if (frame() >= 0) {
            sprite.getFrameBounds(b, frame(), 0, 0, 0, 0, 0);
        }
        b[0] += posX;
        b[1] += posY;
        b[2] += posX;
        b[3] += posY;
        return b;
    }

    public static int fromFixed(int v) {
        return v >> 8;
    }

    // Frame of the sprite sheet shown now, or -1 for text and empty animations.
    private int frame() {
        if (text != null) {
            return -1;
        }
        if (fixedFrame >= 0) {
            return fixedFrame;
        }
        int n = sprite.getFrameCount(anim);
        // tick is clamped to the last frame, so a finished animation (tick == n) or a held kind 6
        // keeps showing its final frame.
        return n == 0 ? -1 : sprite.animations[anim][Math.min(tick, n - 1)] & 0xff;
    }
}
