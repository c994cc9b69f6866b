/*
 * Lists one directory's direct children for a provider and pages through them. listAndSort scans
 * the directory, drops entries by excludeTop, provider include and kind, sorts by ORDER, and
 * fingerprints the result. children then takes its start index from a signed cursor, an anchorPath
 * or zero, slices one page, converts it with toDto, and signs a cursor naming the last item. The
 * fingerprint serves as both snapshot and parentVersion, so any change to a listed child's name,
 * type, size or mtime makes outstanding cursors fail with SNAPSHOT_STALE. resolveNode reuses
 * readEntry and toDto for single-path lookups.
 */
package com.mivelor.server.filetree;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

/**
 * Direct-children listing with a canonical total order, signed cursors tied to a directory
 * snapshot, and the inclusion predicate centralised in
 * {@link FileTreeProvider#include(String, String, boolean)}.
 *
 * <p>A page holds {@link #DEFAULT_LIMIT} items by default; requests are capped at {@link #MAX_LIMIT}.
 */
@Service
public class FileTreeListingService {

  /** Default page size; the server caps a request at {@link #MAX_LIMIT}. */
  public static final int DEFAULT_LIMIT = 200;

  /**
   * Larger requested limits are reduced to this value rather than rejected.
   */
  public static final int MAX_LIMIT = 500;

  private final FileTreeCursorCodec cursorCodec;

  public FileTreeListingService(FileTreeCursorCodec cursorCodec) {
    this.cursorCodec = cursorCodec;
  }

  /** One scanned-and-included direct child (pre-projection). */
  public record RawEntry(String rel, String name, boolean directory, long size, long mtimeMillis) {}

  /** A sorted, provider-include-filtered snapshot of one directory's children + content fingerprint. */
  public record DirListing(List<RawEntry> entries, String fingerprint) {}

  /**
   * Total order: directories before files, then NFC-normalized names compared case-insensitively,
   * then exact name, then rel. For example, files b, a and A sort as A, a, b, because A and a tie
   * case-insensitively and A (65) precedes a (97).
   */
  static final Comparator<RawEntry> ORDER =
      Comparator.<RawEntry>comparingInt(e -> e.directory() ? 0 : 1)
          .thenComparing(
              e -> Normalizer.normalize(e.name(), Normalizer.Form.NFC),
              String.CASE_INSENSITIVE_ORDER)
          .thenComparing(RawEntry::name)
          .thenComparing(RawEntry::rel);

  public ChildrenResponse children(
      FileTreeProvider provider,
      String parent,
      String kind,
      Integer limitParam,
      String cursor,
      String anchorPath,
      String excludeTopParam) {
    String parentRel = FileTreePaths.normalizeRel(parent);
    String kindNorm = normalizeKind(kind);
    int limit = clampLimit(limitParam);
    Set<String> excludeTop = parseExcludeTop(excludeTopParam);
    // excludeTop is a sorted set, so the key does not depend on input order: "tmp, cache" becomes
    // cache,tmp both when cursors are encoded and when they are checked.
    String excludeTopKey = String.join(",", excludeTop);

    Path dir = FileTreePaths.resolveUnder(provider.root(), parentRel);
    // A missing or unreadable parent reports NODE_NOT_FOUND rather than returning an empty page.
    if (!FileTreePaths.isReadableDir(dir)) {
      throw FileTreeException.nodeNotFound(parentRel);
    }

    // The whole directory is rescanned on every request, including follow-up pages, because the
    // fingerprint must be recomputed to validate a cursor.
    DirListing listing = listAndSort(provider, dir, parentRel, kindNorm, excludeTop);
    List<RawEntry> all = listing.entries();
    String snapshot = listing.fingerprint();

    int start = 0;
    // When both are given, the cursor takes precedence and anchorPath is ignored.
    if (cursor != null && !cursor.isBlank()) {
      FileTreeCursorCodec.ChildrenCursor c =
          cursorCodec.decodeChildren(cursor, provider.source(), parentRel, kindNorm, excludeTopKey);
      // Paging is refused after any change to the listed children, so items are never skipped or
      // repeated across pages.
      if (!c.snapshot().equals(snapshot)) {
        throw FileTreeException.snapshotStale("directory changed since cursor issued: " + parentRel);
      }
      start = indexAfter(all, c);
    } else if (anchorPath != null && !anchorPath.isBlank()) {
      String anchorRel = FileTreePaths.normalizeRel(anchorPath);
      // Only a direct child of parent can serve as an anchor.
      if (!FileTreePaths.parentOf(anchorRel).equals(parentRel)) {
        throw FileTreeException.invalidRequest("anchorPath is not a direct child of parent");
      }
      int idx = indexOfRel(all, anchorRel);
      if (idx < 0) {
        throw FileTreeException.nodeNotFound(anchorRel);
      }
      // Rounds down to the page containing the anchor: idx 450 with limit 200 gives start 400,
      // which matches the page boundaries reached by cursors starting from 0.
      start = (idx / limit) * limit;
    }

    // end is clamped to the list size; a start equal to the size yields an empty page with hasMore
    // false.
    int end = Math.min(start + limit, all.size());
    List<RawEntry> page = all.subList(start, end);
    List<TreeNodeDto> items = new ArrayList<>(page.size());
    for (RawEntry e : page) {
      items.add(toDto(provider, e));
    }

    boolean hasMore = end < all.size();
    String nextCursor = null;
    // The cursor stores only the last item's kind rank and name, which indexAfter locates again in
    // the recomputed listing.
    if (hasMore && !page.isEmpty()) {
      RawEntry last = page.get(page.size() - 1);
      nextCursor =
          cursorCodec.encodeChildren(
              new FileTreeCursorCodec.ChildrenCursor(
                  provider.source(), parentRel, kindNorm, excludeTopKey, snapshot,
                  last.directory() ? 0 : 1, last.name()));
    }
    // PageInfo receives the count of all filtered children and this page's start index.
    return new ChildrenResponse(
        snapshot,
        snapshot, // parentVersion == content fingerprint (invalidates on content change)
        items,
        new PageInfo(nextCursor, hasMore, all.size(), start));
  }

