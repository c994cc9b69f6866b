/*
 * Creates the MaxFrame tables and index once the bean is built, through the qualified UDF
 * JdbcTemplate. Every statement uses IF NOT EXISTS, so repeated startups leave existing tables and
 * data untouched. The draft table is created before the run history table, which references it.
 */
package com.mivelor.server.maxframe.storage;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Idempotent schema creation for the MaxFrame tables; they live in the UDF module's SQLite index.
 */
@Component
public class MaxFrameDatabaseInit {

    private final JdbcTemplate jdbcTemplate;

    /**
     * The qualifier selects the UDF module's template, so these tables share its database rather
     * than a default data source.
     */
    public MaxFrameDatabaseInit(@Qualifier("udfJdbcTemplate") JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @PostConstruct
    public void init() {
        // Drafts are unique per connection, project, schema and name. SQLite treats NULLs in a
        // UNIQUE constraint as distinct, so this key does not compare drafts without a schema with
        // each other. Timestamps are INTEGER columns and settings are stored as JSON text.
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS maxframe_draft (
              id TEXT PRIMARY KEY,
              connection_id TEXT NOT NULL,
              project_name TEXT NOT NULL,
              schema_name TEXT,
              name TEXT NOT NULL,
              description TEXT,
              source_path TEXT NOT NULL,
              context_table_name TEXT,
              context_table_project TEXT,
              context_table_schema TEXT,
              output_table_name TEXT,
              output_table_project TEXT,
              output_table_schema TEXT,
              engine_order_json TEXT,
              sql_settings_json TEXT,
              session_settings_json TEXT,
              requirements_json TEXT,
              image TEXT,
              quota_name TEXT,
              env_vars_json TEXT,
              created_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL,
              UNIQUE(connection_id, project_name, schema_name, name)
            )""");

        // Each run row belongs to a draft, and the cascade deletes its rows with the draft only
        // when SQLite foreign key enforcement is on for the connection. duration_ms and the cell
        // columns are nullable, since rows can be inserted before they are known.
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS maxframe_run_history (
              id TEXT PRIMARY KEY,
              draft_id TEXT NOT NULL REFERENCES maxframe_draft(id) ON DELETE CASCADE,
              session_id TEXT,
              mode TEXT NOT NULL,
              started_at INTEGER NOT NULL,
              duration_ms INTEGER,
              status TEXT NOT NULL,
              logview_url TEXT,
              dag_json TEXT,
              diagnostics_json TEXT,
              preview_json TEXT,
              output_tables_json TEXT,
              stdout_log_path TEXT,
              stderr_log_path TEXT,
              error_json TEXT,
              cell_id TEXT,
              cell_label TEXT,
              cell_line INTEGER
            )""");
        // The composite index matches the repository's history query, which filters by draft_id
        // and orders by started_at.
        jdbcTemplate.execute(
            "CREATE INDEX IF NOT EXISTS idx_maxframe_run_history_draft ON maxframe_run_history(draft_id, started_at)");
    }
}
