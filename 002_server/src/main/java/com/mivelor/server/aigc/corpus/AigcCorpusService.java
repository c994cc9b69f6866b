/*
 * Ingests uploaded files and pasted text into a per-project corpus manifest and, depending on the
 * target, turns that manifest into slides or video structure. submit checks that the project
 * exists and refuses a second concurrent job for the same project. It then registers a job and
 * hands run to the shared pool, and run walks UPLOAD, EXTRACT, VISION, GROUP, STRUCTURE and INJECT
 * in that order, advancing the job's phase progress and polling for cancellation between the early
 * phases. The manifest is saved into the project's "corpus" entry before structuring and again
 * after success with the job's counters, and each save carries over user-set image labels matched
 * by SHA-256. structureFromCorpus re-runs only slides structuring on a saved manifest, and relabel
 * edits image labels in place and can re-inject them.
 */
package com.mivelor.server.aigc.corpus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.aigc.AigcConfig;
import com.mivelor.server.aigc.AigcConfigService;
import com.mivelor.server.aigc.AigcFileImportService;
import com.mivelor.server.aigc.AigcLlmService;
import com.mivelor.server.aigc.AigcProjectService;
import com.mivelor.server.aigc.SlideExportService;
import com.mivelor.server.workspace.WorkspaceService;

