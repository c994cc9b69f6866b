package com.mivelor.server.aigc.archive;

import com.aliyun.odps.Odps;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.tunnel.TableTunnel;
import com.mivelor.server.aigc.AigcConfig;
import com.mivelor.server.aigc.AigcConfigService;
import com.mivelor.server.aigc.AigcErrorClassifier;
import com.mivelor.server.service.ConnectionService;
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
 * AIGC 产物归档：开启归档时把每次产出事件作为一行追加写入 MaxCompute 流水账表（Table Tunnel），
 * 单线程后台执行，失败只计数不影响生成链路。
 */
@Service
public class AigcArchiveService {

    private static final Logger log = LoggerFactory.getLogger(AigcArchiveService.class);
    private static final String DEFAULT_TABLE = "aigc_artifact_archive";

    private final AigcConfigService configService;
    private final ConnectionService connectionService;
    private final WorkspaceService workspaceService;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "aigc-archive");
        t.setDaemon(true);
        return t;
    });
    private final AtomicLong archived = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private volatile String lastError;
    private volatile Long lastArchivedAt;

    public AigcArchiveService(AigcConfigService configService, ConnectionService connectionService,
                              @Autowired(required = false) WorkspaceService workspaceService) {
        this.configService = configService;
        this.connectionService = connectionService;
        this.workspaceService = workspaceService;
    }

    /** 归档未开启时直接忽略；否则后台写入一行。 */
    public void archive(ArchiveContext ctx) {
        AigcConfig cfg = configService.getLatest();
        if (ctx == null || cfg == null || !cfg.isArchiveEnabled()) return;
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
        return t == null || t.isBlank() ? DEFAULT_TABLE : t;
    }

    private void writeRow(AigcConfig cfg, ArchiveContext ctx) throws Exception {
        Odps odps = connectionService.getClient(cfg.getArchiveConnId());
        TableTunnel.UploadSession session = new TableTunnel(odps).createUploadSession(cfg.getArchiveProject(), tableOf(cfg));
        byte[] bytes = ctx.bytes;
        if (bytes == null && ctx.localPath != null && workspaceService != null) {
            Path p = workspaceService.resolveWorkspacePath(ctx.localPath);
            if (Files.isRegularFile(p)) bytes = Files.readAllBytes(p);
        }
        Record r = new ArrayRecord(session.getSchema());
        long now = System.currentTimeMillis();
        long finished = ctx.finishedAt != null ? ctx.finishedAt : now;
        r.set("event_id", sha1(ctx.projectId + "|" + ctx.stage + "|" + ctx.segmentId + "|" + ctx.versionId + "|" + ctx.attempt));
        r.set("ts", new java.util.Date(finished));
        r.set("project_id", ctx.projectId);
        r.set("project_type", ctx.projectType);
        r.set("project_title", ctx.projectTitle);
        r.set("phase", ctx.phase);
        r.set("stage", ctx.stage);
        r.set("source", ctx.source);
        r.set("task_id", ctx.taskId);
        r.set("item_id", ctx.itemId);
        r.set("ref_kind", ctx.refKind);
        r.set("segment_id", ctx.segmentId);
        r.set("segment_index", ctx.segmentIndex);
        r.set("version_id", ctx.versionId);
        r.set("parent_version_id", ctx.parentVersionId);
        r.set("attempt", ctx.attempt);
        // artifact stays null: the SDK's tunnel record writer encodes no BLOB column (its write fails and the
        // whole block is lost); BLOB bytes go only through the MaxCompute storage API.
        r.set("artifact_name", ctx.artifactName);
        r.set("artifact_kind", ctx.artifactKind);
        r.set("mime_type", ctx.mimeType);
        r.set("file_size", bytes == null ? null : (long) bytes.length);
        r.set("resolution", ctx.resolution);
        r.set("duration_sec", ctx.durationSec);
        r.set("prompt", ctx.prompt);
        r.set("prompt_hash", ctx.prompt == null ? null : sha1(ctx.prompt));
        r.set("model", ctx.model);
        r.set("params_json", ctx.paramsJson);
        r.set("status", ctx.status);
        r.set("error_message", ctx.errorMessage);
        if (ctx.errorMessage != null) {
            AigcErrorClassifier.Classified c = AigcErrorClassifier.classify(ctx.errorMessage);
            r.set("error_code", c.code());
            r.set("can_fallback", c.canFallback());
        }
        r.set("started_at", ctx.startedAt);
        r.set("finished_at", finished);
        r.set("elapsed_ms", ctx.startedAt == null ? null : finished - ctx.startedAt);
        r.set("username", System.getProperty("user.name"));
        r.set("extra_json", ctx.extraJson);
        try (RecordWriter w = session.openRecordWriter(0)) {
            w.write(r);
        }
        session.commit(new Long[]{0L});
    }

    private static String sha1(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
}
