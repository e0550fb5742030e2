/*
 * Uploads event records in the background. Each start command carries one EventLogModel, which is
 * tracked by its start id in a synchronized set and posted through a Retrofit client whose
 * requests run on a pausable pool. A connectivity receiver pauses that pool while offline and
 * resumes it when the connection returns. Failed posts that are not HTTP errors are rescheduled on
 * a single-thread scheduler. Each success or final failure removes the id and stops the service
 * once no task remains. onCreate must finish setup before any post, and without a configured URI
 * it stops at once and posts are skipped.
 */
package com.calvezo.app.eventlog;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Location;
import com.calvezo.app.util.PausableThreadPoolExecutor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.MainThreadExecutor;
import retrofit.client.Response;

public class EventLogService extends Service {
    public static final String ARG_EVENT = "ARG_EVENT";
    public static final int DELAY_IN_SECONDS = 30;

    private static final int MAX_THREADS_COUNT = 5;
    /**
     * Start commands that arrive while this many tasks are in flight are dropped without being
     * queued.
     */
    private static final long EVENTS_AMOUNT_LIMIT = 1000L;
    /**
     * Because the count is checked before it is incremented, an event gets one first attempt plus
     * up to ten delayed retries, eleven posts in all.
     */
    private static final long RETRY_COUNTER_LIMIT = 10L;

    private EventLogApi mEventLogApi;
    private Set<Integer> mActiveTasks;
    private ScheduledExecutorService mScheduledExecutorService;
    private PausableThreadPoolExecutor mHttpExecutor;
    private ConnectionChangeReceiver mConnectivityReceiver;
    private ConnectivityManager mConnectivityManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        EventLogConfig eventLogConfig = API.getInstance().getEventLogConfig();
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Created before the config check so onStartCommand can count tasks even when the service
        // is stopping itself.
        mActiveTasks = Collections.synchronizedSet(new HashSet<Integer>());

        if (eventLogConfig == null || TextUtils.isEmpty(eventLogConfig.getUri())) {
            super.onCreate();
            stopSelf();
            return;
        }

        mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

        // Five fixed threads; since core threads may time out, each exits after 60 ms idle, and
        // the unbounded queue holds any extra requests.
        mHttpExecutor = new PausableThreadPoolExecutor(MAX_THREADS_COUNT, MAX_THREADS_COUNT,
                60L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        mHttpExecutor.allowCoreThreadTimeOut(true);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(eventLogConfig.getUri())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setExecutors(mHttpExecutor, new MainThreadExecutor())
                .setRequestInterceptor(new RequestInterceptor() {
                    // Adds a Geo-Position header as latitude;longitude, for example 52.5;13.4,
                    // only when a valid location is known at request time.
                    @Override
                    public void intercept(RequestFacade request) {
                        Location location = API.getInstance().getLocation();
                        if (location != null && location.isValid()) {
                            request.addHeader("Geo-Position", location.getLatitude() + ";" + location.getLongitude());
                        }
                    }
                })
                .build();
        mEventLogApi = restAdapter.create(EventLogApi.class);

        mConnectivityReceiver = new ConnectionChangeReceiver();
        // Every connectivity change switches the HTTP pool between paused and running.
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start id serves as the task key, so each command gets its own entry even when two
        // events are identical.
        if (getTotalTasks() < EVENTS_AMOUNT_LIMIT && intent.getExtras().containsKey(ARG_EVENT)) {
            EventLogModel event = intent.getParcelableExtra(ARG_EVENT);
            mActiveTasks.add(startId);
            postEventLog(new EventLogModelWrapper(event, startId));
        }

        // Not sticky, so after the process is killed the service is not recreated unless new start
        // commands arrive.
        return Service.START_NOT_STICKY;
    }

    private int getTotalTasks() {
        return mActiveTasks.size();
    }

    @Override
    public void onDestroy() {
        // Neither exists when onCreate stopped early for want of a config.
        if (mEventLogApi != null) {
            unregisterReceiver(mConnectivityReceiver);
            mScheduledExecutorService.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Called for the first attempt from onStartCommand and for retries from the scheduler thread;
     * OnEventLogPostResponse receives the outcome.
     */
    private void postEventLog(@NonNull final EventLogModelWrapper wrapper)  {
        if (mEventLogApi == null)
            return;

        EventLogModel event = wrapper.getEventLogModel();
        mEventLogApi.postEventLog(event.getEventPath(), event.getEventParams(), new OnEventLogPostResponse(wrapper));
    }

    /**
     * Called after every finished task; stopSelf without an id stops the service outright.
     */
    private void stopIfEmpty() {
        if (getTotalTasks() == 0) {
            stopSelf();
        }
    }

    private boolean isConnected() {
        NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isConnected()) {
                mHttpExecutor.resume();
            } else {
                mHttpExecutor.pause();
            }
        }
    }

    private final class ScheduleTask implements Runnable {
        private final EventLogModelWrapper mWrapper;

        private ScheduleTask(EventLogModelWrapper wrapper) {
            mWrapper = wrapper;
        }

        @Override
        public void run() {
            postEventLog(mWrapper);
        }
    }

    /**
     * Callbacks are delivered on the main thread through the MainThreadExecutor given to the
     * RestAdapter.
     */
    private class OnEventLogPostResponse implements Callback<EventLogPostResponse> {
        private final EventLogModelWrapper mWrapper;

        public OnEventLogPostResponse(@NonNull EventLogModelWrapper wrapper) {
            mWrapper = wrapper;
        }

        @Override
        public void success(EventLogPostResponse eventLogPostResponse, Response response) {
            removeTask();
        }

        @Override
        public void failure(RetrofitError error) {
            EventLogModel event = mWrapper.getEventLogModel();
            // Only failures other than HTTP status errors are retried, each after a 30 second
            // delay: a network error at count 3 raises it to 4 and reschedules, while an HTTP
            // error or a count of 10 ends the task.
            if (error.getKind() != RetrofitError.Kind.HTTP && event.getRetryCounter() < RETRY_COUNTER_LIMIT) {
                event.incrementRetryCounter();
                mScheduledExecutorService.schedule(new ScheduleTask(mWrapper), DELAY_IN_SECONDS, TimeUnit.SECONDS);
            } else {
                removeTask();
            }
        }

        protected void removeTask() {
            mActiveTasks.remove(mWrapper.getStartId());
            stopIfEmpty();
        }
    }

    /**
     * Pairs an event with the start id that keys it in the active task set.
     */
    private static final class EventLogModelWrapper {
        private final EventLogModel mEventLogModel;
        private final int mStartId;

        public EventLogModelWrapper(EventLogModel eventLogModel, int startId) {
            mEventLogModel = eventLogModel;
            mStartId = startId;
        }

        public EventLogModel getEventLogModel() {
            return mEventLogModel;
        }

        public int getStartId() {
            return mStartId;
        }
    }
}
