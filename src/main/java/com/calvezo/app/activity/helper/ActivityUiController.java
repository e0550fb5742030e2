/*
 * Applies window and chrome changes to one activity: status bar color, support action bar
 * visibility, drawer locking and requested orientation. Each call first checks the activity's type
 * or the API level, and either logs a warning or does nothing when the change cannot apply.
 */
package com.calvezo.app.activity.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.calvezo.app.activity.DrawerActivity;
import com.calvezo.util.Log;
import com.google.common.base.Preconditions;

public final class ActivityUiController {

	private static final String TAG = Log.makeLogTag(ActivityUiController.class);

	private final Activity mActivity;

	/**
	 * The activity must be non-null and is held for the controller's lifetime; every method acts
	 * on this one instance.
	 */
	public ActivityUiController(FragmentActivity activity) {
		super();

		Preconditions.checkNotNull(activity, "Specified activity may not be null!");
		mActivity = activity;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setStatusBarColor(int color) {

		// Window.setStatusBarColor exists only from Lollipop, so on older devices the call is
		// skipped without any log.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mActivity.getWindow().setStatusBarColor(color);

	}

	public void setActionBarVisibility(boolean isVisible) {
		if(mActivity instanceof AppCompatActivity)
		{
			ActionBar bar = ((AppCompatActivity)mActivity).getSupportActionBar();
			// getSupportActionBar can return null when the activity has no action bar; that case
			// is ignored without a warning.
			if(bar != null) {
				if(isVisible)
					bar.show();
				else
					bar.hide();
			}
		}
		else
		{
			Log.w(TAG, "Action bar visibility can be applied only to ActionBarActivities instances!");
		}
	}

	public void lockDrawer(boolean lock)
	{
		if(mActivity instanceof DrawerActivity)
		{
			((DrawerActivity)mActivity).lockDrawer(lock);
		}
		else
		{
			Log.w(TAG, "Action bar visibility can be applied only to DrawerActivity instances!");
		}
	}

	public void setOrientation(int orientation) {
		mActivity.setRequestedOrientation(orientation);
	}
}
