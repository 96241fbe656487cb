/*
 * Carries the values of the "e-mail a report" screen between the page and its action: the report,
 * the SMTP server and login, the sender, the receiver, the subject and the pressed button. Every
 * field starts as null, so an unfilled field reads as null rather than an empty string. No getter
 * or setter checks, trims or converts its value.
 */
package com.rennero.raymedi.webreporter.forms;

import com.rennero.raymedi.common.base.CommonCoreActionForm;

/**
 * Form of the "e-mail a report" screen: the SMTP settings, the mail and the report it carries.
 */
public class EmailConfigForm extends CommonCoreActionForm {

    private String reportId = null;
    private String reportName = null;
    /**
     * Only the server name is held here; the form has no port or security setting.
     */
    private String mailServerName = null;
    private String mailUserName = null;
    private String mailPassword = null;
    private String fromEmailId = null;
    /**
     * A single string; the form does not split it into several addresses.
     */
    private String toEmailId = null;
    private String subject = null;
    /**
     * Holds the value of the button that submitted the page, so one action can tell its buttons
     * apart.
     */
    private String submitButton = null;

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getMailServerName() {
        return mailServerName;
    }

    public void setMailServerName(String mailServerName) {
        this.mailServerName = mailServerName;
    }

    public String getMailUserName() {
        return mailUserName;
    }

    public void setMailUserName(String mailUserName) {
        this.mailUserName = mailUserName;
    }

    public String getMailPassword() {
        return mailPassword;
    }

    public void setMailPassword(String mailPassword) {
        this.mailPassword = mailPassword;
    }

    public String getFromEmailId() {
        return fromEmailId;
    }

    public void setFromEmailId(String fromEmailId) {
        this.fromEmailId = fromEmailId;
    }

    public String getToEmailId() {
        return toEmailId;
    }

    public void setToEmailId(String toEmailId) {
        this.toEmailId = toEmailId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubmitButton() {
        return submitButton;
    }

    public void setSubmitButton(String submitButton) {
        this.submitButton = submitButton;
    }
}
