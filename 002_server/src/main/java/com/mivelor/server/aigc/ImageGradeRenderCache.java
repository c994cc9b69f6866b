/*
 * Keeps two size-limited least-recently-used caches, one of decoded source images and one of
 * finished renders, each keyed by a cache scope plus content hashes. Callers open a Lease with
 * begin, pass it to source, rendered and retain, and close it with end. invalidate and clear mark
 * open leases invalid, so work started before a project change neither reads nor stores entries
 * afterwards. Byte totals are updated with every insert and removal, and every map access holds
 * the instance lock.
 */
package com.mivelor.server.aigc;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

final class ImageGradeRenderCache {
    private final long sourceLimit;
    private final long renderLimit;
    private long sourceBytes;
    private long renderBytes;
    record Source(BufferedImage image, Map<String, Object> colorManagement) {
        /**
         * Estimated memory is the data buffer size in bytes plus a fixed 2048; a 1000×1000 buffer
         * of 32-bit ints in one bank gives 4,000,000 + 2048.
         */
        long weight() {
            var buffer = image.getRaster().getDataBuffer();
            return (long) buffer.getSize() * buffer.getNumBanks() * DataBuffer.getDataTypeSize(buffer.getDataType()) / 8 + 2048;
        }
    }
    /**
     * retained tells the caller whether the cache now holds this Source; when false the cache has
     * not kept it.
     */
    record SourceUse(Source value, boolean retained) {}
    record SourceKey(ImageGradeRenderEngine.CacheScope scope, String sourceHash) {}
    record RenderKey(ImageGradeRenderEngine.CacheScope scope, String sourceHash, String graphHash,
                     Map<String, String> masks, int maxEdge, String format, double quality,
                     String tier, ImageGradeCrop crop, String contract) {}
    record Stats(int sources, long sourceBytes, int renders, long renderBytes, int active) {}
    /**
     * A lease with a null scope never reads or writes the cache; valid is cleared by invalidate or
     * clear and is only read under the cache lock.
     */
    static final class Lease {
        final ImageGradeRenderEngine.CacheScope scope;
        boolean valid = true;
        Lease(ImageGradeRenderEngine.CacheScope scope) { this.scope = scope; }
    }
    /**
     * Access-ordered maps: get moves an entry to the end and eviction takes from the front, so
     * even lookups change the map and need the lock.
     */
    private final Map<SourceKey, Source> sources = new LinkedHashMap<>(4, 0.75f, true);
    private final Map<RenderKey, ImageGradeRenderEngine.Rendered> renders = new LinkedHashMap<>(16, 0.75f, true);
    private final Set<Lease> active = Collections.newSetFromMap(new IdentityHashMap<>());
    ImageGradeRenderCache(long sourceLimit, long renderLimit) { this.sourceLimit = sourceLimit; this.renderLimit = renderLimit; }
    /**
     * Only scoped leases are registered, which lets invalidate use lease.scope without a null
     * check.
     */
    synchronized Lease begin(ImageGradeRenderEngine.CacheScope scope) { var lease = new Lease(scope); if (scope != null) active.add(lease); return lease; }
    synchronized void end(Lease lease) { active.remove(lease); }
    SourceUse source(Lease lease, String sha256, Supplier<Source> loader) {
        var key = new SourceKey(lease.scope, sha256);
        synchronized (this) { var value = lease.scope == null || !lease.valid ? null : sources.get(key); if (value != null) return new SourceUse(value, true); }
        // The loader runs outside the lock so a slow decode does not block other cache users; two
        // threads may therefore load the same key.
        var loaded = loader.get();
        synchronized (this) {
            // Unscoped, invalidated or oversized sources are returned uncached; the size check
            // also guarantees the newly added entry fits on its own.
            if (lease.scope == null || !lease.valid || loaded.weight() > sourceLimit) return new SourceUse(loaded, false);
            var existing = sources.get(key);
            // Another thread stored this key during loading, so the duplicate image is flushed and
            // the cached one returned.
            if (existing != null) { loaded.image().flush(); return new SourceUse(existing, true); }
            sources.put(key, loaded); sourceBytes += loaded.weight();
            // access-ordered map: the first entry is the least recently used
            while (sourceBytes > sourceLimit || sources.size() > 2) {
                // Keeps at most two sources within sourceLimit bytes, flushing each evicted image.
                var iterator = sources.entrySet().iterator(); var removed = iterator.next();
                sourceBytes -= removed.getValue().weight(); removed.getValue().image().flush(); iterator.remove();
            }
            return new SourceUse(loaded, true);
        }
    }
    /**
     * Hands out a copy so a caller cannot alter the cached bytes or analysis maps.
     */
    synchronized ImageGradeRenderEngine.Rendered rendered(Lease lease, RenderKey key) {
        var value = lease.scope == null || !lease.valid ? null : renders.get(key);
        return value == null ? null : copy(value);
    }
    /**
     * Stores a copy rather than the caller's object; a single render larger than renderLimit is
     * never stored.
     */
    synchronized void retain(Lease lease, RenderKey key, ImageGradeRenderEngine.Rendered value) {
        if (lease.scope == null || !lease.valid || weight(value) > renderLimit) return;
        // Replacing an entry subtracts the old weight first, so renderBytes stays equal to the sum
        // over the map.
        var previous = renders.put(key, copy(value)); if (previous != null) renderBytes -= weight(previous);
        renderBytes += weight(value);
        // Evicts least recently used renders until at most 16 remain within renderLimit.
        while (renderBytes > renderLimit || renders.size() > 16) { var oldest = renders.entrySet().iterator(); renderBytes -= weight(oldest.next().getValue()); oldest.remove(); }
    }
    synchronized void invalidate(String projectId) {
        // Only this project's leases are invalidated; their later source, rendered and retain
        // calls bypass the cache.
        active.forEach(lease -> { if (lease.scope.projectId().equals(projectId)) lease.valid = false; });
        sources.entrySet().removeIf(entry -> {
            if (!entry.getKey().scope().projectId().equals(projectId)) return false;
            sourceBytes -= entry.getValue().weight(); entry.getValue().image().flush(); return true;
        });
        renders.entrySet().removeIf(entry -> {
            if (!entry.getKey().scope().projectId().equals(projectId)) return false;
            renderBytes -= weight(entry.getValue()); return true;
        });
    }
    /**
     * Flushes every source image and resets both byte totals; every open lease stops using the
     * cache.
     */
    synchronized void clear() { active.forEach(lease -> lease.valid = false); sources.values().forEach(source -> source.image().flush()); sources.clear(); renders.clear(); sourceBytes = 0; renderBytes = 0; }
    synchronized Stats stats() { return new Stats(sources.size(), sourceBytes, renders.size(), renderBytes, active.size()); }

