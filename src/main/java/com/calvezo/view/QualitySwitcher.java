/*
 * A two-button toggle built in code: the constructor adds LOW, then HIGH, as text views and
 * selects HIGH. Each button's click listener holds its own quality. When that quality isn't
 * already chosen, the listener calls setButtonSelected and then notifies the listener;
 * setButtonSelected on its own never notifies. mSelected holds the current quality and drives both
 * the selected flags and the background colours.
 */
package com.calvezo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Two buttons, LOW and HIGH quality; one is selected. A click on the other one selects it and
 * tells the listener.
 */
public class QualitySwitcher extends LinearLayout {

    public static final int LOW = 0;
    public static final int HIGH = 1;

    public interface OnChangeQualityListener {
        void onChangeQuality(int quality);
    }

    private static final int COLOR_SELECTED = 0xFF1E88E5;
    private static final int COLOR_NORMAL = 0xFF424242;

    private final TextView mButtonLow;
    private final TextView mButtonHigh;
    private OnChangeQualityListener mListener;
    /**
     * -1 matches neither quality until the constructor makes its selection.
     */
    private int mSelected = -1;

    public QualitySwitcher(Context context) {
        this(context, null);
    }

    public QualitySwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mButtonLow = addButton(context, R.string.quality_switcher_low, LOW);
        mButtonHigh = addButton(context, R.string.quality_switcher_high, HIGH);
        // Runs before any listener can be set, so the initial HIGH is never reported.
        setButtonSelected(HIGH);
    }

    private TextView addButton(Context context, int textRes, final int quality) {
        final TextView button = new TextView(context);
        // 8 dp in pixels: with a density of 2 that is 16 px at the sides and 8 px at top and
        // bottom.
        final int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding / 2, padding, padding / 2);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(0xFFFFFFFF);
        button.setText(textRes);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the already selected button does nothing.
                if (mSelected != quality) {
                    setButtonSelected(quality);
                    if (mListener != null) {
                        mListener.onChangeQuality(quality);
                    }
                }
            }
        });
        addView(button);
        return button;
    }

    public void setOnChangeQualityListener(OnChangeQualityListener listener) {
        mListener = listener;
    }

    public void setButtonLowText(String text) {
        mButtonLow.setText(text);
    }

    public void setButtonHighText(String text) {
        mButtonHigh.setText(text);
    }

    public void setButtonSelected(int quality) {
        // Any value other than LOW or HIGH clears both buttons.
        mSelected = quality;
        mButtonLow.setSelected(quality == LOW);
        mButtonHigh.setSelected(quality == HIGH);
        mButtonLow.setBackgroundColor(quality == LOW ? COLOR_SELECTED : COLOR_NORMAL);
        mButtonHigh.setBackgroundColor(quality == HIGH ? COLOR_SELECTED : COLOR_NORMAL);
    }
}
