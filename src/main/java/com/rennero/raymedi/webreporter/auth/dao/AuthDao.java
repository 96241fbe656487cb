/*
 * Stores, reads and deletes LLT tokens in llt_auth_master, keyed by product code and user id, and
 * every query only counts rows whose status is 'A'. The LLTRequest entry point decrypts the
 * request and checks the product's license expiry date. It then confirms that the user is an
 * active employee with role 1, and returns the user's active token or inserts a new one and reads
 * it back. Each method opens its own connection from ConnectionUtil and closes it in finally, so
 * no state is shared between calls. Most methods catch failures, log them at INFO and return a
 * default result instead of throwing.
 */
package com.rennero.raymedi.webreporter.auth.dao;

import com.rennero.common.webservice.model.WebServiceStatus;
import com.rennero.raymedi.common.util.BlowFishUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.auth.model.AuthRequest;
import com.rennero.raymedi.webreporter.auth.model.AuthResponse;
import com.rennero.raymedi.webreporter.auth.model.LLTRequest;
import com.rennero.raymedi.webreporter.auth.util.AuthServiceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

public class AuthDao {

    private static final Logger logger = Logger.getLogger("AuthDao.class");;


    /**
     * This method is used to get the LLT
     * 
     * @param productCode , userId
     * @return the stored LLT details for the product code and user id
     * @throws SQLException
     */
    public static AuthResponse getAuthToken(String productCode, String userId) throws SQLException{

        Connection conn = null;
        ResultSet rslt = null;
        AuthResponse authResponse = new AuthResponse();

        // Selects only active tokens for this exact product code and user id pair.
        StringBuilder query = new StringBuilder("select * from llt_auth_master where product_code = ?");
        query.append(" and user_id = ?")
                .append(" and status = 'A'");
        try {
            conn = ConnectionUtil.getConnection();
            PreparedStatement statement = conn.prepareStatement(query.toString());
            statement.setString(1, productCode);
            statement.setString(2, userId);
            rslt = statement.executeQuery();
            // If several active rows match, each one overwrites the fields and the last row
            // returned wins. With no row, the response keeps its defaults, and getAuthToken()
            // stays null, which the LLTRequest overload uses as its signal to create a token.
            while (rslt.next()) {
                authResponse.setAuthToken(rslt.getString("llt_auth_token"));
                authResponse.setExpiryDate(rslt.getDate("expiry_date"));
                authResponse.setProductCode(rslt.getString("product_code"));
                authResponse.setUserId(rslt.getString("user_id"));
                // SC_OK is set only when a row was read, so an empty result carries no status from
                // this method.
                authResponse.setStatus(HttpServletResponse.SC_OK);
            }
        }
        catch (Exception e) {
            // The error is logged and not rethrown, so the caller gets an empty or partly filled
            // response rather than an exception.
            logger.log(Level.INFO,"Exception while fetching LLT",e);
        }
        finally {
            if(conn != null){
                conn.close();
            }
            if(rslt != null){
                rslt.close();
            }
            
        }

        return authResponse;
    }


    /**
     * This method is used to get the LLT
     * 
     * @param lltRequest
     * @return the LLT details, or a response with status 409 (license expired) or 401 (not an admin user)
     * @throws Exception
     */
    public static AuthResponse getAuthToken(LLTRequest lltRequest) throws Exception {
        // decryptCredentials swallows its own failures, so a bad payload reaches the checks below
        // as a blank AuthRequest instead of an exception.
        AuthRequest authRequest = AuthServiceUtil.decryptCredentials(lltRequest);
        AuthResponse authResponse = new AuthResponse();
        
        /*checked license expiry*/
        String lic_expiry_date = getLicenseExpiryDate(authRequest.getProduct_code());
        // The license is checked first: an expired product gets 409 before any employee or token
        // lookup is done.
        if (AuthServiceUtil.isExpired(lic_expiry_date)) {
            authResponse.setStatus(HttpServletResponse.SC_CONFLICT);
        /*checked employee id and user id*/
        }else{
            // An empty value means no active role-1 employee row matched both the user id and the
            // employee id.
            String emplyee_userid = getEmployeeUserId(authRequest.getUser_id(), authRequest.getEmp_id());
            if(emplyee_userid == null || emplyee_userid == ""){
                authResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }else{
                authResponse = getAuthToken(authRequest.getProduct_code(),authRequest.getUser_id());
                // With no active token stored, one is inserted and then read back, so the response
                // carries the stored expiry date and the SC_OK status. If the insert failed (it
                // only logs), the re-read also finds nothing and the token stays null.
                if (authResponse.getAuthToken() == null) {
                    AuthDao.saveAuthToken(authRequest.getProduct_code(),authRequest.getUser_id());
                    authResponse = AuthDao.getAuthToken(authRequest.getProduct_code(),authRequest.getUser_id());
                }
            }
        }
        return authResponse;
    }

    
    /**
     * This method is used to get the license expiry date
     * 
     * @param product_code
     * @return return license expiry date
     * @throws SQLException
     */
    public static String getLicenseExpiryDate(String product_code) throws SQLException{

        Connection conn = null;
        ResultSet rslt = null;
        String expiry_date = "";
        // The product code must be numeric; a non-numeric value throws NumberFormatException to
        // the caller before any connection is opened.
        Integer product_codeInt = Integer.parseInt(product_code);
        String query = String.format("select addon_exp_date from med_addon_lic_mast where addon_prod_code = %d and addon_status = 'YES'", product_codeInt);
        try {
            conn = ConnectionUtil.getConnection();
            rslt = DatabaseUtil.getResultSet(conn, query);
            // The stored expiry date is encrypted and is decrypted here with a fixed key. The
            // result must be a yyyy-MM-dd date, because isExpired parses it with that pattern.
            // With several active rows the last one wins; with none, the initial empty string is
            // returned.
            while (rslt.next()) {
                String decryptString = rslt.getString("addon_exp_date");
                expiry_date = BlowFishUtil.decryptString(decryptString,"1c363e82e2db9a14a556e4258e9ebe62");
            }
        }
         catch (Exception e) {
            logger.log(Level.INFO,"Exception while fetching LLT expiry date",e);
        }
        finally {
            if(conn != null || rslt != null){
                conn.close();
                rslt.close();
            }
            
        }

        return expiry_date;
    }
    

