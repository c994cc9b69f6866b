/*
 * Orchestrates comic-drama generation for a project. It builds image, video and TTS configs per
 * call from the latest AigcConfig, calls the image, video-generation, TTS and video-processing
 * services, and writes results under multimodal/aigc/{projectId} through WorkspaceService. Image
 * generation prepends the project style prompt and seed; in sanitize mode it retries with a
 * rule-based rewrite and then an LLM rewrite when the error message contains DataInspectionFailed.
 * Video submits pick an i2v, t2v or r2v model with fallbacks, wrap prompts in guards and return
 * task ids for pollVideo. The only mutable state is lastComposed, which lets compose skip
 * re-encoding unchanged inputs.
 */
package com.mivelor.server.aigc;

import com.mivelor.server.imagegen.ImageGenConfig;
import com.mivelor.server.imagegen.ImageGenService;
import com.mivelor.server.imagegen.VideoGenService;
import com.mivelor.server.tts.TtsConfig;
import com.mivelor.server.tts.TtsService;
import com.mivelor.server.workspace.WorkspaceService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 漫剧生成编排服务 — 串联图片生成 / 视频处理 / Workspace 持久化，向上层暴露
 * 业务粒度的高级调用。
 *
 * <p>工作区布局（部分）：
 * <pre>
 * multimodal/aigc/{projectId}/
 *   segments/{segId}/first-frame.png
 *   segments/{segId}/last-frame.png
 *   segments/{segId}/part-N.mp4
 *   segments/{segId}/final.mp4
 *   final.mp4
 * </pre>
 */
@Service
public class AigcGenerationService {

    private static final Logger log = LoggerFactory.getLogger(AigcGenerationService.class);

    private final AigcConfigService configService;
    private final ImageGenService imageGenService;
    private final VideoProcessService videoProcessService;
    private final WorkspaceService workspaceService;
    private final VideoGenService videoGenService;
    private final AigcLlmService llmService;
    private final AigcProjectService projectService;
    private final TtsService ttsService;
    private final AigcVoiceCloneRepository voiceCloneRepository;
    /** 每个成片路径上次拼接所用的段列表(仅内存,重启后首次拼接必重合成)。 */
    private final Map<String, List<Path>> lastComposed = new java.util.concurrent.ConcurrentHashMap<>();

    /** 生图默认负向提示词。 */
    private static final String DEFAULT_NEGATIVE_PROMPT =
        "低质量, 模糊, 变形, 畸形, 多余的手指, 多余的肢体, 缺失肢体, 比例失调, 脸部扭曲, 重复, 杂乱, 水印, 文字, 签名";

    /**
     * WorkspaceService and VideoGenService are optional beans and may be null. Workspace-dependent
     * methods then throw IllegalStateException, while the video submit and poll methods return a
     * failed result object instead.
     */
    public AigcGenerationService(AigcConfigService configService, ImageGenService imageGenService,
                                  VideoProcessService videoProcessService, AigcLlmService llmService,
                                  AigcProjectService projectService, TtsService ttsService,
                                  AigcVoiceCloneRepository voiceCloneRepository,
                                  @Autowired(required = false) WorkspaceService workspaceService,
                                  @Autowired(required = false) VideoGenService videoGenService) {
        this.configService = configService;
        this.imageGenService = imageGenService;
        this.videoProcessService = videoProcessService;
        this.llmService = llmService;
        this.projectService = projectService;
        this.ttsService = ttsService;
        this.voiceCloneRepository = voiceCloneRepository;
        this.workspaceService = workspaceService;
        this.videoGenService = videoGenService;
    }

    // ===== 图片生成 =====

    /** 把项目级 stylePrompt 拼接到生图 prompt 前, 锁定全局画风。 */
    private String applyStyle(String projectId, String prompt) {
        try {
            // A missing project, missing settings or any thrown Exception falls back to the
            // unmodified prompt, so a style lookup problem does not stop generation.
            Map<String, Object> p = projectService.get(projectId);
            if (p == null || !(p.get("settings") instanceof Map<?, ?> s)) return prompt;
            Object sp = s.get("stylePrompt");
            if (sp == null) return prompt;
            String style = String.valueOf(sp).trim();
            if (style.isEmpty()) return prompt;
            // Example: stylePrompt "  ink wash " with prompt "a cat" yields "ink wash。a cat"; a
            // whitespace-only style is ignored.
            return style + "。" + prompt;
        } catch (Exception e) {
            log.debug("[AIGC] applyStyle skipped: {}", e.getMessage());
            return prompt;
        }
    }

    /** 项目级种子 (settings.seed), 负数或缺省时返回 null。 */
    private Integer projectSeed(String projectId) {
        try {
            Map<String, Object> p = projectService.get(projectId);
            if (p == null || !(p.get("settings") instanceof Map<?, ?> s)) return null;
            Object v = s.get("seed");
            if (!(v instanceof Number n)) return null;
            int i = n.intValue();
            // Zero is kept as a valid seed; negative numbers and non-Number values such as the
            // string "42" give null, and callers pass that null straight to setSeed.
            return i >= 0 ? i : null;
        } catch (Exception e) { log.debug("[AIGC] projectSeed skipped: {}", e.getMessage()); return null; }
    }

    private ImageGenConfig buildImageConfig() {
        AigcConfig aigcConfig = configService.getLatest();
        AigcLlmService.requireUsableApiKey(aigcConfig);

        // A fresh config is built on every call, so the seed set later by generateImage never
        // leaks between requests.
        ImageGenConfig genConfig = new ImageGenConfig();
        genConfig.setApiUrl(aigcConfig.getApiUrl());
        genConfig.setApiKey(aigcConfig.getApiKey());
        // 防串用: 仅当生图模型是 qwen 系列才采用,否则回退 qwen-image-3.0-pro
        String t2i = aigcConfig.getT2iModel();
        // Example: a configured "other-model" or a null model falls back to qwen-image-3.0-pro,
        // while any name beginning with "qwen" is used as is.
        genConfig.setModel(t2i != null && t2i.startsWith("qwen") ? t2i : "qwen-image-3.0-pro");
        // This size is used only when generateImage receives a null or blank size.
        genConfig.setDefaultSize("1728*2368");
        genConfig.setNegativePrompt(DEFAULT_NEGATIVE_PROMPT);
        return genConfig;
    }

