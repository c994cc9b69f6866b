/*
 * Wraps tools so that the text output of each run goes through SecretService.redact, keyed by the
 * draft id read from the tool context; id, description and parameter schema are forwarded
 * unchanged, so a wrapped tool is offered under its original id.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.secrets.SecretService;

import java.util.List;

/** Wraps a tool so that the secrets granted to the bound MaxFrame draft are masked in its output. */
public record SecretRedactingTool(ToolDef delegate, SecretService secrets) implements ToolDef {

    /**
     * Wraps each tool in list order and returns a new unmodifiable list; the input list is not
     * changed.
     */
    public static List<ToolDef> wrapAll(List<ToolDef> tools, SecretService secrets) {
        return tools.stream().<ToolDef>map(t -> new SecretRedactingTool(t, secrets)).toList();
    }

    @Override
    public String getId() {
        return delegate.getId();
    }

    @Override
    public String getDescription() {
        return delegate.getDescription();
    }

    @Override
    public ObjectNode getParametersSchema() {
        return delegate.getParametersSchema();
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        ToolResult result = delegate.execute(args, context);
        // A null result is passed through before any draft id is looked up.
        if (result == null) return null;
        String draftId = MaxFrameCopilotToolExtra.from(context).draftId();
        // Only the output text is redacted; title, metadata and attachments are copied into the
        // new result as they are.
        return new ToolResult(result.title(), result.metadata(),
                secrets.redact(result.output(), draftId), result.attachments());
    }
}
