package com.mivelor.server.filebrowser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LocalFileBrowserMutations {

    private static final Logger log = LoggerFactory.getLogger(LocalFileBrowserMutations.class);

    /** Context key marking a file mutation as approved. */
    public static final String CTX_KEY_MUTATION_APPROVED = "fileMutationApproved";

    /** Deletion ceiling: maximum entries removed for a single listed path (the path plus its descendants). */
    public static final int MAX_DELETE_ENTRIES = 1000;

    private LocalFileBrowserMutations() {}

    private static final ObjectMapper JSON = new ObjectMapper();

    // ---- JSON value coercion (arrays, or JSON-stringified arrays) ----

    /** Coerce a param that may be real JSON ({@link List}) or a JSON-stringified array to strings. */
    public static List<String> stringValues(Object raw) {
        List<String> out = new ArrayList<>();
        if (raw instanceof List<?> l) {
            for (Object o : l) {
                if (o == null) continue;
                // For JsonNode elements, asText(null) returns the text value; null or blank
                // results are dropped.
                String s = o instanceof JsonNode n ? n.asText(null) : String.valueOf(o);
                if (s != null && !s.isBlank()) out.add(s);
            }
        } else if (raw instanceof JsonNode node && node.isArray()) {
            for (JsonNode n : node) {
                String s = n.asText(null);
                if (s != null && !s.isBlank()) out.add(s);
            }
        } else if (raw instanceof String s && !s.isBlank()) {
            // A JSON-encoded array passed as a string — parse it so the path list survives.
            try {
                // A string that parses as a JSON scalar, such as "42" or "true", is not an array
                // and yields no values rather than itself.
                JsonNode n = JSON.readTree(s);
                out.addAll(stringValues(n));  // parsed non-array JSON yields no values
            } catch (Exception ignore) {
                // Any parse failure, including plain text like "/tmp/a", keeps the string as one
                // value.
                out.add(s);  // not JSON: taken as a single plain string
            }
        }
        return out;
    }

    /** Coerce a rename plan (list of {oldPath,newPath}) from a real list or JSON string. */
    public static List<Map<String, String>> renamePlanValues(Object raw) {
        List<Map<String, String>> out = new ArrayList<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        if (raw instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof Map<?, ?> m) {
                    @SuppressWarnings("unchecked") Map<String, Object> mm = (Map<String, Object>) m;
                    rows.add(mm);
                }
            }
        } else if (raw instanceof String s && !s.isBlank()) {
            try {
                JsonNode node = JSON.readTree(s);
                if (node.isArray()) {
                    for (JsonNode n : node) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        // A missing key becomes null here, so rows without both paths are dropped
                        // below.
                        m.put("oldPath", n.path("oldPath").asText(null));
                        m.put("newPath", n.path("newPath").asText(null));
                        rows.add(m);
                    }
                }
            } catch (Exception ignore) { /* unparseable — yields an empty plan */ }
        }
        for (Map<String, Object> r : rows) {
            // Map rows from a real list must hold String values; other types count as missing.
            String oldPath = r.get("oldPath") instanceof String s ? s : null;
            String newPath = r.get("newPath") instanceof String s ? s : null;
            // Rows with a missing or blank path are dropped silently, so the plan can come out
            // shorter than the input.
            if (oldPath != null && !oldPath.isBlank() && newPath != null && !newPath.isBlank()) {
                out.add(Map.of("oldPath", oldPath, "newPath", newPath));
            }
        }
        return out;
    }

    // ---- rename ----

    public static Map<String, Object> executeRename(List<Map<String, String>> plan,
                                                     LocalFileTagService tagService) {
        List<Map<String, Object>> results = new ArrayList<>();
        List<Map<String, String>> succeededMoves = new ArrayList<>();
        int renamed = 0;
        for (Map<String, String> p : plan) {
            String oldPath = p.get("oldPath");
            String newPath = p.get("newPath");
            try {
                Path src = LocalPathGuard.canonicalizeForWrite(oldPath);
                Path dst = LocalPathGuard.canonicalizeForWrite(newPath);
                if (!Files.exists(src)) { results.add(itemStatus(oldPath, "skipped", "source missing")); continue; }
                // Existing targets are skipped, so a rename never overwrites.
                if (Files.exists(dst))  { results.add(itemStatus(oldPath, "skipped", "target already exists: " + newPath)); continue; }
                if (dst.getParent() == null || !Files.isDirectory(dst.getParent())) {
                    results.add(itemStatus(oldPath, "skipped", "target parent directory missing: " + dst.getParent()));
                    continue;
                }
                // Both calls run only for the checks they make; a rejection throws here, before
                // the move, and the item is recorded as failed.
                LocalPathGuard.canonicalizeForMutation(src.toString());
                LocalPathGuard.canonicalizeForMutation(dst.toString());
                // Tag paths are remapped after the moves for every successful rename.
                Files.move(src, dst);
                results.add(itemStatus(oldPath, "renamed", newPath));
                succeededMoves.add(Map.of("oldPath", oldPath, "newPath", newPath));
                renamed++;
            } catch (Exception e) {
                results.add(itemStatus(oldPath, "failed", e.getMessage()));
            }
        }
        // Tags are remapped only for moves that completed; a failure here never changes the
        // result.
        syncTagPathsQuietly(tagService, succeededMoves);
        Map<String, Object> result = new LinkedHashMap<>();
        // success is true when at least one rename went through, even if others were skipped or
        // failed.
        result.put("success", renamed > 0);
        result.put("renamed", renamed);
        result.put("total", plan.size());
        result.put("results", results);
        return result;
    }

    // ---- move files to an existing directory ----

    public static Map<String, Object> moveFiles(List<String> files, String targetDirRaw,
                                                 LocalFileTagService tagService) {
        Path targetDir;
        try {
            targetDir = LocalPathGuard.canonicalizeForWrite(targetDirRaw);
        } catch (Exception e) {
            return error("targetDir rejected: " + e.getMessage());
        }
        // A missing target directory is refused here, unlike organizeMove, which creates it.
        if (!Files.isDirectory(targetDir)) return error("targetDir is not an existing directory: " + targetDir);

        List<Map<String, Object>> results = new ArrayList<>();
        List<Map<String, String>> succeededMoves = new ArrayList<>();
        int moved = 0;
        for (String f : files) {
            try {
                Path src = LocalPathGuard.canonicalizeForWrite(f);
                // The destination keeps the source's file name. Two sources with the same name end
                // with the second one skipped as "target already exists".
                Path dst = targetDir.resolve(src.getFileName());
                if (!Files.exists(src)) { results.add(itemStatus(f, "skipped", "source missing")); continue; }
                if (Files.exists(dst))  { results.add(itemStatus(f, "skipped", "target already exists: " + dst)); continue; }
                LocalPathGuard.canonicalizeForMutation(src.toString());
                LocalPathGuard.canonicalizeForMutation(dst.toString());
                Files.move(src, dst);
                results.add(itemStatus(f, "moved", dst.toString()));
                succeededMoves.add(Map.of("oldPath", f, "newPath", dst.toString()));
                moved++;
            } catch (Exception e) {
                results.add(itemStatus(f, "failed", e.getMessage()));
            }
        }
        syncTagPathsQuietly(tagService, succeededMoves);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", moved > 0);
        result.put("moved", moved);
        result.put("total", files.size());
        result.put("results", results);
        return result;
    }

    // ---- organizeMove: moves sources into targetDir, collision-checked ----

    /**
     * Validated organize request: the canonical {@code targetDir}, the sources left to move,
     * the sources dropped because an ancestor is also in the set, or an {@code error}.
     */
    public record OrganizePlan(Path targetDir, List<Path> normalized, List<String> dropped, String error) {}

    /**
     * Validate and normalize an organizeMove request <em>without</em> touching the filesystem:
     * canonicalize {@code targetDir} and each source, reject cycles, and collapse in-set ancestors.
     * Moving {@code A/} and {@code A/B/} together is done only as {@code A -> targetDir}; {@code B}
     * is already inside {@code A} after that move.
     * On rejection {@code error} is set and {@code normalized} is empty.
     */
    public static OrganizePlan planOrganizeMove(List<String> files, String targetDirRaw) {
        Path targetDir;
        try {
            targetDir = LocalPathGuard.canonicalizeForWrite(targetDirRaw);
        } catch (Exception e) {
            return new OrganizePlan(null, List.of(), List.of(), "targetDir rejected: " + e.getMessage());
        }
        List<Path> sources = new ArrayList<>();
        List<String> dropped = new ArrayList<>();
        try {
            for (String f : files) {
                Path src = LocalPathGuard.canonicalizeForWrite(f);
                // Duplicates are removed after canonicalization, so two spellings of one path are
                // moved only once.
                if (!sources.contains(src)) sources.add(src);
            }
        } catch (Exception e) {
            // A single rejected source rejects the whole plan, and nothing is moved.
            return new OrganizePlan(null, List.of(), List.of(), "source rejected: " + e.getMessage());
        }
        for (Path src : sources) {
            // Path.startsWith compares whole name components, so a target "/x/ab" does not count
            // as inside source "/x/a".
            if (targetDir.equals(src) || targetDir.startsWith(src)) {
                return new OrganizePlan(null, List.of(), List.of(),
                        "cycle rejected: targetDir '" + targetDir + "' is inside '" + src
                        + "' (moving a directory into its own descendant)");
            }
        }
        List<Path> normalized = new ArrayList<>();
        for (Path src : sources) {
            // Example: sources "/d/A" and "/d/A/B" leave only "/d/A"; "/d/A/B" goes into dropped
            // because it moves along with its parent.
            boolean covered = sources.stream().anyMatch(other ->
                    !other.equals(src) && src.startsWith(other));
            if (covered) {
                dropped.add(src.toString());
                continue;
            }
            normalized.add(src);
        }
        return new OrganizePlan(targetDir, normalized, dropped, null);
    }

    /**
     * Execute a plan from {@link #planOrganizeMove}, creating {@code targetDir} if it does not exist.
     */
    public static Map<String, Object> executeOrganizeMove(OrganizePlan plan, int totalRequested,
                                                           LocalFileTagService tagService) {
        if (plan == null || plan.error() != null || plan.targetDir() == null) {
            return error(plan != null && plan.error() != null ? plan.error() : "invalid organize plan");
        }
        Path targetDir = plan.targetDir();
        List<Path> normalized = plan.normalized();
        List<String> dropped = plan.dropped();
        List<Map<String, Object>> results = new ArrayList<>();
        List<Map<String, String>> succeededMoves = new ArrayList<>();
        int organized = 0;
        try {
            // The directory is created before any source is checked, so it can remain even when
            // every move is skipped.
            if (!Files.exists(targetDir)) {
                Files.createDirectories(targetDir);
                results.add(itemStatus(targetDir.toString(), "created", "target directory"));
            }
        } catch (Exception e) {
            return error("failed to create targetDir: " + e.getMessage());
        }
        for (Path src : normalized) {
            try {
                Path dst = targetDir.resolve(src.getFileName());
                if (!Files.exists(src)) { results.add(itemStatus(src.toString(), "skipped", "source missing")); continue; }
                if (Files.exists(dst))  { results.add(itemStatus(src.toString(), "skipped", "target already exists: " + dst)); continue; }
                LocalPathGuard.canonicalizeForMutation(src.toString());
                LocalPathGuard.canonicalizeForMutation(dst.toString());
                Files.move(src, dst);
                results.add(itemStatus(src.toString(), "moved", dst.toString()));
                succeededMoves.add(Map.of("oldPath", src.toString(), "newPath", dst.toString()));
                organized++;
            } catch (Exception e) {
                results.add(itemStatus(src.toString(), "failed", e.getMessage()));
            }
        }
        syncTagPathsQuietly(tagService, succeededMoves);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", organized > 0);
        result.put("organized", organized);
        result.put("normalizedAway", dropped.size());
        // total is the count the caller requested before normalization, so it can exceed organized
        // plus normalizedAway plus skips.
        result.put("total", totalRequested);
        result.put("results", results);
        return result;
    }

    /** Convenience: plan-then-execute in one call. */
    public static Map<String, Object> organizeMove(List<String> files, String targetDirRaw,
                                                    LocalFileTagService tagService) {
        OrganizePlan plan = planOrganizeMove(files, targetDirRaw);
        // Plan errors go back before any filesystem change.
        if (plan.error() != null) return error(plan.error());
        return executeOrganizeMove(plan, files.size(), tagService);
    }

    // ---- quarantineFiles: duplicate quarantine ----

    /**
     * Duplicate quarantine: moves {@code files} into the quarantine directory. The caller must
     * name at least one surviving copy in {@code keepPaths}; the plan is checked by
     * {@link #checkQuarantinePlan} before anything is moved.
     */
    public static Map<String, Object> quarantineFiles(List<String> files, List<String> keepPaths,
                                                       String quarantineDirRaw, LocalFileTagService tagService) {
        // Checked before the plan checks, so an empty keeper list is refused even when files is
        // empty.
        if (keepPaths == null || keepPaths.isEmpty()) {
            return error("keepPaths required: declare at least one surviving copy per duplicate group "
                    + "— the server refuses to quarantine when no survivor is named");
        }
        QuarantineCheck check = checkQuarantinePlan(files, keepPaths, quarantineDirRaw);
        if (check.error() != null) return error(check.error());
        return executeQuarantine(files, keepPaths, check.quarantineDir(), tagService);
    }

    /** Result of {@link #checkQuarantinePlan}: the canonical destination, or an error string. */
    public record QuarantineCheck(Path quarantineDir, String error) {}

    /**
     * Plan-time checks: containment on the destination, contradiction rejection (a file both
     * quarantined and declared as a keeper), keepers inside quarantined directories, and the
     * survivor guarantee — every declared keep must be an existing readable regular file.
     */
    public static QuarantineCheck checkQuarantinePlan(List<String> files, List<String> keepPaths,
                                                       String quarantineDirRaw) {
        Path quarantineDir;
        try {
            quarantineDir = LocalPathGuard.canonicalizeForWrite(quarantineDirRaw);
        } catch (Exception e) {
            return new QuarantineCheck(null, "targetDir rejected: " + e.getMessage());
        }
        String invalid = validateQuarantinePlan(files, keepPaths, quarantineDir);
        // On rejection the canonical directory is still returned together with the error; callers
        // have to check error first.
        if (invalid != null) return new QuarantineCheck(quarantineDir, invalid);
        return new QuarantineCheck(quarantineDir, null);
    }

    /**
     * Execute an already-checked plan from {@link #checkQuarantinePlan}: one
     * {@code quarantined} entry per moved file.
     */
    public static Map<String, Object> executeQuarantine(List<String> files, List<String> keepPaths,
                                                         Path quarantineDir, LocalFileTagService tagService) {
        List<Map<String, Object>> results = new ArrayList<>();
        List<Map<String, String>> succeededMoves = new ArrayList<>();
        int quarantined = 0;

        try {
            if (!Files.exists(quarantineDir)) {
                Files.createDirectories(quarantineDir);
                results.add(itemStatus(quarantineDir.toString(), "created", "quarantine directory"));
            }
        } catch (Exception e) {
            return error("failed to create quarantineDir: " + e.getMessage());
        }

        for (String f : files) {
            try {
                Path src = LocalPathGuard.canonicalizeForWrite(f);
                if (!Files.exists(src)) { results.add(itemStatus(f, "skipped", "source missing")); continue; }
                // Collision-safe rename within quarantine: never overwrite a different file.
                Path dst = uniqueTarget(quarantineDir, src.getFileName().toString());
                LocalPathGuard.canonicalizeForMutation(src.toString());
                LocalPathGuard.canonicalizeForMutation(dst.toString());
                Files.move(src, dst);
                results.add(itemStatus(f, "quarantined", dst.toString()));
                succeededMoves.add(Map.of("oldPath", f, "newPath", dst.toString()));
                quarantined++;
            } catch (Exception e) {
                results.add(itemStatus(f, "failed", e.getMessage()));
            }
        }
        syncTagPathsQuietly(tagService, succeededMoves);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", quarantined > 0);
        result.put("quarantined", quarantined);
        // Counts the keepPaths entries as given, before canonicalization and deduplication.
        result.put("keptInPlace", keepPaths != null ? keepPaths.size() : 0);
        result.put("total", files.size());
        result.put("results", results);
        return result;
    }

    private static String validateQuarantinePlan(List<String> files, List<String> keepPaths,
                                                 Path quarantineDir) {
        List<Path> keeps;
        try {
            // One keep path that cannot be canonicalized rejects the whole plan.
            keeps = keepPaths.stream().map(LocalPathGuard::canonicalize).distinct().toList();
        } catch (Exception e) {
            return "keepPath rejected: " + e.getMessage();
        }
        // Paths are compared case-insensitively — on case-insensitive filesystems
        // "Photo.jpg" and "photo.jpg" are ONE file, so a keep with a differently-cased
        // spelling of a quarantined file is still the same file and must be rejected.
        for (String f : files) {
            Path p;
            try {
                p = LocalPathGuard.canonicalizeForWrite(f);
            } catch (Exception e) {
                return "file rejected: " + e.getMessage();
            }
            // Checks the canonical path against every keeper, ignoring case.
            if (keeps.stream().anyMatch(k -> equalsInsensitive(k, p))) {
                return "contradiction: '" + f + "' is both quarantined and declared as a keeper";
            }
        }
        // A quarantined directory that contains a declared keep would move the survivor
        // along with it, so such an entry is rejected before any move.
        for (String f : files) {
            Path quarantined;
            try {
                quarantined = LocalPathGuard.canonicalizeForWrite(f);
            } catch (Exception e) {
                continue; // already rejected by the loop above
            }
            // NOFOLLOW_LINKS: a link's target is not contained beneath the link's path.
            if (!Files.isDirectory(quarantined, LinkOption.NOFOLLOW_LINKS)) {
                continue; // file entries are covered by the exact-match check above
            }
            for (Path keep : keeps) {
                if (isDescendantInsensitive(keep, quarantined)) {
                    return "keep file '" + keep + "' is inside quarantined directory '" + f
                            + "' — moving the directory would also remove the declared survivor. "
                            + "Remove the directory from the quarantine list or declare a survivor outside it. "
                            + "(注意:路径比较大小写不敏感——在大小写敏感文件系统上不同文件也可能被保守判为冲突;宁过勿漏)";
                }
            }
        }
        // Every survivor must be a readable regular file, not a directory or special file.
        for (Path keep : keeps) {
            // All keepers must pass this check, not just one.
            if (Files.isRegularFile(keep) && Files.isReadable(keep)) continue;
            return "keepPath is not a readable existing file: " + keep
                    + " — at least one verified surviving copy must remain";
        }
        return null;
    }

    /** Case-insensitive path equality (differently-cased twins are one file on case-folding filesystems). */
    private static boolean equalsInsensitive(Path a, Path b) {
        return a.toString().equalsIgnoreCase(b.toString());
    }

    /**
     * {@code keep} is {@code dir} or contained beneath it, case-insensitively with a
     * separator boundary — {@code docs} must not false-positive against
     * {@code docs-archive}. Same case-folding rationale as {@link #equalsInsensitive}.
     */
    private static boolean isDescendantInsensitive(Path keep, Path dir) {
        String k = keep.toString();
        String d = dir.toString();
        String sep = dir.getFileSystem().getSeparator();
        // Example: with dir "/a/docs" and keep "/a/docs-archive/x", the prefix matches but the
        // rest, "-archive/x", does not start with the separator, so the result is false.
        // "/a/DOCS/x" gives true.
        return k.equalsIgnoreCase(d)
                || (k.length() > d.length()
                    && k.regionMatches(true, 0, d, 0, d.length())
                    && k.substring(d.length()).startsWith(sep));
    }

    /** Return a non-colliding target path in {@code dir} for {@code fileName}. */
    private static Path uniqueTarget(Path dir, String fileName) {
        Path candidate = dir.resolve(fileName);
        if (!Files.exists(candidate)) return candidate;
        String base = fileName;
        String ext = "";
        int dot = fileName.lastIndexOf('.');
        // The dot > 0 check means a leading-dot name such as ".bashrc" keeps the whole name as
        // base, giving ".bashrc-1", while "photo.jpg" becomes "photo-1.jpg".
        if (dot > 0) { base = fileName.substring(0, dot); ext = fileName.substring(dot); }
        // Tries suffixes -1 through -999, then throws; the caller records that file as failed and
        // goes on with the rest.
        for (int i = 1; i < 1000; i++) {
            candidate = dir.resolve(base + "-" + i + ext);
            if (!Files.exists(candidate)) return candidate;
        }
        throw new IllegalStateException("cannot find unique name for " + fileName + " in " + dir);
    }

    // ---- deleteFiles ----

    public static Map<String, Object> deleteFiles(List<String> files) {
        return deleteFiles(files, LocalPathGuard.listRoots());
    }

    /** Package-visible entry for tests: {@code forbiddenRoots} replaces the live root list. */
    static Map<String, Object> deleteFiles(List<String> files, List<Path> forbiddenRoots) {
        // Refuse deleting any browse root itself; sub-paths inside a root proceed.
        // Statuses: deleted / skipped(missing) / failed(reason).
        // Forbidden roots are canonicalized too, since equality is compared against canonical
        // paths (a raw "C:/" would otherwise never match "C:\").
        List<Path> roots = new ArrayList<>();
        for (Path r : forbiddenRoots) {
            // A root that cannot be canonicalized is left out of the forbidden list without any
            // message.
            try { roots.add(LocalPathGuard.canonicalize(r.toString())); } catch (Exception ignore) {}
        }
        List<Map<String, Object>> results = new ArrayList<>();
        int deleted = 0;
        for (String f : files) {
            try {
                Path p = LocalPathGuard.canonicalizeForWrite(f);
                // Only an exact match with a root is refused; anything below a root can be
                // deleted.
                if (roots.stream().anyMatch(r -> p.equals(r))) {
                    results.add(itemStatus(f, "failed", "拒绝删除浏览根目录: " + p));
                    continue;
                }
                if (!Files.exists(p)) { results.add(itemStatus(f, "skipped", "missing")); continue; }
                LocalPathGuard.canonicalizeForMutation(p.toString());

                // Entry budget, counted per listed path over its whole tree. The tree is counted
                // first by a dry run, so an oversized tree is refused before anything is removed.
                deleteRecursively(p, new int[]{0}, true);
                int[] count = {0};
                deleteRecursively(p, count, false);
                results.add(itemStatus(f, "deleted", count[0] + " entries"));
                deleted++;
            } catch (Exception e) {
                results.add(itemStatus(f, "failed", e.getMessage()));
            }
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", deleted > 0);
        result.put("deleted", deleted);
        result.put("total", files.size());
        result.put("results", results);
        return result;
    }

    /**
     * Depth-first delete with an entry budget. Throws if MAX_DELETE_ENTRIES is exceeded. A dry run
     * only counts and removes nothing.
     */
    private static void deleteRecursively(Path p, int[] count, boolean dryRun) throws java.io.IOException {
        // Count this entry first; abort once budget exceeds.
        if (count[0] >= MAX_DELETE_ENTRIES) {
            throw new java.io.IOException("deletion budget exceeded (" + MAX_DELETE_ENTRIES + " entries) — aborting");
        }
        count[0]++;
        // NOFOLLOW_LINKS makes a symlink to a directory count as one entry and get deleted as a
        // link; its target's contents are never walked.
        if (Files.isDirectory(p, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            try (var stream = Files.newDirectoryStream(p)) {
                for (Path child : stream) deleteRecursively(child, count, dryRun);
            }
        }
        // Children are removed first so that a directory is empty by the time it is deleted.
        if (!dryRun) Files.delete(p);
    }

    // ---- tag mutations ----

    public static Map<String, Object> addTags(List<String> files, List<String> tags,
                                               String color, String reason, String source,
                                               LocalFileTagService tagService) {
        if (files == null || files.isEmpty() || tags == null || tags.isEmpty()) {
            return error("files (array of paths) and tags (array of names) required for addTags");
        }
        if (tagService == null) return error("tag service unavailable in this context");
        for (String f : files) {
            // Every path is validated before any tag is written; one rejected path fails the whole
            // call.
            try { LocalPathGuard.canonicalizeForWrite(f);
            } catch (Exception e) { return error("file rejected: " + e.getMessage()); }
        }
        List<Map<String, Object>> results = tagService.addTags(files, tags, color, reason, source);
        // Only results with status "tagged" count toward success.
        int ok = (int) results.stream().filter(r -> "tagged".equals(r.get("status"))).count();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", ok > 0);
        result.put("tagged", ok);
        result.put("total", files.size());
        result.put("results", results);
        return result;
    }

    /**
     * Remove specific tags (by name) from files. Empty {@code tags} clears all tags from
     * the given files.
     */
    public static Map<String, Object> removeTags(List<String> files, List<String> tags,
                                                  LocalFileTagService tagService) {
        if (files == null || files.isEmpty()) {
            return error("files (array of paths) required for removeTags; tags empty = clear all tags");
        }
        if (tagService == null) return error("tag service unavailable in this context");
        for (String f : files) {
            try { LocalPathGuard.canonicalizeForWrite(f);
            } catch (Exception e) { return error("file rejected: " + e.getMessage()); }
        }
        List<Map<String, Object>> results = tagService.removeTags(files, tags);
        // Sums the per-file "removed" counts, ignoring entries that are not positive numbers.
        int removed = results.stream()
                .filter(r -> (r.get("removed") instanceof Number n && n.intValue() > 0))
                .mapToInt(r -> ((Number) r.get("removed")).intValue()).sum();
        Map<String, Object> result = new LinkedHashMap<>();
        // success only means the service returned results, even if no rows were removed.
        result.put("success", !results.isEmpty());
        result.put("removedRows", removed);
        result.put("total", files.size());
        result.put("results", results);
        return result;
    }

    // ---- glue ----

    private static void syncTagPathsQuietly(LocalFileTagService tagService,
                                             List<Map<String, String>> moves) {
        if (tagService == null || moves == null || moves.isEmpty()) return;
        // Moves whose new path no longer passes the write check are left out of tag sync and
        // logged at debug level only.
        List<Map<String, String>> safe = moves.stream()
                .filter(m -> {
                    try {
                        LocalPathGuard.canonicalizeForWrite(m.get("newPath"));
                        return true;
                    } catch (Exception e) {
                        log.debug("[LocalFileBrowserMutations] tag sync skipped for sensitive target: {}",
                                m.get("newPath"));
                        return false;
                    }
                })
                .toList();
        if (safe.isEmpty()) return;
        try {
            // Sync exceptions are swallowed: the moves have already happened and are reported as
            // they are.
            tagService.syncPathsAfterMove(safe);
        } catch (Exception e) {
            log.debug("[LocalFileBrowserMutations] tag path sync failed (non-fatal): {}", e.getMessage());
        }
    }

    private static Map<String, Object> itemStatus(String path, String status, String detail) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("path", path);
        m.put("status", status);
        m.put("detail", detail);
        return m;
    }

    private static Map<String, Object> error(String message) {
        // Map.of gives an immutable map and throws on a null message.
        return Map.of("success", false, "error", message);
    }
}
