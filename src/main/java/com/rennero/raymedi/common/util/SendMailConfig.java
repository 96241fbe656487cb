package com.rennero.raymedi.common.util;

/** The SMTP server settings a mail is sent with. */
public class SendMailConfig {

    public String SMTP_HOST_NAME;
    public String SMTP_AUTH_USER;
    public String SMTP_AUTH_PWD;
    public int SMTP_PORT;
    public boolean SMTP_TLS_ENABLED = false;
    public boolean SMTP_AUTH_REQUIRED;

    /** useSmtpNowForUnknownReceipients is not kept: every mail goes through this SMTP server. */
    public SendMailConfig(String serverName, String userName, String password, int portNumber,
            boolean authenticated, boolean useSmtpNowForUnknownReceipients) {
        SMTP_HOST_NAME = serverName;
        SMTP_AUTH_USER = userName;
        SMTP_AUTH_PWD = password;
        SMTP_PORT = portNumber;
        SMTP_AUTH_REQUIRED = authenticated;
    }
}
