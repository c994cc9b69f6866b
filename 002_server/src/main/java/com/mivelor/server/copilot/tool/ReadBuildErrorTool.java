/*
 * Copilot tool that reports the outcome of the latest compile recorded for the current draft. It
 * reads the newest history row, maps its status to a language-specific label, and returns that
 * label with the stored diagnostics list as JSON. With no history it returns status NONE and an
 * empty list.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.udf.storage.UdfCompileHistoryEntity;
import com.mivelor.server.udf.storage.UdfCompileHistoryRepository;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ReadBuildErrorTool implements ToolDef {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final UdfCompileHistoryRepository repo;

    public ReadBuildErrorTool(UdfCompileHistoryRepository repo) {
        this.repo = repo;
    }

    @Override public String getId() { return "readBuildError"; }

    @Override
    public String getDescription() {
        return "Read the latest build/compile diagnostics for the current draft.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        ObjectNode schema = MAPPER.createObjectNode();
        schema.put("type", "object");
        // No parameters are needed, because the draft comes from the tool context.
        schema.putObject("properties");
        schema.putArray("required");
        return schema;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        var extra = CopilotToolExtra.from(context);
        try {
            Optional<UdfCompileHistoryEntity> opt = repo.findLatestByDraftId(extra.draftId());
            if (opt.isEmpty()) {
                return ToolResult.success("readBuildError", "{\"status\":\"NONE\",\"diagnostics\":[]}");
            }
            var history = opt.get();
            String lang = extra.draft().language();
            // Both OK and CACHED count as success. Any other status, including null, counts as an
            // error.
            boolean isOk = "OK".equals(history.status()) || "CACHED".equals(history.status());
            String status;
            // The language is compared case-insensitively, and anything other than PYTHON gets the
            // Java labels. For example, PYTHON with status FAILED gives PY_SYNTAX_ERROR.
            if ("PYTHON".equalsIgnoreCase(lang)) {
                status = isOk ? "PY_SYNTAX_OK" : "PY_SYNTAX_ERROR";
            } else {
                status = isOk ? "JAVA_OK" : "JAVA_ERROR";
            }
            String diagnosticsJson = history.diagnosticsJson();
            // Stored diagnostics must be a JSON array. A JSON object there fails deserialization
            // and is reported as READ_FAILED.
            var diagnostics = diagnosticsJson != null
                    ? MAPPER.readValue(diagnosticsJson, List.class) : List.of();
            return ToolResult.success("readBuildError", MAPPER.writeValueAsString(
                    Map.of("status", status, "diagnostics", diagnostics)));
        } catch (Exception e) {
            return ToolResult.error("READ_FAILED: " + e.getMessage());
        }
    }
}
