/*
 * Base ad config holding the enabled flag, the skip time and a custom-vars template; subclasses
 * add network-specific fields. getCustomVarsFilledByTemplate runs each template value through
 * CustomVarsUtils.replaceCustomVars and keeps the entries in template order.
 */
package com.calvezo.player.ads.config;

import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.ads.customvars.CustomVarsUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common ad settings. The custom-vars template maps a request parameter name to a template such
 * as "{contentid}", filled from the custom vars of the content.
 */
public abstract class AbstractAdsConfig implements AdsConfig {

    /**
     * Enabled unless set otherwise.
     */
    private boolean mEnabled = true;
    /**
     * Defaults to -1, the negative value that AdsConfig defines as hiding the skip button.
     */
    private int mSkipTime = -1;
    private Map<String, String> mCustomVarsTemplate = new LinkedHashMap<>();

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public boolean isNoAdsViewEnabled() {
        // Fixed to false at this level.
        return false;
    }

    @Override
    public int getSkipTime() {
        return mSkipTime;
    }

    public void setSkipTime(int skipTime) {
        mSkipTime = skipTime;
    }

    public Map<String, String> getCustomVarsTemplate() {
        // Returns the live map rather than a copy, so a caller's changes alter this config and its
        // equals result.
        return mCustomVarsTemplate;
    }

    public void setCustomVarsTemplate(Map<String, String> customVarsTemplate) {
        // Copies the given map, so later changes to it do not reach this config; null yields an
        // empty template.
        mCustomVarsTemplate = customVarsTemplate == null
                ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(customVarsTemplate);
    }

    /**
     * Fills each template with the custom vars; parameters whose template yields nothing are left
     * out.
     */
    public Map<String, String> getCustomVarsFilledByTemplate(CustomVars customVars) {
        final Map<String, String> result = new LinkedHashMap<>();
        for (final Map.Entry<String, String> entry : mCustomVarsTemplate.entrySet()) {
            final String value = CustomVarsUtils.replaceCustomVars(entry.getValue(), customVars);
            // An entry is kept only when replaceCustomVars returns non-null, and it keeps its
            // template key.
            if (value != null) {
                result.put(entry.getKey(), value);
            }
        }
        return result;
    }
}
