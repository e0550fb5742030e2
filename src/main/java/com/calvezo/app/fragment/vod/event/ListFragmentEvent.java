/*
 * Three event classes for a list fragment's load state; only the failure event carries data, a
 * message string resource id.
 */
package com.calvezo.app.fragment.vod.event;

public interface ListFragmentEvent {

    public static final class Loading {}

    public static final class Loaded {}

    public static final class Failed {
        private final int mMessageResId;

        public Failed(int messageResId) {
            mMessageResId = messageResId;
        }

        public int getMessageResId() {
            return mMessageResId;
        }
    }
}
