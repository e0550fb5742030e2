/*
 * Keeps a context in static fields and answers screen questions from it: layout size class,
 * orientation and pixel dimensions. Constructing an instance, as the application class does in
 * init(), sets the context and fixes the large-screen flag. While no context is set, the static
 * methods return defaults: false, null, "", 0, or true for isLowScreenDevice.
 */
package com.calvezo.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.calvezo.util.Log;

public class ScreenHelper {
	private static boolean mIsLargeScreen;
	private static Context mContext;

	public ScreenHelper(Context context) {
		mContext = context;
		// Computed once here, so later configuration changes do not update it, unlike
		// isLandScape(), which reads the configuration on every call.
		mIsLargeScreen = getScreenType();
	}

	public static boolean isBig() {
		return isLargeScreen() && isLandScape();
	}

	public static boolean isLargeScreen() {
		return mIsLargeScreen;
	}
	
	public static String getSizeName() {
		if (mContext == null) return null;
		
		String size = "undefined";
		// Masking keeps only the size bits of screenLayout; any value other than the four cases,
		// such as SCREENLAYOUT_SIZE_UNDEFINED, leaves "undefined".
		int screenSize = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				size = "large";
			break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				size = "normal";
			break;
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				size = "small";
			break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				size = "xlarge";
			break;
		}
		return size;
	}

	public static boolean isLandScape(){
		boolean isLand = false;
		if(mContext!=null)
			try {
				isLand = (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
			} catch (Exception e) {
				Log.d("isLandScape: " + e.getMessage());
			}
		return isLand;
	}

	private boolean getScreenType() {
		boolean isLarge = false; //default
		if(mContext != null)
			try {
				int currentSize = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
				isLarge = currentSize == Configuration.SCREENLAYOUT_SIZE_LARGE;
				// Both large and xlarge count as large.
				if (!isLarge) isLarge = currentSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
			} catch (Exception ex) {
				Log.d("isLargeScreen: " + ex.getMessage());
			}
		return isLarge; 
	}
	
	@SuppressLint("NewApi")
	public static String getScreenResolution() {
		if (mContext == null) return "";
		
		Display display = getDisplay(mContext);
		int resWidth = getDisplayWidth(display);
		int resHeight = getDisplayHeight(display);
		
		// Width comes first as the display reports it for the current rotation, e.g. "720x1280" in
		// portrait and "1280x720" in landscape.
		return Integer.toString(resWidth)+"x"+Integer.toString(resHeight);
	}

	public static boolean isLowScreenDevice(){
		if(mContext != null){
			Display display = getDisplay(mContext);
			int resWidth = getDisplayWidth(display);
			int resHeight = getDisplayHeight(display);
			// Low-screen means either side is 320 pixels or less, e.g. 480x320 qualifies; with no
			// context the device is assumed low.
			return resWidth <= 320 || resHeight <= 320;
		}
		return true;
	}

	private static Display getDisplay(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
	}

	@SuppressLint({ "NewApi", "Deprecation" })
	public static int getDisplayWidth(Display display) {
		// A null display is looked up from the stored context, and 0 is returned when there is no
		// context.
		if (display == null) {
			if (mContext == null) return 0;
			display = getDisplay(mContext);
		}
		
		int width;
		// Before API 13 the deprecated getWidth() is used; from API 13 on, getSize() fills a Point
		// and its x is taken.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			width = display.getWidth(); 
		} else {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		}
		return width;
	}
	
	@SuppressLint({ "NewApi", "Deprecation" })
	public static int getDisplayHeight(Display display) {
		// Same lookup and API split as getDisplayWidth, reading getHeight() or Point.y.
		if (display == null) {
			if (mContext == null) return 0;
			display = getDisplay(mContext);
		}
		
		int height;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			height = display.getHeight();
		} else {
			Point size = new Point();
			display.getSize(size);
			height = size.y;
		}
		return height;
	}
}
