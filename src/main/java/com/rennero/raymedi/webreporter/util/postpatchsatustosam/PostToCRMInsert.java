/*
 * Records one web reporter patch run as a row in POST_TO_CRM with status P. insertIntoPostCRM
 * builds the insert and calls AttachementFile.getFile. It then binds an XML summary from
 * PostXMLConstruction, patchLog.zip from the working directory as a binary stream, and the
 * version. getPatchTime supplies the run time in seconds for that summary.
 */
package com.rennero.raymedi.webreporter.util.postpatchsatustosam;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.webreporter.util.WebReporterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class PostToCRMInsert {

	public static void insertIntoPostCRM() throws Exception{
		String updateQuery = null;

			InetAddress inetAddress = InetAddress.getLocalHost();

			// The host name and patch status are joined into the SQL text. The four placeholders
			// are bound below in column order: metadata, attachment, remarks and patch version.
			updateQuery = " Insert into POST_TO_CRM (" +
					"PTC_PURPOSE," +
					"PTC_META_DATA," +
					"PTC_ATTACHMENT," +
					"PTC_REMARKS," +
					"PTC_STATUS," +
					"PTC_DATETIME," +
					"PTC_SYSTEM_NAME," +
					"PTC_PATCH_VERSION," +
					"PTC_PATCH_STATUS " +
			" ) VALUES(" +
					"'WEBREPORTER PATCH'," +
					"?,"+
					"?,"+
					"?,"+
					"'P', " +
					"getDate(),"+
					"'"+inetAddress.getHostName()+"',"+
					"?,"+
					"'"+PatchSuccessStatus.getPatchStatus()+"'"+
			")" ;
		Connection con = DatabaseUtil.getConnection();
		// This runs before patchLog.zip is opened below, and opening it throws
		// FileNotFoundException if the file is absent.
		AttachementFile.getFile();
		String purpose="Web Reporter Patch";
		System.out.println(" ------------  "+new File("patchLog.zip").exists());
		File postToZip = new File("patchLog.zip");
		FileInputStream fis = new FileInputStream(postToZip);
		PreparedStatement preparedStatement = con
				.prepareStatement(updateQuery);
		preparedStatement.setString(1, PostXMLConstruction.constructXml(getPatchTime()));
		preparedStatement.setBinaryStream(2, fis, (int) (postToZip.length()));
		preparedStatement.setString(3, purpose); 
		preparedStatement.setString(4,""+WebReporterUtil.getWebReporterVersionNumber());  

		preparedStatement.execute();
		
	}
	
	/**
	 * Returns 0 when patch_time.ini is absent. Otherwise it parses both values as yyyy-MM-dd
	 * HH:mm:ss and truncates the difference to whole seconds, so a start of 10:00:00 and an end of
	 * 10:02:30 on the same day give 150000 ms, returned as 150.
	 */
	private static long getPatchTime() throws IOException, ParseException
	{
		System.out.println("--------- Time Taken for WR ------------- ");
		long diff = 0;
		String filepatch = "..\\..\\log\\patch_time.ini";
		System.out.println(" ------------ patch_time.ini exists  "+new File(filepatch).exists());
		if(new File(filepatch).exists()) {
		  Properties props = new Properties();
		  props.load(new FileInputStream(filepatch));
		  String sp  = props.get("START_DATE").toString();
		  String ep  = props.get("END_DATE").toString();
		  
		  Date d1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sp);
		  Date d2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ep);
		  System.out.println("Start date :: "+d1);
		  System.out.println("End date :: "+d2);
		  diff = d2.getTime() - d1.getTime();
		  diff = TimeUnit.MILLISECONDS.toSeconds(diff);
		  System.out.println("---- Time taken in seconds -------" + diff);
		}
		return diff;
	  }

	public static void main(String[] args) {
		try {
			SetupConfig.connection_standalone = true;
			insertIntoPostCRM();
			// Builds the XML a second time only to print it, which queries the shop table again.
			System.out.println("xmlPostBody.toString() ::: "+ PostXMLConstruction.constructXml(getPatchTime()));
		}catch (Exception e) {
			e.printStackTrace();
			System.exit(5021);
		}

	}

}
