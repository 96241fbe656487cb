/* STAND-IN: for the e-commerce library's HTTP answer (com.rennero.ecommerce.util): the body. */
package com.rennero.ecommerce.util;

public class HttpResponse {

    private final String response;

    public HttpResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
