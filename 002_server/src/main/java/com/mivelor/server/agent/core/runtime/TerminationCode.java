/*
 * Decodes the agent runtime's string termination codes into a typed enum and sorts each constant
 * into an outcome category. fromStringCode checks for a null or blank code first. It then picks
 * one of two exact-match tables based on the success flag. Failure codes that no table matches go
 * to resolveByPrefix for prefix and keyword matching. The isSuccess, isUserInitiated, isBlocked
 * and isError predicates are plain membership tests on the constant. Some constants, such as
 * RUNTIME_INTERRUPTED and PAUSED_FOR_PLAN_EDIT, satisfy none of them, so callers must handle that
 * fall-through themselves.
 */
package com.mivelor.server.agent.core.runtime;

/**
 * Agent Runtime 执行终止代码枚举。
 *
 * <p>将英文字符串终止码收敛为强类型枚举，提供：
 * <ul>
 *   <li>英文字符串 → 枚举转换</li>
 *   <li>按成功 / 阻断 / 错误 / 用户发起分类的判定方法</li>
 * </ul>
 *
 * <p>消费端可通过 {@link #fromStringCode(String, boolean)} 解码后再做分支处理。
 */
public enum TerminationCode {

    // —— 成功类 ——
    /** 模型给出 end_turn 正常收尾 */
    NATURAL_COMPLETION,
    /** 直答 skill 收尾成功 */
    DIRECT_SKILL_COMPLETE,
    /** 仅对话收尾成功 */
    CHAT_ONLY_COMPLETE,

    // —— 阻断类（非程序异常，用户需介入） ——
    /** 模型多轮未给出结束信号后强制终止 */
    COMPLETION_GUARD_BLOCKED,
    /** SQL 安全校验拦截 */
    SQL_SAFETY_BLOCKED,
    /** 敏感操作被用户拒绝（如确认弹窗） */
    CONFIRMATION_REJECTED,
    /** finish 循环被守护连续拦截后强制终止 */
    CONTRACT_GUARD_BLOCKED,

    // —— 错误类 ——
    /** 工具执行失败且未恢复 */
    TOOL_ERROR_UNRECOVERED,
    /** LLM 调用失败 */
    LLM_ERROR,
    /** LLM stop_reason = max_tokens */
    STOP_REASON_MAX_TOKENS,
    /** 主循环达最大迭代轮次上限 */
    MAX_ITERATIONS_REACHED,
    /** 执行预算耗尽（墙钟时间、工具调用频率、循环 / 无进展检测、异步查询超时、完成策略重试耗尽等统一归并）*/
    EXECUTION_BUDGET_EXHAUSTED,
    /** 工具派发不一致（内部协议异常） */
    DISPATCHER_ERROR,
    /** 前序任务收尾等待超时，强制收尾 */
    TEARDOWN_FORCE_CLOSED,

    // —— 人为干预类 ——
    /** 运行被中断 */
    RUNTIME_INTERRUPTED,
    /** 用户显式取消 */
    USER_INTERRUPTED,
    /** 用户删除会话中止 */
    USER_DELETED_SESSION,
    /** SSE 客户端断开 */
    SSE_DISCONNECTED,
    /** 计划编辑暂停（人工介入待恢复） */
    PAUSED_FOR_PLAN_EDIT,

    // —— 未知 / 兜底 ——
    UNKNOWN;

