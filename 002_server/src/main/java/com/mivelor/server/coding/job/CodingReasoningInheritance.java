/*
 * Captures the globally effective model and thinking settings as a JSON snapshot when a job is
 * submitted, then turns that snapshot back into reasoning options and a model binding when the job
 * resumes. The expected order is snapshotJson at submit time, then parse on the stored string,
 * then options and applyModel with the parsed record. Each step catches its own failures, logs a
 * warning and returns null or the unchanged session. A missing or broken snapshot therefore ends
 * in provider defaults instead of an exception in the resume path.
 */
package com.mivelor.server.coding.job;

import com.aliyun.odps.agentic.agent.ReasoningOptions;
import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.aliyun.odps.agentic.model.Session;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.copilot.CopilotModelFactory;
import com.mivelor.server.copilot.CopilotSettingsService;
import com.mivelor.server.service.AIConfigService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * coding job 的 reasoning 继承：提交时把当前有效的模型与思考配置快照成 JSON，
 * 恢复时再把快照解析回来，用于构造 ReasoningOptions 并把子会话重新绑定到 model 上。
 *
 * <p>{@link #applyModel} 用当前 active 配置构造 model（优先使用快照里的模型名），
 * {@code withModel} 只换 model。</p>
 */
@Component
public class CodingReasoningInheritance {

    private static final Logger log = LoggerFactory.getLogger(CodingReasoningInheritance.class);

    /**
     * Resolved lazily through ObjectProvider, so the settings service may be absent; snapshotJson
     * treats that as having nothing to snapshot.
     */
    private final ObjectProvider<CopilotSettingsService> settings;
    private final AIConfigService aiConfig;
    private final CopilotModelFactory modelFactory;
    private final ObjectMapper json;

    public CodingReasoningInheritance(ObjectProvider<CopilotSettingsService> settings,
                                      AIConfigService aiConfig,
                                      CopilotModelFactory modelFactory,
                                      ObjectMapper json) {
        this.settings = settings;
        this.aiConfig = aiConfig;
        this.modelFactory = modelFactory;
        this.json = json;
    }

    /** 当前有效思考配置的快照 JSON（提交时写入 job）；序列化失败/无设置时返回 null。 */
    public String snapshotJson() {
        try {
            CopilotSettingsService svc = settings.getIfAvailable();
            if (svc == null) {
                return null;
            }
            CopilotSettingsService.Effective eff = svc.globalEffective();
            ReasoningOptions o = eff.options();
            // The record components become the JSON field names that parse later reads back, so
            // renaming a component can stop snapshots that are already stored from mapping back.
            return json.writeValueAsString(new Inherited(
                    eff.model(), o.enableThinking(), o.thinkingBudget(), o.reasoningEffort()));
        } catch (RuntimeException | JsonProcessingException e) {
            log.warn("[CodingReasoning] failed to snapshot inherited reasoning: {}", e.toString());
            return null;
        }
    }

    /** 把快照 JSON 解析回结构；null/空白/坏数据 → null（调用方退回 provider 默认，不阻断恢复）。 */
    public Inherited parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // Any exception here, including a type mismatch in a field, gives null, which options
            // and applyModel treat as "nothing inherited".
            return json.readValue(raw, Inherited.class);
        } catch (Exception e) {
            log.warn("[CodingReasoning] ignoring malformed inherited reasoning: {}", e.toString());
            return null;
        }
    }

    /** 快照思考开关 → ReasoningOptions；非法值当作未设置（provider 默认），不炸掉恢复链路。 */
    public ReasoningOptions options(Inherited inherited) {
        if (inherited == null) {
            return null;
        }
        try {
            // A RuntimeException from the constructor, such as a value it rejects, gives null so
            // the provider defaults apply.
            return new ReasoningOptions(inherited.thinking(), inherited.budget(), inherited.effort());
        } catch (RuntimeException e) {
            log.warn("[CodingReasoning] invalid inherited reasoning, using provider defaults: {}", e.toString());
            return null;
        }
    }

    /**
     * 把子会话绑到由当前 active 配置构造的 model 上，模型名取快照值（无快照时为 null）。
     * 无 active 配置或构造失败时保留会话原有 model。
     */
    public Session applyModel(Session session, Inherited inherited) {
        if (session == null) {
            return null;
        }
        try {
            // Only the model name comes from the snapshot; the rest of the model is built from
            // whatever config is active at resume time.
            AIConfigSnapshot active = aiConfig.getActiveConfigSnapshot();
            if (active == null) {
                return session;
            }
            // A null inherited record passes a null model name, leaving the choice to the factory.
            return session.withModel(modelFactory.fromSnapshot(active,
                    inherited == null ? null : inherited.model()));
        } catch (RuntimeException e) {
            log.warn("[CodingReasoning] failed to apply inherited model, keeping session model: {}", e.toString());
            return session;
        }
    }

    /** 被继承的"思考选择"快照：模型名、思考开关、思考预算与 reasoning effort。 */
    public record Inherited(String model, Boolean thinking, Integer budget, String effort) {
    }
}
