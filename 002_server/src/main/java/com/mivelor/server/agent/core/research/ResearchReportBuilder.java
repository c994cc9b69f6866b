/*
 * Renders a research tree as one Markdown string: a localized title, the goal, the metrics map as
 * text, an optional learnings list, then a depth-first walk from each root id. The public method
 * writes the header and hands each root id to the recursive node writer. That writer shares the
 * same StringBuilder and goes into child ids in their listed order, so each hypothesis appears
 * right after its parent.
 */
package com.mivelor.server.agent.core.research;

import com.aliyun.odps.agentic.config.PromptLocale;
import java.util.Map;

/**
 * Writes a finished research tree as a Markdown report: the goal, the learnings, then every hypothesis
 * depth-first with its verdict, insight and the SQL it rests on.
 */
public final class ResearchReportBuilder {

    private ResearchReportBuilder() {
    }

    public static String buildMarkdownReport(ResearchTree tree, PromptLocale locale) {
        // Any locale other than ZH, null included, gets the English labels.
        boolean zh = locale == PromptLocale.ZH;
        StringBuilder sb = new StringBuilder();
        sb.append("# ").append(zh ? "深度研究报告" : "Deep research report").append("\n\n");
        sb.append("**").append(zh ? "目标" : "Goal").append("**: ").append(tree.getGoal()).append("\n\n");
        Map<String, Object> metrics = tree.getMetrics();
        // The metrics map is appended through its own toString, so its layout follows the map it
        // came from.
        sb.append("**").append(zh ? "概况" : "Summary").append("**: ").append(metrics).append("\n\n");
        // With no learnings, the whole section and its heading are left out.
        if (!tree.getLearnings().isEmpty()) {
            sb.append("## ").append(zh ? "关键结论" : "Key learnings").append("\n\n");
            tree.getLearnings().forEach(l -> sb.append("- ").append(l).append("\n"));
            sb.append("\n");
        }
        sb.append("## ").append(zh ? "假设验证" : "Hypotheses").append("\n\n");
        for (String rootId : tree.getRootIds()) {
            appendNode(sb, tree, rootId, zh);
        }
        return sb.toString();
    }

    private static void appendNode(StringBuilder sb, ResearchTree tree, String id, boolean zh) {
        Hypothesis h = tree.getNodes().get(id);
        // An id with no node in the map is skipped, along with any children it would have led to.
        if (h == null) {
            return;
        }
        // Heading level is 3 plus depth, capped at Markdown's maximum of 6: depth 0 gives ###,
        // depth 2 gives #####, and depth 5 still gives ######.
        sb.append("#".repeat(Math.min(6, 3 + h.getDepth()))).append(' ')
                .append(h.getId()).append(": ").append(h.getStatement()).append("\n\n");
        sb.append("- ").append(zh ? "状态" : "Status").append(": ").append(h.getStatus());
        // The score is shown only when positive, rounded to two decimals, so 0.837 prints as
        // (score=0.84).
        if (h.getAnomalyScore() > 0) {
            sb.append(String.format(" (score=%.2f)", h.getAnomalyScore()));
        }
        sb.append("\n");
        if (h.getDimension() != null) {
            sb.append("- ").append(zh ? "维度" : "Dimension").append(": ").append(h.getDimension()).append("\n");
        }
        if (h.getInsight() != null) {
            sb.append("- ").append(zh ? "洞察" : "Insight").append(": ").append(h.getInsight()).append("\n");
        }
        // The fenced SQL block needs both the evidence and its SQL; the SQL is stripped so it sits
        // flush inside the fence.
        if (h.getEvidence() != null && h.getEvidence().getSql() != null) {
            sb.append("\n```sql\n").append(h.getEvidence().getSql().strip()).append("\n```\n");
        }
        sb.append("\n");
        for (String childId : h.getChildHypothesisIds()) {
            appendNode(sb, tree, childId, zh);
        }
    }
}
