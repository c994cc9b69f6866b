/*
 * Converts a raw termination or error code, plus optional raw error text, into a Translation
 * record. The record carries a stable code, a Chinese user message, a run state and a severity.
 * translate first resolves exact codes through a switch. It then hands any other non-empty code to
 * translatePrefixed, which handles the stop_reason_, agent_runtime_exception and not_ready:
 * prefixes in that order. Otherwise translatePrefixed falls back to the raw error text and finally
 * to the code itself. When LlmFriendlyError.friendlyIfRawHttpError returns a non-null text, that
 * text replaces the raw detail. All members are static and hold no shared state.
 */
package com.mivelor.server.agent.core.runtime;

import com.mivelor.server.agent.llm.LlmFriendlyError;

/**
 * 终止原因 → 中文文案的映射。
 * 终止路径 (正常收尾 / 异常抛出 / 用户中断 / 预算耗尽) 走此处拿到一致的
 * {@code terminationCode + userMessage + runState}，前端 / 调试页面按 code 分类渲染。
 *
 * <p>设计原则：
 * <ul>
 *   <li>code 是稳定英文枚举，业务判定 / 前端 switch 用它</li>
 *   <li>userMessage 是本地化中文，前端不再各自映射</li>
 *   <li>异常兜底：未知 code 回退展示原始错误或 code 本身，空 code 统一「执行失败」</li>
 * </ul>
 */
public final class TerminationCodeTranslator {

    /**
     * The private constructor prevents instantiation, since the class is only a holder for static
     * methods.
     */
    private TerminationCodeTranslator() {
    }

    /** 终止结果级别：用于前端配色 (info / warning / error)。 */
    public enum Severity { INFO, WARNING, ERROR }

    /**
     * 一条终止翻译结果。
     *
     * @param terminationCode 稳定英文枚举，便于业务 switch / 日志统计 / 前端条件渲染
     * @param userMessage     服务端本地化中文文案，前端直接展示
     * @param runState        运行态，供前端横幅 / 调试页面分类
     * @param severity        渲染级别 (info / warning / error)
     */
    public record Translation(String terminationCode, String userMessage, String runState, Severity severity) {
        /** 是否用户主动中断。 */
        public boolean isUserInitiated() {
            // Only the literal "user_aborted" counts as user-initiated. Other cancelled outcomes
            // such as client_disconnected or runtime_interrupted return false.
            return "user_aborted".equals(terminationCode);
        }
    }

    /**
     * 将原始 {@code (code, 可选 rawError)} 翻译为统一的 {@link Translation}。
     *
     * <p>优先级：
     * <ol>
     *   <li>已知 code（user_aborted / 预算耗尽 / 守护拦截 等）按 code 直接命中</li>
     *   <li>前缀类 code（stop_reason_* / agent_runtime_exception / not_ready:）按前缀处理，
     *       agent_runtime_exception 优先取 code 中的 detail，缺失时回退 rawError</li>
     *   <li>兜底：有 rawError 时展示 rawError，否则直接展示 code</li>
     * </ol>
     *
     * @param code     原始 termination/error code，null/空串按 unknown 处理
     * @param rawError 原始错误信息，可空
     */
    public static Translation translate(String code, String rawError) {
        // Trimming means " user_aborted " still hits its case, and every returned Translation
        // carries the trimmed code.
        String c = code == null ? "" : code.trim();
        if (c.isEmpty()) {
            // A null or blank code reports the code "unknown" rather than echoing an empty string.
            return new Translation("unknown", "执行失败", "failed", Severity.ERROR);
        }

        // Budget and guard exhaustion codes map to run state stopped_early with WARNING severity.
        // Interruptions map to cancelled, and internal faults map to failed with ERROR severity.
        return switch (c) {
            case "user_aborted" -> new Translation("user_aborted", "已取消本次任务", "cancelled", Severity.INFO);
            case "runtime_interrupted" -> new Translation("runtime_interrupted", "运行被中断，本次任务已停止，可继续恢复", "cancelled", Severity.WARNING);
            // This exact case wins over the stop_reason_ prefix branch, so the protocol error gets
            // its own message instead of the generic "unexpected stop reason" text.
            case "stop_reason_protocol_error" -> new Translation("stop_reason_protocol_error", "LLM 响应协议异常，本次任务已停止", "failed", Severity.ERROR);
            case "client_disconnected" -> new Translation("client_disconnected", "客户端断开连接，本次任务已停止", "cancelled", Severity.INFO);
            case "paused_for_plan_edit" -> new Translation("paused_for_plan_edit", "已暂停等待计划编辑", "paused_for_plan_edit", Severity.INFO);
            case "end_turn_reminder_exhausted" -> new Translation("end_turn_reminder_exhausted", "模型多轮未给出结束信号，已强制终止本次任务（可继续追问以恢复）", "stopped_early", Severity.WARNING);
            case "max_turns_exhausted" -> new Translation("max_turns_exhausted", "已达到最大执行轮次上限，已基于现有信息给出阶段性结论", "stopped_early", Severity.WARNING);
            case "wall_clock_exhausted" -> new Translation("wall_clock_exhausted", "已达到最大执行时长上限，已基于现有信息给出阶段性结论", "stopped_early", Severity.WARNING);
            case "teardown_wait_timeout" -> new Translation("teardown_wait_timeout", "前序任务尾清超时，本次续跑已强制收尾（会话状态已持久化，可重试恢复）", "stopped_early", Severity.WARNING);
            case "loop_detected" -> new Translation("loop_detected", "检测到重复操作无新进展，已提前收尾并给出阶段性结论", "stopped_early", Severity.WARNING);
            case "no_progress_detected" -> new Translation("no_progress_detected", "检测到多轮无新进展，已提前收尾并给出阶段性结论", "stopped_early", Severity.WARNING);
            case "tool_frequency_exhausted" -> new Translation("tool_frequency_exhausted", "检测到工具调用频率异常，已提前收尾并给出阶段性结论", "stopped_early", Severity.WARNING);
            case "async_query_timeout" -> new Translation("async_query_timeout", "异步查询等待超时，已基于已有结果给出阶段性结论", "stopped_early", Severity.WARNING);
            case "finish_policy_exhausted" -> new Translation("finish_policy_exhausted", "完成策略重试耗尽，已基于现有信息给出阶段性结论", "stopped_early", Severity.WARNING);
            case "finish_loop_aborted" -> new Translation("finish_loop_aborted", "检测到 finish 循环阻断（连续 3 轮被守护拦截），已强制终止以避免轮次浪费", "stopped_early", Severity.WARNING);
            case "dispatcher_size_mismatch" -> new Translation("dispatcher_size_mismatch", "工具派发结果数量不一致（内部协议异常，已记录日志）", "failed", Severity.ERROR);
            case "agent_runtime_unknown" -> new Translation("agent_runtime_unknown", "Agent Runtime 未知异常", "failed", Severity.ERROR);
            case "runtime_result_null" -> new Translation("runtime_result_null", "Agent Runtime 未返回结果", "failed", Severity.ERROR);
            default -> translatePrefixed(c, rawError);
        };
    }

