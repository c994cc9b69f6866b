/*
 * Keeps in-memory progress for corpus import and re-analysis jobs, keyed by job id in a concurrent
 * map that lives only as long as the process. A worker gets a CorpusJob from create and reports
 * each phase with advance, which turns the in-phase percentage into an overall one using fixed
 * phase weights. It also records per-item rows and counters and ends the job with finish, while
 * readers poll get or findRunningByProject and call snapshot. Cancellation is cooperative:
 * requestCancel only sets a flag the worker has to poll. Finished jobs are dropped thirty minutes
 * after finishing, but only when a later create runs the sweep.
 */
package com.mivelor.server.aigc.corpus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

/**
 * 语料导入/再分析的<b>进度注册表</b>。内存 {@link ConcurrentHashMap}，仅进程内有效。
 *
 * <p>{@link CorpusJob#advance(CorpusPhase, int)} 接收<b>该阶段内的进度(0-100)</b>，自动换算成<b>总体进度</b>——调用方只需报本阶段百分比，权重汇总在这里做。
 */
@Component
public class AigcCorpusJobRegistry {

    /** 完成/失败后保留多久再淘汰。 */
    static final long FINISHED_TTL_MS = 30 * 60_000L;

    /**
     * 解析流水线的有序阶段。{@link #ordinal()} 用于“已完成阶段累计”换算总体进度。
     */
    public enum CorpusPhase {
        /**
         * Weights add up to 100 (5+10+45+5+30+5). Declaration order is the pipeline order because
         * overallProgress sums weights by ordinal, so reordering constants or changing one weight
         * without rebalancing shifts the range of every later phase.
         */
        UPLOAD(5), EXTRACT(10), VISION(45), GROUP(5), STRUCTURE(30), INJECT(5);

        private final int weightPct;

        CorpusPhase(int weightPct) {
            this.weightPct = weightPct;
        }

        public int weightPct() {
            return weightPct;
        }

        /** {@code 已完成阶段累计权重 + 当前阶段内进度×权重}，封顶 100。 */
        public static int overallProgress(CorpusPhase current, int innerProgressPct) {
            if (current == null) {
                return 0;
            }
            // Sums the weights of all phases declared before current. Example: STRUCTURE at 50
            // gives 5+10+45+5 = 65 completed plus 30*50/100 = 15, so 80. Integer division
            // truncates, so VISION at 33 gives 15 + 1485/100 = 29.
            int completed = 0;
            for (CorpusPhase p : values()) {
                if (p.ordinal() < current.ordinal()) {
                    completed += p.weightPct;
                }
            }
            // Clamping keeps an out-of-range report, such as -5 or 150, inside the current phase's
            // own slice instead of spilling into neighbouring phases.
            int inner = Math.max(0, Math.min(100, innerProgressPct));
            return Math.min(100, completed + current.weightPct * inner / 100);
        }
    }

    /**
     * 单文件/单图的最小进度行。不可变 + {@code with*} 造新快照后用 {@link CopyOnWriteArrayList#set} 整体替换。
     */
    public record CorpusJobItem(String itemId, String kind, String label, String status,
                                String thumbUrl, String caption, String usableAs, String style,
                                String ocr, String errorMessage) {

        /** 新建一个 PENDING 状态的项，其余字段为 null。 */
        public static CorpusJobItem pending(String itemId, String kind, String label) {
            return new CorpusJobItem(itemId, kind, label, "PENDING", null, null, null, null, null, null);
        }

        public CorpusJobItem withStatus(String newStatus) {
            return new CorpusJobItem(itemId, kind, label, newStatus, thumbUrl, caption, usableAs, style, ocr, errorMessage);
        }

        /**
         * Replaces status and all vision fields together while keeping any earlier errorMessage;
         * withError instead keeps the vision fields and only overwrites status and error.
         */
        public CorpusJobItem withVision(String newStatus, String newThumbUrl, String newCaption,
                                        String newUsableAs, String newStyle, String newOcr) {
            return new CorpusJobItem(itemId, kind, label, newStatus, newThumbUrl, newCaption, newUsableAs, newStyle, newOcr, errorMessage);
        }

        public CorpusJobItem withNote(String newCaption) {
            return new CorpusJobItem(itemId, kind, label, status, thumbUrl, newCaption, usableAs, style, ocr, errorMessage);
        }

        public CorpusJobItem withError(String newStatus, String error) {
            return new CorpusJobItem(itemId, kind, label, newStatus, thumbUrl, caption, usableAs, style, ocr, error);
        }
    }

