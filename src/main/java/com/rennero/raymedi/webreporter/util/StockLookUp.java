/*
 * Fills InitWebReporterServlet.slaOutlets with lookup outlets, each holding a name, a WebReporter
 * URL and, for non-W outlets, a customer ID. initService runs only when the base product is not
 * empty and not DE and the database has an object whose name contains nt_ver_update. It then reads
 * each FTP settings row and either builds a fixed-port URL or asks the license gateway for the
 * store URL and customer ID.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.ecommerce.model.EcomOutlet;
import com.rennero.ecommerce.util.HttpResponse;
import com.rennero.ecommerce.util.HttpUtils;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class StockLookUp {

	private static final Logger logger = Logger.getLogger("StockLookUp.class");

	/**
	 * Initialize the Stock look up services.
	 */
	public static void initService() {
		Connection con = null;
		ResultSet rs = null;
		String SqlSearch = "select [name] from sys.objects  where [name] like '%nt_ver_update%'";
		String FTPQuery = "select nt_lic,url,name,trans_type from nettrade..ftp_settings where ptype <> 'H' and ptype IS NOT NULL";
		try {
			logger.log(Level.INFO, "Stock Look up initiated ::::::: ");
			con = ConnectionUtil.getConnection();
			// Appending "" turns a null property into the text "null", which is neither empty nor
			// DE, so the lookup still proceeds.
			String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct") + "";
			if (baseProduct.isEmpty() || "DE".equalsIgnoreCase(baseProduct)) {
				rs = null;
			} else {
				rs = DatabaseUtil.getResultSet(SqlSearch);
			}
			if (rs != null && rs.next()) {
				// The marker query only decides whether to continue; its row is never read.
				rs = DatabaseUtil.getResultSet(FTPQuery);
				String apigatewayUrl = DatabaseUtil.getProjectProperty("SAM_URL");
				while (rs.next()) {
					EcomOutlet outlet = new EcomOutlet();
					String outLetName = rs.getString("name");
					String orderNo = rs.getString("nt_lic");
					String tranType = rs.getString("trans_type");
					String customerId = null;
					String domainUrl = null;

					if (tranType.equalsIgnoreCase("W")) {
						domainUrl = "http://" + rs.getString("url") + ":" + ("RPOS7".equalsIgnoreCase(baseProduct) ? "8482" : "8382");
					} else {
						String apiUrl = apigatewayUrl + "/license_module/get_root_order.php?type=getCustomerId&skip_hq=true";
						StringBuilder postData = new StringBuilder();
						// Hyphens are removed from the order number, so "AB-12" is sent as
						// {"order_nos":["AB12"]}; only the first element of the returned array is
						// read.
						postData.append("{\"order_nos\":[\"").append(orderNo.replaceAll("-", "")).append("\"]}");
						HttpResponse response = HttpUtils.doGetRequest(apiUrl, null, postData.toString());
						if (!response.getResponse().contains("failure")) {
							JSONArray array = new JSONArray(response.getResponse());
							customerId = array.getJSONObject(0).getString("customer_id");
							domainUrl = array.getJSONObject(0).getString("store_url");
						} else {
							logger.log(Level.SEVERE, "Error in updaing the Customer ID for oultet :: " + outLetName + "  ::: " + response.getResponse());
						}
						outlet.setCustomerId(customerId);
					}
					outlet.setDomainUrl(domainUrl + "/WebReporter");
					outlet.setOutletName(outLetName);
					// Entries are keyed by the result row number as text ("1", "2", ...), so a
					// later run replaces entries that have the same row number.
					InitWebReporterServlet.slaOutlets.put(String.valueOf(rs.getRow()), outlet);
				}
			}
			logger.log(Level.INFO, "Stock Look up updated :::::::" + InitWebReporterServlet.slaOutlets.toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while initializing Stock Look Up service", e);
		} finally {
			try {
				if (con != null) {
					con.close();
				}
				if (rs != null) {
					DatabaseUtil.closeResultSet(rs);
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Exception while closing DB Objects", e);
			}
		}
	}
}
