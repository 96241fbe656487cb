/* STAND-IN: for the vendor's web-service status model (com.rennero.common.webservice.model).
 * The answer a REST resource gives: a status word and a message, serialised to JSON by
 * Jersey + Jackson through the plain getters. */
package com.rennero.common.webservice.model;

public class WebServiceStatus {

    private final String status;
    private final String message;

    private WebServiceStatus(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public static WebServiceStatus success() {
        return new WebServiceStatus("success", null);
    }

    public static WebServiceStatus success(String message) {
        return new WebServiceStatus("success", message);
    }

    public static WebServiceStatus error(String message) {
        return new WebServiceStatus("error", message);
    }

    public static WebServiceStatus failed(String message) {
        return new WebServiceStatus("failed", message);
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
