/*
 * Exposes the REST endpoints under /api/v1/aigc and turns loosely typed JSON or multipart requests
 * into calls on the injected config, project, LLM, generation, music, slide, voice-clone, import
 * and archive services. Each handler reads its fields through the static helpers at the bottom
 * (str, asStringList, strList, asRowList, playbackRate), checks required fields and answers 400
 * before any service call, then wraps the service result in an ApiResponse map. Generation
 * handlers note a start time, call the service, then hand the produced artifact to archiveManual,
 * which never lets an archive failure change the response. Most generation and LLM failures go
 * through errorResponse, which classifies the exception message into a code, a canFallback flag
 * and an HTTP status. Project writes carry an expected documentVersion, and a
 * VersionConflictException from the project service becomes a 409.
 */
package com.mivelor.server.aigc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.aigc.archive.AigcArchiveImportService;
import com.mivelor.server.aigc.archive.AigcArchiveService;
import com.mivelor.server.aigc.archive.ArchiveContext;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.imagegen.VideoGenService;
import com.mivelor.server.util.JsonBoundary;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * AIGC REST API。路径前缀 /api/v1/aigc。
 */
@RestController
@RequestMapping("/api/v1/aigc")
public class AigcController {

    /**
     * Shared logger; archive-delivery failures go to debug, conflicts and degraded exports to
     * warn, and unexpected failures to error with the stack trace.
     */
    private static final Logger log = LoggerFactory.getLogger(AigcController.class);
    /**
     * Default service base URL, reported by getConfig when nothing is stored and written by
     * saveConfig when the body has no usable apiUrl.
     */
    private static final String DEFAULT_API_URL = "https://dashscope.aliyuncs.com/api/v1";
    /**
     * Archive table name used both as the reported default and as the saved default, so a body
     * without archiveTable still provisions and saves this table name.
     */
    private static final String DEFAULT_ARCHIVE_TABLE = "aigc_artifact_archive";

    /**
     * Source of the latest stored AigcConfig; the LLM endpoints pass its current value to every
     * llmService call instead of caching it here.
     */
    private final AigcConfigService configService;
    private final AigcProjectService projectService;
    private final AigcLlmService llmService;
    private final AigcGenerationService generationService;
    private final MusicGenService musicGenService;
    private final SlideExportService slideExportService;
    private final SlideImportService slideImportService;
    private final KeynoteConversionService keynoteService;
    private final AigcVoiceCloneService voiceCloneService;
    private final AigcFileImportService fileImportService;
    private final AigcArchiveProvisionService archiveProvisionService;
    private final AigcArchiveService archiveService;
    private final AigcArchiveImportService archiveImportService;

    /**
     * Spring supplies every collaborator through this constructor; the controller keeps no mutable
     * state of its own, so concurrent requests share only what these services hold.
     */
    public AigcController(AigcConfigService configService,
                          AigcProjectService projectService,
                          AigcLlmService llmService,
                          AigcGenerationService generationService,
                          MusicGenService musicGenService,
                          SlideExportService slideExportService,
                          SlideImportService slideImportService,
                          KeynoteConversionService keynoteService,
                          AigcVoiceCloneService voiceCloneService,
                          AigcFileImportService fileImportService,
                          AigcArchiveProvisionService archiveProvisionService,
                          AigcArchiveService archiveService,
                          AigcArchiveImportService archiveImportService) {
        this.configService = configService;
        this.projectService = projectService;
        this.llmService = llmService;
        this.generationService = generationService;
        this.musicGenService = musicGenService;
        this.slideExportService = slideExportService;
        this.slideImportService = slideImportService;
        this.keynoteService = keynoteService;
        this.voiceCloneService = voiceCloneService;
        this.fileImportService = fileImportService;
        this.archiveProvisionService = archiveProvisionService;
        this.archiveService = archiveService;
        this.archiveImportService = archiveImportService;
    }

    /** 手动端点的成功产物投递归档；project 的 type/title 在此读取。
     *  归档失败只记 debug 日志，不影响主流程返回。 */
    private void archiveManual(String projectId, String stage, String artifactKind, String refKind, String segmentId,
            String prompt, String localPath, byte[] bytes, String resolution, String extraJson, long startedAt) {
        // Any exception in lookup, building or delivery is caught below, so a caller's successful
        // response is never replaced by an archive error.
        try {
            // A missing project still archives, just with null type and title, because the null
            // check keeps the lookup from failing.
            Map<String, Object> project = projectService.get(projectId);
            String type = project == null ? null : str(project.get("type"), null);
            String title = project == null ? null : str(project.get("title"), null);
            // The source is "slides" only for the stage "slides-export"; every other stage is
            // recorded as "manual", the status is always SUCCEEDED, and finishedAt is taken now so
            // the span from the caller's startedAt covers the generation call.
            archiveService.archive(ArchiveContext.builder()
                    .source("slides-export".equals(stage) ? "slides" : "manual").project(projectId, type, title)
                    .stage(stage).artifactKind(artifactKind).ref(refKind, segmentId, null).prompt(prompt)
                    .localPath(localPath).bytes(bytes).resolution(resolution).extraPutAllJson(extraJson)
                    .startedAt(startedAt).finishedAt(System.currentTimeMillis()).status("SUCCEEDED").build());
        } catch (Exception e) {
            // Only the message is logged at debug level, so archive failures stay quiet unless
            // debug logging is switched on.
            log.debug("AIGC 手动归档投递失败(已吞): stage={}, err={}", stage, e.getMessage());
        }
    }

    // ============ 配置 ============

    /** 归档接入状态。 */
    @GetMapping("/archive/status")
    public ResponseEntity<ApiResponse<Map<String, Object>>> archiveStatus() {
        // Returns whatever map the archive service builds, wrapped unchanged; this endpoint has no
        // error handling of its own.
        return ResponseEntity.ok(ApiResponse.ok(archiveService.getStatus()));
    }

    /** 系统已安装字体列表。 */
    @GetMapping("/system-fonts")
    public ResponseEntity<ApiResponse<List<String>>> systemFonts() {
        return ResponseEntity.ok(ApiResponse.ok(SystemFonts.list()));
    }

    /** 启动归档导入任务；服务拒绝启动(IllegalStateException)时返回 400。 */
    @PostMapping("/archive/import")
    public ResponseEntity<ApiResponse<Map<String, Object>>> archiveImport() {
        try {
            // The import service decides whether a run may start; an IllegalStateException from it
            // is the refusal signal and maps to 400, while any other exception propagates to
            // Spring.
            return ResponseEntity.ok(ApiResponse.ok(archiveImportService.start()));
        } catch (IllegalStateException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        }
    }

    /** 归档导入进度。 */
    @GetMapping("/archive/import/status")
    public ResponseEntity<ApiResponse<Map<String, Object>>> archiveImportStatus() {
        return ResponseEntity.ok(ApiResponse.ok(archiveImportService.status()));
    }

    @GetMapping("/config")
    public ResponseEntity<ApiResponse<Map<String, Object>>> getConfig() {
        // A null config means nothing was ever saved, so the first branch reports built-in
        // defaults with generation enabled and archiving disabled.
        AigcConfig config = configService.getLatest();
        Map<String, Object> dto = new LinkedHashMap<>();
        if (config == null) {
            // These defaults mirror the fallbacks in saveConfig, so saving an empty body and
            // reading back gives the same values as reading with no config at all.
            dto.put("apiUrl", DEFAULT_API_URL);
            dto.put("apiKey", "");
            dto.put("apiKeyPresent", false);
            dto.put("llmModel", "qwen3.8-max");
            dto.put("t2iModel", "wan2.7-image-pro");
            dto.put("editModel", "qwen-image-3.0-pro");
            dto.put("i2vModel", "wan2.7-i2v");
            dto.put("r2vModel", "wan2.7-r2v");
            dto.put("t2vModel", "wan2.7-t2v");
            dto.put("visionModel", "qwen3.8-max");
            dto.put("ttsModel", "qwen3-tts-flash");
            dto.put("playbackRate", 1.0);
            dto.put("musicModel", "fun-music-v1");
            dto.put("enabled", true);
            dto.put("archiveEnabled", false);
            dto.put("archiveConnId", "");
            dto.put("archiveProject", "");
            dto.put("archiveTable", DEFAULT_ARCHIVE_TABLE);
        } else {
            dto.put("apiUrl", config.getApiUrl());
            // The stored key is never sent back; the client learns only whether one exists through
            // apiKeyPresent, which is false for null or whitespace-only keys.
            dto.put("apiKey", ""); // 永不回显明文
            dto.put("apiKeyPresent", config.getApiKey() != null && !config.getApiKey().isBlank());
            // orDefault treats null and "" as missing, so an empty stored model name is reported
            // as the default, while a whitespace-only name is reported as stored.
            dto.put("llmModel", orDefault(config.getLlmModel(), "qwen3.8-max"));
            dto.put("t2iModel", orDefault(config.getT2iModel(), "wan2.7-image-pro"));
            dto.put("editModel", orDefault(config.getEditModel(), "qwen-image-3.0-pro"));
            dto.put("i2vModel", orDefault(config.getI2vModel(), "wan2.7-i2v"));
            dto.put("r2vModel", orDefault(config.getR2vModel(), "wan2.7-r2v"));
            dto.put("t2vModel", orDefault(config.getT2vModel(), "wan2.7-t2v"));
            dto.put("visionModel", orDefault(config.getVisionModel(), "qwen3.8-max"));
            dto.put("ttsModel", orDefault(config.getTtsModel(), "qwen3-tts-flash"));
            // The stored playbackRate is reported without the default fallback; saveConfig only
            // ever stores values already clamped by playbackRate.
            dto.put("playbackRate", config.getPlaybackRate());
            dto.put("musicModel", orDefault(config.getMusicModel(), "fun-music-v1"));
            dto.put("enabled", config.isEnabled());
            dto.put("archiveEnabled", config.isArchiveEnabled());
            dto.put("archiveConnId", orDefault(config.getArchiveConnId(), ""));
            dto.put("archiveProject", orDefault(config.getArchiveProject(), ""));
            dto.put("archiveTable", orDefault(config.getArchiveTable(), DEFAULT_ARCHIVE_TABLE));
        }
        return ResponseEntity.ok(ApiResponse.ok(dto));
    }

