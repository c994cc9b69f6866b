/*
 * Exposes one agent tool, localFileBrowser, whose callback takes an action argument and returns a
 * result map. Listing, searching and rename planning go straight to LocalFileBrowserSharedActions.
 * readTextFile, extractVision and open first resolve a target and then pass a per-session
 * file:read gate backed by FilePermissionService. The seven mutation actions pass a two-signal
 * check and either suspend with an approval payload or run through LocalFileBrowserMutations.
 * Suspension is reported as a successful map flagged awaitingFilePermission or
 * awaitingFileMutation, not as a failure. Handler exceptions become error maps, and entry lists
 * longer than 50 are trimmed before return.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.memory.knowledge.KnowledgeVisionIndexer;
import com.aliyun.odps.agentic.permission.Action;
import com.aliyun.odps.agentic.tool.SkillParameter;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.permission.FilePermissionService;
import com.mivelor.server.agent.skills.ToolSkill;
import com.mivelor.server.filebrowser.LocalFileBrowserMutations;
import com.mivelor.server.filebrowser.LocalFileBrowserSharedActions;
import com.mivelor.server.filebrowser.LocalFileTagService;
import com.mivelor.server.filebrowser.LocalPathGuard;
import com.mivelor.server.filebrowser.LocalTextExtractService;
import com.mivelor.server.knowledge.FileTextExtractor;
import com.mivelor.server.knowledge.vision.KbVisionIndexer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * localFileBrowser — browse and manage local computer files from the Agent
 * chat.
 *
 * <p>
 * Read actions: listRoots, listEntries, searchFiles, planRename, readTextFile,
 * extractVision, open. Mutations (executeRename, moveFiles, organizeMove,
 * quarantineFiles, addTags, removeTags, deleteFiles) suspend for user approval.
 *
 */
@Component
public class LocalFileBrowserSkill {

    /**
     * Consulted per session for file:read; when it is null, readTextFile, extractVision and open
     * all fail closed with an error map.
     */
    private final FilePermissionService permissionService;
    /**
     * Handed to the rename, move, organize, quarantine and tag mutations; deleteFiles is called
     * without it.
     */
    private final LocalFileTagService tagService;
    /**
     * Used only when readTextFile takes the Office extraction branch.
     */
    private final LocalTextExtractService textExtractService;
    /**
     * Used only by extractVision; when it is null that action returns an error instead of OCR
     * text.
     */
    private final KbVisionIndexer visionIndexer;

    private static final Logger log = LoggerFactory.getLogger(LocalFileBrowserSkill.class);

    /**
     * These convenience constructors fill each omitted service with null; the effect of each
     * missing service is described at its field.
     */
    public LocalFileBrowserSkill() {
        this(null, null, null);
    }

    public LocalFileBrowserSkill(FilePermissionService permissionService) {
        this(permissionService, null, null);
    }

    public LocalFileBrowserSkill(FilePermissionService permissionService, LocalFileTagService tagService) {
        this(permissionService, tagService, null);
    }

    public LocalFileBrowserSkill(FilePermissionService permissionService, LocalFileTagService tagService,
            LocalTextExtractService textExtractService) {
        this(permissionService, tagService, textExtractService, null);
    }

    /**
     * The constructor Spring injects through; every other constructor delegates here.
     */
    @Autowired
    public LocalFileBrowserSkill(FilePermissionService permissionService, LocalFileTagService tagService,
            LocalTextExtractService textExtractService, KbVisionIndexer visionIndexer) {
        this.permissionService = permissionService;
        this.tagService = tagService;
        this.textExtractService = textExtractService;
        this.visionIndexer = visionIndexer;
    }

