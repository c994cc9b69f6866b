/*
 * Reads the MaxFrame copilot values a caller has placed in a ToolContext's extra map and packs
 * them into one record. from casts each entry to its expected type. When the connection and
 * project keys are absent it takes them from the draft, and it uses 0 when no source version is
 * stored.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.mivelor.server.maxframe.storage.MaxFrameDraftEntity;

import java.util.Map;

/**
 * Tool execution context for MaxFrame Copilot.
 * Parallel to CopilotToolExtra but for MaxFrame drafts.
 */
public record MaxFrameCopilotToolExtra(
        String draftId,
        MaxFrameDraftEntity draft,
        long lastKnownSourceVersion,
        String connectionId,
        String projectName
) {
    public static final String KEY_DRAFT_ID = "__copilot_maxframe_draft_id__";
    public static final String KEY_DRAFT = "__copilot_maxframe_draft__";
    public static final String KEY_SOURCE_VERSION = "__copilot_maxframe_source_version__";
    public static final String KEY_SOURCE_BASELINE = "__copilot_maxframe_source_baseline__";

    public static MaxFrameCopilotToolExtra from(ToolContext ctx) {
        Map<String, Object> extra = ctx.extra();
        var draftId = (String) extra.get(KEY_DRAFT_ID);
        var draft = (MaxFrameDraftEntity) extra.get(KEY_DRAFT);
        // A missing version becomes 0. The entry must be a Long, since any other stored type fails
        // this cast with ClassCastException.
        var ver = (Long) extra.get(KEY_SOURCE_VERSION);
        var connId = (String) extra.get("__copilot_connection_id__");
        var proj = (String) extra.get("__copilot_project_name__");
        // Values found in the context take priority. The draft's connection and project fill in
        // only for null entries, and stay null when there is no draft either.
        if (connId == null && draft != null) connId = draft.connectionId();
        if (proj == null && draft != null) proj = draft.projectName();
        return new MaxFrameCopilotToolExtra(draftId, draft, ver != null ? ver : 0L, connId, proj);
    }
}