    /**
     * This method is used to delete the LLT
     * 
     * @param productCode , userId
     * @return success status, or an error status if the deletion failed
     * @throws SQLException
     */
    public static WebServiceStatus deleteAuthToken(String productCode, String userId) throws SQLException {

        Connection conn = null;
        WebServiceStatus webServiceStatus;
        // Deletes only the active token rows for this product code and user id pair.
        StringBuilder query = new StringBuilder("delete from llt_auth_master where product_code = ?");
        query.append(" and user_id = ?")
                .append(" and status = 'A'");
        try {
             conn = ConnectionUtil.getConnection();
             PreparedStatement statement = conn.prepareStatement(query.toString());
             statement.setString(1, productCode);
             statement.setString(2, userId);
             // The count of deleted rows is ignored, so success is reported even when no row
             // matched.
             statement.executeUpdate();
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception while deleting LLT",e);
            // Returning here still runs the finally block, so the connection is closed on the
            // error path too.
            return WebServiceStatus.error("LLT deletion is failed.Try again");
        }finally {
            if(conn != null){
                conn.close();
            }    
        }
        return WebServiceStatus.success("Successfully deleted");
    }
    
    
    /**
     * This method is used to delete the LLT
     *
     * @param authToken
     */
    public static void deleteAuthToken(String authToken) throws SQLException {

        Connection conn = null;
        // Deletes by token value alone; isLLTExpired calls this once a token's expiry date has
        // passed.
        StringBuilder query = new StringBuilder("delete from llt_auth_master where llt_auth_token = ?");
        query.append(" and status = 'A'");
        try {
            conn = ConnectionUtil.getConnection();
            PreparedStatement statement = conn.prepareStatement(query.toString());
            statement.setString(1, authToken);
            statement.executeUpdate();
        }catch (Exception e) {
            // A failed delete is only logged; the caller has no way to learn of it.
            logger.log(Level.INFO,"Exception while deleting expired LLT ",e);
        } finally {
            if(conn != null){
                conn.close();
            }
        }
    }

    /**
     * This method is used to save the LLT
     *
     * @param productCode, userId
     * @throws Exception
     */
    public static void saveAuthToken(String productCode,String userId) throws Exception {

        Connection conn = null;

        // The token includes random characters, so two calls for the same product and user produce
        // different tokens.
        String authToken = AuthServiceUtil.generateAuthToken(productCode,userId);
        // LLT_VALIDITY_DAYS must be an integer; otherwise parseInt throws before the insert. For
        // example, a value of 30 sets the expiry 30 days after today's server date.
        String validityDays = DatabaseUtil.getProjectProperty("LLT_VALIDITY_DAYS");
        Integer validityDaysInt = Integer.parseInt(validityDays);
        LocalDate expiryDate = LocalDate.now().plusDays(validityDaysInt);
        // The four placeholders are product code, user id, token and expiry date; status is the
        // literal 'A', and both timestamps come from the database's now().
        StringBuilder query = new StringBuilder("insert into llt_auth_master (product_code");
        query.append(",user_id")
                .append(",llt_auth_token")
                .append(",expiry_date")
                .append(",status")
                .append(",created_dt")
                .append(",updated_dt")
                .append(") values(")
                .append("?,?,?,?,")
                .append("'")
                .append("A")
                .append("',")
                .append("now(),now()")
                .append(")");

        try {
            conn = ConnectionUtil.getConnection();
            PreparedStatement statement = conn.prepareStatement(query.toString());
            statement.setString(1, productCode);
            statement.setString(2, userId);
            statement.setString(3, authToken);
            // The expiry date is bound as an ISO yyyy-MM-dd string, and the database converts it
            // to the expiry_date column.
            statement.setString(4, expiryDate.toString());
            statement.executeUpdate();
        } catch (Exception e) {
            // A failed insert is only logged; the LLTRequest overload detects it through a null
            // token on the re-read.
            logger.log(Level.INFO,"Exception while Save LLT",e);
        } finally {
            if(conn != null){
                conn.close();
            }
                
        }
    }


