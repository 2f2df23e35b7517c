/*
 * Runs EmailProcessorUtils against the database and mail server of MailTestSupport. It checks
 * reading rate plan settings, sending a file, updating alert status, and the admin alert sent when
 * a mailbox can't be read. Each test reads back what it caused through received mail or SQL
 * queries.
 */
package zalvaria;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import config.EmailRatePlanSettingsDTO;
import zalvaria.pop3smtp.POP3SMTPProcessor;

class EmailProcessorUtilsTest extends MailTestSupport {

    private static final String ADMIN = "admin@mail.example";
    /**
     * Reads the status of the newest alert row, which is the one the test just caused.
     */
    private static final String LAST_STATUS = "SELECT sahMailStatus FROM systemAlertHistory ORDER BY sahID DESC LIMIT 1";

    @TempDir
    Path dir;

    /**
     * Emptying the history first lets COUNT(*) and LAST_STATUS see only rows made by the current
     * test.
     */
    @BeforeEach
    void emptyAlertHistory() throws Exception {
        MailTestSupport.execute("DELETE FROM systemAlertHistory");
    }

    /**
     * A POP3 reader with a count of 5 and only pdf allowed. Its server, user name and purpose
     * appear in the access error mail.
     */
    private EmailProcessor pop3Reader() {
        return new POP3SMTPProcessor(5, dir.toString(), List.of("pdf"), "rate plan upload", "rates@mail.example", PASSWORD);
    }

    @Test
    void readsRatePlanSettingsWithOnboardingEntries() throws Exception {
        // Cleared first so the settings read below come from this single row.
        MailTestSupport.execute("DELETE FROM vbEmailRatePlanSettings");
        // The onboarding config holds two entries split by "||". Each entry is
        // currency|service|nop, giving the three arrays checked below.
        MailTestSupport.execute("INSERT INTO vbEmailRatePlanSettings (erpsAuthEmail, erpsTerRatePlanFormatId, erpsOrgServicePos,"
                + " erpsOnboardingConfig, erpsTerLastMailReadTime) VALUES (?, ?, ?, ?, ?)",
                "rates@mail.example", 9000000000L, 4, "1|20|A||2|30|B", 1700000000000L);

        EmailRatePlanSettingsDTO settings = EmailProcessorUtils.getEmailRatePlanSettings();

        assertEquals("rates@mail.example", settings.getAuthEmail());
        assertEquals(9000000000L, settings.getTerRatePlanFormatId());
        assertEquals(4, settings.getOrgServicePos());
        assertArrayEquals(new int[]{1, 2}, settings.getCurrencyIDs());
        assertArrayEquals(new long[]{20, 30}, settings.getServiceIDs());
        assertArrayEquals(new String[]{"A", "B"}, settings.getNopIDs());
        assertEquals(1700000000000L, settings.getTerLastMailReadTime());
    }

    @Test
    void sendMailDeliversTheFileAttached() throws Exception {
        Path file = Files.writeString(dir.resolve("invoice.pdf"), "%PDF");

        EmailProcessorUtils.sendMail("client@mail.example", "Invoice", "<p>Your invoice</p>", file.toString());

        List<MimeMessage> received = MailTestSupport.mailbox("client@mail.example");
        assertEquals(1, received.size());
        assertEquals("Invoice", received.get(0).getSubject());
        MimeMultipart parts = (MimeMultipart) received.get(0).getContent();
        // Part 0 is the body and part 1 the file, named after the last segment of the path given.
        assertEquals("invoice.pdf", parts.getBodyPart(1).getFileName());
        assertEquals("%PDF", GreenMailUtil.getBody(parts.getBodyPart(1)));
    }

    @Test
    void updateMailStatusRecordsSentAndFailed() throws Exception {
        MailTestSupport.execute("INSERT INTO systemAlertHistory (sahAlertType, sahCreationTime) VALUES (49, 0)");
        long id = MailTestSupport.queryLong("SELECT MAX(sahID) FROM systemAlertHistory");

        // The same row is set to failed and then sent, to check that the status is overwritten
        // each time, to 2 and then 1.
        EmailProcessorUtils.updateMailStatus(false, id);
        assertEquals(2, MailTestSupport.queryLong(LAST_STATUS));
        EmailProcessorUtils.updateMailStatus(true, id);
        assertEquals(1, MailTestSupport.queryLong(LAST_STATUS));
    }

    @Test
    void aPop3ReadersAccessErrorIsSentToTheAdminOncePerGap() throws Exception {
        EmailProcessor reader = pop3Reader();

        EmailProcessorUtils.sendNotificationForEmailMailAccessError(reader, "Authentication failed");
        // The second call right after the first must send nothing, which is why only one mail and
        // one history row are expected.
        EmailProcessorUtils.sendNotificationForEmailMailAccessError(reader, "Authentication failed");

        List<MimeMessage> received = MailTestSupport.mailbox(ADMIN);
        assertEquals(1, received.size());
        assertEquals("Mailbox rates@mail.example can't be read", received.get(0).getSubject());
        String content = (String) received.get(0).getContent();
        // The password is masked as ***, while server, user, error text and purpose appear as
        // given.
        for (String expected : new String[]{"Server: localhost", "User name: rates@mail.example", "Password: ***<br>",
                "Error: Authentication failed", "Purpose of use: rate plan upload"}) {
            assertTrue(content.contains(expected), content);
        }
        assertEquals(1, MailTestSupport.queryLong("SELECT COUNT(*) FROM systemAlertHistory"));
        // Status 1 shows the alert went through the SMTP path and was recorded as sent.
        assertEquals(1, MailTestSupport.queryLong(LAST_STATUS));
    }

    @Test
    void anAlertTheMailServerRefusesIsRecordedAsFailed() throws Exception {
        EmailProcessor reader = pop3Reader();
        // Sending now fails, yet the alert row is still written and ends with status 2.
        MailTestSupport.useMailServer(MailTestSupport.CLOSED_PORT);

        EmailProcessorUtils.sendNotificationForEmailMailAccessError(reader, "Authentication failed");

        assertEquals(2, MailTestSupport.queryLong(LAST_STATUS));
    }
}
