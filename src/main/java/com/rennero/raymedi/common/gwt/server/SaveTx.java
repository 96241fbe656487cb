package com.rennero.raymedi.common.gwt.server;

import java.sql.Connection;
import java.util.Map;

/**
 * A save operation of the client screens, run inside the caller's transaction.
 */
public interface SaveTx {

    /**
     * Saves data (the screen's values) on conn; main carries the request's other
     * values and receives error messages. Returns the saved data.
     */
    Map process(Connection conn, Map data, Map main) throws Exception;
}
