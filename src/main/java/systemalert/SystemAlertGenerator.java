/*
 * Turns an alert type and a map of replacements into a mail, records it and sends it. Subject and
 * content templates come from ConfigurationProperties, and the finished alert is inserted into
 * systemAlertHistory as pending. The generated sahID is stored on the DTO, and only then is the
 * DTO passed to AlertMailSender, which updates that same row with the send result. Saving
 * therefore must succeed before any mail goes out.
 */
package systemalert;

import com.reve.db.manager.DatabaseManager;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.ConfigurationProperties;
import util.DatabaseUtil;

import zalvaria.mailsender.AlertMailSender;

public class SystemAlertGenerator {

    private static final Logger logger = LoggerFactory.getLogger(SystemAlertGenerator.class);

    /**
     * Builds the alert of the given type from the templates system.alert.TYPE.subject and
     * system.alert.TYPE.content of the settings, each key of replaceMap replaced by its value (null
     * as empty), saves it as a pending row of systemAlertHistory and hands it to AlertMailSender.
     * An admin alert goes to system.alert.admin.mail.list, any other to mailToList. userID and
     * mailCcList are not used by this module's alerts.
     *
     * @return true once the row was saved and handed on, false when that failed
     */
    public static boolean generateAlert(int userID, long accountID, int alertType, Map<String, String> replaceMap,
                                        String attachmentPath, Blob attachmentBlob, String mailToList, String mailCcList,
                                        boolean adminAlert) {
        ConfigurationProperties settings = ConfigurationProperties.getInstance();
        // getValue gives "" for a missing key, so an unknown alert type yields an empty subject
        // and content rather than null.
        String subject = settings.getValue("system.alert." + alertType + ".subject");
        String content = settings.getValue("system.alert." + alertType + ".content");
        // replaceMap must not be null: entrySet would throw outside the try block, so the call
        // fails instead of returning false. Replacement is plain text, not a pattern. For example,
        // with {#ID#: 7}, "Alert #ID#" becomes "Alert 7".
        for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
            String value = entry.getValue() == null ? "" : entry.getValue();
            subject = subject.replace(entry.getKey(), value);
            content = content.replace(entry.getKey(), value);
        }

        SystemAlertHistoryDTO alert = new SystemAlertHistoryDTO();
        alert.setMailStatus(SystemAlertHistoryDTO.STATUS_PENDING);
        alert.setMailToList(adminAlert ? settings.getValue("system.alert.admin.mail.list") : mailToList);
        alert.setMailSubject(subject);
        alert.setMailContent(content);
        alert.setMailAttachments(attachmentPath);
        alert.setMailAttachmentsBlob(attachmentBlob);
        alert.setAlertAccountID(accountID);

        String sql = "INSERT INTO systemAlertHistory (sahAlertType, sahAccountID, sahMailToList, sahMailSubject, sahMailContent,"
                + " sahMailAttachments, sahMailAttachmentsBlob, sahMailStatus, sahCreationTime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet keys = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            // idx advances once per bound value, so the bind order must match the column list.
            // Adding a column means adding a binding in the same position.
            int idx = 0;
            ps.setInt(++idx, alertType);
            ps.setLong(++idx, accountID);
            ps.setString(++idx, alert.getMailToList());
            ps.setString(++idx, subject);
            ps.setString(++idx, content);
            ps.setString(++idx, attachmentPath);
            ps.setBlob(++idx, attachmentBlob);
            ps.setInt(++idx, alert.getMailStatus());
            ps.setLong(++idx, System.currentTimeMillis());
            ps.executeUpdate();
            // The generated key becomes sahID, which AlertMailSender uses to update this row's
            // status. If no key came back, next() would be false, getLong would throw, and the
            // method would return false.
            keys = ps.getGeneratedKeys();
            keys.next();
            alert.setSahID(keys.getLong(1));
        } catch (Exception e) {
            logger.error("Exception saving alert of type {}:", alertType, e);
            return false;
        } finally {
            // Runs on success and failure alike, closing the keys, the statement and then the
            // connection.
            DatabaseUtil.closeDbRelatedConnection(connection, ps, keys);
        }
        // Sending happens after the connection is closed. The return value stays true even when
        // the mail itself fails, because that outcome is written to the row's status instead.
        AlertMailSender.sendAlertByMail(alert);
        return true;
    }
}
