/*
 * Creates the UDF schema in the SQLite file once the udfJdbcTemplate is injected: drafts, their
 * dependencies, debug and compile history, project-level Python wheel resources with per-draft
 * references, a registry log, AI chat and Copilot conversations. Each step either uses IF NOT
 * EXISTS or first checks for the column, so a rerun on an existing file adds nothing, and an older
 * file gains only the columns it lacks. Each table must exist before its ALTERs and indexes, so
 * the pypi_spec index comes after its column is added.
 */
package com.mivelor.server.udf.storage;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Component;

/**
 * Idempotent schema creation for the UDF module's isolated SQLite index.
 * Runs once on Spring startup.
 */
@Component
public class UdfDatabaseInit {
    private static final Logger log = LoggerFactory.getLogger(UdfDatabaseInit.class);

    private final JdbcTemplate jdbcTemplate;

    public UdfDatabaseInit(@Qualifier("udfJdbcTemplate") JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @PostConstruct
    public void init() {
        // Drafts are unique per connection, project, schema and name. SQLite treats NULLs as
        // distinct under UNIQUE, so drafts with a NULL schema_name are not held unique against
        // each other.
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS udf_draft (
              id TEXT PRIMARY KEY,
              connection_id TEXT NOT NULL,
              project_name TEXT NOT NULL,
              schema_name TEXT,
              name TEXT NOT NULL,
              language TEXT NOT NULL,
              kind TEXT NOT NULL,
              main_class TEXT,
              description TEXT,
              source_path TEXT NOT NULL,
              build_jar_path TEXT,
              build_jar_sha256 TEXT,
              registered_resource_name TEXT,
              registered_function_name TEXT,
              registered_at INTEGER,
              allow_higher_bytecode INTEGER NOT NULL DEFAULT 0,
              created_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL,
              UNIQUE(connection_id, project_name, schema_name, name)
            )""");

        // Dependency, debug, compile, registry-log and chat rows reference udf_draft with ON
        // DELETE CASCADE. Deleting a draft therefore removes them, given the foreign-key setting
        // on the data source.
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS udf_dependency (
              id INTEGER PRIMARY KEY,
              draft_id TEXT NOT NULL REFERENCES udf_draft(id) ON DELETE CASCADE,
              kind TEXT NOT NULL,
              file_path TEXT NOT NULL,
              sha256 TEXT NOT NULL,
              size_bytes INTEGER NOT NULL,
              bytecode_major INTEGER,
              python_tag TEXT,
              platform_tag TEXT,
              package_name TEXT,
              package_version TEXT,
              usage TEXT NOT NULL DEFAULT 'BOTH',
              source TEXT NOT NULL DEFAULT 'USER_UPLOAD',
              added_at INTEGER NOT NULL
            )""");

        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS udf_debug_history (
              id TEXT PRIMARY KEY,
              draft_id TEXT NOT NULL REFERENCES udf_draft(id) ON DELETE CASCADE,
              started_at INTEGER NOT NULL,
              duration_ms INTEGER,
              exit_code INTEGER,
              input_table TEXT,
              input_row_count INTEGER,
              status TEXT NOT NULL,
              log_path TEXT NOT NULL
            )""");

        // A new file gets this table without kind; the addColumnIfMissing call below adds it, so
        // new and upgraded files end with the same columns.
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS udf_compile_history (
              id INTEGER PRIMARY KEY,
              draft_id TEXT NOT NULL REFERENCES udf_draft(id) ON DELETE CASCADE,
              ts INTEGER NOT NULL,
              status TEXT NOT NULL,
              diagnostics_json TEXT,
              diagnostics_truncated INTEGER NOT NULL DEFAULT 0,
              full_log_path TEXT,
              jar_sha256 TEXT,
              duration_ms INTEGER NOT NULL
            )""");
        // Matches the repository queries that filter on draft_id and order by ts DESC.
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_udf_compile_history_draft ON udf_compile_history(draft_id, ts DESC)");
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_udf_dependency_draft ON udf_dependency(draft_id)");

