/*
 * Builds two thread pools for agent tool work at startup and shuts them down when the bean is
 * destroyed. The outer pool has a fixed thread count and a bounded queue. The nested pool starts
 * with no threads, hands each task straight to a thread and grows up to a cap. Both run a rejected
 * task on the submitting thread, so a full pool slows the caller instead of throwing. Sizes come
 * from Spring properties, and defaults replace values that are not positive.
 */
package com.mivelor.server.agent.core.runtime;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Agent 工具并行执行的共享线程池。
 *
 * <p>所有使用者共享同一个 <b>外层</b> executor（固定大小、有界队列），避免无界创建线程。
 *
 * <p><b>嵌套池（{@link #nestedExecutor()}）</b> 供工具内部扇出子任务使用：
 * <ul>
 *   <li>核心线程 0，cached 语义（空闲 60s 回收）</li>
 *   <li>{@link SynchronousQueue} 直接交接，队列不堆积</li>
 *   <li>{@link ThreadPoolExecutor.CallerRunsPolicy} 满时由调用方线程兜底</li>
 * </ul>
 *
 * <p>外层池队列默认 capacity = {@value #DEFAULT_QUEUE_CAPACITY}，满时由 caller 自身运行（CallerRunsPolicy），
 * 不抛 {@link java.util.concurrent.RejectedExecutionException}。
 */
@Component
public class AgentToolExecutorPool {

    private static final Logger log = LoggerFactory.getLogger(AgentToolExecutorPool.class);

    public static final int DEFAULT_POOL_SIZE = 8;
    public static final int DEFAULT_QUEUE_CAPACITY = 1024;
    public static final int DEFAULT_NESTED_MAX_THREADS = 64;

    private final ExecutorService executor;
    private final ExecutorService nestedExecutor;
    private final int poolSize;
    private final int queueCapacity;
    private final int nestedMaxThreads;

    public AgentToolExecutorPool(int poolSize, int queueCapacity) {
        // For use outside Spring injection; the nested pool cap falls back to 64.
        this(poolSize, queueCapacity, DEFAULT_NESTED_MAX_THREADS);
    }

    /**
     * The class has two constructors, so this annotation tells Spring which one to inject through.
     */
    @Autowired
    public AgentToolExecutorPool(
            @Value("${agent.tool.executor.pool-size:" + DEFAULT_POOL_SIZE + "}") int poolSize,
            @Value("${agent.tool.executor.queue-capacity:" + DEFAULT_QUEUE_CAPACITY + "}") int queueCapacity,
            @Value("${agent.tool.executor.nested-max-threads:" + DEFAULT_NESTED_MAX_THREADS + "}") int nestedMaxThreads) {
        // Example: agent.tool.executor.pool-size=0 or -3 yields 8 threads; the getters report the
        // values actually in use.
        this.poolSize = poolSize > 0 ? poolSize : DEFAULT_POOL_SIZE;
        this.queueCapacity = queueCapacity > 0 ? queueCapacity : DEFAULT_QUEUE_CAPACITY;
        this.nestedMaxThreads = nestedMaxThreads > 0 ? nestedMaxThreads : DEFAULT_NESTED_MAX_THREADS;
        ExecutorService service;
        AtomicInteger counter = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, "agent-tool-pool-" + counter.incrementAndGet());
            // Daemon threads do not keep the JVM alive, so a running tool task alone cannot hold
            // the process open at exit.
            t.setDaemon(true);
            return t;
        };
        // Core and max are equal, so the thread count stays at poolSize and the zero keep-alive
        // has no effect. Once every thread is busy and the queue holds 1,024 tasks by default, the
        // submitting thread runs the next task itself.
        service = new ThreadPoolExecutor(
                this.poolSize,
                this.poolSize,
                0L,
                java.util.concurrent.TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(this.queueCapacity),
                factory,
                new ThreadPoolExecutor.CallerRunsPolicy());
        this.executor = service;

        AtomicInteger nestedCounter = new AtomicInteger();
        ThreadFactory nestedFactory = r -> {
            Thread t = new Thread(r, "agent-nested-pool-" + nestedCounter.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        // With a SynchronousQueue, each submission needs an idle thread or a new one. Up to 64
        // threads are created by default, and idle threads end after 60 seconds. A 65th concurrent
        // task runs on the caller.
        this.nestedExecutor = new ThreadPoolExecutor(
                0,
                this.nestedMaxThreads,
                60L,
                java.util.concurrent.TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                nestedFactory,
                new ThreadPoolExecutor.CallerRunsPolicy());
        log.info("[AgentToolExecutorPool] initialized poolSize={} queueCapacity={} rejection=CALLER_RUNS; nestedMaxThreads={} nestedQueue=SYNCHRONOUS rejection=CALLER_RUNS",
                this.poolSize, this.queueCapacity, this.nestedMaxThreads);
    }

    public ExecutorService executor() {
        return executor;
    }

    /**
     * 嵌套扇出用线程池（cached 语义 + SynchronousQueue + CallerRunsPolicy）。
     */
    public ExecutorService nestedExecutor() {
        return nestedExecutor;
    }

    public int poolSize() {
        return poolSize;
    }

    public int queueCapacity() {
        return queueCapacity;
    }

    public int nestedMaxThreads() {
        return nestedMaxThreads;
    }

    @PreDestroy
    public void shutdown() {
        // The outer pool is stopped first, then the nested one; each gets up to 5 seconds, so
        // shutdown can take about 10 seconds.
        shutdownOne(executor, "outer");
        shutdownOne(nestedExecutor, "nested");
    }

    private void shutdownOne(ExecutorService pool, String label) {
        pool.shutdown();
        try {
            // 给正在执行的任务 5 秒宽限期，超时后强制中断。
            if (!pool.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS)) {
                log.warn("[AgentToolExecutorPool] forced shutdownNow after 5s grace ({} pool)", label);
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            // With the interrupt flag restored, the nested pool's awaitTermination is expected to
            // throw at once, so that pool is also stopped with shutdownNow.
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
