/*
 * Runs a scheduled task's prompt through the agent engine in a new headless session and returns
 * that session's ID before the run finishes. execute looks the task up through
 * ScheduledTaskService and takes one of three semaphore permits. doExecute then creates and
 * configures the session and submits two jobs to the shared agent executor: the agent run itself,
 * and a watcher that waits up to ten minutes for it. Outcomes are reported back through
 * ScheduledTaskService.onExecutionCompleted as "completed" or "failed". After construction, init
 * hands this instance to the service; until then the service logs a warning and starts no runs.
 */
package com.mivelor.server.scheduler;

import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.event.BufferedExecutionEventForwarder;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.SkillsLoader;

import jakarta.annotation.PostConstruct;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * 定时任务执行器 — 创建无头 Session 并执行 Agent 引擎。
 * <p>
 * 并发限制：同时进入执行的任务数超过上限时拒绝执行并记录日志。
 * </p>
 */
@Component
public class ScheduledTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskExecutor.class);

    /** Agent 引擎最大并发执行数（定时 + 手动触发共享此限制） */
    private static final int MAX_CONCURRENT_RUNS = 3;

    /** 单次执行超时（分钟），超过则取消 Agent 任务 */
    private static final long EXECUTION_TIMEOUT_MINUTES = 10;

    /**
     * tryAcquire never waits on this semaphore, so a fourth run that arrives while three are
     * active fails at once instead of queuing.
     */
    private final Semaphore concurrencyGate =
        new Semaphore(MAX_CONCURRENT_RUNS);

    private final SessionManager sessionManager;
    private final AgentEngine agentEngine;
    private final EventEmitterRegistry eventEmitterRegistry;
    private final BufferedExecutionEventForwarder eventForwarder;
    private final ScheduledTaskService scheduledTaskService;
    private final SkillsLoader skillsLoader;
    /**
     * Each launch submits two jobs to this pool, and the second one blocks in future.get for as
     * long as the first is running.
     */
    private final ExecutorService agentRequestExecutor;

    /**
     * Gives ScheduledTaskService its back-reference, which its scheduled and manual runs both need
     * before they can start anything.
     */
    @PostConstruct
    void init() {
        scheduledTaskService.setExecutor(this);
    }

    public ScheduledTaskExecutor(SessionManager sessionManager, AgentEngine agentEngine,
                                  EventEmitterRegistry eventEmitterRegistry,
                                  BufferedExecutionEventForwarder eventForwarder,
                                  ScheduledTaskService scheduledTaskService,
                                  SkillsLoader skillsLoader,
                                  @Qualifier("agentRequestExecutor") ExecutorService agentRequestExecutor) {
        this.sessionManager = sessionManager;
        this.agentEngine = agentEngine;
        this.eventEmitterRegistry = eventEmitterRegistry;
        this.eventForwarder = eventForwarder;
        this.scheduledTaskService = scheduledTaskService;
        this.skillsLoader = skillsLoader;
        this.agentRequestExecutor = agentRequestExecutor;
    }

    /**
     * 执行定时任务（受最大并发数限制，超出时抛出 RejectedExecutionException）。
     *
     * @param taskId    任务 ID
     * @param triggerType "manual" 或 "scheduled"
     * @return 创建的 session ID（用于前端跳转查看结果）
     */
    public String execute(String taskId, String triggerType) {
        // The lookup happens before the permit is taken, so an unknown ID throws
        // IllegalArgumentException without using up a permit.
        ScheduledTask task = scheduledTaskService.getTask(taskId);
        if (task == null) {
            throw new IllegalArgumentException("Task not found: " + taskId);
        }
        if (!concurrencyGate.tryAcquire()) {
            log.warn("[ScheduledTaskExecutor] Rejected task={}: max concurrent runs ({}) reached", taskId, MAX_CONCURRENT_RUNS);
            throw new RejectedExecutionException("Max concurrent scheduled runs reached");
        }
        try {
            return doExecute(task, triggerType);
        } catch (RuntimeException | Error e) {
            // Once both tasks are submitted, the timeout watcher releases the permit when the agent
            // run ends, times out or is cancelled; a launch that fails releases it here.
            concurrencyGate.release();
            throw e;
        }
    }

    private String doExecute(ScheduledTask task, String triggerType) {
        String taskId = task.getId();

        log.info("[ScheduledTaskExecutor] Executing task: id={}, name={}, trigger={}",
            taskId, task.getName(), triggerType);

        // 1. 创建无头 Session
        String sessionType = task.getMode() != null ? task.getMode() : "agent";
        // A null mode falls back to "agent", and the session is named after the task.
        Session session = sessionManager.createSession(sessionType, task.getName());
        String sessionId = session.getId();

        // 2. 启用 skills
        if (task.getSkills() != null) {
            for (String skillName : task.getSkills()) {
                // Skills are enabled under this session's ID; when the task's skills list is null,
                // this step enables none.
                skillsLoader.setSessionEnabled(sessionId, skillName, true);
            }
        }

        // 3. 设置 Session 元数据
        sessionManager.applySessionMutation(sessionId, s -> {
            // These two fields link the session back to its task and to how it was started.
            s.setScheduledTaskId(taskId);
            s.setTriggerType(triggerType);
            // Null or blank optional fields are skipped rather than written as empty values onto
            // the session.
            if (task.getConnectionId() != null && !task.getConnectionId().isBlank()) {
                s.setConnectionId(task.getConnectionId());
            }
            if (task.getProjectName() != null && !task.getProjectName().isBlank()) {
                s.setProjectName(task.getProjectName());
            }
            if (task.getSemanticDomains() != null && !task.getSemanticDomains().isEmpty()) {
                s.setSelectedDomains(task.getSemanticDomains());
            }
        });

        // 4. 在 agent executor 中执行（异步），使用 Session ID 注册事件 emitter
        Future<?> future = agentRequestExecutor.submit(() -> {
            // This job runs on a pool thread, after doExecute may already have returned the
            // session ID to its caller.
            try {
                String goal = task.getPrompt();

                // The session is prepared and the prompt is recorded as a user message before the
                // engine starts on the same goal.
                sessionManager.prepareForDirectExecution(
                    sessionId, goal, task.getName(), null,
                    "正在执行定时任务…"
                );
                sessionManager.addMessage(sessionId, "user", goal);

                // No client connection is attached, so each event the engine emits goes to the
                // forwarder under this session ID.
                Consumer<Map<String, Object>> headlessEmitter = event ->
                    eventForwarder.forward(sessionId, event);

                AgentRuntimeResult result = eventEmitterRegistry.runWithEmitter(
                    sessionId,
                    headlessEmitter,
                    () -> agentEngine.execute(sessionId, goal)
                );

                String completionStatus;
                // A null result counts as failed, and so does a non-blank error text; an error of
                // only spaces still counts as completed.
                if (result == null) {
                    completionStatus = "failed";
                } else if (result.getError() != null && !result.getError().isBlank()) {
                    completionStatus = "failed";
                } else {
                    completionStatus = "completed";
                }

                // Besides storing the status, this callback clears the service's overlap flag, so
                // the task's next scheduled trigger can run.
                scheduledTaskService.onExecutionCompleted(taskId, completionStatus);
                log.info("[ScheduledTaskExecutor] Task completed: taskId={}, sessionId={}, status={}",
                    taskId, sessionId, completionStatus);

            } catch (Exception e) {
                // Any exception from preparation or from the engine ends here, and both the task
                // and the session are marked failed.
                log.error("[ScheduledTaskExecutor] Agent execution failed: taskId={}, sessionId={}: {}",
                    taskId, sessionId, e.getMessage(), e);

                scheduledTaskService.onExecutionCompleted(taskId, "failed");

                try {
                    // The session update is best effort: its own failure is swallowed, so the
                    // error already logged above stays the reported cause.
                    sessionManager.applySessionMutation(sessionId, s -> {
                        s.setStatus("failed");
                        s.setRunState("failed");
                        s.setError(e.getMessage());
                    });
                } catch (Exception ignored) {
                }
            }
        });

        // 5. 超时检测线程：超过阈值后取消执行
        agentRequestExecutor.submit(() -> {
            try {
                // Blocks this watcher for up to 10 minutes, or until the agent job finishes,
                // throws or is cancelled.
                future.get(EXECUTION_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            } catch (TimeoutException e) {
                // cancel(true) interrupts the agent thread, and then the task and session are
                // marked failed with a timeout message.
                future.cancel(true);
                log.warn("[ScheduledTaskExecutor] Task timed out ({}min): taskId={}, sessionId={}",
                    EXECUTION_TIMEOUT_MINUTES, taskId, sessionId);
                scheduledTaskService.onExecutionCompleted(taskId, "failed");
                try {
                    sessionManager.applySessionMutation(sessionId, s -> {
                        s.setStatus("failed");
                        s.setRunState("failed");
                        s.setError("Execution timed out after " + EXECUTION_TIMEOUT_MINUTES + " minutes");
                    });
                } catch (Exception ignored) {
                }
            } catch (CancellationException | InterruptedException e) {
                // Restores the interrupt flag, both when this watcher itself is interrupted and
                // when the agent job was cancelled.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // 已在 agent task 内部记录
            } finally {
                // Runs however the wait ends, so each launch that got both jobs submitted gives
                // back exactly one permit.
                concurrencyGate.release();
            }
        });

        // Returned straight away while the agent run continues in the background.
        return sessionId;
    }
}
