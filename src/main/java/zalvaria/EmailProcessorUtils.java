/*
 * Static helpers used around mail processing: address checks, attachment handling, alert delivery
 * and reading rate-plan mail settings from the database. An access error flows from
 * sendNotificationForEmailMailAccessError, which throttles by the processor's last notification
 * time, into sentMailReadingError, which fills placeholder values and asks SystemAlertGenerator
 * for an admin alert. sentMailReadingError and updateMailStatus do nothing unless the project flag
 * in ConfigurationProperties is set. Database helpers take a connection from DatabaseManager and
 * release it through DatabaseUtil in a finally block. Most helpers catch their failures and log
 * them or fall back to a default instead of throwing.
 */
package zalvaria;

import com.reve.db.manager.DatabaseManager;

import config.EmailRatePlanSettingsDTO;

import zalvaria.mailsender.AlertMailSender;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systemalert.SystemAlertGenerator;
import systemalert.SystemAlertHistoryDTO;

import util.ConfigurationProperties;
import util.DatabaseUtil;

public class EmailProcessorUtils {

    private static final Logger logger = LoggerFactory.getLogger(EmailProcessorUtils.class);

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);

    /**
     * Returns true when the address does not match, so true means invalid. A null argument makes
     * Pattern.matcher throw a NullPointerException.
     */
    public static boolean validateIfIncorrectEmail(String emailStr) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
        return !matcher.find();
    }

    /**
     * Runs only when both the blob and a non-empty attachment name are set. The blob is streamed
     * into a file in the relative Attachments directory under the working directory. The DTO's
     * attachment field is then replaced by that relative path. Any failure is logged, and the DTO
     * keeps its previous attachment value.
     */
    public static void saveFileFromBlobIfBlobDataPresent(SystemAlertHistoryDTO alertHistoryDTO) {
        try {
            if (alertHistoryDTO.getMailAttachmentsBlob() != null && alertHistoryDTO.getMailAttachments() != null && !alertHistoryDTO.getMailAttachments().isEmpty()) {

                String directory = "Attachments";
                Files.createDirectories(Paths.get(directory));
                // FilenameUtils.getName keeps only the last name component, so "/tmp/x/report.csv"
                // becomes Attachments/report.csv. A file with the same name is overwritten, since
                // Files.newOutputStream truncates by default.
                String fileName = directory + File.separator + FilenameUtils.getName(alertHistoryDTO.getMailAttachments());

                Blob blob = alertHistoryDTO.getMailAttachmentsBlob();
                try (InputStream in = blob.getBinaryStream();
                     OutputStream out = Files.newOutputStream(Paths.get(fileName))) {
                    IOUtils.copy(in, out);
                }
                alertHistoryDTO.setMailAttachments(fileName);
            }
        } catch (Exception exception) {
            logger.error("Exception saving blob data to file:", exception);
        }
    }

    /**
     * Tika.detect(File) looks at the file name and content. If reading the file fails with an
     * IOException, the generic binary type is returned instead. A new Tika instance is built on
     * every call.
     */
    public static String getContentType(File file) {
        Tika tika = new Tika();
        try {
            return tika.detect(file);
        } catch (IOException e) {
            // Fallback in case detection fails
            return "application/octet-stream";
        }
    }

    /**
     * Builds the values for the admin alert's placeholders and passes them to
     * SystemAlertGenerator.generateAlert. Exceptions are logged and not rethrown, so callers
     * cannot tell whether the alert was raised.
     */
    public static void sentMailReadingError(String readerEmail, String domain, String url, String username, String emailPassword, String error, String purposeOfUse) {

        if (!ConfigurationProperties.getInstance().isAirtelProject()) {
            return;
        }
        logger.info("Trying to send mail {}  access error  notification  ", readerEmail);

        try {
            HashMap<String, String> replaceMap = new HashMap<>();

            replaceMap.put("EMAIL_ADDRESS", readerEmail);
            replaceMap.put("MAIL_URL", url);
            replaceMap.put("EMAIL_DOMAIN", domain);
            replaceMap.put("USER_NAME", username);
            // Shows halfLength asterisks and no character of the password: "abcdefg" (7) becomes
            // "***". A null password throws, the exception is logged below, and no alert is sent.
            int length = emailPassword.length();  // Get the length of the original password
            int halfLength = length / 2;          // Determine how many asterisks to show

            // Create a new password of asterisks only
            StringBuilder modifiedPassword = new StringBuilder();
            for (int i = 0; i < halfLength; i++) {
                modifiedPassword.append("*");
            }

            replaceMap.put("EMAIL_PASSWORD", modifiedPassword.toString());
            replaceMap.put("ERROR_REASON", error);
            replaceMap.put("PURPOSE_OF_USE", purposeOfUse);

            // The returned flag is only logged; a false result is not retried here.
            boolean adminAlertGenerated = SystemAlertGenerator.generateAlert(
                    -1,
                    -1L,
                    49,
                    replaceMap,
                    null,
                    null,
                    "",
                    "",
                    true
            );
            logger.info("admin alert generated: {}", adminAlertGenerated);

            replaceMap.clear();
        } catch (Exception exception) {
            logger.error("Exception at sending alert to admin: ", exception);
        }

    }

    /**
     * Sends at most one access-error notification per processor within
     * REPEAT_EMAIL_GAP_FOR_ACCESS_ERROR. With the gap at 18,000,000 ms and the last notice at time
     * T, an error at T + 1 hour is dropped and one at T + 6 hours is reported.
     */
    public static void sendNotificationForEmailMailAccessError(EmailProcessor emailProcessor, String error) {

        if (System.currentTimeMillis() - emailProcessor.getLastAccessErrorEmailSendingTime() > EmailProcessor.REPEAT_EMAIL_GAP_FOR_ACCESS_ERROR) {
            String readerEmail = emailProcessor.getProcessType() == EmailProcessorFactory.GRAPH ? emailProcessor.getUsername() : emailProcessor.getEmail();
            sentMailReadingError(
                    readerEmail, emailProcessor.getDomain(), emailProcessor.getUrl(), emailProcessor.getUsername(),
                    emailProcessor.getPassword(), error, emailProcessor.getPurposeOfUse()
            );
            // The time is recorded even when sentMailReadingError returned early because the
            // project flag is off, or logged an exception. The next attempt therefore still waits
            // the full gap.
            emailProcessor.setLastAccessErrorEmailSendingTime(System.currentTimeMillis());
        }

    }


    /**
     * Reads only the first row. Returns null when the table is empty or reading it fails, such as
     * on a malformed onboarding entry; the exception is logged.
     */
    public static EmailRatePlanSettingsDTO getEmailRatePlanSettings() {

        // Every column is read by name, so a renamed or missing column throws, is caught below and
        // yields null.
        String sql = "select * from vbEmailRatePlanSettings";
        EmailRatePlanSettingsDTO emailRatePlanSettings = null;

        Connection connection = null;
        Statement stmt = null;
        ResultSet resultSet = null;

        try {

            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            resultSet = stmt.executeQuery(sql);
            if (resultSet.next()) {
                emailRatePlanSettings = new EmailRatePlanSettingsDTO();
                emailRatePlanSettings.setAuthEmail(resultSet.getString("erpsAuthEmail"));
                emailRatePlanSettings.setAuthEmailPassword(resultSet.getString("erpsAuthPassword"));
                emailRatePlanSettings.setNotificationEmail(resultSet.getString("erpsNotificationEmail"));

                // getInt and getLong return 0 for SQL NULL, so unset numeric settings arrive as 0,
                // while unset strings stay null.
                emailRatePlanSettings.setTerRateUpdateAllowed(resultSet.getInt("erpsAllowTerRateUpdate"));
                emailRatePlanSettings.setTerClientIdSrc(resultSet.getInt("erpsTerClientIdSrc"));
                emailRatePlanSettings.setTerServiceSrc(resultSet.getInt("erpsTerServiceSrc"));
                emailRatePlanSettings.setTerEmail(resultSet.getString("erpsTerEmail"));
                emailRatePlanSettings.setTerRatePlanFormatId(resultSet.getLong("erpsTerRatePlanFormatId"));
                emailRatePlanSettings.setTerRatePlanUpdateOption(resultSet.getInt("erpsTerRatePlanUpdateOption"));
                emailRatePlanSettings.setTerSubjectFormat(resultSet.getString("erpsTerSubjectFormat"));
                emailRatePlanSettings.setTerSubjectSeparator(resultSet.getString("erpsTerSubjectSeparator"));
                emailRatePlanSettings.setTerFileNameFormat(resultSet.getString("erpsTerFileNameFormat"));
                emailRatePlanSettings.setTerFileNameSeparator(resultSet.getString("erpsTerFileNameSeparator"));
                emailRatePlanSettings.setTerClientIdPos(resultSet.getInt("erpsTerClientIdPos"));
                emailRatePlanSettings.setTerServicePos(resultSet.getInt("erpsTerServicePos"));

                emailRatePlanSettings.setOrgRateUpdateAllowed(resultSet.getInt("erpsAllowOrgRateUpdate"));
                emailRatePlanSettings.setOrgEmail(resultSet.getString("erpsOrgEmail"));
                emailRatePlanSettings.setOrgRatePlanFormatId(resultSet.getLong("erpsOrgRatePlanFormatId"));
                emailRatePlanSettings.setOrgRatePlanUpdateOption(resultSet.getInt("erpsOrgRatePlanUpdateOption"));
                emailRatePlanSettings.setOrgClientIdSrc(resultSet.getInt("erpsOrgClientIdSrc"));
                emailRatePlanSettings.setOrgServiceSrc(resultSet.getInt("erpsOrgServiceSrc"));
                emailRatePlanSettings.setOrgSubjectFormat(resultSet.getString("erpsOrgSubjectFormat"));
                emailRatePlanSettings.setOrgSubjectSeparator(resultSet.getString("erpsOrgSubjectSeparator"));
                emailRatePlanSettings.setOrgFileNameFormat(resultSet.getString("erpsOrgFileNameFormat"));
                emailRatePlanSettings.setOrgFileNameSeparator(resultSet.getString("erpsOrgFileNameSeparator"));
                emailRatePlanSettings.setOrgClientIdPos(resultSet.getInt("erpsOrgClientIdPos"));
                emailRatePlanSettings.setOrgServicePos(resultSet.getInt("erpsOrgServicePos"));

                // Optional list of onboarding entries: entries are separated by "||" and the
                // fields inside an entry by "|", in the order currency ID, service ID, nop ID.
                // "1|100|A||2|200|B" gives currencyIDs [1, 2], serviceIDs [100, 200] and nopIDs
                // ["A", "B"]. Fields after the third are ignored. When the column is null or
                // empty, the three arrays are not set on the DTO.
                String erpsOnboardingConfig = resultSet.getString("erpsOnboardingConfig");
                if (erpsOnboardingConfig != null && !erpsOnboardingConfig.isEmpty()) {

                    String[] onboardingConfigs = erpsOnboardingConfig.split("\\|\\|");

                    // The three arrays are parallel: index i of each belongs to the same entry.
                    int[] currencyIDs = new int[onboardingConfigs.length];
                    long[] serviceIDs = new long[onboardingConfigs.length];
                    String[] nopIDs = new String[onboardingConfigs.length];

                    for (int i = 0; i < onboardingConfigs.length; i++) {
                        String[] configs = onboardingConfigs[i].split("\\|");
                        currencyIDs[i] = Integer.parseInt(configs[0]);
                        serviceIDs[i] = Long.parseLong(configs[1]);
                        nopIDs[i] = configs[2];
                    }
                    emailRatePlanSettings.setCurrencyIDs(currencyIDs);
                    emailRatePlanSettings.setServiceIDs(serviceIDs);
                    emailRatePlanSettings.setNopIDs(nopIDs);
                }

                emailRatePlanSettings.setOrgLastMailReadTime(resultSet.getLong("erpsOrgLastMailReadTime"));
                emailRatePlanSettings.setTerLastMailReadTime(resultSet.getLong("erpsTerLastMailReadTime"));


            }
        } catch (Exception e) {
            logger.error("Exception at vbEmailRatePlanSettings DB access:", e);
            // Discards a partly filled DTO, so callers receive either complete settings or null.
            emailRatePlanSettings = null;
        } finally {
            // Runs on success and on failure, releasing the connection, statement and result set.
            DatabaseUtil.closeDbRelatedConnection(connection, stmt, resultSet);
        }
        return emailRatePlanSettings;
    }

    /**
     * Records whether the alert mail for systemAlertHistory row systemAlertID was sent. Does
     * nothing unless the project flag is set. Database errors are logged, not thrown.
     */
    public static void updateMailStatus(boolean alertSendStatus, long systemAlertID) {
        if (!ConfigurationProperties.getInstance().isAirtelProject()) {
            return;
        }
        String query = "UPDATE systemAlertHistory SET sahMailStatus = ? WHERE sahID = ?";
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            ps = connection.prepareStatement(query);
            int idx = 0;
            // 1 = sent, 2 = failed
            ps.setInt(++idx, alertSendStatus ? 1 : 2);
            ps.setLong(++idx, systemAlertID);
            // Logs the statement object; whether the bound values appear depends on the JDBC
            // driver's toString.
            logger.info("query: {}", ps);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            logger.error("Exception: ", e);
        } finally {
            DatabaseUtil.closeDbRelatedConnection(connection, ps);
        }
    }

    /**
     * Wraps the arguments in a pending SystemAlertHistoryDTO, with emailID as the recipient list
     * and filePath as the attachment. It then hands the DTO to AlertMailSender.sendAlertByMail.
     * Nothing is returned here, so the caller does not see the outcome.
     */
    public static void sendMail(String emailID, String mailSubject, String mailContent, String filePath) {

        SystemAlertHistoryDTO systemAlertHistoryDTO = new SystemAlertHistoryDTO();
        systemAlertHistoryDTO.setMailStatus(SystemAlertHistoryDTO.STATUS_PENDING);
        systemAlertHistoryDTO.setMailToList(emailID);
        systemAlertHistoryDTO.setMailSubject(mailSubject);
        systemAlertHistoryDTO.setMailContent(mailContent);
        systemAlertHistoryDTO.setMailAttachments(filePath);

        AlertMailSender.sendAlertByMail(systemAlertHistoryDTO);
    }

}