    /**
     * 调用结果附带本次实际送入的 prompt 文本。
     *
     * @param provenanceJson {@link ImageGenService.RefGenResult#provenanceJson} — 参考图参与谱系
     */
    public record GenImageResult(String localPath, boolean sanitized, String finalPrompt,
                                 String provenanceJson) {}

    /**
     * Returns the saved workspace path, whether the prompt was rewritten, and the exact prompt
     * sent. Any fallbackMode other than "sanitize" (case-insensitive), null included, sends the
     * prompt once and lets every error propagate.
     */
    public GenImageResult generateImage(String projectId, String relativeWithinProject,
                                        String prompt, List<String> refPaths, String size,
                                        String fallbackMode) throws Exception {
        if (workspaceService == null) throw new IllegalStateException("Workspace 不可用");
        ImageGenConfig config = buildImageConfig();
        // The seed is set here because buildImageConfig leaves it unset.
        config.setSeed(projectSeed(projectId));
        String resolvedSize = (size == null || size.isBlank()) ? config.getDefaultSize() : size;
        // Style is applied before any sanitizing, so both rewrites work on the styled text and
        // finalPrompt includes the style prefix.
        prompt = applyStyle(projectId, prompt);
        log.info("[AIGC] generateImage model={} size={} refs={} fallback={}",
            config.getModel(), resolvedSize, refPaths == null ? 0 : refPaths.size(), fallbackMode);

        // 默认模式: 不做任何清洗/降级改写, 原样送生图服务,
        // 触发 DataInspectionFailed 时直接抛出。
        if (!"sanitize".equalsIgnoreCase(fallbackMode)) {
            ImageGenService.RefGenResult r = imageGenService.generateWithRefsDetailed(
                config, prompt, refPaths, resolvedSize);
            return new GenImageResult(save(projectId, relativeWithinProject, r.bytes(), refPaths),
                    false, prompt, r.provenanceJson());
        }

        // sanitize 模式: 先用规则词替换改写后的 prompt, 仍被内容安全拦截时再走 LLM 改写,
        // 并把改写 prompt 回带调用方。
        // 1. 规则词替换改写
        String ruleSafe = PromptSanitizer.sanitize(prompt);
        try {
            ImageGenService.RefGenResult r = imageGenService.generateWithRefsDetailed(
                config, ruleSafe, refPaths, resolvedSize);
            log.info("[AIGC] content-block fallback succeeded via rule-based sanitize");
            return new GenImageResult(save(projectId, relativeWithinProject, r.bytes(), refPaths),
                    true, ruleSafe, r.provenanceJson());
        } catch (Exception e1) {
            // Only content-block errors advance to the LLM stage; any other failure from the
            // rule-based attempt is rethrown unchanged.
            if (!isContentBlocked(e1)) throw e1;
            log.warn("[AIGC] rule-based sanitize still blocked, retrying with LLM rewrite");
            // 2. LLM 智能改写
            String llmSafe = llmService.rewriteSafePrompt(configService.getLatest(), prompt);
            try {
                ImageGenService.RefGenResult r = imageGenService.generateWithRefsDetailed(
                    config, llmSafe, refPaths, resolvedSize);
                log.info("[AIGC] content-block fallback succeeded via LLM rewrite");
                return new GenImageResult(save(projectId, relativeWithinProject, r.bytes(), refPaths),
                        true, llmSafe, r.provenanceJson());
            } catch (Exception e2) {
                if (!isContentBlocked(e2)) throw e2;
                // The wrapping message still contains DataInspectionFailed, so the same substring
                // test recognises the final failure, and the second error stays attached as the
                // cause.
                throw new IllegalStateException("DataInspectionFailed: 内容安全审核未通过（已尝试自动降级改写）", e2);
            }
        }
    }

    /**
     * Shared by all three successful generateImage paths; refPaths is used only for the log line.
     */
    private String save(String projectId, String relativeWithinProject,
                        byte[] bytes, List<String> refPaths) throws Exception {
        String path = workspaceService.saveAigcArtifact(projectId, relativeWithinProject, bytes);
        log.info("[AIGC] image saved: {} ({} bytes, {} refs)", path, bytes.length, refPaths == null ? 0 : refPaths.size());
        return path;
    }

    /** 上传音频只落盘这么多秒。 */
    private static final double VOICE_SAMPLE_MAX_SECONDS = 5.0;

    /**
     * 保存用户自行上传的图片到 Workspace，并返回保存路径。
     *
     * @param projectId AIGC 项目 ID（命名空间隔离）
     * @param relativeWithinProject 项目内相对路径
     * @param bytes 图片二进制
     */
    public String saveUploadedImage(String projectId, String relativeWithinProject, byte[] bytes) throws Exception {
        if (workspaceService == null) throw new IllegalStateException("Workspace 不可用");
        String path = workspaceService.saveAigcArtifact(projectId, relativeWithinProject, bytes);
        log.info("[AIGC] uploaded image saved: {} ({} bytes)", path, bytes == null ? 0 : bytes.length);
        return path;
    }

