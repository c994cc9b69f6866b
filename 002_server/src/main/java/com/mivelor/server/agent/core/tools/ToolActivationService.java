/*
 * Decides which registered tools the LLM sees in a turn and at what schema detail. activate reads
 * the registry's skill names and hands them to activateForNormal. That method filters them by
 * feature flags, coding depth and session type, sorts the result alphabetically, and attaches
 * per-tool schema levels derived from ids in the context. isMainAgentCallable and isChildOnlyTool
 * apply parts of the same filter to a single name. The global level is always L1_COMPACT, and
 * finish is allowed exactly when a registered tool named finish is in the result.
 */
package com.mivelor.server.agent.core.tools;

import com.aliyun.odps.agentic.tool.schema.ToolSchemaLevel;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 工具激活服务：决定单次调用暴露给 LLM 的工具集合。
 *
 * <ul>
 *   <li>基础集：skillRegistry 里已注册的工具，按 feature flag 过滤；多智能体工具不在基础集内，
 *       子 agent 专属工具仅在子 agent（codingDepth &gt;= 1）时加入。</li>
 *   <li>sessionType=multi_agent：已注册的 computeExpertEvidence / deepResearch 加入激活集。</li>
 *   <li>Plan 中第一个 pending / running 步骤声明的多智能体工具会标记到 reason 中。</li>
 * </ul>
 * <p>skillRegistry 为 null 时基础集为空。</p>
 */
@Component
public class ToolActivationService {

    /** 多智能体相关工具名。 */
    private static final Set<String> MULTI_AGENT_TOOLS = Set.of(
            "computeExpertEvidence", "deepResearch");

    /**
     * This name and the next three are the tools that get a per-tool schema level override in
     * activateForNormal.
     */
    private static final String AIGC_TOOL = "aigc";

    /** Coding tool. */
    private static final String CODE_TOOL = "code";

    /** Semantic pack tool. */
    private static final String SEMANTIC_PACK_TOOL = "semanticPack";

    /** Aux-source tool. */
    private static final String AUX_DATA_SOURCE_TOOL = "auxDataSource";

    /** 仅 coding 子 agent 可用的工具。 */
    private static final Set<String> CHILD_ONLY_TOOLS = Set.of(
            "maxframeNotebook", "udfDraft");

    private final SkillRegistry skillRegistry;
    private final AgentFeatureFlags featureFlags;

    @Autowired
    public ToolActivationService(SkillRegistry skillRegistry, AgentFeatureFlags featureFlags) {
        this.skillRegistry = skillRegistry;
        this.featureFlags = featureFlags;
    }

    /**
     * Flag checks through this constructor see the values of a default-constructed
     * AgentFeatureFlags.
     */
    public ToolActivationService(SkillRegistry skillRegistry) {
        this(skillRegistry, new AgentFeatureFlags());
    }

    /** Coding 子 agent 专属工具判断。 */
    public boolean isChildOnlyTool(String name) {
        return name != null && CHILD_ONLY_TOOLS.contains(name);
    }

    /**
     * Applies the base-set rules to a single name, except that multi-agent tools are not rejected
     * here.
     */
    public boolean isMainAgentCallable(String name) {
        if (name == null) return false;
        if (CHILD_ONLY_TOOLS.contains(name)) return false;
        if (CODE_TOOL.equals(name) && !featureFlags.isCodingEnabled()) return false;
        if (SEMANTIC_PACK_TOOL.equals(name) && !featureFlags.isSemanticPackToolEnabled()) return false;
        return true;
    }

    /**
     * @param context 运行时 AgentContext，可为 null。
     */
    public ActiveToolSet activate(AgentContext context) {
        // A null registry yields an empty base set; the LinkedHashSet drops duplicate names from
        // the registry list.
        List<String> registered = skillRegistry != null
                ? skillRegistry.getAvailableSkills() : Collections.emptyList();
        Set<String> registeredSet = new LinkedHashSet<>(registered);
        return activateForNormal(context, registeredSet);
    }

    // ════════════ 普通聊天主路径 ════════════

