/*
 * Implements an agent tool that reads, writes, edits, globs and greps files, choosing the
 * operation from the "action" argument. Each action resolves its path against a relative-path
 * root: the internal workspace, the bound project folder, or the per-session directory. It then
 * runs checkSecurity, which yields allow, deny or ask. Every ask goes to handleAsk, which either
 * returns a permission-request result or, in a coding-job child session, waits for the user,
 * grants a one-time permission and re-runs the same action. Writes and edits repeat the permission
 * check in the atomic-write callback, and write also refuses to overwrite an existing file the
 * session has not read. glob and grep walk the tree themselves, pass each file through the same
 * security check, and cap depth, result counts and output size.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.net.NetworkTransport;
import com.aliyun.odps.agentic.permission.Action;
import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.permission.AgentFileReadTracker;
import com.mivelor.server.agent.permission.FilePermissionService;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.coding.SourceEditReceipt;
import com.mivelor.server.coding.job.CodingJobService;
import com.mivelor.server.coding.job.ConfirmWaitBudget;
import com.mivelor.server.filebrowser.LocalPathGuard;
import com.mivelor.server.io.SafeFileIo;
import com.mivelor.server.io.TextFileReadSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 文件操作 Skill：read/write/edit/glob/grep。
 */
public class FileOpsSkill implements Skill {

    /**
     * Upper bound for the read "limit" argument, and also its default when no limit is given.
     */
    private static final int MAX_READ_LINES = 2000;
    /**
     * Length cap applied by truncate to read, glob and grep output, measured with String.length().
     */
    private static final int MAX_OUTPUT_BYTES = 100 * 1024;
    /**
     * glob stops collecting once this many matching paths are gathered; visitFile returns
     * TERMINATE when the count is reached.
     */
    private static final int MAX_GLOB_RESULTS = 1000;
    private static final int MAX_GLOBSTAR_EXPANSION_DEPTH = 4;
    /**
     * Used twice in runGrepEngine: once as the wait for the output reader, then again as the wait
     * for the process to exit.
     */
    private static final long GREP_TIMEOUT_MS = 15000;
    /**
     * Size limit handed to TextFileReadSupport.readLines; larger files come back as an error
     * outcome instead of lines.
     */
    private static final long MAX_READ_FILE_SIZE = 10 * 1024 * 1024;
    /** grep 候选文件上限。 */
    private static final int MAX_GREP_CANDIDATES = 1000;
    /** 递归搜索时剪枝的噪声目录。 */
    private static final Set<String> GREP_NOISE_DIRS = Set.of(
            "node_modules", "target", "dist", "build", "out", "__pycache__", "vendor", "coverage");
    /** 每次交给搜索引擎的文件数。 */
    private static final int GREP_FILE_CHUNK = 500;
    /** 单次 grep 最多返回的匹配行数（rg --max-count 是每文件上限，不够限全局）。 */
    private static final int MAX_GREP_OUTPUT_LINES = 200;
    /** glob/grep 递归遍历深度，防病态目录树。 */
    private static final int MAX_WALK_DEPTH = 20;
    /**
     * A session id must match this before it is used as a directory name under sessions/;
     * otherwise resolvePath falls back to the workspace root and root=session is rejected in
     * execute.
     */
    private static final Pattern SAFE_SESSION_ID = Pattern.compile("[A-Za-z0-9._-]+");

    /**
     * Normalized absolute path; it is the base for root=internal, the parent of sessions/<id>, the
     * home of skills/, and always the first entry of allowedDirs.
     */
    private final Path workspaceRoot;
    /**
     * Paths whose literal form starts with one of these dirs, and whose real path also stays
     * inside one, are allowed without asking unless the location is sensitive.
     */
    private final List<Path> allowedDirs;
    /**
     * Reads are allowed when the real path lies inside one of these; writes are denied when either
     * the literal or the real path lies inside.
     */
    private final List<Path> readOnlyDirs;
    /**
     * May be null; paths outside allowedDirs and the bound project folder are then hard-denied
     * because no permission service can be consulted.
     */
    private final FilePermissionService permissionService;
    // SQL 编辑器目录：只写进 path 参数描述；未绑定项目且 glob 使用默认 path 时追加搜索该目录
    // （过权限检查，不扩展 allowedDirs）。null = 不标注也不追加。
    private final String sqlDirHint;
    /** 本会话"已读过"追踪器（可空）。 */
    private final AgentFileReadTracker readTracker;
    /** worker 局部 ask 经作业确认链路等待用户审批（可空 = 沿用 askPermission）。 */
    private final CodingJobService codingJobService;
    /** worker 局部 ask 的等待上限（秒）。 */
    long childAskTimeoutSeconds = 240;
    /**
     * Subtracted through ConfirmWaitBudget together with childAskTimeoutSeconds to get how long
     * handleAsk waits for a child-session confirmation.
     */
    private static final long CHILD_ASK_SAFETY_MARGIN_SECONDS = 10;

    /**
     * Shorter constructors chain down to the seven-argument one, filling the missing parts with
     * null or an empty list.
     */
    public FileOpsSkill(Path workspaceRoot) {
        this(workspaceRoot, List.of(), null);
    }

    public FileOpsSkill(Path workspaceRoot, List<Path> extraAllowedDirs) {
        this(workspaceRoot, extraAllowedDirs, null);
    }

    public FileOpsSkill(Path workspaceRoot, List<Path> extraAllowedDirs, FilePermissionService permissionService) {
        this(workspaceRoot, extraAllowedDirs, permissionService, null);
    }

    public FileOpsSkill(Path workspaceRoot, List<Path> extraAllowedDirs, FilePermissionService permissionService,
                        String sqlDirHint) {
        this(workspaceRoot, extraAllowedDirs, permissionService, sqlDirHint, null);
    }

    public FileOpsSkill(Path workspaceRoot, List<Path> extraAllowedDirs, FilePermissionService permissionService,
                        String sqlDirHint, AgentFileReadTracker readTracker) {
        this(workspaceRoot, extraAllowedDirs, permissionService, sqlDirHint, readTracker, null);
    }

    public FileOpsSkill(Path workspaceRoot, List<Path> extraAllowedDirs, FilePermissionService permissionService,
                        String sqlDirHint, AgentFileReadTracker readTracker, CodingJobService codingJobService) {
        this(workspaceRoot, extraAllowedDirs, permissionService, sqlDirHint, readTracker, codingJobService, List.of());
    }

    /**
     * Null extraAllowedDirs and readOnlyDirs are accepted as empty; every stored path is made
     * absolute and normalized so the later startsWith checks compare like with like.
     */
    public FileOpsSkill(Path workspaceRoot, List<Path> extraAllowedDirs, FilePermissionService permissionService,
                        String sqlDirHint, AgentFileReadTracker readTracker, CodingJobService codingJobService,
                        List<Path> readOnlyDirs) {
        this.workspaceRoot = workspaceRoot.toAbsolutePath().normalize();
        this.allowedDirs = new ArrayList<>();
        this.allowedDirs.add(this.workspaceRoot);
        if (extraAllowedDirs != null) {
            extraAllowedDirs.stream()
                    .map(p -> p.toAbsolutePath().normalize())
                    .forEach(this.allowedDirs::add);
        }
        // Read-only dirs are normalized here but resolved to real paths only per check in
        // isReadOnlyTarget and checkSecurity, so a directory created later is still resolved
        // correctly.
        this.readOnlyDirs = readOnlyDirs == null ? List.of() : readOnlyDirs.stream()
                .map(p -> p.toAbsolutePath().normalize()).toList();
        this.permissionService = permissionService;
        this.sqlDirHint = sqlDirHint;
        this.readTracker = readTracker;
        this.codingJobService = codingJobService;
    }

    /**
     * 访问检查结果三态：
     * <ul>
     *   <li>{@link Action#ALLOW} — 允许，直接执行操作</li>
     *   <li>{@link Action#DENY} — 拒绝，返回 denyReason</li>
     *   <li>{@link Action#ASK} — 需要用户授权，返回 permData</li>
     * </ul>
     */
    private record SecurityCheck(Action action, String denyReason, Map<String, Object> permData) {
        static SecurityCheck allow() {
            return new SecurityCheck(Action.ALLOW, null, null);
        }

