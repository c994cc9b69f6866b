package com.aliyun.odps.agentic.tool;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * Holds context tools by name and runs them: each call runs on its own worker thread, apart from
 * the caller, under a timeout taken from its sandbox level (or {@link #executionTimeout}), and is
 * kept in a bounded history that notes whether the call asked for the sandbox.
 * Results come back as maps with at least {@code success}, and {@code error} on failure.
 */
public class ContextToolRegistry<C, R, T extends ContextTool<C, R>> implements AutoCloseable {

    /**
     * Only the newest 200 calls are kept; older ones drop off the front.
     */
    private static final int HISTORY_LIMIT = 200;
    private static final ObjectMapper JSON = new ObjectMapper();

    /** How far a tool is trusted, and so how long it may run. */
    public enum SandboxLevel {
        /**
         * Timeouts in milliseconds: 300000 is five minutes, 120000 two and 60000 one.
         */
        BUILTIN(300_000L), STANDARD(120_000L), EXTERNAL(60_000L);

        private final long timeoutMs;

        SandboxLevel(long timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        public long getTimeoutMs() {
            return timeoutMs;
        }

        /** The level a manifest names, ignoring case; unknown or blank values give STANDARD. */
        public static SandboxLevel fromManifestValue(String value) {
            if (value == null || value.isBlank()) return STANDARD;
            try {
                // Trimmed and upper-cased in the root locale, so " external " gives EXTERNAL
                // whatever the default locale is.
                return valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return STANDARD;
            }
        }
    }

    /** One finished call. */
    public record SkillExecutionRecord(String skillName, boolean success, String error, long durationMs,
                                       boolean sandboxed, boolean timedOut, Instant startedAt) {
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("skillName", skillName);
            map.put("success", success);
            map.put("error", error);
            map.put("durationMs", durationMs);
            map.put("sandboxed", sandboxed);
            map.put("timedOut", timedOut);
            // startedAt must not be null; Instant.toString gives ISO-8601 text.
            map.put("startedAt", startedAt.toString());
            return map;
        }
    }

    /**
     * A concurrent map, so registering and looking up from different threads needs no lock.
     */
    protected final Map<String, T> skills = new ConcurrentHashMap<>();
    /**
     * ArrayDeque is not thread-safe; every access locks on the deque itself.
     */
    private final Deque<SkillExecutionRecord> history = new ArrayDeque<>();
    /**
     * One thread per call, so a hung tool never holds up another. Daemon threads, so a tool still
     * running after its timeout does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newThreadPerTaskExecutor(
            Thread.ofPlatform().daemon().name("context-tool-", 0).factory());
    /**
     * Volatile, so a path set on one thread is seen by calls that log on others.
     */
    private volatile Path skillErrorLogPath;

    public void register(T skill) {
        // A tool registered under a name already in use replaces the earlier one.
        skills.put(skill.getName(), skill);
    }

    public T getSkill(String name) {
        return name == null ? null : skills.get(name);
    }

    public boolean hasSkill(String name) {
        return name != null && skills.containsKey(name);
    }

    /** Names of the registered tools, sorted. */
    public List<String> getAvailableSkills() {
        return skills.keySet().stream().sorted().toList();
    }

    /** OpenAI function definitions of the registered tools, sorted by name. */
    public List<Map<String, Object>> getSkillDefinitions() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String name : getAvailableSkills()) {
            out.add(skills.get(name).toToolDefinition());
        }
        return out;
    }

    public void setSkillErrorLogPath(Path path) {
        this.skillErrorLogPath = path;
    }

    public List<SkillExecutionRecord> getExecutionHistory() {
        synchronized (history) {
            // The copy is taken under the lock, so callers can iterate it while calls keep
            // appending.
            return List.copyOf(history);
        }
    }

    public SandboxLevel getSandboxLevel(String name) {
        // Every tool is STANDARD here, so calls get 120 seconds unless a subclass overrides this.
        return SandboxLevel.STANDARD;
    }

    protected boolean isGloballyEnabled(String name) {
        return true;
    }

    protected boolean requiresSandbox(String name, Map<String, Object> args) {
        // Only noted in the history; it does not change how the call runs here.
        return false;
    }

    /** Milliseconds a call may run; by default its sandbox level's timeout. */
    protected long executionTimeout(String name, C context, SandboxLevel sandboxLevel) {
        return sandboxLevel.getTimeoutMs();
    }

    /**
     * Taken on the calling thread; the supplier is opened on the worker thread around the call and
     * the closeable it gives is closed after. By default nothing is carried over.
     */
    protected Supplier<AutoCloseable> captureExecutionScope() {
        // A supplier of a closeable that does nothing.
        return () -> () -> { };
    }

    /** Runs the named tool and returns its result as a map. */
    public Map<String, Object> executeSkill(String name, Map<String, Object> args, C context) {
        T skill = getSkill(name);
        if (skill == null) {
            return failure("Unknown skill: " + name);
        }
        if (!isGloballyEnabled(name)) {
            return failure("Skill is disabled: " + name);
        }
        // A copy, so neither the tool nor the hooks change the caller's map; null arguments become
        // an empty map.
        Map<String, Object> safeArgs = args == null ? new LinkedHashMap<>() : new LinkedHashMap<>(args);
        SandboxLevel level = getSandboxLevel(name);
        boolean sandboxed = requiresSandbox(name, safeArgs);
        long timeoutMs = executionTimeout(name, context, level);
        // Taken here on the calling thread before submitting, because the worker thread starts
        // without the caller's thread state.
        Supplier<AutoCloseable> scope = captureExecutionScope();
        Instant startedAt = Instant.now();
        // nanoTime measures the duration because the wall clock can jump; the Instant only
        // timestamps the record.
        long start = System.nanoTime();
        Future<R> future = executor.submit(() -> {
            AutoCloseable opened = scope.get();
            try {
                return skill.execute(safeArgs, context);
            } finally {
                // The scope is closed even when the tool throws; a failure to close reaches the
                // caller as an ExecutionException.
                opened.close();
            }
        });
        Map<String, Object> result;
        boolean timedOut = false;
        try {
            // A timeout of zero or less fails at once unless the call has already finished.
            result = toMap(future.get(timeoutMs, TimeUnit.MILLISECONDS));
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker. A tool that ignores interrupts keeps running on
            // its daemon thread while the caller already has the timeout result.
            future.cancel(true);
            timedOut = true;
            result = failure("Skill " + name + " timed out after " + timeoutMs + " ms");
            // Lets callers tell a timeout apart from other failures.
            result.put("timeout", true);
        } catch (InterruptedException e) {
            future.cancel(true);
            // Restores the interrupt flag so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            result = failure("Skill " + name + " was interrupted");
        } catch (ExecutionException e) {
            // The cause is the tool's own exception; its message, or its toString when there is no
            // message, becomes the error.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            result = failure(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        }
        boolean success = Boolean.TRUE.equals(result.get("success"));
        // A failure map without an error entry gives the text "null".
        String error = success ? null : String.valueOf(result.get("error"));
        SkillExecutionRecord record = new SkillExecutionRecord(name, success, error,
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start), sandboxed, timedOut, startedAt);
        synchronized (history) {
            history.addLast(record);
            while (history.size() > HISTORY_LIMIT) history.removeFirst();
        }
        // Logged outside the history lock, so file IO never holds up other calls that are
        // recording.
        if (!success) logError(record);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Object value) {
        if (value instanceof SkillResult r) return r.toMap();
        // Map results are copied into a new map; their keys are taken to be strings.
        if (value instanceof Map<?, ?> m) return new LinkedHashMap<>((Map<String, Object>) m);
        if (value instanceof ToolResult t) {
            Map<String, Object> map = new LinkedHashMap<>(t.metadata());
            // Metadata goes in first, so success and error or message overwrite same-named
            // entries. For ToolResult.error, the metadata's error=true is replaced by the message
            // text.
            map.put("success", !t.isError());
            map.put(t.isError() ? "error" : "message", t.output());
            return map;
        }
        // A tool returning null counts as a failure, not as a success without data.
        if (value == null) return failure("Skill returned no result");
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", true);
        map.put("data", value);
        return map;
    }

    private static Map<String, Object> failure(String error) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", false);
        map.put("error", error);
        return map;
    }

    private void logError(SkillExecutionRecord record) {
        Path path = skillErrorLogPath;
        if (path == null) return;
        try {
            // A bare file name has no parent, so there is nothing to create.
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            // Appends one JSON object per line and creates the file on first use.
            Files.writeString(path, JSON.writeValueAsString(record.toMap()) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException ignored) {
            // The error log is best effort; the call's own result already carries the error.
        }
    }

    @Override
    public void close() {
        // Interrupts running tools. After close, executeSkill throws RejectedExecutionException at
        // submit instead of returning a failure map.
        executor.shutdownNow();
    }
}
