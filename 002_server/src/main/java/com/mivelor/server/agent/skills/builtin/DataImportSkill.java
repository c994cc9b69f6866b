/*
 * Exposes one agent skill that sends an action argument to six handlers: preview a file, generate
 * DDL, check table compatibility, submit an import into MaxCompute, poll its progress, or read a
 * text file. Each file-taking action first turns its fileId into a ResolvedFile through
 * resolveFile. That step either locates an upload in a staging directory under the system temp
 * dir, or copies a 'path:' file into that directory under a fresh UUID with a .meta sidecar
 * holding the original name. execute_import goes through resolveFiles instead, which also splits
 * comma lists and expands 'path:' directories, then picks the tabular or blob channel and builds a
 * CreateImportTaskRequest for ImportService. poll_progress reads the stored ImportTask back from
 * the repository, so it is the step that reports the real outcome.
 */
package com.mivelor.server.agent.skills.builtin;

import static com.mivelor.server.agent.skills.SkillArgUtils.asInt;
import static com.mivelor.server.agent.skills.SkillArgUtils.asString;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.Table;
import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.contract.ToolCapability;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.dto.CreateImportTaskRequest;
import com.mivelor.server.dto.GenerateDDLRequest;
import com.mivelor.server.dto.ImportTaskResponse;
import com.mivelor.server.entity.ImportTask;
import com.mivelor.server.filebrowser.LocalPathGuard;
import com.mivelor.server.io.SafeFileIo;
import com.mivelor.server.io.TextFileReadSupport;
import com.mivelor.server.repository.ImportTaskRepository;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.FileParser;
import com.mivelor.server.service.ImportService;
import com.mivelor.server.service.TableValidator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据导入 Agent Skill
 *
 * <p>让 AI Agent 能够读取用户上传的数据文件并导入到 MaxCompute 表：
 * <ul>
 *   <li>preview：预览文件内容</li>
 *   <li>generate_ddl：根据文件内容生成 CREATE TABLE DDL</li>
 *   <li>check_compatibility：检查文件 schema 与目标表兼容性</li>
 *   <li>execute_import：创建导入任务（支持表格和 Blob 两种通道）</li>
 *   <li>poll_progress：查询导入任务进度</li>
 *   <li>read_file：读取文本文件内容</li>
 * </ul>
 *
 * <p>通过 importMode='blob' 或文件中含二进制文件时走 Blob 通道。
 */
public class DataImportSkill implements Skill {

    private static final Logger log = LoggerFactory.getLogger(DataImportSkill.class);

    /**
     * Staging directory shared by uploads and 'path:' copies. resolveFile treats every bare fileId
     * as a name directly inside it, and each staged file's .meta sidecar sits beside it under the
     * same name plus '.meta'.
     */
    private static final String TEMP_STORAGE_DIR =
            System.getProperty("java.io.tmpdir") + "/maxquery-import/";

    /** read_file 单次最多返回的行数 */
    private static final int MAX_READ_LINES = 2000;
    /** read_file 允许读取的最大文件大小（10MB） */
    private static final long MAX_READ_FILE_SIZE = 10 * 1024 * 1024;

    /** 单次导入最多文件数 */
    private static final int MAX_IMPORT_FILES = 200;

    /** 按优先级排序的 BLOB 列名候选（小写匹配） */
    private static final List<String> CONTENT_CANDIDATES =
            List.of("content", "blob_content", "file_content", "data", "blob");
    /**
     * Candidate names for the file-name role, in priority order. pickColumn compares them with
     * lowercased column names, so every entry must stay lowercase to ever match.
     */
    private static final List<String> FILE_NAME_CANDIDATES =
            List.of("file_name", "filename", "original_name", "origin_name", "name");
    /**
     * Candidate names for the MIME-type role. Like the file-name candidates, they are only tried
     * against string-typed columns.
     */
    private static final List<String> MIME_TYPE_CANDIDATES =
            List.of("mime_type", "mimetype", "content_type", "contenttype", "mime");
    /**
     * Candidate names for the size role. deriveBlobMapping only tries these against integer-typed
     * columns (BIGINT, INT, INTEGER), never against strings.
     */
    private static final List<String> FILE_SIZE_CANDIDATES =
            List.of("file_size", "filesize", "content_length", "byte_size", "size");

    /**
     * Collaborators are injected once and never reassigned. The skill keeps no mutable state of
     * its own, so concurrent calls share only the filesystem staging directory.
     */
    private final ImportService importService;
    private final FileParser fileParser;
    private final TableValidator tableValidator;
    private final ImportTaskRepository importTaskRepository;
    private final ConnectionService connectionService;

    public DataImportSkill(
            ImportService importService,
            FileParser fileParser,
            TableValidator tableValidator,
            ImportTaskRepository importTaskRepository,
            ConnectionService connectionService) {
        this.importService = importService;
        this.fileParser = fileParser;
        this.tableValidator = tableValidator;
        this.importTaskRepository = importTaskRepository;
        this.connectionService = connectionService;
    }

    @Override
    public String getName() {
        return "dataImport";
    }

    @Override
    public String getDescription() {
        // The description is the model's only guide to the accepted fileId forms. Keep it in step
        // with resolveFile and resolveFiles, which enforce the same rules: a bare staging ID, a
        // staging absolute path, the 'path:' prefix, comma lists, and non-recursive directory
        // expansion.
        return "Import local data files into MaxCompute tables. "
                + "Supports CSV, Excel, Parquet for structured data and binary files for blob columns.\n\n"
                + "Actions:\n"
                + "- preview: Parse file and return sample data (first 20 rows) with inferred column types. "
                + "Required: fileId. If fileId is 'path:/abs/dir', returns the list of direct child files "
                + "(name/size/type) instead — use this to inspect a folder before execute_import, not to probe whether folder import works.\n"
                + "- generate_ddl: Generate CREATE TABLE DDL from file sample data. Required: fileId, targetTable\n"
                + "- check_compatibility: Check if target table exists and compare schema with file columns. "
                + "Required: fileId, targetTable\n"
                + "- execute_import: Execute data import. "
                + "Required: fileId, targetTable, importMode (new_table|existing_table|blob). "
                + "importMode='blob' means the payload is binary (image/audio/video/pdf/archive/any file): "
                + "the tool creates the four-column table (file_name/mime_type/file_size/content BLOB) when "
                + "it is missing, appends to it when it exists, and never needs a hand-written ddl. "
                + "Tabular payloads (csv/excel/parquet) use new_table (requires ddl from generate_ddl) or existing_table.\n"
                + "- poll_progress: Check import task progress. Required: taskId. "
                + "execute_import only SUBMITS a task; only poll_progress can tell whether the import actually succeeded.\n"
                + "- read_file: Read text file contents for analysis context. Required: fileId\n\n"
                + "fileId can be a server-assigned ID from user attachment upload "
                + "(an absolute path pointing straight at the upload staging dir also works — its last segment IS the ID), "
                + "or 'path:/absolute/path' to read any other file from the local filesystem. "
                + "A bare absolute path pointing anywhere else is REJECTED — it must carry the 'path:' prefix. "
                + "For binary imports fileId also accepts a comma-separated list, "
                + "and 'path:/absolute/dir' imports every file directly inside that directory in one task.";
    }

