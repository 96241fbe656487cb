/*
 * Static helpers for report code: they run named-parameter SQL and turn each row into a map keyed
 * by column label, read PROJECT_PROPERTIES rows by name, and write HTTP error responses.
 * getProjectProperty builds its IN list with preparePlaceHolders, so the generated
 * ":PROP_NAME0,:PROP_NAME1" names must match the keys it later binds. The only shared state is the
 * logger.
 */
package com.rennero.raymedi.webreporter.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.NamedPreparedStatement;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class WRCommonUtil {

	private static final Logger logger = Logger.getLogger("SalesCommonUtil.class");

	private WRCommonUtil() {
	}

	public static List<Map<String, Object>> getResultSetData(Connection connection, String sql,
			Map<String, Object> queryParams) throws DataAccessException {

		List<Map<String, Object>> data = new ArrayList<>();

		ResultSet rs = null;
		NamedPreparedStatement pstmt = null;

		try {
			pstmt = new NamedPreparedStatement(connection, sql);
			pstmt.prepare();

			// Each map key is bound as a named parameter, so keys must match placeholders in sql;
			// a null map throws NullPointerException here.
			for (String key : queryParams.keySet()) {

				pstmt.setObject(key, queryParams.get(key));
			}

			rs = pstmt.executeQuery();

			ResultSetMetaData metaData = rs.getMetaData();
			int columnCount = metaData.getColumnCount();

			while (rs.next()) {
				// LinkedHashMap keeps the SELECT column order, and if two columns share a label
				// the later one overwrites the earlier.
				Map<String, Object> columnData = new LinkedHashMap<>();

				for (int ind = 1; ind <= columnCount; ind++) {
					columnData.put(metaData.getColumnLabel(ind), rs.getObject(ind));
				}
				data.add(columnData);
			}
		} catch (SQLException e) {
			// The statement and result set are still closed by the finally block before this
			// wrapped exception reaches the caller.
			throw new DataAccessException("Exception while getResultSetData :", e);
		} finally {
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(pstmt);
		}
		return data;
	}

	public static Map<String, String> getProjectProperty(Connection connection, String[] value) {

		NamedPreparedStatement pstmt = null;
		ResultSet rs = null;
		Map<String, String> results = new LinkedHashMap<>();
		List<String> propNames = Arrays.asList(value);
		try {

			// For value {"A","B"} the query ends "IN (:PROP_NAME0,:PROP_NAME1)" and the loop below
			// binds A and B to those names.
			pstmt = new NamedPreparedStatement(connection, String.format(
					"SELECT PROP_VALUE, PROP_NAME FROM PROJECT_PROPERTIES WHERE PROP_NAME IN (%s)",
					WRCommonUtil.preparePlaceHolders(value.length, "PROP_NAME")));

			pstmt.prepare();

			for (int i = 0; i < value.length; i++) {
				pstmt.setString("PROP_NAME" + i, value[i]);
			}

			logger.log(Level.INFO, "Project property query::: " + pstmt.getParsedQuery() + " with " + propNames);

			rs = pstmt.executeQuery();
			while (rs.next()) {
				// PROP_VALUE is selected first, so column 2 is the name used as key and column 1
				// the value.
				results.put(rs.getString(2), rs.getString(1));
			}
		} catch (SQLException e) {
			// Failures are only logged, and the caller gets whatever rows were read before the
			// error, possibly none.
			logger.log(Level.SEVERE, "SQLException", e);
			return results;
		} finally {
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(pstmt);
		}
		return results;
	}

	/**
	 * length 2 with name "X" gives ":X0,:X1"; length 0 gives an empty string.
	 */
	public static String preparePlaceHolders(int length, String name) {
		List<String> list = new ArrayList<>();

		for (int i = 0; i < length; i++) {
			list.add(":" + name + i);
		}

		return StringUtils.join(list.toArray(), ",");
	}
	
	public static void sendErrorResponse(HttpServletResponse response, int errorCode, String message, String errorType) throws IOException{
		ObjectMapper mapper = new ObjectMapper();
		final Map<String, Object> wrErrorResponse= new HashMap<String, Object>(1);
		// Only these four error types get a JSON body; for any other type the map stays empty, so
		// "{}" is what gets serialized below.
		if("524".equalsIgnoreCase(errorType) || "523".equalsIgnoreCase(errorType) || "520".equalsIgnoreCase(errorType) || "521".equalsIgnoreCase(errorType)) {
				response.setStatus(errorCode);
				response.setContentType("application/json");
				final Map<String, Object> wrErrorCode = new HashMap<String, Object>(2);
				wrErrorCode.put("code",errorCode);
				// A null or empty message leaves the "message" key out.
				if(!StringUtils.isEmpty(message) && message.length() > 0) {
					wrErrorCode.put("message",message);
				}
				wrErrorResponse.put("error", wrErrorCode);
				
		} else {
				response.sendError(errorCode, message);
		}
		
		try {
                    response.getWriter().write(mapper.writeValueAsString(wrErrorResponse));
		} catch (JsonProcessingException e) {
          // A serialization failure is logged at INFO and not rethrown.
          logger.log(Level.INFO, "JsonProcessingException occurred: ", e);          
      }
	}

	
}
