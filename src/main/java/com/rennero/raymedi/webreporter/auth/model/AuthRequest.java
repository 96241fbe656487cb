/*
 * Holds the three credential values of a decrypted long lived token request. The underscored
 * getter names make the bean properties product_code, user_id and emp_id.
 */
package com.rennero.raymedi.webreporter.auth.model;

/**
 * The decrypted credentials of a long lived token request.
 */
public class AuthRequest {

    private String product_code;
    private String user_id;
    /**
     * A boxed Long, so an absent employee id stays null rather than 0.
     */
    private Long emp_id;

    public String getProduct_code() {
        return product_code;
    }

    public void setProduct_code(String product_code) {
        this.product_code = product_code;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public Long getEmp_id() {
        return emp_id;
    }

    public void setEmp_id(Long emp_id) {
        this.emp_id = emp_id;
    }
}
