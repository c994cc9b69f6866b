/*
 * Keeps a tree of research hypotheses for one goal and decides when exploring it should stop.
 * Callers grow the tree with addHypothesis and record each tool round with onToolReturn. The same
 * counters feed three stop tests, which shouldTerminate, getTerminationReason and getMetrics all
 * read. Explored dimension/filter pairs and confirmed learnings are tracked next to the nodes so
 * that repeated directions can be detected. The whole state round-trips through a plain map with
 * toMap and fromMap, tagged with a schema version that isCompatibleSnapshot checks.
 */
package com.mivelor.server.agent.core.research;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 多层深研树 — 统一管理假设树的生命周期。
 */
public class ResearchTree {

    // ===== 硬限制常量 =====
    public static final String CONTEXT_KEY = "researchTree";
    /**
     * Written into every snapshot by toMap; isCompatibleSnapshot accepts only snapshots carrying
     * this exact number.
     */
    public static final int SCHEMA_VERSION = 2;

    /** Snapshot marker inserted when runtime state is rebuilt from restored ReAct memory. */
    public static final String RESTORED_MARKER_KEY = "researchTreeRestoredFromSnapshot";

    /** Idempotency marker: the verbose tree report has been appended to memory for this run. */
    public static final String REPORTED_MARKER_KEY = "researchTreeReported";
    /**
     * isHardLimitReached stops the tree once the node count reaches this value; compressedSummary
     * prints it as the node cap.
     */
    public static final int HARD_MAX_NODES = 50;
    /**
     * Turn cap, checked against turnCount, which onToolReturn increases on every call.
     */
    public static final int HARD_MAX_TURNS = 40;
    /**
     * Number of consecutive rounds without new branching that makes isStalled true.
     */
    public static final int STALL_THRESHOLD = 3;

    // ===== 核心状态 =====
    private String goal;
    /**
     * Insertion order matters: ids are assigned from the map size, and compressedSummary,
     * getMetrics and toMap list nodes in this order.
     */
    private final Map<String, Hypothesis> nodes = new LinkedHashMap<>();
    /**
     * Top-level nodes in creation order; toLLMSummary walks the tree starting only from these ids.
     */
    private final List<String> rootIds = new ArrayList<>();

    // ===== 配置 =====
    private int maxBreadth;
    private int maxDepth;
    /**
     * Only stored and round-tripped through toMap and fromMap in this class.
     */
    private double anomalyThreshold;

    // ===== 资源计数 =====
    private int turnCount;
    private int validationCount; // 累计验证次数
    /**
     * Set back to 0 by a round that branches and raised by one otherwise; isStalled compares it
     * with STALL_THRESHOLD.
     */
    private int consecutiveRoundsWithoutNewBranching;

    // ===== 已探索集合 =====
    /**
     * 按父假设分桶管理“已探索方向”，避免跨分支误抑制。
     * key 是 normalizeParentKey 后的父节点标识：
     * - 根层固定为 "__root__"
     * - 子层优先归一化父节点 ID（如 H1）
     *
     * 兼容历史快照：若读取到旧格式 `List<String>`，会迁移到 "__root__" 桶，
     * 以避免因结构变更导致 fromMap 失败。
     */
    private final Map<String, Set<String>> exploredDimensionFilters = new LinkedHashMap<>();
    /**
     * Kept in insertion order; addLearning skips exact duplicates and blank strings.
     */
    private final List<String> confirmedLearnings = new ArrayList<>();

    public ResearchTree(String goal, int maxBreadth, int maxDepth, double anomalyThreshold) {
        this.goal = goal;
        this.maxBreadth = maxBreadth;
        this.maxDepth = maxDepth;
        this.anomalyThreshold = anomalyThreshold;
    }

    // ===== CRUD =====

