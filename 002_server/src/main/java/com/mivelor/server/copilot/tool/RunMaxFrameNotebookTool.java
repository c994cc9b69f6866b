/*
 * Exposes a "runMaxFrameNotebook" agent tool that runs the bound notebook draft through the
 * execution service and returns the serialized run result. The order is fixed: check for a draft,
 * require a permission asker, ask the user with a description of the run's effects, read the
 * optional per-cell timeout, then run. Cell progress from the service is forwarded as it happens
 * to the context's progress reporter, if there is one. Only a failure to serialize the result is
 * turned into an error here.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.maxframe.service.MaxFrameNotebookExecutionService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class RunMaxFrameNotebookTool implements ToolDef {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final MaxFrameNotebookExecutionService executionService;

    public RunMaxFrameNotebookTool(MaxFrameNotebookExecutionService executionService) {
        this.executionService = executionService;
    }

    @Override
    public String getId() {
        return "runMaxFrameNotebook";
    }

    @Override
    public String getDescription() {
        return "Run every Python cell in the current MaxFrame Notebook from top to bottom in a shared kernel. Always requires explicit user approval and returns per-cell stdout, stderr, and errors.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        ObjectNode schema = MAPPER.createObjectNode();
        schema.put("type", "object");
        ObjectNode properties = schema.putObject("properties");
        // The schema advertises 1..21600 seconds (six hours), but execute passes any
        // int-convertible value on as it is.
        properties.putObject("timeoutSeconds")
                .put("type", "integer")
                .put("minimum", 1)
                .put("maximum", 21600)
                .put("description", "Optional timeout for each Python cell, in seconds.");
        schema.putArray("required");
        return schema;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        MaxFrameCopilotToolExtra extra = MaxFrameCopilotToolExtra.from(context);
        if (extra.draftId() == null || extra.draft() == null) {
            return ToolResult.error("No MaxFrame draft context available.");
        }
        // Without a permission asker the run is refused outright, since approval cannot be
        // obtained.
        if (context.permissionAsker() == null) {
            return ToolResult.error("Running a MaxFrame Notebook requires explicit user approval.");
        }
        // The display name falls back to the draft id when the name is null or blank, and it is
        // used both in the prompt text and as the permission target.
        String draftName = extra.draft().name() == null || extra.draft().name().isBlank()
                ? extra.draftId()
                : extra.draft().name();
        String description = "AI requests permission to run the MaxFrame Notebook '"
                + draftName
                + "'. The kernel will restart and all Python cells will run from top to bottom. The code may access MaxCompute, consume compute resources, or write data.";
        boolean approved = context.permissionAsker().ask(getId(), draftName, description);
        if (!approved) {
            return ToolResult.error("User rejected running the MaxFrame Notebook.");
        }
        // The timeout is null when args is null, the key is absent or the value is not
        // int-convertible, e.g. 30 gives 30 while the text "30" gives null.
        Integer timeoutSeconds = args == null || !args.has("timeoutSeconds") || !args.get("timeoutSeconds").canConvertToInt()
                ? null
                : args.get("timeoutSeconds").asInt();
        // run returns the whole result before this method goes on, and progress callbacks arrive
        // while it runs.
        MaxFrameNotebookExecutionService.NotebookRunResult result = executionService.run(
                extra.draftId(),
                timeoutSeconds,
                progress -> reportProgress(context, progress));
        try {
            return ToolResult.success(getId(), MAPPER.writeValueAsString(result));
        } catch (Exception e) {
            return ToolResult.error("Failed to serialize Notebook run result: " + e.getMessage());
        }
    }

    /**
     * Does nothing without a reporter; otherwise it sends the cell position, id and label under
     * "notebook_progress". The LinkedHashMap keeps the keys in insertion order.
     */
    private static void reportProgress(
            ToolContext context,
            MaxFrameNotebookExecutionService.CellProgress progress) {
        if (context.progressReporter() == null) {
            return;
        }
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("phase", "RUNNING_NOTEBOOK");
        metadata.put("currentCell", progress.current());
        metadata.put("totalCells", progress.total());
        metadata.put("cellId", progress.cellId());
        metadata.put("cellLabel", progress.label());
        context.progressReporter().report("notebook_progress", metadata);
    }
}
