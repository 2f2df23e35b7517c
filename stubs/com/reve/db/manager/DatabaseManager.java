/*
 * Stand-in for the back end's database manager, which is outside code that is not served.
 * getInstance().getConnection() opens a plain JDBC connection to MariaDB. URL, user and password
 * come from the system properties db.url, db.user and db.password; the defaults match the
 * database that .ci/run creates on this machine.
 */
package com.reve.db.manager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseManager {

    private static final DatabaseManager instance = new DatabaseManager();

    public static DatabaseManager getInstance() {
        return instance;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(
                System.getProperty("db.url", "jdbc:mariadb://localhost:3306/zalvaria"),
                System.getProperty("db.user", "zalvaria"),
                System.getProperty("db.password", "zalvaria"));
    }
}
