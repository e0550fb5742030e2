/*
 * Stand-in for android.support.v7.media.MediaRouteSelector of the support library's
 * mediarouter-v7, which is not served here. Members the project calls, plus the matching the
 * stand-in router needs.
 */
package android.support.v7.media;

import android.content.IntentFilter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class MediaRouteSelector {
    public static final MediaRouteSelector EMPTY = new Builder().build();

    private final Set<String> mControlCategories;

    private MediaRouteSelector(Set<String> controlCategories) {
        mControlCategories = Collections.unmodifiableSet(controlCategories);
    }

    public Set<String> getControlCategories() {
        return mControlCategories;
    }

    public boolean isEmpty() {
        return mControlCategories.isEmpty();
    }

    /**
     * True when one of the filters has one of the selector's categories.
     */
    public boolean matchesControlFilters(List<IntentFilter> filters) {
        // A null list or a null filter throws NullPointerException here, whereas the library's
        // selector skips them and reports no match.
        for (IntentFilter filter : filters) {
            for (String category : mControlCategories) {
                if (filter.hasCategory(category)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteSelector
                && mControlCategories.equals(((MediaRouteSelector) o).mControlCategories);
    }

    @Override
    public int hashCode() {
        return mControlCategories.hashCode();
    }

    public static final class Builder {
        private final Set<String> mCategories = new LinkedHashSet<>();

        public Builder addControlCategory(String category) {
            mCategories.add(category);
            return this;
        }

        public Builder addSelector(MediaRouteSelector selector) {
            mCategories.addAll(selector.getControlCategories());
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new LinkedHashSet<>(mCategories));
        }
    }
}
