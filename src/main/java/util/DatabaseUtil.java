/*
 * Closes JDBC resources in one call from finally blocks, so each caller needs no nested try
 * blocks. Resources are closed in reverse of the order given.
 */
package util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseUtil {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseUtil.class);

    /**
     * Closes what it is given, last first: (connection, statement[, resultSet]). Nulls are passed
     * over and a failure to close is only logged.
     */
    public static void closeDbRelatedConnection(AutoCloseable... resources) {
        // Walking backwards closes a result set before its statement and the statement before its
        // connection. One failed close does not stop the rest.
        for (int i = resources.length - 1; i >= 0; i--) {
            if (resources[i] == null) {
                continue;
            }
            try {
                resources[i].close();
            } catch (Exception e) {
                logger.debug("Exception while closing {}:", resources[i], e);
            }
        }
    }
}
