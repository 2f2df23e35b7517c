/*
 * One short run of the mail module as the rest of the back end uses it, against the services that
 * example/start-services starts. It is no test: it prints what each job answers.
 */
import com.reve.db.manager.DatabaseManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import systemalert.SystemAlertHistoryDTO;
import zalvaria.EmailCustomDTO;
import zalvaria.MailReadResponse;
import zalvaria.microsoftgraph.MicrosoftGraphProcessor;
import zalvaria.pop3smtp.POP3SMTPProcessor;

public class MailExample {

    public static void main(String[] args) throws Exception {
        // Clears vbMailServerInformation and writes a single row, so the mail server settings read
        // later come only from this row. The try block closes the connection before any mail job
        // starts.
        try (Connection connection = DatabaseManager.getInstance().getConnection()) {
            connection.createStatement().executeUpdate("DELETE FROM vbMailServerInformation");
            PreparedStatement ps = connection.prepareStatement("INSERT INTO vbMailServerInformation (msMailServer, msFrom,"
                    + " msMailSeverPort, msNeedAuthFromMailServer, msAuthEmailAddress, msAuthEmailPassword, msTlsRequired,"
                    + " msMailServerIncomingPort) VALUES (?, ?, ?, 1, ?, ?, 0, ?)");
            Object[] values = {"localhost", "sender@mail.example", "3025", "sender@mail.example", "secret", 3995};
            // JDBC parameters count from 1, hence i + 1. setObject keeps each value's Java type,
            // so the third value goes in as text and the sixth as a number, while
            // msNeedAuthFromMailServer and msTlsRequired are fixed in the SQL.
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
        // createDirectories does not fail when the folder already exists, so the run can be
        // repeated. The file written here is the attachment that both send jobs use.
        Path dir = Files.createDirectories(Path.of("target", "example"));
        Path report = Files.writeString(dir.resolve("rates.pdf"), "%PDF example rates");

        SystemAlertHistoryDTO alert = new SystemAlertHistoryDTO();
        alert.setMailToList("reader@mail.example");
        alert.setMailSubject("New rates");
        alert.setMailContent("<p>The new <b>rates</b> are attached.</p>");
        alert.setMailAttachments(report.toString());
        print("SMTP send", new POP3SMTPProcessor("example alert").sendMail(alert).getStatus());
        // The six-argument constructor builds a reader of at most 10 unread mails that saves only
        // pdf attachments, under target/example/pop3.
        print("POP3S read", new POP3SMTPProcessor(10, dir.resolve("pop3").toString(), List.of("pdf"), "example",
                "reader@mail.example", "secret").getUnreadTopCountMails());

        // The same alert object is reused, so subject, HTML content and attachment path carry over
        // and only the recipient changes.
        alert.setMailToList("graph.reader@mail.example");
        MicrosoftGraphProcessor graphSender = new MicrosoftGraphProcessor("tenant", "client", "secret",
                "graph.sender@mail.example", 10, dir.resolve("graph").toString(), List.of("pdf"), "example");
        print("Graph send", graphSender.sendMail(alert).getStatus());
        MicrosoftGraphProcessor graphReader = new MicrosoftGraphProcessor("tenant", "client", "secret",
                "graph.reader@mail.example", 10, dir.resolve("graph").toString(), List.of("pdf"), "example");
        MailReadResponse read = graphReader.getUnreadTopCountMails();
        print("Graph read", read);
        // Each read mail's message ID goes back to the same reader that returned it, to be marked
        // read.
        for (Object mail : read.getEmailList()) {
            graphReader.updateReadStatus(((EmailCustomDTO) mail).getMessageID());
        }
        System.exit(0);
    }

    private static void print(String job, int status) {
        System.out.println(job + ": " + status);
    }

    /**
     * The email list holds Object, so each entry is cast. A mail whose attachment was not saved
     * prints an empty path.
     */
    private static void print(String job, MailReadResponse response) {
        print(job, response.getStatus());
        for (Object mail : response.getEmailList()) {
            EmailCustomDTO dto = (EmailCustomDTO) mail;
            System.out.println("  from " + dto.getFromAddress() + ", \"" + dto.getSubject() + "\", body \""
                    + dto.getEmailBody().trim() + "\", attachment saved as " + dto.getFilePath());
        }
    }
}
