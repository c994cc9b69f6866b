/*
 * Manages mix-compute tasks on ODPS tables. It keeps an operator catalog, stores task drafts in
 * the repository, builds SQL for them through MixComputeSqlBuilder and runs that SQL as a chain of
 * ODPS instances. Operators are loaded at construction from classpath resources, fallback files
 * and a custom library under the data directory, then merged into one list in builtin, AI, custom
 * order for the SQL builder. Before any SQL is built, the live table schema is read and its
 * primary-key, transactional and publish-strategy facts are written back to the stored task.
 * Publishing submits the first step synchronously, and a daemon monitor thread then waits on it
 * and submits each later step only after the previous one succeeds.
 */
package com.mivelor.server.mixcompute.service;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.mixcompute.dto.CreateMixComputeTaskRequest;
import com.mivelor.server.mixcompute.dto.MixComputeExecutionStepDto;
import com.mivelor.server.mixcompute.dto.MixComputeTaskDto;
import com.mivelor.server.mixcompute.dto.OperatorDto;
import com.mivelor.server.mixcompute.dto.OperatorLibraryDto;
import com.mivelor.server.mixcompute.dto.OperatorLibraryUploadResult;
import com.mivelor.server.mixcompute.dto.PreviewSqlResponse;
import com.mivelor.server.mixcompute.dto.PublishResult;
import com.mivelor.server.mixcompute.dto.TableContextDto;
import com.mivelor.server.mixcompute.dto.UpdateMixComputeTaskRequest;
import com.mivelor.server.mixcompute.repository.MixComputeTaskRepository;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MixComputeService {

    private static final Logger log = LoggerFactory.getLogger(MixComputeService.class);
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Cached pool of daemon threads, all named mixcompute-monitor. Each publish holds one thread
     * for its whole step chain, which can mean hours of sleeping. The pool creates new threads as
     * needed, so concurrent publishes do not queue behind each other. Daemon threads do not keep
     * the JVM alive at shutdown.
     */
    private final ExecutorService monitorExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "mixcompute-monitor");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The three source lists are replaced, not cleared, on every reload. A list handed out earlier
     * by a getter therefore keeps its old contents, and operators is rebuilt from the three lists
     * after they are loaded.
     */
    private List<OperatorDto> builtinOperators = new ArrayList<>();
    private List<OperatorDto> aiOperators = new ArrayList<>();
    private List<OperatorDto> customOperators = new ArrayList<>();
    private List<OperatorDto> operators = new ArrayList<>();
    /**
     * Null means the custom library is read from the default workspace path. Once it is set by an
     * upload or by setCustomOperatorLibraryPath, only that file is tried.
     */
    private String customOperatorLibraryPath = null;
    private final MixComputeSqlBuilder sqlBuilder;
    private final ConnectionService connectionService;
    private final QueryService queryService;
    private final MixComputeTaskRepository taskRepository;
    private final String dataDir;

    /**
     * The data directory defaults to .maxquery under the user's home directory. The catalog is
     * loaded inside the constructor, so operators are already available when the bean is first
     * injected.
     */
    @Autowired
    public MixComputeService(
            MixComputeSqlBuilder sqlBuilder,
            ConnectionService connectionService,
            QueryService queryService,
            MixComputeTaskRepository taskRepository,
            @Value("${maxquery.data.dir:${user.home}/.maxquery}") String dataDir) {
        this.sqlBuilder = sqlBuilder;
        this.connectionService = connectionService;
        this.queryService = queryService;
        this.taskRepository = taskRepository;
        this.dataDir = dataDir;
        loadOperators();
    }

    /**
     * The three lists are reset before loading. A source that fails or is missing therefore ends
     * up empty instead of keeping entries from an earlier load.
     */
    private void loadOperators() {
        builtinOperators = new ArrayList<>();
        aiOperators = new ArrayList<>();
        customOperators = new ArrayList<>();

        loadBuiltinOperators();
        loadAiOperators();
        loadCustomOperators();

        // The combined list is what previewSql and publish pass to the SQL builder. It is built in
        // builtin, AI, custom order, and duplicate ids across sources are not removed.
        operators = new ArrayList<>();
        operators.addAll(builtinOperators);
        operators.addAll(aiOperators);
        operators.addAll(customOperators);

        log.info("Total operators loaded: {} (builtin={}, ai={}, custom={})",
                operators.size(), builtinOperators.size(), aiOperators.size(), customOperators.size());
    }

    /**
     * Sources are tried in order: the classpath resource, then a file at a path relative to the
     * working directory, then the file named by the OPERATOR_LIBRARY_PATH environment variable,
     * and finally the single hard-coded default operator. The first source that yields at least
     * one operator wins and the method returns.
     */
    private void loadBuiltinOperators() {
        try {
            InputStream is = getClass().getClassLoader().getResourceAsStream("operators/OPERATOR_LIBRARY.json");
            if (is != null) {
                OperatorLibraryDto library = objectMapper.readValue(is, OperatorLibraryDto.class);
                List<OperatorDto> loaded = library.getOperators() != null ? library.getOperators() : new ArrayList<>();
                if (!loaded.isEmpty()) {
                    for (OperatorDto op : loaded) {
                        // Missing fields default to a ready UDF operator, the same defaults
                        // tryLoadOperatorsFromFile applies.
                        if (op.getExecutionMode() == null) op.setExecutionMode("udf");
                        if (op.getAvailability() == null) op.setAvailability("ready");
                        normalizeOptions(op);
                    }
                    builtinOperators = loaded;
                    log.info("Loaded {} builtin operators from classpath", builtinOperators.size());
                    return;
                }
                // An empty or absent operators array in the classpath file is treated like a
                // missing file, so the file and environment-variable paths are still tried.
                log.info("Classpath builtin operators empty, falling through to defaults");
            }
        } catch (Exception e) {
            log.warn("Failed to load builtin operators from classpath: {}", e.getMessage());
        }

        // The environment entry is null when the variable is unset, and the loop skips it.
        String[] possiblePaths = {
                "server/src/main/resources/operators/OPERATOR_LIBRARY.json",
                System.getenv("OPERATOR_LIBRARY_PATH")
        };

        for (String path : possiblePaths) {
            if (path != null && tryLoadOperatorsFromFile(path, "builtin")) {
                return;
            }
        }

        builtinOperators = createDefaultOperators();
        log.info("Using minimal default builtin operators ({} entries)", builtinOperators.size());
    }

    /**
     * Unlike builtin operators, AI operators have no file or default fallback. If the resource is
     * missing or fails to parse, the list stays empty. Missing fields default to the sql_ai
     * execution mode and experimental availability.
     */
    private void loadAiOperators() {
        try {
            InputStream is = getClass().getClassLoader().getResourceAsStream("operators/OPERATOR_LIBRARY_AI.json");
            if (is != null) {
                OperatorLibraryDto library = objectMapper.readValue(is, OperatorLibraryDto.class);
                List<OperatorDto> loaded = library.getOperators() != null ? library.getOperators() : new ArrayList<>();
                for (OperatorDto op : loaded) {
                    if (op.getExecutionMode() == null) op.setExecutionMode("sql_ai");
                    if (op.getAvailability() == null) op.setAvailability("experimental");
                    normalizeOptions(op);
                }
                aiOperators = loaded;
                log.info("Loaded {} AI operators from classpath", aiOperators.size());
            }
        } catch (Exception e) {
            log.warn("Failed to load AI operators: {}", e.getMessage());
        }
    }

    /**
     * An explicit path does not fall back to the workspace file. If that file is missing, empty or
     * unparsable, no custom operators are loaded.
     */
    private void loadCustomOperators() {
        if (customOperatorLibraryPath != null) {
            tryLoadOperatorsFromFile(customOperatorLibraryPath, "custom");
            return;
        }

        String workspacePath = findWorkspacePath();
        if (workspacePath != null) {
            String defaultPath = workspacePath + "/knowledge/custom_operators_library.json";
            tryLoadOperatorsFromFile(defaultPath, "custom");
        }
    }

    /**
     * Creates the knowledge subdirectory as a side effect and returns the workspace directory
     * above it, not the knowledge directory. With the default data directory this is
     * .maxquery/workspace under the user's home.
     */
    private String findWorkspacePath() {
        File workspaceDir = new File(dataDir, "workspace");
        File knowledgeDir = new File(workspaceDir, "knowledge");
        try {
            if (!knowledgeDir.exists()) {
                knowledgeDir.mkdirs();
            }
            return workspaceDir.getAbsolutePath();
        } catch (Exception e) {
            log.warn("Failed to create workspace directory: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Always returns the file path, whether or not the file exists. uploadCustomOperatorLibrary
     * writes to this path.
     */
    public String getDefaultWorkspaceKnowledgePath() {
        String workspacePath = findWorkspacePath();
        if (workspacePath != null) {
            return workspacePath + "/knowledge/custom_operators_library.json";
        }
        // Relative fallback, resolved against the process working directory when used as a File.
        return "workspace/knowledge/custom_operators_library.json";
    }

    /**
     * 上传并预设自定义算子库
     * @param jsonContent JSON 文件内容
     * @return 上传结果
     */
    public OperatorLibraryUploadResult uploadCustomOperatorLibrary(String jsonContent) {
        // The flow is: parse, validate every operator, write the file, point
        // customOperatorLibraryPath at it, then reload all sources. A failure before the write
        // leaves both the file and the loaded catalog unchanged. The upload always targets the
        // default workspace path, even if a different custom path was set earlier.
        OperatorLibraryUploadResult result = new OperatorLibraryUploadResult();

        try {
            OperatorLibraryDto library = objectMapper.readValue(jsonContent, OperatorLibraryDto.class);

            // 校验算子数据结构
            if (library.getOperators() == null || library.getOperators().isEmpty()) {
                result.setSuccess(false);
                result.setError("算子库必须包含至少一个算子定义（operators 数组不能为空）");
                return result;
            }

            // The first invalid operator stops the upload, and its id is put in the error message.
            // Nothing is written unless every operator passes.
            for (OperatorDto op : library.getOperators()) {
                String opError = validateOperator(op);
                if (opError != null) {
                    result.setSuccess(false);
                    result.setError("算子校验失败 [" + op.getId() + "]: " + opError);
                    return result;
                }
            }

            // 确保目标目录存在
            String targetPath = getDefaultWorkspaceKnowledgePath();
            File targetFile = new File(targetPath);
            File parentDir = targetFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // 保存到文件
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(targetFile, library);

            // 更新并重新加载算子库
            customOperatorLibraryPath = targetPath;
            // The path must be assigned before the reload so that loadCustomOperators reads the
            // file just written rather than searching the workspace again.
            loadOperators();

            result.setSuccess(true);
            result.setPath(targetPath);
            result.setOperatorCount(library.getOperators().size());
            log.info("Successfully uploaded custom operator library with {} operators to {}",
                    library.getOperators().size(), targetPath);

        } catch (JsonProcessingException e) {
            // JsonProcessingException is a subclass of IOException, so this handler must come
            // first. It separates parse errors from write errors.
            result.setSuccess(false);
            result.setError("JSON 格式解析失败: " + e.getMessage());
        } catch (IOException e) {
            result.setSuccess(false);
            result.setError("文件保存失败: " + e.getMessage());
        } catch (Exception e) {
            // Catches anything else thrown during parsing, writing or reloading, such as runtime
            // exceptions from the DTOs.
            result.setSuccess(false);
            result.setError("JSON 格式解析失败: " + e.getMessage());
        }

        return result;
    }

    /**
     * 校验单个算子是否合法
     */
    private String validateOperator(OperatorDto op) {
        // Checks run in a fixed order and return the first problem found, so an operator missing
        // both id and category reports only the id. Null means the operator is acceptable.
        if (op.getId() == null || op.getId().isBlank()) {
            return "id 字段必填";
        }
        if (op.getNameCn() == null || op.getNameCn().isBlank()) {
            return "name_cn 字段必填";
        }
        if (op.getUdfName() == null || op.getUdfName().isBlank()) {
            return "udf_name 字段必填";
        }
        if (op.getCategory() == null || op.getCategory().isBlank()) {
            return "category 字段必填";
        }
        // Primary input and output are optional. When present, each must declare a column type.
        if (op.getPrimaryInput() != null && op.getPrimaryInput().getColumnType() == null) {
            return "primary_input.column_type 必填 (binary/string)";
        }
        if (op.getPrimaryOutput() != null && op.getPrimaryOutput().getColumnType() == null) {
            return "primary_output.column_type 必填 (binary/string)";
        }
        return null;
    }

    /**
     * Re-reads all three sources from scratch, using the current customOperatorLibraryPath.
     */
    public void reloadOperators() {
        loadOperators();
    }

    /**
     * Setting a path reloads immediately. The new file becomes the only custom source, and a
     * missing file leaves the custom list empty.
     */
    public void setCustomOperatorLibraryPath(String path) {
        this.customOperatorLibraryPath = path;
        reloadOperators();
    }

    /**
     * Returns true only when the file exists and holds at least one operator. The builtin loader
     * uses false to move on to its next candidate. Operators get the udf and ready defaults
     * whatever the type argument, and a file that fails to parse is logged and reported as false.
     */
    private boolean tryLoadOperatorsFromFile(String path, String type) {
        try {
            File operatorFile = new File(path);
            if (operatorFile.exists()) {
                OperatorLibraryDto library = objectMapper.readValue(operatorFile, OperatorLibraryDto.class);
                List<OperatorDto> loaded = library.getOperators();
                if (loaded == null || loaded.isEmpty()) {
                    log.warn("Operator file {} exists but contains no operators", path);
                    return false;
                }

                for (OperatorDto op : loaded) {
                    if (op.getExecutionMode() == null) op.setExecutionMode("udf");
                    if (op.getAvailability() == null) op.setAvailability("ready");
                    normalizeOptions(op);
                }

                // Only the list matching the type is replaced. A type outside the three cases
                // loads and logs but stores nothing.
                switch (type) {
                    case "builtin" -> builtinOperators = loaded;
                    case "ai" -> aiOperators = loaded;
                    case "custom" -> customOperators = loaded;
                }

                log.info("Loaded {} {} operators from {}", loaded.size(), type, path);
                return true;
            }
            log.debug("Operator file not found at: {}", path);
        } catch (IOException e) {
            log.error("Failed to parse {} operator library from {}: {}", type, path, e.getMessage());
        }
        return false;
    }

    /**
     * Converts plain string options into value/label maps, so callers always see one shape. For
     * example, ["cut","cut_all"] becomes [{value:cut,label:cut},{value:cut_all,label:cut_all}].
     */
    private void normalizeOptions(OperatorDto operator) {
        if (operator.getConfigParams() == null) return;

        for (OperatorDto.OperatorParamDto param : operator.getConfigParams()) {
            Object options = param.getOptions();
            // Only the first element is checked. Empty lists, lists that already hold maps and
            // non-list options are left as they are.
            if (options instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof String) {
                List<Map<String, String>> normalized = new ArrayList<>();
                for (String s : ((List<String>) list)) {
                    Map<String, String> item = new HashMap<>();
                    item.put("value", s);
                    item.put("label", s);
                    normalized.add(item);
                }
                param.setOptions(normalized);
            }
        }
    }

    /**
     * Last-resort catalog with one text-segmentation operator. It is built fully populated, so it
     * does not go through the defaulting or normalizeOptions passes that file-loaded operators
     * get.
     */
    private List<OperatorDto> createDefaultOperators() {
        List<OperatorDto> ops = new ArrayList<>();

        OperatorDto jieba = new OperatorDto();
        jieba.setId("jieba_segment");
        jieba.setNameCn("jieba 中文分词");
        jieba.setUdfName("jieba_segment_udf");
        jieba.setCategory("text");
        jieba.setCategoryCn("文本处理");
        jieba.setDescription("对文本列进行中文分词处理");
        jieba.setStatus("published");
        jieba.setExecutionMode("udf");
        jieba.setAvailability("ready");
        jieba.setTags(Arrays.asList("text", "nlp", "chinese"));

        OperatorDto.InputOutput jiebaInput = new OperatorDto.InputOutput();
        jiebaInput.setName("text");
        jiebaInput.setColumnType("string");
        jiebaInput.setDescription("输入文本");
        jieba.setPrimaryInput(jiebaInput);

        OperatorDto.InputOutput jiebaOutput = new OperatorDto.InputOutput();
        jiebaOutput.setName("result");
        jiebaOutput.setColumnType("string");
        jiebaOutput.setDescription("分词结果");
        jieba.setPrimaryOutput(jiebaOutput);

        List<OperatorDto.OperatorParamDto> jiebaParams = new ArrayList<>();
        OperatorDto.OperatorParamDto cutMode = new OperatorDto.OperatorParamDto();
        cutMode.setName("cut_mode");
        cutMode.setLabel("分词模式");
        cutMode.setType("string");
        cutMode.setDefaultValue("cut");
        cutMode.setUi("select");
        // Options are already in value/label map form, the same shape normalizeOptions produces
        // for string lists.
        cutMode.setOptions(Arrays.asList(
                Map.of("value", "cut", "label", "精确模式"),
                Map.of("value", "cut_all", "label", "全模式"),
                Map.of("value", "cut_for_search", "label", "搜索引擎模式")
        ));
        jiebaParams.add(cutMode);
        jieba.setConfigParams(jiebaParams);

        ops.add(jieba);
        return ops;
    }

    public List<MixComputeTaskDto> listTasks() {
        return taskRepository.findAll();
    }

    /**
     * Returns null rather than throwing for an unknown id. updateTask, previewSql and publish
     * throw IllegalArgumentException instead.
     */
    public MixComputeTaskDto getTask(String taskId) {
        return taskRepository.findById(taskId).orElse(null);
    }

    /**
     * New tasks start as empty drafts with a fresh UUID, an empty pipeline and no primary keys,
     * which are filled later from the live schema. Publish refuses a task while its pipeline has
     * no nodes.
     */
    public MixComputeTaskDto createTask(CreateMixComputeTaskRequest request) {
        String taskId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();

        // The display name is the table name or the word mixcompute, followed by a 14-digit local
        // timestamp with seconds precision. For table orders this gives orders_ plus 14 digits.
        // Two tasks created on the same table within the same second share a name but have
        // different ids.
        String taskName;
        if (request.getTableName() != null && !request.getTableName().isEmpty()) {
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            taskName = request.getTableName() + "_" + timestamp;
        } else {
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            taskName = "mixcompute_" + timestamp;
        }

        MixComputeTaskDto task = new MixComputeTaskDto();
        task.setId(taskId);
        task.setName(taskName);
        task.setConnectionId(request.getConnectionId());
        task.setProject(request.getProject());
        task.setTableName(request.getTableName());
        task.setSchemaName(request.getSchemaName());
        // The publish strategy defaults to update_fallback. resolveTableContextForSql overwrites
        // it from the live table before any SQL is built.
        task.setOperatorLibraryVersion("1.0.0");
        task.setStatus("draft");
        task.setCreatedAt(now);
        task.setUpdatedAt(now);
        task.setPkColumns(new ArrayList<>());
        task.setIsDeltaTable(false);
        task.setPublishStrategy("update_fallback");
        task.setExecutionSteps(new ArrayList<>());

        MixComputeTaskDto.WorkerConfigDto defaultWorkerConfig = new MixComputeTaskDto.WorkerConfigDto();
        defaultWorkerConfig.setCu(1);
        defaultWorkerConfig.setMemoryMB(4096);
        task.setWorkerConfig(defaultWorkerConfig);

        MixComputeTaskDto.PipelineDto pipeline = new MixComputeTaskDto.PipelineDto();
        pipeline.setNodes(new ArrayList<>());
        pipeline.setEdges(new ArrayList<>());
        task.setPipeline(pipeline);

        taskRepository.save(task);
        log.info("Created task: {} with name: {}", taskId, taskName);
        return task;
    }

    /**
     * Acts as a partial update: a null field in the request means keep the current value, so this
     * method cannot clear a field. Status, connection and project are not changed here.
     */
    public MixComputeTaskDto updateTask(String taskId, UpdateMixComputeTaskRequest request) {
        MixComputeTaskDto task = taskRepository.findById(taskId)
                .orElseThrow(() -> new IllegalArgumentException("Task not found: " + taskId));

        if (request.getTableName() != null) {
            task.setTableName(request.getTableName());
        }
        if (request.getSchemaName() != null) {
            task.setSchemaName(request.getSchemaName());
        }
        if (request.getPipeline() != null) {
            task.setPipeline(request.getPipeline());
        }
        if (request.getPkColumns() != null) {
            task.setPkColumns(request.getPkColumns());
        }
        if (request.getIsDeltaTable() != null) {
            task.setIsDeltaTable(request.getIsDeltaTable());
        }
        if (request.getPublishStrategy() != null) {
            task.setPublishStrategy(request.getPublishStrategy());
        }
        if (request.getWorkerConfig() != null) {
            task.setWorkerConfig(request.getWorkerConfig());
        }

        // The timestamp is refreshed on every call, even when the request carried no changes.
        task.setUpdatedAt(System.currentTimeMillis());
        taskRepository.save(task);
        log.info("Updated task: {}", taskId);
        return task;
    }

    /**
     * Delegates directly to the repository without checking first that the task exists.
     */
    public void deleteTask(String taskId) {
        taskRepository.deleteById(taskId);
        log.info("Deleted task: {}", taskId);
    }

    /**
     * Returns the live combined list, not a copy. It is replaced as a whole on each reload.
     */
    public List<OperatorDto> getOperators() {
        return operators;
    }

    public List<OperatorDto> getBuiltinOperators() {
        return builtinOperators;
    }

    public List<OperatorDto> getAiOperators() {
        return aiOperators;
    }

    public List<OperatorDto> getCustomOperators() {
        return customOperators;
    }

    public String getCustomOperatorLibraryPath() {
        return customOperatorLibraryPath;
    }

    /**
     * 获取表结构信息。
     * 如果提供了真实的连接参数，则从 ODPS 获取真实表结构。
     * 否则返回模拟数据。
     */
    public TableContextDto getTableContext(String connectionId, String project, String tableName, String schemaName) {
        // Falls back to the mock context when any of connection id, project or table name is null,
        // when no client is returned, or when getting the client throws. Schema errors are turned
        // into the mock inside loadRealTableContext because fallbackToMock is true here.
        try {
            if (connectionId != null && project != null && tableName != null) {
                Odps odps = connectionService.getClient(connectionId);
                if (odps != null) {
                    return loadRealTableContext(odps, project, tableName, schemaName, true);
                }
            }
        } catch (Exception e) {
            log.warn("Failed to get real table context, using mock: {}", e.getMessage());
        }

        return getMockTableContext();
    }

    /**
     * 从真实 ODPS 连接获取表结构
     */
    private TableContextDto loadRealTableContext(Odps odps, String project, String tableName, String schemaName, boolean fallbackToMock) {
        // fallbackToMock decides what happens when a schema read fails: true returns the mock
        // context, false throws IllegalArgumentException. SQL generation passes false so that no
        // SQL is ever built against mock columns.
        TableContextDto context = new TableContextDto();

        try {
            Table table;
            // A blank schema name uses the two-argument lookup, which addresses the table directly
            // under the project.
            if (schemaName != null && !schemaName.isBlank()) {
                table = odps.tables().get(project, schemaName, tableName);
            } else {
                table = odps.tables().get(project, tableName);
            }
            // reload fetches the table metadata so that the schema, primary key and transactional
            // flags read below are populated.
            table.reload();

            TableSchema schema = table.getSchema();
            List<TableContextDto.ColumnDto> columns = new ArrayList<>();

            // Partition column names are collected first so that the data-column pass can flag any
            // data column whose name matches one.
            Set<String> partitionColumns = new HashSet<>();
            if (schema.getPartitionColumns() != null) {
                for (Column col : schema.getPartitionColumns()) {
                    partitionColumns.add(col.getName());
                }
            }

            if (schema.getColumns() != null) {
                for (Column col : schema.getColumns()) {
                    TableContextDto.ColumnDto columnDto = new TableContextDto.ColumnDto();
                    columnDto.setName(col.getName());
                    columnDto.setType(col.getTypeInfo().getTypeName());
                    columnDto.setNormalizedType(normalizeColumnType(col.getTypeInfo().getTypeName()));
                    columnDto.setIsPartition(partitionColumns.contains(col.getName()));
                    columns.add(columnDto);
                }
            }

            // Partition columns are appended after the data columns, always flagged as partitions.
            // Consumers see data columns first, then partition keys.
            if (schema.getPartitionColumns() != null) {
                for (Column col : schema.getPartitionColumns()) {
                    TableContextDto.ColumnDto columnDto = new TableContextDto.ColumnDto();
                    columnDto.setName(col.getName());
                    columnDto.setType(col.getTypeInfo().getTypeName());
                    columnDto.setNormalizedType(normalizeColumnType(col.getTypeInfo().getTypeName()));
                    columnDto.setIsPartition(true);
                    columns.add(columnDto);
                }
            }

            context.setColumns(columns);

            List<String> pkColumns = new ArrayList<>();
            // A primary-key lookup failure is treated as no primary key, which then forces
            // update_fallback below.
            try {
                List<String> detectedPkColumns = table.getPrimaryKey();
                if (detectedPkColumns != null) {
                    pkColumns.addAll(detectedPkColumns);
                }
            } catch (Exception e) {
                log.debug("Could not determine primary key columns: {}", e.getMessage());
            }
            context.setPkColumns(pkColumns);

            boolean isDeltaTable = false;
            try {
                // Either flag counts. If the check throws, the table is treated as non-delta.
                isDeltaTable = table.isDeltaTable() || table.isTransactional();
            } catch (Exception e) {
                log.debug("Could not determine transactional table status: {}", e.getMessage());
            }
            context.setIsDeltaTable(isDeltaTable);

            // delta_partial_insert needs both a delta or transactional table and a non-empty key.
            // A transactional table with key [id] gets delta_partial_insert, while the same table
            // with no key, or any plain table, gets update_fallback.
            context.setPublishStrategy(isDeltaTable && !pkColumns.isEmpty() ? "delta_partial_insert" : "update_fallback");

            return context;
        } catch (Exception e) {
            log.error("Failed to get table schema: {}", e.getMessage());
            if (fallbackToMock) {
                return getMockTableContext();
            }
            throw new IllegalArgumentException("无法获取目标表结构: " + tableName + "，" + e.getMessage(), e);
        }
    }

    /**
     * Substring checks in a fixed order: BINARY, then BLOB, then STRING, VARCHAR or CHAR. The CHAR
     * check already covers VARCHAR. For example VARCHAR(64) gives string, BINARY gives binary and
     * BIGINT gives other. Null input gives other.
     */
    private String normalizeColumnType(String odpsType) {
        if (odpsType == null) return "other";
        String upper = odpsType.toUpperCase();
        if (upper.contains("BINARY")) return "binary";
        if (upper.contains("BLOB")) return "blob";
        if (upper.contains("STRING") || upper.contains("VARCHAR") || upper.contains("CHAR")) return "string";
        return "other";
    }

    /**
     * Fixed four-column sample with one column of each normalized type, keyed on id and using
     * update_fallback. It is only reachable through getTableContext.
     */
    private TableContextDto getMockTableContext() {
        TableContextDto context = new TableContextDto();

        List<TableContextDto.ColumnDto> columns = new ArrayList<>();

        TableContextDto.ColumnDto col1 = new TableContextDto.ColumnDto();
        col1.setName("id");
        col1.setType("BIGINT");
        col1.setNormalizedType("other");
        col1.setIsPartition(false);
        columns.add(col1);

        TableContextDto.ColumnDto col2 = new TableContextDto.ColumnDto();
        col2.setName("content");
        col2.setType("STRING");
        col2.setNormalizedType("string");
        col2.setIsPartition(false);
        columns.add(col2);

        TableContextDto.ColumnDto col3 = new TableContextDto.ColumnDto();
        col3.setName("data");
        col3.setType("BINARY");
        col3.setNormalizedType("binary");
        col3.setIsPartition(false);
        columns.add(col3);

        TableContextDto.ColumnDto col4 = new TableContextDto.ColumnDto();
        col4.setName("image_blob");
        col4.setType("BLOB");
        col4.setNormalizedType("blob");
        col4.setIsPartition(false);
        columns.add(col4);

        context.setColumns(columns);
        context.setPkColumns(Arrays.asList("id"));
        context.setIsDeltaTable(false);
        context.setPublishStrategy("update_fallback");

        return context;
    }

    /**
     * Builds both the combined SQL and the per-step SQL from the live schema.
     * resolveTableContextForSql also saves the synced key and strategy fields for any status. The
     * SQL, steps and cleared run fields are saved only while the task is a draft, so previewing a
     * running or finished task leaves its execution record intact.
     */
    public PreviewSqlResponse previewSql(String taskId) {
        MixComputeTaskDto task = taskRepository.findById(taskId)
                .orElseThrow(() -> new IllegalArgumentException("Task not found: " + taskId));
        TableContextDto tableContext = resolveTableContextForSql(task);
        String sql = sqlBuilder.buildSql(task, tableContext, operators);
        List<MixComputeExecutionStepDto> steps = sqlBuilder.buildExecutionSteps(task, tableContext, operators);
        // Previewing a draft also clears any earlier instance id, logview URL and error, so stale
        // run data does not sit next to newly generated SQL.
        if ("draft".equals(task.getStatus())) {
            task.setLatestSql(sql);
            task.setExecutionSteps(cloneExecutionSteps(steps));
            task.setLatestInstanceId(null);
            task.setLatestLogviewUrl(null);
            task.setLatestError(null);
            task.setUpdatedAt(System.currentTimeMillis());
            taskRepository.save(task);
        }

        PreviewSqlResponse response = new PreviewSqlResponse();
        response.setSql(sql);
        response.setStages(sqlBuilder.extractStageNames(task, tableContext, operators));
        response.setSteps(steps);
        response.setPublishStrategy(tableContext.getPublishStrategy());
        return response;
    }

    /**
     * 发布任务到 ODPS（异步执行模式 + SQL 分块）
     */
    public PublishResult publish(String taskId) {
        // The checks and the SQL generation run before the try block. Their
        // IllegalArgumentExceptions reach the caller directly and do not mark the task failed.
        MixComputeTaskDto task = taskRepository.findById(taskId)
                .orElseThrow(() -> new IllegalArgumentException("Task not found: " + taskId));

        if (task.getPipeline() == null || task.getPipeline().getNodes() == null ||
                task.getPipeline().getNodes().isEmpty()) {
            throw new IllegalArgumentException("Pipeline 为空，无法发布");
        }

        if (task.getTableName() == null || task.getTableName().isEmpty()) {
            throw new IllegalArgumentException("未选择表，无法发布");
        }

        if (task.getConnectionId() == null || task.getProject() == null) {
            throw new IllegalArgumentException("连接信息不完整，无法发布");
        }

        TableContextDto tableContext = resolveTableContextForSql(task);
        List<MixComputeExecutionStepDto> executionSteps = sqlBuilder.buildExecutionSteps(task, tableContext, operators);
        String sql = sqlBuilder.buildSql(task, tableContext, operators);

        PublishResult result = new PublishResult();
        result.setSql(sql);

        try {
            Odps odps = connectionService.getClient(task.getConnectionId());
            if (odps == null) {
                throw new IllegalArgumentException("无法建立 ODPS 连接，无法发布");
            }
            // Errors raised inside the try are caught below, where the task is saved as failed and
            // a failed result is returned instead of an exception.
            if (executionSteps.isEmpty()) {
                throw new IllegalArgumentException("Pipeline 中未找到可执行的 SQL");
            }

            // The publishing status and fresh step list are saved before anything is submitted, so
            // a submission failure still leaves the steps on record for the failed result.
            task.setStatus("publishing");
            task.setExecutionSteps(cloneExecutionSteps(executionSteps));
            task.setLatestInstanceId(null);
            task.setLatestLogviewUrl(null);
            task.setLatestError(null);
            task.setLatestSql(sql);
            task.setUpdatedAt(System.currentTimeMillis());
            taskRepository.save(task);

            MixComputeExecutionStepDto firstStep = executionSteps.get(0);
            String firstSql = firstStep.getSql();
            // Only the first step is submitted on the caller's thread, so the result can carry its
            // instance id and logview URL. The monitor submits the rest.
            String instanceId = queryService.submitSQL(odps, firstSql, task.getProject());

            String logviewUrl = tryGetLogviewUrl(odps, instanceId);
            // The first step must be marked running before the list is cloned for the monitor. The
            // clone then carries this instance id, and the monitor only waits on that step instead
            // of submitting it again.
            markStepRunning(executionSteps, 0, instanceId, logviewUrl, System.currentTimeMillis());
            persistTaskExecutionState(task.getId(), "running", executionSteps, instanceId, logviewUrl, sql, null);

            result.setInstanceId(instanceId);
            result.setStatus("running");
            result.setLogviewUrl(logviewUrl);
            result.setSteps(cloneExecutionSteps(executionSteps));
            log.info("Published task {} with {}/{} SQL step(s), first instance {}",
                    taskId, 1, executionSteps.size(), instanceId);

            // The monitor gets its own copy. The result already holds a separate copy from the
            // line above, so the monitor's later changes never reach the returned result.
            monitorTaskExecutionSequence(task.getId(), sql, cloneExecutionSteps(executionSteps));

        } catch (Exception e) {
            // The in-memory task is saved here. It keeps the step list assigned just before the
            // first submission, if that point was reached.
            log.error("Failed to publish task {}: {}", taskId, e.getMessage());
            task.setStatus("failed");
            task.setLatestError(e.getMessage());
            task.setUpdatedAt(System.currentTimeMillis());
            taskRepository.save(task);
            result.setStatus("failed");
            result.setError(e.getMessage());
            result.setSteps(task.getExecutionSteps() != null
                    ? cloneExecutionSteps(task.getExecutionSteps())
                    : new ArrayList<>());
        }

        return result;
    }

    /**
     * Requires a table plus connection id and project, and reads the schema with no mock fallback.
     * A failed read throws. On success the detected key, delta flag and strategy are written onto
     * the task and saved before being returned.
     */
    private TableContextDto resolveTableContextForSql(MixComputeTaskDto task) {
        if (task.getTableName() == null || task.getTableName().isBlank()) {
            throw new IllegalArgumentException("未选择表，无法生成 SQL");
        }

        if (task.getConnectionId() != null && task.getProject() != null) {
            Odps odps = connectionService.getClient(task.getConnectionId());
            if (odps == null) {
                throw new IllegalArgumentException("无法建立连接，生成 SQL 需要实时表结构");
            }
            TableContextDto context = loadRealTableContext(
                    odps,
                    task.getProject(),
                    task.getTableName(),
                    task.getSchemaName(),
                    false
            );
            syncTaskWithTableContext(task, context);
            return context;
        }

        throw new IllegalArgumentException("生成 SQL 需要连接信息和实时表结构");
    }

    /**
     * Updates the caller's in-memory task and the stored copy. Only the key, delta flag, strategy
     * and timestamp are written onto the freshly loaded stored task, so other fields, such as a
     * status written by a running monitor, are not overwritten. If the task is not stored, the
     * caller's object is saved as is.
     */
    private void syncTaskWithTableContext(MixComputeTaskDto task, TableContextDto context) {
        if (task == null || context == null) {
            return;
        }
        task.setPkColumns(context.getPkColumns() != null ? new ArrayList<>(context.getPkColumns()) : new ArrayList<>());
        task.setIsDeltaTable(Boolean.TRUE.equals(context.getIsDeltaTable()));
        task.setPublishStrategy(context.getPublishStrategy());
        task.setUpdatedAt(System.currentTimeMillis());
        MixComputeTaskDto latestTask = taskRepository.findById(task.getId()).orElse(task);
        latestTask.setPkColumns(new ArrayList<>(task.getPkColumns()));
        latestTask.setIsDeltaTable(task.getIsDeltaTable());
        latestTask.setPublishStrategy(task.getPublishStrategy());
        latestTask.setUpdatedAt(task.getUpdatedAt());
        taskRepository.save(latestTask);
    }

    /**
     * Runs the steps strictly in order on a dedicated monitor thread. A step that already has an
     * instance id was submitted by publish, so it is only awaited and never submitted twice. Every
     * later step is submitted only after the previous one succeeds, and the first failure stops
     * the chain. The list passed in is a private copy, so mutating it here cannot affect the
     * caller's result.
     */
    private void monitorTaskExecutionSequence(String taskId, String combinedSql, List<MixComputeExecutionStepDto> executionSteps) {
        // activeStepIndex and activeInstanceId are kept outside the try so that the catch can mark
        // the step that failed. They stay -1 and null if the failure happens before the loop.
        CompletableFuture.runAsync(() -> {
            String activeInstanceId = null;
            int activeStepIndex = -1;
            Odps odps = null;
            try {
                MixComputeTaskDto task = taskRepository.findById(taskId).orElse(null);
                if (task == null) {
                    log.warn("Cannot monitor task {}: task not found", taskId);
                    return;
                }

                odps = connectionService.getClient(task.getConnectionId());
                if (odps == null) {
                    log.warn("Cannot monitor task {}: no ODPS client", taskId);
                    persistTaskExecutionState(taskId, "failed", executionSteps, null, null, combinedSql, "无法建立 ODPS 连接");
                    return;
                }

                // For three steps, the task is saved as running after steps one and two and as
                // success only after step three. Any exception ends the loop at the current step.
                for (int stepIndex = 0; stepIndex < executionSteps.size(); stepIndex++) {
                    MixComputeExecutionStepDto step = executionSteps.get(stepIndex);
                    activeStepIndex = stepIndex;
                    activeInstanceId = step.getInstanceId();

                    // A step with no instance id has not been submitted yet. It is submitted here
                    // and saved as running before the wait starts.
                    if (activeInstanceId == null || activeInstanceId.isBlank()) {
                        activeInstanceId = queryService.submitSQL(odps, step.getSql(), task.getProject());
                        String logviewUrl = tryGetLogviewUrl(odps, activeInstanceId);
                        markStepRunning(executionSteps, stepIndex, activeInstanceId, logviewUrl, System.currentTimeMillis());
                        persistTaskExecutionState(taskId, "running", executionSteps, activeInstanceId, logviewUrl, combinedSql, null);
                        log.info("Submitted chained SQL step {}/{} for task {} with instance {}",
                                stepIndex + 1, executionSteps.size(), taskId, activeInstanceId);
                    }

                    // Blocks until the instance ends and throws on failure or timeout, which moves
                    // control to the catch block.
                    waitForInstanceSuccess(odps, activeInstanceId);
                    String finishedLogviewUrl = tryGetLogviewUrl(odps, activeInstanceId);
                    markStepSuccess(executionSteps, stepIndex, activeInstanceId, finishedLogviewUrl, System.currentTimeMillis());
                    persistTaskExecutionState(
                            taskId,
                            stepIndex == executionSteps.size() - 1 ? "success" : "running",
                            executionSteps,
                            activeInstanceId,
                            finishedLogviewUrl,
                            combinedSql,
                            null
                    );
                }

                log.info("Task {} completed successfully after {} SQL step(s)", taskId, executionSteps.size());
            } catch (Exception e) {
                // The logview URL is rebuilt only when an instance id is known. A failure during
                // submission leaves the id as recorded on the step, normally null.
                String failedLogviewUrl = activeInstanceId != null && odps != null
                        ? tryGetLogviewUrl(odps, activeInstanceId)
                        : null;
                // The bounds check skips step marking when the failure happened before the loop,
                // for example while loading the task. The task is still saved as failed with the
                // error message.
                if (activeStepIndex >= 0 && activeStepIndex < executionSteps.size()) {
                    markStepFailure(executionSteps, activeStepIndex, activeInstanceId, failedLogviewUrl, e.getMessage(), System.currentTimeMillis());
                }
                persistTaskExecutionState(taskId, "failed", executionSteps, activeInstanceId, failedLogviewUrl, combinedSql, e.getMessage());
                log.error("Error executing task {}: {}", taskId, e.getMessage());
            }
        }, monitorExecutor).exceptionally(ex -> {
            // Runs only when the async body itself throws. That can be an exception raised while
            // recording a failure in the catch above, or an Error, which catch Exception does not
            // take. The steps are persisted as they were when the body stopped.
            log.error("Unexpected error in task execution monitor for {}: {}", taskId, ex.getMessage(), ex);
            try {
                persistTaskExecutionState(taskId, "failed", executionSteps, null, null, combinedSql, "内部执行错误: " + ex.getMessage());
            } catch (Exception persistError) {
                log.error("Failed to persist failure state for task {}: {}", taskId, persistError.getMessage());
            }
            return null;
        });
    }

    /**
     * Blocks until the ODPS instance ends successfully, and otherwise throws a RuntimeException
     * carrying the most specific message available.
     */
    private void waitForInstanceSuccess(Odps odps, String instanceId) {
        // 14,400,000 ms is 240 minutes, or four hours. With a 5-second poll interval this allows
        // roughly 2,880 status checks.
        long timeoutMs = 14400000L;
        try {
            Instance instance = odps.instances().get(instanceId);
            long startTime = System.currentTimeMillis();

            // The timeout is checked only between sleeps, so the actual wait can run past four
            // hours by up to one poll interval plus the time the status call takes.
            while (!instance.isTerminated()) {
                if (System.currentTimeMillis() - startTime > timeoutMs) {
                    throw new RuntimeException("Instance " + instanceId + " 执行超时 (超过4小时)");
                }
                Thread.sleep(5000);
            }

            // A terminated but unsuccessful instance throws. The query service's extracted failure
            // text is used when it is non-blank, otherwise a generic message with the instance id.
            if (!instance.isSuccessful()) {
                String failureMessage = "Instance " + instanceId + " 执行失败";
                try {
                    String extracted = queryService.extractFailureMessage(odps, instanceId);
                    if (extracted != null && !extracted.isBlank()) {
                        failureMessage = extracted;
                    }
                } catch (Exception extractError) {
                    log.warn("Failed to extract failure message for {}: {}", instanceId, extractError.getMessage());
                }
                throw new RuntimeException(failureMessage);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into a
            // RuntimeException, so code further up the thread can still see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException("执行被中断", e);
        } catch (RuntimeException e) {
            // Rethrows the timeout and failure exceptions built above unchanged, so the next
            // handler does not wrap them again.
            throw e;
        } catch (Exception e) {
            // Checked exceptions from the status calls get the same failure-message extraction,
            // with the original kept as the cause.
            String failureMessage = e.getMessage();
            try {
                String extracted = queryService.extractFailureMessage(odps, instanceId);
                if (extracted != null && !extracted.isBlank()) {
                    failureMessage = extracted;
                }
            } catch (Exception extractError) {
                log.warn("Failed to extract failure message for {}: {}", instanceId, extractError.getMessage());
            }
            throw new RuntimeException(failureMessage, e);
        }
    }

    /**
     * Returns null without calling the query service when the client or instance id is missing or
     * blank. Otherwise the service's result, or anything it throws, passes straight through.
     */
    private String tryGetLogviewUrl(Odps odps, String instanceId) {
        if (odps == null || instanceId == null || instanceId.isBlank()) {
            return null;
        }
        return queryService.generateLogviewUrl(odps, instanceId);
    }

    /**
     * Re-reads the stored task so the monitor writes onto the latest version rather than onto a
     * stale object from publish. If the task was deleted meanwhile, nothing is saved.
     */
    private void persistTaskExecutionState(
            String taskId,
            String status,
            List<MixComputeExecutionStepDto> executionSteps,
            String latestInstanceId,
            String latestLogviewUrl,
            String latestSql,
            String latestError) {
        MixComputeTaskDto latestTask = taskRepository.findById(taskId).orElse(null);
        if (latestTask == null) {
            return;
        }
        latestTask.setStatus(status);
        // A copy is stored because the monitor keeps changing its own list after this save.
        latestTask.setExecutionSteps(cloneExecutionSteps(executionSteps));
        latestTask.setLatestInstanceId(latestInstanceId);
        latestTask.setLatestLogviewUrl(latestLogviewUrl);
        latestTask.setLatestSql(latestSql);
        latestTask.setLatestError(latestError);
        latestTask.setUpdatedAt(System.currentTimeMillis());
        taskRepository.save(latestTask);
    }

    /**
     * Shallow copy into new step objects, so later mark calls on the source do not change stored
     * or returned lists. A null source gives an empty list.
     */
    private List<MixComputeExecutionStepDto> cloneExecutionSteps(List<MixComputeExecutionStepDto> source) {
        List<MixComputeExecutionStepDto> cloned = new ArrayList<>();
        if (source == null) {
            return cloned;
        }
        for (MixComputeExecutionStepDto step : source) {
            MixComputeExecutionStepDto copy = new MixComputeExecutionStepDto();
            copy.setStepIndex(step.getStepIndex());
            copy.setDescription(step.getDescription());
            copy.setSql(step.getSql());
            copy.setStatus(step.getStatus());
            copy.setInstanceId(step.getInstanceId());
            copy.setLogviewUrl(step.getLogviewUrl());
            copy.setError(step.getError());
            copy.setStartedAt(step.getStartedAt());
            copy.setEndedAt(step.getEndedAt());
            cloned.add(copy);
        }
        return cloned;
    }

    /**
     * Clears the error and end time so that a step being run again shows no leftover result from
     * an earlier attempt.
     */
    private void markStepRunning(
            List<MixComputeExecutionStepDto> steps,
            int stepIndex,
            String instanceId,
            String logviewUrl,
            long startedAt) {
        MixComputeExecutionStepDto step = steps.get(stepIndex);
        step.setStatus("running");
        step.setInstanceId(instanceId);
        step.setLogviewUrl(logviewUrl);
        step.setError(null);
        step.setStartedAt(startedAt);
        step.setEndedAt(null);
    }

    /**
     * Keeps the existing logview URL when the new one is null or blank. If the step never recorded
     * a start time, the start is set to the end time, giving a zero-length duration rather than a
     * missing one.
     */
    private void markStepSuccess(
            List<MixComputeExecutionStepDto> steps,
            int stepIndex,
            String instanceId,
            String logviewUrl,
            long endedAt) {
        MixComputeExecutionStepDto step = steps.get(stepIndex);
        step.setStatus("success");
        step.setInstanceId(instanceId);
        if (logviewUrl != null && !logviewUrl.isBlank()) {
            step.setLogviewUrl(logviewUrl);
        }
        step.setError(null);
        if (step.getStartedAt() == null) {
            step.setStartedAt(endedAt);
        }
        step.setEndedAt(endedAt);
    }

    /**
     * Same rules as markStepSuccess: the previous logview URL is kept when none is supplied, and a
     * missing start time is set to the end time.
     */
    private void markStepFailure(
            List<MixComputeExecutionStepDto> steps,
            int stepIndex,
            String instanceId,
            String logviewUrl,
            String error,
            long endedAt) {
        MixComputeExecutionStepDto step = steps.get(stepIndex);
        step.setStatus("failed");
        step.setInstanceId(instanceId);
        if (logviewUrl != null && !logviewUrl.isBlank()) {
            step.setLogviewUrl(logviewUrl);
        }
        step.setError(error);
        if (step.getStartedAt() == null) {
            step.setStartedAt(endedAt);
        }
        step.setEndedAt(endedAt);
    }
}
