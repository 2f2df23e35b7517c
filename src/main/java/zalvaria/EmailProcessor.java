/*
 * Holds the settings of one mailbox connection and provides default mail operations. The fields
 * cover the server URL, user name, password, domain and address, tenant and client identifiers for
 * the Graph process type, how many mails to fetch, which attachment extensions are allowed and
 * where attachments are saved. The base getUnreadTopCountMails returns null, updateReadStatus does
 * nothing and sendMail returns a 404 "Mail is not sent." response, so real mail handling needs
 * overriding methods. getEmailDtoCustom turns the parts of a message into an EmailCustomDTO.
 * lastAccessErrorEmailSendingTime is the state that
 * EmailProcessorUtils.sendNotificationForEmailMailAccessError reads and updates to space out
 * access-error alerts.
 */
package zalvaria;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systemalert.SystemAlertHistoryDTO;

public class EmailProcessor {

    protected static  Logger logger = LoggerFactory.getLogger(EmailProcessor.class);

    /**
     * Minimum gap, in milliseconds, between two access-error notifications for one processor: 5 *
     * 60 * 60 * 1000 = 18,000,000. It is static and not final, so reassigning it changes the gap
     * for every instance at once.
     */
    public static  long REPEAT_EMAIL_GAP_FOR_ACCESS_ERROR = 5 * 60 * 60 * 1000L; // 5 hours
    public static final String MAIL_SENDER_SEPARATOR = ",";

    protected String dirToSaveAttachment;

    /**
     * Epoch milliseconds of the last access-error notification. Starting at 0 means the first
     * error passes the gap check, since the current time minus 0 far exceeds 18,000,000.
     */
    protected long lastAccessErrorEmailSendingTime = 0L;

    protected int emailCountToFetch;
    protected List<String> allowedExtensions;

    protected String purposeOfUse;
    /**
     * Compared with EmailProcessorFactory.GRAPH when an access error is reported: for that type
     * the user name, not the email field, is used as the reader address.
     */
    protected int processType;

    protected String url;
    protected String username;
    protected String password;

    protected String domain;
    protected String email;

    protected String graphTenantId;
    protected String graphClientId;


    /**
     * mkdirs creates the directory with any missing parents. A failure is only logged and the path
     * is stored anyway, so later writes into it may fail.
     */
    public void setDirToSaveAttachment(String filePath) {
        File dir = new File(filePath);
        if(!dir.exists()) {
            if(!dir.mkdirs()) {
                logger.error("could not find file path and make directory to save attachment");
            }
        }
        this.dirToSaveAttachment = dir.getPath();
        logger.debug("directory to save attachment : {}", this.dirToSaveAttachment);
    }

    /**
     * The base version returns null, so any caller working with a plain EmailProcessor must handle
     * a null response.
     */
    public MailReadResponse getUnreadTopCountMails() {
        return null;
    }

    public void updateReadStatus(Object messageID) {

    }

    /**
     * The base version sends nothing and always reports status 404, whatever the DTO holds.
     */
    public MailSendResponse sendMail(SystemAlertHistoryDTO systemAlertHistoryDTO){
        return new MailSendResponse(404,"Mail is not sent.");
    }

    /**
     * Subject and sender are trimmed, and a null one becomes an empty string, while body,
     * attachment name and path are stored as given. Each DTO gets its own empty StringBuilder, so
     * errors found later can be appended to it.
     */
    protected EmailCustomDTO getEmailDtoCustom(Object messageID, String subject, String fromAddress, String body, long emailReceivedTime, String attachmentName, String filePath) {
        EmailCustomDTO emailCustomDTO = new EmailCustomDTO();
        emailCustomDTO.setMessageID(messageID);
        emailCustomDTO.setSubject(subject != null ? subject.trim() : "");
        emailCustomDTO.setFromAddress(fromAddress != null ? fromAddress.trim() : "");
        emailCustomDTO.setEmailBody(body);
        emailCustomDTO.setDateTimeReceived(emailReceivedTime);
        emailCustomDTO.setFileName(attachmentName);
        emailCustomDTO.setFilePath(filePath);
        emailCustomDTO.setErrorMessage(new StringBuilder());
        return emailCustomDTO;
    }

    public String getDirToSaveAttachment() {
        return dirToSaveAttachment;
    }

    public long getLastAccessErrorEmailSendingTime() {
        return lastAccessErrorEmailSendingTime;
    }

    public int getEmailCountToFetch() {
        return emailCountToFetch;
    }

    public List<String> getAllowedExtensions() {
        return allowedExtensions;
    }

    public String getPurposeOfUse() {
        return purposeOfUse;
    }

    public int getProcessType() {
        return processType;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public String getEmail() {
        return email;
    }

    public String getGraphTenantId() {
        return graphTenantId;
    }


    public String getGraphClientId() {
        return graphClientId;
    }

    public void setLastAccessErrorEmailSendingTime(long lastAccessErrorEmailSendingTime) {
        this.lastAccessErrorEmailSendingTime = lastAccessErrorEmailSendingTime;
    }

    public void setEmailCountToFetch(int emailCountToFetch) {
        this.emailCountToFetch = emailCountToFetch;
    }

    public void setAllowedExtensions(List<String> allowedExtensions) {
        this.allowedExtensions = allowedExtensions;
    }

    public void setPurposeOfUse(String purposeOfUse) {
        this.purposeOfUse = purposeOfUse;
    }

    public void setProcessType(int processType) {
        this.processType = processType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGraphTenantId(String graphTenantId) {
        this.graphTenantId = graphTenantId;
    }

    public void setGraphClientId(String graphClientId) {
        this.graphClientId = graphClientId;
    }
}
