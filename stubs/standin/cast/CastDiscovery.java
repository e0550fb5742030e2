/*
 * Keeps one shared receiver, and each listener passed to start hears receiverFound once; passing
 * the same listener again does nothing until stop removes it.
 */
package standin.cast;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the Cast SDK's discovery of Cast receivers on the LAN (mDNS), which this machine
 * has none of: no packet leaves it. Discovery finds the one in-process receiver at once, on the
 * caller's thread.
 */
public final class CastDiscovery {

    public interface Listener {
        void receiverFound(CastReceiver receiver);
    }

    private static final CastDiscovery INSTANCE = new CastDiscovery();

    private final CastReceiver mReceiver = new CastReceiver("standin-cast-0001", "Bedroom TV",
            "Stand-in", "CR-1");

    private final Set<Listener> mListeners = new CopyOnWriteArraySet<>();

    public static CastDiscovery getInstance() {
        return INSTANCE;
    }

    public CastReceiver getReceiver() {
        return mReceiver;
    }

    public void start(Listener listener) {
        if (mListeners.add(listener)) {
            listener.receiverFound(mReceiver);
        }
    }

    public void stop(Listener listener) {
        mListeners.remove(listener);
    }
}
