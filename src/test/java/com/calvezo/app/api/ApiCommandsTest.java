/*
 * Runs the AsyncTaskManager commands synchronously through run() against a Backend started for
 * each test. Each test then checks the API singleton, the credentials AccountHelper keeps, and the
 * events the commands post. setUp clears the shared user and stored auth before registering on the
 * default EventBus. tearDown unregisters, clears the user again and stops the backend. This
 * matters because API and Session state live beyond one test and would otherwise carry a login
 * into the next.
 */
package com.calvezo.app.api;

import android.content.Context;

import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.Stream;
import com.calvezo.app.api.model.User;
import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.channel.ChannelGroup;
import com.calvezo.app.event.ApiEvent;
import com.calvezo.app.util.AsyncTaskManager.Command.ChannelInfoCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.FacebookLoginCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.InitCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.LoginCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.LogoutCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import de.greenrobot.event.EventBus;
import standin.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The commands the screens run, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiCommandsTest {
    private Backend mBackend;
    private Context mContext;
    /**
     * Receives events in arrival order; because the commands run on the test thread, their events
     * are already here when run() returns.
     */
    private final List<Object> mEvents = new ArrayList<>();

    /**
     * EventBus 2 finds these handlers by the onEvent name and the parameter type, so each method
     * collects only its own event class.
     */
    public void onEvent(ApiEvent.SessionInit event) {
        mEvents.add(event);
    }

    public void onEvent(ApiEvent.AuthorizationChanged event) {
        mEvents.add(event);
    }

    @Before
    public void setUp() throws Exception {
        mBackend = Backend.start();
        mContext = RuntimeEnvironment.getApplication();
        API.getInstance().setUser(null, true);
        AccountHelper.clearAuth(mContext);
        // Registered only after the reset, so anything the reset itself posts is never collected.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        API.getInstance().setUser(null, true);
        // Null when a test stopped the backend itself, which keeps tearDown from stopping it
        // twice.
        if (mBackend != null) {
            mBackend.stop();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void initCommandOpensSessionAndLoadsChannelsAndGroups() {
        // The result map holds "channels", a Hashtable keyed by channel id, and "groups", a
        // Vector.
        Map<String, Object> result = (Map<String, Object>) new InitCommand().run();

        assertTrue(API.isAvailable());
        assertNotNull(Session.getSessionKey());
        assertEquals(Backend.URL, Session.getHomeUrl());
        Hashtable<Integer, Channel> channels = (Hashtable<Integer, Channel>) result.get("channels");
        Vector<ChannelGroup> groups = (Vector<ChannelGroup>) result.get("groups");
        assertEquals(4, channels.size());
        assertEquals("Sport One", channels.get(2).getTitle());
        assertEquals(3, groups.size());
        assertEquals(100, API.getInstance().getFeaturedGroup().getId());
        // SessionInit is expected as the first event posted by the init.
        ApiEvent.SessionInit init = (ApiEvent.SessionInit) mEvents.get(0);
        assertEquals(1, init.getSetting().getChannelPlay());
        assertTrue(API.getInstance().getShare().isEnabled());
    }

    @Test
    public void initCommandWithoutBackendGivesNull() {
        mBackend.stop();
        // Cleared so tearDown skips stopping a backend that is already stopped.
        mBackend = null;

        // With no server, run() gives null, the API stays unavailable and no event is posted.
        assertNull(new InitCommand().run());
        assertFalse(API.isAvailable());
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void loginCommandKeepsRightCredentials() {
        // Saved before logging in so the test can see they survive a successful login.
        saveCredentials("anna@example.org", "anna-pass");

        User user = (User) new LoginCommand(mContext, "anna@example.org", "anna-pass").run();

        assertEquals(1, user.getId());
        assertTrue(API.getInstance().isLoggedIn());
        assertTrue(API.getInstance().isDvrEnabled());
        assertTrue(user.isLocated());
        assertFalse(API.getInstance().isSubscriber());
        assertEquals("anna@example.org", AccountHelper.getAuthSetting(mContext).getUsername());
        ApiEvent.AuthorizationChanged changed = lastAuthorizationChange();
        assertEquals(user, changed.getUser());
    }

    @Test
    public void loginCommandWithWrongCredentialsClearsThem() {
        saveCredentials("anna@example.org", "wrong");

        // A refused login gives null and removes the stored credentials, so no later start retries
        // them.
        assertNull(new LoginCommand(mContext, "anna@example.org", "wrong").run());

        assertFalse(API.getInstance().isLoggedIn());
        assertNull(AccountHelper.getAuthSetting(mContext));
    }

    @Test
    public void facebookLoginCommandLogsInTheTokensUser() {
        User user = (User) new FacebookLoginCommand(mContext, "fb-token-anna").run();

        assertEquals("anna@example.org", user.getEmail());
        assertEquals(user, API.getInstance().getUser());
        // An unknown token gives null instead of logging anyone in.
        assertNull(new FacebookLoginCommand(mContext, "unknown-token").run());
    }

    @Test
    public void logoutCommandLogsOutAtTheBackendAndClears() {
        saveCredentials("anna@example.org", "anna-pass");
        new LoginCommand(mContext, "anna@example.org", "anna-pass").run();
        // Recordable while logged in; after logout it must turn false, which shows the backend
        // session was logged out, not only local state.
        assertTrue(((ChannelInfo) new ChannelInfoCommand(2, "high").run()).isRecordable());

        new LogoutCommand(mContext).run();

        assertFalse(API.getInstance().isLoggedIn());
        assertNull(AccountHelper.getAuthSetting(mContext));
        assertFalse(lastAuthorizationChange().isLoggedIn());
        assertFalse(((ChannelInfo) new ChannelInfoCommand(2, "high").run()).isRecordable());
    }

    @Test
    public void initCommandLogsInAgainWithStoredCredentials() {
        saveCredentials("ben@example.org", "ben-pass");
        new LoginCommand(mContext, "ben@example.org", "ben-pass").run();
        // Drops only the in-memory user; the saved credentials stay, so InitCommand logs in again
        // from them and yields user id 2.
        API.getInstance().setUser(null, true);

        new InitCommand().run();

        assertEquals(2, API.getInstance().getUser().getId());
    }

    @Test
    public void channelInfoCommandGivesStreamsForTheQuality() {
        new InitCommand().run();

        ChannelInfo high = (ChannelInfo) new ChannelInfoCommand(1, "high").run();
        ChannelInfo low = (ChannelInfo) new ChannelInfoCommand(1, "low").run();

        // The "high" request gives two streams and "low" gives one, whose URL is built on
        // Backend.URL.
        assertEquals(2, high.getStreams().size());
        assertEquals(1, low.getStreams().size());
        Stream stream = low.getStreams().get(0);
        assertEquals(Stream.StreamQuality.LOW, stream.getQuality());
        assertEquals(Backend.URL + "/live/1/low.m3u8", stream.getUrl());
        assertTrue(stream.isFree());
        assertTrue(high.getStreams().get(0).getWatchTimeout() > 0);
        // An unknown channel id gives null.
        assertNull(new ChannelInfoCommand(99, "high").run());
    }

    @Test
    public void aSessionTheBackendForgotIsOpenedAgain() throws Exception {
        new InitCommand().run();
        mBackend.stop();
        // A new backend has no record of the old session key.
        mBackend = Backend.start();

        // The first command using the forgotten key fails and marks the API unavailable; a new
        // InitCommand then opens a fresh session.
        assertNull(new ChannelInfoCommand(1, "high").run());
        assertFalse(API.isAvailable());
        assertNotNull(new InitCommand().run());
    }

    @Test
    public void subscriberOnlyWhenTheBackendSaysSo() {
        // Granted before login so the flag arrives with the user; subscriptionReset clears it
        // locally.
        mBackend.grantSubscription("anna@example.org", 10);

        new LoginCommand(mContext, "anna@example.org", "anna-pass").run();

        assertTrue(API.getInstance().isSubscriber());
        API.getInstance().subscriptionReset();
        assertFalse(API.getInstance().isSubscriber());
    }

    private void saveCredentials(String username, String password) {
        // Puts the credentials in AccountHelper's holder, then persists them for later reads
        // through mContext.
        AccountHelper.setAuthSetting(username, password);
        AccountHelper.saveAuth(mContext);
    }

    /**
     * Searches from the end so the latest AuthorizationChanged is returned, or null when none
     * arrived.
     */
    private ApiEvent.AuthorizationChanged lastAuthorizationChange() {
        for (int i = mEvents.size() - 1; i >= 0; i--) {
            if (mEvents.get(i) instanceof ApiEvent.AuthorizationChanged) {
                return (ApiEvent.AuthorizationChanged) mEvents.get(i);
            }
        }
        return null;
    }
}