    /**
     * Builds the tool descriptor. The description and parameter list are the only contract the
     * model sees, and the lambda runs on every call. The action names listed there must match the
     * switch in the handler and in executeMutation, or the model will request actions that fall
     * into the unknown-action branch.
     */
    public ToolSkill create() {
        return new ToolSkill("localFileBrowser",
                "Browse and manage local computer files — list directories, search files, plan rename "
                        + "operations, and read text file content. Deep analysis (inspect/duplicates/organize "
                        + "planning/tags listing) is NOT available on this track — it belongs to the local-files "
                        + "tab AI Coding sidebar. Mutation operations (executeRename/moveFiles/organizeMove/"
                        + "quarantineFiles/addTags/removeTags/deleteFiles) SUSPEND and wait for the user to approve "
                        + "a confirmation card before executing: call them WITHOUT confirmed and present the plan — "
                        + "the system re-executes automatically after user approval; never assert confirmed yourself "
                        + "(self-asserted values are ignored). Each mutation needs a fresh user approval every time "
                        + "(no session-level always-allow). "
                        + "Actions: "
                        + "(a) action=listRoots — enumerate accessible local roots {path, label}. "
                        + "(b) action=listEntries — list directory content {name, type, sizeBytes, mimeType} "
                        + "(paginated by afterName). "
                        + "(c) action=searchFiles — recursive name search (returns partial results if budget exceeded). "
                        + "(f) action=planRename — generate rename suggestions (replace/add/format modes, "
                        + "read-only; the model drafts operations from listEntries results, execution goes "
                        + "through executeRename). "
                        + "(g) action=readTextFile — [REQUIRES fileName; rootId only for relative paths] "
                        + "[REQUIRES FILE ACCESS APPROVAL] read text content (≤1MB, returns at most 64KB, binary refused); "
                        + "Office docs (docx/pptx/xlsx/doc/ppt/xls) are text-extracted (≤50MB). "
                        + "(h) action=executeRename — [SUSPENDS FOR USER APPROVAL] execute batch rename plan. "
                        + "(i) action=moveFiles — [SUSPENDS FOR USER APPROVAL] move files to target directory. "
                        + "(j) action=organizeMove — [SUSPENDS FOR USER APPROVAL] organize into target directory "
                        + "(created if missing). "
                        + "(k) action=quarantineFiles — [SUSPENDS FOR USER APPROVAL] move duplicate/non-keep files "
                        + "to a quarantine directory. "
                        + "(l) action=addTags — [SUSPENDS FOR USER APPROVAL] attach tags (app database only; pass "
                        + "optional color and reason so the tag carries them). "
                        + "(m) action=removeTags — [SUSPENDS FOR USER APPROVAL] remove tags. "
                        + "(n) action=deleteFiles — [SUSPENDS FOR USER APPROVAL + DOUBLE CONFIRM] delete "
                        + "files/directories. "
                        + "(o) action=extractVision — optional OCR for PPT/PDF/images using the shared vision indexer; "
                        + "requires file access approval, never runs implicitly, and returns incremental OCR text "
                        + "with page anchors. "
                        + "(p) action=open — only when the user requests opening a file or directory in an application Tab. "
                        + "Prefer real paths from historical tool execution receipts; if not uniquely located, use "
                        + "listEntries/searchFiles, and ask the user first for duplicate names. Never guess paths. "
                        + "Requires fileName and file:read approval; relative paths use rootId or the bound "
                        + "ctx.workspacePath only, never the JVM working directory. Without a bound workspace, find "
                        + "an absolute path in historical execution receipts or specify rootId. Returns openLocalFile "
                        + "metadata only: no content reading, execution or copies; does not mark content as read for "
                        + "overwrite authorization. Report only that the application was requested to open it, not "
                        + "that the user has seen the Tab.",
                new SkillParameter[]{
                SkillParameter.enumeration("action", "Action: listRoots | listEntries | searchFiles | planRename | " +
                        "readTextFile | extractVision | open | addTags | removeTags | executeRename | moveFiles | organizeMove | quarantineFiles | deleteFiles", true, List.of(
                        "listRoots", "listEntries", "searchFiles", "planRename", "readTextFile",
                        "extractVision", "open", "addTags", "removeTags", "executeRename", "moveFiles", "organizeMove",
                        "quarantineFiles", "deleteFiles")),
                SkillParameter.string("rootId",
                        "Local root path (from listRoots). Required for readTextFile/extractVision only when fileName is relative; omit for an absolute fileName. For open, use an absolute rootId for relative fileName, or omit to use only the bound ctx.workspacePath; without a bound workspace, find an absolute path in historical execution receipts or specify rootId, never use JVM cwd.",
                        false),
                SkillParameter.string("parentPath", "Directory path relative to rootId (empty = root)", false),
                SkillParameter.string("query", "Search query for searchFiles (case-insensitive substring match)",
                        false),
                SkillParameter.string("recursive", "Whether to search recursively (true/false, default false)", false),
                SkillParameter.string("fileName",
                        "Required for readTextFile/extractVision/open: absolute local path or path relative to rootId; omit rootId for absolute paths. open supports files and directories; relative paths may fall back only to the bound workspacePath. Prefer real historical execution paths; locate with listEntries/searchFiles when uncertain, ask first for duplicate names, never guess.",
                        false),
                SkillParameter.string("afterName", "Pagination cursor (name of last entry from previous page)",
                        false),
                SkillParameter.string("pageSize", "Max entries per page for listEntries (default 200)", false),
                arrayParameter("operations",
                        "JSON array of operations for executeRename: [{oldPath, newPath}] — suspends for user approval",
                        renameOperationSchema()),
                SkillParameter.string("targetDir",
                        "Target directory for moveFiles/organizeMove/quarantineFiles (must be within allowed roots)",
                        false),
                arrayParameter("files",
                        "JSON array of file paths for moveFiles/organizeMove/quarantineFiles/deleteFiles/addTags/removeTags",
                        Map.of("type", "string")),
                arrayParameter("tags",
                        "JSON array of tag names for addTags/removeTags (tags lives in the app database only)",
                        Map.of("type", "string")),
                SkillParameter.string("color", "Optional tag color for addTags (e.g. red, #e11d48)", false),
                SkillParameter.string("reason", "Why this tag is suggested (for addTags; shown to user)", false),
                arrayParameter("keepPaths",
                        "JSON array of survivor file paths for quarantineFiles — at least one surviving copy per duplicate group must be declared (hard server guarantee)",
                        Map.of("type", "string")),
                SkillParameter.bool("confirmed",
                        "Internal HITL flag — the system sets it to true after the user approves the mutation "
                                + "confirmation card, then re-executes the operation directly. Never set it yourself: "
                                + "self-asserted values are ignored and the operation still suspends for user approval.",
                        false)},
                (args, ctx) -> {
                    // Starts as a mutable map, so the catch block can still write into it when a
                    // handler throws before the switch assigns a new map.
                    Map<String, Object> result = new LinkedHashMap<>();
                    String action = getString(args, "action", null);
                    // A missing or blank action returns early, so no handler runs.
                    if (action == null || action.isBlank()) {
                        result.put("success", false);
                        result.put("error", "Missing required parameter: action");
                        return result;
                    }

                    try {
                        // Routing uses the exact, case-sensitive action name. All seven mutations
                        // share one entry point, so none of them can reach execution without the
                        // approval gate.
                        result = switch (action) {
                            case "listRoots" -> doListRoots();
                            case "listEntries" -> doListEntries(args);
                            case "searchFiles" -> doSearchFiles(args);
                            case "planRename" -> doPlanRename(args);
                            case "readTextFile" -> doReadTextFile(args, ctx);
                            case "extractVision" -> doExtractVision(args, ctx);
                            case "open" -> doOpen(args, ctx);
                            case "executeRename", "moveFiles", "organizeMove", "quarantineFiles",
                                    "addTags", "removeTags", "deleteFiles" ->
                                handleMutationRequest(action, args, ctx);
                            // Unlisted names, including differently cased ones such as ListRoots,
                            // produce an error map rather than an exception.
                            default -> {
                                var r = new LinkedHashMap<String, Object>();
                                r.put("success", false);
                                r.put("error", "Unknown action: " + action);
                                yield r;
                            }
                        };
                    } catch (Exception e) {
                        // Any handler exception, including an IOException from open, is logged and
                        // turned into a failure map. The switch assignment never completed, so
                        // result is still the mutable map created at the start of the call.
                        log.warn("[LocalFileBrowserSkill] {} failed: {}", action, e.getMessage());
                        result.put("success", false);
                        result.put("error", e.getMessage());
                    }

                    // Cap result to avoid context explosion
                    if (result.get("entries") instanceof List<?> l && l.size() > 50) {
                        // Applies to any action that returns an entries list. Example: 120 entries
                        // yield entryCount 120, entriesTruncated true and only the first 50
                        // entries.
                        result.put("entryCount", l.size());
                        result.put("entriesTruncated", true);
                        result.put("entries", l.subList(0, 50));
                    }

                    return result;
                });
    }

