/*
 * Stores recordings per user account in the local database and reads them back, converting between
 * API Recording objects and ORM rows. Every method that opens DatabaseManager releases it in
 * finally, or right away if it got null, to keep the manager's client count balanced. An account
 * is the hex MD5 of the current user's email, and UserRecordingTable rows link an account to a
 * recording. Saving a recording first writes its channel (via ChannelsRepository) and its image
 * rows. Removing one deletes only the link rows for the current account.
 */
package com.calvezo.app.database.repository;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;
import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.channel.ChannelGroup;
import com.calvezo.app.api.model.recording.Image;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.database.DatabaseManager;
import com.calvezo.app.database.table.ChannelTable;
import com.calvezo.app.database.table.ImageSize;
import com.calvezo.app.database.table.ImageType;
import com.calvezo.app.database.table.RecordingImageTable;
import com.calvezo.app.database.table.RecordingTable;
import com.calvezo.app.database.table.UserRecordingTable;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class RecordingsRepository {

    /**
     * Returns the saved recording row after linking it to the account. Returns null for null
     * input, missing storage, a failed save or an SQL error.
     */
    public RecordingTable addRecording(Recording recording, String account){
        if(recording == null){
            return null;
        }
        DatabaseManager db = DatabaseManager.getInstance();
        if(db == null){
            // getInstance raised the client count even when it returned null, so the release is
            // still needed here.
            DatabaseManager.releaseInstance();
            return null;
        }
        try {
            // The nested save takes a second manager reference, so the count stays at least 1 and
            // its release cannot close the database this method still uses.
            RecordingTable recordingRecord = recordingToDatabaseRecord(recording, true);
            if (recordingRecord == null) {
                return null;
            }
            // With no signed-in user, the one-argument overload passes a null account here.
            UserRecordingTable userRecordingRecord = new UserRecordingTable(account, recordingRecord);
            Dao<UserRecordingTable, String> userRecordingDao = db.getDao(UserRecordingTable.class);
            // The recording and images were committed in their own transaction, so a failure here
            // leaves them saved without a link row.
            userRecordingDao.createOrUpdate(userRecordingRecord);
            return recordingRecord;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            DatabaseManager.releaseInstance();
        }
    }

    public RecordingTable addRecording(Recording recording){
        return addRecording(recording, getCurrentAccountHash());
    }

    /**
     * Returns how many link rows for the current account were deleted. Returns 0 for empty or
     * all-null input, missing storage or an SQL error.
     */
    public int removeRecording(Recording... recordings) {
        if(recordings == null || recordings.length == 0) {
            return 0;
        }
        DatabaseManager db = DatabaseManager.getInstance();
        if(db == null){
            DatabaseManager.releaseInstance();
            return 0;
        }
        try {
            Collection<Integer> recordingsIdCollection = FluentIterable.from(Arrays.asList(recordings))
                    .filter(Predicates.notNull())
                    .transform(new Function<Recording, Integer>() {
                        @Override
                        public Integer apply(Recording input) {
                            return input.getId();
                        }
                    })
                    .toList();

            // Returning here still runs the finally block, which releases the manager.
            if(recordingsIdCollection.isEmpty()){
                return 0;
            }

            Dao<UserRecordingTable, String> userRecordingDao = db.getDao(UserRecordingTable.class);
            DeleteBuilder<UserRecordingTable, String> deleteBuilder = userRecordingDao.deleteBuilder();
            // The strings must match the column names in UserRecordingTable. Recording and image
            // rows are left in place, and so are other accounts' links.
            deleteBuilder
                    .where().eq("user", getCurrentAccountHash())
                    .and().in("fk_recording", recordingsIdCollection);
            return userRecordingDao.delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.releaseInstance();
        }
        return 0;
    }

    /**
     * Never returns null; failures give an empty mutable list, while success gives an immutable
     * list from toList.
     */
    public List<Recording> getLocalRecordings() {
        DatabaseManager db = DatabaseManager.getInstance();
        if(db == null){
            DatabaseManager.releaseInstance();
            return Lists.newArrayList();
        }
        try {
            Dao<UserRecordingTable, String> userRecordingDao = db.getDao(UserRecordingTable.class);
            Dao<RecordingTable, Integer> recordingDao = db.getDao(RecordingTable.class);

            QueryBuilder<UserRecordingTable, String> userRecordingQb = userRecordingDao.queryBuilder();
            QueryBuilder<RecordingTable, Integer> recordingQb = recordingDao.queryBuilder();

            // Keeps only recordings flagged local that also have a link row for the current
            // account.
            recordingQb.where().eq("local", true);
            userRecordingQb.where().eq("user", getCurrentAccountHash());

            // OrmLite builds the join condition from the foreign field that connects the two
            // tables.
            List<RecordingTable> recordingDatabaseRecords = recordingQb.join(userRecordingQb).query();
            return FluentIterable.from(recordingDatabaseRecords)
                    .filter(Predicates.notNull())
                    .transform(new Function<RecordingTable, Recording>() {
                        @Override
                        public Recording apply(RecordingTable recordingTable) {
                            return recordingFromDatabaseRecord(recordingTable);
                        }
                    })
                    .toList();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.releaseInstance();
        }
        return Lists.newArrayList();
    }

    /**
     * The channel id and title come from the channel row referenced by the recording row, not from
     * columns of the recording row.
     */
    private Recording recordingFromDatabaseRecord(RecordingTable recordingTable){
        return new Recording(recordingTable.getId(),
                recordingTable.getChannel().getId(),
                recordingTable.getTitle(),
                recordingTable.getChannel().getTitle(),
                recordingTable.getDescription(),
                recordingTable.getTimeStart(),
                recordingTable.getDuration(),
                recordingTable.getStatus(),
                recordingTable.getStreamUrl(),
                recordingTable.getDownloadUrl(),
                imageFromRecordingImageDatabaseRecord(recordingTable),
                recordingTable.isLocal()
        );
    }

    private String getCurrentAccountHash(){
        User user = API.getInstance().getUser();
        // The hash uses the platform default charset and is lowercase hex, so the same email
        // always maps to the same key.
        return user == null ? null : Hashing.md5().hashString(user.getEmail(), Charset.defaultCharset()).toString();
    }

    private RecordingTable recordingToDatabaseRecord(Recording recording, boolean persist) {
        Channel channel = CalveZoTV.getChannel(recording.getChannelId());
        // The channel id must resolve to a channel, because its group id is read without a null
        // check.
        ChannelGroup channelGroup = CalveZoTV.getGroup(channel.getGroupId());
        ChannelsRepository channelsRepository = new ChannelsRepository();
        ChannelTable channelTable = channelsRepository.channelToDatabaseRecord(channel, channelGroup, persist);
        // Duration is divided by 1000 with integer division; for example 5400000 becomes 5400 and
        // 1999 becomes 1.
        RecordingTable result = new RecordingTable(recording.getId(),
                recording.getTitle(),
                recording.getDescription(),
                channelTable,
                recording.getStartTime(),
                recording.getDuration() / 1000L,
                recording.getStatus(),
                recording.getStreamUrl(),
                recording.getDownloadUrl(),
                recording.isLocal(),
                new ArrayList<RecordingImageTable>());
        // Each image row holds a reference to the recording row, so it can be saved with the
        // recording's key.
        Collection<RecordingImageTable> recordingImageRecords = imageToRecordingImageDatabaseRecords(recording.getImage(), result);
        result.getImages().addAll(recordingImageRecords);

        if (persist) {
            DatabaseManager db = DatabaseManager.getInstance();
            if(db == null){
                DatabaseManager.releaseInstance();
                // With storage gone, the unsaved row is returned instead of null, and addRecording
                // continues with its own reference.
                return result;
            }
            try {
                final Dao<RecordingTable, Integer> recordingDao = db.getDao(RecordingTable.class);
                final Dao<RecordingImageTable, String> recordingImageDao = db.getDao(RecordingImageTable.class);
                final RecordingTable table = result;
                // The recording row and all its image rows are written in one transaction; any
                // failure rolls them all back.
                TransactionManager.callInTransaction(db.getConnectionSource(),
                        new Callable<Void>() {
                            public Void call() throws Exception {
                                recordingDao.createOrUpdate(table);
                                for (RecordingImageTable recordingImageRecord : table.getImages()) {
                                    recordingImageDao.createOrUpdate(recordingImageRecord);
                                }
                                return null;
                            }
                        }
                );
            } catch (SQLException e) {
                e.printStackTrace();
                // Returning null here makes addRecording return null before it writes the link
                // row.
                return null;
            } finally {
                DatabaseManager.releaseInstance();
            }
        }
        return result;
    }

    /**
     * Builds up to four rows: one per logo size, tagged with that size's dimensions, and one for
     * the poster. A null image or recording gives an empty list.
     */
    private Collection<RecordingImageTable> imageToRecordingImageDatabaseRecords(Image image, RecordingTable recordingRecord){
        List<RecordingImageTable> result = Lists.newArrayList();
        if(image == null || recordingRecord == null){
            return result;
        }
        if(image.getLogoUrlSmall() != null){
            result.add(new RecordingImageTable(recordingRecord, ImageType.CHANNEL_LOGO, ImageSize.ChannelLogo.SMALL.getWidth(), ImageSize.ChannelLogo.SMALL.getHeight(), image.getLogoUrlSmall()));
        }
        if(image.getLogoUrl() != null){
            result.add(new RecordingImageTable(recordingRecord, ImageType.CHANNEL_LOGO, ImageSize.ChannelLogo.NORMAL.getWidth(), ImageSize.ChannelLogo.NORMAL.getHeight(), image.getLogoUrl()));
        }
        if(image.getLogoUrlBig() != null){
            result.add(new RecordingImageTable(recordingRecord, ImageType.CHANNEL_LOGO, ImageSize.ChannelLogo.LARGE.getWidth(), ImageSize.ChannelLogo.LARGE.getHeight(), image.getLogoUrlBig()));
        }
        if(image.getPosterUrl() != null){
            // The poster is stored as 0 by 0, because on reading only its type identifies it.
            result.add(new RecordingImageTable(recordingRecord, ImageType.POSTER, 0, 0, image.getPosterUrl()));
        }
        return result;
    }

    /**
     * A logo URL is placed by matching its exact width and height to the ImageSize constants. Rows
     * with other sizes are ignored, and a later row of the same kind overwrites an earlier one.
     */
    private Image imageFromRecordingImageDatabaseRecord(RecordingTable recordingTable){
        Image image = new Image();
        if(recordingTable == null){
            return image;
        }
        for(RecordingImageTable recordingImageTable : recordingTable.getImages()){
            switch (recordingImageTable.getType()){
                case CHANNEL_LOGO:
                    if(recordingImageTable.getWidth() == ImageSize.ChannelLogo.SMALL.getWidth() && recordingImageTable.getHeight() == ImageSize.ChannelLogo.SMALL.getHeight()) {
                        image.setLogoUrlSmall(recordingImageTable.getUrl());
                    }else if(recordingImageTable.getWidth() == ImageSize.ChannelLogo.NORMAL.getWidth() && recordingImageTable.getHeight() == ImageSize.ChannelLogo.NORMAL.getHeight()) {
                        image.setLogoUrl(recordingImageTable.getUrl());
                    }else if(recordingImageTable.getWidth() == ImageSize.ChannelLogo.LARGE.getWidth() && recordingImageTable.getHeight() == ImageSize.ChannelLogo.LARGE.getHeight()) {
                        image.setLogoUrlLarge(recordingImageTable.getUrl());
                    }
                    break;
                case POSTER:
                    image.setPosterUrl(recordingImageTable.getUrl());
                    break;
            }
        }
        return image;
    }
}
