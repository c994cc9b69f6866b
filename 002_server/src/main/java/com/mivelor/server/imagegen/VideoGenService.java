/*
 * Submits DashScope video-synthesis tasks built from an image, a clip to continue, a video to
 * edit, a set of references or plain text, and tracks each returned task id until the video is
 * saved to the workspace. Each public entry point runs its private Owned counterpart inside
 * modelOperations.runClassified. The submit paths validate input, clamp parameters, encode media
 * as data URLs and post the request, and a task_id in the response is registered as a VideoJob in
 * the jobs map and, when present, the repository. pollVideoTaskOwned later finds that job,
 * restoring it from the repository if needed, queries the task endpoint, downloads the finished
 * video and records the terminal state. generateVideo chains a submit and a poll loop into one
 * blocking call, and polling an id that was never registered returns NOT_FOUND.
 */
package com.mivelor.server.imagegen;

import com.aliyun.odps.agentic.operation.ModelOperationRunner;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.tts.TtsService;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * DashScope 视频生成服务：图生视频、视频续写、视频编辑、参考生视频、文生视频。
 * 所有任务均为异步：提交 → taskId → 轮询 → 下载落地。
 */
@Service
public class VideoGenService {

    /**
     * Starts as a locally built runner so instances made with the plain constructors still work;
     * Spring replaces it through the package-private setter below. Every public entry point wraps
     * its work in an operation from this runner, and each VideoJob holds one Handle from it.
     */
    private ModelOperationRunner modelOperations = new ModelOperationRunner();

    @Autowired
    void setModelOperations(ModelOperationRunner modelOperations) {
        this.modelOperations = modelOperations;
    }

    private static final Logger log = LoggerFactory.getLogger(VideoGenService.class);

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final WorkspaceService workspaceService;
    private final VideoJobRepository jobRepository;

    /**
     * Connect and read timeouts in milliseconds for the submit and status calls to the API;
     * downloads instead use DOWNLOAD_READ_TIMEOUT (3 minutes) for reading and a fixed 15-second
     * connect timeout.
     */
    private static final int CONNECT_TIMEOUT = 30_000;
    private static final int READ_TIMEOUT = 60_000;
    private static final int DOWNLOAD_READ_TIMEOUT = 180_000;
    /**
     * Cap passed to DashScopeHttp.downloadBytes for a finished video: 512 × 1024 × 1024 =
     * 536,870,912 bytes, computed in long arithmetic.
     */
    private static final long MAX_VIDEO_DOWNLOAD_BYTES = 512L * 1024L * 1024L;

    /** 异步轮询间隔（毫秒） */
    private static final int ASYNC_POLL_INTERVAL = 5000;
    /** 异步轮询最大等待时间（毫秒） */
    private static final int ASYNC_MAX_WAIT = 10 * 60 * 1000;

    /**
     * Constructor Spring uses. WorkspaceService is optional, and without it every submit path that
     * reads workspace files returns a failure and downloads have nowhere to go. With a repository,
     * jobs are saved on each state change and can be restored after they leave the in-memory map.
     */
    @Autowired
    public VideoGenService(@Autowired(required = false) WorkspaceService workspaceService,
                           VideoJobRepository jobRepository) {
        this.workspaceService = workspaceService;
        this.jobRepository = jobRepository;
    }

    /**
     * Keeps jobs in memory only: with jobRepository null, persistJob does nothing and findJob
     * cannot restore a task that is not in the map.
     */
    public VideoGenService(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
        this.jobRepository = null;
    }

    /**
     * With neither workspace nor repository, the image, continuation, edit and reference submits
     * fail with a workspace error, and a text-to-video task can be submitted but its download ends
     * with "No workspace to persist video".
     */
    public VideoGenService() {
        this(null);
    }

    // ════════════════════════════════════════════════════════════════════════
    // 异步任务管理：提交 → taskId → 轮询 → 下载
    // ════════════════════════════════════════════════════════════════════════

    // 任务状态：PENDING / RUNNING，终态 SUCCEEDED / FAILED
    private static final class VideoJob {
        /**
         * One tracked task. The identity fields are fixed at creation; status, localPath, error
         * and provenanceJson are volatile because the thread that writes them during a poll need
         * not be the one that reads them in pollVideoTaskOwned's lock-free fast path.
         */
        final String model;
        final String sessionId;     // 自动保存的 session（可为 null）
        final String aigcProjectId;  // AIGC 项目归属（优先于 sessionId）
        /**
         * Handle whose lifecycle mirrors the job: progress on each RUNNING poll, complete once the
         * video is saved, and fail on any terminal error, eviction or replacement.
         */
        final ModelOperationRunner.Handle sdkOperation;
        /**
         * Epoch milliseconds at registration, or as restored from the repository; eviction both
         * ages and orders jobs by this value.
         */
        final long createdAt;
        /**
         * pollVideoTaskOwned moves this only to RUNNING, SUCCEEDED or FAILED; a restored job takes
         * whatever status was saved.
         */
        volatile String status = "PENDING";
        volatile String localPath;   // 下载完成后 = workspace 路径
        volatile String error;
        volatile String provenanceJson; // SUCCEEDED 时的出片元信息
        /**
         * Serialises the remote status check and download for one task; pollers that fail tryLock
         * get RUNNING instead of waiting, so two polls never download the same video at the same
         * time.
         */
        final ReentrantLock pollLock = new ReentrantLock();
        VideoJob(String model, String sessionId, String aigcProjectId,
                ModelOperationRunner.Handle sdkOperation, long createdAt) {
            this.model = model; this.sessionId = sessionId;
            this.aigcProjectId = aigcProjectId; this.sdkOperation = sdkOperation;
            this.createdAt = createdAt;
        }
    }
    /**
     * Opens a fresh VIDEO operation, then saves the job before making it visible in the map. If
     * saving throws, the handle is failed and the exception reaches postVideoSynthesis's catch,
     * which reports the submit as failed with no map entry. A second registration under the same
     * id displaces the first, whose still-active handle is failed so it does not stay open.
     */
    private void registerVideoJob(String taskId, String model, String sessionId, String aigcProjectId) {
        ModelOperationRunner.Handle operation = modelOperations.open("video.task",
                ModelOperationRunner.Modality.VIDEO,
                event -> log.debug("[VideoGen][SDK] operationId={} phase={} elapsedMs={} detail={}",
                        event.operationId(), event.phase(), event.elapsedMs(), event.detail()));
        VideoJob job = new VideoJob(model, sessionId, aigcProjectId,
                operation, System.currentTimeMillis());
        try {
            persistJob(taskId, job);
        } catch (RuntimeException failure) {
            operation.fail(failure);
            throw failure;
        }
        VideoJob replaced = jobs.put(taskId, job);
        if (replaced != null && replaced.sdkOperation.isActive()) {
            replaced.sdkOperation.fail(new IllegalStateException("video task id replaced"));
        }
    }

    /**
     * Goes through findJob, so a task known only to the repository is restored into the map as a
     * side effect of this check.
     */
    boolean isSdkTaskActive(String taskId) {
        VideoJob job = findJob(taskId);
        return job != null && job.sdkOperation.isActive();
    }

