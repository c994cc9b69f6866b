/*
 * Registers the current draft's UDF to ODPS for the copilot, and only after the user approves
 * through the context's permission asker. execute first runs the pipeline's preCheck on the
 * calling thread. It then passes runStepsAfterPreCheck an SseEmitter subclass whose send routes
 * RegisterEvent objects to handleEvent instead of to a client. handleEvent turns each event into a
 * progress report, and for Persisted or Failed it stores the event and releases a latch, which
 * execute waits on for up to 600 seconds. The stored terminal event is then mapped to a JSON
 * success result or an error string.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.udf.register.PreCheckContext;
import com.mivelor.server.udf.register.RegisterEvent;
import com.mivelor.server.udf.register.RegisterOptions;
import com.mivelor.server.udf.register.RegisterPipeline;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * registerUdf — UDF registration tool.
 *
 * <p>Delegates to the existing {@link RegisterPipeline}.
 * Runs preCheck, then executes all steps after preCheck via
 * {@link RegisterPipeline#runStepsAfterPreCheck} with a custom
 * {@link SseEmitter} that collects terminal events and reports progress.
 */
@Component
public class RegisterUdfTool implements ToolDef {

    /**
     * Shared mapper for the parameter schema and the JSON success payload.
     */
    private static final ObjectMapper M = new ObjectMapper();
    /**
     * Upper bound on waiting for a terminal event once the steps have been started; on expiry the
     * tool returns REGISTER_TIMEOUT.
     */
    private static final long TIMEOUT_SECONDS = 600;

    private final RegisterPipeline pipeline;

