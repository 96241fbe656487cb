/*
 * Registers or re-registers a user tied to an add-on license identified by a skew code, in two
 * rounds. processRequest copies request parameters into instance fields. When confirm does not
 * match the license's order number, nothing is stored and the order number is returned with status
 * 201. When it matches, createOrUpdate saves inside one transaction and returns the stored API
 * keys. beforeValidate checks the license, the user name and, for unconfirmed requests, the OTP by
 * an HTTP call; it also sets userId and autoId when the skew code already has an active user,
 * which makes createOrUpdate and beforeCreate update that user.
 */
package com.rennero.raymedi.webreporter.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.raymedi.common.util.DebugUtil;
import com.rennero.raymedi.webreporter.util.AddOnLicenseUtil;
import com.rennero.raymedi.webreporter.util.EcommerceUtil;
import com.rennero.raymedi.webreporter.util.pojo.AddOnProductInfo;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIRequestData;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.security.APITokenGenerator;
import com.rennero.smart.api.util.APIErrorCodes.Errors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PostUser extends DefaultAPISave{
	
	private final static Logger logger = Logger.getLogger("User.class");
	/**
	 * Request parameters are kept in fields so that beforeValidate, validateOtp and beforeCreate
	 * can read them without receiving the request.
	 */
	private String skewCode;
	private String otp;
	/**
	 * userId and autoId are filled only by beforeValidate, from the active user already bound to
	 * the skew code; a non-null userId switches createOrUpdate from create to update.
	 */
	private String userId;
	private String autoId;
	private String confirm;
	private String userName;
	
	@Override
	public void processRequest(APIRequest request, APIResponse response) {
		try{
			skewCode=request.getParameter("skewCode");
			otp=request.getParameter("otp");
			confirm = request.getParameter("confirm");
			userName = request.getParameter("userName");
			// The license is looked up before init so that the confirm branch below can compare
			// against its order number.
			AddOnProductInfo addOnProductInfo = AddOnLicenseUtil.getAddOnProductInfo(skewCode);
			// A false result from init ends handling here, without any saving or response from
			// this method.
			if (!init(request, response)) {
				return;
			}
			// The user is only saved once the request confirms the add-on order number
			if (confirm != null && confirm.equals(addOnProductInfo.getAddOnProductOrderNo())) {
				boolean saved=false;
				// With autocommit off, the save and the API key lookup in createOrUpdate form one
				// transaction. It is committed and audited only when createOrUpdate returns true,
				// and the catch blocks roll it back on failure.
				getConnection().setAutoCommit(false);
		        // For a method other than POST, saved stays false, so nothing is committed or
		        // audited.
		        if ("POST".equalsIgnoreCase(request.getMethod())) {
		        	saved=createOrUpdate(request, response);
		        }
		        if (saved) {
		        	getConnection().commit();
		        	audit(request);
		        }
			}else{
				// Unconfirmed requests store nothing and answer 201 with the order number as the
				// single id; a later request whose confirm equals that number takes the saving
				// branch above.
				List<String> ids = new ArrayList<String>(1);
				ids.add(addOnProductInfo.getAddOnProductOrderNo());
				sendCreatedResponse(request, response, ids, 201);
			}
		}catch (DataAccessException e) {
			DBUtils.rollback(getConnection());
			DebugUtil.printRequestDetails(request);
			logger.log(Level.SEVERE, "DataAccessException occurred while processing request : ", e);
			// A generic database error is reported as 500 with an internal processing error; any
			// other DataAccessException error goes back as 400 with its own code.
			if(e.getError() == Errors.GENERIC_DATABASE_ERROR){
				response.sendErrorResponse(500, Errors.INTERNAL_PROCESSING_ERROR);
			}else{
				response.sendErrorResponse(400, e.getError());
			}
		} catch (InvalidRequestDataException e) {
			DBUtils.rollback(getConnection());
			DebugUtil.printRequestDetails(request);
			logger.log(Level.SEVERE, "InvalidRequestDataException occurred while processing request ", e);
			response.sendErrorResponse(400, e.toJSONString());
		}catch (SQLException e) {
			DBUtils.rollback(getConnection());
			DebugUtil.printRequestDetails(request);
			logger.log(Level.SEVERE, "SQLException occurred while processing request - ErrorCode is: ", 
					e.getErrorCode());
			logger.log(Level.SEVERE, "SQLException occurred while processing request : ", e);
			response.sendErrorResponse(500, Errors.INTERNAL_PROCESSING_ERROR);
		}catch (IOException e) {
			logger.log(Level.SEVERE, "IOException occurred while processing request : ", e);
			response.sendErrorResponse(500, Errors.INTERNAL_PROCESSING_ERROR);
		}
	}
	
	/**
	 * Saves each request item, then reads back the API key stored for the saved row; the 201
	 * response carries these keys rather than the row ids. If one key is missing, the method sets
	 * status 500 and returns false, so processRequest commits none of the items.
	 */
	private Boolean createOrUpdate(APIRequest request, APIResponse response)
		throws DataAccessException, InvalidRequestDataException {
		APIRequestData requestData = getRequestData();
		List<String> ids = new ArrayList<String>(requestData.size());
		ResourceDataAccessor dataAccessor = new ResourceDataAccessor(getFilteredResource(), getConnection());
		if (request.isBulkOperation()) {
			beforeBulkCreate(requestData);
		}
		for (Iterator<RequestData> it = requestData.iterator();it.hasNext();) {
			RequestData data = it.next();
			beforeCreate(data);
			String id = null;
			// userId comes from beforeValidate; when it is set, the item is updated, and
			// userLocations is removed from the data first.
			if (userId == null) {
				id = create(dataAccessor, data);
			} else {
				data.getData().remove("userLocations");
				id = update(dataAccessor, data);
			}
			String apiKey = null;
			// findApiKey searches rsm_employee_dtl by the id returned from create or update; both
			// a missing row and an SQL error give null.
			if ((apiKey = findApiKey(id, getConnection())) == null) {
				response.setStatus(500);
				return false;
			};
			ids.add(apiKey);
		}
		dataAccessor.close();
		try {
			sendCreatedResponse(request, response, ids, 201);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IOException occurred while processing request : ", e);
			response.sendErrorResponse(500, Errors.INTERNAL_PROCESSING_ERROR);
		}
		return true;
	}
	
	/**
	 * Bulk requests get every id as an array; a single request gets only ids.get(0), so ids must
	 * hold at least one element.
	 */
	private static void sendCreatedResponse(APIRequest request, APIResponse response, List<String> ids, int status)
			throws IOException {
			response.setStatus(201);
			if (request.isBulkOperation()) {
				response.sendSuccessResponse(ids.toArray(new String[ids.size()]));
			} else {
				response.sendSuccessResponse(ids.get(0));
			}
		}
	
	/**
	 * validate/check the final request data and if any invalid data combination
	 * throw InvalidRequestDataException. If the skew code already has a user, the
	 * existing user id and auto id are kept in fields and reused in beforeCreate to update.
	 * @throws InvalidRequestDataException
	 */
	protected void beforeValidate() throws InvalidRequestDataException {
		AddOnProductInfo addOnProductInfo = AddOnLicenseUtil.getAddOnProductInfo(skewCode);
		Errors error = Errors.UNABLE_TO_PROCESS_REQUEST;
		Map<String, Object> result = new HashMap<String, Object>();
		// License checks come first: a missing license and an inactive one are both rejected, the
		// latter with the license's own status description.
		if (addOnProductInfo == null) {
			throw new InvalidRequestDataException(error, "users", "Licence Not Available");
		} else if (!addOnProductInfo.getIsActive()) {
			throw new InvalidRequestDataException(error, "users", addOnProductInfo.getLicenseStatusDesc());
		}
		// Only unconfirmed requests check the user name here and call the OTP service; a matching
		// confirm skips the OTP call entirely.
		if (confirm == null || !confirm.equals(addOnProductInfo.getAddOnProductOrderNo())) {
			if (isUserNameTaken(userName, skewCode, getConnection())) {
				throw new InvalidRequestDataException(error, "userName", "User name already exists");
			}
			validateOtp(result, addOnProductInfo);
			// validateOtp puts a Boolean under "valid"; when it is false, the reason text from the
			// remote reply becomes the error message.
			if (!Boolean.parseBoolean(result.get("valid").toString())) {
				throw new InvalidRequestDataException(error, "otp", result.get("reason").toString());
			}
		}
		// The skew code already has an active user. An unconfirmed request is refused as over the
		// user limit; a confirmed one re-checks the user name and then loads that user's ids so
		// the save becomes an update.
		if (!isSkewCodeUnused(skewCode, getConnection())) {
			logger.log(Level.INFO, confirm + " ::::: " + addOnProductInfo.getAddOnProductOrderNo());
			if (confirm == null || !confirm.equals(addOnProductInfo.getAddOnProductOrderNo())) {
				throw new InvalidRequestDataException(error, addOnProductInfo.getAddOnProductOrderNo(),
						"Number of users exceeded");
			} else {
				if (isUserNameTaken(userName, skewCode, getConnection())) {
					throw new InvalidRequestDataException(error, "userName", "User name already exists");
				}
			}
			
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			
			try {
				// Only the first matching row is used; an SQL error is only logged and leaves
				// userId and autoId unchanged.
				pstmt = getConnection().prepareStatement(
								"select REM_EMP_ID userId, ID id from rsm_employee_master inner join rsm_employee_dtl on rem_emp_id = userid "
								+ "where skew_code = ? and rem_active = 'A'");
				pstmt.setString(1, skewCode);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					userId = rs.getString("userId");
					autoId = rs.getString("id");
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "SQL Exception", e);
			} finally {
				try {
					if (pstmt != null && rs != null) {
						pstmt.close();
						rs.close();
					}
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "SQL Exception", e);
				}
			}
		}
	}
	
	@Override
	protected void beforeCreate(RequestData data) throws DataAccessException, InvalidRequestDataException {
		Map<String, Object> datas = data.getData();
		// The payload must carry a map under "apiKey" and values under "userId" and "password";
		// the map receives the new key together with the ids found by beforeValidate.
		Map<String, String> apiKey = (Map<String, String>) datas.get("apiKey");
		String userName = datas.get("userId").toString();
		try {
			// The key is generated from the payload's "userId" value, not from the userName
			// request parameter.
			apiKey.put("apiKey", generateApiKey(userName));
			apiKey.put("autoId", autoId);
			apiKey.put("userId", userId);
			datas.put("apiKey", apiKey);
			// id is the existing user's id on update and null on create.
			datas.put("id", userId);
			// The password is replaced by the hex form of its MD5 digest, taken over the
			// platform-default bytes. BigInteger drops leading zeros, so a digest starting with
			// byte 0x0a yields text starting "a" and shorter than 32 characters.
			byte[] bytesOfMessage = (datas.get("password").toString()).getBytes();
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest(bytesOfMessage);
			BigInteger bigInt = new BigInteger(1, thedigest);
			datas.put("password", bigInt.toString(16));
		} catch (NoSuchAlgorithmException e) {
			logger.log(Level.SEVERE, "No such algorithm exception", e);
			// Wrapping the error as DataAccessException lets processRequest roll back and answer
			// according to its error code.
			throw new DataAccessException("No such algorithm exception", e);
		}
	}
	
	/**
	 * Counts active users bound to the skew code and returns true only for a count of 0; an SQL
	 * error returns false, so the code is then treated as used.
	 */
	private static Boolean isSkewCodeUnused(String skewCode, Connection connection) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = connection.prepareStatement(
					"Select count(*) as count from rsm_employee_dtl inner join rsm_employee_master on rem_emp_id = userid "
					+ "where skew_code = ? and rem_active = 'A'");
			pstmt.setString(1, skewCode);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				int usersCount = rs.getInt("count");
				if (usersCount > 0) {
					return false;
				}
			}
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "SQL Exception", e);
			return false;
		} finally {
			try {
				if (pstmt != null && rs != null) {
					pstmt.close();
					rs.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "SQL Exception", e);
			}
		}
		return true;
	}
	
	/**
	 * Checks whether an active user with this user name exists under another (or no) skew code.
	 * Database errors are treated as the name being taken.
	 */
	private static Boolean isUserNameTaken(String userName, String skewCode, Connection connection) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = connection
					.prepareStatement("select count(*) as count from rsm_employee_master left join rsm_employee_dtl "
							+ "on rem_emp_id = userId where rem_emp_userid = ? and (skew_code <> ? or "
							+ "skew_code is null)  and rem_active = 'A'");
			pstmt.setString(1, userName);
			// The skew-code condition leaves out the user bound to this same skew code. A name
			// active under S1 is no clash for a request on S1, but it gives a count of 1 for a
			// request on S2.
			pstmt.setString(2, skewCode);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				int usersCount = rs.getInt("count");
				logger.log(Level.INFO, String.valueOf(usersCount));
				if (usersCount > 0) {
					return true;
				}
			}
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "SQL Exception", e);
			return true;
		} finally {
			try {
				if (pstmt != null && rs != null) {
					pstmt.close();
					rs.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "SQL Exception", e);
			}
		}
		return false;
	}
	
	/**
	 * Returns the API key of the first row whose USERID equals id, or null when there is no row or
	 * the query fails.
	 */
	private static String findApiKey(String id, Connection connection) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String apiKey = null;
		try {
			pstmt = connection.prepareStatement("select API_KEY apiKey from rsm_employee_dtl where USERID = ?");
			pstmt.setString(1, id);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				apiKey = rs.getString("apiKey");
			}
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "SQL Exception", e);
			return null;
		} finally {
			try {
				if (pstmt != null && rs != null) {
					pstmt.close();
					rs.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "SQL Exception", e);
			}
		}
		return apiKey;
	}
	/**
	 * Any failure of the token generator surfaces as a DataAccessException, so the caller handles
	 * it like a database error.
	 */
	private static String generateApiKey(String userName) throws DataAccessException{
		try {
			return APITokenGenerator.generateToken(userName);
		} catch (Exception ex) {
			throw new DataAccessException("unable to generate apiKey", ex);
		}
	}
	
	// Asks the SAM service to validate the OTP for the add-on order; fills "valid" and "reason"
	private void validateOtp(Map<String, Object> result, AddOnProductInfo addOnProductInfo) {
		
		URL url;
		StringBuilder jsonSB = new StringBuilder();
		try {
			// The service URL is read through the database connection under the ECOMMERCE_SAM_URL
			// key, not fixed in code.
			String getSamUrl = EcommerceUtil.getGetSamUrl("ECOMMERCE_SAM_URL", getConnection());
			url = new URL(getSamUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			// The POST body is a JSON object holding purpose, order_no and the otp request
			// parameter.
			JSONObject data = new JSONObject();
			data.put("purpose", "validate_otp");
			data.put("order_no", addOnProductInfo.getAddOnProductOrderNo());
			data.put("otp", otp);
			conn.setDoOutput(true);
			OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
			writer.write(data.toString());
			writer.flush();
			BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
			
			String readLine;
			while ((readLine = br.readLine()) != null) {
				jsonSB.append(readLine);
			}
			
			ObjectMapper om = new ObjectMapper();
			Map<String, Object> readInfo = om.readValue(jsonSB.toString(), HashMap.class);
			
			// valid is true only when the reply's status equals "success", ignoring case.
			result.put("valid", readInfo.get("status").toString().equalsIgnoreCase("success"));
			
			// On success, message and error_code are blanked, so reason ends up as an empty
			// string.
			if (readInfo.get("status").toString().equalsIgnoreCase("success")) {
				readInfo.put("message", "");
				readInfo.put("error_code", "");
			}
			
			// Error codes M001 and M003 map to one fixed explanatory message; any other code
			// passes the service's own message through.
			result.put("reason", readInfo.get("error_code").toString().equalsIgnoreCase("M001")
					|| readInfo.get("error_code").toString().equalsIgnoreCase("M003") ? "either you did not "
					+ "buy the license yet or your license details are not synced yet in your POS software"
					: readInfo.get("message").toString());
		} catch (MalformedURLException e) {
			logger.log(Level.SEVERE, "Malformed URL Exception", e);
		} catch (ProtocolException e) {
			logger.log(Level.SEVERE, "Protocol Exception", e);
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "JSON Exception", e);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IO Exception", e);
		}
	}
}
