/*
 * Draws a translucent gamepad overlay and turns screen touches into a button bitmask plus two
 * analog stick vectors for GameActivity.nativeTouchPad. onSizeChanged lays out the buttons and
 * sticks from the view size and density. onTouchEvent routes each pointer through press, the move
 * loop or release, which update the shared owner table and stick pointer ids. send then packs that
 * state and forwards it only when something changed, and onDraw repaints from the same state. A
 * centre toggle hides the overlay, releasing everything and letting touches fall through while
 * hidden.
 */
package me.calrevex.opensmash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

// Custom-drawn on-screen controls.
// Multi-touch: track a map pointerId -> control, so multiple fingers work.
public class TouchControls extends View {

    // Button bit indices passed to the native side.
    static final int SOUTH = 0, EAST = 1, WEST = 2, NORTH = 3;
    static final int START = 6, LSTICK = 7, RSTICK = 8, LSHOULDER = 9, RSHOULDER = 10;
    static final int DUP = 11, DDOWN = 12, DLEFT = 13, DRIGHT = 14, LTRIG = 16, RTRIG = 17;
    static final int BACK = 4;

    /**
     * Display density; every layout size is a dp value multiplied by it.
     */
    private final float d;
    private boolean hidden;

    /**
     * Array order matters twice: place() addresses entries by index, and hit() returns the first
     * entry whose enlarged circle contains the touch.
     */
    private final Btn[] btns = {
        new Btn("A", EAST), new Btn("B", SOUTH), new Btn("X", NORTH), new Btn("Y", WEST),
        new Btn("L", LSHOULDER), new Btn("R", RSHOULDER), new Btn("ZL", LTRIG), new Btn("ZR", RTRIG),
        new Btn("−", BACK), new Btn("+", START),
        new Btn("▲", DUP), new Btn("▼", DDOWN), new Btn("◀", DLEFT), new Btn("▶", DRIGHT),
    };

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    // sticks
    private float lcx, lcy, lx, ly;   // left stick center + knob pos
    private float rcx, rcy, rx, ry;   // right stick (C) center + knob
    private float stickR;

    /**
     * -1 means the stick is idle, and send() then reports its axes as 0.
     */
    private int lId = -1, rId = -1;           // pointer ids for sticks
    /**
     * Indexed by button bit, so the highest bit used (RTRIG = 17) must stay below the length of
     * 24; the bitmask is derived from this table rather than stored.
     */
    private final int[] owner = new int[24];  // button bit -> pointer id, -1 free
    /**
     * Starts at -1, which buttons() can never return because at most bits 0-23 are set, so the
     * first send() always reaches the native side.
     */
    private int sent = -1;

    public TouchControls(Context c) {
        super(c);
        d = c.getResources().getDisplayMetrics().density;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2f * d);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        Arrays.fill(owner, -1);
        setFocusable(false);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        float R = 30 * d;                       // button radius
        // Centre of the face-button diamond; each face button sits s away from it. With d = 2 on a
        // 2400 px wide view, cx = 2160 and A lands at x = 2284.
        float cx = w - 120 * d, cy = h - 120 * d;
        float s = 62 * d;
        place(0, cx + s, cy, R);                // A right
        place(1, cx, cy + s, R);                // B bottom
        place(2, cx, cy - s, R);                // X top
        place(3, cx - s, cy, R);                // Y left
        place(4, 70 * d, 40 * d, 30 * d);       // L
        place(5, w - 70 * d, 40 * d, 30 * d);   // R
        place(6, 70 * d, 110 * d, 30 * d);      // ZL
        place(7, w - 70 * d, 110 * d, 30 * d);  // ZR
        place(8, w / 2f - 60 * d, 34 * d, 22 * d); // -
        place(9, w / 2f + 60 * d, 34 * d, 22 * d); // +
        float dx = 190 * d, dy = 120 * d, ds = 36 * d;
        place(10, dx, dy - ds, 20 * d); place(11, dx, dy + ds, 20 * d);
        place(12, dx - ds, dy, 20 * d); place(13, dx + ds, dy, 20 * d);

        // The hide/show toggle sits between the minus and plus buttons and is not part of btns.
        toggleX = w / 2f; toggleY = 34 * d; toggleR = 20 * d;

