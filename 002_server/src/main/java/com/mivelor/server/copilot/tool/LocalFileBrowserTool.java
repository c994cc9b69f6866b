/*
 * Exposes the local file system to an LLM agent as a single tool whose behaviour is chosen by the
 * "action" argument. `execute` reads the shared arguments once, routes each action through a
 * switch to a private handler, and serializes the handler's map as the tool payload. Read actions
 * go to `LocalFileBrowserSharedActions`. Content reads and every mutating action first validate
 * their input, then ask the context's permission asker with a human-readable preview, and only
 * after a yes call `LocalFileBrowserMutations` or the tag service. `findDuplicates` starts or
 * resumes a dedup job on `LocalAiFileService` and polls it within a fixed time budget.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.filebrowser.LocalAiFileService;
import com.mivelor.server.filebrowser.LocalDedupService;
import com.mivelor.server.filebrowser.LocalFileBrowserMutations;
import com.mivelor.server.filebrowser.LocalFileBrowserSharedActions;
import com.mivelor.server.filebrowser.LocalFileTagService;
import com.mivelor.server.filebrowser.LocalPathGuard;
import com.mivelor.server.filebrowser.LocalTextExtractService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 本地文件浏览器 — AI Agent 多轮 tool-calling 操作本地文件系统。
 *
 * 读类动作（listRoots/listEntries/searchFiles）直接返回结构化数据；
 * 读取文件内容及所有写类动作都需要用户在 UI 中显式同意。
 */
@Component
public class LocalFileBrowserTool implements ToolDef {

    private static final Logger log = LoggerFactory.getLogger(LocalFileBrowserTool.class);
    /**
     * One shared mapper serves three jobs: building the parameter schema, serializing every
     * handler result in `execute`, and re-parsing arrays that arrive as JSON strings in
     * `stringArray`.
     */
    private static final ObjectMapper M = new ObjectMapper();

    /** 读取到 AI 上下文的单文件字节上限。 */
    private static final long MAX_TEXT_READ_BYTES = 1024 * 1024;
    /** findDuplicates 返回聚类数上限，防止塞爆 LLM context。 */
    private static final int MAX_REPORT_CLUSTERS = 50;

    /**
     * Read directly by `listTags`, and handed to every mutation helper except `deleteFiles`,
     * including `addTags`, `removeTags`, rename, move, organize and quarantine.
     */
    private final LocalFileTagService tagService;
    /**
     * Used only by `findDuplicates`, both to create dedup jobs and to poll them by id.
     */
    private final LocalAiFileService localAiFileService;
    /**
     * Used only on the Office-document read path, where it is passed through to
     * `readOfficeContent`.
     */
    private final LocalTextExtractService textExtractService;

    public LocalFileBrowserTool(LocalFileTagService tagService,
                                LocalAiFileService localAiFileService,
                                LocalTextExtractService textExtractService) {
        this.tagService = tagService;
        this.localAiFileService = localAiFileService;
        this.textExtractService = textExtractService;
    }

    @Override
    public String getId() {
        // The id also prefixes every permission key sent to the permission asker, for example
        // "localFileBrowser:deleteFiles", so renaming it changes those keys as well.
        return "localFileBrowser";
    }

