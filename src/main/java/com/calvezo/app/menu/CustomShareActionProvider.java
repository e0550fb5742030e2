/*
 * Replaces how the share chooser launches a target. Registering a listener installs a
 * choose-activity callback on the chooser model for the stored history file name. That callback
 * reports the intent to the listener, then starts the intent itself or shows a share-disabled
 * toast. setShareHistoryFileName has to run first so the right model is looked up.
 */
package com.calvezo.app.menu;

import android.content.Context;
import android.content.Intent;
import android.support.v7.internal.widget.ActivityChooserModel;
import android.support.v7.widget.ShareActionProvider;
import android.widget.Toast;

import com.calvezo.app.R;

public class CustomShareActionProvider extends ShareActionProvider {

    private Context mContext;
    private OnShareTargetSelectedListener mOnShareTargetSelectedListener;
    /**
     * Kept so the listener setup can fetch the same chooser model the superclass uses for this
     * history file.
     */
    private String mShareHistoryFileName;

    public CustomShareActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void setShareHistoryFileName(String shareHistoryFile) {
        super.setShareHistoryFileName(shareHistoryFile);

        mShareHistoryFileName = shareHistoryFile;
    }

    @Override
    public void setOnShareTargetSelectedListener(OnShareTargetSelectedListener listener) {
        mOnShareTargetSelectedListener = listener;

        // The superclass method is not called; this callback takes the place of its handling, and
        // the listener is invoked from onChooseActivity instead.
        ActivityChooserModel dataModel = ActivityChooserModel.get(mContext, mShareHistoryFileName);
        ShareActivityChooserModelPolicy chooserModelPolicy = new ShareActivityChooserModelPolicy();
        dataModel.setOnChooseActivityListener(chooserModelPolicy);
    }

    private class ShareActivityChooserModelPolicy implements ActivityChooserModel.OnChooseActivityListener {

        @Override
        public boolean onChooseActivity(ActivityChooserModel model, Intent intent) {
            // The listener runs before the launch check, so it can change the intent; if it clears
            // the component, the toast is shown instead of a launch.
            if (mOnShareTargetSelectedListener != null) {
                mOnShareTargetSelectedListener.onShareTargetSelected(CustomShareActionProvider.this, intent);
            }
            if (intent != null && intent.getComponent() != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                mContext.startActivity(intent);
            } else {
                Toast.makeText(mContext, R.string.share_disabled, Toast.LENGTH_LONG).show();
            }
            // Returning true tells the model the choice is handled, so it does not start the
            // activity itself.
            return true;
        }
    }
}
