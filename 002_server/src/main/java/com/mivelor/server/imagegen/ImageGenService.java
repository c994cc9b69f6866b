/*
 * Turns text prompts, edit instructions and reference images into images through the DashScope
 * HTTP API, then downloads the result and stores it in the session workspace, a multimodal
 * artifact folder or the temp directory. Each public entry point wraps a private "Owned" worker in
 * the injected ModelOperationRunner. The worker checks configuration, resolves the model, and then
 * makes either a blocking call or a submit-then-poll call, chosen by whether the model name starts
 * with "wan". All flows build the same messages/content request shape as ordered maps, send it
 * through openConnection, and treat a non-200 status or a non-empty top-level code field as
 * failure. They read the image URL from output.choices[0].message.content[0].image. Text-to-image
 * and edit flows report failures as GenResult values, while the reference-image flow throws.
 */
package com.mivelor.server.imagegen;

import com.aliyun.odps.agentic.operation.ModelOperationRunner;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.service.CreditModelTransport;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Alibaba Cloud DashScope image generation service.
 *
 * Calls the DashScope Multimodal Generation API for both synchronous models
 * (qwen-image-3.0-pro, etc.) and asynchronous models (wan series), detects the
 * model type by name prefix, extracts the image URL, and returns it.
 */
@Service
public class ImageGenService {

    /**
     * Defaults to a fresh runner so instances built with the no-arg constructor still work; Spring
     * replaces it through the setter below.
     */
    private ModelOperationRunner modelOperations = new ModelOperationRunner();

    /**
     * Package-private setter injection, which also lets same-package code swap the runner after
     * construction.
     */
    @Autowired void setModelOperations(ModelOperationRunner modelOperations) {
        this.modelOperations = modelOperations;
    }

    private static final Logger log = LoggerFactory.getLogger(ImageGenService.class);

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final WorkspaceService workspaceService;

    /**
     * Timeouts in milliseconds for API calls made through openConnection; image downloads set
     * their own shorter values inline.
     */
    private static final int CONNECT_TIMEOUT = 30_000;
    private static final int READ_TIMEOUT = 300_000;    // 5 min
    /**
     * Async tasks are polled every 3 s, and the deadline is checked before each sleep, so a task
     * can run slightly past 300 s before the timeout result; about 100 polls happen when each poll
     * returns quickly, fewer when polls are slow.
     */
    private static final int ASYNC_POLL_INTERVAL = 3_000;  // 3s
    private static final int ASYNC_MAX_WAIT = 300_000;     // max 5 min
    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes, passed as the limit to every image download.
     */
    private static final long MAX_IMAGE_DOWNLOAD_BYTES = 64L * 1024 * 1024; // 64 MiB cap

    /** Default text-to-image model when none configured. */
    static final String DEFAULT_T2I_MODEL = "qwen-image-3.0-pro";

    /** Retired image model, replaced by the current default at call time. */
    private static final String RETIRED_IMAGE_MODEL = "qwen-image-2.0-pro";

    /** Default image-editing model when none configured. */
    static final String DEFAULT_EDIT_MODEL = "qwen-image-3.0-pro";

    /**
     * Field-injected, so it stays null for instances built outside Spring, which is why every use
     * is null-checked; when it reports credit use, a blank API key is accepted and requests go
     * through it.
     */
    @Autowired
    private CreditModelTransport creditModelTransport;

    /**
     * The workspace is optional; when it is absent, editing and reference-image generation refuse
     * early, and downloaded images go to the temp directory.
     */
    @Autowired
    public ImageGenService(@Autowired(required = false) WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
    }

    /**
     * Builds a service without workspace, transport or injected runner, relying on the field
     * defaults.
     */
    public ImageGenService() {
        this(null);
    }

    /** Generation result with the URL, local path, and key parameters */
    public static class GenResult {
        /**
         * On failure localPath is null and error holds a message; imageUrl is still kept when only
         * the download failed, so callers can fall back to the remote URL, while model and size
         * are null when the configuration check failed.
         */
        public final boolean success;
        public final String imageUrl;    // DashScope CDN URL
        public final String localPath;   // Downloaded local path
        public final String model;
        public final String size;
        public final String error;
        /** Lean provenance JSON ({request_id, actual_prompt, usage}) or null. */
        public final String provenanceJson;

        /**
         * The six-argument form leaves provenanceJson null.
         */
        public GenResult(boolean success, String imageUrl, String localPath,
                         String model, String size, String error) {
            this(success, imageUrl, localPath, model, size, error, null);
        }

        public GenResult(boolean success, String imageUrl, String localPath,
                         String model, String size, String error, String provenanceJson) {
            this.success = success;
            this.imageUrl = imageUrl;
            this.localPath = localPath;
            this.model = model;
            this.size = size;
            this.error = error;
            this.provenanceJson = provenanceJson;
        }
    }

    // ── model resolution ───────────────────────────────────────────────

    /**
     * Resolve the effective image-generation model at the use site. Any blank
     * value falls back to {@link #DEFAULT_T2I_MODEL}, and the retired model is
     * replaced by it; stored configs are never mutated.
     */
    static String resolveT2iModel(String configured) {
        // Example: null or "  " gives the default; "  custom-model " gives "custom-model"; the
        // retired id matches in any letter case once trimmed.
        if (isBlank(configured)) return DEFAULT_T2I_MODEL;
        String trimmed = configured.trim();
        // Retired model is swapped for the current default; other explicit models are kept as-is.
        if (RETIRED_IMAGE_MODEL.equalsIgnoreCase(trimmed)) {
            return DEFAULT_T2I_MODEL;
        }
        return trimmed;
    }

    /**
     * Resolve the effective image-edit model at the use site (see
     * {@link #resolveT2iModel}).
     */
    static String resolveEditModel(String configured) {
        // Same rules as resolveT2iModel, but with the edit default; the two defaults are separate
        // constants, so changing one leaves the other flow unaffected.
        if (isBlank(configured)) return DEFAULT_EDIT_MODEL;
        String trimmed = configured.trim();
        if (RETIRED_IMAGE_MODEL.equalsIgnoreCase(trimmed)) {
            return DEFAULT_EDIT_MODEL;
        }
        return trimmed;
    }

