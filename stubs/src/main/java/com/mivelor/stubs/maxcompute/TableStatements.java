/*
 * Statements are matched against these patterns before SQLite sees them. Each version is a full
 * copy of the table in its own standin_version_<lsn> table. The LSN is one past the highest in
 * standin_history, so all tables behind one connection share a single LSN sequence.
 */
package com.mivelor.stubs.maxcompute;

/*
 * Part of the MaxCompute stand-in: the table statements SQLite lacks. Each write of a table keeps a copy
 * of its rows as a version with its own LSN; SHOW HISTORY FOR TABLE lists them, RESTORE TABLE ... TO LSN
 * puts one back, CREATE SNAPSHOT TABLE ... CLONE copies a table (its LIFECYCLE is dropped, as for other
 * tables). GRANT and REVOKE ... ON TABLE store the privileges that SHOW GRANTS ON TABLE lists.
 */

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TableStatements {
    private static final String NAME = "(`[^`]+`(?:\\.`[^`]+`)*|[\\w.]+)";
    private static final Pattern HISTORY = Pattern.compile("(?is)SHOW\\s+HISTORY\\s+FOR\\s+TABLE\\s+" + NAME + ".*");
    private static final Pattern RESTORE = Pattern.compile(
            "(?is)RESTORE\\s+TABLE\\s+" + NAME + "\\s+TO\\s+LSN\\s+'?(\\d+)'?\\s*");
    private static final Pattern CLONE = Pattern.compile(
            "(?is)CREATE\\s+SNAPSHOT\\s+TABLE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?" + NAME + "\\s+CLONE\\s+" + NAME + "(?:\\s+LIFECYCLE\\s+\\d+)?\\s*");
    private static final Pattern GRANT = Pattern.compile(
            "(?is)(GRANT|REVOKE)\\s+(.+?)\\s+ON\\s+TABLE\\s+" + NAME + "\\s+(?:TO|FROM)\\s+(?:USER\\s+|ROLE\\s+)?(\\S+)\\s*");
    private static final Pattern SHOW_GRANTS = Pattern.compile("(?is)SHOW\\s+GRANTS\\s+ON\\s+TABLE\\s+" + NAME + "\\s*");

    private TableStatements() {
    }

    static void createTables(Statement st) throws SQLException {
        st.execute("CREATE TABLE IF NOT EXISTS standin_history (lsn INTEGER PRIMARY KEY, table_name TEXT, "
                + "time INTEGER, operation TEXT)");
        st.execute("CREATE TABLE IF NOT EXISTS standin_grant (table_name TEXT, principal TEXT, privileges TEXT, "
                + "PRIMARY KEY (table_name, principal))");
    }

    private static void requireTable(Connection c, String table) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM pragma_table_info(?)")) {
            ps.setString(1, table);
            if (!ps.executeQuery().next()) throw new OdpsCatalog.NotFound("Table not found: " + table);
        }
    }

    /** Runs the statement when it is one of these; false leaves it to SQLite. */
    static boolean execute(Connection c, OdpsCatalog.Instance instance, String sql) throws SQLException {
        Matcher m;
        if ((m = HISTORY.matcher(sql)).matches()) {
            instance.text = history(c, OdpsCatalog.bareName(m.group(1)));
        } else if ((m = RESTORE.matcher(sql)).matches()) {
            restore(c, OdpsCatalog.bareName(m.group(1)), Long.parseLong(m.group(2)));
        } else if ((m = CLONE.matcher(sql)).matches()) {
            clone(c, OdpsCatalog.bareName(m.group(3)), OdpsCatalog.bareName(m.group(2)), m.group(1) != null);
        } else if ((m = GRANT.matcher(sql)).matches()) {
            grant(c, OdpsCatalog.bareName(m.group(3)), m.group(4), m.group(2), "GRANT".equalsIgnoreCase(m.group(1)));
        } else if ((m = SHOW_GRANTS.matcher(sql)).matches()) {
            showGrants(c, instance, OdpsCatalog.bareName(m.group(1)));
        } else {
            return false;
        }
        return true;
    }

    /** Keeps the table's rows, as they are after a write, as its next version. */
    static void recordVersion(Connection c, String table, String operation) throws SQLException {
        long lsn;
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(lsn), 0) + 1 FROM standin_history")) {
            lsn = rs.getLong(1);
        }
        try (Statement st = c.createStatement()) {
            st.execute("CREATE TABLE standin_version_" + lsn + " AS SELECT * FROM \"" + table + '"');
        }
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO standin_history (lsn, table_name, time, operation) VALUES (?, ?, ?, ?)")) {
            ps.setLong(1, lsn);
            ps.setString(2, table);
            ps.setLong(3, System.currentTimeMillis());
            ps.setString(4, operation);
            ps.executeUpdate();
        }
    }

    /** Drops a dropped table's versions and grants. */
    static void forget(Connection c, String table) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (long lsn : versions(c, table)) st.execute("DROP TABLE IF EXISTS standin_version_" + lsn);
        }
        for (String meta : List.of("standin_history", "standin_grant")) {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + meta + " WHERE table_name = ?")) {
                ps.setString(1, table);
                ps.executeUpdate();
            }
        }
    }

    private static List<Long> versions(Connection c, String table) throws SQLException {
        List<Long> lsns = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT lsn FROM standin_history WHERE table_name = ? ORDER BY lsn")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) lsns.add(rs.getLong(1));
            }
        }
        return lsns;
    }

    /** The versions, oldest first, as tab-separated text under a header line. */
    private static String history(Connection c, String table) throws SQLException {
        requireTable(c, table);
        StringBuilder out = new StringBuilder("ObjectType\tObjectName\tLSN\tTime\tOperation\n");
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT lsn, time, operation FROM standin_history WHERE table_name = ? ORDER BY lsn")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.append("TABLE\t").append(table).append('\t').append(String.format("%016d", rs.getLong(1)))
                            .append('\t').append(format.format(Instant.ofEpochMilli(rs.getLong(2))))
                            .append('\t').append(rs.getString(3)).append('\n');
                }
            }
        }
        return out.toString();
    }

    private static void restore(Connection c, String table, long lsn) throws SQLException {
        if (!versions(c, table).contains(lsn)) {
            throw new SQLException("Table " + table + " has no version with LSN " + lsn);
        }
        try (Statement st = c.createStatement()) {
            st.execute("DELETE FROM \"" + table + '"');
            st.execute("INSERT INTO \"" + table + "\" SELECT * FROM standin_version_" + lsn);
        }
        recordVersion(c, table, "RESTORE");
    }

    /** Creates the snapshot with the source's columns, partition columns and comments, then copies its rows. */
    private static void clone(Connection c, String source, String snapshot, boolean ifNotExists) throws SQLException {
        String ddl = null;
        boolean exists = false;
        try (PreparedStatement ps = c.prepareStatement("SELECT name, sql FROM sqlite_master WHERE type = 'table' "
                + "AND name IN (?, ?)")) {
            ps.setString(1, source);
            ps.setString(2, snapshot);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (rs.getString(1).equals(source)) ddl = rs.getString(2);
                    else exists = true;
                }
            }
        }
        if (ddl == null) throw new OdpsCatalog.NotFound("Table not found: " + source);
        if (exists && ifNotExists) return;
        if (exists) throw new SQLException("Table " + snapshot + " already exists");
        try (Statement st = c.createStatement()) {
            st.execute(ddl.replaceFirst("(?is)^CREATE\\s+TABLE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?(\"[^\"]*\"|`[^`]*`|\\S+?)(?=\\s*\\()",
                    java.util.regex.Matcher.quoteReplacement("CREATE TABLE \"" + snapshot + '"')));
            st.execute("INSERT INTO \"" + snapshot + "\" SELECT * FROM \"" + source + '"');
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT OR REPLACE INTO " + OdpsCatalog.META
                + " SELECT ?, partition_columns, comment, column_comments, ? FROM " + OdpsCatalog.META + " WHERE table_name = ?")) {
            ps.setString(1, snapshot);
            ps.setLong(2, System.currentTimeMillis());
            ps.setString(3, source);
            ps.executeUpdate();
        }
        recordVersion(c, snapshot, "CLONE");
    }

    private static void grant(Connection c, String table, String principal, String privileges, boolean grant)
            throws SQLException {
        requireTable(c, table);
        Set<String> held = new LinkedHashSet<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT privileges FROM standin_grant WHERE table_name = ? AND principal = ?")) {
            ps.setString(1, table);
            ps.setString(2, principal);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) held.addAll(List.of(rs.getString(1).split(",")));
            }
        }
        for (String privilege : privileges.split(",")) {
            String name = privilege.trim().toUpperCase(Locale.ROOT);
            if (grant) held.add(name);
            else held.remove(name);
        }
        try (PreparedStatement ps = c.prepareStatement(held.isEmpty()
                ? "DELETE FROM standin_grant WHERE table_name = ? AND principal = ?"
                : "INSERT OR REPLACE INTO standin_grant (table_name, principal, privileges) VALUES (?, ?, ?)")) {
            ps.setString(1, table);
            ps.setString(2, principal);
            if (!held.isEmpty()) ps.setString(3, String.join(",", held));
            ps.executeUpdate();
        }
    }

    /** One row a principal with its privileges; with no grant stored, the owner holds them all. */
    private static void showGrants(Connection c, OdpsCatalog.Instance instance, String table) throws SQLException {
        requireTable(c, table);
        List<List<Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT principal, privileges FROM standin_grant WHERE table_name = ? ORDER BY principal")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add(List.of(rs.getString(1), rs.getString(2)));
            }
        }
        if (rows.isEmpty()) rows.add(List.of(OdpsRestApi.OWNER, "ALL"));
        instance.columns = List.of("user", "privileges");
        instance.types = List.of("STRING", "STRING");
        instance.rows = rows;
    }
}
