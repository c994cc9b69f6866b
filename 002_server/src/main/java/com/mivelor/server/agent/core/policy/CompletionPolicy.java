package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.completion.CompletionEvaluationInput;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * 完成策略接口：定义如何判定任务是否完成。
 */
public interface CompletionPolicy {

    /**
     * 获取此策略支持的类型。
     *
     * @return 策略类型
     */
    CompletionPolicyType supports();

    /**
     * 判定任务是否完成。
     *
     * @param profile 任务画像
     * @param context Agent 上下文状态
     * @param step    当前步骤
     * @return 完成决策
     */
    CompletionDecision evaluate(TaskProfile profile, AgentContext context, AgentStep step);

    /**
     * 用 {@link CompletionEvaluationInput} 输入判定完成。
     * <p>
     * 有 legacyStep 时直接委托到 {@link #evaluate(TaskProfile, AgentContext, AgentStep)}；
     * 否则把 input 折叠成一条合成的 finish {@link AgentStep} 再委托。
     *
     * @param profile 任务画像
     * @param context Agent 上下文
     * @param input   端到端信号
     * @return 完成决策
     */
    default CompletionDecision evaluate(TaskProfile profile,
                                        AgentContext context,
                                        CompletionEvaluationInput input) {
        // A real step is preferred, so older callers keep their exact behaviour.
        if (input.legacyStep() != null) {
            return evaluate(profile, context, input.legacyStep());
        }
        // 合成一条仅含 finish 的 AgentStep，交给原判定路径处理
        AgentAction finAction = new AgentAction();
        // The synthetic step looks like a "finish" call, so policies that inspect the step see an
        // ordinary completion attempt.
        finAction.setTool("finish");
        Map<String, Object> finArgs = new HashMap<>();
        // A null final text becomes "", so the args map never holds null for finalAnswer.
        finArgs.put("finalAnswer", input.finalText() != null ? input.finalText() : "");
        // The _synthetic and _via markers let downstream code tell this step apart from a real
        // tool call.
        finArgs.put("_synthetic", Boolean.TRUE);
        finArgs.put("_via", "end_turn_evaluation_input");
        finAction.setArgs(finArgs);
        AgentStep synthStep = new AgentStep();
        synthStep.setAction(finAction);
        return evaluate(profile, context, synthStep);
    }

    /**
     * 获取策略描述（用于日志和调试）。
     *
     * @param profile 任务画像
     * @return 策略描述
     */
    default String describeRequirements(TaskProfile profile) {
        return "任务需要满足特定完成条件";
    }
}
