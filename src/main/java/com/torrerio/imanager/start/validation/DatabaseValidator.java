/*
 * Passes when a JDBC connection can be opened with the configured driver, URL and credentials,
 * closing it straight away. A missing driver class or a refused connection surfaces as an
 * exception, which the inherited retry loop logs and retries.
 */
package com.torrerio.imanager.start.validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * 数据库连接验证
 *
 */
public class DatabaseValidator extends AbstractValidator {
    private String displayName = "database connection";

    private String driverClass;
    private String jdbcUrl;
    private String user;
    private String password;

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean process() throws ClassNotFoundException, SQLException {
        Connection connection = null;
        try {
            // Loading the driver class by name lets it register with DriverManager before
            // getConnection looks for it.
            Class.forName(driverClass);
            connection = DriverManager.getConnection(jdbcUrl, user, password);
            return true;
        } finally {
            if (connection != null)
                connection.close();
        }
    }

    @Override
    public String getName() {
        // A JDBC URL without a literal IP shows as "null" here, because java.net.URL rejects the
        // jdbc scheme.
        return displayName + "(" + getIPAndPort(jdbcUrl) + ")";
    }

}
