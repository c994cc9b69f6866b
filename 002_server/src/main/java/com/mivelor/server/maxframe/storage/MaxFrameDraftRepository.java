/*
 * Reads and writes maxframe_draft rows through the UDF JdbcTemplate. One shared row mapper builds
 * each entity from its columns in the record's constructor order. insert writes every column.
 * update rewrites only the editable columns by id, so the unique key and creation time set at
 * insert stay fixed. The finders return the first matching row wrapped in an Optional, while list
 * returns all drafts of a connection and project.
 */
package com.mivelor.server.maxframe.storage;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class MaxFrameDraftRepository {
    private final JdbcTemplate jt;
    /**
     * Takes the same qualified template as the schema setup, so queries run against the database
     * where the table was created.
     */
    public MaxFrameDraftRepository(@Qualifier("udfJdbcTemplate") JdbcTemplate jt) { this.jt = jt; }

    /**
     * Constructor arguments are positional, so their order must match the record components
     * exactly. getLong yields 0 for a NULL, but both time columns are NOT NULL.
     */
    private static final RowMapper<MaxFrameDraftEntity> MAPPER = (rs, i) -> new MaxFrameDraftEntity(
            rs.getString("id"),
            rs.getString("connection_id"),
            rs.getString("project_name"),
            rs.getString("schema_name"),
            rs.getString("name"),
            rs.getString("description"),
            rs.getString("source_path"),
            rs.getString("context_table_name"),
            rs.getString("context_table_project"),
            rs.getString("context_table_schema"),
            rs.getString("output_table_name"),
            rs.getString("output_table_project"),
            rs.getString("output_table_schema"),
            rs.getString("engine_order_json"),
            rs.getString("sql_settings_json"),
            rs.getString("session_settings_json"),
            rs.getString("requirements_json"),
            rs.getString("image"),
            rs.getString("quota_name"),
            rs.getString("env_vars_json"),
            rs.getLong("created_at"),
            rs.getLong("updated_at"));

    public void insert(MaxFrameDraftEntity e) {
        // Placeholders follow the column list's order, and the arguments follow that same order.
        jt.update("INSERT INTO maxframe_draft(id, connection_id, project_name, schema_name, name, description,\n"
                + "  source_path, context_table_name, context_table_project, context_table_schema,\n"
                + "  output_table_name, output_table_project, output_table_schema, engine_order_json,\n"
                + "  sql_settings_json, session_settings_json, requirements_json, image, quota_name,\n"
                + "  env_vars_json, created_at, updated_at)\n"
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                e.id(), e.connectionId(), e.projectName(), e.schemaName(), e.name(), e.description(),
                e.sourcePath(), e.contextTableName(), e.contextTableProject(), e.contextTableSchema(),
                e.outputTableName(), e.outputTableProject(), e.outputTableSchema(), e.engineOrderJson(),
                e.sqlSettingsJson(), e.sessionSettingsJson(), e.requirementsJson(), e.image(), e.quotaName(),
                e.envVarsJson(), e.createdAt(), e.updatedAt());
    }

    public void update(MaxFrameDraftEntity e) {
        // connection_id, project_name, schema_name, name and created_at are not in the SET list,
        // so changing them on the entity has no effect here. An unknown id updates no row, and the
        // count is discarded.
        jt.update("UPDATE maxframe_draft SET description=?, source_path=?, context_table_name=?,\n"
                + "  context_table_project=?, context_table_schema=?, output_table_name=?, output_table_project=?,\n"
                + "  output_table_schema=?, engine_order_json=?, sql_settings_json=?, session_settings_json=?,\n"
                + "  requirements_json=?, image=?, quota_name=?, env_vars_json=?, updated_at=? WHERE id=?",
                e.description(), e.sourcePath(), e.contextTableName(),
                e.contextTableProject(), e.contextTableSchema(), e.outputTableName(), e.outputTableProject(),
                e.outputTableSchema(), e.engineOrderJson(), e.sqlSettingsJson(), e.sessionSettingsJson(),
                e.requirementsJson(), e.image(), e.quotaName(), e.envVarsJson(), e.updatedAt(), e.id());
    }

    public Optional<MaxFrameDraftEntity> findById(String id) {
        // id is the primary key, so at most one row matches; no match gives an empty Optional.
        return jt.query("SELECT * FROM maxframe_draft WHERE id=?", MAPPER, id).stream().findFirst();
    }

    /** A null schema matches only drafts without a schema. */
    public Optional<MaxFrameDraftEntity> findByUnique(String connectionId, String projectName,
                                                      String schemaName, String name) {
        // IS acts as equality that also matches NULL to NULL, so the same statement serves drafts
        // with and without a schema. If several rows match, findFirst keeps the first one the
        // query returns.
        return jt.query("SELECT * FROM maxframe_draft WHERE connection_id=? AND project_name=?"
                        + " AND schema_name IS ? AND name=?",
                MAPPER, connectionId, projectName, schemaName, name).stream().findFirst();
    }

    public List<MaxFrameDraftEntity> list(String connectionId, String projectName) {
        // Most recently updated drafts come first; a connection and project with no drafts give an
        // empty list.
        return jt.query("SELECT * FROM maxframe_draft WHERE connection_id=? AND project_name=? ORDER BY updated_at DESC",
                MAPPER, connectionId, projectName);
    }

    public void delete(String id) {
        // Deleting an unknown id changes nothing and raises no error.
        jt.update("DELETE FROM maxframe_draft WHERE id=?", id);
    }
}
