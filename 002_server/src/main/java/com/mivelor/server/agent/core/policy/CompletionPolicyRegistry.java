package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 完成策略注册表：根据 CompletionPolicyType 获取对应的完成策略。
 */
@Component
public class CompletionPolicyRegistry {

    private static final Logger log = LoggerFactory.getLogger(CompletionPolicyRegistry.class);

    private final Map<CompletionPolicyType, CompletionPolicy> policies;
    private final CompletionPolicy defaultPolicy;

    public CompletionPolicyRegistry(List<CompletionPolicy> policyList) {
        this.policies = new EnumMap<>(CompletionPolicyType.class);

        // When two policies report the same type, the later one in the list silently replaces the
        // earlier. A policy whose supports() returns null would be rejected by EnumMap, which
        // throws NullPointerException.
        for (CompletionPolicy policy : policyList) {
            policies.put(policy.supports(), policy);
            log.debug("Registered completion policy: {}", policy.supports());
        }

        // 默认策略：需要有效答案
        this.defaultPolicy = new DefaultCompletionPolicy();
        log.info("CompletionPolicyRegistry initialized with {} policies", policies.size());
    }

    /**
     * 根据完成策略类型获取对应的处理器。
     *
     * @param type 完成策略类型
     * @return 完成策略处理器
     */
    public CompletionPolicy get(CompletionPolicyType type) {
        // get() never returns null. A null or unregistered type falls back to the default policy,
        // so hasPolicy() is the only way to tell the two apart.
        CompletionPolicy policy = policies.get(type);
        if (policy == null) {
            log.debug("No policy found for type {}, using default", type);
            return defaultPolicy;
        }
        return policy;
    }

    /**
     * 检查是否有指定类型的策略。
     *
     * @param type 完成策略类型
     * @return 是否存在
     */
    public boolean hasPolicy(CompletionPolicyType type) {
        return policies.containsKey(type);
    }

    /**
     * 默认完成策略：有有效答案即可。
     */
    private static class DefaultCompletionPolicy implements CompletionPolicy {

        @Override
        public CompletionPolicyType supports() {
            // This returns null on purpose, so the default policy must never be passed through the
            // constructor loop.
            return null; // 默认实现
        }

        @Override
        public CompletionDecision evaluate(TaskProfile profile, AgentContext context, AgentStep step) {
            // 检查是否有有效答案
            DeliverableTracker tracker = context.getDeliverableTracker();
            // A missing tracker counts the same as no answer, so a context without a tracker
            // always fails.
            if (tracker != null && tracker.isAnswerReady()) {
                return CompletionDecision.pass();
            }

            // This uses the legacy fail, so the result carries no structured missing items and
            // blockersResolved() will always return false for it.
            return CompletionDecision.fail(
                "未配置完成策略，且未检测到有效答案",
                List.of("需要配置完成策略或生成有效答案")
            );
        }

        @Override
        public String describeRequirements(TaskProfile profile) {
            return "完成任务（默认策略：需要有效答案）";
        }
    }
}
