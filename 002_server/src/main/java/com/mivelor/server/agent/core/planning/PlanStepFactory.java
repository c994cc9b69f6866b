package com.mivelor.server.agent.core.planning;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentUtils;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.agent.llm.ResponseTextCleaner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Plan 步骤构建工厂。
 *
 * 统一负责 Plan 步骤（PlanStep）的构建和解析：
 * <ul>
 *   <li>从编程式参数创建 {@link ExecutionPlan.PlanStep}</li>
 *   <li>从 LLM 流式部分响应中提取已完成的 plan steps（边生成边推送）</li>
 *   <li>从 LLM 完整响应中提取 plan steps 列表</li>
 * </ul>
 *
 * @see ExecutionPlan.PlanStep
 */
@Component
public class PlanStepFactory {

    private static final Logger log = LoggerFactory.getLogger(PlanStepFactory.class);

    // ============ 单步构建 ============

    /**
     * 从编程式参数创建单个 PlanStep。
     *
     * @param id 步骤 ID（如 "step-1"）
     * @param description 步骤描述
     * @param tool 工具名称
     * @return 构建好的 PlanStep
     */
    public ExecutionPlan.PlanStep createPlanStep(String id, String description, String tool) {
        ExecutionPlan.PlanStep step = new ExecutionPlan.PlanStep();
        step.setId(id);
        step.setDescription(description);
        step.setTool(tool);
        return step;
    }

    // ============ 流式解析 ============

    /**
     * 从 LLM 流式部分响应中提取已完成的 plan steps。
     *
     * 解析策略：
     * <ol>
     *   <li>找到 "steps" 字段</li>
     *   <li>扫描所有完整的 step 对象 JSON</li>
     *   <li>只返回至少有一步的结果</li>
     * </ol>
     *
     * @param partialResponse LLM 流式返回的部分响应
     * @return 已完成的 PlanStep 列表，无法解析时返回 null
     */
    public List<ExecutionPlan.PlanStep> parsePartialSteps(String partialResponse) {
        if (partialResponse == null || partialResponse.isBlank()) {
            return null;
        }
        try {
            // Find "steps" array in the partial response
            int stepsStart = partialResponse.indexOf("\"steps\"");
            // Without a "steps" key the first '[' anywhere is taken as the array start, so a
            // bracket appearing earlier in free text would shift where matching begins.
            if (stepsStart < 0) {
                // Maybe the response starts directly with [
                stepsStart = partialResponse.indexOf("[");
                if (stepsStart >= 0) {
                    String arrayContent = partialResponse.substring(stepsStart);
                    return parseStepsFromArray(arrayContent);
                }
                return null;
            }
            // The array is searched from the "steps" key onward, so brackets before that key are
            // ignored.
            int arrayStart = partialResponse.indexOf("[", stepsStart);
            if (arrayStart < 0) return null;

            String arrayContent = partialResponse.substring(arrayStart);
            return parseStepsFromArray(arrayContent);
        } catch (Exception e) {
            log.debug("[PlanStepFactory] Failed to parse partial steps: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 从 JSON 数组字符串中提取已完成的 steps。
     * 使用正则定位同时包含 description 和 tool 字段、且不含嵌套对象的完整 step 对象。
     */
    public List<ExecutionPlan.PlanStep> parseStepsFromArray(String arrayContent) {
        List<ExecutionPlan.PlanStep> steps = new ArrayList<>();
        // 匹配每个完整的 step 对象 {…}
        Pattern stepPattern = Pattern.compile("\\{[^{}]*\"description\"[^{}]*\"tool\"[^{}]*\\}", Pattern.DOTALL);
        Matcher matcher = stepPattern.matcher(arrayContent);
        int stepNum = 1;
        while (matcher.find()) {
            try {
                String stepJson = matcher.group();
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> stepData = mapper.readValue(stepJson, Map.class);
                ExecutionPlan.PlanStep step = new ExecutionPlan.PlanStep();
                // Ids are assigned from the match order, not read from the JSON, so the same step
                // keeps the same id as the partial response grows; a step that fails to parse does
                // not consume a number.
                step.setId("step-" + stepNum);
                step.setDescription((String) stepData.get("description"));
                step.setTool(PlanStepSynchronizer.normalizePlanTool((String) stepData.get("tool")));
                steps.add(step);
                stepNum++;
            } catch (Exception e) {
                log.debug("[PlanStepFactory] Failed to parse step: {}", e.getMessage());
            }
        }
        // Null rather than an empty list means "nothing complete yet", matching the null returned
        // by the caller for unparseable input.
        return steps.isEmpty() ? null : steps;
    }

    // ============ 完整解析 ============

    /**
     * 从 LLM 完整响应中提取 plan steps 列表（原始 Map 形式）。
     *
     * @param response LLM 完整返回的响应
     * @return 步骤 Map 列表，无法解析时返回 null
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> extractPlanStepsFromResponse(String response) {
        try {
            String json = AgentUtils.extractJson(response);
            if (json == null) return null;
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> parsed = mapper.readValue(json, Map.class);
            // Returns null when "steps" is absent; the cast is unchecked, so a non-list value
            // there fails later at the caller, not here.
            return (List<Map<String, Object>>) parsed.get("steps");
        } catch (Exception e) {
            log.warn("[PlanStepFactory] Failed to extract plan steps from response: {}", e.getMessage());
            return null;
        }
    }

    // ============ 规划声明解析 ============

    private static final Pattern DECLARED_EXECUTION_NEED = Pattern.compile(
            "\"executionNeed\"\\s*:\\s*\"([A-Za-z_]+)\"");

    /**
     * 从 Planner 响应中轻量解析规划声明的 {@code executionNeed} 字段。
     *
     * @return 规划声明的执行需求，缺省或无法识别时返回 null
     */
    public ExecutionNeed extractDeclaredExecutionNeed(String response) {
        String cleaned = ResponseTextCleaner.clean(response);
        if (cleaned == null) return null;
        Matcher m = DECLARED_EXECUTION_NEED.matcher(cleaned);
        // Only the first "executionNeed" occurrence counts; the pattern requires a
        // letters-and-underscore string value, so a quoted value with other characters yields
        // null.
        return m.find()
                ? ExecutionNeed.fromPlannerDeclaration(m.group(1))
                : null;
    }
}
