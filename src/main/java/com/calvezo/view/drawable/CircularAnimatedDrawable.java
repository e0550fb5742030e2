/*
 * Draws a spinner from elapsed time alone: draw computes the arc's start angle and sweep from the
 * milliseconds since start. start schedules mFrame, which invalidates and reschedules itself every
 * 16 ms while running, and stop unschedules it. Scheduling goes through the drawable's callback,
 * so with no callback set the arc is drawn but doesn't move.
 */
package com.calvezo.view.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A Material-style indeterminate progress: an arc that turns round while it grows and shrinks.
 */
public class CircularAnimatedDrawable extends Drawable implements Animatable {

    private static final long ROTATION_PERIOD_MS = 2000L;
    private static final long SWEEP_PERIOD_MS = 1400L;
    private static final long FRAME_MS = 16L;
    private static final float MIN_SWEEP = 30f;
    private static final float MAX_SWEEP = 270f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mBorderWidth;
    private final RectF mArcBounds = new RectF();
    private boolean mRunning;
    private long mStartTime;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
            if (mRunning) {
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
            }
        }
    };

    public CircularAnimatedDrawable(int color, float borderWidth) {
        mBorderWidth = borderWidth;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(borderWidth);
        mPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        final long elapsed = SystemClock.uptimeMillis() - mStartTime;
        // One full turn every 2 s; for example, 500 ms gives 90°.
        final float rotation = 360f * (elapsed % ROTATION_PERIOD_MS) / ROTATION_PERIOD_MS;
        final float phase = (float) (elapsed % SWEEP_PERIOD_MS) / SWEEP_PERIOD_MS;
        // Growth rises from 0 to 1 over the first half of each 1.4 s cycle and falls back over the
        // second half. Example: at 350 ms the phase is 0.25 and growth is 0.5, so the sweep is 30
        // + 240 × 0.5 = 150°. At 700 ms the sweep reaches the full 270°.
        final float growth = phase < 0.5f ? phase * 2f : (1f - phase) * 2f;
        canvas.drawArc(mArcBounds, rotation, MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * growth, false, mPaint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The stroke is drawn centred on the arc; insetting by half the stroke width plus half a
        // pixel keeps it inside the bounds.
        final float inset = mBorderWidth / 2f + 0.5f;
        mArcBounds.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
    }

    @Override
    public void start() {
        // A second start while running keeps the original timing and avoids scheduling a second
        // frame loop.
        if (!mRunning) {
            mRunning = true;
            mStartTime = SystemClock.uptimeMillis();
            scheduleSelf(mFrame, mStartTime + FRAME_MS);
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        mRunning = false;
        unscheduleSelf(mFrame);
        // Redraws once more so the arc shows where it stopped.
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the canvas around the arc stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
