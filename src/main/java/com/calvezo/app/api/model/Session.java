/*
 * Keeps the open backend session in a static slot, so any code can read the key, the home URL and
 * a clock aligned with the server. setCurrent must run after each new session: it computes the
 * offset that getUserTime adds, and null clears the session. The default-channel flag lives here
 * too and does not depend on the session.
 */
package com.calvezo.app.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * The backend session. The open one is kept process-wide (setCurrent) and read through the static
 * getters; they return null or the local clock while none is open.
 */
public class Session {

    /**
     * Each getter copies this into a local first, so a concurrent setCurrent cannot swap it
     * between the null check and the read.
     */
    private static Session sCurrent;
    private static boolean sPlayDefaultChannelOnLoad = true;

    @SerializedName("session_key") private String mSessionKey;
    @SerializedName("home_url") private String mHomeUrl;
    /**
     * Backend clock when the session was answered, Unix seconds.
     */
    @SerializedName("server_time") private long mServerTime;
    /**
     * Transient, so Gson neither reads nor writes it. Only setCurrent sets it.
     */
    private transient long mTimeOffset;

    public static void setCurrent(Session session) {
        // A missing or zero server time leaves the offset at 0, so getUserTime then uses the plain
        // local clock.
        if (session != null && session.mServerTime > 0) {
            // Server seconds times 1000, minus local now. For example, a server time of 1000 s
            // with a local clock of 998000 ms gives an offset of +2000 ms.
            session.mTimeOffset = session.mServerTime * 1000L - System.currentTimeMillis();
        }
        sCurrent = session;
    }

    public static Session getCurrent() {
        return sCurrent;
    }

    public static String getSessionKey() {
        Session session = sCurrent;
        return session == null ? null : session.mSessionKey;
    }

    public static String getHomeUrl() {
        Session session = sCurrent;
        return session == null ? null : session.mHomeUrl;
    }

    /**
     * Now by the backend's clock, in milliseconds.
     */
    public static long getUserTime() {
        Session session = sCurrent;
        return System.currentTimeMillis() + (session == null ? 0 : session.mTimeOffset);
    }

    /**
     * True until the default channel has played once after start.
     */
    public static boolean playDefaultChannelOnLoad() {
        return sPlayDefaultChannelOnLoad;
    }

    public static void playDefaultChannelOnLoad(boolean play) {
        sPlayDefaultChannelOnLoad = play;
    }
}
