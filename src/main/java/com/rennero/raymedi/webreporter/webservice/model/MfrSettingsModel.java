/*
 * A JAXB root bean with two display flags for the manufacturer list. Both flags are false until
 * set, so an unset bean hides both the phone and the email.
 */
package com.rennero.raymedi.webreporter.webservice.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Display settings of the manufacturer list (MFRLIST_SHOW_PHONE, MFRLIST_SHOW_EMAIL).
 */
@XmlRootElement
public class MfrSettingsModel {
	private boolean showPhone = false;
	private boolean showEmail = false;

	public boolean isShowPhone() {
		return showPhone;
	}

	public void setShowPhone(boolean showPhone) {
		this.showPhone = showPhone;
	}

	public boolean isShowEmail() {
		return showEmail;
	}

	public void setShowEmail(boolean showEmail) {
		this.showEmail = showEmail;
	}
}
