/*
 * Tests the login screen and the screens it starts (location, register, remind), under
 * Robolectric, against a backend started fresh for each test. Every test begins with no user and
 * no saved credentials. It fills the fields, clicks, then calls finishTask, which waits for the
 * screen's single background task and drains the main looper so results have been delivered before
 * anything is checked. follow builds the next screen from the intent recorded by
 * startActivityForResult, and returnResult feeds that screen's result back, chaining screens as
 * the system would. The Facebook tests hand the screen a prepared sign-in result instead of
 * running the SDK's own screen.
 */
package com.calvezo.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;
import com.calvezo.app.social.facebook.FacebookManager;
import com.calvezo.app.util.AsyncTaskManager.Command.LoginCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.player.VolumeKeysHandlerFragment;
import com.calvezo.player.output.OutputDeviceManager;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.FacebookResults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Executor;

import standin.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login screen and the screens it starts, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * One backend per test, started in setUp and stopped in tearDown.
     */
    private Backend mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = Backend.start();
        // The test begins with no user logged in.
        API.getInstance().setUser(null, true);
        // Saved credentials are removed, so no test can log in with what an earlier test stored;
        // several tests check that none are saved after a failure.
        AccountHelper.clearAuth(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Closing the session, stopping the backend and releasing the outputs leaves nothing for
        // the next test to inherit.
        API.getInstance().closeSession();
        mBackend.stop();
        disconnectOutputs();
    }

    /** Screens connect the output devices in onCreate; none is destroyed here, so the test lets go. */
    static void disconnectOutputs() {
        // The loop keeps calling disconnect until isConnected is false, because several screens
        // built in one test may each have connected.
        while (OutputDeviceManager.getInstance().isConnected()) {
            OutputDeviceManager.getInstance().disconnect();
        }
    }

    /** Lets the screen's task end and its result come back on the main thread. */
    static void finishTask(BaseActivity activity) throws Exception {
        // Only one task at a time is tracked by the task manager, so a missing task here means the
        // click started nothing.
        Task task = activity.getAsyncTaskManager().getTask();
        assertNotNull("no task running", task);
        // get blocks until the background part is done, but its result is posted to the main
        // thread.
        task.get();
        // Without draining the main looper here, the result callbacks would not have run yet and
        // the assertions would see the screen as it was before.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LoginActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static LoginActivity logIn(Intent intent, String email, String password) throws Exception {
        LoginActivity activity = open(intent);
        type(activity, R.id.loginform_email_text, email);
        type(activity, R.id.loginform_password_text, password);
        activity.findViewById(R.id.loginform_login_button).performClick();
        finishTask(activity);
        return activity;
    }

    /** The screen an activity started for a result, built from the intent it sent. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Each call consumes the recorded request, so the next call returns the following one.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building the screen from the sent intent passes its extras on, as the system would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void returnResult(Activity from, Activity to) {
        ShadowActivity shadow = shadowOf(to);
        // The request intent has to match the recorded one; to.getIntent() is that same intent,
        // because follow built the screen from it.
        shadowOf(from).receiveResult(to.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void loginButtonStaysDisabledWhileAFieldIsEmpty() {
        LoginActivity activity = open(new Intent());
        EditText email = (EditText) activity.findViewById(R.id.loginform_email_text);
        EditText password = (EditText) activity.findViewById(R.id.loginform_password_text);
        Button login = (Button) activity.findViewById(R.id.loginform_login_button);
        // Login is enabled only when both fields hold text.
        assertFalse(login.isEnabled());

        email.setText("anna@example.org");
        assertFalse(login.isEnabled());
        // Each empty field gets its own error, and the filled one has none.
        assertEquals(activity.getString(R.string.validate_login_password_empty), password.getError());
        assertNull(email.getError());

        password.setText(" ");
        // A single space counts as a password, so the check is only for empty, not for blank.
        assertTrue(login.isEnabled());
        assertNull(password.getError());

        email.setText("");
        assertFalse(login.isEnabled());
        assertEquals(activity.getString(R.string.validate_login_email_empty), email.getError());
    }

    @Test
    public void rightCredentialsReturnLoggedAndTheFreeChannel() throws Exception {
        // needFreeSD asks the screen to hand a free channel back after login; here it is 3.
        LoginActivity activity = logIn(new Intent().putExtra("needFreeSD", 3), "anna@example.org", "anna-pass");

        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.ACTIVITY_RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("logged", false));
        // The value of needFreeSD comes back unchanged as redirectToFreeChannel.
        assertEquals(3, result.getIntExtra("redirectToFreeChannel", 0));
        assertEquals("anna@example.org", API.getInstance().getUser().getEmail());
        // A successful login also saves the credentials.
        assertEquals("anna@example.org", AccountHelper.getAuthSetting(activity).getUsername());
    }

    @Test
    public void doneKeySubmitsAndWithoutFreeChannelOnlyLoggedComesBack() throws Exception {
        LoginActivity activity = open(new Intent());
        // Opened without extras, the screen hides its hint.
        assertEquals(View.GONE, activity.findViewById(R.id.hint).getVisibility());
        type(activity, R.id.loginform_email_text, "anna@example.org");
        EditText password = (EditText) activity.findViewById(R.id.loginform_password_text);
        password.setText("anna-pass");
        // The keyboard's done action submits the form just like the login button.
        password.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        finishTask(activity);

        assertEquals(LoginActivity.ACTIVITY_RESULT_OK, shadowOf(activity).getResultCode());
        // Without needFreeSD, only the logged flag comes back and no redirect extra.
        assertFalse(shadowOf(activity).getResultIntent().hasExtra("redirectToFreeChannel"));
    }

    @Test
    public void wrongCredentialsShowTheLoginError() throws Exception {
        LoginActivity activity = logIn(new Intent(), "anna@example.org", "wrong");

        // A failed login keeps the screen open, shows the error toast, and neither logs in nor
        // saves credentials.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.api_error_login_message), ShadowToast.getTextOfLatestToast());
        assertFalse(API.getInstance().isLoggedIn());
        assertNull(AccountHelper.getAuthSetting(activity));
    }

    @Test
    public void userWithoutLocationSetsItBeforeTheScreenCloses() throws Exception {
        LoginActivity login = logIn(new Intent(), "ben@example.org", "ben-pass");
        // This user has no location yet, so the screen stays open and starts the location screen
        // instead of finishing.
        assertFalse(login.isFinishing());

        LocationActivity location = follow(login, LocationActivity.class);
        type(location, R.id.location_city_text, "Hamburg");
        location.findViewById(R.id.location_save_button).performClick();
        finishTask(location);
        assertTrue(location.isFinishing());
        // The location screen's result is fed back, and only then does the login screen finish.
        returnResult(login, location);

        assertTrue(login.isFinishing());
        assertEquals(LoginActivity.ACTIVITY_RESULT_OK, shadowOf(login).getResultCode());
        // the backend keeps it: the next login is located
        User again = (User) new LoginCommand(login, "ben@example.org", "ben-pass").run();
        assertTrue(again.isLocated());
        assertEquals("Hamburg", again.getLocationCity());
    }

    @Test
    public void locationWithoutCityIsNotSent() {
        // A logged-in user whose location fields are all null.
        API.getInstance().setUser(new User(2, "ben@example.org", "Ben", null, null, null, null, false));
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        location.findViewById(R.id.location_save_button).performClick();

        // An empty city is refused before any request: no task is set up and the field shows the
        // error.
        assertNull(location.getAsyncTaskManager().getTask());
        assertEquals(location.getString(R.string.location_city_empty),
                ((EditText) location.findViewById(R.id.location_city_text)).getError());
    }

    @Test
    public void onlyResultOneFromRegisterOrLocationClosesTheScreen() {
        LoginActivity login = open(new Intent());
        login.findViewById(R.id.loginform_register_button).performClick();
        Intent register = shadowOf(login).getNextStartedActivityForResult().intent;
        // From the register screen, neither RESULT_OK, nor ACTIVITY_RESULT_OK with registered
        // false, nor a missing result intent closes the screen.
        shadowOf(login).receiveResult(register, Activity.RESULT_OK, new Intent().putExtra("registered", true));
        shadowOf(login).receiveResult(register, LoginActivity.ACTIVITY_RESULT_OK, new Intent().putExtra("registered", false));
        shadowOf(login).receiveResult(register, LoginActivity.ACTIVITY_RESULT_OK, null);
        assertFalse(login.isFinishing());

        Intent location = new Intent(login, LocationActivity.class);
        login.startActivityForResult(location, LoginActivity.ACTIVITY_REQUEST_LOCATION);
        // From the location screen, a cancel keeps the screen open and ACTIVITY_RESULT_OK closes
        // it.
        shadowOf(login).receiveResult(location, Activity.RESULT_CANCELED, null);
        assertFalse(login.isFinishing());
        shadowOf(login).receiveResult(location, LoginActivity.ACTIVITY_RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerANewEmailLogsIn() throws Exception {
        LoginActivity login = open(new Intent());
        login.findViewById(R.id.loginform_register_button).performClick();
        RegisterActivity register = follow(login, RegisterActivity.class);
        type(register, R.id.register_email_text, "carla@example.org");
        type(register, R.id.register_password_text, "carla-pass");
        register.findViewById(R.id.register_button).performClick();
        finishTask(register);

        assertTrue(register.isFinishing());
        // The register screen reports registered true, and the new user is logged in with saved
        // credentials.
        assertTrue(shadowOf(register).getResultIntent().getBooleanExtra("registered", false));
        assertEquals("carla@example.org", API.getInstance().getUser().getEmail());
        assertEquals("carla@example.org", AccountHelper.getAuthSetting(register).getUsername());
        returnResult(login, register);
        // a new user has no location yet
        follow(login, LocationActivity.class);
    }

    @Test
    public void registerAKnownEmailShowsTheReason() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.register_email_text, "anna@example.org");
        type(register, R.id.register_password_text, "other");
        register.findViewById(R.id.register_button).performClick();
        finishTask(register);

        assertFalse(register.isFinishing());
        // The backend's refusal is shown to the user word for word.
        assertEquals("This e-mail is already registered", ShadowToast.getTextOfLatestToast());
        assertFalse(API.getInstance().isLoggedIn());
    }

    @Test
    public void remindSendsTheReminderToAKnownEmailOnly() throws Exception {
        LoginActivity login = open(new Intent());
        login.findViewById(R.id.loginform_remind_button).performClick();
        // The remind screen is started without asking for a result.
        Intent intent = shadowOf(login).getNextStartedActivity();
        RemindActivity remind = Robolectric.buildActivity(RemindActivity.class, intent).setup().get();

        type(remind, R.id.remind_email_text, "nobody@example.org");
        remind.findViewById(R.id.remind_button).performClick();
        finishTask(remind);
        assertEquals("No account uses this e-mail", ShadowToast.getTextOfLatestToast());
        // An unknown e-mail gets the backend's message and keeps the screen open.
        assertFalse(remind.isFinishing());

        type(remind, R.id.remind_email_text, "ben@example.org");
        remind.findViewById(R.id.remind_button).performClick();
        finishTask(remind);
        // The backend records reminders, so this proves exactly one was sent, and only to the
        // known address.
        assertEquals(Arrays.asList("ben@example.org"), mBackend.sentReminders());
        assertEquals(remind.getString(R.string.remind_sent, "ben@example.org"), ShadowToast.getTextOfLatestToast());
        assertTrue(remind.isFinishing());
    }

    @Test
    public void loginGoesOnWhenTheScreenTurnsMidway() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        type(activity, R.id.loginform_email_text, "anna@example.org");
        type(activity, R.id.loginform_password_text, "anna-pass");
        activity.findViewById(R.id.loginform_login_button).performClick();
        // The task is taken before the screen is recreated, since it must outlive the old
        // instance.
        Task task = activity.getAsyncTaskManager().getTask();

        // recreate() destroys the activity and builds a new instance, as a rotation does; the
        // running login must then report to the new one.
        controller.recreate();
        LoginActivity turned = controller.get();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(turned.isFinishing());
        assertEquals(LoginActivity.ACTIVITY_RESULT_OK, shadowOf(turned).getResultCode());
        // Exactly one volume-keys fragment after recreation means the one restored from saved
        // state is reused rather than added twice.
        assertEquals(1, turned.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VolumeKeysHandlerFragment).count());
    }

    // --- Facebook: the sign-in service itself is not run; its answer is handed back as it would be

    private static LoginActivity openWithFacebook() {
        // The SDK is set up once per test process, so later tests skip this block.
        if (!FacebookSdk.isInitialized()) {
            // nothing the SDK does in the background may leave this machine
            FacebookSdk.setExecutor(new Executor() {
                @Override
                public void execute(Runnable command) {
                }
            });
            // App events are only sent on an explicit flush, and none is requested.
            AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
            // The same application id is used in the access token built in answerFacebook.
            FacebookSdk.setApplicationId("1234567890");
            FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        }
        // The manager is initialised before the screen opens, since the Facebook button has to be
        // visible.
        FacebookManager.getInstance().init();
        LoginActivity activity = open(new Intent());
        View button = activity.findViewById(R.id.loginform_login_facebook_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        return activity;
    }

    private static void answerFacebook(LoginActivity activity, String token, String... permissions) {
        // The click asked for a result from FacebookActivity; the result comes back for that very
        // request.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
        AccessToken accessToken = new AccessToken(token, "1234567890", "fb-user", Arrays.asList(permissions),
                null, null, null, null);
        // FacebookResults.success builds the result intent a successful sign-in would return,
        // carrying the given token and permissions.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, FacebookResults.success(started, accessToken));
    }

    @Test
    public void facebookLoginWithAllPermissionsLogsIn() throws Exception {
        LoginActivity activity = openWithFacebook();
        answerFacebook(activity, "fb-token-anna", "public_profile", "email");
        Task task = activity.getAsyncTaskManager().getTask();
        // The granted token starts a task with the name FacebookLogin.
        assertEquals("FacebookLogin", task.getCommandName());
        finishTask(activity);

        assertTrue(activity.isFinishing());
        // The backend signs this token in as the user with id 1.
        assertEquals(1, API.getInstance().getUser().getId());
    }

    @Test
    public void facebookLoginWithoutAllPermissionsAsksForThem() {
        LoginActivity activity = openWithFacebook();
        answerFacebook(activity, "fb-token-anna", "public_profile");

        // Without the email permission no login task starts; a dialog asks for the missing
        // permission, and no one is logged in.
        assertNull(activity.getAsyncTaskManager().getTask());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.facebook_permission_required),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(API.getInstance().isLoggedIn());
    }
}
