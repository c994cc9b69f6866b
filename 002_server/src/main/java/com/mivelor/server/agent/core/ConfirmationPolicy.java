/*
 * Maps the agent's confirmation setting to the permission library's mode of the same name and asks
 * that mode whether an action of a given risk tier needs user confirmation; fromString parses
 * loose user text into a policy.
 */
package com.mivelor.server.agent.core;

import com.aliyun.odps.agentic.permission.PermissionMode;
import com.mivelor.server.agent.core.execution.ActionRiskClassifier;

import java.util.Map;
import java.util.Set;

/**
 * Agent 的确认策略，按同名映射到 {@link PermissionMode}。
 */
public enum ConfirmationPolicy {
    /**
     * The constant names must match PermissionMode constants exactly, since requiresConfirmation
     * looks them up with valueOf(name()).
     */
    ASK,
    AUTO,
    FULL_ACCESS;

    /**
     * 破坏性的 AIGC 子动作。
     */
    private static final java.util.Set<String> DESTRUCTIVE_AIGC_ACTIONS = java.util.Set.of(
            "removeSlide", "removeElement");

    public static boolean isDestructiveAigcAction(Map<String, Object> args) {
        if (args == null) return false;
        Object action = args.get("action");
        // Case-sensitive: {"action": "removeSlide"} is destructive, while "RemoveSlide" or a
        // non-string value is not.
        return action instanceof String s && DESTRUCTIVE_AIGC_ACTIONS.contains(s);
    }

    public boolean requiresConfirmation(ActionRiskClassifier.RiskTier tier) {
        // A null tier needs no confirmation. The switch covers every tier without a default, so a
        // new tier fails to compile until it is mapped.
        if (tier == null) return false;
        PermissionMode.Risk risk = switch (tier) {
            case R0_READONLY -> PermissionMode.Risk.READ_ONLY;
            case R1_LOCAL_WRITE -> PermissionMode.Risk.LOCAL_WRITE;
            case R2_REMOTE_WRITE -> PermissionMode.Risk.REMOTE_WRITE;
            case R3_DESTRUCTIVE -> PermissionMode.Risk.DESTRUCTIVE;
        };
        return PermissionMode.valueOf(name()).requiresConfirmation(risk);
    }

    /**
     * 从宽松字符串形式解析，空值或未识别值回退到 {@link #AUTO}。
     */
    public static ConfirmationPolicy fromString(String value) {
        if (value == null || value.isBlank()) return AUTO;
        // Example: " cautious " trims and uppercases to CAUTIOUS and gives ASK; "full-access"
        // matches nothing and gives AUTO.
        return switch (value.trim().toUpperCase()) {
            case "ASK", "CAUTIOUS" -> ASK;
            case "FULL_ACCESS", "FULLACCESS" -> FULL_ACCESS;
            default -> AUTO;
        };
    }
}
