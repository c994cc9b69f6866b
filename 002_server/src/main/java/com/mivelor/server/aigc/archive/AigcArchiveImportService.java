/*
 * Walks every AIGC project directory in the workspace and writes each non-JSON file as an archive
 * row, one at a time, on a background daemon thread. start checks that archiving is on and no run
 * is in progress, resets the counters and launches run. status reads the shared volatile fields at
 * any time, so a snapshot can mix values from slightly different moments. Per-file failures are
 * counted and the run carries on, while a failure to list projects or walk a directory ends the
 * run as FAILED.
 */
package com.mivelor.server.aigc.archive;

import com.mivelor.server.aigc.AigcConfig;
import com.mivelor.server.aigc.AigcConfigService;
import com.mivelor.server.workspace.WorkspaceService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 历史产物导入：把工作区里已有 AIGC 项目的产物文件逐个补写进归档表（source=import），后台单任务执行。
 */
@Service
public class AigcArchiveImportService {

    private static final Logger log = LoggerFactory.getLogger(AigcArchiveImportService.class);
    private static final String AIGC_ROOT = "multimodal/aigc/";

    private final AigcConfigService configService;
    private final AigcArchiveService archiveService;
    private final WorkspaceService workspaceService;

    /**
     * Moves from IDLE to RUNNING to COMPLETED or FAILED; only start sets RUNNING, and only run
     * leaves it.
     */
    private volatile String state = "IDLE";
    /**
     * After start, the counters are changed only by the import thread; total grows as each project
     * is walked, so done plus failed can catch up with it before the final total is known.
     */
    private volatile int total;
    private volatile int done;
    private volatile int failed;
    private volatile String lastError;

    public AigcArchiveImportService(AigcConfigService configService, AigcArchiveService archiveService,
                                    WorkspaceService workspaceService) {
        this.configService = configService;
        this.archiveService = archiveService;
        this.workspaceService = workspaceService;
    }

    /** 未开启归档或已有导入在跑时拒绝（IllegalStateException）。 */
    public synchronized Map<String, Object> start() {
        AigcConfig cfg = configService.getLatest();
        if (cfg == null || !cfg.isArchiveEnabled()) throw new IllegalStateException("请先开启归档");
        if ("RUNNING".equals(state)) throw new IllegalStateException("导入任务进行中");
        state = "RUNNING";
        total = 0;
        done = 0;
        failed = 0;
        lastError = null;
        Thread t = new Thread(() -> run(cfg), "aigc-archive-import");
        t.setDaemon(true);
        t.start();
        // Status is read just after launch, so the counters may already be moving.
        return status();
    }

    public Map<String, Object> status() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("state", state);
        m.put("total", total);
        m.put("done", done);
        m.put("failed", failed);
        m.put("lastError", lastError);
        return m;
    }

    private void run(AigcConfig cfg) {
        try {
            List<String> ids = workspaceService.listAigcProjectIds();
            for (String id : ids) {
                Path dir = workspaceService.resolveWorkspacePath(AIGC_ROOT + id);
                List<Path> files;
                try (Stream<Path> s = Files.walk(dir)) {
                    // Files.walk recurses into subfolders; JSON files are skipped and every other
                    // regular file is imported.
                    files = s.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().endsWith(".json")).toList();
                }
                total += files.size();
                for (Path f : files) {
                    // The path relative to the project is given forward slashes, e.g. a\b.png on
                    // Windows becomes a/b.png, and stored as the row's reference.
                    String rel = dir.relativize(f).toString().replace('\\', '/');
                    try {
                        // Each file is read fully into memory and written synchronously through
                        // archiveNow, so the thread handles one file at a time.
                        archiveService.archiveNow(cfg, ArchiveContext.builder().source("import").project(id, null, null)
                                .stage("import").ref(null, rel, null).artifactName(f.getFileName().toString())
                                .bytes(Files.readAllBytes(f)).build());
                        done++;
                    } catch (Exception e) {
                        failed++;
                        lastError = e.getMessage();
                    }
                }
            }
            state = "COMPLETED";
        } catch (Exception e) {
            lastError = e.getMessage();
            state = "FAILED";
            log.warn("[AIGC] 归档导入失败: {}", e.getMessage());
        }
    }
}
