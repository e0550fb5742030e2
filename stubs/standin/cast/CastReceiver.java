/*
 * connect cancels any pending connect and tells the listener on the main thread after the delay;
 * disconnect cancels it as well, clears the flag and calls stop().
 */
package standin.cast;

import android.os.Handler;
import android.os.Looper;

import standin.MediaDevice;

/**
 * Stand-in for a Cast receiver on the LAN and the session the Cast SDK opens to it, which this
 * machine lacks. Connecting takes CONNECT_DELAY_MS (on the main looper), as a session set up over
 * the network does; media control is the MediaDevice's.
 */
public final class CastReceiver extends MediaDevice {

    public interface ConnectionListener {
        void onConnected();
    }

    public static final long CONNECT_DELAY_MS = 1500;

    private Handler mHandler;
    private boolean mConnected;

    CastReceiver(String id, String name, String manufacturer, String model) {
        super(id, name, manufacturer, model);
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    public synchronized void connect(final ConnectionListener listener) {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (CastReceiver.this) {
                    mConnected = true;
                }
                listener.onConnected();
            }
        }, CONNECT_DELAY_MS);
    }

    public synchronized void disconnect() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mConnected = false;
        stop();
    }
}
