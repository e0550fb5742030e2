/*
 * Configures a RoboSpice Retrofit service whose rest adapter builder, converter and server URL all
 * come from the factory given to the constructor, so each subclass picks its backend by supplying
 * that factory. Responses are cached on disk in a size-limited persister under the cache folder,
 * or not at all when that folder cannot be made. Requests run one at a time. Before a request
 * runs, a worker thread waits briefly for connectivity, while the main thread only checks it once.
 * Subclasses can override getControllerCacheDir to get their own cache subfolder.
 */
package com.calvezo.app.api.service;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.calvezo.app.api.adapter.AbstractRestAdapterFactory;
import com.calvezo.app.util.robospice.LimitedRetrofitObjectPersisterFactory;
import com.calvezo.util.FileUtils;
import com.calvezo.util.Log;
import com.calvezo.util.NetworkUtils;
import com.octo.android.robospice.networkstate.DefaultNetworkStateChecker;
import com.octo.android.robospice.networkstate.NetworkStateChecker;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.converter.Converter;

abstract class AbstractApiService extends RetrofitGsonSpiceService {

    private static final String TAG = Log.makeLogTag(AbstractApiService.class);

    /**
     * Size limit handed to the persister factory for cached responses: 32 × 1024 × 1024 =
     * 33,554,432 bytes.
     */
    private static final int DEFAULT_MAX_FILE_CACHE_SIZE = 32 * 1024 * 1024; // 32 mb
    private static final String DEFAULT_API_CACHE_DIR = "api";
    /**
     * Returned by getThreadCount, so this service handles its requests on one thread, one after
     * another.
     */
    private static final int DEFAULT_REQUEST_THREAD_COUNT = 1;

    /**
     * Single source of the Retrofit setup; createRestAdapterBuilder, createConverter and
     * getServerUrl all delegate to it.
     */
    private final AbstractRestAdapterFactory mRestAdapterFactory;

    public AbstractApiService(AbstractRestAdapterFactory restAdapterFactory) {
        mRestAdapterFactory = restAdapterFactory;
    }

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        return mRestAdapterFactory.createBuilder(this);
    }

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager cacheManager;
        File cacheDir = getCacheFolder();
        // The disk cache is used only when the folder already exists or mkdirs succeeds. A null
        // folder or a failed mkdirs falls back to a manager that stores nothing, so requests still
        // run, just without caching.
        if (cacheDir != null && (cacheDir.exists() || cacheDir.mkdirs())) {
            cacheManager = new CacheManager();
            cacheManager.addPersister(new LimitedRetrofitObjectPersisterFactory(application, getConverter(), getCacheFolder(), DEFAULT_MAX_FILE_CACHE_SIZE));
        } else {
            Log.w(TAG, "Cache dir does not exist, cache will be disabled for robospice requests.");
            cacheManager = new DisabledCacheManager();
        }
        return cacheManager;
    }

    @Override
    public Notification createDefaultNotification() {
        // No notification is supplied for this service.
        return null;
    }

    @Override
    protected NetworkStateChecker getNetworkStateChecker() {
        return new WaitingNetworkStateChecker();
    }

    @Override
    public int getThreadCount() {
        return DEFAULT_REQUEST_THREAD_COUNT;
    }

    @Override
    protected Converter createConverter() {
        return mRestAdapterFactory.getDefaultConverter();
    }

    @Override
    protected String getServerUrl() {
        return mRestAdapterFactory.getDefaultServerUrl(this);
    }

    @Override
    public File getCacheFolder() {
        final File cacheDir;

        // With external storage available, the path is the external cache dir plus "api", or plus
        // "api/x" when getControllerCacheDir returns "x". Otherwise the internal cache dir is used
        // directly, without the "api" subfolder.
        if (FileUtils.isSdCardAvailable()) {
            String apiCacheDir = DEFAULT_API_CACHE_DIR;
            final String controllerCacheDir = getControllerCacheDir();
            if (!TextUtils.isEmpty(controllerCacheDir)) {
                apiCacheDir += "/" + controllerCacheDir;
            }
            cacheDir = new File(getExternalCacheDir(), apiCacheDir);
        } else {
            cacheDir = getCacheDir();
        }
        return cacheDir;
    }

    /**
     * Returns directory where to store controller cache files.
     * Can be 'null' to store files in root folder.
     * @return controller cache directory or null
     */
    protected String getControllerCacheDir() {
        return null;
    }

    private final class WaitingNetworkStateChecker extends DefaultNetworkStateChecker {
        /**
         * Longest time in milliseconds a worker thread waits for a connection: 3000 ms, or 3
         * seconds.
         */
        private static final long NETWORK_WAIT_TIMEOUT = 3000L;

        @Override
        public boolean isNetworkAvailable(Context context) {
            // Blocking is avoided on the main thread, where the network state is checked once. On
            // any other thread the call waits up to NETWORK_WAIT_TIMEOUT for a network.
            return Looper.myLooper() == Looper.getMainLooper() ?
                NetworkUtils.isNetworkAvailable(context) :
                NetworkUtils.waitForNetwork(context, NETWORK_WAIT_TIMEOUT);
        }
    }

    /**
     * Used when no cache folder is available. Saving just returns the data, lookups report nothing
     * cached and return null or empty lists, and removals do nothing, so no request is ever served
     * from cache.
     */
    private final class DisabledCacheManager extends CacheManager {

        @Override
        public <T> T saveDataToCacheAndReturnData(T data, Object cacheKey) throws CacheSavingException, CacheCreationException {
            return data;
        }

        @Override
        public boolean isDataInCache(Class<?> clazz, Object cacheKey, long maxTimeInCacheBeforeExpiry) throws CacheCreationException {
            return false;
        }

        @Override
        public <T> T loadDataFromCache(Class<T> clazz, Object cacheKey, long maxTimeInCacheBeforeExpiry) throws CacheLoadingException, CacheCreationException {
            return null;
        }

        @Override
        public <T> List<Object> getAllCacheKeys(Class<T> clazz) {
            return new ArrayList<>();
        }

        @Override
        public <T> List<T> loadAllDataFromCache(Class<T> clazz) throws CacheLoadingException, CacheCreationException {
            return new ArrayList<>();
        }

        @Override
        public boolean removeDataFromCache(Class<?> clazz, Object cacheKey) {
            return false;
        }

        @Override
        public void removeAllDataFromCache(Class<?> clazz) {}

        @Override
        public void removeAllDataFromCache() {}
    }
}
