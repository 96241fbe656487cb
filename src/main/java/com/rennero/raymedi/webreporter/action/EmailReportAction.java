/*
 * Handles the e-mail dialog for an exported report and sends the exported file as an attachment.
 * It takes the export file name from the session's ReportDesigner and defaults the format to pdf.
 * When the form lacks an SMTP host or sender address, it fills all four mail settings from
 * PROJECT_PROPERTIES. The submit button then picks the step: none shows the dialog, "send"
 * validates and mails the file and then writes an audit row, and "close" deletes the processed
 * files. Every path ends at the "default" forward, with the outcome passed to the page through
 * request attributes.
 */
package com.rennero.raymedi.webreporter.action;

import com.rennero.raymedi.common.util.CommonReportUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.ReportDesigner;
import com.rennero.raymedi.common.util.ReportExporterUtil;
import com.rennero.raymedi.common.util.SendMailAuthenticationUtil;
import com.rennero.raymedi.webreporter.base.CoreAction;
import com.rennero.raymedi.webreporter.forms.EmailConfigForm;
import com.rennero.raymedi.webreporter.util.SendReportUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EmailReportAction extends CoreAction {

    private static final Logger logger = Logger.getLogger("EmailReportAction.class");

    public EmailReportAction() {
        super();
    }

    @Override
    public ActionForward executeAction(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException {

        EmailConfigForm emailConfigForm = (EmailConfigForm) form;
        emailConfigForm.setReportName(request.getParameter("reportName"));
        String senderEmail;
        String subject;
        String submitButton;
        ActionForward forward = null;
        // The ReportDesigner must already be in the session under this key. The name derived from
        // it is both the stem of the attachment path and the key used to delete processed files on
        // close.
        ReportDesigner reportDesigner = (ReportDesigner) request.getSession().getAttribute("ReportDesigner");
        String fileName = ReportExporterUtil.getCustomizedFileName(reportDesigner);
        request.setAttribute("exportedFileName", fileName);
        String format = request.getParameter("exportType");
        if (format == null) {
            format = "pdf";
        }
        request.setAttribute("exportedFileType", format);
        String reportId = request.getParameter("reportId");
        emailConfigForm.setReportId(reportId);
        // Boolean.valueOf yields false for a missing or non-"true" parameter, so the popup-only
        // attributes are set only on an explicit true.
        boolean layerView = Boolean.valueOf(request.getParameter("layerView")).booleanValue();
        if (layerView) {
            request.setAttribute("layerView", String.valueOf(layerView));
            request.setAttribute("printHide", "true");
            request.setAttribute("footerHide", "true");
        }
        try {
            String smtpServerName = emailConfigForm.getMailServerName();
            String smtpUserName = emailConfigForm.getMailUserName();
            String smtpPassword = emailConfigForm.getMailPassword();
            String fromMailId = emailConfigForm.getFromEmailId();
            boolean isEmailConfigInit = false;
            // A blank SMTP host or a blank sender address triggers the reload. The reload then
            // overwrites all four mail fields, including a user name and password the form may
            // already hold.
            if (CommonReportUtil.getNullCheckedValue(smtpServerName) == null) {
                isEmailConfigInit = true;
            } else if (CommonReportUtil.getNullCheckedValue(fromMailId) == null) {
                isEmailConfigInit = true;
            }


            if (isEmailConfigInit) {

                HashMap mailConfigDtl = new HashMap();

                ResultSet rs = null;
                try {
                    StringBuilder query = new StringBuilder();
                    // Each MAX(CASE ...) picks one property row's value into its own column, so
                    // the query returns a single row holding all four settings. Properties that
                    // are absent come back as NULL.
                    query.append("select max(case when PROP_NAME = 'SMTP_HOST_NAME' then PROP_VALUE end) AS SMTP_HOST_NAME, ");
                    query.append("max(case when PROP_NAME = 'SMTP_AUTH_USER' then PROP_VALUE end) AS SMTP_AUTH_USER, ");
                    query.append("max(case when PROP_NAME = 'SMTP_AUTH_PWD' then PROP_VALUE end) AS SMTP_AUTH_PWD, ");
                    query.append("max(case when PROP_NAME = 'WR_FROM_EMAILID' then PROP_VALUE end) AS WR_FROM_EMAILID ");
                    query.append("from PROJECT_PROPERTIES");
                    rs = DatabaseUtil.getResultSet(query);
                    // With no row the map stays empty, so all four lookups below yield null and
                    // the form fields become "".
                    if (rs.next()) {
                        mailConfigDtl.put("smtp_hostname", rs.getString("SMTP_HOST_NAME"));
                        mailConfigDtl.put("smtp_username", rs.getString("SMTP_AUTH_USER"));
                        mailConfigDtl.put("smtp_password", rs.getString("SMTP_AUTH_PWD"));
                        mailConfigDtl.put("fromMailId", rs.getString("WR_FROM_EMAILID"));
                    }
                    // Closing here and nulling the reference stops the finally block from closing
                    // the same ResultSet a second time.
                    DatabaseUtil.closeResultSet(rs);
                    rs = null;
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception : ", e);
                    // The rethrown exception reaches the outer catch, so a failed lookup skips
                    // sending and closing and only logs.
                    throw e;
                } finally {
                    if (rs != null) {
                        DatabaseUtil.closeResultSet(rs);
                    }
                }

                // Each value that the null check rejects is stored as "", so the form never holds
                // null for these four fields.
                smtpServerName = (String) mailConfigDtl.get("smtp_hostname");
                smtpServerName = CommonReportUtil.getNullCheckedValue(smtpServerName) == null ? "" : smtpServerName;
                emailConfigForm.setMailServerName(smtpServerName);
                smtpUserName = (String) mailConfigDtl.get("smtp_username");
                smtpUserName = CommonReportUtil.getNullCheckedValue(smtpUserName) == null ? "" : smtpUserName;
                emailConfigForm.setMailUserName(smtpUserName);
                smtpPassword = (String) mailConfigDtl.get("smtp_password");
                smtpPassword = CommonReportUtil.getNullCheckedValue(smtpPassword) == null ? "" : smtpPassword;
                emailConfigForm.setMailPassword(smtpPassword);
                fromMailId = (String) mailConfigDtl.get("fromMailId");
                fromMailId = CommonReportUtil.getNullCheckedValue(fromMailId) == null ? "" : fromMailId;
                emailConfigForm.setFromEmailId(fromMailId);

            }

            // The loopback names are passed as extra values to the check. hostAvailable is set
            // only when the check returns a non-null host, and that same value is later written to
            // the audit row.
            String smtpName = CommonReportUtil.getNullCheckedValue(smtpServerName, new String[]{"127.0.0.1", "localhost"});
            if (smtpName != null) {
                logger.log(Level.INFO, "SMTP Server Name/IpAddress : " + smtpName);
                request.setAttribute("hostAvailable", "true");
            }

            submitButton = emailConfigForm.getSubmitButton();
            // With no submit button this is the first display of the dialog. Neither branch below
            // runs, and the method falls through to the default forward.
            if (CommonReportUtil.getNullCheckedValue(submitButton) == null) {
                forward = mapping.findForward("default");
            }

            if ("send".equalsIgnoreCase(submitButton)) {
                String email = emailConfigForm.getToEmailId();
                if (CommonReportUtil.getNullCheckedValue(email) == null) {
                    request.setAttribute("errormsg", "Email id should not be empty!!!");
                    forward = mapping.findForward("default");
                    return forward;
                }
                if (!SendReportUtil.emailValidate(email)) {
                    request.setAttribute("errormsg", "Proper Email-id required.");
                    forward = mapping.findForward("default");
                    return forward;
                }
                senderEmail = emailConfigForm.getFromEmailId();
                subject = emailConfigForm.getSubject();
                String mail_content = request.getParameter("message");
                request.setAttribute("mailContent", mail_content);

                // The attachment is read from fileName plus the format as an extension, e.g.
                // "sales" and "pdf" give "sales.pdf". File.length returns 0 when that file does
                // not exist.
                String attachedFileName = fileName + "." + format;
                File file = new File(attachedFileName);
                long attachedFileSize = file.length();
                // Bytes are converted to megabytes with 1024 × 1024. For example, 3,145,728 bytes
                // gives 3.0 MB.
                double atSize = attachedFileSize / (1024.0 * 1024.0);

                // Only a size strictly above the limit is rejected, and the message shows the
                // unrounded megabyte value.
                if (atSize > SendMailAuthenticationUtil.ATTACHMENT_FILE_SIZE) {
                    request.setAttribute("errormsg", "File size exceeded. Actual size : " + atSize
                            + "(MB), Maximum size : " + SendMailAuthenticationUtil.ATTACHMENT_FILE_SIZE + "(MB)");
                    forward = mapping.findForward("default");
                    return forward;
                }

                // A false return ends the request with an error message, and no audit row is
                // written.
                boolean status = SendReportUtil.sendExportedReport(
                        request, fileName, format, senderEmail,
                        subject, mail_content, email);
                if (!status) {
                    request.setAttribute("errormsg", "Problem in mail sending!!!");
                    forward = mapping.findForward("default");
                    return forward;
                }

                request.setAttribute("sent", "sent");
                if (layerView) {
                    request.setAttribute("layerViewClose", "true");
                }

                Connection con = null;
                // The snapshot is built before the connection is opened, so a failure here is
                // caught by the outer handler, and no audit row is written even though the mail
                // was sent.
                String reportSnapShotXML = CommonReportUtil.getReportSnapShotXML(request, "1", "sendMail", reportId, 1);
                try {
                    con = ConnectionUtil.getConnection();
                    String userId = (String) request.getSession().getAttribute("LOGIN_ID");
                    if (userId == null) {
                        userId = "";
                    }
                    // Sizes over 1 MB are shown in MB, and anything else in KB, with two decimals.
                    // For example, 2,621,440 bytes gives "2.50 MB", while exactly 1,048,576 bytes
                    // is not over 1 and gives "1024.00 KB".
                    double fileSizeKb = attachedFileSize / 1024.0;
                    double fileSizeMb = attachedFileSize / (1024.0 * 1024.0);
                    DecimalFormat df = new DecimalFormat("#0.00");
                    String attachedSize = "";
                    if (fileSizeMb > 1) {
                        attachedSize = df.format(fileSizeMb) + " MB";
                    } else {
                        attachedSize = df.format(fileSizeKb) + " KB";
                    }

                    StringBuilder sbQuery = new StringBuilder();
                    sbQuery.append("insert into SEND_REPORT_AUDIT_DTL(");
                    sbQuery.append("EMAIL_FROM, EMAIL_TO, EMAIL_SENT_BY, ");
                    sbQuery.append("EMAIL_REPORT_NAME, EMAIL_REPORT_SIZE, EMAIL_SMTP_ADDRESS, ");
                    sbQuery.append("EMAIL_SUBJECT, EMAIL_MESSAGE, EMAIL_SENT_DATE, EMAIL_STATUS, ");
                    sbQuery.append("EMAIL_SNAP_SHOT)values (");
                    sbQuery.append("?,?,?,?,?,?,?,?,?,?,?)");
                    PreparedStatement ps = con.prepareStatement(sbQuery.toString());
                    try {
                        ps.setString(1, senderEmail);
                        ps.setString(2, email);
                        ps.setString(3, userId);
                        ps.setString(4, attachedFileName);
                        ps.setString(5, attachedSize);
                        ps.setString(6, smtpName);
                        ps.setString(7, subject);
                        ps.setString(8, mail_content);
                        ps.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
                        // The status is a constant because this insert is reached only after
                        // sendExportedReport returned true.
                        ps.setString(10, "Sent Successfully");
                        ps.setString(11, reportSnapShotXML);
                        ps.executeUpdate();
                    } finally {
                        ps.close();
                    }
                } catch (Exception e) {
                    // A failed audit insert is only logged, and the user still sees the sent
                    // confirmation set above.
                    logger.log(Level.INFO, "Exception : ", e);
                } finally {
                    if (con != null) {
                        try {
                            con.close();
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Exception : ", e);
                        }
                    }
                }
            } else if ("close".equalsIgnoreCase(submitButton)) {
                // Closing the dialog removes the exported files named by fileName.
                SendReportUtil.deleteProcessedFiles(fileName);
                if (layerView) {
                    request.setAttribute("layerViewClose", "true");
                }
            }
        } catch (Exception e) {
            // Any exception, including the rethrown configuration lookup failure, is logged and
            // the page is still shown through the default forward.
            logger.log(Level.INFO, "Exception : ", e);
        }
        return mapping.findForward("default");
    }
}
