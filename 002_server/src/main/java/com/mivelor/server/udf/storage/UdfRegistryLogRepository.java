/*
 * Appends rows to udf_registry_log and lists them through the udfJdbcTemplate. insert writes every
 * field of the entity, while listByDraft returns one draft's rows in reverse time order.
 */
package com.mivelor.server.udf.storage;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class UdfRegistryLogRepository {

    private final JdbcTemplate jt;

    /**
     * occurred_at is read with getLong, so a NULL becomes 0. Every other column maps as a string.
     */
    private static final RowMapper<UdfRegistryLogEntity> MAPPER = (rs, i) -> new UdfRegistryLogEntity(
            rs.getString("id"), rs.getString("draft_id"), rs.getString("action"),
            rs.getString("resource_name"), rs.getString("function_name"),
            rs.getString("jar_sha256"), rs.getString("status"),
            rs.getString("error_message"), rs.getLong("occurred_at")
    );

    public UdfRegistryLogRepository(@Qualifier("udfJdbcTemplate") JdbcTemplate jt) {
        this.jt = jt;
    }

    /**
     * The string id comes from the entity and is not generated here, so callers must supply it.
     */
    public void insert(UdfRegistryLogEntity e) {
        jt.update(
                "INSERT INTO udf_registry_log(id, draft_id, action, resource_name, function_name,\n" +
                "  jar_sha256, status, error_message, occurred_at)\n" +
                "VALUES (?,?,?,?,?,?,?,?,?)",
                e.id(), e.draftId(), e.action(), e.resourceName(),
                e.functionName(), e.jarSha256(), e.status(),
                e.errorMessage(), e.occurredAt());
    }

    public List<UdfRegistryLogEntity> listByDraft(String draftId) {
        // Sorting by occurred_at descending puts the newest entry first. An unknown draft id gives
        // an empty list.
        return jt.query("SELECT * FROM udf_registry_log WHERE draft_id=? ORDER BY occurred_at DESC",
                MAPPER, draftId);
    }
}
