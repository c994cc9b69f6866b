/*
 * Runs either a shell command or a Python snippet for the agent and turns the outcome into a
 * SkillResult. execute picks the mode from the action argument and defaults to shell. The shell
 * path refuses risky commands unless confirmed is true, then resolves the working directory
 * against the optional workspace root. From there it either hands the command to the background
 * registry and returns a task id, or runs it in the foreground with a progress sink. The Python
 * path checks that an interpreter is available and rejects code that matches the dangerous
 * patterns. Both foreground paths finish in buildResult, which maps the ExecutionResult to success
 * or failure and attaches structured data either way.
 */
package com.mivelor.server.agent.skills.builtin.localexec;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.execution.PerActionContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * 本地命令执行 Skill — 支持 Shell 命令和 Python 代码执行。
 */
public class ExecuteCommandSkill implements Skill {

    /**
     * executeShell calls this executor without a null check, so it must be set for foreground
     * shell runs.
     */
    private final LocalCommandExecutor commandExecutor;
    /**
     * This field, the registry and the workspace root may each be null through the shorter
     * constructors; every place that uses them checks for null first.
     */
    private final PythonExecutor pythonExecutor;
    private final BackgroundProcessRegistry backgroundProcessRegistry;
    private final String workspaceRoot;

    /** Keywords that indicate high-risk commands requiring confirmation.
     *  Entries are matched as substrings, so a trailing space means "command followed by args". */
    private static final Set<String> RISKY_KEYWORDS = Set.of(
            "rm ", "rm\t", "rmdir", "del ", "delete ",   // 删除
            "mv ", "move ", "rename ",                    // 移动/重命名
            "kill ", "killall ", "pkill ",                // 进程终止
            "curl ", "wget ",                             // 网络请求
            "pip install", "npm install", "brew install", "apt install", "yum install",
            "chmod ", "chown ",                           // 权限修改
            "git push", "git reset", "git clean",         // Git 危险操作
            "docker rm", "docker stop", "docker kill",
            "DROP ", "TRUNCATE ", "DELETE FROM"           // SQL 危险操作
    );

    /** Windows-specific high-risk keywords. */
    private static final Set<String> RISKY_KEYWORDS_WINDOWS = Set.of(
            "diskpart", "reg delete", "reg add", "vssadmin", "bcdedit",
            "cipher /w", "rd /", "remove-item "
    );

    /**
     * Pairs a display label with its compiled regex. pythonDangerousOperation reports the label,
     * not the pattern.
     */
    private static Map.Entry<String, Pattern> dangerousOp(String label, String regex) {
        return Map.entry(label, Pattern.compile(regex));
    }

    /**
     * Python 代码中的危险操作模式。
     *
     * <p>使用正则边界匹配，避免对合法标识符（如 {@code my_eval}、{@code getos}）误报。
     */
    private static final List<Map.Entry<String, Pattern>> PYTHON_DANGEROUS_PATTERNS = List.of(
            dangerousOp("os.system(",        "\\bos\\s*\\.\\s*system\\s*\\("),
            dangerousOp("subprocess.call(",  "\\bsubprocess\\s*\\.\\s*call\\s*\\("),
            dangerousOp("subprocess.run(",   "\\bsubprocess\\s*\\.\\s*run\\s*\\("),
            dangerousOp("subprocess.Popen(", "\\bsubprocess\\s*\\.\\s*Popen\\s*\\("),
            dangerousOp("shutil.rmtree(",    "\\bshutil\\s*\\.\\s*rmtree\\s*\\("),
            dangerousOp("os.remove(",        "\\bos\\s*\\.\\s*remove\\s*\\("),
            dangerousOp("os.rmdir(",         "\\bos\\s*\\.\\s*rmdir\\s*\\("),
            dangerousOp("os.unlink(",        "\\bos\\s*\\.\\s*unlink\\s*\\("),
            dangerousOp("__import__('os')",  "__import__\\s*\\(\\s*['\"]os['\"]"),
            // bare eval/exec/compile 前不允许 '.'/word 字符出现 — 排除 my_eval / obj.eval / xeval 等
            dangerousOp("eval(",             "(?<![\\w.])eval\\s*\\("),
            dangerousOp("exec(",             "(?<![\\w.])exec\\s*\\("),
            dangerousOp("compile(",          "(?<![\\w.])compile\\s*\\(")
    );

