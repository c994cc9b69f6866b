/*
 * Exposes a parameterless "runMaxFrameCheck" agent tool that reads the bound MaxFrame draft's
 * source and passes draft and source to the advisor's check. The diagnostics come back with status
 * CHECK_OK unless any of them has severity "error", compared ignoring case. Any exception from
 * reading, checking or serializing becomes a CHECK_FAILED error result.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.maxframe.api.dto.MaxFrameDiagnostic;
import com.mivelor.server.maxframe.service.MaxFrameAdvisorService;
import com.mivelor.server.maxframe.service.MaxFrameDraftService;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class RunMaxFrameCheckTool implements ToolDef {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final MaxFrameDraftService drafts;
    private final MaxFrameAdvisorService advisor;

    public RunMaxFrameCheckTool(MaxFrameDraftService drafts, MaxFrameAdvisorService advisor) {
        this.drafts = drafts;
        this.advisor = advisor;
    }

    @Override
    public String getId() {
        return "runMaxFrameCheck";
    }

    @Override
    public String getDescription() {
        return "Run MaxFrame static checks on the current draft source and return diagnostics.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        ObjectNode schema = MAPPER.createObjectNode();
        schema.put("type", "object");
        // Empty properties and an empty required list mean the tool takes no arguments, and
        // execute never reads args.
        schema.putObject("properties");
        schema.putArray("required");
        return schema;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        MaxFrameCopilotToolExtra extra = MaxFrameCopilotToolExtra.from(context);
        // Only a null id or a null draft is rejected here; a blank id passes through to the draft
        // service.
        if (extra.draftId() == null || extra.draft() == null) {
            return ToolResult.error("No MaxFrame draft context available.");
        }
        try {
            String source = drafts.readSource(extra.draft());
            List<MaxFrameDiagnostic> diagnostics = advisor.check(extra.draft(), source);
            // An empty list or warnings alone give CHECK_OK, while one "ERROR" diagnostic gives
            // CHECK_FAILED. Both are still returned as a success result with the diagnostics,
            // unlike the exception path.
            boolean ok = diagnostics.stream().noneMatch(d -> "error".equalsIgnoreCase(d.severity()));
            return ToolResult.success("runMaxFrameCheck", MAPPER.writeValueAsString(Map.of(
                    "status", ok ? "CHECK_OK" : "CHECK_FAILED",
                    "diagnostics", diagnostics)));
        } catch (Exception e) {
            return ToolResult.error("CHECK_FAILED: " + e.getMessage());
        }
    }
}
