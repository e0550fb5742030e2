/*
 * Shows an email and password login form, plus an optional Facebook sign-in, and returns a
 * "logged" result to the calling screen once a login succeeds. Typing or focus changes re-run
 * validation, which enables or disables the login button. Pressing the button, or the keyboard's
 * done key, stores the credentials, saves them on a separate thread and queues a login task on the
 * async task manager. Facebook outcomes reach the callback registered in initView through the
 * shared callback manager fed in onActivityResult, and a token with every needed permission is
 * queued as a second kind of login task. Both tasks come back through onTaskComplete into doLogin,
 * whose success path is setLogged.
 */
package com.calvezo.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.calvezo.app.R;
import com.calvezo.app.ScreenHelper;
import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;
import com.calvezo.app.social.facebook.FacebookManager;
import com.calvezo.app.util.AsyncTaskManager.Command.FacebookLoginCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.LoginCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.Log;
import com.calvezo.util.NetworkUtils;
import com.calvezo.view.ProgressDialog;

import java.util.Set;

public class LoginActivity extends BaseActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult compares against them to tell a
     * registration result from a location result.
     */
    public final static int ACTIVITY_REQUEST_REGISTER = 1;
    public final static int ACTIVITY_REQUEST_LOCATION = 2;
    /**
     * Result code expected back from both child screens, and also the code setLogged returns to
     * this screen's own caller.
     */
    public final static int ACTIVITY_RESULT_OK = 1;

    private EditText mEmail;
    private EditText mPassword;
    private Button mLoginButton;
    private LinearLayout mForm;
    private TextView mHint;

    private Intent mRegisterIntent;
    /**
     * Channel id taken from the "needFreeSD" extra; zero means none, and a positive id is passed
     * back as "redirectToFreeChannel" after login.
     */
    private int mReturnToFreeChannel;

    /**
     * Nothing in the shown code changes this, so the register button keeps its layout visibility.
     */
    private boolean isRegistrationEnabled = true;

    private View mRootView;
    /**
     * Last non-zero width seen by the layout listener; it starts at 0, so the first real
     * measurement always differs and triggers a resize.
     */
    private int mCurrentScreenWidth;
    /**
     * Runs on every layout pass. Widths of 0 (not yet measured) are skipped, and the form is
     * resized only when the width changes, so the extra layout pass that updateLoginForm's
     * setLayoutParams causes does not resize again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mRootView != null) {
                int rootViewWidth = mRootView.getWidth();
                if (rootViewWidth != 0) {
                    // update width
                    if (rootViewWidth != mCurrentScreenWidth) {
                        mCurrentScreenWidth = rootViewWidth;
                        updateLoginForm();
                    }
                }
            }
        }
    };
    /**
     * Lets the keyboard's done key submit the form only when both fields are filled; returning
     * false leaves the event to the default handling.
     */
    private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE && isLoginValidated()) {
                // Passing null works because the click handler never reads its view argument.
                mLoginButtonClickListener.onClick(null);
            }
            return false;
        }
    };
    private TextWatcher mTextChangeTextListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-validates on every keystroke in either field, so the button follows whether both
            // fields are non-empty; validation also sets error markers on empty fields.
            setStatus(isLoginValidated());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private View.OnFocusChangeListener mTextChangeFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Re-validates when a field loses focus.
            if (!hasFocus) {
                setStatus(isLoginValidated());
            }
        }
    };
    private View.OnClickListener mLoginButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String username = mEmail.getText().toString();
            String password = mPassword.getText().toString();

            // Credentials are stored before the request is sent and written out on a background
            // thread, so they are kept even if the login then fails.
            AccountHelper.setAuthSetting(username, password);
            saveAuthSettings();

            // The keyboard is hidden before the task's progress dialog appears.
            hideActiveKeyboard();
            sendLoginRequest(username, password);
        }
    };
    private View.OnClickListener mRegisterLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivityForResult(getRegisterIntent(), ACTIVITY_REQUEST_REGISTER);
        }
    };
    private View.OnClickListener mRemindLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(getContext(), RemindActivity.class));
        }
    };

    /**
     * Runs off the main thread; any exception from saving is only logged, so a failed save cannot
     * stop the thread with an error.
     */
    private Runnable mSaveAuthRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                AccountHelper.saveAuth(getContext());
            } catch (Exception e) {
                Log.d("saveAuth: " + e.getMessage());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupBackActionBar(R.string.activity_login);

        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded for every result so the Facebook SDK can pass its login outcome to the
        // callback registered in initView.
        FacebookManager.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        // A registration counts as a login only when the child returns ACTIVITY_RESULT_OK and its
        // "registered" extra is true.
        if (requestCode == ACTIVITY_REQUEST_REGISTER && resultCode == ACTIVITY_RESULT_OK && data != null) {
            boolean registered = data.getBooleanExtra("registered", false);
            if (registered) {
                setLogged();
            }
        } else if (requestCode == ACTIVITY_REQUEST_LOCATION && resultCode == ACTIVITY_RESULT_OK) {
            // The location screen came from setLogged, which already set this screen's result, so
            // finishing now delivers that result.
            finish();
        }
    }

    private void init() {
        // Views come first because initData writes to mHint.
        initView();
        initData();
    }

    private void initView() {
        // Width of the window's root view drives the form resize in the layout listener.
        mRootView = findViewById(android.R.id.content).getRootView();
        mHint = (TextView) findViewById(R.id.hint);
        mForm = (LinearLayout) findViewById(R.id.loginform_container);
        if (mForm != null) {
            ViewTreeObserver vto = mForm.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(mLayoutListener);

        }
        mEmail = (EditText) findViewById(R.id.loginform_email_text);
        if (mEmail != null) {
            mEmail.addTextChangedListener(mTextChangeTextListener);
            mEmail.setOnFocusChangeListener(mTextChangeFocusListener);
            mEmail.setOnEditorActionListener(mEditorActionListener);
        }
        mPassword = (EditText) findViewById(R.id.loginform_password_text);
        if (mPassword != null) {
            mPassword.addTextChangedListener(mTextChangeTextListener);
            mPassword.setOnFocusChangeListener(mTextChangeFocusListener);
            mPassword.setOnEditorActionListener(mEditorActionListener);
        }
        mLoginButton = (Button) findViewById(R.id.loginform_login_button);
        if (mLoginButton != null) {
            // Starts disabled until both fields pass isLoginValidated.
            mLoginButton.setEnabled(false);
            mLoginButton.setOnClickListener(mLoginButtonClickListener);
        }

        Button facebookLoginButton = (Button) findViewById(R.id.loginform_login_facebook_button);
        // The Facebook button and its callback are set up only when Facebook is enabled; otherwise
        // the button keeps its layout visibility.
        if (facebookLoginButton != null && FacebookManager.getInstance().isFacebookEnabled()) {
            final CustomFacebookCallback facebookCallback = new CustomFacebookCallback();
            LoginManager.getInstance().registerCallback(FacebookManager.getInstance().getCallbackManager(), facebookCallback);
            facebookLoginButton.setVisibility(View.VISIBLE);
            facebookLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stored credentials are cleared before a Facebook login.
                    AccountHelper.clearAuth(LoginActivity.this);
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    // If a token exists but the user declined some permissions, the explaining
                    // dialog asks again instead of starting a plain login.
                    if (accessToken != null && !accessToken.getDeclinedPermissions().isEmpty()) {
                        facebookCallback.requestLackingPermissions();
                    } else {
                        //noinspection deprecation
                        LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, FacebookManager.getInstance().getLoginPermissions());
                    }
                }
            });
        }

        Button registerButton = (Button) findViewById(R.id.loginform_register_button);
        if (registerButton != null) {
            registerButton.setOnClickListener(mRegisterLinkClickListener);
            if (!isRegistrationEnabled) {
                registerButton.setVisibility(View.GONE);
            }
        }
        TextView remindButton = (TextView) findViewById(R.id.loginform_remind_button);
        if (remindButton != null) {
            remindButton.setOnClickListener(mRemindLinkClickListener);
        }
    }

    private void updateLoginForm() {
        // Only on large screens. Example: landscape width 1200 gives a form of 600; portrait width
        // 900 gives 900 - 300 = 600.
        if (mForm != null && ScreenHelper.isLargeScreen()) {
            ViewGroup.LayoutParams lp = mForm.getLayoutParams();
            if (ScreenHelper.isLandScape()) {
                lp.width = mCurrentScreenWidth / 2;
            } else {
                lp.width = mCurrentScreenWidth - mCurrentScreenWidth / 3;
            }
            mForm.setLayoutParams(lp);
        }
    }

    private void initData() {
        // Reset on each creation so a stale id is never returned.
        mReturnToFreeChannel = 0;
        Intent recIntent = getIntent();
        if (recIntent != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // Toasts tell the user why login is being asked for.
                if (bundle.getBoolean("needSubscription", false)) {
                    Toast.makeText(getContext(), getContext().getString(R.string.videoplayer_watchtimeout_login), Toast.LENGTH_LONG).show();
                }
                if (bundle.getBoolean("beforeSubscription", false)) {
                    Toast.makeText(getContext(), getContext().getString(R.string.subscriptions_login), Toast.LENGTH_LONG).show();
                }
                int id = bundle.getInt("needFreeSD", 0);
                // Zero or negative ids are ignored; a positive id shows the hint and is kept for
                // setLogged.
                if (id > 0) {
                    mHint.setVisibility(View.VISIBLE);
                    mReturnToFreeChannel = id;
                }
            }
        }
    }

    private Intent getRegisterIntent() {
        // Built on first use and reused afterwards.
        if (mRegisterIntent == null) {
            mRegisterIntent = new Intent(getContext(), RegisterActivity.class);
        }
        return mRegisterIntent;
    }

    /**
     * True only when both fields are non-empty; whitespace counts as content. Example: email "a"
     * and empty password sets the password error, leaves the email error as it was and returns
     * false. Both errors are cleared only when both fields are filled.
     */
    private boolean isLoginValidated() {
        String username = mEmail.getText().toString();
        String password = mPassword.getText().toString();
        if (username.length() == 0 || password.length() == 0) {
            if (username.length() == 0) {
                mEmail.setError(getString(R.string.validate_login_email_empty));
            }
            if (password.length() == 0) {
                mPassword.setError(getString(R.string.validate_login_password_empty));
            }
            return false;
        } else {
            mEmail.setError(null);
            mPassword.setError(null);
        }
        return true;
    }

    private void setStatus(boolean isValidated) {
        mLoginButton.setEnabled(isValidated);
    }

    /**
     * hide active instance of keyboard
     */
    private void hideActiveKeyboard() {
        View view = this.getCurrentFocus();
        // Only hides the keyboard when focus is in an EditText.
        if (view != null && (view instanceof EditText)) {
            EditText editText = (EditText) view;
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * set login
     */
    private void setLogged() {
        // The result is set before choosing the next step, so it is delivered whether this screen
        // finishes now or after the location screen.
        Intent loggedIntent = new Intent();
        loggedIntent.putExtra("logged", true);
        if (mReturnToFreeChannel > 0) {
            loggedIntent.putExtra("redirectToFreeChannel", mReturnToFreeChannel);
        }
        setResult(ACTIVITY_RESULT_OK, loggedIntent);

        // A user who is not located is sent to LocationActivity, and onActivityResult finishes on
        // its OK result; otherwise the screen finishes at once.
        if (!API.getInstance().getUser().isLocated()) {
            startActivityForResult(new Intent(getContext(), LocationActivity.class), ACTIVITY_REQUEST_LOCATION);
        } else {
            finish();
        }
    }

    @Override
    public void onTaskComplete(Task task) {
        super.onTaskComplete(task);
        if (task == null) {
            Log.d("Login onTaskComplete: null");
        } else {
            // Both command names lead to doLogin; tasks with other names are ignored here.
            if (task.getCommandName().equals("Login")) {
                doLogin(task);
            }
            if (task.getCommandName().equals("FacebookLogin")) {
                doLogin(task);
            }
        }
    }

    private void doLogin(Task task) {
        // Cancelled tasks are skipped without a toast.
        if (task != null && !task.isCancelled()) {
            Object result = null;
            try {
                // Any exception from get leaves result null, which falls through to the error
                // toast.
                result = task.get();
            } catch (Exception e) {
                Log.d("onLogin: " + e.getMessage());
            }
            // Success only when the result is a User; null or any other type shows the error.
            if (result != null && result instanceof User) {
                setLogged();
            } else {
                showLoginErrorToast();
            }
        }
    }

    private void sendLoginRequest(String username, String password) {
        Task task = new Task(new LoginCommand(this, username, password));
        task.setMessage(getContext().getString(R.string.activity_login) + "...");
        // Lets the user cancel the progress dialog.
        setAsyncDialogCancelable(true);
        getAsyncTaskManager().setupTask(task);
    }

    private void sendFacebookLoginRequest(String accessToken) {
        Task task = new Task(new FacebookLoginCommand(this, accessToken));
        task.setMessage(getContext().getString(R.string.activity_login) + "...");
        setAsyncDialogCancelable(true);
        getAsyncTaskManager().setupTask(task);
    }

    private void setAsyncDialogCancelable(boolean cancelable) {
        // With no manager or no dialog, nothing changes.
        if (getAsyncTaskManager() != null) {
            ProgressDialog dialog = getAsyncTaskManager().getDialog();
            if (dialog != null) {
                dialog.setCancelable(cancelable);
            }
        }
    }

    private void saveAuthSettings() {
        new Thread(mSaveAuthRunnable).start();
    }

    private void showLoginErrorToast() {
        Toast.makeText(this, R.string.api_error_login_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the Facebook login outcome delivered through the callback manager fed in
     * onActivityResult.
     */
    private class CustomFacebookCallback implements FacebookCallback<LoginResult> {
        private static final String TAG = "Facebook";

        @Override
        public void onSuccess(LoginResult loginResult) {
            AccessToken accessToken = loginResult.getAccessToken();
            if (accessToken == null) {
                Log.d(TAG, "Login failed! Access token is null");
            } else {
                Set<String> grantedPermissions = accessToken.getPermissions();
                // Every permission from getLoginPermissions must be granted; missing any of them
                // opens the explaining dialog.
                if (!grantedPermissions.containsAll(FacebookManager.getInstance().getLoginPermissions())) {
                    Log.d(TAG, "Login successful but lacking required permissions!");
                    requestLackingPermissions();
                } else {
                    Log.d(TAG, "Login successful, we have all permissions!");
                    // Only the token string goes to the server login task.
                    sendFacebookLoginRequest(accessToken.getToken());
                }
            }
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "Login cancelled!");
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // A toast appears only when the current token shows declined permissions; a plain
            // cancel stays silent.
            if (accessToken != null && !accessToken.getDeclinedPermissions().isEmpty()) {
                // user declined previously requested permissions
                showLoginErrorToast();
            }
        }

        @Override
        public void onError(FacebookException e) {
            Log.d(TAG, "Login error. Exception: " + e);
            // With a network and an authorization error, logs out and restarts the login; offline
            // or on any other error, shows the error toast.
            if (NetworkUtils.isNetworkAvailable(getContext()) && e instanceof FacebookAuthorizationException) {
                LoginManager.getInstance().logOut();
                //noinspection deprecation
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, FacebookManager.getInstance().getLoginPermissions());
            } else {
                showLoginErrorToast();
            }
        }

        private void requestLackingPermissions() {
            // Not cancelable, so the user must choose: the positive button asks for the
            // permissions again, the negative one shows the error toast.
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(R.string.facebook)
                    .setMessage(R.string.facebook_permission_required)
                    .setCancelable(false)
                    .setPositiveButton(R.string.vod_movie_preview_next_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //noinspection deprecation
                            LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, FacebookManager.getInstance().getLoginPermissions());
                        }
                    }).setNegativeButton(R.string.buttons_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showLoginErrorToast();
                }
            }).show();
        }
    }
}
