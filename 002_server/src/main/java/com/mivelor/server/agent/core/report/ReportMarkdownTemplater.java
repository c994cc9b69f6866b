/*
 * Builds Markdown with a goal section, a list of every plan step with its status, and a results
 * section. The results come from completed steps whose result map holds rows or a row count, each
 * shown with its SQL.
 */
package com.mivelor.server.agent.core.report;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.sql.QueryAnswerSummarizer;
import java.util.List;
import java.util.Map;

/**
 * Writes a Markdown report from the session itself (goal, plan steps and their query results) when
 * the model asked to save a report without giving its content.
 */
public final class ReportMarkdownTemplater {

    private static final int MIN_CONTENT_CHARS = 20;

    private ReportMarkdownTemplater() {
    }

    public static boolean shouldAutoSynthesize(String content) {
        // Null content, or content shorter than 20 characters after stripping, counts as missing.
        // "  see above  " strips to 9 characters and is replaced.
        return content == null || content.strip().length() < MIN_CONTENT_CHARS;
    }

    public static String synthesize(AgentContext ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("## 目标\n\n").append(ctx != null && ctx.getGoal() != null ? ctx.getGoal() : "-").append("\n\n");
        ExecutionPlan plan = ctx != null ? ctx.getPlan() : null;
        // Without plan steps the report stops after the goal, with a single line saying there was
        // nothing to summarize.
        if (plan == null || plan.getSteps() == null || plan.getSteps().isEmpty()) {
            return sb.append("_本次会话没有可汇总的执行步骤。_\n").toString();
        }
        sb.append("## 执行过程\n\n");
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            sb.append("- ").append(step.getDescription() != null ? step.getDescription() : step.getTool())
                    .append("（").append(step.getStatus()).append("）\n");
        }
        sb.append("\n## 查询结果\n\n");
        boolean any = false;
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            // Only completed steps whose result is a Map add to the results section. Failed,
            // skipped and open steps appear only in the step list above.
            if (!"completed".equals(step.getStatus()) || !(step.getResult() instanceof Map<?, ?> result)) {
                continue;
            }
            String sql = result.get("sql") instanceof String s ? s : null;
            Integer rowCount = result.get("rowCount") instanceof Number n ? n.intValue() : null;
            // Rows must be a List to be summarized. Without rows, but with a row count, the
            // summary falls back to a line giving the count, e.g. 42 rows.
            String summary = result.get("rows") instanceof List<?> rows
                    ? QueryAnswerSummarizer.summarize(sql, rows, rowCount) : null;
            if (summary == null && rowCount != null) {
                summary = "返回 " + rowCount + " 行";
            }
            if (summary != null) {
                any = true;
                sb.append("- ").append(step.getDescription() != null ? step.getDescription() : step.getId())
                        .append(": ").append(summary).append("\n");
                if (sql != null) {
                    sb.append("\n```sql\n").append(sql.strip()).append("\n```\n\n");
                }
            }
        }
        // Marks an empty results section, so the heading is never left bare.
        if (!any) {
            sb.append("_没有已完成的查询结果。_\n");
        }
        return sb.toString();
    }
}
