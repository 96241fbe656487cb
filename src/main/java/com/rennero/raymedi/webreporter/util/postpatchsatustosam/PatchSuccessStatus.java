/*
 * Maps ExitCode from wr_installation_status.ini, two directories up, to a status letter: S for
 * zero, and F for any other value or when the file is missing.
 */
package com.rennero.raymedi.webreporter.util.postpatchsatustosam;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class PatchSuccessStatus {
	
public static String getPatchStatus() throws Exception{
		Properties prop = new Properties();
		if(new File("../../wr_installation_status.ini").exists()){		
			prop.load(new FileInputStream("../../wr_installation_status.ini"));
		int errorCode = Integer.parseInt(prop.getProperty("ExitCode"));
		if (errorCode == 0){
			return "S" ;
		}else if(errorCode > 0)
			return "F";
		}
		return "F";
	}
}
