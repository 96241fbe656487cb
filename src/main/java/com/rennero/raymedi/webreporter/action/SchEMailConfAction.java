/*
 * Loads and saves the scheduled e-mail settings, which are stored as key/value rows in
 * hq_email_config. On a submit, executeAction writes six properties back through one reused
 * prepared statement and commits. It then loads the e-mail job class by name and starts or stops
 * it depending on the submitted status. On every request, including the display-only ones, it
 * rebuilds the status dropdown and calls setHQEMailProp. That call refills the form and the
 * "mail_Content" request attribute from the table, so the page always shows the stored values.
 */
package com.rennero.raymedi.webreporter.action;

import com.rennero.raymedi.common.api.SMSJobsInterface;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.base.CoreAction;
import com.rennero.raymedi.webreporter.forms.SchEMailConfForm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;

/**
 *
 * Description Action Class for Shedule E-Mail configuration
 *
 */

public class SchEMailConfAction extends CoreAction {

    private static final Logger logger = Logger.getLogger("SchEMailConfAction.class");

    /**
     * Reads every hq_email_config row, taking column 1 as the property key and column 2 as its
     * value. Six known keys are mapped onto form fields, or onto a request attribute for
     * EMAIL_CONTENT, and rows with any other key are ignored. Any exception is only logged, so the
     * form may be left partly filled.
     */
    public void setHQEMailProp(HttpServletRequest request, SchEMailConfForm schForm) {
        ResultSet rs = null;
        try {
            StringBuffer qrybuffer = new StringBuffer(200);
            qrybuffer.append("SELECT * FROM hq_email_config");
            rs = DatabaseUtil.getResultSet(qrybuffer);

            // The if followed by do/while skips allocating the buffers when the table has no rows.
            if (rs.next()) {
                StringBuffer keybuffer = new StringBuffer(100);
                StringBuffer valuebuffer = new StringBuffer(1000);
                do {
                    keybuffer.append(rs.getString(1));
                    String value = rs.getString(2);
                    // A null column value becomes "", so a null EMAIL_CC row gives the form an
                    // empty CC, not null.
                    valuebuffer.append(value == null ? "" : value);

                    if ("EMAIL_FROM".equals(keybuffer.toString())) {
                        schForm.setFromEid(valuebuffer.toString());
                    } else if ("EMAIL_CC".equals(keybuffer.toString())) {
                        schForm.setCcEid(valuebuffer.length() == 0 ? "" : valuebuffer.toString());
                    } else if ("EMAIL_BCC".equals(keybuffer.toString())) {
                        schForm.setBccEid(valuebuffer.length() == 0 ? "" : valuebuffer.toString());
                    } else if ("EMAIL_SUBJECT".equals(keybuffer.toString())) {
                        schForm.setSubject(valuebuffer.length() == 0 ? "" : valuebuffer.toString());
                    } else if ("EMAIL_STATUS".equals(keybuffer.toString())) {
                        schForm.setStatusId(valuebuffer.toString());
                    } else if ("EMAIL_CONTENT".equals(keybuffer.toString())) {
                        request.setAttribute("mail_Content", valuebuffer.length() == 0 ? "" : valuebuffer.toString());
                    }
                    // Both buffers must be cleared after each row, or the next row's key would be
                    // appended to this one and match no known property.
                    keybuffer.delete(0, keybuffer.length());
                    valuebuffer.delete(0, valuebuffer.length());
                } while (rs.next());

            }
            // Closing here and nulling rs means the finally block only closes the result set when
            // an exception skipped this line.
            DatabaseUtil.closeResultSet(rs);
            rs = null;
            qrybuffer.delete(0, qrybuffer.length());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception : ", e);
        } finally {
            if (rs != null) {
                DatabaseUtil.closeResultSet(rs);
            }
        }
    }

    @Override
    public ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        SchEMailConfForm schForm = (SchEMailConfForm) form;
        Connection con = null;

        if (Boolean.parseBoolean(request.getParameter("isSubmit"))) {
            try {
                logger.log(Level.INFO, "Values are stored process Start");

                con = ConnectionUtil.getConnection();

                String mailContent = request.getParameter("mail_Content");

                String selQry = "update hq_email_config set HEC_VALUE=? where HEC_PROP=?";
                // One statement is reused for all six updates, binding the value first and the
                // property key second. An update whose key has no row changes nothing.
                PreparedStatement preStmt = DatabaseUtil.getTransactionPreparedStatement(con, selQry);
                preStmt.setString(1, schForm.getFromEid());
                preStmt.setString(2, "EMAIL_FROM");
                preStmt.execute();
                preStmt.setString(1, schForm.getCcEid());
                preStmt.setString(2, "EMAIL_CC");
                preStmt.execute();
                preStmt.setString(1, schForm.getBccEid());
                preStmt.setString(2, "EMAIL_BCC");
                preStmt.execute();
                preStmt.setString(1, schForm.getSubject());
                preStmt.setString(2, "EMAIL_SUBJECT");
                preStmt.execute();
                preStmt.setString(1, schForm.getStatusId());
                preStmt.setString(2, "EMAIL_STATUS");
                preStmt.execute();
                preStmt.setString(1, mailContent);
                preStmt.setString(2, "EMAIL_CONTENT");
                preStmt.execute();
                // commit is reached only after all six executes succeed; an exception from any of
                // them jumps to the catch before this line.
                con.commit();
                preStmt.close();

                logger.log(Level.INFO, "Values are stored Successfully");

                logger.log(Level.INFO, "According to evaluateJobs E-Mail Status Stored ");
                logger.log(Level.INFO, "According to page data are replaced with Bean");

                String className = "com.rennero.raymedi.commonweb.util.ScheduledEMailProcess";
                // createObject returns null when the class cannot be loaded or built. The
                // start/stop call below then throws, and the catch reports that as warnmsg.
                SMSJobsInterface smsji = (SMSJobsInterface) createObject(className);
                // The comparison ignores case, and any status other than INACTIVE, including null
                // or ACTIVE, starts the job.
                if ("INACTIVE".equalsIgnoreCase(schForm.getStatusId())) {
                    logger.log(Level.SEVERE, "Stop the E-Mail services");
                    smsji.stopJob();
                } else {
                    logger.log(Level.SEVERE, "Start the E-Mail services");
                    smsji.startJob();
                }
                // The success flag is set only when every update, the commit and the job call
                // completed.
                request.setAttribute("success", "1");

            } catch (Exception e) {
                request.setAttribute("warnmsg", "Issue in data stored");
                logger.log(Level.INFO, "Exception ", e);
            } finally {
                if (con != null) {
                    DatabaseUtil.closeConnection(con);
                }
            }
        }

        // The dropdown pairs display labels with the stored codes ACTIVE and INACTIVE, which the
        // job check above compares against.
        ArrayList list = new ArrayList();
        list.add(new LabelValueBean("Active", "ACTIVE"));
        list.add(new LabelValueBean("InActive", "INACTIVE"));

        schForm.setStatusList(list);
        // Reloading after a save shows what was actually stored, including mail content read back
        // from the table, not the submitted text.
        setHQEMailProp(request, schForm);

        return mapping.findForward("default");

    }

    /**
     * Loads the class by name and calls its no-argument constructor. Any failure is logged and
     * returns null, so callers must expect null.
     */
    public static Object createObject(String className) {
        Object object = null;
        try {
            System.out.println(" clsName  ==== " + className);
            Class classDefinition = Class.forName(className);
            object = classDefinition.newInstance();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception is ", ex);
        }
        return object;
    }
}