    public Hypothesis addHypothesis(String parentId, String statement, String dimension) {
        // Ids are sequential from the current map size, so with three nodes stored the next id is
        // H4; the nodes map is only ever added to here, so ids are not reused.
        String id = "H" + (nodes.size() + 1);
        int depth = 0;

        // A parent that resolves through getHypothesis, including a prefixed id such as
        // H-coarse-H2, sets depth to the parent's depth plus one and records the new id in the
        // parent's child list.
        if (parentId != null) {
            Hypothesis parent = getHypothesis(parentId);
            if (parent != null) {
                depth = parent.getDepth() + 1;
                parent.getChildHypothesisIds().add(id);
            }
        }

        Hypothesis h = new Hypothesis(id, parentId, statement, depth);
        h.setDimension(dimension);
        nodes.put(id, h);

        // The test is on the raw parentId, so only a null parent makes the new node a root.
        if (parentId == null) {
            rootIds.add(id);
        }

        return h;
    }

    public Hypothesis getHypothesis(String id) {
        Hypothesis h = nodes.get(id);
        if (h != null) return h;

        // Accept model-prefixed ids (e.g. H-coarse-H2) by falling back to their
        // trailing H# suffix, which is the stable tree id (H2).
        String normalized = normalizeHypothesisId(id);
        // Ids without a trailing H-number suffix, and null ids, give null.
        return normalized != null ? nodes.get(normalized) : null;
    }

    private static final Pattern HYPOTHESIS_ID_SUFFIX = Pattern.compile("(H\\d+)$");

    /**
     * Finds the trailing H followed by digits, so "H-coarse-H12" gives "H12", while "H2-x" and
     * null give null.
     */
    static String normalizeHypothesisId(String id) {
        if (id == null) return null;
        Matcher m = HYPOTHESIS_ID_SUFFIX.matcher(id);
        return m.find() ? m.group(1) : null;
    }

    // ===== 收敛与终止 =====

    public boolean isConverged() {
        // An empty tree never counts as converged, so a brand-new tree does not stop on this test.
        if (nodes.isEmpty()) return false;

        // 所有节点都已终态
        if (!nodes.values().stream().allMatch(Hypothesis::isResolved)) return false;

        // 每个 ANOMALY_FOUND 都有子下钻
        if (nodes.values().stream()
                .anyMatch(h -> h.getStatus() == Hypothesis.Status.ANOMALY_FOUND
                        && h.getChildHypothesisIds().isEmpty())) {
            return false;
        }

        // 至少 1 个 depth >= 1
        return nodes.values().stream().anyMatch(h -> h.getDepth() >= 1);
    }

    public boolean isHardLimitReached() {
        return nodes.size() >= HARD_MAX_NODES || turnCount >= HARD_MAX_TURNS;
    }

    public boolean isStalled() {
        return consecutiveRoundsWithoutNewBranching >= STALL_THRESHOLD;
    }

    /**
     * Three independent stop conditions, any one of which is enough.
     */
    public boolean shouldTerminate() {
        return isConverged() || isHardLimitReached() || isStalled();
    }

    public String getTerminationReason() {
        // Checks run in the same order as in shouldTerminate, so convergence is reported ahead of
        // a limit that is also reached.
        if (isConverged()) return "所有假设已验证完毕";
        if (isHardLimitReached()) return "达到资源上限（节点=" + nodes.size() + ", 轮次=" + turnCount + "）";
        if (isStalled()) return "研究停滞（连续 " + STALL_THRESHOLD + " 轮无新发现）";
        return "未终止";
    }

    // ===== 回调 =====

    public void onToolReturn(boolean hasNewBranching) {
        // Every tool return counts as a turn, whether or not it branched. Example: the calls
        // false, false, true, false leave the stall counter at 1 and the turn count at 4.
        turnCount++;
        consecutiveRoundsWithoutNewBranching = hasNewBranching
                ? 0
                : consecutiveRoundsWithoutNewBranching + 1;
    }

    public void incrementValidationCount() {
        validationCount++;
    }

    // ===== 广度计算 =====

    public int effectiveBreadthAtDepth(int depth) {
        // Allowed breadth narrows by one per level but never drops below 1; with maxBreadth 4,
        // depth 0 gives 4, depth 2 gives 2 and depth 5 gives 1.
        return Math.max(1, maxBreadth - depth);
    }

