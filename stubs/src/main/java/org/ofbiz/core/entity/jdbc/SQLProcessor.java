// Stand-in for OFBiz's SQLProcessor class, as bundled with Jira (not served by any registry).
package org.ofbiz.core.entity.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/** Runs SQL on the data source that the host registered under a helper name. */
public class SQLProcessor {
    private static final Map<String, DataSource> DATA_SOURCES = new ConcurrentHashMap<>();

    private final String helperName;
    private Connection connection;
    private Statement statement;

    public SQLProcessor(String helperName) {
        this.helperName = helperName;
    }

    public static void registerDataSource(String helperName, DataSource dataSource) {
        DATA_SOURCES.put(helperName, dataSource);
    }

    public Connection getConnection() throws SQLException {
        if (connection == null) {
            // Data sources come only from registerDataSource here, whereas OFBiz resolves the
            // helper's data source from its entity engine configuration.
            DataSource dataSource = DATA_SOURCES.get(helperName);
            if (dataSource == null) {
                throw new SQLException("No data source named " + helperName);
            }
            connection = dataSource.getConnection();
        }
        return connection;
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        statement = getConnection().createStatement();
        return statement.executeQuery(sql);
    }

    public void close() throws SQLException {
        if (statement != null) {
            statement.close();
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
