/*
 * Supplies one fixed user name and password to JavaMail: the PasswordAuthentication is built once
 * in the constructor and returned unchanged on every authentication request.
 */
package zalvaria.smtp;

import javax.mail.PasswordAuthentication;

public class Authenticator extends javax.mail.Authenticator {
    private final PasswordAuthentication authentication;
    String senderEmail;
    String senderEmailPassword;

    public Authenticator(String email, String emailPassword) {
        this.senderEmail = email;
        this.senderEmailPassword = emailPassword;

        authentication = new PasswordAuthentication(senderEmail, senderEmailPassword);
    }

    public PasswordAuthentication getPasswordAuthentication() {
        return authentication;
    }

}
