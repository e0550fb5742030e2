/*
 * Ties a SpiceManager's lifetime to the fragment. setSpiceService must run before onStart for
 * requests to work, and the start and stop steps skip a manager already in that state.
 */
package com.calvezo.app.fragment;

import android.support.v4.app.Fragment;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Fragment running RoboSpice requests through the service set in onCreate. The service is
 * bound from onStart to onStop; listeners are called on the main thread.
 */
public abstract class RoboFragment extends Fragment {

    private SpiceManager mSpiceManager;

    protected void setSpiceService(Class<? extends SpiceService> spiceServiceClass) {
        mSpiceManager = new SpiceManager(spiceServiceClass);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipped when the manager is already started, and entirely when no service was set.
        if (mSpiceManager != null && !mSpiceManager.isStarted()) {
            mSpiceManager.start(getActivity());
        }
    }

    @Override
    public void onStop() {
        if (mSpiceManager != null && mSpiceManager.isStarted()) {
            mSpiceManager.shouldStop();
        }
        super.onStop();
    }

    protected <T> void executeSpiceRequest(SpiceRequest<T> request, RequestListener<T> listener) {
        // Needs setSpiceService first; without it mSpiceManager is null and this throws a
        // NullPointerException.
        mSpiceManager.execute(request, listener);
    }
}
