/*
 * Fills {name} placeholders in a template, where a key matches when its name, with underscores
 * removed and lowercased, equals the placeholder text ignoring case. A key named X_Y fills {xy} or
 * {XY}. The result is null when the vars are null or empty or the template is empty, the unchanged
 * template when it lacks braces, and otherwise the filled text with leftover placeholders removed,
 * or null if nothing remains.
 */
package com.calvezo.player.ads.customvars;

import android.text.TextUtils;

import java.util.Map;
import java.util.regex.Matcher;

public abstract class CustomVarsUtils {



    public static String replaceCustomVars(final String template, final CustomVars customVars){
        String result = null;
        if (customVars != null && !customVars.isEmpty() && !TextUtils.isEmpty(template)){
            if (hasPlaceHolders(template)){
                String processedVar = template;
                for(final Map.Entry<MetaKey, String> pair : customVars.entrySet()){
                    final String key = "(?i)\\{" + pair.getKey().name().replace("_", "").toLowerCase() + "\\}";
                    final String value = pair.getValue();
                    // quoteReplacement makes $ and \ in values literal rather than group
                    // references.
                    processedVar = processedVar.replaceAll(key, Matcher.quoteReplacement(value));
                    if (TextUtils.isEmpty(processedVar)){
                        break;
                    }

                    // Stops early once no brace pair remains.
                    if (!hasPlaceHolders(processedVar)){
                        result = processedVar;
                        break;
                    }
                }
                if (!(TextUtils.isEmpty(processedVar))) {
                    // Drop placeholders that no custom var filled in
                    if (hasPlaceHolders(processedVar)){
                        // Removes any brace pair without braces inside it, so "a{x}b" becomes
                        // "ab".
                        processedVar = processedVar.replaceAll("\\{[^{}]*\\}", "");
                    }
                    result = TextUtils.isEmpty(processedVar) ? null : processedVar;
                }
            } else {
                result = template;
            }
        }
        return result;
    }

    private static boolean hasPlaceHolders(final String str) {
        // Checks only that both characters occur, not their order, so "}{" counts as having
        // placeholders.
        return str.contains("{") && str.contains("}");
    }
}
