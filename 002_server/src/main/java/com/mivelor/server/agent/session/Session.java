/*
 * Holds the mutable state of one agent conversation in memory and converts it to and from plain
 * maps for storage and live pushes. Setters deep-copy incoming collections, while the add methods
 * append a copy and then trim the oldest entries to the SessionManager hot limits, so recent data
 * stays in memory and older data is left to archiving. Query results are split into a summary kept
 * in queryResults and a full copy parked in pendingArchivedQueryResults until
 * addPublishedQueryResult removes it. toPersistedStateMap trims and fills message IDs before
 * copying fields. fromMap rebuilds a Session through the same setters and then marks the restored
 * counts as already persisted.
 */
package com.mivelor.server.agent.session;

import com.aliyun.odps.agentic.memory.context.MemorySessionSource;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.protocol.ContentBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent 会话对象
 *
 * 封装单轮或多轮 Agent 交互的会话状态，包括消息记录、计划、执行结果等。
 *
 * 序列化支持：
 * - toMap() / fromMap()  用于持久化快照
 * - toLivePayload()      用于实时推送载荷
 * - toPersistedStateMap() 生成全量快照
 */
public class Session implements MemorySessionSource.SessionView {

    /**
     * Used only for debug lines that report how many hot entries a trim removed, tagged with the
     * session id.
     */
    private static final Logger log = LoggerFactory.getLogger(Session.class);

    // --- 基本标识字段 ---

    /** 会话唯一标识 */
    private String id;
    /** 会话类型：agent / multi_agent */
    private String type;
    /** 会话标题 */
    private String title;
    /** 标题是否锁定 */
    private boolean titleLocked;
    /** 会话状态，初始为 active */
    private String status;
    /** 用户原始目标 */
    private String goal;
    /** 最终回复结果 */
    private Object result;
    /** 错误信息 */
    private String error;
    /** 最近 checkpoint ID */
    private String checkpoint;
    /** 创建时间戳（毫秒） */
    private long createdAt;
    /** 最后更新时间戳（毫秒） */
    private long updatedAt;
    /** 状态版本号 */
    private long stateVersion;
    /** 最近一条事件写入时间（毫秒） */
    private Long lastEventAt;
    /** 最近一次转入终态的时间戳（毫秒），NULL 表示未进入终态 */
    private Long terminalAt;

    // --- 消息与状态字段 ---

    /**
     * 消息列表。
     * 使用 Collections.synchronizedList 确保多线程写入安全。
     */
    private List<Map<String, Object>> messages;
    /** 总消息数（含已归档部分） */
    private long messageCount;

    // --- Agent / Plan 执行字段 ---

    /** Agent 执行模式，初始为 clarify */
    private String mode;
    /** 运行状态，初始为 idle */
    private String runState;
    /** 计划审批状态，初始为 not_required */
    private String planApprovalStatus;
    /** 当前执行计划 */
    private ExecutionPlan plan;
    /** 草稿计划 */
    private ExecutionPlan draftPlan;
    /** 已审批执行计划 */
    private ExecutionPlan approvedPlan;
    /** 执行检查点清单 */
    private List<Map<String, Object>> checklist;
    /** 待处理的澄清请求 */
    private Map<String, Object> pendingClarification;
    /** 待确认操作列表 */
    private List<String> pendingConfirmationIds;
    /** 范围约束合约 */
    private Map<String, Object> scopeContract;
    /** 恢复用 checkpoint ID */
    private String resumeCheckpointId;
    /** 标记上一次中断是否已经提交过方案修改 */
    private boolean planEditResumeIntent;
    /** 计划版本历史（末尾 20 条在热内存） */
    private List<Map<String, Object>> planVersions;
    /** 总计划版本数（含已归档部分） */
    private int planVersionCount;
    /** 确认策略 */
    private String confirmationPolicy;

    // --- 作用域 / 数据上下文字段 ---

    private String connectionId;
    private String projectName;
    /** 已累积的表 schema（按插入顺序，热内存最多保留 100 个） */
    private Map<String, Map<String, Object>> accumulatedSchemas;
    /** 查询结果摘要（热内存最多保留 10 条） */
    private List<Map<String, Object>> queryResults;
    /** 中间结果（热内存最多保留 20 条） */
    private List<Map<String, Object>> intermediateResults;
    /**
     * Never assigned raw: the setter stores only what
     * SessionStateSupport.canonicalizeSelectedDomains returns, and the constructor leaves it null
     * until the setter runs.
     */
    private List<String> selectedDomains;
    private List<String> tableReferences;
    /**
     * The setter keeps the caller's map by reference, unlike the snapshot fields below that are
     * deep-copied. fromMap passes a shallow LinkedHashMap copy built by safeCastMap.
     */
    private Map<String, Object> tableReferenceSchemas;
    /**
     * Stored by reference like tableReferenceSchemas. Nested values are shared with whoever set
     * it, because neither the setter nor toPersistedStateMap copies it.
     */
    private Map<String, Object> aigcContext;
    /**
     * Transient and left out of toPersistedStateMap, so images never reach a snapshot, and a
     * session rebuilt by fromMap always starts with this field null.
     */
    private transient List<ContentBlock.Image> attachedImages;
    /** 会话内是否曾用过归档工具/检索 */
    private boolean archiveToolsUsed;
    /** 会话内是否曾产出 aigc 内容 */
    private boolean aigcContentProduced;
    /** 粘性 aigc 项目 ID，跨轮复用 */
    private String aigcStickyProjectId;
    /** 粘性 aigc 内容类型 */
    private String aigcStickyProjectType;
    /** 用户是否拒绝过确认 */
    private boolean userDeniedConfirmation;
    /** Workspace 工作目录 */
    private String workspacePath;
    /** Workspace 规则文本 */
    private String workspaceInstructions;

    // --- Bridge / 执行视图 / 各类状态快照 ---

    /** 桥接元数据（如 scheduledTaskId、triggerType 等） */
    private Map<String, Object> bridgeMetadata;
    /** 最近一次进度快照 */
    private Map<String, Object> latestProgressSnapshot;
    /** Artifact 摘要快照 */
    private List<Map<String, Object>> artifactSummaries;
    /** 结构化执行视图（steps/toolCalls/diagnostics，热内存保留尾部） */
    private Map<String, Object> executionView;
    /** 当前响应锚点 ID */
    private String currentResponseAnchorId;
    /** 结构化会话快照字段 */
    private Map<String, Object> taskProfileSnapshot;
    /**
     * This snapshot and the research tree snapshot are deep-copied on set and again when
     * serialized, so later edits by the caller do not leak into the session.
     */
    private Map<String, Object> completionContractSnapshot;
    private Map<String, Object> researchTreeSnapshot;
    /**
     * Only ever read and written through AgentContext.copyAnalysisIndexes, and toPersistedStateMap
     * takes it through the getter rather than the field.
     */
    private Map<String, Object> analysisIndexesSnapshot;
    private String outputStyle;
    private Map<String, Object> semanticHintSnapshot;
    /**
     * A Boolean rather than a boolean, so null means the flag was never set. fromMap only assigns
     * it when the stored value is really a Boolean.
     */
    private Boolean semanticEnabled;
    private String semanticPath;
    private String matchedDomain;
    private String matchedScenario;

    // --- 归档 / 运行时瞬态字段 ---

    /** 最近一次持久化时的 messageCount 快照 */
    private transient int persistedMessageCount;
    /** 最近一次持久化时的 planVersionCount 快照 */
    private transient int persistedPlanVersionCount;
    /** 旧版归档计数（默认 -1） */
    private transient long legacyArchivedCount = -1;
    /** 是否需要在下次归档时替换 executionView */
    private transient boolean resetExecutionViewArchive;
    /** 待归档的完整查询结果（按 resultRef 索引，发布后移除） */
    private transient Map<String, Map<String, Object>> pendingArchivedQueryResults;
    /** 当前轮次 ID */
    private transient String currentTurnId;
    /** 聚合指标数据 */
    private Map<String, Object> metricsAggregates;
    /** 运行时 grounding 校验器开关 */
    private Boolean runtimeGroundingValidator;

    /** 轮次序号计数器 */
    private int turnSequence;

    /** 会话状态锁（保护 turnSequence 递增） */
    final transient ReentrantLock stateLock = new ReentrantLock();

    // --- 完成 turn 身份 ---

    /** 最近完成的 turn ID */
    private volatile String completedTurnId;

