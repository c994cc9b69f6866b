/*
 * Copilot tool that applies a unified diff from the model to the current UDF draft's source file
 * and saves the result through UdfDraftService. execute refuses while a debug session is active
 * for the draft, or when the draft changed after the conversation's recorded baseline. Otherwise
 * it reads the file, applies the parsed patch in memory and writes the merged text back. It
 * reports the number of hunks in the patch.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;
import com.mivelor.server.udf.debug.DebugSessionRegistry;
import com.mivelor.server.udf.service.UdfDraftService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PatchSourceTool implements ToolDef {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final UdfDraftService drafts;
    private final DebugSessionRegistry debugRegistry;

    public PatchSourceTool(UdfDraftService drafts, DebugSessionRegistry debugRegistry) {
        this.drafts = drafts;
        this.debugRegistry = debugRegistry;
    }

    @Override public String getId() { return "patchSource"; }

    @Override
    public String getDescription() {
        return "Apply a unified diff patch to the source file. Preferred over writeSource for targeted edits.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        ObjectNode schema = MAPPER.createObjectNode();
        schema.put("type", "object");
        ObjectNode props = schema.putObject("properties");
        props.putObject("unifiedDiff").put("type", "string").put("description", "Unified diff text (output of diff -u)");
        schema.putArray("required").add("unifiedDiff");
        return schema;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        var extra = CopilotToolExtra.from(context);

        // Check draft lock
        if (debugRegistry.isAnyActiveForDraft(extra.draftId())) {
            return ToolResult.error("DRAFT_LOCKED: debug session is active");
        }

        // Check optimistic lock
        if (extra.lastKnownSourceVersion() != 0 && extra.lastKnownSourceVersion() != extra.draft().updatedAt()) {
            // Reached when a nonzero baseline differs from the draft's updatedAt, for example
            // baseline 1700 against updatedAt 1750. A baseline of 0 skips this check entirely.
            return ToolResult.error("SOURCE_CHANGED_EXTERNALLY: source was modified outside this conversation");
        }

        String diff = ToolDef.extractString(args, "unifiedDiff", "unified_diff");
        if (diff == null || diff.isBlank()) return ToolResult.error("Parameter 'unifiedDiff' is required");

        try {
            Path sourceFile = drafts.getDraftDir(extra.draftId()).resolve(extra.draft().sourcePath());
            String original = Files.readString(sourceFile);
            // Limit -1 keeps trailing empty strings, so "a\nb\n" gives a, b and an empty last
            // element, and joining the lines restores the final newline.
            List<String> origLines = Arrays.asList(original.split("\n", -1));
            // The diff is split without a limit, so trailing empty lines of the diff text are
            // dropped.
            List<String> diffLines = Arrays.asList(diff.split("\n"));

            // A hunk whose context does not match makes applyTo throw, and the throw reaches the
            // catch before anything is written.
            Patch<String> patch = UnifiedDiffUtils.parseUnifiedDiff(diffLines);
            List<String> patched = patch.applyTo(origLines);
            // If the original ended with a newline and the joined result does not, the newline is
            // appended again.
            boolean trailingNewline = original.endsWith("\n");
            String merged = String.join("\n", patched);
            if (trailingNewline && !merged.endsWith("\n")) merged += "\n";

            drafts.updateSource(extra.draftId(), merged);
            // The count comes from the parsed patch's deltas, for example {"appliedHunks":2}.
            return ToolResult.success("patchSource",
                    "{\"appliedHunks\":" + patch.getDeltas().size() + "}");
        } catch (Exception e) {
            return ToolResult.error("DIFF_APPLY_FAILED: " + e.getMessage());
        }
    }
}
