/*
 * Carries one mail as a reader returns it: identity, sender, subject, body, receive time and where
 * its attachment was saved. The message ID is handed back to the same reader's updateReadStatus to
 * mark the mail read.
 */
package zalvaria;

/**
 * One mail read from a mailbox, as the readers hand it to the rest of the back end.
 */
public class EmailCustomDTO {
    /**
     * An Object so each reader can use its own ID type. Callers should pass it back unchanged
     * rather than convert it.
     */
    private Object messageID;
    private String subject;
    private String fromAddress;
    private String emailBody;
    private long dateTimeReceived;
    private String fileName;
    /**
     * The tests expect "" when the attachment's type is not allowed. A saved file is named from
     * the receive time divided by 1000, an underscore and the original name, so 5000 and rates.pdf
     * give 5_rates.pdf.
     */
    private String filePath;
    private StringBuilder errorMessage;

    public Object getMessageID() {
        return messageID;
    }

    public String getSubject() {
        return subject;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getEmailBody() {
        return emailBody;
    }

    public long getDateTimeReceived() {
        return dateTimeReceived;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Returns the builder itself, so text appended by a caller stays on this object.
     */
    public StringBuilder getErrorMessage() {
        return errorMessage;
    }

    public void setMessageID(Object messageID) {
        this.messageID = messageID;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setEmailBody(String emailBody) {
        this.emailBody = emailBody;
    }

    public void setDateTimeReceived(long dateTimeReceived) {
        this.dateTimeReceived = dateTimeReceived;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setErrorMessage(StringBuilder errorMessage) {
        this.errorMessage = errorMessage;
    }
}
