/* STAND-IN: for the e-commerce library's licence lookup interface (com.rennero.ecommerce.license);
 * implemented by com.rennero.raymedi.webreporter.util.LicenseInfoUtil. */
package com.rennero.ecommerce.license;

public interface LicenseInterface {

    String getAddOnOrderNumber(String skewcode);

    boolean isActive(String skewcode);

    String getLicStatusDesc(String skewcode);
}
