/*
 * Generates background music through a synchronous HTTP call, downloads the returned audio into
 * the workspace and returns its path with duration, lyrics, request provenance and audio
 * properties. generateMusic wraps the work in the model-operation runner. generateMusicOwned
 * resolves config, model, format and gender, then calls doGenerate up to three times while the
 * service reports a content-inspection failure: as given, with sanitized lyrics, then instrumental
 * without lyrics. doGenerate builds the body through buildMusicInput, posts it to the endpoint
 * from musicUrl, reads the audio URL and metadata, then downloads, saves and probes the file.
 */
package com.mivelor.server.aigc;

import com.aliyun.odps.agentic.net.NetworkTransport;
import com.aliyun.odps.agentic.operation.ModelOperationRunner;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.workspace.WorkspaceService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 背景音乐生成服务（DashScope fun-music）。
 * 同步调用音乐生成端点：
 *   POST /api/v1/services/audio/music/generation → output.audio.url
 *   下载音频 → 保存 workspace → 返回路径 + 歌词 + provenance
 * 内容审核拦截时先净化歌词重试，仍被拦截则降级为纯音乐。
 */
@Service
public class MusicGenService {

    private static final Logger log = LoggerFactory.getLogger(MusicGenService.class);

    /**
     * Default runner that keeps the field non-null when no instance is injected through the setter
     * below.
     */
    private ModelOperationRunner modelOperations = new ModelOperationRunner();

    @Autowired
    void setModelOperations(ModelOperationRunner modelOperations) {
        this.modelOperations = modelOperations;
    }

    private final AigcConfigService configService;
    private final ObjectMapper objectMapper;
    private final WorkspaceService workspaceService;
    private final VideoProcessService videoProcessService;

    private final HttpClient httpClient;

    /**
     * Workspace and video processing are optional beans: without a workspace every generation
     * fails, and without video processing the bitrate is reported as 0.
     */
    public MusicGenService(AigcConfigService configService, ObjectMapper objectMapper,
                           @Autowired(required = false) WorkspaceService workspaceService,
                           @Autowired(required = false) VideoProcessService videoProcessService) {
        this.configService = configService;
        this.objectMapper = objectMapper;
        this.workspaceService = workspaceService;
        this.videoProcessService = videoProcessService;
        // One client serves both the generation POST and the audio download; the 30 s limit bounds
        // only connecting, while each request sets its own overall timeout.
        this.httpClient = NetworkTransport.httpClientBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();
    }

    public record MusicResult(
        String localPath,       // workspace 相对路径
        double duration,        // 秒
        String lyrics,          // 实际歌词（可能从 output.extra_info 返回）
        String provenanceJson,  // {"request_id": "..."}
        int sampleRate,         // Hz（从 extra_info 取，未取到为 0）
        int channels,           // 声道数（1 单声道 / 2 立体声；未取到为 0）
        int bitrateKbps         // 实测码率 kbps（未探测到为 0）
    ) {}