    @Override
    public String getDescription() {
        // This text is what the model reads when choosing an action, so its action list must match
        // the switch in `execute` and the enum text in the schema. The size limits quoted here are
        // not checked by this class itself; reads pass through `checkReadTarget` or
        // `checkOfficeReadTarget`.
        return "Browse and manage local computer files. Actions: "
                + "listRoots (enumerate accessible roots), "
                + "listEntries (list directory content), "
                + "searchFiles (recursive name search), "
                + "readTextFile (read text file ≤1MB; Office docs docx/pptx/xlsx/doc/ppt/xls via text extraction ≤50MB), "
                + "inspect (scope analysis), "
                + "findDuplicates (multi-layer duplicate adjudication: byte-identical SHA-256 + copy-marker naming + "
                + "content similarity; returns keeper suggestions for quarantineFiles; ALWAYS scope with parentPath to the directory the user means — never analyze a whole root), "
                + "planOrganize (generate organize suggestions), "
                + "planRename (generate rename suggestions), "
                + "listTags (read file tags in a directory), "
                + "addTags (attach tags to files; AI-suggested tags require user approval), "
                + "removeTags (remove tags; requires user approval), "
                + "executeRename (batch rename, requires user approval), "
                + "moveFiles (move files to existing directory, requires user approval), "
                + "organizeMove (organize files: creates target directory, normalizes parent/child overlaps, rejects cycles — requires user approval), "
                + "quarantineFiles (move duplicate/non-keep files to a quarantine directory, keep declarations required — requires user approval), "
                + "deleteFiles (delete files/directories, requires user approval). "
                + "Write operations are blocked until the user explicitly approves them in the UI.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        // Builds a JSON Schema object in which only "action" is required. Every other property is
        // shared by several actions, so each handler checks for the arguments it needs and returns
        // an error map when they are missing.
        ObjectNode schema = M.createObjectNode();
        schema.put("type", "object");
        ObjectNode props = schema.putObject("properties");
        props.putObject("action").put("type", "string").put("description",
                "Action to perform: listRoots | listEntries | searchFiles | readTextFile | inspect | findDuplicates"
                        + " | planOrganize | planRename | listTags | addTags | removeTags | executeRename"
                        + " | moveFiles | organizeMove | quarantineFiles | deleteFiles");
        props.putObject("rootId").put("type", "string").put("description",
                "Local root path (from listRoots). Required for readTextFile only when fileName is relative; omit for an absolute fileName.");
        props.putObject("parentPath").put("type", "string").put("description",
                "Directory path relative to rootId");
        props.putObject("query").put("type", "string").put("description",
                "Search query (for searchFiles)");
        props.putObject("fileName").put("type", "string").put("description",
                "Required for readTextFile: absolute local path or path relative to rootId; omit rootId for absolute paths.");
        props.putObject("recursive").put("type", "boolean").put("description",
                "Recursive search (default false)");
        props.putObject("jobId").put("type", "string").put("description",
                "findDuplicates: continue polling an existing dedup job (from a pending response)");
        // Only `executeRename` reads this array. Each item must carry both `oldPath` and
        // `newPath`, otherwise the whole batch is rejected.
        ObjectNode operations = props.putObject("operations");
        operations.put("type", "array");
        operations.put("description",
                "Rename plan for executeRename: [{oldPath, newPath}] (absolute paths in allowed roots)");
        ObjectNode opItem = operations.putObject("items");
        opItem.put("type", "object");
        ObjectNode opItemProps = opItem.putObject("properties");
        opItemProps.putObject("oldPath").put("type", "string");
        opItemProps.putObject("newPath").put("type", "string");
        // One "files" property serves five actions, and `stringArray` also accepts it when the
        // model sends it as a single string or as a JSON-encoded string.
        ObjectNode files = props.putObject("files");
        files.put("type", "array");
        files.put("description",
                "Absolute file paths for moveFiles/deleteFiles/addTags/removeTags/quarantineFiles");
        ObjectNode fileItem = files.putObject("items");
        fileItem.put("type", "string");
        props.putObject("targetDir").put("type", "string").put("description",
                "Target directory: moveFiles requires it to exist; organizeMove/quarantineFiles create it if missing");
        ObjectNode tags = props.putObject("tags");
        tags.put("type", "array");
        tags.put("description", "Tag names for addTags/removeTags");
        ObjectNode tagItem = tags.putObject("items");
        tagItem.put("type", "string");
        props.putObject("color").put("type", "string").put("description",
                "Optional tag color for addTags (e.g. red, #e11d48)");
        props.putObject("reason").put("type", "string").put("description",
                "Why this tag is suggested (for addTags; shown to user)");
        // Only the non-empty rule is checked in this class; the overlap rule between `keepPaths`
        // and the files being quarantined is left to `checkQuarantinePlan`.
        ObjectNode keepPaths = props.putObject("keepPaths");
        keepPaths.put("type", "array");
        keepPaths.put("description",
                "quarantineFiles: files declared as survivors (at least one per duplicate group); "
                        + "server rejects if empty or if any keep path is also being quarantined");
        ObjectNode keepItem = keepPaths.putObject("items");
        keepItem.put("type", "string");
        schema.putArray("required").add("action");
        return schema;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        // A missing or blank action is the only case that returns a tool-level error before
        // dispatch. All handler failures instead come back as success payloads whose map holds
        // success=false.
        String action = ToolDef.extractString(args, "action", "action");
        if (action == null || action.isBlank()) {
            return ToolResult.error("Parameter 'action' is required");
        }
        String rootId = ToolDef.extractString(args, "rootId", "rootId");
        String parentPath = ToolDef.extractString(args, "parentPath", "parentPath");
        String query = ToolDef.extractString(args, "query", "query");
        String fileName = ToolDef.extractString(args, "fileName", "fileName");
        // `path()` yields a missing node when the key is absent, so `asBoolean(false)` gives
        // false. Jackson's `asBoolean` also turns a textual "true" into true.
        boolean recursive = args.path("recursive").asBoolean(false);

        try {
            // An unknown action is not an exception: it becomes a `{success:false}` map that is
            // still wrapped in `ToolResult.success`, so the model sees the error message as
            // ordinary tool output.
            Map<String, Object> result = switch (action) {
                case "listRoots" -> listRoots();
                case "listEntries" -> listEntries(rootId, parentPath);
                case "searchFiles" -> searchFiles(rootId, query, recursive);
                case "readTextFile" -> readTextFile(rootId, fileName, context);
                case "inspect" -> inspect(rootId, parentPath);
                case "findDuplicates" -> findDuplicates(rootId, parentPath,
                        ToolDef.extractString(args, "jobId", "jobId"));
                case "planOrganize" -> planOrganizeHint(rootId);
                case "planRename" -> planRenameHint(rootId);
                case "listTags" -> listTags(rootId, parentPath, recursive);
                case "addTags" -> addTags(args, context);
                case "removeTags" -> removeTags(args, context);
                case "executeRename" -> executeRename(args, context);
                case "moveFiles" -> moveFiles(args, context);
                case "organizeMove" -> organizeMove(args, context);
                case "quarantineFiles" -> quarantineFiles(args, context);
                case "deleteFiles" -> deleteFiles(args, context);
                default -> Map.of("success", false, "error", "Unknown action: " + action);
            };
            // Serialization can throw a `JsonProcessingException`; the catch below handles that as
            // well as any exception a handler lets escape.
            return ToolResult.success(M.writeValueAsString(result));
        } catch (Exception e) {
            // Only the message is logged and returned, not the stack trace. An exception whose
            // message is null yields the text "<action> failed: null".
            log.warn("[LocalFileBrowserTool] {} failed: {}", action, e.getMessage());
            return ToolResult.error(action + " failed: " + e.getMessage());
        }
    }

