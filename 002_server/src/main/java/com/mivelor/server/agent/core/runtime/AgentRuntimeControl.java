/*
 * Holds the shared control state of one agent loop: abort, completion and pause flags, an inbound
 * user-message queue, an event emitter and a lifecycle state. Other threads set these flags while
 * the loop thread polls them. reserveSuccessor links a newer control; after that, aborts propagate
 * along the chain and user messages go to its newest link. markTerminated completes the future
 * that awaitTermination blocks on, and that wait forces termination if the loop overruns.
 */
package com.mivelor.server.agent.core.runtime;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Agent 运行时控制标志。
 *
 * <p>提供跨 Agent Loop 的中止、完成、暂停、用户消息队列和事件推送能力。
 * 线程安全，可从其他线程异步设置中止标志，Agent Loop 线程轮询检查。
 */
public final class AgentRuntimeControl {

    /**
     * tryActivate moves STARTING to RUNNING, beginQuiescing moves STARTING or RUNNING to
     * QUIESCING, beginRetiring moves any non-terminal state to RETIRING, and markTerminated sets
     * TERMINATED from any state; only reset returns to STARTING.
     */
    public enum Lifecycle {
        STARTING,
        RUNNING,
        QUIESCING,
        RETIRING,
        TERMINATED
    }

    private final AtomicBoolean aborted = new AtomicBoolean(false);
    private final AtomicBoolean completed = new AtomicBoolean(false);
    private final AtomicBoolean pauseRequested = new AtomicBoolean(false);
    private final LinkedBlockingQueue<String> userMessages = new LinkedBlockingQueue<>();
    private final AtomicReference<Consumer<Map<String, Object>>> emitterRef = new AtomicReference<>();
    private final AtomicReference<Lifecycle> lifecycle = new AtomicReference<>(Lifecycle.STARTING);
    /**
     * Set at most once between resets, by reserveSuccessor; a non-null value means this control
     * has handed over to a newer one.
     */
    private final AtomicReference<AgentRuntimeControl> successor = new AtomicReference<>();
    /**
     * Completed by markTerminated; it is kept in a reference so reset can install a fresh,
     * uncompleted future.
     */
    private final AtomicReference<CompletableFuture<Void>> termination =
            new AtomicReference<>(new CompletableFuture<>());

    private final AtomicReference<String> abortReason = new AtomicReference<>();
    /**
     * Once a teardown abort with a non-blank reason is seen, abortWithReason overwrites the reason
     * instead of keeping the first one; neither resetAborted nor reset clears this flag.
     */
    private final AtomicBoolean teardownReasonMarked = new AtomicBoolean(false);

    /**
     * awaitTermination waits this long normally, then up to TEARDOWN_FORCE_GRACE_MS more after the
     * forced teardown abort.
     */
    public static final long DEFAULT_TEARDOWN_WAIT_MS = 90_000L;
    private static final long TEARDOWN_FORCE_GRACE_MS = 5_000L;

    /** 是否已请求中止。 */
    public boolean isAborted() {
        return aborted.get();
    }

    /** 返回 aborted 的原子引用。 */
    public AtomicBoolean abortedFlag() {
        return aborted;
    }

    /** 请求中止。 */
    public void abort() {
        // The successor is read under this monitor but aborted only after the monitor is released,
        // so walking the chain never holds this instance's lock.
        AgentRuntimeControl next;
        synchronized (this) {
            aborted.set(true);
            next = successor.get();
        }
        if (next != null) {
            next.abort();
        }
    }

    public void abortWithReason(String reason) {
        AgentRuntimeControl next;
        synchronized (this) {
            // Example: abortWithReason("a") then abortWithReason("b") keeps "a"; after
            // abortForTeardown("t"), a call with "b" replaces "t". A null or blank reason still
            // sets the abort flag.
            if (reason != null && !reason.isBlank()) {
                if (teardownReasonMarked.get()) {
                    abortReason.set(reason);
                } else {
                    abortReason.compareAndSet(null, reason);
                }
            }
            aborted.set(true);
            next = successor.get();
        }
        if (next != null) {
            next.abortWithReason(reason);
        }
    }

    public void abortForTeardown(String reason) {
        AgentRuntimeControl next;
        synchronized (this) {
            if (reason != null && !reason.isBlank()) {
                teardownReasonMarked.set(true);
                // The teardown reason is stored only when no reason exists yet, so an earlier
                // caller-given reason survives.
                abortReason.compareAndSet(null, reason);
            }
            aborted.set(true);
            next = successor.get();
        }
        if (next != null) {
            next.abortForTeardown(reason);
        }
    }

    public String getAbortReason() {
        return abortReason.get();
    }

    /** 重置中止标志和中止原因。 */
    public void resetAborted() {
        // Only the flag and the reason are cleared; lifecycle, successor and the teardown flag are
        // left as they are.
        aborted.set(false);
        abortReason.set(null);
    }

    /** Agent Loop 是否已正常完成。 */
    public boolean isCompleted() {
        return completed.get();
    }

    /** 标记 Agent Loop 正常完成。 */
    public void markCompleted() {
        completed.set(true);
    }

    /** 重置完成标志。 */
    public void resetCompleted() {
        completed.set(false);
    }

    // ==================== 暂停控制 ====================

    /** 是否已请求暂停。 */
    public boolean isPauseRequested() {
        return pauseRequested.get();
    }

    /** 请求暂停。 */
    public void requestPause() {
        pauseRequested.set(true);
    }

    /** 清除暂停标志。 */
    public void clearPause() {
        pauseRequested.set(false);
    }

