/*
 * Holds the details of one app session: application name, client IP, login time, login id, device
 * name and session id, plus the servlet session object. The static active_session map is a single
 * instance shared process-wide by every caller and keyed by a string. This class only declares
 * that map and never adds or removes entries.
 */
package com.rennero.raymedi.webreporter.webservice.model;

import java.util.HashMap;

import javax.servlet.http.HttpSession;
import javax.xml.bind.annotation.XmlTransient;

public class AppSessionModel {
	private String appName;
	private String ipAddress;
	private String loginTime;
	private String loginId;
	private String deviceName;
	private String sessionId;
	private HttpSession session;
	public static HashMap<String, AppSessionModel> active_session = new HashMap<String, AppSessionModel>();

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}

	public String getAppName() {
		return appName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public String getLoginId() {
		return loginId;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Marked transient for JAXB, so the live HttpSession is skipped when the model is bound to XML
	 * or JSON, while the string fields are still bound.
	 */
	@XmlTransient
	public HttpSession getSession() {
		return session;
	}
}
