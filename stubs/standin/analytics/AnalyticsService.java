/*
 * Stand-in for the Google Analytics service (a remote collection service) and its client library:
 * the served client sends every hit to Google's servers, which this machine may not reach, so
 * nothing here sends. It keeps the hits it is given, in order, for whoever reads them back.
 */
package standin.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AnalyticsService {
    private static final List<Map<String, String>> sHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private AnalyticsService() {
    }

    /** Keeps a copy of the hit (its parameters by name). */
    public static void send(Map<String, String> hit) {
        // Hits are kept in memory without a cap and never removed, while the served client drops a
        // hit once it is dispatched.
        sHits.add(Collections.unmodifiableMap(new HashMap<>(hit)));
    }

    /** The hits kept so far, oldest first. */
    public static List<Map<String, String>> getHits() {
        synchronized (sHits) {
            return new ArrayList<>(sHits);
        }
    }
}
