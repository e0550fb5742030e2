/*
 * Applies the support library's all-caps transformation. It replaces any transformation method
 * already set on the view, such as one that masks a password.
 */
package com.calvezo.view.util;

import android.support.v7.internal.text.AllCapsTransformationMethod;
import android.widget.TextView;

/**
 * TextView helpers.
 */
public final class TextViewUtils {

    private TextViewUtils() {
    }

    /**
     * Shows the text in capitals, like android:textAllCaps, on every platform version.
     */
    public static void setAllCaps(TextView textView) {
        textView.setTransformationMethod(new AllCapsTransformationMethod(textView.getContext()));
    }
}
