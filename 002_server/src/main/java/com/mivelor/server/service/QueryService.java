package com.mivelor.server.service;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.LogView;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.task.SQLTask;
import com.aliyun.odps.tunnel.InstanceTunnel;
import com.mivelor.server.dto.InstanceStatusDTO;
import com.mivelor.server.dto.LogviewInfoDTO;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.repository.QueryHistoryRepository;
import com.mivelor.server.repository.QueryHistoryRepository.QueryHistoryEntity;
import com.mivelor.server.service.history.HistoryStorageService;
import com.mivelor.server.service.query.FetchProgressTracker;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Service;

/**
 * The MaxCompute SQL engine: submits SQL as an SQLTask, reports an instance's status and stage
 * progress, reads its result from the task result, cancels it and builds its Logview link. DESC
 * and {@code SET project=...} are answered here rather than by the service. Each run is kept in
 * the query history.
 */
@Service
public class QueryService {

    private static final Logger log = LoggerFactory.getLogger(QueryService.class);

    /**
     * Submit and getRawResult must use the same task name, or the result cannot be found.
     */
    static final String TASK_NAME = "AnonymousSQLTask";

    /** At most this many rows go into one result; the rest are counted as truncated. */
    static final int MAX_RESULT_ROWS = 10000;

    /** Logview links stay valid for a week. */
    private static final long LOGVIEW_HOURS = 24 * 7;

