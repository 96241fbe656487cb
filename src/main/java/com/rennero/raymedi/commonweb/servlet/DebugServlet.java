package com.rennero.raymedi.commonweb.servlet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The links to the diagnostic reports that the modules register at start.
 */
public class DebugServlet {

    private static final Map<String, String> links = new LinkedHashMap<String, String>();

    /** Registers a link (url relative to the application) under its name. */
    public static synchronized void addLinks(String name, String url) {
        links.put(name, url);
    }
}
