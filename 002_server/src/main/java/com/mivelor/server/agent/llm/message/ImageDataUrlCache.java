/*
 * Reads a normalized image file once, Base64-encodes it into a data-URL with its media type, and
 * keeps the result in a concurrent map shared by later calls. The key is the content digest when
 * present, else the normalized path. The map is bounded by wiping it completely when full.
 */
package com.mivelor.server.agent.llm.message;

import com.mivelor.server.agent.core.protocol.ContentBlock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 把已归一化的图片文件读成 data-URL，并按内容摘要（无摘要时按路径）缓存，
 * 同一张图在多轮历史里只编码一次。
 */
public class ImageDataUrlCache {

    private static final int MAX_ENTRIES = 64;

    private final Map<String, String> cache = new ConcurrentHashMap<>();

    /** 返回 data:URL；文件缺失或读不出时返回 null。 */
    public String resolve(ContentBlock.Image image) {
        if (image == null || image.normalizedPath() == null || image.normalizedPath().isBlank()) {
            return null;
        }
        // Keying by digest lets one image stored under two paths share an entry.
        String key = image.sha256() != null && !image.sha256().isBlank() ? image.sha256() : image.normalizedPath();
        String cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        try {
            byte[] bytes = Files.readAllBytes(Path.of(image.normalizedPath()));
            // Falls back to image/png when no media type is recorded.
            String mediaType = image.mediaType() != null && !image.mediaType().isBlank() ? image.mediaType() : "image/png";
            String dataUrl = "data:" + mediaType + ";base64," + Base64.getEncoder().encodeToString(bytes);
            // Once 64 entries exist, the whole map is cleared before the new one is added, so the
            // next repeated image is read and encoded again.
            if (cache.size() >= MAX_ENTRIES) {
                cache.clear();
            }
            cache.put(key, dataUrl);
            return dataUrl;
        } catch (Exception e) {
            return null;
        }
    }
}
