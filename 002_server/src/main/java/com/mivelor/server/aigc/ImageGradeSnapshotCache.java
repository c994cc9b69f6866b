/*
 * Memoises snapshot maps per Key in an access-ordered map capped at a fixed capacity, and lets
 * concurrent callers with the same key share one load. get first checks the cache, then either
 * waits on an existing in-flight future or becomes the leader that runs the loader, stores the
 * result, evicts the least recently used entries and completes the future. Each returned map is a
 * fresh copy tagged with how it was served and a SHA-256 hash of the key. Both internal maps are
 * guarded by the instance monitor, while the loader and the waiting run outside it.
 */
package com.mivelor.server.aigc;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * A tiny single-flight LRU for complete snapshots.
 *
 * <p>Entries are copied on read, and the key is bound to the
 * document revision, working-state revision, analysis contract, selected
 * target(s), difference mode and bounded crop. Concurrent identical calls share
 * one in-flight loader; distinct keys remain independent.</p>
 */
final class ImageGradeSnapshotCache {

    @FunctionalInterface
    interface Loader {
        Map<String, Object> load() throws IOException;
    }

    record Key(
        String projectId,
        long documentVersion,
        String workingGeneration,
        String renderContract,
        String analysisContract,
        List<String> targets,
        String difference,
        ImageGradeCrop crop,
        int maxEdge
    ) {

        Key {
            // Copying the targets keeps the key's equality and hash fixed even if the caller later
            // changes its list.
            targets = List.copyOf(targets);
        }

        String fingerprint() {
            try {
                // The fingerprint hashes the record's string form, so it changes whenever any
                // component's string form changes.
                return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(
                    toString().getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    private final int capacity;
    /**
     * The true flag selects access order, so iteration starts at the least recently used key,
     * which the eviction loop removes first.
     */
    private final LinkedHashMap<Key, Map<String, Object>> entries = new LinkedHashMap<>(16, .75F, true);
    private final Map<Key, CompletableFuture<Map<String, Object>>> inFlight = new LinkedHashMap<>();

    ImageGradeSnapshotCache(int maximumEntries) {
        // Capacity must lie between 1 and 64 inclusive.
        if (maximumEntries < 1 || maximumEntries > 64) {
            throw new IllegalArgumentException("snapshot_cache_capacity");
        }
        capacity = maximumEntries;
    }

    Map<String, Object> get(Key key, Loader loader) throws IOException {
        CompletableFuture<Map<String, Object>> future;
        boolean loadingLeader;
        // The lookup and the leader registration share one lock so that two callers cannot both
        // start a load for the same key.
        synchronized (this) {
            Map<String, Object> cached = entries.get(key);
            if (cached != null) {
                return copyOf(cached, "receipt", key);
            }
            future = inFlight.get(key);
            if (future == null) {
                future = new CompletableFuture<>();
                inFlight.put(key, future);
                loadingLeader = true;
            } else {
                loadingLeader = false;
            }
        }
        // Followers wait outside the lock and receive a copy tagged shared, or the leader's
        // exception.
        if (!loadingLeader) {
            return copyOf(await(future), "shared", key);
        }
        Map<String, Object> loaded;
        try {
            // The loader runs without the lock, so loads for different keys can proceed in
            // parallel.
            loaded = loader.load();
            synchronized (this) {
                // After insertion, the least recently used keys are evicted until the size fits.
                // With capacity 2 holding A and B, adding C removes whichever of A or B was
                // touched least recently.
                entries.put(key, loaded);
                while (entries.size() > capacity) entries.remove(entries.keySet().iterator().next());
                // Removing the future in the same block as the insert means a new caller sees
                // either the stored entry or the future, never neither.
                inFlight.remove(key);
            }
            future.complete(loaded);
        } catch (IOException | RuntimeException | Error exception) {
            // On failure the key is dropped from inFlight so a later call retries, waiting
            // followers get the same exception through the future, and the leader rethrows it.
            synchronized (this) {
                inFlight.remove(key);
            }
            future.completeExceptionally(exception);
            throw exception;
        }
        return copyOf(loaded, "none", key);
    }

    /**
     * Clearing does not stop running loads; a leader that finishes afterwards still stores its
     * result and completes its future.
     */
    synchronized void clear() {
        entries.clear();
        inFlight.clear();
    }

    synchronized int size() {
        return entries.size();
    }

    synchronized int active() {
        return inFlight.size();
    }

    private static Map<String, Object> await(
        CompletableFuture<Map<String, Object>> future
    ) throws IOException {
        try {
            // join wraps failures in CompletionException, so the cause is unwrapped to give
            // followers the same exception type the leader threw.
            return future.join();
        } catch (CompletionException exception) {
            if (exception.getCause() instanceof IOException cause) throw cause;
            if (exception.getCause() instanceof RuntimeException cause) throw cause;
            if (exception.getCause() instanceof Error cause) throw cause;
            throw exception;
        }
    }

    private static Map<String, Object> copyOf(
        Map<String, Object> value,
        String cacheHit,
        Key key
    ) {
        Map<String, Object> copy = new LinkedHashMap<>();
        value.forEach((name, item) -> copy.put(name, copyValue(item)));
        copy.put("cacheHit", cacheHit);
        copy.put("cacheKeyHash", key.fingerprint());
        // Cache and shared hits report zero renders for this call, while the leader's copy keeps
        // whatever renderCount the loader produced.
        if (!"none".equals(cacheHit)) copy.put("renderCount", 0);
        copy.put("renderCountScope",
            "Full snapshot receipt single-flight; underlying render-cache hits are reported separately");
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value == null) return null;
        // Arrays get a new array of the same component type, but only their elements are copied,
        // not anything those elements refer to.
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            Object copy = Array.newInstance(value.getClass().getComponentType(), length);
            System.arraycopy(value, 0, copy, 0, length);
            return copy;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            // Nested map keys are turned into strings while values are copied recursively.
            map.forEach((name, item) -> copy.put(String.valueOf(name), copyValue(item)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            list.forEach(item -> copy.add(copyValue(item)));
            return copy;
        }
        // Any other object is returned as is and shared with the cached entry.
        return value;
    }
}