  /** Scan, include-filter, and sort one directory. */
  public DirListing listAndSort(
      FileTreeProvider provider, Path dir, String parentRel, String kindNorm, Set<String> excludeTop) {
    List<RawEntry> out = new ArrayList<>();
    try (Stream<Path> stream = Files.list(dir)) {
      // Files.list gives no defined order; ordering comes only from the sort after the loop.
      for (Path child : (Iterable<Path>) stream::iterator) {
        String name = child.getFileName().toString();
        String rel = parentRel.isEmpty() ? name : parentRel + "/" + name;
        // excludeTop applies only when listing the root; the same name deeper in the tree is kept.
        if (parentRel.isEmpty() && !excludeTop.isEmpty() && excludeTop.contains(name)) {
          continue; // excluded top-level folders never appear in the listing
        }
        RawEntry e = readEntry(child, rel, name);
        // Entries whose attributes cannot be read, for example because they were removed between
        // listing and stat, are skipped.
        if (e == null) {
          continue;
        }
        if (!provider.include(rel, name, e.directory())) {
          continue;
        }
        // Kind filtering comes before sorting and fingerprinting, so indexes and the snapshot
        // belong to the filtered view, which is why cursors carry kind in their context.
        if (kindNorm.equals("file") && e.directory()) {
          continue;
        }
        if (kindNorm.equals("directory") && !e.directory()) {
          continue;
        }
        out.add(e);
      }
    } catch (IOException e) {
      // Failure to open the directory is reported as not found, with the I/O message appended.
      throw FileTreeException.nodeNotFound(parentRel + " (" + e.getMessage() + ")");
    }
    out.sort(ORDER);
    String fingerprint = fingerprint(out);
    return new DirListing(out, fingerprint);
  }

  /** sha256 over the ordered (name,type,size,mtime) tuples — the content portion of the snapshot. */
  public String fingerprint(List<RawEntry> sortedEntries) {
    // Hashes the name, type, size and mtime of each entry, joined by | and ended by ;, in sorted
    // order; rel is omitted because every entry shares the same parent.
    MessageDigest md = sha256();
    for (RawEntry e : sortedEntries) {
      md.update(e.name().getBytes(StandardCharsets.UTF_8));
      md.update((byte) '|');
      md.update((e.directory() ? "d" : "f").getBytes(StandardCharsets.UTF_8));
      md.update((byte) '|');
      md.update(Long.toString(e.size()).getBytes(StandardCharsets.UTF_8));
      md.update((byte) '|');
      md.update(Long.toString(e.mtimeMillis()).getBytes(StandardCharsets.UTF_8));
      md.update((byte) ';');
    }
    // 24 hex characters, i.e. the first 12 digest bytes.
    return hex(md, 24);
  }

  /** Per-node version over the relative path, type, size and mtime. */
  public String nodeVersion(RawEntry e) {
    MessageDigest md = sha256();
    // Unlike the fingerprint, this hashes rel, so same-named children of different directories get
    // distinct versions; the result is truncated to 16 hex characters.
    md.update(e.rel().getBytes(StandardCharsets.UTF_8));
    md.update((byte) '|');
    md.update((e.directory() ? "d" : "f").getBytes(StandardCharsets.UTF_8));
    md.update((byte) '|');
    md.update(Long.toString(e.size()).getBytes(StandardCharsets.UTF_8));
    md.update((byte) '|');
    md.update(Long.toString(e.mtimeMillis()).getBytes(StandardCharsets.UTF_8));
    return hex(md, 16);
  }

