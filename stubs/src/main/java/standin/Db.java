// Stand-in host: the H2 database in the home, shared by Jira's tables, ActiveObjects and SQLProcessor("defaultDS").
package standin;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;

public class Db {
    public interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }

    final String url;
    final JdbcDataSource dataSource = new JdbcDataSource();
    private final Connection keepOpen;

    Db(Path home) throws SQLException {
        // The database is always this H2 file under the home, with fixed credentials, whereas Jira
        // takes its database settings from dbconfig.xml in its home.
        url = "jdbc:h2:file:" + home.resolve("database").resolve("jiradb").toAbsolutePath();
        dataSource.setURL(url);
        dataSource.setUser("sa");
        dataSource.setPassword("");
        keepOpen = dataSource.getConnection();
    }

    Connection connection() {
        return keepOpen;
    }

    public <T> List<T> query(String sql, Row<T> row, Object... values) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = prepare(connection, sql, values, false);
             ResultSet rs = statement.executeQuery()) {
            List<T> result = new ArrayList<>();
            while (rs.next()) {
                result.add(row.map(rs));
            }
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T> T first(String sql, Row<T> row, Object... values) {
        List<T> result = query(sql, row, values);
        return result.isEmpty() ? null : result.get(0);
    }

    public int update(String sql, Object... values) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = prepare(connection, sql, values, false)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs an insert and answers the generated id. */
    public long insert(String sql, Object... values) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = prepare(connection, sql, values, true)) {
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] values, boolean keys) throws SQLException {
        PreparedStatement statement = keys ? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    void close() throws SQLException {
        keepOpen.close();
    }
}
