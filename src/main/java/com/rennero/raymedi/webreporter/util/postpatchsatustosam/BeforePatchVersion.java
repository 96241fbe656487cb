/*
 * Reports the version installed before a patch: getBeforePatchVersion reads Current_version from
 * Version.ini two directories up, or falls back to the running version number, and main records
 * that running version in patch_version.properties.
 */
package com.rennero.raymedi.webreporter.util.postpatchsatustosam;

import com.rennero.raymedi.webreporter.util.WebReporterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Properties;

public class BeforePatchVersion
{
	public static String getBeforePatchVersion() throws Exception{
		Properties prop = new Properties();
		if(new File("../../Version.ini").exists()){		
			prop.load(new FileInputStream("../../Version.ini"));
			return prop.getProperty("Current_version");
		}
		return  ""+WebReporterUtil.getWebReporterVersionNumber();
	}
	public static void main(String[] str) {
		try {
			float version = WebReporterUtil.getWebReporterVersionNumber();
			File file = new File("../../patch_version.properties");
			// The writer is opened without append, so each run replaces the file's earlier
			// contents.
			try (FileWriter fw = new FileWriter(file.getAbsoluteFile()))
			{
				fw.write("Before_patch_version="+version);
			}
		}catch(Exception e) {
			e.printStackTrace();
			System.exit(5020);
		}
	}
}
