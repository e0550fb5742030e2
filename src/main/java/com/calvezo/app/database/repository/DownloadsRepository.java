/*
 * Reads and writes DownloadTable rows through ORMLite and converts them to DownloadInfo. Every
 * method takes the DatabaseManager with getInstance and releases it in finally, so the calls stay
 * paired. When the manager is null or a SQLException occurs, reads give an empty list or null,
 * removal gives 0, and errors are only logged. Events are posted only after the database call
 * succeeds.
 */
package com.calvezo.app.database.repository;

import com.calvezo.app.database.DatabaseManager;
import com.calvezo.app.database.table.DownloadTable;
import com.calvezo.app.download.controller.DownloadManager;
import com.calvezo.app.download.event.DownloadDeletedEvent;
import com.calvezo.app.download.event.DownloadStateChangedEvent;
import com.calvezo.app.download.model.DownloadInfo;
import com.calvezo.util.Log;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

/**
 * Stores downloads. Every change is posted: {@link DownloadStateChangedEvent} after a download
 * is stored, {@link DownloadDeletedEvent} after it is removed.
 */
public class DownloadsRepository {

    private static final String TAG = Log.makeLogTag(DownloadsRepository.class);

    public void addDownload(DownloadInfo downloadInfo) {
        DatabaseManager db = DatabaseManager.getInstance();
        try {
            if (db != null) {
                // createOrUpdate inserts or replaces by _id, so adding the same download again
                // updates its row.
                getDao(db).createOrUpdate(new DownloadTable(downloadInfo));
                // Reached only when the write did not throw.
                EventBus.getDefault().post(new DownloadStateChangedEvent(downloadInfo));
            }
        } catch (SQLException e) {
            Log.e(TAG, "Failed to store download " + downloadInfo, e);
        } finally {
            DatabaseManager.releaseInstance();
        }
    }

    public int removeDownload(long id) {
        DatabaseManager db = DatabaseManager.getInstance();
        try {
            if (db != null) {
                // Returns the number of rows removed, which is 0 for an unknown id, and then no
                // event is posted.
                int result = getDao(db).deleteById(id);
                if (result > 0) {
                    EventBus.getDefault().post(new DownloadDeletedEvent(id));
                }
                return result;
            }
        } catch (SQLException e) {
            Log.e(TAG, "Failed to remove download " + id, e);
        } finally {
            DatabaseManager.releaseInstance();
        }
        // Reached without a manager or after an error.
        return 0;
    }

    public DownloadInfo getDownloadById(long id) {
        // _id is the primary key, so at most one row matches.
        return first(query("_id", id));
    }

    public DownloadInfo getDownloadBySecondaryId(long secondaryId) {
        // secondary_id is indexed but not unique, so the first match is returned.
        return first(query("secondary_id", secondaryId));
    }

    public List<DownloadInfo> getDownloadsByIds(long... ids) {
        // Boxes the ids so that query gets one Object per id; with no ids the result is an empty
        // list and no query runs.
        return query("_id", Longs.asList(ids).toArray());
    }

    /**
     * @return pending, running and paused downloads.
     */
    public List<DownloadInfo> getActiveDownloads() {
        // Matches any of the three statuses through one IN clause.
        return query("status", DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING,
                DownloadManager.STATUS_PAUSED);
    }

    /**
     * @return the next download for the legacy service: one left running by an interrupted run
     * first, then a pending one; null when there is none.
     */
    public DownloadInfo getNextDownload() {
        DatabaseManager db = DatabaseManager.getInstance();
        try {
            if (db != null) {
                QueryBuilder<DownloadTable, Long> qb = getDao(db).queryBuilder();
                // The descending order on status decides which of the two states comes first, and
                // queryForFirst then takes only the top row.
                qb.orderBy("status", false).where().in("status", DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING);
                DownloadTable row = qb.queryForFirst();
                return row == null ? null : row.toDownloadInfo();
            }
        } catch (SQLException e) {
            Log.e(TAG, "Failed to read the next download", e);
        } finally {
            DatabaseManager.releaseInstance();
        }
        return null;
    }

    private List<DownloadInfo> query(String column, Object... values) {
        List<DownloadInfo> result = Lists.newArrayList();
        // Each value is wrapped in a SelectArg so it is bound as a statement argument instead of
        // being written into the SQL.
        Object[] args = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = new SelectArg(values[i]);
        }
        DatabaseManager db = DatabaseManager.getInstance();
        try {
            // An IN with no values is skipped, so empty input returns an empty list.
            if (db != null && values.length > 0) {
                for (DownloadTable row : getDao(db).queryBuilder().where().in(column, args).query()) {
                    result.add(row.toDownloadInfo());
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Failed to read downloads by " + column, e);
        } finally {
            DatabaseManager.releaseInstance();
        }
        return result;
    }

    /**
     * Null when nothing matched; with several matches, the first in query order.
     */
    private static DownloadInfo first(List<DownloadInfo> downloads) {
        return downloads.isEmpty() ? null : downloads.get(0);
    }

    private static Dao<DownloadTable, Long> getDao(DatabaseManager db) throws SQLException {
        return db.getDao(DownloadTable.class);
    }
}