    /**
     * Stores an uploaded voice sample as WAV capped at VOICE_SAMPLE_MAX_SECONDS. The stored name
     * always ends in .wav, e.g. "voices/a.mp3" is saved as "voices/a.wav".
     */
    public String saveUploadedAudio(String projectId, String relativeWithinProject, byte[] bytes) throws Exception {
        if (workspaceService == null) throw new IllegalStateException("Workspace 不可用");
        // Empty input is rejected before any temp file is created.
        if (bytes == null || bytes.length == 0) throw new IllegalArgumentException("空音频文件");
        String wavRel = replaceExtWithWav(relativeWithinProject);
        byte[] wav;
        if (videoProcessService.isFfmpegAvailable()) {
            // 统一转码并截成 5 秒以内 WAV
            java.nio.file.Path tmpIn = java.nio.file.Files.createTempFile("aigc-voice-in-", uploadExt(relativeWithinProject));
            java.nio.file.Path tmpOut = java.nio.file.Files.createTempFile("aigc-voice-out-", ".wav");
            try {
                java.nio.file.Files.write(tmpIn, bytes);
                videoProcessService.transcodeAudioToWav(tmpIn, VOICE_SAMPLE_MAX_SECONDS, tmpOut);
                wav = java.nio.file.Files.readAllBytes(tmpOut);
            } finally {
                java.nio.file.Files.deleteIfExists(tmpIn);
                java.nio.file.Files.deleteIfExists(tmpOut);
            }
        } else {
            // Without ffmpeg only RIFF/WAVE input is accepted, because trimming is then done
            // directly on the WAV bytes.
            if (!isWav(bytes)) {
                throw new IllegalStateException("处理非 WAV 音频需要 ffmpeg，请安装 ffmpeg 或改上传 WAV 文件");
            }
            wav = TtsService.trimWavToSeconds(bytes, VOICE_SAMPLE_MAX_SECONDS);
        }
        String path = workspaceService.saveAigcArtifact(projectId, wavRel, wav);
        log.info("[AIGC] uploaded audio → WAV: {} ({} bytes ← {} bytes, cap {}s, ffmpeg={})",
            path, wav.length, bytes.length, VOICE_SAMPLE_MAX_SECONDS, videoProcessService.isFfmpegAvailable());
        return path;
    }

    /**
     * Example: "a/b.mp3" gives ".mp3"; a path with no dot, a bare trailing "." (length 1), or a
     * suffix longer than 8 characters gives ".tmp".
     */
    private static String uploadExt(String rel) {
        int dot = rel == null ? -1 : rel.lastIndexOf('.');
        String ext = dot >= 0 ? rel.substring(dot) : ".tmp";
        return ext.length() >= 2 && ext.length() <= 8 ? ext : ".tmp";
    }

    private static String replaceExtWithWav(String rel) {
        // Only a dot after the last '/' or '\' counts, so "dir.v2/clip" becomes "dir.v2/clip.wav"
        // instead of cutting into the directory name.
        int slash = Math.max(rel.lastIndexOf('/'), rel.lastIndexOf('\\'));
        int dot = rel.lastIndexOf('.');
        return dot > slash ? rel.substring(0, dot) + ".wav" : rel + ".wav";
    }

    private static boolean isWav(byte[] bytes) {
        // Checks the 12-byte RIFF header: "RIFF" at offsets 0-3 and "WAVE" at 8-11. The chunk size
        // in bytes 4-7 is not inspected.
        return bytes != null && bytes.length >= 12
            && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
            && bytes[8] == 'W' && bytes[9] == 'A' && bytes[10] == 'V' && bytes[11] == 'E';
    }

    /**
     * 合成音色试听，落 WAV 到指定相对路径，返回路径。
     * 复刻音色的 model 取复刻记录里的目标模型。
     * 试听默认只出 5 秒；full=true 出完整片段。
     */
    public String synthesizeVoiceSample(String projectId, String relativeWithinProject, String text, String voice) throws Exception {
        // The short overload always trims the preview to VOICE_SAMPLE_MAX_SECONDS.
        return synthesizeVoiceSample(projectId, relativeWithinProject, text, voice, false);
    }

    public String synthesizeVoiceSample(String projectId, String relativeWithinProject,
                                        String text, String voice, boolean full) throws Exception {
        if (workspaceService == null) throw new IllegalStateException("Workspace 不可用");
        AigcConfig aigcConfig = configService.getLatest();
        AigcLlmService.requireUsableApiKey(aigcConfig);
        // Text and voice are validated only after the config and key check, so a key problem is
        // reported first.
        if (text == null || text.isBlank()) throw new IllegalArgumentException("text is required");
        if (voice == null || voice.isBlank()) throw new IllegalArgumentException("voice is required");

        String model = aigcConfig.getTtsModel();
        if (model == null || model.isBlank()) model = "qwen3-tts-flash";
        // When a clone record matches the voice id, its target model replaces the configured or
        // default model and its last-used time is updated; otherwise the configured model stands.
        AigcVoiceClone clone = voiceCloneRepository.findByVoiceId(voice);
        if (clone != null) {
            model = clone.getTargetModel();
            voiceCloneRepository.touchLastUsed(clone.getId());
        }

        TtsConfig ttsConfig = new TtsConfig();
        ttsConfig.setApiUrl(aigcConfig.getApiUrl());
        ttsConfig.setApiKey(aigcConfig.getApiKey());
        ttsConfig.setPlaybackRate(aigcConfig.getPlaybackRate());

        // The third argument is passed as null for every preview.
        byte[] wav = ttsService.synthesizeToWav(ttsConfig, model, voice, null, text);
        // The untrimmed length is kept only to log the raw size beside the trimmed one.
        int rawLen = wav.length;
        if (!full) wav = TtsService.trimWavToSeconds(wav, VOICE_SAMPLE_MAX_SECONDS);
        String path = workspaceService.saveAigcArtifact(projectId, relativeWithinProject, wav);
        log.info("[AIGC] voice sample synthesized: {} (voice={}, model={}, {} bytes, raw {} bytes, full={})",
            path, voice, model, wav.length, rawLen, full);
        return path;
    }

    private static boolean isContentBlocked(Throwable e) {
        // Only the exception's own message is tested; a DataInspectionFailed that appears only in
        // a cause's message is not matched.
        String msg = e == null ? null : e.getMessage();
        return msg != null && msg.contains("DataInspectionFailed");
    }

    // ===== 首帧 / 尾帧提取 =====

