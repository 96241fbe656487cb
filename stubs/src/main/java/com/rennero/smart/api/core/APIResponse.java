/* STAND-IN: for the vendor Smart API framework's APIResponse: status, headers and JSON body of an
 * answer, kept until the handler is done and then written out by the host servlet (APIServlet).
 * Written from its callers: Customer, PostUser, DefaultAPIRead/Save. */
package com.rennero.smart.api.core;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.rennero.smart.api.serializer.JSONSerializer;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes.Errors;

public class APIResponse {

    private int status = 200;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private StringWriter body = new StringWriter();
    private JSONSerializer serializer;

    public SerializerInterface getSerializer() throws IOException {
        if (serializer == null) {
            serializer = new JSONSerializer(body);
        }
        return serializer;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /** answers with the error's JSON, dropping what was written before */
    public void sendErrorResponse(int status, Errors error) {
        sendErrorResponse(status, error.toString());
    }

    /** answers with the given JSON error text, dropping what was written before */
    public void sendErrorResponse(int status, String errorJson) {
        this.status = status;
        headers.remove("Content-Range");
        replaceBody(errorJson);
    }

    /** {"id": id} */
    public void sendSuccessResponse(String id) {
        JSONObject json = new JSONObject();
        json.put("id", id);
        replaceBody(json.toString());
    }

    /** {"ids": [ids]} */
    public void sendSuccessResponse(String[] ids) {
        JSONObject json = new JSONObject();
        json.put("ids", new JSONArray(ids));
        replaceBody(json.toString());
    }

    private void replaceBody(String json) {
        serializer = null;
        body = new StringWriter();
        body.write(json);
    }

    void writeTo(HttpServletResponse response) throws IOException {
        if (serializer != null) {
            serializer.flush();
        }
        response.setStatus(status);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            response.setHeader(header.getKey(), header.getValue());
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(body.toString());
    }
}