    private ActiveToolSet activateForNormal(
            AgentContext context, Set<String> registeredSet) {
        LinkedHashSet<String> bag = new LinkedHashSet<>();
        boolean codingEnabled = featureFlags.isCodingEnabled();
        boolean semanticPackEnabled = featureFlags.isSemanticPackToolEnabled();
        // Any coding depth of 1 or more counts as a child agent; a null context is treated as the
        // main agent.
        boolean isChild = context != null && context.getCodingDepth() >= 1;

        // 基础集：所有已注册工具（过滤 multi-agent / 被 flag 关掉 / 子 agent 专属 + 非子 agent 时）。
        for (String tool : registeredSet) {
            // Multi-agent tools are always excluded here and can only re-enter through the
            // multi_agent session branch below.
            if (MULTI_AGENT_TOOLS.contains(tool)) continue;
            if (CODE_TOOL.equals(tool) && !codingEnabled) continue;
            if (SEMANTIC_PACK_TOOL.equals(tool) && !semanticPackEnabled) continue;
            if (CHILD_ONLY_TOOLS.contains(tool) && !isChild) continue;
            bag.add(tool);
        }

        // multi_agent 会话：把已注册的多智能体工具加入激活集。
        if (context != null && "multi_agent".equals(context.getSessionType())) {
            for (String t : MULTI_AGENT_TOOLS) {
                // Only registered tools are added, so an unregistered multi-agent tool never
                // appears, even in a multi_agent session.
                if (registeredSet.contains(t)) {
                    bag.add(t);
                }
            }
        }

        // Plan 当前步骤声明的多智能体工具
        String stepTool = currentPendingStepTool(context);
        String reasonTag = "normal";
        // The same session and registration conditions already put the tool in bag above, so the
        // visible effect here is the reason tag, for example "plan_step:deepResearch".
        if (stepTool != null && MULTI_AGENT_TOOLS.contains(stepTool)
                && "multi_agent".equals(context != null ? context.getSessionType() : null)
                && registeredSet.contains(stepTool)) {
            bag.add(stepTool);
            reasonTag = "plan_step:" + stepTool;
        }

        // Alphabetical order means the same set of tools always gives the same list, whatever the
        // registry order.
        List<String> ordered = stableOrder(bag);
        ToolSchemaLevel level = pickSchemaLevel(context);

        Map<String, ToolSchemaLevel> overrides = new LinkedHashMap<>();
        if (ordered.contains(AIGC_TOOL)) {
            // aigc：会话绑定了非 cad 类型的 aigc project 时给 L2_FULL，否则 L0_MINIMAL。
            boolean aigcProjectOpen = context != null
                    && context.getAigcProjectId() != null
                    && !"cad".equals(context.getAigcProjectType());
            // A null project type counts as non-cad, so an open project with no type also gets
            // L2_FULL.
            ToolSchemaLevel aigcLevel = aigcProjectOpen
                    ? ToolSchemaLevel.L2_FULL
                    : ToolSchemaLevel.L0_MINIMAL;
            overrides.put(AIGC_TOOL, aigcLevel);
        }

        // code：存在 coding job 时 L2_FULL，否则 L0_MINIMAL。
        if (ordered.contains(CODE_TOOL)) {
            boolean codingJobActive = context != null && context.getCodingJobId() != null;
            overrides.put(CODE_TOOL,
                    codingJobActive ? ToolSchemaLevel.L2_FULL : ToolSchemaLevel.L0_MINIMAL);
        }

        // semanticPack：存在构建任务时 L2_FULL，否则 L0_MINIMAL。
        if (ordered.contains(SEMANTIC_PACK_TOOL)) {
            boolean buildTaskActive = context != null && context.getSemanticPackTaskId() != null;
            overrides.put(SEMANTIC_PACK_TOOL,
                    buildTaskActive ? ToolSchemaLevel.L2_FULL : ToolSchemaLevel.L0_MINIMAL);
        }

        // Aux-source 工具：aux source 激活时 L2_FULL，否则 L0_MINIMAL
        if (ordered.contains(AUX_DATA_SOURCE_TOOL)) {
            boolean auxActive = context != null && context.isAuxSourceActive();
            overrides.put(AUX_DATA_SOURCE_TOOL,
                    auxActive ? ToolSchemaLevel.L2_FULL : ToolSchemaLevel.L0_MINIMAL);
        }

        // finishAllowed follows from whether "finish" is in the list; an empty override map is
        // replaced by the shared empty map.
        return new ActiveToolSet(ordered, ordered.contains("finish"), reasonTag, level,
                overrides.isEmpty() ? Collections.emptyMap() : overrides);
    }

    private ToolSchemaLevel pickSchemaLevel(AgentContext context) {
        // 全局固定 L1_COMPACT；按工具的级别由 overrides 决定。
        return ToolSchemaLevel.L1_COMPACT;
    }

    /**
     * 扫描当前 Plan，取第一个状态为 pending / running 的步骤，返回其 {@link ExecutionPlan.PlanStep#getTool()}
     * （trim 后）；该步骤未声明工具时返回 null。
     */
    private String currentPendingStepTool(AgentContext context) {
        if (context == null) return null;
        ExecutionPlan plan = context.getPlan();
        if (plan == null) return null;
        List<ExecutionPlan.PlanStep> steps = plan.getSteps();
        if (steps == null || steps.isEmpty()) return null;
        // Steps are scanned in list order, and the first pending or running step decides; if that
        // step has no tool, later steps are not consulted.
        for (ExecutionPlan.PlanStep step : steps) {
            String status = step.getStatus();
            if (!"pending".equals(status)
                    && !"running".equals(status)) {
                continue;
            }
            String tool = step.getTool();
            if (tool == null || tool.isBlank()) return null;
            return tool.trim();
        }
        return null;
    }

    private List<String> stableOrder(Set<String> tools) {
        // Sorts with String natural order, which is case-sensitive, so uppercase-initial names
        // come before lowercase ones.
        List<String> out = new ArrayList<>(tools);
        out.sort(Comparator.naturalOrder());
        return out;
    }
}