    /**
     * 从已生成视频中提取首帧和尾帧。
     *
     * @param projectId AIGC 项目 ID
     * @param segmentId 片段 ID
     * @param videoRelPath 视频相对数仓路径
     * @return map: firstFramePath, lastFramePath (相对数仓路径)
     */
    public Map<String, String> extractFrames(String projectId, String segmentId, String videoRelPath) throws Exception {
        if (workspaceService == null) throw new IllegalStateException("Workspace 不可用");
        // videoRelPath is a full workspace-relative path, while the frame paths below are built
        // from projectId and segmentId.
        Path video = workspaceService.resolveWorkspacePath(videoRelPath);

        String firstRel = "segments/" + segmentId + "/first-frame.png";
        String lastRel = "segments/" + segmentId + "/last-frame.png";
        Path firstAbs = workspaceService.resolveWorkspacePath("multimodal/aigc/" + projectId + "/" + firstRel);
        Path lastAbs = workspaceService.resolveWorkspacePath("multimodal/aigc/" + projectId + "/" + lastRel);

        // Frame paths are fixed per segment, so every call for a segment targets the same two
        // files.
        videoProcessService.extractFirstFrame(video, firstAbs);
        videoProcessService.extractLastFrame(video, lastAbs);

        // LinkedHashMap keeps firstFramePath ahead of lastFramePath in the returned map.
        Map<String, String> out = new LinkedHashMap<>();
        out.put("firstFramePath", "multimodal/aigc/" + projectId + "/" + firstRel);
        out.put("lastFramePath", "multimodal/aigc/" + projectId + "/" + lastRel);
        return out;
    }

    // ===== 拼接 =====

    /**
     * 拼接多段视频为最终成片。
     * @param videoRelPaths 按顺序传入的相对路径列表
     * @return 最终成片相对路径
     */
    public String compose(String projectId, List<String> videoRelPaths) throws Exception {
        if (workspaceService == null) throw new IllegalStateException("Workspace 不可用");
        if (videoRelPaths == null || videoRelPaths.isEmpty()) {
            throw new IllegalArgumentException("没有可拼接的片段视频");
        }
        List<Path> abs = new ArrayList<>();
        for (String rel : videoRelPaths) {
            // Null or blank entries are skipped rather than rejected; input order is preserved for
            // concatenation.
            if (rel == null || rel.isBlank()) continue;
            abs.add(workspaceService.resolveWorkspacePath(rel));
        }
        String finalRel = "multimodal/aigc/" + projectId + "/final.mp4";
        Path output = workspaceService.resolveWorkspacePath(finalRel);
        // 防空转: 段列表与上次拼接相同且 final.mp4 比所有段视频都新时,拼接结果是幂等的,跳过重合成(省一次全量重编码)。
        if (abs.equals(lastComposed.get(finalRel)) && isFinalFresh(output, abs)) {
            log.info("[AIGC] compose: final.mp4 比所有段视频新，跳过重合成直接复用 ({} 段)", abs.size());
            return finalRel;
        }
        videoProcessService.concatVideos(abs, output);
        // Recorded right after concat and before normalising. A successful normalisation rewrites
        // final.mp4, which only makes it newer and keeps the freshness check passing next time.
        lastComposed.put(finalRel, List.copyOf(abs));
        // 成片响度归一到 -14 LUFS;失败不致命,保留未归一版本。
        try {
            // Normalisation is best-effort: a false return or an exception leaves the concatenated
            // file in place, and finalRel is still returned.
            if (videoProcessService.loudnessNormalize(output)) {
                log.info("[AIGC] compose: 成片响度已归一 -14 LUFS");
            }
        } catch (Exception e) {
            log.warn("[AIGC] compose: 响度归一失败（保留未归一成片）: {}", e.getMessage());
        }
        return finalRel;
    }

    /**
     * 拼接多段音频为一段整曲，输出扩展名取首个带扩展名的输入路径。
     *
     * @param audioRelPaths 按顺序传入的音频相对数仓路径（至少 1 段）
     * @return 拼接后整曲相对路径 multimodal/aigc/{projectId}/final.{ext}
     */
    public String concatAudio(String projectId, List<String> audioRelPaths) throws Exception {
        if (workspaceService == null) throw new IllegalStateException("Workspace 不可用");
        if (audioRelPaths == null || audioRelPaths.isEmpty()) {
            throw new IllegalArgumentException("没有可拼接的音频");
        }
        List<Path> abs = new ArrayList<>();
        String ext = null;
        for (String rel : audioRelPaths) {
            if (rel == null || rel.isBlank()) continue;
            abs.add(workspaceService.resolveWorkspacePath(rel));
            int dot = rel.lastIndexOf('.');
            // The extension comes from the first non-blank path that ends in a non-empty suffix.
            // Example: ["a", "b.WAV", "c.mp3"] gives "wav", so the output is final.wav.
            if (ext == null && dot >= 0 && dot < rel.length() - 1) {
                ext = rel.substring(dot + 1).toLowerCase();
            }
        }
        // Needed because a list holding only null or blank entries passes the earlier isEmpty
        // check.
        if (abs.isEmpty()) throw new IllegalArgumentException("没有可拼接的音频");
        if (ext == null) ext = "mp3"; // 兜底：无扩展名输入走 mp3 容器
        String finalRel = "multimodal/aigc/" + projectId + "/final." + ext;
        Path output = workspaceService.resolveWorkspacePath(finalRel);
        // Unlike compose, no freshness check is made; every call re-runs the audio concat.
        videoProcessService.concatAudio(abs, output);
        return finalRel;
    }

    /** final 输出是否比全部输入都新（输入未变即幂等，复用而非重编码）。 */
    private boolean isFinalFresh(Path output, List<Path> inputs) {
        // Missing files and any I/O exception return false, which forces a full re-encode. An
        // input with exactly the same timestamp as the output still counts as fresh; only a
        // strictly newer input forces a rebuild.
        try {
            if (!Files.exists(output)) return false;
            long outT = Files.getLastModifiedTime(output).toMillis();
            for (Path in : inputs) {
                if (!Files.exists(in)) return false;
                if (Files.getLastModifiedTime(in).toMillis() > outT) return false;
            }
            return true;
        } catch (Exception e) { return false; }
    }

    // ===== 视频生成 & 轮询 =====

