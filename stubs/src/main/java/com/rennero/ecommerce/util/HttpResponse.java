/* STAND-IN: for the e-commerce library's HTTP answer (com.rennero.ecommerce.util): status code and body. */
package com.rennero.ecommerce.util;

public class HttpResponse {

    private final int responseCode;
    private final String response;

    public HttpResponse(int responseCode, String response) {
        this.responseCode = responseCode;
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return responseCode + " " + response;
    }
}
