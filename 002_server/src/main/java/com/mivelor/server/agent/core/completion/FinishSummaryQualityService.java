/*
 * Checks the quality of a finish action's summary and limits its length, in two separate steps.
 * ensureSummaryArgs works on the action's args: when there is no non-blank finalAnswer and the
 * summary is missing or weak, it writes in a deterministic summary from FinishSummarizer.
 * enforceLengthCap works on the parsed result map and cuts finalAnswer, summary and result to
 * HARD_CAP code points through FinishSummaryTruncator. It then records truncation metadata in that
 * map. Both methods read args.finalAnswer to decide whether a full answer is present.
 */
package com.mivelor.server.agent.core.completion;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.skills.FinishSummaryTruncator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * finish 摘要质量守护（弱摘要兜底 / 长度截断）。
 *
 * <p>职责：当 {@code finish.summary} 为空或为泛化的弱摘要时，根据本轮事实填入确定性总结；
 * 当摘要超出硬上限时做 codepoint 级截断。
 *
 * <ul>
 *   <li>截断口径统一委托给 {@link FinishSummaryTruncator}；</li>
 *   <li>弱摘要判定只基于"摘要文本本身是不是泛化标签"。</li>
 * </ul>
 *
 * <p>截断后把
 * {@code summaryTruncated=true} / {@code summaryTruncatedHardCap} /
 * {@code summaryOriginalCodepoints} / {@code summaryTruncatedCodepoints} 写入 result。</p>
 */
@Component
public class FinishSummaryQualityService {
    private static final Logger log = LoggerFactory.getLogger(FinishSummaryQualityService.class);
    /** 终稿摘要硬上限（codepoint） */
    private static final int HARD_CAP = 2000;
    /**
     * Matched only as whole strings after trim and lowercasing, so "  Done " is weak but "done."
     * or "任务已完成" is not.
     */
    private static final Set<String> WEAK_SUMMARY_TOKENS = Set.of(
            "任务完成", "完成任务", "已完成", "done", "ok", "完成"
    );
    private final FinishSummarizer finishSummarizer;

    public FinishSummaryQualityService(FinishSummarizer finishSummarizer) {
        this.finishSummarizer = finishSummarizer;
    }

