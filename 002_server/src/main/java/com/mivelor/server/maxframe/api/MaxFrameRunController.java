/*
 * Streams semantic checks, draft runs and notebook cell runs to the client as server-sent events,
 * and also handles cancel, kernel restart and run history. Each streaming handler creates an
 * emitter with no timeout and submits the work to a bounded pool. The service receives a callback
 * that sends events through sendSse, and the stream is closed in a finally block. History rows
 * come from the repository, and each row gets a preview of the tail of its stdout and stderr log
 * files, capped at LOG_PREVIEW_BYTES.
 */
package com.mivelor.server.maxframe.api;

import com.mivelor.server.maxframe.api.dto.MaxFrameRunHistoryDto;
import com.mivelor.server.maxframe.api.dto.MaxFrameRunStepRequest;
import com.mivelor.server.maxframe.service.MaxFrameCheckService;
import com.mivelor.server.maxframe.service.MaxFrameNotebookKernelService;
import com.mivelor.server.maxframe.service.MaxFrameRunService;
import com.mivelor.server.maxframe.storage.MaxFrameRunHistoryEntity;
import com.mivelor.server.maxframe.storage.MaxFrameRunHistoryRepository;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * MaxFrame 执行 HTTP 接口。
 * <ul>
 *   <li>{@code POST /drafts/{id}/check}：执行语义检查，SSE 推送事件</li>
 *   <li>{@code POST /drafts/{id}/run-step}：执行草稿，SSE 推送事件</li>
 *   <li>{@code POST /drafts/{id}/run-cell}：在 notebook kernel 中执行单元，SSE 推送事件</li>
 *   <li>{@code DELETE /runs/{runId}}：中断运行</li>
 *   <li>{@code GET /drafts/{id}/run-history}：返回开发运行历史</li>
 * </ul>
 * <p>SSE 设计说明：
 * <ul>
 *   <li>在线程池中提交 run，HTTP 请求线程立即返回 {@link SseEmitter}。</li>
 *   <li>事件用 {@code event: <name>\ndata: <json>} 帧，前端按事件名区分。</li>
 *   <li>执行结束（含异常）后调用 {@code complete()} 关闭流。</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/maxframe")
public class MaxFrameRunController {

    private final MaxFrameCheckService checkService;
    private final MaxFrameRunService runService;
    private final MaxFrameNotebookKernelService kernelService;
    private final MaxFrameRunHistoryRepository historyRepo;

