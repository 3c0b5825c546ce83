// Stand-in for the platform's DB: raw SQL handed on to one in-memory H2 database per JVM, created
// with the schema file sql/schema.sql. genLongId uses the store's one id generator. SQL run
// inside a TX (kd.bos.db.tx) commits or rolls back with it: each TX level is an H2 savepoint.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.LinkedHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.orm.MemoryStore;

/**
 * Every DBRoute argument is ignored here: all statements and queries run on the one H2 connection,
 * whereas the platform's DB sends each one to the database that its route names.
 */
public class DB {
    private static Connection conn;
    private static final Deque<Savepoint> SAVEPOINTS = new ArrayDeque<>();

    static {
        TX.addListener(new TX.Listener() {
            public void begin(boolean requiresNew) {
                synchronized (DB.class) {
                    try {
                        connection().setAutoCommit(false);
                        SAVEPOINTS.push(conn.setSavepoint());
                    } catch (SQLException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }

            public void commit() {
                end(false);
            }

            public void rollback() {
                end(true);
            }
        });
    }

    private static synchronized void end(boolean rollback) {
        if (SAVEPOINTS.isEmpty()) {
            return;
        }
        try {
            Savepoint sp = SAVEPOINTS.pop();
            if (rollback) {
                conn.rollback(sp);
            }
            if (SAVEPOINTS.isEmpty()) {
                conn.commit();
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection, with the schema loaded on first use. */
    public static synchronized Connection connection() {
        try {
            if (conn == null) {
                conn = DriverManager.getConnection("jdbc:h2:mem:taxc;DB_CLOSE_DELAY=-1");
                try (Statement s = conn.createStatement()) {
                    s.execute("RUNSCRIPT FROM 'classpath:sql/schema.sql'");
                }
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table and loads the schema anew (tests start from an empty database). */
    public static synchronized void reset() {
        try (Statement s = connection().createStatement()) {
            s.execute("DROP ALL OBJECTS");
            s.execute("RUNSCRIPT FROM 'classpath:sql/schema.sql'");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The table name is ignored: every id comes from the single MemoryStore generator, whereas the
     * platform's DB generates ids for the table it is given.
     */
    public static long genLongId(String entityOrTable) {
        return MemoryStore.newId();
    }

    public static boolean exitsTable(DBRoute route, String table) {
        synchronized (DB.class) {
            try (ResultSet rs = connection().getMetaData().getTables(null, null, table.toUpperCase(Locale.ROOT), null)) {
                return rs.next();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String name, DBRoute route, String sql) {
        return queryDataSet(name, route, sql, new Object[0]);
    }

    public static synchronized DataSet queryDataSet(String name, DBRoute route, String sql, Object[] params) {
        List<String> columns = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    columns.add(md.getColumnLabel(i));
                }
                while (rs.next()) {
                    Object[] row = new Object[columns.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return new DataSet(columns, rows);
    }

    /** Rows as maps whose keys (the column labels) are read case-insensitively. */
    public static List<Map<String, Object>> query(DBRoute route, String sql, Object... params) {
        DataSet ds = queryDataSet("query", route, sql, params);
        List<Map<String, Object>> rows = new ArrayList<>();
        while (ds.hasNext()) {
            Row r = ds.next();
            Map<String, Object> row = new CaseInsensitiveRow();
            for (int i = 0; i < ds.getColumns().size(); i++) {
                row.put(ds.getColumns().get(i), r.get(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /** A row map in column order whose keys are read case-insensitively. */
    private static final class CaseInsensitiveRow extends LinkedHashMap<String, Object> {
        private static Object up(Object k) {
            return k instanceof String ? ((String) k).toUpperCase(Locale.ROOT) : k;
        }

        public Object put(String k, Object v) {
            return super.put((String) up(k), v);
        }

        public Object get(Object k) {
            return super.get(up(k));
        }

        public Object getOrDefault(Object k, Object d) {
            return super.getOrDefault(up(k), d);
        }

        public boolean containsKey(Object k) {
            return super.containsKey(up(k));
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }
}