  public TreeNodeDto toDto(FileTreeProvider provider, RawEntry e) {
    // readOnly is computed once and also passed to permissionsFor, so the two fields agree.
    boolean readOnly = provider.isReadOnly(e.rel(), e.directory());
    // The id joins source and rel with a colon; size is null for directories.
    return new TreeNodeDto(
        provider.source() + ":" + e.rel(),
        provider.source(),
        e.rel(),
        FileTreePaths.parentOf(e.rel()),
        e.name(),
        e.directory() ? "directory" : "file",
        e.directory() ? null : Long.valueOf(e.size()),
        e.mtimeMillis(),
        e.directory() ? null : Boolean.FALSE,
        null,
        null,
        readOnly,
        provider.permissionsFor(e.rel(), e.directory(), readOnly),
        nodeVersion(e),
        provider.sectionKeyOf(e.rel()));
  }

  /** Resolve a single node by rel (fresh stat). Returns null if missing or not matching the predicate. */
  public TreeNodeDto resolveNode(FileTreeProvider provider, String rel) {
    String norm = FileTreePaths.normalizeRel(rel);
    Path p = FileTreePaths.resolveUnder(provider.root(), norm);
    // The empty rel is the root. It takes the provider's root label as its name and skips the
    // include predicate, so it resolves whenever its attributes can be read.
    String name = norm.isEmpty() ? provider.rootLabel() : FileTreePaths.nameOf(norm);
    RawEntry e = readEntry(p, norm, name);
    if (e == null) {
      return null;
    }
    if (!norm.isEmpty() && !provider.include(norm, name, e.directory())) {
      return null;
    }
    return toDto(provider, e);
  }

  private RawEntry readEntry(Path p, String rel, String name) {
    try {
      BasicFileAttributes attrs =
          Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      // Attributes are read without following links, so a symbolic link counts as a directory only
      // when its target is one. Directories get size 0, so their on-disk size stays out of
      // fingerprints and versions.
      boolean dir = attrs.isDirectory() || (attrs.isSymbolicLink() && Files.isDirectory(p));
      return new RawEntry(rel, name, dir, dir ? 0 : attrs.size(), attrs.lastModifiedTime().toMillis());
    } catch (IOException e) {
      return null;
    }
  }

  private int indexAfter(List<RawEntry> all, FileTreeCursorCodec.ChildrenCursor c) {
    for (int i = 0; i < all.size(); i++) {
      RawEntry e = all.get(i);
      int rank = e.directory() ? 0 : 1;
      // Kind rank and name together identify one child within a directory's listing.
      if (rank == c.lastKindRank() && e.name().equals(c.lastName())) {
        return i + 1;
      }
    }
    // Reached only when the snapshot matched but the named item is absent.
    throw FileTreeException.invalidCursor("cursor anchor not found in unchanged snapshot");
  }

  private int indexOfRel(List<RawEntry> all, String rel) {
    for (int i = 0; i < all.size(); i++) {
      if (all.get(i).rel().equals(rel)) {
        return i;
      }
    }
    return -1;
  }

  private String normalizeKind(String kind) {
    // Null, blank and all all mean all; anything other than file or directory is rejected.
    if (kind == null || kind.isBlank() || kind.equals("all")) {
      return "all";
    }
    if (!kind.equals("file") && !kind.equals("directory")) {
      throw FileTreeException.invalidRequest("kind must be all|file|directory");
    }
    return kind;
  }

  private int clampLimit(Integer limit) {
    if (limit == null) {
      return DEFAULT_LIMIT;
    }
    // Zero or negative limits are errors, while a request for 1000 is capped to 500.
    if (limit < 1) {
      throw FileTreeException.invalidRequest("limit must be >= 1");
    }
    return Math.min(limit, MAX_LIMIT);
  }

  /** Parses a comma-separated list of root-level folder names to exclude; empty when absent. */
  private Set<String> parseExcludeTop(String param) {
    if (param == null || param.isBlank()) {
      return Set.of();
    }
    // A TreeSet removes duplicates and sorts names, giving the deterministic excludeTop key used
    // in cursors; empty pieces, as in a,,b, are dropped.
    Set<String> out = new TreeSet<>();
    for (String s : param.split(",")) {
      String t = s.trim();
      if (!t.isEmpty()) {
        out.add(t);
      }
    }
    return out;
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String hex(MessageDigest md, int len) {
    byte[] digest = md.digest();
    StringBuilder sb = new StringBuilder(len);
    // Writes two lowercase hex digits for each of the first len / 2 digest bytes.
    for (int i = 0; i < len / 2; i++) {
      sb.append(Character.forDigit((digest[i] >> 4) & 0xF, 16));
      sb.append(Character.forDigit(digest[i] & 0xF, 16));
    }
    return sb.toString();
  }
}
