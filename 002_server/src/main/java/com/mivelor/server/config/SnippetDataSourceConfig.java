/*
 * Builds three SQLite data sources that all take their connection settings from sqliteConfig: the
 * primary one from spring.datasource.url, a snippet database under the data directory, and a
 * doc-sync database at a configurable path. The primary JdbcTemplate and transaction manager are
 * tied to the primary source by qualifier. Creating snippetJdbcTemplate also creates the snippet
 * schema, records its version and switches that file to WAL. Code that receives this template
 * therefore finds the tables already in place.
 */
package com.mivelor.server.config;

import java.io.File;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

@Configuration
public class SnippetDataSourceConfig {

    private static final Logger log = LoggerFactory.getLogger(SnippetDataSourceConfig.class);

    /**
     * Defaults to the .maxquery folder in the user's home, and the other paths append to it with
     * forward slashes. For example, /home/u/.maxquery puts the snippet database at
     * /home/u/.maxquery/workspace/knowledge/sql-index/sql-snippets.db.
     */
    @Value("${maxquery.data.dir:${user.home}/.maxquery}")
    private String dataDir;

    /**
     * Stored as text under key 'version' in schema_version. initTables calls migrate only when the
     * stored number is below this value, so raising it makes each existing database run migrate
     * once on its next start.
     */
    private static final int LATEST_SCHEMA_VERSION = 1;

    /**
     * Marked primary, so an unqualified DataSource injection gets this source rather than the
     * snippet or doc-sync one. The URL property has no default, so Spring cannot create this bean
     * when spring.datasource.url is missing.
     */
    @Bean(name = "dataSource")
    @Primary
    public DataSource dataSource(@Value("${spring.datasource.url}") String url) {
        // The main database lives in the data dir; beans that open it may run before DatabaseConfig.
        new File(dataDir).mkdirs();
        // Each data source gets its own fresh SQLiteConfig, so a change in sqliteConfig applies to
        // all three databases alike.
        SQLiteDataSource ds = new SQLiteDataSource(sqliteConfig());
        ds.setUrl(url);
        return ds;
    }

    @Bean
    @Primary
    public JdbcTemplate jdbcTemplate(@Qualifier("dataSource") DataSource ds) {
        return new JdbcTemplate(ds);
    }

    @Bean(name = "transactionManager")
    @Primary
    public PlatformTransactionManager transactionManager(@Qualifier("dataSource") DataSource ds) {
        return new DataSourceTransactionManager(ds);
    }

    @Bean(name = "snippetDataSource")
    public DataSource snippetDataSource() {
        // A fixed sub-path under dataDir; no separate property moves this database, unlike the
        // doc-sync file.
        String dbDir = dataDir + "/workspace/knowledge/sql-index";
        File dir = new File(dbDir);
        if (!dir.exists()) {
            // The mkdirs result is only logged, and the data source is built either way.
            boolean created = dir.mkdirs();
            log.info("Created sql-index directory {}: {}", dir.getAbsolutePath(), created);
        }
        SQLiteDataSource ds = new SQLiteDataSource(sqliteConfig());
        ds.setUrl("jdbc:sqlite:" + dbDir + "/sql-snippets.db");
        return ds;
    }

    /**
     * Separate datasource for SQL doc sync, pointing at the configured SQLite file.
     */
    @Bean(name = "docSyncDataSource")
    public DataSource docSyncDataSource(
            @Value("${maxquery.sqlite.path:${maxquery.data.dir}/maxquery.db}") String sqlitePath) {
        // Ensure parent directory exists
        File dbFile = new File(sqlitePath);
        // getParentFile returns null for a bare file name such as maxquery.db, which resolves
        // against the working directory, so no directory is created in that case.
        if (dbFile.getParentFile() != null && !dbFile.getParentFile().exists()) {
            dbFile.getParentFile().mkdirs();
        }
        SQLiteDataSource ds = new SQLiteDataSource(sqliteConfig());
        ds.setUrl("jdbc:sqlite:" + sqlitePath);
        return ds;
    }

