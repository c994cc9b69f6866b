/*
 * Holds the per-session state of an agent run: fixed fields for session details, goal, plan,
 * coding and AIGC context, and a metadata key-value map. Most typed accessors read and write
 * entries of that map, including recovery negotiation, finish_task blocking counters, Critic and
 * failure counts, reasoning state, task profile, contract and routing choices, so they share one
 * store that can be snapshotted or replaced. Table schemas and partition columns gathered during
 * the session are kept in concurrent maps and handed to a WorkingMemory, which is built lazily on
 * the first getWorkingMemory call. Per-thread tool-call context lives in a ThreadLocal. Events go
 * out through an optional consumer. Setting the goal also re-detects the prompt locale, so a later
 * setGoal overrides an earlier setInputLocale.
 */
package com.mivelor.server.agent.core;

import com.aliyun.odps.agentic.config.PromptLocale;
import com.aliyun.odps.agentic.memory.context.MemorySessionSource;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.memory.WorkingMemory;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.session.SessionStateSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

/**
 * Agent 执行上下文
 *
 * <p>持有会话元信息、执行计划、元数据 KV 等。
 *
 * <p>实现 {@link MemorySessionSource.Context}，提供与本对象同生命周期的 WorkingMemory。
 */
public class AgentContext implements MemorySessionSource.Context {

    /** 宏观推理器结构化状态 */
    public static final String KEY_HYPOTHESES = "hypotheses";
    /**
     * These keys, like the hypotheses key above, name entries in the metadata map rather than
     * fields, so they are only reached through get/put/remove and the typed accessors below;
     * initReasoning seeds the hypotheses, evidence map, synthesis and active flag together.
     */
    public static final String KEY_EVIDENCE_MAP = "evidenceMap";
    public static final String KEY_SYNTHESIS = "synthesis";
    public static final String KEY_REASONING_ACTIVE = "reasoningActive";
    public static final String KEY_SEMANTIC_PATH = "semanticPath";
    public static final String KEY_MATCHED_DOMAIN = "matchedDomain";
    public static final String KEY_MATCHED_SCENARIO = "matchedScenario";
    /**
     * This key and the deep-research pending key are the only two entries that copyAnalysisIndexes
     * snapshots and restoreAnalysisIndexes replaces.
     */
    public static final String KEY_EXPERT_EVIDENCE_ANALYSES = "expertEvidenceAnalyses";
    public static final String KEY_DEEP_RESEARCH_PENDING_ANALYSES = "deepResearchPendingAnalyses";
    public static final String KEY_ANALYSIS_INDEXES_SNAPSHOT = "analysisIndexesSnapshot";

    // ---- 任务理解字段 ----
    /** 任务画像 */
    public static final String KEY_TASK_PROFILE = "taskProfile";
    /** 任务画像版本 */
    public static final String KEY_TASK_PROFILE_VERSION = "taskProfileVersion";
    /** 交付物追踪器（记录已完成/待完成的交付物） */
    public static final String KEY_DELIVERABLE_TRACKER = "deliverableTracker";
    /** 完成合同（任务完成判定契约） */
    public static final String KEY_COMPLETION_CONTRACT = "completionContract";
    /** 模板命中信息 */
    public static final String KEY_TEMPLATE_MATCH = "templateMatch";
    /** 上一轮 Critic gaps（review 反馈的简短缺失项列表） */
    public static final String KEY_PREVIOUS_CRITIC_GAPS = "previousCriticGaps";

    // ---- 基础信息 ----
    private String sessionId;
    private String sessionType;
    private String connectionId;
    private String projectName;
    private String activeTable;
    /**
     * Assigned only through setGoal, which also recomputes inputLocale from the new text.
     */
    private String goal;

    // ---- 执行状态 ----
    /** 当前执行计划 */
    private ExecutionPlan plan;
    /** 活跃表的上下文数据 */
    private List<Map<String, Object>> tableContexts;
    /** 元数据 Map */
    private Map<String, Object> metadata;

    /**
     * 从 source 中复制分析索引（专家证据分析 / 深度研究待处理分析）的深拷贝快照；
     * 仅复制非空的 Map 索引，source 为 null 时返回空 Map。
     */
    public static Map<String, Object> copyAnalysisIndexes(Map<String, Object> source) {
        // A LinkedHashMap keeps insertion order, so when both indexes are present the expert index
        // precedes the deep-research one.
        Map<String, Object> snapshot = new LinkedHashMap<>();
        if (source != null) {
            for (String key : List.of(KEY_EXPERT_EVIDENCE_ANALYSES, KEY_DEEP_RESEARCH_PENDING_ANALYSES)) {
                // The pattern match skips missing entries, non-Map values and empty maps. For
                // example, a source whose expert index is {} and whose pending index has one entry
                // yields a snapshot holding only the pending key.
                if (source.get(key) instanceof Map<?, ?> index && !index.isEmpty()) {
                    // Deep-copying detaches the snapshot, so later edits to the live index do not
                    // change it.
                    snapshot.put(key, SessionStateSupport.deepCopyObject(index));
                }
            }
        }
        return snapshot;
    }