    private Map<String, Object> listRoots() {
        return LocalFileBrowserSharedActions.listRoots();
    }

    private Map<String, Object> listEntries(String rootId, String parentPath) {
        return LocalFileBrowserSharedActions.listEntries(rootId, parentPath, null, null);
    }

    private Map<String, Object> searchFiles(String rootId, String query, boolean recursive) {
        return LocalFileBrowserSharedActions.searchFiles(rootId, query, recursive);
    }

    /**
     * 读取本地文本文件内容「到 AI 上下文」并返回文本。
     * <p>
     * 这是与其它只读 action 的本质区别：其它只示元数据/名字，而本 action 把文件内容
     * 作为 tool result 喂给 LLM。文件内容可能含敏感信息，且一旦进入上下文即可能被回显到
     * 回答里；因此每次都需用户显式同意，永远不静默加载文件内容。
     * </p>
     */
    private Map<String, Object> readTextFile(String rootId, String fileName, ToolContext ctx) {
        // 可提取 Office 文档走提取路径（docx/pptx/xlsx/doc/ppt/xls）；plain text 文件走原路径
        if (LocalTextExtractService.isExtractable(fileName)) {
            // The choice between the two paths is made from the file name alone, before any path
            // check. Extractable Office formats never reach the plain-text validator below.
            return readOfficeDocument(rootId, fileName, ctx);
        }

        // Validation runs before the prompt so the user is never asked about a path that would
        // fail anyway. The validator's own error map is returned unchanged.
        LocalFileBrowserSharedActions.ReadCheck check = LocalFileBrowserSharedActions.checkReadTarget(rootId, fileName);
        if (check.error() != null) return check.error();

        // 到上下文的读取必须经用户显式同意（无通道则拒绝）
        if (ctx.permissionAsker() == null) {
            return error("Reading file content into the AI context requires explicit user approval "
                    + "(no permission channel available).");
        }
        // The arguments are a permission key, a short title and a long description. The
        // description includes the byte size from the check so the user can judge how much text
        // enters the context.
        boolean allowed = ctx.permissionAsker().ask(
                getId() + ":readTextFile",
                "read content of " + fileName,
                "AI requests to READ the content of '" + fileName + "' (" + check.target().sizeBytes()
                        + " bytes) into its context. Content may be quoted in the AI's answer.");
        if (!allowed) {
            return Map.of("success", false, "error", "User declined the file read.", "fileName", fileName);
        }
        // The file handle and the size passed here are the ones captured before the prompt;
        // `readTextContent` produces the returned map.
        return LocalFileBrowserSharedActions.readTextContent(check.target().file(), check.target().sizeBytes(), fileName);
    }

