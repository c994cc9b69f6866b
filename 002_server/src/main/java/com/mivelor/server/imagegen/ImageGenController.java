/*
 * Exposes HTTP endpoints for image generation settings, image generation and editing, asynchronous
 * video generation, importing uploaded images and serving saved media files. Each generation
 * request reads the most recent stored configuration from the config service and passes it,
 * together with request fields, to the image or video service. The result fields are then copied
 * into an ordered map wrapped in ApiResponse. Video work takes two steps: a submit endpoint
 * returns a task id, and the client polls the status endpoint with that id. The video, workspace
 * and media-metadata services are optional, so each endpoint that needs one checks it for null
 * first and answers with 400 or 404.
 */
package com.mivelor.server.imagegen;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.service.CreditModelTransport;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/image-gen")
public class ImageGenController {

    /**
     * Used only by the import endpoint to record failures with their stack trace.
     */
    private static final Logger log = LoggerFactory.getLogger(ImageGenController.class);

    /**
     * Injected by field rather than through the constructor. Every use null-checks it, and a null
     * transport is treated as credits being off.
     */
    @Autowired
    private CreditModelTransport creditModelTransport;

    /**
     * Fallback API base URL, used when no config is stored and when a save request omits apiUrl or
     * sends it empty.
     */
    private static final String DEFAULT_API_URL = "https://dashscope.aliyuncs.com/api/v1";

    /**
     * Source of the latest stored config. Every generation, edit, video and status call re-reads
     * it, so a saved change applies to the next request without a restart.
     */
    private final ImageGenConfigService configService;
    private final ImageGenService imageGenService;
    private final VideoGenService videoGenService;
    private final WorkspaceService workspaceService;
    private final MediaMetaService mediaMetaService;

    /**
     * Only the config and image services are required. The other three may be injected as null
     * when no bean exists, and the endpoints that use them guard against that.
     */
    public ImageGenController(ImageGenConfigService configService, ImageGenService imageGenService,
                              @Autowired(required = false) VideoGenService videoGenService,
                              @Autowired(required = false) WorkspaceService workspaceService,
                              @Autowired(required = false) MediaMetaService mediaMetaService) {
        this.configService = configService;
        this.imageGenService = imageGenService;
        this.videoGenService = videoGenService;
        this.workspaceService = workspaceService;
        this.mediaMetaService = mediaMetaService;
    }

    // ─── Config ────────────────────────────────────────────────────────────────

    @GetMapping("/config")
    public ResponseEntity<ApiResponse<Map<String, Object>>> getConfig() {
        // A null result means nothing has been saved yet. In that case the built-in defaults below
        // are returned with enabled set to false.
        ImageGenConfig config = configService.getLatest();
        Map<String, Object> dto = new LinkedHashMap<>();
        if (config == null) {
            dto.put("apiUrl", DEFAULT_API_URL);
            // The key itself is never sent back, in either branch. Clients learn only whether one
            // exists through apiKeyPresent.
            dto.put("apiKey", "");
            dto.put("apiKeyPresent", false);
            dto.put("model", "qwen-image-3.0-pro");
            dto.put("editModel", "qwen-image-3.0-pro");
            dto.put("videoModel", "wan2.7-i2v");
            dto.put("videoEditModel", "wan3.0-video");
            dto.put("defaultSize", "2368*1728");
            dto.put("style", "");
            // Default negative prompt for an unsaved config. Note that saveConfig falls back to an
            // empty string instead, so the two defaults differ.
            dto.put("negativePrompt", "低分辨率，低画质，模糊，扭曲，文字错误，乱码，构图混乱");
            dto.put("enabled", false);
        } else {
            dto.put("apiUrl", config.getApiUrl());
            dto.put("apiKey", "");
            // A whitespace-only key counts as absent, matching the isBlank checks the generation
            // endpoints use.
            dto.put("apiKeyPresent", config.getApiKey() != null && !config.getApiKey().isBlank());
            // Image model names go through the service's resolve helpers. The video model is only
            // null-defaulted here, while the video edit model is resolved by VideoGenService.
            dto.put("model", ImageGenService.resolveT2iModel(config.getModel()));
            dto.put("editModel", ImageGenService.resolveEditModel(config.getEditModel()));
            dto.put("videoModel", config.getVideoModel() != null ? config.getVideoModel() : "wan2.7-i2v");
            dto.put("videoEditModel", VideoGenService.resolveVideoEditModel(config.getVideoEditModel()));
            dto.put("defaultSize", config.getDefaultSize());
            dto.put("style", config.getStyle());
            dto.put("negativePrompt", config.getNegativePrompt());
            dto.put("enabled", config.isEnabled());
        }
        // Expose credit model state
        dto.put("useCredits", creditModelTransport != null && creditModelTransport.usesCredits());
        return ResponseEntity.ok(ApiResponse.ok(dto));
    }

