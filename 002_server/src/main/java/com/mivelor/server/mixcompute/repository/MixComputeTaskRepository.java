/*
 * Stores and loads task records in the mixcompute_tasks table through Spring's JdbcTemplate. A
 * shared row mapper builds each MixComputeTaskDto from a row and parses the key-column list,
 * pipeline, worker config and execution steps from text with read. save goes the other way: write
 * turns those values into text, and one insert-or-update statement keyed on id stores them. Tasks
 * can be listed newest-updated first, fetched by id and deleted by id.
 */
package com.mivelor.server.mixcompute.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.mixcompute.dto.MixComputeExecutionStepDto;
import com.mivelor.server.mixcompute.dto.MixComputeTaskDto;

import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/** MixCompute tasks over the {@code mixcompute_tasks} table; lists and nested objects are JSON columns. */
@Repository
public class MixComputeTaskRepository {
    /**
     * Shared by read and write; an ObjectMapper that is not reconfigured after creation can be
     * used from many threads at once.
     */
    private static final ObjectMapper M = new ObjectMapper();

    private final JdbcTemplate jdbcTemplate;

    public MixComputeTaskRepository(JdbcTemplate jdbcTemplate) { this.jdbcTemplate = jdbcTemplate; }

    /**
     * Maps one row by column name. A JSON column that is null or blank comes back as a null field,
     * not an empty list. getBoolean reads a SQL NULL in is_delta_table as false, and getLong reads
     * NULL timestamps as 0.
     */
    private final RowMapper<MixComputeTaskDto> rowMapper = (rs, i) -> {
        MixComputeTaskDto t = new MixComputeTaskDto();
        t.setId(rs.getString("id"));
        t.setName(rs.getString("name"));
        t.setConnectionId(rs.getString("connection_id"));
        t.setProject(rs.getString("project"));
        t.setTableName(rs.getString("table_name"));
        t.setSchemaName(rs.getString("schema_name"));
        t.setOperatorLibraryVersion(rs.getString("operator_library_version"));
        t.setStatus(rs.getString("status"));
        t.setPkColumns(read(rs.getString("pk_columns"), new TypeReference<List<String>>() {}));
        t.setIsDeltaTable(rs.getBoolean("is_delta_table"));
        t.setPublishStrategy(rs.getString("publish_strategy"));
        t.setPipeline(read(rs.getString("pipeline_json"), new TypeReference<MixComputeTaskDto.PipelineDto>() {}));
        t.setWorkerConfig(read(rs.getString("worker_config_json"),
                new TypeReference<MixComputeTaskDto.WorkerConfigDto>() {}));
        t.setLatestInstanceId(rs.getString("latest_instance_id"));
        t.setLatestLogviewUrl(rs.getString("latest_logview_url"));
        t.setLatestSql(rs.getString("latest_sql"));
        t.setLatestError(rs.getString("latest_error"));
        t.setExecutionSteps(read(rs.getString("execution_steps_json"),
                new TypeReference<List<MixComputeExecutionStepDto>>() {}));
        t.setCreatedAt(rs.getLong("created_at"));
        t.setUpdatedAt(rs.getLong("updated_at"));
        return t;
    };

    public List<MixComputeTaskDto> findAll() {
        // Lists newest changes first; every row is loaded and mapped, with no paging.
        return jdbcTemplate.query("SELECT * FROM mixcompute_tasks ORDER BY updated_at DESC", rowMapper);
    }

    public Optional<MixComputeTaskDto> findById(String id) {
        // query collects rows into a list, so an unknown id gives an empty Optional rather than an
        // exception.
        return jdbcTemplate.query("SELECT * FROM mixcompute_tasks WHERE id = ?", rowMapper, id).stream().findFirst();
    }

    /** Upsert keyed by id. */
    public MixComputeTaskDto save(MixComputeTaskDto t) {
        // For an existing id, every column is overwritten from the DTO except created_at, which
        // keeps its first stored value. The twenty arguments must stay in the same order as the
        // column list. A null isDeltaTable is stored as false, and null lists or objects are
        // stored as SQL NULL.
        jdbcTemplate.update("INSERT INTO mixcompute_tasks (id, name, connection_id, project, table_name, schema_name,"
                        + " operator_library_version, status, pk_columns, is_delta_table, publish_strategy, pipeline_json,"
                        + " latest_instance_id, latest_logview_url, latest_sql, latest_error, execution_steps_json,"
                        + " worker_config_json, created_at, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                        + " ON CONFLICT(id) DO UPDATE SET name=excluded.name, connection_id=excluded.connection_id,"
                        + " project=excluded.project, table_name=excluded.table_name, schema_name=excluded.schema_name,"
                        + " operator_library_version=excluded.operator_library_version, status=excluded.status,"
                        + " pk_columns=excluded.pk_columns, is_delta_table=excluded.is_delta_table,"
                        + " publish_strategy=excluded.publish_strategy, pipeline_json=excluded.pipeline_json,"
                        + " latest_instance_id=excluded.latest_instance_id, latest_logview_url=excluded.latest_logview_url,"
                        + " latest_sql=excluded.latest_sql, latest_error=excluded.latest_error,"
                        + " execution_steps_json=excluded.execution_steps_json,"
                        + " worker_config_json=excluded.worker_config_json, updated_at=excluded.updated_at",
                t.getId(), t.getName(), t.getConnectionId(), t.getProject(), t.getTableName(), t.getSchemaName(),
                t.getOperatorLibraryVersion(), t.getStatus(), write(t.getPkColumns()),
                Boolean.TRUE.equals(t.getIsDeltaTable()), t.getPublishStrategy(), write(t.getPipeline()),
                t.getLatestInstanceId(), t.getLatestLogviewUrl(), t.getLatestSql(), t.getLatestError(),
                write(t.getExecutionSteps()), write(t.getWorkerConfig()), t.getCreatedAt(), t.getUpdatedAt());
        // Returns the instance it was given; nothing is read back from the database.
        return t;
    }

    public void deleteById(String id) {
        // Deleting an unknown id affects zero rows and does not throw.
        jdbcTemplate.update("DELETE FROM mixcompute_tasks WHERE id = ?", id);
    }

    /**
     * Null or blank text maps to null, so an empty column never reaches Jackson. Malformed JSON
     * becomes an IllegalStateException, and that aborts the whole query because the row mapper
     * cannot skip a row.
     */
    private static <T> T read(String json, TypeReference<T> type) {
        try {
            return json == null || json.isBlank() ? null : M.readValue(json, type);
        } catch (Exception e) {
            throw new IllegalStateException("Bad JSON in mixcompute_tasks: " + e.getMessage(), e);
        }
    }

    /**
     * Null becomes SQL NULL rather than the text "null". Serialization failures are rethrown
     * unchecked, so save declares no checked exceptions.
     */
    private static String write(Object value) {
        try {
            return value == null ? null : M.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
