/*
 * Turns a user goal and an optional AgentContext into the inputs a routing decision reads. The
 * static from() method takes the plan and the existing-results flag from the context. It then
 * scans the goal with a table-name regex and a business keyword list, and feeds every result into
 * a Builder. The built object holds the builder's table set and attributes map by reference, so
 * calling attribute() after build() also changes maps already handed out.
 */
package com.mivelor.server.agent.core.profile;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentUtils;
import com.mivelor.server.agent.core.ExecutionPlan;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 路由上下文
 *
 * <p>路由决策的输入信息。
 */
public class RoutingContext {

    /** 用户目标（原始 goal） */
    private final String goal;

    /** Agent 上下文 */
    private final AgentContext agentContext;

    /** 执行计划 */
    private final ExecutionPlan plan;

    /** 是否有明确的表名 */
    private final boolean hasExplicitTableName;

    /** 是否有业务意图关键词 */
    private final boolean hasBusinessIntent;

    /** 是否已有查询结果 */
    private final boolean hasExistingQueryResults;

    /** 用户指定的表名（如果有） */
    private final String userSpecifiedTable;

    /** 提取的所有表名 */
    private final Set<String> explicitTableNames;

    /** 附加属性 */
    private final Map<String, Object> attributes;

    // 表名提取模式
    private static final Pattern TABLE_NAME_PATTERN =
            Pattern.compile("(?:(?<![a-zA-Z0-9])table(?![a-zA-Z0-9])|表)\\s*[：:_]?\\s*([a-zA-Z_][a-zA-Z0-9_]*)|" +
                    "(?:from|join)\\s+([a-zA-Z_][a-zA-Z0-9_]*)|" +
                    "([a-zA-Z_][a-zA-Z0-9_]*_table)|" +
                    "(?-i:([a-zA-Z_][a-zA-Z0-9_]*Table))",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Each value is taken from the builder as it stands when build() runs. The collections are not
     * copied here.
     */
    private RoutingContext(Builder builder) {
        this.goal = builder.goal;
        this.agentContext = builder.agentContext;
        this.plan = builder.plan;
        this.hasExplicitTableName = builder.hasExplicitTableName;
        this.hasBusinessIntent = builder.hasBusinessIntent;
        this.hasExistingQueryResults = builder.hasExistingQueryResults;
        this.userSpecifiedTable = builder.userSpecifiedTable;
        this.explicitTableNames = builder.explicitTableNames;
        this.attributes = builder.attributes;
    }

    /**
     * 从 goal 和 AgentContext 构建 RoutingContext
     */
    public static RoutingContext from(String goal, AgentContext context) {
        // With a null context, the plan stays null and hasExistingQueryResults stays false.
        Builder builder = new Builder()
                .goal(goal)
                .agentContext(context);

        // 从 context 中提取信息
        if (context != null) {
            builder.plan(context.getPlan());
            builder.hasExistingQueryResults(hasExistingResults(context));
        }

        // 分析 goal
        if (goal != null && !goal.isBlank()) {
            // Table extraction and the keyword scan run on the text returned by
            // AgentUtils.routingInstructions, while getGoal() still returns the raw goal.
            String instructions = AgentUtils.routingInstructions(goal);
            Set<String> tables = extractTableNames(instructions);
            builder.explicitTableNames(tables);
            builder.hasExplicitTableName(!tables.isEmpty());
            builder.hasBusinessIntent(hasBusinessIntentKeywords(instructions));

            // 仅提取到一个表名时，视为用户指定的表名
            if (tables.size() == 1) {
                builder.userSpecifiedTable(tables.iterator().next());
            }
        }

        return builder.build();
    }

    /**
     * 是否有明确的表名
     * 同时检查 hasExplicitTableName 标志和 userSpecifiedTable
     */
    public boolean hasExplicitTableName() {
        // Also true when a caller sets userSpecifiedTable on the Builder directly without setting
        // the flag.
        return hasExplicitTableName || userSpecifiedTable != null;
    }

    /**
     * 是否有业务意图
     */
    public boolean hasBusinessIntent() {
        return hasBusinessIntent;
    }

    /**
     * 是否已有查询结果
     */
    public boolean hasExistingQueryResults() {
        return hasExistingQueryResults;
    }

    // --- Private Helpers ---

    private static boolean hasExistingResults(AgentContext context) {
        // 检查 previousQueryResults
        Object results = context.get("previousQueryResults");
        // A non-empty list is enough on its own. An empty list, or a value that is not a List,
        // falls through to the lastQuerySuccess check.
        if (results instanceof List<?> list && !list.isEmpty()) {
            return true;
        }

        // 检查 lastQuerySuccess
        Object success = context.get("lastQuerySuccess");
        // Only a Boolean true counts. A missing key or a String "true" yields false.
        return success instanceof Boolean b && b;
    }

    private static Set<String> extractTableNames(String goal) {
        Set<String> tables = new HashSet<>();
        // The pattern has four alternatives, each with one capture group. The first is the word
        // "table" or 表, then an optional ASCII or full-width colon or an underscore, then a name.
        // The second is "from" or "join", then whitespace and a name. The third is a name ending
        // in "_table". The fourth is a name ending in exactly "Table", matched case-sensitively.
        Matcher matcher = TABLE_NAME_PATTERN.matcher(goal);
        while (matcher.find()) {
            // Only the group of the alternative that matched is non-null, so checking every group
            // adds one name per match.
            for (int i = 1; i <= matcher.groupCount(); i++) {
                String group = matcher.group(i);
                if (group != null && !group.isEmpty()) {
                    // Names are lowercased, so "from Orders join user_table" gives {"orders",
                    // "user_table"}, and "salesTable" gives "salestable". A repeated name is
                    // stored once.
                    tables.add(group.toLowerCase());
                }
            }
        }
        return tables;
    }

    private static boolean hasBusinessIntentKeywords(String goal) {
        // Lowercasing matters only for "gmv". The other keywords are Chinese and are matched as
        // plain substrings anywhere in the text.
        String lower = goal.toLowerCase();
        String[] businessKeywords = {
                "gmv", "收入", "营收", "订单", "用户", "转化率", "留存",
                "活跃", "付费", "成本", "利润", "趋势", "对比", "占比",
                "分布", "异常"
        };
        for (String keyword : businessKeywords) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    // --- Getters ---

    public String getGoal() {
        return goal;
    }

    public AgentContext getAgentContext() {
        return agentContext;
    }

    public ExecutionPlan getPlan() {
        return plan;
    }

    public String getUserSpecifiedTable() {
        return userSpecifiedTable;
    }

    public Set<String> getExplicitTableNames() {
        return explicitTableNames;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * RoutingContext 构建器
     */
    public static class Builder {
        private String goal;
        private AgentContext agentContext;
        private ExecutionPlan plan;
        private boolean hasExplicitTableName;
        private boolean hasBusinessIntent;
        private boolean hasExistingQueryResults;
        private String userSpecifiedTable;
        /**
         * Defaults keep the getters from returning null when the setters are never called.
         */
        private Set<String> explicitTableNames = new HashSet<>();
        private Map<String, Object> attributes = new LinkedHashMap<>();

        public Builder goal(String goal) {
            this.goal = goal;
            return this;
        }

        public Builder agentContext(AgentContext agentContext) {
            this.agentContext = agentContext;
            return this;
        }

        public Builder plan(ExecutionPlan plan) {
            this.plan = plan;
            return this;
        }

        public Builder hasExplicitTableName(boolean hasExplicitTableName) {
            this.hasExplicitTableName = hasExplicitTableName;
            return this;
        }

        public Builder hasBusinessIntent(boolean hasBusinessIntent) {
            this.hasBusinessIntent = hasBusinessIntent;
            return this;
        }

        public Builder hasExistingQueryResults(boolean hasExistingQueryResults) {
            this.hasExistingQueryResults = hasExistingQueryResults;
            return this;
        }

        public Builder userSpecifiedTable(String userSpecifiedTable) {
            this.userSpecifiedTable = userSpecifiedTable;
            return this;
        }

        public Builder explicitTableNames(Set<String> explicitTableNames) {
            // The given set is copied, so later changes to the caller's set do not reach the
            // builder, and null becomes an empty set.
            this.explicitTableNames = explicitTableNames != null
                    ? new HashSet<>(explicitTableNames)
                    : new HashSet<>();
            return this;
        }

        public Builder attribute(String key, Object value) {
            // The same key overwrites its earlier value, and LinkedHashMap keeps the order in
            // which keys were first inserted. from() never adds attributes.
            this.attributes.put(key, value);
            return this;
        }

        public RoutingContext build() {
            return new RoutingContext(this);
        }
    }
}
