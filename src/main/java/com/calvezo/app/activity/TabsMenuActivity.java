/*
 * Only sets the tabs menu layout as content; all the screen's behaviour comes from what that
 * layout holds.
 */
package com.calvezo.app.activity;

import android.os.Bundle;

import com.calvezo.app.R;

/**
 * Shows the tabs menu (TabsMenuFragment, in the layout).
 */
public class TabsMenuActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_menu);
    }
}
