/*
 * Turns AIGC output events into rows of a MaxCompute archive table, with the artifact bytes in a
 * BLOB column. archive queues each event on a single daemon thread when the latest config has
 * archiving on, while the import service calls archiveNow to write on its own thread. Both go
 * through writeRow, which fills in the bytes, name and MIME type, builds the column map and passes
 * it to TableImporter. Success and failure counters, the last error and the last success time are
 * shared by both paths and reported by getStatus.
 */
package com.mivelor.server.aigc.archive;

import com.aliyun.odps.Odps;
import com.mivelor.server.aigc.AigcConfig;
import com.mivelor.server.aigc.AigcConfigService;
import com.mivelor.server.aigc.AigcErrorClassifier;
import com.mivelor.server.filebrowser.LocalFsSourceAdapter;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.TableImporter;
import com.mivelor.server.workspace.WorkspaceService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * AIGC 产物归档：开启归档时把每次产出事件作为一行追加写入 MaxCompute 流水账表（Storage API），
 * 单线程后台执行，失败只计数不影响生成链路。
 */
@Service
public class AigcArchiveService {

    private static final Logger log = LoggerFactory.getLogger(AigcArchiveService.class);
    private static final String DEFAULT_TABLE = "aigc_artifact_archive";

    private final AigcConfigService configService;
    private final ConnectionService connectionService;
    private final WorkspaceService workspaceService;
    private final TableImporter tableImporter;
    /**
     * With one worker, rows are written in submission order, one at a time; the executor's queue
     * is unbounded, so events pile up when writes are slow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "aigc-archive");
        t.setDaemon(true);
        return t;
    });
    private final AtomicLong archived = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private volatile String lastError;
    private volatile Long lastArchivedAt;

    /**
     * WorkspaceService is optional; without it, rows that give only a local path carry no bytes.
     */
    public AigcArchiveService(AigcConfigService configService, ConnectionService connectionService,
                              @Autowired(required = false) WorkspaceService workspaceService, TableImporter tableImporter) {
        this.configService = configService;
        this.connectionService = connectionService;
        this.workspaceService = workspaceService;
        this.tableImporter = tableImporter;
    }

    /** 归档未开启时直接忽略；否则后台写入一行。 */
    public void archive(ArchiveContext ctx) {
        // Config is read on the caller's thread, so a row goes to whatever table was configured
        // when the event was submitted.
        AigcConfig cfg = configService.getLatest();
        if (ctx == null || cfg == null || !cfg.isArchiveEnabled()) return;
        // Exceptions are caught inside the task so that they reach the counters and the log rather
        // than sitting unread in the Future.
        executor.submit(() -> {
            try {
                writeRow(cfg, ctx);
                archived.incrementAndGet();
                lastArchivedAt = System.currentTimeMillis();
            } catch (Exception e) {
                failed.incrementAndGet();
                lastError = e.getMessage();
                log.warn("[AIGC] 归档失败 stage={} project={}: {}", ctx.stage, ctx.projectId, e.getMessage());
            }
        });
    }

    /** 同步写入一行（导入任务使用）。 */
    void archiveNow(AigcConfig cfg, ArchiveContext ctx) throws Exception {
        // Exceptions reach the caller without touching the failed counter; the import service
        // keeps its own count.
        writeRow(cfg, ctx);
        archived.incrementAndGet();
        lastArchivedAt = System.currentTimeMillis();
    }

    public Map<String, Object> getStatus() {
        AigcConfig cfg = configService.getLatest();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("enabled", cfg != null && cfg.isArchiveEnabled());
        m.put("connId", cfg == null ? null : cfg.getArchiveConnId());
        m.put("project", cfg == null ? null : cfg.getArchiveProject());
        m.put("table", cfg == null ? null : tableOf(cfg));
        m.put("archived", archived.get());
        m.put("failed", failed.get());
        m.put("lastError", lastError);
        m.put("lastArchivedAt", lastArchivedAt);
        return m;
    }

    static String tableOf(AigcConfig cfg) {
        String t = cfg.getArchiveTable();
        // Both getStatus and writeRow use this, so the table that is reported is the one written
        // to; a missing or blank name falls back to the default.
        return t == null || t.isBlank() ? DEFAULT_TABLE : t;
    }

