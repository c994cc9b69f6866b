/*
 * Gives agent code one entry point for schema lookups and SQL execution by forwarding each call,
 * with its arguments unchanged, to SchemaToolService or SqlToolService and returning their result
 * maps as they are. Overloads differ only in which optional inputs they pass along, such as
 * paging, a name filter, an AgentContext, an InterruptChecker or an event consumer, so the
 * handling of omitted inputs is decided in the sub-services. The class also acts as the knowledge
 * module's SqlQueryRunner, routing its execute calls into the plain two-argument query path. Apart
 * from the injected services, no state is held.
 */
package com.mivelor.server.agent;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.tool.ChartToolService;
import com.mivelor.server.agent.core.tool.SchemaToolService;
import com.mivelor.server.agent.core.tool.SqlToolService;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 工具服务 facade。
 *
 * <ul>
 *   <li>{@link SchemaToolService} — listTables / getTableSchema / getTablePartitions / getTableStatistics</li>
 *   <li>{@link SqlToolService} — executeQuery / executeSqlSnippet / searchSqlKnowledge</li>
 * </ul>
 *
 * 当前 facade 仅转发到 sub-service 的 public API。
 */
@Service
public class AgentToolService implements com.mivelor.server.knowledge.SqlQueryRunner {

    private static final Logger log = LoggerFactory.getLogger(AgentToolService.class);

    /**
     * Final and set once in the constructor, so this singleton can forward concurrent calls
     * without further coordination on these fields.
     */
    private final SchemaToolService schemaToolService;
    private final SqlToolService sqlToolService;
    private final com.mivelor.server.agent.core.tool.ChartToolService chartToolService;

    public AgentToolService(SchemaToolService schemaToolService,
                            SqlToolService sqlToolService,
                            com.mivelor.server.agent.core.tool.ChartToolService chartToolService) {
        this.schemaToolService = schemaToolService;
        this.sqlToolService = sqlToolService;
        this.chartToolService = chartToolService;
        log.debug("[AgentToolService] facade initialised with schema/sql/chart sub-services");
    }

    // ==================== 内部接口 ====================

    /**
     * 中断检测回调：返回 true 表示需要中断。
     */
    @FunctionalInterface
    public interface InterruptChecker {
        /**
         * Callback handed to SQL execution so it can ask whether the caller wants the work
         * stopped; returning true requests interruption, and how often it is polled is decided by
         * SqlToolService.
         */
        boolean isInterrupted();
    }

    // ==================== SchemaToolService 转发 ====================

    public Map<String, Object> listTables(String connectionId, String projectName) {
        return schemaToolService.listTables(connectionId, projectName);
    }

    /**
     * offset and limit are passed straight through; any range checking, and the values used by the
     * shorter overload, are left to SchemaToolService.
     */
    public Map<String, Object> listTables(String connectionId, String projectName, int offset, int limit) {
        return schemaToolService.listTables(connectionId, projectName, offset, limit);
    }

    /**
     * namePattern is forwarded uninterpreted, so its syntax is whatever SchemaToolService accepts.
     */
    public Map<String, Object> listTables(String connectionId, String projectName, int offset, int limit,
                                           String namePattern) {
        return schemaToolService.listTables(connectionId, projectName, offset, limit, namePattern);
    }

    public Map<String, Object> getTableSchema(String connectionId, String projectName, String tableName) {
        return schemaToolService.getTableSchema(connectionId, projectName, tableName);
    }

    /**
     * The AgentContext overload calls a separate sub-service method; the shorter overload above
     * does not call this one with a null context.
     */
    public Map<String, Object> getTableSchema(String connectionId, String projectName, String tableName,
                                               AgentContext ctx) {
        return schemaToolService.getTableSchema(connectionId, projectName, tableName, ctx);
    }

