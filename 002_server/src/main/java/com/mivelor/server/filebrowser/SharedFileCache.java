package com.mivelor.server.filebrowser;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import org.springframework.stereotype.Component;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/** file browser 的 roots / 目录 / 条目短期缓存；写操作后由控制器按键失效。 */
@Component
public class SharedFileCache {

    private final Cache<String, Object> cache = Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofSeconds(60))
            .maximumSize(10_000)
            .build();

    private static String key(String kind, String... parts) {
        return kind + '\u0000' + String.join("\u0000", java.util.Arrays.stream(parts).map(p -> p == null ? "" : p).toList());
    }

    @SuppressWarnings("unchecked")
    private <T> Optional<T> get(String key) {
        return Optional.ofNullable((T) cache.getIfPresent(key));
    }

    public Optional<List<FileBrowserRoot>> getRoots(String connectionId, String project) {
        return get(key("roots", connectionId, project));
    }

    public void putRoots(String connectionId, String project, List<FileBrowserRoot> roots) {
        cache.put(key("roots", connectionId, project), List.copyOf(roots));
    }

    public void invalidateRoots(String connectionId, String project) {
        cache.invalidate(key("roots", connectionId, project));
    }

    public Optional<List<FileBrowserEntry>> getDirectory(String connectionId, String project, String rootId, String parentPath) {
        return get(key("dir", connectionId, project, rootId, parentPath));
    }

    public void putDirectory(String connectionId, String project, String rootId, String parentPath, List<FileBrowserEntry> entries) {
        cache.put(key("dir", connectionId, project, rootId, parentPath), List.copyOf(entries));
    }

    public void invalidateDirectory(String connectionId, String project, String rootId, String parentPath) {
        cache.invalidate(key("dir", connectionId, project, rootId, parentPath));
    }

    public Optional<FileBrowserEntry> getEntry(String connectionId, String project, String rootId, String path) {
        return get(key("entry", connectionId, project, rootId, path));
    }

    public void putEntry(String connectionId, String project, String rootId, FileBrowserEntry entry) {
        cache.put(key("entry", connectionId, project, rootId, entry.getPath()), entry);
    }

    public void invalidateEntry(String connectionId, String project, String rootId, String path) {
        cache.invalidate(key("entry", connectionId, project, rootId, path));
    }
}
