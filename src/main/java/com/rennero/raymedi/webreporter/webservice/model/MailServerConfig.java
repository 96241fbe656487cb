/*
 * Mail server settings read by getconfig, written by saveconfig and used for testmail in
 * MailServerConfigResource. The string fields stay null until set, while the int and boolean
 * fields default to 0 and false, so an absent value cannot be told from an explicit zero or false.
 */
package com.rennero.raymedi.webreporter.webservice.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MailServerConfig {
	private String serverName;
	/**
	 * Primitive, so a body that omits the port leaves it at 0 rather than null.
	 */
	private int portNumber;
	private boolean isAuthRequired;
	private String userName;
	private String password;
	private String fromMailId;
	private String toMailId;
	private boolean emailStatus;
	
	public String getserverName() {
		return serverName;
	}
	
	public void setserverName(String serverName) {
		this.serverName = serverName;
	}
	
	public int getportNumber() {
		return portNumber;
	}
	
	public void setportNumber(int portNumber) {
		this.portNumber = portNumber;
	}
	
	/**
	 * The getter name getisAuthRequired makes the bound property isAuthRequired, while emailStatus
	 * uses capitalised accessors and binds as emailStatus.
	 */
	public boolean getisAuthRequired() {
		return isAuthRequired;
	}
	
	public void setisAuthRequired(boolean isAuthRequired) {
		this.isAuthRequired = isAuthRequired;
	}
	
	public String getuserName() {
		return userName;
	}
	
	public void setuserName(String userName) {
		this.userName = userName;
	}
	
	public String getpassword() {
		return password;
	}
	
	public void setpassword(String password) {
		this.password = password;
	}
	
	public String getfromMailId() {
		return fromMailId;
	}
	
	public void setfromMailId(String fromMailId) {
		this.fromMailId = fromMailId;
	}
	
	public String gettoMailId() {
		return toMailId;
	}
	
	public void settoMailId(String toMailId) {
		this.toMailId = toMailId;
	}

	public void setEmailStatus(boolean emailStatus) {
		this.emailStatus = emailStatus;
	}

	public boolean getEmailStatus() {
		return emailStatus;
	}
	
}
