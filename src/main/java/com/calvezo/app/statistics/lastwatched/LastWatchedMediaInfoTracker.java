package com.calvezo.app.statistics.lastwatched;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.api.model.Session;
import com.calvezo.mediainfo.dictionary.MediaInfoDictionary;
import com.calvezo.mediainfo.model.lastwatched.LastWatchedMediaInfo;
import com.calvezo.util.Log;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks and persists last watched media info.
 */
class LastWatchedMediaInfoTracker {

    private static final String TAG = LastWatchedMediaInfoTracker.class.getName();
    private final List<LastWatchedMediaInfoTrackingUnit> mLastWatchedMediaInfoTrackingUnits = Lists.newArrayList();
    /**
     * Volatile makes the latest value visible to any thread calling isDirty().
     */
    private volatile boolean mDirty;

    /**
     * Starts dirty, so a new tracker counts as unsaved until a persist succeeds.
     */
    public LastWatchedMediaInfoTracker() {
        setDirty(true);
    }

    /**
     * Adds tracker to the end of list.
     *
     * @param trackingUnit media info tracking unit
     * @return true if collection was modified
     */
    public boolean add(LastWatchedMediaInfoTrackingUnit trackingUnit) {
        // Duplicates are allowed; remove() drops only the first occurrence of a unit.
        boolean success = mLastWatchedMediaInfoTrackingUnits.add(trackingUnit);
        if (success) {
            setDirty(true);
        }
        return success;
    }

    /**
     * Removes tracker from list.
     *
     * @param trackingUnit media info tracking unit
     * @return true if collection was modified
     */
    public boolean remove(LastWatchedMediaInfoTrackingUnit trackingUnit) {
        boolean success = mLastWatchedMediaInfoTrackingUnits.remove(trackingUnit);
        if (success) {
            setDirty(true);
        }
        return success;
    }

    /**
     * Returns number of available trackers.
     *
     * @return trackers count
     */
    public int size() {
        return mLastWatchedMediaInfoTrackingUnits.size();
    }

    /**
     * Fixates start watch time stamp for available trackers.
     */
    public void fixateStartWatchTime() {
        // Dirty is set only when at least one unit exists; with an empty list the flag is left
        // unchanged.
        for (LastWatchedMediaInfoTrackingUnit lastWatchedMediaInfoTrackingUnit : mLastWatchedMediaInfoTrackingUnits) {
            lastWatchedMediaInfoTrackingUnit.setWatchStart(Session.getUserTime());
            setDirty(true);
        }
    }

    /**
     * Fixates actual watch time for available trackers.
     */
    public void fixateWatchTime() {
        for (LastWatchedMediaInfoTrackingUnit lastWatchedMediaInfoTrackingUnit : mLastWatchedMediaInfoTrackingUnits) {
            lastWatchedMediaInfoTrackingUnit.fixateWatchTime();
            setDirty(true);
        }
    }

    /**
     * Returns last watched media info from the first actual tracker.
     *
     * @return last watched media info or null if not found
     */
    public LastWatchedMediaInfo determineLastWatchedVideoInfo() {
        // Order matters: the earliest added unit that is actual wins, since add() appends to the
        // end.
        LastWatchedMediaInfoTrackingUnit trackingUnit = FluentIterable.from(mLastWatchedMediaInfoTrackingUnits).
                firstMatch(new Predicate<LastWatchedMediaInfoTrackingUnit>() {
                    @Override
                    public boolean apply(LastWatchedMediaInfoTrackingUnit lastWatchedMediaInfoTrackingUnit) {
                        return lastWatchedMediaInfoTrackingUnit.isActual();
                    }
                }).orNull();
        return trackingUnit == null ? null : trackingUnit.getLastWatchedMediaInfo();
    }

    /**
     * Updates or inserts most actual last watched media info to the content provider.
     *
     * @return true if operation was applied successfully
     */
    public boolean persistLastWatchedMediaInfo() {
        boolean success;
        // An empty list or no actual unit returns false without touching the provider or the dirty
        // flag.
        if (size() == 0) {
            Log.d(TAG, "No data to persist! Forgetting to call addTrackingUnit() method?");
            success = false;
        } else {
            LastWatchedMediaInfo lastWatchedMediaInfo = determineLastWatchedVideoInfo();
            if (lastWatchedMediaInfo == null) {
                Log.e(TAG, "Failed to persist last watched media info, no relevant data found! Data is null!");
                success = false;
            } else {
                // there is only one table for last watched media info, so should delete all record before insertion
                ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
                // Delete and insert go in one batch, applied in order, so the table ends with only
                // the new row.
                ContentProviderOperation deleteOperation = ContentProviderOperation.newDelete(MediaInfoDictionary.LastWatchedMediaTable.CONTENT_URI).build();
                operations.add(deleteOperation);
                ContentValues values = new ContentValues();
                values.put("_id", lastWatchedMediaInfo.getId());
                values.put("title", lastWatchedMediaInfo.getTitle());
                values.put("description", lastWatchedMediaInfo.getDescription());
                // A null type leaves the type column out of the insert.
                if (lastWatchedMediaInfo.getType() != null) {
                    values.put("type", lastWatchedMediaInfo.getType().toString());
                }
                values.put("image_uri", lastWatchedMediaInfo.getImageUri());
                values.put("app_resource_uri", lastWatchedMediaInfo.getAppResourceUri());
                values.put("duration", lastWatchedMediaInfo.getDuration());
                values.put("time_watched", lastWatchedMediaInfo.getTimeWatched());
                ContentProviderOperation insertOperation = ContentProviderOperation.newInsert(
                        MediaInfoDictionary.LastWatchedMediaTable.CONTENT_URI)
                        .withValues(values).build();
                operations.add(insertOperation);
                // Assumed true here; either exception turns it false and leaves the tracker dirty,
                // so a later call can retry.
                success = true;
                ContentResolver contentResolver = CalveZoTV.getInstance().getContentResolver();
                try {
                    contentResolver.applyBatch("com.calvezo.android.aff2009aRm.provider.MediaInfoProvider", operations);
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                    success = false;
                } catch (OperationApplicationException e) {
                    Log.e(TAG, e.toString());
                    success = false;
                }
                if (success) {
                    Log.d(TAG, "Last watched media info persisted successfully. Data: " + lastWatchedMediaInfo);
                    // Only a successful batch clears the dirty flag.
                    setDirty(false);
                }
            }
        }
        return success;
    }

    public boolean isDirty() {
        return mDirty;
    }

    private void setDirty(boolean dirty) {
        mDirty = dirty;
    }
}