    public int getChildCount(String parentId) {
        // A null parent asks for the number of roots; an unknown parent gives 0.
        if (parentId == null) return rootIds.size();
        Hypothesis parent = getHypothesis(parentId);
        return parent != null ? parent.getChildHypothesisIds().size() : 0;
    }

    // ===== 已探索集合管理 =====

    private static String normalizeKey(String dimension, String filter) {
        // Trims, lower-cases and collapses runs of whitespace in the filter, so (" Region ", "a
        // B") and ("region", "a b") both become "region|a b"; a null part counts as empty.
        String d = dimension == null ? "" : dimension.trim().toLowerCase();
        String f = filter == null ? "" : filter.trim().toLowerCase().replaceAll("\\s+", " ");
        return d + "|" + f;
    }

    private static String normalizeParentKey(String parentId) {
        // Null or blank parents share the root bucket; prefixed ids fold to their H-number, and
        // any other id is kept trimmed.
        if (parentId == null || parentId.isBlank()) return "__root__";
        String normalized = normalizeHypothesisId(parentId);
        return normalized != null ? normalized : parentId.trim();
    }

    /**
     * A pair is explored only within its own parent's bucket, so the same dimension under a
     * different parent is still reported as new.
     */
    public boolean isDimensionExplored(String parentId, String dimension, String filter) {
        Set<String> explored = exploredDimensionFilters.get(normalizeParentKey(parentId));
        return explored != null
                && explored.contains(normalizeKey(dimension, filter));
    }

    public void markDimensionExplored(String parentId, String dimension, String filter) {
        exploredDimensionFilters
                .computeIfAbsent(normalizeParentKey(parentId), k -> new LinkedHashSet<>())
                .add(normalizeKey(dimension, filter));
    }

    public void addLearning(String learning) {
        // Duplicates are compared by exact string, with no trimming or case folding.
        if (learning != null && !learning.isBlank() && !confirmedLearnings.contains(learning)) {
            confirmedLearnings.add(learning);
        }
    }

    public List<String> getLearnings() {
        return Collections.unmodifiableList(confirmedLearnings);
    }

    // ===== 树自动精简 =====

    public int autoCompressTerminalBranches() {
        int count = 0;
        for (Hypothesis h : nodes.values()) {
            // Only terminal nodes that have evidence and no insight yet are filled, so nodes that
            // already have an insight keep it.
            if (h.isTerminal() && h.getEvidence() != null && h.getInsight() == null) {
                String summary = h.getEvidence().getResultSummary();
                // Long summaries are cut to their first 200 characters.
                h.setInsight(summary != null && summary.length() > 200
                        ? summary.substring(0, 200) : summary);
                count++;
            }
        }
        return count;
    }

    // ===== LLM 摘要输出 =====

    /**
     * 生成供 LLM 使用的研究树摘要文本，超长时改用压缩摘要。
     */
    public String toLLMSummary() {
        // Depth-first, pre-order listing from each root, indented two spaces per level, followed
        // by counts of pending and anomalous nodes.
        if (nodes.isEmpty()) return "[研究树为空]";

        StringBuilder sb = new StringBuilder();
        sb.append("研究目标: ").append(goal).append("\n");
        sb.append("统计: ").append(nodes.size()).append(" 假设, ")
          .append(turnCount).append(" 轮, ")
          .append(countByStatus(Hypothesis.Status.PENDING)).append(" 待验证, ")
          .append(countByStatus(Hypothesis.Status.ANOMALY_FOUND)).append(" 异常\n\n");

        for (String rootId : rootIds) {
            appendNodeSummary(sb, rootId, 0);
        }

        String result = sb.toString();
        // Full text longer than 2000 characters is dropped entirely in favour of the
        // status-filtered compressed view.
        if (result.length() > 2000) {
            return compressedSummary();
        }
        return result;
    }

