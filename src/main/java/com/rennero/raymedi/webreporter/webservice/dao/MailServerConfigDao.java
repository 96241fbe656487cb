/*
 * Reads and saves the SMTP settings kept as rows in project_properties, and sends a test mail. The
 * stored password is the Base64 form of a blowfish encryption under the fixed key "email_report":
 * it is encrypted and encoded on write and decoded and decrypted on read. setMailServerConfig also
 * replaces the process-wide SetupConfig.defaultSendMailConfig, so later mail sending uses the new
 * values without a reload. sendTestMail builds a one-off SendMailConfig from the caller's values
 * and only goes to the database to find a missing sender address.
 */
package com.rennero.raymedi.webreporter.webservice.dao;

import com.rennero.common.webservice.model.WebServiceStatus;
import com.rennero.raymedi.common.util.Base64Util;
import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SendMailAuthenticationUtil;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.raymedi.webreporter.webservice.model.MailServerConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class MailServerConfigDao {

    /**
     * Shared by all three methods; errors are logged and turned into return values rather than
     * thrown.
     */
    private static final Logger mailServerConfigLogger = Logger.getLogger("MailServerConfigDao.class");

    /**
     * The data source name comes from the session attribute "dsname". The properties are read row
     * by row, so their order in the table does not matter.
     */
    public static MailServerConfig getMailServerConfig(HttpServletRequest req) {
        MailServerConfig mailServerConfig = new MailServerConfig();
         HttpSession session = req.getSession();
         String dsname = (String)session.getAttribute("dsname");
        String getMailserverConfigInfo = "Select PROP_NAME,PROP_VALUE FROM project_properties where PROP_NAME in ('SMTP_HOST_NAME','SMTP_AUTH_USER','SMTP_AUTH_PWD','FROM_EMAILID','MAIL_PORT_NO','EMAIL_STATUS')";

        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection(dsname);
            rs = DatabaseUtil.getResultSet(conn,getMailserverConfigInfo);

            while(rs.next()){
                String propName = rs.getString("PROP_NAME");
                if("SMTP_HOST_NAME".equalsIgnoreCase(propName)){
                    mailServerConfig.setserverName(rs.getString("PROP_VALUE"));
                }else if("MAIL_PORT_NO".equalsIgnoreCase(propName)){
                    // A non-numeric port throws into the catch below, which skips the auth flag
                    // step, so isAuthRequired keeps the model's default.
                    mailServerConfig.setportNumber(rs.getInt("PROP_VALUE"));
                }else if("FROM_EMAILID".equalsIgnoreCase(propName)){
                    mailServerConfig.setfromMailId(rs.getString("PROP_VALUE"));
                }else if("SMTP_AUTH_USER".equalsIgnoreCase(propName)){
                    mailServerConfig.setuserName(rs.getString("PROP_VALUE"));
                }else if("EMAIL_STATUS".equalsIgnoreCase(propName)){
                    String emailStatus = rs.getString("PROP_VALUE");
                    // Reset first so any value other than ACTIVE (trimmed, any case), including
                    // NULL, means inactive.
                    mailServerConfig.setEmailStatus(false);
                    if(emailStatus != null && "ACTIVE".equalsIgnoreCase(emailStatus.trim())){
                        mailServerConfig.setEmailStatus(true);
                    }
                }else if("SMTP_AUTH_PWD".equalsIgnoreCase(propName)){
                    String password = rs.getString("PROP_VALUE");
                    // A blank stored password leaves the password unset, and that makes the auth
                    // flag below false.
                    if(password != null && password.trim().length() > 0){
                        mailServerConfig.setpassword(CommonUtil.blowfishDecryption(Base64Util.base64ToByteArray(password), "email_report"));
                    }
                }
            }
            // Auth counts as required only when both the user and the decrypted password are
            // non-null; an empty user string still passes this check.
            if(mailServerConfig.getuserName() != null && mailServerConfig.getpassword() != null){
                mailServerConfig.setisAuthRequired(true);
            }else{
                mailServerConfig.setisAuthRequired(false);
            }

        } catch (Exception e) {
            mailServerConfigLogger.log(Level.INFO, "Exception while fetching mail server config info ", e);
        }finally{
            try{
                if(rs != null)rs.close();
            }catch(Exception e){
                mailServerConfigLogger.log(Level.INFO, "Exception", e);
            }
            try{
                if(conn != null)conn.close();
            }catch(Exception e){
                mailServerConfigLogger.log(Level.INFO, "Exception", e);
            }
        }

        return mailServerConfig;

    }

    /**
     * Writes the settings one update at a time, rebuilds the global send config, then creates or
     * updates EMAIL_STATUS. An exception at any step returns an error, but updates that already
     * ran are not undone here.
     */
    public static WebServiceStatus setMailServerConfig(MailServerConfig config, HttpServletRequest req) {
        String setMailServer="Update project_properties set prop_value = ? where prop_name = ?";
        Connection conn = null;ResultSet rs = null;
        WebServiceStatus status = WebServiceStatus.success("Mail server configuration updated successfully");

        int portNumber = config.getportNumber();
        String serverName = config.getserverName();
        String userName = config.getuserName();
        String password = config.getpassword();
        boolean emailStatus=config.getEmailStatus();

        String strEmailStatus = "INACTIVE";

        if(emailStatus){
            strEmailStatus = "ACTIVE";
        }

        try {
            // Only the DE base product uses the session's data source; other products write
            // through the default connection.
            if("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)){
                HttpSession session = req.getSession();
                String dsname = (String)session.getAttribute("dsname");
                conn = ConnectionUtil.getConnection(dsname);
            }else{
                conn =ConnectionUtil.getConnection();
            }
            PreparedStatement ps=conn.prepareStatement(setMailServer);
            // Nothing is written unless a non-blank server name is given; otherwise the only
            // result is the error status below.
            if(serverName != null && serverName.trim().length() > 0){

                ps.setString(1, serverName); // set server name
                ps.setString(2, "SMTP_HOST_NAME");
                ps.executeUpdate(); // execute the update statement

                ps.setInt(1, portNumber); // set port number
                ps.setString(2, "MAIL_PORT_NO");
                ps.executeUpdate(); // execute the update statement

                ps.setString(1, config.getfromMailId()); // set email Id
                ps.setString(2, "FROM_EMAILID");
                ps.executeUpdate(); // execute the update statement

                // When auth is on, the user is saved and a non-blank password is stored as Base64
                // ciphertext.
                if(config.getisAuthRequired()){
                    ps.setString(1, userName); // set user name
                    ps.setString(2, "SMTP_AUTH_USER");
                    ps.executeUpdate(); // execute the update statement
                    if(password != null && password.trim().length() > 0){
                        byte[] encryptedPassword = CommonUtil.blowfishEncryption(password, "email_report");

                        password = Base64Util.byteArrayToBase64(encryptedPassword);

                        ps.setString(1, password); // set password
                        ps.setString(2, "SMTP_AUTH_PWD");
                        ps.executeUpdate(); // execute the update statement
                    }else{ // a blank password keeps the saved one
                        // The stored value is already Base64 ciphertext, so both branches leave
                        // password in the same encoded form that the decode below expects.
                        password = DatabaseUtil.getString(conn, "SELECT PROP_VALUE FROM PROJECT_PROPERTIES WHERE PROP_NAME = 'SMTP_AUTH_PWD'");
                    }
                }else{
                    // With auth off, both credential rows are set to NULL, which
                    // getMailServerConfig reads back as no authentication.
                    ps.setString(1, null); // set user name
                    ps.setString(2, "SMTP_AUTH_USER");
                    ps.executeUpdate(); // execute the update statement
                    ps.setString(1, null); // set password
                    ps.setString(2, "SMTP_AUTH_PWD");
                    ps.executeUpdate(); // execute the update statement
                }
                byte[] decryptedPassword = null;
                String smtpPasword = null;
                boolean isAuthenticated = false;
                if(config.getisAuthRequired()){
                    // The literal text "null" is treated the same as a missing value, so
                    // isAuthenticated stays false and the ciphertext is passed on unchanged.
                    if(userName != null && !"null".equalsIgnoreCase(userName) && userName.trim().length() > 0 && password != null && !"null".equalsIgnoreCase(password) && password.trim().length() > 0){
                        decryptedPassword= Base64Util.base64ToByteArray(password);
                        smtpPasword = CommonUtil.blowfishDecryption(decryptedPassword, "email_report");
                        password = smtpPasword;
                        isAuthenticated = true;
                    }
                }else{
                    // The empty user name is what turns off useSmtpNowForUnknownReceipients below.
                    userName = "";
                }
                boolean useSmtpNowForUnknownReceipients = false;
                if(!"".equals(userName)){
                    useSmtpNowForUnknownReceipients = true;
                }
                // This replaces the shared default config before EMAIL_STATUS is saved, so a
                // failure after this point returns an error even though the new config is already
                // in effect.
                SetupConfig.defaultSendMailConfig = new SendMailConfig(serverName,userName,password,portNumber,isAuthenticated,useSmtpNowForUnknownReceipients);
                //To Save Email Status(Active/InActive).. PROP_NAME = EMAIL_STATUS

                String checkEmailStatus = " SELECT PROP_VALUE FROM PROJECT_PROPERTIES WHERE PROP_NAME = 'EMAIL_STATUS'";
                // This works as an upsert: if a row exists it is updated, otherwise one is
                // inserted, so the property appears once whether or not it was there before.
                boolean isAdded = false;

                rs = DatabaseUtil.getResultSet(conn,checkEmailStatus);
                
                if(rs.next()){
                    isAdded = true;
                }
                // Closed and set to null here so the finally block does not close it a second
                // time.
                rs.close();rs = null;
                if(isAdded){

                    String updateEmailStatus = " UPDATE PROJECT_PROPERTIES SET PROP_VALUE = '"+strEmailStatus+"'"
                            + " WHERE PROP_NAME = 'EMAIL_STATUS'";
		    // strEmailStatus can only be ACTIVE or INACTIVE, so only one of those two literals is
		    // ever put into this SQL.
		    DatabaseUtil.executeQuery(conn,updateEmailStatus);
                }else{
                    String insertEmailStatus = "INSERT INTO PROJECT_PROPERTIES(PROP_NAME,PROP_VALUE) VALUES('EMAIL_STATUS','"+strEmailStatus+"')";
                    DatabaseUtil.executeQuery(conn,insertEmailStatus);
                }

            }else{
                status = WebServiceStatus.error("Mailserver name is empty");
            }
        } catch (Exception e) {
            mailServerConfigLogger.log(Level.INFO, "Exception ", e);
            // The caller gets a generic message; the details go only to the log.
            status = WebServiceStatus.error("Internal server error");
        }finally{
            try{
                if(rs != null)rs.close();
            }catch(Exception e){
                mailServerConfigLogger.log(Level.INFO, "Exception while closing resultset ", e);
            }
            try{
                if(conn != null)conn.close();
            }catch(Exception e){
                mailServerConfigLogger.log(Level.INFO, "Exception while closing connection ", e);
            }
        }
        return status;
    }

    /**
     * Uses the caller's values as given, so the password is expected in plain text rather than in
     * its stored encrypted form.
     */
    public static WebServiceStatus sendTestMail(MailServerConfig config) {
        WebServiceStatus status = WebServiceStatus.success("Test mail sent successfully");

        int portNumber = config.getportNumber();
        String serverName = config.getserverName();
        String userName = config.getuserName();
        String password = config.getpassword();
        String fromMailId = config.getfromMailId();
        String toMailId = config.gettoMailId();

        try {
            // A null, empty or whitespace-only sender falls back to the saved FROM_EMAILID
            // property.
            if(fromMailId == null || "".equalsIgnoreCase(fromMailId) || fromMailId.trim().length() <= 0){
                fromMailId = DatabaseUtil.getProjectProperty("FROM_EMAILID");
            }
            mailServerConfigLogger.log(Level.INFO, "fromMailId Value on Mail Sending : "+fromMailId);
            boolean isAuthenticated = false;
            // Same credential rules as setMailServerConfig: the literal "null", blank or missing
            // values leave isAuthenticated false.
            if(config.getisAuthRequired()){
                if(userName != null && !"null".equalsIgnoreCase(userName) && userName.trim().length() > 0 && password != null && !"null".equalsIgnoreCase(password) && password.trim().length() > 0){
                    isAuthenticated = true;
                }
            }else{
                userName = "";
            }
            boolean useSmtpNowForUnknownReceipients = false;
            if(!"".equals(userName)){
                useSmtpNowForUnknownReceipients = true;
            }
            SendMailConfig sendMailConfig = new SendMailConfig(serverName,userName,password,portNumber,isAuthenticated,useSmtpNowForUnknownReceipients);

            String[] mailList = toMailId.split(",");
            String subject = "Test Mail";
            String message = "Test Mail";
            SendMailAuthenticationUtil.postMail(sendMailConfig, mailList, null, null, fromMailId, subject, message);
        } catch (Exception e) {
            mailServerConfigLogger.log(Level.INFO, "Exception ", e);
            // The exception message itself becomes the error text returned to the caller.
            status = WebServiceStatus.error(e.getMessage());
        }
        return status;
    }

}
