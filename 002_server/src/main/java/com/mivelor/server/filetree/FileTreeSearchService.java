/*
 * Checks search parameters on the calling thread, then walks the folder on the default async
 * executor. The walk collects entries whose NFC-normalized, lower-cased name contains the query.
 * The hits are sorted in listing order, hashed into a snapshot id and cut to one page, and
 * listingService turns each hit into a DTO and supplies the node versions that the hash covers. A
 * signed snapshot sent back is compared with the fresh id only after the full walk, so every page
 * repeats the whole walk. Parameter errors throw directly; walk and snapshot errors complete the
 * future exceptionally.
 */
package com.mivelor.server.filetree;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Service;

/**
 * Name search under a tree (or a base folder of it). Hits follow the provider's inclusion
 * predicate; excluded folders are not entered. A result set is identified by a snapshot id over
 * its hits: pages after the first carry a signed cursor and the signed snapshot, and a changed
 * result set fails as SNAPSHOT_STALE. A walk that runs past {@link #BUDGET_MS} fails as
 * SEARCH_BUDGET_EXCEEDED.
 */
@Service
public class FileTreeSearchService {

  /** Walk budget, inside the controller's 15 s request budget. */
  static final long BUDGET_MS = 10_000;

  private final FileTreeListingService listingService;
  private final FileTreeCursorCodec cursorCodec;

  public FileTreeSearchService(FileTreeListingService listingService, FileTreeCursorCodec cursorCodec) {
    this.listingService = listingService;
    this.cursorCodec = cursorCodec;
  }

  public CompletableFuture<SearchResponse> searchAsync(
      FileTreeProvider provider, String q, String scope, String basePath, Integer limitParam,
      String cursor, String snapshot) {
    // Trimming and then NFC make composed and decomposed forms of the same text compare equal.
    String query = q == null ? "" : Normalizer.normalize(q.trim(), Normalizer.Form.NFC);
    if (query.isEmpty()) {
      throw FileTreeException.invalidRequest("q is required");
    }
    String scopeNorm = scope == null || scope.isBlank() ? "all" : scope;
    if (!scopeNorm.equals("all") && !scopeNorm.equals("file") && !scopeNorm.equals("directory")) {
      throw FileTreeException.invalidRequest("scope must be all|file|directory");
    }
    if (limitParam != null && limitParam < 1) {
      throw FileTreeException.invalidRequest("limit must be >= 1");
    }
    // An absent limit takes the listing default; larger values are capped at the listing maximum
    // rather than rejected.
    int limit = limitParam == null
        ? FileTreeListingService.DEFAULT_LIMIT : Math.min(limitParam, FileTreeListingService.MAX_LIMIT);
    String base = FileTreePaths.normalizeRel(basePath);
    Path dir = FileTreePaths.resolveUnder(provider.root(), base);
    // resolveUnder has already refused paths that leave the root; a file or an unreadable folder
    // is reported as not found.
    if (!FileTreePaths.isReadableDir(dir)) {
      throw FileTreeException.nodeNotFound(base);
    }
    boolean paging = cursor != null && !cursor.isBlank();
    if (paging && (snapshot == null || snapshot.isBlank())) {
      throw FileTreeException.invalidCursor("cursor requires its snapshot");
    }
    // A snapshot without a cursor is still verified, so a first page can be checked for staleness.
    // Because this runs before the async step, anything verify throws reaches the caller directly.
    String expected = snapshot == null || snapshot.isBlank() ? null : cursorCodec.verify(snapshot);
    return CompletableFuture.supplyAsync(() -> {
      List<FileTreeListingService.RawEntry> hits = walk(provider, dir, base, query, scopeNorm);
      String snapshotId = snapshotId(query, scopeNorm, base, hits);
      if (expected != null && !expected.equals(snapshotId)) {
        throw FileTreeException.snapshotStale("search results changed since snapshot was issued");
      }
      // The offset comes from the cursor decoded against the current snapshot id and is clamped to
      // the hit count; for example, offset 60 with 45 hits gives start 45 and an empty page.
      int start = paging ? Math.min(cursorCodec.decodeSearch(cursor, snapshotId).offset(), hits.size()) : 0;
      // With 45 hits and limit 20, start 0 gives end 20, start 20 gives end 40, and start 40 gives
      // end 45 with hasMore false.
      int end = Math.min(start + limit, hits.size());
      List<TreeNodeDto> items = new ArrayList<>(end - start);
      for (FileTreeListingService.RawEntry e : hits.subList(start, end)) {
        items.add(listingService.toDto(provider, e));
      }
      boolean hasMore = end < hits.size();
      // The next cursor holds the snapshot id and this page's end, so the following request
      // resumes at hit number end.
      String next = hasMore ? cursorCodec.encodeSearch(new FileTreeCursorCodec.SearchCursor(snapshotId, end)) : null;
      // The snapshot is signed again on every page, and the total is the full hit count, not the
      // page size.
      return new SearchResponse(query, cursorCodec.sign(snapshotId), items,
          new PageInfo(next, hasMore, hits.size(), start));
    });
  }

