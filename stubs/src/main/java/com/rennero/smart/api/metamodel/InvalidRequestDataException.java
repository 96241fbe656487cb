/* STAND-IN: for the vendor Smart API framework's InvalidRequestDataException (request data that a
 * handler or the resource definition refuses). Written from its callers: PostUser, SalesOrder. */
package com.rennero.smart.api.metamodel;

import java.util.LinkedHashMap;
import java.util.Map;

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
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("code", error.getCode());
        body.put("message", error.getMessage());
        body.put("field", field);
        body.put("details", getMessage());
        JSONObject json = new JSONObject();
        json.put("error", body);
        return json.toString();
    }
}
