/*
 * Base class for mail tests: a GreenMail server with SMTP and POP3S runs once per test class, and
 * a single login serves as both the mail server row's sender and its authentication account.
 * Before each test, all mailboxes are emptied and the vbMailServerInformation table is rewritten
 * to point at GreenMail's SMTP port. A test may therefore repoint it with useMailServer without
 * affecting the next one. Tests read what arrived through mailbox, and use execute and queryLong
 * for other rows, each call opening a fresh connection from DatabaseManager.
 */
package zalvaria;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * GreenMail (SMTP on 3025, POP3S on 3995 with the stubs/ keystore), started for each test class that
 * extends this one, and the MariaDB rows the tests need.
 */
public abstract class MailTestSupport {

    public static final String SENDER = "sender@mail.example";
    public static final String PASSWORD = "abcdefg";
    public static final int CLOSED_PORT = 1;

    protected static GreenMail greenMail;

    @BeforeAll
    static void startGreenMail() {
        greenMail = new GreenMail(new ServerSetup[]{ServerSetupTest.SMTP, ServerSetupTest.POP3S});
        greenMail.start();
        // Creates the account that both the mail server row's SMTP authentication and the POP3S
        // login use.
        greenMail.setUser(SENDER, SENDER, PASSWORD);
    }

    @AfterAll
    static void stopGreenMail() {
        greenMail.stop();
    }

    @BeforeEach
    void emptyMailboxesAndUseGreenMail() throws Exception {
        greenMail.purgeEmailFromAllMailboxes();
        useMailServer(ServerSetupTest.SMTP.getPort());
    }

    /**
     * The mails in the GreenMail inbox of the address; none when it has no mailbox.
     */
    public static List<MimeMessage> mailbox(String address) throws Exception {
        List<MimeMessage> mails = new ArrayList<>();
        GreenMailUser user = greenMail.getUserManager().getUserByEmail(address);
        if (user != null) {
            for (StoredMessage stored : greenMail.getManagers().getImapHostManager().getInbox(user).getMessages()) {
                mails.add(stored.getMimeMessage());
            }
        }
        return mails;
    }

    /**
     * Makes the one vbMailServerInformation row point at this machine's GreenMail, SMTP at smtpPort.
     */
    public static void useMailServer(int smtpPort) throws SQLException {
        execute("DELETE FROM vbMailServerInformation");
        // The old row is deleted first so exactly one row remains; authentication is on, TLS is
        // off, the SMTP port is bound as a string and the incoming port is always the POP3S one.
        execute("INSERT INTO vbMailServerInformation (msMailServer, msFrom, msMailSeverPort, msNeedAuthFromMailServer,"
                + " msAuthEmailAddress, msAuthEmailPassword, msTlsRequired, msMailServerIncomingPort) VALUES (?, ?, ?, 1, ?, ?, 0, ?)",
                "localhost", SENDER, String.valueOf(smtpPort), SENDER, PASSWORD, ServerSetupTest.POP3S.getPort());
    }

    public static void execute(String sql, Object... params) throws SQLException {
        try (Connection connection = DatabaseManager.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] fills the first placeholder.
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    public static long queryLong(String sql) throws SQLException {
        try (Connection connection = DatabaseManager.getInstance().getConnection();
             ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            // Only the first column of the first row is read, so SQL such as SELECT COUNT(*) FROM
            // t gives the count.
            resultSet.next();
            return resultSet.getLong(1);
        }
    }
}
