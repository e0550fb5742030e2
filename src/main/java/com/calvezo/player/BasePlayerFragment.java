/*
 * Holds the player's private event bus and the pieces wired to it. onCreate registers the fragment
 * itself on the bus and, on a fresh start, adds a StartStopHandlerFragment child.
 * onActivityCreated registers the media button, keyguard and network receivers, each given the
 * bus. onDestroy unregisters them together with every listener added through addListener. Key
 * presses go to a PlayerKeysHandler built on the same bus. setError and setPreview turn calls into
 * bus events.
 */
package com.calvezo.player;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.receiver.KeyGuardReceiver;
import com.calvezo.player.receiver.MediaButtonReceiver;
import com.calvezo.player.receiver.NetworkReceiver;
import com.calvezo.player.receiver.PlayerBroadcastReceiver;
import com.calvezo.player.util.keyhandler.PlayerKeysHandler;
import com.calvezo.util.FragmentUtils;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base player fragment with controller support functionality.
 */
abstract class BasePlayerFragment extends Fragment implements FragmentUtils.FragmentKeyPress {

    /**
     * A bus owned by this fragment rather than a shared default one, so events stay inside this
     * player. Subclasses reach it through getEventBus.
     */
    private final EventBus mEventBus = new EventBus();
    /**
     * Remembers the listeners added through addListener, so onDestroy can unregister them.
     */
    private final Set<Object> mRegisteredEventListener = new HashSet<>();
    private final Set<PlayerBroadcastReceiver> mBroadcastReceivers = new HashSet<>();

    /**
     * Built with the same bus, so the events it posts reach this fragment's subscribers.
     */
    protected final PlayerKeysHandler mPlayerKeysHandler = new PlayerKeysHandler(mEventBus);

    private boolean mPreview = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets event methods on this fragment, such as the error handler in VideoPlayerFragment,
        // receive bus events.
        mEventBus.register(this);

        if (null == savedInstanceState) { // on restore the saved child comes back after onCreate
            getChildFragmentManager().beginTransaction().add(new StartStopHandlerFragment(),
                    StartStopHandlerFragment.TAG).commit();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here, where getActivity() is available, because each receiver is registered against
        // the activity.
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, while getActivity() still returns the context they
        // were registered with.
        unregisterReceivers();

        // Tracked listeners are unregistered and the set is cleared. The fragment itself is
        // unregistered last.
        for (Object listener : mRegisteredEventListener) {
            mEventBus.unregister(listener);
        }
        mRegisteredEventListener.clear();
        mEventBus.unregister(this);

        super.onDestroy();
    }

    private void registerReceivers() {
        registerReceiver(new MediaButtonReceiver(getActivity(), getEventBus()));
        registerReceiver(new KeyGuardReceiver(getEventBus()));
        registerReceiver(new NetworkReceiver(getEventBus()));
    }

    private void registerReceiver(PlayerBroadcastReceiver receiver) {
        // Registers only when the set accepts the receiver. If an equal receiver is already held,
        // add returns false and nothing is registered twice.
        if (mBroadcastReceivers.add(receiver)) {
            receiver.register(getActivity());
        }
    }

    private void unregisterReceivers() {
        final Context context = getActivity();
        // Removing through the iterator avoids a ConcurrentModificationException and leaves the
        // set empty afterwards.
        final Iterator<PlayerBroadcastReceiver> iterator = mBroadcastReceivers.iterator();
        while (iterator.hasNext()) {
            final PlayerBroadcastReceiver receiver = iterator.next();
            receiver.unregister(context);
            iterator.remove();
        }
    }

    protected final EventBus getEventBus() {
        return mEventBus;
    }

    public void setError(PlayerException error) {
        // Goes out as a bus event instead of being stored here. In VideoPlayerFragment,
        // onEventMainThread records the exception.
        mEventBus.post(new PlayerEvent.Error(error));
    }

    public void addListener(Object listener) {
        // Null is ignored. Any other listener is both registered on the bus and tracked for
        // cleanup in onDestroy.
        if (null != listener) {
            mEventBus.register(listener);
            mRegisteredEventListener.add(listener);
        }
    }

    public void removeListener(Object listener) {
        if (null != listener) {
            mRegisteredEventListener.remove(listener);
            mEventBus.unregister(listener);
        }
    }

    @Override
    public boolean onKeyPress(int keyCode, KeyEvent event) {
        // Returns whatever the keys handler reports, so the host can tell whether the key was
        // consumed.
        return mPlayerKeysHandler.onKeyPress(keyCode, event);
    }

    /**
     * Whether player is in preview mode.
     * @return whether player is in preview mode.
     */
    public boolean isPreview() {
        return mPreview;
    }

    /**
     * Sets whether player is in preview mode. By default it is not.
     * @param preview whether player is in preview mode.
     */
    public void setPreview(boolean preview) {
        // The event is posted only on a real change. For example, calling setPreview(true) twice
        // from the default false posts one IsPreviewChanged.
        final boolean changed = preview != mPreview;
        mPreview = preview;

        if(changed) {
            mEventBus.post(new OverlayControllerEvent.IsPreviewChanged());
        }
    }

}
