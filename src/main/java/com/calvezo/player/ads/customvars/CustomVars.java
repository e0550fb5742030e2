/*
 * Maps metadata keys to string values for ad templates; add merges two maps into a new one with
 * the argument winning on shared keys, and Builder fills one instance.
 */
package com.calvezo.player.ads.customvars;

import java.util.HashMap;

public final class CustomVars extends HashMap<MetaKey, String> {

    public CustomVars add(CustomVars customVars){
        final CustomVars result = new CustomVars();
        result.putAll(this);
        result.putAll(customVars);
        return result;
    }

    public static class Builder {

        private final CustomVars mCustomVars = new CustomVars();

        public Builder put(MetaKey key, String value) {
            mCustomVars.put(key, value);
            return this;
        }

        public CustomVars build() {
            // Returns the builder's own instance, so later put calls on this builder still change
            // it.
            return mCustomVars;
        }

    }

}
