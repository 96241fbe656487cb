/*
 * Standalone program that writes gft_gateway.ini under ../../gft_gateway, relative to the working
 * directory. It writes one [CONFIG] section with order number, customer id, base product, a local
 * server URL and a peer group URL, most of them read from the database. It exits with status 0 on
 * success and 1 on any exception.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.File;
import java.io.FileWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the gft_gateway.ini file at runtime.
 */
public class TunnelingProperties {
	private static final Logger logger = Logger.getLogger("TunnelingProperties.class");
	/**
	 * Read once at class load; it drives both the table prefix and the PRODUCT line.
	 */
	private static final String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");
	
	public static String getDbPrefix() {
		logger.info("Getting the dbprefix");
		String DBPREFIX = "";
		// Only base product "DE" qualifies table names, giving "RAYMEDI..med_shop_mast"; otherwise
		// queries use "med_shop_mast".
		if("DE".equalsIgnoreCase(baseProduct)) {
			DBPREFIX = "RAYMEDI..";
		}
		return DBPREFIX;
	}

	public static void main(String[] argv) {
		new TunnelingProperties();
		try {
			// Set before any query runs.
			SetupConfig.connection_standalone = true;
			File filePath = new File("../../gft_gateway");
			if (!filePath.exists()) {
				// mkdir creates only the final directory level.
				filePath.mkdir();
			}
			File file = new File(filePath + "/gft_gateway.ini");
			logger.info("Created the new file");
			// The writer replaces any existing file and is closed when the block ends.
			try (FileWriter fw = new FileWriter(file.getAbsoluteFile());) {
				fw.write("[CONFIG]\r\n");
				fw.write("ORDERNO=");
				logger.info("Getting the pos order no");
				// A licence number of 12345 yields "ORDERNO=12345-WR".
				fw.write(String.format("%s-WR", DatabaseUtil.getString("select MSM_RAD_LIC_NO as orderNo from " + getDbPrefix() + "med_shop_mast")) + "\r\n");
				fw.write("CUSTOMERID=");
				logger.info("Getting the customer id");
				fw.write(DatabaseUtil.getString("select MSM_CUSTOMERID as customerId from " + getDbPrefix() + "med_shop_mast") + "\r\n");
				fw.write("PRODUCT=");
				logger.info("Getting the base product");
				fw.write(baseProduct + "\r\n");
				fw.write("SERVERPATH=");
				logger.info("Getting the server path");
				logger.info("Getting the port value");
				fw.write("http://localhost:" + DatabaseUtil.getString("select prop_value as portValue from " + getDbPrefix() + "project_properties where prop_name = 'WR_PEER_GROUP_PORT'") + "\r\n");
				fw.write("PEERGROUPSERVERPATH=" + "http://" + DatabaseUtil.getProjectProperty("PEER_GROUP_SITE") + "\r\n");
			}
			logger.info("Completed the file writing");
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception in main function of Tunneling properties ",e);
			System.exit(1);
		}
		System.exit(0);
	}
}