    /** 一次语料任务。字段 volatile + 原子计数器累加，可并发更新。 */
    public static final class CorpusJob {
        private final String jobId;
        private final String projectId;
        private final String corpusId;
        private final String target;
        private final String kind;
        /**
         * Captured at construction, that is when create registers the job.
         */
        private final long startedAt = System.currentTimeMillis();

        /**
         * Each volatile field is visible to other threads as soon as it is written, but snapshot
         * reads them one at a time. A poll running alongside finish may therefore pair a new
         * status with an older phase or percentage.
         */
        private volatile CorpusPhase phase = CorpusPhase.UPLOAD;
        private volatile int overallPct = 0;
        private volatile String status = "RUNNING";
        private volatile String errorMessage;
        /**
         * Stays 0 until finish; snapshot reports null while the job runs, and evictExpired
         * measures the retention window from this value.
         */
        private volatile long finishedAt;
        private volatile boolean cancelRequested = false;

        /** 逐项进度：追加 + {@link #replaceItem} 替换。 */
        private final CopyOnWriteArrayList<CorpusJobItem> items = new CopyOnWriteArrayList<>();

        private final AtomicInteger visionCalls = new AtomicInteger();
        private final AtomicInteger visionCached = new AtomicInteger();
        private final AtomicLong visionTokens = new AtomicLong();
        private final AtomicInteger skipped = new AtomicInteger();
        private final AtomicInteger textTruncated = new AtomicInteger();
        /** 已结构化的页数，由 {@link #reportStructuredSlides} 回写。 */
        private final AtomicInteger structuredSlides = new AtomicInteger();
        /**
         * 0 means no expected total has been reported; otherwise it holds the last positive value
         * passed to reportStructuredSlides.
         */
        private volatile int expectedSlides = 0;

        CorpusJob(String jobId, String projectId, String corpusId, String target, String kind) {
            this.jobId = jobId;
            this.projectId = projectId;
            this.corpusId = corpusId;
            this.target = target;
            this.kind = kind;
        }

        public String jobId() { return jobId; }
        public String projectId() { return projectId; }
        public String corpusId() { return corpusId; }
        public String target() { return target; }
        public String kind() { return kind; }
        public String status() { return status; }

        /**
         * Any status other than the exact string RUNNING counts as terminal, so whatever
         * finalStatus finish receives ends the job for eviction and for findRunningByProject.
         */
        public boolean isTerminal() { return !"RUNNING".equals(status); }

        /** 请求取消；执行方通过 {@link #isCancelRequested()} 检查。 */
        public void requestCancel() { this.cancelRequested = true; }
        public boolean isCancelRequested() { return cancelRequested; }

        /** 上报已产出页数（保留历史最大值）；{@code expected > 0} 时记下预期总页数。 */
        public void reportStructuredSlides(int emitted, int expected) {
            if (expected > 0) {
                this.expectedSlides = expected;
            }
            // The counter only moves up: reports of 3 then 2 leave 3, and a negative emitted value
            // counts as 0.
            this.structuredSlides.accumulateAndGet(Math.max(0, emitted), Math::max);
        }

        /** 推进到 {@code newPhase}，{@code innerPct} 为该阶段内进度(0-100)，自动折算总体。 */
        public void advance(CorpusPhase newPhase, int innerPct) {
            // There is no ordering check: phase and percentage follow the latest call, so
            // reporting an earlier phase lowers overallPct.
            this.phase = newPhase;
            this.overallPct = CorpusPhase.overallProgress(newPhase, innerPct);
        }

        /** 进入终态；SUCCEEDED 时总体百分比钉 100。 */
        public void finish(String finalStatus, String error) {
            this.status = finalStatus;
            this.errorMessage = error;
            this.finishedAt = System.currentTimeMillis();
            // Only SUCCEEDED forces 100; other final statuses keep the last percentage reached,
            // which shows where the job stopped.
            if ("SUCCEEDED".equals(finalStatus)) {
                this.overallPct = 100;
            }
        }

        public void addItem(CorpusJobItem item) {
            items.add(item);
        }

        /** 该图视觉分析真跑了一趟（算一次 vision 调用 + 实耗 token）。 */
        void addVisionCall(long tokens) {
            visionCalls.incrementAndGet();
            visionTokens.addAndGet(tokens);
        }

