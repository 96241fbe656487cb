/*
 * Bundles one entry's code, name, phone and email with a list of MfrItems rows; MFRListResource
 * returns a list of these from its mfrlist endpoint.
 */
package com.rennero.raymedi.webreporter.webservice.model;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MFRListModel {
	private String mfrCode;
	private String mfrName;
	private String mfrPhone; 
	private String mfrEmail;
	private List<MfrItems> mfrItems;
	
	public String getmfrCode() {
		return mfrCode;
	}
	
	public void setmfrCode(String mfrCode) {
		this.mfrCode = mfrCode;
	}
	
	public String getmfrName() {
		return mfrName;
	}
	
	public void setmfrName(String mfrName) {
		this.mfrName = mfrName;
	}
	
	public String getmfrPhone() {
		return mfrPhone;
	}
	
	public void setmfrPhone(String mfrPhone) {
		this.mfrPhone = mfrPhone;
	}
	
	public String getmfrEmail() {
		return mfrEmail;
	}
	
	public void setmfrEmail(String mfrEmail) {
		this.mfrEmail = mfrEmail;
	}
	
	/**
	 * Returns the stored list itself, not a copy, so changes made through it show in this object;
	 * it is null until setmfrItems runs.
	 */
	public List<MfrItems> getmfrItems() {
		return mfrItems;
	}
	
	public void setmfrItems(List<MfrItems> mfrItems) {
		this.mfrItems = mfrItems;
	}
}
