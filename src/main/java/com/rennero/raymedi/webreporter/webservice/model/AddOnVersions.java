/*
 * A JAXB-bound bean that carries an add-on's SKU code, product name and version, plus the
 * verticals it does not support as a nested list. The root-element annotation lets the bean be
 * marshalled on its own.
 */
package com.rennero.raymedi.webreporter.webservice.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The version of a licensed add-on and the verticals it does not support.
 */
@XmlRootElement
public class AddOnVersions {
	private String skuCode;
	private String product;
	private String version;
	private List<VerticalList> notSupportedVerticals;

	public String getSkuCode() {
		return skuCode;
	}

	public void setSkuCode(String skuCode) {
		this.skuCode = skuCode;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * JAXB writes one notSupportedVerticals element for each VerticalList in the list, and no
	 * element at all when the list is null.
	 */
	@XmlElement( name = "notSupportedVerticals" )
	public List<VerticalList> getNotSupportedVerticals() {
		return notSupportedVerticals;
	}

	public void setNotSupportedVerticals(List<VerticalList> notSupportedVerticals) {
		this.notSupportedVerticals = notSupportedVerticals;
	}
}
