/*
 * Carries one pending mapping from CatalogDao to LocalMasterDao: the local item code, the catalog
 * HSN code and the catalog GST rate.
 */
package com.rennero.catalogmapping.model;

public class MappedItem {

    private String itemCode;
    private String hsnCode;
    private Double gstTaxRate;

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getHsnCode() {
        return hsnCode;
    }

    public void setHsnCode(String hsnCode) {
        this.hsnCode = hsnCode;
    }

    public Double getGstTaxRate() {
        return gstTaxRate;
    }

    public void setGstTaxRate(Double gstTaxRate) {
        this.gstTaxRate = gstTaxRate;
    }

    @Override
    public String toString() {
        return "MappedItem{" +
                "itemCode='" + itemCode + '\'' +
                ", hsnCode='" + hsnCode + '\'' +
                ", gstTaxRate=" + gstTaxRate +
                '}';
    }
}
