/*
 * Parcelable carrier for one event: a server path plus a parameter map, with a retry count kept by
 * the upload service. It travels from EventLog to EventLogService inside an intent, so reading and
 * writing of the parcel format must stay in step.
 */
package com.calvezo.app.eventlog;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class EventLogModel implements Parcelable {
    /**
     * Not written to the parcel, so a copy rebuilt from a parcel starts again at zero.
     */
    private int mRetryCounter;
    private String mEventPath;
    private Map<EventParam, String> mEventParams;

    public EventLogModel(String eventPath, Map<EventParam, String> eventParams) {
        mEventPath = eventPath;
        mEventParams = eventParams;
    }

    /**
     * Reads back what writeToParcel wrote: the path, the entry count, then each key as its enum
     * constant name followed by its value.
     */
    private EventLogModel(Parcel parcel) {
        mEventPath = parcel.readString();
        mEventParams = new HashMap<EventParam, String>();

        int mapSize = parcel.readInt();
        for (int i = 0; i < mapSize; i++) {
            try {
                String name = parcel.readString();
                EventParam key = EventParam.valueOf(name);
                String value = parcel.readString();
                mEventParams.put(key, value);
            } catch (IllegalArgumentException e) {
                // suppress exception
            }
        }
    }

    public String getEventPath() {
        return mEventPath;
    }

    public Map<EventParam, String> getEventParams() {
        return mEventParams;
    }

    public int getRetryCounter() {
        return mRetryCounter;
    }

    public void incrementRetryCounter() {
        ++mRetryCounter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEventPath);
        dest.writeInt(mEventParams.size());

        for (EventParam key : mEventParams.keySet()) {
            dest.writeString(key.name());
            dest.writeString(mEventParams.get(key));
        }
    }

    public static final Parcelable.Creator<EventLogModel> CREATOR = new Parcelable.Creator<EventLogModel>() {
        @Override
        public EventLogModel createFromParcel(Parcel source) {
            return new EventLogModel(source);
        }

        @Override
        public EventLogModel[] newArray(int size) {
            return new EventLogModel[size];
        }
    };

    /**
     * Parcels store these keys by name(), so renaming a constant means the old name no longer maps
     * to a key.
     */
    public enum EventParam {
        DEVICE_MODEL, APP_VERSION, OS_VERSION, PLATFORM, USER_ID, NETWORK_TYPE,
        NAME, QUALITY, STREAM_URL, PLAYER_IMPL,
        CONTENT_ID, CONTENT_TYPE, RENDERER_MODEL;

        @Override
        public String toString() {
            // Lowercases the constant name, so DEVICE_MODEL prints as device_model.
            return name().toLowerCase();
        }
    }
}
