/*
 * Brings back, in full, a large tool result that an earlier step replaced with a folded stub.
 * execute checks the refId and the session, loads the stored map from IntermediateStore by session
 * id and refId, and returns it in a success result marked _recalled. Every problem found along the
 * way, including a thrown load error, comes back as a SkillResult.failure and is never propagated.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.IntermediateStore;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * recall_result Skill -- 从 IntermediateStore 读回折叠的大结果
 *
 * LLM 在需要被折叠的结果详细内容时调用此 Skill。
 * 通过 refId 定位 IntermediateStore 中保存的完整结果。
 */
public class RecallResultSkill implements Skill {
    private static final Logger log = LoggerFactory.getLogger(RecallResultSkill.class);

    private static final String NAME = "recall_result";
    private static final String DESCRIPTION =
        "Recall a previously folded tool result by its refId. " +
        "Use when a past tool result was replaced by a folded stub (marked _folded=true) " +
        "and you need the full original content.";

    /**
     * May be null; this is only checked inside execute, so construction never fails and each call
     * reports the store as unavailable instead.
     */
    private final IntermediateStore intermediateStore;

    public RecallResultSkill(IntermediateStore intermediateStore) {
        this.intermediateStore = intermediateStore;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[] {
            SkillParameter.string("refId",
                "The refId from the folded stub (e.g., \"folded-result-1722400000000.json\")",
                true)
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // A null args map or a missing key falls back to null, which the blank check below turns
        // into the missing-parameter failure.
        String refId = SkillArgUtils.asString(args != null ? args.get("refId") : null, null);
        if (refId == null || refId.isBlank()) {
            return SkillResult.failure("Missing required parameter: refId");
        }

        // 安全检查: 防止路径穿越，refId 只能是普通文件名
        if (refId.contains("/") || refId.contains("\\") || refId.contains("..")) {
            // For example "folded-result-1.json" passes, while "dir/a.json", "..\\a" and even
            // "a..json" (because of the ".." substring) are rejected.
            return SkillResult.failure("Invalid refId: must be a plain filename");
        }

        // The session id is half of the store lookup key, so recall needs a context that carries
        // one.
        String sessionId = context != null ? context.getSessionId() : null;
        if (sessionId == null || sessionId.isBlank()) {
            return SkillResult.failure("No session context available for recall");
        }

        if (intermediateStore == null) {
            return SkillResult.failure("IntermediateStore unavailable");
        }

        // 读取抛异常或结果不存在(返回 null)时，都返回同一条「中间内容已不可用」提示
        Map<String, Object> wrapper;
        try {
            wrapper = intermediateStore.loadIntermediate(sessionId, refId);
        } catch (Exception e) {
            log.warn("[recall_result] 回取折叠结果失败 refId={}: {}", refId, e.toString());
            return SkillResult.failure(friendlyUnavailable());
        }

        if (wrapper == null) {
            return SkillResult.failure(friendlyUnavailable());
        }

        // LinkedHashMap keeps _recalled, refId and result in this order in the returned payload.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("_recalled", true);
        data.put("refId", refId);
        // 实际数据可能在 'data' key 下，否则直接使用整个 wrapper
        Object original = wrapper.containsKey("data") ? wrapper.get("data") : wrapper;
        // A wrapper like {data: [rows], meta: ...} yields just [rows]. A wrapper with no data key
        // is returned whole, and a data key mapped to null yields a null result.
        data.put("result", original);

        return SkillResult.success("Recalled folded result " + refId, data);
    }

    /** 统一的「中间内容不可回取」话术，同时指引模型不要重复 recall，改为重新执行产出该结果的查询。 */
    private static String friendlyUnavailable() {
        return "该折叠结果的中间内容已不可用（会话清理或重启后未持久化）。"
                + "请不要重复 recall 同一 refId——改为重新执行产生该结果的原始查询/工具调用获取数据。";
    }
}
