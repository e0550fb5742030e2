/*
 * One singleton holds the backend state and performs blocking HTTP requests through HttpClient.
 * init opens a session and fills the session-wide data: settings, share, event log, IMA config,
 * menu config and tabs menu. The login calls fill the user's subscriptions through readUser, and
 * the getters hand out the last values received. Every URL is built by url, which adds the session
 * key and app identity. Every answer is read by asObject, which turns anything but a 200 carrying
 * a JSON object into null and makes a 401 drop availability. getSession then reopens a session
 * lazily.
 */
package com.calvezo.app.api;

import android.os.Build;
import android.text.TextUtils;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.activity.helper.IdfaProvider;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.api.model.Location;
import com.calvezo.app.api.model.MenuConfigItem;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.Setting;
import com.calvezo.app.api.model.Share;
import com.calvezo.app.api.model.Subscription;
import com.calvezo.app.api.model.User;
import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.channel.ChannelGroup;
import com.calvezo.app.api.util.GsonFactoryImpl;
import com.calvezo.app.api.util.HttpClient;
import com.calvezo.app.api.util.HttpResponse;
import com.calvezo.app.event.ApiEvent;
import com.calvezo.app.eventlog.EventLogConfig;
import com.calvezo.app.model.TabsMenuTitleItem;
import com.calvezo.player.ads.googleima.ImaConfig;
import com.calvezo.util.Log;
import com.google.common.collect.ObjectArrays;
import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import de.greenrobot.event.EventBus;

/**
 * The backend: session, settings, login and channels. Requests block, so they run off the main
 * thread (the commands); the getters return what the last answers held. Every request goes to
 * <home url>/api/... with session_key, app_id, app_secret and affid, as the rest adapters send.
 */
public class API {
    private static final String TAG = Log.makeLogTag(API.class);

    // Identity of app and device, filled by CalveZoTV.init.
    public static String androidApiUrl;
    public static String androidApiBundleName;
    public static String androidAppVersion;
    public static String androidAppApiVersion;
    public static String androidAppApiRelease;
    public static String androidDeviceModel;
    public static String androidDeviceManufacturer;
    public static String androidDeviceBuildId;
    public static String androidDeviceId;
    public static String androidDeviceLanguage;
    public static String androidDeviceLocale;
    public static String androidDeviceTablet;
    public static String androidScreenSize;
    public static String androidPackageName;
    public static String androidFacebookId;
    public static String androidAffiliateId;
    public static String androidBambooBuildKey;
    public static String androidAppId;
    public static String androidAppSecret;
    public static String androidNetworkType;
    public static boolean isAndroidDebug;
    public static boolean isAndroidDevice;
    public static boolean isAndroidGoogleTV;

    /**
     * Compared case-insensitively with Build.MANUFACTURER in isCalvezoBrandedStb.
     */
    private static final String BRANDED_STB_MANUFACTURER = "calvezo";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final API sInstance = new API();

    /**
     * One Gson serves all parsing; Gson instances can be shared between threads.
     */
    private final Gson mGson = new GsonFactoryImpl().create();

    /**
     * Volatile because requests run on worker threads while the UI reads it. It only says whether
     * a session was opened and not since lost, not whether the backend is reachable.
     */
    private volatile boolean mAvailable;
    private Setting mSetting;
    private Share mShare;
    /**
     * Starts empty rather than null, so drawer ids can be looked up before the first init.
     */
    private Map<Integer, MenuConfigItem> mMenuConfigItems = Collections.emptyMap();
    private List<TabsMenuTitleItem> mTabsMenu;
    private EventLogConfig mEventLogConfig;
    private ImaConfig mGoogleImaVodConfig;
    private ChannelGroup mFeaturedGroup;
    /**
     * The user, subscriptions and location are replaced whole from other threads, so readers copy
     * them to a local before testing them.
     */
    private volatile User mUser;
    private volatile List<Subscription> mSubscriptions;
    private volatile Location mLocation;

    private API() {
    }

