package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.mivelor.server.copilot.CopilotContextHolder;
import com.mivelor.server.udf.storage.UdfDraftEntity;

import java.util.Map;

/** Tool execution context for the UDF and SQL Copilot, read from ToolContext.extra. */
public record CopilotToolExtra(
        String draftId,
        UdfDraftEntity draft,
        long lastKnownSourceVersion,
        String connectionId,
        String projectName
) {
    public static final String KEY_DRAFT_ID = "__copilot_draft_id__";
    public static final String KEY_DRAFT = "__copilot_draft__";
    public static final String KEY_SOURCE_VERSION = "__copilot_source_version__";

    /** Connection and project come from the context first and fall back to the draft's own. */
    public static CopilotToolExtra from(ToolContext ctx) {
        // Each value must have the type cast to here, or a ClassCastException is thrown.
        Map<String, Object> extra = ctx.extra();
        var draftId = (String) extra.get(KEY_DRAFT_ID);
        var draft = (UdfDraftEntity) extra.get(KEY_DRAFT);
        var ver = (Long) extra.get(KEY_SOURCE_VERSION);
        var connId = (String) extra.get(CopilotContextHolder.KEY_CONNECTION_ID);
        var proj = (String) extra.get(CopilotContextHolder.KEY_PROJECT_NAME);
        // Context values win. The draft only fills in a connection or project that the context
        // lacks.
        if (connId == null && draft != null) connId = draft.connectionId();
        if (proj == null && draft != null) proj = draft.projectName();
        // A missing source version becomes 0.
        return new CopilotToolExtra(draftId, draft, ver != null ? ver : 0L, connId, proj);
    }
}
