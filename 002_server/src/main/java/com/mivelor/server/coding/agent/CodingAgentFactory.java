/*
 * Builds a coding child agent definition for a given kind. The kind selects a candidate tool list;
 * names without a registered skill are dropped, the rest are built as full-schema definitions, and
 * each is wrapped in a NativeSkillToolAdapter bound to the child context and a shared
 * ChildToolGate. The prompt, included tools and skills, context extras and capped step budget
 * complete the definition. The gate is built lazily the first time a CodingJobService bean
 * resolves; until then adapters get a null gate and run their tools ungated.
 */
package com.mivelor.server.coding.agent;

import com.aliyun.odps.agentic.agent.ReasoningOptions;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.schema.ToolSchemaLevel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AuditTrailService;
import com.mivelor.server.agent.core.tools.ToolDefinitionFactory;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.coding.job.CodingJobService;
import com.mivelor.server.copilot.prompt.CodingSkillPrompt;
import com.mivelor.server.copilot.skill.CodingSkillNames;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CodingAgentFactory {

    /**
     * Unknown kinds fall back to the localAnalysis list in toolNamesFor, and every entry is
     * filtered there against the skill registry, so a listed tool without a registered skill is
     * silently left out.
     */
    private static final Map<String, List<String>> KIND_TOOLS = Map.of(
            "localAnalysis", List.of("executeQuery", "executeCommand", "generateChart", "fileOps", "saveReport", "recall_result"),
            "sql", List.of("executeQuery", "executeSqlSnippet", "searchSqlKnowledge", "readSyntaxPack", "generateChart", "fileOps", "saveReport"),
            "maxframe", List.of("maxframeNotebook", "executeQuery", "readSyntaxPack", "fileOps", "saveReport"),
            "udf", List.of("udfDraft", "executeCommand", "fileOps", "executeQuery", "readSyntaxPack", "saveReport")
    );
    /**
     * Upper bound on the step budget of a coding child agent.
     */
    static final int CHILD_MAX_STEPS_CAP = 32;

    private final SkillRegistry skillRegistry;
    private final ToolDefinitionFactory toolDefinitionFactory;
    private final ObjectMapper objectMapper;
    private final AgentAdvancedConfig advancedConfig;

    /**
     * Optional collaborators for the confirmation gate. Resolved lazily via
     * {@link ObjectProvider} so construction does not depend on
     * {@code CodingJobService} availability; when unavailable the gate falls back
     * to "no job context → no gate".
     */
    private final ObjectProvider<CodingJobService> codingJobServiceProvider;
    private final SessionManager sessionManager;
    private final AuditTrailService auditTrailService;
    /** Lazily built; null until first resolvable {@code CodingJobService}. */
    private volatile ChildToolGate toolGate;

    public CodingAgentFactory(SkillRegistry skillRegistry,
                              ToolDefinitionFactory toolDefinitionFactory,
                              ObjectMapper objectMapper,
                              AgentAdvancedConfig advancedConfig) {
        this.skillRegistry = skillRegistry;
        this.toolDefinitionFactory = toolDefinitionFactory;
        this.objectMapper = objectMapper;
        this.advancedConfig = advancedConfig;
        // With this constructor the provider is null, so toolGate() always returns null and tool
        // calls from agents built here are never gated.
        this.codingJobServiceProvider = null;
        this.sessionManager = null;
        this.auditTrailService = null;
    }

    @Autowired
    public CodingAgentFactory(SkillRegistry skillRegistry,
                              ToolDefinitionFactory toolDefinitionFactory,
                              ObjectMapper objectMapper,
                              AgentAdvancedConfig advancedConfig,
                              ObjectProvider<CodingJobService> codingJobServiceProvider,
                              SessionManager sessionManager,
                              AuditTrailService auditTrailService) {
        this.skillRegistry = skillRegistry;
        this.toolDefinitionFactory = toolDefinitionFactory;
        this.objectMapper = objectMapper;
        this.advancedConfig = advancedConfig;
        this.codingJobServiceProvider = codingJobServiceProvider;
        this.sessionManager = sessionManager;
        this.auditTrailService = auditTrailService;
    }

    /**
     * Returns the shared {@link ChildToolGate}, or {@code null} when no
     * {@code CodingJobService} bean is resolvable — in which case child tool
     * calls are ungated.
     */
    private ChildToolGate toolGate() {
        // Double-checked locking: reading the volatile field first lets callers skip the lock once
        // the gate exists.
        ChildToolGate existing = this.toolGate;
        if (existing != null) {
            return existing;
        }
        synchronized (this) {
            // A null gate is not cached, so while no CodingJobService is available each call takes
            // the lock and queries the provider again; the first gate built is kept for the
            // factory's lifetime.
            if (this.toolGate == null) {
                CodingJobService jobService = codingJobServiceProvider != null
                        ? codingJobServiceProvider.getIfAvailable()
                        : null;
                this.toolGate = jobService != null
                        ? new ChildToolGate(jobService, sessionManager, auditTrailService)
                        : null;
            }
            return this.toolGate;
        }
    }

    public CodingAgentDef create(String kind, AgentContext childContext) {
        return create(kind, childContext, null);
    }

    public CodingAgentDef create(String kind, AgentContext childContext, ReasoningOptions reasoning) {
        List<String> names = toolNamesFor(kind);
        // Definitions come back only for the filtered names, and each becomes one adapter whose id
        // is added to included in order, since LinkedHashSet keeps insertion order.
        List<LLMClient.ToolDefinition> definitions = toolDefinitionFactory.build(names, ToolSchemaLevel.L2_FULL);
        List<ToolDef> tools = new ArrayList<>(definitions.size());
        Set<String> included = new LinkedHashSet<>();
        for (LLMClient.ToolDefinition definition : definitions) {
            NativeSkillToolAdapter adapter = new NativeSkillToolAdapter(
                    definition, skillRegistry, childContext, objectMapper, toolGate());
            tools.add(adapter);
            included.add(adapter.getId());
        }
        String coding = CodingSkillNames.forProfile(kind);
        // When the kind maps to a coding skill, the generic skill, read, glob and grep tools are
        // included by name and that skill becomes the only included skill; otherwise
        // includedSkills is empty.
        if (coding != null) {
            included.addAll(List.of("skill", "read", "glob", "grep"));
        }
        // Map.of rejects null values, so the studioAgentContext entry is only added when a child
        // context exists.
        Map<String, Object> extra = childContext == null
                ? Map.of("codingKind", kind)
                : Map.of("codingKind", kind, "studioAgentContext", childContext);
        Set<String> includedSkills = coding == null ? Set.of() : Set.of(coding);
        return new CodingAgentDef(buildPrompt(kind), tools, included, includedSkills, extra,
                maxStepsForChild(), reasoning);
    }

    private int maxStepsForChild() {
        // The configured step budget is capped for children, e.g. a configured 50 gives 32 while a
        // configured 20 stays 20.
        return Math.min(advancedConfig.getMaxSteps(), CHILD_MAX_STEPS_CAP);
    }

    public List<String> toolNamesFor(String kind) {
        // Example: kind "maxframe" yields at most its five candidates, fewer if some are not
        // registered as skills.
        List<String> candidates = KIND_TOOLS.getOrDefault(kind, KIND_TOOLS.get("localAnalysis"));
        List<String> names = new ArrayList<>();
        for (String name : candidates) {
            if (!"code".equals(name) && skillRegistry.hasSkill(name)) {
                names.add(name);
            }
        }
        // The returned list is unmodifiable.
        return List.copyOf(names);
    }

    private static String buildPrompt(String kind) {
        // The kind string is substituted into the text block through formatted, so the active
        // profile always appears in the prompt.
        StringBuilder prompt = new StringBuilder("""
                You are the single AI Coding agent for MaxQuery Studio. AI Query delegated one
                self-contained coding task to you. Work autonomously: inspect inputs, implement with
                the available tools, execute or validate the result, repair failures, and report only
                evidence-backed completion. You are already the coding specialist; never delegate to
                another agent and never claim success before the required execution or check succeeds.

                Active coding profile: %s
                """.formatted(kind));
        String skillName = CodingSkillNames.forProfile(kind);
        // Uses the same profile lookup as create, so the prompt gains a skill section exactly when
        // the agent includes that skill.
        if (skillName != null) {
            prompt.append("\n").append(CodingSkillPrompt.section(skillName));
        }
        return prompt.toString();
    }
}
