/*
 * Robolectric test showing that key presses sent through FragmentUtils reach a FragmentKeyPress
 * fragment nested inside a plain fragment's child manager. The returned flag is that fragment's
 * own answer. It also checks that getFilteredFragments sees only the given manager's direct
 * fragments. Each transaction is executed at once so that its fragment exists before the next
 * step.
 */
package com.calvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FragmentUtilsTest {

    public static class KeyFragment extends Fragment implements FragmentUtils.FragmentKeyPress {
        /**
         * Counts every delivery, consumed or not, so the test can check how many dispatches
         * arrived.
         */
        int mKeys;

        @Override
        public boolean onKeyPress(int keyCode, KeyEvent event) {
            mKeys++;
            // Consumes only the search key, so the dispatch result tells search apart from any
            // other key.
            return keyCode == KeyEvent.KEYCODE_SEARCH;
        }
    }

    @Test
    public void keysReachNestedKeyFragmentsAndReportWhetherConsumed() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment parent = new Fragment();
        fm.beginTransaction().add(parent, "parent").commit();
        // commit only schedules the transaction; executing it now puts the parent in the manager
        // before its child manager is used.
        fm.executePendingTransactions();
        KeyFragment child = new KeyFragment();
        parent.getChildFragmentManager().beginTransaction().add(child, "child").commit();
        parent.getChildFragmentManager().executePendingTransactions();

        KeyEvent search = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH);
        assertTrue(FragmentUtils.onKeyPress(fm, KeyEvent.KEYCODE_SEARCH, search));
        assertTrue(FragmentUtils.onKeyLongPress(fm, KeyEvent.KEYCODE_SEARCH, search));
        assertFalse(FragmentUtils.onKeyPress(fm, KeyEvent.KEYCODE_A,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Three deliveries: the press and long press of search, plus the unconsumed A. So the
        // long-press path also ends in onKeyPress.
        assertEquals(3, child.mKeys);

        // the lookup by type covers this manager's own fragments only
        assertEquals(Collections.singleton(parent), FragmentUtils.getFilteredFragments(fm, Fragment.class));
        // The KeyFragment lives in the parent's child manager, so filtering the top manager by its
        // type finds nothing.
        assertTrue(FragmentUtils.getFilteredFragments(fm, KeyFragment.class).isEmpty());
    }
}
