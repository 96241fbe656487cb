/*
 * A JAXB root bean that pairs a vertical's code with its name; AddOnVersions nests a list of these
 * as its unsupported verticals.
 */
package com.rennero.raymedi.webreporter.webservice.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A business vertical (MED_TYPE_MASTER code and name).
 */
@XmlRootElement
public class VerticalList {
	private String code;
	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