    public Map<String, Object> getMultiTableSchema(String connectionId, String projectName, List<String> tableNames) {
        return schemaToolService.getMultiTableSchema(connectionId, projectName, tableNames);
    }

    public Map<String, Object> getMultiTableSchema(String connectionId, String projectName, List<String> tableNames,
                                                   AgentContext ctx) {
        return schemaToolService.getMultiTableSchema(connectionId, projectName, tableNames, ctx);
    }

    public Map<String, Object> getTablePartitions(String connectionId, String projectName, String tableName) {
        return schemaToolService.getTablePartitions(connectionId, projectName, tableName);
    }

    public Map<String, Object> getTablePartitions(String connectionId, String projectName, String tableName, int limit) {
        return schemaToolService.getTablePartitions(connectionId, projectName, tableName, limit);
    }

    /**
     * mode is an opaque string here and is handed to SchemaToolService together with limit.
     */
    public Map<String, Object> getTablePartitions(String connectionId, String projectName, String tableName,
                                                    int limit, String mode) {
        return schemaToolService.getTablePartitions(connectionId, projectName, tableName, limit, mode);
    }

    public Map<String, Object> getTableStatistics(String connectionId, String projectName, String tableName) {
        return schemaToolService.getTableStatistics(connectionId, projectName, tableName);
    }

    // ==================== SqlToolService 转发 ====================

    public Map<String, Object> executeQuery(String connectionId, String sql, InterruptChecker checker) {
        return sqlToolService.executeQuery(connectionId, sql, checker);
    }

    /**
     * eventEmitter is handed to SqlToolService untouched, so any event maps it produces reach the
     * caller's consumer directly, with no buffering or filtering in this facade.
     */
    public Map<String, Object> executeQuery(String connectionId, String sql, InterruptChecker checker,
                                             Consumer<Map<String, Object>> eventEmitter) {
        return sqlToolService.executeQuery(connectionId, sql, checker, eventEmitter);
    }

    /**
     * The fullest overload adds the AgentContext; the others call separate sub-service methods
     * instead of delegating here with nulls.
     */
    public Map<String, Object> executeQuery(String connectionId, String sql, InterruptChecker checker,
                                             Consumer<Map<String, Object>> eventEmitter, AgentContext ctx) {
        return sqlToolService.executeQuery(connectionId, sql, checker, eventEmitter, ctx);
    }

    /**
     * Takes neither a checker nor an emitter; execute below routes through this overload.
     */
    public Map<String, Object> executeQuery(String connectionId, String sql) {
        return sqlToolService.executeQuery(connectionId, sql);
    }

    /**
     * SqlQueryRunner contract: goes through executeQuery(connectionId, sql), so knowledge-module
     * callers get the same result map as direct callers of that overload.
     */
    @Override
    public Map<String, Object> execute(String connectionId, String sql) {
        return executeQuery(connectionId, sql);
    }

    /**
     * topK is passed as given; handling of zero or negative values is left to SqlToolService.
     */
    public Map<String, Object> searchSqlKnowledge(String query, int topK) {
        return sqlToolService.searchSqlKnowledge(query, topK);
    }

    /**
     * Runs a stored snippet selected by snippetId rather than raw SQL; all seven arguments are
     * forwarded in the order the sub-service declares them.
     */
    public Map<String, Object> executeSqlSnippet(String connectionId, String projectName, String snippetId,
                                                  String rewriteMode, InterruptChecker checker,
                                                  Consumer<Map<String, Object>> eventEmitter, AgentContext ctx) {
        return sqlToolService.executeSqlSnippet(connectionId, projectName, snippetId, rewriteMode,
                checker, eventEmitter, ctx);
    }

    // ==================== chart ====================

    /** Returns the injected {@link com.mivelor.server.agent.core.tool.ChartToolService}. */
    @SuppressWarnings("unused")
    private com.mivelor.server.agent.core.tool.ChartToolService chartToolServiceRef() {
        return chartToolService;
    }

}
