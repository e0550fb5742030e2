/*
 * Makes every dialog built through this constructor indeterminate, so no progress value needs
 * setting.
 */
package com.calvezo.view;

import android.content.Context;

/**
 * The app's progress dialog: an indeterminate platform progress dialog.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
