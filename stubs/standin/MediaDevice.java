package standin;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the playing part of a media device on the LAN (a UPnP media renderer or a Cast
 * receiver), which this machine lacks. It takes a media URL, plays, pauses, stops and seeks on its
 * own clock (SystemClock), reports position and state, and keeps a volume of 0..100. It fetches
 * nothing: a medium's length is unknown (0) unless given with setMediaDuration, as a real device
 * would read it from the stream; playback of a known length stops at its end.
 */
public class MediaDevice {

    public enum State { NO_MEDIA, STOPPED, PLAYING, PAUSED }

    private final String mId;
    private final String mName;
    private final String mManufacturer;
    private final String mModel;
    private final Map<String, Integer> mDurations = new HashMap<>();
    private String mUrl;
    private State mState = State.NO_MEDIA;
    private int mPosition;
    private long mClock;
    private int mVolume = 50;

    public MediaDevice(String id, String name, String manufacturer, String model) {
        mId = id;
        mName = name;
        mManufacturer = manufacturer;
        mModel = model;
    }

    public String getId() { return mId; }
    public String getName() { return mName; }
    public String getManufacturer() { return mManufacturer; }
    public String getModel() { return mModel; }

    /** The length the device finds in the medium at this URL. */
    public synchronized void setMediaDuration(String url, int millis) {
        mDurations.put(url, millis);
    }

    public synchronized void load(String url) {
        if (url == null) {
            throw new IllegalArgumentException("No media URL");
        }
        mUrl = url;
        mState = State.STOPPED;
        mPosition = 0;
    }

    public synchronized void play() {
        advance();
        requireMedia();
        mState = State.PLAYING;
    }

    public synchronized void pause() {
        advance();
        requireMedia();
        mState = State.PAUSED;
    }

    public synchronized void stop() {
        if (mState != State.NO_MEDIA) {
            mState = State.STOPPED;
            mPosition = 0;
        }
    }

    public synchronized void seek(int millis) {
        advance();
        requireMedia();
        final int duration = getDuration();
        mPosition = Math.max(0, duration > 0 ? Math.min(millis, duration) : millis);
    }

    public synchronized String getUrl() { return mUrl; }

    public synchronized State getState() {
        advance();
        return mState;
    }

    public synchronized int getPosition() {
        advance();
        return mPosition;
    }

    public synchronized int getDuration() {
        final Integer duration = mUrl == null ? null : mDurations.get(mUrl);
        return duration == null ? 0 : duration;
    }

    public synchronized int getVolume() { return mVolume; }

    public synchronized void setVolume(int volume) {
        mVolume = Math.max(0, Math.min(volume, 100));
    }

    private void requireMedia() {
        if (mState == State.NO_MEDIA) {
            throw new IllegalStateException("No media loaded");
        }
    }

    /** Moves the position on by the time played since the last look; a known end stops it. */
    private void advance() {
        // SystemClock.uptimeMillis stops while this machine is in deep sleep, so the position
        // falls behind then, unlike a real device, which keeps playing on its own clock.
        final long now = SystemClock.uptimeMillis();
        if (mState == State.PLAYING) {
            mPosition += (int) (now - mClock);
            final int duration = getDuration();
            if (duration > 0 && mPosition >= duration) {
                mPosition = duration;
                mState = State.STOPPED;
            }
        }
        mClock = now;
    }
}