    private void appendNodeSummary(StringBuilder sb, String id, int indent) {
        Hypothesis h = nodes.get(id);
        if (h == null) return;

        String prefix = "  ".repeat(indent);
        sb.append(prefix);

        // For terminal nodes that have an insight, the insight is shown in place of the statement
        // and no score is added.
        if (h.isTerminal() && h.getInsight() != null) {
            // 终端分支：只输出 status + id + insight
            sb.append("[").append(h.getStatus()).append("] ")
              .append(h.getId()).append(": ").append(h.getInsight()).append("\n");
        } else {
            sb.append("[").append(h.getStatus()).append("] ")
              .append(h.getId()).append(": ").append(h.getStatement());
            // The score is added only when positive, with two decimals, for example "
            // (score=0.35)".
            if (h.getAnomalyScore() > 0) {
                sb.append(" (score=").append(String.format("%.2f", h.getAnomalyScore())).append(")");
            }
            sb.append("\n");
        }

        for (String childId : h.getChildHypothesisIds()) {
            appendNodeSummary(sb, childId, indent + 1);
        }
    }

    private String compressedSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("研究目标: ").append(goal).append("\n");
        sb.append("统计: ").append(nodes.size()).append("/").append(HARD_MAX_NODES).append(" 假设, ")
          .append(turnCount).append("/").append(HARD_MAX_TURNS).append(" 轮\n\n");

        sb.append("待验证假设:\n");
        // Only nodes that are still open (pending or in progress) and anomaly nodes appear here,
        // in creation order; this pass reads every node, not only those reachable from the roots.
        nodes.values().stream()
                .filter(h -> h.getStatus() == Hypothesis.Status.PENDING
                        || h.getStatus() == Hypothesis.Status.IN_PROGRESS)
                .forEach(h -> sb.append("  ").append(h.getId()).append(": ").append(h.getStatement()).append("\n"));

        sb.append("\n关键发现:\n");
        nodes.values().stream()
                .filter(h -> h.getStatus() == Hypothesis.Status.ANOMALY_FOUND)
                .forEach(h -> sb.append("  ").append(h.getId())
                        .append(": ").append(h.getStatement())
                        .append(" (score=").append(String.format("%.2f", h.getAnomalyScore())).append(")\n"));

