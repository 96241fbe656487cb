/*
 * Switches the session's working company from a form-encoded request body and can also store it as
 * the default company. changeCompany parses companyTRcode and default from the body and accepts
 * the code only if its database appears in the additional_db_list setting. It then copies the
 * company's name and outlet id into the session and lets WebReporterUtil refresh the session's
 * data source and company details. When default is true it also updates the two default-company
 * rows in PROJECT_PROPERTIES. Each outcome is reported as a JSON object with status and info
 * fields.
 */
package com.rennero.raymedi.webreporter.servlet;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.util.WebReporterUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/*
Servlet to set default company
*/
public class SetCompanyServlet extends HttpServlet {

    private static final Logger logger = Logger.getLogger(SetCompanyServlet.class.getSimpleName() + ".class");


    @Override
    public String getServletInfo() {
        return "Short description";
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request a <code>HttpServletRequest</code> object that
     * contains the request the client has made
     * of the servlet
     * @param response a <code>HttpServletResponse</code> object that
     * contains the response the servlet sends
     * to the client
     *
     * @throws ServletException if the request for the GET
     * could not be handled
     * @throws IOException if an input or output error is
     * detected when the servlet handles
     * the request
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        changeCompany(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request a <code>HttpServletRequest</code> object that
     * contains the request the client has made
     * of the servlet
     * @param response a <code>HttpServletResponse</code> object that
     * contains the response the servlet sends
     * to the client
     *
     * @throws ServletException if the request for the POST
     * could not be handled
     * @throws IOException if an input or output error is
     * detected when the servlet handles
     * the request
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        changeCompany(request, response);
    }

    /**
     * The status written is returned when the code is missing or has no configured database, and
     * success or changed when the switch works. It is failed otherwise. The failed cases also
     * raise ServletException after writing their JSON.
     */
    private void changeCompany(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/json");
        PrintWriter out = null;
        HttpSession session = request.getSession();
        ResultSet rs = null;
        JSONObject json = new JSONObject();
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

        Connection con = null;
        try {
            out = response.getWriter();
            String companyTR_Code = null;
            StringBuilder jb = new StringBuilder();
            String line = null;
            BufferedReader reader = request.getReader();
            // Lines are concatenated without separators, so a body split across lines is rejoined
            // as one string.
            while ((line = reader.readLine()) != null) {
                jb.append(line);
            }
            if (jb.length() > 0 || jb.toString().trim().length() > 0) {
                // Pairs are split on & and =, with no URL decoding. A value containing = is cut at
                // that sign, a pair without = throws into the outer catch, and a repeated key
                // keeps its last value. For companyTRcode=abc&default=true the map holds
                // companyTRcode to abc and default to true.
                String[] param = jb.toString().split("&");
                for (int i = 0; i < param.length; i++) {
                    logger.log(Level.INFO, "Test:-   " + param[i]);
                    map.put(param[i].split("=")[0], param[i].split("=")[1]);
                }
            }
            // If the body had pairs but no companyTRcode key, toString on the missing value throws
            // and the request ends as failed; an empty body leaves the code null instead.
            if (!map.isEmpty()) {
                companyTR_Code = map.get("companyTRcode").toString();
            }

            if (companyTR_Code == null) {
                logger.log(Level.WARNING, "Company code is Null!!");
                json.put("status", "returned");
                json.put("info", "Company Not Changed, Invalid code found!!");
                out.write(json.toString());

            } else {
                boolean dbFound = isDbConfigured(companyTR_Code);
                if (!dbFound) {
                    json.put("status", "returned");
                    json.put("info", "DataBase is not yet configured for the company : '" + companyTR_Code + "'");
                    out.write(json.toString());
                    logger.log(Level.WARNING, "DataBase is not yet configured for the company \"" + companyTR_Code + "\"");
                } else {
                    con = ConnectionUtil.getConnection();
                    // When no master row matches, the earlier COMPANY_NAME and COMPANY_OUTLET_ID
                    // stay in the session while the rest of the switch still goes ahead.
                    rs = DatabaseUtil.getResultSet(con, "select CNAME, RETAIL_OUTLET_ID from raymedi..WR_COMPANYMAST where Cmp_FinYear = '" + companyTR_Code + "'");
                    if (rs.next()) {
                        session.setAttribute("COMPANY_NAME", rs.getString("CNAME"));
                        session.setAttribute("COMPANY_OUTLET_ID", rs.getString("RETAIL_OUTLET_ID"));
                    }
                    WebReporterUtil.setDsNameToSession(session, companyTR_Code);
                    WebReporterUtil.setCompanyNameAndAddress(session);
                    json.put("status", "success");
                    json.put("info", "Company has been changed successfully!!");
                    // Boolean.valueOf is true only for "true" in any letter case; a missing
                    // default key gives false.
                    boolean isDefault = Boolean.valueOf(map.get("default"));
                    if (isDefault) {
                        String companycode = null;

                        try {
                            // The plain company code drops the last nine characters and is
                            // upper-cased, so a 12-character value gives its first three
                            // characters. A value shorter than nine characters throws here and is
                            // reported as failed.
                            companycode = companyTR_Code.substring(0, companyTR_Code.length() - 9).toUpperCase();

                            String tranCodeQuery = "update PROJECT_PROPERTIES set PROP_VALUE = '" + companyTR_Code + "' where PROP_NAME = 'DEFAULT_COMPANY_TRAN_CODE'";
                            logger.info(" updating Company code ::: " + companycode);

                            String query = "update PROJECT_PROPERTIES set PROP_VALUE = '" + companycode + "' where PROP_NAME = 'DEFAULT_COMPANY_CODE'";
                            DatabaseUtil.executeQuery(tranCodeQuery);
                            DatabaseUtil.executeQuery(query);
                            json.put("status", "changed");
                            json.put("info", "Default company changed successfully!!");
                            out.write(json.toString());
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Exception while processing my", e);
                            json.put("status", "failed");
                            json.put("info", "Problem occured in set default company!!");
                            out.write(json.toString());
                            throw new ServletException(e);
                        }

                    } else {
                        out.write(json.toString());
                        // Closing here and nulling out keeps the finally block from closing the
                        // writer a second time.
                        out.close();
                        out = null;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while processing my", e);
            try {
                json.put("status", "failed");
                json.put("info", "Problem occured in change company!!");
            } catch (JSONException ex) {
                logger.log(Level.INFO, "JSON Exception ", ex);
            }
            out.write(json.toString());
            throw new ServletException(e);
        } finally {
            if (rs != null) {
                DatabaseUtil.closeResultSet(rs);
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, " Exception while closing db entity :: " + e);
                }
            }
            if (out != null) {
                out.close();
            }

        }
    }

    /**
     * Accepts a company only when companyFinYear plus "db" equals, ignoring case, one entry of the
     * comma-separated additional_db_list setting. Entries are not trimmed, so a space beside a
     * comma prevents a match. For "abc" and a list "abcDB,xyzdb" the result is true; a missing or
     * blank setting gives false.
     */
    private static boolean isDbConfigured(String companyFinYear) {

        String additionalDbList = ConnectionUtil.getDBConfigProperty("additional_db_list");
        logger.log(Level.INFO, "Additional DataBase List : " + additionalDbList);
        if (additionalDbList != null && additionalDbList.trim().length() > 0) {
            String dbName = companyFinYear + "db";
            String arr[] = additionalDbList.split(",");
            for (int i = 0; i < arr.length; i++) {
                if(dbName.equalsIgnoreCase(arr[i])){
                    return true;
                }
            }
        }
        return false;
    }
}
