/*
 * Sets up process-wide state when the application starts and holds catalog data for other
 * components. onCreate stores the instance in a static field, prepares the ads plugin factories
 * and the Facebook manager, and then init() copies resource strings, build and device properties,
 * locale and screen facts into static fields of API. After that it registers a connectivity
 * receiver and starts IDFA generation. Channel, group and subscription tables are static fields
 * set by callers and read through getters, while a second pair of per-instance maps indexes groups
 * by title and by id.
 */
package com.calvezo.app;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.calvezo.app.activity.helper.IdfaProvider;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Subscription;
import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.channel.ChannelGroup;
import com.calvezo.app.receiver.WifiStateReceiver;
import com.calvezo.app.social.facebook.FacebookManager;
import com.calvezo.player.ads.AdsManager;
import com.calvezo.util.Log;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class CalveZoTV extends Application {
	/**
	 * Set at the start of onCreate and never cleared; getInstance() returns null before that
	 * point.
	 */
	private static CalveZoTV mInstance;

	/**
	 * Static lookup tables replaced wholesale by their setters; getChannel and getGroup return
	 * null until a table has been set.
	 */
	private static Hashtable<Integer, Channel> channelHolder;
	private static HashMap<Integer, ChannelGroup> groupHolder;
	private static Vector<Subscription> subscriptionsHolder;

    /**
     * Rebuilt together by setGroups(Vector); both maps hold the same groups, one keyed by title
     * and one by id.
     */
    private Map<String, ChannelGroup> mGroupsByAlias = Maps.newHashMap();
    private Map<Integer, ChannelGroup> mGroupsById = Maps.newHashMap();

	public static CalveZoTV getInstance() {
		return mInstance;
	}

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void onCreate() {
        super.onCreate();
        // Assigned before init() because init() calls getVersion(), which reaches the package
        // manager through getInstance().
        mInstance = this;

        AdsManager adsManager = AdsManager.getInstance();
        // Factories are created only when the shared ads manager reports it has none yet.
        if (!adsManager.isCreated()) {
            adsManager.createPluginFactories();
        }

        FacebookManager.getInstance().init();
        CalveZoTV.this.init();
        registerReceivers();
        IdfaProvider.generateIdfa(this);
    }

	//init api
	private void init() {
		// The constructor stores this context in ScreenHelper's static fields and computes the
		// large-screen flag; isLargeScreen() and getScreenResolution() below depend on it having
		// run first.
		new ScreenHelper(this);

		API.androidApiUrl = getString(R.string.api_url);
		API.androidApiBundleName = getString(R.string.api_name);

		// True only when the installed package carries FLAG_DEBUGGABLE, read at runtime from the
		// application info.
		API.isAndroidDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		// A device whose Build.PRODUCT is exactly "sdk" is reported as not a real device.
		API.isAndroidDevice = !Build.PRODUCT.equals("sdk");
		API.isAndroidGoogleTV = getPackageManager().hasSystemFeature("com.google.android.tv");
		API.androidAppVersion = getVersion();
		API.androidAppApiVersion = Integer.toString(Build.VERSION.SDK_INT);
		API.androidAppApiRelease = Build.VERSION.RELEASE;
		API.androidDeviceModel = Build.MODEL;
		API.androidDeviceManufacturer = Build.MANUFACTURER;
		API.androidDeviceBuildId = Build.ID;
		API.androidDeviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		API.androidNetworkType = WifiStateReceiver.getNetworkType();

		Locale current = Locale.getDefault();
        String language = "en";
		if(current.getLanguage() != null)language = current.getLanguage();
        // English alone is sent as "en"; any other language gets English appended at weight 0.5,
        // e.g. French gives "fr,en; q=0.5".
        if(language.equals("en")){
            API.androidDeviceLanguage = "en";
        }else{
		    API.androidDeviceLanguage = language + ",en; q=0.5";
        }
		// The locale joins language and country with an underscore, e.g. fr and FR give "fr_FR".
		if(current.getCountry() != null)API.androidDeviceLocale = language + "_" + current.getCountry();
		else API.androidDeviceLocale = language;

		// Sent as the strings "true" or "false"; large and xlarge screen layouts both count as
		// tablet.
		API.androidDeviceTablet = "false";
		if(ScreenHelper.isLargeScreen()){
			API.androidDeviceTablet = "true";
		}
		API.androidScreenSize = ScreenHelper.getScreenResolution();
		API.androidPackageName = getPackageName();

		// These ids, keys and app credentials are read from string resources rather than set in
		// code.
		API.androidFacebookId = getString(R.string.facebook_id);
		API.androidAffiliateId = getString(R.string.affiliate_id);
		API.androidBambooBuildKey = getString(R.string.bamboo_build_key);

		API.androidAppId = getString(R.string.app_id);
		API.androidAppSecret = getString(R.string.app_secret);
	}

    private WifiStateReceiver mWifiStateReceiver;

    public WifiStateReceiver getWifiStateReceiver() {
        return mWifiStateReceiver;
    }

    private void registerReceivers() {
        // The receiver gets CONNECTIVITY_ACTION broadcasts until unregisterReceivers runs; its
        // reference is kept for that and for getWifiStateReceiver().
        IntentFilter filterWifi = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mWifiStateReceiver = new WifiStateReceiver(this);
        registerReceiver(mWifiStateReceiver, filterWifi);
    }

    @Override
    public void onTerminate() {
        unregisterReceivers();

        super.onTerminate();
    }

    private void unregisterReceivers() {
        // The null check and reset make a second call a no-op instead of unregistering the same
        // receiver twice.
        if (mWifiStateReceiver != null) {
            unregisterReceiver(mWifiStateReceiver);
            mWifiStateReceiver = null;
        }
    }

	/**
	 * Falls back to "1.0" on any exception, including a call made before onCreate has set the
	 * instance.
	 */
	public static String getVersion() {
		String version = "1.0";
		try {
			final CalveZoTV app = CalveZoTV.getInstance();
			PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Exception e) {
			Log.d("getVersion: " + e.getMessage());
		}
		return version;
	}

	public void setChannels(Hashtable<Integer,Channel> channels) {
		channelHolder = channels;
	}

	/**
	 * Fills the static id table read by getGroup; the overload taking a Vector fills the separate
	 * per-instance maps read by getGroupByAlias and getGroupById.
	 */
	public void setGroups(HashMap<Integer,ChannelGroup> groups) {
		groupHolder = groups;
	}

	/**
	 * Returns null both when no table is set and when the id is absent.
	 */
	public static Channel getChannel(int channelId) {
		if (channelHolder == null) return null;

		if (channelHolder.containsKey(channelId)) {
			return channelHolder.get(channelId);
		}
		return null;
	}

	public static ChannelGroup getGroup(int groupId) {
		if (groupHolder == null) return null;

		if (groupHolder.containsKey(groupId)) {
			return groupHolder.get(groupId);
		}
		return null;
	}

	// SUBSCRIPTIONS SAVE
	public void setSubscriptions(Vector<Subscription> holder) {
		subscriptionsHolder = holder;
	}

	public Vector<Subscription> getSubscriptions() {
		return subscriptionsHolder;
	}

    /**
     * Both maps are cleared first, so groups left out of the new list are dropped; when two groups
     * share a title or an id, the later one in the list wins. The list must not be null.
     */
    public void setGroups(Vector<ChannelGroup> groups) {
        mGroupsByAlias.clear();
        mGroupsById.clear();
        for (ChannelGroup group : groups) {
            mGroupsByAlias.put(group.getTitle(), group);
            mGroupsById.put(group.getId(), group);
        }
    }

    /**
     * Keys are group titles, so the alias looked up here is the title given to setGroups(Vector).
     */
    public ChannelGroup getGroupByAlias(String alias) {
        return mGroupsByAlias.get(alias);
    }

    public ChannelGroup getGroupById(int id) {
        return mGroupsById.get(id);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files here, before onCreate runs, so classes outside the main
        // dex can be loaded by onCreate and everything after it.
        MultiDex.install(this);
    }
}
