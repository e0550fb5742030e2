package standin.upnp;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import standin.MediaDevice;

/**
 * Stand-in for a UPnP stack's control point and the LAN it searches (SSDP) for media renderers,
 * neither of which this machine has: no packet leaves it. A search finds the one in-process
 * renderer at once, on the caller's thread; its actions (AVTransport, RenderingControl) are the
 * MediaDevice's calls.
 */
public final class UpnpControlPoint {

    public interface Listener {
        void deviceAdded(MediaDevice renderer);
    }

    private static final UpnpControlPoint INSTANCE = new UpnpControlPoint();

    private final MediaDevice mRenderer = new MediaDevice("uuid:5a0e3c1e-0000-4000-8000-standin0001",
            "Living room renderer", "Stand-in", "MR-1");

    private final Set<Listener> mListeners = new CopyOnWriteArraySet<>();

    public static UpnpControlPoint getInstance() {
        return INSTANCE;
    }

    public MediaDevice getRenderer() {
        return mRenderer;
    }

    public void search(Listener listener) {
        if (mListeners.add(listener)) {
            listener.deviceAdded(mRenderer);
        }
    }

    public void stopSearch(Listener listener) {
        mListeners.remove(listener);
    }
}