    /**
     * Returns the label of the first pattern, in list order, that is found anywhere in the code,
     * or null when none matches or the code is null. For example, "os . system('ls')" hits the
     * first entry because the patterns allow whitespace around the dot. "r = obj.eval(x)" returns
     * null, because the lookbehind sees the dot before eval.
     */
    static String pythonDangerousOperation(String code) {
        if (code == null) return null;
        for (Map.Entry<String, Pattern> op : PYTHON_DANGEROUS_PATTERNS) {
            // find() scans the whole text, so a match inside a Python string literal or comment
            // also counts.
            if (op.getValue().matcher(code).find()) {
                return op.getKey();
            }
        }
        return null;
    }

    public ExecuteCommandSkill(LocalCommandExecutor commandExecutor, PythonExecutor pythonExecutor) {
        // With no registry, background=true calls fail; with no workspace root, workingDir is
        // passed through unchanged.
        this(commandExecutor, pythonExecutor, null, null);
    }

    /** Construct with background process registry (enables async execution mode). */
    public ExecuteCommandSkill(LocalCommandExecutor commandExecutor, PythonExecutor pythonExecutor,
                               BackgroundProcessRegistry backgroundProcessRegistry) {
        this(commandExecutor, pythonExecutor, backgroundProcessRegistry, null);
    }

    /** Construct with explicit workspace root — used to anchor relative workingDir inputs. */
    public ExecuteCommandSkill(LocalCommandExecutor commandExecutor, PythonExecutor pythonExecutor,
                               BackgroundProcessRegistry backgroundProcessRegistry, String workspaceRoot) {
        this.commandExecutor = commandExecutor;
        this.pythonExecutor = pythonExecutor;
        this.backgroundProcessRegistry = backgroundProcessRegistry;
        this.workspaceRoot = workspaceRoot;
    }

    /**
     * Resolve a caller-supplied {@code workingDir} against the workspace root. When no
     * workspaceRoot is configured, the input is returned as-is. When configured:
     * <ul>
     *   <li>null / blank → workspace root</li>
     *   <li>absolute path → returned normalized</li>
     *   <li>relative path → resolved against workspace root</li>
     * </ul>
     */
    private String resolveWorkingDir(Map<String, Object> args) {
        // Worked example with workspaceRoot "/ws": "a/../b" becomes "/ws/b", "/tmp/./x" becomes
        // "/tmp/x", and a missing or blank value becomes "/ws".
        String wd = SkillArgUtils.asString(args.get("workingDir"), null);
        if (workspaceRoot == null) {
            // With no root configured, null, blank and relative inputs all pass through untouched.
            return wd;
        }
        Path base = Path.of(workspaceRoot);
        if (wd == null || wd.isBlank()) {
            return base.toString();
        }
        Path p = Path.of(wd);
        // An absolute input is only normalized; it is not rebased under the workspace root.
        return p.isAbsolute() ? p.normalize().toString() : base.resolve(wd).normalize().toString();
    }

    @Override
    public String getName() {
        // Error text in executeShell and the environmentError data in executePython also name the
        // tool executeCommand, so keep them in step with this value.
        return "executeCommand";
    }

    @Override
    public String getDescription() {
        return "Execute shell command or Python code. Default: shell mode (pass command). "
                + "Set action=python and pass code to run Python scripts.";
    }

