/*
 * ImageView subclass that adds no behavior of its own. Its three constructors pass straight to
 * ImageView's, so it can be built from code or inflated from layout XML, with or without a default
 * style attribute.
 */
package com.calvezo.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button inside a list row (the TV guide's record and play buttons). It takes clicks
 * of its own and leaves the row's clicks to the list.
 */
public class ListImageView extends ImageView {

    public ListImageView(Context context) {
        super(context);
    }

    public ListImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
