/* STAND-IN: for the e-commerce library's outlet model (com.rennero.ecommerce.model):
 * one outlet the stock look-up can ask (name, customer id, WebReporter address). */
package com.rennero.ecommerce.model;

public class EcomOutlet {

    private String outletName;
    private String customerId;
    private String domainUrl;

    public void setOutletName(String outletName) {
        this.outletName = outletName;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }

    @Override
    public String toString() {
        return "EcomOutlet[outletName=" + outletName + ", customerId=" + customerId + ", domainUrl=" + domainUrl + "]";
    }
}
