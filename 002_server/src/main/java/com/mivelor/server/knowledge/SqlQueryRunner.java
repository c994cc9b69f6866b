package com.mivelor.server.knowledge;

import java.util.Map;

/**
 * Runs one SQL statement on a connection and returns the tool-style result map (success, rows,
 * columns, error). Implemented by AgentToolService.
 */
@FunctionalInterface
public interface SqlQueryRunner {
    /**
     * Callers read success, rows, columns and error from the returned map.
     */
    Map<String, Object> execute(String connectionId, String sql);
}