    private ImageGenConfig buildVideoConfig() {
        AigcConfig aigcConfig = configService.getLatest();
        // pollVideo and submitContinuation also build their config here, so they go through the
        // same API-key check as i2v submits.
        AigcLlmService.requireUsableApiKey(aigcConfig);
        ImageGenConfig genConfig = new ImageGenConfig();
        genConfig.setApiUrl(aigcConfig.getApiUrl());
        genConfig.setApiKey(aigcConfig.getApiKey());
        // 防串用: 模型未配置时回退 wan2.7-i2v(不复用生图模型)
        String i2v = aigcConfig.getI2vModel();
        // Example: a null or blank i2v model gives wan2.7-i2v; the image model is never reused for
        // video.
        genConfig.setVideoModel(i2v == null || i2v.isBlank() ? "wan2.7-i2v" : i2v);
        return genConfig;
    }

    /**
     * 提交图生视频任务（异步）。返回 task_id 供轮询。
     */
    public VideoGenService.SubmitResult submitVideo(String projectId, String imagePath,
                                                     String instruction, Integer duration,
                                                     String resolution, Integer seed) {
        // The service being absent is reported in the returned result rather than thrown.
        if (videoGenService == null) {
            return new VideoGenService.SubmitResult(false, null, null, "视频生成服务不可用");
        }
        ImageGenConfig genConfig = buildVideoConfig();
        genConfig.setSeed(seed);
        // The instruction passes through applyVideoGuards; null or blank instructions reach the
        // service unchanged.
        return videoGenService.submitVideoTask(genConfig, imagePath, applyVideoGuards(instruction), duration, resolution, null, projectId);
    }

    /**
     * 提交文生视频任务（异步）。无首帧参考图,视频模型取配置的 t2v 模型,
     * 未配置时回退 wan2.7-t2v(不复用生图模型)。
     */
    public VideoGenService.SubmitResult submitTextVideo(String projectId, String prompt,
                                                        Integer duration, String resolution,
                                                        String ratio, Integer seed) {
        if (videoGenService == null) {
            return new VideoGenService.SubmitResult(false, null, null, "视频生成服务不可用");
        }
        AigcConfig aigcConfig = configService.getLatest();
        // Key 无效/未配置 → 直接返回失败及原因,不触达模型服务
        String keyProblem = AigcLlmService.apiKeyProblem(aigcConfig);
        if (keyProblem != null) {
            return new VideoGenService.SubmitResult(false, null, null, keyProblem);
        }
        ImageGenConfig genConfig = new ImageGenConfig();
        genConfig.setApiUrl(aigcConfig.getApiUrl());
        genConfig.setApiKey(aigcConfig.getApiKey());
        genConfig.setSeed(seed);
        // 常规防呆:模型未配置回退 wan2.7-t2v(不复用生图模型)
        String t2v = aigcConfig.getT2vModel();
        genConfig.setVideoModel(t2v == null || t2v.isBlank() ? "wan2.7-t2v" : t2v);
        return videoGenService.submitTextToVideoTask(genConfig, applyVideoGuards(prompt), duration, resolution, ratio, null, projectId);
    }

    /** 参考生视频单个参考: path=参考图地址; type=first_frame 为首帧,缺省为 reference_image; voice=可选音色。 */
    public record R2vRef(String path, String type, String name, String voice, String description) {}

    /** 当前配置模型某模态的单段时长上限(秒)。
     *  kind: i2v(图生)/t2v(文生)/r2v(参考)。 */
    public int videoDurationCapSeconds(String kind) {
        return VideoGenService.maxDurationSeconds(videoModelFor(kind));
    }

    /** 当前配置的生视频模型名（i2v/t2v/r2v），未配置按默认。 */
    public String videoModelFor(String kind) {
        AigcConfig aigcConfig = configService.getLatest();
        // A null or unknown kind falls to the i2v branch, and a null config yields the built-in
        // default for each kind.
        return switch (kind == null ? "" : kind) {
            case "t2v" -> aigcConfig != null && !isBlankStr(aigcConfig.getT2vModel()) ? aigcConfig.getT2vModel() : "wan2.7-t2v";
            case "r2v" -> aigcConfig != null && !isBlankStr(aigcConfig.getR2vModel()) ? aigcConfig.getR2vModel() : "wan2.7-r2v";
            default -> aigcConfig != null && !isBlankStr(aigcConfig.getI2vModel()) ? aigcConfig.getI2vModel() : "wan2.7-i2v";
        };
    }

    /** 当前配置的 i2v 模型是否支持尾帧续接。 */
    public boolean continuationSupported() {
        return VideoGenService.supportsContinuation(videoModelFor("i2v"));
    }

    /** 当前配置的 R2V 模型单次可输入的参考图总数上限。 */
    public int maxReferenceImages() {
        return VideoGenService.maxReferenceImages(videoModelFor("r2v"));
    }

    /** 参考生视频参考图超上限预校验 - 返回非 null 错误消息则拒绝下单。 */
    static String refImagesExceededMessage(String model, java.util.List<R2vRef> refs) {
        int max = VideoGenService.maxReferenceImages(model);
        // Only entries whose type is not "first_frame" count, and a null type counts as a
        // reference image. Example: with a limit of 4, five reference images plus one first_frame
        // give a count of 5 and a rejection message.
        long count = refs.stream().filter(r -> !"first_frame".equals(r.type())).count();
        if (count <= max) return null;
        return String.format("REF_IMAGES_EXCEEDED: 参考图 %d 张超过 %s 上限 %d 张，请减少参考图",
            count, model, max);
    }

    private static boolean isBlankStr(String s) {
        return s == null || s.isBlank();
    }

