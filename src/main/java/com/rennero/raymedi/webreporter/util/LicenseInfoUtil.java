/*
 * Answers license questions for an add-on identified by its skew code, by looking up its
 * AddOnProductInfo through AddOnLicenseUtil.getAddOnProductInfo and returning one field of it.
 * When no record is found, each method has its own fallback: a null order number, an inactive
 * result, or the fixed text "License Info not found".
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.ecommerce.license.LicenseInterface;
import com.rennero.raymedi.webreporter.util.pojo.AddOnProductInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseInfoUtil implements LicenseInterface{

	private static final Logger logger = Logger.getLogger("LicenseInfoUtil");
	@Override
	public String getAddOnOrderNumber(String skewcode){
		AddOnProductInfo addOnProductInfo = AddOnLicenseUtil.getAddOnProductInfo(skewcode);
		if(addOnProductInfo == null){
			return null;
		}
		return addOnProductInfo.getAddOnProductOrderNo();
	}
	@Override
	public boolean isActive(String skewcode){
		logger.log(Level.INFO, "SKEW CODE :: "+skewcode);
		AddOnProductInfo addOnProductInfo = AddOnLicenseUtil.getAddOnProductInfo(skewcode);
		logger.log(Level.INFO, "AddOnproductinfo"+addOnProductInfo);
		// An unknown skew code yields the same false as an inactive product, so callers cannot
		// tell the two apart.
		if(addOnProductInfo == null){
			return false;
		}
		return addOnProductInfo.getIsActive();
	}
	@Override
	public String getLicStatusDesc(String skewcode){
		AddOnProductInfo addOnProductInfo = AddOnLicenseUtil.getAddOnProductInfo(skewcode);
		if(addOnProductInfo == null){
			return "License Info not found";
		}
		return addOnProductInfo.getLicenseStatusDesc();
	}
}
