/*
 * Plain bean of twelve string fields bound to JSON or XML and returned by the customer contactus
 * endpoint. Each value is stored and returned as is, with no trimming or checks, and stays null
 * until set.
 */
package com.rennero.raymedi.webreporter.webservice.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ContactUsModel {
	/**
	 * Getter and setter names keep the field's lowercase start, so by JavaBeans naming getcmpName
	 * and setcmpName form the property cmpName, matching the field name.
	 */
	private String cmpName;
	private String cmpStreet;
	private String cmpAddress;
	private String cmpPlace;
	private String cmpPin;
	private String cmpPhone;
	private String cmpCell;
	private String	cmpPager;
	private String cmpEmail;
	/**
	 * The two numbered fields are independent strings, and neither one implies the other is set.
	 */
	private String cmpLicno1;
	private String cmpLicno2;
	private String cmpGirno;
	
	/**
	 * Returns the stored reference directly, so a null name is passed through to the serialized
	 * output.
	 */
	public String getcmpName() {
		return cmpName;
	}
	
	public void setcmpName(String cmpName) {
		this.cmpName = cmpName;
	}
	
	public String getcmpStreet() {
		return cmpStreet;
	}
	
	public void setcmpStreet(String cmpStreet) {
		this.cmpStreet = cmpStreet;
	}
	
	public String getcmpAddress() {
		return cmpAddress;
	}
	
	public void setcmpAddress(String cmpAddress) {
		this.cmpAddress = cmpAddress;
	}
	
	public String getcmpPlace() {
		return cmpPlace;
	}
	
	public void setcmpPlace(String cmpPlace) {
		this.cmpPlace = cmpPlace;
	}
	
	public String getcmpPin() {
		return cmpPin;
	}
	
	public void setcmpPin(String cmpPin) {
		this.cmpPin = cmpPin;
	}
	
	public String getcmpPhone() {
		return cmpPhone;
	}
	
	public void setcmpPhone(String cmpPhone) {
		this.cmpPhone = cmpPhone;
	}
	
	public String getcmpCell() {
		return cmpCell;
	}
	
	public void setcmpCell(String cmpCell) {
		this.cmpCell = cmpCell;
	}
	
	public String getcmpPager() {
		return cmpPager;
	}
	
	public void setcmpPager(String cmpPager) {
		this.cmpPager = cmpPager;
	}
	
	public String getcmpEmail() {
		return cmpEmail;
	}
	
	public void setcmpEmail(String cmpEmail) {
		this.cmpEmail = cmpEmail;
	}
	
	public String getcmpLicno1() {
		return cmpLicno1;
	}
	
	public void setcmpLicno1(String cmpLicno1) {
		this.cmpLicno1 = cmpLicno1;
	}
	
	public String getcmpLicno2() {
		return cmpLicno2;
	}
	
	public void setcmpLicno2(String cmpLicno2) {
		this.cmpLicno2 = cmpLicno2;
	}
	
	public String getcmpGirno() {
		return cmpGirno;
	}
	
	public void setcmpGirno(String cmpGirno) {
		this.cmpGirno = cmpGirno;
	}
}