    public RegisterUdfTool(RegisterPipeline pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public String getId() {
        return "registerUdf";
    }

    @Override
    public String getDescription() {
        return "Register/deploy the UDF to ODPS. This is a long-running operation "
                + "that uploads the artifact and registers the function.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        var schema = M.createObjectNode();
        schema.put("type", "object");
        var props = schema.putObject("properties");
        props.putObject("forceUpdate").put("type", "boolean")
                .put("description", "Force overwrite if already exists (default false)");
        props.putObject("verify").put("type", "boolean")
                .put("description", "Run a smoke-test query after registration"
                        + " to confirm the function loads (slow: submits a real ODPS instance; default false)");
        schema.putArray("required");
        return schema;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        var extra = CopilotToolExtra.from(context);
        // A missing flag counts as false, so a call with no arguments is a plain registration
        // without verification.
        var forceUpdate = args.has("forceUpdate") && args.get("forceUpdate").asBoolean();
        var verify = args.has("verify") && args.get("verify").asBoolean();

        // With no asker there is no way to obtain consent, so the tool returns an error before any
        // pipeline step runs.
        if (context.permissionAsker() == null) {
            return ToolResult.error("registerUdf 会发布到 ODPS 生产项目，需要用户交互确认后才能执行");
        }
        boolean approved;
        // An overwrite is asked under its own key, "forceUpdate", with a prompt that warns about
        // replacing the existing resource and function. A normal registration is asked under
        // "default".
        if (forceUpdate) {
            approved = context.permissionAsker().ask("registerUdf", "forceUpdate",
                    "AI 请求以 forceUpdate=true 注册 UDF，将覆盖 ODPS 上已存在的 resource 和 function，确认后才会执行。");
        } else {
            approved = context.permissionAsker().ask("registerUdf", "default",
                    "AI 请求将 UDF 注册/发布到 ODPS 生产项目，确认后才会执行。");
        }
        if (!approved) {
            return ToolResult.error("用户拒绝注册 UDF 到 ODPS");
        }

        var opts = new RegisterOptions(forceUpdate, false, null, verify);
        PreCheckContext preCtx;
        // preCheck runs before any step is started, so its exceptions are turned into coded errors
        // by mapPreCheckError without touching the emitter.
        try {
            preCtx = pipeline.preCheck(extra.draftId(), opts);
        } catch (Exception e) {
            return mapPreCheckError(e);
        }

        // The latch is released by the first Persisted or Failed event; terminalEvent holds the
        // most recent terminal event set before it is read.
        var latch = new CountDownLatch(1);
        var terminalEvent = new AtomicReference<RegisterEvent>();

        // Only the single-argument send(Object) is overridden, so each RegisterEvent passed that
        // way reaches handleEvent, and any other object is dropped.
        var emitter = new SseEmitter(0L) {
            @Override
            public void send(Object object) throws IOException {
                if (object instanceof RegisterEvent event) {
                    handleEvent(event, context, terminalEvent, latch);
                }
            }
        };

        try {
            // An exception here returns REGISTER_FAILED at once without waiting. If events were
            // already sent before this call returned, the latch may already be released and the
            // wait below ends immediately.
            pipeline.runStepsAfterPreCheck(emitter, extra.draftId(), opts, preCtx);
        } catch (Exception e) {
            return ToolResult.error("REGISTER_FAILED: " + e.getMessage());
        }

        try {
            // await returns false when the time runs out before any terminal event arrived.
            if (!latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return ToolResult.error("REGISTER_TIMEOUT: exceeded " + TIMEOUT_SECONDS + "s");
            }
        } catch (InterruptedException e) {
            // The interrupt status is restored so that callers of execute can still see it.
            Thread.currentThread().interrupt();
            return ToolResult.error("REGISTER_INTERRUPTED");
        }

        var event = terminalEvent.get();
        if (event == null) {
            return ToolResult.error("UNKNOWN: no terminal event received");
        }
        // Success JSON carries status, registeredAt, and the resource and function names from the
        // preCheck context when they are non-null. LinkedHashMap keeps that key order in the
        // output.
        if (event instanceof RegisterEvent.Persisted p) {
            var result = new LinkedHashMap<String, Object>();
            result.put("status", "OK");
            result.put("registeredAt", p.registeredAt());
            if (preCtx.resourceName() != null) result.put("resourceName", preCtx.resourceName());
            if (preCtx.functionName() != null) result.put("functionName", preCtx.functionName());
            try {
                return ToolResult.success("registerUdf", M.writeValueAsString(result));
            } catch (Exception e) {
                // If serialization throws, the map's toString is returned, still as a success.
                return ToolResult.success("registerUdf", result.toString());
            }
        }
        if (event instanceof RegisterEvent.Failed f) {
            // A null message is replaced with a generic text, so the error is never
            // "REGISTER_FAILED: null".
            var msg = f.message() != null ? f.message() : "Registration failed";
            return ToolResult.error("REGISTER_FAILED: " + msg);
        }
        return ToolResult.error("REGISTER_FAILED: unexpected terminal event");
    }

    /**
     * Runs on whichever thread calls send. For example, Uploading with name "a" reports "uploading
     * a", and event kinds not listed report "registering". Each report carries an empty attribute
     * map.
     */
    private void handleEvent(RegisterEvent event, ToolContext context,
                              AtomicReference<RegisterEvent> terminalEvent, CountDownLatch latch) {
        if (context.progressReporter() != null) {
            var stage = switch (event) {
                case RegisterEvent.Uploading u -> "uploading " + u.name();
                case RegisterEvent.Uploaded u -> "uploaded " + u.name();
                case RegisterEvent.FunctionCreated f -> "function " + f.action();
                case RegisterEvent.VerifyOk v -> "verified";
                default -> "registering";
            };
            context.progressReporter().report(stage, Map.of());
        }

        // Terminal detection is independent of the reporter, so the latch is released even when no
        // progress reporter is set.
        if (event instanceof RegisterEvent.Persisted || event instanceof RegisterEvent.Failed) {
            terminalEvent.set(event);
            latch.countDown();
        }
    }

    /**
     * Matches on the exception's simple class name rather than its type, so unrecognized classes
     * fall back to PRE_CHECK_FAILED. A RegisterAlreadyExistsException with message "f1" becomes
     * "ALREADY_EXISTS: f1", and a null message becomes an empty suffix.
     */
    private ToolResult mapPreCheckError(Exception e) {
        var name = e.getClass().getSimpleName();
        var msg = e.getMessage() != null ? e.getMessage() : "";
        return switch (name) {
            case "RegisterPreCheckFailedException" -> ToolResult.error("PRE_CHECK_FAILED: " + msg);
            case "RegisterAlreadyExistsException" -> ToolResult.error("ALREADY_EXISTS: " + msg);
            case "RegisterOdpsException" -> ToolResult.error("ODPS_ERROR: " + msg);
            default -> ToolResult.error("PRE_CHECK_FAILED: " + msg);
        };
    }
}
