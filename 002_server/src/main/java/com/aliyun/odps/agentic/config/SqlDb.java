package com.aliyun.odps.agentic.config;

import java.util.List;
import java.util.Map;

/** The host's SQL database as the framework's stores use it; values are bound as parameters. */
public interface SqlDb {

    List<Map<String, Object>> queryForList(String sql, Object... args);

    int update(String sql, Object... args);

    void execute(String sql);
}
