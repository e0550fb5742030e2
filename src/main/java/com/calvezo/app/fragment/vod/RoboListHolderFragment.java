/*
 * Retained base fragment that owns a RoboSpice SpiceManager bound to VodApiService and retries
 * loading while its adapter is empty. It registers on the event bus in onCreate and unregisters in
 * onDestroy, so it hears retry clicks and network changes across activity re-creation. requestData
 * posts a Loading event and replaces the SpiceManager with a newly started one. An error-retry
 * click or a reconnect calls requestData again until the adapter set through setAdapter has items.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Adapter;

import com.calvezo.app.api.service.VodApiService;
import com.calvezo.app.event.ClickEvent;
import com.calvezo.app.event.ClickEventListener;
import com.calvezo.app.event.NetworkEvent;
import com.calvezo.app.event.NetworkEventListener;
import com.calvezo.app.fragment.vod.event.ListFragmentEvent;
import com.octo.android.robospice.SpiceManager;

import de.greenrobot.event.EventBus;

public abstract class RoboListHolderFragment extends Fragment
        implements ClickEventListener.ErrorRetryClick, NetworkEventListener.NetworkStateChanged {

    protected final EventBus mEventBus = EventBus.getDefault();
    protected SpiceManager mSpiceManager;
    private Adapter mAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not destroyed on configuration changes, so onCreate and onDestroy
        // run once for its lifetime and so do the bus registration and release.
        setRetainInstance(true);
        mEventBus.register(this);
    }

    @Override
    public void onDestroy() {
        mEventBus.unregister(this);
        if (mSpiceManager != null && mSpiceManager.isStarted()) {
            mSpiceManager.shouldStop();
            mSpiceManager = null;
        }
        super.onDestroy();
    }

    protected void setAdapter(final Adapter adapter) {
        mAdapter = adapter;
    }

    private void createSpiceManager() {
        if (mSpiceManager != null && mSpiceManager.isStarted()) {
            // Any started manager is stopped before being replaced, so each call leaves only the
            // new manager started.
            mSpiceManager.shouldStop();
        }
        mSpiceManager = new SpiceManager(VodApiService.class);
        // Bound through the application, as this retained fragment outlives its activity.
        mSpiceManager.start(getActivity().getApplicationContext());
    }

    protected void requestData() {
        mEventBus.post(new ListFragmentEvent.Loading());
        createSpiceManager();
    }

    @Override
    public void onEventMainThread(final ClickEvent.ErrorRetryClick event) {
        if (!isLoaded()) {
            requestData();
        }
    }

    @Override
    public void onEventMainThread(final NetworkEvent.NetworkStateChanged event) {
        if (!isLoaded() && event.isConnected()) {
            requestData();
        }
    }

    /**
     * With no adapter set this is always false, so every retry click or reconnect calls
     * requestData.
     */
    private boolean isLoaded() {
        return (mAdapter != null) && (!mAdapter.isEmpty());
    }
}
