/*
 * Stand-in for appcompat-v7's internal AdapterViewCompat (removed from appcompat 22.1; the build
 * uses 23.0.1). Only the listener type that com.calvezo.view.compat.Spinner names is here: no
 * SpinnerCompat exists, so Spinner falls back to its platform spinner and never calls it.
 */
package android.support.v7.internal.widget;

import android.view.View;
import android.widget.Adapter;

/**
 * Unlike appcompat's class, which extends ViewGroup, this stub extends only Object.
 */
public abstract class AdapterViewCompat<T extends Adapter> {

    public interface OnItemSelectedListener {
        void onItemSelected(AdapterViewCompat<?> parent, View view, int position, long id);

        void onNothingSelected(AdapterViewCompat<?> parent);
    }
}
