/* STAND-IN: for the vendor Smart API framework's DataAccessException (a failed read or save).
 * Written from its callers: Customer, PostUser, SalesOrder, WRCommonUtil, the host. */
package com.rennero.smart.api.db;

import com.rennero.smart.api.util.APIErrorCodes.Errors;

public class DataAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Errors error = Errors.GENERIC_DATABASE_ERROR;

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public Errors getError() {
        return error;
    }
}
