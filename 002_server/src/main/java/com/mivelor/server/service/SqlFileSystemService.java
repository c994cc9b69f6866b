/*
 * Serves a tree of SQL files kept under one root directory, and lets callers read, write, delete
 * and rename them and move that root. The root comes from a path stored in an override file under
 * the data directory, or else from the default SQL directory there. `init` resolves the root,
 * creates its engine subdirectories, and publishes it to LocalPathGuard and to the static
 * `rootKey()`. Every file operation passes its relative path through `resolvePath` before touching
 * disk. After disk changes succeed, the snippet indexer and the version repository are updated,
 * and their failures are logged rather than thrown.
 */
package com.mivelor.server.service;

import com.mivelor.server.agent.sqlknowledge.SqlSnippetIndexer;
import com.mivelor.server.dto.FileTreeNode;
import com.mivelor.server.filebrowser.LocalPathGuard;
import com.mivelor.server.filetree.SqlTreeProvider;
import com.mivelor.server.repository.SqlFileVersionRepository;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class SqlFileSystemService {

    private static final Logger log = LoggerFactory.getLogger(SqlFileSystemService.class);

    /**
     * Base of both the default root (`<dataDir>/SQL`) and the override file location, so it must
     * be set before `init` runs.
     */
    @Value("${maxquery.data.dir}")
    private String dataDir;

    private final SqlSnippetIndexer sqlSnippetIndexer;
    private final SqlFileVersionRepository versionRepository;

    /**
     * Live root, assigned only by `init`; both assignments there come out absolute and normalized,
     * which `resolvePath` relies on for its prefix check.
     */
    private Path sqlDirectory;

    /**
     * Static and volatile so code without a reference to this bean can read the effective root
     * through `rootKey()`, and so a re-run of `init` on one thread is seen by readers on others.
     */
    private static volatile String currentRootKey = "";

    public static String rootKey() {
        return currentRootKey;
    }

    /**
     * Spring injects a lazy proxy for the indexer, so the indexer bean is only resolved on its
     * first call.
     */
    public SqlFileSystemService(@Lazy SqlSnippetIndexer sqlSnippetIndexer,
                                SqlFileVersionRepository versionRepository) {
        this.sqlSnippetIndexer = sqlSnippetIndexer;
        this.versionRepository = versionRepository;
    }

    @PostConstruct
    public void init() {
        sqlDirectory = resolveConfiguredSqlDirectory();
        // A configured root that cannot be used falls back to the default root;
        // the override file itself is left in place.
        if (!ensureSqlDirectory(sqlDirectory) && Files.isRegularFile(overrideFile())) {
            Path fallback = Paths.get(dataDir, "SQL").toAbsolutePath().normalize();
            log.warn("Configured SQL root {} is unusable; falling back to default {} (override file kept)", sqlDirectory, fallback);
            sqlDirectory = fallback;
            ensureSqlDirectory(sqlDirectory);
        }
        // The guard gets the final root, after any fallback, so it checks paths against the same
        // directory this service writes to.
        LocalPathGuard.setConfiguredSqlDirectory(sqlDirectory);
        // Publish the effective root id (see rootKey()). The default root id is "".
        Path defaultRoot = Paths.get(dataDir, "SQL").toAbsolutePath().normalize();
        // Example: an override of `<dataDir>/SQL/` normalizes to the default root, so the key is
        // "" just as with no override; an override of `/srv/q` gives the key `/srv/q`.
        currentRootKey = sqlDirectory.toAbsolutePath().normalize().equals(defaultRoot)
                ? "" : sqlDirectory.toAbsolutePath().normalize().toString();
    }

    /** Create the SQL directory and its engine subdirectories if missing; returns whether the directory exists. */
    private boolean ensureSqlDirectory(Path dir) {
        try {
            // If the path exists as a regular file, creating the engine subdirectories below
            // throws, the error is logged, and the `isDirectory` check returns false.
            if (!Files.exists(dir)) {
                Files.createDirectories(dir);
                log.info("Created SQL directory: {}", dir.toAbsolutePath());
            }
            for (String engineDir : SqlTreeProvider.ENGINE_DIRS) {
                Files.createDirectories(dir.resolve(engineDir));
            }
        } catch (IOException e) {
            log.error("Failed to create SQL directory: {}", e.getMessage());
        }
        // The result reflects the disk state after the attempt, not whether every subdirectory was
        // created.
        return Files.isDirectory(dir);
    }

    /**
     * Apply the configured SQL root without an application restart: re-reads the configured
     * location, re-syncs the LocalPathGuard root and re-syncs the snippet index.
     */
    public synchronized String applyConfiguredRoot() {
        // Re-running `init` re-reads the override file, so a prior `setSqlDirectoryOverride` or
        // `resetSqlDirectoryOverride` takes effect here. The index is then resynced against the
        // new root.
        init();
        if (sqlSnippetIndexer != null) {
            sqlSnippetIndexer.syncIndex();
        }
        log.info("Applied SQL root without restart: {}", getSqlDirectory());
        return getSqlDirectory();
    }

    public String getSqlDirectory() {
        return sqlDirectory.toAbsolutePath().toString();
    }

    /** The default project SQL root (under the data dir) — what to fall back to on reset. */
    public String getDefaultSqlDirectory() {
        return Paths.get(dataDir, "SQL").toAbsolutePath().toString();
    }

    /**
     * A plain text file whose trimmed content is the root path; it is read by
     * `resolveConfiguredSqlDirectory` and `getPendingSqlDirectory`.
     */
    private Path overrideFile() {
        return Paths.get(dataDir, "sql-root.override");
    }

    public boolean isSqlDirectoryOverridden() {
        return Files.isRegularFile(overrideFile());
    }

    /**
     * The configured SQL root when it differs from the live one, or {@code null} when there is none.
     */
    public String getPendingSqlDirectory() {
        // Returns null when there is no override file, it is blank, it cannot be read, or it
        // already names the live root once both sides are normalized.
        try {
            if (!Files.isRegularFile(overrideFile())) return null;
            String custom = Files.readString(overrideFile(), StandardCharsets.UTF_8).trim();
            if (custom.isEmpty()) return null;
            String pending = Paths.get(custom).toAbsolutePath().normalize().toString();
            String current = sqlDirectory.toAbsolutePath().normalize().toString();
            // Example: an override of `/x/sql/` while the live root is `/x/sql` yields null,
            // because normalization drops the trailing slash.
            return pending.equals(current) ? null : pending;
        } catch (IOException e) {
            return null;
        }
    }

    private Path resolveConfiguredSqlDirectory() {
        try {
            if (Files.isRegularFile(overrideFile())) {
                String custom = Files.readString(overrideFile(), StandardCharsets.UTF_8).trim();
                // A blank override file counts as no override and falls through to the default.
                if (!custom.isEmpty()) {
                    return Paths.get(custom).toAbsolutePath().normalize();
                }
            }
        } catch (IOException e) {
            log.warn("Failed to read sql-root.override, fall back to default: {}", e.getMessage());
        }
        // Like the override branch, this path is absolute and normalized, so resolved paths
        // compare against it element by element.
        return Paths.get(dataDir, "SQL").toAbsolutePath().normalize();
    }

    /**
     * Persists a custom SQL root in the override file, creating the directory if needed.
     */
    public void setSqlDirectoryOverride(String path) {
        // Only writes the file; `sqlDirectory` is unchanged until `applyConfiguredRoot` or the
        // next startup.
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException("path required");
        }
        // A relative input resolves against the process working directory before it is stored, so
        // the file always holds an absolute path.
        Path target = Paths.get(path.trim()).toAbsolutePath().normalize();
        try {
            // The directory is created first, so a location that cannot be created throws before
            // the override file is written.
            Files.createDirectories(target);
            Files.writeString(overrideFile(), target.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to persist sql root override: " + e.getMessage());
        }
    }

    public void resetSqlDirectoryOverride() {
        try {
            // Removing the file means the next `init` picks the default root; the live root stays
            // as it is until then.
            Files.deleteIfExists(overrideFile());
        } catch (IOException e) {
            throw new RuntimeException("Failed to reset sql root override: " + e.getMessage());
        }
    }

    /**
     * The root node is always named "SQL" with an empty path, whatever the real directory is
     * called.
     */
    public FileTreeNode getFileTree() {
        List<FileTreeNode> children = listDirectory(sqlDirectory, "");
        return new FileTreeNode("SQL", "", "folder", children);
    }

    public FileTreeNode getFileInfo(String relativePath) {
        // Throws `IllegalArgumentException` for empty or escaping paths; a missing file returns
        // null instead.
        Path filePath = resolvePath(relativePath);
        
        if (!Files.exists(filePath)) {
            return null;
        }
        
        String name = filePath.getFileName().toString();
        String type = Files.isDirectory(filePath) ? "folder" : "file";
        Long size = null;
        Long lastModified = null;
        
        try {
            // `size` means bytes for a file but the number of direct entries for a folder. On an
            // IO error, the fields not yet read stay null and the node is still returned.
            if (Files.isRegularFile(filePath)) {
                size = Files.size(filePath);
            } else if (Files.isDirectory(filePath)) {
                try (Stream<Path> stream = Files.list(filePath)) {
                    size = stream.count();
                }
            }
            lastModified = Files.getLastModifiedTime(filePath).toMillis();
        } catch (IOException e) {
            log.error("Failed to get file info for {}: {}", relativePath, e.getMessage());
        }
        
        return new FileTreeNode(name, relativePath, type, null, size, lastModified);
    }

    /**
     * Recursive listing: folders come before files, and each group is sorted case-insensitively by
     * name. Errors in one directory are logged, and whatever nodes were collected for it are still
     * returned.
     */
    private List<FileTreeNode> listDirectory(Path dir, String relativePath) {
        List<FileTreeNode> nodes = new ArrayList<>();
        
        if (!Files.exists(dir)) {
            return nodes;
        }
        
        try (Stream<Path> stream = Files.list(dir)) {
            List<Path> entries = stream.collect(Collectors.toList());
            
            List<Path> folders = entries.stream()
                    .filter(Files::isDirectory)
                    .sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase()))
                    .collect(Collectors.toList());
            
            // Only `.sql` files are listed, plus `.json` files under `milvus` or its subfolders.
            // Example: `milvus/c/a.json` is listed, while `milvusx/a.json` and `x/a.json` are not.
            List<Path> files = entries.stream()
                    .filter(Files::isRegularFile)
                    .filter(p -> p.toString().endsWith(".sql") || 
                            (p.toString().endsWith(".json") && (relativePath.equals("milvus") || relativePath.startsWith("milvus/"))))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase()))
                    .collect(Collectors.toList());
            
            for (Path folder : folders) {
                String name = folder.getFileName().toString();
                // Child paths are joined with '/', whatever the OS separator, so tree paths can be
                // fed straight back into `resolvePath`.
                String path = relativePath.isEmpty() ? name : relativePath + "/" + name;
                List<FileTreeNode> children = listDirectory(folder, path);
                nodes.add(new FileTreeNode(name, path, "folder", children));
            }
            
            for (Path file : files) {
                String name = file.getFileName().toString();
                String path = relativePath.isEmpty() ? name : relativePath + "/" + name;
                long size = 0;
                long lastModified = 0;
                try {
                    // A file whose metadata cannot be read is still listed, with size and time of
                    // 0.
                    size = Files.size(file);
                    lastModified = Files.getLastModifiedTime(file).toMillis();
                } catch (IOException e) {
                }
                nodes.add(new FileTreeNode(name, path, "file", null, size, lastModified));
            }
            
        } catch (IOException e) {
            log.error("Failed to list directory {}: {}", dir, e.getMessage());
        }
        
        return nodes;
    }

    /**
     * Null means missing; a directory throws instead, so callers can tell the two apart.
     */
    public String readFile(String relativePath) {
        Path filePath = resolvePath(relativePath);
        
        if (!Files.exists(filePath)) {
            return null;
        }
        
        if (!Files.isRegularFile(filePath)) {
            throw new IllegalArgumentException("Not a file: " + relativePath);
        }
        
        try {
            return Files.readString(filePath, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Failed to read file {}: {}", relativePath, e.getMessage());
            throw new RuntimeException("Failed to read file: " + e.getMessage());
        }
    }

    /** Read a file and return its content with last-modified time (ms). Returns null if not exists. */
    public Map<String, Object> readFileWithMeta(String relativePath) {
        // `readFile` handles the missing and not-a-file cases, so the path resolved again below is
        // known to be a regular file.
        String content = readFile(relativePath);
        if (content == null) return null;
        Path filePath = resolvePath(relativePath);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("content", content);
        try {
            meta.put("mtime", Files.getLastModifiedTime(filePath).toMillis());
        } catch (IOException e) {
            // An mtime of 0 marks an unreadable timestamp rather than failing the read.
            meta.put("mtime", 0L);
        }
        // SHA-256 of the disk content, used as the external-modification baseline.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            // Each of the 32 digest bytes becomes two lowercase hex digits (a byte of -1 prints as
            // "ff"), giving the 64-character string that `writeFile` compares against.
            for (byte b : digest) hex.append(String.format("%02x", b));
            meta.put("contentHash", hex.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return meta;
    }

    public void writeFile(String relativePath, String content) {
        // Passes a null hash, which skips the conflict check.
        writeFile(relativePath, content, null);
    }

    /**
     * Hash-guarded write: when {@code expectedContentHash} is non-blank and the file exists,
     * the disk content must hash to it or this throws {@link ConflictException} — the file was
     * modified externally since it was loaded. {@code null} skips the guard.
     */
    public void writeFile(String relativePath, String content, String expectedContentHash) {
        Path filePath = resolvePath(relativePath);

        if (expectedContentHash != null && !expectedContentHash.isBlank()) {
            // A missing file gives a null hash, so a guarded write to a file deleted since loading
            // goes ahead and creates it.
            String currentHash = readFileWithMeta(relativePath) == null ? null
                    : (String) readFileWithMeta(relativePath).get("contentHash");
            // Example: the editor loaded the file with hash `ab…`, and another process changed it
            // so it now hashes to `cd…`; the write throws and disk is left unchanged.
            if (currentHash != null && !currentHash.equals(expectedContentHash)) {
                throw new ConflictException(
                        "文件已被外部修改（磁盘内容哈希与打开时基线不一致），是否覆盖由用户选择: "
                                + relativePath);
            }
        }

        // The parent is never null, since `resolvePath` always returns a path inside the root.
        Path parentDir = filePath.getParent();

        try {
            if (!Files.exists(parentDir)) {
                Files.createDirectories(parentDir);
            }

            // Default options create the file or truncate an existing one, so the content fully
            // replaces what was there.
            Files.writeString(filePath, content, StandardCharsets.UTF_8);
            log.debug("Wrote file: {}", relativePath);

            // Maintain the per-snippet index (best-effort; never fails the write).
            notifySnippetIndex(relativePath, false);
        } catch (IOException e) {
            log.error("Failed to write file {}: {}", relativePath, e.getMessage());
            throw new RuntimeException("Failed to write file: " + e.getMessage());
        }
    }

    /** The disk content changed out from under the editor's baseline (external edit). */
    public static class ConflictException extends RuntimeException {
        public ConflictException(String message) {
            super(message);
        }
    }

    public void writeFileAndSnapshot(String relativePath, String content, String snapshotType, String description) {
        // If the write throws, no snapshot is taken; snapshot failures never undo a completed
        // write.
        writeFile(relativePath, content);
        createSnapshot(relativePath, content, snapshotType, description);
    }

    public void createSnapshot(String relativePath, String content, String snapshotType, String description) {
        // Versions are stored under forward-slash paths, so `a\b.sql` and `a/b.sql` share one
        // history.
        relativePath = normalizeRelative(relativePath);
        try {
            // The number is one above the stored maximum, for example 8 when 7 exists. After
            // saving, the history of that path is trimmed to 50 entries.
            int nextVersion = versionRepository.getMaxVersionNumber(relativePath) + 1;
            SqlFileVersionRepository.SqlFileVersionEntity version =
                    new SqlFileVersionRepository.SqlFileVersionEntity();
            version.setId(UUID.randomUUID().toString());
            version.setFilePath(relativePath);
            version.setContent(content);
            version.setVersionNumber(nextVersion);
            version.setSnapshotType(snapshotType);
            version.setDescription(description);
            version.setCreatedAt(System.currentTimeMillis());
            versionRepository.save(version);
            versionRepository.trimToLimit(relativePath, 50);
        } catch (Exception e) {
            log.warn("Failed to create version snapshot for {}: {}", relativePath, e.getMessage());
        }
    }

    public boolean deleteFile(String relativePath) {
        Path filePath = resolvePath(relativePath);
        
        if (!Files.exists(filePath)) {
            return false;
        }
        
        try {
            // Used on a non-empty directory, this throws, which surfaces as a RuntimeException;
            // only files and empty folders are deleted here.
            Files.delete(filePath);
            log.debug("Deleted file: {}", relativePath);

            // Drop index rows if it was a snippet file (best-effort).
            notifySnippetIndex(relativePath, true);

            // Version history is removed only after the file is gone; a repository failure leaves
            // the delete counted as successful.
            try {
                versionRepository.deleteByFilePath(relativePath);
            } catch (Exception e) {
                log.warn("Failed to delete versions for {}: {}", relativePath, e.getMessage());
            }

            return true;
        } catch (IOException e) {
            log.error("Failed to delete file {}: {}", relativePath, e.getMessage());
            throw new RuntimeException("Failed to delete file: " + e.getMessage());
        }
    }

    public void createFolder(String relativePath) {
        Path folderPath = resolvePath(relativePath);
        
        try {
            Files.createDirectories(folderPath);
            log.debug("Created folder: {}", relativePath);
        } catch (IOException e) {
            log.error("Failed to create folder {}: {}", relativePath, e.getMessage());
            throw new RuntimeException("Failed to create folder: " + e.getMessage());
        }
    }

    public boolean deleteFolder(String relativePath) {
        Path folderPath = resolvePath(relativePath);
        
        if (!Files.exists(folderPath) || !Files.isDirectory(folderPath)) {
            return false;
        }
        
        try {
            // Delete everything below the folder except a top-level .git directory.
            try (Stream<Path> walk = Files.walk(folderPath)) {
                // Keeps every entry whose first name below the folder is not `.git`, so `f/.git/…`
                // survives while `f/a/.git` is deleted.
                List<Path> pathsToDelete = walk
                        .filter(candidate -> {
                            Path rel = folderPath.relativize(candidate);
                            return rel.getNameCount() == 0 || !rel.getName(0).toString().equals(".git");
                        })
                        .filter(candidate -> !candidate.equals(folderPath))
                        .sorted(Comparator.reverseOrder()) // children before parents
                        .toList();
                for (Path p : pathsToDelete) {
                    if (Files.isRegularFile(p) && p.toString().endsWith(".sql")) {
                        // Index keys are relative to the root with '/' separators, matching what
                        // `writeFile` passes for the same file.
                        String relPath = sqlDirectory.relativize(p).toString().replace('\\', '/');
                        notifySnippetIndex(relPath, true);
                    }
                    Files.delete(p);
                }
            }
            // Delete the folder itself (if empty after file deletion)
            try (Stream<Path> remaining = Files.list(folderPath)) {
                // With a kept `.git` inside, the folder remains, yet the method still returns
                // true.
                if (remaining.findAny().isEmpty()) {
                    Files.delete(folderPath);
                }
            }
            log.debug("Deleted folder recursively: {}", relativePath);
            return true;
        } catch (IOException e) {
            log.error("Failed to delete folder {}: {}", relativePath, e.getMessage());
            throw new RuntimeException("Failed to delete folder: " + e.getMessage());
        }
    }

    public void rename(String oldPath, String newPath) {
        Path oldFilePath = resolvePath(oldPath);
        Path newFilePath = resolvePath(newPath);
        
        if (!Files.exists(oldFilePath)) {
            throw new IllegalArgumentException("Source does not exist: " + oldPath);
        }
        
        // Existence is checked before the move, so an existing target is rejected rather than
        // overwritten.
        if (Files.exists(newFilePath)) {
            throw new IllegalArgumentException("Target already exists: " + newPath);
        }
        
        try {
            Path newParent = newFilePath.getParent();
            if (!Files.exists(newParent)) {
                // Missing parents of the target are created, so a rename can move an entry into a
                // new subfolder.
                Files.createDirectories(newParent);
            }
            
            Files.move(oldFilePath, newFilePath, StandardCopyOption.REPLACE_EXISTING);
            log.debug("Renamed {} to {}", oldPath, newPath);

            // Move index rows (best-effort).
            notifySnippetIndexRename(oldPath, newPath);

            try {
                // Version rows move to the new path only after the disk move succeeds; a failure
                // there is logged and the rename stands.
                versionRepository.updateFilePath(oldPath, newPath);
            } catch (Exception e) {
                log.warn("Failed to migrate versions {} -> {}: {}", oldPath, newPath, e.getMessage());
            }
        } catch (IOException e) {
            log.error("Failed to rename {} to {}: {}", oldPath, newPath, e.getMessage());
            throw new RuntimeException("Failed to rename: " + e.getMessage());
        }
    }

    public boolean fileExists(String relativePath) {
        Path filePath = resolvePath(relativePath);
        // Directories return false, even though `resolvePath` accepts them.
        return Files.exists(filePath) && Files.isRegularFile(filePath);
    }

    static String normalizeRelative(String relativePath) {
        // Null passes through, so callers still do their own null checks.
        return relativePath == null ? null : relativePath.replace('\\', '/');
    }

    private Path resolvePath(String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) {
            throw new IllegalArgumentException("Path cannot be empty");
        }
        // Normalize backslashes to forward slashes before validating.
        relativePath = normalizeRelative(relativePath);

        // Any ".." substring is rejected, even inside a name such as `a..b.sql`, as is a leading
        // slash. Example: `x/../../etc` fails here before resolution.
        if (relativePath.contains("..") || relativePath.startsWith("/") || relativePath.startsWith("\\")) {
            throw new IllegalArgumentException("Invalid path: " + relativePath);
        }
        
        // Example: `a/b.sql` under root `/data/SQL` resolves to `/data/SQL/a/b.sql`; an absolute
        // input such as `C:/x` would replace the root entirely and fail the check below.
        Path resolved = sqlDirectory.resolve(relativePath).normalize();
        
        // `startsWith` compares path elements, so with root `/data/SQL` a path under `/data/SQL2`
        // does not match.
        if (!resolved.startsWith(sqlDirectory)) {
            throw new IllegalArgumentException("Path traversal detected: " + relativePath);
        }
        
        return resolved;
    }

    /**
     * Notify the per-snippet index after a .sql file write/delete. Best-effort:
     * the file IO already happened, so index failures are logged, not thrown.
     * Non-.sql files never notify.
     */
    private void notifySnippetIndex(String relativePath, boolean deleted) {
        // Index work happens only for `.sql` paths; deletes remove rows and writes resync the
        // file.
        if (relativePath == null || !relativePath.endsWith(".sql") || sqlSnippetIndexer == null) return;
        try {
            if (deleted) {
                sqlSnippetIndexer.removeFile(relativePath);
            } else {
                sqlSnippetIndexer.syncFile(relativePath);
            }
        } catch (Exception e) {
            // Failures are logged at debug level, so a stale index gives no sign at default
            // logging levels.
            log.debug("Snippet index sync failed for {}: {}", relativePath, e.getMessage());
        }
    }

    private void notifySnippetIndexRename(String oldPath, String newPath) {
        // Unlike `notifySnippetIndex`, there is no extension check here; every rename is passed to
        // the indexer.
        if (sqlSnippetIndexer == null) return;
        try {
            sqlSnippetIndexer.renameFile(oldPath, newPath);
        } catch (Exception e) {
            log.debug("Snippet index rename failed {} -> {}: {}", oldPath, newPath, e.getMessage());
        }
    }
}
