/*
 * Checks both mail processors, POP3SMTPProcessor and SMTPProcessor, with the same cases run once
 * per kind. Sending goes to several addresses with the BCC rule and either a file or a blob.
 * Reading covers the count limit, attachment filtering, login failure and marking mails read, plus
 * the DAO's server row. The GreenMail server and the helpers come from MailTestSupport.
 */
package zalvaria;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.sql.rowset.serial.SerialBlob;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import systemalert.SystemAlertHistoryDTO;
import zalvaria.pop3smtp.MailServerInformationDAO;
import zalvaria.pop3smtp.MailServerInformationDTO;
import zalvaria.pop3smtp.POP3SMTPProcessor;
import zalvaria.smtp.SMTPProcessor;

/**
 * The three jobs of POP3SMTPProcessor and SMTPProcessor against GreenMail.
 */
class MailServerProcessorsTest extends MailTestSupport {

    private static final String POP3SMTP = "pop3smtp";
    private static final String READER = "reader@mail.example";
    /**
     * The address the tests expect to get a blind copy of customer alerts only.
     */
    private static final String BCC = "alert.copy@mail.example";

    @TempDir
    Path dir;

    /**
     * Creates the reader's mailbox before each test, with the address as login and PASSWORD as
     * password.
     */
    @BeforeEach
    void addReader() {
        greenMail.setUser(READER, READER, PASSWORD);
    }

    private static EmailProcessor sender(String kind) {
        return POP3SMTP.equals(kind) ? new POP3SMTPProcessor("alerts") : new SMTPProcessor("alerts");
    }

    /**
     * Both readers use a count of 3 and allow only pdf, so the read tests depend on these values.
     */
    private EmailProcessor reader(String kind, String password) {
        List<String> allowed = List.of("pdf");
        return POP3SMTP.equals(kind) ? new POP3SMTPProcessor(3, dir.toString(), allowed, "rate plan", READER, password)
                : new SMTPProcessor(3, dir.toString(), allowed, "rate plan", READER, password);
    }

    private static SystemAlertHistoryDTO alert(String toList, String attachment) {
        SystemAlertHistoryDTO alert = new SystemAlertHistoryDTO();
        alert.setMailToList(toList);
        alert.setMailSubject("Rates");
        alert.setMailContent("<b>New rates</b>");
        alert.setMailAttachments(attachment);
        return alert;
    }

    /**
     * Expects exactly one mail: an HTML body part first, then the attachment with the given name
     * and content.
     */
    private static void assertReceived(String address, String fileName, String fileContent) throws Exception {
        List<MimeMessage> received = MailTestSupport.mailbox(address);
        assertEquals(1, received.size(), address);
        assertEquals("Rates", received.get(0).getSubject());
        MimeMultipart parts = (MimeMultipart) received.get(0).getContent();
        assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
        assertEquals("<b>New rates</b>", parts.getBodyPart(0).getContent());
        assertEquals(fileName, parts.getBodyPart(1).getFileName());
        assertEquals(fileContent, GreenMailUtil.getBody(parts.getBodyPart(1)));
    }

    @Test
    void daoReadsTheMailServerRow() {
        MailServerInformationDTO dto = new MailServerInformationDAO().getEmailServerInfo();
        assertEquals("localhost", dto.getMailServer());
        // The outgoing port comes back as text while the incoming port is an int.
        assertEquals(String.valueOf(ServerSetupTest.SMTP.getPort()), dto.getMailServerPort());
        assertEquals(ServerSetupTest.POP3S.getPort(), dto.getMailServerIncomingPort());
        assertTrue(dto.isAuthFromServerChk());
        assertFalse(dto.isTlsRequired());
        assertEquals(PASSWORD, dto.getAuthEmailPass());
    }

