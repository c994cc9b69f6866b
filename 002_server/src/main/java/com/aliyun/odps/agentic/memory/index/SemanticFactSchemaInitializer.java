/*
 * Creates the semantic_fact table through a single JDBC statement; calling it again leaves an
 * existing table and its rows untouched.
 */
package com.aliyun.odps.agentic.memory.index;

import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

/** Creates the table of remembered facts (one live row per owner and key) when it is missing. */
public class SemanticFactSchemaInitializer {

    private final DataSource dataSource;

    public SemanticFactSchemaInitializer(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void initializeSchema() {
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
            // The unique owner-and-key pair is what the store's upsert conflicts on, and a
            // non-null deleted_at marks a soft-deleted row.
            st.execute("CREATE TABLE IF NOT EXISTS semantic_fact (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " owner_id TEXT NOT NULL, fact_key TEXT NOT NULL, fact_value TEXT NOT NULL, tags TEXT,"
                    + " source TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, deleted_at INTEGER,"
                    + " UNIQUE (owner_id, fact_key))");
        } catch (Exception e) {
            // Any failure, including getting the connection, surfaces as an unchecked exception.
            throw new IllegalStateException("Cannot create the semantic fact table", e);
        }
    }
}
