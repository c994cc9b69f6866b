/*
 * Reads and writes rows of udf_project_resource through the JdbcTemplate qualified as
 * udfJdbcTemplate, and maps each row to UdfProjectResourceEntity with one shared RowMapper. Writes
 * go through an upsert keyed on connection, project and resource name, followed by a second query
 * that returns the row's id. Later, a row can have its upload time stamped or be deleted by that
 * id. Lookups return a list, or the first matching row wrapped in an Optional.
 */
package com.mivelor.server.udf.storage;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class UdfProjectResourceRepository {

    private final JdbcTemplate jt;

    /**
     * id and uploaded_at are read with getObject, so SQL NULL stays a Java null. The Number cast
     * accepts whichever integer type the driver returns. size_bytes and created_at use getLong,
     * which turns NULL into 0.
     */
    private static final RowMapper<UdfProjectResourceEntity> MAPPER = (rs, i) ->
            new UdfProjectResourceEntity(
                    rs.getObject("id") == null ? null : ((Number) rs.getObject("id")).longValue(),
                    rs.getString("connection_id"),
                    rs.getString("project_name"),
                    rs.getString("resource_name"),
                    rs.getString("kind"),
                    rs.getString("package_name"),
                    rs.getString("package_version"),
                    rs.getString("python_tag"),
                    rs.getString("platform_tag"),
                    rs.getString("server_wheel_path"),
                    rs.getString("debug_wheel_path"),
                    rs.getString("sha256"),
                    rs.getLong("size_bytes"),
                    rs.getString("pypi_spec"),
                    rs.getObject("uploaded_at") == null ? null
                            : ((Number) rs.getObject("uploaded_at")).longValue(),
                    rs.getLong("created_at")
            );

    public UdfProjectResourceRepository(@Qualifier("udfJdbcTemplate") JdbcTemplate jt) {
        this.jt = jt;
    }

    /**
     * Upsert 一行项目资源（按 connection_id + project_name + resource_name 唯一）。
     * 已存在则覆盖（保留 id & created_at，wheel 路径为 NULL 时保留原值）；不存在插入。
     */
    public long upsert(UdfProjectResourceEntity e) {
        // The fifteen placeholders follow the column list in order. The entity's id is never
        // bound, so the database assigns it on insert. On conflict, uploaded_at keeps any stored
        // stamp and takes the incoming value only while the stored one is null. The id is then
        // fetched through the unique key because update returns only a row count, and orElseThrow
        // fails if that lookup finds nothing.
        jt.update(
                "INSERT INTO udf_project_resource(connection_id, project_name, resource_name, kind,\n" +
                "  package_name, package_version, python_tag, platform_tag, server_wheel_path,\n" +
                "  debug_wheel_path, sha256, size_bytes, pypi_spec, uploaded_at, created_at)\n" +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)\n" +
                "ON CONFLICT(connection_id, project_name, resource_name) DO UPDATE SET\n" +
                "  kind=excluded.kind,\n" +
                "  package_name=excluded.package_name,\n" +
                "  package_version=excluded.package_version,\n" +
                "  python_tag=excluded.python_tag,\n" +
                "  platform_tag=excluded.platform_tag,\n" +
                "  server_wheel_path=COALESCE(excluded.server_wheel_path, udf_project_resource.server_wheel_path),\n" +
                "  debug_wheel_path=COALESCE(excluded.debug_wheel_path, udf_project_resource.debug_wheel_path),\n" +
                "  sha256=excluded.sha256,\n" +
                "  size_bytes=excluded.size_bytes,\n" +
                "  pypi_spec=excluded.pypi_spec,\n" +
                "  uploaded_at=COALESCE(udf_project_resource.uploaded_at, excluded.uploaded_at),\n" +
                "  created_at=udf_project_resource.created_at\n",
                e.connectionId(), e.projectName(), e.resourceName(), e.kind(),
                e.packageName(), e.packageVersion(), e.pythonTag(), e.platformTag(),
                e.serverWheelPath(), e.debugWheelPath(),
                e.sha256(), e.sizeBytes(), e.pypiSpec(),
                e.uploadedAt(), e.createdAt());
        // 查 id 回
        return findByProjectAndResourceName(e.connectionId(), e.projectName(), e.resourceName())
                .map(UdfProjectResourceEntity::id).orElseThrow();
    }

    /**
     * Rows come back sorted by resource_name ascending. If the project has no rows, the list is
     * empty.
     */
    public List<UdfProjectResourceEntity> findByProject(String connectionId, String projectName) {
        return jt.query(
                "SELECT * FROM udf_project_resource WHERE connection_id=? AND project_name=? ORDER BY resource_name ASC",
                MAPPER, connectionId, projectName);
    }

    /**
     * Returns the first row with that id, or an empty Optional when none matches.
     */
    public Optional<UdfProjectResourceEntity> findById(long id) {
        return jt.query("SELECT * FROM udf_project_resource WHERE id=?",
                MAPPER, id).stream().findFirst();
    }

    /**
     * These three columns are the upsert's conflict target, so at most one row can match.
     */
    public Optional<UdfProjectResourceEntity> findByProjectAndResourceName(String connectionId, String projectName,
                                                                          String resourceName) {
        return jt.query(
                "SELECT * FROM udf_project_resource WHERE connection_id=? AND project_name=? AND resource_name=?",
                MAPPER, connectionId, projectName, resourceName).stream().findFirst();
    }

    /** 上传完成后盖戳 uploaded_at */
    public int stampUploaded(long id, long uploadedAt) {
        // Unlike the upsert, this overwrites any existing uploaded_at. It returns the number of
        // rows changed, which is 0 when the id is absent.
        return jt.update("UPDATE udf_project_resource SET uploaded_at=? WHERE id=?",
                uploadedAt, id);
    }

    /**
     * Returns the number of rows removed, which is 0 when no row has this id.
     */
    public int deleteById(long id) {
        return jt.update("DELETE FROM udf_project_resource WHERE id=?", id);
    }
}
