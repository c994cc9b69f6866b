/*
 * Loads every pack JSON file matching LOCATION on the classpath once at bean start-up, in
 * file-name order, into an insertion-ordered map keyed by packId, and precompiles each pack's
 * column-type regex. The maps are written only in init; afterwards SyntaxPackComposer reads them
 * through getPacks, getPack, getColumnTypePattern and isEmpty. A file that fails to parse or lacks
 * a packId is logged and skipped without stopping the rest. A regex that fails to compile only
 * loses its pattern, and a failed scan leaves both maps empty.
 */
package com.mivelor.server.agent.core.syntax;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * 语法包加载器：classpath 扫描 {@code maxcompute-syntax-packs/*.pack.json} 一次性加载。
 *
 * packs 为 0 时（目录为空 / 扫描失败）所有下游调用返回空结果，不破坏其它功能。
 */
@Component
public class SyntaxPackLoader {

    private static final Logger log = LoggerFactory.getLogger(SyntaxPackLoader.class);

    private static final String LOCATION = "classpath:maxcompute-syntax-packs/*.pack.json";

    /**
     * Unknown JSON properties are ignored, so a pack file can carry fields that SyntaxPack does
     * not map and still load.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Keeps load order, which the composer uses for stable rendering; a later file with the same
     * packId replaces the earlier pack but keeps its first position.
     */
    private final Map<String, SyntaxPack> packs = new LinkedHashMap<>();
    /** columnTypeRegex 编译缓存：packId → Pattern（缺省不存） */
    private final Map<String, Pattern> columnTypePatterns = new LinkedHashMap<>();

    @PostConstruct
    public void init() {
        try {
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            Resource[] resources = resolver.getResources(LOCATION);
            List<Resource> sorted = new ArrayList<>(List.of(resources));
            // Sorting fixes load order independently of the order the resolver returns;
            // String.valueOf turns a null file name into "null", so the comparator does not throw.
            sorted.sort((a, b) -> String.valueOf(a.getFilename()).compareTo(String.valueOf(b.getFilename())));
            for (Resource resource : sorted) {
                String filename = resource.getFilename();
                if (filename == null) continue;
                // Per-file try: an unreadable or malformed file is logged and the loop moves on to
                // the next one.
                try (InputStream is = resource.getInputStream()) {
                    SyntaxPack pack = objectMapper.readValue(is, SyntaxPack.class);
                    if (pack.getPackId() == null || pack.getPackId().isBlank()) {
                        log.warn("[SyntaxPackLoader] {} 缺少 packId，跳过", filename);
                        continue;
                    }
                    packs.put(pack.getPackId(), pack);
                    String regex = pack.getTriggers() == null ? null : pack.getTriggers().getColumnTypeRegex();
                    if (regex != null && !regex.isBlank()) {
                        // A compile failure only drops the pattern; the pack stays loaded and can
                        // still activate by intent keyword.
                        try {
                            columnTypePatterns.put(pack.getPackId(), Pattern.compile(regex));
                        } catch (Exception e) {
                            log.warn("[SyntaxPackLoader] {} 的 columnTypeRegex 无法编译: {}", filename, e.getMessage());
                        }
                    }
                    log.info("[SyntaxPackLoader] Loaded pack {}", pack.summary());
                } catch (Exception e) {
                    log.warn("[SyntaxPackLoader] Failed to load {}: {}", filename, e.getMessage());
                }
            }
            log.info("[SyntaxPackLoader] Total {} syntax packs: {}", packs.size(), packs.keySet());
        } catch (Exception e) {
            log.warn("[SyntaxPackLoader] 扫描 {} 失败，语法包功能降级为空: {}", LOCATION, e.getMessage());
        }
    }

    public Map<String, SyntaxPack> getPacks() {
        // Read-only view of the live map rather than a copy.
        return Collections.unmodifiableMap(packs);
    }

    public SyntaxPack getPack(String packId) {
        return packs.get(packId);
    }

    /**
     * Returns null for a pack whose regex was absent, blank or failed to compile.
     */
    public Pattern getColumnTypePattern(String packId) {
        return columnTypePatterns.get(packId);
    }

    public boolean isEmpty() {
        return packs.isEmpty();
    }
}
