/*
 * Holds one add-on product's license record as plain mutable fields, filled and read through
 * paired setters and getters that store and return values with no checks or conversion. Every
 * field except the active flag is a string, so dates, user counts and order numbers keep the exact
 * text the caller supplied, and any parsing is left to the code that reads them. toString renders
 * the whole record for logging, including the encrypted data and the combination key.
 */
package com.rennero.raymedi.webreporter.util.pojo;

/**
 * The class to hold the addon information
 */
public class AddOnProductInfo{

    private String addOnName;
    private String addOnCode;
    /**
     * Kept as text exactly as set. Comparing or sorting expiry dates needs the caller to parse
     * them first.
     */
    private String expiryDate;
    private String licenseType;
    /**
     * A count held as a string, so "10" and "010" are different values to anything that compares
     * them as text.
     */
    private String noOfUsers;
    private String authType;
    private String authMethod;
    private String addOnProductOrderNo;
    private String baseProductOrderNo;
    private String licenseStatusDesc;
    private String encryptedData;
    private String combinationKey;
    /**
     * Reads false until setIsActive is called, because a boolean field defaults to false.
     */
    private boolean isActive;

    public void setLicenseStatusDesc(String licenseStatusDesc) {
        this.licenseStatusDesc = licenseStatusDesc;
    }

    public String getLicenseStatusDesc() {
        return licenseStatusDesc;
    }

    public void setAddOnName(String addOnName) {
        this.addOnName = addOnName;
    }

    public String getAddOnName() {
        return addOnName;
    }

    public void setAddOnCode(String addOnCode) {
        this.addOnCode = addOnCode;
    }

    public String getAddOnCode() {
        return addOnCode;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setNoOfUsers(String noOfUsers) {
        this.noOfUsers = noOfUsers;
    }

    public String getNoOfUsers() {
        return noOfUsers;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public void setAddOnProductOrderNo(String addOnProductOrderNo) {
        this.addOnProductOrderNo = addOnProductOrderNo;
    }

    public String getAddOnProductOrderNo() {
        return addOnProductOrderNo;
    }

    public void setBaseProductOrderNo(String baseProductOrderNo) {
        this.baseProductOrderNo = baseProductOrderNo;
    }

    public String getBaseProductOrderNo() {
        return baseProductOrderNo;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setCombinationKey(String combinationKey) {
        this.combinationKey = combinationKey;
    }

    public String getCombinationKey() {
        return combinationKey;
    }

    /**
     * The boolean's accessors are named setIsActive and getIsActive, so callers must use these
     * names rather than the usual isActive form.
     */
    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean getIsActive() {
        return isActive;
    }

    @Override
    public String toString() {
        // Each string field is wrapped in single quotes, and a null prints as the word null. For
        // example, addOnName "Scan" with no addOnCode set gives AddOnProductInfo{addOnName='Scan',
        // addOnCode='null', ... , isActive=false}.
        return "AddOnProductInfo{" +
                "addOnName='" + addOnName + '\'' +
                ", addOnCode='" + addOnCode + '\'' +
                ", expiryDate='" + expiryDate + '\'' +
                ", licenseType='" + licenseType + '\'' +
                ", noOfUsers='" + noOfUsers + '\'' +
                ", authType='" + authType + '\'' +
                ", authMethod='" + authMethod + '\'' +
                ", addOnProductOrderNo='" + addOnProductOrderNo + '\'' +
                ", baseProductOrderNo='" + baseProductOrderNo + '\'' +
                ", licenseStatusDesc='" + licenseStatusDesc + '\'' +
                ", encryptedData='" + encryptedData + '\'' +
                ", combinationKey='" + combinationKey + '\'' +
                ", isActive=" + isActive +
                '}';
    }
}
