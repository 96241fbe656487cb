package com.rennero.raymedi.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application wide view of the logged in sessions. A login is recorded in
 * WEBREPORTER_LOGIN_INFO by its session id when the session's user is first read
 * (see DisplayContent.updateUserSessionInfo); it stays open until its LOGOUT_TIME is set.
 * The session listener and the licence filter (on logout) close a session's login.
 */
public class ApplicationConfig {

    private static final Logger logger = Logger.getLogger("ApplicationConfig.class");

    private static final ApplicationConfig instance = new ApplicationConfig();

    public static ApplicationConfig getApplicationConfigInstance() {
        return instance;
    }

    /** The open login of the session, or null when it has none. */
    public LoginSessionInfo getSessionInfo(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        try {
            String open = DatabaseUtil.getString("select 1 from WEBREPORTER_LOGIN_INFO where SESSION_ID = '"
                    + ConnectionUtil.getEscapeString(sessionId) + "' and LOGOUT_TIME is null");
            return open != null ? new LoginSessionInfo() : null;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while reading the login of session " + sessionId, e);
            return null;
        }
    }

    /** Closes the open login of the session: its logout time is now. */
    public void removeUsersInfo(String sessionId) {
        if (sessionId == null) {
            return;
        }
        try {
            DatabaseUtil.executeQuery("update WEBREPORTER_LOGIN_INFO set LOGOUT_TIME = now() where SESSION_ID = ? and LOGOUT_TIME is null",
                    new String[] {sessionId});
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while closing the login of session " + sessionId, e);
        }
    }
}
