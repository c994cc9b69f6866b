package com.mivelor.server.agent.skills.builtin.localexec;

import com.aliyun.odps.agentic.net.NetworkTransport;
import com.mivelor.server.agent.env.ShellPathResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Local command executor with safety validation, timeout, bounded capture,
 * live preview, and file spill.
 *
 * <p>Spawned children get the PATH from {@link ShellPathResolver#resolvePath()}
 * (when a resolver is present and returns a non-blank value), with the
 * per-call env applied on top.
 *
 * <p>Three safety layers enforce the bound:
 * <ol>
 *   <li><b>Execution timeout</b> (default 30s) — the whole process tree is killed on expiry.</li>
 *   <li><b>Output capture cap</b> (5,000,000 chars per capture) — older output is dropped to
 *       prevent OOM; once exceeded, the {@code overflow} flag stays set and the spill file
 *       is marked as holding only the tail.</li>
 *   <li><b>Preview + spill file</b> — when output exceeds the inline limits, the
 *       {@link ExecutionResult} only holds the tail and the captured output is written
 *       to a temp file.</li>
 * </ol>
 */
@Component
public class LocalCommandExecutor {

    private static final Logger log = LoggerFactory.getLogger(LocalCommandExecutor.class);

    /** Default execution timeout in milliseconds (30s). */
    private static final long DEFAULT_TIMEOUT_MS = 30_000;

    /** Limits on the output returned inline; beyond these the result is truncated and spilled to a file. */
    private static final int MAX_OUTPUT_CHARS = 100_000;
    private static final int MAX_OUTPUT_LINES = 2000;

    /** Characters of the combined tail pushed via {@link CommandProgressSink}. */
    private static final int LIVE_PREVIEW_CHARS = 30_000;

    /**
     * Hard upper bound on characters buffered per capture. Once exceeded,
     * the oldest output is dropped and only the most recent tail is kept,
     * so a {@code cat /largefile} can't blow up the heap.
     */
    private static final int MAX_CAPTURE_CHARS = 5 * 1_000_000;
    /** Interval at which the progress pump samples the combined output. */
    private static final long THROTTLE_MS = 100;
    /** After cancelling a process, allow this much time for graceful exit. */
    private static final long FORCE_KILL_GRACE_MS = 3000;

    /**
     * Supplies the PATH applied to every spawned child, if any. Per-call
     * env values still win over it.
     */
    private final ShellPathResolver pathResolver;

    public LocalCommandExecutor() {
        this(null);
    }

    @Autowired
    public LocalCommandExecutor(ShellPathResolver pathResolver) {
        this.pathResolver = pathResolver;
    }

    /** Apply the resolved PATH (if available) then user-specified env on top. */
    private void applyEnv(ProcessBuilder pb, Map<String, String> env) {
        String resolvedPath = pathResolver != null ? pathResolver.resolvePath() : null;
        if (resolvedPath != null && !resolvedPath.isBlank()) {
            // Set before the per-call env so an explicit PATH in env replaces the resolved one. A
            // blank resolved PATH leaves the inherited PATH in place.
            pb.environment().put("PATH", resolvedPath);
        }
        if (env != null) {
            // Per-call entries override any inherited variable, not only PATH.
            pb.environment().putAll(env);
        }
    }

    /** Blocked substrings — defense-in-depth, not a full security boundary. */
    private static final Set<String> BLOCKED_SUBSTRINGS = Set.of(
            "mkfs", ":(){ ", "dd if=/dev"
    );

    /** Blocked prefixes (case-insensitive). */
    private static final Set<String> BLOCKED_PREFIXES = Set.of(
            "sudo ", "su ", "shutdown", "reboot", "halt", "poweroff",
            "chmod 777 ", "chown root"
    );

    /**
     * Structural "wipe the root filesystem" patterns, checked in
     * validateCore. A command is blocked if any of them matches:
     * <ol>
     *   <li>{@link #WIPE_ROOT_PATTERN} — {@code rm} with -r/-R and -f/-F
     *       short flags on a path that begins with {@code /}.</li>
     *   <li>{@link #FIND_DELETE_ROOT_PATTERN} — {@code find} targeting root,
     *       home or a {@code /<path>/..} path plus {@code -delete}.</li>
     *   <li>{@link #INTERP_ROOT_WIPE_PATTERN} — interpreter one-liners.</li>
     * </ol>
     */
    // rm flag parsing: leading dash options are allowed before the r and f
    // flags, which may be clustered or split, in either order. Matches e.g.:
    //   rm -rf /, rm -fr /, rm -r -f /, rm -f -r /, rm -Rf /, rm -rf /*
    private static final Pattern WIPE_ROOT_PATTERN = Pattern.compile(
            "\\brm\\s+(?:-{1,2}[a-zA-Z0-9=-]+\\s+)*"
                    + "(-[a-zA-Z]*[rR][a-zA-Z]*[fF]"
                    + "|-[a-zA-Z]*[fF][a-zA-Z]*[rR]"
                    + "|-[a-zA-Z]*[rR][a-zA-Z]*\\s+-[a-zA-Z]*[fF][a-zA-Z]*"
                    + "|-[a-zA-Z]*[fF][a-zA-Z]*\\s+-[a-zA-Z]*[rR][a-zA-Z]*)"
                    + "(?:\\s+-{1,2}[a-zA-Z0-9=-]+)*\\s+[\"']?/+(\\s|[;|&*>\"'./\\\\]|$)");

    private static final Pattern FIND_DELETE_ROOT_PATTERN = Pattern.compile(
            "\\bfind\\s+[\"']?(?:/+\\.?/?|~|\\$HOME|/(?:[^\\s;|&\"']*/\\.\\.?/?)+)(?:[\"']?\\s|[\"']?$)"
                    + "[^|;]*?-delete\\b");

    /** Interpreter one-liners that wipe a root-ish path, e.g.
     * {@code python -c "shutil.rmtree('/')"}. */
    private static final Pattern INTERP_ROOT_WIPE_PATTERN = Pattern.compile(
            "\\b(?:python[0-9.]*|perl|node|ruby|php)\\b[^\\n]*?"
                    + "(?:rmtree|rmSync|rmdirSync|remove_tree|removeTree)"
                    + "\\s*\\(\\s*[\"'](?:/|~|\\$HOME)[\"']");

    /** Windows-specific catastrophic substrings (lowercased matching). */
    private static final Set<String> WIN_BLOCKED_SUBSTRINGS = Set.of(
            "diskpart", "bcdedit", "reg delete", "vssadmin delete shadows",
            "cipher /w", "\\\\.\\physicaldrive"
    );

    /** {@code format c:} style drive formatting. */
    private static final Pattern WIN_FORMAT_DRIVE_PATTERN = Pattern.compile(
            "(^|[;&|(\"']\\s*)format(\\.com)?\\s+\"?[a-z]:");

    private static final Pattern WIN_WIPE_DRIVE_PATTERN = Pattern.compile(
            "\\b(rd|rmdir)(\\s+/[a-z]+)+\\s+\"?[a-z]:\\\\+\"?(\\s|[;|&*]|$)");

    private static final Pattern WIN_DEL_DRIVE_PATTERN = Pattern.compile(
            "\\bdel(\\s+/[a-z]+)*\\s+\"?[a-z]:\\\\+\\*?\"?(\\s|[;|&]|$)");

    /**
     * Charset used to decode the child's stdout / stderr, resolved once per
     * instance from {@code os.name} and {@code native.encoding}.
     *
     * <p>On Windows, {@code native.encoding} is used when it names a valid
     * charset; everything else falls back to UTF-8.
     */
    private final Charset consoleCharset = resolveConsoleCharset(
            System.getProperty("os.name", ""),
            System.getProperty("native.encoding"));

    /**
     * Resolve charset for this OS + native.encoding combination.
     */
    static Charset resolveConsoleCharset(String osName, String nativeEncoding) {
        // Non-Windows always uses UTF-8.
        if (osName == null || !osName.toLowerCase(java.util.Locale.ROOT).contains("win")) {
            return StandardCharsets.UTF_8;
        }
        // Windows: use native.encoding when it is set and valid,
        // otherwise fall back to UTF-8.
        if (nativeEncoding != null && !nativeEncoding.isBlank()) {
            try {
                // Charset.forName throws on an unknown or unsupported name. Either failure lands
                // in the catch below and falls back to UTF-8.
                return Charset.forName(nativeEncoding);
            } catch (Exception ignored) {
                // Bad name — fall through.
            }
        }
        return StandardCharsets.UTF_8;
    }

    /** Runs without a progress sink, decoding with {@link #consoleCharset}. */
    public ExecutionResult execute(String command, String workingDir,
                                   Map<String, String> env, Long timeoutMs) {
        return execute(command, workingDir, env, timeoutMs, null, null);
    }

    /** Optional live-progress sink; output decoded with {@link #consoleCharset}. */
    public ExecutionResult execute(String command, String workingDir,
                                   Map<String, String> env, Long timeoutMs,
                                   CommandProgressSink sink) {
        return execute(command, workingDir, env, timeoutMs, sink, null);
    }

    /**
     * Optional live-progress sink + optional {@code outputCharset} override
     * for non-UTF-8 encodings like {@code "GBK"} / {@code "Shift_JIS"}.
     * When {@code null} the executor uses {@link #consoleCharset}.
     */
    public ExecutionResult execute(String command, String workingDir,
                                   Map<String, String> env, Long timeoutMs,
                                   CommandProgressSink sink,
                                   Charset outputCharset) {
        String blockReason = validateCommand(command);
        if (blockReason != null) {
            return ExecutionResult.failure(blockReason);
        }

        // Effective decoder: caller override > auto-resolved instance default.
        Charset cs = outputCharset != null ? outputCharset : consoleCharset;

        // A null, zero or negative timeout falls back to 30s. There is no way to ask for no
        // timeout.
        long timeout = (timeoutMs != null && timeoutMs > 0) ? timeoutMs : DEFAULT_TIMEOUT_MS;
        Process process = null;
        Thread pump = null;

        try {
            String shell = detectShell();
            // Any shell path containing "cmd" gets the cmd.exe /c flag; every other shell gets -c.
            String shellFlag = shell.contains("cmd") ? "/c" : "-c";
            ProcessBuilder pb = NetworkTransport
                .processBuilder(new String[]{shell, shellFlag, command});

            if (workingDir != null && !workingDir.isBlank()) {
                File dir = new File(workingDir);
                // A working directory that is missing or not a directory is silently ignored, and
                // the child inherits the JVM's current directory.
                if (dir.isDirectory()) pb.directory(dir);
            }
            // Kept separate so stdout and stderr are captured apart. Each pipe then needs its own
            // drain thread, or a full pipe could block the child.
            pb.redirectErrorStream(false);
            applyEnv(pb, env);

            long startMs = System.currentTimeMillis();
            process = pb.start();
            final Process capturedProcess = process;

            // Each capture keeps at most MAX_CAPTURE_CHARS of the most recent
            // output; combined interleaves both streams for the live preview.
            BoundedCapture stdout = new BoundedCapture();
            BoundedCapture stderr = new BoundedCapture();
            BoundedCapture combined = new BoundedCapture();

            // Shared by the pump and the final push so the same tail is never sent twice.
            AtomicReference<String> lastSent = new AtomicReference<>("");

            // Both readers also append to combined. Their interleaving follows read timing, not
            // the exact order the child wrote the bytes.
            Thread outThread = new Thread(() -> readStream(capturedProcess.getInputStream(), stdout, combined, cs), "cmd-stdout");
            Thread errThread = new Thread(() -> readStream(capturedProcess.getErrorStream(), stderr, combined, cs), "cmd-stderr");
            outThread.setDaemon(true);
            errThread.setDaemon(true);
            outThread.start();
            errThread.start();

            // Progress pump runs only when a sink is supplied; it pushes the
            // combined tail whenever it has changed since the last push.
            if (sink != null) {
                final Process pumpProcess = process;
                pump = new Thread(() -> {
                    // The pump stops on its own once the process exits. The push after the join
                    // then sends whatever arrived after the pump's last sample.
                    while (pumpProcess.isAlive() && !Thread.currentThread().isInterrupted()) {
                        try {
                            Thread.sleep(THROTTLE_MS);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        String preview = combined.tail(LIVE_PREVIEW_CHARS);
                        // Pushes only on change and skips empty output, so a quiet process
                        // produces no sink calls.
                        if (!preview.isEmpty() && !preview.equals(lastSent.get())) {
                            lastSent.set(preview);
                            try {
                                sink.onProgress(preview);
                            } catch (Exception ignored) {
                                // Sink failures must not break execution.
                            }
                        }
                    }
                }, "cmd-progress-pump");
                pump.setDaemon(true);
                pump.start();
            }

            boolean completed;
            try {
                // Waits for the shell process only. Reader threads may still be draining buffered
                // output after it returns, which is why they are joined below before any snapshot
                // is taken.
                completed = process.waitFor(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                long elapsed = System.currentTimeMillis() - startMs;
                log.warn("[LocalCommandExecutor] interrupted, killing process tree: {}", command);
                killTree(process);
                // The readers are joined before snapshotting so the output written up to the kill
                // is included. joinQuietly waits at most 1s for each.
                joinQuietly(outThread, errThread);
                // The interrupt flag is restored after killTree and the joins, because those calls
                // would otherwise return early on a set flag.
                Thread.currentThread().interrupt();
                ExecutionResult r = ExecutionResult.interrupted(stdout.snapshot(),
                        stderr.snapshot(), elapsed);
                return buildTruncated(r, stdout, stderr);
            }

            long elapsed = System.currentTimeMillis() - startMs;

            if (!completed) {
                killTree(process);
                joinQuietly(outThread, errThread);
                ExecutionResult r = ExecutionResult.timeout(stdout.snapshot(),
                        stderr.snapshot(), elapsed);
                return buildTruncated(r, stdout, stderr);
            }

            // The readers are joined before exitValue and the snapshots so the tail output is in
            // the captures. After 2s the snapshot is taken anyway, and a reader held open by a
            // surviving grandchild can leave output missing.
            outThread.join(2000);
            errThread.join(2000);
            if (pump != null) {
                pump.interrupt();
                pump.join(2000);
            }

            // Computed after the readers are joined, so it reflects everything drained from the
            // pipes.
            String finalPreview = combined.tail(LIVE_PREVIEW_CHARS);
            if (sink != null) {
                // Push the final tail if it differs from the last value sent.
                if (!finalPreview.isEmpty() && !finalPreview.equals(lastSent.get())) {
                    lastSent.set(finalPreview);
                    try {
                        sink.onProgress(finalPreview);
                    } catch (Exception ignored) {
                    }
                }
            }

            int exitCode = process.exitValue();
            ExecutionResult r = new ExecutionResult(true, exitCode, stdout.snapshot(),
                    stderr.snapshot(), elapsed, null);
            return buildTruncated(r, stdout, stderr);

        } catch (Exception e) {
            log.error("[LocalCommandExecutor] Failed to execute: {}", command, e);
            if (process != null) killTree(process);
            return ExecutionResult.failure("Execution error: " + e.getMessage());
        } finally {
            // A pump can still be running here if an exception or an early return skipped the
            // join, so it is interrupted on every exit path.
            if (pump != null) pump.interrupt();
        }
    }

    /**
     * Validate a command against the safety rules + wrapped inner command
     * guards. Windows-specific rules apply only when running on Windows.
     *
     * @param command the command string
     * @return a human-readable block reason, or {@code null} if allowed
     */
    public String validateCommand(String command) {
        boolean isWindows = System.getProperty("os.name", "")
                .toLowerCase(java.util.Locale.ROOT).contains("win");
        return validateCommand(command, isWindows);
    }

    /** Variant where the caller specifies the OS. */
    static String validateCommand(String command, boolean isWindows) {
        // First scan the full command line.
        String coreHit = validateCore(command, isWindows);
        if (coreHit != null) return coreHit;
        // Then re-check command bodies found inside wrappers.
        if (command == null) return null;
        // Wrapper scanning runs on the trimmed command and starts at depth 0.
        return validateWrappedInner(command.trim(), isWindows, 0);
    }

    /** Plain (non-wrapper) command — substring / prefix / structural blocks. */
    private static String validateCore(String command, boolean isWindows) {
        if (command == null || command.isBlank()) return "Command cannot be empty";
        String trimmed = command.trim();
        // Lowercased with the default locale. The Windows patterns below match against this form,
        // so they are written with lowercase letters only.
        String lower = trimmed.toLowerCase();
        for (String substr : BLOCKED_SUBSTRINGS) {
            if (lower.contains(substr.toLowerCase())) {
                return "Command blocked for safety: contains '" + substr + "'";
            }
        }
        for (String prefix : BLOCKED_PREFIXES) {
            if (lower.startsWith(prefix.toLowerCase())) {
                return "Command blocked for safety: starts with '" + prefix.trim() + "'";
            }
        }
        // Structural checks run on every OS, against the trimmed original
        // rather than the lowercased form.
        if (WIPE_ROOT_PATTERN.matcher(trimmed).find()) {
            return "Command blocked for safety: recursive delete on root filesystem";
        }
        if (FIND_DELETE_ROOT_PATTERN.matcher(trimmed).find()) {
            return "Command blocked for safety: recursive delete on root filesystem";
        }
        if (INTERP_ROOT_WIPE_PATTERN.matcher(trimmed).find()) {
            return "Command blocked for safety: recursive delete on root filesystem";
        }
        if (isWindows) {
            for (String substr : WIN_BLOCKED_SUBSTRINGS) {
                if (lower.contains(substr)) {
                    return "Command blocked for safety: contains '" + substr + "'";
                }
            }
            if (WIN_FORMAT_DRIVE_PATTERN.matcher(lower).find()) {
                return "Command blocked for safety: format on drive letter";
            }
            if (WIN_WIPE_DRIVE_PATTERN.matcher(lower).find()) {
                return "Command blocked for safety: recursive delete on drive root";
            }
            if (WIN_DEL_DRIVE_PATTERN.matcher(lower).find()) {
                return "Command blocked for safety: recursive delete on drive root";
            }
        }
        return null;
    }

    // ── Nested wrapper detection ─────────────────────────────
    //
    // Pulls inner command bodies out of the shell/interpreter wrappers whose
    // semantics are "this string will run as a command". Each match recursively
    // re-enters the same structural checks, up to a small depth cap to bound
    // pathological input like 50 nested sh -c 'sh -c ...'.

    private static final Pattern WRAPPER_SH_C = Pattern.compile(
            "\\b(?:ba|z|da)?sh\\s+-c\\s+"
                    + "(?:\"((?:[^\"\\\\]|\\\\.)*)\"|'((?:[^'\\\\]|\\\\.)*)')",
            Pattern.DOTALL);

    private static final Pattern WRAPPER_EVAL = Pattern.compile(
            "\\beval\\s+(?:\"((?:[^\"\\\\]|\\\\.)*)\"|'((?:[^'\\\\]|\\\\.)*)')",
            Pattern.DOTALL);

    // Grabs everything up to the first close paren / backtick. Nested parens
    // are not balanced, but validateCommand already scans the entire string,
    // so the common forms are still caught.
    private static final Pattern WRAPPER_CMD_SUB = Pattern.compile(
            "\\$\\(([^)]*)\\)|`([^`]*)`");

    private static final Pattern WRAPPER_XARGS = Pattern.compile(
            "\\bxargs\\s+(?:-[a-zA-Z]+\\s+)*(.+)$",
            Pattern.DOTALL);

    private static final Pattern WRAPPER_WIN = Pattern.compile(
            "\\b(?:cmd(?:\\.exe)?\\s+/[ck]|powershell(?:\\.exe)?\\s+-(?:c|command)|pwsh\\s+-(?:c|command))\\s+"
                    + "(?:\"((?:[^\"\\\\]|\\\\.)*)\"|'((?:[^'\\\\]|\\\\.)*)'|([^'\"]+))",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Pull wrapped inner command bodies out of {@code command} and re-validate
     * each one with {@link #validateCore}, then recurse into it. Recursion
     * stops at depth 2 so a tower of nested wrappers cannot recurse
     * indefinitely.
     */
    private static String validateWrappedInner(String command, boolean isWindows, int depth) {
        // Depth 0 is the outer command and depth 1 its inner bodies, so a body nested three
        // wrappers deep is never unwrapped and checked on its own.
        if (depth >= 2) return null;
        List<String> inners = new ArrayList<>();

        for (Pattern p : new Pattern[]{WRAPPER_SH_C, WRAPPER_EVAL}) {
            Matcher m = p.matcher(command);
            while (m.find()) {
                // Exactly one of the two quote groups takes part in a match, so this picks
                // whichever quote style was used.
                inners.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
        }
        if (isWindows) {
            Matcher wm = WRAPPER_WIN.matcher(command);
            while (wm.find()) {
                // The first non-null group wins: double-quoted, single-quoted, then unquoted text
                // up to the next quote.
                for (int g = 1; g <= 3; g++) {
                    if (wm.group(g) != null) {
                        inners.add(wm.group(g));
                        break;
                    }
                }
            }
        }
        Matcher subCmd = WRAPPER_CMD_SUB.matcher(command);
        while (subCmd.find()) {
            inners.add(subCmd.group(1) != null ? subCmd.group(1) : subCmd.group(2));
        }
        Matcher xa = WRAPPER_XARGS.matcher(command);
        // Only the first xargs match is taken, and its group runs to the end of the string, so it
        // already covers any later xargs.
        if (xa.find()) {
            inners.add(xa.group(1));
        }

        for (String inner : inners) {
            // Empty bodies such as sh -c "" or $() are skipped instead of tripping the
            // empty-command rule in validateCore.
            if (inner == null || inner.isBlank()) continue;
            String hit = validateCore(inner.trim(), isWindows);
            // The suffix tells the caller that the block came from an extracted inner body rather
            // than from the command as written.
            if (hit != null) return hit + " (inside wrapper)";
            String deeper = validateWrappedInner(inner.trim(), isWindows, depth + 1);
            if (deeper != null) return deeper;
        }
        return null;
    }

    // ── Detached (background) execution ──────────────────────────────

    /**
     * Spawn a long-running command without blocking the caller. stdout /
     * stderr / combined streams are drained by daemon threads into
     * per-handle {@link BoundedCapture} buffers so unread pipes can't fill
     * the kernel buffer and wedge the child.
     *
     * <p>Output is always decoded with {@link #consoleCharset}.
     *
     * @throws IllegalArgumentException if the command is blocked
     */
    public BackgroundHandle startDetached(String command, String workingDir,
                                          Map<String, String> env) throws IOException {
        // Blocked commands throw here, while execute returns a failure result for them.
        String blockReason = validateCommand(command);
        if (blockReason != null) {
            throw new IllegalArgumentException(blockReason);
        }

        String shell = detectShell();
        String shellFlag = shell.contains("cmd") ? "/c" : "-c";
        ProcessBuilder pb = NetworkTransport
            .processBuilder(new String[]{shell, shellFlag, command});
        if (workingDir != null && !workingDir.isBlank()) {
            File dir = new File(workingDir);
            if (dir.isDirectory()) pb.directory(dir);
        }
        pb.redirectErrorStream(false);
        applyEnv(pb, env);

        Process process = pb.start();
        BackgroundHandle handle = new BackgroundHandle(process, command);

        // The reader threads are daemons and stop at end of stream, so the handle needs no
        // explicit close for them.
        Thread outThread = new Thread(
                () -> readStream(process.getInputStream(),
                        handle.stdout, handle.combined, consoleCharset),
                "bg-cmd-stdout");
        Thread errThread = new Thread(
                () -> readStream(process.getErrorStream(),
                        handle.stderr, handle.combined, consoleCharset),
                "bg-cmd-stderr");
        outThread.setDaemon(true);
        errThread.setDaemon(true);
        outThread.start();
        errThread.start();

        return handle;
    }

    /**
     * Live handle to a detached command. Wraps the {@link Process} and its
     * output captures so callers don't have to own the draining.
     */
    public final class BackgroundHandle {
        private final Process process;
        private final String command;
        private final long startedAtMs = System.currentTimeMillis();
        private final BoundedCapture stdout = new BoundedCapture();
        private final BoundedCapture stderr = new BoundedCapture();
        private final BoundedCapture combined = new BoundedCapture();
        private volatile boolean killed;

        private BackgroundHandle(Process process, String command) {
            this.process = process;
            this.command = command;
        }

        public String getCommand() { return command; }
        public long getStartedAtMs() { return startedAtMs; }
        public boolean isAlive() { return process.isAlive(); }
        public boolean wasKilled() { return killed; }
        /**
         * Returns null while the process runs, so callers can poll without catching
         * IllegalThreadStateException.
         */
        public Integer exitCode() {
            return process.isAlive() ? null : process.exitValue();
        }
        public String stdoutTail(int maxChars) { return stdout.tail(maxChars); }
        public String stderrTail(int maxChars) { return stderr.tail(maxChars); }
        public String combinedTail(int maxChars) { return combined.tail(maxChars); }

        /**
         * Waits on the shell process only and does not wait for the drain threads, so the tails
         * may still be growing when this returns true.
         */
        public boolean awaitFor(long timeoutMs) throws InterruptedException {
            return process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
        }

        public void kill() {
            // Set before killing so wasKilled reads true even while killTree is still in its grace
            // wait.
            killed = true;
            killTree(process);
        }
    }

    private ExecutionResult buildTruncated(ExecutionResult base,
                                           BoundedCapture stdout, BoundedCapture stderr) {
        boolean over = stdout.exceeds(MAX_OUTPUT_CHARS, MAX_OUTPUT_LINES)
                || stderr.exceeds(MAX_OUTPUT_CHARS, MAX_OUTPUT_LINES);
        if (!over) return base;

        // Keeps completion state, exit code, duration and error from the base, replacing only the
        // two output bodies.
        ExecutionResult r = new ExecutionResult(
                base.isCompleted(), base.getExitCode(),
                tailBounded(stdout, MAX_OUTPUT_CHARS, MAX_OUTPUT_LINES),
                tailBounded(stderr, MAX_OUTPUT_CHARS, MAX_OUTPUT_LINES),
                base.getDurationMs(), base.getError());
        r.setTruncated(true);
        try {
            // One temp file is created for each truncated result, and nothing in this class
            // deletes it.
            Path spill = Files.createTempFile("maxquery_cmd_", ".log");
            StringBuilder full = new StringBuilder();
            if (!stdout.isEmpty()) full.append("===== stdout =====\n").append(stdout.snapshot());
            if (!stderr.isEmpty()) full.append("\n===== stderr =====\n").append(stderr.snapshot());
            // Tells the reader of the file that even it lacks the head of the output once a
            // capture has rolled past MAX_CAPTURE_CHARS.
            if (stdout.overflowed() || stderr.overflowed()) {
                full.append("\n... [注意:输出超过 ").append(MAX_CAPTURE_CHARS)
                        .append(" 字符捕获上限,以上为尾部]");
            }
            // Written as UTF-8 whatever charset was used to decode the child's output.
            Files.writeString(spill, full.toString(), StandardCharsets.UTF_8);
            r.setOutputFile(spill.toAbsolutePath().toString());
        } catch (IOException e) {
            log.warn("[LocalCommandExecutor] Failed to spill output to temp file: {}", e.getMessage());
        }
        return r;
    }

    private String tailBounded(BoundedCapture cap, int maxChars, int maxLines) {
        String byChars = cap.tail(maxChars);
        String byLines = lastLines(byChars, maxLines);
        // The line cut only ever shortens the char tail, so the shorter of the two is the one that
        // meets both limits at once.
        String tail = byLines.length() < byChars.length() ? byLines : byChars;
        // This checks the whole-stream counters, not the tail length. A capture with 3000 short
        // lines gets the marker even when its tail fits in 100,000 chars.
        if (cap.exceeds(maxChars, maxLines)) {
            return "... [尾部,完整输出见 outputFile]\n" + tail;
        }
        return tail;
    }

    private static String lastLines(String s, int maxLines) {
        int count = 0;
        int idx = s.length();
        for (int i = s.length() - 1; i >= 0; i--) {
            if (s.charAt(i) == '\n') {
                count++;
                // A trailing newline counts as one line here, so maxLines newlines are kept and
                // the cut comes at the (maxLines + 1)-th newline seen from the end.
                if (count > maxLines) { idx = i + 1; break; }
            }
        }
        // When the loop ends without passing maxLines newlines, idx stays at the string length and
        // the whole input is returned; otherwise the cut starts just after the newline that pushed
        // the count over. Example: "a\nb\nc\n" with maxLines 2 counts three newlines, so idx lands
        // after the first one and "b\nc\n" is returned.
        return s.substring(idx == s.length() && count <= maxLines ? 0 : idx);
    }

    // ── internal helpers ──────────────────────────────────────

    /**
     * Collect the full process tree first (while all children are still
     * parent-linked), then destroy — prevents orphaning background children.
     */
    private void killTree(Process process) {
        // Descendants are listed before destroy(). Once the parent exits, its children are
        // re-parented and no longer show up in descendants().
        List<ProcessHandle> tree = process.descendants().collect(Collectors.toList());
        process.destroy();
        tree.forEach(ProcessHandle::destroy);
        try {
            // Waits on the direct child, then on the descendants for the rest of the grace period.
            // Anything still running after that is force-killed, even when the parent has exited.
            long deadline = System.currentTimeMillis() + FORCE_KILL_GRACE_MS;
            if (!process.waitFor(FORCE_KILL_GRACE_MS, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
            }
            while (tree.stream().anyMatch(ProcessHandle::isAlive)
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            tree.stream().filter(ProcessHandle::isAlive).forEach(ProcessHandle::destroyForcibly);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            tree.forEach(ProcessHandle::destroyForcibly);
            Thread.currentThread().interrupt();
        }
    }

    private void joinQuietly(Thread... threads) {
        for (Thread t : threads) {
            try {
                t.join(1000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private String detectShell() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) return "cmd.exe";
        String shell = System.getenv("SHELL");
        // On non-Windows systems the user's SHELL is used when set, so the same command can parse
        // differently between hosts. Without SHELL, /bin/sh is used.
        return shell != null ? shell : "/bin/sh";
    }

    private void readStream(InputStream is, BoundedCapture stream,
                            BoundedCapture combined, Charset charset) {
        // Decode with the given charset rather than the JVM default.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(is, charset))) {
            char[] buf = new char[4096];
            int n;
            // Reads until end of stream. After a kill, a closed pipe raises IOException, which
            // ends the loop quietly.
            while ((n = reader.read(buf)) != -1) {
                // A chunk may end partway through a line. Line counting only looks for '\n'
                // characters, so a split line is still counted once.
                String chunk = new String(buf, 0, n);
                stream.append(chunk);
                combined.append(chunk);
            }
        } catch (IOException ignored) {
            // Stream closed when process dies — expected for timeout/interrupt.
        }
    }

    /**
     * Character buffer that bounds memory during reads. Keeps a tail of
     * {@link #MAX_CAPTURE_CHARS} chars and sets an overflow flag once older
     * output has been dropped. Char and line counters run over the full
     * stream so truncation decisions reflect everything the process
     * produced even after the buffer has rolled.
     */
    private static final class BoundedCapture {
        private final StringBuilder sb = new StringBuilder();
        private long totalChars;
        private long totalLines;
        private boolean overflow;

        /**
         * Synchronized because the stream reader and the combined reader both append to the shared
         * combined capture, while the pump and the caller read from it at the same time.
         */
        synchronized void append(String chunk) {
            totalChars += chunk.length();
            for (int i = 0; i < chunk.length(); i++) {
                if (chunk.charAt(i) == '\n') totalLines++;
            }
            sb.append(chunk);
            // The buffer is trimmed after each append, so it can briefly hold up to
            // MAX_CAPTURE_CHARS plus one 4096-char chunk. After the trim it holds exactly
            // MAX_CAPTURE_CHARS chars.
            if (sb.length() > MAX_CAPTURE_CHARS) {
                sb.delete(0, sb.length() - MAX_CAPTURE_CHARS);
                overflow = true;
            }
        }

        synchronized String snapshot() {
            return sb.toString();
        }

        synchronized String tail(int maxChars) {
            int len = sb.length();
            return len <= maxChars ? sb.toString() : sb.substring(len - maxChars);
        }

        synchronized boolean isEmpty() {
            return sb.length() == 0;
        }

        synchronized boolean overflowed() {
            return overflow;
        }

        synchronized boolean exceeds(int maxChars, int maxLines) {
            // Because the counters are longs over the whole stream, this stays true after the
            // buffer rolls. Once overflow is set it is never cleared, so the result is always
            // reported as truncated from then on.
            return totalChars > maxChars || totalLines > maxLines || overflow;
        }
    }
}
