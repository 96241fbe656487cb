/* STAND-IN: part of OutsideServer (see there): the peer-group DNS, where each node registers
 * the address it is reached at. Answers from what it is sent (registrations in memory):
 * - /PeerGroupDNS/RegisterIP?licNo&phoneNo&port: the node licNo (customer id phoneNo) is at the
 *   caller's address and port; "Registered <licNo> at <ip>:<port>" (400 without licNo or port).
 * - /PeerGroupDNS/GetIP?licNo: "<ip>:<port>" of the node (404 when not registered).
 * - /PeerGroupDNS/PortForward?purpose=port_check&customerId: whether the port the customer's
 *   node registered can be connected to: {"status":"success"|"failure","message":..,"storeUrl":..}. */
package com.rennero.stubs.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

public class PeerGroupDnsHandler implements HttpHandler {

    static final String[] PATHS = {"/PeerGroupDNS/"};

    /** licNo to {ip, port, phoneNo}. */
    private final Map<String, String[]> nodes = new HashMap<String, String[]>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = HqHandler.query(exchange.getRequestURI().getRawQuery());
        if ("/PeerGroupDNS/RegisterIP".equals(path)) {
            String licNo = q.get("licNo");
            String port = q.get("port");
            if (licNo == null || licNo.trim().isEmpty() || port == null || !port.matches("[1-9]\\d{0,4}")) {
                text(exchange, 400, "Registration refused: licNo and port are required");
                return;
            }
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            synchronized (this) {
                nodes.put(licNo.trim(), new String[]{ip, port, q.get("phoneNo")});
            }
            text(exchange, 200, "Registered " + licNo.trim() + " at " + ip + ":" + port);
        } else if ("/PeerGroupDNS/GetIP".equals(path)) {
            String[] node;
            synchronized (this) {
                node = q.get("licNo") == null ? null : nodes.get(q.get("licNo").trim());
            }
            if (node == null) {
                text(exchange, 404, "Not registered: " + q.get("licNo"));
            } else {
                text(exchange, 200, node[0] + ":" + node[1]);
            }
        } else if ("/PeerGroupDNS/PortForward".equals(path)) {
            JSONObject answer = new JSONObject();
            String customerId = q.get("customerId");
            String[] node = null;
            synchronized (this) {
                for (String[] n : nodes.values()) {
                    if (customerId != null && customerId.equals(n[2])) {
                        node = n;
                    }
                }
            }
            if (!"port_check".equals(q.get("purpose"))) {
                answer.put("status", "failure").put("message", "Unknown purpose: " + q.get("purpose")).put("storeUrl", JSONObject.NULL);
            } else if (node == null) {
                answer.put("status", "failure").put("message", "Customer " + customerId + " is not registered").put("storeUrl", JSONObject.NULL);
            } else {
                answer.put("storeUrl", "http://" + node[0] + ":" + node[1]);
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(node[0], Integer.parseInt(node[1])), 3000);
                    answer.put("status", "success").put("message", "Port " + node[1] + " is open on " + node[0]);
                } catch (IOException e) {
                    answer.put("status", "failure").put("message", "Port " + node[1] + " is not reachable on " + node[0] + ": " + e.getMessage());
                }
            }
            HqHandler.send(exchange, 200, "application/json", answer.toString().getBytes("UTF-8"));
        } else {
            text(exchange, 404, "Unknown request " + path);
        }
    }

    /** "http://ip:port" of the node of the order (licNo without '-'), its WebReporter's (licNo-WR) first; null when neither registered. */
    synchronized String storeUrl(String orderNo) {
        String[] node = null;
        for (Map.Entry<String, String[]> n : nodes.entrySet()) {
            String licNo = n.getKey().replace("-", "");
            if (licNo.equals(orderNo + "WR") || (node == null && licNo.equals(orderNo))) {
                node = n.getValue();
            }
        }
        return node == null ? null : "http://" + node[0] + ":" + node[1];
    }

    private static void text(HttpExchange exchange, int code, String text) throws IOException {
        HqHandler.send(exchange, code, "text/plain", text.getBytes("UTF-8"));
    }
}