    /**
     * Builds a complete new config from the body instead of patching the stored one. Any field the
     * body omits falls back to its default, not to the previously saved value; the API key is the
     * one exception.
     */
    @PutMapping("/config")
    public ResponseEntity<ApiResponse<Map<String, Object>>> saveConfig(
            @RequestBody Map<String, Object> body) {

        ImageGenConfig config = new ImageGenConfig();
        // str treats null and the empty string alike. A value of "   " is kept as is, because only
        // exact emptiness triggers the fallback.
        config.setApiUrl(str(body.get("apiUrl"), DEFAULT_API_URL));

        // Keep existing key when frontend returns only the masked or blank value
        String apiKey = str(body.get("apiKey"), "");
        // The comparison trims first, so the masked placeholder still matches when it is sent with
        // surrounding spaces.
        if (apiKey.isBlank() || "••••••••".equals(apiKey.trim())) {
            ImageGenConfig existing = configService.getLatest();
            if (existing != null && existing.getApiKey() != null) {
                // If nothing is stored yet, a blank or masked key is saved unchanged.
                apiKey = existing.getApiKey();
            }
        }
        config.setApiKey(apiKey);

        config.setModel(str(body.get("model"), "qwen-image-3.0-pro"));
        config.setEditModel(str(body.get("editModel"), "qwen-image-3.0-pro"));
        config.setVideoModel(str(body.get("videoModel"), "wan2.7-i2v"));
        config.setVideoEditModel(str(body.get("videoEditModel"), "wan3.0-video"));
        config.setDefaultSize(str(body.get("defaultSize"), "2368*1728"));
        config.setStyle(str(body.get("style"), ""));
        config.setNegativePrompt(str(body.get("negativePrompt"), ""));
        // Only a JSON boolean true enables the config. A string "true" or a number 1 leaves it
        // disabled.
        config.setEnabled(Boolean.TRUE.equals(body.get("enabled")));

        configService.save(config);
        // Re-reads through getConfig so the response shows the stored state, with the key masked
        // and the model names resolved.
        return getConfig();
    }

    // ─── Generate ──────────────────────────────────────────────────────────────

    @PostMapping("/generate")
    public ResponseEntity<ApiResponse<Map<String, Object>>> generate(
            @RequestBody Map<String, Object> request) {

        ImageGenConfig config = configService.getLatest();
        // Rejects the request when no config exists, or when the key is blank and credit mode is
        // off. A blank key is therefore accepted whenever the transport reports credits in use.
        if (config == null || (isBlank(config.getApiKey()) && !(creditModelTransport != null && creditModelTransport.usesCredits()))) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("success", false);
            err.put("error", "Image generation not configured. Please set API key in Settings > Image Generation.");
            // The error still goes through ApiResponse.ok. Failure shows up as the 400 status plus
            // success=false inside the payload.
            return ResponseEntity.badRequest().body(ApiResponse.ok(err));
        }

