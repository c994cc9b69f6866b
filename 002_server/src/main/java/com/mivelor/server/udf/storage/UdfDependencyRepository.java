package com.mivelor.server.udf.storage;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * CRUD on {@code udf_dependency}.
 */
@Repository
public class UdfDependencyRepository {

    private final JdbcTemplate jt;

    public UdfDependencyRepository(@Qualifier("udfJdbcTemplate") JdbcTemplate jt) {
        this.jt = jt;
    }

    /**
     * id and bytecode_major are read through getObject so SQL NULL stays null; getLong or getInt
     * would turn it into 0.
     */
    private static final RowMapper<UdfDependencyEntity> MAPPER = (rs, rowNum) -> new UdfDependencyEntity(
            rs.getObject("id") == null ? null : ((Number) rs.getObject("id")).longValue(),
            rs.getString("draft_id"),
            rs.getString("kind"),
            rs.getString("file_path"),
            rs.getString("sha256"),
            rs.getLong("size_bytes"),
            rs.getObject("bytecode_major") == null ? null
                    : ((Number) rs.getObject("bytecode_major")).intValue(),
            rs.getString("python_tag"),
            rs.getString("platform_tag"),
            rs.getString("package_name"),
            rs.getString("package_version"),
            rs.getString("usage"),
            rs.getString("source"),
            rs.getLong("added_at"));

    public void insert(UdfDependencyEntity e) {
        jt.update("""
                INSERT INTO udf_dependency(draft_id, kind, file_path, sha256, size_bytes,
                  bytecode_major, python_tag, platform_tag, package_name, package_version,
                  usage, source, added_at)
                VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)""",
                e.draftId(), e.kind(), e.filePath(), e.sha256(),
                e.sizeBytes(), e.bytecodeMajor(),
                e.pythonTag(), e.platformTag(), e.packageName(), e.packageVersion(),
                e.usage(), e.source(), e.addedAt());
    }

    public List<UdfDependencyEntity> listByDraft(String draftId) {
        return jt.query("SELECT * FROM udf_dependency WHERE draft_id=? ORDER BY added_at ASC",
                MAPPER, draftId);
    }

    /** Dependencies with {@code usage IN ('SERVER','BOTH')}. */
    public List<UdfDependencyEntity> findRegisterableByDraft(String draftId) {
        return jt.query("""
                SELECT * FROM udf_dependency
                WHERE draft_id=? AND usage IN ('SERVER','BOTH')
                ORDER BY added_at""", MAPPER, draftId);
    }

    public void deleteByDraft(String draftId) {
        jt.update("DELETE FROM udf_dependency WHERE draft_id=?", draftId);
    }

    /** Lookup by primary key. */
    public java.util.Optional<UdfDependencyEntity> findById(long id) {
        // id is the primary key, so at most one row comes back and findFirst only unwraps it.
        return jt.query("SELECT * FROM udf_dependency WHERE id=?", MAPPER, id).stream().findFirst();
    }

    /** Delete a single row by id. Caller is responsible for the file-system cleanup. */
    public int deleteById(long id) {
        return jt.update("DELETE FROM udf_dependency WHERE id=?", id);
    }

    // ─────────── PyPI-source wheels ───────────

    /**
     * Insert variant that also stamps {@code pypi_spec} on the row.
     */
    public int insertWithPypi(UdfDependencyEntity e, String pypiSpec) {
        // Returns the update count, unlike insert, which discards it.
        return jt.update("""
                INSERT INTO udf_dependency(draft_id, kind, file_path, sha256, size_bytes,
                    bytecode_major, python_tag, platform_tag, package_name, package_version,
                    usage, source, added_at, pypi_spec)
                VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
                e.draftId(), e.kind(), e.filePath(), e.sha256(),
                e.sizeBytes(), e.bytecodeMajor(),
                e.pythonTag(), e.platformTag(), e.packageName(), e.packageVersion(),
                e.usage(), e.source(), e.addedAt(), pypiSpec);
    }

    /**
     * Find all deps in a draft carrying this exact {@code pypi_spec}.
     */
    public List<UdfDependencyEntity> findByDraftAndPypiSpec(String draftId, String spec) {
        // Exact string match: specs that differ only in spelling or whitespace do not match each
        // other.
        return jt.query(
                "SELECT * FROM udf_dependency WHERE draft_id=? AND pypi_spec=?",
                MAPPER, draftId, spec);
    }

    /**
     * Delete all deps in the given draft matching a {@code pypi_spec}. Caller is responsible
     * for any on-disk cleanup.
     */
    public int deleteByDraftAndPypiSpec(String draftId, String spec) {
        // Only database rows are removed; wheel files referenced by file_path stay on disk.
        return jt.update("DELETE FROM udf_dependency WHERE draft_id=? AND pypi_spec=?",
                draftId, spec);
    }

    /**
     * All PYTHON_WHEEL rows in a draft, in no particular order.
     *
     * @return the wheel rows; empty list when the draft has no Python wheels
     */
    public List<UdfDependencyEntity> listPythonByDraft(String draftId) {
        return jt.query("""
                SELECT * FROM udf_dependency
                 WHERE draft_id=? AND kind='PYTHON_WHEEL'""",
                MAPPER, draftId);
    }

    /** Convenience wrapper exposing {@code pypi_spec} alongside the base entity. */
    public record PythonDepRow(UdfDependencyEntity entity, String pypiSpec) {}

    /** {@link #listPythonByDraft} + the {@code pypi_spec} column the base mapper doesn't read. */
    public List<PythonDepRow> listPythonRowsByDraft(String draftId) {
        // Same query as listPythonByDraft with a mapper that also reads pypi_spec, which MAPPER
        // and UdfDependencyEntity do not carry.
        return jt.query("""
                SELECT * FROM udf_dependency
                 WHERE draft_id=? AND kind='PYTHON_WHEEL'""",
                (rs, rowNum) -> new PythonDepRow(MAPPER.mapRow(rs, rowNum), rs.getString("pypi_spec")),
                draftId);
    }
}