    /**
     * 提交参考生视频（异步）。
     * 没有参考图时降级为 i2v(有首帧)或 t2v;wan3.0 的音色作为 reference_audio 附在 media 末尾,
     * 并经文案「音频N是X的音色」绑定;其余模型的音色随参考图挂载。
     */
    public VideoGenService.SubmitResult submitReferenceVideo(String projectId, java.util.List<R2vRef> refs,
                                                              String basePrompt, Integer duration,
                                                              String resolution, String ratio, Integer seed) {
        if (videoGenService == null) {
            return new VideoGenService.SubmitResult(false, null, null, "视频生成服务不可用");
        }
        AigcConfig aigcConfig = configService.getLatest();
        String keyProblem = AigcLlmService.apiKeyProblem(aigcConfig);
        if (keyProblem != null) {
            return new VideoGenService.SubmitResult(false, null, null, keyProblem);
        }
        // A null or empty list fails before any model is chosen.
        if (refs == null || refs.isEmpty()) {
            return new VideoGenService.SubmitResult(false, null, null, "R2V 至少需要 1 张参考图");
        }
        // 只有首帧、没有任何参考图 → 不适用 R2V
        boolean hasRefImage = refs.stream().anyMatch(r -> !"first_frame".equals(r.type()));
        if (!hasRefImage) {
            String firstFrame = refs.stream()
                .filter(r -> "first_frame".equals(r.type()))
                .map(R2vRef::path).filter(p -> p != null && !p.isBlank())
                .findFirst().orElse(null);
            if (firstFrame != null) {
                // 降级 i2v:单张首帧图生视频
                log.info("[AIGC] R2V 仅首帧无参考图 → 降级 i2v 首帧图生视频: {}", firstFrame);
                // The i2v fallback uses the i2v model and buildVideoConfig; the ratio argument is
                // not passed on.
                return submitVideo(projectId, firstFrame, basePrompt, duration, resolution, seed);
            }
            // 无参考图无首帧 → 降级 t2v 文生视频
            log.info("[AIGC] R2V 无参考图无首帧 → 降级 t2v 文生视频");
            // Reached also when first_frame entries exist but all their paths are null or blank.
            return submitTextVideo(projectId, basePrompt, duration, resolution, ratio, seed);
        }
        // 模型未配置时回退 wan2.7-r2v
        String r2v = aigcConfig.getR2vModel();
        if (r2v == null || r2v.isBlank()) r2v = "wan2.7-r2v";
        boolean wan3 = r2v.startsWith("wan3.0");
        // 参考图超当前模型上限 → 提前拒绝下单
        String exceeded = refImagesExceededMessage(r2v, refs);
        if (exceeded != null) {
            log.warn("[AIGC] R2V 提前拒绝：{}", exceeded);
            return new VideoGenService.SubmitResult(false, null, r2v, exceeded);
        }
        // Only wan2.7 models keep first_frame entries; for other models they are skipped in the
        // loop below and never counted against the limit.
        boolean supportsFirstFrame = r2v.startsWith("wan2.7");
        // reference_image 声明:把每个参考要素与"图N"绑定,降低模型自由发挥。
        // happyhorse 用「[Image N]为X参考」,其余模型用「图N是X」。
        boolean happyhorse = r2v.startsWith("happyhorse");
        java.util.List<String> decls = new java.util.ArrayList<>();
        java.util.List<String> cards = new java.util.ArrayList<>(); // 角色卡片指引前缀(详见 refCard)
        int imgNo = 0;
        java.util.List<VideoGenService.RefMedia> media = new java.util.ArrayList<>();
        java.util.List<VideoGenService.RefMedia> wan3Audio = new java.util.ArrayList<>();
        java.util.List<String> audioDecls = new java.util.ArrayList<>();
        for (R2vRef r : refs) {
            // A null or blank type is stored in media as reference_image.
            String type = (r.type() == null || r.type().isBlank()) ? "reference_image" : r.type();
            // 模型不支持的首帧直接丢弃
            if ("first_frame".equals(type) && !supportsFirstFrame) continue;
            // wan3.0 音色改由文案绑定 → 参考图不带 referenceVoice,
            // 音色音频单独作 reference_audio 追加到 media 末尾;其余模型保留 referenceVoice
            media.add(new VideoGenService.RefMedia(r.path(), type, wan3 ? null : r.voice()));
            // imgNo counts only reference_image entries, so a first_frame does not shift
            // numbering. Example: refs [first_frame, A, B] give "图1是A，图2是B".
            if ("reference_image".equals(type)) {
                imgNo++;
                String name = r.name() == null ? "" : r.name().trim();
                // Nameless refs still go into media and still use up a number, but get no
                // declaration or card. Example: [unnamed, B] gives only "图2是B".
                if (!name.isEmpty()) {
                    decls.add(refDeclaration(imgNo, name, happyhorse));
                    // 角色描述(截断后)拼进文案作视觉锚点
                    String card = refCard(imgNo, name, r.description(), happyhorse);
                    if (card != null) cards.add(card);
                }
                // wan3.0: 该参考的音色作为 reference_audio 追加(至多 3 个,超出舍去)
                if (wan3 && r.voice() != null && !r.voice().isBlank() && wan3Audio.size() < WAN3_AUDIO_MAX_ITEMS) {
                    wan3Audio.add(new VideoGenService.RefMedia(r.voice(), "reference_audio", null));
                    // 文案指引绑定: 仅对有效角色名声明
                    if (!name.isEmpty()) audioDecls.add("音频" + wan3Audio.size() + "是" + name + "的音色");
                }
            }
        }
        // 音色音频置于 media 末尾
        media.addAll(wan3Audio);
        // Audio declarations follow all image declarations in the joined text.
        decls.addAll(audioDecls); // 文案里 音频1/2/3 依次对应 media 末尾的音频
        String base = basePrompt == null ? "" : basePrompt;
        // 声明前缀,如「图1是X，图2是Y，音频1是X的音色。」;
        // 角色卡片指引紧随声明、先于分镜文案
        StringBuilder head = new StringBuilder();
        // Example: names A and B with A's voice on wan3.0 give "图1是A，图2是B，音频1是A的音色。", then any
        // cards, then the base prompt.
        if (!decls.isEmpty()) head.append(String.join("，", decls)).append("。");
        for (String card : cards) head.append(card);
        // Guards run on the whole text, head included, so they are placed before the first "台词："
        // in the base prompt or appended at the end.
        String prompt = applyVideoGuards(head + base);
        ImageGenConfig genConfig = new ImageGenConfig();
        genConfig.setApiUrl(aigcConfig.getApiUrl());
        genConfig.setApiKey(aigcConfig.getApiKey());
        genConfig.setVideoModel(r2v);
        genConfig.setSeed(seed);
        return videoGenService.submitReferenceToVideoTask(genConfig, media, prompt, duration, resolution, ratio, null, projectId);
    }

