/*
 * Reads and writes secret rows and per-draft grant rows through the "udfJdbcTemplate" data source,
 * mapping each secret row to a SecretEntity with one shared row mapper. Secret rows and grant rows
 * are linked only by secret id. For that reason, delete clears a secret's grants itself before
 * removing the secret, and grant relies on the composite key to stay idempotent.
 */
package com.mivelor.server.secrets;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Secret store + per-draft grant table accessor.
 */
@Repository
public class SecretRepository {

    /**
     * Kind is written as the enum name() by insert and update and is read back through
     * SecretKind.parse.
     */
    private static final RowMapper<SecretEntity> MAPPER = (rs, i) -> new SecretEntity(
            rs.getString("id"),
            rs.getString("name"),
            SecretKind.parse(rs.getString("kind")),
            rs.getString("value_enc"),
            rs.getLong("created_at"),
            rs.getLong("updated_at"));

    private final JdbcTemplate jdbc;

    public SecretRepository(@Qualifier("udfJdbcTemplate") JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public List<SecretEntity> findAll() {
        // COLLATE NOCASE sorts names case-insensitively, so "apiKey" and "ApiKey" sort next to
        // each other.
        return jdbc.query("SELECT * FROM maxquery_secret ORDER BY name COLLATE NOCASE", MAPPER);
    }

    public Optional<SecretEntity> findById(String id) {
        // Id is the primary key, so at most one row matches and findFirst is empty when none does.
        return jdbc.query("SELECT * FROM maxquery_secret WHERE id = ?", MAPPER, id)
                .stream().findFirst();
    }

    public Optional<SecretEntity> findByName(String name) {
        // Name is UNIQUE, so this also returns at most one row.
        return jdbc.query("SELECT * FROM maxquery_secret WHERE name = ?", MAPPER, name)
                .stream().findFirst();
    }

    public void insert(SecretEntity e) {
        jdbc.update("""
                INSERT INTO maxquery_secret (id, name, kind, value_enc, created_at, updated_at)
                VALUES (?,?,?,?,?,?)
                """, e.id(), e.name(), e.kind().name(), e.valueEnc(), e.createdAt(), e.updatedAt());
    }

    public void update(SecretEntity e) {
        jdbc.update("""
                UPDATE maxquery_secret SET name = ?, kind = ?, value_enc = ?, updated_at = ? WHERE id = ?
                """, e.name(), e.kind().name(), e.valueEnc(), e.updatedAt(), e.id());
    }

    public void delete(String id) {
        // The schema declares no foreign key or cascade, so grants are deleted first; otherwise
        // orphan grant rows would remain under the deleted id.
        jdbc.update("DELETE FROM maxquery_secret_grant WHERE secret_id = ?", id);
        jdbc.update("DELETE FROM maxquery_secret WHERE id = ?", id);
    }

    // ---- Grants ------------------------------------------------------------

    public void grant(String secretId, String draftId, long ts) {
        // A repeated grant hits the composite key and does nothing, so the first granted_at is
        // kept.
        jdbc.update("""
                INSERT INTO maxquery_secret_grant (secret_id, draft_id, granted_at) VALUES (?,?,?)
                ON CONFLICT(secret_id, draft_id) DO NOTHING
                """, secretId, draftId, ts);
    }

    public void revoke(String secretId, String draftId) {
        jdbc.update("DELETE FROM maxquery_secret_grant WHERE secret_id = ? AND draft_id = ?",
                secretId, draftId);
    }

    public boolean isGranted(String secretId, String draftId) {
        // The composite key limits the count to 0 or 1; the null check guards the boxed result.
        Integer n = jdbc.queryForObject(
                "SELECT COUNT(1) FROM maxquery_secret_grant WHERE secret_id = ? AND draft_id = ?",
                Integer.class, secretId, draftId);
        return n != null && n > 0;
    }

    /** Ids of the secrets granted to a draft. */
    public Set<String> grantedSecretIds(String draftId) {
        return jdbc.queryForList(
                "SELECT secret_id FROM maxquery_secret_grant WHERE draft_id = ?",
                String.class, draftId).stream().collect(Collectors.toSet());
    }

    public void revokeAllForDraft(String draftId) {
        jdbc.update("DELETE FROM maxquery_secret_grant WHERE draft_id = ?", draftId);
    }
}
