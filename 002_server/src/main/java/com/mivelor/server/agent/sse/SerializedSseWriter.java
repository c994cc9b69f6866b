/*
 * Serializes every write to one SseEmitter through a single-thread executor whose queue holds up
 * to 2048 waiting tasks, so writes run one at a time in submission order. The public send methods
 * all go through submit, which queues a task and reports whether it was accepted. A task whose
 * send fails notifies the optional error handler and closes the writer. The shared closed flag
 * stops new submissions and makes writes already queued skip the emitter; close and saturation
 * drop pending writes before completing, while the completeAfterPendingWrites variants let earlier
 * writes finish first.
 */
package com.mivelor.server.agent.sse;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 序列化所有 SSE 写入,让 emitter 同一时刻只被一个线程写
 */
public class SerializedSseWriter {

    private static final Logger log = LoggerFactory.getLogger(SerializedSseWriter.class);

    /**
     * This caps the queue only: with one write running and 2048 waiting, the next submit goes to
     * onQueueSaturated, which closes the writer.
     */
    private static final int MAX_PENDING_WRITES = 2048;

    private final SseEmitter emitter;
    private final SendErrorHandler errorHandler;
    private final ThreadPoolExecutor writeQueue;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    @FunctionalInterface
    public interface SendErrorHandler {
        void onSendError(String eventType, Throwable error);
    }

    public SerializedSseWriter(SseEmitter emitter) {
        this(emitter, null);
    }

    public SerializedSseWriter(SseEmitter emitter, SendErrorHandler errorHandler) {
        this.emitter = emitter;
        this.errorHandler = errorHandler;
        // Core and max size of 1 give exactly one writer thread, which is what keeps emitter calls
        // from overlapping; rejected tasks go to onQueueSaturated.
        this.writeQueue = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(MAX_PENDING_WRITES), task -> {
            Thread t = new Thread(task, "sse-writer-" + System.identityHashCode(emitter));
            t.setDaemon(true);
            return t;
        }, this::onQueueSaturated);
    }

    public boolean send(SseEmitter.SseEventBuilder event) {
        return submit(null, event);
    }

    public boolean sendComment(String comment) {
        String inferredType = "ka".equals(comment) ? "keepalive" : "comment";
        return submit(inferredType, SseEmitter.event().comment(comment));
    }

    public boolean sendEvent(String type, Object data) {
        return submit(type, SseEmitter.event().data(data));
    }

    /**
     * eventType is null for send() and is used only in logs and error reports. A true result means
     * the event was queued, not that it reached the client.
     */
    private boolean submit(String eventType, SseEmitter.SseEventBuilder event) {
        if (closed.get()) {
            return false;
        }
        try {
            writeQueue.submit(() -> {
                // Checked again at run time because the writer may have closed after this task was
                // queued.
                if (closed.get()) {
                    return;
                }
                try {
                    emitter.send(event);
                } catch (Throwable sendError) {
                    log.debug("[SerializedSseWriter] send failed: type={}, {}", eventType, sendError.getMessage());
                    SendErrorHandler handler = errorHandler;
                    if (handler != null) {
                        try {
                            handler.onSendError(eventType, sendError);
                        } catch (Throwable ignored) {
                        }
                    }
                    // This runs on the writer thread, so close clears the rest of the queue and
                    // the completion task runs right after this one.
                    close();
                }
            });
            return true;
        } catch (RejectedExecutionException rejected) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private void onQueueSaturated(Runnable rejected, ThreadPoolExecutor exec) {
        // Compare-and-set lets only the first rejection while open report and terminate;
        // rejections after close fall straight through to the throw, which submit turns into
        // false.
        if (closed.compareAndSet(false, true)) {
            log.warn("[SerializedSseWriter] write queue saturated (cap={}); closing emitter to force backlog reconnect", MAX_PENDING_WRITES);
            SendErrorHandler handler = errorHandler;
            if (handler != null) {
                try {
                    handler.onSendError("__queue_saturated__", new RejectedExecutionException("sse write queue saturated (cap=" + MAX_PENDING_WRITES + ")"));
                } catch (Throwable ignored) {
                }
            }
            enqueueTermination(this::completeQuietly);
            exec.shutdown();
        }
        throw new RejectedExecutionException("sse write queue saturated (cap=" + MAX_PENDING_WRITES + ")");
    }

    public void close() {
        if (closed.compareAndSet(false, true)) {
            enqueueTermination(this::completeQuietly);
            writeQueue.shutdown();
        }
    }

    /**
     * Drops pending writes and queues the terminal action. The second attempt covers a concurrent
     * submit refilling the queue between clear and submit; an executor already shut down ends the
     * attempts silently.
     */
    private void enqueueTermination(Runnable terminalAction) {
        for (int attempt = 0; attempt < 2; attempt++) {
            writeQueue.getQueue().clear();
            try {
                writeQueue.submit(terminalAction);
                return;
            } catch (RejectedExecutionException rejected) {
                if (writeQueue.isShutdown()) {
                    return;
                }
            }
        }
        log.warn("[SerializedSseWriter] terminal action could not be queued while writer is still open; "
                + "emitter release deferred to container reclaim");
    }

    private void completeQuietly() {
        try {
            emitter.complete();
        } catch (Exception ignored) {
        }
    }

    public void completeAfterPendingWrites() {
        drainThenTerminate(this::completeQuietly);
    }

    public void completeWithErrorAfterPendingWrites(Throwable error) {
        drainThenTerminate(() -> {
            try {
                emitter.completeWithError(error);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Unlike close, nothing is cleared: the terminal task waits behind writes already queued, and
     * setting closed inside it makes any write queued after it skip the emitter.
     */
    private void drainThenTerminate(Runnable terminalAction) {
        if (closed.get()) {
            return;
        }
        try {
            writeQueue.submit(() -> {
                closed.set(true);
                terminalAction.run();
                writeQueue.shutdown();
            });
        } catch (RejectedExecutionException rejected) {
            // A full queue has already closed the writer through onQueueSaturated, in which case
            // this close does nothing.
            close();
        }
    }

    /**
     * Returns true once everything queued before the call has run within timeoutMs. The single
     * thread runs tasks in FIFO order, so the latch marker counting down proves earlier tasks
     * finished; after shutdown, waiting for termination gives the same guarantee.
     */
    public boolean flush(long timeoutMs) {
        if (writeQueue.isShutdown()) {
            try {
                return writeQueue.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        CountDownLatch latch = new CountDownLatch(1);
        try {
            // On a full queue this marker goes through onQueueSaturated, which closes the writer
            // before the rejection lands here.
            writeQueue.submit(latch::countDown);
        } catch (RejectedExecutionException e) {
            try {
                return writeQueue.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        try {
            return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public boolean isClosed() {
        return closed.get();
    }

    public SseEmitter getEmitter() {
        return emitter;
    }
}
