/*
 * Holds the outcome of one command or code run: whether it completed, its exit code, the captured
 * streams, the elapsed time and an optional error. Three flags, truncated, outputFile and
 * interrupted, can be set after construction. The factories build the non-completed cases.
 * isSuccess combines completion, exit code and error, and toMap flattens everything into
 * SkillResult data.
 */
package com.mivelor.server.agent.skills.builtin.localexec;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ExecutionResult — 命令/代码执行结果。
 */
public class ExecutionResult {

    private final boolean completed;
    private final int exitCode;
    private final String stdout;
    private final String stderr;
    private final long durationMs;
    private final String error;
    /**
     * These three fields are mutable, unlike the constructor values, and are set after the result
     * is built.
     */
    private boolean truncated;
    private String outputFile;
    private boolean interrupted;

    public ExecutionResult(boolean completed, int exitCode, String stdout, String stderr, long durationMs, String error) {
        this.completed = completed;
        this.exitCode = exitCode;
        this.stdout = stdout;
        this.stderr = stderr;
        this.durationMs = durationMs;
        this.error = error;
    }

    public static ExecutionResult failure(String error) {
        // This factory uses exit code -1, empty streams and zero duration.
        return new ExecutionResult(false, -1, "", "", 0, error);
    }

    public static ExecutionResult timeout(String stdout, String stderr, long durationMs) {
        // A timeout keeps whatever partial stdout and stderr were captured.
        return new ExecutionResult(false, -1, stdout, stderr, durationMs, "Execution timed out");
    }

    /** 执行被打断 — 区别于 timeout，便于上层区分原因。 */
    public static ExecutionResult interrupted(String stdout, String stderr, long durationMs) {
        ExecutionResult r = new ExecutionResult(false, -1, stdout, stderr, durationMs, "Execution interrupted");
        // interrupted is set only by this factory, which lets callers tell an interruption apart
        // from a timeout.
        r.interrupted = true;
        return r;
    }

    public boolean isCompleted() { return completed; }
    /**
     * For example, a run that completed with exit 0 but carries a non-null error still counts as a
     * failure.
     */
    public boolean isSuccess() { return completed && exitCode == 0 && error == null; }
    public int getExitCode() { return exitCode; }
    public String getStdout() { return stdout; }
    public String getStderr() { return stderr; }
    public long getDurationMs() { return durationMs; }
    public String getError() { return error; }
    public boolean isTruncated() { return truncated; }
    public void setTruncated(boolean truncated) { this.truncated = truncated; }
    public String getOutputFile() { return outputFile; }
    public void setOutputFile(String outputFile) { this.outputFile = outputFile; }

    /** true 表示执行被打断。 */
    public boolean isInterrupted() { return interrupted; }

    /** 转换为 Map 供 SkillResult.data 使用。 */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("completed", completed);
        m.put("exitCode", exitCode);
        m.put("durationMs", durationMs);
        // completed, exitCode and durationMs are always present. Null or empty streams are
        // omitted.
        if (stdout != null && !stdout.isEmpty()) m.put("stdout", stdout);
        if (stderr != null && !stderr.isEmpty()) m.put("stderr", stderr);
        if (error != null) m.put("error", error);
        if (truncated) {
            m.put("truncated", true);
            // outputFile is reported only when truncated is true, even if it was set.
            if (outputFile != null) m.put("outputFile", outputFile);
        }
        if (interrupted) m.put("interrupted", true);
        return m;
    }
}
