/*
 * Persists the latest state of each model operation in one SQLite table, which the constructor
 * creates when it is absent, along with any missing parent directories. record upserts a row by id
 * and phase reads the stored phase back. Every access goes through the single shared JDBC
 * connection and is serialized by the instance lock. SQL failures become IllegalStateException,
 * except in close, which ignores them.
 */
package com.aliyun.odps.agentic.operation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/** Keeps one row per model operation (its name, modality, phase and timing) in a SQLite file. */
public class SQLiteModelOperationStore implements AutoCloseable {

    /**
     * One connection for the store's whole life; after close, a later record or phase call gets a
     * SQLException, which is rethrown as IllegalStateException.
     */
    private final Connection connection;

    public SQLiteModelOperationStore(Path file) {
        try {
            // A bare file name has no parent, so the directory step is skipped and the file opens
            // relative to the working directory.
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            connection = DriverManager.getConnection("jdbc:sqlite:" + file);
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS model_operation (id TEXT PRIMARY KEY, name TEXT NOT NULL,"
                        + " modality TEXT NOT NULL, phase TEXT NOT NULL, created_at INTEGER NOT NULL,"
                        + " updated_at INTEGER NOT NULL, detail TEXT)");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot open model operation store " + file, e);
        }
    }

    /**
     * Upsert: the first call for an id fixes name, modality and created_at. Later calls change
     * only phase, detail and updated_at, which is always the current time. For example, a second
     * call with a new phase and a different createdAt keeps the first created_at but stores the
     * new phase.
     */
    synchronized void record(String id, String name, ModelOperationRunner.Modality modality,
                             ModelOperationRunner.Phase phase, long createdAt, String detail) {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO model_operation (id, name, modality, phase, created_at, updated_at, detail)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT(id) DO UPDATE SET phase = excluded.phase,"
                        + " updated_at = excluded.updated_at, detail = excluded.detail")) {
            ps.setString(1, id);
            ps.setString(2, name);
            ps.setString(3, modality.name());
            ps.setString(4, phase.name());
            ps.setLong(5, createdAt);
            ps.setLong(6, System.currentTimeMillis());
            ps.setString(7, detail);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot record model operation " + id, e);
        }
    }

    /** The phase last recorded for an operation, or null when it is unknown. */
    public synchronized ModelOperationRunner.Phase phase(String id) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT phase FROM model_operation WHERE id = ?")) {
            ps.setString(1, id);
            try (var rs = ps.executeQuery()) {
                // Phase.valueOf throws IllegalArgumentException if the stored text is not a
                // constant name of the Phase enum.
                return rs.next() ? ModelOperationRunner.Phase.valueOf(rs.getString(1)) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read model operation " + id, e);
        }
    }

    @Override
    public synchronized void close() {
        try {
            // Errors on close are swallowed, so shutting the store down never throws.
            connection.close();
        } catch (SQLException ignored) {
        }
    }
}
