package com.calvezo.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Simple {@code ImageView} extension with measuring and size checking ability.
 */
public class MeasuredImageView extends ImageView {

    /**
     * Listener that notify when image view performed measure based on some view parent size or
     * exact values.
     */
    public interface OnSizeMeasuredListener {
        /**
         * Listener that notify when image view performed measure based on some view parent size or
         * exact values.
         * @param view target view.
         * @param width view maximum width.
         * @param height view maximum height.
         */
        void onSizeMeasured(ImageView view, int width, int height);
    }

    private OnSizeMeasuredListener mOnSizeMeasuredListener;

    public MeasuredImageView(Context context) {
        super(context);
    }

    public MeasuredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasuredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        checkSize();
    }

    public void setOnSizeMeasuredListener(OnSizeMeasuredListener listener) {
        mOnSizeMeasuredListener = listener;
        // Checks right away, so a view that is already measured reports now instead of waiting for
        // the next measure pass.
        checkSize();
    }

    /**
     * Notifies the listener at most once per registration, and only after both measured sizes are
     * positive. It caps the max width at the measured width and reports the size inside the
     * padding.
     */
    private void checkSize() {
        if (null != mOnSizeMeasuredListener) {
            final int width = getMeasuredWidth();
            final int height = getMeasuredHeight();
            if (width > 0 && height > 0) {
                final OnSizeMeasuredListener listener = mOnSizeMeasuredListener;
                // Cleared before setMaxWidth and the callback, so a measure pass they trigger
                // finds no listener and this registration fires only once.
                mOnSizeMeasuredListener = null;
                setMaxWidth(width);
                // Content size excludes padding: for example, width 300 with left and right
                // padding of 10 each gives 280.
                final int paddingWidth = width - (getPaddingLeft() + getPaddingRight());
                final int paddingHeight = height - (getPaddingTop() + getPaddingBottom());
                listener.onSizeMeasured(this, paddingWidth, paddingHeight);
            }
        }
    }

}