    /** 参考声明片段: happyhorse「[Image N]为X参考」 / 其余「图N是X」。无名参考由调用方跳过。 */
    static String refDeclaration(int imgNo, String name, boolean happyhorse) {
        // Example: imgNo 2, name "X" gives "[Image 2]为X参考" for happyhorse and "图2是X" otherwise.
        return happyhorse ? "[Image " + imgNo + "]为" + name + "参考" : "图" + imgNo + "是" + name;
    }

    /** 角色卡片描述的截断长度。 */
    private static final int CARD_DESC_MAX_CHARS = 40;
    /** 台词段起点标记: 存在时护栏插在它之前,并追加口型同步指引。 */
    private static final String DIALOGUE_MARK = "台词：";
    /** 已含此标记的文案不再追加护栏。 */
    private static final String GUARD_MARK = "不出现字幕";
    /**
     * TEXT_GUARD contains GUARD_MARK, so text already passed through applyVideoGuards is returned
     * unchanged on a second pass.
     */
    private static final String TEXT_GUARD = "画面不出现字幕、水印、logo。";
    /** 文案含台词时追加的口型同步指引,位于 TEXT_GUARD 之前。 */
    private static final String LIPSYNC_GUARD =
        "人物口型与台词自然同步，每句台词必须完整念出不省略。";
    /** wan3.0 单次最多附带的音色音频数。 */
    private static final int WAN3_AUDIO_MAX_ITEMS = 3;

    /**
     * 角色卡片指引: happyhorse「[Image N]X：描述。」,其余「图NX：描述。」。
     * 描述为空时返回 null。
     */
    static String refCard(int imgNo, String name, String description, boolean happyhorse) {
        String d = capCardDesc(description);
        // A description that is empty after trimming and removing trailing punctuation gives no
        // card.
        if (d.isEmpty()) return null; // 无描述不出卡片(不影响 reference_image 声明)
        return happyhorse ? "[Image " + imgNo + "]" + name + "：" + d + "。"
                          : "图" + imgNo + name + "：" + d + "。";
    }

    /** 卡片描述截断: 去尾标点 → 长度≤N 整段用 / 否则硬截 N 再切到末标点。 */
    private static String capCardDesc(String description) {
        String d = description == null ? "" : description.trim();
        // Trailing punctuation and whitespace are stripped repeatedly. Example: "brave。 ," becomes
        // "brave".
        while (!d.isEmpty() && "。！？；，、.!?;,".indexOf(d.charAt(d.length() - 1)) >= 0) {
            d = d.substring(0, d.length() - 1).trim();
        }
        // Length counts UTF-16 chars; up to 40 chars are kept whole.
        if (d.length() <= CARD_DESC_MAX_CHARS) return d;
        String cut = d.substring(0, CARD_DESC_MAX_CHARS);
        // Scans backward from index 39 to index 1 and cuts just before the first punctuation mark
        // found; a mark at index 0 is ignored. Example: 50 chars with a comma at index 30 keep the
        // first 30 chars; with no mark the hard 40-char cut stays.
        for (int i = cut.length() - 1; i > 0; i--) {
            if ("。！？；，、.!?;,".indexOf(cut.charAt(i)) >= 0) return cut.substring(0, i);
        }
        return cut;
    }

    /** 视频护栏: 文案含「台词：」时追加口型同步指引,并始终追加不出字幕/水印/logo 指引。
     *  - 护栏插在首个「台词：」之前;没有台词时追加到文案末尾。
     *  - 幂等: 文案已含「不出现字幕」时原样返回。 */
    static String applyVideoGuards(String prompt) {
        if (prompt == null || prompt.isBlank()) return prompt;
        if (prompt.contains(GUARD_MARK)) return prompt; // 已有护栏指引 → 幂等
        // Only the first "台词：" matters; later dialogue markers stay in the tail untouched.
        int cut = prompt.indexOf(DIALOGUE_MARK);
        String audioSync = cut >= 0 ? LIPSYNC_GUARD : "";
        String guard = audioSync + TEXT_GUARD;
        // Example: "走进房间 台词：你好" becomes "走进房间。" plus LIPSYNC_GUARD and TEXT_GUARD, then "台词：你好";
        // without a marker, "A scene" becomes "A scene。" followed by TEXT_GUARD alone.
        String head = (cut < 0 ? prompt : prompt.substring(0, cut)).stripTrailing();
        StringBuilder sb = new StringBuilder();
        // When the prompt starts with "台词：" the head is empty, so the guard comes first with no
        // separator.
        if (!head.isEmpty()) {
            sb.append(head);
            if ("。！？；，、.!?;,".indexOf(head.charAt(head.length() - 1)) < 0) sb.append('。');
        }
        sb.append(guard);
        if (cut >= 0) sb.append(prompt.substring(cut)); // 台词段接在护栏之后
        return sb.toString();
    }

    /** 轮询视频任务(每次查询一次状态,不阻塞)。 */
    public VideoGenService.VideoStatus pollVideo(String taskId) {
        if (videoGenService == null) {
            return new VideoGenService.VideoStatus("FAILED", null, null, "视频生成服务不可用");
        }
        // Makes a single status query per call; awaitVideo supplies the repeat loop for
        // continuations.
        return videoGenService.pollVideoTask(buildVideoConfig(), taskId);
    }

