/*
 * Models a recording parsed from JSON, with a Status enum that maps numeric codes to display
 * strings. It implements Downloadable so the download code can fetch the file. getDownloadPath
 * builds the target from external storage, the package name, an MD5 of the current user's email,
 * and the recording's id, title and start time. getDownloadId hashes the URL together with that
 * path. Identity is the pair of recording id and channel id, and a local recording hides its
 * stream URL.
 */
package com.calvezo.app.api.model.recording;

import android.content.Context;
import android.os.Environment;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.converters.enums.SerializedDefaultValue;
import com.calvezo.app.api.model.User;
import com.calvezo.app.download.controller.DownloadManager;
import com.calvezo.app.download.model.Downloadable;
import com.calvezo.util.FileUtils;
import com.google.common.hash.Hashing;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class Recording implements Downloadable {

    public enum Status {
        /**
         * Fallback constant; create returns it for any unlisted code such as 6 or 7, and the
         * status field below starts with it.
         */
        @SerializedDefaultValue UNKNOWN(-1, R.string.record_status_unknown),
        @SerializedName("0") QUEUED(0, R.string.record_status_queued),
        @SerializedName("1") ACCEPTED(1, R.string.record_status_accepted),
        @SerializedName("2") RECORDING(2, R.string.record_status_recording),
        @SerializedName("3") RECORDED(3, R.string.record_status_recorded),
        /**
         * The three failure codes share one display string, so they differ only by code.
         */
        @SerializedName("4") FAILED_EXPIRED(4, R.string.record_status_failed),
        @SerializedName("5") FAILED_STREAM_NOT_FOUND(5, R.string.record_status_failed),
        @SerializedName("8") FAILED_FTP_UPLOAD(8, R.string.record_status_failed);

        private final int mCode;
        private final int mTitleId;

        Status(int code, int titleResId) {
            mCode = code;
            mTitleId = titleResId;
        }

        public int getCode() {
            return mCode;
        }

        public int getTitle() {
            return mTitleId;
        }

        public String getTitle(Context context) {
            // Returns null when no context is supplied, instead of resolving the string.
            return context != null ? context.getString(mTitleId) : null;
        }

        /**
         * Linear scan over all constants where the first match wins; -1 maps to UNKNOWN
         * explicitly, and so does any code with no constant.
         */
        public static Status create(int code) {
            for(Status status : values()) {
                if(status.getCode() == code) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    @SerializedName("id") private int mId;
    @SerializedName("channel_id") private int mChannelId;
    @SerializedName("status_code") private Status mStatus = Status.UNKNOWN;
    @SerializedName("title") private String mTitle;
    @SerializedName("channel_title") private String mChannelTitle;
    @SerializedName("description") private String mDescription;
    @SerializedName("time_start") private Date mStartTime;
    @SerializedName("length") private long mDuration;
    @SerializedName("stream_url") private String mStreamUrl;
    @SerializedName("download_link") private String mDownloadUrl;
    @SerializedName("is_deleted") private boolean mDeleted;
    @SerializedName("images") private Image mImage;
    /**
     * Has no serialized name; it is set by the second constructor or by setLocal.
     */
    private boolean mLocal;

    public Recording(int id, int channelId, String title, String channelTitle, String description,
                     Date time, long length, Status status,
                     String streamUrl, String downloadUrl, boolean isDeleted, Image image) {
        mId = id;
        mChannelId = channelId;
        mTitle = title;
        mChannelTitle = channelTitle;
        mDescription = description;
        mStartTime = time;
        mDuration = length;
        mStatus = status;
        mStreamUrl = streamUrl;
        mDownloadUrl = downloadUrl;
        mDeleted = isDeleted;
        mImage = image;
    }

    public Recording(int id, int channelId, String title, String channelTitle, String description,
                     Date time, long length, Status status,
                     String streamUrl, String downloadUrl, Image image, boolean isLocal) {
        // Delegates with the deleted flag forced to false, then sets locality, which the first
        // constructor leaves false.
        this(id, channelId, title, channelTitle, description, time, length, status, streamUrl, downloadUrl, false, image);
        mLocal = isLocal;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o)
            return true;

        if(!(o instanceof Recording))
            return false;

        final Recording recording = (Recording) o;

        // Two recordings are equal when both recording id and channel id match, whatever their
        // status or URLs.
        return mId == recording.mId && mChannelId == recording.mChannelId;
    }

    @Override
    public int hashCode() {
        // Standard 17/31 combination of the same two ids; e.g. id 5 and channel 2 give 31 * (31 *
        // 17 + 5) + 2 = 16494.
        int result = 17;
        result = 31 * result + mId;
        result = 31 * result + mChannelId;
        return result;
    }

    public int getId() {
        return mId;
    }

    public int getChannelId() {
        return mChannelId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getChannelTitle() {
        return mChannelTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    /**
     * @return duration in milliseconds
     */
    public long getDuration() {
        // The stored length is in seconds, so 90 becomes 90000.
        return mDuration * 1000;
    }

    public String getDurationFormatted() {
        // Works on seconds and drops anything below a minute; 5430 seconds gives hours 1 and
        // minutes 30, shown as "01:30". Hours are not capped, so 100 hours prints as "100:00".
        final long hours = mDuration / 3600;
        final long minutes = mDuration % 3600 / 60;
        return String.format("%02d:%02d", hours, minutes);
    }

    public boolean isLocal() {
        return mLocal;
    }

    public void setLocal(boolean local) {
        mLocal = local;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public String getStreamUrl() {
        // Local recordings report no stream URL even if one was parsed.
        return isLocal() ? null : mStreamUrl;
    }

    public Image getImage() {
        return mImage;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    @Override
    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    @Override
    public String getDownloadPath() {
        // Depends on the currently logged-in user and is rebuilt on each call, so the path changes
        // when the user changes and has no account folder when no user is set.
        final String downloadDir;
        final String downloadName;
        {
            StringBuilder sbDownloadDir = new StringBuilder();
            sbDownloadDir.append(Environment.getExternalStorageDirectory().getAbsolutePath())
                            .append(File.separator).append(CalveZoTV.getInstance().getPackageName())
                            .append(File.separator).append("recordings");
            String userLoginMd5 = getAccountHash();
            if(userLoginMd5 != null) {
                sbDownloadDir.append(File.separator).append(userLoginMd5);
            }
            downloadDir = sbDownloadDir.toString();

            StringBuilder sbFileName = new StringBuilder();
            // The name pattern is rec_<id>_<lower-case title>_<dd.MM.yyyy HH:mm>, and the space
            // between date and time is replaced too; e.g. id 42 and title "Evening News" give
            // rec_42_evening_news_dd.MM.yyyy_HH:mm plus any extension.
            sbFileName.append("rec").append('_').append(getId()).append('_')
                            .append(getTitle().toLowerCase()).append('_').append(getStartDateTimeFormatted());
            // The extension is taken from the download URL; none is appended when the helper
            // returns null or an empty string.
            String fileExtension = DownloadManager.getFileExtensionByUrl(getDownloadUrl());
            if(fileExtension != null && fileExtension.length() > 0) {
                sbFileName.append('.').append(fileExtension);
            }
            downloadName = FileUtils.verifyFileName(sbFileName.toString().replace(' ', '_'));
        }
        return new File(downloadDir, downloadName).getAbsolutePath();
    }

    @Override
    public long getDownloadId() {
        // Derived from both URL and path, so a change to the path layout or to the current user
        // changes the id for the same recording.
        return DownloadManager.generateId(getDownloadUrl(), getDownloadPath());
    }

    public String getStartDateTimeFormatted() {
        final int day, month, year;
        final int hour, minute;
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(mStartTime);
            day = cal.get(Calendar.DAY_OF_MONTH);
            // Calendar months count from 0, so 1 is added to show January as 01.
            month = cal.get(Calendar.MONTH) + 1;
            year = cal.get(Calendar.YEAR);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
        }
        // Locale.US keeps ASCII digits in the file name whatever the device locale is.
        return String.format(Locale.US, "%02d.%02d.%04d %02d:%02d", day, month, year, hour, minute);
    }

    private String getAccountHash() {
        final User user = API.getInstance().getUser();
        // Hex MD5 of the email encoded with the platform default charset; null when no user is
        // set, which drops the account folder from the path.
        return user == null ? null : Hashing.md5().hashString(user.getEmail(), Charset.defaultCharset()).toString();
    }

    @Override
    public String toString() {
        // Reports the duration in milliseconds through getDuration, not the raw seconds.
        return "Recording{" +
                "mId=" + mId +
                ", mChannelId=" + mChannelId +
                ", mTitle='" + mTitle + '\'' +
                ", mChannelTitle='" + mChannelTitle + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mStartTime=" + mStartTime +
                ", mDuration=" + getDuration() +
                ", mLocal=" + mLocal +
                ", mStatus=" + mStatus +
                ", mStreamUrl='" + mStreamUrl + '\'' +
                ", mDownloadUrl='" + mDownloadUrl + '\'' +
                ", mImage=" + mImage +
                '}';
    }

}
