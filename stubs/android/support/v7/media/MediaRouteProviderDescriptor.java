/*
 * Stand-in for android.support.v7.media.MediaRouteProviderDescriptor of the support library's
 * mediarouter-v7, which is not served here: the whole list of routes a provider publishes.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteProviderDescriptor {
    private final List<MediaRouteDescriptor> mRoutes;

    private MediaRouteProviderDescriptor(List<MediaRouteDescriptor> routes) {
        mRoutes = Collections.unmodifiableList(routes);
    }

    public List<MediaRouteDescriptor> getRoutes() {
        return mRoutes;
    }

    public static final class Builder {
        private final List<MediaRouteDescriptor> mRoutes = new ArrayList<>();

        public Builder addRoute(MediaRouteDescriptor route) {
            mRoutes.add(route);
            return this;
        }

        public MediaRouteProviderDescriptor build() {
            return new MediaRouteProviderDescriptor(new ArrayList<>(mRoutes));
        }
    }
}