        stickR = 60 * d;
        // Knob positions start at the centres so the sticks draw at rest.
        lcx = lx = 150 * d; lcy = ly = h - 130 * d;
        rcx = rx = w - 300 * d; rcy = ry = h - 70 * d;
        text.setTextSize(18 * d);
    }

    private float toggleX, toggleY, toggleR;

    // i is the index into btns, not the button bit
    private void place(int i, float x, float y, float r) {
        Btn b = btns[i]; b.x = x; b.y = y; b.r = r;
    }

    // ---------- input ----------

    private int buttons() {
        int b = 0;
        for (int i = 0; i < owner.length; i++) if (owner[i] != -1) b |= (1 << i);
        return b;
    }

    private void send() {
        int b = buttons();
        // Offset from centre divided by the ring radius, clamped to -1..1. With d = 2, stickR =
        // 120 px, so a knob 60 px right of centre gives 0.5.
        float lxn = lId == -1 ? 0 : clamp((lx - lcx) / stickR);
        float lyn = lId == -1 ? 0 : clamp((ly - lcy) / stickR);
        // The right ring radius is 0.7 stickR, so the same 60 px offset gives about 0.71 here.
        float rxn = rId == -1 ? 0 : clamp((rx - rcx) / (stickR * 0.7f));
        float ryn = rId == -1 ? 0 : clamp((ry - rcy) / (stickR * 0.7f));
        // Exact comparison against the last values sent suppresses duplicate native calls, such as
        // the second send() that follows release().
        if (b != sent || lxn != sLx || lyn != sLy || rxn != sRx || ryn != sRy) {
            sent = b; sLx = lxn; sLy = lyn; sRx = rxn; sRy = ryn;
            // A missing native method is swallowed so the overlay still works without the native
            // library loaded.
            try { GameActivity.nativeTouchPad(b, lxn, lyn, rxn, ryn); } catch (UnsatisfiedLinkError ignored) {}
        }
    }
    private float sLx, sLy, sRx, sRy;

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Only touchscreen events are handled; anything else returns false so other handlers can
        // take it.
        if ((e.getSource() & InputDevice.SOURCE_TOUCHSCREEN) == 0) return false;
        int action = e.getActionMasked();
        int idx = e.getActionIndex();
        int id = e.getPointerId(idx);
        float x = e.getX(idx), y = e.getY(idx);

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // Toggle button.
            if (dist(x, y, toggleX, toggleY) < toggleR * 1.5f) {
                // Toggling releases every button and stick with the -2 sentinel so nothing stays
                // held while the overlay is hidden.
                hidden = !hidden; release(-2); invalidate(); return true;
            }
            if (hidden) return false; // pass touches to the game when hidden
            press(id, x, y);
            send(); invalidate(); return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (hidden) return false;
            // Every pointer is examined, since one MOVE event carries all active pointers.
            for (int i = 0; i < e.getPointerCount(); i++) {
                int pid = e.getPointerId(i); float px = e.getX(i), py = e.getY(i);
                if (pid == lId) { lx = px; ly = py; }
                else if (pid == rId) { rx = px; ry = py; }
                else {
                    // re-evaluate buttons for this pointer
                    for (int j = 0; j < owner.length; j++) if (owner[j] == pid) owner[j] = -1;
                    Btn hb = hit(px, py);
                    if (hb != null) owner[hb.bit] = pid;
                }
            }
            send(); invalidate(); return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP ||
            action == MotionEvent.ACTION_CANCEL) {
            // Cancel ends every pointer, so it clears all state instead of only the pointer at the
            // action index.
            release(action == MotionEvent.ACTION_CANCEL ? -2 : id);
            send(); invalidate(); return true;
        }
        return true;
    }

    private void press(int id, float x, float y) {
        Btn b = hit(x, y);
        // Buttons take priority over the sticks when a touch falls on both.
        if (b != null) { owner[b.bit] = id; return; }
        // sticks: define by halves if no button hit
        int W = getWidth(), H = getHeight();
        // The left stick floats: a touch in the left 42% of the width and below the top 35%
        // recentres the ring under the finger, and that centre stays after release. The right
        // stick is fixed and only grabs touches within 1.3 stickR of its centre. Each stick holds
        // one pointer at a time.
        if (x < W * 0.42f && y > H * 0.35f && lId == -1) { lId = id; lx = x; lcx = x; ly = y; lcy = y; }
        else if (x > W * 0.42f && dist(x, y, rcx, rcy) < stickR * 1.3f && rId == -1) { rId = id; rx = x; ry = y; }
    }

    private void release(int id) {
        // -2 means release everything; otherwise only entries owned by this pointer are freed,
        // leaving other fingers' buttons held.
        for (int i = 0; i < owner.length; i++) if (owner[i] == id || id == -2) owner[i] = -1;
        // A released knob snaps back to its centre so its axes read 0.
        if (lId == id || id == -2) { lId = -1; lx = lcx; ly = lcy; }
        if (rId == id || id == -2) { rId = -1; rx = rcx; ry = rcy; }
        send();
    }

    private Btn hit(float x, float y) {
        // The hit area is 1.25 times the drawn radius; where areas overlap, the earlier array
        // entry wins.
        for (Btn b : btns) if (dist(x, y, b.x, b.y) < b.r * 1.25f) return b;
        return null;
    }

    private static float dist(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2, dy = y1 - y2; return (float) Math.sqrt(dx * dx + dy * dy);
    }
    private static float clamp(float v) { return v < -1 ? -1 : v > 1 ? 1 : v; }

    // ---------- drawing ----------

    @Override protected void onDraw(Canvas canvas) {
        // The toggle is drawn even when hidden, only fainter, so it can bring the overlay back.
        fill.setColor(Color.argb(hidden ? 60 : 110, 255, 255, 255));
        text.setColor(Color.argb(hidden ? 120 : 220, 0, 0, 0));
        canvas.drawCircle(toggleX, toggleY, toggleR, fill);
        canvas.drawText("◐", toggleX, toggleY + text.getTextSize() / 3f, text);

        if (hidden) return;

        int b = buttons();
        for (Btn btn : btns) {
            // Pressed state comes from the owner table, so the highlighting matches what send()
            // reports.
            boolean on = ((b >> btn.bit) & 1) == 1;
            fill.setColor(on ? Color.argb(170, 255, 200, 60) : Color.argb(80, 255, 255, 255));
            line.setColor(Color.argb(150, 255, 255, 255));
            canvas.drawCircle(btn.x, btn.y, btn.r, fill);
            canvas.drawCircle(btn.x, btn.y, btn.r, line);
            text.setColor(Color.argb(230, 255, 255, 255));
            canvas.drawText(btn.label, btn.x, btn.y + text.getTextSize() / 3f, text);
        }

        // sticks
        line.setColor(Color.argb(120, 255, 255, 255));
        fill.setColor(Color.argb(60, 255, 255, 255));
        canvas.drawCircle(lcx, lcy, stickR, fill); canvas.drawCircle(lcx, lcy, stickR, line);
        fill.setColor(Color.argb(140, 255, 255, 255));
        // The knob is drawn at the clamped offset, so it stays within the ring even when the
        // finger moves farther out.
        canvas.drawCircle(lcx + clamp((lx - lcx) / stickR) * stickR, lcy + clamp((ly - lcy) / stickR) * stickR, stickR * 0.45f, fill);

        fill.setColor(Color.argb(50, 255, 255, 255));
        canvas.drawCircle(rcx, rcy, stickR * 0.7f, fill); canvas.drawCircle(rcx, rcy, stickR * 0.7f, line);
        fill.setColor(Color.argb(120, 255, 255, 255));
        canvas.drawCircle(rcx + clamp((rx - rcx) / (stickR * 0.7f)) * stickR * 0.7f, rcy + clamp((ry - rcy) / (stickR * 0.7f)) * stickR * 0.7f, stickR * 0.3f, fill);
        text.setColor(Color.argb(200, 255, 255, 255));
        canvas.drawText("C", rcx, rcy + text.getTextSize() / 3f, text);
    }

    /**
     * Position and radius are set by place() once the view has a size; the label and bit are fixed
     * at construction.
     */
    private static final class Btn {
        float x, y, r; String label; int bit;
        Btn(String l, int b) { label = l; bit = b; }
    }
}