    /** 用快照替换当前的分析索引 */
    public void restoreAnalysisIndexes(Map<String, Object> snapshot) {
        // Both keys are removed first, so an index absent from the snapshot ends up absent instead
        // of keeping its old value. A null or empty snapshot therefore just clears both indexes.
        remove(KEY_EXPERT_EVIDENCE_ANALYSES);
        remove(KEY_DEEP_RESEARCH_PENDING_ANALYSES);
        // Going through copyAnalysisIndexes again copies deeply and drops empty indexes, so the
        // context never shares map instances with the caller's snapshot.
        copyAnalysisIndexes(snapshot).forEach(this::put);
    }

    /** 创建时间（毫秒级时间戳） */
    private final long createdAtMillis = System.currentTimeMillis();
    /** 当前会话的事件发射器 */
    private Consumer<Map<String, Object>> eventEmitter;

    // ---- 恢复协商状态 map key ----
    /** 恢复待执行步骤描述 */
    public static final String KEY_RECOVERY_PENDING_STEP = "recoveryPendingStep";
    /** 恢复待执行步骤索引 */
    public static final String KEY_RECOVERY_PENDING_STEP_INDEX = "recoveryPendingStepIndex";
    /** 恢复触发工具名 */
    public static final String KEY_RECOVERY_TRIGGER = "recoveryTrigger";
    /** 恢复目标工具名 */
    public static final String KEY_RECOVERY_TARGET_TOOL = "recoveryTargetTool";
    /** 主动恢复模式是否激活 */
    public static final String KEY_RECOVERY_MODE_ACTIVE = "recoveryModeActive";
    /** 恢复模式探索性调用拦截次数 */
    public static final String KEY_RECOVERY_EXPLORATORY_BLOCK_COUNT = "recoveryExploratoryBlockCount";

    // ---- finish_task 阻塞无进展计数 map key ----
    /** finish_task 阻塞且无进展的连续次数 */
    public static final String KEY_FINISH_BLOCKED_CONSECUTIVE_COUNT = "finishBlockedConsecutiveCount";

    /** 最近一次阻塞时的 pendingCount */
    public static final String KEY_FINISH_BLOCKED_PENDING_COUNT = "finishBlockedPendingCount";

    // ---- Critic 调用计数 ----
    /** Critic 调用次数 */
    public static final String KEY_CRITIC_INVOCATION_COUNT = "criticInvocationCount";

    // ---- 失败信号预算 ----
    /** 会话级失败信号累计（不小于 0） */
    public static final String KEY_FAILURE_SIGNALS = "failureSignals";

    // ---- 用户反馈注入 ----
    /** LLM 推理过程中用户追加的反馈信息（线程安全） */
    private volatile String userFeedback;
    /** 系统消息指令 */
    private volatile String systemDirective;
    // ---- 智能上下文感知字段 ----

    /** 已知的分区表（表名 → 分区列名列表） */
    private final Map<String, List<String>> knownPartitionedTables = new ConcurrentHashMap<>();

    /** 已知的表 Schema（小写表名 → TableSchema） */
    private final Map<String, TableSchema> knownTableSchemas = new ConcurrentHashMap<>();

    // ---- 会话级输出样式 ----

    /** 当前会话的输出样式 */
    private OutputStyle outputStyle = OutputStyle.DEFAULT;

    // ---- AIGC 项目上下文 ----
    private String aigcProjectId;
    private String aigcProjectType;
    private Map<String, Object> aigcSnapshot;
    private Map<String, Object> aigcLastEditOutcome;

    // ---- 编程任务上下文 ----

    /** 当前编程任务 ID（无编程任务时 null） */
    private String codingJobId;

    /** 编程任务类型 */
    private String codingJobKind;

    /** Coder 嵌套深度（不小于 0） */
    private int codingDepth = 0;

    /** 编程任务结果列表；没跑过编程任务时 null */
    private List<Map<String, Object>> codingJobOutcomes;

    // ---- SemanticPack 训练循环关联 ----

    /**
     * semantic_pack 训练循环 taskId。
     */
    private String semanticPackTaskId;

    // ---- 本轮是否已切换到辅助数据源 ----
    private boolean auxSourceActive = false;

    // ---- 本轮对话的视觉附件 ----
    // 语义 = "这一轮用户消息自带的图片"，由 consumeAttachedImages 取走后清空，跨轮不累积。
    private volatile List<ContentBlock.Image> attachedImages;

    // ---- 输入语言（由 goal 检测得出，prompt builder 据此选 zh / en）----
    private PromptLocale inputLocale = PromptLocale.EN;

    // ---- 编程任务实时探测 ----
    private transient BiPredicate<String, List<String>> liveCodingJobProbe;

    // ---- 导入任务实时探测 ----
    private transient BiPredicate<String, List<String>> liveImportTaskProbe;

    /**
     * Metadata is the only field initialised here. Because it is a ConcurrentHashMap, concurrent
     * KV accessors do not corrupt it, but it rejects null values, so keys are cleared with remove
     * rather than put(key, null).
     */
    public AgentContext() {
        metadata = new ConcurrentHashMap<>();
    }