    @PutMapping("/config")
    public ResponseEntity<ApiResponse<Map<String, Object>>> saveConfig(@RequestBody Map<String, Object> body) {
        // A fresh config is built from the body alone, so any field the client omits falls back to
        // its default rather than keeping the previous value; apiKey is the one exception, handled
        // below.
        AigcConfig config = new AigcConfig();
        config.setApiUrl(str(body.get("apiUrl"), DEFAULT_API_URL));
        String apiKey = str(body.get("apiKey"), "");
        // 非法字符校验：拒掉疑似误粘贴的 Key。仅在新 Key 非空时校验，留空表示"不改"。
        if (!apiKey.isBlank() && !AigcLlmService.isUsableApiKey(apiKey)) {
            return ResponseEntity.badRequest()
                    .body(ApiResponse.error("AIGC API Key 含非法字符（Key 应为可打印 ASCII）——疑似把其他文本粘进了 Key 字段，请到 设置→AIGC 重新填写"));
        }
        // 留空表示"不修改"：若提交的 apiKey 为空，复用库中已保存的 Key（读取配置时从不回显明文，需防误清空）。
        if (apiKey.isBlank()) {
            // Because getConfig always returns an empty apiKey, a client that round-trips the
            // config would otherwise wipe the saved key; reusing the stored key keeps it unless a
            // new non-blank one is sent.
            AigcConfig existing = configService.getLatest();
            if (existing != null && existing.getApiKey() != null) {
                apiKey = existing.getApiKey();
            }
        }
        config.setApiKey(apiKey);
        config.setLlmModel(str(body.get("llmModel"), "qwen3.8-max"));
        config.setT2iModel(str(body.get("t2iModel"), "wan2.7-image-pro"));
        config.setEditModel(str(body.get("editModel"), "qwen-image-3.0-pro"));
        config.setI2vModel(str(body.get("i2vModel"), "wan2.7-i2v"));
        config.setR2vModel(str(body.get("r2vModel"), "wan2.7-r2v"));
        config.setT2vModel(str(body.get("t2vModel"), "wan2.7-t2v"));
        config.setVisionModel(str(body.get("visionModel"), "qwen3.8-max"));
        config.setTtsModel(str(body.get("ttsModel"), "qwen3-tts-flash"));
        // Parsed and range-checked by playbackRate, so an out-of-range or unparsable value is
        // saved as 1.0 rather than rejected.
        config.setPlaybackRate(playbackRate(body.get("playbackRate")));
        config.setMusicModel(str(body.get("musicModel"), "fun-music-v1"));
        // Only a JSON boolean true enables a flag; the string "true", the number 1 or an absent
        // field all store false.
        config.setEnabled(Boolean.TRUE.equals(body.get("enabled")));
        config.setArchiveEnabled(Boolean.TRUE.equals(body.get("archiveEnabled")));
        config.setArchiveConnId(str(body.get("archiveConnId"), ""));
        config.setArchiveProject(str(body.get("archiveProject"), ""));
        config.setArchiveTable(str(body.get("archiveTable"), DEFAULT_ARCHIVE_TABLE));

        // 开启归档时确保归档表存在，失败则不保存
        if (config.isArchiveEnabled()) {
            try {
                archiveProvisionService.ensureTable(config.getArchiveConnId(),
                        config.getArchiveProject(), config.getArchiveTable());
            } catch (Exception e) {
                log.warn("AIGC 归档表 provision 失败: {}", e.getMessage());
                return ResponseEntity.internalServerError()
                        .body(ApiResponse.error("归档表创建失败: " + e.getMessage()));
            }
        }

        configService.save(config);
        // Re-reads the latest stored config so the response shows the saved values in the same
        // masked form as GET /config.
        return getConfig();
    }

    // ============ 项目 ============