    // ── public API ─────────────────────────────────────────────────────

    /**
     * Generate an image from a text prompt, downloaded into the given session directory.
     * Synchronous models are called blocking; asynchronous models are polled until done.
     *
     * @param config config with apiKey, apiUrl, model and defaults
     * @param prompt image-generation prompt
     * @param negativePrompt negative prompt (empty = config default)
     * @param size image size/resolution (e.g. "2K", "1664*928")
     * @param sessionId session ID; non-empty = download into session dir
     * @return generation result
     */
    public GenResult generate(ImageGenConfig config, String prompt,
                              String negativePrompt, String size, String sessionId) {
        // Delegates with no progress listener and with prompt extension off.
        return generate(config, prompt, negativePrompt, size, sessionId, null, false);
    }

    /** 带进度回调的重载（promptExtend 默认 false）。 */
    public GenResult generate(ImageGenConfig config, String prompt,
                              String negativePrompt, String size, String sessionId,
                              Consumer<String> progress) {
        // Delegates with prompt extension off.
        return generate(config, prompt, negativePrompt, size, sessionId, progress, false);
    }

    /**
     * 生图入口（带进度回调与 promptExtend）。
     * promptExtend 为 true 时由 DashScope 自动扩写简短 prompt 再生成；
     * 经请求 parameters.prompt_extend 传入，同步与异步接口均携带。
     */
    public GenResult generate(ImageGenConfig config, String prompt,
                              String negativePrompt, String size, String sessionId,
                              Consumer<String> progress, boolean promptExtend) {
        // Runs the worker under the runner's "image.generate" operation with image modality. The
        // runner hands the worker its own progress consumer. A result counts as success only when
        // it is non-null with success set, and only PROGRESS-phase events reach the caller's
        // listener, which may be null.
        return modelOperations.runClassified(
                "image.generate",
                ModelOperationRunner.Modality.IMAGE,
                sdkProgress -> generateOwned(config, prompt, negativePrompt, size,
                        sessionId, sdkProgress, promptExtend),
                result -> result != null && result.success,
                event -> {
                    // Events of other phases are dropped here, so the caller sees only progress
                    // text.
                    if (event.phase() == ModelOperationRunner.Phase.PROGRESS
                            && progress != null) {
                        progress.accept(event.detail());
                    }
                });
    }

    /**
     * Returns a failure result instead of throwing, both for missing configuration and for any
     * exception from the HTTP flows; prompt must be non-null because its length is logged before
     * the try block.
     */
    private GenResult generateOwned(ImageGenConfig config, String prompt,
                                    String negativePrompt, String size, String sessionId,
                                    Consumer<String> progress, boolean promptExtend) {
        // Configuration counts as usable when there is an API key or the credit transport is
        // active; a null config always fails.
        if (config == null || (isBlank(config.getApiKey())
                && !(creditModelTransport != null && creditModelTransport.usesCredits()))) {
            return new GenResult(false, null, null, null, null,
                    "Image generation not configured: missing API key");
        }

        // Resolve the model at the use site. Never persist this onto the caller's config.
        String model = resolveT2iModel(config.getModel());
        // Size falls back from the argument to the config default, then to a fixed value; for
        // example, a blank size with no configured default sends "2368*1728".
        String resolvedSize = isBlank(size) ? config.getDefaultSize() : size;
        if (isBlank(resolvedSize)) resolvedSize = "2368*1728";
        // A blank negative prompt takes the config value; generateSync sends it only if it is
        // still non-blank afterwards.
        String resolvedNeg = isBlank(negativePrompt) ? config.getNegativePrompt() : negativePrompt;

        // Only the first 12 characters of the session id are logged.
        log.info("[ImageGen] Generating image: model={}, size={}, promptLength={}, session={}, promptExtend={}",
                model, resolvedSize, prompt.length(), sessionId != null ? sessionId.substring(0, Math.min(12, sessionId.length())) : "(none)",
                promptExtend);

        try {
            // deriveBase turns the configured URL into the prefix that every endpoint path below
            // is appended to.
            String base = deriveBase(config.getApiUrl());
            // Model names beginning with "wan" use the submit-and-poll API; every other model uses
            // the blocking endpoint.
            if (model.startsWith("wan")) {
                return generateAsync(base, config.getApiKey(), model, prompt,
                        resolvedNeg, resolvedSize, sessionId, progress, promptExtend);
            }
            return generateSync(base, config.getApiKey(), model, prompt,
                    resolvedNeg, resolvedSize, sessionId, progress, promptExtend);

        } catch (Exception e) {
            // Network, JSON and interruption errors all end here; model and size are kept in the
            // result for the caller's error reporting.
            log.error("[ImageGen] Generation failed", e);
            return new GenResult(false, null, null, model, resolvedSize, e.getMessage());
        }
    }

    // ── sync generation (synchronous models: qwen-image-3.0-*, etc.) ─────

