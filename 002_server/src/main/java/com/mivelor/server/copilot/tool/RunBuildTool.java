/*
 * Compiles or syntax-checks the bound draft on a virtual worker thread and returns the outcome as
 * JSON, after asking the user for permission. The public execute delegates to an overload with a
 * 30-second limit, which runs runCompile through a FutureTask and waits for its result up to that
 * limit. On timeout or interruption it sets a shared cancelled flag and interrupts the worker.
 * Once the worker has started, it always waits for the worker to finish before returning, and
 * restores the caller's interrupt flag if an interrupt was seen. runCompile uses the Python
 * checker when the language is PYTHON, ignoring case, and the Java compiler otherwise, normalizing
 * both into a status and a diagnostics list.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.udf.compile.CompileService;
import com.mivelor.server.udf.compile.python.PythonCompileService;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.springframework.stereotype.Component;

/**
 * runBuild — compile the current draft's source code.
 *
 * <p>Delegates to {@link CompileService} (Java) or {@link PythonCompileService}
 * (Python) based on the draft's language. Returns structured diagnostics JSON.
 */
@Component
public class RunBuildTool implements ToolDef {

    private static final ObjectMapper M = new ObjectMapper();
    /**
     * Limit applied by the public execute.
     */
    private static final Duration BUILD_TIMEOUT = Duration.ofSeconds(30);

    private final CompileService javaSvc;
    private final PythonCompileService pythonSvc;

    public RunBuildTool(CompileService javaSvc, PythonCompileService pythonSvc) {
        this.javaSvc = javaSvc;
        this.pythonSvc = pythonSvc;
    }

    @Override
    public String getId() {
        return "runBuild";
    }

    @Override
    public String getDescription() {
        return "Compile/syntax-check the current draft source. Returns diagnostics (errors/warnings).";
    }

    @Override
    public ObjectNode getParametersSchema() {
        var schema = M.createObjectNode();
        schema.put("type", "object");
        // No parameters: the tool always builds the draft bound in the context.
        schema.putObject("properties");
        schema.putArray("required");
        return schema;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        return execute(args, context, BUILD_TIMEOUT);
    }

    /**
     * The timeout is a parameter so the limit can be chosen per call; the rest of the flow matches
     * the public execute.
     */
    ToolResult execute(JsonNode args, ToolContext context, Duration timeout) {
        // Checked both before and after the permission prompt, so an interrupt that arrives during
        // the prompt stops the call before any compile starts.
        if (Thread.currentThread().isInterrupted()) return ToolResult.error("BUILD_INTERRUPTED");
        var extra = CopilotToolExtra.from(context);
        if (extra.draftId() == null || extra.draftId().isBlank() || extra.draft() == null) {
            return ToolResult.error("DRAFT_REQUIRED: no bound current draft");
        }
        var lang = extra.draft().language();
        // A missing asker counts as a refusal; the draft id is passed as the permission key.
        if (context.permissionAsker() == null
                || !context.permissionAsker().ask("runBuild", extra.draftId(), "Build current draft")) {
            return ToolResult.error("Permission denied for runBuild: " + extra.draftId());
        }
        if (Thread.currentThread().isInterrupted()) return ToolResult.error("BUILD_INTERRUPTED");
        // cancelled is read by runCompile and handed to the Java compiler as a BooleanSupplier.
        // exited is counted down in the worker's finally, so it is released however the task ends.
        var cancelled = new AtomicBoolean();
        var exited = new CountDownLatch(1);
        // FutureTask stores runCompile's result or exception, and future.get rethrows an exception
        // as ExecutionException.
        var future = new FutureTask<Map<String, Object>>(
                () -> runCompile(extra.draftId(), lang, cancelled::get));
        var worker = Thread.ofVirtual().name("copilot-build").start(() -> {
            try {
                future.run();
            } finally {
                exited.countDown();
            }
        });
        boolean interrupted = false;
        try {
            // With the default limit this waits at most 30000 ms.
            var diagnostics = future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            return ToolResult.success("runBuild", M.writeValueAsString(diagnostics));
        } catch (TimeoutException e) {
            // The flag and the interrupt ask the compile to stop, and the finally below still
            // waits for the worker to exit before this error is returned.
            cancelled.set(true);
            worker.interrupt();
            return ToolResult.error("BUILD_TIMEOUT: compilation exceeded " + timeout.toSeconds() + "s");
        } catch (ExecutionException e) {
            // An InterruptedException thrown inside runCompile arrives here wrapped, so it is
            // reported as BUILD_FAILED rather than BUILD_INTERRUPTED.
            return ToolResult.error("BUILD_FAILED: " + e.getCause().getMessage());
        } catch (InterruptedException e) {
            // future.get clears the interrupt status when it throws, so the flag is remembered and
            // restored after the wait in the finally.
            interrupted = true;
            cancelled.set(true);
            worker.interrupt();
            return ToolResult.error("BUILD_INTERRUPTED");
        } catch (Exception e) {
            return ToolResult.error("BUILD_FAILED: " + e.getMessage());
        } finally {
            // Waits without a limit for the worker to exit. An interrupt during the wait
            // re-signals cancellation and keeps waiting, so the call never returns while the
            // compile task is still running.
            while (true) {
                try {
                    exited.await();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                    cancelled.set(true);
                    worker.interrupt();
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    private Map<String, Object> runCompile(String draftId, String lang, BooleanSupplier cancelled) throws Exception {
        // Cancellation is checked once before a compiler is chosen; only the Java compile receives
        // the cancel supplier afterwards.
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("compilation interrupted");
        }
        if ("PYTHON".equalsIgnoreCase(lang)) {
            var result = pythonSvc.check(draftId, e -> {});
            var ok = result.ok();
            var diagnostics = ok ? List.of() : List.of(
                    Map.of("line", result.line() != null ? result.line() : 0,
                            "column", result.col() != null ? result.col() : 0,
                            "message", result.message() != null ? result.message() : ""));
            return Map.of("status", ok ? "PY_SYNTAX_OK" : "PY_SYNTAX_ERROR", "diagnostics", diagnostics);
        }
        var result = javaSvc.compile(draftId, e -> {}, cancelled);
        // Both OK and CACHED count as success, and any other status maps to JAVA_ERROR. Null
        // diagnostics become an empty list because Map.of rejects null values.
        var ok = "OK".equals(result.status()) || "CACHED".equals(result.status());
        return Map.of("status", ok ? "JAVA_OK" : "JAVA_ERROR",
                "diagnostics", result.diagnostics() != null ? result.diagnostics() : List.of());
    }
}
