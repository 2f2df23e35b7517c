package zalvaria.microsoftgraph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GraphStandIn;
import systemalert.SystemAlertHistoryDTO;
import zalvaria.EmailCustomDTO;
import zalvaria.MailReadResponse;

/**
 * MicrosoftGraphProcessor against the stand-in for the Graph and sign-in servers, reached through the
 * proxy and trust store that surefire's argLine names.
 */
class MicrosoftGraphProcessorTest {

    private static GraphStandIn standIn;

    @TempDir
    Path dir;

    @BeforeAll
    static void startStandIn() throws Exception {
        // The proxy port and trust store must be the ones the JVM's HTTPS clients already use, so
        // the processor's calls to the Graph and sign-in hosts are tunnelled to this server and
        // its certificate is trusted.
        standIn = GraphStandIn.start(Integer.getInteger("https.proxyPort"), System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword"));
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.stop();
    }

    private MicrosoftGraphProcessor processor(String user) {
        return new MicrosoftGraphProcessor("tenant", "client", "secret", user, 10, dir.toString(), List.of("pdf"), "rate plan");
    }

    private static SystemAlertHistoryDTO mail(String to, String subject, String attachment) {
        SystemAlertHistoryDTO mail = new SystemAlertHistoryDTO();
        mail.setMailToList(to);
        mail.setMailSubject(subject);
        // The HTML body is expected back as text: "<p>See <b>Rates</b></p>" comes out as "See
        // Rates".
        mail.setMailContent("<p>See <b>" + subject + "</b></p>");
        mail.setMailAttachments(attachment);
        return mail;
    }

    @Test
    void aMailSentByOneUserIsReadByAnotherAndMarkedRead() throws Exception {
        Path file = Files.writeString(dir.resolve("rates.pdf"), "%PDF");
        MicrosoftGraphProcessor sender = processor("sender@mail.example");
        assertEquals(200, sender.sendMail(mail("reader@mail.example", "Plain", null)).getStatus());
        SystemAlertHistoryDTO customerAlert = mail("reader@mail.example", "Rates", file.toString());
        customerAlert.setAlertAccountID(7L);
        assertEquals(200, sender.sendMail(customerAlert).getStatus());
        MicrosoftGraphProcessor reader = processor("reader@mail.example");

        MailReadResponse response = reader.getUnreadTopCountMails();

        assertEquals(200, response.getStatus());
        assertEquals(1, response.getEmailList().size());
        EmailCustomDTO rates = (EmailCustomDTO) response.getEmailList().get(0);
        assertEquals("Rates", rates.getSubject());
        assertEquals("sender@mail.example", rates.getFromAddress());
        assertEquals("See Rates", rates.getEmailBody());
        // dateTimeReceived is in milliseconds and the saved name starts with whole seconds; for
        // example, 5000123 ms gives 5000_rates.pdf.
        Path saved = dir.resolve(rates.getDateTimeReceived() / 1000 + "_rates.pdf");
        assertEquals(saved.toAbsolutePath().toString(), rates.getFilePath());
        assertArrayEquals("%PDF".getBytes(), Files.readAllBytes(saved));

        assertEquals(1, processor("alert.copy@mail.example").getUnreadTopCountMails().getEmailList().size());

        reader.updateReadStatus(rates.getMessageID());
        // After updateReadStatus, the mail is expected to be gone from the next unread query.
        assertTrue(reader.getUnreadTopCountMails().getEmailList().isEmpty());
    }

    @Test
    void anItemAttachmentIsSkippedAndAFileIsSavedInTheFolderUnderItsOwnName() throws Exception {
        standIn.deliver("sender@mail.example", "reader@mail.example", "{\"subject\": \"Odd\", \"attachments\": ["
                + "{\"@odata.type\": \"#microsoft.graph.itemAttachment\", \"name\": \"forwarded.pdf\"},"
                + "{\"@odata.type\": \"#microsoft.graph.fileAttachment\", \"name\": \"reports/rates.pdf\", \"contentBytes\": \"JVBERg==\"}]}");
        // The test does not create the folder "in", so the processor must create it before saving.
        MicrosoftGraphProcessor reader = new MicrosoftGraphProcessor("tenant", "client", "secret", "reader@mail.example", 10,
                dir.resolve("in").toString(), List.of("pdf"), "rate plan");

        MailReadResponse response = reader.getUnreadTopCountMails();

        assertEquals(1, response.getEmailList().size());
        EmailCustomDTO odd = (EmailCustomDTO) response.getEmailList().get(0);
        // The item attachment has no content and is skipped, and the directory part of
        // "reports/rates.pdf" is dropped, so the file lands directly in "in".
        Path saved = dir.resolve("in").resolve(odd.getDateTimeReceived() / 1000 + "_rates.pdf");
        assertEquals(saved.toAbsolutePath().toString(), odd.getFilePath());
        // The saved bytes must equal the base64-decoded contentBytes.
        assertArrayEquals("%PDF".getBytes(), Files.readAllBytes(saved));
    }

    @Test
    void aToListWithNoValidAddressIsRefused() {
        // With no valid address in the To list, sendMail is expected to report status 404.
        assertEquals(404, processor("sender@mail.example").sendMail(mail("not-an-address", "Rates", null)).getStatus());
    }
}
