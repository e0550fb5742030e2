/*
 * Factory for Retrofit file persisters that bounds the total size of the cache folder. Each
 * persister it creates saves as usual, then calls trim on its folder. trim sums the file lengths,
 * sorts the files by last-modified time and deletes from the oldest until the total is at most the
 * limit. trim is synchronized on the factory, so saves through different persisters of this
 * factory never trim at the same time.
 */
package com.calvezo.app.util.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.file.InFileObjectPersister;
import com.octo.android.robospice.persistence.retrofit.RetrofitObjectPersister;
import com.octo.android.robospice.persistence.retrofit.RetrofitObjectPersisterFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import retrofit.converter.Converter;

/**
 * Retrofit file cache whose folder is kept under a size limit: after each save the oldest files
 * are removed until the rest fit.
 */
public class LimitedRetrofitObjectPersisterFactory extends RetrofitObjectPersisterFactory {
    private final Converter mConverter;
    private final long mMaxSize;

    public LimitedRetrofitObjectPersisterFactory(Application application, Converter converter, File cacheFolder,
                                                 int maxSize) throws CacheCreationException {
        super(application, converter, cacheFolder);
        mConverter = converter;
        // The int limit is widened to long and compared against summed File.length values, so it
        // counts bytes.
        mMaxSize = maxSize;
    }

    @Override
    public <DATA> InFileObjectPersister<DATA> createInFileObjectPersister(Class<DATA> clazz, File cacheFolder)
            throws CacheCreationException {
        return new RetrofitObjectPersister<DATA>(getApplication(), mConverter, clazz, cacheFolder) {
            @Override
            public DATA saveDataToCacheAndReturnData(DATA data, Object cacheKey) throws CacheSavingException {
                // The save finishes before trimming, so the file just written counts toward the
                // size and, being newest, comes last in the delete order.
                DATA result = super.saveDataToCacheAndReturnData(data, cacheKey);
                trim(getCacheFolder());
                return result;
            }
        };
    }

    private synchronized void trim(File folder) {
        File[] files = folder.listFiles();
        // listFiles returns null when the folder is missing or is not a directory; there is
        // nothing to trim then.
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        // Example: a limit of 100 and files of 60, 50 and 30 bytes, oldest first, total 140.
        // Removing the 60-byte file leaves 80, and the loop stops.
        for (int i = 0; size > mMaxSize && i < files.length; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