    /**
     * This method is used to get LLT expiry date
     *
     * @param authToken
     * @return LLT expiry date as yyyy-MM-dd
     * @throws SQLException
     */
    public static String getLLTExpiryDate(String authToken) throws SQLException {

        Connection conn = null;
        ResultSet rslt = null;
        // The default is the current date, so an unknown token or a failed query yields today's
        // date. isExpired treats today as 0 remaining days, which is not expired.
        Date expiryDate = new Date();

        StringBuilder query = new StringBuilder("select expiry_date from llt_auth_master where llt_auth_token = ?");
        query.append(" and status = 'A'");
        try {
            conn = ConnectionUtil.getConnection();
            PreparedStatement statement = conn.prepareStatement(query.toString());
            statement.setString(1, authToken);
            rslt = statement.executeQuery();
            while (rslt.next()) {
                expiryDate = rslt.getDate("expiry_date");
            }

        }catch (Exception e) {
            logger.log(Level.INFO,"Exception while fetching LLT expiry date",e);
        }finally {
            if(conn != null || rslt != null){
                conn.close();
                rslt.close();
            }  
        }
        // This pattern matches the one isExpired parses, so the returned string can be passed to
        // it directly.
        String dateFormatIfExist = "yyyy-MM-dd";
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatIfExist);    
        String date = dateFormat.format(expiryDate);

        return date;

    }


    /**
     * This method is used to get employee userId
     *
     * @param userId , empId
     * @return employeeUserId
     * @throws SQLException
     */
    private static String getEmployeeUserId(String userId,Long empId) throws SQLException {

        Connection conn = null;
        ResultSet rslt = null;
        String emplyee_userid = "";
        // Matches only active employees whose user id and employee id both match and whose role id
        // is 1.
        String query = "select REM_EMP_USERID from RSM_EMPLOYEE_MASTER where REM_EMP_USERID = ? and REM_ROLE_ID = 1 and REM_EMP_ID = ? and REM_ACTIVE = 'A'";
        try {
            conn = ConnectionUtil.getConnection();
            PreparedStatement statement = conn.prepareStatement(query);
            statement.setString(1, userId);
            // The Long employee id is bound with an explicit BIGINT target type.
            statement.setObject(2, empId, Types.BIGINT);
            rslt = statement.executeQuery();
            while (rslt.next()) {
                emplyee_userid = rslt.getString("REM_EMP_USERID");
            }
        }
         catch (Exception e) {
            logger.log(Level.INFO,"Exception while fetching LLT expiry date",e);
        }
        finally {
            if(conn != null || rslt != null){
                conn.close();
                rslt.close();
            }
            
        }

        return emplyee_userid;
    }


    /**
     * This method is used to check whether authToken exist or not.
     *
     * @param authToken
     * @return boolean
     * @throws SQLException
     */
    public static boolean checkauthTokenExist(String authToken) throws SQLException{

        Connection conn = null;
        ResultSet rslt = null;
        Boolean isExist = Boolean.FALSE;
        // count(1) returns the number of active rows holding this token; getBoolean maps a count
        // of 0 to false and 1 to true.
        StringBuilder query = new StringBuilder("select count(1) as exist from llt_auth_master where llt_auth_token = ?");
        query.append(" and status = 'A'");
        try {
            conn = ConnectionUtil.getConnection();
            PreparedStatement statement = conn.prepareStatement(query.toString());
            statement.setString(1, authToken);
            rslt = statement.executeQuery();
            while (rslt.next()) {
                isExist = rslt.getBoolean("exist");
            }
        }
         catch (Exception e) {
            logger.log(Level.INFO,"Exception while fetching LLT expiry date",e);
        }
        finally {
            if(conn != null || rslt != null){
                conn.close();
                rslt.close();
            }
            
        }

        // If the query failed, the initial FALSE is returned, so a lookup error reads the same as
        // a missing token.
        return isExist;
    }
}
