/*
 * Reads colours from the current theme, and on older platforms uses colorPrimary to recolour the
 * platform's over-scroll drawables.
 */
package com.calvezo.view.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;

import com.calvezo.view.R;

/**
 * Theme helpers.
 */
public final class ThemeUtils {

    private static final String[] GLOW_DRAWABLES = {"overscroll_glow", "overscroll_edge"};

    private ThemeUtils() {
    }

    /**
     * Before Lollipop, tints the platform's over-scroll glow with the theme's colorPrimary (later
     * platforms do it themselves).
     */
    public static void applyGlowEffect(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        final int color = getThemeAttrColor(activity, R.attr.colorPrimary);
        // A theme without colorPrimary returns 0; a fully transparent colour also stops here.
        if (color == 0) {
            return;
        }
        final Resources resources = activity.getResources();
        for (String name : GLOW_DRAWABLES) {
            // Looked up by name because these aren't public resources; an id of 0 means this
            // platform lacks the drawable.
            final int id = resources.getIdentifier(name, "drawable", "android");
            if (id != 0) {
                // The filter is set on an instance that isn't mutated, so it lands on state shared
                // with other instances of the same resource. That is how scrolling views pick up
                // the tint.
                resources.getDrawable(id).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * @return the colour the context's theme gives the attribute, or 0 when it gives none
     */
    public static int getThemeAttrColor(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            // Recycled in finally so the array returns to the pool even if getColor throws.
            a.recycle();
        }
    }
}
