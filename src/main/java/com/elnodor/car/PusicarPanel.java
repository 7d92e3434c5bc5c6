/*
 * Tracks which source a right-side slide-out menu has selected and turns raw touch events into an
 * animated open/close state plus an owner code telling the caller where the gesture goes. touch()
 * fixes the owner on ACTION_DOWN and keeps returning it until UP or CANCEL. progress() eases
 * toward the target that setOpen records. touch, progress, reset and returnToAA all lock the same
 * instance, while source is volatile and is read without the lock.
 */
package com.elnodor.car;

import android.view.MotionEvent;

/** Pusicar right-side source menu and its touch handling. */
public final class PusicarPanel {
    /**
     * CONSUME has the value 1, the same as SETTINGS. touch returns these constants as the
     * gesture's owner code, and CONSUME means the panel keeps the gesture.
     */
    public static final int AA = 0, SETTINGS = 1, FRONT = 2, SURROUND = 3, UKLON = 4, TV = 5, YOUTUBE = 6, CONSUME = 1;
    public static final int ITEM_COUNT = 6;
    public static final float ITEM_HEIGHT = 64f, ITEM_GAP = 8f, MENU_TOP = 118f;
    /**
     * Maps a menu row index to the source it selects, so row 0 picks TV and row 5 picks UKLON. AA
     * is not listed, so it is reached only by closing the menu.
     */
    private static final int[] MENU_MODES = { TV, YOUTUBE, SURROUND, FRONT, SETTINGS, UKLON };

    private volatile int source = AA;
    private int pressed = -1;
    private boolean open, down;
    private float downX, downY, from, progress, target;
    private long animationStart;
    private int owner;

    public void reset() { synchronized (this) { down = open = false; source = AA; from = target = progress = 0f; animationStart = 0; owner = AA; pressed = -1; } }
    public void returnToAA(long now) { synchronized (this) { source = AA; setOpen(false, now); } }
    public int source() { return source; }

    public static float panelWidth(float width) { return Math.min(126f, width * 0.38f); }

    /**
     * Rows are 72 units apart: row 0 starts at 118 and row 5 at 118 + 5*72 = 478, so menuBottom is
     * 542.
     */
    public static float menuItemTop(int index) { return MENU_TOP + index * (ITEM_HEIGHT + ITEM_GAP); }
    public static float menuBottom() { return menuItemTop(ITEM_COUNT - 1) + ITEM_HEIGHT; }

    /**
     * Returns -1 when y lies outside every row, including the 8-unit gaps between rows.
     */
    private static int itemAt(float y) {
        for (int i = 0; i < ITEM_COUNT; i++) { float top = menuItemTop(i); if (y >= top && y <= top + ITEM_HEIGHT) return i; }
        return -1;
    }

    public synchronized float progress(long now) {
        // time runs from 1 down to 0 over the 220 ms after animationStart and is clamped outside
        // that window. With cubic ease-out, 110 ms in gives time 0.5 and eased 0.875.
        float time = 1f - Math.min(1f, Math.max(0f, (now - animationStart) / 220f));
        float eased = 1f - time * time * time;
        return progress = from + (target - from) * eased;
    }

    private void setOpen(boolean value, long now) {
        // Starts from the currently shown value, so reversing mid-animation continues from where
        // it is instead of jumping.
        from = progress(now);
        target = value ? 1f : 0f;
        animationStart = now;
        open = value;
    }

    public synchronized int touch(int action, float x, float y, float width, long now) {
        // Non-finite coordinates are swallowed without changing any gesture state.
        if (Float.isNaN(x) || Float.isNaN(y) || Float.isInfinite(x) || Float.isInfinite(y)) return CONSUME;
        if (action == MotionEvent.ACTION_DOWN) {
            // A second DOWN while a gesture is held returns the existing owner unchanged.
            if (down) return owner;
            down = true; downX = x; downY = y; pressed = -1;
            // The logo hit zone is the rightmost 52 units for y between 316 and 404.
            boolean logo = x >= width - 52f && y >= 316f && y <= 404f;
            if (open || logo) {
                owner = CONSUME;
                // A row press counts only inside the panel, from 12 units right of its left edge
                // to 10 units short of the right edge.
                if (open && x >= width - panelWidth(width) + 12f && x <= width - 10f) pressed = itemAt(y);
            } else owner = source == AA ? AA : (source == UKLON ? SURROUND : FRONT);
        }
        // Events with no tracked DOWN are consumed.
        if (!down) return CONSUME;
        // Taken before the UP handling, so the last event reports the same owner the gesture
        // started with.
        int claim = owner;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (action == MotionEvent.ACTION_UP && owner == CONSUME) {
                float deltaX = x - downX, deltaY = y - downY;
                // A tap that began on the logo opens a closed panel. On an open panel, the menu
                // closes and the source resets to AA after a swipe right of more than 70 units, or
                // a press that began left of the panel, above 94, or below menuBottom + 24 (566).
                if (!open) setOpen(true, now);
                else if (deltaX > 70f || downX < width - panelWidth(width) || downY < 94f || downY > menuBottom() + 24f) { source = AA; setOpen(false, now); }
                else if (Math.abs(deltaX) < 24f && Math.abs(deltaY) < 24f) {
                    int item = itemAt(y);
                    // A near-still tap selects a row only if it lifts on the row it pressed, for
                    // example row 1 gives YOUTUBE. Otherwise a tap in the wider logo band (292 to
                    // 428) just closes the menu.
                    if (pressed >= 0 && item == pressed) { source = MENU_MODES[pressed]; setOpen(false, now); }
                    else if (x >= width - 52f && y >= 292f && y <= 428f) setOpen(false, now);
                }
            }
            // Cleared on both UP and CANCEL, so the next DOWN starts a fresh gesture.
            down = false; pressed = -1;
        }
        return claim;
    }
}
