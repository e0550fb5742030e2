/*
 * Hosts the VOD browser screen: on first creation it installs the genre browser fragment and
 * empties the image loader's memory cache, and it empties that cache again when destroyed.
 */
package com.calvezo.app.activity.vod;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.calvezo.app.R;
import com.calvezo.app.fragment.vod.VideoBrowserFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

public class VodBrowserActivity extends VodActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod);
        setSupportActionBar((Toolbar) findViewById(R.id.actionBar));
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, so adding one here would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_layout, VideoBrowserFragment.Factory.genre(this))
                    .commit();
            clearImageCache();
        }
    }

    @Override
    protected void onDestroy() {
        clearImageCache();
        super.onDestroy();
    }

    private void clearImageCache() {
        ImageLoader imageLoader = getImageLoader();
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
        }
    }

}