import jakarta.annotation.PreDestroy;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Corpus 摄取编排器：上传受理 → 文本抽取 → VL 识图 → 分组 → 结构化 → 注入目标项目；
 * {@link #structureFromCorpus} 只对已有 manifest 重跑结构化。任务在后台线程池中执行。
 */
@Service
public class AigcCorpusService {

    private static final Logger log = LoggerFactory.getLogger(AigcCorpusService.class);
    /**
     * Day stamp for corpus ids, in the server's default time zone; a corpus id is "cor_" plus this
     * eight-digit day, "_" and four random hex chars.
     */
    private static final DateTimeFormatter CORPUS_ID_TS =
            DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.systemDefault());

    /**
     * Creates jobs, answers the per-project running-job check, and holds each job's progress,
     * items and counters that statsOf reads back at the end.
     */
    private final AigcCorpusJobRegistry registry;
    private final AigcProjectService projectService;
    private final AigcFileImportService fileImportService;
    private final SlideExportService slideExportService;
    private final AigcConfigService configService;
    /**
     * Supplies the file-type tests, the recognition call with its cache flag, and the semaphore
     * that caps how many images are recognised at once.
     */
    private final CorpusVisionService visionService;
    private final VideoCorpusInjector videoInjector;
    private final SlidesCorpusInjector slidesInjector;
    private final AigcLlmService llmService;
    /**
     * May be null because the constructor marks it optional; ensureThumbnail checks for null and
     * then regenerates the thumbnail, while recognizeOne reads image bytes through it.
     */
    private final WorkspaceService workspaceService;
    /**
     * Converts between the CorpusManifest record and the plain map stored under the project's
     * "corpus" key, in both directions.
     */
    private final ObjectMapper objectMapper;

    /**
     * Shared by whole jobs and by the per-image vision tasks a job fans out. As a cached pool it
     * creates threads on demand, so a job thread blocked in visionPhase on its image futures never
     * keeps those futures from running. The real vision concurrency limit is the service
     * semaphore, and daemon threads do not keep the JVM alive.
     */
    private final ExecutorService executor =
            Executors.newCachedThreadPool(r -> {
                Thread th = new Thread(r, "aigc-corpus");
                th.setDaemon(true);
                return th;
            });
    /**
     * Highest number of images recognised per ingest, from aigc.corpus.image.soft-cap (default
     * 40); images past this index stay registered as assets but are marked SKIPPED.
     */
    private final int imageSoftCap;
    /** 文本预算字符数的配置兜底值；运行期优先从 AigcLlmService 读取。 */
    private final int structureTextBudgetCharsFallback;

    // ── STRUCTURE 阶段内部进度分段 ──
    static final int STRUCTURE_PREPARED_PCT = 10;   // 源文本准备完成
    /**
     * The span from 10 to 90 tracks slides emitted by the LLM, and 90..100 is left for annotating
     * and persisting the deck.
     */
    static final int STRUCTURE_LLM_CEIL_PCT = 90;    // LLM 完成；中间区间由 llmInnerPct(emitted, expected) 线性映射
    /** 调用方未给出张数时使用的期望张数。 */
    static final int STRUCTURE_EXPECTED_SLIDES_FALLBACK = 9;

    /**
     * Spring supplies every collaborator; the image soft cap defaults to 40 and the text budget
     * fallback to 48000 chars when the properties are absent.
     */
    public AigcCorpusService(AigcCorpusJobRegistry registry, AigcProjectService projectService,
                             AigcFileImportService fileImportService, SlideExportService slideExportService,
                             AigcConfigService configService, CorpusVisionService visionService,
                             VideoCorpusInjector videoInjector, SlidesCorpusInjector slidesInjector,
                             AigcLlmService llmService, @Autowired(required = false) WorkspaceService workspaceService,
                             ObjectMapper objectMapper,
                             @Value("${aigc.corpus.image.soft-cap:40}") int imageSoftCap,
                             @Value("${aigc.corpus.structure-text-budget-chars:48000}") int structureTextBudgetChars) {
        this.structureTextBudgetCharsFallback = structureTextBudgetChars;
        this.registry = registry;
        this.projectService = projectService;
        this.fileImportService = fileImportService;
        this.slideExportService = slideExportService;
        this.configService = configService;
        this.visionService = visionService;
        this.videoInjector = videoInjector;
        this.slidesInjector = slidesInjector;
        this.llmService = llmService;
        this.workspaceService = workspaceService;
        this.objectMapper = objectMapper;
        this.imageSoftCap = imageSoftCap;
    }

    /**
     * Runs on bean destruction; shutdownNow interrupts running jobs and vision tasks and drops
     * queued ones.
     */
    @PreDestroy
    void shutdown() {
        executor.shutdownNow();
    }

    // ── 提交 ─────────────────────────────────────────────────────────────────

    /** 一份待摄取的上传文件。relPath 保留相对路径（目录语义）。 */
    public record UploadFile(String relPath, byte[] bytes) {}

    /** 同一项目已有运行中的摄取/结构化任务时抛出。 */
    public static final class ConflictException extends RuntimeException {
        private final String runningJobId;
        public ConflictException(String runningJobId) {
            super("corpus job already running: " + runningJobId);
            this.runningJobId = runningJobId;
        }
        public String runningJobId() { return runningJobId; }
    }

    /**
     * 受理一次摄取（不指定张数/语言，不启用深度思考）。
     */
    public AigcCorpusJobRegistry.CorpusJob submit(String projectId, String target,
                                                   List<UploadFile> files, String pastedText, boolean append) {
        // No count, automatic language and no deep thinking; the next overload then adds
        // structure=true.
        return submit(projectId, target, files, pastedText, append, null, null, false);
    }

    /**
     * 受理一次摄取，默认 structure=true。
     */
    public AigcCorpusJobRegistry.CorpusJob submit(String projectId, String target,
                                                   List<UploadFile> files, String pastedText, boolean append,
                                                   Integer count, String language, boolean thinking) {
        return submit(projectId, target, files, pastedText, append, count, language, thinking, true);
    }

    /**
     * 受理一次摄取：校验项目 → 单飞检查 → 建 corpusId + jobId → 后台执行流水线。
     *
     * @param count     slides 定稿张数；null=LLM 自定
     * @param language  导出语言；null=自动
     * @param thinking  结构化是否启用深度思考
     * @param structure slides 目标是否在摄取后立即结构化
     */
    public AigcCorpusJobRegistry.CorpusJob submit(String projectId, String target,
                                                   List<UploadFile> files, String pastedText, boolean append,
                                                   Integer count, String language, boolean thinking,
                                                   boolean structure) {
        // A missing project surfaces as IllegalArgumentException unchanged, while any other
        // failure while reading it is wrapped in IllegalStateException with the cause kept.
        try {
            if (projectService.get(projectId) == null) {
                throw new IllegalArgumentException("Project not found: " + projectId);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("读取项目失败: " + projectId, e);
        }
        // Single flight per project: when the registry reports a running job, the caller gets its
        // id inside ConflictException and nothing is created.
        AigcCorpusJobRegistry.CorpusJob running = registry.findRunningByProject(projectId);
        if (running != null) {
            throw new ConflictException(running.jobId());
        }
        // Corpus id is "cor_<yyyyMMdd>_" plus 4 hex chars and job id is "cj_" plus 8 hex chars,
        // both drawn from SecureRandom.
        String corpusId = "cor_" + CORPUS_ID_TS.format(Instant.now()) + "_" + randomHex(2);
        String jobId = "cj_" + randomHex(4);
        AigcCorpusJobRegistry.CorpusJob job = registry.create(jobId, projectId, corpusId, target, "ingest");
        // A null list becomes empty; otherwise an immutable copy is taken, so later changes to the
        // caller's list cannot reach the background run.
        List<UploadFile> safeFiles = files == null ? List.of() : List.copyOf(files);
        // The job returns to the caller at once; all later progress, success or failure is
        // reported only through this job object.
        submitAsync(() -> run(job, safeFiles, pastedText, append, count, language, thinking, structure));
        log.info("[Corpus] submitted job={} project={} target={} files={} pasted={}",
                jobId, projectId, target, safeFiles.size(), pastedText != null && !pastedText.isBlank());
        return job;
    }

    /** non-final 以便测试替换为同步执行。 */
    protected void submitAsync(Runnable r) {
        // Tests override this to run the pipeline inline; the default queues it on the shared
        // pool.
        executor.submit(r);
    }

    // ── 流水线 ───────────────────────────────────────────────────────────────

    private void run(AigcCorpusJobRegistry.CorpusJob job, List<UploadFile> files, String pastedText,
                     boolean append, Integer count, String language, boolean thinking,
                     boolean structure) {
        String projectId = job.projectId();
        // Any exception a phase throws lands in the catch below and finishes the job as FAILED
        // with its message; per-file failures are recorded on job items inside the phases and do
        // not reach here.
        try {
            // ─── 上传：图片登记为资产，文本收集待抽取，pptx 延后合并
            job.advance(AigcCorpusJobRegistry.CorpusPhase.UPLOAD, 0);
            List<CorpusManifest.ImageEntry> images = new ArrayList<>();
            List<TextSeed> textSeeds = new ArrayList<>();
            Map<String, byte[]> textBytes = new LinkedHashMap<>();
            // Images become project assets right away, text bytes wait in textBytes keyed by
            // textId, and pptx files are merged at the end of uploadPhase.
            uploadPhase(job, projectId, files, pastedText, images, textSeeds, textBytes, append);
            // Cancellation is polled only between phases, so a request made during a phase takes
            // effect when that phase returns; the job then ends CANCELLED and no manifest is
            // saved.
            if (job.isCancelRequested()) { job.finish("CANCELLED", null); return; }

            // ─── 文本抽取
            job.advance(AigcCorpusJobRegistry.CorpusPhase.EXTRACT, 0);
            // Returns one TextEntry per seed, in seed order; long bodies are offloaded to project
            // artifacts during this phase.
            List<CorpusManifest.TextEntry> texts = extractPhase(job, projectId, textSeeds, textBytes);
            if (job.isCancelRequested()) { job.finish("CANCELLED", null); return; }

            // ─── VL 识图（同目录文本作提示）
            Map<String, String> siblingByRef = CorpusGrouper.assignSiblingTexts(texts, images);
            // Lets each vision task fetch its hint body by id.
            Map<String, CorpusManifest.TextEntry> textById = new HashMap<>();
            for (CorpusManifest.TextEntry t : texts) textById.put(t.textId(), t);

            job.advance(AigcCorpusJobRegistry.CorpusPhase.VISION, 0);
            // Rewrites images in place, replacing each entry with its vision result or a SKIPPED
            // state.
            visionPhase(job, projectId, images, siblingByRef, textById);
            if (job.isCancelRequested()) { job.finish("CANCELLED", null); return; }

            // ─── 分组：图片挂上配对文本并生成顺序
            job.advance(AigcCorpusJobRegistry.CorpusPhase.GROUP, 50);
            List<CorpusManifest.ImageEntry> grouped = new ArrayList<>(images.size());
            // Builds a new list with sibling text ids attached; images with no same-directory text
            // get null.
            for (CorpusManifest.ImageEntry img : images) {
                grouped.add(img.withSiblingTextId(siblingByRef.get(img.imageRef())));
            }
            // The order list fixes the sequence of texts and images stored in manifest.order.
            List<String> order = CorpusGrouper.buildOrder(texts, grouped);
            job.advance(AigcCorpusJobRegistry.CorpusPhase.GROUP, 100);

            // Counters are zero here; the real numbers are written only by the final save after
            // success.
            CorpusManifest manifest = new CorpusManifest(
                    job.corpusId(), Instant.now().toString(),
                    new CorpusManifest.Source(sourceKind(files, pastedText),
                            rootNameOf(files), files.size()),
                    texts, grouped, order, new CorpusManifest.Stats(0, 0, 0, 0));

            // ─── 先落一次 manifest
            persistCorpus(projectId, manifest, job);

            // ─── 结构化：slides 仅在 structure=true 时执行；video 仅在有文本时执行
            job.advance(AigcCorpusJobRegistry.CorpusPhase.STRUCTURE, 0);
            // Slides with structure=false, and any other target value, pass through STRUCTURE from
            // 0 to 100 with no work; video structuring needs text, so an image-only video corpus
            // skips it.
            if ("slides".equals(job.target()) && structure) {
                structurePhase(job, projectId, manifest, count, language, thinking, append);
            } else if ("video".equals(job.target())) {
                if (!manifest.texts().isEmpty()) {
                    videoStructurePhase(job, projectId, manifest, count, thinking, append);
                }
            }
            job.advance(AigcCorpusJobRegistry.CorpusPhase.STRUCTURE, 100);

            job.advance(AigcCorpusJobRegistry.CorpusPhase.INJECT, 0);
            // Only video has a separate inject step, because slides already persisted their deck
            // inside structurePhase through annotateAndPersist.
            if ("video".equals(job.target())) {
                // Runs for every video job, even when structuring was skipped, and receives the
                // manifest as saved before structuring, with zero counters.
                var r = videoInjector.inject(projectId, manifest, append);
                job.advance(AigcCorpusJobRegistry.CorpusPhase.INJECT, 100);
                log.info("[Corpus] job={} injected: {}", job.jobId(), r);
            } else {
                job.advance(AigcCorpusJobRegistry.CorpusPhase.INJECT, 100);
            }
            // The job is finished before the final save so statsOf reads its complete counters; a
            // failure of that save is only logged and the job stays SUCCEEDED.
            job.finish("SUCCEEDED", null);
            // ─── 终态再落盘一次，写入任务累计的统计
            persistCorpus(projectId, new CorpusManifest(manifest.corpusId(), manifest.createdAt(),
                    manifest.source(), manifest.texts(), manifest.images(), manifest.order(), statsOf(job)), job);
        } catch (Exception e) {
            log.error("[Corpus] job={} failed", job.jobId(), e);
            job.finish("FAILED", e.getMessage());
        }
    }

    // ── 上传 ─────────────────────────────────────────────────────────────────

    private void uploadPhase(AigcCorpusJobRegistry.CorpusJob job, String projectId, List<UploadFile> files,
                             String pastedText, List<CorpusManifest.ImageEntry> images,
                             List<TextSeed> textSeeds, Map<String, byte[]> textBytes,
                             boolean append) throws Exception {
        // This in-memory map receives the asset registrations and is saved once, after the file
        // loop, if any image was registered.
        Map<String, Object> project = projectService.get(projectId);
        // Pasted text counts as one extra item in the progress fraction; total is zero only when
        // there are no files and no paste, and then the file loop never runs.
        int total = files.size() + (pastedText != null && !pastedText.isBlank() ? 1 : 0);
        // Counts processed inputs and yields the 1-based item ids u1, u2, …, shared by every file
        // type and by the paste.
        int done = 0;
        // Texts and images are numbered separately, as t1, t2, … and i1, i2, …, in upload order.
        int textSeq = 0;
        int imageSeq = 0;
        // 文件名冲突消解：收集项目里已有图片资产的文件名
        Set<String> usedNames = new HashSet<>();
        if (project != null && project.get("imageAssets") instanceof List<?> l) {
            for (Object a : l) {
                if (a instanceof Map<?, ?> m && m.get("path") != null) {
                    String p = String.valueOf(m.get("path"));
                    usedNames.add(p.substring(p.lastIndexOf('/') + 1));
                }
            }
        }
        boolean projectDirty = false;
        List<UploadFile> pptxPending = new ArrayList<>();

        for (UploadFile f : files) {
            // Missing or blank paths become "file"; backslashes are normalised so directory
            // grouping treats Windows-style paths the same way.
            String relPath = f.relPath() == null || f.relPath().isBlank() ? "file" : f.relPath().replace('\\', '/');
            String baseName = AigcFileImportService.sanitizeFileName(relPath, "file");
            // Routing below goes by extension on this sanitised, lower-cased base name: images
            // first, then whitelisted text, then .pptx, and everything else is skipped.
            String lower = CorpusVisionService.lower(baseName);
            done++;
            if (CorpusVisionService.isImageFile(lower)) {
                String itemId = "u" + done;
                // The image item moves from PENDING to RUNNING to SUCCEEDED within this step; an
                // exception from registerAsset propagates and fails the whole job.
                job.addItem(AigcCorpusJobRegistry.CorpusJobItem.pending(itemId, "image", relPath));
                job.replaceItem(job.item(itemId).withStatus("RUNNING"));
                // This hash drives name-conflict resolution, vision caching, thumbnail naming and
                // the carrying of user labels across imports.
                String sha = sha256Hex(f.bytes());
                String storedName = resolveConflict(usedNames, baseName, sha);
                Map<String, Object> out = new LinkedHashMap<>();
                // registerAsset reports the stored path through the out map under "assetPath";
                // that path is what the manifest and recognizeOne read later.
                fileImportService.registerAsset(project, projectId, storedName, f.bytes(), "imageAssets", "image", out);
                String assetPath = String.valueOf(out.get("assetPath"));
                projectDirty = true;
                imageSeq++;
                // Each image starts PENDING with no vision record; readDims takes its dimensions
                // from the raw bytes.
                images.add(new CorpusManifest.ImageEntry("i" + imageSeq, assetPath, CorpusGrouper.dirOf(relPath),
                        null, sha, f.bytes().length, CorpusVisionService.readDims(f.bytes()), null, "PENDING"));
                job.replaceItem(job.item(itemId).withStatus("SUCCEEDED"));
            } else if (CorpusVisionService.isTextFile(lower)) {
                textSeq++;
                String textId = "t" + textSeq;
                // Text items are marked SUCCEEDED at upload; how extraction goes later is not
                // reflected on the item.
                textSeeds.add(new TextSeed(textId, relPath, CorpusGrouper.dirOf(relPath), kindOf(lower)));
                textBytes.put(textId, f.bytes());
                job.addItem(AigcCorpusJobRegistry.CorpusJobItem.pending("u" + done, "text", relPath)
                        .withStatus("SUCCEEDED"));
            } else if (lower.endsWith(".pptx")) {
                // pptx 先收集，项目保存后再合并
                pptxPending.add(new UploadFile(relPath, f.bytes()));
                // The pptx item stays PENDING until the merge loop below updates it.
                job.addItem(AigcCorpusJobRegistry.CorpusJobItem.pending("u" + done, "text", relPath));
            } else {
                // 不支持的类型记为 SKIPPED
                job.addItem(AigcCorpusJobRegistry.CorpusJobItem.pending("u" + done, "text", relPath)
                        .withError("SKIPPED", "不支持的类型（白名单：md/txt/docx/pptx + 常见图片）"));
                job.addSkipped();
            }
            // Example: 3 files plus a paste give total 4, so after the second file progress is
            // 2*100/4 = 50.
            job.advance(AigcCorpusJobRegistry.CorpusPhase.UPLOAD, total == 0 ? 100 : done * 100 / total);
        }

        if (pastedText != null && !pastedText.isBlank()) {
            textSeq++;
            String textId = "t" + textSeq;
            // Pasted text gets an empty dir, the label "（粘贴文本）" and kind txt, so it is extracted
            // as plain text.
            textSeeds.add(new TextSeed(textId, "（粘贴文本）", "", "txt"));
            textBytes.put(textId, pastedText.getBytes(StandardCharsets.UTF_8));
            done++;
            job.addItem(AigcCorpusJobRegistry.CorpusJobItem.pending("u" + done, "text", "（粘贴文本）")
                    .withStatus("SUCCEEDED"));
            // total is at least 1 here because the paste itself was counted in it.
            job.advance(AigcCorpusJobRegistry.CorpusPhase.UPLOAD, done * 100 / total);
        }
        // The save happens before the pptx merges below, which receive only the project id and not
        // this map.
        if (projectDirty) projectService.save(projectId, project);

        // pptx 合并（仅 slides 目标支持；其它目标记 skipped）
        for (UploadFile p : pptxPending) {
            AigcCorpusJobRegistry.CorpusJobItem item = null;
            // The item is matched by label against the normalised relPath; with duplicate paths
            // the first match is used, and when none matches only the status updates are skipped.
            for (AigcCorpusJobRegistry.CorpusJobItem it : AigcCorpusJobRegistry.itemsOf(job)) {
                if (it.label().equals(p.relPath())) { item = it; break; }
            }
            // For a non-slides target each pptx is counted as skipped and its item marked SKIPPED
            // with the reason.
            if (!"slides".equals(job.target())) {
                if (item != null) job.replaceItem(item.withError("SKIPPED",
                        "pptx 合并仅 PPT 项目支持（§4.2 分流语义）"));
                job.addSkipped();
                continue;
            }
            if (item != null) job.replaceItem(item.withStatus("RUNNING"));
            try {
                // append selects "append" mode, otherwise "replace"; the returned "imported" count
                // goes into the item's caption text.
                Map<String, Object> r = fileImportService.importPptxBytes(projectId, p.bytes(),
                        append ? "append" : "replace");
                if (item != null) {
                    job.replaceItem(item.withVision("SUCCEEDED", null,
                            "已合并 " + r.get("imported") + " 页", null, null, null));
                }
            } catch (Exception e) {
                // A failed merge marks only that item FAILED; other pptx files and the rest of the
                // pipeline carry on.
                if (item != null) job.replaceItem(item.withError("FAILED",
                        "pptx 合并失败: " + e.getMessage()));
            }
        }
    }

    /** 读当前模型的文本预算字符数；读取失败时用配置兜底值。 */
    private int getStructureTextBudgetChars() {
        try {
            // Any exception from the LLM service falls back to the configured
            // aigc.corpus.structure-text-budget-chars value.
            return llmService.getTextBudgetChars();
        } catch (Exception e) {
            return structureTextBudgetCharsFallback;
        }
    }

    /**
     * 结构化前按文本预算裁剪（标题优先）；未超预算时原样返回。
     * 裁剪结果只用于本次结构化，不落盘。
     */
    private CorpusManifest applyTextBudget(AigcCorpusJobRegistry.CorpusJob job, CorpusManifest manifest) {
        int budgetChars = getStructureTextBudgetChars();
        CorpusTextBudget.Result r = CorpusTextBudget.apply(manifest.texts(), budgetChars);
        // With nothing truncated the input is returned as is and no counters or notes change.
        if (r.truncated().isEmpty()) return manifest;
        // Each truncated document bumps the job's textTruncated counter and gets a kept/original
        // note on its text item, e.g. "12000/30000".
        for (CorpusTextBudget.DocNote n : r.truncated()) {
            job.addTextTruncated();
            AigcCorpusJobRegistry.CorpusJobItem it = findTextItemByLabel(job, n.relPath());
            if (it != null) {
                job.replaceItem(it.withNote("已按上下文预算抽取 " + n.keptChars() + "/" + n.originalChars()
                        + " 字（标题优先）"));
            }
        }
        log.warn("[Corpus] job={} 文本超预算 budget={} 截断篇数={}", job.jobId(), budgetChars, r.truncatedCount());
        // Only the texts change; images, order and stats are kept, and nothing here is persisted.
        return new CorpusManifest(manifest.corpusId(), manifest.createdAt(), manifest.source(),
                r.texts(), manifest.images(), manifest.order(), manifest.stats());
    }

    private AigcCorpusJobRegistry.CorpusJobItem findTextItemByLabel(AigcCorpusJobRegistry.CorpusJob job, String relPath) {
        // Scans the job's item snapshot for the first text item whose label equals relPath; a null
        // relPath or no match gives null. Pasted text matches too, since its item label and
        // relPath are both "（粘贴文本）".
        List<AigcCorpusJobRegistry.CorpusJobItem> items = (List<AigcCorpusJobRegistry.CorpusJobItem>) job.snapshot().get("items");
        for (AigcCorpusJobRegistry.CorpusJobItem it : items) {
            if ("text".equals(it.kind()) && relPath != null && relPath.equals(it.label())) return it;
        }
        return null;
    }

    /**
     * 对带 bodyRef 的文本读回落盘的全文替换截断的内联正文；读取失败时保留内联正文。不回写落盘。
     */
    private CorpusManifest withFullBodies(String jobId, String projectId, CorpusManifest manifest) {
        // Fast path: when no body was offloaded the manifest is returned unchanged.
        boolean anyRef = manifest.texts().stream().anyMatch(t -> t.bodyRef() != null);
        if (!anyRef) return manifest;
        List<CorpusManifest.TextEntry> texts = new ArrayList<>();
        for (CorpusManifest.TextEntry t : manifest.texts()) {
            if (t.bodyRef() == null) { texts.add(t); continue; }
            String full = null;
            try {
                // Reads the workspace path "multimodal/aigc/<projectId>/" + bodyRef, the same
                // prefix ensureThumbnail uses for its existence check.
                byte[] b = slideExportService.readArtifact("multimodal/aigc/" + projectId + "/" + t.bodyRef());
                if (b != null) full = new String(b, StandardCharsets.UTF_8);
            } catch (Exception e) {
                log.warn("[Corpus] job={} 读回全文失败 {}，降级用截断内联: {}", jobId, t.bodyRef(), e.getMessage());
            }
            // Only the body is swapped; chars keeps the full length recorded at extraction and
            // bodyRef is kept.
            texts.add(full == null ? t : new CorpusManifest.TextEntry(t.textId(), t.relPath(), t.dir(),
                    t.headings(), t.chars(), full, t.bodyRef()));
        }
        return new CorpusManifest(manifest.corpusId(), manifest.createdAt(), manifest.source(),
                texts, manifest.images(), manifest.order(), manifest.stats());
    }

    // ── 文本抽取 ─────────────────────────────────────────────────────────────

    private List<CorpusManifest.TextEntry> extractPhase(AigcCorpusJobRegistry.CorpusJob job, String projectId,
                                                        List<TextSeed> seeds,
                                                        Map<String, byte[]> textBytes) {
        List<CorpusManifest.TextEntry> texts = new ArrayList<>();
        int done = 0;
        for (TextSeed seed : seeds) {
            CorpusTextExtractor.Extracted ex;
            // docx goes through SlideExportService's text extraction and then plain-text parsing;
            // md is parsed as Markdown; any other kind is decoded as UTF-8 plain text.
            if ("docx".equals(seed.kind())) {
                String raw = SlideExportService.extractDocxText(textBytes.get(seed.textId()));
                ex = CorpusTextExtractor.extractPlainText(raw);
            } else {
                String raw = new String(textBytes.get(seed.textId()), StandardCharsets.UTF_8);
                ex = "md".equals(seed.kind())
                        ? CorpusTextExtractor.extractMarkdown(raw)
                        : CorpusTextExtractor.extractPlainText(raw);
            }
            // 正文超过 2000 字时全文落盘、内联只留前 2000 字并记 bodyRef；落盘失败则整篇内联
            String body = ex.body();
            String bodyRef = null;
            int preview = CorpusManifest.BODY_INLINE_MAX_CHARS;
            if (body.length() > preview) {
                // The artifact path is relative to the project's artifact area and named by
                // textId; withFullBodies reads it back from there before structuring.
                bodyRef = "corpus/texts/" + seed.textId() + ".md";
                try {
                    slideExportService.persistArtifact(projectId, bodyRef, body.getBytes(StandardCharsets.UTF_8));
                    body = body.substring(0, preview);
                } catch (Exception e) {
                    log.warn("[Corpus] 正文落盘失败，整篇内联（超出上限可接受，一次性降级）: {}", e.getMessage());
                    bodyRef = null;
                }
            }
            // chars always holds the full extracted length, even when the body was cut, so the
            // manifest still reports each document's real size.
            texts.add(new CorpusManifest.TextEntry(seed.textId(), seed.relPath(), seed.dir(), ex.headings(),
                    ex.body().length(), body, bodyRef));
            done++;
            // Progress is the share of seeds done, e.g. 2 of 3 gives 66.
            job.advance(AigcCorpusJobRegistry.CorpusPhase.EXTRACT, seeds.isEmpty() ? 100 : done * 100 / seeds.size());
        }
        return texts;
    }

    // ── VL 识图 ──────────────────────────────────────────────────────────────

    /**
     * VL 识别：超出软上限的图记 SKIPPED → 视觉不可用时全部 SKIPPED → 否则经 semaphore 限流并发逐张识别。
     * 单张失败只把该张记为 SKIPPED。
     */
    private void visionPhase(AigcCorpusJobRegistry.CorpusJob job, String projectId,
                             List<CorpusManifest.ImageEntry> images, Map<String, String> siblingByRef,
                             Map<String, CorpusManifest.TextEntry> textById) {
        // With no images, VISION progress stays where run set it.
        if (images.isEmpty()) return;
        List<CorpusManifest.ImageEntry> toRecognize = images;
        // Example with a cap of 40 and 45 images: entries 40..44 become SKIPPED with an empty
        // vision record, five skips are counted, and only entries 0..39 are recognised.
        if (images.size() > imageSoftCap) {
            // 超出软上限的图记 SKIPPED，对应的任务条目也标 SKIPPED
            List<AigcCorpusJobRegistry.CorpusJobItem> allItems = AigcCorpusJobRegistry.itemsOf(job);
            List<AigcCorpusJobRegistry.CorpusJobItem> imageItems0 = new ArrayList<>();
            // Image items are collected in upload order, the same order the images were appended,
            // so index i of one list matches index i of the other.
            for (AigcCorpusJobRegistry.CorpusJobItem it : allItems) if ("image".equals(it.kind())) imageItems0.add(it);
            for (int i = imageSoftCap; i < images.size(); i++) {
                images.set(i, images.get(i).withVision(CorpusManifest.VisionRecord.none(), "SKIPPED"));
                job.addSkipped();
                if (i < imageItems0.size()) {
                    job.replaceItem(imageItems0.get(i).withError("SKIPPED",
                            "超出单次导入图片软上限 " + imageSoftCap + "（§4.3），未识别；资产已登记资产面板"));
                }
            }
            log.warn("[Corpus] job={} 图片 {} 张超软上限 {}，超出 {} 张 SKIPPED（资产保留）",
                    job.jobId(), images.size(), imageSoftCap, images.size() - imageSoftCap);
            // subList is a view, so set calls on work below write straight into images.
            toRecognize = images.subList(0, imageSoftCap);
        }
        List<CorpusManifest.ImageEntry> work = toRecognize;

        // One config snapshot is shared by every image task of this run.
        AigcConfig config = configService.getLatest();
        if (!visionService.isVisionAvailable(config)) {
            // Only manifest entries are marked SKIPPED here; the job items keep the SUCCEEDED
            // status they got at upload.
            for (int i = 0; i < work.size(); i++) {
                work.set(i, work.get(i).withVision(CorpusManifest.VisionRecord.none(), "SKIPPED"));
                job.addSkipped();
            }
            job.advance(AigcCorpusJobRegistry.CorpusPhase.VISION, 100);
            log.warn("[Corpus] job={} 视觉未配置，{} 张图全部 SKIPPED", job.jobId(), work.size());
            return;
        }
        List<AigcCorpusJobRegistry.CorpusJobItem> imageItems = new ArrayList<>();
        for (AigcCorpusJobRegistry.CorpusJobItem it : AigcCorpusJobRegistry.itemsOf(job)) {
            if ("image".equals(it.kind())) imageItems.add(it);
        }
        AtomicInteger done = new AtomicInteger();
        List<Future<?>> futures = new ArrayList<>();
        // One pool task per image; how many of them run at once is limited only by the semaphore
        // permits.
        for (int idx = 0; idx < work.size(); idx++) {
            final int i = idx;
            // Items are paired with images by position; when there are fewer image items than
            // images, the image is processed without item updates.
            final AigcCorpusJobRegistry.CorpusJobItem item = i < imageItems.size() ? imageItems.get(i) : null;
            futures.add(executor.submit(() -> {
                try {
                    // When interrupted while waiting, the task returns before it holds a permit,
                    // so it releases none, and its entry is left as it was.
                    visionService.semaphore().acquire();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
                try {
                    // The cancel check comes after a permit is taken, so once cancel is requested
                    // the waiting images are dropped quickly; finally still releases the permit
                    // and counts them.
                    if (job.isCancelRequested()) return;
                    CorpusManifest.ImageEntry img = work.get(i);
                    if (item != null) job.replaceItem(item.withStatus("RUNNING"));
                    recognizeOne(job, projectId, config, work, i, siblingByRef, textById, item);
                } catch (Exception e) {
                    // 单张失败只记该张 SKIPPED
                    log.warn("[Corpus] 单图识别失败（SKIPPED 继续）: {}", e.getMessage());
                    // Each task writes only its own index i, so parallel tasks never touch the
                    // same slot.
                    CorpusManifest.ImageEntry img = work.get(i);
                    work.set(i, img.withVision(CorpusManifest.VisionRecord.none(), "SKIPPED"));
                    job.addSkipped();
                    if (item != null) {
                        job.replaceItem(item.withError("SKIPPED", e.getMessage()));
                    }
                } finally {
                    visionService.semaphore().release();
                    // Progress counts finished tasks, e.g. 10 of 40 gives 25.
                    job.advance(AigcCorpusJobRegistry.CorpusPhase.VISION, done.incrementAndGet() * 100 / work.size());
                }
            }));
        }
        // Blocks the job thread until every image task ends; tasks handle their own failures, so
        // errors from get() are only logged.
        for (Future<?> f : futures) {
            try { f.get(); } catch (Exception e) { log.warn("[Corpus] vision future: {}", e.getMessage()); }
        }
    }

    /** 单图识别：VL 调用 + 生成缩略图 → 更新 manifest 条目与任务条目。 */
    private void recognizeOne(AigcCorpusJobRegistry.CorpusJob job, String projectId, AigcConfig config,
                              List<CorpusManifest.ImageEntry> images, int i,
                              Map<String, String> siblingByRef,
                              Map<String, CorpusManifest.TextEntry> textById,
                              AigcCorpusJobRegistry.CorpusJobItem item) throws Exception {
        CorpusManifest.ImageEntry img = images.get(i);
        // Bytes are read back from the workspace by the stored asset path; null means the file is
        // gone, and the thrown error makes the caller mark the image SKIPPED.
        byte[] bytes = workspaceService.readSessionFileBytes(img.assetPath());
        if (bytes == null) throw new IllegalStateException("图片不存在: " + img.assetPath());
        // There is no sibling when the image has no same-directory text; the hint is that text's
        // inline body, which may be the cut preview.
        CorpusManifest.TextEntry sibling = textById.get(siblingByRef.get(img.imageRef()));
        String hint = sibling == null ? null : sibling.body();
        String fileName = img.assetPath().substring(img.assetPath().lastIndexOf('/') + 1);
        CorpusVisionService.Recognition rec = visionService.recognize(projectId, config, bytes, img.sha256(), hint, fileName);
        // A thumbnail failure yields a null URL and does not fail the image.
        String thumbUrl = ensureThumbnail(projectId, img.sha256(), bytes);
        // Cache hits and paid calls are counted separately; only paid calls add their tokens.
        if (rec.cacheHit()) job.addVisionCached(); else job.addVisionCall(rec.totalTokens());
        CorpusManifest.VisionRecord vision = rec.vision();
        // A response without usable fields is handled like a failure, with a SKIPPED entry and a
        // counted skip, but without throwing.
        if (vision == null) {
            images.set(i, img.withVision(CorpusManifest.VisionRecord.none(), "SKIPPED"));
            job.addSkipped();
            if (item != null) job.replaceItem(item.withError("SKIPPED", "VL 返回字段缺失"));
            return;
        }
        images.set(i, img.withVision(vision, "SUCCEEDED"));
        if (item != null) job.replaceItem(item.withVision("SUCCEEDED", thumbUrl,
                vision.caption(), vision.usableAs(), vision.style(), vision.ocr()));
    }

    // ── 落盘 ─────────────────────────────────────────────────────────────────

    /** 把 manifest 写入 project.corpus 并保存；写入前保留旧 manifest 中的用户标签。失败只记日志。 */
    private void persistCorpus(String projectId, CorpusManifest manifest, AigcCorpusJobRegistry.CorpusJob job) {
        try {
            // Re-reads the project so the save builds on its currently stored state rather than on
            // a map captured earlier.
            Map<String, Object> project = projectService.get(projectId);
            if (project == null) return;
            // This must happen before the manifest replaces project.corpus, because
            // carryUserLabels reads the old corpus from the same map.
            manifest = carryUserLabels(project, manifest);
            @SuppressWarnings("unchecked")
            Map<String, Object> corpusMap = objectMapper.convertValue(manifest, Map.class);
            project.put("corpus", corpusMap);
            projectService.save(projectId, project);
        } catch (Exception e) {
            log.warn("[Corpus] manifest 落盘失败: {}", e.getMessage());
        }
    }

    /** 把 project 现存 corpus 中 source=user 的 usableAs 按 sha256 配回新 manifest 的同图条目。 */
    @SuppressWarnings("unchecked")
    static CorpusManifest carryUserLabels(Map<String, Object> project, CorpusManifest manifest) {
        Object raw = project.get("corpus");
        // With no earlier corpus, or no image list in it, there is nothing to carry.
        if (!(raw instanceof Map<?, ?> oldCorpus) || !(oldCorpus.get("images") instanceof List<?> oldImages)) {
            return manifest;
        }
        Map<String, String> userLabelBySha = new HashMap<>();
        // Only user-set labels are kept: vision.source "user", a non-blank string usableAs and a
        // string sha256. When hashes repeat, the last one wins.
        for (Object o : oldImages) {
            if (!(o instanceof Map<?, ?> img)) continue;
            Object vision = img.get("vision");
            if (!(vision instanceof Map<?, ?> v)) continue;
            if (!"user".equals(v.get("source"))) continue;
            if (!(v.get("usableAs") instanceof String ua) || ua.isBlank()) continue;
            if (!(img.get("sha256") instanceof String sha)) continue;
            userLabelBySha.put(sha, ua);
        }
        if (userLabelBySha.isEmpty()) return manifest;
        List<CorpusManifest.ImageEntry> merged = new ArrayList<>(manifest.images().size());
        boolean changed = false;
        for (CorpusManifest.ImageEntry img : manifest.images()) {
            String userUa = userLabelBySha.get(img.sha256());
            CorpusManifest.VisionRecord v = img.vision();
            // Example: an old image labelled "X" by the user and a new entry for the same bytes
            // recognised as "Y" yields usableAs "X" with source "user", keeping the new caption,
            // OCR and other fields. Entries with no vision record, already user-sourced, or
            // already equal stay as they are.
            if (userUa != null && v != null && !"user".equals(v.source()) && !userUa.equals(v.usableAs())) {
                merged.add(img.withVision(new CorpusManifest.VisionRecord(
                        v.caption(), v.ocr(), v.subjects(), v.style(), v.palette(),
                        userUa, v.confidence(), "user"), img.status()));
                changed = true;
            } else {
                merged.add(img);
            }
        }
        // When nothing changed the same instance is returned.
        if (!changed) return manifest;
        return new CorpusManifest(manifest.corpusId(), manifest.createdAt(), manifest.source(),
                manifest.texts(), merged, manifest.order(), manifest.stats());
    }

    /**
     * 对项目已有的 corpus manifest 只执行结构化（slides 目标），不重跑上传/抽取/识图/分组。
     *
     * @param extraText 可选补充文本；非空时作为一条行内文本前置到结构化输入，不写回 manifest。
     */
    @SuppressWarnings("unchecked")
    public AigcCorpusJobRegistry.CorpusJob structureFromCorpus(String projectId, Integer count,
                                                               String language, boolean thinking, boolean append,
                                                               String extraText) {
        Map<String, Object> project;
        try {
            // Unlike submit, every failure while reading is wrapped, and a missing project is
            // detected only after the read returns.
            project = projectService.get(projectId);
        } catch (Exception e) {
            throw new IllegalStateException("读取项目失败: " + projectId, e);
        }
        if (project == null) throw new IllegalArgumentException("Project not found: " + projectId);
        AigcCorpusJobRegistry.CorpusJob running = registry.findRunningByProject(projectId);
        // Same single-flight rule as submit: one running job per project.
        if (running != null) throw new ConflictException(running.jobId());
        if (!(project.get("corpus") instanceof Map<?, ?> corpus)) {
            throw new IllegalArgumentException("项目没有 corpus manifest，请先导入参考资料");
        }
        // Conversion happens on the caller's thread, so a stored manifest that cannot be converted
        // throws before any job is created.
        CorpusManifest manifest = objectMapper.convertValue(corpus, CorpusManifest.class);
        // Always a slides job of kind "structure", reusing the stored corpus id.
        AigcCorpusJobRegistry.CorpusJob job = registry.create("cj_" + randomHex(4), projectId,
                manifest.corpusId(), "slides", "structure");
        submitAsync(() -> {
            try {
                for (AigcCorpusJobRegistry.CorpusPhase done : List.of(
                        AigcCorpusJobRegistry.CorpusPhase.UPLOAD, AigcCorpusJobRegistry.CorpusPhase.EXTRACT,
                        AigcCorpusJobRegistry.CorpusPhase.VISION, AigcCorpusJobRegistry.CorpusPhase.GROUP)) {
                    // The earlier phases are marked done without any work, since the stored
                    // manifest already holds their results.
                    job.advance(done, 100);
                }
                job.advance(AigcCorpusJobRegistry.CorpusPhase.STRUCTURE, 0);
                // The extra text affects only this run's input; the stored manifest is not
                // rewritten.
                structurePhase(job, projectId, withExtraText(manifest, extraText), count, language, thinking, append);
                job.advance(AigcCorpusJobRegistry.CorpusPhase.STRUCTURE, 100);
                // No separate inject for slides, as structurePhase already persisted the deck;
                // unlike run, the corpus is not saved again and no counters are written back.
                job.advance(AigcCorpusJobRegistry.CorpusPhase.INJECT, 100);
                job.finish("SUCCEEDED", null);
            } catch (Exception e) {
                log.error("[Corpus] structure job={} failed", job.jobId(), e);
                job.finish("FAILED", e.getMessage());
            }
        });
        log.info("[Corpus] structure-only job={} project={} corpus={} texts={} images={}",
                job.jobId(), projectId, manifest.corpusId(), manifest.texts().size(), manifest.images().size());
        return job;
    }

    /**
     * 把补充文本作为行内 {@link CorpusManifest.TextEntry} 前置到 manifest.texts，order 同步前插。
     */
    private CorpusManifest withExtraText(CorpusManifest m, String extraText) {
        // Null or blank extra text returns the manifest unchanged.
        if (extraText == null || extraText.isBlank()) return m;
        // Fixed id "txt_inline" with no bodyRef, so withFullBodies passes it through, and it leads
        // both texts and order.
        CorpusManifest.TextEntry synth = new CorpusManifest.TextEntry(
                "txt_inline", "（本次输入）", "", List.of(), extraText.length(), extraText, null);
        List<CorpusManifest.TextEntry> texts = new ArrayList<>();
        texts.add(synth);
        texts.addAll(m.texts());
        List<String> order = new ArrayList<>();
        order.add(synth.textId());
        order.addAll(m.order());
        return new CorpusManifest(m.corpusId(), m.createdAt(), m.source(), texts, m.images(), order, m.stats());
    }

    /**
     * 把 LLM 已产出张数 / 期望张数线性映射到 STRUCTURE 阶段 10..90。
     * 期望张数至少按 1 计，已产出张数夹在 0..期望 之间。
     */
    static int llmInnerPct(int emittedSlides, int expectedSlides) {
        // Example: 3 of 9 expected gives 10 + 80*3/9 = 36; 12 emitted is clamped to 9 and gives
        // 90; expected 0 counts as 1, so any emitted slide gives 90.
        int denom = Math.max(1, expectedSlides);
        int done = Math.max(0, Math.min(denom, emittedSlides));
        int span = STRUCTURE_LLM_CEIL_PCT - STRUCTURE_PREPARED_PCT;
        return STRUCTURE_PREPARED_PCT + (span * done) / denom;
    }

    private void structurePhase(AigcCorpusJobRegistry.CorpusJob job, String projectId,
                                CorpusManifest manifest, Integer count, String language,
                                boolean thinking, boolean append) throws Exception {
        AigcConfig config = configService.getLatest();
        // 读回全文后再按预算裁剪
        CorpusManifest structureManifest = withFullBodies(job.jobId(), projectId, manifest);
        structureManifest = applyTextBudget(job, structureManifest);
        // 有文本时用文本作源；没有文本时用仅图片的源文本
        String sourceText = structureManifest.texts().isEmpty()
                ? SlidesCorpusInjector.buildImageOnlySourceText(structureManifest)
                : SlidesCorpusInjector.buildSourceText(structureManifest);
        // Marks the source as prepared (10) before the LLM call.
        job.advance(AigcCorpusJobRegistry.CorpusPhase.STRUCTURE, STRUCTURE_PREPARED_PCT);
        // A blank source means there were no texts and the image-only text also came out blank;
        // then no LLM call is made and the deck is untouched.
        if (!sourceText.isBlank()) {
            // The image digest and the injector take the original manifest; the budget-trimmed
            // copy feeds only the prompt text.
            List<String> digest = SlidesCorpusInjector.buildImageDigest(manifest);
            // Used only for progress: the requested count, or 9 when it is null or not positive.
            // The LLM still receives count as given.
            int expected = count != null && count > 0 ? count : STRUCTURE_EXPECTED_SLIDES_FALLBACK;
            // 每产出一张就上报张数并推进进度
            JsonNode deck = llmService.structureSlidesText(config, sourceText, count, thinking, language, digest,
                    emitted -> {
                        // Runs for each slide the LLM emits and pushes both the raw count and the
                        // mapped percentage to the job.
                        job.reportStructuredSlides(emitted, expected);
                        job.advance(AigcCorpusJobRegistry.CorpusPhase.STRUCTURE,
                                llmInnerPct(emitted, expected));
                    });
            job.advance(AigcCorpusJobRegistry.CorpusPhase.STRUCTURE, STRUCTURE_LLM_CEIL_PCT);
            // append chooses "append" and otherwise "replace" for how the new deck merges into the
            // project.
            SlidesCorpusInjector.InjectResult sr = slidesInjector.annotateAndPersist(projectId, manifest, deck,
                    append ? "append" : "replace");
            log.info("[Corpus] job={} slides deck: injected={} skipped={} unused={}",
                    job.jobId(), sr.injected(), sr.skipped(), sr.unused().size());
        } else {
            log.info("[Corpus] job={} 文本与图片均为空，slides 目标跳过 STRUCTURE（只产 manifest）", job.jobId());
        }
    }

    // ── 视频目标结构化 ──────────────────────────────────────────────────────

    /**
     * 视频结构化：拼接全部文本 → structureText → 写入 project 的 segments / characters / environments / sourceText。
     *
     * <p>append=true 时在既有条目上合并（角色、环境按 name 去重，只补空缺字段；新分段追加到末尾）；
     * 否则替换。
     */
    @SuppressWarnings("unchecked")
    private void videoStructurePhase(AigcCorpusJobRegistry.CorpusJob job, String projectId,
                                      CorpusManifest manifest, Integer count, boolean thinking,
                                      boolean append) throws Exception {
        AigcConfig config = configService.getLatest();
        // Same order as for slides: full bodies first, then the text budget.
        CorpusManifest fullManifest = withFullBodies(job.jobId(), projectId, manifest);
        fullManifest = applyTextBudget(job, fullManifest);
        // 源文本 = 全部非空正文以分隔线拼接
        StringBuilder sb = new StringBuilder();
        for (CorpusManifest.TextEntry t : fullManifest.texts()) {
            if (t.body() != null && !t.body().isBlank()) {
                // Example: bodies "A", blank and "B" give "A\n\n---\n\nB"; blank bodies add no
                // separator.
                if (!sb.isEmpty()) sb.append("\n\n---\n\n");
                sb.append(t.body());
            }
        }
        String sourceText = sb.toString();
        // The text can still be blank after full bodies are read back, and then the project is
        // left untouched.
        if (sourceText.isBlank()) {
            log.info("[Corpus] job={} video texts empty after full-body read, skip STRUCTURE", job.jobId());
            return;
        }
        job.advance(AigcCorpusJobRegistry.CorpusPhase.STRUCTURE, 20);

        log.info("[Corpus] job={} video STRUCTURE: calling structureText, textLen={}", job.jobId(), sourceText.length());
        // Progress moves in fixed steps around this call: 20 before it and 80 after it, and run
        // sets 100.
        JsonNode result = llmService.structureText(config, sourceText, count, thinking, false);
        job.advance(AigcCorpusJobRegistry.CorpusPhase.STRUCTURE, 80);
        // Re-read after the LLM call so the merge works on the project as it is stored now.
        Map<String, Object> project = projectService.get(projectId);
        if (project == null) throw new IllegalStateException("Project not found: " + projectId);

        // append 模式读入已有条目
        List<Map<String, Object>> characters = new ArrayList<>();
        List<Map<String, Object>> environments = new ArrayList<>();
        List<Map<String, Object>> segments = new ArrayList<>();
        // Replace mode starts from empty lists, so the save below drops all existing segments,
        // characters and environments.
        if (append) {
            if (project.get("characters") instanceof List<?> l) for (Object c : l) if (c instanceof Map<?, ?> m) characters.add((Map<String, Object>) m);
            if (project.get("environments") instanceof List<?> l) for (Object e : l) if (e instanceof Map<?, ?> m) environments.add((Map<String, Object>) m);
            if (project.get("segments") instanceof List<?> l) for (Object s : l) if (s instanceof Map<?, ?> m) segments.add((Map<String, Object>) m);
        }
        // 按 name 索引角色/环境
        Map<String, Map<String, Object>> charByName = new LinkedHashMap<>();
        // Keyed by String.valueOf(name); an entry without a name is keyed "null".
        for (Map<String, Object> c : characters) charByName.put(String.valueOf(c.get("name")), c);
        Map<String, Map<String, Object>> envByName = new LinkedHashMap<>();
        for (Map<String, Object> e : environments) envByName.put(String.valueOf(e.get("name")), e);

        JsonNode charsNode = result.path("characters");
        if (charsNode.isArray()) {
            for (JsonNode cn : charsNode) {
                String name = cn.path("name").asText("");
                // Nameless results are dropped; a name repeated within the same result merges into
                // the entry made for its first occurrence.
                if (name.isBlank()) continue;
                Map<String, Object> existing = charByName.get(name);
                if (existing != null) {
                    // 既有条目不覆盖，只补空缺的 description/prompt
                    if (existing.get("description") == null || String.valueOf(existing.get("description")).isBlank()) {
                        existing.put("description", cn.path("description").asText(""));
                    }
                    if (existing.get("prompt") == null || String.valueOf(existing.get("prompt")).isBlank()) {
                        existing.put("prompt", cn.path("prompt").asText(""));
                    }
                } else {
                    Map<String, Object> c = new LinkedHashMap<>();
                    // New entries get a generated id, which segments then reference through
                    // characterRefs.
                    c.put("id", VideoCorpusInjector.genId("char"));
                    c.put("name", name);
                    c.put("description", cn.path("description").asText(""));
                    c.put("prompt", cn.path("prompt").asText(""));
                    characters.add(c);
                    charByName.put(name, c);
                }
            }
        }
        // Environments follow the same merge rules as characters and are later referenced through
        // environmentRefs.
        JsonNode envsNode = result.path("environments");
        if (envsNode.isArray()) {
            for (JsonNode en : envsNode) {
                String name = en.path("name").asText("");
                if (name.isBlank()) continue;
                Map<String, Object> existing = envByName.get(name);
                if (existing != null) {
                    if (existing.get("description") == null || String.valueOf(existing.get("description")).isBlank()) {
                        existing.put("description", en.path("description").asText(""));
                    }
                    if (existing.get("prompt") == null || String.valueOf(existing.get("prompt")).isBlank()) {
                        existing.put("prompt", en.path("prompt").asText(""));
                    }
                } else {
                    Map<String, Object> e = new LinkedHashMap<>();
                    e.put("id", VideoCorpusInjector.genId("env"));
                    e.put("name", name);
                    e.put("description", en.path("description").asText(""));
                    e.put("prompt", en.path("prompt").asText(""));
                    environments.add(e);
                    envByName.put(name, e);
                }
            }
        }
        // 新分段接在已读入的分段之后编号
        int startIndex = segments.size();
        JsonNode segsNode = result.path("segments");
        if (segsNode.isArray()) {
            int i = 0;
            for (JsonNode sn : segsNode) {
                Map<String, Object> seg = new LinkedHashMap<>();
                seg.put("id", VideoCorpusInjector.genId("seg"));
                // Example: with 3 existing segments in append mode, the first new segment gets
                // index 3 and, with no title, "场景 4".
                seg.put("index", startIndex + i);
                seg.put("title", sn.path("title").asText("场景 " + (startIndex + i + 1)));
                seg.put("text", sn.path("text").asText(""));
                // The LLM's imagePrompt field is stored as the segment's prompt.
                seg.put("prompt", sn.path("imagePrompt").asText(""));
                seg.put("videoPrompt", sn.path("videoPrompt").asText(""));
                seg.put("soundCue", sn.path("soundCue").asText(""));
                seg.put("status", "draft");
                JsonNode dlg = sn.path("dialogue");
                // dialogue is stored only when non-empty, and emotion only on lines that carry
                // that field.
                if (dlg.isArray() && !dlg.isEmpty()) {
                    List<Map<String, Object>> dialogueList = new ArrayList<>();
                    for (JsonNode d : dlg) {
                        Map<String, Object> line = new LinkedHashMap<>();
                        line.put("speaker", d.path("speaker").asText(""));
                        line.put("line", d.path("line").asText(""));
                        if (d.has("emotion")) line.put("emotion", d.path("emotion").asText(""));
                        dialogueList.add(line);
                    }
                    seg.put("dialogue", dialogueList);
                }
                if (sn.has("estimatedDuration") && sn.path("estimatedDuration").isNumber()) {
                    int dur = sn.path("estimatedDuration").intValue();
                    // Numeric estimates below 5 are raised to 5; non-numeric values are left out
                    // entirely.
                    seg.put("estimatedDuration", Math.max(5, dur));
                }
                String vs = sn.path("videoStrategy").asText("single");
                // Any strategy other than "continuation", missing ones included, becomes "single".
                seg.put("videoStrategy", "continuation".equals(vs) ? "continuation" : "single");
                // characterRefs：按 name 解析角色 id
                List<String> charRefs = new ArrayList<>();
                JsonNode cnNames = sn.path("characterNames");
                if (cnNames.isArray()) {
                    for (JsonNode nameNode : cnNames) {
                        // Names missing from the merged characters are dropped; because the merge
                        // ran first, refs can point at new or existing entries.
                        Map<String, Object> matched = charByName.get(nameNode.asText(""));
                        if (matched != null) charRefs.add(String.valueOf(matched.get("id")));
                    }
                }
                seg.put("characterRefs", charRefs);
                // environmentRefs：按 environmentName 解析环境 id
                List<String> envRefs = new ArrayList<>();
                String envName = sn.path("environmentName").asText("");
                if (!envName.isBlank()) {
                    Map<String, Object> matched = envByName.get(envName);
                    // At most one environment ref, and none when the name is blank or unknown.
                    if (matched != null) envRefs.add(String.valueOf(matched.get("id")));
                }
                seg.put("environmentRefs", envRefs);
                segments.add(seg);
                i++;
            }
        }

        // append 时把新源文本接在原有 sourceText 之后
        String existingSource = project.get("sourceText") instanceof String s ? s : "";
        // Append with earlier text gives "old\n\nnew"; otherwise the new text replaces the old.
        String newSource = (append && !existingSource.isBlank())
                ? existingSource + "\n\n" + sourceText
                : sourceText;
        project.put("segments", segments);
        project.put("characters", characters);
        project.put("environments", environments);
        project.put("sourceText", newSource);
        projectService.save(projectId, project);
        // The logged counts are those of the LLM result, not the sizes of the merged lists.
        log.info("[Corpus] job={} video STRUCTURE: {}segments {}characters {}environments from {}chars text",
                job.jobId(), segsNode.isArray() ? segsNode.size() : 0,
                charsNode.isArray() ? charsNode.size() : 0,
                envsNode.isArray() ? envsNode.size() : 0, sourceText.length());
    }

    // ── 用户改标签 ──────────────────────────────────────────────────────────

    /**
     * 改图片的 usableAs（记 source=user）并保存项目。
     * reinject=true 时用更新后的 manifest 重新注入目标项目：
     *  - slides：{@link SlidesCorpusInjector#reannotate}
     *  - video：{@link VideoCorpusInjector#inject}
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> relabel(String projectId, List<Map<String, String>> updates, boolean reinject,
                                       String target) throws Exception {
        Map<String, Object> project = projectService.get(projectId);
        if (project == null) throw new IllegalArgumentException("Project not found: " + projectId);
        Object raw = project.get("corpus");
        if (!(raw instanceof Map<?, ?> corpus) || !(corpus.get("images") instanceof List<?> imgs)) {
            throw new IllegalArgumentException("项目没有 corpus manifest，无可改标签");
        }
        int applied = 0;
        int rejected = 0;
        // Each update needs an imageRef and a usableAs from USABLE_AS_ENUM; anything else counts
        // as rejected.
        for (Map<String, String> u : updates) {
            String ref = u.get("imageRef");
            String ua = u.get("usableAs");
            if (ref == null || ua == null || !CorpusManifest.VisionRecord.USABLE_AS_ENUM.contains(ua)) {
                rejected++;
                continue;
            }
            boolean hit = false;
            // Every image with the ref is updated; the update counts as applied if at least one
            // match had a vision map, and otherwise as rejected.
            for (Object o : imgs) {
                if (!(o instanceof Map<?, ?> img) || !ref.equals(img.get("imageRef"))) continue;
                Object vision = img.get("vision");
                if (vision instanceof Map<?, ?> v) {
                    // The vision map is copied with string keys before usableAs and source "user"
                    // are set; source "user" is what makes carryUserLabels keep this label on
                    // later imports.
                    Map<String, Object> nv = new LinkedHashMap<>();
                    v.forEach((k, val) -> nv.put(String.valueOf(k), val));
                    nv.put("usableAs", ua);
                    nv.put("source", "user");
                    ((Map<String, Object>) img).put("vision", nv);
                    hit = true;
                }
            }
            if (hit) applied++; else rejected++;
        }
        // Saved even when no update applied.
        projectService.save(projectId, project);
        int injected = 0;
        int skipped = 0;
        int revoked = 0;
        List<String> unused = List.of();
        if (reinject) {
            // Built from the corpus map just edited above.
            CorpusManifest manifest = objectMapper.convertValue(corpus, CorpusManifest.class);
            if ("slides".equals(target)) {
                // A null result leaves injected at 0 and unused empty.
                SlidesCorpusInjector.InjectResult r = slidesInjector.reannotate(projectId, manifest);
                if (r != null) {
                    injected = r.injected();
                    unused = r.unused();
                }
            } else if ("video".equals(target)) {
                // Video always re-injects in append mode; injected is characters plus
                // environments.
                var r = videoInjector.inject(projectId, manifest, true);
                injected = r.characters() + r.environments();
                revoked = r.revoked();
            }
            // Re-read so the response shows what the injector saved.
            project = projectService.get(projectId);
        }
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("project", project);
        resp.put("applied", applied);
        resp.put("rejected", rejected);
        resp.put("injected", injected);
        resp.put("revoked", revoked);
        resp.put("unused", unused);
        resp.put("skipped", skipped);
        return resp;
    }

    private CorpusManifest.Stats statsOf(AigcCorpusJobRegistry.CorpusJob job) {
        // Expects every counter under "stats" in the snapshot to be present as a Number.
        Map<String, Object> snap = job.snapshot();
        @SuppressWarnings("unchecked")
        Map<String, Object> s = (Map<String, Object>) snap.get("stats");
        return new CorpusManifest.Stats(
                ((Number) s.get("visionCalls")).intValue(),
                ((Number) s.get("visionCached")).intValue(),
                ((Number) s.get("visionTokens")).longValue(),
                ((Number) s.get("skipped")).intValue(),
                ((Number) s.get("textTruncated")).intValue());
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /**
     * 为图片在项目的 assets/.thumb/ 下生成一份缩略图（以 sha256 前 8 位命名，已存在则复用），返回预览 URL；失败返回 null。
     */
    private String ensureThumbnail(String projectId, String sha256, byte[] originalBytes) {
        try {
            // Named by the first 8 hex chars of the hash, so identical images share one thumbnail
            // across imports; shorter hashes are used whole.
            String sha8 = sha256.substring(0, Math.min(8, sha256.length()));
            String rel = "assets/.thumb/" + sha8 + ".jpg";
            String wsRel = "multimodal/aigc/" + projectId + "/" + rel;
            // 文件已存在则直接复用
            if (workspaceService == null || workspaceService.readSessionFileBytes(wsRel) == null) {
                byte[] thumb = CorpusVisionService.downsampleToJpeg(originalBytes);
                slideExportService.persistArtifact(projectId, rel, thumb);
            }
            // The preview URL carries the URL-encoded workspace path as its path parameter.
            return "/api/v1/image-gen/image?path="
                    + URLEncoder.encode(wsRel, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure yields no thumbnail; the image's recognition still proceeds.
            return null;
        }
    }

    /**
     * Returns baseName if unused; otherwise inserts the first 8 hash chars before the extension.
     * Example: with "cat.png" taken and a hash starting "1a2b3c4d" it gives "cat.1a2b3c4d.png",
     * while names with the dot at index 0 or no dot get ".1a2b3c4d" appended. The result is added
     * to usedNames so later files see it.
     */
    private static String resolveConflict(Set<String> usedNames, String baseName, String sha) {
        if (usedNames.add(baseName)) return baseName;
        String sha8 = sha.substring(0, Math.min(8, sha.length()));
        int dot = baseName.lastIndexOf('.');
        String candidate = dot > 0
                ? baseName.substring(0, dot) + "." + sha8 + baseName.substring(dot)
                : baseName + "." + sha8;
        usedNames.add(candidate);
        return candidate;
    }

    /**
     * Lower-case hex of the SHA-256 digest, high nibble first, so 32 bytes give 64 chars.
     */
    private static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(bytes);
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two hex chars per byte, so randomHex(2) gives 4 chars and randomHex(4) gives 8.
     */
    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * No files means "paste", even when the paste is also absent; any relPath containing '/' makes
     * it "folder", else "files".
     */
    private static String sourceKind(List<UploadFile> files, String pastedText) {
        boolean hasDir = files != null && files.stream()
                .anyMatch(f -> f.relPath() != null && f.relPath().contains("/"));
        if (files == null || files.isEmpty()) return "paste";
        return hasDir ? "folder" : "files";
    }

    /**
     * The first path containing '/' decides the root, e.g. "photos/2/a.png" gives "photos"; paths
     * with only backslashes are passed over, since the contains test runs before the replacement.
     */
    private static String rootNameOf(List<UploadFile> files) {
        if (files == null) return null;
        for (UploadFile f : files) {
            if (f.relPath() != null && f.relPath().contains("/")) {
                return f.relPath().replace('\\', '/').split("/")[0];
            }
        }
        return null;
    }

    /**
     * Callers route only whitelisted text names here, so any name not ending in .md or .docx is
     * treated as txt.
     */
    private static String kindOf(String lowerName) {
        if (lowerName.endsWith(".md")) return "md";
        if (lowerName.endsWith(".docx")) return "docx";
        return "txt";
    }

    /** 待抽取的文本条目。 */
    private record TextSeed(String textId, String relPath, String dir, String kind) {}
}
