/*
 * Maps a contract or guard block code, the tool name and an optional forbidden deliverable type to
 * a Translation holding a Chinese user message, a severity and whether the contract did the
 * blocking. It keeps no state, and callers use only the static translate method.
 */
package com.mivelor.server.agent.core.runtime;

/**
 * 将合同/守卫的 blockCode 翻译为用户友好文案。
 *
 * <p>{@link Translation#blockedByContract} 标记该操作是否被合同主动阻断。
 */
public final class BlockCodeTranslator {

    private BlockCodeTranslator() {
    }

    public enum Severity {INFO, WARNING, ERROR}

    public record Translation(String blockCode, String userMessage, Severity severity, boolean blockedByContract) {
    }

    public static Translation translate(String blockCode, String toolName, String forbiddenDeliverableType) {
        // A null or whitespace-only code becomes empty and is reported as "unknown" with
        // blockedByContract false. Every non-empty code, including codes not listed below, yields
        // blockedByContract true.
        String code = blockCode == null ? "" : blockCode.trim();
        if (code.isEmpty()) {
            return new Translation("unknown", "未授权操作", Severity.WARNING, false);
        }
        // A null or blank tool name is replaced by a generic placeholder, so no message ever
        // prints "null".
        String name = (toolName == null || toolName.isBlank()) ? "该工具" : toolName;
        return switch (code) {
            case "CONTRACT_CAPABILITY_NOT_ALLOWED" -> new Translation(code,
                    "当前任务合同未授权使用「" + name + "」,已阻止执行。可在计划编辑中扩大授权范围。",
                    Severity.WARNING, true);
            case "CONTRACT_TOOL_NOT_ALLOWED" -> new Translation(code,
                    "「" + name + "」不在本次任务合同允许的工具范围内,已阻止执行。",
                    Severity.WARNING, true);
            case "CONTRACT_FORBIDDEN_DELIVERABLE" -> {
                String forbidden = (forbiddenDeliverableType == null || forbiddenDeliverableType.isBlank())
                        ? "该类型" : forbiddenDeliverableType;
                yield new Translation(code,
                        "本次任务合同禁止产出「" + forbidden + "」交付物,已阻止「" + name + "」。",
                        Severity.WARNING, true);
            }
            case "CONTRACT_REQUIREMENTS_UNMET" -> new Translation(code,
                    "完成条件尚未满足,请继续执行剩余步骤。", Severity.WARNING, true);
            // Unlisted codes still count as contract blocks, and the raw trimmed code is echoed at
            // the end of the message.
            default -> new Translation(code, "操作被合同阻断: " + code, Severity.WARNING, true);
        };
    }
}
