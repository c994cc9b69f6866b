/*
 * Runs an LLM-based check of a candidate SQL query before it is used, returning approval or a
 * rejection with feedback. `review` first applies the guards in `isEnabled` and a minimum-length
 * check. It then builds two prompts: a semantic one from the user goal, and a performance one from
 * the schema summary plus partition facts taken from the context's registered table schemas. It
 * sends both to the model in parallel and parses each one-line answer with its own parser. A
 * semantic rejection wins over a performance rejection, and any exception or timeout on the way
 * ends in approval.
 */
package com.mivelor.server.agent.core.sql;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.runtime.StudioSdkTextTask;
import com.mivelor.server.agent.llm.LLMClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * SqlReviewService — 统一Reviewer（语义审查 + 性能审查）
 *
 * <p>审查内容（语义与性能两次 LLM 调用并行执行）：
 *   - 语义审查：SQL 是否直接回应用户问题，逻辑正确性
 *   - 性能审查：缺失分区过滤、无界 JOIN、全表查询、无界探索
 *
 * <p>Fail-open 策略：任何异常、超时、格式错误一律 APPROVED，不阻塞主流程。
 *
 * <p>守卫：
 *   - 需要可用的 LLMClient
 *   - 仅 session_type=multi_agent 启用
 *   - 跳过研究树会话（researchTree）
 *   - 跳过 SQL 长度 < 20
 */
@Service
public class SqlReviewService {
    private static final Logger log = LoggerFactory.getLogger(SqlReviewService.class);

    // Overall budget for both reviewer calls; also used as the per-request LLM timeout.
    private static final int REVIEW_TIMEOUT_MS = 8000;
    /**
     * Caps each reviewer reply; the prompts ask for a single line, so a short budget is enough.
     */
    private static final int REVIEW_MAX_TOKENS = 200;

    /**
     * May be null because injection is optional; `isEnabled` then returns false, so every `review`
     * call approves without contacting a model.
     */
    private final LLMClient llmClient;

    @Autowired
    public SqlReviewService(@Autowired(required = false) LLMClient llmClient) {
        this.llmClient = llmClient;
    }

    /**
     * 守卫：决定是否启用 Reviewer。
     */
    public boolean isEnabled(AgentContext context) {
        // Checks run cheapest first. Each false result makes `review` return the shared `APPROVED`
        // constant without timing anything.
        if (llmClient == null) return false;
        if (context == null) return false;
        if (!"multi_agent".equals(context.getSessionType())) return false;
        // Any value under the researchTree key, whatever its type, disables the reviewer for this
        // context.
        if (context.get("researchTree") != null) return false;
        return true;
    }