    /**
     * 96 * 1024 = 98304 bytes per log.
     */
    private static final int LOG_PREVIEW_BYTES = 96 * 1024; // 历史接口只返回日志尾部，完整日志留在文件中。
    private static final int MAX_SSE_THREADS = 64;
    /**
     * The pool has no core threads and at most 64 threads, and idle threads exit after 60 seconds.
     * A SynchronousQueue holds no tasks, so each task gets a free or new thread. Once 64 threads
     * are busy, CallerRunsPolicy runs the task on the HTTP request thread, and the emitter is only
     * returned after that execution finishes. The threads are daemon threads, so they do not keep
     * the JVM alive.
     */
    private final Executor pool = new ThreadPoolExecutor(
            0, MAX_SSE_THREADS, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            r -> { Thread t = new Thread(r, "maxframe-run-sse"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.CallerRunsPolicy());

    public MaxFrameRunController(MaxFrameCheckService checkService, MaxFrameRunService runService,
                                 MaxFrameNotebookKernelService kernelService,
                                 MaxFrameRunHistoryRepository historyRepo) {
        this.checkService = checkService;
        this.runService = runService;
        this.kernelService = kernelService;
        this.historyRepo = historyRepo;
    }

    /** 语义检查 SSE。 */
    @PostMapping(value = "/drafts/{id}/check", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter check(@PathVariable("id") String draftId) {
        // SseEmitter 用 0 表示不设超时
        SseEmitter emitter = new SseEmitter(0L);
        pool.execute(() -> {
            try {
                // The callback ignores send failures, so the check keeps running after the client
                // disconnects and its later events are dropped.
                checkService.check(draftId, (t, d) -> sendSse(emitter, t, d));
            } finally {
                // 即便上面抛 runtime 异常，也要把 SSE 关闭，避免前端流一直挂着。
                emitter.complete();
            }
        });
        return emitter;
    }

    /** 运行入口：用 SSE 流式返回运行事件，便于前端展示实时进度。 */
    @PostMapping(value = "/drafts/{id}/run-step", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter runStep(@PathVariable("id") String draftId,
                              @RequestBody MaxFrameRunStepRequest req) {
        SseEmitter emitter = new SseEmitter(0L);
        pool.execute(() -> {
            try {
                runService.runStep(draftId, req, (t, d) -> sendSse(emitter, t, d));
            } finally {
                emitter.complete();
            }
        });
        return emitter;
    }

    @PostMapping(value = "/drafts/{id}/run-cell", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter runCell(@PathVariable("id") String draftId,
                              @RequestBody MaxFrameRunStepRequest req) {
        SseEmitter emitter = new SseEmitter(0L);
        pool.execute(() -> {
            try {
                kernelService.runCell(draftId, req, (t, d) -> sendSse(emitter, t, d));
            } finally {
                emitter.complete();
            }
        });
        return emitter;
    }

    @PostMapping("/drafts/{id}/notebook-kernel/restart")
    public ResponseEntity<Void> restartNotebookKernel(@PathVariable("id") String draftId) {
        kernelService.restart(draftId);
        return ResponseEntity.noContent().build();
    }

    /** 中断正在执行的 MaxFrame run（普通 run 或 notebook 单元）。找不到该 run 时返回 404。 */
    @DeleteMapping("/runs/{runId}")
    public ResponseEntity<Void> cancel(@PathVariable("runId") String runId) {
        // The short-circuit means the kernel service is asked only when the run service does not
        // recognise the id; 404 is returned only when neither does.
        boolean cancelled = runService.cancel(runId) || kernelService.cancel(runId);
        return cancelled ? ResponseEntity.noContent().build() : ResponseEntity.notFound().build();
    }

    /** 返回草稿的开发运行历史，附带 stdout/stderr 日志尾部预览。 */
    @GetMapping("/drafts/{id}/run-history")
    public List<MaxFrameRunHistoryDto> history(@PathVariable("id") String draftId) {
        // Every row reads two log files synchronously on the request thread, so the cost grows
        // with the number of history rows.
        return historyRepo.listByDraft(draftId).stream().map(this::toHistoryDto).toList();
    }

    private static void sendSse(SseEmitter emitter, String name, String dataJson) {
        try {
            // Locking on the emitter stops frames sent from concurrent callbacks on the same
            // stream from interleaving.
            synchronized (emitter) {
                emitter.send(SseEmitter.event()
                        .name(name)
                        .data(dataJson, MediaType.APPLICATION_JSON));
            }
        } catch (Exception ignored) {
            // 客户端断开时 send 会抛错——忽略。
        }
    }

    private MaxFrameRunHistoryDto toHistoryDto(MaxFrameRunHistoryEntity row) {
        // A null, blank or missing path gives an empty preview that is not marked truncated.
        LogPreview stdout = readLogPreview(row.stdoutLogPath());
        LogPreview stderr = readLogPreview(row.stderrLogPath());
        return new MaxFrameRunHistoryDto(
                row.id(), row.draftId(), row.sessionId(), row.mode(), row.startedAt(), row.durationMs(),
                row.status(), row.logviewUrl(), row.dagJson(), row.diagnosticsJson(), row.previewJson(),
                row.outputTablesJson(), row.stdoutLogPath(), row.stderrLogPath(), stdout.text(), stderr.text(),
                stdout.truncated(), stderr.truncated(), row.errorJson(), row.cellId(), row.cellLabel(), row.cellLine());
    }

    private static LogPreview readLogPreview(String logPath) {
        if (logPath == null || logPath.isBlank()) return new LogPreview("", false);
        try {
            Path path = Path.of(logPath);
            if (!Files.isRegularFile(path)) return new LogPreview("", false);
            long size = Files.size(path);
            // Example: a 100000-byte log is truncated, the offset is 100000 - 98304 = 1696, and
            // the last 98304 bytes are read. A log of exactly 98304 bytes is read whole.
            boolean truncated = size > LOG_PREVIEW_BYTES;
            long offset = truncated ? size - LOG_PREVIEW_BYTES : 0;
            byte[] bytes;
            try (InputStream in = Files.newInputStream(path)) {
                // If the file shrank after Files.size, skipNBytes throws EOFException, and the
                // catch below turns it into an empty preview.
                if (offset > 0) in.skipNBytes(offset);
                bytes = in.readAllBytes();
            }
            // The cut is made by byte count, so it can fall inside a multi-byte character;
            // decoding turns those leading bytes into U+FFFD.
            return new LogPreview(new String(bytes, StandardCharsets.UTF_8), truncated);
        } catch (Exception ignored) {
            return new LogPreview("", false);
        }
    }

    private record LogPreview(String text, boolean truncated) {}
}
