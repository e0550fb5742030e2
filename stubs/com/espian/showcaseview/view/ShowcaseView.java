/*
 * Stand-in for the ShowcaseView library's overlay (no served artifact has the
 * com.espian.showcaseview.view package): a plain translucent overlay on the activity's window
 * with a ring round the target and the title and text beside it. A tap hides it. It tells its
 * OnShowcaseEventListener when it is shown and hidden.
 */
package com.espian.showcaseview.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dims the activity's whole window, draws a ring round the target and places the title and text
 * below or above it, then hides on any tap. Unlike the ShowcaseView library, which clears a
 * see-through hole over the target, this stub dims the target along with everything else and only
 * draws a ring round it.
 */
public class ShowcaseView extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xB0000000;
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    private final Activity mActivity;
    private final View mTarget;
    private final ShowcaseOptions mOptions;
    private final OnShowcaseEventListener mListener;
    private final LinearLayout mTextBlock;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] mTargetRect = new int[4];
    private boolean mShown;

    public ShowcaseView(Activity activity, View target, CharSequence title, CharSequence text,
                        ShowcaseOptions options, OnShowcaseEventListener listener) {
        super(activity);
        mActivity = activity;
        mTarget = target;
        mOptions = options;
        mListener = listener;
        final float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(3 * density);
        mRingPaint.setColor(TEXT_COLOR);
        setWillNotDraw(false);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        mTextBlock = new LinearLayout(activity);
        mTextBlock.setOrientation(LinearLayout.VERTICAL);
        final int padding = Math.round(16 * density);
        mTextBlock.setPadding(padding, padding, padding, padding);
        addText(title, 20, Typeface.BOLD);
        addText(text, 16, Typeface.NORMAL);
        addView(mTextBlock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void addText(CharSequence value, int sizeSp, int style) {
        if (value != null) {
            final TextView view = new TextView(getContext());
            view.setText(value);
            view.setTextSize(sizeSp);
            view.setTextColor(TEXT_COLOR);
            view.setTypeface(null, style);
            mTextBlock.addView(view);
        }
    }

    /** Adds the overlay to the activity's window, fading it in. */
    public void show() {
        if (mShown) {
            return;
        }
        mShown = true;
        ((ViewGroup) mActivity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        startFade(0f, 1f, mOptions != null ? mOptions.getFadeInDuration() : 0);
        if (mListener != null) {
            mListener.onShowcaseViewShow(this);
        }
    }

    /** Fades the overlay out and removes it from the window. */
    public void hide() {
        if (!mShown) {
            return;
        }
        mShown = false;
        if (mListener != null) {
            mListener.onShowcaseViewHide(this);
        }
        final int duration = mOptions != null ? mOptions.getFadeOutDuration() : 0;
        startFade(1f, 0f, duration);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                clearAnimation();
                final ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(ShowcaseView.this);
                }
                if (mListener != null) {
                    mListener.onShowcaseViewDidHide(ShowcaseView.this);
                }
            }
        }, duration);
    }

    private void startFade(float from, float to, int duration) {
        final AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // target bounds relative to this overlay: left, top, right, bottom
        final int[] own = new int[2];
        final int[] target = new int[2];
        getLocationInWindow(own);
        mTarget.getLocationInWindow(target);
        mTargetRect[0] = target[0] - own[0];
        mTargetRect[1] = target[1] - own[1];
        mTargetRect[2] = mTargetRect[0] + mTarget.getWidth();
        mTargetRect[3] = mTargetRect[1] + mTarget.getHeight();
        // the text goes below a target in the upper half, above one in the lower half
        final int height = mTextBlock.getMeasuredHeight();
        final int textTop = (mTargetRect[1] + mTargetRect[3]) / 2 < (bottom - top) / 2
                ? mTargetRect[3] : mTargetRect[1] - height;
        mTextBlock.layout(0, textTop, right - left, textTop + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        final float radius = Math.max(mTarget.getWidth(), mTarget.getHeight())
                * (mOptions != null ? mOptions.getScale() : 1f) + mRingPaint.getStrokeWidth();
        canvas.drawCircle((mTargetRect[0] + mTargetRect[2]) / 2f, (mTargetRect[1] + mTargetRect[3]) / 2f,
                radius, mRingPaint);
    }
}
