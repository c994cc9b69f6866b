/*
 * Defines the UDF coding agent as a Spring component that bundles build, debug, source reading,
 * UDF registration, dependency, SQL and table tools for the agent framework and answers the
 * AgentDef getters. The tool list is fixed at construction without secret wrapping. Unlike the
 * other two agents, it keeps no cached prompt: UdfCopilotPrompts.build runs on every
 * getSystemPrompt call. Step limit, thinking flag and tool context all come from the injected
 * configs or CopilotContextHolder at call time.
 */
package com.mivelor.server.copilot.agent;

import com.aliyun.odps.agentic.agent.AgentDef;
import com.aliyun.odps.agentic.agent.ModelConfig;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.copilot.CopilotContextHolder;
import com.mivelor.server.copilot.CopilotThinkingConfig;
import com.mivelor.server.copilot.prompt.UdfCopilotPrompts;
import com.mivelor.server.copilot.tool.AddDependencyTool;
import com.mivelor.server.copilot.tool.CopilotEditTool;
import com.mivelor.server.copilot.tool.FetchTableSchemaTool;
import com.mivelor.server.copilot.tool.ReadBuildErrorTool;
import com.mivelor.server.copilot.tool.ReadDebugLogTool;
import com.mivelor.server.copilot.tool.ReadSourceTool;
import com.mivelor.server.copilot.tool.RegisterUdfTool;
import com.mivelor.server.copilot.tool.RunBuildTool;
import com.mivelor.server.copilot.tool.RunDebugTool;
import com.mivelor.server.copilot.tool.RunSqlTool;
import com.mivelor.server.copilot.tool.SampleTableDataTool;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.springframework.stereotype.Component;

/**
 * UDF AgentDef. {@link #getToolContextExtra()} delegates to
 * {@link CopilotContextHolder}.
 */
@Component
public class UdfCopilotAgent implements AgentDef {

    /**
     * Fixed at construction; unlike the MaxFrame and SQL agents there is no systemPrompt field.
     */
    private final List<ToolDef> tools;
    private final AgentAdvancedConfig advancedConfig;
    private final CopilotThinkingConfig thinkingConfig;

    public UdfCopilotAgent(
            ReadSourceTool readSource,
            ReadBuildErrorTool readBuildError,
            ReadDebugLogTool readDebugLog,
            RunBuildTool runBuild,
            RunDebugTool runDebug,
            RegisterUdfTool registerUdf,
            FetchTableSchemaTool fetchSchema,
            RunSqlTool runSql,
            SampleTableDataTool sampleData,
            AddDependencyTool addDep,
            CopilotEditTool edit,
            AgentAdvancedConfig advancedConfig,
            CopilotThinkingConfig thinkingConfig) {
        // Eleven tools in a List.of, so order is fixed and null elements are rejected; getTools
        // returns this list unchanged.
        this.tools = List.of(readSource, readBuildError, readDebugLog, runBuild, runDebug,
                registerUdf, fetchSchema, runSql, sampleData, addDep, edit);
        this.advancedConfig = advancedConfig;
        this.thinkingConfig = thinkingConfig;
    }

    @Override
    public String getName() {
        return "ai-coding";
    }

    @Override
    public String getDescription() {
        return "UDF development, debugging, and deployment for MaxCompute";
    }

    @Override
    public String getSystemPrompt(Function<String, String> modelProvider) {
        // Calls the builder each time, so any cost of building the prompt is paid per request;
        // modelProvider is not used.
        return UdfCopilotPrompts.build();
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
        // A new ModelConfig on each call naming the dashscope provider and its default model,
        // identical to the other two agents.
        return new ModelConfig("dashscope", "default");
    }

    @Override
    public Optional<Boolean> getEnableThinking() {
        return Optional.of(thinkingConfig.enableThinking());
    }

    @Override
    public Set<String> getIncludedTools() {
        // Maintained by hand, apart from the tools field; a tool added to the constructor also
        // needs its name added to this set.
        return Set.of("readSourceWindow", "readBuildError", "readDebugLog", "runBuild", "runDebug", "registerUdf",
                "fetchTableSchema", "runSql", "sampleTableData", "addDependency",
                "read", "glob", "grep", "edit", "skill");
    }

    @Override
    public Set<String> getIncludedSkills() {
        return Set.of("alibabacloud-odps-maxcompute-udf-coding");
    }

    @Override
    public Map<String, Object> getToolContextExtra() {
        return CopilotContextHolder.get();
    }
}
