/*
 * Checks that AsyncTaskManager accepts a task only while it is enabled and not already working,
 * and shows its dialog while the task runs. While the manager is disabled it holds back the
 * completion callback, then delivers it and dismisses the dialog once enabled again.
 */
package com.calvezo.app.util.AsyncTaskManager;

import android.app.Activity;
import android.os.Looper;

import com.calvezo.app.util.AsyncTaskManager.Command.ICommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskManagerTest {

    @Test
    public void runsOneTaskAtATimeAndHoldsItsEndWhileDisabled() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Task> completed = new ArrayList<>();
        AsyncTaskManager manager = new AsyncTaskManager(activity, new OnTaskCompleteListener() {
            @Override
            public void onTaskComplete(Task task) {
                completed.add(task);
            }
        });
        ICommand command = new ICommand() {
            @Override
            public Object run() {
                return "done";
            }
        };
        Task task = new Task(command);

        // A new manager is disabled, so the task is refused until setEnabled(true).
        assertFalse(manager.setupTask(task));
        manager.setEnabled(true);
        assertTrue(manager.setupTask(task));
        assertTrue(manager.getDialog().isShowing());
        // A second task is refused while the first is still running.
        assertFalse(manager.setupTask(new Task(command)));

        manager.setEnabled(false);
        // get() waits for the command to finish and returns its result.
        assertEquals("done", task.get());
        shadowOf(Looper.getMainLooper()).idle();
        // Even after the looper drains, completion is withheld while the manager is disabled, and
        // it still counts as working.
        assertTrue(completed.isEmpty());
        assertTrue(manager.isWorking());

        manager.setEnabled(true);
        // Enabling the manager again delivers the held completion at once, then clears the working
        // state and the dialog.
        assertSame(task, completed.get(0));
        assertFalse(manager.isWorking());
        assertFalse(manager.getDialog().isShowing());
    }
}
