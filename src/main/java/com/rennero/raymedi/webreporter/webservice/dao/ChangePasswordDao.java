/*
 * Changes an employee password and reads or sets a per-customer OTP flag in acmas. To change a
 * password, it selects the rows whose user id and MD5 of the old password match. For each row it
 * stores the MD5 of the new password. When the base product is "DE", it reads from the raymedi
 * database, writes into a per-company database named from each row, and adds an audit row. Text
 * values are placed in SQL literals after escapeSqlLiteral doubles their quotes. Each method opens
 * and closes its own connection.
 */
package com.rennero.raymedi.webreporter.webservice.dao;

import com.rennero.common.webservice.model.WebServiceStatus;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.DigestUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.raymedi.webreporter.webservice.model.ChangePasswordModel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangePasswordDao {

    private static final Logger logger = Logger.getLogger("ChangePasswordDao.class");


    /***
     * Method to validate and change the outlet/chain users password.
     * 
     * @param changePasswordModel model/pojo with username,old password and new password
     * @return WebServiceStatus 
     *          success scenario: changed password message.
     *          error scenario : If there is any validations or exception while 
     *          validating and updating the password. Error message with proper 
     *          information will be sent.
     * 
     */
    public static WebServiceStatus changePassword(ChangePasswordModel changePasswordModel) {
        // Resources start as null so the finally block closes only what was opened.
        Connection con = null;
        Statement s = null;
        Statement stmnt = null;
        ResultSet rs = null;

        try {

            // Validation runs before any connection is opened, so an early return leaves nothing
            // to close.
            if (changePasswordModel.getuserName() == null || changePasswordModel.getuserName().isEmpty()) {
                return WebServiceStatus.error("Username cannot be empty");
            }
            if (changePasswordModel.getoldPassword() == null || changePasswordModel.getoldPassword().isEmpty()) {
                return WebServiceStatus.error("Old password cannot be empty");
            }
            if (changePasswordModel.getnewPassword() == null || changePasswordModel.getnewPassword().isEmpty()) {
                return WebServiceStatus.error("New password cannot be empty");
            }

            con = ConnectionUtil.getConnection();
            s = con.createStatement();
            // A second statement is needed because running the update on s would close rs, the
            // result set being iterated.
            stmnt = con.createStatement();


            //Construct select sql query to validate the password and get 
            //corresponding outlet ids.
            String tranyear="";
            String raymedi="";
            
            // For "DE" the select also fetches tran_year and reads raymedi..RSM_EMPLOYEE_MASTER.
            // For other products both prefixes stay empty and the current database is used.
            if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
                tranyear=",tran_year";
                raymedi="raymedi..";
            }
            
            // The stored password column is compared against the MD5 digest of the old password,
            // so a wrong old password matches no rows.
            String query = "Select retail_outlet_id"+tranyear+" from "+raymedi+"RSM_EMPLOYEE_MASTER where rem_emp_userid='"
                    + escapeSqlLiteral(changePasswordModel.getuserName()) + "' and rem_emp_password='"
                    + DigestUtil.getMD5(changePasswordModel.getoldPassword()) + "'";

            // Stays null unless the loop runs at least once. For non-"DE" products it becomes the
            // empty string, so the update targets the current database.
            String multicompquery = null;
            rs = s.executeQuery(query);
            while (rs.next()) {


                
                if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
                    // For example, retail_outlet_id 7 and tran_year T give the prefix
                    // raymedi7_T.., so that company's RSM_EMPLOYEE_MASTER is updated.
                    multicompquery = "raymedi"+rs.getString("retail_outlet_id")+"_"+rs.getString("tran_year")+"..";
                }else{
                    multicompquery="";
                }
                    
                // The update matches on user id only. The old password was already checked by the
                // select. Each matched row triggers one update, repeated on the same table when no
                // prefix applies.
                int i = stmnt.executeUpdate("Update "+multicompquery+"RSM_EMPLOYEE_MASTER set rem_emp_password='"
                        + DigestUtil.getMD5(changePasswordModel.getnewPassword()) + "' where rem_emp_userid='"
                        + escapeSqlLiteral(changePasswordModel.getuserName()) + "'");
                // A count of zero only skips this log line. The change is still reported as
                // successful because multicompquery is no longer null.
                if (i > 0) {
                    logger.log(Level.INFO, "Password changed successfully for user : " + changePasswordModel.getuserName()
                            + " in company : " + rs.getString("retail_outlet_id"));
                }
            }

            //A non-null prefix means the old password matched at least one user row.
            if (multicompquery != null) {

                if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
                    // Multicompquery holds the prefix from the last row read, so the audit row
                    // goes only into that company's database. The user name fills both the login
                    // and session id columns.
                    DatabaseUtil.executeQuery("insert into " + multicompquery + "med_aud_master "
                            + "(aud_login,aud_session_id,aud_date,ts,aud_tran_id,aud_remarks) values ('" + escapeSqlLiteral(changePasswordModel.getuserName()) + "','" + escapeSqlLiteral(changePasswordModel.getuserName()) + "',getdate(),getdate(),'WR','Password changed from WebReporter')");
                }
                
                return WebServiceStatus.success("Password changed successfully");
            } else {
                logger.log(Level.INFO, "Incorrect password for user : " + changePasswordModel.getuserName());
                return WebServiceStatus.error("Incorrect current password");
            }


        } catch (Exception ex) {

            // Any failure, including SQL errors during the loop, returns the same generic error.
            // Updates already run for earlier rows are not undone here.
            logger.log(Level.INFO, "Exception ", ex);
            return WebServiceStatus.error("Unexpected server error");

        } finally {

            // Each close has its own try, so one failing close does not stop the others.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while closing resultset ", ex);
                }
            }

            if (s != null) {
                try {
                    s.close();
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while closing statement ", ex);
                }
            }

            if (stmnt != null) {
                try {
                    stmnt.close();
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while closing statement ", ex);
                }
            }

            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while closing connection ", ex);
                }
            }

        }
    }

    /***
     * This method is to get OTP enabling status for change password. By default
     * it returns false.
     * 
     * @param code Customer Code
     * @param dbName Database name.
     * @return true : if set in database for this customer.
     *         false : by default
     *         
     */
    public static WebServiceStatus getOTPStatus(String code, String dbName) {
        
        ResultSet rs = null;
        Connection con = null;
        
        try {
            
            // The connection is opened on the database named by dbName, not the default one.
            con = ConnectionUtil.getConnection(dbName);
            rs = DatabaseUtil.getResultSet(con, "Select is_otp from acmas where code='" + escapeSqlLiteral(code) + "'");
            
            // Only the first matching row is read. Only an is_otp value of "1" gives "true".
            if (rs.next()) {
                
                logger.log(Level.INFO, "is otp " + rs.getString("is_otp"));
                
                if ("1".equalsIgnoreCase(rs.getString("is_otp"))) {
                    return WebServiceStatus.success("true");
                }
            }
            
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while fetching otp status info ", ex);
        } finally {
            
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while closing resultset ", ex);
                }
            }
            
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while closing connection ", ex);
                }
            }
        }
        
        // A missing row, any other flag value, or an exception all end here. Both outcomes are
        // success statuses, so callers must read the message text.
        return WebServiceStatus.success("false");
    }

    /**
     * Stores "1" in is_otp for the given customer code when otpStatus is "true" in any letter
     * case, and "0" for any other value, including null. Reports the outcome as a success status
     * with message "true" or "false".
     */
    public static WebServiceStatus setOTPStatus(String otpStatus, String code, String dbName) {
        
        Connection con = null;
        
        logger.log(Level.INFO, "otp status " + otpStatus);
        
        try {
            
            con = ConnectionUtil.getConnection(dbName);
            
            String flag = "true".equalsIgnoreCase(otpStatus) ? "1" : "0";
            
            DatabaseUtil.executeQuery(con, "update acmas set is_otp='" + flag + "' where code='" + escapeSqlLiteral(code) + "'");
            
            // "true" is returned even when no acmas row has this code, because the update count is
            // not checked.
            return WebServiceStatus.success("true");
        } catch (Exception ex) {
            // An exception falls through to the "false" success status below.
            logger.log(Level.INFO, "Exception while fetching otp status info ", ex);
        } finally {
            
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while closing connection ", ex);
                }
            }
        }
        
        return WebServiceStatus.success("false");
    }

    /***
     * Doubles single quotes so a value can be placed inside a quoted SQL literal.
     */
    private static String escapeSqlLiteral(String value) {
        // For example, O'Brien becomes O''Brien. Null stays null, and string concatenation then
        // writes the text null into the query.
        return value == null ? null : value.replace("'", "''");
    }
}
