/*
 * Gives every on-demand screen the same highlighted drawer entry, so subclasses only supply their
 * content.
 */
package com.calvezo.app.activity.vod;

import com.calvezo.app.R;
import com.calvezo.app.activity.DrawerActivity;

/**
 * Base of the video-on-demand drawer screens: their drawer item is "On demand".
 */
public abstract class VodActivity extends DrawerActivity {

    @Override
    public int getDefaultSelectedItem() {
        return R.id.drawer_item_demand;
    }
}