    // ══════════════════════════════════════════════════
    // Action implementations (delegate to shared actions)
    // ══════════════════════════════════════════════════

    private Map<String, Object> doListRoots() {
        // Read-only and takes no arguments.
        return LocalFileBrowserSharedActions.listRoots();
    }

    private Map<String, Object> doListEntries(Map<String, Object> args) {
        // parentPath defaults to the root and pageSize to 200; getInt also falls back to 200 for
        // non-numeric input.
        return LocalFileBrowserSharedActions.listEntries(
                getString(args, "rootId", null),
                getString(args, "parentPath", ""),
                getString(args, "afterName", null),
                getInt(args, "pageSize", 200));
    }

    private Map<String, Object> doSearchFiles(Map<String, Object> args) {
        // Only the text true, in any case, enables recursion; values such as yes or 1 give a
        // non-recursive search.
        return LocalFileBrowserSharedActions.searchFiles(
                getString(args, "rootId", null),
                getString(args, "query", ""),
                Boolean.parseBoolean(getString(args, "recursive", "false")));
    }

    private Map<String, Object> doOpen(Map<String, Object> args, AgentContext ctx) throws IOException {
        var fileName = getString(args, "fileName", null);
        if (fileName == null || fileName.isBlank())
            return error("fileName required for open");

        // An absolute fileName is used as given. A relative one is anchored to rootId, or failing
        // that to the bound workspacePath, and never to the process working directory.
        Path requested = Path.of(fileName);
        Path root = null;
        if (!requested.isAbsolute()) {
            String rootId = getString(args, "rootId", null);
            if (rootId == null || rootId.isBlank()) {
                // Only a String workspacePath counts; a value of any other type leaves rootId
                // null, so the relative path is refused.
                rootId = ctx != null && ctx.get("workspacePath") instanceof String workspace ? workspace : null;
            }
            if (rootId == null || rootId.isBlank()) {
                return error("未绑定工作区，无法定位相对路径；请先从历史执行回执找到绝对路径放入 fileName，或指定绝对路径 rootId。不会使用 JVM 当前目录。");
            }
            root = Path.of(rootId);
            // A relative root would itself resolve against the JVM directory, so it is refused.
            if (!root.isAbsolute()) return error("rootId / workspacePath must be an absolute path for open");
            // Example: root /home/u/ws and fileName docs/a.txt give /home/u/ws/docs/a.txt.
            requested = root.resolve(requested);
        }

        // Runs the guard on the lexical path before the file system is touched; anything it throws
        // propagates to the handler's catch.
        Path guarded = LocalPathGuard.canonicalizeForWrite(requested.toString());
        final Path target;
        final BasicFileAttributes attrs;
        try {
            if (root != null) {
                // The root is reduced to its real path so that the containment test below compares
                // real path against real path.
                root = root.toRealPath();
                if (!Files.isDirectory(root)) {
                    return error("rootId / workspacePath is not a directory: " + root);
                }
            }
            // toRealPath follows every symlink and throws NoSuchFileException when any part of the
            // path is missing.
            target = guarded.toRealPath();
            // The symlink-resolved path goes through the same guard again, so a link is also
            // checked at its destination.
            LocalPathGuard.canonicalizeForWrite(target.toString());
            // Path.startsWith compares whole name elements, so /home/u/ws2 does not count as
            // inside /home/u/ws. If docs were a link to /etc, the target /etc/a.txt would fail
            // this test.
            if (root != null && !target.startsWith(root)) {
                return error("path escapes rootId / workspacePath via symlink: " + requested);
            }
            // The target is already resolved, so NOFOLLOW_LINKS reads the attributes of the final
            // object itself.
            attrs = Files.readAttributes(target,
                    BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException e) {
            // Only a missing path is turned into an error map here; other IOExceptions leave the
            // method.
            return error("File or directory does not exist: " + requested);
        }

        // Rejects sockets, devices and other entries that are neither regular files nor
        // directories.
        if (!attrs.isRegularFile() && !attrs.isDirectory()) {
            return error("open requires a regular file or directory: " + target);
        }
        if (!Files.isReadable(target)) {
            return error("File or directory is not readable: " + target);
        }
        final boolean isDirectory = attrs.isDirectory();
        // Directories report a size of 0; files report their byte size.
        final long sizeBytes = isDirectory ? 0 : attrs.size();
        final String name = target.getFileName().toString();

        // The openLocalFile metadata is built only after file:read allows it, and no file content
        // is read.
        var result = withReadPermission(target, name, sizeBytes, ctx, () -> Map.of(
                "success", true,
                "message", "已请求应用在 Tab 中打开：" + target,
                "openLocalFile", Map.of(
                        "path", target.toString(),
                        "name", name,
                        "sizeBytes", sizeBytes,
                        "isDirectory", isDirectory)));
        // Only the ask payload from buildFileReadAskPayload is a mutable map, so the overrides
        // below are applied only on this branch. The DENY result and the reader result are
        // immutable Map.of values.
        if (Boolean.TRUE.equals(result.get("awaitingFilePermission"))) {
            // open 语义是「打开」而非「读取」文件内容 — 注入 isDir 让审批卡按此区分
            result.put("isDir", isDirectory);
            // The description tells the user what an always-allow choice also grants: the
            // directory and its subdirectories for a directory, or sibling files for a file.
            result.put("description", "在应用Tab打开：" + target
                    + "。选择“本对话始终允许”会同时授权读取"
                    + (isDirectory ? "该目录及其子目录中的文件。" : "该文件所在目录中的其他文件。"));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> doReadTextFile(Map<String, Object> args, AgentContext ctx) {
        var rootId = getString(args, "rootId", null);
        var fileName = getString(args, "fileName", null);

        // Office documents (docx/pptx/xlsx/doc/ppt/xls): structured text
        // extraction with its own read check; other file types go through
        // the raw-text read check below.
        if (LocalTextExtractService.isExtractable(fileName)) {
            // Office detection is by file name alone and happens before any other check, so Office
            // files never reach checkReadTarget.
            return doReadOfficeDocument(rootId, fileName, ctx);
        }

        // checkReadTarget returns either an error map or a resolved file with its size, never
        // both.
        var check = LocalFileBrowserSharedActions.checkReadTarget(rootId, fileName);
        if (check.error() != null)
            return check.error();

        Path target = check.target().file();

        if (permissionService == null || ctx == null || ctx.getSessionId() == null) {
            // Fail-closed: without a permission service and session context
            // file:read rules cannot be enforced.
            return Map.of("success", false,
                    "error", "Reading file content requires the permission service (unavailable in this context).");
        }
        // The rule is evaluated against the resolved path, not against the raw fileName the model
        // passed.
        Action action = permissionService.evaluate(ctx.getSessionId(), "file:read", target.toString());
        switch (action) {
            case DENY -> {
                // DENY rule — hard reject
                return Map.of("success", false,
                        "error", "User denied reading '" + fileName + "' (permission rule).");
            }
            case ASK -> {
                // No allow-rule: suspend for user approval.
                return buildFileReadAskPayload(target, fileName, check.target().sizeBytes());
            }
            // Any Action other than DENY and ASK is treated as permission to read.
            default -> {
                // ALLOW
            }
        }

        // readTextContent receives the size measured during the target check, along with the name
        // shown to the model.
        return LocalFileBrowserSharedActions.readTextContent(target, check.target().sizeBytes(), fileName);
    }

    /** Office structured text extraction — delegates to the shared actions,
     *  gated by file:read. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> doReadOfficeDocument(String rootId, String fileName, AgentContext ctx) {
        // Extraction sits inside the supplier, so it starts only when file:read allows it; an ASK
        // returns the approval payload without extracting.
        var check = LocalFileBrowserSharedActions.checkOfficeReadTarget(rootId, fileName);
        if (check.error() != null)
            return check.error();
        Path file = check.target().file();
        long size = check.target().sizeBytes();
        return withReadPermission(file, fileName, size, ctx,
                () -> LocalFileBrowserSharedActions.readOfficeContent(textExtractService, file, size, fileName));
    }

    /** Optional OCR for a PPT/PDF/image under an approved local root, gated
     *  by file:read. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> doExtractVision(Map<String, Object> args, AgentContext ctx) {
        var rootId = getString(args, "rootId", null);
        var fileName = getString(args, "fileName", null);
        // Uses the same target check as Office reading, before the gate is applied.
        var check = LocalFileBrowserSharedActions.checkOfficeReadTarget(rootId, fileName);
        if (check.error() != null) return check.error();
        Path file = check.target().file();
        long size = check.target().sizeBytes();
        // OCR runs only after the gate, so an ASK or DENY result never creates a scratch
        // directory.
        return withReadPermission(file, fileName, size, ctx,
                () -> readVisionContent(file, fileName, size));
    }

    private Map<String, Object> readVisionContent(Path file, String fileName, long size) {
        if (visionIndexer == null) {
            return Map.of("success", false,
                    "error", "Vision extraction is not available in this context (vision indexer not wired).");
        }
        // A status beginning with unavailable stops the call before any temp files are created; a
        // null status is treated as available.
        String status = visionIndexer.visionStatus();
        if (status != null && status.startsWith("unavailable")) {
            return Map.of("success", false,
                    "error", "System OCR unavailable: " + status + ". Use readTextFile for the text layer instead.");
        }
        // The extension comes from the name the model passed, not from the resolved path.
        String ext = FileTextExtractor.extOf(fileName);
        Path workDir = null;
        try {
            // Each call gets its own scratch directory, which the finally block removes whether
            // extraction succeeds or throws.
            workDir = Files.createTempDirectory("maxquery-local-vision-");
            List<KnowledgeVisionIndexer.VisionChunk> chunks =
                    visionIndexer.extractVision(file, ext, workDir);
            var result = new LinkedHashMap<String, Object>();
            result.put("success", true);
            result.put("fileName", fileName);
            result.put("sizeBytes", size);
            result.put("format", "vision-ocr");
            result.put("visionStatus", status);
            result.put("meta", chunks.size() + "个视觉补充块");
            result.put("title", fileName);
            List<Map<String, Object>> rows = new ArrayList<>();
            StringBuilder text = new StringBuilder();
            // Each chunk becomes a structured row plus a labelled block in the combined text; a
            // row carries only the anchors that are non-null.
            for (KnowledgeVisionIndexer.VisionChunk chunk : chunks) {
                var row = new LinkedHashMap<String, Object>();
                if (chunk.slideNo() != null) row.put("slideNo", chunk.slideNo());
                if (chunk.pageStart() != null) row.put("pageStart", chunk.pageStart());
                if (chunk.pageEnd() != null) row.put("pageEnd", chunk.pageEnd());
                row.put("blockKind", chunk.blockKind());
                row.put("content", chunk.content());
                rows.add(row);
                // The label prefers the slide number, then the page start, then a plain image
                // label. Example: a chunk with slideNo 3 and pageStart 5 is labelled as slide 3.
                if (chunk.slideNo() != null) {
                    text.append("【幻灯片").append(chunk.slideNo()).append(" · OCR】\n");
                } else if (chunk.pageStart() != null) {
                    text.append("【PDF 第").append(chunk.pageStart()).append("页 · OCR】\n");
                } else {
                    text.append("【图片 OCR】\n");
                }
                text.append(chunk.content()).append('\n');
            }
            result.put("chunks", rows);
            result.put("content", text.toString());
            // An empty chunk list still succeeds, with empty content and an explanatory message.
            if (chunks.isEmpty()) {
                result.put("message", "OCR completed: no incremental text beyond the document text layer.");
            }
            return result;
        } catch (Exception e) {
            // Any extraction exception becomes an error map; the finally block still cleans the
            // scratch directory.
            return Map.of("success", false, "error", "Vision extraction failed: " + e.getMessage());
        } finally {
            if (workDir != null) {
                try {
                    // Reverse lexical order puts children before their parents, for example
                    // work/a/b.png, then work/a, then work, so each directory is empty when it is
                    // deleted. Individual delete failures are ignored.
                    try (Stream<Path> paths = Files.walk(workDir)) {
                        paths.sorted(Comparator.reverseOrder())
                                .forEach(p -> {
                                    try {
                                        Files.deleteIfExists(p);
                                    } catch (Exception ignored) {
                                    }
                                });
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** file:read HITL gate shared by open, Office reading and extractVision:
     *  a DENY rule hard-rejects, ASK suspends for approval, otherwise the
     *  reader runs. */
    private Map<String, Object> withReadPermission(Path file, String fileName, long size, AgentContext ctx,
                                                   Supplier<Map<String, Object>> reader) {
        // Fails closed when the service, the context or the session id is missing, because rules
        // are scoped per session.
        if (permissionService == null || ctx == null || ctx.getSessionId() == null) {
            return Map.of("success", false,
                    "error", "Reading file content requires the permission service (unavailable in this context).");
        }
        // The decision depends on the session, the file:read permission and the resolved path
        // string.
        Action action = permissionService.evaluate(ctx.getSessionId(), "file:read", file.toString());
        switch (action) {
            case DENY -> {
                return Map.of("success", false,
                        "error", "User denied reading '" + fileName + "' (permission rule).");
            }
            case ASK -> {
                return buildFileReadAskPayload(file, fileName, size);
            }
            // Any Action other than DENY and ASK runs the supplier, so the reader executes only on
            // this branch.
            default -> {
                return reader.get();
            }
        }
    }

    /** HITL suspension payload for a file:read ASK. */
    private Map<String, Object> buildFileReadAskPayload(Path target, String fileName, long sizeBytes) {
        var perm = new LinkedHashMap<String, Object>();
        // success is true because suspension is not a failure; callers recognise it by the
        // awaitingFilePermission flag.
        perm.put("success", true);
        perm.put("message", "[AWAITING_FILE_PERMISSION] " + target);
        perm.put("awaitingFilePermission", true);
        perm.put("permission", "file:read");
        perm.put("target", target.toString());
        // readTextFile 授权的是「读取文件内容」而非「浏览目录」——
        // 审批卡的目录级“本对话始终允许”的附加说明按文件语义呈现（isDir=false）。
        perm.put("isDir", false);
        perm.put("description",
                "读取文件内容进 AI 上下文：" + target
                        + "。选择“本对话始终允许”会同时授权读取该文件所在目录中的其他文件。");
        // Keeps the name as the model supplied it, next to the resolved target path.
        perm.put("fileName", fileName);
        perm.put("sizeBytes", sizeBytes);
        return perm;
    }

    /**
     * Read-only guidance: returns the supported modes and the expected operations shape but
     * renames nothing. The model drafts the plan and submits it through executeRename.
     */
    private Map<String, Object> doPlanRename(Map<String, Object> args) {
        var rootId = getString(args, "rootId", null);
        // Only a missing rootId is rejected; a blank one passes, and its value is not used
        // further.
        if (rootId == null)
            return error("rootId required for planRename");
        var result = new LinkedHashMap<String, Object>();
        result.put("success", true);
        result.put("message", "AI 可根据 listEntries 结果生成 rename 建议，经用户确认后走 executeRename");
        result.put("modes", List.of("REPLACE_TEXT (find/replace)", "ADD_TEXT (prefix/suffix)",
                "FORMAT (base + index)"));
        result.put("hint", "建议输出格式: operations=[{oldPath, newPath, reason}]");
        return result;
    }

    // ══════════════════════════════════════════════════
    // Mutation operations (Human-in-the-Loop)
    // ══════════════════════════════════════════════════

    /**
     * Entry point for mutation actions. Executes only when {@code confirmed=true}
     * comes together with the server-side fileMutationApproved context marker;
     * otherwise routes to confirmation-awaiting.
     */
    private Map<String, Object> handleMutationRequest(String action, Map<String, Object> args, AgentContext ctx) {
        // Example: confirmed=true from the model without the context marker still suspends, and
        // the marker without confirmed also suspends; only both together execute.
        boolean confirmed = isConfirmed(args);
        // 双信号：confirmed=true 必须同轮伴随服务端审批回执 fileMutationApproved（ctx 标记）。
        boolean receipt = ctx != null && Boolean.TRUE.equals(ctx.get("fileMutationApproved"));
        if (confirmed && receipt) {
            return executeMutation(action, args);
        }
        // 模型自签 confirmed=true 不能绕过：缺少真实审批回执时一律挂起等用户点头。
        return createAwaitingMutationRequest(action, args);
    }

    /** 模型是否宣称用户已确认（self-asserted，可被 prompt injection 伪造）。 */
    private static boolean isConfirmed(Map<String, Object> args) {
        // Accepts Boolean true or any value whose text is true ignoring case. A missing value
        // becomes the text null and yields false.
        Object v = args != null ? args.get("confirmed") : null;
        return Boolean.TRUE.equals(v) || "true".equalsIgnoreCase(String.valueOf(v));
    }

    private Map<String, Object> createAwaitingMutationRequest(String action, Map<String, Object> args) {
        // The payload echoes the proposed arguments so that the approval card shows exactly what
        // would run if the user approves.
        var result = new LinkedHashMap<String, Object>();
        result.put("success", true);
        result.put("message", "[AWAITING_FILE_MUTATION] " + action);
        result.put("awaitingFileMutation", true);
        result.put("action", action);
        // Structured arguments are passed through unparsed; they are validated only in
        // executeMutation, after approval.
        Object operations = args.get("operations");
        Object files = args.get("files");
        Object tags = args.get("tags");
        Object keepPaths = args.get("keepPaths");
        String targetDir = getString(args, "targetDir", null);
        String tagColor = getString(args, "color", null);
        String tagReason = getString(args, "reason", null);
        if (operations != null)
            result.put("operations", operations);
        if (files != null)
            result.put("files", files);
        if (tags != null)
            result.put("tags", tags);
        if (keepPaths != null)
            result.put("keepPaths", keepPaths);
        // Blank strings are left off the card rather than shown empty.
        if (targetDir != null && !targetDir.isBlank())
            result.put("targetDir", targetDir);
        if (tagColor != null && !tagColor.isBlank())
            result.put("color", tagColor);
        if (tagReason != null && !tagReason.isBlank())
            result.put("reason", tagReason);

        String approvalText = switch (action) {
            case "executeRename" -> "批量重命名操作需要用户确认——请展示 operations 列表并等待用户批准";
            case "moveFiles" -> "文件移动操作需要用户确认——请展示源/目标路径并等待用户批准";
            case "organizeMove" -> "批量整理操作需要用户确认——请展示分组计划（含将创建的目标目录）并等待用户批准";
            case "quarantineFiles" -> "去重隔离操作需要用户确认——请展示非保留副本与保留声明（至少一组一副本）并等待用户批准";
            case "addTags" -> "标签建议需要用户确认——请展示标签与理由（仅存应用库）并等待用户批准";
            case "removeTags" -> "标签摘除操作需要用户确认——请展示待摘除标签并等待用户批准";
            case "deleteFiles" -> "文件删除操作需要用户双重确认——请展示待删除文件列表并等待用户明确批准";
            default -> "此操作需要用户确认";
        };
        result.put("approvalMessage", approvalText);
        result.put("securityNote", "Agent 不可自批。调用后系统会弹出确认卡：用户批准则自动以 confirmed=true "
                + "重执行本操作（无需重试），拒绝则收到明确失败。变更操作永不落会话级授权——每次都要用户点头。");
        return result;
    }

    /**
     * Executes an HITL-approved mutation directly. Reached only through the
     * receipt gate in handleMutationRequest. Execution, validation and error
     * messages are in LocalFileBrowserMutations.
     */
    private Map<String, Object> executeMutation(String action, Map<String, Object> args) {
        // The array arguments are normalised into string lists through LocalFileBrowserMutations
        // up front, and each action then checks only the lists it needs.
        List<String> files = LocalFileBrowserMutations.stringValues(args.get("files"));
        List<String> tags = LocalFileBrowserMutations.stringValues(args.get("tags"));
        List<String> keepPaths = LocalFileBrowserMutations.stringValues(args.get("keepPaths"));
        String targetDir = getString(args, "targetDir", null);
        return switch (action) {
            case "executeRename" -> {
                List<Map<String, String>> plan = LocalFileBrowserMutations
                        .renamePlanValues(args.get("operations"));
                // An empty rename plan returns an error before anything is renamed.
                yield plan.isEmpty()
                        ? error("operations (JSON array of {oldPath, newPath}) required for executeRename")
                        : LocalFileBrowserMutations.executeRename(plan, tagService);
            }
            // Move, organize and quarantine each require a non-empty file list and a non-blank
            // targetDir.
            case "moveFiles" -> !files.isEmpty() && targetDir != null && !targetDir.isBlank()
                    ? LocalFileBrowserMutations
                    .moveFiles(files, targetDir, tagService)
                    : error("files (array of absolute paths) and targetDir required for moveFiles");
            case "organizeMove" -> !files.isEmpty() && targetDir != null && !targetDir.isBlank()
                    ? LocalFileBrowserMutations
                    .organizeMove(files, targetDir, tagService)
                    : error(
                            "files (array of absolute paths) and targetDir required for organizeMove (targetDir may not exist — it will be created)");
            // keepPaths is not checked here; it is passed to quarantineFiles as given.
            case "quarantineFiles" -> !files.isEmpty() && targetDir != null && !targetDir.isBlank()
                    ? LocalFileBrowserMutations
                    .quarantineFiles(files, keepPaths, targetDir, tagService)
                    : error("files (to quarantine) and targetDir (quarantine directory) required for quarantineFiles");
            // deleteFiles is called without the tag service.
            case "deleteFiles" -> files.isEmpty()
                    ? error("files (array of absolute paths) required for deleteFiles")
                    : LocalFileBrowserMutations.deleteFiles(files);
            // Tags added this way are recorded with the source AI_SUGGESTED, along with the
            // optional color and reason.
            case "addTags" -> !files.isEmpty() && !tags.isEmpty()
                    ? LocalFileBrowserMutations.addTags(files, tags,
                    getString(args, "color", null),
                    getString(args, "reason", null), "AI_SUGGESTED", tagService)
                    : error("files (array of paths) and tags (array of names) required for addTags");
            // An empty tags list is accepted; according to the error text it means clearing all
            // tags from the files.
            case "removeTags" -> files.isEmpty()
                    ? error("files (array of paths) required for removeTags; tags empty = clear all tags")
                    : LocalFileBrowserMutations.removeTags(files, tags,
                    tagService);
            default -> error("Unknown mutation action: " + action);
        };
    }

    // ══════════════════════════════════════════════════
    // Schema helpers
    // ══════════════════════════════════════════════════

    private static SkillParameter arrayParameter(String name,
            String description, Map<String, Object> items) {
        // Builds a non-required parameter of type array and attaches a JSON schema, so the model
        // sees the element type.
        var parameter = new SkillParameter(name, "array", description, false);
        var schema = new LinkedHashMap<String, Object>();
        schema.put("type", "array");
        schema.put("items", items);
        parameter.setJsonSchema(schema);
        return parameter;
    }

    private static Map<String, Object> renameOperationSchema() {
        // The item schema declares oldPath and newPath as strings but lists neither as required.
        var properties = new LinkedHashMap<String, Object>();
        properties.put("oldPath", Map.of("type", "string"));
        properties.put("newPath", Map.of("type", "string"));
        var item = new LinkedHashMap<String, Object>();
        item.put("type", "object");
        item.put("properties", properties);
        return item;
    }

    // ══════════════════════════════════════════════════
    // Helpers
    // ══════════════════════════════════════════════════

    private static String getString(Map<String, Object> args, String key, String defaultVal) {
        // Any value is converted with toString, so JSON numbers and booleans arrive as text; for
        // example 100 becomes "100".
        var v = args.get(key);
        return v != null ? v.toString() : defaultVal;
    }

    private static int getInt(Map<String, Object> args, String key, int defaultVal) {
        // When the key is absent, the default's own text is parsed. Non-numeric input such as
        // "abc" or "1e2" falls back to the default.
        try {
            return Integer.parseInt(getString(args, key, String.valueOf(defaultVal)));
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    private static Map<String, Object> error(String message) {
        // Returns a mutable map, unlike the Map.of literals used elsewhere, so callers can add
        // keys to it.
        var r = new LinkedHashMap<String, Object>();
        r.put("success", false);
        r.put("error", message);
        return r;
    }
}
