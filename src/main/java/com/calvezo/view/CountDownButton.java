/*
 * A button that locks itself for a number of seconds. startCountDown resets to the timeout and
 * posts mTick, which decrements, redraws and reposts itself each second until it reaches zero.
 * showRemaining ties both the enabled state and the text to mRemaining. mLabel is read once, at
 * construction, so text set on the button later is replaced at the next update.
 */
package com.calvezo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that stays disabled while it counts down its timeout in seconds, showing the seconds
 * left beside its label, and becomes clickable at zero.
 */
public class CountDownButton extends Button {

    private static final long TICK_MS = 1000L;

    private final CharSequence mLabel;
    private int mTimeout;
    private int mRemaining;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Example: a timeout of 3 shows "Label (3)" disabled, then (2) and (1), and after
            // three seconds the bare label, enabled.
            mRemaining--;
            showRemaining();
            if (mRemaining > 0) {
                postDelayed(this, TICK_MS);
            }
        }
    };

    public CountDownButton(Context context) {
        this(context, null);
    }

    public CountDownButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public CountDownButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mLabel = getText();
    }

    public void setTimeout(int seconds) {
        mTimeout = seconds;
    }

    public int getTimeout() {
        return mTimeout;
    }

    /**
     * Stops any countdown and shows the full timeout.
     */
    public void reset() {
        // Cancelling first keeps a restart from leaving two ticks posted, which would count down
        // twice as fast.
        cancelCountDown();
        // A negative timeout counts as zero, which leaves the button enabled.
        mRemaining = Math.max(0, mTimeout);
        showRemaining();
    }

    /**
     * Counts down from the current timeout, one second a step.
     */
    public void startCountDown() {
        reset();
        if (mRemaining > 0) {
            postDelayed(mTick, TICK_MS);
        }
    }

    public void cancelCountDown() {
        removeCallbacks(mTick);
    }

    private void showRemaining() {
        setEnabled(mRemaining <= 0);
        setText(mRemaining > 0 ? mLabel + " (" + mRemaining + ")" : mLabel);
    }
}
