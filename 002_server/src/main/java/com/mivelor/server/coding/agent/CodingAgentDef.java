/*
 * Immutable agent definition for the coding child agent: it holds the prompt, tool adapters,
 * included tool and skill names, context extras, step budget and optional reasoning options that
 * the factory assembles, and hands them back from the getters. The constructor copies each
 * collection with copyOf, so later changes to the caller's lists, sets or maps do not reach the
 * definition, and those copies throw on null collections or null elements. Model, description and
 * instruction files are fixed and do not depend on constructor input.
 */
package com.mivelor.server.coding.agent;

import com.aliyun.odps.agentic.agent.AgentDef;
import com.aliyun.odps.agentic.agent.ModelConfig;
import com.aliyun.odps.agentic.agent.ReasoningOptions;
import com.aliyun.odps.agentic.tool.ToolDef;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class CodingAgentDef implements AgentDef {

    public static final String NAME = "ai-coding";

    private final String systemPrompt;
    private final List<ToolDef> tools;
    private final Set<String> includedTools;
    private final Set<String> includedSkills;
    private final Map<String, Object> contextExtra;
    private final int maxSteps;
    private final ReasoningOptions reasoning;

    CodingAgentDef(String systemPrompt, List<ToolDef> tools, Set<String> includedTools,
            Set<String> includedSkills, Map<String, Object> contextExtra, int maxSteps) {
        // Passes null reasoning, which makes getReasoningOptions fall back to the interface
        // default.
        this(systemPrompt, tools, includedTools, includedSkills, contextExtra, maxSteps, null);
    }

    CodingAgentDef(String systemPrompt, List<ToolDef> tools, Set<String> includedTools,
            Set<String> includedSkills, Map<String, Object> contextExtra, int maxSteps,
            ReasoningOptions reasoning) {
        this.systemPrompt = systemPrompt;
        // List.copyOf, Set.copyOf and Map.copyOf return unmodifiable copies and reject nulls, so
        // tools, names and context extras must all be non-null.
        this.tools = List.copyOf(tools);
        this.includedTools = Set.copyOf(includedTools);
        this.includedSkills = Set.copyOf(includedSkills);
        this.contextExtra = Map.copyOf(contextExtra);
        this.maxSteps = maxSteps;
        this.reasoning = reasoning;
    }

    @Override public String getName() { return NAME; }
    @Override public String getDescription() { return "AI Coding specialist delegated by AI Query"; }
    @Override public String getSystemPrompt(Function<String, String> modelProvider) { return systemPrompt; }
    @Override public List<ToolDef> getTools() { return tools; }
    @Override public Set<String> getIncludedTools() { return includedTools; }
    @Override public Set<String> getIncludedSkills() { return includedSkills; }
    @Override public Map<String, Object> getToolContextExtra() { return contextExtra; }
    @Override public List<String> getInstructionFiles() { return List.of(); }
    @Override public int getMaxSteps() { return maxSteps; }
    /**
     * A new ModelConfig is built on every call with a fixed provider and model name, ignoring
     * anything passed to the constructor.
     */
    @Override public ModelConfig getModel() { return new ModelConfig("dashscope", "default"); }
    @Override public ReasoningOptions getReasoningOptions() {
        // When no reasoning options were given, the AgentDef default is returned rather than null.
        return reasoning != null ? reasoning : AgentDef.super.getReasoningOptions();
    }
}
