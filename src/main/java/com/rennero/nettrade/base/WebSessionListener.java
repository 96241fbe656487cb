/*
 * Logs the login ID of each session as it ends; every other session and attribute callback is
 * empty.
 */
package com.rennero.nettrade.base;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class WebSessionListener implements HttpSessionListener,HttpSessionAttributeListener{
    Logger logger=Logger.getLogger("WebSessionListener.class");
    public WebSessionListener() {
     }

    @Override
    public void attributeAdded(HttpSessionBindingEvent evt) {
    }
    @Override
    public void attributeRemoved(HttpSessionBindingEvent evt) {
    }
    @Override
    public void attributeReplaced(HttpSessionBindingEvent evt) {
    }

    @Override
    public void sessionCreated(HttpSessionEvent event) {
     }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        // The cast assumes LOGIN_ID holds a String, and getAttribute returns null when the session
        // never stored it, so the log then shows null.
        String l_id = (String)event.getSession().getAttribute("LOGIN_ID");
        logger.log(Level.INFO, "create lid==================" + l_id);

    }
}
