/*
 * Sends a saved alert over SMTP and writes the outcome to its systemAlertHistory row. The alert
 * must already carry the sahID of that row, as SystemAlertGenerator sets it.
 */
package zalvaria.mailsender;

import zalvaria.EmailProcessorUtils;
import zalvaria.MailSendResponse;
import zalvaria.pop3smtp.POP3SMTPProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systemalert.SystemAlertHistoryDTO;

public class AlertMailSender {

    private static final Logger logger = LoggerFactory.getLogger(AlertMailSender.class);

    /**
     * Sends the alert over SMTP and records in its systemAlertHistory row whether it went out.
     */
    public static void sendAlertByMail(SystemAlertHistoryDTO alertHistoryDTO) {
        // A new processor per alert, built with the one-argument sending constructor.
        MailSendResponse response = new POP3SMTPProcessor("Alert mail").sendMail(alertHistoryDTO);
        logger.info("alert {} mail status: {} {}", alertHistoryDTO.getSahID(), response.getStatus(), response.getMessage());
        // Only status 200 counts as sent. Any other code, 404 included, records the alert as
        // failed.
        EmailProcessorUtils.updateMailStatus(response.getStatus() == 200, alertHistoryDTO.getSahID());
    }
}