    /**
     * 以提取方式读取 Office 文档内容（docx/pptx/xlsx/doc/ppt/xls）。
     * 与 plain text readTextFile 不同：二进制格式不能直接喂给 LLM，需经 textExtractService 提取文本。
     */
    private Map<String, Object> readOfficeDocument(String rootId, String fileName, ToolContext ctx) {
        // Office files go through their own validator, `checkOfficeReadTarget`, instead of
        // `checkReadTarget`.
        LocalFileBrowserSharedActions.ReadCheck check = LocalFileBrowserSharedActions.checkOfficeReadTarget(rootId, fileName);
        if (check.error() != null) return check.error();

        // 到上下文的读取和提取都必须经用户显式同意
        if (ctx.permissionAsker() == null) {
            return error("Reading file content into the AI context requires explicit user approval "
                    + "(no permission channel available).");
        }
        // This prompt reuses the permission key "localFileBrowser:readTextFile", so plain-text and
        // Office reads share one permission key.
        boolean allowed = ctx.permissionAsker().ask(
                getId() + ":readTextFile",
                "read content of " + fileName,
                "AI requests to READ the content of '" + fileName + "' (Office document, "
                        + check.target().sizeBytes() + " bytes, text extracted) into its context. "
                        + "Content may be quoted in the AI's answer.");
        if (!allowed) {
            return Map.of("success", false, "error", "User declined the file read.", "fileName", fileName);
        }
        // The extraction service is passed through together with the pre-checked file and size;
        // extraction itself happens inside `readOfficeContent`.
        return LocalFileBrowserSharedActions.readOfficeContent(textExtractService, check.target().file(), check.target().sizeBytes(), fileName);
    }

    private Map<String, Object> inspect(String rootId, String parentPath) {
        // 完整分析走 REST 接口；tool agent 只用 listEntries 看到的 metadata 做判断
        if (rootId == null) return error("rootId required");
        // Returns guidance only and never touches the file system. The `parentPath` argument is
        // ignored.
        return Map.of("success", true, "message",
                "Use REST /api/v1/file-browser/local-ai/jobs for full analysis (inspect/findDuplicates/plan)",
                "hint", "AI can use listEntries to get metadata, then suggest actions");
    }

    private Map<String, Object> findDuplicates(String rootId, String parentPath, String jobId) {
        // A blank `rootId` is rejected even when only a `jobId` is being resumed.
        if (rootId == null || rootId.isBlank()) return error("rootId required");
        // With no `jobId` a new "dedupAnalyze" job is created. Otherwise the given job is resumed,
        // and in that case `rootId` and `parentPath` play no further part.
        if (jobId == null || jobId.isBlank()) {
            LocalAiFileService.JobResponse created = localAiFileService.createJob(
                    rootId, parentPath, "dedupAnalyze", true);
            // A job can report FAILED already at creation; returning here avoids polling a job
            // that will never finish.
            if ("FAILED".equals(created.state())) {
                return error("dedupAnalyze failed to start: " + created.partialReason());
            }
            jobId = created.jobId();
        }
        // 最多轮询约 50 秒，未完成则返回 jobId 供下次继续轮询
        long deadline = System.currentTimeMillis() + 50_000;
        while (System.currentTimeMillis() < deadline) {
            LocalAiFileService.JobResponse job = localAiFileService.getJob(jobId).orElse(null);
            // An unknown or no-longer-stored job id ends polling at once with an error, rather
            // than waiting out the 50 seconds.
            if (job == null) return error("job not found: " + jobId);
            // A job marked COMPLETED whose dedup report is still null is not treated as finished;
            // polling continues until the deadline.
            if ("COMPLETED".equals(job.state()) && job.dedup() != null) {
                return formatDedupReport(job.dedup());
            }
            if ("FAILED".equals(job.state())) {
                return error("dedupAnalyze failed: " + job.partialReason());
            }
            try {
                // The sleep blocks the tool-calling thread for the whole polling window.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Re-setting the interrupt flag lets code further up the call stack still see that
                // the thread was interrupted after this method returns.
                Thread.currentThread().interrupt();
                return error("interrupted while waiting for dedup job");
            }
        }
        // `LinkedHashMap` keeps the keys in insertion order in the JSON. The `jobId` lets the
        // model resume this same job instead of starting a new analysis.
        Map<String, Object> pending = new LinkedHashMap<>();
        pending.put("success", true);
        pending.put("pending", true);
        pending.put("jobId", jobId);
        pending.put("message", "Dedup analysis still running. Call findDuplicates again with this jobId to continue polling.");
        return pending;
    }