  private List<FileTreeListingService.RawEntry> walk(
      FileTreeProvider provider, Path dir, String base, String query, String scope) {
    // Lower-casing with the ROOT locale keeps matching independent of the server's default locale.
    String needle = query.toLowerCase(Locale.ROOT);
    long deadline = System.currentTimeMillis() + BUDGET_MS;
    List<FileTreeListingService.RawEntry> hits = new ArrayList<>();
    try {
      Files.walkFileTree(dir, new SimpleFileVisitor<>() {
        @Override
        public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) {
          // The start folder itself is always entered and never recorded as a hit; an excluded
          // subfolder has its whole subtree skipped.
          return d.equals(dir) || visit(d, attrs) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
        }

        @Override
        public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) {
          visit(f, attrs);
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path f, IOException e) {
          // Unreadable entries are skipped instead of failing the search.
          return FileVisitResult.CONTINUE;
        }

        /** Records a hit; false when the provider excludes the entry. */
        private boolean visit(Path p, BasicFileAttributes attrs) {
          // Checked at every visited entry; the unchecked exception leaves walkFileTree and ends
          // the search.
          if (System.currentTimeMillis() > deadline) {
            throw FileTreeException.budgetExceeded("search walk exceeded " + BUDGET_MS + " ms");
          }
          String name = p.getFileName().toString();
          String sub = dir.relativize(p).toString().replace('\\', '/');
          // For example, base docs and sub a/b.txt give docs/a/b.txt; at the root, sub is used as
          // is.
          String rel = base.isEmpty() ? sub : base + "/" + sub;
          boolean isDir = attrs.isDirectory();
          if (!provider.include(rel, name, isDir)) {
            return false;
          }
          // An included folder that fails the scope or the name match is not a hit but is still
          // entered, so matches below it are found.
          boolean kindOk = scope.equals("all") || scope.equals(isDir ? "directory" : "file");
          if (kindOk && Normalizer.normalize(name, Normalizer.Form.NFC).toLowerCase(Locale.ROOT).contains(needle)) {
            hits.add(new FileTreeListingService.RawEntry(
                rel, name, isDir, isDir ? 0 : attrs.size(), attrs.lastModifiedTime().toMillis()));
          }
          return true;
        }
      });
    } catch (IOException e) {
      throw FileTreeException.nodeNotFound(base + " (" + e.getMessage() + ")");
    }
    // Sorting after the walk removes the file system's visit order, which keeps page offsets and
    // the snapshot hash repeatable.
    hits.sort(FileTreeListingService.ORDER);
    return hits;
  }

  /** sha256 over the query and every hit's node version, so any change to the hits changes it. */
  private String snapshotId(String query, String scope, String base, List<FileTreeListingService.RawEntry> hits) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // The query, scope and base go into the hash first, so the same hits under another query
      // give another id.
      md.update((query + "|" + scope + "|" + base).getBytes(StandardCharsets.UTF_8));
      for (FileTreeListingService.RawEntry e : hits) {
        // The separator before each version keeps neighbouring versions from running together into
        // the same bytes.
        md.update((byte) ';');
        md.update(listingService.nodeVersion(e).getBytes(StandardCharsets.UTF_8));
      }
      // Only the first 12 digest bytes are kept, which gives a 24-character hex id.
      return HexFormat.of().formatHex(md.digest(), 0, 12);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
