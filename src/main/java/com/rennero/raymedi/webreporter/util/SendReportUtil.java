/*
 * Mails an exported report to a comma-separated recipient list through the shared mail helper,
 * then removes the exported files, and offers a lowercase-domain address check for such lists.
 * sendExportedReport builds the attachment path from a base name and extension, sends only when at
 * least one recipient is given, and then calls deleteProcessedFiles with the same base name.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.SendMailAuthenticationUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class SendReportUtil {
	
	private static final Logger logger = Logger.getLogger("SendReportUtil.class");

	private SendReportUtil() {

	}

	public static boolean sendExportedReport(HttpServletRequest req, String file, String fileType, String from, String subject, String message, String to)
			throws Exception {
		boolean status = false;
		int index = 0;
		// Starts empty so that a null or empty recipient string leaves the length at zero, which
		// skips the mail branch and returns false.
		String[] toAddresses = new String[index];
		String fileLoc = file + "."+fileType;
		File fLocation = new File(fileLoc);
		String filePath = fLocation.getAbsolutePath();
		logger.log(Level.INFO, "The file is          : " + fileLoc);
		logger.log(Level.INFO, "The absolute path is : " + filePath);

		if ((to != null) && (!"".equals(to))) {
			toAddresses = to.split(",");
		}

		logger.log(Level.INFO, "from      : " + from);
		logger.log(Level.INFO, "subject   : " + subject);
		logger.log(Level.INFO, "message   : " + message);
		if (toAddresses.length > 0) {
			String[] attachedFiles = new String[1];
			attachedFiles[0] = fileLoc;
			SendMailAuthenticationUtil.postMail(SetupConfig.defaultSendMailConfig, toAddresses, null, null, from, subject, message, attachedFiles,
					null);
			status = true;
			logger.log(Level.INFO, " Mail sent Successfuly");
		} else {
			logger.log(Level.SEVERE, " To Address is empty!!!");
		}
		// Reached only when postMail returns without throwing; every pdf, xls and html file
		// sharing the base name is removed, not just the attached one.
		deleteProcessedFiles(file);
		return status;
	}

	public static boolean emailValidate(String emails) {
		String[] emailList = emails.split(",");
		boolean status = false;
		try {
			for (int i = 0; i < emailList.length; i++) {
				String emailID = emailList[i];
				Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
				Matcher matcher = pattern.matcher(emailID);
				status = matcher.matches();
				if (!status) {
					return status;
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception : ", e);
		}

		return status;
	}

	public static void deleteProcessedFiles(String file) {

		String[] delete = { "pdf", "xls", "html" };

		for (int i = 0; i < 3; i++) {
			File f1 = new File(file + "." + delete[i]);
			if (f1.exists()) {
				boolean success = f1.delete();
				if (success) {
					logger.log(Level.INFO, "File : " + file + "." + delete[i] + " deleted");
				} else {
					logger.log(Level.INFO, "Delete: Deletion failed for \"" + file + "." + delete[i] + "\"");
				}
			} else {
				logger.log(Level.INFO, "Delete: No such file or directory: " + file + "." + delete[i]);
			}
		}
	}
}