    /**
     * 把 DedupReport 裁剪成适合塞进 LLM context 的形式：clusters 上限 50（防 token 爆破），
     * 超出时附上截断标记与总数。
     */
    private Map<String, Object> formatDedupReport(LocalDedupService.DedupReport report) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        // Stats and the partial flag are always copied, while `partialReason` is added only when
        // present, so a complete report carries no reason key.
        result.put("stats", report.stats());
        result.put("partial", report.partial());
        if (report.partialReason() != null) {
            result.put("partialReason", report.partialReason());
        }
        List<LocalDedupService.DedupCluster> clusters = report.clusters();
        // For example, 120 clusters yields the first 50, `clustersTruncated=true` and
        // `totalClusters=120`. Exactly 50 clusters is not truncated and gets neither marker.
        if (clusters.size() > MAX_REPORT_CLUSTERS) {
            // `subList` is a view of the report's list. It is serialized right away in `execute`,
            // so the view never outlives this call.
            result.put("clusters", clusters.subList(0, MAX_REPORT_CLUSTERS));
            result.put("clustersTruncated", true);
            result.put("totalClusters", clusters.size());
        } else {
            result.put("clusters", clusters);
        }
        // Tells the model what the B and C verdict codes inside the clusters mean, and which of
        // them may lead to a `quarantineFiles` call.
        result.put("verdictGuide",
                "B=confirmed duplicate, suggest quarantining non-keepers (via quarantineFiles with keepPaths). "
                        + "C=needs human review (re-layout variant or version chain) — present to user, do NOT auto-quarantine.");
        // clean 目录的显式话术，避免空 clusters 被误读为提取失败
        if (report.clusters().isEmpty()) {
            result.put("message", "No duplicates found. "
                    + "The directory is clean at byte/copy-marker/content levels.");
        }
        return result;
    }

    private Map<String, Object> planOrganizeHint(String rootId) {
        // tool agent 用 listEntries 自己按扩展名/日期分组
        return Map.of("success", true, "message",
                "Use listEntries to get entries, group by extension/date yourself, "
                        + "then call organizeMove with the target directory (requires user approval)");
    }

    private Map<String, Object> planRenameHint(String rootId) {
        // Instructions only, with no file access. The rule names listed are text for the model.
        return Map.of("success", true, "message",
                "Use listEntries to get file names, then suggest rename rules (REPLACE_TEXT/ADD_TEXT/FORMAT)");
    }

    private Map<String, Object> listTags(String rootId, String parentPath, boolean recursive) {
        // A blank `rootId` is rejected before any path work, with a message pointing at
        // `listRoots`.
        if (rootId == null || rootId.isBlank()) return error("rootId required for listTags (obtain from listRoots)");
        try {
            // 先过路径校验，拒绝非法路径
            LocalPathGuard.canonicalizeForWrite(parentPath == null || parentPath.isBlank()
                    ? rootId : rootId + "/" + parentPath);
            List<Map<String, Object>> tagged =
                    tagService.listTags(rootId, parentPath, recursive);
            // Insertion order keeps "success" first in the JSON; "count" is simply the size of the
            // returned tag list.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("taggedFiles", tagged);
            result.put("count", tagged.size());
            result.put("hint", "Tags live in the app database only (never written to the file itself). "
                    + "Use addTags/removeTags to manage them.");
            return result;
        } catch (Exception e) {
            // This catch also absorbs exceptions from the tag service, so `listTags` failures
            // reach the model as an error map rather than through `execute`'s catch.
            return error("listTags failed: " + e.getMessage());
        }
    }

    private Map<String, Object> addTags(JsonNode args, ToolContext context) {
        // `stringArray` accepts a real array, a JSON-encoded array string or a single path string;
        // blank entries are dropped.
        List<String> files = stringArray(args.path("files"));
        List<String> tags = stringArray(args.path("tags"));
        String reason = ToolDef.extractString(args, "reason", "reason");
        String color = ToolDef.extractString(args, "color", "color");
        if (files.isEmpty() || tags.isEmpty()) {
            return error("files (array of paths) and tags (array of names) required for addTags");
        }
        // The permission channel is checked before path validation, so without a channel no paths
        // are examined.
        if (context.permissionAsker() == null) {
            return error("Writing tags requires explicit user approval (no permission channel available).");
        }
        // 逐文件过路径校验，审批前就拒绝非法路径
        for (String f : files) {
            try {
                LocalPathGuard.canonicalizeForWrite(f);
            } catch (Exception e) {
                return error("file rejected: " + e.getMessage());
            }
        }
        // At most five paths are shown. For example, with 7 files the preview lists 5 and ends
        // with "; …", while the count still reads 7.
        String preview = files.stream().limit(5).collect(Collectors.joining("; "));
        String description = "AI suggests attaching " + tags.size() + " tag(s) [" + String.join(", ", tags)
                + "] to " + files.size() + " file(s): " + preview + (files.size() > 5 ? "; …" : "")
                + (reason != null && !reason.isBlank() ? ". Reason: " + reason : "")
                + ". Tags are stored in the app database only (files are never modified).";
        // The short title and the description both state how many files are affected; `reason` is
        // appended only when it is non-blank.
        boolean ok = context.permissionAsker().ask(getId() + ":addTags",
                "tag " + files.size() + " files", description);
        if (!ok) {
            // A rejection reports tagged=0 against the requested total, so the model can tell a
            // refusal apart from a partial failure.
            return Map.of("success", false, "error", "User rejected the tag suggestion.",
                    "tagged", 0, "total", files.size());
        }
        // `color` and `reason` may be null here. The tags are passed with the fixed source label
        // "AI_SUGGESTED".
        return LocalFileBrowserMutations.addTags(
                files, tags, color, reason, "AI_SUGGESTED", tagService);
    }

    private Map<String, Object> removeTags(JsonNode args, ToolContext context) {
        List<String> files = stringArray(args.path("files"));
        List<String> tags = stringArray(args.path("tags"));
        // An empty tag list is allowed; the prompt text below then reads "ALL tags", meaning every
        // tag is removed from the listed files.
        if (files.isEmpty()) return error("files (array of paths) required for removeTags; tags empty = clear all tags");
        if (context.permissionAsker() == null) {
            return error("Removing tags requires explicit user approval (no permission channel available).");
        }
        // 逐文件过路径校验
        for (String f : files) {
            try {
                LocalPathGuard.canonicalizeForWrite(f);
            } catch (Exception e) {
                return error("file rejected: " + e.getMessage());
            }
        }
        // For example, tags ["work","old"] give "2 tag(s) [work, old]", and no tags gives "ALL
        // tags".
        String scope = tags.isEmpty() ? "ALL tags" : tags.size() + " tag(s) [" + String.join(", ", tags) + "]";
        String preview = files.stream().limit(5).collect(Collectors.joining("; "));
        String description = "AI requests permission to remove " + scope + " from " + files.size()
                + " file(s): " + preview + (files.size() > 5 ? "; …" : "");
        boolean ok = context.permissionAsker().ask(getId() + ":removeTags",
                "untag " + files.size() + " files", description);
        if (!ok) {
            return Map.of("success", false, "error", "User rejected the tag removal.",
                    "files", 0, "total", files.size());
        }
        // Only reached after approval; the tag list may still be empty here.
        return LocalFileBrowserMutations.removeTags(files, tags, tagService);
    }

    private Map<String, Object> organizeMove(JsonNode args, ToolContext context) {
        String targetDirRaw = ToolDef.extractString(args, "targetDir", "targetDir");
        List<String> files = stringArray(args.path("files"));
        if (targetDirRaw == null || targetDirRaw.isBlank() || files.isEmpty()) {
            return error("files (array of absolute paths) and targetDir required for organizeMove "
                    + "(targetDir may not exist — it will be created)");
        }
        if (context.permissionAsker() == null) {
            return error("Organizing files requires explicit user approval (no permission channel available).");
        }
        // 校验 + 计划；审批前就暴露拒绝原因
        LocalFileBrowserMutations.OrganizePlan plan =
                LocalFileBrowserMutations.planOrganizeMove(files, targetDirRaw);
        if (plan.error() != null) {
            return error(plan.error());
        }
        String preview = plan.normalized().stream().limit(5)
                .map(Path::toString).collect(Collectors.joining("; "));
        // The counts and preview come from the normalized list, not the raw request. For example,
        // selecting a folder plus two files inside it shows 1 item and notes 2 dropped.
        String description = "AI requests permission to organize " + plan.normalized().size() + " item(s) into '"
                + plan.targetDir() + "': " + preview + (plan.normalized().size() > 5 ? "; …" : "")
                + (plan.dropped().isEmpty() ? "" : ". (Descendants of selected folders were normalized away: "
                + plan.dropped().size() + " item(s))") + ". The target directory will be created if missing; "
                + "existing targets are never overwritten.";
        boolean ok = context.permissionAsker().ask(getId() + ":organizeMove",
                "organize " + plan.normalized().size() + " files", description);
        if (!ok) {
            // The rejection total uses the raw request size, while the prompt showed the
            // normalized count.
            return Map.of("success", false, "error", "User rejected the organize plan.",
                    "organized", 0, "total", files.size());
        }
        // Runs the plan object computed before the prompt, and passes the raw request count for
        // reporting.
        return LocalFileBrowserMutations.executeOrganizeMove(plan, files.size(), tagService);
    }

    private Map<String, Object> quarantineFiles(JsonNode args, ToolContext context) {
        List<String> files = stringArray(args.path("files"));
        List<String> keepPaths = stringArray(args.path("keepPaths"));
        // The shared `targetDir` argument doubles as the quarantine directory for this action.
        String quarantineDirRaw = ToolDef.extractString(args, "targetDir", "targetDir");
        if (files.isEmpty() || quarantineDirRaw == null || quarantineDirRaw.isBlank()) {
            return error("files (to quarantine) and targetDir (quarantine directory) required for quarantineFiles");
        }
        // Enforced locally before any other check: quarantining with no declared survivor is
        // refused outright.
        if (keepPaths.isEmpty()) {
            return error("keepPaths required: declare at least one surviving copy per duplicate group — "
                    + "the server refuses to quarantine when no survivor is named");
        }
        if (context.permissionAsker() == null) {
            return error("Quarantining files requires explicit user approval (no permission channel available).");
        }
        // 预校验：审批前暴露拒绝原因，给用户/LLM 修正机会
        LocalFileBrowserMutations.QuarantineCheck precheck =
                LocalFileBrowserMutations.checkQuarantinePlan(files, keepPaths, quarantineDirRaw);
        if (precheck.error() != null) {
            return error(precheck.error());
        }
        String preview = files.stream().limit(5).collect(Collectors.joining("; "));
        // The preview lists at most five files and three keep paths, each followed by "; …" when
        // more exist.
        String description = "AI requests permission to QUARANTINE " + files.size()
                + " duplicate/non-keep file(s) to '" + precheck.quarantineDir() + "': " + preview
                + (files.size() > 5 ? "; …" : "") + ". Declared survivors (kept in place, readable): "
                + keepPaths.stream().limit(3).collect(Collectors.joining("; "))
                + (keepPaths.size() > 3 ? "; …" : "") + "."
                + " Quarantine MOVES files (recoverable), never deletes; collisions get a numeric suffix.";
        boolean ok = context.permissionAsker().ask(getId() + ":quarantineFiles",
                "quarantine " + files.size() + " files", description);
        if (!ok) {
            return Map.of("success", false, "error", "User rejected the quarantine plan.",
                    "quarantined", 0, "total", files.size());
        }
        // 审批后重新校验：文件系统状态可能在等待审批期间已变化
        LocalFileBrowserMutations.QuarantineCheck revalidated =
                LocalFileBrowserMutations.checkQuarantinePlan(files, keepPaths, quarantineDirRaw);
        if (revalidated.error() != null) {
            return error("plan invalidated after approval: " + revalidated.error());
        }
        return LocalFileBrowserMutations.executeQuarantine(
                files, keepPaths, revalidated.quarantineDir(), tagService);
    }

    private Map<String, Object> executeRename(JsonNode args, ToolContext context) {
        JsonNode ops = args.path("operations");
        // A missing, non-array or empty "operations" value is rejected before any other work.
        if (!ops.isArray() || ops.isEmpty()) {
            return error("operations (array of {oldPath, newPath}) required for executeRename");
        }
        List<Map<String, String>> plan = new ArrayList<>();
        for (JsonNode op : ops) {
            // `asText(null)` returns null for a missing or JSON-null field, which the check below
            // treats the same as a blank one.
            String oldPath = op.path("oldPath").asText(null);
            String newPath = op.path("newPath").asText(null);
            // A single malformed operation rejects the whole batch; no partial plan is built.
            if (oldPath == null || oldPath.isBlank() || newPath == null || newPath.isBlank()) {
                return error("each rename operation needs non-empty oldPath and newPath");
            }
            plan.add(Map.of("oldPath", oldPath, "newPath", newPath));
        }
        // Parsing happens before the channel check, so malformed input is reported even when no
        // permission channel exists.
        if (context.permissionAsker() == null) {
            return error("Batch rename requires explicit user approval (no permission channel available).");
        }
        // Each preview entry reads "old → new", with at most five entries shown.
        String preview = plan.stream().limit(5)
                .map(p -> p.get("oldPath") + " → " + p.get("newPath"))
                .collect(Collectors.joining("; "));
        String description = "AI requests permission to rename " + plan.size() + " file(s): " + preview
                + (plan.size() > 5 ? "; …" : "")
                + ". Existing targets are never overwritten; source-missing/target-exists entries are skipped.";
        boolean ok = context.permissionAsker().ask(getId() + ":executeRename",
                "rename " + plan.size() + " files", description);
        if (!ok) {
            return Map.of("success", false, "error", "User rejected the rename plan.",
                    "renamed", 0, "total", plan.size());
        }
        // Operations are passed in the order the model supplied them.
        return LocalFileBrowserMutations.executeRename(plan, tagService);
    }

    private Map<String, Object> moveFiles(JsonNode args, ToolContext context) {
        String targetDirRaw = ToolDef.extractString(args, "targetDir", "targetDir");
        List<String> files = stringArray(args.path("files"));
        // No plan or path check runs before the prompt here; target existence and path rules are
        // left to `LocalFileBrowserMutations.moveFiles` after approval.
        if (targetDirRaw == null || targetDirRaw.isBlank() || files.isEmpty()) {
            return error("files (array of absolute paths) and targetDir required for moveFiles");
        }
        if (context.permissionAsker() == null) {
            return error("Moving files requires explicit user approval (no permission channel available).");
        }
        String preview = files.stream().limit(5).collect(Collectors.joining("; "));
        // The raw `targetDir` string is shown to the user as given, without being resolved first.
        String description = "AI requests permission to move " + files.size() + " item(s) to '" + targetDirRaw
                + "': " + preview + (files.size() > 5 ? "; …" : "")
                + ". Existing targets are never overwritten; the target directory must already exist.";
        boolean ok = context.permissionAsker().ask(getId() + ":moveFiles",
                "move " + files.size() + " files", description);
        if (!ok) {
            return Map.of("success", false, "error", "User rejected the move plan.",
                    "moved", 0, "total", files.size());
        }
        return LocalFileBrowserMutations.moveFiles(files, targetDirRaw, tagService);
    }

    private Map<String, Object> deleteFiles(JsonNode args, ToolContext context) {
        List<String> files = stringArray(args.path("files"));
        if (files.isEmpty()) {
            return error("files (array of absolute paths) required for deleteFiles");
        }
        if (context.permissionAsker() == null) {
            return error("Deleting files requires explicit user approval (no permission channel available).");
        }
        String preview = files.stream().limit(5).collect(Collectors.joining("; "));
        // The recursive-delete and 1000-entry wording is text for the user; this method passes the
        // list on without checking those limits itself.
        String description = "AI requests permission to DELETE " + files.size() + " item(s) (directories are "
                + "deleted recursively, max 1000 entries): " + preview
                + (files.size() > 5 ? "; …" : "") + ". This cannot be undone.";
        boolean ok = context.permissionAsker().ask(getId() + ":deleteFiles",
                "delete " + files.size() + " items", description);
        if (!ok) {
            return Map.of("success", false, "error", "User rejected the deletion.",
                    "deleted", 0, "total", files.size());
        }
        // Unlike the other mutations, deletion is not given the tag service.
        return LocalFileBrowserMutations.deleteFiles(files);
    }

    /**
     * Normalizes the many shapes a model may send for a list of strings. A missing node, or any
     * node that is neither an array nor text, gives an empty list, which the handlers treat as
     * "required argument missing".
     */
    private static List<String> stringArray(JsonNode node) {
        List<String> out = new ArrayList<>();
        if (node != null && node.isArray()) {
            for (JsonNode n : node) {
                // Elements whose text is null or blank are skipped, so `[" ", "/a"]` yields just
                // `["/a"]`.
                String s = n.asText(null);
                if (s != null && !s.isBlank()) out.add(s);
            }
        } else if (node != null && node.isTextual() && !node.asText().isBlank()) {
            // 某些 LLM 把数组又序列化成字符串；尝试再解析一次
            try {
                // For example, the text `["/a","/b"]` is parsed and yields `/a` and `/b`. Text
                // that parses to a JSON number yields an empty list, because the recursive call
                // sees neither an array nor text.
                out.addAll(stringArray(M.readTree(node.asText())));
            } catch (Exception ignore) {
                // Text that is not valid JSON, such as a plain path like /a/b, is kept as one
                // entry.
                out.add(node.asText());
            }
        }
        return out;
    }

    private static Map<String, Object> error(String message) {
        // `Map.of` rejects null values, so the message must not be null; every caller builds it by
        // string concatenation.
        return Map.of("success", false, "error", message);
    }
}
