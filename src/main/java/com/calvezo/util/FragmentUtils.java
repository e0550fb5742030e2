/*
 * Routes key events from an activity through its fragment tree and finds fragments by type. Both
 * public paths start from getAddedFragments, which turns a possibly null manager into an ordered
 * set of the fragments currently added to it. onKeyPress walks that set depth first: it asks each
 * FragmentKeyPress fragment, then descends into that fragment's child manager, and stops at the
 * first fragment that consumes the key. onKeyLongPress reuses that walk unchanged.
 * getFilteredFragments looks at one level only, never at children.
 */
package com.calvezo.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment helpers: key dispatch from an activity to its fragments and lookups by type.
 */
public final class FragmentUtils {

    /**
     * Implemented by fragments that handle the keys their activity receives.
     */
    public interface FragmentKeyPress {
        /**
         * @return true when the key is consumed
         */
        boolean onKeyPress(int keyCode, KeyEvent event);
    }

    private FragmentUtils() {
    }

    /**
     * Passes a key to the added fragments implementing {@link FragmentKeyPress}, nested ones
     * included, until one consumes it.
     *
     * @return true when a fragment consumed the key
     */
    public static boolean onKeyPress(FragmentManager fragmentManager, int keyCode, KeyEvent event) {
        // A fragment is asked before its children, and a parent that consumes the key hides it
        // from them. With fragments A (child A1) and B, the order is A, A1, B.
        for (Fragment fragment : getAddedFragments(fragmentManager)) {
            if (fragment instanceof FragmentKeyPress
                    && ((FragmentKeyPress) fragment).onKeyPress(keyCode, event)) {
                return true;
            }
            // Recurses even when the fragment doesn't implement the interface, so a plain
            // container fragment still passes keys to its children.
            if (onKeyPress(fragment.getChildFragmentManager(), keyCode, event)) {
                return true;
            }
        }
        // Also the result for a null manager or one with no added fragments.
        return false;
    }

    /**
     * A long press goes the same way as a press; the event tells them apart.
     */
    public static boolean onKeyLongPress(FragmentManager fragmentManager, int keyCode, KeyEvent event) {
        return onKeyPress(fragmentManager, keyCode, event);
    }

    /**
     * @return the fragments added to this manager that are instances of the given type
     */
    public static <T> Set<Fragment> getFilteredFragments(FragmentManager fragmentManager, Class<T> type) {
        // LinkedHashSet keeps the manager's order, so callers iterating the result see fragments
        // in the order they were added.
        final Set<Fragment> result = new LinkedHashSet<>();
        for (Fragment fragment : getAddedFragments(fragmentManager)) {
            if (type.isInstance(fragment)) {
                result.add(fragment);
            }
        }
        return result;
    }

    private static Set<Fragment> getAddedFragments(FragmentManager fragmentManager) {
        final Set<Fragment> added = new LinkedHashSet<>();
        // getFragments can hold null slots, and a null manager yields an empty set instead of an
        // exception.
        final List<Fragment> fragments = fragmentManager != null ? fragmentManager.getFragments() : null;
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isAdded()) {
                    added.add(fragment);
                }
            }
        }
        return added;
    }
}