    // ==================== Getter / Setter ====================

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionType() {
        return sessionType;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public String getAigcProjectId() {
        return aigcProjectId;
    }

    public void setAigcProjectId(String aigcProjectId) {
        this.aigcProjectId = aigcProjectId;
    }

    public String getAigcProjectType() {
        return aigcProjectType;
    }

    public void setAigcProjectType(String aigcProjectType) {
        this.aigcProjectType = aigcProjectType;
    }

    public Map<String, Object> getAigcSnapshot() {
        return aigcSnapshot;
    }

    public void setAigcSnapshot(Map<String, Object> aigcSnapshot) {
        this.aigcSnapshot = aigcSnapshot;
    }

    public Map<String, Object> getAigcLastEditOutcome() {
        return aigcLastEditOutcome;
    }

    public void setAigcLastEditOutcome(Map<String, Object> aigcLastEditOutcome) {
        this.aigcLastEditOutcome = aigcLastEditOutcome;
    }

    public BiPredicate<String, List<String>> getLiveCodingJobProbe() {
        return liveCodingJobProbe;
    }

    public BiPredicate<String, List<String>> getLiveImportTaskProbe() {
        return liveImportTaskProbe;
    }

    public void setLiveImportTaskProbe(BiPredicate<String, List<String>> probe) {
        this.liveImportTaskProbe = probe;
    }

    public void setLiveCodingJobProbe(BiPredicate<String, List<String>> probe) {
        this.liveCodingJobProbe = probe;
    }

    // ---- 编程任务 getter / setter ----

    public String getCodingJobId() {
        return codingJobId;
    }

    public void setCodingJobId(String codingJobId) {
        this.codingJobId = codingJobId;
    }

    public String getCodingJobKind() {
        return codingJobKind;
    }

    public void setCodingJobKind(String codingJobKind) {
        this.codingJobKind = codingJobKind;
    }

    public int getCodingDepth() {
        return codingDepth;
    }

    public void setCodingDepth(int codingDepth) {
        // Negative depths are clamped, e.g. setCodingDepth(-2) stores 0 and setCodingDepth(3)
        // stores 3.
        this.codingDepth = Math.max(0, codingDepth);
    }

    public List<Map<String, Object>> getCodingJobOutcomes() {
        return codingJobOutcomes;
    }

    public void setCodingJobOutcomes(List<Map<String, Object>> codingJobOutcomes) {
        this.codingJobOutcomes = codingJobOutcomes;
    }

    public String getSemanticPackTaskId() {
        return semanticPackTaskId;
    }

    public void setSemanticPackTaskId(String semanticPackTaskId) {
        this.semanticPackTaskId = semanticPackTaskId;
    }

    public boolean isAuxSourceActive() {
        return auxSourceActive;
    }

    public void setAuxSourceActive(boolean auxSourceActive) {
        this.auxSourceActive = auxSourceActive;
    }

    public List<ContentBlock.Image> getAttachedImages() {
        return attachedImages;
    }

    public void setAttachedImages(List<ContentBlock.Image> attachedImages) {
        // Stores the list reference as given, without copying or taking the lock that
        // consumeAttachedImages and addAttachedImage hold.
        this.attachedImages = attachedImages;
    }

    /** 取走 attachedImages 并清空 — 单轮消费语义，避免图片跨 turn 累积 */
    public synchronized List<ContentBlock.Image> consumeAttachedImages() {
        // Read-and-null happen under the same monitor as addAttachedImage. An image added
        // concurrently therefore lands either in the list returned here or in the next turn's
        // list, never between the two.
        List<ContentBlock.Image> imgs = this.attachedImages;
        this.attachedImages = null;
        // Callers always get a non-null list: an empty immutable one when nothing was attached.
        return imgs == null ? List.of() : imgs;
    }

    /** 追加单张图片到本轮 attachedImages；总是复制后存为不可变列表。 */
    public synchronized void addAttachedImage(ContentBlock.Image image) {
        // Null images are ignored, which also keeps List.copyOf below from failing on a null
        // element.
        if (image == null) {
            return;
        }
        List<ContentBlock.Image> imgs = this.attachedImages;
        // Copy-on-write. The previously published list, which an earlier consumeAttachedImages
        // caller may still hold, is never modified.
        List<ContentBlock.Image> copy = imgs == null ? new ArrayList<>(1) : new ArrayList<>(imgs);
        copy.add(image);
        // List.copyOf makes the stored list immutable, so readers of getAttachedImages cannot add
        // to it behind the lock.
        this.attachedImages = List.copyOf(copy);
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getActiveTable() {
        return activeTable;
    }

    public void setActiveTable(String activeTable) {
        this.activeTable = activeTable;
    }

    public String getGoal() {
        return goal;
    }

    public void setGoal(String goal) {
        this.goal = goal;
        // Re-detects the locale on every goal change, discarding any locale set earlier through
        // setInputLocale.
        this.inputLocale = PromptLocale.detect(goal);
    }

    public ExecutionPlan getPlan() {
        return plan;
    }

    public void setPlan(ExecutionPlan plan) {
        this.plan = plan;
    }

    /** 获取当前执行步骤的描述（第一个 status 为 pending/running 的步骤） */
    public String getPlanStepDescriptionForCurrentStep() {
        // A missing plan or step list yields null, as does a plan whose steps are all finished.
        if (plan == null || plan.getSteps() == null) return null;
        // Returns the first match in list order. For statuses [done, running, pending] it returns
        // the second step's description; for [done, done] it returns null.
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            if ("pending".equals(step.getStatus()) || "running".equals(step.getStatus())) {
                return step.getDescription();
            }
        }
        return null;
    }

    // ---- 表上下文访问 ----

    public List<Map<String, Object>> getTableContexts() {
        return tableContexts;
    }

    public void setTableContexts(List<Map<String, Object>> tableContexts) {
        this.tableContexts = tableContexts;
    }

    /**
     * 是否已加载过活跃表上下文
     */
    public boolean hasTableContexts() {
        // False both when contexts were never set (null) and when an empty list was set.
        return tableContexts != null && !tableContexts.isEmpty();
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        // Every KV accessor and typed metadata getter reads this reference, so the replacement
        // map's own rules, such as whether it accepts null values, then apply to all of them.
        this.metadata = metadata;
    }

    public long getCreatedAtMillis() {
        return createdAtMillis;
    }


    /**
     * 获取事件发射器
     */
    public java.util.function.Consumer<Map<String, Object>> getEventEmitter() {
        return eventEmitter;
    }

    /**
     * 设置事件发射器
     */
    public void setEventEmitter(java.util.function.Consumer<Map<String, Object>> eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    // ==================== 用户反馈注入 ====================

    /**
     * 获取用户反馈（LLM 推理过程中追加的用户指令）
     */
    public String getUserFeedback() {
        return userFeedback;
    }

    /**
     * 设置用户反馈信息（线程安全）
     *
     * @param userFeedback 用户反馈文本
     */
    public void setUserFeedback(String userFeedback) {
        this.userFeedback = userFeedback;
    }

    // ---- 系统消息指令 ----

    /**
     * 获取系统消息指令
     */
    public String getSystemDirective() {
        return systemDirective;
    }

    /**
     * 设置系统消息指令
     */
    public void setSystemDirective(String systemDirective) {
        this.systemDirective = systemDirective;
    }

    // ---- 恢复协商状态 getter / setter ----

    /** 获取恢复待执行步骤描述 */
    public String getRecoveryPendingStep() {
        // stringValue turns a non-String entry into text, so a number stored under this key comes
        // back as its string form.
        return stringValue(get(KEY_RECOVERY_PENDING_STEP));
    }

    /** 设置恢复待执行步骤描述 */
    public void setRecoveryPendingStep(String step) {
        // While metadata is the default ConcurrentHashMap, a null step cannot be stored (put
        // throws NullPointerException). clearRecoveryState removes the key instead.
        put(KEY_RECOVERY_PENDING_STEP, step);
    }

    /** 获取恢复待执行步骤索引 */
    public Integer getRecoveryPendingStepIndex() {
        Object v = get(KEY_RECOVERY_PENDING_STEP_INDEX);
        // Any Number is narrowed to int, e.g. a stored Long 3 returns 3. A missing entry or a
        // non-number returns null.
        return v instanceof Number ? ((Number) v).intValue() : null;
    }

    /** 设置恢复待执行步骤索引 */
    public void setRecoveryPendingStepIndex(Integer idx) {
        put(KEY_RECOVERY_PENDING_STEP_INDEX, idx);
    }

    /** 获取恢复目标工具名 */
    public String getRecoveryTargetTool() {
        return stringValue(get(KEY_RECOVERY_TARGET_TOOL));
    }

    /** 设置恢复目标工具名 */
    public void setRecoveryTargetTool(String tool) {
        put(KEY_RECOVERY_TARGET_TOOL, tool);
    }

    /** 获取恢复触发工具名 */
    public String getRecoveryTrigger() {
        return stringValue(get(KEY_RECOVERY_TRIGGER));
    }

    /** 设置恢复触发工具名 */
    public void setRecoveryTrigger(String trigger) {
        put(KEY_RECOVERY_TRIGGER, trigger);
    }

    /** 主动恢复模式是否激活 */
    public boolean isRecoveryModeActive() {
        // Only an exact Boolean.TRUE counts. A missing key or the string "true" reads as inactive.
        return Boolean.TRUE.equals(get(KEY_RECOVERY_MODE_ACTIVE));
    }

    /** 设置主动恢复模式激活状态 */
    public void setRecoveryModeActive(boolean active) {
        // Deactivation removes the key instead of storing false, so the map holds this key only
        // while recovery mode is active.
        if (active) {
            put(KEY_RECOVERY_MODE_ACTIVE, true);
        } else {
            remove(KEY_RECOVERY_MODE_ACTIVE);
        }
    }

    /** 是否处于恢复中（active 或 pending 不为空） */
    public boolean isInRecoveryMode() {
        // A pending step counts only when it has non-whitespace text, so a stored "  " with the
        // active flag absent reports false.
        return isRecoveryModeActive()
                || (getRecoveryPendingStep() != null && !getRecoveryPendingStep().isBlank());
    }

    /** 获取恢复模式累计探索性调用拦截次数 */
    public int getRecoveryExploratoryBlockCount() {
        Object v = get(KEY_RECOVERY_EXPLORATORY_BLOCK_COUNT);
        // A missing or non-numeric entry reads as 0.
        return (v instanceof Number n) ? n.intValue() : 0;
    }

    /** 累加恢复模式探索性调用拦截次数 */
    public int incrementRecoveryExploratoryBlockCount() {
        // Read-then-write on the map. Starting from no entry, the first call stores and returns 1
        // and the next returns 2.
        int next = getRecoveryExploratoryBlockCount() + 1;
        put(KEY_RECOVERY_EXPLORATORY_BLOCK_COUNT, next);
        return next;
    }

    /** 重置恢复模式探索性调用拦截次数 */
    public void resetRecoveryExploratoryBlockCount() {
        // Removing the key makes the getter fall back to 0.
        remove(KEY_RECOVERY_EXPLORATORY_BLOCK_COUNT);
    }

    /**
     * 清空所有恢复状态。
     * 包括：pending 步骤/索引、触发工具、目标工具、激活标志、探索性调用计数。
     */
    public void clearRecoveryState() {
        // Removes exactly the six recovery keys. Finish-blocking counters, Critic count and
        // failure signals are left untouched.
        remove(KEY_RECOVERY_PENDING_STEP);
        remove(KEY_RECOVERY_PENDING_STEP_INDEX);
        remove(KEY_RECOVERY_TARGET_TOOL);
        remove(KEY_RECOVERY_TRIGGER);
        remove(KEY_RECOVERY_MODE_ACTIVE);
        remove(KEY_RECOVERY_EXPLORATORY_BLOCK_COUNT);
    }

    /** 获取 finish_task 阻塞且无进展的连续次数。 */
    public int getFinishBlockedConsecutiveCount() {
        Object v = get(KEY_FINISH_BLOCKED_CONSECUTIVE_COUNT);
        return (v instanceof Number n) ? n.intValue() : 0;
    }

    /** 获取 finish_task 最近一次阻塞时的 pendingCount（未记录时 -1） */
    public int getLastFinishBlockedPendingCount() {
        // -1 marks "never recorded", so it can be told apart from a recorded pendingCount of 0.
        Object v = get(KEY_FINISH_BLOCKED_PENDING_COUNT);
        return (v instanceof Number n) ? n.intValue() : -1;
    }

    /** 记录一次 finish_task 阻塞并返回连续计数。
     *  首次阻塞或 pendingCount 比上次下降视为有进展，计数先归零；否则在原计数上累加。 */
    public int recordFinishBlockedAndCountNoProgress(int pendingCount) {
        // Trace: pending 5 on the first call has no previous value, so the count resets and
        // becomes 1. Pending 5 again is not lower, so it becomes 2. Pending 3 is lower, so it
        // resets to 1. Pending 4 after 3 is a rise and counts as no progress, giving 2.
        Object prev = get(KEY_FINISH_BLOCKED_PENDING_COUNT);
        Integer lastPending = (prev instanceof Number n) ? n.intValue() : null;
        if (lastPending == null || pendingCount < lastPending) {
            // 有进展：重置计数
            remove(KEY_FINISH_BLOCKED_CONSECUTIVE_COUNT);
        }
        // The new pendingCount is stored before the count is incremented, so the next call
        // compares against this one.
        put(KEY_FINISH_BLOCKED_PENDING_COUNT, pendingCount);
        int next = getFinishBlockedConsecutiveCount() + 1;
        put(KEY_FINISH_BLOCKED_CONSECUTIVE_COUNT, next);
        return next;
    }

    /** 获取 Critic 调用次数。 */
    public int getCriticInvocationCount() {
        Object v = get(KEY_CRITIC_INVOCATION_COUNT);
        return (v instanceof Number n) ? n.intValue() : 0;
    }

    /** 增加 Critic 调用次数。 */
    public void incrementCriticInvocationCount() {
        // With no entry yet the stored count becomes 1. Each call adds exactly one.
        put(KEY_CRITIC_INVOCATION_COUNT, getCriticInvocationCount() + 1);
    }

    // ---- 失败信号预算 ----

    /** 累计失败信号（未设置时 0） */
    public int getFailureSignals() {
        Object v = get(KEY_FAILURE_SIGNALS);
        return (v instanceof Number n) ? n.intValue() : 0;
    }

    /** 设置累计失败信号（负数按 0 处理）。 */
    public void setFailureSignals(int failureSignals) {
        // Negative input is clamped, e.g. setFailureSignals(-3) stores 0.
        put(KEY_FAILURE_SIGNALS, Math.max(0, failureSignals));
    }

    private String stringValue(Object v) {
        // Strings pass through, other non-null values go through String.valueOf (e.g. Integer 7
        // becomes "7"), and null stays null.
        return (v instanceof String s) ? s : (v != null ? String.valueOf(v) : null);
    }

    // ---- 会话级输出样式 ----

    public OutputStyle getOutputStyle() {
        return outputStyle;
    }

    public void setOutputStyle(OutputStyle outputStyle) {
        // Null is mapped to DEFAULT so getOutputStyle never returns null.
        this.outputStyle = outputStyle != null ? outputStyle : OutputStyle.DEFAULT;
    }

    public PromptLocale getInputLocale() {
        return inputLocale;
    }

    public void setInputLocale(PromptLocale inputLocale) {
        // Null is mapped to EN, the same value the field starts with.
        this.inputLocale = inputLocale != null ? inputLocale : PromptLocale.EN;
    }

    // ---- 已知分区表管理 ----

    /**
     * 获取已知分区表映射（表名 → 分区列名列表）
     */
    public Map<String, List<String>> getKnownPartitionedTables() {
        return knownPartitionedTables;
    }

    /**
     * 注册已知分区表
     *
     * @param tableName        表名
     * @param partitionColumns 分区列名列表
     */
    public void addKnownPartitionedTable(String tableName, List<String> partitionColumns) {
        // Stored under the exact name given, replacing any earlier columns for that name. A later
        // lookup with different casing will not match it.
        knownPartitionedTables.put(tableName, partitionColumns);
    }

    // ---- Tool Call 上下文 ----

    /**
     * 当前线程正在执行的 tool_call 上下文（按线程隔离）。
     */
    private final ThreadLocal<CurrentToolCall> currentToolCall = new ThreadLocal<>();

    /** 当前执行的 tool_call 关联上下文 */
    public record CurrentToolCall(
            String toolCallId,
            String planStepId,
            Integer planStepIndex,
            String toolName
    ) {}

    /**
     * 获取当前线程正在执行的 tool_call 上下文。
     */
    public CurrentToolCall getCurrentToolCall() {
        return currentToolCall.get();
    }

    /**
     * 设置当前线程正在执行的 tool_call 上下文；传 null 时清除。
     */
    public void setCurrentToolCall(CurrentToolCall ctc) {
        // Null removes the thread's entry rather than storing null, so no empty ThreadLocal slot
        // is left on the thread.
        if (ctc == null) {
            currentToolCall.remove();
        } else {
            currentToolCall.set(ctc);
        }
    }

    /**
     * 清除当前线程的 tool_call 上下文。
     */
    public void clearCurrentToolCall() {
        currentToolCall.remove();
    }

    /**
     * 表 Schema 信息
     */
    public static class TableSchema implements MemorySessionSource.Schema {
        private final String tableName;
        /**
         * Keys are stored exactly as passed to the constructor. hasColumn and getColumnType
         * lower-case only the query, so they find only columns whose stored names are lower-case.
         */
        private final Map<String, String> columns;           // 列名 → 类型
        private final List<String> partitionColumns;         // 分区列名列表

        public TableSchema(String tableName, Map<String, String> columns, List<String> partitionColumns) {
            this.tableName = tableName;
            this.columns = columns;
            this.partitionColumns = partitionColumns;
        }

        public String getTableName() {
            return tableName;
        }

        public Map<String, String> getColumns() {
            return columns;
        }

        public List<String> getPartitionColumns() {
            return partitionColumns;
        }

        /**
         * 判断列是否存在（按小写列名查找）
         */
        public boolean hasColumn(String columnName) {
            // Lower-cases the lookup name, so hasColumn("ID") matches a stored "id" key, while a
            // stored "UserId" is not found by any query.
            return columns.containsKey(columnName.toLowerCase());
        }

        /**
         * 获取列类型
         */
        public String getColumnType(String columnName) {
            return columns.get(columnName.toLowerCase());
        }

        /**
         * 序列化为 Map。
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("tableName", tableName);
            // Writes fresh copies into new containers, and null columns or partition lists become
            // empty ones, so fromMap can read the result back.
            map.put("columns", columns != null ? new LinkedHashMap<>(columns) : new LinkedHashMap<>());
            map.put("partitionColumns", partitionColumns != null ? new ArrayList<>(partitionColumns) : new ArrayList<>());
            return map;
        }

        /**
         * 从 Map 反序列化（{@link #toMap()} 的逆操作）
         */
        @SuppressWarnings("unchecked")
        public static TableSchema fromMap(Map<String, Object> map) {
            // Returns null for a null map or a missing tableName, so callers must handle a schema
            // that cannot be rebuilt.
            if (map == null) return null;
            // A non-String tableName makes this cast throw ClassCastException.
            String name = (String) map.get("tableName");
            if (name == null) return null;
            Map<String, String> cols = new LinkedHashMap<>();
            Object colsRaw = map.get("columns");
            if (colsRaw instanceof Map<?, ?> colsMap) {
                for (Map.Entry<?, ?> e : colsMap.entrySet()) {
                    // Null keys or values are dropped and the rest are stringified, so a column
                    // map {id: 1} becomes {"id": "1"}.
                    if (e.getKey() != null && e.getValue() != null) {
                        cols.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    }
                }
            }
            List<String> partCols = new ArrayList<>();
            Object partRaw = map.get("partitionColumns");
            // A non-List value is ignored, giving an empty partition list. Null items are skipped
            // and the others stringified.
            if (partRaw instanceof List<?> list) {
                for (Object item : list) {
                    if (item != null) partCols.add(String.valueOf(item));
                }
            }
            return new TableSchema(name, cols, partCols);
        }
    }

    // ==================== 表 Schema 管理 ====================

    /**
     * 获取已知表 Schema 映射
     */
    public Map<String, TableSchema> getKnownTableSchemas() {
        return knownTableSchemas;
    }

    /**
     * 添加表 Schema（表名按小写存储）
     */
    public void addKnownTableSchema(String tableName, TableSchema schema) {
        // Lower-casing the key means "Orders" and "orders" share one entry, and the later add
        // replaces the earlier schema.
        knownTableSchemas.put(tableName.toLowerCase(), schema);
    }

    /**
     * 获取表 Schema（表名按小写查找）
     */
    public TableSchema getTableSchema(String tableName) {
        // Lower-cases the query to match addKnownTableSchema. A null tableName throws
        // NullPointerException from toLowerCase.
        return knownTableSchemas.get(tableName.toLowerCase());
    }

    // ==================== MemorySessionSource.Context 实现 ====================

    /** WorkingMemory 懒加载实例（与本对象同生命周期） */
    private volatile WorkingMemory workingMemory;

    // TableSchema 直接实现 MemorySessionSource.Schema，knownTableSchemas 可直接交给 WorkingMemory，无需额外桥接。

    /**
     * 获取本 session 的 WorkingMemory。
     *
     * <p>首次调用时懒加载构造（双重检查），以 knownTableSchemas / knownPartitionedTables 作为初始 Schema。
     */
    @Override
    public WorkingMemory getWorkingMemory() {
        // On the fast path the volatile field is read once into a local, and no lock is taken once
        // the instance exists.
        WorkingMemory wm = workingMemory;
        if (wm == null) {
            // Locks on this context, the same monitor used by consumeAttachedImages and
            // addAttachedImage.
            synchronized (this) {
                wm = workingMemory;
                if (wm == null) {
                    // Receives the context's own schema and partition maps as they stand on the
                    // first call. The re-check inside the lock ensures only one WorkingMemory is
                    // ever built.
                    wm = new WorkingMemory(knownTableSchemas, knownPartitionedTables);
                    workingMemory = wm;
                }
            }
        }
        return wm;
    }

    /** KV 读 */
    public Object get(String key) {
        // All typed metadata accessors in this class route through get/put/remove, so replacing
        // the map via setMetadata changes where each of them reads and writes.
        return metadata.get(key);
    }

    /** KV 写 */
    public void put(String key, Object value) {
        metadata.put(key, value);
    }

    /** KV 删 */
    public Object remove(String key) {
        return metadata.remove(key);
    }

    /**
     * 模板命中信息；metadata 中未设置时回退到执行计划中的模板信息，无计划时为 null。
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getTemplateMatch() {
        // A Map stored in metadata wins. Any other value type is ignored and the plan's template
        // match is used instead.
        Object value = metadata.get(KEY_TEMPLATE_MATCH);
        if (value instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        return plan != null ? plan.getTemplateMatch() : null;
    }

    /**
     * 设置本轮模板命中信息；传 null 或空 Map 时清除旧值，避免跨轮残留。
     */
    public void setTemplateMatch(Map<String, Object> templateMatch) {
        if (templateMatch == null || templateMatch.isEmpty()) {
            metadata.remove(KEY_TEMPLATE_MATCH);
        } else {
            // A copy is stored, so later changes to the caller's map do not alter this turn's
            // value.
            metadata.put(KEY_TEMPLATE_MATCH, new LinkedHashMap<>(templateMatch));
        }
    }

    /**
     * 上一轮 Critic 给出的 gap 文本列表；未设置时返回空列表。
     */
    @SuppressWarnings("unchecked")
    public List<String> getPreviousCriticGaps() {
        Object value = metadata.get(KEY_PREVIOUS_CRITIC_GAPS);
        if (value instanceof List<?> list) {
            // Returns the stored list itself, which is a mutable ArrayList copy made by the
            // setter. When nothing is stored, an immutable empty list is returned.
            return (List<String>) list;
        }
        return List.of();
    }

    /** 设置上一轮 Critic gaps；空列表/null 清除旧值避免跨轮残留。 */
    public void setPreviousCriticGaps(List<String> gaps) {
        if (gaps == null || gaps.isEmpty()) {
            metadata.remove(KEY_PREVIOUS_CRITIC_GAPS);
        } else {
            // Copied on store, so the caller's list and the context do not share state.
            metadata.put(KEY_PREVIOUS_CRITIC_GAPS, new ArrayList<>(gaps));
        }
    }

    /**
     * 发射事件
     *
     * @param type 事件类型
     * @param data 事件数据
     */
    public void emitEvent(String type, Object data) {
        // Without an emitter the event is dropped. A HashMap is used so that a null data value is
        // still accepted.
        if (eventEmitter != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("type", type);
            event.put("data", data);
            // The consumer is invoked on the calling thread inside this method.
            eventEmitter.accept(event);
        }
    }

    /**
     * 构建当前上下文摘要
     */
    public String buildContextSummary() {
        StringBuilder sb = new StringBuilder();
        // Session type, project and table lines always appear, each with a fallback label when
        // unset. Later lines appear only when their data exists.
        sb.append("当前上下文:\n");
        sb.append("- 会话类型: ").append(sessionType != null ? sessionType : "未知").append("\n");
        sb.append("- 活动项目: ").append(projectName != null ? projectName : "未设置").append("\n");
        sb.append("- 活动表: ").append(activeTable != null ? activeTable : "未设置").append("\n");

        if (goal != null) {
            sb.append("- 当前目标: ").append(goal).append("\n");
        }

        // Only the number of known schemas is reported, not their names or columns.
        if (!knownTableSchemas.isEmpty()) {
            sb.append("- 已知表 Schema: ").append(knownTableSchemas.size()).append(" 张表\n");
        }

        // 任务画像摘要
        TaskProfile profile = getTaskProfile();
        if (profile != null) {
            sb.append("- 任务意图: ").append(profile.getPrimaryIntent()).append("\n");
            sb.append("- 工作流: ").append(profile.getWorkflow()).append("\n");
            if (profile.getDeliverables() != null && !profile.getDeliverables().isEmpty()) {
                sb.append("- 产物要求: ").append(profile.getDeliverables()).append("\n");
            }
            if (profile.getEvidenceRequirement() != null) {
                sb.append("- 证据要求: ").append(profile.getEvidenceRequirement()).append("\n");
            }
        }

        // 完成合同摘要
        CompletionContract contract = getCompletionContract();
        // The contract line appears only when its required deliverables list is non-empty.
        if (contract != null && contract.getRequiredDeliverables() != null && !contract.getRequiredDeliverables().isEmpty()) {
            sb.append("- 完成合同: ").append(contract.getRequiredDeliverables()).append("\n");
        }

        return sb.toString();
    }

    // ---- 宏观推理器结构化状态访问器 ----

    /**
     * 初始化宏观推理器状态
     */
    public void initReasoning() {
        // Re-initialising replaces any existing hypotheses, evidence and synthesis with empty
        // containers, discarding earlier reasoning state.
        put(KEY_REASONING_ACTIVE, true);
        put(KEY_HYPOTHESES, new ArrayList<Map<String, Object>>());
        put(KEY_EVIDENCE_MAP, new HashMap<String, List<Map<String, Object>>>());
        put(KEY_SYNTHESIS, new HashMap<String, Object>());
    }

    /**
     * 是否正在进行分析推理
     */
    public boolean isReasoningActive() {
        return Boolean.TRUE.equals(get(KEY_REASONING_ACTIVE));
    }

    /**
     * 获取假设列表
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getHypotheses() {
        Object h = get(KEY_HYPOTHESES);
        // The fallback list is not stored, so entries added to it before initReasoning runs are
        // lost.
        return (h instanceof List) ? (List<Map<String, Object>>) h : new ArrayList<>();
    }

    /**
     * 获取证据映射
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<Map<String, Object>>> getEvidenceMap() {
        Object e = get(KEY_EVIDENCE_MAP);
        // Like getHypotheses, the fallback map is returned without being saved into metadata.
        return (e instanceof Map) ? (Map<String, List<Map<String, Object>>>) e : new HashMap<>();
    }

    // ---- 任务理解访问器 ----

    /**
     * 获取任务画像
     */
    public TaskProfile getTaskProfile() {
        Object p = get(KEY_TASK_PROFILE);
        // A missing entry or a value of another type reads as null.
        return (p instanceof TaskProfile) ? (TaskProfile) p : null;
    }

    /**
     * 设置任务画像
     */
    public void setTaskProfile(TaskProfile profile) {
        put(KEY_TASK_PROFILE, profile);
    }

    /**
     * 获取任务画像版本
     */
    public Integer getTaskProfileVersion() {
        Object v = get(KEY_TASK_PROFILE_VERSION);
        return (v instanceof Number) ? ((Number) v).intValue() : null;
    }

    /**
     * 设置任务画像版本
     */
    public void setTaskProfileVersion(int version) {
        // The int is boxed to Integer. getTaskProfileVersion accepts any Number.
        put(KEY_TASK_PROFILE_VERSION, version);
    }

    /**
     * 获取交付物追踪器（不存在时创建并保存）
     */
    public DeliverableTracker getDeliverableTracker() {
        // Lazily creates the tracker and stores it, so every caller gets the same instance and its
        // updates persist.
        Object t = get(KEY_DELIVERABLE_TRACKER);
        if (t instanceof DeliverableTracker) {
            return (DeliverableTracker) t;
        }
        DeliverableTracker newTracker = new DeliverableTracker();
        put(KEY_DELIVERABLE_TRACKER, newTracker);
        return newTracker;
    }

    /**
     * 设置交付物追踪器
     */
    public void setDeliverableTracker(DeliverableTracker tracker) {
        put(KEY_DELIVERABLE_TRACKER, tracker);
    }

    /**
     * 获取完成合同
     */
    public CompletionContract getCompletionContract() {
        Object c = get(KEY_COMPLETION_CONTRACT);
        return (c instanceof CompletionContract) ? (CompletionContract) c : null;
    }

    /**
     * 设置完成合同
     */
    public void setCompletionContract(CompletionContract contract) {
        put(KEY_COMPLETION_CONTRACT, contract);
    }

    // ==================== 双路径分发接入 ====================

    /**
     * 获取当前语义执行路径
     */
    public String getSemanticPath() {
        Object p = get(KEY_SEMANTIC_PATH);
        // A non-String value reads as null, and so does a missing one.
        return (p instanceof String) ? (String) p : null;
    }

    /**
     * 设置语义执行路径
     */
    public void setSemanticPath(String path) {
        put(KEY_SEMANTIC_PATH, path);
    }

    /**
     * 是否为语义Agent路径
     */
    public boolean isSemanticAgentPath() {
        // Requires an exact, case-sensitive match with "semantic_agent_path". A null path yields
        // false.
        return "semantic_agent_path".equals(getSemanticPath());
    }

    /**
     * 获取匹配到的数据领域
     */
    public String getMatchedDomain() {
        Object d = get(KEY_MATCHED_DOMAIN);
        return (d instanceof String) ? (String) d : null;
    }

    /**
     * 设置匹配到的数据领域
     */
    public void setMatchedDomain(String domain) {
        put(KEY_MATCHED_DOMAIN, domain);
    }

    /**
     * 获取匹配到的分析场景
     */
    public String getMatchedScenario() {
        Object s = get(KEY_MATCHED_SCENARIO);
        return (s instanceof String) ? (String) s : null;
    }

    /**
     * 设置匹配到的分析场景
     */
    public void setMatchedScenario(String scenario) {
        put(KEY_MATCHED_SCENARIO, scenario);
    }

    /**
     * 获取 Agent 循环选定的领域
     */
    public String getSelectedDomain() {
        // Uses the literal key "selectedDomain", which has no constant, so writes elsewhere must
        // use the same spelling.
        Object d = get("selectedDomain");
        return (d instanceof String) ? (String) d : null;
    }

    /**
     * 设置 Agent 循环选定的领域
     */
    public void setSelectedDomain(String domain) {
        put("selectedDomain", domain);
    }

}
