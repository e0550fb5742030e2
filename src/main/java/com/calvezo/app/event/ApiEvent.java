/*
 * Two immutable event payloads: one carries the session and settings available once a session is
 * set up, the other carries the user after authorization changes.
 */
package com.calvezo.app.event;

import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.Setting;
import com.calvezo.app.api.model.User;

public interface ApiEvent {
    final class SessionInit {
        private final Session mSession;
        private final Setting mSetting;

        public SessionInit(Session session, Setting setting) {
            mSession = session;
            mSetting = setting;
        }

        public Session getSession() {
            return mSession;
        }

        public Setting getSetting() {
            return mSetting;
        }
    }

    final class AuthorizationChanged {
        private final User mUser;

        public AuthorizationChanged(User user) {
            mUser = user;
        }

        /**
         * Logged-in state comes only from the user reference: a null user means logged out.
         */
        public boolean isLoggedIn() {
            return mUser != null;
        }

        public User getUser() {
            return mUser;
        }
    }
}
