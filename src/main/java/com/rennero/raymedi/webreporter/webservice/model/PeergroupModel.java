/*
 * Holds a license number and a phone number as strings for binding; neither value is checked or
 * trimmed, and both stay null until set.
 */
package com.rennero.raymedi.webreporter.webservice.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PeergroupModel {
	private String licenseNumber;
	private String phoneNumber;
	
	public String getlicenseNumber() {
		return licenseNumber;
	}
	
	public void setlicenseNumber(String licenseNumber) {
		this.licenseNumber = licenseNumber;
	}
	
	public String getphoneNumber() {
		return phoneNumber;
	}
	
	public void setphoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
