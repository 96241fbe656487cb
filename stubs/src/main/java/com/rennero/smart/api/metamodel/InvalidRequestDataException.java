/* STAND-IN: for the vendor Smart API framework's InvalidRequestDataException (request data that a
 * handler or the resource definition refuses). Written from its callers: PostUser, SalesOrder. */
package com.rennero.smart.api.metamodel;

import org.json.JSONObject;

import com.rennero.smart.api.util.APIErrorCodes.Errors;

public class InvalidRequestDataException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Errors error;
    private final String field;

    public InvalidRequestDataException(Errors error, String field, String message) {
        super(message);
        this.error = error;
        this.field = field;
    }

    /** {"error":{"code":..,"message":..,"field":..,"details":..}} */
    public String toJSONString() {
        return new JSONObject().put("error", new JSONObject().put("code", error.getCode()).put("message", error.getMessage())
                .put("field", field).put("details", getMessage())).toString();
    }
}
