/*
 * Wraps an ICommand in an AsyncTask: doInBackground runs the command, and onPostExecute or
 * onCancelled then mark the task completed and notify the listener on the main thread. A listener
 * set after completion is notified immediately, so a task retained across a configuration change
 * still gets its result reported.
 */
package com.calvezo.app.util.AsyncTaskManager;

import android.os.AsyncTask;

import com.calvezo.app.util.AsyncTaskManager.Command.ICommand;

/**
 * Runs one command in the background. Its result is read with get() once the task completes; a
 * cancelled task completes too.
 */
public class Task extends AsyncTask<Void, Void, Object> {
    private static final String COMMAND_SUFFIX = "Command";

    private final ICommand mCommand;
    private String mMessage;
    private OnTaskCompleteListener mOnCompleteListener;
    private boolean mCompleted;

    public Task(ICommand command) {
        mCommand = command;
    }

    /**
     * Text of the progress dialog while the task runs.
     */
    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * The command's class name without "Command", e.g. "Login" for LoginCommand.
     */
    public String getCommandName() {
        String name = mCommand.getClass().getSimpleName();
        // "SetLocationCommand" (18 characters) minus the 7-character suffix gives "SetLocation"; a
        // name without the suffix is returned as is.
        return name.endsWith(COMMAND_SUFFIX) ? name.substring(0, name.length() - COMMAND_SUFFIX.length()) : name;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    void setOnCompleteListener(OnTaskCompleteListener listener) {
        mOnCompleteListener = listener;
        if (mCompleted && listener != null) {
            listener.onTaskComplete(this);
        }
    }

    @Override
    protected Object doInBackground(Void... params) {
        return mCommand.run();
    }

    @Override
    protected void onPostExecute(Object result) {
        complete();
    }

    @Override
    protected void onCancelled() {
        complete();
    }

    /**
     * Either way, mCompleted becomes true; the command's return value is not kept here and is read
     * through get().
     */
    private void complete() {
        mCompleted = true;
        if (mOnCompleteListener != null) {
            mOnCompleteListener.onTaskComplete(this);
        }
    }
}
