/*
 * Stand-in for android.support.v7.media.MediaRouteDiscoveryRequest of the support library's
 * mediarouter-v7, which is not served here: the selector of the routes the router's clients look
 * for, handed to each provider.
 */
package android.support.v7.media;

public final class MediaRouteDiscoveryRequest {
    private final MediaRouteSelector mSelector;

    /**
     * The library's constructor also takes an active-scan flag; this one does not.
     */
    public MediaRouteDiscoveryRequest(MediaRouteSelector selector) {
        mSelector = selector;
    }

    public MediaRouteSelector getSelector() {
        return mSelector;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteDiscoveryRequest
                && mSelector.equals(((MediaRouteDiscoveryRequest) o).mSelector);
    }

    @Override
    public int hashCode() {
        return mSelector.hashCode();
    }
}
