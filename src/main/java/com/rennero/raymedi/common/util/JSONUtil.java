package com.rennero.raymedi.common.util;

import java.util.Map;

import org.json.JSONObject;

/**
 * JSON text of Java collections.
 */
public class JSONUtil {

    /** The JSON object of the map; nested maps, lists and arrays become JSON objects and arrays. */
    public static String convertHashMapToJson(Map<String, ?> map) {
        return new JSONObject(map).toString();
    }
}
