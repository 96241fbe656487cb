/* STAND-IN: the NetTrade communication framework's ContactDefaults (vendor library that
 * cannot be had): how a contact (a branch of a company, e.g. the HQ) is reached, as held in
 * comm_party_detail, and its licence (ftp_settings.nt_lic). */
package com.rennero.common.fw.comm.util;

public class ContactDefaults {

    public String ipAddress;
    public int port;
    public int commType;
    public boolean isStatic;
    /** The contact's licence number, its name at the peer-group DNS. */
    public String licNo;

    /** The contact's base URL, http://ip:port. */
    public String getURL() {
        return "http://" + ipAddress + ":" + port;
    }
}