    // ==================== 用户消息队列 ====================

    /** 放入用户消息。 */
    public void offerUserMessage(String message) {
        userMessages.offer(message);
    }

    /** 轮询用户消息（阻塞，最多等待 timeout）。 */
    public String pollUserMessage(long timeout, TimeUnit unit) throws InterruptedException {
        return userMessages.poll(timeout, unit);
    }

    /** 非阻塞轮询用户消息。 */
    public String pollUserMessageNow() {
        return userMessages.poll();
    }

    /** 是否有待处理的用户消息。 */
    public boolean hasUserMessages() {
        return !userMessages.isEmpty();
    }

    /** 待处理用户消息数量。 */
    public int userMessageQueueSize() {
        return userMessages.size();
    }

    public Lifecycle lifecycle() {
        return lifecycle.get();
    }

    /**
     * Returns true for STARTING (after moving it to RUNNING) and for RUNNING; returns false once
     * aborted or in QUIESCING, RETIRING or TERMINATED.
     */
    public synchronized boolean tryActivate() {
        if (aborted.get()) {
            return false;
        }
        Lifecycle current = lifecycle.get();
        if (current == Lifecycle.STARTING) {
            lifecycle.set(Lifecycle.RUNNING);
            return true;
        }
        return current == Lifecycle.RUNNING;
    }

    public synchronized boolean tryCommitActionStart() {
        // Shares this monitor with the lifecycle transitions, so a true result means no quiesce or
        // handover had begun when it was checked.
        return !aborted.get() && lifecycle.get() == Lifecycle.RUNNING;
    }

    public void markRunning() {
        tryActivate();
    }

    public synchronized void beginQuiescing() {
        lifecycle.updateAndGet(current ->
                current == Lifecycle.STARTING || current == Lifecycle.RUNNING
                        ? Lifecycle.QUIESCING : current);
    }

    public synchronized void beginRetiring() {
        lifecycle.updateAndGet(current -> current == Lifecycle.TERMINATED
                ? current : Lifecycle.RETIRING);
    }

    public synchronized boolean routeUserMessage(String message) {
        // Messages follow the successor chain to its newest link, and only that link decides.
        // STARTING, RUNNING and QUIESCING accept; RETIRING and TERMINATED reject with false.
        AgentRuntimeControl next = successor.get();
        if (next != null) {
            return next.routeUserMessage(message);
        }
        Lifecycle current = lifecycle.get();
        if (current == Lifecycle.RETIRING || current == Lifecycle.TERMINATED) {
            return false;
        }
        offerUserMessage(message);
        return true;
    }

    public synchronized boolean reserveSuccessor(AgentRuntimeControl next) {
        // Only the first non-null successor is accepted; later calls return false and leave the
        // chain unchanged.
        if (next == null || successor.get() != null) {
            return false;
        }
        beginQuiescing();
        successor.set(next);
        // An abort already requested here is copied to the successor, passing the reason along
        // when it is non-blank.
        if (isAborted()) {
            String reason = getAbortReason();
            if (reason != null && !reason.isBlank()) {
                next.abortWithReason(reason);
            } else {
                next.abort();
            }
        }
        String pending;
        // Draining the queue into the successor keeps the earlier messages, in their original
        // order, ahead of messages routed afterwards.
        while ((pending = userMessages.poll()) != null) {
            next.routeUserMessage(pending);
        }
        return true;
    }

    public AgentRuntimeControl successor() {
        return successor.get();
    }

    /** 标记 Agent Loop 已终止，并唤醒等待 teardown 的线程。 */
    public synchronized void markTerminated() {
        lifecycle.set(Lifecycle.TERMINATED);
        termination.get().complete(null);
    }

    public void awaitTermination() {
        awaitTermination(DEFAULT_TEARDOWN_WAIT_MS);
    }

    public void awaitTermination(long timeoutMs) {
        try {
            // With the default: wait 90,000 ms; on timeout, abort for teardown and wait 5,000 ms
            // more; if still unfinished, mark terminated here, so the caller goes on after about
            // 95 seconds.
            termination.get().get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException first) {
            abortForTeardown("teardown_wait_timeout");
            try {
                termination.get().get(TEARDOWN_FORCE_GRACE_MS, TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.TimeoutException second) {
                markTerminated();
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the unchecked exception is thrown, so
                // callers higher up can still see it.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while force-retiring prior agent loop", e);
            } catch (ExecutionException e) {
                throw new IllegalStateException("Prior agent loop teardown failed", e.getCause());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for prior agent loop teardown", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Prior agent loop teardown failed", e.getCause());
        }
    }

    // ==================== 事件发射器 ====================

    /** 设置事件发射器。 */
    public void setEmitter(Consumer<Map<String, Object>> emitter) {
        this.emitterRef.set(emitter);
    }

    /** 获取事件发射器。 */
    public Consumer<Map<String, Object>> emitter() {
        return emitterRef.get();
    }

    // ==================== 工厂方法 ====================

    /** 创建新的控制上下文。 */
    public static AgentRuntimeControl fresh() {
        return new AgentRuntimeControl();
    }

    /** 重置所有状态。 */
    public void reset() {
        aborted.set(false);
        abortReason.set(null);
        completed.set(false);
        pauseRequested.set(false);
        userMessages.clear();
        emitterRef.set(null);
        lifecycle.set(Lifecycle.STARTING);
        successor.set(null);
        // A completed CompletableFuture cannot be reset, so a new one is needed; otherwise
        // awaitTermination would return at once on the next run.
        termination.set(new CompletableFuture<>());
    }
}