    /**
     * The lookahead leaves DESC PROJECT, INSTANCE, FUNCTION and the like to the service. At most
     * three dotted names are accepted. A PARTITION clause is allowed but ignored, and DOTALL lets
     * it span lines.
     */
    private static final Pattern DESC_PATTERN = Pattern.compile(
            "^\\s*(?:DESC|DESCRIBE)\\s+(?:EXTENDED\\s+)?(?!(?:PROJECT|INSTANCE|FUNCTION|RESOURCE|ROLE|PACKAGE|SCHEMA)\\b)"
                    + "(`?[\\w$]+`?(?:\\.`?[\\w$]+`?){0,2})(?:\\s+PARTITION\\s*\\(.*\\))?\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern SET_PROJECT_PATTERN = Pattern.compile(
            "^\\s*SET\\s+PROJECT\\s*=\\s*`?([\\w$-]+)`?\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);

    private final QueryHistoryRepository historyRepository;
    private final HistoryStorageService historyStorageService;
    private final FetchProgressTracker fetchTracker;

    /** The project each submitted instance runs in, so lookups need no project from the caller. */
    private final Map<String, String> instanceProjects = new ConcurrentHashMap<>();
    private final Map<String, String> lastStatus = new ConcurrentHashMap<>();

    public QueryService(QueryHistoryRepository historyRepository, HistoryStorageService historyStorageService,
                        FetchProgressTracker fetchTracker) {
        this.historyRepository = historyRepository;
        this.historyStorageService = historyStorageService;
        this.fetchTracker = fetchTracker;
    }

    // ==================== Submit, status, result ====================

    public String submitSQL(Odps odps, String sql, String project) {
        return submitSQL(odps, sql, project, null);
    }

    public String submitSQL(Odps odps, String sql, String project, Map<String, String> hints) {
        if (sql == null || sql.isBlank()) {
            throw new IllegalArgumentException("SQL must not be empty");
        }
        String targetProject = project != null && !project.isBlank() ? project : odps.getDefaultProject();
        String text = sql.trim();
        // Blank SQL was rejected above. Text already ending in ";" is sent unchanged.
        if (!text.endsWith(";")) {
            text = text + ";";
        }
        try {
            Instance instance = SQLTask.run(odps, targetProject, text, TASK_NAME, hints, null);
            String instanceId = instance.getId();
            // Later lookups go to this project even after SET project changes the client's
            // default.
            instanceProjects.put(instanceId, targetProject);
            // The instanceId stays in the MDC only for this one log line.
            try (var ignored = MDC.putCloseable("instanceId", instanceId)) {
                log.info("Submitted SQL to project {}: instanceId={}", targetProject, instanceId);
            }
            return instanceId;
        } catch (OdpsException e) {
            throw new RuntimeException("SQL 提交失败：" + e.getMessage(), e);
        }
    }

    public InstanceStatusDTO getInstanceStatus(Odps odps, String instanceId) {
        Instance instance = instance(odps, instanceId);
        InstanceStatusDTO dto = new InstanceStatusDTO();
        dto.setInstanceId(instanceId);
        String status = instance.getStatus().name();
        dto.setStatus(status);
        if (instance.isTerminated()) {
            dto.setTerminationStatus(terminationStatus(instance));
            Date start = instance.getStartTime();
            Date end = instance.getEndTime();
            if (start != null && end != null) {
                // A duration is set only when the service reports both times.
                dto.setDurationMs(end.getTime() - start.getTime());
            }
        }
        String label = dto.getTerminationStatus() != null ? status + "/" + dto.getTerminationStatus() : status;
        // put returns the previous label, so a line is logged only when the label changes between
        // polls, such as from RUNNING to TERMINATED/Failed.
        if (!label.equals(lastStatus.put(instanceId, label))) {
            log.info("Instance {} is {}", instanceId, label);
        }
        return dto;
    }

    public List<InstanceStatusDTO.StageProgressDTO> getInstanceProgress(Odps odps, String instanceId) {
        Instance instance = instance(odps, instanceId);
        List<InstanceStatusDTO.StageProgressDTO> stages = new ArrayList<>();
        try {
            for (String task : instance.getTaskNames()) {
                for (Instance.StageProgress stage : instance.getTaskProgress(task)) {
                    InstanceStatusDTO.StageProgressDTO dto = new InstanceStatusDTO.StageProgressDTO();
                    dto.setName(stage.getName());
                    dto.setTotalWorkers(stage.getTotalWorkers());
                    dto.setTerminatedWorkers(stage.getTerminatedWorkers());
                    dto.setRunningWorkers(stage.getRunningWorkers());
                    dto.setBackupWorkers(stage.getBackupWorkers());
                    // A stage may have no status yet.
                    dto.setStatus(stage.getStatus() != null ? stage.getStatus().name() : null);
                    dto.setInputRecords(stage.getInputRecords());
                    dto.setOutputRecords(stage.getOutputRecords());
                    dto.setFinishedPercentage(stage.getFinishedPercentage());
                    stages.add(dto);
                }
            }
        } catch (OdpsException e) {
            throw new RuntimeException("获取执行进度失败：" + e.getMessage(), e);
        }
        return stages;
    }

    /**
     * Reads the result of a terminated instance, typed from the schema its download session gives. A
     * running instance throws InstanceNotTerminate at once; a failed or cancelled one throws with the
     * service's own message.
     */
    public QueryResultDTO getQueryResult(Odps odps, String instanceId) {
        // The tracker shows waiting before the instance is even looked up.
        fetchTracker.waiting(instanceId);
        Instance instance = instance(odps, instanceId);
        try {
            // Checked before waitForSuccess so a running instance fails at once instead of
            // blocking. This exception is not an OdpsException, so the tracker is not marked
            // failed.
            if (!instance.isTerminated()) {
                throw new RuntimeException("InstanceNotTerminate: instance " + instanceId + " is still running");
            }
            // On a terminated instance this returns at once, or throws for a failed or cancelled
            // run; the catch below reports that to the tracker.
            instance.waitForSuccess();
            fetchTracker.reading(instanceId, 0, null);
            String raw = SQLTask.getRawResult(instance, TASK_NAME);
            QueryResultDTO result = rawResultToDto(raw, resultSchema(odps, instance));
            fetchTracker.done(instanceId, result.getRowCount());
            log.info("Instance {} returned {} rows", instanceId, result.getRowCount());
            return result;
        } catch (OdpsException e) {
            String message = e.getMessage();
            fetchTracker.failed(instanceId, message);
            log.info("Instance {} failed: {}", instanceId, message);
            throw new RuntimeException(message, e);
        }
    }

    public void cancelInstance(Odps odps, String instanceId) {
        try {
            instance(odps, instanceId).stop();
            log.info("Instance {} cancelled", instanceId);
        } catch (OdpsException e) {
            throw new RuntimeException("取消查询失败：" + e.getMessage(), e);
        }
    }

    /** The Logview link of the instance, or null when the service cannot issue one. */
    public String generateLogviewUrl(Odps odps, String instanceId) {
        try {
            return new LogView(odps).generateLogView(instance(odps, instanceId), LOGVIEW_HOURS);
        } catch (Exception e) {
            log.debug("No Logview for {}: {}", instanceId, e.getMessage());
            return null;
        }
    }

    public LogviewInfoDTO getLogviewInfo(Odps odps, String instanceId) {
        LogviewInfoDTO info = new LogviewInfoDTO();
        info.setLogviewUrl(generateLogviewUrl(odps, instanceId));
        // The status lookup here is not guarded; its failure propagates.
        info.setStatus(instance(odps, instanceId).getStatus().name());
        return info;
    }

    /** The failure text the service gave for each task of the instance. */
    public String extractFailureMessage(Odps odps, String instanceId) {
        try {
            StringBuilder message = new StringBuilder();
            for (String text : instance(odps, instanceId).getTaskResults().values()) {
                if (text != null && !text.isBlank()) {
                    // Non-blank task texts are joined one per line. When there are none, a fixed
                    // message is returned.
                    message.append(message.isEmpty() ? "" : "\n").append(text.trim());
                }
            }
            return message.isEmpty() ? "查询执行失败" : message.toString();
        } catch (OdpsException e) {
            throw new RuntimeException("获取失败信息失败：" + e.getMessage(), e);
        }
    }

    // ==================== DESC and SET project ====================

    public boolean isDescStatement(String sql) {
        return sql != null && DESC_PATTERN.matcher(sql).matches();
    }

    /** Answers DESC [project.][schema.]table with the table's columns, partition columns last. */
    public QueryResultDTO executeDescStatement(Odps odps, String sql, String project) {
        Matcher m = DESC_PATTERN.matcher(sql == null ? "" : sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a DESC statement: " + sql);
        }
        // The name is split after backticks are removed: one part uses the default project, two
        // are project.table and three are project.schema.table. The pattern allows no more than
        // three, so default covers exactly three.
        String[] parts = m.group(1).replace("`", "").split("\\.");
        String defaultProject = project != null && !project.isBlank() ? project : odps.getDefaultProject();
        Table table = switch (parts.length) {
            case 1 -> odps.tables().get(defaultProject, parts[0]);
            case 2 -> odps.tables().get(parts[0], parts[1]);
            default -> odps.tables().get(parts[0], parts[1], parts[2]);
        };
        TableSchema schema = table.getSchema();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Column column : schema.getColumns()) {
            rows.add(descRow(column, false));
        }
        for (Column column : schema.getPartitionColumns()) {
            rows.add(descRow(column, true));
        }
        QueryResultDTO dto = new QueryResultDTO();
        dto.setColumns(List.of(new QueryResultDTO.ColumnInfo("column_name", "STRING"),
                new QueryResultDTO.ColumnInfo("data_type", "STRING"),
                new QueryResultDTO.ColumnInfo("comment", "STRING"),
                new QueryResultDTO.ColumnInfo("is_partition_key", "BOOLEAN")));
        dto.setRows(rows);
        dto.setRowCount(rows.size());
        dto.setTotalRowCount(rows.size());
        return dto;
    }

