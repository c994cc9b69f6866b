/*
 * Persists a session's agent artefacts through WorkspaceService under "sessions/<sessionId>/": the
 * analysis plan, timestamped intermediate JSON files, query results saved as a JSON, CSV and
 * summary trio, step checkpoints, and the final report and summary. Every save and load catches
 * its own exceptions and logs them, returning null, an empty list or a partly filled paths object
 * instead of throwing. listIntermediates rebuilds an index by walking the workspace tree and
 * reading each timestamp back out of the file names the save methods wrote, so those names and
 * TIMESTAMP_FORMATTER must stay in step. Query summaries and checkpoint summaries both use
 * QueryAnswerSummarizer for a one-line business answer.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.sql.QueryAnswerSummarizer;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.FileNotFoundException;
import java.nio.file.NoSuchFileException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class IntermediateStore {
    private static final Logger log = LoggerFactory.getLogger(IntermediateStore.class);
    /**
     * Used both to write file names and to parse them back in parseFilenameToIndex; its output is
     * always 19 characters long (8 + 1 + 6 + 1 + 3), the length that parser cuts at.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final WorkspaceService workspaceService;
    private final ObjectMapper objectMapper;

    public IntermediateStore(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
        // Created here with default settings rather than injected, so every read and write in this
        // class uses Jackson defaults; for example, null map values are written as JSON nulls.
        this.objectMapper = new ObjectMapper();
    }

    /**
     * 保存分析计划
     */
    public void savePlan(String sessionId, AnalysisPlan plan) {
        // Always the same path, so each save replaces the previous plan; a failure is only logged,
        // and the caller cannot tell.
        String path = "sessions/" + sessionId + "/plan.json";
        try {
            String json = objectMapper.writeValueAsString(plan);
            workspaceService.writeFile(path, json);
            log.info("[IntermediateStore] Saved plan for session: {}", sessionId);
        } catch (Exception e) {
            log.error("[IntermediateStore] Failed to save plan for session: {}", sessionId, e);
        }
    }

    /**
     * 加载分析计划
     */
    public AnalysisPlan loadPlan(String sessionId) {
        // Any failure, including a missing file, yields null with a warning and no stack trace.
        String path = "sessions/" + sessionId + "/plan.json";
        try {
            String json = workspaceService.readFile(path);
            return objectMapper.readValue(json, AnalysisPlan.class);
        } catch (Exception e) {
            log.warn("[IntermediateStore] Failed to load plan for session: {}", sessionId);
            return null;
        }
    }

    /**
     * 保存中间结果
     */
    public String saveIntermediate(String sessionId, String type, Object data) {
        return saveIntermediate(sessionId, type, data, null);
    }

    public String saveIntermediate(String sessionId, String type, Object data, String description) {
        // The file name joins the type, the local time to the millisecond and the first 8
        // characters of a random UUID, e.g. "sql-<19-char timestamp>-1a2b3c4d.json". The UUID part
        // keeps two saves of the same type in the same millisecond apart, and listIntermediates
        // later reads the type and time back from this name.
        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMATTER);
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        String filename = type + "-" + timestamp + "-" + uuid + ".json";
        String path = "sessions/" + sessionId + "/intermediates/" + filename;

        try {
            Map<String, Object> result = new LinkedHashMap<>();
            // The stored id is the same 8-character UUID prefix used in the file name. The stored
            // timestamp is a separate epoch-millisecond reading, so it can differ slightly from
            // the time in the name.
            result.put("id", uuid);
            result.put("type", type);
            result.put("timestamp", System.currentTimeMillis());
            result.put("description", description);
            result.put("data", data);

            String json = objectMapper.writeValueAsString(result);
            workspaceService.writeFile(path, json);

            log.info("[IntermediateStore] Saved intermediate: {} for session: {}", filename, sessionId);
            // Returns the workspace-relative path on success and null on any failure.
            return path;
        } catch (Exception e) {
            log.error("[IntermediateStore] Failed to save intermediate for session: {}", sessionId, e);
            return null;
        }
    }

    /**
     * 保存查询结果
     */
    public QueryResultPaths saveQueryResult(String sessionId, Map<String, Object> queryResult, String sql) {
        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMATTER);
        String baseFilename = "query-result-" + timestamp;
        // The three files share this base name with no UUID part, which is why
        // parseFilenameToIndex treats the "query-result-" prefix as a special case.
        String basePath = "sessions/" + sessionId + "/intermediates/" + baseFilename;

        // Returned even when a write fails; each path is set only after its file was written, so a
        // failure part-way leaves the later paths null.
        QueryResultPaths paths = new QueryResultPaths();

        try {
            // 1. 保存 JSON（完整结果）
            String jsonPath = basePath + ".json";
            Map<String, Object> result = new LinkedHashMap<>();
            // A fresh random prefix that does not appear in the file name.
            result.put("id", UUID.randomUUID().toString().substring(0, 8));
            result.put("type", "query_result");
            result.put("timestamp", System.currentTimeMillis());
            result.put("sql", sql);
            result.put("data", queryResult);

            workspaceService.writeFile(jsonPath, objectMapper.writeValueAsString(result));
            paths.setJsonPath(jsonPath);

            // 2. 保存 CSV（前100行）
            String csvPath = basePath + ".csv";
            // A null CSV (missing columns or rows, or a conversion error) skips the file and
            // leaves csvPath null, while the summary is still written.
            String csv = convertToCSV(queryResult);
            if (csv != null) {
                workspaceService.writeFile(csvPath, csv);
                paths.setCsvPath(csvPath);
            }

            // 3. 保存摘要
            String summaryPath = basePath + ".summary.txt";
            String summary = generateQuerySummary(queryResult);
            workspaceService.writeFile(summaryPath, summary);
            paths.setSummaryPath(summaryPath);

            log.info("[IntermediateStore] Saved query result for session: {}", sessionId);
        } catch (Exception e) {
            log.error("[IntermediateStore] Failed to save query result for session: {}", sessionId, e);
        }

        return paths;
    }

    /**
     * 从文件加载 intermediate。
     * <p>
     * 文件缺失时：log.warn + 返回 null；其他读取或解析错误时：log.error + 返回 null。
     */
    public Map<String, Object> loadIntermediate(String sessionId, String filename) {
        String path = "sessions/" + sessionId + "/intermediates/" + filename;
        try {
            String json = workspaceService.readFile(path);
            // Untyped Jackson map: nested objects come back as maps and lists and numbers as
            // Integer, Long or Double, so callers cannot rely on the originally saved types.
            return objectMapper.readValue(json, Map.class);
        } catch (FileNotFoundException | NoSuchFileException e) {
            log.warn("[IntermediateStore] intermediate 已不可用（已清理或未持久化）: {}", filename);
            return null;
        } catch (Exception e) {
            log.error("[IntermediateStore] Failed to load intermediate: {}", filename, e);
            return null;
        }
    }

    /**
     * 列出所有中间结果
     */
    public List<IntermediateIndex> listIntermediates(String sessionId) {
        String basePath = "sessions/" + sessionId + "/intermediates/";
        // The tree is a nested map of nodes carrying type, name, path, size and children, which is
        // walked below.
        Map<String, Object> tree = workspaceService.getTree(basePath);

        List<IntermediateIndex> indices = new ArrayList<>();
        collectIntermediateIndices(tree, indices);

        // 按时间戳降序排序
        indices.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));

        // Sorted newest first; entries whose time could not be parsed from the name received the
        // current time and so sort ahead of every parsed entry.
        return indices;
    }

    /**
     * Depth-first walk that indexes only file nodes ending in ".json", so the CSV and summary
     * companions of a query result are skipped while its JSON is kept; the children list is cast
     * unchecked.
     */
    private void collectIntermediateIndices(Map<String, Object> node, List<IntermediateIndex> indices) {
        String type = (String) node.get("type");

        if ("file".equals(type)) {
            String name = (String) node.get("name");
            if (name.endsWith(".json")) {
                // 解析文件名获取信息
                IntermediateIndex index = parseFilenameToIndex(name);
                if (index != null) {
                    index.setPath((String) node.get("path"));
                    index.setSize((Long) node.get("size"));
                    indices.add(index);
                }
            }
        }

        List<Map<String, Object>> children = (List<Map<String, Object>>) node.get("children");
        if (children != null) {
            for (Map<String, Object> child : children) {
                collectIntermediateIndices(child, indices);
            }
        }
    }

    /**
     * Type is everything before the first dash (query-result files excepted), so a type that itself
     * contains a dash is truncated at it.
     */
    private IntermediateIndex parseFilenameToIndex(String filename) {
        // 格式: type-timestamp-uuid.json
        boolean isQueryResult = filename.startsWith("query-result-");
        // For query results the dash after the prefix is at index 12, the length of
        // "query-result"; otherwise the first dash is used, so "sql-…json" gives the type "sql".
        int dashIndex = isQueryResult ? "query-result".length() : filename.indexOf('-');
        // Also guarantees that rest ends with ".json", so the five-character cut below always
        // stays in range.
        if (dashIndex < 0 || !filename.endsWith(".json")) {
            return null;
        }

        String type = isQueryResult ? "query_result" : filename.substring(0, dashIndex);
        String rest = filename.substring(dashIndex + 1);

        // 简单解析，可能失败，使用当前时间作为 fallback
        IntermediateIndex index = new IntermediateIndex();
        index.setFilename(filename);
        index.setType(type);

        // 尝试从文件名提取时间戳
        try {
            // Drops the five characters of ".json"; for "query-result-20240101-..." the part after
            // the "query-result" prefix is parsed.
            String timestampStr = rest.substring(0, rest.length() - 5); // 去掉 .json
            // A name with no dash after the type, such as "x-abc.json", gets the current time
            // instead of a parsed one.
            if (timestampStr.contains("-")) {
                // 前 19 个字符为 yyyyMMdd-HHmmss-SSS
                String tsPart = timestampStr.length() > 19
                        ? timestampStr.substring(0, 19)
                        : timestampStr;
                // Trace: "sql-<ts>-1a2b3c4d.json" leaves "<ts>-1a2b3c4d", 28 characters, which is
                // cut to the 19-character timestamp; a query result leaves exactly 19 characters
                // and is parsed whole. A dashed type such as "a-b-<ts>-…" shifts the text, so
                // parsing throws and the current time is used.
                LocalDateTime dt = LocalDateTime.parse(tsPart, TIMESTAMP_FORMATTER);
                // Interprets the name's local time in the system default zone, which matches the
                // LocalDateTime.now() used when saving as long as that zone has not changed.
                index.setTimestamp(dt.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
            } else {
                index.setTimestamp(System.currentTimeMillis());
            }
        } catch (Exception e) {
            index.setTimestamp(System.currentTimeMillis());
        }

        return index;
    }

    /**
     * 保存检查点
     */
    public void saveCheckpoint(String sessionId, int stepIndex, String stepDescription, Object result) {
        // The checkpoint keeps only a one-line summary of the result, not the result itself, and
        // its id is "<sessionId>-checkpoint-<stepIndex>". The map is built before the try, so an
        // exception while summarizing reaches the caller.
        Map<String, Object> checkpoint = new LinkedHashMap<>();
        checkpoint.put("id", sessionId + "-checkpoint-" + stepIndex);
        checkpoint.put("sessionId", sessionId);
        checkpoint.put("stepIndex", stepIndex);
        checkpoint.put("stepDescription", stepDescription);
        checkpoint.put("timestamp", System.currentTimeMillis());
        checkpoint.put("resultSummary", summarizeResult(result));

        try {
            workspaceService.saveCheckpoint(checkpoint);

            log.info("[IntermediateStore] Saved checkpoint {} for session: {}", stepIndex, sessionId);
        } catch (Exception e) {
            log.error("[IntermediateStore] Failed to save checkpoint for session: {}", sessionId, e);
        }
    }

    /**
     * 获取会话检查点列表
     */
    public List<Map<String, Object>> getCheckpoints(String sessionId) {
        try {
            // Any failure yields an empty, immutable list.
            return workspaceService.getSessionCheckpoints(sessionId);
        } catch (Exception e) {
            log.error("[IntermediateStore] Failed to get checkpoints for session: {}", sessionId, e);
            return Collections.emptyList();
        }
    }

    /**
     * 保存分析报告
     */
    public String saveReport(String sessionId, String title, String content) {
        // Fixed path, so each report replaces the previous one; the body is a "# title" heading,
        // the local generation time, then the content as given.
        String path = "sessions/" + sessionId + "/outputs/report.md";
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("# ").append(title).append("\n\n");
            sb.append("**生成时间**: ").append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).append("\n\n");
            sb.append(content);

            workspaceService.writeFile(path, sb.toString());
            log.info("[IntermediateStore] Saved report for session: {}", sessionId);
            return path;
        } catch (Exception e) {
            log.error("[IntermediateStore] Failed to save report for session: {}", sessionId, e);
            return null;
        }
    }

    /**
     * 保存摘要文本
     */
    public String saveSummary(String sessionId, String summary) {
        // Also a fixed path that each call overwrites; returns null on failure.
        String path = "sessions/" + sessionId + "/outputs/summary.txt";
        try {
            workspaceService.writeFile(path, summary);
            return path;
        } catch (Exception e) {
            log.error("[IntermediateStore] Failed to save summary for session: {}", sessionId, e);
            return null;
        }
    }

    // ====== 辅助方法 ======

    private String convertToCSV(Map<String, Object> queryResult) {
        // The header comes from each column's "name", and each row cell is looked up by that name,
        // left blank when absent; only the first 100 rows are written. A cell holding a comma or
        // quote is wrapped in quotes with inner quotes doubled, e.g. a,"b" becomes "a,""b""". Any
        // cast or lookup error yields null.
        try {
            List<Map<String, Object>> columns = (List<Map<String, Object>>) queryResult.get("columns");
            List<Map<String, Object>> rows = (List<Map<String, Object>>) queryResult.get("rows");

            if (columns == null || rows == null) {
                return null;
            }

            StringBuilder csv = new StringBuilder();
            // Header
            List<String> headers = columns.stream()
                    .map(c -> (String) c.get("name"))
                    .collect(Collectors.toList());
            csv.append(String.join(",", headers)).append("\n");

            // Rows (limit to 100)
            int rowCount = Math.min(rows.size(), 100);
            for (int i = 0; i < rowCount; i++) {
                Map<String, Object> row = rows.get(i);
                List<String> values = new ArrayList<>();
                for (String header : headers) {
                    Object value = row.get(header);
                    String valueStr = value != null ? value.toString() : "";
                    // Escape commas and quotes
                    if (valueStr.contains(",") || valueStr.contains("\"")) {
                        valueStr = "\"" + valueStr.replace("\"", "\"\"") + "\"";
                    }
                    values.add(valueStr);
                }
                csv.append(String.join(",", values)).append("\n");
            }

            return csv.toString();
        } catch (Exception e) {
            log.warn("[IntermediateStore] Failed to convert to CSV", e);
            return null;
        }
    }

    /**
     * Builds up to four parts in order: the summarizer's business answer (when rows is a list and
     * the summarizer returns one), the row count, the column count and names, then the SQL. The
     * SQL comes from the map's own "sql" key, not from the sql argument of saveQueryResult, so it
     * is absent when the map lacks that key.
     */
    private String generateQuerySummary(Map<String, Object> queryResult) {
        StringBuilder summary = new StringBuilder();

        Object rowCount = queryResult.get("rowCount");
        Object rowsObj = queryResult.get("rows");
        String sql = queryResult.get("sql") instanceof String s ? s : null;
        if (rowsObj instanceof List<?> rowsList) {
            Integer rc = rowCount instanceof Number n ? n.intValue() : null;
            String agg = QueryAnswerSummarizer.summarize(sql, rowsList, rc);
            if (agg != null) {
                summary.append("业务答案: ").append(agg).append("\n");
            }
        }
        if (rowCount != null) {
            summary.append("返回行数: ").append(rowCount).append("\n");
        }

        List<Map<String, Object>> columns = (List<Map<String, Object>>) queryResult.get("columns");
        if (columns != null && !columns.isEmpty()) {
            summary.append("列数: ").append(columns.size()).append("\n");
            summary.append("列名: ").append(columns.stream()
                    .map(c -> (String) c.get("name"))
                    .collect(Collectors.joining(", "))).append("\n");
        }

        if (sql != null) {
            summary.append("\nSQL:\n").append(sql);
        }

        return summary.toString();
    }

    /**
     * Checks in order: null gives "null"; a map with rowCount gives the summarizer's answer or
     * "查询结果，N 行"; a map with success gives success or failure text; any other map gives "Map 结果";
     * a string over 100 characters is cut to 100 plus "...", so 150 characters become 103;
     * anything else gives its simple class name.
     */
    private String summarizeResult(Object result) {
        if (result == null) {
            return "null";
        }
        if (result instanceof Map<?, ?> map) {
            if (map.containsKey("rowCount")) {
                Object rowsObj = map.get("rows");
                Object rcObj = map.get("rowCount");
                Integer rc = rcObj instanceof Number n ? n.intValue() : null;
                String sql = map.get("sql") instanceof String s ? s : null;
                if (rowsObj instanceof List<?> rowsList) {
                    String agg = QueryAnswerSummarizer.summarize(sql, rowsList, rc);
                    if (agg != null) {
                        return agg;
                    }
                }
                return "查询结果，" + rcObj + " 行";
            }
            if (map.containsKey("success")) {
                Boolean success = (Boolean) map.get("success");
                return success ? "执行成功" : "执行失败";
            }
            return "Map 结果";
        }
        if (result instanceof String str) {
            if (str.length() > 100) {
                return str.substring(0, 100) + "...";
            }
            return str;
        }
        return result.getClass().getSimpleName();
    }

    // ====== DTO 类 ======

    public static class AnalysisPlan {
        /**
         * Jackson bean stored as plan.json; steps starts as an empty list, so a new plan has zero
         * steps rather than null.
         */
        private String goal;
        private String taskType;
        private List<PlanStep> steps = new ArrayList<>();

        public String getGoal() { return goal; }
        public void setGoal(String goal) { this.goal = goal; }
        public String getTaskType() { return taskType; }
        public void setTaskType(String taskType) { this.taskType = taskType; }
        public List<PlanStep> getSteps() { return steps; }
        public void setSteps(List<PlanStep> steps) { this.steps = steps; }
        /**
         * Reports 0 when steps has been set to null.
         */
        public int getTotalSteps() { return steps != null ? steps.size() : 0; }
    }

    /**
     * One step of an AnalysisPlan, serialized inside plan.json; no field is validated here.
     */
    public static class PlanStep {
        private int index;
        private String description;
        private String tool;
        private String status;
        private String resultPath;

        public int getIndex() { return index; }
        public void setIndex(int index) { this.index = index; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public String getTool() { return tool; }
        public void setTool(String tool) { this.tool = tool; }
        public String getStatus() { return status; }
        public void setStatus(String status) { this.status = status; }
        public String getResultPath() { return resultPath; }
        public void setResultPath(String resultPath) { this.resultPath = resultPath; }
    }

    /**
     * Built by parseFilenameToIndex from a file name plus its tree node; timestamp is epoch
     * milliseconds, either parsed from the name or the current time.
     */
    public static class IntermediateIndex {
        private String filename;
        private String path;
        private String type;
        private long timestamp;
        private long size;

        public String getFilename() { return filename; }
        public void setFilename(String filename) { this.filename = filename; }
        public String getPath() { return path; }
        public void setPath(String path) { this.path = path; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public long getTimestamp() { return timestamp; }
        public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
        public long getSize() { return size; }
        public void setSize(long size) { this.size = size; }
    }

    /**
     * Workspace-relative paths of the files saveQueryResult wrote; a null field means that file
     * was not written.
     */
    public static class QueryResultPaths {
        private String jsonPath;
        private String csvPath;
        private String summaryPath;

        public String getJsonPath() { return jsonPath; }
        public void setJsonPath(String jsonPath) { this.jsonPath = jsonPath; }
        public String getCsvPath() { return csvPath; }
        public void setCsvPath(String csvPath) { this.csvPath = csvPath; }
        public String getSummaryPath() { return summaryPath; }
        public void setSummaryPath(String summaryPath) { this.summaryPath = summaryPath; }
    }
}
