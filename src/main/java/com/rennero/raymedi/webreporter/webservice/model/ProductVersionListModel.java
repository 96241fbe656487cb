/*
 * Version report for the base product, the web reporter, the ecommerce service, the minimum app
 * version and the add-ons, plus an auto-login flag. Numeric versions default to 0 and text fields
 * to null, so an unset value shows as 0 or null rather than failing.
 */
package com.rennero.raymedi.webreporter.webservice.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ProductVersionListModel {

	private String baseProductName = null;
	/**
	 * Held as double here and float for the web reporter, so a value such as 2.1.3 cannot be
	 * stored, and 0 means never set.
	 */
	private double baseProductVersion = 0;
	private float webReporterVersion = 0;
	private String webReporterBuildDate = null;
	private String ecommerceServiceVersion = null;
	private String minAppVersion = null;
	private List<AddOnVersions> addOnVersions;
	/**
	 * Defaults to false, so auto login is reported as not allowed unless setAutoLoginAllowed(true)
	 * is called.
	 */
	private boolean autoLoginAllowed = false;

	/**
	 * @return the autoLoginAllowed
	 */
	public boolean isAutoLoginAllowed() {
		return autoLoginAllowed;
	}

	/**
	 * @param autoLoginAllowed the autoLoginAllowed to set
	 */
	public void setAutoLoginAllowed(boolean autoLoginAllowed) {
		this.autoLoginAllowed = autoLoginAllowed;
	}

	public String getEcommerceServiceVersion() {
		return ecommerceServiceVersion;
	}

	public void setEcommerceServiceVersion(String ecommerceServiceVersion) {
		this.ecommerceServiceVersion = ecommerceServiceVersion;
	}

	public String getMinAppVersion() {
		return minAppVersion;
	}

	public void setMinAppVersion(String minAppVersion) {
		this.minAppVersion = minAppVersion;
	}

	/**
	 * The lowercase getbase and getweb accessors still bind as baseProductName, baseProductVersion
	 * and webReporterVersion under JavaBeans naming.
	 */
	public String getbaseProductName() {
		return baseProductName;
	}

	public void setbaseProductName(String baseProductName) {
		this.baseProductName = baseProductName;
	}

	public double getbaseProductVersion() {
		return baseProductVersion;
	}

	public void setbaseProductVersion(double baseProductVersion) {
		this.baseProductVersion = baseProductVersion;
	}

	public float getwebReporterVersion() {
		return webReporterVersion;
	}

	public void setwebReporterVersion(float webReporterVersion) {
		this.webReporterVersion = webReporterVersion;
	}
	
	public void setWebReporterBuildDate(String webReporterBuildDate) {
		this.webReporterBuildDate = webReporterBuildDate;
	}

	public String getWebReporterBuildDate() {
		return webReporterBuildDate;
	}
	
	/**
	 * Names the bound element addOnVersions explicitly; the list is returned by reference and is
	 * null until set.
	 */
	@XmlElement( name = "addOnVersions" )
	public List<AddOnVersions> getAddOnVersions() {
		return addOnVersions;
	}

	public void setAddOnVersions(List<AddOnVersions> addOnVersions) {
		this.addOnVersions = addOnVersions;
	}

}
