/* STAND-IN: for the vendor Smart API framework's APIErrorCodes. Errors carries the codes the
 * handlers name (Customer, PostUser, SalesOrder) and those the host answers with. */
package com.rennero.smart.api.util;

import org.json.JSONObject;

public class APIErrorCodes {

    private APIErrorCodes() {
    }

    public enum Errors {
        RESOURCE_NOT_FOUND(1001, "Resource not found"),
        METHOD_NOT_ALLOWED(1002, "Method not allowed"),
        INVALID_REQUEST_DATA(1003, "Invalid request data"),
        NO_RECORDS(1004, "No records found"),
        UNABLE_TO_PROCESS_REQUEST(1005, "Unable to process request"),
        GENERIC_DATABASE_ERROR(1006, "Database error"),
        INTERNAL_PROCESSING_ERROR(1007, "Internal processing error");

        private final int code;
        private final String message;

        Errors(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        /** {"error":{"code":..,"message":..}} */
        @Override
        public String toString() {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
        }
    }
}