    private void writeRow(AigcConfig cfg, ArchiveContext ctx) throws Exception {
        Odps odps = connectionService.getClient(cfg.getArchiveConnId());
        byte[] bytes = ctx.bytes;
        // Bytes in the context take precedence; otherwise the workspace file is read, and a
        // missing or non-regular file leaves bytes null and file_size null.
        if (bytes == null && ctx.localPath != null && workspaceService != null) {
            Path p = workspaceService.resolveWorkspacePath(ctx.localPath);
            if (Files.isRegularFile(p)) bytes = Files.readAllBytes(p);
        }
        // a row with only a local path is named and typed by its file, as imported rows are
        String name = ctx.artifactName != null || ctx.localPath == null ? ctx.artifactName
                : Path.of(ctx.localPath).getFileName().toString();
        // The MIME type is guessed from the name only when the context supplies none.
        String mimeType = ctx.mimeType != null ? ctx.mimeType : LocalFsSourceAdapter.guessContentType(name);
        Map<String, Object> r = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        // finishedAt defaults to the write time, which then sets both ts and elapsed_ms.
        long finished = ctx.finishedAt != null ? ctx.finishedAt : now;
        // event_id is a hash of identity fields, so the same project, stage, segment, version and
        // attempt always give the same id; null fields join as the text null.
        r.put("event_id", sha1(ctx.projectId + "|" + ctx.stage + "|" + ctx.segmentId + "|" + ctx.versionId + "|" + ctx.attempt));
        r.put("ts", new java.util.Date(finished));
        r.put("project_id", ctx.projectId);
        r.put("project_type", ctx.projectType);
        r.put("project_title", ctx.projectTitle);
        r.put("phase", ctx.phase);
        r.put("stage", ctx.stage);
        r.put("source", ctx.source);
        r.put("task_id", ctx.taskId);
        r.put("item_id", ctx.itemId);
        r.put("ref_kind", ctx.refKind);
        r.put("segment_id", ctx.segmentId);
        r.put("segment_index", ctx.segmentIndex);
        r.put("version_id", ctx.versionId);
        r.put("parent_version_id", ctx.parentVersionId);
        r.put("attempt", ctx.attempt);
        r.put("artifact_name", name);
        r.put("artifact_kind", ctx.artifactKind);
        r.put("mime_type", mimeType);
        r.put("file_size", bytes == null ? null : (long) bytes.length);
        r.put("resolution", ctx.resolution);
        r.put("duration_sec", ctx.durationSec);
        r.put("prompt", ctx.prompt);
        // SHA-1 hex of the UTF-8 prompt, 40 characters, or null when there is no prompt.
        r.put("prompt_hash", ctx.prompt == null ? null : sha1(ctx.prompt));
        r.put("model", ctx.model);
        r.put("params_json", ctx.paramsJson);
        r.put("status", ctx.status);
        r.put("error_message", ctx.errorMessage);
        // Error columns are added only when there is an error message, so success rows lack the
        // error_code and can_fallback keys entirely.
        if (ctx.errorMessage != null) {
            AigcErrorClassifier.Classified c = AigcErrorClassifier.classify(ctx.errorMessage);
            r.put("error_code", c.code());
            r.put("can_fallback", c.canFallback());
        }
        r.put("started_at", ctx.startedAt);
        r.put("finished_at", finished);
        // Finish minus start, e.g. 1000 to 4500 gives 3500; null when no start time is known.
        r.put("elapsed_ms", ctx.startedAt == null ? null : finished - ctx.startedAt);
        // The OS user running the JVM, not the user behind the request.
        r.put("username", System.getProperty("user.name"));
        r.put("extra_json", ctx.extraJson);
        // the artifact goes to the BLOB column, which only the storage API writes
        tableImporter.writeArchiveRecord(odps, cfg.getArchiveConnId(), cfg.getArchiveProject(), tableOf(cfg),
                r, "artifact", bytes, name, mimeType);
    }

    private static String sha1(String s) throws Exception {
        // Hex-encoded SHA-1 of the UTF-8 bytes; getInstance declares a checked exception, hence
        // throws Exception.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
}