    /**
     * 超过单段时长的续接生成：首段由图生视频产出(15 秒)，之后每段以上一段为输入续接，
     * 经 trimVideoStart 去掉开头重叠的 1 秒后拼接,直到累计 ≥ targetDuration。
     * 全程同步阻塞,调用方须在后台线程执行。
     *
     * @param segmentId 分镜段 ID（产物落 segments/{segmentId}/）
     * @param imagePath 分镜首帧数仓相对路径（同图生视频入参 imagePath）
     */
    public ContinuationResult generateVideoWithContinuation(String projectId, String segmentId,
            String imagePath, String instruction, int targetDuration, String resolution,
            java.util.function.BooleanSupplier cancelled) throws Exception {
        if (workspaceService == null) throw new IllegalStateException("Workspace 不可用");
        // The project seed is read once and reused for every part.
        Integer seed = projectSeed(projectId); // 各段同种子
        java.util.List<String> parts = new java.util.ArrayList<>();
        // The first clip is always generated at CONTINUATION_CLIP_SECONDS from the image and stays
        // untrimmed.
        String clip1 = awaitVideo(submitVideo(projectId, imagePath, instruction, CONTINUATION_CLIP_SECONDS, resolution, seed), cancelled);
        parts.add(clip1);
        double accumulated = CONTINUATION_CLIP_SECONDS;
        String tail = clip1;
        int partNo = 1;
        // Example: target 40 gives 15, then 29 after part-2, then 43 after part-3, so three parts.
        // A target of 15 or less yields only clip1, which is still concatenated into final.mp4.
        while (accumulated < targetDuration) {
            // Cancellation is checked between parts here and before every poll inside awaitVideo.
            if (cancelled.getAsBoolean()) throw new InterruptedException("cancelled during continuation");
            // The tail is a workspace-relative path used as the continuation's input video; on the
            // first pass it is the untrimmed clip1.
            String raw = awaitVideo(submitContinuation(projectId, tail, instruction, CONTINUATION_CLIP_SECONDS, resolution, seed), cancelled);
            partNo++; // part-2 起;首段为 clip1
            String trimmedRel = "multimodal/aigc/" + projectId + "/segments/" + segmentId + "/part-" + partNo + ".mp4";
            // The trimmed copy is written to part-N; the raw clip returned by the poll stays at
            // its own path.
            videoProcessService.trimVideoStart(workspaceService.resolveWorkspacePath(raw),
                CONTINUATION_OVERLAP_SECONDS, workspaceService.resolveWorkspacePath(trimmedRel));
            parts.add(trimmedRel);
            // 去掉重叠后每段有效新增约 15-1=14 秒
            accumulated += CONTINUATION_CLIP_SECONDS - CONTINUATION_OVERLAP_SECONDS;
            tail = trimmedRel; // 下一段以已去重叠的 part 为输入
        }
        String finalRel = "multimodal/aigc/" + projectId + "/segments/" + segmentId + "/final.mp4";
        java.util.List<Path> absParts = new java.util.ArrayList<>();
        for (String p : parts) absParts.add(workspaceService.resolveWorkspacePath(p));
        // The concat order is clip1 followed by the trimmed parts, matching the parts list in the
        // result.
        videoProcessService.concatVideos(absParts, workspaceService.resolveWorkspacePath(finalRel));
        log.info("[AIGC] continuation done: project={}, segment={}, parts={}, target={}s",
            projectId, segmentId, parts.size(), targetDuration);
        return new ContinuationResult(finalRel, parts);
    }

    /** 续接生成结果：final 合并成片 + 各段文件。 */
    public record ContinuationResult(String finalPath, java.util.List<String> parts) {}

    /**
     * 提交一段续接视频任务。seed 由 generateVideoWithContinuation 统一透传(各段同种子)。
     */
    public VideoGenService.SubmitResult submitContinuation(String projectId, String videoPath,
                                                            String instruction, Integer duration,
                                                            String resolution, Integer seed) {
        if (videoGenService == null) {
            return new VideoGenService.SubmitResult(false, null, null, "视频生成服务不可用");
        }
        ImageGenConfig genConfig = buildVideoConfig();
        genConfig.setSeed(seed);
        // Unlike the other submits, the instruction is passed without applyVideoGuards.
        return videoGenService.submitContinuationTask(genConfig, videoPath, instruction, duration, resolution, null, projectId);
    }

    private static final int CONTINUATION_CLIP_SECONDS = 15;          // 单段视频时长(秒)
    private static final double CONTINUATION_OVERLAP_SECONDS = 1.0;   // 段间重叠(去掉后拼接)
    private static final long CONTINUATION_POLL_INTERVAL_MS = 5_000;  // 轮询间隔
    /**
     * 900,000 ms is 15 minutes; at a 5-second interval that allows about 180 polls per part.
     */
    private static final long CONTINUATION_MAX_WAIT_MS = 900_000;     // 单段上限 15 分钟

    /** 轮询一个视频任务直到成功(返回本地视频数仓相对路径)、失败、超时或取消。 */
    private String awaitVideo(VideoGenService.SubmitResult sr, java.util.function.BooleanSupplier cancelled)
            throws Exception {
        // A failed or task-less submit throws at once with the service's error text, or a default
        // message when none is given.
        if (sr == null || !sr.success || sr.taskId == null) {
            throw new IllegalStateException(sr != null && sr.error != null ? sr.error : "视频提交失败");
        }
        long startedAt = System.currentTimeMillis();
        // The wait is measured from the start of polling, and the loop sleeps before each poll, so
        // the first status check happens after 5 seconds.
        while (System.currentTimeMillis() - startedAt < CONTINUATION_MAX_WAIT_MS) {
            if (cancelled.getAsBoolean()) throw new InterruptedException("cancelled during video poll");
            Thread.sleep(CONTINUATION_POLL_INTERVAL_MS);
            VideoGenService.VideoStatus vs = pollVideo(sr.taskId);
            // A SUCCEEDED status without a localPath keeps polling, as do all states other than
            // FAILED.
            if ("SUCCEEDED".equals(vs.status) && vs.localPath != null) return vs.localPath;
            if ("FAILED".equals(vs.status)) {
                throw new IllegalStateException(vs.error != null ? vs.error : "视频生成失败");
            }
        }
        // A timeout throws without any cancel request being sent for the task.
        throw new IllegalStateException("视频生成超时");
    }

    /**
     * Exposes ffmpeg availability from VideoProcessService, the same check saveUploadedAudio uses
     * to choose its path.
     */
    public boolean isFfmpegAvailable() {
        return videoProcessService.isFfmpegAvailable();
    }
}
