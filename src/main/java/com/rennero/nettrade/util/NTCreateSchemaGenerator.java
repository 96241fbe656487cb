/*
 * Standalone tool that writes create and drop XML scripts for common procedures and functions into
 * ./sqlscript/output for each of four database dialects, then runs a security check on the web
 * descriptor. It exits with 0 on success, and with 1 after logging any exception.
 */
package com.rennero.nettrade.util;

import com.rennero.raymedi.common.util.CreateSchemaGenerator;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class NTCreateSchemaGenerator {
	
	private static final Logger logger = Logger.getLogger("NTCreateSchemaGenerator");
	public static boolean check_web_xml_security =true;
	private NTCreateSchemaGenerator() {
		
	}
		public static void createNewXmlFile() throws Exception{
			// Setting the system property check.web.xml.security to "false", in any letter case,
			// clears the flag; any other value leaves it as it is.
			String securityFlag = System.getProperty("check.web.xml.security");
			if("false".equalsIgnoreCase(securityFlag)){
				check_web_xml_security=false;
			}

		}

	public static void main(String[] args) {
		SetupConfig.connection_standalone = true;
		
		try {
			// The properties path and every script path are relative to the working directory the
			// tool is started from.
			CreateSchemaGenerator csg = new CreateSchemaGenerator("./dev_help/checkschema.properties");
			createNewXmlFile();
			File outDir = new File("./sqlscript/output");
			outDir.mkdirs();
			String dbList[] = new String[] { "mysql", "oracle", "db2", "mssql" };
			for (int i = 0; i < dbList.length; i++) {
				// Each dialect gets its own procedure and function files, and closeFile runs after
				// each generation step before the outputs are pointed at new files.
				csg.setOut("./sqlscript/output/" + dbList[i] + "_create_common_procedure.xml");
				csg.setSecondOut("./sqlscript/output/" + dbList[i] + "_drop_common_procedure.xml");
				
				String common_proc_metadata = "./sqlscript/output/" + dbList[i] + "_common_procedure_mdata.xml";
				csg.createProcedure("./web/common_web/sqlscript/create_common_procedure.xml", dbList[i], common_proc_metadata);
				csg.closeFile("xml");

				csg.setOut("./sqlscript/output/" + dbList[i] + "_create_common_function.xml");
				csg.setSecondOut("./sqlscript/output/" + dbList[i] + "_drop_common_function.xml");
				csg.createFunction("./web/common_web/sqlscript/create_common_function.xml", dbList[i]);
				csg.closeFile("xml");

			}
			
			
			csg.checkWebXmlSecurity("./web/WEB-INF/web.xml");
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			System.exit(1);
		}

		System.exit(0);
	}
}