    private static Map<String, Object> descRow(Column column, boolean partition) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("column_name", column.getName());
        row.put("data_type", column.getTypeInfo().getTypeName());
        row.put("comment", column.getComment());
        row.put("is_partition_key", partition);
        return row;
    }

    public static boolean isSetProjectCommand(String sql) {
        return sql != null && SET_PROJECT_PATTERN.matcher(sql).matches();
    }

    /** Makes the named project the client's default after checking that it can be read. */
    public QueryResultDTO executeSetProject(Odps odps, String sql, String project) {
        Matcher m = SET_PROJECT_PATTERN.matcher(sql == null ? "" : sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a SET project command: " + sql);
        }
        String target = m.group(1);
        try {
            // reload throws if the project cannot be read. The default is then left unchanged.
            odps.projects().get(target).reload();
        } catch (OdpsException e) {
            throw new RuntimeException("切换项目失败：" + e.getMessage(), e);
        }
        // This changes the shared client, so every later call made with it uses the new project.
        odps.setDefaultProject(target);
        QueryResultDTO dto = new QueryResultDTO();
        dto.setColumns(List.of(new QueryResultDTO.ColumnInfo("result", "STRING")));
        dto.setRows(List.of(Map.of("result", "Current project: " + target)));
        dto.setRowCount(1);
        dto.setTotalRowCount(1);
        return dto;
    }

    // ==================== Records ====================

    public static boolean schemaContainsBlob(TableSchema schema) {
        // A null schema is treated as holding no BLOB.
        if (schema == null) {
            return false;
        }
        List<Column> all = new ArrayList<>(schema.getColumns());
        all.addAll(schema.getPartitionColumns());
        // Columns with no type info never count as BLOB. Partition columns are checked too.
        return all.stream().anyMatch(c -> c.getTypeInfo() != null && c.getTypeInfo().getOdpsType() == OdpsType.BLOB);
    }

    public QueryResultDTO recordsToDto(TableSchema schema, List<Record> records) {
        List<Column> columns = new ArrayList<>(schema.getColumns());
        columns.addAll(schema.getPartitionColumns());
        return toDto(columns, records);
    }

    /** The result's schema from the instance tunnel; null for a statement without a result set. */
    private static TableSchema resultSchema(Odps odps, Instance instance) {
        try {
            return new InstanceTunnel(odps).createDownloadSession(instance.getProject(), instance.getId()).getSchema();
        } catch (Exception e) {
            log.debug("No result schema for {}: {}", instance.getId(), e.getMessage());
            return null;
        }
    }

    /**
     * Task results are CSV with a header line; a statement without rows gives its text back. The CSV
     * carries no types and writes NULL as \N, which the SDK keeps as text: \N becomes null again, and
     * each value takes its column's type from the schema; without one a whole number becomes a number.
     */
    QueryResultDTO rawResultToDto(String raw, TableSchema schema) throws OdpsException {
        String text = raw == null ? "" : raw.trim();
        List<Record> records = text.isEmpty() ? List.of() : SQLTask.parseCsvRecord(text);
        if (!records.isEmpty()) {
            List<Column> columns = List.of(records.get(0).getColumns());
            // The schema is used only when its column count equals the CSV's. Row keys are then
            // the schema's names, which the getColumn lookup below relies on. On a mismatch every
            // value keeps its CSV form.
            boolean typed = schema != null && schema.getColumns().size() == columns.size();
            QueryResultDTO dto = toDto(typed ? schema.getColumns() : columns, records);
            // Turns the CSV text back into values. \N becomes null. With a schema, each value is
            // parsed as its column's type. Without one, only a whole number of at most 18 digits
            // with no leading zero becomes a Long, so it always fits: "42" becomes 42L, while
            // "007" and a 20-digit string stay text.
            dto.getRows().forEach(row -> row.replaceAll((name, value) -> "\\N".equals(value) ? null
                    : typed ? typedValue(schema.getColumn(name).getTypeInfo().getOdpsType(), value)
                    : value instanceof String s && s.matches("-?(0|[1-9]\\d{0,17})") ? Long.valueOf(s) : value));
            return dto;
        }
        // An empty result whose schema is known still reports its typed columns.
        if (schema != null && !schema.getColumns().isEmpty()) {
            return toDto(schema.getColumns(), records);
        }
        QueryResultDTO dto = new QueryResultDTO();
        // With no records and no schema, the text is a message when it is empty, "OK", or has a
        // space but no comma. Otherwise it is taken as a header line with no rows, and its quoted
        // names become STRING columns.
        if (text.isEmpty() || text.equalsIgnoreCase("OK") || !text.contains(",") && text.contains(" ")) {
            dto.setColumns(List.of(new QueryResultDTO.ColumnInfo("result", "STRING")));
            dto.setRows(List.of(Map.of("result", text.isEmpty() ? "OK" : text)));
            dto.setRowCount(1);
        } else {
            List<QueryResultDTO.ColumnInfo> header = new ArrayList<>();
            for (String name : text.lines().findFirst().orElse("").split(",")) {
                header.add(new QueryResultDTO.ColumnInfo(name.replace("\"", "").trim(), "STRING"));
            }
            dto.setColumns(header);
            dto.setRows(List.of());
        }
        dto.setTotalRowCount(dto.getRowCount());
        return dto;
    }

    private static Object typedValue(OdpsType type, Object value) {
        if (!(value instanceof String s)) {
            return value;
        }
        try {
            return switch (type) {
                // All integer widths become Long. A value that does not parse stays text.
                case BIGINT, INT, SMALLINT, TINYINT -> Long.valueOf(s);
                case DOUBLE, FLOAT -> Double.valueOf(s);
                // Any text other than "true" in any case becomes false.
                case BOOLEAN -> Boolean.valueOf(s);
                default -> s;
            };
        } catch (NumberFormatException e) {
            return s;
        }
    }

    private QueryResultDTO toDto(List<Column> columns, List<Record> records) {
        List<QueryResultDTO.ColumnInfo> infos = new ArrayList<>();
        for (Column column : columns) {
            infos.add(new QueryResultDTO.ColumnInfo(column.getName(), column.getTypeInfo().getTypeName(),
                    column.getTypeInfo().getOdpsType().name()));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Record record : records) {
            // Rows stop at MAX_RESULT_ROWS, but totalRowCount counts every record. For example,
            // 12000 records give rowCount 10000, truncated true and totalRowCount 12000.
            if (rows.size() >= MAX_RESULT_ROWS) {
                break;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            // Bounded by both lengths: extra record values are dropped, and columns the record
            // lacks are absent from the row map.
            for (int i = 0; i < columns.size() && i < record.getColumnCount(); i++) {
                row.put(columns.get(i).getName(), toJsonValue(record.get(i)));
            }
            rows.add(row);
        }
        QueryResultDTO dto = new QueryResultDTO();
        dto.setColumns(infos);
        dto.setRows(rows);
        dto.setRowCount(rows.size());
        dto.setTruncated(records.size() > rows.size());
        dto.setTotalRowCount(records.size());
        return dto;
    }

    /**
     * BigDecimal is sent as plain text so no digits are lost and no exponent appears: 1E+3 becomes
     * "1000". Other numbers, booleans and strings pass through as they are.
     */
    private static Object toJsonValue(Object value) {
        if (value == null || value instanceof Number && !(value instanceof BigDecimal) || value instanceof Boolean
                || value instanceof String) {
            return value;
        }
        if (value instanceof BigDecimal decimal) {
            return decimal.toPlainString();
        }
        if (value instanceof byte[] bytes) {
            // Binary values are decoded as UTF-8 text.
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return value.toString();
    }

    // ==================== History ====================

    /** The row written at submit time, so the history shows the run before its result is read. */
    public void saveInitialHistoryRecord(String instanceId, String sql, String connectionId, String logviewUrl) {
        QueryHistoryEntity entity = new QueryHistoryEntity();
        entity.setId(instanceId);
        entity.setSqlText(sql);
        entity.setConnectionId(connectionId);
        entity.setLogviewUrl(logviewUrl);
        entity.setStatus("running");
        entity.setTimestamp(System.currentTimeMillis());
        // Empty arrays stand in until the result is stored.
        entity.setColumnsJson("[]");
        entity.setRowsJson("[]");
        historyRepository.save(entity);
    }

    public void updateHistoryWithResult(String instanceId, QueryResultDTO result) {
        QueryHistoryEntity entity = existingOrNew(instanceId, null);
        entity.setStatus("success");
        entity.setError(null);
        // The duration is measured from the entry's timestamp. That is submit time when the
        // initial record exists, and roughly zero when the entry is created here.
        entity.setDuration(System.currentTimeMillis() - entity.getTimestamp());
        entity.setRowCount(result != null ? result.getRowCount() : 0);
        entity.setColumnsJson(null);
        historyStorageService.persistResult(entity, entity.getSqlText(), result);
    }

    public void updateHistoryFailure(String instanceId, String message, String logviewUrl) {
        QueryHistoryEntity entity = existingOrNew(instanceId, null);
        entity.setStatus("failed");
        entity.setError(message);
        if (logviewUrl != null) {
            entity.setLogviewUrl(logviewUrl);
        }
        entity.setDuration(System.currentTimeMillis() - entity.getTimestamp());
        entity.setRowCount(0);
        // A failed run keeps no columns or rows.
        entity.setColumnsJson("[]");
        entity.setRowsJson("[]");
        historyRepository.save(entity);
    }

    public void updateHistoryLogview(String instanceId, String logviewUrl) {
        // Only an existing entry is updated; no new one is created.
        QueryHistoryEntity entity = historyRepository.findById(instanceId);
        if (entity != null) {
            entity.setLogviewUrl(logviewUrl);
            historyRepository.save(entity);
        }
    }

    /** Records a finished run; a null result keeps whatever rows the entry already holds. */
    public void saveHistoryResult(String instanceId, String sql, QueryResultDTO result) {
        // No duration or error is set here, unlike updateHistoryWithResult.
        QueryHistoryEntity entity = existingOrNew(instanceId, sql);
        entity.setStatus("success");
        if (result == null) {
            historyRepository.save(entity);
            return;
        }
        entity.setRowCount(result.getRowCount());
        entity.setColumnsJson(null);
        historyStorageService.persistResult(entity, sql, result);
    }

    private QueryHistoryEntity existingOrNew(String instanceId, String sql) {
        QueryHistoryEntity entity = historyRepository.findById(instanceId);
        if (entity == null) {
            entity = new QueryHistoryEntity();
            entity.setId(instanceId);
            // A missing entry starts with the given SQL, or "" when none is given, and the current
            // time.
            entity.setSqlText(sql != null ? sql : "");
            entity.setTimestamp(System.currentTimeMillis());
        }
        return entity;
    }

    // ==================== Helpers ====================

    private Instance instance(Odps odps, String instanceId) {
        String project = instanceProjects.get(instanceId);
        // An instance this service did not submit, or no longer has in the map, is looked up in
        // the client's current default project.
        return project != null ? odps.instances().get(project, instanceId) : odps.instances().get(instanceId);
    }

    private static String terminationStatus(Instance instance) {
        try {
            String result = "Success";
            // Any failed task decides the result at once. A cancelled task gives "Cancelled"
            // unless a later one failed; for example, {SUCCESS, CANCELLED} gives "Cancelled". A
            // status that cannot be read counts as "Failed".
            for (Instance.TaskStatus status : instance.getTaskStatus().values()) {
                switch (status.getStatus()) {
                    case FAILED -> { return "Failed"; }
                    case CANCELLED -> result = "Cancelled";
                    default -> { }
                }
            }
            return result;
        } catch (OdpsException e) {
            return "Failed";
        }
    }
}
