/*
 * Handles a web page for exchanging order and invoice files: users upload files into a
 * per-customer folder, download them, or list past uploads. Every request first looks up the
 * user's job title and code, the company code and the selectable file types on one connection. It
 * then picks one branch by the form's submit button value. Uploads write the file to disk and add
 * rows to weborder_file_import and NetTrade's nt_recv_trans. Downloads read that row back, move a
 * first-time file into an Archive subfolder, and stream it to the client. Every path ends on the
 * "success" forward, and the JSP tells the branches apart by the resultType request attribute.
 */
package com.rennero.raymedi.webreporter.action;

import com.rennero.raymedi.common.db.CustomView;
import com.rennero.raymedi.common.db.CustomViewManager;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.FileHandlerUtil;
import com.rennero.raymedi.common.util.SearchAction;
import com.rennero.raymedi.webreporter.base.CoreAction;
import com.rennero.raymedi.webreporter.forms.WEbOrderUploadForm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;
import org.apache.struts.util.LabelValueBean;

/**
 * Struts action whose only entry point is executeAction; all state is per request, apart from the
 * static logger.
 */
public class WebOrderUploadAction extends CoreAction {
    
    private static final Logger logger = Logger.getLogger("WebOrderUploadAction.class");
    
    /**
     * Runs the three lookups before branching, so the file type list is on the form even for an
     * unrecognised button value. Every exception is logged rather than thrown, so the caller
     * always receives the "success" forward.
     */
    @Override
    public ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        WEbOrderUploadForm theForm = (WEbOrderUploadForm) form;

        // get the login id from session
        String loginId = (String) request.getSession().getAttribute("LOGIN_ID");

        logger.log(Level.INFO, "loginId ======>>> {0}", loginId);

        // Get Button value from form
        String button = theForm.getSubmitButton();
        logger.log(Level.INFO, "button =======>>>: {0}", button);

        // Missing parameters become empty strings and are stored back on the request, so the page
        // can redisplay them and the upload branch can read cusCode back as an attribute.
        String cusCode = request.getParameter("cusCode") == null ? "" : request.getParameter("cusCode");
        request.setAttribute("cusCode", cusCode);
        logger.log(Level.INFO, "cusCode Code : {0}", cusCode);

        String cusName = request.getParameter("cusName") == null ? "" : request.getParameter("cusName");
        request.setAttribute("cusName", cusName);
        logger.log(Level.INFO, "cusName Name : {0}", cusName);

        ResultSet resSet = null;

        String qryString = null;
        String cusType = null;

        String compCode = null;

        Connection connection = null;

