/*
 * Keeps one renderer and the searching listeners; a listener added while the renderer is off hears
 * nothing until setRendererOn(true) notifies every listener, and setting the current state again
 * notifies none.
 */
package standin.upnp;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import standin.MediaDevice;

/**
 * Stand-in for a UPnP stack's control point and the LAN it searches (SSDP) for media renderers,
 * neither of which this machine has: no packet leaves it. A search finds the one in-process
 * renderer at once, on the caller's thread, while it is switched on; switching it off or on tells
 * the searching listeners, as its byebye and alive notices would. Its actions (AVTransport,
 * RenderingControl) are the MediaDevice's calls.
 */
public final class UpnpControlPoint {

    public interface Listener {
        void deviceAdded(MediaDevice renderer);

        void deviceRemoved(MediaDevice renderer);
    }

    private static final UpnpControlPoint INSTANCE = new UpnpControlPoint();

    private final MediaDevice mRenderer = new MediaDevice("uuid:5a0e3c1e-0000-4000-8000-standin0001",
            "Living room renderer", "Stand-in", "MR-1");

    private final Set<Listener> mListeners = new CopyOnWriteArraySet<>();

    private volatile boolean mRendererOn = true;

    public static UpnpControlPoint getInstance() {
        return INSTANCE;
    }

    public MediaDevice getRenderer() {
        return mRenderer;
    }

    public void search(Listener listener) {
        if (mListeners.add(listener) && mRendererOn) {
            listener.deviceAdded(mRenderer);
        }
    }

    public void setRendererOn(boolean on) {
        if (mRendererOn != on) {
            mRendererOn = on;
            for (Listener listener : mListeners) {
                if (on) {
                    listener.deviceAdded(mRenderer);
                } else {
                    listener.deviceRemoved(mRenderer);
                }
            }
        }
    }

    public void stopSearch(Listener listener) {
        mListeners.remove(listener);
    }
}
