/*
 * On platforms older than Lollipop, an indeterminate bar gets its drawable replaced by a
 * CircularAnimatedDrawable colored from the theme's colorControlActivated attribute. Its stroke
 * width starts at 4 dp and can be overridden by the borderWidth attribute.
 */
package com.calvezo.view.compat;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.calvezo.view.R;
import com.calvezo.view.drawable.CircularAnimatedDrawable;
import com.calvezo.view.util.ThemeUtils;

/**
 * A thin wrapper around android.widget.ProgressBar which adds Material theming
 * to indeterminate progress bar before Lollipop.
 */
public class ProgressBar extends android.widget.ProgressBar {

    /**
     * Given in density-independent pixels and converted at construction, so 4 dp becomes 12 px at
     * a display density of 3.
     */
    private static final int DEFAULT_MATERIAL_BORDER_WIDTH = 4; // DP

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Create indeterminate progress bar with color from theme if running on old platform
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && isIndeterminate()) {
            int color = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
            // A resolved color of 0 counts as no theme value, and the platform's own indeterminate
            // drawable is kept.
            if (color != 0) {
                float borderWidth = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, DEFAULT_MATERIAL_BORDER_WIDTH, getResources()
                        .getDisplayMetrics());
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBarCompat,
                                                              defStyle, 0);
                // A borderWidth from XML or the style replaces the dp default computed above.
                borderWidth = a.getDimension(R.styleable.ProgressBarCompat_borderWidth,
                                             borderWidth);
                a.recycle();
                setIndeterminateDrawable(new CircularAnimatedDrawable(color, borderWidth));
            }
        }
    }

}
