/*
 * Hosts a preference fragment whose only wired entry, the parental control list, reads from and
 * writes to Settings. In onCreate the list's starting value is copied from Settings. Every change
 * is parsed and pushed back in onPreferenceChange. The fragment is added once, and the fragment
 * manager restores it on recreation.
 */
package com.calvezo.app.activity.preferences;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvezo.app.R;
import com.calvezo.app.Settings;
import com.calvezo.app.activity.BaseActivity;

/**
 * The settings screen. Its values are those the app reads from com.calvezo.app.Settings, e.g. the
 * parental control that decides which channels can be watched.
 */
public class PreferencesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preferences);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupBackActionBar(R.string.activity_preferences);

        // After recreation the fragment manager restores the old fragment, so adding one here
        // would stack a second one on top.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.preferences_container, new PreferencesFragment())
                    .commit();
        }
    }

    /**
     * Static so the framework can recreate it through its no-argument constructor.
     */
    public static class PreferencesFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {
        private static final String KEY_PARENTAL_CONTROL = "parental_control";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // not kept by the preference itself: Settings holds the value
            ListPreference parental = (ListPreference) findPreference(KEY_PARENTAL_CONTROL);
            // The allowed rating is an int and the list works with strings, so it is converted
            // both ways. For example, a rating of 12 selects the entry whose value is "12".
            parental.setValue(String.valueOf(Settings.getInstance().getParentalControl().getAllowedContentRating()));
            parental.setOnPreferenceChangeListener(this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.preference_list_fragment, container, false);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The entry values in the preferences resource must be integer strings, or parseInt
            // throws. Returning true also lets the ListPreference store the new value.
            Settings.getInstance().getParentalControl().setAllowedContentRating(Integer.parseInt((String) newValue));
            return true;
        }
    }
}