    @Override
    public SkillParameter[] getParameters() {
        // Only action is marked required in the schema. Each handler checks the parameters it
        // actually needs and returns a failure that names the missing one, so the schema stays
        // loose while the checks stay per action.
        return new SkillParameter[]{
                SkillParameter.enumeration("action", "Operation to perform", true,
                        List.of("preview", "generate_ddl", "check_compatibility",
                                "execute_import", "poll_progress", "read_file")),
                SkillParameter.string("fileId", "File ID from user attachment upload "
                        + "(an absolute path into the upload staging dir is accepted too). "
                        + "Any other local file MUST be prefixed as 'path:/absolute/path' — a bare absolute path is rejected. "
                        + "For binary imports: a comma-separated list of either form, "
                        + "or 'path:/absolute/dir' to take every file directly inside that directory", false),
                SkillParameter.string("targetProject", "Target MaxCompute project (defaults to session's active project)", false),
                SkillParameter.string("targetTable", "Target table name (required for generate_ddl, check_compatibility, execute_import)", false),
                SkillParameter.enumeration("importMode", "Import mode (required for execute_import)", false,
                        List.of("new_table", "existing_table", "blob")),
                SkillParameter.string("ddl", "CREATE TABLE DDL statement (required when importMode=new_table)", false),
                SkillParameter.string("taskId", "Import task ID (required for poll_progress)", false),
                SkillParameter.string("partitionInfo", "Partition spec, e.g. dt=2024-01-01 (optional for execute_import)", false),
                // read_file 参数：支持大文件分段读取
                SkillParameter.number("offset", "Start reading from this line, 0-based (for read_file, default 0)", false),
                SkillParameter.number("limit", "Max lines to return (for read_file, default 2000)", false)
        };
    }

    @Override
    public Set<ToolCapability> getRequiredCapabilities() {
        return Set.of(ToolCapability.DATA_IMPORT);
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // A missing or non-string action becomes null through the default, so it reaches the
        // explicit failure below instead of the switch.
        String action = asString(args.get("action"), null);
        if (action == null || action.isBlank()) {
            return SkillResult.failure("action parameter is required");
        }

        // Any exception escaping a handler becomes a failure result carrying its message, so the
        // agent gets a SkillResult rather than a thrown exception. Handlers still catch their own
        // expected errors to attach action-specific hints.
        try {
            return switch (action) {
                case "preview" -> executePreview(args, context);
                case "generate_ddl" -> executeGenerateDDL(args, context);
                case "check_compatibility" -> executeCheckCompatibility(args, context);
                case "execute_import" -> executeImport(args, context);
                // poll_progress and read_file take no context. They depend only on the repository
                // and the filesystem, so they work without an active connection or project.
                case "poll_progress" -> executePollProgress(args);
                case "read_file" -> executeReadFile(args);
                default -> SkillResult.failure("Unknown action: " + action
                        + ". Use: preview, generate_ddl, check_compatibility, execute_import, poll_progress, read_file");
            };
        } catch (Exception e) {
            log.error("[DataImportSkill] action={} failed", action, e);
            return SkillResult.failure("Import operation failed: " + e.getMessage());
        }
    }

    // ─── 预览 ────────────────────────────────────────────