    @GetMapping("/projects")
    public ResponseEntity<ApiResponse<List<Map<String, Object>>>> listProjects() {
        // Any listing failure becomes a 500 carrying the raw exception message, not the classified
        // error body used by generation endpoints.
        try {
            return ResponseEntity.ok(ApiResponse.ok(projectService.list()));
        } catch (Exception e) {
            log.error("List AIGC projects failed", e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }

    @PostMapping("/project")
    public ResponseEntity<ApiResponse<Map<String, Object>>> createProject(@RequestBody(required = false) Map<String, Object> body) {
        try {
            // The body is optional; a missing body or missing fields pass null title and type,
            // leaving defaults to the project service.
            String title = body == null ? null : str(body.get("title"), null);
            String type = body == null ? null : str(body.get("type"), null);
            return ResponseEntity.ok(ApiResponse.ok(projectService.create(title, type)));
        } catch (Exception e) {
            log.error("Create AIGC project failed", e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }

    @GetMapping("/project/{id}")
    public ResponseEntity<ApiResponse<Map<String, Object>>> getProject(@PathVariable String id) {
        try {
            Map<String, Object> p = projectService.get(id);
            // The service signals an unknown id with null, which maps to 404 instead of the 500
            // used for thrown errors.
            if (p == null) {
                return ResponseEntity.status(404).body(ApiResponse.error("Project not found: " + id));
            }
            return ResponseEntity.ok(ApiResponse.ok(p));
        } catch (Exception e) {
            log.error("Get AIGC project {} failed", id, e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }

    /** 重命名项目（只改 title）。 */
    @PostMapping("/project/{id}/rename")
    public ResponseEntity<ApiResponse<Map<String, Object>>> renameProject(@PathVariable String id,
                                                                          @RequestBody Map<String, Object> body) {
        // The blank check runs before the service call, and the title is trimmed only after
        // passing it, so "  Deck  " is stored as "Deck".
        String title = body == null ? null : str(body.get("title"), null);
        if (title == null || title.isBlank()) {
            return ResponseEntity.badRequest().body(ApiResponse.error("title must not be blank"));
        }
        try {
            Map<String, Object> renamed = projectService.rename(id, title.trim());
            // A null result from rename is treated as an unknown project and answered with 404.
            if (renamed == null) {
                return ResponseEntity.status(404).body(ApiResponse.error("project not found: " + id));
            }
            return ResponseEntity.ok(ApiResponse.ok(renamed));
        } catch (Exception e) {
            log.error("Rename AIGC project {} failed", id, e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }

    /** 保存项目：body.documentVersion 为期望版本(CAS)，editSettledSeq 透传给 service；
     * 版本不一致 → 409 versionConflict。 */
    @PutMapping("/project/{id}")
    public ResponseEntity<ApiResponse<Map<String, Object>>> saveProject(@PathVariable String id,
                                                                        @RequestParam(value = "editSettledSeq", required = false) Long editSettledSeq,
                                                                        @RequestBody Map<String, Object> body) {
        // documentVersion is optional; when present it must be a JSON number, and a string such as
        // "7" is rejected with 400 rather than parsed.
        Object version = body.get("documentVersion");
        if (version != null && !(version instanceof Number)) {
            return ResponseEntity.badRequest().body(ApiResponse.error("documentVersion must be a number"));
        }
        // longValue truncates fractions, so 7.9 becomes expected version 7; a null expectedVersion
        // is passed through for the service to interpret.
        Long expectedVersion = version == null ? null : ((Number) version).longValue();
        try {
            return ResponseEntity.ok(ApiResponse.ok(projectService.save(id, body, expectedVersion, editSettledSeq)));
        } catch (AigcProjectService.VersionConflictException vc) {
            log.warn("Save AIGC project {} version conflict: {}", id, vc.getMessage());
            return ResponseEntity.status(409).body(ApiResponse.error(
                    "versionConflict: disk documentVersion=" + vc.getDiskVersion()
                            + " — resync server metadata and retry (never force-overwrite)"));
        } catch (Exception e) {
            log.error("Save AIGC project {} failed", id, e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }

    /** 复制确认：settledSeq 为数字时记入项目，返回 {acked}。 */
    @PostMapping("/project/{id}/replication-ack")
    public ResponseEntity<ApiResponse<Map<String, Object>>> replicationAck(@PathVariable String id,
                                                                           @RequestBody Map<String, Object> body) {
        try {
            // Only a numeric settledSeq is recorded; a missing or non-numeric value skips the
            // service call and reports acked 0, e.g. {"settledSeq":"12"} gives {acked:0}.
            Object seq = body.get("settledSeq");
            if (seq instanceof Number n) projectService.noteReplicated(id, n.longValue());
            return ResponseEntity.ok(ApiResponse.ok(Map.of("acked", seq instanceof Number n ? n.longValue() : 0L)));
        } catch (Exception e) {
            log.warn("Replication ack for {} failed: {}", id, e.getMessage());
            return ResponseEntity.internalServerError().body(ApiResponse.error("replication ack failed: " + e.getMessage()));
        }
    }

    @DeleteMapping("/project/{id}")
    public ResponseEntity<ApiResponse<Void>> deleteProject(@PathVariable String id) {
        try {
            // The success reply carries null data, and any exception from delete becomes a 500.
            projectService.delete(id);
            return ResponseEntity.ok(ApiResponse.ok(null));
        } catch (Exception e) {
            log.error("Delete AIGC project {} failed", id, e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }

    // ============ LLM ============

    /** 文本分镜。 */
    @PostMapping("/segment-text")
    public ResponseEntity<ApiResponse<Object>> segmentText(@RequestBody Map<String, Object> body) {
        try {
            // A missing sourceText becomes "", and count is null unless a JSON number is sent,
            // e.g. 6.7 becomes 6.
            String sourceText = str(body.get("sourceText"), "");
            Integer count = body.get("count") instanceof Number n ? n.intValue() : null;
            boolean thinking = Boolean.TRUE.equals(body.get("thinking"));
            boolean narration = Boolean.TRUE.equals(body.get("narration"));
            // 把已有人物列表附加到原文，一并交给模型
            String withCast = AigcLlmService.appendExistingCast(sourceText, strList(body.get("existingCast")));
            JsonNode result = llmService.structureText(configService.getLatest(), withCast, count, thinking, narration);
            // JsonBoundary.plain converts the model's JsonNode into the value placed in the
            // response data.
            return ResponseEntity.ok(ApiResponse.ok(JsonBoundary.plain(result)));
        } catch (Exception e) {
            log.error("AIGC segment-text failed", e);
            return errorResponse(e);
        }
    }

    /**
     * 提示词优化。
     * body: { kind?: 默认 "scene", text, style? }
     * → { text: "优化后的提示词" }。失败按通用错误语义返回。
     */
    @PostMapping("/optimize-prompt")
    public ResponseEntity<ApiResponse<Map<String, Object>>> optimizePrompt(@RequestBody Map<String, Object> body) {
        try {
            // kind defaults to "scene" and style to "", but a missing or empty text is rejected
            // with 400 before the LLM is called.
            String kind = str(body.get("kind"), "scene");
            String text = str(body.get("text"), "");
            if (text.isBlank()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("text is required"));
            }
            String style = str(body.get("style"), "");
            String optimized = llmService.optimizePrompt(configService.getLatest(), kind, text, style);
            Map<String, Object> dto = new HashMap<>();
            dto.put("text", optimized);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC optimize-prompt failed", e);
            return errorResponse(e);
        }
    }

    /** 音乐文本分段；instrumental=true 表示纯器乐。 */
    @PostMapping("/segment-music-text")
    public ResponseEntity<ApiResponse<Object>> segmentMusicText(@RequestBody Map<String, Object> body) {
        try {
            // Same field handling as segment-text, but without the cast merge; instrumental is
            // true only for a JSON boolean true.
            String sourceText = str(body.get("sourceText"), "");
            Integer count = body.get("count") instanceof Number n ? n.intValue() : null;
            boolean thinking = Boolean.TRUE.equals(body.get("thinking"));
            boolean instrumental = Boolean.TRUE.equals(body.get("instrumental"));
            JsonNode result = llmService.structureMusicText(configService.getLatest(), sourceText, count, thinking, instrumental);
            return ResponseEntity.ok(ApiResponse.ok(JsonBoundary.plain(result)));
        } catch (Exception e) {
            log.error("AIGC segment-music-text failed", e);
            return errorResponse(e);
        }
    }

    // ============ 音乐生成 ============

    /** 生成音乐，返回 localPath 及时长、歌词与可用的音频技术参数。 */
    @PostMapping("/generate-music")
    public ResponseEntity<ApiResponse<Map<String, Object>>> generateMusic(@RequestBody Map<String, Object> body) {
        try {
            // gender defaults to "female" and format to "mp3"; lyrics stay null when absent, and
            // the id check follows the reads so absent ids give 400.
            String projectId = str(body.get("projectId"), null);
            String segmentId = str(body.get("segmentId"), null);
            String prompt = str(body.get("prompt"), "");
            String lyrics = str(body.get("lyrics"), null);
            boolean isInstrumental = Boolean.TRUE.equals(body.get("isInstrumental"));
            String gender = str(body.get("gender"), "female");
            String format = str(body.get("format"), "mp3");
            if (projectId == null || segmentId == null) {
                return ResponseEntity.badRequest().body(ApiResponse.error("projectId and segmentId are required"));
            }
            // The start time is captured before generation so the archived record spans the whole
            // service call.
            long t0 = System.currentTimeMillis();
            MusicGenService.MusicResult r = musicGenService.generateMusic(projectId, segmentId, prompt, lyrics,
                    isInstrumental, gender, format);
            // 归档：audio / audio-segment
            archiveManual(projectId, "manual-audio", "audio", "audio-segment", segmentId,
                    prompt, r.localPath(), null, null, r.provenanceJson(), t0);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("localPath", r.localPath());
            dto.put("duration", r.duration());
            dto.put("lyrics", r.lyrics());
            // Technical parameters are included only when the service reports positive values, so
            // 0 means unknown and the key is left out.
            if (r.sampleRate() > 0) dto.put("sampleRate", r.sampleRate());
            if (r.channels() > 0) dto.put("channels", r.channels());
            if (r.bitrateKbps() > 0) dto.put("bitrateKbps", r.bitrateKbps());
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC generate-music failed", e);
            return errorResponse(e);
        }
    }

    /**
     * 拼接音频：versionPaths 为待拼接版本的路径列表。
     * 返回 finalAudioPath。
     */
    @PostMapping("/audio/concat")
    public ResponseEntity<ApiResponse<Map<String, Object>>> concatAudio(@RequestBody Map<String, Object> body) {
        try {
            String projectId = str(body.get("projectId"), null);
            // asStringList drops null entries and stringifies the rest, so ["a.mp3", null] becomes
            // ["a.mp3"], and a missing list becomes empty and fails the check below.
            List<String> versionPaths = asStringList(body.get("versionPaths"));
            if (projectId == null || versionPaths.isEmpty()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("projectId and versionPaths are required"));
            }
            String finalAudioPath = generationService.concatAudio(projectId, versionPaths);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("finalAudioPath", finalAudioPath);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC audio concat failed", e);
            return errorResponse(e);
        }
    }

    // ============ 图像生成 ============

    /**
     * fallback:
     * - "sanitize"：内容被拦截时由服务改写提示词后重试；仍被拦截则提示用户手动修改；
     * - "none"（默认）：直接报错，错误响应携带业务错误码 code。
     */
    @PostMapping("/generate-image")
    public ResponseEntity<ApiResponse<Map<String, Object>>> generateImage(@RequestBody Map<String, Object> body) {
        // Read outside the try block so the catch can both log it and decide whether the sanitize
        // retry was already attempted.
        String fallback = str(body.get("fallback"), "none");
        try {
            String projectId = str(body.get("projectId"), null);
            String relativePath = str(body.get("relativePath"), null);
            String prompt = str(body.get("prompt"), "");
            String size = str(body.get("size"), null);
            List<String> refPaths = asStringList(body.get("refPaths"));
            if (projectId == null || relativePath == null) {
                return ResponseEntity.badRequest().body(ApiResponse.error("projectId and relativePath are required"));
            }
            long t0 = System.currentTimeMillis();
            AigcGenerationService.GenImageResult r = generationService.generateImage(projectId, relativePath, prompt, refPaths, size, fallback);
            // 归档：relativePath 含 slide 记为 slide-image，否则 manual-image
            String stage = (relativePath != null && relativePath.contains("slide")) ? "slide-image" : "manual-image";
            // The archive records the prompt actually sent to the service, falling back to the
            // request prompt when the service reports none.
            String usedPrompt = (r.finalPrompt() == null || r.finalPrompt().isBlank()) ? prompt : r.finalPrompt();
            archiveManual(projectId, stage, "image", "slide-element", null,
                    usedPrompt, r.localPath(), null, size, r.provenanceJson(), t0);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("localPath", r.localPath());
            dto.put("sanitized", r.sanitized());
            dto.put("finalPrompt", r.finalPrompt());
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC generate-image failed (fallback={})", fallback, e);
            // The error code is derived from the exception message, so classification depends on
            // the wording the service throws.
            AigcErrorClassifier.Classified c = AigcErrorClassifier.classify(e.getMessage());
            // When sanitize was requested and the content is still blocked, the rewrite has
            // already been tried, so the reply carries a fixed message and canFallback false to
            // stop another fallback.
            if ("CONTENT_BLOCKED".equals(c.code()) && "sanitize".equalsIgnoreCase(fallback)) {
                return errorBody(c.code(), "内容安全审核未通过（已尝试自动改写），请手动修改场景描述后重试。", false);
            }
            return errorBody(c.code(), c.message(), c.canFallback());
        }
    }

    /** 上传本地图片，返回本地相对路径。 */
    @PostMapping("/upload-image")
    public ResponseEntity<ApiResponse<Map<String, Object>>> uploadImage(@RequestParam("file") MultipartFile file,
                                                                        @RequestParam("projectId") String projectId,
                                                                        @RequestParam("relativePath") String relativePath) {
        try {
            // Checks run in order: presence, ids, content type, then size, and the first failure
            // decides the 400 message.
            if (file == null || file.isEmpty()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("file is required"));
            }
            if (projectId == null || projectId.isBlank() || relativePath == null || relativePath.isBlank()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("projectId and relativePath are required"));
            }
            String ct = file.getContentType();
            if (ct != null && !ct.startsWith("image/")) {
                return ResponseEntity.badRequest().body(ApiResponse.error("仅支持图片文件"));
            }
            // The limit is 1024 × 1024 × 1024 = 1,073,741,824 bytes, checked before the bytes are
            // read.
            if (file.getSize() > 1024L * 1024L * 1024L) {
                return ResponseEntity.badRequest().body(ApiResponse.error("该上传通道单文件上限 1GB: " + file.getOriginalFilename()));
            }
            // The whole upload is read into a byte array and handed to the generation service,
            // which returns the stored path.
            String localPath = generationService.saveUploadedImage(projectId, relativePath, file.getBytes());
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("localPath", localPath);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC upload-image failed", e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }

    /** 上传本地音频，返回本地相对路径。 */
    @PostMapping("/upload-audio")
    public ResponseEntity<ApiResponse<Map<String, Object>>> uploadAudio(@RequestParam("file") MultipartFile file,
                                                                        @RequestParam("projectId") String projectId,
                                                                        @RequestParam("relativePath") String relativePath) {
        try {
            if (file == null || file.isEmpty()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("file is required"));
            }
            if (projectId == null || projectId.isBlank() || relativePath == null || relativePath.isBlank()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("projectId and relativePath are required"));
            }
            String ct = file.getContentType();
            if (ct != null && !ct.startsWith("audio/")) {
                return ResponseEntity.badRequest().body(ApiResponse.error("仅支持音频文件"));
            }
            if (file.getSize() > 1024L * 1024L * 1024L) {
                return ResponseEntity.badRequest().body(ApiResponse.error("该上传通道单文件上限 1GB: " + file.getOriginalFilename()));
            }
            String localPath = generationService.saveUploadedAudio(projectId, relativePath, file.getBytes());
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("localPath", localPath);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC upload-audio failed", e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }

// ============ 声音克隆 ============

    /** 上传人声音频注册克隆音色。multipart: file + name。返回克隆记录。 */
    @PostMapping("/voice/upload")
    public ResponseEntity<ApiResponse<Map<String, Object>>> uploadVoiceClone(@RequestParam("file") MultipartFile file,
                                                                              @RequestParam("name") String name) {
        try {
            // Unlike the other upload endpoints there is no content-type check here; only
            // presence, name and the 1 GB size limit are enforced.
            if (file == null || file.isEmpty()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("file is required"));
            }
            if (name == null || name.isBlank()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("name is required"));
            }
            if (file.getSize() > 1024L * 1024L * 1024L) {
                return ResponseEntity.badRequest().body(ApiResponse.error("该上传通道单文件上限 1GB: " + file.getOriginalFilename()));
            }
            AigcVoiceClone rec =
                    voiceCloneService.uploadAndClone(name, file.getBytes(), file.getOriginalFilename());
            return ResponseEntity.ok(ApiResponse.ok(voiceToDto(rec)));
        } catch (DashScopeVoiceEnrollmentClient.VoiceCloneException e) {
            // 413 原样返回，其余克隆错误按 422
            int st = e.getHttpStatus() == 413 ? 413 : 422;
            return ResponseEntity.status(st).body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("AIGC voice upload/clone failed", e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }

    @GetMapping("/voice/list")
    public ResponseEntity<ApiResponse<List<Map<String, Object>>>> listVoiceClones() {
        try {
            List<Map<String, Object>> out = new ArrayList<>();
            // Each record is converted with voiceToDto so list and upload replies have the same
            // shape.
            for (AigcVoiceClone v : voiceCloneService.listAll()) out.add(voiceToDto(v));
            return ResponseEntity.ok(ApiResponse.ok(out));
        } catch (Exception e) {
            log.error("AIGC voice list failed", e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }

    @DeleteMapping("/voice/{id}")
    public ResponseEntity<ApiResponse<Void>> deleteVoiceClone(@PathVariable long id) {
        try {
            voiceCloneService.delete(id);
            return ResponseEntity.ok(ApiResponse.ok(null));
        } catch (Exception e) {
            log.error("AIGC voice delete failed", e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }

    /**
     * 试听克隆音色：合成 body.text（可缺省）并返回 WAV 字节；
     * 克隆错误中 410 原样返回，其余按 422。
     */
    @PostMapping("/voice/{id}/preview")
    public ResponseEntity<byte[]> previewVoiceClone(@PathVariable long id, @RequestBody(required = false) Map<String, Object> body) {
        try {
            // The body may be absent; a null text is passed to the service, which decides what to
            // synthesise.
            String text = body == null ? null : str(body.get("text"), null);
            byte[] wav = voiceCloneService.previewTts(id, text);
            // Success returns raw WAV bytes, not an ApiResponse, so clients must check the status
            // before treating the body as audio.
            return ResponseEntity.ok().header("Content-Type", "audio/wav").body(wav);
        } catch (DashScopeVoiceEnrollmentClient.VoiceCloneException e) {
            // Only 410 is passed through; other clone errors become 422, and the error body is the
            // message as UTF-8 text.
            int st = e.getHttpStatus() == 410 ? 410 : 422;
            return ResponseEntity.status(st).body(e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.error("AIGC voice preview failed", e);
            return ResponseEntity.internalServerError().body(("试听失败: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** 返回注册时上传的原始音频(WAV)。 */
    @GetMapping("/voice/{id}/audio")
    public ResponseEntity<byte[]> voiceCloneOriginalAudio(@PathVariable long id) {
        try {
            byte[] wav = voiceCloneService.originalAudio(id);
            return ResponseEntity.ok().header("Content-Type", "audio/wav").body(wav);
        } catch (Exception e) {
            log.error("AIGC voice original audio failed", e);
            return ResponseEntity.internalServerError().body(("原音读取失败: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** 声音克隆记录 → DTO。 */
    private static Map<String, Object> voiceToDto(AigcVoiceClone v) {
        // A LinkedHashMap keeps a fixed key order in the JSON; values are copied as returned,
        // including nulls such as an unset lastUsedAt.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", v.getId());
        m.put("voiceId", v.getVoiceId());
        m.put("name", v.getName());
        m.put("targetModel", v.getTargetModel());
        m.put("originalAudioPath", v.getOriginalAudioPath());
        m.put("duration", v.getDuration());
        m.put("status", v.getStatus());
        m.put("createdAt", v.getCreatedAt());
        m.put("lastUsedAt", v.getLastUsedAt());
        return m;
    }

    /** 文本转语音：返回本地相对路径；full=true 为整段旁白。 */
    @PostMapping("/tts/sample")
    public ResponseEntity<ApiResponse<Map<String, Object>>> synthesizeVoiceSample(@RequestBody Map<String, Object> body) {
        try {
            String projectId = str(body.get("projectId"), null);
            String relativePath = str(body.get("relativePath"), null);
            String text = str(body.get("text"), null);
            String voice = str(body.get("voice"), null);
            boolean full = Boolean.TRUE.equals(body.get("full"));
            // All four fields must be non-empty strings; whitespace-only values still pass because
            // str only treats "" as missing.
            if (projectId == null || relativePath == null || text == null || voice == null) {
                return ResponseEntity.badRequest().body(ApiResponse.error("projectId, relativePath, text, voice are required"));
            }
            long t0 = System.currentTimeMillis();
            String localPath = generationService.synthesizeVoiceSample(projectId, relativePath, text, voice, full);
            // 归档：仅整段旁白(full=true)归档为 slide-narration
            if (full) {
                // Backslashes are escaped before quotes so the backslashes added for quotes are
                // not doubled; for example a"b becomes {"voice":"a\"b"}.
                String voiceJson = "{\"voice\":\"" + voice.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                archiveManual(projectId, "slide-narration", "audio", "slide-element", null,
                        text, localPath, null, null, voiceJson, t0);
            }
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("localPath", localPath);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC tts sample failed", e);
            return errorResponse(e);
        }
    }

    @PostMapping("/extract-frames")
    public ResponseEntity<ApiResponse<Map<String, String>>> extractFrames(@RequestBody Map<String, Object> body) {
        try {
            String projectId = str(body.get("projectId"), null);
            String segmentId = str(body.get("segmentId"), null);
            String videoPath = str(body.get("videoPath"), null);
            // All three must be present; the service's map is returned directly as the data, and
            // failures give a 500 with the raw message.
            if (projectId == null || segmentId == null || videoPath == null) {
                return ResponseEntity.badRequest().body(ApiResponse.error("projectId, segmentId, videoPath are required"));
            }
            return ResponseEntity.ok(ApiResponse.ok(generationService.extractFrames(projectId, segmentId, videoPath)));
        } catch (Exception e) {
            log.error("AIGC extract-frames failed", e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }

    @PostMapping("/compose")
    public ResponseEntity<ApiResponse<Map<String, Object>>> compose(@RequestBody Map<String, Object> body) {
        try {
            String projectId = str(body.get("projectId"), null);
            // The path list keeps the client's order, and an empty or missing list is rejected
            // before the compose call.
            List<String> videoPaths = asStringList(body.get("videoPaths"));
            if (projectId == null || videoPaths.isEmpty()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("projectId and videoPaths are required"));
            }
            String localPath = generationService.compose(projectId, videoPaths);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("localPath", localPath);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC compose failed", e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }

    // ============ 异步视频生成（提交 + 单次轮询）============

    /**
     * 提交图生视频任务（非阻塞）。
     * body: {imagePath, instruction, duration?, resolution?, seed?, projectId?}
     * → {taskId?, model, success, error?}。taskId 非空表示已提交；之后轮询 /video/status。
     */
    @PostMapping("/video/submit")
    public ResponseEntity<ApiResponse<Map<String, Object>>> submitVideo(@RequestBody Map<String, Object> body) {
        try {
            String imagePath = str(body.get("imagePath"), null);
            String instruction = str(body.get("instruction"), "");
            // duration and seed are used only when sent as JSON numbers; any other type becomes
            // null rather than an error.
            Integer duration = body.get("duration") instanceof Number n ? n.intValue() : null;
            String resolution = str(body.get("resolution"), null);
            Integer seed = body.get("seed") instanceof Number sn ? sn.intValue() : null;
            if (imagePath == null) {
                return ResponseEntity.badRequest().body(ApiResponse.error("imagePath is required"));
            }
            VideoGenService.SubmitResult r =
                    generationService.submitVideo(str(body.get("projectId"), null), imagePath, instruction, duration, resolution, seed);
            Map<String, Object> dto = new LinkedHashMap<>();
            // success and model are always present, while taskId and error appear only when the
            // service set them, so clients check taskId before polling.
            dto.put("success", r.success);
            dto.put("model", r.model);
            if (r.taskId != null) dto.put("taskId", r.taskId);
            if (r.error != null) dto.put("error", r.error);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC video submit failed", e);
            return errorResponse(e);
        }
    }

    /**
     * 提交文生视频任务（T2V，非阻塞）。
     * body: {prompt, duration?, resolution?, ratio?, seed?, projectId?}
     * 返回与 /video/submit 相同的 {taskId?, model, success, error?}，同样轮询 /video/status。
     */
    @PostMapping("/video/submit-t2v")
    public ResponseEntity<ApiResponse<Map<String, Object>>> submitTextVideo(@RequestBody Map<String, Object> body) {
        try {
            String prompt = str(body.get("prompt"), "");
            Integer duration = body.get("duration") instanceof Number n ? n.intValue() : null;
            String resolution = str(body.get("resolution"), null);
            String ratio = str(body.get("ratio"), null);
            Integer seed = body.get("seed") instanceof Number sn ? sn.intValue() : null;
            // prompt defaults to "" and is the only required field; duration, resolution, ratio
            // and seed may all be null.
            if (prompt.isBlank()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("prompt is required"));
            }
            VideoGenService.SubmitResult r =
                    generationService.submitTextVideo(str(body.get("projectId"), null), prompt, duration, resolution, ratio, seed);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("success", r.success);
            dto.put("model", r.model);
            if (r.taskId != null) dto.put("taskId", r.taskId);
            if (r.error != null) dto.put("error", r.error);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC t2v submit failed", e);
            return errorResponse(e);
        }
    }

    /**
     * 提交参考生视频任务（R2V，非阻塞）。
     * body: {prompt, duration?, resolution?, ratio?, seed?, projectId?, refs:[{path, type?, name?, voice?, description?}]}
     * 缺 path 的 ref 跳过；type 缺省为 reference_image。返回 {taskId?, model, success, error?}。
     */
    @PostMapping("/video/submit-r2v")
    public ResponseEntity<ApiResponse<Map<String, Object>>> submitReferenceVideo(@RequestBody Map<String, Object> body) {
        try {
            String prompt = str(body.get("prompt"), "");
            Integer duration = body.get("duration") instanceof Number n ? n.intValue() : null;
            String resolution = str(body.get("resolution"), null);
            String ratio = str(body.get("ratio"), null);
            Integer seed = body.get("seed") instanceof Number sn ? sn.intValue() : null;
            List<AigcGenerationService.R2vRef> refs = new ArrayList<>();
            // Non-list refs and non-map entries are ignored silently, and an entry without path is
            // skipped, so a refs list with no usable entry is rejected below.
            if (body.get("refs") instanceof List<?> raw) {
                for (Object o : raw) {
                    if (o instanceof Map<?, ?> m) {
                        String path = str(m.get("path"), null);
                        if (path == null) continue;
                        refs.add(new AigcGenerationService.R2vRef(
                                path,
                                str(m.get("type"), "reference_image"),
                                str(m.get("name"), null),
                                str(m.get("voice"), null),
                                str(m.get("description"), null)));
                    }
                }
            }
            // refs is checked before prompt, so a request missing both reports only the refs
            // error.
            if (refs.isEmpty()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("refs is required"));
            }
            if (prompt.isBlank()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("prompt is required"));
            }
            VideoGenService.SubmitResult r =
                    generationService.submitReferenceVideo(str(body.get("projectId"), null), refs, prompt, duration, resolution, ratio, seed);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("success", r.success);
            dto.put("model", r.model);
            if (r.taskId != null) dto.put("taskId", r.taskId);
            if (r.error != null) dto.put("error", r.error);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC r2v submit failed", e);
            return errorResponse(e);
        }
    }

    /**
     * 视觉识别图片内容。
     * body: {imagePath, question?}。返回 {text}；失败按通用错误语义返回。
     */
    @PostMapping("/vision-recognize")
    public ResponseEntity<ApiResponse<Map<String, Object>>> visionRecognize(@RequestBody Map<String, Object> body) {
        try {
            String imagePath = str(body.get("imagePath"), null);
            String question = str(body.get("question"), null);
            // question may be null; the LLM service receives it unchanged along with the current
            // config.
            if (imagePath == null) {
                return ResponseEntity.badRequest().body(ApiResponse.error("imagePath is required"));
            }
            String text = llmService.recognizeImage(configService.getLatest(), imagePath, question);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("text", text);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC vision-recognize failed", e);
            return errorResponse(e);
        }
    }

    /**
     * 轮询单个视频任务。
     * → {status, model, localPath?, error?}。
     */
    @GetMapping("/video/status")
    public ResponseEntity<ApiResponse<Map<String, Object>>> videoStatus(@RequestParam String taskId) {
        try {
            // A single poll per request; the client repeats this call until the status it receives
            // is final.
            VideoGenService.VideoStatus s = generationService.pollVideo(taskId);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("status", s.status);
            dto.put("model", s.model);
            // localPath and error appear only when set, so an in-progress task returns just status
            // and model.
            if (s.localPath != null) dto.put("localPath", s.localPath);
            if (s.error != null) dto.put("error", s.error);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            // Poll failures use a plain 500 with the raw message, not the classified error body
            // used by submit.
            log.error("AIGC video status failed", e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }

    /** 后端 ffmpeg 是否可用。 */
    @GetMapping("/ffmpeg-status")
    public ResponseEntity<ApiResponse<Map<String, Object>>> ffmpegStatus() {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("ffmpegAvailable", generationService.isFfmpegAvailable());
        return ResponseEntity.ok(ApiResponse.ok(dto));
    }

    // ============ 演示文稿 ============

    /**
     * 结构化演示文稿。body: {sourceText, count?, thinking?, language?, density?}。
     * 返回结构化 slides 的 JSON。
     */
    @PostMapping("/slides/structure")
    public ResponseEntity<ApiResponse<Object>> structureSlides(@RequestBody Map<String, Object> body) {
        try {
            // language and density default to "" and count to null, leaving their defaults to the
            // LLM service.
            String sourceText = str(body.get("sourceText"), "");
            Integer count = body.get("count") instanceof Number n ? n.intValue() : null;
            boolean thinking = Boolean.TRUE.equals(body.get("thinking"));
            String language = str(body.get("language"), "");
            String density = str(body.get("density"), "");
            JsonNode result = llmService.structureSlidesText(configService.getLatest(), sourceText, count, thinking, language, density);
            return ResponseEntity.ok(ApiResponse.ok(JsonBoundary.plain(result)));
        } catch (Exception e) {
            log.error("AIGC slides structure failed", e);
            return errorResponse(e);
        }
    }

    /** Keynote 转换是否可用。 */
    @GetMapping("/slides/keynote-status")
    public ResponseEntity<ApiResponse<Map<String, Object>>> keynoteStatus() {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("keynoteAvailable", keynoteService.isAvailable());
        return ResponseEntity.ok(ApiResponse.ok(dto));
    }

    /**
     * 渲染项目各页预览图，返回 {images}。
     */
    @PostMapping("/slides/preview")
    public ResponseEntity<ApiResponse<Map<String, Object>>> previewSlides(@RequestBody Map<String, Object> body) {
        // projectId is validated before the try block, so a missing body or blank id gives 400
        // without any project lookup.
        String projectId = body == null ? "" : str(body.get("projectId"), "");
        if (projectId.isBlank()) return ResponseEntity.badRequest().body(ApiResponse.error("projectId is required"));
        try {
            Map<String, Object> project = projectService.get(projectId);
            if (project == null) return ResponseEntity.status(404).body(ApiResponse.error("Project not found: " + projectId));
            // Rendering uses the project map just loaded, so previews reflect the last saved
            // state, not unsaved client edits.
            List<String> images = slideExportService.renderPreviews(projectId, project);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("images", images);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC slides preview failed", e);
            return errorResponse(e);
        }
    }

    /**
     * 渲染整份预览 PDF，以附件 slides-preview.pdf 返回。
     */
    @PostMapping("/slides/preview-pdf")
    public ResponseEntity<?> previewSlidesPdf(@RequestBody Map<String, Object> body) {
        String projectId = body == null ? "" : str(body.get("projectId"), "");
        if (projectId.isBlank()) return ResponseEntity.badRequest().body(ApiResponse.error("projectId is required"));
        try {
            Map<String, Object> project = projectService.get(projectId);
            if (project == null) return ResponseEntity.status(404).body(ApiResponse.error("Project not found: " + projectId));
            byte[] pdf = slideExportService.renderPreviewPdf(projectId, project);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_PDF);
            // Sent as an attachment named slides-preview.pdf with an exact Content-Length taken
            // from the rendered byte array.
            headers.setContentDispositionFormData("attachment", "slides-preview.pdf");
            headers.setContentLength(pdf.length);
            return ResponseEntity.ok().headers(headers).body(pdf);
        } catch (Exception e) {
            log.error("AIGC slides preview PDF failed", e);
            return errorResponse(e);
        }
    }

    /**
     * 视觉复核单页：渲染该页 → VLM 看图给出结构化编辑操作。
     * body: {projectId, index(缺省 0), elements?, palette?}
     * → {ops, usage}。
     */
    @PostMapping("/slides/vision-critique")
    public ResponseEntity<ApiResponse<Map<String, Object>>> visionCritique(@RequestBody Map<String, Object> body) {
        // Captured before validation so the archived duration covers project lookup, rendering and
        // the model call.
        final long startedAt = System.currentTimeMillis();
        String projectId = body == null ? "" : str(body.get("projectId"), "");
        // index defaults to 0 when absent or not a number, so a request without index critiques
        // the first slide.
        int index = body != null && body.get("index") instanceof Number n ? n.intValue() : 0;
        if (projectId.isBlank()) return ResponseEntity.badRequest().body(ApiResponse.error("projectId is required"));
        try {
            Map<String, Object> project = projectService.get(projectId);
            if (project == null) return ResponseEntity.status(404).body(ApiResponse.error("Project not found: " + projectId));
            List<String> imgs = slideExportService.renderSinglePreview(projectId, project, index);
            // An empty render list is read as an out-of-range index and answered with 400 rather
            // than 404.
            if (imgs.isEmpty()) return ResponseEntity.badRequest().body(ApiResponse.error("slide index out of range: " + index));
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> elements = body.get("elements") instanceof List<?> l
                    ? (List<Map<String, Object>>) l : List.of();
            Map<String, String> palette = null;
            if (body.get("palette") instanceof Map<?, ?> pm) {
                palette = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : pm.entrySet()) {
                    // Only string palette values are kept, and keys are stringified, so
                    // {"bg":"#fff","n":3} keeps only bg.
                    if (e.getKey() != null && e.getValue() instanceof String s) palette.put(e.getKey().toString(), s);
                }
            }
            String aspect = "16:9";
            // The aspect ratio comes from the project's slideSettings.aspect when it is a
            // non-blank string, otherwise 16:9, so the model judges the slide at its real
            // proportions.
            if (project.get("slideSettings") instanceof Map<?, ?> ss && ss.get("aspect") instanceof String a && !a.isBlank()) aspect = a;
            AigcLlmService.CritiqueResult res = llmService.critiqueSlide(configService.getLatest(), imgs.get(0), elements, palette, aspect);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("ops", res.ops());
            dto.put("usage", res.usage().usageMap());
            // 归档：无产物文件，只记录 tokens 与操作数
            archiveManual(projectId, "slides-vision-critique", "slides", "slide-element", null,
                    null, null, null, null,
                    jsonOf(Map.of("visionTokens", res.usage().usageMap(), "kind", "vision-critique", "opCount", res.ops().size())),
                    startedAt);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC slides vision-critique failed", e);
            return errorResponse(e);
        }
    }

    /**
     * 批量文案改写：body.payload 序列化为 JSON 交给 LLM，返回 {edits, usage}。
     * 失败按通用错误语义返回。
     */
    @PostMapping("/slides/copy-enhance")
    public ResponseEntity<ApiResponse<Map<String, Object>>> copyEnhance(@RequestBody Map<String, Object> body) {
        final long startedAt = System.currentTimeMillis();
        String projectId = body == null ? "" : str(body.get("projectId"), "");
        if (projectId.isBlank()) return ResponseEntity.badRequest().body(ApiResponse.error("projectId is required"));
        try {
            Object payload = body.get("payload");
            // A missing payload becomes "" rather than "null"; any other value is serialised, e.g.
            // {"a":1} becomes the string {"a":1}.
            String payloadJson = payload == null ? "" : ARCHIVE_MAPPER.writeValueAsString(payload);
            AigcLlmService.CopyResult res = llmService.enhanceSlideCopy(configService.getLatest(), payloadJson);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("edits", res.edits());
            dto.put("usage", res.usage().usageMap());
            // 归档：无产物文件，只记录 tokens 与改写条数
            archiveManual(projectId, "slides-copy-enhance", "slides", "slide-element", null,
                    null, null, null, null,
                    jsonOf(Map.of("llmTokens", res.usage().usageMap(), "kind", "copy-enhance", "editCount", res.edits().size())),
                    startedAt);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC slides copy-enhance failed", e);
            return errorResponse(e);
        }
    }

    /**
     * 双页复核：渲染改动前(beforeSlide)与当前第 index 页，交 VLM 比对改动方向。
     * body: {projectId, index, beforeSlide, optimizations?}
     * → {verdict, reason, usage}。
     */
    @PostMapping("/slides/vision-review")
    public ResponseEntity<ApiResponse<Map<String, Object>>> visionReview(@RequestBody Map<String, Object> body) {
        final long startedAt = System.currentTimeMillis();
        String projectId = body == null ? "" : str(body.get("projectId"), "");
        // index defaults to -1 when absent, unlike vision-critique's 0, so the index is
        // effectively required and an empty render result gives 400.
        int index = body != null && body.get("index") instanceof Number n ? n.intValue() : -1;
        if (projectId.isBlank()) return ResponseEntity.badRequest().body(ApiResponse.error("projectId is required"));
        try {
            Map<String, Object> project = projectService.get(projectId);
            if (project == null) return ResponseEntity.status(404).body(ApiResponse.error("Project not found: " + projectId));
            Object beforeRaw = body.get("beforeSlide");
            // beforeSlide must be a JSON object; the check runs after the project lookup, so an
            // unknown project reports 404 first.
            if (!(beforeRaw instanceof Map<?, ?> bs)) {
                return ResponseEntity.badRequest().body(ApiResponse.error("beforeSlide is required"));
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> beforeSlide = (Map<String, Object>) beforeRaw;
            // The earlier state is rendered from the slide map the client sent, while the current
            // state comes from the saved project at index.
            String beforeImg = slideExportService.renderSlideSnapshot(projectId, project, beforeSlide);
            List<String> afterImgs = slideExportService.renderSinglePreview(projectId, project, index);
            if (afterImgs.isEmpty()) return ResponseEntity.badRequest().body(ApiResponse.error("slide index out of range: " + index));
            List<String> optimizations = new ArrayList<>();
            if (body.get("optimizations") instanceof List<?> ol) {
                // Only non-blank strings are kept, so nulls, numbers and blank entries in
                // optimizations are dropped.
                for (Object o : ol) if (o instanceof String s && !s.isBlank()) optimizations.add(s);
            }
            String aspect = "16:9";
            if (project.get("slideSettings") instanceof Map<?, ?> ss && ss.get("aspect") instanceof String a && !a.isBlank()) aspect = a;
            AigcLlmService.ReviewResult res = llmService.reviewSlidePair(configService.getLatest(), beforeImg, afterImgs.get(0), optimizations, aspect);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("verdict", res.verdict());
            dto.put("reason", res.reason());
            dto.put("usage", res.usage().usageMap());
            archiveManual(projectId, "slides-vision-review", "slides", "slide-element", null,
                    null, null, null, null,
                    jsonOf(Map.of("visionTokens", res.usage().usageMap(), "kind", "vision-review", "verdict", res.verdict())),
                    startedAt);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC slides vision-review failed", e);
            return errorResponse(e);
        }
    }

    /**
     * 从上传的 .docx 提取纯文本，返回 {text}；不落盘。
     */
    @PostMapping("/slides/extract-text")
    public ResponseEntity<ApiResponse<Map<String, Object>>> extractSlidesDocText(@RequestParam("file") MultipartFile file) {
        try {
            // The extension check is case-insensitive because the name is lowercased, so
            // report.DOCX passes; a missing filename becomes "" and fails.
            String name = file.getOriginalFilename() == null ? "" : file.getOriginalFilename().toLowerCase();
            if (!name.endsWith(".docx")) {
                return ResponseEntity.badRequest().body(ApiResponse.error("仅支持 .docx 文档"));
            }
            if (file.getSize() > 1024L * 1024L * 1024L) {
                return ResponseEntity.badRequest().body(ApiResponse.error("该上传通道单文件上限 1GB: " + file.getOriginalFilename()));
            }
            String text = SlideExportService.extractDocxText(file.getBytes());
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("text", text);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("AIGC slides extract-text failed", e);
            return errorResponse(e);
        }
    }

    /**
     * 把 .pptx 导入到已有项目。mode: append(默认)/replace。
     * 返回 {project, imported, skipped}；并发修改导致写回冲突 → 409。
     */
    @PostMapping("/slides/import-pptx")
    public ResponseEntity<ApiResponse<Map<String, Object>>> importSlidesPptx(@RequestParam("file") MultipartFile file,
                                                                             @RequestParam("projectId") String projectId,
                                                                             @RequestParam(value = "mode", defaultValue = "append") String mode) {
        try {
            // Checks run in order: extension, size, mode, project existence, and each failure
            // returns before the file is parsed.
            String name = file.getOriginalFilename() == null ? "" : file.getOriginalFilename().toLowerCase();
            if (!name.endsWith(".pptx")) {
                return ResponseEntity.badRequest().body(ApiResponse.error("仅支持 .pptx 文件（.ppt 老格式请先另存为 .pptx）"));
            }
            if (file.getSize() > 1024L * 1024L * 1024L) {
                return ResponseEntity.badRequest().body(ApiResponse.error("该上传通道单文件上限 1GB: " + file.getOriginalFilename()));
            }
            // mode is matched case-sensitively, so "Append" is rejected with 400.
            if (!"append".equals(mode) && !"replace".equals(mode)) {
                return ResponseEntity.badRequest().body(ApiResponse.error("mode 只允许 append 或 replace，当前：" + mode));
            }
            // 目标项目须存在，否则 404
            Map<String, Object> project = projectService.get(projectId);
            if (project == null) {
                return ResponseEntity.status(404).body(ApiResponse.error("Project not found: " + projectId));
            }
            // 先解析 pptx
            SlideImportService.ImportResult result = slideImportService.importPptx(projectId, file.getBytes());
            // 再对最新项目状态应用导入结果并写回，冲突时最多重试 3 次
            Map<String, Object> saved = projectService.saveWithRetry(
                    projectId, fresh -> { SlideImportService.applyImportResult(fresh, result, mode); return fresh; }, 3);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("project", saved);
            // imported counts the parsed slides, not how many survived applyImportResult in the
            // chosen mode.
            dto.put("imported", result.slides().size());
            dto.put("skipped", result.skipped());
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (AigcProjectService.VersionConflictException vc) {
            return ResponseEntity.status(409).body(ApiResponse.error("导入冲突：项目在解析期间被并发修改（disk documentVersion=" + vc.getDiskVersion() + "），请重试"));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("AIGC slides import-pptx failed", e);
            return errorResponse(e);
        }
    }

    /**
     * 按 fileId 把已有文件内容导入项目；mode 透传给导入服务。
     * 返回导入结果并附带最新 project。
     */
    @PostMapping("/import-file")
    public ResponseEntity<ApiResponse<Map<String, Object>>> importByFileId(@RequestBody Map<String, Object> body) {
        // All three fields are read before validation; mode stays null when absent and the import
        // service decides its default.
        String projectId = body == null ? "" : str(body.get("projectId"), "");
        String fileId = body == null ? "" : str(body.get("fileId"), "");
        String mode = body == null ? null : str(body.get("mode"), null);
        if (projectId.isBlank()) return ResponseEntity.badRequest().body(ApiResponse.error("projectId is required"));
        if (fileId.isBlank()) return ResponseEntity.badRequest().body(ApiResponse.error("fileId is required"));
        try {
            Map<String, Object> result = fileImportService.importByFileId(projectId, fileId, mode);
            // The import result is copied, then a project key holding the current project is
            // added, replacing any project key the service returned.
            Map<String, Object> dto = new LinkedHashMap<>(result);
            dto.put("project", projectService.get(projectId));
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("AIGC import-file failed: projectId={} fileId={}", projectId, fileId, e);
            return errorResponse(e);
        }
    }

    /**
     * slides 插图：prompt → SVG 文本。
     * body: {prompt, ratio?, palette?}。返回 {svg}；失败按通用错误语义返回。
     */
    @PostMapping("/slides/diagram-svg")
    public ResponseEntity<ApiResponse<Map<String, Object>>> generateDiagramSvg(@RequestBody Map<String, Object> body) {
        try {
            String prompt = str(body.get("prompt"), "");
            String ratio = str(body.get("ratio"), null);
            Map<String, String> palette = new LinkedHashMap<>();
            if (body.get("palette") instanceof Map<?, ?> pm) {
                // Unlike vision-critique, every non-null palette value is stringified rather than
                // filtered, so {"n":3} is kept as "3"; null keys or values are skipped.
                pm.forEach((k, v) -> { if (k != null && v != null) palette.put(String.valueOf(k), String.valueOf(v)); });
            }
            String svg = llmService.generateDiagramSvg(configService.getLatest(), prompt, ratio, palette);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("svg", svg);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC slides diagram-svg failed", e);
            return errorResponse(e);
        }
    }

    /**
     * slides 插图：prompt → 图表 spec。
     * body: {prompt}。返回 {spec}；失败按通用错误语义返回。
     */
    @PostMapping("/slides/diagram-spec")
    public ResponseEntity<ApiResponse<Map<String, Object>>> generateDiagramSpec(@RequestBody Map<String, Object> body) {
        try {
            // An absent prompt is passed as "" with no 400 check; the LLM service handles an empty
            // prompt.
            String prompt = str(body.get("prompt"), "");
            JsonNode spec = llmService.generateDiagramSpec(configService.getLatest(), prompt);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("spec", JsonBoundary.plain(spec));
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC slides diagram-spec failed", e);
            return errorResponse(e);
        }
    }

    /**
     * 导出演示文稿：format=pptx（默认）或 keynote（服务端由导出的 pptx 转换），以附件返回。
     */
    @PostMapping("/slides/export")
    public ResponseEntity<?> exportSlides(@RequestBody Map<String, Object> body,
                                          @RequestParam(defaultValue = "pptx") String format) {
        String projectId = body == null ? "" : str(body.get("projectId"), "");
        if (projectId.isBlank()) return ResponseEntity.badRequest().body(ApiResponse.error("projectId is required"));
        try {
            Map<String, Object> project = projectService.get(projectId);
            if (project == null) return ResponseEntity.status(404).body(ApiResponse.error("Project not found: " + projectId));
            // 导出并落盘，得到字节与相对路径
            SlideExportService.ExportedDeck exported = slideExportService.exportAndPersist(projectId, project);
            byte[] pptx = exported.bytes();
            String pptxRel = exported.relPath();
            byte[] out = pptx;
            String filename = "slides.pptx";
            // Only the exact value "keynote" triggers conversion; any other format value returns
            // the pptx.
            if ("keynote".equals(format)) {
                Path pptxAbs = slideExportService.resolveAbsolute(pptxRel);
                // .key 与 .pptx 同名同目录 —— 沿用 pptxRel 把扩展名换 .key
                String keyRel = pptxRel.substring(0, pptxRel.length() - ".pptx".length()) + ".key";
                Path keyAbs = slideExportService.resolveAbsolute(keyRel);
                keynoteService.convert(pptxAbs, keyAbs);
                // 记录 finalKeynotePath 到项目
                project.put("finalKeynotePath", keyRel);
                projectService.updateServerFields(projectId, Map.of("finalKeynotePath", keyRel));
                // The reply carries the converted file read back from storage, not the pptx bytes.
                out = slideExportService.readArtifact(keyRel);
                filename = "slides.key";
            }
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            headers.setContentDispositionFormData("attachment", filename);
            headers.setContentLength(out.length);
            return ResponseEntity.ok().headers(headers).body(out);
        } catch (KeynoteConversionService.KeynoteException ke) {
            // Keynote 转换失败：422 + 错误码供前端区分原因
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("code", ke.getCode());
            log.warn("AIGC slides keynote export degraded: {} {}", ke.getCode(), ke.getMessage());
            return ResponseEntity.status(422).body(ApiResponse.errorWithDetail(ke.getMessage(), data));
        } catch (Exception e) {
            log.error("AIGC slides export failed", e);
            return errorResponse(e);
        }
    }

    /**
     * 图表数据解读。body: {chartType, title?, columns, rows, filterSummary?}。
     * rows 超过 50 行时截断；返回 {text}。失败按通用错误语义返回。
     */
    @PostMapping("/dashboard/interpret")
    public ResponseEntity<ApiResponse<Map<String, Object>>> interpretDashboardChart(@RequestBody Map<String, Object> body) {
        try {
            String chartType = str(body.get("chartType"), null);
            String title = str(body.get("title"), "");
            List<String> columns = asStringList(body.get("columns"));
            List<Map<String, Object>> rows = asRowList(body.get("rows"));
            String filterSummary = str(body.get("filterSummary"), null);
            // Checks run in order: chartType, columns, rows, and each fails alone; rows that are
            // not objects were already dropped by asRowList.
            if (chartType == null || chartType.isBlank()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("chartType is required"));
            }
            if (columns.isEmpty()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("columns is required"));
            }
            if (rows.isEmpty()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("rows is required"));
            }
            // rows 上限 50 行，多余截掉
            if (rows.size() > 50) {
                // subList keeps the first 50 rows as a view of the parsed list, so a 120-row
                // request sends rows 0 to 49.
                rows = rows.subList(0, 50);
            }
            String text = llmService.interpretChartData(configService.getLatest(), chartType, title, columns, rows, filterSummary);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("text", text);
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (Exception e) {
            log.error("AIGC dashboard interpret failed", e);
            return errorResponse(e);
        }
    }

    /** JSON 序列化用（归档摘要与 copy-enhance 载荷）。 */
    private static final ObjectMapper ARCHIVE_MAPPER = new ObjectMapper();
    /** Map→JSON 串(归档摘要用)，失败返 "{}"。 */
    private static String jsonOf(Map<String, Object> m) {
        // Serialisation errors are swallowed and replaced by "{}", so an archive summary is never
        // the cause of a failed request.
        try { return ARCHIVE_MAPPER.writeValueAsString(m); } catch (Exception e) { return "{}"; }
    }

    /** 统一错误响应：按异常消息分类，带 code + canFallback。 */
    private static <T> ResponseEntity<ApiResponse<T>> errorResponse(Exception e) {
        // Classification works only on the exception message, so a null message gets whatever code
        // the classifier gives for it.
        AigcErrorClassifier.Classified c = AigcErrorClassifier.classify(e.getMessage());
        return errorBody(c.code(), c.message(), c.canFallback());
    }

    /**
     * The code and canFallback always travel in the detail map, so clients branch on code rather
     * than on the HTTP status alone.
     */
    private static <T> ResponseEntity<ApiResponse<T>> errorBody(String code, String message, boolean canFallback) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("code", code);
        data.put("canFallback", canFallback);
        int status;
        // CONTENT_BLOCKED and OUTPUT_TRUNCATED map to 422, RATE_LIMITED to 429, and every other
        // code to 500; for example a rate-limit message yields status 429 with code RATE_LIMITED.
        switch (code) {
            case "CONTENT_BLOCKED":
            case "OUTPUT_TRUNCATED":
                status = 422; break;
            case "RATE_LIMITED":
                status = 429; break;
            default:
                status = 500;
        }
        return ResponseEntity.status(status).body(ApiResponse.errorWithDetail(message, data));
    }

    // ============ helpers ============

    private static List<String> asStringList(Object v) {
        // Non-list input yields an empty list, never null; non-null entries are stringified, so
        // ["a", null, 3] becomes ["a", "3"].
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> list) {
            for (Object o : list) if (o != null) out.add(String.valueOf(o));
        }
        return out;
    }

    private static double playbackRate(Object value) {
        // A missing rate means normal speed; other values are parsed from their text form, so both
        // 1.5 and "1.5" work.
        if (value == null) return 1.0;
        try {
            double rate = Double.parseDouble(String.valueOf(value));
            // Accepts only finite values from 0.5 to 2.0 inclusive; 3 or NaN become 1.0, as does
            // unparsable text via the catch.
            return Double.isFinite(rate) && rate >= 0.5 && rate <= 2.0 ? rate : 1.0;
        } catch (NumberFormatException ignored) {
            return 1.0;
        }
    }

    /**
     * Treats only null and "" as missing; whitespace is kept, and non-strings are stringified, so
     * the number 5 becomes "5" and a boolean true becomes "true".
     */
    private static String str(Object v, String fallback) {
        if (v == null) return fallback;
        String s = String.valueOf(v);
        return s.isEmpty() ? fallback : s;
    }

    /** 取非空白字符串列表；非 list、空列表或过滤后为空 → null。 */
    private static List<String> strList(Object v) {
        // Returns null rather than an empty list for every empty case; for example ["", " ",
        // "Ann"] gives ["Ann"] while [" "] gives null.
        if (!(v instanceof List<?> l) || l.isEmpty()) return null;
        List<String> out = new ArrayList<>();
        for (Object o : l) if (o != null && !String.valueOf(o).isBlank()) out.add(String.valueOf(o));
        return out.isEmpty() ? null : out;
    }

    /** Object→List<Map> 弱转型（跳过非 map 元素）。 */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> asRowList(Object v) {
        // The cast is unchecked, so keys and values of each row are not verified; non-map entries
        // are dropped and non-list input gives an empty list.
        List<Map<String, Object>> out = new ArrayList<>();
        if (v instanceof List<?> list) {
            for (Object o : list) if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
        }
        return out;
    }

    /**
     * Same missing-value rule as str for stored strings: null and "" fall back, whitespace does
     * not.
     */
    private static String orDefault(String v, String fallback) {
        return (v == null || v.isEmpty()) ? fallback : v;
    }
}