    /**
     * Render weight is the encoded byte length plus a fixed 32768 allowance.
     */
    private static long weight(ImageGradeRenderEngine.Rendered value) { return value.bytes().length + 32768L; }
    private static ImageGradeRenderEngine.Rendered copy(ImageGradeRenderEngine.Rendered value) {
        return new ImageGradeRenderEngine.Rendered(value.bytes().clone(), value.mimeType(), value.width(),
                value.height(), copyMap(value.analysis()), copyMap(value.colorManagement()),
                value.previewTier(), value.tileSize(), value.authoritative(), value.graphHash());
    }
    private static Map<String, Object> copyMap(Map<String, Object> source) {
        var result = new LinkedHashMap<String, Object>();
        source.forEach((key, value) -> result.put(key, copyValue(value)));
        return result;
    }
    /**
     * Recursively copies maps, lists and long arrays; any other value is shared between the copy
     * and the original.
     */
    private static Object copyValue(Object value) {
        if (value instanceof long[] values) return values.clone();
        if (value instanceof Map<?, ?> values) { var result = new LinkedHashMap<String, Object>(); values.forEach((key, item) -> result.put((String) key, copyValue(item))); return result; }
        if (value instanceof List<?> values) { var result = new ArrayList<Object>(); values.forEach(item -> result.add(copyValue(item))); return result; }
        return value;
    }
}