    /** parameters={watermark:false, prompt_extend, size[, negative_prompt]}; prompt_extend auto-expands a brief prompt. */
    private GenResult generateSync(String base, String apiKey, String model,
                                    String prompt, String negativePrompt, String size,
                                    String sessionId, Consumer<String> progress,
                                    boolean promptExtend) throws Exception {
        String targetUrl = base + "/api/v1/services/aigc/multimodal-generation/generation";

        // The user-facing progress text goes out before the request, since the call blocks until
        // the image is ready.
        notifyProgress(progress, "正在生成图片（同步模型，通常约 30 秒，冷启动可能更久）…");

        // Builds input.messages = [{role:"user", content:[{text:prompt}]}]; LinkedHashMap keeps
        // the JSON keys in insertion order.
        Map<String, Object> textContent = new LinkedHashMap<>();
        textContent.put("text", prompt);

        Map<String, Object> userMsg = new LinkedHashMap<>();
        userMsg.put("role", "user");
        userMsg.put("content", java.util.Collections.singletonList(textContent));

        Map<String, Object> input = new LinkedHashMap<>();
        input.put("messages", java.util.Collections.singletonList(userMsg));

        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("watermark", false);
        // Sent on every request, whether true or false.
        parameters.put("prompt_extend", promptExtend);
        parameters.put("size", size);
        if (!isBlank(negativePrompt)) {
            parameters.put("negative_prompt", negativePrompt);
        }

        Map<String, Object> reqBody = new LinkedHashMap<>();
        reqBody.put("model", model);
        reqBody.put("input", input);
        reqBody.put("parameters", parameters);

        String jsonBody = objectMapper.writeValueAsString(reqBody);
        log.debug("[ImageGen] Sync request to {} (body {} chars)", targetUrl, jsonBody.length());

        // No async header is set, so this endpoint answers only once the image exists, within
        // READ_TIMEOUT.
        HttpURLConnection conn = openConnection(targetUrl, "POST", apiKey, null);
        // The body is written and the stream closed before getResponseCode, which is the call that
        // sends the request and waits.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
        }

        int code = conn.getResponseCode();
        // A non-200 response becomes a failure whose message carries the status and error body,
        // e.g. "HTTP 401: {...}".
        if (code != 200) {
            String err = readError(conn);
            log.warn("[ImageGen] DashScope sync returned {}: {}", code, err);
            return new GenResult(false, null, null, model, size,
                    "HTTP " + code + ": " + err);
        }

        String response = readAll(conn);
        JsonNode root = objectMapper.readTree(response);

        // DashScope error codes appear in the code field (e.g. InvalidApiKey / ServiceUnavailable)
        String errCode = root.path("code").asText("");
        // A 200 response can still carry an error; any non-empty code field fails the call with
        // "code: message".
        if (!errCode.isEmpty()) {
            String errMsg = root.path("message").asText("");
            return new GenResult(false, null, null, model, size, errCode + ": " + errMsg);
        }

        JsonNode choices = root.path("output").path("choices");
        if (!choices.isArray() || choices.isEmpty()) {
            return new GenResult(false, null, null, model, size, "No image in response");
        }
        // path() yields missing nodes instead of nulls, so a short or oddly shaped response ends
        // in an empty string and the blank check below rather than an exception.
        JsonNode imageNode = choices.get(0).path("message").path("content").path(0).path("image");
        String imageUrl = imageNode.asText("");
        if (isBlank(imageUrl)) {
            return new GenResult(false, null, null, model, size, "Empty image URL in response");
        }