    /**
     * 将英文字符串码映射到枚举。
     *
     * <p>null / 空白码及未识别码一律落 {@link #UNKNOWN}。
     *
     * @param stringCode   字符串码（允许 null / 空字符串 / 任意未知码）
     * @param success      是否成功；成功时用于区分 NATURAL_COMPLETION /
     *                     DIRECT_SKILL_COMPLETE / CHAT_ONLY_COMPLETE 的归属
     */
    public static TerminationCode fromStringCode(String stringCode, boolean success) {
        // The blank check runs before the success flag is read, so a successful run with a null or
        // blank code still decodes to UNKNOWN, not NATURAL_COMPLETION.
        if (stringCode == null || stringCode.isBlank()) {
            return UNKNOWN;
        }
        // The success flag chooses the table, so one string can decode two ways. For example,
        // "loop_detected" with success true gives NATURAL_COMPLETION, while with success false it
        // gives EXECUTION_BUDGET_EXHAUSTED.
        if (success) {
            return switch (stringCode) {
                case "end_turn" -> NATURAL_COMPLETION;
                case "direct_skill_complete" -> DIRECT_SKILL_COMPLETE;
                case "chat_only_complete" -> CHAT_ONLY_COMPLETE;
                // Any other code on a successful run is treated as a natural completion, never as
                // UNKNOWN.
                default -> NATURAL_COMPLETION;
            };
        }
        // Several budget and detection codes collapse into EXECUTION_BUDGET_EXHAUSTED, and
        // input_context_exhausted is counted as an LLM error.
        return switch (stringCode) {
            case "user_aborted" -> USER_INTERRUPTED;
            case "runtime_interrupted" -> RUNTIME_INTERRUPTED;
            case "client_disconnected" -> SSE_DISCONNECTED;
            case "paused_for_plan_edit" -> PAUSED_FOR_PLAN_EDIT;
            case "end_turn_reminder_exhausted" -> COMPLETION_GUARD_BLOCKED;
            case "finish_loop_aborted" -> CONTRACT_GUARD_BLOCKED;
            case "max_turns_exhausted" -> MAX_ITERATIONS_REACHED;
            case "wall_clock_exhausted" -> EXECUTION_BUDGET_EXHAUSTED;
            case "tool_frequency_exhausted" -> EXECUTION_BUDGET_EXHAUSTED;
            case "loop_detected" -> EXECUTION_BUDGET_EXHAUSTED;
            case "no_progress_detected" -> EXECUTION_BUDGET_EXHAUSTED;
            case "async_query_timeout" -> EXECUTION_BUDGET_EXHAUSTED;
            case "finish_policy_exhausted" -> EXECUTION_BUDGET_EXHAUSTED;
            case "input_context_exhausted" -> LLM_ERROR;
            case "dispatcher_size_mismatch" -> DISPATCHER_ERROR;
            case "teardown_wait_timeout" -> TEARDOWN_FORCE_CLOSED;
            case "agent_runtime_unknown", "runtime_result_null" -> UNKNOWN;
            // Codes with no exact match fall through to prefix resolution, which returns UNKNOWN
            // when nothing matches.
            default -> resolveByPrefix(stringCode);
        };
    }

    /**
     * 解析前缀类字符串码（如 {@code stop_reason_xxx}、{@code agent_runtime_exception:yyy}）。
     */
    private static TerminationCode resolveByPrefix(String code) {
        // The exact max_tokens match must come before the generic stop_reason_ prefix check,
        // otherwise it would be classified as LLM_ERROR.
        if ("stop_reason_max_tokens".equals(code)) {
            return STOP_REASON_MAX_TOKENS;
        }
        if (code.startsWith("stop_reason_")) {
            return LLM_ERROR;
        }
        if (code.startsWith("agent_runtime_exception")) {
            // The keyword scan is case-insensitive plain substring matching. For example,
            // "agent_runtime_exception: HTTP 429" contains "http 4" and gives LLM_ERROR. Words
            // that merely contain a keyword, such as "generate" containing "rate", also match. An
            // exception text with no keyword, such as ":NullPointer", gives
            // TOOL_ERROR_UNRECOVERED.
            String lower = code.toLowerCase();
            if (lower.contains("context") || lower.contains("token") || lower.contains("http 4")
                    || lower.contains("http 5") || lower.contains("rate") || lower.contains("limit")
                    || lower.contains("llm") || lower.contains("超出") || lower.contains("频率") || lower.contains("上下文")) {
                return LLM_ERROR;
            }
            return TOOL_ERROR_UNRECOVERED;
        }
        if (code.startsWith("not_ready:")) {
            return LLM_ERROR;
        }
        if (code.startsWith("sql_safety_")) {
            return SQL_SAFETY_BLOCKED;
        }
        if (code.startsWith("confirmation_rejected")) {
            return CONFIRMATION_REJECTED;
        }
        // Unmatched failure codes end up here.
        return UNKNOWN;
    }

    /** 是否成功完成 */
    public boolean isSuccess() {
        return this == NATURAL_COMPLETION
            || this == DIRECT_SKILL_COMPLETE
            || this == CHAT_ONLY_COMPLETE;
    }

    /** 是否人为协作干预（区分自动失败 vs 用户终止） */
    public boolean isUserInitiated() {
        return this == USER_INTERRUPTED || this == USER_DELETED_SESSION;
    }

    /** 是否阻断类（守护拦截 / 安全拦截 / 用户拒绝） */
    public boolean isBlocked() {
        return this == COMPLETION_GUARD_BLOCKED
            || this == SQL_SAFETY_BLOCKED
            || this == CONFIRMATION_REJECTED
            || this == CONTRACT_GUARD_BLOCKED;
    }

    /** 是否错误类（区别于人为干预 / 成功类） */
    public boolean isError() {
        // UNKNOWN counts as an error, so a null, blank or unrecognised code on a failed run is
        // reported as an error.
        return this == TOOL_ERROR_UNRECOVERED
            || this == LLM_ERROR
            || this == STOP_REASON_MAX_TOKENS
            || this == MAX_ITERATIONS_REACHED
            || this == EXECUTION_BUDGET_EXHAUSTED
            || this == DISPATCHER_ERROR
            || this == UNKNOWN;
    }
}
