/* STAND-IN: part of OutsideServer (see there): the e-commerce licence endpoint of SAM
 * (ECOMMERCE_SAM_URL, addonActivation.php: OTP regeneration and validation, add-on
 * activation). It ALWAYS refuses: {"status":"failure","error_code":"M001","message":..}.
 * SamHandler sends licence, OTP and activation purposes here too. */
package com.rennero.stubs.server;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

public class EcomLicenceHandler implements HttpHandler {

    static final String[] PATHS = {"/license_module/addonActivation.php"};

    static boolean isLicencePurpose(String purpose) {
        String p = purpose == null ? "" : purpose.toLowerCase();
        return p.contains("licen") || p.contains("otp") || p.contains("activat") || p.contains("trial")
                || p.contains("expir") || p.contains("purchase");
    }

    static void refuse(HttpExchange exchange) throws IOException {
        SamHandler.send(exchange, 200, new JSONObject().put("status", "failure").put("error_code", "M001")
                .put("message", "Licence, OTP and activation requests are refused by the outside-server stand-in").toString());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        SamHandler.record(exchange);
        refuse(exchange);
    }
}
