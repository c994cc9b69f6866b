/*
 * Reads and writes udf_draft rows through the udf JdbcTemplate, mapping every result with one
 * shared row mapper. Full-row insert and update sit beside narrow updates that change a few
 * columns and stamp updated_at from the caller's timestamp. Lookups return Optional or ordered
 * lists, and no method here touches the dependency or resource-ref tables.
 */
package com.mivelor.server.udf.storage;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class UdfDraftRepository {

    private final JdbcTemplate jt;

    public UdfDraftRepository(@Qualifier("udfJdbcTemplate") JdbcTemplate jt) {
        this.jt = jt;
    }

    /**
     * registered_at goes through getObject so a NULL stays null instead of becoming 0.
     * allow_higher_bytecode is stored as an integer, and only the value 1 maps to true; any other
     * value, or NULL read as 0, maps to false.
     */
    private static final RowMapper<UdfDraftEntity> MAPPER = (rs, rowNum) -> new UdfDraftEntity(
            rs.getString("id"),
            rs.getString("connection_id"),
            rs.getString("project_name"),
            rs.getString("schema_name"),
            rs.getString("name"),
            rs.getString("language"),
            rs.getString("kind"),
            rs.getString("main_class"),
            rs.getString("description"),
            rs.getString("source_path"),
            rs.getString("build_jar_path"),
            rs.getString("build_jar_sha256"),
            rs.getString("registered_resource_name"),
            rs.getString("registered_function_name"),
            rs.getObject("registered_at") == null ? null : ((Number) rs.getObject("registered_at")).longValue(),
            rs.getInt("allow_higher_bytecode") == 1,
            rs.getString("context_table_name"),
            rs.getString("context_table_project"),
            rs.getString("context_table_schema"),
            rs.getString("context_columns"),
            rs.getLong("created_at"),
            rs.getLong("updated_at"));

    /**
     * The 22 arguments follow the column list order exactly. The boolean flag is written as 1 or 0
     * to match how MAPPER reads it back.
     */
    public void insert(UdfDraftEntity e) {
        jt.update("""
                INSERT INTO udf_draft(id, connection_id, project_name, schema_name, name, language, kind,
                  main_class, description, source_path, build_jar_path, build_jar_sha256,
                  registered_resource_name, registered_function_name, registered_at,
                  allow_higher_bytecode, context_table_name, context_table_project, context_table_schema,
                  context_columns, created_at, updated_at)
                VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
                e.id(), e.connectionId(), e.projectName(), e.schemaName(), e.name(),
                e.language(), e.kind(), e.mainClass(), e.description(), e.sourcePath(),
                e.buildJarPath(), e.buildJarSha256(), e.registeredResourceName(),
                e.registeredFunctionName(), e.registeredAt(),
                e.allowHigherBytecode() ? 1 : 0, e.contextTableName(),
                e.contextTableProject(), e.contextTableSchema(), e.contextColumnsJson(),
                e.createdAt(), e.updatedAt());
    }

    /**
     * Returns an empty Optional when no row has this id; at most the first match is used.
     */
    public Optional<UdfDraftEntity> findById(String id) {
        List<UdfDraftEntity> r = jt.query("SELECT * FROM udf_draft WHERE id = ?", MAPPER, id);
        return r.stream().findFirst();
    }

    /**
     * IFNULL on both sides makes a null schema match an empty one. For example, schema null finds
     * a row stored with schema_name '' as well as one stored with NULL.
     */
    public Optional<UdfDraftEntity> findByUnique(String conn, String proj, String schema, String name) {
        return jt.query("""
                SELECT * FROM udf_draft WHERE connection_id=? AND project_name=? AND IFNULL(schema_name,'')=IFNULL(?,'') AND name=?""",
                MAPPER, conn, proj, schema, name).stream().findFirst();
    }

    /**
     * Newest changes come first because the list is ordered by updated_at descending.
     */
    public List<UdfDraftEntity> list(String connectionId, String projectName) {
        return jt.query("""
                SELECT * FROM udf_draft WHERE connection_id=? AND project_name=? ORDER BY updated_at DESC""",
                MAPPER, connectionId, projectName);
    }

    /**
     * id, connection_id, project_name and created_at are not in the SET list, so they keep their
     * inserted values. Every other column is overwritten, including with nulls from the entity.
     */
    public void update(UdfDraftEntity e) {
        jt.update("""
                UPDATE udf_draft SET
                  schema_name=?, name=?, language=?, kind=?, main_class=?, description=?,
                  source_path=?, build_jar_path=?, build_jar_sha256=?,
                  registered_resource_name=?, registered_function_name=?, registered_at=?,
                  allow_higher_bytecode=?, context_table_name=?, context_table_project=?, context_table_schema=?,
                  context_columns=?, updated_at=?
                WHERE id=?""",
                e.schemaName(), e.name(), e.language(), e.kind(), e.mainClass(), e.description(),
                e.sourcePath(), e.buildJarPath(), e.buildJarSha256(),
                e.registeredResourceName(), e.registeredFunctionName(), e.registeredAt(),
                e.allowHigherBytecode() ? 1 : 0, e.contextTableName(),
                e.contextTableProject(), e.contextTableSchema(), e.contextColumnsJson(),
                e.updatedAt(), e.id());
    }

    /**
     * Removes only the draft row; rows in other tables that refer to this draft are left to the
     * caller.
     */
    public void delete(String id) {
        jt.update("DELETE FROM udf_draft WHERE id = ?", id);
    }

    /**
     * Touches only the jar columns and updated_at, leaving the rest of the row as stored.
     */
    public void updateBuildJar(String id, String jarPath, String sha256, long updatedAt) {
        jt.update("UPDATE udf_draft SET build_jar_path=?, build_jar_sha256=?, updated_at=? WHERE id=?",
                jarPath, sha256, updatedAt, id);
    }

    /**
     * The flag is written as 1 or 0, matching MAPPER, which reads only 1 as true.
     */
    public void updateAllowHigherBytecode(String id, boolean allow, long updatedAt) {
        jt.update("UPDATE udf_draft SET allow_higher_bytecode=?, updated_at=? WHERE id=?",
                allow ? 1 : 0, updatedAt, id);
    }

    /**
     * Null arguments write SQL NULL, which clears the context table settings.
     */
    public void updateContextTable(String id, String tableName, String project, String schema, long updatedAt) {
        jt.update("""
                UPDATE udf_draft SET context_table_name=?, context_table_project=?, context_table_schema=?, updated_at=?
                WHERE id=?""",
                tableName, project, schema, updatedAt, id);
    }

    /**
     * Stamp registration markers on a draft. Returns the number of affected rows
     * (0 if the row no longer exists).
     */
    public int updateRegistration(String draftId, String resourceName, String functionName,
                                  Long registeredAtMs, long updatedAt) {
        // Passing null names and a null registeredAtMs writes NULLs, which clears the registration
        // markers while still bumping updated_at.
        return jt.update("""
                UPDATE udf_draft
                   SET registered_resource_name=?, registered_function_name=?, registered_at=?, updated_at=?
                 WHERE id=?
                """,
                resourceName, functionName, registeredAtMs, updatedAt, draftId);
    }
}