    /**
     * 执行审查（语义 + 性能并行）。
     *
     * @param sql          候选 SQL
     * @param userGoal     用户原始问题
     * @param schemaSummary 紧凑的 schema 上下文（已知表列）
     * @param context      会话上下文（用于守卫判断 + 取已知表 schema）
     * @return 审查结果
     */
    public ReviewResult review(String sql, String userGoal, String schemaSummary, AgentContext context) {
        // Guard-path approvals report a duration of 0, because the constant is returned before
        // `startMs` is taken.
        if (!isEnabled(context)) {
            return ReviewResult.APPROVED;
        }
        // The length test alone would also reject null and empty input, but the null check must
        // come first to avoid calling a method on null. A blank but long string is caught by
        // `isBlank`.
        if (sql == null || sql.isBlank() || sql.length() < 20) {
            return ReviewResult.APPROVED;
        }

        long startMs = System.currentTimeMillis();
        try {
            String semanticUserMsg = buildSemanticUserMessage(sql, userGoal);
            // Partition facts from the registered table schemas are passed to the
            // performance reviewer so it does not guess partitions on tables that
            // have none.
            String partitionFacts = buildPartitionFacts(context);
            // Both prompt strings are built before the tasks start, so the lambdas only capture
            // finished, effectively final values.
            String perfUserMsg = buildPerformanceUserMessage(sql, schemaSummary, partitionFacts);

            // `supplyAsync` without an executor runs on the common fork-join pool, so the two
            // calls overlap. The shared budget is therefore about the slower call, not the sum of
            // both.
            CompletableFuture<String> semanticFuture = CompletableFuture.supplyAsync(() ->
                callReviewer(SEMANTIC_REVIEW_PROMPT, semanticUserMsg, "semantic"));
            CompletableFuture<String> perfFuture = CompletableFuture.supplyAsync(() ->
                callReviewer(PERFORMANCE_REVIEW_PROMPT, perfUserMsg, "performance"));

            // If either call is still running after the budget, this throws `TimeoutException`,
            // which the catch below turns into an approval.
            CompletableFuture.allOf(semanticFuture, perfFuture)
                .get(REVIEW_TIMEOUT_MS, TimeUnit.MILLISECONDS);

            // Both futures are known to be complete here, so these calls return at once. Each
            // holds either the model text or the APPROVE fallback from `callReviewer`.
            String semanticResult = semanticFuture.get();
            String perfResult = perfFuture.get();
            long elapsedMs = System.currentTimeMillis() - startMs;

            // Only the first 30 characters of each reply are logged. The `Math.min` keeps
            // `substring` in bounds for shorter replies, such as the 7-character APPROVE.
            log.info("[SqlReview] completed in {}ms: semantic={} performance={}",
                elapsedMs,
                semanticResult != null ? semanticResult.substring(0, Math.min(30, semanticResult.length())) : "null",
                perfResult != null ? perfResult.substring(0, Math.min(30, perfResult.length())) : "null");

            String semanticRejection = parseRejection(semanticResult);
            String perfRejection = parsePerformanceRejection(perfResult);

            // Both parsers have already run, but only one reason is returned, and the semantic one
            // takes precedence. When both reject, the performance reason is dropped.
            if (semanticRejection != null) {
                return ReviewResult.rejected("语义审查: " + semanticRejection, elapsedMs);
            }
            if (perfRejection != null) {
                return ReviewResult.rejected("性能审查: " + perfRejection, elapsedMs);
            }
            return ReviewResult.approved(elapsedMs);
        } catch (Exception e) {
            long elapsedMs = System.currentTimeMillis() - startMs;
            log.warn("[SqlReview] fail-open due to exception ({}ms): {}", elapsedMs, e.getMessage());
            return ReviewResult.approved(elapsedMs);
        }
    }

    /**
     * Swallows every model failure and returns the literal APPROVE. A failed call is therefore
     * parsed exactly like a real approval and never surfaces as an exception in `review`.
     */
    private String callReviewer(String systemPrompt, String userMessage, String label) {
        try {
            // Uses the same 8000 ms value as the per-request timeout, places the request in the
            // VERIFIER group and forces thinking off.
            LLMClient.RequestOptions options = new LLMClient.RequestOptions(
                REVIEW_MAX_TOKENS,
                0.0,
                REVIEW_TIMEOUT_MS,
                false,
                LLMClient.RequestGroup.VERIFIER,
                null,
                LLMClient.RequestOptions.ThinkingMode.FORCE_OFF);
            // Sends one user message; the reviewer instructions travel separately as the system
            // prompt.
            List<Map<String, String>> messages = List.of(Map.of("role", "user", "content", userMessage));
            return StudioSdkTextTask.runMessages(llmClient, systemPrompt, messages, options);
        } catch (Exception e) {
            log.debug("[SqlReview][{}] LLM call failed: {}", label, e.getMessage());
            return "APPROVE";
        }
    }

    private String buildSemanticUserMessage(String sql, String userGoal) {
        StringBuilder sb = new StringBuilder();
        // A null goal is shown as the literal (unknown), so the model still receives a goal line.
        sb.append("User goal: ").append(userGoal != null ? userGoal : "(unknown)").append("\n\n");
        sb.append("SQL:\n```sql\n").append(sql).append("\n```");
        return sb.toString();
    }

