/*
 * Sends mail through a SendMailConfig. postMail builds a fresh JavaMail session from the config,
 * turns each recipient array into addresses through toAddresses, and then builds either a plain
 * text body or a multipart body with the text followed by the files. It sends with the configured
 * login only when authentication is required. The shorter overload is the same path without
 * attachments.
 */
package com.rennero.raymedi.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mails through the SMTP server of a SendMailConfig: host and port, STARTTLS when
 * SMTP_TLS_ENABLED, and the login SMTP_AUTH_USER / SMTP_AUTH_PWD when SMTP_AUTH_REQUIRED.
 */
public class SendMailAuthenticationUtil {

    private static final Logger logger = Logger.getLogger("SendMailAuthenticationUtil.class");

    /** The largest report (in MB) that may be attached to a mail; project property ATTACHMENT_FILE_SIZE_IN_MB. */
    public static double ATTACHMENT_FILE_SIZE = 5;

    /**
     * Passing null for the files takes the plain text branch.
     */
    public static void postMail(SendMailConfig config, String[] to, String[] cc, String[] bcc, String from,
            String subject, String message) throws MessagingException {
        postMail(config, to, cc, bcc, from, subject, message, null, null);
    }

    /**
     * Sends the message with the files attached; attachedFileNames gives the name each file
     * carries in the mail (its own name when null or empty).
     */
    public static void postMail(SendMailConfig config, String[] to, String[] cc, String[] bcc, String from,
            String subject, String message, String[] attachedFiles, String[] attachedFileNames) throws MessagingException {
        // Properties values are strings, so the port and flags are converted: port 587 becomes
        // "587" and true becomes "true".
        Properties props = new Properties();
        props.put("mail.smtp.host", config.SMTP_HOST_NAME);
        props.put("mail.smtp.port", String.valueOf(config.SMTP_PORT));
        props.put("mail.smtp.auth", String.valueOf(config.SMTP_AUTH_REQUIRED));
        props.put("mail.smtp.starttls.enable", String.valueOf(config.SMTP_TLS_ENABLED));
        // A new session is made on each call, so the settings of one config never carry over to a
        // mail sent with another.
        Session session = Session.getInstance(props);

        MimeMessage msg = new MimeMessage(session);
        // A null or blank sender falls back to setFrom(), which leaves JavaMail to derive the
        // sender from the session; no mail.from is set here.
        if (from != null && from.trim().length() > 0) {
            msg.setFrom(new InternetAddress(from.trim()));
        } else {
            msg.setFrom();
        }
        msg.setRecipients(Message.RecipientType.TO, toAddresses(to));
        msg.setRecipients(Message.RecipientType.CC, toAddresses(cc));
        msg.setRecipients(Message.RecipientType.BCC, toAddresses(bcc));
        // The subject is encoded as UTF-8, and a null subject becomes empty.
        msg.setSubject(subject == null ? "" : subject, "UTF-8");
        String text = message == null ? "" : message;

        // With no files the message is single-part text. Otherwise the text is the first part,
        // followed by one part per file in array order.
        if (attachedFiles == null || attachedFiles.length == 0) {
            msg.setText(text, "UTF-8");
        } else {
            Multipart multipart = new MimeMultipart();
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(text, "UTF-8");
            multipart.addBodyPart(textPart);
            for (int i = 0; i < attachedFiles.length; i++) {
                File file = new File(attachedFiles[i]);
                MimeBodyPart filePart = new MimeBodyPart();
                filePart.setDataHandler(new DataHandler(new FileDataSource(file)));
                // The names array is matched to the files by index. For files /tmp/r1.pdf and
                // /tmp/r2.pdf with names ["Sales.pdf"], the attachments are Sales.pdf and r2.pdf;
                // a null, blank or missing name falls back to the file's own name.
                String name = attachedFileNames != null && i < attachedFileNames.length && attachedFileNames[i] != null
                        && attachedFileNames[i].trim().length() > 0 ? attachedFileNames[i].trim() : file.getName();
                filePart.setFileName(name);
                multipart.addBodyPart(filePart);
            }
            msg.setContent(multipart);
        }

        // The user and password are used only when authentication is required; otherwise the send
        // opens no login even if a user is set.
        if (config.SMTP_AUTH_REQUIRED) {
            Transport.send(msg, config.SMTP_AUTH_USER, config.SMTP_AUTH_PWD);
        } else {
            Transport.send(msg);
        }
        // This runs only after send returns. A MessagingException propagates with nothing logged.
        logger.log(Level.INFO, "Mail '" + subject + "' sent through " + config.SMTP_HOST_NAME + ":" + config.SMTP_PORT);
    }

    private static InternetAddress[] toAddresses(String[] addresses) throws MessagingException {
        List<InternetAddress> list = new ArrayList<InternetAddress>();
        if (addresses != null) {
            for (String address : addresses) {
                if (address != null && address.trim().length() > 0) {
                    list.add(new InternetAddress(address.trim()));
                }
            }
        }
        return list.toArray(new InternetAddress[list.size()]);
    }
}
