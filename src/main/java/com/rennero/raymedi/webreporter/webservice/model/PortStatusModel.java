/*
 * Result of a port check, with defaults chosen so a partly filled result still reads sensibly. A
 * caller that sets nothing gets status failure and NA for every network field.
 */
package com.rennero.raymedi.webreporter.webservice.model;

/**
 * Contains port check result.
 */
public class PortStatusModel {

    /**
     * Starts as failure, so a result is reported as failed unless the caller explicitly sets a
     * different status.
     */
    private String status = "failure";
    /**
     * The only field with no default, so it stays null until setMessage is called.
     */
    private String message;
    private String lanIp = "NA";
    private String lanIpConfig = "NA";
    private String internetConnectivity = "NA";
    private String wanIp = "NA";
    /**
     * Fixed fallback text returned until a real store URL is set.
     */
    private String storeUrl = "No store url available";

    public String getWanIp() {
        return wanIp;
    }

    public void setWanIp(String wanIp) {
        this.wanIp = wanIp;
    }

    public String getLanIp() {
        return lanIp;
    }

    public void setLanIp(String lanIp) {
        this.lanIp = lanIp;
    }

    public String getInternetConnectivity() {
        return internetConnectivity;
    }

    public void setInternetConnectivity(String internetConnectivity) {
        this.internetConnectivity = internetConnectivity;
    }

    public String getLanIpConfig() {
        return lanIpConfig;
    }

    public void setLanIpConfig(String lanIpConfig) {
        this.lanIpConfig = lanIpConfig;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
