/*
 * Wraps a single property value string that starts as an empty string, not null.
 */
package com.rennero.raymedi.webreporter.webservice.model;

/**
 * Contains a property value.
 */
public class PropValueModel {

    private String propValue = "";

    public String getPropValue() {
        return propValue;
    }

    public void setPropValue(String propValue) {
        this.propValue = propValue;
    }

}
