/*
 * STAND-IN: the outside servers the product talks to (SAM licensing/CRM, the e-commerce
 * licence endpoint, the HQ server, the peer-group DNS, TrueAlert and the catalogue API),
 * in one small HTTP program on 127.0.0.1. Not the vendor's servers: each handler answers
 * from what it is sent, and every licence, OTP or activation endpoint refuses.
 * Run: java -cp ... com.rennero.stubs.server.OutsideServer [port]   (default 8090)
 */
package com.rennero.stubs.server;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class OutsideServer {

    private final HttpServer server;

    public OutsideServer(int port) throws java.io.IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        PeerGroupDnsHandler dns = new PeerGroupDnsHandler();
        register(SamHandler.PATHS, new SamHandler(dns));
        register(EcomLicenceHandler.PATHS, new EcomLicenceHandler());
        register(HqHandler.PATHS, new HqHandler());
        register(PeerGroupDnsHandler.PATHS, dns);
        register(TrueAlertHandler.PATHS, new TrueAlertHandler());
        register(CatalogApiHandler.PATHS, new CatalogApiHandler());
    }

    private void register(String[] paths, HttpHandler handler) {
        for (String path : paths) {
            server.createContext(path, handler);
        }
    }

    public OutsideServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        OutsideServer s = new OutsideServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090).start();
        System.out.println("Outside-server stand-in listening on 127.0.0.1:" + s.getPort());
    }
}
