/*
 * Counts the files and folders below one folder and pairs the counts with its direct-child
 * listing. The direct listing from listingService gives the child count and a fingerprint that
 * serves as the cache version. A cached result is reused only when fresh is false, the version is
 * unchanged and the entry is under 30 s old. Otherwise a walk counts included entries, skipping
 * excluded subtrees, until the total reaches MAX_ENTRIES, and the new result replaces the cached
 * one under the same key.
 */
package com.mivelor.server.filetree;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Subtree statistics of one folder: its direct children and the visible files and folders below
 * it (the provider's predicate applies; excludeTop only at the root). A walk that passes
 * {@link #MAX_ENTRIES} stops and reports {@code exact=false}. Results are kept for
 * {@link #CACHE_TTL_MS} while the folder's own listing is unchanged, unless {@code fresh}.
 */
@Service
public class FileTreeStatsService {

  static final int MAX_ENTRIES = 200_000;
  static final long CACHE_TTL_MS = 30_000;

  private final FileTreeListingService listingService;
  private final Map<String, Cached> cache = new ConcurrentHashMap<>();

  private record Cached(long at, StatsResponse stats) {}

  public FileTreeStatsService(FileTreeListingService listingService) {
    this.listingService = listingService;
  }

  public StatsResponse stats(FileTreeProvider provider, String path, String excludeTopParam, boolean fresh) {
    String rel = FileTreePaths.normalizeRel(path);
    Path dir = FileTreePaths.resolveUnder(provider.root(), rel);
    if (!FileTreePaths.isReadableDir(dir)) {
      throw FileTreeException.nodeNotFound(rel);
    }
    Set<String> excludeTop = new TreeSet<>();
    // Exclusions apply only at the tree root; for example, " a, ,b" becomes {a, b}, with blank
    // parts dropped.
    if (rel.isEmpty() && excludeTopParam != null) {
      for (String s : excludeTopParam.split(",")) {
        if (!s.isBlank()) {
          excludeTop.add(s.trim());
        }
      }
    }
    FileTreeListingService.DirListing direct = listingService.listAndSort(provider, dir, rel, "all", excludeTop);
    String version = direct.fingerprint();
    // The TreeSet sorts the exclusions, so "b,a" and "a,b" share one key, such as sql||a,b for
    // source sql at the root.
    String key = provider.source() + "|" + rel + "|" + String.join(",", excludeTop);
    Cached cached = cache.get(key);
    long now = System.currentTimeMillis();
    // fresh skips the lookup but still overwrites the entry below.
    if (!fresh && cached != null && cached.stats().version().equals(version) && now - cached.at() < CACHE_TTL_MS) {
      return cached.stats();
    }
    // One-element arrays serve as mutable holders that the anonymous visitor can update.
    int[] counts = new int[2]; // files, directories
    boolean[] truncated = {false};
    try {
      Files.walkFileTree(dir, new SimpleFileVisitor<>() {
        @Override
        public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) {
          // The start folder itself is never counted.
          if (d.equals(dir)) {
            return FileVisitResult.CONTINUE;
          }
          return count(d, true) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
        }

        @Override
        public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) {
          count(f, attrs.isDirectory());
          // Once the limit is hit, the next visitFile call ends the walk, while folders reached
          // before that only skip their subtree.
          return truncated[0] ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path f, IOException e) {
          return FileVisitResult.CONTINUE;
        }

        private boolean count(Path p, boolean isDir) {
          if (truncated[0]) {
            return false;
          }
          String sub = dir.relativize(p).toString().replace('\\', '/');
          String childRel = rel.isEmpty() ? sub : rel + "/" + sub;
          String name = p.getFileName().toString();
          // A top exclusion matches only direct children of the root, where sub equals the name.
          if ((rel.isEmpty() && sub.equals(name) && excludeTop.contains(name))
              || !provider.include(childRel, name, isDir)) {
            return false;
          }
          counts[isDir ? 1 : 0]++;
          // The entry that reaches the limit is itself counted, so a walk that counts exactly
          // 200,000 entries is still reported as not exact.
          if (counts[0] + counts[1] >= MAX_ENTRIES) {
            truncated[0] = true;
            return false;
          }
          return true;
        }
      });
    } catch (IOException e) {
      throw FileTreeException.nodeNotFound(rel + " (" + e.getMessage() + ")");
    }
    // The child count comes from the direct listing, not from the walk.
    StatsResponse stats = new StatsResponse(direct.entries().size(), counts[0], counts[1],
        counts[0] + counts[1], !truncated[0], null, version);
    // The entry is stored with the time taken before the walk began, so its TTL includes the
    // walk's duration.
    cache.put(key, new Cached(now, stats));
    return stats;
  }
}
