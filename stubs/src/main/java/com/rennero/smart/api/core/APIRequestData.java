/* STAND-IN: for the vendor Smart API framework's APIRequestData: the records of a request's JSON
 * body (one, or several for a bulk operation). Written from its callers: PostUser, DefaultAPISave. */
package com.rennero.smart.api.core;

import java.util.Iterator;
import java.util.List;

import com.rennero.smart.api.metamodel.RequestData;

public class APIRequestData {

    private final List<RequestData> records;

    public APIRequestData(List<RequestData> records) {
        this.records = records;
    }

    public int size() {
        return records.size();
    }

    public Iterator<RequestData> iterator() {
        return records.iterator();
    }
}