    @Override
    public SkillParameter[] getParameters() {
        // Every parameter is declared optional. execute itself enforces command or code, depending
        // on the action.
        return new SkillParameter[]{
                SkillParameter.string("command", "Shell command to execute (for action=shell)", false),
                SkillParameter.enumeration("action",
                        "Execution mode: shell (default, run command) or python (run Python code)",
                        false, List.of("shell", "python")),
                SkillParameter.string("code", "Python code to execute (for action=python)", false),
                SkillParameter.string("workingDir", "Working directory (optional)", false),
                SkillParameter.number("timeoutMs",
                        "Foreground command timeout in milliseconds (default: shell=30000, python=60000). "
                        + "It does not extend the agent step deadline; use background=true for "
                        + "build/test/serve or other potentially long-running commands instead of "
                        + "increasing timeoutMs.", false),
                SkillParameter.bool("confirmed",
                        "Set to true to confirm execution of risky commands (rm/kill/install/push). "
                                + "You MUST first show the command to the user and get their approval.", false),
                SkillParameter.bool("background",
                        "Set to true for long-running commands (build/test/serve). Returns a taskId "
                        + "immediately; use bgTask(action=status|output|cancel, taskId) to check on it. "
                        + "Do NOT poll in a tight loop.", false)
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // Any action other than the exact, case-sensitive string "python" takes the shell path,
        // including a missing or misspelled action.
        String action = SkillArgUtils.asString(args != null ? args.get("action") : null, "shell");

        if ("python".equals(action)) {
            return executePython(args, context);
        }
        return executeShell(args, context);
    }

    /**
     * Build a {@link CommandProgressSink} that forwards subprocess-output previews as
     * {@code tool_progress} events, tagged with the current toolCallId.
     * Returns null when the host has no event emitter (graceful fallback to silent execution).
     */
    private CommandProgressSink buildProgressSink(AgentContext context) {
        // A null context or a null emitter yields a null sink, and the executor then receives no
        // progress callback.
        if (context == null) return null;
        Consumer<Map<String, Object>> emitter = context.getEventEmitter();
        if (emitter == null) return null;
        // The id from PerActionContext wins. The currentToolCallId context entry is used only when
        // that id is null or blank.
        String toolCallId = PerActionContext.currentToolCallId();
        if ((toolCallId == null || toolCallId.isBlank()) && context.get("currentToolCallId") != null) {
            toolCallId = String.valueOf(context.get("currentToolCallId"));
        }
        // The id is copied into a final local so the lambda can capture it.
        final String tcid = toolCallId;
        return preview -> {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("message", preview);
            // When neither source supplied an id, the event is emitted without a toolCallId key.
            if (tcid != null && !tcid.isBlank()) payload.put("toolCallId", tcid);
            AgentEventEmitter.emit(emitter, "tool_progress", payload);
        };
    }

    private SkillResult executeShell(Map<String, Object> args, AgentContext context) {
        // A missing or blank command is rejected. The hint changes when the args carry _raw, raw
        // or _truncated keys.
        String command = SkillArgUtils.asString(args.get("command"), "");
        if (command.isBlank()) {
            // 参数中带 _raw / raw / _truncated 说明结构化参数解析失败或被截断，
            // 给出针对性提示而非泛泛的 "command required"。
            if (args.containsKey("_raw") || args.containsKey("raw") || args.containsKey("_truncated")) {
                return SkillResult.failure(
                        "工具参数 JSON 解析失败或被截断（executeCommand 未收到结构化参数）。"
                                + "请重新发起调用，参数必须是合法 JSON 对象：shell 命令用 "
                                + "{\"command\": \"<命令>\"}；长命令请拆分多步，避免单条参数过长被截断。");
            }
            return SkillResult.failure(
                    "command parameter is required — executeCommand 参数形态："
                            + "shell 命令用 {\"command\": \"<shell 命令>\"}（如 {\"command\": \"mkdir -p codex/credit\"}）；"
                            + "Python 用 {\"action\": \"python\", \"code\": \"<python 代码>\"}。请带正确参数重试。");
        }

        // Risk check: ask for confirmation before executing dangerous commands
        boolean confirmed = Boolean.TRUE.equals(args.get("confirmed"));
        // This check runs before the background branch, so risky commands are refused in both
        // modes. Only a real Boolean true confirms: a string "true" does not pass
        // Boolean.TRUE.equals.
        if (!confirmed && isRisky(command)) {
            return SkillResult.failure(
                    "⚠️ 该命令被判定为高风险，须经用户确认后方可执行: " + command + "\n"
                    + "原因: " + describeRisk(command) + "\n"
                    + "请向用户展示该命令及上述风险，征得用户明确同意后，再以 confirmed=true 重新调用"
                    + "（confirmed=true 是「用户已明确同意」的声明，未征得同意自行声明属于越权）。");
        }

        // The working directory is resolved once and shared by both modes. A timeoutMs that is not
        // a Number, such as the string "5000", becomes null, and only the foreground executor
        // receives it.
        String workingDir = resolveWorkingDir(args);

        // Support custom timeout from args
        Long timeoutMs = (args.containsKey("timeoutMs") && args.get("timeoutMs") instanceof Number)
                ? ((Number) args.get("timeoutMs")).longValue() : null;

        boolean background = Boolean.TRUE.equals(args.get("background"));

        // Background mode — submit to registry and return taskId (non-blocking).
        if (background) {
            // Background mode fails outright when no registry was supplied; it does not fall back
            // to a foreground run.
            if (backgroundProcessRegistry == null) {
                return SkillResult.failure(
                        "后台执行不可用（BackgroundProcessRegistry 未装配），请去掉 background 参数改前台执行。");
            }
            // The session id is null when there is no context.
            String sessionId = context != null ? context.getSessionId() : null;
            try {
                // The call returns at once. The status "running" in the data is fixed here, not
                // read back from the registry.
                String taskId = backgroundProcessRegistry.start(sessionId, command, workingDir, null);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("taskId", taskId);
                data.put("background", true);
                data.put("status", "running");
                return SkillResult.success(
                        "命令已在后台运行，taskId=" + taskId + "。完成前可用 bgTask(action=status|output, taskId=\""
                                + taskId + "\") 查看，或 bgTask(action=cancel, ...) 取消。请勿轮询等待。",
                        data);
            } catch (IllegalArgumentException blocked) {
                // An IllegalArgumentException from start is reported with its own message as is;
                // any other exception gets the background-start prefix.
                return SkillResult.failure(blocked.getMessage());
            } catch (Exception e) {
                return SkillResult.failure("后台启动失败: " + e.getMessage());
            }
        }

        // Wire a CommandProgressSink so long-running shell commands emit periodic
        // stdout/stderr previews via tool_progress events.
        ExecutionResult result = commandExecutor.execute(command, workingDir, null, timeoutMs, buildProgressSink(context));
        return buildResult(result, "shell", command);
    }

    private SkillResult executePython(Map<String, Object> args, AgentContext context) {
        String code = SkillArgUtils.asString(args.get("code"), "");
        // A blank code argument fails before any interpreter detection.
        if (code.isBlank()) {
            return SkillResult.failure("code parameter is required for action=python");
        }
        if (pythonExecutor == null) {
            // A null executor gives the same not-found message as a missing interpreter, but
            // without the environmentError data.
            return SkillResult.failure(PythonExecutor.buildNotFoundMessage());
        }

        PythonExecutor.PythonInfo info = pythonExecutor.detectPython();
        if (!info.available) {
            // The environmentError flag in the data separates a missing interpreter from a failure
            // of the code itself.
            SkillResult sr = SkillResult.failure(PythonExecutor.buildNotFoundMessage());
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("environmentError", true);
            data.put("tool", "executeCommand");
            data.put("action", "python");
            sr.setData(data);
            return sr;
        }

        // Check for dangerous Python operations
        String dangerousOp = pythonDangerousOperation(code);
        // Python has no confirmed override; code matching a pattern can only run through the shell
        // action.
        if (dangerousOp != null) {
            return SkillResult.failure(
                    "Python code contains dangerous operation: " + dangerousOp + "\n"
                    + "Use action=shell with confirmed=true for system commands.");
        }

        String workingDir = resolveWorkingDir(args);
        Long timeoutMs = (args.containsKey("timeoutMs") && args.get("timeoutMs") instanceof Number)
                ? ((Number) args.get("timeoutMs")).longValue() : null;

        // Python runs only in the foreground and without a progress sink. The background flag is
        // not consulted here.
        ExecutionResult result = pythonExecutor.executeCode(code, workingDir, timeoutMs);
        return buildResult(result, "python", code);
    }

    private SkillResult buildResult(ExecutionResult result, String action, String input) {
        if (result.isSuccess()) {
            String output = result.getStdout();
            // On success with empty stdout, stderr becomes the output text, for example a tool
            // that writes only to stderr and exits 0.
            if (output.isEmpty() && !result.getStderr().isEmpty()) {
                output = result.getStderr();
            }
            Map<String, Object> data = result.toMap();
            data.put("action", action);
            // The input is stored under "code" for python and under "command" for every other
            // action, beside the keys from toMap.
            data.put("python".equals(action) ? "code" : "command", input);
            return SkillResult.success(output, data);
        } else {
            // An error message takes precedence over the exit code. A timeout yields "Execution
            // timed out" plus any stderr; a run that completed with exit 2 yields "Command exited
            // with code 2".
            String msg = result.getError() != null
                    ? result.getError()
                    : "Command exited with code " + result.getExitCode();
            if (!result.getStderr().isEmpty()) {
                msg += "\n" + result.getStderr();
            }
            SkillResult failure = SkillResult.failure(msg);
            // 失败态也携带结构化 data（stdout/stderr/exitCode 等）
            Map<String, Object> data = result.toMap();
            data.put("action", action);
            data.put("python".equals(action) ? "code" : "command", input);
            // The failure result carries the same structured data as success, so callers can still
            // read stdout, exitCode and the flags.
            failure.setData(data);
            return failure;
        }
    }

    /**
     * Check if a shell command contains high-risk keywords that require user confirmation.
     */
    public static boolean isRisky(String command) {
        // The host counts as Windows when the os.name property, lowercased, contains "win".
        return isRisky(command, System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win"));
    }

    /**
     * Both the command and each keyword are lowercased before the substring test, so uppercase
     * entries such as DROP match in any case. For example, "git PUSH origin" hits "git push". The
     * Windows set is consulted only when isWindows is true.
     */
    public static boolean isRisky(String command, boolean isWindows) {
        String lower = command.toLowerCase();
        for (String keyword : RISKY_KEYWORDS) {
            if (lower.contains(keyword.toLowerCase())) {
                return true;
            }
        }
        if (isWindows) {
            for (String keyword : RISKY_KEYWORDS_WINDOWS) {
                if (lower.contains(keyword.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Describe why a command is considered risky.
     */
    private String describeRisk(String command) {
        // Checks the categories in a fixed order and returns the first hit. Commands flagged by
        // other keywords, such as mv, chmod, docker, SQL or Windows entries, get the generic text.
        // For example, "rm -rf x && kill 1" is described as a deletion.
        String lower = command.toLowerCase();
        if (lower.contains("rm ") || lower.contains("del ") || lower.contains("rmdir")) {
            return "文件删除操作";
        }
        if (lower.contains("kill") || lower.contains("pkill")) {
            return "进程终止操作";
        }
        if (lower.contains("install")) {
            return "软件安装操作";
        }
        if (lower.contains("git push") || lower.contains("git reset")) {
            return "Git 操作";
        }
        if (lower.contains("curl") || lower.contains("wget")) {
            return "网络请求";
        }
        return "该命令包含潜在危险操作";
    }
}
