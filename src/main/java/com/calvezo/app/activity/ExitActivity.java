package com.calvezo.app.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Exit activity that simply closes itself.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes at once, so a task started here ends with nothing shown.
        finish();
    }
}
