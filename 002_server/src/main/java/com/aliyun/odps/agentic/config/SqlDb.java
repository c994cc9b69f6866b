package com.aliyun.odps.agentic.config;

import java.util.List;
import java.util.Map;

/** The SQL database the framework keeps its settings and stores in; the host supplies it. */
public interface SqlDb {

    /** Runs a statement without parameters, such as DDL. */
    void execute(String sql);

    /** Runs an insert, update or delete with {@code ?} parameters; returns the rows changed. */
    int update(String sql, Object... args);

    /** Runs a query with {@code ?} parameters; each row maps column labels to values. */
    List<Map<String, Object>> queryForList(String sql, Object... args);
}
