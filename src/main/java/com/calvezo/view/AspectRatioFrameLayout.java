/*
 * Measures itself from the parent's width alone, except in fullscreen, where it takes both offered
 * sizes. It passes exact specs down, so children see the fixed box.
 */
package com.calvezo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that fills the space its parent offers in fullscreen, and otherwise takes the offered
 * width with a 16:9 height.
 */
public class AspectRatioFrameLayout extends FrameLayout {

    private static final float ASPECT_RATIO = 16f / 9f;

    private boolean mFullscreen;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFullscreen(boolean fullscreen) {
        if (mFullscreen != fullscreen) {
            mFullscreen = fullscreen;
            // Only a real change requests layout.
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // The spec modes are ignored, so even an UNSPECIFIED size is used as given. Example: a
        // width of 1080 gives 1080 / 1.777… = 607.5, which rounds to 608.
        final int height = mFullscreen
                ? MeasureSpec.getSize(heightMeasureSpec)
                : Math.round(width / ASPECT_RATIO);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