    @ParameterizedTest
    @ValueSource(strings = {POP3SMTP, "smtp"})
    void sendsACustomerAlertWithAFileToEachValidAddressAndTheBccList(String kind) throws Exception {
        Path file = Files.writeString(dir.resolve("report.csv"), "a,b");
        // The invalid entry is skipped, and the two valid addresses still get the mail with status
        // 200.
        SystemAlertHistoryDTO alert = alert("one@mail.example, two@mail.example, not-an-address", file.toString());
        // Any account other than the default -1 makes this a customer alert, so the BCC address
        // must also receive it.
        alert.setAlertAccountID(7L);

        assertEquals(200, sender(kind).sendMail(alert).getStatus());

        for (String address : new String[]{"one@mail.example", "two@mail.example", BCC}) {
            assertReceived(address, "report.csv", "a,b");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {POP3SMTP, "smtp"})
    void sendsAnAdminAlertWithItsBlobAndNoBcc(String kind) throws Exception {
        // "rates.csv" is only the attachment's name here. Its content comes from the blob, and
        // with the default account -1 no BCC is sent.
        SystemAlertHistoryDTO alert = alert("one@mail.example", "rates.csv");
        alert.setMailAttachmentsBlob(new SerialBlob("x,y".getBytes()));

        assertEquals(200, sender(kind).sendMail(alert).getStatus());

        assertReceived("one@mail.example", "rates.csv", "x,y");
        assertEquals(0, MailTestSupport.mailbox(BCC).size());
    }

    @ParameterizedTest
    @ValueSource(strings = {POP3SMTP, "smtp"})
    void refusesAToListWithNoValidAddress(String kind) {
        // With no valid address at all, the status is 404 and nothing reaches the server.
        assertEquals(404, sender(kind).sendMail(alert("not-an-address", null)).getStatus());
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @ParameterizedTest
    @ValueSource(strings = {POP3SMTP, "smtp"})
    void readsAtMostCountMultipartMailsAndSavesOnlyAllowedAttachments(String kind) throws Exception {
        // Four mails in order. With a count of 3, Later is the fourth and is never read, and the
        // plain text Hello is not returned, so only Rates and Tool come back.
        GreenMailUtil.sendTextEmail(READER, SENDER, "Hello", "no attachment", ServerSetupTest.SMTP);
        GreenMailUtil.sendAttachmentEmail(READER, SENDER, "Rates", "see the rates", "%PDF".getBytes(), "application/pdf",
                "rates.pdf", "rates", ServerSetupTest.SMTP);
        GreenMailUtil.sendAttachmentEmail(READER, SENDER, "Tool", "a tool", new byte[]{1}, "application/octet-stream",
                "tool.exe", "tool", ServerSetupTest.SMTP);
        GreenMailUtil.sendAttachmentEmail(READER, SENDER, "Later", "past the count", "%PDF".getBytes(), "application/pdf",
                "later.pdf", "later", ServerSetupTest.SMTP);

        MailReadResponse response = reader(kind, PASSWORD).getUnreadTopCountMails();

        assertEquals(200, response.getStatus());
        assertEquals(2, response.getEmailList().size());
        EmailCustomDTO rates = (EmailCustomDTO) response.getEmailList().get(0);
        assertEquals("Rates", rates.getSubject());
        assertEquals(SENDER, rates.getFromAddress());
        assertTrue(rates.getEmailBody().contains("see the rates"));
        // A receive time of 5000 would give dir/5_rates.pdf.
        assertEquals(dir + "/" + rates.getDateTimeReceived() / 1000 + "_rates.pdf", rates.getFilePath());
        assertArrayEquals("%PDF".getBytes(), Files.readAllBytes(Path.of(rates.getFilePath())));
        EmailCustomDTO tool = (EmailCustomDTO) response.getEmailList().get(1);
        assertEquals("Tool", tool.getSubject());
        // tool.exe is not an allowed type: the mail is still returned, but its file path is empty.
        assertEquals("", tool.getFilePath());
    }

    @ParameterizedTest
    @ValueSource(strings = {POP3SMTP, "smtp"})
    void aWrongPasswordGivesTheServersMessage(String kind) {
        MailReadResponse response = reader(kind, "wrong").getUnreadTopCountMails();

        assertEquals(500, response.getStatus());
        assertTrue(response.getMessage().contains("Authentication failed"), response.getMessage());
    }

    @ParameterizedTest
    @ValueSource(strings = {POP3SMTP, "smtp"})
    void mailsMarkedReadAreNotReadAgain(String kind) throws Exception {
        for (String subject : new String[]{"A", "B", "C"}) {
            GreenMailUtil.sendAttachmentEmail(READER, SENDER, subject, "rates", "%PDF".getBytes(), "application/pdf",
                    "rates.pdf", "rates", ServerSetupTest.SMTP);
        }
        // The same reader is used for both reads, with two of the three mails marked read in
        // between, so only C is still unread.
        EmailProcessor reader = reader(kind, PASSWORD);
        List<Object> mails = reader.getUnreadTopCountMails().getEmailList();

        reader.updateReadStatus(((EmailCustomDTO) mails.get(0)).getMessageID());
        reader.updateReadStatus(((EmailCustomDTO) mails.get(1)).getMessageID());

        List<Object> unread = reader.getUnreadTopCountMails().getEmailList();
        assertEquals(1, unread.size());
        assertEquals("C", ((EmailCustomDTO) unread.get(0)).getSubject());
    }
}