    /** 处理带参数或前缀的 code（stop_reason_xxx / agent_runtime_exception:... / not_ready:...）。 */
    private static Translation translatePrefixed(String code, String rawError) {
        if (code.startsWith("stop_reason_")) {
            // For example, "stop_reason_max_tokens" yields the detail "max_tokens" appended to the
            // message. This translator has no dedicated case for it.
            String detail = code.substring("stop_reason_".length());
            return new Translation(code, "模型返回未预期的停止原因: " + detail, "failed", Severity.ERROR);
        }

        if (code.startsWith("agent_runtime_exception")) {
            int colon = code.indexOf(':');
            // Because the code starts with the prefix, any colon sits after it. For example,
            // "agent_runtime_exception: timeout" gives the detail "timeout", while
            // "agent_runtime_exception:" gives an empty detail and falls back to rawError.
            String detail = colon > 0 ? code.substring(colon + 1).trim() : null;
            if (detail == null || detail.isEmpty()) {
                detail = rawError;
            }
            // When neither the code nor rawError supplies a detail, the generic runtime-exception
            // text is used.
            if (detail == null || detail.isBlank()) {
                return new Translation(code, "Agent Runtime 异常", "failed", Severity.ERROR);
            }
            String friendlyLlm = LlmFriendlyError.friendlyIfRawHttpError(detail);
            // A null result means the detail was not recognised as a raw HTTP error, so the detail
            // itself is used.
            if (friendlyLlm != null) {
                return new Translation(code, friendlyLlm, "failed", Severity.ERROR);
            }
            // 含 CJK 字符的 detail 视为已是中文文案（启发式，非精确语言检测）
            boolean alreadyFriendly = detail.codePoints().anyMatch(cp -> cp >= 0x4E00 && cp <= 0x9FFF);
            String msg = alreadyFriendly ? detail : ("Agent Runtime 异常: " + detail);
            return new Translation(code, msg, "failed", Severity.ERROR);
        }

        if (code.startsWith("not_ready:")) {
            // A bare "not_ready:" has an empty detail and produces the message without a trailing
            // colon.
            String detail = code.substring("not_ready:".length()).trim();
            String msg = detail.isEmpty() ? "Agent Runtime 尚未就绪" : "Agent Runtime 尚未就绪: " + detail;
            return new Translation(code, msg, "failed", Severity.ERROR);
        }

        // Unrecognised codes prefer a non-blank rawError as the message. The code is shown only
        // when rawError is null or blank.
        if (rawError != null && !rawError.isBlank()) {
            // 先检查 rawError 是否为原始 HTTP 响应，若是则提炼；否则原样使用
            String friendlyLlm = LlmFriendlyError.friendlyIfRawHttpError(rawError);
            return new Translation(code, friendlyLlm != null ? friendlyLlm : rawError, "failed", Severity.ERROR);
        }
        return new Translation(code, code, "failed", Severity.ERROR);
    }
}