    /**
     * Returns the in-memory job or, when absent and a repository exists, rebuilds it from the
     * saved entry. The restored handle is active only for non-terminal statuses: a saved RUNNING
     * task comes back active, a saved SUCCEEDED or FAILED one does not.
     */
    private VideoJob findJob(String taskId) {
        VideoJob existing = jobs.get(taskId);
        if (existing == null && jobRepository != null) {
            VideoJobRepository.Entry saved = jobRepository.find(taskId);
            if (saved == null) {
                return null;
            }
            boolean active = !"SUCCEEDED".equals(saved.status())
                    && !"FAILED".equals(saved.status());
            ModelOperationRunner.Handle operation = modelOperations.restore(saved.operationId(),
                    "video.task", ModelOperationRunner.Modality.VIDEO,
                    saved.createdAt(), active,
                    event -> log.debug("[VideoGen][SDK] restored operationId={} phase={} elapsedMs={} detail={}",
                            event.operationId(), event.phase(), event.elapsedMs(), event.detail()));
            VideoJob restored = new VideoJob(saved.model(), saved.sessionId(),
                    saved.aigcProjectId(), operation, saved.createdAt());
            restored.status = saved.status();
            restored.localPath = saved.localPath();
            restored.error = saved.error();
            restored.provenanceJson = saved.provenanceJson();
            // Two threads may restore the same id at once; putIfAbsent keeps whichever was stored
            // first and both callers get that instance, so they share a single pollLock.
            VideoJob raced = jobs.putIfAbsent(taskId, restored);
            return raced == null ? restored : raced;
        }
        return existing;
    }

    /**
     * Saves the job under its current in-memory status.
     */
    private void persistJob(String taskId, VideoJob job) {
        persistJob(taskId, job, job.status);
    }

    /**
     * Takes the status separately so pollVideoTaskOwned can write a terminal state to storage
     * before changing job.status; every other field is read from the job as it is now. Without a
     * repository this does nothing.
     */
    private void persistJob(String taskId, VideoJob job, String status) {
        if (jobRepository == null) {
            return;
        }
        jobRepository.save(new VideoJobRepository.Entry(taskId, job.sdkOperation.operationId(),
                job.model, job.sessionId, job.aigcProjectId,
                status, job.localPath, job.error, job.provenanceJson, job.createdAt));
    }
    /**
     * Upper bound enforced by evictStaleJobs; since eviction runs before each registration, right
     * after a submit the map can hold MAX_JOBS + 1 entries.
     */
    private static final int MAX_JOBS = 256;
    /**
     * Terminal jobs older than this, measured from createdAt rather than from completion, are
     * dropped from memory and from the repository.
     */
    private static final long JOB_RETAIN_MS = 3_600_000; // 60分钟
    /**
     * Keyed by the task_id the service returns; entries appear only through registerVideoJob or
     * findJob's restore.
     */
    private final ConcurrentHashMap<String, VideoJob> jobs = new ConcurrentHashMap<>();

    /**
     * Runs on each successful submit, in two passes. First, repository and memory lose terminal
     * jobs created more than an hour ago; non-terminal jobs are never aged out here. Second, if
     * more than 256 remain, the oldest by createdAt are removed whatever their status: with 260
     * entries the four oldest go, and any still-active handle among them is failed.
     */
    private void evictStaleJobs() {
        long now = System.currentTimeMillis();
        if (jobRepository != null) {
            jobRepository.deleteExpiredTerminal(now - JOB_RETAIN_MS);
        }
        jobs.entrySet().removeIf(e -> {
            VideoJob j = e.getValue();
            boolean terminal = "SUCCEEDED".equals(j.status) || "FAILED".equals(j.status);
            return terminal && now - j.createdAt > JOB_RETAIN_MS;
        });
        if (jobs.size() > MAX_JOBS) {
            // The keys to drop are collected into a list first, so the sort finishes before any
            // entry is removed.
            jobs.entrySet().stream()
                    .sorted((a, b) -> Long.compare(a.getValue().createdAt, b.getValue().createdAt))
                    .limit(jobs.size() - MAX_JOBS)
                    .map(Map.Entry::getKey)
                    .toList()
                    .forEach(taskId -> {
                        VideoJob evicted = jobs.remove(taskId);
                        if (evicted != null && evicted.sdkOperation.isActive()) {
                            evicted.sdkOperation.fail(new IllegalStateException("video job evicted"));
                        }
                    });
        }
    }

    /**
     * Outcome of the blocking path and of downloadVideo; videoUrl holds the remote URL when
     * downloadVideo built the result, and generateVideo leaves it null.
     */
    public static class VideoResult {
        public final boolean success;
        public final String videoUrl;
        public final String localPath;
        public final String model;
        public final String error;
        public VideoResult(boolean success, String videoUrl, String localPath, String model, String error) {
            this.success = success;
            this.videoUrl = videoUrl;
            this.localPath = localPath;
            this.model = model;
            this.error = error;
        }
    }

    /**
     * Result of a submit: on success taskId is the id to pass to pollVideoTask; on failure error
     * holds the message, and model is null for the early validation failures that happen before a
     * model is chosen.
     */
    public static class SubmitResult {
        public final boolean success;
        public final String taskId;
        public final String model;
        public final String error;
        public SubmitResult(boolean success, String taskId, String model, String error) {
            this.success = success;
            this.taskId = taskId;
            this.model = model;
            this.error = error;
        }
    }

