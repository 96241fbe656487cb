/* STAND-IN: for the vendor Smart API framework's APIRequest: one request to a resource, as the
 * host servlet (APIServlet) builds it. Search criteria are maps {"attribute": name, "value": value},
 * one per attribute the request filters on (the id in the path, or a parameter named after an
 * attribute of the resource). Written from its callers: Customer, PostUser, DefaultAPIRead/Save. */
package com.rennero.smart.api.core;

import java.util.List;
import java.util.Map;

public class APIRequest {

    String method;
    String pathInfo;
    String id;
    Map<String, String[]> parameters;
    String[] fields;
    String orderBy;
    int page;
    int limit;
    String tenantTimeZoneId;
    List<Map<String, Object>> searchCriteria;
    String requestBody;
    boolean bulkOperation;

    APIRequest() {
    }

    public String getMethod() {
        return method;
    }

    /** the path of the request after the context, e.g. /customers/C001 */
    public String getPathInfo() {
        return pathInfo;
    }

    public String getParameter(String name) {
        String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    /** the attributes asked for with fields=a,b,c, or null for all */
    public String[] getFields() {
        return fields;
    }

    /** checked order, e.g. "name ASC, id DESC", or null */
    public String getOrderBy() {
        return orderBy;
    }

    public int getPage() {
        return page;
    }

    public int getLimit() {
        return limit;
    }

    public String getTenantTimeZoneId() {
        return tenantTimeZoneId;
    }

    public boolean isSearchById() {
        return id != null;
    }

    public List<Map<String, Object>> getSearchCriteria() {
        return searchCriteria;
    }

    /** the JSON body as sent, or null */
    public String getRequestBody() {
        return requestBody;
    }

    /** true when the body is a JSON array of records */
    public boolean isBulkOperation() {
        return bulkOperation;
    }
}