        /** 该图视觉结果复用缓存、未发起 vision 调用。 */
        void addVisionCached() {
            visionCached.incrementAndGet();
        }

        /** 单项被跳过，不致命。 */
        void addSkipped() {
            skipped.incrementAndGet();
        }

        /** 单篇文本被截断计数（不致命）。 */
        void addTextTruncated() {
            textTruncated.incrementAndGet();
        }

        /** 按 itemId 替换已登记的项。 */
        public void replaceItem(CorpusJobItem updated) {
            // Linear scan by itemId, where each set copies the backing array. An id that was never
            // added is silently ignored, so addItem must run first.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).itemId().equals(updated.itemId())) {
                    items.set(i, updated);
                    return;
                }
            }
        }

        /** 按 itemId 取当前项快照；无则 null。 */
        public CorpusJobItem item(String itemId) {
            // Iterates a snapshot of the list, so concurrent replacements don't disturb the scan;
            // the first matching id wins.
            for (CorpusJobItem it : items) {
                if (it.itemId().equals(itemId)) {
                    return it;
                }
            }
            return null;
        }

        /** 当前进度的快照 Map（每次新建）。{@link LinkedHashMap}：值可空（errorMessage 在成功路径为 null），{@code Map.of} 不允许。 */
        public Map<String, Object> snapshot() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("jobId", jobId);
            m.put("projectId", projectId);
            m.put("corpusId", corpusId);
            m.put("target", target);
            m.put("kind", kind);
            m.put("status", status);
            m.put("phase", phase.name());
            m.put("overallPct", overallPct);
            m.put("startedAt", startedAt);
            m.put("finishedAt", isTerminal() ? finishedAt : null);
            m.put("errorMessage", errorMessage);
            // Copies the list; the items are immutable records, so the returned list stays stable
            // after later replaceItem calls.
            m.put("items", new ArrayList<>(items));
            Map<String, Object> stats = new LinkedHashMap<>();
            stats.put("visionCalls", visionCalls.get());
            stats.put("visionCached", visionCached.get());
            stats.put("visionTokens", visionTokens.get());
            stats.put("skipped", skipped.get());
            stats.put("textTruncated", textTruncated.get());
            stats.put("structuredSlides", structuredSlides.get());
            stats.put("expectedSlides", expectedSlides);
            m.put("stats", stats);
            return m;
        }
    }

    /**
     * Holds all registered jobs; running jobs leave it only through clear.
     */
    private final ConcurrentHashMap<String, CorpusJob> jobs = new ConcurrentHashMap<>();

    /** 新建并登记一个 job（id 由调用方给出）。顺手淘汰过期终态。 */
    public CorpusJob create(String jobId, String projectId, String corpusId, String target, String kind) {
        // Eviction runs only here, so finished jobs stay visible through get until some later job
        // is created.
        evictExpired();
        CorpusJob job = new CorpusJob(jobId, projectId, corpusId, target, kind);
        // A reused jobId silently replaces the earlier job.
        jobs.put(jobId, job);
        return job;
    }

    public CorpusJob get(String jobId) {
        return jobs.get(jobId);
    }

    /** 按项目找一个仍在跑的 job；无则 null。 */
    public CorpusJob findRunningByProject(String projectId) {
        // ConcurrentHashMap iteration order is unspecified, so if one project has several running
        // jobs, any of them may be returned.
        for (CorpusJob j : jobs.values()) {
            if (j.projectId().equals(projectId) && "RUNNING".equals(j.status())) {
                return j;
            }
        }
        return null;
    }

    private void evictExpired() {
        long now = System.currentTimeMillis();
        // A job that finished at time t is removed by the first create after t + 30 minutes;
        // running jobs are never evicted here.
        jobs.values().removeIf(j -> j.isTerminal() && (now - j.finishedAt) > FINISHED_TTL_MS);
    }

    /** 当前登记的 job 数。 */
    public int size() {
        return jobs.size();
    }

    /** 清空全部 job。 */
    public void clear() {
        jobs.clear();
    }

    /** 取该 job 的逐项快照列表。 */
    public static List<CorpusJobItem> itemsOf(CorpusJob job) {
        // Returns a copy, so callers can't change the job's own list.
        return new ArrayList<>(job.items);
    }
}
