/*
 * Reads and edits the shared static AppSessionModel.active_session map, keyed by session id. One
 * method copies its values into a list. The other removes one entry and invalidates its session.
 * The static fields appSessions and removedSession are reassigned on each call, so they hold only
 * the latest result.
 */
package com.rennero.raymedi.webreporter.webservice.dao;

import com.rennero.common.webservice.model.WebServiceStatus;
import com.rennero.raymedi.webreporter.webservice.model.AppSessionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppSessionDao {
    
    private static List<AppSessionModel> appSessions = new ArrayList<>();
    private static AppSessionModel removedSession = new AppSessionModel();
    private static Logger logger = Logger.getLogger("AppSessionDao.class");

    public static List<AppSessionModel> getAppSessionDetails() {
        // A new list is built on each call, so a list returned earlier is not changed by later
        // calls.
        appSessions = new ArrayList<>();
        logger.log(Level.INFO, "Before Adding the sessions to List");
        for (String sessionId : AppSessionModel.active_session.keySet()) {
            logger.log(Level.INFO, " Adding Session to the List"+sessionId) ;
            appSessions.add(AppSessionModel.active_session.get(sessionId));
        }
        return appSessions;
    }

    public static WebServiceStatus isSessionRemovedSuccessfully(String sessionId) {
        logger.log(Level.INFO, "In Trying to delete session ");
        if (AppSessionModel.active_session.containsKey(sessionId)) {
            logger.log(Level.INFO, " -------------------------------------------------");
            // The entry is removed from the map before the session is invalidated. If invalidate
            // throws, the session is already gone from the map, yet the caller gets an error
            // status.
            removedSession = AppSessionModel.active_session.get(sessionId);
            try {
                AppSessionModel.active_session.remove(sessionId);
                removedSession.getSession().invalidate();
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception Thrown While Removing Session");
                return WebServiceStatus.error("Problem while killing session");
            }

            return WebServiceStatus.success("Removed Successfully");
        } else {
            logger.log(Level.INFO, " Active Session doesnot contain session   " + sessionId);
            // An unknown id gives a failed status, which callers can tell apart from the error
            // status used when invalidation throws.
            return WebServiceStatus.failed("Failed while removing");
        }
    }

}