        // Only the first 80 characters of the URL are logged.
        log.info("[ImageGen] Sync success, image URL: {}", imageUrl.substring(0, Math.min(80, imageUrl.length())));
        notifyProgress(progress, "生成完成，正在保存图片…");
        // The download step builds the final result and attaches provenance from this same
        // response; edited is false, so the file is saved as a generated image.
        return downloadImage(imageUrl, model, size, sessionId, false, imageProvenance(root));
    }

    // ── async generation (wan series, etc.) ──────

    /** Submit an async task with X-DashScope-Async: enable, then poll GET /api/v1/tasks/{id} until it finishes or times out. */
    private GenResult generateAsync(String base, String apiKey, String model,
                                    String prompt, String negativePrompt, String size,
                                    String sessionId, Consumer<String> progress,
                                    boolean promptExtend) throws Exception {
        // Step 1: submit the async task
        String targetUrl = base + "/api/v1/services/aigc/image-generation/generation";

        // Same message shape as the sync call; the parameters add n=1 and leave out
        // negative_prompt.
        Map<String, Object> textContent = new LinkedHashMap<>();
        textContent.put("text", prompt);

        Map<String, Object> userMsg = new LinkedHashMap<>();
        userMsg.put("role", "user");
        userMsg.put("content", java.util.Collections.singletonList(textContent));

        Map<String, Object> input = new LinkedHashMap<>();
        input.put("messages", java.util.Collections.singletonList(userMsg));

        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("n", 1);
        parameters.put("watermark", false);
        parameters.put("prompt_extend", promptExtend);
        parameters.put("size", size);

        Map<String, Object> reqBody = new LinkedHashMap<>();
        reqBody.put("model", model);
        reqBody.put("input", input);
        reqBody.put("parameters", parameters);

        String jsonBody = objectMapper.writeValueAsString(reqBody);

        // The "enable" value makes openConnection set X-DashScope-Async, so this POST returns a
        // task id instead of an image.
        HttpURLConnection conn = openConnection(targetUrl, "POST", apiKey, "enable");
        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
        }

        int code = conn.getResponseCode();
        if (code != 200) {
            String err = readError(conn);
            return new GenResult(false, null, null, model, size, "HTTP " + code + ": " + err);
        }

        String response = readAll(conn);
        JsonNode root = objectMapper.readTree(response);

        // DashScope errors come back in the code field as well; report directly when present
        String errCode = root.path("code").asText("");
        if (!errCode.isEmpty()) {
            String errMsg = root.path("message").asText("");
            return new GenResult(false, null, null, model, size, errCode + ": " + errMsg);
        }

        // The submit response carries output.task_id and an initial task_status; only the id is
        // needed for polling.
        String taskId = root.path("output").path("task_id").asText("");
        String taskStatus = root.path("output").path("task_status").asText("");

        log.info("[ImageGen] Async task created: id={}, status={}", taskId, taskStatus);

        if (isBlank(taskId)) {
            return new GenResult(false, null, null, model, size, "No task_id in response");
        }

        notifyProgress(progress, "生成任务已提交，排队中…");

        // Step 2: poll task status
        long startTime = System.currentTimeMillis();
        // The loop ends only by returning: a downloaded image, FAILED, success without an image,
        // or the deadline.
        while (true) {
            // elapsed is measured from after submission, so the 300 s budget covers queueing and
            // generation but not the submit call.
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed > ASYNC_MAX_WAIT) {
                return new GenResult(false, null, null, model, size,
                        "Async task timeout after " + (ASYNC_MAX_WAIT / 1000) + "s");
            }

            // Sleeping first gives the task time to progress, so the first poll comes at least 3 s
            // after submission.
            Thread.sleep(ASYNC_POLL_INTERVAL);

            String pollUrl = base + "/api/v1/tasks/" + taskId;

            HttpURLConnection pollConn = openConnection(pollUrl, "GET", apiKey, null);

            int pollCode = pollConn.getResponseCode();
            // A non-200 poll is logged and retried; only the overall deadline stops repeated poll
            // failures.
            if (pollCode != 200) {
                log.warn("[ImageGen] Poll HTTP {} for task {}", pollCode, taskId);
                continue;
            }

            String pollResponse = readAll(pollConn);
            JsonNode pollRoot = objectMapper.readTree(pollResponse);
            String status = pollRoot.path("output").path("task_status").asText("");

            log.debug("[ImageGen] Task {} status: {} ({}s elapsed)", taskId, status, elapsed / 1000);

            // A finished task carries its image under the same choices path as the sync response.
            if ("SUCCEEDED".equals(status)) {
                JsonNode results = pollRoot.path("output").path("choices");
                if (results.isArray() && !results.isEmpty()) {
                    String imageUrl = results.get(0).path("message").path("content").path(0).path("image").asText("");
                    if (isBlank(imageUrl)) {
                        return new GenResult(false, null, null, model, size, "Task succeeded but empty image URL");
                    }
                    log.info("[ImageGen] Async task succeeded after {}s, image URL: {}",
                            elapsed / 1000, imageUrl.substring(0, Math.min(80, imageUrl.length())));
                    notifyProgress(progress, "生成完成，正在保存图片…");
                    return downloadImage(imageUrl, model, size, sessionId, false,
                            imageProvenance(pollRoot));
                }
                return new GenResult(false, null, null, model, size, "Task succeeded but no image");
            }

            // Task failed
            if ("FAILED".equals(status)) {
                // Failure details sit under output, unlike submit errors, which are at the top
                // level; the message reads e.g. "Task failed: X: Y".
                String failCode = pollRoot.path("output").path("code").asText("");
                String failMsg = pollRoot.path("output").path("message").asText("");
                return new GenResult(false, null, null, model, size,
                        "Task failed: " + failCode + ": " + failMsg);
            }

            // Any other status, including an empty one, reports the seconds waited and polls
            // again; e.g. after 9 s the text shows "9s".
            notifyProgress(progress, "图片生成中…（已等待 " + (elapsed / 1000) + "s）");
            // RUNNING / PENDING / QUEUED — keep polling
        }
    }

    // ── image editing (qwen-image-edit series, wan edit series, etc.) ────

    /**
     * 以当前会话内 IM 上传/已生成的图片为基底，按指令做图生图编辑。
     * @param imagePath 会话内相对路径（如 <code>im/.../1.png</code>）
     * @param instruction 修改指令（如「把背景换成迪士尼地图」）
     */
    public GenResult editImage(ImageGenConfig config, String imagePath, String instruction,
                               String size, String sessionId, Consumer<String> progress) {
        // Same wrapping as generate, under the "image.edit" operation name.
        return modelOperations.runClassified(
                "image.edit",
                ModelOperationRunner.Modality.IMAGE,
                sdkProgress -> editImageOwned(config, imagePath, instruction, size,
                        sessionId, sdkProgress),
                result -> result != null && result.success,
                event -> {
                    if (event.phase() == ModelOperationRunner.Phase.PROGRESS && progress != null) {
                        progress.accept(event.detail());
                    }
                });
    }

    /**
     * Unlike generation, editing also needs the workspace, since the source image is read from the
     * session; each missing piece yields its own failure message.
     */
    private GenResult editImageOwned(ImageGenConfig config, String imagePath, String instruction,
                                     String size, String sessionId,
                                     Consumer<String> progress) {
        if (config == null || (isBlank(config.getApiKey())
                && !(creditModelTransport != null && creditModelTransport.usesCredits()))) {
            return new GenResult(false, null, null, null, null,
                    "Image generation not configured: missing API key");
        }
        if (workspaceService == null) {
            return new GenResult(false, null, null, null, null,
                    "Workspace not available for image editing");
        }
        if (isBlank(imagePath) || isBlank(instruction)) {
            return new GenResult(false, null, null, null, null,
                    "imagePath and instruction are required");
        }

        // Resolve the model at the use site (retired pro ids are upgraded here too).
        String model = resolveEditModel(config.getEditModel());
        // A blank size becomes null, so buildEditRequest leaves it out of parameters entirely.
        String resolvedSize = isBlank(size) ? null : size;
        log.info("[ImageGen] Editing image: model={}, path={}, instructionLength={}, session={}",
                model, imagePath, instruction.length(),
                sessionId != null ? sessionId.substring(0, Math.min(12, sessionId.length())) : "(none)");

        try {
            // imagePath is relative to the session and read through the workspace; null means the
            // file was not found.
            byte[] imageBytes = workspaceService.readSessionFileBytes(imagePath);
            if (imageBytes == null) {
                return new GenResult(false, null, null, model, resolvedSize,
                        "Image not found: " + imagePath);
            }
            // Inlines the image as a data URL, e.g. "a/1.webp" gives "data:image/webp;base64,"
            // followed by the encoded bytes; the file is held in memory twice, as bytes and as
            // Base64 text.
            String dataUrl = "data:" + mimeByExtension(imagePath) + ";base64,"
                    + Base64.getEncoder().encodeToString(imageBytes);

            String base = deriveBase(config.getApiUrl());
            // Same model-name routing as generation.
            if (model.startsWith("wan")) {
                return editAsync(base, config.getApiKey(), model, dataUrl, instruction,
                        resolvedSize, sessionId, progress);
            }
            return editSync(base, config.getApiKey(), model, dataUrl, instruction,
                    resolvedSize, sessionId, progress);

        } catch (Exception e) {
            log.error("[ImageGen] Edit failed", e);
            return new GenResult(false, null, null, model, resolvedSize, e.getMessage());
        }
    }

    /** 同步编辑：content = [{"image": "data:image/...;base64,..."}, {"text": "指令"}]。 */
    private GenResult editSync(String base, String apiKey, String model, String imageDataUrl,
                               String instruction, String size, String sessionId,
                               Consumer<String> progress) throws Exception {
        // Edits go to the same blocking endpoint as sync generation; only the content array
        // differs.
        String targetUrl = base + "/api/v1/services/aigc/multimodal-generation/generation";
        notifyProgress(progress, "正在编辑图片（同步模型，通常约 30 秒）…");

        Map<String, Object> reqBody = buildEditRequest(model, imageDataUrl, instruction, size, false);
        String jsonBody = objectMapper.writeValueAsString(reqBody);

        HttpURLConnection conn = openConnection(targetUrl, "POST", apiKey, null);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        if (code != 200) {
            return new GenResult(false, null, null, model, size,
                    "HTTP " + code + ": " + readError(conn));
        }
        JsonNode root = objectMapper.readTree(readAll(conn));
        String errCode = root.path("code").asText("");
        if (!errCode.isEmpty()) {
            return new GenResult(false, null, null, model, size,
                    errCode + ": " + root.path("message").asText(""));
        }
        // path(0) on choices tolerates a missing or empty array, ending in an empty URL rather
        // than an exception.
        String imageUrl = root.path("output").path("choices").path(0)
                .path("message").path("content").path(0).path("image").asText("");
        if (isBlank(imageUrl)) {
            return new GenResult(false, null, null, model, size, "No edited image in response");
        }
        notifyProgress(progress, "编辑完成，正在保存图片…");
        // edited=true sends the file to the edit-specific storage with an "img-edit-" file name.
        return downloadImage(imageUrl, model, size, sessionId, true,
                imageProvenance(root));
    }

    /** 异步编辑：image-generation 接口带结构化 content + X-DashScope-Async 头，其余轮询同文生图。 */
    private GenResult editAsync(String base, String apiKey, String model, String imageDataUrl,
                                String instruction, String size, String sessionId,
                                Consumer<String> progress) throws Exception {
        String targetUrl = base + "/api/v1/services/aigc/image-generation/generation";
        Map<String, Object> reqBody = buildEditRequest(model, imageDataUrl, instruction, size, true);
        String jsonBody = objectMapper.writeValueAsString(reqBody);

        HttpURLConnection conn = openConnection(targetUrl, "POST", apiKey, "enable");
        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        if (code != 200) {
            return new GenResult(false, null, null, model, size,
                    "HTTP " + code + ": " + readError(conn));
        }
        JsonNode root = objectMapper.readTree(readAll(conn));
        String errCode = root.path("code").asText("");
        if (!errCode.isEmpty()) {
            return new GenResult(false, null, null, model, size,
                    errCode + ": " + root.path("message").asText(""));
        }
        String taskId = root.path("output").path("task_id").asText("");
        if (isBlank(taskId)) {
            return new GenResult(false, null, null, model, size, "No task_id in response");
        }
        notifyProgress(progress, "编辑任务已提交，排队中…");

        long startTime = System.currentTimeMillis();
        // Same polling rules as generateAsync: check the deadline, sleep 3 s, retry on non-200,
        // stop on SUCCEEDED or FAILED.
        while (true) {
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed > ASYNC_MAX_WAIT) {
                return new GenResult(false, null, null, model, size,
                        "Async edit timeout after " + (ASYNC_MAX_WAIT / 1000) + "s");
            }
            Thread.sleep(ASYNC_POLL_INTERVAL);

            HttpURLConnection pollConn = openConnection(base + "/api/v1/tasks/" + taskId, "GET", apiKey, null);
            // Non-200 polls are skipped without logging, unlike generateAsync.
            if (pollConn.getResponseCode() != 200) continue;

            JsonNode pollRoot = objectMapper.readTree(readAll(pollConn));
            String status = pollRoot.path("output").path("task_status").asText("");
            if ("SUCCEEDED".equals(status)) {
                String imageUrl = pollRoot.path("output").path("choices").path(0)
                        .path("message").path("content").path(0).path("image").asText("");
                if (isBlank(imageUrl)) {
                    return new GenResult(false, null, null, model, size,
                            "Task succeeded but empty image URL");
                }
                notifyProgress(progress, "编辑完成，正在保存图片…");
                return downloadImage(imageUrl, model, size, sessionId, true,
                        imageProvenance(pollRoot));
            }
            if ("FAILED".equals(status)) {
                return new GenResult(false, null, null, model, size,
                        "Task failed: " + pollRoot.path("output").path("code").asText("")
                                + ": " + pollRoot.path("output").path("message").asText(""));
            }
            // Any other status reports the wait in seconds and polls again.
            notifyProgress(progress, "图片编辑中…（已等待 " + (elapsed / 1000) + "s）");
        }
    }

    /** 构建编辑请求体：content 为 [{"image": dataUrl}, {"text": instruction}] 结构化数组。 */
    private Map<String, Object> buildEditRequest(String model, String imageDataUrl,
                                                 String instruction, String size, boolean async) {
        // content is [image, text] in that order; List.of gives an immutable list, which is only
        // serialized.
        Map<String, Object> imageContent = new LinkedHashMap<>();
        imageContent.put("image", imageDataUrl);
        Map<String, Object> textContent = new LinkedHashMap<>();
        textContent.put("text", instruction);

        Map<String, Object> userMsg = new LinkedHashMap<>();
        userMsg.put("role", "user");
        userMsg.put("content", java.util.List.of(imageContent, textContent));

        Map<String, Object> input = new LinkedHashMap<>();
        input.put("messages", java.util.Collections.singletonList(userMsg));

        Map<String, Object> parameters = new LinkedHashMap<>();
        // n=1 asks for a single image; size is added only when given and is omitted otherwise.
        parameters.put("n", 1);
        parameters.put("watermark", false);
        if (!isBlank(size)) parameters.put("size", size);

        Map<String, Object> reqBody = new LinkedHashMap<>();
        reqBody.put("model", model);
        reqBody.put("input", input);
        reqBody.put("parameters", parameters);
        return reqBody;
    }

    /**
     * Chooses the MIME type from the file extension only, ignoring case; e.g. "x/Photo.JPG" gives
     * "image/jpeg", and any unknown or missing extension gives "image/png". path must be non-null.
     */
    private static String mimeByExtension(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".bmp")) return "image/bmp";
        if (p.endsWith(".gif")) return "image/gif";
        return "image/png";
    }

    // ── multimodal generation with reference images ──

    /**
     * 多模态参考图生成 — 以会话内参考图作为 {"image": dataUrl} content 数组条目放入 input.messages，
     * 下载生成图字节返回给调用方。
     * refPaths 为会话内相对路径（与 image_edit 同）；至多取前 3 张。返回生成图原始字节。
     */
    public byte[] generateWithRefs(ImageGenConfig config, String prompt, List<String> refPaths,
                                   String size) throws Exception {
        // Drops the provenance and returns only the image bytes; failures surface as exceptions.
        return generateWithRefsDetailed(config, prompt, refPaths, size).bytes();
    }

    /** generateWithRefs 结果：生成图字节 + DashScope 溯源 JSON（可空）。 */
    public record RefGenResult(byte[] bytes, String provenanceJson) {}

    /**
     * generateWithRefs 的富结果版本：除图片字节外一并透出 DashScope 响应的溯源
     * （request_id/actual_prompt/usage）。
     * 失败抛出异常（与 generateWithRefs 一致）。
     */
    public RefGenResult generateWithRefsDetailed(ImageGenConfig config, String prompt,
                                                 List<String> refPaths, String size)
            throws Exception {
        // Uses the runner's plain run, which takes no success predicate; the worker's checked
        // exceptions pass through the lambda unwrapped via rethrowUnchecked.
        return modelOperations.run("image.generate-with-references", ModelOperationRunner.Modality.IMAGE,
                progress -> {
                    try {
                        return generateWithRefsDetailedOwned(config, prompt, refPaths, size);
                    } catch (Throwable failure) {
                        // rethrowUnchecked never returns normally; the throw keyword here only
                        // satisfies the compiler's need for a value.
                        throw rethrowUnchecked(failure);
                    }
                });
    }

    /**
     * Throws IllegalStateException for configuration or API failures and IllegalArgumentException
     * for bad input or a missing reference image; the model comes from the text-to-image setting,
     * not the edit one.
     */
    private RefGenResult generateWithRefsDetailedOwned(ImageGenConfig config, String prompt,
                                                       List<String> refPaths, String size)
            throws Exception {
        if (config == null || (isBlank(config.getApiKey())
                && !(creditModelTransport != null && creditModelTransport.usesCredits()))) {
            throw new IllegalStateException("Image generation not configured: missing API key");
        }
        if (workspaceService == null) {
            throw new IllegalStateException("Workspace not available");
        }
        if (isBlank(prompt)) {
            throw new IllegalArgumentException("prompt is required");
        }
        String model = resolveT2iModel(config.getModel());

        // 模型允许的最大参考图张数
        final int MAX_REF_IMAGES = 3;

        // content = [{image: dataUrl}*n (n ≤ 3), {text: prompt}]
        List<Map<String, Object>> content = new java.util.ArrayList<>();
        // added counts the images actually attached, and blank paths are skipped without counting;
        // e.g. [a, "", b, c, d] attaches a, b and c, then logs a warning and stops at d.
        int added = 0;
        if (refPaths != null) {
            for (String path : refPaths) {
                if (isBlank(path)) continue;
                if (added >= MAX_REF_IMAGES) {
                    log.warn("[ImageGen] refPaths={} 超过模型上限 {}, 截断为前 {} 张",
                            refPaths.size(), MAX_REF_IMAGES, MAX_REF_IMAGES);
                    break;
                }
                // A missing reference aborts the whole call instead of being skipped.
                byte[] bytes = workspaceService.readSessionFileBytes(path);
                if (bytes == null) {
                    throw new IllegalArgumentException("Reference image not found: " + path);
                }
                String dataUrl = "data:" + mimeByExtension(path) + ";base64,"
                        + Base64.getEncoder().encodeToString(bytes);
                Map<String, Object> img = new LinkedHashMap<>();
                img.put("image", dataUrl);
                content.add(img);
                added++;
            }
        }
        // The prompt text goes last, after all reference images; with no usable references,
        // content holds the text alone.
        Map<String, Object> textContent = new LinkedHashMap<>();
        textContent.put("text", prompt);
        content.add(textContent);

        Map<String, Object> userMsg = new LinkedHashMap<>();
        userMsg.put("role", "user");
        userMsg.put("content", content);

        Map<String, Object> input = new LinkedHashMap<>();
        input.put("messages", java.util.Collections.singletonList(userMsg));

        // n=1 只返回一张图；配置了非负 seed 时一并传入以便复现。
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("n", 1);
        parameters.put("watermark", false);
        if (!isBlank(size)) parameters.put("size", size);
        // The seed is sent only when configured and non-negative, e.g. 0 is sent, while −1 and
        // null are not.
        if (config.getSeed() != null && config.getSeed() >= 0) {
            parameters.put("seed", config.getSeed());
        }
        // Unlike generate, the negative prompt here always comes from the config.
        if (!isBlank(config.getNegativePrompt())) parameters.put("negative_prompt", config.getNegativePrompt());

        Map<String, Object> reqBody = new LinkedHashMap<>();
        reqBody.put("model", model);
        reqBody.put("input", input);
        reqBody.put("parameters", parameters);

        String base = deriveBase(config.getApiUrl());
        String targetUrl = base + "/api/v1/services/aigc/multimodal-generation/generation";
        // Always uses the blocking endpoint, whatever the model name; this flow has no async path.
        HttpURLConnection conn = openConnection(targetUrl, "POST", config.getApiKey(), null);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(objectMapper.writeValueAsString(reqBody).getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection keeps the status after the first getResponseCode, so reading it again
        // for the message is cheap.
        if (conn.getResponseCode() != 200) {
            throw new IllegalStateException("HTTP " + conn.getResponseCode() + ": " + readError(conn));
        }
        JsonNode root = objectMapper.readTree(readAll(conn));
        String errCode = root.path("code").asText("");
        if (!errCode.isEmpty()) {
            throw new IllegalStateException(errCode + ": " + root.path("message").asText(""));
        }
        // 溯源：取下响应的溯源字段，与下载的图片字节一并返回。
        String provenanceJson = imageProvenance(root);
        String imageUrl = root.path("output").path("choices").path(0)
                .path("message").path("content").path(0).path("image").asText("");
        if (isBlank(imageUrl)) {
            throw new IllegalStateException("No image in response");
        }
        // The image is returned as bytes only and is never saved to the workspace.
        return new RefGenResult(downloadRawBytes(imageUrl), provenanceJson);
    }

    /** 下载图片 URL 字节（不落盘、不入会话）— generateWithRefsDetailed 的轻量下载。 */
    public byte[] downloadRawBytes(String url) throws Exception {
        // URI.create parses the string first, so a malformed URL throws IllegalArgumentException
        // before any connection is made.
        java.net.URL u = java.net.URI.create(url).toURL();
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        // Timeouts are 15 s to connect and 120 s to read, twice the read limit used by
        // downloadImage.
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(120_000);
        // On a non-200 status the error body is read and the connection closed before throwing
        // with that status.
        if (conn.getResponseCode() != 200) {
            int code = conn.getResponseCode();
            DashScopeHttp.readError(conn);
            conn.disconnect();
            throw new IllegalStateException("Download failed: HTTP " + code);
        }
        // Reads the whole body under the 64 MiB limit.
        return DashScopeHttp.downloadBytes(conn, MAX_IMAGE_DOWNLOAD_BYTES);
    }

    /**
     * 溯源精简：只留可追溯字段 {@code request_id / actual_prompt / usage}，不保留整份 DashScope 响应。
     * <p>
     * {@code actual_prompt}（{@code prompt_extend} 扩写后的实际生图 prompt）先取
     * {@code output.actual_prompt}，为空再取 {@code output.choices[0].message.content[]} 中首个非空
     * {@code {"text":...}} 块。未取到任何字段则返回 null。
     */
    private String imageProvenance(JsonNode root) {
        // Returns null for a null root, when none of the three fields is found, or when
        // serialization fails, so callers can store the value directly.
        if (root == null) return null;
        try {
            Map<String, Object> m = new LinkedHashMap<>();
            JsonNode output = root.path("output");
            String requestId = root.path("request_id").asText("");
            if (!requestId.isBlank()) m.put("request_id", requestId);
            JsonNode usage = root.path("usage");
            // usage is kept as a JSON node and written out nested, and only when it is a non-empty
            // object or array.
            if (usage != null && !usage.isMissingNode() && !usage.isNull() && !usage.isEmpty()) {
                m.put("usage", usage);
            }
            // 先取 output.actual_prompt，为空再从 content[] 的 text 块里找扩写后的 prompt。
            String actualPrompt = output.path("actual_prompt").asText("");
            // Falls back to the first non-blank text entry in content; e.g. content
            // [{image:...},{text:"a cat"}] yields "a cat".
            if (actualPrompt.isBlank()) {
                JsonNode content = output.path("choices").path(0).path("message").path("content");
                if (content.isArray()) {
                    for (JsonNode c : content) {
                        String t = c.path("text").asText("");
                        if (!t.isBlank()) { actualPrompt = t; break; }
                    }
                }
            }
            if (!actualPrompt.isBlank()) m.put("actual_prompt", actualPrompt);
            // Example: a response with request_id "r1" and nothing else gives {"request_id":"r1"}.
            return m.isEmpty() ? null : objectMapper.writeValueAsString(m);
        } catch (Exception e) {
            return null;
        }
    }

    // ── image download ──────────────────────────────────────────────────

    private GenResult downloadImage(String imageUrl, String model, String size, String sessionId) {
        // Overload with edited false and no provenance.
        return downloadImage(imageUrl, model, size, sessionId, false, null);
    }

    /**
     * Overload without provenance.
     */
    private GenResult downloadImage(String imageUrl, String model, String size, String sessionId,
                                    boolean edited) {
        return downloadImage(imageUrl, model, size, sessionId, edited, null);
    }

    /**
     * 下载生成/编辑后的图片。
     * 有 sessionId → 保存到会话目录；无 sessionId 的编辑产物 → 多模态产物目录；其余 → 临时目录。
     * @param edited true=编辑产物
     */
    private GenResult downloadImage(String imageUrl, String model, String size, String sessionId,
                                    boolean edited, String provenanceJson) {
        // Any exception during download or storage becomes a failure result that still carries
        // imageUrl.
        try {
            // 文件名：img-[edit-]<safeModel>-<ts>.<ext>，ext 按下载字节的魔数嗅探。
            String timestamp = String.valueOf(java.time.Instant.now().toEpochMilli());
            // Slashes and dots are replaced so the model id fits in a file name without adding a
            // false extension; e.g. model "a.b/c" for an edit gives the prefix "img-edit-a_b_c-"
            // plus the millisecond timestamp.
            String safeModel = model.replace("/", "_").replace(".", "_");
            String fileNamePrefix = (edited ? "img-edit-" : "img-") + safeModel + "-" + timestamp;

            // 从 CDN 下载图片（带大小上限，防异常超大响应打爆内存）
            java.net.URL url = java.net.URI.create(imageUrl).toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(60_000);

            if (conn.getResponseCode() != 200) {
                int code = conn.getResponseCode();
                DashScopeHttp.readError(conn);
                conn.disconnect();
                return new GenResult(false, imageUrl, null, model, size,
                        "Download failed: HTTP " + code);
            }

            // The bytes are fully in memory before saving; the extension comes from those bytes,
            // not from the URL.
            byte[] imageBytes = DashScopeHttp.downloadBytes(conn, MAX_IMAGE_DOWNLOAD_BYTES);
            String fileName = fileNamePrefix + "." + sniffImageExt(imageBytes);
            String localPath;

            // With a non-blank session and a workspace, the file goes to the session folder,
            // edited or not; an edit without a session goes to the multimodal artifact folder;
            // every other case, including any call with no workspace, writes to a subfolder of
            // java.io.tmpdir.
            if (sessionId != null && !sessionId.isBlank() && workspaceService != null) {
                // 有会话 → 存到会话目录（编辑产物走专用写入）
                localPath = edited
                        ? workspaceService.saveEditedImageToSession(sessionId, imageBytes, fileName)
                        : workspaceService.saveImageToSession(sessionId, imageBytes, fileName);
                log.info("[ImageGen] Image saved to session: {} ({} bytes)", localPath, imageBytes.length);
            } else if (workspaceService != null && edited) {
                // 无会话的编辑产物 → 写入多模态产物目录
                localPath = workspaceService.saveMultimodalArtifact(imageBytes, fileName);
                log.info("[ImageGen] Edited image saved to multimodal dir: {} ({} bytes)", localPath, imageBytes.length);
            } else {
                // 无会话/文件名分配者 → 保存到临时目录
                Path dirPath = Paths.get(System.getProperty("java.io.tmpdir"), "maxquery-images");
                // Creates the folder on first use and does nothing when it already exists.
                Files.createDirectories(dirPath);
                Path filePath = dirPath.resolve(fileName);
                // Files.write replaces an existing file of the same name.
                Files.write(filePath, imageBytes);
                localPath = filePath.toString();
                log.info("[ImageGen] Image saved to temp dir: {} ({} bytes)", localPath, imageBytes.length);
            }

            // Only this path yields success, and only it attaches the provenance.
            return new GenResult(true, imageUrl, localPath, model, size, null, provenanceJson);

        } catch (Exception e) {
            log.error("[ImageGen] Failed to download image from {}", imageUrl, e);
            return new GenResult(false, imageUrl, null, model, size,
                    "Download error: " + e.getMessage());
        }
    }

    // ── HTTP helper ────────────────────────────────────────────────────

    private HttpURLConnection openConnection(String urlStr, String method,
                                             String apiKey, String asyncHeader) throws Exception {
        // Credit mode: route through the injected transport; request method, timeouts
        // and async header are set here.
        if (creditModelTransport != null && creditModelTransport.usesCredits()) {
            // The transport opens the connection, but the method, doOutput, timeouts and async
            // header are still set here; the API key is not used on this path.
            HttpURLConnection conn = creditModelTransport.open(urlStr, method);
            conn.setRequestMethod(method);
            conn.setDoOutput(true);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            if (asyncHeader != null) {
                conn.setRequestProperty("X-DashScope-Async", asyncHeader);
            }
            return conn;
        }

        // Key mode: DashScopeHttp opens the connection with the key, the async header when
        // non-null, and the same timeouts.
        return DashScopeHttp.openConnection(
                urlStr, method, apiKey, asyncHeader, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    private String readAll(HttpURLConnection conn) throws Exception {
        return DashScopeHttp.readAll(conn);
    }

    /**
     * Used only to build error messages; unlike readAll, it declares no checked exception.
     */
    private String readError(HttpURLConnection conn) {
        return DashScopeHttp.readError(conn);
    }

    /** 按下载字节的魔数嗅探图片扩展名（PNG/JPEG/GIF/BMP/WebP；嗅不出回落 png）。 */
    static String sniffImageExt(byte[] b) {
        // Fewer than 4 bytes, including null or empty input, gives "png".
        if (b == null || b.length < 4) return "png";
        // Java bytes are signed, so values above 0x7F are masked with 0xFF before comparing; e.g.
        // a first byte of 0x89 reads as −119 without the mask.
        if ((b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        if ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return "jpg";          // JPEG
        if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return "gif"; // GIF87a/89a
        if (b[0] == 'B' && b[1] == 'M') return "bmp";
        // WebP needs 12 bytes: "RIFF" at 0–3 and "WEBP" at 8–11, with bytes 4–7 not checked.
        if (b.length >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "webp";
        // Unrecognized data falls back to "png", matching the fallback in mimeByExtension.
        return "png";
    }

    /**
     * Swallows exceptions thrown by the listener, so a failing progress callback cannot abort a
     * running generation; a null listener is skipped.
     */
    private static void notifyProgress(Consumer<String> progress, String message) {
        if (progress != null) {
            try { progress.accept(message); } catch (Exception ignored) {}
        }
    }

    /**
     * Package-private wrapper around DashScopeHttp.deriveBase.
     */
    static String deriveBase(String apiUrl) {
        return DashScopeHttp.deriveBase(apiUrl);
    }

    /**
     * Treats null and whitespace-only strings alike, e.g. " \t" is blank.
     */
    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * Generic throws trick: at the call site T is inferred as RuntimeException, so the compiler
     * requires no handling, yet the cast is erased and the actual Throwable, checked or not, is
     * thrown unchanged at runtime.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(
            Throwable thrown) throws T {
        throw (T) thrown;
    }
}