    /**
     * 判定摘要是否属于"泛化/过弱"文本（null、空白或命中弱摘要词表）。
     */
    public boolean isWeak(String summary) {
        if (summary == null) {
            return true;
        }
        // Example: " OK " becomes "ok", which is in the token set, so it counts as weak. A string
        // of only whitespace trims to empty and is weak as well.
        String normalized = summary.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return true;
        }
        return WEAK_SUMMARY_TOKENS.contains(normalized);
    }

    /**
     * 摘要兜底：当 args.finalAnswer 空白、且 args.summary 为空或为弱摘要时，
     * 根据 context + 本轮 steps 构造确定性总结注入 args.summary。
     */
    public void ensureSummaryArgs(AgentAction action,
                                  AgentContext context,
                                  List<? extends AgentStep> steps) {
        // Only actions whose tool is exactly "finish" are touched; a null action is ignored.
        if (action == null || !"finish".equals(action.getTool())) {
            return;
        }
        Map<String, Object> args = action.getArgs();
        // A non-blank String finalAnswer counts as a full answer, and the summary is left as it is
        // even if weak or missing.
        if (args != null && args.get("finalAnswer") instanceof String answer && !answer.isBlank()) {
            return;
        }
        boolean shouldPopulateDeterministicSummary = false;
        // Null args get a fresh map attached to the action, and a summary is always generated for
        // it.
        if (args == null) {
            args = new LinkedHashMap<>();
            action.setArgs(args);
            shouldPopulateDeterministicSummary = true;
        }
        if (!shouldPopulateDeterministicSummary) {
            Object summaryObj = args.get("summary");
            // An existing summary is kept only if it is a String that is neither blank nor weak;
            // non-String values are overwritten.
            if (summaryObj instanceof String summary && !summary.isBlank() && !isWeak(summary)) {
                return;
            }
            shouldPopulateDeterministicSummary = true;
        }
        if (!shouldPopulateDeterministicSummary) {
            return;
        }
        // Any args map that is not a LinkedHashMap is replaced on the action by a LinkedHashMap
        // copy, so the summary is written to that copy and not the original map.
        if (!(args instanceof LinkedHashMap)) {
            args = new LinkedHashMap<>(args);
            action.setArgs(args);
        }
        // With a null context the goal passed in is null as well; context and steps go to the
        // summarizer unchanged.
        String deterministicSummary = finishSummarizer.buildDeterministicFinishSummary(
                context != null ? context.getGoal() : null, context, steps);
        args.put("summary", deterministicSummary);
    }

    /**
     * 终稿硬上限强制执行：对 result 中的 {@code finalAnswer} / {@code summary} / {@code result} 做截断。
     *
     * <p>当 action.args.finalAnswer 非空白时视为全文答案，{@code finalAnswer} 与 {@code result} 不截断；
     * {@code summary} 始终截断。</p>
     *
     * @param action  当前 action（用于判定是否为全文答案）
     * @param result  解析产物 result map
     * @return        截断后（若需要）的 result map；原 map 为 LinkedHashMap 时原地改写，否则为副本
     */
    public Map<String, Object> enforceLengthCap(AgentAction action, Map<String, Object> result) {
        if (result == null) {
            return result;
        }
        // Full-answer detection reads the action's args, not the result map, so it matches the
        // check in ensureSummaryArgs.
        boolean fullAnswer = action != null
                && action.getArgs() != null
                && (action.getArgs().get("finalAnswer") instanceof String fa && !fa.isBlank());
        // A LinkedHashMap result is edited in place; any other map type is copied, so callers must
        // use the return value.
        Map<String, Object> mutable = result instanceof LinkedHashMap ? result : new LinkedHashMap<>(result);
        boolean truncated = false;
        // -1 marks "not measured", and the later > 0 checks keep these keys out of the result in
        // that case.
        int origLen = -1;
        int newLen = -1;
        // 1) finalAnswer（全文答案例外不截断）
        Object finalAnswerObj = mutable.get("finalAnswer");
        // Example: with no full answer and a 2500-code-point finalAnswer, exceeds is true and
        // origLen becomes 2500. newLen is then the code-point length of whatever truncate returns.
        if (!fullAnswer && finalAnswerObj instanceof String fa
                && FinishSummaryTruncator.exceeds(fa, HARD_CAP)) {
            origLen = fa.codePointCount(0, fa.length());
            String truncatedFa = FinishSummaryTruncator.truncate(fa, HARD_CAP);
            mutable.put("finalAnswer", truncatedFa);
            newLen = truncatedFa.codePointCount(0, truncatedFa.length());
            truncated = true;
        }
        // 2) summary（始终截断）
        Object summaryObj = mutable.get("summary");
        if (summaryObj instanceof String sm
                && FinishSummaryTruncator.exceeds(sm, HARD_CAP)) {
            int smOrig = sm.codePointCount(0, sm.length());
            String truncatedSm = FinishSummaryTruncator.truncate(sm, HARD_CAP);
            mutable.put("summary", truncatedSm);
            // Lengths are logged and stored for only one field: finalAnswer if it was cut,
            // otherwise summary.
            if (origLen < 0) {
                origLen = smOrig;
                newLen = truncatedSm.codePointCount(0, truncatedSm.length());
            }
            truncated = true;
        }
        // 3) result（有全文答案时不截断）
        Object resultStrObj = mutable.get("result");
        if (!fullAnswer && resultStrObj instanceof String rs
                && FinishSummaryTruncator.exceeds(rs, HARD_CAP)) {
            // No lengths are recorded for result. If it is the only field cut, origLen and newLen
            // stay -1 and only the two flag keys are written.
            mutable.put("result", FinishSummaryTruncator.truncate(rs, HARD_CAP));
            truncated = true;
        }
        if (truncated) {
            log.warn("[FinishSummaryQualityService] finish summary truncated: origCodepoints={}, newCodepoints={}, hardCap={}",
                    origLen, newLen, HARD_CAP);
            // 标记本轮摘要被截断过
            mutable.put("summaryTruncated", true);
            // Written on every truncation, including when only finalAnswer or result was cut,
            // despite the key's name.
            mutable.put("summaryTruncatedHardCap", HARD_CAP);
            if (origLen > 0) {
                mutable.put("summaryOriginalCodepoints", origLen);
            }
            if (newLen > 0) {
                mutable.put("summaryTruncatedCodepoints", newLen);
            }
        }
        return mutable;
    }
}
