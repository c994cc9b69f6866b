/*
 * Registers an uploaded reference recording as a DashScope cloned voice and manages those voices
 * afterwards. uploadAndClone turns the bytes into a WAV of at most 20 seconds, saves a backup
 * under the workspace _voices area, uploads it for a temporary URL, registers it to get a voice_id
 * and stores the row through AigcVoiceCloneRepository. If the upload or registration fails, the
 * backup is removed. After startup, a daemon thread compares local rows with the remote voice list
 * and switches rows between active and expired, and previewTts refuses expired voices.
 */
package com.mivelor.server.aigc;

import com.mivelor.server.tts.TtsConfig;
import com.mivelor.server.tts.TtsService;
import com.mivelor.server.workspace.WorkspaceService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * 音色注册业务层：
 * <ol>
 *   <li>上传音频 → 转 WAV + 裁到 ≤20s + 落本地备份（工作区 {@code _voices/} 预留目录）；</li>
 *   <li>上传到临时 URL（见 {@link DashScopeVoiceEnrollmentClient}）；</li>
 *   <li>调 DashScope 声音复刻注册 → 拿 voice_id；</li>
 *   <li>元数据入库。</li>
 * </ol>
 * 仅服务 {@value #TARGET_MODEL}。
 */
@Service
public class AigcVoiceCloneService {

    private static final Logger log = LoggerFactory.getLogger(AigcVoiceCloneService.class);

    /** 同一音色只服务 flash 一个模型。 */
    public static final String TARGET_MODEL = "cosyvoice-v3-flash";
    /**
     * Passed both when creating a voice and when listing remote voices, so reconciliation only
     * sees voices created with this prefix.
     */
    static final String VOICE_PREFIX = "mvq";
    /** 参考音频最大时长（秒）。 */
    static final double MAX_SECONDS = 20.0;
    /** 上传大小上限。 */
    static final int MAX_BYTES = 10 * 1024 * 1024;

    /** 原音备份落在工作区 _voices/ 预留目录。 */
    private static final String VOICES_PROJECT = "_voices";

    private final AigcConfigService configService;
    private final VideoProcessService videoProcessService;
    private final WorkspaceService workspaceService;
    private final TtsService ttsService;
    private final DashScopeVoiceEnrollmentClient enrollmentClient;
    private final AigcVoiceCloneRepository repository;

    public AigcVoiceCloneService(AigcConfigService configService,
                                 VideoProcessService videoProcessService,
                                 WorkspaceService workspaceService,
                                 TtsService ttsService,
                                 DashScopeVoiceEnrollmentClient enrollmentClient,
                                 AigcVoiceCloneRepository repository) {
        this.configService = configService;
        this.videoProcessService = videoProcessService;
        this.workspaceService = workspaceService;
        this.ttsService = ttsService;
        this.enrollmentClient = enrollmentClient;
        this.repository = repository;
    }

    public List<AigcVoiceClone> listAll() {
        return repository.listAll();
    }

    /**
     * 上传音频 → 转 WAV/裁切 → 落备份 → 临时 URL → 注册 → 入库。
     *
     * @param name        音色名称（必填，用户自定义）
     * @param audioBytes  原始音频字节
     * @param uploadExtHint 客户端给的文件扩展名（含点），用于 ffmpeg 输入后缀
     */
    public AigcVoiceClone uploadAndClone(String name, byte[] audioBytes, String uploadExtHint) throws Exception {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("音色名称必填");
        if (audioBytes == null || audioBytes.length == 0) throw new IllegalArgumentException("空音频文件");
        // The size check runs on the raw upload, before any transcoding, and reports status 413.
        if (audioBytes.length > MAX_BYTES) {
            throw new DashScopeVoiceEnrollmentClient.VoiceCloneException("音频过大，最大 10MB", 413);
        }

        AigcConfig cfg = configService.getLatest();
        // The API key is checked before any transcoding or file write, so an unusable config
        // leaves nothing behind.
        AigcLlmService.requireUsableApiKey(cfg);

        // 1) ffmpeg 转 WAV + 裁到 20s。ffmpeg 缺失时降级：
        //    输入已是 WAV 则直接裁切；非 WAV 无法解码 → 提示装 ffmpeg。
        byte[] wav = transcodeToWav(audioBytes, uploadExtHint);

        // 2) 落本地备份（工作区 _voices/ 预留目录）
        String fileName = UUID.randomUUID().toString().replace("-", "") + ".wav";
        // The random hex name keeps uploads from overwriting each other's backups; the returned
        // workspace path is what gets stored and later deleted.
        String originalPath = workspaceService.saveAigcArtifact(VOICES_PROJECT, fileName, wav);

        // 3) + 4) 补偿闭环：任一步失败 → 删本地备份
        String voiceId;
        try {
            String referenceUrl = enrollmentClient.uploadAndGetUrl(
                    cfg.getApiUrl(), cfg.getApiKey(), wav, fileName);
            voiceId = enrollmentClient.createVoice(
                    cfg.getApiUrl(), cfg.getApiKey(), TARGET_MODEL, VOICE_PREFIX, referenceUrl);
        } catch (Exception e) {
            // The local backup is removed and the same exception is rethrown, so the caller still
            // sees the original failure.
            safeDeleteFile(originalPath);
            throw e;
        }

        // 5) 入库
        AigcVoiceClone rec = new AigcVoiceClone();
        rec.setVoiceId(voiceId);
        rec.setName(name.trim());
        rec.setTargetModel(TARGET_MODEL);
        rec.setOriginalAudioPath(originalPath);
        // Duration is computed from the final WAV after transcoding or trimming, not from the raw
        // upload.
        rec.setDuration(estimateWavSeconds(wav));
        rec.setStatus("active");
        rec = repository.insert(rec);
        log.info("[AIGC] voice cloned: id={} voiceId={} name={} dur={}s",
                rec.getId(), voiceId, name, rec.getDuration());
        return rec;
    }

    /**
     * 试听：用音色合成一句短文，返回 WAV 字节。
     * 使用注册本音色的模型合成。
     */
    public byte[] previewTts(long id, String text) throws Exception {
        AigcVoiceClone rec = requireActive(id);
        // Blank or null text falls back to a fixed Chinese sample sentence.
        if (text == null || text.isBlank()) text = "示例路1号，到了。请从后门下车。";
        AigcConfig cfg = configService.getLatest();
        AigcLlmService.requireUsableApiKey(cfg);
        // A fresh TtsConfig is built on each call from the AIGC config's URL and key only.
        com.mivelor.server.tts.TtsConfig tcfg = new com.mivelor.server.tts.TtsConfig();
        tcfg.setApiUrl(cfg.getApiUrl());
        tcfg.setApiKey(cfg.getApiKey());
        byte[] wav = ttsService.synthesizeToWav(tcfg, rec.getTargetModel(), rec.getVoiceId(), null, text);
        // last_used_at is only updated after synthesis returns; a failed synthesis leaves it
        // unchanged.
        repository.touchLastUsed(id);
        return wav;
    }

    /** 取原音备份字节。无备份或文件丢失时抛 IllegalStateException。 */
    public byte[] originalAudio(long id) throws Exception {
        // This uses findById rather than requireActive, so the backup can still be fetched for
        // expired voices.
        AigcVoiceClone rec = repository.findById(id);
        if (rec == null) throw new IllegalArgumentException("音色不存在");
        if (rec.getOriginalAudioPath() == null) throw new IllegalStateException("无原音备份");
        byte[] bytes = workspaceService.readSessionFileBytes(rec.getOriginalAudioPath());
        if (bytes == null) throw new IllegalStateException("原音文件已丢失");
        return bytes;
    }

    /**
     * 删除：先云端 delete_voice（best-effort，失败仅打 log），再清本地行 + 备份。
     * 云端删除失败不阻塞本地删除。
     */
    public void delete(long id) {
        AigcVoiceClone rec = repository.findById(id);
        // Deleting an unknown id does nothing.
        if (rec == null) return;
        AigcConfig cfg = configService.getLatest();
        // The cloud delete is only attempted when a non-blank API key is configured; otherwise
        // only local cleanup runs.
        if (cfg != null && cfg.getApiKey() != null && !cfg.getApiKey().isBlank()) {
            try {
                enrollmentClient.deleteVoice(cfg.getApiUrl(), cfg.getApiKey(), rec.getVoiceId());
            } catch (Exception e) {
                log.warn("[AIGC] 云端删除音色失败（继续清理本地）voiceId={}: {}", rec.getVoiceId(), e.getMessage());
            }
        }
        // The row is deleted before the file, and a failed file delete is only logged.
        repository.delete(id);
        safeDeleteFile(rec.getOriginalAudioPath());
        log.info("[AIGC] voice deleted: id={} voiceId={}", id, rec.getVoiceId());
    }

    /** 启动后异步对账（best-effort）：本地 active 但云端无 → 标 expired；云端仍有 → 恢复 active。 */
    @EventListener(ApplicationReadyEvent.class)
    public void reconcileOnStartupAsync() {
        // Runs on a daemon thread so startup is not held up by the remote listing, and the thread
        // does not keep the JVM alive.
        Thread t = new Thread(this::reconcileOnStartup, "voice-clone-reconcile");
        t.setDaemon(true);
        t.start();
    }

    void reconcileOnStartup() {
        try {
            List<AigcVoiceClone> local = repository.listAll();
            if (local.isEmpty()) return;
            AigcConfig cfg = configService.getLatest();
            if (cfg == null || cfg.getApiKey() == null || cfg.getApiKey().isBlank()) return;
            java.util.Set<String> remote = enrollmentClient.listVoiceIds(
                    cfg.getApiUrl(), cfg.getApiKey(), VOICE_PREFIX);
            // An empty remote set is treated as "listing unavailable". Without this guard, every
            // active row would be marked expired.
            if (remote.isEmpty()) return; // listing 不可用/全空 → best-effort 不动状态，避免误伤
            int marked = 0;
            for (AigcVoiceClone v : local) {
                // Every status other than "active" counts as inactive. For example, with local A
                // active and B expired and remote {B}, A becomes expired and B becomes active;
                // only A is counted in marked.
                boolean active = "active".equals(v.getStatus());
                if (active && !remote.contains(v.getVoiceId())) {
                    repository.markStatus(v.getId(), "expired");
                    marked++;
                } else if (!active && remote.contains(v.getVoiceId())) {
                    repository.markStatus(v.getId(), "active");
                }
            }
            if (marked > 0) {
                log.info("[AIGC] voice reconcile: {} expired (1年未用被云端清理)", marked);
            }
        } catch (Exception e) {
            // Any failure, including repository errors, is logged and ends the pass; rows already
            // updated stay updated.
            log.warn("[AIGC] voice reconcile skipped: {}", e.getMessage());
        }
    }

    private AigcVoiceClone requireActive(long id) {
        AigcVoiceClone rec = repository.findById(id);
        if (rec == null) throw new IllegalArgumentException("音色不存在");
        // Only "expired" is rejected, with status 410; any other status, including null, passes.
        if ("expired".equals(rec.getStatus())) {
            throw new DashScopeVoiceEnrollmentClient.VoiceCloneException(
                    "该音色已过期（1 年未使用被云端清理），请重新上传", 410);
        }
        return rec;
    }

    /**
     * 音频 → WAV，≤20s（超出取前 20s）。
     * <p>有 ffmpeg → ffmpeg 转码。<b>无 ffmpeg 降级</b>：输入已是 WAV → 直接裁切；
     * 非 WAV → 抛明确提示装 ffmpeg。</p>
     */
    private byte[] transcodeToWav(byte[] audioBytes, String uploadExtHint) throws Exception {
        if (videoProcessService.isFfmpegAvailable()) {
            // The client's extension is kept as the temp input suffix, cleaned by safeExt.
            Path tmpIn = Files.createTempFile("voice-clone-in-", safeExt(uploadExtHint));
            Path tmpOut = Files.createTempFile("voice-clone-out-", ".wav");
            try {
                Files.write(tmpIn, audioBytes);
                // Cutting to MAX_SECONDS is left to transcodeAudioToWav.
                videoProcessService.transcodeAudioToWav(tmpIn, MAX_SECONDS, tmpOut);
                return Files.readAllBytes(tmpOut);
            } finally {
                Files.deleteIfExists(tmpIn);
                Files.deleteIfExists(tmpOut);
            }
        }
        // This fallback only runs without ffmpeg; WAV input is trimmed as is, with no format
        // conversion.
        if (isWav(audioBytes)) {
            return TtsService.trimWavToSeconds(audioBytes, MAX_SECONDS);
        }
        throw new IllegalStateException("处理该格式需要 ffmpeg，请安装 ffmpeg 或改上传 WAV 文件");
    }

    private void safeDeleteFile(String relativePath) {
        if (relativePath == null) return;
        try {
            workspaceService.deleteFile(relativePath);
        } catch (Exception e) {
            log.warn("[AIGC] 删除原音文件失败 {}: {}", relativePath, e.getMessage());
        }
    }

    /** 由 WAV 头算时长（秒，保留 1 位小数）；数据不足 44 字节头时返回 null。 */
    static Double estimateWavSeconds(byte[] wav) {
        if (wav == null || wav.length <= 44) return null;
        // 48000 bytes per second equals 24000 samples × 2 bytes × 1 channel; it is used when the
        // header value is not positive.
        long byteRate = 48_000L; // 兜底 24kHz 16bit mono
        try {
            // PCM WAV 标准头：byteRate @ offset 28（4 字节小端）
            byteRate = (long) (wav[28] & 0xff)
                    | ((long) (wav[29] & 0xff) << 8)
                    | ((long) (wav[30] & 0xff) << 16)
                    | ((long) (wav[31] & 0xff) << 24);
            if (byteRate <= 0) byteRate = 48_000L;
        } catch (Exception e) {
            // 头读取失败时沿用兜底值
        }
        // This assumes a 44-byte header before the PCM data. For example, 960044 bytes at a
        // byteRate of 48000 gives 960000 / 48000 = 20.0 seconds.
        double sec = (wav.length - 44) / (double) byteRate;
        // Rounds to one decimal: 12.345 s becomes Math.round(123.45) / 10.0 = 12.3.
        return Math.round(sec * 10.0) / 10.0;
    }

    /** RIFF...WAVE 魔数判断（ffmpeg 缺失时区分可直接裁切 vs 必须解码）。 */
    private static boolean isWav(byte[] b) {
        // Checks "RIFF" at bytes 0–3 and "WAVE" at bytes 8–11; input shorter than 12 bytes is not
        // WAV.
        return b != null && b.length >= 12
                && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'A' && b[10] == 'V' && b[11] == 'E';
    }

    /** 只取形如 .xyz（2~8 字符）的扩展名；其余回退 .tmp。 */
    private static String safeExt(String hint) {
        if (hint == null) return ".tmp";
        int dot = hint.lastIndexOf('.');
        // Takes the text from the last dot onward. "clip.mp3" gives ".mp3", "mp3" gives ".tmp",
        // "." is too short and ".abcdefgh" (9 characters) too long, so both also give ".tmp".
        String ext = dot >= 0 ? hint.substring(dot) : ".tmp";
        return (ext.length() >= 2 && ext.length() <= 8) ? ext : ".tmp";
    }
}
