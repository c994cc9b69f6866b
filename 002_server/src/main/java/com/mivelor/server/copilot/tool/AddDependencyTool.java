/*
 * Implements the "addDependency" tool, which adds a Python package to the draft bound in the tool
 * context. execute first checks that both string arguments and a draft id are present, then asks
 * the context's permission asker. Next it passes the spec to PythonDependencyService.addPypi and
 * turns the chosen entity, along with any updated source or inject error, into a JSON payload.
 * Java dependencies are refused with a message pointing to the UI. Failures inside the dependency
 * work come back as ToolResult errors with an upper-case code prefix instead of being thrown.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.udf.deps.python.PythonDependencyService;
import com.mivelor.server.udf.storage.UdfDependencyEntity;
import com.mivelor.server.udf.storage.UdfDependencyRepository;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/** Resolves a PyPI dependency and binds it to the current UDF draft. */
@Component
public class AddDependencyTool implements ToolDef {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PythonDependencyService pythonSvc;
    private final UdfDependencyRepository depRepo;

    public AddDependencyTool(PythonDependencyService pythonSvc, UdfDependencyRepository depRepo) {
        this.pythonSvc = pythonSvc;
        this.depRepo = depRepo;
    }

    @Override public String getId() { return "addDependency"; }

    @Override
    public String getDescription() {
        return "Add a dependency (Python PyPI package or Java JAR) to the current UDF draft.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        ObjectNode schema = MAPPER.createObjectNode();
        schema.put("type", "object");
        ObjectNode props = schema.putObject("properties");
        // The schema still offers JAVA, but execute answers that choice with JAVA_NOT_SUPPORTED.
        props.putObject("language").put("type", "string").put("description", "PYTHON or JAVA");
        props.putObject("spec").put("type", "string").put("description", "Package spec (e.g. 'numpy>=1.21' for Python)");
        schema.putArray("required").add("language").add("spec");
        return schema;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        // This call and the argument extraction sit outside the try block, so anything they throw
        // reaches the caller instead of becoming an error result.
        CopilotToolExtra extra = CopilotToolExtra.from(context);
        String language = ToolDef.extractString(args, "language", "language");
        String spec = ToolDef.extractString(args, "spec", "spec");
        if (language == null || spec == null) return ToolResult.error("Parameters 'language' and 'spec' are required");
        // A draft id that is only whitespace counts as missing, just like null.
        if (extra.draftId() == null || extra.draftId().isBlank()) return ToolResult.error("DRAFT_REQUIRED: no bound current draft");
        try {
            if ("PYTHON".equalsIgnoreCase(language)) {
                // A context without a permission asker is treated as a denial. The question is
                // keyed by the tool id and draft id, and the spec appears in the prompt text.
                if (context.permissionAsker() == null || !context.permissionAsker().ask("addDependency", extra.draftId(), "Add dependency " + spec)) {
                    return ToolResult.error("Permission denied for addDependency: " + extra.draftId());
                }
                // Progress callbacks from the service are discarded.
                PythonDependencyService.DepMutationResult result = pythonSvc.addPypi(extra.draftId(), spec, p -> {});
                // Takes the first non-null entity in the order both, server, debug; for example, a
                // result holding only a debug entity reports that entity's id and size.
                UdfDependencyEntity entity = result.both() != null ? result.both() : result.server() != null ? result.server() : result.debug();
                // If all three entities are null the resolve counts as failed, even though no
                // exception was thrown.
                if (entity == null) return ToolResult.error("RESOLVE_FAILED: could not resolve " + spec);
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("depId", entity.id());
                payload.put("package", spec);
                payload.put("sizeBytes", entity.sizeBytes());
                // The archive keys are added only for a non-blank file path, and archiveName is
                // its last segment; for example, "/deps/numpy.zip" gives "numpy.zip".
                if (entity.filePath() != null && !entity.filePath().isBlank()) {
                    payload.put("archivePath", entity.filePath());
                    payload.put("archiveName", Path.of(entity.filePath()).getFileName().toString());
                }
                if (result.updatedSource() != null) payload.put("updatedSource", result.updatedSource());
                if (result.injectError() != null) payload.put("injectError", result.injectError());
                return ToolResult.success("addDependency", MAPPER.writeValueAsString(payload));
            }
            // The language comparison ignores case, so "java" and "Java" both get this error.
            if ("JAVA".equalsIgnoreCase(language)) return ToolResult.error("JAVA_NOT_SUPPORTED: Java dependencies must be added via the UI");
            return ToolResult.error("INVALID_ARGS: language must be PYTHON or JAVA");
        } catch (Exception e) {
            // Matching on the runtime class's simple name maps any class with that name, from any
            // package, to its code; a subclass with a different name falls to ADD_FAILED.
            String name = e.getClass().getSimpleName();
            // A null message becomes empty, so such an error reads just "ADD_FAILED: ".
            String msg = e.getMessage() != null ? e.getMessage() : "";
            return switch (name) {
                case "PypiResolveFailedException" -> ToolResult.error("RESOLVE_FAILED: " + msg);
                case "DuplicatePythonDependencyException" -> ToolResult.error("DUPLICATE_DEP: " + msg);
                default -> ToolResult.error("ADD_FAILED: " + msg);
            };
        }
    }
}