    /**
     * The reply format (a line starting APPROVE or REJECT) is what `parseRejection` reads by
     * prefix, so wording changes here must keep those keywords.
     */
    private static final String SEMANTIC_REVIEW_PROMPT =
        "You are a SQL semantic reviewer. Given the user's goal and a SQL query, " +
        "determine if the SQL correctly addresses the user's intent.\n\n" +
        "IMPORTANT RULES:\n" +
        "1. Tool names (computeEvidence, computeExpertEvidence, mode=abtest/window/rate) are AGENT TOOLS, NOT SQL UDFs. Never reject because SQL doesn't call these.\n" +
        "2. EXPLORATORY queries are ALWAYS APPROVED: queries with LIMIT <= 10, COUNT(*), MIN/MAX, or queries clearly probing data existence/boundaries. These are legitimate diagnostic steps.\n" +
        "3. Only REJECT when the SQL has CLEAR logical errors: wrong columns for the metric, fundamentally wrong JOIN producing Cartesian product, or aggregation that mathematically cannot answer the question.\n" +
        "4. DISTINCT is valid deduplication. Replacing DISTINCT with GROUP BY on the same selected columns does not by itself fix a semantic or performance error. Do not reject valid deduplication.\n\n" +
        "Respond with ONE line:\n" +
        "APPROVE - if the SQL is a valid analytical step (including exploratory/diagnostic queries)\n" +
        "REJECT <reason> - ONLY if the SQL has clear logical errors that would produce wrong results";

    private String buildPerformanceUserMessage(String sql, String schemaSummary, String partitionFacts) {
        StringBuilder sb = new StringBuilder();
        // The schema summary block is omitted entirely when null or blank rather than sent empty.
        if (schemaSummary != null && !schemaSummary.isBlank()) {
            sb.append("Schema context: ").append(schemaSummary).append("\n\n");
        }
        // Authoritative partition facts (from registered table schemas) follow the
        // schema context and precede the SQL.
        if (partitionFacts != null && !partitionFacts.isBlank()) {
            sb.append(partitionFacts).append("\n\n");
        }
        sb.append("SQL:\n```sql\n").append(sql).append("\n```");
        return sb.toString();
    }

    /**
     * Render the context's registered table schemas as ground-truth partition
     * facts for the Reviewer prompt. Returns null when no schema is registered
     * (callers then proceed without a partition-facts block). Pure — no I/O.
     */
    static String buildPartitionFacts(AgentContext context) {
        // A null return means the performance prompt gets no facts block;
        // `buildPerformanceUserMessage` skips null or blank facts.
        if (context == null) return null;
        Map<String, AgentContext.TableSchema> schemas = context.getKnownTableSchemas();
        if (schemas == null || schemas.isEmpty()) return null;
        StringBuilder sb = new StringBuilder("Table partition facts (authoritative):");
        boolean any = false;
        for (AgentContext.TableSchema ts : schemas.values()) {
            // Entries that are null or lack a table name are skipped. If every entry is skipped,
            // `any` stays false and the method returns null instead of a header with no rows.
            if (ts == null || ts.getTableName() == null) continue;
            List<String> partCols = ts.getPartitionColumns();
            sb.append("\n- ").append(ts.getTableName()).append(": ");
            if (partCols != null && !partCols.isEmpty()) {
                // The list's `toString` is used, so a table with columns ds and hr renders as "-
                // orders: PARTITIONED by [ds, hr]".
                sb.append("PARTITIONED by ").append(partCols);
            } else {
                // A null or empty partition list counts as not partitioned. That row explicitly
                // tells the model not to flag a missing ds/dt filter.
                sb.append("NOT partitioned (no partition columns; a missing ds/dt filter is NOT an issue)");
            }
            any = true;
        }
        return any ? sb.toString() : null;
    }

    // Prefer ADVISE over hard REJECT, especially for style / GROUP BY vs DISTINCT /
    // speculative high-cost judgments. Only high-certainty, verifiable categories
    // are allowed to REJECT. GROUP BY on the same fields is equivalent to DISTINCT
    // and is not a performance issue.
    private static final String PERFORMANCE_REVIEW_PROMPT =
        "You are a MaxCompute SQL performance reviewer. Check the SQL for performance issues.\n\n" +
        "PARTITION RULE (critical): The user message states, authoritatively, whether each table is partitioned. "
            + "NEVER reject for a missing partition filter unless the schema context explicitly marks that table as "
            + "PARTITIONED and names its partition columns. If a table is marked NOT partitioned (or no schema context "
            + "is given), a missing ds/dt filter is NOT an issue — do not invent one.\n\n"
            + "DISTINCT / GROUP BY deduplication, high-cardinality guesses and stylistic rewrites are "
            + "advisory only. DISTINCT and GROUP BY on the same selected columns can express the same deduplication; "
            + "do not demand one spelling as a performance fix without plan or data evidence.\n\n" +
        "Respond with ONE line:\n" +
        "APPROVE - if no significant performance issues\n" +
        "ADVISE <reason> - for optional optimizations, redundant deduplication or unverified cost concerns\n" +
        "REJECT <category>: <specific evidence> - only for a significant issue established by the SQL and "
            + "authoritative schema facts. Allowed categories: PARTITION_FILTER (missing actual partition filters "
            + "on explicitly PARTITIONED tables), UNBOUNDED_JOIN (unbounded Cartesian join), FULL_TABLE_PROJECTION "
            + "(SELECT * on a known large table), UNBOUNDED_EXPLORATION (an unbounded exploratory scan). Never use "
            + "these categories for DISTINCT/GROUP BY style advice.";

