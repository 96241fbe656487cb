/* STAND-IN: for the vendor Smart API framework's RequestData (one record of a request's JSON
 * body). Written from its callers: PostUser, SalesOrder, DefaultAPISave, ResourceDataAccessor. */
package com.rennero.smart.api.metamodel;

import java.util.List;
import java.util.Map;

public class RequestData {

    private final Map<String, Object> data;

    public RequestData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getList(String name) {
        return (List<Map<String, Object>>) data.get(name);
    }
}
