package com.aliyun.odps.agentic.memory.index;

import com.aliyun.odps.agentic.config.SqlDb;

import java.util.List;
import java.util.Map;

/**
 * The remembered facts in the semantic_fact table: one row per owner and key, deleted softly
 * (marked) or for good.
 */
public class SqliteSemanticMemoryStore {

    private static final String COLUMNS = "id, owner_id, fact_key, fact_value, tags, source, created_at, updated_at, deleted_at";

    private final SqlDb db;

    public SqliteSemanticMemoryStore(SqlDb db) {
        this.db = db;
    }

    /** Adds the fact, or replaces the value of the owner's fact with that key (and revives it). */
    public void upsert(String owner, String key, String value, String tags, String source) {
        // A new row gets the same created and updated time; on conflict created_at keeps its first
        // value.
        long now = System.currentTimeMillis();
        // Tags and source are replaced even when null, and clearing deleted_at brings a
        // soft-deleted fact back.
        db.update("INSERT INTO semantic_fact (owner_id, fact_key, fact_value, tags, source, created_at, updated_at)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT(owner_id, fact_key) DO UPDATE SET"
                + " fact_value = excluded.fact_value, tags = excluded.tags, source = excluded.source,"
                + " updated_at = excluded.updated_at, deleted_at = NULL", owner, key, value, tags, source, now, now);
    }

    /** The owner's live facts, latest first. */
    public List<Map<String, Object>> listLive(String owner, int offset, int limit) {
        // id DESC orders facts updated in the same millisecond, so pages stay stable. A negative
        // offset becomes 0, and in SQLite a negative limit means no limit.
        return db.queryForList("SELECT " + COLUMNS + " FROM semantic_fact WHERE owner_id = ? AND deleted_at IS NULL"
                + " ORDER BY updated_at DESC, id DESC LIMIT ? OFFSET ?", owner, limit, Math.max(0, offset));
    }

    /**
     * Only a live fact is marked, so deleting twice returns false and keeps the first deletion
     * time.
     */
    public boolean softDelete(String owner, String key) {
        return db.update("UPDATE semantic_fact SET deleted_at = ? WHERE owner_id = ? AND fact_key = ?"
                + " AND deleted_at IS NULL", System.currentTimeMillis(), owner, key) > 0;
    }

    public List<Map<String, Object>> listAllForAdmin(boolean includeSoftDeleted, int limit) {
        return db.queryForList("SELECT " + COLUMNS + " FROM semantic_fact"
                + (includeSoftDeleted ? "" : " WHERE deleted_at IS NULL")
                + " ORDER BY updated_at DESC, id DESC LIMIT ?", limit);
    }

    /**
     * Removes the row whether or not it is soft-deleted, so the key can later be inserted fresh
     * with a new created_at.
     */
    public boolean hardDeleteById(long id) {
        return db.update("DELETE FROM semantic_fact WHERE id = ?", id) > 0;
    }
}
