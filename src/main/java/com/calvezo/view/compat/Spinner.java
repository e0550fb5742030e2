/*
 * Hosts one child spinner that fills this FrameLayout and forwards its selection events to a
 * single caller-supplied listener. createSpinner first builds the support library's SpinnerCompat
 * by reflection and registers mCompatListener on it. If that construction fails, it falls back to
 * a TintSpinner wired to mNativeListener. Both internal listeners read mOnItemSelectedListener
 * only when an event arrives, so the caller's listener may be set before or after the child
 * exists. setAdapter also goes through reflection because the child's concrete type is known only
 * at runtime.
 */
package com.calvezo.view.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.internal.widget.AdapterViewCompat;
import android.support.v7.internal.widget.TintManager;
import android.support.v7.internal.widget.TintTypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.SpinnerAdapter;

import com.calvezo.view.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A thin wrapper around android.widget.Spinner which overrides onItemSelectedListener
 * to notify about selection changes not only in AdapterView but in AdapterViewCompat too.
 *
 * See {@link android.widget.Spinner} for details.
 */
public class Spinner extends FrameLayout {

    private static final String TAG = "Spinner";

    /**
     * Assigned in createSpinner and held as a plain View, because the two possible child types
     * share no spinner type that this class uses.
     */
    private View mSpinner; // Can be either AppCompat Spinner or our TintSpinner.

    /**
     * May be null, in which case both internal listeners drop the event.
     */
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener;
    /**
     * Registered only on the TintSpinner fallback, and passes the platform AdapterView parent
     * through unchanged.
     */
    private final android.widget.AdapterView.OnItemSelectedListener mNativeListener =
            new android.widget.AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onItemSelected(parent, view, position, id);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onNothingSelected(parent);
            }
        }

    };
    /**
     * Registered only on the reflectively built SpinnerCompat. Its parent is an AdapterViewCompat,
     * which a platform listener cannot accept, so null is forwarded as the parent.
     */
    private final AdapterViewCompat.OnItemSelectedListener mCompatListener =
            new AdapterViewCompat.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterViewCompat<?> parent, View view, int position,
                                   long id) {
            if (mOnItemSelectedListener != null) {
                // TODO: parent!!!
                mOnItemSelectedListener.onItemSelected(null, view, position, id);
            }
        }

        @Override
        public void onNothingSelected(AdapterViewCompat<?> parent) {
            if (mOnItemSelectedListener != null) {
                // TODO: parent!!!
                mOnItemSelectedListener.onNothingSelected(null);
            }
        }
    };

    public Spinner(Context context) {
        this(context, null);
    }

    public Spinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Spinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Spinner, defStyle, 0);
        // Without the attribute, mode -1 (MODE_THEME) lets the spinner take the theme's mode.
        int mode = a.getInt(R.styleable.Spinner_spinnerMode, -1);
        // The raw attrs also go to the child, which reads its own styled attributes from them.
        createSpinner(context, attrs, mode);
        a.recycle();
    }

    private void createSpinner(Context context, AttributeSet attrs, int mode) {
        try {
            // If the class is absent at runtime, the ClassNotFoundException below is logged and
            // the TintSpinner fallback is used.
            Class<?> spinnerCompat = Class.forName("android.support.v7.internal.widget.SpinnerCompat");
            Constructor<?> constructor = spinnerCompat.getDeclaredConstructor(Context.class,
                    AttributeSet.class, int.class, int.class);
            // getDeclaredConstructor can return a non-public constructor, and setAccessible allows
            // invoking it anyway.
            constructor.setAccessible(true);
            // Arguments are passed in the order context, attrs, default style attribute, then
            // spinner mode.
            mSpinner = (View) constructor.newInstance(context, attrs, android.R.attr.spinnerStyle, mode);
            // Register the compat listener through reflection.
            Method setListener = mSpinner.getClass().getMethod("setOnItemSelectedListener",
                    AdapterViewCompat.OnItemSelectedListener.class);
            setListener.invoke(mSpinner, mCompatListener);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "SpinnerCompat.createSpinner", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "SpinnerCompat.createSpinner", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "SpinnerCompat.createSpinner", e);
        } catch (InstantiationException e) {
            Log.e(TAG, "SpinnerCompat.createSpinner", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "SpinnerCompat.createSpinner", e);
        }
        // Still null only if the SpinnerCompat instance was never created.
        if (mSpinner == null) {
            android.widget.Spinner spinner;
            // The constructor that takes a mode exists only from Honeycomb on. Older platforms use
            // the three-argument form, and the mode read from attributes is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                spinner = new TintSpinner(context, attrs, android.R.attr.spinnerStyle, mode);
            } else {
                spinner = new TintSpinner(context, attrs, android.R.attr.spinnerStyle);
            }
            spinner.setOnItemSelectedListener(mNativeListener);
            mSpinner = spinner;
        }
        // Whichever child is built, it always gets the action_bar_spinner id.
        mSpinner.setId(R.id.action_bar_spinner);
        addView(mSpinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(SpinnerAdapter adapter) {
        if (mSpinner == null) {
            Log.w(TAG, "Spinner is null, cannot set adapter.");
        } else {
            try {
                // getMethod finds a public setAdapter(SpinnerAdapter) on the child's runtime
                // class, so one call serves either child type. On failure the error is only logged
                // and no adapter is set.
                Method method = mSpinner.getClass().getMethod("setAdapter", SpinnerAdapter.class);
                method.invoke(mSpinner, adapter);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "SpinnerCompat.setAdapter", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "SpinnerCompat.setAdapter", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "SpinnerCompat.setAdapter", e);
            }
        }
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        // Takes effect from the next event onward, since neither internal listener caches this
        // value.
        mOnItemSelectedListener = listener;
    }

    /**
     * An inner (non-static) class, so it is created only from an enclosing Spinner instance, as
     * createSpinner does.
     */
    private class TintSpinner extends android.widget.Spinner {

        private TintManager mTintManager;

        public TintSpinner(Context context) {
            this(context, null);
        }

        public TintSpinner(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public TintSpinner(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            applyTint(context, attrs, defStyle);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public TintSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
            super(context, attrs, defStyleAttr, mode);

            applyTint(context, attrs, defStyleAttr);
        }

        private void applyTint(Context context, AttributeSet attrs, int defStyle) {
            // Reading through TintTypedArray lets the background drawable come back tinted for the
            // theme, and gives access to the tint manager used later for popup backgrounds.
            final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                    R.styleable.Spinner, defStyle, 0);

            // Apply the (possibly tinted) background from the attributes
            setBackgroundDrawable(a.getDrawable(R.styleable.Spinner_android_background));

            // Captured before recycle so setPopupBackgroundResource can resolve tinted drawables
            // after the attribute array is released.
            mTintManager = a.getTintManager();

            a.recycle();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void setPopupBackgroundResource(int resId) {
            // Use the tinted drawable when a tint manager is available
            if (mTintManager == null) {
                // Without a tint manager, the popup background falls back to an untinted resource
                // lookup.
                setPopupBackgroundDrawable(getContext().getResources().getDrawable(resId));
            } else {
                setPopupBackgroundDrawable(mTintManager.getDrawable(resId));
            }
        }
    }
}
