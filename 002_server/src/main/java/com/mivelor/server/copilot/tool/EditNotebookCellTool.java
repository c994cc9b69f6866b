/*
 * Implements a Copilot tool that lets the model edit the MaxFrame notebook bound to the
 * conversation, one cell at a time. execute reads the bound draft id and source baseline from the
 * tool context, asks the user for approval, and then dispatches on action to the cell editor,
 * passing the baseline with every call. The id, description and JSON schema tell the model which
 * arguments exist. Results and failures both come back as ToolResult values.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.aliyun.odps.agentic.tool.builtin.EditTool;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.maxframe.service.MaxFrameCellEditException;
import com.mivelor.server.maxframe.service.MaxFrameNotebookCellEditor;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Edits one cell of the bound MaxFrame notebook: "patch" replaces an exact fragment of the cell,
 * "replace" the whole cell, "insertAfter" adds a new cell after it. The notebook must still match
 * the turn's baseline.
 */
@Component
public class EditNotebookCellTool implements ToolDef {

    /**
     * Shared mapper, used both to build the schema and to serialise results.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final MaxFrameNotebookCellEditor editor;

    public EditNotebookCellTool(MaxFrameNotebookCellEditor editor) {
        this.editor = editor;
    }

    @Override
    public String getId() {
        return "editNotebookCell";
    }

    @Override
    public String getDescription() {
        return "Edit one cell of the MaxFrame notebook. action=patch (cellId, oldString, newString), "
                + "replace (cellId, newSource) or insertAfter (cellId, newSource, type python|markdown).";
    }

    @Override
    public ObjectNode getParametersSchema() {
        ObjectNode s = JSON.createObjectNode().put("type", "object");
        ObjectNode props = s.putObject("properties");
        props.putObject("action").put("type", "string").put("description", "patch, replace or insertAfter");
        props.putObject("cellId").put("type", "string").put("description", "Id of the cell");
        props.putObject("oldString").put("type", "string").put("description", "patch: exact text to replace");
        props.putObject("newString").put("type", "string").put("description", "patch: replacement text");
        props.putObject("newSource").put("type", "string").put("description", "replace/insertAfter: cell text");
        props.putObject("type").put("type", "string").put("description", "insertAfter: python or markdown");
        // Only cellId is declared required; execute sends a missing action to patch and checks the
        // text fields per action.
        s.putArray("required").add("cellId");
        return s;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        var extra = MaxFrameCopilotToolExtra.from(context);
        // Without a bound draft there is nothing to edit, so the call fails before any approval is
        // asked.
        if (extra.draftId() == null) return ToolResult.error("No MaxFrame notebook is bound to this conversation");
        String action = ToolDef.extractString(args, "action");
        // Both cellId and cell_id are given as accepted argument names.
        String cellId = ToolDef.extractString(args, "cellId", "cell_id");
        if (cellId == null || cellId.isBlank()) return ToolResult.error("cellId is required");
        // The baseline may be null; it is forwarded unchanged to each editor call.
        String baseline = (String) context.extra().get(MaxFrameCopilotToolExtra.KEY_SOURCE_BASELINE);
        // Approval is asked before any edit and names the notebook's source path; a rejection
        // returns without touching the file.
        if (!EditTool.approved(context, getId(), editor.sourcePath(extra.draftId()), "Edit notebook cell " + cellId)) {
            return ToolResult.error("The user rejected the edit of cell " + cellId);
        }
        try {
            MaxFrameNotebookCellEditor.CellEditResult result;
            // Any action other than insertAfter or replace, including a missing one, falls through
            // to patch.
            if ("insertAfter".equals(action)) {
                // The new cell text comes from newSource, with newString as the other accepted
                // name; nonNull rejects the call when neither is given.
                result = editor.insertCellAfter(extra.draftId(), cellId, ToolDef.extractString(args, "type"),
                        nonNull(ToolDef.extractString(args, "newSource", "newString")), baseline);
            } else if ("replace".equals(action)) {
                // Passes null where patch passes the cell text it read, so no prior cell content
                // is supplied here.
                result = editor.replaceCell(extra.draftId(), cellId,
                        nonNull(ToolDef.extractString(args, "newSource", "newString")), null, baseline);
            } else {
                // Patch reads the current cell text, replaces one exact fragment in it, and hands
                // the read text to the editor along with the result.
                String cell = editor.cellSource(editor.readSource(extra.draftId()), cellId);
                // EditTool.replaceExact decides how a missing or repeated oldString fails.
                String patched = EditTool.replaceExact(cell, ToolDef.extractString(args, "oldString"),
                        ToolDef.extractString(args, "newString"));
                result = editor.replaceCell(extra.draftId(), cellId, patched, cell, baseline);
            }
            // The success payload is JSON holding the resulting cell id, the notebook's cell count
            // and the source edit.
            return ToolResult.success(result.cellId(), JSON.writeValueAsString(Map.of(
                    "cellId", result.cellId(), "cellCount", result.cellCount(),
                    "sourceEdit", result.sourceEdit())));
        } catch (MaxFrameCellEditException e) {
            // Editor failures keep their code as a prefix, e.g. code C with message M becomes "C:
            // M".
            return ToolResult.error(e.code() + ": " + e.getMessage());
        } catch (IllegalArgumentException e) {
            // Covers nonNull's rejection, returned with its plain message.
            return ToolResult.error(e.getMessage());
        } catch (Exception e) {
            // Any other Exception becomes a generic failure result, so none escapes execute.
            return ToolResult.error("Failed to edit cell: " + e.getMessage());
        }
    }

    private static String nonNull(String value) {
        // The message names only newSource, though newString is read as the other name.
        if (value == null) throw new IllegalArgumentException("newSource is required");
        return value;
    }
}
