/*
 * Creates the hot and archived session episode tables if they are absent. Both come from one
 * shared column list, so they differ only in their last column.
 */
package com.aliyun.odps.agentic.memory.index;

import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

/** Creates the session episode tables (hot and archived) when they are missing. */
public class SessionEpisodeSchemaInitializer {

    /**
     * Ends in a comma and space so that each table can append its own final timestamp column,
     * indexed_at or archived_at.
     */
    private static final String COLUMNS = "session_id TEXT PRIMARY KEY, user_id TEXT, workspace_id TEXT,"
            + " created_at INTEGER, last_message_at INTEGER, goal_text TEXT, summary_text TEXT, status TEXT,"
            + " summary_quality REAL, ";

    private final DataSource dataSource;

    public SessionEpisodeSchemaInitializer(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void initializeSchema() {
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS session_episode (" + COLUMNS + "indexed_at INTEGER)");
            st.execute("CREATE TABLE IF NOT EXISTS session_episode_archive (" + COLUMNS + "archived_at INTEGER)");
        } catch (Exception e) {
            // A failure in either statement aborts with an unchecked exception; if the first
            // statement succeeded, its table remains.
            throw new IllegalStateException("Cannot create the session episode tables", e);
        }
    }
}