    public static API getInstance() {
        return sInstance;
    }

    /**
     * True while a session is open.
     */
    public static boolean isAvailable() {
        return sInstance.mAvailable;
    }

    /**
     * True on the maker's own set-top box.
     */
    public static boolean isCalvezoBrandedStb() {
        return BRANDED_STB_MANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getUserAgent() {
        // With bundle name "App", version "2.1", release "8.0", model "X1" and build "B1", this
        // gives "App/2.1 (Linux; Android 8.0; X1 Build/B1)". A field not yet set appears as the
        // text "null".
        return androidApiBundleName + "/" + androidAppVersion + " (Linux; Android " + androidAppApiRelease
                + "; " + androidDeviceModel + " Build/" + androidDeviceBuildId + ")";
    }

    /**
     * Lower-case hex MD5 of the text in the platform charset.
     */
    public static String md5(String text) {
        // The result is 32 hex characters. Non-ASCII text hashes differently under different
        // platform charsets.
        return Hashing.md5().hashString(text, Charset.defaultCharset()).toString();
    }

    /**
     * Opens a new session with the device's identity and takes the settings it comes with. Posts
     * ApiEvent.SessionInit when it succeeds; leaves the API unavailable when it fails.
     */
    public synchronized void init() {
        // The device's identity goes as query parameters. Fields still null, such as an
        // advertising id not yet fetched, are left out by form.
        JsonObject answer = asObject(HttpClient.get(url("/init", "device_id", androidDeviceId,
                "device_model", androidDeviceModel, "device_manufacturer", androidDeviceManufacturer,
                "os_version", androidAppApiRelease, "app_version", androidAppVersion, "package", androidPackageName,
                "locale", androidDeviceLocale, "tablet", androidDeviceTablet, "screen", androidScreenSize,
                "network_type", androidNetworkType, "idfa", IdfaProvider.getIdfa())));
        // A failed init only drops availability; the settings and other fields of any earlier
        // session stay in place.
        if (answer == null) {
            mAvailable = false;
            return;
        }
        Session session = mGson.fromJson(answer, Session.class);
        // Stored as the current session; url reads the key and home URL through Session, so later
        // requests go out with this session.
        Session.setCurrent(session);
        // Without a settings object a default Setting is used. mSetting is therefore non-null
        // after any successful init, and the next line can always read its ads setting.
        mSetting = answer.has("settings") ? mGson.fromJson(answer.get("settings"), Setting.class) : new Setting();
        // Gson returns null for a missing key, so share, event log and tabs menu may be null. A
        // missing menu config becomes an empty map in mapMenuItems.
        mShare = mGson.fromJson(answer.get("share"), Share.class);
        mEventLogConfig = mGson.fromJson(answer.get("event_log"), EventLogConfig.class);
        mGoogleImaVodConfig = createImaConfig(mSetting.getGoogleImaVod());
        List<MenuConfigItem> items = mGson.fromJson(answer.get("menu_config"), new TypeToken<List<MenuConfigItem>>() {}.getType());
        mMenuConfigItems = mapMenuItems(items);
        mTabsMenu = mGson.fromJson(answer.get("tabs_menu"), new TypeToken<List<TabsMenuTitleItem>>() {}.getType());
        // Availability is set only after every field is filled, and the event is posted last, so
        // subscribers see complete data.
        mAvailable = true;
        EventBus.getDefault().post(new ApiEvent.SessionInit(session, mSetting));
    }

    /**
     * The open session; one is opened first when there is none.
     */
    public Session getSession() {
        // After a failed init or a 401, the next call tries to open a session again before
        // returning.
        if (!isAvailable()) {
            init();
        }
        return Session.getCurrent();
    }

    /**
     * Ends the session at the backend (in the background) and forgets it at once.
     */
    public void closeSession() {
        // Built before the session is forgotten, so the close request still carries the old
        // session key.
        final String url = url("/session/close");
        mAvailable = false;
        Session.setCurrent(null);
        // The answer is ignored and the caller never waits for it; locally the session is already
        // gone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient.get(url);
            }
        }).start();
    }

    /**
     * Returns the user, or null when the e-mail and password are not right.
     */
    public User login(String email, String password) {
        // The plain password is passed on to the User; Facebook login passes null instead.
        return readUser(HttpClient.post(url("/login"), form("login", email, "password", password)), password);
    }

    /**
     * Logs in the user the backend links to this Facebook access token; null when none is.
     */
    public User loginFacebook(String accessToken) {
        return readUser(HttpClient.post(url("/login/facebook"), form("access_token", accessToken)), null);
    }

    /**
     * Registers a new user, who is then logged in like after login. A refusal gives a User that
     * carries only the backend's reason (isError()).
     */
    public User register(String email, String password) {
        HttpResponse response = HttpClient.post(url("/register"), form("email", email, "password", password));
        // Any answer without a user, failed or not, becomes an error User carrying the HTTP status
        // message.
        User user = readUser(response, password);
        if (user == null) {
            user = new User();
            user.setError(response.getResponseMessage());
        }
        return user;
    }

    /**
     * Asks the backend to send a password reminder to the e-mail; null when it was sent, else the
     * backend's reason.
     */
    public String remind(String email) {
        return reason(HttpClient.post(url("/remind"), form("email", email)));
    }

    /**
     * Sets the logged-in user's country and city with the backend; null when done (the user is then
     * located), else the backend's reason.
     */
    public String setUserLocation(String countryCode, String city) {
        String reason = reason(HttpClient.post(url("/user/location"), form("country_code", countryCode, "city", city)));
        // Copied once, so a concurrent setUser cannot swap the user between the null check and the
        // update.
        User user = mUser;
        if (reason == null && user != null) {
            user.setLocated(countryCode, city);
        }
        return reason;
    }

    /**
     * Logs the session's user out at the backend. The local user stays until setUser(null).
     */
    public void logout() {
        HttpClient.get(url("/logout"));
    }

    public void setUser(User user) {
        setUser(user, false);
    }

    /**
     * Sets the current user and posts ApiEvent.AuthorizationChanged. With endSession the session
     * is forgotten as well (the app is closing), so the next start opens a new one.
     */
    public void setUser(User user, boolean endSession) {
        mUser = user;
        // Only local state is dropped; unlike closeSession, no request reaches the backend.
        if (endSession) {
            mAvailable = false;
            Session.setCurrent(null);
        }
        EventBus.getDefault().post(new ApiEvent.AuthorizationChanged(user));
    }

    public User getUser() {
        return mUser;
    }

    public boolean isLoggedIn() {
        // Read once into a local, so another thread clearing the user cannot make isLoggedIn run
        // on null.
        User user = mUser;
        return user != null && user.isLoggedIn();
    }

    /**
     * Forgets the subscriptions known for the user.
     */
    public void subscriptionReset() {
        // Clears both the list from login kept here and the cache CalveZoTV keeps for
        // SubscriptionsActivity. The app instance may not exist yet, hence the null check.
        mSubscriptions = null;
        CalveZoTV app = CalveZoTV.getInstance();
        if (app != null) {
            app.setSubscriptions(null);
        }
    }

    /**
     * True when the logged-in user holds a subscription, as the backend said at login.
     */
    public boolean isSubscriber() {
        List<Subscription> subscriptions = mSubscriptions;
        // An empty list counts as not subscribed: a login answer with "subscriptions": [] gives
        // false, as does a missing key.
        return isLoggedIn() && subscriptions != null && !subscriptions.isEmpty();
    }

    public boolean isDvrEnabled() {
        User user = mUser;
        return isLoggedIn() && user.isDvrEnabled();
    }

    public boolean isVodDisabled() {
        Setting setting = mSetting;
        return setting != null && setting.isVodDisabled();
    }

    /**
     * Streams of a channel in the quality asked for ("high" gives all, "low" the low ones); null
     * for a channel the backend does not know.
     */
    public ChannelInfo getChannel(int id, String quality) {
        // The quality goes as a query parameter, e.g. /channel/5 with quality=low. Any failed
        // request, not only an unknown id, gives null.
        JsonObject answer = asObject(HttpClient.get(url("/channel/" + id, "quality", quality)));
        return answer == null ? null : mGson.fromJson(answer, ChannelInfo.class);
    }

    /**
     * The channels of the session by id; null when the backend does not answer.
     */
    public Hashtable<Integer, Channel> getChannels() {
        JsonObject answer = asObject(HttpClient.get(url("/channels")));
        if (answer == null) {
            return null;
        }
        List<Channel> channels = mGson.fromJson(answer.get("channels"), new TypeToken<List<Channel>>() {}.getType());
        if (channels == null) {
            return null;
        }
        Hashtable<Integer, Channel> result = new Hashtable<>();
        // Keyed by channel id; when two channels share an id, the later one is kept.
        for (Channel channel : channels) {
            result.put(channel.getId(), channel);
        }
        return result;
    }

    /**
     * The channel groups; the featured group comes with them (getFeaturedGroup).
     */
    public Vector<ChannelGroup> getGroups() {
        JsonObject answer = asObject(HttpClient.get(url("/groups")));
        if (answer == null) {
            return null;
        }
        // Replaced on every successful call, and null when the answer has no "featured" key.
        mFeaturedGroup = mGson.fromJson(answer.get("featured"), ChannelGroup.class);
        return mGson.fromJson(answer.get("groups"), new TypeToken<Vector<ChannelGroup>>() {}.getType());
    }

    /**
     * The subscriptions the backend offers, each telling whether the user holds it; null when the
     * backend does not answer.
     */
    public Vector<Subscription> getSubscriptions() {
        JsonObject answer = asObject(HttpClient.get(url("/subscriptions")));
        // A 200 answer without a "subscriptions" key also gives null, the same as no answer.
        return answer == null ? null
                : mGson.<Vector<Subscription>>fromJson(answer.get("subscriptions"), new TypeToken<Vector<Subscription>>() {}.getType());
    }

    public ChannelGroup getFeaturedGroup() {
        return mFeaturedGroup;
    }

    public Setting getSetting() {
        return mSetting;
    }

    public Share getShare() {
        return mShare;
    }

    /**
     * Backend settings of drawer items, by the items' R.id.
     */
    public Map<Integer, MenuConfigItem> getMenuConfigItemByIds() {
        return mMenuConfigItems;
    }

    /**
     * The tabs menu's title rows with their sub rows; null when the backend configures none.
     */
    public List<TabsMenuTitleItem> getTabsMenu() {
        return mTabsMenu;
    }

    public EventLogConfig getEventLogConfig() {
        return mEventLogConfig;
    }

    public ImaConfig getGoogleImaVodConfig() {
        return mGoogleImaVodConfig;
    }

    public void setLocation(double latitude, double longitude) {
        mLocation = new Location(latitude, longitude);
    }

    public Location getLocation() {
        return mLocation;
    }

    private User readUser(HttpResponse response, String plainPassword) {
        JsonObject answer = asObject(response);
        // An answer without a "user" key counts as a failed login, so wrong credentials and a
        // failed request look the same to callers.
        if (answer == null || !answer.has("user")) {
            return null;
        }
        JsonObject json = answer.getAsJsonObject("user");
        // The id must be present; the string fields may be absent and become null, and dvr_enabled
        // is false when absent.
        User user = new User(json.get("id").getAsInt(), string(json, "email"), string(json, "nickname"), plainPassword,
                string(json, "password"), string(json, "bcam_hash"), string(json, "filmonjs_hash"),
                json.has("dvr_enabled") && json.get("dvr_enabled").getAsBoolean());
        user.setLocated(string(json, "country_code"), string(json, "city"));
        // Replaced at every login, so a previous user's subscriptions do not remain. A missing key
        // leaves null, and isSubscriber then returns false.
        mSubscriptions = mGson.fromJson(answer.get("subscriptions"), new TypeToken<List<Subscription>>() {}.getType());
        return user;
    }

    private Map<Integer, MenuConfigItem> mapMenuItems(List<MenuConfigItem> items) {
        Map<Integer, MenuConfigItem> result = new HashMap<>();
        CalveZoTV app = CalveZoTV.getInstance();
        // Without the app instance the resources cannot be searched, and the map stays empty.
        if (items != null && app != null) {
            for (MenuConfigItem item : items) {
                // Each item name becomes a drawer id by resource name: item "subscriptions"
                // resolves to R.id.drawer_item_subscriptions. A name with no matching id gives 0
                // and the item is dropped.
                int id = app.getResources().getIdentifier("drawer_item_" + item.getItem(), "id", app.getPackageName());
                if (id != 0) {
                    result.put(id, item);
                }
            }
        }
        return result;
    }

    private static ImaConfig createImaConfig(Setting.AdsSetting setting) {
        // With no VAST URL there is no IMA config, so getGoogleImaVodConfig returns null even when
        // ads are enabled.
        if (setting == null || setting.getVastUrl() == null) {
            return null;
        }
        ImaConfig config = new ImaConfig(setting.getVastUrl());
        config.setEnabled(setting.isEnabled());
        config.setSkipTime(setting.getSkipTime());
        config.setCustomVarsTemplate(setting.getCustomVars());
        return config;
    }

    /**
     * The answer's JSON object, or null when the request failed (the reason is logged). A 401
     * means the backend no longer knows the session: the API is then unavailable until init.
     */
    private JsonObject asObject(HttpResponse response) {
        // Any status other than 200 counts as failure, other 2xx codes included.
        if (response.getResponseCode() != 200) {
            Log.w(TAG, "Request failed: " + response.getResponseCode() + " " + response.getResponseMessage());
            if (response.getResponseCode() == 401) {
                // The next getSession call will then run init again.
                mAvailable = false;
            }
            return null;
        }
        try {
            JsonElement json = new JsonParser().parse(response.getContent());
            // Valid JSON that is not an object, such as an array or a bare string, also gives
            // null.
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            Log.w(TAG, "Unreadable answer: " + e.getMessage());
            return null;
        }
    }

    private static String reason(HttpResponse response) {
        // Only 200 counts as success; any other status hands back its HTTP status message as the
        // reason.
        return response.getResponseCode() == 200 ? null : response.getResponseMessage();
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // A missing key and an explicit JSON null both give null; a number comes back as its text.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * <home>/api<path>?session_key&app_id&app_secret&affid, then the given name/value pairs (null
     * values are left out).
     */
    private static String url(String path, String... params) {
        String home = Session.getHomeUrl();
        // The current session's home URL is used when there is one; before any session exists, the
        // configured API URL is used.
        if (TextUtils.isEmpty(home)) {
            home = androidApiUrl;
        }
        // A trailing slash is removed, so homes of "x/" and "x" both lead to "x/api/login".
        if (home.endsWith("/")) {
            home = home.substring(0, home.length() - 1);
        }
        // The common parameters come first. An empty affiliate id becomes null, and a session key
        // still null before init is likewise left out by form.
        String[] common = {"session_key", Session.getSessionKey(), "app_id", androidAppId,
                "app_secret", androidAppSecret, "affid", TextUtils.isEmpty(androidAffiliateId) ? null : androidAffiliateId};
        return home + "/api" + path + "?" + form(ObjectArrays.concat(common, params, String.class));
    }

    private static String form(String... pairs) {
        StringBuilder result = new StringBuilder();
        try {
            // Arguments must alternate name and value; a trailing name with no value would read
            // past the array's end.
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] != null) {
                    if (result.length() > 0) {
                        result.append('&');
                    }
                    // Only values are encoded, and names are used as written: ("login", "a b@c")
                    // gives "login=a+b%40c".
                    result.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on the platform, so this branch is not expected to run.
            throw new AssertionError(e);
        }
        return result.toString();
    }
}
