/* STAND-IN: for the SQL Server connection the product opens (jTDS): a thin wrapper around H2 in
 * SQL Server mode, on URLs jdbc:sqlserverstandin:h2:..., kept to the T-SQL session statements H2
 * lacks: SET ARITHABORT ON is accepted (and ignored), @@version answers H2's version (as a BLOB,
 * the type CustomerDbDetail reads it in), convert(varchar(n), date, 21) gives the date's first n
 * characters of yyyy-MM-dd HH:mm:ss.SSS (H2 has no style argument), and a CallableStatement
 * keeps its OUT values after getMoreResults() (H2 closes them there).
 * Registered through META-INF/services/java.sql.Driver. */
package com.rennero.stubs.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class SqlServerStandInDriver implements Driver {

    private static final String PREFIX = "jdbc:sqlserverstandin:";

    static {
        try {
            DriverManager.registerDriver(new SqlServerStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection h2 = org.h2.Driver.load().connect("jdbc:" + url.substring(PREFIX.length()), info);
        return h2 == null ? null : (Connection) wrap(h2, Connection.class);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX + "h2:");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /** The connection or statement behind a proxy of the interface; statements it makes are wrapped too. */
    private static Object wrap(final Object target, Class<?> type) {
        return Proxy.newProxyInstance(SqlServerStandInDriver.class.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            private final Map<Integer, Object> outValues = new HashMap<Integer, Object>();
            private final Map<Integer, Object> outRead = new HashMap<Integer, Object>();

            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                if (name.equals("equals")) {
                    return proxy == args[0];
                }
                if (args != null && args.length > 0 && args[0] instanceof String) {
                    String sql = ((String) args[0]).trim();
                    if (target instanceof Statement && name.startsWith("execute") && sql.equalsIgnoreCase("SET ARITHABORT ON")) {
                        return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == long.class ? 0L : 0;
                    }
                    args[0] = sql.replaceAll("(?i)@@version\\b", "CAST(H2VERSION() AS BLOB)").replaceAll(
                            "(?i)convert\\(\\s*varchar\\((\\d+)\\)\\s*,(.+?),\\s*21\\s*\\)", "LEFT(FORMATDATETIME(CAST($2 AS TIMESTAMP), 'yyyy-MM-dd HH:mm:ss.SSS'), $1)");
                }
                if (target instanceof CallableStatement) {
                    if (name.equals("registerOutParameter") && args[0] instanceof Integer) {
                        outValues.put((Integer) args[0], null);
                    } else if (name.startsWith("execute")) {
                        outRead.clear();
                    } else if (name.equals("getMoreResults")) {
                        try {
                            for (Integer index : outValues.keySet()) {
                                outRead.put(index, ((CallableStatement) target).getObject(index));
                            }
                        } catch (SQLException e) {
                            outRead.clear();
                        }
                    } else if ((name.equals("getObject") || name.equals("getString")) && args.length == 1 && outRead.containsKey(args[0])) {
                        Object value = outRead.get(args[0]);
                        return name.equals("getString") && value != null ? value.toString() : value;
                    }
                }
                Object result;
                try {
                    result = method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                return result instanceof Statement && Statement.class.isAssignableFrom(method.getReturnType())
                        ? wrap(result, method.getReturnType()) : result;
            }
        });
    }
}