        try {

            // The data source name comes from the session attribute dsname, so the same action
            // serves whichever database the login chose.
            connection = ConnectionUtil.getConnection((String) request.getSession().getAttribute("dsname"));


            // get Customer Type and customer id from customerType Table

            try {
                qryString = "SELECT Rep_JobTitle,Rep_Code FROM customerType where Web_Access = 1 and Rep_Userid = '" + loginId + "'";
                resSet = DatabaseUtil.getResultSet(connection, qryString);
                // Only the first matching row is used. With no row, cusType stays null and neither
                // cusType nor cusTypeId is set on the request.
                if (resSet.next()) {

                    cusType = resSet.getString(1);
                    String cusId = resSet.getString(2);

                    request.setAttribute("cusType", cusType);
                    request.setAttribute("cusTypeId", cusId);
                }
                resSet = null;
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while processing my", ex);
            }


            // get the company code from companymaster

            try {
                qryString = "SELECT cmpcode from companymast";
                resSet = DatabaseUtil.getResultSet(connection, qryString);
                // Only the first row's cmpcode is kept; an empty companymast leaves compCode null
                // for the inserts below.
                if (resSet.next()) {

                    compCode = resSet.getString(1);
                }
                resSet = null;
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while processing my", ex);
            } finally {
                try {
                    if (resSet != null) {
                        resSet.close();
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while closing resultset", e);
                }
            }

            // filetype condition for load table weborder_file_type

            String condition = "";
            // SUPERUSER may choose only file type 3, and everyone else only types 1 and 2. The
            // uploaded-list query at 331 uses the opposite sets, so each side sees what the other
            // uploads.
            if ("SUPERUSER".equals(loginId)) {
                condition = "and WO_FILETYPE_ID in (3)";
            } else {
                condition = "and WO_FILETYPE_ID in (1,2)";
            }

            //load table weborder_file_type

            ArrayList typeList = new ArrayList();
            // Type 3 is always shown as SALES INVOICE whatever its stored name. The "where 1=1"
            // lets the condition string begin with "and".
            String sql = " select case when wo_filetype_id = 3 then 'SALES INVOICE' else wo_filetype_name end as WO_FILETYPE_NAME,WO_FILETYPE_ID from weborder_file_types where 1=1 " + condition;
            ResultSet resultSet = null;

            try {

                resultSet = DatabaseUtil.getResultSet(connection, sql);

                // The placeholder's value "0" is what the upload check at 198 rejects as "no type
                // chosen".
                typeList.add(new LabelValueBean("--Select--", "0"));
                while (resultSet.next()) {
                    typeList.add(new LabelValueBean(resultSet.getString("WO_FILETYPE_NAME"),
                            resultSet.getString("WO_FILETYPE_ID")));
                }

                theForm.setFileTypes(typeList);
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while processing my", ex);
            } finally {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while closing resultset", e);
                }
            }


            // Path to stroed file
            String wodirpath = System.getProperty("catalina.home") + File.separator + ".." + File.separator + "WebReporter" + File.separator + "Transactions";

            logger.log(Level.INFO, "wodirpath : {0}", wodirpath);

            // Returning here still runs the outer finally, so the connection is closed.
            if ("showUpload".equalsIgnoreCase(button)) {
                request.setAttribute("resultType", "showUpload");
                return mapping.findForward("success");
            } else if ("Upload".equalsIgnoreCase(button)) {

                // upload process

                String customerId = loginId;
                String weRepId = null;
                // Any cusType other than CUSTOMER, including null when no customerType row
                // matched, uploads on behalf of the cusCode parameter and records the login as the
                // rep. A CUSTOMER uploads as itself, with no rep id.
                if (!"CUSTOMER".equals(cusType)) {
                    customerId = (String) request.getAttribute("cusCode");
                    weRepId = loginId;
                }
                // getName keeps only the last path segment of the id, so "a/b" becomes folder "b".
                String dirPath = wodirpath + File.separator + new File(String.valueOf(customerId)).getName();
                String datetime = getDateTime();
                // Stripping colons, spaces and hyphens turns the yyyy-MM-dd HH:mm:ss value into 14
                // digits in yyyyMMddHHmmss order, used as a file name prefix.
                datetime = datetime.replaceAll(":", "");
                datetime = datetime.replaceAll(" ", "");
                datetime = datetime.replaceAll("-", "");
                logger.log(Level.INFO, "datetime ============>>>: {0}", datetime);

                FormFile myFile = theForm.getTheFile();
                File dir = new File(dirPath);
                // The mkdirs result is ignored. An existing folder is fine, and a folder that
                // cannot be made surfaces later as an exception when the file is opened.
                dir.mkdirs();

                int fnameflag = 0;
                try {
                    // Both checks run before returning, so a missing file name and a missing type
                    // are reported together. A null FormFile throws here and ends in the catch as
                    // error_upload.
                    if (myFile.getFileName() != null && myFile.getFileName().length() > 0) {
                    } else {
                        request.setAttribute("error_filename", "Please select file name !");
                        logger.log(Level.INFO, "File name empty");
                        fnameflag = 1;
                    }
                    String mfileName = myFile.getFileName();
                    logger.log(Level.INFO, "theForm.getfType()>>>>>>>> :'" + theForm.getfType() + "'");
                    if ("0".equals(theForm.getfType())) {
                        request.setAttribute("error_ftype", "Please select file Type !");
                        logger.log(Level.INFO, "File type empty");
                        fnameflag = 1;
                    }

                    // On a validation failure nothing is written to disk or database, and the
                    // upload form is shown again.
                    if (fnameflag != 0) {
                        request.setAttribute("resultType", "showUpload");
                        return mapping.findForward("success");
                    }
                    // The client's file name is cut to its last segment, e.g. "dir/orders.csv"
                    // becomes "orders.csv", and is then prefixed, giving "<14 digits>_orders.csv".
                    // The same name uploaded twice within one second maps to the same path, and
                    // FileOutputStream replaces the earlier file.
                    mfileName = new File(mfileName).getName();
                    logger.log(Level.INFO, "fileName : {0}", mfileName);
                    String outputfilename = dirPath + File.separator + datetime + "_" + mfileName;

                    logger.log(Level.INFO, "outputfilename : {0}", outputfilename);
                    FileOutputStream outStream = new FileOutputStream(outputfilename);

                    FileHandlerUtil.copyFile(myFile.getInputStream(), outStream);

                    //To store the file information to db

                    qryString = "INSERT INTO weborder_file_import (WO_CUSTOMER_ID,WO_REP_ID,WO_FILETYPE,WO_FILE_NAME,WO_FILE_PATH,WO_COMPANY_CODE,WO_IPADDRESS,WO_UPLOAD_DATE) values('"
                            + escapeSql(customerId) + "','" + escapeSql(weRepId) + "','" + escapeSql(theForm.getfType()) + "','" + escapeSql(datetime + "_" + mfileName) + "','" + escapeSql(outputfilename) + "','" + escapeSql(compCode) + "',null,getdate())";

                    // The two inserts are issued one after the other. If the second throws, the
                    // catch only sets error_upload and nothing here undoes the first. A null
                    // weRepId or compCode passes through escapeSql unchanged, and concatenation
                    // then writes the text null between the quotes.
                    DatabaseUtil.executeQuery(connection, qryString);
                    // Queues the stored file's full path in NetTrade.dbo.nt_recv_trans as a
                    // WebSalesOrder transaction with status 'P', for the customer and company.
                    qryString = "INSERT INTO NetTrade.dbo.nt_recv_trans ([TRANSACTION],rdate,filename,status,partycode,company_code) values ('WebSalesOrder',getdate(),'"
                            + escapeSql(outputfilename) + "','P','" + escapeSql(customerId) + "','" + escapeSql(compCode) + "')";
                    DatabaseUtil.executeQuery(connection, qryString);
                    request.setAttribute("success", "success");
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while processing my", ex);
                    request.setAttribute("error_upload", "The file could not be uploaded !");
                }

                request.setAttribute("resultType", "showUpload");
            } else if ("download".equalsIgnoreCase(button)) {

                ResultSet downloadResultSet = null;
                try {
                    String uploadId = request.getParameter("uploadId");
                    // Only SUPERUSER may name another customer through selCustId. Everyone else is
                    // limited to their own login, because the query below filters on
                    // WO_CUSTOMER_ID. A missing selCustId makes new File(null) throw, which the
                    // outer catch logs.
                    String selCustId = "SUPERUSER".equals(loginId) ? request.getParameter("selCustId") : loginId;
                    logger.log(Level.INFO, "uploadId ===>>: {0}", uploadId);
                    logger.log(Level.INFO, "selCustId ===>>: {0}", selCustId);
                    String filePath = wodirpath + File.separator + new File(selCustId).getName();
                    String archivePath = filePath + File.separator + "Archive";
                    String fileName = null;
                    File archiveDir = new File(archivePath);
                    // The Archive folder is created before the row is looked up, so it exists even
                    // when no file matches.
                    archiveDir.mkdirs();
                    logger.log(Level.INFO, "Archive path ===>>: {0}", archivePath);

                    String query = "Select WO_FILE_NAME,WO_FILE_PATH,WO_DOWNLOAD_DATE from WEBORDER_FILE_IMPORT where WO_CUSTOMER_ID=? and WO_ID=?";

                    PreparedStatement downloadStmt = connection.prepareStatement(query);
                    downloadStmt.setString(1, selCustId.trim());
                    downloadStmt.setString(2, uploadId);
                    downloadResultSet = downloadStmt.executeQuery();
                    if (downloadResultSet.next()) {
                        fileName = downloadResultSet.getString(1);
                        String sourceFile = downloadResultSet.getString(2);
                        // archivePath gains the file name only when a row is found. Otherwise it
                        // stays the Archive folder itself, isFile is false at 282, and the request
                        // gets "fail".
                        archivePath = archivePath + File.separator + downloadResultSet.getString(1);
                        // On the first download (no WO_DOWNLOAD_DATE) the file is copied into
                        // Archive and the original removed. Later downloads read the archived copy
                        // directly. A failed delete is only logged, and the file is still served
                        // from Archive.
                        if (downloadResultSet.getString("wo_download_date") == null || downloadResultSet.getString("wo_download_date").length() <= 0) {
                            FileHandlerUtil.copyFile(sourceFile, archivePath);
                            File file = new File(sourceFile);
                            if (file.exists()) {
                                boolean deleted = file.delete();
                                if (!deleted) {
                                    logger.log(Level.INFO, "{0} File is not deleted", sourceFile);
                                } else {
                                    logger.log(Level.INFO, "{0} File is deleted successfully", sourceFile);
                                }
                            }
                        }


                    }
                    downloadResultSet = null;

                    BufferedInputStream fif = null;
                    ServletOutputStream outStream = null;
                    try {


                        File downloadFile = new File(archivePath);

                        if (downloadFile.isFile()) {
                            outStream = response.getOutputStream();
                            // Every file is sent as text/plain attachment, with the stored name
                            // (timestamp prefix included) as the download name.
                            response.setContentType("text/plain");

                            response.addHeader("Content-Disposition", "attachment; filename=" + fileName);
                            response.setContentLength((int) downloadFile.length());
                            fif = new BufferedInputStream(new FileInputStream(downloadFile));

                            int theChar;
                            // Bytes go one at a time through the buffered stream, so reads come
                            // from its buffer rather than the disk on each call.
                            while ((theChar = fif.read()) != -1) {
                                outStream.write(theChar);
                            }
                            // The date is rewritten on every successful download, so it records
                            // the latest download, not the first.
                            qryString = "Update WEBORDER_FILE_IMPORT set WO_DOWNLOAD_DATE=getdate() where WO_ID=?";
                            DatabaseUtil.executeQuery(connection, qryString, uploadId);
                        } else {
                            request.setAttribute("fail", "fail");
                        }


                    } catch (IOException ex) {
                        logger.log(Level.INFO, "Exception while processing my", ex);
                    } finally {
                        // Closing the servlet output stream completes the response body that was
                        // just written.
                        if (outStream != null) {
                            outStream.close();
                        }
                        if (fif != null) {
                            fif.close();
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while processing my", ex);
                } finally {
                    try {
                        // This branch closes the connection itself and nulls the variable. The
                        // outer finally then passes null, not a closed connection, to
                        // DatabaseUtil.closeConnection.
                        if (connection != null) {
                            connection.close();
                            connection = null;
                        }
                        if (downloadResultSet != null) {
                            downloadResultSet.close();
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception while closing resource", e);
                    }
                }
                request.setAttribute("resultType", "download");

            } else if ("showUploadedlist".equalsIgnoreCase(button)) {
                StringBuffer qry = new StringBuffer("");

                // SUPERUSER sees type 1 and 2 uploads from every customer; others see only type 3
                // rows filed under their own login. The join with acmas on code supplies the
                // customer NAME column.
                if ("SUPERUSER".equals(loginId)) {
                    qry.append("SELECT WO_ID,WO_CUSTOMER_ID,NAME,WO_FILETYPE,WO_FILETYPE_NAME,WO_FILE_NAME,WO_IPADDRESS,WO_UPLOAD_DATE ");
                    qry.append("from weborder_file_import,weborder_file_types,acmas  where code=WO_CUSTOMER_ID AND WO_FILETYPE_ID=WO_FILETYPE and WO_FILETYPE_ID in (1,2)  ORDER by WO_ID DESC ");

                } else {
                    qry.append("SELECT WO_ID,WO_CUSTOMER_ID,NAME,WO_FILETYPE,WO_FILETYPE_NAME,WO_FILE_NAME,WO_IPADDRESS,WO_UPLOAD_DATE ");
                    qry.append("from weborder_file_import,weborder_file_types,acmas  where code=WO_CUSTOMER_ID AND WO_FILETYPE_ID=WO_FILETYPE and WO_FILETYPE_ID in (3) and WO_CUSTOMER_ID='" + loginId + "' ORDER by WO_ID DESC ");

                }

                String dsname = (String) request.getSession().getAttribute("dsname");
                try {

                    // The base query, the request and the default order "WO_ID DESC" go to
                    // SearchAction.searchAction. The SQL it returns goes, with the data source
                    // name, to CustomViewManager, whose view and record count are exposed as
                    // results and totalRecord.
                    StringBuffer buf = new StringBuffer(SearchAction.searchAction(qry.toString(), null, request, "WO_ID DESC"));
                    CustomView customview = CustomViewManager.getCustomView(dsname, request, buf.toString());

                    request.setAttribute("totalRecord", new Integer(customview.getTotalRecords()));
                    request.setAttribute("results", customview);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while processing my", ex);
                }

                request.setAttribute("resultType", "showUploadedlist");
            }

        } catch (Exception ex) {
            // Catches failures outside the inner handlers, such as getting the connection. They
            // are only logged, and the request still gets the success forward.
            logger.log(Level.INFO, "Exception while processing my", ex);
        } finally {
            // close the connection
            DatabaseUtil.closeConnection(connection);
        }
        return mapping.findForward("success");
    }

    /**
     * Formats the current time in the JVM's default time zone. A new SimpleDateFormat is built on
     * each call because that class is not thread-safe, and static actions serve many requests at
     * once.
     */
    static public String getDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String datetime = sdf.format(new Date());
        return datetime;
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal; null stays null.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
