/* STAND-IN: part of OutsideServer (see there): the SAM server (analytics, customer data,
 * patch status, employee sync, outlet look-up). Answers from what it is sent:
 * - /service/handle_json_request.php: a JSON body with "purpose"; answers
 *   {"status":"success","purpose":..,"received":<body>}, and remembers the shop's customerId
 *   of its orderNo. A licence, OTP, activation, trial or expiry purpose is refused
 *   (EcomLicenceHandler.refuse).
 * - /connectplus/customer_database_info.php: {"status":"success","received":<body>}.
 * - /license_module/get_root_order.php (type=getCustomerId): body {"order_nos":[..]} (compared
 *   without '-'); [{"customer_id":..,"store_url":..}] for the orders it knows, the store URL
 *   "http://ip:port" of the order's registration at the peer-group DNS ("" when none);
 *   {"status":"failure",..} naming them when it knows none.
 * Every request (also those of the licence handler) is kept in memory: requests(). */
package com.rennero.stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SamHandler implements HttpHandler {

    static final String[] PATHS = {"/service/", "/connectplus/", "/license_module/get_root_order.php"};

    private static final int KEEP = 100;
    private static final LinkedList<Map<String, String>> REQUESTS = new LinkedList<Map<String, String>>();

    private final PeerGroupDnsHandler dns;
    /** The customer id of each order number (without '-') posted to SAM. */
    private final Map<String, String> customers = new HashMap<String, String>();

    SamHandler(PeerGroupDnsHandler dns) {
        this.dns = dns;
    }

    /** The requests received (oldest first): method, path, query, body. */
    public static synchronized List<Map<String, String>> requests() {
        return new ArrayList<Map<String, String>>(REQUESTS);
    }

    static synchronized String record(HttpExchange exchange) throws IOException {
        Map<String, String> req = new LinkedHashMap<String, String>();
        req.put("method", exchange.getRequestMethod());
        req.put("path", exchange.getRequestURI().getPath());
        req.put("query", exchange.getRequestURI().getRawQuery());
        req.put("body", IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
        REQUESTS.add(req);
        while (REQUESTS.size() > KEEP) {
            REQUESTS.removeFirst();
        }
        return req.get("body");
    }

    static void send(HttpExchange exchange, int code, String text) throws IOException {
        HqHandler.send(exchange, code, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = record(exchange);
        String path = exchange.getRequestURI().getPath();
        try {
            if ("/service/handle_json_request.php".equals(path)) {
                JSONObject json = new JSONObject(body);
                String purpose = json.optString("purpose");
                if (EcomLicenceHandler.isLicencePurpose(purpose)) {
                    EcomLicenceHandler.refuse(exchange);
                    return;
                }
                if (json.has("orderNo") && json.has("customerId")) {
                    synchronized (customers) {
                        customers.put(json.getString("orderNo").replace("-", ""), json.getString("customerId"));
                    }
                }
                send(exchange, 200, new JSONObject().put("status", "success").put("purpose", purpose)
                        .put("received", json).toString());
            } else if ("/connectplus/customer_database_info.php".equals(path)) {
                send(exchange, 200, new JSONObject().put("status", "success").put("received", new JSONObject(body)).toString());
            } else if ("/license_module/get_root_order.php".equals(path)) {
                JSONArray orders = new JSONObject(body).getJSONArray("order_nos");
                JSONArray known = new JSONArray();
                for (int i = 0; i < orders.length(); i++) {
                    String orderNo = orders.getString(i).replace("-", "");
                    String customerId;
                    synchronized (customers) {
                        customerId = customers.get(orderNo);
                    }
                    if (customerId != null) {
                        String storeUrl = dns.storeUrl(orderNo);
                        known.put(new JSONObject().put("customer_id", customerId).put("store_url", storeUrl == null ? "" : storeUrl));
                    }
                }
                send(exchange, 200, known.length() > 0 ? known.toString()
                        : new JSONObject().put("status", "failure").put("message", "No customer for the order numbers " + orders).toString());
            } else {
                send(exchange, 404, new JSONObject().put("status", "failure").put("message", "Unknown path " + path).toString());
            }
        } catch (org.json.JSONException e) {
            send(exchange, 400, new JSONObject().put("status", "failure").put("message", "Bad request: " + e.getMessage()).toString());
        }
    }
}
