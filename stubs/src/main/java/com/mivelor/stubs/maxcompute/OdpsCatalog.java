/*
 * Keeps one SQLite connection per project, opened on first use, and every SQL instance by id. Work
 * on a project is serialized by locking its connection. submit records an instance and runs its
 * statements on a pooled thread. There, execute sends each statement to the rewrites for CREATE
 * TABLE and INSERT, to the SHOW and DESC answers, or to SQLite as written, and readResult fills
 * the instance's columns, types and rows. cost answers at once without running anything. finish
 * lets only the first end state stick, so a cancel and a finishing run cannot overwrite each
 * other.
 */
package com.mivelor.stubs.maxcompute;

/*
 * Part of the MaxCompute stand-in: the projects' data. Each project is one SQLite file; the SQL of a task
 * runs there after the few MaxCompute forms SQLite lacks (PARTITIONED BY, PARTITION (...) on insert,
 * INSERT OVERWRITE, LIFECYCLE, COMMENT, SET, project.table) are turned into plain SQL; TableStatements runs
 * the table history, snapshot and grant statements. Instances live in memory.
 */

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OdpsCatalog {
    static final String META = "standin_table_meta";

    final Path dataDir;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    /**
     * Instances are never removed and are lost when the process ends, so an id from an earlier run
     * is not found after a restart, unlike the service, where an ended instance can still be read.
     */
    final Map<String, Instance> instances = new ConcurrentHashMap<>();
    private final ExecutorService runner = Executors.newCachedThreadPool();

    OdpsCatalog(Path dataDir) {
        this.dataDir = dataDir;
    }

    static final class NotFound extends RuntimeException {
        NotFound(String message) {
            super(message);
        }
    }

    /** One SQL instance: its text, its state and, once done, its result or error. */
    static final class Instance {
        final String id = new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date())
                + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        final String project;
        final String taskName;
        final String sql;
        final long startTime = System.currentTimeMillis();
        volatile long endTime;
        volatile String status = "Running";
        volatile String taskStatus = "Running";
        volatile String result = "";
        volatile Statement statement;
        /** A cost task, which runs nothing. */
        volatile boolean cost;
        /** A result given as text rather than rows. */
        volatile String text;
        List<String> columns = List.of();
        /** The MaxCompute type of each result column. */
        List<String> types = List.of();
        List<List<Object>> rows = List.of();

        Instance(String project, String taskName, String sql) {
            this.project = project;
            this.taskName = taskName;
            this.sql = sql;
        }

        synchronized void finish(String taskStatus, String result) {
            if (!"Running".equals(this.taskStatus)) return;
            this.taskStatus = taskStatus;
            this.result = result;
            this.endTime = System.currentTimeMillis();
            this.status = "Terminated";
        }
    }

    /** A table's columns (name, type, comment) as SQLite declares them, split into data and partition columns. */
    record TableInfo(String name, List<String[]> columns, List<String[]> partitionColumns, String comment,
                     List<String> primaryKey, long created) {
    }

    Connection connection(String project) {
        return connections.computeIfAbsent(project, p -> {
            try {
                Connection c = DriverManager.getConnection("jdbc:sqlite:" + dataDir.resolve(p + ".db"));
                try (Statement st = c.createStatement()) {
                    st.execute("CREATE TABLE IF NOT EXISTS " + META + " (table_name TEXT PRIMARY KEY, "
                            + "partition_columns TEXT, comment TEXT, column_comments TEXT, created INTEGER)");
                    st.execute("CREATE TABLE IF NOT EXISTS standin_resource (name TEXT PRIMARY KEY, type TEXT, "
                            + "comment TEXT, content BLOB, created INTEGER)");
                    st.execute("CREATE TABLE IF NOT EXISTS standin_function (name TEXT PRIMARY KEY, class_type TEXT, "
                            + "resources TEXT, created INTEGER)");
                    st.execute("CREATE TABLE IF NOT EXISTS standin_blob (ref TEXT PRIMARY KEY, content BLOB)");
                    TableStatements.createTables(st);
                }
                return c;
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
    }

    void close() {
        runner.shutdownNow();
        connections.values().forEach(c -> {
            try {
                c.close();
            } catch (SQLException ignored) {
                // closing on stop only
            }
        });
    }

    Instance submit(String project, String taskName, String sql) {
        Instance instance = new Instance(project, taskName, sql);
        instances.put(instance.id, instance);
        runner.submit(() -> run(instance));
        return instance;
    }

    /**
     * A cost task runs nothing: its result gives the bytes of data in the tables the query names as
     * the input, in the shape the service answers.
     */
    Instance cost(String project, String taskName, String sql) {
        Instance instance = new Instance(project, taskName, sql);
        instance.cost = true;
        instances.put(instance.id, instance);
        long input = 0;
        try {
            Set<String> words = new HashSet<>();
            // Any word anywhere in the text that names a table counts that whole table, words in
            // comments and literals included. The size is the summed byte length of all its
            // values, whatever columns or partitions the query reads, rather than the service's
            // own estimate of the input.
            for (String word : sql.split("[^\\w.]+")) words.add(bareName(word));
            for (String table : tableNames(project)) {
                if (!words.contains(table)) continue;
                TableInfo info = table(project, table);
                List<String> sizes = new ArrayList<>();
                info.columns().forEach(col -> sizes.add("COALESCE(length(CAST(\"" + col[0] + "\" AS BLOB)), 0)"));
                info.partitionColumns().forEach(col -> sizes.add("COALESCE(length(CAST(\"" + col[0] + "\" AS BLOB)), 0)"));
                Connection c = connection(project);
                synchronized (c) {
                    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
                            "SELECT COALESCE(SUM(" + String.join(" + ", sizes) + "), 0) FROM \"" + table + '"')) {
                        input += rs.getLong(1);
                    }
                }
            }
            // Complexity and UDF are the same fixed values for every query, where the service
            // works them out from the query.
            instance.finish("Success", "{\"Cost\":{\"SQLSummary\":{\"Input\":\"" + input
                    + "\",\"Complexity\":\"1.0\",\"UDF\":\"0\"}}}");
        } catch (SQLException e) {
            instance.finish("Failed", e.getMessage());
        }
        return instance;
    }

    Instance instance(String id) {
        Instance instance = instances.get(id);
        if (instance == null) throw new NotFound("Instance not found: " + id);
        return instance;
    }

    void cancel(Instance instance) {
        Statement st = instance.statement;
        instance.finish("Cancelled", "Instance cancelled");
        if (st != null) {
            try {
                st.cancel();
            } catch (SQLException ignored) {
                // the run ends on its own
            }
        }
    }

    private void run(Instance instance) {
        Connection c = connection(instance.project);
        try {
            synchronized (c) {
                for (String statement : splitStatements(instance.sql)) {
                    if (!"Running".equals(instance.taskStatus)) return;
                    execute(c, instance, statement);
                }
            }
            instance.finish("Success", instance.text != null ? instance.text
                    : instance.columns.isEmpty() ? "OK" : csv(instance.columns, instance.rows));
        } catch (SQLException | RuntimeException e) {
            // Every failure, whether a SQLite error or any runtime exception, gets this one
            // semantic analysis code, where the service answers each kind of error with its own
            // code.
            instance.finish("Failed", "ODPS-0130071:[0,0] Semantic analysis exception - " + e.getMessage());
        }
    }

    private static final Pattern PROJECT_PREFIX = Pattern.compile("(?<![\\w.`])`?([A-Za-z_]\\w*)`?\\s*\\.(?=\\s*`?[A-Za-z_])");

    /**
     * Resolves project.table names outside string literals: the instance's own project is dropped, another
     * project's database is attached under its name, so SQLite reads project.table from it. CAST(x AS STRING)
     * becomes CAST(x AS TEXT), as SQLite casts to STRING as to a number.
     */
    private String resolveProjects(Connection c, String project, String sql) throws SQLException {
        String[] parts = sql.split("'", -1);
        for (int p = 0; p < parts.length; p += 2) {
            Matcher m = PROJECT_PREFIX.matcher(parts[p]);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                String name = m.group(1);
                String replacement = m.group();
                if (name.equals(project)) {
                    replacement = "";
                } else if (java.nio.file.Files.exists(dataDir.resolve(name + ".db"))) {
                    try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM pragma_database_list WHERE name = ?")) {
                        ps.setString(1, name);
                        if (!ps.executeQuery().next()) {
                            try (PreparedStatement attach = c.prepareStatement("ATTACH DATABASE ? AS \"" + name + '"')) {
                                attach.setString(1, dataDir.resolve(name + ".db").toString());
                                attach.execute();
                            }
                        }
                    }
                }
                m.appendReplacement(out, Matcher.quoteReplacement(replacement));
            }
            parts[p] = m.appendTail(out).toString().replaceAll("(?i)\\bAS\\s+STRING\\s*\\)", "AS TEXT)");
        }
        return String.join("'", parts);
    }

    private void execute(Connection c, Instance instance, String sql) throws SQLException {
        String trimmed = resolveProjects(c, instance.project, sql.strip());
        String upper = trimmed.toUpperCase(Locale.ROOT);
        // SET statements are skipped, so a flag they set has no effect on the statements that
        // follow, unlike the service, which applies it to the rest of the script.
        if (upper.startsWith("SET ") || TableStatements.execute(c, instance, trimmed)) return;
        if (upper.startsWith("CREATE TABLE")) {
            createTable(c, trimmed);
            return;
        }
        if (upper.startsWith("INSERT ")) {
            insert(c, trimmed);
            return;
        }
        // the metadata statements answer as tables: SHOW TABLES, SHOW PARTITIONS t, DESC t
        Matcher meta = Pattern.compile("(?is)(SHOW\\s+TABLES|SHOW\\s+PARTITIONS|DESC|DESCRIBE)\\s*([\\w.`]*)").matcher(trimmed);
        if (meta.matches()) {
            String what = meta.group(1).toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
            List<List<Object>> rows = new ArrayList<>();
            if (what.equals("SHOW TABLES")) {
                instance.columns = List.of("table_name");
                tableNames(instance.project).forEach(name -> rows.add(List.of(name)));
            } else if (what.equals("SHOW PARTITIONS")) {
                instance.columns = List.of("partition");
                for (Map<String, String> spec : partitions(instance.project, bareName(meta.group(2)))) {
                    rows.add(List.of(String.join("/", spec.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toList())));
                }
            } else {
                TableInfo info = table(c, bareName(meta.group(2)));
                instance.columns = List.of("column_name", "type", "comment", "partition_column");
                info.columns().forEach(col -> rows.add(List.of(col[0], col[1], col[2], "false")));
                info.partitionColumns().forEach(col -> rows.add(List.of(col[0], col[1], col[2], "true")));
            }
            instance.rows = rows;
            instance.types = java.util.Collections.nCopies(instance.columns.size(), "STRING");
            return;
        }
        Matcher drop = Pattern.compile("(?is)DROP\\s+TABLE\\s+(?:IF\\s+EXISTS\\s+)?([\\w.`]+)").matcher(trimmed);
        Matcher write = Pattern.compile("(?is)(UPDATE|DELETE\\s+FROM)\\s+([\\w.`]+).*").matcher(trimmed);
        try (Statement st = c.createStatement()) {
            instance.statement = st;
            if (st.execute(trimmed)) {
                readResult(st.getResultSet(), instance);
            }
        }
        if (drop.matches()) {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + META + " WHERE table_name = ?")) {
                ps.setString(1, bareName(drop.group(1)));
                ps.executeUpdate();
            }
            TableStatements.forget(c, bareName(drop.group(1)));
        }
        if (write.matches()) {
            TableStatements.recordVersion(c, bareName(write.group(2)), write.group(1).toUpperCase(Locale.ROOT).split("\\s")[0]);
        }
    }

    private static void readResult(ResultSet rs, Instance instance) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<String> columns = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) columns.add(md.getColumnLabel(i));
        List<String> declared = new ArrayList<>();
        for (int i = 1; i <= columns.size(); i++) {
            // SQLite's type name drops the parameters of VARCHAR(n), CHAR(n) and DECIMAL(p,s); they are put back
            String type = md.getColumnTypeName(i);
            declared.add(md.getPrecision(i) == 0 || !List.of("VARCHAR", "CHAR", "DECIMAL").contains(type) ? type
                    : type + "(" + md.getPrecision(i) + (type.equals("DECIMAL") ? "," + md.getScale(i) : "") + ")");
        }
        List<List<Object>> rows = new ArrayList<>();
        while (rs.next()) {
            List<Object> row = new ArrayList<>();
            for (int i = 1; i <= columns.size(); i++) row.add(rs.getObject(i));
            rows.add(row);
        }
        // a column read from a table has its declared type; an expression's is that of its first value
        List<String> types = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            String type = declared.get(i);
            // SQLite names an expression's real values FLOAT; they are doubles
            if (type == null || type.isBlank() || type.equalsIgnoreCase("NUMERIC") || type.equalsIgnoreCase("FLOAT")) {
                final int col = i;
                Object first = rows.stream().map(r -> r.get(col)).filter(v -> v != null).findFirst().orElse(null);
                // An expression's type comes from its first non-null value, so a column whose
                // values are all null reads as STRING, and a mix of integers and reals takes the
                // type of whichever comes first. The service types expressions from the query
                // itself.
                type = first instanceof Long || first instanceof Integer ? "BIGINT" : first instanceof Double ? "DOUBLE" : "STRING";
            }
            types.add(odpsType(type));
        }
        instance.columns = columns;
        instance.types = types;
        instance.rows = rows;
    }

    private static final Pattern CREATE = Pattern.compile("(?is)CREATE\\s+TABLE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?([\\w.`]+)\\s*");
    private static final Pattern COMMENT = Pattern.compile("(?is)\\s*COMMENT\\s+'((?:[^']|'')*)'");
    private static final Pattern PARTITIONED_BY = Pattern.compile("(?is)\\s*PARTITIONED\\s+BY\\s*\\(");

    /**
     * Runs a CREATE TABLE: partition columns become trailing columns; they, the table comment and the
     * column comments are remembered in the meta table. LIFECYCLE and the other table options are dropped.
     */
    void createTable(Connection c, String sql) throws SQLException {
        // A table made here is never reclaimed, since LIFECYCLE is dropped, whereas the service
        // removes a table left unchanged for its lifecycle in days.
        Matcher name = CREATE.matcher(sql);
        if (!name.lookingAt()) throw new SQLException("CREATE TABLE without a table name");
        String table = bareName(name.group(2));
        String head = "CREATE TABLE " + (name.group(1) == null ? "" : "IF NOT EXISTS ") + '"' + table + '"';
        String rest = sql.substring(name.end());
        if (!rest.startsWith("(")) {
            // CREATE TABLE ... AS SELECT and the like run as written
            try (Statement st = c.createStatement()) {
                st.execute(head + " " + rest);
            }
            TableStatements.recordVersion(c, table, "CREATE TABLE AS");
            return;
        }
        int close = closingParen(rest, 0);
        List<String> columns = splitTopLevel(rest.substring(1, close));
        rest = rest.substring(close + 1);
        Matcher tc = COMMENT.matcher(rest);
        String comment = tc.lookingAt() ? tc.group(1).replace("''", "'") : null;
        if (comment != null) rest = rest.substring(tc.end());
        List<String> partitionNames = new ArrayList<>();
        Matcher pb = PARTITIONED_BY.matcher(rest);
        if (pb.lookingAt()) {
            for (String def : splitTopLevel(rest.substring(pb.end(), closingParen(rest, pb.end() - 1)))) {
                columns.add(def);
                partitionNames.add(def.trim().split("\\s+")[0].replace("`", ""));
            }
        }
        StringBuilder columnComments = new StringBuilder();
        List<String> defs = new ArrayList<>();
        for (String def : columns) {
            Matcher cc = COMMENT.matcher(def);
            if (cc.find()) {
                columnComments.append(def.trim().split("\\s+")[0].replace("`", "")).append('=')
                        .append(cc.group(1).replace("''", "'")).append('\n');
                def = def.substring(0, cc.start()) + def.substring(cc.end());
            }
            defs.add(def.trim());
        }
        try (Statement st = c.createStatement()) {
            st.execute(head + " (" + String.join(", ", defs) + ")");
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT OR IGNORE INTO " + META
                + " (table_name, partition_columns, comment, column_comments, created) VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, table);
            ps.setString(2, String.join(",", partitionNames));
            ps.setString(3, comment);
            ps.setString(4, columnComments.toString());
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /** The index of the parenthesis closing the one at open, skipping quoted text. */
    private static int closingParen(String text, int open) throws SQLException {
        int depth = 0;
        char quote = 0;
        for (int i = open; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '\'' || ch == '"' || ch == '`') {
                quote = ch;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')' && --depth == 0) {
                return i;
            }
        }
        throw new SQLException("Unbalanced parentheses in: " + text);
    }

    /** Splits a column list on the commas outside quotes, parentheses and angle brackets. */
    private static List<String> splitTopLevel(String list) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char ch = list.charAt(i);
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '\'' || ch == '"' || ch == '`') {
                quote = ch;
            } else if (ch == '(' || ch == '<') {
                depth++;
            } else if (ch == ')' || ch == '>') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                parts.add(list.substring(start, i));
                start = i + 1;
            }
        }
        if (!list.substring(start).isBlank()) parts.add(list.substring(start));
        return parts;
    }

    private static final Pattern INSERT = Pattern.compile(
            "(?is)INSERT\\s+(INTO|OVERWRITE)\\s+(?:TABLE\\s+)?([\\w.`]+)\\s*(?:PARTITION\\s*\\(([^)]*)\\))?\\s*(.*)");

    /** Runs an INSERT INTO|OVERWRITE [TABLE] t [PARTITION (k='v')] (VALUES ... | SELECT ...). */
    void insert(Connection c, String sql) throws SQLException {
        Matcher m = INSERT.matcher(sql);
        if (!m.matches()) throw new SQLException("Unsupported INSERT: " + sql);
        String table = bareName(m.group(2));
        Map<String, String> partition = parseSpec(m.group(3));
        String source = m.group(4).trim();
        List<String> dataColumns = new ArrayList<>();
        TableInfo info = table(c, table);
        for (String[] col : info.columns()) dataColumns.add('"' + col[0] + '"');
        if (source.startsWith("(")) {
            int close = source.indexOf(')');
            String list = source.substring(1, close);
            if (!list.trim().toUpperCase(Locale.ROOT).startsWith("SELECT")) {
                dataColumns = new ArrayList<>();
                for (String col : list.split(",")) dataColumns.add('"' + col.trim().replace("`", "") + '"');
                source = source.substring(close + 1).trim();
            }
        }
        boolean overwrite = "OVERWRITE".equalsIgnoreCase(m.group(1));
        if (overwrite) {
            // the new rows are read before the old ones go, as the source may read the table itself
            try (Statement st = c.createStatement()) {
                st.execute("DROP TABLE IF EXISTS temp.standin_overwrite");
                st.execute("CREATE TEMP TABLE standin_overwrite AS SELECT * FROM (" + source + ")");
            }
            source = "SELECT * FROM temp.standin_overwrite";
            // parseSpec keeps only keys given with a value. A dynamic clause such as PARTITION
            // (ds) therefore leaves the spec empty, and this DELETE clears the whole table,
            // whereas the service overwrites only the partitions the query writes.
            StringBuilder delete = new StringBuilder("DELETE FROM \"" + table + "\"");
            List<String> values = new ArrayList<>();
            partition.forEach((k, v) -> {
                delete.append(values.isEmpty() ? " WHERE " : " AND ").append('"').append(k).append("\" = ?");
                values.add(v);
            });
            try (PreparedStatement ps = c.prepareStatement(delete.toString())) {
                for (int i = 0; i < values.size(); i++) ps.setString(i + 1, values.get(i));
                ps.executeUpdate();
            }
        }
        StringBuilder target = new StringBuilder(String.join(", ", dataColumns));
        StringBuilder extra = new StringBuilder();
        for (String key : partition.keySet()) {
            target.append(", \"").append(key).append('"');
            extra.append(", ?");
        }
        String run = "INSERT INTO \"" + table + "\" (" + target + ") SELECT *" + extra + " FROM (" + source + ")";
        try (PreparedStatement ps = c.prepareStatement(run)) {
            int i = 1;
            for (String value : partition.values()) ps.setString(i++, value);
            ps.executeUpdate();
        }
        if (overwrite) {
            try (Statement st = c.createStatement()) {
                st.execute("DROP TABLE temp.standin_overwrite");
            }
        }
        TableStatements.recordVersion(c, table, overwrite ? "INSERT OVERWRITE" : "INSERT INTO");
    }

    /** Parses a partition spec such as ds='2024', region=hz into its keys and values. */
    static Map<String, String> parseSpec(String spec) {
        Map<String, String> values = new LinkedHashMap<>();
        if (spec == null || spec.isBlank()) return values;
        for (String part : spec.split("[,/]")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String value = part.substring(eq + 1).trim();
            if (value.length() > 1 && (value.startsWith("'") || value.startsWith("\""))) {
                value = value.substring(1, value.length() - 1);
            }
            values.put(part.substring(0, eq).trim().replace("`", ""), value);
        }
        return values;
    }

    static String bareName(String name) {
        String bare = name.replace("`", "").replace("\"", "");
        return bare.substring(bare.lastIndexOf('.') + 1);
    }

    List<String> tableNames(String project) throws SQLException {
        Connection c = connection(project);
        List<String> names = new ArrayList<>();
        synchronized (c) {
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT name FROM sqlite_master "
                    + "WHERE type IN ('table', 'view') AND name NOT LIKE 'standin\\_%' ESCAPE '\\' "
                    + "AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' ORDER BY name")) {
                while (rs.next()) names.add(rs.getString(1));
            }
        }
        return names;
    }

    TableInfo table(String project, String table) throws SQLException {
        Connection c = connection(project);
        synchronized (c) {
            return table(c, table);
        }
    }

    private TableInfo table(Connection c, String table) throws SQLException {
        List<String[]> columns = new ArrayList<>();
        List<String> primaryKey = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT name, type, pk FROM pragma_table_info(?)")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    columns.add(new String[] {rs.getString(1), odpsType(rs.getString(2))});
                    if (rs.getInt(3) > 0) primaryKey.add(rs.getString(1));
                }
            }
        }
        if (columns.isEmpty()) throw new NotFound("Table not found: " + table);
        String partitionColumns = "";
        String comment = "";
        long created = System.currentTimeMillis();
        Map<String, String> columnComments = new LinkedHashMap<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT partition_columns, comment, created, column_comments FROM " + META
                + " WHERE table_name = ?")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    partitionColumns = rs.getString(1);
                    comment = rs.getString(2);
                    created = rs.getLong(3);
                    for (String line : String.valueOf(rs.getString(4)).split("\n")) {
                        if (line.contains("=")) columnComments.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
                    }
                }
            }
        }
        List<String> keys = partitionColumns == null || partitionColumns.isEmpty()
                ? List.of() : List.of(partitionColumns.split(","));
        List<String[]> data = new ArrayList<>();
        List<String[]> parts = new ArrayList<>();
        for (String[] col : columns) {
            (keys.contains(col[0]) ? parts : data).add(new String[] {col[0], col[1], columnComments.getOrDefault(col[0], "")});
        }
        return new TableInfo(table, data, parts, comment, primaryKey, created);
    }

    /** The distinct partition values present in a partitioned table, each as a key=value map. */
    List<Map<String, String>> partitions(String project, String table) throws SQLException {
        TableInfo info = table(project, table);
        List<Map<String, String>> result = new ArrayList<>();
        // Partitions are the distinct values found in the rows, so a partition holding no rows is
        // not listed, unlike the service, which lists an added partition whether or not it has
        // rows.
        if (info.partitionColumns().isEmpty()) return result;
        List<String> keys = info.partitionColumns().stream().map(col -> '"' + col[0] + '"').toList();
        Connection c = connection(project);
        synchronized (c) {
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT DISTINCT "
                    + String.join(", ", keys) + " FROM \"" + table + "\" ORDER BY " + String.join(", ", keys))) {
                while (rs.next()) {
                    Map<String, String> spec = new LinkedHashMap<>();
                    for (int i = 0; i < keys.size(); i++) spec.put(info.partitionColumns().get(i)[0], rs.getString(i + 1));
                    result.add(spec);
                }
            }
        }
        return result;
    }

    /** The first rows of a table (optionally one partition, optionally some columns). */
    Instance read(String project, String table, Map<String, String> partition, List<String> columns, long limit)
            throws SQLException {
        Instance reading = new Instance(project, "read", "");
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(columns.isEmpty() ? "*" : String.join(", ", columns.stream().map(col -> '"' + col + '"').toList()));
        sql.append(" FROM \"").append(table).append('"');
        List<String> values = new ArrayList<>();
        partition.forEach((k, v) -> {
            sql.append(values.isEmpty() ? " WHERE " : " AND ").append('"').append(k).append("\" = ?");
            values.add(v);
        });
        sql.append(" LIMIT ").append(limit);
        Connection c = connection(project);
        synchronized (c) {
            try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                for (int i = 0; i < values.size(); i++) ps.setString(i + 1, values.get(i));
                readResult(ps.executeQuery(), reading);
            }
        }
        return reading;
    }

    /** Appends rows (values in table column order, partition values appended) to a table; with a primary key, an upsert. */
    void append(String project, String table, Map<String, String> partition, List<List<Object>> rows)
            throws SQLException {
        TableInfo info = table(project, table);
        List<String> names = new ArrayList<>();
        for (String[] col : info.columns()) names.add('"' + col[0] + '"');
        for (String key : partition.keySet()) names.add('"' + key + '"');
        String sql = (info.primaryKey().isEmpty() ? "INSERT" : "INSERT OR REPLACE") + " INTO \"" + table + "\" ("
                + String.join(", ", names) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
        Connection c = connection(project);
        synchronized (c) {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (List<Object> row : rows) {
                    int i = 1;
                    for (int col = 0; col < info.columns().size(); col++) ps.setObject(i++, col < row.size() ? row.get(col) : null);
                    for (String value : partition.values()) ps.setString(i++, value);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            TableStatements.recordVersion(c, table, "UPLOAD");
        }
    }

    /** Result rows as the CSV of a task result: a header line, then one line a row, NULL as \\N. */
    static String csv(List<String> columns, List<List<Object>> rows) {
        StringBuilder out = new StringBuilder(String.join(",", columns.stream().map(OdpsCatalog::csvField).toList()));
        for (List<Object> row : rows) {
            out.append('\n');
            for (int i = 0; i < row.size(); i++) {
                if (i > 0) out.append(',');
                out.append(row.get(i) == null ? "\\N" : csvField(row.get(i).toString()));
            }
        }
        return out.append('\n').toString();
    }

    private static String csvField(String value) {
        boolean quote = value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")
                || !value.strip().equals(value);
        return quote ? '"' + value.replace("\"", "\"\"") + '"' : value;
    }

    /** Maps a SQLite declared type to the MaxCompute type name the SDK parses; unknown types read as STRING. */
    static String odpsType(String declared) {
        String type = declared == null ? "" : declared.trim().toUpperCase(Locale.ROOT);
        if (type.isEmpty() || type.equals("TEXT")) return "STRING";
        if (type.equals("INTEGER") || type.equals("INT8")) return "BIGINT";
        if (type.equals("REAL")) return "DOUBLE";
        String base = type.replaceAll("\\(.*", "");
        // Complex types such as ARRAY<BIGINT>, MAP<STRING,BIGINT> or STRUCT<...> are not in this
        // list and read as STRING here, while the service reports them as their own types.
        return List.of("BIGINT", "INT", "SMALLINT", "TINYINT", "DOUBLE", "FLOAT", "STRING", "BOOLEAN", "DATETIME",
                "DATE", "TIMESTAMP", "TIMESTAMP_NTZ", "BINARY", "BLOB", "DECIMAL", "VARCHAR", "CHAR", "JSON").contains(base)
                ? type : "STRING";
    }

    /** Splits a script on the semicolons that are outside quotes and comments. */
    static List<String> splitStatements(String sql) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (quote == 0 && ch == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
                while (i < sql.length() && sql.charAt(i) != '\n') i++;
                current.append('\n');
                continue;
            }
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '\'' || ch == '"' || ch == '`') {
                quote = ch;
            } else if (ch == ';') {
                if (!current.toString().isBlank()) statements.add(current.toString().strip());
                current.setLength(0);
                continue;
            }
            current.append(ch);
        }
        if (!current.toString().isBlank()) statements.add(current.toString().strip());
        return statements;
    }
}
