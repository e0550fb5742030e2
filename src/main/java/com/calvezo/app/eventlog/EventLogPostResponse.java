package com.calvezo.app.eventlog;

/**
 * Answer to a posted event. Its content is never read: only success or failure counts.
 */
public class EventLogPostResponse {
}
