/*
 * Gives the indexer one OCR backend chosen from the operating system name: an os.name containing
 * mac selects VisionOcrProvider, win selects WinRtOcrProvider, anything else none. Detection runs
 * lazily on first use unless a provider was injected, and probe, providerName and ocr all go
 * through provider(), which returns null when the service is disabled or no backend exists.
 */
package com.mivelor.server.knowledge.vision;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 系统 OCR 服务:持有按平台懒检测的 OcrProvider 单例。
 */
@Service
public class OcrService {

    private static final Logger log = LoggerFactory.getLogger(OcrService.class);

    private final Path ocrDir;
    /** {@code maxquery.kb.vision} 缺省 auto;off → 视觉整体关闭。 */
    private final boolean enabled;
    /**
     * Volatile so the unlocked read in provider() sees a provider published by another thread.
     */
    private volatile OcrProvider provider; // null = 尚未检测或不可用

    @Autowired
    public OcrService(
            @Value("${maxquery.data.dir}") String dataDir,
            @Value("${maxquery.kb.vision:auto}") String mode) {
        // Only the value off, in any case, disables OCR; auto or any other value leaves it
        // enabled.
        this(Path.of(dataDir, "ocr"), !"off".equalsIgnoreCase(mode), /*forcedProvider*/ null);
    }

    /**
     * forcedProvider 非 null 则固定该实现;
     * null 则首次使用时按平台检测装配后端。
     */
    public OcrService(Path ocrDir, boolean enabled, OcrProvider forcedProvider) {
        this.ocrDir = ocrDir;
        this.enabled = enabled;
        this.provider = forcedProvider;
    }

    /** 当前平台 provider(懒检测)。null = 本平台无可用后端 / 关闭。 */
    public OcrProvider provider() {
        // When disabled, even an injected provider is ignored.
        if (!enabled) {
            return null;
        }
        OcrProvider p = provider;
        if (p != null) {
            return p;
        }
        synchronized (this) {
            // Re-checked inside the lock so two threads cannot both run detection; a null result
            // is not stored as a decision, so detection and its log line repeat on later calls.
            if (provider == null) {
                provider = detect();
            }
            return provider;
        }
    }

    /** 可用性(代理到 provider.probe())。 */
    public OcrProvider.OcrCapability probe() {
        OcrProvider p = provider();
        if (p == null) {
            return new OcrProvider.OcrCapability(false, "当前平台无系统 OCR（Linux 或已关闭）");
        }
        return p.probe();
    }

    public String providerName() {
        OcrProvider p = provider();
        return p == null ? "none" : p.name();
    }

    /** 委托给 provider.ocr;无可用 provider 时抛 IllegalStateException。 */
    public List<OcrProvider.OcrResult> ocr(List<Path> images) throws Exception {
        OcrProvider p = provider();
        if (p == null) {
            throw new IllegalStateException("当前平台无系统 OCR");
        }
        return p.ocr(images);
    }

    private OcrProvider detect() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac")) {
            return new VisionOcrProvider(ocrDir);
        }
        if (os.contains("win")) {
            return new WinRtOcrProvider(ocrDir);
        }
        log.info("[OCR] 平台 {} 无系统 OCR 通道，视觉索引跳过", os);
        return null;
    }
}
