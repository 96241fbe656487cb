/*
 * Builds the XML body of a post-patch log report. constructXml first calls shopMastDtl, which
 * reads med_shop_mast and leaves an identity string and its MD5 digest in static fields. It then
 * appends those values, the pre-patch and current version numbers, the run time, the patch status
 * and the patch duration inside fixed tags.
 */
package com.rennero.raymedi.webreporter.util.postpatchsatustosam;

import com.rennero.raymedi.common.util.BlowFishUtil;
import com.rennero.raymedi.common.util.DigestUtil;
import com.rennero.raymedi.webreporter.util.WebReporterUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PostXMLConstruction {

	/**
	 * Set only by shopMastDtl; null if it has not run or the table returned no rows.
	 */
	private static String identity;
	private static String eidendity; 

	/**
	 * patch_runtime is a duration in milliseconds; 4200 is written as Patch Time in ms: 4200.
	 */
	public static String constructXml(long patch_runtime) throws Exception{
		StringBuilder xmlPostBody = new StringBuilder();
		// Must run before the appends so the identity fields reflect the current table contents.
		shopMastDtl();
		xmlPostBody.append("<POST_PATCH_LOG>");
		xmlPostBody.append("<idendity>");
		xmlPostBody.append(identity);
		xmlPostBody.append("</idendity>");
		xmlPostBody.append("<eidendity>");
		xmlPostBody.append(eidendity);
		xmlPostBody.append("</eidendity>");
		xmlPostBody.append("<current_version>");
		xmlPostBody.append(BeforePatchVersion.getBeforePatchVersion());
		xmlPostBody.append("</current_version>");
		xmlPostBody.append("<updated_version>");
		xmlPostBody.append(WebReporterUtil.getWebReporterVersionNumber());
		xmlPostBody.append("</updated_version>");
		xmlPostBody.append("<run_datetime>");
		// Uses the JVM's default time zone, with two spaces between date and time.
		xmlPostBody.append(new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(new Date()));
		xmlPostBody.append("</run_datetime>");
		xmlPostBody.append("<patch_status>");
		xmlPostBody.append(PatchSuccessStatus.getPatchStatus());
		xmlPostBody.append("</patch_status>");
		xmlPostBody.append("<db_schema_check>");
		// Fixed values written regardless of what the patch did.
		xmlPostBody.append("Y");
		xmlPostBody.append("</db_schema_check>");
		xmlPostBody.append("<db_schema_changes>");
		xmlPostBody.append("Patch Time in ms: "+patch_runtime);
		xmlPostBody.append("</db_schema_changes>");
		xmlPostBody.append("<remarks>");
		xmlPostBody.append("Web Reporter Patch");
		xmlPostBody.append("</remarks>");
		xmlPostBody.append("<installtype>");
		xmlPostBody.append("SERVER");
		xmlPostBody.append("</installtype>");
		xmlPostBody.append("</POST_PATCH_LOG>");
		System.out.println(" constructXml() ::: "+xmlPostBody);
		return xmlPostBody.toString();
	}

	public static  void shopMastDtl() throws Exception{
		String merchantQuery  = "select msm_rad_lic_no as licNo,MSM_BASE_PRDCODE as prodcode from med_shop_mast";
		PreparedStatement pstmtMstr = DbConnectionUtil.getConnection()
				.prepareStatement(merchantQuery);
		ResultSet rsQry = pstmtMstr.executeQuery();
		// Each row overwrites both fields, so with several rows only the last one counts.
		while (rsQry.next()) {
			String encPrdCode = (String) rsQry.getString("prodcode");
			// The product code column is stored Blowfish-encrypted and is decrypted with a fixed
			// key.
			String prodcde = BlowFishUtil.decryptString(encPrdCode,
					"BLOWFISH_KEY_PLACEHOLDER");

			// Licence number and decrypted product code are joined and every hyphen removed, so
			// AB-12 with P-9 gives AB12P9.
			identity = ((String) rsQry.getString("licNo") + prodcde).replaceAll("-", "");
			eidendity = DigestUtil.getMD5(identity);

		}
	}
}
