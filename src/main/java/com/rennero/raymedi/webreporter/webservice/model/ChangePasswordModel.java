/*
 * Carries a user name and old and new passwords bound from a request body; the setters store
 * values exactly as given.
 */
package com.rennero.raymedi.webreporter.webservice.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ChangePasswordModel {
	private String userName;
	private String oldPassword;
	private String newPassword;
	
	public String getuserName() {
		// Trimming happens on read, so an unset field makes this getter throw
		// NullPointerException; the two password getters behave the same way.
		return userName.trim();
	}
	
	public void setuserName(String userName) {
		this.userName = userName;
	}
	
	public String getoldPassword() {
		return oldPassword.trim();
	}
	
	public void setoldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}
	
	public String getnewPassword() {
		return newPassword.trim();
	}
	
	public void setnewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
}
