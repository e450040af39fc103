// Stands in for the host platform's database access: plain JDBC with bound parameters. A route's
// URL is the system property db.<route>.url; by default an in-memory H2 database that runs the
// route's schema sql/<route>.sql on connect.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class DB {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection conn = connect(route); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection conn = connect(route); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Object[] values : params) {
                bind(ps, values);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection connect(DBRoute route) throws SQLException {
        String name = route.getRouteKey();
        String defaultUrl = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:sql/" + name + ".sql'";
        return DriverManager.getConnection(System.getProperty("db." + name + ".url", defaultUrl));
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }
}