    private SkillResult executePreview(Map<String, Object> args, AgentContext context) {
        String fileId = asString(args.get("fileId"), null);
        if (fileId == null) return SkillResult.failure("fileId is required for preview");

        // Directory: preview lists the direct child files (no recursion); execute_import
        // expands the same directory the same way, so the preview answers "what will an
        // import of this path actually read" instead of rejecting a valid import target
        Path dir = resolveAsDirectoryOrNull(fileId);
        // The directory check must come before resolveFile. resolveFile answers a 'path:'
        // directory with an error, which would turn a valid folder target into a failed preview.
        if (dir != null) {
            return previewDirectory(dir);
        }

        // For a 'path:' file this copies the source into staging before previewing, so the
        // returned fileId is the staged UUID.
        ResolvedFile resolved = resolveFile(fileId);
        if (resolved.error() != null) return SkillResult.failure(resolved.error());

        // 二进制文件：只返回元数据，不尝试 fileParser
        if (isBinaryFile(resolved.fileName())) {
            // If the file cannot be stat'ed, size stays 0 and the metadata preview still succeeds.
            // Binary files never reach fileParser.
            long size = 0;
            try { size = Files.size(resolved.path()); } catch (IOException ignored) {}
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("fileName", resolved.fileName());
            meta.put("fileSize", size);
            meta.put("fileType", detectFileType(resolved.fileName()));
            meta.put("isBinary", true);
            meta.put("note", "Binary file — cannot display tabular preview. Use importMode='blob' for import.");
            return SkillResult.success("Binary file detected: " + resolved.fileName(), meta);
        }

        try {
            // The code below relies on parseAndSampleFile returning row 0 as the header and later
            // rows as samples. A null or empty list is treated as an unreadable file.
            List<List<Object>> sampleData = fileParser.parseAndSampleFile(resolved.path(), resolved.fileName());
            if (sampleData == null || sampleData.isEmpty()) {
                return SkillResult.failure("File is empty or format not recognized: " + resolved.fileName());
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("fileName", resolved.fileName());
            result.put("fileId", resolved.effectiveFileId());
            // This counts sample rows only, not rows in the whole file. For example, 21 returned
            // rows report 20.
            result.put("rowCount", sampleData.size() - 1); // 除去表头
            result.put("columnCount", sampleData.get(0).size());

            // Build compact table preview string
            StringBuilder table = new StringBuilder();
            List<Object> headers = sampleData.get(0);
            // Header cells go through String.valueOf, so a null header prints as the text null.
            // Null data cells below are rendered as empty strings.
            table.append("| ").append(String.join(" | ", headers.stream().map(String::valueOf).toList())).append(" |\n");
            // The separator row has one '---' per header, which keeps the markdown table aligned
            // with however many columns the header has.
            table.append("| ").append(String.join(" | ", headers.stream().map(h -> "---").toList())).append(" |\n");
            // The table shows at most 10 data rows, indices 1 through 10. For example, 25 sample
            // rows give a size of 26: rows 1 to 10 print, and the footer reports 26 - 11 = 15
            // more.
            for (int i = 1; i < Math.min(sampleData.size(), 11); i++) {
                List<Object> row = sampleData.get(i);
                table.append("| ").append(String.join(" | ", row.stream().map(v -> v == null ? "" : String.valueOf(v)).toList())).append(" |\n");
            }
            if (sampleData.size() > 11) {
                table.append("... (").append(sampleData.size() - 11).append(" more sample rows)\n");
            }
            result.put("sampleTable", table.toString());
            // The full sample goes into the result next to the truncated table, so the model can
            // still inspect every sampled row.
            result.put("sampleData", sampleData); // Full sample for LLM analysis

            return SkillResult.success("File preview: " + resolved.fileName()
                    + " (" + (sampleData.size() - 1) + " sample rows, " + sampleData.get(0).size() + " columns)", result);
        } catch (Exception e) {
            // The conversion hint only appears for extensions outside the four parseable ones. For
            // csv, xlsx, xls and parquet, the parse error is reported on its own.
            String hint = "";
            String ext = getExtension(resolved.fileName());
            if (!Set.of("csv", "xlsx", "xls", "parquet").contains(ext)) {
                hint = "\nHint: Unsupported file format '." + ext + "'. "
                        + "Consider using executeCommand with Python to convert the file to CSV format first, then retry preview.";
            }
            return SkillResult.failure("Failed to preview file: " + e.getMessage() + hint);
        }
    }

    // ─── DDL 生成 ─────────────────────────────────────────

    private SkillResult executeGenerateDDL(Map<String, Object> args, AgentContext context) {
        String fileId = asString(args.get("fileId"), null);
        String targetTable = asString(args.get("targetTable"), null);
        if (fileId == null) return SkillResult.failure("fileId is required for generate_ddl");
        if (targetTable == null) return SkillResult.failure("targetTable is required for generate_ddl");

        ResolvedFile resolved = resolveFile(fileId);
        if (resolved.error() != null) return SkillResult.failure(resolved.error());

        // Validate table name before generating DDL
        try {
            // The name is validated in its trimmed lowercase form. The same form is passed to
            // generateDDL, so validation and the generated statement agree on the name.
            tableValidator.validateTableNameFormat(targetTable.trim().toLowerCase(Locale.ROOT));
        } catch (Exception e) {
            return SkillResult.failure("Invalid table name: " + e.getMessage());
        }

        try {
            List<List<Object>> sampleData = fileParser.parseAndSampleFile(resolved.path(), resolved.fileName());
            if (sampleData == null || sampleData.isEmpty()) {
                return SkillResult.failure("Cannot generate DDL: file is empty or unreadable");
            }

            GenerateDDLRequest ddlRequest = new GenerateDDLRequest();
            ddlRequest.setFileName(resolved.fileName());
            ddlRequest.setSampleData(sampleData);
            ddlRequest.setTargetTable(targetTable.trim().toLowerCase(Locale.ROOT));

            // ImportService builds the DDL from the sample rows and file name. This method only
            // packages the returned text with the column count taken from the header row.
            String ddl = importService.generateDDL(ddlRequest);

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("ddl", ddl);
            // The echoed targetTable is the argument as given, while the DDL text uses the trimmed
            // lowercase name.
            result.put("targetTable", targetTable);
            result.put("columnCount", sampleData.get(0).size());
            return SkillResult.success("Generated DDL for table " + targetTable, result);
        } catch (Exception e) {
            return SkillResult.failure("DDL generation failed: " + e.getMessage());
        }
    }

    // ─── 兼容性检查 ──────────────────────────────────────

    private SkillResult executeCheckCompatibility(Map<String, Object> args, AgentContext context) {
        // fileId is optional here. Without it, only the table's existence and schema are reported.
        String fileId = asString(args.get("fileId"), null);
        String targetTable = asString(args.get("targetTable"), null);
        String targetProject = asString(args.get("targetProject"), null);
        if (targetTable == null) return SkillResult.failure("targetTable is required for check_compatibility");

        String connectionId = context.getConnectionId();
        if (connectionId == null) return SkillResult.failure("No active connection. Please select a connection first.");

        // An explicit targetProject wins over the session's project. If neither is present, the
        // check fails before any remote call.
        String project = targetProject != null ? targetProject : context.getProjectName();
        if (project == null) return SkillResult.failure("No project specified or active.");

        try {
            // Here the table name is passed as given, without the trimming and lowercasing that
            // execute_import applies.
            boolean exists = tableValidator.checkTableExists(project, targetTable, connectionId);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("tableExists", exists);
            result.put("targetProject", project);
            result.put("targetTable", targetTable);

            if (exists) {
                // 返回目标表 schema
                try {
                    // The schema is fetched through the ODPS client. reload loads the table's
                    // metadata from the service before getSchema is read.
                    Odps odps = connectionService.getClient(connectionId);
                    Table table = odps.tables().get(project, targetTable);
                    table.reload();
                    List<Column> columns = table.getSchema().getColumns();
                    List<Map<String, String>> schemaInfo = new ArrayList<>();
                    for (var col : columns) {
                        // Map.of rejects null values, so a null column comment is replaced with an
                        // empty string.
                        schemaInfo.add(Map.of(
                                "name", col.getName(),
                                "type", col.getTypeInfo().getTypeName(),
                                "comment", col.getComment() != null ? col.getComment() : ""));
                    }
                    result.put("tableSchema", schemaInfo);
                    result.put("columnCount", columns.size());

                    // 如果有 fileId，比较文件列与表列数量
                    if (fileId != null) {
                        // For a 'path:' fileId this resolve also copies the file into staging, as
                        // every resolveFile call does.
                        ResolvedFile resolved = resolveFile(fileId);
                        if (resolved.error() == null) {
                            try {
                                List<List<Object>> sample = fileParser.parseAndSampleFile(resolved.path(), resolved.fileName());
                                if (sample != null && !sample.isEmpty()) {
                                    List<Object> fileHeaders = sample.get(0);
                                    result.put("fileColumnCount", fileHeaders.size());
                                    result.put("fileColumns", fileHeaders.stream().map(String::valueOf).toList());
                                    // Only column counts are compared; names and types are not
                                    // matched. For example, a 5-column file against a 4-column
                                    // table gives columnCountMatch=false and a warning naming both
                                    // counts.
                                    boolean columnCountMatch = fileHeaders.size() == columns.size();
                                    result.put("columnCountMatch", columnCountMatch);
                                    if (!columnCountMatch) {
                                        result.put("compatibilityWarning",
                                                "File has " + fileHeaders.size() + " columns but table has " + columns.size());
                                    }
                                }
                            } catch (Exception e) {
                                result.put("fileParseWarning", "Could not parse file for comparison: " + e.getMessage());
                            }
                        }
                    }
                } catch (Exception e) {
                    // A schema fetch failure still ends in success, because existence was already
                    // confirmed. The warning key tells the caller the schema part is missing.
                    result.put("schemaFetchWarning", "Table exists but schema fetch failed: " + e.getMessage());
                }

                return SkillResult.success(
                        "Table " + project + "." + targetTable + " exists.", result);
            } else {
                // A missing table is not an error. The result steers the model to generate_ddl
                // followed by a new_table import.
                return SkillResult.success(
                        "Table " + project + "." + targetTable + " does not exist. "
                        + "Use generate_ddl to create a DDL, then execute_import with importMode='new_table'.", result);
            }
        } catch (Exception e) {
            return SkillResult.failure("Compatibility check failed: " + e.getMessage());
        }
    }

    // ─── 导入执行 ─────────────────────────────────────────

    private SkillResult executeImport(Map<String, Object> args, AgentContext context) {
        String fileId = asString(args.get("fileId"), null);
        String targetTable = asString(args.get("targetTable"), null);
        String importMode = asString(args.get("importMode"), null);
        String ddl = asString(args.get("ddl"), null);
        String targetProject = asString(args.get("targetProject"), null);
        String partitionInfo = asString(args.get("partitionInfo"), null);

        if (fileId == null) return SkillResult.failure("fileId is required for execute_import");
        if (targetTable == null) return SkillResult.failure("targetTable is required for execute_import");
        // importMode is validated only for presence. Any value other than blob is used directly as
        // the table strategy below.
        if (importMode == null) return SkillResult.failure("importMode is required for execute_import (new_table, existing_table, or blob)");

        String connectionId = context.getConnectionId();
        if (connectionId == null) return SkillResult.failure("No active connection. Please select a connection first.");

        String project = targetProject != null ? targetProject : context.getProjectName();
        if (project == null) return SkillResult.failure("No project specified or active.");

        // resolveFiles accepts comma lists and directories in every mode. The tabular one-file
        // rule is enforced further down, after the channel is known.
        ResolvedFiles resolved = resolveFiles(fileId);
        if (resolved.error() != null) return SkillResult.failure(resolved.error());

        // The table check, the DDL rendering and the request all use this trimmed lowercase name.
        String normalizedTable = targetTable.trim().toLowerCase(Locale.ROOT);

        // 「带二进制的文件集」走 Blob 通道：tabular 通道只接收单个文件（见下方单文件守卫）
        boolean blobContent = "blob".equals(importMode) || resolved.hasBinary();

        boolean tableExists;
        try {
            // Existence is checked before any task is created, so mode/table mismatches fail with
            // a specific message. An error from the check aborts the import.
            tableExists = tableValidator.checkTableExists(project, normalizedTable, connectionId);
        } catch (Exception e) {
            return SkillResult.failure("Failed to check target table " + project + "." + normalizedTable
                    + ": " + e.getMessage());
        }
        // Blob 路径不需要调用方挑导入模式：表不存在就自动建表，
        // 已存在就按它的 schema 推导列映射后写入。
        String tableStrategy = "blob".equals(importMode)
                ? (tableExists ? "existing_table" : "new_table") : importMode;
        // With importMode=blob the strategy was derived from tableExists, so neither guard can
        // fire for it. They only catch new_table on an existing table and existing_table on a
        // missing one.
        if ("new_table".equals(tableStrategy) && tableExists) {
            return SkillResult.failure("Table " + project + "." + normalizedTable + " already exists. "
                    + "Use importMode='existing_table' to append, or choose a different table name.");
        }
        // The advice depends on blobContent: binary payloads are steered to blob mode, tabular
        // ones to generate_ddl and then new_table.
        if ("existing_table".equals(tableStrategy) && !tableExists) {
            return SkillResult.failure("Table " + project + "." + normalizedTable + " does not exist. "
                    + (blobContent
                            ? "Re-run with importMode='blob' and the tool will create it automatically."
                            : "Use generate_ddl, then execute_import with importMode='new_table'."));
        }

        // blobContent can also be true when importMode is new_table or existing_table, as long as
        // any resolved file has a binary extension. tableStrategy then keeps the caller's mode,
        // but the blob mapping and channel are used.
        Map<String, String> blobMapping = null;
        if (blobContent) {
            try {
                // For a new blob table, the default four-column mapping is used. Without a caller
                // ddl, the DDL is rendered from that same mapping so the column names agree. A
                // caller-supplied ddl is kept as is, and the mapping stays the default.
                if ("new_table".equals(tableStrategy)) {
                    blobMapping = defaultBlobMapping();
                    if (ddl == null || ddl.isBlank()) {
                        ddl = buildBlobDdl(normalizedTable, blobMapping);
                    }
                } else {
                    // For an existing table, the mapping comes from the live schema.
                    // resolveExistingBlobMapping throws IllegalStateException when the schema
                    // cannot be read or has no content column, and the catch turns that into the
                    // failure text.
                    blobMapping = resolveExistingBlobMapping(connectionId, project, normalizedTable);
                }
            } catch (IllegalStateException e) {
                return SkillResult.failure(e.getMessage());
            }
        } else {
            // The tabular new_table path needs the DDL from the caller, because only the blob path
            // can render one itself.
            if ("new_table".equals(tableStrategy) && (ddl == null || ddl.isBlank())) {
                return SkillResult.failure("ddl is required when importMode='new_table'. "
                        + "Use generate_ddl first to create the DDL statement.");
            }
            // The tabular channel imports one file per task. A directory or comma list made only
            // of tabular files stops here with its file count.
            if (resolved.files().size() > 1) {
                return SkillResult.failure("Tabular import takes one file per task, got "
                        + resolved.files().size() + ". Submit one execute_import per file.");
            }
        }

        // primary is the first file in the sorted or listed order. Its ID and name label the task,
        // while totalSize sums every file's size.
        ResolvedFile primary = resolved.files().get(0);
        try {
            CreateImportTaskRequest request = new CreateImportTaskRequest();
            request.setFileId(primary.effectiveFileId());
            request.setFileName(primary.fileName());
            request.setFileSize(resolved.totalSize());
            // 通道由 fileType 决定
            request.setFileType(blobContent ? "blob" : detectFileType(primary.fileName()));
            request.setTargetProject(project);
            request.setTargetTable(normalizedTable);
            request.setImportMode(tableStrategy);
            request.setConnectionId(connectionId);
            if (ddl != null) request.setDdl(ddl);
            // Blob requests carry every staged ID plus the column mapping. partitionInfo is only
            // forwarded on the tabular path, so it has no effect on blob imports.
            if (blobContent) {
                // Blob 通道传入全部文件 ID（单个文件也一样）
                request.setFileIds(resolved.files().stream()
                        .map(ResolvedFile::effectiveFileId).toList());
                request.setBlobMapping(blobMapping);
            } else if (partitionInfo != null) {
                request.setPartitionInfo(partitionInfo);
            }

            // createImportTask only registers the task. The returned status is its starting state,
            // not the import result.
            ImportTaskResponse response = importService.createImportTask(request);

            String channel = blobContent ? "client-blob" : "client-tabular";
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("taskId", response.getId());
            // taskId and importTaskId carry the same value.
            result.put("importTaskId", response.getId());
            result.put("taskName", primary.fileName());
            result.put("status", response.getStatus());
            result.put("targetTable", project + "." + normalizedTable);
            // Both the requested importMode and the derived tableStrategy are reported, because in
            // blob mode they differ (blob versus new_table or existing_table).
            result.put("importMode", importMode);
            result.put("tableStrategy", tableStrategy);
            result.put("channel", channel);
            result.put("fileCount", resolved.files().size());
            if (blobMapping != null) {
                result.put("blobMapping", blobMapping);
            }
            result.put("label", "查看导入日志: " + primary.fileName());
            result.put("note", "Task SUBMITTED — this is not yet a successful import. Call poll_progress with taskId "
                    + "until status is completed or failed, and when reporting the outcome name the channel that "
                    + "actually succeeded (" + channel + " here) instead of merging it with any SQL fallback.");

            return SkillResult.success("Import task submitted via " + channel
                    + " (" + resolved.files().size() + " file(s)): " + response.getId(), result);
        } catch (Exception e) {
            // Task-creation errors are classified by message text. 'already exists' and the
            // permission markers get targeted advice, anything else is passed through, and a null
            // message skips both checks.
            String msg = e.getMessage();
            if (msg != null && msg.contains("already exists")) {
                return SkillResult.failure("Table already exists. Use importMode='existing_table' instead, "
                        + "or choose a different table name.");
            }
            if (msg != null && (msg.contains("AccessDenied") || msg.contains("NoPermission"))) {
                return SkillResult.failure("Permission denied: " + msg
                        + ". Check your connection credentials.");
            }
            return SkillResult.failure("Import task creation failed: " + msg);
        }
    }

    // ─── 进度查询 ─────────────────────────────────────────

    private SkillResult executePollProgress(Map<String, Object> args) {
        String taskId = asString(args.get("taskId"), null);
        if (taskId == null) return SkillResult.failure("taskId is required for poll_progress");

        // Tasks are looked up only by ID in the repository. Nothing here checks that the task
        // belongs to the current session or connection.
        Optional<ImportTask> taskOpt = importTaskRepository.findById(taskId);
        if (taskOpt.isEmpty()) return SkillResult.failure("Import task not found: " + taskId);

        ImportTask task = taskOpt.get();
        // The channel is inferred from the stored fileType, which executeImport set to 'blob' for
        // every blob submission.
        boolean blobChannel = "blob".equals(task.getFileType());
        String channel = blobChannel ? "client-blob" : "client-tabular";

        // 已完成的任务若带 error_message，视为部分失败，
        // 所以完成状态下要结合它才能如实报告
        String errorMessage = task.getErrorMessage();
        boolean hasError = errorMessage != null && !errorMessage.isEmpty();
        // For example, status completed with an errorMessage reports partialFailure. Status failed
        // with the same message reports errorMessage. A completed task with no message is a plain
        // success.
        boolean partial = "completed".equals(task.getStatus()) && hasError;

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("taskId", task.getId());
        result.put("importTaskId", task.getId());
        result.put("taskName", task.getFileName());
        result.put("status", task.getStatus());
        result.put("progress", task.getProgress());
        result.put("fileName", task.getFileName());
        result.put("targetTable", task.getTargetProject() + "." + task.getTargetTable());
        result.put("channel", channel);
        result.put("label", "查看导入日志: " + task.getFileName());

        if (hasError) {
            // 部分失败时明确标注，避免回复把"单个文件失败"说成"整体失败"
            result.put(partial ? "partialFailure" : "errorMessage", errorMessage);
        }

        // 返回日志末尾
        if (task.getImportLog() != null && !task.getImportLog().isEmpty()) {
            String logStr = task.getImportLog();
            // Keeps only the last 500 characters of the log, prefixed with '...'. For example, a
            // 1200-character log returns characters 700 onward.
            if (logStr.length() > 500) logStr = "..." + logStr.substring(logStr.length() - 500);
            result.put("importLog", logStr);
        }

        // Several in-flight status values share one progress message. Any status outside the
        // listed ones falls to the default and is echoed raw.
        String statusMsg = switch (task.getStatus()) {
            case "pending" -> "Import task is pending...";
            case "running", "importing", "uploading", "creating_table" ->
                    "Import in progress via " + channel + ": " + task.getProgress() + "%";
            case "completed" -> partial
                    ? "Import PARTIALLY completed via " + channel + " — " + errorMessage
                            + ". Report the per-file counts, not a plain success."
                    : "Import completed successfully via " + channel + ".";
            // A failed task with no stored message is reported as unknown error, so the message
            // always names the channel.
            case "failed" -> "Import failed via " + channel + ": "
                    + (hasError ? errorMessage : "unknown error")
                    + ". Do not describe any SQL fallback as this channel succeeding.";
            default -> "Status: " + task.getStatus();
        };

        return SkillResult.success(statusMsg, result);
    }

    // ─── 文件读取 ─────────────────────────────────────────

    /**
     * 读取文本文件内容
     *
     * <p>支持 fileId（服务端上传 ID）和 "path:/absolute/path"（磁盘绝对路径）两种解析方式。
     * 默认最多返回 2000 行，超出部分提示使用 offset 继续读取。
     */
    private SkillResult executeReadFile(Map<String, Object> args) {
        String fileId = asString(args.get("fileId"), null);
        if (fileId == null) return SkillResult.failure("fileId is required for read_file");

        // A 'path:' file is copied into staging here before being read, so even read-only access
        // creates a staged copy.
        ResolvedFile resolved = resolveFile(fileId);
        if (resolved.error() != null) return SkillResult.failure(resolved.error());

        // 二进制文件不支持文本读取
        if (isBinaryFile(resolved.fileName())) {
            return SkillResult.failure(
                    "Cannot read binary file as text: " + resolved.fileName()
                    + ". Use preview action for binary file metadata.");
        }

        // offset + limit 分段读取（编码兜底与截断委托给公共读取器）
        int offset = asInt(args.get("offset"), 0);
        // limit is capped at MAX_READ_LINES. For example, limit=5000 becomes 2000, and a missing
        // limit is 2000. offset is passed through without clamping.
        int limit = Math.min(asInt(args.get("limit"), MAX_READ_LINES), MAX_READ_LINES);

        // TextFileReadSupport applies the size cap and the encoding fallback. It returns the line
        // window, the total line count, the encoding used and a truncation note.
        TextFileReadSupport.ReadOutcome outcome = TextFileReadSupport.readLines(
                resolved.path(), offset, limit, MAX_READ_FILE_SIZE);
        if (outcome.error() != null) {
            return SkillResult.failure(outcome.error());
        }

        int totalLines = outcome.totalLines();
        // An offset at or past the end is a success with no content. For example, offset 100 on a
        // 40-line file reports the 40 lines and stops.
        if (offset >= totalLines) {
            return SkillResult.success("File has " + totalLines + " lines. Offset " + offset + " is past end.");
        }

        StringBuilder sb = new StringBuilder();
        for (String line : outcome.lines()) sb.append(line).append("\n");
        // The truncation note is appended only when lines remain after the window, so the model
        // knows to call again with a larger offset.
        if (outcome.remainingLines() > 0) {
            sb.append("\n").append(outcome.truncationNote());
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("fileName", resolved.fileName());
        result.put("encoding", outcome.encoding());
        result.put("totalLines", totalLines);
        result.put("readFrom", offset);
        result.put("readTo", outcome.windowEnd());
        result.put("content", sb.toString());

        // Any encoding other than UTF-8 is named in the summary message.
        boolean gbkFallback = !"UTF-8".equals(outcome.encoding());
        // The line count is windowEnd minus offset. For example, offset 2000 with windowEnd 4000
        // reports 2000 lines.
        return SkillResult.success("Read " + (outcome.windowEnd() - offset) + " lines from " + resolved.fileName()
                + (gbkFallback ? " (" + outcome.encoding() + " encoding)" : ""), result);
    }

    // ─── 内部工具方法 ─────────────────────────────────────

    /** resolveFile 的解析结果（成功时 effectiveFileId 为存放在上传暂存目录的 ID，可用于 import） */
    private record ResolvedFile(Path path, String fileName, String effectiveFileId, String error) {
        /**
         * Error-only constructor. A failed result has null path, name and ID, so callers must test
         * error() before using any other component.
         */
        ResolvedFile(String error) { this(null, null, null, error); }
    }

    /**
     * 多文件解析结果（支持逗号分隔的多个 fileId，一次任务提交）
     */
    private record ResolvedFiles(List<ResolvedFile> files, long totalSize, boolean hasBinary, String error) {
        /**
         * Failure form with an empty file list and zero size. Callers check error() first, because
         * files().get(0) would throw on it.
         */
        ResolvedFiles(String error) { this(List.of(), 0, false, error); }
    }

    /**
     * 解析 fileIdSpec 为多个文件。支持单个 fileId 或逗号分隔的多个 fileId；
     * 单个解析失败即整体失败（fail-fast，避免部分文件默默缺失）。
     *
     * <p>"path:" 后跟目录是批量快捷方式：展开该目录的直接子文件（不递归），
     * 每个展开结果再走 resolveFile 处理，与 preview(folder) 的列举结果一致。
     */
    private ResolvedFiles resolveFiles(String fileIdSpec) {
        if (fileIdSpec == null || fileIdSpec.isBlank()) {
            return new ResolvedFiles("fileId is required");
        }
        List<String> specs = new ArrayList<>();
        // Each comma-separated part is trimmed and blank parts are dropped. For example, 'a,,b '
        // yields two specs.
        for (String part : fileIdSpec.split(",")) {
            String spec = part.trim();
            if (spec.isEmpty()) continue;
            if (spec.startsWith("path:")) {
                // 敏感路径在列举目录之前直接拒绝
                String pathStr0 = spec.substring(5).trim();
                if (!pathStr0.isEmpty() && LocalPathGuard.isSensitiveForAiPath(pathStr0)) {
                    return new ResolvedFiles("Access denied: " + pathStr0
                            + " is in a sensitive location or matches a sensitive file pattern "
                            + "(credentials, secrets, or a system area) and cannot be read or imported. "
                            + "Choose a regular data file instead.");
                }
                Path path = pathStr0.isEmpty() ? null : Paths.get(pathStr0);
                // Only an absolute, existing directory expands here. A 'path:' file or relative
                // path stays one spec, and resolveFile reports its error.
                if (path != null && path.isAbsolute() && Files.isDirectory(path)) {
                    List<String> children = new ArrayList<>();
                    try (Stream<Path> stream = Files.list(path)) {
                        // Takes direct regular files only, skips hidden dot-files, and sorts by
                        // path. The import order is therefore stable and matches the listing from
                        // previewDirectory.
                        stream
                                .filter(Files::isRegularFile)
                                .filter(p -> !p.getFileName().toString().startsWith("."))
                                .sorted()
                                .forEach(p -> children.add("path:" + p));
                    } catch (IOException e) {
                        return new ResolvedFiles("Failed to list directory " + pathStr0 + ": " + e.getMessage());
                    }
                    if (children.isEmpty()) {
                        return new ResolvedFiles("Directory has no importable files directly inside it: " + pathStr0);
                    }
                    // Expanded children replace the directory spec. Each one still passes through
                    // resolveFile, including its check for sensitive file names.
                    specs.addAll(children);
                    continue;
                }
            }
            specs.add(spec);
        }
        // A spec made only of commas and blanks ends here.
        if (specs.isEmpty()) return new ResolvedFiles("fileId is required");
        // The cap counts specs after expansion. For example, a directory with 250 files fails even
        // when given as a single spec.
        if (specs.size() > MAX_IMPORT_FILES) {
            return new ResolvedFiles("Too many files for one import task: " + specs.size()
                    + " (max " + MAX_IMPORT_FILES + "). Split into several execute_import calls.");
        }
        List<ResolvedFile> files = new ArrayList<>();
        boolean hasBinary = false;
        long totalSize = 0;
        // Specs are resolved in order, and the first error aborts the whole set. Any 'path:' specs
        // resolved before it have already been copied into staging.
        for (String spec : specs) {
            ResolvedFile resolved = resolveFile(spec);
            if (resolved.error() != null) {
                return new ResolvedFiles(resolved.error());
            }
            files.add(resolved);
            hasBinary = hasBinary || isBinaryFile(resolved.fileName());
            // A size read failure adds nothing, so totalSize can be lower than the real total.
            try { totalSize += Files.size(resolved.path()); } catch (IOException ignored) {}
        }
        return new ResolvedFiles(files, totalSize, hasBinary, null);
    }

    // ─── new_table blob mapping 默认值 / DDL 自动建表 ──────────────
    // 建表由工具完成：LLM 不必手写 DDL。
    // 建表和 Blob 写入共用同一套默认映射 —— 表是这个工具自己建的，自然对得上。

    /** new_table 新建的四列 blob 表的默认列映射（与 buildBlobDdl 生成的列名一一对应） */
    private static Map<String, String> defaultBlobMapping() {
        // The keys are the ones CreateImportTaskRequest's blob mapping carries. The values are the
        // exact column names buildBlobDdl renders from this same map.
        Map<String, String> mapping = new LinkedHashMap<>();
        mapping.put("contentColumn", "content");
        mapping.put("fileNameColumn", "file_name");
        mapping.put("mimeTypeColumn", "mime_type");
        mapping.put("fileSizeColumn", "file_size");
        return mapping;
    }

    /** 渲染 blob 四列表的建表 DDL，列名取自传入的映射 */
    static String buildBlobDdl(String tableName, Map<String, String> mapping) {
        // Column order in the DDL is fixed as name, MIME type, size, content; only the names come
        // from the mapping. For example, the default mapping renders file_name STRING, mime_type
        // STRING, file_size BIGINT, content BLOB.
        List<String> fields = new ArrayList<>();
        fields.add("  " + mapping.get("fileNameColumn") + " STRING COMMENT '原始文件名'");
        fields.add("  " + mapping.get("mimeTypeColumn") + " STRING COMMENT 'MIME 类型'");
        fields.add("  " + mapping.get("fileSizeColumn") + " BIGINT COMMENT '文件大小(字节)'");
        fields.add("  " + mapping.get("contentColumn") + " BLOB COMMENT '文件内容'");
        // tableName is inserted verbatim. executeImport passes the trimmed lowercase name that was
        // already checked for existence.
        return "CREATE TABLE " + tableName + " (\n"
                + String.join(",\n", fields) + "\n"
                + ")\ntblproperties('table.format.version'='2');";
    }

    /**
     * 已存在表的映射推导。表没有 BLOB 列就没有东西能接收文件内容——这不是推断问题，
     * 是前提问题（传进来的是张 tabular 表），必须在提交任务之前就拦住并说清楚。
     */
    private Map<String, String> resolveExistingBlobMapping(String connectionId, String project, String table) {
        // Names and types are gathered as parallel lists, with index i describing the same column
        // in both. deriveBlobMapping expects that shape.
        List<String> names = new ArrayList<>();
        List<String> types = new ArrayList<>();
        try {
            Odps odps = connectionService.getClient(connectionId);
            Table odpsTable = odps.tables().get(project, table);
            odpsTable.reload();
            for (Column column : odpsTable.getSchema().getColumns()) {
                names.add(column.getName());
                types.add(column.getTypeInfo().getTypeName());
            }
        } catch (Exception e) {
            // Read failures are rethrown as IllegalStateException, the only type executeImport's
            // catch around this call turns into a failure message.
            throw new IllegalStateException("Failed to read schema of " + project + "." + table + ": " + e.getMessage(), e);
        }
        Map<String, String> mapping = deriveBlobMapping(names, types);
        // A null mapping means no usable content column. The message lists the table's columns so
        // the model can see why.
        if (mapping == null) {
            throw new IllegalStateException("Table " + project + "." + table
                    + " has no BLOB column to receive file content (columns: "
                    + String.join(", ", names) + "). "
                    + "Pick a table with a BLOB column, or use importMode='blob' with a new "
                    + "table name to let the tool create one.");
        }
        return mapping;
    }

    /**
     * 从表 schema 推导 Blob 列映射。
     * content 定位：优先名为 content/blob/data… 的 BLOB 列，其次唯一的 BLOB 列；
     * file_name/mime_type 按候选名匹配 STRING 列，file_size 按候选名匹配 BIGINT 列，匹配不到则不映射。
     * 找不到 content 列时返回 null（由调用方拦截并说明原因），不猜。
     */
    static Map<String, String> deriveBlobMapping(List<String> columnNames, List<String> columnTypes) {
        // Columns are sorted into three pools by base type. Name matching later only looks inside
        // the pool that fits each role.
        List<String> blobPool = new ArrayList<>();
        List<String> stringPool = new ArrayList<>();
        List<String> bigintPool = new ArrayList<>();
        for (int i = 0; i < columnNames.size(); i++) {
            String name = columnNames.get(i);
            // A missing or null type becomes an empty string and lands in no pool, so that column
            // is never mapped.
            String type = i < columnTypes.size() && columnTypes.get(i) != null
                    ? columnTypes.get(i).toUpperCase(Locale.ROOT) : "";
            // Type parameters are stripped before comparison, so VARCHAR(255) becomes VARCHAR and
            // CHAR(10) becomes CHAR. The paren > 0 test keeps a string starting with '('
            // unchanged.
            int paren = type.indexOf('(');
            String base = paren > 0 ? type.substring(0, paren) : type;
            // BINARY counts as a content column alongside BLOB. STRING, VARCHAR and CHAR-prefixed
            // types feed the name and MIME pools; BIGINT, INT and INTEGER feed the size pool.
            if (base.equals("BLOB") || base.equals("BINARY")) {
                blobPool.add(name);
            } else if (base.equals("STRING") || base.equals("VARCHAR") || base.startsWith("CHAR")) {
                stringPool.add(name);
            } else if (base.equals("BIGINT") || base.equals("INT") || base.equals("INTEGER")) {
                bigintPool.add(name);
            }
        }

        Set<String> taken = new HashSet<>();
        // Content is chosen by candidate name first, then falls back to the only BLOB-type column.
        // For example, columns (payload BLOB, name STRING) map content=payload and fileName=name,
        // while two BLOB columns with unlisted names yield null.
        String content = pickColumn(blobPool, CONTENT_CANDIDATES, taken);
        if (content == null && blobPool.size() == 1) {
            content = blobPool.get(0);
        }
        if (content == null) return null;
        // Every chosen column goes into taken, so later picks skip it and one column never fills
        // two roles.
        taken.add(content);

        Map<String, String> mapping = new LinkedHashMap<>();
        mapping.put("contentColumn", content);
        // Optional roles are filled in the order file name, MIME type, size. An unmatched role is
        // left out of the map rather than mapped to null.
        putMapped(mapping, "fileNameColumn", pickColumn(stringPool, FILE_NAME_CANDIDATES, taken), taken);
        putMapped(mapping, "mimeTypeColumn", pickColumn(stringPool, MIME_TYPE_CANDIDATES, taken), taken);
        putMapped(mapping, "fileSizeColumn", pickColumn(bigintPool, FILE_SIZE_CANDIDATES, taken), taken);
        return mapping;
    }

    /** 按优先级逐个候选名（小写）匹配，跳过已占用列；返回原始大小写的列名 */
    private static String pickColumn(List<String> pool, List<String> candidates, Set<String> taken) {
        // The outer loop over candidates sets the priority. With columns Name and file_name,
        // file_name wins because it comes first among the candidates, even though Name appears
        // first in the table.
        for (String candidate : candidates) {
            for (String column : pool) {
                if (column.toLowerCase(Locale.ROOT).equals(candidate) && !taken.contains(column)) {
                    return column;
                }
            }
        }
        return null;
    }

    private static void putMapped(Map<String, String> mapping, String key, String column, Set<String> taken) {
        // A null column leaves both the map and taken unchanged, which is how optional roles stay
        // absent.
        if (column == null) return;
        mapping.put(key, column);
        taken.add(column);
    }

    /**
     * 目录的只读解析——与 resolveFile() 共用同一套防护（isSensitiveForAiPath）。
     *
     * <p>不复制任何文件：preview 只列子文件。
     *
     * @return 解析后的目录；不是目录 / 敏感路径 / 不合法时返回 null
     */
    private Path resolveAsDirectoryOrNull(String fileId) {
        // Only 'path:' specs can name a directory. Bare IDs and staging paths return null and go
        // through resolveFile.
        if (fileId == null || !fileId.startsWith("path:")) return null;
        String pathStr = fileId.substring(5).trim();
        if (pathStr.isEmpty()) return null;

        // 必须先守卫：敏感目录（凭证/密钥/系统区）不能借"只是看一眼目录"这个由头越权
        if (LocalPathGuard.isSensitiveForAiPath(pathStr)) return null;

        // A sensitive, relative or non-directory path returns null. executePreview then falls
        // through to resolveFile, which reports the concrete error for that path.
        Path path = Paths.get(pathStr);
        if (!path.isAbsolute() || !Files.isDirectory(path)) return null;
        return path;
    }

    /**
     * 目录预览：列出直接子文件（非递归——与 resolveFiles() 的展开语义一致）。
     *
     * <p>含二进制时导入会走 Blob 通道，与 resolveFiles() 里 hasBinary => blobContent 的判断一致。
     */
    private SkillResult previewDirectory(Path dir) {
        // Uses the same filter and sort as the expansion in resolveFiles, so the listing matches
        // what execute_import would take, apart from the per-file sensitive-name check that
        // resolveFile adds.
        List<Path> children = new ArrayList<>();
        try (Stream<Path> stream = Files.list(dir)) {
            stream
                    .filter(Files::isRegularFile)
                    .filter(p -> !p.getFileName().toString().startsWith("."))
                    .sorted()
                    .forEach(children::add);
        } catch (IOException e) {
            return SkillResult.failure("Failed to list directory " + dir + ": " + e.getMessage());
        }
        // An empty listing fails here, just as resolveFiles fails on an empty expansion, so
        // preview and import agree.
        if (children.isEmpty()) {
            return SkillResult.failure("Directory has no importable files directly inside it: " + dir
                    + " (subdirectories are not traversed).");
        }

        List<Map<String, Object>> files = new ArrayList<>();
        boolean hasBinary = false;
        long totalSize = 0;
        for (Path child : children) {
            String name = child.getFileName().toString();
            long size = 0;
            // A child whose size cannot be read counts as 0 bytes in both its entry and the total.
            try { size = Files.size(child); } catch (IOException ignored) {}
            boolean binary = isBinaryFile(name);
            hasBinary = hasBinary || binary;
            totalSize += size;

            // 每个子文件只返回文件名、大小和类型
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("fileName", name);
            meta.put("fileSize", size);
            meta.put("fileType", detectFileType(name));
            meta.put("isBinary", binary);
            files.add(meta);
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("directory", dir.toString());
        result.put("fileCount", children.size());
        result.put("totalSize", totalSize);
        // hasBinary mirrors resolveFiles: if any child has a binary extension, execute_import on
        // this path uses the blob channel.
        result.put("hasBinary", hasBinary);
        result.put("files", files);
        result.put("note", "Directory preview lists direct children only (no recursion). Use execute_import "
                + "with this same path: to import all files in one task (binary files route through the "
                + "blob channel automatically — importMode is auto-detected).");

        // The summary predicts the channel from hasBinary, using the same extension test the
        // import uses.
        String summary = "Directory " + dir.getFileName() + " has " + children.size() + " file(s), "
                + totalSize + " bytes total"
                + (hasBinary
                        ? "; contains binary files → execute_import will import them in one task via blob channel"
                        : "; all tabular files");
        return SkillResult.success(summary, result);
    }

    /**
     * Resolves one fileId through three branches. 'path:' copies a local file into staging; an
     * absolute path must sit directly inside staging and is reduced to its basename; anything else
     * is treated as a name inside staging. Each branch returns an error record instead of
     * throwing.
     */
    private ResolvedFile resolveFile(String fileId) {
        if (fileId == null || fileId.isBlank()) {
            return new ResolvedFile("fileId is required");
        }

        if (fileId.startsWith("path:")) {
            String pathStr = fileId.substring(5).trim();
            if (pathStr.isEmpty()) return new ResolvedFile("Empty path after 'path:' prefix");
            Path filePath = Paths.get(pathStr);
            // Relative 'path:' values are refused, so the result never depends on the server's
            // working directory.
            if (!filePath.isAbsolute()) return new ResolvedFile("Path must be absolute: " + pathStr);

            // path: 是接收任意本地路径的口子，精确路径又是 LLM 可编造的输入——一个模型
            // 幻觉出来或被注入的路径就能把敏感文件读出来带去导入。拒绝在打开任何文件之前。
            boolean filenameSensitive = filePath.getFileName() != null
                    && SafeFileIo.isSensitiveFilename(filePath.getFileName().toString());
            // Both the whole path and its last segment are checked before any file is opened.
            // getFileName is null for a root path such as '/', which then counts as not sensitive
            // by name.
            if (LocalPathGuard.isSensitiveForAiPath(pathStr) || filenameSensitive) {
                return new ResolvedFile("Access denied: " + pathStr
                        + " is in a sensitive location or matches a sensitive file pattern "
                        + "(credentials, secrets, or a system area) and cannot be read or imported. "
                        + "Choose a regular data file instead.");
            }

            if (!Files.exists(filePath)) return new ResolvedFile("File not found: " + pathStr);
            // A directory is refused here with a hint. Directory expansion only happens in
            // resolveFiles and previewDirectory, never in single-file resolution.
            if (Files.isDirectory(filePath)) {
                return new ResolvedFile("Path is a directory, not a file: " + pathStr
                        + ". Use action=preview to list its contents, or action=execute_import with "
                        + "this same path: to import all files directly inside it in one task.");
            }

            // 将文件复制到临时目录，返回稳定的 fileId
            String tempFileId = UUID.randomUUID().toString();
            // Every call makes a new copy under a fresh UUID. Resolving the same path twice yields
            // two staged copies with different IDs.
            try {
                Path tempDir = Paths.get(TEMP_STORAGE_DIR);
                Files.createDirectories(tempDir);
                Path tempPath = tempDir.resolve(tempFileId);
                Files.copy(filePath, tempPath, StandardCopyOption.REPLACE_EXISTING);
                // 复制原始文件名到 .meta 文件，供后续 fileId 场景回溯
                Path metaPath = tempDir.resolve(tempFileId + ".meta");
                // The sidecar stores the original name in UTF-8. The staging branch below reads it
                // back to recover the display name and, through it, the extension.
                Files.write(metaPath, filePath.getFileName().toString().getBytes(StandardCharsets.UTF_8));
                // effectiveFileId is the UUID, so a later import refers to the staged copy rather
                // than the source path.
                return new ResolvedFile(tempPath, filePath.getFileName().toString(), tempFileId, null);
            } catch (IOException e) {
                return new ResolvedFile("Failed to stage file for import: " + e.getMessage());
            }
        }

        // 用户上传文件给出的是"服务端 ID"——要么是裸 ID，要么是上传暂存目录下的绝对路径，
        // 路径末段（basename）即 fileId。
        // 落在上传暂存目录外的绝对路径必须带 "path:" 前缀走本地文件分支。
        if (fileId.startsWith("/")) {
            // A '/'-prefixed ID must normalize to exactly one level below staging. For example,
            // with staging at /tmp/maxquery-import, /tmp/maxquery-import/abc becomes abc, while
            // /tmp/maxquery-import/a/b or /etc/x is refused.
            Path base = Paths.get(TEMP_STORAGE_DIR).normalize();
            Path given = Paths.get(fileId).normalize();
            if (!given.startsWith(base) || given.getNameCount() != base.getNameCount() + 1) {
                return new ResolvedFile("fileId is an absolute path outside the upload staging directory: "
                        + fileId + ". To import a local file or directory, prefix the path: \"path:" + fileId + "\"");
            }
            fileId = given.getFileName().toString();
        }

        // Drive-letter and UNC IDs get the same one-level-below-staging check. An
        // InvalidPathException from the platform parser becomes an error record.
        if (isWindowsAbsolutePath(fileId) || fileId.startsWith("\\\\")) {
            Path base = Paths.get(TEMP_STORAGE_DIR).normalize();
            Path given;
            try {
                given = Paths.get(fileId).normalize();
            } catch (InvalidPathException e) {
                return new ResolvedFile("fileId is not a valid Windows path: " + fileId
                        + ". To import a local file or directory, prefix the path: \"path:" + fileId + "\"");
            }
            if (!given.startsWith(base) || given.getNameCount() != base.getNameCount() + 1) {
                return new ResolvedFile("fileId is an absolute path outside the upload staging directory: "
                        + fileId + ". To import a local file or directory, prefix the path: \"path:" + fileId + "\"");
            }
            fileId = given.getFileName().toString();
        }

        Path filePath;
        try {
            // Bare IDs are joined onto staging. Characters the platform rejects become an error
            // record rather than an exception.
            filePath = Paths.get(TEMP_STORAGE_DIR, fileId);
        } catch (InvalidPathException e) {
            return new ResolvedFile("fileId contains characters that are invalid in a path: " + fileId
                    + ". To import a local file or directory, prefix the path: \"path:" + fileId + "\"");
        }
        // 相对 fileId 含 ".." 时不得跳出上传暂存目录
        if (!filePath.normalize().startsWith(Paths.get(TEMP_STORAGE_DIR).normalize())) {
            // For example, '../etc/x' normalizes outside staging and is refused, while 'a/../b'
            // normalizes to a name inside staging and continues.
            return new ResolvedFile("fileId points outside the upload staging directory: " + fileId
                    + ". To import a local file or directory, prefix the path: \"path:<absolute path>\"");
        }
        if (!Files.exists(filePath)) {
            return new ResolvedFile("File not found for fileId: " + fileId
                    + ". The file may have expired or was not uploaded. Ask the user to re-attach the file.");
        }

        // 暂存区中的目录不可直接导入，给出精确诊断
        if (Files.isDirectory(filePath)) {
            return new ResolvedFile("fileId resolves to a directory inside the upload staging dir: "
                    + fileId + ". Bare directory fileIds are not importable — use the local directory "
                    + "form \"path:<absolute dir>\" with action=execute_import instead (it expands "
                    + "direct child files).");
        }

        // 读取 .meta 文件获取原始文件名，兜底用 fileId 本身
        String fileName = fileId;
        // With no sidecar, or an unreadable one, the fileId itself is the display name.
        // Extension-based checks then see the ID, which for a UUID has no extension.
        Path metaPath = Paths.get(TEMP_STORAGE_DIR, fileId + ".meta");
        if (Files.exists(metaPath)) {
            try {
                fileName = new String(Files.readAllBytes(metaPath), StandardCharsets.UTF_8).trim();
            } catch (IOException e) {
                // 读取失败不阻塞，使用 fileId 兜底
            }
        }

        return new ResolvedFile(filePath, fileName, fileId, null);
    }

    /** 判断是否为 Windows 盘符绝对路径（如 C:\foo）。 */
    static boolean isWindowsAbsolutePath(String s) {
        // Needs a letter, a colon and a separator. For example, 'C:\data' and 'c:/data' match,
        // while 'C:data' and 'C:' do not.
        return s != null && s.length() >= 3
                && Character.isLetter(s.charAt(0)) && s.charAt(1) == ':'
                && (s.charAt(2) == '\\' || s.charAt(2) == '/');
    }

    /**
     * Classification uses the lowercased extension only; file content is never inspected. A name
     * with no dot has an empty extension and is never binary.
     */
    private static boolean isBinaryFile(String fileName) {
        String ext = getExtension(fileName);
        return Set.of("png", "jpg", "jpeg", "gif", "webp", "bmp", "ico", "tiff", "tif", "heic", "heif",
                "pdf", "doc", "docx", "ppt", "pptx",
                "zip", "tar", "gz", "7z", "rar",
                "mp3", "mp4", "avi", "mov", "wav", "ogg", "bin", "exe", "dll", "so", "dylib",
                "class", "jar").contains(ext);
    }

    private static String getExtension(String fileName) {
        if (fileName != null && fileName.contains(".")) {
            // Uses the last dot. For example, archive.tar.gz gives gz, and a name ending in a dot
            // gives an empty string.
            return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        }
        return "";
    }

    private static String detectFileType(String fileName) {
        String ext = getExtension(fileName);
        // Normalizes a few aliases, such as xls and xlsx to excel and jsonl to json. Any other
        // extension, including an empty one, is returned unchanged.
        return switch (ext) {
            case "csv" -> "csv";
            case "xlsx", "xls" -> "excel";
            case "parquet" -> "parquet";
            case "json", "jsonl" -> "json";
            case "tsv" -> "tsv";
            default -> ext;
        };
    }
}
