package com.mivelor.server.udf.storage;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * CRUD on {@code udf_draft_resource_ref} — pure mechanical state, no business rules.
 */
@Repository
public class UdfDraftResourceRefRepository {

    private final JdbcTemplate jt;

    public UdfDraftResourceRefRepository(@Qualifier("udfJdbcTemplate") JdbcTemplate jt) {
        this.jt = jt;
    }

    /**
     * id is read through getObject so SQL NULL stays null instead of 0.
     */
    private static final RowMapper<UdfDraftResourceRefEntity> MAPPER = (rs, rowNum) -> new UdfDraftResourceRefEntity(
            rs.getObject("id") == null ? null : ((Number) rs.getObject("id")).longValue(),
            rs.getString("draft_id"),
            rs.getLong("resource_id"),
            rs.getString("pypi_spec"),
            rs.getLong("added_at"));

    /**
     * Insert (OR IGNORE) — a row that conflicts with an existing one is silently skipped.
     */
    public void insert(UdfDraftResourceRefEntity e) {
        // OR IGNORE swallows any constraint conflict, not only duplicates, and gives no return
        // value to show whether a row was added.
        jt.update("""
                INSERT OR IGNORE INTO udf_draft_resource_ref(draft_id, resource_id, pypi_spec, added_at)
                VALUES (?,?,?,?)""",
                e.draftId(), e.resourceId(), e.pypiSpec(), e.addedAt());
    }

    /** Delete the ref(s) by (draft, resource). Returns the number of affected rows. */
    public int delete(String draftId, long resourceId) {
        return jt.update(
                "DELETE FROM udf_draft_resource_ref WHERE draft_id=? AND resource_id=?",
                draftId, resourceId);
    }

    /** Every ref attached to a draft, oldest first. */
    public List<UdfDraftResourceRefEntity> listByDraft(String draftId) {
        return jt.query(
                "SELECT * FROM udf_draft_resource_ref WHERE draft_id=? ORDER BY added_at ASC",
                MAPPER, draftId);
    }

    /** Number of refs still pointing at the given resource. */
    public int countByResource(long resourceId) {
        // COUNT always yields a row, so null only guards the generic queryForObject signature;
        // zero means no draft still references the resource.
        Integer count = jt.queryForObject(
                "SELECT COUNT(*) FROM udf_draft_resource_ref WHERE resource_id=?",
                Integer.class, resourceId);
        return count == null ? 0 : count;
    }

    /** Delete every ref attached to a draft. */
    public int deleteByDraft(String draftId) {
        return jt.update("DELETE FROM udf_draft_resource_ref WHERE draft_id=?", draftId);
    }

    /** Delete every ref pointing at the given resource. */
    public int deleteByResource(long resourceId) {
        // Only link rows are removed; the pool resource row and its files are left in place.
        return jt.update("DELETE FROM udf_draft_resource_ref WHERE resource_id=?", resourceId);
    }
}
