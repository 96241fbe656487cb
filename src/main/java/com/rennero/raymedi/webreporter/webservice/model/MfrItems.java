/*
 * Holds one item row of name, pack and mrp as plain strings, nested in MFRListModel's item list;
 * mrp is kept as text and never parsed.
 */
package com.rennero.raymedi.webreporter.webservice.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MfrItems {
	private String name;
	private String pack;
	private String mrp;
	
	public String getname() {
		return name;
	}
	
	public void setname(String name) {
		this.name = name;
	}
	
	public String getpack() {
		return pack;
	}
	
	public void setpack(String pack) {
		this.pack = pack;
	}
	
	public String getmrp() {
		return mrp;
	}
	
	public void setmrp(String mrp) {
		this.mrp = mrp;
	} 

}