    /** 轮询结果，status 取值 RUNNING / SUCCEEDED / FAILED / NOT_FOUND */
    public static class VideoStatus {
        /**
         * Only SUCCEEDED carries localPath and provenance, FAILED and NOT_FOUND carry error, and
         * NOT_FOUND has a null model.
         */
        public final String status;
        public final String localPath;
        public final String model;
        public final String error;
        /** 出片元信息 JSON（request_id/actual_prompt/usage/时间戳；SUCCEEDED 才有，否则 null） */
        public final String provenanceJson;
        /**
         * Four-argument form leaves provenanceJson null, as used for every status except
         * SUCCEEDED.
         */
        public VideoStatus(String status, String localPath, String model, String error) {
            this(status, localPath, model, error, null);
        }
        public VideoStatus(String status, String localPath, String model, String error,
                           String provenanceJson) {
            this.status = status;
            this.localPath = localPath;
            this.model = model;
            this.error = error;
            this.provenanceJson = provenanceJson;
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 同步调用: 提交 → 轮询 → 下载，一次调用完成
    // ════════════════════════════════════════════════════════════════════════

    public VideoResult generateVideo(ImageGenConfig config,
                                      String imagePath,
                                      String instruction,
                                      Integer duration,
                                      String resolution,
                                      String sessionId,
                                      Consumer<String> progress) {
        // Runs the whole flow as one "video.generate" operation, counted successful only for a
        // non-null result with success set. generateVideoOwned reports to the consumer the runner
        // supplies, and only events whose phase is PROGRESS are forwarded, with their detail, to
        // the caller's consumer when it is non-null.
        return modelOperations.runClassified("video.generate", ModelOperationRunner.Modality.VIDEO,
                sdkProgress -> generateVideoOwned(config, imagePath, instruction, duration,
                        resolution, sessionId, sdkProgress),
                result -> result != null && result.success,
                event -> {
                    if (event.phase() == ModelOperationRunner.Phase.PROGRESS && progress != null) {
                        progress.accept(event.detail());
                    }
                });
    }

    /**
     * Submits through the public submitVideoTask with no AIGC project, so the video is saved to
     * the session or multimodal directory, then polls through the public pollVideoTask until a
     * terminal status; both calls run as their own operations inside this one.
     */
    private VideoResult generateVideoOwned(ImageGenConfig config,
            String imagePath, String instruction, Integer duration, String resolution,
            String sessionId, Consumer<String> progress) {
        // Step 1: Submit task
        SubmitResult submit = submitVideoTask(config, imagePath, instruction, duration, resolution, sessionId, null);
        if (!submit.success) {
            return new VideoResult(false, null, null, submit.model, submit.error);
        }

        // Step 2: Poll until done
        notifyProgress(progress, "视频生成任务已提交，排队中…");
        long startTime = System.currentTimeMillis();
        // The deadline is checked before each sleep, so the last poll can start up to one interval
        // after ASYNC_MAX_WAIT: at 598 s elapsed the check passes, the loop sleeps 5 s and polls
        // at about 603 s. On timeout the remote task stays registered.
        while (true) {
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed > ASYNC_MAX_WAIT) {
                return new VideoResult(false, null, null, submit.model,
                        "Async video task timeout after " + (ASYNC_MAX_WAIT / 1000) + "s");
            }
            try {
                Thread.sleep(ASYNC_POLL_INTERVAL);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up still see the interruption.
                Thread.currentThread().interrupt();
                return new VideoResult(false, null, null, submit.model, "Interrupted");
            }
            VideoStatus st = pollVideoTask(config, submit.taskId);
            if ("SUCCEEDED".equals(st.status)) {
                notifyProgress(progress, "生成完成，已保存视频");
                return new VideoResult(true, null, st.localPath, st.model, null);
            }
            // NOT_FOUND ends the loop as a failure with its "Unknown task" message; every other
            // status, including RUNNING after a transient poll error, keeps the loop going.
            if ("FAILED".equals(st.status) || "NOT_FOUND".equals(st.status)) {
                return new VideoResult(false, null, null, st.model, st.error);
            }
            // elapsed was measured before this iteration's sleep, so the reported wait lags the
            // real one by about one interval.
            notifyProgress(progress, "视频生成中…（已等待 " + (elapsed / 1000) + "s）");
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 异步 PUBLIC API: submitVideoTask / pollVideoTask
    // submitVideoTask  — POST 提交，立即返回 taskId
    // pollVideoTask    — 轮询：未完成返回 RUNNING；成功自动下载视频，返回 SUCCEEDED
    // ════════════════════════════════════════════════════════════════════════

    public SubmitResult submitVideoTask(ImageGenConfig config,
                                         String imagePath,
                                         String instruction,
                                         Integer duration,
                                         String resolution,
                                         String sessionId,
                                         String aigcProjectId) {
        // The operation is classed successful only when submitVideoTaskOwned returns success; the
        // runner's progress consumer is not used by the submit.
        return modelOperations.runClassified("video.submit-image", ModelOperationRunner.Modality.VIDEO,
                progress -> submitVideoTaskOwned(config, imagePath, instruction, duration,
                        resolution, sessionId, aigcProjectId),
                result -> result != null && result.success);
    }

    /**
     * Image-to-video submit: checks config, workspace and inputs, falls back to wan2.7-i2v, clamps
     * resolution and duration, then encodes the image as a data URL of type first_frame and posts
     * it.
     */
    private SubmitResult submitVideoTaskOwned(ImageGenConfig config,
            String imagePath, String instruction, Integer duration, String resolution,
            String sessionId, String aigcProjectId) {
        if (config == null || isBlank(config.getApiKey())) {
            return new SubmitResult(false, null, null, "Image generation not configured: missing API key");
        }
        if (workspaceService == null) {
            return new SubmitResult(false, null, null, "Workspace not available for video generation");
        }
        if (isBlank(imagePath) || isBlank(instruction)) {
            return new SubmitResult(false, null, null, "imagePath and instruction are required");
        }

        String model = config.getVideoModel();
        if (isBlank(model)) model = "wan2.7-i2v";
        // clampVideoParams returns {resolution, duration} as an Object array; for the default
        // wan2.7-i2v, a requested 480P becomes 720P and 20 s becomes 15 s.
        Object[] clamped = clampVideoParams(model, resolution, duration);
        resolution = (String) clamped[0];
        duration = (Integer) clamped[1];

        // Only the first 12 characters of the session id are logged.
        log.info("[VideoGen] Submitting video task: model={}, path={}, duration={}, resolution={}, session={}",
                model, imagePath, duration, resolution,
                sessionId != null ? sessionId.substring(0, Math.min(12, sessionId.length())) : "(none)");

        try {
            byte[] imageBytes = workspaceService.readSessionFileBytes(imagePath);
            if (imageBytes == null) {
                return new SubmitResult(false, null, model, "Image not found: " + imagePath);
            }
            String mime = mimeByExtension(imagePath);
            // fitImageBounds returns the very same array when no resize was needed, so the
            // reference comparison tells whether the bytes were re-encoded. An image it cannot
            // decode throws IOException, which the catch below turns into a failed submit.
            byte[] fitted = fitImageBounds(imageBytes, imagePath);
            if (fitted != imageBytes) {
                imageBytes = fitted;
                mime = "image/png"; // 等比缩放后统一重编码为 PNG
            }
            String dataUrl = "data:" + mime + ";base64,"
                    + Base64.getEncoder().encodeToString(imageBytes);
            String jsonBody = buildRequestJson(model, dataUrl, "first_frame", instruction, duration, resolution, config.getSeed());
            return postVideoSynthesis(config, model, jsonBody, sessionId, aigcProjectId);
        } catch (Exception e) {
            log.error("[VideoGen] Submit failed", e);
            return new SubmitResult(false, null, model, e.getMessage());
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Continuation PUBLIC API: 视频续写（wan2.7 专属，media[type=first_clip]）
    // ════════════════════════════════════════════════════════════════════════
    public SubmitResult submitContinuationTask(ImageGenConfig config,
                                                String videoPath,
                                                String instruction,
                                                Integer duration,
                                                String resolution,
                                                String sessionId,
                                                String aigcProjectId) {
        // Same wrapping as the image submit, under the "video.submit-continuation" operation name.
        return modelOperations.runClassified("video.submit-continuation",
                ModelOperationRunner.Modality.VIDEO,
                progress -> submitContinuationTaskOwned(config, videoPath, instruction, duration,
                        resolution, sessionId, aigcProjectId),
                result -> result != null && result.success);
    }

    private SubmitResult submitContinuationTaskOwned(ImageGenConfig config,
            String videoPath, String instruction, Integer duration, String resolution,
            String sessionId, String aigcProjectId) {
        if (config == null || isBlank(config.getApiKey())) {
            return new SubmitResult(false, null, null, "Image generation not configured: missing API key");
        }
        if (workspaceService == null) {
            return new SubmitResult(false, null, null, "Workspace not available for video generation");
        }
        if (isBlank(videoPath) || isBlank(instruction)) {
            return new SubmitResult(false, null, null, "videoPath and instruction are required");
        }

        String model = config.getVideoModel();
        if (isBlank(model)) model = "wan2.7-i2v";
        // Checked here so the caller gets a SubmitResult naming the model; buildRequestJson
        // enforces the same wan2.7 rule by throwing.
        if (!model.startsWith("wan2.7")) {
            return new SubmitResult(false, null, model,
                    "MODEL_NO_CONTINUATION: 当前模型不支持视频续写，请切换 wan2.7-i2v"
                            + "（wan3.0-video 无 first_clip 类型，但单次原生支持 30s，无需续写）");
        }

        log.info("[VideoGen] Submitting continuation task: model={}, video={}, duration={}",
                model, videoPath, duration);

        try {
            // The whole clip is read into memory and always labelled video/mp4 whatever its
            // extension, then sent with media type first_clip.
            byte[] videoBytes = workspaceService.readSessionFileBytes(videoPath);
            if (videoBytes == null) {
                return new SubmitResult(false, null, model, "Video not found: " + videoPath);
            }
            String dataUrl = "data:video/mp4;base64,"
                    + Base64.getEncoder().encodeToString(videoBytes);
            String jsonBody = buildRequestJson(model, dataUrl, "first_clip", instruction, duration, resolution, config.getSeed());
            return postVideoSynthesis(config, model, jsonBody, sessionId, aigcProjectId);
        } catch (Exception e) {
            log.error("[VideoGen] Continuation submit failed", e);
            return new SubmitResult(false, null, model, e.getMessage());
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Video Edit PUBLIC API: 视频编辑
    //   input: prompt + media:[{type:"reference_video", url}]
    //   parameters: resolution / ratio:"adaptive" / duration:-1
    //   响应经 pollVideoTask 下载 output.video_url 落地
    // ════════════════════════════════════════════════════════════════════════

    /** 视频编辑默认模型（配置的编辑模型非 wan3.0 系列时使用）。 */
    static final String DEFAULT_VIDEO_EDIT_MODEL = "wan3.0-video";

    /** 视频编辑输入上限（100MB）。 */
    static final long MAX_EDIT_INPUT_BYTES = 100L * 1024 * 1024;

    /** 上传失败时降级内联 base64 的上限（30MB）。 */
    static final long MAX_BASE64_FALLBACK_BYTES = 30L * 1024 * 1024;

    /**
     * 编辑 model 解析：wan3.0-* 用配置模型本身，其余回退 {@link #DEFAULT_VIDEO_EDIT_MODEL}。
     */
    static String resolveVideoEditModel(String configured) {
        // A configured value starting with wan3.0 is used as is; null or "wan2.7-i2v" becomes
        // wan3.0-video.
        return isWan3(configured) ? configured : DEFAULT_VIDEO_EDIT_MODEL;
    }

    public SubmitResult submitVideoEditTask(ImageGenConfig config,
                                            String videoPath,
                                            String instruction,
                                            String resolution,
                                            String sessionId) {
        // Edit submit under "video.submit-edit"; it takes no duration or AIGC project, so the
        // edited video is saved to the session or multimodal directory.
        return modelOperations.runClassified("video.submit-edit",
                ModelOperationRunner.Modality.VIDEO,
                progress -> submitVideoEditTaskOwned(config, videoPath, instruction,
                        resolution, sessionId),
                result -> result != null && result.success);
    }

    private SubmitResult submitVideoEditTaskOwned(ImageGenConfig config,
            String videoPath, String instruction, String resolution, String sessionId) {
        if (config == null || isBlank(config.getApiKey())) {
            return new SubmitResult(false, null, null,
                    "Image generation not configured: missing API key");
        }
        if (workspaceService == null) {
            return new SubmitResult(false, null, null,
                    "Workspace not available for video editing");
        }
        if (isBlank(videoPath) || isBlank(instruction)) {
            return new SubmitResult(false, null, null, "videoPath and instruction are required");
        }

        // Only resolution is clamped because the request fixes duration at -1; edit models are
        // always wan3.0, so 480P is kept while an unknown value such as "2K" becomes 720P.
        String model = resolveVideoEditModel(config.getVideoEditModel());
        resolution = (String) clampVideoParams(model, resolution, null)[0];

        log.info("[VideoGen] Submitting video edit task: model={}, video={}, resolution={}, session={}",
                model, videoPath, resolution,
                sessionId != null ? sessionId.substring(0, Math.min(12, sessionId.length())) : "(none)");

        try {
            // Works on the file path rather than loading bytes, so the size limit is checked
            // before anything is read or uploaded: a 120 MB file is rejected as VIDEO_TOO_LARGE,
            // reporting 120.0 MB against the 100 MB limit.
            Path file = workspaceService.resolveWorkspacePath(videoPath);
            if (!Files.isRegularFile(file)) {
                return new SubmitResult(false, null, model, "Video not found: " + videoPath);
            }
            long size = Files.size(file);
            if (size > MAX_EDIT_INPUT_BYTES) {
                return new SubmitResult(false, null, model, String.format(
                        "VIDEO_TOO_LARGE: 视频 %.1f MB 超过编辑上限 %d MB，请先裁剪或降低码率",
                        size / (1024.0 * 1024), MAX_EDIT_INPUT_BYTES / (1024 * 1024)));
            }

            // Yields either an uploaded reference or an inline data URL, as decided by
            // resolveEditMediaUrl.
            String mediaUrl = resolveEditMediaUrl(config, model, file, videoPath, size);
            String jsonBody = buildVideoEditRequestJson(model, mediaUrl, instruction, resolution);
            return postVideoSynthesis(config, model, jsonBody, sessionId, null);
        } catch (Exception e) {
            log.error("[VideoGen] Video edit submit failed", e);
            return new SubmitResult(false, null, model, e.getMessage());
        }
    }

    /**
     * 素材落地：先上传临时存储；失败且文件不超过降级阈值时内联 base64，否则抛 UPLOAD_FAILED。
     *
     * @throws Exception 上传失败且文件超过降级阈值时，message 以 UPLOAD_FAILED: 起始
     */
    private String resolveEditMediaUrl(ImageGenConfig config, String model,
                                       Path file, String videoPath, long size) throws Exception {
        // Upload first; after any upload exception, files up to 30 MB are read whole and inlined
        // as base64 with a MIME type from the extension, while larger ones fail. Example: after a
        // failed upload a 20 MB .mov becomes a video/quicktime data URL, but a 45 MB file raises
        // UPLOAD_FAILED with the upload exception as cause.
        try {
            return DashScopeUploader.upload(objectMapper, config.getApiUrl(),
                    config.getApiKey(), model, file);
        } catch (Exception e) {
            if (size > MAX_BASE64_FALLBACK_BYTES) {
                throw new IllegalStateException(String.format(
                        "UPLOAD_FAILED: 临时存储上传失败（%s），而视频 %.1f MB 超过降级内联上限 %d MB，请重试",
                        e.getMessage(), size / (1024.0 * 1024),
                        MAX_BASE64_FALLBACK_BYTES / (1024 * 1024)), e);
            }
            log.warn("[VideoGen] OSS upload failed, falling back to base64 ({} bytes): {}",
                    size, e.getMessage());
            return "data:" + videoMimeByExtension(videoPath) + ";base64,"
                    + Base64.getEncoder().encodeToString(Files.readAllBytes(file));
        }
    }

    /**
     * 组装视频编辑请求体（media:[{type:"reference_video", url}]）：
     * prompt_extend=true，ratio 固定 "adaptive"，duration=-1，resolution 非空时传入。
     */
    String buildVideoEditRequestJson(String model, String videoDataUrl,
                                     String instruction, String resolution) throws Exception {
        // LinkedHashMap keeps insertion order, so the JSON lists prompt then media, and model,
        // input, parameters in that order; resolution is passed through without upper-casing.
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("prompt", instruction);
        input.put("media", List.of(Map.of("type", "reference_video", "url", videoDataUrl)));

        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("prompt_extend", true);
        if (!isBlank(resolution)) parameters.put("resolution", resolution);
        parameters.put("ratio", "adaptive");
        parameters.put("duration", -1);

        Map<String, Object> reqBody = new LinkedHashMap<>();
        reqBody.put("model", model);
        reqBody.put("input", input);
        reqBody.put("parameters", parameters);
        return objectMapper.writeValueAsString(reqBody);
    }

    /**
     * Matches lower-cased suffixes only; any path without a listed suffix falls through to
     * video/mp4.
     */
    private static String videoMimeByExtension(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".mov")) return "video/quicktime";
        if (p.endsWith(".webm")) return "video/webm";
        if (p.endsWith(".avi")) return "video/x-msvideo";
        if (p.endsWith(".mkv")) return "video/x-matroska";
        return "video/mp4"; // mp4 及其他兜底
    }

    // ════════════════════════════════════════════════════════════════════════
    // R2V PUBLIC API: 参考生视频
    // 多主体参考（参考图 + 可选声纹）+ 提示词 → 视频生成
    // ════════════════════════════════════════════════════════════════════════

    /** 参考媒体引用。type ∈ reference_image/reference_video/reference_audio，空则按 reference_image */
    public record RefMedia(String path, String type, String voice) {}

    public SubmitResult submitReferenceToVideoTask(ImageGenConfig config,
                                                    List<RefMedia> refs,
                                                    String prompt,
                                                    Integer duration,
                                                    String resolution,
                                                    String ratio,
                                                    String sessionId,
                                                    String aigcProjectId) {
        // Reference submit under the "video.submit-references" operation name.
        return modelOperations.runClassified("video.submit-references",
                ModelOperationRunner.Modality.VIDEO,
                progress -> submitReferenceToVideoTaskOwned(config, refs, prompt, duration,
                        resolution, ratio, sessionId, aigcProjectId),
                result -> result != null && result.success);
    }

    /**
     * Builds one media item per usable reference in list order, falling back to wan2.7-r2v. A
     * reference whose file is missing aborts the whole submit, while an image that cannot be
     * decoded is only skipped; if every reference is skipped the submit fails.
     */
    private SubmitResult submitReferenceToVideoTaskOwned(ImageGenConfig config,
            List<RefMedia> refs, String prompt, Integer duration, String resolution,
            String ratio, String sessionId, String aigcProjectId) {
        if (config == null || isBlank(config.getApiKey())) {
            return new SubmitResult(false, null, null, "Image generation not configured: missing API key");
        }
        if (workspaceService == null) {
            return new SubmitResult(false, null, null, "Workspace not available for video generation");
        }
        if (refs == null || refs.isEmpty() || isBlank(prompt)) {
            return new SubmitResult(false, null, null, "refs and prompt are required");
        }
        String model = config.getVideoModel();
        if (isBlank(model)) model = "wan2.7-r2v";
        Object[] clamped = clampVideoParams(model, resolution, duration);
        resolution = (String) clamped[0];
        duration = (Integer) clamped[1];

        log.info("[VideoGen] Submitting R2V task: model={}, refs={}, duration={}, resolution={}",
                model, refs.size(), duration, resolution);
        try {
            List<Map<String, Object>> media = new ArrayList<>();
            for (RefMedia r : refs) {
                byte[] bytes = workspaceService.readSessionFileBytes(r.path());
                if (bytes == null) {
                    return new SubmitResult(false, null, model, "Reference not found: " + r.path());
                }
                // A blank type is treated as reference_image; any other type that is not audio or
                // video also takes the image branch below.
                String type = isBlank(r.type()) ? "reference_image" : r.type();
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("type", type);
                String mime = mimeByExtension(r.path());
                // Audio keeps the MIME type from mimeByExtension, for example audio/wav for a .wav
                // path, and the trimmed bytes are what get encoded.
                if ("reference_audio".equals(type)) {
                    // 参考音频截取前 WAN3_AUDIO_MAX_SECONDS 秒
                    bytes = TtsService.trimWavToSeconds(bytes, WAN3_AUDIO_MAX_SECONDS);
                } else if ("reference_video".equals(type)) {
                    mime = videoMimeByExtension(r.path());
                } else {
                    // Image references pass through fitImageBounds, so an image that
                    // cannot be decoded is skipped here.
                    try {
                        byte[] fitted = fitImageBounds(bytes, r.path());
                        if (fitted != bytes) {
                            bytes = fitted;
                            mime = "image/png"; // 等比缩放后统一重编码为 PNG
                        }
                    } catch (java.io.IOException decodeFail) {
                        // 无法解码的参考直接跳过，不提交给 DashScope
                        log.warn("[VideoGen] 参考图 {} 无法解码({})，已跳过该参考",
                                r.path(), decodeFail.getMessage());
                        // Moves to the next reference without adding an item, so media can end up
                        // shorter than refs.
                        continue;
                    }
                }
                item.put("url", "data:" + mime + ";base64,"
                        + Base64.getEncoder().encodeToString(bytes));
                // 参考声纹：可选，仅 reference_image 且非 wan3.0 模型时附带
                if ("reference_image".equals(type) && !isBlank(r.voice()) && !isWan3(model)) {
                    // A voice file that cannot be read is left out silently and the image item is
                    // still sent; a readable one is trimmed to R2V_VOICE_MAX_SECONDS (9.0) and
                    // attached as reference_voice.
                    byte[] voiceBytes = workspaceService.readSessionFileBytes(r.voice());
                    if (voiceBytes != null) {
                        // 参考人声截取前 R2V_VOICE_MAX_SECONDS 秒
                        voiceBytes = TtsService.trimWavToSeconds(voiceBytes, R2V_VOICE_MAX_SECONDS);
                        item.put("reference_voice", "data:" + mimeByExtension(r.voice())
                                + ";base64," + Base64.getEncoder().encodeToString(voiceBytes));
                    }
                }
                media.add(item);
            }
            if (media.isEmpty()) {
                return new SubmitResult(false, null, model,
                        "所有参考媒体均不可用（无法解码），请检查参考图文件");
            }
            Map<String, Object> input = new LinkedHashMap<>();
            input.put("prompt", prompt);
            input.put("media", media);

            Map<String, Object> parameters = new LinkedHashMap<>();
            parameters.put("prompt_extend", true);
            // Resolution is upper-cased here, so a clamped "720p" goes out as "720P"; ratio
            // defaults to 16:9 and duration is sent only when positive.
            if (!isBlank(resolution)) parameters.put("resolution", resolution.toUpperCase());
            parameters.put("ratio", isBlank(ratio) ? "16:9" : ratio);
            if (duration != null && duration > 0) parameters.put("duration", duration);
            // A seed is included only when non-null and at least 0.
            if (config.getSeed() != null && config.getSeed() >= 0) parameters.put("seed", config.getSeed());

            Map<String, Object> reqBody = new LinkedHashMap<>();
            reqBody.put("model", model);
            reqBody.put("input", input);
            reqBody.put("parameters", parameters);
            String jsonBody = objectMapper.writeValueAsString(reqBody);
            return postVideoSynthesis(config, model, jsonBody, sessionId, aigcProjectId);
        } catch (Exception e) {
            log.error("[VideoGen] R2V submit failed", e);
            return new SubmitResult(false, null, model, e.getMessage());
        }
    }

    /** 提交 video-synthesis 异步任务（图生、续写、编辑、参考生视频共用），成功后登记任务供轮询。 */
    private SubmitResult postVideoSynthesis(ImageGenConfig config, String model, String jsonBody,
                                             String sessionId, String aigcProjectId) {
        // Sends the body as UTF-8 to the video-synthesis endpoint under the base that
        // DashScopeHttp.deriveBase builds from the configured API URL. A non-200 status, a
        // non-empty "code" field in the JSON, or a missing output.task_id each yields a failed
        // SubmitResult without registering anything.
        HttpURLConnection conn = null;
        try {
            String base = DashScopeHttp.deriveBase(config.getApiUrl());
            String targetUrl = base + "/api/v1/services/aigc/video-generation/video-synthesis";
            conn = DashScopeHttp.openConnection(targetUrl, "POST", config.getApiKey(), "enable", CONNECT_TIMEOUT, READ_TIMEOUT);
            if (jsonBody.contains("oss://")) {
                conn.setRequestProperty("X-DashScope-OssResourceResolve", "enable");
            }
            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            if (code != 200) {
                return new SubmitResult(false, null, model, "HTTP " + code + ": " + DashScopeHttp.readError(conn));
            }

            JsonNode root = objectMapper.readTree(DashScopeHttp.readAll(conn));
            String errCode = root.path("code").asText("");
            if (!errCode.isEmpty()) {
                return new SubmitResult(false, null, model, errCode + ": " + root.path("message").asText(""));
            }

            String taskId = root.path("output").path("task_id").asText("");
            if (isBlank(taskId)) {
                return new SubmitResult(false, null, model, "No task_id in response");
            }

            // Stale jobs are evicted before the new one is registered, so the new job itself is
            // never an eviction candidate.
            evictStaleJobs();
            registerVideoJob(taskId, model, sessionId, aigcProjectId);
            return new SubmitResult(true, taskId, model, null);

        } catch (Exception e) {
            log.error("[VideoGen] Submit failed", e);
            return new SubmitResult(false, null, model, e.getMessage());
        } finally {
            // Disconnect runs on every exit, including the early error returns.
            if (conn != null) conn.disconnect();
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // T2V PUBLIC API: 文生视频
    // 纯文本提示词 → 视频生成，无图片输入；异步语义复用 pollVideoTask
    // 协议：input={prompt}（无 media 字段），分辨率与时长经 clampVideoParams 收敛
    // ════════════════════════════════════════════════════════════════════════

    public SubmitResult submitTextToVideoTask(ImageGenConfig config,
                                               String prompt,
                                               Integer duration,
                                               String resolution,
                                               String ratio,
                                               String sessionId,
                                               String aigcProjectId) {
        // Text submit under the "video.submit-text" operation name.
        return modelOperations.runClassified("video.submit-text", ModelOperationRunner.Modality.VIDEO,
                progress -> submitTextToVideoTaskOwned(config, prompt, duration, resolution,
                        ratio, sessionId, aigcProjectId),
                result -> result != null && result.success);
    }

    /**
     * Text-only submit: needs an API key and prompt but no workspace, falls back to wan2.7-t2v,
     * and sends input with the prompt alone. It posts directly rather than through
     * postVideoSynthesis, with the same status, code and task_id checks and the same
     * evict-then-register step on success.
     */
    private SubmitResult submitTextToVideoTaskOwned(ImageGenConfig config,
            String prompt, Integer duration, String resolution, String ratio,
            String sessionId, String aigcProjectId) {
        if (config == null || isBlank(config.getApiKey())) {
            return new SubmitResult(false, null, null, "AIGC 未配置 API Key");
        }
        if (isBlank(prompt)) {
            return new SubmitResult(false, null, null, "prompt is required");
        }

        String model = config.getVideoModel();
        if (isBlank(model)) model = "wan2.7-t2v";
        Object[] clamped = clampVideoParams(model, resolution, duration);
        resolution = (String) clamped[0];
        duration = (Integer) clamped[1];

        HttpURLConnection conn = null;
        try {
            Map<String, Object> input = new LinkedHashMap<>();
            input.put("prompt", prompt);

            Map<String, Object> parameters = new LinkedHashMap<>();
            parameters.put("prompt_extend", true);
            // Unlike the reference path, any non-null duration is sent, including zero or negative
            // values, since clampVideoParams only lowers values above the maximum.
            if (!isBlank(resolution)) parameters.put("resolution", resolution.toUpperCase());
            parameters.put("ratio", isBlank(ratio) ? "16:9" : ratio);
            if (duration != null) parameters.put("duration", duration);
            if (config.getSeed() != null && config.getSeed() >= 0) parameters.put("seed", config.getSeed());

            Map<String, Object> reqBody = new LinkedHashMap<>();
            reqBody.put("model", model);
            reqBody.put("input", input);
            reqBody.put("parameters", parameters);

            String jsonBody = objectMapper.writeValueAsString(reqBody);
            String base = DashScopeHttp.deriveBase(config.getApiUrl());
            String targetUrl = base + "/api/v1/services/aigc/video-generation/video-synthesis";
            conn = DashScopeHttp.openConnection(targetUrl, "POST", config.getApiKey(), "enable", CONNECT_TIMEOUT, READ_TIMEOUT);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            if (code != 200) {
                return new SubmitResult(false, null, model, "HTTP " + code + ": " + DashScopeHttp.readError(conn));
            }
            JsonNode root = objectMapper.readTree(DashScopeHttp.readAll(conn));
            String errCode = root.path("code").asText("");
            if (!errCode.isEmpty()) {
                return new SubmitResult(false, null, model, errCode + ": " + root.path("message").asText(""));
            }
            String taskId = root.path("output").path("task_id").asText("");
            if (isBlank(taskId)) {
                return new SubmitResult(false, null, model, "No task_id in response");
            }
            evictStaleJobs();
            registerVideoJob(taskId, model, sessionId, aigcProjectId);
            return new SubmitResult(true, taskId, model, null);
        } catch (Exception e) {
            log.error("[VideoGen] t2v submit failed", e);
            return new SubmitResult(false, null, model, e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Poll PUBLIC API
    // ════════════════════════════════════════════════════════════════════════

    public VideoStatus pollVideoTask(ImageGenConfig config, String taskId) {
        // The operation counts RUNNING and SUCCEEDED as successful, and only FAILED, NOT_FOUND or
        // a null result as failures.
        return modelOperations.runClassified("video.poll", ModelOperationRunner.Modality.VIDEO,
                progress -> pollVideoTaskOwned(config, taskId),
                result -> result != null
                        && !"FAILED".equals(result.status)
                        && !"NOT_FOUND".equals(result.status));
    }

    /**
     * Terminal jobs are answered from memory with no network call. Otherwise only the caller
     * holding pollLock queries /api/v1/tasks/{taskId}; on SUCCEEDED it downloads and saves the
     * video before answering, so that poll can last as long as the download.
     */
    private VideoStatus pollVideoTaskOwned(ImageGenConfig config, String taskId) {
        VideoJob job = findJob(taskId);
        if (job == null) {
            return new VideoStatus("NOT_FOUND", null, null, "Unknown task: " + taskId);
        }

        if ("SUCCEEDED".equals(job.status)) {
            return new VideoStatus("SUCCEEDED", job.localPath, job.model, null, job.provenanceJson);
        }
        if ("FAILED".equals(job.status)) {
            return new VideoStatus("FAILED", null, job.model, job.error);
        }

        // tryLock does not block: a concurrent poller gets RUNNING at once while the lock holder
        // may be downloading.
        if (!job.pollLock.tryLock()) {
            return new VideoStatus("RUNNING", null, job.model, null);
        }
        HttpURLConnection pollConn = null;
        try {
            // Re-checked under the lock because another poller may have finished the job between
            // the first check and tryLock.
            if ("SUCCEEDED".equals(job.status)) {
                return new VideoStatus("SUCCEEDED", job.localPath, job.model, null, job.provenanceJson);
            }
            if ("FAILED".equals(job.status)) {
                return new VideoStatus("FAILED", null, job.model, job.error);
            }

            String base = DashScopeHttp.deriveBase(config.getApiUrl());
            pollConn = DashScopeHttp.openConnection(base + "/api/v1/tasks/" + taskId, "GET",
                    config.getApiKey(), null, CONNECT_TIMEOUT, READ_TIMEOUT);

            // Any non-200 status from the task endpoint is reported as RUNNING without touching
            // the job, so the next poll retries.
            if (pollConn.getResponseCode() != 200) {
                return new VideoStatus("RUNNING", null, job.model, null);
            }

            JsonNode pollRoot = objectMapper.readTree(DashScopeHttp.readAll(pollConn));
            String status = pollRoot.path("output").path("task_status").asText("");

            if ("SUCCEEDED".equals(status)) {
                String videoUrl = pollRoot.path("output").path("video_url").asText("");
                if (isBlank(videoUrl)) {
                    job.error = "Task succeeded but empty video URL";
                    // Each terminal branch saves the new state before setting job.status: if the
                    // save throws, the catch reports RUNNING and the job stays non-terminal in
                    // memory, so a later poll repeats the work instead of memory claiming a state
                    // storage never got.
                    persistJob(taskId, job, "FAILED");
                    job.status = "FAILED";
                    job.sdkOperation.fail(new IllegalStateException(job.error));
                    return new VideoStatus("FAILED", null, job.model, job.error);
                }
                // Saved under the job's AIGC project, session or multimodal directory, in that
                // order of preference.
                VideoResult dl = downloadVideo(videoUrl, job.model, job.sessionId, job.aigcProjectId);
                if (dl.success) {
                    // Provenance is taken from the same poll response that reported SUCCEEDED.
                    String provenance = videoProvenance(pollRoot);
                    job.localPath = dl.localPath;
                    job.provenanceJson = provenance;
                    persistJob(taskId, job, "SUCCEEDED");
                    job.status = "SUCCEEDED";
                    job.sdkOperation.complete();
                    return new VideoStatus("SUCCEEDED", dl.localPath, job.model, null, provenance);
                }
                job.error = dl.error;
                persistJob(taskId, job, "FAILED");
                job.status = "FAILED";
                job.sdkOperation.fail(new IllegalStateException(job.error));
                return new VideoStatus("FAILED", null, job.model, dl.error);
            }

            if ("FAILED".equals(status)) {
                // The error text joins output.code and output.message as "Task failed: code:
                // message"; absent fields contribute empty strings.
                job.error = "Task failed: "
                        + pollRoot.path("output").path("code").asText("") + ": "
                        + pollRoot.path("output").path("message").asText("");
                persistJob(taskId, job, "FAILED");
                job.status = "FAILED";
                job.sdkOperation.fail(new IllegalStateException(job.error));
                return new VideoStatus("FAILED", null, job.model, job.error);
            }

            // Any other reported status, PENDING or empty included, is recorded as RUNNING and
            // saved, and the handle gets a progress event.
            job.status = "RUNNING";
            persistJob(taskId, job);
            job.sdkOperation.progress("RUNNING");
            return new VideoStatus("RUNNING", null, job.model, null);

        } catch (Exception e) {
            // Network, parse and storage errors are all treated as transient and reported as
            // RUNNING.
            log.debug("[VideoGen] Poll transient error for {}: {}", taskId, e.getMessage());
            return new VideoStatus("RUNNING", null, job.model, null);
        } finally {
            if (pollConn != null) pollConn.disconnect();
            // The lock is released only on paths that took it, since every earlier return happens
            // before tryLock.
            job.pollLock.unlock();
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Internal helpers
    // ════════════════════════════════════════════════════════════════════════

    /**
     * 组装 /video-synthesis 请求体（包内可见）。
     * media 协议模型使用 media:[{type, url}]，其余模型使用 img_url。
     *
     * @param mediaType media[0].type 取值：首帧 first_frame / 续写 first_clip（仅 wan2.7）。
     *                  null/空 → 默认 first_frame。
     */
    String buildRequestJson(String model, String mediaDataUrl, String mediaType, String instruction,
                             Integer duration, String resolution, Integer seed) throws Exception {
        // Example: wan2.7-i2v with type first_frame gives input.media [{type: first_frame, url}],
        // while a model outside the media-protocol families puts the data URL in input.img_url and
        // the type is not sent.
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("prompt", instruction);
        String type = isBlank(mediaType) ? "first_frame" : mediaType;
        // 非 wan2.7 模型拒绝 first_clip
        if ("first_clip".equals(type)
                && (model == null || !model.startsWith("wan2.7"))) {
            throw new IllegalStateException("MODEL_NO_CONTINUATION: 当前模型不支持视频续写，"
                    + "请切换 wan2.7-i2v（wan3.0-video 无 first_clip 类型，但单次原生支持 30s，无需续写）");
        }
        if (usesMediaProtocol(model)) {
            input.put("media", List.of(Map.of("type", type, "url", mediaDataUrl)));
        } else {
            input.put("img_url", mediaDataUrl);
        }

        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("prompt_extend", true);
        // Resolution passes through as given; duration is dropped when null or not positive, and
        // seed when null or negative.
        if (!isBlank(resolution)) parameters.put("resolution", resolution);
        if (duration != null && duration > 0) parameters.put("duration", duration);
        if (seed != null && seed >= 0) parameters.put("seed", seed);

        Map<String, Object> reqBody = new LinkedHashMap<>();
        reqBody.put("model", model);
        reqBody.put("input", input);
        reqBody.put("parameters", parameters);

        return objectMapper.writeValueAsString(reqBody);
    }

    /**
     * File names come from the model and the current epoch milliseconds, with slashes and dots
     * turned into underscores: "wan2.7-i2v" gives "vid-wan2_7-i2v-<millis>.mp4".
     */
    private VideoResult downloadVideo(String videoUrl, String model, String sessionId, String aigcProjectId) {
        try {
            String timestamp = String.valueOf(Instant.now().toEpochMilli());
            String safeModel = model.replace("/", "_").replace(".", "_");
            String fileName = "vid-" + safeModel + "-" + timestamp + ".mp4";

            URL url = URI.create(videoUrl).toURL();
            // Plain connection to the returned URL with no API key header; connect timeout 15 s,
            // read timeout 3 min.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(DOWNLOAD_READ_TIMEOUT);

            // On a non-200 response the error body is read and discarded before disconnecting, and
            // the failure reports only the status code.
            if (conn.getResponseCode() != 200) {
                int code = conn.getResponseCode();
                DashScopeHttp.readError(conn);
                conn.disconnect();
                return new VideoResult(false, videoUrl, null, model, "Download failed: HTTP " + code);
            }

            // The whole video is held in memory, up to MAX_VIDEO_DOWNLOAD_BYTES, before it is
            // written to the workspace.
            byte[] videoBytes = DashScopeHttp.downloadBytes(conn, MAX_VIDEO_DOWNLOAD_BYTES);

            // 落地优先级：AIGC 项目目录 segments/_raw/ → 会话目录 → multimodal 目录
            if (aigcProjectId != null && !aigcProjectId.isBlank() && workspaceService != null) {
                String localPath = workspaceService.saveAigcArtifact(aigcProjectId,
                        "segments/_raw/" + fileName, videoBytes);
                log.info("[VideoGen] Video saved to AIGC project dir: {} ({} bytes)", localPath, videoBytes.length);
                return new VideoResult(true, videoUrl, localPath, model, null);
            } else if (sessionId != null && !sessionId.isBlank() && workspaceService != null) {
                String localPath = workspaceService.saveVideoToSession(sessionId, videoBytes, fileName);
                log.info("[VideoGen] Video saved to session: {} ({} bytes)", localPath, videoBytes.length);
                return new VideoResult(true, videoUrl, localPath, model, null);
            } else if (workspaceService != null) {
                String localPath = workspaceService.saveMultimodalArtifact(videoBytes, fileName);
                log.info("[VideoGen] Video saved to multimodal dir: {} ({} bytes)", localPath, videoBytes.length);
                return new VideoResult(true, videoUrl, localPath, model, null);
            }
            // Reached only when workspaceService is null, after the download has already happened.
            return new VideoResult(false, videoUrl, null, model, "No workspace to persist video");

        } catch (Exception e) {
            log.error("[VideoGen] Failed to download video from {}", videoUrl, e);
            return new VideoResult(false, videoUrl, null, model, "Download error: " + e.getMessage());
        }
    }

    /**
     * Swallows any exception the consumer throws, so a failing progress listener cannot abort
     * generation.
     */
    private static void notifyProgress(Consumer<String> progress, String message) {
        if (progress != null) {
            try { progress.accept(message); } catch (Exception ignored) {}
        }
    }

    /** 新模型族（wan2.7 / happyhorse / wan3.0）使用 media[] 协议 */
    private static boolean usesMediaProtocol(String model) {
        // A null model counts as the img_url protocol.
        if (model == null) return false;
        return model.startsWith("wan2.7")
                || model.startsWith("happyhorse")
                || isWan3(model);
    }

    /** wan3.0 系列模型 */
    static boolean isWan3(String model) {
        return model != null && model.startsWith("wan3.0");
    }

    /** 是否支持视频续写（仅 wan2.7） */
    public static boolean supportsContinuation(String model) {
        return model != null && model.startsWith("wan2.7");
    }

    /**
     * Reference-image limits returned by maxReferenceImages.
     */
    private static final int LEGACY_MAX_REF_IMAGES = 5;
    private static final int WAN3_MAX_REF_IMAGES = 10;

    /** 该模型单次请求最多可挂的参考图数：wan3.0=10，其余=5。 */
    public static int maxReferenceImages(String model) {
        return isWan3(model) ? WAN3_MAX_REF_IMAGES : LEGACY_MAX_REF_IMAGES;
    }

    /** 支持的分辨率档 */
    private static final java.util.Set<String> KNOWN_RESOLUTIONS =
            java.util.Set.of("480P", "720P", "1080P");

    /** 480P 仅 wan3.0 系列与 happyhorse-1.1 支持。 */
    static boolean supports480p(String model) {
        // A model starting with happyhorse-1.1 qualifies, as does any wan3.0 model; one starting
        // with happyhorse-1.0 or wan2.7, or null, does not.
        return isWan3(model)
                || (model != null && model.startsWith("happyhorse-1.1"));
    }

    /** 未知或不支持的分辨率降档使用的分辨率 */
    private static final String FALLBACK_RESOLUTION = "720P";
    /** 非 wan3.0 模型的时长上限（秒） */
    private static final int LEGACY_MAX_DURATION_SECONDS = 15;
    /** wan3.0 系列的时长上限（秒） */
    private static final int WAN3_MAX_DURATION_SECONDS = 30;

    /** 分辨率/时长收敛（纯函数）：
     *  - 未知分辨率档降到 {@link #FALLBACK_RESOLUTION}；480P 仅对 supports480p 的模型放行，否则降到 720P。
     *  - duration 超过 {@link #maxDurationSeconds} 收敛到上限。
     *  null/空 → 原样。返回 {resolution, duration}。 */
    static Object[] clampVideoParams(String model, String resolution, Integer duration) {
        // Example: ("wan2.7-i2v", "480p", 20) gives {"720P", 15}, and ("wan3.0-video", " 480p ",
        // 40) gives {" 480p ", 30}, because a resolution that passes is returned exactly as passed
        // and only replaced values come back as "720P". A null or negative duration is returned
        // unchanged.
        String res = resolution;
        Integer dur = duration;
        if (res != null && !res.isBlank()) {
            String norm = res.trim().toUpperCase();
            if (!KNOWN_RESOLUTIONS.contains(norm)) {
                log.warn("[VideoGen] 未知分辨率档 {}（官方仅 480P/720P/1080P），降档为 {}", resolution, FALLBACK_RESOLUTION);
                res = FALLBACK_RESOLUTION;
            } else if ("480P".equals(norm) && !supports480p(model)) {
                log.warn("[VideoGen] model={} 不支持 480P（文档仅 720P/1080P），降档为 {}", model, FALLBACK_RESOLUTION);
                res = FALLBACK_RESOLUTION;
            }
        }
        int max = maxDurationSeconds(model);
        if (dur != null && dur > max) {
            log.warn("[VideoGen] model={} duration={}s 超过上限 {}s，收敛为上限", model, dur, max);
            dur = max;
        }
        return new Object[]{res, dur};
    }

    /** 各模型单次视频生成时长上限：wan3.0=30s，其余=15s。 */
    public static int maxDurationSeconds(String model) {
        // A null model gets the 15-second limit.
        return isWan3(model) ? WAN3_MAX_DURATION_SECONDS : LEGACY_MAX_DURATION_SECONDS;
    }

    // 参考图尺寸界：最短边 ≥240px，最长边 ≤4096px
    static final int IMAGE_MIN_SIDE = 240;
    /**
     * Bounds apply to width and height alike after scaling.
     */
    static final int IMAGE_MAX_SIDE = 4096;
    /** 参考人声截取上限（秒） */
    private static final double R2V_VOICE_MAX_SECONDS = 9.0;
    /** 参考音频截取上限（秒） */
    static final double WAN3_AUDIO_MAX_SECONDS = 4.0;

    /**
     * 参考图尺寸适配：无法解码时抛 IOException 交调用方处理；尺寸在界内原样返回，
     * 否则按 IMAGE_* 界等比缩放并重编码为 PNG 返回。
     */
    static byte[] fitImageBounds(byte[] bytes, String label) throws IOException {
        // Enlarges first so the shorter side reaches 240, then shrinks if that pushes the longer
        // side past 4096. Example: 200×1000 scales by 1.2 to 240×1200. For 100×5000 the shrink
        // wins (scale 0.8192, giving 82×4096), and the per-side clamp then lifts the width to 240,
        // so extreme aspect ratios are not kept exactly.
        if (bytes == null || bytes.length == 0) throw new IOException("空图片字节");
        java.awt.image.BufferedImage src =
                javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes));
        if (src == null) {
            // 不可解码（非图/截断等）
            throw new IOException("无法解码图片字节");
        }
        int w = src.getWidth(), h = src.getHeight();
        if (w <= 0 || h <= 0) throw new IOException("图片尺寸非法: " + w + "x" + h);
        int minSide = Math.min(w, h), maxSide = Math.max(w, h);
        double scale = 1.0;
        if (minSide < IMAGE_MIN_SIDE) scale = IMAGE_MIN_SIDE / (double) minSide;
        if (maxSide * scale > IMAGE_MAX_SIDE) scale = IMAGE_MAX_SIDE / (double) maxSide;
        int nw = (int) Math.round(w * scale);
        int nh = (int) Math.round(h * scale);
        nw = Math.max(IMAGE_MIN_SIDE, Math.min(IMAGE_MAX_SIDE, nw));
        nh = Math.max(IMAGE_MIN_SIDE, Math.min(IMAGE_MAX_SIDE, nh));
        // Returning the same array is part of the contract: callers use reference inequality to
        // detect re-encoding.
        if (nw == w && nh == h) return bytes; // 已在界内，原样返回
        // 越界 → 等比缩放并重编码为 PNG
        boolean hasAlpha = src.getColorModel().hasAlpha();
        java.awt.image.BufferedImage scaled = new java.awt.image.BufferedImage(nw, nh,
                hasAlpha ? java.awt.image.BufferedImage.TYPE_INT_ARGB : java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING,
                java.awt.RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, nw, nh, null);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // ImageIO.write returns false when no PNG writer is available, which is turned into an
        // IOException.
        if (!javax.imageio.ImageIO.write(scaled, "png", bos)) {
            throw new IOException("PNG 编码失败");
        }
        log.warn("[VideoGen] 参考图 {} 尺寸 {}x{} 越界 [{},{}]，提交前已等比适配为 {}x{}",
                label, w, h, IMAGE_MIN_SIDE, IMAGE_MAX_SIDE, nw, nh);
        return bos.toByteArray();
    }

    /**
     * Matches lower-cased suffixes; jpg, jpeg, webp, bmp, wav, mp3 and m4a are recognised, and
     * anything else, .png and video files included, is labelled image/png.
     */
    private static String mimeByExtension(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".bmp")) return "image/bmp";
        if (p.endsWith(".wav")) return "audio/wav";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".m4a")) return "audio/mp4";
        return "image/png";
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * Collects request_id, the prompts and the timing fields from the poll response, plus the
     * non-empty usage object as nested JSON; returns null when nothing is present or serialisation
     * fails, so a successful poll never fails on provenance.
     */
    private String videoProvenance(JsonNode root) {
        if (root == null) return null;
        try {
            Map<String, Object> m = new LinkedHashMap<>();
            JsonNode output = root.path("output");
            putIfPresent(m, "request_id", root.path("request_id"));
            putIfPresent(m, "actual_prompt", output.path("actual_prompt"));
            putIfPresent(m, "orig_prompt", output.path("orig_prompt"));
            putIfPresent(m, "submit_time", output.path("submit_time"));
            putIfPresent(m, "scheduled_time", output.path("scheduled_time"));
            putIfPresent(m, "end_time", output.path("end_time"));
            JsonNode usage = root.path("usage");
            if (usage != null && !usage.isMissingNode() && !usage.isNull() && !usage.isEmpty()) {
                m.put("usage", usage);
            }
            return m.isEmpty() ? null : objectMapper.writeValueAsString(m);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Skips missing, null or blank-text nodes; object and array nodes yield empty text from asText
     * and are skipped too.
     */
    private static void putIfPresent(Map<String, Object> m, String key, JsonNode node) {
        if (node == null || node.isMissingNode() || node.isNull()) return;
        String v = node.asText("");
        if (!v.isBlank()) m.put(key, v);
    }
}
