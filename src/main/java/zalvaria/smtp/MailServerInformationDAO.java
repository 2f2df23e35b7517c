/*
 * Reads the mail server settings from the vbMailServerInformation table into a
 * MailServerInformationDTO. The connection comes from the shared DatabaseManager and is always
 * handed back, with the statement, through DatabaseUtil in the finally block.
 */
package zalvaria.smtp;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.DatabaseUtil;

public class MailServerInformationDAO {

    static Logger logger = LoggerFactory.getLogger(MailServerInformationDAO.class.getName());
    public MailServerInformationDAO() {
    }

    /**
     * Returns null both when the table is empty and when any step throws, so callers cannot tell
     * the two cases apart. Only the first row is read if there are several.
     */
    public MailServerInformationDTO getEmailServerInfo() {
        MailServerInformationDTO dto = null;
        Connection connection = null;
        Statement stmt = null;

        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            String sql = "SELECT * FROM vbMailServerInformation";
            ResultSet resultSet = stmt.executeQuery(sql);

            if (resultSet.next()) {
                dto = new MailServerInformationDTO();
                dto.setMailServer(resultSet.getString("msMailServer"));
                dto.setFromAddress(resultSet.getString("msFrom"));
                dto.setMailServerPort(resultSet.getString("msMailSeverPort"));
                // By JDBC rules getBoolean maps SQL NULL to false, and getInt below maps it to 0,
                // so a NULL incoming port arrives as port 0.
                dto.setAuthFromServerChk(resultSet.getBoolean("msNeedAuthFromMailServer"));
                dto.setAuthEmailAddress(resultSet.getString("msAuthEmailAddress"));
                dto.setAuthEmailPass(resultSet.getString("msAuthEmailPassword"));
                dto.setTlsRequired(resultSet.getBoolean("msTlsRequired"));
                dto.setMailServerIncomingPort(resultSet.getInt("msMailServerIncomingPort"));
            }
            resultSet.close();

        } catch (Exception exception) {
            // The error is logged here rather than thrown, and the null return is the only signal
            // the caller gets.
            logger.error("Error while getting email server information:", exception);
            return null;
        } finally {
            DatabaseUtil.closeDbRelatedConnection(connection, stmt);
        }

        return dto;
    }

}