        return sb.toString();
    }

    private long countByStatus(Hypothesis.Status status) {
        return nodes.values().stream().filter(h -> h.getStatus() == status).count();
    }

    // ===== 指标 =====

    public Map<String, Object> getMetrics() {
        // The status counts come from countByStatus, so each one is a long, while the totals are
        // ints.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("totalNodes", nodes.size());
        m.put("turnCount", turnCount);
        m.put("validationCount", validationCount);
        m.put("pending", countByStatus(Hypothesis.Status.PENDING));
        m.put("inProgress", countByStatus(Hypothesis.Status.IN_PROGRESS));
        m.put("confirmed", countByStatus(Hypothesis.Status.CONFIRMED));
        m.put("refuted", countByStatus(Hypothesis.Status.REFUTED));
        m.put("anomalyFound", countByStatus(Hypothesis.Status.ANOMALY_FOUND));
        m.put("converged", isConverged());
        m.put("stalled", isStalled());
        m.put("hardLimitReached", isHardLimitReached());
        return m;
    }

    // ===== 序列化 =====

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("schemaVersion", SCHEMA_VERSION);
        m.put("goal", goal);
        m.put("maxBreadth", maxBreadth);
        m.put("maxDepth", maxDepth);
        m.put("anomalyThreshold", anomalyThreshold);
        m.put("turnCount", turnCount);
        m.put("validationCount", validationCount);
        m.put("consecutiveRoundsWithoutNewBranching", consecutiveRoundsWithoutNewBranching);
        // Lists and sets are copied into new lists so that the snapshot does not share live
        // collections with the tree.
        m.put("rootIds", new ArrayList<>(rootIds));

        Map<String, Object> exploredCopy = new LinkedHashMap<>();
        exploredDimensionFilters.forEach((parentKey, keys) ->
                exploredCopy.put(parentKey, new ArrayList<>(keys)));
        m.put("exploredDimensionFilters", exploredCopy);

        m.put("confirmedLearnings", new ArrayList<>(confirmedLearnings));

        List<Map<String, Object>> nodeList = nodes.values().stream()
                .map(Hypothesis::toMap)
                .collect(Collectors.toList());
        m.put("nodes", nodeList);

        return m;
    }

    public static boolean isCompatibleSnapshot(Map<String, Object> m) {
        if (m == null || m.isEmpty()) return false;
        Object v = m.get("schemaVersion");
        // Any Number whose int value equals the version is accepted, for example 2 or 2.0; a
        // missing or non-numeric version is rejected.
        return v instanceof Number n && n.intValue() == SCHEMA_VERSION;
    }

    @SuppressWarnings("unchecked")
    public static ResearchTree fromMap(Map<String, Object> m) {
        // Missing limits fall back to breadth 4, depth 3 and threshold 0.3; a key that is present
        // with a non-Number value throws ClassCastException from the cast. The schema version is
        // not checked here.
        String goal = (String) m.get("goal");
        int maxBreadth = ((Number) m.getOrDefault("maxBreadth", 4)).intValue();
        int maxDepth = ((Number) m.getOrDefault("maxDepth", 3)).intValue();
        double anomalyThreshold = ((Number) m.getOrDefault("anomalyThreshold", 0.3)).doubleValue();

        ResearchTree tree = new ResearchTree(goal, maxBreadth, maxDepth, anomalyThreshold);
        tree.turnCount = ((Number) m.getOrDefault("turnCount", 0)).intValue();
        tree.validationCount = ((Number) m.getOrDefault("validationCount", 0)).intValue();
        tree.consecutiveRoundsWithoutNewBranching =
                ((Number) m.getOrDefault("consecutiveRoundsWithoutNewBranching", 0)).intValue();

        if (m.get("rootIds") instanceof List<?> rids) {
            // Each root id is cast to String, so a non-String entry throws ClassCastException.
            for (Object rid : rids) tree.rootIds.add((String) rid);
        }

        Object explored = m.get("exploredDimensionFilters");
        if (explored instanceof Map<?, ?> exploredMap) {
            for (Map.Entry<?, ?> e : exploredMap.entrySet()) {
                // Buckets whose value is not a list are skipped, and non-String entries inside a
                // list are ignored.
                if (!(e.getValue() instanceof List<?> keys)) continue;
                Set<String> set = tree.exploredDimensionFilters
                        .computeIfAbsent(String.valueOf(e.getKey()), k -> new LinkedHashSet<>());
                for (Object k : keys) {
                    if (k instanceof String s) set.add(s);
                }
            }
        } else if (explored instanceof List<?> keys) {
            // 兼容历史快照格式：旧版本是扁平 Set，迁移到根层桶。
            Set<String> set = tree.exploredDimensionFilters.computeIfAbsent("__root__", k -> new LinkedHashSet<>());
            for (Object k : keys) {
                if (k instanceof String s) set.add(s);
            }
        }

        if (m.get("confirmedLearnings") instanceof List<?> learnings) {
            for (Object l : learnings) if (l instanceof String s) tree.confirmedLearnings.add(s);
        }

        // Nodes are keyed by the id that Hypothesis.fromMap restores; child links are not rebuilt
        // in this method.
        if (m.get("nodes") instanceof List<?> nodeList) {
            for (Object nodeObj : nodeList) {
                if (nodeObj instanceof Map<?, ?> nm) {
                    Hypothesis h = Hypothesis.fromMap((Map<String, Object>) nm);
                    tree.nodes.put(h.getId(), h);
                }
            }
        }

        return tree;
    }

    // ===== Getter =====
    public String getGoal() { return goal; }
    /**
     * The returned map cannot be changed, but the Hypothesis objects inside it are the live ones.
     */
    public Map<String, Hypothesis> getNodes() { return Collections.unmodifiableMap(nodes); }
    public List<String> getRootIds() { return Collections.unmodifiableList(rootIds); }
    public int getMaxBreadth() { return maxBreadth; }
    public int getMaxDepth() { return maxDepth; }
    public double getAnomalyThreshold() { return anomalyThreshold; }
    public int getTurnCount() { return turnCount; }
    public int getValidationCount() { return validationCount; }
    /**
     * Only the outer map is read-only; each value is the live set that markDimensionExplored adds
     * to.
     */
    public Map<String, Set<String>> getExploredDimensionFilters() {
        return Collections.unmodifiableMap(exploredDimensionFilters);
    }
}