    /**
     * Every collection that has an add method or a trim step is created non-null here, so the
     * adders and trims can work on a brand-new session. Maps without trimming, such as
     * bridgeMetadata, stay null until used.
     */
    public Session(String id, String type, String title) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.status = "active";
        this.mode = "clarify";
        this.runState = "idle";
        this.planApprovalStatus = "not_required";
        // updatedAt and lastEventAt are both set to this same reading, so a new session reports no
        // gap between creation and its last activity.
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = this.createdAt;
        this.stateVersion = 0;
        this.lastEventAt = this.createdAt;
        // Null is the marker for a session that has never reached a terminal state. Callers
        // compare against null, not zero.
        this.terminalAt = null;
        // Wrapping in Collections.synchronizedList makes the list its own lock. safeCopyList,
        // trimTailWithCount and ensureMessageIds all synchronize on that same object, so copies
        // and trims do not interleave with adds made through the wrapper.
        this.messages = Collections.synchronizedList(new ArrayList<>());
        this.messageCount = 0;
        this.checklist = Collections.synchronizedList(new ArrayList<>());
        this.pendingConfirmationIds = Collections.synchronizedList(new ArrayList<>());
        this.planVersions = Collections.synchronizedList(new ArrayList<>());
        this.planVersionCount = 0;
        // A LinkedHashMap keeps insertion order, which trimOrderedMapTailWithCount relies on to
        // evict the oldest table first.
        this.accumulatedSchemas = new LinkedHashMap<>();
        this.queryResults = Collections.synchronizedList(new ArrayList<>());
        this.intermediateResults = Collections.synchronizedList(new ArrayList<>());
        // It starts empty without the steps, toolCalls and diagnostics lists; ensureExecutionView
        // adds those on demand.
        this.executionView = new LinkedHashMap<>();
        // The two persisted counters are transient. Starting them at zero means every message and
        // plan version of a fresh session counts as not yet persisted.
        this.persistedMessageCount = 0;
        this.persistedPlanVersionCount = 0;
        this.resetExecutionViewArchive = false;
        // This map is not reassigned anywhere in the class. That is why addQueryResult,
        // addPublishedQueryResult and clearPendingArchivedQueryResults use it without a null
        // check.
        this.pendingArchivedQueryResults = new LinkedHashMap<>();
        // turnSequence 从 0 开始；反序列化时由 fromMap 恢复
        this.turnSequence = 0;
    }

    /** 获取会话 ID */
    public String getId() {
        return id;
    }

    /** 获取会话类型 */
    public String getType() {
        return type;
    }

    /** 会话级 type 升级：仅允许 agent → multi_agent */
    public void upgradeType(String newType) {
        // Both guards return silently, so any other target type, and any session that is not
        // currently agent, is left unchanged. For example, upgrading a multi_agent session or
        // asking for agent leaves type as it was.
        if (!"multi_agent".equals(newType)) return;
        if (!"agent".equals(this.type)) return;
        this.type = newType;
    }

    /** 获取会话标题 */
    public String getTitle() {
        return title;
    }

    /** 设置会话标题 */
    public void setTitle(String title) {
        this.title = title;
    }

    /** 判断标题是否锁定 */
    public boolean isTitleLocked() {
        return titleLocked;
    }

    /** 设置标题锁定状态 */
    public void setTitleLocked(boolean titleLocked) {
        this.titleLocked = titleLocked;
    }

    /** 获取会话状态 */
    public String getStatus() {
        return status;
    }

    /** 设置会话状态 */
    public void setStatus(String status) {
        this.status = status;
    }

    /** 获取用户原始目标 */
    public String getGoal() {
        return goal;
    }

    /** 设置用户原始目标 */
    public void setGoal(String goal) {
        this.goal = goal;
    }

    /** 获取最终回复结果 */
    public Object getResult() {
        return result;
    }

    /** 设置最终回复结果 */
    public void setResult(Object result) {
        this.result = result;
    }

    /** 获取错误信息 */
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /** 获取最近 checkpoint ID */
    public String getCheckpoint() {
        return checkpoint;
    }

    /** 设置最近 checkpoint ID */
    public void setCheckpoint(String checkpoint) {
        this.checkpoint = checkpoint;
    }

    /** 获取创建时间戳（毫秒） */
    public long getCreatedAt() {
        return createdAt;
    }

    /** 设置创建时间戳（反序列化用） */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /** 获取最后更新时间戳（毫秒） */
    public long getUpdatedAt() {
        return updatedAt;
    }

    /** 设置最后更新时间戳 */
    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /** 获取状态版本号 */
    public long getStateVersion() {
        return stateVersion;
    }

    /** 设置状态版本号（反序列化用） */
    public void setStateVersion(long stateVersion) {
        this.stateVersion = stateVersion;
    }

    /** 获取最近事件时间戳（毫秒） */
    public Long getLastEventAt() {
        return lastEventAt;
    }

    /** 设置最近事件时间戳 */
    public void setLastEventAt(Long lastEventAt) {
        this.lastEventAt = lastEventAt;
    }

    /** 获取终态转入时间戳（毫秒），NULL 表示未进入终态 */
    public Long getTerminalAt() {
        return terminalAt;
    }

    /** 设置终态转入时间戳 */
    public void setTerminalAt(Long terminalAt) {
        this.terminalAt = terminalAt;
    }

    /** 获取消息列表 */
    public List<Map<String, Object>> getMessages() {
        return messages;
    }

    /**
     * 设置消息列表（反序列化时从持久化存储恢复）。
     * 入参被深拷贝为线程安全的 synchronizedList。
     */
    public void setMessages(List<Map<String, Object>> messages) {
        // Only the list is replaced: messageCount is not touched, so callers that load messages
        // must set the total count themselves, as fromMap does. A null argument yields an empty
        // synchronized list, and null items become empty maps.
        this.messages = copyObjectMapList(messages);
    }

    /** 获取总消息数（含已归档部分） */
    public long getMessageCount() {
        return messageCount;
    }

    /** 设置总消息数（反序列化用） */
    public void setMessageCount(long messageCount) {
        // A negative stored count is clamped to 0, which keeps the ordinal arithmetic in
        // ensureMessageIds from going below the first message.
        this.messageCount = Math.max(0, messageCount);
    }

    /** 获取执行模式 */
    public String getMode() {
        return mode;
    }

    /** 设置执行模式 */
    public void setMode(String mode) {
        this.mode = mode;
    }

    /** 获取运行状态 */
    public String getRunState() {
        return runState;
    }

    /** 设置运行状态 */
    public void setRunState(String runState) {
        this.runState = runState;
    }

    /** 获取计划审批状态 */
    public String getPlanApprovalStatus() {
        return planApprovalStatus;
    }

    /** 设置计划审批状态 */
    public void setPlanApprovalStatus(String planApprovalStatus) {
        this.planApprovalStatus = planApprovalStatus;
    }

    /** 获取当前执行计划 */
    public ExecutionPlan getPlan() {
        return plan;
    }

    /** 设置当前执行计划 */
    public void setPlan(ExecutionPlan plan) {
        this.plan = plan;
    }

    /** 获取草稿计划 */
    public ExecutionPlan getDraftPlan() {
        return draftPlan;
    }

    /** 设置草稿计划 */
    public void setDraftPlan(ExecutionPlan draftPlan) {
        this.draftPlan = draftPlan;
    }

    /** 获取已审批执行计划 */
    public ExecutionPlan getApprovedPlan() {
        return approvedPlan;
    }

    /** 设置已审批执行计划 */
    public void setApprovedPlan(ExecutionPlan approvedPlan) {
        this.approvedPlan = approvedPlan;
    }

    /** 获取执行检查点清单 */
    public List<Map<String, Object>> getChecklist() {
        return checklist;
    }

    /** 设置执行检查点清单 */
    public void setChecklist(List<Map<String, Object>> checklist) {
        // The incoming list is copied, not wrapped, so the caller keeps its own list. A null
        // argument resets to an empty synchronized list instead of leaving the field null.
        this.checklist = checklist != null
            ? Collections.synchronizedList(new ArrayList<>(checklist))
            : Collections.synchronizedList(new ArrayList<>());
    }

    /** 获取待处理的澄清请求 */
    public Map<String, Object> getPendingClarification() {
        return pendingClarification;
    }

    /** 设置待处理的澄清请求 */
    public void setPendingClarification(Map<String, Object> pendingClarification) {
        // A null argument clears the request. Any other map is deep-copied through
        // SessionStateSupport, so nested maps are not shared with the caller.
        this.pendingClarification = pendingClarification != null ? castDeepCopyMap(pendingClarification) : null;
    }

    /** 获取待确认操作ID列表 */
    public List<String> getPendingConfirmationIds() {
        return pendingConfirmationIds;
    }

    /** 设置待确认操作ID列表 */
    public void setPendingConfirmationIds(List<String> pendingConfirmationIds) {
        // Copies the IDs into a fresh synchronized list. Null clears the list but never leaves the
        // field null, so getPendingConfirmationIds always returns a list.
        this.pendingConfirmationIds = pendingConfirmationIds != null
            ? Collections.synchronizedList(new ArrayList<>(pendingConfirmationIds))
            : Collections.synchronizedList(new ArrayList<>());
    }

    /** 获取范围约束合约 */
    public Map<String, Object> getScopeContract() {
        return scopeContract;
    }

    /** 设置范围约束合约 */
    public void setScopeContract(Map<String, Object> scopeContract) {
        this.scopeContract = scopeContract != null ? castDeepCopyMap(scopeContract) : null;
    }

    /** 获取恢复用 checkpoint ID */
    public String getResumeCheckpointId() {
        return resumeCheckpointId;
    }

    /** 设置恢复用 checkpoint ID */
    public void setResumeCheckpointId(String resumeCheckpointId) {
        this.resumeCheckpointId = resumeCheckpointId;
    }

    /** 判断上一次中断是否已提交方案修改 */
    public boolean isPlanEditResumeIntent() {
        return planEditResumeIntent;
    }

    /** 设置方案修改意图标记 */
    public void setPlanEditResumeIntent(boolean planEditResumeIntent) {
        this.planEditResumeIntent = planEditResumeIntent;
    }

    /** 会话内是否曾使用过归档工具 */
    public boolean isArchiveToolsUsed() {
        return archiveToolsUsed;
    }

    /** 标记会话已使用归档工具 */
    public void setArchiveToolsUsed(boolean archiveToolsUsed) {
        this.archiveToolsUsed = archiveToolsUsed;
    }

    /** 会话内是否曾产出过 aigc 内容 */
    public boolean isAigcContentProduced() {
        return aigcContentProduced;
    }

    public void setAigcContentProduced(boolean aigcContentProduced) {
        this.aigcContentProduced = aigcContentProduced;
    }

    /** 获取粘性 aigc 项目 ID（跨轮复用已选中的项目） */
    public String getAigcStickyProjectId() {
        return aigcStickyProjectId;
    }

    public void setAigcStickyProjectId(String aigcStickyProjectId) {
        this.aigcStickyProjectId = aigcStickyProjectId;
    }

    /** 获取粘性 aigc 内容类型 */
    public String getAigcStickyProjectType() {
        return aigcStickyProjectType;
    }

    public void setAigcStickyProjectType(String aigcStickyProjectType) {
        this.aigcStickyProjectType = aigcStickyProjectType;
    }

    /** 用户是否拒绝过确认操作 */
    public boolean isUserDeniedConfirmation() {
        return userDeniedConfirmation;
    }

    public void setUserDeniedConfirmation(boolean deniedConfirmation) {
        this.userDeniedConfirmation = deniedConfirmation;
    }

    /** Workspace 工作目录路径 */
    public String getWorkspacePath() {
        return workspacePath;
    }

    public void setWorkspacePath(String workspacePath) {
        this.workspacePath = workspacePath;
    }

    /** Workspace 规则文本 */
    public String getWorkspaceInstructions() {
        return workspaceInstructions;
    }

    public void setWorkspaceInstructions(String workspaceInstructions) {
        this.workspaceInstructions = workspaceInstructions;
    }

    /** 获取计划版本历史 */
    public List<Map<String, Object>> getPlanVersions() {
        return planVersions;
    }

    /**
     * 设置计划版本列表（反序列化时从持久化存储恢复）。
     * 升级为线程安全的 synchronized 包装，并执行热裁剪保持与运行时写入逻辑一致。
     */
    public void setPlanVersions(List<Map<String, Object>> planVersions) {
        // Copies the list and immediately drops versions beyond HOT_PLAN_VERSION_LIMIT from the
        // front. planVersionCount is left alone, so the total can stay above the hot list size.
        this.planVersions = copyObjectMapList(planVersions);
        trimHotPlanVersions();
    }

    /** 获取总计划版本数 */
    public int getPlanVersionCount() {
        return planVersionCount;
    }

    /** 设置总计划版本数（反序列化用） */
    public void setPlanVersionCount(int planVersionCount) {
        // Negative totals are clamped to 0, the same rule as setMessageCount.
        this.planVersionCount = Math.max(0, planVersionCount);
    }

    /** 获取确认策略 */
    public String getConfirmationPolicy() {
        return confirmationPolicy;
    }

    /** 设置确认策略 */
    public void setConfirmationPolicy(String confirmationPolicy) {
        this.confirmationPolicy = confirmationPolicy;
    }

    /** 获取调度任务 ID（从 bridgeMetadata 读取） */
    public String getScheduledTaskId() {
        // Uses a pattern-matching instanceof, so a missing key, a null map or a non-String value
        // all read as null.
        return bridgeMetadata != null && bridgeMetadata.get("scheduledTaskId") instanceof String s ? s : null;
    }

    /** 设置调度任务 ID（写入 bridgeMetadata） */
    public void setScheduledTaskId(String scheduledTaskId) {
        // The map is created even when the argument is null, but a null value is never written.
        // Passing null therefore leaves any earlier scheduledTaskId in place rather than clearing
        // it.
        ensureBridgeMetadata();
        if (scheduledTaskId != null) {
            bridgeMetadata.put("scheduledTaskId", scheduledTaskId);
        }
    }

    /** 获取触发类型（从 bridgeMetadata 读取） */
    public String getTriggerType() {
        return bridgeMetadata != null && bridgeMetadata.get("triggerType") instanceof String s ? s : null;
    }

    /** 设置触发类型 */
    public void setTriggerType(String triggerType) {
        ensureBridgeMetadata();
        // Same rule as setScheduledTaskId: null is ignored, so an existing triggerType can only be
        // replaced with another non-null value.
        if (triggerType != null) {
            bridgeMetadata.put("triggerType", triggerType);
        }
    }

    /** 懒初始化 bridgeMetadata 容器 */
    private void ensureBridgeMetadata() {
        if (bridgeMetadata == null) {
            bridgeMetadata = new LinkedHashMap<>();
        }
    }

    /** 获取连接 ID */
    public String getConnectionId() {
        return connectionId;
    }

    /** 设置连接 ID */
    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /** 获取已累积的表 schema */
    public Map<String, Map<String, Object>> getAccumulatedSchemas() {
        return accumulatedSchemas;
    }

    public void setAccumulatedSchemas(Map<String, Map<String, Object>> accumulatedSchemas) {
        // A fresh LinkedHashMap is built so that the caller's iteration order carries over and the
        // caller's map is not kept.
        LinkedHashMap<String, Map<String, Object>> orderedSchemas = new LinkedHashMap<>();
        if (accumulatedSchemas != null) {
            for (Map.Entry<String, Map<String, Object>> entry : accumulatedSchemas.entrySet()) {
                // Entries with a null key or a null schema are dropped, so the hot map never holds
                // either.
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                orderedSchemas.put(entry.getKey(), castDeepCopyMap(entry.getValue()));
            }
        }
        this.accumulatedSchemas = orderedSchemas;
        // Trims after the rebuild. For example, restoring more schemas than HOT_SCHEMA_LIMIT keeps
        // only the last ones in the incoming order.
        trimHotSchemas();
    }

    public List<Map<String, Object>> getQueryResults() {
        return queryResults;
    }

    public void setQueryResults(List<Map<String, Object>> queryResults) {
        // Restored summaries are taken as they are; they are not passed through
        // buildQueryResultSummary again and nothing is added to pendingArchivedQueryResults.
        this.queryResults = copyObjectMapList(queryResults);
        trimHotQueryResults();
    }

    public List<Map<String, Object>> getIntermediateResults() {
        return intermediateResults;
    }

    public void setIntermediateResults(List<Map<String, Object>> intermediateResults) {
        // Unlike addIntermediateResult, restored entries are not given a timestamp here; they are
        // only copied and trimmed.
        this.intermediateResults = copyObjectMapList(intermediateResults);
        trimHotIntermediateResults();
    }

    public List<String> getSelectedDomains() {
        return selectedDomains;
    }

    /** 设置已选领域（规范化后保存） */
    public void setSelectedDomains(List<String> selectedDomains) {
        this.selectedDomains = SessionStateSupport.canonicalizeSelectedDomains(selectedDomains);
    }

    /** 获取表引用列表 */
    public List<String> getTableReferences() {
        return tableReferences;
    }

    /** 设置表引用列表 */
    public void setTableReferences(List<String> tableReferences) {
        this.tableReferences = tableReferences;
    }

    public Map<String, Object> getTableReferenceSchemas() {
        return tableReferenceSchemas;
    }

    public void setTableReferenceSchemas(Map<String, Object> tableReferenceSchemas) {
        this.tableReferenceSchemas = tableReferenceSchemas;
    }

    public Map<String, Object> getAigcContext() {
        return aigcContext;
    }

    public void setAigcContext(Map<String, Object> aigcContext) {
        this.aigcContext = aigcContext;
    }

    public List<ContentBlock.Image> getAttachedImages() {
        return attachedImages;
    }

    public void setAttachedImages(List<ContentBlock.Image> attachedImages) {
        this.attachedImages = attachedImages;
    }

    public String getOutputStyle() {
        return outputStyle;
    }

    public void setOutputStyle(String outputStyle) {
        this.outputStyle = outputStyle;
    }

    public Map<String, Object> getSemanticHintSnapshot() {
        return semanticHintSnapshot;
    }

    public void setSemanticHintSnapshot(Map<String, Object> semanticHintSnapshot) {
        // Null clears the snapshot; otherwise a deep copy is kept so the caller's nested maps stay
        // separate.
        this.semanticHintSnapshot = semanticHintSnapshot != null ? castDeepCopyMap(semanticHintSnapshot) : null;
    }

    public Boolean getSemanticEnabled() {
        return semanticEnabled;
    }

    public void setSemanticEnabled(Boolean semanticEnabled) {
        this.semanticEnabled = semanticEnabled;
    }

    public String getSemanticPath() {
        return semanticPath;
    }

    public void setSemanticPath(String semanticPath) {
        this.semanticPath = semanticPath;
    }

    public String getMatchedDomain() {
        return matchedDomain;
    }

    public void setMatchedDomain(String matchedDomain) {
        this.matchedDomain = matchedDomain;
    }

    public String getMatchedScenario() {
        return matchedScenario;
    }

    public void setMatchedScenario(String matchedScenario) {
        this.matchedScenario = matchedScenario;
    }

    public Map<String, Object> getBridgeMetadata() {
        return bridgeMetadata;
    }

    public void setBridgeMetadata(Map<String, Object> bridgeMetadata) {
        // Replaces the whole metadata map, including scheduledTaskId and triggerType, with a deep
        // copy. Null leaves it null until ensureBridgeMetadata runs.
        this.bridgeMetadata = bridgeMetadata != null ? castDeepCopyMap(bridgeMetadata) : null;
    }

    public Map<String, Object> getLatestProgressSnapshot() {
        return latestProgressSnapshot;
    }

    public void setLatestProgressSnapshot(Map<String, Object> latestProgressSnapshot) {
        this.latestProgressSnapshot = latestProgressSnapshot != null ? castDeepCopyMap(latestProgressSnapshot) : null;
    }

    public List<Map<String, Object>> getArtifactSummaries() {
        return artifactSummaries;
    }

    public void setArtifactSummaries(List<Map<String, Object>> artifactSummaries) {
        // Copies the list into a synchronized wrapper. No trimming is applied here, so the full
        // summary list is kept.
        this.artifactSummaries = copyObjectMapList(artifactSummaries);
    }

    public Map<String, Object> getExecutionView() {
        return executionView;
    }

    public void setExecutionView(Map<String, Object> executionView) {
        // The public setter always flags the next archive to replace executionView. fromMap calls
        // the two-argument form with false, so a restore does not set that flag.
        setExecutionView(executionView, true);
    }

    public String getCurrentResponseAnchorId() {
        return currentResponseAnchorId;
    }

    public void setCurrentResponseAnchorId(String currentResponseAnchorId) {
        this.currentResponseAnchorId = currentResponseAnchorId;
    }

    public Map<String, Object> getMetricsAggregates() {
        return metricsAggregates;
    }

    public void setMetricsAggregates(Map<String, Object> metricsAggregates) {
        this.metricsAggregates = metricsAggregates;
    }

    public Boolean getRuntimeGroundingValidator() {
        return runtimeGroundingValidator;
    }

    public void setRuntimeGroundingValidator(Boolean runtimeGroundingValidator) {
        this.runtimeGroundingValidator = runtimeGroundingValidator;
    }

    public int getPersistedMessageCount() {
        return persistedMessageCount;
    }

    public void setPersistedMessageCount(int persistedMessageCount) {
        // Clamped at 0. fromMap passes messageCount cast to int here.
        this.persistedMessageCount = Math.max(0, persistedMessageCount);
    }

    public int getPersistedPlanVersionCount() {
        return persistedPlanVersionCount;
    }

    public void setPersistedPlanVersionCount(int persistedPlanVersionCount) {
        this.persistedPlanVersionCount = Math.max(0, persistedPlanVersionCount);
    }

    /** 旧版归档计数，默认 -1 */
    public long getLegacyArchivedCount() {
        return legacyArchivedCount;
    }

    public void setLegacyArchivedCount(long legacyArchivedCount) {
        // Clamped so that values below -1 become -1; -1 is also the field's starting value.
        this.legacyArchivedCount = Math.max(-1, legacyArchivedCount);
    }

    public boolean isResetExecutionViewArchive() {
        return resetExecutionViewArchive;
    }

    public void setResetExecutionViewArchive(boolean resetExecutionViewArchive) {
        this.resetExecutionViewArchive = resetExecutionViewArchive;
    }

    public Map<String, Map<String, Object>> getPendingArchivedQueryResults() {
        return pendingArchivedQueryResults;
    }

    public void clearPendingArchivedQueryResults() {
        // Empties the map in place; the map object itself stays the same.
        pendingArchivedQueryResults.clear();
    }

    /** 获取当前轮次 ID */
    public String getCurrentTurnId() {
        return currentTurnId;
    }

    /** 设置当前轮次 ID */
    public void setCurrentTurnId(String currentTurnId) {
        this.currentTurnId = currentTurnId;
    }

    /** 获取 turn 序号计数器（供持久化 toMap 与 fromMap 恢复使用） */
    public int getTurnSequence() {
        return turnSequence;
    }

    /** 恢复 turn 序号计数器（负数按 0 处理） */
    public void setTurnSequence(int turnSequence) {
        // Unlike nextTurnId, this write is made without stateLock. fromMap calls it while the
        // session is still local to that method.
        this.turnSequence = Math.max(0, turnSequence);
    }

    /** 生成下一个 turnId 并递增计数器（持 stateLock） */
    public String nextTurnId() {
        // The increment and the format happen under the same lock. Two threads calling at once
        // therefore get different numbers and never the same turnId.
        stateLock.lock();
        try {
            turnSequence++;
            // %06d pads to at least six digits. With turnSequence at 4 the call returns
            // "turn-000005"; past 999999 the number simply grows wider.
            return "turn-" + String.format("%06d", turnSequence);
        } finally {
            stateLock.unlock();
        }
    }

    /** 追加中间结果（自动深拷贝 + 确保 timestamp 字段存在） */
    public void addIntermediateResult(Map<String, Object> result) {
        // Null or empty input is ignored, so an empty map never takes a slot in the hot list.
        if (result == null || result.isEmpty()) return;
        if (this.intermediateResults == null) {
            this.intermediateResults = Collections.synchronizedList(new ArrayList<>());
        }
        Map<String, Object> copy = castDeepCopyMap(result);
        // putIfAbsent keeps a timestamp the caller supplied and adds the current time only when
        // none is present.
        copy.putIfAbsent("timestamp", System.currentTimeMillis());
        this.intermediateResults.add(copy);
        trimHotIntermediateResults();
    }

    /** 获取结构化任务画像快照 */
    public Map<String, Object> getTaskProfileSnapshot() {
        return taskProfileSnapshot;
    }

    /** 设置结构化任务画像快照 */
    public void setTaskProfileSnapshot(Map<String, Object> taskProfileSnapshot) {
        this.taskProfileSnapshot = taskProfileSnapshot != null ? castDeepCopyMap(taskProfileSnapshot) : null;
    }

    /** 获取完成合约快照 */
    public Map<String, Object> getCompletionContractSnapshot() {
        return completionContractSnapshot;
    }

    /** 设置完成合约快照 */
    public void setCompletionContractSnapshot(Map<String, Object> completionContractSnapshot) {
        this.completionContractSnapshot = completionContractSnapshot != null ? castDeepCopyMap(completionContractSnapshot) : null;
    }

    public Map<String, Object> getResearchTreeSnapshot() {
        return researchTreeSnapshot;
    }

    public void setResearchTreeSnapshot(Map<String, Object> researchTreeSnapshot) {
        this.researchTreeSnapshot = researchTreeSnapshot != null ? castDeepCopyMap(researchTreeSnapshot) : null;
    }

    public Map<String, Object> getAnalysisIndexesSnapshot() {
        // The getter and the setter both route through AgentContext.copyAnalysisIndexes, and the
        // snapshot uses this getter too.
        return AgentContext.copyAnalysisIndexes(analysisIndexesSnapshot);
    }

    public void setAnalysisIndexesSnapshot(Map<String, Object> analysisIndexesSnapshot) {
        this.analysisIndexesSnapshot = AgentContext.copyAnalysisIndexes(analysisIndexesSnapshot);
    }

    /** 获取执行视图，不存在时自动初始化 */
    public Map<String, Object> ensureExecutionView() {
        // Repairs the view in place: a null map is replaced, and any of the three keys whose value
        // is missing or not a List is reset to an empty ArrayList. Existing lists are kept and
        // then trimmed.
        if (executionView == null) {
            executionView = new LinkedHashMap<>();
        }
        if (!(executionView.get("steps") instanceof List)) {
            executionView.put("steps", new ArrayList<>());
        }
        if (!(executionView.get("toolCalls") instanceof List)) {
            executionView.put("toolCalls", new ArrayList<>());
        }
        if (!(executionView.get("diagnostics") instanceof List)) {
            executionView.put("diagnostics", new ArrayList<>());
        }
        // Returns the live map, not a copy, so callers append steps straight into session state.
        // The next trim runs on a later ensure, set or enforceHotStateLimits call.
        trimHotExecutionView();
        return executionView;
    }

    /**
     * 追加查询结果。
     * 热内存只保留摘要（列 + rowCount + 前 20 行），全量结果按 resultRef 暂存于 pendingArchivedQueryResults 等待归档。
     */
    public void addQueryResult(Map<String, Object> result) {
        // Empty or null results are dropped before any reference is generated, so nothing is
        // parked for archiving.
        if (result == null || result.isEmpty()) return;
        if (this.queryResults == null) {
            this.queryResults = Collections.synchronizedList(new ArrayList<>());
        }
        Map<String, Object> fullResult = castDeepCopyMap(result);
        // A caller-supplied resultRef is kept when its string form is not blank. Otherwise a
        // random UUID is used, so every stored result has a key that the summary and the pending
        // map share.
        String resultRef = fullResult.get("resultRef") != null && !String.valueOf(fullResult.get("resultRef")).isBlank()
            ? String.valueOf(fullResult.get("resultRef"))
            : UUID.randomUUID().toString();
        fullResult.put("resultRef", resultRef);
        fullResult.putIfAbsent("timestamp", System.currentTimeMillis());
        // The full copy, with every row, goes only into the pending map. A later result with the
        // same resultRef replaces the earlier pending entry.
        pendingArchivedQueryResults.put(resultRef, fullResult);
        // The summary is built from the same copy, so its resultRef and timestamp match the
        // pending entry. Trimming may then drop an old summary, while its full copy stays pending.
        this.queryResults.add(buildQueryResultSummary(fullResult, resultRef));
        trimHotQueryResults();
    }

    // 归档发布后：摘要不存在时补齐，并移除对应的待归档条目
    void addPublishedQueryResult(Map<String, Object> summary) {
        // The ref is read with String.valueOf, so it is compared as a string against each hot
        // summary's resultRef.
        String ref = String.valueOf(summary.get("resultRef"));
        // Adding only when no summary has this ref avoids duplicates when the summary is still hot
        // from addQueryResult. When it was already trimmed away, it is added again at the tail.
        if (this.queryResults.stream().noneMatch(item -> ref.equals(item.get("resultRef")))) {
            this.queryResults.add(buildQueryResultSummary(summary, ref));
            trimHotQueryResults();
        }
        // The pending entry is removed whether or not a summary was added, which ends the two-step
        // life of a query result.
        pendingArchivedQueryResults.remove(ref);
    }

    /** 添加/覆盖 schema（移到末尾）并裁剪 */
    public void addSchema(String tableName, Map<String, Object> schema) {
        if (this.accumulatedSchemas == null) {
            this.accumulatedSchemas = new LinkedHashMap<>();
        }
        // Removing before putting moves a table that is already present to the end of the
        // insertion order. A schema that is updated again therefore counts as newest and is
        // evicted last.
        this.accumulatedSchemas.remove(tableName);
        this.accumulatedSchemas.put(tableName, castDeepCopyMap(schema));
        trimHotSchemas();
    }

    /** 添加计划版本快照 */
    public void addPlanVersion(Map<String, Object> version) {
        if (version == null || version.isEmpty()) return;
        if (this.planVersions == null) {
            this.planVersions = Collections.synchronizedList(new ArrayList<>());
        }
        this.planVersions.add(castDeepCopyMap(version));
        // The total is the larger of one more than before and the version field. With a count of
        // 3, a version of "7" gives 7, a missing version gives 4, and a version of 2 still gives
        // 4. So the count never goes down.
        this.planVersionCount = Math.max(
            this.planVersionCount + 1,
            asInt(version.get("version"), this.planVersionCount + 1)
        );
        trimHotPlanVersions();
    }

    /** 获取最近完成的 turn ID */
    public String getCompletedTurnId() {
        return completedTurnId;
    }

    /** 设置完成的 turn ID */
    public void setCompletedTurnId(String completedTurnId) {
        // The field is volatile, so a value written by one thread is visible to readers on other
        // threads without holding stateLock.
        this.completedTurnId = completedTurnId;
    }

    /** 添加消息（自动填充时间戳和消息 ID） */
    public void addMessage(String role, String content) {
        Map<String, Object> msg = new java.util.LinkedHashMap<>();
        msg.put("role", role);
        msg.put("content", content);
        msg.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // The ordinal is messageCount + 1 before the increment. With four earlier messages and
        // role user, the ID is the session id followed by "-msg-5-user".
        msg.put("id", buildMessageId(role, messageCount + 1L));
        this.messages.add(msg);
        messageCount++;
    }

    /** 添加消息（自动填充时间戳和消息 ID，可传入扩展元数据） */
    public void addMessage(String role, String content, Map<String, Object> metadata) {
        Map<String, Object> msg = new java.util.LinkedHashMap<>();
        msg.put("role", role);
        msg.put("content", content);
        msg.put("timestamp", String.valueOf(System.currentTimeMillis()));
        if (metadata != null) {
            // Metadata is applied after the defaults, so its role, content or timestamp keys
            // override the method's arguments in the stored map.
            msg.putAll(metadata);
        }
        Object existingId = msg.get("id");
        // A non-blank String id from the metadata is kept. Otherwise the ID is built from the
        // arguments' role, not from a role the metadata may have overridden.
        if (!(existingId instanceof String) || ((String) existingId).isBlank()) {
            msg.put("id", buildMessageId(role, messageCount + 1L));
        }
        this.messages.add(msg);
        // The counter rises even when messages is later trimmed, so it counts every message added,
        // including ones no longer held in memory.
        messageCount++;
    }

    /** 执行热内存裁剪 */
    public void enforceHotStateLimits() {
        // Messages are not trimmed here; they are only reduced by trimHotMessagesAfterPersistence,
        // which also protects unpersisted messages.
        trimHotPlanVersions();
        trimHotSchemas();
        trimHotQueryResults();
        trimHotIntermediateResults();
        trimHotExecutionView();
    }

    /** 生成全量持久化快照（先执行热内存裁剪并补齐消息 ID） */
    public Map<String, Object> toPersistedStateMap() {
        // Serializing has side effects: hot collections are trimmed and missing message IDs are
        // written into the live message maps before anything is copied.
        enforceHotStateLimits();
        ensureMessageIds();
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("id", id);
        map.put("type", type);
        map.put("title", title);
        map.put("titleLocked", titleLocked);
        map.put("status", status);
        map.put("goal", goal);
        map.put("result", result);
        map.put("error", error);
        map.put("checkpoint", checkpoint);
        map.put("createdAt", createdAt);
        map.put("updatedAt", updatedAt);
        map.put("stateVersion", stateVersion);
        // A fixed integer written with every snapshot. fromMap never reads it back.
        map.put("agentMessageArchiveSchema", 1);
        map.put("lastEventAt", lastEventAt);
        map.put("terminalAt", terminalAt);
        // Messages are deep-copied, while list fields such as checklist and queryResults go
        // through safeCopyList, which copies only the list and shares the entry maps.
        map.put("messages", copyObjectMapList(messages));
        map.put("messageCount", messageCount);
        map.put("mode", mode);
        map.put("runState", runState);
        map.put("planApprovalStatus", planApprovalStatus);
        // 持久化 plan 字段取当前活跃 plan（优先级 plan > approvedPlan > draftPlan）
        map.put("plan", plan != null ? plan.toMap() : (approvedPlan != null ? approvedPlan.toMap() : (draftPlan != null ? draftPlan.toMap() : null)));
        map.put("draftPlan", draftPlan != null ? draftPlan.toMap() : null);
        map.put("approvedPlan", approvedPlan != null ? approvedPlan.toMap() : null);
        map.put("checklist", safeCopyList(checklist));
        // Stored as the live map, not a copy. The setter already deep-copied it when it was
        // assigned.
        map.put("pendingClarification", pendingClarification);
        map.put("pendingConfirmationIds", safeCopyList(pendingConfirmationIds));
        map.put("scopeContract", scopeContract);
        map.put("resumeCheckpointId", resumeCheckpointId);
        map.put("planEditResumeIntent", planEditResumeIntent);
        map.put("planVersions", safeCopyList(planVersions));
        map.put("planVersionCount", planVersionCount);
        map.put("confirmationPolicy", confirmationPolicy);
        map.put("accumulatedSchemas", accumulatedSchemas != null ? deepCopyOrderedMap(accumulatedSchemas) : null);
        map.put("queryResults", safeCopyList(queryResults));
        map.put("intermediateResults", safeCopyList(intermediateResults));
        map.put("bridgeMetadata", bridgeMetadata != null ? castDeepCopyMap(bridgeMetadata) : null);
        map.put("latestProgressSnapshot", latestProgressSnapshot != null ? castDeepCopyMap(latestProgressSnapshot) : null);
        map.put("artifactSummaries", safeCopyList(artifactSummaries));
        // executionView gets a full deep copy, so later steps appended to the live view do not
        // change the returned map.
        map.put("executionView", deepCopyObject(executionView));
        map.put("currentResponseAnchorId", currentResponseAnchorId);
        map.put("connectionId", connectionId);
        map.put("projectName", projectName);
        map.put("outputStyle", outputStyle);
        map.put("confirmationPolicy", confirmationPolicy);
        map.put("taskProfileSnapshot", taskProfileSnapshot != null ? castDeepCopyMap(taskProfileSnapshot) : null);
        map.put("completionContractSnapshot", completionContractSnapshot != null ? castDeepCopyMap(completionContractSnapshot) : null);
        map.put("researchTreeSnapshot", researchTreeSnapshot != null ? castDeepCopyMap(researchTreeSnapshot) : null);
        // Uses the getter, so the value passes through AgentContext.copyAnalysisIndexes like every
        // other read.
        map.put("analysisIndexesSnapshot", getAnalysisIndexesSnapshot());
        map.put("runtimeGroundingValidator", runtimeGroundingValidator);
        map.put("semanticHintSnapshot", semanticHintSnapshot != null ? castDeepCopyMap(semanticHintSnapshot) : null);
        map.put("semanticEnabled", semanticEnabled);
        map.put("semanticPath", semanticPath);
        map.put("selectedDomains", selectedDomains);
        map.put("tableReferences", tableReferences);
        map.put("tableReferenceSchemas", tableReferenceSchemas);
        map.put("aigcContext", aigcContext);
        map.put("matchedDomain", matchedDomain);
        map.put("matchedScenario", matchedScenario);
        map.put("metricsAggregates", metricsAggregates);
        map.put("archiveToolsUsed", archiveToolsUsed);
        map.put("aigcContentProduced", aigcContentProduced);
        map.put("aigcStickyProjectId", aigcStickyProjectId);
        map.put("aigcStickyProjectType", aigcStickyProjectType);
        map.put("userDeniedConfirmation", userDeniedConfirmation);
        map.put("workspacePath", workspacePath);
        map.put("workspaceInstructions", workspaceInstructions);
        // Persisting the counter lets fromMap resume numbering, so turn IDs are not reused after a
        // restore.
        map.put("turnSequence", turnSequence);
        return map;
    }

    /**
     * 序列化会话为实时推送载荷。
     * 复用 toPersistedStateMap 的全量数据，追加 detailStatus="partial" 标记。
     * 返回可变 Map，调用方可继续追加字段。
     */
    public Map<String, Object> toLivePayload() {
        Map<String, Object> payload = toPersistedStateMap();
        // Each call builds a new map through toPersistedStateMap, so adding this key never touches
        // stored snapshots. It also carries the same trimming and ID-filling side effects.
        payload.put("detailStatus", "partial");
        return payload;
    }

    /** 序列化会话为 Map（用于持久化），委派给 toPersistedStateMap() */
    public Map<String, Object> toMap() {
        // Kept as a separate entry point that returns exactly the same map as toPersistedStateMap.
        return toPersistedStateMap();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> safeCastListOfMap(Object raw) {
        // Items that are not maps are skipped without error. Each kept map is copied one level
        // deep, and a non-list input returns null, which callers avoid by checking instanceof
        // first.
        if (raw instanceof List<?> list) {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map<?, ?> m) {
                    result.add(new LinkedHashMap<>((Map<String, Object>) m));
                }
            }
            return result;
        }
        return null;
    }

    private static List<String> safeCastListOfString(Object raw) {
        if (raw instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object item : list) {
                // Non-String elements, including nulls, are dropped, so a stored list with mixed
                // types shrinks instead of failing.
                if (item instanceof String s) result.add(s);
            }
            return result;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> safeCastMap(Object raw) {
        if (raw instanceof Map<?, ?> m) {
            // Copies only the top level into a LinkedHashMap. The unchecked cast assumes String
            // keys, and non-map input yields null.
            return new LinkedHashMap<>((Map<String, Object>) m);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> safeCastMapOfMap(Object raw) {
        if (raw instanceof Map<?, ?> m) {
            Map<String, Map<String, Object>> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : m.entrySet()) {
                // Keeps only entries whose key is a String and whose value is a map; everything
                // else is discarded before setAccumulatedSchemas copies the rest deeply.
                if (entry.getKey() instanceof String key && entry.getValue() instanceof Map<?, ?> val) {
                    result.put(key, new LinkedHashMap<>((Map<String, Object>) val));
                }
            }
            return result;
        }
        return null;
    }

    /** 从 Map 反序列化为 Session 对象（用于从持久化存储恢复） */
    public static Session fromMap(Map<String, Object> map) {
        // id, type and title are cast straight to String, so a stored value of another type fails
        // with ClassCastException. A missing key gives null.
        Session session = new Session(
            (String) map.get("id"),
            (String) map.get("type"),
            (String) map.get("title")
        );
        session.setStatus((String) map.get("status"));
        session.setTitleLocked(Boolean.TRUE.equals(map.get("titleLocked")));
        session.setGoal((String) map.get("goal"));
        session.setResult(map.get("result"));
        // error 可能不是字符串，统一转为字符串
        Object errorObj = map.get("error");
        // A non-String error is kept through toString instead of being rejected, so error details
        // of other types survive a restore.
        session.setError(errorObj != null ? errorObj.toString() : null);
        session.setCheckpoint((String) map.get("checkpoint"));
        // Numeric fields are read through Number.longValue, so integers or longs produced by a
        // JSON or map layer are both accepted. Missing or non-numeric values keep the
        // constructor's defaults.
        if (map.get("createdAt") instanceof Number) session.setCreatedAt(((Number) map.get("createdAt")).longValue());
        if (map.get("updatedAt") instanceof Number) session.setUpdatedAt(((Number) map.get("updatedAt")).longValue());
        if (map.get("stateVersion") instanceof Number) session.setStateVersion(((Number) map.get("stateVersion")).longValue());
        if (map.get("lastEventAt") instanceof Number) session.setLastEventAt(((Number) map.get("lastEventAt")).longValue());
        if (map.get("terminalAt") instanceof Number) session.setTerminalAt(((Number) map.get("terminalAt")).longValue());
        if (map.get("messages") instanceof List) {
            List<Map<String, Object>> loadedMessages = safeCastListOfMap(map.get("messages"));
            if (loadedMessages != null) {
                // The count is first set to the number of loaded messages, and a stored
                // messageCount below replaces it when present. Older snapshots without that key
                // therefore still get a usable total.
                session.setMessageCount(loadedMessages.size());
                session.setMessages(loadedMessages);
            }
        }
        if (map.get("messageCount") instanceof Number) {
            session.setMessageCount(((Number) map.get("messageCount")).longValue());
        }
        // This must run after both counts are settled, because it works out ordinals from
        // messageCount minus the hot list size. Restored messages without IDs get the same
        // ordinals they would have had when added.
        session.ensureMessageIds();
        // --- Agent 状态字段 ---
        session.setMode((String) map.getOrDefault("mode", "clarify"));
        session.setRunState((String) map.getOrDefault("runState", "idle"));
        session.setPlanApprovalStatus((String) map.getOrDefault("planApprovalStatus", "not_required"));
        // Each plan is rebuilt from a shallow map copy by
        // SessionStateSupport.executionPlanFromMap. What it does with a null or malformed map is
        // left to that helper.
        session.setPlan(com.mivelor.server.agent.session.SessionStateSupport.executionPlanFromMap(safeCastMap(map.get("plan"))));
        session.setDraftPlan(com.mivelor.server.agent.session.SessionStateSupport.executionPlanFromMap(safeCastMap(map.get("draftPlan"))));
        session.setApprovedPlan(com.mivelor.server.agent.session.SessionStateSupport.executionPlanFromMap(safeCastMap(map.get("approvedPlan"))));
        if (map.get("checklist") instanceof List) session.setChecklist(safeCastListOfMap(map.get("checklist")));
        if (map.get("pendingClarification") instanceof Map) session.setPendingClarification(safeCastMap(map.get("pendingClarification")));
        if (map.get("pendingConfirmationIds") instanceof List) session.setPendingConfirmationIds(safeCastListOfString(map.get("pendingConfirmationIds")));
        if (map.get("scopeContract") instanceof Map) session.setScopeContract(safeCastMap(map.get("scopeContract")));
        session.setResumeCheckpointId((String) map.get("resumeCheckpointId"));
        if (map.get("planEditResumeIntent") instanceof Boolean) session.setPlanEditResumeIntent((Boolean) map.get("planEditResumeIntent"));
        if (map.get("planVersions") instanceof List) {
            List<Map<String, Object>> loadedPlanVersions = safeCastListOfMap(map.get("planVersions"));
            if (loadedPlanVersions != null) {
                // Same pattern as messages: the list size serves as a fallback total until a
                // stored planVersionCount overrides it.
                session.setPlanVersionCount(loadedPlanVersions.size());
                session.setPlanVersions(loadedPlanVersions);
            }
        }
        if (map.get("planVersionCount") instanceof Number) session.setPlanVersionCount(((Number) map.get("planVersionCount")).intValue());
        if (map.get("accumulatedSchemas") instanceof Map) session.setAccumulatedSchemas(safeCastMapOfMap(map.get("accumulatedSchemas")));
        if (map.get("queryResults") instanceof List) session.setQueryResults(safeCastListOfMap(map.get("queryResults")));
        if (map.get("intermediateResults") instanceof List) session.setIntermediateResults(safeCastListOfMap(map.get("intermediateResults")));
        if (map.get("bridgeMetadata") instanceof Map) session.setBridgeMetadata(safeCastMap(map.get("bridgeMetadata")));
        if (map.get("latestProgressSnapshot") instanceof Map) session.setLatestProgressSnapshot(safeCastMap(map.get("latestProgressSnapshot")));
        if (map.get("artifactSummaries") instanceof List) session.setArtifactSummaries(safeCastListOfMap(map.get("artifactSummaries")));
        // Passing false restores the view without asking the next archive to replace it. A missing
        // or non-map view gets the three empty lists from ensureExecutionView instead.
        if (map.get("executionView") instanceof Map) session.setExecutionView(safeCastMap(map.get("executionView")), false);
        else session.ensureExecutionView();
        Object currentResponseAnchorId = map.get("currentResponseAnchorId");
        if (currentResponseAnchorId != null) {
            // Any non-null value is turned into a string, so a numeric anchor from storage still
            // restores.
            session.setCurrentResponseAnchorId(String.valueOf(currentResponseAnchorId));
        }
        // --- 杂项 ---
        if (map.get("connectionId") instanceof String) session.setConnectionId((String) map.get("connectionId"));
        if (map.get("projectName") instanceof String) session.setProjectName((String) map.get("projectName"));
        if (map.get("outputStyle") instanceof String) session.setOutputStyle((String) map.get("outputStyle"));
        if (map.get("confirmationPolicy") instanceof String) session.setConfirmationPolicy((String) map.get("confirmationPolicy"));
        // --- 结构化快照 ---
        if (map.get("taskProfileSnapshot") instanceof Map) session.setTaskProfileSnapshot(safeCastMap(map.get("taskProfileSnapshot")));
        if (map.get("completionContractSnapshot") instanceof Map) session.setCompletionContractSnapshot(safeCastMap(map.get("completionContractSnapshot")));
        if (map.get("researchTreeSnapshot") instanceof Map) session.setResearchTreeSnapshot(safeCastMap(map.get("researchTreeSnapshot")));
        // Called without a type check, so a missing or non-map value reaches the helper as null.
        session.setAnalysisIndexesSnapshot(safeCastMap(map.get("analysisIndexesSnapshot")));
        if (map.get("runtimeGroundingValidator") instanceof Boolean) session.setRuntimeGroundingValidator((Boolean) map.get("runtimeGroundingValidator"));
        // --- 归档/执行状态 ---
        if (map.get("archiveToolsUsed") instanceof Boolean) session.setArchiveToolsUsed((Boolean) map.get("archiveToolsUsed"));
        if (map.get("aigcContentProduced") instanceof Boolean) session.setAigcContentProduced((Boolean) map.get("aigcContentProduced"));
        if (map.get("aigcStickyProjectId") instanceof String) session.setAigcStickyProjectId((String) map.get("aigcStickyProjectId"));
        if (map.get("aigcStickyProjectType") instanceof String) session.setAigcStickyProjectType((String) map.get("aigcStickyProjectType"));
        if (map.get("userDeniedConfirmation") instanceof Boolean) session.setUserDeniedConfirmation((Boolean) map.get("userDeniedConfirmation"));
        if (map.get("workspacePath") instanceof String) session.setWorkspacePath((String) map.get("workspacePath"));
        if (map.get("workspaceInstructions") instanceof String) session.setWorkspaceInstructions((String) map.get("workspaceInstructions"));
        // --- 语义层字段 ---
        if (map.get("semanticHintSnapshot") instanceof Map) session.setSemanticHintSnapshot(safeCastMap(map.get("semanticHintSnapshot")));
        if (map.get("semanticEnabled") instanceof Boolean) session.setSemanticEnabled((Boolean) map.get("semanticEnabled"));
        if (map.get("semanticPath") instanceof String) session.setSemanticPath((String) map.get("semanticPath"));
        // --- 领域与表引用 ---
        if (map.get("selectedDomains") instanceof List) session.setSelectedDomains(safeCastListOfString(map.get("selectedDomains")));
        if (map.get("tableReferences") instanceof List) session.setTableReferences(safeCastListOfString(map.get("tableReferences")));
        if (map.get("tableReferenceSchemas") instanceof Map) session.setTableReferenceSchemas(safeCastMap(map.get("tableReferenceSchemas")));
        if (map.get("aigcContext") instanceof Map) session.setAigcContext(safeCastMap(map.get("aigcContext")));
        if (map.get("matchedDomain") instanceof String) session.setMatchedDomain((String) map.get("matchedDomain"));
        if (map.get("matchedScenario") instanceof String) session.setMatchedScenario((String) map.get("matchedScenario"));
        // --- 归档游标字段 ---
        session.setPersistedMessageCount((int) session.getMessageCount());
        session.setPersistedPlanVersionCount(session.getPlanVersionCount());
        // Cleared explicitly so that the restored view is never treated as needing a replacement
        // archive until setExecutionView is called again.
        session.setResetExecutionViewArchive(false);
        if (map.get("metricsAggregates") instanceof Map) session.setMetricsAggregates(safeCastMap(map.get("metricsAggregates")));
        // Restored last and clamped at 0, so nextTurnId continues after the stored value; a
        // snapshot without the key starts numbering at turn-000001.
        if (map.get("turnSequence") instanceof Number) session.setTurnSequence(((Number) map.get("turnSequence")).intValue());
        return session;
    }

    void setExecutionView(Map<String, Object> executionView, boolean resetArchive) {
        // Null becomes an empty map instead of null, but the steps, toolCalls and diagnostics
        // lists are not added here. That is left to ensureExecutionView.
        this.executionView = executionView != null ? castDeepCopyMap(executionView) : new LinkedHashMap<>();
        trimHotExecutionView();
        // The flag is only ever raised here, never lowered. Once set by an earlier call, a later
        // call with false leaves it true.
        if (resetArchive) {
            this.resetExecutionViewArchive = true;
        }
    }

    /** 裁剪 messages 到限长 */
    private void trimHotMessages() {
        // Removes from the front, so the oldest hot messages go first. messageCount is not
        // reduced.
        int trimmed = trimTailWithCount(this.messages, SessionManager.HOT_MESSAGE_LIMIT);
        if (trimmed > 0) {
            log.debug("[Session] Hot messages trimmed: sessionId={}, count={}, limit={}", id, trimmed, SessionManager.HOT_MESSAGE_LIMIT);
        }
    }

    /**
     * 持久化后清理热内存中已持久化的消息。
     * 至少保留 100 条，且不移除尚未持久化的消息。
     */
    void trimHotMessagesAfterPersistence() {
        // No work until the hot list is longer than HOT_MESSAGE_LIMIT.
        if (messages == null || messages.size() <= SessionManager.HOT_MESSAGE_LIMIT) return;
        int persistedCount = persistedMessageCount;  // 已持久化的消息数
        // The unpersisted count is messageCount minus persistedMessageCount. With 130 hot
        // messages, messageCount 500 and 380 persisted, 120 are unpersisted, so minKeep is the
        // larger of the limit and 120, and at most the 10 oldest are removed.
        int minKeep = (int) Math.max(SessionManager.HOT_MESSAGE_LIMIT, messageCount - persistedCount); // 保留全部未持久化消息，且不少于 100 条
        if (messages.size() <= minKeep) return;
        int toTrim = messages.size() - minKeep;
        // The removal loop locks the list itself, matching the synchronizedList mutex, so adds
        // cannot slip in between the size check and the removals. The isEmpty check stops early if
        // the list shrinks.
        synchronized (messages) {
            for (int i = 0; i < toTrim; i++) {
                if (!messages.isEmpty()) {
                    messages.remove(0);
                }
            }
        }
        log.debug("[Session] Trimmed {} persisted messages from hot memory: sessionId={}", toTrim, id);
    }

    /** 裁剪 planVersions 到限长 */
    private void trimHotPlanVersions() {
        int trimmed = trimTailWithCount(this.planVersions, SessionManager.HOT_PLAN_VERSION_LIMIT);
        if (trimmed > 0) {
            log.debug("[Session] Hot plan versions trimmed: sessionId={}, count={}, limit={}", id, trimmed, SessionManager.HOT_PLAN_VERSION_LIMIT);
        }
    }

    /** 裁剪 accumulatedSchemas 到限长 */
    private void trimHotSchemas() {
        // Counts evictions for the log line; the map keeps only its newest HOT_SCHEMA_LIMIT
        // tables.
        int trimmed = trimOrderedMapTailWithCount(this.accumulatedSchemas, SessionManager.HOT_SCHEMA_LIMIT);
        if (trimmed > 0) {
            log.debug("[Session] Hot schemas trimmed: sessionId={}, count={}, limit={}", id, trimmed, SessionManager.HOT_SCHEMA_LIMIT);
        }
    }

    /** 裁剪 queryResults 到限长 */
    private void trimHotQueryResults() {
        int trimmed = trimTailWithCount(this.queryResults, SessionManager.HOT_QUERY_RESULT_LIMIT);
        if (trimmed > 0) {
            log.debug("[Session] Hot query results trimmed: sessionId={}, count={}, limit={}", id, trimmed, SessionManager.HOT_QUERY_RESULT_LIMIT);
        }
    }

    /** 裁剪 intermediateResults 到限长 */
    private void trimHotIntermediateResults() {
        int trimmed = trimTailWithCount(this.intermediateResults, SessionManager.HOT_INTERMEDIATE_RESULT_LIMIT);
        if (trimmed > 0) {
            log.debug("[Session] Hot intermediate results trimmed: sessionId={}, count={}, limit={}", id, trimmed, SessionManager.HOT_INTERMEDIATE_RESULT_LIMIT);
        }
    }

    /** 裁剪 executionView 内部 steps/toolCalls/diagnostics 到各自限长 */
    @SuppressWarnings("unchecked")
    private void trimHotExecutionView() {
        // A null view is left null here; only ensureExecutionView or setExecutionView creates one.
        if (executionView == null) return;
        Object steps = executionView.get("steps");
        if (steps instanceof List<?> stepList) {
            // Each of the three lists has its own limit. A value under these keys that is not a
            // List is ignored rather than trimmed.
            trimTail((List<Object>) stepList, SessionManager.HOT_EXECUTION_STEP_LIMIT);
        }
        Object toolCalls = executionView.get("toolCalls");
        if (toolCalls instanceof List<?> toolCallList) {
            trimTail((List<Object>) toolCallList, SessionManager.HOT_EXECUTION_TOOL_CALL_LIMIT);
        }
        Object diagnostics = executionView.get("diagnostics");
        if (diagnostics instanceof List<?> diagnosticList) {
            trimTail((List<Object>) diagnosticList, SessionManager.HOT_EXECUTION_DIAGNOSTIC_LIMIT);
        }
    }

    /** 确保 messages 中每条消息都有 id 字段 */
    void ensureMessageIds() {
        if (messages == null || messages.isEmpty()) return;
        // The first hot message's ordinal is messageCount minus the hot size plus 1, floored at 1.
        // With messageCount 150 and 100 hot messages the first gets 51 and the last 150.
        long ordinal = Math.max(1L, messageCount - messages.size() + 1L);
        List<Map<String, Object>> typedMessages = messages;
        synchronized (typedMessages) {
            for (Map<String, Object> message : typedMessages) {
                if (message == null) {
                    // A null slot still uses up an ordinal, so the ordinals of the messages after
                    // it stay aligned with their position.
                    ordinal++;
                    continue;
                }
                Object existingId = message.get("id");
                // Existing non-blank String IDs are never changed. Only a missing, blank or
                // non-String id is replaced, and a missing role falls back to assistant.
                if (!(existingId instanceof String) || ((String) existingId).isBlank()) {
                    String role = message.get("role") != null ? String.valueOf(message.get("role")) : "assistant";
                    message.put("id", buildMessageId(role, ordinal));
                }
                ordinal++;
            }
        }
    }

    /** 构建消息 ID（格式：sessionId-msg-ordinal-role） */
    private String buildMessageId(String role, long ordinal) {
        // A null or blank role becomes assistant, so the ID always ends with a non-empty role
        // part.
        String safeRole = (role == null || role.isBlank()) ? "assistant" : role;
        return id + "-msg-" + ordinal + "-" + safeRole;
    }

    /**
     * 查询结果摘要：rows 只保留前 20 行预览。
     * 返回新 Map，避免修改调用方的数据。
     */
    private static Map<String, Object> buildQueryResultSummary(Map<String, Object> fullResult, String resultRef) {
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("resultRef", resultRef);
        summary.put("sql", fullResult.get("sql"));
        // Columns and rows are deep-copied, but sql and rowCount are copied as references, which
        // is enough for strings and numbers.
        summary.put("columns", deepCopyObject(fullResult.get("columns")));
        summary.put("rowCount", fullResult.get("rowCount"));
        // When the full result has no timestamp, the summary is stamped at build time.
        // addQueryResult always sets one first, so this fallback only applies to summaries from
        // addPublishedQueryResult.
        summary.put("timestamp", fullResult.getOrDefault("timestamp", System.currentTimeMillis()));
        summary.put("rows", buildQueryResultPreview(fullResult.get("rows")));
        // 非空时保留 turnId
        Object turnId = fullResult.get("turnId");
        // A turnId is copied only when it is a non-blank String, so summaries without a turn lack
        // the key entirely instead of holding null.
        if (turnId instanceof String tid && !tid.isBlank()) {
            summary.put("turnId", tid);
        }
        return summary;
    }

    /** 提取查询结果前 20 行预览（深拷贝各行 Map） */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Map<String, Object>> buildQueryResultPreview(Object rows) {
        if (!(rows instanceof List<?> rowList) || rowList.isEmpty()) {
            // Returns the shared immutable empty list for a missing, non-list or empty rows value,
            // so the preview in that case cannot be added to later.
            return Collections.emptyList();
        }
        List<Map<String, Object>> preview = new ArrayList<>();
        // Positions are capped before filtering. With 50 rows the first 20 are scanned, and any
        // non-map row among them is skipped, so the preview can hold fewer than 20.
        int limit = Math.min(20, rowList.size());
        for (int index = 0; index < limit; index++) {
            Object row = rowList.get(index);
            if (row instanceof Map<?, ?> rowMap) {
                preview.add((Map) deepCopyObject(rowMap));
            }
        }
        return preview;
    }

    /** 安全转换为 int，支持 Number 和 String 输入，解析失败返回默认值 */
    private static int asInt(Object value, int fallback) {
        // Numbers are truncated through intValue, so 7.9 becomes 7. A String such as "7" parses to
        // 7, and "v7" falls through to the fallback.
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    /** 安全复制列表（null 返回 null），在列表锁内复制以避免并发修改 */
    private static <T> List<T> safeCopyList(List<T> source) {
        if (source == null) {
            return null;
        }
        // Holding the source's own monitor matches the mutex of a synchronizedList, so the copy
        // sees a consistent snapshot. The copy is shallow, and the element maps are shared.
        synchronized (source) {
            return new ArrayList<>(source);
        }
    }

    /** 复制 Map<String, String> 列表为 synchronizedList 副本 */
    private static List<Map<String, String>> copyStringMapList(List<Map<String, String>> source) {
        // Null becomes an empty synchronized list, and each map is copied one level, with null
        // entries turned into empty maps.
        if (source == null) {
            return Collections.synchronizedList(new ArrayList<>());
        }
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> item : safeCopyList(source)) {
            copy.add(item != null ? new LinkedHashMap<>(item) : new LinkedHashMap<>());
        }
        return Collections.synchronizedList(copy);
    }

    /** 深拷贝 Map<String, Object> 列表为 synchronizedList 副本 */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Map<String, Object>> copyObjectMapList(List<Map<String, Object>> source) {
        // Unlike safeCopyList, null input gives an empty synchronized list, never null, and each
        // element is deep-copied through SessionStateSupport.
        if (source == null) {
            return Collections.synchronizedList(new ArrayList<>());
        }
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> item : safeCopyList(source)) {
            copy.add(item != null ? (Map) deepCopyObject(item) : new LinkedHashMap<>());
        }
        return Collections.synchronizedList(copy);
    }

    /** 深拷贝有序 Map，保持迭代顺序 */
    private static Map<String, Map<String, Object>> deepCopyOrderedMap(Map<String, Map<String, Object>> source) {
        return SessionStateSupport.deepCopyOrderedMap(source);
    }

    /** 从列表头部移除元素，直到 size 不超过 limit */
    private static <T> void trimTail(List<T> list, int limit) {
        trimTailWithCount(list, limit);
    }

    /** 从列表头部移除元素，直到 size 不超过 limit，返回移除数量 */
    private static <T> int trimTailWithCount(List<T> list, int limit) {
        // A limit of zero or less disables trimming instead of emptying the list.
        if (list == null || limit <= 0) return 0;
        int trimmed = 0;
        // Removal is always at index 0, so the newest entries survive. With 25 entries and a limit
        // of 20, the five oldest are removed and 5 is returned.
        synchronized (list) {
            while (list.size() > limit) {
                list.remove(0);
                trimmed++;
            }
        }
        return trimmed;
    }

    /** 有序 Map 尾部裁剪（限制 size 不超过 limit，淘汰最早插入的条目） */
    private static <K, V> void trimOrderedMapTail(Map<K, V> map, int limit) {
        trimOrderedMapTailWithCount(map, limit);
    }

    /** 有序 Map 尾部裁剪（限制 size 不超过 limit，淘汰最早插入的条目），返回移除数量 */
    private static <K, V> int trimOrderedMapTailWithCount(Map<K, V> map, int limit) {
        if (map == null || limit <= 0) {
            return 0;
        }
        int trimmed = 0;
        // Each pass takes a new iterator and removes the first key in iteration order. For a
        // LinkedHashMap that is the earliest inserted key, or the one least recently moved by
        // addSchema.
        while (map.size() > limit) {
            Iterator<K> iterator = map.keySet().iterator();
            if (!iterator.hasNext()) {
                // Guards against a map whose size and iteration disagree, so the loop cannot spin
                // forever.
                return trimmed;
            }
            iterator.next();
            iterator.remove();
            trimmed++;
        }
        return trimmed;
    }

    /** 深拷贝 Map：委派给 SessionStateSupport.castDeepCopyMap */
    private static Map<String, Object> castDeepCopyMap(Map<String, Object> source) {
        // Every deep copy of a single map in this class goes through here, so changing the copy
        // rules in SessionStateSupport changes them for all setters and snapshots together.
        return SessionStateSupport.castDeepCopyMap(source);
    }

    /** 深拷贝对象：委派给 SessionStateSupport.deepCopyObject */
    private static Object deepCopyObject(Object value) {
        return SessionStateSupport.deepCopyObject(value);
    }
}
