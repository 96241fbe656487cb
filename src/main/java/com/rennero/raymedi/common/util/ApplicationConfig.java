package com.rennero.raymedi.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application wide registry of the logged in sessions, by session id. The
 * session listener and the logout filter remove a session's entry when it ends.
 */
public class ApplicationConfig {

    private static final ApplicationConfig instance = new ApplicationConfig();

    private final Map<String, LoginSessionInfo> usersInfo = new ConcurrentHashMap<String, LoginSessionInfo>();

    public static ApplicationConfig getApplicationConfigInstance() {
        return instance;
    }

    /** The login info of the session, or null when it has none. */
    public LoginSessionInfo getSessionInfo(String sessionId) {
        return sessionId == null ? null : usersInfo.get(sessionId);
    }

    public void removeUsersInfo(String sessionId) {
        if (sessionId != null) {
            usersInfo.remove(sessionId);
        }
    }
}
