/*
 * Robolectric tests of CountDownButton, which counts seconds down on the main looper, plus one
 * test of the compat Spinner. setTimeout and reset arm the button: it is disabled when the timeout
 * is non-zero and enabled at once for zero. startCountDown then ticks once a second, adding the
 * remaining seconds in parentheses to the label. At zero the button shows the bare label and is
 * enabled. cancelCountDown stops the ticks and leaves the button disabled.
 */
package com.calvezo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvezo.view.compat.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CountDownButtonTest {

    @Test
    public void countsDownDisabledAndIsClickableAtZero() {
        // the label comes from the layout, as android:text
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CountDownButton button = new CountDownButton(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Skip").build());
        activity.setContentView(button);
        button.setTimeout(3);
        button.reset();
        assertFalse(button.isEnabled());

        button.startCountDown();
        // the caller zeroes the timeout once started; the countdown goes on
        button.setTimeout(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One of the three seconds has passed, so two remain and appear after the label.
        assertEquals("Skip (2)", button.getText().toString());
        assertFalse(button.isEnabled());
        // Two more seconds reach zero: the suffix is dropped and the button becomes clickable.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Skip", button.getText().toString());
        assertTrue(button.isEnabled());
    }

    @Test
    public void cancelStopsTheCountDownAndZeroTimeoutIsClickable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CountDownButton button = new CountDownButton(activity);
        activity.setContentView(button);
        button.setTimeout(5);
        button.startCountDown();
        button.cancelCountDown();
        // Idling well past the five-second timeout shows that no pending tick re-enables a
        // cancelled countdown.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(button.isEnabled());

        button.setTimeout(0);
        // With a zero timeout, reset enables the button without any countdown.
        button.reset();
        assertTrue(button.isEnabled());
    }

    /** A compat spinner from a layout without a mode takes the theme's mode: dropdown. */
    @Test
    public void spinnerWithoutAModeTakesTheThemesMode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Spinner spinner = new Spinner(activity, Robolectric.buildAttributeSet().build());
        android.widget.Spinner inner = (android.widget.Spinner) spinner.findViewById(R.id.action_bar_spinner);
        // The platform spinner's dialog popup reports no background, so a non-null background
        // means the dropdown popup is in use.
        assertNotNull(inner.getPopupBackground());
    }
}
