package com.mivelor.server.service;

import com.mivelor.server.repository.PreferenceRepository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * The disk cache behind the blob previews: downloaded blobs are kept under
 * {@code {data.dir}/blob-cache} by the SHA-256 of their reference, previews derived from them
 * beside them, and both are dropped once unused for the TTL. A download larger than
 * {@link #maxCacheableBytes()} stays a temporary file that the caller deletes.
 */
@Service
public class BlobCacheService {

    private static final Logger log = LoggerFactory.getLogger(BlobCacheService.class);

    private static final long MAX_CACHEABLE_BYTES = 2L * 1024 * 1024 * 1024;
    private static final String TTL_KEY = "blob_cache_ttl_hours";
    private static final int DEFAULT_TTL_HOURS = 24;
    private static final String TEMP_PREFIX = "tmp-";

    private final Path cacheDir;
    private final PreferenceRepository preferenceRepository;

    public BlobCacheService(@Value("${maxquery.data.dir}") String dataDir, PreferenceRepository preferenceRepository) {
        this.cacheDir = Path.of(dataDir, "blob-cache");
        this.preferenceRepository = preferenceRepository;
        try {
            Files.createDirectories(cacheDir);
        } catch (IOException e) {
            log.warn("Blob cache dir not created: {}", e.getMessage());
        }
    }

    public Path getCacheDir() {
        return cacheDir;
    }

    public static long maxCacheableBytes() {
        return MAX_CACHEABLE_BYTES;
    }

    /** The cached copy of the blob, refreshed as used, if it is there. */
    public Optional<Path> getCachedBlob(String blobRef) {
        Path file = cacheDir.resolve(sha256Hex(blobRef));
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        touchDerivedPreview(file);
        return Optional.of(file);
    }

    /** Streams the blob to disk; it is cached unless larger than the cacheable size. */
    public Path downloadToFile(String blobRef, InputStream stream) throws IOException {
        Files.createDirectories(cacheDir);
        Path temp = Files.createTempFile(cacheDir, TEMP_PREFIX, ".part");
        try {
            Files.copy(stream, temp, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Files.deleteIfExists(temp);
            throw e;
        }
        if (Files.size(temp) > MAX_CACHEABLE_BYTES) {
            return temp;
        }
        Path target = cacheDir.resolve(sha256Hex(blobRef));
        return Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public boolean isTempFile(Path file) {
        return file != null && file.getFileName().toString().startsWith(TEMP_PREFIX);
    }

    /** Marks a cached file as just used, so the TTL counts from now. */
    public void touchDerivedPreview(Path file) {
        try {
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()));
        } catch (IOException e) {
            log.debug("Cache file not touched: {}", e.getMessage());
        }
    }

    public String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MIME type that the leading bytes show, or null when they match no known format. */
    public String detectMimeTypeFromBytes(byte[] bytes) {
        if (bytes == null || bytes.length < 4) {
            return null;
        }
        String head = new String(bytes, 0, Math.min(bytes.length, 512), StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u0089PNG")) return "image/png";
        if (head.startsWith("\u00FF\u00D8\u00FF")) return "image/jpeg";
        if (head.startsWith("GIF8")) return "image/gif";
        if (head.startsWith("RIFF") && head.length() >= 12 && head.startsWith("WEBP", 8)) return "image/webp";
        if (head.startsWith("BM")) return "image/bmp";
        if (head.startsWith("II*\u0000") || head.startsWith("MM\u0000*")) return "image/tiff";
        if (head.startsWith("%PDF")) return "application/pdf";
        if (head.startsWith("PK\u0003\u0004")) return "application/zip";
        if (head.startsWith("\u00D0\u00CF\u0011\u00E0")) return "application/x-ole-storage";
        if (head.startsWith("{\\rtf")) return "application/rtf";
        String trimmed = head.stripLeading();
        if (trimmed.startsWith("<svg") || trimmed.startsWith("<?xml") && trimmed.contains("<svg")) return "image/svg+xml";
        return null;
    }

    public int getTtlHours() {
        String value = preferenceRepository.get(TTL_KEY);
        try {
            return value == null ? DEFAULT_TTL_HOURS : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return DEFAULT_TTL_HOURS;
        }
    }

    public void setTtlHours(int ttlHours) {
        if (ttlHours < 1) {
            throw new IllegalArgumentException("ttlHours must be at least 1");
        }
        preferenceRepository.set(TTL_KEY, String.valueOf(ttlHours));
    }

    public Map<String, Object> getStats() {
        long count = 0;
        long bytes = 0;
        for (Path file : files()) {
            count++;
            try {
                bytes += Files.size(file);
            } catch (IOException ignored) {
                // gone meanwhile
            }
        }
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("fileCount", count);
        stats.put("totalBytes", bytes);
        stats.put("ttlHours", getTtlHours());
        stats.put("cacheDir", cacheDir.toString());
        return stats;
    }

    public void clearAll() {
        files().forEach(this::delete);
    }

    /** Drops the files unused for longer than the TTL. */
    @Scheduled(fixedDelay = 3_600_000L, initialDelay = 60_000L)
    public void evictExpired() {
        long cutoff = System.currentTimeMillis() - getTtlHours() * 3_600_000L;
        for (Path file : files()) {
            try {
                if (Files.getLastModifiedTime(file).toMillis() < cutoff) {
                    delete(file);
                }
            } catch (IOException ignored) {
                // gone meanwhile
            }
        }
    }

    private List<Path> files() {
        if (!Files.isDirectory(cacheDir)) {
            return List.of();
        }
        try (Stream<Path> walk = Files.walk(cacheDir)) {
            return walk.filter(Files::isRegularFile).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private void delete(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.debug("Cache file not deleted: {}", e.getMessage());
        }
    }
}
