package com.aliyun.odps.agentic.agent;

import com.aliyun.odps.agentic.mcp.McpServerConfig;
import com.aliyun.odps.agentic.memory.MemoryConfig;
import com.aliyun.odps.agentic.permission.Rule;
import com.aliyun.odps.agentic.session.RunPolicy;
import com.aliyun.odps.agentic.session.ToolBatchExecutor;
import com.aliyun.odps.agentic.skill.SkillConfig;
import com.aliyun.odps.agentic.tool.ToolDef;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * An agent: its name and system prompt, plus optional tools, limits and hooks.
 * An empty set of included tools or skills means all of them.
 */
public interface AgentDef {

    /**
     * Shared by getMaxSteps, so changing it raises or lowers the step cap of every agent that does
     * not override that method.
     */
    int DEFAULT_MAX_STEPS = 50;

    String getName();

    /** The system prompt; the function loads an instruction file's text by its name. */
    String getSystemPrompt(Function<String, String> instructionLoader);

    default String getDescription() {
        return "";
    }

    /** A prompt sent exactly as given, without the engine's additions. */
    default Optional<String> getExactSystemPrompt() {
        return Optional.empty();
    }

    default List<ToolDef> getTools() {
        return List.of();
    }

    default Set<String> getIncludedTools() {
        return Set.of();
    }

    default Set<String> getIncludedSkills() {
        return Set.of();
    }

    default List<McpServerConfig> getMcpServers() {
        return List.of();
    }

    default List<SkillConfig> getSkills() {
        return List.of();
    }

    default List<String> getSkillRepositories() {
        return List.of();
    }

    default String getMode() {
        return "primary";
    }

    default Optional<ModelConfig> getAgentModel() {
        return Optional.empty();
    }

    /**
     * Unlike getAgentModel, this default is null rather than empty, so callers must check for null
     * before use.
     */
    default ModelConfig getModel() {
        return null;
    }

    default List<Rule> getPermissionRules() {
        return List.of();
    }

    default int getMaxSteps() {
        return DEFAULT_MAX_STEPS;
    }

    default Optional<Double> getTemperature() {
        return Optional.empty();
    }

    default Optional<Double> getTopP() {
        return Optional.empty();
    }

    default Optional<Boolean> getEnableThinking() {
        return Optional.empty();
    }

    /**
     * Null by default, not an empty config, so callers must check for null before use.
     */
    default MemoryConfig getMemoryConfig() {
        return null;
    }

    default List<String> getInstructionFiles() {
        return List.of();
    }

    /** Values handed to every tool through its context. */
    default Map<String, Object> getToolContextExtra() {
        return Map.of();
    }

    /** True when the host builds the model's view of the history itself, so the engine compacts nothing. */
    default boolean hostManagesContextProjection() {
        return false;
    }

    /** True when a model call failure ends the run with the error instead of being retried. */
    default boolean propagateLlmFailures() {
        return false;
    }

    /**
     * Built-in tools are offered unless an agent opts out here.
     */
    default boolean includeBuiltinTools() {
        return true;
    }

    default boolean generateTitle() {
        return true;
    }

    /** When present, runs each batch of tool calls in place of the engine. */
    default Optional<ToolBatchExecutor> getToolBatchExecutor() {
        return Optional.empty();
    }

    default RunPolicy getRunPolicy() {
        return RunPolicy.DEFAULT;
    }

    default ReasoningOptions getReasoningOptions() {
        // Only the thinking flag carries over from getEnableThinking, and an empty value becomes
        // null, so an unset flag stays distinct from an explicit false. Agents that override
        // getEnableThinking change this default too.
        return new ReasoningOptions(getEnableThinking().orElse(null), null, null);
    }
}
