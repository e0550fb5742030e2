/*
 * Supplies a Gson instance; each implementation decides its adapters and settings.
 */
package com.calvezo.app.api.util;

import com.google.gson.Gson;

public interface GsonFactory {
    Gson create();
}
