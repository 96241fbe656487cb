/* STAND-IN: for the vendor Smart API framework's Resource (one resource path of the API: its
 * handler class, the methods it serves, its root segment and, for a save, its save queries per
 * base product). Read from smartapi-resources.json. Written from its callers: Customer, the host. */
package com.rennero.smart.api.metamodel;

import java.util.List;
import java.util.Map;

public class Resource {

    private final String id;
    private final String handlerClass;
    private final List<String> methods;
    private final Segment rootSegment;
    private final Map<String, Map<String, String>> saveQueries;

    public Resource(String id, String handlerClass, List<String> methods, Segment rootSegment,
            Map<String, Map<String, String>> saveQueries) {
        this.id = id;
        this.handlerClass = handlerClass;
        this.methods = methods;
        this.rootSegment = rootSegment;
        this.saveQueries = saveQueries;
    }

    /** the plural resource name, e.g. "customers" */
    public String getId() {
        return id;
    }

    public String getHandlerClass() {
        return handlerClass;
    }

    public boolean isMethodAllowed(String method) {
        return methods.contains(method.toUpperCase());
    }

    public Segment getRootSegment() {
        return rootSegment;
    }

    /** the save queries for a base product (RPOS7, RPOS6, DE), or null */
    public Map<String, String> getSaveQueries(String baseProduct) {
        return baseProduct == null ? null : saveQueries.get(baseProduct.toUpperCase());
    }
}
