/*
 * Records agent session events in two ways. When a debug flag is on, it keeps a copy of each
 * streamed event per session in memory, up to a per-session cap. When the session completes, it
 * writes them as one JSON object per line to a configured directory or a folder under the user's
 * home; the buffer is only dropped by a separate evict call. It also turns tool call, tool result,
 * SQL, table and insight events into entries on the session's ConversationRecord from
 * AgentSessionState, pairing each result with an earlier pending call. Successful observation
 * results and even-numbered completed steps go to IntermediateStore as typed intermediates and
 * checkpoints.
 */
package com.mivelor.server.agent.core.recording;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentSessionState;
import com.mivelor.server.agent.core.AgentUtils;
import com.mivelor.server.agent.core.IntermediateStore;
import com.mivelor.server.dto.ConversationRecord;
import com.mivelor.server.dto.SQLRecord;
import com.mivelor.server.dto.TableReference;
import com.mivelor.server.dto.ToolCallRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EventRecorder {

    private static final Logger log = LoggerFactory.getLogger(EventRecorder.class);

    /**
     * Checkpoints are saved only for step_complete events whose index is a positive multiple of
     * this, so with 2 the steps 2, 4 and 6 are saved while 0, 1 and 3 are not.
     */
    private static final int CHECKPOINT_INTERVAL = 2;

    /**
     * Per-session cap on buffered events; once it is reached, new events are dropped rather than
     * older ones being evicted.
     */
    private static final int MAX_SSE_BUFFER_SIZE = 10_000;

    private final AgentSessionState state;
    private final IntermediateStore intermediateStore;
    private final ObjectMapper objectMapper;

    /**
     * Defaults to false when the property is absent, which turns recordSseEvent and
     * onSessionComplete into no-ops.
     */
    @Value("${agent.debug.sse-recording.enabled:false}")
    private boolean sseRecordingEnabled;

    /**
     * Defaults to null, in which case resolveOutputDir falls back to a folder under the user's
     * home directory.
     */
    @Value("${agent.debug.sse-recording.output-dir:#{null}}")
    private String sseRecordingOutputDir;

    /**
     * Keyed by session id; CopyOnWriteArrayList lets getSseEvents take a snapshot while another
     * thread appends. Entries stay until evictSseBuffer runs, even after onSessionComplete has
     * written them out.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Map<String, Object>>> sseBuffers = new ConcurrentHashMap<>();

    public EventRecorder(
        AgentSessionState state,
        IntermediateStore intermediateStore
    ) {
        this.state = state;
        this.intermediateStore = intermediateStore;
        this.objectMapper = new ObjectMapper();
    }

    public void recordSseEvent(String sessionId, Map<String, Object> event) {
        if (!sseRecordingEnabled || sessionId == null || event == null) {
            return;
        }

        // computeIfAbsent creates the list atomically, so concurrent first events for a session
        // end up in the same buffer.
        CopyOnWriteArrayList<Map<String, Object>> buffer = sseBuffers.computeIfAbsent(
            sessionId, k -> new CopyOnWriteArrayList<>());

        if (buffer.size() >= MAX_SSE_BUFFER_SIZE) {
            // Dropped events are never added, so the size stays at the cap and this warning is
            // logged again for each dropped event.
            if (buffer.size() == MAX_SSE_BUFFER_SIZE) {
                log.warn("[EventRecorder] SSE buffer for session {} reached max size {}, dropping new events",
                    sessionId, MAX_SSE_BUFFER_SIZE);
            }
            return;
        }

        // Shallow copy, so keys the caller later adds to or removes from its map do not change the
        // recorded event; nested values are still shared.
        Map<String, Object> copy = new LinkedHashMap<>(event);
        buffer.add(copy);
    }

    /**
     * Writes a snapshot of the buffer regardless of the enabled flag and returns the number of
     * lines written. It returns 0 without creating a file when nothing is buffered. An existing
     * file is overwritten, and the buffer is not cleared.
     */
    public int dumpSessionAsJsonl(String sessionId, Path outputPath) throws IOException {
        List<Map<String, Object>> events = getSseEvents(sessionId);
        if (events.isEmpty()) {
            log.debug("[EventRecorder] No SSE events buffered for session {}", sessionId);
            return 0;
        }

        // A bare relative file name has no parent, so no directory is created and the file lands
        // in the working directory.
        Path parent = outputPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        try (var writer = Files.newBufferedWriter(outputPath)) {
            for (Map<String, Object> event : events) {
                // Jackson's default output is compact and escapes newlines inside strings, so each
                // event becomes exactly one line.
                String line = objectMapper.writeValueAsString(event);
                writer.write(line);
                writer.newLine();
            }
        }

        log.info("[EventRecorder] Dumped {} SSE events for session {} to {}", events.size(), sessionId, outputPath);
        return events.size();
    }

    public List<Map<String, Object>> getSseEvents(String sessionId) {
        if (sessionId == null) {
            return List.of();
        }
        CopyOnWriteArrayList<Map<String, Object>> buffer = sseBuffers.get(sessionId);
        if (buffer == null || buffer.isEmpty()) {
            return List.of();
        }
        // Returns a copy, so callers can iterate or modify it without touching the live buffer.
        return new ArrayList<>(buffer);
    }

    public boolean isSseRecordingEnabled() {
        return sseRecordingEnabled;
    }

    /**
     * Auto-saves to <outputDir>/<sessionId>.jsonl when recording is on and events exist; IO errors
     * are logged, not thrown, so session completion is never interrupted.
     */
    public void onSessionComplete(String sessionId) {
        if (!sseRecordingEnabled || sessionId == null) {
            return;
        }
        CopyOnWriteArrayList<Map<String, Object>> buffer = sseBuffers.get(sessionId);
        if (buffer == null || buffer.isEmpty()) {
            return;
        }

        String outputDir = resolveOutputDir();
        if (outputDir == null) {
            return;
        }

        try {
            Path outputPath = Paths.get(outputDir, sessionId + ".jsonl");
            dumpSessionAsJsonl(sessionId, outputPath);
        } catch (IOException e) {
            log.warn("[EventRecorder] Failed to auto-save SSE recording for session {}: {}", sessionId, e.getMessage());
        }
    }

    public void evictSseBuffer(String sessionId) {
        if (sessionId != null) {
            sseBuffers.remove(sessionId);
        }
    }

    private String resolveOutputDir() {
        if (sseRecordingOutputDir != null && !sseRecordingOutputDir.isBlank()) {
            return sseRecordingOutputDir;
        }
        String home = System.getProperty("user.home");
        if (home != null) {
            return Paths.get(home, ".maxquery", "sse-recordings").toString();
        }
        return null;
    }

    /**
     * Package-private: lets code in the same package override the injected flag.
     */
    void setSseRecordingEnabled(boolean enabled) {
        this.sseRecordingEnabled = enabled;
    }

    /**
     * Does nothing when the session has no ConversationRecord. Accepts two event vocabularies:
     * tool_call or action open a pending tool record, and tool_result or observation close one.
     */
    public void recordToolCallFromEvent(String sessionId, Map<String, Object> event) {
        ConversationRecord conversation = state.getConversation(sessionId);
        if (conversation == null) {
            return;
        }

        String type = (String) event.get("type");
        Object data = event.get("data");

        if (("tool_call".equals(type) || "action".equals(type)) && data instanceof Map<?, ?>) {
            Map<String, Object> toolData = (Map<String, Object>) data;
            // The name falls back to the "tool" key; a call event with neither key is ignored.
            String toolName = AgentUtils.firstNonBlankString(toolData.get("name"), toolData.get("tool"));
            if (toolName != null) {
                ToolCallRecord record = new ToolCallRecord();
                record.setName(toolName);
                String toolCallId = AgentUtils.firstNonBlankString(
                    toolData.get("toolCallId"),
                    toolData.get("toolUseId")
                );
                if (toolCallId != null) {
                    record.setToolCallId(toolCallId);
                }

                // "parameters" wins over "args"; if neither is a map, the record's parameters are
                // null.
                Map<String, Object> params = toolData.get("parameters") instanceof Map
                    ? (Map<String, Object>) toolData.get("parameters")
                    : (toolData.get("args") instanceof Map ? (Map<String, Object>) toolData.get("args") : null);
                record.setParameters(params);
                // Keep as pending (null) until explicit tool_result is recorded.
                record.setSuccess(null);
                conversation.addTool(record);
            }
        } else if (("tool_result".equals(type) || "observation".equals(type)) && data instanceof Map<?, ?>) {
            Map<String, Object> resultData = (Map<String, Object>) data;
            String toolName = AgentUtils.firstNonBlankString(resultData.get("name"), resultData.get("tool"));
            String toolCallId = AgentUtils.firstNonBlankString(resultData.get("toolCallId"), resultData.get("toolUseId"));
            // A result event that matches no record is silently ignored.
            ToolCallRecord pending = findPendingToolRecord(conversation.getTools(), toolName, toolCallId);
            if (pending != null) {
                // A missing or non-Boolean success counts as a failure; for example, the string
                // "true" marks the call as failed.
                Boolean success = resultData.get("success") instanceof Boolean ? (Boolean) resultData.get("success") : Boolean.FALSE;
                if (Boolean.TRUE.equals(success)) {
                    pending.markSuccess(resultData.get("result"));
                } else {
                    Object error = AgentUtils.firstNonNull(resultData.get("error"), resultData.get("errorMessage"));
                    // With no error or errorMessage the failure message is an empty string, and
                    // the result is kept anyway.
                    pending.markFailed(String.valueOf(error != null ? error : ""));
                    pending.setResult(resultData.get("result"));
                }
            }
        } else if ("sql_executed".equals(type) && data instanceof Map<?, ?>) {
            Map<String, Object> sqlData = (Map<String, Object>) data;
            SQLRecord sqlRecord = new SQLRecord();
            sqlRecord.setSql((String) sqlData.get("sql"));
            if (sqlData.get("executionTime") != null) {
                // Any Number is accepted and truncated, so 12.7 becomes 12; a non-numeric value
                // makes the cast throw out of this method.
                sqlRecord.setExecutionTime(((Number) sqlData.get("executionTime")).longValue());
            }
            if (sqlData.get("rowCount") != null) {
                sqlRecord.setRowCount(((Number) sqlData.get("rowCount")).intValue());
            }
            sqlRecord.setDataScanned((String) sqlData.get("dataScanned"));
            sqlRecord.setStatus((String) sqlData.get("status"));
            // toString lets non-string error values, such as maps, be stored as text.
            sqlRecord.setErrorMessage(sqlData.get("error") != null ? sqlData.get("error").toString() : null);
            conversation.addSql(sqlRecord);
        } else if ("table_accessed".equals(type) && data instanceof Map<?, ?>) {
            Map<String, Object> tableData = (Map<String, Object>) data;
            TableReference tableRef = new TableReference();
            tableRef.setProject((String) tableData.get("project"));
            tableRef.setName((String) tableData.get("name"));
            // Unchecked cast; element types are not checked here.
            List<String> fields = (List<String>) tableData.get("fields");
            if (fields != null) {
                tableRef.setFields(fields);
            }
            tableRef.setPartitionRange((String) tableData.get("partitionRange"));
            tableRef.setComment((String) tableData.get("comment"));
            conversation.addTable(tableRef);
        } else if ("insight".equals(type) && data instanceof Map<?, ?>) {
            Map<String, Object> insightData = (Map<String, Object>) data;
            String insight = (String) insightData.get("content");
            // Insight events without a string content are skipped.
            if (insight != null) {
                conversation.addInsight(insight);
            }
        }
    }

    /**
     * Searches newest to oldest in two passes. An id match returns that record even if it has
     * already completed, so its outcome is overwritten. Otherwise it returns the latest pending
     * record with the same name, or any pending record when the name is null. For example, with
     * [A(id1, done), B(pending), A(pending)], a result for A with no id returns the last A, while
     * a result with id1 returns the first A.
     */
    private ToolCallRecord findPendingToolRecord(List<ToolCallRecord> tools, String toolName, String toolCallId) {
        if (tools == null || tools.isEmpty()) {
            return null;
        }

        if (toolCallId != null && !toolCallId.isBlank()) {
            for (int i = tools.size() - 1; i >= 0; i--) {
                ToolCallRecord item = tools.get(i);
                if (toolCallId.equals(item.getToolCallId())) {
                    return item;
                }
            }
        }

        // This fallback also runs when an id was given but no record carries it.
        for (int i = tools.size() - 1; i >= 0; i--) {
            ToolCallRecord item = tools.get(i);
            boolean pending = item.getSuccess() == null;
            boolean toolMatches = toolName == null || toolName.equals(item.getName());
            if (pending && toolMatches) {
                return item;
            }
        }

        return null;
    }

    /**
     * Direct counterpart of the table_accessed event path; partition range and comment are left
     * unset.
     */
    public void recordTable(String sessionId, String project, String tableName, List<String> fields) {
        ConversationRecord conversation = state.getConversation(sessionId);
        if (conversation == null) {
            return;
        }

        TableReference tableRef = new TableReference();
        tableRef.setProject(project);
        tableRef.setName(tableName);
        if (fields != null) {
            tableRef.setFields(fields);
        }
        conversation.addTable(tableRef);
    }

    /**
     * Direct counterpart of sql_executed; the primitive parameters mean execution time and row
     * count are always set, and data scanned and error stay unset.
     */
    public void recordSQL(String sessionId, String sql, long executionTime, int rowCount, String status) {
        ConversationRecord conversation = state.getConversation(sessionId);
        if (conversation == null) {
            return;
        }

        SQLRecord sqlRecord = new SQLRecord();
        sqlRecord.setSql(sql);
        sqlRecord.setExecutionTime(executionTime);
        sqlRecord.setRowCount(rowCount);
        sqlRecord.setStatus(status);

        conversation.addSql(sqlRecord);
    }

    public void recordInsight(String sessionId, String insight) {
        ConversationRecord conversation = state.getConversation(sessionId);
        if (conversation == null) {
            return;
        }

        conversation.addInsight(insight);
    }

    /**
     * Only observation events with success true and a map result are saved as intermediates.
     * stepIndex is zero-based, but the description is one-based: stepIndex 2 with executeQuery
     * gives "Step 3: executeQuery". Any exception is logged and swallowed.
     */
    public void saveIntermediateResult(String sessionId, Map<String, Object> event, int stepIndex) {
        String type = (String) event.get("type");
        Object data = event.get("data");

        if (data == null) {
            return;
        }

        try {
            if (("observation".equals(type)) && data instanceof Map<?, ?>) {
                Map<String, Object> obsData = (Map<String, Object>) data;
                // A non-Boolean success throws ClassCastException here, which the catch below
                // turns into a warning.
                Boolean success = (Boolean) obsData.get("success");
                Object result = obsData.get("result");

                if (Boolean.TRUE.equals(success) && result instanceof Map<?, ?>) {
                    Map<String, Object> resultMap = (Map<String, Object>) result;
                    // The tool name is read from the result map, not from the observation data.
                    String toolName = (String) resultMap.get("tool");

                    String resultType = determineResultType(toolName, resultMap);
                    if (resultType != null) {
                        String description = "Step " + (stepIndex + 1) + ": " + (toolName != null ? toolName : "unknown");
                        intermediateStore.saveIntermediate(sessionId, resultType, resultMap, description);

                        // Query results that carry rows are also stored as a query result together
                        // with their SQL, which may be null.
                        if ("query_result".equals(resultType) && resultMap.containsKey("rows")) {
                            String sql = (String) resultMap.get("sql");
                            intermediateStore.saveQueryResult(sessionId, resultMap, sql);
                        }

                        log.debug("[EventRecorder] Saved intermediate result: {} for session: {}", resultType, sessionId);
                    }
                }
            }

            // Unlike the intermediate description, the checkpoint label uses the raw index, so
            // stepIndex 4 is labelled "Step 4".
            if ("step_complete".equals(type) && stepIndex > 0 && stepIndex % CHECKPOINT_INTERVAL == 0) {
                intermediateStore.saveCheckpoint(sessionId, stepIndex, "Step " + stepIndex, data);
            }
        } catch (Exception e) {
            log.warn("[EventRecorder] Failed to save intermediate result: {}", e.getMessage());
        }
    }

    /**
     * Row-and-column shape wins over the tool name, so getTableStatistics returning rows and
     * columns is typed query_result. An unlisted name gives tool_result, and a null name with no
     * such shape gives "unknown".
     */
    private String determineResultType(String toolName, Map<String, Object> result) {
        if (result == null) {
            return null;
        }

        if (result.containsKey("rows") && result.containsKey("columns")) {
            return "query_result";
        }

        if (toolName != null) {
            return switch (toolName) {
                case "executeQuery" -> "query_result";
                case "getMultiTableSchema" -> "table_schema";
                case "generateChart" -> "chart";
                case "getTableStatistics" -> "statistics";
                default -> "tool_result";
            };
        }

        return "unknown";
    }
}
