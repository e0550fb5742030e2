/*
 * Replaces the typeface of every instance with Roboto Regular while keeping any bold or italic
 * style set in XML or by the theme style. The font is loaded from assets on first use and held in
 * a static field for the life of the process.
 */
package com.calvezo.view.roboto;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * A TextView in the Roboto font, loaded once from the app's assets.
 */
public class TextView extends android.widget.TextView {

    private static final String FONT_PATH = "fonts/Roboto-Regular.ttf";

    private static Typeface sTypeface;

    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Skipped in the layout editor preview.
        if (!isInEditMode()) {
            final Typeface current = getTypeface();
            setTypeface(getRoboto(context), current != null ? current.getStyle() : Typeface.NORMAL);
        }
    }

    /**
     * synchronized so concurrent first uses load the asset only once; the application context
     * keeps the cached typeface from holding on to an activity.
     */
    private static synchronized Typeface getRoboto(Context context) {
        if (sTypeface == null) {
            sTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_PATH);
        }
        return sTypeface;
    }
}
