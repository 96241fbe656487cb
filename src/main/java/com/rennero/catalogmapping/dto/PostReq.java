/*
 * Request body for the item update; updateGst must equal "1" for each item's GST rate to be sent.
 */
package com.rennero.catalogmapping.dto;

public class PostReq {
    private String updateGst;
    private String updateHsn;

    public String getUpdateGst() {
        return updateGst;
    }

    public void setUpdateGst(String updateGst) {
        this.updateGst = updateGst;
    }

    public String getUpdateHsn() {
        return updateHsn;
    }

    public void setUpdateHsn(String updateHsn) {
        this.updateHsn = updateHsn;
    }
}