    @Bean(name = "snippetJdbcTemplate")
    public JdbcTemplate snippetJdbcTemplate(@Qualifier("snippetDataSource") DataSource ds) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
        // Schema setup runs once, when Spring creates this singleton, before any bean that injects
        // snippetJdbcTemplate receives it.
        initTables(jdbcTemplate);
        return jdbcTemplate;
    }

    // ========== Table Initialization ==========

    private void initTables(JdbcTemplate jdbcTemplate) {
        // Any failure inside is logged and not rethrown, so the template is still returned even if
        // some statements did not run.
        try {
            // schema_version has to exist before getSchemaVersion queries it. The version is read
            // before the other tables are created, so a brand-new file reads 0 and goes through
            // migrate.
            jdbcTemplate.execute("""
                    CREATE TABLE IF NOT EXISTS schema_version (
                        key TEXT PRIMARY KEY,
                        value TEXT NOT NULL
                    )
                """);

            // Read the stored schema version
            int currentVersion = getSchemaVersion(jdbcTemplate);
            jdbcTemplate.execute("""
                    CREATE TABLE IF NOT EXISTS sql_snippet (
                        id TEXT PRIMARY KEY,
                        file_path TEXT NOT NULL,
                        file_mtime INTEGER NOT NULL,
                        file_size INTEGER NOT NULL,
                        snippet_name TEXT,
                        description TEXT,
                        sql_text TEXT NOT NULL,
                        tables_json TEXT,
                        keywords_json TEXT,
                        partition_fields_json TEXT,
                        has_date_literal INTEGER NOT NULL DEFAULT 0,
                        rewrite_policy TEXT,
                        snippet_order INTEGER NOT NULL DEFAULT 0,
                        updated_at INTEGER NOT NULL
                    )
                """);

            // Lets queries that filter sql_snippet by file_path use the index instead of scanning
            // the table.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_snippet_file_path ON sql_snippet(file_path)");

            // content='' makes this a contentless FTS5 table: only the index is kept, so matches
            // return rowids and the column values cannot be read back from it.
            jdbcTemplate.execute("""
                    CREATE VIRTUAL TABLE IF NOT EXISTS sql_snippet_fts USING fts5(
                        snippet_name,
                        description,
                        sql_text,
                        table_names,
                        keywords,
                        content='',
                        tokenize='unicode61'
                    )
                """);

            jdbcTemplate.execute("""
                    CREATE TABLE IF NOT EXISTS snippet_file_meta (
                        file_path TEXT PRIMARY KEY,
                        file_mtime INTEGER NOT NULL,
                        file_size INTEGER NOT NULL,
                        snippet_count INTEGER DEFAULT 0,
                        last_synced_at INTEGER NOT NULL
                    )
                """);

            // Run migration if version < LATEST
            if (currentVersion < LATEST_SCHEMA_VERSION) {
                // On a new file the stored 0 is below 1, so migrate logs "v0 to v1" and version 1
                // is written. On later starts 1 < 1 is false and both calls are skipped.
                migrate(jdbcTemplate, currentVersion);
                setSchemaVersion(jdbcTemplate, LATEST_SCHEMA_VERSION);
            }

            // WAL mode is stored in the database file itself, so it stays in effect for later
            // connections to this file.
            jdbcTemplate.execute("PRAGMA journal_mode=WAL");

            log.info("SQL snippet database initialized (schema v{}, WAL mode)", LATEST_SCHEMA_VERSION);
        } catch (Exception e) {
            log.error("Failed to initialize SQL snippet database tables", e);
        }
    }

    /**
     * Any failure, such as no 'version' row (queryForObject finds nothing) or a non-numeric value,
     * is reported as version 0, which triggers migration.
     */
    private int getSchemaVersion(JdbcTemplate jdbcTemplate) {
        try {
            String val = jdbcTemplate.queryForObject(
                    "SELECT value FROM schema_version WHERE key = 'version'", String.class);
            return val != null ? Integer.parseInt(val) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private void setSchemaVersion(JdbcTemplate jdbcTemplate, int version) {
        // key is the primary key, so INSERT OR REPLACE keeps exactly one 'version' row and
        // overwrites the old value.
        jdbcTemplate.update(
                "INSERT OR REPLACE INTO schema_version (key, value) VALUES ('version', ?)",
                String.valueOf(version));
    }

    private void migrate(JdbcTemplate jdbcTemplate, int fromVersion) {
        log.info("SQL snippet DB migrated from v{} to v{}", fromVersion, LATEST_SCHEMA_VERSION);
    }

    // ========== SQLite Configuration ==========

    private static SQLiteConfig sqliteConfig() {
        SQLiteConfig cfg = new SQLiteConfig();
        // The busy timeout of 5000 ms makes a connection wait that long for a locked database
        // before failing.
        cfg.setBusyTimeout(5000);
        cfg.setSynchronous(SQLiteConfig.SynchronousMode.NORMAL);
        // A negative cache_size is read by SQLite as KiB rather than as a page count.
        cfg.setCacheSize(-8000); // 8MB
        cfg.enforceForeignKeys(true);
        return cfg;
    }

    /**
     * Table and column definition are pasted into the statement text. Any exception is ignored,
     * whatever its cause.
     */
    private void addColumn(JdbcTemplate jdbcTemplate, String table, String columnDef) {
        try {
            jdbcTemplate.execute("ALTER TABLE " + table + " ADD COLUMN " + columnDef);
        } catch (Exception e) {
            // Column already exists
        }
    }
}