    /**
     * Semantic Reviewer fail-open parse. Only a response starting with REJECT yields a rejection reason;
     * all other responses (APPROVE / blank / unparseable) default to no rejection reason.
     */
    private String parseRejection(String response) {
        // Blank or null replies, and replies starting with neither keyword, give no rejection. A
        // malformed answer thus passes.
        if (response == null || response.isBlank()) return null;
        String trimmed = response.trim();
        if (trimmed.startsWith("APPROVE")) return null;
        if (trimmed.startsWith("REJECT")) {
            // Index 7 skips the 6 letters of REJECT plus the following separator. "REJECT wrong
            // metric column" yields "wrong metric column", while a bare "REJECT" gets the fixed
            // unexplained-reason text.
            String reason = trimmed.length() > 7 ? trimmed.substring(7).trim() : "未说明原因";
            // Covers a reply like "REJECT  " whose remainder trims to empty; it gets the generic
            // not-passed text instead of an empty reason.
            return reason.isEmpty() ? "审查未通过" : reason;
        }
        return null;
    }

    /**
     * Performance Reviewer fail-open parse. Only an explicit REJECT line with a recognized blocking category is a
     * rejection reason; all other responses (APPROVE / ADVISE / unparseable) default to no rejection reason.
     */
    static String parsePerformanceRejection(String response) {
        if (response == null) return null;
        // `matches` must cover the whole stripped reply, and `.` does not cross line breaks. A
        // multi-line reply, or a category outside the four listed, never blocks. The pattern is
        // compiled again on every call.
        Matcher rejection = Pattern.compile(
            "^REJECT\\s+"
                + "(PARTITION_FILTER|UNBOUNDED_JOIN|FULL_TABLE_PROJECTION|UNBOUNDED_EXPLORATION)"
                + "\\s*:\\s*(\\S.*)$")
            .matcher(response.strip());
        if (rejection.matches()) {
            // Group 1 is the category and group 2 the evidence. "REJECT UNBOUNDED_JOIN: orders x
            // users" becomes "UNBOUNDED_JOIN: orders x users".
            return rejection.group(1) + ": " + rejection.group(2);
        }
        // ADVISE lines, and REJECT lines whose category or format did not match, are only logged
        // and are treated as approval.
        if (response.strip().startsWith("ADVISE") || response.strip().startsWith("REJECT")) {
            log.info("[SqlReview] Non-blocking performance advice: {}", response.strip());
        }
        return null;
    }

    /**
     * Immutable outcome of one review. Feedback is null whenever `approved` is true, and
     * `durationMs` is wall time measured in `review`.
     */
    public static class ReviewResult {
        /**
         * Shared instance for the guard paths in `review`; its 0 duration marks that no model call
         * was made.
         */
        public static final ReviewResult APPROVED = new ReviewResult(true, null, 0);

        private final boolean approved;
        private final String feedback;
        private final long durationMs;

        private ReviewResult(boolean approved, String feedback, long durationMs) {
            this.approved = approved;
            this.feedback = feedback;
            this.durationMs = durationMs;
        }

        public static ReviewResult approved(long durationMs) {
            return new ReviewResult(true, null, durationMs);
        }

        public static ReviewResult rejected(String feedback, long durationMs) {
            return new ReviewResult(false, feedback, durationMs);
        }

        public boolean isApproved() { return approved; }
        public String getFeedback() { return feedback; }
        public long getDurationMs() { return durationMs; }
    }
}
