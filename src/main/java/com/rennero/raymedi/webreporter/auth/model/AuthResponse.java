/*
 * Carries one token with its expiry, product and user, plus the HTTP status code of the request
 * for it, back to the client. It is plain getters and setters with no checks.
 */
package com.rennero.raymedi.webreporter.auth.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

/**
 * A long lived token (llt_auth_master row) and the HTTP status of the request for it.
 */
public class AuthResponse {

    private String authToken;
    /**
     * Jackson writes this as a yyyy-MM-dd string instead of a timestamp, so the time of day is not
     * sent.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date expiryDate;
    private String productCode;
    private String userId;
    /**
     * A primitive int, so it reads 0 until a status is set.
     */
    private int status;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