    /**
     * 生成背景音乐（同步调用）。
     * @param isInstrumental true=纯音乐，false=按 lyrics 演唱
     */
    public MusicResult generateMusic(String projectId, String segmentId, String prompt,
                                      String lyrics, boolean isInstrumental, String gender,
                                      String format) throws Exception {
        // The lambda can't declare checked exceptions, so sneakyThrow rethrows any Throwable from
        // generation unchanged rather than wrapped.
        return modelOperations.run("music.generate", ModelOperationRunner.Modality.AUDIO,
            stage -> {
                try {
                    return generateMusicOwned(projectId, segmentId, prompt, lyrics, isInstrumental, gender, format);
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            });
    }

    private MusicResult generateMusicOwned(String projectId, String segmentId, String prompt,
                                      String lyrics, boolean isInstrumental, String gender,
                                      String format) throws Exception {
        // Checked before any network call, so no request is sent when the result couldn't be
        // saved.
        if (workspaceService == null) throw new IllegalStateException("Workspace 不可用");
        AigcConfig config = configService.getLatest();
        AigcLlmService.requireUsableApiKey(config);
        // A null or blank configured model falls back to fun-music-v1.
        String model = (config.getMusicModel() != null && !config.getMusicModel().isBlank())
            ? config.getMusicModel() : "fun-music-v1";

        // 音频格式：仅 mp3 / wav，其他按 mp3 兜底
        String fmt = "wav".equalsIgnoreCase(format) ? "wav" : "mp3";
        // gender：仅 female / male，其他按 female
        String g = "male".equalsIgnoreCase(gender) ? "male" : "female";
        try {
            return doGenerate(config, model, projectId, segmentId, prompt, lyrics,
                isInstrumental, g, fmt);
        } catch (Exception e1) {
            // Only a message containing DataInspectionFailed starts the retry ladder; HTTP,
            // parsing, download and save errors propagate from the first attempt.
            if (!isContentBlocked(e1)) throw e1;
            // 第 1 级自愈：净化歌词后重试
            if (!isInstrumental && lyrics != null && !lyrics.isBlank()) {
                String safeLyrics = PromptSanitizer.sanitize(lyrics);
                try {
                    log.warn("[AIGC] music content blocked → retry with sanitized lyrics");
                    return doGenerate(config, model, projectId, segmentId, prompt, safeLyrics,
                        false, g, fmt);
                } catch (Exception e2) {
                    // A second content block falls through to the instrumental attempt; any other
                    // error from the retry propagates.
                    if (!isContentBlocked(e2)) throw e2;
                }
            }
            // 第 2 级自愈：仍被拦截则降级为不带歌词的纯音乐
            log.warn("[AIGC] music still blocked → fallback instrumental (no lyrics)");
            // The last attempt has no handler, so even a content block from it reaches the caller.
            return doGenerate(config, model, projectId, segmentId, prompt, null,
                true, g, fmt);
        }
    }

    /** 构造音乐生成 input 字段（纯函数，便于无网络测试）。纯音乐走 prompt 描述风格 + is_instrumental=true；
     *  人声版优先 lyrics，无歌词内容则降级为 prompt 描述走人声，两者都带 gender。 */
    static Map<String, Object> buildMusicInput(String prompt, String lyrics, boolean isInstrumental,
                                                  String gender, String format) {
        // LinkedHashMap keeps the JSON fields in insertion order.
        Map<String, Object> input = new LinkedHashMap<>();
        // Instrumental wins over lyrics: when isInstrumental is true any lyrics are dropped and no
        // gender is sent.
        if (isInstrumental) {
            input.put("prompt", prompt == null ? "" : prompt);
            input.put("is_instrumental", true);
        } else if (lyrics != null && !lyrics.isBlank()) {
            input.put("lyrics", lyrics);
            input.put("gender", gender);
        } else {
            // 歌词为空 → 降级为 prompt 描述走人声，指定性别，不静默变纯音乐
            input.put("prompt", prompt == null ? "" : prompt);
            // Example: a vocal request with blank lyrics and prompt "calm piano" sends prompt,
            // gender and format, with no is_instrumental flag.
            input.put("gender", gender);
        }
        // format is sent in every branch; generateMusicOwned passes only mp3 or wav.
        input.put("format", format);
        return input;
    }

    private MusicResult doGenerate(AigcConfig config, String model, String projectId,
                                    String segmentId, String prompt, String lyrics,
                                    boolean isInstrumental, String gender, String format) throws Exception {
        // 1. 构造请求体
        Map<String, Object> input = buildMusicInput(prompt, lyrics, isInstrumental, gender, format);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        body.put("input", input);

        // 2. 同步提交生成请求
        String url = musicUrl(config.getApiUrl());

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(Duration.ofSeconds(180))
            .header("Content-Type", "application/json")
            // 同步调用，不带 async 头
            .header("Authorization", "Bearer " + config.getApiKey())
            .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
            .build();

        log.info("[AIGC] generateMusic model={} instrumental={} hasLyrics={} format={}",
            model, isInstrumental, lyrics != null && !lyrics.isBlank(), format);

        HttpResponse<String> resp = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails; the body excerpt in the message lets a
        // DataInspectionFailed code in an error body reach the retry check.
        if (resp.statusCode() != 200)
            throw new IllegalStateException("Music HTTP " + resp.statusCode() + ": " + truncate(resp.body(), 500));

        // 3. body 内含 code 即视为业务错误
        JsonNode root = objectMapper.readTree(resp.body());
        String code = root.path("code").asText("");
        // A 200 response with a non-blank code is still an error; putting the code at the start of
        // the message lets isContentBlocked see it.
        if (!code.isBlank()) {
            throw new IllegalStateException(code + ": " + root.path("message").asText(""));
        }
        JsonNode output = root.path("output");
        // 音频 URL 先取 output.audio.url，再取 output.audio_url
        String audioUrl = output.path("audio").path("url").asText("");
        if (audioUrl.isBlank()) audioUrl = output.path("audio_url").asText("");
        if (audioUrl.isBlank())
            throw new IllegalStateException("音乐生成未返回音频 URL: " + truncate(resp.body(), 300));
        // A missing usage.duration yields 0.
        double duration = root.path("usage").path("duration").asDouble(0);  // 秒
        // Without lyrics in extra_info, the lyrics actually sent are returned: sanitized ones on
        // the retry and an empty string for the instrumental fallback.
        String outLyrics = output.path("extra_info").path("lyrics").asText(lyrics != null ? lyrics : "");
        // sample_rate / channels 取自 extra_info；码率在落盘后探测
        JsonNode extra = output.path("extra_info");
        int sampleRate = extra.path("sample_rate").asInt(0);
        int channels  = extra.path("channels").asInt(0);
        // provenanceJson is null when the response carries no request_id.
        String provenance = buildProvenance(root.path("request_id").asText(""));

        // 4. 下载音频 → 保存
        byte[] audioBytes = download(audioUrl);
        // The file name is v plus the current epoch milliseconds, so successive generations for a
        // segment don't overwrite each other unless they fall in the same millisecond.
        String relative = "segments/" + segmentId + "/v" + System.currentTimeMillis() + "." + format;
        // The path returned by the workspace, not the relative one built above, becomes localPath
        // and feeds the bitrate probe.
        String saved = workspaceService.saveAigcArtifact(projectId, relative, audioBytes);

        // 5. 探测实际码率；失败不报错，码率为 0
        int bitrateKbps = probeBitrate(saved);

        log.info("[AIGC] music saved: {} ({} bytes, {}s, {}Hz/{}ch/{}kbps)", saved, audioBytes.length, duration, sampleRate, channels, bitrateKbps);
        return new MusicResult(saved, duration, outLyrics, provenance, sampleRate, channels, bitrateKbps);
    }

    /** 探测已保存音频的码率；服务不可用 / 探测失败 → 返回 0。 */
    private int probeBitrate(String savedRelPath) {
        if (videoProcessService == null || workspaceService == null) return 0;
        try {
            return videoProcessService.probeAudioBitrateKbps(workspaceService.resolveWorkspacePath(savedRelPath));
        } catch (Exception e) {
            log.debug("[AIGC] 码率探测失败（不影响产物）: {}", e.getMessage());
            return 0;
        }
    }

    /** 下载 URL 到 byte[]。 */
    private byte[] download(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url))
            .timeout(Duration.ofSeconds(120)).GET().build();
        HttpResponse<byte[]> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofByteArray());
        if (resp.statusCode() != 200)
            throw new IllegalStateException("下载音频失败 HTTP " + resp.statusCode());
        return resp.body();
    }

    /** 用 apiUrl 的 scheme / host / port 拼出音乐生成端点；缺省为 https://dashscope.aliyuncs.com。 */
    static String musicUrl(String apiUrl) {
        String host = "dashscope.aliyuncs.com";
        String scheme = "https";
        int port = -1;
        try {
            if (apiUrl != null && !apiUrl.isBlank()) {
                URI u = URI.create(apiUrl.trim());
                // getPort returns -1 when the URI names no port, so no port is appended.
                if (u.getHost() != null) { host = u.getHost(); port = u.getPort(); }
                if (u.getScheme() != null) scheme = u.getScheme();
            }
        } catch (Exception ignore) {}
        return scheme + "://" + host + (port < 0 ? "" : ":" + port) + "/api/v1/services/audio/music/generation";
    }

    private static boolean isContentBlocked(Throwable e) {
        String msg = e == null ? null : e.getMessage();
        // Detection is a plain substring match on the exception message, so it also covers wrapped
        // HTTP error bodies that quote the code.
        return msg != null && msg.contains("DataInspectionFailed");
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    private String buildProvenance(String requestId) {
        // Null instead of an empty JSON object when the response had no request id or serializing
        // fails.
        if (requestId == null || requestId.isBlank()) return null;
        try {
            return objectMapper.writeValueAsString(Map.of("request_id", requestId));
        } catch (Exception e) { return null; }
    }

    /** 原样抛出受检异常，使其可穿过不声明 throws 的 lambda。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable is thrown; at the call site T is
        // inferred as RuntimeException, so no throws clause is needed, and the return type only
        // lets callers write throw.
        throw (T) thrown;
    }
}
