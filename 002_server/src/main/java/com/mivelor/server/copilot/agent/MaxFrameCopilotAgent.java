/*
 * Defines the MaxFrame coding agent as a Spring component that an agent framework reads through
 * the AgentDef getters. The constructor assembles the tool list once and passes it through
 * SecretRedactingTool.wrapAll with the SecretService. That list combines injected project tools
 * with ReadTool, GlobTool and GrepTool instances. The system prompt is also built once. Step limit
 * and thinking flag are read from the injected configs on each call, and tool context comes from
 * CopilotContextHolder at call time.
 */
package com.mivelor.server.copilot.agent;

import com.aliyun.odps.agentic.agent.AgentDef;
import com.aliyun.odps.agentic.agent.ModelConfig;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.builtin.GlobTool;
import com.aliyun.odps.agentic.tool.builtin.GrepTool;
import com.aliyun.odps.agentic.tool.builtin.ReadTool;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.copilot.CopilotContextHolder;
import com.mivelor.server.copilot.CopilotThinkingConfig;
import com.mivelor.server.copilot.prompt.MaxFrameCopilotPrompts;
import com.mivelor.server.copilot.tool.CopilotEditTool;
import com.mivelor.server.copilot.tool.EditNotebookCellTool;
import com.mivelor.server.copilot.tool.FetchTableSchemaTool;
import com.mivelor.server.copilot.tool.LookupMaxFrameOperatorTool;
import com.mivelor.server.copilot.tool.RunMaxFrameCheckTool;
import com.mivelor.server.copilot.tool.RunMaxFrameNotebookTool;
import com.mivelor.server.copilot.tool.RunSqlTool;
import com.mivelor.server.copilot.tool.SampleTableDataTool;
import com.mivelor.server.copilot.tool.SecretRedactingTool;
import com.mivelor.server.secrets.SecretService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.springframework.stereotype.Component;

/**
 * MaxFrame builtin agent: MaxFrame job coding, checking, and ODPS table processing.
 * All tools are wrapped with secret redaction; ToolContext extra carries
 * {@link com.mivelor.server.copilot.CopilotContextHolder}.
 */
@Component
public class MaxFrameCopilotAgent implements AgentDef {

    /**
     * Immutable list produced once by wrapAll; getTools hands out this same instance on every
     * call.
     */
    private final List<ToolDef> tools;
    private final AgentAdvancedConfig advancedConfig;
    private final CopilotThinkingConfig thinkingConfig;
    private final String systemPrompt;

    public MaxFrameCopilotAgent(
            RunMaxFrameCheckTool runCheck,
            RunMaxFrameNotebookTool runNotebook,
            LookupMaxFrameOperatorTool lookupOperator,
            FetchTableSchemaTool fetchSchema,
            RunSqlTool runSql,
            SampleTableDataTool sampleData,
            EditNotebookCellTool editNotebookCell,
            CopilotEditTool edit,
            SecretService secrets,
            AgentAdvancedConfig advancedConfig,
            CopilotThinkingConfig thinkingConfig) {
        // ReadTool, GlobTool and GrepTool are created here with no arguments rather than injected.
        // Only the list as a whole goes to wrapAll, so a tool appended outside this List.of would
        // not pass through it.
        this.tools = SecretRedactingTool.wrapAll(
                List.of(runCheck, runNotebook, lookupOperator, fetchSchema, runSql, sampleData,
                        editNotebookCell, new ReadTool(), new GlobTool(), new GrepTool(), edit),
                secrets);
        this.advancedConfig = advancedConfig;
        this.thinkingConfig = thinkingConfig;
        // Built once at construction; getSystemPrompt returns this cached string and ignores its
        // modelProvider argument.
        this.systemPrompt = MaxFrameCopilotPrompts.build();
    }

    @Override
    public String getName() {
        return "ai-coding";
    }

    @Override
    public String getDescription() {
        return "MaxFrame job coding, checking, and ODPS table processing assistance";
    }

    @Override
    public String getSystemPrompt(Function<String, String> modelProvider) {
        return systemPrompt;
    }

    @Override
    public List<ToolDef> getTools() {
        return tools;
    }

    @Override
    public int getMaxSteps() {
        // Asks the config on each call instead of copying the value at construction.
        return advancedConfig.getMaxSteps();
    }

    @Override
    public ModelConfig getModel() {
        return new ModelConfig("dashscope", "default");
    }

    @Override
    public Optional<Boolean> getEnableThinking() {
        // Reads the flag from the config on every call rather than fixing it when the bean is
        // created.
        return Optional.of(thinkingConfig.enableThinking());
    }

    @Override
    public Set<String> getIncludedTools() {
        // These names are plain strings not derived from the tool objects above, so renaming a
        // tool or adding one to the constructor list needs a matching edit here by hand. "skill"
        // is listed here with no object in the tools list.
        return Set.of("runMaxFrameCheck", "runMaxFrameNotebook", "editNotebookCell",
                "lookupMaxFrameOperator", "fetchTableSchema", "runSql", "sampleTableData",
                "skill", "read", "glob", "grep", "edit");
    }

    @Override
    public Set<String> getIncludedSkills() {
        return Set.of("alibabacloud-odps-maxframe-coding");
    }

    @Override
    public Map<String, Object> getToolContextExtra() {
        // Returns whatever CopilotContextHolder holds when the framework asks; this method makes
        // no copy of it.
        return CopilotContextHolder.get();
    }
}
