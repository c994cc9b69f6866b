/*
 * Immutable value holding one turn's tool exposure: tool names, whether finish may be called, a
 * reason tag, a global schema level and per-tool level overrides. The constructors replace null
 * lists, maps and levels with empty or L1_COMPACT defaults and wrap their inputs in unmodifiable
 * views, so the accessors never return null collections. levelFor combines the override map with
 * the global level.
 */
package com.mivelor.server.agent.core.tools;

import com.aliyun.odps.agentic.tool.schema.ToolSchemaLevel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 本轮实际暴露给 LLM 的工具集合（激活决策的输出）。
 *
 * {@code ToolActivationService.activate(context)} 的返回值。{@link #schemaLevel()} 缺省为
 * {@link ToolSchemaLevel#L1_COMPACT}。
 */
public final class ActiveToolSet {

    private final List<String> toolNames;
    private final boolean finishAllowed;
    private final String reason;
    private final ToolSchemaLevel schemaLevel;
    private final Map<String, ToolSchemaLevel> levelOverrides;

    public ActiveToolSet(List<String> toolNames, boolean finishAllowed,
                         String reason, ToolSchemaLevel schemaLevel) {
        // Form for callers with no per-tool levels; every tool then resolves to the global level.
        this(toolNames, finishAllowed, reason, schemaLevel, Collections.emptyMap());
    }

    public ActiveToolSet(List<String> toolNames, boolean finishAllowed,
                         String reason, ToolSchemaLevel schemaLevel,
                         Map<String, ToolSchemaLevel> levelOverrides) {
        // Unmodifiable view over the caller's list: it is wrapped, not copied.
        this.toolNames = toolNames == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(toolNames);
        this.finishAllowed = finishAllowed;
        this.reason = reason;
        // A null level falls back to L1_COMPACT, which also keeps hashCode from dereferencing
        // null.
        this.schemaLevel = schemaLevel == null ? ToolSchemaLevel.L1_COMPACT : schemaLevel;
        this.levelOverrides = levelOverrides == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(levelOverrides);
    }

    /** 暴露给 LLM 的工具名（不可修改） */
    public List<String> toolNames() {
        return toolNames;
    }

    /** 本轮是否允许 LLM 调用 finish */
    public boolean finishAllowed() {
        return finishAllowed;
    }

    /** 激活原因标记 */
    public String reason() {
        return reason;
    }

    /**
     * 本轮全局 Schema 级别（未在 {@link #levelOverrides()} 有条目的工具统一走此级）。
     */
    public ToolSchemaLevel schemaLevel() {
        return schemaLevel;
    }

    /**
     * 按工具的细粒度级别覆盖。
     */
    public Map<String, ToolSchemaLevel> levelOverrides() {
        return levelOverrides;
    }

    /**
     * 读工具的实际级别：优先看 override，fallback 全局 schemaLevel。
     */
    public ToolSchemaLevel levelFor(String toolName) {
        // Example: with overrides {code=L0_MINIMAL} and global L1_COMPACT, "code" gets L0_MINIMAL
        // and every other name gets L1_COMPACT, including names not in toolNames.
        return levelOverrides.getOrDefault(toolName, schemaLevel);
    }

    public int size() {
        return toolNames.size();
    }

    public boolean isEmpty() {
        return toolNames.isEmpty();
    }

    @Override
    public String toString() {
        return "ActiveToolSet{size=" + toolNames.size()
                + ", level=" + schemaLevel
                + ", finish=" + finishAllowed
                + ", reason='" + reason + "'}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ActiveToolSet that)) return false;
        // reason is left out of both equality and hash, so two sets that differ only in their
        // reason tag compare equal.
        return finishAllowed == that.finishAllowed
                && toolNames.equals(that.toolNames)
                && schemaLevel == that.schemaLevel
                && levelOverrides.equals(that.levelOverrides);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, with the usual multiplier of 31, so
        // equal sets hash equally.
        int result = toolNames.hashCode();
        result = 31 * result + (finishAllowed ? 1 : 0);
        result = 31 * result + schemaLevel.hashCode();
        result = 31 * result + levelOverrides.hashCode();
        return result;
    }
}