        static SecurityCheck deny(String reason) {
            return new SecurityCheck(Action.DENY, reason, null);
        }

        static SecurityCheck ask(Map<String, Object> permData) {
            return new SecurityCheck(Action.ASK, null, permData);
        }
    }

    @Override
    public String getName() {
        return "fileOps";
    }

    @Override
    public String getDescription() {
        // Each rule stated here is enforced in code: confirmed=true in executeWrite/executeEdit,
        // read-before-overwrite in unreadWriteReason, and the SKILL.md write denial in
        // checkSecurity.
        return "File operations: read, write, edit (surgical replace), glob (find by pattern), grep (search content). " +
                "Operates within the workspace directory. For write/edit, set confirmed=true to confirm the operation. " +
                "Before overwriting an existing file with write, read it in this session first " +
                "(action=read, any offset/limit) — writes to files not read this session are rejected; " +
                "creating new files is unaffected. " +
                "Note: skill definition files (skills/*/SKILL.md) are managed exclusively by the " +
                "manageSkill tool — use manageSkill to create/update them, not fileOps " +
                "(a skill's scripts/references/assets resource files are writable here).";
    }

    @Override
    public SkillParameter[] getParameters() {
        // The path description appends the SQL editor directory only when sqlDirHint is non-null,
        // matching the extra search root executeGlob adds.
        return new SkillParameter[]{
                SkillParameter.enumeration("action", "Operation: read, write, edit (surgical replace), glob (find by pattern), grep (search content)",
                        true, List.of("read", "write", "edit", "glob", "grep")),
                SkillParameter.string("path",
                        "Required for read/write/edit; omit or use '.' for glob/grep in the active root. All relative paths, " +
                        "including subdirectories, resolve from the bound workspace folder, or sessions/<sessionId>/ " +
                        "when unbound. Absolute paths are used unchanged, subject to permissions. Search results are " +
                        "absolute paths and can be reused directly. For MaxQuery-managed paths such as sessions/... " +
                        "or skills/..., set root=internal or use the absolute receipt path. Edit requires an existing " +
                        "file: after FILE_NOT_FOUND, locate the file or use write only if the user requested creation." +
                        (sqlDirHint != null
                                ? " SQL editor files: " + sqlDirHint + "/ (unbound default glob also searches it)."
                                : ""),
                        false),
                SkillParameter.enumeration("root",
                        "Relative-path base: project (bound folder), session (current session artifacts), internal " +
                        "(MaxQuery-managed workspace root). Omit to use the bound project or, when unbound, the " +
                        "session directory. Does not change permissions or absolute paths.",
                        false, List.of("project", "session", "internal")),
                SkillParameter.string("content", "Content to write (required for action=write)", false),
                SkillParameter.string("old_string",
                        "Exact text to find and replace (for action=edit). Must match uniquely unless replace_all=true.", false),
                SkillParameter.string("new_string",
                        "Replacement text (required for action=edit). Use an explicit empty string to delete the matched text.", false),
                SkillParameter.bool("replace_all",
                        "Replace all occurrences of old_string (for action=edit, default: false)", false),
                SkillParameter.string("pattern", "Glob pattern (e.g. '**/*.sql') for action=glob, or regex for action=grep", false),
                SkillParameter.number("offset", "Start reading from this line number, 0-based (for action=read)", false),
                SkillParameter.number("limit", "Max lines to read (for action=read, default: 2000)", false),
                SkillParameter.bool("confirmed", "Set to true to confirm write/edit operations. You MUST show the content to the user first.", false),
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // Validation order: action, then root, then the context root=project and root=session
        // need; only after all of these does an action method run.
        String action = SkillArgUtils.asString(args.get("action"), null);
        if (action == null || action.isBlank()) {
            return SkillResult.failure("action parameter is required");
        }
        Object root = args.get("root");
        // root is compared as a raw object, so a non-String value such as a number fails here
        // instead of reaching resolvePath.
        if (root != null && !List.of("project", "session", "internal").contains(root)) {
            return SkillResult.failure("root must be project, session, or internal");
        }
        // Without this check, resolvePath would call Path.of on a null project path for
        // root=project.
        if ("project".equals(root) && boundProject(context) == null) {
            return SkillResult.failure("root=project requires a bound workspace folder");
        }
        // Without this check, root=session with a missing or malformed session id would fall
        // through in resolvePath to the workspace root.
        if ("session".equals(root)
                && (context == null || context.getSessionId() == null
                        || !SAFE_SESSION_ID.matcher(context.getSessionId()).matches())) {
            return SkillResult.failure("root=session requires a valid current session");
        }

        return switch (action) {
            case "read" -> executeRead(args, context);
            case "write" -> executeWrite(args, context);
            case "edit" -> executeEdit(args, context);
            case "glob" -> executeGlob(args, context);
            case "grep" -> executeGrep(args, context);
            default -> SkillResult.failure("Unknown action: " + action + ". Use: read, write, edit, glob, grep");
        };
    }

    private SkillResult executeRead(Map<String, Object> args, AgentContext context) {
        String pathStr = SkillArgUtils.asString(args.get("path"), null);
        if (pathStr == null || pathStr.isBlank()) {
            return SkillResult.failure("path is required for read");
        }
        // The security check runs before any file-system inspection, so FILE_NOT_FOUND and
        // directory listings are only produced for paths the caller may read.
        Path filePath = resolvePath(pathStr, args, context);
        SecurityCheck sc = checkSecurity(filePath, false, context);
        if (sc.action() == Action.DENY) {
            return SkillResult.failure(sc.denyReason());
        }
        if (sc.action() == Action.ASK) {
            // The retry lambda re-enters executeRead with the same arguments; during the retry the
            // one-time grant makes checkSecurity return ALLOW through the permission service.
            return handleAsk(sc, context, () -> executeRead(args, context));
        }
        final BasicFileAttributes attributes;
        try {
            // A missing path raises NoSuchFileException, which is turned into the structured
            // FILE_NOT_FOUND result instead of a generic failure.
            attributes = Files.readAttributes(filePath, BasicFileAttributes.class);
        } catch (NoSuchFileException e) {
            return missingFile(pathStr, filePath, context);
        } catch (IOException e) {
            return SkillResult.failure("Failed to inspect file: " + filePath + ": " + e.getMessage());
        }
        // A directory is not read as text; up to 200 entries are listed instead, and resolvedPath
        // is attached only when the listing succeeds.
        if (attributes.isDirectory()) {
            SkillResult result = readDirectory(filePath);
            if (result.isSuccess()) result.setData(Map.of("resolvedPath", filePath.toString()));
            return result;
        }

        // 分页参数：limit 不超过 MAX_READ_LINES
        int offset = SkillArgUtils.asInt(args.get("offset"), 0);
        int limit = SkillArgUtils.asInt(args.get("limit"), MAX_READ_LINES);
        // Example: limit=5000 becomes 2000, and an omitted limit is 2000 as well; offset is passed
        // through unchanged.
        limit = Math.min(limit, MAX_READ_LINES);

        TextFileReadSupport.ReadOutcome outcome =
                TextFileReadSupport.readLines(filePath, offset, limit, MAX_READ_FILE_SIZE);
        if (outcome.error() != null) {
            return SkillResult.failure(outcome.error());
        }
        // 读取成功即入已读集合（含 offset 超尾的"已知行数"场景——模型确实看到了文件大小信息）。
        markReadIfTracked(filePath, context);
        int totalLines = outcome.totalLines();

        // Past the end is a success, not an error: for a 10-line file with offset 10 the text is
        // "File has 10 lines. Offset 10 is past end."
        if (offset >= totalLines) {
            return SkillResult.success("File has " + totalLines + " lines. Offset " + offset + " is past end.",
                    Map.of("resolvedPath", filePath.toString()));
        }

        // 格式化带行号（1 起）的输出
        StringBuilder sb = new StringBuilder();
        // Line numbers are 1-based and start from the window start: with windowStart 100 the first
        // printed line is "101: ...".
        for (int i = 0; i < outcome.lines().size(); i++) {
            sb.append(outcome.windowStart() + i + 1).append(": ").append(outcome.lines().get(i)).append("\n");
        }
        // The trailer tells the caller how many lines follow the window, so it can continue by
        // raising offset.
        if (outcome.remainingLines() > 0) {
            sb.append("\n... (").append(outcome.remainingLines()).append(" more lines, use offset to continue)");
        }

        String output = truncate(sb.toString());
        return SkillResult.success(output, Map.of("resolvedPath", filePath.toString()));
    }

    /**
     * Entries are sorted by path, only the first 200 are kept, each is made absolute with '/'
     * separators, and directories end in '/'; try-with-resources closes the listing stream.
     */
    private SkillResult readDirectory(Path directory) {
        try (Stream<Path> stream = Files.list(directory)) {
            List<String> entries = stream.sorted().limit(200).map(p -> {
                String path = p.toAbsolutePath().normalize().toString().replace('\\', '/');
                return Files.isDirectory(p) ? path + "/" : path;
            }).toList();
            return SkillResult.success(String.join("\n", entries));
        } catch (Exception e) {
            return SkillResult.failure("Failed to list directory: " + e.getMessage());
        }
    }

    private SkillResult executeWrite(Map<String, Object> args, AgentContext context) {
        String pathStr = SkillArgUtils.asString(args.get("path"), null);
        // content must be a String; an empty string is accepted and writes an empty file, while a
        // missing or non-string value fails.
        String content = args.get("content") instanceof String s ? s : null;
        boolean confirmed = SkillArgUtils.asBoolean(args.get("confirmed"), false);

        if (pathStr == null || pathStr.isBlank()) {
            return SkillResult.failure("path is required for write");
        }
        if (content == null) {
            return SkillResult.failure("content is required for write");
        }

        // The confirmed check comes before path resolution, so an unconfirmed call never reaches
        // the permission checks or raises an ask.
        if (!confirmed) {
            return SkillResult.failure("Write requires confirmed=true. Show the content to the user and get approval first.");
        }

        Path filePath = resolvePath(pathStr, args, context);
        SecurityCheck sc = checkSecurity(filePath, true, context);
        if (sc.action() == Action.DENY) {
            return SkillResult.failure(sc.denyReason());
        }
        if (sc.action() == Action.ASK) {
            return handleAsk(sc, context, () -> executeWrite(args, context));
        }
        // The read-before-overwrite guard runs after security; a write to a new file passes it
        // because unreadWriteReason only applies to existing regular files.
        String unreadReason = unreadWriteReason(filePath, context);
        if (unreadReason != null) return SkillResult.failure(unreadReason);

        try {
            // The snapshot holds the content before the write; it is handed to the conditional
            // write and becomes the "before" text of the SourceEditReceipt.
            SafeFileIo.TextSnapshot original = SafeFileIo.readTextSnapshot(filePath);
            // The callback repeats the security check and the unread guard at save time; either
            // one throwing IOException lands in the catch below as a "Failed to write file"
            // result.
            SafeFileIo.conditionalAtomicWriteString(filePath, original, content, () -> {
                requireWriteAllowed(filePath, context);
                String reason = unreadWriteReason(filePath, context);
                if (reason != null) throw new IOException(reason);
            });
            // Byte count is taken in UTF-8, so content "é" reports 2 bytes.
            long bytes = content.getBytes(StandardCharsets.UTF_8).length;
            // 自写入：本会话后续可继续 write 该文件（同一份内容的后续分块）。
            markWrittenIfTracked(filePath, context);
            // relPath is null when the file lies outside workspaceRoot; it is passed as the third
            // argument of success either way.
            String relPath = workspaceRelative(filePath);
            return SkillResult.success("Written " + bytes + " bytes to " + filePath,
                    Map.of("resolvedPath", filePath.toString(), "sourceEdit",
                            SourceEditReceipt.of(filePath.toString(), sourceLanguage(filePath), original.content(), content)),
                    relPath);
        } catch (Exception e) {
            return SkillResult.failure("Failed to write file: " + e.getMessage());
        }
    }

    /**
     * write 覆盖已有文件的"先读后写"守卫原因（返回 null = 放行）。
     *
     * <p>放行规则：新建文件放行；无追踪器或无会话放行；本次操作已获授权放行；本会话读过放行。
     * 拒绝文案直给纠正路径，模型据此补一次 read 即可继续。</p>
     */
    private String unreadWriteReason(Path filePath, AgentContext context) {
        // No tracker, no context or session id, or a target that is not an existing regular file
        // (new file, directory) means the guard does not apply.
        if (readTracker == null || context == null || context.getSessionId() == null
                || !Files.isRegularFile(filePath)) {
            return null;
        }
        // fileAccessApproved is set by handleAsk only for the duration of an approved retry, so a
        // user-approved write skips the read requirement.
        if (Boolean.TRUE.equals(context.get("fileAccessApproved"))
                || readTracker.hasRead(context.getSessionId(), filePath)) {
            return null;
        }
        return "File exists and hasn't been read this session: " + filePath
                + ". Run fileOps action=read on it first (any offset/limit), "
                + "or use action=edit for a targeted change.";
    }

    /**
     * Any result other than ALLOW at save time becomes an IOException; an ASK here fails, since no
     * prompt can be raised in the middle of a write.
     */
    private void requireWriteAllowed(Path filePath, AgentContext context) throws IOException {
        SecurityCheck current = checkSecurity(filePath, true, context);
        if (current.action() != Action.ALLOW) {
            throw new IOException(current.action() == Action.DENY
                    ? current.denyReason()
                    : "Access denied: file permission changed before save; request approval again");
        }
    }

    /**
     * Matching is done on the lower-cased file name, so "Main.JAVA" gives "java" and any other
     * suffix gives "plaintext".
     */
    private static String sourceLanguage(Path filePath) {
        String name = filePath.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".sql")) return "sql";
        if (name.endsWith(".py")) return "python";
        if (name.endsWith(".java")) return "java";
        return "plaintext";
    }

    /** 算工作区相对路径（在工作区外或相对化失败返回 null）。 */
    private String workspaceRelative(Path filePath) {
        // Example: root /ws and file /ws/a/b.sql give "a/b.sql"; file /tmp/x gives null.
        // Backslashes become '/'.
        try {
            Path abs = filePath.toAbsolutePath().normalize();
            Path root = workspaceRoot.toAbsolutePath().normalize();
            if (!abs.startsWith(root)) return null;
            return root.relativize(abs).toString().replace('\\', '/');
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** read 成功后记入本会话已读集合（无追踪器/坏会话则跳过）。 */
    private void markReadIfTracked(Path filePath, AgentContext ctx) {
        // Skipped silently when there is no tracker or session, just as the guard in
        // unreadWriteReason is skipped.
        if (readTracker != null && ctx != null && ctx.getSessionId() != null) {
            readTracker.markRead(ctx.getSessionId(), filePath);
        }
    }

    /** 自写入成功后记入：同一份内容的后续 write（分块写入模式）不被守卫拦截。 */
    private void markWrittenIfTracked(Path filePath, AgentContext ctx) {
        // Same conditions as markReadIfTracked; it records a write, not a read, in the tracker.
        if (readTracker != null && ctx != null && ctx.getSessionId() != null) {
            readTracker.markWritten(ctx.getSessionId(), filePath);
        }
    }

    private SkillResult executeEdit(Map<String, Object> args, AgentContext context) {
        String pathStr = SkillArgUtils.asString(args.get("path"), null);
        String oldString = args.get("old_string") instanceof String s ? s : null;
        String newString = args.get("new_string") instanceof String s ? s : null;
        boolean replaceAll = SkillArgUtils.asBoolean(args.get("replace_all"), false);
        boolean confirmed = SkillArgUtils.asBoolean(args.get("confirmed"), false);

        if (pathStr == null || pathStr.isBlank()) {
            return SkillResult.failure("path is required for edit");
        }
        // An empty old_string must be rejected: countOccurrences would find it at every index
        // without advancing and never end.
        if (oldString == null || oldString.isEmpty()) {
            return SkillResult.failure("old_string is required for edit");
        }
        // null means the argument was missing or not a string; "" is valid and deletes the matched
        // text.
        if (newString == null) {
            return SkillResult.failure("new_string is required for edit; use an explicit empty string to delete matched text.");
        }
        // Equal strings would rewrite the file unchanged, so they are refused before any file
        // access.
        if (oldString.equals(newString)) {
            return SkillResult.failure("old_string and new_string are identical");
        }
        if (!confirmed) {
            return SkillResult.failure("Edit requires confirmed=true. Show the changes to the user and get approval first.");
        }

        Path filePath = resolvePath(pathStr, args, context);
        SecurityCheck sc = checkSecurity(filePath, true, context);
        if (sc.action() == Action.DENY) {
            return SkillResult.failure(sc.denyReason());
        }
        if (sc.action() == Action.ASK) {
            return handleAsk(sc, context, () -> executeEdit(args, context));
        }

        try {
            // readAttributes raises NoSuchFileException for a missing path, which the catch below
            // maps to FILE_NOT_FOUND; directories and special files get FILE_NOT_REGULAR with
            // retryable=false.
            if (!Files.readAttributes(filePath, BasicFileAttributes.class).isRegularFile()) {
                SkillResult failure = SkillResult.failure("Edit requires a regular file, not a directory or special file: "
                        + filePath);
                failure.setData(Map.of("errorCode", "FILE_NOT_REGULAR", "retryable", false,
                        "resolvedPath", filePath.toString()));
                return failure;
            }
            SafeFileIo.TextSnapshot original = SafeFileIo.readTextSnapshot(filePath);
            // The file can vanish between the attribute check and the snapshot, so absence is
            // checked again here.
            if (!original.exists()) return missingFile(pathStr, filePath, context);
            String content = original.content();
            // Matches are counted without overlap: in "aaa", "aa" counts once.
            int count = countOccurrences(content, oldString);
            if (count == 0) {
                return SkillResult.failure("old_string not found in " + filePath);
            }
            // Several matches without replace_all are refused so the edit cannot land on an
            // unintended location.
            if (count > 1 && !replaceAll) {
                return SkillResult.failure(
                        "old_string matches " + count + " locations. Provide more surrounding context to make it unique, or set replace_all=true.");
            }

            // Both paths replace literal text, not regex; with replace_all, String.replace scans
            // left to right without overlap like countOccurrences, so the replacement count equals
            // count.
            String updated = replaceAll ? content.replace(oldString, newString) : replaceFirst(content, oldString, newString);
            // Only permission is rechecked at save; edit has no read-before-write guard because
            // the caller must already quote the exact text it replaces.
            SafeFileIo.conditionalAtomicWriteString(filePath, original, updated, () ->
                    requireWriteAllowed(filePath, context));
            int replacements = replaceAll ? count : 1;
            // edit 成功即"看过这文件"（模型刚看过要替换的片段）。
            markReadIfTracked(filePath, context);
            String relPath = workspaceRelative(filePath);
            return SkillResult.success("Edited " + filePath + ": " + replacements + " replacement(s), " + updated.getBytes(StandardCharsets.UTF_8).length + " bytes written",
                    Map.of("resolvedPath", filePath.toString(), "sourceEdit",
                            SourceEditReceipt.of(filePath.toString(), sourceLanguage(filePath), content, updated)),
                    relPath);
        } catch (NoSuchFileException e) {
            return missingFile(pathStr, filePath, context);
        } catch (Exception e) {
            return SkillResult.failure("Failed to edit file: " + e.getMessage());
        }
    }

    /**
     * Builds a non-retryable FILE_NOT_FOUND result that carries the requested and resolved paths
     * plus recovery steps; the bound project folder is named only when one is set.
     */
    private SkillResult missingFile(String requestedPath, Path filePath, AgentContext context) {
        String resolution = "Absolute paths are used unchanged. Relative paths use the bound project folder or " +
                "the current session directory. Use root=internal for MaxQuery-managed paths under "
                + workspaceRoot + ". Actual target: " + filePath + ".";
        if (context != null && context.get("workspacePath") instanceof String bound && !bound.isBlank()) {
            resolution += " Bound project folder: " + bound + ".";
        }
        List<String> suggestedActions = List.of(
                resolution,
                "Locate the file with fileOps(action=read) on its parent directory or " +
                        "fileOps(action=glob) on an authorized directory. Reuse the exact absolute path " +
                        "returned by a successful read or write.",
                "If the user requested creating this missing file, use fileOps(action=write) with its " +
                        "complete content and confirmed=true. Otherwise report the missing file or ask for " +
                        "the correct location.",
                "Do not retry edit by changing old_string/new_string or alternating absolute and relative " +
                        "paths: an absent file cannot be edited.");
        SkillResult failure = SkillResult.failure("File not found: " + filePath);
        failure.setData(Map.of(
                "errorCode", "FILE_NOT_FOUND",
                "retryable", false,
                "requestedPath", requestedPath,
                "resolvedPath", filePath.toString(),
                "suggestedActions", suggestedActions));
        return failure;
    }

    /**
     * Non-overlapping scan that jumps past each hit; target must be non-empty, which executeEdit
     * guarantees.
     */
    private static int countOccurrences(String text, String target) {
        int count = 0;
        int idx = 0;
        while ((idx = text.indexOf(target, idx)) != -1) {
            count++;
            idx += target.length();
        }
        return count;
    }

    /**
     * Replaces only the leftmost literal match: replaceFirst("a.b.a", "a", "x") gives "x.b.a";
     * text without the target is returned unchanged.
     */
    private static String replaceFirst(String text, String target, String replacement) {
        int idx = text.indexOf(target);
        if (idx < 0) return text;
        return text.substring(0, idx) + replacement + text.substring(idx + target.length());
    }

    private SkillResult executeGlob(Map<String, Object> args, AgentContext context) {
        String pathArgRaw = SkillArgUtils.asString(args.get("path"), null);
        // A missing path means the active root itself; pathArgRaw keeps the difference between
        // "absent" and an explicit "." for the SQL directory rule below.
        String pathStr  = (pathArgRaw != null) ? pathArgRaw : ".";
        String patternArg = SkillArgUtils.asString(args.get("pattern"), null);
        // A blank or missing pattern matches every file at any depth.
        String pattern  = (patternArg != null && !patternArg.isBlank()) ? patternArg : "**/*";
        Path searchDir  = resolvePath(pathStr, args, context);

        // This checks only the search root; each matching file gets its own check in the visitor
        // below.
        SecurityCheck sc = checkSecurity(searchDir, false, context);
        if (sc.action() == Action.DENY) {
            return SkillResult.failure(sc.denyReason());
        }
        if (sc.action() == Action.ASK) {
            return handleAsk(sc, context, () -> executeGlob(args, context));
        }
        // A default search in a session directory that does not exist yet is not an error; the
        // walk then has no session root, though the SQL directory may still be searched.
        boolean absentSession = isAbsentSessionSearch(pathStr, args, context, searchDir);
        if (!Files.isDirectory(searchDir) && !absentSession) {
            return SkillResult.failure("Path is not a directory: " + searchDir);
        }

        // 默认 path（未显式指定目录、未指定 root）+ 未绑定项目 + 确有 sqlDir 时，追加搜索 SQL 编辑器目录。
        // 不扩展 allowedDirs：该目录须单独通过权限检查；命中回显绝对路径。
        List<Path> searchRoots = new ArrayList<>();
        if (!absentSession) searchRoots.add(searchDir);
        // Applies only when path was omitted (not even "."), no root was given, no project is
        // bound, and a hint exists.
        if (pathArgRaw == null && args.get("root") == null && boundProject(context) == null
                && sqlDirHint != null) {
            Path sqlDir = Path.of(sqlDirHint);
            // The SQL directory is skipped when it is the search dir, so nothing is listed twice;
            // it must get ALLOW on its own, because an ASK is not raised for it.
            if (!sqlDir.equals(searchDir) && Files.isDirectory(sqlDir)
                    && checkSecurity(sqlDir, false, context).action() == Action.ALLOW) {
                searchRoots.add(sqlDir);
            }
        }

        // NIO glob 的 "**/" 至少匹配一级目录；展开去掉 "**/" 的变体后编译 matcher。
        try {
            List<PathMatcher> matchers = buildGlobMatchers(pattern);
            List<String> results = new ArrayList<>();
            // One-element arrays serve as mutable counters, since the anonymous visitor can only
            // capture effectively final locals.
            int[] symlinkEscaped = {0};

            for (Path searchRoot : searchRoots) {
            // Symbolic links are not followed during the walk (empty option set) and the depth is
            // capped at MAX_WALK_DEPTH.
            Files.walkFileTree(searchRoot, EnumSet.noneOf(FileVisitOption.class), MAX_WALK_DEPTH,
                    new SimpleFileVisitor<>() {
                        @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                            // The cap is shared across roots; once reached, a later root's walk
                            // also ends at its first file.
                            if (results.size() >= MAX_GLOB_RESULTS) return FileVisitResult.TERMINATE;
                            Path rel = searchRoot.relativize(file);
                            if (globMatches(matchers, rel)) {
                                // 逐文件边界过滤：符号链接可能指向允许目录之外，被拒的文件只计数。
                                // 输出统一为绝对路径并用 '/' 分隔。
                                if (isPerFileSearchAllowed(file, context)) {
                                    String out = file.toAbsolutePath().normalize().toString().replace('\\', '/');
                                    results.add(out);
                                } else {
                                    symlinkEscaped[0]++;
                                }
                            }
                            return FileVisitResult.CONTINUE;
                        }
                        // Unreadable entries are skipped so one inaccessible file does not abort
                        // the whole glob.
                        @Override public FileVisitResult visitFileFailed(Path file, IOException exc) {
                            return FileVisitResult.CONTINUE;
                        }
                    });
            }

            if (results.isEmpty()) {
                // When every match was filtered out by the per-file check, the message gives that
                // count so an empty result is not mistaken for no matches.
                if (symlinkEscaped[0] > 0) {
                    return SkillResult.success("No files matching '" + pattern + "' in " + searchDir
                            + " (" + symlinkEscaped[0] + " matching file(s) were excluded by the permission boundary"
                            + " — symlinks escaping the allowed directories, or files whose real path is outside;"
                            + " reading them requires per-file approval via fileOps read)");
                }
                return SkillResult.success("No files matching '" + pattern + "' in " + searchDir);
            }
            // Results are in walk order, preceded by their count; truncate limits the joined text.
            String output = results.size() + " file(s) found:\n" + String.join("\n", results);
            return SkillResult.success(truncate(output));
        } catch (Exception e) {
            return SkillResult.failure("Glob failed: " + e.getMessage());
        }
    }

    /**
     * 把 glob 模式编译成一组 PathMatcher（全写在 "glob:" 命名空间）。
     *
     * <p>NIO 的 "**&#47;" 不匹配零段目录（"a/**&#47;*.sql" 不匹配 a 的直接子项），
     * 因此把去掉各个 "**&#47;" 的组合变体一并编译（递归深度有上限）。</p>
     */
    private static List<PathMatcher> buildGlobMatchers(String pattern) {
        // The LinkedHashSet removes duplicate variants and keeps the original pattern first.
        Set<String> variants = new LinkedHashSet<>();
        expandGlobStar(pattern, variants, 0);
        List<PathMatcher> matchers = new ArrayList<>(variants.size());
        for (String v : variants) {
            if (v.isEmpty()) continue;
            matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + v));
        }
        return matchers;
    }

    private static void expandGlobStar(String pattern, Set<String> out, int depth) {
        if (!out.add(pattern) || depth >= MAX_GLOBSTAR_EXPANSION_DEPTH) return;
        int idx = 0;
        while ((idx = pattern.indexOf("**/", idx)) >= 0) {
            expandGlobStar(pattern.substring(0, idx) + pattern.substring(idx + 3), out, depth + 1);
            idx += 3;
        }
    }

    private static boolean globMatches(List<PathMatcher> matchers, Path rel) {
        for (PathMatcher m : matchers) {
            if (m.matches(rel)) return true;
        }
        return false;
    }

    private SkillResult executeGrep(Map<String, Object> args, AgentContext context) {
        // path defaults to "." here, so an omitted path searches the active root; the pattern is
        // handed to the engine as a regular expression.
        String pathStr = SkillArgUtils.asString(args.get("path"), ".");
        String pattern = SkillArgUtils.asString(args.get("pattern"), null);

        if (pattern == null || pattern.isBlank()) {
            return SkillResult.failure("pattern is required for grep (regex)");
        }

        Path searchDir = resolvePath(pathStr, args, context);
        SecurityCheck sc = checkSecurity(searchDir, false, context);
        if (sc.action() == Action.DENY) {
            return SkillResult.failure(sc.denyReason());
        }
        if (sc.action() == Action.ASK) {
            return handleAsk(sc, context, () -> executeGrep(args, context));
        }
        // A default search in a session directory that does not exist yet reports no matches
        // instead of failing.
        if (isAbsentSessionSearch(pathStr, args, context, searchDir)) {
            return SkillResult.success("No matches for '" + pattern + "' in " + searchDir);
        }
        if (Files.notExists(searchDir)) {
            return SkillResult.failure("Path not found: " + searchDir);
        }

        // 递归收集可搜候选文件：逐文件过权限检查，跳过点文件、点目录和噪声目录。
        // 只把文件路径交给搜索引擎，不直接传目录。
        try {
            List<String> candidates = new ArrayList<>();
            int[] excludedByBoundary = {0};
            int[] skippedDirs = {0};
            boolean[] hitCandidateCap = {false};
            Files.walkFileTree(searchDir, EnumSet.noneOf(FileVisitOption.class),
                    MAX_WALK_DEPTH, new SimpleFileVisitor<>() {
                        @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                            // The search root itself is never pruned, so grepping with path
                            // pointing at a "build" or ".config" directory still searches inside
                            // it.
                            if (!dir.equals(searchDir) && dir.getFileName() != null) {
                                String dirName = dir.getFileName().toString();
                                if (dirName.startsWith(".") || GREP_NOISE_DIRS.contains(dirName)) {
                                    skippedDirs[0]++;
                                    return FileVisitResult.SKIP_SUBTREE;
                                }
                            }
                            return FileVisitResult.CONTINUE;
                        }
                        @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                            // Dot-files are dropped before the permission check, so they are
                            // counted neither as candidates nor as excluded.
                            if (file.getFileName() != null && file.getFileName().toString().startsWith(".")) {
                                return FileVisitResult.CONTINUE;
                            }
                            // Only allowed files count toward the cap; the first allowed file past
                            // 1000 sets the flag and ends the walk.
                            if (isPerFileSearchAllowed(file, context)) {
                                if (candidates.size() >= MAX_GREP_CANDIDATES) {
                                    hitCandidateCap[0] = true;
                                    return FileVisitResult.TERMINATE;
                                }
                                candidates.add(file.toString());
                            } else {
                                excludedByBoundary[0]++;
                            }
                            return FileVisitResult.CONTINUE;
                        }
                        @Override public FileVisitResult visitFileFailed(Path file, IOException exc) {
                            return FileVisitResult.CONTINUE;
                        }
                    });

            // An empty candidate list caused only by the permission boundary gets its own message,
            // so it is not reported as "no matches".
            if (candidates.isEmpty()) {
                if (excludedByBoundary[0] > 0) {
                    return SkillResult.success("No searchable files for '" + pattern + "' in " + searchDir
                            + " (" + excludedByBoundary[0] + " file(s) were excluded by the permission boundary"
                            + " — sensitive locations are hard-denied even after a directory approval."
                            + " Reading an individual file requires its own approval via fileOps read)");
                }
                return SkillResult.success("No matches for '" + pattern + "' in " + searchDir
                        + skippedNote(skippedDirs[0]));
            }

            List<String> lines = new ArrayList<>();
            // Example: 1000 candidates give two engine runs of 500 files each; no further chunk
            // starts once 200 lines are collected.
            for (int from = 0; from < candidates.size() && lines.size() < MAX_GREP_OUTPUT_LINES;
                    from += GREP_FILE_CHUNK) {
                List<String> chunk = candidates.subList(from, Math.min(from + GREP_FILE_CHUNK, candidates.size()));
                String output = runGrepEngine(pattern, chunk);
                // null means the engine timed out or failed; that chunk is treated as having no
                // matches.
                if (output == null || output.isBlank()) continue;
                for (String line : output.split("\n")) {
                    if (lines.size() >= MAX_GREP_OUTPUT_LINES) break;
                    lines.add(line);
                }
            }
            if (lines.isEmpty()) {
                return SkillResult.success("No matches for '" + pattern + "' in " + searchDir
                        + skippedNote(skippedDirs[0]));
            }
            StringBuilder out = new StringBuilder();
            // The prefix warns that files beyond the candidate cap were never searched.
            if (hitCandidateCap[0]) {
                out.append("(search capped at the first ").append(MAX_GREP_CANDIDATES)
                        .append(" allowed files)\n");
            }
            out.append(String.join("\n", lines));
            return SkillResult.success(truncate(out.toString()));
        } catch (Exception e) {
            return SkillResult.failure("Grep failed: " + e.getMessage());
        }
    }

    /**
     * 用 rg（首选）或 grep -E 对给定文件清单执行一次搜索，返回输出（失败返回 null）。
     */
    private String runGrepEngine(String pattern, List<String> files) {
        // rg is preferred and detected with each call; both engines stop after 50 matches per
        // file, and rg also skips files over 1M. stderr is merged, so engine error text comes back
        // as output lines.
        try {
            List<String> command = new ArrayList<>();
            if (isCommandAvailable("rg")) {
                command.addAll(List.of("rg", "--no-heading", "--line-number", "--with-filename",
                        "--max-count", "50", "--max-filesize", "1M", "-e", pattern));
            } else {
                command.addAll(List.of("grep", "-rn", "-H", "--max-count=50", "-E", "-e", pattern));
            }
            // Placing the file list after "--" keeps a file name that begins with '-' from being
            // parsed as an option.
            command.add("--");
            // 文件清单放在 "--" 之后，不会被当作选项。
            command.addAll(files);

            ProcessBuilder pb = NetworkTransport.processBuilder(command);
            pb.redirectErrorStream(true);
            Process process = pb.start();

            // Output is read on a separate thread so a hung process can be timed out; only the
            // first 200 lines are collected.
            CompletableFuture<String> reading = CompletableFuture.supplyAsync(() -> {
                try (var reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()))) {
                    return reader.lines().limit(MAX_GREP_OUTPUT_LINES).collect(Collectors.joining("\n"));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            String output;
            try {
                // Waits at most GREP_TIMEOUT_MS for the output; on timeout the process is killed
                // and the chunk yields null.
                output = reading.get(GREP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException te) {
                process.destroyForcibly();
                return null;
            }

            // 超时仍未退出则强杀。
            process.waitFor(GREP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (process.isAlive()) process.destroyForcibly();

            return output;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 逐文件搜索放行判定：复用 checkSecurity，只有 ALLOW 的文件进入搜索。
     */
    private boolean isPerFileSearchAllowed(Path file, AgentContext ctx) {
        // ASK counts as not allowed here, so no permission prompt is raised per file during glob
        // or grep.
        return checkSecurity(file, false, ctx).action() == Action.ALLOW;
    }

    /**
     * 文件是否在绑定的工作目录内（解析真实路径后仍在内，无法解析则不放行）且不是敏感位置。
     * 无 workspacePath 绑定时返回 false。
     */
    private boolean isSessionWorkspaceFile(Path file, AgentContext ctx) {
        // The literal path must lie under the bound folder, its real path must not be a sensitive
        // location, and the real path must resolve under the folder; any resolution failure
        // returns false.
        if (ctx == null) return false;
        Object wsObj = ctx.get("workspacePath");
        if (!(wsObj instanceof String wsPath) || wsPath.isBlank()) return false;
        try {
            Path wsDir = Path.of(wsPath).normalize();
            Path normalized = file.normalize();
            if (!normalized.startsWith(wsDir)) return false;
            Path realTarget = SafeFileIo.realContainmentPath(normalized);
            if (LocalPathGuard.isSensitiveForAiPath(realTarget.toString())) return false;
            return isRealPathAllowedUnderStrict(normalized, wsDir);
        } catch (Exception e) {
            return false;
        }
    }

    // ----------------------------------------------------------------
    //  路径解析 + 安全检查
    // ----------------------------------------------------------------

    private Path resolvePath(String pathStr, Map<String, Object> args, AgentContext context) {
        // Order: absolute paths are kept; root=internal uses workspaceRoot; root=project, or no
        // root with a bound project, uses the project; otherwise a valid session id gives
        // workspaceRoot/sessions/<id>. Example: unbound, session "s1", path "out/a.sql" gives
        // <ws>/sessions/s1/out/a.sql.
        Path path = Path.of(pathStr);
        if (path.isAbsolute()) return path.normalize();
        String root = SkillArgUtils.asString(args.get("root"), null);
        String project = boundProject(context);
        if ("internal".equals(root)) return workspaceRoot.resolve(path).normalize();
        if ("project".equals(root) || (root == null && project != null)) {
            return Path.of(project).resolve(path).toAbsolutePath().normalize();
        }
        String sessionId = context != null ? context.getSessionId() : null;
        if (sessionId != null && SAFE_SESSION_ID.matcher(sessionId).matches()) {
            return workspaceRoot.resolve("sessions").resolve(sessionId).resolve(path).normalize();
        }
        return workspaceRoot.resolve(path).normalize();
    }

    private static String boundProject(AgentContext context) {
        // A non-string or blank workspacePath counts as no bound project.
        return context != null && context.get("workspacePath") instanceof String path
                && !path.isBlank() ? path : null;
    }

    private boolean isAbsentSessionSearch(String pathStr, Map<String, Object> args,
                                          AgentContext context, Path searchDir) {
        String root = SkillArgUtils.asString(args.get("root"), null);
        // True when relative paths resolve to the session directory (explicit root=session, or no
        // root and no bound project), the path is blank or ".", the session id is valid and the
        // directory does not exist.
        return ("session".equals(root) || root == null && boundProject(context) == null)
                && (pathStr.isBlank() || ".".equals(pathStr))
                && context != null && context.getSessionId() != null
                && SAFE_SESSION_ID.matcher(context.getSessionId()).matches()
                && Files.notExists(searchDir);
    }

    /**
     * 是否为 skill 定义文件：字面路径位于 {workspaceRoot}/skills 下且文件名为 SKILL.md（不区分大小写）。
     */
    private boolean isManagedSkillDefinition(Path normalized) {
        // Checks the literal path only, case-insensitively: <ws>/skills/foo/skill.md is a
        // definition, while <ws>/skills/foo/scripts/run.py is not.
        if (normalized == null || normalized.getFileName() == null) return false;
        if (!"SKILL.md".equalsIgnoreCase(normalized.getFileName().toString())) return false;
        Path skillsRoot = workspaceRoot.resolve("skills").normalize();
        return normalized.startsWith(skillsRoot);
    }

    /**
     * Checks run in this order, each ending the evaluation: unresolvable path, write to a
     * read-only dir, sensitive file name or location, read-only read allowance, SKILL.md write,
     * allowedDirs, the bound project folder, the permission service, then a hard deny.
     */
    private SecurityCheck checkSecurity(Path target, boolean isWrite, AgentContext ctx) {
        Path normalized = target.toAbsolutePath().normalize();
        Path real;
        try {
            // A symbolic link with a missing target anywhere in the ancestry throws here and
            // becomes a deny.
            real = securityContainmentPath(normalized);
            if (isWrite && isReadOnlyTarget(normalized, real)) {
                return SecurityCheck.deny("Access denied: public Skills directory is read-only");
            }
        } catch (IOException | SecurityException e) {
            return SecurityCheck.deny("Access denied: cannot safely resolve file path");
        }
        // The file system root has no file name, so it is checked as "".
        String filename = normalized.getFileName() != null ? normalized.getFileName().toString() : "";
        String realFilename = real.getFileName() != null ? real.getFileName().toString() : "";

        if (SafeFileIo.isSensitiveFilename(filename)
                || SafeFileIo.isSensitiveFilename(realFilename)) {
            return SecurityCheck.deny("Access denied: " + filename + " matches sensitive file pattern");
        }

        if (LocalPathGuard.isSensitiveForAiPath(normalized.toString())
                || LocalPathGuard.isSensitiveForAiPath(real.toString())) {
            return SecurityCheck.deny("Access denied: sensitive file location");
        }

        // Read-only directories allow reads only, and only after the sensitive checks have passed.
        if (!isWrite) {
            try {
                for (Path dir : readOnlyDirs) {
                    if (real.startsWith(securityContainmentPath(dir))) return SecurityCheck.allow();
                }
            } catch (IOException | SecurityException e) {
                return SecurityCheck.deny("Access denied: cannot safely resolve read-only root");
            }
        }

        // skill 定义文件的写操作由 manageSkill 独占；资源文件与读操作不受此限制。
        // 在 allowedDirs 放行之前判定。
        if (isWrite && isManagedSkillDefinition(normalized)) {
            return SecurityCheck.deny(
                    "SKILL.md 由 manageSkill 工具独占管理：请改用 manageSkill(action=create/update/delete)，"
                            + "勿用 fileOps 直写 skill 定义文件（直写会绕过版本归档与热重载，导致技能不可触发）。"
                            + "skill 目录下的 scripts/references/assets 资源文件不受此限制。");
        }

        // allowedDirs 内的路径：真实路径也须在允许目录内，且不是敏感位置。
        boolean inAllowed = false;
        // Membership is a literal prefix test on normalized paths; the real-path test follows on
        // the next check.
        for (Path dir : allowedDirs) {
            if (normalized.startsWith(dir.normalize())) { inAllowed = true; break; }
        }
        // The lenient real-path check lets an unresolvable path through; a path inside allowedDirs
        // whose real path escapes skips the project fallback below and goes to the permission
        // service.
        if (inAllowed && isRealPathAllowed(normalized)) {
            Path realTarget = normalized;
            try {
                // Real path resolution failing here leaves the literal normalized path as the
                // target for the sensitive check.
                realTarget = SafeFileIo.realContainmentPath(normalized);
            } catch (IOException ignored) {
                // 解析失败时按字面规范化路径做敏感判定。
            }
            if (!LocalPathGuard.isSensitiveForAiPath(realTarget.toString())) {
                return SecurityCheck.allow();
            }
        }

        // 绑定工作目录兜底：路径（及其真实路径）在工作目录内且不是敏感位置时放行。
        if (!inAllowed && ctx != null && ctx.get("workspacePath") instanceof String wsPath && !wsPath.isBlank()) {
            // The project fallback applies only to paths not literally under allowedDirs, and
            // requires the literal and real path to stay under the bound folder.
            try {
                Path wsDir = Path.of(wsPath).normalize();
                if (normalized.startsWith(wsDir) && isRealPathAllowedUnder(normalized, wsDir)) {
                    Path realTarget = normalized;
                    try {
                        realTarget = SafeFileIo.realContainmentPath(normalized);
                    } catch (IOException ignored) {
                    }
                    if (!LocalPathGuard.isSensitiveForAiPath(realTarget.toString())) {
                        return SecurityCheck.allow();
                    }
                }
            } catch (Exception ignored) {
                // workspacePath 解析失败 → 跳过兜底，走下方权限检查。
            }
        }

        // 其余路径交给权限服务按真实路径评估：permission = file:read/file:write；
        // ASK 由调用方经 handleAsk 处理。
        String permission = isWrite ? "file:write" : "file:read";
        // Evaluation and messages use the real path, so a symlink is judged by the file it points
        // to.
        String realTarget = realTargetString(normalized);
        String sessionId = ctx != null ? ctx.getSessionId() : null;
        // Without a permission service or a session id, control falls through to the hard deny
        // below.
        if (permissionService != null && sessionId != null) {
            Action action = permissionService.evaluate(sessionId, permission, realTarget);
            return switch (action) {
                case ALLOW -> SecurityCheck.allow();
                case DENY -> SecurityCheck.deny(
                        "Access denied: " + realTarget + " 命中敏感规则（不可访问）");
                case ASK -> {
                    // isDir is recorded so an approval can be granted for the whole directory.
                    boolean isDir = Files.isDirectory(normalized);
                    Map<String, Object> permData = new HashMap<>();
                    permData.put("awaitingFilePermission", true);
                    permData.put("permission", permission);
                    permData.put("target", realTarget);
                    permData.put("isDir", isDir);
                    permData.put("description", (isWrite ? "写入" : "读取") + "工作区外文件：" + realTarget);
                    yield SecurityCheck.ask(permData);
                }
            };
        }
        // 无权限服务或无会话 → 硬拒绝
        return SecurityCheck.deny("Access denied: " + target
                + " is outside allowed directories. Allowed: "
                + String.join(", ", allowedDirs.stream().map(Path::toString).collect(Collectors.joining(", "))));
    }

    /**
     * Literal path against the literal dir, or real path against the real dir: a symlink into a
     * read-only directory is also blocked for writes.
     */
    private boolean isReadOnlyTarget(Path normalized, Path real) throws IOException {
        for (Path dir : readOnlyDirs) {
            Path realDir = securityContainmentPath(dir);
            if (normalized.startsWith(dir) || real.startsWith(realDir)) return true;
        }
        return false;
    }

    /**
     * Walks the path and each ancestor; Files.exists follows links, so a link whose target is
     * missing raises IOException before SafeFileIo resolves the real path.
     */
    private static Path securityContainmentPath(Path path) throws IOException {
        Path normalized = path.toAbsolutePath().normalize();
        for (Path current = normalized; current != null; current = current.getParent()) {
            if (Files.isSymbolicLink(current) && !Files.exists(current)) {
                throw new IOException("Unresolvable symbolic link");
            }
        }
        return SafeFileIo.realContainmentPath(normalized);
    }

    /** 构造工作区外访问的权限申请结果。 */
    private SkillResult askPermission(SecurityCheck sc) {
        // Returned as a success result with the marker prefix and the ask data; the target text is
        // "" when there is no data.
        Map<String, Object> permData = sc.permData();
        String target = permData != null ? String.valueOf(permData.get("target")) : "";
        return SkillResult.success("[AWAITING_FILE_PERMISSION] " + target, permData);
    }

    /**
     * 权限 ask 的统一收口。
     *
     * <p>在编码作业的子会话里（有 jobId、codingJobService 且 codingDepth > 0）：经
     * {@link CodingJobService#requestConfirmation} 挂起等待用户确认；批准后写一次性授权、
     * 原样重试本次操作，结束后经 {@link FilePermissionService#clearOnce} 回收授权。
     * 其余情况返回 askPermission 结果。</p>
     */
    private SkillResult handleAsk(SecurityCheck sc, AgentContext ctx, Supplier<SkillResult> retry) {
        // Only a child session (job id, coding job service, codingDepth > 0) waits for
        // confirmation; every other ask returns an askPermission result.
        String jobId = ctx != null ? ctx.getCodingJobId() : null;
        if (jobId == null || codingJobService == null || ctx.getCodingDepth() <= 0) {
            return askPermission(sc);
        }
        // The ask data from checkSecurity supplies the permission, real target and isDir for both
        // the prompt and the grant.
        Map<String, Object> permData = sc.permData() != null ? sc.permData() : Map.of();
        String permission = String.valueOf(permData.get("permission"));
        String target = String.valueOf(permData.get("target"));
        boolean isDir = Boolean.TRUE.equals(permData.get("isDir"));
        String childSessionId = ctx.getSessionId();
        // 提示词用用户语义（读/写：工作区外 文件/目录）——别把 "file:write" 这种内部 id 漏给用户。
        boolean isWrite = "file:write".equals(permission);
        String ask = "子任务请求" + (isWrite ? "写入" : "读取") + "工作区外" + (isDir ? "目录" : "文件")
                + "：" + target + "。批准后本次操作才会执行（一次性授权，执行后自动回收）。";
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("action", "file_permission");
        payload.put("target", target);
        payload.put("permission", permission);
        payload.put("isDir", isDir);
        // The wait is the smaller budget from ConfirmWaitBudget; deadlineAt is that many seconds
        // from now in epoch milliseconds.
        long waitSeconds = ConfirmWaitBudget.effectiveConfirmSeconds(
                ctx, childAskTimeoutSeconds, CHILD_ASK_SAFETY_MARGIN_SECONDS);
        payload.put("timeoutSeconds", waitSeconds);
        payload.put("deadlineAt", System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(waitSeconds));
        CompletableFuture<Boolean> waiter = codingJobService.requestConfirmation(jobId, ask, payload);

        boolean approved;
        try {
            // Only Boolean.TRUE counts as approval; false or null is handled as a refusal.
            approved = Boolean.TRUE.equals(waiter.get(waitSeconds, TimeUnit.SECONDS));
        } catch (TimeoutException te) {
            // If the timeout did not take effect, waiter.join() reads the answer that beat it, and
            // an approval then proceeds as normal.
            boolean timeoutWon = codingJobService.timeoutConfirmation(jobId, "超过 " + waitSeconds + " 秒未响应");
            if (timeoutWon || !Boolean.TRUE.equals(waiter.join())) {
                return childAskFailure(target, "超时未响应");
            }
            approved = true;
        } catch (InterruptedException ie) {
            // The interrupt flag is restored and the pending confirmation is resolved as refused,
            // so it is not left open.
            Thread.currentThread().interrupt();
            codingJobService.resolveConfirmation(jobId, false, "interrupted");
            return childAskFailure(target, "被中断（作业已停止）");
        } catch (Exception e) {
            codingJobService.resolveConfirmation(jobId, false, "wait failed");
            return childAskFailure(target, "等待确认失败: " + e.getMessage());
        }
        if (!approved) {
            return childAskFailure(target, "用户拒绝");
        }
        // Approval cannot take effect without a permission service and a child session id to grant
        // against.
        if (permissionService == null || childSessionId == null) {
            return childAskFailure(target, "权限服务未装配，授权无法落地");
        }
        // 批准：写一次性授权，原样重试本次操作，finally 回收授权。
        permissionService.grant(childSessionId, permission, target, isDir, "once");
        ctx.put("fileAccessApproved", Boolean.TRUE);
        try {
            // The retry re-runs the whole action from its own argument checks with the original
            // arguments.
            return retry.get();
        } finally {
            // The finally block removes the flag and the one-time grant even when the retry
            // throws.
            ctx.remove("fileAccessApproved");
            permissionService.clearOnce(childSessionId, permission, target, isDir);
        }
    }

    /** 子任务局部 ask 失败时的提示文案。 */
    private static SkillResult childAskFailure(String target, String reason) {
        // The message names the target that was not accessed and points to writing into the
        // session directory as the alternative.
        return SkillResult.failure("fileOps: " + reason + "，未访问 " + target
                + "。把产物写到会话目录后重试（fileOps 指定 root=session 并使用相对文件名），"
                + "或在获得用户许可后再次请求该路径。");
    }

    /** 权限服务是否已对该路径（按真实路径）放行。 */
    private boolean isGrantedPath(Path file, String sessionId, boolean isWrite) {
        // Judged by the real path with the same permission ids as checkSecurity; only ALLOW counts
        // as granted.
        if (permissionService == null || sessionId == null) return false;
        String permission = isWrite ? "file:write" : "file:read";
        return permissionService.evaluate(sessionId, permission, realTargetString(file.normalize()))
                == Action.ALLOW;
    }

    /** 判定用真实落地路径字符串：解析失败回退字面规范化路径。 */
    private static String realTargetString(Path normalized) {
        // Example: a link /ws/a pointing to /data/a gives "/data/a"; if resolution fails the
        // literal normalized path is returned.
        try {
            return SafeFileIo.realContainmentPath(normalized).toString();
        } catch (IOException e) {
            return normalized.toString();
        }
    }

    /** 真实路径是否仍在 allowedDirs 内（无法解析时放行）。 */
    private boolean isRealPathAllowed(Path normalized) {
        // Lenient form: a path that cannot be resolved counts as inside.
        return isRealPathAllowed(normalized, false);
    }

    /** 真实路径是否仍在 allowedDirs 内（无法解析时拒绝）。 */
    private boolean isRealPathAllowedStrict(Path normalized) {
        // Strict form: a path that cannot be resolved counts as outside.
        return isRealPathAllowed(normalized, true);
    }

    /**
     * Each allowed dir is resolved with toRealPath, falling back to its normalized form when it
     * does not exist. Example: allowed /data linked to /mnt/data and file /data/x resolving to
     * /mnt/data/x gives true.
     */
    private boolean isRealPathAllowed(Path normalized, boolean failClosedOnUnresolvable) {
        try {
            Path real = SafeFileIo.realContainmentPath(normalized);
            for (Path dir : allowedDirs) {
                Path realDir;
                try { realDir = dir.toRealPath(); } catch (IOException e) { realDir = dir.normalize(); }
                if (real.startsWith(realDir)) return true;
            }
            return false;
        } catch (IOException e) {
            return !failClosedOnUnresolvable; // 无法解析时按参数决定是否放行
        }
    }

    /** 真实路径是否仍在单个目录 dir 内（无法解析时放行）。 */
    private static boolean isRealPathAllowedUnder(Path normalized, Path dir) {
        // Lenient single-directory form used by the project fallback in checkSecurity.
        return isRealPathAllowedUnder(normalized, dir, false);
    }

    /**
     * Strict single-directory form used by isSessionWorkspaceFile.
     */
    private static boolean isRealPathAllowedUnderStrict(Path normalized, Path dir) {
        return isRealPathAllowedUnder(normalized, dir, true);
    }

    /**
     * Same comparison as isRealPathAllowed, against one directory resolved with the same
     * toRealPath fallback.
     */
    private static boolean isRealPathAllowedUnder(Path normalized, Path dir, boolean failClosedOnUnresolvable) {
        try {
            Path real = SafeFileIo.realContainmentPath(normalized);
            Path realDir;
            try { realDir = dir.toRealPath(); } catch (IOException e) { realDir = dir.normalize(); }
            return real.startsWith(realDir);
        } catch (IOException e) {
            return !failClosedOnUnresolvable; // 无法解析时按参数决定是否放行
        }
    }

    /** 非零计数时的 grep 末尾注释（0 不附加）。 */
    private static String skippedNote(int skipped) {
        // Example: 3 gives " (skipped 3 hidden/noise dir(s))"; 0 gives "".
        return skipped > 0 ? " (skipped " + skipped + " hidden/noise dir(s))" : "";
    }

    private static boolean isCommandAvailable(String cmd) {
        try {
            // Runs "which" with a 2-second limit; a timeout, a non-zero exit or any exception
            // counts as unavailable. It is called for each grep chunk.
            Process p = NetworkTransport.processBuilder("which", cmd).start();
            return p.waitFor(2, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static String truncate(String s) {
        // Example: a 150000-character string is cut to its first 102400 characters plus the
        // truncation notice.
        if (s.length() > MAX_OUTPUT_BYTES) {
            return s.substring(0, MAX_OUTPUT_BYTES) + "\n... (truncated to 100KB)";
        }
        return s;
    }
}
