/*
 * Defines a callback that starts asynchronous polling of a running SQL statement for a session,
 * connection, instance and plan step. The final result map is handed back by completing the
 * caller's CompletableFuture, not by a return value. A richer overload carries tool-call context
 * and, by default, forwards only the base arguments.
 */
package com.mivelor.server.agent.core.async;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * 异步 SQL 轮询恢复回调接口。
 */
public interface AsyncPollingResumer {

    /**
     * 启动异步轮询。
     *
     * @param sessionId      会话标识
     * @param sql            当前执行的 SQL
     * @param planStepId     当前计划步骤 ID
     * @param completionFuture 轮询完成后接收最终结果 map
     */
    void resumeAsyncPolling(String sessionId, String connectionId, String instanceId,
                            String sql, String planStepId,
                            CompletableFuture<Map<String, Object>> completionFuture);


    /**
     * 带工具调用上下文的重载，默认忽略额外参数并委托给基础方法。
     */
    default void resumeAsyncPolling(String sessionId, String connectionId, String instanceId,
                                    String sql, String planStepId,
                                    CompletableFuture<Map<String, Object>> completionFuture,
                                    String toolCallId,
                                    Integer planStepIndex,
                                    Consumer<Map<String, Object>> pendingToolCardAppender) {
        // The default drops toolCallId, planStepIndex and pendingToolCardAppender, so an
        // implementation that does not override this overload never calls the appender.
        resumeAsyncPolling(sessionId, connectionId, instanceId, sql, planStepId, completionFuture);
    }
}
