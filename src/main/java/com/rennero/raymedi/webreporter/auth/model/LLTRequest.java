package com.rennero.raymedi.webreporter.auth.model;

/**
 * Request for a long lived token: the Base64 encoded, Blowfish encrypted credentials.
 */
public class LLTRequest {

    private String payload;

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
