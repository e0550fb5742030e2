/*
 * Requires a non-empty e-mail, then runs RemindCommand through the async task manager and handles
 * its result in onTaskComplete. Boolean true shows a confirmation with the address and closes. A
 * String is shown as the backend's message, and anything else shows the generic reminder error.
 */
package com.calvezo.app.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.calvezo.app.R;
import com.calvezo.app.util.AsyncTaskManager.Command.RemindCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.Log;

/**
 * Asks the backend to send a password reminder to an e-mail; a refusal shows the backend's reason.
 */
public class RemindActivity extends BaseActivity {

    private EditText mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remind);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupBackActionBar(R.string.activity_remind);

        mEmail = (EditText) findViewById(R.id.remind_email_text);
        findViewById(R.id.remind_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mEmail.getText().toString();
                // Not trimmed, so only a completely empty field is refused here.
                if (email.length() == 0) {
                    mEmail.setError(getString(R.string.validate_login_email_empty));
                } else {
                    Task task = new Task(new RemindCommand(email));
                    task.setMessage(getString(R.string.activity_remind) + "...");
                    getAsyncTaskManager().setupTask(task);
                }
            }
        });
    }

    @Override
    public void onTaskComplete(Task task) {
        // Ignores cancelled tasks and other commands delivered to this activity.
        if (task == null || task.isCancelled() || !"Remind".equals(task.getCommandName())) {
            return;
        }
        Object result = null;
        try {
            // If get throws, result stays null and the generic error is shown.
            result = task.get();
        } catch (Exception e) {
            Log.d("onRemind: " + e.getMessage());
        }
        if (Boolean.TRUE.equals(result)) {
            // The confirmation reads the address from the field at completion time.
            showToast(getString(R.string.remind_sent, mEmail.getText().toString()));
            finish();
        } else if (result instanceof String) {
            showToast((String) result);
        } else {
            showToast(R.string.api_error_remind_message);
        }
    }
}
