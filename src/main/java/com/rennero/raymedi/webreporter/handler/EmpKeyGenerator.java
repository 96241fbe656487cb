/*
 * Generates numeric keys by asking the database for the largest existing value of a key column
 * plus a step, one query per attribute. generateKeys loops over the attributes, generateKey reads
 * the table, key field and conditions from each attribute's AutoKeyGenerator, and queryMaxKey
 * builds and runs the SQL. The prepared statement and its text stay on the instance between calls,
 * so close() must be called when key generation is finished.
 */
package com.rennero.raymedi.webreporter.handler;

import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.KeyGenerator;
import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.AutoKeyGenerator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class EmpKeyGenerator implements KeyGenerator 
{
	private static final Logger logger = Logger.getLogger("EmpKeyGenerator.class");
	 /**
	  * Cached statement and the SQL text it was built from, reused across calls while the built
	  * text matches and released by close().
	  */
	 private transient NamedPreparedStatement statement;
	 private transient String statementQuery;

	    public KeyGenerator getNewInstance()
	    {
	        return new EmpKeyGenerator();
	    }

	    public Map<String, Long> generateKeys(Connection connection, Attribute[] attributes, Map<String, Object> columnAndValueMap,int autoIncrement) throws SQLException
	    {
	        // Result keys are attribute names, so a duplicate name keeps the key of its last
	        // attribute.
	        Map map = new HashMap(attributes.length);
	        for (Attribute attribute : attributes){
	            map.put(attribute.getName(), Long.valueOf(generateKey(connection, attribute, columnAndValueMap, autoIncrement)));
	        }
	        return map;
	    }

	    public long generateKey(Connection connection, Attribute attribute, Map<String, Object> columnAndValueMap, int autoIncrement) throws SQLException
	    {
	        AutoKeyGenerator autoKeyGenerator = attribute.getAutoKeyGenerator();
	        return queryMaxKey(connection, autoKeyGenerator.getTable(), autoKeyGenerator.getKeyField(), autoIncrement, autoKeyGenerator.getConditions(columnAndValueMap));
	    }

	    private static String buildWhereClause(Map<String, Object> conditions)
	    {
	        List list = new ArrayList();
	        for (String key : conditions.keySet()){
	            // Each condition becomes a named parameter compared with less-than, e.g.
	            // {DEPT_ID=5} gives " WHERE DEPT_ID < :DEPT_ID", with the value bound later by
	            // setObjects.
	            list.add(key + " < :" + key);
	        }
	        return " WHERE " + StringUtils.join(list.toArray(), " AND ");
	    }

	    private long queryMaxKey(Connection connection, String table, String keyField, int autoIncrement, Map<String, Object> conditions) throws SQLException
	    {
	        ResultSet rs = null;
	        // Stays -1 only if the query returns no row.
	        long autoKey = -1L;
	        try{
	            StringBuilder statementBuilder = new StringBuilder(150);
	            // E.g. keyField ID, autoIncrement 1, table T and the condition above give "SELECT
	            // MAX  ( ID )  +1  FROM T WHERE DEPT_ID < :DEPT_ID".
	            statementBuilder.append("SELECT  MAX ").append(" ( ").append(keyField).append(" )  ").append("+").append(autoIncrement).append("  FROM ").append(table).append(buildWhereClause(conditions));
	            // Rebuild only when the text differs, closing the old statement first so it is not
	            // left open.
	            if (statement == null || !statementBuilder.toString().equals(statementQuery)){ // another table or key field
	                DBUtils.closeStatement(statement);
	                statementQuery = statementBuilder.toString();
	                statement = new NamedPreparedStatement(connection, statementQuery);
	            }
	            logger.log(Level.INFO,"Select query::"+statement.getParsedQuery());
	            statement.prepare();
	            statement.setObjects(conditions);

	            rs = DBUtils.getResultSet(statement);
	            if (rs.next()){
	                // A NULL MAX, as when no rows match, reads as 0 through getLong.
	                autoKey = rs.getLong(1);
	            }
	        }finally{
	            // Only the result set is closed here; the statement stays cached for the next
	            // call.
	            DBUtils.closeResultSet(rs);
	        }
	        return autoKey;
	    }

	    public void close()
	    {
	        DBUtils.closeStatement(statement);
	    }
}
