/*
 * Owns at most one Task and one progress dialog for a screen. setupTask starts work only while the
 * manager is enabled and idle. The Task reports back to onTaskComplete, which passes the result on
 * only while enabled; otherwise the finished task waits in mTask until setEnabled(true).
 * handleRetainedTask lets a recreated screen take over a task that is still running or already
 * finished.
 */
package com.calvezo.app.util.AsyncTaskManager;

import android.content.Context;
import android.content.DialogInterface;

import com.calvezo.util.Log;
import com.calvezo.view.ProgressDialog;

/**
 * Runs one Task at a time behind a progress dialog and reports it to the listener when it ends.
 * While disabled (the screen is not in front) no task starts and a finished one is reported once
 * the manager is enabled again. Cancelling the dialog cancels the task unless the screen set its
 * own cancel listener.
 */
public class AsyncTaskManager implements OnTaskCompleteListener, DialogInterface.OnCancelListener {
    private static final String TAG = Log.makeLogTag(AsyncTaskManager.class);

    private final OnTaskCompleteListener mListener;
    private final ProgressDialog mDialog;
    private Task mTask;
    private boolean mEnabled;

    public AsyncTaskManager(Context context, OnTaskCompleteListener listener) {
        mListener = listener;
        mDialog = new ProgressDialog(context);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(true);
        // Cancelling the dialog, for example with the back key, reaches onCancel and cancels the
        // task.
        mDialog.setOnCancelListener(this);
    }

    public ProgressDialog getDialog() {
        return mDialog;
    }

    public Task getTask() {
        return mTask;
    }

    public boolean isWorking() {
        return mTask != null;
    }

    /**
     * Starts the task; false when another one is running or the manager is disabled.
     */
    public boolean setupTask(Task task) {
        if (!mEnabled || isWorking()) {
            Log.d(TAG, "Task " + task.getCommandName() + " not started: " + (mEnabled ? "busy" : "disabled"));
            return false;
        }
        mTask = task;
        mDialog.setMessage(task.getMessage());
        mDialog.show();
        // The listener is set before execute, so completion always reaches this manager.
        task.setOnCompleteListener(this);
        task.execute();
        return true;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        // mEnabled is assigned first because onTaskComplete ignores calls while the manager is
        // disabled.
        if (enabled && mTask != null && mTask.isCompleted()) {
            onTaskComplete(mTask);
        }
    }

    /**
     * Takes over a task kept across a configuration change; anything else is ignored.
     */
    public void handleRetainedTask(Object retained) {
        if (retained instanceof Task && mTask == null) {
            mTask = (Task) retained;
            if (!mTask.isCompleted()) {
                mDialog.setMessage(mTask.getMessage());
                mDialog.show();
            }
            // For a task that has already finished, this calls onTaskComplete at once, which
            // delivers it now if enabled or later from setEnabled.
            mTask.setOnCompleteListener(this);
        }
    }

    @Override
    public void onTaskComplete(Task task) {
        // A stale task, or a second report of the same task after mTask was cleared, is dropped.
        if (!mEnabled || task != mTask) {
            return;
        }
        mTask = null;
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mListener.onTaskComplete(task);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mTask != null) {
            // A cancelled task still completes through onCancelled, so the listener receives it
            // and must expect get() to throw.
            mTask.cancel(true);
        }
    }
}
