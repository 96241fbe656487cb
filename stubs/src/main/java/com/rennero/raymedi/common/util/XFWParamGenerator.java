/*
 * STAND-IN: the schema tools' XFWParamGenerator (vendor tool that cannot be had): generates the
 * parameters of a parameter master. Each row of xfw_param_detail of the master (in xpd_seq
 * order) names a parameter and the query that gives its value (the first column of the first
 * row; "" when none), with $(PARAM) taken from the parameters so far. A parameter the caller
 * already gives keeps the caller's value.
 */
package com.rennero.raymedi.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XFWParamGenerator {

    private static final Logger logger = Logger.getLogger("XFWParamGenerator.class");
    private static final Pattern KEY = Pattern.compile("\\$\\(([A-Za-z0-9_]+)\\)");

    public static void paramGeneration(String paramMasterId, HashMap<String, String> params, Connection con) throws Exception {
        if (paramMasterId == null || paramMasterId.trim().isEmpty()) {
            return;
        }
        try (PreparedStatement ps = con.prepareStatement("select xpd_param_name, xpd_param_sql from xfw_param_detail"
                + " where xpd_param_master_id=? order by xpd_seq")) {
            ps.setString(1, paramMasterId.trim());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString("xpd_param_name");
                    if (!params.containsKey(name)) {
                        String value = DatabaseUtil.getString(con, replaceKeys(rs.getString("xpd_param_sql"), params));
                        params.put(name, value == null ? "" : value);
                    }
                }
            }
        }
        logger.log(Level.INFO, "Parameters of " + paramMasterId + " : " + params);
    }

    /** $(NAME) replaced by the value's, its single quotes doubled; an unknown name is left as written. Also used by CommOutboundUtil. */
    public static String replaceKeys(String text, Map<String, String> values) {
        Matcher m = KEY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = values.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : ConnectionUtil.getEscapeString(value)));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
