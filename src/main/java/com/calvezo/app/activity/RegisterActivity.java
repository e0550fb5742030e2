/*
 * Requires a non-empty e-mail and password, marking the first empty field with an error, then runs
 * RegisterCommand through the async task manager. onTaskComplete ignores other commands and
 * cancelled tasks. A User result means success, a String is the backend's refusal text, and
 * anything else shows the generic registration error. A failed get also ends in that generic
 * error.
 */
package com.calvezo.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.calvezo.app.R;
import com.calvezo.app.api.model.User;
import com.calvezo.app.util.AsyncTaskManager.Command.RegisterCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.Log;

/**
 * Registers a new user with the backend. On success the user is logged in and the screen returns
 * LoginActivity.ACTIVITY_RESULT_OK with "registered" = true; a refusal shows the backend's reason.
 */
public class RegisterActivity extends BaseActivity {

    private EditText mEmail;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupBackActionBar(R.string.activity_register);

        mEmail = (EditText) findViewById(R.id.register_email_text);
        mPassword = (EditText) findViewById(R.id.register_password_text);
        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These values are not trimmed, so a field of only spaces passes the check and is
                // sent as it is.
                String email = mEmail.getText().toString();
                String password = mPassword.getText().toString();
                // Only one error is shown at a time: a missing e-mail is reported before the
                // password is checked.
                if (email.length() == 0) {
                    mEmail.setError(getString(R.string.validate_login_email_empty));
                } else if (password.length() == 0) {
                    mPassword.setError(getString(R.string.validate_login_password_empty));
                } else {
                    Task task = new Task(new RegisterCommand(getContext(), email, password));
                    task.setMessage(getString(R.string.activity_register) + "...");
                    getAsyncTaskManager().setupTask(task);
                }
            }
        });
    }

    @Override
    public void onTaskComplete(Task task) {
        // The manager may deliver other commands or cancelled tasks here; only a live Register
        // result is handled.
        if (task == null || task.isCancelled() || !"Register".equals(task.getCommandName())) {
            return;
        }
        Object result = null;
        try {
            // If get throws, result stays null and the generic error toast is shown.
            result = task.get();
        } catch (Exception e) {
            Log.d("onRegister: " + e.getMessage());
        }
        // Only a User object counts as success; any other result type, such as Boolean, falls
        // through to the String check and the error.
        if (result instanceof User) {
            setResult(LoginActivity.ACTIVITY_RESULT_OK, new Intent().putExtra("registered", true));
            finish();
        } else if (result instanceof String) {
            showToast((String) result);
        } else {
            showToast(R.string.api_error_register_message);
        }
    }
}
