/*
 * Carries the mail server settings loaded by MailServerInformationDAO, one field per table column,
 * with plain getters and setters that do no checks or conversion.
 */
package zalvaria.smtp;

public class MailServerInformationDTO {
    private String mailServer;
    private String fromAddress;
    /**
     * The outgoing port is kept as text because SMTPProcessor passes it unchanged to the
     * mail.smtp.port property.
     */
    private String mailServerPort;
    /**
     * Filled from msNeedAuthFromMailServer; the SMTP setup in SMTPProcessor always turns
     * authentication on without reading this value.
     */
    private boolean authFromServerChk;
    private String authEmailAddress;
    /**
     * Holds the password exactly as read from the table, which the alert constructor hands to the
     * Authenticator.
     */
    private String authEmailPass;
    private boolean tlsRequired;
    /**
     * The incoming port is numeric and is used for the POP3 connection; it is 0 when it was never
     * set.
     */
    private int mailServerIncomingPort;

    public String getMailServer() {
        return mailServer;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getMailServerPort() {
        return mailServerPort;
    }

    public boolean isAuthFromServerChk() {
        return authFromServerChk;
    }

    public String getAuthEmailAddress() {
        return authEmailAddress;
    }

    public String getAuthEmailPass() {
        return authEmailPass;
    }

    public boolean isTlsRequired() {
        return tlsRequired;
    }

    public int getMailServerIncomingPort() {
        return mailServerIncomingPort;
    }

    public void setMailServer(String mailServer) {
        this.mailServer = mailServer;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setMailServerPort(String mailServerPort) {
        this.mailServerPort = mailServerPort;
    }

    public void setAuthFromServerChk(boolean authFromServerChk) {
        this.authFromServerChk = authFromServerChk;
    }

    public void setAuthEmailAddress(String authEmailAddress) {
        this.authEmailAddress = authEmailAddress;
    }

    public void setAuthEmailPass(String authEmailPass) {
        this.authEmailPass = authEmailPass;
    }

    public void setTlsRequired(boolean tlsRequired) {
        this.tlsRequired = tlsRequired;
    }

    public void setMailServerIncomingPort(int mailServerIncomingPort) {
        this.mailServerIncomingPort = mailServerIncomingPort;
    }
}
