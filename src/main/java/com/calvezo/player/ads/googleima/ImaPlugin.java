/*
 * Connects the player to the Google IMA SDK. requestAd builds a VAST tag URL from the configured
 * base URL plus custom targeting variables and sends it through a single AdsLoader. The loader's
 * loaded callback installs an AdsManager and initialises it. SDK ad events are mapped to the app's
 * own AdEventType values and fired through the base class, and a LOADED event starts the ad. The
 * current AdsManager is the one piece of shared mutable state: it is replaced on each request or
 * load, and destroyed when a non-skippable ad is skipped, when all ads complete and on destroy.
 * Errors from both the loader and the manager reach onAdError.
 */
package com.calvezo.player.ads.googleima;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.ads.event.AdEventType;
import com.calvezo.player.ads.plugin.AbstractAdsPlugin;
import com.calvezo.util.Log;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * The instance is its own listener for loader loads, loader and manager errors, and manager
 * events, so every callback lands here and works on the same mAdsManager.
 */
class ImaPlugin extends AbstractAdsPlugin implements AdErrorEvent.AdErrorListener, AdEvent.AdEventListener,
        AdsLoader.AdsLoadedListener {

    private static final String TAG = Log.makeLogTag(ImaPlugin.class);
    /**
     * Gates the verbose, debug and info logs only; the Log.e calls in requestAd and playAd and the
     * Log.wtf call run regardless of this flag.
     */
    private static boolean LOG_ENABLED = true;

    private final ImaConfig mConfig;
    private final ViewGroup mAdHolder;

    private final ImaSdkFactory mSdkFactory;
    private final AdsLoader mAdsLoader;
    private final ImaPlayerAdapter mPlayerAdapter;
    private final AdDisplayContainer mAdDisplayContainer;

    /**
     * Null until the loader delivers a manager, and set back to null after it is destroyed in
     * destroy, requestAd, skipAd and ALL_ADS_COMPLETED, so code that reads it checks for null
     * first.
     */
    private AdsManager mAdsManager;

    public ImaPlugin(VideoPlayerFragment player, EventBus eventBus, ViewGroup adHolder, ImaConfig config) {
        super(eventBus);
        mAdHolder = adHolder;
        mConfig = config;

        mSdkFactory = ImaSdkFactory.getInstance();
        mAdsLoader = mSdkFactory.createAdsLoader(player.getActivity());
        mAdsLoader.addAdsLoadedListener(this);
        mAdsLoader.addAdErrorListener(this);

        // The display container gets the player adapter and the ad holder, so the SDK draws ads
        // into adHolder and controls ad playback through the adapter.
        mAdDisplayContainer = mSdkFactory.createAdDisplayContainer();
        mPlayerAdapter = new ImaPlayerAdapter(player);
        mAdDisplayContainer.setPlayer(mPlayerAdapter);
        mAdDisplayContainer.setAdContainer(adHolder);

        // One 300 by 50 companion slot is registered, and it uses the same adHolder as the main ad
        // container.
        ArrayList<CompanionAdSlot> companionAdSlots = new ArrayList<CompanionAdSlot>();
        CompanionAdSlot companionAdSlot = mSdkFactory.createCompanionAdSlot();
        companionAdSlot.setContainer(adHolder);
        companionAdSlot.setSize(300, 50);
        companionAdSlots.add(companionAdSlot);
        mAdDisplayContainer.setCompanionSlots(companionAdSlots);

        if (LOG_ENABLED) Log.i(TAG, "Plugin initialized.");
    }

    @Override
    public void destroy() {
        // The manager is torn down first, then the loader listeners are removed and the holder is
        // cleared, and super.destroy() runs last, after the adapter has been released.
        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
        }
        mAdsLoader.removeAdsLoadedListener(this);
        mAdsLoader.removeAdErrorListener(this);
        mAdHolder.removeAllViews();
        mPlayerAdapter.destroy();
        super.destroy();
        if (LOG_ENABLED) Log.i(TAG, "Plugin destroyed.");
    }

    @Override
    public AdsConfig getConfig() {
        return mConfig;
    }

    @Override
    public void requestAd(CustomVars customVars) {
        // Logged at error level whether or not LOG_ENABLED is set.
        Log.e(TAG, mConfig.toString());
        if (LOG_ENABLED) Log.d(TAG, "*** REQUEST AD ***");

        // Only one manager is kept, so one left from an earlier request is destroyed and dropped
        // before the new request goes out.
        if (mAdsManager != null) {
            if (LOG_ENABLED) Log.v(TAG, "Previous ads manager exists, remove it before new request...");
            mAdsManager.destroy();
            mAdsManager = null;
        }

        // LOADING is fired before the request is sent. The outcome arrives later through
        // onAdsManagerLoaded or onAdError.
        fireAdEvent(AdEventType.LOADING);
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(getRequestUrl(customVars));
        request.setAdDisplayContainer(mAdDisplayContainer);
        mAdsLoader.requestAds(request);
    }

    private String getRequestUrl(CustomVars values) {
        String url = parseCustomVars(mConfig.getVastUrl(), values);
        if (LOG_ENABLED) Log.v(TAG, "VAST URL: " + url);
        return url;
    }

    /**
     * Joins every entry whose key and value are both non-empty as key=value pairs separated by
     * "&", URL-encodes the whole string and appends it as one cust_params parameter. For example,
     * {a=1, b=2, c=""} gives a=1&b=2, which is appended as "&cust_params=a%3D1%26b%3D2"; pair
     * order follows the map's iteration order.
     */
    private String parseCustomVars(String url, CustomVars values) {
        Map<String, String> customVars = mConfig.getCustomVarsFilledByTemplate(values);
        if (customVars != null && !customVars.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : customVars.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    String param = key + "=" + value;
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    sb.append(param);
                }
            }
            try {
                // Nothing is appended if every entry was skipped for an empty key or value.
                if (sb.length() > 0) {
                    url += "&cust_params=" + URLEncoder.encode(sb.toString(), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                Log.wtf(TAG, e);
            }
        }
        return url;
    }

    @Override
    public void skipAd() {
        // A skippable current ad is skipped through the SDK. A non-skippable ad, or no current ad,
        // ends the whole manager instead.
        if (mAdsManager != null) {
            Ad ad = mAdsManager.getCurrentAd();
            if (ad != null && ad.isSkippable()) {
                if (LOG_ENABLED) Log.d(TAG, "Skip skippable ad.");
                mAdsManager.skip();
            } else {
                if (LOG_ENABLED) Log.d(TAG, "Skip ad.");
                mAdsManager.destroy();
                mAdsManager = null;
            }
        } else {
            if (LOG_ENABLED) Log.d(TAG, "Cannot skip, ads manager not found.");
        }
        // Fired in every branch, including when there is no manager at all.
        fireAdEvent(AdEventType.CONTENT_RESUME_REQUESTED);
    }

    @Override
    protected void onContentComplete() {
        super.onContentComplete();
        if (LOG_ENABLED) Log.i(TAG, "Player content completed!");
        // Tells the loader that content playback has ended, so the SDK can play any ads scheduled
        // after the content.
        mAdsLoader.contentComplete();
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        // Listeners are attached before init() so no early events are missed. A manager of an
        // earlier request that arrived first is destroyed, as requestAd does.
        if (mAdsManager != null) {
            mAdsManager.destroy();
        }
        mAdsManager = event.getAdsManager();
        mAdsManager.addAdEventListener(this);
        mAdsManager.addAdErrorListener(this);

        if (LOG_ENABLED) Log.v(TAG, "Ads Manager Loaded, init it...");
        mAdsManager.init();
    }

    @Override
    public void onAdEvent(AdEvent event) {
        if (LOG_ENABLED) Log.w(TAG, "AD EVENT: " + event.getType());
        AdEventType eventType = getAdEventType(event.getType());
        // A null mapping means the SDK type has no counterpart, and the event is dropped without
        // being fired.
        if (eventType != null) {
            fireAdEvent(eventType);
            // Listeners get LOADED before start() is called, and they get ALL_ADS_COMPLETED before
            // the manager is destroyed.
            if (eventType == AdEventType.LOADED) {
                playAd();
            }
            if (eventType == AdEventType.ALL_ADS_COMPLETED) {
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
            }
        }
    }

    private void playAd() {
        if (mAdsManager != null) {
            if (LOG_ENABLED) Log.i(TAG, "--- SHOW AD ---");
            mAdsManager.start();
        } else {
            Log.e(TAG, "Ads manager is null, cant start ad!");
        }
    }

    @Override
    public void onAdError(AdErrorEvent event) {
        // Only ERROR is fired. mAdsManager is left as it is until the next request, skip,
        // completion or destroy.
        if (LOG_ENABLED) Log.e(TAG, "AD ERROR", event.getError());
        fireAdEvent(AdEventType.ERROR);
    }

    /**
     * Maps SDK event types to the app's types by matching name and returns null for any SDK type
     * not listed here.
     */
    private AdEventType getAdEventType(AdEvent.AdEventType type) {
        AdEventType eventType;
        switch (type) {
            case LOADED:
                eventType = AdEventType.LOADED;
                break;
            case STARTED:
                eventType = AdEventType.STARTED;
                break;
            case PAUSED:
                eventType = AdEventType.PAUSED;
                break;
            case RESUMED:
                eventType = AdEventType.RESUMED;
                break;
            case SKIPPED:
                eventType = AdEventType.SKIPPED;
                break;
            case CLICKED:
                eventType = AdEventType.CLICKED;
                break;
            case COMPLETED:
                eventType = AdEventType.COMPLETED;
                break;
            case ALL_ADS_COMPLETED:
                eventType = AdEventType.ALL_ADS_COMPLETED;
                break;
            case CONTENT_PAUSE_REQUESTED:
                eventType = AdEventType.CONTENT_PAUSE_REQUESTED;
                break;
            case CONTENT_RESUME_REQUESTED:
                eventType = AdEventType.CONTENT_RESUME_REQUESTED;
                break;
            default:
                eventType = null;
        }
        return eventType;
    }

}
