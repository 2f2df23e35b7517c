/*
 * Holds one alert mail for the whole path: SystemAlertGenerator fills it and saves it,
 * AlertMailSender and the processors send it, and its sahID then links the send result back to its
 * row. The fields are plain values with no checks. A DTO built by hand and never saved keeps sahID
 * 0.
 */
package systemalert;

import java.sql.Blob;

/**
 * One alert mail, as kept in systemAlertHistory.
 */
public class SystemAlertHistoryDTO {

    /**
     * Mail status of a new alert. updateMailStatus writes 1 once it is sent and 2 when sending failed.
     */
    public static final int STATUS_PENDING = 0;

    /**
     * The row's generated key. It is 0 until SystemAlertGenerator sets it after the insert.
     */
    private long sahID;
    /**
     * Starts at 0, which equals STATUS_PENDING, so a fresh object already counts as pending.
     */
    private int mailStatus;
    private String mailToList;
    private String mailSubject;
    private String mailContent;
    /**
     * A file path, or, when a blob is also set, the name the attachment is given. The tests send a
     * blob with "rates.csv" and expect a file of that name holding the blob's bytes.
     */
    private String mailAttachments;
    private Blob mailAttachmentsBlob;
    /**
     * -1 when the alert belongs to no customer account; only customer alerts get the common BCC list.
     */
    private long alertAccountID = -1L;

    public long getSahID() {
        return sahID;
    }

    public int getMailStatus() {
        return mailStatus;
    }

    public String getMailToList() {
        return mailToList;
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public String getMailContent() {
        return mailContent;
    }

    public String getMailAttachments() {
        return mailAttachments;
    }

    public Blob getMailAttachmentsBlob() {
        return mailAttachmentsBlob;
    }

    public long getAlertAccountID() {
        return alertAccountID;
    }

    public void setSahID(long sahID) {
        this.sahID = sahID;
    }

    public void setMailStatus(int mailStatus) {
        this.mailStatus = mailStatus;
    }

    public void setMailToList(String mailToList) {
        this.mailToList = mailToList;
    }

    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }

    public void setMailContent(String mailContent) {
        this.mailContent = mailContent;
    }

    public void setMailAttachments(String mailAttachments) {
        this.mailAttachments = mailAttachments;
    }

    public void setMailAttachmentsBlob(Blob mailAttachmentsBlob) {
        this.mailAttachmentsBlob = mailAttachmentsBlob;
    }

    public void setAlertAccountID(long alertAccountID) {
        this.alertAccountID = alertAccountID;
    }
}
