/* STAND-IN: part of OutsideServer (see there): TrueAlert, which RequestForwarder relays
 * /WebReporter/forward/Alert/... to (TRUEALERT_BASE_URL + "Alert/..."). Answers with the
 * method, path, query and body it received: {"method","path","query","body"}. */
package com.rennero.stubs.server;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

public class TrueAlertHandler implements HttpHandler {

    static final String[] PATHS = {"/Alert"};

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = SamHandler.record(exchange);
        JSONObject answer = new JSONObject();
        answer.put("method", exchange.getRequestMethod());
        answer.put("path", exchange.getRequestURI().getPath());
        answer.put("query", exchange.getRequestURI().getRawQuery() == null ? JSONObject.NULL : exchange.getRequestURI().getRawQuery());
        answer.put("body", body);
        SamHandler.send(exchange, 200, answer.toString());
    }
}
