/*
 * Adapts the framework's SqlDb contract to a Spring JdbcTemplate by passing each call straight
 * through, so framework statements run on the data source behind that template.
 */
package com.mivelor.server.agent.core.runtime;

import com.aliyun.odps.agentic.config.SqlDb;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/** The framework's {@link SqlDb} over the server's own data source. */
public class StudioSdkSqlDatabase implements SqlDb {

    private final JdbcTemplate jdbc;

    public StudioSdkSqlDatabase(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public void execute(String sql) {
        jdbc.execute(sql);
    }

    @Override
    public int update(String sql, Object... args) {
        // Returns the affected row count from JdbcTemplate; args bind to the ? placeholders in
        // order.
        return jdbc.update(sql, args);
    }

    @Override
    public List<Map<String, Object>> queryForList(String sql, Object... args) {
        return jdbc.queryForList(sql, args);
    }
}