        String prompt = str(request.get("prompt"), "");
        if (isBlank(prompt)) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("success", false);
            err.put("error", "Prompt is required");
            return ResponseEntity.badRequest().body(ApiResponse.ok(err));
        }

        // Request values override the stored negative prompt and default size. An absent or empty
        // request value uses the config's value.
        String negativePrompt = str(request.get("negativePrompt"), config.getNegativePrompt());
        String size = str(request.get("size"), config.getDefaultSize());
        // A null session id is passed on as is. How the service handles it is up to
        // ImageGenService.
        String sessionId = str(request.get("sessionId"), null);

        ImageGenService.GenResult result =
                imageGenService.generate(config, prompt, negativePrompt, size, sessionId);

        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("success", result.success);
        dto.put("model", result.model);
        dto.put("size", result.size);
        // Optional result fields are added only when set, so clients must test for their presence
        // rather than for null values.
        if (result.imageUrl != null) dto.put("imageUrl", result.imageUrl);
        if (result.localPath != null) dto.put("localPath", result.localPath);
        if (result.error != null) dto.put("error", result.error);
        return ResponseEntity.ok(ApiResponse.ok(dto));
    }

    // ─── Edit Image ────────────────────────────────────────────────────────────

    @PostMapping("/edit")
    public ResponseEntity<ApiResponse<Map<String, Object>>> edit(
            @RequestBody Map<String, Object> request) {

        ImageGenConfig config = configService.getLatest();
        // Uses the same configuration gate as generate, including the credit-mode allowance for a
        // blank key.
        if (config == null || (isBlank(config.getApiKey()) && !(creditModelTransport != null && creditModelTransport.usesCredits()))) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("success", false);
            err.put("error", "Image generation not configured. Please set API key in Settings > Image Generation.");
            return ResponseEntity.badRequest().body(ApiResponse.ok(err));
        }

        String imagePath = str(request.get("imagePath"), "");
        String instruction = str(request.get("instruction"), "");
        if (isBlank(imagePath) || isBlank(instruction)) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("success", false);
            err.put("error", "imagePath and instruction are required");
            return ResponseEntity.badRequest().body(ApiResponse.ok(err));
        }

        // Unlike generate, no default size is filled in. A missing size reaches the service as
        // null.
        String size = str(request.get("size"), null);
        String sessionId = str(request.get("sessionId"), null);

        // The trailing argument is always null from this endpoint.
        ImageGenService.GenResult result =
                imageGenService.editImage(config, imagePath, instruction, size, sessionId, null);

        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("success", result.success);
        dto.put("model", result.model);
        if (result.localPath != null) dto.put("localPath", result.localPath);
        if (result.error != null) dto.put("error", result.error);
        return ResponseEntity.ok(ApiResponse.ok(dto));
    }

    // ─── Video Generation (DashScope) ──────────────────────────────────────────

    @PostMapping("/video")
    public ResponseEntity<ApiResponse<Map<String, Object>>> video(
            @RequestBody Map<String, Object> request) {

        ImageGenConfig config = configService.getLatest();
        // Video endpoints require a stored non-blank key. Unlike the image endpoints, credit mode
        // does not relax this check.
        if (config == null || isBlank(config.getApiKey())) {
            return ResponseEntity.badRequest()
                    .body(ApiResponse.ok(videoErr("Image generation not configured. Please set API key in Settings > Image Generation.")));
        }
        if (videoGenService == null) {
            return ResponseEntity.badRequest()
                    .body(ApiResponse.ok(videoErr("Video generation service unavailable")));
        }

        String imagePath = str(request.get("imagePath"), "");
        String instruction = str(request.get("instruction"), "");
        if (isBlank(imagePath) || isBlank(instruction)) {
            return ResponseEntity.badRequest()
                    .body(ApiResponse.ok(videoErr("imagePath and instruction are required")));
        }

        Integer duration = null;
        Object d = request.get("duration");
        // A numeric value is truncated, so 5.9 becomes 5. A string such as " 8 " is trimmed and
        // parsed to 8, while an unparsable string like "abc" leaves duration null.
        if (d instanceof Number n) duration = n.intValue();
        else if (d instanceof String s && !s.isBlank()) {
            try { duration = Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) {}
        }
        String resolution = str(request.get("resolution"), null);
        String sessionId = str(request.get("sessionId"), null);

        // Submission returns at once with a task id. The finished video is fetched later through
        // the status endpoint.
        VideoGenService.SubmitResult result = videoGenService.submitVideoTask(
                config, imagePath, instruction, duration, resolution, sessionId, null);

        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("success", result.success);
        dto.put("model", result.model);
        if (result.taskId != null) dto.put("taskId", result.taskId);
        if (result.error != null) dto.put("error", result.error);
        return ResponseEntity.ok(ApiResponse.ok(dto));
    }

    // ─── Video Editing (DashScope) ─────────────────────────────────────────────

    @PostMapping("/video/edit")
    public ResponseEntity<ApiResponse<Map<String, Object>>> videoEdit(
            @RequestBody Map<String, Object> request) {

        ImageGenConfig config = configService.getLatest();
        // Uses the same gate as the video endpoint: a key is required and credit mode is not
        // considered.
        if (config == null || isBlank(config.getApiKey())) {
            return ResponseEntity.badRequest()
                    .body(ApiResponse.ok(videoErr("Image generation not configured. Please set API key in Settings > Image Generation.")));
        }
        if (videoGenService == null) {
            return ResponseEntity.badRequest()
                    .body(ApiResponse.ok(videoErr("Video generation service unavailable")));
        }

        String videoPath = str(request.get("videoPath"), "");
        String instruction = str(request.get("instruction"), "");
        if (isBlank(videoPath) || isBlank(instruction)) {
            return ResponseEntity.badRequest()
                    .body(ApiResponse.ok(videoErr("videoPath and instruction are required")));
        }

        String resolution = str(request.get("resolution"), null);
        String sessionId = str(request.get("sessionId"), null);

        // There is no duration parameter here; only resolution and session id are passed through.
        VideoGenService.SubmitResult result = videoGenService.submitVideoEditTask(
                config, videoPath, instruction, resolution, sessionId);

        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("success", result.success);
        dto.put("model", result.model);
        if (result.taskId != null) dto.put("taskId", result.taskId);
        if (result.error != null) dto.put("error", result.error);
        return ResponseEntity.ok(ApiResponse.ok(dto));
    }

    /**
     * The service check comes before the config check, which is the reverse of the submit
     * endpoints. With neither available, the client gets the "unavailable" message.
     */
    @GetMapping("/video/status")
    public ResponseEntity<ApiResponse<Map<String, Object>>> videoStatus(@RequestParam String taskId) {
        if (videoGenService == null) {
            return ResponseEntity.badRequest().body(ApiResponse.ok(videoErr("Video generation service unavailable")));
        }
        ImageGenConfig config = configService.getLatest();
        if (config == null || isBlank(config.getApiKey())) {
            return ResponseEntity.badRequest().body(ApiResponse.ok(videoErr("Image generation not configured.")));
        }
        VideoGenService.VideoStatus st = videoGenService.pollVideoTask(config, taskId);
        Map<String, Object> dto = new LinkedHashMap<>();
        // status is always included. localPath and error appear only when the poll result sets
        // them.
        dto.put("status", st.status);
        dto.put("model", st.model);
        if (st.localPath != null) dto.put("localPath", st.localPath);
        if (st.error != null) dto.put("error", st.error);
        return ResponseEntity.ok(ApiResponse.ok(dto));
    }

    /** Import user-selected image bytes into the session and return {@code localPath}. */
    @PostMapping("/import")
    public ResponseEntity<ApiResponse<Map<String, Object>>> importImage(
            @RequestBody byte[] bytes,
            @RequestParam(required = false) String filename) {
        // Error responses here carry only an error key, without the success flag used by the
        // generation endpoints.
        Map<String, Object> dto = new LinkedHashMap<>();
        if (workspaceService == null) {
            dto.put("error", "Workspace not available");
            return ResponseEntity.badRequest().body(ApiResponse.ok(dto));
        }
        if (bytes == null || bytes.length == 0) {
            dto.put("error", "Empty image body");
            return ResponseEntity.badRequest().body(ApiResponse.ok(dto));
        }
        try {
            String ext = "png";
            // The extension is taken after the last dot and lowercased, and kept only if it is 1
            // to 5 letters or digits. "Photo.JPG" gives "jpg" and "a.tar.gz" gives "gz".
            // "x.jpeg2000" fails the pattern and falls back to "png", as does a name with no dot.
            if (filename != null && filename.contains(".")) {
                String e = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
                if (e.matches("[a-z0-9]{1,5}")) ext = e;
            }
            // The stored name uses the current millisecond timestamp; the client's filename
            // contributes only its extension.
            String name = "img-import-" + System.currentTimeMillis() + "." + ext;
            String localPath = workspaceService.saveMultimodalArtifact(bytes, name);
            dto.put("localPath", localPath);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("[ImageGen] Import failed", e);
            dto.put("error", e.getMessage());
            return ResponseEntity.badRequest().body(ApiResponse.ok(dto));
        }
    }

    /**
     * Shared error payload for the video endpoints. Alongside success=false it sets status to
     * FAILED, so clients polling status can handle submit errors the same way.
     */
    private static Map<String, Object> videoErr(String message) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("success", false);
        err.put("status", "FAILED");
        err.put("error", message);
        return err;
    }

    /**
     * Returns 404 for every failure case: no workspace service, a null read, or any exception
     * while reading.
     */
    @GetMapping("/video")
    public ResponseEntity<byte[]> serveVideo(@RequestParam String path) {
        if (workspaceService == null) return ResponseEntity.notFound().build();
        try {
            byte[] data = workspaceService.readSessionFileBytes(path);
            if (data == null) return ResponseEntity.notFound().build();
            return ResponseEntity.ok()
                    .contentType(videoMediaType(path))
                    .header(HttpHeaders.CACHE_CONTROL, "public, max-age=86400")
                    .body(data);
        } catch (Exception e) {
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * The match is case-insensitive on the path suffix. A null path or any unlisted extension is
     * served as MP4.
     */
    static MediaType videoMediaType(String path) {
        String p = path == null ? "" : path.toLowerCase();
        if (p.endsWith(".webm")) return MediaType.valueOf("video/webm");
        if (p.endsWith(".mov")) return MediaType.valueOf("video/quicktime");
        return MediaType.valueOf("video/mp4");
    }

    /** Serve a locally saved image. */
    @GetMapping("/image")
    public ResponseEntity<byte[]> serveImage(@RequestParam String path) {
        if (workspaceService == null) return ResponseEntity.notFound().build();
        try {
            byte[] data = workspaceService.readSessionFileBytes(path);
            if (data == null) return ResponseEntity.notFound().build();
            return ResponseEntity.ok()
                    .contentType(imageMediaType(path))
                    .header(HttpHeaders.CACHE_CONTROL, "public, max-age=86400")
                    .body(data);
        } catch (Exception e) {
            return ResponseEntity.notFound().build();
        }
    }

    static MediaType imageMediaType(String path) {
        String p = path == null ? "" : path.toLowerCase();
        if (p.endsWith(".svg")) return MediaType.valueOf("image/svg+xml");
        // Both ".jpg" and ".jpeg" map to JPEG. Anything unlisted, including a null path, is served
        // as PNG.
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return MediaType.IMAGE_JPEG;
        if (p.endsWith(".gif")) return MediaType.IMAGE_GIF;
        if (p.endsWith(".webp")) return MediaType.valueOf("image/webp");
        if (p.endsWith(".emf")) return MediaType.valueOf("image/x-emf");
        if (p.endsWith(".wmf")) return MediaType.valueOf("image/x-wmf");
        return MediaType.IMAGE_PNG;
    }

    /**
     * Uses the same read, 404 and caching behaviour as the video and image endpoints.
     */
    @GetMapping("/audio")
    public ResponseEntity<byte[]> serveAudio(@RequestParam String path) {
        if (workspaceService == null) return ResponseEntity.notFound().build();
        try {
            byte[] data = workspaceService.readSessionFileBytes(path);
            if (data == null) return ResponseEntity.notFound().build();
            return ResponseEntity.ok()
                    .contentType(audioMediaType(path))
                    .header(HttpHeaders.CACHE_CONTROL, "public, max-age=86400")
                    .body(data);
        } catch (Exception e) {
            return ResponseEntity.notFound().build();
        }
    }

    static MediaType audioMediaType(String path) {
        String p = path == null ? "" : path.toLowerCase();
        if (p.endsWith(".mp3")) return MediaType.valueOf("audio/mpeg");
        if (p.endsWith(".m4a")) return MediaType.valueOf("audio/mp4");
        if (p.endsWith(".ogg")) return MediaType.valueOf("audio/ogg");
        if (p.endsWith(".flac")) return MediaType.valueOf("audio/flac");
        // Any path without a listed audio extension is labelled WAV.
        return MediaType.valueOf("audio/wav");
    }

    @GetMapping("/media-meta")
    public ResponseEntity<ApiResponse<Map<String, Object>>> mediaMeta(
            @RequestParam String path,
            @RequestParam(required = false) String kind) {
        // A missing service yields a bare 404 with no ApiResponse body.
        if (mediaMetaService == null) return ResponseEntity.notFound().build();
        try {
            // kind is optional and is forwarded as null when absent.
            return ResponseEntity.ok(ApiResponse.ok(mediaMetaService.readMeta(path, kind)));
        } catch (Exception e) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error", e.getMessage());
            // Exceptions are reported with HTTP 200 and an error key, unlike the media-serving
            // endpoints, which answer 404.
            return ResponseEntity.ok(ApiResponse.ok(err));
        }
    }

    /**
     * Converts any value with String.valueOf, so a number 42 becomes "42". Only null and the empty
     * string return the fallback.
     */
    private static String str(Object v, String fallback) {
        if (v == null) return fallback;
        String s = String.valueOf(v);
        return s.isEmpty() ? fallback : s;
    }

    /**
     * Treats null, empty and whitespace-only strings as blank. It guards keys, prompts and paths
     * in the endpoints above.
     */
    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
