/* STAND-IN: part of OutsideServer (see there): the catalogue API CatalogApiUtil downloads
 * from (CATALOG_API_URL = http://127.0.0.1:<port>/catalogapi). Holds what was posted to it:
 * - POST /catalogapi/catalog {"items":[{"itemCode","itemName","hsnCode","gstTaxRate"}..]}
 *   publishes them as the next catalogue version: {"status":"success","version":n,"itemCount":m}.
 * - GET /catalogapi/catalog?fromVersion=k answers {"version": newest, "items": the items
 *   published after version k, the latest of each itemCode}. Nothing posted: version 0, no items. */
package com.rennero.stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogApiHandler implements HttpHandler {

    static final String[] PATHS = {"/catalogapi/"};

    /** Index i holds the items published as version i + 1. */
    private final List<JSONArray> versions = new ArrayList<JSONArray>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = SamHandler.record(exchange);
        if (!"/catalogapi/catalog".equals(exchange.getRequestURI().getPath())) {
            SamHandler.send(exchange, 404, new JSONObject().put("status", "failure").put("message", "Unknown path").toString());
            return;
        }
        try {
            synchronized (versions) {
                if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    JSONArray items = new JSONObject(body).getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        items.getJSONObject(i).get("itemCode");
                    }
                    versions.add(items);
                    SamHandler.send(exchange, 200, new JSONObject().put("status", "success").put("version", versions.size())
                            .put("itemCount", items.length()).toString());
                    return;
                }
                String fromVersion = HqHandler.query(exchange.getRequestURI().getRawQuery()).get("fromVersion");
                int from = fromVersion == null ? 0 : Integer.parseInt(fromVersion);
                Map<String, JSONObject> latest = new LinkedHashMap<String, JSONObject>();
                for (int v = Math.max(from, 0); v < versions.size(); v++) {
                    JSONArray items = versions.get(v);
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        latest.put(item.get("itemCode").toString(), item);
                    }
                }
                SamHandler.send(exchange, 200, new JSONObject().put("version", versions.size())
                        .put("items", new JSONArray(latest.values())).toString());
            }
        } catch (RuntimeException e) {
            SamHandler.send(exchange, 400, new JSONObject().put("status", "failure").put("message", "Bad request: " + e.getMessage()).toString());
        }
    }
}
