/*
 * Defines the SQL coding agent, a Spring component that offers the agent framework schema lookup,
 * SQL execution, data sampling, file writing and edit tools through the AgentDef getters. Unlike
 * the MaxFrame agent, its tool list is used as injected, without SecretRedactingTool wrapping, and
 * contains no ReadTool, GlobTool or GrepTool instances. The prompt is built once in the
 * constructor, while step limit, thinking flag and tool context are fetched on each call.
 */
package com.mivelor.server.copilot.agent;

import com.aliyun.odps.agentic.agent.AgentDef;
import com.aliyun.odps.agentic.agent.ModelConfig;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.copilot.CopilotContextHolder;
import com.mivelor.server.copilot.CopilotThinkingConfig;
import com.mivelor.server.copilot.prompt.SqlCopilotPrompts;
import com.mivelor.server.copilot.tool.CopilotEditTool;
import com.mivelor.server.copilot.tool.FetchTableSchemaTool;
import com.mivelor.server.copilot.tool.RunSqlTool;
import com.mivelor.server.copilot.tool.SampleTableDataTool;
import com.mivelor.server.copilot.tool.WriteFileTool;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.springframework.stereotype.Component;

/**
 * SQL builtin agent: table exploration, SQL run, and SQL file tools.
 */
@Component
public class SqlCopilotAgent implements AgentDef {

    private final List<ToolDef> tools;
    private final AgentAdvancedConfig advancedConfig;
    private final CopilotThinkingConfig thinkingConfig;
    private final String systemPrompt;

    public SqlCopilotAgent(
            FetchTableSchemaTool fetchSchema,
            RunSqlTool runSql,
            SampleTableDataTool sampleData,
            WriteFileTool writeFile,
            CopilotEditTool edit,
            AgentAdvancedConfig advancedConfig,
            CopilotThinkingConfig thinkingConfig) {
        // getTools returns the tools in this order; List.of rejects null elements, so a null tool
        // would fail construction.
        this.tools = List.of(fetchSchema, runSql, sampleData, writeFile, edit);
        this.advancedConfig = advancedConfig;
        this.thinkingConfig = thinkingConfig;
        // Cached so getSystemPrompt returns the same string each time, whatever model provider is
        // passed in.
        this.systemPrompt = SqlCopilotPrompts.build();
    }

    @Override
    public String getName() {
        return "ai-coding";
    }

    @Override
    public String getDescription() {
        return "SQL exploration and query assistance for MaxCompute";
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
        return advancedConfig.getMaxSteps();
    }

    @Override
    public ModelConfig getModel() {
        return new ModelConfig("dashscope", "default");
    }

    @Override
    public Optional<Boolean> getEnableThinking() {
        return Optional.of(thinkingConfig.enableThinking());
    }

    @Override
    public Set<String> getIncludedTools() {
        // Plain strings that nothing in this class checks against the tools list; "read", "glob",
        // "grep" and "skill" have no matching object among the five tools built in the
        // constructor.
        return Set.of("fetchTableSchema", "runSql", "sampleTableData",
                "read", "glob", "grep", "edit", "write", "skill");
    }

    @Override
    public Set<String> getIncludedSkills() {
        return Set.of("alibabacloud-odps-maxcompute-sql-coding");
    }

    @Override
    public Map<String, Object> getToolContextExtra() {
        // Same holder the other two copilot agents read, so all three draw tool context from one
        // source.
        return CopilotContextHolder.get();
    }
}
