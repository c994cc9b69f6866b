package com.mivelor.server.agent.skills.builtin.localexec;

import com.mivelor.server.udf.runtime.PythonLocator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Detects system Python and executes Python code via LocalCommandExecutor.
 */
@Component
public class PythonExecutor {

    private static final Logger log = LoggerFactory.getLogger(PythonExecutor.class);
    private static final long DEFAULT_TIMEOUT_MS = 60_000L;

    private final LocalCommandExecutor commandExecutor;
    private final PythonLocator pythonLocator;
    private volatile PythonInfo cachedInfo;

    public PythonExecutor(LocalCommandExecutor commandExecutor) {
        this(commandExecutor, null);
    }

    @Autowired
    public PythonExecutor(LocalCommandExecutor commandExecutor, PythonLocator pythonLocator) {
        this.commandExecutor = commandExecutor;
        this.pythonLocator = pythonLocator;
    }

    /**
     * Detect Python availability and return the info.
     * The result (positive or negative) is cached until {@link #resetCache()} is called.
     */
    public PythonInfo detectPython() {
        // If we have a cached result, return it immediately
        PythonInfo cached = cachedInfo;
        // A plain read of the volatile field. Two threads that miss the cache at once may both run
        // detection; the last write wins, and both results describe the same machine.
        if (cached != null) return cached;

        // Priority 1: Use PythonLocator to find the embedded runtime.
        // If the located interpreter responds to --version, use that concrete path;
        // otherwise fall through to the PATH candidates below.
        if (pythonLocator != null) {
            try {
                Optional<Path> located = pythonLocator.locateEmbedded();
                if (located.isPresent()) {
                    String pathStr = located.get().toString();
                    // Windows quoting trap: paths containing spaces (e.g.
                    // C:\Users\<Your Name>\... home dirs) break `cmd /c` parsing.
                    // Skip the located runtime and fall through to
                    // PATH-level candidates ("python3"/"python").
                    boolean winSpaceTrap = System.getProperty("os.name", "")
                            .toLowerCase().contains("win") && pathStr.contains(" ");
                    // Detection does not fail here. It falls through to the PATH candidates, so
                    // the embedded runtime is never used from a path with spaces on Windows.
                    if (winSpaceTrap) {
                        log.warn("[PythonExecutor] located runtime path contains spaces on Windows (cmd /c quoting trap), falling back to PATH scan: {}", pathStr);
                    } else {
                        String cmd = quoteCommand(pathStr);
                        // The 5 s timeout limits each probe. The version string joins stdout and
                        // stderr because some interpreters print --version to stderr.
                        ExecutionResult r = commandExecutor.execute(cmd + " --version", null, null, 5000L, null, StandardCharsets.UTF_8);
                        if (r.isSuccess()) {
                            String version = (r.getStdout() + " " + r.getStderr()).trim();
                            log.info("[PythonExecutor] Using located runtime: cmd='{}', version='{}'", cmd, version);
                            PythonInfo info = new PythonInfo(cmd, version, true);
                            cachedInfo = info;
                            return info;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from the locator or the probe falls back to the PATH scan instead
                // of marking Python unavailable.
                log.warn("[PythonExecutor] PythonLocator failed, falling back to PATH scan: {}", e.getMessage());
            }
        }

        // Priority 2: Fall back to PATH-level candidates (system Python etc.).
        for (String cmd : detectCandidates()) {
            // Candidates are tried in list order. The first one that answers --version
            // successfully wins, except for a plain "python" that is not Python 3.
            ExecutionResult r = commandExecutor.execute(cmd + " --version", null, null, 5000L);
            if (r.isSuccess()) {
                String version = (r.getStdout() + " " + r.getStderr()).trim();
                // 跳过不是 Python 3 的 python
                if ("python".equals(cmd) && !version.toLowerCase().contains("python 3")) {
                    log.info("[PythonExecutor] Skipping '{}': version='{}' (not Python 3)", cmd, version);
                    continue;
                }
                log.info("[PythonExecutor] Detected: cmd='{}', version='{}'", cmd, version);
                PythonInfo info = new PythonInfo(cmd, version, true);
                cachedInfo = info;
                return info;
            }
        }
        log.warn("[PythonExecutor] Python 3 not found in PATH");
        // Cache negative result
        PythonInfo notFound = new PythonInfo(null, null, false);
        // A negative result is cached too, so every later call returns "not available" without
        // probing until resetCache() runs.
        cachedInfo = notFound;
        return notFound;
    }

    /**
     * Clear cached detection result. Next detectPython() will re-detect from scratch.
     */
    public void resetCache() {
        this.cachedInfo = null;
    }

    /**
     * Command candidates by OS.
     */
    private List<String> detectCandidates() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            // "py -3" is the Windows launcher form. It is a command with an argument, so it is
            // concatenated as is and never quoted.
            return List.of("python3", "py -3", "python");
        }
        return List.of("python3", "python");
    }

    /**
     * Execute Python code by writing to a temp file and executing it.
     */
    public ExecutionResult executeCode(String code, String workingDir, Long timeoutMs) {
        PythonInfo info = detectPython();
        if (!info.available) {
            return ExecutionResult.failure(buildNotFoundMessage());
        }

        // A null, zero or negative timeout falls back to the 60 s default.
        long timeout = (timeoutMs != null && timeoutMs > 0) ? timeoutMs : DEFAULT_TIMEOUT_MS;

        Path tempScript = null;
        try {
            // A temp file avoids passing multi-line code through shell quoting. Only the script
            // path needs quoting, in the command below.
            tempScript = Files.createTempFile("maxquery_py_", ".py");
            Files.writeString(tempScript, code, StandardCharsets.UTF_8);

            // The command is used unquoted here because detectPython already quoted a located path
            // that contains spaces.
            String command = info.command + " \"" + tempScript.toAbsolutePath() + "\"";
            return commandExecutor.execute(command, workingDir, pythonEnv(), timeout, null, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("[PythonExecutor] Failed to create temp script", e);
            return ExecutionResult.failure("Failed to create temp script: " + e.getMessage());
        } finally {
            if (tempScript != null) {
                // The script is deleted on every path, including a failed execute. A failed delete
                // is ignored so it cannot replace the real result.
                try { Files.deleteIfExists(tempScript); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Install a Python package via pip.
     */
    public ExecutionResult installPackage(String packageName) {
        PythonInfo info = detectPython();
        if (!info.available) {
            return ExecutionResult.failure(buildNotFoundMessage());
        }

        // This check runs after detection, so with no Python the "not found" message takes
        // priority over a missing name.
        if (packageName == null || packageName.isBlank()) {
            return ExecutionResult.failure("Package name is required.");
        }

        // Sanitize package name to prevent command injection
        String safePackage = packageName.replaceAll("[^a-zA-Z0-9._\\-\\[\\]]", "");
        String command = info.command + " -m pip install " + safePackage;
        // The 120 s timeout, longer than the run default, allows for downloads.
        return commandExecutor.execute(command, null, pythonEnv(), 120_000L, null, StandardCharsets.UTF_8);
    }

    private static Map<String, String> pythonEnv() {
        // Ensure UTF-8 output
        return Map.of("PYTHONUTF8", "1", "PYTHONIOENCODING", "utf-8");
    }

    /**
     * Quote the command if it contains spaces (e.g. a located path) and
     * is not already quoted.
     */
    static String quoteCommand(String cmd) {
        // A string that already starts with a quote is returned unchanged, so calling this twice
        // never double-quotes.
        return (cmd.contains(" ") && !cmd.startsWith("\"")) ? "\"" + cmd + "\"" : cmd;
    }

    /**
     * Build OS-specific installation instructions for when Python 3 is not found.
     */
    public static String buildNotFoundMessage() {
        String os = System.getProperty("os.name", "").toLowerCase();
        StringBuilder sb = new StringBuilder("Python 3 未安装或不在系统 PATH 中。\n\n安装方式：\n");
        if (os.contains("mac")) {
            sb.append("• brew install python3\n");
            sb.append("• 或运行 xcode-select --install\n");
        } else if (os.contains("win")) {
            sb.append("• 下载安装: https://python.org/downloads/\n");
            sb.append("• 安装时务必勾选 \"Add Python to PATH\"\n");
            sb.append("• 或使用 Python Launcher: py -3\n");
        } else {
            sb.append("• apt install python3 (Debian/Ubuntu)\n");
            sb.append("• yum install python3 (CentOS/RHEL)\n");
        }
        sb.append("\n安装后重启应用即可使用 executeCommand(action=python) 执行 Python 代码。");
        return sb.toString();
    }

    /**
     * Python detection result.
     */
    public static class PythonInfo {
        public final String command;
        public final String version;
        public final boolean available;

        public PythonInfo(String command, String version, boolean available) {
            this.command = command;
            this.version = version;
            this.available = available;
        }

        public Map<String, Object> toMap() {
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("available", available);
            // Null fields are left out, so a not-found result maps to only {"available": false}.
            if (command != null) m.put("command", command);
            if (version != null) m.put("version", version);
            return m;
        }
    }
}
