/*
 * Decides how many calls of a given tool may run at once. The constructor seeds a table of named
 * tools with fixed limits. getMaxConcurrency returns the table entry when there is one; otherwise
 * it guesses from substrings of the name, trying read-only, then write, then expensive patterns,
 * before falling back to the constructor's default. isParallelSafe turns the limit into a yes/no,
 * and setToolConcurrency changes entries at runtime in the concurrent map.
 */
package com.mivelor.server.agent.core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 工具并发策略
 *
 * 控制工具的并发调用行为：
 * - 只读工具可并发
 * - 写入工具串行
 * - 根据工具特性设置并发上限
 *
 */
public class ConcurrencyPolicy {

    /** 默认只读工具集合 */
    private static final Set<String> READ_ONLY_TOOLS = Set.of(
        "listTables", "getMultiTableSchema", "getTablePartitions",
        "getTableStatistics", "searchSqlKnowledge", "listFiles",
        "readFile", "getFileInfo"
    );

    /** 默认写入工具集合（需要串行化） */
    private static final Set<String> WRITE_TOOLS = Set.of(
        "saveReport", "generateChart", "deleteFile", "writeFile",
        "createTable", "dropTable"
    );

    /**
     * 动作敏感工具 — 是否可安全并发取决于本次调用的具体 args，静态默认值给出乐观并发。
     */
    private static final Set<String> ACTION_AWARE_TOOLS = Set.of(
        "executeQuery", "executeSqlSnippet"
    );

    /** ACTION_AWARE_TOOLS 的乐观默认并发 */
    private static final int ACTION_AWARE_OPTIMISTIC_CONCURRENCY = 8;

    /** 默认耗时工具集合 */
    private static final Set<String> EXPENSIVE_TOOLS = Set.of(
        "generateChart", "saveReport", "getMultiTableSchema"
    );

    /** 工具到并发上限的映射 */
    private final Map<String, Integer> toolConcurrencyMap = new ConcurrentHashMap<>();

    /** 默认并发上限 */
    private final int defaultMaxConcurrency;

    /**
     * The default is not validated; it is returned only for names that match no table entry and no
     * pattern.
     */
    public ConcurrencyPolicy(int defaultMaxConcurrency) {
        this.defaultMaxConcurrency = defaultMaxConcurrency;
        initializeDefaultPolicies();
    }

    /**
     * 初始化默认策略
     */
    private void initializeDefaultPolicies() {
        // 只读工具：较高并发
        for (String tool : READ_ONLY_TOOLS) {
            toolConcurrencyMap.put(tool, 5);
        }

        // 写入工具：串行
        for (String tool : WRITE_TOOLS) {
            // Loop order matters: later loops overwrite earlier entries, and the expensive loop
            // skips names already present.
            toolConcurrencyMap.put(tool, 1);
        }

        // 动作敏感工具 — 乐观默认值
        for (String tool : ACTION_AWARE_TOOLS) {
            toolConcurrencyMap.put(tool, ACTION_AWARE_OPTIMISTIC_CONCURRENCY);
        }

        // 高开销工具：中等并发
        for (String tool : EXPENSIVE_TOOLS) {
            // With these sets every expensive name is already present, so this loop adds nothing:
            // generateChart and saveReport keep 1, and getMultiTableSchema keeps 5.
            if (!toolConcurrencyMap.containsKey(tool)) {
                toolConcurrencyMap.put(tool, 2);
            }
        }
    }

    /**
     * 获取工具的最大并发数
     *
     * @param toolName 工具名称
     * @param context  Agent 上下文（可用于动态调整）
     * @return 最大并发数
     */
    public int getMaxConcurrency(String toolName, AgentContext context) {
        // 首先检查显式配置
        Integer configured = toolConcurrencyMap.get(toolName);
        // A table entry wins over the name patterns, which is how executeQuery gets 8 although
        // "execute" would class it as a write. ConcurrentHashMap rejects null keys, so a null name
        // throws NullPointerException at the lookup above.
        if (configured != null) {
            return configured;
        }

        // 根据工具类型推断
        if (isReadOnlyTool(toolName)) {
            // The substring match is case-sensitive and runs first: "readConfig" gives 5, and so
            // does "getAndSave" rather than 1, while "ReadConfig" falls through.
            return 5; // 只读工具允许较高并发
        }

        if (isWriteTool(toolName)) {
            return 1; // 写入工具串行
        }

        // Any name containing "execute" has already returned 1, so this branch is reached only
        // through "generate" or "multi"; for example, "generateSummary" gives 2.
        if (isExpensiveTool(toolName)) {
            return 2; // 高开销工具限制并发
        }

        // 默认使用配置的值
        return defaultMaxConcurrency;
    }

    /**
     * 检查工具是否可以并行执行
     *
     * @param toolName 工具名称
     * @return true 表示可以并行
     */
    public boolean isParallelSafe(String toolName) {
        // A limit of exactly 1 means serial. The context is passed as null because
        // getMaxConcurrency never reads it.
        return getMaxConcurrency(toolName, null) > 1;
    }

    /**
     * 检查是否为只读工具
     */
    private boolean isReadOnlyTool(String toolName) {
        return toolName != null && (
            toolName.contains("get") ||
            toolName.contains("list") ||
            toolName.contains("search") ||
            toolName.contains("read")
        );
    }

    /**
     * 检查是否为写入工具
     */
    private boolean isWriteTool(String toolName) {
        return toolName != null && (
            toolName.contains("execute") ||
            toolName.contains("save") ||
            toolName.contains("create") ||
            toolName.contains("delete") ||
            toolName.contains("write") ||
            toolName.contains("add") ||
            toolName.contains("drop")
        );
    }

    /**
     * 检查是否为高开销工具
     */
    private boolean isExpensiveTool(String toolName) {
        return toolName != null && (
            toolName.contains("execute") ||
            toolName.contains("generate") ||
            toolName.contains("multi")
        );
    }

    /**
     * 动态设置工具并发上限
     *
     * @param toolName       工具名称
     * @param maxConcurrency 最大并发数
     */
    public void setToolConcurrency(String toolName, int maxConcurrency) {
        // Rejects limits below 1 and replaces any seeded or earlier value, so it can also make a
        // write tool parallel.
        if (maxConcurrency < 1) {
            throw new IllegalArgumentException("并发数必须 >= 1");
        }
        toolConcurrencyMap.put(toolName, maxConcurrency);
    }

    /**
     * 获取当前的策略配置（只读）
     */
    public Map<String, Integer> getAllPolicies() {
        // Returns an immutable copy, so later changes are not reflected in it.
        return Map.copyOf(toolConcurrencyMap);
    }

    /**
     * 获取默认并发上限
     */
    public int getDefaultMaxConcurrency() {
        return defaultMaxConcurrency;
    }
}