        // Python 工程级 wheel 注册表 + draft 引用
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS udf_project_resource (
              id INTEGER PRIMARY KEY,
              connection_id TEXT NOT NULL,
              project_name TEXT NOT NULL,
              resource_name TEXT NOT NULL,
              kind TEXT NOT NULL DEFAULT 'PYTHON_WHEEL',
              package_name TEXT,
              package_version TEXT,
              python_tag TEXT,
              platform_tag TEXT,
              server_wheel_path TEXT,
              debug_wheel_path TEXT,
              sha256 TEXT,
              size_bytes INTEGER NOT NULL DEFAULT 0,
              pypi_spec TEXT,
              uploaded_at INTEGER,
              created_at INTEGER NOT NULL,
              UNIQUE(connection_id, project_name, resource_name)
            )""");

        // A draft may reference a given resource only once. resource_id has no cascade, so a
        // project resource cannot be deleted while any draft still references it.
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS udf_draft_resource_ref (
              id INTEGER PRIMARY KEY,
              draft_id TEXT NOT NULL REFERENCES udf_draft(id) ON DELETE CASCADE,
              resource_id INTEGER NOT NULL REFERENCES udf_project_resource(id),
              pypi_spec TEXT,
              added_at INTEGER NOT NULL,
              UNIQUE(draft_id, resource_id)
            )""");
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_udf_draft_resource_ref_draft ON udf_draft_resource_ref(draft_id)");
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_udf_draft_resource_ref_res ON udf_draft_resource_ref(resource_id)");

        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS udf_registry_log (
              id TEXT PRIMARY KEY,
              draft_id TEXT NOT NULL REFERENCES udf_draft(id) ON DELETE CASCADE,
              action TEXT NOT NULL,
              resource_name TEXT,
              function_name TEXT,
              jar_sha256 TEXT,
              status TEXT NOT NULL,
              error_message TEXT,
              occurred_at INTEGER NOT NULL
            )""");

        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS udf_ai_chat (
              id TEXT PRIMARY KEY,
              draft_id TEXT NOT NULL REFERENCES udf_draft(id) ON DELETE CASCADE,
              session_id TEXT NOT NULL,
              role TEXT NOT NULL,
              content_json TEXT NOT NULL,
              created_at INTEGER NOT NULL
            )""");

        // idempotent ALTER for existing deployments
        addColumnIfMissing("udf_dependency", "pypi_spec", "TEXT");

        // Python 语法检查不会产生 jar，用独立 kind 与 Java 编译历史区分
        addColumnIfMissing("udf_compile_history", "kind", "TEXT NOT NULL DEFAULT 'JAVA'");

        // indexes
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_udf_dependency_pypi_spec ON udf_dependency(draft_id, pypi_spec)");

        // Context table binding for drafts
        addColumnIfMissing("udf_draft", "context_table_name", "TEXT");
        // These binding columns are nullable with no default, so drafts that existed before them
        // read back as NULL.
        addColumnIfMissing("udf_draft", "context_table_project", "TEXT");
        addColumnIfMissing("udf_draft", "context_table_schema", "TEXT");
        addColumnIfMissing("udf_draft", "context_columns", "TEXT");

        // Copilot conversation history
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS copilot_conversation (
              conv_id TEXT PRIMARY KEY,
              draft_id TEXT,
              context_id TEXT,
              title TEXT,
              first_message TEXT,
              message_count INTEGER DEFAULT 0,
              model TEXT,
              created_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL
            )""");
        // Two single-column indexes because listByDraftOrContext matches either column; each also
        // orders by updated_at DESC.
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_copilot_conv_draft ON copilot_conversation(draft_id, updated_at DESC)");
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_copilot_conv_ctx ON copilot_conversation(context_id, updated_at DESC)");

        // Flat ordered event log; content_json holds the per-kind structured payload
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS copilot_conversation_message (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              conv_id TEXT NOT NULL,
              kind TEXT NOT NULL,
              content_json TEXT NOT NULL,
              ts INTEGER NOT NULL
            )""");
        // Neither Copilot table references udf_draft or the other table, so deleting a draft
        // leaves its conversations in place. The (conv_id, ts) index serves the ordered reads of
        // getMessages.
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_copilot_conv_msg ON copilot_conversation_message(conv_id, ts ASC)");

        log.info("UDF database tables initialized");
    }

    /** SQLite has no {@code ADD COLUMN IF NOT EXISTS}; emulate by checking pragma_table_info first. */
    private void addColumnIfMissing(String table, String column, String typeAndDefault) {
        var anyRow = jdbcTemplate.query(
                "SELECT 1 FROM pragma_table_info(?) WHERE name = ?",
                ps -> {
                    ps.setString(1, table);
                    ps.setString(2, column);
                },
                (ResultSetExtractor<Boolean>) rs -> rs.next());
        // An existing column returns early, so a second startup issues no ALTER.
        if (Boolean.TRUE.equals(anyRow)) return;
        // Identifiers cannot be bound, so the statement is concatenated from the arguments, all
        // constants in init. SQLite accepts ADD COLUMN with NOT NULL only when a non-null default
        // is given; for kind, existing compile rows are filled with 'JAVA'.
        jdbcTemplate.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + typeAndDefault);
    }
}
