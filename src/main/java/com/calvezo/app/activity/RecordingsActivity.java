/*
 * Hosts the recordings fragment inside the drawer screen. It locks tablets to landscape, lets the
 * fragment handle Back first, marks the recordings drawer item as selected and enables the media
 * route button.
 */
package com.calvezo.app.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.fragment.recording.AbstractRecordingsFragment;
import com.calvezo.util.AndroidUtils;

public class RecordingsActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings);
        setSupportActionBar((Toolbar) findViewById(R.id.actionBar));

        if (AndroidUtils.isTabletDevice(this)) {
            // The sensor still chooses between the two landscape directions.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void onBackPressed() {
        AbstractRecordingsFragment fragment = (AbstractRecordingsFragment) getSupportFragmentManager().findFragmentById(R.id.recordings_fragment);
        // The activity handles Back only when the fragment is missing or returns false.
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public int getDefaultSelectedItem() {
        return R.id.drawer_item_recordings;
    }

    @Override
    protected boolean isMediaRouteButtonEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The refresh menu is added only while the drawer is closed and the branded device check
        // in API returns true.
        if (!isDrawerOpen()) {
            if (API.isCalvezoBrandedStb()) {
                getMenuInflater().inflate(R.menu.menu_refresh, menu);
            }
        }

        return true;
    }

}
