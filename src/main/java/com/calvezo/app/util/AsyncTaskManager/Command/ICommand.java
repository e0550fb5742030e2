/*
 * Implementations may block; Task calls run from doInBackground and keeps its result.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

/**
 * A piece of blocking work a Task runs off the main thread.
 */
public interface ICommand {
    Object run();
}
